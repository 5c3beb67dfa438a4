/*
 * Mutable bean with codProd, produtoNfe, unidInv, descrItem and tipoItem. equals, hashCode and
 * compareTo all depend on produtoNfe alone, so beans with the same produtoNfe are equal and sort
 * together even when codProd or the other fields differ. Ordering follows natural string order,
 * with null first.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class CliProd0200Bean extends BaseObject implements Comparable<CliProd0200Bean> {

	private long codProd;
	private String produtoNfe;
	private String unidInv;
	private String descrItem;
	private long tipoItem;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only produtoNfe feeds the hash, matching equals; a null produtoNfe gives 31.
		result = prime * result + ((produtoNfe == null) ? 0 : produtoNfe.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CliProd0200Bean other = (CliProd0200Bean) obj;
		if (produtoNfe == null) {
			if (other.produtoNfe != null)
				return false;
		} else if (!produtoNfe.equals(other.produtoNfe))
			return false;
		return true;
	}

	public long getCodProd() {
		return codProd;
	}

	public void setCodProd(long codProd) {
		this.codProd = codProd;
	}

	public String getProdutoNfe() {
		return produtoNfe;
	}

	public void setProdutoNfe(String produtoNfe) {
		this.produtoNfe = produtoNfe;
	}

	public String getUnidInv() {
		return unidInv;
	}

	public void setUnidInv(String unidInv) {
		this.unidInv = unidInv;
	}

	public String getDescrItem() {
		return descrItem;
	}

	public void setDescrItem(String descrItem) {
		this.descrItem = descrItem;
	}

	public long getTipoItem() {
		return tipoItem;
	}

	public void setTipoItem(long tipoItem) {
		this.tipoItem = tipoItem;
	}

	@Override
	public int compareTo(CliProd0200Bean o) {
		// String order compares characters, not numbers: "A10" sorts before "A2".
		if (produtoNfe != null) {
			if (o.produtoNfe != null) {
				return produtoNfe.compareTo(o.produtoNfe);
			} else {
				return 1;
			}
		} else {
			if (o.produtoNfe != null) {
				return -1;
			}
		}
		// Reached only when both produtoNfe values are null, which counts as equal.
		return 0;
	}

}
