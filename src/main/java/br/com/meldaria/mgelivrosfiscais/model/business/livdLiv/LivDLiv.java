/*
 * Runs fiscal-book support queries through one JdbcWrapper. The constructor loads four NativeSql
 * statements once, and the value getters reuse them: each call rebinds every named parameter,
 * reads at most the first row and releases the statement in a finally block. releaseResources
 * frees those four statements when the instance is no longer needed. The other methods build a
 * NativeSql per call: a cached UF-to-code map, a UF list for a month, an ECF consistency check
 * that may run a correcting update and returns messages, and a company check that throws when any
 * listed company is misconfigured.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdLiv;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.sql.LoaderLivDLivSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResultSetDecorator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LivDLiv {

    /**
     * Used for the four shared statements, getLisUfDifalFCP, validarECF and the company check;
     * buscaUFs uses the wrapper passed to it instead.
     */
    private final JdbcWrapper jdbc;

    /**
     * Each of these four statements is bound and executed again on every call of its getter, so
     * concurrent calls on one instance would overwrite each other's parameters.
     */
    private final NativeSql queValorTGFAJA;
    private final NativeSql queTotalTGFAJN;
    private final NativeSql queTGFLOU;
    private final NativeSql queMaxSeqTGFCTE;

    /**
     * Cache filled by buscaUFs and never cleared, so later calls return the same map whatever
     * wrapper they pass.
     */
    private HashMap<String, BigDecimal> ufs;

    /**
     * Releases only the four statements created in the constructor; statements built inside other
     * methods are released there.
     */
    public void releaseResources() {
        PersistenceHelper.releaseResources(queValorTGFAJA);
        PersistenceHelper.releaseResources(queTotalTGFAJN);
        PersistenceHelper.releaseResources(queTGFLOU);
        PersistenceHelper.releaseResources(queMaxSeqTGFCTE);
    }

    /**
     * Loads each SQL resource relative to LoaderLivDLivSql; any loading failure propagates and the
     * instance is not created.
     */
    public LivDLiv(final JdbcWrapper jdbc) throws Exception {
        this.jdbc = jdbc;
        this.queValorTGFAJA = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivDLivSql.class, "queValorTGFAJA.sql");
        this.queTotalTGFAJN = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivDLivSql.class, "queTotalTGFAJN.sql");
        this.queTGFLOU = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivDLivSql.class, "queTGFLOU.sql");
        this.queMaxSeqTGFCTE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivDLivSql.class, "queMaxSeqTGFCTE.sql");

        ufs = new HashMap<>();
    }

    /**
     * Converts tipApuracao to BigDecimal and delegates, so 1 is bound as BigDecimal 1 exactly as
     * in the other overload.
     */
    public BigDecimal getValorTGFAJA(BigDecimal codEmp, int tipApuracao, Date datRef, String tipImposto, long codUf) throws Exception {
    	return getValorTGFAJA(codEmp, BigDecimal.valueOf(tipApuracao), datRef, tipImposto, codUf);
    }
    /**
     * Returns VLRAJUSTE from the first row, with SQL NULL treated as zero and rounded to 2
     * decimals; when there are no rows it returns BigDecimal.ZERO.
     */
    public BigDecimal getValorTGFAJA(BigDecimal codEmp, BigDecimal tipApuracao, Date datRef, String tipImposto, long codUf) throws Exception {
        this.queValorTGFAJA.setNamedParameter("CODEMP", codEmp);
        this.queValorTGFAJA.setNamedParameter("DTREF", datRef);
        this.queValorTGFAJA.setNamedParameter("TIPIMPOSTO", tipImposto);
        this.queValorTGFAJA.setNamedParameter("TIPAPURACAO", tipApuracao);
        this.queValorTGFAJA.setNamedParameter("CODUF", codUf);

        ResultSet rsValorTGFAJA = null;
        BigDecimal result = BigDecimal.ZERO;
        try {
            rsValorTGFAJA = new ResultSetDecorator(this.queValorTGFAJA.executeQuery());
            if (rsValorTGFAJA.next())
                result = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsValorTGFAJA.getBigDecimal("VLRAJUSTE")), 2);
        } finally {
            // Runs even when the query throws; the result set is still null if executeQuery
            // failed.
            PersistenceHelper.closeReleaseResources(rsValorTGFAJA, queValorTGFAJA);
        }
        return result;
    }

    public BigDecimal getTotalTGFAJN(BigDecimal codEmp, int tipApuracao, Date datRef, String tipImposto, long codUf) throws Exception {
    	return getTotalTGFAJN(codEmp, BigDecimal.valueOf(tipApuracao), datRef, tipImposto, codUf);
    }
    /**
     * Same flow as getValorTGFAJA but reads the TOTAL column: first row only, NULL becomes zero,
     * rounded to 2 decimals, and ZERO when there are no rows.
     */
    public BigDecimal getTotalTGFAJN(BigDecimal codEmp, BigDecimal tipApuracao, Date datRef, String tipImposto, long codUf) throws Exception {
        this.queTotalTGFAJN.setNamedParameter("CODEMP", codEmp);
        this.queTotalTGFAJN.setNamedParameter("DTREF", datRef);
        this.queTotalTGFAJN.setNamedParameter("TIPIMPOSTO", tipImposto);
        this.queTotalTGFAJN.setNamedParameter("TIPAPURACAO", tipApuracao);
        this.queTotalTGFAJN.setNamedParameter("CODUF", codUf);

        ResultSet rsTotalTGFAJN = null;
        BigDecimal result = BigDecimal.ZERO;
        try {
            rsTotalTGFAJN = new ResultSetDecorator(this.queTotalTGFAJN.executeQuery());
            if (rsTotalTGFAJN.next())
                result = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsTotalTGFAJN.getBigDecimal("TOTAL")), 2);
        } finally {
            PersistenceHelper.closeReleaseResources(rsTotalTGFAJN, queTotalTGFAJN);
        }
        return result;
    }

    /**
     * Returns VALOR from the first row as stored, with no rounding and no null handling, so a SQL
     * NULL yields null; only an empty result yields ZERO.
     */
    public BigDecimal getValorTGFLOU(BigDecimal codEmp, BigDecimal codigo, Date datRef, String tipoImposto) throws Exception {
        this.queTGFLOU.setNamedParameter("CODEMP", codEmp);
        this.queTGFLOU.setNamedParameter("DATA", datRef);
        this.queTGFLOU.setNamedParameter("TIPOIMPOSTO", tipoImposto);
        this.queTGFLOU.setNamedParameter("CODIGO", codigo);

        ResultSet rsqueTGFLOU = null;
        BigDecimal result = BigDecimal.ZERO;
        try {
            rsqueTGFLOU = this.queTGFLOU.executeQuery();
            if (rsqueTGFLOU.next())
                result = rsqueTGFLOU.getBigDecimal("VALOR");
        } finally {
            PersistenceHelper.closeReleaseResources(rsqueTGFLOU, queTGFLOU);
        }
        return result;
    }

    /**
     * Queries only when codEmp truncates to a non-zero int, dtContagem is not the epoch and
     * processo is not the empty string; otherwise it returns 0. processo only acts as this guard
     * and is never bound. A null codEmp or dtContagem throws, while a null processo passes the
     * check.
     */
    public Integer getSequenciaInventario(final BigDecimal codEmp, final Timestamp dtContagem, final String processo) throws Exception {
        int result = 0;

        if ((codEmp.intValue() != 0) && (dtContagem.compareTo(new Timestamp(0)) != 0) && !"".equals(processo)) {
            this.queMaxSeqTGFCTE.setNamedParameter("CODEMP", codEmp);
            this.queMaxSeqTGFCTE.setNamedParameter("DTCONTAGEM", dtContagem);

            ResultSet rsMaxSeqTGFCTE = this.queMaxSeqTGFCTE.executeQuery();
            try {
                // A sequence above 1 is returned as is, and anything else gives 0: a SEQUENCIA of
                // 3 returns 3, but a SEQUENCIA of 1 returns 0, so this method never returns 1.
                if ((rsMaxSeqTGFCTE.next()) && (rsMaxSeqTGFCTE.getInt("SEQUENCIA") > 1))
                    result = rsMaxSeqTGFCTE.getInt("SEQUENCIA");
            } finally {
                PersistenceHelper.closeReleaseResources(rsMaxSeqTGFCTE, queMaxSeqTGFCTE);
            }
        }
        return result;
    }

    /**
     * Removes the SQL comment tagged SEQ1 for 1 or the one tagged SEQINVENT for values above 1,
     * and leaves the query untouched for 0 or negatives. When fed the result of
     * getSequenciaInventario, which is 0 or above 1, only the SEQINVENT branch or no change can
     * happen.
     */
    public void colocarSequenciaInventarioNaQuery(NativeSql query, int seqInventario) {
        if (seqInventario == 1)
            query.removeSQLComment("SEQ1");
        else if (seqInventario > 1)
            query.removeSQLComment("SEQINVENT");
    }

    /**
     * The query runs only while the cache is empty, so a query returning no rows leaves it empty
     * and the next call queries again. The map returned is the cache itself, so changes made by
     * the caller persist.
     */
    public HashMap<String, BigDecimal> buscaUFs(JdbcWrapper jdbc) throws Exception {
        if (ufs.isEmpty()) {
            NativeSql sqlUFs = null;
            ResultSet rsetUFs = null;

            try {
                sqlUFs = new NativeSql(jdbc);
                sqlUFs.loadSql(LoaderLivDLivSql.class, "queUF.sql");
                rsetUFs = sqlUFs.executeQuery();

                while (rsetUFs.next()) {
                    // If a UF appears in more than one row, the first CODUF read for it is kept.
                    if (!ufs.containsKey(rsetUFs.getString("UF")))
                        ufs.put(rsetUFs.getString("UF"), rsetUFs.getBigDecimal("CODUF"));
                }
                rsetUFs.close();
            } finally {
                PersistenceHelper.closeReleaseResources(rsetUFs, sqlUFs);
            }
        }
        return ufs;
    }

    /**
     * Only the month of dtIni is bound as DTREF, and the list keeps the order in which the rows
     * are returned.
     */
    public List<String> getLisUfDifalFCP(BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim) throws Exception {
        List<String> lisUfs = new ArrayList<String>();
        NativeSql sqlUFsDifalFCP = null;
        ResultSet rsetUFsDifalFCP = null;

        try {
            sqlUFsDifalFCP = new NativeSql(jdbc);
            sqlUFsDifalFCP.loadSql(LoaderLivDLivSql.class, "queUF_DIFAL_FCP.sql");
            sqlUFsDifalFCP.setNamedParameter("CODEMP", codEmp);
            // DTREF is the first instant of dtIni's month, so any dtIni within a month yields the
            // same reference.
            sqlUFsDifalFCP.setNamedParameter("DTREF", new Timestamp(TimeUtils.getMonthStart(dtIni.getTime())));
            rsetUFsDifalFCP = sqlUFsDifalFCP.executeQuery();

            while (rsetUFsDifalFCP.next()) {
                // Duplicates are detected by comparing the upper-cased UF with the stored entries,
                // but each entry is added as returned; a null UF makes toUpperCase throw.
                if (!lisUfs.contains(rsetUFsDifalFCP.getString("UF").toUpperCase()))
                    lisUfs.add(rsetUFsDifalFCP.getString("UF"));
            }
            rsetUFsDifalFCP.close();
        }
        finally {
            PersistenceHelper.closeReleaseResources(rsetUFsDifalFCP, sqlUFsDifalFCP);
        }
        return lisUfs;
    }
    /**
     * Verifica e retorna mensagens de pendencia de processamento do ECF e corrige o Cód.Máquina das notas.
     */
    public List<String> validarECF(BigDecimal codEmp, Timestamp datIni, Timestamp datFim) throws Exception {
        List<String> result = new ArrayList<String>();
        NativeSql updCorrigeCodMaq = null;
        NativeSql queVerificaCorrecaoCodMaq = null;
        NativeSql queCupomSemConf = null;
        NativeSql queCupomSemRed = null;
        NativeSql queRedSemAliq = null;
        NativeSql queRedSemCupom = null;
        NativeSql queCabComDescTot = null;
        NativeSql queRedDifCab = null;
        ResultSet rsetQueVerificaCorrecaoCodMaq = null;
        ResultSet rsetQueCupomSemConf = null;
        ResultSet rsetQueCupomSemRed = null;
        ResultSet rsetQueRedSemAliq = null;
        ResultSet rsetQueRedSemCupom = null;
        ResultSet rsetQueCabComDescTot = null;
        ResultSet rsetQueRedDifCab = null;

        // Moves datFim to the end of its day with milliseconds cleared, so a datFim at midnight
        // still covers that whole day in every query below.
        datFim = new Timestamp(TimeUtils.clear(TimeUtils.getDayEnd(datFim.getTime()), Calendar.MILLISECOND));
        try {
            // Chosen once by the application profile and inserted into each message that sends the
            // user to the service desk.
            String nomeEmpresa = ApplicationProfileManager.getInstance().isJivaW() ? "Jiva" : "Meldaria";
            // Any exception from the check or the correcting update is turned into a message
            // instead of aborting, so the later checks still run.
            try {
                queVerificaCorrecaoCodMaq = new NativeSql(jdbc);
                queVerificaCorrecaoCodMaq.loadSql(LoaderLivDLivSql.class, "queVerificaCorrecaoCodMaq.sql");
                queVerificaCorrecaoCodMaq.setNamedParameter("CODEMP", codEmp);
                queVerificaCorrecaoCodMaq.setNamedParameter("DTINI", datIni);
                queVerificaCorrecaoCodMaq.setNamedParameter("DTFIM", datFim);
                rsetQueVerificaCorrecaoCodMaq = queVerificaCorrecaoCodMaq.executeQuery();
    
                // The update runs only when the count QTD is positive, using the same company and
                // date range as the check.
                if (rsetQueVerificaCorrecaoCodMaq.next() && rsetQueVerificaCorrecaoCodMaq.getLong("QTD") > 0) {
                    updCorrigeCodMaq = new NativeSql(jdbc);
                    updCorrigeCodMaq.loadSql(LoaderLivDLivSql.class, "updCorrigeCodMaq.sql");
                    updCorrigeCodMaq.setNamedParameter("CODEMP", codEmp);
                    updCorrigeCodMaq.setNamedParameter("DTINI", datIni);
                    updCorrigeCodMaq.setNamedParameter("DTFIM", datFim);
                    updCorrigeCodMaq.executeUpdate();
                }
            }
            catch (Exception e) {
                result.add("Exitem notas sem Cód.Máquina, precisa rodar o utilitário que corrige a partir do MFD do ECF.\nEntre em contato com o Service Desk da " + nomeEmpresa + ".\n");
            }
            // Exceptions from this and the later checks are not caught here and propagate after
            // the finally block below has closed everything.
            queCupomSemConf = new NativeSql(jdbc);
            queCupomSemConf.loadSql(LoaderLivDLivSql.class, "queCupomSemConf.sql");
            queCupomSemConf.setNamedParameter("CODEMP", codEmp);
            queCupomSemConf.setNamedParameter("DTINI", datIni);
            queCupomSemConf.setNamedParameter("DTFIM", datFim);
            rsetQueCupomSemConf = queCupomSemConf.executeQuery();

            // Only the count matters here, so no per-row detail lines are added, unlike the checks
            // that follow.
            if (rsetQueCupomSemConf.next()) {
                if (rsetQueCupomSemConf.getInt("QTD") > 0) {
                    result.add("Exitem cupons sem confirmação, precisa rodar o utilitário que corrige a partir do MFD do ECF.\nEntre em contato com o Service Desk da " + nomeEmpresa + ".\n");
                }
            }

            queCupomSemRed = new NativeSql(jdbc);
            queCupomSemRed.loadSql(LoaderLivDLivSql.class, "queCupomSemRed.sql");
            queCupomSemRed.setNamedParameter("CODEMP", codEmp);
            queCupomSemRed.setNamedParameter("DTINI", datIni);
            queCupomSemRed.setNamedParameter("DTFIM", datFim);
            rsetQueCupomSemRed = queCupomSemRed.executeQuery();

            // The first next() already sits on a row, so the header is added once and the do-while
            // then adds one detail line for every row, including that first one.
            if (rsetQueCupomSemRed.next()) {
                result.add("Exitem cupons no período e não encontramos a Redução Z. Importe ou digite a Redução Z.\n");
                do {
                    result.add("Data: " + rsetQueCupomSemRed.getString("DTNEG") + " Redução Z: " + rsetQueCupomSemRed.getString("NROREDZ") + " Máquina: " + rsetQueCupomSemRed.getString("CODMAQ"));
                }
                while (rsetQueCupomSemRed.next());
            }

            // Reduction-based checks such as this one read DTMOV and CONTZ, while the coupon-based
            // ones read DTNEG and NROREDZ.
            queRedSemAliq = new NativeSql(jdbc);
            queRedSemAliq.loadSql(LoaderLivDLivSql.class, "queRedSemAliq.sql");
            queRedSemAliq.setNamedParameter("CODEMP", codEmp);
            queRedSemAliq.setNamedParameter("DTINI", datIni);
            queRedSemAliq.setNamedParameter("DTFIM", datFim);
            rsetQueRedSemAliq = queRedSemAliq.executeQuery();

            if (rsetQueRedSemAliq.next()) {
                result.add("Encontramos Lançamentos de ECF/Redução Z sem a parte das alíquotas. Importe ou digite a Redução Z.\n");
                do {
                    result.add("Data: " + rsetQueRedSemAliq.getString("DTMOV") + " Redução Z: " + rsetQueRedSemAliq.getString("CONTZ") + " Máquina: " + rsetQueRedSemAliq.getString("CODMAQ"));
                }
                while (rsetQueRedSemAliq.next());
            }

            queRedSemCupom = new NativeSql(jdbc);
            queRedSemCupom.loadSql(LoaderLivDLivSql.class, "queRedSemCupom.sql");
            queRedSemCupom.setNamedParameter("CODEMP", codEmp);
            queRedSemCupom.setNamedParameter("DTINI", datIni);
            queRedSemCupom.setNamedParameter("DTFIM", datFim);
            rsetQueRedSemCupom = queRedSemCupom.executeQuery();

            if (rsetQueRedSemCupom.next()) {
                result.add("Exite Redução Z e não encontramos os cupons. Reveja se os Lançamentos de ECF/Redução Z estão corretos.\nSe estiverem corretos, precisa rodar o utilitário que corrige a partir do MFD do ECF. Neste caso, entre em contato com o Service Desk da " + nomeEmpresa + ".\n");
                do {
                    result.add("Data: " + rsetQueRedSemCupom.getString("DTMOV") + " Redução Z: " + rsetQueRedSemCupom.getString("CONTZ") + " Máquina: " + rsetQueRedSemCupom.getString("CODMAQ"));
                }
                while (rsetQueRedSemCupom.next());
            }

            // Coupon-based like queCupomSemRed, so it reads DTNEG and NROREDZ for the detail
            // lines.
            queCabComDescTot = new NativeSql(jdbc);
            queCabComDescTot.loadSql(LoaderLivDLivSql.class, "queCabComDescTot.sql");
            queCabComDescTot.setNamedParameter("CODEMP", codEmp);
            queCabComDescTot.setNamedParameter("DTINI", datIni);
            queCabComDescTot.setNamedParameter("DTFIM", datFim);
            rsetQueCabComDescTot = queCabComDescTot.executeQuery();

            if (rsetQueCabComDescTot.next()) {
                result.add("Encontramos cupons com desconto de rodapé não rateados entre os itens, precisa rodar o utilitário que rateia o desconto entre os itens.\nEntre em contato com o Service Desk da " + nomeEmpresa + ".\n");
                do {
                    result.add("Data: " + rsetQueCabComDescTot.getString("DTNEG") + " Redução Z: " + rsetQueCabComDescTot.getString("NROREDZ") + " Máquina: " + rsetQueCabComDescTot.getString("CODMAQ"));
                }
                while (rsetQueCabComDescTot.next());
            }

            // Each mismatching reduction gets a detail line with its date, counter and machine
            // after the header message.
            queRedDifCab = new NativeSql(jdbc);
            queRedDifCab.loadSql(LoaderLivDLivSql.class, "queRedDifCab.sql");
            queRedDifCab.setNamedParameter("CODEMP", codEmp);
            queRedDifCab.setNamedParameter("DTINI", datIni);
            queRedDifCab.setNamedParameter("DTFIM", datFim);
            rsetQueRedDifCab = queRedDifCab.executeQuery();

            if (rsetQueRedDifCab.next()) {
                result.add("Existe diferença entre o total dos Cupons e a Redução Z, precisa rodar o utilitário que corrige a partir do MFD do ECF.\nEntre em contato com o Service Desk da " + nomeEmpresa + ".\n");
                do {
                    result.add("Data: " + rsetQueRedDifCab.getString("DTMOV") + " Redução Z: " + rsetQueRedDifCab.getString("CONTZ") + " Máquina: " + rsetQueRedDifCab.getString("CODMAQ"));
                }
                while (rsetQueRedDifCab.next());
            }
        }
        finally {
            // Closes every result set and releases every statement; those never reached because of
            // an earlier exception are still null.
            JdbcUtils.closeResultSet(rsetQueVerificaCorrecaoCodMaq);
            JdbcUtils.closeResultSet(rsetQueCupomSemConf);
            JdbcUtils.closeResultSet(rsetQueCupomSemRed);
            JdbcUtils.closeResultSet(rsetQueRedSemAliq);
            JdbcUtils.closeResultSet(rsetQueRedSemCupom);
            JdbcUtils.closeResultSet(rsetQueCabComDescTot);
            JdbcUtils.closeResultSet(rsetQueRedDifCab);

            NativeSql.releaseResources(updCorrigeCodMaq);
            NativeSql.releaseResources(queVerificaCorrecaoCodMaq);
            NativeSql.releaseResources(queCupomSemConf);
            NativeSql.releaseResources(queCupomSemRed);
            NativeSql.releaseResources(queRedSemAliq);
            NativeSql.releaseResources(queRedSemCupom);
            NativeSql.releaseResources(queCabComDescTot);
            NativeSql.releaseResources(queRedDifCab);
        }
        // An empty list means none of the checks found a pending issue.
        return result;
    }

    /**
     * Does nothing for an empty list; otherwise it throws if any listed company is returned by the
     * check query.
     */
    public void validaEmpresasErroLinhaSeparadamente(String empresas) throws Exception {
		if (StringUtils.isNotEmpty(empresas)) {
			// a lista de empresas entra direto no SQL, entao so aceita codigos numericos
			if (!empresas.matches("[0-9,\\s-]*")) {
				throw new IllegalArgumentException("Lista de empresas inválida.");
			}

			String empresasErro = "";
			
			NativeSql queErroLinhaSeparadamente = null;
			ResultSet rset = null;
			
			try {
				queErroLinhaSeparadamente = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDLivSql.class, "queErroLinhaSeparadamente.sql");
				
				// Rewrites the placeholder filter in the loaded SQL text so that the list "1,2"
				// becomes GEMP.CODEMP IN (1,2).
				StringUtils.replaceString("GEMP.CODEMP IN (0)", "GEMP.CODEMP IN ("+empresas+")", queErroLinhaSeparadamente.getSqlBuf(), true);
							
				rset = queErroLinhaSeparadamente.executeQuery();
				
				while (rset.next()) {
					// Builds a comma-separated list of the returned codes: rows 1 and 3 give
					// "1,3".
					empresasErro += (StringUtils.isNotEmpty(empresasErro) ? "," : "") + rset.getBigDecimal("CODEMP");
				}
			} finally {
				PersistenceHelper.releaseResources(queErroLinhaSeparadamente);
				NativeSql.releaseResources(queErroLinhaSeparadamente);
			}
			
			// Any returned company aborts with a message that names the companies and the
			// preference settings to check.
			if (StringUtils.isNotEmpty(empresasErro)) {
				StringBuffer msg = new StringBuffer();
				msg.append("ATENÇÃO! Verifique as preferências da empresa.\n");
				msg.append("Empresa(s): ").append(empresasErro).append(".\n\n");
				msg.append("O campo \"Gerar linhas da Nota separadamente no Livro Fiscal?\"\n");
				msg.append("da aba \"Livros Fiscais\" está desmarcado e isso é incompatível com o\n");
				msg.append("\"EFD Fiscal\" e o \"EFD Contribuições\" configurados\n");
				msg.append("na aba \"EFD - Escrituração Fiscal Digital\".");
				
				throw new Exception(msg.toString());
			}
		}
	}
}
