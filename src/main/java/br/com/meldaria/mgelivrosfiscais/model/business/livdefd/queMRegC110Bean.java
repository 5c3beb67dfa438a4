package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Value holder. COD_INF is a primitive long defaulting to 0, so an unset code cannot be told apart
 * from code 0. REG and TXT_COMPL start as empty strings.
 */
public class queMRegC110Bean extends BaseObject {
	private String REG = "";
	private long COD_INF = 0;
	private String TXT_COMPL = "";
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
	 * @param cOD_INF the cOD_INF to set
	 */
	public void setCOD_INF(long cOD_INF) {
		COD_INF = cOD_INF;
	}

	/**
	 * @return the cOD_INF
	 */
	public long getCOD_INF() {
		return COD_INF;
	}

	/**
	 * @param tXT_COMPL the tXT_COMPL to set
	 */
	public void setTXT_COMPL(String tXT_COMPL) {
		TXT_COMPL = tXT_COMPL;
	}

	/**
	 * @return the tXT_COMPL
	 */
	public String getTXT_COMPL() {
		return TXT_COMPL;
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
