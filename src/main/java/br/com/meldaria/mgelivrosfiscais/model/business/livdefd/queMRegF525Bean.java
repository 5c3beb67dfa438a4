/*
 * Carries one line of a revenue breakdown as text and BigDecimal fields with plain getters and
 * setters. It also gives the beans a natural order, so a list of them can be passed to
 * Collections.sort or kept in a sorted collection. The order looks only at six text fields, and
 * values, account, notes and CHAVE play no part.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

import org.apache.commons.lang.ObjectUtils;

/**
 * Register F525: composition of the cash-basis revenue. Ordered as its key: receipt type,
 * participant, document, item, CSTs.
 */
public class queMRegF525Bean extends BaseObject implements Comparable<queMRegF525Bean> {

	private String reg = "";
	private BigDecimal vlRec = BigDecimal.ZERO;
	private String indRec = "";
	private String cnpjCpf = "";
	private String numDoc = "";
	private String codItem = "";
	private BigDecimal vlRecDet = BigDecimal.ZERO;
	private String cstPis = "";
	private String cstCofins = "";
	private String infoCompls = "";
	private String codCta = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlRec() {
		return this.vlRec;
	}

	public void setVlRec(BigDecimal vlRec) {
		this.vlRec = vlRec;
	}

	public String getIndRec() {
		return this.indRec;
	}

	public void setIndRec(String indRec) {
		this.indRec = indRec;
	}

	public String getCnpjCpf() {
		return this.cnpjCpf;
	}

	public void setCnpjCpf(String cnpjCpf) {
		this.cnpjCpf = cnpjCpf;
	}

	public String getNumDoc() {
		return this.numDoc;
	}

	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
	}

	public String getCodItem() {
		return this.codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public BigDecimal getVlRecDet() {
		return this.vlRecDet;
	}

	public void setVlRecDet(BigDecimal vlRecDet) {
		this.vlRecDet = vlRecDet;
	}

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public String getInfoCompls() {
		return this.infoCompls;
	}

	public void setInfoCompls(String infoCompls) {
		this.infoCompls = infoCompls;
	}

	public String getCodCta() {
		return this.codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

	public void setChave(BigDecimal chave) {
		this.CHAVE = chave;
	}

	/**
	 * Orders by indRec, cnpjCpf, numDoc, codItem, cstPis, cstCofins, in that order; a null sorts first.
	 */
	@Override
	public int compareTo(queMRegF525Bean o) {
		int result = 0;
		// Each field is compared as text, so the order follows character codes, not numbers. For
		// example, a cnpjCpf of "9" sorts after "10" because '9' is greater than '1'.
		result = ObjectUtils.compare(this.indRec, o.indRec);
		// Each later field is consulted only while all earlier ones tie. The first nonzero result
		// is returned as is, so its size is whatever String.compareTo gave, not just -1 or 1.
		if (result == 0)
			result = ObjectUtils.compare(this.cnpjCpf, o.cnpjCpf);
		if (result == 0)
			result = ObjectUtils.compare(this.numDoc, o.numDoc);
		if (result == 0)
			result = ObjectUtils.compare(this.codItem, o.codItem);
		if (result == 0)
			result = ObjectUtils.compare(this.cstPis, o.cstPis);
		if (result == 0)
			result = ObjectUtils.compare(this.cstCofins, o.cstCofins);
		// Beans that differ only in reg, vlRec, vlRecDet, codCta, infoCompls or CHAVE return 0, so
		// a TreeSet or TreeMap built on this order keeps just one of them. A null argument throws
		// NullPointerException on o.indRec.
		return result;
	}
}
