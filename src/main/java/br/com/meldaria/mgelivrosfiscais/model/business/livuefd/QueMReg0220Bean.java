package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Bean para o registro 0220 do SPED EFD
 */
public class QueMReg0220Bean extends BaseObject
{
	private String reg;

	private String unid_Conv;

	/**
	 * Starts null and keeps whatever scale the caller's value has.
	 */
	private BigDecimal fat_Conv;

	/**
	 * Fixed at 6 with no setter, so every instance reports 6 whatever fat_Conv holds.
	 */
	private int FAT_CONVDecimais = 6;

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
	 * @return unid_Conv 
	 */
	public String getUnid_Conv()
	{
		return unid_Conv;
	}

	/**
	 * @param unid_Conv Novo unid_Conv
	 */
	public void setUnid_Conv(String unid_Conv)
	{
		this.unid_Conv = unid_Conv;
	}

	/**
	 * @return fat_Conv 
	 */
	public BigDecimal getFat_Conv()
	{
		return fat_Conv;
	}

	/**
	 * @param fat_Conv Novo fat_Conv
	 */
	public void setFat_Conv(BigDecimal fat_Conv)
	{
		this.fat_Conv = fat_Conv;
	}

	/**
	 * @return FAT_CONVDecimais 
	 */
	public int getFAT_CONVDecimais()
	{
		return FAT_CONVDecimais;
	}
}
