package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * One 0190 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line. Sorted
 * by unid.
 */
public class QueMReg0190Bean extends BaseObject implements Comparable<QueMReg0190Bean> {

	private String reg;
	private String unid;
	private String descr;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	@Override
	public int compareTo(QueMReg0190Bean o) {
		return new CompareToBuilder().append(unid, o.unid).toComparison();
	}
}
