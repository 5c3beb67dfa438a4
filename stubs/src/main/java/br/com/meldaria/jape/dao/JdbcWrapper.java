// Stands in for the ERP platform's class br.com.meldaria.jape.dao.JdbcWrapper.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * JDBC access to the ERP database, here H2 in Oracle mode.
 * The URL comes from the system property erp.db.url (user sa, no password). The first connection
 * to a URL in a run executes the DDL resource /erp/ddl.sql (an in-memory database must then outlive
 * its connections: ";DB_CLOSE_DELAY=-1"). All wrappers of a thread share the connection of
 * the thread's JapeSession; openSession/closeSession enter and leave a session of it.
 */
public class JdbcWrapper {

	public static final String URL_PROPERTY = "erp.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:file:./target/h2/erp;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";
	public static final String DDL_RESOURCE = "/erp/ddl.sql";

	private static final Set<String> PREPARED_DATABASES = ConcurrentHashMap.newKeySet();

	/** The IN parameters of the procedures that are called with named parameters, in their order. */
	private static final Map<String, List<String>> PROCEDURE_PARAMETERS = Map.of(
			"STP_OBTEM_PRECO2", List.of("P_NUTAB", "P_CODPROD", "P_DTVIGOR"),
			"STP_OBTEM_PRECO3", List.of("P_NUTAB", "P_CODPROD", "P_CODLOCAL", "P_CONTROLE", "P_DTVIGOR"));
	private static final Map<Object, List<String>> CALL_PARAMETERS = Collections.synchronizedMap(new WeakHashMap<>());

	private JapeSession session;
	private int openSessions;

	public void openSession() {
		session = JapeSession.enter();
		openSessions++;
	}

	/** Leaves a session this wrapper opened; does nothing when it opened none. */
	public void closeSession() {
		if (openSessions > 0) {
			openSessions--;
			session.leave();
		}
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}

	public Connection getConnection() throws SQLException {
		return JapeSession.connection();
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		return getConnection().prepareStatement(NativeSql.positional(sql));
	}

	/** 0 is Oracle, the dialect whose SQL forms H2 runs here. */
	public int getDialect() {
		return 0;
	}

	public String getUserName() throws SQLException {
		return getConnection().getMetaData().getUserName();
	}

	/** A new connection to the configured database, its tables created by the DDL on first use. */
	public static Connection openConnection() throws SQLException {
		String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		Connection connection = oracleNumbers(DriverManager.getConnection(url, "sa", ""), Connection.class);
		if (!PREPARED_DATABASES.contains(url)) {
			synchronized (PREPARED_DATABASES) {
				if (!PREPARED_DATABASES.contains(url)) {
					runDdl(connection);
					PREPARED_DATABASES.add(url);
				}
			}
		}
		return connection;
	}

	/**
	 * H2 keeps an Oracle NUMBER as DECFLOAT and gives 1500 back as 1.5E+3; Oracle's driver gives 1500. The
	 * statements and results of the connection are wrapped so that numbers read back as Oracle gives them.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T oracleNumbers(Object target, Class<T> type) {
		return (T) Proxy.newProxyInstance(JdbcWrapper.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			Object value, receiver = target;
			// Oracle's temporary tables keep their rows on commit only with this clause; H2's always do, and H2 knows no such clause.
			if (args != null && args.length > 0 && args[0] instanceof String) {
				args[0] = ((String) args[0]).replaceAll("(?i)\\s+ON\\s+COMMIT\\s+PRESERVE\\s+ROWS", "");
			}
			// A NUMBER without precision (a column or a SUM of one) is described with precision and scale 0, so that a table
			// built from a query's description (TableTempUtils) gets a bare NUMBER and keeps the decimals.
			if (target instanceof ResultSetMetaData && ("getPrecision".equals(method.getName()) || "getScale".equals(method.getName()))
					&& "DECFLOAT".equals(((ResultSetMetaData) target).getColumnTypeName((Integer) args[0]))) {
				return 0;
			}
			// Oracle's driver binds a procedure's parameters by name, H2's by position alone: a name is the position of the
			// parameter in PROCEDURE_PARAMETERS, and any other name read back is the procedure's OUT value, the call's result.
			if (target instanceof CallableStatement && args != null && method.getParameterCount() > 0 && method.getParameterTypes()[0] == String.class) {
				int position = CALL_PARAMETERS.getOrDefault(target, List.of()).indexOf(args[0]) + 1;
				Class<?>[] types = method.getParameterTypes().clone();
				types[0] = int.class;
				if (position > 0) {
					args[0] = position;
				} else if (method.getName().startsWith("get")) {
					receiver = ((CallableStatement) target).getResultSet();
					((ResultSet) receiver).next();
					args[0] = 1;
				}
				method = receiver.getClass().getMethod(method.getName(), types);
			}
			try {
				value = method.invoke(receiver, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			if (value instanceof CallableStatement && "prepareCall".equals(method.getName())) {
				CALL_PARAMETERS.put(value, PROCEDURE_PARAMETERS.getOrDefault(((String) args[0]).replaceAll("(?s)^\\W*call\\s+(\\w+).*", "$1").toUpperCase(), List.of()));
			}
			if (value instanceof BigDecimal && ((BigDecimal) value).scale() < 0) {
				return ((BigDecimal) value).setScale(0);
			}
			if (value instanceof String && target instanceof ResultSet && "getString".equals(method.getName())) {
				ResultSet rs = (ResultSet) target;
				int column = args[0] instanceof Integer ? (Integer) args[0] : rs.findColumn((String) args[0]);
				if (rs.getObject(column) instanceof BigDecimal) {
					return rs.getBigDecimal(column).toPlainString();
				}
			}
			for (Class<?> wrapped : new Class<?>[] { CallableStatement.class, PreparedStatement.class, Statement.class, ResultSet.class, ResultSetMetaData.class }) {
				if (wrapped.isInstance(value) && method.getReturnType().isAssignableFrom(wrapped)) {
					return oracleNumbers(value, wrapped);
				}
			}
			return value;
		});
	}

	private static void runDdl(Connection connection) throws SQLException {
		String ddl;
		try (InputStream in = JdbcWrapper.class.getResourceAsStream(DDL_RESOURCE)) {
			if (in == null) {
				return;
			}
			ddl = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			throw new SQLException("Erro lendo " + DDL_RESOURCE, e);
		}
		try (Statement st = connection.createStatement()) {
			for (String sql : splitStatements(ddl)) {
				try {
					st.execute(sql);
				} catch (SQLException e) {
					throw new SQLException(DDL_RESOURCE + ": " + e.getMessage() + "\n" + sql, e);
				}
			}
		}
	}

	/** Statements end at ';' outside quotes and comments; comments are dropped. */
	static List<String> splitStatements(String script) {
		List<String> statements = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int n = script.length();
		for (int i = 0; i < n; i++) {
			char c = script.charAt(i);
			if (c == '-' && i + 1 < n && script.charAt(i + 1) == '-') {
				while (i < n && script.charAt(i) != '\n') {
					i++;
				}
				current.append('\n');
			} else if (c == '/' && i + 1 < n && script.charAt(i + 1) == '*') {
				int end = script.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 1;
				current.append(' ');
			} else if (c == '\'' || c == '"') {
				int end = script.indexOf(c, i + 1);
				end = end < 0 ? n - 1 : end;
				current.append(script, i, end + 1);
				i = end;
			} else if (c == ';') {
				add(statements, current);
			} else {
				current.append(c);
			}
		}
		add(statements, current);
		return statements;
	}

	private static void add(List<String> statements, StringBuilder current) {
		String sql = current.toString().trim();
		if (!sql.isEmpty()) {
			statements.add(sql);
		}
		current.setLength(0);
	}
}
