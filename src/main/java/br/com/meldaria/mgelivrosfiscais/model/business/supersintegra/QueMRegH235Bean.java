/*
 * Mutable holder for seven row values: strings for REG, COD_ITEM, QTD, UNID and DT_INCL, and
 * BigDecimals for CHAVE and VL_UNIT. Each starts empty or at BigDecimal.ZERO, and setters store
 * arguments unchecked.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 *
 * Classe de modelo para a tabela QueM_RegH235
 */
public class QueMRegH235Bean extends BaseObject
{
	private String REG = "";
	private String  COD_ITEM = "";
	private String  QTD = "";
	private String  UNID = "";
	private BigDecimal  CHAVE = BigDecimal.ZERO;
	/**
	 * Here VL_UNIT is a BigDecimal, not a String as in QueMRegH025Bean, so code copying between
	 * the two beans needs a conversion.
	 */
	private BigDecimal  VL_UNIT = BigDecimal.ZERO;
	private String  DT_INCL = "";

	/**Getters e Setters**/
	public String getREG()
	{
		return REG;
	}

	public void setREG(String rEG)
	{
		REG = rEG;
	}

	public String getCOD_ITEM() {
		return COD_ITEM;
	}

	public void setCOD_ITEM(String cOD_ITEM) {
		COD_ITEM = cOD_ITEM;
	}

	public String getQTD() {
		return QTD;
	}

	public void setQTD(String qTD) {
		QTD = qTD;
	}

	public String getUNID() {
		return UNID;
	}

	public void setUNID(String uNID) {
		UNID = uNID;
	}

	public BigDecimal getCHAVE() {
		return CHAVE;
	}

	public void setCHAVE(BigDecimal cHAVE) {
		CHAVE = cHAVE;
	}

	public BigDecimal getVL_UNIT() {
		return VL_UNIT;
	}

	public void setVL_UNIT(BigDecimal vL_UNIT) {
		VL_UNIT = vL_UNIT;
	}

	public String getDT_INCL() {
		return DT_INCL;
	}

	public void setDT_INCL(String dT_INCL) {
		DT_INCL = dT_INCL;
	}





}
