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

	private static final String PARAMS = "<requestBody><params><codEmpresa>1</codEmpresa><descEmpresa>LOJA</descEmpresa><uf>TODAS</uf>"
			+ "<dataInicial>%s</dataInicial><dataFinal>31/01/2026</dataFinal><finalidade>00</finalidade><entradaDados>1</entradaDados>"
			+ "<dataInventario>31/12/2025</dataInventario><diaPagto>10</diaPagto><tirarIss>false</tirarIss><custoInventario>0</custoInventario>"
			+ "<blocos>Bloco C;C020;C030;C035;C300;Bloco E;E020;E025;Bloco H;H020;H025;0150;0200;0400;0450</blocos></params></requestBody>";

	private static BackgroundProcess.Process gerar(String dataInicial) throws Exception {
		sql("RUNSCRIPT FROM 'examples/supersintegra/data.sql'");
		ServiceContext ctx = call("SuperSintegraSPBean.gerarArquivo", String.format(PARAMS, dataInicial));
		String id = ctx.getBodyElement().getText();
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			if (p.id.equals(id)) {
				return p;
			}
		}
		throw new AssertionError("processo " + id + " não registrado");
	}

	@Test
	public void geraNotasComItensTitulosLivroEInventario() throws Exception {
		BackgroundProcess.Process processo = gerar("01/01/2026");
		assertNull(processo.getError());
		assertEquals("FINALIZADO", processo.getStatus());

		List<String> linhas;
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/ssintegra/" + processo.info.getNomeArquivo()))) {
			linhas = IOUtils.readLines(zip.getInputStream(zip.entries().nextElement()), Charset.defaultCharset());
		}
		assertEquals("|0000|LFPD|001|000|00|01012026|31012026|1|0|COMERCIO EXEMPLO LTDA|11222333000181||00000000000|SP|110042490114|3550308|12345|         |",
				linhas.get(0));
		// block 0 lists the partners, products, natures and observations the notes use
		assertTrue(linhas.containsAll(Arrays.asList("|0400|200|COMPRA DE MERCADORIA|", "|0400|300|VENDA DE MERCADORIA|",
				"|0450|7|MERCADORIA ENTREGUE NO DEPOSITO|", "|0200|100|NOTEBOOK 14 POLEGADAS|00||", "|0990|15|")));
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
		assertEquals("|9999|64|", linhas.get(linhas.size() - 1));
	}

	@Test
	public void periodoQueTerminaAntesDeComecarEhRecusado() throws Exception {
		BackgroundProcess.Process processo = gerar("01/02/2026");
		assertEquals("Período inválido", processo.getError().getMessage());
	}
}
