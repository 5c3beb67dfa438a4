package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Bean para o registro 1100 do SPED EFD
 */
public class QueMReg1100Bean extends BaseObject
{
	/**
	 * Every String field starts null, and each setter stores its argument unchanged.
	 */
	private String reg;

	/**
	 * ind_doc, nat_exp and tp_chc are primitive longs. They read 0 when never set and cannot carry
	 * null, so 0 and "not given" look the same.
	 */
	private long ind_doc;

	private String nro_de;

	/**
	 * All dates here are plain Strings kept as given. This bean does no parsing or format check.
	 */
	private String dt_de;

	private long nat_exp;

	private String nro_re;

	private String dt_re;

	private String chc_emb;

	private String dt_chc;

	private String dt_avb;

	private long tp_chc;

	private String pais;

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
	 * @return ind_doc 
	 */
	public long getInd_doc()
	{
		return ind_doc;
	}

	/**
	 * @param ind_doc Novo ind_doc
	 */
	public void setInd_doc(long ind_doc)
	{
		this.ind_doc = ind_doc;
	}

	/**
	 * @return nro_de 
	 */
	public String getNro_de()
	{
		return nro_de;
	}

	/**
	 * @param nro_de Novo nro_de
	 */
	public void setNro_de(String nro_de)
	{
		this.nro_de = nro_de;
	}

	/**
	 * @return dt_de 
	 */
	public String getDt_de()
	{
		return dt_de;
	}

	/**
	 * @param dt_de Novo dt_de
	 */
	public void setDt_de(String dt_de)
	{
		this.dt_de = dt_de;
	}

	/**
	 * @return nat_exp 
	 */
	public long getNat_exp()
	{
		return nat_exp;
	}

	/**
	 * @param nat_exp Novo nat_exp
	 */
	public void setNat_exp(long nat_exp)
	{
		this.nat_exp = nat_exp;
	}

	/**
	 * @return nro_re 
	 */
	public String getNro_re()
	{
		return nro_re;
	}

	/**
	 * @param nro_re Novo nro_re
	 */
	public void setNro_re(String nro_re)
	{
		this.nro_re = nro_re;
	}

	/**
	 * @return dt_re 
	 */
	public String getDt_re()
	{
		return dt_re;
	}

	/**
	 * @param dt_re Novo dt_re
	 */
	public void setDt_re(String dt_re)
	{
		this.dt_re = dt_re;
	}

	/**
	 * @return chc_emb 
	 */
	public String getChc_emb()
	{
		return chc_emb;
	}

	/**
	 * @param chc_emb Novo chc_emb
	 */
	public void setChc_emb(String chc_emb)
	{
		this.chc_emb = chc_emb;
	}

	/**
	 * @return dt_chc 
	 */
	public String getDt_chc()
	{
		return dt_chc;
	}

	/**
	 * @param dt_chc Novo dt_chc
	 */
	public void setDt_chc(String dt_chc)
	{
		this.dt_chc = dt_chc;
	}

	/**
	 * @return dt_avb 
	 */
	public String getDt_avb()
	{
		return dt_avb;
	}

	/**
	 * @param dt_avb Novo dt_avb
	 */
	public void setDt_avb(String dt_avb)
	{
		this.dt_avb = dt_avb;
	}

	/**
	 * @return tp_chc 
	 */
	public long getTp_chc()
	{
		return tp_chc;
	}

	/**
	 * @param tp_chc Novo tp_chc
	 */
	public void setTp_chc(long tp_chc)
	{
		this.tp_chc = tp_chc;
	}
	
	public void setPais(String pais) {
		this.pais = pais;
	}
	
	public String getPais() {
		return pais;
	}
}
