/*
 * Holds one row of values as plain fields with a getter and setter for each. Text fields start as
 * empty strings and amount fields start as BigDecimal.ZERO, so an unfilled row reads as blanks and
 * zeros rather than null. Nothing is derived between fields: every value, including the PIS and
 * COFINS amounts, is exactly what a caller stored, so the code that fills the bean must keep base,
 * rate and amount consistent.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegF120Bean extends BaseObject{

	/**
	 * Text fields default to "" instead of null, so a freshly built row can be compared or
	 * concatenated without a null check until a setter stores null.
	 */
	private String      reg                 = "";
	private String      natBcCred           = "";
	private String      identBemImob        = "";
	private String      indOrigCred         = "";
	private String      indUtilBemImob      = "";
	/**
	 * Amount fields share the immutable BigDecimal.ZERO constant as their start value, so no bean
	 * can alter another bean's default.
	 */
	private BigDecimal  vlOperDep           = BigDecimal.ZERO;
	private BigDecimal  parcOperNaoBcCred   = BigDecimal.ZERO;
	private String      cstPis              = "";
	/**
	 * Base, rate and amount are stored separately and never recomputed; for example, setting
	 * vlBcPis to 100 and aliqPis to 1.65 leaves vlPis at 0 until setVlPis is called.
	 */
	private BigDecimal  vlBcPis             = BigDecimal.ZERO;
	private BigDecimal  aliqPis             = BigDecimal.ZERO;
	private BigDecimal  vlPis               = BigDecimal.ZERO;
	private String      cstCofins           = "";
	/**
	 * The COFINS trio follows the same rule as the PIS trio: setting the base or rate does not
	 * change vlCofins.
	 */
	private BigDecimal  vlBcCofins          = BigDecimal.ZERO;
	private BigDecimal  aliqCofins          = BigDecimal.ZERO;
	private BigDecimal  vlCofins            = BigDecimal.ZERO;
	private String      codCta              = "";
	private String      codCcus             = "";
	private String      descBemImob         = "";

	/**
	 * Setters assign the argument as given, with no trimming, null check or range check, so
	 * passing null replaces the non-null default.
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return reg;
	}

	public void setNatBcCred(String natBcCred) {
		this.natBcCred = natBcCred;
	}

	public String getNatBcCred() {
		return natBcCred;
	}

	public void setIdentBemImob(String identBemImob) {
		this.identBemImob = identBemImob;
	}

	public String getIdentBemImob() {
		return identBemImob;
	}

	public void setIndOrigCred(String indOrigCred) {
		this.indOrigCred = indOrigCred;
	}

	public String getIndOrigCred() {
		return indOrigCred;
	}

	public void setVlOperDep(BigDecimal vlOperDep) {
		this.vlOperDep = vlOperDep;
	}

	public BigDecimal getVlOperDep() {
		return vlOperDep;
	}

	public void setParcOperNaoBcCred(BigDecimal parcOperNaoBcCred) {
		this.parcOperNaoBcCred = parcOperNaoBcCred;
	}

	public BigDecimal getParcOperNaoBcCred() {
		return parcOperNaoBcCred;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getCstPis() {
		return cstPis;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}

	public void setAliqPis(BigDecimal aliqPis) {
		this.aliqPis = aliqPis;
	}

	public BigDecimal getAliqPis() {
		return aliqPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlPis() {
		return vlPis;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}

	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public BigDecimal getAliqCofins() {
		return aliqCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCcus(String codCcus) {
		this.codCcus = codCcus;
	}

	public String getCodCcus() {
		return codCcus;
	}

	public void setDescBemImob(String descBemImob) {
		this.descBemImob = descBemImob;
	}

	public String getDescBemImob() {
		return descBemImob;
	}

	public void setIndUtilBemImob(String indUtilBemImob) {
		this.indUtilBemImob = indUtilBemImob;
	}

	public String getIndUtilBemImob() {
		return indUtilBemImob;
	}

}
