/*
 * Holds one record's values as plain mutable state: each setter stores its argument unchanged and
 * each getter returns what was last stored, with no checks, conversions or derived values. Unset
 * object fields read as null, numDoc reads 0 and the two flags with accessors read false, so
 * whoever fills the bean must set every value it wants read back.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;
import java.util.Date;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One D500 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegD500Bean extends BaseObject {

	private String reg;
	private String indOper;
	private String indEmit;
	private String codPart;
	private String codMod;
	private String codSit;
	private String ser;
	private String sub;
	/**
	 * A primitive long, so an unset document number reads as 0 rather than null, and an absent
	 * number cannot be told apart from zero.
	 */
	private long numDoc;
	/**
	 * The document date as text; it is independent of dtdoc, so setting one leaves the other as it
	 * was.
	 */
	private String dt_Doc;
	private String dtAP;
	private BigDecimal vlDoc;
	private BigDecimal vlDesc;
	private BigDecimal vlServ;
	private BigDecimal vlServNt;
	private BigDecimal vlTerc;
	private BigDecimal vlDa;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private String codInf;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String codCta;
	private String tp_assinante;
	/**
	 * The only java.util.Date field; nothing here converts between it and the String dt_Doc, so
	 * the two can disagree if only one of them is set.
	 */
	private Date dtdoc;

	private boolean dtdocVisible = false;
	/**
	 * False until their setters run; by JavaBeans naming the is/set pairs below expose properties
	 * named VLPISEmptyWithZero and VLCOFINSEmptyWithZero, because a name that starts with two
	 * capitals keeps its case.
	 */
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;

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

	public long getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(long numDoc) {
		this.numDoc = numDoc;
	}

	public String getDt_Doc() {
		return dt_Doc;
	}

	public void setDt_Doc(String dt_Doc) {
		this.dt_Doc = dt_Doc;
	}

	public String getDtAP() {
		return dtAP;
	}

	public void setDtAP(String dtAP) {
		this.dtAP = dtAP;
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

	public BigDecimal getVlServ() {
		return vlServ;
	}

	public void setVlServ(BigDecimal vlServ) {
		this.vlServ = vlServ;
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

	public String getCodInf() {
		return codInf;
	}

	public void setCodInf(String codInf) {
		this.codInf = codInf;
	}

	/**
	 * Returns null until set; BigDecimal is immutable, so handing out the held reference lets no
	 * caller alter the stored amount.
	 */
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

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getTp_assinante() {
		return tp_assinante;
	}

	public void setTp_assinante(String tp_assinante) {
		this.tp_assinante = tp_assinante;
	}

	/**
	 * Returns the held Date itself, not a copy, so a caller that changes it with setTime changes
	 * this bean's value too.
	 */
	public Date getDtdoc() {
		return dtdoc;
	}

	/**
	 * Stores the caller's Date reference, so later changes the caller makes to that object show up
	 * here.
	 */
	public void setDtdoc(Date dtdoc) {
		this.dtdoc = dtdoc;
	}

	public boolean isVLPISEmptyWithZero() {
		return VLPISEmptyWithZero;
	}

	public void setVLPISEmptyWithZero(boolean value) {
		this.VLPISEmptyWithZero = value;
	}

	public boolean isVLCOFINSEmptyWithZero() {
		return VLCOFINSEmptyWithZero;
	}

	public void setVLCOFINSEmptyWithZero(boolean value) {
		this.VLCOFINSEmptyWithZero = value;
	}
}
