/*
 * Holds one C405 row: register and date text, cro, crz and numCooFin counters, gtFin and vlBrt
 * amounts, and a BigDecimal CHAVE key. Setting the key through setChave also derives codMaq, so
 * the two agree until setCodMaq is called on its own. compareTo orders rows by CHAVE alone.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliRegC405Bean extends BaseObject implements Comparable<CliRegC405Bean> {
	private String reg;
	private String dtDoc;
	private long cro;
	private long crz;
	private long numCooFin;
	private BigDecimal gtFin;
	private BigDecimal vlBrt;
	private BigDecimal CHAVE;
	private long codMaq;
	/**
	 * Starts false, Java's boolean default, because the constructor leaves it unset.
	 */
	private boolean CODMAQVisible;

	public CliRegC405Bean() {
		super();
		this.reg = "";
		this.dtDoc = "";
		this.cro = 0;
		this.crz = 0;
		this.numCooFin = 0;
		this.gtFin = BigDecimal.ZERO;
		this.vlBrt = BigDecimal.ZERO;
		this.CHAVE = BigDecimal.ZERO;
		this.codMaq = 0;
	}

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtDoc() {
		return this.dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public long getCro() {
		return this.cro;
	}

	public void setCro(long cro) {
		this.cro = cro;
	}

	public long getCrz() {
		return this.crz;
	}

	public void setCrz(long crz) {
		this.crz = crz;
	}

	public long getNumCooFin() {
		return this.numCooFin;
	}

	public void setNumCooFin(long numCooFin) {
		this.numCooFin = numCooFin;
	}

	public BigDecimal getGtFin() {
		return this.gtFin;
	}

	public void setGtFin(BigDecimal gtFin) {
		this.gtFin = gtFin;
	}

	public BigDecimal getVlBrt() {
		return this.vlBrt;
	}

	public void setVlBrt(BigDecimal vlBrt) {
		this.vlBrt = vlBrt;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
		// codMaq takes the key's integer part, so 12.7 becomes 12. A null key throws
		// NullPointerException here after CHAVE has already been assigned.
		setCodMaq(chave.longValue());
	}

	public long getCodMaq() {
		return this.codMaq;
	}

	public void setCodMaq(long codMaq) {
		this.codMaq = codMaq;
	}

	public void setCODMAQVisible(boolean CODMAQVisible) {
		this.CODMAQVisible = CODMAQVisible;
	}

	public boolean isCODMAQVisible() {
		return this.CODMAQVisible;
	}

	/**
	 * Null keys sort first. BigDecimal compareTo ignores scale, so keys 1.0 and 1.00 compare
	 * equal, and no other field breaks ties.
	 */
	public int compareTo(CliRegC405Bean o) {
		int result = 0;

		if (this.CHAVE != null) {
			if (o.CHAVE != null) {
				result = this.CHAVE.compareTo(o.CHAVE);
				if (result != 0)
					return result;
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
