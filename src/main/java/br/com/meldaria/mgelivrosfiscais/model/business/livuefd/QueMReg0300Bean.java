package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 0300 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg0300Bean extends BaseObject {

	private String reg;
	private String codIndBem;
	private String identMerc;
	private String descrItem;
	private String codPrnc;
	private String codCta;
	private long nrParc;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodIndBem() {
		return codIndBem;
	}

	public void setCodIndBem(String codIndBem) {
		this.codIndBem = codIndBem;
	}

	public String getIdentMerc() {
		return identMerc;
	}

	public void setIdentMerc(String identMerc) {
		this.identMerc = identMerc;
	}

	public String getDescrItem() {
		return descrItem;
	}

	public void setDescrItem(String descrItem) {
		this.descrItem = descrItem;
	}

	public String getCodPrnc() {
		return codPrnc;
	}

	public void setCodPrnc(String codPrnc) {
		this.codPrnc = codPrnc;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public long getNrParc() {
		return nrParc;
	}

	public void setNrParc(long nrParc) {
		this.nrParc = nrParc;
	}
}
