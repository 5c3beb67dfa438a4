/*
 * Produces the auxiliary VAF report for one company and date range from six cached JRXML
 * templates. visualizarRelatorio reads child elements of "params" and turns the print flags and an
 * ICMS sum expression into report parameters. It fills the report over its open JDBC connection
 * and stores the result in the parent HTTP session under a generated key, which it returns as
 * "chave". The Jape and JDBC sessions opened at the start are closed in finally whatever the
 * outcome.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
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

public class RelatorioAuxiliarVAFSPBean extends BaseSPBean implements SessionBean
{
	private static final long serialVersionUID = 7854251746025527017L;

	/**
	 * Company, start date and end date are required. The other children are read as booleans and
	 * passed to the templates, so each section can be printed or left out.
	 */
	public void visualizarRelatorio( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hdn = null;
		JdbcWrapper jdbc = null;

		try
		{
			hdn = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );

			BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal( parametros, "codEmp" );

			String dtInicio = XMLUtils.getContentChildAsString( parametros, "dtInicio" );
			String dtFinal = XMLUtils.getContentChildAsString( parametros, "dtFinal" );

			boolean imprimeResumoEntrada = XMLUtils.getContentChildAsBoolean( parametros, "imprimeResumoEntrada" );
			boolean imprimeResumoSaida = XMLUtils.getContentChildAsBoolean( parametros, "imprimeResumoSaida" );
			boolean imprimeDetalhamentoOutrasEntradas = XMLUtils.getContentChildAsBoolean( parametros,
			        "imprimeDetalhamentoOutrasEntradas" );
			boolean imprimeEntradasInterestaduais = XMLUtils.getContentChildAsBoolean( parametros,
			        "imprimeEntradasInterestaduais" );
			boolean imprimeSaidasInterestaduais = XMLUtils.getContentChildAsBoolean( parametros,
			        "imprimeSaidasInterestaduais" );
			boolean somaIsencaoIcmsESubtraiSTOutrasEnt = XMLUtils.getContentChildAsBoolean( parametros,
			        "somaIsencaoIcmsESubitraiSTOutrasEnt" );

			// This check runs only after every field has been read, and a missing value reaches
			// the caller as this message wrapped by MGEModelException.throwMe.
			if ( codEmp == null || dtInicio == null || dtFinal == null )
			{
				throw new Exception( "É necessário preencher a Empresa e o período para emissão deste relatório." );
			}

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();

			parametrosRelatorio.put( "P_CODEMP", codEmp );
			// The query parameters get the dates with slashes turned into hyphens, while
			// REFERENCIA keeps the original text, so the heading reads start "à" end exactly as
			// sent.
			parametrosRelatorio.put( "P_DTMOVINI", dtInicio.replace( "/", "-" ) );
			parametrosRelatorio.put( "P_DTMOVFIM", dtFinal.replace( "/", "-" ) );
			// FOLHA is fixed at zero and EMISSAO at the moment the report is generated.
			parametrosRelatorio.put( "FOLHA", 0 );
			parametrosRelatorio.put( "EMISSAO", TimeUtils.getNow() );
			parametrosRelatorio.put( "REFERENCIA", dtInicio + " à " + dtFinal );

			parametrosRelatorio.put( "IMPRIME_RESUMO_ENTRADA", imprimeResumoEntrada );
			parametrosRelatorio.put( "IMPRIME_RESUMO_SAIDA", imprimeResumoSaida );
			parametrosRelatorio.put( "IMPRIME_DETALHAMENTO_OUTRAS_ENTRADAS", imprimeDetalhamentoOutrasEntradas );
			parametrosRelatorio.put( "IMPRIME_ENTRADAS_INTERESTADUAIS", imprimeEntradasInterestaduais );
			parametrosRelatorio.put( "IMPRIME_SAIDAS_INTERESTADUAIS", imprimeSaidasInterestaduais );

			// With the flag set, other ICMS plus exempt ICMS minus ICMS retention is summed;
			// otherwise only OUTRASICMS is summed. This SQL text is handed to the report as a
			// parameter and is not run here.
			String querysomaIsencaoIcmsSub = somaIsencaoIcmsESubtraiSTOutrasEnt ? "SUM(LIV.OUTRASICMS + LIV.ISENTASICMS - LIV.ICMSRETENCAO)"
			        : "SUM(LIV.OUTRASICMS)";

			parametrosRelatorio.put( "QUERY_SOMA_ISENCAO_ICMS_SUBTRAI_ST", querysomaIsencaoIcmsSub );

			parametrosRelatorio.put( "WORK_DIR", "./" );

			// Report templates are cached in the servlet context under the class name
			String chaveServletContext = this.getClass().getName();

			@SuppressWarnings( "unchecked" )
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext()
			        .getAttribute( chaveServletContext );

			// The first call reads the six templates, header first, and keeps them in the servlet
			// context under the runtime class name, and later calls reuse those bytes.
			if ( colecaoArquivos == null )
			{
				String dirRelatorios = "/WEB-INF/resources/report/RelatorioAuxiliarVAF/";

				colecaoArquivos = new ArrayList<byte[]>();

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(),
				        dirRelatorios + "CabecalhoRelatorioAuxiliarVAF.jrxml" ) );

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(),
				        dirRelatorios + "ResumoOperacoesEntradas.jrxml" ) );

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(),
				        dirRelatorios + "ResumoOperacoesSaidas.jrxml" ) );

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(),
				        dirRelatorios + "DetalhamentoOutrasEntradas.jrxml" ) );

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(),
				        dirRelatorios + "EntradasInterestaduaisMercadorias.jrxml" ) );

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(),
				        dirRelatorios + "SaidasInterestaduaisMercadorias.jrxml" ) );

				ctx.getServletContext().setAttribute( chaveServletContext, colecaoArquivos );
			}

			Report report = Report.load( colecaoArquivos );

			// Virtualization keeps the filled report as virtual data, which is where getFileReport
			// takes the session file from.
			report.setUseVirtualization( true );
			report.getVirtualData().setNomeVisualizacao( "RelatorioAuxiliarVAF" );

			report.fill( parametrosRelatorio, jdbc.getConnection() );

			SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();

			// The UID suffix gives each report its own key, so several can sit in the same parent
			// session.
			String chave = "relatorio_auxiliar_vaf" + UIDGenerator.getNextID();
			HttpSession httpSessionPai = MGESession.getSessaoPai( ctx.getHttpRequest().getSession() );
			httpSessionPai.setAttribute( chave, arquivoRelatorio );

			ctx.getBodyElement().setAttribute( "chave", chave );
		}
		catch ( Exception e )
		{
			MGEModelException.throwMe( e );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
			JapeSession.close( hdn );
		}
	}

	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	/**
	 * Keeps the container context in the field inherited from BaseSPBean, while the other
	 * callbacks have no work.
	 */
	public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException
	{
		this.context = ctx;
	}
}
