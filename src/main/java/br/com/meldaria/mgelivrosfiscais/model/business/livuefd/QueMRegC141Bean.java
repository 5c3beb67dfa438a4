/*
 * Holds a C141-tagged record with text fields reg and dtVcto, a long numParc that reads 0 until
 * set, and a BigDecimal vlParc that reads null until set, all through plain accessors.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC141Bean extends BaseObject{

	private String reg;
	private long  numParc;
	private String dtVcto;
	private BigDecimal vlParc;
    
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	public long  getNumParc() {
		return numParc;
	}
	public void setNumParc(long  numParc) {
		this.numParc = numParc;
	}
	
	public String getDtVcto() {
		return dtVcto;
	}
	public void setDtVcto(String dtVcto) {
		this.dtVcto = dtVcto;
	}
	public BigDecimal getVlParc() {
		return vlParc;
	}
	public void setVlParc(BigDecimal vlParc) {
		this.vlParc = vlParc;
	}
	
	
}
