/*
 * EJB home for RegistroApuracaoICMSSP. Clients get the remote interface by calling create() after
 * looking up the component or global JNDI name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroApuracaoICMSSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/RegistroApuracaoICMSSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/RegistroApuracaoICMSSP";

	RegistroApuracaoICMSSP create() throws CreateException, RemoteException;
}
