/*
 * Holds one row of amounts split by IND_OPER and UF as a mutable bean. Fields start at "" or
 * BigDecimal.ZERO, and the getter/setter pairs read and replace them one at a time with no checks
 * or cross-field arithmetic.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE320Bean extends BaseObject {

	private String REG = "";
	/**
	 * IND_OPER and UF are free strings with no length, case or allowed-value check. The "" default
	 * and any value a caller sets pass through unchanged.
	 */
	private String IND_OPER = "";
	private String UF = "";
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ST = BigDecimal.ZERO;
	private BigDecimal VL_COMPL = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS = BigDecimal.ZERO;
	/**
	 * CHAVE is a String here, unlike the BigDecimal CHAVE of QueMRegE310Bean.
	 */
	private String CHAVE = "";
	
	
	public String getREG() {
		return REG;
	}
	public void setREG(String rEG) {
		REG = rEG;
	}
	public String getIND_OPER() {
		return IND_OPER;
	}
	public void setIND_OPER(String iND_OPER) {
		IND_OPER = iND_OPER;
	}
	public String getUF() {
		return UF;
	}
	public void setUF(String uF) {
		UF = uF;
	}
	public BigDecimal getVL_CONT() {
		return VL_CONT;
	}
	/**
	 * Stores the reference given. A null here makes getVL_CONT return null instead of the ZERO
	 * default, so callers that add amounts must guard against it.
	 */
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
	public void setCHAVE(String cHAVE) {
		CHAVE = cHAVE;
	}

	
	
	
}
