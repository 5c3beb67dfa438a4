/*
 * Mutable holder for ten row values. Dates, COD_ITEM, QTD_PROD and UNID are strings, COD_DOC_OP,
 * QTD_ENC and SD_CUST_INC are Long wrappers, and CUST_INC is a BigDecimal. Defaults are empty
 * strings, 0L and BigDecimal.ZERO, so an unset bean yields no nulls. Setters store values as
 * given, without validation.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 *
 * Classe de modelo para a tabela QueM_RegH230
 */
public class QueMRegH230Bean extends BaseObject
{
	private String REG = "";
	/**
	 * DT_INI_OP and DT_FIN_OP are unparsed strings, so nothing here checks their format or that
	 * the start comes before the end.
	 */
	private String DT_INI_OP = "";
	private String DT_FIN_OP = "";
	private Long COD_DOC_OP = 0l;
	private String COD_ITEM = "";
	/**
	 * QTD_PROD is a String while QTD_ENC is a Long, so callers must convert between them
	 * themselves before comparing the two.
	 */
	private String QTD_PROD = "";
	private String UNID = "";
	private Long QTD_ENC = 0l;
	private Long SD_CUST_INC = 0l;
	private BigDecimal CUST_INC = BigDecimal.ZERO;

	/**Getters e Setters**/
	public String getREG()
	{
		return REG;
	}

	public void setREG(String rEG)
	{
		REG = rEG;
	}

	public Long getCOD_DOC_OP()
	{
		return COD_DOC_OP;
	}

	public void setCOD_DOC_OP(Long cOD_DOC_OP)
	{
		COD_DOC_OP = cOD_DOC_OP;
	}

	public String getCOD_ITEM()
	{
		return COD_ITEM;
	}

	public void setCOD_ITEM(String cOD_ITEM)
	{
		COD_ITEM = cOD_ITEM;
	}

	public String getQTD_PROD()
	{
		return QTD_PROD;
	}

	public void setQTD_PROD(String qTD_PROD)
	{
		QTD_PROD = qTD_PROD;
	}

	public String getUNID()
	{
		return UNID;
	}

	public void setUNID(String uNID)
	{
		UNID = uNID;
	}

	public Long getQTD_ENC()
	{
		return QTD_ENC;
	}

	public void setQTD_ENC(Long qTD_ENC)
	{
		QTD_ENC = qTD_ENC;
	}

	public Long getSD_CUST_INC() {
		return SD_CUST_INC;
	}

	public void setSD_CUST_INC(Long sD_CUST_INC) {
		SD_CUST_INC = sD_CUST_INC;
	}

	public String getDT_INI_OP() {
		return DT_INI_OP;
	}

	public void setDT_INI_OP(String dT_INI_OP) {
		DT_INI_OP = dT_INI_OP;
	}

	public String getDT_FIN_OP() {
		return DT_FIN_OP;
	}

	public void setDT_FIN_OP(String dT_FIN_OP) {
		DT_FIN_OP = dT_FIN_OP;
	}

	public BigDecimal getCUST_INC() {
		return CUST_INC;
	}

	public void setCUST_INC(BigDecimal cUST_INC) {
		CUST_INC = cUST_INC;
	}

}
