package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Values for one service document row. Every field starts non-null, but the setters store null as
 * given.
 */
public class QueMRegA020Bean extends BaseObject {

	private String reg = "";
	private String ind_Oper = "";
	private String ind_Emit = "";
	private String cod_Part = "";
	private String cod_Mod = "";
	private String cod_Sit = "";
	/**
	 * Ser and Sub start with a capital letter, unlike the other fields. Their accessors are still
	 * getSer/setSer and getSub/setSub, so anything that matches fields by name must use the
	 * capitalised form.
	 */
	private String Ser = "";
	private String Sub = "";
	/**
	 * Boxed Long, as is cod_Nat. A null stored here fails on unboxing.
	 */
	private Long num_Doc = 0L;
	/**
	 * The date is kept only as text. No Timestamp companion exists in this bean.
	 */
	private String dt_Doc = "";
	private String cfps = ""; 
	private String cod_Mun_Serv = "";	
	private Long cod_Nat = 0L;
	private BigDecimal vl_Doc = BigDecimal.ZERO;
	private String ind_Pgto = "";
	private BigDecimal vl_Sub_Tot = BigDecimal.ZERO;
	private BigDecimal vl_Desc = BigDecimal.ZERO;
	private BigDecimal vl_Serv = BigDecimal.ZERO;
	private BigDecimal vl_Mat_Prop = BigDecimal.ZERO;
	private BigDecimal vl_Mat_Terc = BigDecimal.ZERO;
	private BigDecimal vl_Da = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Bc_Issqn_Rt = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_Rt = BigDecimal.ZERO;
	/**
	 * A String here but a BigDecimal in QueMAuxC550Bean. Convert explicitly when moving the value
	 * between the two.
	 */
	private String cod_Inf_Obs = "";
	/**
	 * chave is also a BigDecimal in QueMReg0150Bean and QueMRegA025Bean. Match with compareTo,
	 * because BigDecimal.equals treats 1.0 and 1.00 as different.
	 */
	private BigDecimal chave = BigDecimal.ZERO;
	
	
	/**
	 * @return the reg
	 */
	public String getReg() {
		return reg;
	}
	/**
	 * @param reg the reg to set
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}
	/**
	 * @return the ind_Oper
	 */
	public String getInd_Oper() {
		return ind_Oper;
	}
	/**
	 * @param ind_Oper the ind_Oper to set
	 */
	public void setInd_Oper(String ind_Oper) {
		this.ind_Oper = ind_Oper;
	}
	/**
	 * @return the ind_Emit
	 */
	public String getInd_Emit() {
		return ind_Emit;
	}
	/**
	 * @param ind_Emit the ind_Emit to set
	 */
	public void setInd_Emit(String ind_Emit) {
		this.ind_Emit = ind_Emit;
	}
	/**
	 * @return the cod_Part
	 */
	public String getCod_Part() {
		return cod_Part;
	}
	/**
	 * @param cod_Part the cod_Part to set
	 */
	public void setCod_Part(String cod_Part) {
		this.cod_Part = cod_Part;
	}
	/**
	 * @return the cod_Mod
	 */
	public String getCod_Mod() {
		return cod_Mod;
	}
	/**
	 * @param cod_Mod the cod_Mod to set
	 */
	public void setCod_Mod(String cod_Mod) {
		this.cod_Mod = cod_Mod;
	}
	/**
	 * @return the cod_Sit
	 */
	public String getCod_Sit() {
		return cod_Sit;
	}
	/**
	 * @param cod_Sit the cod_Sit to set
	 */
	public void setCod_Sit(String cod_Sit) {
		this.cod_Sit = cod_Sit;
	}
	/**
	 * @return the ser
	 */
	public String getSer() {
		return Ser;
	}
	/**
	 * @param ser the ser to set
	 */
	public void setSer(String ser) {
		// Plain assignment works because the parameter ser differs in case from the field Ser.
		// Renaming either one to match would make this a self-assignment.
		Ser = ser;
	}
	/**
	 * @return the sub
	 */
	public String getSub() {
		return Sub;
	}
	/**
	 * @param sub the sub to set
	 */
	public void setSub(String sub) {
		Sub = sub;
	}
	/**
	 * @return the num_Doc
	 */
	public Long getNum_Doc() {
		return num_Doc;
	}
	/**
	 * @param num_Doc the num_Doc to set
	 */
	public void setNum_Doc(Long num_Doc) {
		this.num_Doc = num_Doc;
	}
	/**
	 * @return the dt_Doc
	 */
	public String getDt_Doc() {
		return dt_Doc;
	}
	/**
	 * @param dt_Doc the dt_Doc to set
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
	
	public String getCod_Mun_Serv() {
		return cod_Mun_Serv;
	}
	public void setCod_Mun_Serv(String cod_Mun_Serv) {
		this.cod_Mun_Serv = cod_Mun_Serv;
	}
	public Long getCod_Nat() {
		return cod_Nat;
	}
	public void setCod_Nat(Long cod_Nat) {
		this.cod_Nat = cod_Nat;
	}
	/**
	 * @return the vl_Doc
	 */
	public BigDecimal getVl_Doc() {
		return vl_Doc;
	}
	/**
	 * @param vl_Doc the vl_Doc to set
	 */
	public void setVl_Doc(BigDecimal vl_Doc) {
		this.vl_Doc = vl_Doc;
	}
	/**
	 * @return the ind_Pgto
	 */
	public String getInd_Pgto() {
		return ind_Pgto;
	}
	/**
	 * @param ind_Pgto the ind_Pgto to set
	 */
	public void setInd_Pgto(String ind_Pgto) {
		this.ind_Pgto = ind_Pgto;
	}
	
	
	
	public BigDecimal getVl_Sub_Tot() {
		return vl_Sub_Tot;
	}
	public void setVl_Sub_Tot(BigDecimal vl_Sub_Tot) {
		this.vl_Sub_Tot = vl_Sub_Tot;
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
	public BigDecimal getVl_Mat_Terc() {
		return vl_Mat_Terc;
	}
	public void setVl_Mat_Terc(BigDecimal vl_Mat_Terc) {
		this.vl_Mat_Terc = vl_Mat_Terc;
	}
	public BigDecimal getVl_Da() {
		return vl_Da;
	}
	public void setVl_Da(BigDecimal vl_Da) {
		this.vl_Da = vl_Da;
	}
	public BigDecimal getVl_Bc_Issqn() {
		return vl_Bc_Issqn;
	}
	public void setVl_Bc_Issqn(BigDecimal vl_Bc_Issqn) {
		this.vl_Bc_Issqn = vl_Bc_Issqn;
	}
	public BigDecimal getVl_Issqn() {
		return vl_Issqn;
	}
	public void setVl_Issqn(BigDecimal vl_Issqn) {
		this.vl_Issqn = vl_Issqn;
	}
	public BigDecimal getVl_Bc_Issqn_Rt() {
		return vl_Bc_Issqn_Rt;
	}
	public void setVl_Bc_Issqn_Rt(BigDecimal vl_Bc_Issqn_Rt) {
		this.vl_Bc_Issqn_Rt = vl_Bc_Issqn_Rt;
	}
	public BigDecimal getVl_Issqn_Rt() {
		return vl_Issqn_Rt;
	}
	public void setVl_Issqn_Rt(BigDecimal vl_Issqn_Rt) {
		this.vl_Issqn_Rt = vl_Issqn_Rt;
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
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
	
	
	
	
}
