/*
 * Runs EFD-Reinf operations and packs stored event XML into a zip for download. Five methods share
 * one shape: open a JapeSession, build an EfdReinfService over the DWF entity facade and the
 * request context, delegate one call, and close the session in finally. baixarXmlEventos reads a
 * JSON request and queries one row per listed event. It turns the chosen XML columns into zip
 * entries through getZipEntryInfo and stores the zip in the parent HTTP session under a key
 * returned in the response. The context field set by setSessionContext feeds the rolling-back
 * error path.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livrefd.reinf.EfdReinfService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.ZipUtils;

import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.jdom.Element;

public class EfdReinfSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 7246224449328554254L;

	/**
	 * Values of the request's "tipo" field. E, R, C and RC also pick the file name prefix in
	 * getZipEntryInfo, while A, EF, CF and AF only choose combinations of those four kinds.
	 */
	public static final String XML_ENVIO = "E";
	public static final String XML_RETORNO = "R";
	public static final String XML_ENVIO_RETORNO = "A";
	public static final String XML_CONSULTA = "C";
	public static final String XML_RETORNO_CONSULTA = "RC";
	public static final String XML_ENVIO_FECHAMENTO = "EF";
	public static final String XML_CONSULTA_FECHAMENTO = "CF";
	public static final String XML_ENVIO_CONSULTA_FECHAMENTO = "AF";
	/**
	 * Both tables skip the CHAVE filter, and only TRIFEP gets its XMLCONSULTA and
	 * XMLRETORNOCONSULTA columns selected and read.
	 */
	public static final String TABELA_REABERTURA = "TRIREP";
	public static final String TABELA_FECHAMENTO = "TRIFEP";
	
	/**
	 * Passes the open session handle to the service. Failures go through
	 * MGEModelException.throwMe, not through the rolling-back path used by the send, close and
	 * reopen methods.
	 */
	public void gerarEventos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			EfdReinfService reinfService = new EfdReinfService(entityFacade, ctx);
			reinfService.gerarEventos(hnd);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// hnd is still null here if JapeSession.open threw.
			JapeSession.close(hnd);
		}
	}

	public void enviarEventos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			EfdReinfService reinfService = new EfdReinfService(entityFacade, ctx);
			reinfService.enviarEventos();
		} catch (Exception e) {
			// Relies on the context stored by setSessionContext, so that method must have run
			// before an error reaches this line.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same shape as enviarEventos, but delegates to fecharReferencia; the service gets no session
	 * handle.
	 */
	public void fecharReferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			EfdReinfService reinfService = new EfdReinfService(entityFacade, ctx);
			reinfService.fecharReferencia();
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void reabrirReferencia(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			EfdReinfService reinfService = new EfdReinfService(entityFacade, ctx);
			reinfService.reabrirReferencia();
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Like gerarEventos, it hands the session handle to the service and reports errors with
	 * throwMe.
	 */
	public void validarIntegridade(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

			EfdReinfService reinfService = new EfdReinfService(entityFacade, ctx);
			reinfService.validarIntegridade(hnd);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	
	/**
	 * Expects a JSON body with tipo, nomeTabela and the array eventosParaDownload. Each object in
	 * the array carries CODEMP, DTREF, TPAMB, SEQUENCIA and, outside TRIREP and TRIFEP, CHAVE.
	 * Each event's first matching row adds between zero and four zip entries.
	 */
	public void baixarXmlEventos(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = entityFacade.getJdbcWrapper();
			// The JDBC session opened here is closed in the outer finally, after the inner finally
			// has released the statement.
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String tipo = requestBody.get("tipo").getAsString();
			String nomeTabela = requestBody.get("nomeTabela").getAsString();
			JsonArray eventosParaDownload = requestBody.getAsJsonArray("eventosParaDownload");
			
			NativeSql sqlXMLDownload = null;
			ResultSet rsetXMLDownload = null;
			
			// Holds one entry per non-empty XML kept and is checked for emptiness after the loop.
			Collection<ZipUtils.ZipEntryInfo> entryList = new ArrayList<ZipUtils.ZipEntryInfo>();
			
			try {
				// With an empty array no SQL is built, and the method falls through to the
				// "nothing found" exception.
				if (eventosParaDownload.size() > 0) {
					// o nome da tabela vem da requisição e é concatenado ao SQL
					if (!nomeTabela.matches("[A-Za-z0-9_]+")) {
						throw new Exception("Nome de tabela inválido: " + nomeTabela + ". Verifique!");
					}

					sqlXMLDownload = new NativeSql(jdbc);
					sqlXMLDownload.appendSql("SELECT XMLEVENTO, ");
					sqlXMLDownload.appendSql("       XMLRETORNO, ");
					
					// The consultation columns must be selected under the same TRIFEP test that
					// later reads them from the result set.
					if (TABELA_FECHAMENTO.equals(nomeTabela)) {
						sqlXMLDownload.appendSql("       XMLCONSULTA, ");
						sqlXMLDownload.appendSql("       XMLRETORNOCONSULTA, ");
					}
					
					sqlXMLDownload.appendSql("       IDEVENTO ");
					sqlXMLDownload.appendSql("FROM " + nomeTabela + " ");

					sqlXMLDownload.appendSql("WHERE CODEMP = :CODEMP ");
					sqlXMLDownload.appendSql("\t AND DTREF = :DTREF ");
					sqlXMLDownload.appendSql("\t AND TPAMB = :TPAMB ");
					sqlXMLDownload.appendSql("\t AND SEQUENCIA = :SEQUENCIA ");
					// This CHAVE filter and its parameter binding inside the loop use the same
					// table test and must change together, or the SQL and its parameters would no
					// longer match.
					if (!Arrays.asList(TABELA_REABERTURA, TABELA_FECHAMENTO).contains(nomeTabela)) {
						sqlXMLDownload.appendSql("\t AND CHAVE = :CHAVE ");
					}
										
					// One statement serves every event, with its named parameters rebound on each
					// pass.
					sqlXMLDownload.setReuseStatements(true);
					
					List<JsonObject> listEventosParaDownload = JsonUtils.getJsonObjectList(eventosParaDownload);
					
					for (JsonObject eventoParaDownload : listEventosParaDownload) {
						sqlXMLDownload.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(eventoParaDownload, "CODEMP"));
						sqlXMLDownload.setNamedParameter("DTREF", JsonUtils.getTimestamp(eventoParaDownload, "DTREF"));
						sqlXMLDownload.setNamedParameter("TPAMB", JsonUtils.getString(eventoParaDownload, "TPAMB"));
						sqlXMLDownload.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(eventoParaDownload, "SEQUENCIA"));
						
						if (!Arrays.asList(TABELA_REABERTURA, TABELA_FECHAMENTO).contains(nomeTabela)) {
							sqlXMLDownload.setNamedParameter("CHAVE", JsonUtils.getString(eventoParaDownload, "CHAVE"));
						}

						// Only the first row is read; any further rows matching the same key are
						// ignored.
						rsetXMLDownload = sqlXMLDownload.executeQuery();
						
						if (rsetXMLDownload.next()) {
							// A null CLOB becomes an empty string, so the checks below treat a
							// missing column the same as empty content.
							String xmlEnvio = rsetXMLDownload.getClob("XMLEVENTO") == null ? "" : IOUtils.toString(rsetXMLDownload.getClob("XMLEVENTO").getCharacterStream());
							String xmlRetorno = rsetXMLDownload.getClob("XMLRETORNO") == null ? "" : IOUtils.toString(rsetXMLDownload.getClob("XMLRETORNO").getCharacterStream());
							
							// These stay empty for every table but TRIFEP. CF on such a table then
							// skips every row, and AF adds only send and return files.
							String xmlConsulta = "";
							String xmlRetornoConsulta = "";
							if (TABELA_FECHAMENTO.equals(nomeTabela)) {
								xmlConsulta = rsetXMLDownload.getClob("XMLCONSULTA") == null ? "" : IOUtils.toString(rsetXMLDownload.getClob("XMLCONSULTA").getCharacterStream());
								xmlRetornoConsulta = rsetXMLDownload.getClob("XMLRETORNOCONSULTA") == null ? "" : IOUtils.toString(rsetXMLDownload.getClob("XMLRETORNOCONSULTA").getCharacterStream());
							}
							
							// The base is IDEVENTO (empty when null) followed by a new generated
							// ID, shared by all entries of this row. For example, tipo A gives
							// Envio_<base>.xml and Retorno_<base>.xml.
							String baseNomeArquivo = StringUtils.getNullAsEmpty(rsetXMLDownload.getString("IDEVENTO")) + UIDGenerator.getNextID().toUpperCase();
							
							// tipo is only checked once a row is found. If no event matches any
							// row, an unknown tipo goes unreported and the empty-list exception is
							// raised instead.
							if (XML_ENVIO.equals(tipo)) {

								if (StringUtils.isEmpty(xmlEnvio)) {
									// An event lacking the requested XML is skipped rather than
									// failing the whole download.
									continue;
								}

								entryList.add(getZipEntryInfo(baseNomeArquivo, xmlEnvio, XML_ENVIO));
							} else if (XML_RETORNO.equals(tipo)) {

								if (StringUtils.isEmpty(xmlRetorno)) {
									continue;
								}

								entryList.add(getZipEntryInfo(baseNomeArquivo, xmlRetorno, XML_RETORNO));
							} else if (XML_ENVIO_RETORNO.equals(tipo)) {

								// A keeps whichever of the two XMLs exists and skips the event
								// only when both are empty.
								if (StringUtils.isEmpty(xmlEnvio) && StringUtils.isEmpty(xmlRetorno)) {
									continue;
								}

								if (StringUtils.isNotEmpty(xmlEnvio)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlEnvio, XML_ENVIO));
								}

								if (StringUtils.isNotEmpty(xmlRetorno)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlRetorno, XML_RETORNO));
								}
							} else if (XML_ENVIO_FECHAMENTO.equals(tipo)) {

								// EF builds exactly the same entries as A.
								if (StringUtils.isEmpty(xmlEnvio) && StringUtils.isEmpty(xmlRetorno)) {
									continue;
								}

								if (StringUtils.isNotEmpty(xmlEnvio)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlEnvio, XML_ENVIO));
								}

								if (StringUtils.isNotEmpty(xmlRetorno)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlRetorno, XML_RETORNO));
								}
							} else if (XML_CONSULTA_FECHAMENTO.equals(tipo)) {

								// CF uses the consultation pair, named with the C and RC prefixes.
								if (StringUtils.isEmpty(xmlConsulta) && StringUtils.isEmpty(xmlRetornoConsulta)) {
									continue;
								}

								if (StringUtils.isNotEmpty(xmlConsulta)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlConsulta, XML_CONSULTA));
								}

								if (StringUtils.isNotEmpty(xmlRetornoConsulta)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlRetornoConsulta, XML_RETORNO_CONSULTA));
								}
							} else if (XML_ENVIO_CONSULTA_FECHAMENTO.equals(tipo)) {

								// AF skips only when all four XMLs are empty; otherwise it adds
								// each non-empty one, up to four entries for the row.
								if (StringUtils.isEmpty(xmlEnvio) && StringUtils.isEmpty(xmlRetorno)
										&& StringUtils.isEmpty(xmlConsulta) && StringUtils.isEmpty(xmlRetornoConsulta)) {
									continue;
								}

								if (StringUtils.isNotEmpty(xmlEnvio)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlEnvio, XML_ENVIO));
								}

								if (StringUtils.isNotEmpty(xmlRetorno)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlRetorno, XML_RETORNO));
								}
								
								if (StringUtils.isNotEmpty(xmlConsulta)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlConsulta, XML_CONSULTA));
								}

								if (StringUtils.isNotEmpty(xmlRetornoConsulta)) {
									entryList.add(getZipEntryInfo(baseNomeArquivo, xmlRetornoConsulta, XML_RETORNO_CONSULTA));
								}
							} else {
								throw new Exception("Tipo informado para download de XML inválido. Tipo: " + tipo + ". Verifique!");
							}
						}
						
						rsetXMLDownload.close();
					}
				}
			} finally {
				// Runs on every exit from the block, including the exceptions thrown above; both
				// variables are still null if no query was built.
				NativeSql.releaseResources(sqlXMLDownload);
				JdbcUtils.closeResultSet(rsetXMLDownload);
			}

			if (entryList.isEmpty()) {
				throw new Exception("Não foi encontrado nenhum XML de envio ou de retorno para o(s) registro(s) selecionado(s).");
			}
			
			// A null result is treated as a compression failure and reported with its own message.
			byte[] zipFileContent = ZipUtils.processarZipEntryInfoList(entryList);
			
			if (zipFileContent == null) {
				throw new Exception("Não foi possível compactar o(s) XML do(s) registro(s) selecionado(s)");
			}
			
			// Every zip gets the fixed name XmlEventosReinf.zip; only the session key carries a
			// generated ID.
			SessionFile sessionFile = SessionFile.createSessionFile("XmlEventosReinf.zip", "application/zip", zipFileContent);
			
			String sessionKey = "XmlEventosReinf-" + UIDGenerator.getNextID();

			// The file is stored in the parent session returned by MGESession.getSessaoPai, not in
			// the request's own session, under the key sent back below.
			HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
			httpSessionPai.setAttribute(sessionKey, sessionFile);

			// The response is a single element, <result key="XmlEventosReinf-..."/>.
			Element retElem = new Element("result");
			retElem.setAttribute("key", sessionKey);
			ctx.getBodyElement().addContent(retElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the JDBC session before the Jape session, the reverse of the opening order.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Maps E, R, C or RC to a file name prefix and throws on any other tipo. For example, base
	 * "ID1X" with R gives Retorno_ID1X.xml. The base is trimmed first, and String.getBytes turns
	 * the XML into bytes with the platform default charset.
	 */
	private ZipUtils.ZipEntryInfo getZipEntryInfo(String baseNomeArquivo, String xml, String tipo) throws Exception {
		String nomeArquivo = "";
		
		if (XML_ENVIO.equals(tipo)) {
			nomeArquivo = "Envio_" + baseNomeArquivo.trim() + ".xml";
		} else if (XML_RETORNO.equals(tipo)) {
			nomeArquivo = "Retorno_" + baseNomeArquivo.trim() + ".xml";
		} else if (XML_CONSULTA.equals(tipo)) {
			nomeArquivo = "Consulta_" + baseNomeArquivo.trim() + ".xml";
		} else if (XML_RETORNO_CONSULTA.equals(tipo)) {
			nomeArquivo = "RetornoConsulta_" + baseNomeArquivo.trim() + ".xml";
		} else {
			throw new Exception("Tipo informado para download de XML inválido. Tipo: " + tipo + ". Verifique!");
		}
		
		return new ZipUtils.ZipEntryInfo(new ZipEntry(nomeArquivo), xml.getBytes());
	}
	
	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		// Stores the context used by the rolling-back error path of enviarEventos,
		// fecharReferencia and reabrirReferencia.
		context = ctx;
	}
}
