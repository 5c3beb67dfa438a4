/*
 * EJB home for the output-records report bean: clients look it up by COMP_NAME or JNDI_NAME, then
 * call create to get a RegistroSaidaSP.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroSaidaSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/RegistroSaidaSP";
	
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/RegistroSaidaSP";

	public RegistroSaidaSP create() throws CreateException, RemoteException;

}
