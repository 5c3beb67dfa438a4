/*
 * Holds one row of item data as mutable properties: text codes and dates, a BigDecimal item total
 * and a string key. Every field starts as an empty string or BigDecimal.ZERO, so a new bean
 * returns no nulls until a setter stores one.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC180Bean extends BaseObject {
	
	private String reg = "";
	private String codMod = "";
	private String dtDocIni = "";
	private String dtDocFim = "";
	private String codItem = "";
	private String codNcm = "";
	private String exIpi = "";
	/**
	 * The total is a BigDecimal, so amounts keep exact decimal digits. The setter stores any
	 * reference it is given, null included.
	 */
	private BigDecimal vlrTotItem = BigDecimal.ZERO;
	/**
	 * This upper-case field sits behind getChave and setChave, so property-based binding sees it
	 * as chave.
	 */
	private String CHAVE = "";
	
	
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getReg() {
		return reg;
	}
	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}
	public String getCodMod() {
		return codMod;
	}
	public void setDtDocIni(String dtDocIni) {
		this.dtDocIni = dtDocIni;
	}
	public String getDtDocIni() {
		return dtDocIni;
	}
	public void setDtDocFim(String dtDocFim) {
		this.dtDocFim = dtDocFim;
	}
	public String getDtDocFim() {
		return dtDocFim;
	}
	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}
	public String getCodItem() {
		return codItem;
	}
	public void setCodNcm(String codNcm) {
		this.codNcm = codNcm;
	}
	public String getCodNcm() {
		return codNcm;
	}
	public void setExIpi(String exIpi) {
		this.exIpi = exIpi;
	}
	public String getExIpi() {
		return exIpi;
	}
	public void setVlrTotItem(BigDecimal vlrTotItem) {
		this.vlrTotItem = vlrTotItem;
	}
	public BigDecimal getVlrTotItem() {
		return vlrTotItem;
	}
	public void setChave(String chave) {
		this.CHAVE = chave;
	}
	public String getChave() {
		return CHAVE;
	}
}
