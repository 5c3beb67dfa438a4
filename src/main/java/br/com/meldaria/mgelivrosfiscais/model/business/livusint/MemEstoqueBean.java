/*
 * Holds a stock quantity for one company and product pair as three BigDecimal fields. Each field
 * is initialised to zero, so an untouched bean reads as zero stock for company zero and product
 * zero. The setters replace the values without checks.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import java.math.BigDecimal;

public class MemEstoqueBean {
	private BigDecimal codEmpresa = BigDecimal.ZERO;
	private BigDecimal codProduto = BigDecimal.ZERO;
	private BigDecimal qtdEstoque = BigDecimal.ZERO;
	
	public void setCodEmpresa(BigDecimal codEmpresa) {
		this.codEmpresa = codEmpresa;
	}
	
	public BigDecimal getCodEmpresa() {
		return codEmpresa;
	}

	
	public void setCodProduto(BigDecimal codProduto) {
		this.codProduto = codProduto;
	}
	
	public BigDecimal getCodProduto() {
		return codProduto;
	}
	
	public void setQtdEstoque(BigDecimal qtdEstoque) {
		this.qtdEstoque = qtdEstoque;
	}
	
	public BigDecimal getQtdEstoque() {
		return qtdEstoque;
	}
}
