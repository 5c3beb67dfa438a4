/*
 * Holds two codes and a flag string as mutable fields over BaseObject, with getters and setters
 * that store values unchecked.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class cliVol0190Bean extends BaseObject {

	private String codVol = "";
	private String codVolPk = "";
	/**
	 * Defaults to "N", while the two codes default to empty strings.
	 */
	private String UnidadePorParceiro = "N";

	public String getCodVol() {
		return codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public String getCodVolPk() {
		return codVolPk;
	}

	public void setCodVolPk(String codVolPk) {
		this.codVolPk = codVolPk;
	}

	public String getUnidadePorParceiro() {
		return UnidadePorParceiro;
	}

	public void setUnidadePorParceiro(String unidadePorParceiro) {
		UnidadePorParceiro = unidadePorParceiro;
	}
}
