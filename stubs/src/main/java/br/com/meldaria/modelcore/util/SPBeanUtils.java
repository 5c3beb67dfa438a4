// Stands in for the ERP platform's class: helpers the session beans share.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.SessionContext;

public class SPBeanUtils {
	/**
	 * Binds the call's user to the current thread, as the service layer does before a bean runs.
	 */
	public static void setupContext(ServiceContext ctx) {
		AuthenticationInfo auth = ctx.getAutentication();
		if (auth != null) {
			auth.makeCurrent();
		}
	}

	/**
	 * Marks the thread's transaction (and the container's, when it gives one) to roll back, and
	 * rethrows e as MGEModelException with its message.
	 */
	public static void throwExceptionRollingBack(Exception e, SessionContext sessionContext) throws MGEModelException {
		if (sessionContext != null) {
			sessionContext.setRollbackOnly();
		}
		JapeSession.setRollbackOnly();
		MGEModelException.throwMe(e);
	}
}
