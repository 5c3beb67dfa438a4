/*
 * EJB home for InventarioMudancaTributacaoSP, naming its component reference and global JNDI name;
 * create returns the remote interface.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home para InventarioMudancaTributacaoSP.
 * 
 */
public interface InventarioMudancaTributacaoSPHome extends EJBHome  {
	public static final String COMP_NAME = "java:comp/env/ejb/InventarioMudancaTributacaoSP";
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/InventarioMudancaTributacaoSP";
	
	InventarioMudancaTributacaoSP create() throws CreateException, RemoteException;
}
