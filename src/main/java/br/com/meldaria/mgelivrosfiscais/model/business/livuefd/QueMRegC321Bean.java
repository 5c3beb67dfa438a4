/*
 * Holds one C321 record through plain getters and setters, with qtd kept as text and the amounts
 * as BigDecimal. After the layout values it carries cstIcms, cfop, aliqIcms and codProd, the first
 * three being the same fields that QueMRegC320Bean.compareTo orders by. The two upper-case flags
 * are read and written only through their is/set pairs, while the four lower-case flags start
 * false explicitly.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C321 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC321Bean extends BaseObject {

	private String reg;
	private String codItem;
	/**
	 * qtd is a String while vlItem and the other amounts are BigDecimal, so the quantity's decimal
	 * places are whatever the caller wrote, e.g. 2.5 or 2.500.
	 */
	private String qtd;
	private String unid;
	private BigDecimal vlItem;
	private BigDecimal vlDesc;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String cstIcms;
	/**
	 * cfop is a long, so it reads 0 when unset and keeps no leading zeros.
	 */
	private long cfop;
	/**
	 * aliqIcms is a BigDecimal; under QueMRegC320Bean's ordering, 18 and 18.00 compare as equal
	 * because BigDecimal.compareTo ignores scale.
	 */
	private BigDecimal aliqIcms;
	private long codProd;

	private boolean cstIcmsVisible = false;
	private boolean cfopVisible = false;
	private boolean aliqIcmsVisible = false;
	private boolean codProdVisible = false;
	/**
	 * No initializer, so both flags start false until setVLPISEmptyWithZero or
	 * setVLCOFINSEmptyWithZero sets them.
	 */
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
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

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	/**
	 * Can return null when setVlPis was never called; isVLPISEmptyWithZero is a separate value and
	 * does not affect what this returns.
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

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public long getCfop() {
		return cfop;
	}

	public void setCfop(long cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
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
