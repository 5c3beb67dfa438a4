/*
 * Holds one row's values as mutable fields over BaseObject, with getters and setters that store
 * and return them unchanged; nothing validates or derives any value.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class rxMemD695Bean extends BaseObject {

	/**
	 * codemp, caminhoMest and nomMest are grouped apart from the other fields; with no
	 * initializers they read as 0 and null until set.
	 */
	private int codemp;
	private String caminhoMest;
	private String nomMest;

	/**
	 * Only these three strings default to empty; dtDocIni, dtDocFin and chvCodDig stay null until
	 * set.
	 */
	private String reg = "";
	private String codMod = "";
	private String ser = "";
	/**
	 * No check keeps nroOrdIni at or below nroOrdFin; both start at 0.
	 */
	private long nroOrdIni;
	private long nroOrdFin;
	private String dtDocIni;
	private String dtDocFin;
	private String chvCodDig;

	public int getCodemp() {
		return codemp;
	}

	public void setCodemp(int codemp) {
		this.codemp = codemp;
	}

	public String getCaminhoMest() {
		return caminhoMest;
	}

	public void setCaminhoMest(String caminhoMest) {
		this.caminhoMest = caminhoMest;
	}

	public String getNomMest() {
		return nomMest;
	}

	public void setNomMest(String nomMest) {
		this.nomMest = nomMest;
	}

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

	public String getSer() {
		return ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public long getNroOrdIni() {
		return nroOrdIni;
	}

	public void setNroOrdIni(long nroOrdIni) {
		this.nroOrdIni = nroOrdIni;
	}

	public long getNroOrdFin() {
		return nroOrdFin;
	}

	public void setNroOrdFin(long nroOrdFin) {
		this.nroOrdFin = nroOrdFin;
	}

	public String getDtDocIni() {
		return dtDocIni;
	}

	public void setDtDocIni(String dtDocIni) {
		this.dtDocIni = dtDocIni;
	}

	public String getDtDocFin() {
		return dtDocFin;
	}

	public void setDtDocFin(String dtDocFin) {
		this.dtDocFin = dtDocFin;
	}

	public String getChvCodDig() {
		return chvCodDig;
	}

	public void setChvCodDig(String chvCodDig) {
		this.chvCodDig = chvCodDig;
	}

}
