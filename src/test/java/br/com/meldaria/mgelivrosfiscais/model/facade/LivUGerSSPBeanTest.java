/*
 * Exercises the ISS service book generation through gerarNotas, gerarCanceladas, gerarFinanceiro,
 * gerarReducaoZ and gerar, checking the TGFLIS lines each one writes. Before every test, cadastro
 * seeds company 1 in MG, a partner in SP and one abroad, a service product and a resale product,
 * and two TOPs: 500 for services provided and 600 for services acquired. Each test inserts its own
 * notes, cancelled notes, titles or reductions and calls the service for a fixed March period
 * built by params. It then reads TGFLIS back and compares numbers with assertValor.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class LivUGerSSPBeanTest extends ErpTestCase {

	/**
	 * The same timestamp serves as TGFTOP.DHALTER and every DHTIPOPER, so notes and titles resolve
	 * to the TOP versions seeded here.
	 */
	private static final String TOP = "TIMESTAMP '2024-01-01 00:00:00'";

	/** Company 1 in city 10 (MG), partner 100 in city 20 (SP), partner 200 abroad; TOP 500 provides, 600 acquires. */
	@Before
	public void cadastro() throws Exception {
		// The 'XX' state belongs to country 2, which makes partner 200 foreign. The expected
		// UFORIGEM of its acquisition is EX.
		sql("INSERT INTO TSIUFS (CODUF, UF, CODPAIS) VALUES (1, 'MG', 1), (2, 'SP', 1), (9, 'XX', 2)",
				"INSERT INTO TSICID (CODCID, UF) VALUES (10, 1), (20, 2), (90, 9)",
				"INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (1, 10)",
				"INSERT INTO TGFEMP (CODEMP, LIVRO1PARA1TGFITE) VALUES (1, 'N')",
				"INSERT INTO TGFPAR (CODPARC, CODCID) VALUES (100, 20), (200, 90)",
				"INSERT INTO TGFPRO (CODPROD, USOPROD) VALUES (1, 'S'), (2, 'R')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALLIVISS, CODMODDOC, CODMODDOCISS, CODCFPS) VALUES (500, " + TOP
						+ ", 'S', 1, 99, 9201), (600, " + TOP + ", 'E', 1, NULL, 1205)");
	}

	/**
	 * Fixes company 1, destination 0 and the March period. extra is spliced inside params, so
	 * callers add flags such as prestacoes or codUsu as XML elements.
	 */
	private static String params(String extra) {
		return "<requestBody><params><empresa>1</empresa><empresaDestino>0</empresaDestino><dataInicial>01/03/2024</dataInicial>"
				+ "<dataFinal>31/03/2024</dataFinal>" + extra + "</params></requestBody>";
	}

	/**
	 * NUMNOTA is nuNota - 1000, so 1001 gets 1. dtNeg is wrapped in a DATE literal, while dtEntSai
	 * and status are raw SQL, so callers pass "NULL" or a quoted value.
	 */
	private static String nota(int nuNota, int top, int parc, String dtNeg, String dtEntSai, String status, int vlrNota, int baseIss,
			int descServ, String retido) {
		return "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, SERIENOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, DTENTSAI, STATUSNOTA,"
				+ " STATUSNFSE, VLRNOTA, BASEISS, VLRDESCSERV, ISSRETIDO) VALUES (" + nuNota + ", " + (nuNota - 1000) + ", 1, '1', " + parc
				+ ", " + top + ", " + TOP + ", DATE '" + dtNeg + "', " + dtEntSai + ", 'L', " + status + ", " + vlrNota + ", " + baseIss
				+ ", " + descServ + ", '" + retido + "')";
	}

	/**
	 * Amounts are taken as strings so decimal values such as 33.33 go into the SQL unchanged.
	 */
	private static String item(int nuNota, int seq, int prod, String vlrTot, String base, String aliq, int codTrib, int cfps) {
		return "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, VLRTOT, BASEISS, ALIQISS, CODTRIBISS, CODCFPS) VALUES (" + nuNota + ", "
				+ seq + ", " + prod + ", " + vlrTot + ", " + base + ", " + aliq + ", " + codTrib + ", " + cfps + ")";
	}

	private static String resposta(ServiceContext ctx) {
		return ctx.getBodyElement().getTextTrim();
	}

	private static void assertValor(String esperado, Object valor) {
		// compareTo ignores scale, so "30" matches 30.00. The column must come back as a
		// BigDecimal.
		assertEquals(esperado + " <> " + valor, 0, new BigDecimal(esperado).compareTo((BigDecimal) valor));
	}

	@Test
	public void gerarNotasEspalhaODescontoDosServicosEGeraNotaSemServico() throws Exception {
		// 1001: three services with a discount of 10 on 100 (residue 0.01 to the first); 1002: retained ISS from abroad,
		// filed by its entry date; 1003: no service, only with geraIssZerado; 1004: outside the period.
		sql(nota(1001, 500, 100, "2024-03-05", "NULL", "NULL", 90, 90, 10, "N"), item(1001, 1, 1, "33.33", "30", "5", 0, 9201),
				item(1001, 2, 1, "33.33", "30", "5", 0, 9202), item(1001, 3, 1, "33.34", "30", "5", 0, 9203),
				nota(1002, 600, 200, "2024-02-28", "DATE '2024-03-02'", "NULL", 200, 200, 0, "S"), item(1002, 1, 1, "200", "200", "2", 1, 1301),
				nota(1003, 500, 100, "2024-03-10", "NULL", "NULL", 35, 0, 0, "N"), item(1003, 1, 2, "35", "0", "0", 0, 0),
				nota(1004, 500, 100, "2024-04-01", "NULL", "NULL", 50, 50, 0, "N"), item(1004, 1, 1, "50", "50", "5", 0, 0));

		// Both provided and acquired services are requested, and geraIssZerado makes note 1003,
		// which has no service, produce a line as well.
		ServiceContext ctx = call("LivUGerSSPBean.gerarNotas", params("<prestacoes>S</prestacoes><aquisicoes>S</aquisicoes><geraIssZerado>S</geraIssZerado>"));

		// Five lines: three items of 1001, one of 1002 and one of 1003. 1004 falls outside the
		// period.
		assertEquals("5 lançamento(s) gerado(s).", resposta(ctx));
		List<Object[]> lis = rows("SELECT NUNOTA, SEQUENCIA, VLRCTB, CODCFPS, ENTSAI, RETIDO, UFORIGEM, UFDESTINO, CODCIDEXECSERV, DTFILT,"
				+ " OBSERVACAO, ORIGEM, DIGITADO FROM TGFLIS ORDER BY NUNOTA, SEQUENCIA");
		assertEquals(5, lis.size());
		// The discount 10 is split by item total: each item gets 3.33, totalling 9.99, and the
		// 0.01 residue goes to the first item, giving 3.34. The values are therefore 33.33 - 3.34,
		// 33.33 - 3.33 and 33.34 - 3.33.
		assertValor("29.99", lis.get(0)[2]);
		assertValor("30.00", lis.get(1)[2]);
		assertValor("30.01", lis.get(2)[2]);
		assertValor("9203", lis.get(2)[3]);
		Object[] aquisicao = lis.get(3);
		// The acquisition from abroad is an entry with retained ISS from EX to MG. The service
		// city is company 1's city 10.
		assertEquals("E S EX MG", aquisicao[4] + " " + aquisicao[5] + " " + aquisicao[6] + " " + aquisicao[7]);
		assertValor("10", aquisicao[8]);
		// DTFILT follows the entry date, which puts 1002 in the period even though it was
		// negotiated before it.
		assertTrue(aquisicao[9].toString().startsWith("2024-03-02"));
		assertEquals("NF SEM SERVIÇO", lis.get(4)[10]);
		assertValor("35", lis.get(4)[2]);
		assertEquals("E N", lis.get(4)[11] + " " + lis.get(4)[12]);
	}

	@Test
	public void gerarNotasParaComNotaDeServicoPendenteSemApagarOLivro() throws Exception {
		// Note 1001 has STATUSNFSE 'A'. Row 999 is an old generated line that would normally be
		// removed.
		sql(nota(1001, 500, 100, "2024-03-05", "NULL", "'A'", 90, 90, 0, "N"), item(1001, 1, 1, "90", "90", "5", 0, 0),
				"INSERT INTO TGFLIS (NUNOTA, SEQUENCIA, ORIGEM, ENTSAI, DTFILT, CODEMPORIG, DIGITADO) VALUES (999, 1, 'E', 'S', DATE '2024-03-03', 1, 'N')");
		try {
			call("LivUGerSSPBean.gerarNotas", params("<prestacoes>S</prestacoes>"));
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("AGUARDANDO AUTORIZAÇÃO"));
		}
		// The old line survives, so the pending service note check runs before anything is
		// deleted.
		assertEquals(1, rows("SELECT * FROM TGFLIS").size());
	}

	@Test
	public void gerarNotasRecusaEmpresaDestinoComPerfilEfdQueNaoGeraPorLinha() throws Exception {
		// 2 has an EFD profile and doesn't book by line; 3 books by line
		sql("INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (2, 10), (3, 10)",
				"INSERT INTO TGFEMP (CODEMP, LIVRO1PARA1TGFITE, PERFILEFD, CODINCTRIB) VALUES (2, 'N', 'A', NULL), (3, 'S', NULL, 1)",
				nota(1001, 500, 100, "2024-03-05", "NULL", "NULL", 90, 90, 0, "N"), item(1001, 1, 1, "90", "90", "5", 0, 0));
		String req = params("<prestacoes>S</prestacoes>");
		try {
			// Replacing "Destino>0<" changes only empresaDestino, which sends the notes to company
			// 2 and then to company 3.
			call("LivUGerSSPBean.gerarNotas", req.replace("Destino>0<", "Destino>2<"));
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(),
					e.getCause().getMessage().startsWith("ATENÇÃO! Verifique as preferências da empresa.\nEmpresa(s): 2.\n"));
		}

		ServiceContext ctx = call("LivUGerSSPBean.gerarNotas", req.replace("Destino>0<", "Destino>3<"));

		assertEquals("1 lançamento(s) gerado(s).", resposta(ctx));
		List<Object[]> lis = rows("SELECT NUNOTA, CODEMP, CODEMPORIG, ORIGEM FROM TGFLIS");
		assertEquals(1, lis.size());
		// The line is stored under company 3, with company 1 as origin company and origin E.
		assertEquals("1001 3 1 E", lis.get(0)[0] + " " + lis.get(0)[1] + " " + lis.get(0)[2] + " " + lis.get(0)[3]);
	}

	@Test
	public void gerarCanceladasGravaUmaLinhaPorItemComNumeroNegativo() throws Exception {
		// 2002 uses acquisition TOP 600 while only prestacoes is requested, so only 2001's two
		// items are expected.
		sql("INSERT INTO TGFCAB_EXC (NUNOTA, NUMNOTA, CODEMP, SERIENOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, DTMOV, MOTCANCEL) VALUES"
				+ " (2001, 60, 1, '1', 100, 500, " + TOP + ", DATE '2024-03-12', DATE '2024-03-12', 'ERRO DE DIGITACAO'),"
				+ " (2002, 61, 1, '1', 100, 600, " + TOP + ", DATE '2024-03-20', DATE '2024-03-20', NULL)",
				"INSERT INTO TGFITE_EXC (NUNOTA, SEQUENCIA, CODPROD, CODCFPS) VALUES (2001, 1, 1, 0), (2001, 2, 1, 9301), (2002, 1, 1, NULL)");

		ServiceContext ctx = call("LivUGerSSPBean.gerarCanceladas", params("<prestacoes>S</prestacoes>"));

		assertEquals("2 lançamento(s) gerado(s).", resposta(ctx));
		List<Object[]> lis = rows("SELECT NUNOTA, SEQUENCIA, ORIGEM, CODCFPS, OBSERVACAO, VLRCTB FROM TGFLIS ORDER BY SEQUENCIA");
		assertEquals(2, lis.size());
		assertEquals("-2001 1 C", lis.get(0)[0] + " " + lis.get(0)[1] + " " + lis.get(0)[2]);
		// Item 1 has CODCFPS 0, so the line takes TOP 500's CODCFPS 9201. Item 2 keeps its own
		// 9301.
		assertValor("9201", lis.get(0)[3]);
		assertValor("9301", lis.get(1)[3]);
		// Cancelled lines carry the negated note number, origin C, zero accounting value and "NF
		// CANCELADA" followed by the reason.
		assertEquals("NF CANCELADA ERRO DE DIGITACAO", lis.get(1)[4]);
		assertValor("0", lis.get(1)[5]);
	}

	@Test
	public void gerarFinanceiroGravaOsTitulosSemNotaDoPeriodo() throws Exception {
		// 3003 is renegotiated (kept out while liv.gerar.titulos.renegociados.de.frete is off), 3004 belongs to a note.
		String fin = "INSERT INTO TGFFIN (NUFIN, NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, DHMOV, DTENTSAI,"
				+ " VLRDESDOB, PERCISS, ISSRETIDO, NURENEG) VALUES ";
		sql(fin + "(3001, NULL, 901, 1, 100, 500, " + TOP + ", DATE '2024-03-15', TIMESTAMP '2024-03-15 10:00:00', NULL, 1000, 3, 'N', NULL)",
				fin + "(3002, NULL, 902, 1, 100, 600, " + TOP + ", DATE '2024-02-25', TIMESTAMP '2024-03-01 09:00:00', DATE '2024-03-01', 500, 2, 'S', NULL)",
				fin + "(3003, NULL, 903, 1, 100, 500, " + TOP + ", DATE '2024-03-16', TIMESTAMP '2024-03-16 10:00:00', NULL, 700, 3, 'N', 5)",
				fin + "(3004, 1001, 51, 1, 100, 500, " + TOP + ", DATE '2024-03-05', TIMESTAMP '2024-03-05 10:00:00', NULL, 90, 5, 'N', NULL)");

		// No prestacoes or aquisicoes flag is passed, yet both 3001 (provided) and 3002 (acquired)
		// are expected.
		ServiceContext ctx = call("LivUGerSSPBean.gerarFinanceiro", params(""));

		assertEquals("2 lançamento(s) gerado(s).", resposta(ctx));
		List<Object[]> lis = rows("SELECT NUNOTA, ORIGEM, ENTSAI, BASEISS, VLRISS, RETIDO, CODCIDEXECSERV, CODMODDOCISS FROM TGFLIS ORDER BY NUNOTA");
		assertEquals(2, lis.size());
		// Title lines store NUFIN in NUNOTA and use origin F.
		assertEquals("3001 F S", lis.get(0)[0] + " " + lis.get(0)[1] + " " + lis.get(0)[2]);
		// ISS 30 is 3% of VLRDESDOB 1000. Model 99 is TOP 500's CODMODDOCISS.
		assertValor("30", lis.get(0)[4]);
		assertValor("99", lis.get(0)[7]);
		// 3002 is an entry with retained ISS. Its model 1 equals TOP 600's CODMODDOC, since that
		// TOP's CODMODDOCISS is null.
		assertEquals("E S", lis.get(1)[2] + " " + lis.get(1)[5]);
		assertValor("10", lis.get(1)[6]);
		assertValor("1", lis.get(1)[7]);
	}

	@Test
	public void gerarReducaoZGravaUmaLinhaPorReducaoComISS() throws Exception {
		// 4003 falls outside the period. 4004 has two service totalizers at different rates.
		sql("INSERT INTO TGFECF (NUECF, CODEMP, CONTZ, DTMOV) VALUES (4001, 1, 120, DATE '2024-03-07'), (4002, 1, 121, DATE '2024-03-08'),"
				+ " (4003, 1, 122, DATE '2024-04-02'), (4004, 1, 123, DATE '2024-03-09')",
				"INSERT INTO TGFIEC (NUECF, TRIBUTACAO, VLRACUM, ALIQUOTA) VALUES (4001, '01S0500', 50, 5), (4001, 'F1', 80, 0),"
						+ " (4002, 'ISS', 30, 0), (4003, 'ISS', 10, 0), (4004, '03S0500', 40, 5), (4004, '04S0300', 60, 3)");

		ServiceContext ctx = call("LivUGerSSPBean.gerarReducaoZ", params(""));

		// Each of 4001, 4002 and 4004 produces one line.
		assertEquals("3 reduções Z geradas.", resposta(ctx));
		List<Object[]> lis = rows("SELECT NUNOTA, NUMNOTA, ORIGEM, ENTSAI, ALIQISS, VLRISS, VLRCTB, CODMODDOCISS, BASEISS FROM TGFLIS ORDER BY NUNOTA");
		assertEquals(3, lis.size());
		assertEquals("4001 Z S", lis.get(0)[0] + " " + lis.get(0)[2] + " " + lis.get(0)[3]);
		assertValor("5", lis.get(0)[4]);
		// 4001's 5% totalizer of 50 gives ISS 2.5. The F1 totalizer adds no ISS.
		assertValor("2.5", lis.get(0)[5]);
		// NUMNOTA carries the reduction counter CONTZ, and the ISS totalizer's 30 is booked as
		// ISS.
		assertValor("121", lis.get(1)[1]);
		assertValor("30", lis.get(1)[5]);
		assertValor("2", lis.get(1)[7]);
		// 4004's totalizers are merged into one line: base 40 + 60 = 100 and ISS 2 + 1.8 = 3.8.
		assertValor("100", lis.get(2)[8]);
		assertValor("3.8", lis.get(2)[5]);
	}

	@Test
	public void gerarFazTudoParaOUsuarioEPreservaOsLancamentosDigitados() throws Exception {
		sql("INSERT INTO USUARIO (CODUSU, NOMEUSU, CODGRUPO) VALUES (7, 'FISCAL', 1)",
				nota(1001, 500, 100, "2024-03-05", "NULL", "NULL", 90, 90, 0, "N"), item(1001, 1, 1, "90", "90", "5", 0, 0),
				"INSERT INTO TGFCAB_EXC (NUNOTA, NUMNOTA, CODEMP, SERIENOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, DTMOV) VALUES (2001, 60, 1,"
						+ " '1', 100, 500, " + TOP + ", DATE '2024-03-12', DATE '2024-03-12')",
				"INSERT INTO TGFITE_EXC (NUNOTA, SEQUENCIA, CODPROD, CODCFPS) VALUES (2001, 1, 1, 0)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, VLRDESDOB, PERCISS) VALUES (3001, 1, 100, 500, "
						+ TOP + ", DATE '2024-03-15', 1000, 3)",
				"INSERT INTO TGFECF (NUECF, CODEMP, CONTZ, DTMOV) VALUES (4001, 1, 120, DATE '2024-03-07')",
				"INSERT INTO TGFIEC (NUECF, TRIBUTACAO, VLRACUM, ALIQUOTA) VALUES (4001, 'ISS', 30, 0)",
				// a typed entry stays as typed; an old generated one of a note gone from the period is removed
				"INSERT INTO TGFLIS (NUNOTA, SEQUENCIA, ORIGEM, ENTSAI, DTFILT, CODEMPORIG, VLRCTB, DIGITADO) VALUES"
						+ " (3001, 1, 'F', 'S', DATE '2024-03-15', 1, 123, 'S'), (999, 1, 'E', 'S', DATE '2024-03-03', 1, 1, 'N')");

		// One call runs all four generators for user 7 and returns their messages in the retorno
		// element, one per line.
		ServiceContext ctx = call("LivUGerSSPBean.gerar", params("<codUsu>7</codUsu><prestacoes>S</prestacoes><aquisicoes>S</aquisicoes>"
				+ "<geraNotas>S</geraNotas><geraCanceladas>S</geraCanceladas><geraFinanceiro>S</geraFinanceiro><geraReducaoZ>S</geraReducaoZ>"));

		// Financeiro reports 0 because title 3001 already has a typed line.
		assertEquals("Notas: 1 lançamento(s) gerado(s).\nCanceladas: 1 lançamento(s) gerado(s).\nFinanceiro: 0 lançamento(s) gerado(s)."
				+ "\nRedução Z: 1 lançamento(s) gerado(s).", ctx.getBodyElement().getChildText("retorno"));
		List<Object[]> lis = rows("SELECT NUNOTA, ORIGEM, VLRCTB FROM TGFLIS ORDER BY ORIGEM, NUNOTA");
		// The rows are C, E, F and Z. The old generated 999 line was removed and the typed one
		// kept.
		assertEquals(4, lis.size());
		assertEquals("1001 E", lis.get(1)[0] + " " + lis.get(1)[1]);
		assertEquals("3001 F", lis.get(2)[0] + " " + lis.get(2)[1]);
		// The typed 3001 line still holds 123, not the title's 1000.
		assertValor("123", lis.get(2)[2]);
	}
}
