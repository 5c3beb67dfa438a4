package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Bean para o regsitro 0206 do SPED EFD
 */
public class QueMReg0206Bean extends BaseObject
{
	/**
	 * Both fields start null, and the setters store any value given, including null.
	 */
	private String reg;

	private String cod_Comb;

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
	 * @return cod_Comb 
	 */
	public String getCod_Comb()
	{
		return cod_Comb;
	}

	/**
	 * @param cod_Comb Novo cod_Comb
	 */
	public void setCod_Comb(String cod_Comb)
	{
		this.cod_Comb = cod_Comb;
	}
}
