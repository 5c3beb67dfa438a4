/*
 * Fills the DeSTDA Simples Nacional report for one company and period. It reads and checks three
 * values from the request's params element and turns them into report parameters. It loads five
 * .jrxml templates once and caches their bytes in the servlet context, then fills the report over
 * a JDBC session opened for this call. The resulting SessionFile goes into the parent HTTP session
 * under a generated key, and the key is returned in the response's chave attribute. The JAPE and
 * JDBC sessions are both closed in finally, whatever the outcome.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class DeSTDASimplesNacionalSPBean extends BaseSPBean implements SessionBean {

	private SessionContext context = null;
	/**
	 * Name of the request child that holds every parameter this bean reads.
	 */
	private static final String RAIZ = "params";

	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
 
		// Both start as null so the finally block can run even when a step before their assignment
		// throws.
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			String dtInicio = XMLUtils.getContentChildAsString(parametros, "dtInicio");
			String dtFinal = XMLUtils.getContentChildAsString(parametros, "dtFinal");

			// All three values must be present. Any missing one raises a plain Exception, which
			// goes to the catch block like any other failure.
			if (codEmp == null || dtInicio == null || dtFinal == null) {
				throw new Exception("É necessário preencher a Empresa e o período para emissão deste relatório.");
			}

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			parametrosRelatorio.put("P_CODEMP", codEmp);
			// Each slash becomes a hyphen, e.g. a/b/c becomes a-b-c. REFERENCIA below keeps the
			// raw slash form.
			parametrosRelatorio.put("P_DTMOVINI", dtInicio.replace("/", "-"));
			parametrosRelatorio.put("P_DTMOVFIM", dtFinal.replace("/", "-"));
			parametrosRelatorio.put("EMISSAO", new Timestamp(System.currentTimeMillis()));
			parametrosRelatorio.put("WORK_DIR", "./");
			// Joins the raw start and end strings with " à ", e.g. X and Y give "X à Y".
			parametrosRelatorio.put("REFERENCIA", dtInicio + " à " + dtFinal);

			// getClass() yields the runtime class. When called through
			// DeSTDASimplesNacionalSPSession, the cache key is that subclass name, so it gets its
			// own cache entry.
			String chaveServletContext = this.getClass().getName();

			@SuppressWarnings("unchecked")
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext()
					.getAttribute(chaveServletContext);

			// On first use, the five templates are read from the web application's resources in a
			// fixed order, header first. That order is the order the list passes to Report.load.
			if (colecaoArquivos == null) {

				String dirRelatorios = "/WEB-INF/resources/report/DeSTDASimplesNacional/";
				colecaoArquivos = new ArrayList<byte[]>();

				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "CabecalhoDeSTDASimplesNacional.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "InscricoesEstaduaisOutrasUfs.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "ICMSRetidoSubstitutoTributario.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "ICMSDevidoAquisicoesInterestaduais.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "PartilhaICMSVendaInterestadual.jrxml"));

				// Storing the list makes later calls reuse the same bytes, so edited templates are
				// not seen while the attribute stays set.
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}

			Report report = Report.load(colecaoArquivos);
			report.setUseVirtualization(true);
			report.getVirtualData().setNomeVisualizacao("DeSTDASimplesNacional");
			// Filling uses the connection of the JDBC session opened above, so it must happen
			// before the finally block closes that session.
			report.fill(parametrosRelatorio, jdbc.getConnection());

			SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();
			// The fixed prefix plus a fresh UIDGenerator id gives each generated report its own
			// attribute, so earlier reports are not overwritten.
			String chave = "registro_apuracao_ipi" + UIDGenerator.getNextID();
			// The file goes into the parent session from MGESession.getSessaoPai. The client
			// receives only the key, in the response body's chave attribute.
			HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			httpSessionPai.setAttribute(chave, arquivoRelatorio);
			ctx.getBodyElement().setAttribute("chave", chave);

		} catch (Exception e) {
			// Any exception from the steps above, including the missing-parameter check, goes to
			// MGEModelException.throwMe. The finally block still runs after it.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}

	}


	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException {
	}

	/**
	 * Keeps the container's context in the context field. The other lifecycle callbacks above have
	 * nothing to do.
	 */
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		this.context = ctx;
	}


}
