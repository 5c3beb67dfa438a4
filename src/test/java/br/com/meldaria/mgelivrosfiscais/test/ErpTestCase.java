package br.com.meldaria.mgelivrosfiscais.test;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.HostRunner;
import br.com.meldaria.ws.ServiceContext;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.jdom.input.SAXBuilder;
import org.junit.Before;

/**
 * Base of the jobs' tests: each test gets a new in-memory H2 database (the ERP tables of the stand-in's DDL),
 * fills it with rows of its own and calls a facade as the start (HostRunner) does.
 */
public abstract class ErpTestCase {
	private static int databases;

	@Before
	public void newDatabase() {
		System.setProperty(JdbcWrapper.URL_PROPERTY, "jdbc:h2:mem:erp" + (++databases) + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
	}

	/** Runs the statements (inserts of the test's rows). */
	protected static void sql(String... statements) throws Exception {
		try (Connection connection = JdbcWrapper.openConnection(); Statement st = connection.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** The rows of a query, each as an array of its columns' values. */
	protected static List<Object[]> rows(String query) throws Exception {
		List<Object[]> rows = new ArrayList<>();
		try (Connection connection = JdbcWrapper.openConnection(); Statement st = connection.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** Calls "Bean.method" with the request body XML, as the ERP's service layer does; returns the context. */
	protected static ServiceContext call(String beanMethod, String requestBody) throws Exception {
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 1);
		auth.makeCurrent();
		return HostRunner.call(beanMethod, new SAXBuilder().build(new StringReader(requestBody)).getRootElement(), null, auth);
	}
}
