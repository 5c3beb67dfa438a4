/*
 * Orders CliRegC460Bean values by cod_tot_par in its natural order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.util.Comparator;

public class C460CodTotParSort implements Comparator<CliRegC460Bean> {

	@Override
	public int compare(CliRegC460Bean o1, CliRegC460Bean o2) {
		return o1.getCod_tot_par().compareTo(o2.getCod_tot_par());
	}

}
