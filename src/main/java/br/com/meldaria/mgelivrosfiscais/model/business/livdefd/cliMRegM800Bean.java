/*
 * Carries one M800 row as stored properties with no logic. Text fields start as "" and vlTotRec as
 * BigDecimal.ZERO, so getters return non-null values until a setter passes null. BaseObject
 * compares all five fields reflectively, so rows sharing a CST but not a total are distinct.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register M800: revenues without COFINS, by CST.
 */
public class cliMRegM800Bean extends BaseObject {

	private String reg = "";
	private String cstCofins = "";
	private BigDecimal vlTotRec = BigDecimal.ZERO;
	private String codCta = "";
	private String descCompl = "";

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

	public BigDecimal getVlTotRec() {
		return this.vlTotRec;
	}

	public void setVlTotRec(BigDecimal vlTotRec) {
		this.vlTotRec = vlTotRec;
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
}
