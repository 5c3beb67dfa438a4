/*
 * Holds one record's values as plain mutable state: setters store their arguments unchanged and
 * getters return them, numDoc and nuaja being primitive longs that read 0 until set while the
 * other values read null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E113 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE113Bean extends BaseObject {

	private String reg;
	private String codPart;
	private String codMod;
	private String ser;
	private String sub;
	/**
	 * A long, so leading zeros in a document number are not kept: 000123 is held as 123.
	 */
	private long numDoc;
	private String dtDoc;
	private String codItem;
	private BigDecimal vlAjItem;
	/**
	 * Plain text; its length and digits are not checked here.
	 */
	private String chv_doce;
	private long nuaja;

	private boolean nuajaVisible = false;
	/**
	 * False until setCHV_DOCEVisible runs; by JavaBeans naming its is/set pair exposes a property
	 * named CHV_DOCEVisible, keeping the capitals.
	 */
	private boolean CHV_DOCEVisible;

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

	public long getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(long numDoc) {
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

	public String getChv_doce() {
		return chv_doce;
	}

	public void setChv_doce(String chv_doce) {
		this.chv_doce = chv_doce;
	}

	public long getNuaja() {
		return nuaja;
	}

	/**
	 * Any long is accepted, including 0, which is also the value of a nuaja that was never set.
	 */
	public void setNuaja(long nuaja) {
		this.nuaja = nuaja;
	}

	public boolean isCHV_DOCEVisible() {
		return CHV_DOCEVisible;
	}

	public void setCHV_DOCEVisible(boolean value) {
		this.CHV_DOCEVisible = value;
	}
}
