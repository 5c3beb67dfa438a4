/*
 * Holds one item record with the same twelve fields, types and defaults as QueMRegA200Bean but
 * without a chave field, so it cannot carry that key and offers no getChave or setChave. Each
 * setter stores its value as given, with vl_Unit and qtd kept as text beside the BigDecimal
 * fields.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegA310Bean extends BaseObject {
	private String reg;
	private Long num_Item; 
	private String cod_Item; 
	private String vl_Unit; 
	private String qtd; 
	private String unid; 
	private BigDecimal vl_Item;
	private BigDecimal vl_Desc_I;
	private String ctIss; 
	private BigDecimal vl_Bc_Issqn_I; 
	private BigDecimal aliq_Issqn; 
	private BigDecimal vl_Issqn_I;
	/**
	 * Each of the twelve fields starts non-null: "" for text, 0 for num_Item and BigDecimal.ZERO
	 * for the five BigDecimal fields.
	 */
	public QueMRegA310Bean() {
		reg = "";
		num_Item = 0L; 
		cod_Item = ""; 
		vl_Unit = ""; 
		qtd = ""; 
		unid = ""; 
		vl_Item = BigDecimal.ZERO;
		vl_Desc_I = BigDecimal.ZERO;
		ctIss = ""; 
		vl_Bc_Issqn_I = BigDecimal.ZERO; 
		aliq_Issqn = BigDecimal.ZERO; 
		vl_Issqn_I = BigDecimal.ZERO;
	}
	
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
	public String getVl_Unit() {
		return vl_Unit;
	}
	public void setVl_Unit(String vl_Unit) {
		this.vl_Unit = vl_Unit;
	}
	public String getQtd() {
		return qtd;
	}
	/**
	 * qtd is text, so a quantity with a fraction keeps whatever separator the caller used; nothing
	 * here parses it.
	 */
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
	public String getCtIss() {
		return ctIss;
	}
	public void setCtIss(String ctIss) {
		this.ctIss = ctIss;
	}
	public BigDecimal getVl_Bc_Issqn_I() {
		return vl_Bc_Issqn_I;
	}
	public void setVl_Bc_Issqn_I(BigDecimal vl_Bc_Issqn_I) {
		this.vl_Bc_Issqn_I = vl_Bc_Issqn_I;
	}
	public BigDecimal getAliq_Issqn() {
		return aliq_Issqn;
	}
	public void setAliq_Issqn(BigDecimal aliq_Issqn) {
		this.aliq_Issqn = aliq_Issqn;
	}
	public BigDecimal getVl_Issqn_I() {
		return vl_Issqn_I;
	}
	/**
	 * Setting null here replaces the ZERO default, after which getVl_Issqn_I returns null.
	 */
	public void setVl_Issqn_I(BigDecimal vl_Issqn_I) {
		this.vl_Issqn_I = vl_Issqn_I;
	}

}
