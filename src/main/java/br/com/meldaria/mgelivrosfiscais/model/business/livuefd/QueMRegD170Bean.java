/*
 * Holds one row of data as a mutable bean, with one getter and setter per field and no other
 * logic. No field has an initializer, so every getter returns null until its setter runs, and
 * callers must set or null-check each value. Codes are strings, and the five amount fields are
 * BigDecimal values kept exactly as given, with no scaling or rounding.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegD170Bean extends BaseObject{
	
	/**
	 * Field names keep their underscores and the accessor names follow them, as in
	 * getCod_part_consg. Renaming a field means renaming its accessors to match.
	 */
	private String reg, cod_part_consg, cod_part_red;
	private String cod_mun_orig, cod_mun_dest, ind_nat_frt;
	/**
	 * Each amount is its own declaration with no default. Adding them without a null check throws
	 * NullPointerException if any one was never set.
	 */
	private BigDecimal vl_liq_frt;
	private BigDecimal vl_gris;
	private BigDecimal vl_pedg;
	private BigDecimal vl_out;
	private BigDecimal vl_frt;
	/**
	 * veic_id and uf_id are plain strings with no format check, stored exactly as the caller
	 * passes them.
	 */
	private String veic_id, uf_id;
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getCod_part_consg() {
		return cod_part_consg;
	}
	public void setCod_part_consg(String cod_part_consg) {
		this.cod_part_consg = cod_part_consg;
	}
	public String getCod_part_red() {
		return cod_part_red;
	}
	public void setCod_part_red(String cod_part_red) {
		this.cod_part_red = cod_part_red;
	}
	public String getCod_mun_orig() {
		return cod_mun_orig;
	}
	public void setCod_mun_orig(String cod_mun_orig) {
		this.cod_mun_orig = cod_mun_orig;
	}
	public String getCod_mun_dest() {
		return cod_mun_dest;
	}
	public void setCod_mun_dest(String cod_mun_dest) {
		this.cod_mun_dest = cod_mun_dest;
	}
	public String getInd_nat_frt() {
		return ind_nat_frt;
	}
	public void setInd_nat_frt(String ind_nat_frt) {
		this.ind_nat_frt = ind_nat_frt;
	}
	public BigDecimal getVl_liq_frt() {
		return vl_liq_frt;
	}
	public void setVl_liq_frt(BigDecimal vl_liq_frt) {
		this.vl_liq_frt = vl_liq_frt;
	}
	public BigDecimal getVl_gris() {
		return vl_gris;
	}
	public void setVl_gris(BigDecimal vl_gris) {
		this.vl_gris = vl_gris;
	}
	public BigDecimal getVl_pedg() {
		return vl_pedg;
	}
	public void setVl_pedg(BigDecimal vl_pedg) {
		this.vl_pedg = vl_pedg;
	}
	public BigDecimal getVl_out() {
		return vl_out;
	}
	public void setVl_out(BigDecimal vl_out) {
		this.vl_out = vl_out;
	}
	public BigDecimal getVl_frt() {
		return vl_frt;
	}
	public void setVl_frt(BigDecimal vl_frt) {
		this.vl_frt = vl_frt;
	}
	public String getVeic_id() {
		return veic_id;
	}
	public void setVeic_id(String veic_id) {
		this.veic_id = veic_id;
	}
	public String getUf_id() {
		return uf_id;
	}
	public void setUf_id(String uf_id) {
		this.uf_id = uf_id;
	}
	
}
