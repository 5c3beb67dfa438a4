/*
 * Holds one D209 row: the process number and indicator, plus the D200 fields and the process key
 * kept alongside them. All values pass unchanged through accessor pairs, with text starting empty
 * and nuProcesso starting at BigDecimal.ZERO.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register D209: the process that backs a D200. The D200 fields it keeps and nuProcesso are not written.
 */
public class queMRegD209Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String indProc = "";

	// ocultos
	private String codMod = "";
	/**
	 * codSit, ser, cfop and dtRef are plain strings with no format checks, so dtRef holds a date
	 * only in whatever form the caller sets.
	 */
	private String codSit = "";
	private String ser = "";
	private String cfop = "";
	private String dtRef = "";
	/**
	 * Starts at BigDecimal.ZERO so an unset key reads as zero; setNuProcesso stores its argument
	 * as is.
	 */
	private BigDecimal nuProcesso = BigDecimal.ZERO;
	/**
	 * One flag per hidden field, from CODMODVisible to NUPROCESSOVisible, each starting false.
	 */
	private boolean CODMODVisible = false;
	private boolean CODSITVisible = false;
	private boolean SERVisible = false;
	private boolean CFOPVisible = false;
	private boolean DTREFVisible = false;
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

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getCodSit() {
		return this.codSit;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}

	public String getSer() {
		return this.ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getCfop() {
		return this.cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getDtRef() {
		return this.dtRef;
	}

	public void setDtRef(String dtRef) {
		this.dtRef = dtRef;
	}

	public BigDecimal getNuProcesso() {
		return this.nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}
}
