package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class DesNovaLimaSPBeanTest extends ErpTestCase {

	private static void inicio(String linha, String esperado) {
		assertTrue(linha, linha.startsWith(esperado));
	}

	@Test
	public void geraServicosPrestadosETomados() throws Exception {
		sql("RUNSCRIPT FROM 'examples/desbh/data.sql'");

		ServiceContext ctx = call("DesNovaLimaSPBean.gerarArquivo", "<requestBody><cod-empresa>2</cod-empresa>"
				+ "<top-servico>3000</top-servico><data-inicial>01/01/2024</data-inicial><data-final>31/01/2024</data-final></requestBody>");

		File arquivo = new File(System.getProperty("java.io.tmpdir"), ctx.getBodyElement().getText());
		List<String> linhas = Files.readAllLines(arquivo.toPath());
		arquivo.delete();
		assertEquals(4, linhas.size());
		String semServMun = "          ";
		// provided to a natural person: no party block; served outside the company's city
		assertEquals("C0000000201E         000000020105/01/20241000000030000" + semServMun + "1F", linhas.get(0));
		// provided to a company, ISS retained (type 5); the state registration keeps only its digits
		inicio(linhas.get(1), "C0000000202E         000000020208/01/20245000000123456" + semServMun + "2NCLIENTE SERVICOS LTDA ");
		assertTrue(linhas.get(1).contains("0012.345-6  33444555000166N00062307904008130130000AV        AFONSO PENA "));
		assertTrue(linhas.get(1).endsWith("MGBELO HORIZONTE" + String.format("%36s", "") + "D"));
		// taken with the ISS book: a company with no state registration is exempt
		inicio(linhas.get(2), "T0000007001U         12/01/20241000000045000" + semServMun + "2NMANUTENCAO PREDIAL LTDA ");
		assertTrue(linhas.get(2).contains("0007654321  55666777000122S00000000000000030140000RUA "));
		// taken under the service operation type, from a natural person ("ISENTO")
		inicio(linhas.get(3), "P000000008818/01/20241000000020000" + semServMun + "1NJOAO DA SILVA ");
		assertTrue(linhas.get(3).contains("0000000000  00000000000000S00000000000000001310100AV        PAULISTA "));
		assertTrue(linhas.get(3).endsWith("SPSAO PAULO" + String.format("%41s", "") + "F"));
	}
}
