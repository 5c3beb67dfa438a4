/*
 * Carries a partner code and a situation value as BigDecimal fields. Both start at
 * BigDecimal.ZERO, so a bean read before any setter call returns zero rather than null. The
 * setters store whatever they are given, including null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import java.math.BigDecimal;

public class MemCliParcBean {
	private BigDecimal CODPARC = BigDecimal.ZERO;
	private BigDecimal SITUACAO = BigDecimal.ZERO;
	
	public void setCODPARC(BigDecimal cODPARC) {
		this.CODPARC = cODPARC;
	}
	public BigDecimal getCODPARC() {
		return this.CODPARC;
	}
	
	public void setSITUACAO(BigDecimal sITUACAO) {
		this.SITUACAO = sITUACAO;
	}

	public BigDecimal getSITUACAO() {
		return SITUACAO;
	}
	
	
}
