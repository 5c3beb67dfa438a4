/*
 * Holds the values of one E065 record as a mutable bean. The bean has one text field and thirteen
 * BigDecimal amounts, and each amount starts at BigDecimal.ZERO. Getters and setters read and
 * replace single fields with no validation, so the bean computes nothing.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E065 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE065Bean extends BaseObject {

	/**
	 * REG is the only String field and starts as ""; every other field is a BigDecimal.
	 */
	private String REG = "";
	/**
	 * The cancellation, discount and ACMO amounts are each kept per tax in separate fields, and no
	 * combined total is held or computed.
	 */
	private BigDecimal VL_CANC_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_CANC_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_DESC_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_DESC_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ICMS_P = BigDecimal.ZERO;
	/**
	 * VL_ISSQN_P and the ICMS amounts after it are stored independently, with no check between
	 * them.
	 */
	private BigDecimal VL_ISSQN_P = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS_P = BigDecimal.ZERO;
	/**
	 * ALIQ_ICMS is the one amount-like field without the _P suffix. It is a rate stored as given,
	 * and nothing derives VL_ICMS_P from it and VL_BC_ICMS_P, so a base of 200 at a rate of 18
	 * leaves VL_ICMS_P unchanged.
	 */
	private BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_ISEN_P = BigDecimal.ZERO;
	private BigDecimal VL_NT_P = BigDecimal.ZERO;
	private BigDecimal VL_ST_P = BigDecimal.ZERO;

	/**
	 * Accessor names reproduce the field names, such as getVL_CANC_ISSQN_P, so renaming a field
	 * means renaming its accessors too.
	 */
	public String getREG() {
		return this.REG;
	}

	public void setREG(String REG) {
		this.REG = REG;
	}

	public BigDecimal getVL_CANC_ISSQN_P() {
		return this.VL_CANC_ISSQN_P;
	}

	public void setVL_CANC_ISSQN_P(BigDecimal VL_CANC_ISSQN_P) {
		this.VL_CANC_ISSQN_P = VL_CANC_ISSQN_P;
	}

	public BigDecimal getVL_CANC_ICMS_P() {
		return this.VL_CANC_ICMS_P;
	}

	public void setVL_CANC_ICMS_P(BigDecimal VL_CANC_ICMS_P) {
		this.VL_CANC_ICMS_P = VL_CANC_ICMS_P;
	}

	public BigDecimal getVL_DESC_ISSQN_P() {
		return this.VL_DESC_ISSQN_P;
	}

	public void setVL_DESC_ISSQN_P(BigDecimal VL_DESC_ISSQN_P) {
		this.VL_DESC_ISSQN_P = VL_DESC_ISSQN_P;
	}

	public BigDecimal getVL_DESC_ICMS_P() {
		return this.VL_DESC_ICMS_P;
	}

	public void setVL_DESC_ICMS_P(BigDecimal VL_DESC_ICMS_P) {
		this.VL_DESC_ICMS_P = VL_DESC_ICMS_P;
	}

	public BigDecimal getVL_ACMO_ISSQN_P() {
		return this.VL_ACMO_ISSQN_P;
	}

	public void setVL_ACMO_ISSQN_P(BigDecimal VL_ACMO_ISSQN_P) {
		this.VL_ACMO_ISSQN_P = VL_ACMO_ISSQN_P;
	}

	public BigDecimal getVL_ACMO_ICMS_P() {
		return this.VL_ACMO_ICMS_P;
	}

	public void setVL_ACMO_ICMS_P(BigDecimal VL_ACMO_ICMS_P) {
		this.VL_ACMO_ICMS_P = VL_ACMO_ICMS_P;
	}

	public BigDecimal getVL_ISSQN_P() {
		return this.VL_ISSQN_P;
	}

	public void setVL_ISSQN_P(BigDecimal VL_ISSQN_P) {
		this.VL_ISSQN_P = VL_ISSQN_P;
	}

	public BigDecimal getVL_BC_ICMS_P() {
		return this.VL_BC_ICMS_P;
	}

	public void setVL_BC_ICMS_P(BigDecimal VL_BC_ICMS_P) {
		this.VL_BC_ICMS_P = VL_BC_ICMS_P;
	}

	public BigDecimal getALIQ_ICMS() {
		return this.ALIQ_ICMS;
	}

	public void setALIQ_ICMS(BigDecimal ALIQ_ICMS) {
		this.ALIQ_ICMS = ALIQ_ICMS;
	}

	public BigDecimal getVL_ICMS_P() {
		return this.VL_ICMS_P;
	}

	public void setVL_ICMS_P(BigDecimal VL_ICMS_P) {
		this.VL_ICMS_P = VL_ICMS_P;
	}

	public BigDecimal getVL_ISEN_P() {
		return this.VL_ISEN_P;
	}

	public void setVL_ISEN_P(BigDecimal VL_ISEN_P) {
		this.VL_ISEN_P = VL_ISEN_P;
	}

	public BigDecimal getVL_NT_P() {
		return this.VL_NT_P;
	}

	public void setVL_NT_P(BigDecimal VL_NT_P) {
		this.VL_NT_P = VL_NT_P;
	}

	public BigDecimal getVL_ST_P() {
		return this.VL_ST_P;
	}

	public void setVL_ST_P(BigDecimal VL_ST_P) {
		// The setter stores null as readily as a value, which replaces the zero default.
		this.VL_ST_P = VL_ST_P;
	}
}
