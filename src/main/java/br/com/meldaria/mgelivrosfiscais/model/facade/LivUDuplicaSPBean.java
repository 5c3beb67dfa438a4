/*
 * Reads a start and end timestamp from the request body and passes them to
 * LivUDuplicaService.geraDuplicatas inside a JapeSession. On any failure it rethrows through
 * throwExceptionRollingBack, and the session is closed in every case.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.mgelivrosfiscais.model.business.livuduplica.LivUDuplicaService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.sql.Timestamp;

import javax.ejb.SessionBean;

public class LivUDuplicaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Both date labels name direct children of the request body, with no wrapper element around
	 * them.
	 */
	private static final String END_DATE_LABEL = "data-final";
	private static final String START_DATE_LABEL = "data-inicial";
	private static final long serialVersionUID = 201209181404L;

	public void geraDuplicatas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened before the dates are parsed, so a parse failure still reaches
			// the finally block that closes it.
			hnd = JapeSession.open();
			Timestamp startDateTimestamp = XMLUtils.getContentChildAsTimeStamp(ctx.getRequestBody(), START_DATE_LABEL);
			Timestamp endDateTimestamp = XMLUtils.getContentChildAsTimeStamp(ctx.getRequestBody(), END_DATE_LABEL);
			// Executa o serviço de criação LivUDuplicaService
			LivUDuplicaService livUDuplicaService = new LivUDuplicaService();
			livUDuplicaService.geraDuplicatas(startDateTimestamp, endDateTimestamp);
		} catch (Exception e) {
			// Tratar erros que possam ocorrer
			throwExceptionRollingBack(e);
		} finally {
			// Fecha a sessão aberta
			JapeSession.close(hnd);
		}
	}
}
