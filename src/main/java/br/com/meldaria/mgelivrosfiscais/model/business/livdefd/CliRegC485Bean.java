/*
 * Holds one COFINS line of a C485 register with the same fields as the C481 PIS bean: a CST code,
 * item and base amounts, text rate and quantity fields, the COFINS amount, item and account codes,
 * date text and CHAVE. Instances sort by DT_DOC, COD_ITEM, CST_COFINS and ALIQ_COFINS in that
 * order, and each key is read only when the earlier ones tie. The amounts, REG, COD_CTA and CHAVE
 * never affect the order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliRegC485Bean extends BaseObject implements Comparable<CliRegC485Bean> {
	private String REG;
	private String CST_COFINS;
	private BigDecimal VL_ITEM;
	private BigDecimal VL_BC_COFINS;
	/**
	 * Rate and quantity fields are text, so they compare and sort as strings rather than as
	 * numbers.
	 */
	private String ALIQ_COFINS;
	private String QUANT_BC_COFINS;
	private String ALIQ_COFINS_QUANT;
	private BigDecimal VL_COFINS;
	private String COD_ITEM;
	private String COD_CTA;
	private String DT_DOC;
	private BigDecimal CHAVE;
	private boolean DT_DOCVisible;

	/**
	 * All fields start non-null, and DT_DOCVisible is left at Java's false default.
	 */
	public CliRegC485Bean() {
		super();
		this.REG = "";
		this.CST_COFINS = "";
		this.VL_ITEM = BigDecimal.ZERO;
		this.VL_BC_COFINS = BigDecimal.ZERO;
		this.ALIQ_COFINS = "";
		this.QUANT_BC_COFINS = "";
		this.ALIQ_COFINS_QUANT = "";
		this.VL_COFINS = BigDecimal.ZERO;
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

	public void setVL_BC_COFINS(BigDecimal vL_BC_COFINS) {
		this.VL_BC_COFINS = vL_BC_COFINS;
	}

	public BigDecimal getVL_BC_COFINS() {
		return this.VL_BC_COFINS;
	}

	public void setVL_COFINS(BigDecimal vL_COFINS) {
		this.VL_COFINS = vL_COFINS;
	}

	public BigDecimal getVL_COFINS() {
		return this.VL_COFINS;
	}

	public void setCST_COFINS(String cST_COFINS) {
		this.CST_COFINS = cST_COFINS;
	}

	public String getCST_COFINS() {
		return this.CST_COFINS;
	}

	public void setCOD_ITEM(String cOD_ITEM) {
		this.COD_ITEM = cOD_ITEM;
	}

	public String getCOD_ITEM() {
		return this.COD_ITEM;
	}

	public void setALIQ_COFINS(String aLIQ_COFINS) {
		this.ALIQ_COFINS = aLIQ_COFINS;
	}

	public String getALIQ_COFINS() {
		return this.ALIQ_COFINS;
	}

	public void setQUANT_BC_COFINS(String qUANT_BC_COFINS) {
		this.QUANT_BC_COFINS = qUANT_BC_COFINS;
	}

	public String getQUANT_BC_COFINS() {
		return this.QUANT_BC_COFINS;
	}

	public void setALIQ_COFINS_QUANT(String aLIQ_COFINS_QUANT) {
		this.ALIQ_COFINS_QUANT = aLIQ_COFINS_QUANT;
	}

	public String getALIQ_COFINS_QUANT() {
		return this.ALIQ_COFINS_QUANT;
	}

	public void setCOD_CTA(String cOD_CTA) {
		this.COD_CTA = cOD_CTA;
	}

	public String getCOD_CTA() {
		return this.COD_CTA;
	}

	public void setDT_DOC(String dT_DOC) {
		this.DT_DOC = dT_DOC;
	}

	public String getDT_DOC() {
		return this.DT_DOC;
	}

	public void setCHAVE(BigDecimal cHAVE) {
		this.CHAVE = cHAVE;
	}

	public BigDecimal getCHAVE() {
		return this.CHAVE;
	}

	public void setDT_DOCVisible(boolean dT_DOCVisible) {
		this.DT_DOCVisible = dT_DOCVisible;
	}

	public boolean isDT_DOCVisible() {
		return this.DT_DOCVisible;
	}

	/**
	 * Each key puts a null before any value. Two nulls count as a tie and fall through to the next
	 * key.
	 */
	public int compareTo(CliRegC485Bean o) {
		int result = 0;

		if (this.DT_DOC != null) {
			if (o.DT_DOC != null) {
				// Example: with equal dates and items "P1" and "P2", this gives 0, then COD_ITEM
				// returns a negative result, so CST and rate are never read.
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

		if (this.CST_COFINS != null) {
			if (o.CST_COFINS != null) {
				result = this.CST_COFINS.compareTo(o.CST_COFINS);
				if (result != 0)
					return result;
			} else {
				return 1;
			}
		}
		else if (o.CST_COFINS != null) {
			return -1;
		}

		// A tie here falls through to the final return, which then yields 0.
		if (this.ALIQ_COFINS != null) {
			if (o.ALIQ_COFINS != null) {
				result = this.ALIQ_COFINS.compareTo(o.ALIQ_COFINS);
				if (result != 0)
					return result;
			} else {
				return 1;
			}
		}
		else if (o.ALIQ_COFINS != null) {
			return -1;
		}

		return result;
	}
}
