/*
 * Mutable bean whose string fields start as empty strings and whose qtdEnc starts as
 * BigDecimal.ZERO. A fresh instance therefore returns no nulls until a setter is given one.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegK230Bean extends BaseObject{
	private String reg = "";
	private String dtIniOp = "";
	private String dtFimOp = "";
	private String codDocOp = "";
	private String codItem = "";
	private BigDecimal qtdEnc = BigDecimal.ZERO;
	
	/**
	 * Defaults to 3 and is stored separately from qtdEnc. Setting it does not rescale qtdEnc, and
	 * setQtdEnc does not round to it; e.g. 2.5 keeps scale 1.
	 */
	private int QTDENCDecimais = 3;
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getDtIniOp() {
		return dtIniOp;
	}
	public void setDtIniOp(String dtIniOp) {
		this.dtIniOp = dtIniOp;
	}
	public String getDtFimOp() {
		return dtFimOp;
	}
	public void setDtFimOp(String dtFimOp) {
		this.dtFimOp = dtFimOp;
	}
	public String getCodDocOp() {
		return codDocOp;
	}
	public void setCodDocOp(String codDocOp) {
		this.codDocOp = codDocOp;
	}
	public String getCodItem() {
		return codItem;
	}
	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}
	public BigDecimal getQtdEnc() {
		return qtdEnc;
	}
	public void setQtdEnc(BigDecimal qtdEnc) {
		this.qtdEnc = qtdEnc;
	}
	public int getQTDENCDecimais() {
		return QTDENCDecimais;
	}
	public void setQTDENCDecimais(int qTDENCDecimais) {
		QTDENCDecimais = qTDENCDecimais;
	}	
	
}
