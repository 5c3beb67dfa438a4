/*
 * Holds one C300 record as mutable state through getters and setters, with document numbers as
 * longs, amounts as BigDecimal, and the date both as text and as a Timestamp.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;
import java.sql.Timestamp;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C300 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC300Bean extends BaseObject {

	private String reg;
	private String codMod;
	private String ser;
	private String sub;
	/**
	 * numDocIni and numDocFin are longs, so leading zeros are dropped and an unset value reads 0,
	 * e.g. a range written 0001 to 0050 is held as 1 and 50.
	 */
	private long numDocIni;
	private long numDocFin;
	/**
	 * dtDoc keeps the date as text and dataDoc keeps it as a Timestamp; the two are independent,
	 * so setting one does not update the other.
	 */
	private String dtDoc;
	private BigDecimal vlDoc;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String codCta;
	private Timestamp dataDoc;

	private boolean dataDocVisible = false;
	/**
	 * These two have no initializer, so they start false; only their setters at the end of the
	 * class change them.
	 */
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;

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

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public long getNumDocIni() {
		return numDocIni;
	}

	public void setNumDocIni(long numDocIni) {
		this.numDocIni = numDocIni;
	}

	public long getNumDocFin() {
		return numDocFin;
	}

	public void setNumDocFin(long numDocFin) {
		this.numDocFin = numDocFin;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public BigDecimal getVlDoc() {
		return vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}

	/**
	 * Can return null if setVlPis was never called; the flag read by isVLPISEmptyWithZero is
	 * separate and is not consulted here.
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

	/**
	 * Returns the stored Timestamp itself, and Timestamp is mutable, so a caller that changes the
	 * returned object changes this bean's value too.
	 */
	public Timestamp getDataDoc() {
		return dataDoc;
	}

	public void setDataDoc(Timestamp dataDoc) {
		this.dataDoc = dataDoc;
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
