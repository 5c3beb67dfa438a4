/*
 * Holds one D130 record as plain properties: values go in through setters and come out unchanged
 * through getters.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D130 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD130Bean extends BaseObject {

	private String reg;
	/**
	 * Both participant codes are plain strings with no link between them, so either can be null
	 * while the other is set.
	 */
	private String codPartConsg;
	private String codPartRed;
	private String indFrtRed;
	/**
	 * The municipality codes are Strings, so leading zeros stay as set.
	 */
	private String codMunOrig;
	private String codMunDest;
	private String veicId;
	/**
	 * The freight amounts are stored one by one: setting vlLiqFrt, vlSecCat, vlDesp, vlPedg or
	 * vlOut does not update vlFrt, so with 100.00, 5.00, 0, 2.50 and 0 set, vlFrt still reads null
	 * until set on its own.
	 */
	private BigDecimal vlLiqFrt;
	private BigDecimal vlSecCat;
	private BigDecimal vlDesp;
	private BigDecimal vlPedg;
	private BigDecimal vlOut;
	/**
	 * Like the other BigDecimal fields, vlFrt starts as null; calling vlFrt.add(x) on an unset
	 * bean throws NullPointerException.
	 */
	private BigDecimal vlFrt;
	private String ufId;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodPartConsg() {
		return codPartConsg;
	}

	public void setCodPartConsg(String codPartConsg) {
		this.codPartConsg = codPartConsg;
	}

	public String getCodPartRed() {
		return codPartRed;
	}

	public void setCodPartRed(String codPartRed) {
		this.codPartRed = codPartRed;
	}

	public String getIndFrtRed() {
		return indFrtRed;
	}

	public void setIndFrtRed(String indFrtRed) {
		this.indFrtRed = indFrtRed;
	}

	public String getCodMunOrig() {
		return codMunOrig;
	}

	public void setCodMunOrig(String codMunOrig) {
		this.codMunOrig = codMunOrig;
	}

	public String getCodMunDest() {
		return codMunDest;
	}

	public void setCodMunDest(String codMunDest) {
		this.codMunDest = codMunDest;
	}

	public String getVeicId() {
		return veicId;
	}

	public void setVeicId(String veicId) {
		this.veicId = veicId;
	}

	public BigDecimal getVlLiqFrt() {
		return vlLiqFrt;
	}

	public void setVlLiqFrt(BigDecimal vlLiqFrt) {
		this.vlLiqFrt = vlLiqFrt;
	}

	public BigDecimal getVlSecCat() {
		return vlSecCat;
	}

	public void setVlSecCat(BigDecimal vlSecCat) {
		this.vlSecCat = vlSecCat;
	}

	public BigDecimal getVlDesp() {
		return vlDesp;
	}

	public void setVlDesp(BigDecimal vlDesp) {
		this.vlDesp = vlDesp;
	}

	public BigDecimal getVlPedg() {
		return vlPedg;
	}

	public void setVlPedg(BigDecimal vlPedg) {
		this.vlPedg = vlPedg;
	}

	public BigDecimal getVlOut() {
		return vlOut;
	}

	public void setVlOut(BigDecimal vlOut) {
		this.vlOut = vlOut;
	}

	public BigDecimal getVlFrt() {
		return vlFrt;
	}

	public void setVlFrt(BigDecimal vlFrt) {
		this.vlFrt = vlFrt;
	}

	public String getUfId() {
		return ufId;
	}

	/**
	 * setUfId stores the text as given, with no check of length or case.
	 */
	public void setUfId(String ufId) {
		this.ufId = ufId;
	}
}
