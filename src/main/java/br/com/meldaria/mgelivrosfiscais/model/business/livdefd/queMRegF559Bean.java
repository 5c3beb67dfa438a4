/*
 * Holds three text fields for a process plus, under the ocultos marker, fields matching a parent
 * line's CSTs, rates, model, CFOP and account, and a numeric nuProcesso. Every field has a getter
 * and setter that store the value unchanged; text starts empty and numbers start at
 * BigDecimal.ZERO. A boolean flag sits beside each hidden field, all starting false, with no
 * accessor in this class.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register F559: the process that backs an F550. The F550 key fields and nuProcesso are not written.
 */
public class queMRegF559Bean extends BaseObject {

	private String reg = "";
	private String numProc = "";
	private String indProc = "";

	// ocultos
	private String cstPis = "";
	private String cstCofins = "";
	/**
	 * The rates are BigDecimal and keep the scale they are given, so 1.65 and 1.6500 are equal by
	 * compareTo but not by equals.
	 */
	private BigDecimal aliqPis = BigDecimal.ZERO;
	private BigDecimal aliqCofins = BigDecimal.ZERO;
	/**
	 * These are named codModDoc and cfop here but codMod and cFOP in the F550 bean, so values
	 * copied between the two must be mapped field by field.
	 */
	private String codModDoc = "";
	private String cfop = "";
	private String codCta = "";
	private BigDecimal nuProcesso = BigDecimal.ZERO;
	/**
	 * All eight flags start false, and no method of this class changes them, so each instance
	 * keeps them false.
	 */
	private boolean CSTPISVisible = false;
	private boolean CSTCOFINSVisible = false;
	private boolean ALIQPISVisible = false;
	private boolean ALIQCOFINSVisible = false;
	private boolean CODMODDOCVisible = false;
	private boolean CFOPVisible = false;
	private boolean CODCTAVisible = false;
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

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public BigDecimal getAliqPis() {
		return this.aliqPis;
	}

	public void setAliqPis(BigDecimal aliqPis) {
		this.aliqPis = aliqPis;
	}

	public BigDecimal getAliqCofins() {
		return this.aliqCofins;
	}

	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public String getCodModDoc() {
		return this.codModDoc;
	}

	public void setCodModDoc(String codModDoc) {
		this.codModDoc = codModDoc;
	}

	public String getCfop() {
		return this.cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public BigDecimal getNuProcesso() {
		return this.nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}
}
