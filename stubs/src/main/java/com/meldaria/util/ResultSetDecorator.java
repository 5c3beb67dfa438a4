// Stands in for the ERP platform's class of the same name (the platform is not available); written from its callers.
package com.meldaria.util;

import java.sql.ResultSet;

/**
 * The platform's result set wrapper reads rows the same way as the module's own, so it takes all
 * of its behaviour from it.
 */
public class ResultSetDecorator extends br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator {

	public ResultSetDecorator(ResultSet resultSet) {
		super(resultSet);
	}
}
