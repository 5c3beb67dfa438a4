/*
 * Carries one computed result row as plain mutable fields over BaseObject, with getters and
 * setters. No arithmetic happens here, so vlrDeducao, baseCredito, fatorCiap and creditoMensal
 * hold whatever the caller computed, and no relation among them is enforced.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class QueRegG125CalculatedBean extends BaseObject {

	/**
	 * No field here has an initializer: object fields read as null and long fields as 0 until set,
	 * so callers must null-check before any BigDecimal arithmetic.
	 */
	private Timestamp dataOco;
	private long numNotaOco;
	private BigDecimal vlrDeducao;
	private BigDecimal baseCredito;
	private BigDecimal fatorCiap;
	private BigDecimal creditoMensal;
	private long nroParcela;
	/**
	 * tipoMov and baixado are free-form strings; the setters check no allowed values.
	 */
	private String tipoMov;
	private String baixado;

	public Timestamp getDataOco() {
		return dataOco;
	}

	public void setDataOco(Timestamp dataOco) {
		this.dataOco = dataOco;
	}

	public long getNumNotaOco() {
		return numNotaOco;
	}

	public void setNumNotaOco(long numNotaOco) {
		this.numNotaOco = numNotaOco;
	}

	public BigDecimal getVlrDeducao() {
		return vlrDeducao;
	}

	public void setVlrDeducao(BigDecimal vlrDeducao) {
		this.vlrDeducao = vlrDeducao;
	}

	public BigDecimal getBaseCredito() {
		return baseCredito;
	}

	public void setBaseCredito(BigDecimal baseCredito) {
		this.baseCredito = baseCredito;
	}

	public BigDecimal getFatorCiap() {
		return fatorCiap;
	}

	public void setFatorCiap(BigDecimal fatorCiap) {
		this.fatorCiap = fatorCiap;
	}

	public BigDecimal getCreditoMensal() {
		return creditoMensal;
	}

	public void setCreditoMensal(BigDecimal creditoMensal) {
		this.creditoMensal = creditoMensal;
	}

	public long getNroParcela() {
		return nroParcela;
	}

	public void setNroParcela(long nroParcela) {
		this.nroParcela = nroParcela;
	}

	public String getTipoMov() {
		return tipoMov;
	}

	public void setTipoMov(String tipoMov) {
		this.tipoMov = tipoMov;
	}

	public String getBaixado() {
		return baixado;
	}

	public void setBaixado(String baixado) {
		this.baixado = baixado;
	}
}
