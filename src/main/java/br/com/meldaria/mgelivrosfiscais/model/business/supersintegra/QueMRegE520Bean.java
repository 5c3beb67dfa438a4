/*
 * Mutable holder for five row values with camelCase accessors; strings start empty and the amount
 * starts at BigDecimal.ZERO, so an unset bean still yields non-null values.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
*
* Classe de modelo para a tabela QueM_RegE520
*/
public class QueMRegE520Bean extends BaseObject
{
	private String reg = "";
	private String indAj = "";
	private String dtAj = "";
	private BigDecimal vlAj = BigDecimal.ZERO;
	private String descrAj = "";

	/**Getters e Setters**/
	public String getReg()
	{
		return reg;
	}

	public void setReg(String reg)
	{
		this.reg = reg;
	}

	public String getIndAj()
	{
		return indAj;
	}

	public void setIndAj(String indAj)
	{
		this.indAj = indAj;
	}

	public String getDtAj()
	{
		return dtAj;
	}

	public void setDtAj(String dtAj)
	{
		// The date stays a plain string, so no format is checked or parsed here.
		this.dtAj = dtAj;
	}

	public BigDecimal getVlAj()
	{
		return vlAj;
	}

	/**
	 * Stored by reference without a null or scale check.
	 */
	public void setVlAj(BigDecimal vlAj)
	{
		this.vlAj = vlAj;
	}

	public String getDescrAj()
	{
		return descrAj;
	}

	public void setDescrAj(String descrAj)
	{
		this.descrAj = descrAj;
	}
}
