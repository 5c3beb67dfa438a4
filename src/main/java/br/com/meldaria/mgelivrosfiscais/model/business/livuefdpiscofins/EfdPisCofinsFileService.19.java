package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC170Bean;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Builds EFD PIS/COFINS records. Fields carry state between calls: the company being generated,
 * the reg 0000 row, and the item totals of the last note handled.
 */
public class EfdPisCofinsFileService {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private DynamicVO empSendoGerada = null;
    private static MathContext mathContext;
    private ConvenioICMSEnum convenioIcms;
    private LivDEFD dmEFD = null;
    private BasDTSIService dmTSI = null;

    /**
     * Must be positioned on a row before C170 is built. UF, SALDOLIVQUINZIPI, INDESCRIT and the
     * net-value flags are read from it for every item.
     */
    private ResultSet rs_queReg0000 = null;
    /**
     * Sums of the items of the last note passed to gravaRegistroC170. They are reset at the start
     * of every call.
     */
    private BigDecimal fVlrTotalItens = BigDecimal.ZERO;
    private BigDecimal fVlrDescItens = BigDecimal.ZERO;
    private BigDecimal fVlrRepRedItens = BigDecimal.ZERO;
    /**
     * When false, ST values of qualifying items are removed from both the item and its C100
     * header.
     */
    private boolean booCredSTEnt = false;
    private boolean booconfirmouDescontoGrandeCarga = false;

    /**
     * Decided on the first part of a note and kept for its continuation parts.
     */
    private boolean temSequenciaFiscalC170 = false;
    private List<String> listInscEstUF;

    /**
     * Tax kind passed to addDadosProcesso. C170 uses only PIS and COFINS.
     */
    private enum TipoImposto {
        PIS,
        PISRET,
        COFINS,
        COFINSRET,
        INSS
    }

    /**
     * Gravamos os itens de cada nota.
     */
    private int gravaRegistroC170(ResultSet rs_queRegC100, queMRegC100Bean RegC100, BigDecimal codEmp, EfdPisConfinsBean params, int contItem, boolean isNotaComContinuacao) throws Exception {
        // Builds the C170 item beans of one C100 note into dmEFD.queMRegC170, writing C111, C175,
        // M410 and M810 per item and lowering RegC100's ST totals. contItem is returned unchanged
        // when C170 is not marked, the note's CODTIPOPER matches getTopImpFiscal, or the note has
        // no items.
        int result;
        result = contItem;
        // Reset before any early return, so after each call the totals hold only this note's
        // items, or zero when nothing was written.
        this.fVlrTotalItens = BigDecimal.ZERO;
        this.fVlrDescItens = BigDecimal.ZERO;
        this.fVlrRepRedItens = BigDecimal.ZERO;
        if (!this.dmEFD.registroMarcado("C170")) {
            return result;
        }

        if (rs_queRegC100.getInt("CODTIPOPER") == getTopImpFiscal(rs_queRegC100.getBigDecimal("CODEMP")).intValue()) {
            return result;
        }

        this.dmEFD.booTirarISS = params.isTirarIss();
        this.dmEFD.setParamsQueTotItens(rs_queRegC100.getBigDecimal("NUNOTA"), RegC100.getCOD_MOD(), rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"));
        // With tirarIss the item query gets "S", otherwise "*".
        String usoProd = "S";

        if (!params.isTirarIss()) {
            usoProd = "*";
        }
            MutableDouble VlrResiduoDesc = new MutableDouble(0.0);

            MutableDouble curVlrTot = new MutableDouble(0.0);
            MutableDouble curVlrDesc = new MutableDouble(0.0);
            MutableDouble VlrDescTot = new MutableDouble(0.0);
            MutableDouble BaseICMS = new MutableDouble(0.0);
            MutableDouble AliqICMS = new MutableDouble(0.0);
            MutableDouble vlrRepRed = new MutableDouble(0.0);

            StringBuilder strCSTPis = new StringBuilder();
            MutableDouble dobValorPis = new MutableDouble(0.0);
            MutableDouble dobBasePis = new MutableDouble(0.0);
            MutableDouble dobAliquotaPPis = new MutableDouble(0.0);
            MutableDouble dobAliquotaVPis = new MutableDouble(0.0);
            StringBuilder strCSTCofins = new StringBuilder();
            MutableDouble dobValorCofins = new MutableDouble(0.0);
            MutableDouble dobBaseCofins = new MutableDouble(0.0);
            MutableDouble dobAliquotaPCofins = new MutableDouble(0.0);
            MutableDouble dobAliquotaVCofins = new MutableDouble(0.0);

            boolean agrupaProdNFe = ComercialUtils.agruparProdutosNfe(rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"), rs_queRegC100.getString("AGRUPAPRODNFE"), rs_queRegC100.getString("DIGINFIMPORTA"), rs_queRegC100.getString("TIPMOV"));

            int paramORDITENS = ((BigDecimal)MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
            boolean incOrdemDescrProd = agrupaProdNFe && paramORDITENS != 3;
            // Opened outside the try. Once it opens, the finally closes it on every path,
            // including the early return for an empty note.
            ResultSet rs_queRegC170 = this.dmEFD.abreRegC170(rs_queRegC100.getBigDecimal("NUNOTA"), codEmp, rs_queRegC100.getString("ENTSAI"), usoProd, this.empSendoGerada.asString("TIPCTACTBEFD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC100.getTimestamp("DHTIPOPER"), incOrdemDescrProd);
        try {
            if (!rs_queRegC170.next()) {
                    // An empty item set is logged as an error only when ISS is kept. With tirarIss
                    // it returns quietly.
                    if (!params.isTirarIss()) {
                        gravarErro(params, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Linha encontrada na TGFLIV e não existe na TGFITE");
                    }
                    return result;
            }
            if (!isNotaComContinuacao) {
                // Only the first part of a note decides the numbering. A nonzero SEQUENCIAFISCAL
                // on its first row numbers every item by fiscal sequence, and continuation parts
                // keep that choice, so one note is numbered one way throughout.
                temSequenciaFiscalC170 = rs_queRegC170.getBigDecimal("SEQUENCIAFISCAL").compareTo(BigDecimal.ZERO) != 0;
            }
            if (rs_queRegC100.getString("ORIGEM").equals("E")) {
                // The emptiness check already moved onto the first row. Stepping back puts the
                // cursor before it, so calcularResiduoDesconto starts from the top. beforeFirst
                // rewinds again for the loop. Both moves need a scrollable result set.
                rs_queRegC170.previous();
                VlrResiduoDesc = new MutableDouble(calcularResiduoDesconto(rs_queRegC170, rs_queRegC100.getBigDecimal("VLRDESCTOT")));
                rs_queRegC170.beforeFirst();

                while (rs_queRegC170.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                        prepararVariaveis(rs_queRegC100, rs_queRegC170, curVlrTot, curVlrDesc, VlrDescTot, VlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);
                    queMRegC170Bean RegC170 = new queMRegC170Bean();

                    RegC170.setCODPRODVisible(false);
                    RegC170.setCODOBSPADRAOVisible(false);
                    RegC170.setNUNOTAVisible(false);
                    RegC170.setSEQUENCIAVisible(false);
                    RegC170.setUSOPRODVisible(false);
                    RegC170.setOBSERVACAOVisible(false);
                    RegC170.setREG("C170");
                    RegC170.setNUNOTA(rs_queRegC170.getBigDecimal("NUNOTA"));
                    RegC170.setSEQUENCIA(rs_queRegC170.getBigDecimal("SEQUENCIA"));
                    RegC170.setUSOPROD(rs_queRegC170.getString("USOPROD"));

                    // Counted before any grouping. A merged item gives the number back further
                    // down.
                    result++;
                    if (temSequenciaFiscalC170) {
                        RegC170.setNUM_ITEM(rs_queRegC170.getInt("SEQUENCIAFISCAL"));
                    } else {
                        RegC170.setNUM_ITEM(result);
                    }
                    RegC170.setORDITENS(paramORDITENS);
                    if (agrupaProdNFe) {
                        RegC170.setAGRUPAEMISSAOPROPRIA(true);
                    }
                    RegC170.setCOD_ITEM(this.dmEFD.getCodigoProduto(rs_queRegC170.getString("PRODUTONFE"), rs_queRegC170.getBigDecimal("CODPROD"), codEmp));
                    RegC170.setDESCR_COMPL(rs_queRegC170.getString("COMPLDESC").trim());
                    RegC170.setQTD(rs_queRegC170.getBigDecimal("QTDNEG"));

                    // A non-empty CODVOLPARC wins and UNIDADEPORPARCEIRO records that. A null
                    // CODVOLPARC also takes the else branch.
                    if ("".equals(rs_queRegC170.getString("CODVOLPARC"))) {
                        RegC170.setUNID(rs_queRegC170.getString("CODVOLPRO"));
                        RegC170.setUNIDADEPORPARCEIRO("N");
                    } else {
                        RegC170.setUNID(rs_queRegC170.getString("CODVOLPARC"));
                        RegC170.setUNIDADEPORPARCEIRO("S");
                    }

                    // VL_ITEM goes through truncate with 2 places, but fVlrTotalItens adds the
                    // value as read. The sum of item fields can therefore differ from the total.
                    RegC170.setVL_ITEM(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2));
                    fVlrTotalItens = fVlrTotalItens.add(BigDecimal.valueOf(curVlrTot.doubleValue()));
                    // VL_DESC includes vlrRepRed, but fVlrDescItens does not. vlrRepRed is summed
                    // apart in fVlrRepRedItens.
                    RegC170.setVL_DESC(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue() + VlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2));
                    fVlrDescItens = fVlrDescItens.add(BigDecimal.valueOf(curVlrDesc.doubleValue() + VlrDescTot.doubleValue()));
                    fVlrRepRedItens = fVlrRepRedItens.add(BigDecimal.valueOf(vlrRepRed.doubleValue()));
                    // The mapping is inverted: ATUALESTOQUE 0 gives IND_MOV "1", and any other
                    // value gives "0".
                    if (rs_queRegC170.getInt("ATUALESTOQUE") == 0) {
                        RegC170.setIND_MOV("1");
                    } else {
                        RegC170.setIND_MOV("0");
                    }

                        RegC170.setCST_ICMS(getCodCST(RegC100.getIND_OPER(), RegC100.getIND_EMIT(), rs_queRegC170.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170.getBigDecimal("CODTRIB"), rs_queRegC170.getBigDecimal("CSOSN"), DATE_FORMAT.format(rs_queRegC100.getTimestamp("DTDOC")), codEmp));

                    // JDBC column labels are case-insensitive, so "NUNota" reads the NUNOTA
                    // column.
                    RegC170.setCFOP(this.dmEFD.getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNota"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV")).longValue());
                    RegC170.setCODNAT(rs_queRegC100.getLong("CODTIPOPER"));

                    RegC170.setVL_BC_ICMS(BigDecimal.valueOf(BaseICMS.doubleValue()));
                    RegC170.setALIQ_ICMS(BigDecimal.valueOf(AliqICMS.doubleValue()));
                    RegC170.setVL_ICMS(rs_queRegC170.getBigDecimal("VLRICMS_LIV"));
                    // A zero ICMS base clears the ICMS value. CFOPs 1601, 1602, 1603, 1604 and
                    // 1949 are the exception and keep VLRICMS_LIV.
                    if (BaseICMS.doubleValue() == 0.0 && RegC170.getCFOP() != 1601L && RegC170.getCFOP() != 1602L && RegC170.getCFOP() != 1603L && RegC170.getCFOP() != 1604L && RegC170.getCFOP() != 1949L) {
                        RegC170.setVL_ICMS(BigDecimal.ZERO);
                    }
                    // Checked after base and rate are set. CST "000" with both zero becomes the
                    // product origin followed by "30".
                    if (RegC170.getCST_ICMS().equals("000") && RegC170.getVL_BC_ICMS().doubleValue() == 0.0 && RegC170.getALIQ_ICMS().doubleValue() == 0.0) {
                        RegC170.setCST_ICMS(new StringBuilder().append(this.dmTSI.getOrigemProduto(rs_queRegC170.getString("ORIGPROD"), DATE_FORMAT.format(rs_queRegC100.getTimestamp("DTDOC")))).append("30").toString());
                    }

                    RegC170.setVL_BC_ICMS_ST(rs_queRegC170.getBigDecimal("BASERETENCAO"));
                    RegC170.setVL_ICMS_ST(rs_queRegC170.getBigDecimal("ICMSRETENCAO"));
                    // Without ST credit on entries, ST leaves the item for CFOPs 5411 and 6411,
                    // and for CFOPs 1000 to 3999 when temInscNaUf is false for the reg 0000 UF, or
                    // when the entry is neither an ST return nor an ST refund.
                    if (!this.booCredSTEnt && (RegC170.getVL_ICMS_ST().doubleValue() > 0.0 || RegC170.getVL_BC_ICMS_ST().doubleValue() > 0.0) && ((RegC170.getCFOP() >= 1000L && RegC170.getCFOP() <= 3999L && (!this.dmEFD.temInscNaUf(this.rs_queReg0000.getString("UF"), rs_queRegC100.getBigDecimal("CODPARC"), this.listInscEstUF) || (!this.dmEFD.entradaDeDevolucaoDeST(RegC170.getCFOP(), rs_queRegC100.getString("TIPMOV")) && !this.dmEFD.entradaDeRessarcimentoDeST(RegC170.getCFOP())))) || RegC170.getCFOP() == 5411L || RegC170.getCFOP() == 6411L)) {
                        // The header is lowered before the item values are zeroed, because the
                        // subtraction reads them. Header ST 50 and item ST 20 give header 30 and
                        // item 0.
                        RegC100.setVL_BC_ICMS_ST(RegC100.getVL_BC_ICMS_ST().subtract(RegC170.getVL_BC_ICMS_ST()));
                        RegC100.setVL_ICMS_ST(RegC100.getVL_ICMS_ST().subtract(RegC170.getVL_ICMS_ST()));
                        // If either header total goes negative, both are set to zero so they stay
                        // paired.
                        if (RegC100.getVL_BC_ICMS_ST().doubleValue() < 0.0 || RegC100.getVL_ICMS_ST().doubleValue() < 0.0) {
                            RegC100.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                            RegC100.setVL_ICMS_ST(BigDecimal.ZERO);
                        }
                        RegC170.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                        RegC170.setVL_ICMS_ST(BigDecimal.ZERO);
                    }
                    // Computed after the removal above, so removed items get 0. ST 18 on base 100
                    // gives 18.00. The nonzero check keeps the division defined.
                    if (RegC170.getVL_BC_ICMS_ST().doubleValue() != 0.0) {
                        RegC170.setALIQ_ST(BigDecimalUtil.getRounded(RegC170.getVL_ICMS_ST().divide(RegC170.getVL_BC_ICMS_ST(), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2));
                    } else {
                        RegC170.setALIQ_ST(BigDecimal.ZERO);
                    }
                    RegC170.setAliquotaStDin(rs_queRegC170.getBigDecimal("ALIQUOTAST_DIN"));
                    RegC170.setIvaStDin(rs_queRegC170.getBigDecimal("IVAST_DIN"));

                    // CSTIPI -1 means no IPI, and CST_IPI and IND_APUR stay blank. Otherwise the
                    // CST is left-padded to two characters.
                    if (rs_queRegC170.getInt("CSTIPI") == -1) {
                        RegC170.setCST_IPI("");
                        RegC170.setIND_APUR("");
                    } else {
                        RegC170.setCST_IPI(StringUtils.padl(rs_queRegC170.getLong("CSTIPI"), 2, '0'));

                        // IND_APUR is "1" only when SALDOLIVQUINZIPI is "D".
                        if (this.rs_queReg0000.getString("SALDOLIVQUINZIPI").equals("D")) {
                            RegC170.setIND_APUR("1");
                        } else {
                            RegC170.setIND_APUR("0");
                        }
                    }
                    RegC170.setCOD_ENQ("");
                    RegC170.setVL_BC_IPI(rs_queRegC170.getBigDecimal("BASEIPI"));
                    RegC170.setVL_IPI(rs_queRegC170.getBigDecimal("VLRIPI"));
                    // With a zero VL_IPI the rate is left blank whatever ALIQIPI holds.
                    if (RegC170.getVL_IPI().compareTo(BigDecimal.ZERO) == 0) {
                        RegC170.setALIQ_IPI("");
                    } else {
                        RegC170.setALIQ_IPI(PersistenceHelper.formatBigDecimal(rs_queRegC170.getBigDecimal("ALIQIPI"), 2));
                    }
                    // Fills the StringBuilder and MutableDouble outputs declared before the loop.
                    // The same holders serve every item.
                    this.dmEFD.getValoresPisCofins(rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", rs_queRegC170.getBigDecimal("CODPROD"));
                    RegC170.setCST_PIS(strCSTPis.toString());
                    RegC170.setVL_PIS(BigDecimal.valueOf(dobValorPis.doubleValue()));
                    // CST "03" is reported by quantity: the base goes to QUANT_BC_PIS, the
                    // percentage is blank, and the unit rate is written only when above zero.
                    // Other CSTs report the value base and a 4-place percentage.
                    if (!RegC170.getCST_PIS().equals("03")) {
                        RegC170.setVL_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                        RegC170.setALIQ_PIS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
                        RegC170.setQUANT_BC_PIS(BigDecimal.ZERO);
                        RegC170.setALIQ_PIS_V("");
                    } else {
                        RegC170.setVL_BC_PIS(BigDecimal.ZERO);
                        RegC170.setALIQ_PIS_P("");
                        RegC170.setQUANT_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                        RegC170.setALIQ_PIS_V(dobAliquotaVPis.toDouble().doubleValue() > 0.0 ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()), 4) : "");
                    }

                    RegC170.setCST_COFINS(strCSTCofins.toString());
                    RegC170.setVL_COFINS(BigDecimal.valueOf(dobValorCofins.doubleValue()));
                    // Same quantity-versus-value split as PIS.
                    if (!"03".equals(RegC170.getCST_COFINS())) {
                        RegC170.setVL_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                        RegC170.setALIQ_COFINS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
                        RegC170.setQUANT_BC_COFINS(BigDecimal.ZERO);
                        RegC170.setALIQ_COFINS_V("");
                    } else {
                        RegC170.setVL_BC_COFINS(BigDecimal.ZERO);
                        RegC170.setALIQ_COFINS_P("");
                        RegC170.setQUANT_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                        RegC170.setALIQ_COFINS_V(dobAliquotaVCofins.toDouble().doubleValue() > 0.0 ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()), 4) : "");
                    }
                    RegC170.setCOD_CTA(StringUtils.trim(rs_queRegC170.getString("CTACTB")));

                    // Passed along with the account so any report from guardarContaContabil names
                    // the note, item and origin.
                    String mensagemErroCtaCtb =String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ORIGEM"));
                    guardarContaContabil(rs_queRegC170.getString("CTACTB"), "C170", mensagemErroCtaCtb);

                    RegC170.setCHAVE(rs_queRegC170.getBigDecimal("NUNOTA"));
                    RegC170.setCODPROD(rs_queRegC170.getBigDecimal("CODPROD"));
                    RegC170.setCODOBSPADRAO(rs_queRegC170.getBigDecimal("CODOBSPADRAO"));
                    RegC170.setOBSERVACAO(rs_queRegC170.getString("OBSERVACAO"));

                        // One C111 per tax for each item.
                        gravaRegistroC111(addDadosProcesso(TipoImposto.PIS, rs_queRegC170, rs_queRegC100));
                        gravaRegistroC111(addDadosProcesso(TipoImposto.COFINS, rs_queRegC170, rs_queRegC100));
                    // Model 65 items never reach the C170 list, because continue skips the
                    // grouping below. M410 and M810 are written only when gravaRegistroC175
                    // returns true.
                    if (rs_queRegC100.getBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(65L)) == 0) {
                        if (gravaRegistroC175(RegC170, rs_queRegC100, RegC100, rs_queRegC170.getBigDecimal("VLRCTB"), params)) {
                            gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                            gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                        }
                        continue;
                    }
                    // For other models, M410 and M810 are written only for IND_OPER "1". Model 55
                    // also needs INDESCRIT "2".
                    if ("1".equals(RegC100.getIND_OPER()) && (!"55".equals(RegC100.getCOD_MOD()) || "2".equals(this.rs_queReg0000.getString("INDESCRIT")))) {
                        gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                        gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                    }

                    RegC170.setVLRUNIT(rs_queRegC170.getBigDecimal("VLRUNIT"));
                    RegC170.setCODTRIB(rs_queRegC170.getBigDecimal("CODTRIB"));

                    // Own-emission items with product grouping on may merge into an earlier item,
                    // except medicines by CODGENERO. With a fiscal sequence, merging is tried with
                    // that flag instead. A merge undoes the result++ above.
                    if ("0".equals(RegC100.getIND_EMIT()) && agrupaProdNFe && !ComercialUtils.isMedicamento(rs_queRegC170.getInt("CODGENERO"))) {
                        if (agrupouRegC170(RegC170, false)) {
                            result--;
                        }
                    } else {
                        if (temSequenciaFiscalC170) {
                            if (agrupouRegC170(RegC170, temSequenciaFiscalC170)) {
                                result--;
                            }
                        } else {
                            this.dmEFD.queMRegC170.add(RegC170);
                        }
                    }
                }

                // Cleared per note so its contents do not reach the next call.
                this.dmEFD.queMRegC170SeqNota.clear();
            } else {
                // Rewinds past the row taken by the emptiness check.
                rs_queRegC170.beforeFirst();

                while (rs_queRegC170.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    BigDecimal CodCFO = this.dmEFD.getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNota"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"));
                    // Only rows with ORIGEM "A" under a convention other than ci31_99 are written.
                    // CFOPs 1604 and 2604 pass only under ci69_02. Other rows add nothing and are
                    // not counted.
                    if (this.convenioIcms != (ConvenioICMSEnum.ci31_99) && rs_queRegC100.getString("ORIGEM").equals("A") && ((CodCFO.intValue() != 1604 && CodCFO.intValue() != 2604) || this.convenioIcms == ConvenioICMSEnum.ci69_02)) {
                        // A stored rate is used when nonzero. Otherwise the rate is derived from
                        // value and base.
                        if (rs_queRegC170.getDouble("ALIQICMS") != 0.0D) {
                            AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC170.getBigDecimal("ALIQICMS"), 2).doubleValue());
                        } else {
                            try {
                                // 12 of ICMS on base 100 gives 12.00.
                                AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC170.getBigDecimal("VLRICMS").divide(rs_queRegC170.getBigDecimal("BASEICMS"), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2));
                            } catch (Exception e) {
                                AliqICMS.setValue(0.0D);
                            }
                        }

                        // Interest goes into both total and discount, so the net is unchanged.
                        // Total 100, discount 5 and interest 2 give 102 and 7, net 95.
                        if (this.booconfirmouDescontoGrandeCarga) {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").add(rs_queRegC170.getBigDecimal("VLRJUROS")));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC").add(rs_queRegC170.getBigDecimal("VLRJUROS")));
                            vlrRepRed.setValue(0.0D);
                        } else if (ComercialUtils.temValorLiquidoItemNfe(rs_queRegC100.getInt("CODMODDOC"), this.rs_queReg0000.getString("VLRLIQITEMNFE"), this.rs_queReg0000.getString("VLRLIQITEMNFCE"), rs_queRegC100.getString("VLRLIQITEMNFE"))) {
                            // With a relief motive, VLRREPRED stays apart and shows up in VL_DESC.
                            // Without one it is subtracted as well: 100 − 5 − 3 gives 92 with
                            // VL_DESC 0.
                            if (rs_queRegC170.getBigDecimal("CODMOTDESONERAICMS").compareTo(BigDecimal.ZERO) != 0) {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")));
                                curVlrDesc.setValue(0.0D);
                                vlrRepRed.setValue(rs_queRegC170.getBigDecimal("VLRREPRED"));
                            } else {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")).subtract(rs_queRegC170.getBigDecimal("VLRREPRED")));
                                curVlrDesc.setValue(0.0D);
                                vlrRepRed.setValue(0.0D);
                            }
                        } else {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT"));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC"));
                            vlrRepRed.setValue(rs_queRegC170.getBigDecimal("VLRREPRED"));
                        }

                        queMRegC170Bean RegC170 = new queMRegC170Bean();
                        RegC170.setCODPRODVisible(false);
                        RegC170.setCODOBSPADRAOVisible(false);
                        RegC170.setNUNOTAVisible(false);
                        RegC170.setSEQUENCIAVisible(false);
                        RegC170.setUSOPRODVisible(false);
                        RegC170.setOBSERVACAOVisible(false);
                        RegC170.setREG("C170");
                        RegC170.setNUNOTA(rs_queRegC170.getBigDecimal("NUNOTA"));
                        RegC170.setSEQUENCIA(rs_queRegC170.getBigDecimal("SEQUENCIA"));
                        RegC170.setUSOPROD(rs_queRegC170.getString("USOPROD"));

                        result++;
                        // This branch numbers by SEQUENCIA, not SEQUENCIAFISCAL.
                        if (temSequenciaFiscalC170) {
                            RegC170.setNUM_ITEM(rs_queRegC170.getBigDecimal("SEQUENCIA").longValue());
                        } else {
                            RegC170.setNUM_ITEM(result);
                        }
                        RegC170.setORDITENS(paramORDITENS);
                        if (agrupaProdNFe) {
                            RegC170.setAGRUPAEMISSAOPROPRIA(true);
                        }
                        RegC170.setCOD_ITEM(this.dmEFD.getCodigoProduto(rs_queRegC170.getString("PRODUTONFE"), rs_queRegC170.getBigDecimal("CODPROD"), codEmp));
                        // Here the description complement is always blank and CST_ICMS is always
                        // "000".
                        RegC170.setDESCR_COMPL("");
                        RegC170.setQTD(rs_queRegC170.getBigDecimal("QTDNEG"));
                        if ("".equals(rs_queRegC170.getString("CODVOLPARC"))) {
                            RegC170.setUNID(rs_queRegC170.getString("CODVOLPRO"));
                            RegC170.setUNIDADEPORPARCEIRO("N");
                        } else {
                            RegC170.setUNID(rs_queRegC170.getString("CODVOLPARC"));
                            RegC170.setUNIDADEPORPARCEIRO("S");
                        }
                        RegC170.setVL_ITEM(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2));
                        fVlrTotalItens = fVlrTotalItens.add(BigDecimal.valueOf(curVlrTot.doubleValue()));
                        RegC170.setVL_DESC(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrRepRed.doubleValue()), 2));
                        fVlrDescItens = fVlrDescItens.add(BigDecimal.valueOf(curVlrDesc.doubleValue()));
                        fVlrRepRedItens = fVlrRepRedItens.add(BigDecimal.valueOf(vlrRepRed.doubleValue()));
                        if (rs_queRegC170.getDouble("ATUALESTOQUE") == 0.0D) {
                            RegC170.setIND_MOV("1");
                        } else {
                            RegC170.setIND_MOV("0");
                        }
                        RegC170.setCST_ICMS("000");
                        RegC170.setCFOP(CodCFO.longValue());
                        RegC170.setCODNAT(rs_queRegC100.getLong("CODTIPOPER"));
                        RegC170.setVL_BC_ICMS(rs_queRegC170.getBigDecimal("BASEICMS_LIV"));
                        RegC170.setALIQ_ICMS(BigDecimal.valueOf(AliqICMS.doubleValue()));
                        RegC170.setVL_ICMS(rs_queRegC170.getBigDecimal("VLRICMS_LIV"));
                        RegC170.setVL_BC_ICMS_ST(rs_queRegC170.getBigDecimal("BASERETENCAO"));
                        RegC170.setVL_ICMS_ST(rs_queRegC170.getBigDecimal("ICMSRETENCAO"));
                        if (!this.booCredSTEnt && (RegC170.getVL_ICMS_ST().doubleValue() > 0.0D || RegC170.getVL_BC_ICMS_ST().doubleValue() > 0.0D) && ((RegC170.getCFOP() >= 1000L && RegC170.getCFOP() <= 3999L && (!this.dmEFD.temInscNaUf(this.rs_queReg0000.getString("UF"), rs_queRegC100.getBigDecimal("CODPARC"), this.listInscEstUF) || (!this.dmEFD.entradaDeDevolucaoDeST(RegC170.getCFOP(), rs_queRegC100.getString("TIPMOV")) && !this.dmEFD.entradaDeRessarcimentoDeST(RegC170.getCFOP())))) || RegC170.getCFOP() == 5411L || RegC170.getCFOP() == 6411L)) {
                            RegC100.setVL_BC_ICMS_ST(RegC100.getVL_BC_ICMS_ST().subtract(RegC170.getVL_BC_ICMS_ST()));
                            RegC100.setVL_ICMS_ST(RegC100.getVL_ICMS_ST().subtract(RegC170.getVL_ICMS_ST()));
                            if (RegC100.getVL_BC_ICMS_ST().doubleValue() < 0.0D || RegC100.getVL_ICMS_ST().doubleValue() < 0.0D) {
                                RegC100.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                                RegC100.setVL_ICMS_ST(BigDecimal.ZERO);
                            }
                            RegC170.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                            RegC170.setVL_ICMS_ST(BigDecimal.ZERO);
                        }
                        if (RegC170.getVL_BC_ICMS_ST().doubleValue() != 0.0D)
                            RegC170.setALIQ_ST(BigDecimalUtil.getRounded(RegC170.getVL_ICMS_ST().divide(RegC170.getVL_BC_ICMS_ST(), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2));
                        else
                            RegC170.setALIQ_ST(BigDecimal.ZERO);
                        RegC170.setAliquotaStDin(rs_queRegC170.getBigDecimal("ALIQUOTAST_DIN"));
                        RegC170.setIvaStDin(rs_queRegC170.getBigDecimal("IVAST_DIN"));
                        // IND_APUR is always blank in this branch, whatever SALDOLIVQUINZIPI says.
                        RegC170.setIND_APUR("");
                        if (rs_queRegC170.getBigDecimal("CSTIPI").compareTo(BigDecimal.valueOf(-1L)) == 0)
                            RegC170.setCST_IPI("");
                        else
                            RegC170.setCST_IPI(StringUtils.padl(rs_queRegC170.getString("CSTIPI"), 2, '0'));
                        RegC170.setCOD_ENQ("");
                        RegC170.setVL_BC_IPI(rs_queRegC170.getBigDecimal("BASEIPI"));
                        RegC170.setVL_IPI(rs_queRegC170.getBigDecimal("VLRIPI"));
                        if (RegC170.getVL_IPI().compareTo(BigDecimal.ZERO) == 0)
                            RegC170.setALIQ_IPI("");
                        else
                            RegC170.setALIQ_IPI(PersistenceHelper.formatBigDecimal(rs_queRegC170.getBigDecimal("ALIQIPI"), 2));
                        this.dmEFD.getValoresPisCofins(rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", rs_queRegC170.getBigDecimal("CODPROD"));
                        RegC170.setCST_PIS(strCSTPis.toString());
                        RegC170.setVL_PIS(BigDecimal.valueOf(dobValorPis.doubleValue()));

                        if (!RegC170.getCST_PIS().equals("03")) {
                            RegC170.setVL_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                            RegC170.setALIQ_PIS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
                            RegC170.setQUANT_BC_PIS(BigDecimal.ZERO);
                            RegC170.setALIQ_PIS_V("");
                        } else {
                            RegC170.setVL_BC_PIS(BigDecimal.ZERO);
                            RegC170.setALIQ_PIS_P("");
                            RegC170.setQUANT_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                            RegC170.setALIQ_PIS_V(dobAliquotaVPis.toDouble().doubleValue() > 0.0D ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()), 4) : "");
                        }
                        RegC170.setCST_COFINS(strCSTCofins.toString());
                        RegC170.setVL_COFINS(BigDecimal.valueOf(dobValorCofins.doubleValue()));
                        if (!"03".equals(RegC170.getCST_COFINS())) {
                            RegC170.setVL_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                            RegC170.setALIQ_COFINS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
                            RegC170.setQUANT_BC_COFINS(BigDecimal.ZERO);
                            RegC170.setALIQ_COFINS_V("");
                        } else {
                            RegC170.setVL_BC_COFINS(BigDecimal.ZERO);
                            RegC170.setALIQ_COFINS_P("");
                            RegC170.setQUANT_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                            RegC170.setALIQ_COFINS_V(dobAliquotaVCofins.toDouble().doubleValue() > 0.0D ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()), 4) : "");
                        }
                        RegC170.setCOD_CTA(StringUtils.trim(rs_queRegC170.getString("CTACTB")));

                        String mensagemErroCtaCtb =String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ORIGEM"));
                        guardarContaContabil(rs_queRegC170.getString("CTACTB"), "C170", mensagemErroCtaCtb);

                        RegC170.setCHAVE(rs_queRegC170.getBigDecimal("NUNOTA"));
                        RegC170.setCODPROD(rs_queRegC170.getBigDecimal("CODPROD"));
                        RegC170.setCODOBSPADRAO(rs_queRegC170.getBigDecimal("CODOBSPADRAO"));
                        RegC170.setOBSERVACAO(rs_queRegC170.getString("OBSERVACAO"));

                        gravaRegistroC111(addDadosProcesso(TipoImposto.PIS, rs_queRegC170, rs_queRegC100));
                        gravaRegistroC111(addDadosProcesso(TipoImposto.COFINS, rs_queRegC170, rs_queRegC100));
                        if (rs_queRegC100.getBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(65L)) == 0) {
                            if (gravaRegistroC175(RegC170, rs_queRegC100, RegC100, rs_queRegC170.getBigDecimal("VLRCTB"), params)) {
                                gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                                gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                            }
                            continue;
                        }
                        if ("1".equals(RegC100.getIND_OPER()) && (!"55".equals(RegC100.getCOD_MOD()) || "2".equals(this.rs_queReg0000.getString("INDESCRIT")))) {
                            gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                            gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                        }
                        // Every written row in this branch goes straight into the list, without
                        // grouping.
                        this.dmEFD.queMRegC170.add(RegC170);
                    }
                }
            }
            // Sorted in both branches by the bean's natural order. With grouping, NUM_ITEM is then
            // rewritten 1..n in sorted order, so merges leave no gaps.
            Collections.sort(this.dmEFD.queMRegC170);
            result = 0;
            if (agrupaProdNFe) {
                for (queMRegC170Bean queMRegC170 : this.dmEFD.queMRegC170) {
                    result++;
                    queMRegC170.setNUM_ITEM(result);
                }
            }
        } finally {
                this.dmEFD.closeRegC170(rs_queRegC170);
        }
        return result;
    }

}
