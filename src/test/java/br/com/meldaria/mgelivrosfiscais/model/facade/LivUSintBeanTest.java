/*
 * Runs the LivUSintBean service end to end against a database filled with plain SQL inserts, then
 * checks the fixed-width lines of the file it writes. Most tests load DADOS through sql, add rows
 * for their own case, and call gerar. gerar posts a January 2026 request, finds the background
 * process by the id the call answered, and reads the .txt entry of the zip named after that id.
 * Lines are checked by their two-character record type, by prefix or suffix, or whole. DADOS and
 * linhas are package-visible so another facade test can reuse the same data and line splitting.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.ws.ServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.junit.Test;

public class LivUSintBeanTest extends ErpTestCase {

	/**
	 * CAB, ITE and LIV are INSERT prefixes, and each value tuple appended to one must list its
	 * values in the column order given here; the tests' extra notes and book lines are built from
	 * them as well.
	 */
	private static final String CAB = "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODEMPNEGOC, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, SERIENOTA, DTNEG, STATUSNOTA, CODMODDOC, VLRNOTA) VALUES ";
	private static final String ITE = "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODCFO, CODTRIB, QTDNEG, VLRUNIT, VLRTOT, BASEICMS, ALIQICMS, VLRICMS) VALUES ";
	private static final String LIV = "INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, CODPARC, EMPPARC, ENTSAI, DHMOV, DTDOC, NUMNOTA, SERIENOTA, CODMODDOC, CODCFO, CODTRIB, TIPICMS, ALIQICMS, VLRCTB, BASEICMS, VLRICMS, ISENTASICMS, OUTRASICMS, BASERETENCAO, ICMSRETENCAO, BASEIPI, VLRIPI, ISENTASIPI, OUTRASIPI, UFORIGEM, UFDESTINO) VALUES ";
	/**
	 * CTE already fixes company 1 and the count date 31/12/2025, so each use appends only
	 * SEQUENCIA, CODPROD, CODLOCAL, TIPO, CODPARC and QTDEST and closes the parenthesis; DADOS
	 * counts the date under sequences 1 and 2.
	 */
	private static final String CTE = "INSERT INTO TGFCTE (CODEMP, DTCONTAGEM, SEQUENCIA, CODPROD, CODLOCAL, TIPO, CODPARC, QTDEST) VALUES (1, DATE '2025-12-31', ";

	/**
	 * Company 1 in SP; a purchase from MG (note 123, two items), a sale whose note number has 7 digits (1000501), a sale
	 * never booked (1003), and two inventory counts of 31/12/2025.
	 */
	static final String[] DADOS = {
			"INSERT INTO TSIUFS (CODUF, UF, CODPAIS) VALUES (1, 'MG', 1), (2, 'SP', 1)",
			"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (10, 'BELO HORIZONTE', 1), (20, 'SAO PAULO', 2)",
			"INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, CGC, INSCESTAD, CODCID, NUMEND, CEP, TELEFONE, FAX) VALUES (1, 'COMERCIO EXEMPLO LTDA', '11222333000181', '110.042.490.114', 20, '100', '01001000', '(11) 3333-4444', '1133335555')",
			"INSERT INTO TGFEMP (CODEMP, NFE, LIVRO1PARA1TGFITE) VALUES (1, '1', 'N')",
			"INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, CLASSIFICMS, CODCID) VALUES (10, 'FORNECEDOR', 'J', '44555666000170', '062.307.904.0081', 'C', 10), (11, 'JOSE', 'F', '12345678909', NULL, 'C', 20)",
			"INSERT INTO TGFIPI (CODIPI, CODFISIPI, PERCENTUAL) VALUES (1, '84713012', 5)",
			"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, NCM, CODIPI, ORIGPROD, USOPROD) VALUES (100, 'NOTEBOOK', 'UN', '84713012', 1, '0', 'R'), (101, 'MOUSE', 'UN', '84716053', NULL, '0', 'R')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, BASENUMERACAO) VALUES (200, TIMESTAMP '2025-01-01 00:00:00', 'T'), (300, TIMESTAMP '2025-01-01 00:00:00', 'V')",
			CAB + "(1001, 1, 1, 10, 200, TIMESTAMP '2025-01-01 00:00:00', 'C', 123, '1', DATE '2026-01-10', 'L', 55, 1100)",
			ITE + "(1001, 1, 100, 2102, 0, 2, 500, 1000, 1000, 12, 120), (1001, 2, 101, 2102, 0, 4, 25, 100, 100, 12, 12)",
			CAB + "(1002, 1, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 1000501, '1', DATE '2026-01-20', 'L', 55, 600)",
			ITE + "(1002, 1, 100, 5102, 0, 1, 600, 600, 600, 18, 108)",
			CAB + "(1003, 1, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 502, '1', DATE '2026-01-25', 'L', 55, 25)",
			ITE + "(1003, 1, 101, 5102, 0, 1, 25, 25, 25, 18, 4.5)",
			LIV + "(1001, 1, 'E', 1, 10, 'P', 'E', DATE '2026-01-12', DATE '2026-01-10', 123, '1', 55, 2102, 0, '1', 12, 1100, 1100, 132, 0, 0, 0, 0, 0, 0, 0, 1100, 'MG', 'SP')",
			LIV + "(1002, 1, 'E', 1, 11, 'P', 'S', DATE '2026-01-20', DATE '2026-01-20', 1000501, '1', 55, 5102, 0, '1', 18, 600, 600, 108, 0, 0, 0, 0, 0, 0, 0, 600, 'SP', 'SP')",
			CTE + "1, 100, 1, 'P', 0, 3)", CTE + "1, 101, 1, 'P', 0, 10)", CTE + "2, 100, 1, 'P', 0, 4)", CTE + "2, 101, 1, 'P', 0, 10)",
			"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSMEDICM) VALUES (100, 1, 1, DATE '2025-12-01', 450), (101, 1, 1, DATE '2025-12-01', 20)",
			"INSERT INTO TSIPAR (CHAVE, CODUSU, TEXTO) VALUES ('liv.tops.entrada.mercadorias.para.consumo', 0, ' '), ('liv.cfops.geram.restitit.subst.trib', 0, ' ')",
			"INSERT INTO TGFICM (UFORIG, UFDEST, TIPRESTRICAO, TIPRESTRICAO2, ALIQUOTA, CODTRIB, REDBASE) VALUES (2, 2, 'S', 'S', 18, 0, 0)" };

	/** The lines of a written file, without their CR LF. */
	static List<String> linhas(byte[] conteudo) {
		// ISO-8859-1 maps each byte to one char, so column positions in the expected strings match
		// byte offsets; the split takes LF with an optional CR, and String.split drops the empty
		// string after a final line break; the ArrayList copy makes the result modifiable.
		return new ArrayList<>(Arrays.asList(new String(conteudo, StandardCharsets.ISO_8859_1).split("\r?\n")));
	}

	/** Generates January 2026's file with the options given and returns its lines. */
	private static List<String> gerar(String opcoes) throws Exception {
		// Fixes company 1, the period 01/01/2026 to 31/01/2026, the inventory of 31/12/2025 at
		// sequence 2, entries and exits on and purpose 0; opcoes is spliced between these, so a
		// test turns on extra records by passing their XML elements, or passes an empty string for
		// none.
		ServiceContext ctx = call("LivUSintBean.gerarArquivo", "<requestBody><params><codEmpresa>1</codEmpresa><dataInicial>01/01/2026</dataInicial>"
				+ "<dataFinal>31/01/2026</dataFinal><dataInventario>31/12/2025</dataInventario><useGerarNotasEntrada>S</useGerarNotasEntrada>"
				+ "<useGerarNotaSaida>S</useGerarNotaSaida><finalidadeArquivo>0</finalidadeArquivo><identificacaoNaturezaOperacoes>2</identificacaoNaturezaOperacoes>"
				+ opcoes + "<seqInventario>2</seqInventario><responsavel>MARIA</responsavel><uf>TODAS</uf></params></requestBody>");
		// The call answers only the id of a background process, and both the error check and the
		// zip lookup go through that id.
		String idProc = ctx.getBodyElement().getText();
		// get() throws NoSuchElementException when no process has that id; the null-error
		// assertion makes a failed generation fail here instead of at the file lookup.
		BackgroundProcess.Process processo = BackgroundProcess.getInstance().getProcesses().stream().filter(p -> p.id.equals(idProc)).findFirst().get();
		assertNull(processo.getError());

		// Only a zip whose name ends with this process id is taken, so files that earlier calls
		// left in the same folder are not read.
		File[] zips = new File("target/repo/Livros Fiscais/sintegra").listFiles((d, n) -> n.endsWith(idProc + ".zip"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			// The first entry ending in .txt is taken as the generated file, and
			// try-with-resources closes the zip after its bytes are read.
			ZipEntry txt = zip.stream().filter(e -> e.getName().endsWith(".txt")).findFirst().get();
			return linhas(zip.getInputStream(txt).readAllBytes());
		}
	}

	@Test
	public void gerarArquivoEscreveOsRegistrosDoPeriodoEDoInventario() throws Exception {
		sql(DADOS);
		List<String> linhas = gerar("<useReg74Inventario>S</useReg74Inventario>");
		// Collects the first two characters of every line, each followed by a space, so one
		// assertEquals checks both the number and the order of all record types.
		StringBuilder tipos = new StringBuilder();
		for (String l : linhas) {
			tipos.append(l, 0, 2).append(' ');
		}
		// The three 54s match the purchase's two items plus the sale's one item, and the two 74s
		// match the two products of count sequence 2; note 1003 has no book line and adds nothing.
		assertEquals("10 11 50 50 54 54 54 74 74 75 75 90 ", tipos.toString());
		assertTrue(linhas.get(0).startsWith("1011222333000181110042490114  COMERCIO EXEMPLO LTDA"));
		assertTrue(linhas.get(0).endsWith("2026010120260131331"));
		// the purchase from MG and the sale whose number keeps its last six digits
		assertTrue(linhas.get(2).startsWith("50445556660001700623079040081 20260112MG551  0001232102T0000000110000"));
		assertTrue(linhas.get(3).startsWith("5000012345678909ISENTO        20260120SP551  0005015102P"));
		assertTrue(linhas.get(5).startsWith("5444555666000170551  0001232102000001100"));
		// register 74 takes the recount (sequence 2): 4 notebooks at 450
		assertTrue(linhas.get(7).startsWith("7420251231100           00000000040000000000180000"));
		assertTrue(linhas.get(9).startsWith("752026010120260131100           84713012NOTEBOOK"));
		assertTrue(linhas.get(11).contains("50000000025400000003740000000275000000029900000012"));
	}

	@Test
	public void gerarArquivoEscreveO75ComAAliquotaDoGrupoICMSDoGrupoDoProduto() throws Exception {
		sql(DADOS);
		// the notebook's group 5 is of ICMS group 3, whose rate is 12 percent
		sql("INSERT INTO TGFGRU (CODGRUPOPROD, GRUPOICMS) VALUES (5, 3)", "UPDATE TGFPRO SET CODGRUPOPROD = 5 WHERE CODPROD = 100",
				"INSERT INTO TGFICM (UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, ALIQUOTA, CODTRIB, REDBASE) VALUES (2, 2, 'J', 3, 'S', 12, 0, 0)");
		// The new TGFICM row differs from the SP to SP row of DADOS only in restriction J, code 3
		// and rate 12, so a 12 in the 75 can only come through the product's group 5 and its ICMS
		// group 3.
		List<String> linhas = gerar("");
		// The whole list is the failure message, so a mismatch prints every line of the file.
		assertTrue(linhas.toString(), linhas.stream().anyMatch(l -> l.startsWith("752026010120260131100 ") && l.endsWith("UN    005001200000000000000000000")));
	}

	@Test
	public void gerarArquivoSemSequenciaDoInventario() throws Exception {
		sql(DADOS);
		// an inventory of a single sequence: the screen sends no seqInventario
		ServiceContext ctx = call("LivUSintBean.gerarArquivo", "<requestBody><params><codEmpresa>1</codEmpresa><dataInicial>01/01/2026</dataInicial>"
				+ "<dataFinal>31/01/2026</dataFinal><useGerarNotaSaida>S</useGerarNotaSaida><finalidadeArquivo>0</finalidadeArquivo>"
				+ "<identificacaoNaturezaOperacoes>2</identificacaoNaturezaOperacoes><uf>TODAS</uf></params></requestBody>");
		String idProc = ctx.getBodyElement().getText();
		// Only success is checked: the request leaves out the inventory date, the inventory
		// sequence, the entries option and the responsible person, and the process must still end
		// with no error.
		assertNull(BackgroundProcess.getInstance().getProcesses().stream().filter(p -> p.id.equals(idProc)).findFirst().get().getError());
	}

	@Test
	public void gerarArquivoEscreveOs88DeSaoPauloDoContadorEDaParaiba() throws Exception {
		sql(DADOS);
		// an interstate sale to MG: a keyboard of ICMS group 1 (a benefit group) and a mouse; the accountant; the GIM receipt
		sql("INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL, TIPPESSOA, CGC_CPF, IDENTINSCESTAD, CLASSIFICMS, CODCID) VALUES (12, 'CLIENTE', 'J', '33444555000166', '0012345670099', 'C', 10)",
				"INSERT INTO TGFGRU (CODGRUPOPROD, GRUPOICMS) VALUES (5, 1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ORIGPROD, USOPROD, CODGRUPOPROD) VALUES (102, 'TECLADO', 'UN', '0', 'R', 5)",
				CAB + "(1004, 1, 1, 12, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 503, '1', DATE '2026-01-22', 'L', 55, 325)",
				ITE + "(1004, 1, 102, 6102, 0, 3, 100, 300, 300, 12, 36), (1004, 2, 101, 6102, 0, 1, 25, 25, 25, 12, 3)",
				LIV + "(1004, 1, 'E', 1, 12, 'P', 'S', DATE '2026-01-22', DATE '2026-01-22', 503, '1', 55, 6102, 0, '1', 12, 325, 325, 39, 0, 0, 0, 0, 0, 0, 0, 325, 'SP', 'MG')",
				"INSERT INTO TGFICM (UFORIG, UFDEST, TIPRESTRICAO, TIPRESTRICAO2, ALIQUOTA, CODTRIB, REDBASE) VALUES (1, 1, 'S', 'S', 18, 0, 0)",
				"UPDATE TGFEMP SET NOMECONTADOR = 'ANA', CPFCONTADOR = '11122233344', CRCCONTADOR = '9876', UFCRCCONTADOR = 'SP', TELCONTADOR = '1122223333', EMAILCONTADOR = 'ANA@X.COM', ALTCONTADOR = 'S'",
				"INSERT INTO TGFGIM (CODEMP, DTREF, NUMRECIBO, CODSITUACAO, DHSITUACAO) VALUES (1, DATE '2026-01-01', 'REC1', 2, DATE '2026-02-05')");
		// Turns on 88SP3 filtered to benefit group 1, 88SP4, the accountant's 88EC and the Paraíba
		// records in one run, so all of them have to coexist in the same file.
		List<String> linhas = gerar("<use88SP3>S</use88SP3><fil88sp3Beneficio>1</fil88sp3Beneficio><useReg88SP4>S</useReg88SP4>"
				+ "<useReg88ECContador>S</useReg88ECContador><use88Paraiba>S</use88Paraiba>");
		// containsAll matches whole lines wherever they are, so the order of these records in the
		// file is not checked.
		assertTrue(linhas.containsAll(Arrays.asList(
				// the same-UF sale from the book; the interstate one from its benefit group's item only (300.00 of 325.00)
				"88SP0300012345678909ISENTO        20260120SP551  0005015102P000000006000000000000600000000000010800000000000000000000000000001800N00000202601200",
				"88SP03334445550001660012345670099 20260122MG551  0005036102P000000003000000000000300000000000003600000000000000000000000000001200N11800202601222",
				"88SP04334445550001660012345670099 20260122MG551  00050361020000000032500000000000325000000000000390000000000000000000000000000002N12001800202601222",
				"88ECANA                                    11122233344SP9876    1122223333 ANA@X.COM                                         0",
				"880511122233344   SP9876    ANA                                     1122223333   ANA@X.COM                                     ",
				"8830REC1                            205022026                                                                                 ")));
	}

	@Test
	public void gerarArquivoEscreveO88SP2DoEstoqueEmPoderDeTerceiros() throws Exception {
		sql(DADOS);
		// 2 notebooks of the recount are held by the supplier of MG
		sql("UPDATE TGFPRO SET TIPSUBST = 'S' WHERE CODPROD = 100", CTE + "2, 100, 1, 'P', 10, 2)");
		// Only 88SP2 is turned on; the added count row of sequence 2 names partner 10, the MG
		// supplier, and the notebook is marked TIPSUBST S.
		List<String> linhas = gerar("<use88SP2>S</use88SP2>");
		// The expected line carries quantity 2, the unit cost 450 of TGFCUS and their product 900,
		// followed by partner 10's CGC, state registration and MG.
		assertTrue(linhas.contains("88SP0220251231100           NOTEBOOK                                             UN    "
				+ "0000000002000000000004500000000000900002445556660001700623079040081 MG"));
	}

	/** The company moves to Recife. */
	private static final String[] PERNAMBUCO = { "INSERT INTO TSIUFS (CODUF, UF, CODPAIS) VALUES (3, 'PE', 1)",
			"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (30, 'RECIFE', 3)", "UPDATE TSIEMP SET CODCID = 30",
			"INSERT INTO TGFICM (UFORIG, UFDEST, TIPRESTRICAO, TIPRESTRICAO2, ALIQUOTA, CODTRIB, REDBASE) VALUES (3, 3, 'S', 'S', 18, 0, 0)" };

	@Test
	public void gerarArquivoDePernambucoTotalizaANotaEmCadaRegistro50() throws Exception {
		sql(DADOS);
		// the company moves to Recife; the purchase of note 123 gets a second book line at 7 percent
		sql(PERNAMBUCO);
		// This second book line of note 1001 has 100 of value and base at 7 percent, so ICMS 7;
		// added to the first line's 1100 and 132, it gives the 1200.00 and 139.00 that each 50
		// must repeat.
		sql(LIV + "(1001, 2, 'E', 1, 10, 'P', 'E', DATE '2026-01-12', DATE '2026-01-10', 123, '1', 55, 2102, 0, '1', 7, 100, 100, 7, 0, 0, 0, 0, 0, 0, 0, 100, 'MG', 'SP')");
		List<String> linhas = gerar("<use88Pernambuco>S</use88Pernambuco>");
		// both lines of note 123 carry the note's totals: 1200.00, 1200.00 and ICMS 139.00
		String totais = "0000000120000" + "0000000120000" + "0000000013900" + "0".repeat(31);
		// Both 50 lines of note 123 are checked at their end, so each one carries the note's
		// totals and not only its own book line's 1100 or 100.
		assertTrue(linhas.get(2).endsWith(totais) && linhas.get(3).endsWith(totais));
		// the totals of entries and exits and the ICMS statement lines are records of their own
		assertTrue(linhas.containsAll(Arrays.asList(
				"88000000014801000000001200000000000120000000000001390000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000120000",
				"88000000018821000000000600000000000060000000000001080000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000060000",
				"8800000001985000000000010800000000000000000000000000000000000010800",
				"880000000208510000000001390000000000000000000000000000000000001390000000000000000000000013900",
				"8800000002185200000000003100000000000000000000000000000000000000000",
				"880000000228530000000000000000000000000000000000000000000000000000000000000000000000000000000")));
	}

	@Test
	public void gerarArquivoDePernambucoEscreveNo54OItemDoLancamentoDoLivro() throws Exception {
		sql(DADOS);
		sql(PERNAMBUCO);
		// There is no WHERE, so both book lines of DADOS, the purchase of note 123 and the sale of
		// note 1000501, switch to origin A.
		sql("UPDATE TGFLIV SET ORIGEM = 'A'");
		// each book line of origin A gives the line of the note's first matching item (the 2 notebooks of note 123), then the total 997
		assertEquals(Arrays.asList(
				"5400012345678909551  0005015102000001100           000000010000000000600000000000600000000000600000000000000000000000000001800ISENTO        20260120SP0000",
				"5400012345678909551  0005015102000997100           000000010000000000600000000000600000000000600000000000000000000000000001800ISENTO        20260120SP0000",
				"5444555666000170551  0001232102000001100           0000000200000000011000000000011000000000011000000000000000000000000000012000623079040081 20260112MG0000",
				"5444555666000170551  0001232102000997100           0000000100000000011000000000011000000000011000000000000000000000000000012000623079040081 20260112MG0000"),
				gerar("").stream().filter(l -> l.startsWith("54")).collect(Collectors.toList()));
	}

	@Test
	public void gerarArquivoEscreveOs60IDeTodosOsItensDoCupom() throws Exception {
		sql(DADOS);
		// a coupon of three products and a service with 3.00 of discount; net value on the coupon
		sql("INSERT INTO TGFMAQ (CODMAQ, NROSERIE, MODDOC) VALUES (1, 'ECF1', '2D')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ORIGPROD, USOPROD) VALUES (102, 'CABO', 'UN', '0', 'R'), (103, 'INSTALACAO', 'UN', '0', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, NUMNOTA, DTNEG, STATUSNOTA, VLRNOTA, VLRDESCTOT, CUPOMFISCAL, CODMAQ) "
						+ "VALUES (2001, 1, 11, 300, TIMESTAMP '2025-01-01 00:00:00', 'V', 77, DATE '2026-01-21', 'L', 162, 3, 'S', 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODTRIB, QTDNEG, VLRUNIT, VLRTOT, ALIQICMS) VALUES (2001, 1, 100, 0, 1, 100, 100, 18), "
						+ "(2001, 2, 101, 0, 2, 25, 50, 18), (2001, 3, 102, 0, 1, 5, 5, 18), (2001, 4, 103, 0, 1, 10, 10, 0)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, LOGICO) VALUES ('VLRLIQCUPOM', 0, 'S')");
		// Both coupon options are passed. The expected shares match a split of the 3.00 discount
		// over all items' total of 165, service included: 3 × 100 / 165 = 1.82 gives base 98.18
		// and 18 percent ICMS 17.67, and 50 gives 0.91, base 49.09 and ICMS 8.84; VLRNOTA 162 is
		// that 165 less the discount. Only columns 39 to 109 of each 60I line are compared.
		List<String> linhas = gerar("<useGerarCupomFiscal>S</useGerarCupomFiscal><useReg60Item>S</useReg60Item>");
		// each product with its share of the discount (1.82, 0.91, 0.09) off its base; the service, untaxed, after them
		assertEquals(Arrays.asList("001100           000000000100000000000100000000000098181800000000001767",
				"002101           000000000200000000000025000000000049091800000000000884",
				"003102           000000000100000000000005000000000004911800000000000088",
				"004103           00000000010000000000001000000000000000N   000000000000"),
				linhas.stream().filter(l -> l.startsWith("60I")).map(l -> l.substring(39, 110)).collect(Collectors.toList()));
	}

	@Test
	public void getSequenciaInventarioAvisaRecontagem() throws Exception {
		sql(DADOS);
		ServiceContext ctx = call("LivUSintBean.getSequenciaInventario",
				"<requestBody><params><codEmpresa>1</codEmpresa><datInventario>31/12/2025</datInventario></params></requestBody>");
		// DADOS counts 31/12/2025 under two sequences, 1 and 2, and the answer is expected to be
		// true.
		assertEquals("true", ctx.getBodyElement().getChildText("isSeqInventario"));
	}

	@Test
	public void getNotasNaoGeradasListaNotaForaDoLivro() throws Exception {
		sql(DADOS);
		// an empty series counts as not informed
		ServiceContext ctx = call("LivUSintBean.getNotasNaoGeradas",
				"<requestBody><parametro nuNota='' chave='' codEmp='1' serie=''/></requestBody>");
		// Notes 1001 and 1002 have book lines in DADOS and 1003 has none, so 1003 must be the only
		// note listed.
		List<?> notas = ctx.getBodyElement().getChild("notas").getChild("entities").getChildren();
		assertEquals(1, notas.size());
		assertEquals("1003", ((Element) notas.get(0)).getChildText("NUNOTA"));
		assertEquals("502", ((Element) notas.get(0)).getChildText("NUMNOTA"));
	}
}
