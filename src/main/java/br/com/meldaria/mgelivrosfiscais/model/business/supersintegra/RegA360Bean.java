/*
 * Mutable holder for four BigDecimal values, each starting at BigDecimal.ZERO, so reading an unset
 * property gives zero rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class RegA360Bean extends BaseObject
{

	/**
	 * All four fields share the same type and default, and each setter replaces the reference with
	 * no null or scale check.
	 */
	private BigDecimal codCfps = BigDecimal.ZERO;
	private BigDecimal dobVlDesc = BigDecimal.ZERO;
	private BigDecimal dobVlCanc = BigDecimal.ZERO;
	private BigDecimal dobVlAcmo = BigDecimal.ZERO;

	// Getters and Setters

	public BigDecimal getCodCfps()
	{
		return codCfps;
	}

	public void setCodCfps(BigDecimal codCfps)
	{
		this.codCfps = codCfps;
	}

	public BigDecimal getDobVlDesc()
	{
		return dobVlDesc;
	}

	public void setDobVlDesc(BigDecimal dobVlDesc)
	{
		this.dobVlDesc = dobVlDesc;
	}

	public BigDecimal getDobVlCanc()
	{
		return dobVlCanc;
	}

	public void setDobVlCanc(BigDecimal dobVlCanc)
	{
		this.dobVlCanc = dobVlCanc;
	}

	public BigDecimal getDobVlAcmo()
	{
		return dobVlAcmo;
	}

	public void setDobVlAcmo(BigDecimal dobVlAcmo)
	{
		this.dobVlAcmo = dobVlAcmo;
	}



}
