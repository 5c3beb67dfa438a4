/*
 * Carries one consolidated D600 row as properties that are only stored and returned. Text fields
 * start as "", amounts as BigDecimal.ZERO and qtdCons as 0, so no getter yields null until a
 * setter passes one. BaseObject compares all twenty declared fields reflectively, CHAVE among
 * them, and BigDecimal amounts compare with their scale, so 5.0 and 5.00 make two rows unequal.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register D600: communication and telecom services consolidated by municipality and receipt type.
 */
public class QueMRegD600Bean extends BaseObject {

	private String reg = "";
	private String codMod = "";
	private String codMun = "";
	private String ser = "";
	private String sub = "";
	private String indRec = "";
	/**
	 * A primitive long, so it cannot be null; a row whose count was never set reports 0.
	 */
	private long qtdCons = 0;
	/**
	 * Period bounds are text; the bean does not check that dtDocIni comes before dtDocFin.
	 */
	private String dtDocIni = "";
	private String dtDocFin = "";
	/**
	 * Each amount is stored on its own: vlDoc is not derived from vlServ, vlDesc, vlTerc or vlDa,
	 * and nothing here keeps them in step.
	 */
	private BigDecimal vlDoc = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private BigDecimal vlServ = BigDecimal.ZERO;
	private BigDecimal vlServNt = BigDecimal.ZERO;
	private BigDecimal vlTerc = BigDecimal.ZERO;
	private BigDecimal vlDa = BigDecimal.ZERO;
	private BigDecimal vlBcIcms = BigDecimal.ZERO;
	private BigDecimal vlIcms = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	/**
	 * Reached only through getChave and setChave, but as a declared field it takes part in equals
	 * and hashCode.
	 */
	private String CHAVE = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getCodMun() {
		return this.codMun;
	}

	public void setCodMun(String codMun) {
		this.codMun = codMun;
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

	public String getIndRec() {
		return this.indRec;
	}

	public void setIndRec(String indRec) {
		this.indRec = indRec;
	}

	public long getQtdCons() {
		return this.qtdCons;
	}

	public void setQtdCons(long qtdCons) {
		this.qtdCons = qtdCons;
	}

	public String getDtDocIni() {
		return this.dtDocIni;
	}

	public void setDtDocIni(String dtDocIni) {
		this.dtDocIni = dtDocIni;
	}

	public String getDtDocFin() {
		return this.dtDocFin;
	}

	public void setDtDocFin(String dtDocFin) {
		this.dtDocFin = dtDocFin;
	}

	public BigDecimal getVlDoc() {
		return this.vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}

	public BigDecimal getVlDesc() {
		return this.vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public BigDecimal getVlServ() {
		return this.vlServ;
	}

	public void setVlServ(BigDecimal vlServ) {
		this.vlServ = vlServ;
	}

	public BigDecimal getVlServNt() {
		return this.vlServNt;
	}

	public void setVlServNt(BigDecimal vlServNt) {
		this.vlServNt = vlServNt;
	}

	public BigDecimal getVlTerc() {
		return this.vlTerc;
	}

	public void setVlTerc(BigDecimal vlTerc) {
		this.vlTerc = vlTerc;
	}

	public BigDecimal getVlDa() {
		return this.vlDa;
	}

	public void setVlDa(BigDecimal vlDa) {
		this.vlDa = vlDa;
	}

	public BigDecimal getVlBcIcms() {
		return this.vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getVlIcms() {
		return this.vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
