/*
 * Generates the entry book through RegistroEntradaSPBean: model P1 as a PDF with state summary and
 * totals, and model P1A as a spreadsheet, followed by a save and a reread of the last page.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.ServiceContext;

import org.junit.Test;

public class RegistroEntradaSPBeanTest extends LivroReportTestCase {

	@Test
	public void livroP1ComNotasETotais() throws Exception {
		// Two entries and one output: the book must list only notes 5001 and 880.
		sql(EMPRESA, liv(101, "E", 5, 5001, 1102, "MG", 1200, 1000, 18), liv(102, "E", 20, 880, 2403, "SP", 500, 400, 12),
				liv(201, "S", 6, 9001, 5102, "MG", 999, 999, 18));
		ServiceContext ctx = call("RegistroEntradaSPBean.visualizarRelatorio", "<requestBody><parametro empresa='1' dtInicio='01/03/2024'"
				+ " dtFim='31/03/2024' modelo='P1' ehPDF='S' resumoEstado='S' imprimeModelo='S' pgInicial='10'/></requestBody>");

		// pgInicial 10 comes back as PAGINA 11.
		assertEquals("11", ctx.getBodyElement().getAttributeValue("PAGINA"));
		String texto = texto(ctx);
		assertTrue(texto, texto.contains("REGISTRO DE ENTRADAS P1") && texto.contains("5001") && texto.contains("880"));
		// Totals: accounting 1200 + 500 = 1700 and tax 18 % of 1000 + 12 % of 400 = 180 + 48 =
		// 228. The output note 9001 must be absent.
		assertTrue(texto, texto.contains("170000") && texto.contains("22800") && !texto.contains("9001"));
		assertTrue(texto, texto.contains("RESUMO POR ESTADO"));
	}

	@Test
	public void livroP1AEmPlanilhaEPaginaGuardada() throws Exception {
		sql(EMPRESA, "INSERT INTO TGFEMP (CODEMP, ULTPAGLIVENTRAD) VALUES (1, 3)", liv(101, "E", 5, 5001, 1102, "MG", 1200, 1000, 18));
		ServiceContext ctx = call("RegistroEntradaSPBean.visualizarRelatorio", "<requestBody><parametro empresa='1' dtInicio='01/03/2024'"
				+ " dtFim='31/03/2024' modelo='P1A' ehPDF='N' observacao='S' livroEntrada='S' quinzena='S'/></requestBody>");
		// Without pgInicial the returned PAGINA is 1, although TGFEMP already holds 3 as the last
		// entry page.
		assertEquals("1", ctx.getBodyElement().getAttributeValue("PAGINA"));
		assertTrue(arquivo(ctx).length > 0);

		// The page saved by salvaUltimaPagina is the one getUltimaPaginaEntrada returns.
		call("RegistroEntradaSPBean.salvaUltimaPagina", "<requestBody><parametro empresa='1' pgFinal='12'/></requestBody>");
		ctx = call("RegistroEntradaSPBean.getUltimaPaginaEntrada", "<requestBody><parametro empresa='1'/></requestBody>");
		assertEquals("12", ctx.getBodyElement().getChild("resposta").getChildText("PAGINA"));
	}
}
