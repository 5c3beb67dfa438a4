/*
 * Remote EJB interface with a single report-viewing operation that receives the service context;
 * RemoteException signals remote-call failures.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroConferenciaPisCofinsSP extends EJBObject{
    void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

}
