/*
 * Holds one record of four text fields, the count qtd_Parc and two BigDecimal values, vl_Tit and
 * chave, as a mutable bean with independent fields and no validation.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegA050Bean extends BaseObject {
	private String reg;
	private String ind_Emit;
	private String ind_Tit;
	private String tit;
	private String num_Tit;
	private Long qtd_Parc;
	private BigDecimal vl_Tit;
	private BigDecimal chave;
	
	/**
	 * All fields start non-null: "" for text, 0 for qtd_Parc and BigDecimal.ZERO for both
	 * BigDecimal values.
	 */
	public QueMRegA050Bean(){
		reg = "";
		ind_Emit = "";
		ind_Tit = "";
		tit = "";
		num_Tit = "";
		qtd_Parc = 0L;
		vl_Tit = BigDecimal.ZERO;
		chave = BigDecimal.ZERO;
	}
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getInd_Emit() {
		return ind_Emit;
	}
	public void setInd_Emit(String ind_Emit) {
		this.ind_Emit = ind_Emit;
	}
	public String getInd_Tit() {
		return ind_Tit;
	}
	public void setInd_Tit(String ind_Tit) {
		this.ind_Tit = ind_Tit;
	}
	public String getTit() {
		return tit;
	}
	public void setTit(String tit) {
		this.tit = tit;
	}
	public String getNum_Tit() {
		return num_Tit;
	}
	public void setNum_Tit(String num_Tit) {
		this.num_Tit = num_Tit;
	}
	public Long getQtd_Parc() {
		return qtd_Parc;
	}
	/**
	 * Stores the count as given, with no check that it is positive or consistent with vl_Tit.
	 */
	public void setQtd_Parc(Long qtd_Parc) {
		this.qtd_Parc = qtd_Parc;
	}
	public BigDecimal getVl_Tit() {
		return vl_Tit;
	}
	public void setVl_Tit(BigDecimal vl_Tit) {
		this.vl_Tit = vl_Tit;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
