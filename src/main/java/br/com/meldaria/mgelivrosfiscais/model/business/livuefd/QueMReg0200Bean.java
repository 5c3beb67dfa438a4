package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Bean para o registro 0200 do SPED EFD
 */
public class QueMReg0200Bean extends BaseObject
{
	/**
	 * Every String field starts as an empty string, so a bean that was never filled in returns ""
	 * instead of null. The setters do not check their argument, so passing null brings null back.
	 */
	private String reg = "";

	private String cod_Item = "";

	private String descr_Item = "";

	private String cod_Barra = "";

	private String cod_Ant_Item = "";

	private String unid_Inv = "";

	private String tipo_Item = "";

	private String cod_Ncm = "";

	private String ex_Ipi = "";

	private String cod_Gen = "";

	private String cod_Lst = "";

	/**
	 * Starts as BigDecimal.ZERO, which has scale 0, so an unset rate prints as 0 with no decimal
	 * places.
	 */
	private BigDecimal aliq_Icms = BigDecimal.ZERO;

	private String cest = "";

	/**
	 * Starts false and only changes through setCESTVisible. Nothing here ties it to whether cest
	 * holds a value.
	 */
	private boolean CESTVisible = false;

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
	 * @return descr_Item 
	 */
	public String getDescr_Item()
	{
		return descr_Item;
	}

	/**
	 * @param descr_Item Novo descr_Item
	 */
	public void setDescr_Item(String descr_Item)
	{
		this.descr_Item = descr_Item;
	}

	/**
	 * @return cod_Gen 
	 */
	public String getCod_Gen()
	{
		return cod_Gen;
	}

	/**
	 * @param cod_Gen Novo cod_Gen
	 */
	public void setCod_Gen(String cod_Gen)
	{
		this.cod_Gen = cod_Gen;
	}

	/**
	 * @return cod_Lst 
	 */
	public String getCod_Lst() {
		return cod_Lst;
	}

	/**
	 * @param cod_Lst Novo cod_Lst
	 */
	public void setCod_Lst(String cod_Lst)
	{
		this.cod_Lst = cod_Lst;
	}

	/**
	 * @return cod_Item 
	 */
	public String getCod_Item()
	{
		return cod_Item;
	}

	/**
	 * @param cod_Item Novo cod_Item
	 */
	public void setCod_Item(String cod_Item)
	{
		this.cod_Item = cod_Item;
	}

	/**
	 * @return cod_Barra 
	 */
	public String getCod_Barra()
	{
		return cod_Barra;
	}

	/**
	 * @param cod_Barra Novo cod_Barra
	 */
	public void setCod_Barra(String cod_Barra)
	{
		this.cod_Barra = cod_Barra;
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

	/**
	 * @return unid_Inv 
	 */
	public String getUnid_Inv()
	{
		return unid_Inv;
	}

	/**
	 * @param unid_Inv Novo unid_Inv
	 */
	public void setUnid_Inv(String unid_Inv)
	{
		this.unid_Inv = unid_Inv;
	}

	/**
	 * @return tipo_Item 
	 */
	public String getTipo_Item()
	{
		return tipo_Item;
	}

	/**
	 * @param tipo_Item Novo tipo_Item
	 */
	public void setTipo_Item(String tipo_Item)
	{
		this.tipo_Item = tipo_Item;
	}

	/**
	 * @return cod_Ncm 
	 */
	public String getCod_Ncm()
	{
		return cod_Ncm;
	}

	/**
	 * @param cod_Ncm Novo cod_Ncm
	 */
	public void setCod_Ncm(String cod_Ncm)
	{
		this.cod_Ncm = cod_Ncm;
	}

	/**
	 * @return ex_Ipi 
	 */
	public String getEx_Ipi()
	{
		return ex_Ipi;
	}

	/**
	 * @param ex_Ipi Novo ex_Ipi
	 */
	public void setEx_Ipi(String ex_Ipi)
	{
		this.ex_Ipi = ex_Ipi;
	}

	/**
	 * @return aliq_Icms 
	 */
	public BigDecimal getAliq_Icms()
	{
		return aliq_Icms;
	}

	/**
	 * @param aliq_Icms Novo aliq_Icms
	 */
	public void setAliq_Icms(BigDecimal aliq_Icms)
	{
		this.aliq_Icms = aliq_Icms;
	}

	/**
	 * @return cest 
	 */
	public String getCest()
	{
		return cest;
	}

	/**
	 * @param cest Novo cest
	 */
	public void setCest(String cest)
	{
		this.cest = cest;
	}

	/**
	 * @return cESTVisible 
	 */
	public boolean isCESTVisible()
	{
		return CESTVisible;
	}

	/**
	 * @param cESTVisible Novo cESTVisible
	 */
	public void setCESTVisible(boolean cESTVisible)
	{
		CESTVisible = cESTVisible;
	}
}
