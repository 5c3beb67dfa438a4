/*
 * Holds one set of C600 values as a mutable bean extending BaseObject. Each private field is read
 * and written only through a plain getter and setter, with no validation, conversion or derived
 * values. Data enters only through the setters and leaves through the getters, so the setters can
 * be called in any order and no call depends on another. Every field starts non-null (empty text,
 * 0L or BigDecimal.ZERO), so a bean that is never filled still returns defaults rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC600Bean extends BaseObject {

	/**
	 * Text fields default to the empty string rather than null. A setter given null stores it
	 * unchanged, and the matching getter then returns null.
	 */
	private String reg = "";
	private String cpf = "";
	private String cnpj = "";
	private String cod_Mod = "";
	private String cod_Sit = "";
	/**
	 * The Long fields are boxed, so setEcf_Cx(null) and the like are accepted. Any caller that
	 * later unboxes such a value into a long throws NullPointerException.
	 */
	private Long ecf_Cx = 0L;
	private String ecf_Fab = "";
	private Long cro = 0L;
	private Long crz = 0L;
	private Long num_Doc = 0L;
	/**
	 * The document date is kept as text exactly as it was set; this class neither parses it nor
	 * checks its format.
	 */
	private String dt_Doc = "";
	/**
	 * BigDecimal.ZERO has scale 0, so an unset amount equals new BigDecimal("0.00") under
	 * compareTo but not under equals; compare amounts with compareTo. BigDecimal is immutable, so
	 * sharing the ZERO constant across fields and instances causes no aliasing problems.
	 */
	private BigDecimal vl_Doc = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Icms = BigDecimal.ZERO;
	/**
	 * No total here is computed from its parts. Setting vl_Canc_Iss to 10 and vl_Canc_Icms to 5
	 * leaves vl_Canc at 0 until it is set itself, and the Desc and Acmo triples behave the same
	 * way.
	 */
	private BigDecimal vl_Canc = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Desc = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Acmo = BigDecimal.ZERO;
	private BigDecimal vl_Iss = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Isen = BigDecimal.ZERO;
	private BigDecimal vl_Nt = BigDecimal.ZERO;
	private BigDecimal vl_St = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	/**
	 * Setters store the reference unchanged. JavaBean introspection derives property names from
	 * these method names (setCod_Mod gives cod_Mod), so renaming a getter/setter pair changes the
	 * name that any name-based mapper looks for.
	 */
	public void setReg(final String reg) {
		this.reg = reg;
	}

	public String getCpf() {
		return this.cpf;
	}

	public void setCpf(final String cpf) {
		this.cpf = cpf;
	}

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(final String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCod_Mod() {
		return this.cod_Mod;
	}

	public void setCod_Mod(final String cod_Mod) {
		this.cod_Mod = cod_Mod;
	}

	public String getCod_Sit() {
		return this.cod_Sit;
	}

	public void setCod_Sit(final String cod_Sit) {
		this.cod_Sit = cod_Sit;
	}

	public Long getEcf_Cx() {
		return this.ecf_Cx;
	}

	public void setEcf_Cx(final Long ecf_Cx) {
		this.ecf_Cx = ecf_Cx;
	}

	public String getEcf_Fab() {
		return this.ecf_Fab;
	}

	public void setEcf_Fab(final String ecf_Fab) {
		this.ecf_Fab = ecf_Fab;
	}

	public Long getCro() {
		return this.cro;
	}

	public void setCro(final Long cro) {
		this.cro = cro;
	}

	public Long getCrz() {
		return this.crz;
	}

	public void setCrz(final Long crz) {
		this.crz = crz;
	}

	public Long getNum_Doc() {
		return this.num_Doc;
	}

	public void setNum_Doc(final Long num_Doc) {
		this.num_Doc = num_Doc;
	}

	public String getDt_Doc() {
		return this.dt_Doc;
	}

	public void setDt_Doc(final String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}

	public BigDecimal getVl_Doc() {
		return this.vl_Doc;
	}

	public void setVl_Doc(final BigDecimal vl_Doc) {
		this.vl_Doc = vl_Doc;
	}

	public BigDecimal getVl_Canc_Iss() {
		return this.vl_Canc_Iss;
	}

	public void setVl_Canc_Iss(final BigDecimal vl_Canc_Iss) {
		this.vl_Canc_Iss = vl_Canc_Iss;
	}

	public BigDecimal getVl_Canc_Icms() {
		return this.vl_Canc_Icms;
	}

	public void setVl_Canc_Icms(final BigDecimal vl_Canc_Icms) {
		this.vl_Canc_Icms = vl_Canc_Icms;
	}

	public BigDecimal getVl_Canc() {
		return this.vl_Canc;
	}

	public void setVl_Canc(final BigDecimal vl_Canc) {
		this.vl_Canc = vl_Canc;
	}

	public BigDecimal getVl_Desc_Iss() {
		return this.vl_Desc_Iss;
	}

	public void setVl_Desc_Iss(final BigDecimal vl_Desc_Iss) {
		this.vl_Desc_Iss = vl_Desc_Iss;
	}

	public BigDecimal getVl_Desc_Icms() {
		return this.vl_Desc_Icms;
	}

	public void setVl_Desc_Icms(final BigDecimal vl_Desc_Icms) {
		this.vl_Desc_Icms = vl_Desc_Icms;
	}

	public BigDecimal getVl_Desc() {
		return this.vl_Desc;
	}

	public void setVl_Desc(final BigDecimal vl_Desc) {
		this.vl_Desc = vl_Desc;
	}

	public BigDecimal getVl_Acmo_Iss() {
		return this.vl_Acmo_Iss;
	}

	public void setVl_Acmo_Iss(final BigDecimal vl_Acmo_Iss) {
		this.vl_Acmo_Iss = vl_Acmo_Iss;
	}

	public BigDecimal getVl_Acmo_Icms() {
		return this.vl_Acmo_Icms;
	}

	public void setVl_Acmo_Icms(final BigDecimal vl_Acmo_Icms) {
		this.vl_Acmo_Icms = vl_Acmo_Icms;
	}

	public BigDecimal getVl_Acmo() {
		return this.vl_Acmo;
	}

	public void setVl_Acmo(final BigDecimal vl_Acmo) {
		this.vl_Acmo = vl_Acmo;
	}

	public BigDecimal getVl_Bc_Icms() {
		return this.vl_Bc_Icms;
	}

	public void setVl_Bc_Icms(final BigDecimal vl_Bc_Icms) {
		this.vl_Bc_Icms = vl_Bc_Icms;
	}

	public BigDecimal getVl_Icms() {
		return this.vl_Icms;
	}

	public void setVl_Icms(final BigDecimal vl_Icms) {
		this.vl_Icms = vl_Icms;
	}

	public BigDecimal getVl_Isen() {
		return this.vl_Isen;
	}

	public void setVl_Isen(final BigDecimal vl_Isen) {
		this.vl_Isen = vl_Isen;
	}

	public BigDecimal getVl_Nt() {
		return this.vl_Nt;
	}

	public void setVl_Nt(final BigDecimal vl_Nt) {
		this.vl_Nt = vl_Nt;
	}

	public BigDecimal getVl_St() {
		return this.vl_St;
	}

	public void setVl_St(final BigDecimal vl_St) {
		this.vl_St = vl_St;
	}

	public BigDecimal getVl_Iss() {
		return this.vl_Iss;
	}

	public void setVl_Iss(final BigDecimal vl_Iss) {
		this.vl_Iss = vl_Iss;
	}
}
