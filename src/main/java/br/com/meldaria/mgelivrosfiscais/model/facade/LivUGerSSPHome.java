/*
 * Home interface the container uses to create LivUGerSSP remote instances, with the component and
 * global JNDI names for looking it up.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Interface home do SessionBean <code>LivUGerSSP</code>.
 */
public interface LivUGerSSPHome extends EJBHome {

	String COMP_NAME = "java:comp/env/ejb/LivUGerSSP";

	String JNDI_NAME = "mge/livrosfis/ejb/session/LivUGerSSP";

	LivUGerSSP create() throws CreateException, RemoteException;
}
