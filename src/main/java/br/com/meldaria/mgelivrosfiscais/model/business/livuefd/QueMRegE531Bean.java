package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E531 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE531Bean extends BaseObject {

	private String reg;
	private String codParc;
	private String codModDoc;
	private String serie;
	private String subSerie;
	private long numDoc;
	private String dtDoc;
	private String codItem;
	private BigDecimal vlAj;
	private String nuChave;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodParc() {
		return codParc;
	}

	public void setCodParc(String codParc) {
		this.codParc = codParc;
	}

	public String getCodModDoc() {
		return codModDoc;
	}

	public void setCodModDoc(String codModDoc) {
		this.codModDoc = codModDoc;
	}

	public String getSerie() {
		return serie;
	}

	public void setSerie(String serie) {
		this.serie = serie;
	}

	public String getSubSerie() {
		return subSerie;
	}

	public void setSubSerie(String subSerie) {
		this.subSerie = subSerie;
	}

	public long getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(long numDoc) {
		this.numDoc = numDoc;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getVlAj() {
		return vlAj;
	}

	public void setVlAj(BigDecimal vlAj) {
		this.vlAj = vlAj;
	}

	public String getNuChave() {
		return nuChave;
	}

	public void setNuChave(String nuChave) {
		this.nuChave = nuChave;
	}
}
