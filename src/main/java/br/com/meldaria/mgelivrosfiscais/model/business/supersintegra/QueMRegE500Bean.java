package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E500 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE500Bean extends BaseObject {

	private String reg = "";
	private String dtIni = "";
	private String dtFin = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtIni() {
		return this.dtIni;
	}

	public void setDtIni(String dtIni) {
		this.dtIni = dtIni;
	}

	public String getDtFin() {
		return this.dtFin;
	}

	public void setDtFin(String dtFin) {
		this.dtFin = dtFin;
	}
}
