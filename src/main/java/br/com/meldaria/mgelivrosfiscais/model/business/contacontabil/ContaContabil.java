/*
 * Loads the accounting account linked to one note item. getContaContabil reads NUNOTA and
 * SEQUENCIA from the caller's current ResultSet row, runs queContaContabil.sql with them, and
 * copies CTACTB and CODCTACTB from the first returned row into a new instance. When no row comes
 * back, the instance keeps ctaCtb as an empty string and codCtaCtb as null. The query's result set
 * and its NativeSql are released in finally, even when the query fails.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.contacontabil;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.contacontabil.sql.LoaderContaContabil;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ContaContabil {
	private String ctaCtb = "";
	private BigDecimal codCtaCtb;
	
	private ContaContabil() {
		
	}
	
	public static ContaContabil getContaContabil(ResultSet rsNotaItem, final JdbcWrapper jdbc) throws Exception {
		NativeSql queContaContabil = PersistenceHelper.createNativeSQL(jdbc, LoaderContaContabil.class, "queContaContabil.sql");
		ResultSet rsCodCta = null;
		ContaContabil cc = new ContaContabil();
		
		try {
			queContaContabil.setNamedParameter("NUNOTA", rsNotaItem.getBigDecimal("NUNOTA"));
			queContaContabil.setNamedParameter("SEQUENCIA", rsNotaItem.getBigDecimal("SEQUENCIA"));
			rsCodCta = queContaContabil.executeQuery();
			if (rsCodCta.next()) {		    	
				cc.setCtaCtb(rsCodCta.getString("CTACTB"));
				cc.setCodCtaCtb(rsCodCta.getBigDecimal("CODCTACTB"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsCodCta);
			NativeSql.releaseResources(queContaContabil);
		}
		
		return cc;
	}

	public String getCtaCtb() {
		return ctaCtb;
	}
	
	public void setCtaCtb(final String ctaCtb) {
		this.ctaCtb = ctaCtb;
	}

	public BigDecimal getCodCtaCtb() {
		return codCtaCtb;
	}

	public void setCodCtaCtb(final BigDecimal codCtaCtb) {
		this.codCtaCtb = codCtaCtb;
	}
}
