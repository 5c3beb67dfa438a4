/*
 * Carries one fixed-asset credit line as a flat set of text and BigDecimal fields, each with a
 * plain getter and setter that store and return the value as given. No method computes or checks
 * anything. The credit base, PIS and COFINS amounts arrive already calculated and are held side by
 * side with their CST codes and rates. Text starts empty and amounts start at BigDecimal.ZERO, so
 * a fresh bean yields no null until a setter is handed one.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register F130: credit on fixed assets by their acquisition value.
 */
public class queMRegF130Bean extends BaseObject {

	private String reg = "";
	private String natBcCred = "";
	private String identBemImob = "";
	private String indOrigCred = "";
	private String indUtilBemImob = "";
	private String mesOperAquis = "";
	/**
	 * vlOperAquis and vlBcCred are separate fields. Nothing here derives one from the other or
	 * from parcOperNaoBcCred, which is text, so keeping them consistent falls to whoever fills the
	 * bean.
	 */
	private BigDecimal vlOperAquis = BigDecimal.ZERO;
	private String parcOperNaoBcCred = "";
	private BigDecimal vlBcCred = BigDecimal.ZERO;
	private String indNrParc = "";
	private String cstPis = "";
	/**
	 * vlBcPis and vlPis, like the COFINS pair below, are independent fields; vlPis is not computed
	 * from vlBcPis and the rate.
	 */
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * The PIS rate is held as text, unlike the PIS base and value beside it, so no numeric scale
	 * is applied and whatever text is set comes back unchanged.
	 */
	private String aliqPis = "";
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	/**
	 * The COFINS rate is text as well, stored and returned exactly as set.
	 */
	private String aliqCofins = "";
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";
	private String codCcus = "";
	private String descBemImob = "";
	/**
	 * The key is text in this register, whereas several sibling beans hold their CHAVE as
	 * BigDecimal. The accessors getChave and setChave reach it despite the case difference in the
	 * name.
	 */
	private String CHAVE = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getNatBcCred() {
		return this.natBcCred;
	}

	public void setNatBcCred(String natBcCred) {
		this.natBcCred = natBcCred;
	}

	public String getIdentBemImob() {
		return this.identBemImob;
	}

	public void setIdentBemImob(String identBemImob) {
		this.identBemImob = identBemImob;
	}

	public String getIndOrigCred() {
		return this.indOrigCred;
	}

	public void setIndOrigCred(String indOrigCred) {
		this.indOrigCred = indOrigCred;
	}

	public String getIndUtilBemImob() {
		return this.indUtilBemImob;
	}

	public void setIndUtilBemImob(String indUtilBemImob) {
		this.indUtilBemImob = indUtilBemImob;
	}

	public String getMesOperAquis() {
		return this.mesOperAquis;
	}

	public void setMesOperAquis(String mesOperAquis) {
		this.mesOperAquis = mesOperAquis;
	}

	public BigDecimal getVlOperAquis() {
		return this.vlOperAquis;
	}

	public void setVlOperAquis(BigDecimal vlOperAquis) {
		this.vlOperAquis = vlOperAquis;
	}

	public String getParcOperNaoBcCred() {
		return this.parcOperNaoBcCred;
	}

	public void setParcOperNaoBcCred(String parcOperNaoBcCred) {
		this.parcOperNaoBcCred = parcOperNaoBcCred;
	}

	public BigDecimal getVlBcCred() {
		return this.vlBcCred;
	}

	public void setVlBcCred(BigDecimal vlBcCred) {
		this.vlBcCred = vlBcCred;
	}

	public String getIndNrParc() {
		return this.indNrParc;
	}

	public void setIndNrParc(String indNrParc) {
		this.indNrParc = indNrParc;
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

	public String getCodCcus() {
		return this.codCcus;
	}

	public void setCodCcus(String codCcus) {
		this.codCcus = codCcus;
	}

	public String getDescBemImob() {
		return this.descBemImob;
	}

	public void setDescBemImob(String descBemImob) {
		this.descBemImob = descBemImob;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
