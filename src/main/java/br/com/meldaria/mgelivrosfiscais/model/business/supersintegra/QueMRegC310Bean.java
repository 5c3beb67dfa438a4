/*
 * Holds three BigDecimal amounts, a key, a text tag and a sequence number as a mutable bean; each
 * setter only stores its argument, so no value here is derived from another.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC310Bean extends BaseObject {
	
	private String reg = "";
	private BigDecimal vl_Bc_Issqn_I = BigDecimal.ZERO;
	private BigDecimal aliq_Issqn = BigDecimal.ZERO;
	private BigDecimal vl_Issqn_I = BigDecimal.ZERO;
	private BigDecimal chave = BigDecimal.ZERO;
	/**
	 * Unlike the other fields this one is named in capitals; it starts at 0L, and a null passed to
	 * the setter is kept and would throw NullPointerException on unboxing.
	 */
	private Long SEQUENCIA = 0L;
	
	public String getReg() {
		return reg;
	}
	
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public BigDecimal getVl_Bc_Issqn_I() {
		return vl_Bc_Issqn_I;
	}
	
	public void setVl_Bc_Issqn_I(BigDecimal vl_Bc_Issqn_I) {
		this.vl_Bc_Issqn_I = vl_Bc_Issqn_I;
	}
	
	public BigDecimal getVl_Issqn_I() {
		return vl_Issqn_I;
	}
	
	public void setVl_Issqn_I(BigDecimal vl_Issqn_I) {
		this.vl_Issqn_I = vl_Issqn_I;
	}
	
	public BigDecimal getAliq_Issqn() {
		return aliq_Issqn;
	}
	
	public void setAliq_Issqn(BigDecimal aliq_Issqn) {
		this.aliq_Issqn = aliq_Issqn;
	}
	
	public BigDecimal getChave() {
		return chave;
	}
	
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
	
	public Long getSEQUENCIA() {
		return SEQUENCIA;
	}

	public void setSEQUENCIA(Long SEQUENCIA) {
		this.SEQUENCIA = SEQUENCIA;
	}
}
