/*
 * Holds one row built around COD_OR and VL_OR, with DT_VCTO, COD_REC, UF_OR and process
 * references, as a mutable bean. Each getter/setter pair reads or replaces one field, with no
 * validation and no value derived from another.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE350Bean extends BaseObject {

	private String REG = "";
	private String COD_OR = "";
	private BigDecimal VL_OR = BigDecimal.ZERO;
	/**
	 * DT_VCTO is kept as a String, not a date type. No format is parsed or checked, so whatever
	 * text the caller sets is returned as is.
	 */
	private String DT_VCTO = "";
	private String COD_REC = "";
	private String UF_OR = "";
	private String NUM_PROC = "";
	/**
	 * IND_PROC defaults to 0l, the same value as 0L. As a boxed Long it can also be set to null,
	 * which throws a NullPointerException in any caller that unboxes it.
	 */
	private Long IND_PROC = 0l;
	private String DESC_PROC = "";
	private String COD_INF_OBS = "";

	
	public String getREG() {
		return REG;
	}
	public void setREG(String rEG) {
		REG = rEG;
	}
	public String getCOD_OR() {
		return COD_OR;
	}
	public void setCOD_OR(String cOD_OR) {
		COD_OR = cOD_OR;
	}
	public BigDecimal getVL_OR() {
		return VL_OR;
	}
	public void setVL_OR(BigDecimal vL_OR) {
		VL_OR = vL_OR;
	}
	public String getDT_VCTO() {
		return DT_VCTO;
	}
	public void setDT_VCTO(String dT_VCTO) {
		DT_VCTO = dT_VCTO;
	}
	public String getCOD_REC() {
		return COD_REC;
	}
	public void setCOD_REC(String cOD_REC) {
		COD_REC = cOD_REC;
	}
	public String getUF_OR() {
		return UF_OR;
	}
	public void setUF_OR(String uF_OR) {
		UF_OR = uF_OR;
	}
	public String getNUM_PROC() {
		return NUM_PROC;
	}
	public void setNUM_PROC(String nUM_PROC) {
		NUM_PROC = nUM_PROC;
	}
	public Long getIND_PROC() {
		return IND_PROC;
	}
	public void setIND_PROC(Long iND_PROC) {
		IND_PROC = iND_PROC;
	}
	public String getDESC_PROC() {
		return DESC_PROC;
	}
	public void setDESC_PROC(String dESC_PROC) {
		DESC_PROC = dESC_PROC;
	}
	public String getCOD_INF_OBS() {
		return COD_INF_OBS;
	}
	public void setCOD_INF_OBS(String cOD_INF_OBS) {
		COD_INF_OBS = cOD_INF_OBS;
	}
	
	
	
}
