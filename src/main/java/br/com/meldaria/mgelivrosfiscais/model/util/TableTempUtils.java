/*
 * Builds and fills a database temporary table from a NativeSql query, under a lock keyed on the
 * caller's class name. Both public methods drop any earlier table of the same name, or empty it
 * when the drop fails. The Oracle path creates a global temporary table from the result-set
 * metadata and rewrites the query into an INSERT into it. The SQL Server path uncomments an
 * INTO_TABLETMP section of the query, puts its named parameters inline as SQL literals and runs
 * the result as one statement.
 */
package br.com.meldaria.mgelivrosfiscais.model.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TableTempUtils {
	public static void createTableTempOracle(EntityFacade entityFacade, JdbcWrapper jdbcWrapper, ResultSetMetaData metaData, String className, String tableName, NativeSql query) throws Exception {
		StringBuffer colsBuf = null;
		ResourceLock.LockHandle lockHandle = null;
		Statement stmt = null;

		try {
			int dialeto = entityFacade.getDSDescriptor().getDialect();
			// Calls with the same className are serialized for the whole drop, create and insert
			// sequence; the finally block releases the lock.
			lockHandle = ResourceLock.getLock(className);
			Connection connection = jdbcWrapper.getConnection();

			// Dialect 1 prefixes '#' to the name; other dialects use the bare SWTMP_ name.
			String tempTableName = (dialeto == 1 ? "#" : "") + "SWTMP_" + tableName;
			stmt = connection.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE " + tempTableName);
			}
			catch (Exception e) {
				// If the drop fails, the table is emptied instead; if both fail, the error is
				// ignored, so a table that does not exist yet is not an error.
				try {
					stmt.executeUpdate("DELETE FROM " + tempTableName);
				}
				catch (Exception ignored) {}
			}

			StringBuffer sql = new StringBuffer();
			// Only dialect 0 creates and fills the table; for any other dialect the method ends
			// after the drop step.
			if (dialeto == 0) {
				colsBuf = new StringBuffer();
				sql.append("CREATE GLOBAL TEMPORARY TABLE ").append(tempTableName).append(" (");
				Map<String, TableColumn> columns = buildTableColumns(metaData, colsBuf);
				// HashMap order decides the column order in CREATE, but the INSERT names its
				// columns explicitly in metadata order, so the two orders need not match.
				Iterator ite = columns.entrySet().iterator();
				while (ite.hasNext()) {
					TableColumn col = (TableColumn)((Map.Entry)ite.next()).getValue();
					sql.append(getOracleFieldScript(col));
					if (ite.hasNext()) {
						sql.append(",");
					}
				}

				sql.append(") ON COMMIT PRESERVE ROWS");
				try {
					// Creation errors are swallowed, for example when the delete left an existing
					// table in place, which the insert then reuses.
					stmt.executeUpdate(sql.toString());
				}
				catch (Exception ignored) {}

				// Rewrites the caller's query in place into the INSERT, and its resources are
				// released even when the insert fails.
				NativeSql insTmpTable = insertTempOracle(query, colsBuf, tempTableName);
				try {
					insTmpTable.executeUpdate();
				}
				finally {
					NativeSql.releaseResources(insTmpTable);
				}
			}
		}
		finally {
			if (stmt != null) {
				stmt.close();
			}

			if (lockHandle != null) {
				lockHandle.release();
			}
		}
	}

	public static void createTableTempSqlServer(EntityFacade entityFacade, JdbcWrapper jdbcWrapper, String className, String tableName, NativeSql query,
			Map<String, Object> namedParameters) throws Exception {
		ResourceLock.LockHandle lockHandle = null;

		try {
			int dialeto = entityFacade.getDSDescriptor().getDialect();
			lockHandle = ResourceLock.getLock(className);
			Connection connection = jdbcWrapper.getConnection();

			String tempTableName = (dialeto == 1 ? "#" : "") + "SWTMP_" + tableName;
			Statement stmt = connection.createStatement();
			try {
				stmt.executeUpdate("DROP TABLE " + tempTableName);
			}
			catch (Exception e) {
				try {
					stmt.executeUpdate("DELETE FROM " + tempTableName);
				}
				catch (Exception ignored) {}
			}
			finally {
				stmt.close();
			}

			StringBuffer sql = new StringBuffer(query.getSqlBuf());
			// Removing both markers turns the text between them into live SQL.
			StringUtils.replaceString("/*INTO_TABLETMP", "", sql, false);
			StringUtils.replaceString("INTO_TABLETMP*/", "", sql, false);
			SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			// Every parameter is put inline as a literal, because the finished text runs through a
			// plain Statement with no binding.
			for (Map.Entry<String, Object> param : namedParameters.entrySet()) {
				String nomeParametro = ':' + param.getKey();
				Object value = param.getValue();
				if (value instanceof BigDecimal) {
					// Negative-scale values are expanded first, so 1E+3 is written as 1000 rather
					// than in exponent form.
					StringUtils.replaceString(nomeParametro, adjustBigDecimalValue((BigDecimal)value).toString(), sql, true);
				}
				else if (value instanceof Timestamp) {
					// Style 20 reads yyyy-mm-dd hh:mi:ss; milliseconds are dropped by the pattern.
					StringUtils.replaceString(nomeParametro, "CONVERT(DATETIME,'" + dtFormat.format((Timestamp)value) + "',20)", sql, true);
				}
				else if (value instanceof Date) {
					StringUtils.replaceString(nomeParametro, "CONVERT(DATETIME,'" + dtFormat.format(new Timestamp(((Date)value).getTime())) + "',20)", sql, true);
				}
				else if (value instanceof String) {
					// single quotes are doubled so the value stays inside the SQL literal
					StringUtils.replaceString(nomeParametro, "'" + value.toString().replace("'", "''") + "'", sql, true);
				}
				else {
					// Any other type, including a null value, fails here before anything is
					// executed.
					throw new Exception("TableTempUtils.createTableTempSqlServer: o tipo de dados do parâmetro " + nomeParametro + " da query " + tableName
							+ " não é suportado.");
				}
			}

			try {
				stmt = connection.createStatement();
				stmt.executeUpdate(sql.toString());
			}
			finally {
				stmt.close();
			}
		}
		finally {
			if (lockHandle != null) {
				lockHandle.release();
			}
		}
	}

	private static BigDecimal adjustBigDecimalValue(BigDecimal o) {
		// A negative scale marks exponent notation; rebuilding from toPlainString gives scale 0,
		// so 1E+3 becomes 1000.
		if (o != null && o.scale() < 0) {
			o = new BigDecimal(o.toPlainString());
		}

		return o;
	}

	/**
	 * Maps column names to their type, precision and scale, and appends the same names,
	 * comma-separated and in metadata order, to colsBuf for the INSERT column list.
	 */
	private static Map<String, TableColumn> buildTableColumns(ResultSetMetaData metaData, StringBuffer colsBuf) throws Exception {
		Map<String, TableColumn> result = new HashMap<>();
		for (int column = 1; column <= metaData.getColumnCount(); ++column) {
			TableColumn col = new TableColumn();
			col.nome = metaData.getColumnName(column);
			col.type = metaData.getColumnType(column);
			col.size = metaData.getPrecision(column);
			col.decDigits = metaData.getScale(column);
			result.put(col.nome, col);
			if (colsBuf.length() > 0) {
				colsBuf.append(",");
			}

			colsBuf.append(metaData.getColumnName(column));
		}

		return result;
	}

	private static String getOracleFieldScript(TableColumn col) {
		StringBuffer buf = new StringBuffer();
		buf.append(col.nome);
		// The codes are java.sql.Types values: 2, 3 and 6 are NUMERIC, DECIMAL and FLOAT; 1 is
		// CHAR; 12 is VARCHAR; 91 and 93 are DATE and TIMESTAMP, and both map to Oracle DATE.
		switch (col.type) {
			case 2:
			case 3:
			case 6: {
				// Precision and scale both 0 give an unconstrained NUMBER; a negative scale gives
				// FLOAT; otherwise precision 15 and scale 2 give NUMBER(15,2).
				if (col.size == 0 && col.decDigits == 0) {
					buf.append(" NUMBER");
				}
				else if (col.decDigits < 0) {
					buf.append(" FLOAT");
				}
				else {
					buf.append(" NUMBER(").append(col.size).append(",").append(col.decDigits).append(")");
				}
				break;
			}
			case 1: {
				buf.append(" CHAR(").append(col.size).append(") ");
				break;
			}
			case 12: {
				buf.append(" VARCHAR2(").append(col.size).append(")");
				break;
			}
			case 91:
			case 93: {
				buf.append(" DATE");
				break;
			}
			default: {
				throw new IllegalStateException("Coluna '" + col.nome + "' com tipo não suportado: " + col.type);
			}
		}

		return buf.toString();
	}

	private static NativeSql insertTempOracle(NativeSql query, StringBuffer colsBuf, String tempTableName) {
		StringBuffer sql = query.getSqlBuf();
		query.resetSqlBuf();
		// The result has the form INSERT INTO table ( A,B ) followed by the original query text.
		query.appendSql("INSERT INTO " + tempTableName + " ( " + colsBuf.toString() + " ) " + sql.toString());
		return query;
	}

	private static NativeSql insertTempSQLServer(NativeSql query) {
		StringBuffer sql = query.getSqlBuf();
		query.resetSqlBuf();
		query.appendSql(sql.toString());
		query.removeSQLComment("INTO_TABLETMP");
		return query;
	}

	/**
	 * Holds one result-set column's name, JDBC type code, precision and scale.
	 */
	private static class TableColumn {
		String nome;
		int decDigits;
		int size;
		int type;

		private TableColumn() {}
	}
}
