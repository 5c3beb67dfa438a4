/*
 * Mutable bean with a long codParc and two strings, registro and utilizado, each exposed through a
 * getter and setter; it defines no equality or ordering of its own.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class CliParc0150Bean extends BaseObject {

	private long codParc;

	private String registro;

	private String utilizado;

	public long getCodParc() {
		return codParc;
	}

	public void setCodParc(long codParc) {
		this.codParc = codParc;
	}

	public String getRegistro() {
		return registro;
	}

	public void setRegistro(String registro) {
		this.registro = registro;
	}

	public String getUtilizado() {
		return utilizado;
	}

	public void setUtilizado(String utilizado) {
		this.utilizado = utilizado;
	}
}
