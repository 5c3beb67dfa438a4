/*
 * Holds one item line as a mutable bean: item number and code, unit value, quantity, amounts,
 * codes and a decimal-places setting, each with a plain getter and setter. No method computes
 * vl_Item from vl_Unit and qtd or rounds anything; values go in and come out unchanged.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC555Bean extends BaseObject {
	
	private String reg = "";
	private Long num_Item = 0L;	
	private String cod_Item = "";
	/**
	 * Here the unit value is a BigDecimal, whereas qtd and unid remain text, so a
	 * quantity-times-price product needs qtd parsed first.
	 */
	private BigDecimal vl_Unit = BigDecimal.ZERO;
	private String qtd = "";
	private String unid = "";
	private BigDecimal vl_Item = BigDecimal.ZERO;
	private BigDecimal vl_Desc_I = BigDecimal.ZERO;
	private String cst = "";
	/**
	 * cfop is text in this bean, so callers pass it as a string and it defaults to an empty one
	 * rather than 0.
	 */
	private String cfop = "";
	private BigDecimal vl_Bc_Icms_I = BigDecimal.ZERO;
	private BigDecimal aliq_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms_I = BigDecimal.ZERO;
	/**
	 * Decimal places tied by name to vl_Unit, starting at 3; the bean never applies it, so a
	 * caller formatting vl_Unit must read it here, e.g. setScale(3) turns 1.5 into 1.500.
	 */
	private int VL_UNITDecimais = 3;
	
	public String getReg() {
		return reg;
	}
	
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public Long getNum_Item() {
		return num_Item;
	}
	
	public void setNum_Item(Long num_Item) {
		this.num_Item = num_Item;
	}
	
	public String getCod_Item() {
		return cod_Item;
	}
	
	public void setCod_Item(String cod_Item) {
		this.cod_Item = cod_Item;
	}
	
	public BigDecimal getVl_Unit() {
		return vl_Unit;
	}
	
	public void setVl_Unit(BigDecimal vl_Unit) {
		this.vl_Unit = vl_Unit;
	}
	
	public String getQtd() {
		return qtd;
	}
	
	public void setQtd(String qtd) {
		this.qtd = qtd;
	}
	
	public String getUnid() {
		return unid;
	}
	
	public void setUnid(String unid) {
		this.unid = unid;
	}
	
	public BigDecimal getVl_Item() {
		return vl_Item;
	}
	
	public void setVl_Item(BigDecimal vl_Item) {
		this.vl_Item = vl_Item;
	}
	
	public BigDecimal getVl_Desc_I() {
		return vl_Desc_I;
	}
	
	public void setVl_Desc_I(BigDecimal vl_Desc_I) {
		this.vl_Desc_I = vl_Desc_I;
	}
	
	public String getCst() {
		return cst;
	}

	public void setCst(String cst) {
		this.cst = cst;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getVl_Bc_Icms_I() {
		return vl_Bc_Icms_I;
	}

	public void setVl_Bc_Icms_I(BigDecimal vl_Bc_Icms_I) {
		this.vl_Bc_Icms_I = vl_Bc_Icms_I;
	}

	public BigDecimal getAliq_Icms() {
		return aliq_Icms;
	}

	public void setAliq_Icms(BigDecimal aliq_Icms) {
		this.aliq_Icms = aliq_Icms;
	}

	public BigDecimal getVl_Icms_I() {
		return vl_Icms_I;
	}

	public void setVl_Icms_I(BigDecimal vl_Icms_I) {
		this.vl_Icms_I = vl_Icms_I;
	}

	public int getVL_UNITDecimais() {
		return VL_UNITDecimais;
	}

	public void setVL_UNITDecimais(int vL_UNITDecimais) {
		VL_UNITDecimais = vL_UNITDecimais;
	}
}
