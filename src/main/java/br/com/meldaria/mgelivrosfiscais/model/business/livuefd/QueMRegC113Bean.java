/*
 * Holds one referenced-document line as plain fields with getters and setters: operation and
 * issuer indicators, participant, model, series, sub, number, date and document key, then codParc.
 * Values are stored as given, with no checks. A CHV_DOCEVisible flag can be switched through its
 * own accessors.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C113 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC113Bean extends BaseObject {

	private String reg;
	private String ind_oper;
	private String ind_emit;
	private String cod_part;
	private String cod_mod;
	private String ser;
	private String sub;
	/**
	 * Held as a long, so the document number keeps no leading zeros and reads 0 when unset, while
	 * the String fields beside it read null.
	 */
	private long num_doc;
	private String dt_doc;
	private String chv_doce;
	/**
	 * Also a long, declared after the layout fields; it reads 0 until setCodParc is called.
	 */
	private long codParc;

	/**
	 * Explicitly false and with no accessor here, whereas CHV_DOCEVisible below starts false only
	 * by default and has an is/set pair.
	 */
	private boolean codParcVisible = false;
	private boolean CHV_DOCEVisible;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getInd_oper() {
		return ind_oper;
	}

	public void setInd_oper(String ind_oper) {
		this.ind_oper = ind_oper;
	}

	public String getInd_emit() {
		return ind_emit;
	}

	public void setInd_emit(String ind_emit) {
		this.ind_emit = ind_emit;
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

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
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

	public String getChv_doce() {
		return chv_doce;
	}

	public void setChv_doce(String chv_doce) {
		this.chv_doce = chv_doce;
	}

	public long getCodParc() {
		return codParc;
	}

	public void setCodParc(long codParc) {
		this.codParc = codParc;
	}

	public boolean isCHV_DOCEVisible() {
		return CHV_DOCEVisible;
	}

	public void setCHV_DOCEVisible(boolean value) {
		this.CHV_DOCEVisible = value;
	}
}
