/*
 * Holds a C172-tagged record with BigDecimal fields vlBcIssqn, aliqIssqn, vlIssqn and chave, long
 * fields nunota, sequencia and numItem, and a text reg. Setters store values unchanged, so vlIssqn
 * is not derived here from vlBcIssqn and aliqIssqn; a caller must set all three.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC172Bean extends BaseObject{

    private String reg;
	private BigDecimal vlBcIssqn;
	private BigDecimal aliqIssqn;
	private BigDecimal vlIssqn;
	private BigDecimal chave;
	/**
	 * The three longs read 0 until set, while the BigDecimal fields read null, so an unset chave
	 * looks different from an unset nunota.
	 */
	private long nunota;
	private long sequencia;
    private long numItem;
    
	public String getReg() {
		return reg;
	}
	public void setReg(String reg) {
		this.reg = reg;
	}
	public BigDecimal getVlBcIssqn() {
		return vlBcIssqn;
	}
	public void setVlBcIssqn(BigDecimal vlBcIssqn) {
		this.vlBcIssqn = vlBcIssqn;
	}
	
	public BigDecimal getVlIssqn() {
		return vlIssqn;
	}
	public void setVlIssqn(BigDecimal vlIssqn) {
		this.vlIssqn = vlIssqn;
	}
	
	public BigDecimal getChave() {
		return chave;
	}
	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}
	public long getNunota() {
		return nunota;
	}
	public void setNunota(long nunota) {
		this.nunota = nunota;
	}
	public long getSequencia() {
		return sequencia;
	}
	public void setSequencia(long sequencia) {
		this.sequencia = sequencia;
	}
	public void setAliqIssqn(BigDecimal aliqIssqn) {
		this.aliqIssqn = aliqIssqn;
	}
	public BigDecimal getAliqIssqn() {
		return aliqIssqn;
	}
	public void setNumItem(long numItem) {
		this.numItem = numItem;
	}
	public long getNumItem() {
		return numItem;
	}
	
}
