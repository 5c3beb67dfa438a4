/*
 * Carries one row of item data through plain getters and setters on BaseObject: mostly BigDecimal
 * amounts and codes, plus a few strings, a long and a Timestamp. Nothing here computes or checks
 * values; each setter stores its argument as given and each getter returns the stored reference.
 * Only part of the fields get defaults in the constructor, so callers must expect null from the
 * rest until those are set.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class queItensECFBean extends BaseObject {

	private BigDecimal CODOBSPADRAO;
	/**
	 * Held as a primitive long, so it reads 0 when unset and cannot hold null, unlike the
	 * BigDecimal codes beside it.
	 */
	private long NROCAIXA;
	private BigDecimal NUNOTA;
	private BigDecimal SEQUENCIA;
	private BigDecimal CODPROD;
	private BigDecimal VLRCONTABIL_CALC;
	private String TIPMOV;
	private BigDecimal CODCFO;
	private String CLASSIFICMS;
	private String TIPSUBST;
	private String USOPROD;
	private BigDecimal BASESUBSTIT;
	private BigDecimal BASEICMS;
	private BigDecimal CODTRIB;
	private BigDecimal CODGRUPOPROD;
	/**
	 * From here down, the constructor assigns nothing except CODTIPOPER, so these fields read null
	 * until their setters run.
	 */
	private String COD_TOT_PAR;

	private String TIPONOTA;
	/**
	 * Kept apart from VLRCONTABIL_CALC, which the constructor sets to zero; VLRCONTABIL starts
	 * null, so doing arithmetic or comparisons on it without a null check throws
	 * NullPointerException on a fresh bean.
	 */
	private BigDecimal VLRCONTABIL;
	private BigDecimal ALIQISS;
	private BigDecimal ALIQICMS;
	private BigDecimal ALIQICMSRED;
	private BigDecimal CODTRIBISS;

	/**
	 * These two values are stored side by side; no method here derives one from the other or
	 * chooses between them.
	 */
	private BigDecimal NATEFDCONTM410M810;
	private BigDecimal NATEFDCONTM410M810_TOP;

	private BigDecimal CODTIPOPER;
	private String CTACTB;
	/**
	 * java.sql.Timestamp is mutable and getDtNeg and setDtNeg pass the same reference, so changing
	 * the returned object changes the value held here.
	 */
	private Timestamp dtNeg;

	/**
	 * The Pis fields and the Cofins fields mirror each other one for one, each group holding two
	 * BigDecimal numbers, a String number and a BigDecimal indicator; all eight start null.
	 */
	private BigDecimal nuProcessoPis;
	private BigDecimal seqProcessoPis;
	private String numProcessoPis;
	private BigDecimal indOrigProcPis;
	private BigDecimal nuProcessoCofins;
	private BigDecimal seqProcessoCofins;
	private String numProcessoCofins;
	private BigDecimal indOrigProcCofins;

	public void setCODOBSPADRAO(BigDecimal cODOBSPADRAO) {
		CODOBSPADRAO = cODOBSPADRAO;
	}

	public BigDecimal getCODOBSPADRAO() {
		return CODOBSPADRAO;
	}

	/**
	 * Takes a primitive, so a null Long passed from a wrapper fails with NullPointerException at
	 * unboxing before it reaches this field.
	 */
	public void setNROCAIXA(long nROCAIXA) {
		NROCAIXA = nROCAIXA;
	}

	public long getNROCAIXA() {
		return NROCAIXA;
	}

	/**
	 * Gives zero or an empty string to the fields from CODOBSPADRAO through CODGRUPOPROD and to
	 * CODTIPOPER; every other field, from COD_TOT_PAR to the Pis and Cofins fields, is left null.
	 */
	public queItensECFBean() {
		super();
		CODOBSPADRAO = BigDecimal.ZERO;
		NROCAIXA = 0;
		NUNOTA = BigDecimal.ZERO;
		SEQUENCIA = BigDecimal.ZERO;
		CODPROD = BigDecimal.ZERO;
		VLRCONTABIL_CALC = BigDecimal.ZERO;
		TIPMOV = "";
		CODCFO = BigDecimal.ZERO;
		CLASSIFICMS = "";
		TIPSUBST = "";
		USOPROD = "";
		BASESUBSTIT = BigDecimal.ZERO;
		BASEICMS = BigDecimal.ZERO;
		CODTRIB = BigDecimal.ZERO;
		CODGRUPOPROD = BigDecimal.ZERO;

		CODTIPOPER = BigDecimal.ZERO;
	}

	/**
	 * Setters do not guard against null, so passing null replaces a zero default that the
	 * constructor set.
	 */
	public void setNUNOTA(BigDecimal nUNOTA) {
		NUNOTA = nUNOTA;
	}

	public BigDecimal getNUNOTA() {
		return NUNOTA;
	}

	public void setSEQUENCIA(BigDecimal sEQUENCIA) {
		SEQUENCIA = sEQUENCIA;
	}

	public BigDecimal getSEQUENCIA() {
		return SEQUENCIA;
	}

	public void setCODPROD(BigDecimal cODPROD) {
		CODPROD = cODPROD;
	}

	public BigDecimal getCODPROD() {
		return CODPROD;
	}

	public void setVLRCONTABIL_CALC(BigDecimal vLRCONTABIL_CALC) {
		VLRCONTABIL_CALC = vLRCONTABIL_CALC;
	}

	public BigDecimal getVLRCONTABIL_CALC() {
		return VLRCONTABIL_CALC;
	}

	public void setTIPMOV(String tIPMOV) {
		TIPMOV = tIPMOV;
	}

	public String getTIPMOV() {
		return TIPMOV;
	}

	public void setCODCFO(BigDecimal cODCFO) {
		CODCFO = cODCFO;
	}

	public BigDecimal getCODCFO() {
		return CODCFO;
	}

	public void setCLASSIFICMS(String cLASSIFICMS) {
		CLASSIFICMS = cLASSIFICMS;
	}

	public String getCLASSIFICMS() {
		return CLASSIFICMS;
	}

	public void setTIPSUBST(String tIPSUBST) {
		TIPSUBST = tIPSUBST;
	}

	public String getTIPSUBST() {
		return TIPSUBST;
	}

	public void setUSOPROD(String uSOPROD) {
		USOPROD = uSOPROD;
	}

	public String getUSOPROD() {
		return USOPROD;
	}

	public void setBASESUBSTIT(BigDecimal bASESUBSTIT) {
		BASESUBSTIT = bASESUBSTIT;
	}

	public BigDecimal getBASESUBSTIT() {
		return BASESUBSTIT;
	}


	public void setBASEICMS(BigDecimal bASEICMS) {
		BASEICMS = bASEICMS;
	}

	public BigDecimal getBASEICMS() {
		return BASEICMS;
	}

	public void setCODTRIB(BigDecimal cODTRIB) {
		CODTRIB = cODTRIB;
	}

	public BigDecimal getCODTRIB() {
		return CODTRIB;
	}

	public void setCODGRUPOPROD(BigDecimal cODGRUPOPROD) {
		CODGRUPOPROD = cODGRUPOPROD;
	}

	public BigDecimal getCODGRUPOPROD() {
		return CODGRUPOPROD;
	}

	public void setCOD_TOT_PAR(String cOD_TOT_PAR) {
		COD_TOT_PAR = cOD_TOT_PAR;
	}

	public String getCOD_TOT_PAR() {
		return COD_TOT_PAR;
	}

	public void setTIPONOTA(String tIPONOTA) {
		TIPONOTA = tIPONOTA;
	}

	public String getTIPONOTA() {
		return TIPONOTA;
	}

	/**
	 * Stores the value unchanged; nothing here keeps it in step with VLRCONTABIL_CALC.
	 */
	public void setVLRCONTABIL(BigDecimal vLRCONTABIL) {
		VLRCONTABIL = vLRCONTABIL;
	}

	public BigDecimal getVLRCONTABIL() {
		return VLRCONTABIL;
	}

	public void setALIQISS(BigDecimal aLIQISS) {
		ALIQISS = aLIQISS;
	}

	public BigDecimal getALIQISS() {
		return ALIQISS;
	}

	public void setALIQICMS(BigDecimal aLIQICMS) {
		ALIQICMS = aLIQICMS;
	}

	public BigDecimal getALIQICMS() {
		return ALIQICMS;
	}

	public void setALIQICMSRED(BigDecimal aLIQICMSRED) {
		ALIQICMSRED = aLIQICMSRED;
	}

	public BigDecimal getALIQICMSRED() {
		return ALIQICMSRED;
	}

	public void setCODTRIBISS(BigDecimal cODTRIBISS) {
		CODTRIBISS = cODTRIBISS;
	}

	public BigDecimal getCODTRIBISS() {
		return CODTRIBISS;
	}

	public BigDecimal getNATEFDCONTM410M810() {
		return NATEFDCONTM410M810;
	}

	public void setNATEFDCONTM410M810(BigDecimal nATEFDCONTM410M810) {
		NATEFDCONTM410M810 = nATEFDCONTM410M810;
	}

	/**
	 * Independent of NATEFDCONTM410M810; setting one leaves the other as it was.
	 */
	public BigDecimal getNATEFDCONTM410M810_TOP() {
		return NATEFDCONTM410M810_TOP;
	}

	public void setNATEFDCONTM410M810_TOP(BigDecimal nATEFDCONTM410M810_TOP) {
		NATEFDCONTM410M810_TOP = nATEFDCONTM410M810_TOP;
	}

	public BigDecimal getCODTIPOPER() {
		return CODTIPOPER;
	}

	public void setCODTIPOPER(BigDecimal cODTIPOPER) {
		CODTIPOPER = cODTIPOPER;
	}

	public String getCTACTB() {
		return CTACTB;
	}

	public void setCTACTB(String cTACTB) {
		CTACTB = cTACTB;
	}

	/**
	 * Returns the stored Timestamp object itself, which is null until setDtNeg runs.
	 */
	public Timestamp getDtNeg() {
		return dtNeg;
	}

	public void setDtNeg(Timestamp dtNeg) {
		this.dtNeg = dtNeg;
	}

	public BigDecimal getNuProcessoPis() {
		return nuProcessoPis;
	}

	public void setNuProcessoPis(BigDecimal nuProcessoPis) {
		this.nuProcessoPis = nuProcessoPis;
	}

	public BigDecimal getSeqProcessoPis() {
		return seqProcessoPis;
	}

	public void setSeqProcessoPis(BigDecimal seqProcessoPis) {
		this.seqProcessoPis = seqProcessoPis;
	}

	/**
	 * The only String in the Pis group; nuProcessoPis and seqProcessoPis beside it are BigDecimal.
	 */
	public String getNumProcessoPis() {
		return numProcessoPis;
	}

	public void setNumProcessoPis(String numProcessoPis) {
		this.numProcessoPis = numProcessoPis;
	}

	public BigDecimal getIndOrigProcPis() {
		return indOrigProcPis;
	}

	public void setIndOrigProcPis(BigDecimal indOrigProcPis) {
		this.indOrigProcPis = indOrigProcPis;
	}

	public BigDecimal getNuProcessoCofins() {
		return nuProcessoCofins;
	}

	public void setNuProcessoCofins(BigDecimal nuProcessoCofins) {
		this.nuProcessoCofins = nuProcessoCofins;
	}

	public BigDecimal getSeqProcessoCofins() {
		return seqProcessoCofins;
	}

	public void setSeqProcessoCofins(BigDecimal seqProcessoCofins) {
		this.seqProcessoCofins = seqProcessoCofins;
	}

	public String getNumProcessoCofins() {
		return numProcessoCofins;
	}

	public void setNumProcessoCofins(String numProcessoCofins) {
		this.numProcessoCofins = numProcessoCofins;
	}

	public BigDecimal getIndOrigProcCofins() {
		return indOrigProcCofins;
	}

	public void setIndOrigProcCofins(BigDecimal indOrigProcCofins) {
		this.indOrigProcCofins = indOrigProcCofins;
	}

}
