/*
 * Holds one E310 record as a register code, an indMovDifal indicator and twelve BigDecimal
 * amounts. Each one is read and written only through a plain getter and setter, with no check,
 * default or arithmetic. Amounts that were never set stay null rather than zero, so any code that
 * sums or prints them must handle null. QueMRegE310V011Bean carries the same record in 22 fields,
 * split into a Difal block followed by an Fcp block.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E310 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE310Bean extends BaseObject {

	/**
	 * reg is stored as given, and nothing here forces it to hold the record code E310.
	 */
	private String reg;
	/**
	 * indMovDifal is a String, so any value, including null or empty, is accepted as is.
	 */
	private String indMovDifal;
	private BigDecimal vlSldCredAntDifal;
	private BigDecimal vlTotDebitosDifal;
	private BigDecimal vlOutDebDifal;
	/**
	 * vlTotDebFcp sits between Difal debit fields. In QueMRegE310V011Bean the Fcp amounts form
	 * their own block, so the two classes cannot share one field order. A new field belongs at its
	 * layout position, not appended at the end.
	 */
	private BigDecimal vlTotDebFcp;
	private BigDecimal vlTotCreditosDifal;
	private BigDecimal vlTotCredFcp;
	private BigDecimal vlOutCredDifal;
	private BigDecimal vlSldDevAntDifal;
	private BigDecimal vlDeducoesDifal;
	/**
	 * QueMRegE310V011Bean has no property named vlRecol or vlSldCredTransportar, nor one named
	 * indMovDifal. A copy between the two beans by matching property names leaves these three
	 * unset.
	 */
	private BigDecimal vlRecol;
	private BigDecimal vlSldCredTransportar;
	private BigDecimal debEspDifal;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndMovDifal() {
		return indMovDifal;
	}

	public void setIndMovDifal(String indMovDifal) {
		this.indMovDifal = indMovDifal;
	}

	public BigDecimal getVlSldCredAntDifal() {
		return vlSldCredAntDifal;
	}

	public void setVlSldCredAntDifal(BigDecimal vlSldCredAntDifal) {
		this.vlSldCredAntDifal = vlSldCredAntDifal;
	}

	public BigDecimal getVlTotDebitosDifal() {
		return vlTotDebitosDifal;
	}

	public void setVlTotDebitosDifal(BigDecimal vlTotDebitosDifal) {
		this.vlTotDebitosDifal = vlTotDebitosDifal;
	}

	public BigDecimal getVlOutDebDifal() {
		return vlOutDebDifal;
	}

	public void setVlOutDebDifal(BigDecimal vlOutDebDifal) {
		this.vlOutDebDifal = vlOutDebDifal;
	}

	public BigDecimal getVlTotDebFcp() {
		return vlTotDebFcp;
	}

	public void setVlTotDebFcp(BigDecimal vlTotDebFcp) {
		this.vlTotDebFcp = vlTotDebFcp;
	}

	public BigDecimal getVlTotCreditosDifal() {
		return vlTotCreditosDifal;
	}

	public void setVlTotCreditosDifal(BigDecimal vlTotCreditosDifal) {
		this.vlTotCreditosDifal = vlTotCreditosDifal;
	}

	public BigDecimal getVlTotCredFcp() {
		return vlTotCredFcp;
	}

	public void setVlTotCredFcp(BigDecimal vlTotCredFcp) {
		this.vlTotCredFcp = vlTotCredFcp;
	}

	public BigDecimal getVlOutCredDifal() {
		return vlOutCredDifal;
	}

	public void setVlOutCredDifal(BigDecimal vlOutCredDifal) {
		this.vlOutCredDifal = vlOutCredDifal;
	}

	public BigDecimal getVlSldDevAntDifal() {
		return vlSldDevAntDifal;
	}

	public void setVlSldDevAntDifal(BigDecimal vlSldDevAntDifal) {
		this.vlSldDevAntDifal = vlSldDevAntDifal;
	}

	public BigDecimal getVlDeducoesDifal() {
		return vlDeducoesDifal;
	}

	public void setVlDeducoesDifal(BigDecimal vlDeducoesDifal) {
		this.vlDeducoesDifal = vlDeducoesDifal;
	}

	public BigDecimal getVlRecol() {
		return vlRecol;
	}

	public void setVlRecol(BigDecimal vlRecol) {
		this.vlRecol = vlRecol;
	}

	public BigDecimal getVlSldCredTransportar() {
		return vlSldCredTransportar;
	}

	public void setVlSldCredTransportar(BigDecimal vlSldCredTransportar) {
		this.vlSldCredTransportar = vlSldCredTransportar;
	}

	public BigDecimal getDebEspDifal() {
		return debEspDifal;
	}

	public void setDebEspDifal(BigDecimal debEspDifal) {
		this.debEspDifal = debEspDifal;
	}
}
