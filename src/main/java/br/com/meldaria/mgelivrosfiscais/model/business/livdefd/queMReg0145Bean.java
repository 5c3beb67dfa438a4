/*
 * Carries one 0145 row as stored properties with no computation. Text starts as "" and amounts as
 * BigDecimal.ZERO, so getters return non-null values until a setter passes null. Nothing here
 * keeps vlRecTot equal to vlRecAtiv plus vlRecDemaisAtiv; whoever fills the bean does that.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register 0145: regime of the social security contribution on gross revenue.
 */
public class queMReg0145Bean extends BaseObject {

	private String reg = "";
	private String codIncTrib = "";
	/**
	 * BigDecimal equality weighs scale, so 1000.0 and 1000.00 make two beans unequal under
	 * BaseObject.
	 */
	private BigDecimal vlRecTot = BigDecimal.ZERO;
	private BigDecimal vlRecAtiv = BigDecimal.ZERO;
	private BigDecimal vlRecDemaisAtiv = BigDecimal.ZERO;
	private String infoCompl = "";
	/**
	 * Unlike the String CHAVE of the C800 and D600 beans, this key is a BigDecimal starting at
	 * ZERO; it is reached through getChave and setChave and enters equals and hashCode.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodIncTrib() {
		return this.codIncTrib;
	}

	public void setCodIncTrib(String codIncTrib) {
		this.codIncTrib = codIncTrib;
	}

	public BigDecimal getVlRecTot() {
		return this.vlRecTot;
	}

	public void setVlRecTot(BigDecimal vlRecTot) {
		this.vlRecTot = vlRecTot;
	}

	public BigDecimal getVlRecAtiv() {
		return this.vlRecAtiv;
	}

	public void setVlRecAtiv(BigDecimal vlRecAtiv) {
		this.vlRecAtiv = vlRecAtiv;
	}

	public BigDecimal getVlRecDemaisAtiv() {
		return this.vlRecDemaisAtiv;
	}

	public void setVlRecDemaisAtiv(BigDecimal vlRecDemaisAtiv) {
		this.vlRecDemaisAtiv = vlRecDemaisAtiv;
	}

	public String getInfoCompl() {
		return this.infoCompl;
	}

	public void setInfoCompl(String infoCompl) {
		this.infoCompl = infoCompl;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}
}
