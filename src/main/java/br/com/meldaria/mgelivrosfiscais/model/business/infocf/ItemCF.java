/*
 * Holds one item's data as public mutable fields with no behaviour. Every number starts at zero,
 * every string starts empty and the tax situation starts as stIsento, so a fresh instance holds no
 * nulls.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.infocf;

import br.com.meldaria.mgelivrosfiscais.model.constants.SituacaoTributaria;

import java.math.BigDecimal;

public class ItemCF {
	public BigDecimal codigo = new BigDecimal(0);
	public String volume = "";
	public String descricao = "";
	public BigDecimal quantidade = new BigDecimal(0);
	public BigDecimal valorUnitario = new BigDecimal(0);
	public int decimaisValorUnitario = 0;
	public BigDecimal aliquota = new BigDecimal(0);
	public SituacaoTributaria situacaoTributaria = SituacaoTributaria.stIsento;
	public BigDecimal desconto = new BigDecimal(0);
	public BigDecimal baseImposto = new BigDecimal(0);
	public BigDecimal valorTotal = new BigDecimal(0);
	public BigDecimal valorImposto = new BigDecimal(0);
	public String produtoNFE = "";
}
