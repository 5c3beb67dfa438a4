// Stands in for the ERP platform's class br.com.meldaria.jape.bmp.PersistentLocalEntity.
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

import java.sql.SQLException;

/**
 * One stored record of an entity. setValueObject writes
 * the columns set on the value object to the record's row.
 */
public class PersistentLocalEntity {

	private DynamicVOImpl vo;

	public PersistentLocalEntity(DynamicVOImpl vo) {
		this.vo = vo;
	}

	public DynamicVO getValueObject() {
		return vo.exposed();
	}

	public void setValueObject(EntityVO valueObject) throws PersistenceException {
		DynamicVOImpl newVO = DynamicVOImpl.unwrap(valueObject);
		if (newVO.getStoredKey() == null) {
			newVO.setStoredKey(vo.getStoredKey());
		}
		try {
			newVO.getEntity().update(newVO);
		} catch (SQLException e) {
			throw new PersistenceException("Erro alterando " + newVO.getEntity().getFullName() + ": " + e.getMessage(), e);
		}
		vo = newVO;
	}
}
