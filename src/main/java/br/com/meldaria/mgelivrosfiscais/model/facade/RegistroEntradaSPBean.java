/*
 * Builds the fiscal entry register book report and keeps track of each company's last printed
 * page. visualizarRelatorio turns the request's "parametro" attributes into report parameters and,
 * for every model except P1A, a SQL text assembled by buildQueryP1 from classpath templates. It
 * fills the templates, which are cached in the servlet context, and stores the result in the
 * parent HTTP session under a generated key returned to the client. getUltimaPaginaEntrada and
 * salvaUltimaPagina read and write TGFEMP.ULTPAGLIVENTRAD, so a client can read the start page,
 * generate the report, then save the page it got back.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class RegistroEntradaSPBean implements SessionBean {
	private SessionContext context;

	/**
	 * Opens a JapeSession and then a JDBC session, and closes them in reverse order in the finally
	 * block. Any exception is rethrown through MGEModelException.throwMe.
	 */
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Chooses the SQL dialect for buildQueryP1: NVL and || on Oracle, ISNULL and +
			// otherwise.
			boolean isOracle = jdbc.getDialect() == PersistenceHelper.DATABASE_ORACLE;

			// Only the "parametro" child and its empresa attribute are required; every other
			// attribute is optional.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
			BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "empresa");
			// Missing dates become empty strings, so MES_PERIODO reads " a " when both are absent.
			String dtInicio = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "dtInicio"));
			String dtFim = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "dtFim"));
			Timestamp dtEmissao = XMLUtils.getAttributeAsTimestamp(parametros, "dtEmissao");
			String modelo = XMLUtils.getAttributeAsString(parametros, "modelo");
			boolean ehPDF = XMLUtils.getAttributeAsBoolean(parametros, "ehPDF");
			boolean observacao = XMLUtils.getAttributeAsBoolean(parametros, "observacao");
			boolean linhaSeparada = XMLUtils.getAttributeAsBoolean(parametros, "linhaSeparada");
			boolean livroEntrada = XMLUtils.getAttributeAsBoolean(parametros, "livroEntrada");
			boolean resumoEstado = XMLUtils.getAttributeAsBoolean(parametros, "resumoEstado");
			boolean saltaPaginaResumoEstado = XMLUtils.getAttributeAsBoolean(parametros, "saltaPaginaResumoEstado");
			boolean resumoCFO = XMLUtils.getAttributeAsBoolean(parametros, "resumoCFO");
			boolean saltaPaginaResumoCFO = XMLUtils.getAttributeAsBoolean(parametros, "saltaPaginaResumoCFO");
			boolean imprimeDataEmissao = XMLUtils.getAttributeAsBoolean(parametros, "imprimeDataEmissao");
			boolean imprimeModelo = XMLUtils.getAttributeAsBoolean(parametros, "imprimeModelo");
			boolean imprimeCPFCNPJ = XMLUtils.getAttributeAsBoolean(parametros, "imprimeCPFCNPJ");
			boolean imprimeBaseIsentas = XMLUtils.getAttributeAsBoolean(parametros, "imprimeBaseIsentas");
			// The request flag is inverted: when NF data are not printed on every line, repeated
			// note data are omitted.
			boolean omiteDadosRepetidos = !XMLUtils.getAttributeAsBoolean(parametros, "imprimeNFTodasLinhas");
			boolean apenasImobilizado = XMLUtils.getAttributeAsBoolean(parametros, "apenasImobilizado");
			boolean totalizaResumo = XMLUtils.getAttributeAsBoolean(parametros, "totalizaResumo");
			boolean quinzena = XMLUtils.getAttributeAsBoolean(parametros, "quinzena");
			boolean decendio = XMLUtils.getAttributeAsBoolean(parametros, "decendio");
			// True only for the exact string "P1A"; a missing modelo gives false.
			boolean p1A = "P1A".equals(modelo);
			BigDecimal pgInicial = XMLUtils.getAttributeAsBigDecimalOrZero(parametros, "pgInicial");
			boolean consolidarVlrCtbNF = XMLUtils.getAttributeAsBoolean(parametros, "consolidarVlrCtbNF");

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();

			parametrosRelatorio.put("IMPRIME_DATA_EMISSAO", imprimeDataEmissao);
			parametrosRelatorio.put("P1A", p1A);

			parametrosRelatorio.put("CODEMP", empresa);
			// Slashes are replaced by hyphens before the date text reaches the report.
			parametrosRelatorio.put("DTINI", dtInicio.replace("/", "-"));
			parametrosRelatorio.put("DTFIM", dtFim.replace("/", "-"));
			parametrosRelatorio.put("RESUMO_CFO", resumoCFO);
			parametrosRelatorio.put("TOTALIZA_RESUMO", totalizaResumo);
			// The page break before the CFO summary needs livroEntrada, resumoEstado and
			// saltaPaginaResumoCFO to be true together.
			parametrosRelatorio.put("SALTA_P_RESUMO_CFO", livroEntrada && resumoEstado && saltaPaginaResumoCFO);
			parametrosRelatorio.put("RESUMO_ESTADO", resumoEstado);
			parametrosRelatorio.put("SALTA_P_RESUMO_ESTADO", livroEntrada && saltaPaginaResumoEstado);
			parametrosRelatorio.put("OBSERVACAO", observacao);
			parametrosRelatorio.put("LINHA_SEPARADA", linhaSeparada);
			parametrosRelatorio.put("IMPRIME_CPF_CNPJ", imprimeCPFCNPJ);
			parametrosRelatorio.put("IMPRIME_BASE", imprimeBaseIsentas);
			parametrosRelatorio.put("OMITE_DADOS_REPETIDOS_NF", omiteDadosRepetidos);
			parametrosRelatorio.put("APENAS_IMOBILIZADO", apenasImobilizado);
			parametrosRelatorio.put("LIVRO_ENTRADA", livroEntrada);
			// QUINZENA and DECENDIO need livroEntrada, but PERIODO does not; when both flags are
			// set, decendio wins and PERIODO is "D".
			parametrosRelatorio.put("QUINZENA", livroEntrada && quinzena);
			parametrosRelatorio.put("DECENDIO", livroEntrada && decendio);
			parametrosRelatorio.put("PERIODO", decendio ? "D" : quinzena ? "Q" : "");
			parametrosRelatorio.put("WORK_DIR", "");

			// P1A receives an empty query; every other model gets the rewritten SQL.
			parametrosRelatorio.put("QUERY_P1",
					p1A ? "" : buildQueryP1(omiteDadosRepetidos, consolidarVlrCtbNF, imprimeBaseIsentas, apenasImobilizado, isOracle));
			parametrosRelatorio.put("IMPRIMI_VLR_CTB_CONSOLIDADO", consolidarVlrCtbNF);

			// With no emission date the current instant is used; otherwise the supplied value is
			// combined with the current time.
			if (dtEmissao == null) {
				dtEmissao = new Timestamp(System.currentTimeMillis());
			} else {
				dtEmissao = TimeUtils.concatDateAndTime(dtEmissao, new Timestamp(System.currentTimeMillis()));
			}
			parametrosRelatorio.put("EMISSAO", dtEmissao);
			parametrosRelatorio.put("MES_PERIODO", dtInicio + " a " + dtFim);
			// intValue drops any fraction, so a pgInicial of 3.7 gives FOLHA 3.
			parametrosRelatorio.put("FOLHA", pgInicial.intValue());
			if (imprimeModelo) {
				parametrosRelatorio.put("MODELO", " " + modelo);
			} else {
				parametrosRelatorio.put("MODELO", "");
			}

			// Only on SQL Server does USER_NAME hold the connection user name followed by a dot;
			// other dialects get an empty string.
			if (jdbc.getDialect() == PersistenceHelper.DATABASE_SQL_SERVER) {
				parametrosRelatorio.put("USER_NAME", jdbc.getUserName() + ".");
			} else {
				parametrosRelatorio.put("USER_NAME", "");
			}

			Collection<byte[]> colecaoArquivos;
			// The templates are read once per web application and cached under the class name.
			// Report.load receives them in this fixed order, and later requests reuse the cached
			// bytes.
			String chaveServletContext = getClass().getName();
			colecaoArquivos = (Collection<byte[]>) ctx.getServletContext().getAttribute(chaveServletContext);
			if (colecaoArquivos == null) {
				String dirRelatorios = "WEB-INF/resources/report/registroEntrada/";
				colecaoArquivos = new ArrayList<byte[]>();
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "CabecalhoRegistroEntrada.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "livroRegistroEntradaP1.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "livroRegistroEntradaP1A.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "livroRegistroEntradaQuinDecP1.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "livroRegistroEntradaQuinDecP1A.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subResumoCPFOP1.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subResumoEstadoCPFOP.jrxml"));
				colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "subResumoEstadoP1.jrxml"));
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}
			Report report = Report.load(colecaoArquivos);
			// For PDF the filled file is parsed to count pages, and PAGINA returns that count plus
			// pgInicial: 12 pages with pgInicial 40 gives "52".
			if (ehPDF) {
				report.setUseVirtualization(true);
				report.getVirtualData().setNomeVisualizacao("RegistroEntrada");
				report.fill(parametrosRelatorio, jdbc.getConnection());
				SessionFile fileReport = report.getVirtualData().getFileReport();
				int ultimaPagina = calculaQuantidadePaginas(fileReport.get()) + pgInicial.intValue();
				// A unique key is stored in the parent session so that a later request can fetch
				// the file through the "chave" attribute.
				String chave = "registro_entrada_" + UIDGenerator.getNextID();
				HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				httpSessionPai.setAttribute(chave, fileReport);
				ctx.getBodyElement().setAttribute("chave", chave);
				ctx.getBodyElement().setAttribute("PAGINA", ultimaPagina + "");
			} else {
				// This path counts no pages, so PAGINA is always "1" no matter how long the output
				// is.
				report.setFormat('X');
				report.setUseVirtualization(true);
				report.getVirtualData().setNomeVisualizacao("RegistroEntrada");
				report.fill(parametrosRelatorio, jdbc.getConnection());
				SessionFile fileReport = report.getVirtualData().getFileReport();
				String chave = "registro_entrada_" + UIDGenerator.getNextID();
				HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
				httpSessionPai.setAttribute(chave, fileReport);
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

	/**
	 * Loads the base SQL template and rewrites it by text substitution. The order matters: the
	 * base-isentas wrapper embeds the already substituted text, and the later IMOB, CONCAT and
	 * QUEBRA replacements then apply to the combined query.
	 */
	private String buildQueryP1(boolean omiteDadosRepetidos, boolean consolidarVlrCtbNF, boolean imprimeBaseIsentas,
			boolean apenasImobilizado, boolean isOracle) throws Exception {
		StringBuffer queryP1 = new StringBuffer();
		queryP1.append(getResource("br/com/meldaria/mgelivrosfiscais/model/facade/RegistroEntradaSP_queryP1.sql"));

		// Omitting repeated data and consolidating per note produce the same subquery, which sums
		// VLRCTB over all entry lines of the note and origin. Otherwise the grouped rows' own
		// VLRCTB is summed.
		if (omiteDadosRepetidos) {
			StringUtils.replaceString("SQL_SUM_VLRCTB_NT_DUP",
					" (SELECT SUM(L.VLRCTB) AS VLRCTB FROM TGFLIV L WHERE L.NUNOTA = LIV.NUNOTA AND L.ENTSAI = 'E' AND L.ORIGEM = LIV.ORIGEM) ",
					queryP1, true);
		} else if (consolidarVlrCtbNF) {
			StringUtils.replaceString("SQL_SUM_VLRCTB_NT_DUP",
					" (SELECT SUM(L.VLRCTB) AS VLRCTB FROM TGFLIV L WHERE L.NUNOTA = LIV.NUNOTA AND L.ENTSAI = 'E' AND L.ORIGEM = LIV.ORIGEM) ",
					queryP1, true);
		} else {
			StringUtils.replaceString("SQL_SUM_VLRCTB_NT_DUP", " SUM(LIV.VLRCTB) ", queryP1, true);
		}
		// The named markers become $P{...} JasperReports parameters, so the report supplies
		// CODEMP, DTINI and DTFIM at fill time.
		StringUtils.replaceString(":DTINI", " $P{DTINI} ", queryP1, true);
		StringUtils.replaceString(":DTFIM", " $P{DTFIM} ", queryP1, true);
		StringUtils.replaceString(":CODEMP", " $P{CODEMP} ", queryP1, true);
		if (isOracle) {
			StringUtils.replaceString("nullValue", "NVL", queryP1, true);
		} else {
			StringUtils.replaceString("nullValue", "ISNULL", queryP1, true);
		}
		// The substituted query is placed at {QUERYP1} inside the second template, and the
		// ordering by column position is appended after it.
		if (imprimeBaseIsentas) {
			StringBuffer queBaseIsentas = new StringBuffer();
			queBaseIsentas.append(
					getResource("br/com/meldaria/mgelivrosfiscais/model/facade/RegistroEntradaSP_queryP1BaseIsentas.sql"));
			StringUtils.replaceString("{QUERYP1}", queryP1.toString(), queBaseIsentas, false);
			queBaseIsentas.append(" ORDER BY 1, 2, 10, 12, 3, 9, 4, 5, 6, 7, 16, 20 ");
			queryP1 = queBaseIsentas;

		} else {
			// The template must contain the UNION marker; if indexOf returns -1,
			// StringBuffer.replace throws StringIndexOutOfBoundsException. Everything from the
			// marker to the end is removed, and the zero placeholder columns become sums.
			StringUtils.replaceString("LIV.TIPICMS AS TIPIPI, /* alterado para MAX(LIV.TIPIPI) */", "MAX(LIV.TIPIPI) AS TIPIPI,",
					queryP1, true);
			queryP1.replace(queryP1.indexOf("UNION /* ISENTAS E OUTRAS ALTERADO NO FONTE NAO MEXA */"), queryP1.length(), "");
			StringUtils.replaceString("0.0 AS ISENTASICMS", "SUM(ISENTASICMS) AS ISENTASICMS", queryP1, false);
			StringUtils.replaceString("0.0 AS OUTRASICMS", "SUM(OUTRASICMS) AS OUTRASICMS", queryP1, false);
			StringUtils.replaceString("0.0 AS ISENTASIPIFONTE", "SUM(ISENTASIPI) AS ISENTASIPI", queryP1, false);
			StringUtils.replaceString("0.0 AS OUTRASIPIFONTE", "SUM(OUTRASIPI) AS OUTRASIPI", queryP1, false);
			queryP1.append(" ORDER BY 1, 2, 10, 12, 3, 6, 9, 7, 8, 16, 20 ");
		}
		// Deleting both comment markers activates the text between them in the template.
		if (apenasImobilizado) {
			StringUtils.replaceString("/* IMOB", "", queryP1, true);
			StringUtils.replaceString("IMOB */", "", queryP1, true);
		}

		StringUtils.replaceString("/*CONCAT*/", isOracle ? "||" : "+", queryP1, true);
		if (isOracle) {
			// The {QUEBRA} break key is built differently per dialect. Oracle concatenates the
			// columns directly, while SQL Server casts each one to VARCHAR so that + joins text
			// instead of adding numbers.
			StringUtils.replaceString("{QUEBRA}", "NUNOTA || TIPO || ALIQICMS || ORIGEM || CODCFO", queryP1, true);
		} else {
			StringUtils.replaceString("{QUEBRA}",
					"'' + CAST(NUNOTA AS VARCHAR(10)) + CAST(TIPO AS VARCHAR(5)) + CAST(ALIQICMS AS VARCHAR(20)) + ORIGEM + CAST(CODCFO AS VARCHAR(10))",
					queryP1, true);
			// This replacement has to run before the MAX(OBSERVACAO) one below. Otherwise its
			// search text would already be changed and would no longer match.
			StringUtils.replaceString(
					"CASE WHEN SUM(LIV.BASERETENCAO) > 0 THEN 'Base ST: ' + SUM(LIV.BASERETENCAO) + ' Vlr ST: ' + SUM(LIV.ICMSRETENCAO) ELSE MAX(OBSERVACAO) END AS OBSERVACAO",
					"CASE WHEN SUM(LIV.BASERETENCAO) > 0 THEN 'Base ST: ' + CAST(SUM(LIV.BASERETENCAO) AS VARCHAR(20)) + ' Vlr ST: ' + CAST(SUM(LIV.ICMSRETENCAO) AS VARCHAR(20)) ELSE MAX(OBSERVACAO) END AS OBSERVACAO",
					queryP1, true);
			StringUtils.replaceString("MAX(OBSERVACAO)", "MAX(CAST(OBSERVACAO AS VARCHAR(MAX)))", queryP1, true);
		}

		return queryP1.toString();
	}

	/**
	 * Reads a classpath resource with the platform default charset and ends every line with '\n'.
	 * A missing resource raises IllegalStateException.
	 */
	private String getResource(String path) throws Exception {
		InputStream in = getClass().getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new IllegalStateException("Resource não encontrado: " + path);
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		try {
			StringBuffer buf = new StringBuffer(512);
			String line = null;
			while ((line = reader.readLine()) != null) {
				buf.append(line);
				buf.append('\n');
			}
			return buf.toString();
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	/**
	 * Holds the TGFEMP values read by getConfiguracaoEmpresa.
	 */
	class ConfiguracoesEmpresa {
		int ultimaPaginaEntrada;
		String trabalhaIPI;
		String trabalhaICMS;
	}

	/**
	 * Returns null when no TGFEMP row matches codEmp. A NULL ULTPAGLIVENTRAD is read as 0 by
	 * getInt.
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

			query.appendSql(" SELECT ULTPAGLIVENTRAD ");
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
				configuracaoEmpresa.ultimaPaginaEntrada = rs.getInt("ULTPAGLIVENTRAD");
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
	 * Here empresa is optional. A missing or unknown company makes the response carry PAGINA 0
	 * inside a "resposta" element.
	 */
	public void getUltimaPaginaEntrada(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		BigDecimal empresa = XMLUtils.getAttributeAsBigDecimal(parametros, "empresa");
		ConfiguracoesEmpresa config;
		if (empresa != null) {
			config = getConfiguracaoEmpresa(empresa);
		} else {
			config = null;
		}
		Element resposta = new Element("resposta");
		if (config != null) {
			XMLUtils.addContentElement(resposta, "PAGINA", config.ultimaPaginaEntrada);
		} else {
			XMLUtils.addContentElement(resposta, "PAGINA", 0);
		}
		ctx.getBodyElement().addContent(resposta);
	}

	/**
	 * A missing pgFinal is stored as 0. The two values are bound by position in the order the
	 * markers appear: page first, then company. The saved value is echoed back in the response.
	 */
	public void salvaUltimaPagina(ServiceContext ctx) throws Exception {
		Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
		BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "empresa");
		BigDecimal paginaFinal = BigDecimalUtil
				.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parametros, "pgFinal"));
		JdbcWrapper jdbcWrapper = null;
		PreparedStatement ps = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			StringBuffer buf = new StringBuffer("UPDATE TGFEMP SET ULTPAGLIVENTRAD = :PAGINA WHERE CODEMP = :CODEMP");
			ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, paginaFinal);
			ps.setBigDecimal(2, empresa);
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
	 * The container lifecycle callbacks do nothing; the bean keeps no state between calls besides
	 * the session context.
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
	 * Uses iText's PdfReader to parse the filled bytes; bytes that are not a PDF make it throw
	 * IOException.
	 */
	private int calculaQuantidadePaginas(byte[] relatorio) throws IOException {
		int qtPaginas = 0;
		PdfReader pdfReader = new PdfReader(relatorio);
		qtPaginas = pdfReader.getNumberOfPages();

		return qtPaginas;
	}
}
