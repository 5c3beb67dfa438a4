/*
 * Carries one M410 row as stored properties with no logic; text starts as "", vlRec as
 * BigDecimal.ZERO. Equality from BaseObject covers every declared field, the two after the
 * register fields included, so rows with the same natRec and value but different cstPis are
 * distinct.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register M410: revenues without PIS of an M400, by nature of the revenue.
 */
public class cliMRegM410Bean extends BaseObject {

	private String reg = "";
	private String natRec = "";
	private BigDecimal vlRec = BigDecimal.ZERO;
	private String codCta = "";
	private String descCompl = "";

	// ocultos
	private String cstPis = "";
	/**
	 * A primitive boolean starting at false; as a declared field it enters the reflective equals
	 * and hashCode with the rest.
	 */
	private boolean CSTPISVisible = false;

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

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}
}
