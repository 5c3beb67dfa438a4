package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Bean para os dados auxiliares de ICMS ST
 * 
 */
public class QueMAuxICMSSTBean extends BaseObject
{
	/**
	 * All reference fields stay null until set. codCfo is a primitive long, so it reads 0 when
	 * never set and cannot hold null.
	 */
	private String uf;

	private Timestamp data;

	private long codCfo;

	private BigDecimal vlIcmsSt;

	public QueMAuxICMSSTBean()
	{

	}

	/**
	 * @return uf 
	 */
	public String getUf()
	{
		return uf;
	}

	/**
	 * @param uf Novo uf
	 */
	public void setUf(String uf)
	{
		this.uf = uf;
	}

	/**
	 * @return codCfo 
	 */
	public long getCodCfo()
	{
		return codCfo;
	}

	/**
	 * @param codCfo Novo codCfo
	 */
	public void setCodCfo(long codCfo)
	{
		this.codCfo = codCfo;
	}

	/**
	 * @return vlIcmsSt 
	 */
	public BigDecimal getVlIcmsSt()
	{
		return vlIcmsSt;
	}

	/**
	 * @param vlIcmsSt Novo vlIcmsSt
	 */
	public void setVlIcmsSt(BigDecimal vlIcmsSt)
	{
		this.vlIcmsSt = vlIcmsSt;
	}

	/**
	 * @return data 
	 */
	public Timestamp getData()
	{
		return data;
	}

	/**
	 * @param data Novo data
	 */
	public void setData(Timestamp data)
	{
		this.data = data;
	}
}
