/*
 * Remote interface with one operation, visualizarRelatorio, which takes the web service context
 * and reports failures as MGEModelException or RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RelatorioAuxiliarVAFSP extends EJBObject
{
	public void visualizarRelatorio( ServiceContext ctx ) throws MGEModelException, RemoteException;

}
