package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.InfoCF;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.InfoCFService;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.ItemCF;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.InternalKeyLine;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.SituacaoTributaria;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

public class SintegraService {
    EntityFacade entityFacade;
    InfoCFService dmInfoCF = null;
    LivDTSin dmSintegra = null;
    ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;
    BasDTSIService dmTSI = null;
    String Modelo = "";
    String strSerie = "";
    int intTIPTITGNREST = 0;

    private void Registro60DiarioItemResumo(SintegraBean params, List<InternalKeyLine> listaReg60) throws Exception {
        Map<String, ItemCF> listaReg60D = new HashMap<>();
        Map<String, ItemCF> listaReg60R = new HashMap<>();
        String strCodProd14 = "";

        try {
            ResultSet rs_TGFCAB = dmInfoCF.AbrirTodasNotas(params.getCodEmpresa(), dmTSI.getTOPIMPFISCAL(params.getCodEmpresa()), params.getDtInicial(), params.getDtFinal());

            try {
                while (rs_TGFCAB.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    InfoCF infoCF = dmInfoCF.getInfo(rs_TGFCAB);

                    for(int i = 0; i < infoCF.count(); ++i) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        String strCodProd = this.getCodigoProduto(infoCF.get(i).produtoNFE, infoCF.get(i).codigo, true, params);
                        // The product code is always 14 wide: "123" becomes "00000000000123" with
                        // the zero option, otherwise "123" followed by 11 spaces.
                        if (params.isCodigoProdutoComZerosEsquerda()) {
                            strCodProd14 = StringUtils.padl(strCodProd, 14, '0');
                        } else {
                            strCodProd14 = StringUtils.padr(strCodProd, 14);
                        }

                        // A taxed item with a positive base but zero tax gets a tax value of 0.001
                        // before it is written or accumulated.
                        if (infoCF.get(i).baseImposto.compareTo(BigDecimal.ZERO) > 0 && infoCF.get(i).valorImposto.compareTo(BigDecimal.ZERO) == 0 && infoCF.get(i).situacaoTributaria == SituacaoTributaria.stTributado) {
                            infoCF.get(i).valorImposto = new BigDecimal(0.001);
                        }

                        InternalKeyLine reg60;
                        BigDecimal valorUnitario;
                        String strVlrProd;
                        if (params.isReg60Item()) {
                            reg60 = new InternalKeyLine();
                            reg60.chave = "60I" + StringUtils.formatTimestamp(infoCF.fDataEmissao, "yyyyMMdd") + StringUtils.padr(this.getSerie(infoCF.fSerieECF), 20);
                            valorUnitario = infoCF.get(i).valorUnitario;
                            // Unit values below 0.01 are written as 0.01.
                            if (valorUnitario.doubleValue() < 0.01) {
                                valorUnitario = new BigDecimal(0.01);
                            }

                            // Only ci31_99 and ci69_02 write the unit value with three decimals;
                            // other agreements use two.
                            if (this.convenioICMS != ConvenioICMSEnum.ci31_99 && this.convenioICMS != ConvenioICMSEnum.ci69_02) {
                                strVlrProd = this.NroPuro(StringUtils.formatNumeric("00000000000.00", valorUnitario));
                            } else {
                                strVlrProd = this.NroPuro(StringUtils.formatNumeric("0000000000.000", valorUnitario));
                            }

                            this.GuardarProduto(infoCF.get(i).codigo, strCodProd14, params);
                            reg60.linha = reg60.chave + infoCF.fModeloDocumento + StringUtils.padl(this.getNumeroNota(infoCF.fNumero), 6, '0') + StringUtils.padl(i + 1, 3, '0') + strCodProd14 + this.NroPuro(StringUtils.formatNumeric("0000000000.000", infoCF.get(i).quantidade)) + strVlrProd + this.NroPuro(StringUtils.formatNumeric("0000000000.00", infoCF.get(i).baseImposto)) + this.situacaoTributariaReg60(infoCF.get(i)) + this.NroPuro(StringUtils.formatNumeric("0000000000.00", infoCF.get(i).valorImposto)) + StringUtils.pad("", 16);
                            listaReg60.add(reg60);
                        }

                        String chave = "";
                        if (params.isReg60Diario()) {
                            this.GuardarProduto(infoCF.get(i).codigo, strCodProd14, params);
                            // Daily totals are keyed by date, series, product, situation letter
                            // and rate. An item therefore sums only with items that match in all
                            // five.
                            chave = "60D" + StringUtils.formatTimestamp(infoCF.fDataEmissao, "yyyyMMdd") + StringUtils.padr(this.getSerie(infoCF.fSerieECF), 20) + strCodProd14 + this.SitTribToString(infoCF.get(i).situacaoTributaria) + this.NroPuro(StringUtils.formatNumeric("00.00", infoCF.get(i).aliquota));
                            this.AcumularRegistro60(chave, listaReg60D, infoCF.get(i));
                        }

                        if (params.isReg60ResumoMensal()) {
                            this.GuardarProduto(infoCF.get(i).codigo, strCodProd14, params);
                            // Monthly totals are keyed by month and product only, so different
                            // situations of one product merge into one entry.
                            chave = "60R" + StringUtils.formatTimestamp(infoCF.fDataEmissao, "MMyyyy") + strCodProd14;
                            this.AcumularRegistro60(chave, listaReg60R, infoCF.get(i));
                        }
                    }
                }

                InternalKeyLine reg60;
                if (params.isReg60Diario()) {
                    // HashMap iteration order is unspecified, so daily and monthly lines enter the
                    // list in no fixed order.
                    for (String key : listaReg60D.keySet()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        ItemCF itemCF = listaReg60D.get(key);
                        // Daily totals whose summed value is zero or negative are not written.
                        if (itemCF.valorTotal.compareTo(BigDecimal.ZERO) > 0) {
                            reg60 = new InternalKeyLine();
                            // The first 45 characters are "60D" (3) + yyyyMMdd (8) + series (20) +
                            // product (14). This drops the situation letter and rate that only
                            // split the grouping. The rate still reaches the line through
                            // situacaoTributariaReg60.
                            reg60.chave = StringUtils.copy(key, 1, 45);
                            reg60.linha = reg60.chave + this.NroPuro(StringUtils.formatNumeric("0000000000.000", itemCF.quantidade)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.valorTotal)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.baseImposto)) + this.situacaoTributariaReg60(itemCF) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", itemCF.valorImposto)) + StringUtils.pad("", 19);
                            listaReg60.add(reg60);
                        }
                    }
                }

                if (params.isReg60ResumoMensal()) {
                    for (String key : listaReg60R.keySet()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        ItemCF itemCF = listaReg60R.get(key);
                        // Monthly totals are written unless they have no base and are non-taxed.
                        if (itemCF.baseImposto.compareTo(BigDecimal.ZERO) > 0 || itemCF.situacaoTributaria != SituacaoTributaria.stNaoTributado) {
                            reg60 = new InternalKeyLine();
                            reg60.chave = key;
                            reg60.linha = reg60.chave + this.NroPuro(StringUtils.formatNumeric("0000000000.000", itemCF.quantidade)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.valorTotal)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.baseImposto)) + this.situacaoTributariaReg60(itemCF) + StringUtils.pad("", 54);
                            listaReg60.add(reg60);
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs_TGFCAB);
            }
        } finally {
            // The maps are emptied even on failure or cancellation; only listaReg60 carries
            // results out.
            listaReg60D.clear();
            listaReg60R.clear();
        }

    }

    /**
     * Sums an item into the entry for its key, creating the entry on first use. The situation and
     * rate kept are those of the first item seen for the key; later items only add amounts.
     */
    private void AcumularRegistro60(String chave, Map<String, ItemCF> lista, ItemCF itemCF) {
        ItemCF itemAcumCF = lista.get(chave);
        if (itemAcumCF == null) {
            itemAcumCF = new ItemCF();
            itemAcumCF.situacaoTributaria = itemCF.situacaoTributaria;
            itemAcumCF.aliquota = itemCF.aliquota;
            lista.put(chave, itemAcumCF);
        }

        itemAcumCF.quantidade = itemAcumCF.quantidade.add(itemCF.quantidade);
        itemAcumCF.valorTotal = itemAcumCF.valorTotal.add(itemCF.valorTotal);
        itemAcumCF.baseImposto = itemAcumCF.baseImposto.add(itemCF.baseImposto);
        itemAcumCF.valorImposto = itemAcumCF.valorImposto.add(itemCF.valorImposto);
    }

    /**
     * Gives the single-letter code used inside the 60D key, with a blank for any other situation.
     */
    private String SitTribToString(SituacaoTributaria situacaoTributaria) {
        switch (situacaoTributaria) {
            case stSubstituicao:
                return "F";
            case stIsento:
                return "I";
            case stNaoTributado:
                return "N";
            case stTributado:
                return "T";
            default:
                return " ";
        }
    }

    /**
     * Always 4 characters for the letter codes and the blank. Taxed items write their rate in
     * place of a letter.
     */
    private String situacaoTributariaReg60(ItemCF itemCF) throws Exception {
        switch (itemCF.situacaoTributaria) {
            case stSubstituicao:
                return StringUtils.padr("F", 4);
            case stIsento:
                return StringUtils.padr("I", 4);
            case stNaoTributado:
                return StringUtils.padr("N", 4);
            case stTributado:
                return this.NroPuro(StringUtils.formatNumeric("00.00", itemCF.aliquota));
            default:
                return StringUtils.pad("", 4);
        }
    }

    private void Registro60MestreAnalitico(SintegraBean params, List<InternalKeyLine> listaReg60MA) throws Exception {
        // Starts at -1 so the first row always opens a new 60M group.
        BigDecimal NroAux = new BigDecimal(-1);
        String strDataEmis = "";
        boolean EhPernambuco = this.EhEmpresaPernambuco(params.getCodEmpresa());
        this.dmSintegra.queReg60_Restore_Default();
        // absolute() and previous() are used on this result set, so it has to be scrollable.
        this.dmSintegra.queReg60().setScrollableResult(true);
        this.dmSintegra.queReg60().setNamedParameter("CODEMP", params.getCodEmpresa());
        this.dmSintegra.queReg60().setNamedParameter("DTINI", params.getDtInicial());
        this.dmSintegra.queReg60().setNamedParameter("DTFIM", params.getDtFinal());
        ResultSet rs_queReg60 = new ResultSetDecorator(this.dmSintegra.queReg60().executeQuery());

        try {
            while (rs_queReg60.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                InternalKeyLine reg60;
                if (NroAux.compareTo(rs_queReg60.getBigDecimal("NUECF")) != 0) {
                    strDataEmis = StringUtils.formatTimestamp(rs_queReg60.getTimestamp("DTMOV"), "yyyyMMdd");
                    NroAux = rs_queReg60.getBigDecimal("NUECF");
                    this.strSerie = this.getSerie(rs_queReg60.getString("NROSERIE"));
                    this.Modelo = rs_queReg60.getString("MODDOC").toUpperCase();
                    // The position of the group's first row is saved here. The inner loop below
                    // moves the cursor ahead, and the header fields (TOTINI, TOTFIM, counters)
                    // must be read from this row.
                    int bmk = rs_queReg60.getRow();
                    BigDecimal curCanceladas = BigDecimal.ZERO;
                    BigDecimal curDescontos = BigDecimal.ZERO;
                    BigDecimal curISS = BigDecimal.ZERO;
                    BigDecimal curICMS = BigDecimal.ZERO;
                    String sitTrib = "";

                    try {
                        // Steps back one row so the inner loop's first next() lands on the group's
                        // first row again. That row's VLRACUM and VLRICMS are then counted too.
                        rs_queReg60.previous();

                        // Consumes every consecutive row with the same NUECF. Only adjacent rows
                        // form one group, so the query must return rows ordered by NUECF or one
                        // ECF yields several 60M lines.
                        while (rs_queReg60.next() && NroAux.compareTo(rs_queReg60.getBigDecimal("NUECF")) == 0) {
                            BackgroundProcess.getInstance().isCanceledProcess();
                            curICMS = curICMS.add(rs_queReg60.getBigDecimal("VLRICMS"));
                            sitTrib = rs_queReg60.getString("TRIBUTACAO").toUpperCase();
                            if (sitTrib.equals("CANC")) {
                                curCanceladas = curCanceladas.add(rs_queReg60.getBigDecimal("VLRACUM"));
                            } else if (sitTrib.equals("DESC")) {
                                curDescontos = curDescontos.add(rs_queReg60.getBigDecimal("VLRACUM"));
                            } else if (sitTrib.equals("ISS")) {
                                curISS = curISS.add(rs_queReg60.getBigDecimal("VLRACUM"));
                            }
                        }
                    } finally {
                        // Returns to the group's first row even when the inner loop throws. The
                        // outer loop then resumes there and emits a 60A for every row of the
                        // group, this one included.
                        rs_queReg60.absolute(bmk);
                    }

                    // Net sales is the register delta minus cancellations, discounts and ISS.
                    // Example: TOTINI 1000, TOTFIM 1500, CANC 20, DESC 10, ISS 30 gives 440.
                    BigDecimal curVendaLiquida = rs_queReg60.getBigDecimal("TOTFIM").subtract(rs_queReg60.getBigDecimal("TOTINI")).subtract(curCanceladas).subtract(curDescontos).subtract(curISS);
                    reg60 = new InternalKeyLine();
                    reg60.chave = "60M" + strDataEmis + StringUtils.pad(strSerie, 20) + "M";
                    // Layout depends on the agreement. ci31_99 writes the 3-digit register number
                    // before a 15-wide series, omits CONTREINICIO, writes TOTINI and pads 45. The
                    // others write the 20-wide series first, add CONTREINICIO, write TOTFIM minus
                    // TOTINI and pad 37.
                    reg60.linha = "60M" + strDataEmis + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.padl(rs_queReg60.getBigDecimal("NROCAIXA"), 3, '0') + StringUtils.pad(strSerie, 15) : StringUtils.pad(strSerie, 20) + StringUtils.padl(rs_queReg60.getBigDecimal("NROCAIXA"), 3, '0')) + StringUtils.pad(Modelo, 2) + StringUtils.padl(rs_queReg60.getBigDecimal("CONTINI"), 6, '0') + StringUtils.padl(rs_queReg60.getBigDecimal("CONTFIM"), 6, '0') + StringUtils.padl(rs_queReg60.getBigDecimal("CONTZ"), 6, '0') + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? "" : StringUtils.padl(rs_queReg60.getBigDecimal("CONTREINICIO"), 3, '0')) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", this.convenioICMS == ConvenioICMSEnum.ci31_99 ? rs_queReg60.getBigDecimal("TOTINI") : rs_queReg60.getBigDecimal("TOTFIM").subtract(rs_queReg60.getBigDecimal("TOTINI")))) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", rs_queReg60.getBigDecimal("TOTFIM"))) + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.pad("", 45) : StringUtils.pad("", 37));
                    if (EhPernambuco) {
                        // Companies in Pernambuco get the opening total, net sales, accumulated
                        // ICMS and five zeros appended to the 60M line.
                        reg60.linha = reg60.linha + this.NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg60.getBigDecimal("TOTINI"))) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", curVendaLiquida)) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", curICMS)) + StringUtils.padr("0", 5, '0');
                    }

                    listaReg60MA.add(reg60);
                }

                String sitTrib = rs_queReg60.getString("TRIBUTACAO").toUpperCase();
                reg60 = new InternalKeyLine();
                reg60.chave = "60A" + strDataEmis + StringUtils.pad(strSerie, 20) + "A";
                // Under ci31_99 the CODMAQ number takes the place of the 20-wide series, and the
                // padding shrinks from 96 to 79 otherwise.
                reg60.linha = "60A" + strDataEmis + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.padl(rs_queReg60.getBigDecimal("CODMAQ"), 3, '0') : StringUtils.pad(strSerie, 20)) + StringUtils.pad(sitTrib, 4) + this.NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queReg60.getBigDecimal("VLRACUM"))) + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.pad("", 96) : StringUtils.pad("", 79));
                listaReg60MA.add(reg60);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg60);
        }

    }

    /**
     * Returns the number of 55 lines written, or 0 when the company query returns no row.
     */
    private int Registro55(SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 55...");
        ResultSetDecorator rs_queReg10 = this.AbreQueryInt(this.dmSintegra.queReg10(), params.getCodEmpresa());

        try {
            if (!rs_queReg10.next()) {
                return result;
            }

            this.dmSintegra.queReg55().setNamedParameter("CODEMP", params.getCodEmpresa());
            this.dmSintegra.queReg55().setNamedParameter("DTINI", params.getDtInicial());
            this.dmSintegra.queReg55().setNamedParameter("DTFIM", params.getDtFinal());
            this.dmSintegra.queReg55().setNamedParameter("CODTIPTIT", this.intTIPTITGNREST);
            ResultSetDecorator rs_queReg55 = new ResultSetDecorator(this.dmSintegra.queReg55().executeQuery());

            try {
                while (rs_queReg55.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    ResultSetDecorator rs_queTGFPAR = this.AbreQueryInt(this.dmSintegra.queTGFPAR(), rs_queReg55.getBigDecimal("CODPARC"));

                    boolean islocalizouParceiro = rs_queTGFPAR.next();

                    try {
                        // Unless the UF filter contains "TODAS", a title is skipped when its
                        // partner is missing or has another UF. The finally still closes the
                        // partner result set.
                        if (!params.getUf().contains("TODAS") && (!islocalizouParceiro || !rs_queTGFPAR.getString("UF").equals(params.getUf()))) {
                            continue;
                        }

                        String strInscricao = "";
                        // The partner UF is empty only when the partner is missing, which can pass
                        // the filter just with "TODAS".
                        String uFParceiro = islocalizouParceiro ? rs_queTGFPAR.getString("UF") : "";
                        // A partner in the company's own UF uses the company registration.
                        // Otherwise the registration for CODEMP and CODUF is looked up, and it
                        // stays blank when no record exists.
                        if (islocalizouParceiro && rs_queTGFPAR.getString("UF").equals(rs_queReg10.getString("UF"))) {
                            strInscricao = rs_queReg10.getString("INSC_ESTADUAL");
                        } else {
                            try {
                                DynamicVO queTSIIUFVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("InscricaoUnidadeFederativa", new Object[]{rs_queReg55.getBigDecimal("CODEMP"), rs_queReg55.getBigDecimal("CODUF")});
                                if (!queTSIIUFVO.asString("INSCRICAO").isEmpty()) {
                                    strInscricao = queTSIIUFVO.asString("INSCRICAO");
                                }
                            } catch (ObjectNotFoundException ignored) {
                            }
                        }

                        // The agency code is cut to its first 4 characters, trimmed, then
                        // zero-padded back to 4.
                        out.write("55" + StringUtils.padr(rs_queReg55.getString("CGC"), 14, " ") + StringUtils.padr(strInscricao, 14, " ") + StringUtils.formatTimestamp(rs_queReg55.getTimestamp("DHBAIXA"), "yyyyMMdd") + rs_queReg10.getString("UF") + uFParceiro + StringUtils.padl(rs_queReg55.getBigDecimal("CODBCO_CTA"), 3, '0') + StringUtils.padl(StringUtils.copy(rs_queReg55.getString("CODAGE"), 1, 4).trim(), 4, '0') + StringUtils.padr(rs_queReg55.getString("HISTORICO"), 20, " ") + this.NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg55.getBigDecimal("VLRBAIXA"))) + StringUtils.formatTimestamp(rs_queReg55.getTimestamp("DTVENC"), "yyyyMMdd") + StringUtils.formatTimestamp(rs_queReg55.getTimestamp("DTNEG"), "MMyyyy") + StringUtils.padr("0", 30, "0"));
                        out.write("\r\n");
                        ++result;
                    } finally {
                        JdbcUtils.closeResultSet(rs_queTGFPAR);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queReg55);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg10);
        }

        return result;
    }
}
