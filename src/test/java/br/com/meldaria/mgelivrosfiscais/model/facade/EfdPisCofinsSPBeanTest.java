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

	private static final String PEDIDO = "<requestBody><params><codEmpresa>1</codEmpresa><descEmpresa>LOJA</descEmpresa><uf>SP</uf><versao>6</versao>"
			+ "<dataInicial>01/01/2026</dataInicial><dataFinal>%s</dataFinal><finalidade>0</finalidade></params></requestBody>";

	/** Company 1 (non-cumulative regime), a purchase (note 123, two items, CST 50), a sale (note 501, CST 01) and a service
	 * (NFS-e 77, model 99, two items, ISS 100,00 retained) of January 2026. */
	private static void carregarDados() throws Exception {
		sql("RUNSCRIPT FROM 'examples/efdpiscofins/data.sql'");
	}

	private static BackgroundProcess.Process gerar(String dataFinal) throws Exception {
		String idProc = call("EfdPisCofinsSPBean.gerarArquivo", String.format(PEDIDO, dataFinal)).getBodyElement().getText();
		return BackgroundProcess.getInstance().getProcesses().stream().filter(p -> p.id.equals(idProc)).findFirst().get();
	}

	private static long contar(List<String> linhas, String registro) {
		return linhas.stream().filter(l -> l.startsWith("|" + registro + "|")).count();
	}

	@Test
	public void gerarArquivoTotalizaOBloco9ELevaOPisECofinsDeCadaNota() throws Exception {
		carregarDados();
		BackgroundProcess.Process processo = gerar("31/01/2026");
		assertNull(processo.getError());

		File[] zips = new File("target/repo/Livros Fiscais/efdpiscof").listFiles((d, n) -> n.endsWith(processo.id + ".zip"));
		List<String> linhas;
		try (ZipFile zip = new ZipFile(zips[0])) {
			ZipEntry txt = zip.stream().filter(e -> e.getName().endsWith(".txt")).findFirst().get();
			linhas = Arrays.asList(new String(zip.getInputStream(txt).readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n"));
		}

		// Block 9: each 9900 counts the lines of its record; 9990 the lines of block 9; 9999 all lines.
		long registros9900 = 0;
		for (String linha : linhas) {
			if (linha.startsWith("|9900|")) {
				String[] campos = linha.split("\\|");
				assertEquals(linha, contar(linhas, campos[2]), Long.parseLong(campos[3]));
				registros9900++;
			}
		}
		assertTrue(registros9900 > 0);
		assertTrue(linhas.contains("|9990|" + (registros9900 + 3) + "|"));
		assertEquals("|9999|" + linhas.size() + "|", linhas.get(linhas.size() - 1));

		// The PIS and COFINS of each note: totals on its C100, each item's on its C170.
		String c100Compra = linhas.stream().filter(l -> l.startsWith("|C100|0|1|000000010|55|00|1|123|")).findFirst().get();
		assertTrue(c100Compra, c100Compra.endsWith("|18,15|83,60|0,00|0,00|"));
		String c100Venda = linhas.stream().filter(l -> l.startsWith("|C100|1|1|000000011|55|00|1|501|")).findFirst().get();
		assertTrue(c100Venda, c100Venda.endsWith("|9,90|45,60|0,00|0,00|"));
		assertTrue(linhas.contains("|C170|1|100||2,00000|UN|1000,00|0,00|0|000|2102|200|1000,00|12,00|120,00|0,00|0,00|0,00|||||||"
				+ "50|1000,00|1,6500|||16,50|50|1000,00|7,6000|||76,00||"));
		assertTrue(linhas.stream().anyMatch(l -> l.startsWith("|C170|1|100|") && l.contains("|01|600,00|1,6500|||9,90|01|600,00|7,6000|||45,60|")));

		// The service note: one A100 with its totals and the ISS once, one A170 per item.
		assertEquals(1, contar(linhas, "A100"));
		assertTrue(linhas.contains("|A100|1|0|000000011|00|U||77|ABC123|25012026|25012026|5000,00|1|0,00|5000,00|82,50|5000,00|380,00|0,00|0,00|100,00|"));
		assertEquals(Arrays.asList("|A170|1|102||2000,00|0,00|||01|2000,00|1,65|33,00|01|2000,00|7,60|152,00|||",
				"|A170|2|103||3000,00|0,00|||01|3000,00|1,65|49,50|01|3000,00|7,60|228,00|||"),
				linhas.subList(linhas.indexOf("|A990|6|") - 2, linhas.indexOf("|A990|6|")));
	}

	@Test
	public void gerarArquivoRecusaPeriodoQueTerminaAntesDeComecar() throws Exception {
		carregarDados();
		BackgroundProcess.Process processo = gerar("31/12/2025");
		assertEquals("Período inválido.", processo.getError().getMessage());
	}

	/** A judicial process on the purchase's PIS/COFINS (C111, 1010 naming its section's city), a cost centre on a service
	 * item (0600), a rent paid without a note (F100) and a depreciation of company 1 (F120). */
	@Test
	public void gerarArquivoEscreveProcessoCentroDeCustoEBlocoF() throws Exception {
		carregarDados();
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
		BackgroundProcess.Process processo = gerar("31/01/2026");
		assertNull(processo.getError());

		File[] zips = new File("target/repo/Livros Fiscais/efdpiscof").listFiles((d, n) -> n.endsWith(processo.id + ".zip"));
		List<String> linhas;
		try (ZipFile zip = new ZipFile(zips[0])) {
			ZipEntry txt = zip.stream().filter(e -> e.getName().endsWith(".txt")).findFirst().get();
			linhas = Arrays.asList(new String(zip.getInputStream(txt).readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n"));
		}
		assertTrue(linhas.contains("|C111|00012345620244036100|1|"));
		assertTrue(linhas.contains("|1010|00012345620244036100|BELO HORIZONTE / MG|02|01|LIMINAR|02052025|"));
		assertTrue(linhas.contains("|0600|01072024|30|VENDAS|"));
		assertTrue(linhas.contains("|F100|0|000000010||05012026|300,00|50|300,00|1,6500|4,95|50|300,00|7,6000|22,80|05|0||||"));
		assertTrue(linhas.contains("|F120|09|02|0|1|200,00|0,00|50|200,00|1,65|3,30|50|200,00|7,60|15,20||||"));
	}
}
