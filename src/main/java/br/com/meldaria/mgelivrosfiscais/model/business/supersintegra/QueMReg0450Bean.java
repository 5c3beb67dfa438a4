package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 0450 line of the Supersintegra file: the fields are written in the order declared here, joined by "|". The lines are sorted by their observation code.
 */
public class QueMReg0450Bean extends BaseObject implements Comparable<QueMReg0450Bean> {

	private String reg = "";
	private String cod_Inf_Obs = "";
	private String txt = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCod_Inf_Obs() {
		return this.cod_Inf_Obs;
	}

	public void setCod_Inf_Obs(String cod_Inf_Obs) {
		this.cod_Inf_Obs = cod_Inf_Obs;
	}

	public String getTxt() {
		return this.txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}
	@Override
	public int compareTo(QueMReg0450Bean o) {
		return this.cod_Inf_Obs.compareTo(o.cod_Inf_Obs);
	}
}
