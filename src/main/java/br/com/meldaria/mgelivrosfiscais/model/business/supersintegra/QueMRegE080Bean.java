/*
 * Holds the values of one E080 record as a mutable bean. Indicator, number and date fields are
 * Strings starting at "", amounts are BigDecimals starting at zero, and IND_OBS is also numeric.
 * Each getter and setter reads or overwrites one field directly. The per-tax parts and the totals
 * are stored side by side and never derived from one another.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E080 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE080Bean extends BaseObject {

	private String REG = "";
	/**
	 * IND_MR and NUM_MR_ECF are text and start as "", so unset values read as empty rather than
	 * null.
	 */
	private String IND_MR = "";
	private String NUM_MR_ECF = "";
	/**
	 * NUM_LCTO is a String here, whereas E020 and E100 hold it as a Long; a value such as 0012
	 * therefore keeps its leading zeros in this bean.
	 */
	private String NUM_LCTO = "";
	/**
	 * DT_MR_ECF is stored exactly as passed, with no parsing or format check.
	 */
	private String DT_MR_ECF = "";
	/**
	 * VL_BRT and the amounts after it start as the shared immutable BigDecimal.ZERO and keep
	 * whatever scale the setter receives.
	 */
	private BigDecimal VL_BRT = BigDecimal.ZERO;
	/**
	 * The ISSQN and ICMS cancellation parts are independent of VL_CANC. Setting 8 and 2 leaves
	 * VL_CANC at 0 until it is set to 10.
	 */
	private BigDecimal VL_CANC_ISSQN = BigDecimal.ZERO;
	private BigDecimal VL_CANC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_CANC = BigDecimal.ZERO;
	/**
	 * Discount and ACMO parts follow the same pattern and do not update VL_DESC or VL_ACMO.
	 */
	private BigDecimal VL_DESC_ISSQN = BigDecimal.ZERO;
	private BigDecimal VL_DESC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_DESC = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ISSQN = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ACMO = BigDecimal.ZERO;
	private BigDecimal VL_ISSQN = BigDecimal.ZERO;
	/**
	 * VL_CONT is not computed from the gross, cancellation or discount amounts above it.
	 */
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	/**
	 * The ICMS base, tax, exempt, non-taxed and ST amounts are stored separately, with no relation
	 * checked.
	 */
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ISEN = BigDecimal.ZERO;
	private BigDecimal VL_NT = BigDecimal.ZERO;
	private BigDecimal VL_ST = BigDecimal.ZERO;
	/**
	 * IND_OBS is a BigDecimal defaulting to zero, unlike the String COD_INF_OBS used in the other
	 * beans here.
	 */
	private BigDecimal IND_OBS = BigDecimal.ZERO;

	/**
	 * Accessor names mirror the field names exactly, so a field and its two accessors must be
	 * renamed together.
	 */
	public String getREG() {
		return this.REG;
	}

	public void setREG(String REG) {
		this.REG = REG;
	}

	public String getIND_MR() {
		return this.IND_MR;
	}

	public void setIND_MR(String IND_MR) {
		this.IND_MR = IND_MR;
	}

	public String getNUM_MR_ECF() {
		return this.NUM_MR_ECF;
	}

	public void setNUM_MR_ECF(String NUM_MR_ECF) {
		this.NUM_MR_ECF = NUM_MR_ECF;
	}

	public String getNUM_LCTO() {
		return this.NUM_LCTO;
	}

	public void setNUM_LCTO(String NUM_LCTO) {
		this.NUM_LCTO = NUM_LCTO;
	}

	public String getDT_MR_ECF() {
		return this.DT_MR_ECF;
	}

	public void setDT_MR_ECF(String DT_MR_ECF) {
		this.DT_MR_ECF = DT_MR_ECF;
	}

	public BigDecimal getVL_BRT() {
		return this.VL_BRT;
	}

	public void setVL_BRT(BigDecimal VL_BRT) {
		this.VL_BRT = VL_BRT;
	}

	public BigDecimal getVL_CANC_ISSQN() {
		return this.VL_CANC_ISSQN;
	}

	public void setVL_CANC_ISSQN(BigDecimal VL_CANC_ISSQN) {
		this.VL_CANC_ISSQN = VL_CANC_ISSQN;
	}

	public BigDecimal getVL_CANC_ICMS() {
		return this.VL_CANC_ICMS;
	}

	public void setVL_CANC_ICMS(BigDecimal VL_CANC_ICMS) {
		this.VL_CANC_ICMS = VL_CANC_ICMS;
	}

	public BigDecimal getVL_CANC() {
		return this.VL_CANC;
	}

	public void setVL_CANC(BigDecimal VL_CANC) {
		this.VL_CANC = VL_CANC;
	}

	public BigDecimal getVL_DESC_ISSQN() {
		return this.VL_DESC_ISSQN;
	}

	public void setVL_DESC_ISSQN(BigDecimal VL_DESC_ISSQN) {
		this.VL_DESC_ISSQN = VL_DESC_ISSQN;
	}

	public BigDecimal getVL_DESC_ICMS() {
		return this.VL_DESC_ICMS;
	}

	public void setVL_DESC_ICMS(BigDecimal VL_DESC_ICMS) {
		this.VL_DESC_ICMS = VL_DESC_ICMS;
	}

	public BigDecimal getVL_DESC() {
		return this.VL_DESC;
	}

	public void setVL_DESC(BigDecimal VL_DESC) {
		this.VL_DESC = VL_DESC;
	}

	public BigDecimal getVL_ACMO_ISSQN() {
		return this.VL_ACMO_ISSQN;
	}

	public void setVL_ACMO_ISSQN(BigDecimal VL_ACMO_ISSQN) {
		this.VL_ACMO_ISSQN = VL_ACMO_ISSQN;
	}

	public BigDecimal getVL_ACMO_ICMS() {
		return this.VL_ACMO_ICMS;
	}

	public void setVL_ACMO_ICMS(BigDecimal VL_ACMO_ICMS) {
		this.VL_ACMO_ICMS = VL_ACMO_ICMS;
	}

	public BigDecimal getVL_ACMO() {
		return this.VL_ACMO;
	}

	public void setVL_ACMO(BigDecimal VL_ACMO) {
		this.VL_ACMO = VL_ACMO;
	}

	public BigDecimal getVL_ISSQN() {
		return this.VL_ISSQN;
	}

	public void setVL_ISSQN(BigDecimal VL_ISSQN) {
		this.VL_ISSQN = VL_ISSQN;
	}

	public BigDecimal getVL_CONT() {
		return this.VL_CONT;
	}

	public void setVL_CONT(BigDecimal VL_CONT) {
		this.VL_CONT = VL_CONT;
	}

	public BigDecimal getVL_BC_ICMS() {
		return this.VL_BC_ICMS;
	}

	public void setVL_BC_ICMS(BigDecimal VL_BC_ICMS) {
		this.VL_BC_ICMS = VL_BC_ICMS;
	}

	public BigDecimal getVL_ICMS() {
		return this.VL_ICMS;
	}

	public void setVL_ICMS(BigDecimal VL_ICMS) {
		this.VL_ICMS = VL_ICMS;
	}

	public BigDecimal getVL_ISEN() {
		return this.VL_ISEN;
	}

	public void setVL_ISEN(BigDecimal VL_ISEN) {
		this.VL_ISEN = VL_ISEN;
	}

	public BigDecimal getVL_NT() {
		return this.VL_NT;
	}

	public void setVL_NT(BigDecimal VL_NT) {
		this.VL_NT = VL_NT;
	}

	public BigDecimal getVL_ST() {
		return this.VL_ST;
	}

	public void setVL_ST(BigDecimal VL_ST) {
		this.VL_ST = VL_ST;
	}

	public BigDecimal getIND_OBS() {
		return this.IND_OBS;
	}

	public void setIND_OBS(BigDecimal IND_OBS) {
		// The setter accepts null, which replaces the zero default.
		this.IND_OBS = IND_OBS;
	}
}
