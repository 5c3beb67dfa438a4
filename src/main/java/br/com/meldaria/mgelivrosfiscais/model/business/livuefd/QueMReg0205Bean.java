package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Bean para o regsitro 0205 do SPED EFD
 */
public class QueMReg0205Bean extends BaseObject
{
	/**
	 * reg, dt_Ini and dt_Fim start null, while descr_Ant_Item and cod_Ant_Item start empty. Only
	 * the latter two return "" when never set.
	 */
	private String reg;

	private String descr_Ant_Item = "";

	private String dt_Ini;

	private String dt_Fim;

	private String cod_Ant_Item = "";

	/**
	 * Starts false and is independent of cod_Ant_Item, so setting the code does not change it.
	 */
	private boolean cod_Ant_ItemVisible = false;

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
	 * @return descr_Ant_Item 
	 */
	public String getDescr_Ant_Item()
	{
		return descr_Ant_Item;
	}

	/**
	 * @param descr_Ant_Item Novo descr_Ant_Item
	 */
	public void setDescr_Ant_Item(String descr_Ant_Item)
	{
		this.descr_Ant_Item = descr_Ant_Item;
	}

	/**
	 * @return dt_Ini 
	 */
	public String getDt_Ini()
	{
		return dt_Ini;
	}

	/**
	 * @param dt_Ini Novo dt_Ini
	 */
	public void setDt_Ini(String dt_Ini)
	{
		this.dt_Ini = dt_Ini;
	}

	/**
	 * @return dt_Fim 
	 */
	public String getDt_Fim()
	{
		return dt_Fim;
	}

	/**
	 * @param dt_Fim Novo dt_Fim
	 */
	public void setDt_Fim(String dt_Fim)
	{
		this.dt_Fim = dt_Fim;
	}

	/**
	 * @return cod_Ant_Item 
	 */
	public String getCod_Ant_Item()
	{
		return cod_Ant_Item;
	}

	/**
	 * @param cod_Ant_Item Novo cod_Ant_Item
	 */
	public void setCod_Ant_Item(String cod_Ant_Item)
	{
		this.cod_Ant_Item = cod_Ant_Item;
	}

    
    public void setCod_Ant_ItemVisible(boolean cod_Ant_ItemVisible) {
        this.cod_Ant_ItemVisible = cod_Ant_ItemVisible;
    }

    
    public boolean isCod_Ant_ItemVisible() {
	return cod_Ant_ItemVisible;
    }
}
