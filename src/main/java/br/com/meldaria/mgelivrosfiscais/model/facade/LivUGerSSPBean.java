/*
 * Offers a second set of generation entry points, which read a different params layout into a
 * LivUGerSBean through one shared parser. gerar first loads the requesting user and installs that
 * user as the current authentication on the thread and on the context. It then lets
 * LivUGerSService.processa run with the whole context. gerarNotas, gerarCanceladas,
 * gerarFinanceiro and gerarReducaoZ each call one service method that returns a count, and write a
 * Portuguese sentence with that count to the response body. Every entry point opens a JapeSession
 * and a JDBC session on the DWF facade and closes both in finally.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivUGerSBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livugers.LivUGerSService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Classe que representa o Session Bean LivUGerSSPBean.
 */
public class LivUGerSSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 201209261813L;

	/**
	 * Request tag names; several differ from the bean setters they feed, and
	 * parseAndCreateParametersBean holds the mapping.
	 */
	private static final String RAIZ = "params";

	private static final String EMPRESA = "empresa";
	private static final String EMPRESA_DESTINO = "empresaDestino";
	private static final String DATA_INICIO = "dataInicial";
	private static final String DATA_FIM = "dataFinal";
	private static final String NUNOTA = "nuNota";
	private static final String ISS_ZERADO = "geraIssZerado";
	
	private static final String NOTAS = "geraNotas";
	private static final String CANCELADAS = "geraCanceladas";
	private static final String FINANCEIRO = "geraFinanceiro";
	private static final String REDUCAOZ = "geraReducaoZ";
	
	private static final String AQUISICOES = "aquisicoes";
	private static final String PRESTACOES = "prestacoes";
	
	private static final String USUARIO = "codUsu";
	
	/**
	 * The user row found by codUsu supplies the name, code and group for the authentication.
	 * Failures here are rethrown with MGEModelException.throwMe rather than the
	 * throwExceptionRollingBack used by the other methods in this class.
	 */
	public void gerar(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			LivUGerSBean parameters = parseAndCreateParametersBean(ctx);
			
			DynamicVO usuVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Usuario", parameters.getCodUsuario());
			
			// The fourth argument is the hash of the user code's decimal string; for example, code
			// 5 gives "5".hashCode() = 53.
			AuthenticationInfo auth = new AuthenticationInfo(usuVO.asString("NOMEUSU"), usuVO.asBigDecimal("CODUSU"),
					usuVO.asBigDecimal("CODGRUPO"), new java.lang.Integer(usuVO.asBigDecimal("CODUSU").toString().hashCode()));
			// The user is installed on the thread and on ctx before SPBeanUtils.setupContext and
			// the service call run.
			auth.makeCurrent();
			ctx.setAutentication(auth);
			
			SPBeanUtils.setupContext(ctx);
			
			// Unlike the other entry points, this path builds the service from the facade alone
			// and passes it the whole context instead of calling a method that returns a count.
			LivUGerSService livUGerSService = new LivUGerSService(entityFacade); 
			livUGerSService.processa(ctx, parameters);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void gerarCanceladas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			LivUGerSBean parameters = parseAndCreateParametersBean(ctx);
			LivUGerSService livUGerSService = new LivUGerSService(jdbc, entityFacade);
			
			int qtdLancamentosGerados = livUGerSService.gerarCanceladas(parameters);
			// %s prints the int in decimal; for example, 3 gives "3 lançamento(s) gerado(s).".
			String retorno = String.format("%s lançamento(s) gerado(s).", qtdLancamentosGerados);
			
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			// Passed to the inherited rollback helper; the finally block still closes both
			// sessions.
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void gerarFinanceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			LivUGerSBean parameters = parseAndCreateParametersBean(ctx);
			LivUGerSService livUGerSService = new LivUGerSService(jdbc, entityFacade);
			
			int qtdLancamentosGerados = livUGerSService.gerarFinanceiro(parameters);
			String retorno = String.format("%s lançamento(s) gerado(s).", qtdLancamentosGerados);
			
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void gerarReducaoZ(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			LivUGerSBean parameters = parseAndCreateParametersBean(ctx);
			LivUGerSService livUGerSService = new LivUGerSService(jdbc, entityFacade);
			
			int qtdLancamentosGerados = livUGerSService.gerarReducoesZ(parameters);
			// The singular and plural forms are chosen by the count: 1 gives "1 redução Z
			// gerada.", 3 gives "3 reduções Z geradas." and 0 gives "0 reduções Z geradas.".
			String retorno = String.format("%s reduç%s Z gerada%s.", 
					qtdLancamentosGerados, qtdLancamentosGerados == 1 ? "ão" : "ões", qtdLancamentosGerados == 1 ? "" : "s");
			
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void gerarNotas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			LivUGerSBean parameters = parseAndCreateParametersBean(ctx);
			LivUGerSService livUGerSService = new LivUGerSService(jdbc, entityFacade);
			
			int qtdLancamentosGerados = livUGerSService.gerarNotas(parameters);
			String retorno = String.format("%s lançamento(s) gerado(s).", qtdLancamentosGerados);
			
			ctx.getBodyElement().addContent(retorno);
		} catch (Exception e) {
			this.throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Reads the params element into a new LivUGerSBean and is called once by each entry point.
	 * empresa and empresaDestino feed the origin and destination company, prestacoes feeds
	 * chkSaida, aquisicoes feeds chkEntrada, and geraIssZerado feeds popSemServ.
	 */
	private LivUGerSBean parseAndCreateParametersBean(ServiceContext ctx) throws Exception {
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
		LivUGerSBean parameters = new LivUGerSBean();

		parameters.setPesEmpOrigem(XMLUtils.getContentChildAsBigDecimal(params, EMPRESA));
		parameters.setPesEmpDestino(XMLUtils.getContentChildAsBigDecimal(params, EMPRESA_DESTINO));
		
		parameters.setDataInicio(XMLUtils.getContentChildAsTimeStamp(params, DATA_INICIO));
		parameters.setDataFim(XMLUtils.getContentChildAsTimeStamp(params, DATA_FIM));
		
		// Only nuNota and codUsu pass through getValueOrZero; the other fields take whatever
		// XMLUtils returns.
		parameters.setEdiNuNota(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, NUNOTA)));
		parameters.setPopSemServ(XMLUtils.getContentChildAsBoolean(params, ISS_ZERADO));
		
		parameters.setChkSaida(XMLUtils.getContentChildAsBoolean(params, PRESTACOES));
		parameters.setChkEntrada(XMLUtils.getContentChildAsBoolean(params, AQUISICOES));
		
		// Set to true on every request; no request tag controls it.
		parameters.setPopOutrosImpostos(true);
		parameters.setCodUsuario(BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(params, USUARIO)));
		
		// The four gera* flags reach the bean on every path, and gerar hands them to processa with
		// the rest of the parameters.
		parameters.setGerarNotas(XMLUtils.getContentChildAsBoolean(params, NOTAS));
		parameters.setGerarCanceladas(XMLUtils.getContentChildAsBoolean(params, CANCELADAS));
		parameters.setGerarFinanceiro(XMLUtils.getContentChildAsBoolean(params, FINANCEIRO));
		parameters.setGerarReducaoZ(XMLUtils.getContentChildAsBoolean(params, REDUCAOZ));
		
		return parameters;
	}

	/**
	 * Método de callback chamado pelo container EJB.
	 */
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Keeps the container context in the field inherited from BaseSPBean.
		this.context = ctx;
	}
}
