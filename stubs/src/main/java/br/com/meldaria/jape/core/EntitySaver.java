// Stands in for the ERP platform's class br.com.meldaria.jape.core.EntitySaver.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;

/**
 * Writes value objects of one entity to its table.
 */
public class EntitySaver {

	private final EntityDAO dao;

	private EntitySaver(EntityDAO dao) {
		this.dao = dao;
	}

	public static EntitySaver build(EntityDAO dao) {
		return new EntitySaver(dao);
	}

	/** INSERT of the record; a single numeric key column left null gets the next number. */
	public DynamicVO create(DynamicVO vo) throws Exception {
		dao.getEntity().insert(DynamicVOImpl.unwrap(vo));
		return vo;
	}

	/** UPDATE of the row the value object was read from. */
	public void update(DynamicVO vo) throws Exception {
		dao.getEntity().update(DynamicVOImpl.unwrap(vo));
	}
}
