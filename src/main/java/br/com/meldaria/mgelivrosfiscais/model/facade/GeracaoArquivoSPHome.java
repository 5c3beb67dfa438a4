/*
 * EJB home for GeracaoArquivoSP, with its component reference and global JNDI name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home para GeracaoArquivoSP
 * 
 */
public interface GeracaoArquivoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/GeracaoArquivoSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/GeracaoArquivoSP";

	/**
	 * Returns the remote interface to the bean.
	 */
	GeracaoArquivoSP create() throws CreateException, RemoteException;
}
