package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Record counters and running totals are kept in fields and updated by the generating methods, so
 * a call changes state that later calls read.
 */
public class SuperSintegraService {
    private EstBibService estBibService = null;
    private LivDTSin dmSintegra = null;
    private BasDTSIService dmTSI = null;
    private NativeSql queRegE510;
    private NativeSql queRegE520;
    private ResultSet rsReg0000;
    private int qtdRegE510;
    private int qtdRegE520;
    private int qtdRegBlocoH;
    private int qtdRegH001;
    private int qtdRegH020;
    private int qtdRegH025;
    private int qtdRegH230;
    private int qtdRegH235;
    private int qtdRegH990;
    private BigDecimal fTotalDebito;
    private BigDecimal fTotalCredito;
    private BigDecimal fTotalInd0;
    private BigDecimal fTotalInd1;

    private void gravaRegistroE520(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        if (!params.getListaRegistros().contains("E520")) {
            return;
        }
        this.fTotalInd0 = BigDecimal.ZERO;
        this.fTotalInd1 = BigDecimal.ZERO;
        this.queRegE520.setNamedParameter("CODEMP", params.getCodEmpresa());
        this.queRegE520.setNamedParameter("DATA", dtInicial);
        ResultSetDecorator rsQueRegE520 = new ResultSetDecorator(this.queRegE520.executeQuery());
        try {
            while (rsQueRegE520.next()) {
                QueMRegE520Bean regE520 = new QueMRegE520Bean();
                regE520.setReg("E520");
                // Codes 10, 11 and 12 are flagged 0 and summed into fTotalInd0. Every other code
                // is flagged 1 and summed into fTotalInd1.
                if (Arrays.asList(Integer.valueOf(10), Integer.valueOf(11), Integer.valueOf(12)).contains(Integer.valueOf(rsQueRegE520.getInt("CODIGO")))) {
                    regE520.setIndAj("0");
                    this.fTotalInd0 = this.fTotalInd0.add(rsQueRegE520.getBigDecimal("VALOR"));
                } else {
                    regE520.setIndAj("1");
                    this.fTotalInd1 = this.fTotalInd1.add(rsQueRegE520.getBigDecimal("VALOR"));
                }
                regE520.setDtAj(StringUtils.formatTimestamp(rsQueRegE520.getTimestamp("DATA"), "ddMMyyyy"));
                regE520.setVlAj(rsQueRegE520.getBigDecimal("VALOR"));
                regE520.setDescrAj(retirarLineFeed(rsQueRegE520.getString("OBSERVACAO")));
                insereLinhaTxt(regE520, regE520.getReg());
                this.qtdRegE520++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsQueRegE520);
        }
    }

    /**
     * Each record is written as one text line, so line breaks are stripped from the description
     * before it is cut to 255 characters and trimmed.
     */
    private String retirarLineFeed(String strTexto) {
        String result = StringUtils.replaceString(strTexto, "\n", "");
        String result2 = StringUtils.replaceString(result, "\r", "");
        return StringUtils.copy(result2, 1, 255).trim();
    }

    private void gravaRegistroE510(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        if (!params.getListaRegistros().contains("E510")) {
            return;
        }
        this.fTotalDebito = BigDecimal.ZERO;
        this.fTotalCredito = BigDecimal.ZERO;
        this.queRegE510.setNamedParameter("CODEMP", params.getCodEmpresa());
        this.queRegE510.setNamedParameter("DTINI", dtInicial);
        this.queRegE510.setNamedParameter("DTFIM", dtFinal);
        ResultSetDecorator rsQueRegE510 = new ResultSetDecorator(this.queRegE510.executeQuery());
        try {
            while (rsQueRegE510.next()) {
                QueMRegE510Bean regE510 = new QueMRegE510Bean();
                regE510.setReg("E510");
                regE510.setCfop(rsQueRegE510.getString("CODCFO"));
                regE510.setCstIpi(StringUtils.stringZero(rsQueRegE510.getString("CSTIPI"), 2));
                regE510.setVlContIpi(rsQueRegE510.getBigDecimal("VLRCTB"));
                regE510.setVlBcIpi(rsQueRegE510.getBigDecimal("BASEIPI"));
                regE510.setVlIpi(rsQueRegE510.getBigDecimal("VLRIPI"));
                // Entradas (1000-3999) geram credito; saidas (5000-6999) geram debito
                if (Integer.valueOf(regE510.getCfop()).intValue() >= 1000 && Integer.valueOf(regE510.getCfop()).intValue() <= 3999) {
                    this.fTotalCredito = this.fTotalCredito.add(regE510.getVlIpi());
                } else if (Integer.valueOf(regE510.getCfop()).intValue() >= 5000 && Integer.valueOf(regE510.getCfop()).intValue() <= 6999) {
                    this.fTotalDebito = this.fTotalDebito.add(regE510.getVlIpi());
                }
                insereLinhaTxt(regE510, regE510.getReg());
                this.qtdRegE510++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsQueRegE510);
        }
    }

    private void geraBlocoH(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal fEmpresa) throws Exception {
        Set<String> flisMarcados = params.getListaRegistros();
        if (!flisMarcados.contains("Bloco H")) {
            return;
        }
        // H001 and H990 always count as one record each in the block total.
        this.qtdRegH001 = 1;
        this.qtdRegH020 = 0;
        this.qtdRegH025 = 0;
        this.qtdRegH230 = 0;
        this.qtdRegH235 = 0;
        this.qtdRegH990 = 1;
        MutableDouble vlrTotH020 = new MutableDouble();
        ResultSet rsRegH025 = null;
        ResultSet rsRegH230 = null;
        List<QueMRegH025Bean> queMRegH025List = new ArrayList<>();
        try {
            boolean booRegH025IsEmpty = true;
            if (flisMarcados.contains("H020") || flisMarcados.contains("H025")) {
                rsRegH025 = abreRegH025(fEmpresa, params.getDtInventario());
                // next() moves onto the first row here, and gravaRegistroH025 reads that row
                // before advancing, so the cursor must not be advanced again before that call or
                // the first inventory row is lost.
                booRegH025IsEmpty = !rsRegH025.next();
            }
            boolean booRegH230IsEmpty = true;
            if (flisMarcados.contains("H230")) {
                rsRegH230 = abreRegH230(fEmpresa, params.getDtInicial(), params.getDtFinal());
                // As with H025, this next() leaves the cursor on the first row that
                // gravaRegistroH230's do-while loop consumes.
                booRegH230IsEmpty = !rsRegH230.next();
            }
            // H001 is flagged 1 only when neither inventory nor H230 data was found. When none of
            // H020, H025 or H230 is selected, both flags stay true and the indicator is 1.
            if (booRegH025IsEmpty && booRegH230IsEmpty) {
                insereLinhaSupSin("|H001|1|");
            } else {
                insereLinhaSupSin("|H001|0|");
            }
            gravaRegistro9900(queMReg9900, "H001", this.qtdRegH001);
            if (flisMarcados.contains("H020") || flisMarcados.contains("H025")) {
                vlrTotH020.setValue(0.0d);
                if (!booRegH025IsEmpty) {
                    gravaRegistroH025(queMRegH025List, rsRegH025, flisMarcados, vlrTotH020, params);
                }
                // The H025 records are buffered in the list instead of written at once, because
                // H020 carries their summed VL_ITEM and has to be written before them.
                geraRegistroH020(params, vlrTotH020);
                // H020 is written and counted even when no inventory row exists; its total is then
                // 0.
                this.qtdRegH020 = 1;
                gravaRegistro9900(queMReg9900, "H020", 1);
                if (flisMarcados.contains("H025")) {
                    for (QueMRegH025Bean queMRegH025 : queMRegH025List) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        this.qtdRegH025++;
                        insereLinhaTxt(queMRegH025, queMRegH025.getREG());
                    }
                    gravaRegistro9900(queMReg9900, "H025", this.qtdRegH025);
                }
                queMRegH025List.clear();
            }
            if (flisMarcados.contains("H230")) {
                if (!booRegH230IsEmpty) {
                    this.qtdRegH230 = gravaRegistroH230(rsRegH230, flisMarcados, params, fEmpresa);
                }
                gravaRegistro9900(queMReg9900, "H230", this.qtdRegH230);
                // qtdRegH235 is reset at the top of this method and grows across every
                // gravaRegistroH235 call. H235 lines are only produced while H230 rows are being
                // written.
                gravaRegistro9900(queMReg9900, "H235", this.qtdRegH235);
            }
            // The block total counts H001 and H990 themselves. Example: three H025 records and no
            // H230 give 1 + 1 + 3 + 0 + 0 + 1 = 6.
            this.qtdRegBlocoH = this.qtdRegH001 + this.qtdRegH020 + this.qtdRegH025 + this.qtdRegH230 + this.qtdRegH235 + this.qtdRegH990;
            geraTotalizador("H990", this.qtdRegBlocoH);
            gravaRegistro9900(queMReg9900, "H990", this.qtdRegH990);
        } finally {
            PersistenceHelper.closeResultSet(rsRegH025);
            PersistenceHelper.closeResultSet(rsRegH230);
        }
    }

    // Expects the result set already positioned on its first row
    private int gravaRegistroH230(ResultSet rsRegH230, Set<String> flisMarcados, SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
        int result = 0;
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegH230Bean mRegH230 = new QueMRegH230Bean();
            mRegH230.setREG("H230");
            mRegH230.setDT_INI_OP(StringUtils.formatTimestamp(rsRegH230.getTimestamp("DTNEG"), "ddMMyyyy"));
            mRegH230.setDT_FIN_OP(StringUtils.formatTimestamp(rsRegH230.getTimestamp("DTFATUR"), "ddMMyyyy"));
            mRegH230.setCOD_DOC_OP(rsRegH230.getLong("NUNOTA"));
            mRegH230.setCOD_ITEM(getCodigoProduto(rsRegH230.getString("PRODUTONFE"), Long.valueOf(rsRegH230.getLong("CODPROD"))));
            guardarProduto(Long.valueOf(rsRegH230.getLong("CODPROD")), mRegH230.getCOD_ITEM());
            // The quantity is formatted with three decimals and its dot removed, so the decimals
            // are implied.
            mRegH230.setQTD_PROD(PersistenceHelper.formatBigDecimal(rsRegH230.getBigDecimal("QTDNEG"), 3).replace(".", ""));
            mRegH230.setUNID(rsRegH230.getString("CODVOL"));
            // CUST_INC holds unit cost times QTDNEG, rounded to two places.
            mRegH230.setCUST_INC(BigDecimalUtil.getRounded(new BigDecimal(getCustoProduto(rsRegH230, params) * rsRegH230.getDouble("QTDNEG")), 2));
            mRegH230.setQTD_ENC(0L);
            mRegH230.setSD_CUST_INC(0L);
            result++;
            insereLinhaTxt(mRegH230, mRegH230.getREG());
            if (flisMarcados.contains("H235")) {
                gravaRegistroH235(rsRegH230, params, codEmpresa);
            }
        } while (rsRegH230.next());
        return result;
    }

    private void gravaRegistroH235(ResultSet rsRegH230, SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
        ResultSet rsRegH235 = null;
        try {
            rsRegH235 = abreRegH235(rsRegH230, codEmpresa, params.getDtInicial(), params.getDtFinal());
            while (rsRegH235.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegH235Bean mRegH235 = new QueMRegH235Bean();
                mRegH235.setREG("H235");
                mRegH235.setDT_INCL(StringUtils.formatTimestamp(rsRegH235.getTimestamp("DTNEG"), "ddMMyyyy"));
                mRegH235.setCOD_ITEM(getCodigoProduto(rsRegH235.getString("PRODUTONFE"), Long.valueOf(rsRegH235.getLong("CODPROD"))));
                guardarProduto(Long.valueOf(rsRegH235.getLong("CODPROD")), mRegH235.getCOD_ITEM());
                mRegH235.setQTD(PersistenceHelper.formatBigDecimal(rsRegH235.getBigDecimal("QTDNEG"), 3).replace(".", ""));
                mRegH235.setUNID(rsRegH235.getString("CODVOL"));
                // Despite the field name, VL_UNIT receives unit cost times quantity, rounded to
                // two places, as in H230.
                mRegH235.setVL_UNIT(BigDecimalUtil.getRounded(new BigDecimal(getCustoProduto(rsRegH235, params) * rsRegH235.getDouble("QTDNEG")), 2));
                insereLinhaTxt(mRegH235, mRegH235.getREG());
                this.qtdRegH235++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsRegH235);
        }
    }

    private void geraRegistroH020(SuperSintegraBean params, MutableDouble vlrTotH020) throws Exception {
        // String.format uses the default locale, so the decimal separator of the total follows it.
        String strLinha = "|H020|" + StringUtils.formatTimestamp(params.getDtInventario(), "ddMMyyyy") + String.format("|%1$.2f|", Float.valueOf(vlrTotH020.floatValue()));
        insereLinhaSupSin(strLinha);
    }

    // Groups consecutive rows by company, product, partner and type into one H025 record each
    private void gravaRegistroH025(List<QueMRegH025Bean> queMRegH025List, ResultSet rsRegH025, Set<String> flisMarcados, MutableDouble vlrTotH020, SuperSintegraBean params) throws Exception {
        // codPosse and codItem are scratch holders refilled for each group; only the bean keeps
        // their values.
        MutableInt codPosse = new MutableInt();
        MutableInt codItem = new MutableInt();
        MutableInt codEmpAnt = new MutableInt();
        MutableInt codProdAnt = new MutableInt();
        MutableInt codParcAnt = new MutableInt();
        MutableDouble custoProd = new MutableDouble();
        MutableDouble somaCustoProd = new MutableDouble();
        MutableDouble somaQtdEst = new MutableDouble();
        StringBuilder tipoAnt = new StringBuilder();
        QueMRegH025Bean queMRegH025 = new QueMRegH025Bean();
        iniciarQuebra(rsRegH025, queMRegH025, codEmpAnt, codProdAnt, codParcAnt, tipoAnt, custoProd, somaCustoProd, somaQtdEst, codPosse, codItem);
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            // On the first pass iniciarQuebra has just copied this row's key, so the test is false
            // and the row goes to the else branch. Rows must arrive ordered by CODEMP, CODPROD,
            // CODPARC and TIPO; a key that reappears after a different key starts a second H025
            // record.
            if (codEmpAnt.intValue() != rsRegH025.getInt("CODEMP") || codProdAnt.intValue() != rsRegH025.getInt("CODPROD") || codParcAnt.intValue() != rsRegH025.getInt("CODPARC") || !tipoAnt.toString().equals(rsRegH025.getString("TIPO"))) {
                finalizarQuebra(queMRegH025List, queMRegH025, somaCustoProd, somaQtdEst, vlrTotH020);
                queMRegH025 = new QueMRegH025Bean();
                iniciarQuebra(rsRegH025, queMRegH025, codEmpAnt, codProdAnt, codParcAnt, tipoAnt, custoProd, somaCustoProd, somaQtdEst, codPosse, codItem);
                processarLinha(rsRegH025, custoProd, somaCustoProd, somaQtdEst, params);
            } else {
                processarLinha(rsRegH025, custoProd, somaCustoProd, somaQtdEst, params);
            }
        } while (rsRegH025.next());
        finalizarQuebra(queMRegH025List, queMRegH025, somaCustoProd, somaQtdEst, vlrTotH020);
    }

    private void finalizarQuebra(List<QueMRegH025Bean> queMRegH025List, QueMRegH025Bean queMRegH025, MutableDouble somaCustoProd, MutableDouble somaQtdEst, MutableDouble vlrTotH020) throws Exception {
        // A group whose quantities sum to zero makes this double division non-finite, and new
        // BigDecimal then throws NumberFormatException.
        BigDecimal vlUnit = BigDecimalUtil.getRounded(new BigDecimal(somaCustoProd.doubleValue() / somaQtdEst.doubleValue()), 3);
        queMRegH025.setVL_UNIT(PersistenceHelper.formatBigDecimal(vlUnit, 3).replace(".", ""));
        BigDecimal qtd = BigDecimalUtil.getRounded(new BigDecimal(somaQtdEst.doubleValue()), 3);
        queMRegH025.setQTD(PersistenceHelper.formatBigDecimal(qtd, 3).replace(".", ""));
        // VL_ITEM is rebuilt from the rounded unit value and quantity, not taken from the cost
        // sum. Example: cost sum 10.00 over quantity 3 gives 3.333, and 3.333 × 3.000 = 9.999,
        // which rounds to 10.00.
        queMRegH025.setVL_ITEM(BigDecimalUtil.getRounded(new BigDecimal(vlUnit.doubleValue() * qtd.doubleValue()), 2));
        vlrTotH020.add(queMRegH025.getVL_ITEM().doubleValue());
        queMRegH025List.add(queMRegH025);
    }

    private void processarLinha(ResultSet rsRegH025, MutableDouble custoProd, MutableDouble somaCustoProd, MutableDouble somaQtdEst, SuperSintegraBean params) throws Exception {
        custoProd.setValue(getCustoProduto(rsRegH025, params));
        // Each row's cost is rounded to two places before it is summed. Example: unit cost 1.234 ×
        // quantity 2 adds 2.47, not 2.468.
        somaCustoProd.add(BigDecimalUtil.getRounded(custoProd.doubleValue() * rsRegH025.getDouble("QTDEST"), 2));
        somaQtdEst.add(rsRegH025.getDouble("QTDEST"));
    }

    private double getCustoProduto(ResultSet info, SuperSintegraBean params) throws Exception {
        double custo;
        int indiceCusto = params.getCustoInventario();
        custo = 0.0d;
        NativeSqlDecorator queTGFCUS = new NativeSqlDecorator(this.dmSintegra.queTGFCUS());
        queTGFCUS.setNamedParameter("CODPROD", info.getBigDecimal("CODPROD"));
        // CODEMP, CONTROLE and CODLOCAL are bound only when the matching costing option is on, so
        // the query's filter depends on these flags.
        if (this.estBibService.getFCustoPorEmpresa()) {
            queTGFCUS.setNamedParameter("CODEMP", info.getBigDecimal("CODEMP"));
        }
        if (this.estBibService.getFUsaControleCusto()) {
            queTGFCUS.setNamedParameter("CONTROLE", info.getString("CONTROLE"));
            // Only an empty string is replaced; a null CONTROLE stays null, because
            // equalsIgnoreCase returns false for it.
            if ("".equalsIgnoreCase((String) queTGFCUS.getNamedParameter("CONTROLE"))) {
                queTGFCUS.setNamedParameter("CONTROLE", " ");
            }
        }
        if (this.estBibService.getFUsaLocalCusto()) {
            queTGFCUS.setNamedParameter("CODLOCAL", info.getBigDecimal("CODLOCAL"));
        }
        // Indices 0, 1, 4 and 5 look up cost at the inventory date; every other index uses the
        // period's final date.
        if (CommonRules.arrayContains(new Integer[]{0, 1, 4, 5}, indiceCusto)) {
            queTGFCUS.setNamedParameter("DTATUAL", params.getDtInventario());
        } else {
            queTGFCUS.setNamedParameter("DTATUAL", params.getDtFinal());
        }
        ResultSet rsTGFCUS = null;
        try {
            rsTGFCUS = queTGFCUS.executeQuery();
            if (rsTGFCUS.next()) {
                // Index 5 and any unlisted index read CUSREP. When no cost row is found, the cost
                // stays 0.
                switch (indiceCusto) {
                    case 0:
                        custo = rsTGFCUS.getDouble("CUSMEDICM");
                        break;
                    case 1:
                        custo = rsTGFCUS.getDouble("CUSSEMICM");
                        break;
                    case 2:
                    case 4:
                        custo = rsTGFCUS.getDouble("CUSGER");
                        break;
                    default:
                        custo = rsTGFCUS.getDouble("CUSREP");
                        break;
                }
            }
            return custo;
        } finally {
            PersistenceHelper.closeResultSet(rsTGFCUS);
        }
    }

    private void iniciarQuebra(ResultSet rsRegH025, QueMRegH025Bean queMRegH025, MutableInt codEmpAnt, MutableInt codProdAnt, MutableInt codParcAnt, StringBuilder tipoAnt, MutableDouble custoProd, MutableDouble somaCustoProd, MutableDouble somaQtdEst, MutableInt codPosse, MutableInt codItem) throws Exception {
        codEmpAnt.setValue(rsRegH025.getInt("CODEMP"));
        codProdAnt.setValue(rsRegH025.getInt("CODPROD"));
        codParcAnt.setValue(rsRegH025.getInt("CODPARC"));
        tipoAnt.delete(0, tipoAnt.length());
        tipoAnt.append(rsRegH025.getString("TIPO"));
        somaCustoProd.setValue(0.0d);
        somaQtdEst.setValue(0.0d);
        queMRegH025.setREG("H025");
        queMRegH025.setCHAVE(rsRegH025.getBigDecimal("CODPROD"));
        // Possession: 0 = own stock, 1 = own stock held by a partner, 2 = partner's stock
        if ("P".equalsIgnoreCase(rsRegH025.getString("TIPO"))) {
            if (rsRegH025.getInt("CODPARC") == 0) {
                codPosse.setValue(0);
            } else {
                codPosse.setValue(1);
            }
        } else {
            codPosse.setValue(2);
        }
        // R maps to 0, M to 1 and V to 4. Any other value, including null, maps to 9.
        if ("R".equals(rsRegH025.getString("USOPROD"))) {
            codItem.setValue(0);
        } else if ("M".equals(rsRegH025.getString("USOPROD"))) {
            codItem.setValue(1);
        } else if ("V".equals(rsRegH025.getString("USOPROD"))) {
            codItem.setValue(4);
        } else {
            codItem.setValue(9);
        }
        queMRegH025.setIND_PROP(codPosse.longValue());
        // Only own stock leaves COD_PART empty. Otherwise the partner code is written and the
        // partner is registered for output, even when TIPO is not P and CODPARC is 0.
        if (codPosse.intValue() == 0) {
            queMRegH025.setCOD_PART("");
        } else {
            queMRegH025.setCOD_PART(BasDTSIService.formatCodpart(rsRegH025.getString("CODPARC")));
            guardaParceiro(rsRegH025.getInt("CODPARC"));
        }
        queMRegH025.setIND_INV(codItem.longValue());
        // Only an empty NCM falls back to COD_NCM. Either value is left-padded with zeros to eight
        // characters.
        if (!"".equals(rsRegH025.getString("NCM"))) {
            queMRegH025.setCOD_NCM(StringUtils.padl(rsRegH025.getString("NCM"), 8, '0'));
        } else {
            queMRegH025.setCOD_NCM(StringUtils.padl(rsRegH025.getString("COD_NCM"), 8, '0'));
        }
        queMRegH025.setCOD_ITEM(getCodigoProduto(Long.valueOf(rsRegH025.getLong("CODPROD"))));
        guardarProduto(Long.valueOf(rsRegH025.getLong("CODPROD")), queMRegH025.getCOD_ITEM());
        queMRegH025.setUNID(rsRegH025.getString("CODVOL"));
        queMRegH025.setCOD_INF_OBS("");
    }

    private String getCodigoProduto(Long codProd) throws Exception {
        String result = "";
        // rsReg0000 must already be on a row. For a company without NFE the code is always empty,
        // and REFERENCIA is offered only when the product's PRODUTONFE equals 1.
        if (this.dmTSI.ehNFE_NaEmpresa(this.rsReg0000.getString("NFE"))) {
            ProdutoVO queDadosProdVO = getProdutoVO(codProd);
            if (queDadosProdVO != null && queDadosProdVO.asInt("PRODUTONFE") == 1) {
                result = StringUtils.trim(queDadosProdVO.asString("REFERENCIA"));
            }
            result = getCodigoProduto(result, codProd);
        }
        return result;
    }
}
