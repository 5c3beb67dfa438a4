/*
 * Holds a product code, a unit string, a control string and a conversion factor, each with a
 * getter and a setter and no other logic.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliVol0220Bean extends BaseObject {
	/**
	 * Defaults are 0, empty strings and BigDecimal.ZERO, so a new bean returns no nulls unless a
	 * setter is given one.
	 */
	private long codprod = 0;
	private String codvol = "";
	private String controle = "";
	private BigDecimal fatorConversao = BigDecimal.ZERO;
	
	public long getCodprod() {
		return codprod;
	}
	
	public void setCodprod(long codprod) {
		this.codprod = codprod;
	}
	
	public String getCodvol() {
		return codvol;
	}
	
	public void setCodvol(String codvol) {
		this.codvol = codvol;
	}
	
	public String getControle() {
		return controle;
	}
	
	public void setControle(String controle) {
		this.controle = controle;
	}
	
	public BigDecimal getFatorConversao() {
		return fatorConversao;
	}
	
	public void setFatorConversao(BigDecimal fatorConversao) {
		this.fatorConversao = fatorConversao;
	}

}
