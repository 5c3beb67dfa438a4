/*
 * Builds the ISS service-register report for one company and period, and tracks where its page
 * numbering stopped in TGFEMP.ULTPAGLIVISS. visualizarRelatorio reads request attributes and loads
 * company data through getConfiguracaoEmpresa. It then fills two cached JRXML templates over its
 * open JDBC connection and stores the resulting file in the parent HTTP session under a generated
 * key. When gravaPagFinal is set, it counts the PDF pages with calculaQuantidadePaginas and saves
 * the last page through salvaUltimaPagina, so a later getPaginaInicial call answers with the next
 * page to print. Each public report or query method opens its own Jape session and closes it in
 * finally.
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
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class RegistroServicoSPBean implements SessionBean
{
	/**
	 * Reads the "parametro" element of the request, where only "empresa" is required. Missing
	 * dates become an empty string, which the dd/MM/yyyy parse below rejects, and that surfaces as
	 * an MGEModelException. The response carries the session key of the generated file and the
	 * page from which the next printing should start.
	 */
	public void visualizarRelatorio( ServiceContext ctx ) throws MGEModelException
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The JDBC session is opened here because report.fill uses this wrapper's connection
			// directly.
			jdbc.openSession();

			Element parametros = XMLUtils.getRequiredChild( ctx.getRequestBody(), "parametro" );

			BigDecimal empresa = XMLUtils.getRequiredAttributeAsBigDecimal( parametros, "empresa" );
			String dtInicio = StringUtils.getNullAsEmpty( XMLUtils.getAttributeAsString( parametros, "dtInicio" ) );
			String dtFim = StringUtils.getNullAsEmpty( XMLUtils.getAttributeAsString( parametros, "dtFim" ) );

			BigDecimal pgInicial = XMLUtils.getAttributeAsBigDecimalOrZero( parametros, "paginaInicial" );
			BigDecimal livro = XMLUtils.getAttributeAsBigDecimalOrZero( parametros, "livro" );
			boolean prestado = XMLUtils.getAttributeAsBoolean( parametros, "prestado" );
			boolean gravaPagFinal = XMLUtils.getAttributeAsBoolean( parametros, "gravaPagFinal" );
			boolean imprimeCanceladas = XMLUtils.getAttributeAsBoolean( parametros, "imprimeCanceladas" );

			// An unknown company yields null, which is rejected before any template is read or
			// filled.
			ConfiguracaoEmpresa configuracaoEmpresa = getConfiguracaoEmpresa( empresa );
			if ( configuracaoEmpresa == null )
			{
				throw new IllegalArgumentException( "Empresa não encontrada: " + empresa );
			}

			Map<String, Object> parametrosRelatorio = new HashMap<String, Object>();

			parametrosRelatorio.put( "RAZAO", configuracaoEmpresa.razaoSocial );
			parametrosRelatorio.put( "INS_ESTADUAL", configuracaoEmpresa.ie );
			parametrosRelatorio.put( "CNPJ", configuracaoEmpresa.cgc );
			parametrosRelatorio.put( "INS_MUNICIPAL", configuracaoEmpresa.inscMunicipal );

			parametrosRelatorio.put( "DT_INICIO", sdf.parse( dtInicio ) );
			parametrosRelatorio.put( "DT_FIM", sdf.parse( dtFim ) );

			parametrosRelatorio.put( "CODEMP", empresa );

			parametrosRelatorio.put( "PG_INICIAL", pgInicial.intValue() );
			// A true "prestado" flag is passed to the templates as ENTSAI "S", a false one as "E".
			if ( prestado )
			{
				parametrosRelatorio.put( "ENTSAI", "S" );
			}
			else
			{
				parametrosRelatorio.put( "ENTSAI", "E" );
			}
			parametrosRelatorio.put( "CANCELADAS", imprimeCanceladas );
			parametrosRelatorio.put( "RAMO_ATIVIDADE", configuracaoEmpresa.ramoAtividade );

			parametrosRelatorio.put( "LIVRO", livro.intValue() );
			parametrosRelatorio.put( "WORK_DIR", "" );

			// Report templates are cached in the servlet context under the class name
			String chaveServletContext = this.getClass().getName();

			@SuppressWarnings( "unchecked" )
			Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext()
			        .getAttribute( chaveServletContext );

			// The first call reads both templates from the web application resources and keeps the
			// list in the servlet context, and later calls reuse those bytes. The key is the
			// runtime class name, so the Session subclass gets its own entry.
			if ( colecaoArquivos == null )
			{
				String dirRelatorios = "WEB-INF/resources/report/registroServico/";

				colecaoArquivos = new ArrayList<byte[]>();

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(), dirRelatorios + "registroISS.jrxml" ) );

				colecaoArquivos.add( FileUtils.lerRecurso( ctx.getServletContext(), dirRelatorios + "registroISS_resumo.jrxml" ) );

				ctx.getServletContext().setAttribute( chaveServletContext, colecaoArquivos );
			}

			Report report = Report.load( colecaoArquivos );

			// With virtualization on, the filled report is held as virtual data, which is where
			// getFileReport takes the file from below.
			report.setUseVirtualization( true );
			report.getVirtualData().setNomeVisualizacao( "RegistroServico" );

			report.fill( parametrosRelatorio, jdbc.getConnection() );


			SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();
			// This starts one below the requested first page, so adding the page count gives the
			// last printed page: first page 10 and a 5-page PDF give 9 + 5 = 14.
			int ultimaPagina = pgInicial.intValue() - 1;

			if ( gravaPagFinal )
			{
				ultimaPagina += calculaQuantidadePaginas( arquivoRelatorio.get() );

				salvaUltimaPagina( empresa, new BigDecimal( ultimaPagina ) );

				// After 14 is saved, the returned PAGINA becomes 15. Without gravaPagFinal nothing
				// is written and PAGINA echoes the requested first page.
				pgInicial = new BigDecimal( ultimaPagina ).add( BigDecimal.ONE );
			}

			String chave = "registro_servico_" + UIDGenerator.getNextID();
			// The file goes into the parent session, and the returned key is what a later request
			// uses to fetch it. The UID keeps reports generated in the same session from sharing a
			// key.
			HttpSession httpSessionPai = MGESession.getSessaoPai( ctx.getHttpRequest().getSession() );
			httpSessionPai.setAttribute( chave, arquivoRelatorio );

			ctx.getBodyElement().setAttribute( "chave", chave );
			ctx.getBodyElement().setAttribute( "PAGINA", pgInicial.intValue() + "" );
		}
		catch ( Exception e )
		{
			// Any failure, parse errors included, is rethrown as MGEModelException, while finally
			// still closes the JDBC and Jape sessions.
			MGEModelException.throwMe( e );
		}
		finally
		{
			JdbcWrapper.closeSession( jdbc );
			JapeSession.close( hnd );
		}
	}

	/**
	 * Holds the company columns read by getConfiguracaoEmpresa, which is the only code that fills
	 * it.
	 */
	class ConfiguracaoEmpresa
	{
		int ultimaPagina;
		String nomefantasia;
		String cgc;
		String ie;
		String telefone;
		String inscMunicipal;
		String razaoSocial;
		String ramoAtividade;
	}

	/**
	 * Runs the query loaded from RegistroServicoSP_queryEmpresa.sql beside this class, with CODEMP
	 * bound as text. It copies only the first row and returns null when no row matches.
	 */
	private ConfiguracaoEmpresa getConfiguracaoEmpresa( BigDecimal codEmp ) throws Exception
	{
		JapeSession.SessionHandle hdn = null;
		JdbcWrapper jdbc = null;

		ConfiguracaoEmpresa configuracaoEmpresa = null;
		NativeSql query = null;

		try
		{
			hdn = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			query = new NativeSql( jdbc );

			query.loadSql( this.getClass(), "RegistroServicoSP_queryEmpresa.sql" );
			query.setNamedParameter( "CODEMP", codEmp.toString() );
			ResultSet rs = query.executeQuery();

			if ( rs.next() )
			{
				configuracaoEmpresa = new ConfiguracaoEmpresa();

				configuracaoEmpresa.cgc = rs.getString( "CGC" );
				configuracaoEmpresa.ie = rs.getString( "INSCESTAD" );
				configuracaoEmpresa.inscMunicipal = rs.getString( "INSCMUN" );
				configuracaoEmpresa.nomefantasia = rs.getString( "NOMEFANTASIA" );
				configuracaoEmpresa.ramoAtividade = rs.getString( "RAMOATIV" );
				configuracaoEmpresa.razaoSocial = rs.getString( "RAZAOSOCIAL" );
				configuracaoEmpresa.telefone = rs.getString( "TELEFONE" );
			}
		}
		catch ( Exception e )
		{
			MGEModelException.throwMe( e );
		}
		finally
		{
			NativeSql.releaseResources( query );
			JdbcWrapper.closeSession( jdbc );
			JapeSession.close( hdn );
		}
		return configuracaoEmpresa;
	}

	/**
	 * Answers with PAGINA equal to the stored ULTPAGLIVISS plus one, where a missing row or a null
	 * column counts as zero. A company never printed therefore starts at 1, and one that stopped
	 * at 14 resumes at 15. "empresa" is read as optional here.
	 */
	public void getPaginaInicial( ServiceContext ctx ) throws Exception
	{
		Element parametros = XMLUtils.getRequiredChild( ctx.getRequestBody(), "parametro" );

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal( parametros, "empresa" );
		Element resposta = new Element( "resposta" );

		BigDecimal ultPag = BigDecimal.ZERO;
		NativeSql query = null;

		try
		{
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			query = new NativeSql( jdbc );

			query.appendSql( "SELECT ULTPAGLIVISS" );
			query.appendSql( " FROM TGFEMP" );
			query.appendSql( " WHERE CODEMP = :CODEMP" );
			query.setNamedParameter( "CODEMP", codEmp );
			ResultSet rs = query.executeQuery();

			if ( rs.next() )
			{
				ultPag = BigDecimalUtil.getValueOrZero( rs.getBigDecimal( "ULTPAGLIVISS" ) );

			}
		}
		catch ( Exception e )
		{
			MGEModelException.throwMe( e );
		}
		finally
		{
			NativeSql.releaseResources( query );
			JdbcWrapper.closeSession( jdbc );
			JapeSession.close( hnd );
		}

		// The response is built after finally, so the sessions are already closed when it is
		// written.
		XMLUtils.addContentElement( resposta, "PAGINA", ultPag.add( BigDecimal.ONE ) );
		ctx.getBodyElement().addContent( resposta );
	}

	/**
	 * Stores the last printed page for the company and is called by visualizarRelatorio when
	 * gravaPagFinal is set. Exceptions reach the caller unwrapped, while the statement and session
	 * are released even on failure.
	 */
	public void salvaUltimaPagina( BigDecimal empresa, BigDecimal paginaFinal ) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		PreparedStatement ps = null;
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();

			StringBuffer buf = new StringBuffer( "UPDATE TGFEMP SET ULTPAGLIVISS = :PAGINA WHERE CODEMP = :CODEMP" );

			ps = jdbcWrapper.getPreparedStatement( buf.toString() );
			ps.setBigDecimal( 1, paginaFinal );
			ps.setBigDecimal( 2, empresa );
			ps.executeUpdate();
		}
		finally
		{
			PersistenceHelper.releaseResources( ps );
			if ( jdbcWrapper != null )
			{
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Parses the generated bytes as a PDF with PdfReader and returns its page count. Bytes that
	 * are not a readable PDF raise IOException.
	 */
	private int calculaQuantidadePaginas( byte[] relatorio ) throws IOException
	{
		int qtPaginas = 0;

		PdfReader pdfReader = new PdfReader( relatorio );

		qtPaginas = pdfReader.getNumberOfPages();

		return qtPaginas;
	}

	/**
	 * The container lifecycle callbacks have no work here, and setSessionContext does not keep the
	 * context.
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
	}

	public void setSessionContext( SessionContext ctx ) throws EJBException, RemoteException
	{
	}

}
