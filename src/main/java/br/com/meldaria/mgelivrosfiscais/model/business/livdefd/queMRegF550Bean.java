/*
 * Carries one accrual revenue line: PIS and COFINS each have a vlDesc value, base, rate and amount
 * in BigDecimal, with model, CFOP, account and notes as text. Getters and setters store values as
 * given and compute nothing. A natural order over six grouping fields lets a list of these lines
 * be sorted so that lines sharing CSTs, rates, model and CFOP sit next to each other.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

import org.apache.commons.lang.ObjectUtils;

/**
 * Register F550: accrual-basis revenue. Ordered as the F500: CSTs, rates, model and CFOP.
 */
public class queMRegF550Bean extends BaseObject implements Comparable<queMRegF550Bean> {

	private String reg = "";
	private BigDecimal vlRecComp = BigDecimal.ZERO;
	private String cstPis = "";
	private BigDecimal vlDescPis = BigDecimal.ZERO;
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	private BigDecimal aliqPis = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlDescCofins = BigDecimal.ZERO;
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private BigDecimal aliqCofins = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codMod = "";
	private String cFOP = "";
	private String codCta = "";
	private String infoCompl = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;
	/**
	 * Both int fields start at 4, and no method here changes them.
	 */
	private int ALIQPISDecimais = 4;
	private int ALIQCOFINSDecimais = 4;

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

	public BigDecimal getVlDescCofins() {
		return this.vlDescCofins;
	}

	public void setVlDescCofins(BigDecimal vlDescCofins) {
		this.vlDescCofins = vlDescCofins;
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

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	/**
	 * The accessors keep the field's lower-case c as getcFOP and setcFOP.
	 */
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

	/**
	 * Orders by cstPis, cstCofins, aliqPis, aliqCofins, codMod, cFOP, in that order; a null sorts first.
	 */
	@Override
	public int compareTo(queMRegF550Bean o) {
		int result = 0;
		// CSTs compare as text, so "01" sorts before "50", and "1" sorts after "01" because '1' is
		// greater than '0'.
		result = ObjectUtils.compare(this.cstPis, o.cstPis);
		if (result == 0)
			result = ObjectUtils.compare(this.cstCofins, o.cstCofins);
		// Rates compare as BigDecimal through compareTo, which ignores scale. So 1.65 and 1.6500
		// tie here and the next field decides, even though the two are not equals.
		if (result == 0)
			result = ObjectUtils.compare(this.aliqPis, o.aliqPis);
		if (result == 0)
			result = ObjectUtils.compare(this.aliqCofins, o.aliqCofins);
		// codMod and cFOP are text too; they are reached only when both CSTs and both rates tie.
		if (result == 0)
			result = ObjectUtils.compare(this.codMod, o.codMod);
		if (result == 0)
			result = ObjectUtils.compare(this.cFOP, o.cFOP);
		// Fields outside the six, such as the amounts, codCta, infoCompl and CHAVE, do not affect
		// the result. Two lines with the same grouping therefore compare as 0, and a sorted set
		// would keep only one of them. A null argument throws NullPointerException.
		return result;
	}
}
