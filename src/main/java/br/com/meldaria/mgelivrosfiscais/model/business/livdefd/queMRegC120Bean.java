package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Value holder. DOCIMP, NUMDI and NUMACDRAW are kept as text, so any leading zeros are stored
 * unchanged. The two amounts and CHAVE are BigDecimal and start at ZERO.
 */
public class queMRegC120Bean extends BaseObject {
	private String REG = "";
	private String DOCIMP = "";
	private String NUMDI = "";
	private BigDecimal VLRPISIMP = BigDecimal.ZERO;
	private BigDecimal VLRCOFINSIMP = BigDecimal.ZERO;
	private String NUMACDRAW = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;

	/**
	 * @param rEG the rEG to set
	 */
	public void setREG(String rEG) {
		REG = rEG;
	}

	/**
	 * @return the rEG
	 */
	public String getREG() {
		return REG;
	}

	/**
	 * @param dOCIMP the dOCIMP to set
	 */
	public void setDOCIMP(String dOCIMP) {
		DOCIMP = dOCIMP;
	}

	/**
	 * @return the dOCIMP
	 */
	public String getDOCIMP() {
		return DOCIMP;
	}

	/**
	 * @param nUMDI the nUMDI to set
	 */
	public void setNUMDI(String nUMDI) {
		NUMDI = nUMDI;
	}

	/**
	 * @return the nUMDI
	 */
	public String getNUMDI() {
		return NUMDI;
	}

	/**
	 * @param vLRPISIMP the vLRPISIMP to set
	 */
	public void setVLRPISIMP(BigDecimal vLRPISIMP) {
		// Stores the argument as given. A null here replaces the ZERO default and is what
		// getVLRPISIMP then returns.
		VLRPISIMP = vLRPISIMP;
	}

	/**
	 * @return the vLRPISIMP
	 */
	public BigDecimal getVLRPISIMP() {
		return VLRPISIMP;
	}

	/**
	 * @param vLRCOFINSIMP the vLRCOFINSIMP to set
	 */
	public void setVLRCOFINSIMP(BigDecimal vLRCOFINSIMP) {
		VLRCOFINSIMP = vLRCOFINSIMP;
	}

	/**
	 * @return the vLRCOFINSIMP
	 */
	public BigDecimal getVLRCOFINSIMP() {
		return VLRCOFINSIMP;
	}

	/**
	 * @param nUMACDRAW the nUMACDRAW to set
	 */
	public void setNUMACDRAW(String nUMACDRAW) {
		NUMACDRAW = nUMACDRAW;
	}

	/**
	 * @return the nUMACDRAW
	 */
	public String getNUMACDRAW() {
		return NUMACDRAW;
	}

	/**
	 * @param cHAVE the cHAVE to set
	 */
	public void setCHAVE(BigDecimal cHAVE) {
		CHAVE = cHAVE;
	}

	/**
	 * @return the cHAVE
	 */
	public BigDecimal getCHAVE() {
		return CHAVE;
	}

}
