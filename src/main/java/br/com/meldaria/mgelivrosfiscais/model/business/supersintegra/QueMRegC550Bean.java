/*
 * Holds one document-level record as a mutable bean of text codes, a document number, a date and
 * BigDecimal totals. Every accessor simply stores or returns its field, and nothing checks that
 * the totals agree with each other. Defaults are empty strings, 0L and BigDecimal.ZERO, so an
 * untouched instance yields no nulls.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC550Bean extends BaseObject {
	
	private String reg = "";
	/**
	 * cpf and cnpj are independent text fields, and nothing here ties them together, so the bean
	 * can carry both, either or neither.
	 */
	private String cpf = "";
	private String cnpj = "";
	private String cod_Mod = "";
	private String cod_Sit = "";
	private String ser = "";
	private String sub = "";
	/**
	 * The document number is a boxed Long starting at 0L, so a number with leading zeros loses
	 * them once stored here, whereas ser and sub keep their text exactly as given.
	 */
	private Long num_Doc = 0L;
	/**
	 * The date is kept as an unparsed string, so its format is whatever the caller writes in and
	 * no date checks happen here.
	 */
	private String dt_Doc = "";
	private BigDecimal vl_Doc = BigDecimal.ZERO;
	private BigDecimal vl_Desc = BigDecimal.ZERO;
	private BigDecimal vl_Merc = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms = BigDecimal.ZERO;	
	private String cod_Inf_Obs = "";
	
	public String getReg() {
		return reg;
	}
	
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public String getCpf() {
		return cpf;
	}
	
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	
	public String getCnpj() {
		return cnpj;
	}
	
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	
	public String getCod_Mod() {
		return cod_Mod;
	}
	
	public void setCod_Mod(String cod_Mod) {
		this.cod_Mod = cod_Mod;
	}
	
	public String getCod_Sit() {
		return cod_Sit;
	}
	
	public void setCod_Sit(String cod_Sit) {
		this.cod_Sit = cod_Sit;
	}
	
	public String getSer() {
		return ser;
	}
	
	public void setSer(String ser) {
		this.ser = ser;
	}
	
	public String getSub() {
		return sub;
	}
	
	public void setSub(String sub) {
		this.sub = sub;
	}
	
	public Long getNum_Doc() {
		return num_Doc;
	}
	
	public void setNum_Doc(Long num_Doc) {
		this.num_Doc = num_Doc;
	}
	
	public String getDt_Doc() {
		return dt_Doc;
	}
	
	public void setDt_Doc(String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}
	
	public BigDecimal getVl_Doc() {
		return vl_Doc;
	}
	
	public void setVl_Doc(BigDecimal vl_Doc) {
		this.vl_Doc = vl_Doc;
	}

	public BigDecimal getVl_Desc() {
		return vl_Desc;
	}
	
	public void setVl_Desc(BigDecimal vl_Desc) {
		this.vl_Desc = vl_Desc;
	}
	
	public BigDecimal getVl_Merc() {
		return vl_Merc;
	}
	
	public void setVl_Merc(BigDecimal vl_Merc) {
		this.vl_Merc = vl_Merc;
	}
	
	public BigDecimal getVl_Bc_Icms() {
		return vl_Bc_Icms;
	}
	
	public void setVl_Bc_Icms(BigDecimal vl_Bc_Icms) {
		this.vl_Bc_Icms = vl_Bc_Icms;
	}
	
	public BigDecimal getVl_Icms() {
		return vl_Icms;
	}
	
	public void setVl_Icms(BigDecimal vl_Icms) {
		this.vl_Icms = vl_Icms;
	}
	
	public String getCod_Inf_Obs() {
		return cod_Inf_Obs;
	}

	public void setCod_Inf_Obs(String cod_Inf_Obs) {
		this.cod_Inf_Obs = cod_Inf_Obs;
	}
}
