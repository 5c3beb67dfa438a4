package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C101 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC101Bean extends BaseObject {

	private String reg;
	private BigDecimal vlFcpUfDest;
	private BigDecimal vlIcmsUfDest;
	private BigDecimal vlIcmsUfRem;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlFcpUfDest() {
		return vlFcpUfDest;
	}

	public void setVlFcpUfDest(BigDecimal vlFcpUfDest) {
		this.vlFcpUfDest = vlFcpUfDest;
	}

	public BigDecimal getVlIcmsUfDest() {
		return vlIcmsUfDest;
	}

	public void setVlIcmsUfDest(BigDecimal vlIcmsUfDest) {
		this.vlIcmsUfDest = vlIcmsUfDest;
	}

	public BigDecimal getVlIcmsUfRem() {
		return vlIcmsUfRem;
	}

	public void setVlIcmsUfRem(BigDecimal vlIcmsUfRem) {
		this.vlIcmsUfRem = vlIcmsUfRem;
	}
}
