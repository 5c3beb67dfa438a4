/*
 * Serves the ICMS assessment register as a session bean. Each public method reads its parameters
 * from the request XML, works through the JDBC session of the DWF facade and writes its answer
 * into the response body. buscarDemonstrativos reads adjustment totals through
 * RegistroApuracaoICMSService, and visualizarRelatorio fills a report from .jrxml templates cached
 * in the servlet context. gravaUltimaPagina and getUltimaPagina store and read the last printed
 * page on TGFEMP. gerarDifAliquotaICMS and salvar write TGFAJA rows through
 * RegistroApuracaoTGFAJA, and the rate differential also writes notes through
 * RegistroDiferencialICMS. salvar then rebuilds per-UF DIFAL and FCP rows with an ApuracoesDifal
 * accumulator that merges consecutive query rows of the same UF.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.RegistroApuracaoICMSService;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.RegistroApuracaoTGFAJA;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.RegistroDiferencialICMS;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.TipoRegistroTGFAJA;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.sql.LoaderRegistroApuracaoSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

/**
 * SessionBean do Registro de Apuração de ICMS
 */
public class RegistroApuracaoICMSSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 7854251746025527017L;

	/**
	 * Name of the required child element that buscarDemonstrativos, visualizarRelatorio,
	 * gerarDifAliquotaICMS and salvar read their fields from; gravaUltimaPagina and
	 * getUltimaPagina read attributes of a "parametro" element instead.
	 */
	private static final String RAIZ = "params";

	// Tipos de ICMS
	private static final String TOTAIS_ICMS = "C";
	/**
	 * Chosen by buscarDemonstrativos when imprimeApenasImob is set, which takes precedence over
	 * convenioProduzir.
	 */
	private static final String TOTAIS_ICMS_IMOBILIZADO = "I";
	/**
	 * Chosen only when imprimeApenasImob is false and convenioProduzir is true.
	 */
	private static final String TOTAIS_ICMS_CONVENIO_PRODUZIR = "Z";
	/**
	 * Used by buscarDemonstrativos for the second call to demonstrativos, whatever the flags; its
	 * totals fill the elements ending in "Subs".
	 */
	private static final String TOTAIS_SUBSTITUICAO = "S";

	/**
	 * Método para buscar os demonstrativos informativos do Registro de Apuração
	 * do ICMS
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void buscarDemonstrativos(final ServiceContext ctx) throws MGEModelException {
		// Declared before the try so the finally block can reach them even when opening fails
		// partway; in that case they are passed to the close calls still null.
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;
		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// The "params" root is required, and each value below is read from one of its child
			// elements.
			Element parametros = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			String dataInicial = XMLUtils.getContentChildAsString(parametros, "dataInicial");
			String dataFinal = XMLUtils.getContentChildAsString(parametros, "dataFinal");
			boolean imprimeApenasImob = XMLUtils.getContentChildAsBoolean(parametros, "imprimeApenasImob");
			boolean convenioProduzir = XMLUtils.getContentChildAsBoolean(parametros, "convenioProduzir");
			// Precedence is imprimeApenasImob, then convenioProduzir, then TOTAIS_ICMS. Both flags
			// true gives "I", only convenioProduzir gives "Z", and neither gives "C". The chosen
			// type filters every ICMS lookup below except the substitution totals.
			String tipoICMS = "";
			if (imprimeApenasImob) {
				tipoICMS = TOTAIS_ICMS_IMOBILIZADO;
			} else if (convenioProduzir) {
				tipoICMS = TOTAIS_ICMS_CONVENIO_PRODUZIR;
			} else {
				tipoICMS = TOTAIS_ICMS;
			}

			// The service is built on this request's JDBC wrapper and facade, so its queries run
			// on the session opened above.
			RegistroApuracaoICMSService service = new RegistroApuracaoICMSService(jdbc, entityFacade);
			Element demonstrativos = new Element("demonstrativos");
			// Map from adjustment code to total for the selected type; codes absent from it read
			// as "0" through buscarTotalDoCodigo.
			HashMap<Integer, BigDecimal> totaisICMS = service.demonstrativos(codEmp, dataInicial, tipoICMS, BigDecimal.ZERO);

			// Outros débitos (code 2), outros créditos (code 6) and deduções (code 12) each add
			// the map total to the TGFAJD figure the service returns for the same code. For
			// example, 150 from the map and 25 from TGFAJD give 175. Both operands travel as
			// strings through somaValores.
			String outrosDebitos = somaValores(buscarTotalDoCodigo(totaisICMS, 2),
					service.buscaDemonstrativosTGFAJD(codEmp, dataInicial, dataFinal, 2, tipoICMS, imprimeApenasImob));
			String outrosCreditos = somaValores(buscarTotalDoCodigo(totaisICMS, 6),
					service.buscaDemonstrativosTGFAJD(codEmp, dataInicial, dataFinal, 6, tipoICMS, imprimeApenasImob));
			String deducoes = somaValores(buscarTotalDoCodigo(totaisICMS, 12),
					service.buscaDemonstrativosTGFAJD(codEmp, dataInicial, dataFinal, 12, tipoICMS, imprimeApenasImob));

			XMLUtils.addContentElement(demonstrativos, "nroOutrosDebitos", outrosDebitos);
			// The estornos, code 7 for debits and code 3 for credits, come from the map alone,
			// with no TGFAJD part.
			XMLUtils.addContentElement(demonstrativos, "nroEstornoDebitos",
					buscarTotalDoCodigo(totaisICMS, 7));

			XMLUtils.addContentElement(demonstrativos, "nroOutrosCreditos", outrosCreditos);
			XMLUtils.addContentElement(demonstrativos, "nroEstornoCreditos",
					buscarTotalDoCodigo(totaisICMS, 3));

			XMLUtils.addContentElement(demonstrativos, "nroDeducoes", deducoes);

			// Code 9 is tried first. A zero result falls back to buscaValorTGFAJAPerAnterior with
			// code 14, whether the zero comes from a missing row or a stored zero. compareTo is
			// used instead of equals so that 0 and 0.00 both count as zero.
			BigDecimal saldoCredorNormal = service.buscarSaldo(codEmp, dataInicial, tipoICMS, 9, BigDecimal.ZERO);
			if (saldoCredorNormal.compareTo(BigDecimal.ZERO) == 0) {
				saldoCredorNormal = service.buscaValorTGFAJAPerAnterior(codEmp, dataInicial, tipoICMS, 14, BigDecimal.ZERO);
			}
			XMLUtils.addContentElement(demonstrativos, "saldoCredor", saldoCredorNormal.toString());
			// The convênio produzir balance (code 15) has no fallback, unlike the balance above.
			XMLUtils.addContentElement(demonstrativos, "saldoCredorProduzir",
					service.buscarSaldo(codEmp, dataInicial, tipoICMS, 15, BigDecimal.ZERO));

			// Passes -1 as the last argument where the ICMS call passed ZERO. The substitution
			// elements below take map totals only and never add TGFAJD figures.
			HashMap<Integer, BigDecimal> totaisSubst = service.demonstrativos(codEmp, dataInicial, TOTAIS_SUBSTITUICAO, new BigDecimal(-1));

			XMLUtils.addContentElement(demonstrativos, "nroOutrosDebitosSubs",
					buscarTotalDoCodigo(totaisSubst, 2));
			XMLUtils.addContentElement(demonstrativos, "nroEstornoDebitosSubs",
					buscarTotalDoCodigo(totaisSubst, 7));

			XMLUtils.addContentElement(demonstrativos, "nroOutrosCreditosSubs",
					buscarTotalDoCodigo(totaisSubst, 6));
			XMLUtils.addContentElement(demonstrativos, "nroEstornoCreditosSubs",
					buscarTotalDoCodigo(totaisSubst, 3));

			XMLUtils.addContentElement(demonstrativos, "nroDeducoesSubs",
					buscarTotalDoCodigo(totaisSubst, 12));

			// Joined text of every non-empty observation row for this company, start date and
			// selected type.
			String observacao = getObservacaoTGFAJA(jdbc, codEmp, dataInicial, tipoICMS);

			// Soma dos ajustes de débitos especiais (extra-apuração)
			saldoCredorNormal = (new BigDecimal(buscarTotalDoCodigo(totaisICMS, 100)))
					.add(new BigDecimal(buscarTotalDoCodigo(totaisICMS, 101)));

			// saldoCredorNormal now holds the sum of codes 100 and 101 instead of the credit
			// balance, which was already written above. Everything from the "Débitos Especiais
			// (Extra-apuração)" marker onward is cut off, including any text after it, so the
			// suffix can be rebuilt from current totals.
			int pos = observacao.indexOf("Débitos Especiais (Extra-apuração)");
			if (pos >= 0) {
				observacao = observacao.substring(0, pos);
			}

			// The suffix is appended only for a nonzero sum, directly after the remaining text
			// with no separator. When codes 100 and 101 total 0, the observation is sent without
			// it.
			if (saldoCredorNormal.compareTo(BigDecimal.ZERO) != 0) {
				observacao = observacao + "Débitos Especiais (Extra-apuração): R$" + BigDecimalUtil.formatCurrency(saldoCredorNormal, 2);
			}

			XMLUtils.addContentElement(demonstrativos, "observacoes", observacao);

			// The element is attached only after every value has been computed, so a failure
			// anywhere above leaves the response without it.
			ctx.getBodyElement().addContent(demonstrativos);
		} catch (Exception e) {
			// Every exception, checked or runtime, is passed to MGEModelException.throwMe, the
			// only exception path this method declares.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método para buscar o total de um determinado código do HashMap.
	 *
	 * @param totais
	 * @param tipo
	 * @return
	 * @throws MGEModelException
	 */
	private String buscarTotalDoCodigo(HashMap<Integer, BigDecimal> totais, int tipo) throws MGEModelException {
		// Returns the BigDecimal string of the code's total, or "0" when the map is null, empty or
		// has no non-null entry for the code. For example, {2=150.00} gives "150.00" for tipo 2
		// and "0" for tipo 6. The boxed Integer matches the map's keys by value, and the lookup
		// runs twice, once for the test and once for the result.
		if (totais != null && totais.size() > 0 && totais.get(new Integer(tipo)) != null) {
			return String.valueOf(totais.get(new Integer(tipo)));
		} else {
			return String.valueOf(BigDecimal.ZERO);
		}
	}

	/**
	 * Método para gerar o RelatorioRegistroApuracaoICMSSPBean: quando ehPDF ==
	 * True: Gera o RelatorioRegistroApuracaoICMSSP com paginação virtual
	 * Quando ehPDF == False: Gera o relatório no formato "X"
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void visualizarRelatorio(final ServiceContext ctx) throws MGEModelException {
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;
		try {
			handle = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			// The same "params" root as buscarDemonstrativos, but the dates are named dtInicio and
			// dtFinal here.
			Element parametros = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			String dtInicio = XMLUtils.getContentChildAsString(parametros, "dtInicio");
			String dtFinal = XMLUtils.getContentChildAsString(parametros, "dtFinal");
			BigDecimal pgInicial = XMLUtils.getContentChildAsBigDecimal(parametros, "pgInicial");
			Timestamp dtEmissao = XMLUtils.getContentChildAsTimeStamp(parametros, "dtEmissao");
			// ehPDF selects one of the two branches below; both branches fill the same parameter
			// map on the same connection.
			boolean ehPDF = XMLUtils.getContentChildAsBoolean(parametros, "ehPDF");
			boolean imprimeDataEmissao = XMLUtils.getContentChildAsBoolean(parametros, "imprimeDataEmissao");
			boolean imprimeApuracaoST = XMLUtils.getContentChildAsBoolean(parametros, "imprimeApuracaoST");
			boolean imprimeApenasImob = XMLUtils.getContentChildAsBoolean(parametros, "imprimeApenasImob");
			boolean imprimeSTareComCFOP = XMLUtils.getContentChildAsBoolean(parametros, "imprimeSTareComCFOP");
			boolean convenioProduzir = XMLUtils.getContentChildAsBoolean(parametros, "convenioProduzir");
			String numeroLivro = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "numeroLivro"));
			BigDecimal vlrSaldoCredor = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "vlrSaldoCredor"));
			BigDecimal vlrSaldoCredorProd = BigDecimalUtil
					.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "vlrSaldoCredorProd"));
			String obsRelat = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "obsRelat"));

			// Only the company and both dates are validated, and the message names exactly those
			// three fields.
			if (codEmp == null || dtInicio == null || dtFinal == null) {
				throw new Exception("É necessário preencher a Empresa e o período para emissão deste relatório.");
			}

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			parametrosRelatorio.put("P_CODEMP", codEmp);
			// Each "/" in the dates becomes "-" for the report parameters, while REFERENCIA keeps
			// the dates exactly as received.
			parametrosRelatorio.put("P_DTMOVINI", dtInicio.replace("/", "-"));
			parametrosRelatorio.put("P_DTMOVFIM", dtFinal.replace("/", "-"));
			// The starting page goes in as an int, and the PDF branch adds the same value to the
			// page count.
			parametrosRelatorio.put("FOLHA", pgInicial.intValue());
			// Without an emission date the current moment is used; with one,
			// TimeUtils.concatDateAndTime combines it with the current timestamp.
			if (dtEmissao == null) {
				dtEmissao = new Timestamp(System.currentTimeMillis());
			} else {
				dtEmissao = TimeUtils.concatDateAndTime(dtEmissao, new Timestamp(System.currentTimeMillis()));
			}
			parametrosRelatorio.put("EMISSAO", dtEmissao);
			parametrosRelatorio.put("REFERENCIA", dtInicio + " à " + dtFinal);
			parametrosRelatorio.put("IMPRIME_DATA_EMISSAO", imprimeDataEmissao);
			parametrosRelatorio.put("IMPRIME_APURACAO_ST", imprimeApuracaoST);
			parametrosRelatorio.put("IMPRIME_APENAS_IMOB", imprimeApenasImob);
			parametrosRelatorio.put("WORK_DIR", "./");
			parametrosRelatorio.put("IMPRIME_CONVENIO_PRODUZIR", convenioProduzir);
			parametrosRelatorio.put("IMPRIME_S_DA_TARE", imprimeSTareComCFOP);
			parametrosRelatorio.put("SALDO_CRED_NORMAL", vlrSaldoCredor);
			parametrosRelatorio.put("SALDO_CRED_PRODUZIR", vlrSaldoCredorProd);
			parametrosRelatorio.put("OBSUSU", obsRelat);
			// Both percentages are read from system parameters and default to zero through
			// getValueOrZero.
			parametrosRelatorio.put("PERCFINANIND", BigDecimalUtil
					.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("liv.perc.imobil.financ.para.ind")));
			parametrosRelatorio.put("PERCGARANTIND", BigDecimalUtil.getValueOrZero(
					(BigDecimal) MGECoreParameter.getParameter("liv.perc.garant.financ.para.ind")));
			// An empty book number is passed as the empty string. Any other value gets a " Nº "
			// prefix, so "12" becomes " Nº 12".
			parametrosRelatorio.put("NUMERO_LIVRO", "".equals(numeroLivro) ? numeroLivro : " Nº " + numeroLivro);

			// The template bytes are cached in the servlet context under this class's fully
			// qualified name, so they are read from WEB-INF only while that attribute is absent.
			String chaveServletContext = this.getClass().getName();
			@SuppressWarnings("unchecked")
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext()
					.getAttribute(chaveServletContext);
			// A cached collection is never refreshed here, so edited template files take effect
			// only once the attribute is gone from the servlet context.
			if (colecaoArquivos == null) {
				String dirRelatorios = "/WEB-INF/resources/report/RegistroApuracaoICMS/";

				// The eight templates are added in this fixed order, with the header template
				// first, and Report.load receives the collection in that order.
				colecaoArquivos = new ArrayList<byte[]>();
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "CabecalhoRegistroApuracaoIcms.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidas.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidasST.jrxml"));
				colecaoArquivos
						.add(FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidas_Resumo.jrxml"));
				colecaoArquivos
						.add(FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidas_ResumoST.jrxml"));
				colecaoArquivos
						.add(FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidasAjustes.jrxml"));
				colecaoArquivos
						.add(FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidasAjustesST.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(),
								dirRelatorios + "RegistroApuracaoEntradasSaidas_TotProduzir.jrxml"));

				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}
			// Each call loads a report from the cached bytes; only the raw template bytes are
			// shared across requests.
			Report report = Report.load(colecaoArquivos);
			// Se o relatório será gerado em PDF:
			if (ehPDF) {
				// The PDF branch fills the report with virtualization on, then counts the pages of
				// the produced file to compute the next page number.
				report.setUseVirtualization(true);
				report.getVirtualData().setNomeVisualizacao("RegistroApuracaoICMS");
				report.fill(parametrosRelatorio, jdbc.getConnection());

				// The page number returned is pageCount + pgInicial. For example, 5 pages starting
				// at 10 give PAGINA 15, a value gravaUltimaPagina can later store on the company.
				SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();
				// Locate data and count number of pages
				int ultimaPagina = Integer.valueOf(calculaQuantidadePaginas(arquivoRelatorio.get())) + pgInicial.intValue();

				// The generated file is stored in the parent HTTP session under a key made unique
				// by UIDGenerator, and only that key goes into the response.
				String chave = "registro_apuracao_icms" + UIDGenerator.getNextID();
				HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				// Each call adds a new attribute to the parent session; nothing in this class
				// removes it.
				httpSessionPai.setAttribute(chave, arquivoRelatorio);
				ctx.getBodyElement().setAttribute("chave", chave);
				ctx.getBodyElement().setAttribute("PAGINA", ultimaPagina + "");
			} else { // Se o relatório será gerado no formato "X"
				// In the 'X' branch no page count is computed, and PAGINA is always "1".
				report.setFormat('X');
				report.setUseVirtualization(true);
				report.getVirtualData().setNomeVisualizacao("RegistroApuracaoICMS");

				report.fill(parametrosRelatorio, jdbc.getConnection());

				SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();

				String chave = "registro_apuracao_icms" + UIDGenerator.getNextID();
				HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				httpSessionPai.setAttribute(chave, arquivoRelatorio);
				ctx.getBodyElement().setAttribute("chave", chave);
				ctx.getBodyElement().setAttribute("PAGINA", "1");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	// find quantity of pages
	private int calculaQuantidadePaginas(byte[] relatorio) throws IOException {
		// Returns the page count that iText's PdfReader reads from the given bytes. It is called
		// only in the PDF branch, with the bytes of the virtual report file.
		int qtPaginas = 0;
		PdfReader pdfReader = new PdfReader(relatorio);
		qtPaginas = pdfReader.getNumberOfPages();

		return qtPaginas;
	}

	/**
	 * Grava o ULTPAGLIVICMS na Empresa como a última página do RegistroApuração
	 * de ICM
	 */
	public void gravaUltimaPagina(final ServiceContext ctx) throws Exception {
		// Reads attributes of a "parametro" element rather than child elements of "params".
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");

		BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codEmp");
		// codEmp is required, while a missing pgFinal is stored as zero.
		BigDecimal paginaFinal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parametros, "pgFinal"));

		JdbcWrapper jdbcWrapper = null;
		PreparedStatement ps = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			// Values are bound by position, so the order of the setBigDecimal calls must match the
			// order of :PAGINA and :CODEMP in the statement text.
			StringBuffer buf = new StringBuffer("UPDATE TGFEMP SET ULTPAGLIVICMS = :PAGINA WHERE CODEMP = :CODEMP");
			ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, paginaFinal);
			ps.setBigDecimal(2, empresa);
			// When no company matches, no row changes and the response still echoes the page
			// value.
			ps.executeUpdate();
			Element resposta = new Element("resposta");
			XMLUtils.addContentElement(resposta, "PAGINA", paginaFinal);
			ctx.getBodyElement().addContent(resposta);
		} finally {
			PersistenceHelper.releaseResources(ps);
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * Obtém o ULTPAGLIVICMS na Empresa como a última página do
	 * RegistroApuraçãoICM
	 */
	public void getUltimaPagina(final ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		// Unlike gravaUltimaPagina, codEmp is optional here: without it the query is skipped and
		// PAGINA answers 0.
		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(parametros, "codEmp");

		BigDecimal ultPagina = BigDecimal.ZERO;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql query = null;

		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			if (codEmp != null) {
				query = new NativeSql(jdbc);
				query.appendSql(" SELECT ULTPAGLIVICMS");
				query.appendSql(" FROM TGFEMP ");
				query.appendSql(" WHERE CODEMP = :CODEMP");
				query.setNamedParameter("CODEMP", codEmp);
				ResultSet rs = query.executeQuery();
				// Only the first row is read. getInt returns 0 for a SQL NULL, so a company with
				// no stored page also answers 0.
				if (rs.next()) {
					ultPagina = new BigDecimal(rs.getInt("ULTPAGLIVICMS"));
				}
				rs.close();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		// The response is built only after the try and finally blocks complete.
		Element resposta = new Element("resposta");
		XMLUtils.addContentElement(resposta, "PAGINA", ultPagina);

		ctx.getBodyElement().addContent(resposta);
	}

	/**
	 * Método para Gerar o Diferencial de Aliquota
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void gerarDifAliquotaICMS(final ServiceContext ctx) throws MGEModelException {
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlDifICMS = null;
		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			String dtInicio = XMLUtils.getContentChildAsString(parametros, "dtInicio");
			String dtFinal = XMLUtils.getContentChildAsString(parametros, "dtFinal");
			String observacoes = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "observacoes"));
			boolean gerarDifICMSObs = XMLUtils.getContentChildAsBoolean(parametros, "gerarDifICMSObs");

			// Company and both dates are checked before any parameter lookup or query.
			if (codEmp == null || dtInicio == null || dtFinal == null) {
				throw new Exception("É necessário preencher a Empresa e o período para geração do Diferencial de Alíquota de ICMS.");
			}

			// Both codes are system parameters compared through intValue, so values such as 5 and
			// 5.00 count as equal.
			BigDecimal codObsDifICMS = (BigDecimal) MGECoreParameter.getParameter("liv.cod.obs.dif.icms");
			BigDecimal codObsICMSCompl = (BigDecimal) MGECoreParameter.getParameter("liv.cod.obs.icms.compl");

			// The checks run in this order: an observation already containing "Diferencial de
			// Alíquota" blocks generation, then a zero differential code, then a differential code
			// equal to the complementary ICMS code.
			if (observacoes.contains("Diferencial de Alíquota")) {
				throw new Exception("Já existe Diferencial de Alíquota na observação.");
			} else if (codObsDifICMS.intValue() == 0) {
				throw new Exception("O parâmetro CODOBSDIFICMS está sem o código de observação para a Dif.Alíq.ICMS.");
			} else if (codObsDifICMS.intValue() == codObsICMSCompl.intValue()) {
				throw new Exception("O parâmetro CODOBSDIFICMS de 'Dif.Alíq.ICMS' não pode ser igual ao parâmetro CODOBSICMSCOMP de 'ICMS Complementar'.");
			}

			sqlDifICMS = new NativeSql(jdbc);

			sqlDifICMS.loadSql(this.getClass(), "RegistroApuracaoICMS_queDifICMS.sql");
			sqlDifICMS.setNamedParameter("CODEMP", codEmp);
			sqlDifICMS.setNamedParameter("DTMOVINI", dtInicio);
			sqlDifICMS.setNamedParameter("DTMOVFIM", dtFinal);

			ResultSet rsetDifICMS = sqlDifICMS.executeQuery();

			BigDecimal totCred = BigDecimal.ZERO;
			BigDecimal totDeb = BigDecimal.ZERO;
			String obsDebito = "";
			String obsCredito = "";

			BigDecimal difICMS;
			List<RegistroDiferencialICMS> listCredito = new ArrayList<RegistroDiferencialICMS>();
			List<RegistroDiferencialICMS> listDebito = new ArrayList<RegistroDiferencialICMS>();

			// Each row is classified by ENTSAI and sign. An "E" row with positive DIFICMS is a
			// debit, and an "E" row with zero or negative DIFICMS is a credit. Any other ENTSAI
			// reverses this: an exit with 30 is a credit of 30, and an exit with -12 is a debit of
			// 12. Zero falls into the else branches, adding 0 to the total but still listing the
			// note.
			while (rsetDifICMS.next()) {
				difICMS = BigDecimalUtil.getValueOrZero(rsetDifICMS.getBigDecimal("DIFICMS"));

				// Se for Entrada
				if ("E".equals(rsetDifICMS.getString("ENTSAI"))) {
					// Se o diferencial for positivo:
					if (difICMS.compareTo(BigDecimal.ZERO) > 0) {
						// Note texts are appended back to back with no separator between notes.
						obsDebito += getNota(rsetDifICMS);
						totDeb = totDeb.add(difICMS);
						listDebito.add(insereRegistro("D", rsetDifICMS));
					} else {
						obsCredito += getNota(rsetDifICMS);
						// Negative amounts become positive through Math.abs on the double value,
						// so the magnitude passes through double precision before
						// BigDecimalUtil.valueOf.
						totCred = totCred.add(BigDecimalUtil.valueOf(Math.abs(difICMS.doubleValue())));
						listCredito.add(insereRegistro("C", rsetDifICMS));
					}
				} else {
					// Se o diferencial for positivo:
					if (difICMS.compareTo(BigDecimal.ZERO) > 0) {
						obsCredito += getNota(rsetDifICMS);
						totCred = totCred.add(difICMS);
						listCredito.add(insereRegistro("C", rsetDifICMS));
					} else {
						obsDebito += getNota(rsetDifICMS);
						totDeb = totDeb.add(BigDecimalUtil.valueOf(Math.abs(difICMS.doubleValue())));
						listDebito.add(insereRegistro("D", rsetDifICMS));
					}
				}
			}

			// Se houver débito e crédito de Dif. Alíq. e a flag gerarDifICMSObs
			// estiver ativa
			if (totDeb.compareTo(BigDecimal.ZERO) > 0 && totCred.compareTo(BigDecimal.ZERO) > 0 && gerarDifICMSObs) {
				// Limpa a Diferença caso ela exista
				removeDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
						2);
				// With both sides positive and the flag set, only code 2 rows are removed. Then
				// one code 998 text row with value zero is written, showing credits minus debits:
				// credits 100 and debits 40 give "Diferencial de Alíquota 60", and the reverse
				// gives -60. Code 6 rows are left untouched and no TGFAJN notes are written. Code
				// 998 is also the type gravarObservacaoTGFAJA uses for the first 200 observation
				// characters.
				gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
						BigDecimal.ZERO, 998,
						"Diferencial de Alíquota " + totCred.subtract(totDeb).toString());
			} else {
				// Se totDeb > 0: registro como Outros Débitos
				if (totDeb.compareTo(BigDecimal.ZERO) > 0) {
					// This branch runs when either total is zero or the flag is off. With both
					// totals zero nothing is removed or written, and with the flag off and both
					// totals positive both the debit and credit blocks run.
					removeDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
							2);
					// With the flag set, the debit total goes into a code 998 text row instead of
					// a code 2 adjustment.
					if (gerarDifICMSObs) {
						gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
								BigDecimal.ZERO, 998,
								"Diferencial de Alíquota " + totDeb.toString());
					} else {
						// Without the flag, the note list is trimmed and cut to 175 characters, so
						// with the 24-character prefix the stored text is at most 199 characters.
						// The code 2 row is written with codObsDifICMS and value zero, and its
						// returned key links every "D" record to TGFAJN through descarregaNota.
						if (!StringUtils.isEmpty(obsDebito)) {
							obsDebito = StringUtils.trim(obsDebito);
							if (obsDebito.length() > 175) {
								obsDebito = obsDebito.substring(0, 175);
							}
						}
						BigDecimal nuAja = gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, codObsDifICMS,
								TOTAIS_ICMS, BigDecimal.ZERO, 2,
								"Diferencial de Alíquota " + obsDebito);
						descarregaNota(entityFacade, jdbc, nuAja, "D", listDebito);
					}
				}
				// Se totCred > 0: registro como Outros Créditos
				if (totCred.compareTo(BigDecimal.ZERO) > 0) {
					// The credit side mirrors the debit side with code 6 and the "C" records,
					// including the 175-character cut and the zero value on the adjustment row.
					removeDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
							6);
					if (gerarDifICMSObs) {
						gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
								BigDecimal.ZERO, 998,
								"Diferencial de Alíquota " + totCred.toString());
					} else {
						if (!StringUtils.isEmpty(obsCredito)) {
							obsCredito = StringUtils.trim(obsCredito);
							if (obsCredito.length() > 175) {
								obsCredito = obsCredito.substring(0, 175);
							}
						}
						BigDecimal nuAja = gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, codObsDifICMS,
								TOTAIS_ICMS, BigDecimal.ZERO, 6,
								"Diferencial de Alíquota " + obsCredito);
						// Receives the key of the code 6 row written just above, so only credit
						// records are linked to it.
						descarregaNota(entityFacade, jdbc, nuAja, "C", listCredito);
					}
				}
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sqlDifICMS);
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método para salvar os valores na TGFAJA a partir do botão "Salvar".
	 *
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void salvar(final ServiceContext ctx) throws MGEModelException {
		SessionHandle handle = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlTotais = null;
		try {
			handle = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = (Element) XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "codEmp");
			String dtInicio = XMLUtils.getContentChildAsString(parametros, "dtInicio");
			String dtFinal = XMLUtils.getContentChildAsString(parametros, "dtFinal");
			// The observation is trimmed here, before gravarObservacaoTGFAJA splits it into
			// 200-character slices.
			String observacoes = StringUtils.getNullAsEmpty(XMLUtils.getContentChildAsString(parametros, "observacoes")).trim();

			if (codEmp == null || dtInicio == null || dtFinal == null) {
				throw new Exception("É necessário preencher a Empresa e o período para salvar os dados.");
			}

			// Every adjustment entered on the screen defaults to zero when absent.
			BigDecimal outrosDebitos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "outrosDebitos"));
			BigDecimal estornoDebitos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "estornoDebitos"));
			BigDecimal outrosCreditos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "outrosCreditos"));
			BigDecimal estornoCreditos = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "estornoCreditos"));
			BigDecimal deducoes = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "deducoes"));
			BigDecimal saldoCredor = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "saldoCredor"));
			BigDecimal saldoCredorProduzir = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(parametros, "saldoCredorProduzir"));

			sqlTotais = new NativeSql(jdbc);

			sqlTotais.loadSql(this.getClass(), "RegistroApuracaoICMS_queTotais.sql");
			sqlTotais.setNamedParameter("CODEMP", codEmp);
			sqlTotais.setNamedParameter("DTMOVINI", dtInicio);
			sqlTotais.setNamedParameter("DTMOVFIM", dtFinal);

			ResultSet rsetTotais = sqlTotais.executeQuery();

			BigDecimal totalCred = BigDecimal.ZERO;
			BigDecimal totalDeb = BigDecimal.ZERO;

			// "E" rows set the credit total and every other row sets the debit total. Each row
			// replaces the total instead of adding to it, so if several rows share a side, the
			// last one read counts.
			while (rsetTotais.next()) {
				if ("E".equals(rsetTotais.getString("ENTSAI"))) {
					totalCred = BigDecimalUtil.getValueOrZero(rsetTotais.getBigDecimal("VALOR"));
				} else {
					totalDeb = BigDecimalUtil.getValueOrZero(rsetTotais.getBigDecimal("VALOR"));
				}
			}

			rsetTotais.close();

			// Worked example: query debits 1000, outros débitos 50 and estorno de créditos 10 give
			// totDeb 1060. Query credits 700, outros créditos 30 and estorno de débitos 20 give
			// totCred 750. With saldoCredor 100, saldoDevedor is 1060 - 850 = 210, and with
			// deduções 60 the apuração is 150.
			BigDecimal totDeb = totalDeb.add(outrosDebitos).add(estornoCreditos);
			BigDecimal totCred = totalCred.add(outrosCreditos).add(estornoDebitos);
			BigDecimal saldoDevedor = totDeb.subtract(totCred.add(saldoCredor));

			// Calcula apuração
			BigDecimal apuracao = totDeb.subtract(totCred.add(saldoCredor)).subtract(deducoes);

			BigDecimal imposto = BigDecimal.ZERO;
			BigDecimal saldoCreTransp = BigDecimal.ZERO;

			// saldoDevedor is floored at zero and ignores deductions, while apuracao subtracts
			// them, so the two values can differ.
			if (saldoDevedor.compareTo(BigDecimal.ZERO) < 0) {
				saldoDevedor = BigDecimal.ZERO;
			}

			// Valida a apuração
			if (apuracao.compareTo(BigDecimal.ZERO) > -1) {
				imposto = apuracao;
			} else {
				saldoCreTransp = BigDecimalUtil.valueOf(Math.abs(apuracao.doubleValue()));
			}

			// Grava os valores na tabela de Ajustes.
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, totalDeb,
					TipoRegistroTGFAJA.SAIDA_DEBITO);
			// Ten rows are written for UF zero and type TOTAIS_ICMS, each with a different
			// TipoRegistroTGFAJA. SALDO_CREDOR receives the balance sent in the request, not one
			// looked up from earlier periods.
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, totDeb,
					TipoRegistroTGFAJA.TOTAL_DEBITO);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, totalCred,
					TipoRegistroTGFAJA.ENTRADA_CREDITO);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, totCred,
					TipoRegistroTGFAJA.SUBTOTAL);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, saldoCredor,
					TipoRegistroTGFAJA.SALDO_CREDOR);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS,
					totCred.add(saldoCredor), TipoRegistroTGFAJA.TOTAL_CREDITOS);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, saldoDevedor,
					TipoRegistroTGFAJA.SALDO_DEVEDOR);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, imposto,
					TipoRegistroTGFAJA.IMPOSTO_RECOLHER);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, saldoCreTransp,
					TipoRegistroTGFAJA.SALDO_CREDOR_TRANSPORTAR);
			gravarDadosTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, BigDecimal.ZERO, TOTAIS_ICMS, saldoCredorProduzir,
					TipoRegistroTGFAJA.SALDO_CREDOR_PRODUZIR);

			// The observation slices are written for UF zero after the totals and before the
			// per-UF DIFAL and FCP rows.
			gravarObservacaoTGFAJA(entityFacade, codEmp, BigDecimal.ZERO, dtInicio, observacoes, TOTAIS_ICMS);

			// É preciso completar a TGFAJA com as informações de apuração de
			// DIFAL por UF.
			// Buscar informações de apuração de DIFAL por UF do período
			calculaValoresApuracaoDIFAL(entityFacade, jdbc, codEmp, dtInicio, dtFinal);

			// É preciso completar a TGFAJA com as informações de apuração de
			// FCP por UF.
			// Buscar informações de apuração de FCP por UF do período
			calculaValoresApuracaoFCP(entityFacade, jdbc, codEmp, dtInicio, dtFinal);			
		} catch (Exception e) {
			// Any failure, including one in the per-UF steps, ends here after the earlier rows
			// were already written through the facade.
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sqlTotais);
			JapeSession.close(handle);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Método para gravar os dados na TGFAJA a partir da classe
	 * RegistroApuracaoTGFAJA
	 * 
	 * @param entityFacade
	 * 
	 * @param codEmp
	 * @param codUF
	 * @param dataReferencia
	 * @param codObs
	 * @param tipImposto
	 * @param valor
	 * @param tipo
	 * @throws Exception
	 */
	private void gravarDadosTGFAJA(EntityFacade entityFacade, BigDecimal codEmp, BigDecimal codUF,
			String dataReferencia, BigDecimal codObs, String tipImposto, BigDecimal valor,
			TipoRegistroTGFAJA tipo) throws Exception {
		// Used for the numeric totals; the int overload below also carries observation text and
		// returns a key.
		RegistroApuracaoTGFAJA registro = new RegistroApuracaoTGFAJA(codEmp, codUF, dataReferencia,
				codObs, tipImposto, valor, tipo);
		registro.gravarDadosTGFAJA(entityFacade);
	}

	/**
	 * Método para gravar os dados na TGFAJA a partir da classe
	 * RegistroApuracaoTGFAJA
	 * 
	 * @param codEmp
	 * @param codUF
	 * @param dataReferencia
	 * @param codObs
	 * @param tipImposto
	 * @param valor
	 * @param tipoApuracao
	 * @param observacao
	 * @throws Exception
	 */
	private BigDecimal gravarDadosTGFAJA(EntityFacade entityFacade, BigDecimal codEmp, BigDecimal codUF,
			String dataReferencia, BigDecimal codObs, String tipImposto, BigDecimal valor,
			int tipoApuracao, String observacao) throws Exception {
		BigDecimal nuAja = null;

		RegistroApuracaoTGFAJA registro = new RegistroApuracaoTGFAJA(codEmp, codUF, dataReferencia,
				codObs, tipImposto, valor, tipoApuracao, observacao);
		// Returns the key produced by RegistroApuracaoTGFAJA.gravarDadosTGFAJA. Only
		// gerarDifAliquotaICMS uses it, to link TGFAJN notes, and every other caller ignores it.
		nuAja = registro.gravarDadosTGFAJA(entityFacade);

		return nuAja;
	}

	/**
	 * Método que irá remover as informações na tabela de ajuste TGFAJA com a
	 * referência informadas.
	 * 
	 * @param entityFacade
	 * 
	 * @param codEmp
	 * @param codUF
	 * @param dataReferencia
	 * @param codObs
	 * @param tipImposto
	 * @param tipoApuracao
	 */
	private void removeDadosTGFAJA(EntityFacade entityFacade, BigDecimal codEmp, BigDecimal codUF,
			String dataReferencia, BigDecimal codObs, String tipImposto, int tipoApuracao)
			throws Exception {
		// Builds the same kind of record the int overload writes, with value zero and empty text,
		// and calls its removeDadosTGFAJA.
		RegistroApuracaoTGFAJA registro = new RegistroApuracaoTGFAJA(codEmp, codUF, dataReferencia,
				codObs, tipImposto, BigDecimal.ZERO, tipoApuracao, "");
		registro.removeDadosTGFAJA(entityFacade);
	}

	/**
	 * Método para buscar a nota
	 * 
	 * @param rset
	 * @return - String
	 * @throws Exception
	 */
	private String getNota(ResultSet rset) throws Exception {
		// Builds NUMNOTA, the date from TimeUtils.formataDDMMYY and CODPARC joined by "-", passing
		// each part through getNullAsEmpty; note 123 of partner 45 gives "123-", the formatted
		// date, then "-45". No trailing separator is added, so consecutive notes run together in
		// the caller's text.
		return StringUtils.getNullAsEmpty(rset.getString("NUMNOTA")) + "-"
				+ StringUtils.getNullAsEmpty(TimeUtils.formataDDMMYY(rset.getDate("DHMOV"))) + "-"
				+ StringUtils.getNullAsEmpty(rset.getString("CODPARC"));
	}

	/**
	 * Método para popular a classe RegistroDiferencialICMS
	 * 
	 * @param tipo
	 * @param rsetDifICMS
	 * @return - RegistroDiferencialICMS
	 * @throws Exception
	 */
	private RegistroDiferencialICMS insereRegistro(String tipo, ResultSet rsetDifICMS) throws Exception {
		// NUNOTA and SEQUENCIA are read only when ORIGEM is "E"; for any other origin they stay
		// unset on the record.
		RegistroDiferencialICMS registro = new RegistroDiferencialICMS();
		registro.setTipo(tipo);
		registro.setOrigem(rsetDifICMS.getString("ORIGEM"));
		if ("E".equals(registro.getOrigem())) {
			registro.setNuNota(BigDecimalUtil.getValueOrZero(rsetDifICMS.getBigDecimal("NUNOTA")));
			registro.setSequencia(BigDecimalUtil.getValueOrZero(rsetDifICMS.getBigDecimal("SEQUENCIA")));
		}
		// Keeps the signed DIFICMS, not the magnitude used in the totals, so an exit with -12
		// gives a "D" record valued -12.
		registro.setValor(BigDecimalUtil.getValueOrZero(rsetDifICMS.getBigDecimal("DIFICMS")));
		// Always "N" for records built here.
		registro.setConvProduzir("N");

		// Dados necessários para gravar na TGFAJN
		registro.setSerieNota(rsetDifICMS.getString("SERIENOTA"));
		registro.setCodModDoc(rsetDifICMS.getBigDecimal("CODMODDOC"));
		registro.setCodParc(rsetDifICMS.getBigDecimal("CODPARC"));
		registro.setNumNota(rsetDifICMS.getBigDecimal("NUMNOTA"));
		registro.setDtDoc(rsetDifICMS.getTimestamp("DTDOC"));
		return registro;
	}

	/**
	 * Método para gravar na TGFAJN as notas do tipo informado
	 * 
	 * @param jdbc
	 * @param nuAja
	 * @param tipo
	 * @param list
	 * @throws Exception
	 */
	private void descarregaNota(EntityFacade entityFacade, JdbcWrapper jdbc, BigDecimal nuAja, String tipo, List<RegistroDiferencialICMS> list) throws Exception {
		// Writes only the records whose tipo matches, each linked to nuAja. The caller's lists
		// already hold a single tipo each, so every record is written.
		Iterator<?> iterator = list.iterator();
		RegistroDiferencialICMS registro;

		while (iterator.hasNext()) {
			registro = (RegistroDiferencialICMS) iterator.next();
			if (tipo.equals(registro.getTipo())) {
				registro.gravarDadosTGFAJN(entityFacade, jdbc, nuAja);
			}
		}
	}

	/**
	 * Método que irá dividir a observação em 200 caracteres e gravar em campos
	 * diferentes, para caso a soma do texto exceda esse limite.
	 * 
	 * @param codEmp
	 * @param codUF
	 * @param dtInicio
	 * @param observacoes
	 * @param tipImposto
	 * @throws Exception
	 */
	private void gravarObservacaoTGFAJA(EntityFacade entityFacade, BigDecimal codEmp, BigDecimal codUF, String dtInicio,
			String observacoes, String tipImposto) throws Exception {
		// aux counts slices from 1 and selects tiposApuracao[aux - 1]; slice n ends at n*200 or at
		// the text length, whichever is smaller.
		int aux = 1;
		int[] tiposApuracao = { 998, 999, 1000, 1001, 1002 };

		// Splits the text into 200-character slices mapped to tipos 998, 999, 1000, 1001 and 1002,
		// which covers up to 1000 characters; text beyond that is not written. Example: 450
		// characters give 0-199 as 998, 200-399 as 999 and 400-449 as 1000. Empty text writes no row.
		for (int i = 0; i < observacoes.length() && aux <= tiposApuracao.length; i += 200) {
			String obs = observacoes.substring(i,
					((aux * 200) < observacoes.length()) ? (aux * 200) : observacoes.length());
			// Each slice row has observation code zero and value zero, so only the text carries
			// information.
			gravarDadosTGFAJA(entityFacade, codEmp, codUF, dtInicio, BigDecimal.ZERO, tipImposto, BigDecimal.ZERO,
					tiposApuracao[aux - 1], obs);
			aux++;
		}
	}

	/**
	 * Método para buscar a observação.
	 *
	 * @param jdbc
	 * @param codEmp
	 * @param dataRef
	 * @param tipoImposto
	 * @return
	 * @throws Exception
	 */
	private String getObservacaoTGFAJA(JdbcWrapper jdbc, BigDecimal codEmp, String dataRef, String tipoImposto)
			throws Exception {
		// Joins every non-empty OBSERVACAO with a single space and trims the end. Rows "A" and "B"
		// give "A B", and no rows give "". The order is whatever the query returns.
		String result = "";

		NativeSql sqlObs = null;
		ResultSet rsetObs = null;

		try {
			sqlObs = new NativeSql(jdbc);

			sqlObs.loadSql(this.getClass(), "RegistroApuracaoICMS_queObservacoesTGFAJA.sql");
			sqlObs.setNamedParameter("CODEMP", codEmp);
			sqlObs.setNamedParameter("DTREF", dataRef);
			sqlObs.setNamedParameter("TIPIMPOSTO", tipoImposto);

			rsetObs = sqlObs.executeQuery();

			while (rsetObs.next()) {
				if (StringUtils.getNullAsEmpty(rsetObs.getString("OBSERVACAO")).length() > 0) {
					result += StringUtils.getNullAsEmpty(rsetObs.getString("OBSERVACAO")) + " ";
				}
			}
		} finally {
			NativeSql.releaseResources(sqlObs);
			JdbcUtils.closeResultSet(rsetObs);
		}

		return result.trim();
	}

	/**
	 * Método para somar valores da TGFAJN e da TGFAJD.
	 *
	 * @param valorTGFAJN
	 * @param valorTGFAJD
	 * @return
	 * @throws Exception
	 */
	private String somaValores(String valorTGFAJN, String valorTGFAJD) throws Exception {
		// Both operands arrive as strings, one from buscarTotalDoCodigo and one from the service,
		// and the sum is returned as a string for the XML element.
		return String.valueOf(BigDecimalUtil.valueOf(valorTGFAJN).add(BigDecimalUtil.valueOf(valorTGFAJD)));
	}

	/**
	 * Método que irá completar a TGFAJA com as informações de apuração de DIFAL
	 * por UF
	 *
	 * @param jdbc
	 * @param codEmp
	 * @param dtInicio
	 * @param dtFinal
	 * @throws Exception
	 */
	private void calculaValoresApuracaoDIFAL(EntityFacade entityFacade, JdbcWrapper jdbc, BigDecimal codEmp,
			String dtInicio, String dtFinal) throws Exception {
		NativeSql sqlTotalDifal = null;
		ResultSet rsetTotalDifal = null;

		try {
			// Buscar informações de apuração de DIFAL por UF do período
			sqlTotalDifal = new NativeSql(jdbc);
			// Loaded relative to LoaderRegistroApuracaoSql rather than this class. The rows go to
			// calculaValoresApuracao as type "D", which merges only consecutive rows of the same
			// UF.
			sqlTotalDifal.loadSql(LoaderRegistroApuracaoSql.class, "queTotalizaDIFAL.sql");
			sqlTotalDifal.setNamedParameter("CODEMP", codEmp);
			sqlTotalDifal.setNamedParameter("DTMOVINI", dtInicio);
			sqlTotalDifal.setNamedParameter("DTMOVFIM", dtFinal);

			rsetTotalDifal = sqlTotalDifal.executeQuery();

			calculaValoresApuracao(entityFacade, jdbc, rsetTotalDifal, codEmp, "D", dtInicio);
		} finally {
			NativeSql.releaseResources(sqlTotalDifal);
			JdbcUtils.closeResultSet(rsetTotalDifal);
		}
	}
	
	/**
	 * Método que irá completar a TGFAJA com as informações de apuração de FCP
	 * por UF
	 *
	 * @param jdbc
	 * @param codEmp
	 * @param dtInicio
	 * @param dtFinal
	 * @throws Exception
	 */
	private void calculaValoresApuracaoFCP(EntityFacade entityFacade, JdbcWrapper jdbc, BigDecimal codEmp,
			String dtInicio, String dtFinal) throws Exception {
		NativeSql sqlTotalFcp = null;
		ResultSet rsetTotalFcp = null;

		try {
			// Buscar informações de apuração de FCP por UF do período
			sqlTotalFcp = new NativeSql(jdbc);
			// Same flow as the DIFAL query but tagged "F", so the rows written per UF are kept
			// apart from the DIFAL ones.
			sqlTotalFcp.loadSql(LoaderRegistroApuracaoSql.class, "queTotalizaFCP.sql");
			sqlTotalFcp.setNamedParameter("CODEMP", codEmp);
			sqlTotalFcp.setNamedParameter("DTMOVINI", dtInicio);
			sqlTotalFcp.setNamedParameter("DTMOVFIM", dtFinal);

			rsetTotalFcp = sqlTotalFcp.executeQuery();

			calculaValoresApuracao(entityFacade, jdbc, rsetTotalFcp, codEmp, "F", dtInicio);
		} finally {
			NativeSql.releaseResources(sqlTotalFcp);
			JdbcUtils.closeResultSet(rsetTotalFcp);
		}
	}	

	/**
	 * Método que irá calcular os valores de apuração a partir do resultSet
	 * informado
	 * 
	 * @param entityFacade
	 * 
	 * @param jdbc
	 * @param rsetTotal
	 * @param codEmp
	 * @param tipImposto
	 * @param dtInicio
	 * @throws Exception
	 */
	private void calculaValoresApuracao(EntityFacade entityFacade, JdbcWrapper jdbc, ResultSet rsetTotal, BigDecimal codEmp, String tipImposto,
			String dtInicio) throws Exception {
		// Only "D" and "F" are processed; any other type returns without reading the result set.
		if (Arrays.asList("D","F").contains(tipImposto)) {
			ApuracoesDifal apuracoes = new ApuracoesDifal();
			apuracoes.codEmp = codEmp;
			apuracoes.dtInicio = dtInicio;
			apuracoes.dtFinal = dtInicio;

			// The UF-to-code map is loaded once per call, before the rows are scanned.
			HashMap<String, BigDecimal> ufs = buscaUFs(jdbc);

			// Control-break loop. Rows of the same UF accumulate, and when the UF changes the
			// previous UF is written and the accumulator is reset for the new one. Rows SP/1,
			// SP/5, MG/1 write SP when the MG row arrives and MG after the loop. A UF whose rows
			// are not consecutive is written once per run of rows.
			while (rsetTotal.next()) {
				if (apuracoes.uf.equals(rsetTotal.getString("UF"))) {
					preencheValoresApuracoes(rsetTotal, apuracoes);
				} else {
					if (!"".equals(apuracoes.uf)) {
						gravaDadosPorUF(entityFacade, jdbc, apuracoes, ufs, tipImposto);
					}
					apuracoes.zerarValores(rsetTotal.getString("UF"));
					preencheValoresApuracoes(rsetTotal, apuracoes);
				}
			}
			// Final do looping
			if (!"".equals(apuracoes.uf)) {
				gravaDadosPorUF(entityFacade, jdbc, apuracoes, ufs, tipImposto);
			}
		}
	}

	/**
	 * Método que irá buscar a UF no banco de dados.
	 * 
	 * @param jdbc
	 * @return
	 * @throws Exception
	 */
	private HashMap<String, BigDecimal> buscaUFs(JdbcWrapper jdbc) throws Exception {
		NativeSql sqlUFs = null;
		ResultSet rsetUFs = null;
		HashMap<String, BigDecimal> ufs = new HashMap<String, BigDecimal>();
		try {
			sqlUFs = new NativeSql(jdbc);
			sqlUFs.loadSql(LoaderRegistroApuracaoSql.class, "queUF.sql");

			rsetUFs = sqlUFs.executeQuery();

			while (rsetUFs.next()) {
				// Keeps the first CODUF read for each UF; later rows with the same UF are ignored.
				if (!ufs.containsKey(rsetUFs.getString("UF"))) {
					ufs.put(rsetUFs.getString("UF"), rsetUFs.getBigDecimal("CODUF"));
				}
			}

			rsetUFs.close();
		} finally {
			NativeSql.releaseResources(sqlUFs);
			JdbcUtils.closeResultSet(rsetUFs);
		}
		return ufs;
	}

	/**
	 * Método que irá definir os valores a serem gravados em banco de dados de
	 * acordo com o resultSet informado
	 * 
	 * @param rsetTotal
	 * @param apuracoes
	 * @throws Exception
	 */
	private void preencheValoresApuracoes(ResultSet rsetTotal, ApuracoesDifal apuracoes) throws Exception {
		// TIPAPURACAO must be non-null because intValue is called on it directly; a null VALOR
		// counts as zero.
		int tipApuracao = rsetTotal.getBigDecimal("TIPAPURACAO").intValue();
		BigDecimal valor = BigDecimalUtil.getValueOrZero(rsetTotal.getBigDecimal("VALOR"));

		// Codes 1, 2, 3, 5, 6, 7 and 12 add into their field, and any other code is ignored. Rows
		// (1, 100) and (1, 50) leave debitosSaidas at 150.
		switch (tipApuracao) {
		case 1: {
			apuracoes.debitosSaidas = apuracoes.debitosSaidas.add(valor);
			break;
		}
		case 2: {
			apuracoes.outrosDebitos = apuracoes.outrosDebitos.add(valor);
			break;
		}
		case 3: {
			apuracoes.estornoCredito = apuracoes.estornoCredito.add(valor);
			break;
		}
		case 5: {
			apuracoes.creditoEntradas = apuracoes.creditoEntradas.add(valor);
			break;
		}
		case 6: {
			apuracoes.outrosCreditos = apuracoes.outrosCreditos.add(valor);
			break;
		}
		case 7: {
			apuracoes.estornoDebito = apuracoes.estornoDebito.add(valor);
			break;
		}
		case 12: {
			apuracoes.deducoes = apuracoes.deducoes.add(valor);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Método que irá calcular os valores de DIFAL para serem gravados em banco
	 * de dados de acordo com a UF informada em apuracoes.
	 * 
	 * @param entityFacade
	 * 
	 * @param jdbc
	 * @param apuracoes
	 * @param ufs
	 * @param tipImposto
	 * @throws Exception
	 */
	private void gravaDadosPorUF(EntityFacade entityFacade, JdbcWrapper jdbc, ApuracoesDifal apuracoes, HashMap<String, BigDecimal> ufs,
			String tipImposto) throws Exception {
		// HashMap.get gives null for a UF missing from buscaUFs, and that null codUF is passed on
		// to the lookups and writes below.
		BigDecimal codUF = ufs.get(apuracoes.uf);

		// The subtotals follow salvar: debits are saídas + outros débitos + estorno de créditos,
		// and credits are entradas + outros créditos + estorno de débitos.
		apuracoes.debitoSubTotal = apuracoes.debitosSaidas.add(apuracoes.outrosDebitos).add(apuracoes.estornoCredito);
		apuracoes.creditoSubTotal = apuracoes.creditoEntradas.add(apuracoes.outrosCreditos).add(apuracoes.estornoDebito);

		RegistroApuracaoICMSService service = new RegistroApuracaoICMSService(jdbc, entityFacade);
		// The previous credit balance is always looked up under TOTAIS_ICMS for this UF, even
		// when the rows being written are "D" or "F". Code 9 is tried first, then code 14 from the
		// previous period when it returns zero.
		apuracoes.saldoCredorPerAnterior = service.buscarSaldo(apuracoes.codEmp, apuracoes.dtInicio, TOTAIS_ICMS,
				9, codUF);

		if (apuracoes.saldoCredorPerAnterior.compareTo(BigDecimal.ZERO) == 0) {
			apuracoes.saldoCredorPerAnterior = service.buscaValorTGFAJAPerAnterior(apuracoes.codEmp, apuracoes.dtInicio, TOTAIS_ICMS,
					14, codUF);
		}

		// Worked example: debitoSubTotal 500, creditoSubTotal 300 and a previous balance of 50
		// give creditoTotal 350 and saldoDevedor 150. With deduções 200 the result is -50, so
		// impostoRecolher becomes 0 and saldoCredorTransp 50.
		apuracoes.creditoTotal = apuracoes.creditoSubTotal.add(apuracoes.saldoCredorPerAnterior);
		apuracoes.saldoDevedor = apuracoes.debitoSubTotal.subtract(apuracoes.creditoTotal);

		if (apuracoes.saldoDevedor.compareTo(BigDecimal.ZERO) < 0) {
			apuracoes.saldoDevedor = BigDecimal.ZERO;
		}

		// Calcula o imposto a recolher e o saldo credor a transportar
		apuracoes.impostoRecolher = apuracoes.debitoSubTotal.subtract(apuracoes.creditoTotal).subtract(apuracoes.deducoes);
		// Zero stays as tax to pay with nothing carried forward. Here the negative result is made
		// positive with BigDecimal.abs, while salvar goes through a double.
		if (apuracoes.impostoRecolher.compareTo(BigDecimal.ZERO) >= 0) {
			apuracoes.saldoCredorTransp = BigDecimal.ZERO;
		} else {
			apuracoes.saldoCredorTransp = apuracoes.impostoRecolher.abs();
			apuracoes.impostoRecolher = BigDecimal.ZERO;
		}

		// Grava os valores na tabela de Ajustes por UF
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.debitosSaidas, TipoRegistroTGFAJA.SAIDA_DEBITO);
		// Nine rows per UF are written under tipImposto. Unlike salvar there is no
		// SALDO_CREDOR_PRODUZIR row, and outros débitos, estornos and deduções appear only inside
		// the totals.
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.debitoSubTotal, TipoRegistroTGFAJA.TOTAL_DEBITO);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.creditoEntradas, TipoRegistroTGFAJA.ENTRADA_CREDITO);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.creditoSubTotal, TipoRegistroTGFAJA.SUBTOTAL);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.saldoCredorPerAnterior, TipoRegistroTGFAJA.SALDO_CREDOR);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.creditoTotal, TipoRegistroTGFAJA.TOTAL_CREDITOS);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.saldoDevedor, TipoRegistroTGFAJA.SALDO_DEVEDOR);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.impostoRecolher, TipoRegistroTGFAJA.IMPOSTO_RECOLHER);
		gravarDadosTGFAJA(entityFacade, apuracoes.codEmp, codUF, apuracoes.dtInicio, BigDecimal.ZERO, tipImposto,
				apuracoes.saldoCredorTransp, TipoRegistroTGFAJA.SALDO_CREDOR_TRANSPORTAR);
	}

	/**
	 * Classe que irá armazenar os dados referente a uma valor de apuração de
	 * DIFAL de uma UF.
	 */
	private class ApuracoesDifal {
		// Variaveis de filtro
		private BigDecimal codEmp;
		/**
		 * Set once by calculaValoresApuracao and reused for every UF written in that call.
		 */
		private String dtInicio;
		private String dtFinal;
		/**
		 * Starts as "" so that the first row always counts as a change of UF; zerarValores then
		 * replaces it.
		 */
		private String uf = "";

		// Variaveis de preenchimento da TGFAJA
		private BigDecimal debitosSaidas;
		/**
		 * All amounts stay null until zerarValores runs, which calculaValoresApuracao does before
		 * the first preencheValoresApuracoes adds to them.
		 */
		private BigDecimal outrosDebitos;
		private BigDecimal estornoCredito;
		/**
		 * debitoSubTotal, creditoSubTotal, saldoCredorPerAnterior, creditoTotal, saldoDevedor,
		 * impostoRecolher and saldoCredorTransp are computed in gravaDadosPorUF. The remaining
		 * amounts accumulate query rows.
		 */
		private BigDecimal debitoSubTotal;
		private BigDecimal creditoEntradas;
		private BigDecimal outrosCreditos;
		private BigDecimal estornoDebito;
		private BigDecimal creditoSubTotal;
		private BigDecimal saldoCredorPerAnterior;
		private BigDecimal creditoTotal;
		private BigDecimal saldoDevedor;
		private BigDecimal deducoes;
		private BigDecimal impostoRecolher;
		private BigDecimal saldoCredorTransp;

		/**
		 * Resets every amount before a new UF starts, so one UF's totals never carry into the
		 * next, while the filter fields are kept. Sharing the one BigDecimal.ZERO instance works
		 * because BigDecimal is immutable and add returns a new object.
		 */
		private void zerarValores(String value) throws Exception {
			// Zera todos os valores e define a nova UF
			saldoCredorTransp = impostoRecolher = deducoes = saldoDevedor = creditoTotal = saldoCredorPerAnterior = creditoSubTotal = estornoDebito = outrosCreditos = creditoEntradas = debitoSubTotal = estornoCredito = outrosDebitos = debitosSaidas = BigDecimal.ZERO;
			uf = value;
		}
	}
}
