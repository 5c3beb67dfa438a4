/*
 * Holds one row of values with a getter and setter for each data field. Unlike the other rows, the
 * data fields have no initializer, so every getter returns null until its setter is called. The
 * four boolean flags have getters only, and no code in this class assigns them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegP199Bean extends BaseObject {

	private String		reg;
	private String		numProc;
	/**
	 * The capitalised field is read and written only through getIndProc and setIndProc.
	 */
	private String		IndProc;
	private String		codAtivEcon;
	/**
	 * Left null when never set, so callers doing arithmetic on aliqCont must handle null rather
	 * than zero.
	 */
	private BigDecimal	aliqCont;
	private String		codCta;
	private BigDecimal	nuProcesso;
	   
	//ocultos
	private boolean     CODATIVECONVisible   = false;
	private boolean     ALIQCONTVisible      = false;
	private boolean     CODCTAVisible        = false;
	private boolean     NUPROCESSOVisible    = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getNumProc() {
		return numProc;
	}

	public void setNumProc(String numProc) {
		this.numProc = numProc;
	}

	public String getIndProc() {
		return IndProc;
	}

	/**
	 * The parameter name differs from the field only in case, so the assignment needs no this
	 * prefix.
	 */
	public void setIndProc(String indProc) {
		IndProc = indProc;
	}

	public String getCodAtivEcon() {
		return codAtivEcon;
	}

	public void setCodAtivEcon(String codAtivEcon) {
		this.codAtivEcon = codAtivEcon;
	}

	public BigDecimal getAliqCont() {
		return aliqCont;
	}

	public void setAliqCont(BigDecimal aliqCont) {
		this.aliqCont = aliqCont;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public BigDecimal getNuProcesso() {
		return nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}

	public boolean isCODATIVECONVisible() {
		return CODATIVECONVisible;
	}

	public boolean isALIQCONTVisible() {
		return ALIQCONTVisible;
	}

	public boolean isCODCTAVisible() {
		return CODCTAVisible;
	}

	public boolean isNUPROCESSOVisible() {
		return NUPROCESSOVisible;
	}
	   
	    
	  
}
