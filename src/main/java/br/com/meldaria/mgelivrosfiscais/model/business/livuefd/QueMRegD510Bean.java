/*
 * Holds one item record's values as plain mutable state: setters store their argument unchanged
 * and getters return the last stored value, with no validation or arithmetic between fields.
 * Amounts are BigDecimal and read null until set, while cfop is a primitive int that reads 0 and
 * numItem is a boxed Long that reads null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D510 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD510Bean extends BaseObject {

	private String reg;
	/**
	 * Boxed, so an unset item number is null; assigning getNumItem() to a long unboxes it and
	 * throws NullPointerException when it was never set.
	 */
	private Long numItem;
	private String codItem;
	private String codClass;
	/**
	 * The quantity is kept as text, so no scale or rounding is applied here: set "1.50" and "1.50"
	 * comes back, not 1.5.
	 */
	private String qtd;
	private String unid;
	private BigDecimal vlItem;
	private BigDecimal vlDesc;
	private String cstIcms;
	/**
	 * A primitive int that reads 0 when never set; nothing here rejects 0 or a negative value.
	 */
	private int cfop;
	private BigDecimal vlBcIcms;
	private BigDecimal aliqIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlBcIcmsSt;
	private BigDecimal vl_icms_st;
	private String indRec;
	private String codPart;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String codCta;

	/**
	 * False until their setters run; nothing else in this class consults them.
	 */
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public Long getNumItem() {
		return numItem;
	}

	/**
	 * Accepts null, which puts the item number back to unset.
	 */
	public void setNumItem(Long numItem) {
		this.numItem = numItem;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public String getCodClass() {
		return codClass;
	}

	public void setCodClass(String codClass) {
		this.codClass = codClass;
	}

	public String getQtd() {
		return qtd;
	}

	public void setQtd(String qtd) {
		this.qtd = qtd;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public BigDecimal getVlItem() {
		return vlItem;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	/**
	 * Stored as given; vlItem is not adjusted by it or by any other field.
	 */
	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public int getCfop() {
		return cfop;
	}

	public void setCfop(int cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public BigDecimal getVlBcIcmsSt() {
		return vlBcIcmsSt;
	}

	public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
		this.vlBcIcmsSt = vlBcIcmsSt;
	}

	/**
	 * Returns the stored amount or null; BigDecimal is immutable, so the shared reference cannot
	 * be changed through the caller.
	 */
	public BigDecimal getVl_icms_st() {
		return vl_icms_st;
	}

	public void setVl_icms_st(BigDecimal vl_icms_st) {
		this.vl_icms_st = vl_icms_st;
	}

	public String getIndRec() {
		return indRec;
	}

	public void setIndRec(String indRec) {
		this.indRec = indRec;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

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

	public boolean isVLCOFINSsEmptyWithZero() {
		return VLCOFINSEmptyWithZero;
	}

	public void setVLCOFINSsEmptyWithZero(boolean value) {
		this.VLCOFINSEmptyWithZero = value;
	}
}
