/*
 * Holds one document-level record through plain getters and setters with no computation. It has
 * text identifiers and dates, nine BigDecimal amounts, a BigDecimal CHAVE, and one boolean
 * EmptyWithZero flag paired with each amount. Strings default to empty, amounts to BigDecimal.ZERO
 * and flags to false. Each flag is stored independently of its amount: setting vlDoc to zero
 * leaves VLDOCEmptyWithZero as it was, and setting the flag leaves vlDoc untouched. Code that
 * reads this bean must check the amount and its flag separately.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegA100Bean extends BaseObject {

	/**
	 * The field is named REG but is exposed through setReg/getReg. Under JavaBeans naming the
	 * property is therefore "reg", not "REG".
	 */
	private String REG = "";
	private String indOper = "";
	private String indEmit = "";
	private String codPart = "";
	private String codSit = "";
	private String ser = "";
	private String sub = "";
	private String numDoc = "";
	private String chvNfse = "";
	/**
	 * Both dates are plain strings; no format is checked or parsed here, so whatever text is set
	 * is returned as is.
	 */
	private String dtDoc = "";
	private String dtExeServ = "";
	/**
	 * Each amount accepts any BigDecimal, including null or a negative value, because the setters
	 * store their argument without checks.
	 */
	private BigDecimal vlDoc = BigDecimal.ZERO;
	private String indPgto = "";
	private BigDecimal vlDesc = BigDecimal.ZERO;
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	private BigDecimal vlPis = BigDecimal.ZERO;
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	private BigDecimal vlPisRet = BigDecimal.ZERO;
	private BigDecimal vlCofinsRet = BigDecimal.ZERO;
	private BigDecimal vlIss = BigDecimal.ZERO;
	/**
	 * CHAVE is reached through getChave/setChave, so property-based access sees it as "chave".
	 */
	private BigDecimal CHAVE = BigDecimal.ZERO;
	
	/**
	 * There are nine flags, one for each of the nine amounts, from vlDoc through vlIss.
	 */
	private boolean VLDOCEmptyWithZero = false;
	private boolean VLDESCEmptyWithZero = false;
	private boolean VLBCPISEmptyWithZero = false;
	private boolean VLPISEmptyWithZero = false;
	private boolean VLBCCOFINSEmptyWithZero = false;
	private boolean VLCOFINSEmptyWithZero = false;
	private boolean VLPISRETEmptyWithZero = false;
	private boolean VLCOFINSRETEmptyWithZero = false;
	private boolean VLISSEmptyWithZero = false;
			
	public void setReg( String REG ) {
		this.REG = REG;
	}

	public String getReg() {
		return this.REG;
	}

	public void setIndOper( String indOper ) {
		this.indOper = indOper;
	}

	public String getIndOper() {
		return this.indOper;
	}

	public void setIndEmit( String indEmit ) {
		this.indEmit = indEmit;
	}

	public String getIndEmit() {
		return this.indEmit;
	}

	public void setCodPart( String codPart ) {
		this.codPart = codPart;
	}

	public String getCodPart() {
		return this.codPart;
	}

	public void setCodSit( String codSit ) {
		this.codSit = codSit;
	}

	public String getCodSit() {
		return this.codSit;
	}

	public void setSer( String ser ) {
		this.ser = ser;
	}

	public String getSer() {
		return this.ser;
	}

	public void setSub( String sub ) {
		this.sub = sub;
	}

	public String getSub() {
		return this.sub;
	}

	public void setNumDoc( String numDoc ) {
		this.numDoc = numDoc;
	}

	public String getNumDoc() {
		return this.numDoc;
	}

	public void setChvNfse( String chvNfse ) {
		this.chvNfse = chvNfse;
	}

	public String getChvNfse() {
		return this.chvNfse;
	}

	public void setDtDoc( String dtDoc ) {
		this.dtDoc = dtDoc;
	}

	public String getDtDoc() {
		return this.dtDoc;
	}

	public void setDtExeServ( String dtExeServ ) {
		this.dtExeServ = dtExeServ;
	}

	public String getDtExeServ() {
		return this.dtExeServ;
	}

	public void setVlDoc( BigDecimal vlDoc ) {
		this.vlDoc = vlDoc;
	}

	public BigDecimal getVlDoc() {
		return this.vlDoc;
	}

	public void setIndPgto( String indPgto ) {
		this.indPgto = indPgto;
	}

	public String getIndPgto() {
		return this.indPgto;
	}

	public void setVlDesc( BigDecimal vlDesc ) {
		this.vlDesc = vlDesc;
	}

	public BigDecimal getVlDesc() {
		return this.vlDesc;
	}

	public void setVlBcPis( BigDecimal vlBcPis ) {
		this.vlBcPis = vlBcPis;
	}

	public BigDecimal getVlBcPis() {
		return this.vlBcPis;
	}

	public void setVlPis( BigDecimal vlPis ) {
		this.vlPis = vlPis;
	}

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlBcCofins( BigDecimal vlBcCofins ) {
		this.vlBcCofins = vlBcCofins;
	}

	public BigDecimal getVlBcCofins() {
		return this.vlBcCofins;
	}

	public void setVlCofins( BigDecimal vlCofins ) {
		this.vlCofins = vlCofins;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlPisRet( BigDecimal vlPisRet ) {
		this.vlPisRet = vlPisRet;
	}

	public BigDecimal getVlPisRet() {
		return this.vlPisRet;
	}

	public void setVlCofinsRet( BigDecimal vlCofinsRet ) {
		this.vlCofinsRet = vlCofinsRet;
	}

	public BigDecimal getVlCofinsRet() {
		return this.vlCofinsRet;
	}

	public void setVlIss( BigDecimal vlIss ) {
		this.vlIss = vlIss;
	}

	public BigDecimal getVlIss() {
		return this.vlIss;
	}

	public void setChave( BigDecimal CHAVE ) {
		this.CHAVE = CHAVE;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}
	
	/**
	 * With two leading capitals, JavaBeans introspection keeps the case. For example,
	 * isVLDESCEmptyWithZero maps to the property "VLDESCEmptyWithZero", not a lowercased name.
	 */
	public boolean isVLDESCEmptyWithZero () {
		return this.VLDESCEmptyWithZero;
	}
	
	public boolean isVLBCPISEmptyWithZero () {
		return this.VLBCPISEmptyWithZero;
	}
	
	public boolean isVLPISEmptyWithZero () {
		return this.VLPISEmptyWithZero;
	}
	
	public boolean isVLBCCOFINSEmptyWithZero () {
		return this.VLBCCOFINSEmptyWithZero;
	}
	
	public boolean isVLCOFINSEmptyWithZero () {
		return this.VLCOFINSEmptyWithZero;
	}
	
	public boolean isVLPISRETEmptyWithZero () {
		return this.VLPISRETEmptyWithZero;
	}
	
	public boolean isVLCOFINSRETEmptyWithZero () {
		return this.VLCOFINSRETEmptyWithZero;
	}
	
	public boolean isVLISSEmptyWithZero () {
		return this.VLISSEmptyWithZero;
	}
	
	public void setVLDESCEmptyWithZero ( boolean VLDESCEmptyWithZero ) {
		this.VLDESCEmptyWithZero = VLDESCEmptyWithZero;
	}
	
	public void setVLBCPISEmptyWithZero ( boolean VLBCPISEmptyWithZero ) {
		this.VLBCPISEmptyWithZero = VLBCPISEmptyWithZero;
	}
	
	public void setVLPISEmptyWithZero ( boolean VLPISEmptyWithZero ) {
		this.VLPISEmptyWithZero = VLPISEmptyWithZero;
	}
	
	public void setVLBCCOFINSEmptyWithZero ( boolean VLBCCOFINSEmptyWithZero ) {
		this.VLBCCOFINSEmptyWithZero = VLBCCOFINSEmptyWithZero;
	}
	
	public void setVLCOFINSEmptyWithZero ( boolean VLCOFINSEmptyWithZero ) {
		this.VLCOFINSEmptyWithZero = VLCOFINSEmptyWithZero;
	}
	
	public void setVLPISRETEmptyWithZero ( boolean VLPISRETEmptyWithZero ) {
		this.VLPISRETEmptyWithZero = VLPISRETEmptyWithZero;
	}
	
	public void setVLCOFINSRETEmptyWithZero ( boolean VLCOFINSRETEmptyWithZero ) {
		this.VLCOFINSRETEmptyWithZero = VLCOFINSRETEmptyWithZero;
	}
	
	public void setVLISSEmptyWithZero ( boolean VLISSEmptyWithZero ) {
		this.VLISSEmptyWithZero = VLISSEmptyWithZero;
	}

	public boolean isVLDOCEmptyWithZero() {
		return VLDOCEmptyWithZero;
	}

	/**
	 * The parameter differs from the field only in the case of its first letter, so the
	 * unqualified assignment writes the field without needing this.
	 */
	public void setVLDOCEmptyWithZero(boolean vLDOCEmptyWithZero) {
		VLDOCEmptyWithZero = vLDOCEmptyWithZero;
	}
	
}
