package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.ws.ServiceContext;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.meldaria.util.SessionFile;

/**
 * Rows of the book (TGFLIV) and the text of the report a facade left in the session, for the book reports' tests.
 */
public abstract class LivroReportTestCase extends ErpTestCase {

	protected static final String EMPRESA = "INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, CGC, INSCESTAD) VALUES (1, 'EMPRESA TESTE', '11222333000181', '0620012345678')";

	/** A book row of company 1 in March 2024 (day), with ICMS at the rate over the base; the rest of the value is "outras". */
	protected static String liv(int nunota, String entSai, int dia, int numNota, int cfop, String uf, int vlrCtb, int base, int aliq) {
		return "INSERT INTO TGFLIV (NUNOTA, SEQUENCIA, ORIGEM, CODEMP, ENTSAI, DTFILT, DTDOC, NUMNOTA, SERIENOTA, ESPDOC, CODPARC, UFORIGEM,"
				+ " UFDESTINO, CODCFO, TIPICMS, TIPIPI, VLRCTB, BASEICMS, ALIQICMS, VLRICMS, ISENTASICMS, OUTRASICMS, BASERETENCAO, ICMSRETENCAO,"
				+ " BASEIPI, ALIQIPI, VLRIPI, ISENTASIPI, OUTRASIPI, DIFICMS, OBSERVACAO) VALUES (" + nunota + ", 1, 'E', 1, '" + entSai
				+ "', DATE '2024-03-" + (dia < 10 ? "0" : "") + dia + "', DATE '2024-03-01', " + numNota + ", '1', 'NF', 10, '" + uf + "', '"
				+ uf + "', " + cfop + ", '1', '1', " + vlrCtb + ", " + base + ", " + aliq + ", " + base * aliq / 100 + ", 0, " + (vlrCtb - base)
				+ ", 0, 0, 0, 0, 0, 0, 0, 0, " + (nunota < 0 ? "'CANCELADA'" : "NULL") + ")";
	}

	/** The file the call kept in the session under the key it answered. */
	protected static byte[] arquivo(ServiceContext ctx) {
		String chave = ctx.getBodyElement().getAttributeValue("chave");
		return ((SessionFile) ctx.getHttpRequest().getSession().getAttribute(chave)).get();
	}

	/** The text of the PDF's pages, digits only where a number is written with separators (1.234,50 and 1,234.50 give 123450). */
	protected static String texto(ServiceContext ctx) throws Exception {
		PdfReader reader = new PdfReader(arquivo(ctx));
		StringBuilder text = new StringBuilder();
		PdfTextExtractor extractor = new PdfTextExtractor(reader);
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(extractor.getTextFromPage(page)).append('\n');
		}
		return text.toString().replaceAll("(\\d)[.,](?=\\d)", "$1");
	}
}
