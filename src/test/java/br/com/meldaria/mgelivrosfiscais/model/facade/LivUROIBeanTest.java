package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class LivUROIBeanTest extends ErpTestCase {

	@Test
	public void gerarArquivoEscreveAsSaidasDoPeriodo() throws Exception {
		sql(LivUSintBeanTest.DADOS);
		ServiceContext ctx = call("LivUROIBean.gerarArquivo", "<requestBody><codigo-empresa>1</codigo-empresa><codigo-usuario>0</codigo-usuario>"
				+ "<data-inicial>01012026</data-inicial><data-final>31012026</data-final><finalidade-arquivo>0</finalidade-arquivo>"
				+ "<responsavel>MARIA</responsavel><uf>TODAS</uf></requestBody>");
		File arquivo = new File(System.getProperty("java.io.tmpdir"), ctx.getBodyElement().getText());
		List<String> linhas = LivUSintBeanTest.linhas(Files.readAllBytes(arquivo.toPath()));
		arquivo.delete();

		assertEquals(6, linhas.size());
		assertTrue(linhas.get(0).endsWith("2026010120260131  1"));
		// only the sale: the partner's CPF is blank-padded and the 7-digit number keeps its last six digits
		assertTrue(linhas.get(2).startsWith("5012345678909   ISENTO        20260120SP551  0005015102F0000000060000"));
		assertTrue(linhas.get(3).startsWith("5412345678909   551  0005015102"));
		assertTrue(linhas.get(4).startsWith("752026010120260131100         84713012NOTEBOOK"));
		assertTrue(linhas.get(5).startsWith("9011222333000181110042490114  100000000111000000015000000001540000000175000000"));
		// the grand total is the type-99 entry after the last type, blanks fill the 95 columns of the entries
		assertTrue(linhas.get(5).endsWith("75000000019900000006" + " ".repeat(35) + "1"));
	}
}
