// Stands in for the ERP platform's class: typed view of a company's financial preferences (entity EmpresaFinanceiro); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface EmpresaFinanceiroVO extends DynamicVO {
	BigDecimal getCODEMP();
}
