/*
 * Remote interface with one call that fills the DeSTDA Simples Nacional report from the request
 * and answers with a session key.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface DeSTDASimplesNacionalSP extends EJBObject {
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;
}
