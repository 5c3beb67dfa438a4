package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Bean para o registro 1200 do SPED EFD
 */
public class QueMReg1200Bean extends BaseObject
{
	private String reg;

	private String cod_aj_apur;

	/**
	 * All amounts start null, so arithmetic on a bean that was never filled in throws
	 * NullPointerException. No balance rule between sld_cred, cred_apr, cred_receb, cred_util and
	 * sld_cred_fim is checked here. Whatever values are set are kept as given.
	 */
	private BigDecimal sld_cred;

	private BigDecimal cred_apr;

	private BigDecimal cred_receb;

	private BigDecimal cred_util;

	private BigDecimal sld_cred_fim;

	/**
	 * @return reg 
	 */
	public String getReg()
	{
		return reg;
	}

	/**
	 * @param reg Novo reg
	 */
	public void setReg(String reg)
	{
		this.reg = reg;
	}

	/**
	 * @return cod_aj_apur 
	 */
	public String getCod_aj_apur()
	{
		return cod_aj_apur;
	}

	/**
	 * @param cod_aj_apur Novo cod_aj_apur
	 */
	public void setCod_aj_apur(String cod_aj_apur)
	{
		this.cod_aj_apur = cod_aj_apur;
	}

	/**
	 * @return sld_cred 
	 */
	public BigDecimal getSld_cred()
	{
		return sld_cred;
	}

	/**
	 * @param sld_cred Novo sld_cred
	 */
	public void setSld_cred(BigDecimal sld_cred)
	{
		this.sld_cred = sld_cred;
	}

	/**
	 * @return cred_apr 
	 */
	public BigDecimal getCred_apr()
	{
		return cred_apr;
	}

	/**
	 * @param cred_apr Novo cred_apr
	 */
	public void setCred_apr(BigDecimal cred_apr)
	{
		this.cred_apr = cred_apr;
	}

	/**
	 * @return cred_receb 
	 */
	public BigDecimal getCred_receb()
	{
		return cred_receb;
	}

	/**
	 * @param cred_receb Novo cred_receb
	 */
	public void setCred_receb(BigDecimal cred_receb)
	{
		this.cred_receb = cred_receb;
	}

	/**
	 * @return cred_util 
	 */
	public BigDecimal getCred_util()
	{
		return cred_util;
	}

	/**
	 * @param cred_util Novo cred_util
	 */
	public void setCred_util(BigDecimal cred_util)
	{
		this.cred_util = cred_util;
	}

	/**
	 * @return sld_cred_fim 
	 */
	public BigDecimal getSld_cred_fim()
	{
		return sld_cred_fim;
	}

	/**
	 * @param sld_cred_fim Novo sld_cred_fim
	 */
	public void setSld_cred_fim(BigDecimal sld_cred_fim)
	{
		this.sld_cred_fim = sld_cred_fim;
	}
}
