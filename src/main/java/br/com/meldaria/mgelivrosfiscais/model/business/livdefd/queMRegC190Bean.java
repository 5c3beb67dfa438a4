/*
 * Holds one consolidated C190 row in plain fields filled through setters; nothing is derived or
 * validated here. The reference period is held as two strings, dtRefIni and dtRefFim, so their
 * format and order are whatever the caller supplies.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C190: NF-e purchases consolidated by item; CHAVE is the item code.
 */
public class queMRegC190Bean extends BaseObject {

	private String reg = "";
	private String codMod = "";
	private String dtRefIni = "";
	private String dtRefFim = "";
	private String codItem = "";
	private String codNcm = "";
	private String exIpi = "";
	/**
	 * Starts at BigDecimal.ZERO so an unset total reads as zero; setVlTotItem stores its argument
	 * as is, null included.
	 */
	private BigDecimal vlTotItem = BigDecimal.ZERO;
	/**
	 * Kept as a String, the same type as the CHAVE of the C191, C195, C198 and C199 beans, so
	 * their keys compare directly.
	 */
	private String CHAVE = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getDtRefIni() {
		return this.dtRefIni;
	}

	public void setDtRefIni(String dtRefIni) {
		this.dtRefIni = dtRefIni;
	}

	public String getDtRefFim() {
		return this.dtRefFim;
	}

	public void setDtRefFim(String dtRefFim) {
		this.dtRefFim = dtRefFim;
	}

	public String getCodItem() {
		return this.codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public String getCodNcm() {
		return this.codNcm;
	}

	public void setCodNcm(String codNcm) {
		this.codNcm = codNcm;
	}

	public String getExIpi() {
		return this.exIpi;
	}

	public void setExIpi(String exIpi) {
		this.exIpi = exIpi;
	}

	public BigDecimal getVlTotItem() {
		return this.vlTotItem;
	}

	public void setVlTotItem(BigDecimal vlTotItem) {
		this.vlTotItem = vlTotItem;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
