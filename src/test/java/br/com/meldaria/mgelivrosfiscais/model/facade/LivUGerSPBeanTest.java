/*
 * Exercises the ICMS fiscal book generation service through gerarNotas, gerarCanceladas,
 * gerarFinanceiro, gerarReducaoZ and gerar. Each one is reached with call, which takes a service
 * name and an XML request body. Before every test, cadastro seeds states, cities, company 1, two
 * partners, a product, three TOPs and CFOPs. Each test then adds its own notes, titles or
 * reductions with sql and the nota and item builders, runs the service for a period, and reads
 * TGFLIV and related tables back with rows. Numeric columns are compared with assertValor, so
 * scale differences between expected and stored values do not fail a test.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LivUGerSPBeanTest extends ErpTestCase {

	/**
	 * Shared SQL timestamp literal, used both as TGFTOP.DHALTER and as every DHTIPOPER, so each
	 * note, title or cancelled note points at the TOP version inserted in cadastro.
	 */
	static final String TOP = "TIMESTAMP '2024-01-01 00:00:00'";

	/**
	 * Company 1 in SP books its notes; partner 100 in MG, 200 in SP. TOP 1100 sells, 1200 buys, 1300 books an
	 * energy bill typed in the financial.
	 */
	static void cadastro() throws Exception {
		// The CFOP rows include every code the tests expect to find in TGFLIV, such as 1253 for
		// the financeiro title and 5405 for the reduction Z line.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TEXTO) VALUES ('liv.descricao.impressao.total.diferenca.icms', 0, 'Dif ICMS:')",
				"INSERT INTO TSIUFS (CODUF, UF, CODPAIS) VALUES (1, 'SP', 1), (2, 'MG', 1)",
				"INSERT INTO TSICID (CODCID, UF) VALUES (10, 1), (20, 2)",
				"INSERT INTO TSIEMP (CODEMP, CODCID, RAZAOSOCIAL, SIMPLES) VALUES (1, 10, 'EMPRESA UM', 'N')",
				"INSERT INTO TGFEMP (CODEMP, GERARLIVROS, LIVRO1PARA1TGFITE, COMPIPI, GRAVARSERIENOTA) VALUES (1, 'S', 'N', 'N', 'S')",
				"INSERT INTO TGFPAR (CODPARC, CODCID) VALUES (100, 20), (200, 10)",
				"INSERT INTO TGFPRO (CODPROD, USOPROD) VALUES (1000, 'R')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, ATUALLIVFIS, CODCFO_ENTRADA, CODCFO_ENTRADA_FORA, CODCFO_SAIDA,"
						+ " CODCFO_SAIDA_FORA, TIPICMS, CODMODDOC) VALUES (1100, " + TOP + ", 'VENDA', 'V', 'S', NULL, NULL, 5102, 6102, '1', 55),"
						+ " (1200, " + TOP + ", 'COMPRA', 'C', 'E', 1102, 2102, NULL, NULL, '1', 55),"
						+ " (1300, " + TOP + ", 'ENERGIA', 'C', 'E', 1253, 2253, NULL, NULL, '1', 6)",
				"INSERT INTO TGFCFO (CODCFO) VALUES (0), (5102), (6102), (1102), (1253), (5405)");
	}

	/**
	 * Builds a released ('L') note header for company 1 with BASEICMS equal to VLRNOTA and NUMNOTA
	 * derived as nuNota - 500, so 501 gets number 1. The date arguments are raw SQL, so callers
	 * pass DATE literals or NULL.
	 */
	static String nota(int nuNota, int top, int parc, String tipMov, String dtNeg, String dtEntSai, int vlr, int icms) {
		return "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, DTENTSAI, STATUSNOTA,"
				+ " VLRNOTA, BASEICMS, VLRICMS) VALUES (" + nuNota + ", 1, " + parc + ", " + top + ", " + TOP + ", '" + tipMov + "', "
				+ (nuNota - 500) + ", '1', " + dtNeg + ", " + dtEntSai + ", 'L', " + vlr + ", " + vlr + ", " + icms + ")";
	}

	/**
	 * Item rows always use product 1000 and CODTRIB 0, with BASEICMS equal to VLRTOT, so each
	 * item's base is its total.
	 */
	static String item(int nuNota, int seq, int cfo, int vlr, int aliq, int icms) {
		return "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, VLRTOT, BASEICMS, ALIQICMS, VLRICMS) VALUES (" + nuNota
				+ ", " + seq + ", 1000, " + cfo + ", 0, " + vlr + ", " + vlr + ", " + aliq + ", " + icms + ")";
	}

	/**
	 * Builds the request for company 1 with both entries and exits requested and user 0, matching
	 * the CODUSU 0 parameters. The dates must be in day/month/year form.
	 */
	static String params(String datIni, String datFim) {
		return "<requestBody><params><empresa>1</empresa><entradas>S</entradas><saidas>S</saidas><datIni>" + datIni + "</datIni><datFim>"
				+ datFim + "</datFim><codUsu>0</codUsu></params></requestBody>";
	}

	/**
	 * compareTo ignores scale, so "12" matches a stored 12.00. The cast requires the column to
	 * come back as a BigDecimal.
	 */
	static void assertValor(String esperado, Object valor) {
		assertEquals(esperado + " <> " + valor, 0, new BigDecimal(esperado).compareTo((BigDecimal) valor));
	}

	@Before
	public void dados() throws Exception {
		cadastro();
	}

	@Test
	public void gerarNotasLancaUmaLinhaPorAliquotaEEspelhaOCfopDaEntrada() throws Exception {
		// 501: sale to MG at 12% and 7%; 502: purchase with the supplier's 5102, booked on its entry date;
		// 503: April, out of the period; an old row of 501 is replaced, a typed one stays.
		sql(nota(501, 1100, 100, "V", "DATE '2024-03-05'", "NULL", 1000, 100), item(501, 1, 6102, 600, 12, 72), item(501, 2, 6102, 400, 7, 28),
				nota(502, 1200, 200, "C", "DATE '2024-03-06'", "DATE '2024-03-07'", 500, 90), item(502, 1, 5102, 500, 18, 90),
				nota(503, 1100, 100, "V", "DATE '2024-04-02'", "NULL", 200, 24), item(503, 1, 6102, 200, 12, 24),
				"INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, CODEMPORIG, ENTSAI, DTFILT, DIGITADO, VLRCTB) VALUES"
						+ " (501, 7, 'E', 1, 1, 'S', DATE '2024-03-05', 'N', 1), (999, 1, 'E', 1, 1, 'S', DATE '2024-03-05', 'S', 5)");

		// The call runs with notes 501 and 502 inside the period and 503 outside it, plus one old
		// generated row of 501 and one typed row of note 999.
		String resposta = call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		// Only 501 and 502 count, so 503 is filtered out by its negotiation date.
		assertTrue(resposta, resposta.startsWith("2 nota(s) gerada(s)."));
		List<Object[]> liv = rows("SELECT NUNOTA, SEQUENCIA, CODCFO, UFORIGEM, UFDESTINO, BASEICMS, ALIQICMS, VLRICMS, VLRCTB, ENTSAI, DTFILT"
				+ " FROM TGFLIV ORDER BY NUNOTA, SEQUENCIA");
		// Two lines for 501 (one per rate), one for 502 and the typed 999 row, which makes four.
		// The old sequence 7 row of 501 is gone.
		assertEquals(4, liv.size());
		// Row 0 is 501 sequence 1: CFOP 6102, destination MG taken from partner 100's city, 12%
		// rate and ICMS 72.
		assertValor("6102", liv.get(0)[2]);
		assertEquals("MG", liv.get(0)[4]);
		assertValor("12", liv.get(0)[6]);
		assertValor("72", liv.get(0)[7]);
		// The 7% line of 501 carries its own accounting value, 400 of the 1000 note.
		assertValor("400", liv.get(1)[8]);
		// The purchase line shows TOP 1200's inside-state entry CFOP 1102, not the supplier's
		// 5102, because company and partner 200 are both in SP.
		assertValor("1102", liv.get(2)[2]);
		assertEquals("E", liv.get(2)[9]);
		// DTFILT of a purchase is its entry date (DTENTSAI), not its negotiation date.
		assertEquals("2024-03-07", liv.get(2)[10].toString().substring(0, 10));
		assertValor("999", liv.get(3)[0]);
	}

	@Test
	public void gerarNotasNaoRateiaOIrfRetidoQuandoOsImpostosRetidosNaoContam() throws Exception {
		// VLRIRF is set on the header only, with no item share.
		sql(nota(501, 1100, 100, "V", "DATE '2024-03-05'", "NULL", 1000, 100), item(501, 1, 6102, 600, 12, 72), item(501, 2, 6102, 400, 7, 28),
				"UPDATE TGFCAB SET VLRIRF = 100");

		call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024"));

		List<Object[]> liv = rows("SELECT VLRCTB FROM TGFLIV ORDER BY SEQUENCIA");
		// Accounting values stay equal to the item totals, 600 + 400 = 1000, so the header's 100
		// of withheld IRF is not spread over them.
		assertValor("600", liv.get(0)[0]);
		assertValor("400", liv.get(1)[0]);
	}

	@Test
	public void gerarNotasLancaOStDeCadaAliquotaDaVenda() throws Exception {
		// The header ST base 1100 and value 60 are the sums of the item values 660 + 440 and 36 +
		// 24. VLRNOTA 1060 includes the 60.
		sql(nota(501, 1100, 100, "V", "DATE '2024-03-05'", "NULL", 1060, 100), item(501, 1, 6102, 600, 12, 72), item(501, 2, 6102, 400, 7, 28),
				"UPDATE TGFCAB SET BASESUBSTIT = 1100, VLRSUBST = 60",
				"UPDATE TGFITE SET BASESUBSTIT = 660, VLRSUBST = 36 WHERE SEQUENCIA = 1",
				"UPDATE TGFITE SET BASESUBSTIT = 440, VLRSUBST = 24 WHERE SEQUENCIA = 2");

		String resposta = call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("1 nota(s) gerada(s)."));
		// Ordering by rate descending puts the 12% line first, so index 0 must carry item 1's ST
		// and index 1 item 2's.
		List<Object[]> liv = rows("SELECT BASERETENCAO, ICMSRETENCAO FROM TGFLIV ORDER BY ALIQICMS DESC");
		assertValor("660", liv.get(0)[0]);
		assertValor("36", liv.get(0)[1]);
		assertValor("440", liv.get(1)[0]);
		assertValor("24", liv.get(1)[1]);
	}

	@Test
	public void gerarNotasLancaATareDaEmpresaQueRecolheOMinimo() throws Exception {
		// company 1 and partner 200 in GO; 501: sale of an item of the portaria's item 1, 1000 at 17%, credit 16%: TARE 170 - 160 = 10
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, NUMDEC) VALUES ('liv.recolhimento.minimo.tare', 0, 1)", "UPDATE TSIUFS SET UF = 'GO' WHERE UF = 'SP'",
				"UPDATE TGFEMP SET RECMINTARE = 'S'", "UPDATE TGFPRO SET CODPRODROI = '1', TIPSUBST = 'N', TEMICMS = 'S'",
				nota(501, 1100, 200, "V", "DATE '2024-03-05'", "NULL", 1000, 170), item(501, 1, 5102, 1000, 17, 170));

		String resposta = call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("1 nota(s) gerada(s)."));
		Object[] liv = rows("SELECT VLRTARE, VLRCTBTARE, VLRICMSTARE, TIPOTARE FROM TGFLIV").get(0);
		// TARE 10 is the item ICMS 170 minus the credit 160, which is 16% of the 1000 accounting
		// value. TGFLTARE keeps the item number zero-padded to "01".
		assertValor("10", liv[0]);
		assertValor("1000", liv[1]);
		assertValor("170", liv[2]);
		assertEquals("P", liv[3]);
		Object[] tare = rows("SELECT NUMITEM, TARE, REDUCAO FROM TGFLTARE").get(0);
		assertEquals("01", tare[0]);
		assertValor("16", tare[1]);
		assertValor("160", tare[2]);
	}

	@Test
	public void gerarNotasLancaATareDaIn673SemPararAGeracao() throws Exception {
		// 501: sale in GO of an item of the portaria's item 01, 1000 at 17%: internal credit 16% of ICMS 170 = 27.20 presumido
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('com.gerar.cred.presumido', 0, 'S')", "UPDATE TSIUFS SET UF = 'GO' WHERE UF = 'SP'",
				"UPDATE TGFPRO SET CODPRODROI = '01', TIPSUBST = 'N', TEMICMS = 'S'",
				nota(501, 1100, 200, "V", "DATE '2024-03-05'", "NULL", 1000, 170), item(501, 1, 5102, 1000, 17, 170));

		String resposta = call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("1 nota(s) gerada(s)."));
		Object[] liv = rows("SELECT TIPOTARE, VLRTARE FROM TGFLIV").get(0);
		// This path marks the line as type O, where the minimum TARE test expects P.
		assertEquals("O", liv[0]);
		assertValor("27.2", liv[1]);
	}

	@Test
	public void gerarNotasRefeitaLancaOAjusteDoArt227UmaVezPorItem() throws Exception {
		// one book line per item; purchase 502 from partner 200 (Art. 227) of two items with IPI at 10%: 500 * 50% * 10% + 300 * 50% * 10%
		sql("UPDATE TGFEMP SET LIVRO1PARA1TGFITE = 'S'", "UPDATE TGFPAR SET ENQART227 = 'S' WHERE CODPARC = 200",
				"UPDATE TGFPRO SET USOPROD = 'M', CODIPI = 1", "INSERT INTO TGFIPI (CODIPI, PERCENTUAL) VALUES (1, 10)",
				nota(502, 1200, 200, "C", "DATE '2024-03-06'", "DATE '2024-03-07'", 800, 144), item(502, 1, 5102, 500, 18, 90),
				item(502, 2, 5102, 300, 18, 54));

		// Generation runs twice for the same period, so a second run must replace the first run's
		// adjustment rather than add another.
		call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024"));
		call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024"));

		List<Object[]> aji = rows("SELECT NUNOTA, VLRAJUSTE FROM TGFAJI");
		// A single TGFAJI row holds 25 + 15 = 40, the two items' 50% of 10% IPI on 500 and 300.
		assertEquals(1, aji.size());
		assertValor("40", aji.get(0)[1]);
	}

	@Test
	public void gerarNotasRecusaPeriodoQueTerminaAntesDeComecar() throws Exception {
		try {
			// Start and end dates are swapped, so the period ends before it begins.
			call("LivUGerSPBean.gerarNotas", params("31/03/2024", "01/03/2024"));
			fail();
		} catch (InvocationTargetException e) {
			// The service's exception surfaces as the cause of the InvocationTargetException
			// raised by call.
			assertEquals("A data inicial tem que ser anterior à data final.", e.getCause().getMessage());
		}
	}

	@Test
	public void gerarNotasRecusaODestinoQueNaoLancaPorLinhaEAceitaOQueLanca() throws Exception {
		// companies 2 and 3 have an EFD profile; only 3 writes one book line per note item
		sql("INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (2, 10), (3, 10)",
				"INSERT INTO TGFEMP (CODEMP, PERFILEFD, LIVRO1PARA1TGFITE) VALUES (2, 'A', 'N'), (3, 'A', 'S')",
				nota(501, 1100, 100, "V", "DATE '2024-03-05'", "NULL", 1000, 120), item(501, 1, 6102, 1000, 12, 120));
		try {
			// The empDest element is inserted in front of empresa, which sends company 1's notes
			// to another company.
			call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024").replace("<empresa>", "<empDest>2</empDest><empresa>"));
			fail();
		} catch (InvocationTargetException e) {
			String msg = e.getCause().getMessage();
			// Company 2 has an EFD profile but LIVRO1PARA1TGFITE 'N', so it is rejected with the
			// company preferences message naming it.
			assertTrue(msg, msg.startsWith("ATENÇÃO! Verifique as preferências da empresa.\nEmpresa(s): 2.\n"));
		}

		String resposta = call("LivUGerSPBean.gerarNotas", params("01/03/2024", "31/03/2024").replace("<empresa>", "<empDest>3</empDest><empresa>"))
				.getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("1 nota(s) gerada(s)."));
		// The accepted line is stored under destination company 3, keeps company 1 as CODEMPORIG,
		// and stays of origin E.
		Object[] liv = rows("SELECT CODEMP, CODEMPORIG, ORIGEM FROM TGFLIV WHERE NUNOTA = 501").get(0);
		assertValor("3", liv[0]);
		assertValor("1", liv[1]);
		assertEquals("E", liv[2]);
	}

	@Test
	public void gerarCanceladasLancaAsNotasCanceladasComONumeroNegativo() throws Exception {
		// Only 601 and 602 fall inside the period. 603 is outside it.
		sql("INSERT INTO TGFCAB_EXC (NUNOTA, NUMNOTA, CODEMP, SERIENOTA, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, DTMOV, MOTCANCEL)"
				+ " VALUES (601, 11, 1, '1', 100, 1100, " + TOP + ", 'V', DATE '2024-03-08', DATE '2024-03-08', 'ERRO'),"
				+ " (602, 12, 1, '1', 100, 1100, " + TOP + ", 'V', DATE '2024-03-09', DATE '2024-03-09', 'DESISTENCIA'),"
				+ " (603, 13, 1, '1', 100, 1100, " + TOP + ", 'V', DATE '2024-04-09', DATE '2024-04-09', 'ABRIL')");

		String resposta = call("LivUGerSPBean.gerarCanceladas", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("2 cancelamento(s) gerado(s)."));
		List<Object[]> liv = rows("SELECT NUNOTA, ORIGEM, ENTSAI, NUMNOTA, OBSERVACAO, UFDESTINO FROM TGFLIV ORDER BY NUNOTA DESC");
		assertEquals(2, liv.size());
		// Sorting by NUNOTA descending puts -601 before -602, because cancelled notes are stored
		// with their number negated and origin C.
		assertValor("-601", liv.get(0)[0]);
		assertEquals("C", liv.get(0)[1]);
		// The observation is "NF CANCELADA" followed by MOTCANCEL, and the destination MG comes
		// from partner 100's city.
		assertEquals("NF CANCELADA ERRO", liv.get(0)[4]);
		assertEquals("MG", liv.get(0)[5]);
	}

	@Test
	public void gerarFinanceiroLancaOsTitulosSemNota() throws Exception {
		// 701: energy bill, taxed; 702: the same of April
		sql("INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, NUMNOTA, DTNEG, VLRDESDOB, BASEICMS, ALIQICMS, VLRICMS)"
				+ " VALUES (701, 1, 200, 1300, " + TOP + ", 555, DATE '2024-03-10', 300, 250, 18, 45),"
				+ " (702, 1, 200, 1300, " + TOP + ", 556, DATE '2024-04-10', 100, 100, 18, 18)");

		String resposta = call("LivUGerSPBean.gerarFinanceiro", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("1 financeiro(s) gerado(s)."));
		List<Object[]> liv = rows("SELECT NUNOTA, ORIGEM, CODCFO, BASEICMS, VLRICMS, OUTRASICMS, VLRCTB, CODMODDOC, ENTSAI FROM TGFLIV");
		assertEquals(1, liv.size());
		assertEquals("F", liv.get(0)[1]);
		assertValor("1253", liv.get(0)[2]);
		assertValor("45", liv.get(0)[4]);
		// OUTRASICMS 50 is VLRDESDOB 300 minus BASEICMS 250. CFOP 1253 and document model 6 come
		// from TOP 1300.
		assertValor("50", liv.get(0)[5]);
		assertValor("6", liv.get(0)[7]);
	}

	@Test
	public void gerarReducaoZLancaOsTotalizadoresDeIcms() throws Exception {
		sql("INSERT INTO TGFECF (NUECF, CODEMP, CODMAQ, DTMOV, CONTZ) VALUES (801, 1, 1, DATE '2024-03-11', 45), (802, 1, 1, DATE '2024-03-12', 46)",
				"INSERT INTO TGFIEC (NUECF, SEQUENCIA, TRIBUTACAO, ALIQUOTA, VALOR, VLRICMS) VALUES (801, 1, 'T1800', 18, 200, 36),"
						+ " (801, 2, 'F', 0, 50, 0), (801, 3, 'ISS', 5, 30, 0), (802, 1, 'I', 0, 100, 0)");

		String resposta = call("LivUGerSPBean.gerarReducaoZ", params("01/03/2024", "31/03/2024")).getBodyElement().getTextTrim();

		assertTrue(resposta, resposta.startsWith("2 reduções Z geradas."));
		List<Object[]> liv = rows("SELECT NUNOTA, SEQUENCIA, CODCFO, BASEICMS, VLRICMS, ISENTASICMS, OUTRASICMS, VLRCTB FROM TGFLIV ORDER BY 1, 2");
		// Four totalizers yield three rows, so the ISS totalizer produces no ICMS book line.
		assertEquals(3, liv.size());
		assertValor("36", liv.get(0)[4]);
		assertValor("5405", liv.get(1)[2]);
		assertValor("50", liv.get(1)[6]);
		assertValor("100", liv.get(2)[5]);
	}

	@Test
	public void gerarRodaOAgendamentoEGuardaOsTotais() throws Exception {
		sql(nota(501, 1100, 100, "V", "DATE '2024-03-05'", "NULL", 1000, 120), item(501, 1, 6102, 1000, 12, 120),
				"INSERT INTO AGENDAMENTO_TAREFA (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, TIPOEXEC, CONFIG) VALUES (1, 'LIV', 1, 'S', 'M', '<config/>')");

		// The scheduled run is identified by nuAgendamento, tipoAge and sequencia matching the
		// AGENDAMENTO_TAREFA row, and requests notes only, using dataInicial and dataFinal rather
		// than datIni and datFim.
		call("LivUGerSPBean.gerar", "<requestBody><params><nuAgendamento>1</nuAgendamento><tipoAge>LIV</tipoAge><sequencia>1</sequencia>"
				+ "<empresa>1</empresa><saidas>S</saidas><isNotas>S</isNotas><dataInicial>01/03/2024</dataInicial>"
				+ "<dataFinal>31/03/2024</dataFinal><codUsu>0</codUsu></params></requestBody>");

		assertEquals(1, rows("SELECT * FROM TGFLIV WHERE NUNOTA = 501").size());
		// The casts make the text columns come back as strings for the contains checks.
		Object[] agenda = rows("SELECT CAST(CONFIG AS VARCHAR2(4000)), CAST(INFO AS VARCHAR2(4000)) FROM AGENDAMENTO_TAREFA").get(0);
		// After the run the schedule's CONFIG records the note count and INFO records the
		// company's code and name.
		assertTrue(String.valueOf(agenda[0]), agenda[0].toString().contains("<notas>1</notas>"));
		assertTrue(String.valueOf(agenda[1]), agenda[1].toString().contains("Empresa 1 - EMPRESA UM"));
	}
}
