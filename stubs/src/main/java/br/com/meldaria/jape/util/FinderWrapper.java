// Stands in for the ERP platform's class br.com.meldaria.jape.util.FinderWrapper.
package br.com.meldaria.jape.util;

/**
 * A finder over an entity, a where-expression with '?'
 * arguments ("this.COL" names the entity's table, nullValue(a, b) is COALESCE), an order and a
 * row limit (-1 or unset: the session's finder limit, by default all rows).
 */
public class FinderWrapper {

	private final String entityName;
	private final String where;
	private Object[] arguments;
	private String orderBy;
	private int maxResults;

	public FinderWrapper(String entityName, String where, Object... arguments) {
		this.entityName = entityName;
		this.where = where;
		this.arguments = arguments;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getWhere() {
		return where;
	}

	public Object[] getFinderArguments() {
		return arguments;
	}

	public void setFinderArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	public String getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public void setLimitedResultSize(int size) {
		this.maxResults = size;
	}
}
