/*
 * Orders InternalKeyLine entries whose record prefix starts one character into the key. For non-R
 * keys it compares the padded key body from index 4 first and appends the M, A, D, I, R rank last,
 * so lines with the same body sit next to each other in rank order.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdtsin;

import com.meldaria.util.StringUtils;

import java.util.Comparator;

public class ComparadorRegistro60MADI implements Comparator<InternalKeyLine> {

	@Override
	public int compare(InternalKeyLine reg1, InternalKeyLine reg2) {
		String s1 = StringUtils.pad(StringUtils.copy(reg1.chave, 4, 28), 28) + getOrdem(reg1.chave);
		String s2 = StringUtils.pad(StringUtils.copy(reg2.chave, 4, 28), 28) + getOrdem(reg2.chave);

		String subTipo = StringUtils.copy(reg1.chave, 3, 1);
		// For a key whose subtype at index 3 is R, the sort text is replaced by a padded
		// 30-character span from index 1, prefix included.
		if (subTipo.equals("R")) {
			s1 = StringUtils.pad(StringUtils.copy(reg1.chave, 1, 30), 30);
		}
		subTipo = StringUtils.copy(reg2.chave, 3, 1);
		if (subTipo.equals("R")) {
			s2 = StringUtils.pad(StringUtils.copy(reg2.chave, 1, 30), 30);
		}

		return s1.compareTo(s2);
	}

	private String getOrdem(String chave) {
		// Reads the prefix starting at index 1, one position later than in ComparadorRegistro60.
		chave = StringUtils.copy(chave, 1, 3);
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
		// Unknown prefixes give "-1", which sorts before the digit ranks.
		return "-1";
	}
}
