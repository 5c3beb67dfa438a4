/*
 * Carries one row of tax figures tied to a numeric key: cstPis, natBcCred, item, base and tax
 * amounts, a rate held as text and an account code. Equality and hashing both rely on only
 * aliqPis, CHAVE and cstPis. Rows sharing those three are treated as duplicates regardless of
 * amounts.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC501Bean extends BaseObject {

	private String reg = "";
	private String cstPis = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private String natBcCred = "";
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	private String aliqPis = "";
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String codCta = "";
	/**
	 * The key is a BigDecimal defaulting to ZERO, so two beans whose key was never set compare
	 * equal on it.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;
	
	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return reg;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getCstPis() {
		return cstPis;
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

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}

	public void setAliqPis(String aliqPis) {
		this.aliqPis = aliqPis;
	}

	public String getAliqPis() {
		return aliqPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlPis() {
		return vlPis;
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
	 * Combines aliqPis, CHAVE and cstPis, starting from 1 and computing 31 * running value + field
	 * hash, with null giving 0. BigDecimal.hashCode depends on scale, just as BigDecimal.equals
	 * does. A key of 7 and a key of 7.0 therefore hash apart and also compare unequal, which keeps
	 * the two methods consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((aliqPis == null) ? 0 : aliqPis.hashCode());
		result = (prime * result) + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = (prime * result) + ((cstPis == null) ? 0 : cstPis.hashCode());
		return result;
	}

	/**
	 * Uses instanceof rather than a class check, so a subclass instance can equal a plain bean.
	 * Because instanceof is false for null, no separate null test is needed. It checks aliqPis,
	 * then CHAVE, then returns the null-safe comparison of cstPis directly. Amount fields are
	 * never consulted.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof queMRegC501Bean)) {
			return false;
		}
		queMRegC501Bean other = (queMRegC501Bean) obj;
		if (aliqPis == null) {
			if (other.aliqPis != null) {
				return false;
			}
		}
		else if (!aliqPis.equals(other.aliqPis)) {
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
		if (cstPis == null) {
			return other.cstPis == null;
		}
		else
			return cstPis.equals(other.cstPis);
	}
}
