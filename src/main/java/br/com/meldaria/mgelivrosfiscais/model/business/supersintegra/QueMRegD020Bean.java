/*
 * Holds the values of one D020 record as a mutable bean. Text codes and dates are Strings
 * defaulting to "", counters and codes typed as numbers are Longs defaulting to 0L, and amounts
 * are BigDecimals defaulting to zero. Each setter replaces its field with the given value
 * unchecked, and each getter returns it as stored. A boolean flag is exposed read-only next to the
 * numeric nature reference.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One D020 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegD020Bean extends BaseObject {

	/**
	 * The "" defaults keep unset text fields non-null; a setter called with null overrides this,
	 * so readers cannot rely on non-null once a setter has run.
	 */
	private String REG = "";
	private String IND_OPER = "";
	private String IND_EMIT = "";
	private String COD_MOD = "";
	private String COD_PART = "";
	private String COD_SIT = "";
	private String COD_NAT = "";
	/**
	 * codNatRef is a Long kept beside the String COD_NAT; it starts at 0L, so an unset reference
	 * reads as zero rather than null.
	 */
	private Long codNatRef = 0L;
	private String SER = "";
	private String SUB = "";
	/**
	 * NUM_DOC is a Long, so a document number given with leading zeros, such as 000123, is held as
	 * 123.
	 */
	private Long NUM_DOC = 0L;
	/**
	 * Dates are plain Strings stored exactly as passed; nothing here parses them or checks their
	 * format, so a malformed date is kept as given.
	 */
	private String DT_DOC = "";
	private String DT_A_P = "";
	/**
	 * Amounts start as the immutable BigDecimal.ZERO and keep whatever scale the setter receives.
	 */
	private BigDecimal VL_DOC = BigDecimal.ZERO;
	private BigDecimal VL_DESC = BigDecimal.ZERO;
	private String IND_FRT = "";
	private BigDecimal VL_SERV = BigDecimal.ZERO;
	private String CST = "";
	/**
	 * CFOP is held as a Long, so any leading zeros in a code are not kept.
	 */
	private Long CFOP = 0L;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	/**
	 * The bean stores the ICMS base, rate and tax independently and computes nothing from them; a
	 * base of 100 at a rate of 12 leaves VL_ICMS at whatever was set, even if that is 0.
	 */
	private BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private String COD_INF_OBS = "";
	/**
	 * No setter or other member of this class assigns this flag after its initializer, so through
	 * this class it reads false.
	 */
	private boolean codNatRefVisible = false;

	/**
	 * The accessor names mirror the field names exactly, for example getREG for REG; renaming a
	 * field therefore means renaming its getter and setter in step.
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

	public String getCOD_NAT() {
		return this.COD_NAT;
	}

	public void setCOD_NAT(String COD_NAT) {
		this.COD_NAT = COD_NAT;
	}

	public Long getCodNatRef() {
		return this.codNatRef;
	}

	public void setCodNatRef(Long codNatRef) {
		this.codNatRef = codNatRef;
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

	public String getIND_FRT() {
		return this.IND_FRT;
	}

	public void setIND_FRT(String IND_FRT) {
		this.IND_FRT = IND_FRT;
	}

	public BigDecimal getVL_SERV() {
		return this.VL_SERV;
	}

	public void setVL_SERV(BigDecimal VL_SERV) {
		this.VL_SERV = VL_SERV;
	}

	public String getCST() {
		return this.CST;
	}

	public void setCST(String CST) {
		this.CST = CST;
	}

	public Long getCFOP() {
		return this.CFOP;
	}

	public void setCFOP(Long CFOP) {
		this.CFOP = CFOP;
	}

	public BigDecimal getVL_BC_ICMS() {
		return this.VL_BC_ICMS;
	}

	public void setVL_BC_ICMS(BigDecimal VL_BC_ICMS) {
		this.VL_BC_ICMS = VL_BC_ICMS;
	}

	public BigDecimal getALIQ_ICMS() {
		return this.ALIQ_ICMS;
	}

	public void setALIQ_ICMS(BigDecimal ALIQ_ICMS) {
		this.ALIQ_ICMS = ALIQ_ICMS;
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

	public void setCOD_INF_OBS(String COD_INF_OBS) {
		this.COD_INF_OBS = COD_INF_OBS;
	}

	/**
	 * Uses the "is" prefix because the field is a primitive boolean. It returns the flag as it was
	 * initialized, since nothing in this class changes it.
	 */
	public boolean isCodNatRefVisible() {
		return this.codNatRefVisible;
	}
}
