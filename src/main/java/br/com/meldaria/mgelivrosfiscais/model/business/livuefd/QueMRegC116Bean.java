package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C116 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC116Bean extends BaseObject {

	private String reg;
	private String codMod;
	private String nrSat;
	private String chvCfe;
	private String numCfe;
	private String dtDoc;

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

	public String getChvCfe() {
		return chvCfe;
	}

	public void setChvCfe(String chvCfe) {
		this.chvCfe = chvCfe;
	}

	public String getNumCfe() {
		return numCfe;
	}

	public void setNumCfe(String numCfe) {
		this.numCfe = numCfe;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}
}
