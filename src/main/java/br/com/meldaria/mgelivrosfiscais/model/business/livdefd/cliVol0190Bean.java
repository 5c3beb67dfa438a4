/*
 * Holds a unit-of-volume row: a volume code, a separate primary-key code, a BigDecimal
 * establishment code and a UnidadePorParceiro text flag, each reached through its own getter and
 * setter.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class cliVol0190Bean extends BaseObject {
	private String codVol;
	private BigDecimal codEstabelecimento;
	private String codVolPk;
	private String UnidadePorParceiro;

	public cliVol0190Bean() {
		super();
		this.codVol = "";
		this.codEstabelecimento = BigDecimal.ZERO;
		this.codVolPk = "";
		// Unlike the other string fields, this one defaults to "N" rather than an empty string, so
		// an untouched bean already reads as that flag value.
		this.UnidadePorParceiro = "N";
	}

	public String getCodVol() {
		return this.codVol;
	}

	public void setCodVol(String codVol) {
		this.codVol = codVol;
	}

	public BigDecimal getCodEstabelecimento() {
		return this.codEstabelecimento;
	}

	public void setCodEstabelecimento(BigDecimal codEstabelecimento) {
		this.codEstabelecimento = codEstabelecimento;
	}

	public String getCodVolPk() {
		return this.codVolPk;
	}

	public void setCodVolPk(String codVolPk) {
		this.codVolPk = codVolPk;
	}

	public String getUnidadePorParceiro() {
		return this.UnidadePorParceiro;
	}

	public void setUnidadePorParceiro(String unidadePorParceiro) {
		this.UnidadePorParceiro = unidadePorParceiro;
	}
}
