/*
 * Carries one D605 row as stored properties with no computation. Text fields start as "" and
 * amounts as BigDecimal.ZERO, so getters return non-null values until a setter passes null.
 * Equality from BaseObject spans all nine fields.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register D605: COFINS of a D600, by service class and CST.
 */
public class QueMRegD605Bean extends BaseObject {

	private String reg = "";
	private String codClass = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	/**
	 * The rate is text while base and value are BigDecimal, so nothing here ties vlCofins to
	 * vlBcCofins and the rate; "7.6" and "7.60" also compare as different strings.
	 */
	private String aliqCofins = "";
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodClass() {
		return this.codClass;
	}

	public void setCodClass(String codClass) {
		this.codClass = codClass;
	}

	public BigDecimal getVlItem() {
		return this.vlItem;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public BigDecimal getVlDesc() {
		return this.vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public BigDecimal getVlBcCofins() {
		return this.vlBcCofins;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public String getAliqCofins() {
		return this.aliqCofins;
	}

	public void setAliqCofins(String aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
}
