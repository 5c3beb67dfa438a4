/*
 * Remote EJB interface for RegistroEntradaSP with three ServiceContext operations: viewing the
 * report, reading the last entry page and saving the last page.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroEntradaSP extends EJBObject
{
	public abstract void visualizarRelatorio(ServiceContext ctx)
			throws MGEModelException, RemoteException;
	
	public abstract void getUltimaPaginaEntrada(ServiceContext ctx)
			throws Exception, RemoteException;
	public abstract void salvaUltimaPagina(ServiceContext ctx)
			throws Exception, RemoteException;
}
