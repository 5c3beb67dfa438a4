/*
 * Concrete session bean built on DeSTDASimplesNacionalSPBean. It forwards each lifecycle callback
 * to the superclass and adds empty ejbCreate and unsetSessionContext hooks. Because the report
 * code uses getClass(), its template cache is kept under this class's name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import javax.ejb.SessionBean;

public class DeSTDASimplesNacionalSPSession extends DeSTDASimplesNacionalSPBean implements SessionBean {
	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
		super.ejbRemove();
	}

	/**
	 * Matches the no-argument create() of the home interface and needs no setup of its own.
	 */
	public void ejbCreate() throws javax.ejb.CreateException {
	}

}
