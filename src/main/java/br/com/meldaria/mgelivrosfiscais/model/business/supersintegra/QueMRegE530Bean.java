/*
 * Holds one E530 line as plain fields with accessors, and nothing here adds up the balances, so
 * the caller must set each value. Written through PersistenceHelper.concatValuesOfProperties, the
 * fields appear in declaration order between "|", each found by its getter with the case ignored.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E530 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE530Bean extends BaseObject {

	private String reg = "";
	/**
	 * Every amount starts at zero and is written with two decimals and a comma. An unset value
	 * becomes "0,00", a null one becomes an empty field, and 1500.456 becomes "1500,46".
	 */
	private BigDecimal vlSdAntIpi = BigDecimal.ZERO;
	private BigDecimal vlCredIpi = BigDecimal.ZERO;
	private BigDecimal vlOcIpi = BigDecimal.ZERO;
	private BigDecimal vlDebIpi = BigDecimal.ZERO;
	private BigDecimal vlOdIpi = BigDecimal.ZERO;
	private BigDecimal vlScIpi = BigDecimal.ZERO;
	private BigDecimal vlSdIpi = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlSdAntIpi() {
		return this.vlSdAntIpi;
	}

	public void setVlSdAntIpi(BigDecimal vlSdAntIpi) {
		this.vlSdAntIpi = vlSdAntIpi;
	}

	public BigDecimal getVlCredIpi() {
		return this.vlCredIpi;
	}

	public void setVlCredIpi(BigDecimal vlCredIpi) {
		this.vlCredIpi = vlCredIpi;
	}

	public BigDecimal getVlOcIpi() {
		return this.vlOcIpi;
	}

	public void setVlOcIpi(BigDecimal vlOcIpi) {
		this.vlOcIpi = vlOcIpi;
	}

	public BigDecimal getVlDebIpi() {
		return this.vlDebIpi;
	}

	public void setVlDebIpi(BigDecimal vlDebIpi) {
		this.vlDebIpi = vlDebIpi;
	}

	public BigDecimal getVlOdIpi() {
		return this.vlOdIpi;
	}

	public void setVlOdIpi(BigDecimal vlOdIpi) {
		this.vlOdIpi = vlOdIpi;
	}

	public BigDecimal getVlScIpi() {
		return this.vlScIpi;
	}

	public void setVlScIpi(BigDecimal vlScIpi) {
		this.vlScIpi = vlScIpi;
	}

	public BigDecimal getVlSdIpi() {
		return this.vlSdIpi;
	}

	public void setVlSdIpi(BigDecimal vlSdIpi) {
		this.vlSdIpi = vlSdIpi;
	}
}
