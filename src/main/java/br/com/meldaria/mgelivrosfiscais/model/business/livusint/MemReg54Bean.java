/*
 * Carries the fields of one document line: document identity (CGC, series, number, sequence),
 * movement data, fiscal codes, tax bases and amounts, and product data. It also defines a sort
 * order over a subset of those fields. Strings start empty, BigDecimals start at zero, and DHMOV
 * starts at the XBase default timestamp. The setters store their arguments unchecked, so a null
 * passed to a field that compareTo reads makes that comparison throw NullPointerException.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.mgelivrosfiscais.model.util.XBase;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class MemReg54Bean  implements Comparable<MemReg54Bean> {
	private String CGC = "";
	private String SERIENOTA = "";
	private BigDecimal NUMNOTA = BigDecimal.ZERO;
	private BigDecimal SEQUENCIA = BigDecimal.ZERO;
	
	/**
	 * NUNOTA through CODEMP, and every field below except CODCFO, ALIQICMS and CODTRIB, play no
	 * part in compareTo. Beans that differ only in those fields sort as equal.
	 */
	private BigDecimal NUNOTA = BigDecimal.ZERO;
	private Timestamp DHMOV = XBase.defaultStartDateTimeDelphi();
	
	private String ORIGEM = "";
	private BigDecimal CODPARC = BigDecimal.ZERO;
	private BigDecimal CODEMP = BigDecimal.ZERO;
	
	private String ENTSAI = "";
	private BigDecimal CODCFO = BigDecimal.ZERO;
	private BigDecimal CODMODDOC = BigDecimal.ZERO;
	private String TIPICMS = "";
	private BigDecimal BASERETENCAO = BigDecimal.ZERO;
	private BigDecimal VLRCTB = BigDecimal.ZERO;
	private BigDecimal BASEICMS = BigDecimal.ZERO;
	private BigDecimal VLRICMS = BigDecimal.ZERO;
	private BigDecimal BASEIPI = BigDecimal.ZERO;
	private BigDecimal VLRIPI = BigDecimal.ZERO;
	private String UF = "";
	
	private BigDecimal CODPROD = BigDecimal.ZERO;
	private String TIPOIMPKIT = "";
	private String INSCESTADUAL = "";
	private BigDecimal ALIQICMS = BigDecimal.ZERO;
	private BigDecimal CODTRIB = BigDecimal.ZERO;

	public String getCGC() {
		return CGC;
	}
	public void setCGC(String cGC) {
		CGC = cGC;
	}
	
	public String getSERIENOTA() {
		return SERIENOTA;
	}
	public void setSERIENOTA(String sERIENOTA) {
		SERIENOTA = sERIENOTA;
	}
	
	public BigDecimal getNUMNOTA() {
		return NUMNOTA;
	}
	public void setNUMNOTA(BigDecimal nUMNOTA) {
		NUMNOTA = nUMNOTA;
	}
	
	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}
	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}
	
	public BigDecimal getNUNOTA() {
		return NUNOTA;
	}
	public void setNUNOTA(BigDecimal nUNOTA) {
		NUNOTA = nUNOTA;
	}
	
	public Timestamp getDHMOV() {
		return DHMOV;
	}
	public void setDHMOV(Timestamp dHMOV) {
		DHMOV = dHMOV;
	}
	
	public String getORIGEM() {
		return ORIGEM;
	}
	public void setORIGEM(String oRIGEM) {
		ORIGEM = oRIGEM;
	}
	
	
	public BigDecimal getCODPARC() {
		return CODPARC;
	}
	public void setCODPARC(BigDecimal cODPARC) {
		CODPARC = cODPARC;
	}
	
	
	public String getENTSAI() {
		return ENTSAI;
	}
	public void setENTSAI(String eNTSAI) {
		ENTSAI = eNTSAI;
	}
	
	public BigDecimal getCODCFO() {
		return CODCFO;
	}
	public void setCODCFO(BigDecimal cODCFO) {
		CODCFO = cODCFO;
	}
	
	public BigDecimal getCODMODDOC() {
		return CODMODDOC;
	}
	public void setCODMODDOC(BigDecimal cODMODDOC) {
		CODMODDOC = cODMODDOC;
	}
	
	public String getTIPICMS() {
		return TIPICMS;
	}
	public void setTIPICMS(String tIPICMS) {
		TIPICMS = tIPICMS;
	}
	
	public BigDecimal getBASERETENCAO() {
		return BASERETENCAO;
	}
	public void setBASERETENCAO(BigDecimal bASERETENCAO) {
		BASERETENCAO = bASERETENCAO;
	}
	
	public BigDecimal getVLRCTB() {
		return VLRCTB;
	}
	public void setVLRCTB(BigDecimal vLRCTB) {
		VLRCTB = vLRCTB;
	}
	
	public BigDecimal getBASEICMS() {
		return BASEICMS;
	}
	public void setBASEICMS(BigDecimal bASEICMS) {
		BASEICMS = bASEICMS;
	}
	
	public BigDecimal getVLRICMS() {
		return VLRICMS;
	}
	public void setVLRICMS(BigDecimal vLRICMS) {
		VLRICMS = vLRICMS;
	}
	
	public BigDecimal getBASEIPI() {
		return BASEIPI;
	}
	public void setBASEIPI(BigDecimal bASEIPI) {
		BASEIPI = bASEIPI;
	}
	
	public BigDecimal getVLRIPI() {
		return VLRIPI;
	}
	public void setVLRIPI(BigDecimal vLRIPI) {
		VLRIPI = vLRIPI;
	}
	
	public String getUF() {
		return UF;
	}
	public void setUF(String uF) {
		UF = uF;
	}
	
	public BigDecimal getCODPROD() {
		return CODPROD;
	}
	public void setCODPROD(BigDecimal cODPROD) {
		CODPROD = cODPROD;
	}
	
	public String getTIPOIMPKIT() {
		return TIPOIMPKIT;
	}
	public void setTIPOIMPKIT(String tIPOIMPKIT) {
		TIPOIMPKIT = tIPOIMPKIT;
	}
	
	
	public String getINSCESTADUAL() {
		return INSCESTADUAL;
	}
	public void setINSCESTADUAL(String iNSCESTADUAL) {
		INSCESTADUAL = iNSCESTADUAL;
	}
	
	
	
	public BigDecimal getALIQICMS() {
		return ALIQICMS;
	}
	public void setALIQICMS(BigDecimal aLIQICMS) {
		ALIQICMS = aLIQICMS;
	}
	
	public BigDecimal getCODTRIB() {
		return CODTRIB;
	}
	public void setCODTRIB(BigDecimal cODTRIB) {
		this.CODTRIB = cODTRIB;
	}
	
	public BigDecimal getCODEMP() {
		return CODEMP;
	}
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}
	
	
	@Override
	public int compareTo(MemReg54Bean o) {
		int result = 0;
		
		// The keys are compared in a fixed order: CGC, SERIENOTA, NUMNOTA, CODCFO, ALIQICMS,
		// CODTRIB, then SEQUENCIA. The first key that differs decides the result. CGC and
		// SERIENOTA compare as strings, so "2" sorts after "10".
		result = getCGC().compareTo(o.getCGC());
		if (result != 0)
			return result;
		
		result = getSERIENOTA().compareTo(o.getSERIENOTA());
		if (result != 0)
			return result;
		
		// BigDecimal.compareTo ignores scale, so 100 and 100.00 count as equal here.
		result = getNUMNOTA().compareTo(o.getNUMNOTA());
		if (result != 0)
			return result;
		
		// Example: two beans share CGC, series and number, but CODCFO is 5102 in one and 5405 in
		// the other. The method returns a negative value before it ever reaches the ALIQICMS,
		// CODTRIB or SEQUENCIA checks.
		result = getCODCFO().compareTo(o.getCODCFO());
		if (result != 0)
			return result;
		
		result = getALIQICMS().compareTo(o.getALIQICMS());
		if (result != 0)
			return result;
		
		result = getCODTRIB().compareTo(o.getCODTRIB());
		if (result != 0)
			return result;
		
		// SEQUENCIA is the last tie-breaker. Two beans that match on all seven keys return 0, even
		// when their amounts differ.
		result = getSEQUENCIA().compareTo(o.getSEQUENCIA());
		if (result != 0)
			return result;
		
		return 0;
	}
}
