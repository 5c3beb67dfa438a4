// Stands in for the ERP platform's class: typed view of a note item (entity ItemNota); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface ItemNotaVO extends DynamicVO {
	void setALIQICMS(BigDecimal value);
	void setALIQIPI(BigDecimal value);
	void setBASEICMS(BigDecimal value);
	void setBASEIPI(BigDecimal value);
	void setBASESUBSTIT(BigDecimal value);
	void setCODCFO(BigDecimal value);
	void setCODTRIB(BigDecimal value);
	void setVLRDESC(BigDecimal value);
	void setVLRICMS(BigDecimal value);
	void setVLRIPI(BigDecimal value);
	void setVLRSUBST(BigDecimal value);
}
