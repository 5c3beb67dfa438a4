package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Bean para o registro 0305 do SPED EFD
 */
public class QueMReg0305Bean extends BaseObject
{
	private String reg;

	/**
	 * A boxed Long that starts at 0, so the getter returns 0 rather than null until set.
	 * setCodCcus(null) does make it null.
	 */
	private Long codCcus = 0L;

	private String func;

	private String vidaUtil;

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
	 * @return codCcus 
	 */
	public Long getCodCcus()
	{
		return codCcus;
	}

	/**
	 * @param codCcus Novo codCcus
	 */
	public void setCodCcus(Long codCcus)
	{
		this.codCcus = codCcus;
	}

	/**
	 * @return func 
	 */
	public String getFunc()
	{
		return func;
	}

	/**
	 * @param func Novo func
	 */
	public void setFunc(String func)
	{
		this.func = func;
	}

	/**
	 * @return vidaUtil 
	 */
	public String getVidaUtil() {
		return vidaUtil;
	}

	/**
	 * @param vidaUtil Novo vidaUtil
	 */
	public void setVidaUtil(String vidaUtil)
	{
		this.vidaUtil = vidaUtil;
	}
}
