/*
 * Mutable bean holding reg, dt_inv as a string, vlr_inv as a BigDecimal and mot_inv, with a plain
 * getter and setter for each. All four start null and nothing is validated.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegH005Bean extends BaseObject {
	private String reg;
	private String dt_inv;
	private BigDecimal vlr_inv;
	private String mot_inv;
	
	
	public String getReg() {
		return reg;
	}
	
	public String getDt_inv() {
		return dt_inv;
	}
	public void setDt_inv(String dt_inv) {
		this.dt_inv = dt_inv;
	}
	public BigDecimal getVlr_inv() {
		return vlr_inv;
	}
	public void setVlr_inv(BigDecimal vlr_inv) {
		this.vlr_inv = vlr_inv;
	}
	public String getMot_inv() {
		return mot_inv;
	}
	public void setMot_inv(String mot_inv) {
		this.mot_inv = mot_inv;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	
}
