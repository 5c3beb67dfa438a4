/*
 * Session bean behind the PIS/COFINS conference report. visualizarRelatorio reads the company,
 * period and option codes from the request's parametro element and turns the codes into boolean
 * report parameters. It can widen the company set with the company's branches, and it adds
 * dialect-specific SQL fragments through buildParamsEspecificoDB. It then fills a report from
 * eight cached .jrxml templates, stores the file in the parent HTTP session and returns the key to
 * fetch it. A Jape session and a JDBC session are opened for each call and closed in finally.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class RegistroConferenciaPisCofinsSPBean implements SessionBean {
	private SessionContext context;
	/**
	 * Set from the request on every visualizarRelatorio call, so each call overwrites what the
	 * previous one left on this instance.
	 */
	private BigDecimal empresa;
	private String dtInicio, dtFim;

	/**
	 * Codes for resumoPorCstCfop; only 1 and 2 are matched explicitly, so 3 and any unknown value
	 * give the combined CST-and-CFOP summary.
	 */
	private static final int SOMENTE_CST = 1;
	private static final int SOMENTE_CFOP = 2;
	private static final int CST_E_CFOP = 3;
	/**
	 * Codes for consideraCupons; 2 and 3 are matched, while 1 and any other value print
	 * everything.
	 */
	private static final int IMPRIME_TUDO = 1;
	private static final int IMPRIME_SEM_CUPONS = 2;
	private static final int IMPRIME_SOMENTE_CUPONS = 3;
	/**
	 * consolidaMatrizFilial must equal 1 to add branch companies; any other value reports the
	 * single company.
	 */
	private static final int CONSOLIDA_MATRIZ_FILIAL = 1;

	/**
	 * Metodo para gerar o Relatorio
	 * 
	 * @param ctx
	 * @throws MGEModelException 
	 */
	public void visualizarRelatorio(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Only the parametro element and codemp are read with the getRequired variants; every
			// other attribute uses the optional readers.
			Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parametro");
			empresa = XMLUtils.getRequiredAttributeAsBigDecimal(parametros, "codemp");
			dtInicio = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "dtInicio"));
			dtFim = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parametros, "dtFim"));

			BigDecimal resumosCstCfop = XMLUtils.getAttributeAsBigDecimal(parametros, "resumoPorCstCfop");

			boolean resumoRecDespNat = XMLUtils.getAttributeAsBoolean(parametros, "resumoRecDespNat");
			boolean resumoCredito = XMLUtils.getAttributeAsBoolean(parametros, "resumoCredito");
			boolean resumoCreditoAtivImo = XMLUtils.getAttributeAsBoolean(parametros, "resumoCreditoAtivImo");
			boolean resumoRetencao = XMLUtils.getAttributeAsBoolean(parametros, "resumoRetencao");
			boolean demonstativoRecNaoTrib = XMLUtils.getAttributeAsBoolean(parametros, "demonstativoRecNaoTrib");
			BigDecimal consideraCupons = XMLUtils.getAttributeAsBigDecimal(parametros, "consideraCupons");
			BigDecimal consolidaMatrizFilial = XMLUtils.getAttributeAsBigDecimal(parametros, "consolidaMatrizFilial");

			boolean resumoPorCST = false;
			boolean resumoPorCFOP = false;
			boolean resumoPorCstCfop = false;

			// Exactly one summary flag ends true: 1 gives CST only, 2 gives CFOP only, and
			// anything else gives both combined.
			switch (resumosCstCfop.intValue()) {
			case SOMENTE_CST:
				resumoPorCST = true;
				break;
			case SOMENTE_CFOP:
				resumoPorCFOP = true;
				break;
			default:
				resumoPorCstCfop = true;
				break;
			}

			boolean imprimeTudo = false;
			boolean imprimeCupons = false;
			boolean imprimeNotas = false;

			// Likewise exactly one print mode is chosen: 2 sets IMPRIMENOTAS, 3 sets IMPRIMECUPONS
			// and anything else sets IMPRIMETUDO.
			switch (consideraCupons.intValue()) {
			case IMPRIME_SEM_CUPONS:
				imprimeNotas = true;
				break;
			case IMPRIME_SOMENTE_CUPONS:
				imprimeCupons = true;
				break;
			default:
				imprimeTudo = true;
				break;
			}

			// Builds a parenthesized, comma-separated list of company codes for CODEMPS; for
			// example, company 1 with branches 4 and 7 gives "(1,4,7)", and without consolidation
			// the result is just "(1)".
			String empresas = "(" + this.empresa + "";
			if (consolidaMatrizFilial.intValue() == CONSOLIDA_MATRIZ_FILIAL) {
				// Branches are EmpresaFinanceiro rows whose CODEMPMATRIZEFD points at the chosen
				// company, excluding the company itself, taken in CODEMP order.
				FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro", "CODEMPMATRIZEFD = ? AND CODEMP <> ?",
						new Object[] { this.empresa, this.empresa });
				finder.setOrderBy("CODEMP");
				Collection<EmpresaFinanceiroVO> filiaisVO = dwfEntityFacade.findByDynamicFinderAsVO(finder,
						EmpresaFinanceiroVO.class);
				for (EmpresaFinanceiroVO vo : filiaisVO) {
					empresas += "," + vo.getCODEMP();
				}
			}
			empresas += ")";

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();
			parametrosRelatorio.put("CODEMP", empresa);
			parametrosRelatorio.put("CODEMPS", empresas);
			parametrosRelatorio.put("DTINI", dtInicio);
			parametrosRelatorio.put("DTFIM", dtFim);
			parametrosRelatorio.put("RESUMO_CST", Boolean.valueOf(resumoPorCST));
			parametrosRelatorio.put("RESUMO_CFOP", Boolean.valueOf(resumoPorCFOP));
			parametrosRelatorio.put("RESUMO_CST_CFOP", Boolean.valueOf(resumoPorCstCfop));
			parametrosRelatorio.put("RESUMO_REC_DESP_NAT", Boolean.valueOf(resumoRecDespNat));
			parametrosRelatorio.put("RESUMO_CRED_ATIV_IMOB", Boolean.valueOf(resumoCreditoAtivImo));
			parametrosRelatorio.put("RESUMO_RETENCAO", Boolean.valueOf(resumoRetencao));
			parametrosRelatorio.put("DEM_REC_NAO_TRIB", Boolean.valueOf(demonstativoRecNaoTrib));
			parametrosRelatorio.put("RESUMO_CRED_DEP_BENS", Boolean.valueOf(resumoCredito));
			parametrosRelatorio.put("IMPRIMETUDO", Boolean.valueOf(imprimeTudo));
			parametrosRelatorio.put("IMPRIMENOTAS", Boolean.valueOf(imprimeNotas));
			parametrosRelatorio.put("IMPRIMECUPONS", Boolean.valueOf(imprimeCupons));
			parametrosRelatorio.put("CONSOLIDA", Boolean.valueOf(consolidaMatrizFilial.intValue() == CONSOLIDA_MATRIZ_FILIAL));
			buildParamsEspecificoDB(parametrosRelatorio, jdbc);

			// Templates are read once and kept in the servlet context under this class name, so
			// later requests reuse the same byte arrays, and edits to the .jrxml files are not
			// seen while that attribute exists.
			String chaveServletContext = getClass().getName();
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext().getAttribute(chaveServletContext);
			if (colecaoArquivos == null) {
				String dirRelatorios = "WEB-INF/resources/report/RegistroConferenciaPisCofins/";
				colecaoArquivos = new ArrayList<byte[]>();
				// The header template goes first, followed by the seven section templates; this
				// list order is what Report.load receives.
				colecaoArquivos.add(FileUtils.lerRecurso(
						ctx.getServletContext(), dirRelatorios + "CabecalhoRelatorioConfPisCofins.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "resumoPorCSTouCFOP.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "resumoPorCSTeCFOP.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "demRecNaoTrib.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "resumoCredAtivImob.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "resumoCredPisCofinsDepBens.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "resumoRecDespNat.jrxml"));
				colecaoArquivos.add(
						FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "resumoRetencao.jrxml"));
				ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
			}

			Report report = Report.load(colecaoArquivos);
			report.setUseVirtualization(true);
			report.getVirtualData().setNomeVisualizacao("RegistroConferenciaPisCofins");
			// The fill runs over this call's JDBC connection, so it must finish before finally
			// closes the session.
			report.fill(parametrosRelatorio, jdbc.getConnection());
			SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();

			// A fresh UID makes the key unique per run; the file is kept in the parent HTTP
			// session so the client can fetch it with the returned chave, starting at page 1.
			String chave = "registro_conferencia_piscofins" + UIDGenerator.getNextID();
			HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			httpSessionPai.setAttribute(chave, arquivoRelatorio);
			ctx.getBodyElement().setAttribute("chave", chave);
			ctx.getBodyElement().setAttribute("PAGINA", "1");
		} catch (Exception e) {			
				// Any exception from the steps above is handed to MGEModelException.throwMe.
				MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Supplies SQL fragments as report parameters: Oracle gets TRUNC, ||, NVL and SYSDATE, and
	 * every other dialect gets SQL Server forms. For example, TRUNCINICIO + col + TRUNCFIM gives
	 * TRUNC(col) on Oracle and CONVERT(VARCHAR,col,103), a dd/mm/yyyy string, elsewhere.
	 */
	private void buildParamsEspecificoDB(Map<String, Object> parametrosRelatorio, JdbcWrapper jdbc) throws Exception {
		boolean isOracle = jdbc.getDialect() == PersistenceHelper.DATABASE_ORACLE;

		// Outside Oracle, tables are prefixed with the connection user, e.g. "MELDARIA.".
		parametrosRelatorio.put("OWNER", isOracle ? " " : jdbc.getUserName() + ".");
		parametrosRelatorio.put("CONCAT", isOracle ? "||" : "+");
		parametrosRelatorio.put("NVL", isOracle ? "NVL" : "ISNULL");
		parametrosRelatorio.put("SYSDATE", isOracle ? "SYSDATE" : "GETDATE()");
		parametrosRelatorio.put("TRUNCINICIO", isOracle ? "TRUNC(" : "CONVERT(VARCHAR,");
		parametrosRelatorio.put("TRUNCFIM", isOracle ? ")" : ",103)");
	}

	/* Default methods */
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}
}
