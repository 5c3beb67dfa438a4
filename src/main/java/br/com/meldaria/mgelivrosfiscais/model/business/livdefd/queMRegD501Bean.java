package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * 
 * Classe usada para armazenar os dados referentes ao Registro D501 
 *
 */
public class queMRegD501Bean extends BaseObject{
	
	private String reg = "";		//REG	N	C	003	Texto fixo contendo ”D501”
	private String cstPis = "";		//CST_PIS	N	N	002 Código de Situação Tributária referente ao PIS, conforme a Tabela indicada no item 4.3.3.
	private BigDecimal vlItem = BigDecimal.ZERO;	//VL_ITEM	N	N	-	Valor total do item (mercadoria ou serviço)
	private String natBcCred = "";	//NAT_BC_CRED	O	N	002	Código da base de cálculo do crédito, conforme Tabela 4.3.7.
	private BigDecimal vlBcPis = BigDecimal.ZERO;	//VL_BC_PIS	N	N	-	Valor da base de cálculo do PIS
	private String aliqPis = "";	//ALIQ_PIS	O	N	-	Alíquota do PIS (em percentual)
	private BigDecimal vlPis = BigDecimal.ZERO;		//VL_PIS	N	N	-	Valor do PIS
	private String codCta = "";		//COD_CTA	O	C	-	Código da conta analítica contábil debitada/creditada
	private BigDecimal CHAVE = BigDecimal.ZERO;
	
	/**
	 * Define o código do registro
	 * 
	 * @param reg
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	/**
	 * Retorna o código do registro
	 * 
	 * @return String
	 */
	public String getReg() {
		return reg;
	}
	
	/**
	 * Define a classificação referente ao CST PIS
	 * 
	 * @param cstPis
	 */
	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}
	
	/**
	 * Retorna a classificação referente ao CST PIS
	 * 
	 * @return String
	 */
	public String getCstPis() {
		return cstPis;
	}
	
	/**
	 * Define o valor total do item (mercadoria ou serviço)
	 * 
	 * @param vlItem
	 */
	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}
	
	/**
	 * Retorna o valor total do item (mercadoria ou serviço)
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlItem() {
		return vlItem;
	}
	
	/**
	 * Define o código da base de cálculo do crédito, conforme Tabela 4.3.7
	 * 
	 * @param natBcCred
	 */
	public void setNatBcCred(String natBcCred) {
		this.natBcCred = natBcCred;
	}
	
	/**
	 * Retorna o código da base de cálculo do crédito, conforme Tabela 4.3.7
	 * 
	 * @return String
	 */
	public String getNatBcCred() {
		return natBcCred;
	}
	
	/**
	 * Define o valor da base de cálculo do PIS
	 * 
	 * @param vlBcPis
	 */
	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}
	
	/**
	 * Retorna o valor da base de cálculo do PIS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}
	
	/**
	 * Define a alíquota do PIS (em percentual)
	 * 
	 * @param aliqPis
	 */
	public void setAliqPis(String aliqPis) {
		this.aliqPis = aliqPis;
	}
	
	/**
	 * Retorna a alíquota do PIS (em percentual)
	 * 
	 * @return String
	 */
	public String getAliqPis() {
		return aliqPis;
	}
	
	/**
	 * Define o valor do PIS
	 * 
	 * @param vlPis
	 */
	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}
	
	/**
	 * Retorna o valor do PIS
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlPis() {
		return vlPis;
	}
	
	/**
	 * Define o código da conta analítica contábil debitada/creditada
	 * 
	 * @param codCta
	 */
	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
	
	/**
	 * Retorna o código da conta analítica contábil debitada/creditada
	 * 
	 * @return String
	 */
	public String getCodCta() {
		return codCta;
	}
	
	/**
	 * Define o código da chave
	 * 
	 * @param CHAVE
	 */
	public void setChave(BigDecimal CHAVE) {
		this.CHAVE = CHAVE;
	}
	
	/**
	 * Retorna o código da chave
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getChave() {
		return CHAVE;
	}

	/**
	 * hashCode and equals both use only aliqPis, CHAVE and cstPis. Two beans that differ only in
	 * vlItem, vlBcPis, vlPis, natBcCred or codCta are equal and collapse into one entry in a
	 * HashSet or HashMap. A field added to one method must be added to the other.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// With all three fields null the result is 31 * (31 * (31 * 1 + 0) + 0) + 0 = 29791.
		int result = 1;
		result = prime * result + ((aliqPis == null) ? 0 : aliqPis.hashCode());
		// BigDecimal equality and hash depend on scale, so a CHAVE of 1.0 and one of 1 give
		// different hashes and are not equal.
		result = prime * result + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = prime * result + ((cstPis == null) ? 0 : cstPis.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof lets a subclass instance compare equal to this class.
		if (!(obj instanceof queMRegD501Bean))
			return false;
		queMRegD501Bean other = (queMRegD501Bean) obj;
		// aliqPis is compared as text, so "1.65" and "1.650" count as different rates.
		if (aliqPis == null) {
			if (other.aliqPis != null)
				return false;
		} else if (!aliqPis.equals(other.aliqPis))
			return false;
		if (CHAVE == null) {
			if (other.CHAVE != null)
				return false;
		} else if (!CHAVE.equals(other.CHAVE))
			return false;
		if (cstPis == null) {
			if (other.cstPis != null)
				return false;
		} else if (!cstPis.equals(other.cstPis))
			return false;
		return true;
	}	
}
