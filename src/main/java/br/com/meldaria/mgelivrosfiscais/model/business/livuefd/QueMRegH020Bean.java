/*
 * Mutable bean with reg, codItem, cst_Icms and the values Bc_Icms and Vl_Icms kept as strings,
 * plus a visibility flag for codItem. The strings start null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegH020Bean extends BaseObject {
	private String reg;
	private String codItem;
	private String cst_Icms;
	private String Bc_Icms;
	private String Vl_Icms;
	/**
	 * No initializer is needed: as a primitive boolean it starts false and cannot hold null.
	 */
	private boolean CODITEMVisible;
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getCodItem() {
		return codItem;
	}
	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}
	public String getCst_Icms() {
		return cst_Icms;
	}
	public void setCst_Icms(String cst_Icms) {
		this.cst_Icms = cst_Icms;
	}
	public String getBc_Icms() {
		return Bc_Icms;
	}
	public void setBc_Icms(String bc_Icms) {
		Bc_Icms = bc_Icms;
	}
	public String getVl_Icms() {
		return Vl_Icms;
	}
	public void setVl_Icms(String vl_Icms) {
		Vl_Icms = vl_Icms;
	}
	public boolean isCODITEMVisible() {
		return CODITEMVisible;
	}
	public void setCODITEMVisible(boolean cODITEMVisible) {
		CODITEMVisible = cODITEMVisible;
	}

	
	
	
	
}
