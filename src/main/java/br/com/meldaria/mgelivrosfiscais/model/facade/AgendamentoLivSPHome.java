/*
 * Home interface the container uses to create AgendamentoLivSP session objects, looked up by
 * either the component or the global JNDI name below.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * @see br.com.meldaria.mgelivrosfiscais.model.facade.AgendamentoLivSPBean
 */

public interface AgendamentoLivSPHome extends EJBHome {
    public static final String COMP_NAME="java:comp/env/ejb/AgendamentoLivSP";
    public static final String JNDI_NAME="mge/livrosfis/ejb/session/AgendamentoLivSP";

    public AgendamentoLivSP create()
        throws CreateException, RemoteException;

}
