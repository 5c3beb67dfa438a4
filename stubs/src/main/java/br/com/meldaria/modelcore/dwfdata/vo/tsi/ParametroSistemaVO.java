// Stands in for the ERP platform's class: typed view of a system parameter (entity ParametroSistema); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface ParametroSistemaVO extends DynamicVO {
	BigDecimal getINTEIRO();
	String getLOGICO();
	BigDecimal getNUMDEC();
	String getTEXTO();
}
