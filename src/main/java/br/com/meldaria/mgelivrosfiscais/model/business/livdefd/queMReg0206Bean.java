/*
 * Carries two strings and a BigDecimal CHAVE through getters and setters, with defaults set at the
 * field declarations instead of in a constructor, so the implicit no-argument constructor yields
 * empty strings and zero.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0206Bean  extends BaseObject {
	private String reg = "";
	private String codComb = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;
	public void setReg(String reg) {
		this.reg = reg;
	}
	public String getReg() {
		return reg;
	}
	public void setCodComb(String codComb) {
		this.codComb = codComb;
	}
	public String getCodComb() {
		return codComb;
	}
	public void setChave(BigDecimal chave) {
		CHAVE = chave;
	}
	public BigDecimal getChave() {
		return CHAVE;
	}

}
