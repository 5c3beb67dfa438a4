/*
 * Holds the values of one P200 record as a mutable bean, with plain getters and setters and no
 * validation or derived values. Strings start empty and amounts start at BigDecimal.ZERO, so an
 * instance read before any setter runs yields blank text and zero totals rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register P200: consolidation of the contribution on gross revenue by revenue code.
 */
public class queMRegP200Bean extends BaseObject {

	/**
	 * Setters store whatever they are given, including null, so these non-null defaults hold only
	 * until a caller passes null.
	 */
	private String reg = "";
	private String perRef = "";
	private BigDecimal vlTotContApu = BigDecimal.ZERO;
	private BigDecimal vlTotAjReduc = BigDecimal.ZERO;
	private BigDecimal vlTotAjAcres = BigDecimal.ZERO;
	private BigDecimal vlTotContDev = BigDecimal.ZERO;
	private String codRec = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getPerRef() {
		return this.perRef;
	}

	public void setPerRef(String perRef) {
		this.perRef = perRef;
	}

	public BigDecimal getVlTotContApu() {
		return this.vlTotContApu;
	}

	public void setVlTotContApu(BigDecimal vlTotContApu) {
		this.vlTotContApu = vlTotContApu;
	}

	public BigDecimal getVlTotAjReduc() {
		return this.vlTotAjReduc;
	}

	public void setVlTotAjReduc(BigDecimal vlTotAjReduc) {
		this.vlTotAjReduc = vlTotAjReduc;
	}

	public BigDecimal getVlTotAjAcres() {
		return this.vlTotAjAcres;
	}

	public void setVlTotAjAcres(BigDecimal vlTotAjAcres) {
		this.vlTotAjAcres = vlTotAjAcres;
	}

	public BigDecimal getVlTotContDev() {
		return this.vlTotContDev;
	}

	public void setVlTotContDev(BigDecimal vlTotContDev) {
		this.vlTotContDev = vlTotContDev;
	}

	public String getCodRec() {
		return this.codRec;
	}

	public void setCodRec(String codRec) {
		this.codRec = codRec;
	}
}
