// Stands in for the ERP platform's class: the checked exception that session beans hand back to the service layer.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Rethrows t as an MGEModelException (as it is when it already is one), keeping its message.
	 */
	public static void throwMe(Throwable t) throws MGEModelException {
		if (t instanceof MGEModelException) {
			throw (MGEModelException) t;
		}
		Throwable c = t;
		while (c.getMessage() == null && c.getCause() != null) {
			c = c.getCause();
		}
		throw new MGEModelException(c.getMessage() != null ? c.getMessage() : c.toString(), t);
	}
}
