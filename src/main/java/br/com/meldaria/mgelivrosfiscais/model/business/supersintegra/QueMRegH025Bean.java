/*
 * Mutable holder for twelve row values that mixes String, Long and BigDecimal fields. Each field
 * starts as an empty string, 0L or BigDecimal.ZERO, so a fresh bean returns non-null values.
 * Setters store arguments as passed, with no checks or conversions.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
*
* Classe de modelo para a tabela QueM_RegH025
*/
public class QueMRegH025Bean extends BaseObject
{
	private String REG = "";
	/**
	 * These are Long wrappers rather than primitive long, so a caller can set null. The default 0l
	 * uses a lowercase long suffix.
	 */
	private Long IND_PROP = 0l;
	private String COD_PART = "";
	private Long IND_INV = 0l;
	private String COD_NCM = "";
	private String COD_ITEM = "";
	/**
	 * VL_UNIT and QTD are kept as strings, unlike VL_ITEM, so no numeric parsing or scale handling
	 * happens in this class.
	 */
	private String VL_UNIT = "";
	private String QTD = "";
	private String UNID = "";
	private BigDecimal VL_ITEM = BigDecimal.ZERO;
	private String COD_INF_OBS = "";
	/**
	 * Because CHAVE is a BigDecimal, equals also compares scale, so 1.0 and 1.00 differ; use
	 * compareTo to compare by value.
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;

	/**Getters e Setters**/
	public String getREG()
	{
		return REG;
	}

	public void setREG(String rEG)
	{
		REG = rEG;
	}

	public Long getIND_PROP()
	{
		return IND_PROP;
	}

	public void setIND_PROP(Long iND_PROP)
	{
		IND_PROP = iND_PROP;
	}

	public Long getIND_INV()
	{
		return IND_INV;
	}

	public void setIND_INV(Long iND_INV)
	{
		IND_INV = iND_INV;
	}

	public String getCOD_ITEM()
	{
		return COD_ITEM;
	}

	public void setCOD_ITEM(String cOD_ITEM)
	{
		COD_ITEM = cOD_ITEM;
	}

	public String getVL_UNIT()
	{
		return VL_UNIT;
	}

	public void setVL_UNIT(String vL_UNIT)
	{
		VL_UNIT = vL_UNIT;
	}

	public String getQTD()
	{
		return QTD;
	}

	public void setQTD(String qTD)
	{
		QTD = qTD;
	}

	public String getUNID()
	{
		return UNID;
	}

	public void setUNID(String uNID)
	{
		UNID = uNID;
	}

	public BigDecimal getVL_ITEM()
	{
		return VL_ITEM;
	}

	public void setVL_ITEM(BigDecimal vL_ITEM)
	{
		VL_ITEM = vL_ITEM;
	}

	public String getCOD_INF_OBS()
	{
		return COD_INF_OBS;
	}

	public void setCOD_INF_OBS(String cOD_INF_OBS)
	{
		COD_INF_OBS = cOD_INF_OBS;
	}

	public BigDecimal getCHAVE()
	{
		return CHAVE;
	}

	public void setCHAVE(BigDecimal cHAVE)
	{
		CHAVE = cHAVE;
	}

	public String getCOD_NCM() {
		return COD_NCM;
	}

	public void setCOD_NCM(String cOD_NCM) {
		COD_NCM = cOD_NCM;
	}

	public String getCOD_PART() {
		return COD_PART;
	}

	public void setCOD_PART(String cOD_PART) {
		COD_PART = cOD_PART;
	}
}
