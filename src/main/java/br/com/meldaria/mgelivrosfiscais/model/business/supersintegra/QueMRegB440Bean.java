/*
 * Holds the values of one B440 record: reg, ind_Oper and cod_Part as text, and the _Rt amounts,
 * aliq_Issqn and chave as BigDecimals starting at ZERO, each set and read on its own.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B440 line of the Supersintegra file: the fields are written in the order declared here, joined by "|", leaving out CHAVE.
 */
public class QueMRegB440Bean extends BaseObject {

	private String reg = "";
	private String ind_Oper = "";
	/**
	 * cod_Part is kept as text exactly as set; nothing here looks it up or checks it.
	 */
	private String cod_Part = "";
	private BigDecimal vl_Cont_Rt = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn_Rt = BigDecimal.ZERO;
	/**
	 * aliq_Issqn is not applied to vl_Bc_Issqn_Rt, so vl_Issqn_Rt reads 0 until its own setter is
	 * called, whatever base and rate are set.
	 */
	private BigDecimal aliq_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_Rt = BigDecimal.ZERO;
	/**
	 * chave is last and defaults to ZERO, so getChave returns null only after setChave(null) is
	 * called.
	 */
	private BigDecimal chave = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getInd_Oper() {
		return this.ind_Oper;
	}

	public void setInd_Oper(String ind_Oper) {
		this.ind_Oper = ind_Oper;
	}

	public String getCod_Part() {
		return this.cod_Part;
	}

	public void setCod_Part(String cod_Part) {
		this.cod_Part = cod_Part;
	}

	public BigDecimal getVl_Cont_Rt() {
		return this.vl_Cont_Rt;
	}

	public void setVl_Cont_Rt(BigDecimal vl_Cont_Rt) {
		this.vl_Cont_Rt = vl_Cont_Rt;
	}

	public BigDecimal getVl_Bc_Issqn_Rt() {
		return this.vl_Bc_Issqn_Rt;
	}

	public void setVl_Bc_Issqn_Rt(BigDecimal vl_Bc_Issqn_Rt) {
		this.vl_Bc_Issqn_Rt = vl_Bc_Issqn_Rt;
	}

	public BigDecimal getAliq_Issqn() {
		return this.aliq_Issqn;
	}

	public void setAliq_Issqn(BigDecimal aliq_Issqn) {
		this.aliq_Issqn = aliq_Issqn;
	}

	public BigDecimal getVl_Issqn_Rt() {
		return this.vl_Issqn_Rt;
	}

	public void setVl_Issqn_Rt(BigDecimal vl_Issqn_Rt) {
		this.vl_Issqn_Rt = vl_Issqn_Rt;
	}

	public BigDecimal getChave() {
		return this.chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
