// Stands in for the ERP platform's class: the queue of background processes. Each process runs on its own
// thread; the code it runs reaches its entry (info, progress, error) through getCurrent(). A process is
// cancelled by interrupting its thread, which isCanceledProcess() then reports.
package br.com.meldaria.modelcore.util;

import java.util.ArrayList;
import java.util.List;

public class BackgroundProcess {
	private static final BackgroundProcess INSTANCE = new BackgroundProcess();

	private final List<Process> processes = new ArrayList<>();
	private final ThreadLocal<Process> current = new ThreadLocal<>();

	public static BackgroundProcess getInstance() {
		return INSTANCE;
	}

	/**
	 * One registered process: its id, type, info and how it ended.
	 */
	public static class Process {
		public final String id;
		public final String type;
		public final DefaultProcessInfo info;
		volatile boolean finished;
		volatile boolean alert;
		volatile Throwable error;

		Process(String id, String type, DefaultProcessInfo info) {
			this.id = id;
			this.type = type;
			this.info = info;
		}

		public String getStatus() {
			return !finished ? "EM ANDAMENTO" : error != null ? "ERRO" : alert ? "ALERTA" : "FINALIZADO";
		}

		public Throwable getError() {
			return error;
		}
	}

	/**
	 * Registers the process under id and runs it on a new thread that carries the caller's user.
	 */
	public void addProcess(Runnable process, DefaultProcessInfo info, String type, String id) {
		Process p = register(id, type, info);
		Thread t = new Thread(() -> {
			current.set(p);
			try {
				process.run();
			} catch (Throwable e) {
				Process c = current.get();
				if (c.error == null) {
					c.error = e.getCause() != null ? e.getCause() : e;
				}
			} finally {
				current.get().finished = true;
				current.remove();
			}
		}, type + " #" + id);
		t.start();
	}

	/**
	 * Registers a further process (e.g. the next company of a multi-company run) and makes it the
	 * current one of this thread.
	 */
	public void addNewProcessInCurrentThread(DefaultProcessInfo info, String type, String id) {
		current.set(register(id, type, info));
	}

	/**
	 * Closes the thread's current process (registered under id) before the run moves on.
	 */
	public void updateCurrentProcess(String id) {
		Process p = current.get();
		if (p != null && p.id.equals(id)) {
			p.finished = true;
		}
	}

	/**
	 * The thread's process; work that runs in the caller's thread (not queued) gets one of its own, unlisted,
	 * so that its progress messages have somewhere to go.
	 */
	public Process getCurrent() {
		if (current.get() == null) {
			current.set(new Process(Thread.currentThread().getName(), "", new DefaultProcessInfo()));
		}
		return current.get();
	}

	/**
	 * Throws CancelProcessException when the current process was cancelled.
	 */
	public boolean isCanceledProcess() throws CancelProcessException {
		if (Thread.currentThread().isInterrupted()) {
			throw new CancelProcessException("Processo cancelado pelo usuário.");
		}
		return false;
	}

	public void setError(Throwable e) {
		Process p = current.get();
		if (p != null) {
			p.error = e;
		}
	}

	public void setAlert() {
		Process p = current.get();
		if (p != null) {
			p.alert = true;
		}
	}

	/**
	 * The processes registered so far, in order.
	 */
	public synchronized List<Process> getProcesses() {
		return new ArrayList<>(processes);
	}

	private synchronized Process register(String id, String type, DefaultProcessInfo info) {
		Process p = new Process(id, type, info);
		processes.add(p);
		return p;
	}
}
