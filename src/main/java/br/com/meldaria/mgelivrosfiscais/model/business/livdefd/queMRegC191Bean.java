/*
 * Holds one C191 PIS row in plain fields, set and read through accessor pairs that store and
 * return values unchanged. Money amounts are BigDecimal starting at zero, while the rate and
 * quantity fields are strings, so any formatting or scale is fixed by the caller, not here.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C191: PIS of a C190, by participant, CST, CFOP and rate.
 */
public class queMRegC191Bean extends BaseObject {

	private String reg = "";
	private String cnpjCpfPart = "";
	private String cstPis = "";
	private String cfop = "";
	/**
	 * vlItem, vlDesc and vlBcPis are stored independently; no method subtracts the discount or
	 * derives the base, so callers keep them consistent.
	 */
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * Held as text, so a rate set as "1.65" comes back as exactly that string, with no parsing or
	 * rounding.
	 */
	private String aliqPis = "";
	private String quantBcPis = "";
	private String aliq_pisQuant = "";
	/**
	 * Not computed from vlBcPis and aliqPis; it holds whatever value was last set, starting at
	 * zero.
	 */
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String codCta = "";
	private String CHAVE = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCnpjCpfPart() {
		return this.cnpjCpfPart;
	}

	public void setCnpjCpfPart(String cnpjCpfPart) {
		this.cnpjCpfPart = cnpjCpfPart;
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

	public BigDecimal getVlDesc() {
		return this.vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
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

	public String getAliq_pisQuant() {
		return this.aliq_pisQuant;
	}

	public void setAliq_pisQuant(String aliq_pisQuant) {
		this.aliq_pisQuant = aliq_pisQuant;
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
