package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Value holder with one field per item column. Strings start empty, amounts start at
 * BigDecimal.ZERO and numItem starts at 0, so an unset field reads as empty or zero rather than
 * null.
 */
public class queMRegA170Bean extends BaseObject {
	private String reg = "";
	/**
	 * A primitive int cannot be null, so an item whose number was never set reads the same as item
	 * 0.
	 */
	private int numItem = 0;
	private String codItem = "";
	private String descrCompl = "";
	private BigDecimal vlItem = BigDecimal.ZERO;
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private String natBcCred = "";
	private String indOrigCred = "";
	private String cstPis = "";
	/**
	 * Base, rate and value are stored separately. Nothing here computes vlPis from vlBcPis and
	 * aliqPis, so a caller that changes one must keep the others consistent.
	 */
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	private BigDecimal aliqPis = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	/**
	 * The same holds for COFINS: vlBcCofins, aliqCofins and vlCofins are not tied together by this
	 * class.
	 */
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private BigDecimal aliqCofins = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private String codCta = "";
	private String codCcus = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;
	
	/**
	 * @param reg the reg to set
	 */
	public void setReg(String reg) {
		this.reg = reg;
	}
	
	/**
	 * @return the reg
	 */
	public String getReg() {
		return reg;
	}
	
	/**
	 * @param numItem the numItem to set
	 */
	public void setNumItem(int numItem) {
		this.numItem = numItem;
	}
	
	/**
	 * @return the numItem
	 */
	public int getNumItem() {
		return numItem;
	}
	
	/**
	 * @param codItem the codItem to set
	 */
	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}
	
	/**
	 * @return the codItem
	 */
	public String getCodItem() {
		return codItem;
	}
	
	/**
	 * @param descrCompl the descrCompl to set
	 */
	public void setDescrCompl(String descrCompl) {
		this.descrCompl = descrCompl;
	}
	
	/**
	 * @return the descrCompl
	 */
	public String getDescrCompl() {
		return descrCompl;
	}
	
	/**
	 * @param vlItem the vlItem to set
	 */
	public void setVlItem(BigDecimal vlItem) {
		this.vlItem = vlItem;
	}
	
	/**
	 * @return the vlItem
	 */
	public BigDecimal getVlItem() {
		return vlItem;
	}
	
	/**
	 * @param vlDesc the vlDesc to set
	 */
	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}
	
	/**
	 * @return the vlDesc
	 */
	public BigDecimal getVlDesc() {
		return vlDesc;
	}
	
	/**
	 * @param natBcCred the natBcCred to set
	 */
	public void setNatBcCred(String natBcCred) {
		this.natBcCred = natBcCred;
	}
	
	/**
	 * @return the natBcCred
	 */
	public String getNatBcCred() {
		return natBcCred;
	}
	
	/**
	 * @param indOrigCred the indOrigCred to set
	 */
	public void setIndOrigCred(String indOrigCred) {
		this.indOrigCred = indOrigCred;
	}
	
	/**
	 * @return the indOrigCred
	 */
	public String getIndOrigCred() {
		return indOrigCred;
	}
	
	/**
	 * @param cstPis the cstPis to set
	 */
	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}
	
	/**
	 * @return the cstPis
	 */
	public String getCstPis() {
		return cstPis;
	}
	
	/**
	 * @param vlBcPis the vlBcPis to set
	 */
	public void setVlBcPis(BigDecimal vlBcPis) {
		// Keeps the reference it is given, null included. After a null, the getter returns null
		// instead of the ZERO default.
		this.vlBcPis = vlBcPis;
	}
	
	/**
	 * @return the vlBcPis
	 */
	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}
	
	/**
	 * @param aliqPis the aliqPis to set
	 */
	public void setAliqPis(BigDecimal aliqPis) {
		this.aliqPis = aliqPis;
	}
	
	/**
	 * @return the aliqPis
	 */
	public BigDecimal getAliqPis() {
		return aliqPis;
	}
	
	/**
	 * @param vlPis the vlPis to set
	 */
	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}
	
	/**
	 * @return the vlPis
	 */
	public BigDecimal getVlPis() {
		return vlPis;
	}
	
	/**
	 * @param cstCofins the cstCofins to set
	 */
	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}
	
	/**
	 * @return the cstCofins
	 */
	public String getCstCofins() {
		return cstCofins;
	}
	
	/**
	 * @param vlBcCofins the vlBcCofins to set
	 */
	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}
	
	/**
	 * @return the vlBcCofins
	 */
	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}
	
	/**
	 * @param aliqCofins the aliqCofins to set
	 */
	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
	}
	
	/**
	 * @return the aliqCofins
	 */
	public BigDecimal getAliqCofins() {
		return aliqCofins;
	}
	
	/**
	 * @param vlCofins the vlCofins to set
	 */
	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}
	
	/**
	 * @return the vlCofins
	 */
	public BigDecimal getVlCofins() {
		return vlCofins;
	}
	
	/**
	 * @param codCta the codCta to set
	 */
	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}
	
	/**
	 * @return the codCta
	 */
	public String getCodCta() {
		return codCta;
	}
	
	/**
	 * @param codCcus the codCcus to set
	 */
	public void setCodCcus(String codCcus) {
		this.codCcus = codCcus;
	}
	
	/**
	 * @return the codCcus
	 */
	public String getCodCcus() {
		return codCcus;
	}
	
	/**
	 * @param chave the chave to set
	 */
	public void setChave(BigDecimal chave) {
		CHAVE = chave;
	}

	/**
	 * @return the cHAVE
	 */
	public BigDecimal getChave() {
		return CHAVE;
	}

}
