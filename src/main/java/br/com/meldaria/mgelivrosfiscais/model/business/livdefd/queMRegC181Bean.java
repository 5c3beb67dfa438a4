/*
 * Carries one row of tax values. It holds cstPis, cfop, item, discount, base and tax amounts, rate
 * and quantity text, an account code and a string key. The getters and setters only read and write
 * fields. Equality and hashing use just four fields: aliqPis, cfop, CHAVE and cstPis. Rows that
 * share those four act as one entry in hash-based collections, whatever their amounts.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegC181Bean extends BaseObject {

	private String REG = "";
	private String cstPis = "";
	private String cfop = "";
	/**
	 * Amounts default to BigDecimal.ZERO, so sums over a bean that was never filled add nothing.
	 * They do not fail.
	 */
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	/**
	 * Rates and quantities are kept as strings, so equality compares their text: "1.65" and
	 * "1.650" count as different rates.
	 */
	private String aliqPis = "";
	private String quantBcPis = "";
	private String aliqPisQuant = "";
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String codCta = "";
	private String CHAVE = "";

	public String getAliqPis() {
		return aliqPis;
	}

	public String getAliqPisQuant() {
		return aliqPisQuant;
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

	public String getCstPis() {
		return cstPis;
	}

	public String getQuantBcPis() {
		return quantBcPis;
	}

	public String getReg() {
		return REG;
	}

	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public BigDecimal getVlItem() {
		return vlItem;
	}

	public BigDecimal getVlPis() {
		return vlPis;
	}

	public void setAliqPis(String aliqPis) {
		this.aliqPis = aliqPis;
	}

	public void setAliqPisQuant(String aliqPisQuant) {
		this.aliqPisQuant = aliqPisQuant;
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

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public void setQuantBcPis(String quantBcPis) {
		this.quantBcPis = quantBcPis;
	}

	public void setReg(String reg) {
		REG = reg;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	/**
	 * Folds the same four fields that equals checks, in the same order. It starts from 1 and
	 * computes 31 * running value + field hash for each field, with a null field adding 0. If
	 * equals gains or loses a field, this list must change with it, or equal beans could hash
	 * apart.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aliqPis == null) ? 0 : aliqPis.hashCode());
		result = prime * result + ((cfop == null) ? 0 : cfop.hashCode());
		result = prime * result + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = prime * result + ((cstPis == null) ? 0 : cstPis.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		queMRegC181Bean other = (queMRegC181Bean) obj;
		if (aliqPis == null) {
			if (other.aliqPis != null)
				return false;
		} else if (!aliqPis.equals(other.aliqPis))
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
		if (cstPis == null) {
			if (other.cstPis != null)
				return false;
		} else if (!cstPis.equals(other.cstPis))
			return false;
		return true;
	}
}
