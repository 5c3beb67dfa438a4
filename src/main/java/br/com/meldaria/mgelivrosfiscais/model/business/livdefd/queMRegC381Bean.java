/*
 * Holds one C381 PIS row in plain fields with accessor pairs that store and return values
 * unchanged. Its fields follow the C191 bean without participant, CFOP or discount, and its CHAVE
 * is a BigDecimal like the C380 key rather than a String.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C381: PIS of a C380, by CST and item.
 */
public class queMRegC381Bean extends BaseObject {

	private String reg = "";
	private String cstPis = "";
	private String codItem = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * Held as text, so its format is whatever the caller sets.
	 */
	private String aliqPis = "";
	/**
	 * These fields use all-lowercase names, and their accessors follow them as getQuantbcpis,
	 * getAliqpisquant, getVlpis and getCodcta, unlike the camel case used in the C191 bean.
	 */
	private String quantbcpis = "";
	private String aliqpisquant = "";
	private BigDecimal vlpis = BigDecimal.ZERO;
	private String codcta = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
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

	public String getQuantbcpis() {
		return this.quantbcpis;
	}

	public void setQuantbcpis(String quantbcpis) {
		this.quantbcpis = quantbcpis;
	}

	public String getAliqpisquant() {
		return this.aliqpisquant;
	}

	public void setAliqpisquant(String aliqpisquant) {
		this.aliqpisquant = aliqpisquant;
	}

	public BigDecimal getVlpis() {
		return this.vlpis;
	}

	public void setVlpis(BigDecimal vlpis) {
		this.vlpis = vlpis;
	}

	public String getCodcta() {
		return this.codcta;
	}

	public void setCodcta(String codcta) {
		this.codcta = codcta;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}
}
