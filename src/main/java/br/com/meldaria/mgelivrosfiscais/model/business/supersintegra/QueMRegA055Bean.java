/*
 * Holds one record of num_Parc, the text field dt_Vcto and the amount vl_Parc, together with two
 * keys of different types: chave as a BigDecimal and chave2 as a String.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegA055Bean extends BaseObject {
	private String reg;
	private Long num_Parc;
	private String dt_Vcto;
	private BigDecimal vl_Parc;
	private BigDecimal chave;
	private String chave2;
	
	/**
	 * dt_Vcto is kept as a String starting empty, so no date format is parsed or checked here.
	 * Every other field also starts non-null.
	 */
	public QueMRegA055Bean(){
		reg = "";
		num_Parc = 0L;
		dt_Vcto = "";
		vl_Parc = BigDecimal.ZERO;
		chave = BigDecimal.ZERO;
		chave2 = "";
	}
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public Long getNum_Parc() {
		return num_Parc;
	}
	public void setNum_Parc(Long num_Parc) {
		this.num_Parc = num_Parc;
	}
	public String getDt_Vcto() {
		return dt_Vcto;
	}
	public void setDt_Vcto(String dt_Vcto) {
		this.dt_Vcto = dt_Vcto;
	}
	public BigDecimal getVl_Parc() {
		return vl_Parc;
	}
	public void setVl_Parc(BigDecimal vl_Parc) {
		this.vl_Parc = vl_Parc;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

	public String getChave2() {
		return chave2;
	}

	public void setChave2(String chave2) {
		this.chave2 = chave2;
	}
}
