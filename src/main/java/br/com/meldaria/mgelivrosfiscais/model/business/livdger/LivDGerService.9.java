package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import static br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper.createNativeSQL;
import static com.meldaria.util.BigDecimalUtil.getRounded;
import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;
import static java.math.BigDecimal.valueOf;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livdger.sql.LoaderLivDGerSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.List;

public class LivDGerService {
    private final JdbcWrapper jdbc;
    private final MathContext mathCtx = BigDecimalUtil.MATH_CTX;
    private final List<String> lisMSG;
    private NativeSqlDecorator queIte = null;
    private NativeSqlDecorator queIteCount;
    private NativeSqlDecorator queNota;
    private NativeSqlDecorator queNotaValidaNFE;
    private NativeSqlDecorator queIteComIPI;
    private NativeSqlDecorator queIteSemIPI;
    private NativeSqlDecorator queIteComIPISeparado;
    private NativeSqlDecorator queIteSemIPISeparado;
    private NativeSqlDecorator queItensSubstCont;
    private NativeSqlDecorator queParcUF;
    private NativeSqlDecorator queTotTGFIII;
    private NativeSqlDecorator queTotTGFIDI;
    private NativeSqlDecorator queTGFDIN;
    private NativeSqlDecorator queTgfdinDespesasAcessorias;
    private NativeSqlDecorator queCountLiv;
    private NativeSqlDecorator queCountLivByPk;
    private NativeSqlDecorator queTotalDifIcms;
    private NativeSqlDecorator queTemKit;
    private NativeSql queDevEntObsSaida;
    private NativeSql queCanc;
    private NativeSql queECF;
    private NativeSql queLivCanc;
    private NativeSql queTemICMS;
    private NativeSql queITEDifICMS;
    private NativeSql queIN572; 
    private NativeSql queLivNormal; 
    private NativeSql queNotaOrig;
    private NativeSql queValidarSAT;

    /** 
     * Resultado da consulta de itens (queIte), percorrido sob demanda.
     */
    ResultSetDecorator rsQueIte = null;

	
	/**
	 * Returns true when the freight ICMS recomputed from the items differs from the note's
	 * ICMSFRETE. Requires rsQueIte to be open and scrollable, because the cursor is rewound and
	 * then put back.
	 */
	private boolean aliqFretePropia(ResultSetDecorator rsQueNota) throws Exception {
		// Only notes with TIPFRETE "S" are checked. A zero ICMSFRETE is skipped for ATUALLIVFIS
		// "E", and also for "S" when CONTICMSFRETE is zero.
		if( "S".equals(rsQueNota.getString("TIPFRETE")) &&
				!("E".equals(rsQueNota.getString("ATUALLIVFIS")) && rsQueNota.getDouble("ICMSFRETE") == 0) &&
				!("S".equals(rsQueNota.getString("ATUALLIVFIS")) && rsQueNota.getDouble("ICMSFRETE") == 0 && rsQueNota.getInt("CONTICMSFRETE") == 0) ) {
			BigDecimal curVlrTot = ZERO;
			BigDecimal curBaseIcms = ZERO;
			BigDecimal curVlrIcms = ZERO;
			BigDecimal curVlrIPI = ZERO;
			BigDecimal curVlrST = ZERO;
			BigDecimal aliqAnterior = ZERO;
			BigDecimal curBaseFrete;
			BigDecimal curIcmsFrete;
			BigDecimal indFrete;
			
			// Row 0 means the cursor had no current row. In that case it is not restored and is
			// left past the last item.
			int posicao = rsQueIte.getRow();
			rsQueIte.beforeFirst();
			boolean notaPossuiMaisDeUmaAliqICMS = false;
			try {
				while(rsQueIte.next()) {
					curVlrTot = curVlrTot.add(rsQueIte.getBigDecimal("VLRNOTA"));
					curBaseIcms = curBaseIcms.add(rsQueIte.getBigDecimal("BASEICMS"));
					curVlrIcms = curVlrIcms.add(rsQueIte.getBigDecimal("VLRICMS"));
						curVlrIPI = curVlrIPI.add(rsQueIte.getBigDecimal("VLRIPI"));
						curVlrST = curVlrST.add(rsQueIte.getBigDecimal("VLRSUBST"));
					// Items with a zero rate are ignored. A second distinct nonzero rate marks the
					// note as mixed, and it stays mixed.
					if (!notaPossuiMaisDeUmaAliqICMS && rsQueIte.getBigDecimal("ALIQICMS").compareTo(ZERO) > 0) {
						if (aliqAnterior.compareTo(ZERO) > 0 && rsQueIte.getBigDecimal("ALIQICMS").compareTo(aliqAnterior) != 0)
							notaPossuiMaisDeUmaAliqICMS = true;
						aliqAnterior = rsQueIte.getBigDecimal("ALIQICMS");
					}
				}
			} finally {
				if( posicao > 0 ) rsQueIte.absolute(posicao);
			}
			
			BigDecimal aliqIcmsArredondada = ZERO;
			// With an informed freight base, a recomputed value within about one cent of ICMSFRETE
			// counts as matching. The check then stops without the proportional step below.
			if (curBaseIcms.compareTo(ZERO) != 0 && rsQueNota.getBigDecimal("BASEICMSFRETE").compareTo(ZERO) > 0) {
				curBaseFrete = getRounded( rsQueNota.getBigDecimal("BASEICMSFRETE"), 2 );
				if (!notaPossuiMaisDeUmaAliqICMS && !"S".equals(rsQueNota.getString("SIMPLES_PAR_EMP"))) {
					// Single rate and not Simples: the effective rate is rounded first. For
					// example, ICMS 180 on base 1000 gives 18, so a freight base of 500 yields 90.
					aliqIcmsArredondada = valueOf( aliqICMS(curVlrIcms.divide(curBaseIcms, mathCtx).multiply( BigDecimalUtil.CEM_VALUE ).doubleValue()) );
					curIcmsFrete = getRounded( curBaseFrete.multiply(aliqIcmsArredondada).divide( BigDecimalUtil.CEM_VALUE ),2 );
				}
				else
					curIcmsFrete = getRounded( curBaseFrete.multiply(curVlrIcms).divide(curBaseIcms, mathCtx ), 2 );
				if (curIcmsFrete.subtract(rsQueNota.getBigDecimal("ICMSFRETE")).abs().compareTo(new BigDecimal(0.01)) <= 0)
					return false;
			}
					
			// The proportion is taken against the value without ST. IPI is also removed unless
			// IPIINCICMS is "S".
			curVlrTot = curVlrTot.subtract(curVlrST);
			if (!"S".equals(rsQueNota.getString("IPIINCICMS"))) {
				curVlrTot = curVlrTot.subtract(curVlrIPI);
			}
	
			// Total zerado: considera o frete integralmente
			try {
				// Base 800 over total 1000 gives 0.8, so a VLRFRETE of 50 becomes a freight base
				// of 40.
				indFrete = curBaseIcms.divide(curVlrTot, mathCtx);
			} catch (Exception e) {
				indFrete = ONE;
			}
			
			if (curBaseIcms.compareTo(ZERO) != 0) {
				curBaseFrete = getRounded( rsQueNota.getBigDecimal("VLRFRETE").multiply(indFrete), 2 );
				if (!notaPossuiMaisDeUmaAliqICMS && !"S".equals(rsQueNota.getString("SIMPLES_PAR_EMP"))) {
					aliqIcmsArredondada = valueOf( aliqICMS(curVlrIcms.divide(curBaseIcms, mathCtx).multiply( BigDecimalUtil.CEM_VALUE ).doubleValue()) );
					curIcmsFrete = getRounded( curBaseFrete.multiply(aliqIcmsArredondada).divide( BigDecimalUtil.CEM_VALUE ),2 );
				}
				else
					curIcmsFrete = getRounded( curBaseFrete.multiply(curVlrIcms).divide(curBaseIcms, mathCtx ), 2 );
			}
			else
					curIcmsFrete = ZERO;
					
			// This comparison is exact, unlike the one-cent tolerance used when BASEICMSFRETE is
			// informed.
			return curIcmsFrete.compareTo(rsQueNota.getBigDecimal("ICMSFRETE")) != 0;
		}
		return false;
	}
		
	/**
	 * True when queCountLiv reports QTDLIV above zero. No row counts as false, and the result set
	 * is always closed.
	 */
	private boolean containsLiv(BigDecimal nunota, BigDecimal sequencia, String origem) throws Exception{
		ResultSet rsCountLiv = null;
		try {
			queCountLiv.setNamedParameter("NUNOTA", nunota);
			queCountLiv.setNamedParameter("SEQUENCIA", sequencia);
			queCountLiv.setNamedParameter("ORIGEM", origem);
			rsCountLiv = queCountLiv.executeQuery();
			if (rsCountLiv.next()) {
				if (rsCountLiv.getInt("QTDLIV") > 0)
					return true;
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsCountLiv);
		}
		return false;
	}

	/**
	 * Same check narrowed by CODEMP. The parameter order differs from the other overload (origem
	 * comes before sequencia), so swapped arguments still compile.
	 */
	private boolean containsLiv(BigDecimal nunota, String origem, BigDecimal sequencia, BigDecimal empresa) throws Exception{
		ResultSet rsCountLiv = null;
		try {
			queCountLivByPk.setNamedParameter("NUNOTA", nunota);
			queCountLivByPk.setNamedParameter("SEQUENCIA", sequencia);
			queCountLivByPk.setNamedParameter("ORIGEM", origem);
			queCountLivByPk.setNamedParameter("CODEMP", empresa);
			rsCountLiv = queCountLivByPk.executeQuery();
			if (rsCountLiv.next()) {
				if (rsCountLiv.getInt("QTDLIV") > 0)
					return true;
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsCountLiv);
		}
		return false;
	}

    /**
     * Queries marked for statement reuse keep their prepared statement between executions. The
     * others are prepared without that setting.
     */
    private void iniciarQueries () throws Exception {
    	queDevEntObsSaida = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queDevEntObsSaida.sql");
    	
        queIteCount = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteCount.sql"));

        queCanc = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queCanc.sql");
    	queECF = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queECF.sql");
    	queTemICMS = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTemICMS.sql");
    	queIN572 = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIN572.sql");
        queITEDifICMS = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queITEDifICMS.sql");

        queItensSubstCont = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queItensSubstCont.sql"));
        queItensSubstCont.setReuseStatements(true);

        queNota = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queNota.sql"));
        queNota.setReuseStatements(true);

        queNotaValidaNFE = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queNotaValidaNFE.sql"));
        queNotaValidaNFE.setReuseStatements(true);
	
    	queLivCanc = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queLivCanc.sql");
		queLivCanc.setReuseStatements(true);
    	queLivNormal = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queLivNormal.sql");
		queLivNormal.setReuseStatements(true);
    	queNotaOrig = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queNotaOrig.sql");
		queNotaOrig.setReuseStatements(true);
    	queValidarSAT = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queValidarSAT.sql");
		queValidarSAT.setReuseStatements(true);
		
        // queIte is built without a script from LoaderLivDGerSql, unlike the other queries here.
        queIte = new NativeSqlDecorator(createNativeSQL(jdbc));
        queIte.setReuseStatements(true);
        
        queIteComIPI = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteComIPI.sql"));
        queIteComIPI.setReuseStatements(true);

        queIteSemIPI = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteSemIPI.sql"));
        queIteSemIPI.setReuseStatements(true);

        queIteComIPISeparado = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteComIPISeparado.sql"));
        queIteComIPISeparado.setReuseStatements(true);
        
        queIteSemIPISeparado = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteSemIPISeparado.sql"));
        queIteSemIPISeparado.setReuseStatements(true);

        queParcUF = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queParcUF.sql"));
        queParcUF.setReuseStatements(true);

        queTotTGFIII = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTotTGFIII.sql"));
        queTotTGFIII.setReuseStatements(true);

        queTotTGFIDI = new NativeSqlDecorator( createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTotTGFIDI.sql")) ;
        queTotTGFIDI.setReuseStatements(true);

        queTGFDIN = new NativeSqlDecorator ( createNativeSQL( jdbc, LoaderLivDGerSql.class, "queTGFDIN.sql")) ;
        queTGFDIN.setReuseStatements(true);

        queTgfdinDespesasAcessorias = new NativeSqlDecorator (createNativeSQL( jdbc, LoaderLivDGerSql.class, "queTgfdinDespesasAcessorias.sql"));
        queTgfdinDespesasAcessorias.setReuseStatements(true);
        
        queCountLiv = new NativeSqlDecorator (createNativeSQL( jdbc, LoaderLivDGerSql.class, "queCountLiv.sql"));
        queCountLiv.setReuseStatements(true);
        
        queCountLivByPk = new NativeSqlDecorator (createNativeSQL(jdbc, LoaderLivDGerSql.class, "queCountLivByPk.sql"));
        queCountLivByPk.setReuseStatements(true);

        queTotalDifIcms = new NativeSqlDecorator (createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTotalDifIcms.sql"));
        queTotalDifIcms.setReuseStatements(true);

        queTemKit = new NativeSqlDecorator (createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTemKit.sql"));
        queTemKit.setReuseStatements(true);
    }

    public List<String> getLisMSG () {
		return lisMSG;
    }

    /**
     * Every message, including the last, is followed by a newline. An empty list gives an empty
     * string.
     */
    public String getLisMsgConcat () {
		StringBuffer buff = new StringBuffer();
    	for(String msg: getLisMSG()){
    		buff.append(msg+"\n");
    	}
		return buff.toString();
    }
}
