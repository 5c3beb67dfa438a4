// Stands in for the ERP platform's class: typed view of a partner (entity Parceiro); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface ParceiroVO extends DynamicVO {
	BigDecimal getCODCID();
	String getRETEMINSS();
	String getRETEMISS();
}
