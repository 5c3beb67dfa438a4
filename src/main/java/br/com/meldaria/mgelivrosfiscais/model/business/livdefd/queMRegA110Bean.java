/*
 * Holds one record of a register code, an information code and complementary text, plus a
 * BigDecimal CHAVE, through plain accessors. The uppercase REG and CHAVE fields are reached as the
 * properties "reg" and "chave" through getReg/getChave and their setters.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMRegA110Bean extends BaseObject {

	private String REG = "";
	private String codInf = "";
	private String txtCompl = "";
	private BigDecimal CHAVE = BigDecimal.ZERO;

	public void setReg( String REG ) {
		this.REG = REG;
	}

	public String getReg() {
		return this.REG;
	}

	public void setCodInf( String codInf ) {
		this.codInf = codInf;
	}

	public String getCodInf() {
		return this.codInf;
	}

	public void setTxtCompl( String txtCompl ) {
		this.txtCompl = txtCompl;
	}

	public String getTxtCompl() {
		return this.txtCompl;
	}

	public void setChave( BigDecimal CHAVE ) {
		this.CHAVE = CHAVE;
	}

	public BigDecimal getChave() {
		return this.CHAVE;
	}

}
