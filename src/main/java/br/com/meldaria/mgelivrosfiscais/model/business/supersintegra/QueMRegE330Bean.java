/*
 * Keeps one row of amounts tagged by IND_TOT as a mutable bean, with the same amount fields as the
 * E320 bean. Every field has a non-null default, and each setter overwrites one field without
 * validation or recalculation.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE330Bean extends BaseObject {

	private String REG = "";
	/**
	 * IND_TOT is an unchecked string that the bean never compares or interprets.
	 */
	private String IND_TOT = "";
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ST = BigDecimal.ZERO;
	/**
	 * VL_COMPL, like the other amounts, is stored on its own, so setting it does not adjust
	 * VL_CONT or any other field.
	 */
	private BigDecimal VL_COMPL = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS = BigDecimal.ZERO;
	private String CHAVE = "";
	
	
	public String getREG() {
		return REG;
	}
	public void setREG(String rEG) {
		REG = rEG;
	}
	public String getIND_TOT() {
		return IND_TOT;
	}
	public void setIND_TOT(String iND_TOT) {
		IND_TOT = iND_TOT;
	}
	public BigDecimal getVL_CONT() {
		return VL_CONT;
	}
	public void setVL_CONT(BigDecimal vL_CONT) {
		VL_CONT = vL_CONT;
	}
	public BigDecimal getVL_BC_ICMS() {
		return VL_BC_ICMS;
	}
	public void setVL_BC_ICMS(BigDecimal vL_BC_ICMS) {
		VL_BC_ICMS = vL_BC_ICMS;
	}
	public BigDecimal getVL_ICMS() {
		return VL_ICMS;
	}
	public void setVL_ICMS(BigDecimal vL_ICMS) {
		VL_ICMS = vL_ICMS;
	}
	public BigDecimal getVL_ST() {
		return VL_ST;
	}
	public void setVL_ST(BigDecimal vL_ST) {
		VL_ST = vL_ST;
	}
	public BigDecimal getVL_COMPL() {
		return VL_COMPL;
	}
	public void setVL_COMPL(BigDecimal vL_COMPL) {
		VL_COMPL = vL_COMPL;
	}
	public BigDecimal getVL_ISNT_ICMS() {
		return VL_ISNT_ICMS;
	}
	public void setVL_ISNT_ICMS(BigDecimal vL_ISNT_ICMS) {
		VL_ISNT_ICMS = vL_ISNT_ICMS;
	}
	public BigDecimal getVL_OUT_ICMS() {
		return VL_OUT_ICMS;
	}
	public void setVL_OUT_ICMS(BigDecimal vL_OUT_ICMS) {
		VL_OUT_ICMS = vL_OUT_ICMS;
	}
	public String getCHAVE() {
		return CHAVE;
	}
	/**
	 * Accepts any String, including null and "", with no trimming.
	 */
	public void setCHAVE(String cHAVE) {
		CHAVE = cHAVE;
	}
	
	
	
}
