/*
 * Holds one A360 item in mutable fields with empty, 0L or BigDecimal.ZERO defaults. Accessors only
 * assign and return, so values are stored exactly as the caller formats them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One A360 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegA360Bean extends BaseObject {

	/**
	 * Declaration order is the written order, so a new field must be placed where its value
	 * belongs in the line.
	 */
	private String reg = "";
	private Long num_Item = 0L;
	private String cod_Item = "";
	/**
	 * vl_Unit, qtd and qtd_Canc are text rather than BigDecimal, so the caller fixes their decimal
	 * places and separator; unid is text as well.
	 */
	private String vl_Unit = "";
	private String qtd = "";
	private String qtd_Canc = "";
	private String unid = "";
	/**
	 * The item amounts start at BigDecimal.ZERO with scale 0. A set value keeps whatever scale it
	 * was given, and no amount is computed from the others.
	 */
	private BigDecimal vl_Item = BigDecimal.ZERO;
	private BigDecimal vl_Desc_I = BigDecimal.ZERO;
	private BigDecimal vl_Canc_I = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_I = BigDecimal.ZERO;
	/**
	 * ctIss is plain text defaulting to empty, unlike the numeric fields around it.
	 */
	private String ctIss = "";
	private BigDecimal vl_Bc_Issqn_I = BigDecimal.ZERO;
	/**
	 * aliq_Issqn is a BigDecimal like the amounts. The class does not compute vl_Issqn_I from it
	 * and vl_Bc_Issqn_I, so each must be set.
	 */
	private BigDecimal aliq_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_I = BigDecimal.ZERO;
	private BigDecimal vl_Isen_Issqn_I = BigDecimal.ZERO;
	private BigDecimal vl_Nt_Issqn_I = BigDecimal.ZERO;
	private BigDecimal vl_Rt_Issqn_I = BigDecimal.ZERO;

	/**
	 * Setters assign directly, so a null argument replaces the non-null default.
	 */
	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public Long getNum_Item() {
		return this.num_Item;
	}

	public void setNum_Item(Long num_Item) {
		this.num_Item = num_Item;
	}

	public String getCod_Item() {
		return this.cod_Item;
	}

	public void setCod_Item(String cod_Item) {
		this.cod_Item = cod_Item;
	}

	public String getVl_Unit() {
		return this.vl_Unit;
	}

	public void setVl_Unit(String vl_Unit) {
		this.vl_Unit = vl_Unit;
	}

	public String getQtd() {
		return this.qtd;
	}

	public void setQtd(String qtd) {
		this.qtd = qtd;
	}

	public String getQtd_Canc() {
		return this.qtd_Canc;
	}

	public void setQtd_Canc(String qtd_Canc) {
		this.qtd_Canc = qtd_Canc;
	}

	public String getUnid() {
		return this.unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public BigDecimal getVl_Item() {
		return this.vl_Item;
	}

	public void setVl_Item(BigDecimal vl_Item) {
		this.vl_Item = vl_Item;
	}

	public BigDecimal getVl_Desc_I() {
		return this.vl_Desc_I;
	}

	public void setVl_Desc_I(BigDecimal vl_Desc_I) {
		this.vl_Desc_I = vl_Desc_I;
	}

	public BigDecimal getVl_Canc_I() {
		return this.vl_Canc_I;
	}

	public void setVl_Canc_I(BigDecimal vl_Canc_I) {
		this.vl_Canc_I = vl_Canc_I;
	}

	public BigDecimal getVl_Acmo_I() {
		return this.vl_Acmo_I;
	}

	public void setVl_Acmo_I(BigDecimal vl_Acmo_I) {
		this.vl_Acmo_I = vl_Acmo_I;
	}

	public String getCtIss() {
		return this.ctIss;
	}

	public void setCtIss(String ctIss) {
		this.ctIss = ctIss;
	}

	public BigDecimal getVl_Bc_Issqn_I() {
		return this.vl_Bc_Issqn_I;
	}

	public void setVl_Bc_Issqn_I(BigDecimal vl_Bc_Issqn_I) {
		this.vl_Bc_Issqn_I = vl_Bc_Issqn_I;
	}

	public BigDecimal getAliq_Issqn() {
		return this.aliq_Issqn;
	}

	public void setAliq_Issqn(BigDecimal aliq_Issqn) {
		this.aliq_Issqn = aliq_Issqn;
	}

	public BigDecimal getVl_Issqn_I() {
		return this.vl_Issqn_I;
	}

	public void setVl_Issqn_I(BigDecimal vl_Issqn_I) {
		this.vl_Issqn_I = vl_Issqn_I;
	}

	public BigDecimal getVl_Isen_Issqn_I() {
		return this.vl_Isen_Issqn_I;
	}

	public void setVl_Isen_Issqn_I(BigDecimal vl_Isen_Issqn_I) {
		this.vl_Isen_Issqn_I = vl_Isen_Issqn_I;
	}

	public BigDecimal getVl_Nt_Issqn_I() {
		return this.vl_Nt_Issqn_I;
	}

	public void setVl_Nt_Issqn_I(BigDecimal vl_Nt_Issqn_I) {
		this.vl_Nt_Issqn_I = vl_Nt_Issqn_I;
	}

	public BigDecimal getVl_Rt_Issqn_I() {
		return this.vl_Rt_Issqn_I;
	}

	public void setVl_Rt_Issqn_I(BigDecimal vl_Rt_Issqn_I) {
		this.vl_Rt_Issqn_I = vl_Rt_Issqn_I;
	}
}
