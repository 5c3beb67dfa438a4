// Stands in for the ERP platform's class: hands out the entity facade of the ERP's data source.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public class EntityFacadeFactory {
	private static final EntityFacade DWF_FACADE = new EntityFacade();

	public static EntityFacade getDWFFacade() {
		return DWF_FACADE;
	}
}
