// Stands in for the ERP database's procedures and functions that the SINTEGRA part calls (H2 aliases).
package br.com.meldaria.erpdb;

import java.sql.Timestamp;
import java.time.LocalDateTime;

public class SintegraProcedures {
	/**
	 * ONLYDATE(d): the date d at midnight, so two moments of one day compare equal; null stays null.
	 */
	public static Timestamp onlyDate(Timestamp d) {
		if (d == null) {
			return null;
		}
		LocalDateTime day = d.toLocalDateTime().toLocalDate().atStartOfDay();
		return Timestamp.valueOf(day);
	}
}
