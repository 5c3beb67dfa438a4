/*
 * Session bean behind the fiscal book file screens. It lists the companies flagged for book
 * generation and packages generated files into a zip that is handed back through the HTTP session.
 * getEmpresasGeracaoArquivo reads TGFEMP joined with TSIEMP and writes one empresa element per
 * company into the response body. Both abreArquivo methods build a zip name and ask FileUtils to
 * build the zip, then call finalizarProcessamentoArquivos, which reads the zip from the
 * repository, stores it as a SessionFile under a fresh key and returns that key. Every public
 * method turns failures into MGEModelException.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

/**
 * Stored Procedure de finalizacao da geracao de arquivos dos livros fiscais.
 * 
 */
public class GeracaoArquivoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Date part of the multi-company zip name: day, month and year with no separators.
	 */
	private final SimpleDateFormat formatoddMMyyyy = new SimpleDateFormat("ddMMyyyy");
	/**
	 * Stamp for the multi-selection zip name; that name carries no process id, so this date and
	 * time is its only varying part.
	 */
	private final SimpleDateFormat formatoddMMyyyyHHmmss = new SimpleDateFormat("ddMMyyyy_HHmmss");

	/**
	 * Lists every company with GERARLIVROS = 'S' as an empresa element with CODEMP, NOMEFANTASIA
	 * and GERARARQUIVO set to false, so the client starts with none selected; it throws when no
	 * company qualifies.
	 */
	public void getEmpresasGeracaoArquivo(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sqlEmpresas = null;
			ResultSet rsetEmpresa = null;
			Element empresasElement = new Element("empresas");

			try {
				sqlEmpresas = new NativeSql(jdbc);

				sqlEmpresas.appendSql("SELECT EMP.CODEMP, ");
				sqlEmpresas.appendSql("		  IEMP.NOMEFANTASIA ");
				sqlEmpresas.appendSql("FROM TGFEMP EMP ");
				sqlEmpresas.appendSql("		INNER JOIN TSIEMP IEMP ON IEMP.CODEMP = EMP.CODEMP ");
				sqlEmpresas.appendSql("WHERE EMP.GERARLIVROS = 'S' ");

				// Scrollable so that the cursor can be rewound with beforeFirst after the
				// emptiness probe below.
				sqlEmpresas.setScrollableResult(true);

				rsetEmpresa = sqlEmpresas.executeQuery();

				// Sem empresas configuradas
				if (!rsetEmpresa.next()) {
					// An empty result is an error, so the response never carries an empty empresas
					// element.
					throw new Exception("Não existem empresas configuradas para geração do livro fiscal. Verifique nas preferências da empresa!");
				}

				// The probe consumed the first row; rewinding keeps the loop from skipping it.
				rsetEmpresa.beforeFirst();
				while (rsetEmpresa.next()) {
					Element empresaElement = new Element("empresa");
					XMLUtils.addAttributeElement(empresaElement, "CODEMP", rsetEmpresa.getBigDecimal("CODEMP"));
					XMLUtils.addAttributeElement(empresaElement, "NOMEFANTASIA", rsetEmpresa.getString("NOMEFANTASIA"));
					XMLUtils.addAttributeElement(empresaElement, "GERARARQUIVO", false);
					empresasElement.addContent(empresaElement);
				}

			} finally {
				NativeSql.releaseResources(sqlEmpresas);
				JdbcUtils.closeResultSet(rsetEmpresa);
			}

			// Added to the body only after the cursor and statement are released; an exception
			// skips it entirely.
			ctx.getBodyElement().addContent(empresasElement);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the JDBC session before the Jape session, the reverse of the order they were
			// opened in.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Expects params with idProc, type and path. For example, type SPED and idProc 42 give
	 * SPED_<today as ddMMyyyy>_42.zip, built from that process's files.
	 */
	public void abreArquivoMultiEmpresa(ServiceContext ctx) throws MGEModelException {

		try {
			Element params = ctx.getRequestBody().getChild("params");

			String idProc = XMLUtils.getAttributeAsString(params, "idProc");
			String type = XMLUtils.getAttributeAsString(params, "type");
			String pathBase = XMLUtils.getAttributeAsString(params, "path");

			String nomeArquivo = type + "_" + formatoddMMyyyy.format(TimeUtils.getNow()) + "_" + idProc + ".zip";

			// A false return means nothing was found to zip; it is reported before any repository
			// read.
			if (!FileUtils.zipFilesMultiEmpresa(idProc, type, nomeArquivo)) {
				throw new Exception("Os arquivos gerados não foram encontrados.");
			}

			finalizarProcessamentoArquivos(ctx, params, pathBase, nomeArquivo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

	}

	/**
	 * Zips the files listed as path children of params/arquivos into a time-stamped zip named
	 * after type.
	 */
	public void abreArquivoMultiplaSelecao(ServiceContext ctx) throws MGEModelException {
		try {
			Element params = ctx.getRequestBody().getChild("params");

			String type = XMLUtils.getAttributeAsString(params, "type");
			String pathBase = XMLUtils.getAttributeAsString(params, "path");
			Element arquivos = XMLUtils.getChild(params, "arquivos");
			String nomeArquivo = type + "_" + formatoddMMyyyyHHmmss.format(TimeUtils.getNow()) + ".zip";

			/* ==== Validacoes ==== */

			if (arquivos == null) {
				throw new Exception("Não foi possível resolver a path dos arquivos para os processos selecionados.");
			}

			// A missing arquivos element and an empty path list fail with the same message.
			Collection<String> paths = XMLUtils.getChildrenContentAsStringCollection(arquivos, "path");

			if (paths.isEmpty()) {
				throw new Exception("Não foi possível resolver a path dos arquivos para os processos selecionados.");
			}
			/* ==== Fim Validacoes ==== */

			if (!FileUtils.zipFilesMultiplosArquivos(type, nomeArquivo, paths)) {
				// Raised when FileUtils reports that the zip could not be built from the given
				// paths.
				throw new Exception("Não foi possível baixar os arquivos dos processos selecionados.");
			}

			finalizarProcessamentoArquivos(ctx, params, pathBase, nomeArquivo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Shared tail of both zip methods: pathBase is the repository folder and nomeArquivo is the
	 * zip name.
	 */
	private void finalizarProcessamentoArquivos(ServiceContext ctx, Element params, String pathBase, String nomeArquivo) throws Exception {
		// An absent tipoconteudo defaults to N; the value selects a TSIATA.TIPOCONTEUDO option
		// below.
		String tipoConteudo = (XMLUtils.getAttributeAsString(params, "tipoconteudo") == null) ? "N" : XMLUtils.getAttributeAsString(params, "tipoconteudo");

		// Corrige o nome do arquivo quando vier com o prefixo repo://
		if (nomeArquivo.toUpperCase().startsWith("REPO://")) {
			nomeArquivo = nomeArquivo.substring(7, nomeArquivo.length());
		}

		File arquivo = SWRepositoryUtils.getFile(pathBase + File.separator + nomeArquivo);

		// Disponibiliza o arquivo na sessao pai sob uma chave unica
		String chave = "ARQUIVO" + UIDGenerator.getNextID();
		// The description of the matching option becomes the content type label of the session
		// file.
		FieldOption fo = DataDictionaryUtils.getFieldOptionPorValor("TSIATA", "TIPOCONTEUDO", tipoConteudo);
		// The whole zip is read into memory here.
		SessionFile sessionFile = SessionFile.createSessionFile(arquivo.getName(), fo.getDescription(), org.apache.commons.io.FileUtils.readFileToByteArray(arquivo));
		HttpSession session = ctx.getHttpRequest().getSession();
		// The file is stored on the session returned by MGESession.getSessaoPai rather than on the
		// request's own session, so any reader of the key must look there.
		session = MGESession.getSessaoPai(session);
		session.setAttribute(chave, sessionFile);

		Element chaveAnexo = new Element("chave");
		// The key is the only handle the client gets for the stored file.
		chaveAnexo.setAttribute("valor", chave);

		ctx.getBodyElement().addContent(chaveAnexo);
	}

	/**
	 * Keeps the container's context in the inherited context field.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
}
