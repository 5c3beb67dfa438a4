package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

/**
 * Builds the Sintegra registers 74 and 85. Per-run state lives in fields, so one instance should
 * not run two generations at once.
 */
public class SintegraService {
    EntityFacade entityFacade;
    LivDTSin dmSintegra = null;
    BasDTSIService dmTSI = null;
    EstBibService estbib = null;
    Timestamp datHoje = new Timestamp(0L);
    Map<String, MemReg74Bean> memReg74 = new HashMap<>();
    List<String> lis85e86 = new ArrayList<>();
    String CGC = "";
    String UF = "";
    String InscEstadual = "";
    int fGrupoMP = 0;

    private int Registro85(SintegraBean params, BufferedWriter out) throws Exception {
        // Natureza mudou a versão em 2005
        Calendar calen = Calendar.getInstance();
        // Calendar months start at zero, so 6 is July. set() leaves MILLISECOND at the current
        // value, so a DTDECLARACAO of exactly 30/07/2005 00:00:00.000 is not after() the cutoff
        // and takes the older layout.
        calen.set(2005, 6, 30, 0, 0, 0);
        Timestamp datNatureza = new Timestamp(calen.getTimeInMillis());

        int result = 0;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 85...");

        dmSintegra.queReg85().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg85().setNamedParameter("DTINI", params.getDtInicial());
        dmSintegra.queReg85().setNamedParameter("DTFIM", params.getDtFinal());
        ResultSetDecorator rs_queReg85 = new ResultSetDecorator(dmSintegra.queReg85().executeQuery());
        try {
            while (rs_queReg85.next() == true) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // The newer layout uses NATUREZA, DTAVERBACAO and a zero NROCOMPROVANTE. The older
                // one uses "S", DTCOMPROVANTE and the stored NROCOMPROVANTE.
                boolean booVersaoNat = rs_queReg85.getTimestamp("DTDECLARACAO").after(datNatureza);
                String strPais = StringUtils.padl(rs_queReg85.getBigDecimal("CODPAISFIS"), 4, '0');
                Timestamp data_averbacao = (booVersaoNat ? rs_queReg85.getTimestamp("DTAVERBACAO")
                        : rs_queReg85.getTimestamp("DTCOMPROVANTE"));
                // Register 85 lines go only to lis85e86 and never to out. The returned count is
                // the number of lines added. Dates at or before the epoch are written as 00000000.
                lis85e86.add("85"
                        + StringUtils.padl(rs_queReg85.getString("NRODECLARACAO"), 11, '0')
                        + (rs_queReg85.getTimestamp("DTDECLARACAO").getTime() <= 0
                        ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTDECLARACAO"), "yyyyMMdd"))
                        + (booVersaoNat ? rs_queReg85.getString("NATUREZA") : "S")
                        + StringUtils.padl(rs_queReg85.getString("NRORE"), 12, '0')
                        + (rs_queReg85.getTimestamp("DTRE").getTime() <= 0
                        ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTRE"), "yyyyMMdd"))
                        + StringUtils.pad(rs_queReg85.getString("NROCONHEC"), 16)
                        + (rs_queReg85.getTimestamp("DTCONHEC").getTime() <= 0
                        ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTCONHEC"), "yyyyMMdd"))
                        + StringUtils.padl(rs_queReg85.getBigDecimal("TIPOCONHEC"), 2, '0')
                        + strPais
                        + StringUtils.padl(booVersaoNat ? 0 : rs_queReg85.getBigDecimal("NROCOMPROVANTE"), 8, '0')
                        + (data_averbacao.getTime() <= 0 ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(data_averbacao, "yyyyMMdd"))
                        + StringUtils.padl(rs_queReg85.getBigDecimal("NUMNOTA"), 6, '0')
                        + (rs_queReg85.getTimestamp("DTDOC").getTime() <= 0 ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTDOC"),
                        "yyyyMMdd"))
                        + dmTSI.getCodModDocGov(rs_queReg85.getBigDecimal("CODMODDOC"))
                        + StringUtils.pad(rs_queReg85.getString("SERIENOTA"), 3)
                        + StringUtils.pad("", 19));
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg85);
        }
        return result;
    }

    private int Registro74(StringBuilder CGCRem, StringBuilder InscEstadRem, StringBuilder UFRemetente,
                           SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        String NFE = "";
        int CODPAIS = 0;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 74...");

        // Only the first queReg10 row is read. With no row, NFE stays empty and CODPAIS stays 0.
        ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
        try {
            if (rs_queReg10.next() == true) {
                NFE = rs_queReg10.getString("NFE");
                CODPAIS = rs_queReg10.getInt("CODPAIS");
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg10);
        }

        boolean ehpernambuco = EhEmpresaPernambuco(params.getCodEmpresa());

        dmSintegra.queReg74().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg74().setNamedParameter("DTCONTAGEM", params.getData_Inventario());
        // The query receives "S" or "N" to include or leave out zero stock.
        if (params.isGerar_Para_Estoque_Zero()) {
            dmSintegra.queReg74().setNamedParameter("GERARZERO", "S");
        } else {
            dmSintegra.queReg74().setNamedParameter("GERARZERO", "N");
        }

        ResultSetDecorator rs_queReg74 = new ResultSetDecorator(dmSintegra.queReg74().executeQuery());
        try {
            // The map is cleared on every call, so totals never carry over from an earlier run.
            memReg74.clear();
            while (rs_queReg74.next() == true) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // fGrupoMP 0 turns off this breakdown, and every row goes to the else branch.
                if ((this.fGrupoMP != 0) && (rs_queReg74.getInt("CODGRUPOPROD") == this.fGrupoMP)) {
                    dmSintegra.queMP().setNamedParameter("DTNEG", rs_queReg74.getTimestamp("DTCONTAGEM"));
                    dmSintegra.queMP().setNamedParameter("CODEMP",
                            rs_queReg74.getBigDecimal("CODEMP"));
                    dmSintegra.queMP().setNamedParameter("CODPROD",
                            rs_queReg74.getBigDecimal("CODPROD"));
                    dmSintegra.queMP().setNamedParameter("CONTROLE",
                            rs_queReg74.getString("CONTROLE"));
                    ResultSetDecorator rs_queMP = new ResultSetDecorator(dmSintegra.queMP().executeQuery());

                    try {
                        while (rs_queMP.next() == true) {
                            BackgroundProcess.getInstance().isCanceledProcess();

                            // The key takes CODPROD from the queMP row, not the inventory row, so
                            // the quantity is booked under each product queMP returns. The
                            // following queQtdePA lookup still uses the inventory row's CODPROD.
                            String key = make_Key_Reg74(rs_queMP.getBigDecimal("CODPROD"),
                                    rs_queReg74.getBigDecimal("CODEMP"), rs_queReg74.getBigDecimal("CODPARC"),
                                    rs_queReg74.getString("TIPO"));

                            MemReg74Bean internalReg74 = memReg74.get(key);
                            if (internalReg74 == null) {
                                internalReg74 = new MemReg74Bean();
                                internalReg74.setQTDEST(BigDecimal.ZERO);
                                internalReg74.setVLRCUSTO(BigDecimal.ZERO);
                                internalReg74.setCODEMP(rs_queReg74.getBigDecimal("CODEMP"));
                                internalReg74.setCODPROD(rs_queMP.getBigDecimal("CODPROD"));
                                internalReg74.setCODPARC(rs_queReg74.getBigDecimal("CODPARC"));
                                internalReg74.setTIPO(rs_queReg74.getString("TIPO"));
                                internalReg74.setCODIGOPOSSE(
                                        getCodigoPosse(rs_queReg74.getString("TIPO"), rs_queReg74.getBigDecimal("CODPARC")));
                                if (ehpernambuco) {
                                    internalReg74.setTIPOITEM(getTipoItem(params.getCodEmpresa(), rs_queReg74.getBigDecimal("CODPROD"), rs_queReg74.getString("USOPROD")));
                                    internalReg74.setNCM(getNCM(rs_queReg74.getString("NCM"), rs_queReg74.getBigDecimal("CODIPI")));
                                }
                                memReg74.put(key, internalReg74);
                            }
                            BigDecimal dobQtdEst = BigDecimal.ZERO;

                            dmSintegra.queQtdePA().setNamedParameter("NUNOTA",
                                    rs_queMP.getBigDecimal("NUNOTA"));
                            dmSintegra.queQtdePA().setNamedParameter("CODEMP",
                                    rs_queReg74.getBigDecimal("CODEMP"));
                            dmSintegra.queQtdePA().setNamedParameter("CONTROLE",
                                    rs_queReg74.getString("CONTROLE"));
                            dmSintegra.queQtdePA().setNamedParameter("CODPROD",
                                    rs_queReg74.getBigDecimal("CODPROD"));
                            ResultSetDecorator rs_queQtdePA = new ResultSetDecorator(
                                    dmSintegra.queQtdePA().executeQuery());
                            try {
                                BigDecimal QTDNEG = BigDecimal.ZERO;
                                if (rs_queQtdePA.next() == true) {
                                    QTDNEG = rs_queQtdePA.getBigDecimal("QTDNEG");
                                }
                                // Worked example: a queMP row with QTDNEG 10, a queQtdePA QTDNEG
                                // of 5 and a QTDEST of 4 give 10 / (5 × 4) = 0.5. When queQtdePA
                                // returns no row, QTDNEG stays zero, so the divisor is zero
                                // whatever QTDEST holds.
                                dobQtdEst = rs_queMP.getBigDecimal("QTDNEG")
                                        .divide(QTDNEG.multiply(rs_queReg74.getBigDecimal("QTDEST")),
                                                MathContext.DECIMAL128);
                                internalReg74.setQTDEST(internalReg74.getQTDEST().add(dobQtdEst));
                            } finally {
                                JdbcUtils.closeResultSet(rs_queQtdePA);
                            }
                            if (dobQtdEst.compareTo(BigDecimal.ZERO) != 0) {
                                // Each row's cost is rounded to 2 places before it is added. The
                                // total can therefore differ from rounding the summed cost once.
                                internalReg74.setVLRCUSTO(internalReg74.getVLRCUSTO().add(BigDecimalUtil.getRounded(
                                        getCustoProduto(params, internalReg74.getCODEMP(), internalReg74.getCODPROD(),
                                                rs_queReg74.getBigDecimal("CODLOCAL"),
                                                rs_queReg74.getString("CONTROLE")).multiply(dobQtdEst),
                                        2)));
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rs_queMP);
                    }
                } else {
                    String key = make_Key_Reg74(rs_queReg74.getBigDecimal("CODPROD"),
                            rs_queReg74.getBigDecimal("CODEMP"), rs_queReg74.getBigDecimal("CODPARC"),
                            rs_queReg74.getString("TIPO"));
                    MemReg74Bean internalReg74 = memReg74.get(key);
                    if (internalReg74 == null) {
                        internalReg74 = new MemReg74Bean();
                        internalReg74.setQTDEST(BigDecimal.ZERO);
                        internalReg74.setVLRCUSTO(BigDecimal.ZERO);
                        internalReg74.setCODEMP(rs_queReg74.getBigDecimal("CODEMP"));
                        internalReg74.setCODPROD(rs_queReg74.getBigDecimal("CODPROD"));
                        internalReg74.setCODPARC(rs_queReg74.getBigDecimal("CODPARC"));
                        internalReg74.setTIPO(rs_queReg74.getString("TIPO"));
                        internalReg74.setCODIGOPOSSE(
                                getCodigoPosse(rs_queReg74.getString("TIPO"), rs_queReg74.getBigDecimal("CODPARC")));
                        if (ehpernambuco) {
                            internalReg74.setTIPOITEM(getTipoItem(params.getCodEmpresa(), rs_queReg74.getBigDecimal("CODPROD"), rs_queReg74.getString("USOPROD")));
                            internalReg74.setNCM(getNCM(rs_queReg74.getString("NCM"), rs_queReg74.getBigDecimal("CODIPI")));
                        }
                        memReg74.put(key, internalReg74);
                    }
                    internalReg74.setQTDEST(internalReg74.getQTDEST().add(rs_queReg74.getBigDecimal("QTDEST")));
                    // A zero quantity adds nothing to cost, so the cost query is skipped for it.
                    if (rs_queReg74.getDouble("QTDEST") != 0) {
                        internalReg74
                                .setVLRCUSTO(
                                        internalReg74.getVLRCUSTO()
                                                .add(BigDecimalUtil.getRounded(getCustoProduto(params,
                                                        internalReg74.getCODEMP(), internalReg74.getCODPROD(),
                                                        rs_queReg74.getBigDecimal("CODLOCAL"),
                                                        rs_queReg74.getString("CONTROLE"))
                                                        .multiply(rs_queReg74.getBigDecimal("QTDEST")), 2)));
                    }
                }
            }

            List<MemReg74Bean> list_memReg74 = new ArrayList<MemReg74Bean>();
            list_memReg74.addAll(memReg74.values());
            // The file order comes from MemReg74Bean's natural ordering, not from the query order.
            Collections.sort(list_memReg74);

            for (MemReg74Bean internalReg74 : list_memReg74) {
                BackgroundProcess.getInstance().isCanceledProcess();

                String strCNPJPosse = "";
                String strInscEstadPosse = "";
                String strUFPosse = "";
                String strLinha;
                // Posse 1 writes a zeroed CNPJ, a blank IE and the sender's UF. Other codes read
                // the CGC, InscEstadual and UF fields after carregarCGCInscUFParceiro runs, so
                // those fields must be set by that call.
                if (internalReg74.getCODIGOPOSSE().equals("1")) {
                    strCNPJPosse = StringUtils.padl("0", 14, '0');
                    strInscEstadPosse = StringUtils.pad("", 14);
                    strUFPosse = UFRemetente.toString();
                } else {
                    carregarCGCInscUFParceiro(internalReg74.getCODPARC(), CODPAIS, params);
                    strCNPJPosse = StringUtils.padl(NroPuroIE(CGC), 14);
                    strInscEstadPosse = InscEstadual;
                    strUFPosse = UF;
                }
                // Pernambuco: posse 1, 4 ou 5 leva CNPJ, IE e UF da posse em branco
                if (ehpernambuco && (internalReg74.getCODIGOPOSSE().equals("1")
                        || internalReg74.getCODIGOPOSSE().equals("4")
                        || internalReg74.getCODIGOPOSSE().equals("5"))) {
                    strCNPJPosse = StringUtils.padl("0", 14, '0');
                    strInscEstadPosse = StringUtils.pad("", 14);
                    strUFPosse = StringUtils.pad("", 2);
                }

                String strCodProd14 = getCodigoProduto(internalReg74.getCODPROD(), NFE, params);
                // The code is either left-padded with zeros or right-padded with spaces, always to
                // 14 characters.
                if (params.isCodigoProdutoComZerosEsquerda()) {
                    strCodProd14 = StringUtils.padl(strCodProd14, 14, '0');
                } else {
                    strCodProd14 = StringUtils.padr(strCodProd14, 14);
                }

                GuardarProduto(internalReg74.getCODPROD(), strCodProd14, params);

                strLinha = "74" + StringUtils.formatTimestamp(params.getData_Inventario(), "yyyyMMdd")
                        + strCodProd14
                        + NroPuro(StringUtils.formatNumeric("0000000000.000", internalReg74.getQTDEST()))
                        + NroPuro(StringUtils.formatNumeric("00000000000.00", internalReg74.getVLRCUSTO()))
                        + internalReg74.getCODIGOPOSSE() + strCNPJPosse + strInscEstadPosse
                        + strUFPosse + StringUtils.pad("", 45);

                // Pernambuco adds the item type, the unit cost and five zeros. Worked example: a
                // cost of 150.00 over a quantity of 4 gives 37.50. A zero quantity writes 0
                // instead of dividing.
                if (ehpernambuco) {
                    strLinha += internalReg74.getTIPOITEM()
                            + NroPuro(StringUtils.formatNumeric("000000000000.00",
                            (internalReg74.getQTDEST().compareTo(BigDecimal.ZERO) == 0
                                    ? 0
                                    : BigDecimalUtil.getRounded(internalReg74.getVLRCUSTO().divide(internalReg74.getQTDEST(), MathContext.DECIMAL128), 2))))
                            + StringUtils.padl("0", 5, '0');
                }
                out.write(strLinha);
                // Each register line ends with CR LF.
                out.write("\r\n");
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg74);
        }

        return result;
    }

    /**
     * REFERENCIA is used only when the company issues NF-e and the product has PRODUTONFE = 1. A
     * missing product falls through with an empty code.
     */
    private String getCodigoProduto(BigDecimal CodProd, String NFE, SintegraBean params) throws Exception {
        String result = "";
        if (dmTSI.ehNFE_NaEmpresa(NFE)) {
            try {
                DynamicVO queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", CodProd);

                if (queDadosObsVO.asInt("PRODUTONFE") == 1) {
                    result = StringUtils.trim(queDadosObsVO.asString("REFERENCIA"));
                }
            } catch (ObjectNotFoundException e) {
            }
        }
        return getCodigoProduto(result, CodProd, false, params);
    }

    private BigDecimal getCustoProduto(SintegraBean params, BigDecimal CODEMP, BigDecimal CODPROD, BigDecimal CODLOCAL,
                                       String CONTROLE) throws Exception {
        int indiceCusto = params.getIndice_Custo_Inventario();
        dmSintegra.queTGFCUS().setNamedParameter("CODPROD", CODPROD);
        if (estbib.getFCustoPorEmpresa()) {
            dmSintegra.queTGFCUS().setNamedParameter("CODEMP", CODEMP);
        }
        if (estbib.getFUsaControleCusto()) {
            dmSintegra.queTGFCUS().setNamedParameter("CONTROLE", CONTROLE);
            // An empty control value is sent as a single space.
            if (CONTROLE.isEmpty()) {
                dmSintegra.queTGFCUS().setNamedParameter("CONTROLE", " ");
            }
        }
        if (estbib.getFUsaLocalCusto()) {
            dmSintegra.queTGFCUS().setNamedParameter("CODLOCAL", CODLOCAL);
        }

        // Indices 0, 1, 4 and 5 read cost at the inventory date. Indices 2, 3 and any other index
        // use datHoje, which starts at the epoch. Indices 4 and 5 read the same columns as 2 and
        // 3, but at the inventory date.
        if (indiceCusto == 0 || indiceCusto == 1 || indiceCusto == 4 || indiceCusto == 5) {
            dmSintegra.queTGFCUS().setNamedParameter("DTATUAL", params.getData_Inventario());
        } else {
            dmSintegra.queTGFCUS().setNamedParameter("DTATUAL", datHoje);
        }

        ResultSetDecorator rs_queTGFCUS = new ResultSetDecorator(dmSintegra.queTGFCUS().executeQuery());
        BigDecimal custo = BigDecimal.ZERO;
        try {
            if (rs_queTGFCUS.next() == true) {
                switch (indiceCusto) {
                    case 0:
                        custo = rs_queTGFCUS.getBigDecimal("CUSMEDICM");
                        break;
                    case 1:
                        custo = rs_queTGFCUS.getBigDecimal("CUSSEMICM");
                        break;
                    case 2:
                        custo = rs_queTGFCUS.getBigDecimal("CUSGER");
                        break;
                    case 3:
                        custo = rs_queTGFCUS.getBigDecimal("CUSREP");
                        break;
                    case 4:
                        custo = rs_queTGFCUS.getBigDecimal("CUSGER");
                        break;
                    case 5:
                        custo = rs_queTGFCUS.getBigDecimal("CUSREP");
                        break;
                    // An unknown index reads CUSMEDICM but uses datHoje as the date, unlike index
                    // 0.
                    default:
                        custo = rs_queTGFCUS.getBigDecimal("CUSMEDICM");
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTGFCUS);
        }
        // A missing row or a null column both give zero cost.
        if (custo == null)
            custo = BigDecimal.ZERO;
        return custo;
    }

    /**
     * Takes the first 8 characters of NCM. When that is empty, the IPI rate's CODFISIPI is used
     * instead. When the rate is also missing, the result is empty.
     */
    private String getNCM(String NCM, BigDecimal CODIPI) throws Exception {
        String result = StringUtils.copy(NCM, 1, 8);
        if (result.isEmpty()) {
            try {
                DynamicVO queIPIVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", CODIPI);
                result = StringUtils.copy(queIPIVO.asString("CODFISIPI").trim(), 1, 8);
            } catch (ObjectNotFoundException e) {
            }
        }
        return result;
    }

    /**
     * The company-product record's USOPROD takes precedence. The product's own USOPROD is used
     * only when that record is missing. M maps to 2, V maps to 5 and everything else maps to 1.
     */
    private String getTipoItem(BigDecimal codEmp, BigDecimal codProd, String usoProd) throws Exception {
        String strUsoProd;
        try {
            DynamicVO queTGFPEMVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
                    new Object[]{codEmp, codProd});
            strUsoProd = (queTGFPEMVO.asString("USOPROD"));
        } catch (ObjectNotFoundException e) {
            strUsoProd = usoProd;
        }
        if (strUsoProd.equals("M")) {
            return "2";
        } else if (strUsoProd.equals("V")) {
            return "5";
        } else {
            return "1";
        }
    }

    /**
     * Returns only 1, 2 or 3. Type P with partner 0 gives 1, type P with any other partner gives
     * 2, and every other type gives 3.
     */
    private String getCodigoPosse(String Tipo, BigDecimal CodParc) {
        if (Tipo.equals("P")) {
            if (CodParc.compareTo(BigDecimal.ZERO) == 0) {
                return "1";
            } else {
                return "2";
            }
        } else {
            return "3";
        }
    }

    private String make_Key_Reg74(BigDecimal CODPROD, BigDecimal CODEMP, BigDecimal CODPARC, String TIPO) {
        // intValue() drops any fraction, so CODPROD 10.5 and 10 share one key. Rows with equal
        // product, company, partner and type add into one bean.
        return CODPROD.intValue() + "_" + CODEMP.intValue() + "_" + CODPARC.intValue() + "_" + TIPO;
    }
}
