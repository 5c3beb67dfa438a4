/*
 * Mutable holder for three row values; each field starts as an empty string or BigDecimal.ZERO, so
 * getters on a fresh instance return non-null values.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
*
* Classe de modelo para a tabela QueM_RegE365
*/
public class QueMRegE365Bean extends BaseObject
{
	private String REG = "";
	private BigDecimal VL_OR_UF = BigDecimal.ZERO;
	private String UF = "";

	/**Getters e Setters**/
	public String getREG()
	{
		return REG;
	}

	public void setREG(String rEG)
	{
		REG = rEG;
	}

	public BigDecimal getVL_OR_UF()
	{
		return VL_OR_UF;
	}

	/**
	 * No null check: a null argument is stored and later returned as is.
	 */
	public void setVL_OR_UF(BigDecimal vL_OR_UF)
	{
		VL_OR_UF = vL_OR_UF;
	}

	public String getUF()
	{
		return UF;
	}

	public void setUF(String uF)
	{
		UF = uF;
	}
}
