package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * One 0450 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line. Sorted
 * by codInf.
 */
public class QueMReg0450Bean extends BaseObject implements Comparable<QueMReg0450Bean> {

	private String reg;
	private String codInf;
	private String txt;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodInf() {
		return codInf;
	}

	public void setCodInf(String codInf) {
		this.codInf = codInf;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}

	@Override
	public int compareTo(QueMReg0450Bean o) {
		return new CompareToBuilder().append(codInf, o.codInf).toComparison();
	}
}
