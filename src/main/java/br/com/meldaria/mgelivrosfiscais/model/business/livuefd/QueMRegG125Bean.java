/*
 * Mutable bean whose values, including the amounts and numParc, are all held as strings exactly as
 * set. codProd is the only numeric field, and it has a boxed visibility flag that starts false.
 * Nothing here parses, formats or validates; each setter just stores its argument.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegG125Bean extends BaseObject{
	private String reg;
	private String codIndBem;
	private String dtMov;
	private String tipoMov;
	private String vlImobIcmsOp;
	private String vlImobIcmsSt;
	private String vlImobIcmsFrt;
	private String vlImobIcmsDif;
	private String numParc;
	private String vlParcPass;
	/**
	 * Primitive long, so a codProd that was never set reads as 0 rather than null.
	 */
	private long codProd;
	
	/**
	 * Both isCODPRODVisible and getCODPRODVisible read this one field, so either accessor name
	 * reports the same value. That includes null if the setter was given null.
	 */
	private Boolean CODPRODVisible = false;
	
	public String getReg() {
		return reg;
	}
	
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public String getCodIndBem() {
		return codIndBem;
	}

	public void setCodIndBem(String codIndBem) {
		this.codIndBem = codIndBem;
	}

	public String getDtMov() {
		return dtMov;
	}

	public void setDtMov(String dtMov) {
		this.dtMov = dtMov;
	}

	public String getTipoMov() {
		return tipoMov;
	}

	public void setTipoMov(String tipoMov) {
		this.tipoMov = tipoMov;
	}

	public String getVlImobIcmsOp() {
		return vlImobIcmsOp;
	}
	
	public void setVlImobIcmsOp(String vlImobIcmsOp) {
		this.vlImobIcmsOp = vlImobIcmsOp;
	}
	
	public String getVlImobIcmsSt() {
		return vlImobIcmsSt;
	}
	
	public void setVlImobIcmsSt(String vlImobIcmsSt) {
		this.vlImobIcmsSt = vlImobIcmsSt;
	}
	
	public String getVlImobIcmsFrt() {
		return vlImobIcmsFrt;
	}
	
	public void setVlImobIcmsFrt(String vlImobIcmsFrt) {
		this.vlImobIcmsFrt = vlImobIcmsFrt;
	}
	
	public String getVlImobIcmsDif() {
		return vlImobIcmsDif;
	}
	
	public void setVlImobIcmsDif(String vlImobIcmsDif) {
		this.vlImobIcmsDif = vlImobIcmsDif;
	}
	
	public String getNumParc() {
		return numParc;
	}
	
	public void setNumParc(String numParc) {
		this.numParc = numParc;
	}
	
	public String getVlParcPass() {
		return vlParcPass;
	}
	
	public void setVlParcPass(String vlParcPass) {
		this.vlParcPass = vlParcPass;
	}
	
	public long getCodProd() {
		return codProd;
	}
	
	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}
	
	public void setCODPRODVisible(Boolean cODPRODVisible) {
		CODPRODVisible = cODPRODVisible;
	}
	public Boolean isCODPRODVisible() {
		return CODPRODVisible;
	}

	public Boolean getCODPRODVisible() {
		return CODPRODVisible;
	}
	
}
