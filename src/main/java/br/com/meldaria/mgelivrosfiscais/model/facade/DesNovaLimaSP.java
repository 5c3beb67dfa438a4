/*
 * Remote interface with one call that generates the DES Nova Lima file and answers with the file's
 * name.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DesNovaLimaSP extends EJBObject {

	public void gerarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

}
