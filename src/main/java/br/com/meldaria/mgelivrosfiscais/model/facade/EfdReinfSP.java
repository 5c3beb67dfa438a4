/*
 * Remote EJB interface for the EFD-Reinf operations: generating and sending events, closing and
 * reopening a reference, checking integrity and downloading event XML. Each operation takes the
 * request's ServiceContext, and EfdReinfSPBean holds methods of the same names.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EfdReinfSP extends EJBObject {
	public void gerarEventos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void enviarEventos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void fecharReferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void reabrirReferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validarIntegridade(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void baixarXmlEventos(ServiceContext ctx) throws MGEModelException, RemoteException;
}
