package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D160 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD160Bean extends BaseObject {

	private String reg;
	private String despacho;
	private String cnpjCpfRem;
	private String ieRem;
	private String codMunOri;
	private String cnpjCpfDest;
	private String ieDest;
	private String codMunDest;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDespacho() {
		return despacho;
	}

	public void setDespacho(String despacho) {
		this.despacho = despacho;
	}

	public String getCnpjCpfRem() {
		return cnpjCpfRem;
	}

	public void setCnpjCpfRem(String cnpjCpfRem) {
		this.cnpjCpfRem = cnpjCpfRem;
	}

	public String getIeRem() {
		return ieRem;
	}

	public void setIeRem(String ieRem) {
		this.ieRem = ieRem;
	}

	public String getCodMunOri() {
		return codMunOri;
	}

	public void setCodMunOri(String codMunOri) {
		this.codMunOri = codMunOri;
	}

	public String getCnpjCpfDest() {
		return cnpjCpfDest;
	}

	public void setCnpjCpfDest(String cnpjCpfDest) {
		this.cnpjCpfDest = cnpjCpfDest;
	}

	public String getIeDest() {
		return ieDest;
	}

	public void setIeDest(String ieDest) {
		this.ieDest = ieDest;
	}

	public String getCodMunDest() {
		return codMunDest;
	}

	public void setCodMunDest(String codMunDest) {
		this.codMunDest = codMunDest;
	}
}
