/*
 * EJB home interface that creates LivUEFDSP instances, with one component-environment lookup name
 * and one global JNDI name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home de LivUEFDSP
 */
public interface LivUEFDSPHome extends EJBHome {

	public static final String COMP_NAME = "java:comp/env/ejb/LivUEFDSP";

	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/LivUEFDSP";

	public LivUEFDSP create() throws CreateException,
			RemoteException;

}
