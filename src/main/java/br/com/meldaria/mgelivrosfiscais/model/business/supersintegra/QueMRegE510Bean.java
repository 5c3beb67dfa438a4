/*
 * Holds one E510 line as plain fields with accessors and no logic. Getter names match the
 * camel-case fields with the case ignored, so getVlContIpi serves vlContIpi.
 * PersistenceHelper.concatValuesOfProperties therefore reads each field through its getter and
 * writes them in declaration order between "|".
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E510 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE510Bean extends BaseObject {

	private String reg = "";
	private String cfop = "";
	/**
	 * cstIpi is text and is written as held, so a leading zero such as "050" survives, which a
	 * number field would lose.
	 */
	private String cstIpi = "";
	private BigDecimal vlContIpi = BigDecimal.ZERO;
	private BigDecimal vlBcIpi = BigDecimal.ZERO;
	private BigDecimal vlIpi = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCfop() {
		return this.cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getCstIpi() {
		return this.cstIpi;
	}

	public void setCstIpi(String cstIpi) {
		this.cstIpi = cstIpi;
	}

	public BigDecimal getVlContIpi() {
		return this.vlContIpi;
	}

	public void setVlContIpi(BigDecimal vlContIpi) {
		this.vlContIpi = vlContIpi;
	}

	public BigDecimal getVlBcIpi() {
		return this.vlBcIpi;
	}

	public void setVlBcIpi(BigDecimal vlBcIpi) {
		this.vlBcIpi = vlBcIpi;
	}

	public BigDecimal getVlIpi() {
		return this.vlIpi;
	}

	public void setVlIpi(BigDecimal vlIpi) {
		this.vlIpi = vlIpi;
	}
}
