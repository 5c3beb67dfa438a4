package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E510 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE510Bean extends BaseObject {

	private String reg;
	private String cfop;
	private String cstIpi;
	private BigDecimal vlContIpi;
	private BigDecimal vlBcIpi;
	private BigDecimal vlIpi;
	private long cfopComp;

	private boolean cfopCompVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getCstIpi() {
		return cstIpi;
	}

	public void setCstIpi(String cstIpi) {
		this.cstIpi = cstIpi;
	}

	public BigDecimal getVlContIpi() {
		return vlContIpi;
	}

	public void setVlContIpi(BigDecimal vlContIpi) {
		this.vlContIpi = vlContIpi;
	}

	public BigDecimal getVlBcIpi() {
		return vlBcIpi;
	}

	public void setVlBcIpi(BigDecimal vlBcIpi) {
		this.vlBcIpi = vlBcIpi;
	}

	public BigDecimal getVlIpi() {
		return vlIpi;
	}

	public void setVlIpi(BigDecimal vlIpi) {
		this.vlIpi = vlIpi;
	}

	public long getCfopComp() {
		return cfopComp;
	}

	public void setCfopComp(long cfopComp) {
		this.cfopComp = cfopComp;
	}
}
