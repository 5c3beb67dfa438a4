/*
 * Carries one C495 record as a mutable bean in which each getter returns and each setter replaces
 * one field, with no checks, rounding or derived values. BigDecimal and String fields start as
 * null and codProd as 0, so any value that must appear has to be set explicitly.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C495 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class CliMRegC495Bean extends BaseObject {

	private String reg;
	private BigDecimal aliqIcms;
	/**
	 * codItem is text while codProd is numeric; the two are set separately and nothing here keeps
	 * them in step.
	 */
	private String codItem;
	/**
	 * qtd and qtdCanc are independent values, and nothing here subtracts the cancelled quantity
	 * from qtd, so any net figure is computed outside the bean.
	 */
	private BigDecimal qtd;
	private BigDecimal qtdCanc;
	private String unid;
	private BigDecimal vlItem;
	private BigDecimal vlDesc;
	/**
	 * These amounts are independent as well: the bean does not derive vlBcIcms or vlIcms from
	 * aliqIcms, so callers must keep them consistent.
	 */
	private BigDecimal vlCanc;
	private BigDecimal vlAcmo;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlIsen;
	private BigDecimal vlNt;
	private BigDecimal vlIcmsSt;
	/**
	 * A long, so an unset product code reads as 0 and cannot be told apart from an explicit 0.
	 */
	private long codProd;

	private boolean codProdVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getQtd() {
		return qtd;
	}

	public void setQtd(BigDecimal qtd) {
		this.qtd = qtd;
	}

	public BigDecimal getQtdCanc() {
		return qtdCanc;
	}

	public void setQtdCanc(BigDecimal qtdCanc) {
		this.qtdCanc = qtdCanc;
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

	public BigDecimal getVlCanc() {
		return vlCanc;
	}

	public void setVlCanc(BigDecimal vlCanc) {
		this.vlCanc = vlCanc;
	}

	public BigDecimal getVlAcmo() {
		return vlAcmo;
	}

	public void setVlAcmo(BigDecimal vlAcmo) {
		this.vlAcmo = vlAcmo;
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

	public BigDecimal getVlIsen() {
		return vlIsen;
	}

	public void setVlIsen(BigDecimal vlIsen) {
		this.vlIsen = vlIsen;
	}

	public BigDecimal getVlNt() {
		return vlNt;
	}

	public void setVlNt(BigDecimal vlNt) {
		this.vlNt = vlNt;
	}

	public BigDecimal getVlIcmsSt() {
		return vlIcmsSt;
	}

	public void setVlIcmsSt(BigDecimal vlIcmsSt) {
		this.vlIcmsSt = vlIcmsSt;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}
}
