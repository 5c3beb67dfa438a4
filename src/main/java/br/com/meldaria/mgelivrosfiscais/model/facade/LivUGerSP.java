/*
 * Remote EJB interface declaring five generation operations: gerar, notas, canceladas, financeiro
 * and reducaoZ. Each takes its request and response through a ServiceContext, returns nothing, and
 * may throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Interface LivUGer
 */
public interface LivUGerSP extends EJBObject {

	public void gerar(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public void gerarNotas(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public void gerarCanceladas(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public void gerarFinanceiro(ServiceContext ctx) throws MGEModelException,
			RemoteException;

	public void gerarReducaoZ(ServiceContext ctx) throws MGEModelException,
			RemoteException;

}
