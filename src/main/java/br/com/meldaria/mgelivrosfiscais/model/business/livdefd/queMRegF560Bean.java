/*
 * Carries one accrual revenue line whose PIS and COFINS are each a vlDesc value, a quantity base,
 * a per-unit rate and an amount, all BigDecimal, with model, CFOP, account and notes as text. The
 * getters and setters only store and return, so no amount is computed from its quantity and rate.
 * Four int fields start at 3 for the names matching the quantities and 4 for those matching the
 * rates.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register F560: accrual-basis revenue with rates by quantity.
 */
public class queMRegF560Bean extends BaseObject {

	private String reg = "";
	/**
	 * vlRecComp is held apart from the tax fields; nothing here checks it against them.
	 */
	private BigDecimal vlRecComp = BigDecimal.ZERO;
	private String cstPis = "";
	private BigDecimal vlDescPis = BigDecimal.ZERO;
	/**
	 * Quantity and per-unit rate keep whatever scale the caller passes; the bean does no rounding.
	 */
	private BigDecimal quantBcPis = BigDecimal.ZERO;
	private BigDecimal aliqPisQuant = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlDescCofins = BigDecimal.ZERO;
	private BigDecimal quantBcCofins = BigDecimal.ZERO;
	private BigDecimal aliqCofinsQuant = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codMod = "";
	/**
	 * The field is cFOP with a lower-case c, and getcFOP and setcFOP keep that case, unlike
	 * getCfop in the process beans.
	 */
	private String cFOP = "";
	private String codCta = "";
	private String infoCompl = "";
	/**
	 * The key is BigDecimal here, while the F130 and P100 beans keep theirs as text; getChave and
	 * setChave reach this upper-case field.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;
	/**
	 * The QUANTBC ints start at 3 and the ALIQ ints at 4, paired by name with the quantity and
	 * rate fields. No method here changes them.
	 */
	private int QUANTBCPISDecimais = 3;
	private int ALIQPISQUANTDecimais = 4;
	private int QUANTBCCOFINSDecimais = 3;
	private int ALIQCOFINSQUANTDecimais = 4;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlRecComp() {
		return this.vlRecComp;
	}

	public void setVlRecComp(BigDecimal vlRecComp) {
		this.vlRecComp = vlRecComp;
	}

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getVlDescPis() {
		return this.vlDescPis;
	}

	public void setVlDescPis(BigDecimal vlDescPis) {
		this.vlDescPis = vlDescPis;
	}

	public BigDecimal getQuantBcPis() {
		return this.quantBcPis;
	}

	public void setQuantBcPis(BigDecimal quantBcPis) {
		this.quantBcPis = quantBcPis;
	}

	public BigDecimal getAliqPisQuant() {
		return this.aliqPisQuant;
	}

	public void setAliqPisQuant(BigDecimal aliqPisQuant) {
		this.aliqPisQuant = aliqPisQuant;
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

	public BigDecimal getVlDescCofins() {
		return this.vlDescCofins;
	}

	public void setVlDescCofins(BigDecimal vlDescCofins) {
		this.vlDescCofins = vlDescCofins;
	}

	public BigDecimal getQuantBcCofins() {
		return this.quantBcCofins;
	}

	public void setQuantBcCofins(BigDecimal quantBcCofins) {
		this.quantBcCofins = quantBcCofins;
	}

	public BigDecimal getAliqCofinsQuant() {
		return this.aliqCofinsQuant;
	}

	public void setAliqCofinsQuant(BigDecimal aliqCofinsQuant) {
		this.aliqCofinsQuant = aliqCofinsQuant;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getcFOP() {
		return this.cFOP;
	}

	public void setcFOP(String cFOP) {
		this.cFOP = cFOP;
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

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}
}
