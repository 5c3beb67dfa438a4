/*
 * Carries one BigDecimal account code. With no constructor declared, it starts null until
 * setCodCtaCtb is called.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class cliContasC500Bean extends BaseObject{
	private BigDecimal codCtaCtb;

	public BigDecimal getCodCtaCtb() {
		return codCtaCtb;
	}

	public void setCodCtaCtb(BigDecimal codCtaCtb) {
		this.codCtaCtb = codCtaCtb;
	}
}
