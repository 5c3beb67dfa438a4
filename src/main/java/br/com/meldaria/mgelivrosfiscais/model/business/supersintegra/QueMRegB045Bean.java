/*
 * Holds the values of one B045 record: reg as text and the remaining values as BigDecimals
 * starting at ZERO, each set and read back on its own. No getter computes anything, so the _P
 * amounts are never summed, checked against aliq_Issqn or matched to a B040 bean here.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B045 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegB045Bean extends BaseObject {

	private String reg = "";
	/**
	 * vl_Canc_Issqn_P and vl_Canc_Icms_P are kept apart, and unlike B040 this class has no
	 * combined vl_Canc field.
	 */
	private BigDecimal vl_Canc_Issqn_P = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Icms_P = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Issqn_P = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Icms_P = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Issqn_P = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Icms_P = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_P = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn_P = BigDecimal.ZERO;
	/**
	 * aliq_Issqn sits between vl_Bc_Issqn_P and vl_Isen_P in declaration order. Setting it does
	 * not update vl_Issqn_P: with a base of 200 and a rate of 5 set, vl_Issqn_P still reads 0
	 * until it is set.
	 */
	private BigDecimal aliq_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Isen_P = BigDecimal.ZERO;
	private BigDecimal vl_Nt_P = BigDecimal.ZERO;
	/**
	 * All amount setters accept any BigDecimal, including negative values or null, and store it
	 * without rounding.
	 */
	private BigDecimal vl_Rt_P = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVl_Canc_Issqn_P() {
		return this.vl_Canc_Issqn_P;
	}

	/**
	 * setVl_Canc_Issqn_P keeps the caller's scale, so 12.345 stays 12.345; nothing here rounds to
	 * a fixed number of decimals.
	 */
	public void setVl_Canc_Issqn_P(BigDecimal vl_Canc_Issqn_P) {
		this.vl_Canc_Issqn_P = vl_Canc_Issqn_P;
	}

	public BigDecimal getVl_Canc_Icms_P() {
		return this.vl_Canc_Icms_P;
	}

	public void setVl_Canc_Icms_P(BigDecimal vl_Canc_Icms_P) {
		this.vl_Canc_Icms_P = vl_Canc_Icms_P;
	}

	public BigDecimal getVl_Desc_Issqn_P() {
		return this.vl_Desc_Issqn_P;
	}

	public void setVl_Desc_Issqn_P(BigDecimal vl_Desc_Issqn_P) {
		this.vl_Desc_Issqn_P = vl_Desc_Issqn_P;
	}

	public BigDecimal getVl_Desc_Icms_P() {
		return this.vl_Desc_Icms_P;
	}

	public void setVl_Desc_Icms_P(BigDecimal vl_Desc_Icms_P) {
		this.vl_Desc_Icms_P = vl_Desc_Icms_P;
	}

	public BigDecimal getVl_Acmo_Issqn_P() {
		return this.vl_Acmo_Issqn_P;
	}

	public void setVl_Acmo_Issqn_P(BigDecimal vl_Acmo_Issqn_P) {
		this.vl_Acmo_Issqn_P = vl_Acmo_Issqn_P;
	}

	public BigDecimal getVl_Acmo_Icms_P() {
		return this.vl_Acmo_Icms_P;
	}

	public void setVl_Acmo_Icms_P(BigDecimal vl_Acmo_Icms_P) {
		this.vl_Acmo_Icms_P = vl_Acmo_Icms_P;
	}

	public BigDecimal getVl_Issqn_P() {
		return this.vl_Issqn_P;
	}

	public void setVl_Issqn_P(BigDecimal vl_Issqn_P) {
		this.vl_Issqn_P = vl_Issqn_P;
	}

	public BigDecimal getVl_Bc_Issqn_P() {
		return this.vl_Bc_Issqn_P;
	}

	public void setVl_Bc_Issqn_P(BigDecimal vl_Bc_Issqn_P) {
		this.vl_Bc_Issqn_P = vl_Bc_Issqn_P;
	}

	public BigDecimal getAliq_Issqn() {
		return this.aliq_Issqn;
	}

	public void setAliq_Issqn(BigDecimal aliq_Issqn) {
		this.aliq_Issqn = aliq_Issqn;
	}

	public BigDecimal getVl_Isen_P() {
		return this.vl_Isen_P;
	}

	public void setVl_Isen_P(BigDecimal vl_Isen_P) {
		this.vl_Isen_P = vl_Isen_P;
	}

	public BigDecimal getVl_Nt_P() {
		return this.vl_Nt_P;
	}

	public void setVl_Nt_P(BigDecimal vl_Nt_P) {
		this.vl_Nt_P = vl_Nt_P;
	}

	public BigDecimal getVl_Rt_P() {
		return this.vl_Rt_P;
	}

	public void setVl_Rt_P(BigDecimal vl_Rt_P) {
		this.vl_Rt_P = vl_Rt_P;
	}
}
