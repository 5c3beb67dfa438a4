/*
 * Holds three text fields behind plain getters and setters. Each starts empty, each setter stores
 * whatever it gets, null included, and the class has no key field and no ordering of its own.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Register F111: the process that backs an F100.
 */
public class queMRegF111Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String indProc = "";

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
}
