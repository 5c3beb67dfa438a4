/*
 * Concrete session bean class for the report: it inherits visualizarRelatorio from the bean, and
 * each lifecycle callback just forwards to the superclass, while unsetSessionContext and ejbCreate
 * do nothing.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RegistroConferenciaPisCofinsSPSession extends RegistroConferenciaPisCofinsSPBean implements
		SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Matches the no-argument create() declared in the home interface, as the EJB contract
	 * requires.
	 */
	public void ejbCreate() throws CreateException {
	}
}
