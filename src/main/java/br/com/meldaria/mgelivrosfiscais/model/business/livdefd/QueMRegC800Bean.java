/*
 * Carries one C800 row as properties that are only stored and returned. Every text field starts as
 * "" and every amount as BigDecimal.ZERO, so a getter yields a non-null value until a setter is
 * handed null. Through BaseObject, equals and hashCode compare all eighteen declared fields, CHAVE
 * included, so two rows with the same register data but different keys are distinct.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C800: a CF-e SAT.
 */
public class QueMRegC800Bean extends BaseObject {

	private String reg = "";
	private String codMod = "";
	private String codSit = "";
	private String numCfe = "";
	/**
	 * The date is kept as text, so the bean neither parses nor checks it; the getter returns
	 * exactly what the setter received.
	 */
	private String dtDoc = "";
	/**
	 * Amounts compare through BigDecimal.equals, which weighs scale: a bean with vlCfe 10.0 is not
	 * equal to one with 10.00, although the two amounts match numerically.
	 */
	private BigDecimal vlCfe = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String cnpjCpf = "";
	private String nrSat = "";
	private String chvCte = "";
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private BigDecimal vlMerc = BigDecimal.ZERO;
	private BigDecimal vlOutDa = BigDecimal.ZERO;
	private BigDecimal vlIcms = BigDecimal.ZERO;
	private BigDecimal vlPisSt = BigDecimal.ZERO;
	private BigDecimal vlCofinsSt = BigDecimal.ZERO;
	/**
	 * The upper-case field is reached only through getChave and setChave, yet as a declared field
	 * it still enters the reflective equals and hashCode.
	 */
	private String CHAVE = "";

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

	public String getCodSit() {
		return this.codSit;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}

	public String getNumCfe() {
		return this.numCfe;
	}

	public void setNumCfe(String numCfe) {
		this.numCfe = numCfe;
	}

	public String getDtDoc() {
		return this.dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public BigDecimal getVlCfe() {
		return this.vlCfe;
	}

	public void setVlCfe(BigDecimal vlCfe) {
		this.vlCfe = vlCfe;
	}

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCnpjCpf() {
		return this.cnpjCpf;
	}

	public void setCnpjCpf(String cnpjCpf) {
		this.cnpjCpf = cnpjCpf;
	}

	public String getNrSat() {
		return this.nrSat;
	}

	public void setNrSat(String nrSat) {
		this.nrSat = nrSat;
	}

	public String getChvCte() {
		return this.chvCte;
	}

	public void setChvCte(String chvCte) {
		this.chvCte = chvCte;
	}

	public BigDecimal getVlDesc() {
		return this.vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public BigDecimal getVlMerc() {
		return this.vlMerc;
	}

	public void setVlMerc(BigDecimal vlMerc) {
		this.vlMerc = vlMerc;
	}

	public BigDecimal getVlOutDa() {
		return this.vlOutDa;
	}

	public void setVlOutDa(BigDecimal vlOutDa) {
		this.vlOutDa = vlOutDa;
	}

	public BigDecimal getVlIcms() {
		return this.vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public BigDecimal getVlPisSt() {
		return this.vlPisSt;
	}

	public void setVlPisSt(BigDecimal vlPisSt) {
		this.vlPisSt = vlPisSt;
	}

	public BigDecimal getVlCofinsSt() {
		return this.vlCofinsSt;
	}

	public void setVlCofinsSt(BigDecimal vlCofinsSt) {
		this.vlCofinsSt = vlCofinsSt;
	}

	public String getChave() {
		return this.CHAVE;
	}

	public void setChave(String chave) {
		this.CHAVE = chave;
	}
}
