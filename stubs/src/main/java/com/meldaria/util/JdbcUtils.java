// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.sql.ResultSet;

/** JDBC clean-up. */
public class JdbcUtils {

	/** Closes the result set, if any; a failure to close is ignored. */
	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception ignored) {
			}
		}
	}
}
