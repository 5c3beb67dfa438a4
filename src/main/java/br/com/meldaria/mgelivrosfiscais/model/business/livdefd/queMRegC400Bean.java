package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register C400: a fiscal printer (ECF). The machine code set as its key is kept in CODMAQ, which
 * is written only while CODMAQVisible is true.
 */
public class queMRegC400Bean extends BaseObject {

	private String reg = "";
	private String codMod = "";
	private String ecfMod = "";
	private String ecfFab = "";
	private long ecfCx;
	private BigDecimal CODMAQ = BigDecimal.ZERO;
	private boolean CODMAQVisible = true;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public void setEcfMod(String ecfMod) {
		this.ecfMod = ecfMod;
	}

	public void setEcfFab(String ecfFab) {
		this.ecfFab = ecfFab;
	}

	public void setEcfCx(long ecfCx) {
		this.ecfCx = ecfCx;
	}

	public void setChave(BigDecimal chave) {
		this.CODMAQ = chave;
	}

	/** The machine code, the key of the C405 of this printer. */
	public long getCodMaq() {
		return this.CODMAQ == null ? 0L : this.CODMAQ.longValue();
	}

	public void setCODMAQVisible(boolean visible) {
		this.CODMAQVisible = visible;
	}
}
