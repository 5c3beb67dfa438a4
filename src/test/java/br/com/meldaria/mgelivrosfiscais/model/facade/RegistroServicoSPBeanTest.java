/*
 * Generates the ISS service book through RegistroServicoSPBean and checks how the initial page
 * follows the stored last page, both after a report run and after a direct call to
 * salvaUltimaPagina.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;

import org.junit.Test;

public class RegistroServicoSPBeanTest extends LivroReportTestCase {

	/**
	 * One output service row of company 1 dated in March 2024. The ISS is computed in integer
	 * arithmetic: 1500 * 5 / 100 = 75 and 800 * 2 / 100 = 16.
	 */
	private static String lis(int nunota, int dia, int numNota, int base, int aliq) {
		return "INSERT INTO TGFLIS (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, ENTSAI, DTDOC, DTFILT, NUMNOTA, SERIENOTA, CODPARC, VLRCTB, BASEISS,"
				+ " ALIQISS, VLRISS, RETIDO) VALUES (" + nunota + ", 1, 'E', 1, 'S', DATE '2024-03-" + dia + "', DATE '2024-03-" + dia + "', "
				+ numNota + ", 'S', 20, " + base + ", " + base + ", " + aliq + ", " + base * aliq / 100 + ", 'N')";
	}

	@Test
	public void livroIssGuardaUltimaPaginaSemCanceladas() throws Exception {
		sql(EMPRESA, "INSERT INTO TGFEMP (CODEMP, ULTPAGLIVISS) VALUES (1, 4)", lis(301, 10, 44, 1500, 5), lis(302, 15, 45, 800, 2),
				lis(-303, 16, 46, 0, 0));
		// With 4 stored as the last page, the initial page offered is 5.
		ServiceContext ctx = call("RegistroServicoSPBean.getPaginaInicial", "<requestBody><parametro empresa='1'/></requestBody>");
		assertEquals("5", ctx.getBodyElement().getChild("resposta").getChildText("PAGINA"));

		ctx = call("RegistroServicoSPBean.visualizarRelatorio", "<requestBody><parametro empresa='1' dtInicio='01/03/2024' dtFim='31/03/2024'"
				+ " paginaInicial='5' livro='3' prestado='S' gravaPagFinal='S'/></requestBody>");
		// Starting at page 5 the report returns PAGINA 6.
		assertEquals("6", ctx.getBodyElement().getAttributeValue("PAGINA"));
		String texto = texto(ctx);
		// Totals 1500 + 800 = 2300 and ISS 75 + 16 = 91; the negative note numbered 46 is not
		// listed.
		assertTrue(texto, texto.contains("44") && texto.contains("230000") && texto.contains("9100") && !texto.contains("46"));
		// With gravaPagFinal the stored last page becomes 5, not the 6 the report returned.
		assertEquals("5", rows("SELECT ULTPAGLIVISS FROM TGFEMP").get(0)[0].toString());

		// a remote client saves page 9 of company 1, in the order the remote interface declares
		new RegistroServicoSPBean().salvaUltimaPagina(BigDecimal.ONE, new BigDecimal(9));
		ctx = call("RegistroServicoSPBean.getPaginaInicial", "<requestBody><parametro empresa='1'/></requestBody>");
		// After the direct save of page 9, the next initial page is 10.
		assertEquals("10", ctx.getBodyElement().getChild("resposta").getChildText("PAGINA"));
	}
}
