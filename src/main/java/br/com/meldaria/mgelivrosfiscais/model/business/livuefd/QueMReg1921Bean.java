package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * One 1921 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line. Sorted
 * by codAjApur, nuAja.
 */
public class QueMReg1921Bean extends BaseObject implements Comparable<QueMReg1921Bean> {

	private String reg;
	private String codAjApur;
	private String descrComplAj;
	private BigDecimal vlAjApur;
	private BigDecimal nuAja;

	private boolean nuAjaVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodAjApur() {
		return codAjApur;
	}

	public void setCodAjApur(String codAjApur) {
		this.codAjApur = codAjApur;
	}

	public String getDescrComplAj() {
		return descrComplAj;
	}

	public void setDescrComplAj(String descrComplAj) {
		this.descrComplAj = descrComplAj;
	}

	public BigDecimal getVlAjApur() {
		return vlAjApur;
	}

	public void setVlAjApur(BigDecimal vlAjApur) {
		this.vlAjApur = vlAjApur;
	}

	public BigDecimal getNuAja() {
		return nuAja;
	}

	public void setNuAja(BigDecimal nuAja) {
		this.nuAja = nuAja;
	}

	@Override
	public int compareTo(QueMReg1921Bean o) {
		return new CompareToBuilder().append(codAjApur, o.codAjApur).append(nuAja, o.nuAja).toComparison();
	}
}
