/*
 * Holds one C199 import row in plain fields filled through setters, with no checks or derived
 * values. The PIS and COFINS paid on import are separate BigDecimal fields starting at zero, and
 * CHAVE is a String like the key of the C190 it belongs to.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C199: import document of a C190.
 */
public class queMRegC199Bean extends BaseObject {

	private String reg = "";
	private String codDocImp = "";
	private String numDocImp = "";
	private BigDecimal vlrPisImp = BigDecimal.ZERO;
	private BigDecimal vlrCofinsImp = BigDecimal.ZERO;
	/**
	 * Starts as an empty string, so an unset numAcdraw reads as empty rather than null;
	 * setNumAcdraw stores any value given.
	 */
	private String numAcdraw = "";
	private String CHAVE = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodDocImp() {
		return this.codDocImp;
	}

	public void setCodDocImp(String codDocImp) {
		this.codDocImp = codDocImp;
	}

	public String getNumDocImp() {
		return this.numDocImp;
	}

	public void setNumDocImp(String numDocImp) {
		this.numDocImp = numDocImp;
	}

	public BigDecimal getVlrPisImp() {
		return this.vlrPisImp;
	}

	public void setVlrPisImp(BigDecimal vlrPisImp) {
		this.vlrPisImp = vlrPisImp;
	}

	public BigDecimal getVlrCofinsImp() {
		return this.vlrCofinsImp;
	}

	public void setVlrCofinsImp(BigDecimal vlrCofinsImp) {
		this.vlrCofinsImp = vlrCofinsImp;
	}

	public String getNumAcdraw() {
		return this.numAcdraw;
	}

	public void setNumAcdraw(String numAcdraw) {
		this.numAcdraw = numAcdraw;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
