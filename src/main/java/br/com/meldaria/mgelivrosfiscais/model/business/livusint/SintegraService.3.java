package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.ObjectNotFoundException;

/**
 * Writes the Sintegra 88xx records to the given writer, one CRLF-terminated line each. Each method
 * returns how many lines it wrote, so the caller can count them. entityFacade and dmSintegra must
 * be assigned before any method runs.
 */
public class SintegraService {
    EntityFacade entityFacade;
    LivDTSin dmSintegra = null;
    /**
     * Shared running totals, filled by Registro8801_02_04_Acumular and cleared by
     * Registro8801_02_04_ZerarAcumuladores. They hold one CFOP range at a time.
     */
    double curICMSRETENCAO = 0;
    double curSTENTRADA = 0;
    double curVLRCTB = 0;
    double curBASEICMS = 0;
    double curVLRICMS = 0;
    double curSTFONTE = 0;
    double curISENTASICMS = 0;
    double curOUTRASICMS = 0;
    double curBASEIPI = 0;
    double curVLRIPI = 0;
    double curISENTASIPI = 0;
    double curOUTRASIPI = 0;

    private int Registro8830(SintegraBean params, BufferedWriter out) throws Exception {
        DynamicVO queTGFGIMVO;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8830...");
        int result = 0;

        try {
            // The monthly record is keyed by company and the first day of the month of the initial
            // date. For example, a start date of the 17th looks up the 1st of that month.
            queTGFGIMVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("GuiaInformacaoMensal", new Object[]{params.getCodEmpresa(), DataInicioMes(params.getDtInicial())});
        } catch (ObjectNotFoundException e) {
            //Se não encontrou o recibo, não é obrigatório.
            return 0;
        }
        String strDHSituacao;
        // Situation 0 has no situation date, so the 8-character date field is filled with eight
        // zeros instead.
        if (queTGFGIMVO.asInt("CODSITUACAO") == 0) {
            strDHSituacao = StringUtils.padr(Character.valueOf('0'), 8, '0');
        } else {
            strDHSituacao = StringUtils.formatTimestamp(queTGFGIMVO.asTimestamp("DHSITUACAO"), "ddMMyyyy");
        }
        // Only the last character of CODSITUACAO is written, because the field is one position
        // wide. For example, "12" is written as "2".
        out.write(
                "8830" + StringUtils.padr(queTGFGIMVO.asString("NUMRECIBO"), 32, ' ')
                        + queTGFGIMVO.asString("CODSITUACAO").substring(queTGFGIMVO.asString("CODSITUACAO").length() - 1)
                        + strDHSituacao + StringUtils.padr("", 81));
        out.write("\r\n");
        result++;

        return result;
    }

    private int Registro8815_16(SintegraBean params, BufferedWriter out) throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8815 16...");
        int result = 0;


        // 8815 is always written with eight zero amounts and 18 blanks, and 8816 with five zero
        // amounts and 57 blanks. The parameters are not read.
        out.write("8815" + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + StringUtils.padr("", 18));
        out.write("\r\n");
        result++;

        out.write("8816" + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + StringUtils.padr("", 57));
        out.write("\r\n");
        result++;

        return result;
    }

    private int Registro8805(SintegraBean params, BufferedWriter out) throws Exception {
        DynamicVO queReg88Contador = null;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8805...");
        try {
            queReg88Contador = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
                    "EmpresaFinanceiro",
                    params.getCodEmpresa());
        } catch (ObjectNotFoundException e) {
            // Without the company's financial record no 8805 line is written. Returning 0 keeps
            // the line count accurate.
            return 0;
        }

        //Preenchimento condicional do CRC no registro 88.
        String strCRC;
        // Either way, the CRC field is 10 positions: the full CRC alone, or a 2-position UF
        // followed by an 8-position CRC.
        if (StringUtils.isEmpty(queReg88Contador.asString("UFCRCCONTADOR"))) {
            strCRC = StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 10);
        } else {
            strCRC = StringUtils.padr(queReg88Contador.asString("UFCRCCONTADOR"), 2) + StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 8);
        }

        out.write("8805" +
                StringUtils.padr(queReg88Contador.asString("CPFCONTADOR"), 11) +
                StringUtils.padr("", 3) + strCRC +
                StringUtils.padr(queReg88Contador.asString("NOMECONTADOR"), 40) +
                StringUtils.padr(queReg88Contador.asString("TELCONTADOR"), 13) +
                StringUtils.padr(queReg88Contador.asString("EMAILCONTADOR"), 46)
        );
        out.write("\r\n");


        return 1;
    }

    private int Registro8801_02_04(SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8801 02 04...");
        NativeSql Query;
        ResultSetDecorator rs_Query = null;
        double curDeducoes = 0;
        double curOutrosCred = 0;
        double curEstornoCred = 0;
        double curOutrosDeb = 0;
        double curEstornoDeb = 0;
        double curSaldoAnt = 0;
        Collection<?> entity;
        DynamicVO queTGFAJA = null;
        try {
            // Each TIPAPURACAO in this list feeds one accumulator in the loop below. A type added
            // here also needs its own branch, or its values are silently dropped.
            FinderWrapper finderWrapper = new FinderWrapper("AjusteApuracao", "AJA.CODEMP = ? AND AJA.DTREF BETWEEN ? AND ? AND AJA.TIPIMPOSTO = 'C' AND AJA.TIPAPURACAO IN (2,3,6,7,12,9)");
            finderWrapper.setFinderArguments(new Object[]{params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal()});
            entity = entityFacade.findByDynamicFinder("AjusteApuracao", finderWrapper);

            for (Object vo : entity) {
                // Checks the background process's cancel state on every adjustment so long runs
                // can stop early.
                BackgroundProcess.getInstance().isCanceledProcess();
                queTGFAJA = (DynamicVO) vo;
                dmSintegra.queTGFAJN().setNamedParameter("NUAJA", queTGFAJA.asBigDecimal("NUAJA"));
                ResultSetDecorator rs_queTGFAJN = new ResultSetDecorator(dmSintegra.queTGFAJN().executeQuery());
                try {
                    // Only the first row of each adjustment's detail query is added. Any further
                    // rows are ignored.
                    if (rs_queTGFAJN.next()) {
                        if (queTGFAJA.asInt("TIPAPURACAO") == 2) {
                            curOutrosDeb += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 3) {
                            curEstornoCred += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 6) {
                            curOutrosCred += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 7) {
                            curEstornoDeb += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 9) {
                            curSaldoAnt += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 12) {
                            curDeducoes += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs_queTGFAJN);
                }
            }
        } catch (ObjectNotFoundException e) {
            //Não é obrigatório.
        }
        try {
            // The totals are instance fields and may still hold values from an earlier call, so
            // they are cleared before summing.
            Registro8801_02_04_ZerarAcumuladores();
            Query = dmSintegra.queTotCFO();
            Query.setNamedParameter("CODEMP", params.getCodEmpresa());
            Query.setNamedParameter("DTINI", params.getDtInicial());
            Query.setNamedParameter("DTFIM", params.getDtFinal());

            // CFOP codes 1000–3999 are entries (8801). Codes 5000–7999, used below, are exits
            // (8802).
            Query.setNamedParameter("CFOINI", 1000);
            Query.setNamedParameter("CFOFIM", 3999);
            rs_Query = new ResultSetDecorator(Query.executeQuery());

            while (rs_Query.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                Registro8801_02_04_Acumular(rs_Query);
            }

            // Computed once and reused as the same field in 8801, 8802 and 8804.
            String strInscricao = getInscEstadRemetente(params.getCodEmpresa(), params.getUf(), 9);

            // Besides the entry ICMS total, 8801 carries only the adjustment totals for other
            // credits, debit reversals and previous balance. The rest of the amount fields are
            // written as zero.
            out.write("8801" +
                    strInscricao +
                    StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") +
                    "N" +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curVLRICMS)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curOutrosCred)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curEstornoDeb)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curSaldoAnt)) +
                    "  "
            );
            out.write("\r\n");
            result++;

            // Clears the entry totals so that 8802 sums only the 5000–7999 rows. Without this,
            // 8802 would also include the entries already written in 8801.
            Registro8801_02_04_ZerarAcumuladores();

            // rs_Query is reassigned just below, so the first result set must be closed here. The
            // finally block only reaches the last one.
            JdbcUtils.closeResultSet(rs_Query);//Fecha o ResultSet atual para abrir o novo

            Query.setNamedParameter("CFOINI", 5000);
            Query.setNamedParameter("CFOFIM", 7999);
            rs_Query = new ResultSetDecorator(Query.executeQuery());

            while (rs_Query.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                Registro8801_02_04_Acumular(rs_Query);
            }

            out.write(
                    "8802" +
                            strInscricao +
                            StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") +
                            "N" +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curVLRICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curOutrosDeb)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curEstornoCred)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curICMSRETENCAO)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curSTFONTE)) +
                            "  "
            );
            out.write("\r\n");
            result++;

            ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());

            try {
                rs_queReg10.next();
                out.write("8804" +
                        strInscricao +
                        StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") +
                        "N" +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                        StringUtils.padr(rs_queReg10.getString("EMAIL"), 40) +
                        StringUtils.formatTimestamp(rs_queReg10.getTimestamp("DTABERTURA"), "yyyyMMdd") +
                        StringUtils.padr("", 4) +
                        "1" +
                        StringUtils.padr("", 27)
                );
                out.write("\r\n");
                result++;
            } finally {
                JdbcUtils.closeResultSet(rs_queReg10);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_Query);
        }

        return result;
    }

    /**
     * Adds the current row to the running totals. The caller must clear them first, or values from
     * the previous range carry over.
     */
    private void Registro8801_02_04_Acumular(ResultSet Query) throws Exception {
        curVLRCTB += Query.getDouble("VLRCTB");
        curBASEICMS += Query.getDouble("BASEICMS");
        curVLRICMS += Query.getDouble("VLRICMS");
        curISENTASICMS += Query.getDouble("ISENTASICMS");
        curOUTRASICMS += Query.getDouble("OUTRASICMS");
        curSTFONTE += Query.getDouble("STFONTE");
        curSTENTRADA += Query.getDouble("STENTRADA");
        curBASEIPI += Query.getDouble("BASEIPI");
        curVLRIPI += Query.getDouble("VLRIPI");
        curISENTASIPI += Query.getDouble("ISENTASIPI");
        curOUTRASIPI += Query.getDouble("OUTRASIPI");
        curICMSRETENCAO += Query.getDouble("ICMSRETENCAO");
    }

    private void Registro8801_02_04_ZerarAcumuladores() {
        curVLRCTB = 0;
        curBASEICMS = 0;
        curVLRICMS = 0;
        curISENTASICMS = 0;
        curOUTRASICMS = 0;
        curSTFONTE = 0;
        curSTENTRADA = 0;
        curBASEIPI = 0;
        curVLRIPI = 0;
        curISENTASIPI = 0;
        curOUTRASIPI = 0;
        curICMSRETENCAO = 0;

    }

}
