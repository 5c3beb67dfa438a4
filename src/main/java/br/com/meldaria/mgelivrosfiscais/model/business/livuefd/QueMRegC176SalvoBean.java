/*
 * Stores working values for one C176 record through plain getters and setters, numeric where
 * QueMRegC176Bean holds the same names as text.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Working values of the C176 records, gathered before the lines are written; not written as a line
 * itself.
 */
public class QueMRegC176SalvoBean extends BaseObject {

	private long numDocUltE;
	private String codModUltE;
	private String serUltE;
	private String dtUltE;
	private String codPartUltE;
	/**
	 * quantUltE, vlUnitUltE and vlUnitBcSt are BigDecimal, so arithmetic can run on them directly;
	 * QueMRegC176Bean holds them as Strings, so each must be turned into text when copied there.
	 */
	private BigDecimal quantUltE;
	private BigDecimal vlUnitUltE;
	private BigDecimal vlUnitBcSt;
	/**
	 * codProd is a long and reads 0 when never set, while codParc is a BigDecimal and reads null,
	 * so the two need different tests for "unset".
	 */
	private long codProd;
	private BigDecimal codParc;
	private String codDa;
	private String numDa;
	/**
	 * Of the QueMRegC176Bean fields after vlUnitBcSt, only chaveNfeUltE, codDa and numDa are kept
	 * here; the rate and retention fields have no counterpart.
	 */
	private String chaveNfeUltE;

	public long getNumDocUltE() {
		return numDocUltE;
	}

	public void setNumDocUltE(long numDocUltE) {
		this.numDocUltE = numDocUltE;
	}

	public String getCodModUltE() {
		return codModUltE;
	}

	public void setCodModUltE(String codModUltE) {
		this.codModUltE = codModUltE;
	}

	public String getSerUltE() {
		return serUltE;
	}

	public void setSerUltE(String serUltE) {
		this.serUltE = serUltE;
	}

	public String getDtUltE() {
		return dtUltE;
	}

	public void setDtUltE(String dtUltE) {
		this.dtUltE = dtUltE;
	}

	public String getCodPartUltE() {
		return codPartUltE;
	}

	public void setCodPartUltE(String codPartUltE) {
		this.codPartUltE = codPartUltE;
	}

	public BigDecimal getQuantUltE() {
		return quantUltE;
	}

	public void setQuantUltE(BigDecimal quantUltE) {
		this.quantUltE = quantUltE;
	}

	public BigDecimal getVlUnitUltE() {
		return vlUnitUltE;
	}

	public void setVlUnitUltE(BigDecimal vlUnitUltE) {
		this.vlUnitUltE = vlUnitUltE;
	}

	public BigDecimal getVlUnitBcSt() {
		return vlUnitBcSt;
	}

	public void setVlUnitBcSt(BigDecimal vlUnitBcSt) {
		this.vlUnitBcSt = vlUnitBcSt;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public String getCodDa() {
		return codDa;
	}

	public void setCodDa(String codDa) {
		this.codDa = codDa;
	}

	public String getNumDa() {
		return numDa;
	}

	public void setNumDa(String numDa) {
		this.numDa = numDa;
	}

	public String getChaveNfeUltE() {
		return chaveNfeUltE;
	}

	public void setChaveNfeUltE(String chaveNfeUltE) {
		this.chaveNfeUltE = chaveNfeUltE;
	}
}
