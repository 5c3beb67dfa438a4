/*
 * EJB home for EfdPisCofinsSP: JNDI_NAME and COMP_NAME are its lookup names, and create returns
 * the remote interface.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EfdPisCofinsSPHome extends EJBHome {
	final String JNDI_NAME = "mge/livrosfis/ejb/session/EfdPisCofinsSP";
	final String COMP_NAME = "java:comp/env/ejb/EfdPisCofinsSP";

	public EfdPisCofinsSP create() throws CreateException, RemoteException;
}
