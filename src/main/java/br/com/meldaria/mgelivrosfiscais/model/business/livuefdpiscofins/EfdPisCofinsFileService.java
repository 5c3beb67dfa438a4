package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queItensECFBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC380Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins.sql.LoaderEfdPisCofinsFileSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generation state lives in instance fields: per-register counters, parameter flags, reused native
 * queries and accumulated lists. None of it is reset in the code here, so values carry over
 * between calls on the same instance.
 */
public class EfdPisCofinsFileService {
    /**
     * Compact day-month-year form with no separators, used for the C380 start and end dates.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private static final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");
    private static final SimpleDateFormat DATE_FORMAT_MMYYYY = new SimpleDateFormat("MMyyyy");
    private static final Date DAT_01_04_2012;
    private static final Date DAT_01_07_2012;
    private static final Date DAT_01_01_2012;
    private static final char KEY_SEPARATOR = '#';
    /**
     * Output lines end with CR+LF.
     */
    private static final String QUEBRA_LINHA = "\r\n";

    private static final String IND_EMIT_PROPRIA = "0";
    private static final int IND_ORIG_JUDICIAL = 1;
    private static final String ORIGEM_ESTOQUE = "E";
    private static final String OUTRAS_OPERACOES_DE_SAIDA = "49";

    private Timestamp fdatInicioRegime;
    private EfdPisConfinsBean fparams = null;
    private DynamicVO empMatriz = null;
    private DynamicVO empSendoGerada = null;
    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;
    private static MathContext mathContext;
    private ConvenioICMSEnum convenioIcms;
    private LivDEFD dmEFD = null;
    private LivDLiv dmLiv = null;
    private SuvinilService dmSuvinil = null;
    private EstdNum dmNumeracao = null;
    private EstBibService estBib = null;
    private BasDTSIService dmTSI = null;
    private NativeSql queAjusteSuvinilSql;
    private NativeSql queMPSuvinilSql;
    private NativeSql queParcF2Sql;
    private NativeSql queObsNota;
    private ResultSet rs_queReg0000 = null;
    private Collection<DynamicVO> dadosFiliaisVO = null;
    private BufferedWriter writer;
    private BufferedWriter ArqErro;
    private BigDecimal fEmpresa;
    private BigDecimal fEmpresaUnificada;
    private String fCnpjEmpresaPrincipal;
    private BigDecimal fEstabelecimento;

    private BigDecimal fVlrTotalItens = BigDecimal.ZERO;
    private BigDecimal fVlrDescItens = BigDecimal.ZERO;
    private BigDecimal fVlrRepRedItens = BigDecimal.ZERO;
    private BigDecimal valorRecTot = BigDecimal.ZERO;
    private Map<BigDecimal, BigDecimal> topImpFiscalPorEmpresa;

    private boolean fbooCriouArqErro = false;
    private boolean booCredSTEnt = false;
    private boolean booconfirmouDescontoGrandeCarga = false;
    private boolean fbooUSADTENTSAISERV = false;
    private boolean booGravouF010 = false;
    private boolean isF200Estilo = false;
    private boolean booRefCTE = false;
    private boolean booConsideraImpRetido = false;
    private boolean temSequenciaFiscalC170 = false;

    private int qtdRegBloco0;
    private int qtdReg0000;
    private int qtdReg0035;
    private int qtdReg0001;
    private int qtdReg0100;
    private int qtdReg0110;
    private int qtdReg0111;
    private int qtdReg0140;
    private int qtdReg0145;
    private int qtdReg0150;
    private int qtdReg0190;
    private int qtdReg0200;
    private int qtdReg0205;
    private int qtdReg0206;
    private int qtdReg0208;
    private int qtdReg0400;
    private int qtdReg0450;
    private int qtdReg0500;
    private int qtdReg0600;
    private int qtdReg0990;

    private int qtdRegBloco1;
    private int qtdReg1001;
    private int qtdReg1010;
    private int qtdReg1020;
    private int qtdReg1100;
    private int qtdReg1300;
    private int qtdReg1500;
    private int qtdReg1700;
    private int qtdReg1900;
    private int qtdReg1990;

    private int qtdRegBloco9;
    private int qtdReg9001;
    private int qtdReg9900;
    private int qtdReg9990;
    private int qtdReg9999;

    private int qtdRegBlocoA;
    private int qtdRegA001;
    private int qtdRegA010;
    private int qtdRegA100;
    private int qtdRegA100Filial;
    private int qtdRegA110;
    private int qtdRegA111;
    private int qtdRegA120;
    private int qtdRegA170;
    private int qtdRegA990;

    private int qtdRegBlocoC;
    private int qtdRegC001;
    private int qtdRegC010;
    private int qtdRegC100;
    private int qtdRegC110;
    private int qtdRegC111;
    private int qtdRegC120;
    private int qtdRegC170;
    private int qtdRegC180;
    private int qtdRegC181;
    private int qtdRegC185;
    private int qtdRegC188;
    private int qtdRegC190;
    private int qtdRegC191;
    private int qtdRegC195;
    private int qtdRegC198;
    private int qtdRegC199;
    private int qtdRegC380;
    private int qtdRegC381;
    private int qtdRegC385;
    private int qtdRegC395;
    private int qtdRegC396;
    private int qtdRegC400;
    private int qtdRegC405;
    private int qtdRegC481;
    private int qtdRegC485;
    private int qtdRegC489;
    private int qtdRegC490;
    private int qtdRegC491;
    private int qtdRegC495;
    private int qtdRegC499;
    private int qtdRegC500;
    private int qtdRegC501;
    private int qtdRegC505;
    private int qtdRegC509;
    private int qtdRegC600;
    private int qtdRegC601;
    private int qtdRegC605;
    private int qtdRegC609;
    private int qtdRegC800;
    private int qtdRegC810;
    private int qtdRegC860;
    private int qtdRegC870;
    private int qtdRegC990;
    private int qtdRegC175;

    private int qtdRegBlocoD;
    private int qtdRegD001;
    private int qtdRegD010;
    private int qtdRegD100;
    private int qtdRegD101;
    private int qtdRegD105;
    private int qtdRegD111;
    private int qtdRegD200;
    private int qtdRegD201;
    private int qtdRegD205;
    private int qtdRegD209;
    private int qtdRegD500;
    private int qtdRegD501;
    private int qtdRegD505;
    private int qtdRegD509;
    private int qtdRegD600;
    private int qtdRegD601;
    private int qtdRegD605;
    private int qtdRegD990;

    private int qtdRegBlocoF;
    private int qtdRegF001;
    private int qtdRegF010;
    private int qtdRegF100;
    private int qtdRegF111;
    private int qtdRegF120;
    private int qtdRegF129;
    private int qtdRegF130;
    private int qtdRegF139;
    private int qtdRegF600;
    private int qtdRegF990;
    private int qtdRegF200;
    private int qtdRegF500;
    private int qtdRegF509;
    private int qtdRegF510;
    private int qtdRegF525;
    private int qtdRegF550;
    private int qtdRegF559;
    private int qtdRegF560;

    private int qtdRegBlocoM;
    private int qtdRegM001;
    private int qtdRegM400;
    private int qtdRegM410;
    private int qtdRegM800;
    private int qtdRegM810;
    private int qtdRegM990;

    private int qtdRegBlocoP;
    private int qtdRegP001;
    private int qtdRegP010;
    private int qtdRegP100;
    private int qtdRegP199;
    private int qtdRegP200;
    private int qtdRegP990;

    private int qtdTotReg;

    private List<BigDecimal> lisParceiroF2 = new ArrayList<BigDecimal>();
    private List<String> lisC405 = new ArrayList<String>();
    private List<String> flisRegistroCnpjGeradoNoArquivo = new ArrayList<String>();
    private List<BigDecimal> listNumeroItensUsadosC170 = new ArrayList<BigDecimal>();

    private List<String> listInscEstUF;
    private int fintIMPITENSNFE;

    static {

        // Calendar.getInstance starts from the current moment in the default time zone, and only
        // day, month and year are replaced. These constants therefore carry the clock time at
        // which the class was loaded, not midnight, and comparisons against them depend on that
        // time.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are zero-based, so 3 is April; below, 6 is July and 0 is January.
        calendar.set(Calendar.MONTH, 3);
        calendar.set(Calendar.YEAR, 2012);

        DAT_01_04_2012 = calendar.getTime();

        Calendar calendarJul = Calendar.getInstance();
        calendarJul.set(Calendar.DAY_OF_MONTH, 1);
        calendarJul.set(Calendar.MONTH, 6);
        calendarJul.set(Calendar.YEAR, 2012);

        DAT_01_07_2012 = calendarJul.getTime();

        Calendar calendarJan = Calendar.getInstance();
        calendarJan.set(Calendar.DAY_OF_MONTH, 1);
        calendarJan.set(Calendar.MONTH, 0);
        calendarJan.set(Calendar.YEAR, 2012);

        DAT_01_01_2012 = calendarJan.getTime();
        // 64 significant digits with HALF_UP rounding.
        mathContext = new MathContext(64, RoundingMode.HALF_UP);
    }

    @Override
    protected void finalize() throws Throwable {
        releaseStatements();
        super.finalize();
    }

    public EfdPisCofinsFileService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        this.entityFacade = entityFacade;
        this.jdbc = jdbc;
        dmEFD = new LivDEFD(jdbc, entityFacade);
        dmEFD.setBooForcarGeracao(false);
        dmSuvinil = new SuvinilService(jdbc, entityFacade);
        estBib = new EstBibService(jdbc, entityFacade);
        dmTSI = new BasDTSIService(jdbc, entityFacade);
        dmNumeracao = new EstdNum(jdbc, entityFacade);
        dmLiv = new LivDLiv(jdbc);

        queAjusteSuvinilSql = createNativeSql(this.jdbc, "queAjusteSuvinil.sql");
        queAjusteSuvinilSql.setReuseStatements(true);

        queMPSuvinilSql = createNativeSql(this.jdbc, "queMPSuvinil.sql");
        queMPSuvinilSql.setReuseStatements(true);

        // queParcF2Sql is created before carregarParceirosF2 is called.
        queParcF2Sql = createNativeSql(this.jdbc, "queParcF2.sql");
        queParcF2Sql.setReuseStatements(true);
        carregarParceirosF2();

        queObsNota = createNativeSql(this.jdbc, "queObsNota.sql");
        queObsNota.setReuseStatements(true);

        booCredSTEnt = (dmTSI.GetTSIParLogico("CREDICMSSTENT")).equals("S");
        fbooUSADTENTSAISERV = MGECoreParameter.getParameterAsBoolean("com.usa.data.ent.sai.serv");
        isF200Estilo = MGECoreParameter.getParameterAsBoolean("gerar.f200.especifico.estilo");
        topImpFiscalPorEmpresa = new HashMap<BigDecimal, BigDecimal>();
        booRefCTE = DataDictionaryUtils.campoExisteEmTabela("AD_REFCTE", "TGFCAB");
        booConsideraImpRetido = (dmTSI.GetTSIParLogico("CONSIMPRETNOTA")).equals("S");
        fintIMPITENSNFE = dmTSI.GetTSIParInteiro("IMPITENSNFE");
        // IMPITENSNFE is only accepted in the range 0..2; anything else, for example -1 or 5,
        // becomes 0.
        if ((fintIMPITENSNFE < 0) || (fintIMPITENSNFE > 2)) {
            fintIMPITENSNFE = 0;
        }
    }

    /**
     * Keeps at most one pending C380 bean per model "02" in dmEFD.queMRegC380. The first call
     * creates it with this note as both the first and last number. Later calls add the totals and
     * only ever raise NumDocFim. NumDocIni, the dates and the key stay as the first call set them.
     * Example: note 10 (100.00), then note 12 (50.00), then note 11 (20.00) gives one bean with
     * range 10..12, VlDoc 170.00. Returns 1 only when a bean was created, so callers can add the
     * result to a register count.
     */
    private int atualizarC380(BigDecimal numNotaAux, BigDecimal curVlrTot, BigDecimal curVlrCancelada,
                              Timestamp datIni, Timestamp datFim, ResultSet queRegC380) throws SQLException, Exception {
        int count = 0;
        queMRegC380Bean bean = locateRegC380ByCodMod("02");
        if (bean != null) {
            bean.setVlDoc(bean.getVlDoc().add(curVlrTot));
            bean.setVlDocCanc(bean.getVlDocCanc().add(curVlrCancelada));
            if (bean.getNumDocFim() != numNotaAux.longValue()) {
                if (numNotaAux.longValue() > bean.getNumDocFim()) {
                    bean.setNumDocFim(numNotaAux.longValue());
                }
            }
        } else {
            // GERAR C380 DE NFS
            count++;
            bean = new queMRegC380Bean();
            bean.setReg("C380");
            bean.setCodMod("02");
            bean.setDtDocIni(DATE_FORMAT.format(datIni));
            bean.setDtDocFim(DATE_FORMAT.format(datFim));
            bean.setNumDocIni(numNotaAux.longValue());
            bean.setNumDocFim(numNotaAux.longValue());
            bean.setVlDoc(curVlrTot);
            bean.setVlDocCanc(curVlrCancelada);
            bean.setChave(queRegC380.getBigDecimal("NUNOTA"));
            dmEFD.queMRegC380.add(bean);
        }
        return count;
    }

    /**
     * Parameters are bound on one shared statement. The caller owns the returned decorator and
     * must close it.
     */
    public ResultSetDecorator getMPSuvinil(BigDecimal numNota, BigDecimal sequencia) throws Exception {
        queMPSuvinilSql.setNamedParameter("NUNOTA", numNota);
        queMPSuvinilSql.setNamedParameter("SEQUENCIA", sequencia);
        return new ResultSetDecorator(queMPSuvinilSql.executeQuery());
    }

    public ResultSetDecorator getAjusteSuvinil(BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim) throws Exception {
        queAjusteSuvinilSql.setNamedParameter("CODEMP", codEmp);
        queAjusteSuvinilSql.setNamedParameter("DTINI", dtIni);
        queAjusteSuvinilSql.setNamedParameter("DTFIM", dtFim);
        return new ResultSetDecorator(queAjusteSuvinilSql.executeQuery());
    }

    /**
     * For each adjustment row, the matching ItemNota (NUNOTA, SEQUENCIA) has its tax fields
     * overwritten from the MP rows. If there are several MP rows, each one overwrites the same
     * item, so the last row read wins.
     */
    private void atualizarMpSuvinil(BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim) throws Exception {
        ResultSetDecorator ajustesuvinil = getAjusteSuvinil(codEmp, dtIni, dtFim);
        try {
            while (ajustesuvinil.next()) {
                // Checked on every row so that a cancel request is reached inside long loops; the
                // return value is not used.
                BackgroundProcess.getInstance().isCanceledProcess();
                ResultSetDecorator mpSuvinil = getMPSuvinil(ajustesuvinil.getBigDecimal("NUNOTA"), ajustesuvinil.getBigDecimal("SEQUENCIA"));
                try {
                    while (mpSuvinil.next()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        PersistentLocalEntity itemNotapersist = entityFacade.findEntityByPrimaryKey("ItemNota",
                                new Object[]{ajustesuvinil.getBigDecimal("NUNOTA"), ajustesuvinil.getBigDecimal("SEQUENCIA")});
                        ItemNotaVO itemNota = (ItemNotaVO) itemNotapersist.getValueObject();

                        itemNota.setALIQICMS(mpSuvinil.getBigDecimal("ALIQICMS"));
                        itemNota.setALIQIPI(mpSuvinil.getBigDecimal("ALIQIPI"));
                        itemNota.setBASEICMS(mpSuvinil.getBigDecimal("BASEICMS"));
                        itemNota.setBASEIPI(mpSuvinil.getBigDecimal("BASEIPI"));
                        itemNota.setBASESUBSTIT(mpSuvinil.getBigDecimal("BASESUBSTIT"));
                        itemNota.setCODCFO(mpSuvinil.getBigDecimal("CODCFO"));
                        itemNota.setCODTRIB(mpSuvinil.getBigDecimal("CODTRIB"));
                        itemNota.setVLRDESC(mpSuvinil.getBigDecimal("VLRDESC"));
                        itemNota.setVLRICMS(mpSuvinil.getBigDecimal("VLRICMS"));
                        itemNota.setVLRIPI(mpSuvinil.getBigDecimal("VLRIPI"));
                        itemNota.setVLRSUBST(mpSuvinil.getBigDecimal("VLRSUBST"));
                        itemNotapersist.setValueObject(itemNota);
                    }
                } finally {
                    mpSuvinil.close();
                }
            }
        } finally {
            ajustesuvinil.close();
        }
    }

    private BigDecimal calcularResiduoDesconto(ResultSet resultSet, BigDecimal vlrDescTot) throws Exception {
        return calcularResiduoDesconto(resultSet, vlrDescTot, false);
    }

    /**
     * Spreads vlrDescTot over the items in proportion to each VLRTOT, rounding every share to 2
     * decimals, and returns what the rounding left over. Example: 10.00 over three items of 100
     * each (total 300) gives shares of 3.33 each, 9.99 in all, so 0.01 is returned. A null
     * discount is treated as zero and gives 0.00. When the items total is zero or no total row
     * exists, nothing is distributed and the whole discount comes back. resultSet is read to its
     * end and is not closed here.
     */
    private BigDecimal calcularResiduoDesconto(ResultSet resultSet, BigDecimal vlrDescTot, boolean ehServico) throws Exception {
        BigDecimal vlrDescTotAux = BigDecimal.ZERO;
        if (vlrDescTot == null) {
            vlrDescTot = BigDecimal.ZERO;
        }
        if (vlrDescTot.compareTo(BigDecimal.ZERO) != 0) {
            // Service items use the service totals query; everything else uses the goods totals.
            ResultSet totItensRs = ehServico ? new ResultSetDecorator(dmEFD.queTotItensServico.executeQuery()) : dmEFD.abreQueTotItens();

            try {
                if (totItensRs.next()) {
                    BigDecimal vlrTotTotItens = totItensRs.getBigDecimal("VLRTOT");
                    // Guards the division below against a zero total.
                    if (vlrTotTotItens.compareTo(BigDecimal.ZERO) != 0) {
                        while (resultSet.next()) {
                            BackgroundProcess.getInstance().isCanceledProcess();
                            vlrDescTotAux = vlrDescTotAux
                                    .add(BigDecimalUtil.getRounded(vlrDescTot.multiply(resultSet.getBigDecimal("VLRTOT").divide(vlrTotTotItens, BigDecimalUtil.MATH_CTX)), 2));
                        }
                    }
                }
            } finally {
                totItensRs.close();
            }
        }

        return BigDecimalUtil.getRounded((vlrDescTot.subtract(vlrDescTotAux)), 2);
    }

    /**
     * Sums VLRCONTABIL_CALC over all beans except those whose COD_TOT_PAR is in the list. Matching
     * is exact and case-sensitive. An empty list gives zero.
     */
    private BigDecimal calculaValorBrutoECF(List<queItensECFBean> list_queItensECFbean) throws SQLException, Exception {
        BigDecimal curValorBruto = BigDecimal.ZERO;
        for (queItensECFBean bean : list_queItensECFbean) {
            BackgroundProcess.getInstance().isCanceledProcess();
            if (!Arrays.asList(new String[]{"OPNF", "DO", "AO", "Can-O", "IOF", "AT", "AS"})
                    .contains(bean.getCOD_TOT_PAR()))
                curValorBruto = curValorBruto.add(bean.getVLRCONTABIL_CALC());
        }

        return curValorBruto;
    }

    /**
     * Applies the same excluded codes as calculaValorBrutoECF, this time to the TRIBUTACAO of each
     * row for this NUECF, summing VLRACUM. If the two lists differ, the two gross values stop
     * agreeing.
     */
    private BigDecimal calculaValorBrutoECF_Outros(ResultSet rsECF) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        ResultSet rsTGFIEC_Outros = dmEFD.AbreTGFIEC_Outros(rsECF.getBigDecimal("NUECF"));
        try {
            while (rsTGFIEC_Outros.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                if (!Arrays.asList(new String[]{"OPNF", "DO", "AO", "Can-O", "IOF", "AT", "AS"})
                        .contains(rsTGFIEC_Outros.getString("TRIBUTACAO"))) {
                    result = result.add(rsTGFIEC_Outros.getBigDecimal("VLRACUM"));
                }
            }
        } finally {
            PersistenceHelper.closeResultSet(rsTGFIEC_Outros);
        }

        return result;
    }

    /**
     * The year of dataIni, in the default time zone, selects the ICMS agreement: before 2003
     * ci31_99, in 2003 ci69_02, from 2004 on ci76_03.
     */
    private void configurar(Timestamp dataIni, String UF) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dataIni.getTime());

        int ano = calendar.get(Calendar.YEAR);
        convenioIcms = ConvenioICMSEnum.ci76_03;
        if (ano < 2003) {
            convenioIcms = ConvenioICMSEnum.ci31_99;
        } else if (ano < 2004) {
            convenioIcms = ConvenioICMSEnum.ci69_02;
        }

        dmEFD.configurar(UF);
    }

    private String copy(String string, int start, int end) {
        return StringUtils.copy(string, start, end);
    }

    /**
     * Every query comes from the resources next to LoaderEfdPisCofinsFileSql and has statement
     * reuse turned on.
     */
    private NativeSql createNativeSql(JdbcWrapper jdbc, String sqlFile) throws Exception {
        NativeSql nativeSql = new NativeSql(jdbc);
        nativeSql.loadSql(LoaderEfdPisCofinsFileSql.class, sqlFile);
        nativeSql.setReuseStatements(true);
        return nativeSql;
    }

    /**
     * While fintCODPAISBRASIL is 0, no country counts as foreign. Otherwise any code that differs
     * is foreign. codPais is compared through intValue, so a fractional part is dropped.
     */
    private boolean ehPaisEstrangeiro(BigDecimal codPais) {
        return dmEFD.fintCODPAISBRASIL != 0 && codPais.intValue() != dmEFD.fintCODPAISBRASIL;
    }

    /**
     * Two decimals with a comma separator and no thousands grouping, for example 1234.5 becomes
     * "1234,50".
     */
    private String formatFloat(BigDecimal bigDecimal) {
        return BigDecimalUtil.getRounded(bigDecimal, 2).toString().replace(".", ",");
    }

}
