/*
 * Holds one account as plain properties that are only stored and returned, with nothing computed
 * between them. Unlike the register beans it does not extend BaseObject, so two instances holding
 * the same values are still unequal and hash by identity; text fields and dtIncAlt start as null
 * and grau as 0.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import java.sql.Timestamp;

/**
 * Data of one account of the chart of accounts, read for the 0500 register.
 */
public class DadosConta {

	/**
	 * The getter returns this same Timestamp object, so a caller that changes it with setTime
	 * changes the bean as well.
	 */
	private Timestamp dtIncAlt;
	private String codGrupoCta;
	private String analitica;
	private long grau;
	private String ctaCtb;
	private String descrCta;
	private String codCtaRef;

	public Timestamp getDtIncAlt() {
		return this.dtIncAlt;
	}

	public void setDtIncAlt(Timestamp dtIncAlt) {
		this.dtIncAlt = dtIncAlt;
	}

	public String getCodGrupoCta() {
		return this.codGrupoCta;
	}

	public void setCodGrupoCta(String codGrupoCta) {
		this.codGrupoCta = codGrupoCta;
	}

	public String getAnalitica() {
		return this.analitica;
	}

	public void setAnalitica(String analitica) {
		this.analitica = analitica;
	}

	public long getGrau() {
		return this.grau;
	}

	public void setGrau(long grau) {
		this.grau = grau;
	}

	public String getCtaCtb() {
		return this.ctaCtb;
	}

	public void setCtaCtb(String ctaCtb) {
		this.ctaCtb = ctaCtb;
	}

	public String getDescrCta() {
		return this.descrCta;
	}

	public void setDescrCta(String descrCta) {
		this.descrCta = descrCta;
	}

	public String getCodCtaRef() {
		return this.codCtaRef;
	}

	public void setCodCtaRef(String codCtaRef) {
		this.codCtaRef = codCtaRef;
	}
}
