/*
 * Holds a reg string, a decimal vlFcp and an indFo string through plain getters and setters. All
 * three start null, and nothing validates or converts them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegD520Bean extends BaseObject{

	private String reg;
	private BigDecimal vlFcp;
	private String indFo;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlFcp() {
		return vlFcp;
	}

	public void setVlFcp(BigDecimal vlFcp) {
		this.vlFcp = vlFcp;
	}

	public String getIndFo() {
		return indFo;
	}

	public void setIndFo(String indFo) {
		this.indFo = indFo;
	}
	
	
	
}
