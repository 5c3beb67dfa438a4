/*
 * Remote interface of a session bean exposing three operations, each taking a ServiceContext for
 * request and response, and able to fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LivUSint extends EJBObject
{
	public void gerarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getSequenciaInventario(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getNotasNaoGeradas(ServiceContext ctx) throws MGEModelException, RemoteException;
}
