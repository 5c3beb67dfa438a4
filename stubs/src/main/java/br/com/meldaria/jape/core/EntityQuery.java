// Stands in for the ERP platform's class br.com.meldaria.jape.core.EntityQuery.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * A query over an entity's records built step by step,
 * where-expression in the finder forms with '?' arguments given by param in order.
 */
public class EntityQuery {

	private final EntityDAO dao;
	private final List<Object> params = new ArrayList<>();
	private String where;
	private int maxResults;
	private boolean forUpdate;

	private EntityQuery(EntityDAO dao) {
		this.dao = dao;
	}

	public static EntityQuery build(EntityDAO dao) {
		return new EntityQuery(dao);
	}

	/** Locks the rows read until the transaction ends. */
	public EntityQuery forUpdate() {
		forUpdate = true;
		return this;
	}

	public EntityQuery where(String where) {
		this.where = where;
		return this;
	}

	public EntityQuery param(Object value) {
		params.add(value);
		return this;
	}

	public EntityQuery maxResults(int maxResults) {
		this.maxResults = maxResults;
		return this;
	}

	/** The first record found, or null when none matches. */
	public DynamicVO result() throws Exception {
		List<DynamicVOImpl> found = dao.getEntity().select(where, params.toArray(), null, maxResults, forUpdate);
		return found.isEmpty() ? null : found.get(0).exposed();
	}
}
