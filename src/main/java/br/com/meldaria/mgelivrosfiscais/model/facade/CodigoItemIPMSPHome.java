/*
 * EJB home interface that clients look up by its component or global JNDI name to obtain a new
 * CodigoItemIPMSP remote session object.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CodigoItemIPMSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/CodigoItemIPMSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/CodigoItemIPMSP";

	CodigoItemIPMSP create() throws CreateException, RemoteException;

}
