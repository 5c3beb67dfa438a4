/*
 * Tests the book-generation schedules on AGENDAMENTO_TAREFA rows built by agenda, with note data
 * taken from LivUGerSPBeanTest. The onSchedule tests run the scheduler through HostRunner and
 * check the generated TGFLIV rows and each schedule's next run. The monitor test registers a
 * running job in MonitorLiv, queries and cancels it through AgendamentoLivSPBean, and unregisters
 * it in a finally block. The last test runs the CRUD listener's beforeUpdate on a Base64-encoded
 * configuration.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgelivrosfiscais.model.helper.AgendamentoTarefaCrudListener;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.HostRunner;
import br.com.meldaria.mgelivrosfiscais.test.ErpTestCase;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/**
 * The schedules of the book generation: the scheduler, the monitor of a running generation and the CRUD listener
 * of the schedule's configuration.
 */
public class AgendamentoLivSPBeanTest extends ErpTestCase {

	/**
	 * These are the parameters of schedule 2: company 1, saidas and isNotas set to S, user 0,
	 * initial-date type 2 and final-date type 3. The tests derive variants with String.replace,
	 * which changes every match, so replacing ">2<" turns both nuAgendamento and tipoDtInicial
	 * into 3.
	 */
	private static final String CONFIG = "<config><parametros><nuAgendamento>2</nuAgendamento><tipoAge>LIV</tipoAge><sequencia>1</sequencia>"
			+ "<empresa>1</empresa><saidas>S</saidas><isNotas>S</isNotas><codUsu>0</codUsu><tipoDtInicial>2</tipoDtInicial>"
			+ "<tipoDtFinal>3</tipoDtFinal></parametros></config>";

	/**
	 * Inserts an active LIV schedule with sequence 1, its last run two days ago and its next run
	 * yesterday, so it is already due when the scheduler runs. The config is placed between single
	 * quotes as it is, so it must contain no quote.
	 */
	private static String agenda(int nu, String tipoExec, String config) {
		return "INSERT INTO AGENDAMENTO_TAREFA (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, TIPOEXEC, DHULTEXEC, DHPROXEXEC, CONFIG) VALUES (" + nu + ", 'LIV', 1, 'S', '"
				+ tipoExec + "', CURRENT_DATE - 2, CURRENT_DATE - 1, '" + config + "')";
	}

	@Test
	public void onScheduleGeraOsAgendamentosVencidosNoMesCorrenteEAgendaOProximo() throws Exception {
		// schedule 2, last run two days ago, runs this month's exits; schedule 3 is manual and stays put
		LivUGerSPBeanTest.cadastro();
		sql(LivUGerSPBeanTest.nota(901, 1100, 100, "V", "CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE)", "NULL", 300, 54),
				LivUGerSPBeanTest.item(901, 1, 5102, 300, 18, 54), agenda(2, "A", CONFIG), agenda(3, "M", CONFIG.replace(">2<", ">3<")));

		// Calls the scheduler entry point as user SUP.
		HostRunner.call("AgendadorLivJobBean.onSchedule", null, null, new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1));

		assertEquals(1, rows("SELECT * FROM TGFLIV WHERE NUNOTA = 901 AND ENTSAI = 'S'").size());
		List<Object[]> agendas = rows("SELECT NUAGENDAMENTO, DHPROXEXEC, CAST(INFO AS VARCHAR2(4000)) FROM AGENDAMENTO_TAREFA ORDER BY 1");
		// The automatic schedule's next run moves past now and its INFO reports the one generated
		// note. The manual schedule keeps yesterday's due date.
		assertTrue(((Timestamp) agendas.get(0)[1]).getTime() > System.currentTimeMillis());
		assertTrue(String.valueOf(agendas.get(0)[2]), String.valueOf(agendas.get(0)[2]).contains("1 nota(s) gerada(s)."));
		assertTrue(((Timestamp) agendas.get(1)[1]).getTime() < System.currentTimeMillis());
	}

	@Test
	public void onScheduleGeraAteHojeOAgendamentoSemDataFinal() throws Exception {
		LivUGerSPBeanTest.cadastro();
		// With final-date type 0, the note dated the first of this month is still generated and
		// the next run still moves ahead.
		sql(LivUGerSPBeanTest.nota(901, 1100, 100, "V", "CAST(DATE_TRUNC('MONTH', CURRENT_DATE) AS DATE)", "NULL", 300, 54),
				LivUGerSPBeanTest.item(901, 1, 5102, 300, 18, 54), agenda(2, "A", CONFIG.replace("<tipoDtFinal>3<", "<tipoDtFinal>0<")));

		HostRunner.call("AgendadorLivJobBean.onSchedule", null, null, new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1));

		assertEquals(1, rows("SELECT * FROM TGFLIV WHERE NUNOTA = 901").size());
		assertTrue(((Timestamp) rows("SELECT DHPROXEXEC FROM AGENDAMENTO_TAREFA").get(0)[0]).getTime() > System.currentTimeMillis());
	}

	@Test
	public void getInfoAgendamentoECancelarGeracaoAtuamNoJobEmExecucao() throws Exception {
		sql(agenda(5, "A", "<config/>"));
		// The job is registered before any call, so getInfoAgendamento finds schedule 5 running.
		// It reports status E, a first type with total 7 and a second type marked as in progress.
		MonitorLiv.JobInfo job = new MonitorLiv.JobInfo();
		job.setNuAgendamento(new BigDecimal(5));
		job.setTotalNotas(new BigDecimal(7));
		job.setStatusCanceladas(true);
		MonitorLiv.jobStarted(job);
		try {
			Element info = call("AgendamentoLivSPBean.getInfoAgendamento", "<requestBody><criterio NUAGENDAMENTO=\"5\" SEQUENCIA=\"1\"/></requestBody>")
					.getBodyElement().getChild("infoAgendamento");
			assertEquals("E", info.getChildText("status"));
			Element notas = (Element) info.getChild("tipos").getChildren("tipo").get(0);
			assertEquals("7", notas.getChildText("total"));
			assertEquals("Em andamento", ((Element) info.getChild("tipos").getChildren("tipo").get(1)).getChildText("status"));

			// the job reads its schedule row, the cancel moves the next run on, then the job saves its result on that row
			JapeSession.SessionHandle hnd = JapeSession.open();
			PersistentLocalEntity linha = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa",
					new Object[] { new BigDecimal(5), "LIV", BigDecimal.ONE });
			DynamicVO jobVO = linha.getValueObject();
			// The session is closed before the cancel, so jobVO holds the row as it was read
			// before cancelarGeracao changed it.
			JapeSession.close(hnd);

			call("AgendamentoLivSPBean.cancelarGeracao", "<requestBody><criterio NUAGENDAMENTO=\"5\"/></requestBody>");

			hnd = JapeSession.open();
			jobVO.setProperty("INFO", "Cancelado".toCharArray());
			jobVO.setProperty("CONFIG", "<config><result/></config>".toCharArray());
			// Saving the earlier value object writes INFO and CONFIG. The checks below expect the
			// cancel's DHULTEXEC (within the last minute) and its future DHPROXEXEC to survive
			// this save.
			linha.setValueObject((EntityVO) jobVO);
			JapeSession.close(hnd);

			assertTrue(job.isCanceled());
			Object[] agenda = rows("SELECT DHULTEXEC, DHPROXEXEC, CAST(INFO AS VARCHAR2(4000)), CAST(CONFIG AS VARCHAR2(4000)) FROM AGENDAMENTO_TAREFA").get(0);
			assertTrue(((Timestamp) agenda[0]).getTime() > System.currentTimeMillis() - 60000);
			assertTrue(((Timestamp) agenda[1]).getTime() > System.currentTimeMillis());
			assertEquals("Cancelado", agenda[2]);
			assertEquals("<config><result/></config>", agenda[3]);
		} finally {
			// Unregistering in finally keeps a failed assertion from leaving schedule 5 marked as
			// running; after this the status reads P.
			MonitorLiv.jobFinished(job.getNuAgendamento());
		}
		Element parado = call("AgendamentoLivSPBean.getInfoAgendamento", "<requestBody><criterio NUAGENDAMENTO=\"5\" SEQUENCIA=\"1\"/></requestBody>")
				.getBodyElement().getChild("infoAgendamento");
		assertEquals("P", parado.getChildText("status"));
	}

	@Test
	public void crudListenerDecodificaAConfiguracaoDoAgendamento() throws Exception {
		// CONFIG is stored as Base64 of its ISO-8859-1 bytes, and after beforeUpdate and the save
		// the column must hold the plain XML again.
		sql(agenda(2, "A", Base64.getEncoder().encodeToString(CONFIG.getBytes("ISO-8859-1"))));
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("AgendamentoTarefa",
					new Object[] { new BigDecimal(2), "LIV", BigDecimal.ONE });
			DynamicVO vo = entity.getValueObject();
			hnd.execWithTX(() -> {
				new AgendamentoTarefaCrudListener().beforeUpdate(vo);
				entity.setValueObject((EntityVO) vo);
			});
		} finally {
			JapeSession.close(hnd);
		}
		Object config = rows("SELECT CAST(CONFIG AS VARCHAR2(4000)) FROM AGENDAMENTO_TAREFA").get(0)[0];
		assertNotNull(config);
		assertEquals(CONFIG, config.toString());
	}
}
