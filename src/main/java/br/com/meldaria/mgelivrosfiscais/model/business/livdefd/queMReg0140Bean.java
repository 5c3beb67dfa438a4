/*
 * Carries nine string values and a BigDecimal CHAVE through plain getters and setters on
 * BaseObject, with no validation or formatting of any of them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0140Bean extends BaseObject {

	private String REG;
	private String COD_EST;
	private String NOME;
	private String CNPJ;
	private String UF;
	private String IE;
	private String COD_MUN;
	private String IM;
	private String SUFRAMA;
	/**
	 * The only field that is not a String.
	 */
	private BigDecimal CHAVE;

	public void setREG(String rEG) {
		REG = rEG;
	}
	public String getREG() {
		return REG;
	}
	/**
	 * Starts every string empty and CHAVE at zero, so an untouched bean returns no nulls; setters
	 * accept null and keep it, so this default holds only until a caller passes null.
	 */
	public queMReg0140Bean() {
		super();
		REG = "";
		COD_EST = "";
		NOME = "";
		CNPJ = "";
		UF = "";
		IE = "";
		COD_MUN = "";
		IM = "";
		SUFRAMA = "";
		CHAVE = BigDecimal.ZERO;


	}
	public void setCOD_EST(String cOD_EST) {
		COD_EST = cOD_EST;
	}
	public String getCOD_EST() {
		return COD_EST;
	}
	public void setNOME(String nOME) {
		NOME = nOME;
	}
	public String getNOME() {
		return NOME;
	}
	public void setCNPJ(String cNPJ) {
		CNPJ = cNPJ;
	}
	public String getCNPJ() {
		return CNPJ;
	}
	public void setUF(String uF) {
		UF = uF;
	}
	public String getUF() {
		return UF;
	}
	public void setIE(String iE) {
		IE = iE;
	}
	public String getIE() {
		return IE;
	}
	public void setCOD_MUN(String cOD_MUN) {
		COD_MUN = cOD_MUN;
	}
	public String getCOD_MUN() {
		return COD_MUN;
	}
	public void setIM(String iM) {
		IM = iM;
	}
	public String getIM() {
		return IM;
	}
	public void setSUFRAMA(String sUFRAMA) {
		SUFRAMA = sUFRAMA;
	}
	public String getSUFRAMA() {
		return SUFRAMA;
	}
	/**
	 * Stores the BigDecimal as given, with no change of scale or rounding.
	 */
	public void setCHAVE(BigDecimal cHAVE) {
		CHAVE = cHAVE;
	}
	public BigDecimal getCHAVE() {
		return CHAVE;
	}


}
