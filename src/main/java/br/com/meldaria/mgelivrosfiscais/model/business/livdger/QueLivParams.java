/*
 * Mutable carrier of one String and three BigDecimal values, each exposed through a plain getter
 * and setter. No field is validated or defaulted, so every field stays null until it is set.
 * Setters store the reference they are given.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import java.math.BigDecimal;

public class QueLivParams {
	private String ORIGEM;
	private BigDecimal SEQUENCIA;
	private BigDecimal NUNOTA;
	private BigDecimal EMPRESA;

	public void setORIGEM(String oRIGEM) {
		ORIGEM = oRIGEM;
	}

	public String getORIGEM() {
		return ORIGEM;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public void setNUNOTA(BigDecimal nUNOTA) {
		NUNOTA = nUNOTA;
	}

	public BigDecimal getNUNOTA() {
		return NUNOTA;
	}

	public BigDecimal getEMPRESA() {
		return EMPRESA;
	}

	public void setEMPRESA(BigDecimal eMPRESA) {
		EMPRESA = eMPRESA;
	}
}
