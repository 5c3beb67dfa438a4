/*
 * Remote interface of the RegistroApuracaoICMSSP session bean, with six operations that each take
 * a ServiceContext. Every method returns void, so request data and any results travel through the
 * context passed in.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroApuracaoICMSSP extends EJBObject{

	public void buscarDemonstrativos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gravaUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;

	public void getUltimaPagina(ServiceContext ctx) throws Exception, RemoteException;

	public void gerarDifAliquotaICMS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvar(ServiceContext ctx) throws MGEModelException, RemoteException;
}
