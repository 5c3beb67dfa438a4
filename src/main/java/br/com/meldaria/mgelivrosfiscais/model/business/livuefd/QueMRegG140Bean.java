/*
 * Mutable bean with the longs numItem and codProd, the strings reg, codItem, codBem and tipoMov,
 * and three boxed visibility flags that start false. The flags are read through get-prefixed
 * accessors, and nothing links a flag to the value it names.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegG140Bean extends BaseObject{

	private String reg;
	private long numItem;
	private String codItem;
	private long codProd;
	private String codBem;
	private String tipoMov;
	
	/**
	 * A flag changes only through its own setter; a null argument is stored and returned as null.
	 */
	private Boolean CODPRODVisible = false;
	private Boolean CODBEMVisible = false;
	private Boolean TIPOMOVVisible = false;
	
	public String getReg() {
		return reg;
	}
	
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public long getNumItem() {
		return numItem;
	}
	
	public void setNumItem(long numItem) {
		this.numItem = numItem;
	}
	
	public String getCodItem() {
		return codItem;
	}
	
	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}
	
	public long getCodProd() {
		return codProd;
	}
	
	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}
	
	public String getCodBem() {
		return codBem;
	}
	
	public void setCodBem(String codBem) {
		this.codBem = codBem;
	}

	public String getTipoMov() {
		return tipoMov;
	}

	public void setTipoMov(String tipoMov) {
		this.tipoMov = tipoMov;
	}
	
	public Boolean getCODPRODVisible() {
		return CODPRODVisible;
	}
	public void setCODPRODVisible(Boolean cODPRODVisible) {
		CODPRODVisible = cODPRODVisible;
	}
	
	public Boolean getCODBEMVisible() {
		return CODBEMVisible;
	}
	public void setCODBEMVisible(Boolean cODBEMVisible) {
		CODBEMVisible = cODBEMVisible;
	}
	
	public Boolean getTIPOMOVVisible() {
		return TIPOMOVVisible;
	}
	public void setTIPOMOVVisible(Boolean tIPOMOVVisible) {
		TIPOMOVVisible = tIPOMOVVisible;
	}
	
	
	
}
