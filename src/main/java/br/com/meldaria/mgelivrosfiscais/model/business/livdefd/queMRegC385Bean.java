/*
 * Holds one C385 COFINS row in plain fields with accessor pairs that store and return values
 * unchanged. It mirrors the C381 bean with COFINS in place of PIS but uses camel-case names
 * throughout, and its CHAVE is a BigDecimal matching the C380 key.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C385: COFINS of a C380, by CST and item.
 */
public class queMRegC385Bean extends BaseObject {

	private String reg = "";
	private String cstCofins = "";
	private String codItem = "";
	/**
	 * vlItem and vlBcCofins are stored separately; no method derives the base from the item value.
	 */
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	/**
	 * aliqCofins, quantBcCofins and aliqCofinsQuant are strings, kept exactly as set with no
	 * parsing or rounding.
	 */
	private String aliqCofins = "";
	private String quantBcCofins = "";
	private String aliqCofinsQuant = "";
	/**
	 * Holds the value last set, starting at zero, rather than a product of vlBcCofins and
	 * aliqCofins computed here.
	 */
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";
	/**
	 * Starts at BigDecimal.ZERO; setChave stores its argument unchanged, null included.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getCodItem() {
		return this.codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getVlItem() {
		return this.vlItem;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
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

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}
}
