/*
 * Remote interface for the bean that fills the fiscal book totals; its single operation takes the
 * request ServiceContext.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface para LancamentosTotaisLivroSPBean
 * 
 */
public interface LancamentosTotaisLivroSP extends EJBObject  {
	public void lancarTotaisLivro(ServiceContext ctx) throws MGEModelException, RemoteException;
}
