/*
 * Before each record loads, looks up the description of the record's UF in TSIUFS and stores it in
 * the transient DESCRICAOUF property. The constructor registers that property in the inherited
 * standAloneColumns list, and each load opens its own JDBC session and closes it in a finally
 * block.
 */
package br.com.meldaria.livrosfiscais.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.ArrayList;

@SuppressWarnings("all")
public class LancamentosTotaisCRUDListener extends CRUDServiceListenerAdapter {

	public LancamentosTotaisCRUDListener() {
		standAloneColumns = new ArrayList<>();
		standAloneColumns.add("DESCRICAOUF");
	}

	@Override
	public void beforeLoadRecord(DynamicVO totalLivroVO) throws Exception {
		JdbcWrapper jdbc = null;
	
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// The session is opened here and always closed in the finally block, even if the query
			// throws.
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRICAO FROM TSIUFS WHERE UF = :UF");
			// Transient properties must be enabled before DESCRICAOUF can be set. If no TSIUFS row
			// matches the UF, the property stays unset.
			totalLivroVO.setAceptTransientProperties(true);
			sql.setNamedParameter("UF", totalLivroVO.asString("UF"));

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				totalLivroVO.setProperty("DESCRICAOUF", rs.getString(1));
			}

			rs.close();

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
