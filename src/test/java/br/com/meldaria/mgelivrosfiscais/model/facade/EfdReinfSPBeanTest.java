/*
 * Drives EfdReinfSPBean through the March 2024 reference: generating events, sending them to the
 * queue, closing and reopening the reference, checking notes for changes and downloading stored
 * XML. json sends each JSON request as the current user, and erro expects a failure and returns
 * its message; between calls, SQL updates mark events finished as the tax authority's return
 * would.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.HostRunner;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonParser;
import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class EfdReinfSPBeanTest extends ErpTestCase {

	private static final String REF = "\"codEmp\": 1, \"dtReferencia\": \"01/03/2024\", \"tipoAmbiente\": \"1\"";
	/**
	 * The reference as it stands after the first generation: sequence 1, control I.
	 */
	private static final String SEQ1 = "{" + REF + ", \"sequenciaAtual\": 1, \"controle\": \"I\", \"status\": 1}";

	private static String nota(int nunota, int parc, String tipmov, String dtneg, int valor, String retido) {
		// BASEINSS is the note value and VLRINSS 11% of it in integer arithmetic: 10000 gives
		// 1100.
		return "INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, STATUSNOTA, VLRNOTA, INSSRETIDO, BASEINSS, VLRINSS) VALUES ("
				+ nunota + ", 1, " + parc + ", '" + tipmov + "', DATE '" + dtneg + "', 'L', " + valor + ", '" + retido + "', " + valor + ", "
				+ valor * 11 / 100 + ")";
	}

	/** Company 1 with March 2024 notes: two providers with retained INSS (R2010), a customer (R2020). */
	private static void dados() throws Exception {
		// Partner 100 is the responsible person; notes 1 and 2 (partner 200) and 3 (201) are March
		// purchases with retained INSS, note 5 has none and note 6 falls in April.
		sql("INSERT INTO TSIEMP (CODEMP, CGC) VALUES (1, '11222333000181')",
				"INSERT INTO TGFEMP (CODEMP, DTREF_REINF_PRODUCAO, RESPENTREINF) VALUES (1, DATE '2024-03-01', 100)",
				"INSERT INTO TRIEVT (CODEMP, EVENTO) VALUES (1, 'R2098')", "INSERT INTO TRIEVT (CODEMP, EVENTO) VALUES (1, 'R2099')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (100, 'MARIA', '12345678909')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (200, 'LIMPEZA', '33444555000166')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (201, 'VIGILANCIA', '44555666000177')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (300, 'CLIENTE', '55666777000188')",
				nota(1, 200, "C", "2024-03-05", 10000, "S"), nota(2, 200, "C", "2024-03-20", 5000, "S"), nota(3, 201, "C", "2024-03-10", 8000, "S"),
				nota(4, 300, "V", "2024-03-15", 20000, "S"), nota(5, 201, "C", "2024-03-12", 3000, "N"), nota(6, 200, "C", "2024-04-02", 7000, "S"));
	}

	private static ServiceContext json(String beanMethod, String body) throws Exception {
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1);
		// The authentication is made current before the call as well as passed to it.
		auth.makeCurrent();
		return HostRunner.call("EfdReinfSPBean." + beanMethod, null, JsonParser.parseString(body).getAsJsonObject(), auth);
	}

	/** Generates sequence 1 of the reference and sends it; the tax authority's return finishes every event. */
	private static void geraEnviaFinaliza() throws Exception {
		json("gerarEventos", "{" + REF + ", \"sequenciaAtual\": 0}");
		json("enviarEventos", SEQ1);
		sql("UPDATE TRIINC SET STATUSREG = 'F', NRORECIBO = 'R1000'", "UPDATE TRISTO SET STATUSREG = 'F', NRORECIBO = 'R2010-' || CHAVE",
				"UPDATE TRISPR SET STATUSREG = 'F'");
	}

	private static String erro(String beanMethod, String body) throws Exception {
		try {
			json(beanMethod, body);
		} catch (InvocationTargetException e) {
			return e.getCause().getMessage();
		}
		fail(beanMethod + " sem erro");
		return null;
	}

	@Test
	public void gerarEventosCriaSequenciaComEventosDoMes() throws Exception {
		dados();
		json("gerarEventos", "{" + REF + ", \"sequenciaAtual\": 0}");

		// Sequence 1 with 4 events, all pending: R1000, one R2010 per provider and one R2020.
		assertEquals("1 4 4", rows("SELECT SEQUENCIAATUAL || ' ' || EVTTOTAIS || ' ' || EVTPENDENTE FROM REINF_CABECALHO").get(0)[0]);
		assertEquals("11222333 I", rows("SELECT CHAVE || ' ' || TIPO FROM TRIINC WHERE SEQUENCIA = 1").get(0)[0]);
		List<Object[]> r2010 = rows("SELECT CHAVE, VLRTOTALBRUTO, VLRTOTALRETPRINC FROM TRISTO WHERE SEQUENCIA = 1 AND STATUSREG = 'P' ORDER BY CHAVE");
		assertEquals(2, r2010.size());
		// Sorted by key, partner 200 comes first: 10000 plus 5000 gross and 1100 plus 550
		// retained, its April note 6 left out.
		assertEquals(0, new BigDecimal("15000").compareTo((BigDecimal) r2010.get(0)[1]));
		assertEquals(0, new BigDecimal("1650").compareTo((BigDecimal) r2010.get(0)[2]));
		assertEquals("55666777000188", rows("SELECT CHAVE FROM TRISPR").get(0)[0]);

		// after the return, a new generation rectifies: sequence 2, R1000 an alteration, R2010 with the receipt
		sql("UPDATE TRIINC SET STATUSREG = 'F'", "UPDATE TRISTO SET STATUSREG = 'F', NRORECIBO = 'R-' || CHAVE", "UPDATE TRISPR SET STATUSREG = 'F'");
		// Generating again from sequence 1 after the return opens sequence 2: R1000 becomes an
		// alteration and each R2010 carries the receipt it replaces.
		json("gerarEventos", SEQ1);
		assertEquals(new BigDecimal(2), rows("SELECT SEQUENCIAATUAL FROM REINF_CABECALHO").get(0)[0]);
		assertEquals("A", rows("SELECT TIPO FROM TRIINC WHERE SEQUENCIA = 2").get(0)[0]);
		assertEquals("R-33444555000166", rows("SELECT NRORECIBOANT FROM TRISTO WHERE SEQUENCIA = 2 ORDER BY CHAVE").get(0)[0]);
	}

	@Test
	public void enviarEventosEnfileiraPendentesEmOrdem() throws Exception {
		dados();
		json("gerarEventos", "{" + REF + ", \"sequenciaAtual\": 0}");
		json("enviarEventos", SEQ1);

		List<String> fila = new ArrayList<>();
		for (Object[] r : rows("SELECT TIPOEVENTO || ' ' || ACAO || ' ' || NVL(CHAVE, '-') FROM REINF_FILA ORDER BY CHAVEEVENTO")) {
			fila.add((String) r[0]);
		}
		// R1000 is queued first, then one R2010 per provider, then the R2020.
		assertEquals("[R1000 I 11222333, R2010 I 33444555000166, R2010 I 44555666000177, R2020 I 55666777000188]", fila.toString());
		assertEquals(0, rows("SELECT 1 FROM TRISTO WHERE STATUSREG <> 'E' OR IDEVENTO IS NULL").size());
		// A second send of the same sequence is refused with a message quoting the Enviado status.
		assertTrue(erro("enviarEventos", SEQ1).contains("\"Enviado\""));
	}

	@Test
	public void fecharReferenciaGeraR2099EFalhaSeJaFechada() throws Exception {
		dados();
		geraEnviaFinaliza();
		json("fecharReferencia", SEQ1);

		// The R2099 row: status E, the first 8 digits of the CGC, the name of responsible partner
		// 100, S for the taken and provided services the month has and N for production sales.
		assertEquals("E 11222333 MARIA S S N", rows("SELECT STATUSREG || ' ' || NRINSC || ' ' || NMRESP || ' ' || EVTSERVTM || ' ' || EVTSERVPR"
				+ " || ' ' || EVTCOMPROD FROM TRIFEP WHERE SEQUENCIA = 1").get(0)[0]);
		assertEquals(1, rows("SELECT 1 FROM REINF_FILA WHERE TIPOEVENTO = 'R2099' AND ORIGEM = 'TRIFEP'").size());

		sql("UPDATE TRIFEP SET STATUSREG = 'F'");
		// Once the closing is finished, closing again fails and queues no second R2099.
		assertTrue(erro("fecharReferencia", SEQ1).contains("já está fechada"));
		assertEquals(1, rows("SELECT 1 FROM REINF_FILA WHERE TIPOEVENTO = 'R2099'").size());
	}

	@Test
	public void reabrirReferenciaFechadaGeraR2098() throws Exception {
		dados();
		geraEnviaFinaliza();
		// Reopening is refused while no closing has been made.
		assertTrue(erro("reabrirReferencia", SEQ1).contains("não houve fechamento"));
		json("fecharReferencia", SEQ1);
		sql("UPDATE TRIFEP SET STATUSREG = 'F'");
		// With the closing finished, reopening writes an R2098 with inscription type 1 and queues
		// it from TRIREP.
		json("reabrirReferencia", SEQ1);

		assertEquals("E 1 11222333", rows("SELECT STATUSREG || ' ' || TPINSC || ' ' || NRINSC FROM TRIREP WHERE SEQUENCIA = 1").get(0)[0]);
		assertEquals(1, rows("SELECT 1 FROM REINF_FILA WHERE TIPOEVENTO = 'R2098' AND ORIGEM = 'TRIREP'").size());
	}

	@Test
	public void validarIntegridadeMarcaAlteracaoDasNotas() throws Exception {
		dados();
		json("gerarEventos", "{" + REF + ", \"sequenciaAtual\": 0}");
		json("validarIntegridade", SEQ1);
		assertEquals("I", rows("SELECT CONTROLE FROM REINF_CABECALHO").get(0)[0]);

		// A new March purchase with retained INSS counts as a change: control turns to A, and
		// sending with A is refused.
		sql(nota(7, 201, "C", "2024-03-25", 1000, "S"));
		json("validarIntegridade", SEQ1);
		assertEquals("A", rows("SELECT CONTROLE FROM REINF_CABECALHO").get(0)[0]);
		assertTrue(erro("enviarEventos", SEQ1.replace("\"I\"", "\"A\"")).contains("alterados"));
	}

	@Test
	public void baixarXmlEventosGuardaZipNaSessao() throws Exception {
		// Sequence 1 holds send and consultation XML, sequence 2 only a return.
		sql("INSERT INTO TRIFEP (CODEMP, DTREF, TPAMB, SEQUENCIA, IDEVENTO, XMLEVENTO, XMLCONSULTA) VALUES (1, DATE '2024-03-01', '1', 1, 'ID1', '<envio/>', '<consulta/>')",
				"INSERT INTO TRIFEP (CODEMP, DTREF, TPAMB, SEQUENCIA, IDEVENTO, XMLRETORNO) VALUES (1, DATE '2024-03-01', '1', 2, 'ID2', '<retorno/>')");
		String evento = "{\"CODEMP\": 1, \"DTREF\": \"01/03/2024\", \"TPAMB\": \"1\", \"SEQUENCIA\": %d}";
		ServiceContext ctx = json("baixarXmlEventos", "{\"tipo\": \"AF\", \"nomeTabela\": \"TRIFEP\", \"eventosParaDownload\": ["
				+ String.format(evento, 1) + ", " + String.format(evento, 2) + "]}");

		// The answer carries the session key under which the zip is stored.
		String key = ctx.getBodyElement().getChild("result").getAttributeValue("key");
		SessionFile file = (SessionFile) ctx.getHttpRequest().getSession().getAttribute(key);
		List<String> nomes = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.get()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				// Whatever follows the digit after ID is cut, so only kind and id are compared.
				nomes.add(e.getName().replaceAll("ID(\\d).*", "ID$1"));
			}
		}
		// The zip holds one entry for each XML a row has, named by kind and event id.
		assertEquals("[Envio_ID1, Consulta_ID1, Retorno_ID2]", nomes.toString());
	}
}
