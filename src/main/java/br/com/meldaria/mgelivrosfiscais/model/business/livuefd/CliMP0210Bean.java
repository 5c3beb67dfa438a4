/*
 * Plain mutable bean with codProd and codMP longs, a produtoNfe string and three BigDecimal
 * quantities, each exposed through a getter and setter. It defines no equals, hashCode or ordering
 * of its own, so any such behavior comes from BaseObject. The longs default to 0 and the other
 * fields to null until set.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliMP0210Bean extends BaseObject {

	private long codProd;
	private long codMP;
	private String produtoNfe;
	private BigDecimal qtdComp;
	private BigDecimal qtdGasta;
	private BigDecimal qtdProd;

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}

	public long getCodMP() {
		return codMP;
	}

	public void setCodMP(long codMP) {
		this.codMP = codMP;
	}

	public String getProdutoNfe() {
		return produtoNfe;
	}

	public void setProdutoNfe(String produtoNfe) {
		this.produtoNfe = produtoNfe;
	}

	public BigDecimal getQtdComp() {
		return qtdComp;
	}

	public void setQtdComp(BigDecimal qtdComp) {
		this.qtdComp = qtdComp;
	}

	public BigDecimal getQtdGasta() {
		return qtdGasta;
	}

	public void setQtdGasta(BigDecimal qtdGasta) {
		this.qtdGasta = qtdGasta;
	}

	public BigDecimal getQtdProd() {
		return qtdProd;
	}

	public void setQtdProd(BigDecimal qtdProd) {
		this.qtdProd = qtdProd;
	}
}
