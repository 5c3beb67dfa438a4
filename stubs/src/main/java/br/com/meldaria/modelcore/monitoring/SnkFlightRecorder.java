// Stands in for the ERP platform's class: keeps which job id each monitored thread is running.
package br.com.meldaria.modelcore.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SnkFlightRecorder {
	private static final SnkFlightRecorder SINGLETON = new SnkFlightRecorder();

	private final Map<Thread, String> threads = new ConcurrentHashMap<>();

	public static SnkFlightRecorder getSingleton() {
		return SINGLETON;
	}

	public void registryThread(String id) {
		threads.put(Thread.currentThread(), id);
	}

	public void unregistryThread() {
		threads.remove(Thread.currentThread());
	}
}
