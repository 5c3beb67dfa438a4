package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LivUEFDService {

    private String fTipoAj;
    private boolean fbooST;
    private int fintChaveC195;
    private int qtdRegC101 = 0;
    private int qtdRegC110 = 0;
    private int qtdRegC111 = 0;
    private int qtdRegC112 = 0;
    private int qtdRegC113 = 0;
    private int qtdRegC114 = 0;
    private int qtdRegC115 = 0;
    private int qtdRegC116 = 0;

    private int qtdRegC120 = 0;

    private int qtdRegC130 = 0;
    private int qtdRegC140 = 0;
    private int qtdRegC141 = 0;

    private int qtdRegC160 = 0;
    private int qtdRegC170 = 0;
    private int qtdRegC172 = 0;
    private int qtdRegC173 = 0;
    private int qtdRegC176 = 0;
    private int qtdRegC178 = 0;

    private int qtdRegC190 = 0;
    private int qtdRegC195 = 0;
    private int qtdRegC197 = 0;

    private int qtdRegD197 = 0;

    private int countReward = 0;

    /**
     * Running E110 totals built from non-ST C197 adjustments in gravaRegistroC195, by the type
     * that decompoeCodAj gives. They only grow.
     */
    private BigDecimal valortotalc197E110vlAjCreditos = BigDecimal.ZERO;
    private BigDecimal valortotalc197E110debEsp = BigDecimal.ZERO;
    private BigDecimal valortotalc197E110vlTotDed = BigDecimal.ZERO;
    private BigDecimal valortotalc197E110vlAjDebitos = BigDecimal.ZERO;

    /**
     * The ST equivalents, which feed E210 totals for codes with '1' at index 3.
     */
    private BigDecimal valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO;
    private BigDecimal valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO;
    private BigDecimal valortotalc197E210vlDeducoesSt = BigDecimal.ZERO;
    private BigDecimal valortotalc197E210debEspSt = BigDecimal.ZERO;

    private List<BigDecimal> cliTOP0400 = null;
    private Map<String, CliMRegC190Bean> cliMRegC190 = null;

    private BigDecimal[] fValorTotalC197_1920VlTotTransfDebitosOA = new BigDecimal[8];
    private BigDecimal[] fValorTotalC197_1920VlTotTransfCreditosOA = new BigDecimal[8];
    private BigDecimal[] fValorTotalC197_1920VlTotDed = new BigDecimal[8];
    private BigDecimal[] fValorTotalC197_1920DebEspOA = new BigDecimal[8];

    private List<Integer> lisIndApurIcms = new ArrayList<>();
    private List<QueMRegC100Bean> queMRegC100 = new ArrayList<>();
    private List<QueMRegC101Bean> queMRegC101 = new ArrayList<>();
    private Map<String, QueMRegC110Bean> queMRegC110 = new TreeMap<>();
    private Map<String, QueMRegC111Bean> queMRegC111 = new TreeMap<>();
    private List<QueMRegC112Bean> queMRegC112 = new ArrayList<>();
    private List<QueMRegC113Bean> queMRegC113 = new ArrayList<>();
    private List<QueMRegC114Bean> queMRegC114 = new ArrayList<>();
    private List<QueMRegC115Bean> queMRegC115 = new ArrayList<>();
    private List<QueMRegC116Bean> queMRegC116 = new ArrayList<>();
    private List<QueMRegC130Bean> queMRegC130 = new ArrayList<>();
    private List<QueMRegC140Bean> queMRegC140 = new ArrayList<>();
    private List<QueMRegC141Bean> queMRegC141 = new ArrayList<>();
    private List<QueMRegC160Bean> queMRegC160 = new ArrayList<>();
    private List<QueMRegC170Bean> queMRegC170 = new ArrayList<>();
    private Map<String, List<QueMRegC172Bean>> queMRegC172 = new TreeMap<>();
    private Map<String, List<QueMRegC173Bean>> queMRegC173 = new TreeMap<>();
    private Map<String, List<QueMRegC176Bean>> queMRegC176 = new TreeMap<>();
    private Map<String, List<QueMRegC178Bean>> queMRegC178 = new TreeMap<>();
    private List<QueMRegC195Bean> queMRegC195 = new ArrayList<>();
    private Map<Integer, List<QueMRegC197Bean>> queMRegC197 = new HashMap<>();

    private List<QueMRegC120Bean> queMRegC120 = new ArrayList<>();



    JdbcWrapper jdbc;


    /**
     * Values of the C100 being processed. In the code shown, codEmp and origem are bound into
     * queTGFAJD, entSai is passed to registroMarcado, and origem "E" enables item codes in C197.
     */
    private static class AntRegC100 {
        int codParc = 0;
        int numNota = 0;
        String serieNota;
        String entSai;
        String origem;
        Timestamp DhMov;
        BigDecimal nuNota = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
    }

    /**
     * Adds a C101 only when file version is 9 or higher, C101 is marked, the model is 55, and at
     * least one of the DIFAL sender, DIFAL destination or FCP values is greater than zero. All
     * three values are copied even when some are zero.
     */
    private void gravaRegistroC101(ResultSetDecorator rs_queRegC100, LivUEFDBean parametro) throws SQLException {
        // Gravado apenas para NF-e (modelo 55) com valores de DIFAL ou FCP
        if (parametro.getVersaoArquivo() >= 9 && registroMarcado("C101", "")) {
            if (rs_queRegC100.getInt("CODMODDOC") == 55) {
                if ((rs_queRegC100.getBigDecimal("VLRICMSDIFALREM").compareTo(BigDecimal.ZERO) > 0)
                        || (rs_queRegC100.getBigDecimal("VLRICMSDIFALDEST").compareTo(BigDecimal.ZERO) > 0)
                        || (rs_queRegC100.getBigDecimal("VLRICMSFCP").compareTo(BigDecimal.ZERO) > 0)) {
                    QueMRegC101Bean c101 = new QueMRegC101Bean();
                    c101.setReg("C101");
                    c101.setVlFcpUfDest(rs_queRegC100.getBigDecimal("VLRICMSFCP"));
                    c101.setVlIcmsUfDest(rs_queRegC100.getBigDecimal("VLRICMSDIFALDEST"));
                    c101.setVlIcmsUfRem(rs_queRegC100.getBigDecimal("VLRICMSDIFALREM"));
                    queMRegC101.add(c101);
                }
            }
        }
    }

    /**
     * Advances the cursor and counts every row read in countReward. End of data does not change
     * the count.
     */
    private boolean next(ResultSet resultSet) throws SQLException {
        if (resultSet.next()) {
            this.countReward++;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Writes each C100 and then its child registers in file order: C101, C110 (with C111 to C116),
     * C120, C130, C140 (with C141), C160, C170 (with C172 to C178), C190, C195 (with C197). Each
     * child comes from the shared field list, and that list is emitted in full after every C100
     * line. The return value counts only C100 lines. Child counts build up in the qtdReg fields.
     */
    private int geraRegistroC100(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegC100Bean c100 : queMRegC100) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, c100, c100.getReg());
            result++;

            //Item C101
            qtdRegC101 += geraRegistroComum(parametro, "C101", queMRegC101);

            //Item C110
            qtdRegC110 += geraRegistroC110(parametro);

            //Item C120
            qtdRegC120 += geraRegistroComum(parametro, "C120", queMRegC120);

            //Item C130
            qtdRegC130 += geraRegistroComum(parametro, "C130", queMRegC130);

            //Item C140
            qtdRegC140 += geraRegistroC140(parametro);

            //Item C160
            qtdRegC160 += geraRegistroComum(parametro, "C160", queMRegC160);

            //Item C170
            qtdRegC170 += geraRegistroC170(parametro);

            //item C190
            qtdRegC190 += geraRegistroComum(parametro, "C190", cliMRegC190);

            //Item C195 e 197
            qtdRegC195 += geraRegistroC195(parametro, "C195");

        }

        return result;
    }

    /**
     * registro decides whether the children are counted as C197 or D197. Any other value writes
     * only the C195 lines. The C197/D197 list for a C195 is found by its chave.
     */
    private int geraRegistroC195(LivUEFDBean parametro, String registro) throws Exception {
        int result = 0;

        for (QueMRegC195Bean c195 : queMRegC195) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, c195, c195.getReg());
            result++;

            List<QueMRegC197Bean> _queMRegC197 = queMRegC197.get(c195.getChave().intValue());

            if ("C195".equals(registro)) {
                qtdRegC197 += geraRegistroComum(parametro, "C197", _queMRegC197);
            } else {
                if ("D195".equals(registro)) {
                    qtdRegD197 += geraRegistroComum(parametro, "D197", _queMRegC197);
                }
            }
        }

        return result;
    }

    private int geraRegistroC170(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegC170Bean mRegC170 : queMRegC170) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, mRegC170, mRegC170.getReg());
            result++;

            if ("S".equals(mRegC170.getUsoprod())) {
                // C172 lines are written only for items with usoprod "S", looked up by
                // "nunota:sequencia".
                List<QueMRegC172Bean> _mRegC172 = queMRegC172.get(String.valueOf(mRegC170.getNunota()) + ":" + String.valueOf(mRegC170.getSequencia()));
                if (_mRegC172 != null) {
                    for (QueMRegC172Bean mRegC172 : _mRegC172) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        qtdRegC172++;
                        insereLinhaTXT(parametro, mRegC172, mRegC172.getReg());
                    }
                }
            }


            // C173 is looked up by "nunota-numItem", with a hyphen rather than the colon used for
            // C172.
            List<QueMRegC173Bean> _mRegC173 = queMRegC173.get(String.valueOf(mRegC170.getNunota()) + "-" + String.valueOf(mRegC170.getNumItem()));
            if (_mRegC173 != null) {
                for (QueMRegC173Bean mRegC173 : _mRegC173) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    qtdRegC173++;
                    insereLinhaTXT(parametro, mRegC173, mRegC173.getReg());
                }
            }

            // C176 and C178 are looked up by item number alone, without the note number. Each C176
            // also records its partner through guardarParceiro.
            List<QueMRegC176Bean> _mRegC176 = queMRegC176.get(String.valueOf(mRegC170.getNumItem()));

            if (_mRegC176 != null) {
                for (QueMRegC176Bean mRegC176 : _mRegC176) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    guardarParceiro(mRegC176.getCodParc(), "C176");
                    qtdRegC176++;
                    insereLinhaTXT(parametro, mRegC176, mRegC176.getReg());
                }
            }

            List<QueMRegC178Bean> _mRegC178 = queMRegC178.get(String.valueOf(mRegC170.getNumItem()));
            if (_mRegC178 != null) {
                for (QueMRegC178Bean mRegC178 : _mRegC178) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    qtdRegC178++;
                    insereLinhaTXT(parametro, mRegC178, mRegC178.getReg());
                }
            }


        }

        return result;
    }

    private int geraRegistroC140(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegC140Bean c140 : queMRegC140) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, c140, c140.getReg());
            result++;

            qtdRegC141 += geraRegistroComum(parametro, "C141", queMRegC141);
        }

        return result;
    }

    private int geraRegistroC110(LivUEFDBean parametro) throws Exception {
        int result = 0;

        // Item C110
        for (Map.Entry<String, QueMRegC110Bean> queMRegC110Map : queMRegC110.entrySet()) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTXT(parametro, queMRegC110Map.getValue(), queMRegC110Map.getValue().getReg());
            result++;

            //Item 111
            qtdRegC111 += geraRegistroComum(parametro, "C111", queMRegC111);

            //Item 112
            qtdRegC112 += geraRegistroComum(parametro, "C112", queMRegC112);

            //Item C113
            qtdRegC113 += geraRegistroComum(parametro, "C113", queMRegC113);

            //Item C114
            qtdRegC114 += geraRegistroComum(parametro, "C114", queMRegC114);

            //Item C115
            qtdRegC115 += geraRegistroComum(parametro, "C115", queMRegC115);

            //Item C116
            qtdRegC116 += geraRegistroComum(parametro, "C116", queMRegC116);

        }

        return result;
    }

    /**
     * Null and zero are ignored. cliTOP0400 starts out null and must be assigned before this is
     * called. Duplicates are found with BigDecimal.equals, so the same value with a different
     * scale (1 and 1.0) is stored twice.
     */
    private void guardarTOP(BigDecimal codTipOper) {
        if (codTipOper != null) {
            if (codTipOper.compareTo(BigDecimal.ZERO) == 0) return;

            if (!cliTOP0400.contains(codTipOper))
                cliTOP0400.add(codTipOper);
        }
    }


    private void gravaRegistroC190_DoFrete(BigDecimal NuNota) {

    }

    private void gravaRegistroC195(String registro, Collection<BigDecimal> notas, AntRegC100 antRegC100,
                                   ResultSetDecorator rs_queReg0000, List<QueMRegC195Bean> queMRegC195,
                                   Map<Integer, List<QueMRegC197Bean>> queMRegC197) throws Exception {
        int intCodObsPadraoAnt = 0;
        QueMRegC195Bean mRegC195;
        ResultSetDecorator rs_queTGFAJD = null;
        NativeSql queTGFAJD = null;
        String strCODAJ;
        String strCompObsPadrao;

        // Returns before the query is built, so when the register is not marked nothing is opened
        // and nothing needs closing.
        if (!registroMarcado(registro, antRegC100.entSai)) return;

        queTGFAJD = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queTGFAJD.sql");
        // Must stay scrollable because the loop below calls beforeFirst after peeking at the first
        // row.
        queTGFAJD.setScrollableResult(true);
        // Only the tag for the database in use is removed from queTGFAJD.sql.
        if (PersistenceHelper.isDatabaseOracle()) {
            queTGFAJD.removeSQLComment("ORACLE");
        } else {
            queTGFAJD.removeSQLComment("SQL_SERVER");
        }

        // ${NOTAS} is replaced with an IN clause on AJD.NUNOTA before the named parameters are
        // bound.
        StringUtils.replaceString("${NOTAS}", SQLUtils.buildINClauseByValues("AJD.NUNOTA", notas),
                queTGFAJD.getSqlBuf(), true);
        queTGFAJD.setNamedParameter("CODEMP", antRegC100.codEmp);
        queTGFAJD.setNamedParameter("ORIGEM", antRegC100.origem);

        rs_queTGFAJD = new ResultSetDecorator(queTGFAJD.executeQuery(), "queTGFAJD");


        try {
            if (rs_queTGFAJD.next()) {
                intCodObsPadraoAnt = rs_queTGFAJD.getInt("CODOBSPADRAO");
                strCompObsPadrao = rs_queTGFAJD.getString("COMPOBSPADRAO");

                mRegC195 = iniciarQuebra(registro, intCodObsPadraoAnt, strCompObsPadrao, queMRegC195);
                List<QueMRegC197Bean> _queMRegC197 = queMRegC197.get(mRegC195.getChave().intValue());
                if (_queMRegC197 == null) {
                    _queMRegC197 = new ArrayList<>();
                    queMRegC197.put(mRegC195.getChave().intValue(), _queMRegC197);
                }

                // The first row is read only to seed the first group, so the cursor is rewound and
                // the loop starts again from that row. This needs the scrollable result set set
                // above.
                rs_queTGFAJD.beforeFirst();

                boolean eof = !rs_queTGFAJD.next();
                while (!eof) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // Rows are grouped only while they are adjacent. If a pair shows up again
                    // after a different pair, iniciarQuebra is called again for it.
                    if (intCodObsPadraoAnt == rs_queTGFAJD.getInt("CODOBSPADRAO") &&
                            strCompObsPadrao.equals(rs_queTGFAJD.getString("COMPOBSPADRAO"))) {

                        // Adjustments with CODAJUSTE "00000000" are skipped: no C197 is written
                        // and no total changes, but the cursor still advances.
                        if ("00000000".equals(rs_queTGFAJD.getString("CODAJUSTE"))) {
                            eof = !rs_queTGFAJD.next();
                            continue;
                        }
                        QueMRegC197Bean c197 = new QueMRegC197Bean();

                        if ("C195".equals(registro))
                            c197.setReg("C197");
                        else {
                            if ("D195".equals(registro)) {
                                c197.setReg("D197");
                            }
                        }

                        // The adjustment code is the UF from the 0000 query followed by CODAJUSTE.
                        // decompoeCodAj and the block below read its third and fourth characters
                        // (indexes 2 and 3) from this combined string.
                        strCODAJ = rs_queReg0000.getString("UF") + rs_queTGFAJD.getString("CODAJUSTE");
                        c197.setCodAj(strCODAJ);

                        // Line feeds are removed from the complement text before it goes into the
                        // C197.
                        c197.setDescr_compl_aj(retirarLineFeed(rs_queTGFAJD.getString("COMPAJUSTE")));

                        // An item code is filled only for origem "E" with a non-zero CODPROD. That
                        // product is also recorded through guardarProduto. Every other case writes
                        // an empty code.
                        if ("E".equals(antRegC100.origem)) {
                            if (rs_queTGFAJD.getInt("CODPROD") != 0) {
                                c197.setCodItem(getCodigoProduto(rs_queTGFAJD.getString("PRODUTONFE"), rs_queTGFAJD.getInt("CODPROD")));
                                guardarProduto(rs_queTGFAJD.getInt("CODPROD"), c197.getCodItem(), "", "", 0);
                            } else {
                                c197.setCodItem("");   //Limpa Prod.
                            }
                        } else {
                            c197.setCodItem("");   //Limpa Prod.
                        }

                        c197.setVlBcIcms(rs_queTGFAJD.getBigDecimal("BASEICMS"));
                        c197.setAliqIcms(rs_queTGFAJD.getBigDecimal("ALIQICMS"));
                        c197.setVlIcms(rs_queTGFAJD.getBigDecimal("VLRICMS"));
                        c197.setVlOutros(rs_queTGFAJD.getBigDecimal("VLROUTROS"));
                        // The C197 keeps the current fintChaveC195, while the list it goes into is
                        // looked up by the C195 bean's chave.
                        c197.setChave(new BigDecimal(fintChaveC195));

                        _queMRegC197.add(c197);

                        decompoeCodAj(strCODAJ);
                        // An empty fTipoAj means the code matched no rule, so the E110/E210 totals
                        // are left alone. The per-indicator block below still runs.
                        if (!"".equals(fTipoAj)) {
                            if (fbooST) {
                                if ("DEB".equals(fTipoAj)) {
                                    valortotalc197E210vlAjDebitosSt = valortotalc197E210vlAjDebitosSt.add(c197.getVlIcms());
                                } else if ("CRED".equals(fTipoAj)) {
                                    valortotalc197E210vlAjCreditosSt = valortotalc197E210vlAjCreditosSt.add(c197.getVlIcms());
                                } else if ("DED".equals(fTipoAj)) {
                                    valortotalc197E210vlDeducoesSt = valortotalc197E210vlDeducoesSt.add(c197.getVlIcms());
                                } else if ("ESP".equals(fTipoAj)) {
                                    valortotalc197E210debEspSt = valortotalc197E210debEspSt.add(c197.getVlIcms());
                                }
                            } else if ("DEB".equals(fTipoAj)) {
                                valortotalc197E110vlAjDebitos = valortotalc197E110vlAjDebitos.add(BigDecimalUtil.getValueOrZero(c197.getVlIcms()));
                            } else if ("CRED".equals(fTipoAj)) {
                                valortotalc197E110vlAjCreditos = valortotalc197E110vlAjCreditos.add(BigDecimalUtil.getValueOrZero(c197.getVlIcms()));
                            } else if ("DED".equals(fTipoAj)) {
                                valortotalc197E110vlTotDed = valortotalc197E110vlTotDed.add(c197.getVlIcms());
                            } else if ("ESP".equals(fTipoAj)) {
                                valortotalc197E110debEsp = valortotalc197E110debEsp.add(c197.getVlIcms());
                            }
                        }
                        // The digit at index 3 picks the array slot, and the digit at index 2
                        // picks which per-indicator total gets VLRICMS. Only digits 3 to 8 at
                        // index 3 get here. Letters or other digits give values outside that list
                        // and are skipped.
                        if (strCODAJ.length() >= 4) {
                            int codAjPos4 = Character.getNumericValue(strCODAJ.charAt(3));
                            if (Arrays.asList(3, 4, 5, 6, 7, 8).contains(codAjPos4)) {
                                int codAjPos3 = Character.getNumericValue(strCODAJ.charAt(2));
                                switch (codAjPos3) {
                                    case 2://Tranferência - Débitos
                                        fValorTotalC197_1920VlTotTransfDebitosOA[codAjPos4] = fValorTotalC197_1920VlTotTransfDebitosOA[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    case 5://Tranferência - Créditos
                                        fValorTotalC197_1920VlTotTransfCreditosOA[codAjPos4] = fValorTotalC197_1920VlTotTransfCreditosOA[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    case 6://Deduções
                                        fValorTotalC197_1920VlTotDed[codAjPos4] = fValorTotalC197_1920VlTotDed[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    case 7://Débitos Especiais
                                        fValorTotalC197_1920DebEspOA[codAjPos4] = fValorTotalC197_1920DebEspOA[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        eof = !rs_queTGFAJD.next();
                    } else {
                        // A change of the CODOBSPADRAO/COMPOBSPADRAO pair opens a new C195 group
                        // without advancing the cursor, so the same row is read again on the next
                        // pass and is added to the new group. Adding a next() here would drop the
                        // first adjustment of every group after the first.
                        intCodObsPadraoAnt = rs_queTGFAJD.getInt("CODOBSPADRAO");
                        strCompObsPadrao = rs_queTGFAJD.getString("COMPOBSPADRAO");
                        mRegC195 = iniciarQuebra(registro, intCodObsPadraoAnt, strCompObsPadrao, queMRegC195);
                        _queMRegC197 = queMRegC197.get(mRegC195.getChave().intValue());
                        if (_queMRegC197 == null) {
                            _queMRegC197 = new ArrayList<>();
                            queMRegC197.put(mRegC195.getChave().intValue(), _queMRegC197);
                        }
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTGFAJD);
            NativeSql.releaseResources(queTGFAJD);
        }
    }


    /**
     * Keeps each indicator from 3 to 8 at most once, in first-seen order. Other values are
     * ignored.
     */
    private void adicionarIndicadorDeApuracao(int indApurIcms) {
        List<Integer> arrayIndApurLivUEFD = Arrays.asList(3, 4, 5, 6, 7, 8);

        if (arrayIndApurLivUEFD.contains(indApurIcms)) {
            if (!lisIndApurIcms.contains(indApurIcms))
                lisIndApurIcms.add(indApurIcms);
        }
    }


    /**
     * Sets fbooST and fTipoAj from the characters at indexes 2 and 3. Both fields are reset on
     * every call, so read them right after calling. Codes shorter than 4 characters leave fTipoAj
     * "". Examples: "AB41xxxx" gives ST and DEB, "AB13xxxx" gives non-ST CRED, "AB60xxxx" gives
     * DED, and "AB62xxxx" gives "" and changes no total.
     */
    private void decompoeCodAj(String codAj) {
        fbooST = false;
        fTipoAj = "";

        char pos3 = ' ';
        char pos4 = ' ';

        if (codAj.length() >= 4) {
            pos3 = codAj.charAt(2);
            pos4 = codAj.charAt(3);
        }

        // A '1' at index 3 marks an ST adjustment. Every such code goes to the E210 totals,
        // whatever its index-2 character.
        if (pos4 == '1') {
            fbooST = true;

            if (Arrays.asList('3', '4', '5').contains(pos3)) {
                fTipoAj = "DEB";
            } else if (Arrays.asList('0', '1', '2').contains(pos3)) {
                fTipoAj = "CRED";
            } else if (pos3 == '6') {
                fTipoAj = "DED";
            } else if (pos3 == '7') {
                fTipoAj = "ESP";
            }
        } else if (Arrays.asList('3', '4', '5').contains(pos3) && Arrays.asList('0', '3', '4', '5', '6', '7', '8').contains(pos4)) {
            fTipoAj = "DEB";
        } else if (Arrays.asList('0', '1', '2').contains(pos3) && Arrays.asList('0', '3', '4', '5', '6', '7', '8').contains(pos4)) {
            fTipoAj = "CRED";
        } else if (pos3 == '6' && pos4 == '0') {
            fTipoAj = "DED";
        } else if (pos3 == '7' && Arrays.asList('0', '2').contains(pos4)) {
            fTipoAj = "ESP";
        }
    }


}
