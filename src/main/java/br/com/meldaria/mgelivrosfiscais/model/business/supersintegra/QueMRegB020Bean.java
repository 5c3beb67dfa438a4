/*
 * Stores the values of one B020 record as mutable properties: a caller fills them through the
 * setters and reads each one back through its getter, with no computation, validation or link
 * between fields. Every field starts non-null: "" for text, BigDecimal.ZERO for chave and the
 * amounts, and 0L for num_Doc. A bean read before any setter runs therefore gives empty text and
 * zeros rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One B020 line of the Supersintegra file: the fields are written in the order declared here, joined by "|", leaving out CHAVE.
 */
public class QueMRegB020Bean extends BaseObject {

	/**
	 * reg and the other String fields keep their text exactly as set, with no trimming, padding or
	 * length limit, so a code given as "0012" keeps its leading zeros.
	 */
	private String reg = "";
	/**
	 * chave is a BigDecimal that starts at ZERO and is declared second, whereas the B025, B410,
	 * B420 and B440 beans declare it last and B430 declares it third.
	 */
	private BigDecimal chave = BigDecimal.ZERO;
	private String ind_Oper = "";
	private String ind_Emit = "";
	private String cod_Mod = "";
	private String cod_Part = "";
	private String cod_Sit = "";
	private String ser = "";
	private String sub = "";
	/**
	 * num_Doc is a boxed Long, so setNum_Doc(null) is accepted and getNum_Doc then returns null;
	 * unboxing that result to long throws NullPointerException.
	 */
	private Long num_Doc = 0L;
	/**
	 * dt_Doc is plain text: nothing parses it or checks its format, so getDt_Doc returns whatever
	 * format the caller passed.
	 */
	private String dt_Doc = "";
	private String cfps = "";
	private String num_Lcto = "";
	private String cod_Mun_Serv = "";
	/**
	 * Amounts start at BigDecimal.ZERO, whose scale is 0, and setters keep the caller's scale
	 * untouched: after setVl_Cont(new BigDecimal("10.50")) the getter returns 10.50, while an
	 * unset amount returns 0.
	 */
	private BigDecimal vl_Cont = BigDecimal.ZERO;
	private BigDecimal vl_Mat_Terc = BigDecimal.ZERO;
	private BigDecimal vl_Sub = BigDecimal.ZERO;
	private BigDecimal vl_Isnt_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Ded_Bc = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn_Rt = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_Rt = BigDecimal.ZERO;
	private BigDecimal vl_Issqn = BigDecimal.ZERO;
	private String cod_Inf_Obs = "";

	public String getReg() {
		return this.reg;
	}

	/**
	 * Each setter assigns its argument directly with no null check, so passing null replaces the
	 * non-null default and the matching getter returns null from then on.
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}

	/**
	 * Getters hand back the stored instance itself; String, Long and BigDecimal are immutable, so
	 * a caller cannot change the bean's value through what it gets.
	 */
	public BigDecimal getChave() {
		return this.chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

	public String getInd_Oper() {
		return this.ind_Oper;
	}

	public void setInd_Oper(String ind_Oper) {
		this.ind_Oper = ind_Oper;
	}

	public String getInd_Emit() {
		return this.ind_Emit;
	}

	public void setInd_Emit(String ind_Emit) {
		this.ind_Emit = ind_Emit;
	}

	public String getCod_Mod() {
		return this.cod_Mod;
	}

	public void setCod_Mod(String cod_Mod) {
		this.cod_Mod = cod_Mod;
	}

	public String getCod_Part() {
		return this.cod_Part;
	}

	public void setCod_Part(String cod_Part) {
		this.cod_Part = cod_Part;
	}

	public String getCod_Sit() {
		return this.cod_Sit;
	}

	public void setCod_Sit(String cod_Sit) {
		this.cod_Sit = cod_Sit;
	}

	public String getSer() {
		return this.ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSub() {
		return this.sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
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

	public String getNum_Lcto() {
		return this.num_Lcto;
	}

	public void setNum_Lcto(String num_Lcto) {
		this.num_Lcto = num_Lcto;
	}

	public String getCod_Mun_Serv() {
		return this.cod_Mun_Serv;
	}

	public void setCod_Mun_Serv(String cod_Mun_Serv) {
		this.cod_Mun_Serv = cod_Mun_Serv;
	}

	public BigDecimal getVl_Cont() {
		return this.vl_Cont;
	}

	public void setVl_Cont(BigDecimal vl_Cont) {
		this.vl_Cont = vl_Cont;
	}

	public BigDecimal getVl_Mat_Terc() {
		return this.vl_Mat_Terc;
	}

	public void setVl_Mat_Terc(BigDecimal vl_Mat_Terc) {
		this.vl_Mat_Terc = vl_Mat_Terc;
	}

	public BigDecimal getVl_Sub() {
		return this.vl_Sub;
	}

	public void setVl_Sub(BigDecimal vl_Sub) {
		this.vl_Sub = vl_Sub;
	}

	public BigDecimal getVl_Isnt_Issqn() {
		return this.vl_Isnt_Issqn;
	}

	public void setVl_Isnt_Issqn(BigDecimal vl_Isnt_Issqn) {
		this.vl_Isnt_Issqn = vl_Isnt_Issqn;
	}

	public BigDecimal getVl_Ded_Bc() {
		return this.vl_Ded_Bc;
	}

	public void setVl_Ded_Bc(BigDecimal vl_Ded_Bc) {
		this.vl_Ded_Bc = vl_Ded_Bc;
	}

	public BigDecimal getVl_Bc_Issqn() {
		return this.vl_Bc_Issqn;
	}

	public void setVl_Bc_Issqn(BigDecimal vl_Bc_Issqn) {
		this.vl_Bc_Issqn = vl_Bc_Issqn;
	}

	public BigDecimal getVl_Bc_Issqn_Rt() {
		return this.vl_Bc_Issqn_Rt;
	}

	public void setVl_Bc_Issqn_Rt(BigDecimal vl_Bc_Issqn_Rt) {
		this.vl_Bc_Issqn_Rt = vl_Bc_Issqn_Rt;
	}

	public BigDecimal getVl_Issqn_Rt() {
		return this.vl_Issqn_Rt;
	}

	public void setVl_Issqn_Rt(BigDecimal vl_Issqn_Rt) {
		this.vl_Issqn_Rt = vl_Issqn_Rt;
	}

	public BigDecimal getVl_Issqn() {
		return this.vl_Issqn;
	}

	public void setVl_Issqn(BigDecimal vl_Issqn) {
		this.vl_Issqn = vl_Issqn;
	}

	public String getCod_Inf_Obs() {
		return this.cod_Inf_Obs;
	}

	public void setCod_Inf_Obs(String cod_Inf_Obs) {
		this.cod_Inf_Obs = cod_Inf_Obs;
	}
}
