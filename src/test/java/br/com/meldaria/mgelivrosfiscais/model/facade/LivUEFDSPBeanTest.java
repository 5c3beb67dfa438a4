package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class LivUEFDSPBeanTest extends ErpTestCase {

	@Test
	public void geraArquivoComAsNotasDoLivroEOBloco9ContandoOsRegistros() throws Exception {
		// company 1 (SP), notes 123 (two items), 501 (one item) and 502, whose book line has no item
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'");

		ServiceContext ctx = call("LivUEFDSPBean.gerarArquivo", "<requestBody><params><codEmpresa>1</codEmpresa><descEmpresa>LOJA</descEmpresa>"
				+ "<dataInicial>01/01/2026</dataInicial><dataFinal>31/01/2026</dataFinal><finalidade>0</finalidade><versao>11</versao>"
				+ "<dataInventario>31/12/2025</dataInventario><uf>TODAS</uf>"
				+ "<custoInventario>0</custoInventario><custoInventarioIR>0</custoInventarioIR><maiorCustoItemCustoA>0</maiorCustoItemCustoA>"
				+ "<maiorCustoItemCustoB>1</maiorCustoItemCustoB><maiorCustoIRCustoA>0</maiorCustoIRCustoA><maiorCustoIRCustoB>1</maiorCustoIRCustoB>"
				+ "</params></requestBody>");

		String id = ctx.getBodyElement().getText();
		BackgroundProcess.Process processo = null;
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			if (p.id.equals(id)) {
				processo = p;
			}
		}
		assertNotNull(processo);
		assertEquals(null, processo.getError());

		List<String> linhas = null;
		String erros = null;
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/efd/" + processo.info.getNomeArquivo()))) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entrada = e.nextElement();
				if (entrada.getName().endsWith(".txt")) {
					linhas = IOUtils.readLines(zip.getInputStream(entrada), StandardCharsets.ISO_8859_1);
				} else {
					erros = IOUtils.toString(zip.getInputStream(entrada), StandardCharsets.ISO_8859_1);
				}
			}
		}

		// block 9: one 9900 per record written, with its count; 9990 and 9999 count the block's and the file's lines
		Map<String, Integer> escritos = new TreeMap<>();
		Map<String, Integer> declarados = new TreeMap<>();
		for (String linha : linhas) {
			String[] campos = linha.split("\\|", -1);
			escritos.merge(campos[1], 1, Integer::sum);
			if ("9900".equals(campos[1])) {
				declarados.put(campos[2], Integer.valueOf(campos[3]));
			}
		}
		assertEquals(escritos, declarados);
		assertEquals("|9999|" + linhas.size() + "|", linhas.get(linhas.size() - 1));
		int bloco9 = 0;
		for (String linha : linhas) {
			bloco9 += linha.startsWith("|9") ? 1 : 0;
		}
		assertTrue(linhas.contains("|9990|" + bloco9 + "|"));

		// each note stands in its C100, with its items in C170 lines right after it
		assertEquals("[C170|1|100, C170|2|101, C190|000|2102|12,00|1100,00]", notaEFilhos(linhas, "|123|"));
		assertEquals("[C170|1|100, C190|000|5102|18,00|600,00]", notaEFilhos(linhas, "|501|"));
		assertEquals("[]", notaEFilhos(linhas, "|502|"));
		// the book's ICMS of 4.50 of note 502 keeps its decimals through the C100 work table
		assertTrue(linhas.contains("|C100|1|1|000000011|55|00|1|502|35260111222333000181550010000005021000005020|25012026|25012026|25,00|2|0,00"
				+ "|0,00|0,00|1|0,00|0,00|0,00|25,00|4,50|0,00|0,00|0,00|||||"));
		// block H: the year-end inventory, then the inventory of 15/01 released by change of taxation (motive 02), each product
		// with its H020; the one of 25/01, not released, stays out
		List<String> blocoH = new ArrayList<>();
		for (String linha : linhas) {
			if (linha.startsWith("|H")) {
				blocoH.add(linha);
			}
		}
		assertEquals("[|H001|0|, |H005|31122025|1350,00|01|, |H010|100|UN|3,000|450,000000|1350,00|0|||1.1.03.01||, |H005|15012026|1000,00|02|,"
				+ " |H010|100|UN|2,000|450,000000|900,00|0|||1.1.03.01||, |H020|000|900,00|162,00|, |H010|101|UN|4,000|25,000000|100,00|0|||1.1.03.01||,"
				+ " |H020|060|140,00|13,20|, |H990|9|]", blocoH.toString());
		assertTrue(linhas.contains("|9900|H005|2|"));
		// the book line of note 502 with no item is told of in the error file, and the file is still written
		assertTrue(erros, erros.contains("NUNOTA: 1003") && erros.contains("Linha encontrada na TGFLIV"));
	}

	/** The first fields of the C170/C190 lines that follow the C100 of the note number. */
	private static String notaEFilhos(List<String> linhas, String numero) {
		List<String> filhos = new ArrayList<>();
		int i = 0;
		while (!(linhas.get(i).startsWith("|C100|") && linhas.get(i).contains("|55|00|1" + numero))) {
			i++;
		}
		for (i++; linhas.get(i).startsWith("|C170|") || linhas.get(i).startsWith("|C190|"); i++) {
			String[] campos = linhas.get(i).split("\\|");
			filhos.add(String.join("|", java.util.Arrays.copyOfRange(campos, 1, campos[1].equals("C170") ? 4 : 6)));
		}
		return filhos.toString();
	}
}
