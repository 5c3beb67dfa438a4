/*
 * Carries one M810 row as stored properties with no logic; text starts as "", vlRec as
 * BigDecimal.ZERO. Equality from BaseObject covers every declared field, the two after the
 * register fields included, so rows with the same natRec and value but different cstCofins are
 * distinct.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register M810: revenues without COFINS of an M800, by nature of the revenue.
 */
public class cliMRegM810Bean extends BaseObject {

	private String reg = "";
	private String natRec = "";
	private BigDecimal vlRec = BigDecimal.ZERO;
	private String codCta = "";
	private String descCompl = "";

	// ocultos
	private String cstCofins = "";
	/**
	 * A primitive boolean starting at false; being a declared field, it takes part in the
	 * reflective equals and hashCode.
	 */
	private boolean CSTCOFINSVisible = false;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getNatRec() {
		return this.natRec;
	}

	public void setNatRec(String natRec) {
		this.natRec = natRec;
	}

	public BigDecimal getVlRec() {
		return this.vlRec;
	}

	public void setVlRec(BigDecimal vlRec) {
		this.vlRec = vlRec;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getDescCompl() {
		return this.descCompl;
	}

	public void setDescCompl(String descCompl) {
		this.descCompl = descCompl;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}
}
