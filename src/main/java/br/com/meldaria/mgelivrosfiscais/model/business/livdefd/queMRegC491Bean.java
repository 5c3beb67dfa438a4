/*
 * Holds one C491 PIS row in plain fields read and written through accessor pairs that store and
 * return values unchanged. Amounts are BigDecimal starting at zero, rate and quantity fields are
 * strings, and the key CHAVE is a String; nothing is checked or derived here.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C491: PIS of the fiscal printer sales, by item, CST, CFOP and rate.
 */
public class queMRegC491Bean extends BaseObject {

	private String reg = "";
	private String codItem = "";
	private String cstPis = "";
	private String cfop = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	/**
	 * vlItem and vlBcPis are stored independently; no method derives the base from the item value.
	 */
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * aliqPis, quantBcPis and aliqPisQuant are text, returned exactly as set with no parsing,
	 * rounding or scale.
	 */
	private String aliqPis = "";
	private String quantBcPis = "";
	private String aliqPisQuant = "";
	/**
	 * Holds the value last set, starting at zero, not a product of vlBcPis and aliqPis computed
	 * here.
	 */
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String codCta = "";
	/**
	 * Starts as an empty string; setChave stores its argument as is, null included.
	 */
	private String CHAVE = "";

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

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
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

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
