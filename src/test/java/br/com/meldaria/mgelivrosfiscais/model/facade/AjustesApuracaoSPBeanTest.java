/*
 * Calls AjustesApuracaoSPBean services with XML request bodies, then checks the reply or the
 * TGFAJN rows. The helper notas sends one params element, whose attributes are the filters, to
 * buscarNotasAjustes and returns the nota children of the reply. The first test filters three book
 * rows by partner, document number and DIFAL. The second saves adjustment notes and expects a
 * failed batch to leave no rows.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class AjustesApuracaoSPBeanTest extends ErpTestCase {

	private static List<?> notas(String params) throws Exception {
		return call("AjustesApuracaoSPBean.buscarNotasAjustes", "<requestBody><params " + params + "/></requestBody>")
				.getBodyElement().getChild("notas").getChildren("nota");
	}

	@Test
	public void buscaNotasDoLivroPelosFiltrosEPeloDifal() throws Exception {
		// Note 501 is an entrance from partner 100 with no DIFAL, 901 is an exit to RJ with DIFAL
		// 33 and FCP 6, and 902 is an exit to MG with DIFAL 12.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (100, 'Fornecedor Alfa')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (5, 'Parafuso')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (1, 1, 5)",
				"INSERT INTO TGFLIV (CODEMP, NUNOTA, ORIGEM, SEQUENCIA, ENTSAI, DTDOC, NUMNOTA, SERIENOTA, CODMODDOC, CODPARC, VLRCTB, UFORIGEM,"
						+ " UFDESTINO, VLRICMSDIFALDEST, VLRICMSFCP) VALUES (1, 1, 'E', 1, 'E', DATE '2024-01-04', 501, '1', 55, 100, 1100, 'MG', 'SP', 0, 0),"
						+ " (1, 4, 'E', 1, 'S', DATE '2024-01-20', 901, '1', 55, 200, 300, 'SP', 'RJ', 33, 6),"
						+ " (1, 7, 'E', 1, 'S', DATE '2024-01-21', 902, '1', 55, 200, 300, 'SP', 'MG', 12, 0)");

		List<?> doParceiro = notas("pesqParc='100'");
		assertEquals(1, doParceiro.size());
		Element nota = (Element) doParceiro.get(0);
		// The date comes back as dd/MM/yyyy, with the product of item 1 and the partner name
		// joined in. Adding a document number that matches nothing empties the result, so the
		// filters combine.
		assertEquals("04/01/2024", nota.getAttributeValue("DTDOC"));
		assertEquals("Parafuso", nota.getAttributeValue("DESCRPROD"));
		assertEquals("Fornecedor Alfa", nota.getAttributeValue("NOMEPARC"));
		assertEquals(0, notas("pesqParc='100' nroDocumento='999'").size());

		List<?> comDifal = notas("temDifal='true' tipImposto='D' tipoValorAjuste='2' ufDest='RJ'");
		assertEquals(1, comDifal.size());
		assertEquals("901", ((Element) comDifal.get(0)).getAttributeValue("NUMNOTA"));
		// VLRAJUSTE is 33, the destination DIFAL alone, not 33 plus the FCP of 6.
		assertEquals(0, Double.compare(33, Double.parseDouble(((Element) comDifal.get(0)).getAttributeValue("VLRAJUSTE"))));
		// Among the three rows, only note 501 has a DIFAL of zero.
		assertEquals(1, notas("temDifal='true' apenasNotasSemDifal='true'").size());
	}

	@Test
	public void salvaAsNotasDoAjusteEDesfazTudoQuandoUmaFalha() throws Exception {
		call("AjustesApuracaoSPBean.salvarNotasAjustes", "<requestBody><notas>"
				+ "<nota NUAJA='2' NUNOTA='1' NUMDOC='501' CODPARC='100' SEQUENCIA='1' VLRAJUSTE='7.5' DTDOC='04/01/2024' CODMODDOC='55'/>"
				+ "<nota NUAJA='2' NUNOTA='2' NUMDOC='502' CODPARC='100' SEQUENCIA='1' VLRAJUSTE='2.5' DTDOC='08/01/2024'/></notas></requestBody>");
		List<Object[]> gravadas = rows("SELECT NUMDOC, VLRAJUSTE, CONVPRODUZIR, CODUSU FROM TGFAJN WHERE NUAJA = 2 ORDER BY NUMDOC");
		assertEquals(2, gravadas.size());
		// CONVPRODUZIR is stored as N and CODUSU as 0, and the second note is saved even though it
		// has no CODMODDOC.
		assertEquals("7.5", gravadas.get(0)[1].toString());
		assertEquals("N", gravadas.get(0)[2]);
		assertEquals("0", gravadas.get(1)[3].toString());
		try {
			// The second note's value '1,50' is written with a comma. The call must fail and leave
			// no row of adjustment 3, not even the first note's.
			call("AjustesApuracaoSPBean.salvarNotasAjustes", "<requestBody><notas><nota NUAJA='3' NUNOTA='5' VLRAJUSTE='1'/>"
					+ "<nota NUAJA='3' NUNOTA='6' VLRAJUSTE='1,50'/></notas></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertEquals(0, rows("SELECT * FROM TGFAJN WHERE NUAJA = 3").size());
		}
	}
}
