/*
 * Holds one fiscal coupon header and its items, keeping a running sum of item totals as each item
 * is added. distribuirDescontoTotal then spreads the header discount over the items in proportion
 * to their totals, puts the rounding remainder on the largest item, and computes each item's tax
 * base and value. All items must be added before distributing, because every share is divided by
 * that running sum.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.infocf;

import br.com.meldaria.mgelivrosfiscais.model.constants.SituacaoTributaria;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class InfoCF {
	List<ItemCF> itemCF = new ArrayList<ItemCF>();
	public BigDecimal fNumero = BigDecimal.ZERO;
	public Timestamp fDataEmissao = new Timestamp(0);
	/**
	 * Sum of item valorTotal taken at add time; it is not updated when distribution later lowers
	 * the item totals.
	 */
	private BigDecimal fValorTotalItens = BigDecimal.ZERO;
	public String fSerieECF = "";
	public BigDecimal fValorTotal = BigDecimal.ZERO;
	public BigDecimal fDescontoTotal = BigDecimal.ZERO;
	public String fModeloDocumento = "";

	public void add(ItemCF itemCF) {
		fValorTotalItens = fValorTotalItens.add(itemCF.valorTotal);
		this.itemCF.add(itemCF);
	}

	public int count() {
		return itemCF.size();
	}

	public ItemCF get(int index) {
		return itemCF.get(index);
	}

	/**
	 * Each item's share is discount × item total / item sum, rounded to 2 places; for example, a
	 * discount of 1.00 over items of 1.00 and 3.00 gives shares of 0.25 and 0.75 and new totals of
	 * 0.75 and 2.25.
	 */
	public void distribuirDescontoTotal() {
		if (BigDecimal.ZERO.compareTo(fDescontoTotal) == 0) {
			for (int i = 0; i < count(); i++) {
				calcularImposto(get(i));
			}
		} else {
			// The residue starts at the full discount and loses each rounded share, so it ends as
			// the cent difference left by rounding; a zero item sum makes the division throw, and
			// that share is skipped.
			BigDecimal expValorResiduo = fDescontoTotal;
			BigDecimal expValorMaior = BigDecimal.ZERO;
			int expI_Maior = 0;
			for (int i = 0; i < count(); i++) {
				try {
					expValorResiduo = expValorResiduo.subtract(BigDecimalUtil
							.getRounded(
									fDescontoTotal.multiply(get(i).valorTotal
											.divide(fValorTotalItens, MathContext.DECIMAL128)), 2));
				} catch (Exception e) {
				}
				// A strict comparison keeps the first item on ties; with an empty list the index
				// stays 0 and the later get fails.
				if (get(i).valorTotal.compareTo(expValorMaior) > 0) {
					expValorMaior = get(i).valorTotal;
					expI_Maior = i;
				}
			}
			for (int i = 0; i < count(); i++) {
				try {
					get(i).valorTotal = get(i).valorTotal
							.subtract(BigDecimalUtil
									.getRounded(
											fDescontoTotal
													.multiply(get(i).valorTotal
															.divide(fValorTotalItens, MathContext.DECIMAL128)),
											2));
				} catch (Exception e) {
				}
				calcularImposto(get(i));
			}
			get(expI_Maior).valorTotal = get(expI_Maior).valorTotal
					.subtract(expValorResiduo);
			// The largest item's tax is computed again because its total changed after the loop.
			calcularImposto(get(expI_Maior));
		}
	}

	/**
	 * Substitution, exempt and non-taxed items get zero base and tax; otherwise base = total and
	 * tax = base × rate / 100 rounded to 2 through double arithmetic, e.g. 10.00 at 18 gives 1.80.
	 */
	private void calcularImposto(ItemCF itemCF) {
		if ((itemCF.situacaoTributaria == SituacaoTributaria.stSubstituicao)
				|| (itemCF.situacaoTributaria == SituacaoTributaria.stIsento)
				|| (itemCF.situacaoTributaria == SituacaoTributaria.stNaoTributado)) {
			itemCF.baseImposto = new BigDecimal(0);
			itemCF.valorImposto = new BigDecimal(0);
		} else {
			itemCF.baseImposto = itemCF.valorTotal;
			itemCF.valorImposto = BigDecimalUtil.getRounded( itemCF.baseImposto.doubleValue() * itemCF.aliquota.doubleValue() / 100, 2);
		}
	}
}
