package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Builds EFD records C130 to C190 for fiscal documents. The maps and lists in the fields keep
 * adding up across calls, and nothing shown here clears them.
 */
public class LivUEFDService {

    private boolean booCredSTEnt;
    private boolean booEMPEFDNOVOMUNDO;
    private int fintTIPTITGNRESTRB;
    // Parâmetros para as queries
    NativeSql queTGFLIS;
    NativeSql queRegC140;
    NativeSql queRegC140S;
    NativeSql queTGFDIN;

    // Outros Registros =============================
    ResultSetDecorator rs_queReg0000 = null;

    // Dados dos registros C190 =========================================
    private Map<String, CliMRegC190Bean> cliMRegC190 = null;
    // Dados dos registros C130 =========================================
    private List<QueMRegC130Bean> queMRegC130 = new ArrayList<>();
    // Dados dos registros C140 =========================================
    private List<QueMRegC140Bean> queMRegC140 = new ArrayList<>();

    // Dados dos registros C141 =========================================
    private List<QueMRegC141Bean> queMRegC141 = new ArrayList<>();
    // Dados dos registros C172 =========================================
    private Map<String, List<QueMRegC172Bean>> queMRegC172 = new TreeMap<>();
    // Dados dos registros C178 =========================================
    private Map<String, List<QueMRegC178Bean>> queMRegC178 = new TreeMap<>();

    // Outros dados ===================================================
    private boolean fbooCriouArqErro = false;
    private BufferedWriter arqErro = null;

    // Processamento do arquivo =======================================

    // Cria o registro C172 com os dados do ISSQN
    private void gravaRegistroC172(QueMRegC170Bean c170, ResultSet rs_queRegC100, ResultSetDecorator rs_query)
            throws Exception {

        // C172 is built only for non-entry documents of model 1, and only when the register is
        // marked.
        if (!"E".equals(rs_queRegC100.getString("ENTSAI"))
                && rs_queRegC100.getInt("CODMODDOC") == 1
                && registroMarcado("C172", rs_queRegC100.getString("ENTSAI"))) {

            QueMRegC130Bean c130 = null;
            // acumular ISSQN para cada nota no REGISTRO C130
            if (queMRegC130.isEmpty() && registroMarcado("C130", rs_queRegC100.getString("ENTSAI"))) {
                c130 = new QueMRegC130Bean();
            }

            ResultSetDecorator rs_queTGFLIS = null;
            try {

                queTGFLIS.setNamedParameter("NUNOTA", rs_query.getBigDecimal("NUNOTA"));
                queTGFLIS.setNamedParameter("SEQUENCIA", rs_query.getBigDecimal("SEQUENCIA"));

                rs_queTGFLIS = new ResultSetDecorator(queTGFLIS.executeQuery(), "queTGFLIS");

                List<QueMRegC172Bean> mRegC172List = new ArrayList<>();

                while (rs_queTGFLIS.next()) {

                    // The cancellation check runs once per row, so a long item list can be
                    // interrupted here.
                    BackgroundProcess.getInstance().isCanceledProcess();

                    QueMRegC172Bean c172 = new QueMRegC172Bean();
                    c172.setReg("C172");
                    c172.setVlBcIssqn(rs_queTGFLIS.getBigDecimal("BASEISS"));
                    c172.setVlIssqn(rs_queTGFLIS.getBigDecimal("VLRISS"));
                    c172.setAliqIssqn(rs_queTGFLIS.getBigDecimal("ALIQISS"));

                    c172.setChave(rs_query.getBigDecimal("NUNOTA"));
                    c172.setNumItem(c170.getNumItem());
                    c172.setNunota(c170.getNunota());
                    c172.setSequencia(c170.getSequencia());

                    mRegC172List.add(c172);

                    if (c130 != null) {
                        // A zero ISSQN moves the whole base into the non-taxed service value; a
                        // non-zero ISSQN adds the base and the tax to the ISSQN totals instead.
                        // The two totals never both receive the same row.
                        if (c172.getVlIssqn().compareTo(BigDecimal.ZERO) == 0) {
                            // Sem valor de ISSQN
                            c130.setVlServNt(c130.getVlServNt().add(rs_queTGFLIS.getBigDecimal("BASEISS")));
                        } else {
                            // Com valor de ISSQN
                            c130.setVlBcIssqn(c130.getVlBcIssqn().add(rs_queTGFLIS.getBigDecimal("BASEISS")));
                            c130.setVlIssqn(c130.getVlIssqn().add(c172.getVlIssqn()));
                        }

                        // The IRRF base follows the note's VLRIRF and not this row's ISSQN. Every
                        // row's ISS base is added whenever the note has any withheld IRRF.
                        if (rs_queRegC100.getBigDecimal("VLRIRF").compareTo(BigDecimal.ZERO) > 0) {
                            c130.setVlBcIrrf(c130.getVlBcIrrf().add(rs_queTGFLIS.getBigDecimal("BASEISS")));
                        }
                    }

                }

                // The key is "NUNOTA:SEQUENCIA", for example "1234:5". A second call for the same
                // item replaces the earlier list. An item with no TGFLIS rows still gets an empty
                // list.
                queMRegC172.put(String.valueOf(c170.getNunota()) + ':' + c170.getSequencia(), mRegC172List);
            } finally {
                JdbcUtils.closeResultSet(rs_queTGFLIS);
            }
        }
    }

    // Cria o registro do ICMS ST
    private boolean gravaRegistroC176(LivUEFDBean parametro, ResultSetDecorator rs_queRegC170, long codCFO,
                                      ResultSet rs_queRegC100, QueMRegC170Bean c170, String indEmit) throws Exception {
        boolean gravou = false;

        // The company's state from register 0000 decides which C176 routine runs. Only "MG" takes
        // the special one.
        if ("MG".equals(rs_queReg0000.getString("UF"))) {
            gravou = gravaRegistroC176MG(parametro, rs_queRegC170, codCFO, rs_queRegC100, c170, indEmit);
        } else {
            gravou = gravaRegistroC176OutrasUFs(parametro, rs_queRegC170, codCFO, rs_queRegC100, c170, indEmit);
        }

        // When either option is set, the method reports success even though the state-specific
        // routine wrote nothing.
        if (!gravou && (parametro.isUseJBSoft() || parametro.isGerarC170ParaNFEEmissaoPropria())) {
            gravou = true;
        }
        return gravou;
    }

    // Cria o registro C178 com os dados do IPI Por Unidade
    private void gravaRegistroC178(QueMRegC170Bean c170, ResultSetDecorator rs_queRegC170, ResultSet rs_queRegC100)
            throws Exception {

        if (!"E".equals(rs_queRegC100.getString("ENTSAI"))
                && registroMarcado("C178", rs_queRegC100.getString("ENTSAI"))) {
            List<QueMRegC178Bean> mRegC178List = new ArrayList<>();
            // booEMPEFDNOVOMUNDO chooses which IPI column decides whether C178 is written.
            BigDecimal vlrIPI = booEMPEFDNOVOMUNDO ? rs_queRegC170.getBigDecimal("VLRIPI") : rs_queRegC170.getBigDecimal("VLRIPI_LIV");
            // C178 is written only when both IPI and the per-unit amount are non-zero.
            if (vlrIPI.compareTo(BigDecimal.ZERO) != 0
                    && rs_queRegC170.getBigDecimal("VLRPAUTA").compareTo(BigDecimal.ZERO) != 0) {

                QueMRegC178Bean c178 = new QueMRegC178Bean();
                c178.setReg("C178");
                c178.setClEnq("");
                c178.setVlUnid(rs_queRegC170.getBigDecimal("VLRPAUTA"));
                // The standard quantity is kept as text with 3 decimals.
                c178.setQuantPad(PersistenceHelper.formatBigDecimal(rs_queRegC170.getBigDecimal("QTDNEG"), 3));
                c178.setCodProd(rs_queRegC170.getLong("CODPROD"));
                c178.setSequencia(rs_queRegC170.getLong("SEQUENCIA"));

                mRegC178List.add(c178);

                // The key is the item number alone. Later calls with the same item number append
                // to the same list instead of replacing it.
                String key = String.valueOf(c170.getNumItem());

                if (queMRegC178.containsKey(key)) {
                    List<QueMRegC178Bean> mRegC178Orig = queMRegC178.get(key);
                    mRegC178Orig.addAll(mRegC178List);
                } else {
                    queMRegC178.put(key, mRegC178List);
                }
            }

        }
    }

    // Gravação da detalhe C190 - Registro analítico do movimento
    private void gravaRegistroC190(LivUEFDBean parametro, ResultSet rs_queRegC100, QueMRegC170Bean mRegC170,
                                   BigDecimal VlrOpr, BigDecimal VlrRedBase, long CodObs) throws Exception {
        /*C190|CódigoSituaçãoTributária|CFOP|AlíquotaICMS|ValorOperação|BaseCálculoICMS|ValorICMS|
                BaseCálculoICMSRetido|ValorICMSRetido|ReduçãoBaseICMS|ValorIPI|Código da Observação*/
        if (!registroMarcado("C190", rs_queRegC100.getString("ENTSAI"))) {
            return;
        }

        String strUF;
        // The partner state is the origin for entries ("E") and the destination for everything
        // else.
        if ("E".equals(rs_queRegC100.getString("ENTSAI"))) {
            strUF = rs_queRegC100.getString("UFORIGEM");
        } else {
            strUF = rs_queRegC100.getString("UFDESTINO");
        }

        // Entries are grouped by CST, CFOP and rate joined into one key. Items with equal values
        // add into one C190 line.
        if (cliMRegC190.containsKey(mRegC170.getCstIcms() + mRegC170.getCfop() + mRegC170.getAliqIcms())) {
            CliMRegC190Bean c190 = cliMRegC190.get(mRegC170.getCstIcms() + mRegC170.getCfop() + mRegC170.getAliqIcms());
            c190.setVlOpr(c190.getVlOpr().add(VlrOpr));
            c190.setVlBcIcms(c190.getVlBcIcms().add(mRegC170.getVlBcIcms()));
            c190.setVlIcms(c190.getVlIcms().add(mRegC170.getVlIcms()));

            if (booCredSTEnt || !"EX".equals(strUF)) {
                c190.setVlBcIcmsSt(c190.getVlBcIcmsSt().add(mRegC170.getVlBcIcmsSt()));
                c190.setVlIcmsSt(c190.getVlIcmsSt().add(mRegC170.getVlIcmsSt()));
            }

            c190.setVlRedBc(c190.getVlRedBc().add(VlrRedBase));
            c190.setVlIpi(c190.getVlIpi().add(mRegC170.getVlIpi()));
        } else {
            CliMRegC190Bean c190 = new CliMRegC190Bean();
            // The observation code column is shown only from file version 2 on.
            c190.setCodobsVisible(parametro.getVersaoArquivo() >= 2);
            c190.setReg("C190");
            c190.setCstIcms(mRegC170.getCstIcms());
            c190.setCfopComp(mRegC170.getCfopComp());
            c190.setCfop(mRegC170.getCfop());
            c190.setAliqIcms(mRegC170.getAliqIcms());
            c190.setVlOpr(VlrOpr);
            c190.setVlBcIcms(mRegC170.getVlBcIcms());
            c190.setVlIcms(mRegC170.getVlIcms());

            // ICMS ST is zeroed for a foreign ("EX") partner unless booCredSTEnt is set. Line 194
            // applies the same rule when adding to an existing entry.
            if (!booCredSTEnt && "EX".equals(strUF)) {
                c190.setVlBcIcmsSt(BigDecimal.ZERO);
                c190.setVlIcmsSt(BigDecimal.ZERO);
            } else {
                c190.setVlBcIcmsSt(mRegC170.getVlBcIcmsSt());
                c190.setVlIcmsSt(mRegC170.getVlIcmsSt());
            }

            c190.setVlRedBc(VlrRedBase);
            c190.setVlIpi(mRegC170.getVlIpi());

            cliMRegC190.put(mRegC170.getCstIcms() + mRegC170.getCfop() + mRegC170.getAliqIcms(), c190);
        }

        // This runs for every item that reaches here, whether it created a C190 entry or added to
        // one.
        guardarICMSST(strUF, rs_queRegC100.getTimestamp("DHMOV"), mRegC170.getCfopComp(), mRegC170.getVlIcmsSt());
    }

    // Identifica os valores de PIS e COFINS
    private void getValoresPisCofins(LivUEFDBean parametro, BigDecimal NUNota, BigDecimal Sequencia, String EntSai, String Tipmov, QueMRegC170Bean c170, Boolean formatFields)
            throws Exception {

        BigDecimal aliqPisPAux = BigDecimal.ZERO;
        BigDecimal aliqCofinsPAux = BigDecimal.ZERO;

        // Every PIS/COFINS field is reset first, so an item with no TGFDIN rows still gets zero or
        // empty values.
        c170.setCstPis("");
        c170.setVlPis(BigDecimal.ZERO);
        c170.setVlBcPis(BigDecimal.ZERO);
        c170.setAliqPisP(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqPisV(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqPisVal(BigDecimal.ZERO);

        c170.setCstCofins("");
        c170.setVlCofins(BigDecimal.ZERO);
        c170.setVlBcCofins(BigDecimal.ZERO);
        c170.setAliqCofinsP(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqCofinsV(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqCofinsVal(BigDecimal.ZERO);

        // When PIS/COFINS values are not to be generated, rates become empty strings and numeric
        // fields are flagged to print empty instead of zero.
        if (!parametro.isGerarValoresPISCOFINSEFD()) {
            c170.setVLBCPISEmptyWithZero(true);
            c170.setQUANT_BC_PISEmptyWithZero(true);
            c170.setVLPISEmptyWithZero(true);
            c170.setVLBCCOFINSEmptyWithZero(true);
            c170.setQUANTBCCOFINSEmptyWithZero(true);
            c170.setVLCOFINSEmptyWithZero(true);
            c170.setALIQPISVALEmptyWithZero(true);
            c170.setALIQCOFINSVALValEmptyWithZero(true);
            c170.setAliqCofinsV("");
            c170.setAliqCofinsP("");
            c170.setAliqPisV("");
            c170.setAliqPisP("");
        }

        queTGFDIN.setNamedParameter("NUNOTA", NUNota);
        queTGFDIN.setNamedParameter("SEQUENCIA", Sequencia);

        ResultSetDecorator rs_queTGFDIN = new ResultSetDecorator(queTGFDIN.executeQuery());

        try {
            while (rs_queTGFDIN.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // Rows with CODIMP 6 fill the PIS fields and rows with CODIMP 7 fill the COFINS
                // fields. Other codes are ignored.
                if (rs_queTGFDIN.getInt("CODIMP") == 6) {
                    if (c170.getCstPis() != null) {
                        // The CST is padded to 2 digits with leading zeros. Each row overwrites
                        // it, so the last row's CST is kept.
                        c170.setCstPis(StringUtils.padl(rs_queTGFDIN.getString("CST"), 2, '0'));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setCstPis("");
                        }
                    }

                    if (c170.getVlPis() != null) {
                        // Tax value and base accumulate over all rows of the same tax. Each
                        // partial sum is passed through getVlrPisCofins.
                        c170.setVlPis(getVlrPisCofins(parametro, c170.getVlPis().add(rs_queTGFDIN.getBigDecimal("VALORIMPOSTO"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLPISEmptyWithZero(true);
                        }
                    }

                    if (c170.getVlBcPis() != null) {
                        c170.setVlBcPis(getVlrPisCofins(parametro, c170.getVlBcPis().add(rs_queTGFDIN.getBigDecimal("BASERED"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLBCPISEmptyWithZero(true);
                        }
                    }

                    // Per-unit rates ("V") keep the highest one seen. The numeric copy in
                    // AliqPisVal is what later rows compare against.
                    if ("V".equals(rs_queTGFDIN.getString("PERCVLR"))) {
                        if (
                                c170.getAliqPisV() != null &&
                                        rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(c170.getAliqPisVal()) > 0
                        ) {
                            c170.setAliqPisV(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));
                            c170.setAliqPisVal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqPisV("");
                            }
                        }
                    } else {
                        if (c170.getAliqPisP() != null && rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(aliqPisPAux) > 0) {
                            c170.setAliqPisP(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqPisP("");
                            }
                        }
                    }
                } else if (rs_queTGFDIN.getInt("CODIMP") == 7) {
                    if (c170.getCstCofins() != null) {
                        c170.setCstCofins(StringUtils.padl(rs_queTGFDIN.getString("CST"), 2, '0'));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setCstCofins("");
                        }
                    }

                    if (c170.getVlCofins() != null) {
                        c170.setVlCofins(getVlrPisCofins(parametro, c170.getVlCofins().add(rs_queTGFDIN.getBigDecimal("VALORIMPOSTO"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLCOFINSEmptyWithZero(true);
                        }
                    }


                    if (c170.getVlBcCofins() != null) {
                        c170.setVlBcCofins(getVlrPisCofins(parametro, c170.getVlBcCofins().add(rs_queTGFDIN.getBigDecimal("BASERED"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLBCCOFINSEmptyWithZero(true);
                        }
                    }

                    if ("V".equals(rs_queTGFDIN.getString("PERCVLR"))) {
                        if (
                                c170.getAliqCofinsV() != null &&
                                        rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(c170.getAliqCofinsVal()) > 0
                        ) {
                            c170.setAliqCofinsV(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));
                            c170.setAliqCofinsVal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqCofinsV("");
                            }
                        }
                    } else {
                        if (c170.getAliqCofinsP() != null && rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(aliqCofinsPAux) > 0) {
                            c170.setAliqCofinsP(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqCofinsP("");
                            }
                        }
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTGFDIN);
        }
    }

    private void gravarErro(LivUEFDBean param, BigDecimal nuNota, BigDecimal sequencia, String origem, String registro, String mensagem)
            throws Exception {
        // The error file and its header are created only on the first error. Later errors are
        // appended to the same writer.
        if (!fbooCriouArqErro) {
            arqErro = rewrite(param.getFileError());

            writeln(arqErro, "EFD - Erros encontrados na geração do arquivo");
            writeln(arqErro, "=============================================");
            writeln(arqErro, "");

            fbooCriouArqErro = true;
        }

        StringBuilder strAux = new StringBuilder();

        // registro and origem must not be null, because they are trimmed. Blank values are left
        // out of the line.
        if (registro.trim().length() > 0) {
            strAux.append("REGISTRO: ");
            strAux.append(registro);
        }

        // BigDecimal.equals compares scale as well, so only a zero with scale 0 is left out. A
        // value like 0.00 is still printed.
        if (!BigDecimal.ZERO.equals(nuNota)) {
            strAux.append("    NUNOTA: ");
            strAux.append(nuNota.toString());
        }

        if (!BigDecimal.ZERO.equals(sequencia)) {
            strAux.append("    SEQUENCIA: ");
            strAux.append(sequencia.toString());
        }

        if (origem.trim().length() > 0) {
            strAux.append("    ORIGEM: ");
            strAux.append(origem);
        }

        // A line looks like "REGISTRO: C170    NUNOTA: 10    MENSAGEM: ...".
        strAux.append("    MENSAGEM: ");
        strAux.append(mensagem);

        writeln(arqErro, strAux.toString());
    }

    private void gravaRegistroC140(LivUEFDBean parametro, ResultSet rs_queRegC100, QueMRegC100Bean c100, List<QueMRegC140Bean> queMRegC140,
                                   List<QueMRegC141Bean> queMRegC141)
            throws Exception {

        int ind_tit = 0;
        MutableInt qtd_Parc = new MutableInt();
        StringBuilder desc_tit = new StringBuilder();
        MutableDouble vlr_tit = new MutableDouble();

        if (rs_queRegC100.getInt("CODMODDOC") != 1) {
            return;
        }

        //Não considera o subtipo de venda 1
        if ("1".equals(rs_queRegC100.getString("SUBTIPOVENDA"))) {
            return;
        }

        //Só gera se o registro C140 estiver marcado
        if (!registroMarcado("C140", rs_queRegC100.getString("ENTSAI"))) {
            return;
        }

        ResultSetDecorator dataSet = null;

        try {
            // Exits find their titles by NUNOTA. Entries are matched by partner, number, series
            // and negotiation date instead.
            if ("S".equalsIgnoreCase(rs_queRegC100.getString("ENTSAI"))) {
                queRegC140S.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                queRegC140S.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
                queRegC140S.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
                queRegC140S.setNamedParameter("TIPTITGNRESTRB", fintTIPTITGNRESTRB);

                dataSet = new ResultSetDecorator(queRegC140S.executeQuery(), "queRegC140S");
            } else {
                queRegC140.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                queRegC140.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
                queRegC140.setNamedParameter("NUMNOTA", rs_queRegC100.getBigDecimal("NUMNOTA"));
                queRegC140.setNamedParameter("SERIENOTA", rs_queRegC100.getString("SERIENOTA"));
                queRegC140.setNamedParameter("DTNEG", rs_queRegC100.getTimestamp("DTNEG"));
                queRegC140.setNamedParameter("TIPTITGNRESTRB", fintTIPTITGNRESTRB);

                dataSet = new ResultSetDecorator(queRegC140.executeQuery(), "queRegC140");
            }

            if (dataSet.next()) {
                Set<String> lisDesc = new TreeSet<>();

                do {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    lisDesc.add(dataSet.getString("DESCRTIPTIT"));

                    ind_tit = dataSet.getInt("INDTIT");
                }
                while (dataSet.next());

                // More than one distinct description overrides the INDTIT read from the rows with
                // 99. With a single description, the INDTIT of the last row read is kept.
                if (lisDesc.size() > 1) {
                    ind_tit = 99;
                }

                if (lisDesc.size() >= 1) {
                    desc_tit.append(lisDesc.iterator().next());
                } else {
                    desc_tit.append("");
                }

                // With 99, the descriptions are joined in sorted order. For example {"BOLETO",
                // "DUPLICATA"} gives "BOLETO/DUPLICATA". The first one is skipped here because
                // line 475 already appended it.
                Iterator<String> iListDesc = lisDesc.iterator();
                if (ind_tit == 99) {
                    iListDesc.next();
                    while (iListDesc.hasNext()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        desc_tit.append('/' + iListDesc.next());
                    }
                }

                qtd_Parc.setValue(0);
                vlr_tit.setValue(0.0);

                // gravaRegistroC141 fills qtd_Parc and vlr_tit through the mutable holders. It
                // must run before the C140 bean is built, or the count and value stay at the zeros
                // set just above.
                gravaRegistroC141(parametro, qtd_Parc, vlr_tit, rs_queRegC100, queMRegC141);

                QueMRegC140Bean c140 = new QueMRegC140Bean();
                c140.setReg("C140");
                c140.setIndEmit(c100.getIndEmit());
                c140.setIndTit(StringUtils.stringZero(Integer.valueOf(ind_tit), 2));
                c140.setDescTit(desc_tit.toString().trim());
                // The note number is zero-padded to 9 digits, so 1234 becomes "000001234". The
                // title indicator is padded to 2 digits, so 1 becomes "01".
                c140.setNumTit(StringUtils.stringZero(Integer.valueOf(rs_queRegC100.getInt("NUMNOTA")), 9));
                c140.setQtdParc(qtd_Parc.intValue());
                // The title value is summed as a double by C141 and converted back here, so it
                // carries double rounding.
                c140.setVlTit(BigDecimal.valueOf(vlr_tit.doubleValue()));

                queMRegC140.add(c140);
            }
        } finally {
            JdbcUtils.closeResultSet(dataSet);
        }
    }

}
