/*
 * Holds one C500 record: its fields are filled one by one through setters and read back through
 * getters, and the class itself computes, validates and converts nothing. Besides the record's
 * values it keeps a Date field next to the text dates and two Boolean flags, each set
 * independently of the value it sits beside.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;
import java.util.Date;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C500 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC500Bean extends BaseObject {

	private String reg;
	private String indOper;
	private String indEmit;
	private String codPart;
	private String codMod;
	private String codSit;
	private String ser;
	private String sub;
	private String codCons;
	/**
	 * Unlike C460, which keeps its document number as an int, this one is text, so leading zeros
	 * survive as set.
	 */
	private String numDoc;
	/**
	 * The text dates and dataDoc are separate fields: setting dtDoc leaves dataDoc unchanged, and
	 * the other way round.
	 */
	private String dtDoc;
	private String dtES;
	/**
	 * These BigDecimal values are null until set; BigDecimal.equals also compares scale, so 10.0
	 * and 10.00 are not equal there, while compareTo returns 0 for them.
	 */
	private BigDecimal vlDoc;
	private BigDecimal vlDesc;
	private BigDecimal vlForn;
	private BigDecimal vlServNt;
	private BigDecimal vlTerc;
	private BigDecimal vlDa;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlBcIcmsSt;
	private BigDecimal vlIcmsSt;
	private String codInf;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String tpLigacao;
	private String codGrupoTensao;
	private Date dataDoc;

	private boolean dataDocVisible = false;
	/**
	 * These flags are Boolean wrappers that start as null, so an if on getTPLIGACAOVisible()
	 * throws NullPointerException on unboxing until a setter has run; Boolean.TRUE.equals(...)
	 * reads null as false.
	 */
	private Boolean TPLIGACAOVisible;
	private Boolean CODGRUPOTENSAOVisible;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndOper() {
		return indOper;
	}

	public void setIndOper(String indOper) {
		this.indOper = indOper;
	}

	public String getIndEmit() {
		return indEmit;
	}

	public void setIndEmit(String indEmit) {
		this.indEmit = indEmit;
	}

	public String getCodPart() {
		return codPart;
	}

	public void setCodPart(String codPart) {
		this.codPart = codPart;
	}

	public String getCodMod() {
		return codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getCodSit() {
		return codSit;
	}

	public void setCodSit(String codSit) {
		this.codSit = codSit;
	}

	public String getSer() {
		return ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public String getCodCons() {
		return codCons;
	}

	public void setCodCons(String codCons) {
		this.codCons = codCons;
	}

	public String getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public String getDtES() {
		return dtES;
	}

	public void setDtES(String dtES) {
		this.dtES = dtES;
	}

	public BigDecimal getVlDoc() {
		return vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public BigDecimal getVlForn() {
		return vlForn;
	}

	public void setVlForn(BigDecimal vlForn) {
		this.vlForn = vlForn;
	}

	public BigDecimal getVlServNt() {
		return vlServNt;
	}

	public void setVlServNt(BigDecimal vlServNt) {
		this.vlServNt = vlServNt;
	}

	public BigDecimal getVlTerc() {
		return vlTerc;
	}

	public void setVlTerc(BigDecimal vlTerc) {
		this.vlTerc = vlTerc;
	}

	public BigDecimal getVlDa() {
		return vlDa;
	}

	public void setVlDa(BigDecimal vlDa) {
		this.vlDa = vlDa;
	}

	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public BigDecimal getVlBcIcmsSt() {
		return vlBcIcmsSt;
	}

	public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
		this.vlBcIcmsSt = vlBcIcmsSt;
	}

	public BigDecimal getVlIcmsSt() {
		return vlIcmsSt;
	}

	public void setVlIcmsSt(BigDecimal vlIcmsSt) {
		this.vlIcmsSt = vlIcmsSt;
	}

	public String getCodInf() {
		return codInf;
	}

	public void setCodInf(String codInf) {
		this.codInf = codInf;
	}

	public BigDecimal getVlPis() {
		return vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	/**
	 * Setting this value does not touch TPLIGACAOVisible; the flag is set on its own.
	 */
	public String getTpLigacao() {
		return tpLigacao;
	}

	public void setTpLigacao(String tpLigacao) {
		this.tpLigacao = tpLigacao;
	}

	public String getCodGrupoTensao() {
		return codGrupoTensao;
	}

	public void setCodGrupoTensao(String codGrupoTensao) {
		this.codGrupoTensao = codGrupoTensao;
	}

	public Date getDataDoc() {
		return dataDoc;
	}

	/**
	 * setDataDoc keeps the caller's Date object itself and getDataDoc hands out that same object,
	 * so a later change to it through either reference shows in the bean.
	 */
	public void setDataDoc(Date dataDoc) {
		this.dataDoc = dataDoc;
	}

	/**
	 * Introspection sees only the get prefix here, since the is prefix counts only for primitive
	 * boolean, and because the name begins with two capitals the property name stays
	 * TPLIGACAOVisible.
	 */
	public Boolean getTPLIGACAOVisible() {
		return TPLIGACAOVisible;
	}

	public void setTPLIGACAOVisible(Boolean value) {
		this.TPLIGACAOVisible = value;
	}

	public Boolean getCODGRUPOTENSAOVisible() {
		return CODGRUPOTENSAOVisible;
	}

	/**
	 * Passing null puts the flag back into its unset state.
	 */
	public void setCODGRUPOTENSAOVisible(Boolean value) {
		this.CODGRUPOTENSAOVisible = value;
	}
}
