/*
 * Remote interface with one call that starts DES-BH file generation and answers with a process id.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DesBhSP extends EJBObject {
	
	public void gerarArqivoDesBh(ServiceContext ctx) throws MGEModelException, RemoteException;
}
