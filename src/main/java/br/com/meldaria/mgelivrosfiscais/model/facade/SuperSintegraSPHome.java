/*
 * EJB home for the SuperSintegraSP session bean: create returns a new instance, and the two
 * constants give its component and global JNDI names.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SuperSintegraSPHome
  extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/SuperSintegraSP";
  public static final String JNDI_NAME = "mge/livrosfis/ejb/session/SuperSintegraSP";
  
  SuperSintegraSP create()
    throws CreateException, RemoteException;
}
