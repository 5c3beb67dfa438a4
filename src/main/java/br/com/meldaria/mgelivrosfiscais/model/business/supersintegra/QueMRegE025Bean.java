/*
 * Mutable bean extending BaseObject that holds one set of E025 partial totals, with a plain getter
 * and setter per private field and no calculation or validation. Every amount starts at
 * BigDecimal.ZERO and both text fields start as the empty string, so unset values read as zero or
 * empty rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegE025Bean extends BaseObject //DETALHAMENTO DOS TOTAIS PARCIAIS ICMS E IPI POR CFOP
{

	private String REG = "";
	/**
	 * CFOP is kept as text here, so "1234" and "01234" are different values under String.equals.
	 * The E055 bean keeps its CFOP as a BigDecimal instead.
	 */
	private String CFOP = "";
	/**
	 * Each partial amount is independent: nothing here sums them or checks VL_ICMS_P against
	 * VL_BC_ICMS_P times ALIQ_ICMS. For example, a base of 100 and a rate of 18 leave VL_ICMS_P at
	 * 0 until it is set.
	 */
	private BigDecimal VL_CONT_P = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS_P = BigDecimal.ZERO;
	private BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_ST_P = BigDecimal.ZERO;
	private BigDecimal VL_COMPL_P = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS_P = BigDecimal.ZERO;
	private BigDecimal VL_BC_IPI_P = BigDecimal.ZERO;
	private BigDecimal VL_IPI_P = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_IPI_P = BigDecimal.ZERO;
	private BigDecimal VL_OUT_IPI_P = BigDecimal.ZERO;
	
	/**
	 * CHAVE is a BigDecimal that defaults to zero and changes only through setCHAVE; this class
	 * only stores it.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;
    
	public String getREG() {
		return REG;
	}
	
	public void setREG(String reg) {
		REG = reg;
	}
	
	public String getCFOP() {
		return CFOP;
	}
	
	public void setCFOP(String cfop) {
		CFOP = cfop;
	}
	
	public BigDecimal getVL_CONT_P() {
		return VL_CONT_P;
	}
	
	public void setVL_CONT_P(BigDecimal vlContP) {
		VL_CONT_P = vlContP;
	}
	
	public BigDecimal getVL_BC_ICMS_P() {
		return VL_BC_ICMS_P;
	}
	
	public void setVL_BC_ICMS_P(BigDecimal vlBcIcmsP) {
		VL_BC_ICMS_P = vlBcIcmsP;
	}
	
	public BigDecimal getALIQ_ICMS() {
		return ALIQ_ICMS;
	}
	
	public void setALIQ_ICMS(BigDecimal aliqIcms) {
		ALIQ_ICMS = aliqIcms;
	}
	
	public BigDecimal getVL_ICMS_P() {
		return VL_ICMS_P;
	}
	
	public void setVL_ICMS_P(BigDecimal vlIcmsP) {
		VL_ICMS_P = vlIcmsP;
	}
	
	public BigDecimal getVL_ST_P() {
		return VL_ST_P;
	}
	
	public void setVL_ST_P(BigDecimal vlStP) {
		VL_ST_P = vlStP;
	}
	
	public BigDecimal getVL_COMPL_P() {
		return VL_COMPL_P;
	}
	
	public void setVL_COMPL_P(BigDecimal vlComplP) {
		VL_COMPL_P = vlComplP;
	}
	
	public BigDecimal getVL_ISNT_ICMS_P() {
		return VL_ISNT_ICMS_P;
	}
	
	public void setVL_ISNT_ICMS_P(BigDecimal vlIsntIcmsP) {
		VL_ISNT_ICMS_P = vlIsntIcmsP;
	}
	
	public BigDecimal getVL_OUT_ICMS_P() {
		return VL_OUT_ICMS_P;
	}
	
	public void setVL_OUT_ICMS_P(BigDecimal vlOutIcmsP) {
		VL_OUT_ICMS_P = vlOutIcmsP;
	}
	
	public BigDecimal getVL_BC_IPI_P() {
		return VL_BC_IPI_P;
	}
	
	public void setVL_BC_IPI_P(BigDecimal vlBcIpiP) {
		VL_BC_IPI_P = vlBcIpiP;
	}
	
	public BigDecimal getVL_IPI_P() {
		return VL_IPI_P;
	}
	
	public void setVL_IPI_P(BigDecimal vlIpiP) {
		VL_IPI_P = vlIpiP;
	}
	
	public BigDecimal getVL_ISNT_IPI_P() {
		return VL_ISNT_IPI_P;
	}
	
	public void setVL_ISNT_IPI_P(BigDecimal vlIsntIpiP) {
		VL_ISNT_IPI_P = vlIsntIpiP;
	}
	
	public BigDecimal getVL_OUT_IPI_P() {
		return VL_OUT_IPI_P;
	}
	
	public void setVL_OUT_IPI_P(BigDecimal vlOutIpiP) {
		VL_OUT_IPI_P = vlOutIpiP;
	}
	
	public BigDecimal getCHAVE() {
		return CHAVE;
	}
	
	public void setCHAVE(BigDecimal chave) {
		CHAVE = chave;
	}
}
