/*
 * Holds one E120 line as plain fields with accessors and has no logic of its own. When given to
 * PersistenceHelper.concatValuesOfProperties, the fields are read through their getters and
 * written in declaration order between "|" separators, so moving a field here moves its column in
 * the line. Strings start as "" and numbers as zero, so an unset field never reads as null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E120 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE120Bean extends BaseObject {

	private String REG = "";
	private String IND_OPER = "";
	private String IND_EMIT = "";
	private String COD_MOD = "";
	private String COD_PART = "";
	private String COD_SIT = "";
	private String SER = "";
	private String SUB = "";
	/**
	 * NUM_DOC is a Long, not a BigDecimal, so concatValuesOfProperties writes it with toString and
	 * no decimal places. For example, 1234 is written "1234", while a BigDecimal 1234 would be
	 * "1234,00".
	 */
	private Long NUM_DOC = 0L;
	/**
	 * Dates are held as text and written exactly as given, so the caller must already have
	 * formatted them; only a java.util.Date value would be turned into ddMMyyyy.
	 */
	private String DT_DOC = "";
	/**
	 * Like NUM_DOC, this is a Long written as plain digits, so the default 0 is written "0" rather
	 * than an empty field.
	 */
	private Long NUM_LCTO = 0L;
	private String DT_A_P = "";
	private String CFOP = "";
	/**
	 * Money fields are written with two decimals and a comma, rounded half up, so 10.005 gives
	 * "10,01".
	 */
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS = BigDecimal.ZERO;
	private String COD_INF_OBS = "";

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

	public Long getNUM_LCTO() {
		return this.NUM_LCTO;
	}

	public void setNUM_LCTO(Long NUM_LCTO) {
		this.NUM_LCTO = NUM_LCTO;
	}

	public String getDT_A_P() {
		return this.DT_A_P;
	}

	public void setDT_A_P(String DT_A_P) {
		this.DT_A_P = DT_A_P;
	}

	public String getCFOP() {
		return this.CFOP;
	}

	public void setCFOP(String CFOP) {
		this.CFOP = CFOP;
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

	public BigDecimal getVL_ISNT_ICMS() {
		return this.VL_ISNT_ICMS;
	}

	public void setVL_ISNT_ICMS(BigDecimal VL_ISNT_ICMS) {
		this.VL_ISNT_ICMS = VL_ISNT_ICMS;
	}

	public BigDecimal getVL_OUT_ICMS() {
		return this.VL_OUT_ICMS;
	}

	public void setVL_OUT_ICMS(BigDecimal VL_OUT_ICMS) {
		this.VL_OUT_ICMS = VL_OUT_ICMS;
	}

	public String getCOD_INF_OBS() {
		return this.COD_INF_OBS;
	}

	public void setCOD_INF_OBS(String COD_INF_OBS) {
		this.COD_INF_OBS = COD_INF_OBS;
	}
}
