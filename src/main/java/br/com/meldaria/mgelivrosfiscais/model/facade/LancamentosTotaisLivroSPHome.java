/*
 * EJB home for LancamentosTotaisLivroSP, giving its component reference and global JNDI name;
 * create returns the remote interface.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home para LancamentosTotaisLivroSP
 * 
 */
public interface LancamentosTotaisLivroSPHome extends EJBHome  {
	public static final String COMP_NAME = "java:comp/env/ejb/LancamentosTotaisLivroSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/LancamentosTotaisLivroSP";

	LancamentosTotaisLivroSP create() throws CreateException, RemoteException;
}
