package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegC175Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC170Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EfdPisCofinsFileService {
    /**
     * Cutoff compared against the period start to decide whether the access key is written.
     */
    private static final Date DAT_01_04_2012;
    private LivDEFD dmEFD = null;
    private EstdNum dmNumeracao = null;
    private EstBibService estBib = null;
    private BasDTSIService dmTSI = null;
    private ResultSet rs_queReg0000 = null;
    private BigDecimal fEmpresaUnificada;
    /**
     * Item totals left by the latest gravaRegistroC170 call; read right after each call.
     */
    private BigDecimal fVlrTotalItens = BigDecimal.ZERO;
    private BigDecimal fVlrDescItens = BigDecimal.ZERO;
    private BigDecimal fVlrRepRedItens = BigDecimal.ZERO;
    private boolean booconfirmouDescontoGrandeCarga = false;
    private boolean temSequenciaFiscalC170 = false;
    /**
     * Running count of generated C100 records across calls.
     */
    private int qtdRegC100;

    private List<BigDecimal> listNumeroItensUsadosC170 = new ArrayList<>();

    /**
     * Builds one C100 per document from the rows, merging consecutive continuation rows of an
     * entry note, and hands each one to GeraRegistroC100.
     */
    private int gravaRegistroC100(ResultSetDecorator rs_queRegC100, BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
        int result = 0;

        // Buffers are emptied first so nothing left from an earlier run is emitted with the first
        // document.
        dmEFD.queMRegC100.clear();
        dmEFD.queMRegC110.clear();
        dmEFD.queMRegC111.clear();
        dmEFD.queMRegC120.clear();
        dmEFD.queMRegC170.clear();
        dmEFD.cliMRegC175.clear();

        int contC170 = 0;

        // Rewinds the cursor; this and the later previous() and isLast() calls need a scrollable
        // result set.
        rs_queRegC100.beforeFirst();
        while (rs_queRegC100.next()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            // Rows are skipped entirely when INDESCRIT on the 0000 row is 1 and the model is 55,
            // 57, 65 or 67. The continuation loop applies the same filter.
            if ( (rs_queReg0000.getInt("INDESCRIT") != 1) || (!((rs_queRegC100.getInt("CODMODDOC") == 55) || (rs_queRegC100.getInt("CODMODDOC") == 57) || (rs_queRegC100.getInt("CODMODDOC") == 67) || (rs_queRegC100.getInt("CODMODDOC") == 65))) )
            {
                // Reset for every document so later steps see the current note's large-load
                // discount flag.
                booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar() && (dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegC100.getInt("NUNOTA")));

                queMRegC100Bean regC100 = new queMRegC100Bean();
                regC100.setREG("C100");
                regC100.setIND_OPER(dmTSI.getIndOper(rs_queRegC100.getString("ENTSAI")));
                regC100.setIND_EMIT(dmTSI.getIndEmit(rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("BASENUMERACAO"), rs_queRegC100.getString("TIPMOV"), rs_queRegC100.getString("ATUALLIVFIS"), "T".equals(rs_queRegC100.getString("NFE"))));
                regC100.setCOD_MOD(dmTSI.getCodModDocGov(rs_queRegC100.getBigDecimal("CODMODDOC")));
                // A null series is passed as "0" only for the situation lookup; SER itself stays
                // unset when the series is empty.
                regC100.setCOD_SIT(dmTSI.getCodSit(rs_queRegC100.getString("CODMODDOC"), rs_queRegC100.getString("SERIENOTA") == null ? "0" : rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("ORIGEM"), rs_queRegC100.getString("STATUSNFE"), rs_queRegC100.getString("COMPLEMENTO"), rs_queRegC100.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(rs_queRegC100.getString("DTENTSAIINFO")) != null, BasDTSIService.ehNFeDeEstorno(rs_queRegC100.getString("NFE"),rs_queRegC100.getString("NFEESTORNO"),rs_queRegC100.getString("TIPMOV"))));
                if ((rs_queRegC100.getString("SERIENOTA") != null) && (rs_queRegC100.getString("SERIENOTA").length() > 0)) {
                    regC100.setSER(rs_queRegC100.getString("SERIENOTA"));
                }
                regC100.setNUM_DOC(rs_queRegC100.getLong("NUMNOTA"));

                // Situation codes 02 to 05 take the reduced path: values blanked, no participant,
                // dates or items.
                boolean booCancelado = ((regC100.getCOD_SIT().equals("02")) || (regC100.getCOD_SIT().equals("03")) || (regC100.getCOD_SIT().equals("04")) || (regC100.getCOD_SIT().equals("05")));
                if (booCancelado) {
                    if (regC100.getCOD_SIT().equals("02")) {
                        ResultSet rs_queCanc = dmEFD.AbrequeCanc(rs_queRegC100.getBigDecimal("NUNOTA").abs());
                        try {
                            // The key is written for periods starting on or after DAT_01_04_2012,
                            // or for any period when IND_EMIT is "0".
                            if ((params.getDtInicial().compareTo(DAT_01_04_2012) >= 0) || ("0".equals(regC100.getIND_EMIT()))) {
                                if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                                    regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                                }
                            }

                            if (rs_queCanc.next()) {
                                // IND_EMIT is recomputed from the cancellation row, so the key
                                // rule below is evaluated again with the new value, falling back
                                // to that row's key.
                                regC100.setIND_EMIT(dmTSI.getIndEmit(rs_queRegC100.getString("ENTSAI"), rs_queCanc.getString("BASENUMERACAO"), rs_queCanc.getString("TIPMOV"), rs_queCanc.getString("ATUALLIVFIS"), "T".equals(rs_queCanc.getString("NFE"))));
                                if ((params.getDtInicial().compareTo(DAT_01_04_2012) >= 0) || ("0".equals(regC100.getIND_EMIT()))) {
                                    if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                                        regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                                    } else {
                                        regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queCanc.getString("CHAVENFE")));
                                    }
                                }
                            }
                        } finally {
                            // Closed in finally so the cursor is released even when building the
                            // key throws.
                            dmEFD.ClosequeCanc(rs_queCanc);
                        }
                    } else {
                        // For codes 03 to 05 the key is set only when IND_EMIT is "0", falling
                        // back to CHAVENFENOTA.
                        if ("0".equals(regC100.getIND_EMIT())) {
                            if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                                regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                            } else {
                                regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
                            }
                        }
                    }

                    // Situation codes 02 to 05 show the auxiliary ST fields, which stay blank;
                    // other documents show the real ST fields, which are filled from the row.
                    regC100.setVL_BC_ICMS_STVisible(false);
                    regC100.setVL_ICMS_STVisible(false);
                    regC100.setVL_BC_ICMS_ST_AUXVisible(true);
                    regC100.setVL_ICMS_ST_AUXVisible(true);

                    // Empty strings rather than zero, so these fields are written empty for these
                    // situation codes.
                    regC100.setVL_DOC("");
                    regC100.setVL_DESC("");
                    regC100.setVL_ABAT_NT("");
                    regC100.setVL_MERC("");
                    regC100.setVL_FRT("");
                    regC100.setVL_SEG("");
                    regC100.setVL_OUT_DA("");
                    regC100.setVL_BC_ICMS("");
                    regC100.setVL_ICMS("");
                    regC100.setVL_BC_ICMS_ST_AUX("");
                    regC100.setVL_ICMS_ST_AUX("");
                    regC100.setVL_IPI("");
                    regC100.setVL_PIS("");
                    regC100.setVL_COFINS("");
                    regC100.setVL_PIS_ST("");
                    regC100.setVL_COFINS_ST("");

                    dmEFD.queMRegC100.add(regC100);
                } else {
                    regC100.setVL_BC_ICMS_ST_AUXVisible(false);
                    regC100.setVL_ICMS_ST_AUXVisible(false);
                    regC100.setVL_BC_ICMS_STVisible(true);
                    regC100.setVL_ICMS_STVisible(true);

                    regC100.setCOD_PART(dmTSI.getCodPart(rs_queRegC100.getString("ORIGEM"), rs_queRegC100.getString("EMPPARC"), regC100.getIND_OPER(), regC100.getCOD_MOD(), rs_queRegC100.getBigDecimal("CODPARC")));
                    if ( (!regC100.getCOD_PART().isEmpty()) && (rs_queRegC100.getInt("CODMODDOC") != 2) ) {
                        // COD_PART must hold only digits here; Integer.valueOf throws
                        // NumberFormatException otherwise. Model 2 documents register no
                        // participant.
                        dmEFD.guardarParceiro(BigDecimal.valueOf(Integer.valueOf(regC100.getCOD_PART())), fEmpresaUnificada);
                    }

                    regC100.setDT_DOC(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTDOC"), "ddMMyyyy"));
                    regC100.setDT_E_S(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DHMOV"), "ddMMyyyy"));

                    // Per-document state: the item counter, the sequence flag and the used item
                    // numbers start fresh for each C100.
                    contC170 = 0;
                    temSequenciaFiscalC170 = false;
                    listNumeroItensUsadosC170.clear();

                    boolean isNotaComContinuacao = false;

                    // These totals are seeded from the first row and grow as continuation rows are
                    // merged.
                    BigDecimal dobVlrNota = getC100VlrNota(rs_queRegC100);
                    BigDecimal dobVlrSeg = rs_queRegC100.getBigDecimal("VLRSEG");
                    BigDecimal dobVlrDesp = rs_queRegC100.getBigDecimal("VLRDESPESAS");
                    BigDecimal dobVlrIPI = rs_queRegC100.getBigDecimal("VLRIPI");
                    BigDecimal dobVlrFrete = BigDecimal.ZERO;
                    // A null TIPFRETE or "N" leaves the running freight at zero.
                    if ( (rs_queRegC100.getString("TIPFRETE") != null) && (!rs_queRegC100.getString("TIPFRETE").equals("N")) ) {
                        dobVlrFrete = rs_queRegC100.getBigDecimal("VLRFRETE");
                    }

                    BigDecimal dobBaseSubst = rs_queRegC100.getBigDecimal("BASERETENCAO");
                    BigDecimal dobVlrSubst = rs_queRegC100.getBigDecimal("ICMSRETENCAO");
                    BigDecimal dobBaseICMS = rs_queRegC100.getBigDecimal("BASEICMS");
                    BigDecimal dobVlrICMS = rs_queRegC100.getBigDecimal("VLRICMS");

                    regC100.setVL_DOC(formatFloat(getC100VlrNota(rs_queRegC100)));
                    if ( (params.getDtInicial().compareTo(DAT_01_04_2012) >= 0) || ("0".equals(regC100.getIND_EMIT())) ) {
                        if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                            regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                        } else {
                            regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
                        }
                    }
                    regC100.setIND_PGTO(ComercialUtils.getIndicadorPagamento(rs_queRegC100.getInt("ATUALFIN"), rs_queRegC100.getInt("CODTIPVENDA"), params.getVersao(), 2, rs_queRegC100.getString("SUBTIPOVENDA")));
                    // Discount and abatement start at zero; they are replaced by item totals only
                    // when ORIGEM is not "F".
                    BigDecimal dobVlrDescTot = BigDecimal.ZERO;
                    regC100.setVL_DESC(formatFloat(dobVlrDescTot));
                    regC100.setVL_ABAT_NT(formatFloat(BigDecimal.ZERO));
                    regC100.setIND_FRT(getInd_Frt(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CIF_FOB")), params));
                    if (("N").equals(rs_queRegC100.getString("TIPFRETE"))) {
                        regC100.setVL_FRT(formatFloat(BigDecimal.ZERO));
                    } else {
                        regC100.setVL_FRT(formatFloat(rs_queRegC100.getBigDecimal("VLRFRETE")));
                    }

                    regC100.setVL_SEG(formatFloat(rs_queRegC100.getBigDecimal("VLRSEG")));
                    regC100.setVL_OUT_DA(formatFloat(rs_queRegC100.getBigDecimal("VLRDESPESAS")));
                    regC100.setVL_IPI(formatFloat(rs_queRegC100.getBigDecimal("VLRIPI")));
                    regC100.setVL_PIS_ST(formatFloat(BigDecimal.ZERO));
                    regC100.setVL_COFINS_ST(formatFloat(BigDecimal.ZERO));
                    // The ST base and value are stored as BigDecimal, unlike the formatted fields
                    // around them.
                    regC100.setVL_BC_ICMS_ST(rs_queRegC100.getBigDecimal("BASERETENCAO"));
                    regC100.setVL_ICMS_ST(rs_queRegC100.getBigDecimal("ICMSRETENCAO"));
                    regC100.setCHAVE(rs_queRegC100.getBigDecimal("NUNOTA"));
                    regC100.setVL_BC_ICMS(formatFloat(rs_queRegC100.getBigDecimal("BASEICMS")));
                    regC100.setVL_ICMS(formatFloat(rs_queRegC100.getBigDecimal("VLRICMS")));

                    dmEFD.queMRegC100.add(regC100);

                    String obs = getTGFCAB(rs_queRegC100.getBigDecimal("NUNOTA"));
                    gravaRegistroC110(rs_queRegC100.getBigDecimal("CODOBSPADRAO"), StringUtils.getNullAsEmpty(obs), regC100.getIND_EMIT(), rs_queRegC100.getBigDecimal("CODMODDOC"), codEstabelecimento, rs_queRegC100.getBigDecimal("NUNOTA"));
                    // ORIGEM "F" documents get no C120 or C170, so VL_MERC stays unset for them.
                    if (!"F".equals(rs_queRegC100.getString("ORIGEM"))) {
                        GravaRegistroC120(rs_queRegC100);
                        contC170 = gravaRegistroC170(rs_queRegC100, regC100, codEstabelecimento, params, contC170, isNotaComContinuacao);

                        // gravaRegistroC170 leaves only its own call's totals in these fields, so
                        // they are copied into locals that add up the totals across continuation
                        // rows.
                        BigDecimal TotItens = fVlrTotalItens;
                        BigDecimal VlrDescTot = fVlrDescItens;
                        BigDecimal VlrRepRedTot = fVlrRepRedItens;

                        regC100.setVL_MERC(formatFloat(fVlrTotalItens));
                        regC100.setVL_DESC(formatFloat(fVlrDescItens));
                        regC100.setVL_ABAT_NT(formatFloat(fVlrRepRedItens));

                        // Nota de entrada com continuação: as linhas seguintes do mesmo documento
                        // (parceiro, número, série e data) são somadas neste C100.
                        if ( ("E".equals(rs_queRegC100.getString("ENTSAI"))) && (!rs_queRegC100.isLast()) ) {
                            BigDecimal antCodParc = rs_queRegC100.getBigDecimal("CODPARC");
                            BigDecimal antNumNota = rs_queRegC100.getBigDecimal("NUMNOTA");
                            String antSerieNota = rs_queRegC100.getString("SERIENOTA");
                            Timestamp antDhMov = rs_queRegC100.getTimestamp("DHMOV");

                            // Peeks at the next row to decide whether it continues this document.
                            rs_queRegC100.next();

                            if ( ("E".equals(rs_queRegC100.getString("ENTSAI"))) && (!"F".equals(rs_queRegC100.getString("ORIGEM"))) && (antCodParc.compareTo(rs_queRegC100.getBigDecimal("CODPARC")) == 0) && (antNumNota.compareTo(rs_queRegC100.getBigDecimal("NUMNOTA")) == 0) && (antSerieNota.equals(rs_queRegC100.getString("SERIENOTA"))) && (antDhMov.compareTo(rs_queRegC100.getTimestamp("DHMOV")) == 0) ) {
                                do {
                                    BackgroundProcess.getInstance().isCanceledProcess();
                                    // Marks the document as merged; gravaRegistroC170 receives it,
                                    // and it enables the item-number check after the items are
                                    // collected.
                                    isNotaComContinuacao = true;

                                    // A continuation row that fails the model filter still counts
                                    // as part of the same document and advances the loop, but adds
                                    // nothing to the totals.
                                    if ( (rs_queReg0000.getInt("INDESCRIT") != 1) || (!((rs_queRegC100.getInt("CODMODDOC") == 55) || (rs_queRegC100.getInt("CODMODDOC") == 57) || (rs_queRegC100.getInt("CODMODDOC") == 65) || (rs_queRegC100.getInt("CODMODDOC") == 67))) ) {

                                        dobVlrNota = dobVlrNota.add(getC100VlrNota(rs_queRegC100));
                                        dobVlrSeg = dobVlrSeg.add(rs_queRegC100.getBigDecimal("VLRSEG"));
                                        dobVlrDesp = dobVlrDesp.add(rs_queRegC100.getBigDecimal("VLRDESPESAS"));
                                        dobVlrIPI = dobVlrIPI.add(rs_queRegC100.getBigDecimal("VLRIPI"));
                                        if (!"N".equals(rs_queRegC100.getString("TIPFRETE"))) {
                                            dobVlrFrete = dobVlrFrete.add(rs_queRegC100.getBigDecimal("VLRFRETE"));
                                        }

                                        dobBaseSubst = dobBaseSubst.add(rs_queRegC100.getBigDecimal("BASERETENCAO"));
                                        dobVlrSubst = dobVlrSubst.add(rs_queRegC100.getBigDecimal("ICMSRETENCAO"));
                                        dobBaseICMS = dobBaseICMS.add(rs_queRegC100.getBigDecimal("BASEICMS"));
                                        dobVlrICMS = dobVlrICMS.add(rs_queRegC100.getBigDecimal("VLRICMS"));

                                        regC100.setVL_DOC(formatFloat(dobVlrNota));
                                        regC100.setVL_FRT(formatFloat(dobVlrFrete));
                                        regC100.setVL_SEG(formatFloat(dobVlrSeg));
                                        regC100.setVL_OUT_DA(formatFloat(dobVlrDesp));

                                        regC100.setVL_BC_ICMS_ST(dobBaseSubst);
                                        regC100.setVL_ICMS_ST(dobVlrSubst);
                                        regC100.setVL_IPI(formatFloat(dobVlrIPI));
                                        regC100.setVL_BC_ICMS(formatFloat(dobBaseICMS));
                                        regC100.setVL_ICMS(formatFloat(dobVlrICMS));

                                        gravaRegistroC170(rs_queRegC100, regC100, codEstabelecimento, params, contC170, isNotaComContinuacao);
                                        TotItens = TotItens.add(fVlrTotalItens);
                                        VlrDescTot = VlrDescTot.add(fVlrDescItens);
                                        VlrRepRedTot = VlrRepRedTot.add(fVlrRepRedItens);

                                        regC100.setVL_MERC(formatFloat(TotItens));
                                        regC100.setVL_DESC(formatFloat(VlrDescTot));
                                        regC100.setVL_ABAT_NT(formatFloat(VlrRepRedTot));
                                    }
                                } while (
                                        (rs_queRegC100.next()) && 
                                        ("E".equals(rs_queRegC100.getString("ENTSAI"))) &&
                                        (!"F".equals(rs_queRegC100.getString("ORIGEM"))) &&
                                        (antCodParc.compareTo(rs_queRegC100.getBigDecimal("CODPARC")) == 0) &&
                                        (antNumNota.compareTo(rs_queRegC100.getBigDecimal("NUMNOTA")) == 0) &&
                                        (antSerieNota.equals(rs_queRegC100.getString("SERIENOTA"))) &&
                                        (antDhMov.compareTo(rs_queRegC100.getTimestamp("DHMOV")) == 0)
                                );
                            }

                            // Steps back one row so the outer loop's next() lands on the first row
                            // that was not merged; without it that row would be skipped. When the
                            // peek or the merge loop ran past the end, this returns to the last
                            // row and the outer loop then ends.
                            rs_queRegC100.previous();
                        }
                    }

                    // PIS and COFINS are summed after merging, so the header covers items from
                    // every merged row plus all C175 entries.
                    Double dobVlrPIS = 0.0;
                    Double dobVlrCOFINS = 0.0;

                    for (queMRegC170Bean regC170 : dmEFD.queMRegC170) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        dmEFD.guardarProduto(regC170.getCODPROD(), regC170.getCOD_ITEM(), fEmpresaUnificada);
                        dmEFD.guardarUnidade(regC170.getUNID(), fEmpresaUnificada, regC170.getUNIDADEPORPARCEIRO());
                        // The operation type comes from the current row, which after merging is
                        // the last merged row.
                        dmEFD.guardarTOP(rs_queRegC100.getBigDecimal("CODTIPOPER"), fEmpresaUnificada);

                        gravaRegistroC110(regC170.getCODOBSPADRAO(), regC170.getOBSERVACAO(), regC100.getIND_EMIT(), rs_queRegC100.getBigDecimal("CODMODDOC"), fEmpresaUnificada, rs_queRegC100.getBigDecimal("NUNOTA"));

                        dobVlrPIS = dobVlrPIS + regC170.getVL_PIS().doubleValue();
                        dobVlrCOFINS = dobVlrCOFINS + regC170.getVL_COFINS().doubleValue();

                        listNumeroItensUsadosC170.add(BigDecimalUtil.valueOf(regC170.getNUM_ITEM()));
                    }

                    // Item numbers are checked only for merged documents with a fiscal sequence; a
                    // failure is recorded through gravarErro and generation goes on.
                    if(isNotaComContinuacao && temSequenciaFiscalC170) {
                        String mensagemErro = dmEFD.getErroValidacaoNumeroItem(listNumeroItensUsadosC170);
                        if(StringUtils.isNotEmpty(mensagemErro)){
                            gravarErro(params, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO,rs_queRegC100.getString("ORIGEM"), "C170", mensagemErro);
                        }
                    }

                    for (cliMRegC175Bean regC175 : dmEFD.cliMRegC175.values()) {
                        dobVlrPIS = dobVlrPIS + PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlPis()).doubleValue();
                        dobVlrCOFINS = dobVlrCOFINS + PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlCofins()).doubleValue();
                    }

                    regC100.setVL_PIS(formatFloat(BigDecimal.valueOf(dobVlrPIS)));
                    regC100.setVL_COFINS(formatFloat(BigDecimal.valueOf(dobVlrCOFINS)));
                }

                // The record is emitted for situation codes 02 to 05, for documents with at least
                // one C170 item, or whenever isTirarIss is off. ORIGEM "F" documents never get
                // items, so they depend on the last condition.
                if ((booCancelado) || (!dmEFD.queMRegC170.isEmpty()) || (!params.isTirarIss())) {
                    result = GeraRegistroC100();

                    qtdRegC100 = qtdRegC100 + result;
                }

                // Cleared after each document so the next one starts with empty buffers, including
                // after skipped emission.
                dmEFD.queMRegC100.clear();
                dmEFD.queMRegC110.clear();
                dmEFD.queMRegC111.clear();
                dmEFD.queMRegC120.clear();
                dmEFD.queMRegC170.clear();
                dmEFD.cliMRegC175.clear();
            }
        }

        // Returns the count from the last GeraRegistroC100 call only; the running total over all
        // documents is kept in qtdRegC100.
        return result;
    }

}
