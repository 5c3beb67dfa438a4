/*
 * Holds a C111-tagged record as three text fields, reg, num_proc and ind_proc, each null until its
 * setter stores the given value unchanged.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegC111Bean extends BaseObject{

	private String reg;
	private String num_proc;
	private String ind_proc; 

	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getNum_proc() {
		return num_proc;
	}
	public void setNum_proc(String num_proc) {
		this.num_proc = num_proc;
	}
	public String getInd_proc() {
		return ind_proc;
	}
	public void setInd_proc(String ind_proc) {
		this.ind_proc = ind_proc;
	}
	
}
