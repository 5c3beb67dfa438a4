/*
 * Remote interface with one operation, gerarArquivo, which takes the web service context and may
 * raise MGEModelException or RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SuperSintegraSP extends EJBObject
{
	public void gerarArquivo( ServiceContext ctx ) throws MGEModelException, RemoteException;
}
