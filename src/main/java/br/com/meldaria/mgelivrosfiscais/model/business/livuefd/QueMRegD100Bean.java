/*
 * Holds one document record as a mutable bean: mostly text fields, a numeric numDoc, a decimal
 * chave, five jbSoft strings and visibility flags for the jbSoft and codMun fields. Each field is
 * reached only through its own getter and setter, and no method reads or changes any other field,
 * so callers may fill the bean in any order. Amounts such as vlDoc and vlIcms are kept as strings,
 * so any formatting or parsing happens in the caller.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegD100Bean extends BaseObject {

  /**
   * Text fields in this and the following string declarations start as "", so getters return empty
   * text rather than null until a setter stores null.
   */
  private String reg = "", indOper = "", indEmit = "", codPart = "", codMod = "";

  /**
   * sub is declared here with codSit and ser, although its accessors sit near the end of the
   * class; it starts as "" too.
   */
  private String codSit = "", ser = "", sub = "";

  /**
   * numDoc is a primitive long starting at 0, so an unset number cannot be told apart from a
   * stored zero.
   */
  private long numDoc;

  /**
   * Dates and values here are plain strings and the bean does no parsing, so their format is
   * whatever the caller set. For example, vlDoc holds "" until filled, not a numeric zero.
   */
  private String chvCte = "", dtDoc = "", dtAP = "", tpCte = "", chvCteRef = "", vlDoc = "", vlDesc = "";
  
  private String indFrt = "", vlServ = "", vlBcIcms = "", vlIcms = "";
  
  private String vlNt = "", codInf = "", codCta = "", codMunOrig = "", codMunDest = "";
  
  /**
   * chave has no initializer and stays null until setChave is called, unlike the string fields
   * above.
   */
  private BigDecimal chave;

  /**
   * The five jbSoft strings also start null rather than "", so code that reads them before setting
   * must handle null.
   */
  private String jbSoft01, jbSoft02, jbSoft03, jbSoft04, jbSoft05;

  public String getReg() {
    return reg;
  }

  public void setReg(String reg) {
    this.reg = reg;
  }

  public String getIndOper() {
    return indOper;
  }

  public void setIndOper(String indOper) {
    this.indOper = indOper;
  }

  public String getIndEmit() {
    return indEmit;
  }

  public void setIndEmit(String indEmit) {
    this.indEmit = indEmit;
  }

  public String getCodPart() {
    return codPart;
  }

  public void setCodPart(String codPart) {
    this.codPart = codPart;
  }

  public String getCodMod() {
    return codMod;
  }

  public void setCodMod(String codMod) {
    this.codMod = codMod;
  }

  public String getCodSit() {
    return codSit;
  }

  public void setCodSit(String codSit) {
    this.codSit = codSit;
  }

  public String getSer() {
    return ser;
  }

  public void setSer(String ser) {
    this.ser = ser;
  }

  public long getNumDoc() {
    return numDoc;
  }

  public void setNumDoc(long numDoc) {
    this.numDoc = numDoc;
  }

  public String getChvCte() {
    return chvCte;
  }

  public void setChvCte(String chvCte) {
    this.chvCte = chvCte;
  }

  public String getDtDoc() {
    return dtDoc;
  }

  public void setDtDoc(String dtDoc) {
    this.dtDoc = dtDoc;
  }

  public String getDtAP() {
    return dtAP;
  }

  public void setDtAP(String dtAP) {
    this.dtAP = dtAP;
  }

  public String getVlDoc() {
    return vlDoc;
  }

  public void setVlDoc(String vlDoc) {
    this.vlDoc = vlDoc;
  }

  public String getVlDesc() {
    return vlDesc;
  }

  public void setVlDesc(String vlDesc) {
    this.vlDesc = vlDesc;
  }

  public String getVlServ() {
    return vlServ;
  }

  public void setVlServ(String vlServ) {
    this.vlServ = vlServ;
  }

  public String getIndFrt() {
    return indFrt;
  }

  public void setIndFrt(String indFrt) {
    this.indFrt = indFrt;
  }

  public String getVlBcIcms() {
    return vlBcIcms;
  }

  public void setVlBcIcms(String vlBcIcms) {
    this.vlBcIcms = vlBcIcms;
  }

  public String getVlIcms() {
    return vlIcms;
  }

  public void setVlIcms(String vlIcms) {
    this.vlIcms = vlIcms;
  }

  public String getVlNt() {
    return vlNt;
  }

  public void setVlNt(String vlNt) {
    this.vlNt = vlNt;
  }

  public BigDecimal getChave() {
    return chave;
  }

  public void setChave(BigDecimal chave) {
    this.chave = chave;
  }

  public String getJbSoft01() {
    return jbSoft01;
  }

  public void setJbSoft01(String jbSoft01) {
    this.jbSoft01 = jbSoft01;
  }

  public String getJbSoft02() {
    return jbSoft02;
  }

  public void setJbSoft02(String jbSoft02) {
    this.jbSoft02 = jbSoft02;
  }

  public String getJbSoft03() {
    return jbSoft03;
  }

  public void setJbSoft03(String jbSoft03) {
    this.jbSoft03 = jbSoft03;
  }

  public String getJbSoft04() {
    return jbSoft04;
  }

  public void setJbSoft04(String jbSoft04) {
    this.jbSoft04 = jbSoft04;
  }

  public String getJbSoft05() {
    return jbSoft05;
  }

  public void setJbSoft05(String jbSoft05) {
    this.jbSoft05 = jbSoft05;
  }

  /**
   * Each flag is a primitive boolean starting at false and is declared next to its own accessors.
   * The bean does not tie a flag to the content of the jbSoft string it names: a flag may be true
   * while the value is null, or false while it holds text.
   */
  private boolean JBSOFT01Visible;

  public boolean isJBSOFT01Visible(){
	  return JBSOFT01Visible;
  }

  public void setJBSOFT01Visible(boolean visibleJBSOFT01){
	  this.JBSOFT01Visible = visibleJBSOFT01;
  }

  private boolean JBSOFT02Visible;
  public boolean isJBSOFT02Visible(){
	  return JBSOFT02Visible;
  }

  public void setJBSOFT02Visible(boolean visibleJBSOFT02){
	  this.JBSOFT02Visible = visibleJBSOFT02;
  }

  private boolean JBSOFT03Visible;
  public boolean isJBSOFT03Visible(){
	  return JBSOFT03Visible;
  }

  public void setJBSOFT03Visible(boolean visibleJBSOFT03){
	  this.JBSOFT03Visible = visibleJBSOFT03;
  }

  private boolean JBSOFT04Visible;
  public boolean isJBSOFT04Visible(){
	  return JBSOFT04Visible;
  }

  public void setJBSOFT04Visible(boolean visibleJBSOFT04){
	  this.JBSOFT04Visible = visibleJBSOFT04;
  }

  private boolean JBSOFT05Visible;
  public boolean isJBSOFT05Visible(){
	  return JBSOFT05Visible;
  }

  public void setJBSOFT05Visible(boolean visibleJBSOFT05){
	  this.JBSOFT05Visible = visibleJBSOFT05;
  }
  
  

public String getSub() {
	return sub;
}

public void setSub(String sub) {
	this.sub = sub;
}


public String getCodInf() {
	return codInf;
}

public void setCodInf(String codInf) {
	this.codInf = codInf;
}

public String getCodCta() {
	return codCta;
}

public void setCodCta(String codCta) {
	this.codCta = codCta;
}

public String getCodMunOrig() {
	return codMunOrig;
}

public void setCodMunOrig(String codMunOrig) {
	this.codMunOrig = codMunOrig;
}

public String getCodMunDest() {
	return codMunDest;
}

public void setCodMunDest(String codMunDest) {
	this.codMunDest = codMunDest;
}

public String getTpCte() {
	return tpCte;
}

public void setTpCte(String tpCte) {
	this.tpCte = tpCte;
}

public String getChvCteRef() {
	return chvCteRef;
}

public void setChvCteRef(String chvCteRef) {
	this.chvCteRef = chvCteRef;
}

/**
 * These flags start at false and, like the jbSoft flags, are independent of codMunOrig and
 * codMunDest. Those strings keep their content whatever a flag says, so any hiding is up to the
 * caller.
 */
private boolean CODMUNORIGVisible;
private boolean CODMUNDESTVisible;

public boolean isCODMUNORIGVisible() {
	return CODMUNORIGVisible;
}

public void setCODMUNORIGVisible(boolean cODMUNORIGVisible) {
	CODMUNORIGVisible = cODMUNORIGVisible;
}

public boolean isCODMUNDESTVisible() {
	return CODMUNDESTVisible;
}

public void setCODMUNDESTVisible(boolean cODMUNDESTVisible) {
	CODMUNDESTVisible = cODMUNDESTVisible;
}

}
