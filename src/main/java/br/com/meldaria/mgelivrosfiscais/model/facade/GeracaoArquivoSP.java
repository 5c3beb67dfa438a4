package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface remota do SessionBean de geração de arquivos para múltiplas
 * empresas e múltipla seleção.
 */
public interface GeracaoArquivoSP extends EJBObject {

	/**
	 * Every operation reads its input from the ServiceContext and writes its result there.
	 * Failures arrive as MGEModelException.
	 */
	public void getEmpresasGeracaoArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void abreArquivoMultiEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void abreArquivoMultiplaSelecao(ServiceContext ctx) throws MGEModelException, RemoteException;

}
