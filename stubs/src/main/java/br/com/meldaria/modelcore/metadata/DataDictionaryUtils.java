// Stands in for the ERP platform's class: the data dictionary. Columns are those the database reports
// (INFORMATION_SCHEMA); the options of a field are the rows of OPCAO_CAMPO (NOMETAB, NOME_CAMPO, VALOR, OPCAO).
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;

public class DataDictionaryUtils {
	/**
	 * Whether table tabela has the column campo.
	 */
	public static boolean campoExisteEmTabela(String campo, String tabela) throws Exception {
		return getFieldMetadata(tabela, campo) != null;
	}

	/**
	 * The SQL type of column campo of table tabela, or null when there is no such column.
	 */
	public static String getFieldMetadata(String tabela, String campo) throws Exception {
		return queryOne("SELECT DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(:A) AND UPPER(COLUMN_NAME) = UPPER(:B)", tabela, campo, null);
	}

	/**
	 * The option of field campo of table tabela whose value is valor, or null.
	 */
	public static FieldOption getFieldOptionPorValor(String tabela, String campo, String valor) throws Exception {
		String opcao = queryOne("SELECT OPCAO FROM OPCAO_CAMPO WHERE NOMETAB = :A AND NOME_CAMPO = :B AND VALOR = :C", tabela, campo, valor);
		return opcao == null ? null : new FieldOption(valor, opcao);
	}

	private static String queryOne(String select, String a, String b, String c) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbc.openSession();
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(select);
			sql.setNamedParameter("A", a);
			sql.setNamedParameter("B", b);
			if (c != null) {
				sql.setNamedParameter("C", c);
			}
			ResultSet rs = sql.executeQuery();
			try {
				return rs.next() ? rs.getString(1) : null;
			} finally {
				rs.close();
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
