/*
 * Holds one E310 record as a register code, an indMovFcpDifal indicator and twenty BigDecimal
 * amounts in two blocks of ten. The Difal block comes first, and the Fcp block repeats the same
 * order of amounts. By position, vlTotDebitosDifal and vlTotCreditosDifal pair with the
 * shorter-named vlTotDebFcp and vlTotCredFcp. Every member is a bare getter or setter, so no
 * balance is computed or checked here. Amounts that were never set stay null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E310 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE310V011Bean extends BaseObject {

	private String reg;
	/**
	 * indMovFcpDifal differs in name from indMovDifal in QueMRegE310Bean. Name-based copying
	 * between the two beans therefore skips it, and it needs an explicit mapping.
	 */
	private String indMovFcpDifal;
	private BigDecimal vlSldCredAntDifal;
	private BigDecimal vlTotDebitosDifal;
	private BigDecimal vlOutDebDifal;
	private BigDecimal vlTotCreditosDifal;
	private BigDecimal vlOutCredDifal;
	private BigDecimal vlSldDevAntDifal;
	private BigDecimal vlDeducoesDifal;
	/**
	 * vlRecolDifal and vlSldCredTransportarDifal have a suffix that the same-position fields of
	 * QueMRegE310Bean (vlRecol, vlSldCredTransportar) lack. They also need explicit mapping when
	 * data moves between the beans.
	 */
	private BigDecimal vlRecolDifal;
	private BigDecimal vlSldCredTransportarDifal;
	/**
	 * debEspDifal closes the Difal block. The Fcp block starts at the next field and repeats the
	 * same ten positions, ending at debEspFcp. A field added to one block usually needs its twin
	 * in the other.
	 */
	private BigDecimal debEspDifal;
	private BigDecimal vlSldCredAntFcp;
	/**
	 * vlTotDebFcp and vlTotCredFcp keep the names used in QueMRegE310Bean, so they do copy by
	 * name. Their place in the declaration order differs: here they are second and fourth in the
	 * Fcp block, while there they are interleaved with Difal fields.
	 */
	private BigDecimal vlTotDebFcp;
	private BigDecimal vlOutDebFcp;
	private BigDecimal vlTotCredFcp;
	private BigDecimal vlOutCredFcp;
	private BigDecimal vlSldDevAntFcp;
	private BigDecimal vlDeducoesFcp;
	/**
	 * Amounts are stored exactly as passed, with no scale or rounding applied, so 2.5 and 2.50
	 * stay distinct. BigDecimal.equals treats those two as different.
	 */
	private BigDecimal vlRecolFcp;
	private BigDecimal vlSldCredTransportarFcp;
	private BigDecimal debEspFcp;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndMovFcpDifal() {
		return indMovFcpDifal;
	}

	public void setIndMovFcpDifal(String indMovFcpDifal) {
		this.indMovFcpDifal = indMovFcpDifal;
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

	public BigDecimal getVlTotCreditosDifal() {
		return vlTotCreditosDifal;
	}

	public void setVlTotCreditosDifal(BigDecimal vlTotCreditosDifal) {
		this.vlTotCreditosDifal = vlTotCreditosDifal;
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

	public BigDecimal getVlRecolDifal() {
		return vlRecolDifal;
	}

	public void setVlRecolDifal(BigDecimal vlRecolDifal) {
		this.vlRecolDifal = vlRecolDifal;
	}

	public BigDecimal getVlSldCredTransportarDifal() {
		return vlSldCredTransportarDifal;
	}

	public void setVlSldCredTransportarDifal(BigDecimal vlSldCredTransportarDifal) {
		this.vlSldCredTransportarDifal = vlSldCredTransportarDifal;
	}

	public BigDecimal getDebEspDifal() {
		return debEspDifal;
	}

	public void setDebEspDifal(BigDecimal debEspDifal) {
		this.debEspDifal = debEspDifal;
	}

	public BigDecimal getVlSldCredAntFcp() {
		return vlSldCredAntFcp;
	}

	public void setVlSldCredAntFcp(BigDecimal vlSldCredAntFcp) {
		this.vlSldCredAntFcp = vlSldCredAntFcp;
	}

	public BigDecimal getVlTotDebFcp() {
		return vlTotDebFcp;
	}

	public void setVlTotDebFcp(BigDecimal vlTotDebFcp) {
		this.vlTotDebFcp = vlTotDebFcp;
	}

	public BigDecimal getVlOutDebFcp() {
		return vlOutDebFcp;
	}

	public void setVlOutDebFcp(BigDecimal vlOutDebFcp) {
		this.vlOutDebFcp = vlOutDebFcp;
	}

	public BigDecimal getVlTotCredFcp() {
		return vlTotCredFcp;
	}

	public void setVlTotCredFcp(BigDecimal vlTotCredFcp) {
		this.vlTotCredFcp = vlTotCredFcp;
	}

	public BigDecimal getVlOutCredFcp() {
		return vlOutCredFcp;
	}

	public void setVlOutCredFcp(BigDecimal vlOutCredFcp) {
		this.vlOutCredFcp = vlOutCredFcp;
	}

	public BigDecimal getVlSldDevAntFcp() {
		return vlSldDevAntFcp;
	}

	public void setVlSldDevAntFcp(BigDecimal vlSldDevAntFcp) {
		this.vlSldDevAntFcp = vlSldDevAntFcp;
	}

	public BigDecimal getVlDeducoesFcp() {
		return vlDeducoesFcp;
	}

	public void setVlDeducoesFcp(BigDecimal vlDeducoesFcp) {
		this.vlDeducoesFcp = vlDeducoesFcp;
	}

	public BigDecimal getVlRecolFcp() {
		return vlRecolFcp;
	}

	public void setVlRecolFcp(BigDecimal vlRecolFcp) {
		this.vlRecolFcp = vlRecolFcp;
	}

	public BigDecimal getVlSldCredTransportarFcp() {
		return vlSldCredTransportarFcp;
	}

	public void setVlSldCredTransportarFcp(BigDecimal vlSldCredTransportarFcp) {
		this.vlSldCredTransportarFcp = vlSldCredTransportarFcp;
	}

	public BigDecimal getDebEspFcp() {
		return debEspFcp;
	}

	public void setDebEspFcp(BigDecimal debEspFcp) {
		this.debEspFcp = debEspFcp;
	}
}
