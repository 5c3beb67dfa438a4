/*
 * Holds one C198 row, the process number and its indicator plus the CHAVE string that ties it to
 * its C190, in plain fields that start empty and are read and written unchanged through accessor
 * pairs.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Register C198: the process that backs a C190.
 */
public class queMRegC198Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String indProc = "";
	private String CHAVE = "";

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

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
