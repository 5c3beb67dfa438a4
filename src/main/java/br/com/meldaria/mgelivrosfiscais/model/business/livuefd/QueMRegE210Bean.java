/*
 * Holds one record's fifteen values as plain mutable state: reg and indMovSt are Strings and the
 * other thirteen are BigDecimal amounts, each stored unchanged by its setter and returned by its
 * getter. Nothing is summed or checked here, so every amount must be computed before it is set,
 * and unset ones read as null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E210 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE210Bean extends BaseObject {

	private String reg;
	/**
	 * Kept as a String, so no value is rejected or mapped here; it reads null until set.
	 */
	private String indMovSt;
	private BigDecimal vlSldCredAntSt;
	private BigDecimal vlDevolSt;
	private BigDecimal vlRessarcSt;
	private BigDecimal vlOutCredSt;
	private BigDecimal vlAjCreditosSt;
	private BigDecimal vlRetencaoSt;
	private BigDecimal vlOutDebSt;
	private BigDecimal vlAjDebitosSt;
	private BigDecimal vlSldDevAntSt;
	private BigDecimal vlDeducoesSt;
	/**
	 * Stored independently of the other amounts; changing vlDeducoesSt or vlSldDevAntSt does not
	 * alter it.
	 */
	private BigDecimal vlIcmsRecolSt;
	private BigDecimal vlSldCredStTransportar;
	/**
	 * Last amount of the class; like the rest it starts null.
	 */
	private BigDecimal debEspSt;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndMovSt() {
		return indMovSt;
	}

	/**
	 * Accepts any text, null included.
	 */
	public void setIndMovSt(String indMovSt) {
		this.indMovSt = indMovSt;
	}

	public BigDecimal getVlSldCredAntSt() {
		return vlSldCredAntSt;
	}

	public void setVlSldCredAntSt(BigDecimal vlSldCredAntSt) {
		this.vlSldCredAntSt = vlSldCredAntSt;
	}

	public BigDecimal getVlDevolSt() {
		return vlDevolSt;
	}

	public void setVlDevolSt(BigDecimal vlDevolSt) {
		this.vlDevolSt = vlDevolSt;
	}

	public BigDecimal getVlRessarcSt() {
		return vlRessarcSt;
	}

	public void setVlRessarcSt(BigDecimal vlRessarcSt) {
		this.vlRessarcSt = vlRessarcSt;
	}

	public BigDecimal getVlOutCredSt() {
		return vlOutCredSt;
	}

	public void setVlOutCredSt(BigDecimal vlOutCredSt) {
		this.vlOutCredSt = vlOutCredSt;
	}

	public BigDecimal getVlAjCreditosSt() {
		return vlAjCreditosSt;
	}

	public void setVlAjCreditosSt(BigDecimal vlAjCreditosSt) {
		this.vlAjCreditosSt = vlAjCreditosSt;
	}

	public BigDecimal getVlRetencaoSt() {
		return vlRetencaoSt;
	}

	public void setVlRetencaoSt(BigDecimal vlRetencaoSt) {
		this.vlRetencaoSt = vlRetencaoSt;
	}

	public BigDecimal getVlOutDebSt() {
		return vlOutDebSt;
	}

	public void setVlOutDebSt(BigDecimal vlOutDebSt) {
		this.vlOutDebSt = vlOutDebSt;
	}

	public BigDecimal getVlAjDebitosSt() {
		return vlAjDebitosSt;
	}

	public void setVlAjDebitosSt(BigDecimal vlAjDebitosSt) {
		this.vlAjDebitosSt = vlAjDebitosSt;
	}

	public BigDecimal getVlSldDevAntSt() {
		return vlSldDevAntSt;
	}

	public void setVlSldDevAntSt(BigDecimal vlSldDevAntSt) {
		this.vlSldDevAntSt = vlSldDevAntSt;
	}

	public BigDecimal getVlDeducoesSt() {
		return vlDeducoesSt;
	}

	public void setVlDeducoesSt(BigDecimal vlDeducoesSt) {
		this.vlDeducoesSt = vlDeducoesSt;
	}

	public BigDecimal getVlIcmsRecolSt() {
		return vlIcmsRecolSt;
	}

	/**
	 * Keeps the caller's reference and scale, so 0 and 0.00 stay distinct under BigDecimal.equals,
	 * though compareTo finds them equal.
	 */
	public void setVlIcmsRecolSt(BigDecimal vlIcmsRecolSt) {
		this.vlIcmsRecolSt = vlIcmsRecolSt;
	}

	public BigDecimal getVlSldCredStTransportar() {
		return vlSldCredStTransportar;
	}

	/**
	 * No sign check: a negative amount is stored as is.
	 */
	public void setVlSldCredStTransportar(BigDecimal vlSldCredStTransportar) {
		this.vlSldCredStTransportar = vlSldCredStTransportar;
	}

	public BigDecimal getDebEspSt() {
		return debEspSt;
	}

	/**
	 * Accepts null, which returns the amount to its unset state.
	 */
	public void setDebEspSt(BigDecimal debEspSt) {
		this.debEspSt = debEspSt;
	}
}
