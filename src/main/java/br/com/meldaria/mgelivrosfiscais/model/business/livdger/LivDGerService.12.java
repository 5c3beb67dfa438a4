package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.core.EntitySaver;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.TipoCTe;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

public class LivDGerService {

    private final JdbcWrapper jdbc;
    private final boolean paramSomarSTDespesasAcessoriasAoGarantidoIntegral;
    private final List<String> lisMSG;
    EntityFacade entityFacade;
    private NativeSqlDecorator queTGFDIN;
    private NativeSql queNotaOrig;
    private NativeSql queValidarSAT;
    private EntityDAO livDAO;
    private boolean booGravarSeparado;
    private final EstBibService estBib;

    private BasDTSIService dmTSI = null;

	/**
	 * These are the fixed defaults for financial-origin book rows: sequence 1, origin 'F', and tax
	 * values zeroed or nulled, so every named parameter has a value before insert.
	 */
	private void inicializaLivroFinanceiro(NativeSql insLiv) {

        insLiv.setNamedParameter("ORIGEM", "F");
        insLiv.setNamedParameter("SEQUENCIA", BigDecimal.ONE);
        insLiv.setNamedParameter("EMPPARC", "P");
        insLiv.setNamedParameter("DIGITADO", "N");
        insLiv.setNamedParameter("BASEIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("ALIQIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRCTBTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASEICMSTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("NUMLANC", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASERETENCAO", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASERETENCAOSEMRED", BigDecimal.ZERO);
        insLiv.setNamedParameter("ICMSRETENCAO", BigDecimal.ZERO);
        insLiv.setNamedParameter("DIFICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSCOMPL", BigDecimal.ZERO);
        insLiv.setNamedParameter("CHAVENFE", null);
        insLiv.setNamedParameter("DTENTSAIINFO", null);
        insLiv.setNamedParameter("CODANTECIPST", "N");
        insLiv.setNamedParameter("VLRICMSDIFALREM", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSDIFALDEST", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSFCP", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSFCPINT", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRSTFCPINT", BigDecimal.ZERO);
        insLiv.setNamedParameter("CODCONTATOENTREGA", null);
        insLiv.setNamedParameter("UFENTREGA", null);
    }


    private BigDecimal getCodCfoFinanceiro(ResultSet rsFin, String ufOrigem, String ufDestino) throws Exception {
        // A nonzero CODCFO on the row wins. getInt reads SQL NULL as 0, so a null CODCFO falls
        // through to the direction and UF rules.
        if (rsFin.getInt("CODCFO") != 0) {
            return rsFin.getBigDecimal("CODCFO");
        }
        else if ("E".equals(rsFin.getString("ATUALLIVFIS"))) {
            // Same-state and interstate CFOPs are picked by comparing the two UFs. A null ufOrigem
            // throws.
            if (ufOrigem.equals(ufDestino)) {
                return rsFin.getBigDecimal("CODCFO_ENTRADA");
            }
            else {
                return rsFin.getBigDecimal("CODCFO_ENTRADA_FORA");
            }
        }
        else {
            if (ufOrigem.equals(ufDestino)) {
                return rsFin.getBigDecimal("CODCFO_SAIDA");
            }
            else {
                return rsFin.getBigDecimal("CODCFO_SAIDA_FORA");
            }
        }
    }

    public void gerarReducaoZ(LivGerSPBean  params ) throws Exception {
        long tempoInicio = System.currentTimeMillis();
        int intCont;
        CallableStatement stpRedZ = jdbc.getConnection().prepareCall("{ call Stp_Gerar_Livro_Redz_Periodo(?,?,?,?,?) }"); //$NON-NLS-1$
        try {
            stpRedZ.setDate(1, new Date(params.getData_inicio().getTime()));
            // The end bound sent is one day after the final date. A final date of the 31st is sent
            // as the 1st of the next month. Any time part of the final date is kept, since it is
            // not truncated here.
            stpRedZ.setDate(2, new Date( XBase.addDayDateTime(params.getData_final(), 1).getTime()));
            stpRedZ.setInt(3, params.getCod_empresa().intValue());
            stpRedZ.setInt(4, params.getCod_empresa_dest().intValue());
            stpRedZ.registerOutParameter(5, Types.INTEGER);
            stpRedZ.execute();

            intCont = stpRedZ.getInt(5);
        } finally {
            PersistenceHelper.releaseResources(stpRedZ);
        }

        MonitorLiv.getCurrentJobInfo().setTotalReducaoZ(BigDecimal.valueOf(intCont));
        // Counts of 0 and 1 use the singular form, and larger counts use the plural.
        lisMSG.add(String.format("%d redu\u00e7%s Z gerada%s.", intCont, intCont <= 1 ?  "\u00e3o" :  "\u00f5es", intCont <= 1 ? "" : "s")
                + formatTempoExecucao(tempoInicio));
    }

    private String formatTempoExecucao(long start) throws Exception {
        return "Tempo: " + TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - start) + ".";
    }

    private void gravarDifIcmsFrete9998(BigDecimal nunota, BigDecimal codEmp, BigDecimal aliquota) throws Exception {
        EntitySaver livSaver = EntitySaver.build(livDAO);
        EntityQuery eq = EntityQuery.build(livDAO);
        // The row is read for update, so it stays locked until the transaction ends.
        DynamicVO vo = eq.forUpdate().where("NUNOTA = ? AND ORIGEM = 'E' AND SEQUENCIA = 9998 AND CODEMP = ?")
			.param(nunota).param(codEmp).maxResults(1).result();
        if (vo != null) {
            // DIFICMS is filled only when it is still zero, ICMS value and rate are nonzero, and
            // the booked rate differs from the given one at 6 decimals.
            if (vo.asBigDecimalOrZero("DIFICMS").doubleValue() == 0.0
                    && vo.asBigDecimalOrZero("VLRICMS").doubleValue() != 0.0
                    && vo.asBigDecimalOrZero("ALIQICMS").doubleValue() != 0.0
                    && BigDecimalUtil.getRoundedDouble(vo.asBigDecimal("ALIQICMS").doubleValue(), 6) != BigDecimalUtil.getRounded(aliquota, 6).doubleValue()) {
                // DIFICMS = BASEICMS * aliquota / 100 - VLRICMS, rounded to 2 places. A base of
                // 1000 at 12 with VLRICMS 70 gives 120 - 70 = 50.00. It is negative when the given
                // rate is below the booked one.
                BigDecimal vlrDifICMS = BigDecimalUtil.getRounded(vo.asBigDecimal("BASEICMS").multiply(aliquota, BigDecimalUtil.MATH_CTX)
                    .divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).subtract(vo.asBigDecimal("VLRICMS"), BigDecimalUtil.MATH_CTX), 2);
                vo.setProperty("DIFICMS", vlrDifICMS);
                livSaver.update(vo);
            }
        }
    }

    private ResultSet getTGFDIN(BigDecimal nunota, BigDecimal sequencia, int codImp, int codInc, boolean isSimplesNacional) throws Exception {
        return getTGFDIN(nunota, sequencia, BigDecimal.valueOf(codImp), BigDecimal.valueOf(codInc), isSimplesNacional);
    }

    private ResultSet getTGFDIN(BigDecimal nunota, BigDecimal sequencia, BigDecimal codImp, BigDecimal codInc, boolean isSimplesNacional) throws Exception {
        queTGFDIN.setNamedParameter("NUNOTA", nunota);
        queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
        queTGFDIN.setNamedParameter("CODIMP", codImp);
        queTGFDIN.setNamedParameter("CODINC", codInc);
        queTGFDIN.setNamedParameter("SIMPLESNAC", isSimplesNacional ? "S" : "N");
        // When the parameter is on, zero is bound instead of the standard observation code from
        // estBib.
        queTGFDIN.setNamedParameter("CODOBSPADRAO", paramSomarSTDespesasAcessoriasAoGarantidoIntegral ? BigDecimal.ZERO : Integer.valueOf(estBib.getFCodObsGarantido()));
        ResultSet rst = queTGFDIN.executeQuery();
        return rst;
    }

    private boolean ehConhecimentoDeTransporte(int codModDoc) {
        return CommonRules.arrayContains(new Object[] { 7, 8, 9, 10, 11, 26, 27, 57, 67, 902 }, codModDoc);
    }

    /**
     * Equality and hash are element-wise over the key array, so keys built from equal values match
     * in hash maps. Nested arrays are still compared by reference. The array is held as given, so
     * changing it after use as a map key breaks lookups.
     */
    public static class CacheKey {
        Object[] keys;

        public CacheKey(Object... keys) {
            this.keys = keys;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CacheKey) {
                return Arrays.equals(keys, ((CacheKey) obj).keys);
            }
            return false;
        }

        @Override
        public int hashCode() {
            keys.hashCode();
            return Arrays.hashCode(keys);
        }
    }

    private void setValoresDifalFcp(DynamicVO livVO, ResultSet rset) throws Exception {
        // Nothing is written unless at least one of the three values is nonzero, so existing
        // values on the row are kept otherwise.
        if (rset.getDouble("VLRICMSFCP") != 0.0 || rset.getDouble("VLRICMSDIFALREM") != 0.0 || rset.getDouble("VLRICMSDIFALDEST") != 0.0) {
            livVO.setProperty("VLRICMSFCP", rset.getBigDecimal("VLRICMSFCP"));
            if ("S".equals(livVO.asString("ENTSAI"))) {
                livVO.setProperty("VLRICMSDIFALREM", rset.getBigDecimal("VLRICMSDIFALREM"));
                livVO.setProperty("VLRICMSDIFALDEST", rset.getBigDecimal("VLRICMSDIFALDEST"));
            } else if ("E".equals(livVO.asString("ENTSAI"))) {
                // For entries, the sender and recipient DIFAL values are stored swapped relative
                // to the source row.
                livVO.setProperty("VLRICMSDIFALREM", rset.getBigDecimal("VLRICMSDIFALDEST"));
                livVO.setProperty("VLRICMSDIFALDEST", rset.getBigDecimal("VLRICMSDIFALREM"));
            }
        }
    }

    private void preencheChaveCTe(DynamicVO queLivVO, ResultSet rsetNota, boolean gerarChaveCTeRef) throws Exception {
        // Models 55 and 65 take the NF-e key. Models 57 and 67 take CHAVECTE, and other models are
        // left untouched.
        if (queLivVO.asInt("CODMODDOC") == 55 || queLivVO.asInt("CODMODDOC") == 65) {
            queLivVO.setProperty("CHAVENFE", rsetNota.getString("CHAVENFE"));
        } else if (queLivVO.asInt("CODMODDOC") == 57 || queLivVO.asInt("CODMODDOC") == 67) {
            if (!"V".equals(rsetNota.getString("TIPMOV")) || dmTSI.empresaTemCtrc(queLivVO.asBigDecimal("CODEMP"))) {
                // The CT-e key is preferred. The NF-e key is the fallback, and neither is written
                // when both are empty.
                if (!StringUtils.isEmpty(rsetNota.getString("CHAVECTE"))) {
                    queLivVO.setProperty("CHAVECTE", rsetNota.getString("CHAVECTE"));
                } else if (!StringUtils.isEmpty(rsetNota.getString("CHAVENFE"))) {
                    queLivVO.setProperty("CHAVECTE", rsetNota.getString("CHAVENFE"));
                }
            } else {
                // Here CHAVECTE is copied as is, even when null. A reference key is looked up only
                // for complementary or annulment CT-e.
                queLivVO.setProperty("CHAVECTE", rsetNota.getString("CHAVECTE"));
                if (gerarChaveCTeRef) {
                    String tipoCTe = rsetNota.getString("TIPOCTE");
                    if (TipoCTe.COMPLEMENTAR.getTipo().equals(tipoCTe) || TipoCTe.ANULACAO.getTipo().equals(tipoCTe)) {
                        queLivVO.setProperty("CHAVECTEREF", getChaveCTeRef(rsetNota));
                    }
                }
            }
        }
    }

    /**
     * Returns null when no original note is found or its TIPMOV is not 'V'. Returns an empty
     * string when it is 'V' but has no key. A null NUNOTA is queried as zero.
     */
    private String getChaveCTeRef(ResultSet rsetNota) throws SQLException, Exception {
        String chaveCTeRef = null;
        ResultSet rsetNotaOrig = null;
        try {
            queNotaOrig.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsetNota.getBigDecimal("NUNOTA")));
            rsetNotaOrig = queNotaOrig.executeQuery();
            if (rsetNotaOrig.next()) {
                if ("V".equals(rsetNotaOrig.getString("TIPMOV"))) {
                    chaveCTeRef = StringUtils.getNullAsEmpty(rsetNotaOrig.getString("CHAVECTE"));
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetNotaOrig);
        }
        return chaveCTeRef;
    }

    private void setValoresFCPInterno(DynamicVO livVO, ResultSet rset) throws Exception {
        if (rset.getDouble("VLRICMSFCPINT") != 0.0 || rset.getDouble("VLRSTFCPINT") != 0.0) {
            livVO.setProperty("VLRICMSFCPINT", rset.getBigDecimal("VLRICMSFCPINT"));
            livVO.setProperty("VLRSTFCPINT", rset.getBigDecimal("VLRSTFCPINT"));
        }
    }

    private boolean ehCFeSat(BigDecimal nunota) throws Exception {
        boolean ehCFeSat = false;

        // Without separate recording, no query runs and the answer is always false. Otherwise any
        // returned row counts as CF-e SAT.
        if (booGravarSeparado) {
            String chaveCTeRef = null;
            ResultSet rsetValidarSAT = null;
            try {
                queValidarSAT.setNamedParameter("NUNOTA", nunota);
                rsetValidarSAT = queValidarSAT.executeQuery();
                ehCFeSat = rsetValidarSAT.next();
            } finally {
                JdbcUtils.closeResultSet(rsetValidarSAT);
            }
        }
        return ehCFeSat;
    }

    private void resolveValoresDeST(DynamicVO livVO) {
        // Internal ST FCP is taken out of ICMSRETENCAO, floored at zero, and only when both are
        // positive. 100 and 20 give 80, while 15 and 20 give 0.
        if (livVO.asBigDecimalOrZero("ICMSRETENCAO").compareTo(BigDecimal.ZERO) > 0 && livVO.asBigDecimalOrZero("VLRSTFCPINT").compareTo(BigDecimal.ZERO) > 0) {
            if (livVO.asBigDecimalOrZero("ICMSRETENCAO").compareTo(livVO.asBigDecimalOrZero("VLRSTFCPINT")) > 0) {
                livVO.setProperty("ICMSRETENCAO", livVO.asBigDecimalOrZero("ICMSRETENCAO").subtract(livVO.asBigDecimalOrZero("VLRSTFCPINT")));
            } else {
                livVO.setProperty("ICMSRETENCAO", BigDecimal.ZERO);
            }
        }
    }

    private void ajusteAutomaticoIpi(br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean p) throws Exception {
        // This local wrapper has its own session, separate from the class field, and is always
        // closed in the finally block.
        JdbcWrapper jdbc = null;
        try {
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            // This session flag stays true only while the adjustment runs. The finally block
            // resets it to false even when a statement fails.
            JapeSession.putProperty("br.com.meldaria.livro.ajuste.auto.ipi", true);

            java.sql.Date dtIni = new java.sql.Date(p.getData_inicio().getTime());
            // The final date is truncated and moved one day forward, so the exclusive "< :DTFIM"
            // filters still cover the whole last day. A final date of the 31st at 15:00 becomes
            // the 1st at 00:00.
            java.sql.Date dtFim = new java.sql.Date(XBase.addDayDateTime(XBase.trunc(p.getData_final()), 1).getTime());

            NativeSql queDelTGFAJI = null;
            try {
                queDelTGFAJI = new NativeSql(jdbc);
                // Existing TGFAJI rows for the period are deleted first, so rerunning the same
                // period replaces the adjustments instead of adding a second row per note.
                queDelTGFAJI.appendSql("DELETE FROM TGFAJI WHERE DTDOC >= :DTINI AND DTDOC < :DTFIM");
                queDelTGFAJI.setNamedParameter("DTINI", dtIni);
                queDelTGFAJI.setNamedParameter("DTFIM", dtFim);
                queDelTGFAJI.executeUpdate();
            } finally {
                NativeSql.releaseResources(queDelTGFAJI);
            }

            NativeSql sqlInsertTGFIJI = new NativeSql(jdbc);
            sqlInsertTGFIJI.appendSql(" INSERT INTO TGFIJI (NUNOTA, SEQUENCIA, CODPROD, VLRAJUSTE, CODUSU, DTALTER) ");
            sqlInsertTGFIJI.appendSql(" SELECT LIV.NUNOTA, LIV.SEQUENCIA, PRO.CODPROD,");
            sqlInsertTGFIJI
                    .appendSql(" ( (ITE.VLRTOT * 0.5) * IPI.PERCENTUAL/100) AS VLRAJUSTE, ");
            sqlInsertTGFIJI.appendSql(" ${user.name}.STP_GET_CODUSULOGADO(), dbDate() ");
            sqlInsertTGFIJI.appendSql(" FROM  TGFLIV LIV ");
            sqlInsertTGFIJI.appendSql("    ,  TGFITE ITE ");
            sqlInsertTGFIJI.appendSql("    , TGFPRO PRO ");
            sqlInsertTGFIJI.appendSql("    , TGFPAR PAR ");
            sqlInsertTGFIJI.appendSql("    , TGFIPI IPI  ");
            sqlInsertTGFIJI.appendSql("    WHERE LIV.NUNOTA = ITE.NUNOTA AND ");
            sqlInsertTGFIJI.appendSql("    LIV.SEQUENCIA = ITE.SEQUENCIA AND ");
            sqlInsertTGFIJI.appendSql("    ITE.CODPROD = PRO.CODPROD AND  ");
            sqlInsertTGFIJI.appendSql("    PRO.CODIPI = IPI.CODIPI AND ");
            sqlInsertTGFIJI.appendSql("    LIV.CODPARC = PAR.CODPARC AND ");
            sqlInsertTGFIJI.appendSql("    LIV.ENTSAI ='E' AND ");
            sqlInsertTGFIJI.appendSql("    LIV.ORIGEM ='E' AND ");
            sqlInsertTGFIJI.appendSql("    PRO.USOPROD = 'M' AND ");
            // A partner with a null ENQART227 counts as 'N' and is left out.
            sqlInsertTGFIJI.appendSql("    NULLVALUE(PAR.ENQART227, 'N') = 'S' AND ");
            sqlInsertTGFIJI.appendSql("    LIV.DTDOC >= :DTINI AND  ");
            sqlInsertTGFIJI.appendSql("    LIV.DTDOC < :DTFIM   ");

            sqlInsertTGFIJI.setNamedParameter("DTINI", dtIni);
            sqlInsertTGFIJI.setNamedParameter("DTFIM", dtFim);
            sqlInsertTGFIJI.executeUpdate();
            NativeSql.releaseResources(sqlInsertTGFIJI);

            NativeSql sqlInsertTGFAJI = new NativeSql(jdbc);
            sqlInsertTGFAJI.appendSql(
                    " INSERT INTO TGFAJI(NUNOTA, CODPARC, DIGITADO, VLRAJUSTE, ");
            sqlInsertTGFAJI.appendSql(" OBSERVACAO, CODUSU, DTALTER, CODEMP, ");
            sqlInsertTGFAJI
                    .appendSql(" SERIENOTA, CODMODDOC, DTDOC, CHAVENFE, NUMNOTA) ");
            // One TGFAJI row per note sums the TGFIJI item rows written just above. The item
            // insert must therefore run first.
            sqlInsertTGFAJI
                    .appendSql(" SELECT IJI.NUNOTA, LIV.CODPARC,  'N' AS DIGITADO, SUM(IJI.VLRAJUSTE) AS VLRAJUSTE, ");
            sqlInsertTGFAJI
                    .appendSql(" 'CR\u00c9DITO IPI ART. 227' AS OBSERVACAO, IJI.CODUSU, IJI.DTALTER,  LIV.CODEMP, ");
            sqlInsertTGFAJI
                    .appendSql(" LIV.SERIENOTA, LIV.CODMODDOC, LIV.DTDOC, LIV.CHAVENFE, LIV.NUMNOTA");
            sqlInsertTGFAJI.appendSql(" FROM TGFIJI IJI ");
            sqlInsertTGFAJI.appendSql(" INNER JOIN TGFLIV LIV ON LIV.NUNOTA = IJI.NUNOTA ");
            sqlInsertTGFAJI.appendSql(" WHERE LIV.DTDOC >= :DTINI  ");
            sqlInsertTGFAJI.appendSql(" AND  LIV.DTDOC < :DTFIM ");
            sqlInsertTGFAJI
                    .appendSql(" GROUP BY IJI.NUNOTA, CODPARC,   CODUSU, DTALTER, CODEMP, SERIENOTA, CODMODDOC, DTDOC, CHAVENFE, NUMNOTA ");
            sqlInsertTGFAJI.setNamedParameter("DTINI", dtIni);
            sqlInsertTGFAJI.setNamedParameter("DTFIM", dtFim);

            sqlInsertTGFAJI.executeUpdate();
            NativeSql.releaseResources(sqlInsertTGFAJI);
        } finally {
            JapeSession.putProperty("br.com.meldaria.livro.ajuste.auto.ipi", false);
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
