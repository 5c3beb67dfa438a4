// Stands in for the ERP platform's class br.com.meldaria.jape.ejbcontainer.SessionManager.
package br.com.meldaria.jape.ejbcontainer;

/**
 * The EJB container's session settings. The stand-in's
 * container is configured with no transaction timeout.
 */
public class SessionManager {

	/** The container's configured transaction timeout. */
	public static class Timeout {

		private static final Timeout INSTANCE = new Timeout();

		private int transactionTimeout;

		public static Timeout getInstance() {
			return INSTANCE;
		}

		/** Seconds; 0 when none is configured. */
		public int getTransactionTimeout() {
			return transactionTimeout;
		}
	}
}
