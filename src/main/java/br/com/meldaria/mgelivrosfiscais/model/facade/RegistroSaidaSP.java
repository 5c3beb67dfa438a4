/*
 * Remote EJB interface for the exit register service. It declares visualizarRelatorio,
 * getUltimaPaginaSaida and salvaUltimaPagina, each taking the request's ServiceContext and each
 * able to raise RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface RegistroSaidaSP extends EJBObject {
	public abstract void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getUltimaPaginaSaida(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void salvaUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;
}
