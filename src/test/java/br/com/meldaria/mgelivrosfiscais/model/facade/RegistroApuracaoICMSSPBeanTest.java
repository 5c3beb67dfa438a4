/*
 * Exercises RegistroApuracaoICMSSPBean on a book that every test starts from: entries 1 and 2 and
 * exits 3 and 4 of company 1 in January 2024, plus exit 6 in February, outside the period. Tests
 * save the apuração and read its lines back from TGFAJA by tax type, UF code and apuração type.
 * Other tests read the statements, generate the aliquot-differential adjustments, print the
 * report, and store and read back the last page. Amounts are compared as numbers, so BigDecimal
 * scale does not matter.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.meldaria.util.SessionFile;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class RegistroApuracaoICMSSPBeanTest extends ErpTestCase {

	private static final String PERIODO = "<codEmp>1</codEmp><dtInicio>01/01/2024</dtInicio><dtFinal>31/01/2024</dtFinal>";

	/**
	 * NUMNOTA is 500 plus nunota, VLRCTB equals the base, isentas and outras are zero and the
	 * origin UF is always SP; difIcms and difalDest go to DIFICMS and VLRICMSDIFALDEST.
	 */
	private static String liv(int nunota, String entSai, String dhmov, int cfop, int base, int icms, int difIcms, int difalDest, String ufDest) {
		return "INSERT INTO TGFLIV (CODEMP, NUNOTA, ORIGEM, SEQUENCIA, ENTSAI, DHMOV, DTDOC, NUMNOTA, SERIENOTA, CODMODDOC, CODPARC, CODCFO,"
				+ " VLRCTB, BASEICMS, VLRICMS, ISENTASICMS, OUTRASICMS, DIFICMS, UFORIGEM, UFDESTINO, VLRICMSDIFALDEST) VALUES (1, " + nunota
				+ ", 'E', 1, '" + entSai + "', DATE '" + dhmov + "', DATE '" + dhmov + "', " + (500 + nunota) + ", '1', 55, 100, " + cfop
				+ ", " + base + ", " + base + ", " + icms + ", 0, 0, " + difIcms + ", 'SP', '" + ufDest + "', " + difalDest + ")";
	}

	@Before
	public void livro() throws Exception {
		// ICMS on exits 3 and 4 is 360 + 21 = 381, and on entries 1 and 2 it is 180 + 35 = 215.
		// Note 2 carries a DIFICMS of 55, and note 4 a destination DIFAL of 33 for RJ, UF code 3.
		// The TSIPAR integers 7 and 8 are observation codes, and 7 is later read back as CODOBS.
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (1, 'SP'), (3, 'RJ')", "INSERT INTO TSICID (CODCID, UF) VALUES (10, 1)",
				"INSERT INTO TSIEMP (CODEMP, CODCID, RAZAOSOCIAL) VALUES (1, 10, 'Comercial Exemplo')", "INSERT INTO TGFEMP (CODEMP) VALUES (1)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, INTEIRO) VALUES ('liv.cod.obs.dif.icms', 0, 7), ('liv.cod.obs.icms.compl', 0, 8)",
				liv(1, "E", "2024-01-05", 1102, 1000, 180, 0, 0, "SP"), liv(2, "E", "2024-01-10", 2551, 500, 35, 55, 0, "SP"),
				liv(3, "S", "2024-01-15", 5102, 2000, 360, 0, 0, "SP"), liv(4, "S", "2024-01-20", 6108, 300, 21, 0, 33, "RJ"),
				liv(6, "S", "2024-02-03", 5102, 999, 179, 0, 0, "SP"));
	}

	/**
	 * Fails unless exactly one TGFAJA row matches, which is how the tests prove that a repeated
	 * salvar did not add rows.
	 */
	private static BigDecimal linha(String tipImposto, int codUF, int tipApuracao) throws Exception {
		List<Object[]> rows = rows("SELECT VLRAJUSTE FROM TGFAJA WHERE TIPIMPOSTO = '" + tipImposto + "' AND CODUF = " + codUF
				+ " AND TIPAPURACAO = " + tipApuracao);
		assertEquals(1, rows.size());
		return (BigDecimal) rows.get(0)[0];
	}

	private static void assertValor(String esperado, Object valor) {
		// compareTo ignores scale, so 381 and 381.00 are equal, and the message shows both values.
		assertEquals(esperado + " <> " + valor, 0, new BigDecimal(esperado).compareTo(new BigDecimal(valor.toString())));
	}

	@Test
	public void demonstrativosSomamAjustesNotasEDocumentosESaldoAnterior() throws Exception {
		// Adjustment 1 is dated December 2023 with type 14 and is expected back as the previous
		// credit balance of 25. Adjustments 2 and 3 carry zero themselves, and their notes in
		// TGFAJN hold 15 and 10.
		sql("INSERT INTO TGFAJA (NUAJA, CODEMP, DTREF, TIPIMPOSTO, TIPAPURACAO, CODUF, VLRAJUSTE) VALUES (1, 1, DATE '2023-12-01', 'C', 14, 0, 25),"
				+ " (2, 1, DATE '2024-01-01', 'C', 6, 0, 0), (3, 1, DATE '2024-01-01', 'C', 100, 0, 0)",
				"INSERT INTO TGFAJN (NUAJA, NUNOTA, SEQUENCIA, VLRAJUSTE) VALUES (2, 1, 1, 15), (3, 3, 1, 10)",
				"INSERT INTO TGFAJD (NUNOTA, ORIGEM, CODAJUSTE, VLRICMS) VALUES (3, 'E', '30000001', 12), (3, 'E', '01000002', 4)");

		Element dem = call("RegistroApuracaoICMSSPBean.buscarDemonstrativos", "<requestBody><params><codEmp>1</codEmp>"
				+ "<dataInicial>01/01/2024</dataInicial><dataFinal>31/01/2024</dataFinal></params></requestBody>").getBodyElement().getChild("demonstrativos");

		// Of the two TGFAJD amounts, 12 and 4, only the 12 is expected as other debits.
		assertValor("12", dem.getChildText("nroOutrosDebitos"));
		assertValor("15", dem.getChildText("nroOutrosCreditos"));
		assertValor("25", dem.getChildText("saldoCredor"));
		assertValor("0", dem.getChildText("nroOutrosCreditosSubs"));
		// The 10 on note 3 under type-100 adjustment 3 shows up in the observation text and not in
		// a total.
		assertEquals("Débitos Especiais (Extra-apuração): R$10,00", dem.getChildText("observacoes"));
	}

	@Test
	public void salvarGravaAApuracaoUmaVezPorLinhaEADifalPorUf() throws Exception {
		// 250 characters long; only the first 200 are expected to be stored.
		String obs = "Conferida " + "x".repeat(240);
		String pedido = "<requestBody><params>" + PERIODO + "<outrosDebitos>67</outrosDebitos><outrosCreditos>15</outrosCreditos>"
				+ "<saldoCredor>25</saldoCredor><saldoCredorProduzir>7.5</saldoCredorProduzir><observacoes>" + obs + "</observacoes></params></requestBody>";
		call("RegistroApuracaoICMSSPBean.salvar", pedido);
		// A second identical save must still leave one row per line, which the size check in linha
		// proves.
		call("RegistroApuracaoICMSSPBean.salvar", pedido);

		// 381 is the period's debits, 360 + 21.
		assertValor("381", linha("C", 0, 1));
		// 448 = 381 + the 67 other debits sent.
		assertValor("448", linha("C", 0, 4));
		// 255 = the 215 credits + 15 other credits + the 25 credit balance.
		assertValor("255", linha("C", 0, 10));
		// 193 = 448 - 255.
		assertValor("193", linha("C", 0, 13));
		assertValor("0", linha("C", 0, 14));
		// The 33 DIFAL of note 4 is saved as a D row under UF code 3, RJ.
		assertValor("33", linha("D", 3, 13));
		assertEquals(obs.substring(0, 200), rows("SELECT OBSERVACAO FROM TGFAJA WHERE TIPAPURACAO = 998").get(0)[0]);
		Element dem = call("RegistroApuracaoICMSSPBean.buscarDemonstrativos", "<requestBody><params><codEmp>1</codEmp>"
				+ "<dataInicial>01/01/2024</dataInicial><dataFinal>31/01/2024</dataFinal></params></requestBody>").getBodyElement().getChild("demonstrativos");
		assertValor("25", dem.getChildText("saldoCredor"));
		assertValor("7.5", dem.getChildText("saldoCredorProduzir"));
		try {
			// Company 2 with only a start date is refused, and the check below proves nothing of
			// company 2 was written.
			call("RegistroApuracaoICMSSPBean.salvar", "<requestBody><params><codEmp>2</codEmp><dtInicio>01/01/2024</dtInicio></params></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("preencher a Empresa e o período"));
		}
		assertEquals(0, rows("SELECT * FROM TGFAJA WHERE CODEMP = 2").size());
	}

	@Test
	public void salvarCortaObservacaoAlemDeMilCaracteres() throws Exception {
		call("RegistroApuracaoICMSSPBean.salvar", "<requestBody><params>" + PERIODO + "<observacoes>" + "a".repeat(1000) + "b".repeat(50)
				+ "</observacoes></params></requestBody>");

		// Types 998 to 1002 hold the observation in five rows of 200, so the 1000 a's fill them
		// exactly and the fifth row holds only a's; the 50 b's beyond are dropped.
		List<Object[]> obs = rows("SELECT OBSERVACAO FROM TGFAJA WHERE TIPAPURACAO BETWEEN 998 AND 1002 ORDER BY TIPAPURACAO");
		assertEquals(5, obs.size());
		assertEquals("a".repeat(200), obs.get(4)[0]);
		// A save with no amounts still writes the DIFAL row of note 4.
		assertValor("33", linha("D", 3, 13));
	}

	@Test
	public void diferencialDeAliquotaViraOutrosDebitosComSuasNotasUmaSoVez() throws Exception {
		// Adds notes 10 to 21, each dated on the day equal to its number and each with a DIFICMS
		// of 1.
		for (int n = 10; n < 22; n++) {
			sql(liv(n, "E", "2024-01-" + n, 2551, 100, 7, 1, 0, "SP"));
		}
		call("RegistroApuracaoICMSSPBean.gerarDifAliquotaICMS", "<requestBody><params>" + PERIODO + "</params></requestBody>");

		List<Object[]> ajustes = rows("SELECT AJA.TIPAPURACAO, AJA.CODOBS, AJA.OBSERVACAO, AJN.NUNOTA, AJN.NUMDOC, AJN.VLRAJUSTE"
				+ " FROM TGFAJA AJA JOIN TGFAJN AJN ON AJN.NUAJA = AJA.NUAJA ORDER BY AJN.NUNOTA");
		// 13 rows: note 2 with its 55 plus the twelve added notes.
		assertEquals(13, ajustes.size());
		assertValor("2", ajustes.get(0)[0]);
		assertValor("7", ajustes.get(0)[1]);
		assertTrue(ajustes.get(0)[2].toString().startsWith("Diferencial de Alíquota 502-"));
		// The observation starts with note 2's document 502 and is cut to 199 characters.
		assertEquals(199, ajustes.get(0)[2].toString().length());
		assertValor("2", ajustes.get(0)[3]);
		assertValor("55", ajustes.get(0)[5]);
		try {
			// Sending the stored observation back is refused, and the count below shows no
			// adjustment note was added.
			call("RegistroApuracaoICMSSPBean.gerarDifAliquotaICMS", "<requestBody><params>" + PERIODO
					+ "<observacoes>" + ajustes.get(0)[2] + "</observacoes></params></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("Já existe Diferencial de Alíquota"));
		}
		assertEquals(13, rows("SELECT * FROM TGFAJN").size());
	}

	@Test
	public void relatorioMostraOsTotaisDoLivroEDaApuracaoEContaAsPaginas() throws Exception {
		// Saved first, so the report has apuração rows to print.
		call("RegistroApuracaoICMSSPBean.salvar", "<requestBody><params>" + PERIODO + "</params></requestBody>");
		ServiceContext ctx = call("RegistroApuracaoICMSSPBean.visualizarRelatorio", "<requestBody><params>" + PERIODO
				+ "<pgInicial>10</pgInicial><ehPDF>true</ehPDF><imprimeApuracaoST>true</imprimeApuracaoST></params></requestBody>");

		// pgInicial 10 yields PAGINA 11, and the first page prints Folha: 11.
		assertEquals("11", ctx.getBodyElement().getAttributeValue("PAGINA"));
		SessionFile pdf = (SessionFile) ctx.getHttpRequest().getSession().getAttribute(ctx.getBodyElement().getAttributeValue("chave"));
		String texto = new PdfTextExtractor(new PdfReader(pdf.get())).getTextFromPage(1);
		assertTrue(texto, texto.contains("Folha: 11") && texto.contains("Comercial Exemplo"));
		// The report shows 1,500.00, the base of entries 1000 + 500, along with 215.00 credits,
		// 381.00 debits and 166.00, which is 381 - 215.
		assertTrue(texto, texto.contains("1,500.00") && texto.contains("215.00") && texto.contains("381.00") && texto.contains("166.00"));
	}

	@Test
	public void ultimaPaginaGravadaEhLidaDeVolta() throws Exception {
		// With no page stored yet, the answer is 0.
		assertEquals("0", call("RegistroApuracaoICMSSPBean.getUltimaPagina", "<requestBody><parametro codEmp='1'/></requestBody>")
				.getBodyElement().getChild("resposta").getChildText("PAGINA"));
		call("RegistroApuracaoICMSSPBean.gravaUltimaPagina", "<requestBody><parametro codEmp='1' pgFinal='11'/></requestBody>");
		assertEquals("11", call("RegistroApuracaoICMSSPBean.getUltimaPagina", "<requestBody><parametro codEmp='1'/></requestBody>")
				.getBodyElement().getChild("resposta").getChildText("PAGINA"));
	}
}
