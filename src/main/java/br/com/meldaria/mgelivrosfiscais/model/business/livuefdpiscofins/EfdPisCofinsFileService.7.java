package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF560Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class EfdPisCofinsFileService {

    private static final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");

    private DynamicVO empSendoGerada = null;

    private static MathContext mathContext;

    private LivDEFD dmEFD = null;
    private BasDTSIService dmTSI = null;

    private ResultSet rs_queReg0000 = null;

    private void gravaRegistroF550F560(BigDecimal codEmp, EfdPisConfinsBean params, boolean somente1900) throws Exception {

        ResultSet regF550Rs;
        ResultSet dadosNotaRs = null;
        ResultSet resumoPisCofinsRs = null;
        ResultSet queFinRatNatRs = null;

        Boolean booComRateio = false;
        Boolean booGravarF550 = false;

        String cstPis = "";
        String cstCofins = "";
        String codModDocNota = "";
        String codModDoc = "";
        String cFOP = "";
        String percVlr = "";

        BigDecimal basePis = BigDecimal.ZERO;
        BigDecimal baseCofins = BigDecimal.ZERO;
        BigDecimal aliqPis = BigDecimal.ZERO;
        BigDecimal aliqCofins = BigDecimal.ZERO;

        BigDecimal indiceVlrDesdob = BigDecimal.ZERO;
        BigDecimal indiceVlrCtb = BigDecimal.ZERO;

        BigDecimal vlrDesdob = BigDecimal.ZERO;
        BigDecimal vlrDesdobTributavel = BigDecimal.ZERO;

        BigDecimal somaVlrCtbPis = BigDecimal.ZERO;
        BigDecimal vlrCtbPis = BigDecimal.ZERO;

        FinalWrapper<Boolean> gravouReg1900 = new FinalWrapper<Boolean>();
        gravouReg1900.setWrapperReference(false);

        if (somente1900) {
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 1900...");
        } else {
            // Both F550 and F560 must be selected, unless only register 1900 is being produced.
            if ((!dmEFD.registroMarcado("F550")) || (!dmEFD.registroMarcado("F560")))
                return;

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro F550...");
        }

        // Collect F550 data
        regF550Rs = dmEFD.abrirRegF550(codEmp, params.getDtInicial(), params.getDtFinal(),
                params.isRecomporFinanceiroServico(), empSendoGerada.asString("TIPCTACTBEFD"), somente1900);

        try {
            // Collect details of each F550 record
            while (regF550Rs.next()) {

                // Financial entries with a zero value produce no records.
                if (regF550Rs.getBigDecimal("VLRDESDOB").compareTo(BigDecimal.ZERO) == 0)
                    continue;

                // Entries with origin E and a positive NUNOTA take CST, CFOP and bases from the
                // note's summary. All other entries use the CST and rates stored on the financial
                // entry itself.
                if (("E".equals(regF550Rs.getString("ORIGEM"))) && (regF550Rs.getBigDecimal("NUNOTA").compareTo(BigDecimal.ZERO) > 0)) {
                    booComRateio = false;

                    if (regF550Rs.getBigDecimal("NUNOTA") == null) {
                        gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", "F550",
                                " Não foi possível buscar os dados das notas de número(s) único: " + regF550Rs.getString("NUNOTA"));
                        return;
                    }

                    dadosNotaRs = dmEFD.abrirDadosNota(Arrays.asList(regF550Rs.getBigDecimal("NUNOTA")));

                    // Only the first row of the note data is used.
                    dadosNotaRs.next();

                    codModDocNota = dmTSI.getCodModDocGov(dadosNotaRs.getBigDecimal("CODMODDOC"));
                    // An empty government model code falls back to "99".
                    codModDocNota = "".equals(codModDocNota) ? "99" : codModDocNota;

                    // Pegar o valor total contábil dos PIS's
                    resumoPisCofinsRs = dmEFD.abrirResumoPisCofins(Arrays.asList(regF550Rs.getBigDecimal("NUNOTA")));

                    // Reset for each note. Lines with CST 49 are left out of the total, but the
                    // second pass below still visits them.
                    somaVlrCtbPis = BigDecimal.ZERO;
                    while (resumoPisCofinsRs.next()) {
                        if (!"49".equals(resumoPisCofinsRs.getString("CST"))) {
                            somaVlrCtbPis = somaVlrCtbPis.add(resumoPisCofinsRs.getBigDecimal("VLRCTBPIS"));
                        }
                    }

                    // Rewinds for the second pass over the same summary, so the result set must be
                    // scrollable.
                    resumoPisCofinsRs.beforeFirst();
                    while (resumoPisCofinsRs.next()) {
                        codModDoc = codModDocNota;

                        cFOP = resumoPisCofinsRs.getString("CODCFO");
                        // A CFOP of "0" counts as no CFOP.
                        cFOP = "0".equals(cFOP) ? "" : cFOP;

                        // Without a CFOP or a model, type LIV gets 98 when the note model is 01
                        // and 99 otherwise. Every other type gets 98.
                        if (StringUtils.isEmpty(cFOP) || StringUtils.isEmpty(codModDocNota)) {
                            if ("LIV".equals(resumoPisCofinsRs.getString("TIPO"))) {
                                codModDoc = "01".equals(codModDocNota) ? "98" : "99";
                            } else {
                                codModDoc = "98";
                            }
                        }

                        // The CST is left-padded to two digits, so "1" becomes "01". COFINS takes
                        // the same CST as PIS.
                        cstPis = StringUtils.padl(resumoPisCofinsRs.getString("CST"), 2, '0');
                        cstCofins = cstPis;

                        percVlr = resumoPisCofinsRs.getString("PERCVLR");
                        aliqPis = resumoPisCofinsRs.getBigDecimal("ALIQPIS");
                        basePis = resumoPisCofinsRs.getBigDecimal("BASEPIS");
                        aliqCofins = resumoPisCofinsRs.getBigDecimal("ALIQCOFINS");
                        baseCofins = resumoPisCofinsRs.getBigDecimal("BASECOFINS");
                        vlrCtbPis = resumoPisCofinsRs.getBigDecimal("VLRCTBPIS");

                        // With no positive total there is nothing to share out, and this also
                        // keeps the division below from dividing by zero.
                        if (somaVlrCtbPis.compareTo(BigDecimal.ZERO) <= 0)
                            continue;

                        vlrDesdob = regF550Rs.getBigDecimal("VLRDESDOB");
                        // Set before the ratio is applied, so it starts from the full VLRDESDOB of
                        // the financial entry.
                        vlrDesdobTributavel = vlrDesdob;

                        // Alocar o valor financeiro de acordo com o valor contábil dos PIS's
                        if (BigDecimalUtil.getRounded(somaVlrCtbPis, 2)
                                .compareTo(BigDecimalUtil.getRounded(vlrCtbPis, 2)) > 0) {
                            // Splits the financial value among the note's PIS lines by book value.
                            // For example, a total of 1000 with this line at 250 gives a ratio of
                            // 0.25, so a VLRDESDOB of 400 becomes 100.00. When the rounded total
                            // is not above this line's value, the ratio is 1 and the whole value
                            // goes to this line.
                            indiceVlrCtb = vlrCtbPis.divide(somaVlrCtbPis, mathContext);
                        } else {
                            indiceVlrCtb = BigDecimal.ONE;
                        }

                        vlrDesdob = BigDecimalUtil.getRounded(vlrDesdob.multiply(indiceVlrCtb), 2);

                        if ("V".equals(percVlr)) {
                            // Proporcionalizar as bases pelo valor do financeiro sobre o valor da nota
                            if ((dadosNotaRs.getBigDecimal("VLRNOTA").compareTo(BigDecimal.ZERO) > 0)
                                    && BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                    .compareTo(BigDecimalUtil.getRounded(regF550Rs.getBigDecimal("VLRDESDOB"), 2)) > 0) {
                                // Scales both bases by financial value over note value. For
                                // example, VLRNOTA 1000 and VLRDESDOB 400 give 0.4, so a base of
                                // 800 becomes 320. The bases are kept as they are when the note
                                // value is not above the financial value. This path always leads
                                // to F560.
                                indiceVlrDesdob = regF550Rs.getBigDecimal("VLRDESDOB").divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext);
                                basePis = BigDecimalUtil.getRounded(basePis.multiply(indiceVlrDesdob), 6);
                                baseCofins = BigDecimalUtil.getRounded(baseCofins.multiply(indiceVlrDesdob), 6);
                            }
                            booGravarF550 = false;
                        } else {
                            // Alocar o valor financeiro pela base somente se o valor da nota for maior que a
                            // Base
                            if ((dadosNotaRs.getBigDecimal("VLRNOTA").compareTo(BigDecimal.ZERO) > 0)
                                    && BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                    .compareTo(BigDecimalUtil.getRounded(basePis, 2)) > 0) {
                                // Taxable part is the financial value times base over note value.
                                // For example, 400 × (600 / 1000) gives 240.00. This path always
                                // leads to F550.
                                vlrDesdobTributavel = BigDecimalUtil.getRounded(vlrDesdobTributavel.multiply(basePis.divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext)),2);
                            }
                            booGravarF550 = true;
                        }

                        gravarF550F560(regF550Rs, queFinRatNatRs, booComRateio, booGravarF550, somente1900, codModDoc, cFOP, cstPis,
                                cstCofins, vlrDesdob, vlrDesdobTributavel, basePis, baseCofins, aliqPis, aliqCofins, params,
                                gravouReg1900);

                    }
                } else {

                    // Apportioning by nature only applies when the flag is S. It is on only if the
                    // query returns a row, and the result set is then passed on already positioned
                    // on that first row.
                    if ("S".equals(regF550Rs.getString("USAALIQNATRATF100"))) {

                        dmEFD.queFinRatNat.setNamedParameter("NUFIN", regF550Rs.getBigDecimal("NUFIN"));
                        queFinRatNatRs = new ResultSetDecorator(dmEFD.queFinRatNat.executeQuery());
                        booComRateio = queFinRatNatRs.next();

                    } else {
                        booComRateio = false;
                    }

                    // Entries without a note always go to F550 with model 99, no CFOP and zero
                    // bases.
                    codModDoc = "99";
                    cFOP = "";
                    cstPis = StringUtils.padl(regF550Rs.getString("CSTPIS"), 2, '0');
                    cstCofins = StringUtils.padl(regF550Rs.getString("CSTCOFINS"), 2, '0');

                    percVlr = "P";
                    aliqPis = regF550Rs.getBigDecimal("ALIQUOTAPIS");
                    basePis = BigDecimal.ZERO;
                    aliqCofins = regF550Rs.getBigDecimal("ALIQUOTACOFINS");
                    baseCofins = BigDecimal.ZERO;

                    vlrDesdob = regF550Rs.getBigDecimal("VLRDESDOB");
                    vlrDesdobTributavel = vlrDesdob;

                    booGravarF550 = true;

                    gravarF550F560(regF550Rs, queFinRatNatRs, booComRateio, booGravarF550, somente1900, codModDoc, cFOP, cstPis, cstCofins,
                            vlrDesdob, vlrDesdobTributavel, basePis, baseCofins, aliqPis, aliqCofins, params, gravouReg1900);
                }
            }

            // Registra o reg 1900 com valores zerados
            if ((somente1900) && (!gravouReg1900.getWrapperReference())) {
                gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), "99", "", "", "99", cstPis, cstCofins, cFOP, "",
                        "", BigDecimal.ZERO, regF550Rs.getBigDecimal("NUFIN"), regF550Rs.getBigDecimal("NUNOTA"),
                        regF550Rs.getBigDecimal("NUMNOTA"), 0L, false);
            }
        } finally {
            regF550Rs.close();
            if (dadosNotaRs != null)
                dadosNotaRs.close();

            if (resumoPisCofinsRs != null)
                resumoPisCofinsRs.close();

            if (queFinRatNatRs != null)
                queFinRatNatRs.close();
        }
    }

    /**
     * Apportioned entries are passed on as they are. Otherwise a CST of 00 logs an error and
     * writes nothing, not even 1900. When only 1900 is requested, F550, F559 and F560 are skipped.
     */
    private void gravarF550F560(ResultSet regF550Rs, ResultSet queFinRatNatRs, Boolean booComRateio, Boolean booGravarF550,
            boolean somente1900, String codModDoc, String cFOP, String cstPis, String cstCofins, BigDecimal vlrDesdob, BigDecimal vlrDesdobTributavel,
            BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, EfdPisConfinsBean params,
            FinalWrapper<Boolean> gravouReg1900) throws Exception {

        if (booComRateio) {
            gravaRegistroF550F560Rateado(regF550Rs, queFinRatNatRs, codModDoc, cFOP, booGravarF550, vlrDesdob, vlrDesdobTributavel,
                    basePis, baseCofins, aliqPis, somente1900, params, gravouReg1900);
        } else {
            // Não permitido na EFD Contribuições.
            if ("00".equals(cstPis) || "00".equals(cstCofins)) {
                // The error is filed under F550 or F560 according to which register this entry was
                // headed for.
                gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", booGravarF550 ? "F550" : "F560",
                        String.format(" Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Não. ",
                                regF550Rs.getString("NUFIN"), DATE_FORMAT_BARRA.format(regF550Rs.getTimestamp("DTNEG")), cstPis, cstCofins));
                return;
            }

            if (!somente1900) {
                if (booGravarF550) {
                    gravaRegistroF550(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF550(regF550Rs), "", regF550Rs.getString("ORIGEM"),
                            vlrDesdob, BigDecimal.ZERO, BigDecimal.ZERO, vlrDesdobTributavel, vlrDesdobTributavel, aliqPis, aliqCofins,
                            regF550Rs.getBigDecimal("CODPARC"), regF550Rs.getBigDecimal("NUFIN"), regF550Rs.getBigDecimal("NUNOTA"),
                            regF550Rs.getBigDecimal("NUMNOTA"));

                    // Grava o registro F559
                    DadosRegComum dadosRegF559 = addDadosRegComum(cstPis, cstCofins, codModDoc, cFOP, "", vlrDesdob, BigDecimal.ZERO,
                            BigDecimal.ZERO, vlrDesdobTributavel, vlrDesdobTributavel, aliqPis, aliqCofins, regF550Rs);
                    gravaRegistroF559(dadosRegF559);

                } else {
                    gravaRegistroF560(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF550(regF550Rs), "", regF550Rs.getString("ORIGEM"),
                            vlrDesdob, BigDecimal.ZERO, BigDecimal.ZERO, basePis, baseCofins, aliqPis, aliqCofins, regF550Rs.getBigDecimal("CODPARC"),
                            regF550Rs.getBigDecimal("NUFIN"), regF550Rs.getBigDecimal("NUNOTA"), regF550Rs.getBigDecimal("NUMNOTA"));
                }
            }

            gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), codModDoc, "", "", "00", cstPis, cstCofins, cFOP,
                    getCtaCtbF550(regF550Rs), regF550Rs.getString("ORIGEM"), vlrDesdob, regF550Rs.getBigDecimal("NUFIN"),
                    regF550Rs.getBigDecimal("NUNOTA"), regF550Rs.getBigDecimal("NUMNOTA"), 1L, false);

            // Tells the caller that at least one 1900 line exists, so the zero-valued line is not
            // needed.
            gravouReg1900.setWrapperReference(true);
        }
    }

    /**
     * F560 lines are merged by CST PIS, CST COFINS and both aliquots. The key uses BigDecimal
     * text, so 0.65 and 0.6500 give separate lines. The first entry for a key fixes its model,
     * CFOP, account and key value.
     */
    private void gravaRegistroF560(String cstPis, String cstCofins, String codModDoc, String cFOP, String codCta, String infoCompl,
            String origem, BigDecimal receita, BigDecimal descPis, BigDecimal descCofins, BigDecimal basePis, BigDecimal baseCofins,
            BigDecimal aliqPis, BigDecimal aliqCofins, BigDecimal chave, BigDecimal nuFin, BigDecimal nuNota, BigDecimal numNota)
            throws Exception {

        queMRegF560Bean regF560;
        if (!dmEFD.registroMarcado("F560"))
            return;

        String key = String.format("%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins);

        regF560 = dmEFD.queMRegF560.get(key);

        if (regF560 != null) {
            regF560.setVlRecComp(regF560.getVlRecComp().add(receita));
            regF560.setVlDescPis(regF560.getVlDescPis().add(descPis));
            regF560.setQuantBcPis(regF560.getQuantBcPis().add(basePis));
            // The tax is recomputed from the accumulated base times the stored aliquot and rounded
            // once to 2 places, instead of summing values that were each rounded.
            regF560.setVlPis(BigDecimalUtil.getRounded(regF560.getQuantBcPis().multiply(regF560.getAliqPisQuant()), 2));
            regF560.setVlDescCofins(regF560.getVlDescCofins().add(descCofins));
            regF560.setQuantBcCofins(regF560.getQuantBcCofins().add(baseCofins));
            regF560.setVlCofins(BigDecimalUtil.getRounded(regF560.getQuantBcCofins().multiply(regF560.getAliqCofinsQuant()), 2));
        } else {
            regF560 = new queMRegF560Bean();
            regF560.setReg("F560");

            regF560.setVlRecComp(receita);

            regF560.setCstPis(cstPis);
            regF560.setVlDescPis(descPis);
            regF560.setQuantBcPis(basePis);
            regF560.setAliqPisQuant(aliqPis);
            regF560.setVlPis(BigDecimalUtil.getRounded(regF560.getQuantBcPis().multiply(regF560.getAliqPisQuant()), 2));

            regF560.setCstCofins(cstCofins);
            regF560.setVlDescCofins(descCofins);
            regF560.setQuantBcCofins(baseCofins);
            regF560.setAliqCofinsQuant(aliqCofins);
            regF560.setVlCofins(BigDecimalUtil.getRounded(regF560.getQuantBcCofins().multiply(regF560.getAliqCofinsQuant()), 2));

            regF560.setCodMod(codModDoc);
            regF560.setcFOP(cFOP);
            regF560.setCodCta(codCta);

            // Every number in the message is shown through intValue, so any fractional part is
            // dropped.
            String strMensagem = String.format("NUFIN: %d. ORIGEM: %s. CODPARC: %d. NUNOTA: %d. NUMNOTA: %d.", nuFin.intValue(), origem,
                    chave.intValue(), nuNota.intValue(), numNota.intValue());
            guardarContaContabil(codCta, "F560", strMensagem);

            regF560.setInfoCompl(infoCompl);

            regF560.setChave(chave);

            dmEFD.queMRegF560.put(key, regF560);
        }
    }
}
