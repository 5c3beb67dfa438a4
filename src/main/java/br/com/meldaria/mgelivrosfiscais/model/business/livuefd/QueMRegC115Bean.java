/*
 * Holds a C115-tagged record: reg and ind_carga plus two parallel groups of four text fields, one
 * suffixed _col and one _entg. Each group has a cnpj, ie, cpf and cod_mun entry. Every field is a
 * String that starts null and changes only through its setter, which stores the argument as given.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegC115Bean extends BaseObject{

    private String reg;
	private String ind_carga; 
	private String cnpj_col; 
	private String ie_col; 
	/**
	 * cpf_col is set independently of cnpj_col, and cpf_entg of cnpj_entg; the class keeps no rule
	 * between them, so a group can hold both values at once.
	 */
	private String cpf_col;
	private String cod_mun_col; 
	private String cnpj_entg; 
	private String ie_entg; 
	private String cpf_entg ;
	private String cod_mun_entg; 
	
	
	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getInd_carga() {
		return ind_carga;
	}

	public void setInd_carga(String ind_carga) {
		this.ind_carga = ind_carga;
	}

	public String getCnpj_col() {
		return cnpj_col;
	}

	public void setCnpj_col(String cnpj_col) {
		this.cnpj_col = cnpj_col;
	}

	public String getIe_col() {
		return ie_col;
	}

	public void setIe_col(String ie_col) {
		this.ie_col = ie_col;
	}

	public String getCod_mun_col() {
		return cod_mun_col;
	}

	public void setCod_mun_col(String cod_mun_col) {
		this.cod_mun_col = cod_mun_col;
	}

	public String getCnpj_entg() {
		return cnpj_entg;
	}

	public void setCnpj_entg(String cnpj_entg) {
		this.cnpj_entg = cnpj_entg;
	}

	public String getIe_entg() {
		return ie_entg;
	}

	public void setIe_entg(String ie_entg) {
		this.ie_entg = ie_entg;
	}

	public String getCod_mun_entg() {
		return cod_mun_entg;
	}

	public void setCod_mun_entg(String cod_mun_entg) {
		this.cod_mun_entg = cod_mun_entg;
	}
	
	public String getCpf_col() {
		return cpf_col;
	}

	public void setCpf_col(String cpf_col) {
		this.cpf_col = cpf_col;
	}
	
	public String getCpf_entg() {
		return cpf_entg;
	}

	public void setCpf_entg(String cpf_entg) {
		this.cpf_entg = cpf_entg;
	}

	
}
