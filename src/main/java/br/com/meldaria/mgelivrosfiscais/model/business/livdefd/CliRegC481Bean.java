/*
 * Holds one PIS line of a C481 register: a CST code, item and base amounts, rate and quantity
 * fields kept as text, the PIS amount, item and account codes, a date string and a BigDecimal
 * CHAVE. compareTo sorts lines by date, then item code, then CST code, then rate, so lines for the
 * same day and item group together. The amounts, REG, COD_CTA and CHAVE take no part in the
 * ordering.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliRegC481Bean extends BaseObject implements Comparable<CliRegC481Bean> {
	private String REG;
	private String CST_PIS;
	private BigDecimal VL_ITEM;
	private BigDecimal VL_BC_PIS;
	/**
	 * Rates and quantities are strings, so they sort as text and any arithmetic on them first
	 * needs parsing.
	 */
	private String ALIQ_PIS;
	private String QUANT_BC_PIS;
	private String ALIQ_PIS_QUANT;
	private BigDecimal VL_PIS;
	private String COD_ITEM;
	private String COD_CTA;
	private String DT_DOC;
	private BigDecimal CHAVE;
	private boolean DT_DOCVisible;

	/**
	 * Every field starts non-null, with strings empty and amounts zero, so the null branches in
	 * compareTo only matter once a setter stores null.
	 */
	public CliRegC481Bean() {
		super();
		this.REG = "";
		this.CST_PIS = "";
		this.VL_ITEM = BigDecimal.ZERO;
		this.VL_BC_PIS = BigDecimal.ZERO;
		this.ALIQ_PIS = "";
		this.QUANT_BC_PIS = "";
		this.ALIQ_PIS_QUANT = "";
		this.VL_PIS = BigDecimal.ZERO;
		this.COD_ITEM = "";
		this.COD_CTA = "";
		this.DT_DOC = "";
		this.CHAVE = BigDecimal.ZERO;
	}

	public void setREG(String rEG) {
		this.REG = rEG;
	}

	public String getREG() {
		return this.REG;
	}

	public void setVL_ITEM(BigDecimal vL_ITEM) {
		this.VL_ITEM = vL_ITEM;
	}

	public BigDecimal getVL_ITEM() {
		return this.VL_ITEM;
	}

	public void setVL_BC_PIS(BigDecimal vL_BC_PIS) {
		this.VL_BC_PIS = vL_BC_PIS;
	}

	public BigDecimal getVL_BC_PIS() {
		return this.VL_BC_PIS;
	}

	public void setVL_PIS(BigDecimal vL_PIS) {
		this.VL_PIS = vL_PIS;
	}

	public BigDecimal getVL_PIS() {
		return this.VL_PIS;
	}

	public void setCST_PIS(String cST_PIS) {
		this.CST_PIS = cST_PIS;
	}

	public String getCST_PIS() {
		return this.CST_PIS;
	}

	public void setCOD_ITEM(String cOD_ITEM) {
		this.COD_ITEM = cOD_ITEM;
	}

	public String getCOD_ITEM() {
		return this.COD_ITEM;
	}

	public void setALIQ_PIS(String aLIQ_PIS) {
		this.ALIQ_PIS = aLIQ_PIS;
	}

	public String getALIQ_PIS() {
		return this.ALIQ_PIS;
	}

	public void setQUANT_BC_PIS(String qUANT_BC_PIS) {
		this.QUANT_BC_PIS = qUANT_BC_PIS;
	}

	public String getQUANT_BC_PIS() {
		return this.QUANT_BC_PIS;
	}

	public void setALIQ_PIS_QUANT(String aLIQ_PIS_QUANT) {
		this.ALIQ_PIS_QUANT = aLIQ_PIS_QUANT;
	}

	public String getALIQ_PIS_QUANT() {
		return this.ALIQ_PIS_QUANT;
	}

	public void setCOD_CTA(String cOD_CTA) {
		this.COD_CTA = cOD_CTA;
	}

	public String getCOD_CTA() {
		return this.COD_CTA;
	}

	public void setCHAVE(BigDecimal cHAVE) {
		this.CHAVE = cHAVE;
	}

	public BigDecimal getCHAVE() {
		return this.CHAVE;
	}

	public void setDT_DOC(String dT_DOC) {
		this.DT_DOC = dT_DOC;
	}

	public String getDT_DOC() {
		return this.DT_DOC;
	}

	public void setDT_DOCVisible(boolean dT_DOCVisible) {
		this.DT_DOCVisible = dT_DOCVisible;
	}

	public boolean isDT_DOCVisible() {
		return this.DT_DOCVisible;
	}

	public int compareTo(CliRegC481Bean o) {
		int result = 0;

		// At each key a null sorts before any value. DT_DOC is compared character by character,
		// not as a parsed date, so its order follows the string's layout.
		if (this.DT_DOC != null) {
			if (o.DT_DOC != null) {
				result = this.DT_DOC.compareTo(o.DT_DOC);
				if (result != 0)
					return result;
			} else {
				return 1;
			}
		}
		else if (o.DT_DOC != null) {
			return -1;
		}

		if (this.COD_ITEM != null) {
			if (o.COD_ITEM != null) {
				result = this.COD_ITEM.compareTo(o.COD_ITEM);
				if (result != 0)
					return result;
			} else {
				return 1;
			}
		}
		else if (o.COD_ITEM != null) {
			return -1;
		}

		if (this.CST_PIS != null) {
			if (o.CST_PIS != null) {
				result = this.CST_PIS.compareTo(o.CST_PIS);
				if (result != 0)
					return result;
			} else {
				return 1;
			}
		}
		else if (o.CST_PIS != null) {
			return -1;
		}

		// The last key returns its comparison directly. As text, a rate of "10" sorts before "9"
		// because '1' is less than '9'.
		if (this.ALIQ_PIS != null) {
			if (o.ALIQ_PIS != null)
				return this.ALIQ_PIS.compareTo(o.ALIQ_PIS);
			return 1;
		}

		if (o.ALIQ_PIS != null) {
			return -1;
		}

		// Reached with 0 only when all four keys are equal, or null on both sides.
		return result;
	}
}
