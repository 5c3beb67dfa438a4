package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E530 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE530Bean extends BaseObject {

	private String reg;
	private String indAj;
	private BigDecimal vlAj;
	private String codAj;
	private String indDoc;
	private String numDoc;
	private String descrAj;
	private BigDecimal nuNota;

	private boolean nuNotaVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndAj() {
		return indAj;
	}

	public void setIndAj(String indAj) {
		this.indAj = indAj;
	}

	public BigDecimal getVlAj() {
		return vlAj;
	}

	public void setVlAj(BigDecimal vlAj) {
		this.vlAj = vlAj;
	}

	public String getCodAj() {
		return codAj;
	}

	public void setCodAj(String codAj) {
		this.codAj = codAj;
	}

	public String getIndDoc() {
		return indDoc;
	}

	public void setIndDoc(String indDoc) {
		this.indDoc = indDoc;
	}

	public String getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
	}

	public String getDescrAj() {
		return descrAj;
	}

	public void setDescrAj(String descrAj) {
		this.descrAj = descrAj;
	}

	public BigDecimal getNuNota() {
		return nuNota;
	}

	public void setNuNota(BigDecimal nuNota) {
		this.nuNota = nuNota;
	}
}
