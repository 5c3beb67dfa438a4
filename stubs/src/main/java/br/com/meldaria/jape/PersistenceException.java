// Stands in for the ERP platform's class br.com.meldaria.jape.PersistenceException.
package br.com.meldaria.jape;

/**
 * A failure reading or writing an entity's record.
 */
public class PersistenceException extends Exception {

	private static final long serialVersionUID = 1L;

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
