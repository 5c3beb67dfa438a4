package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C160 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC160Bean extends BaseObject {

	private String reg;
	private String codPart;
	private String veicId;
	private int qtdVol;
	private BigDecimal pesoBrt;
	private BigDecimal pesoLiq;
	private String ufVeic;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

	public String getVeicId() {
		return veicId;
	}

	public void setVeicId(String veicId) {
		this.veicId = veicId;
	}

	public int getQtdVol() {
		return qtdVol;
	}

	public void setQtdVol(int qtdVol) {
		this.qtdVol = qtdVol;
	}

	public BigDecimal getPesoBrt() {
		return pesoBrt;
	}

	public void setPesoBrt(BigDecimal pesoBrt) {
		this.pesoBrt = pesoBrt;
	}

	public BigDecimal getPesoLiq() {
		return pesoLiq;
	}

	public void setPesoLiq(BigDecimal pesoLiq) {
		this.pesoLiq = pesoLiq;
	}

	public String getUfVeic() {
		return ufVeic;
	}

	public void setUfVeic(String ufVeic) {
		this.ufVeic = ufVeic;
	}
}
