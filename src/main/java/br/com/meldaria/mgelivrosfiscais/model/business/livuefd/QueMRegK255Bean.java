/*
 * Holds one row of values as mutable fields over BaseObject, with paired getters and setters.
 * Nothing is computed here: each getter returns its field as stored, and each setter overwrites it
 * without checks, so setting null replaces the non-null defaults below.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegK255Bean extends BaseObject {

	/**
	 * String fields start empty rather than null, so a read before any set returns "".
	 */
	private String reg = "";
	private String dtCons = "";
	private String codItem = "";
	/**
	 * Starts at BigDecimal.ZERO; the scale of qtd is not tied to QTDDecimais, which is kept
	 * separately.
	 */
	private BigDecimal qtd = BigDecimal.ZERO;
	private String codInsSubst = "";
	private String dtProdK250 = "";
	private String codItemK250 = "";
	/**
	 * Both flags start false and are independent of whether dtProdK250 or codItemK250 hold values.
	 */
	private boolean DTPRODK250Visible = false;
	private boolean CODITEMK250Visible = false;
	/**
	 * Defaults to 3; it is only stored and is never applied to qtd inside this class.
	 */
	private int QTDDecimais = 3;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtCons() {
		return dtCons;
	}

	public void setDtCons(String dtCons) {
		this.dtCons = dtCons;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getQtd() {
		return qtd;
	}

	public void setQtd(BigDecimal qtd) {
		this.qtd = qtd;
	}

	public String getCodInsSubst() {
		return codInsSubst;
	}

	public void setCodInsSubst(String codInsSubst) {
		this.codInsSubst = codInsSubst;
	}

	public boolean isDTPRODK250Visible() {
		return DTPRODK250Visible;
	}

	public void setDTPRODK250Visible(boolean dTPRODK250Visible) {
		DTPRODK250Visible = dTPRODK250Visible;
	}

	public boolean isCODITEMK250Visible() {
		return CODITEMK250Visible;
	}

	public void setCODITEMK250Visible(boolean cODITEMK250Visible) {
		CODITEMK250Visible = cODITEMK250Visible;
	}

	public int getQTDDecimais() {
		return QTDDecimais;
	}

	public void setQTDDecimais(int qTDDecimais) {
		QTDDecimais = qTDDecimais;
	}

	public String getDtProdK250() {
		return dtProdK250;
	}

	public void setDtProdK250(String dtProdK250) {
		this.dtProdK250 = dtProdK250;
	}

	public String getCodItemK250() {
		return codItemK250;
	}

	public void setCodItemK250(String codItemK250) {
		this.codItemK250 = codItemK250;
	}

}
