/*
 * Tests the IPM item-code import: importa hands the facade a text upload through the HTTP session
 * and returns the filled context, and the test checks the TGFCIPM rows and that one bad date
 * refuses the whole file.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.jdom.input.SAXBuilder;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class CodigoItemIPMSPBeanTest extends ErpTestCase {

	/** Calls the facade with the file uploaded to the session under ARQIPM, as the upload screen leaves it. */
	private static ServiceContext importa(String conteudo) throws Exception {
		FileItem item = new DiskFileItemFactory().createItem("arquivo", "text/plain", false, "C:\\docs\\tabela_ipm.txt");
		try (OutputStream out = item.getOutputStream()) {
			out.write(conteudo.getBytes(StandardCharsets.UTF_8));
		}
		MockHttpServletRequest request = new MockHttpServletRequest();
		// This key is the one CHAVESESSAO names in the request below.
		request.getSession().setAttribute("ARQIPM", item);
		ServiceContext ctx = new ServiceContext(new SAXBuilder().build(new StringReader(
				"<requestBody><params CHAVESESSAO='ARQIPM' MANTERREGISTROIMPORTACAO='N'/></requestBody>")).getRootElement(),
				null, new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1), null, request);
		// The facade reports its counts as attributes of the context's body, hence the context is
		// returned.
		new CodigoItemIPMSPBean().importarTabelaIPM(ctx);
		return ctx;
	}

	@Test
	public void importaATabelaERejeitaDataInvalida() throws Exception {
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (1, 'SP'), (2, 'MG')",
				"INSERT INTO TGFCIPM (CODUF, CODIGOITEM, DESCRICAO, DTINICIAL) VALUES (1, 'SP0001', 'Antiga', DATE '2020-01-01')");

		// After the header, fields are pipe-separated and dates are day, month, year without
		// separators; the end date may be missing and the blank line is skipped, so two records
		// count.
		ServiceContext ctx = importa("CODIGO|DESCRICAO|INICIO|FIM\nSP0001|Vendas|01012024|31122024\n\nMG0002|Servicos|01022024\n");

		assertEquals("2", ctx.getBodyElement().getAttributeValue("qtdRegistrosImportados"));
		List<Object[]> itens = rows("SELECT CODUF, CODIGOITEM, DESCRICAO, DTINICIAL, DTFINAL FROM TGFCIPM ORDER BY CODIGOITEM");
		assertEquals(2, itens.size());
		// Sorted by code, MG0002 comes first, under CODUF 2 (the MG row of TSIUFS) and with no end
		// date.
		assertEquals("2", String.valueOf(itens.get(0)[0]));
		assertEquals(null, itens.get(0)[4]);
		// SP0001 existed as Antiga: it is replaced, not added, and 01012024 reads as 2024-01-01.
		assertEquals("Vendas", itens.get(1)[2]);
		assertTrue(itens.get(1)[3].toString().startsWith("2024-01-01"));
		assertTrue(itens.get(1)[4].toString().startsWith("2024-12-31"));

		try {
			// The message names the bad text, and the valid SP0003 before it is not kept either,
			// as the last count shows.
			importa("CODIGO|DESCRICAO|INICIO|FIM\nSP0003|Outras|01012024\nSP0004|Errada|31/12/2024\n");
			fail();
		} catch (MGEModelException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("31/12/2024"));
		}
		// a day that does not exist is refused, not rolled into February
		try {
			importa("CODIGO|DESCRICAO|INICIO|FIM\nSP0005|Vendas|32012024\n");
			fail();
		} catch (MGEModelException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("32012024"));
		}
		assertEquals(2, rows("SELECT * FROM TGFCIPM").size());
	}
}
