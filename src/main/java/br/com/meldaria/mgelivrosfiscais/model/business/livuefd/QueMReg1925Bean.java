package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One 1925 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMReg1925Bean extends BaseObject {

	private String reg;
	private String codInfAdic;
	private BigDecimal vlInfAdic;
	private String descrComplAj;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getCodInfAdic() {
		return codInfAdic;
	}

	public void setCodInfAdic(String codInfAdic) {
		this.codInfAdic = codInfAdic;
	}

	public BigDecimal getVlInfAdic() {
		return vlInfAdic;
	}

	public void setVlInfAdic(BigDecimal vlInfAdic) {
		this.vlInfAdic = vlInfAdic;
	}

	public String getDescrComplAj() {
		return descrComplAj;
	}

	public void setDescrComplAj(String descrComplAj) {
		this.descrComplAj = descrComplAj;
	}
}
