/*
 * Collects the per-document values used to build C350 output and lets them be ordered through
 * Comparable. Fields are plain get/set pairs with no checks: references start as null, numbers as
 * 0 and flags as false. Only compareTo has logic, and it reads just four fields.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;
import java.sql.Timestamp;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import org.apache.commons.lang.builder.CompareToBuilder;

/**
 * Working values of the C350 records, gathered before the lines are written; not written as a line
 * itself. Sorted by ser, subSer, dataDoc, numDoc.
 */
public class QueMAuxC350Bean extends BaseObject implements Comparable<QueMAuxC350Bean> {

	private String entsai;
	private String ser;
	private String subSer;
	/**
	 * dataDoc, a Timestamp, drives ordering, while dtDoc below is a separate String that compareTo
	 * ignores, so whoever sets them must keep the two in step.
	 */
	private Timestamp dataDoc;
	private long numDoc;
	private boolean cancelado;
	private BigDecimal vlDoc;
	private BigDecimal vlPis;
	private BigDecimal vlCofins;
	private long nuNota;
	private String dtDoc;
	private String codCta;
	private String cnpjCpf;
	private BigDecimal vlMerc;
	private BigDecimal vlDesc;

	/**
	 * These flags are independent of vlPis and vlCofins: setting an amount does not change them,
	 * and they default to false.
	 */
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;

	public String getEntsai() {
		return entsai;
	}

	public void setEntsai(String entsai) {
		this.entsai = entsai;
	}

	public String getSer() {
		return ser;
	}

	public void setSer(String ser) {
		this.ser = ser;
	}

	public String getSubSer() {
		return subSer;
	}

	public void setSubSer(String subSer) {
		this.subSer = subSer;
	}

	public Timestamp getDataDoc() {
		return dataDoc;
	}

	public void setDataDoc(Timestamp dataDoc) {
		this.dataDoc = dataDoc;
	}

	public long getNumDoc() {
		return numDoc;
	}

	public void setNumDoc(long numDoc) {
		this.numDoc = numDoc;
	}

	public boolean isCancelado() {
		return cancelado;
	}

	public void setCancelado(boolean cancelado) {
		this.cancelado = cancelado;
	}

	public BigDecimal getVlDoc() {
		return vlDoc;
	}

	public void setVlDoc(BigDecimal vlDoc) {
		this.vlDoc = vlDoc;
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

	public long getNuNota() {
		return nuNota;
	}

	public void setNuNota(long nuNota) {
		this.nuNota = nuNota;
	}

	public String getDtDoc() {
		return dtDoc;
	}

	public void setDtDoc(String dtDoc) {
		this.dtDoc = dtDoc;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getCnpjCpf() {
		return cnpjCpf;
	}

	public void setCnpjCpf(String cnpjCpf) {
		this.cnpjCpf = cnpjCpf;
	}

	public BigDecimal getVlMerc() {
		return vlMerc;
	}

	public void setVlMerc(BigDecimal vlMerc) {
		this.vlMerc = vlMerc;
	}

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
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

	@Override
	public int compareTo(QueMAuxC350Bean o) {
		// CompareToBuilder compares ser, then subSer, then dataDoc, then numDoc, stopping at the
		// first difference, with null sorting before any non-null. Example: with ser "1", subSer
		// null and equal dataDoc on both sides, numDoc 10 against 12 gives a negative result, so
		// 10 comes first. Beans equal on these four fields return 0 even when their amounts
		// differ, so a sorted set keeps only one of them.
		return new CompareToBuilder().append(ser, o.ser).append(subSer, o.subSer).append(dataDoc, o.dataDoc).append(numDoc, o.numDoc).toComparison();
	}
}
