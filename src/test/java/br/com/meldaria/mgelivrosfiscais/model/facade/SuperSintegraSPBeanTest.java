/*
 * Tests the background generation of the fiscal file. Each case loads the shared example script,
 * adds its own rows and starts gerarArquivo for January 2026 with a chosen block list. It then
 * finds the registered process by the returned id and reads the zipped text file left in the
 * repository. The checks cover the header and tables of block 0, the notes, titles and items of
 * block C, the book records of block E and the inventory of block H. They also cover cents in the
 * inventory total, E300 without E310, a reversed period and service block A with a large-load
 * discount.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class SuperSintegraSPBeanTest extends ErpTestCase {

	/**
	 * Request template: the start date and the chosen blocks are filled in, the end date is fixed
	 * at 31/01/2026 and the inventory date at 31/12/2025. The block 0 records 0150, 0200, 0400 and
	 * 0450 are always appended.
	 */
	private static final String PARAMS = "<requestBody><params><codEmpresa>1</codEmpresa><descEmpresa>LOJA</descEmpresa><uf>TODAS</uf>"
			+ "<dataInicial>%s</dataInicial><dataFinal>31/01/2026</dataFinal><finalidade>00</finalidade><entradaDados>1</entradaDados>"
			+ "<dataInventario>31/12/2025</dataInventario><diaPagto>10</diaPagto><tirarIss>false</tirarIss><custoInventario>0</custoInventario>"
			+ "<blocos>%s;0150;0200;0400;0450</blocos></params></requestBody>";
	private static final String BLOCOS = "Bloco C;C020;C030;C035;C300;Bloco E;E020;E025;Bloco H;H020;H025";

	/**
	 * Loads the example data, runs the test's own inserts and starts the generation. The body text
	 * is the process id, looked up in the BackgroundProcess registry; an id that is not registered
	 * fails the test.
	 */
	private static BackgroundProcess.Process gerar(String dataInicial, String blocos, String... dados) throws Exception {
		sql("RUNSCRIPT FROM 'examples/supersintegra/data.sql'");
		sql(dados);
		ServiceContext ctx = call("SuperSintegraSPBean.gerarArquivo", String.format(PARAMS, dataInicial, blocos));
		String id = ctx.getBodyElement().getText();
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		throw new AssertionError("processo " + id + " não registrado");
	}

	/**
	 * The file is the first entry of the zip named by the process info, under Livros
	 * Fiscais/ssintegra in the repository base folder, read with the default charset.
	 */
	private static List<String> linhas(BackgroundProcess.Process processo) throws Exception {
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/ssintegra/" + processo.info.getNomeArquivo()))) {
			return IOUtils.readLines(zip.getInputStream(zip.entries().nextElement()), Charset.defaultCharset());
		}
	}

	@Test
	public void geraNotasComItensTitulosLivroEInventario() throws Exception {
		BackgroundProcess.Process processo = gerar("01/01/2026", BLOCOS);
		assertNull(processo.getError());
		assertEquals("FINALIZADO", processo.getStatus());

		List<String> linhas = linhas(processo);
		// The first line must be the 0000 header for 01012026 to 31012026.
		assertEquals("|0000|LFPD|001|000|00|01012026|31012026|1|0|COMERCIO EXEMPLO LTDA|11222333000181||00000000000|SP|110042490114|3550308|12345|         |",
				linhas.get(0));
		// block 0 lists the partners, products, natures and observations the notes use
		assertTrue(linhas.containsAll(Arrays.asList("|0400|200|COMPRA DE MERCADORIA|", "|0400|300|VENDA DE MERCADORIA|",
				"|0450|7|MERCADORIA ENTREGUE NO DEPOSITO|", "|0200|100|NOTEBOOK 14 POLEGADAS|00||", "|0990|15|")));
		// The nine lines after C001 are checked in order. C990 counts 10 lines: C001, the eight
		// listed records and C990 itself.
		int c001 = linhas.indexOf("|C001|0|");
		assertEquals(Arrays.asList(
				// purchase from MG: freight 30 (CIF), payment in installments, the note's observation 7
				"|C020|0|1|000000010|55|00|1|123|10012026|12012026|200|1130,00|1|0,00|1100,00|0|30,00|0,00|0,00|1100,00|132,00|0,00|0,00|0,00|7|",
				"|C030|0|01||000000123-01|2|1130,00|",
				"|C035|1|10022026|565,00|",
				"|C035|2|10032026|565,00|",
				"|C300|1|100|500,000|2,000|UN|1000,00|0,00|0|84713012|0|0|000|2102|1000,00|12,00|120,00|0,00|0,00|0,00|0|0,00|0,00|0,00|",
				"|C300|2|101|25,000|4,000|UN|100,00|0,00|0|84716053|0|0|000|2102|100,00|12,00|12,00|0,00|0,00|0,00|0|0,00|0,00|0,00|",
				// cash sale to a person in SP
				"|C020|1|0|000000011|55|00|1|501|20012026|20012026|300|600,00|0|0,00|600,00|1|0,00|0,00|0,00|600,00|108,00|0,00|0,00|0,00||",
				"|C300|1|100|600,000|1,000|UN|600,00|0,00|0|84713012|0|0|000|5102|600,00|18,00|108,00|0,00|0,00|0,00|0|0,00|0,00|0,00|",
				"|C990|10|"), linhas.subList(c001 + 1, c001 + 10));
		assertTrue(linhas.containsAll(Arrays.asList(
				"|E020|0|1|55|000000010|00|1|123|10012026|1001|12012026|1130,00|1100,00|132,00|0,00|0,00|00|0,00|30,00|0,00|0,00|0,00|1130,00|7|1,00|",
				"|E025|5102|600,00|600,00|18,00|108,00|0,00|0,00|0,00|0,00|0,00|0,00|0,00|600,00|",
				// inventory valued at the average cost: 3 x 450 + 10 x 20
				"|H025|0||0|84713012||450,000|3,000|UN|1350,00||", "|H025|0||0|84716053||20,000|10,000|UN|200,00||",
				"|9900|C300|3|")));
		// The file must end with the 9999 closing record.
		assertEquals("|9999|64|", linhas.get(linhas.size() - 1));
	}

	@Test
	public void totalDoInventarioGuardaOsCentavos() throws Exception {
		// A December cost of 66666.67 for product 100 replaces its average cost in the inventory.
		BackgroundProcess.Process processo = gerar("01/01/2026", BLOCOS,
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSMEDICM) VALUES (100, 1, 1, DATE '2025-12-15', 66666.67)");
		assertNull(processo.getError());
		// 3 x 66666.67 + 10 x 20
		assertTrue(linhas(processo).contains("|H020|31122025|" + String.format("%.2f", 200200.01) + "|"));
	}

	@Test
	public void e300SemE310MarcadoAindaGeraOArquivo() throws Exception {
		// Only E300 is chosen, with no E310, and the file must still be produced with the period's
		// E300 record.
		BackgroundProcess.Process processo = gerar("01/01/2026", "Bloco E;E300");
		assertNull(processo.getError());
		assertTrue(linhas(processo).contains("|E300|01012026|31012026|"));
	}

	@Test
	public void periodoQueTerminaAntesDeComecarEhRecusado() throws Exception {
		// A start of 01/02/2026 falls after the fixed end of 31/01/2026.
		BackgroundProcess.Process processo = gerar("01/02/2026", BLOCOS);
		// The refusal is recorded in the process rather than thrown by the call.
		assertEquals("Período inválido", processo.getError().getMessage());
	}

	/**
	 * The large-load parameter is on, and note 1011 is linked through TGFVAR to order 1010, whose
	 * TGFDGC row is confirmed. The A200 total of 126,00 matches the book row's VLRCTB, and the ISS
	 * of 2,40 is 2 % of 120.
	 */
	@Test
	public void blocoAComDescontoDeGrandeCargaDivideOTotalComJurosPelaQuantidade() throws Exception {
		// service note 1011 (3 x 40.00, interest 6.00, ISS 2 %) of order 1010, whose large-load discount is confirmed
		BackgroundProcess.Process processo = gerar("01/01/2026", "Bloco A;A020;A200",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('USADESCGRDCAR', 0, 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (200, 'INSTALACAO', 'UN', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, NUMNOTA, DTNEG) VALUES (1010, 1, 11, 'P', 0, DATE '2026-01-05')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, CODMODDOC, VLRNOTA, VLRDESCSERV)"
						+ " VALUES (1011, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 701, '1', DATE '2026-01-06', 99, 126, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRREPRED, VLRJUROS, USOPROD, CODTRIBISS, BASEISS, ALIQISS, VLRISS)"
						+ " VALUES (1011, 1, 200, 3, 40, 120, 0, 0, 6, 'S', 0, 120, 2, 2.4)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (1011, 1, 1010, 1)",
				"INSERT INTO TGFDGC (NUNOTA, SEQUENCIA, CONFIRMADO) VALUES (1010, 0, 'S')",
				"INSERT INTO TGFLIS (NUNOTA, SEQUENCIA, ORIGEM, NUMNOTA, CODEMP, SERIENOTA, ENTSAI, DTDOC, DTMOV, BASEISS, ALIQISS, VLRISS, VLRCTB, RETIDO, UFORIGEM, UFDESTINO, CODPARC, CODMODDOCISS, CODCIDEXECSERV)"
						+ " VALUES (1011, 1, 'E', 701, 1, '1', 'S', DATE '2026-01-06', DATE '2026-01-06', 120, 2, 2.4, 126, 'N', 'SP', 'SP', 11, 99, 20)");
		assertNull(processo.getError());
		// VL_UNIT = (120.00 + 6.00) / 3; the interest goes to the discount too
		assertTrue(linhas(processo).contains("|A200|1|200|42,000|3,000|UN|126,00|6,00|00|120,00|2,00|2,40|"));
	}
}
