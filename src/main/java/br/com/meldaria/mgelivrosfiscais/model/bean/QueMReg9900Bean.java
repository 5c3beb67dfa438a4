/*
 * Pairs two register codes with a count and orders beans by regBlc, then by reg, putting null
 * before any text. qtdRegBlc plays no part in the ordering.
 */
package br.com.meldaria.mgelivrosfiscais.model.bean;

public class QueMReg9900Bean extends BaseObject implements Comparable<QueMReg9900Bean> {

	private String reg;
	private String regBlc;
	private int qtdRegBlc;

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getReg() {
		return this.reg;
	}

	public void setRegBlc(String regBlc) {
		this.regBlc = regBlc;
	}

	public String getRegBlc() {
		return this.regBlc;
	}

	public void setQtdRegBlc(int qtdRegBlc) {
		this.qtdRegBlc = qtdRegBlc;
	}

	public int getQtdRegBlc() {
		return this.qtdRegBlc;
	}

	/**
	 * For example, regBlc "C" against "D" returns a negative value. With equal regBlc, reg null
	 * against "C100" returns -1.
	 */
	@Override
	public int compareTo(QueMReg9900Bean o) {
		int result = 0;
		if (this.regBlc != null) {
			if (o.regBlc == null) {
				return 1;
			}
			result = this.regBlc.compareTo(o.regBlc);
			if (result != 0) {
				return result;
			}
		} else {
			if (o.regBlc != null) {
				return -1;
			}
		}
		if (this.reg != null) {
			if (o.reg != null) {
				return this.reg.compareTo(o.reg);
			}
			return 1;
		} else if (o.reg != null) {
			return -1;
		}
		return 0;
	}

}
