/*
 * Holds one C800 record as plain properties that are only stored and returned, and every field,
 * money values included, is a String, so the bean does no parsing, rounding or formatting.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C800 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC800Bean extends BaseObject {

	private String reg;
	private String codMod;
	private String codSit;
	/**
	 * The document number is text here, unlike the numeric numbers in C460 (int) and C860 (long
	 * docIni and docFim), so its padding is kept as set.
	 */
	private String numCfe;
	private String dtDoc;
	/**
	 * Amounts stay text: summing them takes a conversion outside this class, and new
	 * BigDecimal("12,50") throws NumberFormatException while new BigDecimal("12.50") gives 12.50,
	 * so the separator in the stored text decides whether that conversion works.
	 */
	private String vlCfe;
	private String vlPis;
	private String vlCofins;
	private String cnpjCpf;
	private String nrSat;
	private String chvCfe;
	/**
	 * vlDesc and vlMerc are not derived from vlCfe or from each other; each is stored on its own.
	 */
	private String vlDesc;
	private String vlMerc;
	private String vlOutDa;
	/**
	 * Each String field reads null until its setter runs, not an empty string or "0".
	 */
	private String vlIcms;
	private String vlPisSt;
	private String vlCofinsSt;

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

	public String getCodSit() {
		return codSit;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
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

	public String getVlCfe() {
		return vlCfe;
	}

	public void setVlCfe(String vlCfe) {
		this.vlCfe = vlCfe;
	}

	public String getVlPis() {
		return vlPis;
	}

	public void setVlPis(String vlPis) {
		this.vlPis = vlPis;
	}

	public String getVlCofins() {
		return vlCofins;
	}

	public void setVlCofins(String vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCnpjCpf() {
		return cnpjCpf;
	}

	public void setCnpjCpf(String cnpjCpf) {
		this.cnpjCpf = cnpjCpf;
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

	public String getVlDesc() {
		return vlDesc;
	}

	public void setVlDesc(String vlDesc) {
		this.vlDesc = vlDesc;
	}

	public String getVlMerc() {
		return vlMerc;
	}

	public void setVlMerc(String vlMerc) {
		this.vlMerc = vlMerc;
	}

	public String getVlOutDa() {
		return vlOutDa;
	}

	public void setVlOutDa(String vlOutDa) {
		this.vlOutDa = vlOutDa;
	}

	public String getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(String vlIcms) {
		this.vlIcms = vlIcms;
	}

	public String getVlPisSt() {
		return vlPisSt;
	}

	public void setVlPisSt(String vlPisSt) {
		this.vlPisSt = vlPisSt;
	}

	public String getVlCofinsSt() {
		return vlCofinsSt;
	}

	public void setVlCofinsSt(String vlCofinsSt) {
		this.vlCofinsSt = vlCofinsSt;
	}
}
