/*
 * Exposes fiscal-book generation as service calls that each take a ServiceContext whose request
 * body holds a params element. gerar passes the whole run to a JobLiv, built from the schedule
 * number and a ConfiguracaoLiv over the same params element, and starts it with executeParalell.
 * The four other entry points share one sequence. Each opens a JapeSession and a JDBC session on
 * the DWF facade, copies the params into a LivGerSPBean, and registers a MonitorLiv job for the
 * current thread. It then calls the matching LivUGerService method and appends the collected
 * messages to the response body. Each finally block ends the monitor job and then closes both
 * sessions.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.ResultBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuger.LivUGerService;
import br.com.meldaria.mgelivrosfiscais.model.helper.ConfiguracaoLiv;
import br.com.meldaria.mgelivrosfiscais.model.job.JobLiv;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;

public class LivUGerSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 201209191151L;

	/**
	 * Tag names used in the request XML: RAIZ is the wrapping element, and the other constants
	 * name child elements inside it.
	 */
	public static final String RAIZ = "params";
	public static final String NUAGENDAMENTO = "nuAgendamento";
	public static final String TIPOAGE = "tipoAge";
	public static final String SEQUENCIA = "sequencia";
	public static final String EMP = "empresa";
	public static final String EMP_DEST = "empDest";
	public static final String TOP = "top";
	public static final String ENTRADA = "entradas";
	public static final String SAIDA = "saidas";
	public static final String TRANSF = "transf";
	public static final String NU_NOTA = "nuNota";
	public static final String DAT_INI = "datIni";
	public static final String DAT_FIM = "datFim";
	public static final String COD_USU = "codUsu";
	public static final String NOTAS = "isNotas";
	public static final String FINANCEIROS = "isFinanceiros";
	public static final String CANCELADAS = "isCanceladas";
	public static final String REDUCOESZ = "isReducoesZ";
	public static final String TIPO_AGENDAMENTO = "LIV";
	
	/**
	 * This path opens no JapeSession or JDBC session and registers no MonitorLiv job itself; any
	 * exception is rethrown through MGEModelException.throwMe, not throwExceptionRollingBack as in
	 * the other entry points.
	 */
	public void gerar(ServiceContext ctx) throws MGEModelException {
		try
		{

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			
			BigDecimal nuAgendamento = XMLUtils.getContentChildAsBigDecimal(parametros, NUAGENDAMENTO);
	
			// The whole params element goes to ConfiguracaoLiv rather than being copied field by
			// field as in gerarNotas, and the boolean argument is fixed to true on this path.
			JobLiv jobLiv = new JobLiv(nuAgendamento, new ConfiguracaoLiv(parametros, true));
					
			// Nothing is written to the response body here, so the caller gets no message text
			// from this call.
			jobLiv.executeParalell();
		}
		catch (Exception e)
		{
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Builds a LivGerSPBean from the request filters and passes it to LivUGerService.gerarNotas.
	 * gerarCanceladas, gerarFinanceiro and gerarReducaoZ repeat this method step for step and
	 * differ only in the service method called. A change to parsing, monitoring or cleanup must
	 * therefore be made in all four.
	 */
	public void gerarNotas(ServiceContext ctx) throws MGEModelException {
		// Declared outside the try so the finally block can reach them; if opening fails early
		// they are still null when the close calls run.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcW = null;
		try {
			// The JapeSession is opened first, and the JDBC session must be open before the
			// service is handed jdbcW.
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcW = dwfEntityFacade.getJdbcWrapper();
			jdbcW.openSession();
			br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean bean = new br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			
			// Each filter is read independently from its own child element, so leaving one out of
			// the request affects only that bean field.
			bean.setCod_empresa(XMLUtils.getContentChildAsBigDecimal(element, EMP));
			bean.setCod_empresa_dest(XMLUtils.getContentChildAsBigDecimal(element, EMP_DEST));
			bean.setCod_top(XMLUtils.getContentChildAsBigDecimal(element, TOP));
			bean.setNunota(XMLUtils.getContentChildAsBigDecimal(element, NU_NOTA));
			bean.setNota_entrada(XMLUtils.getContentChildAsBoolean(element, ENTRADA));
			bean.setNota_saida(XMLUtils.getContentChildAsBoolean(element, SAIDA));
			bean.setNota_Transferencia(XMLUtils.getContentChildAsBoolean(element, TRANSF));
			bean.setData_inicio(XMLUtils.getContentChildAsTimeStamp(element, DAT_INI));
			bean.setData_final(XMLUtils.getContentChildAsTimeStamp(element, DAT_FIM));
			bean.setCod_usuario(XMLUtils.getContentChildAsBigDecimal(element, COD_USU));

			// The service counts and checks cancellation on the job of the running thread; a call from the
			// screen runs as a job of its own.
			MonitorLiv.jobStarted(new MonitorLiv.JobInfo());
			// The service gets the open jdbcW, the facade and the bean. The same bean is passed
			// again on the call, together with a fresh ResultBean that collects the messages.
			LivUGerService livUGerService = new LivUGerService(jdbcW, dwfEntityFacade, bean);
			ResultBean result = new ResultBean();
			livUGerService.gerarNotas(bean, result);
			// The messages gathered in result become the response content; an exception thrown
			// earlier leaves the body untouched.
			ctx.getBodyElement().addContent(result.getConcatMsgs());
		} catch (Exception e) {
			// Any failure, including a parse error in the request, goes to the inherited
			// throwExceptionRollingBack.
			throwExceptionRollingBack(e);
		} finally {
			// jobFinished runs even when the failure came before jobStarted, for example an
			// unreadable date in datIni. The monitor job is ended before either session is closed.
			MonitorLiv.jobFinished(null);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcW);
		}
	}
	
	/**
	 * Same sequence as gerarNotas, ending in LivUGerService.gerarCanceladas.
	 */
	public void gerarCanceladas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcW = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcW = dwfEntityFacade.getJdbcWrapper();
			jdbcW.openSession();
			br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean bean = new br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			
			bean.setCod_empresa(XMLUtils.getContentChildAsBigDecimal(element, EMP));
			bean.setCod_empresa_dest(XMLUtils.getContentChildAsBigDecimal(element, EMP_DEST));
			bean.setCod_top(XMLUtils.getContentChildAsBigDecimal(element, TOP));
			bean.setNunota(XMLUtils.getContentChildAsBigDecimal(element, NU_NOTA));
			bean.setNota_entrada(XMLUtils.getContentChildAsBoolean(element, ENTRADA));
			bean.setNota_saida(XMLUtils.getContentChildAsBoolean(element, SAIDA));
			bean.setNota_Transferencia(XMLUtils.getContentChildAsBoolean(element, TRANSF));
			bean.setData_inicio(XMLUtils.getContentChildAsTimeStamp(element, DAT_INI));
			bean.setData_final(XMLUtils.getContentChildAsTimeStamp(element, DAT_FIM));
			bean.setCod_usuario(XMLUtils.getContentChildAsBigDecimal(element, COD_USU));

			MonitorLiv.jobStarted(new MonitorLiv.JobInfo());
			LivUGerService livUGerService = new LivUGerService(jdbcW, dwfEntityFacade, bean);
			ResultBean result = new ResultBean();
			livUGerService.gerarCanceladas(bean, result);
			ctx.getBodyElement().addContent(result.getConcatMsgs());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			MonitorLiv.jobFinished(null);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcW);
		}
	}
	
	/**
	 * Same sequence as gerarNotas, ending in LivUGerService.gerarFinanceiro.
	 */
	public void gerarFinanceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcW = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcW = dwfEntityFacade.getJdbcWrapper();
			jdbcW.openSession();
			br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean bean = new br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			
			bean.setCod_empresa(XMLUtils.getContentChildAsBigDecimal(element, EMP));
			bean.setCod_empresa_dest(XMLUtils.getContentChildAsBigDecimal(element, EMP_DEST));
			bean.setCod_top(XMLUtils.getContentChildAsBigDecimal(element, TOP));
			bean.setNunota(XMLUtils.getContentChildAsBigDecimal(element, NU_NOTA));
			bean.setNota_entrada(XMLUtils.getContentChildAsBoolean(element, ENTRADA));
			bean.setNota_saida(XMLUtils.getContentChildAsBoolean(element, SAIDA));
			bean.setNota_Transferencia(XMLUtils.getContentChildAsBoolean(element, TRANSF));
			bean.setData_inicio(XMLUtils.getContentChildAsTimeStamp(element, DAT_INI));
			bean.setData_final(XMLUtils.getContentChildAsTimeStamp(element, DAT_FIM));
			bean.setCod_usuario(XMLUtils.getContentChildAsBigDecimal(element, COD_USU));
						
			MonitorLiv.jobStarted(new MonitorLiv.JobInfo());
			LivUGerService livUGerService = new LivUGerService(jdbcW, dwfEntityFacade, bean);
			ResultBean result = new ResultBean();
			livUGerService.gerarFinanceiro(bean, result);
			ctx.getBodyElement().addContent(result.getConcatMsgs());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			MonitorLiv.jobFinished(null);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcW);
		}
	}
	
	/**
	 * Same sequence as gerarNotas, ending in LivUGerService.gerarReducaoZ.
	 */
	public void gerarReducaoZ(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcW = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcW = dwfEntityFacade.getJdbcWrapper();
			jdbcW.openSession();
			br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean bean = new br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean();
			Element element = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			
			bean.setCod_empresa(XMLUtils.getContentChildAsBigDecimal(element, EMP));
			bean.setCod_empresa_dest(XMLUtils.getContentChildAsBigDecimal(element, EMP_DEST));
			bean.setCod_top(XMLUtils.getContentChildAsBigDecimal(element, TOP));
			bean.setNunota(XMLUtils.getContentChildAsBigDecimal(element, NU_NOTA));
			bean.setNota_entrada(XMLUtils.getContentChildAsBoolean(element, ENTRADA));
			bean.setNota_saida(XMLUtils.getContentChildAsBoolean(element, SAIDA));
			bean.setNota_Transferencia(XMLUtils.getContentChildAsBoolean(element, TRANSF));
			bean.setData_inicio(XMLUtils.getContentChildAsTimeStamp(element, DAT_INI));
			bean.setData_final(XMLUtils.getContentChildAsTimeStamp(element, DAT_FIM));
			bean.setCod_usuario(XMLUtils.getContentChildAsBigDecimal(element, COD_USU));
			
			MonitorLiv.jobStarted(new MonitorLiv.JobInfo());
			LivUGerService livUGerService = new LivUGerService(jdbcW, dwfEntityFacade, bean);
			ResultBean result = new ResultBean();
			livUGerService.gerarReducaoZ(bean, result);
			ctx.getBodyElement().addContent(result.getConcatMsgs());
		} catch (Exception e) {
			throwExceptionRollingBack(e);
		} finally {
			MonitorLiv.jobFinished(null);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcW);
		}
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException,
			RemoteException {
		// Stores the container-supplied context in the field inherited from BaseSPBean.
		this.context = ctx;
	}

	@Override
	public String toString() {
		// Built by reflection over the bean's fields, so the output follows any field added later
		// without editing this method.
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj) {
		// equals and hashCode both use reflective field comparison, which keeps the two consistent
		// with each other as fields change.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
