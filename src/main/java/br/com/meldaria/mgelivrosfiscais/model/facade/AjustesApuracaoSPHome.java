/*
 * Home interface used to create AjustesApuracaoSP instances, published under the environment name
 * COMP_NAME and the global JNDI_NAME.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AjustesApuracaoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AjustesApuracaoSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/AjustesApuracaoSP";
	
	AjustesApuracaoSP create() throws CreateException, RemoteException;
}
