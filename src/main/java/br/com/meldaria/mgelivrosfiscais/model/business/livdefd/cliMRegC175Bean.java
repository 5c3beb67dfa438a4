/*
 * Carries one C175 row as stored properties with no logic. Only vlOpr is a BigDecimal; the other
 * amounts, rates and quantities are text, so they compare in equals by characters and are never
 * summed or checked here. BaseObject's reflective equality covers all eighteen fields, so two rows
 * match only when every text is identical: "1.50" and "1.5" for vlBcPis make them differ.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C175: a C100 consolidated by CFOP, CST and rate; the amounts are kept as formatted text.
 */
public class cliMRegC175Bean extends BaseObject {

	private String reg = "";
	/**
	 * A primitive long that starts at 0 and cannot be null; any leading zero a CFOP might carry is
	 * lost. Its accessors are getcFOP and setcFOP, so the bean property is named cFOP.
	 */
	private long cFOP = 0;
	/**
	 * The one amount kept as BigDecimal; its equality weighs scale, so 100.0 and 100.00 differ.
	 */
	private BigDecimal vlOpr = BigDecimal.ZERO;
	private String vlDesc = "";
	private String cstPis = "";
	private String vlBcPis = "";
	private String aliqPis = "";
	/**
	 * Like the other text fields these start as "", which for equals is a value distinct from
	 * null.
	 */
	private String quantBcPis = "";
	private String aliqPisQuant = "";
	private String vlPis = "";
	private String cstCofins = "";
	private String vlBcCofins = "";
	private String aliqCofins = "";
	private String quantBcCofins = "";
	private String aliqCofinsQuant = "";
	private String vlCofins = "";
	private String codCta = "";
	private String infoCompl = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public long getcFOP() {
		return this.cFOP;
	}

	public void setcFOP(long cFOP) {
		this.cFOP = cFOP;
	}

	public BigDecimal getVlOpr() {
		return this.vlOpr;
	}

	public void setVlOpr(BigDecimal vlOpr) {
		this.vlOpr = vlOpr;
	}

	public String getVlDesc() {
		return this.vlDesc;
	}

	public void setVlDesc(String vlDesc) {
		this.vlDesc = vlDesc;
	}

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getVlBcPis() {
		return this.vlBcPis;
	}

	public void setVlBcPis(String vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public String getAliqPis() {
		return this.aliqPis;
	}

	public void setAliqPis(String aliqPis) {
		this.aliqPis = aliqPis;
	}

	public String getQuantBcPis() {
		return this.quantBcPis;
	}

	public void setQuantBcPis(String quantBcPis) {
		this.quantBcPis = quantBcPis;
	}

	public String getAliqPisQuant() {
		return this.aliqPisQuant;
	}

	public void setAliqPisQuant(String aliqPisQuant) {
		this.aliqPisQuant = aliqPisQuant;
	}

	public String getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(String vlPis) {
		this.vlPis = vlPis;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getVlBcCofins() {
		return this.vlBcCofins;
	}

	public void setVlBcCofins(String vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public String getAliqCofins() {
		return this.aliqCofins;
	}

	public void setAliqCofins(String aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public String getQuantBcCofins() {
		return this.quantBcCofins;
	}

	public void setQuantBcCofins(String quantBcCofins) {
		this.quantBcCofins = quantBcCofins;
	}

	public String getAliqCofinsQuant() {
		return this.aliqCofinsQuant;
	}

	public void setAliqCofinsQuant(String aliqCofinsQuant) {
		this.aliqCofinsQuant = aliqCofinsQuant;
	}

	public String getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(String vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getInfoCompl() {
		return this.infoCompl;
	}

	public void setInfoCompl(String infoCompl) {
		this.infoCompl = infoCompl;
	}
}
