/*
 * Orders InternalKeyLine entries by the three-character prefix of their key, ranking 60M, 60A,
 * 60D, 60I and 60R in that order. Ties are broken by comparing a rearranged key.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdtsin;

import com.meldaria.util.StringUtils;

import java.util.Comparator;

public class ComparadorRegistro60 implements Comparator<InternalKeyLine> {

	@Override
	public int compare(InternalKeyLine reg1, InternalKeyLine reg2) {
		int result;
		String s1 = getOrdem(reg1.chave);
		String s2 = getOrdem(reg2.chave);
		result = s1.compareTo(s2);
		// Equal ranks for known prefixes mean equal prefixes. R keys are compared whole. Other
		// keys compare the copied span starting at index 3 first, with the prefix appended last.
		if (result == 0) {
			String subTipo = StringUtils.copy(reg1.chave, 2, 1);
			if (subTipo.equals("R")) {
				result = reg1.chave.compareTo(reg2.chave);
			} else {
				s1 = StringUtils.copy(reg1.chave, 3, 28) + StringUtils.copy(reg1.chave, 0, 3);
				s2 = StringUtils.copy(reg2.chave, 3, 28) + StringUtils.copy(reg2.chave, 0, 3);
				result = s1.compareTo(s2);
			}
		}
		return result;
	}

	private String getOrdem(String chave) {
		chave = StringUtils.copy(chave, 0, 3);
		if (chave.equals("60M")) {
			return "1";
		} else if (chave.equals("60A")) {
			return "2";
		} else if (chave.equals("60D")) {
			return "3";
		} else if (chave.equals("60I")) {
			return "4";
		} else if (chave.equals("60R")) {
			return "5";
		}
		// Any other prefix yields "-1". Because '-' sorts before digits, such keys come before
		// every listed prefix.
		return "-1";
	}

}
