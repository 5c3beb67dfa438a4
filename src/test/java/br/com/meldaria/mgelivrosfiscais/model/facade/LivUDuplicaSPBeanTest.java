/*
 * Checks that numbering duplicates gives each receivable of an exit note in the book a number,
 * within the period only, continuing after the highest number already present (7). It also checks
 * that a start date after the end date fails with a message containing "anterior".
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.junit.Test;

public class LivUDuplicaSPBeanTest extends ErpTestCase {

	@Test
	public void numeraAsDuplicatasDoPeriodo() throws Exception {
		// Only NUFIN 1 and 2 qualify. 3 is in April, 4 belongs to entry note 11, and 5 has RECDESP
		// -1.
		sql("INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, ENTSAI) VALUES (10, 1, 'E', 1, 'S'), (11, 1, 'E', 1, 'E'), (9, 1, 'E', 1, 'S')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, NUNOTA, RECDESP, DTNEG, NUM_DUPLICATA) VALUES (1, 1, 10, 1, DATE '2024-03-10', NULL),"
						+ " (2, 1, 10, 1, DATE '2024-03-05', NULL), (3, 1, 10, 1, DATE '2024-04-01', NULL), (4, 1, 11, 1, DATE '2024-03-10', NULL),"
						+ " (5, 1, 10, -1, DATE '2024-03-10', NULL), (6, 1, 9, 1, DATE '2024-01-10', 7)");

		call("LivUDuplicaSPBean.geraDuplicatas", "<requestBody><data-inicial>01/03/2024</data-inicial><data-final>31/03/2024</data-final></requestBody>");

		List<Object[]> fin = rows("SELECT NUFIN, NUM_DUPLICATA FROM TGFFIN ORDER BY NUFIN");
		// Numbers follow the dates: NUFIN 2 (05/03) gets 8 and NUFIN 1 (10/03) gets 9.
		assertEquals("9", String.valueOf(fin.get(0)[1]));
		assertEquals("8", String.valueOf(fin.get(1)[1]));
		for (int i = 2; i < 5; i++) {
			assertEquals(null, fin.get(i)[1]);
		}

		try {
			call("LivUDuplicaSPBean.geraDuplicatas", "<requestBody><data-inicial>01/04/2024</data-inicial><data-final>31/03/2024</data-final></requestBody>");
			fail();
		} catch (InvocationTargetException e) {
			assertTrue(e.getCause().getMessage().contains("anterior"));
		}
	}
}
