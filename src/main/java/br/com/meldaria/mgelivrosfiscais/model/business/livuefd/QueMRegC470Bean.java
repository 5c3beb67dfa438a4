/*
 * Carries the values of one C470 record as plain properties: a caller fills each field through its
 * setter and reads them back through the getters, with no checks, conversion or defaults in
 * between.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C470 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC470Bean extends BaseObject {

	private String reg;
	private String cod_item;
	/**
	 * Quantities are kept as text, so the bean returns exactly what was set, separator and padding
	 * included.
	 */
	private String qtd;
	private String qtd_canc;
	private String unid;
	private BigDecimal vl_item;
	private String cst_icms;
	/**
	 * As an int this reads 0 until set, and a text value such as "0102" parsed into it would be
	 * stored as 102.
	 */
	private int cfop;
	/**
	 * The BigDecimal fields start as null, so reading one before its setter runs yields null
	 * rather than zero.
	 */
	private BigDecimal aliq_icms;
	private BigDecimal vl_pis;
	private BigDecimal vl_cofins;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCod_item() {
		return cod_item;
	}

	public void setCod_item(String cod_item) {
		this.cod_item = cod_item;
	}

	public String getQtd() {
		return qtd;
	}

	public void setQtd(String qtd) {
		this.qtd = qtd;
	}

	public String getQtd_canc() {
		return qtd_canc;
	}

	public void setQtd_canc(String qtd_canc) {
		this.qtd_canc = qtd_canc;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public BigDecimal getVl_item() {
		return vl_item;
	}

	public void setVl_item(BigDecimal vl_item) {
		this.vl_item = vl_item;
	}

	public String getCst_icms() {
		return cst_icms;
	}

	public void setCst_icms(String cst_icms) {
		this.cst_icms = cst_icms;
	}

	public int getCfop() {
		return cfop;
	}

	public void setCfop(int cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getAliq_icms() {
		return aliq_icms;
	}

	public void setAliq_icms(BigDecimal aliq_icms) {
		this.aliq_icms = aliq_icms;
	}

	public BigDecimal getVl_pis() {
		return vl_pis;
	}

	public void setVl_pis(BigDecimal vl_pis) {
		this.vl_pis = vl_pis;
	}

	public BigDecimal getVl_cofins() {
		return vl_cofins;
	}

	public void setVl_cofins(BigDecimal vl_cofins) {
		this.vl_cofins = vl_cofins;
	}
}
