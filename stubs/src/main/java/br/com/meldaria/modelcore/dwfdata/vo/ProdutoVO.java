// Stands in for the ERP platform's class: typed view of a product (entity Produto); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface ProdutoVO extends DynamicVO {
	String getDESCRPROD();
	String getREFERENCIA();
}
