package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import org.apache.commons.lang.ObjectUtils;

/**
 * Register 0190: a unit of measure. Ordered by the unit, so a sorted set holds each unit once.
 */
public class queMReg0190Bean extends BaseObject implements Comparable<queMReg0190Bean> {

	private String reg = "";
	private String unid = "";
	private String descr = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getUnid() {
		return this.unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public String getDescr() {
		return this.descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	/**
	 * Orders by unid, in that order; a null sorts first.
	 */
	@Override
	public int compareTo(queMReg0190Bean o) {
		int result = 0;
		result = ObjectUtils.compare(this.unid, o.unid);
		return result;
	}
}
