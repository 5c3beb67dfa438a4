// Stands in for the ERP platform's class: the kinds of CT-e a note's TIPOCTE holds.
package br.com.meldaria.modelcore.comercial;

public enum TipoCTe {
	NORMAL("0"), COMPLEMENTAR("1"), ANULACAO("2"), SUBSTITUTO("3");

	private final String tipo;

	TipoCTe(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * The value TIPOCTE holds for this kind.
	 */
	public String getTipo() {
		return tipo;
	}
}
