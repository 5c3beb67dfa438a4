package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1600 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1600Bean extends BaseObject {

	private String reg;
	private String codPart;
	private BigDecimal totCredito;
	private BigDecimal totDebito;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

	public BigDecimal getTotCredito() {
		return totCredito;
	}

	public void setTotCredito(BigDecimal totCredito) {
		this.totCredito = totCredito;
	}

	public BigDecimal getTotDebito() {
		return totDebito;
	}

	public void setTotDebito(BigDecimal totDebito) {
		this.totDebito = totDebito;
	}
}
