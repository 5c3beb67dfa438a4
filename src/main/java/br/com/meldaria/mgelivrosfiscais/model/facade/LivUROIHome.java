/*
 * Home interface for the LivUROI bean; create returns its remote interface, with global and
 * component-environment lookup names.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LivUROIHome extends EJBHome
{
	public static final String JNDI_NAME = "mge/livrosfis/ejb/session/LivUROI";

	public static final String COMP_NAME = "java:comp/env/ejb/LivUROI";

	public LivUROI create() throws CreateException, RemoteException;
}
