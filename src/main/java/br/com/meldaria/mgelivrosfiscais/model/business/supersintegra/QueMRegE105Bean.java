/*
 * Holds the values of one E105 line as plain fields with accessors, and no method here computes or
 * checks anything. When the bean is given to PersistenceHelper.concatValuesOfProperties, each
 * field is read through its getter and written in declaration order between "|" separators. The
 * getter is found by the name after "get" with the case ignored, so getVL_CONT serves VL_CONT.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One E105 line of the Supersintegra file: the fields are written in the order declared here, joined by "|".
 */
public class QueMRegE105Bean extends BaseObject {

	private String REG = "";
	private String CFOP = "";
	/**
	 * Numbers start at zero, so an unset value is written "0,00" by the two-place format, while a
	 * null set here writes an empty field. For example, ALIQ_ICMS 18 is written "18,00".
	 */
	private BigDecimal ALIQ_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_CONT = BigDecimal.ZERO;
	private BigDecimal VL_BC_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_ISNT_ICMS = BigDecimal.ZERO;
	private BigDecimal VL_OUT_ICMS = BigDecimal.ZERO;

	public String getREG() {
		return this.REG;
	}

	public void setREG(String REG) {
		this.REG = REG;
	}

	public String getCFOP() {
		return this.CFOP;
	}

	public void setCFOP(String CFOP) {
		this.CFOP = CFOP;
	}

	public BigDecimal getALIQ_ICMS() {
		return this.ALIQ_ICMS;
	}

	public void setALIQ_ICMS(BigDecimal ALIQ_ICMS) {
		this.ALIQ_ICMS = ALIQ_ICMS;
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
}
