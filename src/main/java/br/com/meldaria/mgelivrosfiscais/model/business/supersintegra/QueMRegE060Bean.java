/*
 * Holds the values of one E060 record as a mutable bean. The equipment counters and
 * document-number range are Longs starting at 0L, the grand totals and amounts are BigDecimals
 * starting at zero, and the text codes are Strings starting at "". Each getter and setter touches
 * exactly one field. No total is derived from its parts, and no range is checked, so the values
 * reflect only what callers set.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E060 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE060Bean extends BaseObject {

	/**
	 * REG, COD_MOD, ECF_FAB, DT_DOC and COD_INF_OBS are Strings defaulting to "", which keeps them
	 * non-null until a setter stores null.
	 */
	private String REG = "";
	private String COD_MOD = "";
	/**
	 * ECF_CX, CRO and CRZ are Longs starting at 0L; any leading zeros in a supplied counter are
	 * not kept.
	 */
	private Long ECF_CX = 0L;
	private String ECF_FAB = "";
	private Long CRO = 0L;
	private Long CRZ = 0L;
	/**
	 * DT_DOC is a String stored as given, with no date parsing.
	 */
	private String DT_DOC = "";
	/**
	 * NUM_DOC_INI and NUM_DOC_FIN are stored independently; the bean does not require INI to be
	 * less than or equal to FIN, so a range of 50 to 40 is kept as set.
	 */
	private Long NUM_DOC_INI = 0L;
	private Long NUM_DOC_FIN = 0L;
	/**
	 * GT_INI and GT_FIN are separate BigDecimals, and their difference is not compared with
	 * VL_BRT. For example, 1000 and 1500 do not make VL_BRT 500.
	 */
	private BigDecimal GT_INI = BigDecimal.ZERO;
	private BigDecimal GT_FIN = BigDecimal.ZERO;
	/**
	 * VL_BRT is stored as given; nothing here computes it or checks it against the other amounts.
	 */
	private BigDecimal VL_BRT = BigDecimal.ZERO;
	/**
	 * The ISSQN and ICMS parts of cancellations are stored separately from VL_CANC. Setting 10 and
	 * 5 leaves VL_CANC at 0 until a caller sets it to 15.
	 */
	private BigDecimal VL_CANC_ISSQN = BigDecimal.ZERO;
	private BigDecimal VL_CANC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_CANC = BigDecimal.ZERO;
	/**
	 * Discounts follow the same pattern: VL_DESC_ISSQN and VL_DESC_ICMS do not update VL_DESC.
	 */
	private BigDecimal VL_DESC_ISSQN = BigDecimal.ZERO;
	private BigDecimal VL_DESC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_DESC = BigDecimal.ZERO;
	/**
	 * The ACMO parts and VL_ACMO are also independent fields with no derived sum.
	 */
	private BigDecimal VL_ACMO_ISSQN = BigDecimal.ZERO;
	private BigDecimal VL_ACMO_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ACMO = BigDecimal.ZERO;
	private BigDecimal VL_ISSQN = BigDecimal.ZERO;
	/**
	 * VL_LIQ is not derived from VL_BRT minus cancellations and discounts; it holds only what its
	 * setter received.
	 */
	private BigDecimal VL_LIQ = BigDecimal.ZERO;
	/**
	 * The ICMS base, tax, exempt, non-taxed and ST amounts start at zero and are not balanced
	 * against VL_LIQ.
	 */
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ISEN = BigDecimal.ZERO;
	private BigDecimal VL_NT = BigDecimal.ZERO;
	private BigDecimal VL_ST = BigDecimal.ZERO;
	private String COD_INF_OBS = "";

	/**
	 * Accessor names copy field names exactly, such as getVL_CANC_ISSQN, so a rename must cover
	 * the field and both accessors.
	 */
	public String getREG() {
		return this.REG;
	}

	public void setREG(String REG) {
		this.REG = REG;
	}

	public String getCOD_MOD() {
		return this.COD_MOD;
	}

	public void setCOD_MOD(String COD_MOD) {
		this.COD_MOD = COD_MOD;
	}

	public Long getECF_CX() {
		return this.ECF_CX;
	}

	public void setECF_CX(Long ECF_CX) {
		this.ECF_CX = ECF_CX;
	}

	public String getECF_FAB() {
		return this.ECF_FAB;
	}

	public void setECF_FAB(String ECF_FAB) {
		this.ECF_FAB = ECF_FAB;
	}

	public Long getCRO() {
		return this.CRO;
	}

	public void setCRO(Long CRO) {
		this.CRO = CRO;
	}

	public Long getCRZ() {
		return this.CRZ;
	}

	public void setCRZ(Long CRZ) {
		this.CRZ = CRZ;
	}

	public String getDT_DOC() {
		return this.DT_DOC;
	}

	public void setDT_DOC(String DT_DOC) {
		this.DT_DOC = DT_DOC;
	}

	public Long getNUM_DOC_INI() {
		return this.NUM_DOC_INI;
	}

	public void setNUM_DOC_INI(Long NUM_DOC_INI) {
		this.NUM_DOC_INI = NUM_DOC_INI;
	}

	public Long getNUM_DOC_FIN() {
		return this.NUM_DOC_FIN;
	}

	public void setNUM_DOC_FIN(Long NUM_DOC_FIN) {
		this.NUM_DOC_FIN = NUM_DOC_FIN;
	}

	public BigDecimal getGT_INI() {
		return this.GT_INI;
	}

	public void setGT_INI(BigDecimal GT_INI) {
		this.GT_INI = GT_INI;
	}

	public BigDecimal getGT_FIN() {
		return this.GT_FIN;
	}

	public void setGT_FIN(BigDecimal GT_FIN) {
		this.GT_FIN = GT_FIN;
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

	public BigDecimal getVL_LIQ() {
		return this.VL_LIQ;
	}

	public void setVL_LIQ(BigDecimal VL_LIQ) {
		this.VL_LIQ = VL_LIQ;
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

	public String getCOD_INF_OBS() {
		return this.COD_INF_OBS;
	}

	public void setCOD_INF_OBS(String COD_INF_OBS) {
		// Like the other setters, this one stores null without complaint, which replaces the ""
		// default.
		this.COD_INF_OBS = COD_INF_OBS;
	}
}
