/*
 * Drives the IPI apportionment facade by its service names against a fresh database that livro
 * fills before each test. The data is one company, three January entry rows, one January and one
 * February output row, and a December code 17 row holding a credit balance of 30. One test saves
 * January, then reads back the seventeen stored codes and the demonstratives. Another renders the
 * report as a PDF kept in the session, and the last stores and rereads the company's last page.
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

public class RegistroApuracaoIPISPBeanTest extends ErpTestCase {

	/**
	 * Adjustments sent by both the save and the report: 5 of other debits, 3 of credit reversals
	 * and a credit balance of 30, with their notes, codes and process number. Both tests expect
	 * the same 208, 170 and 38 because they send this same block.
	 */
	private static final String AJUSTES = "<nroOutrosDebitos>5</nroOutrosDebitos><obsOutrosDebitos>Nota complementar</obsOutrosDebitos>"
			+ "<ajusteOutrosDebitos>001</ajusteOutrosDebitos><numProcOutrosDebitos>NC-77</numProcOutrosDebitos>"
			+ "<nroEstornoCreditos>3</nroEstornoCreditos><ajusteEstornoCreditos>002</ajusteEstornoCreditos>"
			+ "<saldoCredor>30</saldoCredor><observacoes>IPI de janeiro</observacoes>";

	/**
	 * One TGFLIV row of company 1, note 1, with accounting value and IPI base fixed at 1000 and no
	 * exempt or other amounts. Only the direction, date, CFOP and IPI vary, so each row adds
	 * nothing but its IPI to the apportionment.
	 */
	private static String liv(String entSai, String dhmov, int cfop, int ipi) {
		return "INSERT INTO TGFLIV (CODEMP, NUNOTA, ORIGEM, ENTSAI, DHMOV, CODCFO, VLRCTB, BASEIPI, VLRIPI, ISENTASIPI, OUTRASIPI)"
				+ " VALUES (1, 1, 'E', '" + entSai + "', DATE '" + dhmov + "', " + cfop + ", 1000, 1000, " + ipi + ", 0, 0)";
	}

	@Before
	public void livro() throws Exception {
		// Of the three entries only the CFOP 1102 and 3102 rows reach the stored codes. The 9 of
		// the 5949 entry and the 77 of the February output must stay out of January.
		sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'Industria Exemplo')", "INSERT INTO TGFEMP (CODEMP) VALUES (1)",
				liv("E", "2024-01-05", 1102, 100), liv("E", "2024-01-12", 3102, 40), liv("E", "2024-01-13", 5949, 9),
				liv("S", "2024-01-15", 5102, 200), liv("S", "2024-02-01", 5102, 77),
				"INSERT INTO TGFLOU (CODEMP, DTREF, TIPOIMPOSTO, CODIGO, VALOR) VALUES (1, DATE '2023-12-01', 'P', 17, 30)");
	}

	/**
	 * Compares with BigDecimal.compareTo, so a stored 30.00 equals the expected 30; the failure
	 * message shows both values.
	 */
	private static void assertValor(String esperado, Object valor) {
		assertEquals(esperado + " <> " + valor, 0, new BigDecimal(esperado).compareTo(new BigDecimal(valor.toString())));
	}

	/**
	 * Asks for January 2024 of company 1 and returns the demonstrativos element of the response
	 * body.
	 */
	private static Element demonstrativos() throws Exception {
		return call("RegistroApuracaoIPISPBean.buscarDemonstrativos", "<requestBody><params><codEmp>1</codEmp><dataInicial>01/01/2024"
				+ "</dataInicial><dataFinal>31/01/2024</dataFinal></params></requestBody>").getBodyElement().getChild("demonstrativos");
	}

	@Test
	public void salvarApuraOPeriodoEOsDemonstrativosVoltamDoBanco() throws Exception {
		// Nothing is saved yet, so this 30 can only come from the December code 17 row: the
		// previous period's balance is offered before any save.
		assertValor("30", demonstrativos().getChildText("saldoCredor"));

		call("RegistroApuracaoIPISPBean.salvar", "<requestBody><params><codEmp>1</codEmp><dataInicial>01/01/2024</dataInicial>"
				+ "<dataFinal>31/01/2024</dataFinal>" + AJUSTES + "</params></requestBody>");

		// The saved codes are stored under the first day of the period that was sent.
		List<Object[]> linhas = rows("SELECT CODIGO, VALOR FROM TGFLOU WHERE DTREF = DATE '2024-01-01' AND CODIGO BETWEEN 1 AND 17 ORDER BY CODIGO");
		assertEquals(17, linhas.size());
		// Worked trace: codes 1 and 2 take the 100 and 40 of the 1102 and 3102 entries. Code 6 =
		// 100 + 40 = 140, and adding the prior 30 at 7 gives 170 at 8. Code 9 holds only January's
		// output of 200, 10 the 3 of reversals and 12 the 5 of other debits, so 13 = 200 + 3 + 5 =
		// 208. Code 16 = 208 - 170 = 38 due, and 17 carries no credit.
		String[] esperado = { "100", "40", "0", "0", "0", "140", "30", "170", "200", "3", "0", "5", "208", "208", "170", "38", "0" };
		for (int i = 0; i < esperado.length; i++) {
			assertValor(esperado[i], linhas.get(i)[1]);
		}
		// Reading January again after the save returns the adjustments that salvar stored.
		Element dem = demonstrativos();
		assertValor("5", dem.getChildText("nroOutrosDebitos"));
		assertEquals("Nota complementar", dem.getChildText("obsOutrosDebitos"));
		assertEquals("NC-77", dem.getChildText("numProcOutrosDebitos"));
		assertEquals("002", dem.getChildText("ajusteEstornoCreditos"));
		assertValor("30", dem.getChildText("saldoCredor"));
		assertEquals("IPI de janeiro", dem.getChildText("observacoes"));
		// A save without dataFinal is refused; the bean's exception arrives wrapped in
		// InvocationTargetException, and no February row may have been written.
		try {
			call("RegistroApuracaoIPISPBean.salvar", "<requestBody><params><codEmp>1</codEmp><dataInicial>01/02/2024</dataInicial>"
					+ "</params></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("preencher a Empresa e o período"));
		}
		assertEquals(0, rows("SELECT * FROM TGFLOU WHERE DTREF = DATE '2024-02-01'").size());
	}

	@Test
	public void relatorioApuraComOsValoresDaTelaEContaAsPaginas() throws Exception {
		ServiceContext ctx = call("RegistroApuracaoIPISPBean.visualizarRelatorio", "<requestBody><params><codEmp>1</codEmp>"
				+ "<dtInicio>01/01/2024</dtInicio><dtFinal>31/01/2024</dtFinal><pgInicial>4</pgInicial>" + AJUSTES + "</params></requestBody>");

		// pgInicial 4 yields 5 both as the returned PAGINA and as the Folha printed on the first
		// page.
		assertEquals("5", ctx.getBodyElement().getAttributeValue("PAGINA"));
		// The PDF is not in the body: the chave attribute names the session attribute that holds
		// it as a SessionFile.
		SessionFile pdf = (SessionFile) ctx.getHttpRequest().getSession().getAttribute(ctx.getBodyElement().getAttributeValue("chave"));
		String texto = new PdfTextExtractor(new PdfReader(pdf.get())).getTextFromPage(1);
		assertTrue(texto, texto.contains("Folha: 5") && texto.contains("Industria Exemplo"));
		assertTrue(texto, texto.contains("208.00") && texto.contains("170.00") && texto.contains("38.00"));
	}

	@Test
	public void ultimaPaginaGravadaEhLidaDeVolta() throws Exception {
		// The stored last page comes back as resposta/PAGINA; a request without codEmp is refused
		// with a message naming that field.
		call("RegistroApuracaoIPISPBean.gravaUltimaPagina", "<requestBody><parametro codEmp='1' pgFinal='5'/></requestBody>");
		assertEquals("5", call("RegistroApuracaoIPISPBean.getUltimaPagina", "<requestBody><parametro codEmp='1'/></requestBody>")
				.getBodyElement().getChild("resposta").getChildText("PAGINA"));
		try {
			call("RegistroApuracaoIPISPBean.gravaUltimaPagina", "<requestBody><parametro pgFinal='9'/></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("codEmp"));
		}
	}
}
