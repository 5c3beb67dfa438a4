/*
 * EJB home interface whose no-argument create returns the remote report bean; COMP_NAME is the
 * component-environment reference and JNDI_NAME the global lookup name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroConferenciaPisCofinsSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/RegistroConferenciaPisCofinsSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/RegistroConferenciaPisCofinsSP";
	
	public RegistroConferenciaPisCofinsSP create() throws CreateException, RemoteException; 
}
