/*
 * Holds one period's totals as a plain value bean: a String record tag and twelve BigDecimal
 * amounts, each with its own getter and setter. Nothing here computes, checks or relates the
 * amounts, so the debit, credit and balance figures agree with one another only if the code
 * filling the bean makes them agree. An amount that was never set reads null, not zero, and any
 * caller that adds or prints these values has to handle that.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1920 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1920Bean extends BaseObject {

	/**
	 * Record tag stored as given; no setter checks that it names this record.
	 */
	private String reg;
	/**
	 * Each amount keeps the exact BigDecimal the caller passed, scale included, because no setter
	 * rescales or rounds.
	 */
	private BigDecimal vlTotTransfDebitosOa;
	private BigDecimal vlTotAjDebitosOa;
	private BigDecimal vlEstornosCredOa;
	private BigDecimal vlTotTransfCreditosOa;
	private BigDecimal vlTotAjCreditosOa;
	private BigDecimal vlEstornosDebOa;
	private BigDecimal vlSldCredorAntOa;
	private BigDecimal vlSldApuradoOa;
	private BigDecimal vlTotDed;
	private BigDecimal vlIcmsRecolherOa;
	private BigDecimal vlSldCredorTranspOa;
	/**
	 * This is the only field spelled with a capital OA, so its accessors are getDebEspOA and
	 * setDebEspOA, and any lookup by property name must use that exact casing.
	 */
	private BigDecimal debEspOA;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlTotTransfDebitosOa() {
		return vlTotTransfDebitosOa;
	}

	public void setVlTotTransfDebitosOa(BigDecimal vlTotTransfDebitosOa) {
		this.vlTotTransfDebitosOa = vlTotTransfDebitosOa;
	}

	public BigDecimal getVlTotAjDebitosOa() {
		return vlTotAjDebitosOa;
	}

	public void setVlTotAjDebitosOa(BigDecimal vlTotAjDebitosOa) {
		this.vlTotAjDebitosOa = vlTotAjDebitosOa;
	}

	public BigDecimal getVlEstornosCredOa() {
		return vlEstornosCredOa;
	}

	public void setVlEstornosCredOa(BigDecimal vlEstornosCredOa) {
		this.vlEstornosCredOa = vlEstornosCredOa;
	}

	public BigDecimal getVlTotTransfCreditosOa() {
		return vlTotTransfCreditosOa;
	}

	public void setVlTotTransfCreditosOa(BigDecimal vlTotTransfCreditosOa) {
		this.vlTotTransfCreditosOa = vlTotTransfCreditosOa;
	}

	public BigDecimal getVlTotAjCreditosOa() {
		return vlTotAjCreditosOa;
	}

	public void setVlTotAjCreditosOa(BigDecimal vlTotAjCreditosOa) {
		this.vlTotAjCreditosOa = vlTotAjCreditosOa;
	}

	public BigDecimal getVlEstornosDebOa() {
		return vlEstornosDebOa;
	}

	public void setVlEstornosDebOa(BigDecimal vlEstornosDebOa) {
		this.vlEstornosDebOa = vlEstornosDebOa;
	}

	public BigDecimal getVlSldCredorAntOa() {
		return vlSldCredorAntOa;
	}

	public void setVlSldCredorAntOa(BigDecimal vlSldCredorAntOa) {
		this.vlSldCredorAntOa = vlSldCredorAntOa;
	}

	public BigDecimal getVlSldApuradoOa() {
		return vlSldApuradoOa;
	}

	public void setVlSldApuradoOa(BigDecimal vlSldApuradoOa) {
		this.vlSldApuradoOa = vlSldApuradoOa;
	}

	public BigDecimal getVlTotDed() {
		return vlTotDed;
	}

	public void setVlTotDed(BigDecimal vlTotDed) {
		this.vlTotDed = vlTotDed;
	}

	public BigDecimal getVlIcmsRecolherOa() {
		return vlIcmsRecolherOa;
	}

	public void setVlIcmsRecolherOa(BigDecimal vlIcmsRecolherOa) {
		this.vlIcmsRecolherOa = vlIcmsRecolherOa;
	}

	public BigDecimal getVlSldCredorTranspOa() {
		return vlSldCredorTranspOa;
	}

	public void setVlSldCredorTranspOa(BigDecimal vlSldCredorTranspOa) {
		this.vlSldCredorTranspOa = vlSldCredorTranspOa;
	}

	public BigDecimal getDebEspOA() {
		return debEspOA;
	}

	/**
	 * Stores the reference as given; null is accepted and is later returned by getDebEspOA.
	 */
	public void setDebEspOA(BigDecimal debEspOA) {
		this.debEspOA = debEspOA;
	}
}
