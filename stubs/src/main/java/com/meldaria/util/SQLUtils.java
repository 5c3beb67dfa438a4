// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Builds SQL text. */
public class SQLUtils {

	/** "column IN (v1, v2, ...)" for numbers. */
	public static String buildINClauseByValues(String column, Collection<BigDecimal> values) {
		return buildINClauseByValues(column, values, Integer.MAX_VALUE, false);
	}

	/**
	 * "column IN (...)" with at most limit values in each list; more values give
	 * "(column IN (...) OR column IN (...))". With quote set each value becomes a SQL string literal
	 * (quotes doubled). No values give "column IN (NULL)", which matches no row.
	 */
	public static String buildINClauseByValues(String column, Collection<?> values, int limit, boolean quote) {
		List<String> groups = new ArrayList<String>();
		StringBuilder group = new StringBuilder();
		int count = 0;
		for (Object value : values) {
			if (count == limit) {
				groups.add(group.toString());
				group.setLength(0);
				count = 0;
			}
			String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
			group.append(count++ == 0 ? "" : ", ").append(quote ? "'" + text.replace("'", "''") + "'" : text);
		}
		groups.add(count == 0 ? "NULL" : group.toString());
		StringBuilder sql = new StringBuilder();
		for (String list : groups) {
			sql.append(sql.length() == 0 ? "" : " OR ").append(column).append(" IN (").append(list).append(")");
		}
		return groups.size() > 1 ? "(" + sql + ")" : sql.toString();
	}
}
