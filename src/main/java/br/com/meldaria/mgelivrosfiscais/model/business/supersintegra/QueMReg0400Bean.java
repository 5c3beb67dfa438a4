package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 0400 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMReg0400Bean extends BaseObject {

	private String reg = "";
	private Long codNat = 0L;
	private String descrNat = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public Long getCodNat() {
		return this.codNat;
	}

	public void setCodNat(Long codNat) {
		this.codNat = codNat;
	}

	public String getDescrNat() {
		return this.descrNat;
	}

	public void setDescrNat(String descrNat) {
		this.descrNat = descrNat;
	}
}
