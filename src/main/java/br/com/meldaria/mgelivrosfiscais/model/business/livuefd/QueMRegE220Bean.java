package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E220 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE220Bean extends BaseObject {

	private String reg;
	private String codAjApur;
	private String descrComplAj;
	private BigDecimal vlAjApur;
	private long nuaja;

	private boolean nuajaVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodAjApur() {
		return codAjApur;
	}

	public void setCodAjApur(String codAjApur) {
		this.codAjApur = codAjApur;
	}

	public String getDescrComplAj() {
		return descrComplAj;
	}

	public void setDescrComplAj(String descrComplAj) {
		this.descrComplAj = descrComplAj;
	}

	public BigDecimal getVlAjApur() {
		return vlAjApur;
	}

	public void setVlAjApur(BigDecimal vlAjApur) {
		this.vlAjApur = vlAjApur;
	}

	public long getNuaja() {
		return nuaja;
	}

	public void setNuaja(long nuaja) {
		this.nuaja = nuaja;
	}
}
