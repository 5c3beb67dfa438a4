// Stands in for the ERP platform's class br.com.meldaria.jape.util.TXManagerUtil.
package br.com.meldaria.jape.util;

/**
 * The transaction manager's settings. The stand-in's
 * transactions (JapeSession) do not time out; the timeout is only kept.
 */
public class TXManagerUtil {

	private static final TXManagerUtil INSTANCE = new TXManagerUtil();

	private volatile int transactionTimeout;

	public static TXManagerUtil lookup() {
		return INSTANCE;
	}

	/** Seconds. */
	public void setTransactionTimeout(int seconds) {
		this.transactionTimeout = seconds;
	}
}
