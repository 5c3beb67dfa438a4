/*
 * Holds a process record keyed by nuProcesso and sequencia, plus an indOrigProc value. Sorting
 * these beans puts incomplete keys first, then ascends by nuProcesso and, within equal numbers, by
 * sequencia.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliProcesso1010Bean extends BaseObject implements Comparable<CliProcesso1010Bean> {
	private BigDecimal nuProcesso;
	private BigDecimal sequencia;
	private BigDecimal indOrigProc;

	/**
	 * Only nuProcesso gets a default, so sequencia stays null and a fresh bean counts as
	 * incomplete in compareTo until setSequencia is called.
	 */
	public CliProcesso1010Bean() {
		super();
		this.nuProcesso = BigDecimal.ZERO;
	}

	public BigDecimal getNuProcesso() {
		return this.nuProcesso;
	}

	public void setNuProcesso(BigDecimal nuProcesso) {
		this.nuProcesso = nuProcesso;
	}

	public BigDecimal getSequencia() {
		return this.sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getIndOrigProc() {
		return this.indOrigProc;
	}

	public void setIndOrigProc(BigDecimal indOrigProc) {
		this.indOrigProc = indOrigProc;
	}

	public int compareTo(CliProcesso1010Bean o) {
		int intCompare = 0;

		// A bean missing either key part sorts before any complete one, and two incomplete beans
		// compare equal whatever their other part holds.
		if ((this.nuProcesso == null) || (this.sequencia == null)) {
			if ((o.nuProcesso == null) || (o.sequencia == null)) {
				intCompare = 0;
			} else {
				intCompare = -1;
			}
		} else if ((o.nuProcesso == null) || (o.sequencia == null))
			intCompare = 1;
		else {
			// Example: (5, 2) against (5, 3) gives 0 here, then sequencia 2 versus 3 makes the
			// result negative.
			intCompare = this.nuProcesso.compareTo(o.nuProcesso);
			if (intCompare == 0) {
				intCompare = this.sequencia.compareTo(o.sequencia);
			}
		}

		return intCompare;
	}
}
