/*
 * Holds one record's fifteen values as plain mutable state: one String and fourteen BigDecimal
 * fields, each stored unchanged by its setter and returned by its getter. No field is computed
 * from another, so every amount must be worked out before it is set, and any unset amount reads as
 * null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E110 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE110Bean extends BaseObject {

	/**
	 * Set by the caller like every other field; the class puts no record code in it, so it reads
	 * null until set.
	 */
	private String reg;
	private BigDecimal vlTotDebitos;
	private BigDecimal vlAjDebitos;
	private BigDecimal vlTotAjDebitos;
	private BigDecimal vlEstornosCred;
	private BigDecimal vlTotCreditos;
	private BigDecimal vlAjCreditos;
	private BigDecimal vlTotAjCreditos;
	private BigDecimal vlEstornosDeb;
	private BigDecimal vlSldCredorAnt;
	/**
	 * Stored as given; setting vlTotDebitos or vlTotCreditos does not update it.
	 */
	private BigDecimal vlSldApurado;
	private BigDecimal vlTotDed;
	private BigDecimal vlIcmsRecolher;
	private BigDecimal vlSldCredorTransportar;
	private BigDecimal debEsp;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlTotDebitos() {
		return vlTotDebitos;
	}

	public void setVlTotDebitos(BigDecimal vlTotDebitos) {
		this.vlTotDebitos = vlTotDebitos;
	}

	public BigDecimal getVlAjDebitos() {
		return vlAjDebitos;
	}

	public void setVlAjDebitos(BigDecimal vlAjDebitos) {
		this.vlAjDebitos = vlAjDebitos;
	}

	public BigDecimal getVlTotAjDebitos() {
		return vlTotAjDebitos;
	}

	public void setVlTotAjDebitos(BigDecimal vlTotAjDebitos) {
		this.vlTotAjDebitos = vlTotAjDebitos;
	}

	public BigDecimal getVlEstornosCred() {
		return vlEstornosCred;
	}

	public void setVlEstornosCred(BigDecimal vlEstornosCred) {
		this.vlEstornosCred = vlEstornosCred;
	}

	public BigDecimal getVlTotCreditos() {
		return vlTotCreditos;
	}

	public void setVlTotCreditos(BigDecimal vlTotCreditos) {
		this.vlTotCreditos = vlTotCreditos;
	}

	public BigDecimal getVlAjCreditos() {
		return vlAjCreditos;
	}

	public void setVlAjCreditos(BigDecimal vlAjCreditos) {
		this.vlAjCreditos = vlAjCreditos;
	}

	public BigDecimal getVlTotAjCreditos() {
		return vlTotAjCreditos;
	}

	public void setVlTotAjCreditos(BigDecimal vlTotAjCreditos) {
		this.vlTotAjCreditos = vlTotAjCreditos;
	}

	public BigDecimal getVlEstornosDeb() {
		return vlEstornosDeb;
	}

	public void setVlEstornosDeb(BigDecimal vlEstornosDeb) {
		this.vlEstornosDeb = vlEstornosDeb;
	}

	public BigDecimal getVlSldCredorAnt() {
		return vlSldCredorAnt;
	}

	public void setVlSldCredorAnt(BigDecimal vlSldCredorAnt) {
		this.vlSldCredorAnt = vlSldCredorAnt;
	}

	public BigDecimal getVlSldApurado() {
		return vlSldApurado;
	}

	/**
	 * Keeps the reference and its scale, so 10.50 comes back as 10.50, not 10.5; two amounts equal
	 * in value but not in scale are unequal under BigDecimal.equals.
	 */
	public void setVlSldApurado(BigDecimal vlSldApurado) {
		this.vlSldApurado = vlSldApurado;
	}

	public BigDecimal getVlTotDed() {
		return vlTotDed;
	}

	public void setVlTotDed(BigDecimal vlTotDed) {
		this.vlTotDed = vlTotDed;
	}

	public BigDecimal getVlIcmsRecolher() {
		return vlIcmsRecolher;
	}

	/**
	 * Nothing checks the sign, so a negative amount is stored as is.
	 */
	public void setVlIcmsRecolher(BigDecimal vlIcmsRecolher) {
		this.vlIcmsRecolher = vlIcmsRecolher;
	}

	public BigDecimal getVlSldCredorTransportar() {
		return vlSldCredorTransportar;
	}

	public void setVlSldCredorTransportar(BigDecimal vlSldCredorTransportar) {
		this.vlSldCredorTransportar = vlSldCredorTransportar;
	}

	public BigDecimal getDebEsp() {
		return debEsp;
	}

	/**
	 * Accepts null, which clears the amount back to its unset state.
	 */
	public void setDebEsp(BigDecimal debEsp) {
		this.debEsp = debEsp;
	}
}
