// Stands in for the ERP database's procedures (STP_...) that the fiscal core calls; H2 aliases to these
// methods are declared with the DDL. Written from their callers, working on the rows in the database.
package br.com.meldaria.erpdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The callers use {call NAME(?,...)} with OUT parameters; H2 reads an OUT parameter from the column of the
 * same position in the result the function returns, so those procedures return one row with a column per
 * parameter (IN values echoed, OUT values filled).
 */
public class CoreProcedures {

	/** STP_DATAHORA: the database's current date and time. */
	public static Timestamp dataHora() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * STP_END_ICMS(CODPARC, CODEMP, OUT CODCID, OUT CODUF): the city (and its UF) of the address used for
	 * ICMS: the partner's, or the company's when no partner is given.
	 */
	public static ResultSet endIcms(Connection conn, BigDecimal codParc, BigDecimal codEmp, Long codCid, Long codUf) throws SQLException {
		SimpleResultSet rs = columns("P_CODPARC", Types.NUMERIC, "P_CODEMP", Types.NUMERIC, "P_CODCID", Types.BIGINT, "P_CODUF", Types.BIGINT);
		if (isColumnList(conn))
			return rs;
		BigDecimal cid = isZero(codParc) ? number(conn, "SELECT CODCID FROM TSIEMP WHERE CODEMP = ?", codEmp)
				: number(conn, "SELECT CODCID FROM TGFPAR WHERE CODPARC = ?", codParc);
		BigDecimal uf = number(conn, "SELECT UF FROM TSICID WHERE CODCID = ?", cid);
		rs.addRow(codParc, codEmp, cid == null ? null : cid.longValue(), uf == null ? null : uf.longValue());
		return rs;
	}

	/**
	 * STP_UF_ORIG_DEST(TIPMOV, CODEMP, CODEMPNEGOC, CODPARC, OUT UFORIG, OUT UFDEST): the states of origin
	 * and destination. The other side is the partner, or for a transfer ("T") the negotiating company;
	 * purchases ("C", "O", "E") come from the other side to the company, every other move goes the other way.
	 */
	public static ResultSet ufOrigDest(Connection conn, String tipMov, BigDecimal codEmp, BigDecimal codEmpNeg, BigDecimal codParc, String ufOrig, String ufDest) throws SQLException {
		SimpleResultSet rs = columns("P_TIPMOV", Types.VARCHAR, "P_CODEMP", Types.NUMERIC, "P_CODEMPNEGOC", Types.NUMERIC, "P_CODPARC", Types.NUMERIC, "P_UFORIG", Types.VARCHAR, "P_UFDEST", Types.VARCHAR);
		if (isColumnList(conn))
			return rs;
		String ufEmp = ufEmpresa(conn, codEmp);
		String ufOutro = "T".equals(tipMov) ? ufEmpresa(conn, codEmpNeg)
				: text(conn, "SELECT UFS.UF FROM TGFPAR PAR JOIN TSICID CID ON CID.CODCID = PAR.CODCID JOIN TSIUFS UFS ON UFS.CODUF = CID.UF WHERE PAR.CODPARC = ?", codParc);
		boolean entrada = "C".equals(tipMov) || "O".equals(tipMov) || "E".equals(tipMov);
		rs.addRow(tipMov, codEmp, codEmpNeg, codParc, entrada ? ufOutro : ufEmp, entrada ? ufEmp : ufOutro);
		return rs;
	}

	/** STP_OBTEM_PRECO2(NUTAB, CODPROD, DTVIGOR): the product's price with no local or control. */
	public static BigDecimal obtemPreco2(Connection conn, BigDecimal nuTab, BigDecimal codProd, Timestamp dtVigor) throws SQLException {
		return obtemPreco3(conn, nuTab, codProd, BigDecimal.ZERO, " ", dtVigor);
	}

	/**
	 * STP_OBTEM_PRECO3(NUTAB, CODPROD, CODLOCAL, CONTROLE, DTVIGOR): the product's price in the version of
	 * the price table (same CODTAB as NUTAB) in force on DTVIGOR, for that local and control.
	 */
	public static BigDecimal obtemPreco3(Connection conn, BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp dtVigor) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("SELECT EXC.VLRVENDA FROM TGFTAB TAB JOIN TGFTAB VIG ON VIG.CODTAB = TAB.CODTAB"
				+ " JOIN TGFEXC EXC ON EXC.NUTAB = VIG.NUTAB WHERE TAB.NUTAB = ? AND VIG.DTVIGOR <= ? AND EXC.CODPROD = ?"
				+ " AND NVL(EXC.CODLOCAL, 0) = ? AND NVL(EXC.CONTROLE, ' ') = ? ORDER BY VIG.DTVIGOR DESC")) {
			ps.setBigDecimal(1, nuTab);
			ps.setTimestamp(2, dtVigor);
			ps.setBigDecimal(3, codProd);
			ps.setBigDecimal(4, codLocal == null ? BigDecimal.ZERO : codLocal);
			ps.setString(5, controle == null || controle.isEmpty() ? " " : controle);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getBigDecimal(1) : BigDecimal.ZERO;
			}
		}
	}

	private static String ufEmpresa(Connection conn, BigDecimal codEmp) throws SQLException {
		return text(conn, "SELECT UFS.UF FROM TSIEMP EMP JOIN TSICID CID ON CID.CODCID = EMP.CODCID JOIN TSIUFS UFS ON UFS.CODUF = CID.UF WHERE EMP.CODEMP = ?", codEmp);
	}

	private static SimpleResultSet columns(Object... nameType) {
		SimpleResultSet rs = new SimpleResultSet();
		for (int i = 0; i < nameType.length; i += 2) {
			int type = (Integer) nameType[i + 1];
			rs.addColumn((String) nameType[i], type, type == Types.NUMERIC ? 38 : type == Types.BIGINT ? 19 : 100, type == Types.NUMERIC ? 10 : 0);
		}
		return rs;
	}

	/** H2 calls a function that returns a result once with this connection, only to learn its columns. */
	private static boolean isColumnList(Connection conn) throws SQLException {
		return conn.getMetaData().getURL().equals("jdbc:columnlist:connection");
	}

	private static boolean isZero(BigDecimal value) {
		return value == null || value.signum() == 0;
	}

	private static BigDecimal number(Connection conn, String sql, BigDecimal key) throws SQLException {
		Object value = first(conn, sql, key);
		return value == null ? null : new BigDecimal(value.toString());
	}

	private static String text(Connection conn, String sql, BigDecimal key) throws SQLException {
		Object value = first(conn, sql, key);
		return value == null ? null : value.toString();
	}

	private static Object first(Connection conn, String sql, BigDecimal key) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setBigDecimal(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
