/*
 * Carries one D200 row of text codes, a numeric range from numDocIni to numDocFim, a dtRef string,
 * and BigDecimal amounts and key. Equality and hashing use only cfop, codMod, codSit, dtRef and
 * ser, so beans differing only in the number range, amounts, sub or CHAVE are equal. Defaults are
 * empty text, 0 and ZERO, so no getter returns null on a new bean.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegD200Bean extends BaseObject {

	private String reg;
	
	private String codMod;
	private String codSit;
	private String ser;
	private String sub;
	/**
	 * Both bounds are plain longs and nothing here orders them; a new bean has 0 for each.
	 */
	private long numDocIni;
	private long numDocFim;
	private String cfop;
	private String dtRef;
	private BigDecimal vlDoc;
	private BigDecimal vlDesc;
	
	private BigDecimal CHAVE;
	
	public queMRegD200Bean() {
		reg = "";
		codMod = "";
		codSit = "";
		ser = "";
		sub = "";
		numDocIni = 0;
		numDocFim = 0;
		cfop = "";
		dtRef = "";
		vlDoc = BigDecimal.ZERO;
		vlDesc = BigDecimal.ZERO;
		CHAVE = BigDecimal.ZERO;
	}
	
	public void setReg(String value) {
		reg = value;
	}
	public String getReg() {
		return reg;
	}

	public void setCodMod(String value) {
		codMod = value;
	}
	public String getCodMod() {
		return codMod;
	}
	
	public void setCodSit(String value) {
		codSit = value;
	}
	public String getCodSit() {
		return codSit;
	}
	
	public void setSer(String value) {
		ser = value;
	}
	public String getSer() {
		return ser;
	}
	
	public void setSub(String value) {
		sub = value;
	}
	public String getSub() {
		return sub;
	}
	
	public void setNumDocIni(long value) {
		numDocIni = value;
	}
	public long getNumDocIni() {
		return numDocIni;
	}
	
	public void setNumDocFim(long value) {
		numDocFim = value;
	}
	public long getNumDocFim() {
		return numDocFim;
	}
	
	public void setCfop(String value) {
		cfop = value;
	}
	public String getCfop() {
		return cfop;
	}
	
	public void setDtRef(String value) {
		dtRef = value;
	}
	public String getDtRef() {
		return dtRef;
	}
	
	public void setVlDoc(BigDecimal value) {
		vlDoc = value;
	}
	public BigDecimal getVlDoc() {
		return vlDoc;
	}
	
	public void setVlDesc(BigDecimal value) {
		vlDesc = value;
	}
	public BigDecimal getVlDesc() {
		return vlDesc;
	}
	
	public void setChave(BigDecimal value) {
		CHAVE = value;
	}
	public BigDecimal getChave() {
		return CHAVE;
	}
	/**
	 * Hashes the five equality fields with the 31 fold, null as 0; a new bean, with all five
	 * empty, hashes to 31^5 = 28629151.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((cfop == null) ? 0 : cfop.hashCode());
		result = prime * result + ((codMod == null) ? 0 : codMod.hashCode());
		result = prime * result + ((codSit == null) ? 0 : codSit.hashCode());
		result = prime * result + ((dtRef == null) ? 0 : dtRef.hashCode());
		result = prime * result + ((ser == null) ? 0 : ser.hashCode());
		return result;
	}
	/**
	 * Compares cfop, codMod, codSit, dtRef and ser null-safely, returning false at the first
	 * mismatch; two beans with equal codes but numDocIni 10 and 20 are equal, so a HashSet keeps
	 * only the first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof queMRegD200Bean))
			return false;
		queMRegD200Bean other = (queMRegD200Bean) obj;
		if (cfop == null) {
			if (other.cfop != null)
				return false;
		} else if (!cfop.equals(other.cfop))
			return false;
		if (codMod == null) {
			if (other.codMod != null)
				return false;
		} else if (!codMod.equals(other.codMod))
			return false;
		if (codSit == null) {
			if (other.codSit != null)
				return false;
		} else if (!codSit.equals(other.codSit))
			return false;
		if (dtRef == null) {
			if (other.dtRef != null)
				return false;
		} else if (!dtRef.equals(other.dtRef))
			return false;
		if (ser == null) {
			if (other.ser != null)
				return false;
		} else if (!ser.equals(other.ser))
			return false;
		return true;
	}
	
}
