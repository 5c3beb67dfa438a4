// Stands in for the ERP platform's class: typed view of the note header (entity CabecalhoNota); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface CabecalhoNotaVO extends DynamicVO {
	BigDecimal getBASEISS();
	void setBASEISS(BigDecimal value);
	String getCIF_FOB();
	BigDecimal getCODCID();
	BigDecimal getCODEMP();
	BigDecimal getCODPARC();
	BigDecimal getCODTIPOPER();
	Timestamp getDHTIPOPER();
	String getISSRETIDO();
	void setISSRETIDO(String value);
	BigDecimal getNUNOTA();
	String getOBSERVACAO();
	String getTIPMOV();
	BigDecimal getVLRDESCSERV();
	BigDecimal getVLRISS();
	void setVLRISS(BigDecimal value);
	ParceiroVO getParceiro();
}
