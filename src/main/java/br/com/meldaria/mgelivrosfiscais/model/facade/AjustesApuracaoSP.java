package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface for AjustesApuracaoSP.
 * 
 *  Session Facade para manipular o cadastramento de notas e valores nos ajustes da apuração
 */

public interface AjustesApuracaoSP extends EJBObject {

    /**
     *  Método para gravar as notas de ajustes informados na apuração.
     *
     * @param sctx parametros de entrada
     * 
     */
    public void salvarNotasAjustes(ServiceContext sctx) throws MGEModelException,
            RemoteException;

    /**
     *  Método para buscar as notas de ajustes informadas na apuração.
     *
     * @param sctx parametros de entrada
     * 
     */
    public void buscarNotasAjustes(ServiceContext sctx)
            throws MGEModelException, RemoteException;
}
