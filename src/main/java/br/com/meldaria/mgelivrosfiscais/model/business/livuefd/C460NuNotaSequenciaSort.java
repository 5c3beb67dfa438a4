/*
 * Orders CliRegC460Bean values by nunota, then by sequencia when nunota ties, each in its natural
 * order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.util.Comparator;

public class C460NuNotaSequenciaSort implements Comparator<CliRegC460Bean> {

	@Override
	public int compare(CliRegC460Bean o1, CliRegC460Bean o2) {
		int result = o1.getNunota().compareTo(o2.getNunota());
		if (result != 0) {
			return result;
		}
		return o1.getSequencia().compareTo(o2.getSequencia());
	}

}
