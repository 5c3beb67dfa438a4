/*
 * Holds one D110 record as plain properties; each setter stores its argument and each getter
 * returns it, with no check or conversion.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D110 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD110Bean extends BaseObject {

	private String reg;
	/**
	 * numItem is an int and reads 0 until set, so an unset bean cannot be told apart from item 0.
	 */
	private int numItem;
	private String codItem;
	private BigDecimal vlServ;
	private BigDecimal vlOut;
	/**
	 * The status code is text, keeping a value such as "000" whole, where a number would read 0.
	 */
	private String cstIcms;
	/**
	 * cfop here is a long, not the int of C470 or the String of C590; it reads 0 until set and
	 * loses any leading zero when text is parsed into it.
	 */
	private long cfop;
	private BigDecimal vlBcIcms;
	/**
	 * The rate, like every BigDecimal field here, is null until set rather than zero.
	 */
	private BigDecimal aliqIcms;
	private BigDecimal vlIcms;

	private boolean cstIcmsVisible = false;
	private boolean cfopVisible = false;
	private boolean vlBcIcmsVisible = false;
	private boolean aliqIcmsVisible = false;
	private boolean vlIcmsVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public int getNumItem() {
		return numItem;
	}

	public void setNumItem(int numItem) {
		this.numItem = numItem;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getVlServ() {
		return vlServ;
	}

	public void setVlServ(BigDecimal vlServ) {
		this.vlServ = vlServ;
	}

	public BigDecimal getVlOut() {
		return vlOut;
	}

	public void setVlOut(BigDecimal vlOut) {
		this.vlOut = vlOut;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public long getCfop() {
		return cfop;
	}

	public void setCfop(long cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}
}
