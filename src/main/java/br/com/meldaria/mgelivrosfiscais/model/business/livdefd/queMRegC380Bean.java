/*
 * Holds one C380 row in plain fields filled through setters, without checks or derived values. The
 * day's range is kept twice, as the date strings dtDocIni and dtDocFim and as the primitive
 * document numbers numDocIni and numDocFim.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C380: consumer notes (model 02) of a day, consolidated.
 */
public class queMRegC380Bean extends BaseObject {

	private String reg = "";
	private String codMod = "";
	private String dtDocIni = "";
	private String dtDocFim = "";
	/**
	 * Primitive longs starting at 0; nothing here checks that numDocIni is at most numDocFim, so a
	 * range such as 101 to 150 depends on the caller setting both.
	 */
	private long numDocIni = 0;
	private long numDocFim = 0;
	private BigDecimal vlDoc = BigDecimal.ZERO;
	private BigDecimal vlDocCanc = BigDecimal.ZERO;
	/**
	 * A BigDecimal, unlike the String keys of the C190 family, matching the BigDecimal CHAVE of
	 * the C381 and C385 beans.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodMod() {
		return this.codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getDtDocIni() {
		return this.dtDocIni;
	}

	public void setDtDocIni(String dtDocIni) {
		this.dtDocIni = dtDocIni;
	}

	public String getDtDocFim() {
		return this.dtDocFim;
	}

	public void setDtDocFim(String dtDocFim) {
		this.dtDocFim = dtDocFim;
	}

	public long getNumDocIni() {
		return this.numDocIni;
	}

	public void setNumDocIni(long numDocIni) {
		this.numDocIni = numDocIni;
	}

	public long getNumDocFim() {
		return this.numDocFim;
	}

	public void setNumDocFim(long numDocFim) {
		this.numDocFim = numDocFim;
	}

	public BigDecimal getVlDoc() {
		return this.vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}

	public BigDecimal getVlDocCanc() {
		return this.vlDocCanc;
	}

	public void setVlDocCanc(BigDecimal vlDocCanc) {
		this.vlDocCanc = vlDocCanc;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}
}
