/*
 * Subclass of AgendamentoLivSPBean that overrides the container callbacks only to forward them to
 * the parent. The service methods and the stored session context therefore work exactly as in the
 * bean.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendamentoLivSPSession extends AgendamentoLivSPBean implements
        SessionBean {

    /** 
     * @see javax.ejb.SessionBean#ejbActivate()
     */
    public void ejbActivate() throws EJBException, RemoteException {
        super.ejbActivate();
    }

    /** 
     * @see javax.ejb.SessionBean#ejbPassivate()
     */
    public void ejbPassivate() throws EJBException, RemoteException {
        super.ejbPassivate();
    }

    /** 
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext ctx) throws EJBException,
            RemoteException {
        super.setSessionContext(ctx);
    }

    /**
     * Has no counterpart in the parent and leaves the inherited context set.
     */
    public void unsetSessionContext() {
    }

    /** 
     * @see javax.ejb.SessionBean#ejbRemove()
     */
    public void ejbRemove() throws EJBException, RemoteException {
        super.ejbRemove();
    }

}
