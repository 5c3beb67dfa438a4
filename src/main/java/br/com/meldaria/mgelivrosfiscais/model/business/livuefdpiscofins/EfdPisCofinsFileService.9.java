package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF509Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EfdPisCofinsFileService {
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private static final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");

    private Timestamp fdatInicioRegime;

    private EfdPisConfinsBean fparams = null;
    private DynamicVO empSendoGerada = null;

    private static MathContext mathContext;
    private LivDEFD dmEFD = null;
    private BasDTSIService dmTSI = null;

    private BigDecimal fEmpresa;

    /**
     * These are process data for one note item, used to build the F509 record and its key.
     */
    private class DadosProcesso {
        BigDecimal nunota  = BigDecimal.ZERO;
        BigDecimal sequencia = BigDecimal.ZERO;
        BigDecimal nuProcesso  = BigDecimal.ZERO;
        BigDecimal seqProcesso  = BigDecimal.ZERO;
        BigDecimal codParceiro = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
        BigDecimal indOrigProcesso;
        String origem = "";
        String numProcesso = "";
        String chave = "";
        Timestamp dtOperacao;
        BigDecimal valor;
    }

    /**
     * This builds at most one F509 per process and attribute group, and also indexes it by
     * attribute group for output.
     */
    private void gravarF509(DadosRegComum dadosRegF509, DadosProcesso dadosProc) throws Exception {
        String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s",dadosRegF509.cstPis,dadosRegF509.cstCofins,dadosRegF509.aliqPis,dadosRegF509.aliqCofins,dadosRegF509.codModDoc,dadosRegF509.cFOP,dadosRegF509.codCta, dadosProc.nuProcesso);

        queMRegF509Bean regF509 = null;

        // F509 is written only for a positive nuProcesso with a non-empty numProcesso; anything
        // else is skipped without an error.
        if (dadosProc.nuProcesso.intValue() > 0 && !StringUtils.isEmpty(dadosProc.numProcesso) ) {
            regF509 = dmEFD.queMRegF509Locate.get(key);
            if (regF509 == null) {
                // Only indicator 1 creates the record. Other indicators log an error but store
                // nothing under the key, so the same error is logged again on every later call
                // with that key.
                if (dadosProc.indOrigProcesso != null && dadosProc.indOrigProcesso.intValue() == 1) {
                    regF509 = new queMRegF509Bean();
                    regF509.setReg("F509");
                    regF509.setNumProc(dadosProc.numProcesso);
                    regF509.setIndProc(dadosProc.indOrigProcesso.toString());
                    regF509.setCstPis(dadosRegF509.cstPis);
                    regF509.setCstCofins(dadosRegF509.cstCofins);
                    regF509.setAliqPis(dadosRegF509.aliqPis);
                    regF509.setAliqCofins(dadosRegF509.aliqCofins);
                    regF509.setCodModDoc(dadosRegF509.codModDoc); 
                    regF509.setCfop(dadosRegF509.cFOP);
                    regF509.setCodCta(dadosRegF509.codCta);
                    regF509.setNuProcesso(dadosProc.nuProcesso);

                    // This runs only the first time a key is seen, so each process is stored once
                    // per attribute group.
                    dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso,dadosProc.seqProcesso,dadosProc.indOrigProcesso,dadosProc.codEmp);

                    dmEFD.queMRegF509Locate.put(key,regF509);

                    // This key leaves out nuProcesso, so one list gathers every F509 that shares
                    // the same CST, rates, model, CFOP and account across processes, while the key
                    // above allows only one F509 per process within that group.
                    String key500 = String.format("%s-%s-%s-%s-%s-%s-%s",
                            dadosRegF509.cstPis,
                            dadosRegF509.cstCofins,
                            dadosRegF509.aliqPis,
                            dadosRegF509.aliqCofins,
                            dadosRegF509.codModDoc,
                            dadosRegF509.cFOP,
                            dadosRegF509.codCta);

                    List<queMRegF509Bean> list = dmEFD.queMRegF509.get(key500);
                    if (list == null) {
                        list = new ArrayList<queMRegF509Bean>();
                        dmEFD.queMRegF509.put(key500,list);
                    }

                    list.add(regF509);
                } else {
                    String msg = new StringBuilder()
                            .append(" NUFIN: ").append(dadosRegF509.nuFin).append(" .")
                            .append(" Esse processo 'nuProcesso: ").append(dadosProc.nuProcesso)
                            .append(" - numProcesso :").append(dadosProc.numProcesso)
                            .append("' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'")
                            .toString();

                    gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia,dadosRegF509.origem,"F509", msg);
                }
            }
        }
    }

    /**
     * Nothing is read unless F500 or F510 is selected for generation.
     */
    private void gravaRegistroF500F510(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        if (!dmEFD.registroMarcado("F500") && !dmEFD.registroMarcado("F510") )
            return;

        String origem  = "";

        Set<BigDecimal> notas = new HashSet<BigDecimal>();
        Set<BigDecimal> financeiros = new HashSet<BigDecimal>();

        String     cstPis = "";
        String     cstCofins = "";
        String     indRec = "";
        String     codModDocNota = "";
        String     codModDoc = "";
        String     cFOP = "";
        String     percVlr = "";
        Boolean       booComRateio = false;

        Boolean booGravarF500 = false;
        BigDecimal basePis      = BigDecimal.ZERO;
        BigDecimal baseCofins   = BigDecimal.ZERO;
        BigDecimal aliqPis      = BigDecimal.ZERO;
        BigDecimal aliqCofins   = BigDecimal.ZERO;

        BigDecimal indiceVlrDesdob   = BigDecimal.ZERO;
        BigDecimal indiceVlrCtb   = BigDecimal.ZERO;
        BigDecimal vlrDesdob          = BigDecimal.ZERO;
        BigDecimal vlrDesdobTributavel = BigDecimal.ZERO;
        BigDecimal somaVlrCtbPis = BigDecimal.ZERO;
        BigDecimal VlrCtbPis = BigDecimal.ZERO;


        ResultSet regF500Rs         = null;
        ResultSet reg0110Rs         = null;
        ResultSet dadosNotaRs       = null;
        ResultSetDecorator resumoPisCofinsRs = null;
        ResultSet queFinRatNatRs    = null;

        regF500Rs = dmEFD.abreRegF500(codEmp, params.getDtInicial(), params.getDtFinal(), empSendoGerada.asString("TIPCTACTBEFD"), params.isRecomporFinanceiroServico());
        try {
            while(regF500Rs.next()) {
                notas.clear();
                financeiros.clear();

                if (regF500Rs.getBigDecimal("VLRDESDOB").compareTo( BigDecimal.ZERO ) != 0) {

                    // DTNEG is used when there is no entry/exit date.
                    Timestamp datTitulo = regF500Rs.getTimestamp("DTENTSAI") == null ? regF500Rs.getTimestamp("DTNEG") : regF500Rs.getTimestamp("DTENTSAI");

                    // Titles issued before the cash regime only count if the earlier regime was also cumulative
                    if (datTitulo != null && datTitulo.compareTo( fdatInicioRegime ) < 0) {
                        reg0110Rs = dmEFD.abreReg0110(fEmpresa, datTitulo);
                        // A title dated before the regime start with no 0110 setting for its date
                        // logs an error and ends the whole F500/F510 pass, so the remaining titles
                        // are not processed.
                        if (!reg0110Rs.next()) {
                            gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO,"","F500",
                                    String.format(" Financeiro Nro Único %s. Foi baixado dentro do período informado. \n Possui emissão (%s) anterior a data de início do 'Regime de Caixa' (%s). \n Não foi encontrado nas preferências da empresa, qual é o regime em %s. \n Isso se faz necessário para saber se o regime anterior era o 'Regime de Competência' para \n que esse financeiro não seja gerado no arquivo.",
                                            regF500Rs.getBigDecimal("NUFIN"),
                                            DATE_FORMAT.format(datTitulo),
                                            DATE_FORMAT.format(fdatInicioRegime),
                                            DATE_FORMAT.format(datTitulo)

                                    )

                            );

                            return;
                        } else {
                            // If the earlier regime's INDREGCUM is not 1, the title is left out of
                            // the file.
                            if (reg0110Rs.getBigDecimal("INDREGCUM").compareTo(BigDecimal.ONE) != 0)
                                continue;
                        }

                    }

                    origem = regF500Rs.getString("ORIGEM");

                    // A renegotiated title is traced back to its root financials and their notes.
                    // If any notes are found, the title is treated as note-based (origin "E").
                    if (regF500Rs.getBigDecimal("NURENEG").compareTo( BigDecimal.ZERO ) == 0) {
                        notas.add(regF500Rs.getBigDecimal("NUNOTA"));
                    } else {
                        financeiros.addAll(dmEFD.getFinanceirosRaizesDaRenegociacao(regF500Rs.getBigDecimal("NURENEG")) );

                        notas = dmEFD.getNotasDosFinanceiros( financeiros );

                        if (!notas.isEmpty())
                            origem = "E";
                    }

                    if ("E".equals(origem) && !notas.isEmpty()) {
                        // Note-based titles are never apportioned and always use indRec 04.
                        booComRateio = false;

                        indRec = "04";

                        if (notas.isEmpty()) {
                            gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO,"","F500",
                                    " Não foi possível buscar os dados das notas de número(s) único: " + notas);

                            return;
                        }

                        dadosNotaRs = dmEFD.abrirDadosNota(notas);
                        // The return of next() is not checked, and only the first row is read, so
                        // CODMODDOC and VLRNOTA come from one row even when several notes are
                        // passed.
                        dadosNotaRs.next();

                        codModDocNota = dmTSI.getCodModDocGov( dadosNotaRs.getBigDecimal("CODMODDOC"));
                        // An empty government model code falls back to "99".
                        if ("".equals( codModDocNota ))
                            codModDocNota = "99";

                        resumoPisCofinsRs = dmEFD.abrirResumoPisCofins(notas);

                        // The first pass totals VLRCTBPIS so that each line's share can be taken.
                        // beforeFirst rewinds the cursor for the second pass, so the cursor must
                        // be scrollable.
                        somaVlrCtbPis = BigDecimal.ZERO;
                        while(resumoPisCofinsRs.next()) {
                            somaVlrCtbPis = somaVlrCtbPis.add(resumoPisCofinsRs.getBigDecimal("VLRCTBPIS"));
                        }
                        resumoPisCofinsRs.beforeFirst();

                        while(resumoPisCofinsRs.next()) {
                            codModDoc = codModDocNota;
                            cFOP = resumoPisCofinsRs.getString("CODCFO");

                            // CFOP "0" means the line has no CFOP. The CFOP is blanked and the
                            // model becomes 98 for note model 01, otherwise 99.
                            if ("0".equals( cFOP )) {
                                cFOP = "";

                                if ("01".equals( codModDocNota ))
                                    codModDoc = "98";
                                else
                                    codModDoc = "99";
                            }

                            // The CST is left-padded to two digits, so 1 becomes "01". COFINS
                            // reuses the PIS CST.
                            cstPis = StringUtils.padl(resumoPisCofinsRs.getBigDecimal("CST"),2,'0');
                            cstCofins = cstPis;
                            percVlr = resumoPisCofinsRs.getString("PERCVLR");
                            aliqPis = resumoPisCofinsRs.getBigDecimal("ALIQPIS");
                            basePis = resumoPisCofinsRs.getBigDecimal("BASEPIS");
                            aliqCofins = resumoPisCofinsRs.getBigDecimal("ALIQCOFINS");
                            baseCofins = resumoPisCofinsRs.getBigDecimal("BASECOFINS");
                            VlrCtbPis = resumoPisCofinsRs.getBigDecimal("VLRCTBPIS");

                            // If the total is zero or negative, no line of these notes produces a
                            // record.
                            if (somaVlrCtbPis.compareTo( BigDecimal.ZERO ) > 0) {

                                vlrDesdob = regF500Rs.getBigDecimal("VLRDESDOB");
                                vlrDesdobTributavel = vlrDesdob;

                                // This gives the title value split by each line's share. With
                                // VLRDESDOB 1000 and lines of 300 and 700, the indexes are 0.3 and
                                // 0.7, giving 300.00 and 700.00. A line holding the whole total
                                // uses 1 and skips the division.
                                if (somaVlrCtbPis.compareTo( VlrCtbPis ) > 0)
                                    indiceVlrCtb =  VlrCtbPis.divide(somaVlrCtbPis,mathContext);
                                else
                                    indiceVlrCtb = BigDecimal.ONE;

                                vlrDesdob = BigDecimalUtil.getRounded( vlrDesdob.multiply(indiceVlrCtb), 2);


                                // With "V", both bases are scaled by title/note value only when
                                // the note is worth more than the title, for a partial payment.
                                // With note 2000, title 500 and base 800, the index is 0.25 and
                                // the base is 200, kept at 6 decimals. The result goes to F510.
                                if ("V".equals( percVlr )) {

                                    if (dadosNotaRs.getBigDecimal("VLRNOTA").compareTo( BigDecimal.ZERO ) > 0 &&
                                            BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                            .compareTo( BigDecimalUtil.getRounded(regF500Rs.getBigDecimal("VLRDESDOB"), 2) ) > 0) {

                                        indiceVlrDesdob = regF500Rs.getBigDecimal("VLRDESDOB").divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext);

                                        basePis     = BigDecimalUtil.getRounded( basePis.multiply(indiceVlrDesdob), 6);
                                        baseCofins  = BigDecimalUtil.getRounded( baseCofins.multiply(indiceVlrDesdob), 6);
                                    }

                                    booGravarF500 = false;

                                } else {

                                    // The taxable value starts from the full VLRDESDOB, not the
                                    // line share. It is multiplied by basePis/VLRNOTA, rounded up
                                    // to 11 places with rounding mode 2 (ceiling). With title
                                    // 1000, base 600 and note 1200, the ratio is 0.5, giving
                                    // 500.00.
                                    if (dadosNotaRs.getBigDecimal("VLRNOTA").compareTo( BigDecimal.ZERO ) > 0 &&
                                            BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                            .compareTo( BigDecimalUtil.getRounded(basePis, 2)) > 0)
                                        vlrDesdobTributavel = BigDecimalUtil.getRounded( vlrDesdobTributavel.multiply( basePis.divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext).setScale(11,2)), 2)  ;

                                    booGravarF500 = true;

                                }


                                gravarF500F510(regF500Rs, queFinRatNatRs, indRec, codModDoc, cFOP
                                        , origem, booGravarF500, booComRateio
                                        , vlrDesdob, vlrDesdobTributavel
                                        , basePis, baseCofins, aliqPis, aliqCofins, cstPis, cstCofins, params);
                            }
                        }

                    } else {

                        // Apportionment by nature applies only when the flag is "S" and the query
                        // returns rows. next() leaves the cursor on the first row for the
                        // apportioned writer.
                        if ("S".equals(regF500Rs.getString("USAALIQNATRATF100"))) {
                            dmEFD.queFinRatNat.setNamedParameter("NUFIN", regF500Rs.getBigDecimal("NUFIN"));
                            queFinRatNatRs = new ResultSetDecorator( dmEFD.queFinRatNat.executeQuery() );
                            booComRateio = queFinRatNatRs.next();

                        } else {
                            booComRateio = false;
                        }

                        // A title without notes always goes to F500 with indRec 03, model 99, no
                        // CFOP and zero bases. Its full value is taxable.
                        indRec    = "03";
                        codModDoc = "99";
                        cFOP      = "";
                        cstPis    = StringUtils.padl(regF500Rs.getBigDecimal("CSTPIS"),2,'0');
                        cstCofins = StringUtils.padl(regF500Rs.getBigDecimal("CSTCOFINS"),2,'0');
                        percVlr   = "P";
                        aliqPis   = regF500Rs.getBigDecimal("ALIQUOTAPIS");
                        basePis      = BigDecimal.ZERO;
                        aliqCofins   = regF500Rs.getBigDecimal("ALIQUOTACOFINS");
                        baseCofins   = BigDecimal.ZERO;
                        vlrDesdob = regF500Rs.getBigDecimal("VLRDESDOB");
                        vlrDesdobTributavel = vlrDesdob;
                        booGravarF500 = true;

                        gravarF500F510(regF500Rs, queFinRatNatRs, indRec, codModDoc, cFOP
                                , origem, booGravarF500, booComRateio
                                , vlrDesdob, vlrDesdobTributavel
                                , basePis, baseCofins, aliqPis, aliqCofins, cstPis, cstCofins, params);
                    }

                }

            }
        } finally {
            // Each cursor is closed whether the loop ends normally, returns early or throws.
            regF500Rs.close();

            if (reg0110Rs != null)
                reg0110Rs.close();

            if (dadosNotaRs != null)
                dadosNotaRs.close();

            if (resumoPisCofinsRs != null)
                resumoPisCofinsRs.close();

            if (queFinRatNatRs != null)
                queFinRatNatRs.close();
        }
    }

    private void gravarF500F510(ResultSet regF500Rs, ResultSet queFinRatNatRs, String indRec
            , String codModDoc, String cFOP, String origem, Boolean booGravarF500, Boolean booComRateio
            , BigDecimal vlrDesdob, BigDecimal vlrDesdobTributavel, BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis
            , BigDecimal aliqCofins, String cstPis, String cstCofins, EfdPisConfinsBean params) throws Exception {

        // The apportioned path does not go through the CST "00" check below.
        if (booComRateio) {
            gravarRegistroF500F510Rateado(regF500Rs, queFinRatNatRs, indRec, codModDoc, cFOP, origem, booGravarF500, vlrDesdob, vlrDesdobTributavel, basePis, baseCofins, aliqPis
                    , aliqCofins, params);
        } else {

            // A CST of "00" on either tax blocks the title entirely, so F525 is not written for it
            // either.
            if ("00".equals( cstPis ) || "00".equals( cstCofins )) {
                gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO,"", booGravarF500 ? "F500" : "F510",
                        String.format("Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Não.",
                                regF500Rs.getBigDecimal("NUFIN"),
                                DATE_FORMAT_BARRA.format(regF500Rs.getTimestamp("DTNEG")),
                                cstPis,
                                cstCofins
                        )
                );

                return;
            } else {
                // F500 uses the taxable title value as both PIS and COFINS base and then feeds
                // F509 with the same attributes. F510 receives the computed bases instead.
                if (booGravarF500) {
                    gravaRegistroF500(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF500(regF500Rs), "", origem, vlrDesdob, BigDecimal.ZERO, BigDecimal.ZERO
                            , vlrDesdobTributavel, vlrDesdobTributavel, aliqPis, aliqCofins, regF500Rs.getBigDecimal("CODPARC")
                            , regF500Rs.getBigDecimal("NUFIN"), regF500Rs.getBigDecimal("NUNOTA"), regF500Rs.getBigDecimal("NUMNOTA"));

                    DadosRegComum dadosRegF509 = addDadosRegComum( cstPis, cstCofins, codModDoc, cFOP, "", BigDecimal.ZERO, BigDecimal.ZERO
                            , BigDecimal.ZERO, vlrDesdobTributavel, vlrDesdobTributavel, aliqPis, aliqCofins, regF500Rs);
                    dadosRegF509.origem = origem;
                    gravaRegistroF509(dadosRegF509);

                } else
                    gravaRegistroF510(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF500(regF500Rs), "", origem, vlrDesdob, BigDecimal.ZERO, BigDecimal.ZERO
                            , basePis, baseCofins, aliqPis, aliqCofins, regF500Rs.getBigDecimal("CODPARC")
                            , regF500Rs.getBigDecimal("NUFIN"), regF500Rs.getBigDecimal("NUNOTA"), regF500Rs.getBigDecimal("NUMNOTA"));

                // F525 is written for both F500 and F510 with the full title value given to this
                // method.
                gravaRegistroF525(indRec, cstPis, cstCofins, "", regF500Rs.getString("NUMNOTA"), "", getCtaCtbF500(regF500Rs), "", vlrDesdob, vlrDesdob, regF500Rs.getBigDecimal("CODPARC"));
            }
        }
    }
}
