/*
 * Session bean that exposes two XML services for LIV-type scheduled tasks: one cancels a running
 * job and schedules its next trigger, the other reports a job's progress. Both read a criterio
 * element carrying NUAGENDAMENTO from the request body, and both run inside a JapeSession that is
 * opened at the start and closed in finally. Progress comes from the in-memory MonitorLiv job info
 * when there is any. Otherwise it is rebuilt from the stored AgendamentoTarefa row, whose CONFIG
 * and INFO clobs supply totals and messages. buildList and buildTipos turn these two sources into
 * the same four-entry tipos list.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Bean implementation da Session EJB AgendamentoLivSP.
 */
public class AgendamentoLivSPBean implements SessionBean
{
    /**
     * Set by the container through setSessionContext and read only by
     * throwsMGEExceptionRollingBack; inside cancelarGeracao the ServiceContext parameter of the
     * same name shadows it.
     */
    private SessionContext ctx;
    /**
     * Per-instance formatters used by getInfoAgendamento: the full timestamp for a live job's
     * start, and the date only for a stored last run or a processing date.
     */
    private SimpleDateFormat dataHoraFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private SimpleDateFormat dataFormat = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Task type that forms the middle part of the AgendamentoTarefa key and is also passed when
     * the next trigger is scheduled.
     */
    private static final String TIPO_AGENDAMENTO = "LIV";
    /**
     * Labels shown in each tipo entry: a live job flag that is true yields EM_ANDAMENTO, and
     * stored results always yield FINALIZADO.
     */
    private static final String EM_ANDAMENTO = "Em andamento";
    private static final String FINALIZADO = "Finalizado";

    /**
     * The container lifecycle callbacks hold no resources, so they are empty.
     */
    public void ejbCreate() throws CreateException {}

    public void ejbActivate() throws EJBException, RemoteException {}

    public void ejbPassivate() throws EJBException, RemoteException {}

    public void ejbRemove() throws EJBException, RemoteException {}
    /**
     * Cancela a geração em andamento do agendamento informado no atributo
     * NUAGENDAMENTO do elemento criterio e agenda o próximo disparo.
     */
    public void cancelarGeracao(ServiceContext ctx) throws MGEModelException {
        // Left null until open succeeds, so the close in finally may receive null.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
            // Cancellation only happens when the monitor returns info for this number; for an
            // unknown number the call does nothing and no next trigger is scheduled.
            MonitorLiv.JobInfo infoAgendamento = MonitorLiv.getInfoJob(nuAgendamento);
            if ( infoAgendamento != null ) {
                infoAgendamento.setCanceled(true);
                if ( infoAgendamento.isCanceled() ) {
                    AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento,
                                                                 TIPO_AGENDAMENTO);
                }
            } 
        } catch (Exception e) {
            // A failure marks the container transaction rollback-only before rethrowing, so a next
            // trigger already scheduled in this call is rolled back along with it.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    /**
     * Retorna as informações do agendamento informado nos atributos
     * NUAGENDAMENTO e SEQUENCIA do elemento criterio.
     */
    public void getInfoAgendamento(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        PersistentLocalEntity persistentLocalEntity = null;

        try {
            hnd = JapeSession.open();
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal nuAgendamento = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "NUAGENDAMENTO");
            // SEQUENCIA is only needed for the stored-row lookup, but it is required on every
            // request.
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "SEQUENCIA");
            MonitorLiv.JobInfo infoAgendamento = MonitorLiv.getInfoJob(nuAgendamento);
            Element infoAgendamentoEl = new Element("infoAgendamento");
            String msgConfirm = "";
            // A live job is reported from monitor state; the else branch rebuilds the same
            // elements from the persisted task.
            if ( infoAgendamento != null ) {
                infoAgendamento = (MonitorLiv.JobInfo)infoAgendamento.clone(); //Trabalha sobre uma cópia do estado do job.
                Timestamp dataInicio = infoAgendamento.getDataInicio();
                XMLUtils.addContentElement(infoAgendamentoEl, "status", infoAgendamento.getStatus());
                XMLUtils.addContentElement(infoAgendamentoEl, "statusLiv", infoAgendamento.getStatusLiv());
                XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
                XMLUtils.addContentElement(infoAgendamentoEl, "dataInicio", dataHoraFormat.format(dataInicio));
                // The elapsed time is now minus the start in milliseconds: a job started 90000 ms
                // ago passes 90000 to TimeUtils for HH:mm:ss formatting.
                XMLUtils.addContentElement(infoAgendamentoEl, "tempoExecucao", TimeUtils.milisegundos2HHmmss(System.currentTimeMillis()- dataInicio.getTime()));
                XMLUtils.addContentElement(infoAgendamentoEl, "info", infoAgendamento.getInfo());
                // msgConfirm keeps its empty default when the job has no confirmation text, so the
                // msgConfirm element is always present.
                if( infoAgendamento.getMsgConfirm() != null && infoAgendamento.getMsgConfirm().length() > 0 ) {
                    msgConfirm = infoAgendamento.getMsgConfirm();
                }
                Element tipos = buildList(infoAgendamento, new Element("tipos"));
                infoAgendamentoEl.addContent(tipos);
                if ( infoAgendamento.getDataProcessamento() != null) {
                    XMLUtils.addContentElement(infoAgendamentoEl, "dataProcessamento", dataFormat.format(infoAgendamento.getDataProcessamento()));
                }
            } else {                
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                // The composite key is the number, the type "LIV" and the sequence, in that order.
                persistentLocalEntity = dwfFacade.findEntityByPrimaryKey("AgendamentoTarefa", new Object[] {nuAgendamento, TIPO_AGENDAMENTO, sequencia});
                if ( persistentLocalEntity != null ) {
                    DynamicVO dynamicVO = (DynamicVO)persistentLocalEntity.getValueObject();
                    Timestamp dtUltExec = dynamicVO.asTimestamp("DHULTEXEC");
                    // A stored row reports only the date of its last execution, formatted without
                    // time, or an empty string when there is none.
                    XMLUtils.addContentElement(infoAgendamentoEl, "dataInicio", (dtUltExec != null)?dataFormat.format(dtUltExec):"");
                    char[] charInfo = dynamicVO.asClob("INFO");
                    char[] charConfig = dynamicVO.asClob("CONFIG");
                   
                    if ( charConfig != null ) {
                        Document doc = XMLUtils.buildDocumentFromString(new String(charConfig));
                        Element rootElem = doc.getRootElement();
                        Element resultElem = XMLUtils.getChild(rootElem,"result");
                        BigDecimal valueNota = BigDecimal.ZERO;
                        BigDecimal valueCanc = BigDecimal.ZERO;
                        BigDecimal valueFinan = BigDecimal.ZERO;
                        BigDecimal valueRedu = BigDecimal.ZERO;
                        // The tipos list is added only when CONFIG contains a result element, so
                        // the zero defaults above are never emitted.
                        if ( resultElem != null) {
                            valueNota = XMLUtils.getContentChildAsBigDecimal(resultElem, "notas");
                            valueCanc = XMLUtils.getContentChildAsBigDecimal(resultElem, "canceladas");
                            valueFinan = XMLUtils.getContentChildAsBigDecimal(resultElem, "financeiros");
                            valueRedu = XMLUtils.getContentChildAsBigDecimal(resultElem, "reducoesz");
                            Element tipos = buildTipos(new Element("tipos"), valueNota, valueCanc,
                                                       valueFinan, valueRedu);
                            infoAgendamentoEl.addContent(tipos);
                        }
                    }
                    if (charInfo != null) {
                        String info = new String(charInfo);
                        if (StringUtils.getEmptyAsNull(info) != null) {
                            XMLUtils.addContentElement(infoAgendamentoEl, "info", info);
                            // Extracts a confirmation message from "Empresa" up to the next
                            // period. For "Empresa 10 com notas. MARCADOS", indexEmpresa is 0 and
                            // indexFimMsg is 20, giving "Empresa 10 com notas".
                            if(info.contains("MARCADOS")) {
                                int indexEmpresa = info.indexOf("Empresa");
                                indexEmpresa = (indexEmpresa >= 0 ) ? indexEmpresa : 0;
                                // If "Empresa" is missing, indexOf with -1 searches from the
                                // start; if no period follows, the check below falls back to the
                                // end of the text.
                                int indexFimMsg = info.indexOf(".", info.indexOf("Empresa"));
                                indexFimMsg = ( indexFimMsg >= indexEmpresa ) ? indexFimMsg : info.length();
                                msgConfirm = info.substring(indexEmpresa, indexFimMsg);
                            }
                        } else {
                            XMLUtils.addContentElement(infoAgendamentoEl, "info", "");
                        }
                    } else {
                        XMLUtils.addContentElement(infoAgendamentoEl, "info", "");
                    }
                } else {
                    XMLUtils.addContentElement(infoAgendamentoEl, "dataInicio", "");
                    XMLUtils.addContentElement(infoAgendamentoEl, "info", "");
                }
                // The stored-row path always reports status "P", whether or not a row was found.
                XMLUtils.addContentElement(infoAgendamentoEl, "status", "P");
                XMLUtils.addContentElement(infoAgendamentoEl, "nuAgendamento", nuAgendamento.toString());
            }
            XMLUtils.addContentElement(infoAgendamentoEl, "msgConfirm", msgConfirm);
            ctx.getBodyElement().addContent(infoAgendamentoEl);
        } catch (Exception e) {
            // Unlike cancelarGeracao, errors here are rethrown without marking the transaction for
            // rollback, since this service only reads.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
   }
    
    /**
     * Adds four tipo entries in a fixed order (Notas, Canceladas, Financeiro, Redução Z), each
     * with the job's running total and a status taken from that type's flag.
     */
    private Element buildList(MonitorLiv.JobInfo infoAgendamento, Element tipos) throws Exception {
        //Notas
        Element tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Notas");
        XMLUtils.addContentElement(tipo,"total", infoAgendamento.getTotalNotas());
        XMLUtils.addContentElement(tipo,"status", infoAgendamento.isStatusNotas()?EM_ANDAMENTO:FINALIZADO);
        tipos.addContent(tipo);
        //Canceladas
        tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Canceladas");
        XMLUtils.addContentElement(tipo,"total", infoAgendamento.getTotalCanceladas());
        XMLUtils.addContentElement(tipo,"status", infoAgendamento.isStatusCanceladas()?EM_ANDAMENTO:FINALIZADO);
        tipos.addContent(tipo);
        //Financeiro
        tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Financeiro");
        XMLUtils.addContentElement(tipo,"total", infoAgendamento.getTotalFinanceiro());
        XMLUtils.addContentElement(tipo,"status", infoAgendamento.isStatusFinanceiro()?EM_ANDAMENTO:FINALIZADO);
        tipos.addContent(tipo);
        //Redução Z
        tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Redução Z");
        XMLUtils.addContentElement(tipo,"total", infoAgendamento.getTotalReducaoZ());
        XMLUtils.addContentElement(tipo,"status", infoAgendamento.isStatusReducaoZ()?EM_ANDAMENTO:FINALIZADO);
        tipos.addContent(tipo);
        return tipos;
    }

    /**
     * Same four entries and order as buildList, but with totals read from the stored result; the
     * status is always FINALIZADO because no live flags exist for a stored run.
     */
    private Element buildTipos(Element tipos, BigDecimal valueNota, BigDecimal valueCanc, BigDecimal valueFinan, BigDecimal valueRedu) throws Exception {
        Element tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Notas");
        XMLUtils.addContentElement(tipo,"total", valueNota);
        XMLUtils.addContentElement(tipo,"status", FINALIZADO);
        tipos.addContent(tipo);
        tipo= new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Canceladas");
        XMLUtils.addContentElement(tipo,"total", valueCanc);
        XMLUtils.addContentElement(tipo,"status", FINALIZADO);
        tipos.addContent(tipo);
        tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Financeiro");
        XMLUtils.addContentElement(tipo,"total", valueFinan);
        XMLUtils.addContentElement(tipo,"status", FINALIZADO);
        tipos.addContent(tipo);
        tipo = new Element("tipo");
        XMLUtils.addContentElement(tipo,"descricao", "Redução Z");
        XMLUtils.addContentElement(tipo,"total", valueRedu);
        XMLUtils.addContentElement(tipo,"status", FINALIZADO);
        tipos.addContent(tipo);
        return tipos;
    }

    /**
     * @see javax.ejb.SessionBean#setSessionContext(javax.ejb.SessionContext)
     */
    public void setSessionContext(SessionContext ctx) throws EJBException,
            RemoteException {
        this.ctx = ctx;
    }

    /**
     * Marking rollback-only before throwMe makes the container discard the work done in the failed
     * call, not just report the error.
     */
    private void throwsMGEExceptionRollingBack(Throwable e)
            throws MGEModelException {
        ctx.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

}
