/*
 * Holds one C499 row in plain fields, read and written through accessor pairs that store and
 * return values unchanged. The process number and indicator are text, nuProcesso holds the process
 * key as a BigDecimal starting at zero, and CHAVE is a String key like those of the C491 and C495
 * beans.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C499: the process that backs a C490. nuProcesso, the process key, is not written.
 */
public class queMRegC499Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String indProc = "";

	// ocultos
	private BigDecimal nuProcesso = BigDecimal.ZERO;
	private String CHAVE = "";
	private boolean NUPROCESSOVisible = false;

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

	public BigDecimal getNuProcesso() {
		return this.nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
