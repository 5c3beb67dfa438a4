/*
 * Holds one BigDecimal base value, VLRBASE, through a plain setter and getter; the field starts as
 * null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livugers;

import java.math.BigDecimal;

public class queServicoBean {
	private BigDecimal VLRBASE;
	
	public void setVLRBASE(BigDecimal vLRBASE) {
		this.VLRBASE = vLRBASE;
	}
	
	public BigDecimal getVLRBASE() {
		return VLRBASE;
	}
}
