/*
 * Checks that book lines of TGFLIV in a period are summed per UF and CFOP into TGFLIT rows, and
 * that a request without the param element fails before writing anything. liv builds one book line
 * of company 1, using the base both as the ICMS base and as the accounting value, with the other
 * amounts at zero.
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

import org.junit.Test;

public class LancamentosTotaisLivroSPBeanTest extends ErpTestCase {

	/**
	 * uf is put into the SQL as given, so callers pass it quoted, or NULL.
	 */
	private static String liv(String dhmov, String uf, int cfop, int base, int icms) {
		return "INSERT INTO TGFLIV (CODEMP, DHMOV, UFORIGEM, CODCFO, BASEICMS, VLRICMS, ISENTASICMS, OUTRASICMS, BASERETENCAO,"
				+ " ICMSRETENCAO, BASEIPI, VLRIPI, ISENTASIPI, OUTRASIPI, VLRCTB, DIFICMS) VALUES (1, DATE '" + dhmov + "', " + uf + ", "
				+ cfop + ", " + base + ", " + icms + ", 0, 0, 0, 0, 0, 0, 0, 0, " + base + ", 0)";
	}

	@Test
	public void lancaTotaisPorUfECfopDoPeriodo() throws Exception {
		// In January, SP 5102 sums to 1000 + 500 = 1500 base and 180 + 90 = 270 ICMS, and MG 6102
		// has 200. MG's February line is outside the period. The lines with no UF and with CFOP 0
		// give no total, so only 2 rows result.
		sql(liv("2026-01-05", "'SP'", 5102, 1000, 180), liv("2026-01-20", "'SP'", 5102, 500, 90),
				liv("2026-01-22", "'MG'", 6102, 200, 24), liv("2026-02-02", "'MG'", 6102, 300, 36),
				liv("2026-01-23", "NULL", 5102, 50, 9), liv("2026-01-24", "'SP'", 0, 70, 7));

		ServiceContext ctx = call("LancamentosTotaisLivroSPBean.lancarTotaisLivro",
				"<requestBody><param codEmp='1' dtInit='01/01/2026' dtFinal='31/01/2026'/></requestBody>");

		assertEquals("2", ctx.getBodyElement().getChild("rows").getAttributeValue("row"));
		List<Object[]> totais = rows("SELECT UF, CODCFO, BASEICMS, VLRICMS, VLRCTB, DIGITADO, DTMOV FROM TGFLIT ORDER BY UF");
		assertEquals(2, totais.size());
		assertEquals("MG", totais.get(0)[0]);
		assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) totais.get(0)[2]));
		assertEquals("SP", totais.get(1)[0]);
		assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) totais.get(1)[2]));
		assertEquals(0, new BigDecimal("270").compareTo((BigDecimal) totais.get(1)[3]));
		assertEquals("N", totais.get(1)[5]);
		// The totals are dated at the start of the period, not at the date of any line.
		assertTrue(totais.get(1)[6].toString().startsWith("2026-01-01"));
	}

	@Test
	public void pedidoSemParamFalhaSemLancar() throws Exception {
		sql(liv("2026-01-05", "'SP'", 5102, 1000, 180));
		try {
			// The element is params, not param, so the service rejects the request. The reflective
			// call wraps the error, so its message is read from the cause.
			call("LancamentosTotaisLivroSPBean.lancarTotaisLivro", "<requestBody><params codEmp='1'/></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("param"));
		}
		assertEquals(0, rows("SELECT * FROM TGFLIT").size());
	}
}
