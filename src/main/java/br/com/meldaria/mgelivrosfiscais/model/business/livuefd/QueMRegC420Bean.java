package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C420 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC420Bean extends BaseObject {

	private String reg;
	private String codTotPar;
	private BigDecimal vlrAcumTot;
	private String nrTot;
	private String descrNrTot;
	private long crz;

	private boolean crzVisible = false;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodTotPar() {
		return codTotPar;
	}

	public void setCodTotPar(String codTotPar) {
		this.codTotPar = codTotPar;
	}

	public BigDecimal getVlrAcumTot() {
		return vlrAcumTot;
	}

	public void setVlrAcumTot(BigDecimal vlrAcumTot) {
		this.vlrAcumTot = vlrAcumTot;
	}

	public String getNrTot() {
		return nrTot;
	}

	public void setNrTot(String nrTot) {
		this.nrTot = nrTot;
	}

	public String getDescrNrTot() {
		return descrNrTot;
	}

	public void setDescrNrTot(String descrNrTot) {
		this.descrNrTot = descrNrTot;
	}

	public long getCrz() {
		return crz;
	}

	public void setCrz(long crz) {
		this.crz = crz;
	}
}
