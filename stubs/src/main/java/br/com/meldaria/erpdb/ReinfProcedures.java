// Stands in for the ERP database's procedures of EFD-Reinf (SNK_PROCESSA_DADOS_REINF, SNK_VALID_ALTER_REINF);
// the H2 aliases to these methods are declared with the DDL. Written from their callers, working on the rows
// in the database.
package br.com.meldaria.erpdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.SimpleResultSet;

/**
 * The events of a reference are worked out from the company and its notes of the month: R1000 (TRIINC) from
 * the company's CNPJ, R2010 (TRISTO) from the purchases (TIPMOV "C") and R2020 (TRISPR) from the sales ("V")
 * with retained INSS, one row per partner (CHAVE, the partner's CNPJ/CPF).
 */
public class ReinfProcedures {

	private static final String INSCRICAO = "CASE WHEN LENGTH(EMP.CGC) = 14 AND NVL(FIN.EMPADMPUBDIR, 'N') <> 'S' THEN SUBSTR(EMP.CGC, 1, 8) ELSE EMP.CGC END";
	private static final String SERVICOS = "SELECT PAR.CGC_CPF AS CHAVE, SUM(CAB.VLRNOTA) AS VLRTOTALBRUTO, SUM(CAB.BASEINSS) AS VLRTOTALBASERET,"
			+ " SUM(CAB.VLRINSS) AS VLRTOTALRETPRINC FROM TGFCAB CAB JOIN TGFPAR PAR ON PAR.CODPARC = CAB.CODPARC"
			+ " WHERE CAB.CODEMP = ? AND CAB.DTNEG >= ? AND CAB.DTNEG < ADD_MONTHS(?, 1) AND CAB.STATUSNOTA = 'L'"
			+ " AND CAB.INSSRETIDO = 'S' AND CAB.TIPMOV = '%s' GROUP BY PAR.CGC_CPF ORDER BY PAR.CGC_CPF";
	/** Each event's table and the query of its rows (CHAVE first), taking CODEMP, DTREF, DTREF in that order. */
	private static final String[][] EVENTOS = {
			{ "TRIINC", "SELECT " + INSCRICAO + " AS CHAVE, CASE WHEN LENGTH(EMP.CGC) = 14 THEN 1 ELSE 2 END AS TPINSC, " + INSCRICAO
					+ " AS NRINSC FROM TSIEMP EMP LEFT JOIN TGFEMP FIN ON FIN.CODEMP = EMP.CODEMP WHERE EMP.CODEMP = ? AND EMP.CGC IS NOT NULL" },
			{ "TRISTO", String.format(SERVICOS, "C") },
			{ "TRISPR", String.format(SERVICOS, "V") } };

	/**
	 * SNK_PROCESSA_DADOS_REINF(CODEMP, DTREF, TPAMB, SEQUENCIA, TIPODADOS, EVENTO, -, -, OUT SEQUENCIA): generates the
	 * reference's events as pending rows (STATUSREG "P") of a new sequence, one above the highest the reference
	 * has, and creates the reference's header (REINF_CABECALHO) when it has none. R1000 is an inclusion ("I") until the
	 * company and environment have a finished one, then an alteration ("A"); a movement row takes the receipt
	 * of the latest finished row of its CHAVE in the reference as NRORECIBOANT. The module asks for all data
	 * and all events ("T", "TODOS").
	 */
	public static ResultSet processaDadosReinf(Connection conn, BigDecimal codEmp, Timestamp dtRef, String tpAmb, BigDecimal sequencia,
			String tipoDados, String evento, String par7, String par8, Integer sequenciaGerada) throws SQLException {
		SimpleResultSet rs = new SimpleResultSet();
		String[] nomes = { "P_CODEMP", "P_DTREF", "P_TPAMB", "P_SEQUENCIA", "P_TIPODADOS", "P_EVENTO", "P_PAR7", "P_PAR8", "P_SEQGERADA" };
		int[] tipos = { Types.NUMERIC, Types.TIMESTAMP, Types.VARCHAR, Types.NUMERIC, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER };
		for (int i = 0; i < nomes.length; i++) {
			rs.addColumn(nomes[i], tipos[i], tipos[i] == Types.NUMERIC ? 38 : 100, tipos[i] == Types.NUMERIC ? 10 : 0);
		}
		if (conn.getMetaData().getURL().equals("jdbc:columnlist:connection")) {
			return rs; // H2 asks once for the result's columns only
		}
		Savepoint inicio = conn.setSavepoint();
		try {
			int nova = gerar(conn, codEmp, dtRef, tpAmb);
			rs.addRow(codEmp, dtRef, tpAmb, sequencia, tipoDados, evento, par7, par8, nova);
			return rs;
		} catch (SQLException | RuntimeException e) {
			conn.rollback(inicio); // as a failed call on the database, it leaves nothing behind
			throw e;
		}
	}

	private static int gerar(Connection conn, BigDecimal codEmp, Timestamp dtRef, String tpAmb) throws SQLException {
		Object[] chaveRef = { codEmp, dtRef, tpAmb };
		int nova = 0;
		for (String tabela : new String[] { "REINF_CABECALHO", "TRIINC", "TRIPRO", "TRISTO", "TRISPR", "TRICPR", "TRICRB", "TRIFEP", "TRIREP" }) {
			String coluna = "REINF_CABECALHO".equals(tabela) ? "SEQUENCIAATUAL" : "SEQUENCIA";
			Object max = first(conn, "SELECT MAX(" + coluna + ") FROM " + tabela + " WHERE CODEMP = ? AND DTREF = ? AND TPAMB = ?", chaveRef);
			nova = Math.max(nova, max == null ? 0 : new BigDecimal(max.toString()).intValue());
		}
		nova++;
		if (first(conn, "SELECT 1 FROM REINF_CABECALHO WHERE CODEMP = ? AND DTREF = ? AND TPAMB = ?", chaveRef) == null) {
			execute(conn, "INSERT INTO REINF_CABECALHO (CODEMP, DTREF, TPAMB, CONTROLE) VALUES (?, ?, ?, 'I')", chaveRef);
		}
		boolean r1000Finalizado = first(conn, "SELECT 1 FROM TRIINC WHERE CODEMP = ? AND TPAMB = ? AND STATUSREG = 'F'", codEmp, tpAmb) != null;
		for (String[] ev : EVENTOS) {
			for (Map<String, Object> linha : apurar(conn, ev[1], codEmp, dtRef, dtRef)) {
				linha.put("CODEMP", codEmp);
				linha.put("DTREF", dtRef);
				linha.put("TPAMB", tpAmb);
				linha.put("SEQUENCIA", nova);
				linha.put("STATUSREG", "P");
				if ("TRIINC".equals(ev[0])) {
					linha.put("TIPO", r1000Finalizado ? "A" : "I");
					linha.put("INIVALID", dtRef);
				} else {
					linha.put("NRORECIBOANT", first(conn, "SELECT NRORECIBO FROM " + ev[0] + " WHERE CODEMP = ? AND DTREF = ? AND TPAMB = ?"
							+ " AND CHAVE = ? AND STATUSREG = 'F' AND NRORECIBO IS NOT NULL ORDER BY SEQUENCIA DESC", codEmp, dtRef, tpAmb, linha.get("CHAVE")));
				}
				execute(conn, "INSERT INTO " + ev[0] + " (" + String.join(", ", linha.keySet()) + ") VALUES ("
						+ String.join(", ", Collections.nCopies(linha.size(), "?")) + ")", linha.values().toArray());
			}
		}
		return nova;
	}

	/**
	 * SNK_VALID_ALTER_REINF(CODEMP, DTREF, TPAMB, SEQUENCIA): checks the sequence's events against the company and
	 * notes as they are now. The header's CONTROLE becomes "A" (altered) when an event is missing, left over
	 * or holds other values, "I" (intact) otherwise.
	 */
	public static void validAlterReinf(Connection conn, BigDecimal codEmp, Timestamp dtRef, String tpAmb, BigDecimal sequencia) throws SQLException {
		boolean alterado = false;
		for (String[] ev : EVENTOS) {
			List<Map<String, Object>> esperado = apurar(conn, ev[1], codEmp, dtRef, dtRef);
			List<String> colunas = new ArrayList<>(esperado.isEmpty() ? List.of("CHAVE") : esperado.get(0).keySet());
			List<Map<String, Object>> gerado = apurar(conn, "SELECT " + String.join(", ", colunas) + " FROM " + ev[0]
					+ " WHERE CODEMP = ? AND DTREF = ? AND TPAMB = ? AND SEQUENCIA = ? ORDER BY CHAVE", codEmp, dtRef, tpAmb, sequencia);
			alterado |= !esperado.equals(gerado);
		}
		execute(conn, "UPDATE REINF_CABECALHO SET CONTROLE = ? WHERE CODEMP = ? AND DTREF = ? AND TPAMB = ?", alterado ? "A" : "I", codEmp, dtRef, tpAmb);
	}

	/** The rows of the query, binding as many of the arguments as it takes; numbers compare by value. */
	private static List<Map<String, Object>> apurar(Connection conn, String sql, Object... args) throws SQLException {
		List<Map<String, Object>> linhas = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < ps.getParameterMetaData().getParameterCount(); i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> linha = new LinkedHashMap<>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						Object valor = rs.getObject(i);
						linha.put(md.getColumnLabel(i).toUpperCase(), valor instanceof Number ? new BigDecimal(valor.toString()).stripTrailingZeros() : valor);
					}
					linhas.add(linha);
				}
			}
		}
		return linhas;
	}

	private static Object first(Connection conn, String sql, Object... args) throws SQLException {
		List<Map<String, Object>> linhas = apurar(conn, sql, args);
		return linhas.isEmpty() ? null : linhas.get(0).values().iterator().next();
	}

	private static void execute(Connection conn, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
		}
	}
}
