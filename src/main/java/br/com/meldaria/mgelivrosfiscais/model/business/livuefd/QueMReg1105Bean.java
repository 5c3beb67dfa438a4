package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1105 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1105Bean extends BaseObject {

	private String reg;
	private String cod_mod;
	private String ser;
	private long num_doc;
	private String chv_nfe;
	private String dt_doc;
	private String cod_item;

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

	public String getSer() {
		return ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public long getNum_doc() {
		return num_doc;
	}

	public void setNum_doc(long num_doc) {
		this.num_doc = num_doc;
	}

	public String getChv_nfe() {
		return chv_nfe;
	}

	public void setChv_nfe(String chv_nfe) {
		this.chv_nfe = chv_nfe;
	}

	public String getDt_doc() {
		return dt_doc;
	}

	public void setDt_doc(String dt_doc) {
		this.dt_doc = dt_doc;
	}

	public String getCod_item() {
		return cod_item;
	}

	public void setCod_item(String cod_item) {
		this.cod_item = cod_item;
	}
}
