/*
 * Holds register, numProc and indProc text under a BigDecimal key that defaults to ZERO. Accessors
 * just read and write fields, and the class declares no equals or hashCode.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC509Bean extends BaseObject {
	private String reg = "";
	private String numProc = "";
	private String indProc = "";
	/**
	 * The key is numeric, as in the C500 to C505 beans, rather than the string key used in C188.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return reg;
	}

	public void setNumProc(String numProc) {
		this.numProc = numProc;
	}

	public String getNumProc() {
		return numProc;
	}

	public void setIndProc(String indProc) {
		this.indProc = indProc;
	}

	public String getIndProc() {
		return indProc;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}

	public BigDecimal getChave() {
		return CHAVE;
	}
}
