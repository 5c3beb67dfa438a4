/*
 * Holds per-item values gathered for C370 processing as a mutable bean with only getters and
 * setters, no ordering and no derived fields. It shares nuNota, vlDesc, vlPis and vlCofins with
 * QueMAuxC350Bean, but nothing here links or totals them. References start as null and longs as 0.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Working values of the C370 records, gathered before the lines are written; not written as a line
 * itself.
 */
public class QueMAuxC370Bean extends BaseObject {

	private String cstIcms;
	/**
	 * cfop is a long here, while the C190 bean keeps it as a String, so moving values between them
	 * needs a conversion; unset, it reads 0.
	 */
	private long cfop;
	private BigDecimal aliqIcms;
	/**
	 * vlrCtb and the ICMS amounts are independent BigDecimal fields left null until set, and
	 * nothing here checks that vlIcms matches vlBcIcms times aliqIcms.
	 */
	private BigDecimal vlrCtb;
	private BigDecimal vlBcIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlRedBc;
	private String codObs;
	/**
	 * codprod and numItem are longs defaulting to 0, so a missing value is indistinguishable from
	 * an explicit 0.
	 */
	private long codprod;
	private BigDecimal vlDesc;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private String produtonfe;
	/**
	 * qtd, unid and vlItem are stored as given: vlItem is not computed from qtd, and vlDesc is not
	 * subtracted from it.
	 */
	private BigDecimal qtd;
	private String unid;
	private long numItem;
	private BigDecimal vlItem;
	private long nuNota;

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public long getCfop() {
		return cfop;
	}

	public void setCfop(long cfop) {
		this.cfop = cfop;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public BigDecimal getVlrCtb() {
		return vlrCtb;
	}

	public void setVlrCtb(BigDecimal vlrCtb) {
		this.vlrCtb = vlrCtb;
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

	public BigDecimal getVlRedBc() {
		return vlRedBc;
	}

	public void setVlRedBc(BigDecimal vlRedBc) {
		this.vlRedBc = vlRedBc;
	}

	public String getCodObs() {
		return codObs;
	}

	public void setCodObs(String codObs) {
		this.codObs = codObs;
	}

	public long getCodprod() {
		return codprod;
	}

	public void setCodprod(long codprod) {
		this.codprod = codprod;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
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

	public String getProdutonfe() {
		return produtonfe;
	}

	public void setProdutonfe(String produtonfe) {
		this.produtonfe = produtonfe;
	}

	public BigDecimal getQtd() {
		return qtd;
	}

	public void setQtd(BigDecimal qtd) {
		this.qtd = qtd;
	}

	public String getUnid() {
		return unid;
	}

	public void setUnid(String unid) {
		this.unid = unid;
	}

	public long getNumItem() {
		return numItem;
	}

	public void setNumItem(long numItem) {
		this.numItem = numItem;
	}

	public BigDecimal getVlItem() {
		return vlItem;
	}

	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}

	public long getNuNota() {
		return nuNota;
	}

	public void setNuNota(long nuNota) {
		this.nuNota = nuNota;
	}
}
