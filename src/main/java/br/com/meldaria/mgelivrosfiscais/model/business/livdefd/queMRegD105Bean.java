/*
 * Carries one D105 row laid out like the D101 bean but with cstCofins, aliqCofins, vlBcCofins and
 * vlCofins, plus two display flags. Equality and hashing use only aliqCofins, CHAVE, cstCofins and
 * indNatFrt. Unlike the D100, D101, D111 and D200 beans, the constructor leaves CHAVE unset, so
 * getChave returns null until setChave is called, and both equals and hashCode handle that null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegD105Bean extends BaseObject {

	private String reg;
	
	private String indNatFrt;
	private BigDecimal vlItem;
	private String cstCofins;
	private String natBcCred;
	private BigDecimal vlBcCofins;
	private String aliqCofins;
	private BigDecimal aliqCofinsAux;
	private BigDecimal vlCofins;
	private String codCta;
	
	/**
	 * Null on a new bean; a null key hashes as 0 and matches another bean's key only when that one
	 * is null too.
	 */
	private BigDecimal CHAVE;
	private String origem;
	
	/**
	 * ALIQCOFINSAUXVisible starts at Java's default false; ORIGEMVisible is set false in the
	 * constructor and has only a getter.
	 */
	private boolean ALIQCOFINSAUXVisible;
	private boolean ORIGEMVisible;
	
	/**
	 * Gives every text field an empty string and every amount ZERO; CHAVE is the one reference
	 * field left null.
	 */
	public queMRegD105Bean() {
		reg = "";
		indNatFrt = "";
		vlItem = BigDecimal.ZERO;
		cstCofins = "";
		natBcCred = "";
		vlBcCofins = BigDecimal.ZERO;
		aliqCofins = "";
		aliqCofinsAux = BigDecimal.ZERO;
		vlCofins = BigDecimal.ZERO;
		codCta = "";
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
	
	public void setCstCofins(String value) {
		cstCofins = value;
	}
	public String getCstCofins() {
		return cstCofins;
	}
	
	public void setNatBcCred(String value) {
		natBcCred = value;
	}
	public String getNatBcCred() {
		return natBcCred;
	}
	
	public void setVlBcCofins(BigDecimal value) {
		vlBcCofins = value;
	}
	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}
	
	public void setAliqCofins(String value) {
		aliqCofins = value;
	}
	public String getAliqCofins() {
		return aliqCofins;
	}
	
	public void setVlCofins(BigDecimal value) {
		vlCofins = value;
	}
	public BigDecimal getVlCofins() {
		return vlCofins;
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
	public void setAliqCofinsAux(BigDecimal aliqCofinsAux) {
		this.aliqCofinsAux = aliqCofinsAux;
	}
	public BigDecimal getAliqCofinsAux() {
		return aliqCofinsAux;
	}
	public void setALIQCOFINSAUXVisible(boolean aLIQCOFINSAUXVisible) {
		ALIQCOFINSAUXVisible = aLIQCOFINSAUXVisible;
	}
	public boolean isALIQCOFINSAUXVisible() {
		return ALIQCOFINSAUXVisible;
	}
	public String getOrigem() {
		return origem;
	}
	public void setOrigem(String origem) {
		this.origem = origem;
	}
	/**
	 * Folds the four equality fields with multiplier 31, using 0 for null; a new bean, with three
	 * empty strings (hash 0) and a null CHAVE, hashes to 31^4 = 923521.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aliqCofins == null) ? 0 : aliqCofins.hashCode());
		result = prime * result + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = prime * result + ((cstCofins == null) ? 0 : cstCofins.hashCode());
		result = prime * result + ((indNatFrt == null) ? 0 : indNatFrt.hashCode());
		return result;
	}
	/**
	 * After the explicit null check and the type check, the four fields are compared null-safely,
	 * returning false at the first mismatch; CHAVE goes through BigDecimal.equals, so 2.0 and 2.00
	 * do not match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof queMRegD105Bean))
			return false;
		queMRegD105Bean other = (queMRegD105Bean) obj;
		if (aliqCofins == null) {
			if (other.aliqCofins != null)
				return false;
		} else if (!aliqCofins.equals(other.aliqCofins))
			return false;
		if (CHAVE == null) {
			if (other.CHAVE != null)
				return false;
		} else if (!CHAVE.equals(other.CHAVE))
			return false;
		if (cstCofins == null) {
			if (other.cstCofins != null)
				return false;
		} else if (!cstCofins.equals(other.cstCofins))
			return false;
		if (indNatFrt == null) {
			if (other.indNatFrt != null)
				return false;
		} else if (!indNatFrt.equals(other.indNatFrt))
			return false;
		return true;
	}
	
}
