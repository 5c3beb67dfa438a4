package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.contacontabil.ContaContabil;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

public class LivUEFDService {
    private ConvenioICMSEnum convenioICMS;

    private String fUfEfdVlMerc;
    private String fUfEfdOutras;
    private boolean booCredSTEnt;
    private boolean fbooConfirmouDescontoGrandeCarga;
    private boolean temSequenciaFiscalC170;
    private int fintChaveC195;

    private final int fCodObsGarantido;
    /**
     * This is the shared context for the ST rate division: 64 significant digits, rounded half up.
     */
    private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

    private BigDecimal fVlrTotalItens;
    private BigDecimal fVlrDescItens;
    private BigDecimal fVlrRepRedItens;
    private BigDecimal fVlrOutrasItens;

    private List<String> listInscEstUF;

    private MutableDouble BaseICMS = new MutableDouble();
    private MutableDouble AliqICMS = new MutableDouble();

    NativeSql queRegC170;

    private List<BigDecimal> cliObs0460 = null;

    /**
     * Keyed by string, so iteration follows key order rather than insertion order.
     */
    private Map<String, QueMRegC110Bean> queMRegC110 = new TreeMap<String, QueMRegC110Bean>();
    private Map<String, QueMRegC111Bean> queMRegC111 = new TreeMap<String, QueMRegC111Bean>();
    private List<QueMRegC112Bean> queMRegC112 = new ArrayList<QueMRegC112Bean>();

    private List<QueMRegC170Bean> queMRegC170 = new ArrayList<QueMRegC170Bean>();
    private Map<String, QueMRegC170Bean> queMRegC170SeqNota = new TreeMap<String, QueMRegC170Bean>();

    private List<QueMRegC195Bean> queMRegC195 = new ArrayList<QueMRegC195Bean>();
    private LivDEFD dmEFD = null;

    JdbcWrapper jdbc;

    /**
     * The key is pre-incremented, so each C195 gets the previous key plus one. The entry is added
     * to the list passed in, not necessarily the field.
     */
    private QueMRegC195Bean iniciarQuebra(String registro, int codObsPadrao, String compObsPadrao, List<QueMRegC195Bean> queMRegC195) throws Exception {
        QueMRegC195Bean c195 = new QueMRegC195Bean();
        fintChaveC195++;

        c195.setReg(registro);
        c195.setCodObs(String.valueOf(codObsPadrao));
        guardarObs0460(BigDecimal.valueOf(codObsPadrao));
        c195.setTxtCompl(retirarLineFeed(compObsPadrao));
        c195.setChave(new BigDecimal(fintChaveC195));

        queMRegC195.add(c195);

        return c195;
    }

    /**
     * Returns true only when the code was added. Zero is skipped by value, so 0.00 counts too.
     * contains uses BigDecimal.equals, which compares scale, so 5 and 5.0 would both be stored.
     * Codes built with BigDecimal.valueOf(int) always have scale 0.
     */
    private boolean guardarObs0460(BigDecimal codObs) {
        boolean result = false;

        if (codObs.compareTo(BigDecimal.ZERO) != 0 && !cliObs0460.contains(codObs)) {
            cliObs0460.add(codObs);
            result = true;
        }

        return result;
    }

    /**
     * This builds the C170 item records of one C100 note and the child records each item triggers
     * (C110, C172, C173, C176, C178, C190, 1400). ContItem is shared across notes: it grows by one
     * per item and shrinks when an item is merged.
     */
    private void gravaRegistroC170(final LivUEFDBean parametro, final QueMRegC100Bean c100, final ResultSet rs_queRegC100,
                                   final ResultSetDecorator rs_queReg0000, final MutableInt ContItem, boolean isNotaComContinuacao, final ResultSetDecorator rs_queTemObsMarcada)
            throws Exception {
        long codCFO = 0;
        final MutableDouble vlrDescTot = new MutableDouble();
        vlrDescTot.setValue(0);
        final MutableDouble curVlrDesc = new MutableDouble();
        curVlrDesc.setValue(0);
        final MutableDouble curVlrTot = new MutableDouble();
        curVlrTot.setValue(0);
        final MutableDouble vlrResiduoDesc = new MutableDouble();
        vlrResiduoDesc.setValue(0); // RESIDUO DE DESCONTO
        final MutableDouble vlrRepRed = new MutableDouble();
        vlrRepRed.setValue(0);
        boolean booGravou173 = false;
        boolean booGravou176 = false;
        final MutableDouble qtdNeg = new MutableDouble(0);
        final MutableDouble vlrUnit = new MutableDouble(0);
        final MutableDouble fatorConversao = new MutableDouble(0);
        final StringBuilder codVol = new StringBuilder();

        // These totals are reset per note, so after return they hold only this note's items.
        this.fVlrTotalItens = BigDecimal.ZERO;
        this.fVlrDescItens = BigDecimal.ZERO;
        this.fVlrRepRedItens = BigDecimal.ZERO;
        this.fVlrOutrasItens = BigDecimal.ZERO;

        int formatAliq = (parametro.getVersaoArquivo() >= 4 ? 4 : 2);

        ResultSetDecorator rsQueTotItens = null;
        try {
            rsQueTotItens = abrirQueTotItens(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), c100.getCodMod(), rs_queRegC100.getString("SERIENOTA"),
                    rs_queRegC100.getString("TIPOIMPKIT"));
        } finally {
            JdbcUtils.closeResultSet(rsQueTotItens);
        }

        boolean agrupaProdNFe = ComercialUtils.agruparProdutosNfe(rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"),
                rs_queRegC100.getString("AGRUPAPRODNFE"), rs_queRegC100.getString("DIGINFIMPORTA"), rs_queRegC100.getString("TIPMOV"));
        // Only when NF-e product grouping applies and the item-order parameter is not 3 is the
        // ORDEM_DESCRPROD section of the query changed. This must happen before the query runs.
        int paramORDITENS = ((BigDecimal) MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
        if (agrupaProdNFe && paramORDITENS != 3) {
            queRegC170.removeSQLComment("ORDEM_DESCRPROD");
        }

        queRegC170.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
        queRegC170.setNamedParameter("CODEMP", parametro.getCodEmpresa());
        queRegC170.setNamedParameter("ENTSAI", rs_queRegC100.getString("ENTSAI"));
        final ResultSetDecorator rs_queRegC170 = new ResultSetDecorator(queRegC170.executeQuery(), "queRegC170");
        try {

            // With no items, an error is logged and the method returns, so no C170 or C190 is
            // written for this note and the totals stay zero.
            if (rs_queRegC170.next() == false) {
                JdbcUtils.closeResultSet(rs_queRegC170);
                gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170",
                        "Linha encontrada na TGFLIV e não existe na TGFITE");
                return;
            }

            // The fiscal-sequence decision comes from the first item only. A continued note keeps
            // the decision made for its first part, so item numbering does not switch style
            // halfway through a note.
            if (isNotaComContinuacao == false) {
                this.temSequenciaFiscalC170 = rs_queRegC170.getInt("SEQUENCIAFISCAL") != 0;
            }
            if ("E".equals(rs_queRegC100.getString("ORIGEM"))) {
                // The first next() above already consumed a row, and the discount residue pass
                // walks the whole set. That is why both rewinds are needed, and why the result set
                // must be scrollable.
                rs_queRegC170.beforeFirst();
                this.calcularResiduoDesconto(rs_queRegC170, rs_queRegC100.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);
                rs_queRegC170.beforeFirst();
                while (rs_queRegC170.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    this.prepararVariaveis(rs_queRegC100, rs_queRegC170, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);
                    QueMRegC170Bean c170 = new QueMRegC170Bean();
                    c170.setReg("C170");
                    c170.setNunota(rs_queRegC170.getLong("NUNOTA"));
                    c170.setSequencia(rs_queRegC170.getLong("SEQUENCIA"));
                    c170.setUsoprod(rs_queRegC170.getString("USOPROD"));

                    // The counter advances before numbering and is used only when there is no
                    // fiscal sequence.
                    ContItem.add(1);
                    // Se tem sequência fiscal, usa a própria
                    if (temSequenciaFiscalC170) {
                        c170.setNumItem(rs_queRegC170.getInt("SEQUENCIAFISCAL"));
                    } else {
                        c170.setNumItem(ContItem.longValue());
                    }
                    c170.setCodItem(this.getCodigoProduto(rs_queRegC170.getString("PRODUTONFE"), rs_queRegC170.getLong("CODPROD")));
                    c170.setDescrCompl(StringUtils.trim(rs_queRegC170.getString("COMPLDESC")));
                    qtdNeg.setValue(rs_queRegC170.getDouble("QTDNEG"));
                    vlrUnit.setValue(rs_queRegC170.getDouble("VLRUNIT"));
                    fatorConversao.setValue(0.0);
                    codVol.setLength(0);
                    codVol.append(rs_queRegC170.getString("CODVOL"));

                    // An empty lot control is replaced by a single space before it is passed to
                    // the volume conversion.
                    c170.setControle("".equals(rs_queRegC170.getString("CONTROLE")) ? " " : rs_queRegC170.getString("CONTROLE"));
                    this.calcularVolumeAlternativo(parametro, rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC170.getInt("DECVLR"), rs_queRegC100.getString("TIPMOV"),
                            c170.getControle(), rs_queRegC170.getString("CODVOLPRO"), c100.getIndEmit(), c100.getCodMod(), qtdNeg, vlrUnit, fatorConversao, codVol);
                    c170.setQtd(BigDecimal.valueOf(qtdNeg.doubleValue()));
                    c170.setUnid(rs_queRegC170.getString("CODVOLPRO"));
                    c170.setUnidIte(codVol.toString());
                    c170.setUnidPadrao(rs_queRegC170.getString("CODVOLPRO"));
                    c170.setFatorConversao(BigDecimal.valueOf(fatorConversao.doubleValue()));
                    c170.setVlItem(BigDecimal.valueOf(curVlrTot.doubleValue()));
                    // A partner-specific unit, when present, overrides the product unit set above.
                    // An empty value falls back to the converted volume unit.
                    if ("".equals(rs_queRegC170.getString("CODVOLPARC"))) {
                        c170.setUnid(codVol.toString());
                        c170.setUnidPorParceiro("N");
                    } else {
                        c170.setUnid(rs_queRegC170.getString("CODVOLPARC"));
                        c170.setUnidPorParceiro("S");
                    }
                    // The UF is wrapped in commas so only a whole entry matches, which means the
                    // parameter must begin and end with a comma, for example ",SP,RJ,". In these
                    // UFs, IPI (when it is on the item but not in the ledger) and ST go into the
                    // item value. In the other list's UFs they go into the other-expenses total
                    // instead.
                    if (fUfEfdVlMerc.contains("," + rs_queReg0000.getString("UF") + ",")) {
                        // Soma VLRIPI no Total se IPI não estiver sendo
                        // escriturado no Livro
                        // e estiver gravado na TGFITE.
                        if (rs_queRegC170.getDouble("VLRIPI_LIV") == 0 && rs_queRegC170.getDouble("VLRIPI_ITE") != 0) {
                            c170.setVlItem(c170.getVlItem().add(rs_queRegC170.getBigDecimal("VLRIPI_ITE")));
                        }
                        // Soma VLRSUBST no Total somente quando não se trata do
                        // lançamento de ressarcimento
                        if (fCodObsGarantido <= 0 || rs_queRegC170.getInt("CODOBSPADRAO") != fCodObsGarantido) {
                            c170.setVlItem(c170.getVlItem().add(rs_queRegC170.getBigDecimal("VLRSUBST")));
                        }
                    } else if (fUfEfdOutras.contains("," + rs_queReg0000.getString("UF") + ",")) {
                        // Acumula VLRIPI em outras despesas se IPI não estiver sendo
                        // escriturado no Livro
                        // e estiver gravado na TGFITE.
                        if (rs_queRegC170.getDouble("VLRIPI_LIV") == 0 && rs_queRegC170.getDouble("VLRIPI_ITE") != 0) {
                            fVlrOutrasItens = fVlrOutrasItens.add(rs_queRegC170.getBigDecimal("VLRIPI_ITE"));
                        }
                        // Acumula VLRSUBST em outras despesas somente quando não se trata do
                        // lançamento de ressarcimento
                        if (fCodObsGarantido <= 0 || rs_queRegC170.getInt("CODOBSPADRAO") != fCodObsGarantido) {
                            fVlrOutrasItens = fVlrOutrasItens.add(rs_queRegC170.getBigDecimal("VLRSUBST"));
                        }
                    }
                    fVlrTotalItens = fVlrTotalItens.add(c170.getVlItem());
                    // The item discount is its own discount plus its share of the note-level
                    // discount prepared for this item.
                    c170.setVlDesc(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue()));
                    fVlrDescItens = fVlrDescItens.add(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue()));
                    fVlrRepRedItens = fVlrRepRedItens.add(BigDecimal.valueOf(vlrRepRed.doubleValue()));

                    c170.setCstIcms(this.getCodCST(c100.getIndOper(), c100.getIndEmit(), rs_queRegC170.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"),
                            rs_queRegC170.getBigDecimal("CODTRIB"), rs_queRegC170.getBigDecimal("CSOSN"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy"),
                            parametro.getCodEmpresa()));
                    // The unpadded CFOP is set first only so the movement indicator can parse it.
                    // The CFOP is read again and padded to four characters below.
                    c170.setCfop("" + getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV")));
                    c170.setIndMov(this.dmEFD.getIndicadorMovimentacaoFisica(rs_queRegC170.getInt("ATUALESTOQUE"), Integer.parseInt(c170.getCfop()),
                            rs_queRegC170.getString("ATUALESTTERC")));
                    // CFOP com quatro algarismos
                    c170.setCfopComp(this.getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV")));
                    c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
                    c170.setCodnat(rs_queRegC100.getLong("CODTIPOPER"));
                    c170.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
                    c170.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
                    c170.setVlIcms(rs_queRegC170.getBigDecimal("VLRICMS_LIV"));
                    // With a zero ICMS base, the ICMS value is forced to zero, except for CFOPs
                    // 1601 to 1604 and 1949, which keep the ledger value. The check uses the
                    // padded four-character CFOP string.
                    if (BaseICMS.doubleValue() == 0D && !Arrays.asList("1601", "1602", "1603", "1604", "1949").contains(c170.getCfop())) {
                        c170.setVlIcms(BigDecimal.ZERO);
                    }

                    c170.setVlBcIcmsSt(rs_queRegC170.getBigDecimal("BASERETENCAO"));
                    c170.setVlIcmsSt(rs_queRegC170.getBigDecimal("ICMSRETENCAO"));

                    // Retira do C100 o ICMS-ST do item nas entradas sem crédito de ST ou nos CFOPs 5411/6411
                    if (!this.booCredSTEnt && (c170.getVlIcmsSt().compareTo(BigDecimal.ZERO) > 0 || c170.getVlBcIcmsSt().compareTo(BigDecimal.ZERO) > 0)
                            && (c170.getCfopComp() >= 1000 && c170.getCfopComp() <= 3999
                            && (!this.dmEFD.temInscNaUf(rs_queReg0000.getString("UF"), rs_queRegC100.getBigDecimal("CODPARC"), this.listInscEstUF)
                            || !dmEFD.entradaDeDevolucaoDeST(c170.getCfopComp(), rs_queRegC100.getString("TIPMOV"))
                            && !this.dmEFD.entradaDeRessarcimentoDeST(c170.getCfopComp()))
                            || Arrays.asList(5411, 6411).contains((int) c170.getCfopComp()))) {
                        c100.setVlBcIcmsSt(c100.getVlBcIcmsSt().subtract(c170.getVlBcIcmsSt()));
                        c100.setVlIcmsSt(c100.getVlIcmsSt().subtract(c170.getVlIcmsSt()));

                        // If either C100 ST total goes below zero, both are zeroed together so
                        // base and value stay consistent. The C100 is then re-posted, and the
                        // item's own ST is cleared, which makes its ST rate zero below.
                        if (c100.getVlBcIcmsSt().compareTo(BigDecimal.ZERO) < 0 || c100.getVlIcmsSt().compareTo(BigDecimal.ZERO) < 0) {
                            c100.setVlBcIcmsSt(BigDecimal.ZERO);
                            c100.setVlIcmsSt(BigDecimal.ZERO);
                        }

                        queMRegC100BeforePost(c100);
                        c170.setVlBcIcmsSt(BigDecimal.ZERO);
                        c170.setVlIcmsSt(BigDecimal.ZERO);
                    }

                    // The ST rate is ST value divided by ST base, times 100, rounded to two
                    // places. For example, 18 on a base of 100 gives 18.00. The 64-digit context
                    // keeps a non-terminating quotient such as 10/30 from throwing; it becomes
                    // 33.33.
                    if (c170.getVlBcIcmsSt().compareTo(BigDecimal.ZERO) != 0) {
                        c170.setAliqSt(BigDecimalUtil.getRounded(
                                c170.getVlIcmsSt().divide(c170.getVlBcIcmsSt(), mathContext).multiply(BigDecimal.valueOf(100)),
                                2));
                    } else {
                        c170.setAliqSt(BigDecimal.ZERO);
                    }

                    c170.setAliquotaStDin(rs_queRegC170.getBigDecimal("ALIQUOTAST_DIN"));
                    c170.setIvaStDin(rs_queRegC170.getBigDecimal("IVAST_DIN"));
                    // A CSTIPI of -1 marks an item without IPI, so its CST and apportionment
                    // indicator are left blank.
                    if (rs_queRegC170.getInt("CSTIPI") == -1) {
                        c170.setCstIpi("");
                        c170.setInd_apur("");
                    } else {
                        c170.setCstIpi(StringUtils.stringZero(rs_queRegC170.getInt("CSTIPI"), 2));
                        if ("D".equals(rs_queReg0000.getString("SALDOLIVQUINZIPI"))) {
                            c170.setInd_apur("1");
                        } else {
                            c170.setInd_apur("0");
                        }
                    }
                    c170.setCodEnq("");
                    c170.setVlBcIpi(rs_queRegC170.getBigDecimal("BASEIPI"));
                    c170.setVlIpi(rs_queRegC170.getBigDecimal("VLRIPI_LIV"));
                    // The IPI rate is reported only when there is an IPI value, whatever ALIQIPI
                    // holds.
                    if (c170.getVlIpi().compareTo(BigDecimal.ZERO) == 0) {
                        c170.setAliqIpi(BigDecimal.ZERO);
                    } else {
                        c170.setAliqIpi(rs_queRegC170.getBigDecimal("ALIQIPI"));
                    }
                    getValoresPisCofins(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"),
                            rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), c170, true);
                    // For CST 3, the PIS base moves to the quantity field and the value base
                    // becomes zero. When PIS/COFINS values are not generated, both fields are
                    // flagged with the EmptyWithZero setters. Trimming lets a padded " 3" match.
                    if (!"".equals(StringUtils.getNullAsEmpty(c170.getCstPis())) && "3".equals(c170.getCstPis().trim())) {
                        c170.setQuant_bc_pis(getVlrPisCofins(parametro, c170.getVlBcPis()));
                        c170.setVlBcPis(BigDecimal.ZERO);
                        if (parametro.isGerarValoresPISCOFINSEFD() == false) {
                            c170.setQUANT_BC_PISEmptyWithZero(true);
                            c170.setVLBCPISEmptyWithZero(true);
                        }
                    }

                    if (!"".equals(StringUtils.getNullAsEmpty(c170.getCstCofins())) && "3".equals(c170.getCstCofins().trim())) {
                        c170.setQuantBcCofins(getVlrPisCofins(parametro, c170.getVlBcCofins()));
                        c170.setVlBcCofins(BigDecimal.ZERO);
                        if (parametro.isGerarValoresPISCOFINSEFD() == false) {
                            c170.setQUANTBCCOFINSEmptyWithZero(true);
                            c170.setVLBCCOFINSEmptyWithZero(true);
                        }
                    }

                    // The account code is collected for later output only when one exists; the
                    // item's account field is set either way.
                    ContaContabil contaCtb = ContaContabil.getContaContabil(rs_queRegC170, jdbc);
                    if (contaCtb.getCodCtaCtb() != null) {
                        guardarContaContabil(contaCtb.getCodCtaCtb());
                    }
                    c170.setCodCta(contaCtb.getCtaCtb());

                    // *** VARIAVEIS AUXILIARES ***//
                    c170.setChave(rs_queRegC170.getBigDecimal("NUNOTA"));
                    c170.setCodprod(rs_queRegC170.getLong("CODPROD"));
                    c170.setCodobspadrao(rs_queRegC170.getLong("CODOBSPADRAO"));
                    c170.setObservacao(rs_queRegC170.getString("OBSERVACAO"));
                    this.tratarCamposC170(rs_queRegC100, c100, c170);

                    // The CFOP is captured here, before the optional suffix below, so C176
                    // receives the plain four-digit code.
                    codCFO = c170.getCfopComp();

                    if (parametro.isUseJBSoft()) {
                        // This appends a two-digit code to the CFOP. For example, 5102 with
                        // AD_CODJBSOFT 7 becomes 510207, so the CFOP string is six characters from
                        // here on.
                        c170.setCfopComp(c170.getCfopComp() * 100 + rs_queRegC170.getLong("AD_CODJBSOFT"));
                        c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
                    }

                    booGravou173 = this.gravaRegistroC173(parametro, rs_queRegC170, c100.getIndEmit(), rs_queRegC100, c170);
                    booGravou176 = this.gravaRegistroC176(parametro, rs_queRegC170, codCFO, rs_queRegC100, c170, c100.getIndEmit());

                    // C172 and C178 are written when C176 was written, or when the note is not an
                    // own-emission NF-e or NFC-e. C172 also needs USOPROD "S".
                    if (booGravou176 || !("0".equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()))) {
                        if ("S".equals(rs_queRegC170.getString("USOPROD"))) {
                            this.gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170);
                        }
                        this.gravaRegistroC178(c170, rs_queRegC170, rs_queRegC100);
                    }
                    this.gravaRegistroC190(parametro, rs_queRegC100, c170, (BigDecimal) rs_queRegC170.getBigDecimal("VLRCTB"),
                            getReducaoBase(rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), 1, rs_queRegC170.getBigDecimal("CODTRIB"),
                                    (rs_queRegC170.getBigDecimal("VLRCTB") != c170.getVlBcIcms())),
                            c170.getCodobspadrao());

                    this.gravaRegistro1400(parametro, rs_queRegC100.getString("GERAR1400SPED"), c100.getIndOper(), c100.getIndEmit(), c100.getCodMod(), c100.getCodPart(), c170.getCodItem(),
                            rs_queRegC100.getString("ORIGEM"), "C170", rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), c170.getCodprod(), c170.getCfopComp(),
                            rs_queRegC100.getBigDecimal("CODMUNFIS"), rs_queRegC100.getBigDecimal("CODCIDEXECSERV"), rs_queRegC170.getBigDecimal("VLRCTB"), BigDecimal.ZERO,
                            rs_queRegC170.getBigDecimal("CODGRUPOPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"));

                    this.gravaRegistroC110(c170.getCodobspadrao(), c170.getObservacao(), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112,
                            queMRegC111, parametro);

                    // An item is kept only when C170 is marked for this direction. An own-emission
                    // NF-e or NFC-e item is also dropped when neither C173 nor C176 was written
                    // for it.
                    if (this.registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))) {
                        if (!("0".equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()) && booGravou173 == false && booGravou176 == false)) {
                            c170.setCodTrib(rs_queRegC170.getBigDecimal("CODTRIB"));
                            c170.setVlrUnit(rs_queRegC170.getBigDecimal("VLRUNIT"));
                            // When an item is merged into an earlier one, the counter is stepped
                            // back so the next item reuses the number that was not emitted.
                            // Own-emission grouped notes merge non-medicine items; otherwise, with
                            // a fiscal sequence, items merge by sequence.
                            if ("0".equals(c100.getIndEmit()) && agrupaProdNFe && !ComercialUtils.isMedicamento(rs_queRegC170.getInt("CODGENERO"))) {
                                if (agrupouRegC170(c170, false, parametro)) {
                                    ContItem.subtract(1);
                                }
                            } else if (temSequenciaFiscalC170) {
                                if (agrupouRegC170(c170, temSequenciaFiscalC170, parametro)) {
                                    ContItem.subtract(1);
                                }
                            } else {
                                queMRegC170.add(c170);
                            }
                        }
                    }
                }// while
                // The per-sequence merge map is cleared after every note so items are never merged
                // across notes.
                queMRegC170SeqNota.clear();
            } else {
                rs_queRegC170.beforeFirst();
                while (rs_queRegC170.next()) {
                    // Verificando se o processo foi cancelado.
                    BackgroundProcess.getInstance().isCanceledProcess();

                    codCFO = this.getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"));

                    // Only ledger origin "A" under a convention other than ci31_99 produces items
                    // on this path. Any other row is read and its CFOP computed, but nothing is
                    // written.
                    if (convenioICMS != ConvenioICMSEnum.ci31_99 && "A".equals(rs_queRegC100.getString("ORIGEM"))) {
                        if (rs_queRegC170.getBigDecimal("ALIQICMS").compareTo(BigDecimal.ZERO) != 0) {
                            AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC170.getBigDecimal("ALIQICMS"), 2).doubleValue());
                        } else {
                            // A zero or missing ICMS base makes the division fail, and the rate
                            // falls back to 0.
                            try {
                                AliqICMS.setValue(BigDecimalUtil.getRounded(
                                                rs_queRegC170.getBigDecimal("VLRICMS").divide(rs_queRegC170.getBigDecimal("BASEICMS"), new MathContext(2))
                                                        .multiply(BigDecimal.valueOf(100)),
                                                2)
                                        .doubleValue());
                            } catch (Exception e) {
                                AliqICMS.setValue(0);
                            }
                        }
                        // There are three value modes. With the large-load discount, the total
                        // includes interest, and the discount absorbs the reduction and interest.
                        // With net item value, discount and reduction are netted into the total
                        // and the reported discount is 0; the reduction stays out of the total
                        // only when an ICMS exemption motive exists. Otherwise the gross total,
                        // discount and reduction are kept apart.
                        if (fbooConfirmouDescontoGrandeCarga) {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").add(rs_queRegC170.getBigDecimal("VLRJUROS")));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC").add(rs_queRegC170.getBigDecimal("VLRREPRED")).add(rs_queRegC170.getBigDecimal("VLRJUROS")));
                            vlrRepRed.add(0D);
                        } else if (ComercialUtils.temValorLiquidoItemNfe(rs_queRegC100.getInt("CODMODDOC"), rs_queReg0000.getString("VLRLIQITEMNFE"), rs_queReg0000.getString("VLRLIQITEMNFCE"), rs_queRegC100.getString("VLRLIQITEMNFE"))) {
                            if (rs_queRegC170.getInt("CODMOTDESONERAICMS") != 0) {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")));
                                curVlrDesc.setValue(0D);
                                vlrRepRed.add(rs_queRegC170.getDouble("VLRREPRED"));
                            } else {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")).subtract(rs_queRegC170.getBigDecimal("VLRREPRED")));
                                curVlrDesc.setValue(0D);
                                vlrRepRed.add(0D);
                            }
                        } else {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT"));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC"));
                            vlrRepRed.add(rs_queRegC170.getBigDecimal("VLRREPRED"));
                        }

                        QueMRegC170Bean c170 = new QueMRegC170Bean();
                        c170.setReg("C170");
                        c170.setNunota(rs_queRegC170.getLong("NUNOTA"));
                        c170.setSequencia(rs_queRegC170.getLong("SEQUENCIA"));
                        c170.setUsoprod(rs_queRegC170.getString("USOPROD"));
                        ContItem.add(1);
                        // Se tem sequência fiscal, usa a própria
                        if (temSequenciaFiscalC170) {
                            c170.setNumItem(rs_queRegC170.getLong("SEQUENCIAFISCAL"));
                        } else {
                            c170.setNumItem(ContItem.longValue());
                        }
                        c170.setCodItem(this.getCodigoProduto(rs_queRegC170.getString("PRODUTONFE"), rs_queRegC170.getLong("CODPROD")));
                        c170.setDescrCompl("");
                        qtdNeg.setValue(rs_queRegC170.getDouble("QTDNEG"));
                        vlrUnit.setValue(rs_queRegC170.getDouble("VLRUNIT"));
                        // The conversion factor starts at 1 here, against 0 on the E path, before
                        // the volume conversion may change it.
                        fatorConversao.setValue(1);
                        codVol.setLength(0);
                        codVol.append(rs_queRegC170.getString("CODVOL"));

                        c170.setControle(rs_queRegC170.getString("CONTROLE").isEmpty() ? " " : rs_queRegC170.getString("CONTROLE"));
                        this.calcularVolumeAlternativo(parametro, rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC170.getInt("DECVLR"), rs_queRegC100.getString("TIPMOV"), c170.getControle(),
                                rs_queRegC170.getString("CODVOLPRO"), c100.getIndEmit(), c100.getCodMod(), qtdNeg, vlrUnit, fatorConversao, codVol);
                        // A zero quantity is written as BigDecimal.ZERO because
                        // BigDecimal.valueOf(0.0) would carry scale 1 and print as 0.0.
                        if (qtdNeg.doubleValue() == 0D) {
                            c170.setQtd(BigDecimal.ZERO);
                        } else {
                            c170.setQtd(BigDecimal.valueOf(qtdNeg.doubleValue()));
                        }

                        c170.setUnidIte(codVol.toString());
                        c170.setUnidPadrao(rs_queRegC170.getString("CODVOLPRO"));
                        c170.setFatorConversao(BigDecimal.valueOf(fatorConversao.doubleValue()));
                        c170.setVlItem(BigDecimal.valueOf(curVlrTot.doubleValue()));
                        if ("".equals(rs_queRegC170.getString("CODVOLPARC"))) {
                            c170.setUnid(codVol.toString());
                            c170.setUnidPorParceiro("N");
                        } else {
                            c170.setUnid(rs_queRegC170.getString("CODVOLPARC"));
                            c170.setUnidPorParceiro("S");
                        }
                        fVlrTotalItens = fVlrTotalItens.add(c170.getVlItem());
                        c170.setVlDesc(BigDecimal.valueOf(curVlrDesc.doubleValue()));
                        fVlrDescItens = fVlrDescItens.add(BigDecimal.valueOf(curVlrDesc.doubleValue()));
                        fVlrRepRedItens = fVlrRepRedItens.add(BigDecimal.valueOf(vlrRepRed.doubleValue()));
                        c170.setCfop("" + codCFO);
                        c170.setIndMov(this.dmEFD.getIndicadorMovimentacaoFisica(rs_queRegC170.getInt("ATUALESTOQUE"), Integer.parseInt(c170.getCfop()), rs_queRegC170.getString("ATUALESTTERC")));
                        c170.setCstIcms(
                                this.getCodCST(c100.getIndOper(), c100.getIndEmit(), rs_queRegC170.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170.getBigDecimal("CODTRIB"),
                                        rs_queRegC170.getBigDecimal("CSOSN"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy"), parametro.getCodEmpresa()));

                        // CFOP com quatro algarismos
                        c170.setCfopComp(codCFO);
                        c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
                        c170.setCodnat(rs_queRegC100.getLong("CODTIPOPER"));
                        // This path takes the ICMS base from the ledger column, not from the
                        // mutable base prepared for the E path.
                        c170.setVlBcIcms(rs_queRegC170.getBigDecimal("BASEICMS_LIV"));
                        c170.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
                        c170.setVlIcms(rs_queRegC170.getBigDecimal("VLRICMS_LIV"));
                        c170.setVlBcIcmsSt(rs_queRegC170.getBigDecimal("BASERETENCAO"));
                        c170.setVlIcmsSt(rs_queRegC170.getBigDecimal("ICMSRETENCAO"));

                        // Retira do C100 o ICMS-ST do item nas entradas sem crédito de ST ou nos CFOPs 5411/6411
                        if (!this.booCredSTEnt && (c170.getVlIcmsSt().compareTo(BigDecimal.ZERO) > 0 || c170.getVlBcIcmsSt().compareTo(BigDecimal.ZERO) > 0)
                                && (c170.getCfopComp() >= 1000 && c170.getCfopComp() <= 3999
                                && (!this.dmEFD.temInscNaUf(rs_queReg0000.getString("UF"), rs_queRegC100.getBigDecimal("CODPARC"), this.listInscEstUF)
                                || !dmEFD.entradaDeDevolucaoDeST(c170.getCfopComp(), rs_queRegC100.getString("TIPMOV"))
                                && !this.dmEFD.entradaDeRessarcimentoDeST(c170.getCfopComp()))
                                || Arrays.asList(5411, 6411).contains((int) c170.getCfopComp()))) {
                            c100.setVlBcIcmsSt(c100.getVlBcIcmsSt().subtract(c170.getVlBcIcmsSt()));
                            c100.setVlIcmsSt(c100.getVlIcmsSt().subtract(c170.getVlIcmsSt()));

                            if (c100.getVlBcIcmsSt().compareTo(BigDecimal.ZERO) < 0 || c100.getVlIcmsSt().compareTo(BigDecimal.ZERO) < 0) {
                                c100.setVlBcIcmsSt(BigDecimal.ZERO);
                                c100.setVlIcmsSt(BigDecimal.ZERO);
                            }

                            queMRegC100BeforePost(c100);
                            c170.setVlBcIcmsSt(BigDecimal.ZERO);
                            c170.setVlIcmsSt(BigDecimal.ZERO);
                        }

                        if (c170.getVlBcIcmsSt().compareTo(BigDecimal.ZERO) != 0) {
                            c170.setAliqSt(BigDecimalUtil.getRounded(
                                    c170.getVlIcmsSt().divide(c170.getVlBcIcmsSt(), mathContext).multiply(BigDecimal.valueOf(100)),
                                    2));
                        } else {
                            c170.setAliqSt(BigDecimal.ZERO);
                        }

                        c170.setAliquotaStDin(rs_queRegC170.getBigDecimal("ALIQUOTAST_DIN"));
                        c170.setIvaStDin(rs_queRegC170.getBigDecimal("IVAST_DIN"));
                        c170.setInd_apur("");
                        c170.setCstIpi(rs_queRegC170.getInt("CSTIPI") == -1 ? "" : StringUtils.padl(Long.valueOf(rs_queRegC170.getLong("CSTIPI")), 2, '0'));
                        c170.setCodEnq("");
                        c170.setVlBcIpi(rs_queRegC170.getBigDecimal("BASEIPI"));
                        c170.setAliqIpi(rs_queRegC170.getBigDecimal("ALIQIPI"));
                        c170.setVlIpi(rs_queRegC170.getBigDecimal("VLRIPI_LIV"));
                        getValoresPisCofins(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"),
                                rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), c170, true);

                        // On this path, the base is copied into the quantity field as is, without
                        // getVlrPisCofins.
                        if (!"".equals(c170.getCstPis()) && Integer.parseInt(c170.getCstPis()) == 3) {
                            c170.setQuant_bc_pis(c170.getVlBcPis());
                            c170.setVlBcPis(BigDecimal.ZERO);
                            if (parametro.isGerarValoresPISCOFINSEFD() == false) {
                                c170.setQUANT_BC_PISEmptyWithZero(true);
                                c170.setVLBCPISEmptyWithZero(true);
                            }
                        }

                        if (!"".equals(c170.getCstCofins()) && Integer.parseInt(c170.getCstCofins()) == 3) {
                            c170.setQuantBcCofins(c170.getVlBcCofins());
                            c170.setVlBcCofins(BigDecimal.ZERO);
                            if (parametro.isGerarValoresPISCOFINSEFD() == false) {
                                c170.setQUANTBCCOFINSEmptyWithZero(true);
                                c170.setVLBCCOFINSEmptyWithZero(true);
                            }
                        }

                        ContaContabil contaCtb = ContaContabil.getContaContabil(rs_queRegC170, jdbc);
                        if (contaCtb.getCodCtaCtb() != null) {
                            guardarContaContabil(contaCtb.getCodCtaCtb());
                        }
                        c170.setCodCta(contaCtb.getCtaCtb());
                        // *** VARIAVEIS AUXILIARES ***//
                        c170.setChave(rs_queRegC170.getBigDecimal("NUNOTA"));
                        c170.setCodprod(rs_queRegC170.getLong("CODPROD"));
                        c170.setCodobspadrao(rs_queRegC170.getLong("CODOBSPADRAO"));
                        c170.setObservacao(this.retirarLineFeed(rs_queRegC170.getString("OBSERVACAO")));

                        this.tratarCamposC170(rs_queRegC100, c100, c170);

                        codCFO = c170.getCfopComp();

                        if (parametro.isUseJBSoft()) {
                            c170.setCfopComp(c170.getCfopComp() * 100 + rs_queRegC170.getLong("AD_CODJBSOFT"));
                            c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
                        }

                        booGravou173 = this.gravaRegistroC173(parametro, rs_queRegC170, c100.getIndEmit(), rs_queRegC100, c170);
                        booGravou176 = this.gravaRegistroC176(parametro, rs_queRegC170, codCFO, rs_queRegC100, c170, c100.getIndEmit());

                        // Unlike the E path, only model 55 is excluded here, not 65.
                        if (booGravou176 || !("0".equals(c100.getIndEmit()) && "55".equals(c100.getCodMod()))) {
                            if ("S".equals(rs_queRegC170.getString("USOPROD"))) {
                                this.gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170);
                            }
                            this.gravaRegistroC178(c170, rs_queRegC170, rs_queRegC100);
                        }
                        this.gravaRegistroC190(parametro, rs_queRegC100, c170, (BigDecimal) rs_queRegC170.getBigDecimal("VLRCTB"), BigDecimal.ZERO, c170.getCodobspadrao());

                        this.gravaRegistroC110(c170.getCodobspadrao(), c170.getObservacao(), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112, queMRegC111,
                                parametro);

                        if (this.registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))) {
                            if (!("0".equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()) && booGravou173 == false && booGravou176 == false)) {
                                queMRegC170.add(c170);
                            }
                        }
                    }
                }// while
            }
        } finally {
            // Closing here also covers the early return for a note without items.
            JdbcUtils.closeResultSet(rs_queRegC170);
        }

    }
}
