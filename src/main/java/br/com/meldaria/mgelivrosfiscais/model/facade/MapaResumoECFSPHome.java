/*
 * EJB home for MapaResumoECFSP: create() returns the remote interface, which is found through the
 * component or global JNDI name below.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MapaResumoECFSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/MapaResumoECFSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/MapaResumoECFSP";

	MapaResumoECFSP create() throws CreateException, RemoteException;
}
