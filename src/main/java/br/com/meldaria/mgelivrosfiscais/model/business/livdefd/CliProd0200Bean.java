/*
 * Holds a product row with a numeric product code, a produtoNfe text and an establishment code,
 * and orders rows by produtoNfe alone.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class CliProd0200Bean extends BaseObject implements Comparable<CliProd0200Bean> {
	private BigDecimal codProd;
	private String produtoNfe;
	private BigDecimal codEstabelecimento;

	public CliProd0200Bean() {
		super();
		this.codProd = BigDecimal.ZERO;
		this.produtoNfe = "";
		this.codEstabelecimento = BigDecimal.ZERO;
	}

	public void setCodProd(BigDecimal codProd) {
		this.codProd = codProd;
	}

	public BigDecimal getCodProd() {
		return codProd;
	}

	public void setProdutoNfe(String produtoNfe) {
		this.produtoNfe = produtoNfe;
	}

	public String getProdutoNfe() {
		return produtoNfe;
	}

	public void setCodEstabelecimento(BigDecimal codEstabelecimento) {
		this.codEstabelecimento = codEstabelecimento;
	}

	public BigDecimal getCodEstabelecimento() {
		return codEstabelecimento;
	}

	/**
	 * A null produtoNfe sorts first, and codProd and codEstabelecimento are ignored, so two rows
	 * with the same text compare equal. Text is compared by character, so "A10" sorts before "A2".
	 */
	public int compareTo(CliProd0200Bean o) {
		if (this.produtoNfe != null) {
			if (o.produtoNfe != null)
				return this.produtoNfe.compareTo(o.produtoNfe);
			else {
				return 1;
			}
		}
		if (o.produtoNfe != null) {
			return -1;
		}
		return 0;
	}
}
