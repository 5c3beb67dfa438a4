/*
 * Holds one row built from COD_AJ and the amount VL_AJ, together with process and observation
 * references, as a mutable bean. Its getters and setters read or replace single fields without
 * checks.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE340Bean extends BaseObject {

	private String REG = "";
	private String COD_AJ = "";
	/**
	 * VL_AJ keeps whatever sign it is given; nothing here rejects negative amounts.
	 */
	private BigDecimal VL_AJ = BigDecimal.ZERO;
	private String NUM_DA = "";
	private String NUM_PROC = "";
	/**
	 * IND_PROC is a boxed Long starting at 0L. The setter accepts null, and a caller that then
	 * unboxes the getter's result into a long gets a NullPointerException.
	 */
	private Long IND_PROC = 0L;
	private String DESC_PROC = "";
	private String COD_INF_OBS = "";
	

	public String getREG() {
		return REG;
	}
	public void setREG(String rEG) {
		REG = rEG;
	}
	public String getCOD_AJ() {
		return COD_AJ;
	}
	public void setCOD_AJ(String cOD_AJ) {
		COD_AJ = cOD_AJ;
	}
	public BigDecimal getVL_AJ() {
		return VL_AJ;
	}
	public void setVL_AJ(BigDecimal vL_AJ) {
		VL_AJ = vL_AJ;
	}
	public String getNUM_DA() {
		return NUM_DA;
	}
	public void setNUM_DA(String nUM_DA) {
		NUM_DA = nUM_DA;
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
