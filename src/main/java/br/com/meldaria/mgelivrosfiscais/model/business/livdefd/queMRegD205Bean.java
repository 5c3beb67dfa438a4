package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * 
 * Classe usada para armazenar os dados do registro D205, 
 * o qual detalha a classificação da receita não operacional de COFINS na tabela D200
 * 
 */
public class queMRegD205Bean extends BaseObject {
	
	/**
	 * Every field starts as an empty string or BigDecimal.ZERO, so a bean read before its setters
	 * run yields blanks and zeros, not null. The setters accept null and overwrite that default.
	 */
	private String REG = "";			//REG	N	C	003	Texto fixo contendo ”D205”
	private String CST_COFINS = "";		//CST_COFINS	N	N	002
	/**
	 * Amounts get no rounding or scale change here and come back exactly as set.
	 */
	private BigDecimal VL_ITEM = BigDecimal.ZERO;	//VL_ITEM	N	N	-	Valor total do item (mercadoria ou serviço)
	private BigDecimal VL_BC_COFINS = BigDecimal.ZERO;	//VL_BC_COFINS	N	N	-	Valor da base de cálculo de Cofins
	/**
	 * The rate is kept as text, not BigDecimal, so it returns exactly as supplied and stays empty
	 * when this optional field is absent.
	 */
	private String ALIQ_COFINS = "";	//ALIQ_COFINS	O	N	-	Alíquota de Cofins (em percentual)
	private BigDecimal VL_COFINS = BigDecimal.ZERO;	//VL_COFINS	N	N	-	Valor do Cofins
	private String COD_CTA = "";		//COD_CTA	O	C	-	Código da conta analítica contábil debitada/creditada
	/**
	 * These five fields are not in the D205 field list above. Each one pairs with a visibility
	 * flag below.
	 */
	private String COD_MOD = "";
	private String COD_SIT = "";
	private String SER = "";
	private String CFOP = "";
	private String DT_REF = "";
	
	/**
	 * Java starts these flags at false, so each matching column counts as hidden until its setter
	 * is called with true.
	 */
	private boolean COD_MODVisible;
	private boolean COD_SITVisible;
	private boolean SERVisible;
	private boolean CFOPVisible;
	private boolean DT_REFVisible;
	
	/**
	 * Retorna a alíquota de Cofins
	 * 
	 * @return String
	 */
	public String getALIQ_COFINS() {
		return ALIQ_COFINS;
	}

	/**
	 * Define a alíquota de Cofins
	 * 
	 * @param aLIQ_COFINS
	 */
	public void setALIQ_COFINS(String aLIQ_COFINS) {
		ALIQ_COFINS = aLIQ_COFINS;
	}

	/**
	 * Retorna a conta analítica contábil debitada/creditada
	 * 
	 * @return String
	 */
	public String getCOD_CTA() {
		return COD_CTA;
	}

	/**
	 * Define a conta analítica contábil debitada/creditada
	 * 
	 * @param cOD_CTA
	 */
	public void setCOD_CTA(String cOD_CTA) {
		COD_CTA = cOD_CTA;
	}

	/**
	 * Retorna o código de modelo do documento fiscal
	 * 
	 * @return String
	 */
	public String getCOD_MOD() {
		return COD_MOD;
	}

	/**
	 * Define o código de modelo do documento fiscal
	 * 
	 * @param cOD_MOD
	 */
	public void setCOD_MOD(String cOD_MOD) {
		COD_MOD = cOD_MOD;
	}

	/**
	 * Retorna o código da situação do documento fiscal
	 * 
	 * @return String
	 */
	public String getCOD_SIT() {
		return COD_SIT;
	}

	/**
	 * Define o código da situação do documento fiscal
	 * 
	 * @param cOD_SIT
	 */
	public void setCOD_SIT(String cOD_SIT) {
		COD_SIT = cOD_SIT;
	}

	/**
	 * Retorna a série do documento fiscal
	 * 
	 * @return String
	 */
	public String getSER() {
		return SER;
	}

	/**
	 * Define a série do documento fiscal
	 * 
	 * @param sER
	 */
	public void setSER(String sER) {
		SER = sER;
	}

	/**
	 * Retorna o CFOP
	 * 
	 * @return String
	 */
	public String getCFOP() {
		return CFOP;
	}

	/**
	 * Define o CFOP
	 * 
	 * @param cFOP
	 */
	public void setCFOP(String cFOP) {
		CFOP = cFOP;
	}

	/**
	 * Retorna a data de referência
	 * 
	 * @return String
	 */
	public String getDT_REF() {
		return DT_REF;
	}

	/**
	 * Define a data de referência
	 * 
	 * @param dT_REF
	 */
	public void setDT_REF(String dT_REF) {
		DT_REF = dT_REF;
	}

	/**
	 * Define o valor total do item (mercadoria ou serviço)
	 * 
	 * @param vL_ITEM
	 */
	public void setVL_ITEM(BigDecimal vL_ITEM) {
		VL_ITEM = vL_ITEM;
	}

	/**
	 * Retorna o valor total do item (mercadoria ou serviço)
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVL_ITEM() {
		return VL_ITEM;
	}

	/**
	 * Define o valor do Cofins
	 * 
	 * @param vL_COFINS
	 */
	public void setVL_COFINS(BigDecimal vL_COFINS) {
		VL_COFINS = vL_COFINS;
	}

	/**
	 * Retorna o valor do Cofins
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVL_COFINS() {
		return VL_COFINS;
	}

	/**
	 * Define o valor da base de cálculo de Cofins
	 * 
	 * @param vL_BC_COFINS
	 */
	public void setVL_BC_COFINS(BigDecimal vL_BC_COFINS) {
		VL_BC_COFINS = vL_BC_COFINS;
	}

	/**
	 * Retorna o valor da base de cálculo de Cofins
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVL_BC_COFINS() {
		return VL_BC_COFINS;
	}

	/**
	 * Define o código do registro
	 * 
	 * @param rEG
	 */
	public void setREG(String rEG) {
		// Any text is accepted. Keeping the fixed "D205" content is up to the caller.
		REG = rEG;
	}

	/**
	 * Retorna o código do registro
	 * 
	 * @return String
	 */
	public String getREG() {
		return REG;
	}

	/**
	 * Define a classificação referente ao CST Cofins
	 * 
	 * @param cST_COFINS
	 */
	public void setCST_COFINS(String cST_COFINS) {
		CST_COFINS = cST_COFINS;
	}

	/**
	 * Retorna a classificação referente ao CST Cofins
	 * 
	 * @return String
	 */
	public String getCST_COFINS() {
		return CST_COFINS;
	}

	/**
	 * Define se a coluna 'Modelo Documento Fiscal' é visível
	 * 
	 * @param cOD_MODVisible
	 */
	public void setCOD_MODVisible(boolean cOD_MODVisible) {
		COD_MODVisible = cOD_MODVisible;
	}

	/**
	 * Retorna se a coluna 'Modelo Documento Fiscal' é visível
	 * 
	 * @return boolean
	 */
	public boolean isCOD_MODVisible() {
		return COD_MODVisible;
	}

	/**
	 * Define se a coluna 'Situação Documento Fiscal' é visível
	 * 
	 * @param cOD_SITVisible
	 */
	public void setCOD_SITVisible(boolean cOD_SITVisible) {
		COD_SITVisible = cOD_SITVisible;
	}

	/**
	 * retorna se a coluna 'Situação Documento Fiscal' é visível
	 * 
	 * @return boolean
	 */
	public boolean isCOD_SITVisible() {
		return COD_SITVisible;
	}

	/**
	 * Define se a coluna 'Série' é visível
	 * 
	 * @param sERVisible
	 */
	public void setSERVisible(boolean sERVisible) {
		SERVisible = sERVisible;
	}

	/**
	 * Retorna se a coluna 'Série' é visível
	 * 
	 * @return boolean
	 */
	public boolean isSERVisible() {
		return SERVisible;
	}

	/**
	 * Define se a coluna 'CFOP' é visível
	 * 
	 * @param cFOPVisible
	 */
	public void setCFOPVisible(boolean cFOPVisible) {
		CFOPVisible = cFOPVisible;
	}

	/**
	 * Retorna se a coluna 'CFOP' é visível
	 * 
	 * @return boolean
	 */
	public boolean isCFOPVisible() {
		return CFOPVisible;
	}

	/**
	 * Define se a coluna 'Data de referência' é visível
	 * 
	 * @param dT_REFVisible
	 */
	public void setDT_REFVisible(boolean dT_REFVisible) {
		DT_REFVisible = dT_REFVisible;
	}

	/**
	 * Retorna se a coluna 'Data de referência' é visível
	 * 
	 * @return boolean
	 */
	public boolean isDT_REFVisible() {
		return DT_REFVisible;
	}
	
	
}
