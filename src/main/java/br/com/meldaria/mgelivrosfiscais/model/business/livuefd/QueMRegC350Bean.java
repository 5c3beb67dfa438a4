/*
 * Holds one C350 record as mutable state through getters and setters, with numDoc as a long,
 * cnpjCpf as text and the money values as BigDecimal.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C350 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC350Bean extends BaseObject {

	private String reg;
	private String ser;
	private String subSer;
	/**
	 * numDoc is a long: an unset document reads 0, and a number written with leading zeros, such
	 * as 000045, is held as 45.
	 */
	private long numDoc;
	private String dtDoc;
	/**
	 * cnpjCpf is a String, so its leading zeros are kept as written, unlike numDoc.
	 */
	private String cnpjCpf;
	/**
	 * vlMerc, vlDoc and vlDesc are each stored as given, and none is computed from the others, so
	 * changing vlDesc leaves vlDoc as it was.
	 */
	private BigDecimal vlMerc;
	private BigDecimal vlDoc;
	private BigDecimal vlDesc;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String codCta;

	/**
	 * No initializer, so both flags start false; only setVLPISEmptyWithZero and
	 * setVLCOFINSEmptyWithZero change them.
	 */
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getSer() {
		return ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSubSer() {
		return subSer;
	}

	public void setSubSer(String subSer) {
		this.subSer = subSer;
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

	public String getCnpjCpf() {
		return cnpjCpf;
	}

	public void setCnpjCpf(String cnpjCpf) {
		this.cnpjCpf = cnpjCpf;
	}

	public BigDecimal getVlMerc() {
		return vlMerc;
	}

	public void setVlMerc(BigDecimal vlMerc) {
		this.vlMerc = vlMerc;
	}

	public BigDecimal getVlDoc() {
		return vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	/**
	 * Returns null when never set; it does not consult VLPISEmptyWithZero, which is read
	 * separately through isVLPISEmptyWithZero.
	 */
	public BigDecimal getVlPis() {
		return vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public boolean isVLPISEmptyWithZero() {
		return VLPISEmptyWithZero;
	}

	public void setVLPISEmptyWithZero(boolean value) {
		this.VLPISEmptyWithZero = value;
	}

	public boolean isVLCOFINSEmptyWithZero() {
		return VLCOFINSEmptyWithZero;
	}

	public void setVLCOFINSEmptyWithZero(boolean value) {
		this.VLCOFINSEmptyWithZero = value;
	}
}
