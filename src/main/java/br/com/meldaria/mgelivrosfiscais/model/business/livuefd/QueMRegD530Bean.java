/*
 * Holds seven text fields in a mutable bean, with one getter and setter each and no other logic.
 * Every field starts null until it is set, so readers must allow for missing values.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegD530Bean extends BaseObject {

	private String reg;
	private String ind_serv;
	/**
	 * The start and end dates and per_fiscal are stored as strings. The bean neither parses them
	 * nor checks that dt_ini_serv comes before dt_fin_serv, so their format and order are whatever
	 * the caller supplies.
	 */
	private String dt_ini_serv;
	private String dt_fin_serv;
	private String per_fiscal;
	private String cod_area;
	private String terminal;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getInd_serv() {
		return ind_serv;
	}

	public void setInd_serv(String ind_serv) {
		this.ind_serv = ind_serv;
	}

	public String getDt_ini_serv() {
		return dt_ini_serv;
	}

	public void setDt_ini_serv(String dt_ini_serv) {
		this.dt_ini_serv = dt_ini_serv;
	}

	public String getDt_fin_serv() {
		return dt_fin_serv;
	}

	public void setDt_fin_serv(String dt_fin_serv) {
		this.dt_fin_serv = dt_fin_serv;
	}

	public String getPer_fiscal() {
		return per_fiscal;
	}

	public void setPer_fiscal(String per_fiscal) {
		this.per_fiscal = per_fiscal;
	}

	public String getCod_area() {
		return cod_area;
	}

	public void setCod_area(String cod_area) {
		this.cod_area = cod_area;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

}
