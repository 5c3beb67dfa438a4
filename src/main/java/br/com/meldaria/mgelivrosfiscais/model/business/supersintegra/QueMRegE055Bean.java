/*
 * Mutable bean extending BaseObject for the E055 values, with a plain getter and setter per field
 * and no logic between them. Amounts default to BigDecimal.ZERO and REG defaults to empty text.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE055Bean extends BaseObject {

	private String REG = "";
	/**
	 * CFOP and ALIQ_ICMS are public, so they can be assigned directly as well as through their
	 * setters. Both routes write the same field.
	 */
	public BigDecimal CFOP = BigDecimal.ZERO;
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	public BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS = BigDecimal.ZERO;
	private BigDecimal CHAVE = BigDecimal.ZERO;

	/**
	 * CFOPDecimais is a primitive int that starts at 0 and cannot be null. Nothing here applies it
	 * to CFOP, so setting one leaves the other unchanged; for example, a CFOP of 1234.5 stays
	 * 1234.5 after setCFOPDecimais(0).
	 */
	private int CFOPDecimais = 0;

	public String getREG() {
		return this.REG;
	}

	public void setREG(final String reg) {
		this.REG = reg;
	}

	public BigDecimal getCFOP() {
		return this.CFOP;
	}

	public void setCFOP(final BigDecimal cfop) {
		this.CFOP = cfop;
	}

	public BigDecimal getVL_CONT() {
		return this.VL_CONT;
	}

	public void setVL_CONT(final BigDecimal vlCont) {
		this.VL_CONT = vlCont;
	}

	public BigDecimal getVL_BC_ICMS() {
		return this.VL_BC_ICMS;
	}

	public void setVL_BC_ICMS(final BigDecimal vlBcIcms) {
		this.VL_BC_ICMS = vlBcIcms;
	}

	public BigDecimal getALIQ_ICMS() {
		return this.ALIQ_ICMS;
	}

	public void setALIQ_ICMS(final BigDecimal aliqIcms) {
		this.ALIQ_ICMS = aliqIcms;
	}

	public BigDecimal getVL_ICMS() {
		return this.VL_ICMS;
	}

	public void setVL_ICMS(final BigDecimal vlIcms) {
		this.VL_ICMS = vlIcms;
	}

	public BigDecimal getVL_ISNT_ICMS() {
		return this.VL_ISNT_ICMS;
	}

	public void setVL_ISNT_ICMS(final BigDecimal vlIsntIcms) {
		this.VL_ISNT_ICMS = vlIsntIcms;
	}

	public BigDecimal getVL_OUT_ICMS() {
		return this.VL_OUT_ICMS;
	}

	public void setVL_OUT_ICMS(final BigDecimal vlOutIcms) {
		this.VL_OUT_ICMS = vlOutIcms;
	}

	public BigDecimal getCHAVE() {
		return this.CHAVE;
	}

	public void setCHAVE(final BigDecimal chave) {
		this.CHAVE = chave;
	}

	public int getCFOPDecimais() {
		return this.CFOPDecimais;
	}

	public void setCFOPDecimais(final int cfopDecimais) {
		this.CFOPDecimais = cfopDecimais;
	}
}
