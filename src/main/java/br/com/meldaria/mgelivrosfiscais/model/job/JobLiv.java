/*
 * Runs one scheduled fiscal-book job on its own thread. The constructor builds a fresh
 * MonitorLiv.JobInfo that holds the given number, and executeParalell starts a daemon thread over
 * this Runnable. run registers the thread and the job, then hands the config and JobInfo to
 * LivroFiscalHelper.processa. Its finally block unregisters both whether processing returned or
 * threw.
 */
package br.com.meldaria.mgelivrosfiscais.model.job;

import br.com.meldaria.jape.ejbcontainer.SessionManager;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.mgelivrosfiscais.model.helper.ConfiguracaoLiv;
import br.com.meldaria.mgelivrosfiscais.model.helper.LivroFiscalHelper;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;

import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;

public class JobLiv implements Runnable {

    private ConfiguracaoLiv config;

    private MonitorLiv.JobInfo jobInfo;


    public JobLiv(BigDecimal nuAgend,  ConfiguracaoLiv config) {
        this.config = config;
        jobInfo = new MonitorLiv.JobInfo();
        jobInfo.setNuAgendamento(nuAgend);
    }


    public void executeParalell(){
        Thread t = new Thread(this, "LIVFIS Job #"+jobInfo.getNuAgendamento());

        // As a daemon, this thread does not keep the JVM alive, so a shutdown can cut a job off
        // mid-run.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void run() {
        try {
            SnkFlightRecorder.getSingleton().registryThread(UIDGenerator.getNextID());
            final int txTimeout = SessionManager.Timeout.getInstance().getTransactionTimeout();

            // The transaction timeout is applied only when it is positive.
            if (txTimeout > 0) {
                try {
                    TXManagerUtil.lookup().setTransactionTimeout(txTimeout);
                } catch (Exception ignore) {
                    // o timeout da transacao e opcional; falhas sao ignoradas
                }
            }

            // This must run on the worker thread, because jobStarted binds the JobInfo to the
            // calling thread's ThreadLocal.
            MonitorLiv.jobStarted(jobInfo);
            LivroFiscalHelper livroFiscalHelper = new LivroFiscalHelper();
            livroFiscalHelper.processa(config, jobInfo);

        } catch (Exception ee) {
            // Runnable.run cannot throw checked exceptions, so the failure is wrapped with a null
            // message and only the cause kept; it ends this thread only.
            RuntimeException r = new RuntimeException();
            r.initCause(ee);
            throw r;
        } finally {
            MonitorLiv.jobFinished(jobInfo.getNuAgendamento());
            SnkFlightRecorder.getSingleton().unregistryThread();
        }
    }

}
