// Stands in for the ERP platform's class: typed view of an operation type version (entity TipoOperacao); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface TipoOperacaoVO extends DynamicVO {
	String getCALCICMS();
	BigDecimal getCODCFPS();
	String getTEMISS();
}
