/*
 * Holds the fields of one D100 row as plain properties, filled through setters and read back
 * through getters, with no logic in between. Every text field starts as an empty string, numDoc as
 * 0 and the key as BigDecimal.ZERO, so a new bean returns no nulls until a setter stores one.
 * Amount fields such as vlDoc and vlIcms are kept as strings, so any parsing or formatting happens
 * in the code that fills or reads the bean.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegD100Bean extends BaseObject {

	/**
	 * setReg stores whatever it is given, including null, with no check on length or content.
	 */
	private String reg;
	
	private String indOper;
	private String indEmit;
	private String codPart;
	private String codMod;
	private String codSit;
	private String ser;
	private String sub;
	/**
	 * Kept as a long rather than text, so leading zeros in a document number cannot survive here;
	 * a new bean holds 0.
	 */
	private long numDoc;
	private String chvCte;
	private String dtDoc;
	private String dtAP;
	private String tpCtE;
	private String chvCteRef;
	/**
	 * Held as a string like the other vl fields, so no arithmetic or rounding happens in this
	 * class; the empty-string default is what callers see when nothing was set.
	 */
	private String vlDoc;
	private String vlDesc;
	private String indFrt;
	private String vlServ;
	private String vlBcIcms;
	private String vlIcms;
	private String vlNt;
	private String codInf;
	private String codCta;
	
	/**
	 * BigDecimal key, ZERO on a new bean, reached through getChave and setChave, whose names
	 * differ in case from the field.
	 */
	private BigDecimal CHAVE;
	
	/**
	 * Sets every field to a non-null default so getters called before any setter return empty
	 * text, 0 or ZERO rather than null.
	 */
	public queMRegD100Bean() {
		reg = "";
		indOper = "";
		indEmit = "";
		codPart = "";
		codMod = "";
		codSit = "";
		ser = "";
		sub = "";
		numDoc = 0;
		chvCte = "";
		dtDoc = "";
		dtAP = "";
		tpCtE = "";
		chvCteRef = "";
		vlDoc = "";
		vlDesc = "";
		indFrt = "";
		vlServ = "";
		vlBcIcms = "";
		vlIcms = "";
		vlNt = "";
		codInf = "";
		codCta = "";
		CHAVE = BigDecimal.ZERO;
	}
	
	public void setReg(String value) {
		reg = value;
	}
	public String getReg() {
		return reg;
	}
	
	public void setIndOper(String value) {
		indOper = value;
	}
	public String getIndOper() {
		return indOper;
	}
	
	public void setIndEmit(String value) {
		indEmit = value;
	}
	public String getIndEmit() {
		return indEmit;
	}
	
	public void setCodPart(String value) {
		codPart = value;
	}
	public String getCodPart() {
		return codPart;
	}
	
	public void setCodMod(String value) {
		codMod = value;
	}
	public String getCodMod() {
		return codMod;
	}
	
	public void setCodSit(String value) {
		codSit = value;
	}
	public String getCodSit() {
		return codSit;
	}
	
	public void setSer(String value) {
		ser = value;
	}
	public String getSer() {
		return ser;
	}
	
	public void setSub(String value) {
		sub = value;
	}
	public String getSub() {
		return sub;
	}
	
	public void setNumDoc(long value) {
		numDoc = value;
	}
	public long getNumDoc() {
		return numDoc;
	}
	
	public void setChvCte(String value) {
		chvCte = value;
	}
	public String getChvCte() {
		return chvCte;
	}
	
	public void setDtDoc(String value) {
		dtDoc = value;
	}
	public String getDtDoc() {
		return dtDoc;
	}
	
	public void setDtAP(String value) {
		dtAP = value;
	}
	public String getDtAP() {
		return dtAP;
	}
	
	public void setTpCtE(String value) {
		tpCtE = value;
	}
	public String getTpCtE() {
		return tpCtE;
	}
	
	public void setVlDoc(String value) {
		vlDoc = value;
	}
	public String getVlDoc() {
		return vlDoc;
	}
	
	public void setVlDesc(String value) {
		vlDesc = value;
	}
	public String getVlDesc() {
		return vlDesc;
	}
	
	public void setIndFrt(String value) {
		indFrt = value;
	}
	public String getIndFrt() {
		return indFrt;
	}
	
	public void setVlServ(String value) {
		vlServ = value;
	}
	public String getVlServ() {
		return vlServ;
	}
	
	public void setVlBcIcms(String value) {
		vlBcIcms = value;
	}
	public String getVlBcIcms() {
		return vlBcIcms;
	}
	
	public void setVlIcms(String value) {
		vlIcms = value;
	}
	public String getVlIcms() {
		return vlIcms;
	}
	
	public void setVlNt(String value) {
		vlNt = value;
	}
	public String getVlNt() {
		return vlNt;
	}
	
	public void setCodInf(String codInf) {
		this.codInf = codInf;
	}
	public String getCodInf() {
		return codInf;
	}
	
	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
	public String getCodCta() {
		return codCta;
	}
	
	public void setChave(BigDecimal value) {
		CHAVE = value;
	}
	public BigDecimal getChave() {
		return CHAVE;
	}
    /**
     * The constructor already set chvCteRef to an empty string, so getChvCteRef returns that until
     * this setter is called.
     */
    public void setChvCteRef(String chvCteRef) {
		this.chvCteRef = chvCteRef;
	}
	
	public String getChvCteRef() {
		return chvCteRef;
	}
	
}
