/*
 * Holds one G110 record as text and BigDecimal fields behind bare getters and setters, with no
 * validation or computation. The two period bounds are Strings, so their format is whatever the
 * caller supplies. Nothing checks that dtIni comes before dtFim.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One G110 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegG110Bean extends BaseObject {

	private String reg;
	private String dtIni;
	/**
	 * The end-date property is dtFim here, while QueMRegE300Bean and QueMRegE500Bean name it
	 * dtFin. Code written against those beans' property names cannot be reused on this one.
	 */
	private String dtFim;
	private BigDecimal saldoInIcms;
	private BigDecimal somParc;
	private BigDecimal vlTribExp;
	private BigDecimal vlTotal;
	/**
	 * indPerSai is text, not a number, and any value, including null, is accepted.
	 */
	private String indPerSai;
	private BigDecimal icmsAprop;
	/**
	 * None of the BigDecimal fields has an initializer, so each is null, not zero, until it is
	 * set.
	 */
	private BigDecimal somIcmsOc;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtIni() {
		return dtIni;
	}

	public void setDtIni(String dtIni) {
		this.dtIni = dtIni;
	}

	public String getDtFim() {
		return dtFim;
	}

	public void setDtFim(String dtFim) {
		this.dtFim = dtFim;
	}

	public BigDecimal getSaldoInIcms() {
		return saldoInIcms;
	}

	public void setSaldoInIcms(BigDecimal saldoInIcms) {
		this.saldoInIcms = saldoInIcms;
	}

	public BigDecimal getSomParc() {
		return somParc;
	}

	public void setSomParc(BigDecimal somParc) {
		this.somParc = somParc;
	}

	public BigDecimal getVlTribExp() {
		return vlTribExp;
	}

	public void setVlTribExp(BigDecimal vlTribExp) {
		this.vlTribExp = vlTribExp;
	}

	public BigDecimal getVlTotal() {
		return vlTotal;
	}

	public void setVlTotal(BigDecimal vlTotal) {
		this.vlTotal = vlTotal;
	}

	public String getIndPerSai() {
		return indPerSai;
	}

	public void setIndPerSai(String indPerSai) {
		this.indPerSai = indPerSai;
	}

	public BigDecimal getIcmsAprop() {
		return icmsAprop;
	}

	public void setIcmsAprop(BigDecimal icmsAprop) {
		this.icmsAprop = icmsAprop;
	}

	public BigDecimal getSomIcmsOc() {
		return somIcmsOc;
	}

	public void setSomIcmsOc(BigDecimal somIcmsOc) {
		this.somIcmsOc = somIcmsOc;
	}
}
