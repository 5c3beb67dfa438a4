// Stands in for the ERP database's function STP_GET_CODUSULOGADO, which the inventory by change of taxation
// calls; the H2 alias to this method is declared with the DDL.
package br.com.meldaria.erpdb;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;

public class InvMudProcedures {

	/**
	 * STP_GET_CODUSULOGADO(): the code of the user logged in on the session that runs the statement
	 * (the calling thread's AuthenticationInfo), or null when nobody is logged in.
	 */
	public static BigDecimal codUsuLogado() {
		AuthenticationInfo auth = AuthenticationInfo.getCurrent();
		return auth == null ? null : auth.getUserID();
	}
}
