/*
 * Carries one contribution line as text dates and codes plus BigDecimal amounts and a rate, each
 * behind a plain getter and setter that stores what it gets. Nothing is computed, so vlBcCont and
 * vlContApu hold only what a caller sets. Under the ocultos marker sit codRec, the text key CHAVE,
 * a flag that starts false and an int that starts at 4.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register P100: social security contribution on gross revenue of an activity. codRec, the
 * revenue code that groups the P200, is not written.
 */
public class queMRegP100Bean extends BaseObject {

	private String reg = "";
	/**
	 * The period dates are plain text; no format check runs and nothing keeps dtIni before dtFim.
	 */
	private String dtIni = "";
	private String dtFim = "";
	/**
	 * vlRecTotEst and vlRecAtivEstab are independent fields; nothing here checks one against the
	 * other.
	 */
	private BigDecimal vlRecTotEst = BigDecimal.ZERO;
	private String codAtivEcon = "";
	private BigDecimal vlRecAtivEstab = BigDecimal.ZERO;
	private BigDecimal vlExc = BigDecimal.ZERO;
	private BigDecimal vlBcCont = BigDecimal.ZERO;
	/**
	 * aliqCont keeps whatever scale it is given; the bean does no rounding.
	 */
	private BigDecimal aliqCont = BigDecimal.ZERO;
	private BigDecimal vlContApu = BigDecimal.ZERO;
	private String codCta = "";
	private String infoCompl = "";

	// ocultos
	private String codRec = "";
	/**
	 * The key is text here, unlike the BigDecimal CHAVE of the revenue beans; getChave and
	 * setChave reach it.
	 */
	private String CHAVE = "";
	/**
	 * Starts false, and no method here changes it.
	 */
	private boolean CODRECVisible = false;
	private int ALIQCONTDecimais = 4;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getDtIni() {
		return this.dtIni;
	}

	public void setDtIni(String dtIni) {
		this.dtIni = dtIni;
	}

	public String getDtFim() {
		return this.dtFim;
	}

	public void setDtFim(String dtFim) {
		this.dtFim = dtFim;
	}

	public BigDecimal getVlRecTotEst() {
		return this.vlRecTotEst;
	}

	public void setVlRecTotEst(BigDecimal vlRecTotEst) {
		this.vlRecTotEst = vlRecTotEst;
	}

	public String getCodAtivEcon() {
		return this.codAtivEcon;
	}

	public void setCodAtivEcon(String codAtivEcon) {
		this.codAtivEcon = codAtivEcon;
	}

	public BigDecimal getVlRecAtivEstab() {
		return this.vlRecAtivEstab;
	}

	public void setVlRecAtivEstab(BigDecimal vlRecAtivEstab) {
		this.vlRecAtivEstab = vlRecAtivEstab;
	}

	public BigDecimal getVlExc() {
		return this.vlExc;
	}

	public void setVlExc(BigDecimal vlExc) {
		this.vlExc = vlExc;
	}

	public BigDecimal getVlBcCont() {
		return this.vlBcCont;
	}

	public void setVlBcCont(BigDecimal vlBcCont) {
		this.vlBcCont = vlBcCont;
	}

	public BigDecimal getAliqCont() {
		return this.aliqCont;
	}

	public void setAliqCont(BigDecimal aliqCont) {
		this.aliqCont = aliqCont;
	}

	public BigDecimal getVlContApu() {
		return this.vlContApu;
	}

	public void setVlContApu(BigDecimal vlContApu) {
		this.vlContApu = vlContApu;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getInfoCompl() {
		return this.infoCompl;
	}

	public void setInfoCompl(String infoCompl) {
		this.infoCompl = infoCompl;
	}

	/**
	 * codRec has a getter and setter like the other fields, so it can be filled and read whatever
	 * the flag above holds.
	 */
	public String getCodRec() {
		return this.codRec;
	}

	public void setCodRec(String codRec) {
		this.codRec = codRec;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
