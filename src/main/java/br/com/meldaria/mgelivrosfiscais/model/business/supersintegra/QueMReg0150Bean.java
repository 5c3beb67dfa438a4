/*
 * Holds one participant row as string fields plus a BigDecimal chave, and orders beans by cod_Part
 * and then by nome so that collections of them can be sorted. Fields start as empty strings or
 * ZERO, but setters accept null, so the comparison handles null on either side.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMReg0150Bean extends BaseObject implements Comparable<QueMReg0150Bean> {

	private String reg = "";
	private String cod_Part = "";
	private String nome = "";
	private String cod_Pais = "";
	private String cnpj = "";
	private String cpf = "";
	private String cei = "";
	private String nit = "";
	private String uf = "";
	private String ie = "";
	private String ie_St = "";
	private String cod_Mun = "";
	private String im = "";
	private String suFrama = "";
	private BigDecimal chave = BigDecimal.ZERO;

	public String getCod_Mun() {
		return cod_Mun;
	}
	public void setCod_Mun(String cod_Mun) {
		this.cod_Mun = cod_Mun;
	}
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public BigDecimal getChave() {
		return chave;
	}
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
	public String getNome() {
		return nome;
	}
	public void setNome(String nome) {
		this.nome = nome;
	}
	public String getCod_Pais() {
		return cod_Pais;
	}
	public void setCod_Pais(String cod_Pais) {
		this.cod_Pais = cod_Pais;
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
	public String getCei() {
		return cei;
	}
	public void setCei(String cei) {
		this.cei = cei;
	}
	public String getNit() {
		return nit;
	}
	public void setNit(String nit) {
		this.nit = nit;
	}
	public String getUf() {
		return uf;
	}
	public void setUf(String uf) {
		this.uf = uf;
	}
	public String getIe() {
		return ie;
	}
	public void setIe(String ie) {
		this.ie = ie;
	}
	public String getIe_St() {
		return ie_St;
	}
	public void setIe_St(String ie_St) {
		this.ie_St = ie_St;
	}
	
	public String getIm() {
		return im;
	}
	public void setIm(String im) {
		this.im = im;
	}
	public String getSuFrama() {
		return suFrama;
	}
	public void setSuFrama(String suFrama) {
		this.suFrama = suFrama;
	}
	public String getCod_Part() {
		return cod_Part;
	}
	public void setCod_Part(String cod_Part) {
		this.cod_Part = cod_Part;
	}
	
	/**
	 * Compares cod_Part first and falls back to nome only when both codes are equal or both are
	 * null, and a null value sorts before any non-null one. Example: codes "10" and "10" with
	 * names "B" and "A" give a positive result from the names.
	 */
	@Override
	public int compareTo(QueMReg0150Bean o) {
		
		if(this.cod_Part != null) {
			if(o.cod_Part == null)
				return 1; 
			
			// o.cod_Part is known to be non-null here, and String order is lexicographic, so "10"
			// sorts before "9".
			int result = this.cod_Part.compareTo(o.cod_Part);
			
			if(result != 0) {
				return result;
			}			
		} else {
			if(o.cod_Part != null)
				return -1;
		}

		
		// When both names are non-null, their comparison is returned directly, even when it is
		// zero.
		if(this.nome !=  null) {
			if(o.nome != null)
				return this.nome.compareTo(o.nome);
			else 
				return 1;
		} else {
			if(o.nome != null)
				return -1;
		}
		
		// Reached only when the codes match or are both null, and both names are null.
		return 0;
	}
	
}
