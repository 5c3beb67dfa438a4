/*
 * Local EJB view that exposes the scheduler's onSchedule run to callers in the same container.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;

import javax.ejb.EJBLocalObject;

public abstract interface AgendadorLivJobLocal extends EJBLocalObject {
	public void onSchedule() throws Exception, MGEModelException;
}
