/*
 * Pairs a product code with a PRODUTONFE string and orders beans by that string alone.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import java.math.BigDecimal;

public class MemCliProdBean implements Comparable<MemCliProdBean> {
	private BigDecimal CODPROD = BigDecimal.ZERO;
	private String PRODUTONFE = "";
	
	public void setCODPROD(BigDecimal cODPROD) {
		this.CODPROD = cODPROD;
	}
	public BigDecimal getCODPROD() {
		return this.CODPROD;
	}
	
	public void setPRODUTONFE(String pRODUTONFE) {
		this.PRODUTONFE = pRODUTONFE;
	}

	public String getPRODUTONFE() {
		return PRODUTONFE;
	}
	@Override
	public int compareTo(MemCliProdBean o) {
		int result = 0;
		
		// Only PRODUTONFE decides the order, compared lexicographically by String.compareTo. Beans
		// with different CODPROD but equal PRODUTONFE return 0, so a sorted set or map keeps just
		// one of them. A null PRODUTONFE stored through the setter makes this call throw
		// NullPointerException.
		result = getPRODUTONFE().compareTo(o.getPRODUTONFE());
		if (result != 0)
			return result;
		
		return 0;
	}
	
	
}
