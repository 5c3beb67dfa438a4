package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SuperSintegraService {
    private BasDTSIService dmTSI = null;
    private NativeSql queRegE025;
    private ResultSet rsReg0000;
    private int qtdRegBlocoD;
    private int qtdRegD020;
    private int qtdRegD001;
    private int qtdRegD400;
    private int qtdRegD990;
    private int qtdRegE025;

    private void geraBlocoD(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        Set<String> flisMarcados = params.getListaRegistros();
        // Nothing in Bloco D, not even D001 and D990, is written unless "Bloco D" is among the
        // selected records.
        if (!flisMarcados.contains("Bloco D")) {
            return;
        }

        ResultSet rsRegD020 = null;
        ResultSet rsRegD400 = null;
        try {
            boolean booRegD020IsEmpty = true;
            if (flisMarcados.contains("D020")) {
                rsRegD020 = abreRegD020(codEmpresa, params.getDtInicial(), params.getDtFinal());
                // The first row is read here because D001 has to report whether the block has
                // movement before any D020 line is written. This leaves the cursor on that row, so
                // the do-while in gravaRegistroD020 must not call next() before it reads.
                booRegD020IsEmpty = !rsRegD020.next();
            }

            boolean booRegD400IsEmpty = true;
            if (flisMarcados.contains("D400")) {
                rsRegD400 = abreRegD400(codEmpresa, params.getDtInicial(), params.getDtFinal());
                booRegD400IsEmpty = !rsRegD400.next();
            }

            // The counters are reset on every call because the record writers only increment them.
            qtdRegD020 = 0;
            qtdRegD400 = 0;
            qtdRegD990 = 0;

            // D001: "1" quando o bloco não tem movimento, "0" quando tem
            if (booRegD020IsEmpty && booRegD400IsEmpty) {
                insereLinhaSupSin("|D001|1|");
            } else {
                insereLinhaSupSin("|D001|0|");
            }
            // D001 is always exactly one line, whether it is written as "0" or "1".
            qtdRegD001 = 1;
            gravaRegistro9900(queMReg9900, "D001", qtdRegD001);

            if (flisMarcados.contains("D020")) {
                if (!booRegD020IsEmpty) {
                    gravaRegistroD020(rsRegD020, queMReg0400);
                }
                // A 9900 entry is written for each selected record even when it had no rows, in
                // which case the count is zero.
                gravaRegistro9900(queMReg9900, "D020", qtdRegD020);
            }

            if (flisMarcados.contains("D400")) {
                if (!booRegD400IsEmpty) {
                    gravaRegistroD400(rsRegD400, queMReg0400);
                }
                gravaRegistro9900(queMReg9900, "D400", qtdRegD400);
            }

            qtdRegD990 = 1;
            // The D990 total counts D001 and D990 themselves. For example, with 3 D020 and 2 D400
            // lines the total is 1 + 3 + 2 + 1 = 7.
            qtdRegBlocoD = qtdRegD001 + qtdRegD020 + qtdRegD400 + qtdRegD990;
            geraTotalizador("D990", qtdRegBlocoD);
            gravaRegistro9900(queMReg9900, "D990", qtdRegD990);
        } finally {
            // Either cursor is still null here when its record was not selected.
            PersistenceHelper.closeResultSet(rsRegD020);
            PersistenceHelper.closeResultSet(rsRegD400);
        }
    }

    /**
     * The cursor must already be on a row when this is called, because the do-while writes before
     * it calls next(). Each pass writes one D020 line and increments qtdRegD020.
     */
    private void gravaRegistroD020(ResultSet rsRegD020, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegD020Bean mRegD020 = new QueMRegD020Bean();

            mRegD020.setREG("D020");
            if ("E".equals(rsRegD020.getString("ENTSAI"))) {
                mRegD020.setIND_OPER("0");
                // An entry gets IND_EMIT "1" only when BASENUMERACAO is neither V nor D. An exit
                // is always "0".
                if (!"V".equalsIgnoreCase(rsRegD020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(rsRegD020.getString("BASENUMERACAO"))) {
                    mRegD020.setIND_EMIT("1");
                } else {
                    mRegD020.setIND_EMIT("0");
                }
            } else {
                mRegD020.setIND_OPER("1");
                mRegD020.setIND_EMIT("0");
            }

            mRegD020.setCOD_MOD(dmTSI.getCodModDocGov(rsRegD020.getBigDecimal("CODMODDOC")));
            mRegD020.setCOD_PART(dmTSI.getCodPart(rsRegD020.getString("ORIGEM"), rsRegD020.getString("EMPPARC"), mRegD020.getIND_OPER(), mRegD020.getCOD_MOD(), rsRegD020.getBigDecimal("CODPARC")));

            // An empty COD_PART means there is no participant. Any other value is parsed as an
            // integer, so it must be numeric or this throws NumberFormatException.
            if (!"".equals(mRegD020.getCOD_PART())) {
                guardaParceiro(new Integer(mRegD020.getCOD_PART()));
            }

            // ORIGEM "C" rows have no natureza and register no 0400. All other rows register their
            // CODTIPOPER in 0400.
            if ("C".equals(rsRegD020.getString("ORIGEM"))) {
                mRegD020.setCOD_SIT("02");
                mRegD020.setCOD_NAT("");
                mRegD020.setCodNatRef(0L);
            } else {
                mRegD020.setCOD_SIT("00");
                // An empty CODTIPOPER is written as "0".
                mRegD020.setCOD_NAT("".equals(rsRegD020.getString("CODTIPOPER")) ? "0" : rsRegD020.getString("CODTIPOPER"));
                mRegD020.setCodNatRef(rsRegD020.getLong("CODTIPOPER"));
                gravaRegistro0400(queMReg0400, mRegD020.getCodNatRef());
            }

            // SERIENOTA is trimmed only when the database is not Oracle.
            if (PersistenceHelper.isDatabaseOracle())
                mRegD020.setSER(rsRegD020.getString("SERIENOTA"));
            else
                mRegD020.setSER(rsRegD020.getString("SERIENOTA").trim());
            mRegD020.setSUB("");
            mRegD020.setNUM_DOC(rsRegD020.getLong("NUMNOTA"));
            mRegD020.setDT_DOC(StringUtils.formatTimestamp(rsRegD020.getTimestamp("DTDOC"), "ddMMyyyy"));
            mRegD020.setDT_A_P(StringUtils.formatTimestamp(rsRegD020.getTimestamp("DHMOV"), "ddMMyyyy"));
            mRegD020.setVL_DOC(rsRegD020.getBigDecimal("VLRCTB"));
            mRegD020.setVL_DESC(rsRegD020.getBigDecimal("VLRDESCTOT"));

            // CODMODDOC 7 forces IND_FRT "2" whatever CIF_FOB holds.
            if (rsRegD020.getInt("CODMODDOC") == 7) {
                mRegD020.setIND_FRT("2");
            } else if (ComercialUtils.isFreteCIF(rsRegD020.getString("CIF_FOB"))) {
                mRegD020.setIND_FRT("0");
            } else {
                mRegD020.setIND_FRT("1");
            }

            mRegD020.setVL_SERV(rsRegD020.getBigDecimal("VLRNOTA"));
            // CST is left-padded with zeros to three characters, so "40" becomes "040".
            mRegD020.setCST(StringUtils.padl(StringUtils.trim(rsRegD020.getString("CODTRIB")), 3, '0'));
            mRegD020.setCFOP(rsRegD020.getLong("CODCFO"));
            mRegD020.setVL_BC_ICMS(rsRegD020.getBigDecimal("BASEICMS"));
            mRegD020.setALIQ_ICMS(rsRegD020.getBigDecimal("ALIQICMS"));
            mRegD020.setVL_ICMS(rsRegD020.getBigDecimal("VLRICMS"));
            mRegD020.setCOD_INF_OBS(getCodigoDaObservacao(rsRegD020.getBigDecimal("CODOBSPADRAO")));

            insereLinhaTxt(mRegD020, mRegD020.getREG());

            qtdRegD020++;
        } while (rsRegD020.next());
    }

    /**
     * This has the same cursor precondition as gravaRegistroD020: the first row is already
     * current.
     */
    private void gravaRegistroD400(ResultSet rsRegD400, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegD400Bean mRegD400 = new QueMRegD400Bean();

            mRegD400.setREG("D400");
            if ("E".equals(rsRegD400.getString("ENTSAI"))) {
                 mRegD400.setIND_OPER("0");
                 if (!"V".equalsIgnoreCase(rsRegD400.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(rsRegD400.getString("BASENUMERACAO"))) {
                     mRegD400.setIND_EMIT("1");
                 } else {
                     mRegD400.setIND_EMIT("0");
                 }
            } else {
                mRegD400.setIND_OPER("1");
                mRegD400.setIND_EMIT("0");
            }

            mRegD400.setCOD_MOD(dmTSI.getCodModDocGov(rsRegD400.getBigDecimal("CODMODDOC")));
            mRegD400.setCOD_PART(dmTSI.getCodPart(rsRegD400.getString("ORIGEM"), rsRegD400.getString("EMPPARC"), mRegD400.getIND_OPER(), mRegD400.getCOD_MOD(), rsRegD400.getBigDecimal("CODPARC")));

            if (!"".equals(mRegD400.getCOD_PART())) {
                guardaParceiro(Integer.parseInt(mRegD400.getCOD_PART()));
            }

            if ("C".equals(rsRegD400.getString("ORIGEM"))) {
                mRegD400.setCOD_SIT("02");
                mRegD400.setCOD_NAT(0L);
            } else {
                mRegD400.setCOD_SIT("00");
                mRegD400.setCOD_NAT(rsRegD400.getLong("CODTIPOPER"));
                gravaRegistro0400(queMReg0400, mRegD400.getCOD_NAT());
            }

            if (PersistenceHelper.isDatabaseOracle())
                mRegD400.setSER(rsRegD400.getString("SERIENOTA"));
            else
                mRegD400.setSER(rsRegD400.getString("SERIENOTA").trim());
            mRegD400.setSUB("");
            mRegD400.setCOD_CONS("99");
            mRegD400.setNUM_DOC(rsRegD400.getLong("NUMNOTA"));
            mRegD400.setDT_DOC(StringUtils.formatTimestamp(rsRegD400.getTimestamp("DTDOC"), "ddMMyyyy"));
            mRegD400.setDT_A_P(StringUtils.formatTimestamp(rsRegD400.getTimestamp("DHMOV"), "ddMMyyyy"));

            // ORIGEM "F" rows take both document and service values from VLRCTB, with zero
            // discount and zero extra charges. Other rows use VLRNOTA.
            if ("F".equals(rsRegD400.getString("ORIGEM"))) {
                mRegD400.setVL_DOC(rsRegD400.getBigDecimal("VLRCTB"));
                mRegD400.setVL_DESC(BigDecimal.ZERO);
                mRegD400.setVL_SERV(rsRegD400.getBigDecimal("VLRCTB"));
                mRegD400.setVL_DA(BigDecimal.ZERO);
            } else {
                mRegD400.setVL_DOC(rsRegD400.getBigDecimal("VLRNOTA"));
                // getInt truncates, so a VLRDESCTOTITEM of -0.40 reads as 0 and falls into the sum
                // branch. When the sum applies, 10.00 + 2.50 gives VL_DESC 12.50.
                if (rsRegD400.getInt("VLRDESCTOTITEM") < 0) {
                    mRegD400.setVL_DESC(rsRegD400.getBigDecimal("VLRDESCTOT"));
                } else {
                    mRegD400.setVL_DESC(BigDecimalUtil.getRounded(rsRegD400.getBigDecimal("VLRDESCTOT").add(rsRegD400.getBigDecimal("VLRDESCTOTITEM")), 2));
                }
                mRegD400.setVL_SERV(rsRegD400.getBigDecimal("VLRNOTA"));
                mRegD400.setVL_DA(rsRegD400.getBigDecimal("VLRDESPESAS"));
            }

            mRegD400.setVL_SERV_NT(BigDecimal.ZERO);
            mRegD400.setVL_TERC(BigDecimal.ZERO);
            mRegD400.setVL_BC_ICMS(rsRegD400.getBigDecimal("BASEICMS"));
            mRegD400.setVL_ICMS(rsRegD400.getBigDecimal("VLRICMS"));
            mRegD400.setCOD_INF_OBS(getCodigoDaObservacao(rsRegD400.getBigDecimal("CODOBSPADRAO")));

            insereLinhaTxt(mRegD400, mRegD400.getREG());

            qtdRegD400++;
        } while (rsRegD400.next());
    }

    // Bloco E

    private int gravaRegistroE020(SuperSintegraBean params, ResultSet resultSetRegE020, Set<String> flisMarcados) throws Exception {

        // This counts only E020 lines. E025 lines go to the qtdRegE025 field.
        int result = 0;

        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegE020Bean mRegE020 = new QueMRegE020Bean();

            String strClassifIcms;
            // rsReg0000 must already be on its row. The ICMS classification is used only for UF
            // "DF", and a partner value of "T" defers to the one on the TOP. For other states it
            // stays empty, which makes DEST_NF 1.
            if ("DF".equalsIgnoreCase(rsReg0000.getString("UF"))) {
                if ("T".equalsIgnoreCase(resultSetRegE020.getString("CLASSIFICMS_PAR"))) {
                    strClassifIcms = resultSetRegE020.getString("CLASSIFICMS_TOP");
                } else {
                    strClassifIcms = resultSetRegE020.getString("CLASSIFICMS_PAR");
                }
            } else {
                strClassifIcms = "";
            }

            mRegE020.setREG("E020");
            if ("E".equals(resultSetRegE020.getString("ENTSAI"))) {
                mRegE020.setIND_OPER("0");
                if (!"V".equalsIgnoreCase(resultSetRegE020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(resultSetRegE020.getString("BASENUMERACAO"))) {
                    mRegE020.setIND_EMIT("1");
                } else {
                    mRegE020.setIND_EMIT("0");
                }
            } else {
                mRegE020.setIND_OPER("1");
                mRegE020.setIND_EMIT("0");
            }
            mRegE020.setCOD_MOD(dmTSI.getCodModDocGov(resultSetRegE020.getBigDecimal("CODMODDOC")));
            mRegE020.setCOD_PART(dmTSI.getCodPart(resultSetRegE020.getString("ORIGEM"), resultSetRegE020.getString("EMPPARC"), mRegE020.getIND_OPER(), mRegE020.getCOD_MOD(), resultSetRegE020.getBigDecimal("CODPARC")));

            if (!"".equals(mRegE020.getCOD_PART())) {
                guardaParceiro(Integer.parseInt(mRegE020.getCOD_PART()));
            }

            if ("C".equals(resultSetRegE020.getString("ORIGEM"))) {
                mRegE020.setCOD_SIT("02");
            } else {
                mRegE020.setCOD_SIT("00");
            }

            if (PersistenceHelper.isDatabaseOracle())
                mRegE020.setSER(resultSetRegE020.getString("SERIENOTA"));
            else
                mRegE020.setSER(resultSetRegE020.getString("SERIENOTA").trim());
            mRegE020.setNUM_DOC(resultSetRegE020.getLong("NUMNOTA"));
            mRegE020.setDT_DOC(StringUtils.formatTimestamp(resultSetRegE020.getTimestamp("DTDOC"), "ddMMyyyy"));
            mRegE020.setNUM_LCTO(resultSetRegE020.getLong("NUMLANC"));
            mRegE020.setDT_E_S(StringUtils.formatTimestamp(resultSetRegE020.getTimestamp("DHMOV"), "ddMMyyyy"));
            mRegE020.setVL_CONT(resultSetRegE020.getBigDecimal("VLRCTB"));
            mRegE020.setVL_BC_ICMS(resultSetRegE020.getBigDecimal("BASEICMS"));
            mRegE020.setVL_ICMS(resultSetRegE020.getBigDecimal("VLRICMS"));
            mRegE020.setVL_ST(resultSetRegE020.getBigDecimal("VLRSUBST"));

            // Calcula o Valor do Complemento de ICMS
            double dobVL_COMPL = 0;
            // ICMS complementar Substrib. Tributária
            {
                // The complement is the positive part of ICMSRETENCAO minus VLRSUBST, for example
                // 150.00 - 120.00 = 30.00, which gives IND_COMPL "01". Zero or a negative
                // difference gives 0 and "00".
                double dobICMSRETENCAO = resultSetRegE020.getDouble("ICMSRETENCAO") - resultSetRegE020.getDouble("VLRSUBST");
                if (dobICMSRETENCAO > 0) {
                    dobVL_COMPL += dobICMSRETENCAO;
                }
            }
            if (dobVL_COMPL <= 0) {
                mRegE020.setVL_COMPL(BigDecimal.ZERO);
                mRegE020.setIND_COMPL("00");
            } else {
                // The value is computed in double and carries binary error: 0.3 - 0.1 yields
                // 0.19999999999999998. Rounding to 2 places brings it to 0.20.
                mRegE020.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobVL_COMPL), 2));
                mRegE020.setIND_COMPL("01");
            }

            mRegE020.setVL_ISNT_ICMS(resultSetRegE020.getBigDecimal("ISENTASICMS"));
            mRegE020.setVL_OUT_ICMS(resultSetRegE020.getBigDecimal("OUTRASICMS"));
            mRegE020.setVL_BC_IPI(resultSetRegE020.getBigDecimal("BASEIPI"));
            mRegE020.setVL_IPI(resultSetRegE020.getBigDecimal("VLRIPI"));
            mRegE020.setVL_ISNT_IPI(resultSetRegE020.getBigDecimal("ISENTASIPI"));
            mRegE020.setVL_OUT_IPI(resultSetRegE020.getBigDecimal("OUTRASIPI"));
            mRegE020.setCOD_INF_OBS(this.getCodigoDaObservacao(resultSetRegE020.getBigDecimal("CODOBSPADRAO")));
            // DEST_NF is 0 only for classification C or I.
            if ("C".equalsIgnoreCase(strClassifIcms) || "I".equalsIgnoreCase(strClassifIcms))
                mRegE020.setDEST_NF(BigDecimal.ZERO);
            else
                mRegE020.setDEST_NF(new BigDecimal(1));

            insereLinhaTxt(mRegE020, mRegE020.getREG());

            result++;

            // Items (E025) are written only for rows not of ORIGEM "C" and only when E025 is
            // selected. They follow their E020 line directly.
            if (!"C".equals(resultSetRegE020.getString("ORIGEM"))) {
                if (flisMarcados.contains("E025")) {
                    gravaRegistroE025(params, resultSetRegE020, mRegE020);
                }
            }

        } while (resultSetRegE020.next());

        return result;
    }

    /**
     * Writes the per-CFOP item lines of one note. qtdRegE025 is not reset here, so it accumulates
     * across every note in the run.
     */
    private void gravaRegistroE025(SuperSintegraBean params, ResultSet rsRegE020, QueMRegE020Bean mRegE020) throws Exception {
        // The raw SERIENOTA is passed here, untrimmed even on databases other than Oracle.
        ResultSet rsTotItens = abrirQueTotItens(params, rsRegE020.getInt("NUNOTA"), mRegE020.getCOD_MOD(), rsRegE020.getString("SERIENOTA"), rsRegE020.getString("TIPOIMPKIT"));
        // The first row of the totals query supplies the TEMKIT, FSTEMBUT and USOPROD flags that
        // filter the item query.
        rsTotItens.next();
        ResultSet rsRegE025 = null;
        try {

            // queRegE025 is shared by all notes, so every parameter is set again on each call.
            queRegE025.setNamedParameter("NUNOTA", rsRegE020.getBigDecimal("NUNOTA"));
            queRegE025.setNamedParameter("CODEMP", rsRegE020.getBigDecimal("CODEMP"));
            queRegE025.setNamedParameter("ORIGEM", rsRegE020.getString("ORIGEM"));
            queRegE025.setNamedParameter("TEMKIT", rsTotItens.getString("TEMKIT"));
            queRegE025.setNamedParameter("FSTEMBUT", rsTotItens.getString("FSTEMBUT"));
            queRegE025.setNamedParameter("USOPROD", rsTotItens.getString("USOPROD"));

            rsRegE025 = new ResultSetDecorator(queRegE025.executeQuery());
            while (rsRegE025.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegE025Bean queMRegE025 = new QueMRegE025Bean();
                queMRegE025.setREG("E025");
                queMRegE025.setCFOP(rsRegE025.getString("CODCFO"));
                queMRegE025.setVL_CONT_P(rsRegE025.getBigDecimal("VLRCTB"));
                queMRegE025.setVL_BC_ICMS_P(rsRegE025.getBigDecimal("BASEICMS"));
                queMRegE025.setALIQ_ICMS(rsRegE025.getBigDecimal("ALIQICMS"));
                queMRegE025.setVL_ICMS_P(rsRegE025.getBigDecimal("VLRICMS"));
                queMRegE025.setVL_ST_P(rsRegE025.getBigDecimal("VLRSUBST"));
                // Calcula o Valor do Complemento de ICMS
                double dobVL_COMPL = 0;
                // ICMS complementar Substrib. Tributária
                {
                    double dobICMSRETENCAO = rsRegE025.getDouble("ICMSRETENCAO") - rsRegE025.getDouble("VLRSUBST");
                    if (dobICMSRETENCAO > 0) {
                        dobVL_COMPL += dobICMSRETENCAO;
                    }
                }
                if (dobVL_COMPL <= 0) {
                    queMRegE025.setVL_COMPL_P(BigDecimal.ZERO);
                } else {
                    // This uses the same rule as the E020 complement: only a positive ICMSRETENCAO
                    // - VLRSUBST is kept, rounded to 2 places. E025 has no indicator field.
                    queMRegE025.setVL_COMPL_P(BigDecimalUtil.getRounded(new BigDecimal(dobVL_COMPL), 2));
                }
                queMRegE025.setVL_ISNT_ICMS_P(rsRegE025.getBigDecimal("ISENTASICMS"));
                queMRegE025.setVL_OUT_ICMS_P(rsRegE025.getBigDecimal("OUTRASICMS"));
                queMRegE025.setVL_BC_IPI_P(rsRegE025.getBigDecimal("BASEIPI"));
                queMRegE025.setVL_IPI_P(rsRegE025.getBigDecimal("VLRIPI"));
                queMRegE025.setVL_ISNT_IPI_P(rsRegE025.getBigDecimal("ISENTASIPI"));
                queMRegE025.setVL_OUT_IPI_P(rsRegE025.getBigDecimal("OUTRASIPI"));
                // CHAVE ties each item line to its note through NUNOTA.
                queMRegE025.setCHAVE(rsRegE020.getBigDecimal("NUNOTA"));

                insereLinhaTxt(queMRegE025, queMRegE025.getREG());
                qtdRegE025++;
            }

        } finally {
            PersistenceHelper.closeResultSet(rsRegE025);
            PersistenceHelper.closeResultSet(rsTotItens);
        }
    }
}
