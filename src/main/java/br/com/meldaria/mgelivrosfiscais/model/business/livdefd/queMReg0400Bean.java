/*
 * Carries a reg string, a Long codNat, a description and a BigDecimal codEmp, all starting
 * non-null, and orders beans by codNat alone through compareTo.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0400Bean extends BaseObject implements Comparable<queMReg0400Bean> {
	private String reg;
	private Long codNat;
	private String descrNat;
	private BigDecimal codEmp;
	
	/**
	 * Set to false by the constructor; no method here assigns it afterwards.
	 */
	private boolean CODEMPVisible;
	
	
	public boolean isCODEMPVisible() {
		return CODEMPVisible;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getReg() {
		return reg;
	}

	public queMReg0400Bean() {
		this.reg = "";
		this.codNat = 0L;
		this.descrNat = "";
		this.codEmp = BigDecimal.ZERO;
		this.CODEMPVisible = false;
	}

	public void setCodNat(Long codNat) {
		this.codNat = codNat;
	}
	public Long getCodNat() {
		return codNat;
	}
	public void setDescrNat(String descrNat) {
		this.descrNat = descrNat;
	}
	public String getDescrNat() {
		return descrNat;
	}
	
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	
	@Override
	public int compareTo(queMReg0400Bean o) {
		int result = 0;
		
		if (codNat != null){
			if (o.codNat == null){
				return 1;
			}
			
			result = codNat.compareTo(o.codNat);
			
			if (result != 0){
				return result;
			}
		} else 	if (o.codNat != null){
			return -1;
		}
		return result;
	}


}
