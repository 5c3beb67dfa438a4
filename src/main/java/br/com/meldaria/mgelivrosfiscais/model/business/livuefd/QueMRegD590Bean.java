/*
 * Holds one row of codes and amounts in a mutable bean, with a getter and setter per field and no
 * computation linking them. The string and BigDecimal fields start null, while cfop starts at 0,
 * so only cfop has a usable value before any setter runs.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegD590Bean  extends BaseObject{

	private String reg, cst_icms;
	/**
	 * cfop is a primitive long, so it cannot be null and cannot keep leading zeros once stored as
	 * a number.
	 */
	private long cfop;
	/**
	 * The seven decimal amounts share one declaration and have no initializer. None is derived
	 * from another here; for example, vl_icms is not computed from vl_bc_icms and aliq_icms but
	 * holds only what setVl_icms stored.
	 */
	private BigDecimal aliq_icms,
	vl_opr,
	vl_bc_icms,
	vl_icms,
	vl_bc_icms_st,
	vl_icms_st,
	vl_red_bc;
	private String cod_obs;
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getCst_icms() {
		return cst_icms;
	}
	public void setCst_icms(String cst_icms) {
		this.cst_icms = cst_icms;
	}
	public long getCfop() {
		return cfop;
	}
	public void setCfop(long cfop) {
		this.cfop = cfop;
	}
	public BigDecimal getAliq_icms() {
		return aliq_icms;
	}
	public void setAliq_icms(BigDecimal aliq_icms) {
		this.aliq_icms = aliq_icms;
	}
	public BigDecimal getVl_opr() {
		return vl_opr;
	}
	public void setVl_opr(BigDecimal vl_opr) {
		this.vl_opr = vl_opr;
	}
	public BigDecimal getVl_bc_icms() {
		return vl_bc_icms;
	}
	public void setVl_bc_icms(BigDecimal vl_bc_icms) {
		this.vl_bc_icms = vl_bc_icms;
	}
	public BigDecimal getVl_icms() {
		return vl_icms;
	}
	public void setVl_icms(BigDecimal vl_icms) {
		this.vl_icms = vl_icms;
	}
	public BigDecimal getVl_red_bc() {
		return vl_red_bc;
	}
	public void setVl_red_bc(BigDecimal vl_red_bc) {
		this.vl_red_bc = vl_red_bc;
	}
	public String getCod_obs() {
		return cod_obs;
	}
	public void setCod_obs(String cod_obs) {
		this.cod_obs = cod_obs;
	}
	public BigDecimal getVl_bc_icms_st() {
		return vl_bc_icms_st;
	}
	public void setVl_bc_icms_st(BigDecimal vl_bc_icms_st) {
		this.vl_bc_icms_st = vl_bc_icms_st;
	}
	public BigDecimal getVl_icms_st() {
		return vl_icms_st;
	}
	public void setVl_icms_st(BigDecimal vl_icms_st) {
		this.vl_icms_st = vl_icms_st;
	}
	
}
