/*
 * Mutable bean for one row: string codes, a long numDoc, chvDoce, a date string, an item code, a
 * BigDecimal vlAjItem and a long nuaja, with one boxed visibility flag that starts false.
 * Instances order by codPart, codMod, ser, sub, numDoc and then codItem. Sorting a list of them
 * therefore keeps rows with the same document keys next to each other, ordered by codItem within
 * each group.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE313Bean extends BaseObject implements Comparable<QueMRegE313Bean>{

	private String reg;
	private String codPart;
	private String codMod;
	private String ser;
	private String sub;
	private long numDoc;
	private String chvDoce;
	private String dtDoc;
	private String codItem;
	private BigDecimal vlAjItem;
	private long nuaja;
	
	/**
	 * Boxed Boolean: a null passed to the setter is stored and returned as null by isNUAJAVisible.
	 */
	private Boolean NUAJAVisible = false;
	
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
	public String getChvDoce() {
		return chvDoce;
	}
	public void setChvDoce(String chvDoce) {
		this.chvDoce = chvDoce;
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
	public void setNuaja(long nuaja) {
		this.nuaja = nuaja;
	}
	public long getNuaja() {
		return nuaja;
	}
	
	public void setNUAJAVisible(Boolean nUAJAVisible) {
		NUAJAVisible = nUAJAVisible;
	}
	public Boolean isNUAJAVisible() {
		return NUAJAVisible;
	}
	
	/**
	 * Returns the first non-zero field comparison; null strings sort first and two nulls tie.
	 * Strings compare by UTF-16 code units, so ser "10" sorts before "9" and uppercase letters
	 * before lowercase. reg, chvDoce, dtDoc, vlAjItem and nuaja never affect the result.
	 */
	@Override
	public int compareTo(QueMRegE313Bean o) {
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
		// Compared by relational test rather than subtraction, so values near the long limits
		// cannot overflow; 2 against 7 gives -1.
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
