// Stands in for the ERP platform's class: NF-e helpers of the sales module.
package br.com.meldaria.modelcore.comercial;

public class ComercialNFEUtils {
	/**
	 * The system version as the fiscal layouts take it: its leading digits and dots (e.g. "4.2.10b" gives
	 * "4.2.10"), at most 20 characters.
	 */
	public static String modificaStrVersao(String versao) {
		String result = versao.trim().replaceFirst("^([0-9.]*).*$", "$1").replaceAll("\\.+$", "");
		return result.length() > 20 ? result.substring(0, 20) : result;
	}
}
