/*
 * Holds one address record in mutable fields. Each field starts as empty text or zero, so an unset
 * field keeps that default rather than null, and each accessor only stores or returns its field.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * One 0175 line of the Supersintegra file: the fields are written in the order declared here, joined by "|", leaving out CHAVE.
 */
public class QueMReg0175Bean extends BaseObject {

	/**
	 * Output follows declaration order, so moving or adding a field here shifts the position of
	 * every later value in the written line.
	 */
	private String reg = "";
	private BigDecimal chave = BigDecimal.ZERO;
	private String cep = "";
	private String end = "";
	private String num = "";
	private String compl = "";
	private String bairro = "";
	/**
	 * cep_Cp is text like cep, while cp is the only Long field and defaults to 0L rather than
	 * null.
	 */
	private String cep_Cp = "";
	private Long cp = 0L;
	private String fone = "";
	private String fax = "";

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getChave() {
		return this.chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

	public String getCep() {
		return this.cep;
	}

	public void setCep(String cep) {
		this.cep = cep;
	}

	public String getEnd() {
		return this.end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getNum() {
		return this.num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getCompl() {
		return this.compl;
	}

	public void setCompl(String compl) {
		this.compl = compl;
	}

	public String getBairro() {
		return this.bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public String getCep_Cp() {
		return this.cep_Cp;
	}

	public void setCep_Cp(String cep_Cp) {
		this.cep_Cp = cep_Cp;
	}

	public Long getCp() {
		return this.cp;
	}

	public void setCp(Long cp) {
		this.cp = cp;
	}

	public String getFone() {
		return this.fone;
	}

	public void setFone(String fone) {
		this.fone = fone;
	}

	public String getFax() {
		return this.fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}
}
