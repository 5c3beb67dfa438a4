package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.constants.SnkDynamicEntityNames;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivDGerService {

    /**
     * Value-based map key built from several values. Two keys are equal when their arrays hold
     * equal elements in the same order. Elements are compared with their own equals, and nested
     * arrays are compared only by reference.
     */
    public static class CacheKey {
        Object[] keys;

        public CacheKey(Object... keys) {
            // The varargs array is stored as passed. If a caller hands in an existing array and
            // changes it later, the key's hash changes while it sits in a map.
            this.keys = keys;
        }

        @Override
        public boolean equals(Object obj) {
            // A null or foreign object is never equal, because instanceof is false for it.
            if (obj instanceof CacheKey) {
                return Arrays.equals(keys, ((CacheKey) obj).keys);
            }
            return false;
        }

        @Override
        public int hashCode() {
            keys.hashCode();
            // The hash is derived from the elements, matching equals, so equal keys land in the
            // same bucket.
            return Arrays.hashCode(keys);
        }
    }
    private final JdbcWrapper jdbc;
    private final MathContext mathCtx = BigDecimalUtil.MATH_CTX;
    private final boolean booJC;
    private final boolean booIncluirNotaSoServ;
    private final boolean booTransfParceiro;
    private final boolean booFreteReneg;
    private final boolean booHauni;
    private final boolean booIN673;
    private final boolean booGarantidoIntegral;
    private final boolean paramPermiteGerarComNotaErradaNoPeriodo;
    private final boolean paramSomarSTDespesasAcessoriasAoGarantidoIntegral;
    private final int intCodEmpCafe;
    private final int grupoICMSDecreto5510;
    private final BigDecimal dobRECMINTARE;
    private final List<String> lisMSG;
    EntityFacade entityFacade;
    private NativeSqlDecorator queIte = null;
    private NativeSqlDecorator queIteCount;
    private NativeSqlDecorator queNota;
    private NativeSqlDecorator queNotaValidaNFE;
    private NativeSqlDecorator queIteComIPI;
    private NativeSqlDecorator queIteSemIPI;
    private NativeSqlDecorator queIteComIPISeparado;
    private NativeSqlDecorator queIteSemIPISeparado;
    private NativeSqlDecorator queItensSubstCont;
    private NativeSqlDecorator queParcUF;
    private NativeSqlDecorator queTotTGFIII;
    private NativeSqlDecorator queTotTGFIDI;
    private NativeSqlDecorator queTGFDIN;
    private NativeSqlDecorator queTgfdinDespesasAcessorias;
    private NativeSqlDecorator queCountLiv;
    private NativeSqlDecorator queCountLivByPk;
    private NativeSqlDecorator queTotalDifIcms;
    private NativeSqlDecorator queTemKit;
    private NativeSql queDevEntObsSaida;
    private NativeSql queCanc;
    private NativeSql queECF;
    private NativeSql queLivCanc;
    private NativeSql queTemICMS;
    private NativeSql queITEDifICMS;
    private NativeSql queIN572;
    private NativeSql queLivNormal;
    private NativeSql queNotaOrig;
    private NativeSql queValidarSAT;
    private EntityDAO livDAO;
    ResultSetDecorator rsQueIte = null;
    ResultSetDecorator rsQueNota = null;
    ResultSetDecorator rsQueNotaValidaNFE = null;
    ResultSetDecorator rsQueFin = null;
    private boolean booCalcDifNota;
    private boolean booCalcDifItem;
    private boolean isGERDIFICMSEMST;
    private boolean booRefCupom;
    private boolean booAliqFretePropria;
    private boolean fBooCompensaIPI;
    private boolean fBooGravarOBS;
    private boolean fBooGravarOBSPadrao;
    private boolean booTemDifICMS;
    private boolean booComplemento;
    private boolean booGerarDiario;
    private boolean fBooGerarSerieNota;
    private boolean booGravarSeparado;
    private boolean fbooCalcularDifIcmsFrete9998;
    private boolean booIncluirMP;
    private boolean booINCLUIRMPGERLIV;
    private boolean isVOUTITEMSEMICMS;
    private boolean fbooIndTotalComIPI;
    private boolean booTemREAICMS;
    private boolean booConsideraImpRetido;
    private String strEntrada;
    private String strSaida;
    private String strTransfEnt;
    private String strTransfSai;
    private String strDifICMS;
    private String UFPar;
    private String UFEmp;
    private int fintIMPITENSNFE;
    private int cont9999;
    private int intSeq;
    private int queTemTransfTag = 0;
    private BigDecimal maxDifVlrCtbPadrao;
    private BigDecimal maxDifBaseIcmsPadrao;
    private BigDecimal maxDifVlrIcmsPadrao;
    private BigDecimal maxDifVlrCtbPermitido;
    private BigDecimal maxDifBaseIcmsPermitido;
    private BigDecimal maxDifVlrIcmsPermitido;
    private BigDecimal curRedBase;
    private BigDecimal curValorST;
    private BigDecimal curBaseIpi;
    private BigDecimal curVlrIpi;
    private BigDecimal codPaisEmp = BigDecimal.ZERO;
    private BigDecimal iteBase2;
    private BigDecimal iteICMS2;
    private BigDecimal dobIteAliqICMS;
    BigDecimal fIntCodEmp = BigDecimal.ZERO;
    BigDecimal fIntCodEmpDest = BigDecimal.ZERO;
    BigDecimal intCodEmpOrig = BigDecimal.ZERO;
    private Double indTotalServ;
    private Double indBaseIpi;
    private Double indVlrIpi;
    private Double indTotalCalculado;
    private Double indBaseICMSCalculado;
    private Double indVlrICMSCalculado;
    private Double indBaseSubstCalculado;
    private Double indVlrSubstCalculado;
    private Double indBaseSubstSemRedCalculado;
    private Double indTotalParaCalculo;
    private Double indBaseICMSParaCalculo;
    private Double indVlrICMSParaCalculo;
    private Double indBaseSubstParaCalculo;
    private Double indVlrSubstParaCalculo;
    private Double indBaseSubstSemRedParaCalculo;
    private MutableDouble curVlrNota = new MutableDouble(0.0);
    private final EstBibService estBib;
    private BasDTSIService dmTSI = null;
    private EstDTest estDTest = null;
    private LivDTare dmTare = null;
    private ImpostosHelpper impostoHelper = null;
    private final Timestamp dat01012018;
    List<String> lisTOPsCafe = new ArrayList<>();
    List<String> lisTOPTRATAPLIVENT = new ArrayList<>();
    List<String> lisUFORIGCANM168 = new ArrayList<>();
    Set<String> origProdCompensaIPI = new HashSet<>();
    QueLivParams paramsTGFLIV = new QueLivParams();
    QueUFBean beanUF = null;
    DynamicVO empresaVO = null;
    DynamicVO currentFiscalOperacaoVO = null;
    DynamicVO defaultFiscalOperacaoVO = null;
    Map<BigDecimal, QueUFBean> cacheUF = new HashMap<>();
    Map<BigDecimal, Object> cacheFiscalOperacaoVO = new HashMap<>();
    Map<BigDecimal, DynamicVO> cacheEmpresa = new HashMap<>();
    Map<BigDecimal, DynamicVO> cacheAliquota = new HashMap<>();
    Map<BigDecimal, DynamicVO> cacheObsNotaFiscal = new HashMap<>();
    Map<BigDecimal, Boolean> cacheNotaTemKit = new HashMap<>();
    Map<BigDecimal, Boolean> cacheSubsComPauta = new HashMap<>();
    Map<CacheKey, Boolean> cacheIN572 = new HashMap<>();
    private String metodoCalcDifIcms;
    private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Este construtor recebe os argumentos definidos em tela para geração do
     * livro
     *
     * @param jdbc Wrapper com sessão aberta do banco de dados
     * @param params Bean que define os parâmetros para geracao
     * @throws java.lang.Exception
     */
    public LivDGerService(JdbcWrapper jdbc, EntityFacade entityFacade, LivGerSPBean params) throws Exception {
        // The query fields are edited right after iniciarQueries below, so that call must stay
        // ahead of every removeSQLComment, removeSQLBlock and replaceString in this constructor.
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
        // Instancia das classes de dominio que serao utilizadas na geracao
        dmTSI = new BasDTSIService(jdbc, entityFacade);
        estDTest = new EstDTest(jdbc, entityFacade);
        dmTare = new LivDTare(jdbc, entityFacade);
        // Monta as queries a serem utilizadas (com ou sem ipi)
        iniciarQueries();
        // Carregar a bib
        estBib = new EstBibService(jdbc, entityFacade);
        lisMSG = new ArrayList<>();
        booHauni = MGECoreParameter.getParameterAsBoolean("com.especifico.hauni");
        paramPermiteGerarComNotaErradaNoPeriodo = MGECoreParameter.getParameterAsBoolean("liv.permite.geracao.outras.notas.com.nota.errada.periodo");
        paramSomarSTDespesasAcessoriasAoGarantidoIntegral = MGECoreParameter.getParameterAsBoolean("liv.utiliza.st.despesas.acessorias.garantido.integral");
        isVOUTITEMSEMICMS = MGECoreParameter.getParameterAsBoolean("com.importacao.voutro.item.sem.icms");
        isGERDIFICMSEMST = MGECoreParameter.getParameterAsBoolean("liv.gera.aliq.consumo.imob.sem.st");
        // The same tolerance is applied to accounting value, ICMS base and ICMS value: 1.00 with
        // the Hauni parameter, otherwise 0.1. Rounding to two places is what trims the long binary
        // expansion that new BigDecimal(0.1D) carries.
        if (booHauni) {
            maxDifVlrCtbPadrao = BigDecimalUtil.getRounded(BigDecimal.ONE, 2);
            maxDifBaseIcmsPadrao = BigDecimalUtil.getRounded(BigDecimal.ONE, 2);
            maxDifVlrIcmsPadrao = BigDecimalUtil.getRounded(BigDecimal.ONE, 2);
        } else {
            maxDifVlrCtbPadrao = BigDecimalUtil.getRounded(new BigDecimal(0.1D), 2);
            maxDifBaseIcmsPadrao = BigDecimalUtil.getRounded(new BigDecimal(0.1D), 2);
            maxDifVlrIcmsPadrao = BigDecimalUtil.getRounded(new BigDecimal(0.1D), 2);
        }
        livDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("MovimentoLivroFiscal");
        booGerarDiario = MGECoreParameter.getParameterAsBoolean("liv.gera.livro.dia.a.dia");
        booJC = MGECoreParameter.getParameterAsBoolean("liv.cliente.jcruzeiro");
        // Each query is tagged per database, and only the branch matching the running one is
        // processed. On the non-Oracle side the $NOT_DTENTSAISEMP$ form is always taken, so
        // liv.utiliza.data.entrada.saida.sempre only has an effect on Oracle.
        if (PersistenceHelper.isDatabaseOracle()) {
            queNota.removeSQLComment("ORACLE");
            queNotaValidaNFE.removeSQLComment("ORACLE");
            queCanc.removeSQLComment("ORACLE");
            if (MGECoreParameter.getParameterAsBoolean("liv.utiliza.data.entrada.saida.sempre")) {
                queNota.removeSQLComment("$DTENTSAISEMP$");
                queNotaValidaNFE.removeSQLComment("$DTENTSAISEMP$");
                // Only queDevEntObsSaida is rewritten here. The note queries get the same date
                // choice through their $DTENTSAISEMP$ tags.
                StringUtils.replaceString("nullValue(CAB.DTENTSAI,CAB.DTNEG)", "CAB.DTENTSAI", queDevEntObsSaida.getSqlBuf(), true);
            } else {
                queNota.removeSQLComment("$NOT_DTENTSAISEMP$");
                queNotaValidaNFE.removeSQLComment("$NOT_DTENTSAISEMP$");
            }
            queECF.removeSQLComment("ORACLE");
        } else {
            queDevEntObsSaida.removeSQLComment("SQL_SERVER");
            queNota.removeSQLComment("SQL_SERVER");
            queNotaValidaNFE.removeSQLComment("SQL_SERVER");
            queCanc.removeSQLComment("SQL_SERVER");
            queNota.removeSQLComment("$NOT_DTENTSAISEMP$");
            queNotaValidaNFE.removeSQLComment("$NOT_DTENTSAISEMP$");
            queECF.removeSQLComment("SQL_SERVER");
        }
        // Utilizar a DTENTSAIINFO da nota
        if (MGECoreParameter.getParameterAsBoolean("mge.permite.informar.extemporanes.caf")) {
            StringUtils.replaceString("nullValue(CAB.DTENTSAI,CAB.DTNEG)", "nullValue(CAB.DTENTSAIINFO,nullValue(CAB.DTENTSAI,CAB.DTNEG))", queNota.getSqlBuf(), true);
            StringUtils.replaceString("nullValue(CAB.DTENTSAI,CAB.DTNEG)", "nullValue(CAB.DTENTSAIINFO,nullValue(CAB.DTENTSAI,CAB.DTNEG))", queNotaValidaNFE.getSqlBuf(), true);
        }
        // Exactly one tag of each pair is processed, so both note queries always agree on the
        // monthly base variant.
        if (!temImposto()) {
            queNota.removeSQLComment("$NOT_TGFIMC_CALCBASEMENSAL$");
            queNotaValidaNFE.removeSQLComment("$NOT_TGFIMC_CALCBASEMENSAL$");
        } else {
            queNota.removeSQLComment("$TGFIMC_CALCBASEMENSAL$");
            queNotaValidaNFE.removeSQLComment("$TGFIMC_CALCBASEMENSAL$");
        }
        if (!temTransferencia()) {
            // Records that the transfer UNION ALL branch was dropped from the note queries.
            queTemTransfTag = 1;
            queNota.removeSQLBlock("REMOVE_UNION_ALL");
            queNotaValidaNFE.removeSQLBlock("REMOVE_UNION_ALL");
        } else {
            queNota.removeSQLComment("REMOVE_UNION_ALL");
            queNotaValidaNFE.removeSQLComment("REMOVE_UNION_ALL");
        }
        // A missing company code counts as zero, meaning no single company. A chosen company must
        // have GERARLIVROS = "S", otherwise construction fails before any further setup.
        if (BigDecimal.ZERO.compareTo(BigDecimalUtil.getValueOrZero(params.getCod_empresa())) != 0) {
            empresaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", params.getCod_empresa());
            if (!"S".equals(empresaVO.asString("GERARLIVROS"))) {
                throw new Exception("Empresa não está marcada para gerar livros.");
            }
            queNota.removeSQLBlock("$NOT_GERAR_LIVROS$");
            queNota.removeSQLComment("$GERAR_LIVROS$");
            queNotaValidaNFE.removeSQLBlock("$NOT_GERAR_LIVROS$");
            queNotaValidaNFE.removeSQLComment("$GERAR_LIVROS$");
        } else {
            queNota.removeSQLBlock("$GERAR_LIVROS$");
            queNota.removeSQLComment("$NOT_GERAR_LIVROS$");
            queNotaValidaNFE.removeSQLBlock("$GERAR_LIVROS$");
            queNotaValidaNFE.removeSQLComment("$NOT_GERAR_LIVROS$");
        }
        // The code is pasted into the SQL as text, zero when absent. It has to come after the
        // GERAR_LIVROS tag handling above.
        StringUtils.replaceString("${CODEMP}", BigDecimalUtil.getValueOrZero(params.getCod_empresa()).toString(), queNota.getSqlBuf());
        StringUtils.replaceString("${CODEMP}", BigDecimalUtil.getValueOrZero(params.getCod_empresa()).toString(), queNotaValidaNFE.getSqlBuf());
        intCodEmpCafe = MGECoreParameter.getParameterAsInt("liv.empresa.cafe");
        // Café operation types are read only when a café company is configured.
        if (intCodEmpCafe != 0) {
            final String lisTOPs = (String) MGECoreParameter.getParameter("liv.tipos.de.operacao.cafe");
            if (lisTOPs != null && !lisTOPs.isEmpty()) {
                // Entries are kept as written, with no trimming, so "1, 2" stores " 2". Trailing
                // empty pieces are dropped by split, but "1,,2" keeps an empty entry.
                final String[] tops = lisTOPs.split(",");
                for (final String string : tops) {
                    lisTOPsCafe.add(string);
                }
            }
        }
        booIncluirNotaSoServ = MGECoreParameter.getParameterAsBoolean("liv.gerar.nota.serv.valor.contabil.zero");
        booRefCupom = false;
        strDifICMS = (String) MGECoreParameter.getParameter("liv.descricao.impressao.total.diferenca.icms");
        // An empty label gets the default. Any other label gets a colon appended unless it already
        // contains one anywhere, so "Dif ICMS" becomes "Dif ICMS:".
        if ("".equals(strDifICMS)) {
            strDifICMS = "Diferença ICMS:";
        } else if (!strDifICMS.contains(":")) {
            strDifICMS += ':';
        }
        booTransfParceiro = MGECoreParameter.getParameterAsBoolean("liv.gerar.transferencia.no.livro.para.parceiro");
        booIN673 = MGECoreParameter.getParameterAsBoolean("com.gerar.cred.presumido");
        // The parameter must hold a BigDecimal, or this cast throws.
        dobRECMINTARE = ((BigDecimal)MGECoreParameter.getParameter("liv.recolhimento.minimo.tare"));
        grupoICMSDecreto5510 = MGECoreParameter.getParameterAsInt("com.controle.st.icms.entrada");
        // The count query gets the same tag as the item queries, so counts match the rows the item
        // queries return.
        if (grupoICMSDecreto5510 > 0) {
            queIteComIPI.removeSQLComment("DECRETO5510");
            queIteSemIPI.removeSQLComment("DECRETO5510");
            queIteCount.removeSQLComment("DECRETO5510");
        }
        booFreteReneg = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");
        booINCLUIRMPGERLIV = MGECoreParameter.getParameterAsBoolean("liv.incluir.materia.prima.na.geracao.livro");
        // Both the observation code and the tax code must be positive. All four item query
        // variants then get identical tags and CODOBSPADRAO, so whichever variant is chosen later
        // behaves the same way.
        booGarantidoIntegral = estBib.getFCodObsGarantido() > 0 && estBib.getFCodImpGarantido() > 0;
        if (booGarantidoIntegral) {
            queIteComIPI.removeSQLComment("GARANTIDO_INTEGRAL");
            queIteComIPI.removeSQLComment("ORDER_BY_OBS");
            queIteComIPI.setNamedParameter("CODOBSPADRAO", estBib.getFCodObsGarantido());
            queIteSemIPI.removeSQLComment("GARANTIDO_INTEGRAL");
            queIteSemIPI.removeSQLComment("ORDER_BY_OBS");
            queIteSemIPI.setNamedParameter("CODOBSPADRAO", estBib.getFCodObsGarantido());
            queIteComIPISeparado.removeSQLComment("GARANTIDO_INTEGRAL");
            queIteComIPISeparado.removeSQLComment("ORDER_BY_OBS");
            queIteComIPISeparado.setNamedParameter("CODOBSPADRAO", estBib.getFCodObsGarantido());
            queIteSemIPISeparado.removeSQLComment("GARANTIDO_INTEGRAL");
            queIteSemIPISeparado.removeSQLComment("ORDER_BY_OBS");
            queIteSemIPISeparado.setNamedParameter("CODOBSPADRAO", estBib.getFCodObsGarantido());
        }
        fintIMPITENSNFE = MGECoreParameter.getParameterAsInt("imprimir.itens.nota.nfe");
        // Only 0, 1 and 2 are accepted. Any other value falls back to 0.
        if (fintIMPITENSNFE < 0 || fintIMPITENSNFE > 2) {
            fintIMPITENSNFE = 0;
        }
        final String lisTOPs = (String) MGECoreParameter.getParameter("liv.tops.transferencia.atualiza.so.livro.entrada");
        // Same splitting rules as the café list: no trimming, and inner empty entries are kept.
        if (lisTOPs != null && !lisTOPs.isEmpty()) {
            final String[] tops = lisTOPs.split(",");
            for (final String string : tops) {
                lisTOPTRATAPLIVENT.add(string);
            }
        }
        final String lisUFs = (String) MGECoreParameter.getParameter("mge.comercial.nfe.estados.cancelamento.168h");
        if (lisUFs != null && !lisUFs.isEmpty()) {
            final String[] ufs = lisUFs.split(",");
            for (final String string : ufs) {
                lisUFORIGCANM168.add(string);
            }
        }
        currentFiscalOperacaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance(SnkDynamicEntityNames.CLASSIFICACAO_FISCAL_OPERACAO);
        // The default is taken from the fresh instance before anything changes
        // currentFiscalOperacaoVO.
        defaultFiscalOperacaoVO = currentFiscalOperacaoVO.buildClone();
        booTemREAICMS = MGECoreParameter.getParameterAsBoolean("fin.regime.especial.apuracao.icms");
        // These placeholders must match the SQL text exactly. Otherwise nothing is replaced and
        // the marker stays in the query as a comment.
        StringUtils.replaceString("/* TROCAR STATUSNFE */", ComercialUtils.getSqlNfeCompleto(), queDevEntObsSaida.getSqlBuf(), true);
        StringUtils.replaceString("/* TROCAR STATUSCTE */", ComercialUtils.getSqlCteCompleto(), queDevEntObsSaida.getSqlBuf(), true);
        booConsideraImpRetido = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
        // The pattern matches the literal's dashes. The result is midnight in the JVM default time
        // zone, not the dd/MM/yyyy DATE_FORMAT field.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        dat01012018 = new Timestamp(sdf.parse("01-01-2018").getTime());
        // Runs last, once every query and flag above is in place.
        validaPlanoContaEmpresas(params);
    }
}
