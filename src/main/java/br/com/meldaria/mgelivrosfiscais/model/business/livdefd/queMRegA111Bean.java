/*
 * Holds one process record: a register code, a process number and indicator, and two BigDecimal
 * identifiers, CHAVE and nuProcesso. getChaveNumProc combines the two identifiers into a single
 * text key. REG can be written through either setReg or setREG.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegA111Bean extends BaseObject {
	
	private String REG = "";
	private String numProc = "";
	private String indProc = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;
	private BigDecimal nuProcesso = BigDecimal.ZERO;
	private boolean CHAVEVisible = false;
	private boolean NUPROCESSOVisible = false;

	public String getReg() {
		return REG;
	}

	public void setReg( String reg ) {
		REG = reg;
	}

	public String getNumProc() {
		return numProc;
	}

	public void setNumProc( String numProc ) {
		this.numProc = numProc;
	}

	public String getIndProc() {
		return indProc;
	}

	public void setIndProc( String indProc ) {
		this.indProc = indProc;
	}

	public BigDecimal getChave() {
		return CHAVE;
	}
	
	/**
	 * Joins CHAVE and nuProcesso with a hyphen using BigDecimal's string form. If either is null
	 * the result is empty. For example, 12 and 3 give "12-3".
	 */
	public String getChaveNumProc() {
		String result = "";
		
		if (( CHAVE != null ) && ( nuProcesso != null )) {
			result = CHAVE + "-" + nuProcesso;
		}
		
		return result;
	}
	
	public void setChave ( BigDecimal chave ) {
		this.CHAVE = chave;
	}

	public BigDecimal getNuProcesso() {
		return nuProcesso;
	}
	
	
	public void setNuProcesso( BigDecimal nuProcesso ) {
		this.nuProcesso = nuProcesso;
	}
	
	public boolean isCHAVEVisible () {
		return this.CHAVEVisible;
	}
	
	public boolean isNUPROCESSOVisible () {
		return this.NUPROCESSOVisible;
	}
	
	/**
	 * Writes the same REG field as setReg, so the two setters are interchangeable.
	 */
	public void setREG( String rEG ) {
		REG = rEG;
	}
}
