package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * 
 * Classe usada para armazenar os dados do registro D505, 
 * o qual detalha a classificação da receita não operacional de COFINS na tabela D500
 * 
 */
public class queMRegD505Bean extends BaseObject{
	
	private String reg = "";		//REG	N	C	003	Texto fixo contendo ”D505”
	private String cstCofins = "";	//CST_COFINS	N	N	002
	private BigDecimal vlItem = BigDecimal.ZERO;	//VL_ITEM	N	N	-	Valor total do item (mercadoria ou serviço)
	/**
	 * NAT_BC_CRED is optional. An empty string stands for absent.
	 */
	private String natBcCred = "";	//NAT_BC_CRED	O	N	002
	private BigDecimal vlBcCofins = BigDecimal.ZERO;//VL_BC_COFINS	N	N	-	Valor da base de cálculo de Cofins
	private String aliqCofins = "";	//ALIQ_COFINS	O	N	-	Alíquota de Cofins (em percentual)
	private BigDecimal vlCofins = BigDecimal.ZERO;	//VL_COFINS	N	N	-	Valor do Cofins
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
	 * Define a classificação referente ao CST Cofins
	 * 
	 * @param cstCofins
	 */
	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}
	
	/**
	 * Retorna a classificação referente ao CST Cofins
	 * 
	 * @return String
	 */
	public String getCstCofins() {
		return cstCofins;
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
	 * Define o valor da base de cálculo de Cofins
	 * 
	 * @param vlBcCofins
	 */
	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}
	
	/**
	 * Retorna o valor da base de cálculo de Cofins
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}
	
	/**
	 * Define a alíquota de Cofins (em percentual)
	 * 
	 * @param aliqCofins
	 */
	public void setAliqCofins(String aliqCofins) {
		this.aliqCofins = aliqCofins;
	}
	
	/**
	 * Retorna a alíquota de Cofins (em percentual)
	 * 
	 * @return aliqCofins
	 */
	public String getAliqCofins() {
		return aliqCofins;
	}
	
	/**
	 * Define o valor do Cofins
	 * 
	 * @param vlCofins
	 */
	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}
	
	/**
	 * Retorna o valor do Cofins
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getVlCofins() {
		return vlCofins;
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
	 * @return codCta
	 */
	public String getCodCta() {
		return codCta;
	}
	
	/**
	 * Define a CHAVE
	 * 
	 * @param CHAVE
	 */
	public void setChave(BigDecimal CHAVE) {
		this.CHAVE = CHAVE;
	}
	
	/**
	 * Retorna a CHAVE
	 * 
	 * @return BigDecimal
	 */
	public BigDecimal getChave() {
		return CHAVE;
	}

	/**
	 * Only aliqCofins, CHAVE and cstCofins take part in hashCode and equals. Beans that differ
	 * only in vlItem, natBcCred, vlBcCofins, vlCofins or codCta are treated as the same key, so
	 * keep both methods on the same field set.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// A bean with all three fields null hashes to 29791, from 31 * (31 * (31 * 1 + 0) + 0) +
		// 0.
		int result = 1;
		result = prime * result + ((aliqCofins == null) ? 0 : aliqCofins.hashCode());
		// BigDecimal compares scale as well as value, so CHAVE 2.00 and CHAVE 2 differ in both
		// hash and equals.
		result = prime * result + ((CHAVE == null) ? 0 : CHAVE.hashCode());
		result = prime * result + ((cstCofins == null) ? 0 : cstCofins.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A subclass instance passes this check, so equality can cross into subclasses.
		if (!(obj instanceof queMRegD505Bean))
			return false;
		queMRegD505Bean other = (queMRegD505Bean) obj;
		// The rate is text, so "7.6" and "7.60" are not equal.
		if (aliqCofins == null) {
			if (other.aliqCofins != null)
				return false;
		} else if (!aliqCofins.equals(other.aliqCofins))
			return false;
		if (CHAVE == null) {
			if (other.CHAVE != null)
				return false;
		} else if (!CHAVE.equals(other.CHAVE))
			return false;
		if (cstCofins == null) {
			if (other.cstCofins != null)
				return false;
		} else if (!cstCofins.equals(other.cstCofins))
			return false;
		return true;
	}	
}
