package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC405Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC481Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC485Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC489Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queItensECFBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC490Bean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang.mutable.MutableDouble;

public class EfdPisCofinsFileService {

    private EfdPisConfinsBean fparams = null;
    private DynamicVO         empSendoGerada = null;
    private LivDEFD           dmEFD = null;
    private ResultSet         rs_queReg0000 = null;
    private BigDecimal        fEmpresaUnificada;

    // Constants
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    /**
     * Process data passed to the C489/C499 writers. Numeric ids default to zero. indOrigProcesso,
     * dtOperacao and valor stay null until set.
     */
    private class DadosProcesso {
        BigDecimal nunota = BigDecimal.ZERO;
        BigDecimal sequencia = BigDecimal.ZERO;
        BigDecimal nuProcesso = BigDecimal.ZERO;
        BigDecimal seqProcesso = BigDecimal.ZERO;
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
     * Builds C481 (PIS) and C485 (COFINS) entries for one ECF item of the C405 reduction. Items
     * with the same establishment, machine, date, product, CST and rate are summed into one entry
     * instead of adding a new line.
     */
    private void gravaRegistroC481C485(queItensECFBean bean_queItensECF,
                                       ResultSet rs_queECF,
                                       CliRegC405Bean RegC405,
                                       BigDecimal codEstabelecimento,
                                       EfdPisConfinsBean params) throws Exception {
        CliRegC481Bean RegC481;
        CliRegC485Bean RegC485;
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
        String strMensagem = "";
        String key = "";

        // Fills the StringBuilder and MutableDouble out-parameters. If neither register is marked,
        // the CSTs stay empty and all values stay 0.0.
        if ((dmEFD.registroMarcado("C481")) || (dmEFD.registroMarcado("C485"))) {
            dmEFD.getValoresPisCofins(
                    bean_queItensECF.getNUNOTA(),
                    bean_queItensECF.getSEQUENCIA(),
                    "S",
                    "V",
                    strCSTPis,
                    dobValorPis,
                    dobBasePis,
                    dobAliquotaPPis,
                    dobAliquotaVPis,
                    strCSTCofins,
                    dobValorCofins,
                    dobBaseCofins,
                    dobAliquotaPCofins,
                    dobAliquotaVCofins,
                    "",
                    BigDecimal.ZERO);
            // Context for the account check of a newly created entry. It is only built when at
            // least one register is marked.
            strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.",
                    rs_queECF.getBigDecimal("NUNOTA"),
                    rs_queECF.getBigDecimal("SEQUENCIA"),
                    'Z');
        }

        if ( ("".equals(strCSTPis)) || ("".equals(strCSTCofins)) ) {
            gravarErro(params,
                    bean_queItensECF.getNUNOTA(),
                    bean_queItensECF.getSEQUENCIA(),
                    "",
                    "C481C485",
                    String.format("  ERRO em GravaRegistroC481_C485. Empresa %s. Tabela TGFDIN não possui informação de PIS ou COFINS",
                            codEstabelecimento ));
        }

        if (dmEFD.registroMarcado("C481")) {
            key = makeKeyRegC481_C485(codEstabelecimento,
                    rs_queECF.getBigDecimal("CODMAQ"),
                    RegC405.getDtDoc(),
                    bean_queItensECF.getCODPROD().toString(),
                    strCSTPis,
                    dobAliquotaPPis );
            // The Locate map holds one entry per full key, so a repeated key adds its values onto
            // the existing entry.
            RegC481 = dmEFD.cliRegC481Locate.get(key);

            if (RegC481 != null) {
                RegC481.setVL_ITEM( RegC481.getVL_ITEM().add( bean_queItensECF.getVLRCONTABIL_CALC() ) );
                // BigDecimal.valueOf(double) goes through Double.toString, so 1.65 is added as
                // exactly 1.65 and not as its binary expansion.
                RegC481.setVL_BC_PIS( RegC481.getVL_BC_PIS().add( BigDecimal.valueOf(dobBasePis.doubleValue()) ) );
                RegC481.setVL_PIS( RegC481.getVL_PIS().add( BigDecimal.valueOf(dobValorPis.doubleValue()) ) );
            } else {
                RegC481 = new CliRegC481Bean();
                RegC481.setDT_DOCVisible(false);
                RegC481.setREG("C481");
                RegC481.setCST_PIS( strCSTPis.toString() );
                // Written as an integer with no decimals, so product 55 becomes "55".
                RegC481.setCOD_ITEM( String.valueOf(bean_queItensECF.getCODPROD().intValue()) );
                dmEFD.guardarProduto(bean_queItensECF.getCODPROD(), "", fEmpresaUnificada);
                RegC481.setVL_ITEM( bean_queItensECF.getVLRCONTABIL_CALC() );
                RegC481.setVL_BC_PIS( BigDecimal.valueOf(dobBasePis.doubleValue()) );
                // The rate is stored as a string with 4 decimals, so 1.65 becomes 1.6500.
                RegC481.setALIQ_PIS( PersistenceHelper.formatBigDecimal(
                        BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4) );
                RegC481.setQUANT_BC_PIS("");
                RegC481.setALIQ_PIS_QUANT("");
                RegC481.setVL_PIS( BigDecimal.valueOf(dobValorPis.doubleValue()) );
                RegC481.setCOD_CTA( bean_queItensECF.getCTACTB() );
                guardarContaContabil(bean_queItensECF.getCTACTB(), "C481", strMensagem);
                // Cleared after the first new C481, so a C485 created for the same item gets an
                // empty message.
                strMensagem = "";
                RegC481.setCHAVE( rs_queECF.getBigDecimal("CODMAQ") );
                RegC481.setDT_DOC( RegC405.getDtDoc() );

                // The same bean goes into both maps. Later additions through the Locate map
                // therefore also show up in the list keyed by machine and date.
                dmEFD.cliRegC481Locate.put(key, RegC481);

                // Add por chave de consulta
                key = makeKeyRegC48( rs_queECF.getLong("CODMAQ"), RegC405.getDtDoc() );
                List<CliRegC481Bean> list = dmEFD.cliRegC481.get(key);
                if (list == null) {
                    list = new java.util.ArrayList<>();
                    dmEFD.cliRegC481.put(key, list);
                }
                list.add(RegC481);
            }

            // Runs for every item, whether it was merged into an existing entry or created a new
            // one.
            if (rs_queReg0000.getInt("INDESCRIT") == 2) {
                gravaRegistroM410(
                        strCSTCofins.toString(),
                        "Z",
                        rs_queECF.getBigDecimal("NUNOTA"),
                        rs_queECF.getBigDecimal("SEQUENCIA"),
                        rs_queECF.getBigDecimal("CODPROD"),
                        rs_queECF.getBigDecimal("CODTIPOPER"),
                        rs_queECF.getBigDecimal("NATEFDCONTM410M810"),
                        rs_queECF.getBigDecimal("NATEFDCONTM410M810_TOP"),
                        rs_queECF.getBigDecimal("VLRCONTABIL_CALC"),
                        params);

                }
        }

        if (dmEFD.registroMarcado("C485")) {
            key = makeKeyRegC481_C485(codEstabelecimento,
                    rs_queECF.getBigDecimal("CODMAQ"),
                    RegC405.getDtDoc(),
                    bean_queItensECF.getCODPROD().toString(),
                    strCSTCofins,
                    dobAliquotaPCofins );
            RegC485 = dmEFD.cliRegC485Locate.get(key);

            if (RegC485 != null) {
                RegC485.setVL_ITEM( RegC485.getVL_ITEM().add( bean_queItensECF.getVLRCONTABIL_CALC() ) );
                RegC485.setVL_BC_COFINS( RegC485.getVL_BC_COFINS().add( BigDecimal.valueOf(dobBaseCofins.doubleValue()) ) );
                RegC485.setVL_COFINS( RegC485.getVL_COFINS().add( BigDecimal.valueOf(dobValorCofins.doubleValue()) ) );
            }
            else {
                RegC485 = new CliRegC485Bean();
                RegC485.setREG("C485");
                RegC485.setCST_COFINS( strCSTCofins.toString() );
                RegC485.setCOD_ITEM( String.valueOf(bean_queItensECF.getCODPROD().intValue()) );
                dmEFD.guardarProduto( bean_queItensECF.getCODPROD(), "", fEmpresaUnificada );
                RegC485.setVL_ITEM( bean_queItensECF.getVLRCONTABIL_CALC() );
                RegC485.setVL_BC_COFINS( BigDecimal.valueOf(dobBaseCofins.doubleValue()) );
                RegC485.setALIQ_COFINS( PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4) );
                RegC485.setQUANT_BC_COFINS("");
                RegC485.setALIQ_COFINS_QUANT("");
                RegC485.setVL_COFINS( BigDecimal.valueOf(dobValorCofins.doubleValue()) );
                RegC485.setCOD_CTA( bean_queItensECF.getCTACTB() );
                guardarContaContabil(bean_queItensECF.getCTACTB(), "C485", ("".equals(strMensagem)) ? "" : strMensagem);
                RegC485.setDT_DOC( RegC405.getDtDoc() );
                RegC485.setCHAVE( rs_queECF.getBigDecimal("CODMAQ") );

                dmEFD.cliRegC485Locate.put(key, RegC485);

                // Add por chave de consulta
                key = makeKeyRegC48( rs_queECF.getLong("CODMAQ"), RegC405.getDtDoc() );
                List<CliRegC485Bean> list = dmEFD.cliRegC485.get(key);
                if (list == null) {
                    list = new java.util.ArrayList<>();
                    dmEFD.cliRegC485.put(key, list);
                }
                list.add(RegC485);
            }

            if ( rs_queReg0000.getInt("INDESCRIT") == 2 ) {
                gravaRegistroM810(
                        strCSTCofins.toString(),
                        "Z",
                        rs_queECF.getBigDecimal("NUNOTA"),
                        rs_queECF.getBigDecimal("SEQUENCIA"),
                        rs_queECF.getBigDecimal("CODPROD"),
                        rs_queECF.getBigDecimal("CODTIPOPER"),
                        rs_queECF.getBigDecimal("NATEFDCONTM410M810"),
                        rs_queECF.getBigDecimal("NATEFDCONTM410M810_TOP"),
                        rs_queECF.getBigDecimal("VLRCONTABIL_CALC"),
                        params);
            }
        }

    } // end gravaRegistroC481C485


    /**
     * Example: estab 10, machine 3, date D, product 55, CST "01", rate 1.65 gives
     * "103#D#55#01#1.65". The rate is appended as a double, so 0 becomes "0.0".
     */
    private String makeKeyRegC481_C485(BigDecimal codEstabelecimento,
                                       BigDecimal CODMAQ,
                                       String dtDoc,
                                       String CODPROD,
                                       StringBuilder strCSTPis,
                                       MutableDouble dobAliquotaPPis) {
        String ret;
        ret = codEstabelecimento.toString()
                +  CODMAQ.toString()
                + '#'
                + dtDoc
                + '#'
                + CODPROD
                + '#'
                + strCSTPis.toString()
                + '#'
                + dobAliquotaPPis.doubleValue();
        return ret;
    }

    /**
     * Adds at most one C489 per machine and process number. Later calls with the same pair are
     * ignored once it exists.
     */
    private void gravaRegistroC489(DadosProcesso dadosProc, BigDecimal codMaq, String tipo) throws Exception {
        CliRegC489Bean regC489;
        String msg;

        // Built from "codMaq-nuProcesso", so machine 3 with process 7 gives "3-7".
        String key = codMaq + "-" + dadosProc.nuProcesso;
        regC489 = dmEFD.cliRegC489Locate.get(key);

        if ((dmEFD.registroMarcado("C489")) &&
                        (dadosProc.nuProcesso.intValue() > 0) &&
                        (!StringUtils.isEmpty(dadosProc.numProcesso)) &&
                        (regC489 == null)) {
            // Only an origin indicator of 1 produces a register. Any other value, or null, logs an
            // error instead. Because nothing is stored in that case, each later row with that
            // process logs the error again.
            if((dadosProc.indOrigProcesso != null) && (dadosProc.indOrigProcesso.intValue() == 1)){
                regC489 = new CliRegC489Bean();
                regC489.setREG("C489");
                // Keeps the last 15 characters of the process number. Shorter values pass through
                // unchanged.
                regC489.setNUM_PROC(org.apache.commons.lang.StringUtils.right(dadosProc.numProcesso, 15));
                regC489.setIND_PROC(dadosProc.indOrigProcesso.toString());
                regC489.setCHAVE(codMaq);
                regC489.setNuProcesso(dadosProc.nuProcesso);

                dmEFD.guardarProcessoPorEmpresa(
                        dadosProc.nuProcesso,
                        dadosProc.seqProcesso,
                        dadosProc.indOrigProcesso,
                        dadosProc.codEmp);

                dmEFD.cliRegC489Locate.put(key, regC489);

                // Add por chave de consulta
                List<CliRegC489Bean> list = dmEFD.cliRegC489.get( codMaq.toString() );
                if (list == null) {
                    list = new java.util.ArrayList<>();
                    dmEFD.cliRegC489.put( codMaq.toString(), list );
                }
                list.add(regC489);
                // Re-sorted after every add, so each machine's list stays in its natural order of
                // CliRegC489Bean.
                Collections.sort(list);
            } else {
                msg = ". Esse processo '" +  dadosProc.nuProcesso + "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
                gravarErro(fparams,
                        dadosProc.nunota,
                        dadosProc.sequencia,
                        dadosProc.origem,
                        "C489",
                        msg);
            }
        }
    }

    /**
     * Returns how many new C490 registers were created, one per MODDOC. It returns 0 and touches
     * nothing when C490 is not marked.
     */
    private int gravaRegistroC490(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
        if ( !dmEFD.registroMarcado("C490") ) { return 0; }
        int result = 0;

        // C490 through C499 are rebuilt from scratch on every call, so registers from an earlier
        // establishment do not carry over.
        dmEFD.queMRegC490.clear();
        dmEFD.queMRegC491.clear();
        dmEFD.queMRegC495.clear();
        dmEFD.queMRegC499.clear();

        ResultSet queECF = dmEFD.abreECF(codEstabelecimento, params.getDtInicial(), params.getDtFinal());
        try {
            while (queECF.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // Reuses the C490 already created for this document model. Only the first row of
                // each MODDOC creates one.
                queMRegC490Bean RegC490 = locateRegC490(queECF.getString("MODDOC"));
                if (RegC490 == null) {
                    RegC490 = new queMRegC490Bean();
                    RegC490.setReg("C490");
                    RegC490.setCodMod( queECF.getString("MODDOC") );
                    // The period comes from the generation parameters, not from the ECF rows.
                    RegC490.setDtDocIni(DATE_FORMAT.format(params.getDtInicial()));
                    RegC490.setDtDocFim(DATE_FORMAT.format(params.getDtFinal()));
                    RegC490.setChave( queECF.getString("MODDOC") );

                    result++;
                    dmEFD.queMRegC490.add(RegC490);
                }

                List<queItensECFBean> queItensECF = dmEFD.selecionaItensECF(queECF, empSendoGerada.asString("TIPCTACTBEFD"), "C491");
                for (queItensECFBean bean : queItensECF) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    gravaRegistroC491C495(bean, queECF, codEstabelecimento, params);

                    // One holder is reused for both C499 calls. Only the process fields are
                    // overwritten before the COFINS call, so NUNOTA, SEQUENCIA, establishment and
                    // origin "Z" carry over.
                    DadosProcesso dados = new DadosProcesso();

                    dados.codEmp = codEstabelecimento;
                    dados.nunota = bean.getNUNOTA();
                    dados.sequencia = bean.getSEQUENCIA();
                    dados.nuProcesso = bean.getNuProcessoPis();
                    dados.seqProcesso = bean.getSeqProcessoPis();
                    dados.indOrigProcesso = bean.getIndOrigProcPis();
                    dados.numProcesso = bean.getNumProcessoPis();
                    dados.origem = "Z";

                    String modDoc = queECF.getString("MODDOC");
                    gravaRegistroC499(dados, modDoc);

                    dados.nuProcesso = bean.getNuProcessoCofins();
                    dados.seqProcesso = bean.getSeqProcessoCofins();
                    dados.indOrigProcesso = bean.getIndOrigProcCofins();
                    dados.numProcesso = bean.getNumProcessoCofins();

                    gravaRegistroC499(dados, modDoc);
                }

            }
        } finally {
            // Closes the ECF result set even when an item throws or the process is cancelled.
            dmEFD.closeECF(queECF);
        }
        return result;

    } // end gravaRegistroC490
}
