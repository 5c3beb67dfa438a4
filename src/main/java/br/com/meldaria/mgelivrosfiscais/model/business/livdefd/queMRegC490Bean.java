/*
 * A plain mutable bean for a row with register, start and end dates, model code and a string key.
 * Every field starts as an empty string.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class queMRegC490Bean extends BaseObject {
	private String reg = "";
	/**
	 * The dates are stored as text. The bean does no parsing or checking, so the code that fills
	 * and reads it must agree on the format.
	 */
	private String dtDocIni = "";
	private String dtDocFim = "";
	private String codMod = "";
	private String CHAVE = "";

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtDocIni() {
		return dtDocIni;
	}

	public void setDtDocIni(String dtDocIni) {
		this.dtDocIni = dtDocIni;
	}

	public String getDtDocFim() {
		return dtDocFim;
	}

	public void setDtDocFim(String dtDocFim) {
		this.dtDocFim = dtDocFim;
	}

	public String getCodMod() {
		return codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getChave() {
		return CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}

}
