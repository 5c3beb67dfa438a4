/*
 * Sums tax-assessment figures by running SQL resources loaded by name, each filtered by company,
 * date range or reference date, tax type, assessment type and state code. The constructor prepares
 * one query, which `demonstrativos` reuses on every call; the other lookups build a fresh
 * `NativeSql` per call and release it in `finally`. `buscaDemonstrativosTGFAJD` prefixes each
 * adjustment code with the company's UF and classifies it through `decompoeCodAj` to decide which
 * rows count toward its total.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.sql.LoaderLivDLivSql;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.sql.LoaderRegistroApuracaoSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class RegistroApuracaoICMSService {

	/**
	 * Resource name of the only query that is prepared once, in the constructor, instead of per
	 * call.
	 */
	private static final String QUE_TOTAL_TGFAJN_SQL = "queTotalTGFAJN.sql";
	
	private EntityFacade entityFacade;
    private JdbcWrapper jdbc;
    /**
     * Every call to demonstrativos overwrites this query's named parameters, so calls on one
     * instance must not overlap.
     */
    private NativeSqlDecorator queTotalTGFAJNSql;

    public RegistroApuracaoICMSService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        this.entityFacade = entityFacade; 
        this.jdbc = jdbc;		
		this.queTotalTGFAJNSql = new NativeSqlDecorator(PersistenceHelper.createNativeSQL(jdbc, LoaderRegistroApuracaoSql.class, QUE_TOTAL_TGFAJN_SQL));
    }    

	/**
	 * Returns null when the company or date is missing. Otherwise it maps each TIPAPURACAO,
	 * truncated to int, to its TOTAL. A later row with the same type replaces an earlier one, and
	 * no rows gives an empty map.
	 */
	public HashMap<Integer, BigDecimal> demonstrativos(BigDecimal codEmp, String data, String tipo, BigDecimal codUF) throws Exception {
		if(codEmp == null || StringUtils.isEmpty(data))
			return null;
		
		Calendar cal = Calendar.getInstance();
        cal.setTime(StringUtils.toDate(data));
        // DATA2 is the day after data. The default lenient Calendar rolls a month's last day into
        // the first day of the next month.
        cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);

		this.queTotalTGFAJNSql.setNamedParameter("CODEMP", codEmp);
		this.queTotalTGFAJNSql.setNamedParameter("DATA1", data);
		this.queTotalTGFAJNSql.setNamedParameter("DATA2", TimeUtils.formataDDMMYYYY(cal.getTime()));
		this.queTotalTGFAJNSql.setNamedParameter("TIPO", tipo);
		this.queTotalTGFAJNSql.setNamedParameter("CODUF", codUF);

        ResultSet queTotais = null;

		try {
			queTotais = new ResultSetDecorator(this.queTotalTGFAJNSql.executeQuery());
			HashMap<Integer, BigDecimal> totais = new HashMap<Integer, BigDecimal>();
					
			while(queTotais.next()) {
				BigDecimal tipoApuracao = queTotais.getBigDecimal("TIPAPURACAO");	
				BigDecimal total = queTotais.getBigDecimal("TOTAL");
				
				totais.put(tipoApuracao.intValue(), total);
			}

			return totais;
		}
		finally {
			// Runs even when the query or reading a row throws, so the shared query's resources
			// are released after every call.
			PersistenceHelper.closeResultSet(queTotais);
			PersistenceHelper.releaseResources(this.queTotalTGFAJNSql);
		}
	}

    /**
     * Yields the first column of the first row, treating SQL null or no rows as zero. DTREF is
     * bound as the raw string here.
     */
    public BigDecimal buscaValorTGFAJAPerAnterior(BigDecimal codEmp, String data, String tipoImposto, int tipoApuracao, BigDecimal codUF) throws Exception {
        NativeSql sqlAjuste = null;
        ResultSet rsetAjuste = null;
        try {
            sqlAjuste = new NativeSql(jdbc);
            sqlAjuste.loadSql(LoaderRegistroApuracaoSql.class, "queValorTGFAJAPerAnterior.sql");
            sqlAjuste.setNamedParameter("CODEMP", codEmp);
            sqlAjuste.setNamedParameter("DTREF", data);
            sqlAjuste.setNamedParameter("TIPIMPOSTO", tipoImposto);
            sqlAjuste.setNamedParameter("TIPAPURACAO", tipoApuracao);
            sqlAjuste.setNamedParameter("CODUF", codUF);
            rsetAjuste = sqlAjuste.executeQuery();
            if(rsetAjuste.next())
                return BigDecimalUtil.getValueOrZero(rsetAjuste.getBigDecimal(1));
        } finally {
            NativeSql.releaseResources(sqlAjuste);
            JdbcUtils.closeResultSet(rsetAjuste);
        }

        return BigDecimal.ZERO;
    }

    public BigDecimal buscarSaldo(BigDecimal codEmp, String data, String tipoImposto, int tipoApuracao, BigDecimal codUF) throws Exception {
        NativeSql sqlSaldo = null;
        ResultSet rsetSaldo = null;
        try {
            sqlSaldo = new NativeSql(jdbc);
            // This query is loaded from the LoaderLivDLivSql package, not from the register's own
            // loader.
            sqlSaldo.loadSql(LoaderLivDLivSql.class, "queValorTGFAJA.sql");
            sqlSaldo.setNamedParameter("CODEMP", codEmp);
            // Unlike buscaValorTGFAJAPerAnterior, the date is bound as a timestamp built from the
            // string.
            sqlSaldo.setNamedParameter("DTREF", TimeUtils.buildTimestamp(data));
            sqlSaldo.setNamedParameter("TIPIMPOSTO", tipoImposto);
            sqlSaldo.setNamedParameter("TIPAPURACAO", tipoApuracao);
            sqlSaldo.setNamedParameter("CODUF", codUF);
            rsetSaldo = sqlSaldo.executeQuery();
            if(rsetSaldo.next())
                return BigDecimalUtil.getValueOrZero(rsetSaldo.getBigDecimal(1));
        } finally {
            NativeSql.releaseResources(sqlSaldo);
            JdbcUtils.closeResultSet(rsetSaldo);
        }

        return BigDecimal.ZERO;
    }

    /**
     * Returns the sum as a String, so rejected input yields "0" rather than null.
     */
    public String buscaDemonstrativosTGFAJD(BigDecimal codEmp, String dataIni, String dataFim, int tipApuracao, String tipImposto,boolean imprimeApenasImob) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

        // Arrays.asList(...).contains(null) is false, so a null tipImposto also returns "0".
        if (!Arrays.asList("S", "C").contains(tipImposto) || codEmp == null || StringUtils.isEmpty(dataIni) || StringUtils.isEmpty(dataFim)) {
            return String.valueOf(result);
        }

		NativeSql sqlDemonstrativos = null;
        ResultSet rsetDemonstrativos = null;
        try {
			sqlDemonstrativos = new NativeSql(jdbc);
			sqlDemonstrativos.loadSql(LoaderRegistroApuracaoSql.class, "queTGFAJD_Demonstrativos.sql");
			if(imprimeApenasImob) {
				// The marked IMOBILIZADO comment is removed from the loaded SQL text before any
				// parameter is bound.
				sqlDemonstrativos.removeSQLComment("IMOBILIZADO");
			}
            sqlDemonstrativos.setNamedParameter("CODEMP", codEmp);
            sqlDemonstrativos.setNamedParameter("DTMOVINI", dataIni);
			sqlDemonstrativos.setNamedParameter("DTMOVFIM", dataFim);
			
            DynamicVO empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
			// A null UF becomes an empty string, so the adjustment code is then classified without
			// a prefix.
			String uf = StringUtils.getNullAsEmpty(empresaVO.asString("Cidade.UnidadeFederativa.UF"));
		
            rsetDemonstrativos = sqlDemonstrativos.executeQuery();
            while(rsetDemonstrativos.next()) {
				boolean totalizar = false;

                // With a two-letter UF, the code's own first two characters land at indexes 2 and
                // 3. For example, CODAJUSTE starting "31" gives pos3 '3' and pos4 '1', which
                // decompoeCodAj classifies as DEB with temST.
                String codAjuste = uf + rsetDemonstrativos.getString("CODAJUSTE");

                CodigoAjuste ajuste = this.decompoeCodAj(codAjuste);

				// Always true here, because the guard above already rejects anything but "S" or
				// "C".
				if (!StringUtils.isEmpty(tipImposto)) {
					// A row counts only when its ST flag fits the tax type and its category fits
					// the assessment type: DEB with 2, DED with 12, or CRED with 6. ESP and
					// unclassified codes are never summed.
					if((("S".equals(tipImposto) && ajuste.temST) || ("C".equals(tipImposto) && !ajuste.temST)) && 
							(("DEB".equals(ajuste.tipo) && tipApuracao == 2) ||
							("DED".equals(ajuste.tipo) && tipApuracao == 12) ||
							("CRED".equals(ajuste.tipo) && tipApuracao == 6))) {
						totalizar = true;
					}
				}

				if (totalizar) {
					// A null VLRICMS adds zero instead of throwing.
					result = result.add(BigDecimalUtil.getValueOrZero(rsetDemonstrativos.getBigDecimal("VLRICMS")));
                }
            }
        } finally {
            NativeSql.releaseResources(sqlDemonstrativos);
            JdbcUtils.closeResultSet(rsetDemonstrativos);
        }

		return String.valueOf(result);
	}

    /**
     * Classifies by the characters at indexes 2 and 3. A code shorter than four characters leaves
     * both blank, so tipo stays null and temST false.
     */
    private CodigoAjuste decompoeCodAj(String codAjuste) throws Exception {
        CodigoAjuste ajuste = new CodigoAjuste();

        char pos3 = ' ';
        char pos4 = ' ';

        if(codAjuste.length() >= 4) {
            pos3 = codAjuste.charAt(2);
            pos4 = codAjuste.charAt(3);
        }

        // A '1' in the fourth position marks ST, and the third character alone picks the category.
        if(pos4 == '1') {
            ajuste.temST = true;

            if(Arrays.asList('3', '4', '5').contains(pos3)) {
                ajuste.tipo = "DEB";
            } else if(Arrays.asList('0', '1', '2').contains(pos3)) {
                ajuste.tipo = "CRED";
            } else if(pos3 == '6') {
                ajuste.tipo = "DED";
            } else if(pos3 == '7') {
                ajuste.tipo = "ESP";
            }
        } else {
            // Without ST, the fourth character must also be in an allowed set. For example, pos3
            // '6' with pos4 '2' matches nothing, leaving tipo null.
            if((Arrays.asList('3', '4', '5').contains(pos3)) && (Arrays.asList('0', '3', '4', '5', '6', '7', '8').contains(pos4))) {
                ajuste.tipo = "DEB";
            } else if((Arrays.asList('0', '1', '2').contains(pos3)) && (Arrays.asList('0', '3', '4', '5', '6', '7', '8').contains(pos4))) {
                ajuste.tipo = "CRED";
            } else if((pos3 == '6') && (pos4 == '0')) {
                ajuste.tipo = "DED";
            } else if((pos3 == '7') && (Arrays.asList('0', '2').contains(pos4))) {
                ajuste.tipo = "ESP";
            }
        }

        return ajuste;
    }

    /**
     * Holds a classification result. tipo stays null when no rule matches, which keeps the row out
     * of every total.
     */
    private class CodigoAjuste {
        private String tipo;
        private boolean temST;
    }
}
