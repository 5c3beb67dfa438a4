package br.com.meldaria.mgelivrosfiscais.model.bean;

/**
 * Identification of the party of a document as the DES-BH and DES Nova Lima files write it:
 * CNPJ, CPF, municipal and state registrations, the exemption flag and the UF ("EX" for a
 * foreign party).
 */
public class PessoaBean extends BaseObject {

	private String cnpj;
	private String cpf;
	private String inscMunicipal;
	private String identInscEstad;
	private String isentoIE;
	private String uf;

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

	public String getInscMunicipal() {
		return inscMunicipal;
	}

	public void setInscMunicipal(String inscMunicipal) {
		this.inscMunicipal = inscMunicipal;
	}

	public String getIdentInscEstad() {
		return identInscEstad;
	}

	public void setIdentInscEstad(String identInscEstad) {
		this.identInscEstad = identInscEstad;
	}

	public String getIsentoIE() {
		return isentoIE;
	}

	public void setIsentoIE(String isentoIE) {
		this.isentoIE = isentoIE;
	}

	public String getUf() {
		return uf;
	}

	public void setUf(String uf) {
		this.uf = uf;
	}
}
