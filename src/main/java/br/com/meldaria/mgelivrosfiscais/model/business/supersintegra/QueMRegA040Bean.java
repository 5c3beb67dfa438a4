/*
 * Carries one record of text fields, whole-number Long fields and a BigDecimal chave as a plain
 * mutable bean. Each setter stores its argument as given, and nothing links one field to another.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegA040Bean extends BaseObject {
	private String reg;
	private String cod_Part;
	private String veic_Id;
	private String uf_Veic;
	private Long qtd_Vol;
	private String especie;
	private String marca;
	private Long num;
	private Long peso_Brt; 
	private Long peso_Liq; 
	private BigDecimal chave;
	
	/**
	 * Every field, chave included, starts non-null: strings as "", the Long fields as 0 and chave
	 * as BigDecimal.ZERO. A bean left partly filled therefore reads back zeros and empty text
	 * rather than null.
	 */
	public QueMRegA040Bean(){
		reg = "";
		cod_Part = "";
		veic_Id = "";
		uf_Veic = "";
		qtd_Vol = 0L;
		especie = "";
		marca = "";
		num = 0L;
		peso_Brt = 0L; 
		peso_Liq = 0L;
		chave = BigDecimal.ZERO;
	}
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getCod_Part() {
		return cod_Part;
	}
	public void setCod_Part(String cod_Part) {
		this.cod_Part = cod_Part;
	}
	public String getVeic_Id() {
		return veic_Id;
	}
	public void setVeic_Id(String veic_Id) {
		this.veic_Id = veic_Id;
	}
	public String getUf_Veic() {
		return uf_Veic;
	}
	public void setUf_Veic(String uf_Veic) {
		this.uf_Veic = uf_Veic;
	}
	public Long getQtd_Vol() {
		return qtd_Vol;
	}
	public void setQtd_Vol(Long qtd_Vol) {
		this.qtd_Vol = qtd_Vol;
	}
	public String getEspecie() {
		return especie;
	}
	public void setEspecie(String especie) {
		this.especie = especie;
	}
	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public Long getNum() {
		return num;
	}
	public void setNum(Long num) {
		this.num = num;
	}
	public Long getPeso_Brt() {
		return peso_Brt;
	}
	/**
	 * peso_Brt and peso_Liq are Long, so a weight with a fractional part cannot be stored here
	 * without the caller first rounding or scaling it.
	 */
	public void setPeso_Brt(Long peso_Brt) {
		this.peso_Brt = peso_Brt;
	}
	public Long getPeso_Liq() {
		return peso_Liq;
	}
	public void setPeso_Liq(Long peso_Liq) {
		this.peso_Liq = peso_Liq;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
}
