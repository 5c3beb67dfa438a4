/*
 * Holds two separate helpers. abreAliqCusto first looks up the ICMS group of a product and of its
 * product group, then returns a prepared, unexecuted rate query in which origin and destination
 * use the same state and city. obtemPreco3 returns a price from a stored procedure. It calls
 * STP_OBTEM_PRECO3 when EstBibService enables controle-based or location-based pricing, and
 * STP_OBTEM_PRECO2 through ObtemPreco otherwise. obtemPreco3 creates dmTsi and estbib lazily, and
 * ObtemPreco depends on dmTsi already existing.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdtest;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.sql.LoaderEstDTestSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class EstDTest {
	JdbcWrapper jdbc;

	EntityFacade entityFacade;

	/**
	 * Set on the first call to obtemPreco3; ObtemPreco reads it, so it must be set before that
	 * method runs.
	 */
	private BasDTSIService dmTsi = null;
	private EstBibService estbib = null;

	/**
	 * Call used when controle or location pricing is enabled; its parameters are bound by name.
	 */
	private static final String PROCEDURE_OBTEMPRECO3 = "{ call STP_OBTEM_PRECO3(?,?,?,?,?) }";

	/**
	 * Call used when neither pricing option is enabled.
	 */
	private static final String PROCEDURE_OBTEMPRECO2 = "{ call STP_OBTEM_PRECO2(?,?,?) }";

	public  EstDTest(JdbcWrapper jdbc, EntityFacade entityFacade){
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
	}

	/**
	 * The caller receives queAliq with all named parameters set and is responsible for executing
	 * and releasing it. CODTIPPARC, CODTIPOPER and TARENRO are always 0, and codUF and codCid fill
	 * both the origin and destination slots.
	 */
	public NativeSql abreAliqCusto(int codUF, int codProd, int codGrupoProd, int codCid)
			throws Exception{

		// A new service is built on each call; the cached dmTsi field is not used here.
		BasDTSIService dmTSI = new BasDTSIService(jdbc,entityFacade);

		NativeSql queGIProd = PersistenceHelper.createNativeSQL(jdbc, LoaderEstDTestSql.class, "queGIProd.sql");

		NativeSql queGIGrupoProd = PersistenceHelper.createNativeSQL(jdbc, LoaderEstDTestSql.class, "queGIGrupoProd.sql");

		NativeSql queAliq = PersistenceHelper.createNativeSQL(jdbc, LoaderEstDTestSql.class, "queAliq.sql");

		queAliq.setReuseStatements(true);

		ResultSet rsQueGIProd  = dmTSI.abreQueryInt(queGIProd, new BigDecimal(codProd), "CODPROD");

		ResultSet rsQueGIGrupoProd  = dmTSI.abreQueryInt(queGIGrupoProd,  new BigDecimal(codGrupoProd), "CODGRUPOPROD");

		// Stays 0 when the product or group lookup returns no row.
		BigDecimal GIProd = new BigDecimal(0);
		BigDecimal GIGrupoProd = new BigDecimal(0);

		try {
			if (rsQueGIProd.next())
				GIProd = rsQueGIProd.getBigDecimal(1);

			if (rsQueGIGrupoProd.next())
				GIGrupoProd = rsQueGIGrupoProd.getBigDecimal(1);

		} finally{
			// Releases both lookups even if reading them throws; queAliq is left open because it
			// is returned.
			PersistenceHelper.closeReleaseResources(rsQueGIProd, queGIProd);
			PersistenceHelper.closeReleaseResources(rsQueGIGrupoProd, queGIGrupoProd);
		}

	    queAliq.setNamedParameter("CODUFORIG",Integer.valueOf(codUF));
	    queAliq.setNamedParameter("CODUFDEST",Integer.valueOf(codUF));
	    queAliq.setNamedParameter("CODPROD",Integer.valueOf(codProd));
	    queAliq.setNamedParameter("CODGRUPOPROD",Integer.valueOf(codGrupoProd));
	    queAliq.setNamedParameter("GIProd",GIProd);
	    queAliq.setNamedParameter("GIGrupoProd",GIGrupoProd);

	    queAliq.setNamedParameter("CODTIPPARC",Integer.valueOf(0));
	    queAliq.setNamedParameter("CODTIPOPER",Integer.valueOf(0));
	    queAliq.setNamedParameter("TARENRO",Integer.valueOf(0));
	    queAliq.setNamedParameter("CIDORIGEM",Integer.valueOf(codCid));
	    queAliq.setNamedParameter("CIDDESTINO",Integer.valueOf(codCid));

	    return queAliq;
	}

	/**
	 * A data whose getTime() is 0 means "use dmTsi.stpData()". When controle pricing is off or
	 * controle is "", a single space is sent, and when location pricing is off the location code
	 * is 0; for example, controle "" with controle pricing on still sends " ".
	 */
	public BigDecimal obtemPreco3(int nuTab, int codProd, int codLocal, Timestamp data, String controle) throws Exception{

		int intCodLocal = 0;
		String strControle = "";

		Timestamp datAux = null;

		BigDecimal result = null;
	    if (dmTsi == null)
	        dmTsi = new BasDTSIService(jdbc, entityFacade);
	    if (estbib == null)
	        estbib = new EstBibService(jdbc, entityFacade);
	    if (data.getTime() == 0)
	        datAux = dmTsi.stpData();
	    else
	        datAux = data;

	    // Either pricing option selects STP_OBTEM_PRECO3; only when both are off does the simpler
	    // procedure run.
	    if ((estbib.getFUsaControlePreco()) || (estbib.getFUsaLocalPreco())) {
	    	if(estbib.getFUsaControlePreco() && ! ("".equals(controle)))
	    		strControle = controle;
	    	else
	    		strControle = " ";

	    	if(estbib.getFUsaLocalPreco())
	    		intCodLocal = codLocal;
	    	else
	    		intCodLocal = 0;

	    	CallableStatement cs = null;

	    	try{
				// The connection comes from PersistenceHelper rather than jdbc, and only the
				// statement is released afterwards.
				Connection connection = PersistenceHelper.getConnection();

				cs  = connection.prepareCall(PROCEDURE_OBTEMPRECO3);

				cs.setInt("P_NUTAB", nuTab);

				cs.setInt("P_CODPROD", codProd);

				cs.setInt("P_CODLOCAL", intCodLocal);

				cs.setString("P_CONTROLE", strControle);
				cs.setTimestamp("P_DTVIGOR", datAux);

				cs.execute();

				result = cs.getBigDecimal("P_PRECO");

		    }  finally{
		    	PersistenceHelper.releaseResources(cs);
		    }

	    } else {
	    	// datAux has already had the epoch case replaced, and dmTsi is initialised above,
	    	// which ObtemPreco requires.
	    	result = ObtemPreco(nuTab, codProd, datAux);
	    }

	    return result;
	}

	/**
	 * Called only from obtemPreco3 after dmTsi is created; the epoch check repeats obtemPreco3's
	 * date rule.
	 */
	private BigDecimal ObtemPreco(int nuTab, int codProd, Timestamp data) throws Exception{
		CallableStatement cs = null;
		try{
			Connection connection = PersistenceHelper.getConnection();

			cs = connection.prepareCall(PROCEDURE_OBTEMPRECO2);

			if (data.getTime() == 0){
				cs.setTimestamp("P_DTVIGOR", dmTsi.stpData());
			}
			else{
				cs.setTimestamp("P_DTVIGOR", data);
			}
			cs.setInt("P_NUTAB", nuTab);
			cs.setInt("P_CODPROD", codProd);

			cs.execute();

			return cs.getBigDecimal("P_PRECO");

		}  finally{
			// The statement is released whether the call succeeds or throws.
			PersistenceHelper.releaseResources(cs);
	    }
	}
}
