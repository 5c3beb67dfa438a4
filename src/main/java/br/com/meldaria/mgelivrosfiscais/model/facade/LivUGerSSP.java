/*
 * Remote interface of the LivUGerSSP session bean, offering five generation operations. Each takes
 * the full ServiceContext and reports failure as MGEModelException, plus the RemoteException that
 * EJBObject methods declare.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface remota do SessionBean <code>LivUGerSSP</code>.
 */
public interface LivUGerSSP extends EJBObject {
	void gerar(ServiceContext sctx) throws MGEModelException, RemoteException;
	
	void gerarCanceladas(ServiceContext sctx) throws MGEModelException, RemoteException;
	
	void gerarFinanceiro(ServiceContext sctx) throws MGEModelException, RemoteException;
	
	void gerarReducaoZ(ServiceContext sctx) throws MGEModelException, RemoteException;
	
	void gerarNotas(ServiceContext sctx) throws MGEModelException, RemoteException;
}
