package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C140 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC140Bean extends BaseObject {

	private String reg;
	private String indEmit;
	private String indTit;
	private String descTit;
	private String numTit;
	private int qtdParc;
	private BigDecimal vlTit;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndEmit() {
		return indEmit;
	}

	public void setIndEmit(String indEmit) {
		this.indEmit = indEmit;
	}

	public String getIndTit() {
		return indTit;
	}

	public void setIndTit(String indTit) {
		this.indTit = indTit;
	}

	public String getDescTit() {
		return descTit;
	}

	public void setDescTit(String descTit) {
		this.descTit = descTit;
	}

	public String getNumTit() {
		return numTit;
	}

	public void setNumTit(String numTit) {
		this.numTit = numTit;
	}

	public int getQtdParc() {
		return qtdParc;
	}

	public void setQtdParc(int qtdParc) {
		this.qtdParc = qtdParc;
	}

	public BigDecimal getVlTit() {
		return vlTit;
	}

	public void setVlTit(BigDecimal vlTit) {
		this.vlTit = vlTit;
	}
}
