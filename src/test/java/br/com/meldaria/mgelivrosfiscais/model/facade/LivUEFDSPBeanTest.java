package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.regex.Pattern;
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

	@Test
	public void arquivoTemporarioEMaiorCustoDoInventario() throws Exception {
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'");

		// the lines go through the temporary file; the inventory takes the larger of CUSMEDICM (450) and CUSSEMICM (500), its value for
		// the income tax the larger of CUSMEDICM and CUSGER (none)
		BackgroundProcess.Process processo = gerarJaneiro("<usarTemp>true</usarTemp><custoInventario>4</custoInventario><maiorCustoItemCustoA>1</maiorCustoItemCustoA>"
				+ "<maiorCustoItemCustoB>2</maiorCustoItemCustoB><isCustoInventarioIR>true</isCustoInventarioIR><custoInventarioIR>4</custoInventarioIR>"
				+ "<maiorCustoIRCustoA>1</maiorCustoIRCustoA><maiorCustoIRCustoB>3</maiorCustoIRCustoB>");
		List<String> linhas = linhas(processo);

		assertTrue(linhas.toString(), linhas.contains("|H010|100|UN|3,000|500,000000|1500,00|0|||1.1.03.01|1350,00|"));
		assertEquals("|9999|" + linhas.size() + "|", linhas.get(linhas.size() - 1));
		assertFalse(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/efd/" + processo.info.getNomeArquivo().replace(".zip", ".temp")).exists());
	}

	@Test
	public void empresaPrimeiraDoParametroNovoMundoComNotasDeOrigemA() throws Exception {
		// company 1 first in EMPEFDNOVOMUNDO; the purchase and the sale (its book base zero) from origin A
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'", "INSERT INTO TSIPAR (CHAVE, CODUSU, TEXTO) VALUES ('EMPEFDNOVOMUNDO', 0, '1,9')",
				"UPDATE TGFLIV SET ORIGEM = 'A' WHERE NUNOTA = 1001", "UPDATE TGFLIV SET ORIGEM = 'A', BASEICMS = 0 WHERE NUNOTA = 1002");

		List<String> linhas = linhas(gerarJaneiro(CUSTOS));

		// the rate is the book's ICMS over its base, and 0 where the base is zero
		assertTrue(linhas.toString(), linhas.contains("|C190|000|2102|12,00|1000,00|1000,00|120,00|0,00|0,00|0,00|0,00||"));
		assertTrue(linhas.toString(), linhas.contains("|C190|000|5102|0,00|600,00|0,00|108,00|0,00|0,00|0,00|0,00||"));
	}

	@Test
	public void medicamentoComPrecoMaximoGeraC173() throws Exception {
		// the mouse (101) as a medicine of lot 7 on note 123, with its stock dates and the maximum price table
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'", "UPDATE TGFPRO SET CODGENERO = '30', NCM = '30049099' WHERE CODPROD = 101",
				"UPDATE TGFITE SET CONTROLE = '7', CODLOCALORIG = 0 WHERE NUNOTA = 1001 AND SEQUENCIA = 2",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, INTEIRO) VALUES ('CODTABPMC', 0, 5)", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (50, 5, DATE '2025-06-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (50, 101, 0, ' ', 39.90)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, DTVAL, DTFABRICACAO) VALUES (1, 101, 0, 7, DATE '2027-03-31', DATE '2025-03-01')",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO, GERARENTRADA, GERARSAIDA) VALUES (1, 0, 'C', 'C173', 'S', 'S', 'S')");

		List<String> linhas = linhas(gerarJaneiro(CUSTOS));

		int item = linhas.indexOf("|C170|2|101||4,00000|UN|100,00|0,00|0|000|2102|200|100,00|12,00|12,00|0,00|0,00|0,00|0|00||0,00|0,00|0,00||||||||||||||");
		assertEquals(linhas.toString(), "|C173|7|4,000|01032025|31032027|0||39,90|", linhas.get(item + 1));
	}

	@Test
	public void apuracaoDecendialDoIpi() throws Exception {
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'", "UPDATE TSIEMP SET SALDOLIVQUINZIPI = 'D'", "INSERT INTO TGFEFB (CODEMP, TIPO, BLOCO, GERARBLOCO) VALUES (1, 0, 'E', 'S')",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO, GERARENTRADA, GERARSAIDA)"
						+ " SELECT 1, 0, 'E', R, 'S', 'S', 'S' FROM (VALUES ('E001'), ('E500'), ('E990')) V(R)");

		List<String> linhas = linhas(gerarJaneiro(CUSTOS));

		assertEquals("[|E500|1|01012026|10012026|, |E500|1|11012026|20012026|, |E500|1|21012026|31012026|]",
				linhas.stream().filter(l -> l.startsWith("|E500|")).collect(java.util.stream.Collectors.toList()).toString());
	}

	@Test
	public void reducaoZComC495EAliquotaNovaNaImpressora() throws Exception {
		// C400/C405 and C495 marked; a coupon of reduction Z 77 whose 18% rate the printer's table (TGFTIE) has not as such
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO, GERARENTRADA, GERARSAIDA) SELECT 1, 0, 'C', R, 'S', 'S', 'S'"
						+ " FROM (VALUES ('C400'), ('C405'), ('C495')) V(R)",
				"INSERT INTO TGFMAQ (CODMAQ, NROSERIE, NROCAIXA, MODDOC, MODELO) VALUES (1, 'BE091910100011', 1, '2D', 'MP-4200 FI')",
				"INSERT INTO TGFTIE (CODMAQ, INDTRIB, TIPOTRIB, ALIQUOTA, ALIQUOTARED) VALUES (1, 1, 'T', 18, 0)",
				"INSERT INTO TGFECF (NUECF, CODEMP, CODMAQ, DTMOV, CONTZ, VLRTOT, CONTINI, CONTFIM, CONTREINICIO, TOTINI, TOTFIM, COOREDZ)"
						+ " VALUES (501, 1, 1, DATE '2026-01-15', 77, 200, 100, 120, 2, 5000, 5200, 121)",
				"INSERT INTO TGFIEC (NUECF, SEQUENCIA, ALIQUOTA, VALOR, TRIBUTACAO, VLRACUM, VLRICMS, CFO) VALUES (501, 1, 18, 36, 'T1800', 200, 36, '5102')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, BASENUMERACAO, ATUALLIVFIS, ATUALFIN, TIPMOV, NFE, TIPONOTA)"
						+ " VALUES (400, TIMESTAMP '2025-01-01 00:00:00', 'V', 'S', 1, 'V', 'N', 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODEMPNEGOC, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, DTENTSAI, STATUSNOTA, CODMODDOC,"
						+ " VLRNOTA, CUPOMFISCAL, CODMAQ, NROREDZ) VALUES (2001, 1, 1, 11, 400, TIMESTAMP '2025-01-01 00:00:00', 'V', 110, 'CF', DATE '2026-01-15',"
						+ " DATE '2026-01-15', 'L', 2, 200, 'S', 1, 77)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, BASEICMS, ALIQICMS, VLRICMS, ATUALESTOQUE, USOPROD)"
						+ " VALUES (2001, 1, 101, 5102, 0, 2, 100, 200, 0, 200, 18, 36, 1, 'R')");

		List<String> linhas = linhas(gerarJaneiro(CUSTOS));

		assertTrue(linhas.toString(), linhas.containsAll(java.util.Arrays.asList("|C400|2D|MP-4200 FI|BE091910100011|0|", "|C405|15012026|2|77|121|5200,00|0,00|")));
	}

	private static final String CUSTOS = "<custoInventario>0</custoInventario><custoInventarioIR>0</custoInventarioIR><maiorCustoItemCustoA>0</maiorCustoItemCustoA>"
			+ "<maiorCustoItemCustoB>1</maiorCustoItemCustoB><maiorCustoIRCustoA>0</maiorCustoIRCustoA><maiorCustoIRCustoB>1</maiorCustoIRCustoB>";

	/** Runs the EFD of January 2026 of company 1 with the given parameters and checks it ended without error. */
	private static BackgroundProcess.Process gerarJaneiro(String parametros) throws Exception {
		String id = call("LivUEFDSPBean.gerarArquivo", "<requestBody><params><codEmpresa>1</codEmpresa><dataInicial>01/01/2026</dataInicial><dataFinal>31/01/2026</dataFinal>"
				+ "<finalidade>0</finalidade><versao>11</versao><dataInventario>31/12/2025</dataInventario><uf>TODAS</uf>" + parametros + "</params></requestBody>")
				.getBodyElement().getText();
		BackgroundProcess.Process processo = null;
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			processo = p.id.equals(id) ? p : processo;
		}
		assertEquals(null, processo.getError());
		return processo;
	}

	/** The lines of the EFD file the process wrote. */
	private static List<String> linhas(BackgroundProcess.Process processo) throws Exception {
		String nome = processo.info.getNomeArquivo();
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/efd/" + nome))) {
			return IOUtils.readLines(zip.getInputStream(zip.getEntry(nome.replace(".zip", ".txt"))), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	public void ajustesFolhaDeContinuacaoENotaDeConsumidorComCfopZeroNoLivro() throws Exception {
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'",
				// C195/C197 and C350/C370/C390 marked; sale 1002 (501) with one adjustment
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO, GERARENTRADA, GERARSAIDA) SELECT 1, 0, 'C', R, 'S', 'S', 'S'"
						+ " FROM (VALUES ('C195'), ('C197'), ('C350'), ('C370'), ('C390')) V(R)",
				"INSERT INTO TGFOBS (CODOBSPADRAO, OBSERVACAO, GERAREFD) VALUES (7, 'AJUSTE', 'S')",
				"INSERT INTO TGFAJD (CODEMP, ORIGEM, NUNOTA, CODOBSPADRAO, COMPOBSPADRAO, CODAJUSTE, COMPAJUSTE, CODPROD, BASEICMS, ALIQICMS, VLRICMS, VLROUTROS)"
						+ " VALUES (1, 'E', 1002, 7, 'ESTORNO', '10090718', 'ESTORNO DE DEBITO', 100, 0, 0, 10, 0)",
				// purchase 9100 on two forms (NUNOTA 2301 and its continuation 2302), one item each
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODEMPNEGOC, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, STATUSNOTA, VLRNOTA, SEQ_NOTA, CODMODDOC)"
						+ " VALUES (2301, 1, 1, 10, 200, TIMESTAMP '2025-01-01 00:00:00', 'C', 9100, '1', DATE '2026-01-22', 'L', 500, 0, 1),"
						+ " (2302, 1, 1, 10, 200, TIMESTAMP '2025-01-01 00:00:00', 'C', 9100, '1', DATE '2026-01-22', 'L', 100, 1, 1),"
						// consumer note model 02 whose book line has CFOP 0: the operation type's exit CFOP, kept for a product without ST
						+ " (2701, 1, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 77, 'D', DATE '2026-01-29', 'L', 30, 0, 2)",
				"UPDATE TGFTOP SET CODCFO_SAIDA = 5102 WHERE CODTIPOPER = 300", "UPDATE TGFPRO SET TIPSUBST = 'N' WHERE CODPROD = 101",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, QTDNEG, VLRUNIT, VLRTOT, BASEICMS, ALIQICMS, VLRICMS, CODVOL, USOPROD)"
						+ " VALUES (2301, 1, 100, 2102, 0, 1, 500, 500, 500, 12, 60, 'UN', 'R'), (2302, 1, 101, 2102, 0, 4, 25, 100, 100, 12, 12, 'UN', 'R'),"
						+ " (2701, 1, 101, 0, 0, 1, 30, 30, 30, 18, 5.40, 'UN', 'R')",
				"INSERT INTO TGFLIV (CODEMP, NUNOTA, SEQUENCIA, ORIGEM, ENTSAI, DHMOV, DTDOC, CODPARC, EMPPARC, CODCFO, CODTRIB, CODMODDOC, UFORIGEM, UFDESTINO, VLRCTB,"
						+ " BASEICMS, VLRICMS, ALIQICMS) VALUES (1, 2301, 1, 'E', 'E', DATE '2026-01-22', DATE '2026-01-22', 10, 'P', 2102, 0, 1, 'MG', 'SP', 500, 500, 60, 12),"
						+ " (1, 2302, 1, 'E', 'E', DATE '2026-01-22', DATE '2026-01-22', 10, 'P', 2102, 0, 1, 'MG', 'SP', 100, 100, 12, 12),"
						+ " (1, 2701, 1, 'E', 'S', DATE '2026-01-29', DATE '2026-01-29', 11, 'P', 0, 0, 2, 'SP', 'SP', 30, 30, 5.40, 18)");

		String id = call("LivUEFDSPBean.gerarArquivo", "<requestBody><params><codEmpresa>1</codEmpresa><dataInicial>01/01/2026</dataInicial>"
				+ "<dataFinal>31/01/2026</dataFinal><finalidade>0</finalidade><versao>11</versao><dataInventario>31/12/2025</dataInventario><uf>TODAS</uf>"
				+ "<custoInventario>0</custoInventario><custoInventarioIR>0</custoInventarioIR><maiorCustoItemCustoA>0</maiorCustoItemCustoA>"
				+ "<maiorCustoItemCustoB>1</maiorCustoItemCustoB><maiorCustoIRCustoA>0</maiorCustoIRCustoA><maiorCustoIRCustoB>1</maiorCustoIRCustoB>"
				+ "</params></requestBody>").getBodyElement().getText();
		BackgroundProcess.Process processo = null;
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			processo = p.id.equals(id) ? p : processo;
		}
		assertEquals(null, processo.getError());
		String arquivo;
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/efd/" + processo.info.getNomeArquivo()))) {
			arquivo = IOUtils.toString(zip.getInputStream(zip.getEntry(processo.info.getNomeArquivo().replace(".zip", ".txt"))), StandardCharsets.ISO_8859_1);
		}

		// the adjustment of sale 501 under its observation
		assertTrue(arquivo, arquivo.contains("|C195|7|ESTORNO|\r\n|C197|SP10090718|ESTORNO DE DEBITO|100|0,00|0,00|10,00|0,00|"));
		// the C100 of the first form sums both forms, the continuation's item numbered 2, and the continuation
		// form is not written again as a C100 of its own
		assertTrue(arquivo, Pattern.compile("\\|9100\\|\\|22012026\\|22012026\\|600,00\\|.*\r\n\\|C170\\|1\\|100\\|.*\r\n\\|C170\\|2\\|101\\|")
				.matcher(arquivo).find());
		assertEquals(arquivo, 1, arquivo.split("\\|C100\\|0\\|1\\|000000010\\|01\\|00\\|1\\|9100\\|", -1).length - 1);
		// the consumer note's item under the CFOP of its operation type
		assertTrue(arquivo, arquivo.contains("|C370|1|101|1,000|UN|30,00|0,00|\r\n|C390|000|5102|18,00|30,00|30,00|5,40|0,00||"));
	}

	@Test
	public void oRegistro0200TrazAAliquotaAoConsumidorDoGrupoICMSDoGrupoNaEmpresa() throws Exception {
		// taxes per company: in company 1 the products' group 1 is of ICMS group 3, whose consumer rate in SP is 12 percent
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'", "INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('EMPPRODIMPOST', 0, 'S')",
				"INSERT INTO EMPRESA_GRUPO_IMPOSTOS (CODEMP, CODGRUPOPROD, GRUPOICMS) VALUES (1, 1, 3)",
				"INSERT INTO TGFICM (UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CONTRIBUINTE, ALIQUOTA) VALUES (35, 35, 'J', 3, 'S', 'N', 12)");
		List<String> linhas = linhas(gerarJaneiro(CUSTOS));

		assertTrue(linhas.toString(), linhas.contains("|0200|100|NOTEBOOK 14 POLEGADAS|||UN|00|84713012||||12,00||"));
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

	@Test
	public void geraOSatOBlocoEASubapuracaoEAContaDoProdutoNoH010() throws Exception {
		// a CF-e SAT of two items; January's obligations (own ICMS, ST of SP, a sub-apuração '3') with a monthly balance;
		// the H010 account taken from the product (EFDH010 = CONTAPRODUTO1)
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, DTNEG, STATUSNOTA, VLRNOTA, VLRICMS, VLRPIS, VLRCOFINS,"
						+ " CHAVENFE, NROSAT, CODMODDOC) VALUES (2601, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 321, DATE '2026-01-27', 'L', 80, 14.4,"
						+ " 1.32, 6.08, '35260111222333000181590009000012343210000010', '900001234', 59)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, QTDNEG, VLRTOT, BASEICMS, ALIQICMS, VLRICMS)"
						+ " VALUES (2601, 1, 101, 5102, 0, 2, 50, 50, 18, 9), (2601, 2, 100, 5102, 0, 1, 30, 30, 18, 5.4)",
				"UPDATE TSIEMP SET SALDOLIVQUINZ = 'M'", "UPDATE TGFEMP SET EFDH010 = 'CONTAPRODUTO1'", "UPDATE TGFPRO SET CODCTACTB = 31",
				"INSERT INTO TCBPLA (CODCTACTB, CTACTB, ANALITICA, CODEMP) VALUES (31, '1.1.04.01', 'S', 1)",
				"INSERT INTO TGFOIR (CODEMP, DTREF, TIPAPURACAO, CODUF, CODOBR, VALOR, DTVCTO, CODREC, DESCRCOMPL, INDSUBAPURACAO) VALUES"
						+ " (1, DATE '2026-01-01', 'C', 0, '000', 108, DATE '2026-02-20', '046-2', 'PROPRIO', NULL),"
						+ " (1, DATE '2026-01-01', 'S', 35, '002', 30, DATE '2026-02-09', '063-2', 'ST', NULL),"
						+ " (1, DATE '2026-01-01', 'C', 0, '000', 55, DATE '2026-02-20', '046-2', 'SUB', '3')",
				"INSERT INTO TGFEFB (CODEMP, TIPO, BLOCO, GERARBLOCO) VALUES (1, 0, 'E', 'S'), (1, 0, '1', 'S')",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO, GERARENTRADA, GERARSAIDA) SELECT 1, 0, SUBSTR(R, 1, 1), R, 'S', 'S', 'S'"
						+ " FROM (VALUES ('C800'), ('C850'), ('C860'), ('C890'), ('E001'), ('E100'), ('E110'), ('E116'), ('E200'), ('E210'), ('E250'),"
						+ " ('E990'), ('1001'), ('1900'), ('1910'), ('1920'), ('1926'), ('1990')) V(R)");

		ServiceContext ctx = call("LivUEFDSPBean.gerarArquivo", "<requestBody><params><codEmpresa>1</codEmpresa><dataInicial>01/01/2026</dataInicial>"
				+ "<dataFinal>31/01/2026</dataFinal><finalidade>0</finalidade><versao>11</versao><dataInventario>31/12/2025</dataInventario>"
				+ "<uf>TODAS</uf><custoInventario>0</custoInventario><custoInventarioIR>0</custoInventarioIR><maiorCustoItemCustoA>0</maiorCustoItemCustoA>"
				+ "<maiorCustoItemCustoB>1</maiorCustoItemCustoB><maiorCustoIRCustoA>0</maiorCustoIRCustoA><maiorCustoIRCustoB>1</maiorCustoIRCustoB>"
				+ "</params></requestBody>");
		String nome = null;
		for (BackgroundProcess.Process p : BackgroundProcess.getInstance().getProcesses()) {
			if (p.id.equals(ctx.getBodyElement().getText())) {
				assertEquals(null, p.getError());
				nome = p.info.getNomeArquivo();
			}
		}
		List<String> linhas = new ArrayList<>();
		try (ZipFile zip = new ZipFile(new File(SWRepositoryUtils.getBaseFolder(), "Livros Fiscais/efd/" + nome))) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entrada = e.nextElement();
				if (entrada.getName().endsWith(".txt")) {
					linhas = IOUtils.readLines(zip.getInputStream(entrada), StandardCharsets.ISO_8859_1);
				}
			}
		}
		// the CF-e's ICMS, PIS and COFINS once (not once per item), situation 00; C850/C890 sum the items
		List<String> faltam = new ArrayList<>(java.util.Arrays.asList(
				"|C800|59|00|321|27012026|80,00|1,32|6,08|12345678909|900001234|35260111222333000181590009000012343210000010|0,00|80,00|0,00|14,40|0,00|0,00|",
				"|C850|000|5102|18,00|80,00|80,00|14,40||", "|C890|000|5102|18,00|80,00|80,00|14,40||",
				"|E116|000|108,00|20022026|046-2||||PROPRIO|012026|", "|E200|SP|01012026|31012026|", "|E250|002|30,00|09022026|063-2||||ST|012026|",
				"|1926|000|55,00|20022026|046-2||||SUB|012026|", "|H010|100|UN|3,000|450,000000|1350,00|0|||1.1.04.01||"));
		faltam.removeAll(linhas);
		assertEquals("[]", faltam.toString());
	}

	@Test
	public void veiculoPesoAbatimentoEntregaETransferenciaNosBlocosCED() throws Exception {
		// vehicle 5 (plate XYZ1A23, UF MG) of carrier 12; C160, C350/C370/C390, D130, D160/D161 and D500 marked
		sql("RUNSCRIPT FROM 'examples/efd/data.sql'",
				"INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, CLASSIFICMS, CODCID, CODEND, NUMEND, CODBAI)"
						+ " VALUES (12, 'TRANSPORTES RAPIDOS LTDA', 'J', '33444555000166', '0621112220033', 'C', 10, 1, '30', 1)",
				"INSERT INTO TGFVEI (CODVEICULO, PLACA, ANTT, UF) VALUES (5, 'XYZ1A23', '123', '31')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, BASENUMERACAO, ATUALLIVFIS, TIPMOV, NFE, DESCROPER) VALUES"
						+ " (201, TIMESTAMP '2025-01-01 00:00:00', 'T', 'E', 'C', 'N', 'COMPRA DE FRETE'), (203, TIMESTAMP '2025-01-01 00:00:00', 'T', 'E', 'T', 'N', 'TRANSFERENCIA')",
				// 2801: sale on model 01 of origin A with no plate but vehicle 5, weights with decimals, two items with a base
				// reduction of 5 each; 2803: consumer note model 02 of origin A; 2901: road freight bill model 08 with no plate
				// but vehicle 5, delivered at carrier 12; 2902: telephone bill received by transfer, PIS and COFINS below zero
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODEMPNEGOC, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, STATUSNOTA, VLRNOTA, CODMODDOC,"
						+ " SEQ_NOTA, VLRDESCTOT, CODPARCTRANSP, CODVEICULO, QTDVOL, PESOBRUTO, PESO) VALUES"
						+ " (2801, 1, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 81, '1', DATE '2026-01-21', 'L', 200, 1, 0, 0, 12, 5, 2, 12.5, 10.25),"
						+ " (2803, 1, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 78, 'D', DATE '2026-01-29', 'L', 30, 2, 0, 0, NULL, NULL, NULL, NULL, NULL),"
						+ " (2901, 1, 1, 12, 201, TIMESTAMP '2025-01-01 00:00:00', 'C', 7002, '1', DATE '2026-01-13', 'L', 150, 8, 0, 0, NULL, 5, NULL, NULL, NULL),"
						+ " (2902, 1, 1, 12, 203, TIMESTAMP '2025-01-01 00:00:00', 'T', 881, 'U', DATE '2026-01-16', 'L', 200, 22, 0, 0, NULL, NULL, NULL, NULL, NULL)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, QTDNEG, VLRUNIT, VLRTOT, BASEICMS, ALIQICMS, VLRICMS, CODVOL, USOPROD, VLRDESC, VLRREPRED)"
						+ " VALUES (2801, 1, 100, 5102, 20, 1, 100, 100, 95, 18, 17.10, 'UN', 'R', 0, 5), (2801, 2, 101, 5102, 20, 4, 25, 100, 95, 18, 17.10, 'UN', 'R', 0, 5),"
						+ " (2803, 1, 101, 5102, 0, 1, 30, 30, 30, 18, 5.40, 'UN', 'R', 0, 0), (2901, 1, 100, 2353, 0, 1, 150, 150, 150, 12, 18, 'UN', 'S', 0, 0),"
						+ " (2902, 1, 101, 1303, 0, 1, 200, 200, 200, 25, 50, 'UN', 'S', 0, 0)",
				"INSERT INTO TGFLIV (CODEMP, NUNOTA, SEQUENCIA, ORIGEM, ENTSAI, DHMOV, DTDOC, CODPARC, EMPPARC, CODCFO, CODTRIB, CODMODDOC, UFORIGEM, UFDESTINO, VLRCTB,"
						+ " BASEICMS, VLRICMS, ALIQICMS) VALUES (1, 2801, 1, 'A', 'S', DATE '2026-01-21', DATE '2026-01-21', 11, 'P', 5102, 20, 1, 'SP', 'SP', 100, 95, 17.10, 18),"
						+ " (1, 2801, 2, 'A', 'S', DATE '2026-01-21', DATE '2026-01-21', 11, 'P', 5102, 20, 1, 'SP', 'SP', 100, 95, 17.10, 18),"
						+ " (1, 2803, 1, 'A', 'S', DATE '2026-01-29', DATE '2026-01-29', 11, 'P', 5102, 0, 2, 'SP', 'SP', 30, 30, 5.40, 18),"
						+ " (1, 2901, 1, 'E', 'E', DATE '2026-01-13', DATE '2026-01-13', 12, 'P', 2353, 0, 8, 'MG', 'SP', 150, 150, 18, 12),"
						+ " (1, 2902, 1, 'E', 'E', DATE '2026-01-16', DATE '2026-01-16', 12, 'P', 1303, 0, 22, 'MG', 'SP', 200, 200, 50, 25)",
				"INSERT INTO TGFNCE (NUNOTA, CODPARC, TIPO, TIPOTRANSP) VALUES (2901, 12, 'E', '0')",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, VALOR) VALUES (2902, 1, 6, -3.30), (2902, 1, 7, -15.20)",
				"INSERT INTO TGFEFB (CODEMP, TIPO, BLOCO, GERARBLOCO) VALUES (1, 0, 'D', 'S')",
				"INSERT INTO TGFEFR (CODEMP, TIPO, BLOCO, REGISTRO, GERARREGISTRO, GERARENTRADA, GERARSAIDA) SELECT 1, 0, SUBSTR(R, 1, 1), R, 'S', 'S', 'S' FROM (VALUES"
						+ " ('C160'), ('C350'), ('C370'), ('C390'), ('D001'), ('D100'), ('D130'), ('D160'), ('D161'), ('D190'), ('D500'), ('D590'), ('D990')) V(R)");

		// the consumer note of origin A, which has no items of its own, stops nothing
		List<String> linhas = linhas(gerarJaneiro(CUSTOS + "<gerarValoresPISCOFINS>S</gerarValoresPISCOFINS>"));

		// the vehicle's plate and UF in C160 and D130, with the weights' decimals; the base reduction of 2801 once per item
		// (VL_ABAT_NT 10); the delivery's CNPJ in D161; the transfer's PIS and COFINS from its values below zero
		List<String> faltam = new ArrayList<>(java.util.Arrays.asList("|C160|000000012|XYZ1A23|2|12,50|10,25|MG|",
				"|C100|1|1|000000011|01|06|1|81||21012026|21012026|200,00|2|0,00|10,00|200,00|1|0,00|0,00|0,00|190,00|34,20|0,00|0,00|0,00|0,00|0,00|0,00|0,00|",
				"|C350|D||78|29012026|12345678909|0,00|30,00|0,00|0,00|0,00||", "|D130|||0|0000000|3106200|XYZ1A23|150,00|0,00|0,00|0,00|0,00|150,00|MG|",
				"|D161|0||||33444555000166|0621112220033|3106200|",
				"|D500|0|1|000000012|22|00|U||881|16012026|16012026|200,00|0,00|200,00|0,00|0,00|0,00|200,00|50,00||-3,30|-15,20|||"));
		faltam.removeAll(linhas);
		assertEquals("[]", faltam.toString());
	}
}
