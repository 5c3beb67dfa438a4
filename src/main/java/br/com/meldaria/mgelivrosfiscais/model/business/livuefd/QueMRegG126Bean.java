/*
 * Mutable bean holding dtIni, dtFim, a long numParc, several amounts kept as strings, indPerSai, a
 * long codProd and the strings codBem and tipoMov, each with a plain getter and setter. Three
 * boxed visibility flags, one each for codProd, codBem and tipoMov, start false. They are
 * independent of the values they name: setting codBem leaves CODBEMVisible unchanged.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegG126Bean extends BaseObject{

	private String reg;
	private String dtIni;
	private String dtFim;
	/**
	 * numParc and codProd are primitive longs and read 0 when never set, while the string fields
	 * read null.
	 */
	private long numParc;
	private String vlParcPass;
	private String vlTribOc;
	private String vlTotal;
	private String indPerSai;
	private String vlParcAprop;
	private long codProd;
	private String codBem;
	private String tipoMov;
	
	/**
	 * Boxed flags: each is-accessor returns the stored object, which is null after its setter was
	 * passed null.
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
	
	public String getDtIni() {
		return dtIni;
	}
	
	public void setDtIni(String dtIni) {
		this.dtIni = dtIni;
	}
	
	public String getDtFim() {
		return dtFim;
	}
	
	public void setDtFim(String dtFim) {
		this.dtFim = dtFim;
	}
	
	public long getNumParc() {
		return numParc;
	}
	
	public void setNumParc(long numParc) {
		this.numParc = numParc;
	}
	
	public String getVlParcPass() {
		return vlParcPass;
	}
	
	public void setVlParcPass(String vlParcPass) {
		this.vlParcPass = vlParcPass;
	}
	
	public String getVlTribOc() {
		return vlTribOc;
	}
	
	public void setVlTribOc(String vlTribOc) {
		this.vlTribOc = vlTribOc;
	}
	
	public String getVlTotal() {
		return vlTotal;
	}
	
	public void setVlTotal(String vlTotal) {
		this.vlTotal = vlTotal;
	}
	
	public String getIndPerSai() {
		return indPerSai;
	}
	
	public void setIndPerSai(String indPerSai) {
		this.indPerSai = indPerSai;
	}
	
	public String getVlParcAprop() {
		return vlParcAprop;
	}
	
	public void setVlParcAprop(String vlParcAprop) {
		this.vlParcAprop = vlParcAprop;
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
	
	public void setCODPRODVisible(Boolean cODPRODVisible) {
		CODPRODVisible = cODPRODVisible;
	}
	public Boolean isCODPRODVisible() {
		return CODPRODVisible;
	}
	
	public void setCODBEMVisible(Boolean cODBEMVisible) {
		CODBEMVisible = cODBEMVisible;
	}
	public Boolean isCODBEMVisible() {
		return CODBEMVisible;
	}
	
	public void setTIPOMOVVisible(Boolean tIPOMOVVisible) {
		TIPOMOVVisible = tIPOMOVVisible;
	}
	public Boolean isTIPOMOVVisible() {
		return TIPOMOVVisible;
	}
	
}
