/*
 * Drives the CadastroLivroFiscalCRUDListener hooks on MovimentoLivroFiscal entries seeded in
 * TGFLIV, then reads the results back with SQL. The helper evento loads the entry keyed (nuNota,
 * 1, "E"). For "load" it runs only beforeLoadRecord; for any other event it runs the before hook,
 * saves the value object and runs the after hook in one transaction. The first test covers the
 * description filled on load, the states and dates written on insert and update, and two rejected
 * updates. The second covers copying a note's extemporaneous date to its line that has none.
 */
package br.com.meldaria.livrosfiscais.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

public class CadastroLivroFiscalCRUDListenerTest extends ErpTestCase {

	/** One event of the CRUD service on the book entry (NUNOTA, SEQUENCIA 1, ORIGEM E), as HostRunner fires it. */
	private static DynamicVO evento(String evento, int nuNota) throws Exception {
		CadastroLivroFiscalCRUDListener listener = new CadastroLivroFiscalCRUDListener();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("MovimentoLivroFiscal",
					new Object[] { BigDecimal.valueOf(nuNota), BigDecimal.ONE, "E" });
			DynamicVO vo = entity.getValueObject();
			// The load hook only alters the returned value object, and nothing is saved, so no
			// transaction is opened.
			if ("load".equals(evento)) {
				listener.beforeLoadRecord(vo);
				return vo;
			}
			hnd.execWithTX(() -> {
				// Any event other than "insert" runs the update hooks; "load" has already returned
				// above.
				if ("insert".equals(evento)) {
					listener.beforeInsert(vo);
				} else {
					listener.beforeUpdate(vo);
				}
				// Saving between the before and after hooks is what puts the fields set by the
				// before hook into TGFLIV, where the tests read them.
				entity.setValueObject((EntityVO) vo);
				if ("insert".equals(evento)) {
					listener.afterInsert(vo);
				} else {
					listener.afterUpdate(vo);
				}
			});
			return vo;
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	public void rotuloUfsEValidacoesDoLancamento() throws Exception {
		// Company 1 is in SP (city 10), partner 100 in RJ (city 30, whose state has no country)
		// and contact 1 in MG (city 20). Entry 1 is an exit to partner 100 (EMPPARC 'P'),
		// delivered to contact 1. Note 2 is an entrance whose CODPARC 2 is read as company 2
		// (EMPPARC 'E'), and its two lines are dated 2024-04-02 and 2024-04-20.
		sql("INSERT INTO TSIUFS (CODUF, UF, CODPAIS) VALUES (1, 'SP', 1058), (2, 'MG', 1058), (3, 'RJ', NULL)",
				"INSERT INTO TSICID (CODCID, UF) VALUES (10, 1), (20, 2), (30, 3)",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CODCID) VALUES (1, 'Matriz SP', 10), (2, 'Filial MG', 20)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID) VALUES (100, 'Cliente RJ', 30)",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, CPF, CODCID) VALUES (100, 1, '12345678901', 20), (100, 2, '12345678901', 30)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('mge.permite.informar.extemporanes.caf', 0, 'S')",
				"INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, CODPARC, EMPPARC, ENTSAI, DTDOC, DHMOV, CODCONTATOENTREGA, CODTRIB, CODMODDOC, DTENTSAIINFO)"
						+ " VALUES (1, 1, 'E', 1, 100, 'P', 'S', DATE '2024-03-10', DATE '2024-03-10', 1, 0, 1, NULL),"
						+ " (2, 1, 'E', 1, 2, 'E', 'E', DATE '2024-03-10', DATE '2024-03-12', 0, 0, 1, DATE '2024-04-02'),"
						+ " (2, 2, 'E', 1, 2, 'E', 'E', DATE '2024-03-10', DATE '2024-03-12', 0, 0, 1, DATE '2024-04-20')");

		// The description comes from NOMEPARC when EMPPARC is 'P' and from the company's
		// NOMEFANTASIA when it is 'E'.
		assertEquals("Cliente RJ", evento("load", 1).asString("DESCREMPPARC"));
		assertEquals("Filial MG", evento("load", 2).asString("DESCREMPPARC"));

		evento("insert", 1);
		evento("update", 2);
		List<Object[]> liv = rows("SELECT CODEMPORIG, DTFILT, UFORIGEM, UFDESTINO, UFENTREGA, DTENTSAIINFO FROM TGFLIV ORDER BY NUNOTA, SEQUENCIA");
		assertEquals("1", String.valueOf(liv.get(0)[0]));
		assertTrue(liv.get(0)[1].toString().startsWith("2024-03-10"));
		// Traced: origin SP comes from company 1's city, destination RJ from the partner's city
		// and delivery MG from contact 1's city. For the entrance of note 2 this becomes MG then
		// SP, and with no delivery contact UFENTREGA stays null.
		assertEquals("SP RJ MG", liv.get(0)[2] + " " + liv.get(0)[3] + " " + liv.get(0)[4]);
		assertEquals("MG SP null", liv.get(1)[2] + " " + liv.get(1)[3] + " " + liv.get(1)[4]);
		assertEquals(liv.get(1)[5], liv.get(2)[5]);

		// Contact 2 lives in RJ, whose state row has no CODPAIS, so the update must fail with a
		// message about the country.
		sql("UPDATE TGFLIV SET CODCONTATOENTREGA = 2 WHERE NUNOTA = 1");
		try {
			evento("update", 1);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("país"));
		}
		// Model 55 without a CHAVENFE is rejected with an IllegalArgumentException, and the column
		// is still null afterwards.
		sql("UPDATE TGFLIV SET CODCONTATOENTREGA = 1, CODMODDOC = 55 WHERE NUNOTA = 1");
		try {
			evento("update", 1);
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Chave NFe"));
		}
		assertEquals(null, rows("SELECT CHAVENFE FROM TGFLIV WHERE NUNOTA = 1").get(0)[0]);
	}

	@Test
	public void dataExtemporaneaDaEntradaVaiParaAsLinhasDaNotaSemData() throws Exception {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('mge.permite.informar.extemporanes.caf', 0, 'S')",
				"INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, CODPARC, EMPPARC, ENTSAI, DTDOC, DHMOV, CODCONTATOENTREGA, CODTRIB, CODMODDOC, DTENTSAIINFO)"
						+ " VALUES (2, 1, 'E', 1, 2, 'E', 'E', DATE '2024-03-10', DATE '2024-03-12', 0, 0, 1, DATE '2024-04-02'),"
						+ " (2, 2, 'E', 1, 2, 'E', 'E', DATE '2024-03-10', DATE '2024-03-12', 0, 0, 1, NULL)");

		evento("update", 2);

		List<Object[]> liv = rows("SELECT DTENTSAIINFO FROM TGFLIV ORDER BY SEQUENCIA");
		// The line seeded without a date ends up with the same DTENTSAIINFO as the line that was
		// updated.
		assertEquals(liv.get(0)[0], liv.get(1)[0]);
	}
}
