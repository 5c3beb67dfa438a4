/*
 * Checks the DeSTDA report of a Simples Nacional company for March 2024: the retained ST, DIFAL
 * and FCP amounts of the RJ note appear, and no MG text appears.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.ServiceContext;

import org.junit.Test;

public class DeSTDASimplesNacionalSPBeanTest extends LivroReportTestCase {

	@Test
	public void partilhaEStRetidoPorUf() throws Exception {
		sql(EMPRESA, liv(201, "S", 6, 9001, 6108, "RJ", 2000, 2000, 7), liv(202, "S", 7, 9002, 5102, "MG", 300, 300, 18),
				"UPDATE TGFLIV SET BASERETENCAO = 800, ICMSRETENCAO = 96, VLRICMSDIFALDEST = 220, VLRICMSFCP = 40 WHERE NUNOTA = 201");
		ServiceContext ctx = call("DeSTDASimplesNacionalSPBean.visualizarRelatorio", "<requestBody><params><codEmp>1</codEmp>"
				+ "<dtInicio>01/03/2024</dtInicio><dtFinal>31/03/2024</dtFinal></params></requestBody>");

		String texto = texto(ctx);
		// Amounts come out as digits with two implied decimals: 800,00 as 80000, 96,00 as 9600.
		assertTrue(texto, texto.contains("80000") && texto.contains("9600") && texto.contains("22000") && texto.contains("4000"));
		assertTrue(texto, !texto.contains("MG"));
	}
}
