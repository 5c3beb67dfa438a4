/*
 * Holds one 1210-tagged record as a mutable bean with four text fields and one BigDecimal field,
 * stored through plain getters and setters that do no checks. It also has one boolean flag that
 * starts false. Every value field stays null until its setter runs.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMReg1210Bean extends BaseObject{

    private  String reg ; 
    private String tipo_util ;
    private String nr_doc ;
    private BigDecimal vl_cred_util ; 
 	private String chv_doce;
 	/**
 	 * Starts false and changes only through setCHV_DOCEVisible; nothing here ties it to whether
 	 * chv_doce has been set.
 	 */
 	private boolean CHV_DOCEVisible = false;
    
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getTipo_util() {
		return tipo_util;
	}
	public void setTipo_util(String tipo_util) {
		this.tipo_util = tipo_util;
	}
	public String getNr_doc() {
		return nr_doc;
	}
	public void setNr_doc(String nr_doc) {
		this.nr_doc = nr_doc;
	}
	public BigDecimal getVl_cred_util() {
		return vl_cred_util;
	}
	public void setVl_cred_util(BigDecimal vl_cred_util) {
		this.vl_cred_util = vl_cred_util;
	}
	public String getChv_doce() {
		return chv_doce;
	}
	public void setChv_doce(String chv_doce) {
		this.chv_doce = chv_doce;
	} 
	
	public boolean isCHV_DOCEVisible() {
		return CHV_DOCEVisible;
	}
	public void setCHV_DOCEVisible(boolean cHV_DOCEVisible) {
		CHV_DOCEVisible = cHV_DOCEVisible;
	} 
 
		
}
