package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C460 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC460Bean extends BaseObject {

	private String reg;
	private String codMod;
	private String codSit;
	private int numDoc;
	private String dtDoc;
	private String vlDoc;
	private String vlPis;
	private String vlCofins;
	private String cpfCnpj;
	private String nomAdq;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMod() {
		return codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getCodSit() {
		return codSit;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}

	public int getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(int numDoc) {
		this.numDoc = numDoc;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public String getVlDoc() {
		return vlDoc;
	}

	public void setVlDoc(String vlDoc) {
		this.vlDoc = vlDoc;
	}

	public String getVlPis() {
		return vlPis;
	}

	public void setVlPis(String vlPis) {
		this.vlPis = vlPis;
	}

	public String getVlCofins() {
		return vlCofins;
	}

	public void setVlCofins(String vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCpfCnpj() {
		return cpfCnpj;
	}

	public void setCpfCnpj(String cpfCnpj) {
		this.cpfCnpj = cpfCnpj;
	}

	public String getNomAdq() {
		return nomAdq;
	}

	public void setNomAdq(String nomAdq) {
		this.nomAdq = nomAdq;
	}
}
