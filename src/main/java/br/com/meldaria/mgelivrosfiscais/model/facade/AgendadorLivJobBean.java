/*
 * Runs the automatic fiscal-book schedules. onSchedule first uses a short session to read the LIV
 * tasks in AgendamentoTarefa that are due and have not run before the current instant. It then
 * handles each task in its own low-priority session. For a task not already tracked by MonitorLiv,
 * it adds to the task's XML parameters the automatic flag, execution type, movement date and
 * resolved start and end dates, launches JobLiv in parallel, and then books the next trigger in a
 * transaction. A failure in one task is printed and does not stop the others.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.helper.ConfiguracaoLiv;
import br.com.meldaria.mgelivrosfiscais.model.job.JobLiv;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.AgendamentoTarefaHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

@SuppressWarnings("serial")
public class AgendadorLivJobBean implements SessionBean {
    private SessionContext ctx;
    /**
     * Formats every date added to the parameters as day/month/year with a 24-hour time.
     */
    private SimpleDateFormat df;
    /**
     * Passed when booking the next trigger; the finder's where clause repeats the same 'LIV'
     * literal in its text.
     */
    private static final String TIPO_AGENDAMENTO = "LIV";

    public AgendadorLivJobBean() {
        df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    }

    @Override
    public void ejbActivate() throws EJBException, RemoteException {

    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void onSchedule() throws Exception, MGEModelException {
        JapeSession.SessionHandle hnd = null;
        Collection<DynamicVO> agendamentosTarefa = null;
        Timestamp dtAtual = new Timestamp(System.currentTimeMillis());
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        try {
            hnd = JapeSession.open();
            StringBuffer whereBuf = new StringBuffer(256);
            // A task qualifies when ATIVO is S or null, its last run is missing or earlier than
            // now, its next run is due, and its TIPOEXEC is not M; both placeholders receive the
            // same dtAtual.
            whereBuf.append(
                " nullValue(this.ATIVO,'S') = 'S' AND this.TIPOAGE = 'LIV' AND (this.DHULTEXEC IS NULL OR this.DHULTEXEC < ?) AND ");
            whereBuf.append(" (this.DHPROXEXEC <= ? ) AND this.TIPOEXEC <> 'M' ");
            FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", whereBuf.toString());
            finder.setFinderArguments(new Object[]{dtAtual, dtAtual});
            agendamentosTarefa = dwfFacade.findByDynamicFinderAsVO(finder);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }

        for (DynamicVO agendamentoTarefaVO : agendamentosTarefa) {
            try {
                hnd = JapeSession.open();
                hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
                BigDecimal nuAgendamento = agendamentoTarefaVO.asBigDecimal("NUAGENDAMENTO");
                MonitorLiv.JobInfo infoAgendamento = MonitorLiv.getInfoJob(nuAgendamento);
                // A task already known to the monitor is skipped so it is not launched twice; the
                // finally block still closes the session opened for it.
                if (infoAgendamento != null) {
                    continue;
                }
                Element configAgendamento = AgendamentoTarefaHelper.getConfigAgendamento(agendamentoTarefaVO);
                Element parametros = configAgendamento.getChild("parametros");

                XMLUtils.addContentElement(parametros, "execautomatica", true);
                XMLUtils.addContentElement(parametros, "tipoexec", agendamentoTarefaVO.asString("TIPOEXEC"));

                // The movement date is today with the time cleared, so it is written with 00:00:00
                // as its time.
                Timestamp hoje = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
                XMLUtils.addContentElement(parametros, "datamov", df.format(hoje));

                BigDecimal tipoDtInicial = XMLUtils.getContentAsBigDecimal(parametros.getChild("tipoDtInicial"));
                BigDecimal somarDiasInicial = XMLUtils.getContentAsBigDecimal(parametros.getChild("somarDiasInicial"));

                BigDecimal tipoDtFinal = XMLUtils.getContentAsBigDecimal(parametros.getChild("tipoDtFinal"));
                BigDecimal somarDiasFinal = XMLUtils.getContentAsBigDecimal(parametros.getChild("somarDiasFinal"));

                // Missing day offsets count as zero, so the base date is used unchanged.
                if (somarDiasInicial == null) {
                    somarDiasInicial = BigDecimal.ZERO;
                }

                if (somarDiasFinal == null) {
                    somarDiasFinal = BigDecimal.ZERO;
                }

                Timestamp dataInicial = resolverData(tipoDtInicial.intValue(), somarDiasInicial.intValue());
                // Type 0 takes the start from the task's last run, cut to the day, or from today
                // when the task has never run.
                if (dataInicial == null) {
                    Timestamp dhUltExec = agendamentoTarefaVO.asTimestamp("DHULTEXEC");
                    if (dhUltExec == null) {
                        dataInicial = new Timestamp(TimeUtils.getToday());
                    }
                    else {
                        dataInicial = TimeUtils.clearTime(dhUltExec);
                    }
                }

                // Type 0 gives null here, and the end then falls back to today.
                Timestamp dataFinal = resolverData(tipoDtFinal.intValue(), somarDiasFinal.intValue());
                if (dataFinal == null) {
                    dataFinal = new Timestamp(TimeUtils.getToday());
                }

                XMLUtils.addContentElement(parametros, "dataInicial", df.format(dataInicial));
                XMLUtils.addContentElement(parametros, "dataFinal", df.format(dataFinal));

                JobLiv jobLiv = new JobLiv(nuAgendamento, new ConfiguracaoLiv(parametros, false));
                // The job is started before the next trigger is booked, so a failure while booking
                // is caught below after the job is already running.
                jobLiv.executeParalell();

                hnd.execWithTX(new JapeSession.TXBlock() {

                    @Override
                    public void doWithTx() throws Exception {
                        AgendamentoTarefaHelper.agendaProximoDisparo(nuAgendamento, TIPO_AGENDAMENTO);
                    }
                });
            } catch (Exception ignored) {
                // Errors of one task are only printed, and the loop continues with the next task.
                ignored.printStackTrace();
            } finally {
                JapeSession.close(hnd);
            }
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Maps a date type to a day. Type 0 gives null for the caller's fallback, 1 gives today plus
     * the offset, 2 the start of the current month plus the offset, and 3 the end of the current
     * month plus the offset; any other type throws. For example, type 3 with -1 yields the day
     * before the month end.
     */
    private Timestamp resolverData(int tipo, int diasParaSomar) throws Exception {
        long hoje = TimeUtils.getToday();
        if (tipo == 0) {
            return null;
        } else if (tipo == 1) {
            return new Timestamp(TimeUtils.add(hoje, diasParaSomar, Calendar.DATE));
        } else if (tipo == 2) {
            return new Timestamp(TimeUtils.add(TimeUtils.getMonthStart(hoje), diasParaSomar, Calendar.DATE));
        } else if (tipo == 3) {
            return new Timestamp(TimeUtils.add(TimeUtils.getMonthEnd(hoje), diasParaSomar, Calendar.DATE));
        }
        throw new IllegalArgumentException("Erro interno, valor da data não suportado.");
    }
}
