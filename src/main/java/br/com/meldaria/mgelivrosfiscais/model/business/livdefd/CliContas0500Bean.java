/*
 * Holds an account row as a mutable bean: a text account code, two BigDecimal company codes and a
 * cgc text. The constructor starts each of these four fields non-null, as empty text or zero.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliContas0500Bean extends BaseObject {
	private String ctaCtb;
	private BigDecimal codEmpPlaCta;
	private BigDecimal codEmp;
	private String cgc;

	public CliContas0500Bean() {
		super();
		this.ctaCtb = "";
		this.codEmpPlaCta = BigDecimal.ZERO;
		this.codEmp = BigDecimal.ZERO;
		this.cgc = "";
	}

	public BigDecimal getCodEmpPlaCta() {
		return this.codEmpPlaCta;
	}

	public void setCodEmpPlaCta(BigDecimal codEmpPlaCta) {
		this.codEmpPlaCta = codEmpPlaCta;
	}

	public BigDecimal getCodEmp() {
		return this.codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public String getCgc() {
		return this.cgc;
	}

	public void setCgc(String cgc) {
		this.cgc = cgc;
	}
	public void setCtaCtb(String ctaCtb) {
		this.ctaCtb = ctaCtb;
	}

	public String getCtaCtb() {
		return ctaCtb;
	}

	/**
	 * Writes the same ctaCtb field as setCtaCtb, so getCtaCtb returns whichever of the two setters
	 * was called last.
	 */
	public void setCodCtaCtb(String ctaCtb) {
		this.ctaCtb = ctaCtb;
	}
}
