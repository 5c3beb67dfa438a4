/*
 * Holds the values of one B025 record: reg as text, plus BigDecimal properties for the amounts,
 * aliq_Issqn and chave, each starting at ZERO and each set and read on its own with no logic
 * between them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B025 line of the Supersintegra file: the fields are written in the order declared here, joined by "|", leaving out CHAVE.
 */
public class QueMRegB025Bean extends BaseObject {

	private String reg = "";
	private BigDecimal vl_Cont_P = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn_P = BigDecimal.ZERO;
	/**
	 * aliq_Issqn is stored as given; nothing here multiplies it by vl_Bc_Issqn_P or compares the
	 * result with vl_Issqn_P, so any agreement among them is up to whoever sets them.
	 */
	private BigDecimal aliq_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_P = BigDecimal.ZERO;
	private BigDecimal vl_Isnt_Issqn_P = BigDecimal.ZERO;
	/**
	 * chave comes last here, after the amounts, and its getter and setter work like every other
	 * property.
	 */
	private BigDecimal chave = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVl_Cont_P() {
		return this.vl_Cont_P;
	}

	public void setVl_Cont_P(BigDecimal vl_Cont_P) {
		this.vl_Cont_P = vl_Cont_P;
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

	public BigDecimal getVl_Issqn_P() {
		return this.vl_Issqn_P;
	}

	public void setVl_Issqn_P(BigDecimal vl_Issqn_P) {
		this.vl_Issqn_P = vl_Issqn_P;
	}

	public BigDecimal getVl_Isnt_Issqn_P() {
		return this.vl_Isnt_Issqn_P;
	}

	public void setVl_Isnt_Issqn_P(BigDecimal vl_Isnt_Issqn_P) {
		this.vl_Isnt_Issqn_P = vl_Isnt_Issqn_P;
	}

	public BigDecimal getChave() {
		return this.chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
