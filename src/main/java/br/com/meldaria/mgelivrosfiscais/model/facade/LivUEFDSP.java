/*
 * Remote EJB interface exposing gerarArquivo, whose request and response both travel through the
 * ServiceContext.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface LivUEFDSP
 */
public interface LivUEFDSP extends EJBObject {

	public void gerarArquivo(ServiceContext ctx) throws MGEModelException,
			RemoteException;

}
