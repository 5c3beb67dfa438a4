/*
 * Carries one document row. It holds string codes (codPart, codMod, codSit, ser, sub, numDoc,
 * codInf), two text dates, four BigDecimal amounts and a BigDecimal key. It declares no equals or
 * hashCode of its own, so comparison follows whatever BaseObject provides.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC500Bean extends BaseObject {
	private String reg = "";
	private String codPart = "";
	private String codMod = "";
	private String codSit = "";
	private String ser = "";
	private String sub = "";
	private String numDoc = "";
	/**
	 * Document and entry dates are plain strings. The bean neither parses nor orders them.
	 */
	private String dtDoc = "";
	private String dtEnt = "";
	/**
	 * Amounts default to BigDecimal.ZERO, so a row with no values set still adds cleanly into
	 * totals.
	 */
	private BigDecimal vlDoc = BigDecimal.ZERO;
    private BigDecimal vlIcms = BigDecimal.ZERO;
    private String codInf = "";
    private BigDecimal vlPis = BigDecimal.ZERO;
    private BigDecimal vlCofins = BigDecimal.ZERO;
    /**
     * The key here is numeric, unlike the string keys of the C180 to C490 beans. BigDecimal.equals
     * treats 5 and 5.0 as different, while compareTo treats them as equal. Code that matches these
     * keys across rows must pick one rule.
     */
    private BigDecimal CHAVE = BigDecimal.ZERO; 
	
	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return reg;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getCodMod() {
		return codMod;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}

	public String getCodSit() {
		return codSit;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSer() {
		return ser;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public String getSub() {
		return sub;
	}

	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
	}

	public String getNumDoc() {
		return numDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtEnt(String dtEnt) {
		this.dtEnt = dtEnt;
	}

	public String getDtEnt() {
		return dtEnt;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}

	public BigDecimal getVlDoc() {
		return vlDoc;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setCodInf(String codInf) {
		this.codInf = codInf;
	}

	public String getCodInf() {
		return codInf;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlPis() {
		return vlPis;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	/**
	 * Stores the reference as given. Because BigDecimal is immutable, the caller cannot later
	 * change the stored key through it.
	 */
	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}

	public BigDecimal getChave() {
		return CHAVE;
	}

}
