package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Plain value holder. Each field starts as an empty string or BigDecimal.ZERO, so a getter returns
 * that default, not null, until its setter runs.
 */
public class queMRegA120Bean extends BaseObject {
	private String REG = "";
	private BigDecimal vlTotServ = BigDecimal.ZERO;
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	private BigDecimal vlPisImp = BigDecimal.ZERO;
	/**
	 * The payment dates are stored as text, so their format is whatever the caller passes. Nothing
	 * here parses or checks them.
	 */
	private String dtPagPis = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private BigDecimal vlCofinsImp = BigDecimal.ZERO;
	private String dtPagCofins = "";
	private String locExeServ = "";
	/**
	 * This bean uses setChave/getChave for this field, while the C-record beans use
	 * setCHAVE/getCHAVE.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;


	/**
	 * @param reg the reg to set
	 */
	public void setReg(String reg) {
		// Stores the argument unchanged, null included. No setter in this class checks, trims or
		// converts its input.
		REG = reg;
	}


	/**
	 * @return the reg
	 */
	public String getReg() {
		return REG;
	}


	/**
	 * @param vlTotServ the vlTotServ to set
	 */
	public void setVlTotServ(BigDecimal vlTotServ) {
		this.vlTotServ = vlTotServ;
	}


	/**
	 * @return the vlTotServ
	 */
	public BigDecimal getVlTotServ() {
		return vlTotServ;
	}


	/**
	 * @param vlBcPis the vlBcPis to set
	 */
	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}


	/**
	 * @return the vlBcPis
	 */
	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}


	/**
	 * @param vlPisImp the vlPisImp to set
	 */
	public void setVlPisImp(BigDecimal vlPisImp) {
		this.vlPisImp = vlPisImp;
	}


	/**
	 * @return the vlPisImp
	 */
	public BigDecimal getVlPisImp() {
		return vlPisImp;
	}


	/**
	 * @param dtPagPis the dtPagPis to set
	 */
	public void setDtPagPis(String dtPagPis) {
		this.dtPagPis = dtPagPis;
	}


	/**
	 * @return the dtPagPis
	 */
	public String getDtPagPis() {
		return dtPagPis;
	}


	/**
	 * @param vlBcCofins the vlBcCofins to set
	 */
	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}


	/**
	 * @return the vlBcCofins
	 */
	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}


	/**
	 * @param vlCofinsImp the vlCofinsImp to set
	 */
	public void setVlCofinsImp(BigDecimal vlCofinsImp) {
		this.vlCofinsImp = vlCofinsImp;
	}


	/**
	 * @return the vlCofinsImp
	 */
	public BigDecimal getVlCofinsImp() {
		return vlCofinsImp;
	}


	/**
	 * @param dtPagCofins the dtPagCofins to set
	 */
	public void setDtPagCofins(String dtPagCofins) {
		this.dtPagCofins = dtPagCofins;
	}


	/**
	 * @return the dtPagCofins
	 */
	public String getDtPagCofins() {
		return dtPagCofins;
	}


	/**
	 * @param locExeServ the locExeServ to set
	 */
	public void setLocExeServ(String locExeServ) {
		this.locExeServ = locExeServ;
	}


	/**
	 * @return the locExeServ
	 */
	public String getLocExeServ() {
		return locExeServ;
	}


	/**
	 * @param chave the chave to set
	 */
	public void setChave(BigDecimal chave) {
		CHAVE = chave;
	}

	/**
	 * @return the cHAVE
	 */
	public BigDecimal getChave() {
		return CHAVE;
	}
}
