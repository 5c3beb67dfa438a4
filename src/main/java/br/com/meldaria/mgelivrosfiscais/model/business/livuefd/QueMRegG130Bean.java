/*
 * Holds one G130 record: eight layout fields, followed by codProd, codBem and tipoMov, each paired
 * with a Visible flag of the same stem. Values move in and out only through bare getters and
 * setters, with no check and no derived value.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One G130 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegG130Bean extends BaseObject {

	private String reg;
	private String indEmit;
	private String codPart;
	private String codMod;
	private String ser;
	/**
	 * numDoc is a long, so an unset instance reads 0 rather than null. A document number with
	 * leading zeros loses them once stored here; for example, 000123 becomes 123.
	 */
	private long numDoc;
	private String chvNfeCte;
	private String dtDoc;
	/**
	 * Like numDoc, codProd is a primitive long, so 0 stands for both "unset" and an explicit 0.
	 */
	private long codProd;
	private String codBem;
	private String tipoMov;

	/**
	 * All three flags start false, and nothing in this class changes them, so the trailing fields
	 * they pair with keep their default hidden state.
	 */
	private boolean codProdVisible = false;
	private boolean codBemVisible = false;
	private boolean tipoMovVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndEmit() {
		return indEmit;
	}

	public void setIndEmit(String indEmit) {
		this.indEmit = indEmit;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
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

	public long getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(long numDoc) {
		this.numDoc = numDoc;
	}

	public String getChvNfeCte() {
		return chvNfeCte;
	}

	public void setChvNfeCte(String chvNfeCte) {
		this.chvNfeCte = chvNfeCte;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}

	public String getCodBem() {
		return codBem;
	}

	public void setCodBem(String codBem) {
		this.codBem = codBem;
	}

	public String getTipoMov() {
		return tipoMov;
	}

	public void setTipoMov(String tipoMov) {
		this.tipoMov = tipoMov;
	}
}
