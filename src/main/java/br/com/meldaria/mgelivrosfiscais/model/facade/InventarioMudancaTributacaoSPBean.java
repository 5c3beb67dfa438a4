/*
 * Thin EJB facade for the tax-change inventory. Every operation opens a Jape session, builds an
 * InventarioMudancaTributacaoService over the DWF facade and the request context, calls one
 * service method and closes the session in finally. No state is kept between calls; the service
 * receives the whole context. Only removeSelecionados parses input itself, turning the JSON
 * records array into product ids before delegating. Any exception is rethrown through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.invmudtributacao.InventarioMudancaTributacaoService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stored Procedure para o inventario por mudanca de tributacao.
 * 
 */
public class InventarioMudancaTributacaoSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public void importarProdutoContagem(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			// A new service is built on every call, so nothing carries over between requests.
			InventarioMudancaTributacaoService invMudTribService = new InventarioMudancaTributacaoService(
					entityFacade, ctx);
			invMudTribService.importarProdutosContagem();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closing in finally ends the Jape session even when the service throws.
			JapeSession.close(hnd);
		}
	}

	public void limparValoresDigitados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			InventarioMudancaTributacaoService invMudTribService = new InventarioMudancaTributacaoService(
					entityFacade, ctx);
			invMudTribService.limparValoresDigitados();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void excluirRegistros(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			InventarioMudancaTributacaoService invMudTribService = new InventarioMudancaTributacaoService(
					entityFacade, ctx);
			invMudTribService.excluirRegistros();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void liberarEFD(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			InventarioMudancaTributacaoService invMudTribService = new InventarioMudancaTributacaoService(
					entityFacade, ctx);
			invMudTribService.liberarEFD();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void processarProdutos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			InventarioMudancaTributacaoService invMudTribService = new InventarioMudancaTributacaoService(
					entityFacade, ctx);
			invMudTribService.processarProdutos();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void removeSelecionados(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// records must be a JSON array; any other kind of member fails at this cast and is
			// reported through throwMe.
			JsonArray records = (JsonArray) JsonUtils.getJsonElement(requestBody, "records");

			Collection<BigDecimal> prodSel = new ArrayList<>();
			for (JsonElement record : records) {
				// Each element must be a number or a numeric string; for example, [10, 25] gives
				// ids 10 and 25. Any other element throws before the service is called, so nothing
				// is removed.
				prodSel.add(record.getAsBigDecimal());
			}

			InventarioMudancaTributacaoService invMudTribService = new InventarioMudancaTributacaoService(
					entityFacade, ctx);
			// Ids are passed in array order, duplicates included.
			invMudTribService.removeSelecionados(prodSel);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Stores the container's context in the inherited field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
