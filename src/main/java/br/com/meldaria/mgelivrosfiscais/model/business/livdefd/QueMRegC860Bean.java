/*
 * Holds one C860 row: register, model code, a text nrSat value, date text, first and last document
 * numbers as longs, and a text key with a visibility flag. It defines no ordering.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegC860Bean extends BaseObject {
	private String reg;
	private String codMod;
	private String nrSat;
	private String dtDoc;
	private long docIni;
	private long docFim;
	private String chave;
	private boolean CHAVEVisible;

	/**
	 * Only the flag is set here. The string fields stay null rather than empty, and docIni and
	 * docFim start at 0, so a caller reading a string before setting it gets null.
	 */
	public QueMRegC860Bean() {
		super();
		this.CHAVEVisible = false;
	}

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getNrSat() {
		return this.nrSat;
	}

	public void setNrSat(String nrSat) {
		this.nrSat = nrSat;
	}

	public String getDtDoc() {
		return this.dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public long getDocIni() {
		return this.docIni;
	}

	public void setDocIni(long docIni) {
		this.docIni = docIni;
	}

	public long getDocFim() {
		return this.docFim;
	}

	public void setDocFim(long docFim) {
		this.docFim = docFim;
	}

	public String getChave() {
		return this.chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public boolean isCHAVEVisible() {
		return this.CHAVEVisible;
	}

	public void setCHAVEVisible(boolean cHAVEVisible) {
		this.CHAVEVisible = cHAVEVisible;
	}
}
