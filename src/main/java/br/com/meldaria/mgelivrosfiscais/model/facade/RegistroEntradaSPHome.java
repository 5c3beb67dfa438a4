/*
 * EJB home for the entry register service: clients look it up by COMP_NAME or JNDI_NAME and call
 * create to obtain the remote RegistroEntradaSP.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface RegistroEntradaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RegistroEntradaSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/RegistroEntradaSP";

	public abstract RegistroEntradaSP create() throws CreateException, RemoteException;
}
