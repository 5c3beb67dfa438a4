// Stands in for the ERP database's procedures that the ICMS book generation calls
// (Stp_Gerar_Livro_Fin, Stp_Gerar_Livro_Obs_Saidas, Stp_Gerar_Livro_Redz_Periodo); the H2
// aliases to these methods are declared with the DDL. Written from their callers, working on the rows in the database.
package br.com.meldaria.erpdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * The callers use {call NAME(?,...)} with an OUT parameter last; H2 reads an OUT parameter from the column of the
 * same position in the result the function returns, so each procedure returns one row with a column per parameter
 * (IN values echoed, the count generated last). Book rows are written for the period DTINI <= day < DTFIM, of the
 * company CODEMP (0: every company), under the destination company CODEMPDEST when it is not 0.
 */
public class LivUGerProcedures {

	/** The book columns that the three generations write. */
	private static final String INSERT_LIV = "INSERT INTO TGFLIV (ORIGEM, SEQUENCIA, NUNOTA, CODEMP, CODEMPORIG, NUMNOTA, SERIENOTA, DTDOC, DHMOV,"
			+ " DTFILT, ENTSAI, EMPPARC, CODPARC, CODCFO, UFORIGEM, UFDESTINO, TIPICMS, TIPIPI, BASEICMS, ALIQICMS, VLRICMS, ISENTASICMS,"
			+ " OUTRASICMS, BASEIPI, VLRIPI, ISENTASIPI, OUTRASIPI, BASERETENCAO, ICMSRETENCAO, DIFICMS, VLRCTB, CODMODDOC, ESPDOC, CODTRIB,"
			+ " DIGITADO, OBSERVACAO)";

	/**
	 * Stp_Gerar_Livro_Fin(DTINI, DTFIM, CODEMP, CODEMPDEST, OUT QTD): the book rows (ORIGEM 'F') of the financial
	 * titles typed without a note whose operation type writes the book, one per title, replacing the ones the
	 * period already had. The CFOP is the title's, else the operation's for the direction and for inside or
	 * outside the company's state; the value goes to base, exempt or other by the operation's TIPICMS.
	 */
	public static ResultSet gerarLivroFin(Connection conn, Date dtIni, Date dtFim, BigDecimal codEmp, BigDecimal codEmpDest, Integer qtd)
			throws SQLException {
		SimpleResultSet rs = resultado("P_CODEMP", "P_CODEMPDEST");
		if (isColumnList(conn)) {
			return rs;
		}
		update(conn, "DELETE FROM TGFLIV WHERE ORIGEM = 'F' AND DTFILT >= ? AND DTFILT < ? AND (? = 0 OR CODEMPORIG = ?) AND DIGITADO <> 'S'",
				dtIni, dtFim, codEmp, codEmp);
		String dia = "CASE WHEN TPO.ATUALLIVFIS = 'E' THEN NVL(FIN.DTENTSAI, FIN.DTNEG) ELSE FIN.DTNEG END";
		String vlr = "NVL(FIN.VLRDESDOB, 0)";
		String tributado = "NVL(TPO.TIPICMS, '1') NOT IN ('2', '3')";
		int qtdGerada = update(conn, INSERT_LIV
				+ " SELECT 'F', 1, FIN.NUFIN, CASE WHEN ? <> 0 THEN ? ELSE FIN.CODEMP END, FIN.CODEMP, FIN.NUMNOTA, NVL(FIN.SERIENOTA, ' '),"
				+ " FIN.DTNEG, " + dia + ", " + dia + ", TPO.ATUALLIVFIS, 'P', FIN.CODPARC,"
				+ " NVL(FIN.CODCFO, CASE WHEN TPO.ATUALLIVFIS = 'E' THEN CASE WHEN UFE.UF = UFP.UF THEN TPO.CODCFO_ENTRADA ELSE TPO.CODCFO_ENTRADA_FORA END"
				+ " ELSE CASE WHEN UFE.UF = UFP.UF THEN TPO.CODCFO_SAIDA ELSE TPO.CODCFO_SAIDA_FORA END END),"
				+ " CASE WHEN TPO.ATUALLIVFIS = 'E' THEN UFP.UF ELSE UFE.UF END, CASE WHEN TPO.ATUALLIVFIS = 'E' THEN UFE.UF ELSE UFP.UF END,"
				+ " NVL(TPO.TIPICMS, '1'), NVL(TPO.TIPIPI, '3'),"
				+ " CASE WHEN " + tributado + " THEN NVL(FIN.BASEICMS, 0) ELSE 0 END, CASE WHEN " + tributado + " THEN NVL(FIN.ALIQICMS, 0) ELSE 0 END,"
				+ " CASE WHEN " + tributado + " THEN ROUND(NVL(FIN.VLRICMS, 0), 2) ELSE 0 END,"
				+ " CASE WHEN TPO.TIPICMS = '2' THEN " + vlr + " WHEN TPO.TIPICMS = '4' THEN " + vlr + " - NVL(FIN.BASEICMS, 0) ELSE 0 END,"
				+ " CASE WHEN TPO.TIPICMS = '3' THEN " + vlr + " WHEN " + tributado + " AND NVL(TPO.TIPICMS, '1') <> '4' THEN " + vlr
				+ " - NVL(FIN.BASEICMS, 0) ELSE 0 END,"
				+ " 0, 0, 0, 0, 0, 0, 0, " + vlr + ", NVL(FIN.CODMODDOC, TPO.CODMODDOC),"
				+ " CASE WHEN NVL(FIN.CODMODDOC, TPO.CODMODDOC) IN (7, 8, 9, 10, 11, 26, 27, 57, 67) THEN 'CT' ELSE 'NF' END, NVL(FIN.CODTRIB, 0), 'N', ' '"
				+ " FROM TGFFIN FIN JOIN TGFTOP TPO ON TPO.CODTIPOPER = FIN.CODTIPOPER AND TPO.DHALTER = FIN.DHTIPOPER"
				+ " JOIN TSIEMP EMP ON EMP.CODEMP = FIN.CODEMP LEFT JOIN TSICID CIDE ON CIDE.CODCID = EMP.CODCID LEFT JOIN TSIUFS UFE ON UFE.CODUF = CIDE.UF"
				+ " LEFT JOIN TGFPAR PAR ON PAR.CODPARC = FIN.CODPARC LEFT JOIN TSICID CIDP ON CIDP.CODCID = PAR.CODCID"
				+ " LEFT JOIN TSIUFS UFP ON UFP.CODUF = CIDP.UF"
				+ " WHERE FIN.NUNOTA IS NULL AND TPO.ATUALLIVFIS IN ('E', 'S') AND (? = 0 OR FIN.CODEMP = ?) AND " + dia + " >= ? AND " + dia + " < ?",
				codEmpDest, codEmpDest, codEmp, codEmp, dtIni, dtFim);
		rs.addRow(dtIni, dtFim, codEmp, codEmpDest, qtdGerada);
		return rs;
	}

	/**
	 * Stp_Gerar_Livro_Obs_Saidas(DTINI, DTFIM, CODEMP, CODEMPDEST, NUNOTA, OUT QTD): the returns received (notes of
	 * TIPMOV 'D') that the entry book holds for the period go, one row each (ORIGEM 'O', ENTSAI 'S', no values), to
	 * the exit book, whose observation tells the entry note; the rows the period already had are replaced. NUNOTA
	 * other than 0 limits it to that note. The count is of the notes written.
	 */
	public static ResultSet gerarLivroObsSaidas(Connection conn, Date dtIni, Date dtFim, BigDecimal codEmp, BigDecimal codEmpDest,
			BigDecimal nuNota, Integer qtd) throws SQLException {
		SimpleResultSet rs = resultado("P_CODEMP", "P_CODEMPDEST", "P_NUNOTA");
		if (isColumnList(conn)) {
			return rs;
		}
		BigDecimal nota = nuNota == null ? BigDecimal.ZERO : nuNota;
		update(conn, "DELETE FROM TGFLIV WHERE ORIGEM = 'O' AND DTFILT >= ? AND DTFILT < ? AND (? = 0 OR CODEMPORIG = ?)"
				+ " AND (? = 0 OR NUNOTA = ?) AND DIGITADO <> 'S'", dtIni, dtFim, codEmp, codEmp, nota, nota);
		int qtdGerada = update(conn, INSERT_LIV
				+ " SELECT 'O', 1, LIV.NUNOTA, CASE WHEN ? <> 0 THEN ? ELSE LIV.CODEMP END, LIV.CODEMPORIG, LIV.NUMNOTA, LIV.SERIENOTA, LIV.DTDOC,"
				+ " LIV.DHMOV, LIV.DTFILT, 'S', LIV.EMPPARC, LIV.CODPARC, LIV.CODCFO, LIV.UFORIGEM, LIV.UFDESTINO, '3', '3', 0, 0, 0, 0, 0, 0, 0, 0, 0,"
				+ " 0, 0, 0, 0, LIV.CODMODDOC, LIV.ESPDOC, 0, 'N',"
				+ " 'NF ENTRADA ' || LIV.NUMNOTA || ' SERIE ' || TRIM(LIV.SERIENOTA) || ' DE ' || TO_CHAR(LIV.DTDOC, 'DD/MM/YYYY') || ' VALOR '"
				+ " || TO_CHAR((SELECT SUM(L3.VLRCTB) FROM TGFLIV L3 WHERE L3.NUNOTA = LIV.NUNOTA AND L3.ORIGEM = 'E'), 'FM999999999990.00')"
				+ " FROM TGFLIV LIV JOIN TGFCAB CAB ON CAB.NUNOTA = LIV.NUNOTA"
				+ " WHERE LIV.ORIGEM = 'E' AND LIV.ENTSAI = 'E' AND CAB.TIPMOV = 'D' AND LIV.DTFILT >= ? AND LIV.DTFILT < ?"
				+ " AND (? = 0 OR LIV.CODEMPORIG = ?) AND (? = 0 OR LIV.NUNOTA = ?)"
				+ " AND LIV.SEQUENCIA = (SELECT MIN(L2.SEQUENCIA) FROM TGFLIV L2 WHERE L2.NUNOTA = LIV.NUNOTA AND L2.ORIGEM = 'E')",
				codEmpDest, codEmpDest, dtIni, dtFim, codEmp, codEmp, nota, nota);
		rs.addRow(dtIni, dtFim, codEmp, codEmpDest, nuNota, qtdGerada);
		return rs;
	}

	/**
	 * Stp_Gerar_Livro_Redz_Periodo(DTINI, DTFIM, CODEMP, CODEMPDEST, OUT QTD): the exit book rows (ORIGEM 'Z', model 2,
	 * species CF) of the Z reductions of the fiscal printers (TGFECF) of the period, one per totalizer (TGFIEC) of
	 * ICMS: TRIBUTACAO 'T...' taxed at its rate (CFOP 5102), 'F' under ST (5405, other), 'I' exempt and 'N' not taxed
	 * (5102); ISS, cancellations and discounts stay out. The rows the period already had are replaced; the count is
	 * of the reductions written.
	 */
	public static ResultSet gerarLivroRedzPeriodo(Connection conn, Date dtIni, Date dtFim, BigDecimal codEmp, BigDecimal codEmpDest, Integer qtd)
			throws SQLException {
		SimpleResultSet rs = resultado("P_CODEMP", "P_CODEMPDEST");
		if (isColumnList(conn)) {
			return rs;
		}
		update(conn, "DELETE FROM TGFLIV WHERE ORIGEM = 'Z' AND DTFILT >= ? AND DTFILT < ? AND (? = 0 OR CODEMPORIG = ?) AND DIGITADO <> 'S'",
				dtIni, dtFim, codEmp, codEmp);
		String trib = "SUBSTR(UPPER(IEC.TRIBUTACAO), 1, 1)";
		String vlr = "NVL(IEC.VALOR, NVL(IEC.VLRACUM, 0))";
		update(conn, INSERT_LIV
				+ " SELECT 'Z', IEC.SEQUENCIA, ECF.NUECF, CASE WHEN ? <> 0 THEN ? ELSE ECF.CODEMP END, ECF.CODEMP, ECF.CONTZ, ' ',"
				+ " ECF.DTMOV, ECF.DTMOV, ECF.DTMOV, 'S', 'P', 0, CASE WHEN " + trib + " = 'F' THEN 5405 ELSE 5102 END, UFS.UF, UFS.UF,"
				+ " CASE " + trib + " WHEN 'T' THEN '1' WHEN 'I' THEN '2' ELSE '3' END, '3',"
				+ " CASE WHEN " + trib + " = 'T' THEN " + vlr + " ELSE 0 END, CASE WHEN " + trib + " = 'T' THEN NVL(IEC.ALIQUOTA, 0) ELSE 0 END,"
				+ " CASE WHEN " + trib + " = 'T' THEN NVL(IEC.VLRICMS, ROUND(" + vlr + " * NVL(IEC.ALIQUOTA, 0) / 100, 2)) ELSE 0 END,"
				+ " CASE WHEN " + trib + " = 'I' THEN " + vlr + " ELSE 0 END, CASE WHEN " + trib + " IN ('F', 'N') THEN " + vlr + " ELSE 0 END,"
				+ " 0, 0, 0, 0, 0, 0, 0, " + vlr + ", 2, 'CF', 0, 'N', 'REDUCAO Z ' || ECF.CONTZ"
				+ " FROM TGFECF ECF JOIN TGFIEC IEC ON IEC.NUECF = ECF.NUECF JOIN TSIEMP EMP ON EMP.CODEMP = ECF.CODEMP"
				+ " LEFT JOIN TSICID CID ON CID.CODCID = EMP.CODCID LEFT JOIN TSIUFS UFS ON UFS.CODUF = CID.UF"
				+ " WHERE ECF.DTMOV >= ? AND ECF.DTMOV < ? AND (? = 0 OR ECF.CODEMP = ?) AND " + trib + " IN ('T', 'F', 'I', 'N')"
				+ " AND UPPER(IEC.TRIBUTACAO) <> 'ISS' AND NVL(SUBSTR(IEC.TRIBUTACAO, 3, 1), ' ') <> 'S' AND " + vlr + " <> 0",
				codEmpDest, codEmpDest, dtIni, dtFim, codEmp, codEmp);
		int qtdGerada = 0;
		try (PreparedStatement ps = conn.prepareStatement("SELECT COUNT(DISTINCT NUNOTA) FROM TGFLIV WHERE ORIGEM = 'Z' AND DTFILT >= ?"
				+ " AND DTFILT < ? AND (? = 0 OR CODEMPORIG = ?)")) {
			bind(ps, dtIni, dtFim, codEmp, codEmp);
			try (ResultSet count = ps.executeQuery()) {
				count.next();
				qtdGerada = count.getInt(1);
			}
		}
		rs.addRow(dtIni, dtFim, codEmp, codEmpDest, qtdGerada);
		return rs;
	}

	private static SimpleResultSet resultado(String... meio) {
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("P_DTINI", Types.DATE, 0, 0);
		rs.addColumn("P_DTFIM", Types.DATE, 0, 0);
		for (String nome : meio) {
			rs.addColumn(nome, Types.NUMERIC, 38, 0);
		}
		rs.addColumn("P_QTD", Types.INTEGER, 10, 0);
		return rs;
	}

	/** H2 calls a function that returns a result once with this connection, only to learn its columns. */
	private static boolean isColumnList(Connection conn) throws SQLException {
		return conn.getMetaData().getURL().equals("jdbc:columnlist:connection");
	}

	private static int update(Connection conn, String sql, Object... values) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			bind(ps, values);
			return ps.executeUpdate();
		}
	}

	private static void bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
	}
}
