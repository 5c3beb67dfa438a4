// Stands in for the ERP platform's class: typed view of a product group (entity GrupoProduto); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface GrupoProdutoVO extends DynamicVO {
	BigDecimal getCODGRUPOPROD();
}
