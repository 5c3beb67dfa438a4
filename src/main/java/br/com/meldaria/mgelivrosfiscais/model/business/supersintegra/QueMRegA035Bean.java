/*
 * Holds one record of ten money-valued BigDecimal fields, a text field reg and a numeric chave as
 * a mutable bean that is read and written only through its getters and setters. Every field is
 * independent: no method derives one value from another or checks a value on the way in.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegA035Bean extends BaseObject {
	private String reg;
	private BigDecimal vl_Merc;
	private BigDecimal vl_Frt; 
	private BigDecimal vl_Seg; 
	private BigDecimal vl_Out_Da; 
	private BigDecimal vl_Bc_Icms; 
	private BigDecimal vl_Icms; 
	private BigDecimal vl_Bc_St; 
	private BigDecimal vl_St; 
	private BigDecimal vl_Ipi;
	private BigDecimal chave;
	
	/**
	 * Starts reg at the empty string and each amount at BigDecimal.ZERO, so callers can read or
	 * add them before setting anything. chave is not assigned here, so getChave returns null on a
	 * new instance until setChave is called.
	 */
	public QueMRegA035Bean(){
		reg = "";
		vl_Merc = BigDecimal.ZERO;
		vl_Frt = BigDecimal.ZERO;
		vl_Seg = BigDecimal.ZERO; 
		vl_Out_Da = BigDecimal.ZERO; 
		vl_Bc_Icms = BigDecimal.ZERO; 
		vl_Icms = BigDecimal.ZERO;
		vl_Bc_St = BigDecimal.ZERO; 
		vl_St = BigDecimal.ZERO; 
		vl_Ipi = BigDecimal.ZERO;
	}
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public BigDecimal getVl_Merc() {
		return vl_Merc;
	}
	public void setVl_Merc(BigDecimal vl_Merc) {
		this.vl_Merc = vl_Merc;
	}
	public BigDecimal getVl_Frt() {
		return vl_Frt;
	}
	public void setVl_Frt(BigDecimal vl_Frt) {
		this.vl_Frt = vl_Frt;
	}
	public BigDecimal getVl_Seg() {
		return vl_Seg;
	}
	public void setVl_Seg(BigDecimal vl_Seg) {
		this.vl_Seg = vl_Seg;
	}
	public BigDecimal getVl_Out_Da() {
		return vl_Out_Da;
	}
	public void setVl_Out_Da(BigDecimal vl_Out_Da) {
		this.vl_Out_Da = vl_Out_Da;
	}
	public BigDecimal getVl_Bc_Icms() {
		return vl_Bc_Icms;
	}
	public void setVl_Bc_Icms(BigDecimal vl_Bc_Icms) {
		this.vl_Bc_Icms = vl_Bc_Icms;
	}
	public BigDecimal getVl_Icms() {
		return vl_Icms;
	}
	public void setVl_Icms(BigDecimal vl_Icms) {
		this.vl_Icms = vl_Icms;
	}
	public BigDecimal getVl_Bc_St() {
		return vl_Bc_St;
	}
	public void setVl_Bc_St(BigDecimal vl_Bc_St) {
		this.vl_Bc_St = vl_Bc_St;
	}
	public BigDecimal getVl_St() {
		return vl_St;
	}
	public void setVl_St(BigDecimal vl_St) {
		this.vl_St = vl_St;
	}
	public BigDecimal getVl_Ipi() {
		return vl_Ipi;
	}
	public void setVl_Ipi(BigDecimal vl_Ipi) {
		this.vl_Ipi = vl_Ipi;
	}

	public BigDecimal getChave() {
		return chave;
	}

	/**
	 * Accepts any BigDecimal, null included, and keeps the reference as given. Keeping the
	 * reference is harmless because BigDecimal is immutable.
	 */
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
