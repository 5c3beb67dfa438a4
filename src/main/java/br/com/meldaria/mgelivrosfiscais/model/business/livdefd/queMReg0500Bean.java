/*
 * Holds one record of eight text fields and a Long level. Records sort by a hyphen-joined key
 * built from six of these fields. The name, reference code and cnpjEst take no part in ordering,
 * so records that differ only there compare as zero.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class queMReg0500Bean extends BaseObject implements Comparable<queMReg0500Bean> {
	
	private String reg = "";
	private String dtAlt = "";
	private String codNatCC = "";
	private String indCta = "";
	private Long nivel = 0L;
	private String codCta = "";
	private String nomeCta = "";
	private String codCtaRef ="";
	private String cnpjEst = "";
	
	public String getReg() {
		return reg;
	}
	
	public void setReg( String reg ) {
		this.reg = reg;
	}
	
	public String getDtAlt() {
		return dtAlt;
	}
	
	public void setDtAlt( String dtAlt ) {
		this.dtAlt = dtAlt;
	}
	
	public String getCodNatCC() {
		return codNatCC;
	}
	
	public void setCodNatCC( String codNatCC ) {
		this.codNatCC = codNatCC;
	}
	
	public String getIndCta() {
		return indCta;
	}
	
	public void setIndCta( String indCta ) {
		this.indCta = indCta;
	}
	
	public Long getNivel() {
		return nivel;
	}
	
	public void setNivel( Long nivel ) {
		this.nivel = nivel;
	}
	
	public String getCodCta() {
		return codCta;
	}
	
	public void setCodCta( String codCta ) {
		this.codCta = codCta;
	}
	
	public String getNomeCta() {
		return nomeCta;
	}
	
	public void setNomeCta( String nomeCta ) {
		this.nomeCta = nomeCta;
	}
	
	public String getCodCtaRef() {
		return codCtaRef;
	}
	
	public void setCodCtaRef( String codCtaRef ) {
		this.codCtaRef = codCtaRef;
	}
	
	public String getCnpjEst() {
		return cnpjEst;
	}
	
	public void setCnpjEst( String cnpjEst ) {
		this.cnpjEst = cnpjEst;
	}

	/**
	 * Null strings become empty text, but a null nivel prints as "null". For example, reg "A",
	 * dtAlt "", codNatCC "01", indCta "S", nivel 1 and codCta "1.01" give "A--01-S-1-1.01".
	 */
	public String getKey () {
		return String.format( "%s-%s-%s-%s-%s-%s", ( reg == null ? "" : reg ), ( dtAlt == null ? "" : dtAlt ), ( codNatCC == null ? "" : codNatCC ), ( indCta == null ? "" : indCta ), nivel, ( codCta == null ? "" : codCta ) );
	}
	
	/**
	 * Whole keys compare as strings, so nivel orders as text. When the earlier parts match, level
	 * 10 sorts before level 9.
	 */
	public int compareTo( queMReg0500Bean o ) {
		int result = 0;
		
		result = this.getKey().compareTo( o.getKey() );
		
		return result;
	}
	
}
