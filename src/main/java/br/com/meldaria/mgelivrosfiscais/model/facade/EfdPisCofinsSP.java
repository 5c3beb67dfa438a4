/*
 * Remote interface with one gerarArquivo call that takes the service context and reports failures
 * as MGEModelException or RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EfdPisCofinsSP extends EJBObject {

	public void gerarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

}
