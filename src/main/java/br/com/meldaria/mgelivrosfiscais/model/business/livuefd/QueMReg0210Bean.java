package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 0210 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg0210Bean extends BaseObject {

	private String reg;
	private String codItemComp;
	private BigDecimal qtdComp;
	private BigDecimal perda;
	private String chave;

	private int qtdCompDecimais = 6;
	private int perdaDecimais = 4;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodItemComp() {
		return codItemComp;
	}

	public void setCodItemComp(String codItemComp) {
		this.codItemComp = codItemComp;
	}

	public BigDecimal getQtdComp() {
		return qtdComp;
	}

	public void setQtdComp(BigDecimal qtdComp) {
		this.qtdComp = qtdComp;
	}

	public BigDecimal getPerda() {
		return perda;
	}

	public void setPerda(BigDecimal perda) {
		this.perda = perda;
	}

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}
}
