// Stands in for the ERP platform's class: thrown inside a background process that was cancelled.
package br.com.meldaria.modelcore.util;

public class CancelProcessException extends Exception {
	private static final long serialVersionUID = 1L;

	public CancelProcessException(String message) {
		super(message);
	}
}
