/*
 * Serves the IPI apuration register screen as session-bean service methods that read a request
 * element, do their work through RegistroApuracaoIPIService or direct SQL, and write the answer
 * into the response body. The methods that use JapeSession open it before the JDBC session and
 * close both in finally, so resources are released even when a step throws. salvar sums debits and
 * credits for a period and stores them as TGFLOU records, and buscarDemonstrativos reads stored
 * demonstrative values back. visualizarRelatorio fills a report from cached templates, parks the
 * file in the parent HTTP session and returns the page after the last one printed. The last page
 * per company is kept in TGFEMP.ULTPAGLIVIPI by gravaUltimaPagina and read by getUltimaPagina.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.RegistroApuracaoIPIService;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.TipoRegistroTGFLOU;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class RegistroApuracaoIPISPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 7854251746025527017L;

	/**
	 * Root child element required in the request body by buscarDemonstrativos, visualizarRelatorio
	 * and salvar; the two page methods read a "parametro" element instead.
	 */
	private static final String RAIZ = "params";
	/**
	 * Record-type argument given to every TGFLOU write in salvar, so all totals of one save share
	 * this value together with company and start date.
	 */
	private static final String TOTAIS_IPI = "P";

	/**
	 * Looks up the stored demonstrative values for a company, keyed by codEmp and dataInicial
	 * only, and returns them as child elements of a "demonstrativos" element.
	 */
	public void buscarDemonstrativos(ServiceContext ctx) throws MGEModelException {
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			// The wrapper is opened here and handed to the service, so the service's queries run
			// on this session.
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");

			Timestamp dataInicial = XMLUtils.getContentChildAsTimeStamp(parametros, "dataInicial");
			Timestamp dataFinal = XMLUtils.getContentChildAsTimeStamp(parametros, "dataFinal");

			RegistroApuracaoIPIService service = new RegistroApuracaoIPIService(entityFacade, jdbc);
			RegistroApuracaoIPIService.DemonstrativoIPI demonstrativos = service
					.getDemonstrativosFromDataBase(codEmp, dataInicial);

			Element demonstrativosElem = new Element("demonstrativos");

			XMLUtils.addContentElement(demonstrativosElem, "nroOutrosDebitos", demonstrativos.getNroOutrosDebitos());
			XMLUtils.addContentElement(demonstrativosElem, "nroEstornoDebitos", demonstrativos.getNroEstornoDebitos());
			XMLUtils.addContentElement(demonstrativosElem, "nroOutrosCreditos", demonstrativos.getNroOutrosCreditos());
			XMLUtils.addContentElement(demonstrativosElem, "nroEstornoCreditos", demonstrativos.getNroEstornoCreditos());
			// The observation and process-number strings are trimmed; a null from any of these
			// getters raises NullPointerException, which the catch rethrows through
			// MGEModelException.throwMe.
			XMLUtils.addContentElement(demonstrativosElem, "obsOutrosDebitos", demonstrativos.getObsOutrosDebitos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "obsEstornoDebitos", demonstrativos.getObsEstornoDebitos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "obsOutrosCreditos", demonstrativos.getObsOutrosCreditos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "obsEstornoCreditos", demonstrativos.getObsEstornoCreditos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "ajusteOutrosDebitos", demonstrativos.getAjusteOutrosDebitos());
			XMLUtils.addContentElement(demonstrativosElem, "ajusteEstornoDebitos", demonstrativos.getAjusteEstornoDebitos());
			XMLUtils.addContentElement(demonstrativosElem, "ajusteOutrosCreditos", demonstrativos.getAjusteOutrosCreditos());
			XMLUtils.addContentElement(demonstrativosElem, "ajusteEstornoCreditos", demonstrativos.getAjusteEstornoCreditos());
			XMLUtils.addContentElement(demonstrativosElem, "origProcOutrosDebitos", demonstrativos.getOrigProcOutrosDebitos());
			XMLUtils.addContentElement(demonstrativosElem, "origProcEstornoDebitos", demonstrativos.getOrigProcEstornoDebitos());
			XMLUtils.addContentElement(demonstrativosElem, "origProcOutrosCreditos", demonstrativos.getOrigProcOutrosCreditos());
			XMLUtils.addContentElement(demonstrativosElem, "origProcEstornoCreditos", demonstrativos.getOrigProcEstornoCreditos());
			XMLUtils.addContentElement(demonstrativosElem, "numProcOutrosDebitos", demonstrativos.getNumProcOutrosDebitos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "numProcEstornoDebitos", demonstrativos.getNumProcEstornoDebitos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "numProcOutrosCreditos", demonstrativos.getNumProcOutrosCreditos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "numProcEstornoCreditos", demonstrativos.getNumProcEstornoCreditos().trim());
			XMLUtils.addContentElement(demonstrativosElem, "saldoCredor", demonstrativos.getSaldoCredor());
			XMLUtils.addContentElement(demonstrativosElem, "observacoes", demonstrativos.getObservacoes().trim());

			ctx.getBodyElement().addContent(demonstrativosElem);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Builds the register report for a company and period and returns a session key for the
	 * generated file plus the next page number.
	 */
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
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

			// Company and both period texts are mandatory, but pgInicial is not checked: if it is
			// absent, the intValue calls below throw and the failure surfaces as
			// MGEModelException.
			if (codEmp == null || dtInicio == null || dtFinal == null) {
				throw new Exception("É necessário preencher a Empresa e o período para emissão deste relatório.");
			}

			BigDecimal pgInicial = XMLUtils.getContentChildAsBigDecimal(parametros, "pgInicial");

			Timestamp dtEmissao = XMLUtils.getContentChildAsTimeStamp(parametros, "dtEmissao");
			boolean imprimeDataEmissao = XMLUtils.getContentChildAsBoolean(parametros, "imprimeDataEmissao");

			RegistroApuracaoIPIService service = new RegistroApuracaoIPIService(entityFacade, jdbc);
			RegistroApuracaoIPIService.DemonstrativoIPI demonstrativos = service
					.getDemonstrativosFromScreen(parametros);

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();

			parametrosRelatorio.put("P_CODEMP", codEmp);
			// The report receives the period texts with every slash turned into a hyphen, while
			// REFERENCIA below keeps the original slashes.
			parametrosRelatorio.put("P_DTMOVINI", dtInicio.replace("/", "-"));
			parametrosRelatorio.put("P_DTMOVFIM", dtFinal.replace("/", "-"));
			parametrosRelatorio.put("FOLHA", pgInicial.intValue());

			// With no emission date the current instant is used; otherwise the supplied date is
			// passed with the current time to TimeUtils.concatDateAndTime.
			if (dtEmissao == null) {
				dtEmissao = new Timestamp(System.currentTimeMillis());
			} else {
				dtEmissao = TimeUtils.concatDateAndTime(dtEmissao, new Timestamp(System.currentTimeMillis()));
			}

			parametrosRelatorio.put("EMISSAO", dtEmissao);

			parametrosRelatorio.put("REFERENCIA", dtInicio + " à " + dtFinal);

			parametrosRelatorio.put("IMPRIME_DATA_EMISSAO", imprimeDataEmissao);

			parametrosRelatorio.put("WORK_DIR", "./");

			parametrosRelatorio.put("OUTROS_DEBITOS", demonstrativos.getNroOutrosDebitos());
			parametrosRelatorio.put("ESTORNO_DEBITOS", demonstrativos.getNroEstornoDebitos());
			parametrosRelatorio.put("OUTROS_CREDITOS", demonstrativos.getNroOutrosCreditos());
			parametrosRelatorio.put("ESTORNO_CREDITOS", demonstrativos.getNroEstornoCreditos());
			parametrosRelatorio.put("OBS_OUTROS_DEBITOS", demonstrativos.getObsOutrosDebitos());
			parametrosRelatorio.put("OBS_ESTORNO_DEBITOS", demonstrativos.getObsEstornoDebitos());
			parametrosRelatorio.put("OBS_OUTROS_CREDITOS", demonstrativos.getObsOutrosCreditos());
			parametrosRelatorio.put("OBS_ESTORNO_CREDITOS", demonstrativos.getObsEstornoCreditos());
			// Of the four adjustment values only this one reaches the report, converted through
			// BigDecimalUtil.valueOf.
			parametrosRelatorio.put("AJUSTE_ESTORNO_CREDITOS", BigDecimalUtil.valueOf(demonstrativos.getAjusteEstornoCreditos()));
			parametrosRelatorio.put("SALDO_CRED_NORMAL", demonstrativos.getSaldoCredor());
			parametrosRelatorio.put("OBSUSU", demonstrativos.getObservacoes());

			// The three templates are read once and cached in the ServletContext under the class
			// name; later requests reuse the cached byte arrays instead of rereading the
			// resources.
			String chaveServletContext = getClass().getName();

			@SuppressWarnings("unchecked")
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext()
					.getAttribute(chaveServletContext);

			if (colecaoArquivos == null) {
				final String dirRelatorios = "/WEB-INF/resources/report/RegistroApuracaoIPI/";

				colecaoArquivos = new ArrayList<byte[]>();
				// The list order is header first, then entries and exits, then the summary, as
				// passed to Report.load.
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "CabecalhoRegistroApuracaoIPI.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "RegistroApuracaoIPIEntradasSaidas.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "RegistroApuracaoIPIEntradasSaidas_Resumo.jrxml"));
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}

			// Filling uses the connection of the open JDBC session, and virtualization makes the
			// filled result available as a SessionFile through getVirtualData.
			Report report = Report.load(colecaoArquivos);
			report.setUseVirtualization(true);
			report.getVirtualData().setNomeVisualizacao("RegistroApuracaoIPI");
			report.fill(parametrosRelatorio, jdbc.getConnection());

			SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();

			// Controla a página final
			int ultimaPagina = this.calculaQuantidadePaginas(arquivoRelatorio.get()) + pgInicial.intValue();

			// UIDGenerator makes each key unique, so several reports can sit in the same parent
			// session without overwriting one another.
			String chave = "registro_apuracao_ipi" + UIDGenerator.getNextID();
			HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());

			httpSessionPai.setAttribute(chave, arquivoRelatorio);

			ctx.getBodyElement().setAttribute("chave", chave);
			ctx.getBodyElement().setAttribute("PAGINA", ultimaPagina + "");
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Parses the bytes as a PDF with PdfReader; bytes that are not a readable PDF raise
	 * IOException, which visualizarRelatorio wraps in MGEModelException.
	 */
	private int calculaQuantidadePaginas(byte[] relatorio) throws IOException {
		int qtPaginas = 0;

		PdfReader pdfReader = new PdfReader(relatorio);
		qtPaginas = pdfReader.getNumberOfPages();

		return qtPaginas;
	}

	/**
	 * Stores the last printed page for a company in TGFEMP and echoes it back. codEmp is a
	 * required attribute and pgFinal defaults to zero when missing. No JapeSession is opened, and
	 * errors propagate unwrapped.
	 */
	public void gravaUltimaPagina(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmp");
		BigDecimal paginaFinal = BigDecimalUtil
				.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parametros, "pgFinal"));
		JdbcWrapper jdbcWrapper = null;
		PreparedStatement ps = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			// The placeholders are bound by position, not by name, so PAGINA must stay first and
			// CODEMP second. An unknown company updates no row and raises no error.
			StringBuffer buf = new StringBuffer("UPDATE TGFEMP SET ULTPAGLIVIPI = :PAGINA WHERE CODEMP = :CODEMP");
			ps = jdbcWrapper.getPreparedStatement(buf.toString());

			ps.setBigDecimal(1, paginaFinal);
			ps.setBigDecimal(2, empresa);
			ps.executeUpdate();

			Element resposta = new Element("resposta");
			XMLUtils.addContentElement(resposta, "PAGINA", paginaFinal);

			ctx.getBodyElement().addContent(resposta);
		} finally {
			PersistenceHelper.releaseResources(ps);
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Returns the stored last page for a company as PAGINA. A missing codEmp or a company with no
	 * row yields zero without error.
	 */
	public void getUltimaPagina(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parametros, "codEmp");
		BigDecimal ultPagina = BigDecimal.ZERO;
		SessionHandle hnd = null;
		NativeSql query = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			if (codEmp != null) {
				query = new NativeSql(jdbc);

				query.appendSql(" SELECT ULTPAGLIVIPI");
				query.appendSql(" FROM TGFEMP ");
				query.appendSql(" WHERE CODEMP = :CODEMP");

				query.setNamedParameter("CODEMP", codEmp);

				rs = query.executeQuery();

				if (rs.next()) {
					// getInt returns 0 for a SQL NULL column, so a company with no page saved also
					// reports zero.
					ultPagina = new BigDecimal(rs.getInt("ULTPAGLIVIPI"));
				}

				rs.close();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(query);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		// The response is built only after the finally block has released query, result set and
		// sessions.
		Element resposta = new Element("resposta");
		XMLUtils.addContentElement(resposta, "PAGINA", ultPagina);

		ctx.getBodyElement().addContent(resposta);
	}

	/**
	 * Computes the period's IPI apuration and persists each total as a TGFLOU record. The query
	 * covers dataInicial to dataFinal, but records are keyed only by dataInicial.
	 */
	public void salvar(ServiceContext ctx) throws MGEModelException {
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;

		try {
			handle = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");

			Timestamp dataInicial = XMLUtils.getContentChildAsTimeStamp(parametros, "dataInicial");
			Timestamp dataFinal = XMLUtils.getContentChildAsTimeStamp(parametros, "dataFinal");

			if (codEmp == null || dataInicial == null || dataFinal == null) {
				throw new Exception("É necessário preencher a Empresa e o período para salvar os dados.");
			}

			BigDecimal totalDeb = BigDecimal.ZERO;
			BigDecimal totalCredNac = BigDecimal.ZERO;
			BigDecimal totalCredExt = BigDecimal.ZERO;
			BigDecimal subTotalCred = BigDecimal.ZERO;
			BigDecimal creditos = BigDecimal.ZERO;
			BigDecimal debitos = BigDecimal.ZERO;
			BigDecimal totalApurado = BigDecimal.ZERO;

			// carrega os totais dos débitos e créditos por categoria
			NativeSql sqlTotais = null;
			ResultSet rsetTotais = null;

			try {
				sqlTotais = new NativeSql(jdbc);
				sqlTotais.loadSql(getClass(), "RegistroApuracaoIPI_queTotais.sql");
				sqlTotais.setNamedParameter("CODEMP", codEmp);
				sqlTotais.setNamedParameter("DTMOVINI", dataInicial);
				sqlTotais.setNamedParameter("DTMOVFIM", dataFinal);

				rsetTotais = sqlTotais.executeQuery();

				// Exit rows (ENTSAI "S") all count as debits. Other rows are split by CFOP code,
				// and a null VALOR counts as zero.
				while (rsetTotais.next()) {
					BigDecimal valor = BigDecimalUtil.getValueOrZero(rsetTotais.getBigDecimal("VALOR"));

					// For non-exit rows: 2102 goes to national credits, 3101 to foreign credits,
					// and codes of 4000 or more are ignored.
					if ("S".equals(rsetTotais.getString("ENTSAI"))) {
						totalDeb = totalDeb.add(valor);
					} else {
						// CFOP começando em 1 ou 2
						if (rsetTotais.getBigDecimal("CODCFO").intValue() < 3000) {
							totalCredNac = totalCredNac.add(valor);
							// CFOP começando em 3
						} else if (rsetTotais.getBigDecimal("CODCFO").intValue() < 4000) {
							totalCredExt = totalCredExt.add(valor);
						}
					}
				}
			} finally {
				NativeSql.releaseResources(sqlTotais);
				JdbcUtils.closeResultSet(rsetTotais);
			}

			RegistroApuracaoIPIService service = new RegistroApuracaoIPIService(entityFacade, jdbc);
			RegistroApuracaoIPIService.DemonstrativoIPI demonstrativos = service
					.getDemonstrativosFromScreen(parametros);

			// Worked example: credits nacional 600, foreign 100, debit reversal 0 and other
			// credits 50 give subtotal 750. A prior balance of 200 brings credits to 950. Debits
			// of 1000 plus credit reversal 0 and other debits 50 give 1050, so totalApurado is
			// 100.
			subTotalCred = totalCredNac.add(totalCredExt).add(demonstrativos.getNroEstornoDebitos())
					.add(demonstrativos.getNroOutrosCreditos());
			creditos = subTotalCred.add(demonstrativos.getSaldoCredor());
			debitos = totalDeb.add(demonstrativos.getNroEstornoCreditos()).add(demonstrativos.getNroOutrosDebitos());
			totalApurado = debitos.subtract(creditos);

			// The sequence writes one record per TipoRegistroTGFLOU value, all under the same
			// company, start date and TOTAIS_IPI.
			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI,
					TipoRegistroTGFLOU.ENTRADA_MERCADO_NACIONAL, totalCredNac);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI,
					TipoRegistroTGFLOU.ENTRADA_MERCADO_EXTERNO, totalCredExt);

			// Foreign-market exits and credit refunds are always recorded as zero, since the query
			// loop does not separate them.
			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI,
					TipoRegistroTGFLOU.SAIDA_MERCADO_EXTERNO, BigDecimal.ZERO);

			// For the reversal and "other" entries, the overload taking the whole demonstrativos
			// object is used instead of a computed amount.
			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.ESTORNO_DEBITO,
					demonstrativos);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.OUTROS_CREDITOS,
					demonstrativos);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.SUB_TOTAL, subTotalCred);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI,
					TipoRegistroTGFLOU.SALDO_CREDOR_PERIODO_ANTERIOR, demonstrativos.getSaldoCredor());

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.TOTAL_CREDITO, creditos);

			// All exit rows from the query are recorded as national-market exits, whatever their
			// CFOP.
			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.SAIDA_MERCADO_NACIONAL,
					totalDeb);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.ESTORNO_CREDITO,
					demonstrativos);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI,
					TipoRegistroTGFLOU.RESSARCIMENTO_CREDITO, BigDecimal.ZERO);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.OUTROS_DEBITOS,
					demonstrativos);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.TOTAL_DEBITO, debitos);

			// debitos is also recorded as DEBITO_TOTAL, just as creditos is recorded both as
			// TOTAL_CREDITO and CREDITO_TOTAL below.
			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.DEBITO_TOTAL, debitos);

			service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.CREDITO_TOTAL,
					creditos);

			// A non-negative result is a debit balance. With the example's 100, SALDO_DEVEDOR gets
			// 100 and SALDO_CREDOR 0. With credits of 1200 instead, totalApurado is −150, so
			// SALDO_DEVEDOR gets 0 and SALDO_CREDOR 150. A zero result writes zero to both.
			if (totalApurado.compareTo(BigDecimal.ZERO) >= 0) {
				service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.SALDO_DEVEDOR,
						totalApurado);

				service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.SALDO_CREDOR,
						BigDecimal.ZERO);
			} else {
				service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.SALDO_DEVEDOR,
						BigDecimal.ZERO);

				service.gravarDadosTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, TipoRegistroTGFLOU.SALDO_CREDOR,
						totalApurado.abs());
			}

			// The free-text observations are stored as a separate record with a zero numeric
			// argument.
			service.gravarObservacaoTGFLOU(jdbc, codEmp, dataInicial, TOTAIS_IPI, BigDecimal.ZERO,
					demonstrativos.getObservacoes());
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}
