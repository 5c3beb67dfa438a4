/*
 * EJB home interface that clients look up by its component or global JNDI name to create a
 * DesNovaLimaSP session object.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DesNovaLimaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/DesNovaLimaSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/DesNovaLimaSP";

	DesNovaLimaSP create() throws CreateException, RemoteException;

}
