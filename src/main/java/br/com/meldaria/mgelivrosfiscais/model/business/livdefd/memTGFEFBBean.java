/*
 * Holds a single BLOCO string, which the constructor starts empty rather than null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class memTGFEFBBean extends BaseObject {
	private String BLOCO;

	public memTGFEFBBean() {
		super();
		this.BLOCO = "";
	}

	public void setBLOCO(String bLOCO) {
		this.BLOCO = bLOCO;
	}

	public String getBLOCO() {
		return this.BLOCO;
	}
}
