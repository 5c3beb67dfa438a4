/*
 * Carries one C176 record through a getter and setter per field, with no checks or conversions.
 * Most layout values are Strings, so any formatting of quantities, unit values and rates has to be
 * done before the setter is called, while numDocUltE, codParc, sequencia and codProd stay numeric.
 * Each of the 17 layout fields from chaveNfeUltE to numDa has its own upper-case boolean flag,
 * read and written through an is/set pair.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C176 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC176Bean extends BaseObject {

	private String reg;
	private String codModUltE;
	/**
	 * numDocUltE is a long, so leading zeros are lost: parsing 000123 into it gives 123, and an
	 * unset value reads 0.
	 */
	private long numDocUltE;
	private String serUltE;
	private String dtUltE;
	private String codPartUltE;
	/**
	 * quantUltE, vlUnitUltE and vlUnitBcSt are text here but BigDecimal in QueMRegC176SalvoBean,
	 * so moving them between the two beans needs a conversion each way, and the String form keeps
	 * whatever decimal places the caller wrote.
	 */
	private String quantUltE;
	private String vlUnitUltE;
	private String vlUnitBcSt;
	/**
	 * chaveNfeUltE starts the run of 17 fields that each have a flag further down; the flag's name
	 * is the field name in capitals plus Visible, e.g. numItemUltE and NUMITEMULTEVisible.
	 */
	private String chaveNfeUltE;
	private String numItemUltE;
	private String vlUnitBcIcmsUltE;
	private String aliqIcmsUltE;
	private String vlUnitLimiteBcIcmsUltE;
	private String vlUnitIcmsUltE;
	private String aliqStUltE;
	private String vlUnitRes;
	private String codRespRet;
	private String codMotRes;
	private String chaveNfeRet;
	private String codPartNfeRet;
	private String serNfeRet;
	private String numNfeRet;
	private String itemNfeRet;
	private String codDa;
	private String numDa;
	/**
	 * codParc is a BigDecimal, the same type QueMRegC176SalvoBean uses, so it moves between the
	 * two without conversion; sequencia and codProd are longs that read 0 when unset.
	 */
	private BigDecimal codParc;
	private long sequencia;
	private long codProd;

	/**
	 * These three start false explicitly, one for each field after numDa.
	 */
	private boolean codParcVisible = false;
	private boolean sequenciaVisible = false;
	private boolean codProdVisible = false;
	/**
	 * These flags have no initializer, so Java sets each to false when the bean is built; only its
	 * setter turns one to true.
	 */
	private boolean CHAVENFEULTEVisible;
	private boolean NUMITEMULTEVisible;
	private boolean VLUNITBCICMSULTEVisible;
	private boolean ALIQICMSULTEVisible;
	private boolean VLUNITLIMITEBCICMSULTEVisible;
	private boolean VLUNITICMSULTEVisible;
	private boolean ALIQSTULTEVisible;
	private boolean VLUNITRESVisible;
	private boolean CODRESPRETVisible;
	private boolean CODMOTRESVisible;
	private boolean CHAVENFERETVisible;
	private boolean CODPARTNFERETVisible;
	private boolean SERNFERETVisible;
	private boolean NUMNFERETVisible;
	private boolean ITEMNFERETVisible;
	private boolean CODDAVisible;
	private boolean NUMDAVisible;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodModUltE() {
		return codModUltE;
	}

	public void setCodModUltE(String codModUltE) {
		this.codModUltE = codModUltE;
	}

	public long getNumDocUltE() {
		return numDocUltE;
	}

	public void setNumDocUltE(long numDocUltE) {
		this.numDocUltE = numDocUltE;
	}

	public String getSerUltE() {
		return serUltE;
	}

	public void setSerUltE(String serUltE) {
		this.serUltE = serUltE;
	}

	public String getDtUltE() {
		return dtUltE;
	}

	public void setDtUltE(String dtUltE) {
		this.dtUltE = dtUltE;
	}

	public String getCodPartUltE() {
		return codPartUltE;
	}

	public void setCodPartUltE(String codPartUltE) {
		this.codPartUltE = codPartUltE;
	}

	/**
	 * Returns the text exactly as set; no scale or rounding is applied here, so 10.5 stays 10.5
	 * rather than becoming 10.500.
	 */
	public String getQuantUltE() {
		return quantUltE;
	}

	public void setQuantUltE(String quantUltE) {
		this.quantUltE = quantUltE;
	}

	public String getVlUnitUltE() {
		return vlUnitUltE;
	}

	public void setVlUnitUltE(String vlUnitUltE) {
		this.vlUnitUltE = vlUnitUltE;
	}

	public String getVlUnitBcSt() {
		return vlUnitBcSt;
	}

	public void setVlUnitBcSt(String vlUnitBcSt) {
		this.vlUnitBcSt = vlUnitBcSt;
	}

	public String getChaveNfeUltE() {
		return chaveNfeUltE;
	}

	public void setChaveNfeUltE(String chaveNfeUltE) {
		this.chaveNfeUltE = chaveNfeUltE;
	}

	public String getNumItemUltE() {
		return numItemUltE;
	}

	public void setNumItemUltE(String numItemUltE) {
		this.numItemUltE = numItemUltE;
	}

	public String getVlUnitBcIcmsUltE() {
		return vlUnitBcIcmsUltE;
	}

	public void setVlUnitBcIcmsUltE(String vlUnitBcIcmsUltE) {
		this.vlUnitBcIcmsUltE = vlUnitBcIcmsUltE;
	}

	public String getAliqIcmsUltE() {
		return aliqIcmsUltE;
	}

	public void setAliqIcmsUltE(String aliqIcmsUltE) {
		this.aliqIcmsUltE = aliqIcmsUltE;
	}

	public String getVlUnitLimiteBcIcmsUltE() {
		return vlUnitLimiteBcIcmsUltE;
	}

	public void setVlUnitLimiteBcIcmsUltE(String vlUnitLimiteBcIcmsUltE) {
		this.vlUnitLimiteBcIcmsUltE = vlUnitLimiteBcIcmsUltE;
	}

	public String getVlUnitIcmsUltE() {
		return vlUnitIcmsUltE;
	}

	public void setVlUnitIcmsUltE(String vlUnitIcmsUltE) {
		this.vlUnitIcmsUltE = vlUnitIcmsUltE;
	}

	public String getAliqStUltE() {
		return aliqStUltE;
	}

	public void setAliqStUltE(String aliqStUltE) {
		this.aliqStUltE = aliqStUltE;
	}

	public String getVlUnitRes() {
		return vlUnitRes;
	}

	public void setVlUnitRes(String vlUnitRes) {
		this.vlUnitRes = vlUnitRes;
	}

	public String getCodRespRet() {
		return codRespRet;
	}

	/**
	 * codRespRet is a String, so a code written with a leading zero, such as 01, keeps it, which a
	 * long field like numDocUltE would drop.
	 */
	public void setCodRespRet(String codRespRet) {
		this.codRespRet = codRespRet;
	}

	public String getCodMotRes() {
		return codMotRes;
	}

	public void setCodMotRes(String codMotRes) {
		this.codMotRes = codMotRes;
	}

	public String getChaveNfeRet() {
		return chaveNfeRet;
	}

	public void setChaveNfeRet(String chaveNfeRet) {
		this.chaveNfeRet = chaveNfeRet;
	}

	public String getCodPartNfeRet() {
		return codPartNfeRet;
	}

	public void setCodPartNfeRet(String codPartNfeRet) {
		this.codPartNfeRet = codPartNfeRet;
	}

	public String getSerNfeRet() {
		return serNfeRet;
	}

	public void setSerNfeRet(String serNfeRet) {
		this.serNfeRet = serNfeRet;
	}

	public String getNumNfeRet() {
		return numNfeRet;
	}

	public void setNumNfeRet(String numNfeRet) {
		this.numNfeRet = numNfeRet;
	}

	public String getItemNfeRet() {
		return itemNfeRet;
	}

	public void setItemNfeRet(String itemNfeRet) {
		this.itemNfeRet = itemNfeRet;
	}

	public String getCodDa() {
		return codDa;
	}

	public void setCodDa(String codDa) {
		this.codDa = codDa;
	}

	public String getNumDa() {
		return numDa;
	}

	public void setNumDa(String numDa) {
		this.numDa = numDa;
	}

	/**
	 * Can return null when setCodParc was never called, unlike getSequencia and getCodProd, which
	 * return 0.
	 */
	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public long getSequencia() {
		return sequencia;
	}

	public void setSequencia(long sequencia) {
		this.sequencia = sequencia;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}

	/**
	 * Each is/set pair from here on reads or writes one flag and nothing else; setting a flag
	 * leaves the field it names, here chaveNfeUltE, untouched.
	 */
	public boolean isCHAVENFEULTEVisible() {
		return CHAVENFEULTEVisible;
	}

	public void setCHAVENFEULTEVisible(boolean value) {
		this.CHAVENFEULTEVisible = value;
	}

	public boolean isNUMITEMULTEVisible() {
		return NUMITEMULTEVisible;
	}

	public void setNUMITEMULTEVisible(boolean value) {
		this.NUMITEMULTEVisible = value;
	}

	public boolean isVLUNITBCICMSULTEVisible() {
		return VLUNITBCICMSULTEVisible;
	}

	public void setVLUNITBCICMSULTEVisible(boolean value) {
		this.VLUNITBCICMSULTEVisible = value;
	}

	public boolean isALIQICMSULTEVisible() {
		return ALIQICMSULTEVisible;
	}

	public void setALIQICMSULTEVisible(boolean value) {
		this.ALIQICMSULTEVisible = value;
	}

	public boolean isVLUNITLIMITEBCICMSULTEVisible() {
		return VLUNITLIMITEBCICMSULTEVisible;
	}

	public void setVLUNITLIMITEBCICMSULTEVisible(boolean value) {
		this.VLUNITLIMITEBCICMSULTEVisible = value;
	}

	public boolean isVLUNITICMSULTEVisible() {
		return VLUNITICMSULTEVisible;
	}

	public void setVLUNITICMSULTEVisible(boolean value) {
		this.VLUNITICMSULTEVisible = value;
	}

	public boolean isALIQSTULTEVisible() {
		return ALIQSTULTEVisible;
	}

	public void setALIQSTULTEVisible(boolean value) {
		this.ALIQSTULTEVisible = value;
	}

	public boolean isVLUNITRESVisible() {
		return VLUNITRESVisible;
	}

	public void setVLUNITRESVisible(boolean value) {
		this.VLUNITRESVisible = value;
	}

	public boolean isCODRESPRETVisible() {
		return CODRESPRETVisible;
	}

	public void setCODRESPRETVisible(boolean value) {
		this.CODRESPRETVisible = value;
	}

	public boolean isCODMOTRESVisible() {
		return CODMOTRESVisible;
	}

	public void setCODMOTRESVisible(boolean value) {
		this.CODMOTRESVisible = value;
	}

	public boolean isCHAVENFERETVisible() {
		return CHAVENFERETVisible;
	}

	public void setCHAVENFERETVisible(boolean value) {
		this.CHAVENFERETVisible = value;
	}

	public boolean isCODPARTNFERETVisible() {
		return CODPARTNFERETVisible;
	}

	public void setCODPARTNFERETVisible(boolean value) {
		this.CODPARTNFERETVisible = value;
	}

	public boolean isSERNFERETVisible() {
		return SERNFERETVisible;
	}

	public void setSERNFERETVisible(boolean value) {
		this.SERNFERETVisible = value;
	}

	public boolean isNUMNFERETVisible() {
		return NUMNFERETVisible;
	}

	public void setNUMNFERETVisible(boolean value) {
		this.NUMNFERETVisible = value;
	}

	public boolean isITEMNFERETVisible() {
		return ITEMNFERETVisible;
	}

	public void setITEMNFERETVisible(boolean value) {
		this.ITEMNFERETVisible = value;
	}

	public boolean isCODDAVisible() {
		return CODDAVisible;
	}

	public void setCODDAVisible(boolean value) {
		this.CODDAVisible = value;
	}

	/**
	 * Last of the 17 flag pairs; like the others it reads false until setNUMDAVisible(true) is
	 * called.
	 */
	public boolean isNUMDAVisible() {
		return NUMDAVisible;
	}

	public void setNUMDAVisible(boolean value) {
		this.NUMDAVisible = value;
	}
}
