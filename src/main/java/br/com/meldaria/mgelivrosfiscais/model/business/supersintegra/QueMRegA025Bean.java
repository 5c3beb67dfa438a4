package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Withholding and contribution values for one row. Each field starts non-null: an empty string or
 * zero.
 */
public class QueMRegA025Bean extends BaseObject {


	private String reg = "";
	/**
	 * Each base, rate and value is stored separately. Nothing here checks that a value agrees with
	 * its base and rate, so the caller must keep them consistent.
	 */
	private BigDecimal vl_Bc_Irrf = BigDecimal.ZERO;
	private BigDecimal aliq_Irrf = BigDecimal.ZERO;
	private BigDecimal vl_Irrf = BigDecimal.ZERO;
	private BigDecimal aliq_Pis = BigDecimal.ZERO;
	private BigDecimal vl_Pis = BigDecimal.ZERO;
	private BigDecimal aliq_Cofins = BigDecimal.ZERO;
	private BigDecimal vl_Cofins = BigDecimal.ZERO;	
	private BigDecimal vl_Bc_Prev = BigDecimal.ZERO;
	private BigDecimal vl_Prev = BigDecimal.ZERO;
	/**
	 * Compare with compareTo rather than equals when matching this key to QueMRegA020Bean.chave,
	 * since scale differences such as 5 and 5.0 make equals false.
	 */
	private BigDecimal chave = BigDecimal.ZERO;
	
	
	/**
	 * @return the reg
	 */
	public String getReg() {
		return reg;
	}
	/**
	 * @param reg the reg to set
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}
	/**
	 * @return the vl_Bc_Irrf
	 */
	public BigDecimal getVl_Bc_Irrf() {
		return vl_Bc_Irrf;
	}
	/**
	 * @param vl_Bc_Irrf the vl_Bc_Irrf to set
	 */
	public void setVl_Bc_Irrf(BigDecimal vl_Bc_Irrf) {
		this.vl_Bc_Irrf = vl_Bc_Irrf;
	}
	/**
	 * @return the aliq_Irrf
	 */
	public BigDecimal getAliq_Irrf() {
		return aliq_Irrf;
	}
	/**
	 * @param aliq_Irrf the aliq_Irrf to set
	 */
	public void setAliq_Irrf(BigDecimal aliq_Irrf) {
		this.aliq_Irrf = aliq_Irrf;
	}
	/**
	 * @return the vl_Irrf
	 */
	public BigDecimal getVl_Irrf() {
		return vl_Irrf;
	}
	/**
	 * @param vl_Irrf the vl_Irrf to set
	 */
	public void setVl_Irrf(BigDecimal vl_Irrf) {
		this.vl_Irrf = vl_Irrf;
	}
	/**
	 * @return the aliq_Pis
	 */
	public BigDecimal getAliq_Pis() {
		return aliq_Pis;
	}
	/**
	 * @param aliq_Pis the aliq_Pis to set
	 */
	public void setAliq_Pis(BigDecimal aliq_Pis) {
		this.aliq_Pis = aliq_Pis;
	}
	/**
	 * @return the vl_Pis
	 */
	public BigDecimal getVl_Pis() {
		return vl_Pis;
	}
	/**
	 * @param vl_Pis the vl_Pis to set
	 */
	public void setVl_Pis(BigDecimal vl_Pis) {
		this.vl_Pis = vl_Pis;
	}
	/**
	 * @return the aliq_Cofins
	 */
	public BigDecimal getAliq_Cofins() {
		return aliq_Cofins;
	}
	/**
	 * @param aliq_Cofins the aliq_Cofins to set
	 */
	public void setAliq_Cofins(BigDecimal aliq_Cofins) {
		this.aliq_Cofins = aliq_Cofins;
	}
	/**
	 * @return the vl_Cofins
	 */
	public BigDecimal getVl_Cofins() {
		return vl_Cofins;
	}
	/**
	 * @param vl_Cofins the vl_Cofins to set
	 */
	public void setVl_Cofins(BigDecimal vl_Cofins) {
		this.vl_Cofins = vl_Cofins;
	}
	/**
	 * @return the vl_Bc_Prev
	 */
	public BigDecimal getVl_Bc_Prev() {
		return vl_Bc_Prev;
	}
	/**
	 * @param vl_Bc_Prev the vl_Bc_Prev to set
	 */
	public void setVl_Bc_Prev(BigDecimal vl_Bc_Prev) {
		this.vl_Bc_Prev = vl_Bc_Prev;
	}
	/**
	 * @return the vl_Prev
	 */
	public BigDecimal getVl_Prev() {
		return vl_Prev;
	}
	/**
	 * @param vl_Prev the vl_Prev to set
	 */
	public void setVl_Prev(BigDecimal vl_Prev) {
		this.vl_Prev = vl_Prev;
	}
	/**
	 * @return the chave
	 */
	public BigDecimal getChave() {
		return chave;
	}
	/**
	 * @param chave the chave to set
	 */
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
	
	
	
	
}
