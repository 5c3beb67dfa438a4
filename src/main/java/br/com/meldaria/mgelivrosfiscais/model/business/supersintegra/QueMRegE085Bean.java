/*
 * Holds one row of values, keyed by the CHAVE and CFOP strings, as a mutable bean. Each field
 * starts at "" or BigDecimal.ZERO, and each getter/setter pair reads or replaces one field with no
 * checks, no arithmetic and no link between fields. Callers fill it through the setters and read
 * it back through the getters, in any order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE085Bean extends BaseObject {

	/**
	 * The String fields start as "" rather than null, so a bean that was never filled returns ""
	 * from its getters. A setter given null replaces that default, and the getter then returns
	 * null.
	 */
	private String REG = "";
	private String CHAVE = "";
	/**
	 * Every BigDecimal field starts at BigDecimal.ZERO, whose scale is 0. A value set later as
	 * 0.00 has scale 2, so equals against the default gives false while compareTo gives 0.
	 */
	private BigDecimal VL_CANC_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_CANC_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_DESC_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_DESC_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_CONT_P = BigDecimal.ZERO;
	private String CFOP = "";
	private BigDecimal VL_BC_ICMS_P = BigDecimal.ZERO;
	/**
	 * ALIQ_ICMS is kept exactly as given, with no scale or rounding applied. Nothing here derives
	 * VL_ICMS_P from it and VL_BC_ICMS_P; each is set on its own.
	 */
	private BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_ISEN_P = BigDecimal.ZERO;
	private BigDecimal VL_NT_P = BigDecimal.ZERO;
	private BigDecimal VL_ST_P = BigDecimal.ZERO;
	
	public String getREG() {
		return REG;
	}
	public void setREG(String rEG) {
		REG = rEG;
	}
	public String getCHAVE() {
		return CHAVE;
	}
	public void setCHAVE(String cHAVE) {
		CHAVE = cHAVE;
	}
	public BigDecimal getVL_CANC_ISSQN_P() {
		return VL_CANC_ISSQN_P;
	}
	/**
	 * Like every setter in this bean, it stores the reference it receives. Since BigDecimal is
	 * immutable, the caller cannot change the stored amount afterwards.
	 */
	public void setVL_CANC_ISSQN_P(BigDecimal vL_CANC_ISSQN_P) {
		VL_CANC_ISSQN_P = vL_CANC_ISSQN_P;
	}
	public BigDecimal getVL_CANC_ICMS_P() {
		return VL_CANC_ICMS_P;
	}
	public void setVL_CANC_ICMS_P(BigDecimal vL_CANC_ICMS_P) {
		VL_CANC_ICMS_P = vL_CANC_ICMS_P;
	}
	public BigDecimal getVL_DESC_ISSQN_P() {
		return VL_DESC_ISSQN_P;
	}
	public void setVL_DESC_ISSQN_P(BigDecimal vL_DESC_ISSQN_P) {
		VL_DESC_ISSQN_P = vL_DESC_ISSQN_P;
	}
	public BigDecimal getVL_DESC_ICMS_P() {
		return VL_DESC_ICMS_P;
	}
	public void setVL_DESC_ICMS_P(BigDecimal vL_DESC_ICMS_P) {
		VL_DESC_ICMS_P = vL_DESC_ICMS_P;
	}
	public BigDecimal getVL_ACMO_ISSQN_P() {
		return VL_ACMO_ISSQN_P;
	}
	public void setVL_ACMO_ISSQN_P(BigDecimal vL_ACMO_ISSQN_P) {
		VL_ACMO_ISSQN_P = vL_ACMO_ISSQN_P;
	}
	public BigDecimal getVL_ACMO_ICMS_P() {
		return VL_ACMO_ICMS_P;
	}
	public void setVL_ACMO_ICMS_P(BigDecimal vL_ACMO_ICMS_P) {
		VL_ACMO_ICMS_P = vL_ACMO_ICMS_P;
	}
	public BigDecimal getVL_ISSQN_P() {
		return VL_ISSQN_P;
	}
	public void setVL_ISSQN_P(BigDecimal vL_ISSQN_P) {
		VL_ISSQN_P = vL_ISSQN_P;
	}
	public BigDecimal getVL_CONT_P() {
		return VL_CONT_P;
	}
	public void setVL_CONT_P(BigDecimal vL_CONT_P) {
		VL_CONT_P = vL_CONT_P;
	}
	public String getCFOP() {
		return CFOP;
	}
	public void setCFOP(String cFOP) {
		CFOP = cFOP;
	}
	public BigDecimal getVL_BC_ICMS_P() {
		return VL_BC_ICMS_P;
	}
	public void setVL_BC_ICMS_P(BigDecimal vL_BC_ICMS_P) {
		VL_BC_ICMS_P = vL_BC_ICMS_P;
	}
	public BigDecimal getALIQ_ICMS() {
		return ALIQ_ICMS;
	}
	public void setALIQ_ICMS(BigDecimal aLIQ_ICMS) {
		ALIQ_ICMS = aLIQ_ICMS;
	}
	public BigDecimal getVL_ICMS_P() {
		return VL_ICMS_P;
	}
	public void setVL_ICMS_P(BigDecimal vL_ICMS_P) {
		VL_ICMS_P = vL_ICMS_P;
	}
	public BigDecimal getVL_ISEN_P() {
		return VL_ISEN_P;
	}
	public void setVL_ISEN_P(BigDecimal vL_ISEN_P) {
		VL_ISEN_P = vL_ISEN_P;
	}
	public BigDecimal getVL_NT_P() {
		return VL_NT_P;
	}
	public void setVL_NT_P(BigDecimal vL_NT_P) {
		VL_NT_P = vL_NT_P;
	}
	public BigDecimal getVL_ST_P() {
		return VL_ST_P;
	}
	public void setVL_ST_P(BigDecimal vL_ST_P) {
		VL_ST_P = vL_ST_P;
	}
	
	
	
	
	
}
