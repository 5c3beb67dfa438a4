/*
 * Holds the values of one B050 record as plain properties: text for reg, the indicators, number,
 * date, cfps and num_Lcto, and BigDecimals for chave and the amounts. Setters store values
 * unchanged and getters return them, with no field computed from another. Every field starts
 * non-null, as "" or ZERO, until a setter replaces it.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B050 line of the Supersintegra file: the fields are written in the order declared here, joined by "|", leaving out CHAVE.
 */
public class QueMRegB050Bean extends BaseObject {

	private String reg = "";
	/**
	 * chave is declared second, right after reg, as in B020, and starts at ZERO.
	 */
	private BigDecimal chave = BigDecimal.ZERO;
	private String ind_Mr = "";
	/**
	 * num_Mr_Ecf is a String, unlike the Long counters in B040, so leading zeros survive: "000123"
	 * reads back as "000123", not 123.
	 */
	private String num_Mr_Ecf = "";
	/**
	 * dt_Mr_Ecf is unparsed text, returned in whatever format it was set.
	 */
	private String dt_Mr_Ecf = "";
	/**
	 * cfps and num_Lcto are free text with no format or length check.
	 */
	private String cfps = "";
	private String num_Lcto = "";
	private BigDecimal vl_Brt = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Canc_Icms = BigDecimal.ZERO;
	/**
	 * vl_Canc does not follow from vl_Canc_Issqn plus vl_Canc_Icms: 30 and 20 set there leave
	 * vl_Canc at 0 until setVl_Canc is called. The same holds for vl_Desc and vl_Acmo.
	 */
	private BigDecimal vl_Canc = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Desc_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Desc = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Acmo_Icms = BigDecimal.ZERO;
	private BigDecimal vl_Acmo = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Isen = BigDecimal.ZERO;
	private BigDecimal vl_Nt = BigDecimal.ZERO;
	private BigDecimal vl_Rt = BigDecimal.ZERO;
	/**
	 * vl_Cont comes after vl_Rt here, whereas B020 declares it before vl_Mat_Terc. It is stored as
	 * set, not computed from vl_Brt or the other amounts.
	 */
	private BigDecimal vl_Cont = BigDecimal.ZERO;
	/**
	 * The last field here is ind_Obs, with accessors getInd_Obs and setInd_Obs, whereas B020 and
	 * B040 end with cod_Inf_Obs; code that handles several of these beans must call each name.
	 */
	private String ind_Obs = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getChave() {
		return this.chave;
	}

	/**
	 * setChave accepts null like every setter here, replacing the ZERO default.
	 */
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

	public String getInd_Mr() {
		return this.ind_Mr;
	}

	public void setInd_Mr(String ind_Mr) {
		this.ind_Mr = ind_Mr;
	}

	public String getNum_Mr_Ecf() {
		return this.num_Mr_Ecf;
	}

	public void setNum_Mr_Ecf(String num_Mr_Ecf) {
		this.num_Mr_Ecf = num_Mr_Ecf;
	}

	public String getDt_Mr_Ecf() {
		return this.dt_Mr_Ecf;
	}

	public void setDt_Mr_Ecf(String dt_Mr_Ecf) {
		this.dt_Mr_Ecf = dt_Mr_Ecf;
	}

	public String getCfps() {
		return this.cfps;
	}

	public void setCfps(String cfps) {
		this.cfps = cfps;
	}

	public String getNum_Lcto() {
		return this.num_Lcto;
	}

	public void setNum_Lcto(String num_Lcto) {
		this.num_Lcto = num_Lcto;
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

	public BigDecimal getVl_Cont() {
		return this.vl_Cont;
	}

	public void setVl_Cont(BigDecimal vl_Cont) {
		this.vl_Cont = vl_Cont;
	}

	public String getInd_Obs() {
		return this.ind_Obs;
	}

	public void setInd_Obs(String ind_Obs) {
		this.ind_Obs = ind_Obs;
	}
}
