/*
 * Holds one row of register 1900 as plain values: each field starts as an empty string,
 * BigDecimal.ZERO or 0, and each is reached only through its own getter and setter pair. Nothing
 * is computed or checked here, so grouping, totals and the document count arrive already formed
 * from whatever fills the bean.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register 1900: documents issued in the period, grouped by document, situation, CST, CFOP and account.
 */
public class queMReg1900Bean extends BaseObject {

	private String reg = "";
	private String cnpj = "";
	private String codMod = "";
	private String ser = "";
	private String subSer = "";
	private String codSit = "";
	/**
	 * Starts at BigDecimal.ZERO so a row with no amount set reads as zero, not null; the setter
	 * stores whatever it is given, null included.
	 */
	private BigDecimal vlTotRec = BigDecimal.ZERO;
	/**
	 * A primitive long, so it can never be null and reads 0 for a group whose count was never set.
	 */
	private long quantDoc = 0;
	private String cstPis = "";
	private String cstCofins = "";
	private String cFOP = "";
	private String infoCompl = "";
	private String codCta = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCnpj() {
		return this.cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getSer() {
		return this.ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSubSer() {
		return this.subSer;
	}

	public void setSubSer(String subSer) {
		this.subSer = subSer;
	}

	public String getCodSit() {
		return this.codSit;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}

	public BigDecimal getVlTotRec() {
		return this.vlTotRec;
	}

	public void setVlTotRec(BigDecimal vlTotRec) {
		this.vlTotRec = vlTotRec;
	}

	public long getQuantDoc() {
		return this.quantDoc;
	}

	public void setQuantDoc(long quantDoc) {
		this.quantDoc = quantDoc;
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

	/**
	 * The accessors keep the field's own casing, getcFOP and setcFOP, rather than getCFOP.
	 */
	public String getcFOP() {
		return this.cFOP;
	}

	public void setcFOP(String cFOP) {
		this.cFOP = cFOP;
	}

	public String getInfoCompl() {
		return this.infoCompl;
	}

	public void setInfoCompl(String infoCompl) {
		this.infoCompl = infoCompl;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
}
