/*
 * Holds one document-linked adjustment line as plain fields with getters and setters: participant,
 * model, series, sub, number, date, item code, item amount and document key, then a numeric nuAja.
 * Values are stored as given, with no checks or conversion, and every String or BigDecimal field
 * reads null until it is set. Two boolean flags follow the data, but only CHVDOCEVisible has
 * accessors.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1923 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1923Bean extends BaseObject {

	private String reg;
	private String codPart;
	private String codMod;
	private String ser;
	private String sub;
	private String numDoc;
	/**
	 * The date is held as text; this bean does no parsing or format check.
	 */
	private String dtDoc;
	private String codItem;
	private BigDecimal vlAjItem;
	private String chvDoce;
	private BigDecimal nuAja;

	/**
	 * Explicitly false and with no accessor in this class, so none of the shown methods changes
	 * it.
	 */
	private boolean nuAjaVisible = false;
	/**
	 * Has no initializer, so it starts false by Java default until setCHVDOCEVisible is called.
	 */
	private boolean CHVDOCEVisible;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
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

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public String getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getVlAjItem() {
		return vlAjItem;
	}

	public void setVlAjItem(BigDecimal vlAjItem) {
		this.vlAjItem = vlAjItem;
	}

	public String getChvDoce() {
		return chvDoce;
	}

	public void setChvDoce(String chvDoce) {
		this.chvDoce = chvDoce;
	}

	public BigDecimal getNuAja() {
		return nuAja;
	}

	public void setNuAja(BigDecimal nuAja) {
		this.nuAja = nuAja;
	}

	public boolean isCHVDOCEVisible() {
		return CHVDOCEVisible;
	}

	public void setCHVDOCEVisible(boolean value) {
		this.CHVDOCEVisible = value;
	}
}
