/*
 * Spring component that runs the database procedure STP_UDUPL_LIV over a date range.
 * geraDuplicatas converts both timestamps to SQL dates and validates them. It then prepares and
 * executes the call on a connection from PersistenceHelper and passes the statement to
 * releaseResources in a finally block.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuduplica;

import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;

import org.springframework.stereotype.Component;

@Component
public class LivUDuplicaService {

	/**
	 * JDBC escape syntax with two positional parameters: start date first, end date second.
	 */
	private static final String PROCEDURE_CALL = "{ call STP_UDUPL_LIV(?,?) }";

	public void geraDuplicatas(Timestamp startDateTimestamp, Timestamp endDateTimestamp) throws Exception {
		// Converting to java.sql.Date keeps the millisecond value. A null timestamp stays null so
		// validation can report which date is missing.
		Date startDate = startDateTimestamp == null ? null : new Date(startDateTimestamp.getTime());
		Date endDate = endDateTimestamp == null ? null : new Date(endDateTimestamp.getTime());

		validateParameters(startDate, endDate);

		// Declared outside the try so the finally block can hand it to releaseResources even when
		// an earlier step throws.
		CallableStatement cs = null;
		try {
			Connection connection = PersistenceHelper.getConnection();
			cs = connection.prepareCall(PROCEDURE_CALL);
			cs.setDate(1, startDate);
			cs.setDate(2, endDate);
			cs.execute();
		} finally {
			PersistenceHelper.releaseResources(cs);
		}
	}

	private void validateParameters(Date dataInicial, Date dataFinal) throws Exception {
		if (dataInicial == null) {
			throw new Exception("Informe a data inicial.");
		} else if (dataFinal == null) {
			throw new Exception("Informe a data final.");
		} else if (dataFinal.getTime() < dataInicial.getTime()) {
			throw new Exception("A data inicial tem que ser anterior à data final.");
		}
	}
}
