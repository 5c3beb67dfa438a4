/*
 * Remote interface for the tax-change inventory bean. Each operation takes the request
 * ServiceContext and reports business failures as MGEModelException and remote ones as
 * RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface para InventarioMudancaTributacaoSPBean
 * 
 */
public interface InventarioMudancaTributacaoSP extends EJBObject  {
	public void importarProdutoContagem(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void limparValoresDigitados(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void excluirRegistros(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void liberarEFD(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void processarProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * The bean reads the selected product ids from the JSON records array.
	 */
	public void removeSelecionados(ServiceContext ctx) throws MGEModelException, RemoteException;
}
