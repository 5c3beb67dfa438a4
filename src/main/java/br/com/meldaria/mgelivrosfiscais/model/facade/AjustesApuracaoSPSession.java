/*
 * Container-facing subclass of AjustesApuracaoSPBean. Lifecycle callbacks delegate to the bean,
 * while ejbCreate and unsetSessionContext do nothing, so every business method and the stored
 * SessionContext come from the parent.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AjustesApuracaoSPSession extends AjustesApuracaoSPBean implements SessionBean {
	
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	
	/**
	 * Passing the context up is what lets the parent's rollback helper work.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() {}
	
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
	
	public void ejbCreate() throws CreateException {}
}
