// Stands in for the ERP platform's class: typed view of a message in the e-mail queue (entity MSDFilaMensagem); the entity facade serves it over the record's columns.
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface MSDFilaMensagemVO extends DynamicVO {
	void setASSUNTO(String value);
	void setCODCON(BigDecimal value);
	void setCODMSG(BigDecimal value);
	void setEMAIL(String value);
	void setMAXTENTENVIO(BigDecimal value);
	void setMENSAGEM(char[] value);
	void setSTATUS(String value);
	void setTIPOENVIO(String value);
}
