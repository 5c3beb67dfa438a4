package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1110 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1110Bean extends BaseObject {

	private String reg;
	private String cod_part;
	private String cod_mod;
	private String ser;
	private long num_doc;
	private String dt_doc;
	private String chv_nfe;
	private long nromemo;
	private BigDecimal qtd;
	private String unid;

	private int qtdDecimais = 3;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCod_part() {
		return cod_part;
	}

	public void setCod_part(String cod_part) {
		this.cod_part = cod_part;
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

	public String getDt_doc() {
		return dt_doc;
	}

	public void setDt_doc(String dt_doc) {
		this.dt_doc = dt_doc;
	}

	public String getChv_nfe() {
		return chv_nfe;
	}

	public void setChv_nfe(String chv_nfe) {
		this.chv_nfe = chv_nfe;
	}

	public long getNromemo() {
		return nromemo;
	}

	public void setNromemo(long nromemo) {
		this.nromemo = nromemo;
	}

	public BigDecimal getQtd() {
		return qtd;
	}

	public void setQtd(BigDecimal qtd) {
		this.qtd = qtd;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}
}
