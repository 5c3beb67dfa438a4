/*
 * Holds the values of one C173 record as mutable state behind paired getters and setters, with no
 * checks, so an unset String or BigDecimal reads null and an unset long reads 0.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C173 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC173Bean extends BaseObject {

	private String reg;
	private String loteMed;
	private BigDecimal qtdItem;
	private String dtFab;
	private String dtVal;
	private String indMed;
	private String tpProd;
	private BigDecimal vlTabMax;
	/**
	 * chave is a BigDecimal rather than a long, so it can hold values above the long limit of
	 * 9,223,372,036,854,775,807.
	 */
	private BigDecimal chave;
	/**
	 * numItem, nuNota and sequencia are primitive longs, so an unset one reads 0 and cannot be
	 * told apart from a real 0.
	 */
	private long numItem;
	private long nuNota;
	private long sequencia;

	/**
	 * Starts at 3, the only non-zero initializer in the class; by its name it goes with qtdItem.
	 */
	private int qtdItemDecimais = 3;
	/**
	 * Each flag is the name of the field it covers plus Visible, and each starts false explicitly.
	 */
	private boolean numItemVisible = false;
	private boolean nuNotaVisible = false;
	private boolean sequenciaVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getLoteMed() {
		return loteMed;
	}

	public void setLoteMed(String loteMed) {
		this.loteMed = loteMed;
	}

	public BigDecimal getQtdItem() {
		return qtdItem;
	}

	public void setQtdItem(BigDecimal qtdItem) {
		this.qtdItem = qtdItem;
	}

	public String getDtFab() {
		return dtFab;
	}

	public void setDtFab(String dtFab) {
		this.dtFab = dtFab;
	}

	public String getDtVal() {
		return dtVal;
	}

	public void setDtVal(String dtVal) {
		this.dtVal = dtVal;
	}

	public String getIndMed() {
		return indMed;
	}

	public void setIndMed(String indMed) {
		this.indMed = indMed;
	}

	public String getTpProd() {
		return tpProd;
	}

	public void setTpProd(String tpProd) {
		this.tpProd = tpProd;
	}

	public BigDecimal getVlTabMax() {
		return vlTabMax;
	}

	public void setVlTabMax(BigDecimal vlTabMax) {
		this.vlTabMax = vlTabMax;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

	public long getNumItem() {
		return numItem;
	}

	public void setNumItem(long numItem) {
		this.numItem = numItem;
	}

	public long getNuNota() {
		return nuNota;
	}

	public void setNuNota(long nuNota) {
		this.nuNota = nuNota;
	}

	public long getSequencia() {
		return sequencia;
	}

	public void setSequencia(long sequencia) {
		this.sequencia = sequencia;
	}
}
