/*
 * Serves the output-records fiscal book report and keeps its page counter for each company.
 * visualizarRelatorio reads the request's "parametro" element and turns its attributes into report
 * parameters, including a SQL grouping expression built by getSQLQuebra. It fills the report over
 * an open JDBC session and stores the generated file in the parent HTTP session. The key for that
 * file and the page number are returned in the response body. getUltimaPaginaSaida and
 * salvaUltimaPagina read and write TGFEMP.ULTPAGLIVSAIDA, so a client can carry page numbering
 * from one run into the next.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class RegistroSaidaSPBean implements SessionBean {
	
	/**
	 * Assigned by setSessionContext.
	 */
	private SessionContext context;

	/**
	 * Opens a JapeSession and a JDBC session, and the finally block closes both whether or not the
	 * report fills. Every exception, including the P2A validation below, is rethrown through
	 * MGEModelException.throwMe.
	 */
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
			BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "empresa");
			// Missing dates become empty strings, so the later replace and concatenation never see
			// null.
			String dtInicio = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "dtInicio"));
			String dtFim = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "dtFim"));
			Timestamp dtEmissao = XMLUtils.getAttributeAsTimestamp(parametros, "dtEmissao");
			String modelo = XMLUtils.getAttributeAsString(parametros, "modelo");
			boolean ehPDF = XMLUtils.getAttributeAsBoolean(parametros, "ehPDF");
			boolean umaNotaPorLinha = XMLUtils.getAttributeAsBoolean(parametros, "umaNotaLinha");
			boolean observacao = XMLUtils.getAttributeAsBoolean(parametros, "observacao");
			boolean livroSaida = XMLUtils.getAttributeAsBoolean(parametros, "livroSaida");
			boolean resumoEstado = XMLUtils.getAttributeAsBoolean(parametros, "resumoEstado");
			boolean resumoCFO = XMLUtils.getAttributeAsBoolean(parametros, "resumoCFO");
			boolean imprimeNFTodasLinhas = XMLUtils.getAttributeAsBoolean(parametros, "imprimeNFTodasLinhas");
			boolean imprimeReducao = XMLUtils.getAttributeAsBoolean(parametros, "imprimeReducao");
			boolean imprimeModelo = XMLUtils.getAttributeAsBoolean(parametros, "imprimeModelo");
			boolean imprimeDataEmissao = XMLUtils.getAttributeAsBoolean(parametros, "imprimeDataEmissao");
			// Grouping by CFO only takes effect when one note per line is also requested; the
			// attribute is read under the name "agrupaCPO".
			boolean agrupaCFO = XMLUtils.getAttributeAsBoolean(parametros, "agrupaCPO") && umaNotaPorLinha;
			boolean apenasImobilizado = XMLUtils.getAttributeAsBoolean(parametros, "apenasImobilizado");
			boolean quatroCasasICMS = XMLUtils.getAttributeAsBoolean(parametros, "quatroCasasICMS");
			boolean totalizaResumo = XMLUtils.getAttributeAsBoolean(parametros, "totalizaResumo");
			boolean linhasIPI = XMLUtils.getAttributeAsBoolean(parametros, "linhasIPI");
			boolean quinzena = XMLUtils.getAttributeAsBoolean(parametros, "quinzena");
			boolean decendio = XMLUtils.getAttributeAsBoolean(parametros, "decendio");
			boolean naoquebra = XMLUtils.getAttributeAsBoolean(parametros, "naoquebra"); 
			BigDecimal pgInicial = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "pgInicial"); 
			boolean imprimeResumoTARE = XMLUtils.getAttributeAsBoolean(parametros, "imprimeResumoTARE");
			boolean imprimirResumoREA = XMLUtils.getAttributeAsBoolean(parametros, "imprimirResumoREA");
			
			// Only the exact string "P2A" selects this layout; a missing modelo yields false.
			boolean p2a = "P2A".equals(modelo);
			
			// Separate IPI-rate lines cannot be combined with the P2A layout, so the request is
			// rejected before any report work.
			if (linhasIPI && p2a)
				throw new Exception("\"Separar linhas de alíquotas de IPI diferentes?\" não pode ser marcada quando o Modelo for \"P2A\".");

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			parametrosRelatorio.put("P2A", p2a);
			parametrosRelatorio.put("CODEMP", empresa);
			// The report receives the dates with dashes, so "dd/mm/yyyy" becomes "dd-mm-yyyy".
			parametrosRelatorio.put("DTINI", dtInicio.replace("/", "-"));
			parametrosRelatorio.put("DTFIM", dtFim.replace("/", "-"));
			parametrosRelatorio.put("UMA_NOTA_LINHA", umaNotaPorLinha);
			parametrosRelatorio.put("OBSERVACAO", observacao);
			// LIVRO_SAIDA, QUINZENA and DECENDIO are each true only when livroSaida is also true;
			// LIVRO_SAIDA further needs naoquebra.
			parametrosRelatorio.put("LIVRO_SAIDA", livroSaida && naoquebra);
			parametrosRelatorio.put("RESUMO_ESTADO", resumoEstado);
			// resumoCFO is split into two mutually exclusive flags: plain when totalizaResumo is
			// off, totalled when it is on.
			parametrosRelatorio.put("RESUMO_CFO", resumoCFO && !totalizaResumo);
			parametrosRelatorio.put("RESUMO_CFO_TOTALIZA", resumoCFO && totalizaResumo);
			parametrosRelatorio.put("OMITE_DADOS_REPETIDOS_NF", !imprimeNFTodasLinhas);
			parametrosRelatorio.put("IMPRIME_RESUMO_TARE", imprimeResumoTARE);
			parametrosRelatorio.put("IMPRIME_REDUCAO", imprimeReducao);
			// Adds a leading space when printed, so modelo "P2A" gives " P2A"; otherwise the value
			// is empty.
			parametrosRelatorio.put("MODELO", imprimeModelo ? (" " + modelo) : "");
			parametrosRelatorio.put("IMPRIME_DATA_EMISSAO", imprimeDataEmissao);
			parametrosRelatorio.put("AGRUPA_CFO", agrupaCFO);
			parametrosRelatorio.put("QUINZENA", livroSaida && quinzena);
			parametrosRelatorio.put("DECENDIO", livroSaida && decendio);
			parametrosRelatorio.put("QUATRO_DECIMAIS", quatroCasasICMS);
			parametrosRelatorio.put("APENAS_IMOBILIZADO", apenasImobilizado);
			parametrosRelatorio.put("TOTALIZA_RESUMO", totalizaResumo);
			parametrosRelatorio.put("IMPRIME_RESUMO_REA", imprimirResumoREA);
			parametrosRelatorio.put("LINHAS_IPI", linhasIPI);
			parametrosRelatorio.put("MES_PERIODO", "");
			
			// With no emission date the current moment is used; a supplied date is combined with
			// the current time.
			if (dtEmissao == null) {
				dtEmissao = new Timestamp(System.currentTimeMillis());
			} else {
				dtEmissao = TimeUtils.concatDateAndTime(dtEmissao, new Timestamp(System.currentTimeMillis()));
			}
			parametrosRelatorio.put("EMISSAO", dtEmissao);
			// Uses the original slash form, giving "dd/mm/yyyy a dd/mm/yyyy".
			parametrosRelatorio.put("MES_PERIODO", dtInicio + " a " + dtFim);
			// Starting page number, zero when pgInicial is absent.
			parametrosRelatorio.put("FOLHA", pgInicial.intValue());

			Boolean isOracle = jdbc.getDialect() == PersistenceHelper.DATABASE_ORACLE;
			// On Oracle the prefix is empty; on any other dialect it is the connection user plus a
			// dot, so user "abc" gives "abc.".
			parametrosRelatorio.put("USER_NAME", isOracle ? "" : jdbc.getUserName() + ".");
			
			// This system parameter decides whether getSQLQuebra groups on each line's IPI rate or
			// on MIN of it.
			Boolean aliquotaIpi = MGECoreParameter.getParameterAsBoolean("liv.reg.saida.aliquota.ipi");
			parametrosRelatorio.put("ALIQIPILIVSAI", aliquotaIpi );
			parametrosRelatorio.put("QUEBRA", getSQLQuebra(umaNotaPorLinha, observacao, agrupaCFO, linhasIPI, isOracle, aliquotaIpi));

			// Os modelos do relatório ficam guardados no contexto do servlet após a primeira leitura
			String chaveServletContext = this.getClass().getName();
			// The first call reads the eight templates, then stores them in the servlet context
			// under this class name. Later calls load the report from those cached bytes without
			// reading the files again.
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext()
					.getAttribute(chaveServletContext);
			if (colecaoArquivos == null) {
				String dirRelatorios = "WEB-INF/resources/report/registrosaidaP2/";
				colecaoArquivos = new ArrayList<>();
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "CabecalhoRegistroSaidaP2.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subLivroSaidaP2.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subLivroSaidaP2Periodos.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subResumoEstadoP2.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subResumoCPFOP2.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subResumoGrupoCPFOP.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subCFOTARE.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subLivroSaidaP2A.jrxml"));
				
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}
			Report report = Report.load(colecaoArquivos);
			// PDF output is counted with PdfReader so the response can report the last page. For
			// example, 12 pages with pgInicial 5 gives PAGINA 17.
			if (ehPDF) {
				report.setUseVirtualization(true);
				report.getVirtualData().setNomeVisualizacao("RegistroSaida");
				report.fill(parametrosRelatorio, jdbc.getConnection());
				
				SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();
				int ultimaPagina =  calculaQuantidadePaginas(arquivoRelatorio.get()) + pgInicial.intValue();

				// A fresh UID makes each key unique, so several reports can sit in the same parent
				// session without overwriting each other.
				String chave = "registro_saida_" + UIDGenerator.getNextID();
				HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				httpSessionPai.setAttribute(chave, arquivoRelatorio);
				ctx.getBodyElement().setAttribute("chave", chave);
				ctx.getBodyElement().setAttribute("PAGINA", ultimaPagina	+ "");
				
			} else {
				// The non-PDF format is not paginated here, so PAGINA is fixed at "1".
				report.setFormat('X');
				report.setUseVirtualization(true);
				report.getVirtualData().setNomeVisualizacao("RegistroSaida");
				report.fill(parametrosRelatorio, jdbc.getConnection());
				
				SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();
				String chave = "registro_saida_" + UIDGenerator.getNextID();
				HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				httpSessionPai.setAttribute(chave, arquivoRelatorio);
				ctx.getBodyElement().setAttribute("chave", chave);
				ctx.getBodyElement().setAttribute("PAGINA", "1");
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private String getSQLQuebra(boolean umaNotaPorLinha, boolean observacao, boolean agrupaCFO, boolean linhasIPI, Boolean isOracle, Boolean aliquotaIpi) throws Exception {
		String concat = isOracle ? "||" : "+";
		String aliquotaIpiStr = aliquotaIpi ? "LIV.ALIQIPI" : "MIN(LIV.ALIQIPI)";
		StringBuffer sbQuebra = new StringBuffer(StringUtils.getResourceAsString(this.getClass(), "RegistroSaidaSP_queQuebra.sql"));
		StringUtils.replaceString("/*CONCAT*/", concat, sbQuebra);

		if (!agrupaCFO)
			StringUtils.replaceString("/*CFO*/", concat + " CAST(LIV.CODCFO AS VARCHAR(10)) ", sbQuebra);

		if (linhasIPI)
			StringUtils.replaceString("/*ALIQIPI*/", concat + " CAST("+aliquotaIpiStr+" AS VARCHAR(15)) ", sbQuebra);

		// This marker is always replaced, with an always-true or an always-false condition
		// depending on umaNotaPorLinha.
		StringUtils.replaceString("/*UMANOTALINHA*/", " OR " + (umaNotaPorLinha ? "('S' = 'S')" : "('S' = 'N')"), sbQuebra);

		return sbQuebra.toString();
	}

	/**
	 * Reads the three TGFEMP columns for one company. It returns null when no row matches. The
	 * query and the sessions are released in finally, and failures are rethrown through
	 * MGEModelException.
	 */
	private ConfiguracoesEmpresa getConfiguracaoEmpresa(BigDecimal codEmp) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ConfiguracoesEmpresa configuracaoEmpresa = null;
		NativeSql query = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ULTPAGLIVSAIDA ");
			query.appendSql("      , TRABCOMIPI ");
			query.appendSql("      , TEMREAICMS ");
			query.appendSql(" FROM TGFEMP ");
			query.appendSql(" WHERE CODEMP = :CODEMP");
			query.setNamedParameter("CODEMP", codEmp);
			ResultSet rs = query.executeQuery();
			if (rs.next()) {
				configuracaoEmpresa = new ConfiguracoesEmpresa();
				configuracaoEmpresa.trabalhaICMS = rs.getString("TEMREAICMS");
				configuracaoEmpresa.trabalhaIPI = rs.getString("TRABCOMIPI");
				configuracaoEmpresa.ultimaPaginaSaida = rs.getInt("ULTPAGLIVSAIDA");
			}

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return configuracaoEmpresa;
	}

	/**
	 * The company is optional here: when it is absent or has no TGFEMP row, the response carries
	 * PAGINA 0.
	 */
	public void getUltimaPaginaSaida(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		BigDecimal empresa = XMLUtils.getAttributeAsBigDecimal(parametros, "empresa");

		ConfiguracoesEmpresa config = empresa != null ? getConfiguracaoEmpresa(empresa) : null;

		Element resposta = new Element("resposta");
		if (config != null)
			XMLUtils.addContentElement(resposta, "PAGINA", config.ultimaPaginaSaida);
		else
			XMLUtils.addContentElement(resposta, "PAGINA", 0);

		ctx.getBodyElement().addContent(resposta);
	}

	/**
	 * The company is required and a missing pgFinal is stored as zero. The saved value is echoed
	 * back in the response.
	 */
	public void salvaUltimaPagina(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "empresa");
		BigDecimal paginaFinal = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parametros, "pgFinal"));

		JdbcWrapper jdbcWrapper = null;
		PreparedStatement ps = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer("UPDATE TGFEMP SET ULTPAGLIVSAIDA = :PAGINA WHERE CODEMP = :CODEMP");

			ps = jdbcWrapper.getPreparedStatement(buf.toString());

			// Values are bound by position in the order their placeholders appear: page first,
			// then company.
			ps.setBigDecimal(1, paginaFinal);
			ps.setBigDecimal(2, empresa);
			ps.executeUpdate();

			Element resposta = new Element("resposta");
			XMLUtils.addContentElement(resposta, "PAGINA", paginaFinal);

			ctx.getBodyElement().addContent(resposta);

		} finally {
			// Runs even when the update fails. Exceptions from this method propagate as they are,
			// without the MGEModelException wrapping used by visualizarRelatorio.
			PersistenceHelper.releaseResources(ps);
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	/**
	 * The lifecycle callbacks hold no resources, so they do nothing.
	 */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

	/**
	 * Holds the TGFEMP values read by getConfiguracaoEmpresa; in this class only ultimaPaginaSaida
	 * is read afterwards. The two flags keep the raw column strings.
	 */
	class ConfiguracoesEmpresa {
		int ultimaPaginaSaida;
		String trabalhaIPI;
		String trabalhaICMS;
	}
	
	/**
	 * Parses the PDF bytes to count pages; unreadable bytes raise IOException, which reaches the
	 * catch block in visualizarRelatorio.
	 */
	private int calculaQuantidadePaginas(byte[] relatorio) throws IOException {
		
		int qtPaginas = 0;
		PdfReader pdfReader = new PdfReader(relatorio);
		qtPaginas = pdfReader.getNumberOfPages();
		
		return qtPaginas;
	}
	
}
