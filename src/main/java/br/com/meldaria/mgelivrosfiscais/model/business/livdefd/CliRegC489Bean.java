/*
 * Holds a C489 process reference: register text, a process number and indicator as text, a
 * BigDecimal CHAVE and a BigDecimal nuProcesso. Beans are ordered by CHAVE, and nuProcesso is
 * consulted only when the keys are equal.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliRegC489Bean extends BaseObject implements Comparable<CliRegC489Bean> {
	private String REG;
	private String NUM_PROC;
	private String IND_PROC;
	private BigDecimal CHAVE;
	private BigDecimal nuProcesso;
	/**
	 * The constructor sets it false, and this class has no method that changes it.
	 */
	private boolean NUPROCESSOVisible;

	public CliRegC489Bean() {
		super();
		this.REG = "";
		this.NUM_PROC = "";
		this.IND_PROC = "";
		this.CHAVE = BigDecimal.ZERO;
		this.nuProcesso = BigDecimal.ZERO;
		this.NUPROCESSOVisible = false;
	}

	public void setREG(String rEG) {
		this.REG = rEG;
	}

	public String getREG() {
		return this.REG;
	}

	public void setNUM_PROC(String nUM_PROC) {
		this.NUM_PROC = nUM_PROC;
	}

	public String getNUM_PROC() {
		return this.NUM_PROC;
	}

	public void setIND_PROC(String iND_PROC) {
		this.IND_PROC = iND_PROC;
	}

	public String getIND_PROC() {
		return this.IND_PROC;
	}

	public void setCHAVE(BigDecimal cHAVE) {
		this.CHAVE = cHAVE;
	}

	public BigDecimal getCHAVE() {
		return this.CHAVE;
	}

	public BigDecimal getNuProcesso() {
		return this.nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}

	public boolean isNUPROCESSOVisible() {
		return this.NUPROCESSOVisible;
	}

	public int compareTo(CliRegC489Bean o) {
		int result = 0;

		// Nulls sort first. If either CHAVE is null the method returns without reading nuProcesso,
		// so two null-key beans compare equal.
		if (this.CHAVE != null) {
			if (o.CHAVE != null) {
				result = this.CHAVE.compareTo(o.CHAVE);
				if (result != 0)
					return result;

				// nuProcesso only breaks ties between equal keys
				if (this.nuProcesso != null) {
					// Example: with both keys 7, nuProcesso 3 against null returns 1, which puts
					// the bean with the null process first.
					if (o.nuProcesso != null) {
						result = this.nuProcesso.compareTo(o.nuProcesso);
						if (result != 0)
							return result;
					} else {
						return 1;
					}
				}
				else if (o.nuProcesso != null) {
					return -1;
				}
			} else {
				return 1;
			}
		}
		else if (o.CHAVE != null) {
			return -1;
		}

		return result;
	}
}
