// Stands in for the ERP platform's class: base of the session-bean facades, keeping the container's context.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public abstract class BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Rolls back the current transaction and rethrows e as MGEModelException.
	 */
	protected void throwExceptionRollingBack(Exception e) throws MGEModelException {
		SPBeanUtils.throwExceptionRollingBack(e, context);
	}
}
