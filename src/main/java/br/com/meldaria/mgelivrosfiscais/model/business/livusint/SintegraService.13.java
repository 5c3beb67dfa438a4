package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the Sintegra fiscal records for types 50 and 51 and keeps the
 * per-partner situation used by type 88.
 */
public class SintegraService {
    EntityFacade entityFacade;
    LivDTSin dmSintegra = null;
    ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;
    BasDTSIService dmTSI = null;
    MemReg54Bean internalReg54 = null;
    /**
     * Per-partner type 88 situation, filled by GuardarParceiro88 and keyed by partner code.
     */
    Map<Integer, MemCliParcBean> cliParc88 = new HashMap<>();
    protected boolean booROI = false;
    String Destinatario = "";
    String CGC = "";
    String UF = "";
    String InscEstadual = "";
    String Modelo = "";
    String strSerie = "";
    String strSubSerie = "";
    BigDecimal Nota = BigDecimal.ZERO;
    BigDecimal NUNOTA = BigDecimal.ZERO;

    String strCFOP = "";
    String strEmitente = "";
    String strCancelamento = "";
    /**
     * Returns 0 and writes nothing unless the type 51 IPI option is set. Otherwise it returns the
     * number of lines written.
     */
    private int Registro51(SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        if (!params.isReg51_IPI_Industria()) return result;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 51...");
        dmSintegra.queReg51().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg51().setNamedParameter("DTINI", params.getDtInicial());
        dmSintegra.queReg51().setNamedParameter("DTFIM", params.getDtFinal());
        ResultSetDecorator rs_queReg51 = new ResultSetDecorator(dmSintegra.queReg51().executeQuery());
        String strBaseIPI = "";
        try {
            while (rs_queReg51.next()) {

                if (this.EhEmpresaPernambuco(params.getCodEmpresa())) {
                    // The IPI base is added only for Pernambuco companies. Elsewhere the empty
                    // string leaves the line without this trailing field.
                    strBaseIPI = NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("BASEIPI")));
                } else {
                    strBaseIPI = "";
                }

                // These locals hide the fields of the same name. Registro51 never changes the
                // fields, while Registro50 writes this.Nota, this.NUNOTA and this.strSerie.
                BigDecimal Nota = getNumeroNota(rs_queReg51.getBigDecimal("NUMNOTA"));
                BigDecimal NUNOTA = rs_queReg51.getBigDecimal("NUNOTA");
                carregarCGCInscUF(rs_queReg51, params.getCodEmpresa(), params);
                String strSerie = getSerie(rs_queReg51.getString("SERIENOTA"));

                String strSubSerie = "";
                String strCancelamento = "";

                if (booROI) {
                    strCancelamento = " ";
                } else if (rs_queReg51.getString("DENEGADA").equals("D")) {
                    strCancelamento = "2";
                } else {
                    strCancelamento = ((NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N");
                }
                // In ROI mode, rows with NUNOTA zero or negative are dropped. The cancellation
                // flag above has already been worked out for them but is not used.
                if (booROI && NUNOTA.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                //Notas de Entrada e não pode montar 54
                if ((internalReg54 != null) && (internalReg54.getORIGEM().equals("A")) && ((internalReg54.getCODCFO().intValue() == 1604) || (internalReg54.getCODCFO().intValue() == 2604)) && (convenioICMS != ConvenioICMSEnum.ci69_02)) {
                    // This leaves the whole method, not just the current row. Rows already written
                    // stay in the count, and the finally block still closes the result set. The
                    // test reads the stored type-54 item, not the current row.
                    return result;
                }
                out.write("51" +
                        CGC +
                        InscEstadual +
                        StringUtils.formatTimestamp(rs_queReg51.getTimestamp("DHMOV"), "yyyyMMdd") +
                        UF +
                        ((convenioICMS == ConvenioICMSEnum.ci31_99) ? StringUtils.pad(strSerie, 2) + StringUtils.pad(strSubSerie, 2) : StringUtils.pad(strSerie, 3)) +
                        StringUtils.padl(Nota.abs(), 6, '0') +
                        ((convenioICMS == ConvenioICMSEnum.ci31_99) ? StringUtils.padl(rs_queReg51.getString("CODCFO"), 3, '0') : StringUtils.padl(rs_queReg51.getString("CODCFO"), 4, '0')) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("VLRCTB"))) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("VLRIPI"))) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("ISENTASIPI"))) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("OUTRASIPI"))) +
                        StringUtils.pad("", 20) +
                        strCancelamento + strBaseIPI);
                // Every record ends with CR LF.
                out.write("\r\n");
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg51);
        }
        return result;
    }

    //######################
    //##   REGISTRO 50    ##
    //######################
    protected int Registro50(SintegraBean params, BufferedWriter out) throws Exception {
        boolean booPriVez = true;
        int result = 0;
        BigDecimal curTotalVLRCTB = BigDecimal.ZERO;
        BigDecimal curTotalBASEICMS = BigDecimal.ZERO;
        BigDecimal curTotalVLRICMS = BigDecimal.ZERO;
        BigDecimal curTotalISENTASICMS = BigDecimal.ZERO;
        BigDecimal curTotalOUTRASICMS = BigDecimal.ZERO;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 50...");
        boolean EhPernambuco = this.EhEmpresaPernambuco(params.getCodEmpresa());
        // Only the Pernambuco path moves the cursor backwards and jumps to a row number, so only
        // that path needs a scrollable result set.
        if (EhPernambuco) {
            dmSintegra.queReg50().setScrollableResult(true);
        }

        dmSintegra.queReg50().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg50().setNamedParameter("DTINI", params.getDtInicial());
        dmSintegra.queReg50().setNamedParameter("DTFIM", params.getDtFinal());
        // Binds the operation type that getTOPIMPFISCAL returns for the company.
        dmSintegra.queReg50().setNamedParameter("TOPNOTAACOMPCF", dmTSI.getTOPIMPFISCAL(params.getCodEmpresa()));

        ResultSetDecorator rs_queReg50 = new ResultSetDecorator(dmSintegra.queReg50().executeQuery());

        try {
            while (rs_queReg50.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.Modelo = dmTSI.getCodModDocGov(rs_queReg50.getBigDecimal("CODMODDOC"));
                this.Nota = getNumeroNota(rs_queReg50.getBigDecimal("NUMNOTA"));
                this.NUNOTA = rs_queReg50.getBigDecimal("NUNOTA");
                carregarCGCInscUF(rs_queReg50, params.getCodEmpresa(), params);
                this.strSerie = getSerie(rs_queReg50.getString("SERIENOTA"));

                // This assigns the field, not a local. The value is either "", or two spaces under
                // ci31_99 outside ROI.
                strSubSerie = "";
                String strCFOP = "";
                String strEmitente = "";
                String strCancelamento = "";

                if (booROI) {
                    strSubSerie = "";
                    strCFOP = StringUtils.padl(rs_queReg50.getBigDecimal("CODCFO").intValue(), 4, '0');
                    strEmitente = Destinatario;
                    strCancelamento = " ";
                } else {
                    if (convenioICMS == ConvenioICMSEnum.ci31_99) {
                        strSubSerie = "  ";
                        strCFOP = StringUtils.padl(rs_queReg50.getBigDecimal("CODCFO").intValue(), 3, '0');
                        strEmitente = "";
                    } else {
                        strSubSerie = "";
                        strCFOP = StringUtils.padl(rs_queReg50.getBigDecimal("CODCFO").intValue(), 4, '0');
                        strEmitente = BuscarTipoEmissao(rs_queReg50.getString("ORIGEM"), rs_queReg50.getString("ENTSAI"), rs_queReg50.getBigDecimal("NUNOTA"), rs_queReg50.getBigDecimal("CODCFO"));
                    }

                    // Negative NUNOTA marks a cancelled note ("S"). ENTSAI "I" then overrides
                    // this: it forces emitter "P" and the flag "S" for Pernambuco or "4"
                    // elsewhere. A denied note gets "S" for Pernambuco or "2" elsewhere.
                    strCancelamento = ((NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N");
                    if (rs_queReg50.getString("ENTSAI").equals("I")) {
                        strEmitente = "P";
                        if (EhPernambuco) {
                            strCancelamento = "S";
                        } else {
                            strCancelamento = "4";
                        }
                    } else if (rs_queReg50.getString("DENEGADA").equals("D")) {
                        if (EhPernambuco) {
                            strCancelamento = "S";
                        } else {
                            strCancelamento = "2";
                        }
                    }
                }

                // These start values for the group key are set again on every row.
                Timestamp datDHMovAnt = new Timestamp(0);
                String strSerieNotaAnt = "";
                BigDecimal intNumNotaAnt = new BigDecimal(-1);
                String strEntSai = "";
                BigDecimal intCodparc = new BigDecimal(-1);

                //Simula o modo ROI
                if (booROI && NUNOTA.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                //A regra eh somar caso as colunas sejam iguais
                //Para totalizar, tem que percorrer a consulta duas vezes
                if (EhPernambuco && ((booPriVez) || (datDHMovAnt.compareTo(rs_queReg50.getTimestamp("DHMOV")) != 0) || (strSerieNotaAnt.compareTo(this.strSerie) != 0) || (intNumNotaAnt.compareTo(this.Nota) != 0) || (!strEntSai.equals(rs_queReg50.getString("ENTSAI"))) || (intCodparc.compareTo(rs_queReg50.getBigDecimal("CODPARC")) != 0))) {
                    booPriVez = false;
                    datDHMovAnt = rs_queReg50.getTimestamp("DHMOV");
                    strSerieNotaAnt = this.strSerie;
                    intNumNotaAnt = this.Nota;
                    strEntSai = rs_queReg50.getString("ENTSAI");
                    intCodparc = rs_queReg50.getBigDecimal("CODPARC");

                    curTotalVLRCTB = BigDecimal.ZERO;
                    curTotalBASEICMS = BigDecimal.ZERO;
                    curTotalVLRICMS = BigDecimal.ZERO;
                    curTotalISENTASICMS = BigDecimal.ZERO;
                    curTotalOUTRASICMS = BigDecimal.ZERO;

                    // Rows marked ACOMPANHAMENTOCF "S" are not summed. Their Pernambuco totals
                    // stay at the zeros set just above.
                    if (!rs_queReg50.getString("ACOMPANHAMENTOCF").equals("S")) {
                        // The row number is saved so that absolute() in the finally block puts the
                        // cursor back. The outer loop then carries on from the row after the
                        // current one, even if the inner scan stops early or throws.
                        int bmk = rs_queReg50.getRow();
                        try {
                            //Somente loop sem indice
                            rs_queReg50.previous();
                            while (rs_queReg50.next()) {
                                if (!(rs_queReg50.getTimestamp("DHMOV").compareTo(datDHMovAnt)==0) ||
                                        !getSerie(rs_queReg50.getString("SERIENOTA")).equals(strSerieNotaAnt) ||
                                        !(getNumeroNota(rs_queReg50.getBigDecimal("NUMNOTA")).compareTo(intNumNotaAnt) == 0) ||
                                        !rs_queReg50.getString("ENTSAI").equals(strEntSai) ||
                                        !(rs_queReg50.getBigDecimal("CODPARC").compareTo(intCodparc) == 0)) {
                                    break;
                                }
                                BackgroundProcess.getInstance().isCanceledProcess();
                                curTotalVLRCTB = curTotalVLRCTB.add(rs_queReg50.getBigDecimal("VLRCTB"));
                                curTotalBASEICMS = curTotalBASEICMS.add(rs_queReg50.getBigDecimal("BASEICMS"));
                                curTotalVLRICMS = curTotalVLRICMS.add(rs_queReg50.getBigDecimal("VLRICMS"));
                                curTotalISENTASICMS = curTotalISENTASICMS.add(rs_queReg50.getBigDecimal("ISENTASICMS"));
                                curTotalOUTRASICMS = curTotalOUTRASICMS.add(rs_queReg50.getBigDecimal("OUTRASICMS"));
                            }
                        } finally {
                            rs_queReg50.absolute(bmk);
                        }
                    }
                }

                BigDecimal intCod_Part = BigDecimal.ZERO;
                // Partners are tracked for type 88 only when that record is requested. The
                // tracking uses the emitter code worked out above.
                if (params.isReg88_Pernambuco()) {
                    intCod_Part = getCod_Part(rs_queReg50.getString("ORIGEM"), rs_queReg50.getString("EMPPARC"), rs_queReg50.getBigDecimal("CODPARC"));
                    this.GuardarParceiro88(intCod_Part, strEmitente);
                }
                String strLinha = "50" +
                        CGC +
                        InscEstadual +
                        StringUtils.formatTimestamp(rs_queReg50.getTimestamp("DHMOV"), "yyyyMMdd") +
                        UF +
                        this.Modelo +
                        StringUtils.padr(this.strSerie, 3);

                String strDtEntrada = "";
                String strFimNro = "";
                if (EhPernambuco) {
                    if (rs_queReg50.getString("ENTSAI").equals("E")) {
                        strDtEntrada = StringUtils.formatTimestamp(rs_queReg50.getTimestamp("DTDOC"), "yyyyMMdd");
                    } else if ((!strCancelamento.equals("N")) && (rs_queReg50.getInt("CODCFO") == 0)) {
                        strDtEntrada = StringUtils.formatTimestamp(rs_queReg50.getTimestamp("DHMOV"), "yyyyMMdd");
                    } else {
                        strDtEntrada = StringUtils.pad("", 0);
                    }

                    strFimNro = "000";

                    //Cancelado com CFOP 0000: usa 1949 na entrada e 5949 na saida
                    if (strCancelamento.equals("S") && strCFOP.equals("0000")) {
                        if (rs_queReg50.getString("ENTSAI").equals("E")) {
                            strCFOP = "1949";
                        } else {
                            strCFOP = "5949";
                        }
                    }
                }

                // The subseries goes into the line only outside Pernambuco.
                if (!EhPernambuco) {
                    strLinha += strSubSerie;
                }
                // The sign is dropped and the number is padded to 6 digits. For example, -123
                // becomes "000123".
                strLinha += StringUtils.padl(Integer.valueOf(Nota.abs().intValue()), 6, '0') +
                        strCFOP +
                        strEmitente;

                // Rows marked ACOMPANHAMENTOCF "S" are written with five zero values and a zero
                // rate. Only the cancellation flag comes from the row.
                if (rs_queReg50.getString("ACOMPANHAMENTOCF").equals("S")) {
                    strLinha +=
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00.00", 0)) +
                                    strCancelamento;
                } else {
                    strLinha +=
                            NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("VLRCTB").abs())) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("BASEICMS"))) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("VLRICMS"))) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("ISENTASICMS").abs())) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("OUTRASICMS"))) +
                                    NroPuro(StringUtils.formatNumeric("00.00", this.ConvAliqICMS(rs_queReg50.getBigDecimal("ALIQICMS")))) +
                                    strCancelamento;
                }
                // The Pernambuco extension is a date, blanks, "000", blanks, zero fields 2, 8, 8,
                // 7, 7 and 9 wide, the five group totals, and 5 closing zeros.
                if (EhPernambuco) {
                    strLinha += strDtEntrada +
                            StringUtils.pad(" ", 12) +
                            strFimNro + StringUtils.pad(" ", 9) +
                            StringUtils.padr("0", 2, '0') +
                            StringUtils.padr("0", 8, '0') +
                            StringUtils.padr("0", 8, '0') +
                            StringUtils.padr("0", 7, '0') +
                            StringUtils.padr("0", 7, '0') +
                            StringUtils.padr("0", 9, '0') +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalVLRCTB)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalBASEICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalVLRICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalISENTASICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalOUTRASICMS)) +
                            StringUtils.padr("0", 5, '0');
                }

                out.write(strLinha);
                out.write("\r\n");
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg50);
        }

        return result;
    }

    /**
     * Tracks which emitter types each partner has appeared with. 0 means none yet, 1 means own
     * emission ("P") only, 2 means other only, and 3 means both. Once a partner reaches 3 it never
     * changes. A code of zero is ignored. The map is keyed by the code's int value.
     */
    private void GuardarParceiro88(BigDecimal CodParc, String Emitente) {
        if (CodParc.compareTo(BigDecimal.ZERO) != 0) {
            MemCliParcBean cliparc = cliParc88.get(CodParc.intValue());
            if (cliparc == null) {
                cliparc = new MemCliParcBean();
                cliparc.setCODPARC(CodParc);
                cliparc.setSITUACAO(BigDecimal.ZERO);
                cliParc88.put(CodParc.intValue(), cliparc);
            }

            if (cliparc.getSITUACAO().intValue() == 3) return;

            if (Emitente.equals("P")) {
                if (cliparc.getSITUACAO().intValue() == 2) {
                    cliparc.setSITUACAO(new BigDecimal(3));
                } else {
                    cliparc.setSITUACAO(BigDecimal.ONE);
                }
            } else {
                if (cliparc.getSITUACAO().compareTo(BigDecimal.ONE) == 0) {
                    cliparc.setSITUACAO(new BigDecimal(3));
                } else {
                    cliparc.setSITUACAO(new BigDecimal(2));
                }
            }
        }
    }

    /**
     * Returns zero for ORIGEM "C". For a company (EMPPARC "E") it returns the CODPARC found by
     * queTSIEMP, or zero when no row matches. Otherwise it returns the given code unchanged.
     */
    private BigDecimal getCod_Part(String Origem, String EmpParc, BigDecimal CodParc) throws Exception {
        ResultSetDecorator rs_queTSIEMP;
        if (Origem.equals("C")) {
            return BigDecimal.ZERO;
        }
        if (EmpParc.equals("E")) {
            rs_queTSIEMP = AbreQueryInt(dmSintegra.queTSIEMP(), CodParc);
            try {
                if (rs_queTSIEMP.next()) {
                    return rs_queTSIEMP.getBigDecimal("CODPARC");
                } else {
                    return BigDecimal.ZERO;
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queTSIEMP);
            }
        } else {
            return CodParc;
        }
    }

    /**
     * Returns "P" for exits, for notes with negative NUNOTA, and for operations whose
     * BASENUMERACAO is "V". Every other case returns "T".
     */
    private String BuscarTipoEmissao(String Origem, String EntSai, BigDecimal NUNota, BigDecimal CodCFO) throws Exception {
        String strBaseNumeracao = "";
        if (EntSai.equals("S")) {
            return "P";
        }
//Notas Roi = notas sem desmembramento

        if (NUNota.compareTo(BigDecimal.ZERO) < 0) {
            return "P";
        }

        if (Origem.equals("F")) {
            final DynamicVO queBusTipEmisFinVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", NUNota);
            if (!queBusTipEmisFinVO.asString("TipoOperacao.BASENUMERACAO").isEmpty()) {
                strBaseNumeracao = queBusTipEmisFinVO.asString("TipoOperacao.BASENUMERACAO");
            } else {
                strBaseNumeracao = "";
            }
        } else {
            DynamicVO queBusTipEmisVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", NUNota);
            if (queBusTipEmisVO != null) {
                strBaseNumeracao = queBusTipEmisVO.asString("TipoOperacao.BASENUMERACAO");
                //Nota de entrada e eh transferencia
                if (EntSai.equals("E")) {
                    // An entry transfer between two different companies is marked "*". This forces
                    // "T" even when the operation type's numbering base is "V".
                    if ((queBusTipEmisVO.asString("TIPMOV").equals("T")) && (queBusTipEmisVO.asBigDecimal("CODEMP").compareTo(queBusTipEmisVO.asBigDecimal("CODEMPNEGOC")) != 0)) {
                        strBaseNumeracao = "*";
                    }
                }
            } else {
                strBaseNumeracao = "";
            }
        }
        if (strBaseNumeracao.equals("V")) {
            return "P";
        } else {
            return "T";
        }
    }

    /**
     * The same NativeSql instance is reused on every call, so old parameters are cleared before
     * the single positional value is bound. The caller closes the returned result set.
     */
    private ResultSetDecorator AbreQueryInt(NativeSql nativeSql, BigDecimal value) throws Exception {
        NativeSql queryQueComp = nativeSql;
        queryQueComp.cleanParameters();
        queryQueComp.addParameter(value);
        return new ResultSetDecorator(queryQueComp.executeQuery());
    }


}
