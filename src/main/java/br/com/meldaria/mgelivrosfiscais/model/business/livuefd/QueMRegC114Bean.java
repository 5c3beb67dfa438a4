package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C114 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC114Bean extends BaseObject {

	private String reg;
	private String cod_mod;
	private String ecf_fab;
	private long ecf_cx;
	private long num_doc;
	private String dt_doc;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCod_mod() {
		return cod_mod;
	}

	public void setCod_mod(String cod_mod) {
		this.cod_mod = cod_mod;
	}

	public String getEcf_fab() {
		return ecf_fab;
	}

	public void setEcf_fab(String ecf_fab) {
		this.ecf_fab = ecf_fab;
	}

	public long getEcf_cx() {
		return ecf_cx;
	}

	public void setEcf_cx(long ecf_cx) {
		this.ecf_cx = ecf_cx;
	}

	public long getNum_doc() {
		return num_doc;
	}

	public void setNum_doc(long num_doc) {
		this.num_doc = num_doc;
	}

	public String getDt_doc() {
		return dt_doc;
	}

	public void setDt_doc(String dt_doc) {
		this.dt_doc = dt_doc;
	}
}
