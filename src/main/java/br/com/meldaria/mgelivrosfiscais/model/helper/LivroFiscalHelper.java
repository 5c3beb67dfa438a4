/*
 * Generates fiscal book data for each company allowed to produce it, then records the outcome on
 * the scheduling row. processa opens a session and runs the per-company loop inside one
 * transaction. On success, gravaHistoricoDeSucesso stores summed counts and messages. On failure,
 * a second transaction runs gravaHistoricoDeErro, which stores the error text and zeroed counts
 * and may queue an email through enviarEmail. Both history methods rewrite the "result" element of
 * the row's CONFIG XML and its INFO text, and do nothing when no schedule number is set.
 */
package br.com.meldaria.mgelivrosfiscais.model.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.bean.ResultBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuger.LivUGerService;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class LivroFiscalHelper {

	

	/**
	 * Any exception, including a null configuration, leads to error history (only once a session
	 * exists) and is rethrown through MGEModelException.throwMe.
	 */
	public Element processa(final ConfiguracaoLiv configLIV, MonitorLiv.JobInfo infoAgen) throws Exception {

		// Held in a final local so the anonymous error block in the catch can reference it.
		final MonitorLiv.JobInfo errorInfo = infoAgen;

		EntityDAO livDAO;
		JapeSession.SessionHandle hnd = null;
		Element resElement = null;
		try {
			if (configLIV == null) {
				throw new Exception("Erro interno ConfiguracaoLiv está nulo!");
			}
			hnd = JapeSession.open();
			hnd.setFindersMaxRows(-1);
			livDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("MovimentoLivroFiscal");
			// Disables PROPAGATE_UPDATE_TO_LOADED_VOS for the MovimentoLivroFiscal entity in this
			// session before the transaction block starts.
			JapeSession.getCurrentSession().setRuntimeConfig(livDAO.getEntity().getFullName(),
					"PROPAGATE_UPDATE_TO_LOADED_VOS", Boolean.FALSE);

			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					EntityFacade entityFacade = null;
					JdbcWrapper jdbc = null;
					FinderWrapper finderWrapper = null;
					try {

						// Receives one ResultBean per company that finished or failed without
						// propagating; it stays empty only when the finder returned no company.
						ArrayList<ResultBean> results = new ArrayList<ResultBean>();
						ResultBean result = null;
						entityFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = entityFacade.getJdbcWrapper();
						jdbc.openSession();

						// A single bean is shared by all companies; each field set below is
						// reassigned on every iteration, so none of them carries over from the
						// previous company.
						LivGerSPBean bean = new LivGerSPBean();

						// Procura as Empresas que pode processar o LIV
						if (configLIV.getEmpresa().compareTo(BigDecimal.ZERO) == 0) {
							// A company code of zero selects every company flagged GERARLIVROS =
							// 'S'.
							finderWrapper = new FinderWrapper("EmpresaFinanceiro", "GERARLIVROS = 'S'");
						} else {
							finderWrapper = new FinderWrapper("EmpresaFinanceiro", "GERARLIVROS = 'S' AND CODEMP = ?",
									configLIV.getEmpresa());
						}
						// Ordering by CODEMP fixes the processing order and so decides which
						// company is last, which matters for error propagation below.
						finderWrapper.setOrderBy("this.CODEMP");

						Collection<DynamicVO> empresasVOs = entityFacade.findByDynamicFinderAsVO(finderWrapper);
						DynamicVO empresaVO = null;
						BigDecimal codEmpVO;

						// Fazendo LIV para cada Empresa q pode processar o
						// mesmo
						Iterator<DynamicVO> itr = empresasVOs.iterator();
						while (itr.hasNext()) {
							empresaVO = itr.next();
							result = new ResultBean();

							codEmpVO = empresaVO.asBigDecimal("CODEMP");
							bean.setCod_empresa(codEmpVO);
							// The configured destination wins unless it is zero; for example
							// EmpDestino 0 while processing company 5 gives destination 5.
							bean.setCod_empresa_dest((configLIV.getEmpDestino().compareTo(BigDecimal.ZERO) != 0)
									? configLIV.getEmpDestino()
									: codEmpVO);
							bean.setNunota(configLIV.getNroUnico());
							bean.setNota_entrada(configLIV.isEntradas());
							bean.setNota_saida(configLIV.isSaidas());
							bean.setNota_Transferencia(configLIV.isTransf());
							bean.setData_inicio(configLIV.getDataInicial());
							bean.setData_final(configLIV.getDataFinal());
							bean.setCod_usuario(configLIV.getCodUsu());
							bean.setConfirmaIPIMarcDesmarc(configLIV.isConfirma());
							LivUGerService service = new LivUGerService(jdbc, EntityFacadeFactory.getDWFFacade(),
									bean);

							result.addMsg("\n\nEmpresa " + codEmpVO + " - "
									+ empresaVO.asString("Empresa.RAZAOSOCIAL") + "\n");

							try {

								// The four steps run in this fixed order. Each one sets its flag
								// and the job status before it runs, and its flag is cleared only
								// when the step returns normally.
								if (configLIV.isGerarNotas()) {
									MonitorLiv.getCurrentJobInfo().setStatusNotas(true);
									MonitorLiv.getCurrentJobInfo().setStatusLiv(StatusJob.NOTA);
									service.gerarNotas(bean, result);
									MonitorLiv.getCurrentJobInfo().setStatusNotas(false);
								}

								if (configLIV.isGerarCanceladas()) {
									MonitorLiv.getCurrentJobInfo().setStatusCanceladas(true);
									MonitorLiv.getCurrentJobInfo().setStatusLiv(StatusJob.CANCELADAS);
									service.gerarCanceladas(bean, result);
									MonitorLiv.getCurrentJobInfo().setStatusCanceladas(false);
								}

								if (configLIV.isGerarFinanceiro()) {
									MonitorLiv.getCurrentJobInfo().setStatusFinanceiro(true);
									MonitorLiv.getCurrentJobInfo().setStatusLiv(StatusJob.FINANCEIRO);
									service.gerarFinanceiro(bean, result);
									MonitorLiv.getCurrentJobInfo().setStatusFinanceiro(false);
								}

								if (configLIV.isGerarReducaoZ()) {
									MonitorLiv.getCurrentJobInfo().setStatusReducaoZ(true);
									MonitorLiv.getCurrentJobInfo().setStatusLiv(StatusJob.REDZ);
									service.gerarReducaoZ(bean, result);
									MonitorLiv.getCurrentJobInfo().setStatusReducaoZ(false);
								}

							} catch (Exception e) {
								// With companies 1, 2 and 3, a failure on 2 is written into its
								// messages and 3 still runs. A failure on 3 is rethrown, so its
								// result is not added and success history is not written.
								if (!itr.hasNext()) {
									// Propaga o erro somente na ultima empresa
									throw e;
								} else {
									// Nas demais empresas o erro e registrado
									// na mensagem e a geracao continua
									result.addMsg("\nERRO NA GERAÇÃO! \nDetalhes: " + e.getMessage());
								}
							}
							results.add(result);
						}

						if (results.isEmpty()) {
							throw new Exception("Não foi definido uma empresa que gere livro!");
						}

						// Runs inside the same transaction as the generation.
						gravaHistoricoDeSucesso(results, configLIV);

					} finally {
						// Closes the JDBC session even when a company's error was rethrown.
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (final Exception e) {

			// The handle is null only when the failure happened before JapeSession.open returned,
			// such as a null configuration; then no history is written.
			if (hnd != null) {
				hnd.execWithTX(new JapeSession.TXBlock() {

					@Override
					public void doWithTx() throws Exception {

						gravaHistoricoDeErro(e, errorInfo, configLIV);
					}
				});
			}
			MGEModelException.throwMe(e);

		} finally {
			// Runs on both success and failure, after any error history has been written.
			FormulaHelper.clearCache();
			JapeSession.close(hnd);
		}

		return resElement;
	}

	/**
	 * Builds the INFO text from any earlier job info plus the message, and adds the stack trace
	 * unless the job was canceled. It then replaces the CONFIG result counts with zeros, saves the
	 * row and may queue an email.
	 */
	private void gravaHistoricoDeErro(Exception e, MonitorLiv.JobInfo infoAgen, ConfiguracaoLiv configLIV)
			throws Exception {
		if (configLIV.getNuAgendamento() == null) {
			return;
		}
		PersistentLocalEntity persistentLocalEntity = null;
		DynamicVO dynamicVO = null;
		StackTraceElement[] stackElement = e.getStackTrace();
		StringBuffer stackBuf = new StringBuffer();
		String message = e.getMessage();
		// The confirmation message is exposed only for manual runs whose error mentions the IPI
		// parameters; otherwise it is cleared.
		if (configLIV.isManual() && message != null && message.contains("Parâmetros de IPI Indústria")) {
			infoAgen.setMsgConfirm(message);
		} else {
			infoAgen.setMsgConfirm("");
		}
		String titleError = "";

		// For a canceled job the message gets no title and no stack trace is appended below.
		if (!infoAgen.isCanceled()) {
			titleError = "Mensagem de erro: \n";
		}

		// Earlier info is kept and the message is appended after it, both in the buffer and on the
		// job info. A null message leaves the job info unchanged.
		if (!StringUtils.isEmpty(infoAgen.getInfo())) {
			stackBuf.append(infoAgen.getInfo()).append("\n\n")
					.append(message == null ? "" : titleError + message).append("\n\n");
			infoAgen.setInfo(message == null ? infoAgen.getInfo() : infoAgen.getInfo() + "\n\n" + message);
		} else {
			stackBuf.append(message == null ? "" : titleError + message).append("\n\n");
			infoAgen.setInfo(message);
		}

		if (!infoAgen.isCanceled()) {
			for (int i = 0; i < stackElement.length; i++) {
				stackBuf.append(stackElement[i].toString()).append("\n");
			}
		}

		Element rootElem = null;
		try {

			// The schedule row is keyed by number, type and sequence. If it is not found, the
			// FinderException is swallowed and the entity stays null, so nothing is saved and no
			// email is sent.
			persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa",
					new Object[] { configLIV.getNuAgendamento(), configLIV.getTipoAge(), configLIV.getSequencia() });
			dynamicVO = (DynamicVO) persistentLocalEntity.getValueObject();
			char[] c = dynamicVO.asClob("CONFIG");
			Document doc = XMLUtils.buildDocumentFromString(new String(c));
			rootElem = doc.getRootElement();
			Element resultElem = XMLUtils.getChild(rootElem, "result");
			if (resultElem != null) {
				XMLUtils.removeChildIgnoringNameSpace(rootElem, "result");
			}

			// Rebuilt with four zero counts, so a failed run never shows totals from a previous
			// run.
			resultElem = new Element("result");
			XMLUtils.addContentElement(resultElem, "notas", BigDecimal.ZERO);
			XMLUtils.addContentElement(resultElem, "canceladas", BigDecimal.ZERO);
			XMLUtils.addContentElement(resultElem, "financeiros", BigDecimal.ZERO);
			XMLUtils.addContentElement(resultElem, "reducoesz", BigDecimal.ZERO);
			rootElem.addContent(resultElem);
		} catch (FinderException ignored) {
		}
		// Saves the text and the rewritten CONFIG, then queues the same text as an email.
		if (persistentLocalEntity != null && stackBuf != null && stackBuf.toString().length() > 0) {
			dynamicVO.setProperty("INFO", stackBuf.toString().toCharArray());
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			dynamicVO.setProperty("CONFIG", xmlOut.outputString(rootElem).toCharArray());
			persistentLocalEntity.setValueObject((EntityVO) dynamicVO);

			enviarEmail("Erro: Agendamento Livros Fiscais", stackBuf.toString().toCharArray(), configLIV);
		}
	}

	/**
	 * Sums the four counts and concatenates the messages of all companies; for example 3 and 2
	 * notes give 5. Stores the totals in place of the old result element.
	 */
	private void gravaHistoricoDeSucesso(ArrayList<ResultBean> results, ConfiguracaoLiv configLIV) throws Exception {
		if (configLIV.getNuAgendamento() == null) {
			return;
		}
		PersistentLocalEntity persistentLocalEntity = null;
		DynamicVO dynamicVO = null;
		Element rootElem = null;
		ResultBean resultTotal = new ResultBean();

		for (ResultBean result : results) {
			resultTotal.setQtdNotas(resultTotal.getQtdNotas().add(result.getQtdNotas()));
			resultTotal.setQtdFinanceiro(resultTotal.getQtdFinanceiro().add(result.getQtdFinanceiro()));
			resultTotal.setQtdCanceladas(resultTotal.getQtdCanceladas().add(result.getQtdCanceladas()));
			resultTotal.setQtdReducaoZ(resultTotal.getQtdReducaoZ().add(result.getQtdReducaoZ()));
			resultTotal.addMsg(result.getConcatMsgs());
		}

		try {

			persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa",
					new Object[] { configLIV.getNuAgendamento(), configLIV.getTipoAge(), configLIV.getSequencia() });
			dynamicVO = (DynamicVO) persistentLocalEntity.getValueObject();
			char[] c = dynamicVO.asClob("CONFIG");
			Document doc = XMLUtils.buildDocumentFromString(new String(c));
			rootElem = doc.getRootElement();
			Element resultElem = XMLUtils.getChild(rootElem, "result");
			if (resultElem != null) {
				XMLUtils.removeChildIgnoringNameSpace(rootElem, "result");
			}
			rootElem.addContent(resultTotal.getQtdsGeradas());
		} catch (FinderException ignored) {
		}

		// Saves only when the row was found and the combined messages are not empty. Each
		// processed company adds a header message, so any processed company satisfies the message
		// test.
		if (persistentLocalEntity != null && resultTotal.getConcatMsgs() != null
				&& resultTotal.getConcatMsgs().length() > 0 && rootElem != null) {
			dynamicVO.setProperty("INFO", resultTotal.getConcatMsgs().toCharArray());
			XMLOutputter xmlOut = new XMLOutputter(Format.getCompactFormat());
			dynamicVO.setProperty("CONFIG", xmlOut.outputString(rootElem).toCharArray());
			persistentLocalEntity.setValueObject((EntityVO) dynamicVO);
		}
	}

	private void enviarEmail(final String assunto, final char[] msgBody, ConfiguracaoLiv configLIV) throws Exception {
		String email = configLIV.getEmail();
		if (configLIV.isManual() == false && email != null && email.indexOf('@') > 0) {
			MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) EntityFacadeFactory.getDWFFacade()
					.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
			filaVO.setCODCON(BigDecimal.ZERO);
			filaVO.setEMAIL(email);
			filaVO.setCODMSG(null);
			filaVO.setSTATUS("Pendente");
			filaVO.setTIPOENVIO("E");
			filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
			filaVO.setMENSAGEM(msgBody);
			filaVO.setASSUNTO(assunto);
			EntityFacadeFactory.getDWFFacade().createEntity("MSDFilaMensagem", (EntityVO) filaVO);
		}
	}
}
