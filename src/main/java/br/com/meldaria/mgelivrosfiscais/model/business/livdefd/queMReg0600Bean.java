/*
 * Carries one 0600 row as four text properties, each starting as "", that are only stored and
 * returned; BaseObject's reflective equality compares all four.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Register 0600: a cost centre.
 */
public class queMReg0600Bean extends BaseObject {

	private String reg = "";
	/**
	 * The date is text, so no parsing or validation happens in the bean.
	 */
	private String dtAlt = "";
	private String codCcus = "";
	private String ccus = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtAlt() {
		return this.dtAlt;
	}

	public void setDtAlt(String dtAlt) {
		this.dtAlt = dtAlt;
	}

	public String getCodCcus() {
		return this.codCcus;
	}

	public void setCodCcus(String codCcus) {
		this.codCcus = codCcus;
	}

	public String getCcus() {
		return this.ccus;
	}

	public void setCcus(String ccus) {
		this.ccus = ccus;
	}
}
