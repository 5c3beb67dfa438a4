package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * Bean para o registro 0175 do SPED EFD
 */
public class QueMReg0175Bean extends BaseObject implements Comparable<QueMReg0175Bean>
{
	private String reg;

	private String dt_alt;

	private String nr_campo;

	private String cont_ant;

	public QueMReg0175Bean()
	{
		super();
	}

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
	 * @return dt_alt 
	 */
	public String getDt_alt()
	{
		return dt_alt;
	}

	/**
	 * @param dt_alt Novo dt_alt
	 */
	public void setDt_alt(String dt_alt)
	{
		this.dt_alt = dt_alt;
	}

	/**
	 * @return nr_campo 
	 */
	public String getNr_campo()
	{
		return nr_campo;
	}

	/**
	 * @param nr_campo Novo nr_campo
	 */
	public void setNr_campo(String nr_campo)
	{
		this.nr_campo = nr_campo;
	}

	/**
	 * @return cont_ant 
	 */
	public String getCont_ant()
	{
		return cont_ant;
	}

	/**
	 * @param cont_ant Novo cont_ant
	 */
	public void setCont_ant(String cont_ant)
	{
		this.cont_ant = cont_ant;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(QueMReg0175Bean o)
	{
		// Orders only by nr_campo as text, with null first, and two nulls compare equal. The order
		// is lexicographic, so "10" sorts before "9". reg, dt_alt and cont_ant are ignored, so
		// beans that differ only there compare as 0.
		if (this.nr_campo != null)
		{
			if (o.getNr_campo() == null)
				return 1;
			else
				return this.nr_campo.compareTo(o.getNr_campo());
		}
		if (o.getNr_campo() != null)
			return -1;
		else
			return 0;
	}
}
