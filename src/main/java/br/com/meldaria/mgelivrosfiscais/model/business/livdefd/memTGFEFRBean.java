/*
 * Holds three string values behind plain getters and setters on BaseObject, with no logic between
 * them; the constructor starts each at an empty string, so an untouched instance returns no nulls.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class memTGFEFRBean extends BaseObject {

	private String GERARENTRADA;
	
	private String GERARSAIDA;
	
	private String REGISTRO;

	public void setREGISTRO(String rEGISTRO) {
		REGISTRO = rEGISTRO;
	}

	public String getREGISTRO() {
		return REGISTRO;
	}
	
	public memTGFEFRBean() {
		super();
		GERARENTRADA = "";
		GERARSAIDA = "";
		REGISTRO = "";
	}

	public void setGERARENTRADA(String gERARENTRADA) {
		GERARENTRADA = gERARENTRADA;
	}

	public String getGERARENTRADA() {
		return GERARENTRADA;
	}

	public void setGERARSAIDA(String gERARSAIDA) {
		GERARSAIDA = gERARSAIDA;
	}

	public String getGERARSAIDA() {
		return GERARSAIDA;
	}
}
