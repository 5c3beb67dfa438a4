/*
 * Remote interface with one operation, gerarArquivo, which takes the ServiceContext and reports
 * failure as MGEModelException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface remota do SessionBean <code>LivUROI</code>.
 */
public interface LivUROI extends EJBObject {
	void gerarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
}
