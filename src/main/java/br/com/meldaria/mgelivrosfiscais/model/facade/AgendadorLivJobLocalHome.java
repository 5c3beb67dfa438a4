/*
 * Local home through which the container creates AgendadorLivJobLocal instances, with the
 * environment name and the JNDI name used to look it up.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface AgendadorLivJobLocalHome extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorLivJobLocal";
	public static final String JNDI_NAME = "AgendadorLivJobLocal";

	public AgendadorLivJobLocal create() throws CreateException;

}
