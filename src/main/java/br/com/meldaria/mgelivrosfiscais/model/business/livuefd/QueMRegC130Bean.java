/*
 * Holds four BigDecimal service amounts as working values, each with a plain getter and setter and
 * no record tag field. Nothing is summed or checked here. Every amount reads null until set, so
 * code that adds them must handle null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Working values of the C130 records, gathered before the lines are written; not written as a line
 * itself.
 */
public class QueMRegC130Bean extends BaseObject {

	private BigDecimal vlServNt;
	private BigDecimal vlBcIssqn;
	private BigDecimal vlIssqn;
	private BigDecimal vlBcIrrf;

	public BigDecimal getVlServNt() {
		return vlServNt;
	}

	public void setVlServNt(BigDecimal vlServNt) {
		this.vlServNt = vlServNt;
	}

	public BigDecimal getVlBcIssqn() {
		return vlBcIssqn;
	}

	public void setVlBcIssqn(BigDecimal vlBcIssqn) {
		this.vlBcIssqn = vlBcIssqn;
	}

	public BigDecimal getVlIssqn() {
		return vlIssqn;
	}

	public void setVlIssqn(BigDecimal vlIssqn) {
		this.vlIssqn = vlIssqn;
	}

	public BigDecimal getVlBcIrrf() {
		return vlBcIrrf;
	}

	public void setVlBcIrrf(BigDecimal vlBcIrrf) {
		this.vlBcIrrf = vlBcIrrf;
	}
}
