/*
 * Carries one row of tax values. It holds cstCofins, cfop, item, discount, base and tax amounts,
 * rate and quantity text, an account code and a string key. Accessors only read and write fields.
 * Equality and hashing use aliqCofins, cfop, CHAVE and cstCofins alone, so rows agreeing on those
 * four are treated as one entry in hash-based collections.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC185Bean extends BaseObject {
	private String REG = "";
	private String cstCofins = "";
	private String cfop = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	/**
	 * Rate and quantity fields are text, so equality on aliqCofins is by exact characters, not by
	 * numeric value.
	 */
	private String aliqCofins = "";
	private String quantBcCofins = "";
	private String aliqCofinsQuant = "";
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";
	private String CHAVE = "";

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals a plain bean. It
	 * then checks aliqCofins, cfop, CHAVE and cstCofins, treating two nulls as equal and null
	 * against a value as unequal. It stops at the first mismatch. Amounts such as vlCofins are
	 * ignored, so two rows differing only in amount are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		queMRegC185Bean other = (queMRegC185Bean) obj;
		if (aliqCofins == null) {
			if (other.aliqCofins != null)
				return false;
		} else if (!aliqCofins.equals(other.aliqCofins))
			return false;
		if (cfop == null) {
			if (other.cfop != null)
				return false;
		} else if (!cfop.equals(other.cfop))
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
		return true;
	}

	public String getAliqCofins() {
		return aliqCofins;
	}

	public String getAliqCofinsQuant() {
		return aliqCofinsQuant;
	}

	public String getCfop() {
		return cfop;
	}

	public String getChave() {
		return CHAVE;
	}

	public String getCodCta() {
		return codCta;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public String getQuantBcCofins() {
		return quantBcCofins;
	}

	public String getReg() {
		return REG;
	}

	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public BigDecimal getVlItem() {
		return vlItem;
	}

	/**
	 * Mirrors equals, using the same four fields in the same order. It starts at 1 and computes 31
	 * * running value + field hash, with null giving 0. For fields a, c, k and s the result is
	 * 31*(31*(31*(31+a)+c)+k)+s, computed in int with silent overflow. Any change to the fields in
	 * equals must be repeated here.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aliqCofins == null) ? 0 : aliqCofins.hashCode());
		result = prime * result + ((cfop == null) ? 0 : cfop.hashCode());
		result = prime * result + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = prime * result + ((cstCofins == null) ? 0 : cstCofins.hashCode());
		return result;
	}

	public void setAliqCofins(String aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public void setAliqCofinsQuant(String aliqCofinsQuant) {
		this.aliqCofinsQuant = aliqCofinsQuant;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public void setChave(String chave) {
		CHAVE = chave;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public void setQuantBcCofins(String quantBcCofins) {
		this.quantBcCofins = quantBcCofins;
	}

	public void setReg(String reg) {
		REG = reg;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}
}
