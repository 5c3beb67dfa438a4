/*
 * Checks that the PIS/COFINS conference report, summarized by CST with coupons and matrix-branch
 * consolidation, adds up only the companies whose EFD matrix is the requested one.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.ServiceContext;

import org.junit.Test;

public class RegistroConferenciaPisCofinsSPBeanTest extends LivroReportTestCase {

	/**
	 * One sale with a single CFOP 5102 item and its PIS (CODIMP 6, 1.65 %) and COFINS (CODIMP 7,
	 * 7.6 %). For a base of 1000 that gives 16.5 and 76.
	 */
	private static String[] nota(int nunota, int codEmp, int cst, int base) {
		return new String[] { "INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, TIPMOV, CUPOMFISCAL) VALUES (" + nunota + ", " + codEmp + ", DATE '2024-03-06', 'V', 'N')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODCFO, VLRTOT) VALUES (" + nunota + ", 1, 5102, " + base + ")",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, CST, BASE, VALOR) VALUES (" + nunota + ", 1, 6, " + cst + ", " + base + ", " + base * 165 / 10000.0 + ")",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, CST, BASE, VALOR) VALUES (" + nunota + ", 1, 7, " + cst + ", " + base + ", " + base * 76 / 1000.0 + ")" };
	}

	@Test
	public void resumoPorCstConsolidaFiliais() throws Exception {
		// Company 2 points to matrix 1 and company 3 to matrix 9, so consolidating company 1
		// covers companies 1 and 2 only.
		sql(EMPRESA, "INSERT INTO TGFEMP (CODEMP, CODEMPMATRIZEFD) VALUES (2, 1)", "INSERT INTO TGFEMP (CODEMP, CODEMPMATRIZEFD) VALUES (3, 9)");
		sql(nota(201, 1, 1, 1000));
		sql(nota(202, 2, 1, 1000));
		sql(nota(203, 3, 1, 5000));
		ServiceContext ctx = call("RegistroConferenciaPisCofinsSPBean.visualizarRelatorio", "<requestBody><parametro codemp='1'"
				+ " dtInicio='01/03/2024' dtFim='31/03/2024' resumoPorCstCfop='1' consideraCupons='1' consolidaMatrizFilial='1'/></requestBody>");

		String texto = texto(ctx);
		assertTrue(texto, texto.contains("RESUMO POR CST") && texto.contains("Empresas: (12)"));
		// Two notes of 1000 give base 2000.00, PIS 2 x 16.50 = 33.00 and COFINS 2 x 76.00 =
		// 152.00; company 3's 5000 must not be added.
		assertTrue(texto, texto.contains("200000") && texto.contains("3300") && texto.contains("15200"));
	}
}
