/*
 * Holds a C112-tagged record as a mutable bean of eight fields: seven text fields and one
 * BigDecimal, vl_da. All start null and are set and read through plain accessors with no
 * validation.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC112Bean extends BaseObject {
	
	private String reg;
	private String cod_da;
	private String uf;
	private String num_da;
	private String cod_aut;
	/**
	 * vl_da has no default, so arithmetic on getVl_da() before setVl_da runs meets null.
	 */
	private BigDecimal vl_da;
	/**
	 * Both dates are kept as raw strings, so no format, and no order between dt_vcto and dt_pgto,
	 * is checked here.
	 */
	private String dt_vcto;
	private String dt_pgto;
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getCod_da() {
		return cod_da;
	}
	public void setCod_da(String cod_da) {
		this.cod_da = cod_da;
	}
	public String getUf() {
		return uf;
	}
	public void setUf(String uf) {
		this.uf = uf;
	}
	public String getNum_da() {
		return num_da;
	}
	public void setNum_da(String num_da) {
		this.num_da = num_da;
	}
	public String getCod_aut() {
		return cod_aut;
	}
	public void setCod_aut(String cod_aut) {
		this.cod_aut = cod_aut;
	}
	public BigDecimal getVl_da() {
		return vl_da;
	}
	public void setVl_da(BigDecimal vl_da) {
		this.vl_da = vl_da;
	}
	public String getDt_vcto() {
		return dt_vcto;
	}
	public void setDt_vcto(String dt_vcto) {
		this.dt_vcto = dt_vcto;
	}
	public String getDt_pgto() {
		return dt_pgto;
	}
	public void setDt_pgto(String dt_pgto) {
		this.dt_pgto = dt_pgto;
	}
	
}
