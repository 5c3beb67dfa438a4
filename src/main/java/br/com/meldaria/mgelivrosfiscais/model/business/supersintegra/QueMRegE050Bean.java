/*
 * Mutable bean extending BaseObject that carries the E050 values through plain getters and
 * setters, one pair per private field, with no validation or derived data. Defaults are non-null:
 * empty text, 0L for the Long counters and BigDecimal.ZERO for the amounts and CHAVE.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE050Bean extends BaseObject {

	private String REG = "";
	private String COD_MOD = "";
	private String SER = "";
	private String SUB = "";
	/**
	 * The initial and final document numbers are stored separately with no ordering check, so
	 * NUM_DOC_INI may be set above NUM_DOC_FIN. As boxed Longs they also accept null, which throws
	 * NullPointerException if it is later unboxed.
	 */
	private Long NUM_DOC_INI = 0L;
	private Long NUM_DOC_FIN = 0L;
	/**
	 * The date stays as unparsed text, in whatever format the caller sets.
	 */
	private String DT_DOC = "";
	private Long NUM_LCTO = 0L;
	/**
	 * QTD_CANC is not tied to the number range: a range of 1 to 10 with QTD_CANC set to 30 is
	 * stored as given, with no check that the count fits within the ten numbers.
	 */
	private Long QTD_CANC = 0L;
	/**
	 * Amounts are independent, and VL_CONT is not computed from VL_BC_ICMS, VL_ISNT_ICMS and
	 * VL_OUT_ICMS.
	 */
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS = BigDecimal.ZERO;
	private String COD_INF_OBS = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getREG() {
		return this.REG;
	}

	public void setREG(final String reg) {
		this.REG = reg;
	}

	public String getCOD_MOD() {
		return this.COD_MOD;
	}

	public void setCOD_MOD(final String codMod) {
		this.COD_MOD = codMod;
	}

	public String getSER() {
		return this.SER;
	}

	public void setSER(final String ser) {
		this.SER = ser;
	}

	public String getSUB() {
		return this.SUB;
	}

	public void setSUB(final String sub) {
		this.SUB = sub;
	}

	public Long getNUM_DOC_INI() {
		return this.NUM_DOC_INI;
	}

	public void setNUM_DOC_INI(final Long numDocIni) {
		this.NUM_DOC_INI = numDocIni;
	}

	public Long getNUM_DOC_FIN() {
		return this.NUM_DOC_FIN;
	}

	public void setNUM_DOC_FIN(final Long numDocFin) {
		this.NUM_DOC_FIN = numDocFin;
	}

	public String getDT_DOC() {
		return this.DT_DOC;
	}

	public void setDT_DOC(final String dtDoc) {
		this.DT_DOC = dtDoc;
	}

	public Long getNUM_LCTO() {
		return this.NUM_LCTO;
	}

	public void setNUM_LCTO(final Long numLcto) {
		this.NUM_LCTO = numLcto;
	}

	public Long getQTD_CANC() {
		return this.QTD_CANC;
	}

	public void setQTD_CANC(final Long qtdCanc) {
		this.QTD_CANC = qtdCanc;
	}

	public BigDecimal getVL_CONT() {
		return this.VL_CONT;
	}

	public void setVL_CONT(final BigDecimal vlCont) {
		this.VL_CONT = vlCont;
	}

	public BigDecimal getVL_BC_ICMS() {
		return this.VL_BC_ICMS;
	}

	public void setVL_BC_ICMS(final BigDecimal vlBcIcms) {
		this.VL_BC_ICMS = vlBcIcms;
	}

	public BigDecimal getVL_ICMS() {
		return this.VL_ICMS;
	}

	public void setVL_ICMS(final BigDecimal vlIcms) {
		this.VL_ICMS = vlIcms;
	}

	public BigDecimal getVL_ISNT_ICMS() {
		return this.VL_ISNT_ICMS;
	}

	public void setVL_ISNT_ICMS(final BigDecimal vlIsntIcms) {
		this.VL_ISNT_ICMS = vlIsntIcms;
	}

	public BigDecimal getVL_OUT_ICMS() {
		return this.VL_OUT_ICMS;
	}

	public void setVL_OUT_ICMS(final BigDecimal vlOutIcms) {
		this.VL_OUT_ICMS = vlOutIcms;
	}

	public String getCOD_INF_OBS() {
		return this.COD_INF_OBS;
	}

	public void setCOD_INF_OBS(final String codInfObs) {
		this.COD_INF_OBS = codInfObs;
	}

	public BigDecimal getCHAVE() {
		return this.CHAVE;
	}

	public void setCHAVE(final BigDecimal chave) {
		this.CHAVE = chave;
	}
}
