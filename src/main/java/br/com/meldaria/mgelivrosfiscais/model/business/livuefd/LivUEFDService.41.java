package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LivUEFDService {
    private int qtdRegH005;
    private int qtdRegH010;
    private int qtdRegH020;
    ResultSetDecorator rs_queRegH010 = null;
    ResultSetDecorator rs_queRegH020 = null;
    private Map<Timestamp, List<QueMRegH005Bean>> mapRegH005List = null;
    private Map<Timestamp, List<QueMRegH010Bean>> mapRegH010List = null;
    private Map<String, List<QueMRegH020Bean>> mapRegH020List = null;
    private List<QueMRegH005Bean> queMRegH005 = new ArrayList<>();
    private List<QueMRegH010Bean> queMRegH010 = new ArrayList<>();

    private void gravaRegistrosH(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("H020", "")) {
            return;
        }

        try {
            BigDecimal vlrInv = BigDecimal.ZERO;
            BigDecimal vlrItem = BigDecimal.ZERO;
            Timestamp dtInv = null;
            String codProd = "";
            String chave = "";

            while (rs_queRegH020.next() == true) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // The time is cleared so every row of the same day shares one key in the H005 and
                // H010 maps, and so the loops below can find them again.
                dtInv = TimeUtils.clearTime(rs_queRegH020.getTimestamp("DTMTP"));

                //REG H005
                QueMRegH005Bean h005 = new QueMRegH005Bean();
                h005.setReg("H005");
                h005.setDt_inv(StringUtils.formatTimestamp(dtInv, "ddMMyyyy"));
                h005.setMot_inv("02");

                // calculo vlItem REG H010
                vlrItem = BigDecimalUtil.getValueOrZero(rs_queRegH020.getBigDecimal("VLRUNITCUSTO")).multiply(BigDecimalUtil.getValueOrZero(rs_queRegH020.getBigDecimal("QTDEST")));

                // Each inventory date holds exactly one H005. The first row for a date creates it,
                // and later rows add to its total.
                List<QueMRegH005Bean> queMRegH005 = mapRegH005List.get(dtInv);
                if (queMRegH005 == null) {
                    queMRegH005 = new ArrayList<QueMRegH005Bean>();
                    // The bean is new here, so its total starts from zero and takes only this
                    // row's value, rounded to 2 places.
                    vlrInv = (h005.getVlr_inv() == null) ? BigDecimal.ZERO : h005.getVlr_inv();
                    h005.setVlr_inv(BigDecimalUtil.getRounded(vlrInv.add(vlrItem), 2));
                    queMRegH005.add(h005);
                    mapRegH005List.put(dtInv, queMRegH005);
                } else {
                    // Only the first bean is read, because the list never holds more than one
                    // H005.
                    h005 = queMRegH005.iterator().next();
                    vlrInv = (h005.getVlr_inv() == null) ? BigDecimal.ZERO : h005.getVlr_inv();
                    h005.setVlr_inv(vlrInv.add(vlrItem));
                }

                //REG H010
                QueMRegH010Bean h010 = new QueMRegH010Bean();
                h010.setReg("H010");
                // VL_ITEM_IR is shown only when the file version is 8 or later.
                h010.setVLITEMIRVisible((parametro.getVersaoArquivo() >= 8));

                codProd = getCodigoProduto("", rs_queRegH020.getLong("CODPROD"));
                h010.setCodItem(codProd);
                guardarProduto(
                        rs_queRegH020.getLong("CODPROD"),
                        h010.getCodItem(),
                        "",
                        "",
                        0
                );

                h010.setUnid(rs_queRegH020.getString("CODVOL"));
                h010.setQtd(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("QTDEST"), 3));
                h010.setVlUnit(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("VLRUNITCUSTO"), 6));
                guardarUnidade(h010.getUnid(), "N");

                h010.setVlItem(BigDecimalUtil.getRounded(vlrItem, 2));
                h010.setIndProp(0L);
                h010.setCodPart("");
                h010.setTxtCompl("");
                h010.setCodCta(preencheContaH010(rs_queRegH020, parametro));
                h010.setVlItemIr("");

                List<QueMRegH010Bean> queMRegH010 = mapRegH010List.get(dtInv);
                if (queMRegH010 == null) {
                    queMRegH010 = new ArrayList<QueMRegH010Bean>();
                    queMRegH010.add(h010);
                    mapRegH010List.put(dtInv, queMRegH010);
                } else {
                    queMRegH010.add(h010);
                }

                //BLOCO H020 - TRIBUTOS
                QueMRegH020Bean h020 = new QueMRegH020Bean();
                h020.setReg("H020");
                h020.setCst_Icms(StringUtils.stringZero(rs_queRegH020.getInt("CST"), 3));
                h020.setBc_Icms(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("BASEICMS"), 2));
                h020.setVl_Icms(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("VLRICMS"), 2));

                // This key groups H020 per date and product. It must match the key built later
                // from the same date and from h010.getCodItem(), which holds codProd.
                chave = dtInv + ":" + codProd;

                List<QueMRegH020Bean> queMRegH020 = mapRegH020List.get(chave);
                if (queMRegH020 == null) {
                    queMRegH020 = new ArrayList<QueMRegH020Bean>();
                    queMRegH020.add(h020);
                    mapRegH020List.put(chave, queMRegH020);
                } else {
                    queMRegH020.add(h020);
                }
            }
        } finally {
            // The result set is closed even when reading fails. An early return before the try
            // leaves it open.
            JdbcUtils.closeResultSet(rs_queRegH020);
        }
    }

    private void geraBlocoH_Mud_Trib(LivUEFDBean parametro) throws Exception {
        if (!blocoMarcado("H")) {
            return;
        }

        try {
            if (registroMarcado("H005", "") ||
                    registroMarcado("H010", "") ||
                    registroMarcado("H020", "")
            ) {
                // The maps are filled only when H020 is marked, because gravaRegistrosH returns at
                // once otherwise.
                gravaRegistrosH(parametro);

                String chave = "";
                if (registroMarcado("H005", "")) {
                    // Records are written per date in the order H005, then that date's H010 lines,
                    // each followed by its H020 lines.
                    for (Timestamp key : mapRegH005List.keySet()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        key = TimeUtils.clearTime(key);
                        List<QueMRegH005Bean> queMRegH005 = mapRegH005List.get(key);
                        List<QueMRegH010Bean> queMRegH010 = mapRegH010List.get(key);

                        qtdRegH005 = geraRegistroQueMRegH005(parametro, "H005", queMRegH005);

                        if (registroMarcado("H010", "")) {
                            for (QueMRegH010Bean h010 : queMRegH010) {
                                BackgroundProcess.getInstance().isCanceledProcess();

                                // These counters are fields, so they keep adding across calls
                                // unless reset elsewhere.
                                ++qtdRegH010;
                                insereLinhaTXT(parametro, h010, h010.getReg());

                                chave = key + ":" + h010.getCodItem();
                                List<QueMRegH020Bean> queMRegH020 = mapRegH020List.get(chave);

                                if (registroMarcado("H020", "")) {
                                    for (QueMRegH020Bean h020 : queMRegH020) {
                                        BackgroundProcess.getInstance().isCanceledProcess();

                                        ++qtdRegH020;
                                        insereLinhaTXT(parametro, h020, h020.getReg());
                                    }
                                }
                            }
                        }
                    }
                    // The 9900 total for H020 is written only inside the H005 branch.
                    gravaRegistro9900("H020", qtdRegH020);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegH010);
        }
    }

    /**
     * Writes every H005 in the list and returns how many lines were written.
     */
    private int geraRegistroQueMRegH005(LivUEFDBean parametro, String tipoRegistro, List<QueMRegH005Bean> queMRegH005) throws Exception {
        int result = 0;
        for (QueMRegH005Bean h005 : queMRegH005) {
            BackgroundProcess.getInstance().isCanceledProcess();
            ++result;
            insereLinhaTXT(parametro, h005, h005.getReg());
        }
        return result;
    }
}
