/*
 * Holds one item row as plain fields with getters and setters, extending BaseObject, and no method
 * computes anything. Every field starts non-null, as 0L, an empty string or BigDecimal.ZERO, so a
 * newly built bean can be read without null checks until a setter stores null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMAuxC555Bean  extends BaseObject {

	private Long num_Item = 0L;
	private Long codProd = 0L;
	/**
	 * Unit value and quantity are kept as strings, not BigDecimal, so whatever text a caller sets
	 * is stored and returned unchanged, with no numeric formatting.
	 */
	private String vl_Unit = "";
	private String qtd = "";
	private String unid = ""; 
	/**
	 * The money and rate fields default to BigDecimal.ZERO, which has scale 0, so a setter that is
	 * never called leaves a zero with no decimal places.
	 */
	private BigDecimal vl_Item = BigDecimal.ZERO;
	private BigDecimal vl_Desc_I = BigDecimal.ZERO;
	private String cst = "";
	private String cfop = "";
	private BigDecimal vl_Bc_Icms_I = BigDecimal.ZERO;
	private BigDecimal aliq_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms_I = BigDecimal.ZERO;
	/**
	 * nuNota is held as a Long here, with default 0L.
	 */
	private Long nuNota = 0L;
	private String produtoNfe = "";
	
	
	public Long getNum_Item() {
		return num_Item;
	}
	public void setNum_Item(Long num_Item) {
		this.num_Item = num_Item;
	}
	public Long getCodProd() {
		return codProd;
	}
	public void setCodProd(Long codProd) {
		this.codProd = codProd;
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
	
	public BigDecimal getAliq_Icms() {
		return aliq_Icms;
	}
	public void setAliq_Icms(BigDecimal aliq_Icms) {
		this.aliq_Icms = aliq_Icms;
	}
	public BigDecimal getVl_Bc_Icms_I() {
		return vl_Bc_Icms_I;
	}
	public void setVl_Bc_Icms_I(BigDecimal vl_Bc_Icms_I) {
		this.vl_Bc_Icms_I = vl_Bc_Icms_I;
	}
	public BigDecimal getVl_Icms_I() {
		return vl_Icms_I;
	}
	public void setVl_Icms_I(BigDecimal vl_Icms_I) {
		this.vl_Icms_I = vl_Icms_I;
	}
	public Long getNuNota() {
		return nuNota;
	}
	public void setNuNota(Long nuNota) {
		this.nuNota = nuNota;
	}
	public String getVl_Unit() {
		return vl_Unit;
	}
	public void setVl_Unit(String vl_Unit) {
		this.vl_Unit = vl_Unit;
	}
	public String getProdutoNfe() {
		return produtoNfe;
	}
	public void setProdutoNfe(String produtoNfe) {
		this.produtoNfe = produtoNfe;
	}
	
	
	
}
