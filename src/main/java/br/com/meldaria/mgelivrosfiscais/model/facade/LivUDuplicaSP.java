/*
 * Remote interface for generating duplicates; its single operation takes the request
 * ServiceContext.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface para a geracao de duplicatas
 * 
 */
public interface LivUDuplicaSP extends EJBObject  {
	void geraDuplicatas (ServiceContext ctx) throws MGEModelException, RemoteException;
	
}
