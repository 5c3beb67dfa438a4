/*
 * Holds a partner code and an establishment code as long values, each read and written through its
 * own getter and setter.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class CliParc0150Bean extends BaseObject {
	private long codParc;
	private long codEstabelecimento;

	/**
	 * Both codes start at 0, matching Java's long default.
	 */
	public CliParc0150Bean() {
		super();
		this.codParc = 0;
		this.codEstabelecimento = 0;
	}

	public void setCodParc(long codParc) {
		this.codParc = codParc;
	}

	public long getCodParc() {
		return codParc;
	}

	public void setCodEstabelecimento(long codEstabelecimento) {
		this.codEstabelecimento = codEstabelecimento;
	}

	public long getCodEstabelecimento() {
		return codEstabelecimento;
	}

}
