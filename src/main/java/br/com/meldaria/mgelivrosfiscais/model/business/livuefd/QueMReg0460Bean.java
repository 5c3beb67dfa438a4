package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * One 0460 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line. Sorted
 * by codObs.
 */
public class QueMReg0460Bean extends BaseObject implements Comparable<QueMReg0460Bean> {

	private String reg;
	private String codObs;
	private String txt;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodObs() {
		return codObs;
	}

	public void setCodObs(String codObs) {
		this.codObs = codObs;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	@Override
	public int compareTo(QueMReg0460Bean o) {
		return new CompareToBuilder().append(codObs, o.codObs).toComparison();
	}
}
