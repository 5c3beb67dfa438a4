// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

/** Names of the ERP's EFD-Reinf tables and columns. */
public class ReinfUtils {

	private static final Map<String, String> TABLES = new HashMap<String, String>();

	static {
		TABLES.put("R1000", "TRIINC");
		TABLES.put("R1070", "TRIPRO");
		TABLES.put("R2010", "TRISTO");
		TABLES.put("R2020", "TRISPR");
		TABLES.put("R2050", "TRICPR");
		TABLES.put("R2060", "TRICRB");
		TABLES.put("R2098", "TRIREP");
		TABLES.put("R2099", "TRIFEP");
	}

	/** The table holding the event's rows; an unknown event throws. */
	public static String getTableNameFromEventName(String event) {
		String table = TABLES.get(event);
		if (table == null) {
			throw new IllegalArgumentException("Evento Reinf desconhecido: " + event);
		}
		return table;
	}

	/** The company column with the current reference: environment 1 (production) or any other (restricted production). */
	public static String getNomeColunaReferenciaPeloAmbiente(String tipoAmbiente) {
		return "1".equals(StringUtils.trim(tipoAmbiente)) ? "DTREF_REINF_PRODUCAO" : "DTREF_REINF_HOMOLOGACAO";
	}
}
