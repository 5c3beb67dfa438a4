/*
 * Holds one B040 record's values as independent properties with non-null defaults, filled by
 * setters and read back unchanged by getters. ecf_Cx, cro, crz, num_Doc_Ini and num_Doc_Fin are
 * boxed Longs starting at 0L, dt_Doc and the codes are Strings starting empty, and the remaining
 * values are BigDecimals starting at ZERO. No field is derived from another, so totals and their
 * parts are each set separately.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B040 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegB040Bean extends BaseObject {

	private String reg = "";
	private String cod_Mod = "";
	/**
	 * ecf_Cx, like the other Long fields here, accepts null through its setter, after which the
	 * getter returns null instead of 0.
	 */
	private Long ecf_Cx = 0L;
	/**
	 * ecf_Fab is text kept exactly as set, unlike the numeric ecf_Cx beside it.
	 */
	private String ecf_Fab = "";
	private Long cro = 0L;
	private Long crz = 0L;
	private String dt_Doc = "";
	/**
	 * num_Doc_Ini and num_Doc_Fin are independent: nothing checks their order, so a start of 120
	 * with an end of 100 is stored as given.
	 */
	private Long num_Doc_Ini = 0L;
	private Long num_Doc_Fin = 0L;
	/**
	 * gt_Ini and gt_Fin are set separately, and vl_Brt is not computed from them; with 1000.00 and
	 * 1500.00 set, vl_Brt still reads 0 until setVl_Brt is called.
	 */
	private BigDecimal gt_Ini = BigDecimal.ZERO;
	private BigDecimal gt_Fin = BigDecimal.ZERO;
	private BigDecimal vl_Brt = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Icms = BigDecimal.ZERO;
	/**
	 * vl_Canc is its own field, not the sum of vl_Canc_Issqn and vl_Canc_Icms: with 30 and 20 set
	 * there, vl_Canc reads 0 until setVl_Canc(50) or another value is stored.
	 */
	private BigDecimal vl_Canc = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Icms = BigDecimal.ZERO;
	/**
	 * vl_Desc, like vl_Canc, is stored independently of vl_Desc_Issqn and vl_Desc_Icms.
	 */
	private BigDecimal vl_Desc = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Icms = BigDecimal.ZERO;
	/**
	 * vl_Acmo is likewise independent of vl_Acmo_Issqn and vl_Acmo_Icms.
	 */
	private BigDecimal vl_Acmo = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Isen = BigDecimal.ZERO;
	private BigDecimal vl_Nt = BigDecimal.ZERO;
	private BigDecimal vl_Rt = BigDecimal.ZERO;
	/**
	 * vl_Liq is stored as set; nothing here derives it from vl_Brt, vl_Canc, vl_Desc or any other
	 * field.
	 */
	private BigDecimal vl_Liq = BigDecimal.ZERO;
	/**
	 * cod_Inf_Obs defaults to "", so a bean whose setter is never called reads back empty text
	 * rather than null.
	 */
	private String cod_Inf_Obs = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCod_Mod() {
		return this.cod_Mod;
	}

	public void setCod_Mod(String cod_Mod) {
		this.cod_Mod = cod_Mod;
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

	public String getDt_Doc() {
		return this.dt_Doc;
	}

	public void setDt_Doc(String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}

	public Long getNum_Doc_Ini() {
		return this.num_Doc_Ini;
	}

	public void setNum_Doc_Ini(Long num_Doc_Ini) {
		this.num_Doc_Ini = num_Doc_Ini;
	}

	public Long getNum_Doc_Fin() {
		return this.num_Doc_Fin;
	}

	public void setNum_Doc_Fin(Long num_Doc_Fin) {
		this.num_Doc_Fin = num_Doc_Fin;
	}

	public BigDecimal getGt_Ini() {
		return this.gt_Ini;
	}

	public void setGt_Ini(BigDecimal gt_Ini) {
		this.gt_Ini = gt_Ini;
	}

	public BigDecimal getGt_Fin() {
		return this.gt_Fin;
	}

	public void setGt_Fin(BigDecimal gt_Fin) {
		this.gt_Fin = gt_Fin;
	}

	public BigDecimal getVl_Brt() {
		return this.vl_Brt;
	}

	public void setVl_Brt(BigDecimal vl_Brt) {
		this.vl_Brt = vl_Brt;
	}

	public BigDecimal getVl_Canc_Issqn() {
		return this.vl_Canc_Issqn;
	}

	public void setVl_Canc_Issqn(BigDecimal vl_Canc_Issqn) {
		this.vl_Canc_Issqn = vl_Canc_Issqn;
	}

	public BigDecimal getVl_Canc_Icms() {
		return this.vl_Canc_Icms;
	}

	public void setVl_Canc_Icms(BigDecimal vl_Canc_Icms) {
		this.vl_Canc_Icms = vl_Canc_Icms;
	}

	public BigDecimal getVl_Canc() {
		return this.vl_Canc;
	}

	public void setVl_Canc(BigDecimal vl_Canc) {
		this.vl_Canc = vl_Canc;
	}

	public BigDecimal getVl_Desc_Issqn() {
		return this.vl_Desc_Issqn;
	}

	public void setVl_Desc_Issqn(BigDecimal vl_Desc_Issqn) {
		this.vl_Desc_Issqn = vl_Desc_Issqn;
	}

	public BigDecimal getVl_Desc_Icms() {
		return this.vl_Desc_Icms;
	}

	public void setVl_Desc_Icms(BigDecimal vl_Desc_Icms) {
		this.vl_Desc_Icms = vl_Desc_Icms;
	}

	public BigDecimal getVl_Desc() {
		return this.vl_Desc;
	}

	public void setVl_Desc(BigDecimal vl_Desc) {
		this.vl_Desc = vl_Desc;
	}

	public BigDecimal getVl_Acmo_Issqn() {
		return this.vl_Acmo_Issqn;
	}

	public void setVl_Acmo_Issqn(BigDecimal vl_Acmo_Issqn) {
		this.vl_Acmo_Issqn = vl_Acmo_Issqn;
	}

	public BigDecimal getVl_Acmo_Icms() {
		return this.vl_Acmo_Icms;
	}

	public void setVl_Acmo_Icms(BigDecimal vl_Acmo_Icms) {
		this.vl_Acmo_Icms = vl_Acmo_Icms;
	}

	public BigDecimal getVl_Acmo() {
		return this.vl_Acmo;
	}

	public void setVl_Acmo(BigDecimal vl_Acmo) {
		this.vl_Acmo = vl_Acmo;
	}

	public BigDecimal getVl_Bc_Issqn() {
		return this.vl_Bc_Issqn;
	}

	public void setVl_Bc_Issqn(BigDecimal vl_Bc_Issqn) {
		this.vl_Bc_Issqn = vl_Bc_Issqn;
	}

	public BigDecimal getVl_Issqn() {
		return this.vl_Issqn;
	}

	public void setVl_Issqn(BigDecimal vl_Issqn) {
		this.vl_Issqn = vl_Issqn;
	}

	public BigDecimal getVl_Isen() {
		return this.vl_Isen;
	}

	public void setVl_Isen(BigDecimal vl_Isen) {
		this.vl_Isen = vl_Isen;
	}

	public BigDecimal getVl_Nt() {
		return this.vl_Nt;
	}

	public void setVl_Nt(BigDecimal vl_Nt) {
		this.vl_Nt = vl_Nt;
	}

	public BigDecimal getVl_Rt() {
		return this.vl_Rt;
	}

	public void setVl_Rt(BigDecimal vl_Rt) {
		this.vl_Rt = vl_Rt;
	}

	public BigDecimal getVl_Liq() {
		return this.vl_Liq;
	}

	public void setVl_Liq(BigDecimal vl_Liq) {
		// setVl_Liq stores the reference as given; a null argument is accepted and replaces the
		// ZERO default.
		this.vl_Liq = vl_Liq;
	}

	public String getCod_Inf_Obs() {
		return this.cod_Inf_Obs;
	}

	public void setCod_Inf_Obs(String cod_Inf_Obs) {
		this.cod_Inf_Obs = cod_Inf_Obs;
	}
}
