/*
 * Runs the DES-BH export for January 2024 over examples/desbh/data.sql and compares the text it
 * writes line by line. The facade answers with a background process id; the test finds that
 * process in BackgroundProcess, checks it ended without error and reads the only entry of the zip
 * its info names.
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class DesBhSPBeanTest extends ErpTestCase {

	@Test
	public void geraCabecalhoNotasEmitidasRecebidasELancamentoFinanceiro() throws Exception {
		sql("RUNSCRIPT FROM 'examples/desbh/data.sql'");

		// The answer's body holds just the id of the background process that writes the file.
		ServiceContext ctx = call("DesBhSPBean.gerarArqivoDesBh", "<requestBody><params><codEmpresa>1</codEmpresa>"
				+ "<descrEmpresa>SERVICOS BH</descrEmpresa><dataInicial>01/01/2024</dataInicial><dataFinal>31/01/2024</dataFinal>"
				+ "<versao>300</versao><topServico>3000</topServico><diaPagtoIss>10</diaPagtoIss></params></requestBody>");

		String id = ctx.getBodyElement().getText();
		BackgroundProcess.Process processo = null;
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			if (p.id.equals(id)) {
				processo = p;
			}
		}
		// No error and the FINALIZADO status mean the zip below has been written.
		assertNull(processo.getError());
		assertEquals("FINALIZADO", processo.getStatus());

		List<String> linhas;
		// The zip lies under the repository base folder, in Livros Fiscais/desbh, with the name
		// the process recorded.
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/desbh/" + processo.info.getNomeArquivo()))) {
			assertEquals(1, zip.size());
			ZipEntry txt = zip.entries().nextElement();
			// Read in the platform's default charset, so the header's VERSÃO matches only if the
			// file was written in that same charset.
			linhas = IOUtils.readLines(zip.getInputStream(txt), Charset.defaultCharset());
		}
		// A run of empty fields that each E and R line carries at the same place.
		String fim = "|||||||||||||";
		// Header H first, then the issued notes (E) and the taken services (R).
		assertEquals(Arrays.asList(
				"H|1234567|11222333000181|VERS\u00c3O300|",
				// retained ISS: gross 1000 + INSS 110 + COFINS 30 + ISS 50 + IRRF 15; the partner's "12.345-6" is cleaned
				"E|10012024|170100188|17.01|5|E||1|1|3106200|0|1|2024101|2024101|1205.00|1000.00|5.00|1|2|00000123456|33444555000166||"
						+ "CLIENTE SERVICOS LTDA|AV AFONSO PENA|1000|SALA 1|CENTRO|3106200|1058|30130000|3132221111|fiscal@cliente.com.br"
						+ fim + "|3106200|1058|||012024|||||",
				// cancelled, with a reason that has no code: code 9 and the reason as text; list code 702 written 07.02
				"E|20012024|070200188|07.02|5|E||1|1|3106200|0|2|2024102|2024102|500.00|500.00|5.00|2|2|||12345678909|"
						+ "JOAO DA SILVA|AV PAULISTA|50||BELA VISTA|3550308|1058|01310100||" + fim + "|3106200|1058|||012024|21012024|9|EMITIDA EM DUPLICIDADE||",
				// retained ISS taken: paid on day 10 of the next month
				"R|10022024|15012024|M|U||0|0|3106200|1|20245001|800.00|800.00|2.00|1|00007654321|55666777000122||"
						+ "MANUTENCAO PREDIAL LTDA|RUA DA BAHIA|200||CENTRO|3106200|1058|30140000|3133334444|" + fim + "|3106200|1058|||",
				"R|25012024|25012024|R|U||0|0|3106200|2|77|300.00|300.00|0.00|1|00007654321|55666777000122||"
						+ "MANUTENCAO PREDIAL LTDA|RUA DA BAHIA|200||CENTRO|3106200|1058|30140000|3133334444|" + fim + "|0|0|||"),
				linhas);
	}

	@Test
	public void notaModelo5SemNfseEnviaOsDoisNumerosVazios() throws Exception {
		// Note 1, the first E line of the test above, loses its NFS-e emission time.
		sql("RUNSCRIPT FROM 'examples/desbh/data.sql'", "UPDATE TGFCAB SET DHEMISSNFSE = NULL WHERE NUNOTA = 1");

		ServiceContext ctx = call("DesBhSPBean.gerarArqivoDesBh", "<requestBody><params><codEmpresa>1</codEmpresa>"
				+ "<descrEmpresa>SERVICOS BH</descrEmpresa><dataInicial>01/01/2024</dataInicial><dataFinal>31/01/2024</dataFinal>"
				+ "<versao>300</versao><topServico>3000</topServico><diaPagtoIss>10</diaPagtoIss></params></requestBody>");

		List<String> linhas = null;
		// Same lookup as above, reading the first zip entry of the process with this id.
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			if (p.id.equals(ctx.getBodyElement().getText())) {
				try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/desbh/" + p.info.getNomeArquivo()))) {
					linhas = IOUtils.readLines(zip.getInputStream(zip.entries().nextElement()), Charset.defaultCharset());
				}
			}
		}
		// first and last number empty, so the gross value keeps its column
		assertTrue(linhas.get(1), linhas.get(1).startsWith("E|10012024|170100188|17.01|5|E||1|1|3106200|0|1|||1205.00|1000.00|5.00|1|2|00000123456|"));
	}
}
