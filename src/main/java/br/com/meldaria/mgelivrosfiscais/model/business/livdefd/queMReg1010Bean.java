/*
 * Carries one 1010 row as seven text properties that are only stored and returned. Each starts as
 * "", so getters return non-null values until a setter passes null, and BaseObject's reflective
 * equality compares all seven by their exact characters.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Register 1010: a lawsuit (judicial process) the company takes part in.
 */
public class queMReg1010Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String idSecJud = "";
	private String idVara = "";
	private String indNatAcao = "";
	private String descDecJud = "";
	/**
	 * The sentence date is text, so the bean neither parses it nor checks its format.
	 */
	private String dtSentJud = "";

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

	public String getIdSecJud() {
		return this.idSecJud;
	}

	public void setIdSecJud(String idSecJud) {
		this.idSecJud = idSecJud;
	}

	public String getIdVara() {
		return this.idVara;
	}

	public void setIdVara(String idVara) {
		this.idVara = idVara;
	}

	public String getIndNatAcao() {
		return this.indNatAcao;
	}

	public void setIndNatAcao(String indNatAcao) {
		this.indNatAcao = indNatAcao;
	}

	public String getDescDecJud() {
		return this.descDecJud;
	}

	public void setDescDecJud(String descDecJud) {
		this.descDecJud = descDecJud;
	}

	public String getDtSentJud() {
		return this.dtSentJud;
	}

	public void setDtSentJud(String dtSentJud) {
		this.dtSentJud = dtSentJud;
	}
}
