package br.com.meldaria.mgelivrosfiscais.model.persistence;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.ResultSetParameter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the data modules: query creation and release, the database in use, editing
 * of the SQL text between marker comments, the number format of the files (comma as decimal
 * separator, no grouping) and the "|" lines written from the register beans.
 */
public class PersistenceHelper {

	/** Dialect of the ERP database connection: 0 is Oracle, 1 is SQL Server. */
	public static final int DATABASE_ORACLE = 0;
	public static final int DATABASE_SQL_SERVER = 1;

	private static final String SUFIXO_VISIBLE = "Visible";
	private static final String SUFIXO_DECIMAIS = "Decimais";
	private static final String SUFIXO_EMPTY_WITH_ZERO = "EmptyWithZero";
	private static final int DECIMAIS_PADRAO = 2;

	private PersistenceHelper() {
	}

	public static NativeSql createNativeSQL(JdbcWrapper jdbc) {
		return new NativeSql(jdbc);
	}

	/**
	 * Creates a query over jdbc with the text of the resource sqlFile beside the loader class.
	 */
	public static NativeSql createNativeSQL(JdbcWrapper jdbc, Class<?> loader, String sqlFile) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.loadSql(loader, sqlFile);
		return sql;
	}

	public static void releaseResources(NativeSql sql) {
		if (sql != null) {
			NativeSql.releaseResources(sql);
		}
	}

	public static void releaseResources(NativeSqlDecorator sql) {
		if (sql != null) {
			NativeSqlDecorator.releaseResources(sql);
		}
	}

	/**
	 * Closes rs; a null result set, or an error while closing, is ignored.
	 */
	public static void closeResultSet(ResultSet rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.close();
		} catch (SQLException e) {
			// nada a fazer: o cursor ja nao e usado
		}
	}

	/**
	 * Releases sql together with the result sets opened through it.
	 */
	public static void closeReleaseResources(NativeSql sql) {
		releaseResources(sql);
	}

	/**
	 * Closes a statement prepared straight on the connection; a null statement, or an error while
	 * closing, is ignored.
	 */
	public static void releaseResources(Statement statement) {
		if (statement == null) {
			return;
		}
		try {
			statement.close();
		} catch (SQLException e) {
			// nada a fazer: o comando ja foi executado
		}
	}

	public static void closeReleaseResources(ResultSet rs, NativeSql sql) {
		closeResultSet(rs);
		releaseResources(sql);
	}

	public static void closeReleaseResources(ResultSet rs, NativeSqlDecorator sql) {
		closeResultSet(rs);
		releaseResources(sql);
	}

	private static JdbcWrapper getJdbcWrapper() throws Exception {
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	}

	/**
	 * The dialect of the ERP database: DATABASE_ORACLE or DATABASE_SQL_SERVER.
	 */
	public static int getDatabase() throws Exception {
		return getJdbcWrapper().getDialect();
	}

	public static boolean isDatabaseOracle() throws Exception {
		return getDatabase() == DATABASE_ORACLE;
	}

	public static boolean isDatabaseSqlServer() throws Exception {
		return getDatabase() == DATABASE_SQL_SERVER;
	}

	public static Connection getConnection() throws Exception {
		return getJdbcWrapper().getConnection();
	}

	/**
	 * The owner (schema) of the ERP tables, without the trailing dot: the user of the connection.
	 */
	public static String getGloOwnerSQL(JdbcWrapper jdbc) throws Exception {
		return jdbc.getUserName();
	}

	/**
	 * Inserts texto right after the first match of regex in the query text. Nothing changes when
	 * regex does not match.
	 */
	public static void insertAfter(String regex, String texto, NativeSql sql) {
		String sqlText = sql.getSqlBuf().toString();
		Matcher matcher = Pattern.compile(regex, Pattern.DOTALL).matcher(sqlText);
		if (!matcher.find()) {
			return;
		}
		StringBuilder novo = new StringBuilder(sqlText);
		novo.insert(matcher.end(), " " + texto + " ");
		replaceSql(sql, novo.toString());
	}

	/**
	 * Removes the text between the first match of regexInicio and the next match of regexFim.
	 * Both markers stay, so text can be inserted after the opening one again.
	 */
	public static void removeFragment(String regexInicio, String regexFim, NativeSql sql) {
		String sqlText = sql.getSqlBuf().toString();
		Matcher inicio = Pattern.compile(regexInicio, Pattern.DOTALL).matcher(sqlText);
		if (!inicio.find()) {
			return;
		}
		Matcher fim = Pattern.compile(regexFim, Pattern.DOTALL).matcher(sqlText);
		if (!fim.find(inicio.end())) {
			return;
		}
		replaceSql(sql, sqlText.substring(0, inicio.end()) + " " + sqlText.substring(fim.start()));
	}

	/**
	 * The trimmed text between the first occurrence of inicio and the next occurrence of fim, or
	 * "" when either is missing.
	 */
	public static String retrieveFragmentBetween(String inicio, String fim, NativeSql sql) {
		String sqlText = sql.getSqlBuf().toString();
		int posInicio = sqlText.indexOf(inicio);
		if (posInicio < 0) {
			return "";
		}
		posInicio += inicio.length();
		int posFim = sqlText.indexOf(fim, posInicio);
		if (posFim < 0) {
			return "";
		}
		return sqlText.substring(posInicio, posFim).trim();
	}

	private static void replaceSql(NativeSql sql, String sqlText) {
		sql.resetSqlBuf();
		sql.appendSql(sqlText);
	}

	/**
	 * Moves rs to the first row whose columns hold all the given values and returns true; returns
	 * false when no row does. Numbers are compared by value, so 18 and 18.00 match.
	 */
	public static boolean locate(ResultSet rs, ResultSetParameter... parametros) throws SQLException {
		rs.beforeFirst();
		while (rs.next()) {
			boolean encontrou = true;
			for (ResultSetParameter parametro : parametros) {
				if (!valorIgual(rs, parametro.getColuna(), parametro.getValor())) {
					encontrou = false;
					break;
				}
			}
			if (encontrou) {
				return true;
			}
		}
		return false;
	}

	private static boolean valorIgual(ResultSet rs, String coluna, Object valor) throws SQLException {
		Object valorColuna = rs.getObject(coluna);
		if (valor == null || valorColuna == null) {
			return valor == null && valorColuna == null;
		}
		if (valor instanceof Number) {
			BigDecimal numero = rs.getBigDecimal(coluna);
			return numero != null && numero.compareTo(new BigDecimal(valor.toString())) == 0;
		}
		if (valor instanceof String) {
			return valor.equals(rs.getString(coluna));
		}
		return valor.equals(valorColuna);
	}

	/**
	 * Formats value with two decimal places.
	 */
	public static String formatBigDecimal(BigDecimal value) {
		return formatBigDecimal(value, DECIMAIS_PADRAO);
	}

	/**
	 * Formats value rounded half-up to the given decimal places, with a comma as decimal separator
	 * and no grouping: 1234.5 with 2 gives "1234,50". A null value gives "".
	 */
	public static String formatBigDecimal(BigDecimal value, int decimais) {
		if (value == null) {
			return "";
		}
		return value.setScale(decimais, RoundingMode.HALF_UP).toPlainString().replace('.', ',');
	}

	/**
	 * Reads back a value written by formatBigDecimal: "1234,50" gives 1234.50. A null or blank text
	 * gives zero.
	 */
	public static BigDecimal getBigDecimalOrZeroFromFormatedString(String value) {
		if (value == null || value.trim().isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(value.trim().replace(',', '.'));
	}

	/**
	 * Builds the line of a register bean: the values of its fields in declaration order, each
	 * followed by separador and the first preceded by it ("|C100|0|1|...|"). Fields named in
	 * excluidos (any case) are left out, and so are the bean's settings for a field X: XVisible
	 * (false leaves X out), XDecimais (decimal places of a number, 2 when absent) and
	 * XEmptyWithZero (true writes a zero number as empty). A setting is found by its accessor or
	 * its field, with the case of the name ignored.
	 */
	public static String concatValuesOfProperties(Object obj, String separador, String[] excluidos) throws Exception {
		List<Field> campos = new ArrayList<Field>();
		Map<String, Field> camposPorNome = new HashMap<String, Field>();
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> classe = obj.getClass(); classe != null && classe != Object.class; classe = classe.getSuperclass()) {
			classes.add(0, classe);
		}
		for (Class<?> classe : classes) {
			for (Field campo : classe.getDeclaredFields()) {
				if (Modifier.isStatic(campo.getModifiers()) || campo.isSynthetic()) {
					continue;
				}
				campo.setAccessible(true);
				campos.add(campo);
				camposPorNome.put(campo.getName().toLowerCase(), campo);
			}
		}
		Map<String, Method> leitores = new HashMap<String, Method>();
		for (Method metodo : obj.getClass().getMethods()) {
			if (metodo.getParameterTypes().length != 0 || metodo.getDeclaringClass() == Object.class) {
				continue;
			}
			String nome = metodo.getName();
			if (nome.startsWith("get") && nome.length() > 3) {
				leitores.put(nome.substring(3).toLowerCase(), metodo);
			} else if (nome.startsWith("is") && nome.length() > 2) {
				leitores.put(nome.substring(2).toLowerCase(), metodo);
			}
		}

		StringBuilder linha = new StringBuilder(separador);
		for (Field campo : campos) {
			String nome = campo.getName();
			if (nome.endsWith(SUFIXO_VISIBLE) || nome.endsWith(SUFIXO_DECIMAIS) || nome.endsWith(SUFIXO_EMPTY_WITH_ZERO)
					|| excluido(nome, excluidos)) {
				continue;
			}
			if (Boolean.FALSE.equals(lerPropriedade(obj, nome + SUFIXO_VISIBLE, camposPorNome, leitores))) {
				continue;
			}
			Object valor = lerPropriedade(obj, nome, camposPorNome, leitores);
			boolean vazioQuandoZero = Boolean.TRUE.equals(lerPropriedade(obj, nome + SUFIXO_EMPTY_WITH_ZERO, camposPorNome, leitores));
			Object decimais = lerPropriedade(obj, nome + SUFIXO_DECIMAIS, camposPorNome, leitores);
			linha.append(formatarValor(valor, vazioQuandoZero, decimais instanceof Number ? ((Number) decimais).intValue() : DECIMAIS_PADRAO));
			linha.append(separador);
		}
		return linha.toString();
	}

	private static boolean excluido(String nome, String[] excluidos) {
		if (excluidos != null) {
			for (String excluido : excluidos) {
				if (nome.equalsIgnoreCase(excluido)) {
					return true;
				}
			}
		}
		return false;
	}

	private static Object lerPropriedade(Object obj, String nome, Map<String, Field> camposPorNome, Map<String, Method> leitores) throws Exception {
		String chave = nome.toLowerCase();
		Method leitor = leitores.get(chave);
		if (leitor != null) {
			return leitor.invoke(obj);
		}
		Field campo = camposPorNome.get(chave);
		return campo == null ? null : campo.get(obj);
	}

	private static String formatarValor(Object valor, boolean vazioQuandoZero, int decimais) {
		if (valor == null) {
			return "";
		}
		if (valor instanceof Number) {
			BigDecimal numero = valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(valor.toString());
			if (vazioQuandoZero && numero.signum() == 0) {
				return "";
			}
			if (valor instanceof BigDecimal || valor instanceof Double || valor instanceof Float) {
				return formatBigDecimal(numero, decimais);
			}
			return valor.toString();
		}
		if (valor instanceof java.util.Date) {
			return new SimpleDateFormat("ddMMyyyy").format((java.util.Date) valor);
		}
		return valor.toString();
	}
}
