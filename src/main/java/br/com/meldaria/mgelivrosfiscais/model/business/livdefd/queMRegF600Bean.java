/*
 * Holds one row of values, each field with a getter and setter. Text fields start as "" and
 * amounts as BigDecimal.ZERO, and every setter stores its argument unchanged, so no amount is
 * derived from another and no text is parsed or checked.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegF600Bean extends BaseObject {

	private String		reg 			 = "";
	private String		indNatRet 		 = "";
	/**
	 * dtRet is kept as text; no date parsing or format check happens here, so any string,
	 * including an empty one, is accepted.
	 */
	private String		dtRet 			 = "";
	private BigDecimal        vlBcRet          = BigDecimal.ZERO;
	private BigDecimal	vlRet 			 = BigDecimal.ZERO;
	private String		codRec 			 = "";
	private String		indNatRec 		 = "";
	private String		cnpj 			 = "";
	/**
	 * vlRetPis, vlRetCofins and vlRet are independent fields; setting the two parts does not
	 * update vlRet, and the parts are not checked against it.
	 */
	private BigDecimal        vlRetPis         = BigDecimal.ZERO;
	private BigDecimal        vlRetCofins      = BigDecimal.ZERO;
	private String		indDec 			 = "";
	/**
	 * The upper-case field is reached only through setChave and getChave, so callers use the usual
	 * bean names.
	 */
	private BigDecimal	CHAVE 			 = BigDecimal.ZERO;

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return reg;
	}

	public void setIndNatRet(String indNatRet) {
		this.indNatRet = indNatRet;
	}

	public String getIndNatRet() {
		return indNatRet;
	}

	public void setDtRet(String dtRet) {
		this.dtRet = dtRet;
	}

	public String getDtRet() {
		return dtRet;
	}

	public void setVlBcRet(BigDecimal vlBcRet) {
		this.vlBcRet = vlBcRet;
	}

	public BigDecimal getVlBcRet() {
		return vlBcRet;
	}

	public void setVlRet(BigDecimal vlRet) {
		this.vlRet = vlRet;
	}

	public BigDecimal getVlRet() {
		return vlRet;
	}

	public void setCodRec(String codRec) {
		this.codRec = codRec;
	}

	public String getCodRec() {
		return codRec;
	}

	public void setIndNatRec(String indNatRec) {
		this.indNatRec = indNatRec;
	}

	public String getIndNatRec() {
		return indNatRec;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setVlRetPis(BigDecimal vlRetPis) {
		this.vlRetPis = vlRetPis;
	}

	public BigDecimal getVlRetPis() {
		return vlRetPis;
	}

	public void setIndDec(String indDec) {
		this.indDec = indDec;
	}

	public String getIndDec() {
		return indDec;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}

	public BigDecimal getChave() {
		return CHAVE;
	}

	public void setVlRetCofins(BigDecimal vlRetCofins) {
		this.vlRetCofins = vlRetCofins;
	}

	public BigDecimal getVlRetCofins() {
		return vlRetCofins;
	}
}
