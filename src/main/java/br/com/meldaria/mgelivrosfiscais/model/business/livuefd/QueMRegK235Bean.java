/*
 * Mutable bean whose string fields start empty and whose qtd starts at BigDecimal.ZERO, so an
 * untouched instance yields no nulls. Besides its own values it carries codDocOpK230 and
 * codItemK230, each with a primitive visibility flag defaulting to false, and a QTDDecimais count
 * defaulting to 3.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegK235Bean extends BaseObject{
	private String reg = "";
	private String dtSaida = "";
	private String codItem = "";
	private BigDecimal qtd = BigDecimal.ZERO;;
	private String codInsSubst = "";
	private String codDocOpK230 = "";
	private String codItemK230 = "";
	
	/**
	 * Primitive flags, so they are never null. They change only through their setters, not when
	 * codDocOpK230 or codItemK230 are set.
	 */
	private boolean CODDOCOPK230Visible = false;
	private boolean CODITEMK230Visible = false;
	/**
	 * Kept apart from qtd: setQtd stores the BigDecimal with its own scale, so 1.5 stays at scale
	 * 1 even while QTDDecimais is 3.
	 */
	private int QTDDecimais = 3;
	
	
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getDtSaida() {
		return dtSaida;
	}
	public void setDtSaida(String dtSaida) {
		this.dtSaida = dtSaida;
	}
	public String getCodItem() {
		return codItem;
	}
	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}
	public BigDecimal getQtd() {
		return qtd;
	}
	public void setQtd(BigDecimal qtd) {
		this.qtd = qtd;
	}
	public String getCodInsSubst() {
		return codInsSubst;
	}
	public void setCodInsSubst(String codInsSubst) {
		this.codInsSubst = codInsSubst;
	}
	public String getCodDocOpK230() {
		return codDocOpK230;
	}
	public void setCodDocOpK230(String codDocOpK230) {
		this.codDocOpK230 = codDocOpK230;
	}
	public String getCodItemK230() {
		return codItemK230;
	}
	public void setCodItemK230(String codItemK230) {
		this.codItemK230 = codItemK230;
	}
	public boolean isCODDOCOPK230Visible() {
		return CODDOCOPK230Visible;
	}
	public void setCODDOCOPK230Visible(boolean cODDOCOPK230Visible) {
		CODDOCOPK230Visible = cODDOCOPK230Visible;
	}
	public boolean isCODITEMK230Visible() {
		return CODITEMK230Visible;
	}
	public void setCODITEMK230Visible(boolean cODITEMK230Visible) {
		CODITEMK230Visible = cODITEMK230Visible;
	}
	public int getQTDDecimais() {
		return QTDDecimais;
	}
	public void setQTDDecimais(int qTDDecimais) {
		QTDDecimais = qTDDecimais;
	}	
	
}
