// Stands in for the ERP platform's class: the task schedules (entity AgendamentoTarefa, key NUAGENDAMENTO,
// TIPOAGE, SEQUENCIA). A schedule's CONFIG is an XML document; a schedule fires daily at the time of its
// DHPROXEXEC.
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AgendamentoTarefaHelper {
	private static final long DIA = TimeUnit.DAYS.toMillis(1);

	/**
	 * The root element of the schedule's CONFIG.
	 */
	public static Element getConfigAgendamento(DynamicVO agendamentoVO) throws Exception {
		return new SAXBuilder().build(new StringReader(new String(agendamentoVO.asClob("CONFIG")))).getRootElement();
	}

	/**
	 * Records now as the last run of the schedule's rows and moves their next firing (DHPROXEXEC) on by
	 * whole days until it is in the future.
	 */
	public static void agendaProximoDisparo(BigDecimal nuAgendamento, String tipoAge) throws Exception {
		FinderWrapper finder = new FinderWrapper("AgendamentoTarefa", "this.NUAGENDAMENTO = ? AND this.TIPOAGE = ?");
		finder.setFinderArguments(new Object[] { nuAgendamento, tipoAge });
		long agora = System.currentTimeMillis();
		for (Object o : EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder)) {
			PersistentLocalEntity entity = (PersistentLocalEntity) o;
			DynamicVO vo = (DynamicVO) entity.getValueObject();
			long proximo = vo.asTimestamp("DHPROXEXEC") == null ? agora : vo.asTimestamp("DHPROXEXEC").getTime();
			while (proximo <= agora) {
				proximo += DIA;
			}
			vo.setProperty("DHULTEXEC", new Timestamp(agora));
			vo.setProperty("DHPROXEXEC", new Timestamp(proximo));
			entity.setValueObject((EntityVO) vo);
		}
	}
}
