/*
 * Holds one summary record of text codes and four BigDecimal amounts as a mutable bean; setters
 * store what they receive and nothing is totalled or checked here.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC560Bean extends BaseObject {
	
	private String reg = "";
	/**
	 * cst and cfop are both text and default to empty strings, so an unset code reads as "" rather
	 * than null or 0.
	 */
	private String cst = "";
	private String cfop = "";
	/**
	 * Amounts default to BigDecimal.ZERO, which stays in place until a setter replaces it, null
	 * included.
	 */
	private BigDecimal vl_Cont_P = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Icms_P = BigDecimal.ZERO;
	private BigDecimal aliq_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms_P = BigDecimal.ZERO;
	
	public String getReg() {
		return reg;
	}
	
	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCst() {
		return cst;
	}

	public void setCst(String cst) {
		this.cst = cst;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getVl_Cont_P() {
		return vl_Cont_P;
	}

	public void setVl_Cont_P(BigDecimal vl_Cont_P) {
		this.vl_Cont_P = vl_Cont_P;
	}

	public BigDecimal getVl_Bc_Icms_P() {
		return vl_Bc_Icms_P;
	}

	public void setVl_Bc_Icms_P(BigDecimal vl_Bc_Icms_P) {
		this.vl_Bc_Icms_P = vl_Bc_Icms_P;
	}

	public BigDecimal getAliq_Icms() {
		return aliq_Icms;
	}

	public void setAliq_Icms(BigDecimal aliq_Icms) {
		this.aliq_Icms = aliq_Icms;
	}

	public BigDecimal getVl_Icms_P() {
		return vl_Icms_P;
	}

	public void setVl_Icms_P(BigDecimal vl_Icms_P) {
		this.vl_Icms_P = vl_Icms_P;
	}
}
