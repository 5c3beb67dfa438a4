/*
 * Checks the auxiliary VAF report for summaries of outputs and interstate entries, and its refusal
 * when no period is given.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.ws.ServiceContext;

import java.lang.reflect.InvocationTargetException;

import org.junit.Test;

public class RelatorioAuxiliarVAFSPBeanTest extends LivroReportTestCase {

	@Test
	public void resumosDeEntradasESaidasInterestaduais() throws Exception {
		// Entry CFOP 2102 from SP, an interstate output CFOP 6102 to RJ, and an in-state output
		// CFOP 5102.
		sql(EMPRESA, liv(101, "E", 5, 5001, 2102, "SP", 1200, 1000, 12), liv(201, "S", 6, 9001, 6102, "RJ", 800, 700, 7),
				liv(202, "S", 7, 9002, 5102, "MG", 300, 300, 18));
		ServiceContext ctx = call("RelatorioAuxiliarVAFSPBean.visualizarRelatorio", "<requestBody><params><codEmp>1</codEmp>"
				+ "<dtInicio>01/03/2024</dtInicio><dtFinal>31/03/2024</dtFinal><imprimeResumoSaida>S</imprimeResumoSaida>"
				+ "<imprimeEntradasInterestaduais>S</imprimeEntradasInterestaduais></params></requestBody>");

		String texto = texto(ctx);
		// The output summary lists both CFOPs with accounting 800 + 300 = 1100; the interstate
		// entry shows under its state, SP.
		assertTrue(texto, texto.contains("6102") && texto.contains("5102") && texto.contains("110000") && texto.contains("SP"));
		// The interstate entry appears with its 1200, but its CFOP 2102 is not printed.
		assertTrue(texto, texto.contains("120000") && !texto.contains("2102"));
	}

	@Test
	public void semPeriodoNaoEmite() throws Exception {
		try {
			// Without dtInicio and dtFinal the report is refused with a message about the period.
			call("RelatorioAuxiliarVAFSPBean.visualizarRelatorio", "<requestBody><params><codEmp>1</codEmp></params></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("período"));
		}
	}
}
