/*
 * Checks MapaResumoECFSPBean.visualizar against ECF rows of company 1 on 10/03/2024. One test
 * expects a PDF with per-rate totals and the next page number, and the other expects an error when
 * the day has no ECF row. PEDIDO starts at page 7 and asks for the page to be stored.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class MapaResumoECFSPBeanTest extends LivroReportTestCase {

	private static final String PEDIDO = "<requestBody><config><empresa>1</empresa><dtEmissao>10/03/2024</dtEmissao><pagInicial>7</pagInicial>"
			+ "<imprimirDadosComplementares>S</imprimirDadosComplementares><gravaPagina>S</gravaPagina></config></requestBody>";

	@Test
	public void complementarPorAliquota() throws Exception {
		sql(EMPRESA, "INSERT INTO TGFECF (NUECF, CODEMP, CODMAQ, DTMOV, CONTZ, VLRTOT) VALUES (1, 1, 1, DATE '2024-03-10', 120, 1500)",
				"INSERT INTO TGFECF (NUECF, CODEMP, CODMAQ, DTMOV, CONTZ, VLRTOT) VALUES (2, 1, 2, DATE '2024-03-10', 88, 700)",
				"INSERT INTO TGFIEC (NUECF, SEQUENCIA, TRIBUTACAO, VLRACUM) VALUES (1, 1, 'T1800', 1000)",
				"INSERT INTO TGFIEC (NUECF, SEQUENCIA, TRIBUTACAO, VLRACUM) VALUES (1, 2, '01T0700', 300)",
				"INSERT INTO TGFIEC (NUECF, SEQUENCIA, TRIBUTACAO, VLRACUM) VALUES (2, 1, '1800', 700)");
		ServiceContext ctx = call("MapaResumoECFSPBean.visualizar", PEDIDO);

		// The expected 8 follows the pagInicial of 7 sent in PEDIDO.
		assertEquals("8", ctx.getBodyElement().getAttributeValue("proxPagina"));
		String texto = texto(ctx);
		// Accumulators T1800 and 1800 join under Base 1800: 1000 + 700 = 1700.00, with 18 percent
		// of that 306.00. The 300 of 01T0700 at 7 percent gives 21.00. texto strips separators, so
		// these read 170000, 30600 and 2100.
		assertTrue(texto, texto.contains("Base 1800") && texto.contains("170000") && texto.contains("30600") && texto.contains("2100"));
	}

	@Test
	public void diaSemEcfNaoEmite() throws Exception {
		sql(EMPRESA);
		try {
			call("MapaResumoECFSPBean.visualizar", PEDIDO);
			fail();
		} catch (InvocationTargetException e) {
			// call reaches the facade by reflection, so the service's error arrives as the cause
			// of InvocationTargetException.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("Não foi encontrado"));
		}
	}
}
