/*
 * Holds a row with register, numProc, indProc, a string key and a numeric nuProcesso. It builds a
 * combined text key from the string key and nuProcesso.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC188Bean extends BaseObject {

	private String REG = "";
	private String numProc = "";
	private String indProc = "";
	private String CHAVE = "";
	/**
	 * Unlike the other fields, nuProcesso has no default and stays null until setNuProcesso is
	 * called.
	 */
	private BigDecimal nuProcesso;
	private boolean CHAVEVisible = false;
	private boolean NUPROCESSOVisible = false;

	public String getReg() {
		return REG;
	}

	public void setReg(String reg) {
		REG = reg;
	}

	public String getNumProc() {
		return numProc;
	}

	public void setNumProc(String numProc) {
		this.numProc = numProc;
	}

	public String getIndProc() {
		return indProc;
	}

	public void setIndProc(String indProc) {
		this.indProc = indProc;
	}

	public String getChave() {
		return CHAVE;
	}

	public void setChave(String chave) {
		CHAVE = chave;
	}

	public BigDecimal getNuProcesso() {
		return nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}

	public boolean isCHAVEVisible() {
		return CHAVEVisible;
	}

	public boolean isNUPROCESSOVisible() {
		return NUPROCESSOVisible;
	}

	/**
	 * Joins CHAVE and nuProcesso with a hyphen when both are non-null; otherwise it returns an
	 * empty string. For example, CHAVE "A1" and nuProcesso 42 give "A1-42". The number is rendered
	 * through BigDecimal.toString, so 42.00 gives "A1-42.00".
	 */
	public String getChaveNumProc() {
		String result = "";
		if (CHAVE != null && nuProcesso != null)
			result = CHAVE + "-" + nuProcesso;

		return result;
	}
}
