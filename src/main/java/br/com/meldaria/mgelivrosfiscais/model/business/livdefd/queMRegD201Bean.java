/*
 * Carries one D201 row of text codes and BigDecimal amounts plus five visibility flags, one each
 * for codMod, codSit, ser, cfop and dtRef. There is no key field. Equality and hashing use only
 * aliqPis and cstPis, so rows with the same pair are interchangeable in hash-based collections
 * however their amounts or codes differ.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegD201Bean extends BaseObject {

	private String reg;
	
	private String cstPis;
	private BigDecimal vlItem;
	private BigDecimal vlBcPis;
	private String aliqPis;
	private BigDecimal vlPis;
	private String codCta;
	/**
	 * codMod through dtRef share their names with fields of the D200 bean, but here none of them
	 * takes part in equals or hashCode.
	 */
	private String codMod;
	private String codSit;
	private String ser;
	private String cfop;
	private String dtRef;
	
	/**
	 * None of these flags is set in the constructor, so all five start as Java's default false and
	 * change only through their setters.
	 */
	private boolean CODMODVisible;
	private boolean CODSITVisible;
	private boolean SERVisible;
	private boolean CFOPVisible;
	private boolean DTREFVisible;
	
	/**
	 * Text fields start empty and amounts at ZERO; the flags keep their default false.
	 */
	public queMRegD201Bean() {
		reg = "";
		cstPis = "";
		vlItem = BigDecimal.ZERO;
		vlBcPis = BigDecimal.ZERO;
		aliqPis = "";
		vlPis = BigDecimal.ZERO;
		codCta = "";
		codMod = "";
		codSit = "";
		ser = "";
		cfop = "";
		dtRef = "";
	}
	
	public void setReg(String value) {
		reg = value;
	}
	public String getReg() {
		return reg;
	}

	public void setCstPis(String value) {
		cstPis = value;
	}
	public String getCstPis() {
		return cstPis;
	}
	
	public void setVlItem(BigDecimal value) {
		vlItem = value;
	}
	public BigDecimal getVlItem() {
		return vlItem;
	}
	
	public void setVlBcPis(BigDecimal value) {
		vlBcPis = value;
	}
	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}
	
	public void setAliqPis(String value) {
		aliqPis = value;
	}
	public String getAliqPis() {
		return aliqPis;
	}
	
	public void setVlPis(BigDecimal value) {
		vlPis = value;
	}
	public BigDecimal getVlPis() {
		return vlPis;
	}
	
	public void setCodCta(String value) {
		codCta = value;
	}
	public String getCodCta() {
		return codCta;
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
	public void setCODMODVisible(boolean cODMODVisible) {
		CODMODVisible = cODMODVisible;
	}
	public boolean isCODMODVisible() {
		return CODMODVisible;
	}
	public void setCODSITVisible(boolean cODSITVisible) {
		CODSITVisible = cODSITVisible;
	}
	public boolean isCODSITVisible() {
		return CODSITVisible;
	}
	public void setSERVisible(boolean sERVisible) {
		SERVisible = sERVisible;
	}
	public boolean isSERVisible() {
		return SERVisible;
	}
	public void setCFOPVisible(boolean cFOPVisible) {
		CFOPVisible = cFOPVisible;
	}
	public boolean isCFOPVisible() {
		return CFOPVisible;
	}
	public void setDTREFVisible(boolean dTREFVisible) {
		DTREFVisible = dTREFVisible;
	}
	public boolean isDTREFVisible() {
		return DTREFVisible;
	}
	/**
	 * Folds aliqPis and cstPis with multiplier 31, null as 0; a new bean with both empty hashes to
	 * 31 * 31 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aliqPis == null) ? 0 : aliqPis.hashCode());
		result = prime * result + ((cstPis == null) ? 0 : cstPis.hashCode());
		return result;
	}
	/**
	 * Compares only aliqPis and cstPis, null-safely; vlPis, codCta and the flags are ignored, so a
	 * bean with vlPis 5 equals one with vlPis 7 when the pair matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof queMRegD201Bean))
			return false;
		queMRegD201Bean other = (queMRegD201Bean) obj;
		if (aliqPis == null) {
			if (other.aliqPis != null)
				return false;
		} else if (!aliqPis.equals(other.aliqPis))
			return false;
		if (cstPis == null) {
			if (other.cstPis != null)
				return false;
		} else if (!cstPis.equals(other.cstPis))
			return false;
		return true;
	}
	
	
	
}
