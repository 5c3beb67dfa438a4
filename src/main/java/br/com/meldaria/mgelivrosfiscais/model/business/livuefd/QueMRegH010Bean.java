/*
 * Holds one H010 record behind bare getters and setters, plus a VLITEMIRVisible flag. Unlike the
 * flags in the other beans here, this flag has a public getter and setter, so callers can switch
 * it. qtd, vlUnit and vlItemIr are Strings while vlItem is a BigDecimal, so only vlItem is held as
 * a number. The three String amounts carry whatever text the caller formed.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One H010 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegH010Bean extends BaseObject {

	private String reg;
	private String codItem;
	private String unid;
	private String qtd;
	private String vlUnit;
	private BigDecimal vlItem;
	/**
	 * indProp is a long, so an unset instance reads 0 and cannot be told apart from an explicit 0.
	 */
	private long indProp;
	private String codPart;
	private String txtCompl;
	private String codCta;
	private String vlItemIr;

	/**
	 * The flag has no initializer, so Java makes it false until setVLITEMIRVisible(true) is
	 * called.
	 */
	private boolean VLITEMIRVisible;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public String getQtd() {
		return qtd;
	}

	public void setQtd(String qtd) {
		this.qtd = qtd;
	}

	public String getVlUnit() {
		return vlUnit;
	}

	public void setVlUnit(String vlUnit) {
		this.vlUnit = vlUnit;
	}

	public BigDecimal getVlItem() {
		return vlItem;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public long getIndProp() {
		return indProp;
	}

	public void setIndProp(long indProp) {
		this.indProp = indProp;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

	public String getTxtCompl() {
		return txtCompl;
	}

	public void setTxtCompl(String txtCompl) {
		this.txtCompl = txtCompl;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getVlItemIr() {
		return vlItemIr;
	}

	public void setVlItemIr(String vlItemIr) {
		this.vlItemIr = vlItemIr;
	}

	/**
	 * Under the JavaBeans naming rule, a name whose first two letters are capitals is not
	 * lowercased. Introspection therefore sees this property as VLITEMIRVisible, not
	 * vLITEMIRVisible, and any binding or lookup must use that exact spelling.
	 */
	public boolean isVLITEMIRVisible() {
		return VLITEMIRVisible;
	}

	public void setVLITEMIRVisible(boolean value) {
		this.VLITEMIRVisible = value;
	}
}
