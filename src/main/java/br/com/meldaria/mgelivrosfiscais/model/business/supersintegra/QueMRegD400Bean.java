/*
 * Holds the values of one D400 record as a mutable bean. Strings start empty, document and nature
 * numbers start as 0L Longs, and amounts start at BigDecimal.ZERO. The getters and setters pass
 * values straight through, so any consistency between amounts is left to the code that fills the
 * bean.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One D400 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegD400Bean extends BaseObject {

	/**
	 * The "" defaults keep text fields non-null until a setter stores something else, including
	 * null.
	 */
	private String REG = "";
	private String IND_OPER = "";
	private String IND_EMIT = "";
	private String COD_MOD = "";
	private String COD_PART = "";
	private String COD_SIT = "";
	/**
	 * COD_NAT is a Long here and defaults to 0L, while COD_CONS just below is a String defaulting
	 * to "", so the two need different setter arguments.
	 */
	private Long COD_NAT = 0L;
	private String SER = "";
	private String SUB = "";
	private String COD_CONS = "";
	/**
	 * NUM_DOC as a Long drops any leading zeros in a document number; for example, 00042 becomes
	 * 42.
	 */
	private Long NUM_DOC = 0L;
	/**
	 * Both dates are Strings kept exactly as passed, with no parsing or format check.
	 */
	private String DT_DOC = "";
	private String DT_A_P = "";
	/**
	 * The document, discount, service, third-party and ICMS amounts are stored independently; none
	 * is computed from the others. A VL_DOC of 100 with a VL_DESC of 10 does not set VL_SERV to
	 * 90.
	 */
	private BigDecimal VL_DOC = BigDecimal.ZERO;
	private BigDecimal VL_DESC = BigDecimal.ZERO;
	private BigDecimal VL_SERV = BigDecimal.ZERO;
	private BigDecimal VL_DA = BigDecimal.ZERO;
	private BigDecimal VL_SERV_NT = BigDecimal.ZERO;
	private BigDecimal VL_TERC = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private String COD_INF_OBS = "";

	/**
	 * Accessor names copy the field names, such as getVL_SERV_NT for VL_SERV_NT, so the field and
	 * both accessors must be renamed together.
	 */
	public String getREG() {
		return this.REG;
	}

	public void setREG(String REG) {
		this.REG = REG;
	}

	public String getIND_OPER() {
		return this.IND_OPER;
	}

	public void setIND_OPER(String IND_OPER) {
		this.IND_OPER = IND_OPER;
	}

	public String getIND_EMIT() {
		return this.IND_EMIT;
	}

	public void setIND_EMIT(String IND_EMIT) {
		this.IND_EMIT = IND_EMIT;
	}

	public String getCOD_MOD() {
		return this.COD_MOD;
	}

	public void setCOD_MOD(String COD_MOD) {
		this.COD_MOD = COD_MOD;
	}

	public String getCOD_PART() {
		return this.COD_PART;
	}

	public void setCOD_PART(String COD_PART) {
		this.COD_PART = COD_PART;
	}

	public String getCOD_SIT() {
		return this.COD_SIT;
	}

	public void setCOD_SIT(String COD_SIT) {
		this.COD_SIT = COD_SIT;
	}

	public Long getCOD_NAT() {
		return this.COD_NAT;
	}

	public void setCOD_NAT(Long COD_NAT) {
		this.COD_NAT = COD_NAT;
	}

	public String getSER() {
		return this.SER;
	}

	public void setSER(String SER) {
		this.SER = SER;
	}

	public String getSUB() {
		return this.SUB;
	}

	public void setSUB(String SUB) {
		this.SUB = SUB;
	}

	public String getCOD_CONS() {
		return this.COD_CONS;
	}

	public void setCOD_CONS(String COD_CONS) {
		this.COD_CONS = COD_CONS;
	}

	public Long getNUM_DOC() {
		return this.NUM_DOC;
	}

	public void setNUM_DOC(Long NUM_DOC) {
		this.NUM_DOC = NUM_DOC;
	}

	public String getDT_DOC() {
		return this.DT_DOC;
	}

	public void setDT_DOC(String DT_DOC) {
		this.DT_DOC = DT_DOC;
	}

	public String getDT_A_P() {
		return this.DT_A_P;
	}

	public void setDT_A_P(String DT_A_P) {
		this.DT_A_P = DT_A_P;
	}

	public BigDecimal getVL_DOC() {
		return this.VL_DOC;
	}

	public void setVL_DOC(BigDecimal VL_DOC) {
		this.VL_DOC = VL_DOC;
	}

	public BigDecimal getVL_DESC() {
		return this.VL_DESC;
	}

	public void setVL_DESC(BigDecimal VL_DESC) {
		this.VL_DESC = VL_DESC;
	}

	public BigDecimal getVL_SERV() {
		return this.VL_SERV;
	}

	public void setVL_SERV(BigDecimal VL_SERV) {
		this.VL_SERV = VL_SERV;
	}

	public BigDecimal getVL_DA() {
		return this.VL_DA;
	}

	public void setVL_DA(BigDecimal VL_DA) {
		this.VL_DA = VL_DA;
	}

	public BigDecimal getVL_SERV_NT() {
		return this.VL_SERV_NT;
	}

	public void setVL_SERV_NT(BigDecimal VL_SERV_NT) {
		this.VL_SERV_NT = VL_SERV_NT;
	}

	public BigDecimal getVL_TERC() {
		return this.VL_TERC;
	}

	public void setVL_TERC(BigDecimal VL_TERC) {
		this.VL_TERC = VL_TERC;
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

	public String getCOD_INF_OBS() {
		return this.COD_INF_OBS;
	}

	/**
	 * Like every setter here, this one stores its argument without a null check, which replaces
	 * the "" default.
	 */
	public void setCOD_INF_OBS(String COD_INF_OBS) {
		this.COD_INF_OBS = COD_INF_OBS;
	}
}
