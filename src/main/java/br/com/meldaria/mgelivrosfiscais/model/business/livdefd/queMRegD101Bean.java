/*
 * Carries one D101 row, mixing text fields with BigDecimal amounts, plus two display flags.
 * Equality and hashing depend only on aliqPis, CHAVE, cstPis and indNatFrt, so two beans that
 * differ only in amounts, codCta or origem count as the same entry in hash-based collections. Text
 * fields start empty and BigDecimal fields start at ZERO.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegD101Bean extends BaseObject {

	private String reg;
	
	private String indNatFrt;
	private BigDecimal vlItem;
	private String cstPis;
	private String natBcCred;
	private BigDecimal vlBcPis;
	/**
	 * aliqPis is text and takes part in equals; aliqPisAux is a separate BigDecimal that does not,
	 * and setting one leaves the other unchanged.
	 */
	private String aliqPis;
	private BigDecimal aliqPisAux;
	private BigDecimal vlPis;
	private String codCta;
	
	private BigDecimal CHAVE;
	
	private String origem;
	
	/**
	 * ALIQPISAUXVisible is not set in the constructor, so it starts as Java's default false;
	 * ORIGEMVisible is set false there and can only be read, through isORIGEMVisible.
	 */
	private boolean ALIQPISAUXVisible;
	private boolean ORIGEMVisible;
	
	public queMRegD101Bean() {
		reg = "";
		indNatFrt = "";
		vlItem = BigDecimal.ZERO;
		cstPis = "";
		natBcCred = "";
		vlBcPis = BigDecimal.ZERO;
		aliqPis = "";
		aliqPisAux = BigDecimal.ZERO;
		vlPis = BigDecimal.ZERO;
		codCta = "";
		CHAVE = BigDecimal.ZERO;
		origem = "";
		ORIGEMVisible = false;
	}
	
	public boolean isORIGEMVisible() {
		return ORIGEMVisible;
	}
	
	public void setReg(String value) {
		reg = value;
	}
	public String getReg() {
		return reg;
	}

	public void setIndNatFrt(String value) {
		indNatFrt = value;
	}
	public String getIndNatFrt() {
		return indNatFrt;
	}
	
	public void setVlItem(BigDecimal value) {
		vlItem = value;
	}
	public BigDecimal getVlItem() {
		return vlItem;
	}
	
	public void setCstPis(String value) {
		cstPis = value;
	}
	public String getCstPis() {
		return cstPis;
	}
	
	public void setNatBcCred(String value) {
		natBcCred = value;
	}
	public String getNatBcCred() {
		return natBcCred;
	}
	
	public void setVlBcPis(BigDecimal value) {
		vlBcPis = value;
	}
	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}
	
	public void setAliqPis(String value) {
		aliqPis = value;
	}
	public String getAliqPis() {
		return aliqPis;
	}
	
	public void setVlPis(BigDecimal value) {
		vlPis = value;
	}
	public BigDecimal getVlPis() {
		return vlPis;
	}
	
	public void setCodCta(String value) {
		codCta = value;
	}
	public String getCodCta() {
		return codCta;
	}
	
	public void setChave(BigDecimal value) {
		CHAVE = value;
	}
	public BigDecimal getChave() {
		return CHAVE;
	}
	/**
	 * Folds the four fields used by equals with the multiplier 31, counting null as 0, so beans
	 * that are equal always hash the same.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aliqPis == null) ? 0 : aliqPis.hashCode());
		result = prime * result + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = prime * result + ((cstPis == null) ? 0 : cstPis.hashCode());
		result = prime * result + ((indNatFrt == null) ? 0 : indNatFrt.hashCode());
		return result;
	}
	/**
	 * Compares the same four fields null-safely; a null argument fails the instanceof test and
	 * returns false. CHAVE uses BigDecimal.equals, which also compares scale, so keys 1.0 and 1.00
	 * make two beans unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof queMRegD101Bean))
			return false;
		queMRegD101Bean other = (queMRegD101Bean) obj;
		if (aliqPis == null) {
			if (other.aliqPis != null)
				return false;
		} else if (!aliqPis.equals(other.aliqPis))
			return false;
		if (CHAVE == null) {
			if (other.CHAVE != null)
				return false;
		} else if (!CHAVE.equals(other.CHAVE))
			return false;
		if (cstPis == null) {
			if (other.cstPis != null)
				return false;
		} else if (!cstPis.equals(other.cstPis))
			return false;
		if (indNatFrt == null) {
			if (other.indNatFrt != null)
				return false;
		} else if (!indNatFrt.equals(other.indNatFrt))
			return false;
		return true;
	}
	public void setALIQPISAUXVisible(boolean aLIQPISAUXVisible) {
		ALIQPISAUXVisible = aLIQPISAUXVisible;
	}
	public boolean isALIQPISAUXVisible() {
		return ALIQPISAUXVisible;
	}
	public void setAliqPisAux(BigDecimal aliqPisAux) {
		this.aliqPisAux = aliqPisAux;
	}
	public BigDecimal getAliqPisAux() {
		return aliqPisAux;
	}
	/**
	 * origem defaults to empty text and is left out of equals and hashCode.
	 */
	public String getOrigem() {
		return origem;
	}
	public void setOrigem(String origem) {
		this.origem = origem;
	}
	
}
