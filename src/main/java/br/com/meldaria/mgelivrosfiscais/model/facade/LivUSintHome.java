/*
 * EJB home for the LivUSint session component, whose create() returns its remote interface, with
 * COMP_NAME and JNDI_NAME as its lookup names.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LivUSintHome extends EJBHome {
	public static final String		COMP_NAME	= "java:comp/env/ejb/LivUSint";

	public static final String		JNDI_NAME	= "mge/livrosfis/ejb/session/LivUSint";

	public LivUSint create() throws CreateException, RemoteException;
}
