/*
 * Concrete session bean that inherits all scheduling logic from AgendadorLivJobBean. Its lifecycle
 * overrides only delegate to the parent, whose versions are empty apart from storing the session
 * context, while ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

@SuppressWarnings("serial")
public class AgendadorLivJobSession extends AgendadorLivJobBean implements SessionBean {
    public AgendadorLivJobSession() {

    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        super.setSessionContext(ctx);
    }

    public void unsetSessionContext() {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

    /**
     * Matches the no-argument create() of the local home; the parent constructor already builds
     * the date formatter, so nothing else is set up here.
     */
    public void ejbCreate() throws CreateException {
    }
}
