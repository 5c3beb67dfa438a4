/*
 * Remote EJB interface with a single visualizar operation that takes the service request context.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MapaResumoECFSP extends EJBObject {
	public void visualizar(ServiceContext ctx) throws Exception, RemoteException;

}
