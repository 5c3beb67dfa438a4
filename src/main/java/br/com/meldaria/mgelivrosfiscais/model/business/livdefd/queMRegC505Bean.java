/*
 * Carries one row of tax figures tied to a numeric key: cstCofins, natBcCred, item, base and tax
 * amounts, a rate held as text and an account code. Equality and hashing depend only on
 * aliqCofins, CHAVE and cstCofins. Two rows that match on these three but differ in vlCofins or
 * vlItem count as the same entry in a set or map.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC505Bean extends BaseObject {
	private String reg = "";
	private String cstCofins = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private String natBcCred = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	/**
	 * The rate is text, so "7.6" and "7.60" are different values for equality and hashing.
	 */
	private String aliqCofins = "";
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;
	
	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return reg;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public BigDecimal getVlItem() {
		return vlItem;
	}

	public void setNatBcCred(String natBcCred) {
		this.natBcCred = natBcCred;
	}

	public String getNatBcCred() {
		return natBcCred;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}

	public void setAliqCofins(String aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public String getAliqCofins() {
		return aliqCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}

	public BigDecimal getChave() {
		return CHAVE;
	}

	/**
	 * Folds aliqCofins, CHAVE and cstCofins in that order. It starts from 1 and computes 31 *
	 * running value + field hash, with null contributing 0. The key's BigDecimal hash depends on
	 * scale, so a key set as 3 and one set as 3.00 land in different buckets, matching how equals
	 * treats them.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((aliqCofins == null) ? 0 : aliqCofins.hashCode());
		result = (prime * result) + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = (prime * result) + ((cstCofins == null) ? 0 : cstCofins.hashCode());
		return result;
	}

	/**
	 * Uses instanceof, so subclasses may compare equal to this class, and a null argument returns
	 * false through the same test. Fields are checked with null-safe equality: aliqCofins, then
	 * CHAVE, and finally cstCofins, whose result is returned as the answer. Amount fields never
	 * affect the outcome.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof queMRegC505Bean)) {
			return false;
		}
		queMRegC505Bean other = (queMRegC505Bean) obj;
		if (aliqCofins == null) {
			if (other.aliqCofins != null) {
				return false;
			}
		}
		else if (!aliqCofins.equals(other.aliqCofins)) {
			return false;
		}
		if (CHAVE == null) {
			if (other.CHAVE != null) {
				return false;
			}
		}
		else if (!CHAVE.equals(other.CHAVE)) {
			return false;
		}
		if (cstCofins == null) {
			return other.cstCofins == null;
		}
		else
			return cstCofins.equals(other.cstCofins);
	}
}
