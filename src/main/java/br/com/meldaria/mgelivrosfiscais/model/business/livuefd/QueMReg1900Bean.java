package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1900 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1900Bean extends BaseObject {

	private String reg;
	private String indApurIcms;
	private String descrComplOutApur;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndApurIcms() {
		return indApurIcms;
	}

	public void setIndApurIcms(String indApurIcms) {
		this.indApurIcms = indApurIcms;
	}

	public String getDescrComplOutApur() {
		return descrComplOutApur;
	}

	public void setDescrComplOutApur(String descrComplOutApur) {
		this.descrComplOutApur = descrComplOutApur;
	}
}
