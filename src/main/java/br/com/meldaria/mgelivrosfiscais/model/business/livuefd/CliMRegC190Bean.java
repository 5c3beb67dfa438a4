/*
 * Carries one C190 record as a mutable bean whose getters and setters only store and return
 * values. Reference fields start as null and cfopComp as 0, so a caller must set every field it
 * expects to be written, because nothing here fills or checks them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C190 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class CliMRegC190Bean extends BaseObject {

	private String reg;
	private String cstIcms;
	private String cfop;
	/**
	 * BigDecimal amounts are stored as given, with no rounding or scale applied here, so any scale
	 * the line needs has to be applied outside this bean.
	 */
	private BigDecimal aliqIcms;
	private BigDecimal vlOpr;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlBcIcmsSt;
	private BigDecimal vlIcmsSt;
	private BigDecimal vlRedBc;
	private BigDecimal vlIpi;
	private String codobs;
	/**
	 * Held as a long, unlike the String cfop above, so an unset value reads as 0 rather than null.
	 */
	private long cfopComp;

	private boolean cfopCompVisible = false;
	/**
	 * Separate from codobs: isCodobsVisible reports only what setCodobsVisible last stored, false
	 * until then, and setting codobs never changes it.
	 */
	private boolean CodobsVisible;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public BigDecimal getVlOpr() {
		return vlOpr;
	}

	public void setVlOpr(BigDecimal vlOpr) {
		this.vlOpr = vlOpr;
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

	public BigDecimal getVlBcIcmsSt() {
		return vlBcIcmsSt;
	}

	public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
		this.vlBcIcmsSt = vlBcIcmsSt;
	}

	public BigDecimal getVlIcmsSt() {
		return vlIcmsSt;
	}

	public void setVlIcmsSt(BigDecimal vlIcmsSt) {
		this.vlIcmsSt = vlIcmsSt;
	}

	public BigDecimal getVlRedBc() {
		return vlRedBc;
	}

	public void setVlRedBc(BigDecimal vlRedBc) {
		this.vlRedBc = vlRedBc;
	}

	public BigDecimal getVlIpi() {
		return vlIpi;
	}

	public void setVlIpi(BigDecimal vlIpi) {
		this.vlIpi = vlIpi;
	}

	public String getCodobs() {
		return codobs;
	}

	public void setCodobs(String codobs) {
		this.codobs = codobs;
	}

	public long getCfopComp() {
		return cfopComp;
	}

	public void setCfopComp(long cfopComp) {
		this.cfopComp = cfopComp;
	}

	public boolean isCodobsVisible() {
		return CodobsVisible;
	}

	public void setCodobsVisible(boolean value) {
		this.CodobsVisible = value;
	}
}
