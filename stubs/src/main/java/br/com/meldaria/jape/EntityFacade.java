// Stands in for the ERP platform's class br.com.meldaria.jape.EntityFacade.
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDictionary;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.ObjectNotFoundException;

/**
 * The records of the entities of the dictionary
 * (/erp/entities.properties), read and written over the thread's JDBC connection. A key is one
 * value, or an Object[] in the order of the entity's key columns. A value object comes through the
 * entity's VO interface when the dictionary names one.
 */
public class EntityFacade {

	public DynamicVO getDefaultValueObjectInstance(String entityName) {
		return EntityDictionary.get(entityName).newVO().exposed();
	}

	public <T> T getDefaultValueObjectInstance(String entityName, Class<T> voType) {
		return EntityDictionary.get(entityName).newVO().wrapInterface(voType);
	}

	/** INSERT of the record; a single numeric key column left null gets the next number. */
	public PersistentLocalEntity createEntity(String entityName, EntityVO valueObject) throws Exception {
		DynamicVOImpl vo = DynamicVOImpl.unwrap(valueObject);
		EntityDictionary.get(entityName).insert(vo);
		return new PersistentLocalEntity(vo);
	}

	/** @throws ObjectNotFoundException when no record has the key */
	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws Exception {
		return new PersistentLocalEntity(find(entityName, key));
	}

	/** @throws ObjectNotFoundException when no record has the key */
	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object key) throws Exception {
		return find(entityName, key).exposed();
	}

	public <T> T findEntityByPrimaryKeyAsVO(String entityName, Object key, Class<T> voType) throws Exception {
		return find(entityName, key).wrapInterface(voType);
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
		List<PersistentLocalEntity> result = new ArrayList<>();
		for (DynamicVOImpl vo : select(finder.getEntityName(), finder)) {
			result.add(new PersistentLocalEntity(vo));
		}
		return result;
	}

	/** The form naming the entity gives the value objects of the records it finds. */
	public Collection<DynamicVO> findByDynamicFinder(String entityName, FinderWrapper finder) throws Exception {
		List<DynamicVO> result = new ArrayList<>();
		for (DynamicVOImpl vo : select(entityName, finder)) {
			result.add(vo.exposed());
		}
		return result;
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		return findByDynamicFinder(finder.getEntityName(), finder);
	}

	public <T> Collection<T> findByDynamicFinderAsVO(FinderWrapper finder, Class<T> voType) throws Exception {
		List<T> result = new ArrayList<>();
		for (DynamicVOImpl vo : select(finder.getEntityName(), finder)) {
			result.add(vo.wrapInterface(voType));
		}
		return result;
	}

	/** DELETE of the records the finder selects. */
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		return EntityDictionary.get(finder.getEntityName()).delete(finder.getWhere(), finder.getFinderArguments());
	}

	/** @throws ObjectNotFoundException when no record has the key */
	public void removeEntity(String entityName, Object key) throws Exception {
		EntityDictionary.Entity entity = EntityDictionary.get(entityName);
		if (entity.delete(entity.keyWhere(), entity.keyArgs(key)) == 0) {
			throw new ObjectNotFoundException(entityName + " não encontrado: " + keyText(key));
		}
	}

	public EntityDAO getDAOInstance(String entityName) {
		return new EntityDAO(EntityDictionary.get(entityName));
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	public DSDescriptor getDSDescriptor() {
		return new DSDescriptor();
	}

	private static DynamicVOImpl find(String entityName, Object key) throws Exception {
		DynamicVOImpl vo = EntityDictionary.get(entityName).byKey(key);
		if (vo == null) {
			throw new ObjectNotFoundException(entityName + " não encontrado: " + keyText(key));
		}
		return vo;
	}

	private static List<DynamicVOImpl> select(String entityName, FinderWrapper finder) throws Exception {
		JapeSession session = JapeSession.getCurrentSession();
		int maxRows = finder.getMaxResults() != 0 || session == null ? finder.getMaxResults() : session.getFindersMaxRows();
		return EntityDictionary.get(entityName).select(finder.getWhere(), finder.getFinderArguments(), finder.getOrderBy(), maxRows, false);
	}

	private static String keyText(Object key) {
		return key instanceof Object[] ? java.util.Arrays.toString((Object[]) key) : String.valueOf(key);
	}

	/** The data source's description: its SQL dialect, 0 for Oracle (see JdbcWrapper.getDialect). */
	public static class DSDescriptor {

		public int getDialect() {
			return new JdbcWrapper().getDialect();
		}
	}
}
