/*
 * Carries string values, a BigDecimal CHAVE and a boolean flag through getters and setters on
 * BaseObject, with every field starting non-null. dtIni and dtFim are plain strings; nothing here
 * parses them or checks their order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0205Bean extends BaseObject {
	private String reg;
	private String descrAntItem;
	private String dtIni;
	private String dtFim;
	private String codAntItem;
	private BigDecimal CHAVE;
	private String codItem;

	/**
	 * Set to false by the constructor; only isCODITEMVisible reads it, and no method here assigns
	 * it again.
	 */
	private boolean CODITEMVisible;


	public boolean isCODITEMVisible() {
		return CODITEMVisible;
	}

	public queMReg0205Bean() {
		super();
		this.reg = "";
		this.descrAntItem = "";
		this.dtIni = "";
		this.dtFim = "";
		this.codAntItem = "";
		this.CHAVE = BigDecimal.ZERO;
		this.codItem = "";
		this.CODITEMVisible = false;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getReg() {
		return reg;
	}
	public void setDescrAntItem(String descrAntItem) {
		this.descrAntItem = descrAntItem;
	}
	public String getDescrAntItem() {
		return descrAntItem;
	}
	public void setDtIni(String dtIni) {
		this.dtIni = dtIni;
	}
	public String getDtIni() {
		return dtIni;
	}
	public void setDtFim(String dtFim) {
		this.dtFim = dtFim;
	}
	public String getDtFim() {
		return dtFim;
	}
	public void setCodAntItem(String codAntItem) {
		this.codAntItem = codAntItem;
	}
	public String getCodAntItem() {
		return codAntItem;
	}
	/**
	 * Named setCHAVE and getCHAVE here, unlike setChave and getChave in queMReg0150Bean and
	 * queMReg0200Bean, so bean-property tools see the property as CHAVE rather than chave.
	 */
	public void setCHAVE(BigDecimal cHAVE) {
		CHAVE = cHAVE;
	}
	public BigDecimal getCHAVE() {
		return CHAVE;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

}
