/*
 * Remote EJB view with two operations, cancelarGeracao and getInfoAgendamento, each taking a
 * ServiceContext and declaring RemoteException, as remote interfaces require, alongside
 * MGEModelException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AgendamentoLivSP extends EJBObject {
	public void cancelarGeracao(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getInfoAgendamento(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

}
