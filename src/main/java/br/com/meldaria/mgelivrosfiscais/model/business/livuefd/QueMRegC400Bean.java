package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C400 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC400Bean extends BaseObject {

	private String reg;
	private String codMod;
	private String ecfMod;
	private String ecfFab;
	private long ecfCx;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMod() {
		return codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getEcfMod() {
		return ecfMod;
	}

	public void setEcfMod(String ecfMod) {
		this.ecfMod = ecfMod;
	}

	public String getEcfFab() {
		return ecfFab;
	}

	public void setEcfFab(String ecfFab) {
		this.ecfFab = ecfFab;
	}

	public long getEcfCx() {
		return ecfCx;
	}

	public void setEcfCx(long ecfCx) {
		this.ecfCx = ecfCx;
	}
}
