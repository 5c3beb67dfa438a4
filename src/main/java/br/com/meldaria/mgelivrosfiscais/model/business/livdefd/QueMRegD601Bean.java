/*
 * Carries one D601 row as stored properties with no computation. Text fields start as "" and
 * amounts as BigDecimal.ZERO. BaseObject's reflective equality covers all nine fields, so two rows
 * with the same class and CST but different amounts or codCta are distinct.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register D601: PIS of a D600, by service class and CST.
 */
public class QueMRegD601Bean extends BaseObject {

	private String reg = "";
	private String codClass = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private String cstPis = "";
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * The rate is text while base and value are BigDecimal, so the bean never checks that vlPis
	 * matches vlBcPis times the rate.
	 */
	private String aliqPis = "";
	private BigDecimal vlPis = BigDecimal.ZERO;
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

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getVlBcPis() {
		return this.vlBcPis;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public String getAliqPis() {
		return this.aliqPis;
	}

	public void setAliqPis(String aliqPis) {
		this.aliqPis = aliqPis;
	}

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
}
