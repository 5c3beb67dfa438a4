/*
 * EJB home for the IPI apuration session bean, declaring its component and global JNDI names and a
 * create method returning the remote interface.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RegistroApuracaoIPISPHome extends EJBHome {
	String COMP_NAME = "java:comp/env/ejb/RegistroApuracaoIPISP";
	String JNDI_NAME = "mge/livrosfis/ejb/session/RegistroApuracaoIPISP";

	public RegistroApuracaoIPISP create() throws CreateException, RemoteException;
}
