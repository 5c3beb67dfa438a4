/*
 * Tracks running jobs in a static synchronized map keyed by scheduling number and also binds each
 * job's JobInfo to the thread that started it. jobStarted stamps the start time, puts the info in
 * the map (replacing any entry with the same number) and sets the ThreadLocal. jobFinished undoes
 * both, so it must be called on the same thread as jobStarted for the ThreadLocal to be cleared.
 * JobInfo is a mutable status holder whose accessors all lock the instance, letting the worker
 * write progress while other threads read it. Cancellation is cooperative: another thread calls
 * setCanceled(true) and the worker notices only when it calls isJobCanceledRunning.
 */
package br.com.meldaria.mgelivrosfiscais.model.job;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe de monitoramento das rotinas de atualização de agendamento
 */
public class MonitorLiv {

	/**
	 * Jobs em execução, indexados pelo número do agendamento
	 */
	private static Map<BigDecimal, JobInfo> jobInfo = Collections.synchronizedMap(new HashMap<BigDecimal, JobInfo>());

	/**
	 * Each thread sees only the JobInfo it registered, and null if it has none; this lets code
	 * deep in the worker reach its job without passing it around.
	 */
	private static ThreadLocal<JobInfo> currentJobInfo = new ThreadLocal<JobInfo>();

	/**
	 * Every accessor synchronizes on the instance, so each single read or write is seen across
	 * threads, but a sequence of separate getter calls is not atomic as a whole.
	 */
	public static class JobInfo {
		private BigDecimal nuAgendamento;
		private String status = "E";
		private String statusLiv = "I";
		private String info;
		private Timestamp dataInicio;
		private Timestamp dataProcessamento;
		/**
		 * The flag is only read through isCanceled; setting it stops nothing on its own.
		 */
		private boolean canceled = false;

		/**
		 * The totals start at BigDecimal.ZERO rather than null, so callers can add to them without
		 * a null check.
		 */
		private BigDecimal totalReducaoZ = BigDecimal.ZERO;
		private BigDecimal totalFinanceiro = BigDecimal.ZERO;
		private BigDecimal totalCanceladas = BigDecimal.ZERO;
		private BigDecimal totalNotas = BigDecimal.ZERO;

		private boolean statusReducaoZ = false;
		private boolean statusFinanceiro = false;
		private boolean statusCanceladas = false;
		private boolean statusNotas = false;

		private String msgConfirm;
		/**
		 * Gera a exception para interromper a execução
		 * quando o job foi cancelado
		 * 
		 * @throws Exception
		 *             Mensagem de parada sinalizada pelo usuário
		 */
		public synchronized void isJobCanceledRunning() throws Exception {
			// The exception carries a fixed message, so the stop surfaces through the worker's
			// normal error path; in JobLiv.run that is the wrap-and-rethrow plus the cleanup in
			// finally.
			if (isCanceled()) {
				throw new Exception("Operação Cancelada pelo Usuário!");
			}
		}

		public synchronized BigDecimal getNuAgendamento() {
			return nuAgendamento;
		}

		public synchronized void setNuAgendamento(BigDecimal nuAgendamento) {
			this.nuAgendamento = nuAgendamento;
		}

		public synchronized Timestamp getDataInicio() {
			return dataInicio;
		}

		public synchronized void setDataInicio(Timestamp dataInicio) {
			this.dataInicio = dataInicio;
		}

		public synchronized String getStatus() {
			return status;
		}

		public synchronized void setStatus(String status) {
			this.status = status;
		}

		public synchronized String getStatusLiv() {
			return statusLiv;
		}

		public synchronized void setStatusLiv(String status) {
			this.statusLiv= status;
		}

		public synchronized String getInfo() {
			return info;
		}

		public synchronized void setInfo(String info) {
			this.info = info;
		}

		public synchronized Timestamp getDataProcessamento() {
			return dataProcessamento;
		}

		public synchronized void setDataProcessamento(Timestamp dataProcessamento) {
			this.dataProcessamento = dataProcessamento;
		}

		public synchronized BigDecimal getTotalReducaoZ() {
			return totalReducaoZ;
		}

		public synchronized void setTotalReducaoZ(BigDecimal totalReducaoZ) {
			this.totalReducaoZ = totalReducaoZ;
		}

		public synchronized BigDecimal getTotalFinanceiro() {
			return totalFinanceiro;
		}

		public synchronized void setTotalFinanceiro(BigDecimal totalFinanceiro) {
			this.totalFinanceiro = totalFinanceiro;
		}

		public synchronized BigDecimal getTotalCanceladas() {
			return totalCanceladas;
		}

		public synchronized void setTotalCanceladas(BigDecimal totalCanceladas) {
			this.totalCanceladas = totalCanceladas;
		}

		public synchronized BigDecimal getTotalNotas() {
			return totalNotas;
		}

		public synchronized void setTotalNotas(BigDecimal totalNotas) {
			this.totalNotas = totalNotas;
		}

		public synchronized boolean isStatusReducaoZ() {
			return statusReducaoZ;
		}

		public synchronized void setStatusReducaoZ(boolean statusReducaoZ) {
			this.statusReducaoZ = statusReducaoZ;
		}

		public synchronized boolean isStatusFinanceiro() {
			return statusFinanceiro;
		}

		public synchronized void setStatusFinanceiro(boolean statusFinanceiro) {
			this.statusFinanceiro = statusFinanceiro;
		}

		public synchronized boolean isStatusCanceladas() {
			return statusCanceladas;
		}

		public synchronized void setStatusCanceladas(boolean statusCanceladas) {
			this.statusCanceladas = statusCanceladas;
		}

		public synchronized boolean isStatusNotas() {
			return statusNotas;
		}

		public synchronized void setStatusNotas(boolean statusNotas) {
			this.statusNotas = statusNotas;
		}

		public synchronized String getMsgConfirm() {
			return msgConfirm;
		}

		public synchronized void setMsgConfirm(String msgConfirm) {
			this.msgConfirm = msgConfirm;
		}

		public synchronized boolean isCanceled() {
			return canceled;
		}

		public synchronized void setCanceled(boolean canceled) {
			this.canceled = canceled;
		}

		@Override
		public synchronized Object clone() throws CloneNotSupportedException {
			// The copy is built field by field under this instance's lock, so all fields come from
			// one consistent moment. super.clone is never called, so CloneNotSupportedException is
			// never actually thrown. The Timestamp objects are shared with the original, not
			// duplicated.
			JobInfo clone = new JobInfo();
			clone.dataInicio = dataInicio;
			clone.nuAgendamento = nuAgendamento;
			clone.status = status;
			clone.statusLiv = statusLiv;
			clone.info = info;
			clone.totalReducaoZ = totalReducaoZ;
			clone.totalFinanceiro = totalFinanceiro;
			clone.totalCanceladas = totalCanceladas;
			clone.totalNotas = totalNotas;
			clone.dataProcessamento = dataProcessamento;
			clone.statusReducaoZ = statusReducaoZ;
			clone.statusFinanceiro = statusFinanceiro;
			clone.statusCanceladas = statusCanceladas;
			clone.statusNotas = statusNotas;
			clone.msgConfirm = msgConfirm;
			clone.canceled = canceled;
			return clone;
		}
	}

	/**
	 * Quando um Job eh finalizado, deve-se informar essa classe, para que ele deixe
	 * de ser monitorado e seja desvinculado da thread atual.
	 * @param nuAgendamento
	 */
	public static void jobFinished(BigDecimal nuAgendamento) {
		// Removing a number that is absent is a no-op. The ThreadLocal removal affects only the
		// calling thread.
		jobInfo.remove(nuAgendamento);
		currentJobInfo.remove();
	}

	

	/**
	 * Devolve todos os Jobs em execução
	 */
	public static Map getAllJobs() {
		// Returns the live synchronized map as a raw type, not a copy. Callers that iterate it
		// must synchronize on the map themselves.
		return jobInfo;
	}

	/**
	 * Devolve status de um Job especifico
	 * 
	 * @param nuAgendamento
	 * @return JobInfo do agendamento passado
	 */
	public static JobInfo getInfoJob(BigDecimal nuAgendamento) {
		// Returns the live instance, not a clone, or null when no job with that number is
		// registered.
		return jobInfo.get(nuAgendamento);
	}


	public static void jobStarted(JobInfo info) {
		// The start time is overwritten on each call, so re-registering a JobInfo resets it.
		info.setDataInicio(new Timestamp(System.currentTimeMillis()));
		//Substitui qualquer registro anterior do mesmo agendamento
		jobInfo.put(info.getNuAgendamento(), info);
		currentJobInfo.set(info);
	}

	public static JobInfo getCurrentJobInfo(){
		return currentJobInfo.get();
	}


}
