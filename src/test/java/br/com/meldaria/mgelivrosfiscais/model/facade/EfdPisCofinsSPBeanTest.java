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
}
