/*
 * Home interface the EJB container uses to create LivUGerSP instances, found under the component
 * or global JNDI name declared here.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Interface home do SessionBean <code>LivUGerSP</code>.
 */

public interface LivUGerSPHome extends EJBHome {

  String COMP_NAME = "java:comp/env/ejb/LivUGerSP";

  String JNDI_NAME = "mge/livrosfis/ejb/session/LivUGerSP";

  LivUGerSP create() throws CreateException, RemoteException;
}
