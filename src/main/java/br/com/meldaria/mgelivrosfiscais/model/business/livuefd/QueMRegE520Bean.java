package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E520 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE520Bean extends BaseObject {

	private String reg;
	private BigDecimal vlSdAntIpi;
	private BigDecimal vlDebIpi;
	private BigDecimal vlCredIpi;
	private BigDecimal vlOdIpi;
	private BigDecimal vlOcIpi;
	private BigDecimal vlScIpi;
	private BigDecimal vlSdIpi;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlSdAntIpi() {
		return vlSdAntIpi;
	}

	public void setVlSdAntIpi(BigDecimal vlSdAntIpi) {
		this.vlSdAntIpi = vlSdAntIpi;
	}

	public BigDecimal getVlDebIpi() {
		return vlDebIpi;
	}

	public void setVlDebIpi(BigDecimal vlDebIpi) {
		this.vlDebIpi = vlDebIpi;
	}

	public BigDecimal getVlCredIpi() {
		return vlCredIpi;
	}

	public void setVlCredIpi(BigDecimal vlCredIpi) {
		this.vlCredIpi = vlCredIpi;
	}

	public BigDecimal getVlOdIpi() {
		return vlOdIpi;
	}

	public void setVlOdIpi(BigDecimal vlOdIpi) {
		this.vlOdIpi = vlOdIpi;
	}

	public BigDecimal getVlOcIpi() {
		return vlOcIpi;
	}

	public void setVlOcIpi(BigDecimal vlOcIpi) {
		this.vlOcIpi = vlOcIpi;
	}

	public BigDecimal getVlScIpi() {
		return vlScIpi;
	}

	public void setVlScIpi(BigDecimal vlScIpi) {
		this.vlScIpi = vlScIpi;
	}

	public BigDecimal getVlSdIpi() {
		return vlSdIpi;
	}

	public void setVlSdIpi(BigDecimal vlSdIpi) {
		this.vlSdIpi = vlSdIpi;
	}
}
