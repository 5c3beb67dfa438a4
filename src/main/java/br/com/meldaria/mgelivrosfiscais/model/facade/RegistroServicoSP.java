/*
 * Remote interface that a client calls for report viewing, the initial-page lookup and saving a
 * company's final page. Every method also declares RemoteException for failures in the remote
 * call.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RegistroServicoSP extends EJBObject {
	
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException, RemoteException ;
	public void getPaginaInicial(ServiceContext ctx) throws Exception, RemoteException ;
	public void salvaUltimaPagina(BigDecimal empresa, BigDecimal paginaFinal) throws Exception , RemoteException;

}
