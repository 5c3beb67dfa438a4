/*
 * Holds one C395 row in plain fields read and written through accessor pairs, with no checks or
 * derived values. Text fields start empty, the document value starts at BigDecimal.ZERO, and
 * numDoc is a primitive long, so an unset number reads as 0 rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C395: a note of acquisition with credit, by participant.
 */
public class queMRegC395Bean extends BaseObject {

	private String reg = "";
	private String codMod = "";
	private String codPart = "";
	private String ser = "";
	private String sub = "";
	private long numDoc = 0;
	/**
	 * Kept as a string, so its date format is whatever the caller sets; no parsing happens here.
	 */
	private String dtDoc = "";
	private BigDecimal vlDoc = BigDecimal.ZERO;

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

	public String getCodPart() {
		return this.codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

	public String getSer() {
		return this.ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSub() {
		return this.sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public long getNumDoc() {
		return this.numDoc;
	}

	public void setNumDoc(long numDoc) {
		this.numDoc = numDoc;
	}

	public String getDtDoc() {
		return this.dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public BigDecimal getVlDoc() {
		return this.vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}
}
