package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One E250 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegE250Bean extends BaseObject {

	private String reg;
	private String codOr;
	private BigDecimal vlOr;
	private String dtVcto;
	private String codRec;
	private String numProc;
	private String indProc;
	private String proc;
	private String txtCompl;
	private String mesRef;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodOr() {
		return codOr;
	}

	public void setCodOr(String codOr) {
		this.codOr = codOr;
	}

	public BigDecimal getVlOr() {
		return vlOr;
	}

	public void setVlOr(BigDecimal vlOr) {
		this.vlOr = vlOr;
	}

	public String getDtVcto() {
		return dtVcto;
	}

	public void setDtVcto(String dtVcto) {
		this.dtVcto = dtVcto;
	}

	public String getCodRec() {
		return codRec;
	}

	public void setCodRec(String codRec) {
		this.codRec = codRec;
	}

	public String getNumProc() {
		return numProc;
	}

	public void setNumProc(String numProc) {
		this.numProc = numProc;
	}

	public String getIndProc() {
		return indProc;
	}

	public void setIndProc(String indProc) {
		this.indProc = indProc;
	}

	public String getProc() {
		return proc;
	}

	public void setProc(String proc) {
		this.proc = proc;
	}

	public String getTxtCompl() {
		return txtCompl;
	}

	public void setTxtCompl(String txtCompl) {
		this.txtCompl = txtCompl;
	}

	public String getMesRef() {
		return mesRef;
	}

	public void setMesRef(String mesRef) {
		this.mesRef = mesRef;
	}
}
