/*
 * Holds one D111 row as three text fields and a BigDecimal key, all defaulting to empty text or
 * ZERO, with plain getters and setters and no equality override of its own.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegD111Bean extends BaseObject {

	private String reg;
	
	private String numProc;
	private String indProc;
	
	private BigDecimal CHAVE;
	
	public queMRegD111Bean() {
		reg = "";
		numProc = "";
		indProc = "";
		CHAVE = BigDecimal.ZERO;
	}
	
	public void setReg(String value) {
		reg = value;
	}
	public String getReg() {
		return reg;
	}

	public void setNumProc(String value) {
		numProc = value;
	}
	public String getNumProc() {
		return numProc;
	}
	
	public void setIndProc(String value) {
		indProc = value;
	}
	public String getIndProc() {
		return indProc;
	}
	
	public void setChave(BigDecimal value) {
		CHAVE = value;
	}
	public BigDecimal getChave() {
		return CHAVE;
	}
	
}
