/*
 * Remote interface exposing the IPM item-code table import implemented by CodigoItemIPMSPBean.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CodigoItemIPMSP extends EJBObject {

	void importarTabelaIPM(ServiceContext ctx) throws MGEModelException, RemoteException;
}
