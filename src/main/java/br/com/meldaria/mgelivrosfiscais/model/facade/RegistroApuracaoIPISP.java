/*
 * Remote interface of the RegistroApuracaoIPISP session bean, offering five ServiceContext
 * operations. These match the ICMS interface except that there is no gerarDifAliquotaICMS, and
 * results are returned through the context.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroApuracaoIPISP extends EJBObject{

	public void buscarDemonstrativos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gravaUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;

	public void getUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;

	public void salvar(ServiceContext ctx) throws MGEModelException, RemoteException;
}
