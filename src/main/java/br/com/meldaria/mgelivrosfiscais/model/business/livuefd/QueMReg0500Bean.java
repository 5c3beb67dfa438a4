package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 0500 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg0500Bean extends BaseObject {

	private String reg;
	private String dtAlt;
	private String codNatCc;
	private String indCta;
	private long nivel;
	private String codCta;
	private String nomeCta;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtAlt() {
		return dtAlt;
	}

	public void setDtAlt(String dtAlt) {
		this.dtAlt = dtAlt;
	}

	public String getCodNatCc() {
		return codNatCc;
	}

	public void setCodNatCc(String codNatCc) {
		this.codNatCc = codNatCc;
	}

	public String getIndCta() {
		return indCta;
	}

	public void setIndCta(String indCta) {
		this.indCta = indCta;
	}

	public long getNivel() {
		return nivel;
	}

	public void setNivel(long nivel) {
		this.nivel = nivel;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getNomeCta() {
		return nomeCta;
	}

	public void setNomeCta(String nomeCta) {
		this.nomeCta = nomeCta;
	}
}
