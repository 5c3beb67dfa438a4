/*
 * Bean holding a codBem string and a codProd long. compareTo ranks by codProd first, treating 0 as
 * unset and placing it before any nonzero code. It then ranks by codBem, with null before any
 * text. equals and hashCode use both fields and also defer to BaseObject.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class CliBem0300Bean extends BaseObject implements Comparable<CliBem0300Bean> {

	private String codBem;
	private long codProd;

	public String getCodBem() {
		return codBem;
	}

	public void setCodBem(String codBem) {
		this.codBem = codBem;
	}

	@Override
	public int compareTo(CliBem0300Bean o) {
		int result = 0;
		// Example: codProd 0 against 5 returns -1, 5 against 0 returns 1, and 5 against 5 falls
		// through to codBem.
		if (this.codProd != 0) {
			if (o.codProd == 0) {
				return 1;
			}
			result = Long.valueOf(this.codProd).compareTo(Long.valueOf(o.codProd));
			if (result != 0) {
				return result;
			}
		} else if (o.codProd != 0) {
			return -1;
		}

		if (this.codBem != null) {
			if (o.codBem == null) {
				return 1;
			}
			result = this.codBem.compareTo(o.codBem);
		} else if (o.codBem != null) {
			return -1;
		}
		// Yields 0 when both codBem values are null or the strings are equal.
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the superclass hash, in step with equals, which also requires super.equals
		// to hold.
		int result = super.hashCode();
		result = prime * result + ((codBem == null) ? 0 : codBem.hashCode());
		// Folds the long into an int by XORing its high and low 32 bits.
		result = prime * result + (int) (codProd ^ (codProd >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		CliBem0300Bean other = (CliBem0300Bean) obj;
		if (codBem == null) {
			if (other.codBem != null)
				return false;
		} else if (!codBem.equals(other.codBem))
			return false;
		if (codProd != other.codProd)
			return false;
		return true;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}
}
