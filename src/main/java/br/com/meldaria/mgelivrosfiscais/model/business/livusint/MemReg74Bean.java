/*
 * Holds one stock-position row: quantity, cost value, company, product, partner and the TIPO,
 * CODIGOPOSSE, TIPOITEM and NCM strings. It sorts rows by company, then product, then partner,
 * then TIPO. Defaults are zero or the empty string, so compareTo works on unset beans.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import java.math.BigDecimal;

public class MemReg74Bean implements Comparable<MemReg74Bean> {
	private BigDecimal QTDEST = BigDecimal.ZERO;
	private BigDecimal VLRCUSTO = BigDecimal.ZERO;
	private BigDecimal CODEMP = BigDecimal.ZERO;
	private BigDecimal CODPROD = BigDecimal.ZERO;
	private BigDecimal CODPARC = BigDecimal.ZERO;
	private String TIPO = "";
	private String CODIGOPOSSE = "";
	private String TIPOITEM = "";
	private String NCM = "";
	
	public void setQTDEST(BigDecimal qTDEST) {
		this.QTDEST = qTDEST;
	}
	public BigDecimal getQTDEST() {
		return this.QTDEST;
	}
	
	public void setVLRCUSTO(BigDecimal vLRCUSTO) {
		this.VLRCUSTO = vLRCUSTO;
	}

	public BigDecimal getVLRCUSTO() {
		return VLRCUSTO;
	}
	
	public void setCODEMP(BigDecimal cODEMP) {
		this.CODEMP = cODEMP;
	}
	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}
	
	public void setCODPROD(BigDecimal cODPROD) {
		this.CODPROD = cODPROD;
	}
	public BigDecimal getCODPROD() {
		return this.CODPROD;
	}
	
	public void setCODPARC(BigDecimal cODPARC) {
		this.CODPARC = cODPARC;
	}
	public BigDecimal getCODPARC() {
		return this.CODPARC;
	}
	
	public void setTIPO(String tIPO) {
		this.TIPO = tIPO;
	}

	public String getTIPO() {
		return TIPO;
	}
	
	public void setCODIGOPOSSE(String cODIGOPOSSE) {
		this.CODIGOPOSSE = cODIGOPOSSE;
	}

	public String getCODIGOPOSSE() {
		return CODIGOPOSSE;
	}

	public void setTIPOITEM(String tIPOITEM) {
		this.TIPOITEM = tIPOITEM;
	}
	public String getTIPOITEM() {
		return this.TIPOITEM;
	}
	
	public void setNCM(String nCM) {
		this.NCM = nCM;
	}
	public String getNCM() {
		return this.NCM;
	}
	
	@Override
	public int compareTo(MemReg74Bean o) {
		int result = 0;
		
		// CODEMP, CODPROD and CODPARC compare by numeric value, and TIPO compares
		// lexicographically. QTDEST, VLRCUSTO, CODIGOPOSSE, TIPOITEM and NCM do not affect the
		// order. For example, two rows with equal company, product, partner and TIPO but different
		// quantities return 0.
		result = getCODEMP().compareTo(o.getCODEMP());
		if (result != 0)
			return result;
		
		result = getCODPROD().compareTo(o.getCODPROD());
		if (result != 0)
			return result;
		
		result = getCODPARC().compareTo(o.getCODPARC());
		if (result != 0)
			return result;
		
		result = getTIPO().compareTo(o.getTIPO());
		if (result != 0)
			return result;
		
		return 0;
	}
	
	
	
	
}
