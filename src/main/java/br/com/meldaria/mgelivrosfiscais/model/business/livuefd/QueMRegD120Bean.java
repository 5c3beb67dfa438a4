package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D120 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD120Bean extends BaseObject {

	private String reg;
	private String codMunOrig;
	private String codMunDest;
	private String veicId;
	private String ufId;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMunOrig() {
		return codMunOrig;
	}

	public void setCodMunOrig(String codMunOrig) {
		this.codMunOrig = codMunOrig;
	}

	public String getCodMunDest() {
		return codMunDest;
	}

	public void setCodMunDest(String codMunDest) {
		this.codMunDest = codMunDest;
	}

	public String getVeicId() {
		return veicId;
	}

	public void setVeicId(String veicId) {
		this.veicId = veicId;
	}

	public String getUfId() {
		return ufId;
	}

	public void setUfId(String ufId) {
		this.ufId = ufId;
	}
}
