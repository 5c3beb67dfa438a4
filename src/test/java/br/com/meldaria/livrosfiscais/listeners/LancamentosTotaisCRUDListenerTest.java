/*
 * Checks that LancamentosTotaisCRUDListener fills DESCRICAOUF when a TotalLivroFiscal row is
 * loaded. The helper carrega finds the row in its own session by its five-part key: company 1, the
 * given UF, CODCFO 5102, 2026-01-01 and 'N'. It then runs beforeLoadRecord and returns the value
 * object.
 */
package br.com.meldaria.livrosfiscais.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.Test;

public class LancamentosTotaisCRUDListenerTest extends ErpTestCase {

	private static DynamicVO carrega(String uf) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			DynamicVO vo = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TotalLivroFiscal",
					new Object[] { BigDecimal.ONE, uf, new BigDecimal(5102), Timestamp.valueOf("2026-01-01 00:00:00"), "N" });
			new LancamentosTotaisCRUDListener().beforeLoadRecord(vo);
			return vo;
		} finally {
			JapeSession.close(hnd);
		}
	}

	@Test
	public void preencheDescricaoDaUfAoCarregar() throws Exception {
		sql("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (1, 'SP', 'SAO PAULO')",
				"INSERT INTO TGFLIT (CODEMP, UF, CODCFO, DTMOV, DIGITADO) VALUES (1, 'SP', 5102, DATE '2026-01-01', 'N')",
				"INSERT INTO TGFLIT (CODEMP, UF, CODCFO, DTMOV, DIGITADO) VALUES (1, 'EX', 5102, DATE '2026-01-01', 'N')");

		assertEquals("SAO PAULO", carrega("SP").asString("DESCRICAOUF"));
		// UF 'EX' has no TSIUFS row, so the property is not set at all, rather than set to an
		// empty value.
		assertFalse(carrega("EX").containsProperty("DESCRICAOUF"));
	}
}
