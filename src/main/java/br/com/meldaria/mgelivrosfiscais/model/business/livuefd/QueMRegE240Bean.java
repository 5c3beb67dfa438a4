/*
 * Mutable bean for one row: string codes, a long numDoc, a date string, a BigDecimal vlAjItem, a
 * long nuaja and chv_doce, each with a plain getter and setter, plus two visibility flags that
 * start false. Its natural ordering compares codPart, codMod, ser, sub, numDoc and codItem, in
 * that order. reg, dtDoc, vlAjItem, nuaja, chv_doce and the flags play no part in it, so rows that
 * differ only in those fields compare as 0.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE240Bean extends BaseObject implements Comparable<QueMRegE240Bean> {

	private String reg;
	private String codPart;
	private String codMod;
	private String ser;
	private String sub;
	private long numDoc;
	private String dtDoc;
	private String codItem;
	private BigDecimal vlAjItem;
	private long nuaja;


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

	public long getNuaja() {
		return nuaja;
	}

	public void setNuaja(long nuaja) {
		this.nuaja = nuaja;
	}
	
	/**
	 * Boxed Boolean, so the setter accepts null and isNUAJAVisible then returns null. Unboxing
	 * that result in a condition would throw NullPointerException.
	 */
	private Boolean NUAJAVisible = false;

	public void setNUAJAVisible(Boolean nUAJAVisible) {
		NUAJAVisible = nUAJAVisible;
	}
	public Boolean isNUAJAVisible() {
		return NUAJAVisible;
	}
	private String chv_doce;

	public String getChv_doce() {
		return chv_doce;
	}

	public void setChv_doce(String chv_doce) {
		this.chv_doce = chv_doce;
	}
	/**
	 * Primitive boolean, unlike NUAJAVisible, so it starts false and can never hold null.
	 */
	private boolean CHV_DOCEVisible = false;

	/**
	 * @return the cHV_DOCEVisible
	 */
	public boolean isCHV_DOCEVisible() {
		return CHV_DOCEVisible;
	}

	/**
	 * @param cHV_DOCEVisible the cHV_DOCEVisible to set
	 */
	public void setCHV_DOCEVisible(boolean cHV_DOCEVisible) {
		CHV_DOCEVisible = cHV_DOCEVisible;
	}

	/**
	 * Walks the key fields and returns at the first difference, using String.compareTo for the
	 * strings. A null string sorts before any non-null one, and two nulls tie and move on to the
	 * next field; e.g. codPart null against "A" gives -1. o itself must not be null. Reaching the
	 * end means every key matched, so result is 0.
	 */
	@Override
	public int compareTo(QueMRegE240Bean o) {
		int result = 0;
		if (this.codPart != null) {
			if (o.codPart == null) return 1;
			result = this.codPart.compareTo(o.codPart);
			if (result != 0) return result;
		} else {
			if (o.codPart != null) return -1;
		}
		if (this.codMod != null) {
			if (o.codMod == null) return 1;
			result = this.codMod.compareTo(o.codMod);
			if (result != 0) return result;
		} else {
			if (o.codMod != null) return -1;
		}
		if (this.ser != null) {
			if (o.ser == null) return 1;
			result = this.ser.compareTo(o.ser);
			if (result != 0) return result;
		} else {
			if (o.ser != null) return -1;
		}
		if (this.sub != null) {
			if (o.sub == null) return 1;
			result = this.sub.compareTo(o.sub);
			if (result != 0) return result;
		} else {
			if (o.sub != null) return -1;
		}		
		// Uses a relational test instead of subtraction, so extreme long values cannot overflow
		// into the wrong sign; numDoc 5 against 3 gives 1.
		if (this.numDoc != o.numDoc) {
			if (this.numDoc > o.numDoc) return 1;
			return -1;
		}
		if (this.codItem != null) {
			if (o.codItem == null) return 1;
			result = this.codItem.compareTo(o.codItem);
			if (result != 0) return result;
		} else {
			if (o.codItem != null) return -1;
		}
		return result;		
	}
	
}
