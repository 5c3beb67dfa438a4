// Stands in for the ERP database's procedures that the duplicates process calls (STP_UDUPL_LIV); the H2
// alias to this method is declared with the DDL. Written from its caller, working on the rows in the database.
package br.com.meldaria.erpdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class MiscProcedures {

	/**
	 * STP_UDUPL_LIV(DTINI, DTFIN): numbers the duplicates of the period. Each receivable title (TGFFIN,
	 * RECDESP 1) negotiated from DTINI to DTFIN, of a note the book holds as an exit (TGFLIV, ENTSAI "S"),
	 * that has no duplicate number yet gets the next number of its company, after the highest one the
	 * company already has, in order of date, note and title.
	 */
	public static void udplLiv(Connection conn, Date dtIni, Date dtFin) throws SQLException {
		Map<BigDecimal, Long> ultimo = new HashMap<>();
		try (PreparedStatement sel = conn.prepareStatement("SELECT FIN.NUFIN, FIN.CODEMP FROM TGFFIN FIN"
				+ " WHERE FIN.RECDESP = 1 AND FIN.NUM_DUPLICATA IS NULL AND FIN.DTNEG BETWEEN ? AND ?"
				+ " AND EXISTS (SELECT 1 FROM TGFLIV LIV WHERE LIV.NUNOTA = FIN.NUNOTA AND LIV.ENTSAI = 'S')"
				+ " ORDER BY FIN.DTNEG, FIN.NUNOTA, FIN.NUFIN");
				PreparedStatement max = conn.prepareStatement("SELECT NVL(MAX(NUM_DUPLICATA), 0) FROM TGFFIN WHERE CODEMP = ?");
				PreparedStatement upd = conn.prepareStatement("UPDATE TGFFIN SET NUM_DUPLICATA = ? WHERE NUFIN = ?")) {
			sel.setDate(1, dtIni);
			sel.setDate(2, dtFin);
			try (ResultSet rs = sel.executeQuery()) {
				while (rs.next()) {
					BigDecimal codEmp = rs.getBigDecimal("CODEMP");
					Long numero = ultimo.get(codEmp);
					if (numero == null) {
						max.setBigDecimal(1, codEmp);
						try (ResultSet rsMax = max.executeQuery()) {
							rsMax.next();
							numero = rsMax.getLong(1);
						}
					}
					ultimo.put(codEmp, ++numero);
					upd.setLong(1, numero);
					upd.setBigDecimal(2, rs.getBigDecimal("NUFIN"));
					upd.executeUpdate();
				}
			}
		}
	}
}
