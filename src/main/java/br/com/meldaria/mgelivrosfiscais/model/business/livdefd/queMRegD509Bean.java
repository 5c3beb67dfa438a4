/*
 * A mutable holder for three text fields and a numeric key, each behind a plain getter and setter
 * with no checks. Text starts empty and the key starts at BigDecimal.ZERO, so a new instance
 * returns no null until a setter is handed one.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register D509: the process that backs a D500.
 */
public class queMRegD509Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String indProc = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getNumProc() {
		return this.numProc;
	}

	public void setNumProc(String numProc) {
		this.numProc = numProc;
	}

	public String getIndProc() {
		return this.indProc;
	}

	public void setIndProc(String indProc) {
		this.indProc = indProc;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}
}
