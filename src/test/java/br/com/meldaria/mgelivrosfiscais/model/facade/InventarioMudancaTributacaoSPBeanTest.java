/*
 * Runs each JSON service method of the change-of-taxation inventory against rows of TGFPMT for
 * company 1 on 31/03/2024. The methods cover importing from the stock count, processing cost and
 * ICMS, clearing typed values, removing selected products, deleting by option and releasing to
 * EFD. json makes an authentication current and calls the method through HostRunner. texto turns
 * each result row into one string, so a whole table can be compared with a single assertEquals.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.HostRunner;

import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class InventarioMudancaTributacaoSPBeanTest extends ErpTestCase {
	/**
	 * A shared JSON fragment without braces; callers append more fields after a comma, and json
	 * adds the braces.
	 */
	private static final String REQ = "\"codEmp\": 1, \"dtMudTributacao\": \"31/03/2024\"";
	/**
	 * The values that follow must keep these ten columns in this order.
	 */
	private static final String PMT = "INSERT INTO TGFPMT (CODEMP, DTMTP, CODPROD, CODVOL, QTDEST, DIGITADO, ALIQICMS, BASEICMS, VLRICMS, VLRUNITCUSTO) VALUES ";

	private static void json(String method, String body) throws Exception {
		// User code 7 appears later as CODUSU on the rows the import creates.
		AuthenticationInfo auth = new AuthenticationInfo("SUP", new BigDecimal(7), BigDecimal.ZERO, 1);
		auth.makeCurrent();
		HostRunner.call("InventarioMudancaTributacaoSPBean." + method, null, JsonParser.parseString("{" + body + "}").getAsJsonObject(), auth);
	}

	/** The rows of the query, each as its columns' values in text (numbers without trailing zeros). */
	private static List<String> texto(String query) throws Exception {
		List<String> out = new ArrayList<>();
		for (Object[] row : rows(query)) {
			StringBuilder sb = new StringBuilder();
			for (Object v : row) {
				// stripTrailingZeros with toPlainString prints 5.40 as "5.4" and 30.00 as "30",
				// not "3E+1". Null columns print as "null".
				sb.append(sb.length() == 0 ? "" : " ").append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v);
			}
			out.add(sb.toString());
		}
		return out;
	}

	private static void produtosEContagem() throws Exception {
		// Product 2 is counted in two locals (2 + 1 = 3). Product 4 is inactive, and product 3
		// already has a typed row (DIGITADO 'S') with quantity 9, while its count says 5.
		sql("INSERT INTO TGFPRO (CODPROD, CODVOL, ATIVO) VALUES (1, 'UN', 'S'), (2, 'UN', 'S'), (3, 'KG', 'S'), (4, 'UN', 'N')",
				"INSERT INTO TGFCTE (CODEMP, DTCONTAGEM, SEQUENCIA, CODPROD, CODLOCAL, QTDEST) VALUES (1, DATE '2024-03-31', 1, 1, 0, 3),"
						+ " (1, DATE '2024-03-31', 1, 2, 0, 2), (1, DATE '2024-03-31', 1, 2, 1, 1), (1, DATE '2024-03-31', 1, 3, 0, 5), (1, DATE '2024-03-31', 1, 4, 0, 7)",
				PMT + "(1, DATE '2024-03-31', 3, 'KG', 9, 'S', 12, 36, 4.32, 4)");
	}

	@Test
	public void importaContagemSomandoPorProdutoEMantendoDigitados() throws Exception {
		produtosEContagem();
		json("importarProdutoContagem", REQ + ", \"processarAoConcluirSel\": false");
		// Product 4 is left out as inactive. Product 2's two locals add up to 3. Product 3's typed
		// row keeps 9 and gets no user, while the imported rows carry user 7.
		assertEquals("[1 UN 3 N 7, 2 UN 3 N 7, 3 KG 9 S null]", texto("SELECT CODPROD, CODVOL, QTDEST, DIGITADO, CODUSU FROM TGFPMT ORDER BY CODPROD").toString());
	}

	@Test
	public void processaCustoCompraEIcmsDosNaoDigitados() throws Exception {
		produtosEContagem();
		// Cost is 10 for both products at 01/03. Product 2's cost of 99 is dated after the
		// inventory date. Purchase 900 (10/02) is later than 901 (10/01), so its 18 over 10 units
		// gives 1.80 of ICMS a unit.
		sql("INSERT INTO TSICID (CODCID, UF) VALUES (10, 31)", "INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (1, 10)",
				"INSERT INTO TGFPAR (CODPARC, CODCID) VALUES (5, 10)", "INSERT INTO TSIPAR (CHAVE, CODUSU, INTEIRO) VALUES ('CUSTODEC', 0, 2)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, PENDENTE) VALUES (100, TIMESTAMP '2024-01-01 00:00:00', 'V', 'N')",
				"INSERT INTO TIPO_NEGOCIACAO (CODTIPVENDA, DHALTER, ATIVO) VALUES (0, TIMESTAMP '2024-01-01 00:00:00', 'S'), (1, TIMESTAMP '2024-01-01 00:00:00', 'S')",
				"INSERT INTO TGFICM (UFORIG, UFDEST, CODRESTRICAO, ALIQUOTA, ALIQ_SUBST_TRIB, MARGEM_LUCRO, CODTRIB, IDALIQ) VALUES (31, 31, 0, 18, 0, 0, 0, 1), (31, 31, 2, 18, 18, 40, 60, 2)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSMEDICM) VALUES (1, 1, 0, DATE '2024-03-01', 10), (2, 1, 0, DATE '2024-03-01', 10), (2, 1, 0, DATE '2024-04-10', 99)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, DTNEG, STATUSNOTA) VALUES (900, 'C', DATE '2024-02-10', 'L'), (901, 'C', DATE '2024-01-10', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRICMS) VALUES (900, 1, 2, 10, 18), (901, 1, 2, 10, 50)");
		sql(PMT + "(1, DATE '2024-03-31', 1, 'UN', 3, 'N', 0, 0, 0, 0), (1, DATE '2024-03-31', 2, 'UN', 3, 'N', 0, 0, 0, 0)");
		json("processarProdutos", REQ + ", \"codParc\": 5, \"codTipOper\": 100, \"tipoCusto\": 0");
		// Product 1: 10 × 3 = 30 at 18 % = 5.40, CST 0. Product 2 under ST: 10 × 1.4 × 3 = 42, 42
		// × 18 % = 7.56, less 1.80 × 3 = 5.40 of purchase ICMS, gives 2.16, CST 60. Typed product
		// 3 keeps its values.
		assertEquals("[1 10 null null 30 5.4 0 18 0, 2 10 900 1.8 42 2.16 60 18 18, 3 4 null null 36 4.32 null 12 null]",
				texto("SELECT CODPROD, VLRUNITCUSTO, NUNOTACOMPRA, VLRICMSCOMPRA, BASEICMS, VLRICMS, CST, ALIQICMS, ALIQST FROM TGFPMT ORDER BY CODPROD").toString());
		// Only the two purchase notes exist afterwards, so processing creates no note of its own.
		assertEquals(2, rows("SELECT NUNOTA FROM TGFCAB").size());
	}

	@Test
	public void reprocessarNaoGuardaIcmsDeCompraAntigo() throws Exception {
		// The latest purchase, 900, carries 0 of ICMS, so the row left from note 800 must end up
		// with 900 and no purchase ICMS.
		sql("INSERT INTO TSICID (CODCID, UF) VALUES (10, 31)", "INSERT INTO TSIEMP (CODEMP, CODCID) VALUES (1, 10)", "INSERT INTO TGFPAR (CODPARC, CODCID) VALUES (5, 10)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, PENDENTE) VALUES (100, TIMESTAMP '2024-01-01 00:00:00', 'V', 'N')",
				"INSERT INTO TIPO_NEGOCIACAO (CODTIPVENDA, DHALTER, ATIVO) VALUES (1, TIMESTAMP '2024-01-01 00:00:00', 'S')",
				"INSERT INTO TGFICM (UFORIG, UFDEST, CODRESTRICAO, ALIQUOTA, ALIQ_SUBST_TRIB, MARGEM_LUCRO, CODTRIB, IDALIQ) VALUES (31, 31, 0, 18, 18, 40, 60, 2)",
				"INSERT INTO TGFCTE (CODEMP, DTCONTAGEM, SEQUENCIA, CODPROD, CODLOCAL, QTDEST) VALUES (1, DATE '2024-03-31', 1, 2, 0, 3)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, DTATUAL, CUSMEDICM) VALUES (2, 1, 0, DATE '2024-03-01', 10)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, DTNEG, STATUSNOTA) VALUES (900, 'C', DATE '2024-02-10', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRICMS) VALUES (900, 1, 2, 10, 0)",
				// left by an earlier run, when the latest purchase carried 1.80 of ICMS a unit
				"INSERT INTO TGFPMT (CODEMP, DTMTP, CODPROD, CODVOL, QTDEST, DIGITADO, NUNOTACOMPRA, VLRICMSCOMPRA) VALUES (1, DATE '2024-03-31', 2, 'UN', 3, 'N', 800, 1.8)");
		json("processarProdutos", REQ + ", \"codParc\": 5, \"codTipOper\": 100, \"tipoCusto\": 0");
		// 10.00 x 1.4 x 3 = 42.00 at 18 %, with no purchase ICMS to take off
		assertEquals("[900 null 42 7.56]", texto("SELECT NUNOTACOMPRA, VLRICMSCOMPRA, BASEICMS, VLRICMS FROM TGFPMT").toString());
	}

	@Test
	public void limpaSoOsValoresDosDigitados() throws Exception {
		// Product 1 is untyped and product 3 typed; only the typed row's rate, base, ICMS and unit
		// cost go to 0, while its unit and quantity stay.
		sql(PMT + "(1, DATE '2024-03-31', 1, 'UN', 3, 'N', 18, 30, 5.4, 10), (1, DATE '2024-03-31', 3, 'KG', 9, 'S', 12, 36, 4.32, 4)");
		json("limparValoresDigitados", REQ);
		assertEquals("[1 UN 3 18 30 5.4 10, 3 KG 9 0 0 0 0]", texto("SELECT CODPROD, CODVOL, QTDEST, ALIQICMS, BASEICMS, VLRICMS, VLRUNITCUSTO FROM TGFPMT ORDER BY CODPROD").toString());
	}

	@Test
	public void removeOsProdutosSelecionadosDaData() throws Exception {
		sql(PMT + "(1, DATE '2024-03-31', 1, 'UN', 3, 'N', 0, 0, 0, 0), (1, DATE '2024-03-31', 2, 'UN', 3, 'N', 0, 0, 0, 0),"
				+ " (1, DATE '2024-03-31', 3, 'KG', 9, 'S', 0, 0, 0, 0), (1, DATE '2023-12-31', 1, 'UN', 4, 'N', 0, 0, 0, 0)");
		// The records are product codes, removed only at the request's date, so product 1's row of
		// 2023-12-31 survives.
		json("removeSelecionados", REQ + ", \"records\": [1, 3]");
		assertEquals("[1 2023-12-31, 2 2024-03-31]", texto("SELECT CODPROD, TO_CHAR(DTMTP, 'YYYY-MM-DD') FROM TGFPMT ORDER BY CODPROD, DTMTP").toString());
	}

	@Test
	public void excluiPelaOpcaoDeDigitado() throws Exception {
		sql(PMT + "(1, DATE '2024-03-31', 1, 'UN', 3, 'N', 0, 0, 0, 0), (1, DATE '2024-03-31', 3, 'KG', 9, 'S', 0, 0, 0, 0), (2, DATE '2024-03-31', 3, 'KG', 9, 'S', 0, 0, 0, 0)");
		// Option "S" removes only company 1's typed row, and option "A" then removes the rest of
		// company 1's rows. Company 2's typed row survives both.
		json("excluirRegistros", REQ + ", \"opcaoExclusao\": \"S\"");
		assertEquals("[1 1 N, 2 3 S]", texto("SELECT CODEMP, CODPROD, DIGITADO FROM TGFPMT ORDER BY CODEMP").toString());
		json("excluirRegistros", REQ + ", \"opcaoExclusao\": \"A\"");
		assertEquals("[2 3 S]", texto("SELECT CODEMP, CODPROD, DIGITADO FROM TGFPMT").toString());
	}

	@Test
	public void liberaParaOEfdSoOInventarioDaData() throws Exception {
		// Two inventory headers of company 1, both pending; only the one at the request's date
		// becomes 'L'.
		sql("INSERT INTO TGFMTP (CODEMP, DTMTP, STATUSEFD) VALUES (1, DATE '2024-03-31', 'P'), (1, DATE '2023-12-31', 'P')");
		json("liberarEFD", REQ);
		assertEquals("[2023-12-31 P, 2024-03-31 L]", texto("SELECT TO_CHAR(DTMTP, 'YYYY-MM-DD'), STATUSEFD FROM TGFMTP ORDER BY DTMTP").toString());
	}
}
