/*
 * Home interface of the register session bean, holding its component and global JNDI names and a
 * create method that returns the remote interface.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroServicoSPHome extends EJBHome {
	final static String COMP_NAME = "java:comp/env/ejb/RegistroServicoSP";

	final static String JNDI_NAME = "mge/livrosfis/ejb/session/RegistroServicoSP";

	public RegistroServicoSP create() throws CreateException, RemoteException;
}
