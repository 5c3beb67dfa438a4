/*
 * Holds one document record as a mutable bean of text identifiers, a Long num_Doc, a text date
 * dt_Doc, seven BigDecimal amounts from vl_Doc to vl_Iss and a BigDecimal chave. Each getter
 * returns the stored field and each setter replaces it without validation. No total is computed or
 * checked against the others.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegA300Bean extends BaseObject {
	private String reg;
	private String cnpj;
	private String cpf;
	private String cod_Mod;
	private String cod_Sit;
	private String ser;
	private String sub;
	private Long num_Doc;
	private String dt_Doc;
	private String cfps;
	private BigDecimal vl_Doc;
	private BigDecimal vl_Desc;
	private BigDecimal vl_Serv;
	private BigDecimal vl_Mat_Prop; 
	private BigDecimal vl_Da; 
	private BigDecimal vl_Bc_Iss; 
	private BigDecimal vl_Iss; 
	private String cod_Inf_Obs;
	private BigDecimal chave;
	
	
	/**
	 * Starts every field non-null: cnpj and cpf as "", num_Doc as 0, and each amount and chave as
	 * BigDecimal.ZERO. A record with only one identifier set therefore still reads back an empty
	 * string for the other.
	 */
	public QueMRegA300Bean() {
		reg = "";
		cnpj = "";
		cpf = "";
		cod_Mod = "";
		cod_Sit = "";
		ser = "";
		sub = "";
		num_Doc = 0L;
		dt_Doc = "";
		cfps = "";
		vl_Doc = BigDecimal.ZERO;
		vl_Desc = BigDecimal.ZERO;
		vl_Serv = BigDecimal.ZERO;
		vl_Mat_Prop = BigDecimal.ZERO; 
		vl_Da = BigDecimal.ZERO; 
		vl_Bc_Iss = BigDecimal.ZERO; 
		vl_Iss = BigDecimal.ZERO; 
		cod_Inf_Obs = "";
		chave = BigDecimal.ZERO;
	}
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getCnpj() {
		return cnpj;
	}
	/**
	 * Stores cnpj as given. Nothing here clears cpf or checks that only one of the two is filled,
	 * so both can hold text at once.
	 */
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}
	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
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
	/**
	 * dt_Doc is plain text, so its layout is set by whatever fills it, and no date is parsed here.
	 */
	public void setDt_Doc(String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}
	public String getCfps() {
		return cfps;
	}
	public void setCfps(String cfps) {
		this.cfps = cfps;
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
	public BigDecimal getVl_Serv() {
		return vl_Serv;
	}
	public void setVl_Serv(BigDecimal vl_Serv) {
		this.vl_Serv = vl_Serv;
	}
	public BigDecimal getVl_Mat_Prop() {
		return vl_Mat_Prop;
	}
	public void setVl_Mat_Prop(BigDecimal vl_Mat_Prop) {
		this.vl_Mat_Prop = vl_Mat_Prop;
	}
	public BigDecimal getVl_Da() {
		return vl_Da;
	}
	public void setVl_Da(BigDecimal vl_Da) {
		this.vl_Da = vl_Da;
	}
	public BigDecimal getVl_Bc_Iss() {
		return vl_Bc_Iss;
	}
	public void setVl_Bc_Iss(BigDecimal vl_Bc_Iss) {
		this.vl_Bc_Iss = vl_Bc_Iss;
	}
	public BigDecimal getVl_Iss() {
		return vl_Iss;
	}
	/**
	 * vl_Iss is stored independently of vl_Bc_Iss; nothing here derives one from the other.
	 */
	public void setVl_Iss(BigDecimal vl_Iss) {
		this.vl_Iss = vl_Iss;
	}
	public String getCod_Inf_Obs() {
		return cod_Inf_Obs;
	}
	public void setCod_Inf_Obs(String cod_Inf_Obs) {
		this.cod_Inf_Obs = cod_Inf_Obs;
	}

	public BigDecimal getChave() {
		return chave;
	}

	/**
	 * chave can be set to null, which replaces the ZERO default.
	 */
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
