/*
 * Mutable bean extending BaseObject that carries the C605 values. Each private field has a plain
 * getter and setter, and nothing is validated, converted or computed. Setters may be called in any
 * order, and the defaults are non-null (empty text, 0L or BigDecimal.ZERO).
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC605Bean extends BaseObject {

	private String reg = "";
	/**
	 * num_Item is a boxed Long: null can be set, and unboxing it later throws
	 * NullPointerException.
	 */
	private Long num_Item = 0L;
	private String cod_Item = "";
	/**
	 * Unit value, quantity and cancelled quantity are held as text, unlike the BigDecimal amounts
	 * below. No parsing happens here, so a caller doing arithmetic must convert them and handle
	 * the empty default, which new BigDecimal("") rejects with NumberFormatException.
	 */
	private String vl_Unit = "";
	private String qtd = "";
	private String qtd_Canc = "";
	private String unid = "";
	/**
	 * Item amounts are stored independently: vl_Item is not reduced by vl_Desc_I or vl_Canc_I, so
	 * a caller that needs a net value must compute it.
	 */
	private BigDecimal vl_Item = BigDecimal.ZERO;
	private BigDecimal vl_Desc_I = BigDecimal.ZERO;
	private BigDecimal vl_Canc_I = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_I = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_I = BigDecimal.ZERO;
	private String cst = "";
	/**
	 * cfop is a BigDecimal, so its scale is kept as set. For example, 1234 and 1234.0 compare
	 * equal under compareTo, but not under equals, and they print differently through toString.
	 */
	private BigDecimal cfop = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Icms_I = BigDecimal.ZERO;
	/**
	 * The rate is stored as set and is never multiplied by vl_Bc_Icms_I here, so vl_Icms_I is not
	 * checked against base times rate.
	 */
	private BigDecimal aliq_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms_I = BigDecimal.ZERO;
	private BigDecimal vl_Isen_I = BigDecimal.ZERO;
	private BigDecimal vl_Nt_I = BigDecimal.ZERO;
	private BigDecimal vl_St_I = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(final String reg) {
		this.reg = reg;
	}

	public Long getNum_Item() {
		return this.num_Item;
	}

	public void setNum_Item(final Long num_Item) {
		this.num_Item = num_Item;
	}

	public String getCod_Item() {
		return this.cod_Item;
	}

	public void setCod_Item(final String cod_Item) {
		this.cod_Item = cod_Item;
	}

	public String getVl_Unit() {
		return this.vl_Unit;
	}

	public void setVl_Unit(final String vl_Unit) {
		this.vl_Unit = vl_Unit;
	}

	public String getQtd() {
		return this.qtd;
	}

	public void setQtd(final String qtd) {
		this.qtd = qtd;
	}

	public String getQtd_Canc() {
		return this.qtd_Canc;
	}

	public void setQtd_Canc(final String qtd_Canc) {
		this.qtd_Canc = qtd_Canc;
	}

	public String getUnid() {
		return this.unid;
	}

	public void setUnid(final String unid) {
		this.unid = unid;
	}

	public BigDecimal getVl_Item() {
		return this.vl_Item;
	}

	public void setVl_Item(final BigDecimal vl_Item) {
		this.vl_Item = vl_Item;
	}

	public BigDecimal getVl_Desc_I() {
		return this.vl_Desc_I;
	}

	public void setVl_Desc_I(final BigDecimal vl_Desc_I) {
		this.vl_Desc_I = vl_Desc_I;
	}

	public BigDecimal getVl_Canc_I() {
		return this.vl_Canc_I;
	}

	public void setVl_Canc_I(final BigDecimal vl_Canc_I) {
		this.vl_Canc_I = vl_Canc_I;
	}

	public BigDecimal getVl_Acmo_I() {
		return this.vl_Acmo_I;
	}

	public void setVl_Acmo_I(final BigDecimal vl_Acmo_I) {
		this.vl_Acmo_I = vl_Acmo_I;
	}

	public BigDecimal getVl_Issqn_I() {
		return this.vl_Issqn_I;
	}

	public void setVl_Issqn_I(final BigDecimal vl_Issqn_I) {
		this.vl_Issqn_I = vl_Issqn_I;
	}

	public BigDecimal getVl_Bc_Icms_I() {
		return this.vl_Bc_Icms_I;
	}

	public void setVl_Bc_Icms_I(final BigDecimal vl_Bc_Icms_I) {
		this.vl_Bc_Icms_I = vl_Bc_Icms_I;
	}

	public BigDecimal getAliq_Icms() {
		return this.aliq_Icms;
	}

	public void setAliq_Icms(final BigDecimal aliq_Icms) {
		this.aliq_Icms = aliq_Icms;
	}

	public BigDecimal getVl_Icms_I() {
		return this.vl_Icms_I;
	}

	public void setVl_Icms_I(final BigDecimal vl_Icms_I) {
		this.vl_Icms_I = vl_Icms_I;
	}

	public BigDecimal getVl_Isen_I() {
		return this.vl_Isen_I;
	}

	public void setVl_Isen_I(final BigDecimal vl_Isen_I) {
		this.vl_Isen_I = vl_Isen_I;
	}

	public BigDecimal getVl_Nt_I() {
		return this.vl_Nt_I;
	}

	public void setVl_Nt_I(final BigDecimal vl_Nt_I) {
		this.vl_Nt_I = vl_Nt_I;
	}

	public BigDecimal getVl_St_I() {
		return this.vl_St_I;
	}

	public void setVl_St_I(final BigDecimal vl_St_I) {
		this.vl_St_I = vl_St_I;
	}

	public String getCst() {
		return this.cst;
	}

	public void setCst(final String cst) {
		this.cst = cst;
	}

	public BigDecimal getCfop() {
		return this.cfop;
	}

	public void setCfop(final BigDecimal cfop) {
		this.cfop = cfop;
	}
}
