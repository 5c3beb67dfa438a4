// Stands in for the ERP platform's class br.com.meldaria.jape.dao.EntityDAO.
package br.com.meldaria.jape.dao;

/**
 * The access object of one entity of the dictionary, as
 * EntityFacade.getDAOInstance gives it to EntityQuery and EntitySaver.
 */
public class EntityDAO {

	private final EntityDictionary.Entity entity;

	public EntityDAO(EntityDictionary.Entity entity) {
		this.entity = entity;
	}

	public EntityDictionary.Entity getEntity() {
		return entity;
	}
}
