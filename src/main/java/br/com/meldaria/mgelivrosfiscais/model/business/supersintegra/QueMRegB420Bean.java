/*
 * Holds the values of one B420 record: reg as text, and the amounts, aliq_Issqn and chave as
 * BigDecimals starting at ZERO. Setters store values unchanged and getters return them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B420 line of the Supersintegra file: the fields are written in the order declared here, joined by "|", leaving out CHAVE.
 */
public class QueMRegB420Bean extends BaseObject {

	private String reg = "";
	private BigDecimal vl_Cont = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
	/**
	 * aliq_Issqn is not applied to anything: with vl_Bc_Issqn at 1000.00 and aliq_Issqn at 5,
	 * vl_Issqn still reads 0 until setVl_Issqn is called.
	 */
	private BigDecimal aliq_Issqn = BigDecimal.ZERO;
	/**
	 * vl_Bc_Issqn_Rt and vl_Rt are likewise independent of vl_Bc_Issqn and of each other.
	 */
	private BigDecimal vl_Bc_Issqn_Rt = BigDecimal.ZERO;
	private BigDecimal vl_Rt = BigDecimal.ZERO;
	private BigDecimal vl_Isnt_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn = BigDecimal.ZERO;
	/**
	 * chave comes last, as in B410, B440 and B025 but not in B020, B050 or B430.
	 */
	private BigDecimal chave = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVl_Cont() {
		return this.vl_Cont;
	}

	public void setVl_Cont(BigDecimal vl_Cont) {
		this.vl_Cont = vl_Cont;
	}

	public BigDecimal getVl_Bc_Issqn() {
		return this.vl_Bc_Issqn;
	}

	public void setVl_Bc_Issqn(BigDecimal vl_Bc_Issqn) {
		this.vl_Bc_Issqn = vl_Bc_Issqn;
	}

	public BigDecimal getAliq_Issqn() {
		return this.aliq_Issqn;
	}

	/**
	 * setAliq_Issqn keeps the caller's scale, so 5 and 5.00 are stored as different BigDecimal
	 * values that compare equal only through compareTo.
	 */
	public void setAliq_Issqn(BigDecimal aliq_Issqn) {
		this.aliq_Issqn = aliq_Issqn;
	}

	public BigDecimal getVl_Bc_Issqn_Rt() {
		return this.vl_Bc_Issqn_Rt;
	}

	public void setVl_Bc_Issqn_Rt(BigDecimal vl_Bc_Issqn_Rt) {
		this.vl_Bc_Issqn_Rt = vl_Bc_Issqn_Rt;
	}

	public BigDecimal getVl_Rt() {
		return this.vl_Rt;
	}

	public void setVl_Rt(BigDecimal vl_Rt) {
		this.vl_Rt = vl_Rt;
	}

	public BigDecimal getVl_Isnt_Issqn() {
		return this.vl_Isnt_Issqn;
	}

	public void setVl_Isnt_Issqn(BigDecimal vl_Isnt_Issqn) {
		this.vl_Isnt_Issqn = vl_Isnt_Issqn;
	}

	public BigDecimal getVl_Issqn() {
		return this.vl_Issqn;
	}

	public void setVl_Issqn(BigDecimal vl_Issqn) {
		this.vl_Issqn = vl_Issqn;
	}

	public BigDecimal getChave() {
		return this.chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
