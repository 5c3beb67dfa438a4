/*
 * Container-facing subclass of RelatorioAuxiliarVAFSPBean in which each callback forwards to the
 * parent, so setSessionContext still stores the context in the inherited field. ejbCreate and
 * unsetSessionContext do nothing, and the template cache is keyed by this class's name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RelatorioAuxiliarVAFSPSession extends RelatorioAuxiliarVAFSPBean implements SessionBean
{
	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException
	{
		super.setSessionContext( ctx );
	}

	public void unsetSessionContext()
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException
	{
	}
}
