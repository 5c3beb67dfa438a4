/*
 * Holds one C396 item row, PIS and COFINS side by side, in plain fields read and written through
 * accessor pairs. Unlike the C191, C195, C381 and C385 beans, the rates here are BigDecimal rather
 * than strings, and none of the values is derived from the others, so the caller keeps base, rate
 * and tax consistent.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C396: an item of a C395 with its PIS and COFINS.
 */
public class queMRegC396Bean extends BaseObject {

	private String reg = "";
	private String codItem = "";
	/**
	 * vlItem and vlDesc are stored separately; no method here subtracts the discount to form
	 * vlBcPis or vlBcCofins.
	 */
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private String natBcCred = "";
	private String cstPis = "";
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * A BigDecimal starting at zero, stored with whatever scale the caller gives, so 1.65 stays at
	 * two decimals.
	 */
	private BigDecimal aliqPis = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private BigDecimal aliqCofins = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	/**
	 * Named codCTA, so its accessors are getCodCTA and setCodCTA, not getCodCta as in the other
	 * beans.
	 */
	private String codCTA = "";
	/**
	 * Both start at 4 and have no setter here; the rate setters do not rescale aliqPis or
	 * aliqCofins to this count.
	 */
	private int ALIQPISDecimais = 4;
	private int ALIQCOFINSDecimais = 4;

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

	public String getNatBcCred() {
		return this.natBcCred;
	}

	public void setNatBcCred(String natBcCred) {
		this.natBcCred = natBcCred;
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

	public BigDecimal getAliqPis() {
		return this.aliqPis;
	}

	public void setAliqPis(BigDecimal aliqPis) {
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

	public BigDecimal getAliqCofins() {
		return this.aliqCofins;
	}

	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodCTA() {
		return this.codCTA;
	}

	public void setCodCTA(String codCTA) {
		this.codCTA = codCTA;
	}
}
