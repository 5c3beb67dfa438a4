/*
 * Mutable bean pairing CODUF and CODPAIS numbers with a UF string. Identity rests only on CODUF:
 * equals and hashCode both read it alone, so two beans with the same CODUF but different UF or
 * CODPAIS are equal. toString shows UF.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import java.math.BigDecimal;

public class QueUFBean {
	private BigDecimal CODUF;
	private String UF;
	private BigDecimal CODPAIS;

	public void setCODUF(BigDecimal cODUF) {
		CODUF = cODUF;
	}

	public BigDecimal getCODUF() {
		return CODUF;
	}

	public void setUF(String uF) {
		UF = uF;
	}

	public String getUF() {
		return UF;
	}

	public void setCODPAIS(BigDecimal cODPAIS) {
		CODPAIS = cODPAIS;
	}

	public BigDecimal getCODPAIS() {
		return CODPAIS;
	}

	@Override
	public String toString() {
		// Returns UF alone, which is null until setUF is called.
		return UF;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only CODUF feeds the hash, matching equals; a null CODUF gives 31 * 1 + 0 = 31.
		result = prime * result + ((CODUF == null) ? 0 : CODUF.hashCode());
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
		QueUFBean other = (QueUFBean) obj;
		// Two beans with null CODUF are equal whatever their UF and CODPAIS hold.
		// BigDecimal.equals also compares scale, so a CODUF of 1 and one of 1.0 are not equal.
		if (CODUF == null) {
			if (other.CODUF != null)
				return false;
		} else if (!CODUF.equals(other.CODUF))
			return false;
		return true;
	}
}
