/*
 * Holds one record made of a register code, an information code, a text and a company number. Its
 * equality, hash and sort order depend on codInf alone. So two instances with the same codInf are
 * treated as duplicates whatever their text or company, and a HashSet or TreeSet keeps only the
 * first one added.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0450Bean extends BaseObject implements Comparable<queMReg0450Bean>{

	private String reg = "";
	private String codInf = "";
	private String txt = "";
	private BigDecimal codEmp = BigDecimal.ZERO;
	private boolean CODEMPVisible = false;
	
	public boolean isCODEMPVisible () {
		return this.CODEMPVisible;
	}
	
	public void setReg(String reg){
		this.reg = reg;
	}
	
	public String getReg(){
		return this.reg;
	}
	
	public void setCodInf(String codInf){
		this.codInf = codInf;
	}
	
	public String getCodInf(){
		return this.codInf;
	}
	
	public void setTxt(String txt){
		this.txt = txt;
	}
	
	public String getTxt(){
		return this.txt;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;

		// The hash uses only codInf, the same field equals checks, so equal records always hash
		// alike.
		result = prime * result + ( this.codInf == null ? 0 : this.codInf.hashCode() );
		
		return result;
	}

	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		
		if ( !( obj instanceof queMReg0450Bean ) ) {
			return false;
		}
		
		queMReg0450Bean other = ( queMReg0450Bean ) obj;
		
		if ( this.codInf == null ) {
			if ( other.codInf != null ) {
				return false;
			}
		}
		else if ( !this.codInf.equals( other.codInf ) ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sorts by codInf as text, with null before any code and two nulls equal. For example, "10"
	 * against "9" is negative because '1' is less than '9'.
	 */
	public int compareTo( queMReg0450Bean o ) {
		
		if ( this.codInf != null ) {
			if ( o.codInf != null ) {
				return this.codInf.compareTo( o.codInf );
			}
			else {
				return 1;
			}			
		}
		else {
			if ( o.codInf != null ) {
				return -1;
			}
			else {
				return 0;
			}
		}
		
	}
}
