/*
 * Orders CliMRegC490Bean values by vlIcms alone, in BigDecimal numeric order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.util.Comparator;

public class C490VlIcmsSort implements Comparator<CliMRegC490Bean> {

	@Override
	public int compare(CliMRegC490Bean o1, CliMRegC490Bean o2) {
		return o1.getVlIcms().compareTo(o2.getVlIcms());
	}
}
