/*
 * Generates the output book through RegistroSaidaSPBean: the P2 and P2A layouts with cancelled and
 * voided numbers, the TARE and REA summaries by item CFOP, and the last-page round trip. A P2A
 * request with IPI aliquot lines is refused.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class RegistroSaidaSPBeanTest extends LivroReportTestCase {

	@Test
	public void livroP2AgrupaNotasDoDiaESeparaCanceladas() throws Exception {
		// Notes 201 and 202 are normal sales of the same day. Negative notes -203 and -204 carry
		// zero values, and -204 gets origin I. Only the positive notes receive an issue date of 5
		// March.
		sql(EMPRESA, "INSERT INTO TGFEMP (CODEMP, ULTPAGLIVSAIDA) VALUES (1, 20)", liv(201, "S", 6, 9001, 5102, "MG", 1000, 1000, 18),
				liv(202, "S", 6, 9002, 5102, "MG", 500, 500, 18), liv(-203, "S", 6, 9003, 5102, "MG", 0, 0, 0),
				liv(-204, "S", 7, 9004, 5102, "MG", 0, 0, 0), "UPDATE TGFLIV SET DTDOC = DATE '2024-03-05' WHERE NUNOTA > 0",
				"UPDATE TGFLIV SET ORIGEM = 'I' WHERE NUNOTA = -204"); // 9004 a voided number
		ServiceContext ctx = call("RegistroSaidaSPBean.visualizarRelatorio", "<requestBody><parametro empresa='1' dtInicio='01/03/2024'"
				+ " dtFim='31/03/2024' modelo='P2' ehPDF='S' observacao='S' resumoCFO='S' imprimeDataEmissao='S' pgInicial='20'/></requestBody>");

		assertEquals("22", ctx.getBodyElement().getAttributeValue("PAGINA")); // the book and, on a page of their own, the summaries
		String texto = texto(ctx);
		// The two notes of the day print as one range, 9001 a 9002, with 1000 + 500 = 1500 and 18
		// % of it = 270. Number 9003 appears as CANCELADA.
		assertTrue(texto, texto.contains("9001 a 9002") && texto.contains("CANCELADA") && texto.contains("150000") && texto.contains("27000"));
		assertTrue(texto, texto.contains("05/03/2024") && texto.contains("INUTILIZADA"));

		// P2A with imprimeDataEmissao must also print the issue date and both kinds of blank
		// numbers.
		texto = texto(call("RegistroSaidaSPBean.visualizarRelatorio", "<requestBody><parametro empresa='1' dtInicio='01/03/2024'"
				+ " dtFim='31/03/2024' modelo='P2A' ehPDF='S' imprimeDataEmissao='S'/></requestBody>"));
		assertTrue(texto, texto.contains("05/03/2024") && texto.contains("CANCELADA") && texto.contains("INUTILIZADA"));

		// The page saved by salvaUltimaPagina is the one getUltimaPaginaSaida returns.
		call("RegistroSaidaSPBean.salvaUltimaPagina", "<requestBody><parametro empresa='1' pgFinal='21'/></requestBody>");
		ctx = call("RegistroSaidaSPBean.getUltimaPaginaSaida", "<requestBody><parametro empresa='1'/></requestBody>");
		assertEquals("21", ctx.getBodyElement().getChild("resposta").getChildText("PAGINA"));
	}

	@Test
	public void resumosTareEReaPorCfopDoItem() throws Exception {
		// One note with two book rows. Setting the 5405 row to sequence 2 pairs each row with its
		// item, so the TARE and REA rows are summed under the CFOP of their own item.
		sql(EMPRESA, liv(250, "S", 22, 9050, 5102, "MG", 1000, 1000, 12), liv(250, "S", 22, 9050, 5405, "MG", 500, 500, 17),
				"UPDATE TGFLIV SET SEQUENCIA = 2 WHERE CODCFO = 5405", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODCFO) VALUES (250, 1, 5102), (250, 2, 5405)",
				"INSERT INTO TGFLTARE (NUNOTA, SEQUENCIA, BASE, ALIQUOTA, VALOR, REDUCAO, VLRCTB) VALUES (250, 1, 1000, 12, 120, 20, 1000), (250, 2, 500, 17, 85, 15, 500)",
				"INSERT INTO TGFLREA (NUNOTA, ORIGEM, SEQUENCIA, CODCFO, BASE, ALIQUOTA, VALOR) VALUES (250, 'E', 1, 5102, 1000, 4.5, 45), (250, 'E', 2, 5405, 500, 2.5, 12.5)");
		// Shared request prefix; each call below adds only one summary flag.
		String pedido = "<requestBody><parametro empresa='1' dtInicio='01/03/2024' dtFim='31/03/2024' modelo='P2' ehPDF='S' ";

		String texto = texto(call("RegistroSaidaSPBean.visualizarRelatorio", pedido + "imprimeResumoTARE='S'/></requestBody>"));
		// The 5102 line reads aliquot 12, base 1000, accounting 1000, reduction 20 and value 120.
		// The totals are 1000 + 500, reductions 20 + 15 = 35 and values 120 + 85 = 205.
		assertTrue(texto, texto.contains("5102 1200 100000 100000 2000 12000") && texto.contains("TOTAIS 150000 150000 3500 20500"));
		// The REA summary stays out unless its own flag is sent.
		assertTrue(texto, !texto.contains("RESUMO REA"));

		texto = texto(call("RegistroSaidaSPBean.visualizarRelatorio", pedido + "imprimirResumoREA='S'/></requestBody>"));
		// REA lines per CFOP: aliquot 4.5 on 1000 gives 45, and 2.5 on 500 gives 12.5.
		assertTrue(texto, texto.contains("5102 450 100000 4500") && texto.contains("5405 250 50000 1250"));
	}

	@Test
	public void modeloP2ANaoSeparaAliquotasDeIpi() throws Exception {
		try {
			// Model P2A together with linhasIPI must fail with a message that names P2A.
			call("RegistroSaidaSPBean.visualizarRelatorio", "<requestBody><parametro empresa='1' modelo='P2A' linhasIPI='S'/></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("P2A"));
		}
	}
}
