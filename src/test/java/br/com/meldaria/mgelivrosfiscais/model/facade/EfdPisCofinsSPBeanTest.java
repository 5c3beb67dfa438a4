/*
 * Generates the EFD PIS/COFINS file for January 2026 from examples/efdpiscofins/data.sql plus rows
 * each test adds, and checks its lines. gerar calls the facade, which answers with a background
 * process id, and returns that process; linhasDoArquivo finds the zip named after the id, reads
 * its text entry and splits it into lines, and contar counts the lines of one record.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

public class EfdPisCofinsSPBeanTest extends ErpTestCase {

	/**
	 * The start is fixed and %s takes the end date, so one request serves both the valid month and
	 * the reversed period.
	 */
	private static final String PEDIDO = "<requestBody><params><codEmpresa>1</codEmpresa><descEmpresa>LOJA</descEmpresa><uf>SP</uf><versao>6</versao>"
			+ "<dataInicial>01/01/2026</dataInicial><dataFinal>%s</dataFinal><finalidade>0</finalidade></params></requestBody>";

	/** Company 1 (non-cumulative regime), a purchase (note 123, two items, CST 50), a sale (note 501, CST 01) and a service
	 * (NFS-e 77, model 99, two items, ISS 100,00 retained) of January 2026. */
	private static void carregarDados() throws Exception {
		sql("RUNSCRIPT FROM 'examples/efdpiscofins/data.sql'");
	}

	private static BackgroundProcess.Process gerar(String dataFinal) throws Exception {
		// The call only starts the work: the body carries the process id, and a failure is read
		// from the process rather than thrown here.
		String idProc = call("EfdPisCofinsSPBean.gerarArquivo", String.format(PEDIDO, dataFinal)).getBodyElement().getText();
		return BackgroundProcess.getInstance().getProcesses().stream().filter(p -> p.id.equals(idProc)).findFirst().get();
	}

	private static long contar(List<String> linhas, String registro) {
		// Both pipes bound the code, so C100 is never counted in a line whose code merely starts
		// with it.
		return linhas.stream().filter(l -> l.startsWith("|" + registro + "|")).count();
	}

	@Test
	public void gerarArquivoTotalizaOBloco9ELevaOPisECofinsDeCadaNota() throws Exception {
		carregarDados();
		List<String> linhas = linhasDoArquivo();

		// Block 9: each 9900 counts the lines of its record; 9990 the lines of block 9; 9999 all lines.
		long registros9900 = 0;
		for (String linha : linhas) {
			if (linha.startsWith("|9900|")) {
				// |9900|C100|2| splits into an empty first field, 9900, the counted code and its
				// count.
				String[] campos = linha.split("\\|");
				assertEquals(linha, contar(linhas, campos[2]), Long.parseLong(campos[3]));
				registros9900++;
			}
		}
		assertTrue(registros9900 > 0);
		// Block 9 holds the 9900 lines plus 9001, 9990 and 9999, hence the 3 added.
		assertTrue(linhas.contains("|9990|" + (registros9900 + 3) + "|"));
		// split drops the empty string after the last CRLF, so the last element is the 9999 line,
		// whose value is the file's line count.
		assertEquals("|9999|" + linhas.size() + "|", linhas.get(linhas.size() - 1));

		// The PIS and COFINS of each note: totals on its C100, each item's on its C170.
		String c100Compra = linhas.stream().filter(l -> l.startsWith("|C100|0|1|000000010|55|00|1|123|")).findFirst().get();
		// 18,15 is 16,50 from the 1000,00 item at 1,65% plus 1,65 from the other item; 83,60 is
		// 76,00 plus 7,60 at 7,6%.
		assertTrue(c100Compra, c100Compra.endsWith("|18,15|83,60|0,00|0,00|"));
		String c100Venda = linhas.stream().filter(l -> l.startsWith("|C100|1|1|000000011|55|00|1|501|")).findFirst().get();
		// The sale of 600,00: 1,65% gives 9,90 and 7,6% gives 45,60, as its C170 below shows.
		assertTrue(c100Venda, c100Venda.endsWith("|9,90|45,60|0,00|0,00|"));
		assertTrue(linhas.contains("|C170|1|100||2,00000|UN|1000,00|0,00|0|000|2102|200|1000,00|12,00|120,00|0,00|0,00|0,00|||||||"
				+ "50|1000,00|1,6500|||16,50|50|1000,00|7,6000|||76,00||"));
		assertTrue(linhas.stream().anyMatch(l -> l.startsWith("|C170|1|100|") && l.contains("|01|600,00|1,6500|||9,90|01|600,00|7,6000|||45,60|")));

		// The service note: one A100 with its totals and the ISS once, one A170 per item.
		assertEquals(1, contar(linhas, "A100"));
		// The A100 totals sum its items: 2000,00 plus 3000,00 of base, 33,00 plus 49,50 of PIS and
		// 152,00 plus 228,00 of COFINS; the 100,00 is the retained ISS.
		assertTrue(linhas.contains("|A100|1|0|000000011|00|U||77|ABC123|25012026|25012026|5000,00|1|0,00|5000,00|82,50|5000,00|380,00|0,00|0,00|100,00|"));
		// The two A170 are the last lines before A990, whose 6 counts A001, A010, A100, both A170
		// and A990 itself.
		assertEquals(Arrays.asList("|A170|1|102||2000,00|0,00|||01|2000,00|1,65|33,00|01|2000,00|7,60|152,00|||",
				"|A170|2|103||3000,00|0,00|||01|3000,00|1,65|49,50|01|3000,00|7,60|228,00|||"),
				linhas.subList(linhas.indexOf("|A990|6|") - 2, linhas.indexOf("|A990|6|")));
	}

	/** The sale's PIS and COFINS per unit (CST 03) of a product sold in packs of two, parameter mge.livro.nativa.pis.cofins on:
	 * the quantity and the unit rate of both taxes are given per pack. */
	@Test
	public void gerarArquivoDivideOPisEACofinsPorUnidadeDoProdutoNativo() throws Exception {
		carregarDados();
		// With the parameter on and product 100 in packs of 2, the sale 1002 gets CST 3 with base
		// 12 and, for CODIMP 6 (PIS), rate 0.8 and value 9.6, for 7 (COFINS) 3.7 and 44.4.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('mge.livro.nativa.pis.cofins', 0, 'S')",
				"UPDATE TGFPRO SET AD_QTDPISCOFINS = 2 WHERE CODPROD = 100",
				"UPDATE TGFDIN SET CST = 3, PERCVLR = 'V', BASERED = 12, ALIQUOTA = CASE CODIMP WHEN 6 THEN 0.8 ELSE 3.7 END,"
						+ " VALOR = CASE CODIMP WHEN 6 THEN 9.6 ELSE 44.4 END WHERE NUNOTA = 1002");
		// Base 12 and both rates are halved by the 2 units per pack, giving 6,000, 0,4000 and
		// 1,8500, while the stored 9,60 and 44,40 stay.
		assertTrue(linhasDoArquivo().contains("|C170|1|100||1,00000|UN|600,00|0,00|0|000|5102|300|600,00|18,00|108,00|0,00|0,00|0,00|||||||"
				+ "03|0,00||6,000|0,4000|9,60|03|0,00||6,000|1,8500|44,40||"));
	}

	@Test
	public void gerarArquivoRecusaPeriodoQueTerminaAntesDeComecar() throws Exception {
		carregarDados();
		// The end date falls before the fixed start date, so the process ends with this error.
		BackgroundProcess.Process processo = gerar("31/12/2025");
		assertEquals("Período inválido.", processo.getError().getMessage());
	}

	/** A judicial process on the purchase's PIS/COFINS (C111, 1010 naming its section's city), a cost centre on a service
	 * item (0600), a rent paid without a note (F100) and a depreciation of company 1 (F120). */
	@Test
	public void gerarArquivoEscreveProcessoCentroDeCustoEBlocoF() throws Exception {
		carregarDados();
		// Block F is enabled for company 1 and each record in the VALUES list gets a TGFEFR row
		// whose block is its first character, so 0600 goes to block 0 and 1010 to block 1.
		sql("INSERT INTO TGFEFB (CODEMP, TIPO, BLOCO, GERARBLOCO) VALUES (1, 1, 'F', 'S')",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO) SELECT 1, 1, SUBSTR(R, 1, 1), R, 'S' FROM (VALUES ('C111'), ('0600'),"
						+ " ('1010'), ('1990'), ('F001'), ('F010'), ('F100'), ('F120'), ('F990')) V(R)",
				"INSERT INTO TGFPRJ (NUPROCESSO, SEQUENCIA, NUMPROCESSO, INDORIGPROC, CODSECJUD, CODIDENTVARA, INDNATACAOJUD, DESCRDECISAO, DTDECISAO)"
						+ " VALUES (4, 1, '00012345620244036100', 1, '10', '02', '1', 'LIMINAR', DATE '2025-05-02')",
				"UPDATE TGFDIN SET NUPROCESSO = 4, SEQPROCESSO = 1 WHERE NUNOTA = 1001 AND SEQUENCIA = 2",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS, DTINCALT) VALUES (30, 'VENDAS', DATE '2024-07-01')",
				"UPDATE TGFITE SET CODCENCUS = 30 WHERE NUNOTA = 1003 AND SEQUENCIA = 2",
				"INSERT INTO TGFNAT (CODNAT, REGIMEEFD, CSTPIS, CSTCOFINS, ALIQPIS, ALIQCOFINS, NATBCCRED) VALUES (40, 'C', 50, 50, 1.65, 7.6, '05')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALFIN, TIPMOV) VALUES (400, TIMESTAMP '2025-01-01 00:00:00', -1, 'F')",
				"INSERT INTO TGFFIN (NUFIN, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, DTENTSAI, VLRDESDOB, RECDESP, CODNAT, PROVISAO)"
						+ " VALUES (9, 0, 1, 10, 400, TIMESTAMP '2025-01-01 00:00:00', DATE '2026-01-05', DATE '2026-01-05', 300, -1, 40, 'N')",
				"INSERT INTO TCBDEP (CODEMP, DTREF, METODO, IDENTIMOB, ORIGPROD, UTILIMOB, NATBCPISCOFINS, VLRDEP, BASECRED, CSTPIS, ALIQPIS, CSTCOFINS, ALIQCOFINS)"
						+ " VALUES (1, DATE '2026-01-31', 'D', 2, '0', '1', '10', 200, 200, 50, 1.65, 50, 7.6)");
		List<String> linhas = linhasDoArquivo();
		// C111 names the process tied to item 2 of the purchase 1001; 1010 gives its decision date
		// as day, month, year without separators.
		assertTrue(linhas.contains("|C111|00012345620244036100|1|"));
		assertTrue(linhas.contains("|1010|00012345620244036100|BELO HORIZONTE / MG|02|01|LIMINAR|02052025|"));
		// 0600 carries cost centre 30, set on item 2 of the service 1003.
		assertTrue(linhas.contains("|0600|01072024|30|VENDAS|"));
		// F100 comes from the 300,00 financial entry of nature 40: 1,65% gives 4,95 and 7,6% gives
		// 22,80.
		assertTrue(linhas.contains("|F100|0|000000010||05012026|300,00|50|300,00|1,6500|4,95|50|300,00|7,6000|22,80|05|0||||"));
		// F120 takes the 200,00 depreciation base: 3,30 of PIS and 15,20 of COFINS.
		assertTrue(linhas.contains("|F120|09|02|0|1|200,00|0,00|50|200,00|1,65|3,30|50|200,00|7,60|15,20||||"));
	}

	@Test
	public void gerarArquivoLevaVendaModelo02TransporteComunicacaoEObservacao() throws Exception {
		carregarDados();
		String liv = "INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, CODPARC, EMPPARC, ENTSAI, DHMOV, DTDOC, NUMNOTA, SERIENOTA, CODMODDOC, CODCFO, "
				+ "CODTRIB, ALIQICMS, VLRCTB, BASEICMS, VLRICMS, BASERETENCAO, ICMSRETENCAO, BASEIPI, VLRIPI, UFORIGEM, UFDESTINO) VALUES ";
		String cab = "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODEMPNEGOC, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, DTENTSAI, "
				+ "STATUSNOTA, STATUSNFE, CODMODDOC, VLRNOTA, VLRPIS, VLRCOFINS, INDTIPREC) VALUES ";
		// A consumer note (model 02) of 150,00, a transport service sold on a CT-e (model 57) of 300,00 and a communication
		// service (model 21) of 500,00, all CST 01; observation 7 on the purchase 1001, its complement taken from the note.
		sql("INSERT INTO TGFEFB (CODEMP, TIPO, BLOCO, GERARBLOCO) VALUES (1, 1, 'D', 'S')",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO) SELECT 1, 1, SUBSTR(R, 1, 1), R, 'S' FROM (VALUES ('C110'), ('0450'), "
						+ "('C380'), ('C381'), ('C385'), ('D001'), ('D010'), ('D200'), ('D201'), ('D205'), ('D600'), ('D601'), ('D605'), ('D990')) V(R)",
				"INSERT INTO TGFOBS (CODOBSPADRAO, GERAREFD, OBSERVACAO, COMPLEMENTOEFD) VALUES (7, 'I', 'IMPORTACAO POR CONTA E ORDEM', 'S')",
				"UPDATE TGFCAB SET CODOBSPADRAO = 7, OBSERVACAO = 'PEDIDO 4471' WHERE NUNOTA = 1001",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ORIGPROD, USOPROD) VALUES (105, 'FRETE', 'UN', '0', 'S'), (108, 'LINK', 'UN', '0', 'S')",
				cab + "(1005, 1, 1, 11, 301, TIMESTAMP '2025-01-01 00:00:00', 'V', 900, 'D', DATE '2026-01-21', DATE '2026-01-21', 'L', NULL, 2, 150, 0, 0, NULL), "
						+ "(1009, 1, 1, 11, 301, TIMESTAMP '2025-01-01 00:00:00', 'V', 300, 'U', DATE '2026-01-27', DATE '2026-01-27', 'L', NULL, 21, 500, 8.25, 38, '0'), "
						+ "(1010, 1, 1, 11, 301, TIMESTAMP '2025-01-01 00:00:00', 'V', 555, '1', DATE '2026-01-20', DATE '2026-01-20', 'L', 'A', 57, 300, 0, 0, NULL)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, BASEICMS, ALIQICMS, VLRICMS, USOPROD) VALUES "
						+ "(1005, 1, 101, 5102, 0, 6, 25, 150, 0, 150, 18, 27, 'R'), (1009, 1, 108, 5303, 0, 1, 500, 500, 0, 500, 25, 125, 'S'), "
						+ "(1010, 1, 105, 5353, 0, 1, 300, 300, 0, 300, 12, 36, 'S')",
				liv + "(1005, 1, 'E', 1, 11, 'P', 'S', DATE '2026-01-21', DATE '2026-01-21', 900, 'D', 2, 5102, 0, 18, 150, 150, 27, 0, 0, 0, 0, 'SP', 'SP'), "
						+ "(1009, 1, 'E', 1, 11, 'P', 'S', DATE '2026-01-27', DATE '2026-01-27', 300, 'U', 21, 5303, 0, 25, 500, 500, 125, 0, 0, 0, 0, 'SP', 'SP'), "
						+ "(1010, 1, 'E', 1, 11, 'P', 'S', DATE '2026-01-20', DATE '2026-01-20', 555, '1', 57, 5353, 0, 12, 300, 300, 36, 0, 0, 0, 0, 'SP', 'SP')",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, CST, BASE, BASERED, ALIQUOTA, VALOR, PERCVLR) SELECT N, 1, I, 1, B, B, A, B * A / 100, 'P' "
						+ "FROM (VALUES (1005, 150), (1009, 500), (1010, 300)) T(N, B), (VALUES (6, 1.65), (7, 7.6)) U(I, A)");
		// The TGFDIN insert crossed each of the three notes with CODIMP 6 at 1,65 and 7 at 7,6,
		// valued base times rate over 100, so each note has a PIS and a COFINS row.
		List<String> linhas = linhasDoArquivo();
		// C381 writes the 2,475 of 150,00 at 1,65% as 2,48; C110 takes the note's own text and
		// 0450 the standard observation 7.
		for (String linha : new String[] { "|C110|7|PEDIDO 4471|", "|0450|7|IMPORTACAO POR CONTA E ORDEM|",
				"|C380|02|01012026|31012026|900|900|150,00|0,00|", "|C381|01|101|150,00|150,00|1,6500|||2,48||",
				"|C385|01|101|150,00|150,00|7,6000|||11,40||", "|D200|57|00|1||555|555|5353|20012026|300,00|0,00|",
				"|D201|01|300,00|300,00|1,6500|4,95||", "|D205|01|300,00|300,00|7,6000|22,80||",
				"|D600|21|3550308|U||0|1|27012026|27012026|500,00|0,00|500,00|0,00|0,00|0,00|500,00|125,00|8,25|38,00|" }) {
			assertTrue(linha, linhas.contains(linha));
		}
		// D601 and D605 are matched by their endings: 500,00 at 1,65% is 8,25 and at 7,6% is
		// 38,00.
		assertTrue(linhas.stream().anyMatch(l -> l.startsWith("|D601|") && l.endsWith("|500,00|0,00|01|500,00|1,6500|8,25||")));
		assertTrue(linhas.stream().anyMatch(l -> l.startsWith("|D605|") && l.endsWith("|500,00|0,00|01|500,00|7,6000|38,00||")));
	}

	/** Generates January's file and gives its lines. */
	private static List<String> linhasDoArquivo() throws Exception {
		BackgroundProcess.Process processo = gerar("31/01/2026");
		assertNull(processo.getError());

		// The zip name ends with the process id, which tells this run's file from any other in the
		// folder.
		File[] zips = new File("target/repo/Livros Fiscais/efdpiscof").listFiles((d, n) -> n.endsWith(processo.id + ".zip"));
		List<String> linhas;
		try (ZipFile zip = new ZipFile(zips[0])) {
			ZipEntry txt = zip.stream().filter(e -> e.getName().endsWith(".txt")).findFirst().get();
			// The text is read as ISO-8859-1 and split on CRLF line endings.
			linhas = Arrays.asList(new String(zip.getInputStream(txt).readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n"));
		}
		return linhas;
	}
}
