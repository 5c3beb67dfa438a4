package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C860 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC860Bean extends BaseObject {

	private String reg;
	private String codMod;
	private String nrSat;
	private String dtDoc;
	private long docIni;
	private long docFim;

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

	public String getNrSat() {
		return nrSat;
	}

	public void setNrSat(String nrSat) {
		this.nrSat = nrSat;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public long getDocIni() {
		return docIni;
	}

	public void setDocIni(long docIni) {
		this.docIni = docIni;
	}

	public long getDocFim() {
		return docFim;
	}

	public void setDocFim(long docFim) {
		this.docFim = docFim;
	}
}
