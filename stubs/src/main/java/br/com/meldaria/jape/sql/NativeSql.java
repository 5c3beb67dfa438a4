// Stands in for the ERP platform's class br.com.meldaria.jape.sql.NativeSql.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.dao.JdbcWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL text built up in a buffer (or loaded from a resource
 * beside a class) and run on the thread's connection. ":NAME" parameters (any case) and positional
 * '?' parameters are bound through a PreparedStatement; a Collection value expands to a list for
 * IN (:NAME). Text inside quotes and comments, and "::", is left alone. A parameter in the text with
 * no value set is an error. "${user.name}" (the owner of the database's procedures) becomes the
 * connection's schema and dbDate() the current local timestamp.
 * Optional fragments are marked "/*KEY ... KEY*&#47;" (blanks allowed after "/*" and before "*&#47;"):
 * removeSQLComment(KEY) drops the marks, so the fragment runs; removeSQLBlock(KEY) drops the
 * fragment with its marks. A key may be given with its opening "/*".
 */
public class NativeSql {

	private static final Logger LOG = Logger.getLogger(NativeSql.class.getName());
	private static final Pattern DB_DATE = Pattern.compile("\\bdbDate\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);

	private final JdbcWrapper jdbc;
	private StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> namedParameters = new LinkedHashMap<>();
	private final List<Object> parameters = new ArrayList<>();
	private final Map<String, PreparedStatement> statements = new HashMap<>();
	private boolean reuseStatements;
	private boolean scrollableResult;
	private int maxRows;
	private int batchUpdateSize;
	private PreparedStatement batch;
	private int batchCount;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	/** Starts a new buffer: one that a caller took from getSqlBuf keeps its text (TableTempUtils reads it after the reset). */
	public void resetSqlBuf() {
		sqlBuf = new StringBuffer();
	}

	/** Appends the text of the resource beside the class (Class.getResourceAsStream). */
	public void loadSql(Class<?> baseClass, String resourceName) throws IOException {
		try (InputStream in = baseClass.getResourceAsStream(resourceName)) {
			if (in == null) {
				throw new IOException("SQL não encontrado: " + resourceName + " junto de " + baseClass.getName());
			}
			sqlBuf.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Null or empty names are ignored. */
	public void setNamedParameter(String name, Object value) {
		if (name != null && !name.isEmpty()) {
			namedParameters.put(name.toUpperCase(), value);
		}
	}

	public Object getValueParameter(String name) {
		return namedParameters.get(name.toUpperCase());
	}

	/** The value of the next positional '?'. */
	public void addParameter(Object value) {
		parameters.add(value);
	}

	/** The value of the index-th (from 1) positional '?'. */
	public void setParameter(int index, Object value) {
		while (parameters.size() < index) {
			parameters.add(null);
		}
		parameters.set(index - 1, value);
	}

	public void cleanParameters() {
		namedParameters.clear();
		parameters.clear();
	}

	public void logNamedParameters() {
		LOG.info("Parâmetros: " + namedParameters + (parameters.isEmpty() ? "" : " posicionais: " + parameters));
	}

	public void removeSQLComment(String key) {
		Matcher[] marks = marks(key);
		String text = marks[0].replaceAll("");
		sqlBuf.setLength(0);
		sqlBuf.append(marks[1].reset(text).replaceAll(""));
	}

	public void removeSQLBlock(String key) {
		Matcher[] marks = marks(key);
		StringBuilder text = new StringBuilder(sqlBuf);
		while (marks[0].reset(text).find()) {
			int start = marks[0].start();
			if (!marks[1].reset(text).find(marks[0].end())) {
				break;
			}
			text.delete(start, marks[1].end());
		}
		sqlBuf.setLength(0);
		sqlBuf.append(text);
	}

	public void setReuseStatements(boolean reuseStatements) {
		this.reuseStatements = reuseStatements;
	}

	public void setScrollableResult(boolean scrollableResult) {
		this.scrollableResult = scrollableResult;
	}

	public boolean isScrollableResult() {
		return scrollableResult;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/** addBatch sends the batch each time it holds this many rows; flushBatchTail sends the rest. */
	public void setBatchUpdateSize(int batchUpdateSize) {
		this.batchUpdateSize = batchUpdateSize;
	}

	public ResultSet executeQuery() throws SQLException {
		return executeQuery(sqlBuf.toString(), parameters);
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		return executeQuery(sql, parameters);
	}

	public ResultSet executeQuery(StringBuffer sql) throws SQLException {
		return executeQuery(sql.toString(), parameters);
	}

	public ResultSet executeQuery(StringBuffer sql, Collection<?> params) throws SQLException {
		return executeQuery(sql.toString(), params);
	}

	/** Runs the text with the named parameters set and the given values for its '?'. */
	public ResultSet executeQuery(String sql, Collection<?> params) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		ps.setMaxRows(Math.max(maxRows, 0));
		return ps.executeQuery();
	}

	public boolean executeUpdate() throws SQLException {
		return executeUpdate(sqlBuf.toString(), parameters);
	}

	public boolean executeUpdate(String sql) throws SQLException {
		return executeUpdate(sql, parameters);
	}

	public boolean executeUpdate(StringBuffer sql) throws SQLException {
		return executeUpdate(sql.toString(), parameters);
	}

	public boolean executeUpdate(StringBuffer sql, Collection<?> params) throws SQLException {
		return executeUpdate(sql.toString(), params);
	}

	/** As PreparedStatement.execute: true when the statement gave a result set. */
	public boolean executeUpdate(String sql, Collection<?> params) throws SQLException {
		return prepare(sql, params).execute();
	}

	/** Adds the buffer's statement with the current parameters to the batch. */
	public void addBatch() throws SQLException {
		boolean reuse = reuseStatements;
		reuseStatements = true;
		try {
			batch = prepare(sqlBuf.toString(), parameters);
		} finally {
			reuseStatements = reuse;
		}
		batch.addBatch();
		if (++batchCount >= batchUpdateSize && batchUpdateSize > 0) {
			flushBatchTail();
		}
	}

	public void flushBatchTail() throws SQLException {
		if (batchCount > 0) {
			batch.executeBatch();
			batchCount = 0;
		}
	}

	/** Closes the statements (and so the result sets) of the NativeSql; null-safe. */
	public static void releaseResources(NativeSql nativeSql) {
		if (nativeSql != null) {
			nativeSql.closeStatements();
		}
	}

	private void closeStatements() {
		for (PreparedStatement ps : statements.values()) {
			try {
				ps.close();
			} catch (SQLException ignored) {
				// closing only
			}
		}
		statements.clear();
		batch = null;
		batchCount = 0;
	}

	private PreparedStatement prepare(String sql, Collection<?> positional) throws SQLException {
		Connection connection = jdbc.getConnection();
		List<Object> values = new ArrayList<>();
		String text = parse(DB_DATE.matcher(sql.replace("${user.name}", connection.getSchema())).replaceAll("LOCALTIMESTAMP"),
				new ArrayList<>(positional), values);
		text = EntityDictionary.NULL_VALUE.matcher(text).replaceAll("COALESCE(");
		PreparedStatement ps = statements.get(text);
		if (ps != null && (ps.isClosed() || ps.getConnection() != connection.unwrap(Connection.class))) {
			statements.remove(text);
			ps = null;
		}
		if (ps == null) {
			if (!reuseStatements) {
				closeStatements();
			}
			// scrollable whether asked or not: the module rewinds (beforeFirst) result sets it never asked to scroll
			ps = connection.prepareStatement(text, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			statements.put(text, ps);
		}
		ps.clearParameters();
		for (int i = 0; i < values.size(); i++) {
			EntityDictionary.bind(ps, i + 1, values.get(i));
		}
		return ps;
	}

	/** Replaces each ":NAME" by '?' (or a list of them) and collects the values in order. */
	private String parse(String sql, List<Object> positional, List<Object> values) throws SQLException {
		StringBuilder out = new StringBuilder(sql.length());
		int n = sql.length();
		int nextPositional = 0;
		for (int i = 0; i < n; i++) {
			char c = sql.charAt(i);
			int skipTo = endOfQuoteOrComment(sql, i);
			if (skipTo >= 0) {
				out.append(sql, i, skipTo + 1);
				i = skipTo;
			} else if (c == ':' && i + 1 < n && sql.charAt(i + 1) == ':') {
				out.append("::");
				i++;
			} else if (c == ':' && i + 1 < n && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
				int end = i + 1;
				while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
					end++;
				}
				String name = sql.substring(i + 1, end).toUpperCase();
				if (!namedParameters.containsKey(name)) {
					throw new SQLException("Parâmetro :" + name + " sem valor no SQL: " + sql);
				}
				Object value = namedParameters.get(name);
				if (value instanceof Collection) {
					Collection<?> list = (Collection<?>) value;
					out.append(list.isEmpty() ? "NULL" : String.join(", ", java.util.Collections.nCopies(list.size(), "?")));
					values.addAll(list);
				} else {
					out.append('?');
					values.add(value);
				}
				i = end - 1;
			} else if (c == '?') {
				if (nextPositional >= positional.size()) {
					throw new SQLException("Parâmetro ? número " + (nextPositional + 1) + " sem valor no SQL: " + sql);
				}
				out.append('?');
				values.add(positional.get(nextPositional++));
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/** The SQL with each ":NAME" outside quotes and comments as '?', for statements bound by position. */
	public static String positional(String sql) {
		StringBuilder out = new StringBuilder(sql.length());
		for (int i = 0; i < sql.length(); i++) {
			int skipTo = endOfQuoteOrComment(sql, i);
			if (skipTo >= 0) {
				out.append(sql, i, skipTo + 1);
				i = skipTo;
			} else if (sql.charAt(i) == ':' && i + 1 < sql.length() && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
				out.append('?');
				while (i + 1 < sql.length() && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
					i++;
				}
			} else {
				out.append(sql.charAt(i));
			}
		}
		return out.toString();
	}

	/** Where the quoted text or comment starting at i ends, or -1 when none starts there. */
	private static int endOfQuoteOrComment(String sql, int i) {
		char c = sql.charAt(i);
		char next = i + 1 < sql.length() ? sql.charAt(i + 1) : ' ';
		int end;
		if (c == '\'' || c == '"') {
			end = sql.indexOf(c, i + 1);
		} else if (c == '-' && next == '-') {
			end = sql.indexOf('\n', i);
		} else if (c == '/' && next == '*') {
			end = sql.indexOf("*/", i + 2);
			end = end < 0 ? end : end + 1;
		} else {
			return -1;
		}
		return end < 0 ? sql.length() - 1 : end;
	}

	/** The opening and closing marks of an optional fragment. */
	private Matcher[] marks(String key) {
		String name = Pattern.quote(key.startsWith("/*") ? key.substring(2).trim() : key.trim());
		return new Matcher[] {
				Pattern.compile("/\\*\\s*" + name + "(?![\\w$])").matcher(sqlBuf),
				Pattern.compile("(?<![\\w$])" + name + "\\s*\\*/").matcher(sqlBuf) };
	}
}
