/*
 * Holds one A350 record in mutable fields, each starting at empty text, 0L or BigDecimal.ZERO, so
 * a partly filled record has no null fields. The class computes nothing: every value, including
 * the related amounts, is left to whoever fills it. Accessors store and return fields with no
 * check or conversion.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One A350 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegA350Bean extends BaseObject {

	/**
	 * Declaration order is output order, so inserting a field here shifts the position of every
	 * later value in the line.
	 */
	private String reg = "";
	/**
	 * cpf and cnpj are both plain text defaulting to empty; both can be set at once, and the class
	 * does not choose between them.
	 */
	private String cpf = "";
	private String cnpj = "";
	private String cod_Mod = "";
	private String cod_Sit = "";
	/**
	 * ecf_Cx, cro, crz and num_Doc are boxed Longs starting at 0L. Their setters accept any value,
	 * and a null replaces the default.
	 */
	private Long ecf_Cx = 0L;
	private String ecf_Fab = "";
	private Long cro = 0L;
	private Long crz = 0L;
	private Long num_Doc = 0L;
	/**
	 * dt_Doc is held as text, so its date format is whatever the caller supplies; nothing here
	 * parses or checks it.
	 */
	private String dt_Doc = "";
	private String cfps = "";
	/**
	 * BigDecimal.ZERO has scale 0, so an amount never set stays 0 with no decimal places, while a
	 * set amount keeps the caller's scale.
	 */
	private BigDecimal vl_Doc = BigDecimal.ZERO;
	/**
	 * Canc, Desc and Acmo each come as a triple of an _Icms field, an _Iss field and an unsuffixed
	 * one. Each must be set on its own, since no method derives one from the others.
	 */
	private BigDecimal vl_Canc_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Canc = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Desc = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Acmo = BigDecimal.ZERO;
	/**
	 * The remaining five amounts exist only in an _Iss form and likewise start at zero.
	 */
	private BigDecimal vl_Bc_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Isen_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Nt_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Rt_Iss = BigDecimal.ZERO;

	/**
	 * Each setter assigns its argument directly, so passing null undoes the non-null default of
	 * that field.
	 */
	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCpf() {
		return this.cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCod_Mod() {
		return this.cod_Mod;
	}

	public void setCod_Mod(String cod_Mod) {
		this.cod_Mod = cod_Mod;
	}

	public String getCod_Sit() {
		return this.cod_Sit;
	}

	public void setCod_Sit(String cod_Sit) {
		this.cod_Sit = cod_Sit;
	}

	public Long getEcf_Cx() {
		return this.ecf_Cx;
	}

	public void setEcf_Cx(Long ecf_Cx) {
		this.ecf_Cx = ecf_Cx;
	}

	public String getEcf_Fab() {
		return this.ecf_Fab;
	}

	public void setEcf_Fab(String ecf_Fab) {
		this.ecf_Fab = ecf_Fab;
	}

	public Long getCro() {
		return this.cro;
	}

	public void setCro(Long cro) {
		this.cro = cro;
	}

	public Long getCrz() {
		return this.crz;
	}

	public void setCrz(Long crz) {
		this.crz = crz;
	}

	public Long getNum_Doc() {
		return this.num_Doc;
	}

	public void setNum_Doc(Long num_Doc) {
		this.num_Doc = num_Doc;
	}

	public String getDt_Doc() {
		return this.dt_Doc;
	}

	public void setDt_Doc(String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}

	public String getCfps() {
		return this.cfps;
	}

	public void setCfps(String cfps) {
		this.cfps = cfps;
	}

	public BigDecimal getVl_Doc() {
		return this.vl_Doc;
	}

	public void setVl_Doc(BigDecimal vl_Doc) {
		this.vl_Doc = vl_Doc;
	}

	public BigDecimal getVl_Canc_Icms() {
		return this.vl_Canc_Icms;
	}

	public void setVl_Canc_Icms(BigDecimal vl_Canc_Icms) {
		this.vl_Canc_Icms = vl_Canc_Icms;
	}

	public BigDecimal getVl_Canc_Iss() {
		return this.vl_Canc_Iss;
	}

	public void setVl_Canc_Iss(BigDecimal vl_Canc_Iss) {
		this.vl_Canc_Iss = vl_Canc_Iss;
	}

	public BigDecimal getVl_Canc() {
		return this.vl_Canc;
	}

	public void setVl_Canc(BigDecimal vl_Canc) {
		this.vl_Canc = vl_Canc;
	}

	public BigDecimal getVl_Desc_Icms() {
		return this.vl_Desc_Icms;
	}

	public void setVl_Desc_Icms(BigDecimal vl_Desc_Icms) {
		this.vl_Desc_Icms = vl_Desc_Icms;
	}

	public BigDecimal getVl_Desc_Iss() {
		return this.vl_Desc_Iss;
	}

	public void setVl_Desc_Iss(BigDecimal vl_Desc_Iss) {
		this.vl_Desc_Iss = vl_Desc_Iss;
	}

	public BigDecimal getVl_Desc() {
		return this.vl_Desc;
	}

	public void setVl_Desc(BigDecimal vl_Desc) {
		this.vl_Desc = vl_Desc;
	}

	public BigDecimal getVl_Acmo_Icms() {
		return this.vl_Acmo_Icms;
	}

	public void setVl_Acmo_Icms(BigDecimal vl_Acmo_Icms) {
		this.vl_Acmo_Icms = vl_Acmo_Icms;
	}

	public BigDecimal getVl_Acmo_Iss() {
		return this.vl_Acmo_Iss;
	}

	public void setVl_Acmo_Iss(BigDecimal vl_Acmo_Iss) {
		this.vl_Acmo_Iss = vl_Acmo_Iss;
	}

	public BigDecimal getVl_Acmo() {
		return this.vl_Acmo;
	}

	public void setVl_Acmo(BigDecimal vl_Acmo) {
		this.vl_Acmo = vl_Acmo;
	}

	public BigDecimal getVl_Bc_Iss() {
		return this.vl_Bc_Iss;
	}

	public void setVl_Bc_Iss(BigDecimal vl_Bc_Iss) {
		this.vl_Bc_Iss = vl_Bc_Iss;
	}

	public BigDecimal getVl_Iss() {
		return this.vl_Iss;
	}

	public void setVl_Iss(BigDecimal vl_Iss) {
		this.vl_Iss = vl_Iss;
	}

	public BigDecimal getVl_Isen_Iss() {
		return this.vl_Isen_Iss;
	}

	public void setVl_Isen_Iss(BigDecimal vl_Isen_Iss) {
		this.vl_Isen_Iss = vl_Isen_Iss;
	}

	public BigDecimal getVl_Nt_Iss() {
		return this.vl_Nt_Iss;
	}

	public void setVl_Nt_Iss(BigDecimal vl_Nt_Iss) {
		this.vl_Nt_Iss = vl_Nt_Iss;
	}

	public BigDecimal getVl_Rt_Iss() {
		return this.vl_Rt_Iss;
	}

	public void setVl_Rt_Iss(BigDecimal vl_Rt_Iss) {
		this.vl_Rt_Iss = vl_Rt_Iss;
	}
}
