package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D161 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD161Bean extends BaseObject {

	private String reg;
	private String indCarga;
	private String cnpjCol;
	private String ieCol;
	private String codMunCol;
	private String cnpjEntg;
	private String ieEntg;
	private String codMunEntg;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndCarga() {
		return indCarga;
	}

	public void setIndCarga(String indCarga) {
		this.indCarga = indCarga;
	}

	public String getCnpjCol() {
		return cnpjCol;
	}

	public void setCnpjCol(String cnpjCol) {
		this.cnpjCol = cnpjCol;
	}

	public String getIeCol() {
		return ieCol;
	}

	public void setIeCol(String ieCol) {
		this.ieCol = ieCol;
	}

	public String getCodMunCol() {
		return codMunCol;
	}

	public void setCodMunCol(String codMunCol) {
		this.codMunCol = codMunCol;
	}

	public String getCnpjEntg() {
		return cnpjEntg;
	}

	public void setCnpjEntg(String cnpjEntg) {
		this.cnpjEntg = cnpjEntg;
	}

	public String getIeEntg() {
		return ieEntg;
	}

	public void setIeEntg(String ieEntg) {
		this.ieEntg = ieEntg;
	}

	public String getCodMunEntg() {
		return codMunEntg;
	}

	public void setCodMunEntg(String codMunEntg) {
		this.codMunEntg = codMunEntg;
	}
}
