/*
 * Carries one 0150 record as a mutable bean whose getters return and setters replace fields one to
 * one, with no formatting, trimming or checks. Strings and chave start as null and cod_mun as 0.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 0150 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg0150Bean extends BaseObject {

	private String reg;
	private String cod_part;
	private String nome;
	private String cod_pais;
	/**
	 * cnpj and cpf are separate fields, and nothing here makes them exclusive, so both can be set
	 * or both left null.
	 */
	private String cnpj;
	private String cpf;
	private String ie;
	/**
	 * A long, so leading zeros are not kept and an unset value reads as 0.
	 */
	private long cod_mun;
	private String suframa;
	/**
	 * end, num, compl and bairro hold the address parts separately, and the bean does not join
	 * them.
	 */
	private String end;
	private String num;
	private String compl;
	private String bairro;
	/**
	 * chave is a BigDecimal kept after the layout fields, stored as given, so its scale is
	 * whatever the caller supplied.
	 */
	private BigDecimal chave;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCod_part() {
		return cod_part;
	}

	public void setCod_part(String cod_part) {
		this.cod_part = cod_part;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCod_pais() {
		return cod_pais;
	}

	public void setCod_pais(String cod_pais) {
		this.cod_pais = cod_pais;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public String getCpf() {
		return cpf;
	}

	public void setCpf(String cpf) {
		this.cpf = cpf;
	}

	public String getIe() {
		return ie;
	}

	public void setIe(String ie) {
		this.ie = ie;
	}

	public long getCod_mun() {
		return cod_mun;
	}

	public void setCod_mun(long cod_mun) {
		this.cod_mun = cod_mun;
	}

	public String getSuframa() {
		return suframa;
	}

	public void setSuframa(String suframa) {
		this.suframa = suframa;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getCompl() {
		return compl;
	}

	public void setCompl(String compl) {
		this.compl = compl;
	}

	public String getBairro() {
		return bairro;
	}

	public void setBairro(String bairro) {
		this.bairro = bairro;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
