/*
 * Carries one C870 item row as stored properties with no logic. Text fields start as "" and
 * amounts as BigDecimal.ZERO, so getters return non-null values until a setter is given null.
 * Rates are text while bases and values are BigDecimal, and the bean never computes one from the
 * others. BaseObject's reflective equality spans all fourteen fields, so rows that differ in any
 * one of them, down to codCta, are distinct.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C870: items of the CF-e SAT of a C860, by item, CFOP and CSTs.
 */
public class QueMRegC870Bean extends BaseObject {

	private String reg = "";
	private String codItem = "";
	private String cfop = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	/**
	 * vlDesc is stored beside vlItem and not subtracted from it; any net value is left to the
	 * caller.
	 */
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private String cstPis = "";
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * The rate is text, so "0.65" and "0.650" count as different values in equals.
	 */
	private String aliqPis = "";
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private String aliqCofins = "";
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodItem() {
		return this.codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public String getCfop() {
		return this.cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getVlItem() {
		return this.vlItem;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public BigDecimal getVlDesc() {
		return this.vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getVlBcPis() {
		return this.vlBcPis;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public String getAliqPis() {
		return this.aliqPis;
	}

	public void setAliqPis(String aliqPis) {
		this.aliqPis = aliqPis;
	}

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public BigDecimal getVlBcCofins() {
		return this.vlBcCofins;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public String getAliqCofins() {
		return this.aliqCofins;
	}

	public void setAliqCofins(String aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
}
