/*
 * Carries one record through plain getters and setters, with no computation or validation: a
 * register code, two text indicators and five BigDecimal amounts. Strings start empty and amounts
 * start at BigDecimal.ZERO, so an unset field reads as empty or zero rather than null. A setter
 * can still store null, and the getter then returns it unchanged.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg1300Bean extends BaseObject {
	private String reg = "";
	private String indNatRet = "";
	private String prRecRet = "";
	/**
	 * The five amounts are independent here: sldRet is stored as given and is not derived from the
	 * others.
	 */
	private BigDecimal vlRetApu = BigDecimal.ZERO;
	private BigDecimal vlRetDed = BigDecimal.ZERO;
	private BigDecimal vlRetPer = BigDecimal.ZERO;
	private BigDecimal vlRetDComp = BigDecimal.ZERO;
	private BigDecimal sldRet = BigDecimal.ZERO;
	
	public String getReg() {
		return reg;
	}
	
	public void setReg( String reg ) {
		this.reg = reg;
	}
	
	public String getIndNatRet() {
		return indNatRet;
	}
	
	public void setIndNatRet( String indNatRet ) {
		this.indNatRet = indNatRet;
	}
	
	public String getPrRecRet() {
		return prRecRet;
	}
	
	public void setPrRecRet( String prRecRet ) {
		this.prRecRet = prRecRet;
	}
	
	public BigDecimal getVlRetApu() {
		return vlRetApu;
	}
	
	public void setVlRetApu( BigDecimal vlRetApu ) {
		this.vlRetApu = vlRetApu;
	}
	
	public BigDecimal getVlRetDed() {
		return vlRetDed;
	}
	
	public void setVlRetDed( BigDecimal vlRetDed ) {
		this.vlRetDed = vlRetDed;
	}
	
	public BigDecimal getVlRetPer() {
		return vlRetPer;
	}
	
	public void setVlRetPer( BigDecimal vlRetPer ) {
		this.vlRetPer = vlRetPer;
	}
	
	public BigDecimal getVlRetDComp() {
		return vlRetDComp;
	}
	
	public void setVlRetDComp( BigDecimal vlRetDComp ) {
		this.vlRetDComp = vlRetDComp;
	}
	
	public BigDecimal getSldRet() {
		return sldRet;
	}
	
	public void setSldRet( BigDecimal sldRet ) {
		this.sldRet = sldRet;
	}
}
