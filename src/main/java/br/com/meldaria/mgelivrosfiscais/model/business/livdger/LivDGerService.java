/*
 * Builds fiscal book entries for a period from notes, cancellations, financial titles and Z
 * reductions, writing them through livDAO, native SQL and stored procedures. The constructor loads
 * the SQL templates and edits their tagged sections once for the database and the system
 * parameters, so each instance keeps that setup. gerarNotas walks the period day by day over notes
 * and their items and spreads header totals across items with indices from calcularIndices. It
 * builds each entry in incluiNota, saves it through ExecLivInstanceVO and queLivPostInstanceVO,
 * then fixes rounding differences. Helpers read the rsQueNota and rsQueIte cursor fields directly,
 * so they must run while those point at the note and item being written.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import static br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper.createNativeSQL;
import static com.meldaria.util.BigDecimalUtil.getRounded;
import static java.math.BigDecimal.ONE;
import static java.math.BigDecimal.ZERO;
import static java.math.BigDecimal.valueOf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.core.EntitySaver;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.livdger.sql.LoaderLivDGerSql;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.constants.SnkDynamicEntityNames;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.TipoCTe;
import br.com.meldaria.modelcore.comercial.impostos.DadosCalculoDifICMS;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumeracaoNotaHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.ejb.FinderException;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableDouble;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Instance fields carry the current note, item, sequence and prorating indices between method
 * calls. One instance therefore serves one generation run at a time, with the generar* methods
 * called one after another.
 */
public class LivDGerService {

    /**
     * Composite map key over an argument array. temIN572 uses it with (company, CFOP) to cache
     * results. Elements are compared with equals, so BigDecimal values that differ only in scale,
     * such as 1 and 1.00, make different keys.
     */
    public static class CacheKey {
        Object[] keys;

        public CacheKey(Object... keys) {
            // The varargs array is kept as given. Changing its elements after the key is put in a
            // map would break later lookups.
            this.keys = keys;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CacheKey) {
                return Arrays.equals(keys, ((CacheKey) obj).keys);
            }
            return false;
        }

        @Override
        public int hashCode() {
            keys.hashCode();
            // Arrays.hashCode matches the element-wise Arrays.equals above, so equal keys always
            // land in the same hash bucket.
            return Arrays.hashCode(keys);
        }
    }
    /**
     * Session wrapper supplied by the caller. All native queries and callable statements in this
     * class run on it, except ajusteAutomaticoIpi, which opens its own.
     */
    private final JdbcWrapper jdbc;
    /**
     * Math context used for the BigDecimal divisions in aliqFretePropria.
     */
    private final MathContext mathCtx = BigDecimalUtil.MATH_CTX;
    /**
     * When set, ExecLivInstanceVO and incluirObservacao do not append the operation description
     * DESCROPER to the observation of the listed CFOPs.
     */
    private final boolean booJC;
    /**
     * When set, a note that has no ICMS items is still written as one service entry, with TIPICMS
     * and TIPIPI 3, before the note is skipped.
     */
    private final boolean booIncluirNotaSoServ;
    /**
     * When set, transfers that do not update both books are written with CODPARCDEST as partner
     * instead of the company.
     */
    private final boolean booTransfParceiro;
    private final boolean booFreteReneg;
    private final boolean booHauni;
    /**
     * With this flag, TARE and REAICMS generation runs for every entry-origin record, whatever the
     * company's RECMINTARE setting.
     */
    private final boolean booIN673;
    /**
     * True only when both the standard observation code and the tax code read from estBib are
     * positive. It enables the GARANTIDO_INTEGRAL parts of the item queries, and it gives special
     * ST handling to items whose CODOBSPADRAO equals that observation code.
     */
    private final boolean booGarantidoIntegral;
    /**
     * Decides what happens when the reconciliation step cannot find the entry it must adjust. If
     * true, the message goes to lisMSG and the note is skipped; if false, the whole run throws.
     */
    private final boolean paramPermiteGerarComNotaErradaNoPeriodo;
    /**
     * When true, ST for guaranteed-integral items is read from the TGFDIN ST row, so accessory
     * expenses are included. When false, the item's own ST fields are copied as they are.
     */
    private final boolean paramSomarSTDespesasAcessoriasAoGarantidoIntegral;
    /**
     * When nonzero, entry-origin records of the TOPs in lisTOPsCafe are moved to this company in
     * queLivBeforePostInstanceVO. gerarCanceladas uses the same company for its duplicate check.
     */
    private final int intCodEmpCafe;
    /**
     * A value above zero turns on the DECRETO5510 query sections. Entry items whose GRUPOICMS
     * equals it keep their ICMS base and value, and their prorated ST goes to OUTRASICMS.
     */
    private final int grupoICMSDecreto5510;
    /**
     * Minimum TARE value. It must be above zero, together with the company's RECMINTARE = 'S', for
     * TARE generation unless booIN673 is set.
     */
    private final BigDecimal dobRECMINTARE;
    /**
     * Messages returned to the caller: counts, timings and warnings. It is created in the
     * constructor before validaPlanoContaEmpresas adds to it.
     */
    private final List<String> lisMSG;
    EntityFacade entityFacade;
    /**
     * Points at one of the four item queries, picked per note in gerarNotas. calcularIndices and
     * temSubstComPauta re-run or read the parameters of whichever query it currently references.
     */
    private NativeSqlDecorator queIte = null;
    /**
     * Receives a copy of queIte's parameters through assignParameters before each note's item
     * query runs.
     */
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
    /**
     * Set to null by temIN572 after its first query failure, which turns the IN572 check off for
     * the rest of the run.
     */
    private NativeSql queIN572;
    private NativeSql queLivNormal;
    private NativeSql queNotaOrig;
    private NativeSql queValidarSAT;
    private EntityDAO livDAO;

    /** 
     * Resultado da consulta de itens (queIte), percorrido sob demanda.
     */
    ResultSetDecorator rsQueIte = null;
    /**
     * Current note row of the day loop. incluiNota, ExecLivInstanceVO, queLivBeforePostInstanceVO
     * and the reconciliation code read it without taking it as an argument.
     */
    ResultSetDecorator rsQueNota = null;
    ResultSetDecorator rsQueNotaValidaNFE = null;
    /**
     * Read only by queLivBeforePostInstanceVO for ORIGEM 'F' entries, and only when it is not
     * null.
     */
    ResultSetDecorator rsQueFin = null;
    /**
     * True only for purchase notes (TIPMOV 'C') whose TOP has CALCDIFICMS = 'S'. It is reset for
     * every note.
     */
    private boolean booCalcDifNota;
    /**
     * Per-item copy of booCalcDifNota. It is cleared for consumption or fixed-asset items that
     * carry ST when the liv.gera.aliq.consumo.imob.sem.st parameter is on. It is passed to the
     * differential-rate calculation.
     */
    private boolean booCalcDifItem;
    private boolean isGERDIFICMSEMST;
    /**
     * True while a cupom-fiscal reference note is written. It makes incluiNota skip the item CFOP
     * lookup, because rsQueIte is null in that path.
     */
    private boolean booRefCupom;
    /**
     * True when the freight carries its own ICMS rate. The freight is then written as a separate
     * sequence 9998 entry and removed from the amounts spread over the items.
     */
    private boolean booAliqFretePropria;
    private boolean fBooCompensaIPI;
    private boolean fBooGravarOBS;
    private boolean fBooGravarOBSPadrao;
    /**
     * Set by queLivBeforePostInstanceVO when any entry of the note gets a positive DIFICMS.
     * gerarNotas then calls gravarTotalDiferencaICMS once for the note.
     */
    private boolean booTemDifICMS;
    /**
     * When set, the next incluiNota takes the CFOP from the note's CODCFO_ENTRADA/SAIDA columns
     * instead of the item, and then clears the flag.
     */
    private boolean booComplemento;
    private boolean booGerarDiario;
    /**
     * When false, getSerieNota turns a blank series into "U".
     */
    private boolean fBooGerarSerieNota;
    /**
     * Read from the company's LIVRO1PARA1TGFITE for each note. When set, every item becomes its
     * own entry keyed by the item SEQUENCIA, and TGFDIN values can replace prorated ones.
     */
    private boolean booGravarSeparado;
    /**
     * Arms a one-time recomputation of DIFICMS on the 9998 freight entry. It is set when own-rate
     * freight was written and cleared after the first entry with a positive difference.
     */
    private boolean fbooCalcularDifIcmsFrete9998;
    /**
     * Read by calcularIndices: for non-entry notes it rebuilds the target total from item values
     * and header charges instead of the header VLRNOTA.
     */
    private boolean booIncluirMP;
    private boolean booINCLUIRMPGERLIV;
    private boolean isVOUTITEMSEMICMS;
    /**
     * Set by calcularIndices. When false, the total index was computed without IPI, so gerarNotas
     * scales the item value less IPI and then adds the IPI back unscaled.
     */
    private boolean fbooIndTotalComIPI;
    private boolean booTemREAICMS;
    private boolean booConsideraImpRetido;
    private String strEntrada;
    private String strSaida;
    private String strTransfEnt;
    private String strTransfSai;
    private String strDifICMS;
	private String UFPar;				// Estado do parceiro
	private String UFEmp;				// Estado da empresa
    /**
     * Kit print mode for model 55/65 notes: 0 kit, 1 components, 2 both. Any other parameter value
     * is forced to 0.
     */
    private int fintIMPITENSNFE;
    /**
     * Counts the difference entries (sequence 9999) written during gerarNotas. A nonzero count
     * adds a warning to lisMSG.
     */
    private int cont9999;

  /**
   * Sequence of the next entry. It is 1 for the first item, 9998 for own-rate freight, 9999 for
   * the closing difference, and the item SEQUENCIA in separate mode. incluiNota negates it for
   * transfers that update both books.
   */
  private int intSeq;
    /**
     * Set to 1 when no TOP both transfers and updates both books. gerarNotas then forces the
     * transfer option off.
     */
    private int queTemTransfTag = 0;

  /**
   * Default reconciliation tolerances. They are 1.00 under the com.especifico.hauni parameter and
   * 0.10 otherwise, and are copied into the *Permitido fields for each note.
   */
  private BigDecimal maxDifVlrCtbPadrao;
    private BigDecimal maxDifBaseIcmsPadrao;
    private BigDecimal maxDifVlrIcmsPadrao;
    /**
     * Per-note tolerances used by the reconciliation step. They start from the defaults and may
     * widen for specific purchase XML notes.
     */
    private BigDecimal maxDifVlrCtbPermitido;
    private BigDecimal maxDifBaseIcmsPermitido;
    private BigDecimal maxDifVlrIcmsPermitido;
  //Variáveis para cálculo genérico
  private BigDecimal curRedBase;
    private BigDecimal curValorST;
    private BigDecimal curBaseIpi;
    private BigDecimal curVlrIpi;
    /**
     * Country of the company's UF, set by leUF. It decides whether a partner UF is written as
     * "EX".
     */
    private BigDecimal codPaisEmp = BigDecimal.ZERO;
    /**
     * Prorated ICMS base of the item being written. queLivBeforePostInstanceVO reads it for the
     * rate-difference calculation, so it must be set before the entry is posted.
     */
    private BigDecimal iteBase2;
    private BigDecimal iteICMS2;
    private BigDecimal dobIteAliqICMS;
    /**
     * Company filters from the run parameters. Zero means no filter, and getEmpresa prefers the
     * destination company over the source company.
     */
    BigDecimal fIntCodEmp = BigDecimal.ZERO;
    BigDecimal fIntCodEmpDest = BigDecimal.ZERO;
    /**
     * Company of the note being processed. queLivBeforePostInstanceVO stores it in CODEMPORIG even
     * when CODEMP is redirected.
     */
    BigDecimal intCodEmpOrig =  BigDecimal.ZERO;

  //Índices de Rateio
  private Double indTotalServ;
    private Double indBaseIpi;
    private Double indVlrIpi;

  /**
   * The *Calculado indices are computed once per note by calcularIndices. The *ParaCalculo copies
   * are refreshed from them for each item, so forcing one item's index to 1 does not affect the
   * other items.
   */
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

  /**
   * Target accounting total of the note, after optional removal of other taxes and addition of
   * retained taxes. Item values are capped against it and the closing difference is measured
   * against it.
   */
  private MutableDouble curVlrNota = new MutableDouble(0);
    private final EstBibService estBib;
    private BasDTSIService dmTSI = null;
    private EstDTest estDTest = null;
    /**
     * TARE generator. ExecLivInstanceVO and queLivBeforePostInstanceVO call it for entry-origin
     * records in DF or GO.
     */
    private LivDTare dmTare = null;
    private ImpostosHelpper impostoHelper = null;

  // Data a partir da qual os CT-es de entrada devem ter as cidades de início e fim informadas.
  private final Timestamp dat01012018;
    /**
     * TOP codes as strings split from a comma list without trimming, so "10, 20" yields " 20",
     * which never matches CODTIPOPER "20".
     */
    List<String> lisTOPsCafe = new ArrayList<String>();
    /**
     * TOPs whose transfer exit side is skipped by ExecLivInstanceVO, so such transfers appear only
     * in the entry book.
     */
    List<String> lisTOPTRATAPLIVENT = new ArrayList<>();
    List<String> lisUFORIGCANM168 = new ArrayList<>();
    /**
     * Product origins (ORIGPROD) for which IPI compensation applies in separate mode. It stays
     * empty unless compensation is requested.
     */
    Set<String> origProdCompensaIPI = new HashSet<>();
    /**
     * Carries ORIGEM and SEQUENCIA from incluiNota to queLivNewInstanceVO. ehTransfAmbasEntrada
     * also reads ORIGEM, and gerarCanceladas sets ORIGEM to 'C'.
     */
    QueLivParams paramsTGFLIV = new QueLivParams();
    /**
     * Last UF read by getUF. After leUF it holds the partner's UF, which incluiNota compares when
     * it sets UFDESTINO for sales with a remitter.
     */
    QueUFBean beanUF = null;
    DynamicVO empresaVO = null;
    DynamicVO currentFiscalOperacaoVO = null;
    DynamicVO defaultFiscalOperacaoVO = null;
	/**
	 * UF beans by UF code, filled on first lookup and never cleared during the run.
	 */
	Map<BigDecimal, QueUFBean> cacheUF = new HashMap<BigDecimal, QueUFBean>();
    // holds either the found DynamicVO or Boolean.FALSE when the CFOP does not exist
    Map<BigDecimal, Object> cacheFiscalOperacaoVO = new HashMap<>();
    /**
     * Financial company VOs by code. Lookups return the cached object, so abreEmpresa and
     * getEmpresaVO share the same instance.
     */
    Map<BigDecimal, DynamicVO> cacheEmpresa = new HashMap<>();
	
	/**
	 * Internal ICMS rate rows by UF. A null is stored when none exists, so a missing rate is not
	 * queried again.
	 */
	Map<BigDecimal,DynamicVO> cacheAliquota = new HashMap<BigDecimal,DynamicVO>();

	/**
	 * Cache de OBS de notas
	 */
	Map<BigDecimal,DynamicVO> cacheObsNotaFiscal = new HashMap<BigDecimal,DynamicVO>();
    /**
     * Per-note answers of queTemKit, both true and false.
     */
    Map<BigDecimal, Boolean> cacheNotaTemKit = new HashMap<>();
    /**
     * Per-note answers of the ST-with-price-list check. A note whose count query returns no row is
     * not stored.
     */
    Map<BigDecimal, Boolean> cacheSubsComPauta = new HashMap<>();
    /**
     * IN572 answers keyed by CacheKey(company, CFOP).
     */
    Map<CacheKey, Boolean> cacheIN572 = new HashMap<>();
    /**
     * Note's METCALCDIFICMS, passed to the ICMS rate-difference calculation of each entry.
     */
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
        // The session and facade are kept first because the domain services and the query loader
        // below use them.
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
        // Instancia das classes de dominio que serao utilizadas na geracao
        dmTSI = new BasDTSIService(jdbc, entityFacade);
        // Domain helpers built on the same session. dmTSI answers kit and CTRC questions and
        // dmTare writes TARE and REAICMS data.
        estDTest = new EstDTest(jdbc, entityFacade);
        dmTare = new LivDTare(jdbc, entityFacade);
        // Monta as queries a serem utilizadas (com ou sem ipi)
        iniciarQueries();
        // Carregar a bib
        estBib = new EstBibService(jdbc, entityFacade);
        // Created before validaPlanoContaEmpresas runs at the end of the constructor, which may
        // add a warning.
        lisMSG = new ArrayList<>();
        booHauni = MGECoreParameter.getParameterAsBoolean("com.especifico.hauni");
        paramPermiteGerarComNotaErradaNoPeriodo = MGECoreParameter.getParameterAsBoolean("liv.permite.geracao.outras.notas.com.nota.errada.periodo");
        paramSomarSTDespesasAcessoriasAoGarantidoIntegral = MGECoreParameter.getParameterAsBoolean("liv.utiliza.st.despesas.acessorias.garantido.integral");
        isVOUTITEMSEMICMS = MGECoreParameter.getParameterAsBoolean("com.importacao.voutro.item.sem.icms");
        isGERDIFICMSEMST = MGECoreParameter.getParameterAsBoolean("liv.gera.aliq.consumo.imob.sem.st");
        // Tolerances are 1.00 under this parameter and 0.10 otherwise. new BigDecimal(0.1D) holds
        // the binary approximation of 0.1, which rounds to 0.10 at two places.
        if (booHauni) {
            maxDifVlrCtbPadrao = BigDecimalUtil.getRounded(BigDecimal.ONE, 2);
            maxDifBaseIcmsPadrao = BigDecimalUtil.getRounded(BigDecimal.ONE, 2);
            maxDifVlrIcmsPadrao = BigDecimalUtil.getRounded(BigDecimal.ONE, 2);
        } else {
            maxDifVlrCtbPadrao = BigDecimalUtil.getRounded(new BigDecimal(0.1D), 2);
            maxDifBaseIcmsPadrao = BigDecimalUtil.getRounded(new BigDecimal(0.1D), 2);
            maxDifVlrIcmsPadrao = BigDecimalUtil.getRounded(new BigDecimal(0.1D), 2);
        }
        // DAO used for every EntitySaver and EntityQuery on book entries.
        livDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("MovimentoLivroFiscal");
        booGerarDiario = MGECoreParameter.getParameterAsBoolean("liv.gera.livro.dia.a.dia");
        booJC = MGECoreParameter.getParameterAsBoolean("liv.cliente.jcruzeiro");
        // Query templates carry tagged alternatives per database and per option. removeSQLComment
        // turns a tagged section on and removeSQLBlock leaves one out, as the paired branches
        // below show.
        if (PersistenceHelper.isDatabaseOracle()) {
            queNota.removeSQLComment("ORACLE");
            queNotaValidaNFE.removeSQLComment("ORACLE");
            queCanc.removeSQLComment("ORACLE");
            // With this parameter, occurrences of nullValue(CAB.DTENTSAI,CAB.DTNEG) in
            // queDevEntObsSaida become CAB.DTENTSAI alone, so the negotiation date is no longer a
            // fallback there.
            if (MGECoreParameter.getParameterAsBoolean("liv.utiliza.data.entrada.saida.sempre")) {
                queNota.removeSQLComment("$DTENTSAISEMP$");
                queNotaValidaNFE.removeSQLComment("$DTENTSAISEMP$");
                StringUtils.replaceString("nullValue(CAB.DTENTSAI,CAB.DTNEG)", "CAB.DTENTSAI", queDevEntObsSaida.getSqlBuf(), true);
            } else {
                queNota.removeSQLComment("$NOT_DTENTSAISEMP$");
                queNotaValidaNFE.removeSQLComment("$NOT_DTENTSAISEMP$");
            }
            queECF.removeSQLComment("ORACLE");
        } else {
            // The non-Oracle path always picks the NOT_DTENTSAISEMP alternative, whatever the date
            // parameter says.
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
            // Adds DTENTSAIINFO as the first date choice in both note queries, falling back to
            // DTENTSAI and then DTNEG.
            StringUtils.replaceString("nullValue(CAB.DTENTSAI,CAB.DTNEG)", "nullValue(CAB.DTENTSAIINFO,nullValue(CAB.DTENTSAI,CAB.DTNEG))", queNota.getSqlBuf(), true);
            StringUtils.replaceString("nullValue(CAB.DTENTSAI,CAB.DTNEG)", "nullValue(CAB.DTENTSAIINFO,nullValue(CAB.DTENTSAI,CAB.DTNEG))", queNotaValidaNFE.getSqlBuf(), true);
        }
        // temImposto decides which CALCBASEMENSAL variant of the note queries is kept.
        if (!temImposto()) {
            queNota.removeSQLComment("$NOT_TGFIMC_CALCBASEMENSAL$");
            queNotaValidaNFE.removeSQLComment("$NOT_TGFIMC_CALCBASEMENSAL$");
        } else {
            queNota.removeSQLComment("$TGFIMC_CALCBASEMENSAL$");
            queNotaValidaNFE.removeSQLComment("$TGFIMC_CALCBASEMENSAL$");
        }
        // Without any TOP that transfers and updates both books, the UNION ALL part is dropped,
        // and queTemTransfTag tells gerarNotas to turn transfers off.
        if (!temTransferencia()) {
            queTemTransfTag = 1;
            queNota.removeSQLBlock("REMOVE_UNION_ALL");
            queNotaValidaNFE.removeSQLBlock("REMOVE_UNION_ALL");
        } else {
            queNota.removeSQLComment("REMOVE_UNION_ALL");
            queNotaValidaNFE.removeSQLComment("REMOVE_UNION_ALL");
        }
        // A nonzero company must have GERARLIVROS = 'S' or construction fails. That choice also
        // selects the GERAR_LIVROS variant of both note queries.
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
        // ${CODEMP} is replaced by the literal company code, or by 0 when none was given.
        StringUtils.replaceString("${CODEMP}", BigDecimalUtil.getValueOrZero(params.getCod_empresa()).toString(), queNota.getSqlBuf());
        StringUtils.replaceString("${CODEMP}", BigDecimalUtil.getValueOrZero(params.getCod_empresa()).toString(), queNotaValidaNFE.getSqlBuf());
        // The cafe company and its TOP list are read only when the company parameter is nonzero.
        intCodEmpCafe = MGECoreParameter.getParameterAsInt("liv.empresa.cafe");
        if (intCodEmpCafe != 0) {
            final String lisTOPs = (String) MGECoreParameter.getParameter("liv.tipos.de.operacao.cafe");
            if (lisTOPs != null && !lisTOPs.isEmpty()) {
                final String[] tops = lisTOPs.split(",");
                for (final String string : tops) {
                    lisTOPsCafe.add(string);
                }
            }
        }
        // Service-only notes with no ICMS items are written as one entry only when this parameter
        // is on.
        booIncluirNotaSoServ = MGECoreParameter.getParameterAsBoolean("liv.gerar.nota.serv.valor.contabil.zero");
        booRefCupom = false;
        strDifICMS = (String) MGECoreParameter.getParameter("liv.descricao.impressao.total.diferenca.icms");
        // An empty description becomes the default text, and one without a colon gets one
        // appended, so "Dif" becomes "Dif:".
        if ("".equals(strDifICMS)) {
            strDifICMS = "Diferença ICMS:";
        } else if (!strDifICMS.contains(":")) {
            strDifICMS += ':';
        }
        booTransfParceiro = MGECoreParameter.getParameterAsBoolean("liv.gerar.transferencia.no.livro.para.parceiro");
        booIN673 = MGECoreParameter.getParameterAsBoolean("com.gerar.cred.presumido");
        // Cast from the parameter value. TARE generation later compares it with zero.
        dobRECMINTARE = ((BigDecimal)MGECoreParameter.getParameter("liv.recolhimento.minimo.tare"));
        grupoICMSDecreto5510 = MGECoreParameter.getParameterAsInt("com.controle.st.icms.entrada");
        // Enables the DECRETO5510 sections only in the three non-separate queries listed.
        if (grupoICMSDecreto5510 > 0) {
            queIteComIPI.removeSQLComment("DECRETO5510");
            queIteSemIPI.removeSQLComment("DECRETO5510");
            queIteCount.removeSQLComment("DECRETO5510");
        }
        booFreteReneg = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");
        booINCLUIRMPGERLIV = MGECoreParameter.getParameterAsBoolean("liv.incluir.materia.prima.na.geracao.livro");
        // Enabling guaranteed integral switches all four item queries to the GARANTIDO_INTEGRAL
        // and ORDER_BY_OBS sections and binds the observation code.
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
        // Values outside 0..2 fall back to 0, the kit-only mode.
        if (fintIMPITENSNFE < 0 || fintIMPITENSNFE > 2) {
            fintIMPITENSNFE = 0;
        }
        // Comma list without trimming, handled like lisTOPsCafe.
        final String lisTOPs = (String) MGECoreParameter.getParameter("liv.tops.transferencia.atualiza.so.livro.entrada");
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
        // Blank fiscal-operation VO. find_CFO restores a clone of it when a CFOP is not found, so
        // TIPICMS and CALCDIFICMS reads see default values.
        currentFiscalOperacaoVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance(SnkDynamicEntityNames.CLASSIFICACAO_FISCAL_OPERACAO);
        defaultFiscalOperacaoVO = currentFiscalOperacaoVO.buildClone();
        booTemREAICMS = MGECoreParameter.getParameterAsBoolean("fin.regime.especial.apuracao.icms");
        // Placeholders in queDevEntObsSaida are swapped for the complete NF-e and CT-e status SQL.
        StringUtils.replaceString("/* TROCAR STATUSNFE */", ComercialUtils.getSqlNfeCompleto(), queDevEntObsSaida.getSqlBuf(), true);
        StringUtils.replaceString("/* TROCAR STATUSCTE */", ComercialUtils.getSqlCteCompleto(), queDevEntObsSaida.getSqlBuf(), true);
        booConsideraImpRetido = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // Threshold used for CT-e city requirements, parsed once per instance.
        dat01012018 = new Timestamp(sdf.parse("01-01-2018").getTime());
        // Runs last because it needs entityFacade and lisMSG already set.
        validaPlanoContaEmpresas(params);
    }

	
	/**
	 * Compares the chart of accounts (CODEMPPLACTA) of the source company with that of the
	 * destination company. When the destination has no accounting record, it compares with the
	 * destination's EFD matrix company. A mismatch only adds a warning to lisMSG. A missing source
	 * or matrix record skips the check silently.
	 */
	private void validaPlanoContaEmpresas(LivGerSPBean params) throws Exception{
		
		DynamicVO empContabOrigemVO= null;
		if(BigDecimalUtil.getValueOrZero(params.getCod_empresa()).intValue() != 0) {
			try {
				empContabOrigemVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", params.getCod_empresa());
			}catch(FinderException ignored) {}
		}
		
		if(empContabOrigemVO != null) {
			
			if(BigDecimalUtil.getValueOrZero(params.getCod_empresa_dest()).intValue() != 0){
				
				try {
					DynamicVO empContabDestinoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", params.getCod_empresa_dest());
					
					// Compared as ints, so a null CODEMPPLACTA on both sides reads as equal.
					if(empContabOrigemVO.asInt("CODEMPPLACTA") != empContabDestinoVO.asInt("CODEMPPLACTA")) {
						String msgErro = "A empresa da Contabilização possui o plano "
								+ "de contas diferente da empresa da origem dos documentos fiscais. "
								+ "Isso pode ser incompatível com EFD Contribuições e ECD/ECF. Verifique!";
						
						lisMSG.add(msgErro);
					}
					
				}catch(FinderException ignored) {
					// A empresa destino não possui configurações contábeis, talvez ela seja a empresa matriz no tpl.
					DynamicVO empDestConfEfdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", params.getCod_empresa_dest());
					// CODEMPMATRIZEFD of zero or null means no matrix, and the check ends without
					// a message.
					BigDecimal  codEmpMatrizaEFD = empDestConfEfdVO.asBigDecimal("CODEMPMATRIZEFD");
					if(BigDecimalUtil.getValueOrZero(codEmpMatrizaEFD).intValue() != 0) {
						
						try {
							// Busca o plano da matriz no tpl e verifica se não é igual ao plano da empresa origem dos docs.
                          	DynamicVO empMatrizVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmpMatrizaEFD);

							if(empMatrizVO.asInt("CODEMPPLACTA") != empContabOrigemVO.asInt("CODEMPPLACTA")) {
								String msgErro = "A empresa da Contabilização possui o plano "
										+ "de contas diferente da empresa da origem dos documentos fiscais. "
										+ "Isso pode ser incompatível com EFD Contribuições e ECD/ECF. Verifique!";
								
								lisMSG.add(msgErro);
							}
                          	
                      } catch (FinderException e) {}
						
					}
					
				}
				
			}
		}
	}

	/**
	 * True when at least one tax with CODIMP >= 0 does not use a monthly base. The finder stops
	 * after one row, since only existence matters.
	 */
	private boolean temImposto() throws Exception {
		FinderWrapper finder = new FinderWrapper("Imposto", "CODIMP >= 0 AND CALCBASEMENSAL <> 'S'");
		finder.setLimitedResultSize(1);
		finder.setMaxResults(1);
		Collection<?> vos = entityFacade.findByDynamicFinderAsVO(finder);
		return vos != null && vos.size() > 0;
	}

	/**
	 * True when any TOP is a transfer that updates both books (ATUALLIVFIS 'A'). One row is
	 * enough.
	 */
	private boolean temTransferencia() throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "TIPMOV = 'T' AND ATUALLIVFIS = 'A'");
		finder.setLimitedResultSize(1);
		finder.setMaxResults(1);
		Collection<?> vos = entityFacade.findByDynamicFinderAsVO(finder);
		return vos != null && vos.size() > 0;
	}


	/**
	 * Reads the UF by code through the cache. It also leaves the bean in beanUF, which leUF and
	 * incluiNota read right after calling it.
	 */
	private QueUFBean getUF(BigDecimal codUf) throws Exception {
		QueUFBean bean = cacheUF.get(codUf);
		if (bean == null) {
			DynamicVO ufVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", codUf);

			bean = new QueUFBean();
			bean.setCODUF(ufVO.asBigDecimal("CODUF"));
			bean.setUF(ufVO.asString("UF"));
			bean.setCODPAIS(ufVO.asBigDecimal("CODPAIS"));

			if (!cacheUF.containsKey(codUf)) {
				cacheUF.put(codUf, bean);
			}
		}

		beanUF = bean;

		return beanUF;
	}

	/**
	 * Builds a detached UnidadeFederativa VO holding only UF and CODPAIS of the partner's address.
	 * It returns null when the partner query finds no row, and callers then treat the country as
	 * zero.
	 */
	private DynamicVO findUnidadeFederativa(BigDecimal codPar) throws Exception {
		DynamicVO vo = null;
		ResultSet rsqueParcUF = null;
		try {
			queParcUF.setNamedParameter("CODPARC", codPar);
			rsqueParcUF = queParcUF.executeQuery();
			if (rsqueParcUF.next()) {
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
				vo.setProperty("UF", rsqueParcUF.getString("UF"));
				vo.setProperty("CODPAIS", rsqueParcUF.getBigDecimal("CODPAIS"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsqueParcUF);
		}

		return vo;
	}

  /**
   * Main generation loop. It deletes unedited entries of the period, then for each day (or once
   * for a single note) checks NF-e states, opens the notes and writes one or more entries per
   * note. Complement, service-only, freight-only and cupom-fiscal notes each take a short path.
   * Other notes get prorated item entries, followed by rounding reconciliation against the header
   * totals. Counts and warnings go to lisMSG.
   */
  public void gerarNotas(LivGerSPBean params) throws Exception {

    MutableBoolean booTirouST = new MutableBoolean(false);

    boolean isGerarEnquadroArt227 = false;
    boolean booIncluirMP = false;

    int SeqServico = 0;
    int SeqProduto = 0;
    int qtdItensComVlrCtbMaiorQueZero = 0;
    String fIsentasOutras = "";
    String lisObsText = null;

    // At least one direction is required, because the blank direction codes below would otherwise
    // match nothing.
    if ((!params.getNota_entrada()) && (!params.getNota_saida())) {
      throw new Exception("Escolha Entradas, Saídas ou as duas.");
    }

    long tempoInicio = System.currentTimeMillis();

    // Reset here so the difference-entry warning counts only this run.
    cont9999 = 0;

    // Source and destination company filters from the run parameters. getEmpresa and
    // queLivBeforePostInstanceVO read them for every note.
    fIntCodEmp = params.getCod_empresa();
    fIntCodEmpDest = params.getCod_empresa_dest();

    // Must be set before montaListaOrigensProdutoCompensarIPI, which reads it.
    fBooCompensaIPI = params.isbooCompensaIPI();

    fBooGravarOBS = params.isbooGravarOBS();
    fBooGravarOBSPadrao = params.isbooGravarOBSPadrao();

    fBooGerarSerieNota = params.isbooGerarSerieNota();

    DynamicVO insTGFLIV = null;


    montaListaOrigensProdutoCompensarIPI();

    // With no TOP that updates both books on transfers, the transfer option is forced off.
    if (queTemTransfTag == 1) {
      params.setNota_Transferencia(false);
    }

    if (!params.getNota_Transferencia()) {

      // Drops the TRANSFERENCIAS block from queNota permanently for this instance.
      limparTransferencias();

    }

    int intCont = 0;
    int intContTransf = 0;
    int intContCompl = 0;

    // A blank code stands for the side that was not requested. With only entries, the SQL tests
    // ENTSAI IN ('E', ' ') and no exit rows match.
    if (params.getNota_saida()) {
      strSaida = "S";
      strTransfSai = "A";
    } else {
      strSaida = " ";
      strTransfSai = " ";
    }

    if (params.getNota_entrada()) {
      strEntrada = "E";
      strTransfEnt = "A";
    } else {
      strEntrada = " ";
      strTransfEnt = " ";
    }

    // apaga o livro existente para fazer o livro novamente
    NativeSql queDelLiv = null;
    try {
      // The delete leaves typed entries (DIGITADO 'S') and origins other than A, D and E in place,
      // so cancellations and financial entries survive.
      queDelLiv = new NativeSql(jdbc);

      // The range is half-open, from DTINI up to but excluding DTFIM. A zero company or NUNOTA
      // turns that filter off.
      queDelLiv.appendSql("DELETE TGFLIV WHERE DTFILT >= :DTINI");
      queDelLiv.appendSql(" AND DTFILT < :DTFIM");
      queDelLiv.appendSql(" AND (:CODEMP = 0 OR CODEMPORIG = :CODEMP)");
      queDelLiv.appendSql(" AND ORIGEM IN ('A', 'D', 'E')");
      queDelLiv.appendSql(" AND ENTSAI IN (:ENTRADA, :SAIDA)");
      queDelLiv.appendSql(" AND DIGITADO <> 'S'");
      queDelLiv.appendSql(" AND (:NUNOTA = 0 OR NUNOTA = :NUNOTA)");

      queDelLiv.setNamedParameter("DTINI", new Date(params.getData_inicio().getTime()));
      // The end date is truncated and moved one day ahead, so an end value of day D at any hour
      // covers all of day D.
      queDelLiv.setNamedParameter("DTFIM",
              new Date(XBase.addDayDateTime(XBase.trunc(params.getData_final()), 1).getTime()));
      queDelLiv.setNamedParameter("CODEMP", fIntCodEmp);
      queDelLiv.setNamedParameter("ENTRADA", strEntrada);
      queDelLiv.setNamedParameter("SAIDA", strSaida);
      queDelLiv.setNamedParameter("NUNOTA", params.getNunota());
      queDelLiv.executeUpdate();
    } finally {
      NativeSql.releaseResources(queDelLiv);
    }

    Timestamp dtIni;
    Timestamp dtFim;
    Timestamp dat_Ini = XBase.trunc(params.getData_inicio());

    Timestamp dat_Fim = XBase.trunc(params.getData_final());

    // Forced on here, so the period is handled one day per loop pass unless a single NUNOTA is
    // requested.
    booGerarDiario = true;

    while (dat_Ini.compareTo(dat_Fim) <= 0) {

      // Checks the job's cancellation state once per day and once per note.
      MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();

      // With a specific NUNOTA, the whole range is passed at once and the loop breaks after one
      // pass.
      if (booGerarDiario && BigDecimal.ZERO.compareTo(params.getNunota()) == 0) {

        dtIni = dat_Ini;
        dtFim = dat_Ini;
      } else {

        dtIni = dat_Ini;
        dtFim = dat_Fim;

      }

      // Runs before the notes are opened, so a note still pending NF-e authorization stops the run
      // before anything is written for that day.
      valida_status_NFE(dtIni, dtFim, params.getNota_Transferencia(), params.isbooGerarProducaoLE(), params.getNunota());

      rsQueNota = abrirNotas(dtIni, dtFim, params.getNota_Transferencia(), params.isbooGerarProducaoLE(), params.getNunota());

      // Each pass handles one note. The `continue` statements below skip to the next note, and the
      // finally block closes its item cursor.
      while (rsQueNota.next()) {
        MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
        // The source company's Simples Nacional status decides whether TGFDIN ICMS columns can be
        // used.
        DynamicVO empVO = getEmpresaVO(rsQueNota.getBigDecimal("CODEMP"));
        boolean isEmpSimplesNacional = NFeUtils.ehEmpresaOptantePeloSimples(empVO.asDymamicVO("Empresa"));

        // The company config comes from getEmpresa, which prefers the destination company.
        // booGravarSeparado is therefore decided per note from that company.
        empresaVO = abreEmpresa(getEmpresa(), params.isbooCodTribEmp());
        booGravarSeparado = "S".equals(empresaVO.asString("LIVRO1PARA1TGFITE"));

        boolean isNotaXmlCompraDespAcessoriasEmbutidas = false;

        // A purchase XML model 55 note with ICMS calculated on the base, IPI outside the ICMS
        // base, some ICMS, IPI or ST base and some accessory expense is checked further for
        // embedded expenses.
        if (booGravarSeparado
                // COMPRA
                && "C".equals(rsQueNota.getString("TIPMOV"))
                // Modelo 55
                && (rsQueNota.getInt("CODMODDOC") == 55)
                // XML
                && "T".equals(rsQueNota.getString("TOPNFE"))
                // Tipo cálculo do ICMS
                && "B".equals(rsQueNota.getString("CALCICMS"))
                // IPI não incluso no ICMS
                && "N".equals(rsQueNota.getString("IPIINCICMS"))
                // Possui Base de ICMS, IPI ou ST
                && (rsQueNota.getDouble("BASEICMS") > 0
                || rsQueNota.getDouble("BASEIPI") > 0
                || rsQueNota.getDouble("BASESUBSTIT") > 0)
                // Possui alguma despesa acessória
                && (("S"
                .equals(rsQueNota.getString("TIPFRETE"))
                && rsQueNota.getDouble("VLRFRETE") > 0)
                || rsQueNota.getDouble("VLRDESTAQUE") > 0
                || ("I"
                .equals(rsQueNota
                        .getString("TIPIPIEMB"))
                && rsQueNota
                .getDouble("VLREMB") > 0)
                || rsQueNota.getDouble("VLRSEG") > 0
                || rsQueNota.getDouble("VLRJURO") > 0)) {

          queTgfdinDespesasAcessorias.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
          ResultSet rs = null;
          try {
            rs = queTgfdinDespesasAcessorias.executeQuery();
            // No accessory-expense row in TGFDIN means the expenses are inside the item values,
            // which changes the target total and the per-item value logic.
            if (!rs.next()) {
              isNotaXmlCompraDespAcessoriasEmbutidas = true;
            }
          } finally {
            JdbcUtils.closeResultSet(rs);
          }
        }

        Timestamp dtNeg = rsQueNota.getTimestamp("DTNEG");

        MonitorLiv.getCurrentJobInfo().setDataProcessamento(dtNeg);

        // Progress reports the count of notes written so far.
        MonitorLiv.getCurrentJobInfo().setTotalNotas(BigDecimal.valueOf(intCont));

        // Original company of the note, later stored as CODEMPORIG.
        intCodEmpOrig = rsQueNota.getBigDecimal("CODEMP");

        // verifica se a nota não foi gerada no livro como cancelada, se foi dá erro e sinaliza para que não seja gerada.
        queLivCanc.setNamedParameter("ORIGEM", "C");

        // The company used for the cancelled-entry lookup follows the same redirect that
        // queLivBeforePostInstanceVO applies.
        if (BigDecimal.ZERO.compareTo(fIntCodEmpDest) != 0) {

          queLivCanc.setNamedParameter("CODEMP", fIntCodEmpDest);
        } else {
          queLivCanc.setNamedParameter("CODEMP", rsQueNota.getBigDecimal("CODEMP"));
        }

        queLivCanc.setNamedParameter("NUMNOTA", rsQueNota.getBigDecimal("NUMNOTA"));
        // The series is normalized the same way stored entries are, so the lookup matches them.
        queLivCanc.setNamedParameter("SERIENOTA", getSerieNota(rsQueNota.getString("SERIENOTA")));
        queLivCanc.setNamedParameter("DTNEG", new Date(dtNeg.getTime()));
        queLivCanc.setNamedParameter("TIPMOV", rsQueNota.getString("TIPMOV"));

        // Finding a cancelled entry for the same company, number, series, date and movement type
        // aborts the run.
        ResultSet rsQueLivCanc = queLivCanc.executeQuery();
        try {
          if (rsQueLivCanc.next()) {
            throw new Exception(String.format("Nota '%s' já existe como Cancelada.", rsQueNota.getString("NUMNOTA")));
          }
        } finally {
          JdbcUtils.closeResultSet(rsQueLivCanc);
        }

        booCalcDifNota = "S".equals(rsQueNota.getString("CALCDIFICMS")) && "C".equals(rsQueNota.getString("TIPMOV")); // Utilizado para notas do Tipo Compra.
        this.metodoCalcDifIcms = rsQueNota.getString("METCALCDIFICMS");
        booCalcDifItem = booCalcDifNota;
        this.fbooCalcularDifIcmsFrete9998 = false;
        // Sets UFEmp, UFPar and codPaisEmp for this note. incluiNota reads them when it fills
        // UFORIGEM and UFDESTINO.
        leUF(rsQueNota.getBigDecimal("UFEMP"), rsQueNota.getBigDecimal("UFPAR"));

        // Target total: VLRNOTA, minus VLROUTROSIMP when requested, plus retained INSS and IRF
        // when retained taxes count, plus ISS when retained. For example, 1000.00 with 50.00 of
        // retained ISS gives 1050.00.
        curVlrNota.setValue(rsQueNota.getBigDecimal("VLRNOTA").doubleValue());

        if (params.isbooOutrosImpostos()) {

          curVlrNota.setValue(curVlrNota.doubleValue() - rsQueNota.getBigDecimal("VLROUTROSIMP").doubleValue());
        }

        curVlrNota.setValue(curVlrNota.doubleValue() + getFunruralOuINSSRetido(rsQueNota).doubleValue() + ((this.booConsideraImpRetido) ? rsQueNota.getBigDecimal("VLRIRF").doubleValue() : BigDecimal.ZERO.doubleValue()));

        if ("S".equals(rsQueNota.getString("ISSRETIDO"))) {

          curVlrNota.setValue(curVlrNota.doubleValue() + rsQueNota.getBigDecimal("VLRISS").doubleValue());
        }

        // The note's entries start at sequence 1 unless another path changes it.
        intSeq = 1;

        // TGFDIN values may replace prorated ones only in separate mode, and only for exits or
        // notes with STATUSNFE 'A'.
        boolean podeUsarTGFDIN = booGravarSeparado && ("S".equals(rsQueNota.getString("ENTSAI")) || "A".equals(rsQueNota.getString("STATUSNFE")));
        boolean usouBaseIcmsDaTGFDIN = false;

        // Cleared so that helpers in the cupom path do not read the previous note's items.
        rsQueIte = null;
        // Notes of the cupom-fiscal TOP become a single reference entry. Its observation quotes
        // the note, and its CFOP comes from the note columns with the _FORA suffix when origin and
        // destination UF differ.
        if (params.getCodTopCupomFiscal().compareTo(rsQueNota.getBigDecimal("CODTIPOPER")) == 0) {

          booRefCupom = true;

          // booRefCupom must be set before this call so incluiNota does not look for an item CFOP.
          DynamicVO queLivVO = incluiNota();

          if (queLivVO != null) {

            lisObsText = "NF REFERENTE A " + buscaOBSNota(rsQueNota.getBigDecimal("NUNOTA"));

            queLivVO.setProperty("OBSERVACAO", lisObsText);

            String strFora;

            if (!queLivVO.asString("UFORIGEM").equals(queLivVO.asString("UFDESTINO"))) {
              strFora = "_FORA";
            } else {
              strFora = "";
            }

            if ("E".equals(queLivVO.asString("ENTSAI"))) {
              queLivVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_ENTRADA" + strFora));
            } else {
              queLivVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_SAIDA" + strFora));
            }

            setValoresDifalFcp(queLivVO, rsQueNota);
            setValoresFCPInterno(queLivVO, rsQueNota);
            // DIFAL, FCP and ST are read from the note row here because no item row exists.
            resolveValoresDeST(queLivVO);

            // Saved directly, skipping ExecLivInstanceVO, so the zero-value filter and TARE
            // generation do not apply.
            queLivPostInstanceVO(queLivVO);
          }

          intCont++;
          continue;
        }

        booRefCupom = false;

        // Purchases and transfers without IPI compensation use the queries without IPI. Every
        // other note uses the IPI queries, in their separate-mode form when booGravarSeparado is
        // set.
        if ((!params.isbooCompensaIPI()) && (("C".equals(rsQueNota.getString("TIPMOV"))) || ("T".equals(rsQueNota.getString("TIPMOV"))))) {

          if (booGravarSeparado) {
            queIte = this.queIteSemIPISeparado;
          } else {
            queIte = this.queIteSemIPI;
          }

        } else {

          if (booGravarSeparado) {
            queIte = this.queIteComIPISeparado;
          } else {
            queIte = this.queIteComIPI;
          }

        }

        // The TGFDIN ICMS columns are enabled only when TGFDIN can be used and the source company
        // is not in Simples Nacional. BASEICMS_DIN and VLRICMS_DIN are read below under the same
        // condition.
        if (podeUsarTGFDIN && !isEmpSimplesNacional) {
          // Consulta possui campos específicos para cada uma destas situações, removemos os comentários dos campos para
          //  que possamos utiliza-los
          queIte.removeSQLComment("COLOCAR_BASEICMS_DIN");
          queIte.removeSQLComment("COLOCAR_VALORICMS_DIN");
        }

        // The observation code is bound to zero for every note.
        queIte.setNamedParameter("CODOBSPADRAO", BigDecimal.ZERO);

        if (params.isbooGerarProdPai()) {
          queIte.setNamedParameter("GERARPRODPAI", "S");
        } else {
          queIte.setNamedParameter("GERARPRODPAI", "N");
        }

        queIte.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));

        // Per-note copy of the parameter. The kit branches below may change it.
        booIncluirMP = this.booINCLUIRMPGERLIV;

        // Personalized kits on documents other than model 55/65 follow the materials parameter.
        // For model 55/65, fintIMPITENSNFE picks kit, components or both.
        if (dmTSI.TipoImpKitPersonalizado(rsQueNota.getString("TIPOIMPKIT"))) {

          // Without materials, FSTEMBUT follows estBib and TEMKIT follows whether the note
          // actually has kit rows.
          if (rsQueNota.getInt("CODMODDOC") != 55 && rsQueNota.getInt("CODMODDOC") != 65) {

            if (booIncluirMP) {

              queIte.setNamedParameter("FSTEMBUT", "S");

              queIte.setNamedParameter("TEMKIT", "N");

            } else {
              queIte.setNamedParameter("FSTEMBUT", this.estBib.getFSTEmbut() ? "S" : "N");

              queIte.setNamedParameter("TEMKIT", !temKit(rsQueNota.getBigDecimal("NUNOTA")) ? "N" : "S");

            }

          } else {

            if (fintIMPITENSNFE == 0) { //Gerar Itens por Kit

              queIte.setNamedParameter("GERARPRODPAI", "S");
              queIte.setNamedParameter("FSTEMBUT", "N");
              queIte.setNamedParameter("TEMKIT", "N");
              booIncluirMP = false;

            } else if (fintIMPITENSNFE == 1) { //Gerar Itens por Componentes

              queIte.setNamedParameter("GERARPRODPAI", "N");
              queIte.setNamedParameter("FSTEMBUT", "S");
              queIte.setNamedParameter("TEMKIT", "N");
              booIncluirMP = true;

            } else { //Gerar Itens por Kit + Componentes

              queIte.setNamedParameter("GERARPRODPAI", "S");
              queIte.setNamedParameter("FSTEMBUT", "S");
              queIte.setNamedParameter("TEMKIT", "N");
              booIncluirMP = true;
            }
          }

        } else {

          // A cupom-fiscal series cannot print kit and components together, so the run stops.
          if (("CF".equals(rsQueNota.getString("SERIENOTA"))) && ("T".equals(rsQueNota.getString("TIPOIMPKIT")))) {
            throw new Exception("TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.");
          } else if (("K".equals(rsQueNota.getString("TIPOIMPKIT")))) {

            // 'K' prints the parent product only, 'C' only the components, and any other value
            // both.
            queIte.setNamedParameter("GERARPRODPAI", "S");
            queIte.setNamedParameter("FSTEMBUT", "N");

            queIte.setNamedParameter("TEMKIT", "N");
            booIncluirMP = false;
          } else if ("C".equals(rsQueNota.getString("TIPOIMPKIT"))) {

            queIte.setNamedParameter("GERARPRODPAI", "N");
            queIte.setNamedParameter("FSTEMBUT", "S");

            queIte.setNamedParameter("TEMKIT", "N");
            booIncluirMP = true;
          } else {

            queIte.setNamedParameter("GERARPRODPAI", "S");
            queIte.setNamedParameter("FSTEMBUT", "S");

            queIte.setNamedParameter("TEMKIT", "N");
            booIncluirMP = true;
          }

        }

        // The USOPROD binding passed to the item query is "S" when ISS is being removed and "*"
        // otherwise. calcularIndices rebinds it.
        if (params.isbooTirarISS()) {

          queIte.setNamedParameter("USOPROD", "S");
        } else {

          queIte.setNamedParameter("USOPROD", "*");
        }

        // Defaults ORIGEM to 'E' only while it is unset. incluiNota sets it for every entry
        // anyway.
        if ((this.paramsTGFLIV.getORIGEM() == null) || this.paramsTGFLIV.getORIGEM().toString().isEmpty()) {
          this.paramsTGFLIV.setORIGEM("E");
        }

        int qtdItem = 0;

        // Tells the item query whether this is an entry of a transfer that updates both books.
        queIte.setNamedParameter("TRANSF_ENT", (ehTransfAmbasEntrada()) ? "S" : "N");

        // The item cursor must scroll, because later steps use beforeFirst, absolute, first and
        // previous on it.
        queIte.setScrollableResult(true);

        // Copies the parameters just bound so the count query matches the item query.
        queIteCount.assignParameters(queIte);

        rsQueIte = new ResultSetDecorator(queIte.executeQuery());

        try {

          // Moves to the first item so the header checks below can read an item row.
          // count_ite_produtos_nota also counts from this row.
          rsQueIte.next();

          //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> verifica se devemos gerar no formato de totalização de nota (complemento)
          if ("S".equals(rsQueNota.getString("COMPLEMENTO")) && (!booGravarSeparado || "N".equals(rsQueNota.getString("VALTOTNOTAGERLIV")))) {

            // Counts item rows and puts the cursor back on the first one.
            qtdItem = count_ite_produtos_nota(rsQueIte);

            // A complement whose TOP does not add the note total, or one with a single item,
            // becomes one entry built from header totals.
            if (("N".equals(rsQueNota.getString("VALTOTNOTAGERLIV")))
                    || (qtdItem <= 1)) {

              this.booComplemento = true;

              // In separate mode the complement entry keeps the first item's SEQUENCIA.
              if (this.booGravarSeparado) {
                intSeq = rsQueIte.getInt("SEQUENCIA");
              }

              incluirNotaComplemento(params.isbooCompensaIPI());
              intContCompl++;
              // `continue` leaves the try block, so the finally below still closes the item
              // cursor.
              continue; // avança para a próxima nota...
            }
          }

          this.booComplemento = false;

          //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> se não tem produto é provável que tenha ISS
          if (params.isbooTirarISS() && "N".equals(rsQueNota.getString("COMPLEMENTO"))) {

            // A note with no ICMS items is treated as services only. It is either written as one
            // entry or skipped.
            queTemICMS.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));

            ResultSetDecorator rsQueTemICMS = new ResultSetDecorator(queTemICMS.executeQuery());

            try {
              if (!rsQueTemICMS.next()) {

                if (booIncluirNotaSoServ) {

                  intSeq = 1;

                  DynamicVO queLivVO = incluiNota();

                  if (queLivVO != null) {

                    queLivVO.setProperty("OBSERVACAO", "NF DE SERVICOS");

                    queLivVO.setProperty("TIPICMS", "3");

                    queLivVO.setProperty("TIPIPI", "3");

                    queLivPostInstanceVO(queLivVO);

                    intCont++;
                  }
                }

                // The note is skipped whether or not the service entry was written.
                continue;
              }
            } finally {
              PersistenceHelper.closeReleaseResources(rsQueTemICMS, queTemICMS);
            }
          }

          // When freight is the whole note, is charged on the note (TIPFRETE 'S') and ICMS is
          // exempt or other (TIPICMS 2 or 3), only the 9998 freight entry is written.
          if ((rsQueNota.getDouble("VLRFRETE") > 0) && (rsQueNota.getDouble("VLRNOTA") == rsQueNota.getDouble("VLRFRETE")) && ("S".equals(rsQueNota.getString("TIPFRETE"))) && (("2".equals(rsQueNota.getString("TIPICMS"))) || ("3".equals(rsQueNota.getString("TIPICMS"))))) {

            intSeq = 9998;

            qtdItem = count_ite_produtos_nota(rsQueIte);

            incluirRegistroFrete(qtdItem);

            intCont++;
            continue; // avança para a próxima nota...
          }

          // Freight not charged on the note is never separate. Otherwise the options force it
          // separate, either always or for model 8. Failing that, aliqFretePropia decides by
          // comparing ICMS rates.
          if (!"S".equals(rsQueNota.getString("TIPFRETE"))) {

            this.booAliqFretePropria = false;
          } else if (params.isbooFreteSeparado()) {

            this.booAliqFretePropria = true;
          } else if (params.isbooFreteMod8Separado()) {

            this.booAliqFretePropria = (rsQueNota.getInt("CODMODDOC") == 8) || aliqFretePropia(rsQueNota);
          } else {

            this.booAliqFretePropria = aliqFretePropia(rsQueNota);
          }

          BigDecimal totNota;
          BigDecimal totBase;
          BigDecimal totICMS;

          // Own-rate freight is written first as 9998, and the running totals start at the freight
          // amounts. The caps below then include the freight. For example, with freight 100.00,
          // totNota starts at 100.00.
          if (this.booAliqFretePropria) {

            intSeq = 9998;

            qtdItem = count_ite_produtos_nota(rsQueIte);

            incluirRegistroFrete(qtdItem);

            intSeq = 1;

            totNota = rsQueNota.getBigDecimal("VLRFRETE");
            totBase = rsQueNota.getBigDecimal("BASEICMSFRETE");
            totICMS = rsQueNota.getBigDecimal("ICMSFRETE");

            // Arms the one-time DIFICMS recomputation of the 9998 entry when the first item with a
            // rate difference is posted.
            this.fbooCalcularDifIcmsFrete9998 = true;

          } else {

            intSeq = 1;

            totNota = BigDecimal.ZERO;
            totBase = BigDecimal.ZERO;
            totICMS = BigDecimal.ZERO;
          }

          //Posição dos maiores valores, para que na hora de dividir diferenças, não dividam produtos com zero em coisa alguma...
          SeqServico = 0;
          // Sequence of the largest ICMS base entry. It receives rounding differences unless the
          // note is priced only by services.
          SeqProduto = 0;
          int SeqOutras = 0;
          int SeqIsentas = 0;
          // Comparisons below use >=, so among equal values the later entry wins.
          BigDecimal MaiorBase = BigDecimal.ZERO;
          BigDecimal curMaiorOutras = BigDecimal.ZERO;
          BigDecimal curMaiorIsentas = BigDecimal.ZERO;

          //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CALCULA OS INDICES CONFORME TIPO DE RATEIO.
          calcularIndices(rsQueNota, params.isbooTirarISS(), params.isbooOutrosImpostos(), this.curVlrNota, booTirouST, isNotaXmlCompraDespAcessoriasEmbutidas);

          // Per-note working values reset after the indices are computed.
          // queLivBeforePostInstanceVO reads iteBase2 and iteICMS2.
          this.iteBase2 = BigDecimal.ZERO;

          this.iteICMS2 = BigDecimal.ZERO;

          // Running IPI totals that let the last item with IPI absorb rounding left by the IPI
          // indices.
          BigDecimal curTotBaseIpi = BigDecimal.ZERO;
          BigDecimal curTotVlrIpi = BigDecimal.ZERO;


          // Cleared for each note. queLivBeforePostInstanceVO raises it when an entry gets a
          // positive DIFICMS.
          booTemDifICMS = false;
          boolean booGravouLivro = false;
          boolean calculouValorContabilItem = false;
          // Entries with positive value. This count sets the per-entry tolerance in the purchase
          // XML case below.
          qtdItensComVlrCtbMaiorQueZero = 0;

          // calcularIndices may have re-executed the query, so the cursor is rewound before items
          // are processed.
          rsQueIte.beforeFirst();
          // Cursor row saved before the IPI look-ahead, so processing can resume at the same item.
          int posicao = -1;
          if (rsQueIte.next()) {
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>> inicia processamento dos lançamentos
            do {
              // Indices are copied from the note values for each item, so the embedded-expense
              // branch can force them to 1 for one item without affecting the next.
              indTotalParaCalculo = this.indTotalCalculado;
              indBaseICMSParaCalculo = this.indBaseICMSCalculado;
              indVlrICMSParaCalculo = this.indVlrICMSCalculado;
              indBaseSubstParaCalculo = this.indBaseSubstCalculado;
              indVlrSubstParaCalculo = this.indVlrSubstCalculado;
              indBaseSubstSemRedParaCalculo = this.indBaseSubstSemRedCalculado;

              //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> IPI SOBRE O PRODUTO
              this.curBaseIpi = BigDecimalUtil.getRounded(rsQueIte.getDouble("BASEIPI") * this.indBaseIpi, 2);
              // IPI base and value are scaled by the note/item IPI ratios and rounded to two
              // places.
              this.curVlrIpi = BigDecimalUtil.getRounded(rsQueIte.getDouble("VLRIPI") * this.indVlrIpi, 2);

              curTotBaseIpi = curTotBaseIpi.add(this.curBaseIpi);
              curTotVlrIpi = curTotVlrIpi.add(this.curVlrIpi);

              //Validação para tratar as diferenças geradas pelo arredondamento do resultado do calculo da BASEIPI * indice
              boolean ajustarBaseIPI = this.indBaseIpi != 1 && this.curBaseIpi.doubleValue() != 0.0;
              // The look-ahead checks whether any later item still has IPI. Only the last item
              // with nonzero IPI gets the remainder. For example, three items with IPI 10.00 and a
              // header IPI of 20.00 give 6.67, 6.67 and 6.67, a total of 20.01. The last item then
              // becomes 6.66.
              boolean ajustarVlrIPI = this.indVlrIpi != 1 && this.curVlrIpi.doubleValue() != 0.0;

              // Adjustment is needed only when the index is not 1 and this item has a nonzero
              // prorated value.
              if (ajustarBaseIPI || ajustarVlrIPI) {
                posicao = rsQueIte.getRow();
                try {
                  while (rsQueIte.next()) {
                    if (ajustarBaseIPI && !(rsQueIte.getDouble("BASEIPI") == 0)) {
                      ajustarBaseIPI = false;
                    }
                    if (ajustarVlrIPI && !(rsQueIte.getDouble("VLRIPI") == 0)) {
                      ajustarVlrIPI = false;
                    }
                    if (!(ajustarBaseIPI || ajustarVlrIPI)) {
                      break;
                    }
                  }
                } finally {
                  // The cursor is always put back on the current item, even if the look-ahead
                  // throws.
                  rsQueIte.absolute(posicao);
                }

                BigDecimal difIpi;
                if (ajustarBaseIPI) {
                  // Remainder = header IPI base minus the running total, which already includes
                  // this item.
                  difIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsQueNota.getBigDecimal("BASEIPI")).subtract(curTotBaseIpi), 4);
                  if (difIpi.compareTo(BigDecimal.ZERO) != 0) {
                    this.curBaseIpi = this.curBaseIpi.add(difIpi);

                    // A negative remainder larger than the item's value would make it negative, so
                    // the value stops at zero.
                    if (this.curBaseIpi.compareTo(BigDecimal.ZERO) < 0) {
                      this.curBaseIpi = BigDecimal.ZERO;
                    }
                  }
                }
                if (ajustarVlrIPI) {
                  difIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsQueNota.getBigDecimal("VLRIPI")).subtract(curTotVlrIpi), 4);
                  if (difIpi.compareTo(BigDecimal.ZERO) != 0) {
                    this.curVlrIpi = this.curVlrIpi.add(difIpi);

                    if (this.curVlrIpi.compareTo(BigDecimal.ZERO) < 0) {
                      this.curVlrIpi = BigDecimal.ZERO;
                    }
                  }
                }
              }

              // With the parameter on, consumption or fixed-asset items that carry ST skip the
              // item-level ICMS rate difference. Other items use the note's flag.
              if (booCalcDifNota && this.isGERDIFICMSEMST && (rsQueIte.getDouble("VLRSUBST") > 0) && ("C-I".indexOf(rsQueIte.getString("USOPROD")) > -1)) {
                booCalcDifItem = false;
              } else {
                booCalcDifItem = booCalcDifNota;
              }

              // ST is added to the item value only in the SOMASUBST branch below, so the value
              // starts at zero for each item.
              curValorST = BigDecimal.ZERO;

              BigDecimal iteNota2;

              // Service items use the service discount index only, for example 200.00 × 0.9 =
              // 180.00.
              if ("S".equals(rsQueIte.getString("USOPROD"))) {

                iteNota2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRNOTA").doubleValue() * this.indTotalServ, 2);

              } else if ((this.booGravarSeparado) && ("S".equals(rsQueNota.getString("DIGINFIMPORTA"))) && ((rsQueNota.getDouble("VLRDESTAQUE") + rsQueNota.getDouble("VLRJURO") + rsQueNota.getDouble("VLREMB")) != 0)) {

                // Imports in separate mode with accessory expenses build the item value from other
                // tables instead of prorating it.
                ResultSet rsTotTGFIII = null;
                ResultSet rsTotTGFIDI = null;
                ResultSet rsTGFDIN = null;

                try {
                  queTotTGFIII.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
                  queTotTGFIII.setNamedParameter("SEQUENCIA", rsQueIte.getBigDecimal("SEQUENCIA"));

                  rsTotTGFIII = queTotTGFIII.executeQuery();
                  // These aggregate queries are read with a single next() for this note and item.
                  rsTotTGFIII.next();

                  queTotTGFIDI.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
                  queTotTGFIDI.setNamedParameter("SEQUENCIA", rsQueIte.getBigDecimal("SEQUENCIA"));

                  rsTotTGFIDI = queTotTGFIDI.executeQuery();
                  rsTotTGFIDI.next();
                  BigDecimal curVlrIcmsDin;
                  // With the parameter on, ICMS is left out of the import item value.
                  if (isVOUTITEMSEMICMS) {
                    curVlrIcmsDin = BigDecimal.ZERO;
                  } else {
                    rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.ONE, BigDecimal.ZERO, isEmpSimplesNacional);
                    if (rsTGFDIN.next()) {
                      curVlrIcmsDin = rsTGFDIN.getBigDecimal("VALOR");
                    } else {
                      curVlrIcmsDin = BigDecimal.ZERO;
                    }
                    JdbcUtils.closeResultSet(rsTGFDIN); //já encerra
                  }

                  BigDecimal curVlrFreteDin;
                  // Freight from TGFDIN (tax 6, incidence 3) is added only when the freight is not
                  // a separate own-rate entry.
                  if (!booAliqFretePropria && rsQueNota.getBigDecimal("VLRFRETE").compareTo(BigDecimal.ZERO) > 0) {
                    rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(6), BigDecimal.valueOf(3), isEmpSimplesNacional);
                    if (rsTGFDIN.next()) {
                      curVlrFreteDin = rsTGFDIN.getBigDecimal("BASE");
                    } else {
                      curVlrFreteDin = BigDecimal.ZERO;
                    }
                    JdbcUtils.closeResultSet(rsTGFDIN); //já encerra
                  } else {
                    curVlrFreteDin = BigDecimal.ZERO;
                  }

                  // Import value = item VLRNOTA + customs expenses + import PIS + import COFINS +
                  // TGFDIN ICMS + TGFDIN freight base. Null parts count as zero.
                  iteNota2 = rsQueIte
                          .getBigDecimal("VLRNOTA")
                          .add(BigDecimalUtil.getValueOrZero(rsTotTGFIII.getBigDecimal("VLRDESPADUA")))
                          .add(BigDecimalUtil.getValueOrZero(rsTotTGFIDI.getBigDecimal("VLRPISIMP")))
                          .add(BigDecimalUtil.getValueOrZero(rsTotTGFIDI.getBigDecimal("VLRCOFINSIMP")))
                          .add(curVlrIcmsDin)
                          .add(curVlrFreteDin);

                } finally {

                  JdbcUtils.closeResultSet(rsTotTGFIII); //já encerra
                  JdbcUtils.closeResultSet(rsTotTGFIDI); //já encerra
                }
              } else if (this.estBib.getFSTEmbut() && this.booGarantidoIntegral && rsQueIte.getInt("CODOBSPADRAO") == this.estBib.getFCodObsGarantido()) {

                // Guaranteed-integral items under embedded ST are scaled by the total index first,
                // and their ST is then taken out.
                iteNota2 = BigDecimal.valueOf((rsQueIte.getBigDecimal("VLRNOTA").doubleValue()) * this.indTotalParaCalculo).subtract(rsQueIte.getBigDecimal("VLRSUBST"));

              } else {
                // ST is removed before scaling when the total index was built without ST. It comes
                // back in the SOMASUBST branch.
                iteNota2 = rsQueIte.getBigDecimal("VLRNOTA").subtract((booTirouST.booleanValue()) ? rsQueIte.getBigDecimal("VLRSUBST") : BigDecimal.ZERO);
                if (this.fbooIndTotalComIPI) {
                  iteNota2 = BigDecimal.valueOf(iteNota2.doubleValue() * this.indTotalParaCalculo);
                } else {
                  // With an index built without IPI, only the part without IPI is scaled. For
                  // example, 1100.00 with 100.00 IPI and an index of 0.9 gives 900.00 + 100.00 =
                  // 1000.00.
                  iteNota2 = BigDecimal.valueOf(iteNota2.subtract(this.curVlrIpi).doubleValue() * this.indTotalParaCalculo).add(this.curVlrIpi);

                }

                // [INI] Compra de XML com Despesas Acessórias embutidas no valor do produto
                if (isNotaXmlCompraDespAcessoriasEmbutidas) {
                  // Zero means no TGFDIN-based value was found, and the prorated value stays.
                  BigDecimal valorContabilItem = BigDecimal.ZERO;

                  // A base above the item total shows expenses were added in the base, so the
                  // TGFDIN ICMS base (tax 1) becomes the item value.
                  if (rsQueIte.getDouble("BASEICMS") > rsQueIte.getDouble("VLRTOT")) {
                    ResultSet queTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), 1, 1, isEmpSimplesNacional);
                    if (queTGFDIN.next()) {
                      valorContabilItem = queTGFDIN.getBigDecimal("BASE");
                    }
                    JdbcUtils.closeResultSet(queTGFDIN); //já encerra
                  }

                  // The same check for IPI uses the IPI row (tax 3). Its base plus value is taken,
                  // or only its value is added when an ICMS-based value already exists.
                  if (rsQueIte.getDouble("BASEIPI") > rsQueIte.getDouble("VLRTOT")) {
                    ResultSet queTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), 3, 1, isEmpSimplesNacional);
                    if (queTGFDIN.next()) {
                      if (valorContabilItem.compareTo(BigDecimal.ZERO) == 0) {
                        valorContabilItem = queTGFDIN.getBigDecimal("BASE").add(queTGFDIN.getBigDecimal("VALOR"));
                      } else {
                        valorContabilItem = valorContabilItem.add(queTGFDIN.getBigDecimal("VALOR"));
                      }
                    }
                    JdbcUtils.closeResultSet(queTGFDIN); //já encerra
                  }

                  // For ST items, the ST base divided by IVA gives back the value before the
                  // margin. For example, 1300.00 / 1.3 = 1000.00. The ST amount is then added.
                  if (rsQueIte.getBigDecimal("VLRSUBST").compareTo(BigDecimal.ZERO) > 0) {
                    ResultSet queTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), 2, 1, isEmpSimplesNacional);
                    if (queTGFDIN.next()) {
                      if (valorContabilItem.compareTo(BigDecimal.ZERO) == 0) {
                        if (queTGFDIN.getDouble("IVA") > 0) {
                          // truncate cuts to two places. A result not above VLRTOT, or one below
                          // the current item value, is dropped.
                          valorContabilItem = BigDecimalUtil.truncate(queTGFDIN.getDouble("BASE") / queTGFDIN.getDouble("IVA"), 2);
                          if (valorContabilItem.compareTo(rsQueIte.getBigDecimal("VLRTOT")) <= 0) {
                            valorContabilItem = BigDecimal.ZERO;
                          } else {
                            valorContabilItem = valorContabilItem.add(queTGFDIN.getBigDecimal("VALOR"));
                            if (valorContabilItem.compareTo(iteNota2) < 0) {
                              valorContabilItem = BigDecimal.ZERO;
                            }
                          }
                        }
                      } else {
                        valorContabilItem = valorContabilItem.add(queTGFDIN.getBigDecimal("VALOR"));
                      }
                    }
                    JdbcUtils.closeResultSet(queTGFDIN); //já encerra
                  }

                  // The TGFDIN value already includes the expenses, so each nonzero index becomes
                  // 1 for this item. calculouValorContabilItem also widens the tolerance by 1.00
                  // for the note.
                  if (valorContabilItem.compareTo(BigDecimal.ZERO) > 0) {
                    calculouValorContabilItem = true;
                    iteNota2 = BigDecimalUtil.getRounded(valorContabilItem, 2);
                    if (indTotalParaCalculo != 0) {
                      indTotalParaCalculo = 1.0;
                    }

                    if (indBaseICMSParaCalculo != 0) {
                      indBaseICMSParaCalculo = 1.0;
                    }
                    if (indVlrICMSParaCalculo != 0) {
                      indVlrICMSParaCalculo = 1.0;
                    }

                    if (indBaseSubstParaCalculo != 0) {
                      indBaseSubstParaCalculo = 1.0;
                    }
                    if (indVlrSubstParaCalculo != 0) {
                      indVlrSubstParaCalculo = 1.0;
                    }

                    if (indBaseSubstSemRedParaCalculo != 0) {
                      indBaseSubstSemRedParaCalculo = 1.0;
                    }
                  }
                }
                // [FIM] Compra de XML com Despesas Acessórias embutidas no valor do produto

                if ("S".equals(rsQueNota.getString("SOMASUBST"))) {

                  // ST amount prorated with the ST value index.
                  curValorST = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2);

                  // When the ST index is above 1 and TGFDIN has a nonzero ST row, TGFDIN's amount
                  // is used. The difference is added to the item value when ST was not removed
                  // earlier.
                  if (podeUsarTGFDIN && indVlrSubstParaCalculo > 1 && rsQueIte.getDouble("VLRSUBST") > 0) {

                    ResultSet rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2), BigDecimal.ZERO, false);
                    if ((rsTGFDIN != null) && (rsTGFDIN.next()) && (rsTGFDIN.getDouble("BASERED") != 0) && (rsTGFDIN.getDouble("VALOR") != 0)) {
                      if (!booTirouST.booleanValue()) {
                        BigDecimal difValorST = BigDecimalUtil.getValueOrZero(rsTGFDIN.getBigDecimal("VALOR")).subtract(curValorST);
                        if (difValorST.compareTo(BigDecimal.ZERO) != 0) {
                          iteNota2 = iteNota2.add(difValorST);
                        }
                      }
                      //utiliza o valor do TGFDIN ao invés das contas realizadas.
                      curValorST = BigDecimalUtil.getValueOrZero(rsTGFDIN.getBigDecimal("VALOR"));

                    }//fim do cálculo considerando informações do TGFDIN
                    JdbcUtils.closeResultSet(rsTGFDIN); //já encerra
                  }

                  // When the index excluded ST, ST is added back to the value. Guaranteed-integral
                  // items of entry-updating TOPs are the exception.
                  if (!booGarantidoIntegral || !"E".equals(rsQueNota.getString("ATUALLIVFIS")) || rsQueIte.getInt("CODOBSPADRAO") != this.estBib.getFCodObsGarantido()) {
                    if (booTirouST.booleanValue()) {
                      iteNota2 = iteNota2.add(curValorST);
                    }
                  }
                }
              }

              // Item value rounded to two places before the caps and running totals.
              iteNota2 = BigDecimalUtil.getRounded(iteNota2, 2);

              // Define a base e o valor do ICMS
              if (podeUsarTGFDIN && !isEmpSimplesNacional) {
                // In TGFDIN mode, the TGFDIN base is used only when both it and the item base are
                // nonzero. This is recorded, because the later rounding step must not change a
                // TGFDIN base.
                if ((rsQueIte.getBigDecimal("BASEICMS").doubleValue() != 0.0) && (rsQueIte.getBigDecimal("BASEICMS_DIN").doubleValue() != 0.0)) {
                  this.iteBase2 = rsQueIte.getBigDecimal("BASEICMS_DIN");
                  usouBaseIcmsDaTGFDIN = true;
                } else {
                  this.iteBase2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASEICMS").doubleValue() * indBaseICMSParaCalculo, 2);
                }

                if ((rsQueIte.getBigDecimal("VLRICMS").doubleValue() != 0.0) && (rsQueIte.getBigDecimal("VLRICMS_DIN").doubleValue() != 0.0)) {
                  this.iteICMS2 = rsQueIte.getBigDecimal("VLRICMS_DIN");
                } else {
                  this.iteICMS2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRICMS").doubleValue() * indVlrICMSParaCalculo, 2);
                }
              } else {
                // Outside TGFDIN mode, base and ICMS are always prorated by their indices.
                this.iteBase2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASEICMS").doubleValue() * indBaseICMSParaCalculo, 2);
                this.iteICMS2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRICMS").doubleValue() * indVlrICMSParaCalculo, 2);
              }

              // Item rate kept for the ICMS rate-difference calculation.
              this.dobIteAliqICMS = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2);


              // Caps keep each running total at or below its header value. For example, with a
              // target of 1000.00, a running total of 990.00 and an item of 15.00, the item
              // becomes 10.00.
              if (totNota.add(iteNota2).compareTo(BigDecimalUtil.getRounded(curVlrNota.doubleValue(), 2)) > 0) {
                iteNota2 = BigDecimal.valueOf(curVlrNota.doubleValue() - (totNota.doubleValue()));
              }

              // The base cap uses the raw header base, while the ICMS cap below rounds its
              // remainder.
              if (totBase.add(iteBase2).compareTo(BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("BASEICMS"), 2)) > 0) {
                iteBase2 = rsQueNota.getBigDecimal("BASEICMS").subtract(totBase);
              }

              if (totICMS.add(iteICMS2).compareTo(BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("VLRICMS"), 2)) > 0) {
                iteICMS2 = BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("VLRICMS").subtract(totICMS), 2);
              }

              // When prices were scaled down, a base above the value lifts the value to the base,
              // so exempt or other amounts do not turn negative.
              if ((indTotalParaCalculo != 0) && (indTotalParaCalculo < 1) && iteBase2.compareTo(iteNota2) > 0) {
                iteNota2 = iteBase2;
              }

              // Running totals are measured against the header after all items, to find the
              // difference to reconcile.
              totNota = totNota.add(iteNota2);
              totBase = totBase.add(iteBase2);
              totICMS = totICMS.add(iteICMS2);

              // In separate mode the entry takes the item's own sequence instead of the counter.
              if (this.booGravarSeparado) {
                intSeq = rsQueIte.getInt("SEQUENCIA");
              }

              // Builds the entry skeleton from the current note and item. This also loads
              // currentFiscalOperacaoVO for the entry's CFOP, which the TIPICMS checks below read.
              insTGFLIV = incluiNota();

              if (insTGFLIV != null) {

                // The ST anticipation code is copied from the item only in separate mode and is
                // "N" otherwise.
                if (this.booGravarSeparado) {

                  insTGFLIV.setProperty("CODANTECIPST", rsQueIte.getString("CODANTECIPST"));
                } else {
                  insTGFLIV.setProperty("CODANTECIPST", "N");
                }

                insTGFLIV.setProperty("CODTRIB", rsQueIte.getBigDecimal("CODTRIB"));
                insTGFLIV.setProperty("VLRCTB", iteNota2);
                // VLRICMSTARE is filled only for company/CFOP pairs found by the IN572 query.
                if (temIN572(insTGFLIV)) {
                  insTGFLIV.setProperty("VLRICMSTARE", iteICMS2);
                }

                // When the CFOP record or the note says TIPICMS 2, the whole value is exempt, and
                // TIPICMS 3 puts it all in other. Both skip the tax-code rules below.
                if (("2".equals(currentFiscalOperacaoVO.asString("TIPICMS")))
                        || ("2".equals(rsQueNota.getString("TIPICMS")))) {

                  insTGFLIV.setProperty("TIPICMS", "2");

                  insTGFLIV.setProperty("ISENTASICMS", iteNota2);
                } else if (("3".equals(currentFiscalOperacaoVO.asString("TIPICMS")))
                        || ("3".equals(rsQueNota.getString("TIPICMS")))) {

                  insTGFLIV.setProperty("TIPICMS", "3");
                  insTGFLIV.setProperty("OUTRASICMS", iteNota2);
                } else {
                  // Per-company tax-code rules apply only when requested and not for
                  // complement-origin (A) entries.
                  if ((params.isbooCodTribEmp()) && (!"A".equals(insTGFLIV.asString("ORIGEM")))) {

                    insTGFLIV.setProperty("TIPICMS", "1");

                    // Re-read and re-validated for every item. It throws when any tax-code setting
                    // of the company is missing.
                    empresaVO = abreEmpresa(getEmpresa(), params.isbooCodTribEmp());

                    // ST and separate IPI are moved into exempt or other according to the company
                    // settings STINCLUSA and IPINAOINCID.
                    acumular(curValorST, empresaVO.asString("STINCLUSA"), insTGFLIV);

                    if ((rsQueIte.getDouble("VLRIPI") > 0) && ("N".equals(rsQueNota.getString("IPIINCICMS")))) {

                      acumular(curVlrIpi, empresaVO.asString("IPINAOINCID"), insTGFLIV);
                    } //Fim IPI separado

                    // For entry items of tax codes 10, 30 or 70 in the Decreto 5510 group (not
                    // returns), the base and ICMS are kept and the prorated ST goes to other.
                    if ((((rsQueIte.getInt("CODTRIB") == 10) || (rsQueIte.getInt("CODTRIB") == 30) || rsQueIte.getInt("CODTRIB") == 70) && ("E".equals((String) insTGFLIV.getProperty("ENTSAI")))) && (!("D".equals(rsQueNota.getString("TIPMOV"))))
                            && ((grupoICMSDecreto5510 > 0) && (grupoICMSDecreto5510 == rsQueIte.getInt("GRUPOICMS")))) {

                      insTGFLIV.setProperty("TIPICMS", rsQueNota.getString("TIPICMS"));
                      insTGFLIV.setProperty("BASEICMS", iteBase2);
                      insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                      insTGFLIV.setProperty("VLRICMS", iteICMS2);
                      insTGFLIV.setProperty("OUTRASICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2));

                    } else {

                      // Flags for ST or IPI that the company says are not included, used to take
                      // them back out of exempt or other.
                      boolean outrosIcmsSemST = "N".equals(empresaVO.asString("STINCLUSA")) && BigDecimalUtil.getValueOrZero(curValorST).doubleValue() > 0;
                      boolean outrosIcmsSemIPI = "N".equals(empresaVO.asString("IPINAOINCID")) && BigDecimalUtil.getValueOrZero(curVlrIpi).doubleValue() > 0;

                      // Tax code 70 entries (not returns) follow CODTRIB70REDST. 'X' writes the
                      // part above the base as exempt and the base as other. Any other setting
                      // uses tudoIsentasOutras.
                      if ((rsQueIte.getInt("CODTRIB") == 70) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (!("D".equals(rsQueNota.getString("TIPMOV"))))) {

                        if ("X".equals(empresaVO.asString("CODTRIB70REDST"))) {
                          //coloca informacao como valor sem base de ICMS

                          insTGFLIV.setProperty("TIPICMS", "3");
                          // For example, a value of 1000.00 with a base of 600.00 gives 400.00
                          // exempt and 600.00 other.
                          insTGFLIV.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                          insTGFLIV.setProperty("OUTRASICMS", iteBase2);

                          if (outrosIcmsSemST) {
                            acumular(curValorST.multiply(BigDecimal.valueOf(-1)), "I", insTGFLIV);
                          }

                          if (outrosIcmsSemIPI) {
                            acumular(curVlrIpi.multiply(BigDecimal.valueOf(-1)), "I", insTGFLIV);
                          }

                        } else {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("STINCLUSA"), insTGFLIV);
                        }

                      } else if (((rsQueIte.getInt("CODTRIB") == 10) || (rsQueIte.getInt("CODTRIB") == 30)) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (!("D".equals(rsQueNota.getString("TIPMOV")))) && ((outrosIcmsSemST) || (outrosIcmsSemIPI))) {

                        // Tax codes 10 and 30 on entries with ST or IPI not included: the whole
                        // value goes to other, less the ST and IPI counted there.
                        acumular(iteNota2, "O", insTGFLIV);

                        if (outrosIcmsSemST) {
                          acumular(curValorST.multiply(BigDecimal.valueOf(-1)), "O", insTGFLIV);
                        }

                        if (outrosIcmsSemIPI) {
                          acumular(curVlrIpi.multiply(BigDecimal.valueOf(-1)), "O", insTGFLIV);
                        }

                      } else {

                        // Tax code 10 entries outside the four listed CFOPs put the whole value in
                        // exempt or other according to STINCLUSA.
                        if ((rsQueIte.getInt("CODTRIB") == 10) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (rsQueIte.getInt("CODCFO") != 1410) && (rsQueIte.getInt("CODCFO") != 1411) && (rsQueIte.getInt("CODCFO") != 2410) && (rsQueIte.getInt("CODCFO") != 2411)) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("STINCLUSA"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 20) {

                          // Reduced part = value − base − exempt − other already accumulated. For
                          // example, 1000.00 − 600.00 − 50.00 − 0 = 350.00, which goes where
                          // CODTRIB20RED says.
                          this.curRedBase = BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).subtract((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")), 2);

                          acumular(this.curRedBase, empresaVO.asString("CODTRIB20RED"), insTGFLIV);

                          // CF-e SAT notes take the SAT base and the reduced rate from the item.
                          if (ehCFeSat(rsQueNota.getBigDecimal("NUNOTA"))) {
                            insTGFLIV.setProperty("BASEICMS", rsQueIte.getBigDecimal("VLRBASESAT"));
                            insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMSRED"), 2));
                          } else {
                            insTGFLIV.setProperty("BASEICMS", iteBase2);
                            insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                          }

                          insTGFLIV.setProperty("VLRICMS", iteICMS2);

                        } else if (rsQueIte.getInt("CODTRIB") == 30) {

                          // Tax codes 30, 40, 41, 50 and 60 each put the whole value where the
                          // company setting of that code points.
                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB30"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 40) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB40ISENT"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 41) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB41NAOTRIB"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 50) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB50SUSP"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 51) {

                          // Tax code 51 with a base behaves like a reduction. Without a base the
                          // whole value follows CODTRIB51DIF.
                          if (BigDecimal.ZERO.compareTo(iteBase2) != 0) {

                            this.curRedBase = BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).subtract((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")), 2);

                            acumular(this.curRedBase, empresaVO.asString("CODTRIB51DIF"), insTGFLIV);

                            insTGFLIV.setProperty("BASEICMS", iteBase2);
                            insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                            insTGFLIV.setProperty("VLRICMS", iteICMS2);

                          } else {
                            tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB51DIF"), insTGFLIV);

                          }

                        } else if (rsQueIte.getInt("CODTRIB") == 60) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB60STANT"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 70) {

                          // Tax code 70 reduction is handled like code 20, following
                          // CODTRIB70REDST.
                          this.curRedBase = BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).subtract((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")), 2);

                          acumular(this.curRedBase, empresaVO.asString("CODTRIB70REDST"), insTGFLIV);

                          insTGFLIV.setProperty("BASEICMS", iteBase2);
                          insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                          insTGFLIV.setProperty("VLRICMS", iteICMS2);

                        } else if ((rsQueIte.getInt("CODTRIB") == 90) && (!("1".equals(rsQueNota.getString("TIPICMS"))))) {

                          // Tax code 90 sends everything to exempt or other unless the note is
                          // TIPICMS 1.
                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB90OUT"), insTGFLIV);

                        } else {

                          // Default case: base, rate and ICMS from the item. For TIPICMS 4 or 5,
                          // the value above the base goes to exempt (4) or other (5).
                          insTGFLIV.setProperty("BASEICMS", iteBase2);
                          insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                          insTGFLIV.setProperty("VLRICMS", iteICMS2);

                          if ((iteNota2.compareTo(iteBase2) != 0) && ("4-5".indexOf(rsQueNota.getString("TIPICMS")) > -1)) {

                            if ("4".equals(rsQueNota.getString("TIPICMS"))) {
                              fIsentasOutras = "ISENTASICMS";
                            } else {
                              fIsentasOutras = "OUTRASICMS";
                            }

                            // IPI is taken out of the remainder unless the run has no IPI
                            // compensation and IPI is inside the ICMS base.
                            if ((!params.isbooCompensaIPI()) && ((!"N".equals(rsQueNota.getString("IPIINCICMS"))))) {
                              insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                            } else {
                              insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract(curVlrIpi), 2));
                            }

                            if (curValorST.compareTo(BigDecimal.ZERO) != 0) {
                              // ST is also taken out of the remainder when STINCLUSA 'I' meets
                              // TIPICMS 5, or any other STINCLUSA meets TIPICMS 4.
                              if (("I".equals(empresaVO.asString("STINCLUSA")) && "5".equals(rsQueNota.getString("TIPICMS"))) || (!"I".equals(empresaVO.asString("STINCLUSA")) && "4".equals(rsQueNota.getString("TIPICMS")))) {
                                insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(insTGFLIV.asBigDecimalOrZero(fIsentasOutras).subtract(curValorST), 2));
                              }
                            }
                          }
                        }
                      }
                    }

                  } else if ("1".equals(rsQueNota.getString("TIPICMS"))) {

                    // Without per-company rules and with TIPICMS 1: tax code 41 goes wholly to
                    // other, and 50, 40 (with the option) and 51 (without partial deferral) go
                    // wholly to exempt.
                    if (rsQueIte.getInt("CODTRIB") == 41) { //não tributadas (diferente de isentas....)

                      insTGFLIV.setProperty("TIPICMS", "3");
                      insTGFLIV.setProperty("OUTRASICMS", iteNota2);

                    } else if ((rsQueIte.getInt("CODTRIB") == 50) || ((params.isbooCodTrib40() && rsQueIte.getInt("CODTRIB") == 40)) || ((!params.isbooDifParcial() && (rsQueIte.getInt("CODTRIB") == 51)))) {

                      insTGFLIV.setProperty("TIPICMS", "2");
                      insTGFLIV.setProperty("ISENTASICMS", iteNota2);

                    } else if ((rsQueIte.getInt("CODTRIB") == 60) || (((rsQueIte.getInt("CODTRIB") == 10) || (rsQueIte.getInt("CODTRIB") == 30) || rsQueIte.getInt("CODTRIB") == 70) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (!("D".equals(rsQueNota.getString("TIPMOV")))))) {

                      // Tax code 60, and ST codes on entries that are not returns, go to other,
                      // except for Decreto 5510 group items, which keep base and ICMS.
                      if ("E".equals((String) insTGFLIV.getProperty("ENTSAI")) && (grupoICMSDecreto5510 > 0) && (grupoICMSDecreto5510 == rsQueIte.getInt("GRUPOICMS"))) {

                        insTGFLIV.setProperty("TIPICMS", rsQueNota.getString("TIPICMS"));
                        insTGFLIV.setProperty("BASEICMS", iteBase2);
                        insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                        insTGFLIV.setProperty("VLRICMS", iteICMS2);
                        insTGFLIV.setProperty("OUTRASICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2));

                      } else {

                        insTGFLIV.setProperty("TIPICMS", "3");
                        insTGFLIV.setProperty("OUTRASICMS", iteNota2);
                      }

                    } else {
                      // ST type 'A' sends the remainder to other and any other type sends it to
                      // exempt.
                      if ("A".equals(rsQueIte.getString("TIPSUBST"))) {
                        fIsentasOutras = "OUTRASICMS";
                      } else {
                        fIsentasOutras = "ISENTASICMS";
                      }

                      if (rsQueIte.getInt("CODTRIB") == 20 && ehCFeSat(rsQueNota.getBigDecimal("NUNOTA"))) {
                        insTGFLIV.setProperty("BASEICMS", rsQueIte.getBigDecimal("VLRBASESAT"));
                        insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMSRED"), 2));
                      } else {
                        insTGFLIV.setProperty("BASEICMS", iteBase2);
                        insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                      }

                      insTGFLIV.setProperty("VLRICMS", iteICMS2);

                      // Under IPI compensation that does not separate ICMS, the whole value above
                      // the base goes to the chosen column.
                      if (params.isbooCompensaIPI() && !params.isbooCompensaIPIseparandoICMS()) {
                        insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                      } else if (rsQueNota.getDouble("BASEIPI") > 0) { //Outras e Isentas separadas, a base ipi > 0 é o requisito para separação abaixo
                        // With IPI on the note, exempt gets value − base (less IPI when IPI is
                        // outside the ICMS base) and other gets the IPI. For example, 1100.00 −
                        // 900.00 − 100.00 = 100.00 exempt and 100.00 other.
                        if ((iteNota2.compareTo(iteBase2) != 0) && ("N".equals(rsQueNota.getString("IPIINCICMS")))) { //IPI nao compoem base do ICMS
                          insTGFLIV.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract(curVlrIpi), 2));
                        } else {
                          insTGFLIV.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                        }
                        insTGFLIV.setProperty("OUTRASICMS", this.curVlrIpi);

                      } else if (("A".equals(insTGFLIV.asString("ORIGEM")) && (iteBase2.compareTo(BigDecimal.ZERO) == 0) && (this.iteICMS2.compareTo(BigDecimal.ZERO) > 0))) {
                        // DIFAL nao contabiliza base de ISENTAs/OUTRAS
                        insTGFLIV.setProperty(fIsentasOutras, BigDecimal.ZERO);
                      } else {
                        // Otherwise the value above the base goes to the column picked by
                        // TIPSUBST.
                        insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));

                      }
                    }

                  } else {

                    // TIPICMS 4 or 5 without per-company rules: base and ICMS from the item,
                    // remainder to exempt (4) or other (5).
                    if ("4".equals(rsQueNota.getString("TIPICMS"))) {
                      fIsentasOutras = "ISENTASICMS";
                    } else {
                      fIsentasOutras = "OUTRASICMS";
                    }

                    insTGFLIV.setProperty("BASEICMS", iteBase2);
                    insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                    insTGFLIV.setProperty("VLRICMS", iteICMS2);

                    // IPI is removed from the remainder only under compensation with IPI outside
                    // the ICMS base.
                    if (params.isbooCompensaIPI() && iteNota2.compareTo(iteBase2) != 0 && "N".equals(rsQueNota.getString("IPIINCICMS"))) { //IPI nao compoem base do ICMS
                      insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract(curVlrIpi), 2));
                    } else {
                      insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));

                    }
                  }

                }

                // In separate mode a tiny remainder is removed from both the entry value and the
                // running total, and the column is set to zero. For example, VLRCTB 500.01 with
                // OTHER 0.01 becomes 500.00 and 0. This covers up to 0.10 on imports with
                // expenses, and ±0.01 or a negative embedded remainder on purchases with expenses
                // or freight.
                if (StringUtils.isNotEmpty(fIsentasOutras) && insTGFLIV.asBigDecimalOrZero(fIsentasOutras).compareTo(BigDecimal.ZERO) != 0 && booGravarSeparado) {
                  if (
                          (insTGFLIV.asBigDecimalOrZero(fIsentasOutras).compareTo(BigDecimal.valueOf(0.1)) <= 0 && "S".equals(rsQueNota.getString("DIGINFIMPORTA")) && (rsQueNota.getBigDecimal("VLRDESTAQUE").add(rsQueNota.getBigDecimal("VLRJURO")).add(rsQueNota.getBigDecimal("VLREMB"))).compareTo(BigDecimal.ZERO) != 0)
                                  || ((Math.abs(insTGFLIV.asDouble(fIsentasOutras)) == 0.01 || (isNotaXmlCompraDespAcessoriasEmbutidas && insTGFLIV.asDouble(fIsentasOutras) < 0)) && "C".equals(rsQueNota.getString("TIPMOV")) && (rsQueNota.getDouble("VLRDESTAQUE") > 0 || rsQueNota.getDouble("VLRFRETE") > 0))
                  ) {
                    insTGFLIV.setProperty("VLRCTB", ((BigDecimal) insTGFLIV.getProperty("VLRCTB")).subtract(insTGFLIV.asBigDecimalOrZero(fIsentasOutras)));
                    totNota = totNota.subtract(insTGFLIV.asBigDecimalOrZero(fIsentasOutras));
                    insTGFLIV.setProperty(fIsentasOutras, BigDecimal.ZERO);
                  }

                }

                // ST fields are filled only for items with an ST base.
                if (rsQueIte.getInt("BASESUBSTIT") != 0) {

                  boolean ehItemGarantidoIntegral = this.booGarantidoIntegral && rsQueIte.getDouble("CODOBSPADRAO") == this.estBib.getFCodObsGarantido();
                  // Guaranteed-integral items without the expense parameter copy the item ST
                  // fields. The base is truncated to four places.
                  if (ehItemGarantidoIntegral && !this.paramSomarSTDespesasAcessoriasAoGarantidoIntegral) {
                    insTGFLIV.setProperty("BASERETENCAO", BigDecimalUtil.truncate(rsQueIte.getBigDecimal("BASESUBSTIT"), 4));
                    insTGFLIV.setProperty("ICMSRETENCAO", rsQueIte.getBigDecimal("VLRSUBST"));
                    insTGFLIV.setProperty("BASERETENCAOSEMRED", rsQueIte.getBigDecimal("BASESUBSTSEMRED"));
                  } else {
                    ResultSet rsTGFDIN = null;
                    // The TGFDIN ST row (tax 2) is used when TGFDIN is allowed, or for
                    // guaranteed-integral items with the parameter on, provided its base and value
                    // are nonzero. Otherwise the ST values are prorated.
                    if (podeUsarTGFDIN || (ehItemGarantidoIntegral && this.paramSomarSTDespesasAcessoriasAoGarantidoIntegral)) {
                      rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2), BigDecimal.ZERO, false);
                    }

                    if ((podeUsarTGFDIN || (ehItemGarantidoIntegral && this.paramSomarSTDespesasAcessoriasAoGarantidoIntegral)) && (rsTGFDIN != null) && (rsTGFDIN.next()) && (BigDecimal.ZERO.compareTo(rsTGFDIN.getBigDecimal("BASERED")) != 0) && (BigDecimal.ZERO.compareTo(rsTGFDIN.getBigDecimal("VALOR")) != 0)) {

                      insTGFLIV.setProperty("BASERETENCAO", BigDecimalUtil.truncate(rsTGFDIN.getBigDecimal("BASERED"), 4));
                      insTGFLIV.setProperty("ICMSRETENCAO", BigDecimalUtil.getRounded(rsTGFDIN.getBigDecimal("VALOR"), 2));
                      insTGFLIV.setProperty("BASERETENCAOSEMRED", rsTGFDIN.getBigDecimal("BASE"));
                    } else {
                      insTGFLIV.setProperty("BASERETENCAO", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASESUBSTIT").doubleValue() * indBaseSubstParaCalculo, 2));
                      insTGFLIV.setProperty("ICMSRETENCAO", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2));
                      insTGFLIV.setProperty("BASERETENCAOSEMRED", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASESUBSTSEMRED").doubleValue() * indBaseSubstSemRedParaCalculo, 2));
                    }


                    JdbcUtils.closeResultSet(rsTGFDIN);
                  }
                }

                // IPI columns are filled for items with IPI only on exits, or on entries under
                // compensation: TIPIPI 1 gives base, rate and value, TIPIPI 2 makes the whole
                // value exempt, and any other type makes it other.
                if ((rsQueIte.getDouble("BASEIPI") > 0) || (rsQueIte.getDouble("VLRIPI") > 0)) {

                  if (("S".equals(rsQueNota.getString("ENTSAI"))) || compensaIpiConsiderandoOrigemProduto(params.isbooCompensaIPI())) {

                    if ("1".equals(rsQueNota.getString("TIPIPI"))) {

                      insTGFLIV.setProperty("BASEIPI", this.curBaseIpi);
                      insTGFLIV.setProperty("ALIQIPI", rsQueIte.getBigDecimal("ALIQIPI"));
                      insTGFLIV.setProperty("VLRIPI", this.curVlrIpi);

                    } else if ("2".equals(rsQueNota.getString("TIPIPI"))) {
                      insTGFLIV.setProperty("ISENTASIPI", insTGFLIV.getProperty("VLRCTB"));
                    } else {
                      insTGFLIV.setProperty("OUTRASIPI", insTGFLIV.getProperty("VLRCTB"));
                    }
                  }
                } else if (compensaIpiConsiderandoOrigemProduto(params.isbooCompensaIPI())) { //Outras e Isentas separadas

                  if (((rsQueIte.getDouble("BASEIPI") > 0) || (rsQueIte.getDouble("VLRIPI") > 0)) && "E".equals(rsQueNota.getString("ENTSAI"))) {
                    if ("2".equals(rsQueNota.getString("TIPIPI"))) { // IPI Isentas = 2
                      insTGFLIV.setProperty("ISENTASIPI", insTGFLIV.getProperty("VLRCTB"));
                    } else {
                      insTGFLIV.setProperty("OUTRASIPI", insTGFLIV.getProperty("VLRCTB"));
                    }
                  } else {
                    // Items without IPI under compensation are marked TIPIPI 2, with exempt IPI =
                    // value − prorated IPI base − prorated IPI value.
                    insTGFLIV.setProperty("TIPIPI", "2"); //IPI Isentas = 2
                    insTGFLIV.setProperty("ISENTASIPI", ((BigDecimal) insTGFLIV.getProperty("VLRCTB")).subtract(this.curBaseIpi).subtract(this.curVlrIpi));
                  }
                }

                // DIFAL, FCP and internal FCP come from the item row. resolveValoresDeST then nets
                // internal FCP ST out of ICMSRETENCAO.
                setValoresDifalFcp(insTGFLIV, rsQueIte);
                setValoresFCPInterno(insTGFLIV, rsQueIte);
                resolveValoresDeST(insTGFLIV);

                // The counter advances before saving, so the next non-separate item gets the next
                // sequence whether or not this one is saved.
                intSeq++;

                // Positions are tracked only for entries that passed the zero-value filter, so
                // adjustments never target an entry that was not written.
                if (ExecLivInstanceVO(insTGFLIV)) {
                  booGravouLivro = true;
                  if ("S".equals(rsQueIte.getString("USOPROD"))) {
                    // Largest sequence among service entries.
                    SeqServico = Math.max(SeqServico, insTGFLIV.asInt("SEQUENCIA"));
                  } else {
                    // Product entries with the largest base, other and exempt amounts, found with
                    // >=, are the targets for later differences.
                    if (((BigDecimal) insTGFLIV.getProperty("BASEICMS")).doubleValue() >= MaiorBase.doubleValue()) {
                      SeqProduto = ((BigDecimal) insTGFLIV.getProperty("SEQUENCIA")).intValue();
                      MaiorBase = insTGFLIV.asBigDecimal("BASEICMS");
                    }
                    if (((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")).doubleValue() >= curMaiorOutras.doubleValue()) {
                      SeqOutras = insTGFLIV.asInt("SEQUENCIA");
                      curMaiorOutras = insTGFLIV.asBigDecimal("OUTRASICMS");
                    }
                    if (((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).doubleValue() >= curMaiorIsentas.doubleValue()) {
                      SeqIsentas = ((BigDecimal) insTGFLIV.getProperty("SEQUENCIA")).intValue();
                      curMaiorIsentas = (BigDecimal) insTGFLIV.getProperty("ISENTASICMS");
                    }
                  }

                  // Only entries with a positive value count toward the per-entry tolerance.
                  if (insTGFLIV.asBigDecimalOrZero("VLRCTB").compareTo(BigDecimal.ZERO) > 0) {
                    qtdItensComVlrCtbMaiorQueZero++;
                  }
                }
              }
              // for each - lançamentos
            } while (rsQueIte.next());
          } else {
            // nota sem itens: avança para a próxima nota
            continue;
          }
          // The loop leaves the cursor past the last row. previous() puts it back on the last
          // item, which incluiNota reads for the 9999 entry.
          rsQueIte.previous();
          BigDecimal sequencia;

          // Differences go to the service entry when the note is priced only by services (product
          // index 0). Otherwise they go to the product entry with the largest base.
          if ((SeqServico != 0) && (indTotalServ != 0) && (indTotalParaCalculo == 0)) {
            sequencia = new BigDecimal(SeqServico);
          } else {
            sequencia = new BigDecimal(SeqProduto);
          }

          BigDecimal nunota = rsQueNota.getBigDecimal("NUNOTA");

          // The origin of the last entry built identifies the entries of this note in the queries
          // below.
          String origem = (String) insTGFLIV.getProperty("ORIGEM");

          // Appends the note's total rate difference to the observation of sequence 1.
          if (this.booTemDifICMS) {
            gravarTotalDiferencaICMS(origem, nunota.intValue());
          }

          this.iteBase2 = BigDecimal.ZERO;

          this.iteICMS2 = BigDecimal.ZERO;

          BigDecimal difBase;
          BigDecimal difICMS;

          // Base and ICMS differences count only when some entry had a base and the note is not
          // exempt or other. Otherwise the totals are set to the header so no base difference
          // remains.
          if ((MaiorBase.compareTo(BigDecimal.ZERO) != 0) && (!"2".equals(rsQueNota.getString("TIPICMS"))) && (!"3".equals(rsQueNota.getString("TIPICMS")))) {

            difBase = BigDecimalUtil.getRounded(totBase.subtract(rsQueNota.getBigDecimal("BASEICMS")), 2);

            difICMS = BigDecimalUtil.getRounded(totICMS.subtract(rsQueNota.getBigDecimal("VLRICMS")), 2);
          } else {

            totBase = rsQueNota.getBigDecimal("BASEICMS");
            totICMS = rsQueNota.getBigDecimal("VLRICMS");

            difBase = BigDecimal.ZERO;

            difICMS = BigDecimal.ZERO;
          }

          // Positive when entries exceed the target. For example, 1000.03 − 1000.00 = 0.03.
          BigDecimal difTot = BigDecimalUtil.getRounded((totNota.doubleValue()) - curVlrNota.doubleValue(), 2);

          // Tolerances are reset for every note before any widening.
          this.maxDifVlrCtbPermitido = this.maxDifVlrCtbPadrao;
          this.maxDifBaseIcmsPermitido = this.maxDifBaseIcmsPadrao;
          this.maxDifVlrIcmsPermitido = this.maxDifVlrIcmsPadrao;

          // The value tolerance widens by 1.00 when an item value came from TGFDIN. For a purchase
          // XML model 55 note with no ICMS, IPI or ST base but with accessory expenses and an
          // index other than 1, it becomes 0.005 per entry with value instead; six entries give
          // 0.03.
          if (calculouValorContabilItem) {
            this.maxDifVlrCtbPermitido = this.maxDifVlrCtbPermitido.add(BigDecimal.ONE);
          } else if ((indTotalParaCalculo != 1) && (difTot.abs().compareTo(BigDecimal.ZERO) > 0) && (difTot.abs().compareTo(this.maxDifVlrCtbPermitido) > 0) && (qtdItensComVlrCtbMaiorQueZero > 0) && ("C".equals(rsQueNota.getString("TIPMOV"))) && (rsQueNota.getInt("CODMODDOC") == 55) && ("T".equals(rsQueNota.getString("TOPNFE"))) && (rsQueNota.getBigDecimal("VLRNOTA").compareTo(BigDecimal.ZERO) > 0) && (rsQueNota.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0) && (rsQueNota.getBigDecimal("BASEIPI").compareTo(BigDecimal.ZERO) == 0) && (rsQueNota.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) == 0) && (("S".equals(rsQueNota.getString("TIPFRETE")) && rsQueNota.getBigDecimal("VLRFRETE").compareTo(BigDecimal.ZERO) > 0) || (rsQueNota.getBigDecimal("VLRDESTAQUE").compareTo(BigDecimal.ZERO) > 0) || ("S".equals(rsQueNota.getString("TIPIPIEMB")) && rsQueNota.getBigDecimal("VLREMB").compareTo(BigDecimal.ZERO) > 0) || (rsQueNota.getBigDecimal("VLRSEG").compareTo(BigDecimal.ZERO) > 0) || (rsQueNota.getBigDecimal("VLRJURO").compareTo(BigDecimal.ZERO) > 0))) {

            // tolerância de 0,005 por lançamento com valor contábil
            this.maxDifVlrCtbPermitido = BigDecimalUtil.getRounded(qtdItensComVlrCtbMaiorQueZero * 0.005, 2);
          }

          DynamicVO queLiv2VO;
          String msgErro;
          // Set when the value difference must go through exempt or other, on a product entry
          // fully covered by its base.
          boolean booAjustarOutrasIsentas = false;
          queLiv2VO = null;
          // Saver for the adjusted entries. Each update runs right after its changes.
          EntitySaver livSaver = EntitySaver.build(livDAO);

          // The target entry is adjusted only when at least one difference is nonzero and within
          // its tolerance. Larger differences go to the 9999 entry below.
          if ((BigDecimalUtil.getRounded(difBase, 2).abs().doubleValue() > 0) && (BigDecimalUtil.getRounded(difBase, 2).abs().doubleValue() <= BigDecimalUtil.getRounded(this.maxDifBaseIcmsPermitido, 2).doubleValue())
                  || ((BigDecimalUtil.getRounded(difTot, 2).abs().doubleValue() > 0) && (BigDecimalUtil.getRounded(difTot, 2).abs().doubleValue() <= BigDecimalUtil.getRounded(this.maxDifVlrCtbPermitido, 2).doubleValue()))
                  || ((BigDecimalUtil.getRounded(difICMS, 2).abs().doubleValue() > 0) && (BigDecimalUtil.getRounded(difICMS, 2).abs().doubleValue() <= BigDecimalUtil.getRounded(this.maxDifVlrIcmsPermitido, 2).doubleValue()))) {

            EntityQuery eq = EntityQuery.build(livDAO);
            // Locks and loads the target entry by note, sequence and origin.
            queLiv2VO = eq.forUpdate().where("NUNOTA = ? AND SEQUENCIA = ? AND ORIGEM = ?").param(nunota).param(sequencia).param(origem).maxResults(1).result();
            if (queLiv2VO == null) {
              msgErro = "Nota com número único : " + nunota.toString() + " Tip.Movto: " + rsQueNota.getString("TIPMOV") + ", não gerou registro no livro. Deve estar errada.";
              // With the parameter on, the note is reported and the rest of its processing is
              // skipped.
              if (paramPermiteGerarComNotaErradaNoPeriodo) {
                this.lisMSG.add(msgErro);
                continue;
              } else {
                throw new Exception(msgErro);
              }
            }

            // The base difference is taken from the base and added to exempt or other when that
            // column stays positive. For example, a base of 600.02 with a difference of 0.02 gives
            // 600.00, and exempt 400.00 becomes 400.02.
            if ((difBase.abs().compareTo(BigDecimal.ZERO) > 0) && (difBase.abs().compareTo(this.maxDifBaseIcmsPermitido) <= 0)) {
              queLiv2VO.setProperty("BASEICMS", queLiv2VO.asBigDecimal("BASEICMS").subtract(difBase));
              totBase = rsQueNota.getBigDecimal("BASEICMS");
              if ((queLiv2VO.asBigDecimalOrZero("ISENTASICMS").compareTo(BigDecimal.ZERO) > 0) && ((queLiv2VO.asBigDecimalOrZero("ISENTASICMS").add(difBase).compareTo(BigDecimal.ZERO) > 0))) {
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("ISENTASICMS").add(difBase));
              } else if ((queLiv2VO.asBigDecimalOrZero("OUTRASICMS").compareTo(BigDecimal.ZERO) > 0) && ((queLiv2VO.asBigDecimalOrZero("OUTRASICMS").add(difBase).compareTo(BigDecimal.ZERO) > 0))) {
                queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("OUTRASICMS").add(difBase));
              }
            }
            // The value difference goes where the value is mirrored: other or exempt when either
            // equals the value. Otherwise it is subtracted from the value, and a column equal to
            // the difference is zeroed.
            if ((difTot.abs().compareTo(BigDecimal.ZERO) > 0) && (difTot.abs().compareTo(this.maxDifVlrCtbPermitido) <= 0)) {

              // Kept to find IPI columns that mirrored the old value.
              BigDecimal curVlrCtbAnterior = queLiv2VO.asBigDecimal("VLRCTB");
              if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("VLRCTB")).compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS"))) == 0)) {
                queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
                queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("VLRCTB"));

              } else if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("VLRCTB")).compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS"))) == 0)) {
                queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("VLRCTB"));

              } else if ((queLiv2VO.asBigDecimal("SEQUENCIA").intValue() == SeqProduto) && ((difBase.abs().compareTo(BigDecimal.ZERO) == 0)) && ((queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) > 0)) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("BASEICMS")).compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("VLRCTB"))) == 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS")).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS")).compareTo(BigDecimal.ZERO) == 0)) {

                // o ajuste do valor contábil é feito adiante, nas outras/isentas
                booAjustarOutrasIsentas = true;

              } else {
                queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
                if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS")).compareTo(BigDecimal.ZERO) > 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS")).subtract(difTot).compareTo(BigDecimal.ZERO) == 0)) {
                  queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("ISENTASICMS").subtract(difTot));

                } else if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS")).compareTo(BigDecimal.ZERO) > 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS")).subtract(difTot).compareTo(BigDecimal.ZERO) == 0)) {
                  queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("OUTRASICMS").subtract(difTot));

                }
              }

              // IPI exempt or other columns that equalled the old value follow the new value, and
              // the total is then treated as matching the target.
              if (!booAjustarOutrasIsentas) {
                if (curVlrCtbAnterior.compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASIPI"))) == 0) {
                  queLiv2VO.setProperty("OUTRASIPI", curVlrCtbAnterior.subtract(difTot));
                } else if (curVlrCtbAnterior.compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASIPI"))) == 0) {
                  queLiv2VO.setProperty("ISENTASIPI", curVlrCtbAnterior.subtract(difTot));
                }
                totNota = new BigDecimal(curVlrNota.doubleValue());
              }
            }
            // The ICMS difference is taken from the entry's ICMS, and the running total is set to
            // the header.
            if ((difICMS.abs().compareTo(BigDecimal.ZERO) > 0) && (difICMS.abs().compareTo(this.maxDifVlrIcmsPermitido) <= 0)) {
              queLiv2VO.setProperty("VLRICMS", queLiv2VO.asBigDecimal("VLRICMS").subtract(difICMS));
              totICMS = rsQueNota.getBigDecimal("VLRICMS");
            }
            livSaver.update(queLiv2VO);
          }

          // With no exempt or other anywhere in the note, the product entry's value drops by the
          // difference, and so does its base unless that base came from TGFDIN. Otherwise the
          // entry with the largest other (or exempt) amount absorbs it.
          if (booAjustarOutrasIsentas) {

            if ((BigDecimalUtil.getRounded(curMaiorOutras, 2).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getRounded(curMaiorIsentas, 2).compareTo(BigDecimal.ZERO) == 0)) {
              if (!usouBaseIcmsDaTGFDIN) {
                queLiv2VO.setProperty("BASEICMS", queLiv2VO.asBigDecimal("BASEICMS").subtract(difTot));
              }
              queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));

              livSaver.update(queLiv2VO);

              totNota = BigDecimal.valueOf(curVlrNota.doubleValue());

            } else {

              // Other takes priority over exempt when both exist.
              if (curMaiorOutras.compareTo(BigDecimal.ZERO) > 0) {
                sequencia = new BigDecimal(SeqOutras);
              } else {
                sequencia = new BigDecimal(SeqIsentas);
              }
              EntityQuery eq = EntityQuery.build(livDAO);
              queLiv2VO = eq
                      .forUpdate()
                      .where("NUNOTA = ? AND SEQUENCIA = ? AND ORIGEM = ?")
                      .param(nunota)
                      .param(sequencia)
                      .param(origem)
                      .maxResults(1)
                      .result();
              if (queLiv2VO == null) {
                msgErro = "Nota com número único : " + nunota.toString() + " Tip.Movto: " + rsQueNota.getString("TIPMOV") + ", não gerou registro no livro. Deve estar errada.";

                if (paramPermiteGerarComNotaErradaNoPeriodo) {
                  this.lisMSG.add(msgErro);
                  continue;
                } else {
                  throw new Exception(msgErro);
                }
              }

              // IPI columns that mirror the value are reduced together with it.
              if ((queLiv2VO.asBigDecimal("VLRCTB").compareTo(queLiv2VO.asBigDecimal("OUTRASIPI")) == 0)) {
                queLiv2VO.setProperty("OUTRASIPI", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
              } else if ((queLiv2VO.asBigDecimal("VLRCTB").compareTo(queLiv2VO.asBigDecimal("ISENTASIPI")) == 0)) {
                queLiv2VO.setProperty("ISENTASIPI", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
              }

              queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));

              // A column on an entry without a base is reset to the new value. With a base, only
              // the difference is subtracted.
              if (curMaiorOutras.compareTo(BigDecimal.ZERO) > 0) {
                if ((queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0)) {
                  queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("VLRCTB"));
                } else {
                  queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("OUTRASICMS").subtract(difTot));

                }
              } else if ((queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0)) {
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("VLRCTB"));
              } else {
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("ISENTASICMS").subtract(difTot));
              }

              livSaver.update(queLiv2VO);
              // The sequence returns to the product entry for the difference step below.
              sequencia = BigDecimal.valueOf(SeqProduto);

              totNota = BigDecimal.valueOf(curVlrNota.doubleValue());
            }
          }

          // INCLUI ITEM COM DIFERENÇA DE VALOR.
          totNota = BigDecimalUtil.getRounded(totNota, 2);

          // DESDE QUE NÃO SEJA ITEM SEM CONTABILIZAR VALOR DO TOTAL DA NOTA
          if (!("N".equals(rsQueNota.getString("VALTOTNOTAGERLIV"))) && (BigDecimalUtil.getRounded(totBase, 2).compareTo(BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("BASEICMS"), 2)) != 0 || (BigDecimalUtil.getRounded(totNota, 2).compareTo(BigDecimalUtil.getRounded(new BigDecimal(curVlrNota.doubleValue()), 2)) != 0))) {

            // A base or value that still differs, on a TOP that adds the note total, is handled by
            // adjusting this entry for small total discounts or by writing the 9999 difference
            // entry.
            EntityQuery eq = EntityQuery.build(livDAO);
            queLiv2VO = eq.forUpdate().where("NUNOTA = ? AND SEQUENCIA = ? AND ORIGEM = ?").param(nunota).param(sequencia).param(origem).maxResults(1).result();
            if (queLiv2VO == null) {
              msgErro = "Nota com número único : " + nunota.toString() + " Tip.Movto: " + rsQueNota.getString("TIPMOV") + ", não gerou registro no livro. Deve estar errada.";
              if (paramPermiteGerarComNotaErradaNoPeriodo) {
                this.lisMSG.add(msgErro);
                continue;
              } else {
                throw new Exception(msgErro);
              }
            }

            if (rsQueNota.getDouble("VLRDESCTOT") > 0 && rsQueNota.getDouble("VLRDESCTOT") < 0.09) {
              // desconto pequeno: abate do próprio lançamento em vez de gerar o lançamento de diferença
              queLiv2VO.setProperty("BASEICMS", queLiv2VO.asBigDecimal("BASEICMS").subtract((rsQueNota.getBigDecimal("VLRDESCTOT"))));

              // ICMS is reduced by the header ICMS minus the running total only while the base
              // stays positive.
              if (queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) > 0) {
                queLiv2VO.setProperty("VLRICMS", queLiv2VO.asBigDecimal("VLRICMS").subtract(rsQueNota.getBigDecimal("VLRICMS").subtract(totICMS)));
              }

              queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(rsQueNota.getBigDecimal("VLRDESCTOT")));

              livSaver.update(queLiv2VO);

            } else {

              // Difference entry with base = header base − running base, value = target − running
              // total and exempt = value − base. For example, 1000.00 − 999.50 = 0.50 base,
              // 1000.00 − 998.80 = 1.20 value and 0.70 exempt.
              this.intSeq = 9999;

              insTGFLIV = incluiNota();

              if (insTGFLIV != null) {

                insTGFLIV.setProperty("BASEICMS", rsQueNota.getBigDecimal("BASEICMS").subtract(totBase));

                if (insTGFLIV.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) > 0) {

                  insTGFLIV.setProperty("VLRICMS", rsQueNota.getBigDecimal("VLRICMS").subtract(totICMS));

                  // The int argument of BigDecimal.divide is a rounding mode (2 is ROUND_CEILING),
                  // and the quotient keeps the ICMS value's scale. For example, 0.09 / 0.50 =
                  // 0.18, giving a rate of 18.
                  insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded((((BigDecimal) insTGFLIV.getProperty("VLRICMS")).divide((BigDecimal) insTGFLIV.getProperty("BASEICMS"), 2)).multiply(BigDecimal.valueOf(100)), 0));
                }

                insTGFLIV.setProperty("VLRCTB", new BigDecimal(curVlrNota.doubleValue() - (totNota.doubleValue())));
                insTGFLIV.setProperty("ISENTASICMS", ((BigDecimal) insTGFLIV.getProperty("VLRCTB")).subtract((BigDecimal) insTGFLIV.getProperty("BASEICMS")));

                // Sequence 9999 entries increase cont9999 inside ExecLivInstanceVO.
                if (ExecLivInstanceVO(insTGFLIV)) {
                  booGravouLivro = true;
                }
              }
            }
          }
          // Notes are counted only when some entry was written. Transfers and other notes are
          // counted separately.
          if (booGravouLivro) {
            if (!isGerarEnquadroArt227) {
              // Set once any written note's partner is marked for Art. 227, which later triggers
              // ajusteAutomaticoIpi.
              isGerarEnquadroArt227 = "S".equals(rsQueNota.getString("ENQART227"));
            }
            if ("T".equals(rsQueNota.getString("TIPMOV"))) {
              intContTransf++;
            } else {
              intCont++;
            }
          }

        } finally {
          // Runs for every `continue` above too, so each note's item cursor is closed before the
          // next note.
          JdbcUtils.closeResultSet(rsQueIte);
          rsQueIte = null;
        }
      }

      //Verifica se não é data e sim uma nota especifica
      if (!booGerarDiario || BigDecimal.ZERO.compareTo(params.getNunota()) != 0) {
        // A single-note run, or one not done day by day, finishes after the first pass.
        break;
      }

      // Moves to the next day at midnight.
      dat_Ini = new Timestamp(TimeUtils.clearTime(TimeUtils.add(dat_Ini.getTime(), 1, Calendar.DATE)));

    }

    // The summary counts notes written outside transfers and complements.
    this.lisMSG.add("\n" + (String.format("%d nota(s) gerada(s).", intCont)));

    if (intContTransf > 0) {
      this.lisMSG.add("\n" + (String.format("%d nota(s) de transferência(s) gerada(s).", intContTransf)));
    }
    if (intContCompl > 0) {
      this.lisMSG.add("\n" + (String.format("%d nota(s) de complemento gerada(s).", intContCompl)));
    }

    // Difference entries are reported with a hint to find their notes.
    if (cont9999 != 0) {
      this.lisMSG.add("\n" + cont9999
              + " lançamentos com diferença no fechamento dos valores." + "\n"
              + "Use o filtro \"Notas com diferença na geração do Livro\" da seleção das Centrais para verificar e corrigir as notas de origem.");
    }

    MonitorLiv.getCurrentJobInfo().setTotalNotas(BigDecimal.valueOf(intCont));


    // Entries that appear as observations in the exit book are generated only when requested,
    // after all notes.
    if (params.isbooGeraObsSaida()) {
      MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
      gerarNotasObsSaidas(params);
    }

    // Art. 227 adjustments run when the last note processed was in separate mode and any written
    // note's partner had the flag.
    if (this.booGravarSeparado && isGerarEnquadroArt227) {

      ajusteAutomaticoIpi(params);

    }

    // Elapsed time since the start of this method.
    lisMSG.add(formatTempoExecucao(tempoInicio));

  }

  /**
   * Loads the product origins for IPI compensation only when compensation is on. Each
   * comma-separated value is trimmed, so "0, 2" gives "0" and "2".
   */
  private void montaListaOrigensProdutoCompensarIPI() throws Exception {
    if (fBooCompensaIPI) {
      String origensProduto = MGECoreParameter.getParameterAsString("origens.produto.para.compensar.ipi.livro.fiscal");
      if (StringUtils.isNotEmpty(origensProduto)) {
        String[] listaOrigens = origensProduto.split(",");
        for (String origemProd : listaOrigens) {
          origProdCompensaIPI.add(StringUtils.trim(origemProd));
        }
      }
    }
  }

  /**
   * In separate mode with an origin list and an open item, compensation applies only when it was
   * requested and the item's ORIGPROD is in the list. For example, a list of 0,2 and an item of
   * origin 1 gives false. In other cases the flag passes through unchanged.
   */
  private boolean compensaIpiConsiderandoOrigemProduto(boolean compensaIpi) throws Exception {
    if (booGravarSeparado && origProdCompensaIPI != null && !origProdCompensaIPI.isEmpty() && rsQueIte != null) {
      if (compensaIpi && origProdCompensaIPI.contains(StringUtils.trim(rsQueIte.getString("ORIGPROD")))) {
        return Boolean.TRUE;
      } else {
        return Boolean.FALSE;
      }
    } else {
      return compensaIpi;
    }
  }

  /**
   * Counts rows from the current one onward, assuming the cursor already stands on the first row.
   * It returns at least 1 even when no row exists. first() puts the cursor back on the first row.
   */
  private int count_ite_produtos_nota(ResultSet rsitens) throws Exception {
    int count = 1;
    while (rsitens.next())
      count++;
    rsitens.first();
    return count;
  }


  /**
   * Caches by note whether the kit query returns any row.
   */
  private boolean temKit(BigDecimal nunota) throws Exception {
    Boolean result = cacheNotaTemKit.get(nunota);
    if (result != null)
      return result;

    ResultSet rsTemKit = null;

    try {
      queTemKit.setNamedParameter("NUNOTA", nunota);
      rsTemKit = queTemKit.executeQuery();
      result = rsTemKit.next();
      cacheNotaTemKit.put(nunota, result);
    } finally {
      JdbcUtils.closeResultSet(rsTemKit);
    }
    return result;
  }


  /**
   * A stored procedure writes the observation entries for the period (end date plus one day), the
   * companies and the note, and returns its count as output parameter 6.
   */
  private void gerarNotasObsSaidas(LivGerSPBean params) throws Exception {
    long intCont = 0;
    CallableStatement stpGerLivObsSaidas = null;
    try {
      stpGerLivObsSaidas = jdbc.getConnection().prepareCall("{ call Stp_Gerar_Livro_Obs_Saidas(?,?,?,?,?,?) }");
      stpGerLivObsSaidas.setDate(1, new Date(params.getData_inicio().getTime()));
      stpGerLivObsSaidas.setDate(2, new Date(XBase.addDayDateTime(params.getData_final(), 1).getTime()));
      stpGerLivObsSaidas.setBigDecimal(3, params.getCod_empresa());
      stpGerLivObsSaidas.setBigDecimal(4, params.getCod_empresa_dest());
      stpGerLivObsSaidas.setBigDecimal(5, params.getNunota());
      stpGerLivObsSaidas.registerOutParameter(6, Types.INTEGER);
      stpGerLivObsSaidas.execute();
      intCont = stpGerLivObsSaidas.getInt(6);
    } finally {
      PersistenceHelper.releaseResources(stpGerLivObsSaidas);
    }

    if (intCont > 0) {
      this.lisMSG.add(String.format("\n%d nota(s) do livro de entradas, gerada(s) na observa\u00e7\u00e3o do livro de sa\u00eddas. ", intCont));
    }
  }

  /**
   * Saves an entry unless it is all zeros or belongs to the exit side of a listed transfer TOP.
   * Before saving it may append DESCROPER to the observation, clamps negative amounts of
   * complement entries, counts 9999 entries, and then runs TARE/REAICMS for entry-origin records.
   * It returns false when the entry was skipped.
   */
  private boolean ExecLivInstanceVO(DynamicVO vo) throws Exception {//NOSONAR
    long codCFO = Long.parseLong(vo.getProperty("CODCFO").toString());
    vo.setProperty("CODCFO", BigDecimal.valueOf(codCFO));

    boolean result = false;

    // Entries with all values zeroed (outside the listed CFOPs) and transfers of the listed TOPs are skipped
    if (!(!"A".equals(rsQueNota.getString("STATUSNFE")) &&
            !"A".equals(rsQueNota.getString("STATUSCTE")) &&
            vo.asDouble("BASEICMS") == 0 &&
            vo.asDouble("VLRICMS") == 0 &&
            vo.asDouble("VLRIPI") == 0 &&
            vo.asDouble("VLRCTB") == 0 &&
            vo.asDouble("ISENTASICMS") == 0 &&
            vo.asDouble("OUTRASICMS") == 0 &&
            codCFO != 1302 &&
            codCFO != 1303 &&
            codCFO != 1409 &&
            codCFO != 1601 &&
            codCFO != 1602 &&
            codCFO != 1603 &&
            codCFO != 1604 &&
            codCFO != 1910 &&
            codCFO != 1949 &&
            codCFO != 2302 &&
            codCFO != 2303 &&
            codCFO != 2409 &&
            codCFO != 2910 &&
            codCFO != 2949 &&
            codCFO != 5409 &&
            codCFO != 5601 &&
            codCFO != 5602 &&
            codCFO != 5603 &&
            codCFO != 5910 &&
            codCFO != 5949 &&
            codCFO != 6910 &&
            codCFO != 6949 &&
            codCFO != 6409 &&
            !("S".equals(rsQueNota.getString("COMPLEMENTO")) && ("E".equals(rsQueNota.getString("ATUALEST")) || "B".equals(rsQueNota.getString("ATUALEST"))))) &&
            !(
                    ("T".equals(rsQueNota.getString("TIPMOV")) && "S".equals(vo.asString("ENTSAI"))) &&
                            lisTOPTRATAPLIVENT.contains(rsQueNota.getString("CODTIPOPER"))
            )
    ) {
      // Entry-origin records of the listed CFOPs get the operation description appended to the
      // observation, separated by "; " when text already exists.
      if ("E".equals(vo.getProperty("ORIGEM")) &&
              !booJC &&
              (
                      codCFO == 1601 ||
                              codCFO == 1602 ||
                              codCFO == 1603 ||
                              codCFO == 1604 ||
                              codCFO == 5601 ||
                              codCFO == 5602 ||
                              codCFO == 5603 ||
                              codCFO == 1949 ||
                              codCFO == 2949 ||
                              codCFO == 5949 ||
                              codCFO == 6949 ||
                              codCFO == 199 ||
                              codCFO == 299 ||
                              codCFO == 599 ||
                              codCFO == 699
              )
      ) {
        vo.setProperty("OBSERVACAO", vo.asString("OBSERVACAO") + (vo.asString("OBSERVACAO").trim().length() == 0 ? "" : "; ") + rsQueNota.getString("DESCROPER"));
      }

      // Complement-origin (A) entries never keep negative exempt or other amounts.
      if ("A".equals(vo.asString("ORIGEM"))) {
        if (vo.asDouble("ISENTASICMS") < 0)
          vo.setProperty("ISENTASICMS", BigDecimal.ZERO);
        if (vo.asDouble("OUTRASICMS") < 0)
          vo.setProperty("OUTRASICMS", BigDecimal.ZERO);
      }

      // Counted before saving, so a 9999 entry that fails with a duplicate key still counts.
      if (((BigDecimal) vo.getProperty("SEQUENCIA")).intValue() == 9999) {
        this.cont9999++;
      }

      // A failure whose message contains "PK_" is treated as an entry that already exists. It is
      // ignored, and the method still returns true.
      try {
        result = this.queLivPostInstanceVO(vo);
      } catch (Exception e) {//NOSONAR
        //Essa PK ja foi inserida
        if (e.getMessage() == null || !e.getMessage().contains("PK_"))
          throw e;
      }

      //Inicio gerar tare para notas de entrada
      if ("E".equals(vo.getProperty("ORIGEM"))) {
        // TARE and REAICMS run for entry-origin records when the company uses TARE and the minimum
        // is positive, or always under IN673.
        DynamicVO empVO = this.getEmpresaVO(rsQueNota.getBigDecimal("CODEMP"));
        boolean booTemTare = !this.booIN673 && "S".equals(empVO.asString("RECMINTARE")) && this.dobRECMINTARE.compareTo(BigDecimal.ZERO) > 0;
        if (booTemTare || this.booIN673) {
          Double ind = 0.;
          if ("S".equals(rsQueIte.getString("USOPROD"))) {
            ind = indTotalServ;
          } else {
            ind = indTotalParaCalculo;
          }

          // "DF-GO".indexOf accepts UFORIGEM "DF" or "GO" for both directions.
          if (
                  (
                          "S".equals(vo.getProperty("ENTSAI")) &&
                                  "DF-GO".indexOf((String) vo.getProperty("UFORIGEM")) > -1
                  )
                          ||
                          (
                                  "E".equals(vo.getProperty("ENTSAI")) &&
                                          "DF-GO".indexOf((String) vo.getProperty("UFORIGEM")) > -1
                          )
          ) {
            dmTare.gerarTare(vo, rsQueIte, ind, indBaseICMSParaCalculo, indVlrICMSParaCalculo,
                    indBaseSubstParaCalculo, indVlrSubstParaCalculo, booGravarSeparado);
          }
          // REAICMS applies to DF exits or DF-destination entries of companies with TEMREAICMS,
          // when the parameter is on.
          if (booTemREAICMS && "S".equals(empVO.asString("TEMREAICMS")) &&
                  (
                          ("DF".equals(vo.getProperty("UFORIGEM")) && "S".equals(vo.getProperty("ENTSAI"))) ||
                                  ("DF".equals(vo.getProperty("UFDESTINO")) && "E".equals(vo.getProperty("ENTSAI")))
                  )
          ) {
            dmTare.gerarREAICMS(vo);
          }
        }
      }
      //Final gerar tare para notas de entrada

      result = true;
    }

    return result;
  }

  /**
   * Reads the note's total DIFICMS for the origin. When it is nonzero, the text is appended to the
   * sequence 1 entry's observation, for example "Diferença ICMS: 12.34". The text is added only
   * when the description is not already there, so reruns do not repeat it.
   */
  private void gravarTotalDiferencaICMS(String origem, int nuNota) throws Exception {
    ResultSet rsQueTotalDifIcms = null;
    try {
      queTotalDifIcms.setNamedParameter("NUNOTA", new BigDecimal(nuNota));
      queTotalDifIcms.setNamedParameter("ORIGEM", origem);
      rsQueTotalDifIcms = queTotalDifIcms.executeQuery();
      if (rsQueTotalDifIcms != null) {
        rsQueTotalDifIcms.next();
        if (rsQueTotalDifIcms.getDouble("DIFICMS") != 0) {
          EntitySaver livSaver = EntitySaver.build(livDAO);
          EntityQuery eq = EntityQuery.build(livDAO);
          DynamicVO livVO = eq.forUpdate().where("NUNOTA = ? AND ORIGEM = ? AND SEQUENCIA = 1").param(nuNota).param(origem).maxResults(1).result();

          if (livVO != null && !StringUtils.getNullAsEmpty(livVO.asString("OBSERVACAO")).contains(strDifICMS)) {
            livVO.setProperty("OBSERVACAO", StringUtils.getNullAsEmpty(livVO.asString("OBSERVACAO")) + " " + StringUtils.getNullAsEmpty(strDifICMS) + " " + StringUtils.formatNumeric("0.00", rsQueTotalDifIcms.getBigDecimal("DIFICMS")));
            livSaver.update(livVO);
          }
        }
      }
    } finally {
      JdbcUtils.closeResultSet(rsQueTotalDifIcms);
    }
  }

  /**
   * Puts the rest of the value in one column: 'I' means exempt and any other code means other. The
   * rest is the value minus what the other column already holds. For example, 1000.00 with 50.00
   * of other gives 950.00 exempt.
   */
  private void tudoIsentasOutras(BigDecimal valor, String tipo, DynamicVO vo) {
    if ("I".equals(tipo)) {
      vo.setProperty("TIPICMS", "2");
      vo.setProperty("ISENTASICMS", valor.subtract(vo.asBigDecimal("OUTRASICMS")));
    } else {
      vo.setProperty("TIPICMS", "3");
      vo.setProperty("OUTRASICMS", valor.subtract(vo.asBigDecimal("ISENTASICMS")));
    }
  }

	/**
	 * Builds a new entry VO from rsQueNota and, when present, rsQueIte. It sets origin, sequence,
	 * dates, partner, UFs, CFOP, document type and keys. The CFOP must exist in the CFOP table or
	 * it throws. find_CFO leaves currentFiscalOperacaoVO on that CFOP, and empresaVO is switched
	 * to the entry's company.
	 */
	private DynamicVO incluiNota() throws Exception {
		String UFParDest = "";
		String strFora = "";

		// Complement notes use origin 'A'. In separate mode an entry of a transfer that updates
		// both books negates intSeq itself, so the following entries continue with negative
		// numbers.
		if(!"N".equals(rsQueNota.getString("COMPLEMENTO"))) {
			paramsTGFLIV.setORIGEM("A");
			if (ehTransfAmbasEntrada() && booGravarSeparado) {
				intSeq *= -1;
				paramsTGFLIV.setSEQUENCIA(new BigDecimal(intSeq));
			}
		} else if (TipoCTe.COMPLEMENTAR.getTipo().equals(rsQueNota.getString("TIPOCTE"))) {
			paramsTGFLIV.setORIGEM("A");
		}
		else {
			// Ordinary notes use origin 'E'; complementary CT-e also uses 'A'.
			paramsTGFLIV.setORIGEM("E");
		}

		paramsTGFLIV.setNUNOTA(rsQueNota.getBigDecimal("NUNOTA"));

		paramsTGFLIV.setEMPRESA(rsQueNota.getBigDecimal("CODEMP"));
		// In non-separate mode only the stored sequence is negated and intSeq keeps its sign.
		if (ehTransfAmbasEntrada() && !booGravarSeparado) {
			paramsTGFLIV.setSEQUENCIA(new BigDecimal(intSeq * (-1)));
		} else {
			paramsTGFLIV.setSEQUENCIA(new BigDecimal(intSeq));
		}

		// Origin and sequence must be in paramsTGFLIV before this call.
		DynamicVO resultVO = queLivNewInstanceVO();

		//Deve ser considerada a Data entrada/saída no campo DTFILT
		if ("E".equals(rsQueNota.getString("ENTSAI"))) {
			// Entries filter by entry/exit date and fall back to negotiation date. Exits always
			// use the negotiation date.
			if (null == rsQueNota.getTimestamp("DTENTSAI")) {
				resultVO.setProperty("DTFILT", rsQueNota.getTimestamp("DTNEG"));
			} else {
				resultVO.setProperty("DTFILT", rsQueNota.getTimestamp("DTENTSAI"));
			}
		} else {
			resultVO.setProperty("DTFILT", rsQueNota.getTimestamp("DTNEG"));
		}

		// An origin 'D' record gets a negated NUNOTA and a return observation.
		if ("D".equals(resultVO.asString("ORIGEM"))) {
			resultVO.setProperty("NUNOTA", rsQueNota.getBigDecimal("NUNOTA").multiply(new BigDecimal(-1)));
			resultVO.setProperty("OBSERVACAO", "NF DE DEVOLUÇÃO");

		} else {
			resultVO.setProperty("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
		}

		resultVO.setProperty("SEQUENCIA", paramsTGFLIV.getSEQUENCIA());
		resultVO.setProperty("CODEMP",	rsQueNota.getBigDecimal("CODEMP"));
		resultVO.setProperty("NUMNOTA",	rsQueNota.getBigDecimal("NUMNOTA"));
		// Series normalized the same way as in the cancellation checks.
		resultVO.setProperty("SERIENOTA",	getSerieNota(rsQueNota.getString("SERIENOTA")));

		// Delivery contact and UF are set only when the note has nonzero codes.
		if(rsQueNota.getInt("CODCONTATOENTREGA") != 0){			
			resultVO.setProperty("CODCONTATOENTREGA",	rsQueNota.getBigDecimal("CODCONTATOENTREGA"));
		}

		if(rsQueNota.getInt("CODUFENTREGA") != 0){			
			resultVO.setProperty("UFENTREGA", getUF(rsQueNota.getBigDecimal("CODUFENTREGA")).getUF());
		}

		resultVO.setProperty("DTDOC", rsQueNota.getTimestamp("DTNEG"));
		// Movement date for entries: DTENTSAIINFO if present, else DTENTSAI, else DTFATUR, else
		// DTMOV, with the time cleared. Other entries use DTNEG.
		if ("E".equals(rsQueNota.getString("ENTSAI"))) {
			if (null == rsQueNota.getTimestamp("DTENTSAI")) {
				if (null == rsQueNota.getTimestamp("DTFATUR")) {
					resultVO.setProperty("DHMOV", TimeUtils.clearTime(rsQueNota.getTimestamp("DTMOV")));
				} else {
					resultVO.setProperty("DHMOV", TimeUtils.clearTime(rsQueNota.getTimestamp("DTFATUR")));
				}
			} else {
				resultVO.setProperty("DHMOV", TimeUtils.clearTime(rsQueNota.getTimestamp("DTENTSAI")));
			}

			// An informed entry/exit date also goes to DTENTSAIINFO, which later marks the
			// observation as extemporaneous.
			if (null != rsQueNota.getTimestamp("DTENTSAIINFO")) {
				Timestamp dtEntSaiInfo = TimeUtils.clearTime(rsQueNota.getTimestamp("DTENTSAIINFO"));
				resultVO.setProperty("DHMOV", dtEntSaiInfo);
				resultVO.setProperty("DTENTSAIINFO", dtEntSaiInfo);
			}
		}
		if (resultVO.getProperty("DHMOV") == null) {
			resultVO.setProperty("DHMOV", rsQueNota.getTimestamp("DTNEG"));
		}
		
		resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODPARC"));
		resultVO.setProperty("ENTSAI",	rsQueNota.getString("ENTSAI"));

		// Transfers choose partner and UFs differently from sales and purchases.
		if ("T".equals(rsQueNota.getString("TIPMOV"))) {
			// Transferência para o parceiro destino
			if (booTransfParceiro && !"A".equals(rsQueNota.getString("ATUALLIVFIS"))
					&& rsQueNota.getInt("CODPARCDEST") > 0) {
				// The destination partner replaces the partner. Its UF becomes "EX" when its
				// country differs from the company's, and ATUALLIVFIS 'S' writes company →
				// partner, any other value the reverse.
				resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODPARCDEST"));

                DynamicVO vo = findUnidadeFederativa(rsQueNota.getBigDecimal("CODPARCDEST"));
				if(codPaisEmp.compareTo(vo == null ? BigDecimal.ZERO : vo.asBigDecimal("CODPAIS")) != 0){
					UFParDest = "EX";
				}
				else{
					UFParDest = vo == null ? "" : vo.asString("UF");
				}
				
				if ("S".equals(rsQueNota.getString("ATUALLIVFIS"))) {
					resultVO.setProperty("UFORIGEM", UFEmp);
					resultVO.setProperty("UFDESTINO", UFParDest);
				}
				else {
					resultVO.setProperty("UFORIGEM", UFParDest);
					resultVO.setProperty("UFDESTINO", UFEmp);
				}
			}
			else {
				// Otherwise the partner is a company (EMPPARC 'E'). The same negotiated company
				// gives matching UFs, and a different one gives its UF as destination.
				resultVO.setProperty("EMPPARC", "E");
				resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODEMP"));

				if (rsQueNota.getInt("CODEMPNEGOC") == rsQueNota.getInt("CODEMP")) {
					resultVO.setProperty("UFORIGEM", UFEmp);
					resultVO.setProperty("UFDESTINO", UFEmp);
				} else {
					resultVO.setProperty("UFORIGEM", UFEmp);

					beanUF = getUF(rsQueNota.getBigDecimal("UFEMPNEG"));
					if (beanUF != null){
                        resultVO.setProperty("UFDESTINO", beanUF.getUF());
					} else{
						resultVO.setProperty("UFDESTINO", "");
					}

					// Na transferência em ambas as entradas o livro fica na empresa negociada,
					// com a empresa da nota como parceiro
					if (ehTransfAmbasEntrada()) {
						// The entry moves to the negotiated company and the note's company becomes
						// the partner.
						resultVO.setProperty("CODEMP", rsQueNota.getBigDecimal("CODEMPNEGOC"));
						resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODEMP"));
					} else {
						resultVO.setProperty("CODPARC", rsQueNota.getBigDecimal("CODEMPNEGOC"));
					}

				}
			}
		} 
		else if (ehCTe(rsQueNota) || ehCTeTerceiro(rsQueNota)) {
			// CT-e UFs come from the start and end cities. A lookup error is tolerated only for
			// third-party CT-e whose DHMOV is before dat01012018.
			try{
				DynamicVO cidParcVO = ComercialUtils.getCidadeInicioCTe(rsQueNota.getBigDecimal("NUNOTA"), entityFacade, false);
				if (cidParcVO != null) {
					resultVO.setProperty("UFORIGEM", cidParcVO.asString("UnidadeFederativa.UF"));
					resultVO.setProperty("CODCIDINICTE", cidParcVO.asBigDecimal("CODCID"));
				}
			} catch (Exception e) {
				if(!ehCTeTerceiro(rsQueNota) || !resultVO.asTimestamp("DHMOV").before(dat01012018)){
					throw e;
				}
			}

			try{
				DynamicVO cidParcDestVO = ComercialUtils.getCidadeFimCTe(rsQueNota.getBigDecimal("NUNOTA"), entityFacade, false);
				if (cidParcDestVO != null) {
					resultVO.setProperty("UFDESTINO", cidParcDestVO.asString("UnidadeFederativa.UF"));
					resultVO.setProperty("CODCIDFIMCTE", cidParcDestVO.asBigDecimal("CODCID"));
				}
			} catch (Exception e) {
				if(!ehCTeTerceiro(rsQueNota) || !resultVO.asTimestamp("DHMOV").before(dat01012018)){
					throw e;
				}
			}
			
		} else {

			// Sales, and purchases when the TSI option is on, with both a remitter and a
			// destination partner take UFs from those partners, with "EX" for a foreign country.
			if (("V".equals(rsQueNota.getString("TIPMOV")) || (dmTSI.getBooUSAPARREMDESCPA() && "C".equals(rsQueNota.getString("TIPMOV"))))
					&& rsQueNota.getInt("CODPARCDEST") != 0 && rsQueNota.getInt("CODPARCREMETENTE") != 0) {
				/** Atribuir Aqui A UFORIGEM da nota e DESTINO **/
                DynamicVO vo = findUnidadeFederativa(rsQueNota.getBigDecimal("CODPARCREMETENTE"));
				// A missing remitter row reads as country zero.
				if(codPaisEmp.compareTo(vo == null ? BigDecimal.ZERO : vo.asBigDecimal("CODPAIS")) != 0){
					resultVO.setProperty("UFORIGEM", "EX");
				}
				else{
					resultVO.setProperty("UFORIGEM", vo == null ? "" : vo.asString("UF"));
				}

                vo = findUnidadeFederativa(rsQueNota.getBigDecimal("CODPARCDEST"));
				if(beanUF != null && beanUF.getCODPAIS().compareTo(vo == null ? BigDecimal.ZERO : vo.asBigDecimal("CODPAIS")) != 0){
					resultVO.setProperty("UFDESTINO", "EX");
				}
				else{
					resultVO.setProperty("UFDESTINO", vo == null ? "" : vo.asString("UF"));
				}
			}
			else {
				// Default: entries go partner → company and exits company → partner.
				if ("E".equals(resultVO.asString("ENTSAI"))) {
					resultVO.setProperty("UFORIGEM", UFPar);
					resultVO.setProperty("UFDESTINO", UFEmp);
				}
				else {
					resultVO.setProperty("UFORIGEM", UFEmp);
					resultVO.setProperty("UFDESTINO", UFPar);
				}
			}
		}

		// TGFITE
		if (booComplemento) {
			// Complement entries use the note's CFOP column, with _FORA when the UFs differ, and
			// clear booComplemento.
			strFora = "";
			if (!resultVO.asString("UFORIGEM").equals(resultVO.asString("UFDESTINO"))) {
				strFora = "_FORA";
			}

			if ("E".equals(resultVO.asString("ENTSAI"))) {
				resultVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_ENTRADA" + strFora));
			}
			else {
				resultVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_SAIDA" + strFora));
			}
			booComplemento = false;
		} else {
			// Cupom reference entries keep the default CFOP here. Other entries take the item
			// CFOP, or ask ImpostosHelpper when the item has none.
			if (!booRefCupom) {
				BigDecimal CFOPItem = rsQueIte == null ? BigDecimal.ZERO : rsQueIte.getBigDecimal("CODCFO");
				if (CFOPItem.intValue() == 0) {	
					BigDecimal grupoICMS;
					if ("E".equals(resultVO.asString("ENTSAI")) && grupoICMSDecreto5510 > 0) {
						grupoICMS = rsQueIte == null ? BigDecimal.ZERO : rsQueIte.getBigDecimal("GRUPOICMS");
					}
					else {
						grupoICMS = BigDecimal.ZERO;
					}

					boolean booTemISS = booGravarSeparado && "S".equals(rsQueNota.getString("CALCISS"))
							&& "S".equals(rsQueNota.getString("TOPTEMISS")) && "S".equals(rsQueIte.getString("PROTEMISS"));


						// Created lazily and reused for the rest of the run.
						if (impostoHelper == null)
							impostoHelper = new ImpostosHelpper();

						// The CFOP is looked up by the item sequence in separate mode and by the
						// entry sequence otherwise.
						BigDecimal seqItem = booGravarSeparado ? rsQueIte.getBigDecimal("SEQUENCIA") : resultVO.asBigDecimal("SEQUENCIA");
                        resultVO.setProperty("CODCFO",
								new BigDecimal(impostoHelper.getCFOItem(resultVO.asBigDecimal("NUNOTA"), seqItem)));

				} else {
					resultVO.setProperty("CODCFO", CFOPItem);
				}
			}
		}

		// Verifica se o CFOP está cadastrado
		if(!find_CFO(BigDecimal.valueOf(Long.parseLong(resultVO.getProperty("CODCFO").toString())))) {
			// A CFOP missing from the CFOP table stops the run with the note identifiers.
			throw new Exception("A nota de Número Único: " + resultVO.getProperty("NUNOTA") + "\n" +
								"Número Nota: " + resultVO.getProperty("NUMNOTA") + "\n" +
								"Entrada/Saída: " + resultVO.getProperty("ENTSAI") + "\n" +
								"terá o código de CFOP " + resultVO.getProperty("CODCFO") + " e o mesmo não está cadastrado na tabela de CFOP.");
		}
		
		// Types come from the note header. The posting code may change them later from the
		// amounts.
		resultVO.setProperty("TIPICMS",	rsQueNota.getString("TIPICMS"));
		resultVO.setProperty("TIPIPI",	rsQueNota.getString("TIPIPI"));
		resultVO.setProperty("CODMODDOC",	rsQueNota.getBigDecimal("CODMODDOC"));
		
		// Transport document models get species "CT", everything else "NF".
		if(ehConhecimentoDeTransporte(resultVO.asInt("CODMODDOC"))) {
			resultVO.setProperty("ESPDOC",	"CT");	
		} else {
			resultVO.setProperty("ESPDOC",	"NF");
		}
		
		// NF-e or CT-e keys are filled, including the referenced CT-e key for complement or
		// annulment CT-e.
		preencheChaveCTe(resultVO, rsQueNota, true);
		
		// empresaVO ends on the entry's company, which ExecLivInstanceVO and the tax-code rules
		// read later.
		empresaVO = getEmpresaVO(resultVO.asBigDecimal("CODEMP"));

		return resultVO;
	}

	/**
	 * True for purchases issued as third-party CT-e (TOPCTE 'T') or with a CT-e document model (8,
	 * 57 or 67).
	 */
	private boolean ehCTeTerceiro(ResultSetDecorator rsQueNota) throws Exception {
		String tipoEmissao = rsQueNota.getString("TOPCTE");
		int codModDoc = rsQueNota.getInt("CODMODDOC");
		boolean ehCompra = "C".equals(rsQueNota.getString("TIPMOV"));
		boolean ehTopCTeTerceiro = !StringUtils.isEmpty(tipoEmissao) && "T".equals(tipoEmissao);
		boolean ehDocCTe = codModDoc == 8 || codModDoc == 57 || codModDoc == 67;

		return ehCompra && (ehTopCTeTerceiro || ehDocCTe);
	}

	/**
	 * True only when the TOP issues CT-e ('N' or 'E'), the CT-e environment is set and not "0",
	 * and the model is 8, 57 or 67.
	 */
	private boolean ehCTe(ResultSet rsQueNota) throws Exception {
		String tipoEmissao = rsQueNota.getString("TOPCTE");
		String tipoAmbCte = rsQueNota.getString("TPAMBCTE");
		int codModDoc = rsQueNota.getInt("CODMODDOC");
		boolean ehTopCTe = !StringUtils.isEmpty(tipoEmissao) && ("N".equals(tipoEmissao) || "E".equals(tipoEmissao));
		boolean ehEmpresaCTe = tipoAmbCte != null && !"0".equals(tipoAmbCte);
		boolean ehDocCTe = codModDoc == 8 || codModDoc == 57 || codModDoc == 67;

		return ehTopCTe && ehEmpresaCTe && ehDocCTe;
	}

	private void queLivAfterPostInstanceVO(DynamicVO vo) throws Exception {
	}

	
	/**
	 * Finishes an entry just before it is saved. It redirects the company, normalizes the series
	 * and maps the CFOP to the entry's direction, then checks that the CFOP exists. It also adds
	 * ST and extemporaneous notes, computes DIFICMS, fills IPI exempt or other under compensation,
	 * appends observations, fixes the ICMS and IPI types from the amounts and runs TARE/REAICMS.
	 */
	private void queLivBeforePostInstanceVO(DynamicVO vo) throws Exception {    	

		// The CFOP is read before any mapping, so the direction checks below use the original
		// value.
		long cfo = (Long.parseLong(vo.getProperty("CODCFO").toString()));
		BigDecimal codCFO = BigDecimal.valueOf(cfo);
		StringBuffer strAux = new StringBuffer();

		// The cafe redirect wins over the destination company. Transfers that update both books
		// keep their company.
		if (("E".equals((String) vo.getProperty("ORIGEM")) && intCodEmpCafe != 0) && lisTOPsCafe.contains(rsQueNota.getString("CODTIPOPER"))) {
			vo.setProperty("CODEMP", new BigDecimal(intCodEmpCafe));
		} else if (BigDecimal.ZERO.compareTo(fIntCodEmpDest) != 0 && !ehTransfAmbasEntrada()) {
			vo.setProperty("CODEMP", fIntCodEmpDest);
		}

		vo.setProperty("SERIENOTA", getSerieNota(vo.asString("SERIENOTA")));

		// Entry CFOPs in the 5000–6999 range lose 4000, so 5102 becomes 1102. A result of 1405 is
		// written as 1403.
		if ("E".equals(vo.getProperty("ENTSAI")) && ((cfo > 5000) && (cfo < 7000))) {
			BigDecimal tempCodCfo = codCFO.subtract(BigDecimal.valueOf(4000));
			
			if (tempCodCfo.intValue() == 1405) {
				tempCodCfo = BigDecimal.valueOf(1403);
			}
			
			vo.setProperty("CODCFO", tempCodCfo);
		}
		// Exit CFOPs in the 1000–2999 range gain 4000, so 1202 becomes 5202.
		if ("S".equals(vo.getProperty("ENTSAI")) && (cfo > 1000) && (cfo < 3000)) {
			vo.setProperty("CODCFO", codCFO.add((BigDecimal.valueOf(4000))));
		}
		
		// Entries with ST get base and value in the observation once. The "Base subst:" check
		// stops a repeat, and Decreto 5510 group items are left out.
		if (("E".equals(vo.getProperty("ENTSAI")))
				&& (vo.asDouble("BASERETENCAO") != 0)
				&& (vo.asString("OBSERVACAO").indexOf("Base subst:") < 0)
				&& (grupoICMSDecreto5510 == 0 || grupoICMSDecreto5510 != rsQueIte.getInt("GRUPOICMS"))) {
			if (!"".equals(vo.asString("OBSERVACAO")))
				strAux = (new StringBuffer(vo.asString("OBSERVACAO"))).append("\r");
			else
				strAux = new StringBuffer();
			// A carriage return separates the added text from any observation already there.
			strAux.append(" Base subst: ").append(BigDecimalUtil.formatCurrency(BigDecimalUtil.getRounded(vo.asBigDecimal("BASERETENCAO"),2),2)).append(" Vlr subst: ").append(BigDecimalUtil.formatCurrency(BigDecimalUtil.getRounded(vo.asBigDecimal("ICMSRETENCAO"),2),2));
			vo.setProperty("OBSERVACAO", strAux.toString());
		}
		// Entries with an informed entry/exit date are marked as extemporaneous documents.
		if (vo.asTimestamp("DTENTSAIINFO") != null) {
			if (!"".equals(vo.asString("OBSERVACAO")))
				strAux = new StringBuffer(vo.asString("OBSERVACAO")).append("\r");
			else
				strAux = new StringBuffer();
			strAux.append("DOCUMENTO EXTEMPORÂNEO");
			vo.setProperty("OBSERVACAO", strAux.toString());
		}

		// This runs after the mapping, so the mapped CFOP must exist too. It also loads its
		// record, whose CALCDIFICMS is read next.
		if (!find_CFO(codCFO))
			throw new Exception(
					new StringBuilder().append("A nota de Número Único: ").append(vo.getProperty("NUNOTA"))
						.append("\n").append("Número Nota: ").append(vo.getProperty("NUMNOTA")).append("\n")
							.append("Entrada/Saída: ").append(vo.getProperty("ENTSAI")).append("\n").append("possui o código de CFOP ")
								.append(vo.getProperty("CODCFO")).append(" que não está cadastrado na tabela de CFOP.").toString());
		
		// Entry-origin records pass the prorated item values. Financial ones pass the financial
		// row when available. ImpostosHelpper computes DIFICMS in the same object.
		DadosCalculoDifICMS dados = new DadosCalculoDifICMS();
		dados.setCalcDifItem(booCalcDifItem);
		dados.setGravarSeparado(booGravarSeparado);
		dados.setMetodoDeCalculo(metodoCalcDifIcms);
		dados.setCalcDifICMS(currentFiscalOperacaoVO.asString("CALCDIFICMS"));
		
		dados.setOrigem(vo.asString("ORIGEM"));
		dados.setUfOrigem((String) vo.getProperty("UFORIGEM"));
		dados.setUfDestino((String) vo.getProperty("UFDESTINO"));
		
		// Uses iteBase2, dobIteAliqICMS, iteICMS2 and curVlrIpi, so the item values must already
		// be set for this entry.
		if ("E".equals(vo.getProperty("ORIGEM"))) {
			dados.setNuNota(vo.asBigDecimal("NUNOTA"));
			dados.setSequencia(vo.asBigDecimal("SEQUENCIA"));
			dados.setUfEmp(rsQueNota.getBigDecimal("UFEMP"));
			dados.setVlrContabil(vo.asBigDecimal("VLRCTB"));
			dados.setBaseICMS(BigDecimalUtil.getValueOrZero(iteBase2));
			dados.setAliqICMS(BigDecimalUtil.getValueOrZero(dobIteAliqICMS));
			dados.setVlrICMS(BigDecimalUtil.getValueOrZero(iteICMS2));
			dados.setVlrIPI(BigDecimalUtil.getValueOrZero(curVlrIpi));
		} else if ("F".equals(vo.getProperty("ORIGEM"))) {
			// Financial entries have no note or sequence for the calculation.
			dados.setNuNota(BigDecimal.ZERO);
			dados.setSequencia(BigDecimal.ZERO);
			if (rsQueFin != null) {
				dados.setUfEmp(rsQueFin.getBigDecimal("UFEMP"));
				dados.setAliqICMS(rsQueFin.getBigDecimal("ALIQICMS"));
				dados.setVlrICMS(rsQueFin.getBigDecimal("VLRICMS"));
			}
		}
		dados.setVlrDifICMS(vo.asBigDecimal("DIFICMS"));
		dados.setAliqDiferenca(BigDecimal.ZERO);

		if (impostoHelper == null) {
			impostoHelper = new ImpostosHelpper();
		}
		
		impostoHelper.calculaDiferencialAliqICMS(dados);
		vo.setProperty("DIFICMS", dados.getVlrDifICMS());
		// A positive difference marks the note for the total observation and, once, recomputes the
		// freight entry's difference with the rate returned.
		if ( BigDecimalUtil.getValueOrZero(dados.getVlrDifICMS()).doubleValue() > 0.0) {

			booTemDifICMS = true;

			if ( fbooCalcularDifIcmsFrete9998 && (BigDecimalUtil.getValueOrZero(dados.getAliqDiferenca()).doubleValue() != 0.0)) {
				gravarDifIcmsFrete9998(vo.asBigDecimal("NUNOTA"), vo.asBigDecimal("CODEMP"), dados.getAliqDiferenca());
				fbooCalcularDifIcmsFrete9998 = false;
			}
		}

		// Under compensation, IPI exempt or other = value − IPI base − IPI − ST, never below zero.
		// For example, 1000.00 − 800.00 − 80.00 − 0 = 120.00.
		if (compensaIpiConsiderandoOrigemProduto(fBooCompensaIPI) && vo.asDouble("BASEIPI") > 0.0) {
			BigDecimal isentasOutrasIPI = vo.asBigDecimalOrZero("VLRCTB").subtract(vo.asBigDecimalOrZero("BASEIPI")).subtract(vo.asBigDecimalOrZero("VLRIPI")).subtract(vo.asBigDecimalOrZero("ICMSRETENCAO"));
			if (isentasOutrasIPI.doubleValue() < 0.0) {
				isentasOutrasIPI = BigDecimal.ZERO;
			}
			// CFOPs 3000–3999 put it in other IPI and all others in exempt IPI. With no IPI value,
			// the type follows that column.
			if ((vo.asInt("CODCFO") >= 3000) && (vo.asInt("CODCFO") <= 3999)) {
				vo.setProperty("OUTRASIPI", isentasOutrasIPI);
				if (vo.asDouble("VLRIPI") == 0.0 && vo.asDouble("OUTRASIPI") != 0.0) {
					vo.setProperty("TIPIPI", "3");
				}
			} else {
				vo.setProperty("ISENTASIPI", isentasOutrasIPI);
				if (vo.asDouble("VLRIPI") == 0.0 && vo.asDouble("ISENTASIPI") != 0.0) {
					vo.setProperty("TIPIPI", "2");
				}
			}

		}
		// The standard observation text of the note is added once to entry and complement records.
		if ((fBooGravarOBSPadrao)
				&& ("E".equals(vo.getProperty("ORIGEM")) || "A".equals(vo.getProperty("ORIGEM")))
					&& rsQueNota.getInt("CODOBSPADRAO") != 0) {
			DynamicVO ObsVO = buscaObservacaoNotasFiscais(rsQueNota.getBigDecimal("CODOBSPADRAO"));
			if ("".equals(vo.asString("OBSERVACAO"))) {
				vo.setProperty("OBSERVACAO", ObsVO.asString("OBSERVACAO"));
			} else {
				if (!((String) vo.getProperty("OBSERVACAO")).contains(ObsVO.asString("OBSERVACAO")))
					vo.setProperty("OBSERVACAO", vo.getProperty("OBSERVACAO") + "; " + ObsVO.asString("OBSERVACAO"));
			}
		}
		String strOBS = "";
		// The note's own observation, in upper case, is added once when requested.
		if ((fBooGravarOBS)
				&& ("E".equals(vo.getProperty("ORIGEM")) || "A".equals(vo.getProperty("ORIGEM")))) {
			strOBS = buscaOBSNota(rsQueNota.getBigDecimal("NUNOTA"));
			if (StringUtils.isEmpty(vo.asString("OBSERVACAO"))) {
				vo.setProperty("OBSERVACAO", strOBS);
			} else if (StringUtils.isNotEmpty(strOBS)) {
				if (!vo.asString("OBSERVACAO").contains(strOBS))
					vo.setProperty("OBSERVACAO", vo.asString("OBSERVACAO") + "; " + strOBS);
			}
		}
		// With no base the ICMS type follows the amounts: 2 with exempt, 3 with other. With a
		// base, types 4 and 5 become 1.
		if (vo.asDouble("BASEICMS") == 0.0) {
			if (vo.asDouble("ISENTASICMS") > 0.0) {
				vo.setProperty("TIPICMS", "2");
			} else if (vo.asDouble("OUTRASICMS") > 0.0) {
				vo.setProperty("TIPICMS", "3");
			}
		} else {
			if ("4".equals(vo.getProperty("TIPICMS")) || "5".equals(vo.getProperty("TIPICMS"))) {
				vo.setProperty("TIPICMS", "1");
			}
		}
		// The IPI type follows the amounts in the same way when there is no IPI base.
		if (vo.asDouble("BASEIPI") == 0.0) {
			if (vo.asDouble("ISENTASIPI") > 0.0) {
				vo.setProperty("TIPIPI", "2");
			} else if (vo.asDouble("OUTRASIPI") > 0.0) {
				vo.setProperty("TIPIPI", "3");
			}
		}
		// The original company is kept even when CODEMP was redirected above.
		vo.setProperty("CODEMPORIG", intCodEmpOrig);
		if ("E".equals(vo.asString("ORIGEM"))) {
			empresaVO = getEmpresaVO(vo.asBigDecimal("CODEMP"));
			// TARE for entry-origin records needs the company's RECMINTARE and a positive minimum,
			// or IN673. DF or GO is checked on UFORIGEM for exits and on UFDESTINO for entries.
			boolean booTemTare = !booIN673 && "S".equals(empresaVO.asString("RECMINTARE")) && dobRECMINTARE.compareTo(BigDecimal.ZERO) > 0;
			if (booTemTare || booIN673) {
				Double ind = 0.0;
				if ("S".equals(rsQueIte.getString("USOPROD"))) {
					ind = indTotalServ;
				} else {
					ind = indTotalParaCalculo;
				}
				if (("S".equals(vo.asString("ENTSAI"))
						&& "DF-GO".indexOf(vo.asString("UFORIGEM")) > -1)
								|| ("E".equals(vo.asString("ENTSAI"))
										&& "DF-GO".indexOf(vo.asString("UFDESTINO")) > -1)) {
					dmTare.gerarTare(vo, rsQueIte, ind, indBaseICMSParaCalculo, indVlrICMSParaCalculo, indBaseSubstParaCalculo, indVlrSubstParaCalculo, booGravarSeparado);
				}
			}

			// REAICMS applies to DF exits or entries with a DF destination.
			if ((booTemREAICMS && "S".equals(empresaVO.asString("TEMREAICMS")) && "E".equals(vo.asString("ORIGEM")))
					&& (("DF".equals(vo.asString("UFORIGEM")) && "S".equals(vo.asString("ENTSAI")))
							|| ("DF".equals(vo.asString("UFDESTINO")) && "E".equals(vo.asString("ENTSAI"))))) {
				dmTare.gerarREAICMS(vo);
			}
		}
    }

	/**
	 * A blank series becomes one space, which becomes "U" unless the series option is on. For
	 * example, "  " gives "U".
	 */
	private String getSerieNota(String serieNota) {
		String result = serieNota;

		if ("".equals(result.trim())) {
			result = " ";
		}

		if (!fBooGerarSerieNota && " ".equals(result)) {
			result = "U";
		}

		return result;
	}

	/**
	 * Internal ICMS rate row (origin and destination UF equal) with both restriction types 'S'.
	 * Absent rows are cached as null.
	 */
	private DynamicVO getAliquota(BigDecimal ufDest) throws Exception {
		if (cacheAliquota.containsKey(ufDest)) {
			return cacheAliquota.get(ufDest);
		}

		FinderWrapper finder = new FinderWrapper("AliquotaICMS", " I.UFORIG = ? AND I.UFDEST = ?  AND I.TIPRESTRICAO = 'S' AND I.TIPRESTRICAO2 = 'S' ");
		finder.setFinderArguments(new Object[] { ufDest, ufDest });
		finder.setMaxResults(1);
		Collection<?> vos = entityFacade.findByDynamicFinderAsVO(finder);

		DynamicVO vo = null;
		if (!vos.isEmpty()) {
			vo = (DynamicVO) vos.iterator().next();
		}
		cacheAliquota.put(ufDest, vo);
		return vo;
	}

	/**
	 * Standard observation by code through the cache.
	 */
	private DynamicVO buscaObservacaoNotasFiscais(BigDecimal codOBS) throws Exception {
		DynamicVO vo = cacheObsNotaFiscal.get(codOBS);
		if (vo != null) {
			return vo;
		}

		vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
				codOBS);
		
		cacheObsNotaFiscal.put(codOBS, vo);
		return vo;
	}

	// Prepares the fiscal book entry (CFOP, series, notes and taxes), saves it
	// when it is not yet recorded, and then runs the follow-up steps.
	private boolean queLivPostInstanceVO(DynamicVO vo) throws Exception {
		// Runs before the existence check, because it can change CODEMP, which is part of that
		// check.
		queLivBeforePostInstanceVO(vo);

		// Only new entries are written, with every amount rounded to two places. An entry that
		// already exists is left untouched and the method still returns true.
		if (!containsLiv(vo.asBigDecimal("NUNOTA"), vo.asString("ORIGEM"), vo.asBigDecimal("SEQUENCIA"),
				vo.asBigDecimal("CODEMP"))) {
			vo.setProperty("VLRCTB", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRCTB"),2));
			vo.setProperty("OUTRASICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("OUTRASICMS"),2));
			vo.setProperty("OUTRASIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("OUTRASIPI"),2));
			vo.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("ISENTASICMS"),2));
			vo.setProperty("ISENTASIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("ISENTASIPI"),2));
			vo.setProperty("VLRICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRICMS"),2));
			vo.setProperty("BASEICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEICMS"),2));
			vo.setProperty("BASERETENCAO", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASERETENCAO"),2));
			vo.setProperty("ICMSRETENCAO", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("ICMSRETENCAO"),2));
			vo.setProperty("BASEIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEIPI"),2));
			vo.setProperty("VLRIPI", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRIPI"),2));
			vo.setProperty("DIFICMS", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("DIFICMS"),2));
			vo.setProperty("VLRTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRTARE"),2));
			vo.setProperty("VLRCTBTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRCTBTARE"),2));
			vo.setProperty("BASEICMSTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEICMSTARE"),2));
			vo.setProperty("VLRICMSTARE", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("VLRICMSTARE"),2));
			EntitySaver es = EntitySaver.build(livDAO);
			es.create(vo);
		}
		queLivAfterPostInstanceVO(vo);
		return true;
	}

    /**
     * New entry VO with every amount zero, types 1, DIGITADO 'N' and partner type 'P'. Origin
     * comes from paramsTGFLIV, and callers overwrite the rest.
     */
    private DynamicVO queLivNewInstanceVO() throws Exception {
        DynamicVO movimentoLivVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("MovimentoLivroFiscal");
        movimentoLivVO.setProperty("ORIGEM", paramsTGFLIV.getORIGEM());
        movimentoLivVO.setProperty("SEQUENCIA", BigDecimal.ONE);
        movimentoLivVO.setProperty("OBSERVACAO", "");
        movimentoLivVO.setProperty("EMPPARC", "P");
        movimentoLivVO.setProperty("CODPARC", BigDecimal.ZERO);
        movimentoLivVO.setProperty("CODCFO", BigDecimal.ZERO);
        movimentoLivVO.setProperty("NUMLANC", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ESPDOC", "NF");
        movimentoLivVO.setProperty("BASEICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ALIQICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ISENTASICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("OUTRASICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASERETENCAO", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASERETENCAOSEMRED", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ICMSRETENCAO", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASEIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ALIQIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("ISENTASIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("OUTRASIPI", BigDecimal.ZERO);
        movimentoLivVO.setProperty("CODTRIB", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRCTB", BigDecimal.ZERO);
        movimentoLivVO.setProperty("TIPICMS", "1");
        movimentoLivVO.setProperty("TIPIPI", "1");
        movimentoLivVO.setProperty("DIGITADO", "N");
        movimentoLivVO.setProperty("VLRTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRCTBTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("BASEICMSTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSTARE", BigDecimal.ZERO);
        movimentoLivVO.setProperty("DIFICMS", BigDecimal.ZERO);
        movimentoLivVO.setProperty("DTENTSAIINFO", null);
        movimentoLivVO.setProperty("CHAVENFE", null);
        movimentoLivVO.setProperty("CHAVECTE", null);
        movimentoLivVO.setProperty("CHAVECTEREF", null);
        movimentoLivVO.setProperty("VLRICMSDIFALDEST", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSDIFALREM", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSFCP", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRICMSFCPINT", BigDecimal.ZERO);
        movimentoLivVO.setProperty("VLRSTFCPINT", BigDecimal.ZERO);
        return movimentoLivVO;
    }

    // on a query failure the IN572 check is disabled for the rest of the run
    private boolean temIN572(DynamicVO vo) throws Exception {
        // A null query means an earlier failure switched the check off, and every call then
        // returns false.
        if (queIN572 != null) {
            long cfo = Long.parseLong(vo.getProperty("CODCFO").toString());
            BigDecimal codEmp = vo.asBigDecimal("CODEMP");
            BigDecimal codCfo = BigDecimal.valueOf(cfo);
            // The CFOP is rebuilt from its text, so keys built from the same values compare equal.
            Boolean result = cacheIN572.get(new CacheKey(codEmp, codCfo));
            if (result != null) {
                return result;
            }
            queIN572.setNamedParameter("CODEMP", codEmp);
            queIN572.setNamedParameter("CODCFO", codCfo);
            try {
                ResultSetDecorator rsQueIN572 = new ResultSetDecorator(queIN572.executeQuery());
                try {
                    result = rsQueIN572.next();
                    cacheIN572.put(new CacheKey(codEmp, codCfo), result);
                    return result;
                } finally {
                    PersistenceHelper.closeReleaseResources(rsQueIN572, queIN572);
                }
            } catch (Exception e) {
                // Any failure turns the check off for the rest of the run and answers false.
                queIN572 = null;
                return false;
            }
        }
        return false;
    }

    /**
     * Adds an amount to the column named by a company code: 'I' or 'X' go to exempt, 'N' is
     * ignored and any other code goes to other. An empty code also lands in exempt, because
     * indexOf of an empty string is 0.
     */
    private void acumular(BigDecimal valor, String tipo, DynamicVO vo) {
        if ("I-X".indexOf(tipo) > -1) {
            vo.setProperty("ISENTASICMS", vo.asBigDecimal("ISENTASICMS").add(valor));
        } else if (!"N".equals(tipo)) {
            vo.setProperty("OUTRASICMS", vo.asBigDecimal("OUTRASICMS").add(valor));
        }
    }

    /**
     * Writes one entry from the header totals. The rate is ICMS / base × 100 with 128-bit
     * precision, for example 180.00 / 1000.00 = 18.00. A zero base throws ArithmeticException and
     * the rate becomes zero.
     */
    private void incluirNotaComplemento(boolean booCompensaIPI) throws Exception {
        DynamicVO queLivVO = this.incluiNota();

        if (queLivVO != null) {
            queLivVO.setProperty("CODTRIB", rsQueIte.getBigDecimal("CODTRIB"));
            queLivVO.setProperty("VLRCTB", rsQueNota.getBigDecimal("VLRNOTA"));
            queLivVO.setProperty("BASEICMS", rsQueNota.getBigDecimal("BASEICMS"));
            queLivVO.setProperty("VLRICMS", rsQueNota.getBigDecimal("VLRICMS"));
            queLivVO.setProperty("BASEIPI", rsQueNota.getBigDecimal("BASEIPI"));
            queLivVO.setProperty("VLRIPI", rsQueNota.getBigDecimal("VLRIPI"));
            try {
                queLivVO.setProperty(
                        "ALIQICMS",
                        BigDecimalUtil.getRounded(
                                rsQueNota.getBigDecimal("VLRICMS")
                                        .divide(rsQueNota.getBigDecimal("BASEICMS"), MathContext.DECIMAL128)
                                        .multiply(new BigDecimal(100)),
                                2
                        )
                );
            } catch (Exception e) {
                queLivVO.setProperty("ALIQICMS", BigDecimal.ZERO);
            }
            try {
                queLivVO.setProperty(
                        "ALIQIPI",
                        BigDecimalUtil.getRounded(
                                rsQueNota.getBigDecimal("VLRIPI")
                                        .divide(rsQueNota.getBigDecimal("BASEIPI"), MathContext.DECIMAL128)
                                        .multiply(new BigDecimal(100)),
                                2
                        )
                );
            } catch (Exception e) {
                queLivVO.setProperty("ALIQIPI", BigDecimal.ZERO);
            }
            // The ST base is truncated to four places. ST values come from the header.
            queLivVO.setProperty("BASERETENCAO", BigDecimalUtil.truncate(rsQueNota.getBigDecimal("BASESUBSTIT"), 4));
            queLivVO.setProperty("BASERETENCAOSEMRED", rsQueNota.getBigDecimal("BASESUBSTSEMRED"));
            queLivVO.setProperty("ICMSRETENCAO", rsQueNota.getBigDecimal("VLRSUBST"));
            queLivVO.setProperty("OBSERVACAO", this.buscaOBSNota(rsQueNota.getBigDecimal("NUNOTA")));

            // TIPICMS 2 and 3 clear base and ICMS and move the whole value to exempt or other.
            if ("2".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("BASEICMS", BigDecimal.ZERO);
                queLivVO.setProperty("VLRICMS", BigDecimal.ZERO);
                queLivVO.setProperty("TIPICMS", "2");
                queLivVO.setProperty("ISENTASICMS", queLivVO.asBigDecimal("VLRCTB"));
            } else if ("3".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("BASEICMS", BigDecimal.ZERO);
                queLivVO.setProperty("VLRICMS", BigDecimal.ZERO);
                queLivVO.setProperty("TIPICMS", "3");
                queLivVO.setProperty("OUTRASICMS", queLivVO.asBigDecimal("VLRCTB"));
            } else if ("4".equals(rsQueNota.getString("TIPICMS"))) {
                // TIPICMS 4 and 5 keep the base and put the rest in exempt (becoming type 2) or
                // other (type 3). IPI is also subtracted under compensation.
                queLivVO.setProperty("TIPICMS", "2");
                if (booCompensaIPI) {
                    queLivVO.setProperty(
                            "ISENTASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                                    .subtract(queLivVO.asBigDecimal("VLRIPI"))
                    );
                } else {
                    queLivVO.setProperty(
                            "ISENTASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                    );
                }
            } else if ("5".equals(rsQueNota.getString("TIPICMS"))) {
                queLivVO.setProperty("TIPICMS", "3");
                if (booCompensaIPI) {
                    queLivVO.setProperty(
                            "OUTRASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                                    .subtract(queLivVO.asBigDecimal("VLRIPI"))
                    );
                } else {
                    queLivVO.setProperty(
                            "OUTRASICMS",
                            queLivVO.asBigDecimal("VLRCTB")
                                    .subtract(queLivVO.asBigDecimal("BASEICMS"))
                    );
                }
            }

            // Saved without the zero-value filter or TARE.
            this.queLivPostInstanceVO(queLivVO);
        }

    }

    /**
     * True for entry or complement origins of a transfer that updates both books, read on its
     * entry side.
     */
    private boolean ehTransfAmbasEntrada() throws Exception {
        return ("E".equals(paramsTGFLIV.getORIGEM()) || "A".equals(paramsTGFLIV.getORIGEM()))
                && "T".equals(rsQueNota.getString("TIPMOV"))
                && "A".equals(rsQueNota.getString("ATUALLIVFIS"))
                && "E".equals(rsQueNota.getString("ENTSAI"));
    }

    private CabecalhoNotaVO buscaCabecalhoNota(BigDecimal nunota) throws Exception {
        return (CabecalhoNotaVO) entityFacade.findEntityByPrimaryKeyAsVO(
                "CabecalhoNota",
                nunota,
                CabecalhoNotaVO.class
        );
    }

    /**
     * The note's observation in upper case. An empty string is returned when the header or its
     * text is missing.
     */
    private String buscaOBSNota(BigDecimal nunota) throws Exception {
        CabecalhoNotaVO cabVO = this.buscaCabecalhoNota(nunota);
        if (cabVO == null) {
            return "";
        }
        return cabVO.getOBSERVACAO() == null ? "" : cabVO.getOBSERVACAO().toUpperCase();
    }

    /**
     * Destination company first, then source company, then the note's own company.
     */
    private BigDecimal getEmpresa() throws Exception {
        if (BigDecimal.ZERO.compareTo(fIntCodEmpDest) != 0) {
            return this.fIntCodEmpDest;
        }

        if (BigDecimal.ZERO.compareTo(fIntCodEmp) != 0) {
            return this.fIntCodEmp;
        }

        return rsQueNota.getBigDecimal("CODEMP");
    }

    /**
     * With per-company tax-code rules, every setting read by gerarNotas must be filled. Otherwise
     * the run stops before any of them is used.
     */
    private DynamicVO abreEmpresa(BigDecimal codEmp, boolean booCodTribEmp) throws Exception {
        DynamicVO vo = this.getEmpresaVO(codEmp);

        if (booCodTribEmp && (
                (vo == null)
                        || (null == vo.getProperty("CODTRIB20RED"))
                        || (null == vo.getProperty("CODTRIB30"))
                        || (null == vo.getProperty("CODTRIB40ISENT"))
                        || (null == vo.getProperty("CODTRIB41NAOTRIB"))
                        || (null == vo.getProperty("CODTRIB50SUSP"))
                        || (null == vo.getProperty("CODTRIB51DIF"))
                        || (null == vo.getProperty("CODTRIB60STANT"))
                        || (null == vo.getProperty("CODTRIB70REDST"))
                        || (null == vo.getProperty("CODTRIB90OUT"))
                        || (null == vo.getProperty("IPINAOINCID"))
                        || (null == vo.getProperty("STINCLUSA"))

        )) {
            throw new Exception("Tratamento por cód.trib.imconpleto, corrija em Preferências/Empresa.");
        }

        return vo;
    }

    /**
     * The first lookup per company hits the database and later ones return the cached VO.
     */
    private DynamicVO getEmpresaVO(BigDecimal codEmp) throws Exception {
        DynamicVO empresaVO = cacheEmpresa.get(codEmp);
        if (empresaVO != null) {
            return empresaVO;
        } else {
            empresaVO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO(
                    "EmpresaFinanceiro",
                    codEmp);
            cacheEmpresa.put(codEmp, empresaVO);
        }
        return empresaVO;
    }

    /**
     * Retained INSS counts only when retained taxes are considered and the note marks INSS as
     * retained.
     */
    private BigDecimal getFunruralOuINSSRetido(ResultSetDecorator rsQueNota) throws Exception {
        BigDecimal result = BigDecimal.ZERO;
        if (booConsideraImpRetido && "S".equals(rsQueNota.getString("INSSRETIDO"))) {
            result = rsQueNota.getBigDecimal("VLRINSS");
        }

        return result;
    }

    /**
     * Looks up the CFOP record through a cache that remembers misses as Boolean.FALSE. A hit
     * leaves currentFiscalOperacaoVO on the record, and a miss leaves a fresh default clone. A
     * null key is looked up as zero.
     */
    private boolean find_CFO(BigDecimal key) throws Exception {
        if (key == null) {
            key = BigDecimal.ZERO;
        }
        Object cache = cacheFiscalOperacaoVO.get(key);
        if (cache != null) {
            if (cache instanceof DynamicVO) {
                currentFiscalOperacaoVO = (DynamicVO) cache;
                return true;
            }
            currentFiscalOperacaoVO = defaultFiscalOperacaoVO.buildClone();
            return false;
        }

        DynamicVO vo = null;

        try {
            vo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
                    SnkDynamicEntityNames.CLASSIFICACAO_FISCAL_OPERACAO,
                    key
            );
        } catch (FinderException ignored) {
        }

        if (vo != null) {
            cacheFiscalOperacaoVO.put(key, vo);
            currentFiscalOperacaoVO = vo;
            return true;
        } else {
            currentFiscalOperacaoVO = defaultFiscalOperacaoVO.buildClone();
            cacheFiscalOperacaoVO.put(key, false);
            return false;
        }
    }

    /**
     * Removes the transfer block from queNota for the rest of this instance.
     */
    private void limparTransferencias() {
        queNota.removeSQLBlock("TRANSFERENCIAS");
    }

    /**
     * Sets the company UF and country, then the partner UF. The partner UF stays "EX" unless its
     * country equals the company's. For example, countries 1 and 2 give "EX".
     */
    private void leUF(BigDecimal codUFEmp, BigDecimal codUFParc) throws Exception {
        codPaisEmp = BigDecimal.ZERO;
        UFEmp = "";

        beanUF = getUF(codUFEmp);

        if (beanUF != null) {
            codPaisEmp = beanUF.getCODPAIS();
            UFEmp = beanUF.getUF();
        }
        UFPar = "EX";
        beanUF = getUF(codUFParc);

        if (beanUF != null
                && (codPaisEmp != null)
                && (codPaisEmp.compareTo(BigDecimalUtil.getValueOrZero(beanUF.getCODPAIS())) == 0)
        ) {
            UFPar = beanUF.getUF();
        }
    }

    /**
     * Any note of the day range still pending NF-e authorization stops generation. The message
     * names one of them.
     */
    private void valida_status_NFE(Timestamp dtIni, Timestamp dtFim, boolean booTransf, boolean booGerarProducaoLE, BigDecimal nuNota)
            throws Exception {
        ResultSet rs_notas = validarNotas(dtIni, dtFim, booTransf, booGerarProducaoLE, nuNota);
        try {
            if (rs_notas.next()) {
                throw new Exception(
                        "Geração interrompida porque existem notas nesse período com situação \"ENVIADA\", \"AGUARDANDO AUTORIZAÇÃO\" ou \"PENDENTE DE RETORNO\". " +
                                "Por exemplo, a nota com número único " +
                                rs_notas.getBigDecimal("NUNOTA") + "."
                );
            }
        } finally {
            rs_notas.close();
        }
    }

    /**
     * Binds the same filters as abrirNotas, so validation covers exactly the notes about to be
     * opened.
     */
    private ResultSet validarNotas(Timestamp dtIni, Timestamp dtFim, boolean booTransf, boolean booGerarProducaoLE, BigDecimal nuNota)
            throws Exception {
        queNotaValidaNFE.setNamedParameter("DTINI", new Date(dtIni.getTime()));
        queNotaValidaNFE.setNamedParameter("DTFIM",
                new Date(XBase.addDayDateTime(XBase.trunc(dtFim), 1).getTime())
        );
        queNotaValidaNFE.setNamedParameter("ENTRADA", strEntrada);
        queNotaValidaNFE.setNamedParameter("SAIDA", strSaida);
        if (booTransf) {
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_ENT", strTransfEnt);
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_SAI", strTransfSai);
        } else {
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_ENT", null);
            queNotaValidaNFE.setNamedParameter("AMBAS_TRANSF_SAI", null);
        }
        queNotaValidaNFE.setNamedParameter("NUNOTA", nuNota);
        if (booGerarProducaoLE) {
            queNotaValidaNFE.setNamedParameter("PRODUCAO", "*");
        } else {
            queNotaValidaNFE.setNamedParameter("PRODUCAO", "F");
        }
        return queNotaValidaNFE.executeQuery();
    }

    /**
     * The status placeholders are replaced on every call. After the first replacement they are
     * gone, so later calls leave the text unchanged.
     */
    private ResultSetDecorator abrirNotas(Timestamp dtIni, Timestamp dtFim, boolean booTransf, boolean booGerarProducaoLE, BigDecimal nuNota)
            throws Exception {
        StringUtils.replaceString(
                "/* TROCAR STATUSNFE */",
                ComercialUtils.getSqlNfeCompleto(),
                queNota.getSqlBuf(),
                true
        );

        StringUtils.replaceString(
                "/* TROCAR STATUSCTE */",
                ComercialUtils.getSqlCteCompleto(),
                queNota.getSqlBuf(),
                true
        );

        queNota.setNamedParameter("DTINI", new Date(dtIni.getTime()));
        queNota.setNamedParameter("DTFIM", new Date(XBase.addDayDateTime(XBase.trunc(dtFim), 1).getTime()));
        queNota.setNamedParameter("ENTRADA", strEntrada);
        queNota.setNamedParameter("SAIDA", strSaida);
        if (booTransf) {
            queNota.setNamedParameter("AMBAS_TRANSF_ENT", strTransfEnt);
            queNota.setNamedParameter("AMBAS_TRANSF_SAI", strTransfSai);
        } else {
            queNota.setNamedParameter("AMBAS_TRANSF_ENT", null);
            queNota.setNamedParameter("AMBAS_TRANSF_SAI", null);
        }
        queNota.setNamedParameter("NUNOTA", nuNota);
        if (booGerarProducaoLE) {
            queNota.setNamedParameter("PRODUCAO", "*");
        } else {
            queNota.setNamedParameter("PRODUCAO", "F");
        }
        return new ResultSetDecorator(queNota.executeQuery());
    }

    /**
     * Writes the freight entry at the current sequence. The CFOP comes from the single item, or
     * from the whole note when there are several items. ICMS is exempt, other or taxed depending
     * on TIPICMS and the freight base. For example, 17.99 of ICMS on a base of 100.00 is 17.99%,
     * which aliqICMS writes as 18.
     */
    private void incluirRegistroFrete(int qtdItem) throws Exception {
        DynamicVO queLivVO = incluiNota();
        if (queLivVO != null) {
            if (qtdItem == 1) {
                queLivVO.setProperty("CODCFO", rsQueIte.getBigDecimal("CODCFO"));
            } else {
                if (impostoHelper != null) {
                    impostoHelper = null;
                }
                impostoHelper = new ImpostosHelpper();
                DynamicVO cabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { queLivVO.asBigDecimal("NUNOTA") });
                impostoHelper.carregarNota(cabVO);
                queLivVO.setProperty("CODCFO", new BigDecimal(impostoHelper.getCFONota()));
            }

            queLivVO.setProperty("VLRCTB", rsQueNota.getBigDecimal("VLRFRETE"));
            if ("2".equals(rsQueNota.getString("TIPICMS")) || rsQueNota.getDouble("BASEICMSFRETE") == 0.0) {
                queLivVO.setProperty("TIPICMS", "2");
                queLivVO.setProperty("ISENTASICMS", rsQueNota.getBigDecimal("VLRFRETE"));
            } else {
                if ("3".equals(rsQueNota.getString("TIPICMS"))) {
                    queLivVO.setProperty("TIPICMS", "3");
                    queLivVO.setProperty("OUTRASICMS", rsQueNota.getBigDecimal("VLRFRETE"));
                } else {
                    queLivVO.setProperty("TIPICMS", "1");
                    queLivVO.setProperty("BASEICMS", rsQueNota.getBigDecimal("BASEICMSFRETE"));
                    queLivVO.setProperty("VLRICMS", rsQueNota.getBigDecimal("ICMSFRETE"));
                    try {
                        queLivVO.setProperty("ALIQICMS", new BigDecimal(this.aliqICMS(rsQueNota.getBigDecimal("ICMSFRETE").divide(rsQueNota.getBigDecimal("BASEICMSFRETE"), 10, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).doubleValue())));
                    } catch (Exception e) {
                        queLivVO.setProperty("ALIQICMS", BigDecimal.ZERO);
                    }

                    if ("5".equals(rsQueNota.getString("TIPICMS"))) {
                        queLivVO.setProperty("OUTRASICMS", queLivVO.asBigDecimal("VLRCTB").subtract(queLivVO.asBigDecimal("BASEICMS")));
                    } else {
                        queLivVO.setProperty("ISENTASICMS", queLivVO.asBigDecimal("VLRCTB").subtract(queLivVO.asBigDecimal("BASEICMS")));
                    }
                }
            }

            if (this.postLiv(queLivVO)) {
                ++this.intSeq;
            }
        }

    }

    /**
     * Saves only when the entry has a number and some nonzero amount, or uses one of the listed
     * CFOPs. Entry-origin records get DESCROPER added and 9999 entries are counted. True means it
     * was saved.
     */
    private boolean postLiv(DynamicVO queLivInsertingVO) throws Exception {
        if (queLivInsertingVO.getProperty("NUMNOTA") != null && (queLivInsertingVO.asInt("BASEICMS") != 0
                || queLivInsertingVO.asInt("VLRICMS") != 0 || queLivInsertingVO.asInt("VLRCTB") != 0
                || queLivInsertingVO.asInt("ISENTASICMS") != 0 || queLivInsertingVO.asInt("OUTRASICMS") != 0
                || queLivInsertingVO.asInt("CODCFO") == 1910 || queLivInsertingVO.asInt("CODCFO") == 1949
                || queLivInsertingVO.asInt("CODCFO") == 2910 || queLivInsertingVO.asInt("CODCFO") == 2949
                || queLivInsertingVO.asInt("CODCFO") == 5910 || queLivInsertingVO.asInt("CODCFO") == 6910)) {
            if ("E".equals(queLivInsertingVO.getProperty("ORIGEM"))) {
                this.incluirObservacao(queLivInsertingVO, rsQueNota);
            }
            if (queLivInsertingVO.asInt("SEQUENCIA") == 9999) {
                ++this.cont9999;
            }
            queLivPostInstanceVO(queLivInsertingVO);
            return true;
        }
        return false;
    }

    // Aproxima a aliquota calculada para a aliquota de ICMS usual mais proxima
    private long aliqICMS(double value) throws Exception {
        // Ranges: 6–10 gives 7, 11–15 gives 12, over 15 up to 17.5 gives 17, over 17.5 and under
        // 18.9 gives 18, 18.9 up to under 19.9 gives 19, and 19.9 up to under 20.9 gives 20.
        // Anything else is rounded, so 10.5 gives 11.
        long result;
        if (!(value >= 6.0) || !(value <= 10.0)) {
            if (!(value >= 11.0) || !(value <= 15.0)) {
                if (!(value > 15.0) || !(value <= 17.5)) {
                    if (!(value > 17.5) || !(value < 18.9)) {
                        if (!(value >= 18.9) || !(value < 19.9)) {
                            if (value >= 19.9 && value < 20.9) {
                                result = 20L;
                            } else {
                                result = Math.round(value);
                            }
                        } else {
                            result = 19L;
                        }
                    } else {
                        result = 18L;
                    }
                } else {
                    result = 17L;
                }
            } else {
                result = 12L;
            }
        } else {
            result = 7L;
        }

        return result;
    }

    /**
     * Sums the items to build prorating indices that scale each item's value, base, ICMS, ST and
     * IPI to the header totals. It also decides whether ST was taken out of the item total. It
     * leaves rsQueIte rewound or re-executed for the item loop.
     */
    private void calcularIndices(ResultSetDecorator rsQueNota, boolean booTirarISS, boolean booOutrosImpostos, MutableDouble vlrNota, MutableBoolean booTirouST, boolean despesasEmbutidas) throws Exception {
        // Set true below when any item's ST is removed from the total.
        booTirouST.setValue(false);
        BigDecimal curTotal = BigDecimal.ZERO;
        BigDecimal curTotalServ = BigDecimal.ZERO;
        BigDecimal curBaseICMS = BigDecimal.ZERO;
        BigDecimal curVlrICMS = BigDecimal.ZERO;
        BigDecimal curBaseSubst = BigDecimal.ZERO;
        BigDecimal curVlrSubst = BigDecimal.ZERO;
        BigDecimal curBaseSubstSemRed = BigDecimal.ZERO;
        BigDecimal curBaseIpi = BigDecimal.ZERO;
        BigDecimal curVlrIpi = BigDecimal.ZERO;
        this.fbooIndTotalComIPI = true;
        // When ISS is removed, all items are read with USOPROD "*" so services count in the sums.
        // The query is re-run with "S" at the end.
        if (booTirarISS) {
            JdbcUtils.closeResultSet(this.rsQueIte);
            this.queIte.setNamedParameter("USOPROD", "*");
            this.rsQueIte = new ResultSetDecorator(this.queIte.executeQuery());
        } else {
            this.rsQueIte.beforeFirst();
        }

        // Service items add to the service total and all other items to the product total.
        while(this.rsQueIte.next()) {
            if ("S".equals(this.rsQueIte.getString("USOPROD"))) {
                curTotalServ = curTotalServ.add(this.rsQueIte.getBigDecimal("VLRNOTA"));
            } else {
                curTotal = curTotal.add(this.rsQueIte.getBigDecimal("VLRNOTA"));
            }

            // ST leaves the product total for guaranteed-integral items that add ST, and for all
            // items when the TOP does not add ST.
            if (this.rsQueIte.getDouble("VLRSUBST") > 0.0) {
                if (booGarantidoIntegral && this.rsQueIte.getInt("CODOBSPADRAO") == this.estBib.getFCodObsGarantido() && "S".equals(rsQueNota.getString("SOMASUBST"))) {
                    curTotal = curTotal.subtract(this.rsQueIte.getBigDecimal("VLRSUBST"));
                    booTirouST.setValue(true);
                } else if ("N".equals(rsQueNota.getString("SOMASUBST"))) {
                    curTotal = curTotal.subtract(this.rsQueIte.getBigDecimal("VLRSUBST"));
                    booTirouST.setValue(true);
                }
            }

            curBaseICMS = curBaseICMS.add(this.rsQueIte.getBigDecimal("BASEICMS"));
            curVlrICMS = curVlrICMS.add(this.rsQueIte.getBigDecimal("VLRICMS"));
            curBaseIpi = curBaseIpi.add(this.rsQueIte.getBigDecimal("BASEIPI"));
            curVlrIpi = curVlrIpi.add(this.rsQueIte.getBigDecimal("VLRIPI"));
            // Guaranteed-integral items are left out of the ST sums, so their ST keeps the item
            // values.
            if (!booGarantidoIntegral || this.rsQueIte.getInt("CODOBSPADRAO") != this.estBib.getFCodObsGarantido()) {
                curBaseSubst = curBaseSubst.add(this.rsQueIte.getBigDecimal("BASESUBSTIT"));
                curVlrSubst = curVlrSubst.add(this.rsQueIte.getBigDecimal("VLRSUBST"));
                curBaseSubstSemRed = curBaseSubstSemRed.add(this.rsQueIte.getBigDecimal("BASESUBSTSEMRED"));
            }
        }

        // Service index = 1 − service discount / service total. For example, 1 − 20.00 / 200.00 =
        // 0.9. It is zero when there are no services.
        if (curTotalServ.compareTo(BigDecimal.ZERO) == 0) {
            this.indTotalServ = 0.0;
        } else {
            this.indTotalServ = 1.0 - rsQueNota.getBigDecimal("VLRDESCSERV").doubleValue() / curTotalServ.doubleValue();
        }

        curTotalServ = new BigDecimal(curTotalServ.doubleValue() * this.indTotalServ);
        BigDecimal curVlrNota;
        // For non-entry notes under the materials option, the target is rebuilt from items and
        // header charges and written back to vlrNota. Own-rate freight is then taken out.
        if (this.booIncluirMP && !"E".equals(rsQueNota.getString("ENTSAI"))) {
            curVlrNota = curTotal.add(curTotalServ).add(rsQueNota.getBigDecimal("VLRSEG")).add(rsQueNota.getBigDecimal("VLRDESTAQUE")).subtract(rsQueNota.getBigDecimal("VLRDESCSERV")).add(rsQueNota.getBigDecimal("VLRJURO")).subtract(rsQueNota.getBigDecimal("VLRDESCTOT"));
            if ("S".equals(rsQueNota.getString("TIPFRETE"))) {
                curVlrNota = curVlrNota.add(rsQueNota.getBigDecimal("VLRFRETE"));
            }

            vlrNota.setValue(curVlrNota.doubleValue());
            if (this.booAliqFretePropria && "S".equals(rsQueNota.getString("TIPFRETE"))) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRFRETE"));
            }
        } else {
            // Otherwise the header total is used, adjusted by other taxes, retained ISS, IRF and
            // freight.
            curVlrNota = rsQueNota.getBigDecimal("VLRNOTA");
            if (booOutrosImpostos) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLROUTROSIMP"));
            }

            // Retained ISS, and IRF when withheld taxes are considered, are added back as in the
            // note's target total.
            if ("S".equals(rsQueNota.getString("ISSRETIDO"))) {
                curVlrNota = curVlrNota.add(rsQueNota.getBigDecimal("VLRISS"));
            }

            if (this.booConsideraImpRetido) {
                curVlrNota = curVlrNota.add(rsQueNota.getBigDecimal("VLRIRF"));
            }
            if (this.booAliqFretePropria && "S".equals(rsQueNota.getString("TIPFRETE"))) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRFRETE"));
            } else if (despesasEmbutidas) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRFRETE"));
            }

            // Embedded expenses also remove the highlighted amount, because it is already inside
            // the item values.
            if (despesasEmbutidas) {
                curVlrNota = curVlrNota.subtract(rsQueNota.getBigDecimal("VLRDESTAQUE"));
            }
        }

        BigDecimal curBaseICMSNota = rsQueNota.getBigDecimal("BASEICMS");
        BigDecimal curVlrICMSNota = rsQueNota.getBigDecimal("VLRICMS");
        // Own-rate freight is taken out of the header base and ICMS before the ICMS indices.
        if (this.booAliqFretePropria) {
            curBaseICMSNota = curBaseICMSNota.subtract(rsQueNota.getBigDecimal("BASEICMSFRETE"));
            curVlrICMSNota = curVlrICMSNota.subtract(rsQueNota.getBigDecimal("ICMSFRETE"));
        }

        // Total index = (target + retained INSS − services) / product total. For example, (1000.00
        // + 0 − 0) / 900.00 ≈ 1.111.
        if (BigDecimalUtil.getRounded(curTotal, 2).doubleValue() == 0.0) {
            this.indTotalCalculado = 0.0;
        } else if ("N".equals(rsQueNota.getString("IPIINCICMS")) && curVlrIpi.compareTo(rsQueNota.getBigDecimal("VLRIPI")) == 0 && curVlrNota.compareTo(curVlrIpi) != 0) {
            // When IPI is outside the ICMS base and the item IPI equals the header IPI, IPI is
            // left out of both sides. For example, (1050 − 100) / (1100 − 100) = 0.95, and
            // fbooIndTotalComIPI becomes false.
            if (BigDecimalUtil.getRounded(curTotal, 2).doubleValue() - curVlrIpi.doubleValue() == 0.0) {
                this.indTotalCalculado = 0.0;
            } else {
                this.indTotalCalculado = (curVlrNota.doubleValue() - curVlrIpi.doubleValue() + this.getFunruralOuINSSRetido(rsQueNota).doubleValue() - curTotalServ.doubleValue()) / (BigDecimalUtil.getRounded(curTotal, 2).doubleValue() - curVlrIpi.doubleValue());
            }

            this.fbooIndTotalComIPI = false;
        } else {
            this.indTotalCalculado = (curVlrNota.doubleValue() + this.getFunruralOuINSSRetido(rsQueNota).doubleValue() - curTotalServ.doubleValue()) / BigDecimalUtil.getRounded(curTotal, 2).doubleValue();
        }

        // With no item base the base index is 1. With no item ICMS the ICMS index is 0.
        if (BigDecimalUtil.getRounded(curBaseICMS, 2).doubleValue() == 0.0) {
            this.indBaseICMSCalculado = 1.0;
        } else {
            this.indBaseICMSCalculado = curBaseICMSNota.doubleValue() / BigDecimalUtil.getRounded(curBaseICMS, 2).doubleValue();
        }

        if (BigDecimalUtil.getRounded(curVlrICMS, 2).doubleValue() == 0.0) {
            this.indVlrICMSCalculado = 0.0;
        } else {
            this.indVlrICMSCalculado = curVlrICMSNota.doubleValue() / BigDecimalUtil.getRounded(curVlrICMS, 2).doubleValue();
        }

        // ST indices are header / item sums, fixed at 1 when ST uses a price list. Without ST they
        // are 1 under guaranteed integral and 0 otherwise.
        if (curBaseSubst.compareTo(BigDecimal.ZERO) != 0 && curVlrSubst.compareTo(BigDecimal.ZERO) != 0) {
            if (this.temSubstComPauta(rsQueNota)) {
                this.indBaseSubstCalculado = 1.0;
                this.indVlrSubstCalculado = 1.0;
            } else {
                this.indBaseSubstCalculado = rsQueNota.getBigDecimal("BASESUBSTIT").doubleValue() / curBaseSubst.doubleValue();
                this.indVlrSubstCalculado = rsQueNota.getBigDecimal("VLRSUBST").doubleValue() / curVlrSubst.doubleValue();
            }
        } else if (booGarantidoIntegral) {
            this.indBaseSubstCalculado = 1.0;
            this.indVlrSubstCalculado = 1.0;
        } else {
            this.indBaseSubstCalculado = 0.0;
            this.indVlrSubstCalculado = 0.0;
        }

        // The ST base without reduction follows the same rule.
        if (curBaseSubstSemRed.compareTo(BigDecimal.ZERO) == 0) {
            this.indBaseSubstSemRedCalculado = 0.0;
        } else if (this.temSubstComPauta(rsQueNota)) {
            this.indBaseSubstSemRedCalculado = 1.0;
        } else {
            this.indBaseSubstSemRedCalculado = rsQueNota.getBigDecimal("BASESUBSTSEMRED").doubleValue() / curBaseSubstSemRed.doubleValue();
        }

        // IPI indices are 1 when the item sum is zero or already equals the header.
        if (curBaseIpi.compareTo(BigDecimal.ZERO) != 0 && rsQueNota.getBigDecimal("BASEIPI").compareTo(curBaseIpi) != 0) {
            this.indBaseIpi = rsQueNota.getBigDecimal("BASEIPI").doubleValue() / curBaseIpi.doubleValue();
        } else {
            this.indBaseIpi = 1.0;
        }

        if (curVlrIpi.compareTo(BigDecimal.ZERO) != 0 && rsQueNota.getBigDecimal("VLRIPI").compareTo(curVlrIpi) != 0) {
            this.indVlrIpi = rsQueNota.getBigDecimal("VLRIPI").doubleValue() / curVlrIpi.doubleValue();
        } else {
            this.indVlrIpi = 1.0;
        }

        // After an ISS removal the services leave vlrNota, so only products are compared with the
        // target.
        if (booTirarISS) {
            JdbcUtils.closeResultSet(this.rsQueIte);
            this.queIte.setNamedParameter("USOPROD", "S");
            this.rsQueIte = new ResultSetDecorator(this.queIte.executeQuery());
            vlrNota.setValue(vlrNota.doubleValue() - curTotalServ.doubleValue());
        } else {
            this.rsQueIte.beforeFirst();
        }

    }

    /**
     * Only sales and returns without embedded ST are checked. The query reuses queIte's current
     * bindings, so it must run after the item query for this note is set up.
     */
    private boolean temSubstComPauta(ResultSetDecorator rsQueNota) throws Exception {
        if (!this.estBib.getFSTEmbut() && ("V".equals(rsQueNota.getString("TIPMOV")) || "D".equals(rsQueNota.getString("TIPMOV")))) {
            BigDecimal nunota = rsQueNota.getBigDecimal("NUNOTA");
            Boolean result = this.cacheSubsComPauta.get(nunota);
            if (result != null) {
                return result;
            } else {
                ResultSet rsQueItensSubstCont = null;

                Boolean temPauta;
                try {
                    this.queItensSubstCont.setNamedParameter("NUNOTA", nunota);
                    this.queItensSubstCont.setNamedParameter("FSTEMBUT", this.queIte.getNamedParameter("FSTEMBUT"));
                    this.queItensSubstCont.setNamedParameter("TEMKIT", this.queIte.getNamedParameter("TEMKIT"));
                    this.queItensSubstCont.setNamedParameter("USOPROD", this.queIte.getNamedParameter("USOPROD"));
                    this.queItensSubstCont.setNamedParameter("GERARPRODPAI", this.queIte.getNamedParameter("GERARPRODPAI"));
                    rsQueItensSubstCont = this.queItensSubstCont.executeQuery();
                    // A missing row answers false without caching.
                    if (rsQueItensSubstCont == null || !rsQueItensSubstCont.next()) {
                        temPauta = false;
                        return temPauta;
                    }

                    result = rsQueItensSubstCont.getBigDecimal("QTD").intValue() > 0;
                    this.cacheSubsComPauta.put(nunota, result);
                    temPauta = result;
                } finally {
                    JdbcUtils.closeResultSet(rsQueItensSubstCont);
                }

                return temPauta;
            }
        } else {
            return false;
        }
    }

    /**
     * Adds DESCROPER to the observation for CFOPs below 1000 whose StringUtils.copy(…, 2, 2) is
     * "99", and for those above 1000 whose copy(…, 2, 3) is "949". The text is added only when it
     * is not already present.
     */
    private void incluirObservacao(DynamicVO queLivInsertingVO, ResultSetDecorator rsQueNota) throws Exception {
        BigDecimal mil = BigDecimal.valueOf(1000L);
        long codCFO = Long.parseLong(queLivInsertingVO.getProperty("CODCFO").toString());
        if (!booJC && (mil.compareTo(BigDecimal.valueOf(codCFO)) > 0 && "99".equals(StringUtils.copy(Long.valueOf(codCFO), 2, 2)) || mil.compareTo(BigDecimal.valueOf(codCFO)) < 0 && "949".equals(StringUtils.copy(BigDecimal.valueOf(codCFO), 2, 3)))) {
            String curObservacao = queLivInsertingVO.asString("OBSERVACAO");
            if (!curObservacao.contains(rsQueNota.getString("DESCROPER"))) {
                queLivInsertingVO.setProperty("OBSERVACAO", queLivInsertingVO.asString("OBSERVACAO") + (queLivInsertingVO.asString("OBSERVACAO").trim().length() == 0 ? "" : "; ") + rsQueNota.getString("DESCROPER"));
            }
        }

    }

	
	/**
	 * Decides whether the freight needs its own entry by comparing the freight ICMS expected from
	 * the items' rate with the header's freight ICMS. It is false for entries without freight ICMS
	 * and for exits without freight ICMS or ICMS control. A match within 0.01 on the header
	 * freight base also gives false.
	 */
	private boolean aliqFretePropia(ResultSetDecorator rsQueNota) throws Exception {
		if( "S".equals(rsQueNota.getString("TIPFRETE")) &&
				!("E".equals(rsQueNota.getString("ATUALLIVFIS")) && rsQueNota.getDouble("ICMSFRETE") == 0) &&
				!("S".equals(rsQueNota.getString("ATUALLIVFIS")) && rsQueNota.getDouble("ICMSFRETE") == 0 && rsQueNota.getInt("CONTICMSFRETE") == 0) ) {
			BigDecimal curVlrTot = ZERO;
			BigDecimal curBaseIcms = ZERO;
			BigDecimal curVlrIcms = ZERO;
			BigDecimal curVlrIPI = ZERO;
			BigDecimal curVlrST = ZERO;
			BigDecimal aliqAnterior = ZERO;
			BigDecimal curBaseFrete;
			BigDecimal curIcmsFrete;
			BigDecimal indFrete;
			
			// The current row is saved and restored only when positive, because the method can run
			// before the first next().
			int posicao = rsQueIte.getRow();
			rsQueIte.beforeFirst();
			// A note with more than one positive item rate uses the exact ratio instead of a
			// rounded usual rate.
			boolean notaPossuiMaisDeUmaAliqICMS = false;
			try {
				while(rsQueIte.next()) {
					curVlrTot = curVlrTot.add(rsQueIte.getBigDecimal("VLRNOTA"));
					curBaseIcms = curBaseIcms.add(rsQueIte.getBigDecimal("BASEICMS"));
					curVlrIcms = curVlrIcms.add(rsQueIte.getBigDecimal("VLRICMS"));
						curVlrIPI = curVlrIPI.add(rsQueIte.getBigDecimal("VLRIPI"));
						curVlrST = curVlrST.add(rsQueIte.getBigDecimal("VLRSUBST"));
					if (!notaPossuiMaisDeUmaAliqICMS && rsQueIte.getBigDecimal("ALIQICMS").compareTo(ZERO) > 0) {
						if (aliqAnterior.compareTo(ZERO) > 0 && rsQueIte.getBigDecimal("ALIQICMS").compareTo(aliqAnterior) != 0)
							notaPossuiMaisDeUmaAliqICMS = true;
						aliqAnterior = rsQueIte.getBigDecimal("ALIQICMS");
					}
				}
			} finally {
				if( posicao > 0 ) rsQueIte.absolute(posicao);
			}
			
			BigDecimal aliqIcmsArredondada = ZERO;
			if (curBaseIcms.compareTo(ZERO) != 0 && rsQueNota.getBigDecimal("BASEICMSFRETE").compareTo(ZERO) > 0) {
				curBaseFrete = getRounded( rsQueNota.getBigDecimal("BASEICMSFRETE"), 2 );
				// With a single rate and no Simples party, the rate is rounded by aliqICMS. For
				// example, 180.00 / 1000.00 gives 18%, and a freight base of 50.00 gives 9.00.
				if (!notaPossuiMaisDeUmaAliqICMS && !"S".equals(rsQueNota.getString("SIMPLES_PAR_EMP"))) {
					aliqIcmsArredondada = valueOf( aliqICMS(curVlrIcms.divide(curBaseIcms, mathCtx).multiply( BigDecimalUtil.CEM_VALUE ).doubleValue()) );
					curIcmsFrete = getRounded( curBaseFrete.multiply(aliqIcmsArredondada).divide( BigDecimalUtil.CEM_VALUE ),2 );
				}
				else
					curIcmsFrete = getRounded( curBaseFrete.multiply(curVlrIcms).divide(curBaseIcms, mathCtx ), 2 );
				if (curIcmsFrete.subtract(rsQueNota.getBigDecimal("ICMSFRETE")).abs().compareTo(new BigDecimal(0.01)) <= 0)
					return false;
			}
					
			// The ratio base/total is taken over item totals without ST, and without IPI unless
			// IPI is in the ICMS base.
			curVlrTot = curVlrTot.subtract(curVlrST);
			if (!"S".equals(rsQueNota.getString("IPIINCICMS"))) {
				curVlrTot = curVlrTot.subtract(curVlrIPI);
			}
	
			// Total zerado: considera o frete integralmente
			try {
				// For example, a base of 900.00 over 1000.00 gives 0.9. A zero total makes divide
				// throw, and the whole freight is used.
				indFrete = curBaseIcms.divide(curVlrTot, mathCtx);
			} catch (Exception e) {
				indFrete = ONE;
			}
			
			if (curBaseIcms.compareTo(ZERO) != 0) {
				curBaseFrete = getRounded( rsQueNota.getBigDecimal("VLRFRETE").multiply(indFrete), 2 );
				if (!notaPossuiMaisDeUmaAliqICMS && !"S".equals(rsQueNota.getString("SIMPLES_PAR_EMP"))) {
					aliqIcmsArredondada = valueOf( aliqICMS(curVlrIcms.divide(curBaseIcms, mathCtx).multiply( BigDecimalUtil.CEM_VALUE ).doubleValue()) );
					curIcmsFrete = getRounded( curBaseFrete.multiply(aliqIcmsArredondada).divide( BigDecimalUtil.CEM_VALUE ),2 );
				}
				else
					curIcmsFrete = getRounded( curBaseFrete.multiply(curVlrIcms).divide(curBaseIcms, mathCtx ), 2 );
			}
			else
					curIcmsFrete = ZERO;
					
			// Any difference from the header freight ICMS means the freight has its own rate.
			return curIcmsFrete.compareTo(rsQueNota.getBigDecimal("ICMSFRETE")) != 0;
		}
		return false;
	}
		
	/**
	 * True when the count of entries for the note, sequence and origin is positive.
	 */
	private boolean containsLiv(BigDecimal nunota, BigDecimal sequencia, String origem) throws Exception{
		ResultSet rsCountLiv = null;
		try {
			queCountLiv.setNamedParameter("NUNOTA", nunota);
			queCountLiv.setNamedParameter("SEQUENCIA", sequencia);
			queCountLiv.setNamedParameter("ORIGEM", origem);
			rsCountLiv = queCountLiv.executeQuery();
			if (rsCountLiv.next()) {
				if (rsCountLiv.getInt("QTDLIV") > 0)
					return true;
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsCountLiv);
		}
		return false;
	}

	/**
	 * The same count restricted to the company, as used before creating an entry.
	 */
	private boolean containsLiv(BigDecimal nunota, String origem, BigDecimal sequencia, BigDecimal empresa) throws Exception{
		ResultSet rsCountLiv = null;
		try {
			queCountLivByPk.setNamedParameter("NUNOTA", nunota);
			queCountLivByPk.setNamedParameter("SEQUENCIA", sequencia);
			queCountLivByPk.setNamedParameter("ORIGEM", origem);
			queCountLivByPk.setNamedParameter("CODEMP", empresa);
			rsCountLiv = queCountLivByPk.executeQuery();
			if (rsCountLiv.next()) {
				if (rsCountLiv.getInt("QTDLIV") > 0)
					return true;
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsCountLiv);
		}
		return false;
	}

    /**
     * Loads every SQL template once. Most are set to reuse statements across calls, and queIte
     * starts as an empty decorator until gerarNotas picks a template.
     */
    private void iniciarQueries () throws Exception {
    	queDevEntObsSaida = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queDevEntObsSaida.sql");
    	
        queIteCount = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteCount.sql"));

        queCanc = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queCanc.sql");
    	queECF = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queECF.sql");
    	queTemICMS = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTemICMS.sql");
    	queIN572 = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIN572.sql");
        queITEDifICMS = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queITEDifICMS.sql");

        queItensSubstCont = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queItensSubstCont.sql"));
        queItensSubstCont.setReuseStatements(true);

        queNota = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queNota.sql"));
        queNota.setReuseStatements(true);

        queNotaValidaNFE = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queNotaValidaNFE.sql"));
        queNotaValidaNFE.setReuseStatements(true);
	
    	queLivCanc = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queLivCanc.sql");
		queLivCanc.setReuseStatements(true);
    	queLivNormal = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queLivNormal.sql");
		queLivNormal.setReuseStatements(true);
    	queNotaOrig = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queNotaOrig.sql");
		queNotaOrig.setReuseStatements(true);
    	queValidarSAT = createNativeSQL(jdbc, LoaderLivDGerSql.class, "queValidarSAT.sql");
		queValidarSAT.setReuseStatements(true);
		
        queIte = new NativeSqlDecorator(createNativeSQL(jdbc));
        queIte.setReuseStatements(true);
        
        queIteComIPI = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteComIPI.sql"));
        queIteComIPI.setReuseStatements(true);

        queIteSemIPI = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteSemIPI.sql"));
        queIteSemIPI.setReuseStatements(true);

        queIteComIPISeparado = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteComIPISeparado.sql"));
        queIteComIPISeparado.setReuseStatements(true);
        
        queIteSemIPISeparado = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queIteSemIPISeparado.sql"));
        queIteSemIPISeparado.setReuseStatements(true);

        queParcUF = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queParcUF.sql"));
        queParcUF.setReuseStatements(true);

        queTotTGFIII = new NativeSqlDecorator(createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTotTGFIII.sql"));
        queTotTGFIII.setReuseStatements(true);

        queTotTGFIDI = new NativeSqlDecorator( createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTotTGFIDI.sql")) ;
        queTotTGFIDI.setReuseStatements(true);

        queTGFDIN = new NativeSqlDecorator ( createNativeSQL( jdbc, LoaderLivDGerSql.class, "queTGFDIN.sql")) ;
        queTGFDIN.setReuseStatements(true);

        queTgfdinDespesasAcessorias = new NativeSqlDecorator (createNativeSQL( jdbc, LoaderLivDGerSql.class, "queTgfdinDespesasAcessorias.sql"));
        queTgfdinDespesasAcessorias.setReuseStatements(true);
        
        queCountLiv = new NativeSqlDecorator (createNativeSQL( jdbc, LoaderLivDGerSql.class, "queCountLiv.sql"));
        queCountLiv.setReuseStatements(true);
        
        queCountLivByPk = new NativeSqlDecorator (createNativeSQL(jdbc, LoaderLivDGerSql.class, "queCountLivByPk.sql"));
        queCountLivByPk.setReuseStatements(true);

        queTotalDifIcms = new NativeSqlDecorator (createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTotalDifIcms.sql"));
        queTotalDifIcms.setReuseStatements(true);

        queTemKit = new NativeSqlDecorator (createNativeSQL(jdbc, LoaderLivDGerSql.class, "queTemKit.sql"));
        queTemKit.setReuseStatements(true);
    }

    public List<String> getLisMSG () {
		return lisMSG;
    }

    /**
     * Joins all messages, each followed by a newline.
     */
    public String getLisMsgConcat () {
		StringBuffer buff = new StringBuffer();
    	for(String msg: getLisMSG()){
    		buff.append(msg+"\n");
    	}
		return buff.toString();
    }

	/**
	 * Rewrites cancellation entries for the period. It deletes earlier ones (negative NUNOTA,
	 * origin 'C'), relabels older cancelled entries, and checks that no active entry exists for
	 * each cancelled or denied document. It then writes one zero-valued entry per document.
	 */
	public void gerarCanceladas(LivGerSPBean params) throws Exception {

		long tempoInicio = System.currentTimeMillis();
		// Rate-difference flags are cleared because cancellation entries carry no values.
		booCalcDifNota = false;
		booCalcDifItem = false;
		fbooCalcularDifIcmsFrete9998 = false;

		fIntCodEmp = params.getCod_empresa();
		fIntCodEmpDest = params.getCod_empresa_dest();
		fBooCompensaIPI = params.isbooCompensaIPI();
		fBooGravarOBS = params.isbooGravarOBS();
		fBooGravarOBSPadrao = params.isbooGravarOBSPadrao();
		fBooGerarSerieNota = params.isbooGerarSerieNota();

		int intCont = 0;

		String strSaida;
		String strTransfSai;
		if (params.getNota_saida()) {
			strSaida = "S";
			strTransfSai = "A"; // Ambas
		} else {
			strSaida = " ";
			strTransfSai = " ";
		}
		String strEntrada;
		String strTransfEnt;
		if (params.getNota_entrada()) {
			strEntrada = "E";
			strTransfEnt = "A"; // Ambas
		} else {
			strEntrada = " ";
			strTransfEnt = " ";
		}
		NativeSql queDelLiv = null;
		try {
			// Dates are used as given here, with the end moved one day.
			queDelLiv = new NativeSql(jdbc);
			queDelLiv.appendSql("DELETE TGFLIV WHERE DTFILT >= :DTINI");
			queDelLiv.appendSql(" AND DTFILT < :DTFIM");
			queDelLiv.appendSql(" AND (:CODEMP = 0 OR CODEMPORIG = :CODEMP)");
			queDelLiv.appendSql(" AND NUNOTA < 0");
			queDelLiv.appendSql(" AND ORIGEM = 'C'");
			queDelLiv.appendSql(" AND DIGITADO <> 'S'");
			queDelLiv.appendSql(" AND ENTSAI IN (:ENTRADA, :SAIDA)");
			queDelLiv.setNamedParameter("DTINI", params.getData_inicio());
			queDelLiv.setNamedParameter("DTFIM", XBase.addDayDateTime(params.getData_final(), 1));
			queDelLiv.setNamedParameter("CODEMP", params.getCod_empresa());
			queDelLiv.setNamedParameter("ENTRADA", strEntrada);
			queDelLiv.setNamedParameter("SAIDA", strSaida);
			queDelLiv.executeUpdate();
		} finally {
			NativeSql.releaseResources(queDelLiv);
		}
		ResultSetDecorator rsQueCanc = null;
		try {
			// Origin 'C' makes queLivNewInstanceVO start every entry as a cancellation.
			paramsTGFLIV.setSEQUENCIA(BigDecimal.ONE);
			paramsTGFLIV.setORIGEM("C");

			queCanc.setNamedParameter("CODEMP", params.getCod_empresa());
			queCanc.setNamedParameter("DTINI", params.getData_inicio());
			queCanc.setNamedParameter("DTFIM", XBase.addDayDateTime(params.getData_final(), 1));
			queCanc.setNamedParameter("ENTRADA", strEntrada);
			queCanc.setNamedParameter("SAIDA", strSaida);
			queCanc.setNamedParameter("AMBAS_TRANSF_ENT", strTransfEnt);
			queCanc.setNamedParameter("AMBAS_TRANSF_SAI", strTransfSai);
			rsQueCanc = new ResultSetDecorator(queCanc.executeQuery());

			// TGFLIV
			NativeSql updCanc = null;
			try {
				// Older entry-origin records with a negative number and a cancellation observation
				// are converted to origin 'C'.
				updCanc = new NativeSql(jdbc);
				updCanc.appendSql("UPDATE TGFLIV SET ORIGEM = 'C'");
				updCanc.appendSql(" WHERE NUNOTA < 0");
				updCanc.appendSql(" AND ORIGEM = 'E'");
				updCanc.appendSql(" AND OBSERVACAO LIKE '%NF CANCELADA%'");
				updCanc.appendSql(" AND (:CODEMP = 0 OR CODEMP = :CODEMP)");
				updCanc.appendSql(" AND DTFILT >= :DTINI");
				updCanc.appendSql(" AND DTFILT < :DTFIM");
				updCanc.setNamedParameter("CODEMP", params.getCod_empresa());
				updCanc.setNamedParameter("DTINI", params.getData_inicio());
				updCanc.setNamedParameter("DTFIM", XBase.addDayDateTime(params.getData_final(), 1));
				updCanc.executeUpdate();
			} finally {
				NativeSql.releaseResources(updCanc);
			}

			while (rsQueCanc.next()) {
				MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
				Timestamp dtNeg = rsQueCanc.getTimestamp("DTNEG");
				MonitorLiv.getCurrentJobInfo().setDataProcessamento(dtNeg);
				MonitorLiv.getCurrentJobInfo().setTotalCanceladas(BigDecimal.valueOf(intCont));
				// The NUNOTA is negated, or the NUMNOTA when NUNOTA is zero. For example, 1234
				// gives −1234.
				intCodEmpOrig = rsQueCanc.getBigDecimal("CODEMP");
				// NUNOTA negativo; quando NUNOTA é zero usa-se o NUMNOTA
				BigDecimal intNuNota = (rsQueCanc.getBigDecimal("NUNOTA").compareTo(BigDecimal.ZERO) != 0 //
						? rsQueCanc.getBigDecimal("NUNOTA") //
						: rsQueCanc.getBigDecimal("NUMNOTA") //
				).multiply(BigDecimal.valueOf(-1));
				// Denied documents skip the duplicate check.
				if (!("D".equals(rsQueCanc.getString("STATUS_ELETRONICO")))) {
					ResultSet rsQueLivNormal = null;
					try {
						// The lookup company follows the same redirect that posting applies.
						if (intCodEmpCafe != 0 //
								&& lisTOPsCafe.contains(rsQueCanc.getString("CODTIPOPER"))) {
							queLivNormal.setNamedParameter("CODEMP", intCodEmpCafe);
						} else if (fIntCodEmpDest.compareTo(BigDecimal.ZERO) != 0) {
							queLivNormal.setNamedParameter("CODEMP", fIntCodEmpDest);
						} else {
							queLivNormal.setNamedParameter("CODEMP", rsQueCanc.getBigDecimal("CODEMP"));
						}
						queLivNormal.setNamedParameter("NUMNOTA", rsQueCanc.getBigDecimal("NUMNOTA"));
						queLivNormal.setNamedParameter("SERIENOTA", getSerieNota(rsQueCanc.getString("SERIENOTA")));
						queLivNormal.setNamedParameter("DTNEG", rsQueCanc.getTimestamp("DTNEG"));
						queLivNormal.setNamedParameter("TIPMOV", rsQueCanc.getString("TIPMOV"));
						// Faixa de verificação: o mês da negociação para o modelo 21, senão 180 dias para cada lado
						if (rsQueCanc.getInt("CODMODDOC") == 21) {
							// Model 21 checks the negotiation month, and other models check 180
							// days on each side.
							queLivNormal.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart( //
									rsQueCanc.getTimestamp("DTNEG").getTime())));
							queLivNormal.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEndMax( //
									rsQueCanc.getTimestamp("DTNEG").getTime())));
						} else {
							queLivNormal.setNamedParameter("DATINI", new Timestamp(TimeUtils.add( //
									rsQueCanc.getTimestamp("DTNEG").getTime(), -180, Calendar.DATE)));
							queLivNormal.setNamedParameter("DATFIM", new Timestamp(TimeUtils.add( //
									rsQueCanc.getTimestamp("DTNEG").getTime(), 180, Calendar.DATE)));
						}
						// Model 59 also matches the machine code. Others bind zero.
						if (rsQueCanc.getInt("CODMODDOC") == 59) {
							queLivNormal.setNamedParameter("CODMAQ", BigDecimalUtil.getValueOrZero( //
									rsQueCanc.getBigDecimal("CODMAQ")));
						} else {
							queLivNormal.setNamedParameter("CODMAQ", BigDecimal.ZERO);
						}
						rsQueLivNormal = queLivNormal.executeQuery();
						// An active entry with the same number is an error unless the numbering of
						// the cancelled note shows a different document model.
						if (rsQueLivNormal.next()) {
							boolean temErroNotaJaExiste = true;
							DynamicVO numVO = getNumeracaoNotaCancelada(rsQueCanc.getBigDecimal("NUNOTA"));
							if ((numVO != null) && (numVO.asInt("CODMODDOC") != 0)) {
								if (numVO.asInt("CODMODDOC") != rsQueLivNormal.getInt("CODMODDOC")) {
									temErroNotaJaExiste = false;
								}
							}
							if (temErroNotaJaExiste) {
								StringBuilder sbMensagem = new StringBuilder();
								sbMensagem.append("ATENÇÃO!");
								sbMensagem.append("\nNota Cancelada de Número Único: "
										+ BigDecimalUtil.getRounded(rsQueCanc.getBigDecimal("NUNOTA"), 0) + ".");
								sbMensagem.append("\nEmpresa: " + rsQueCanc.getInt("CODEMP") + ".");
								sbMensagem.append("\nSérie: "
										+ StringUtils.getNullAsEmpty(getSerieNota(rsQueCanc.getString("SERIENOTA")))
												.trim()
										+ ".");
								sbMensagem.append("\nNúmero da Nota: "
										+ BigDecimalUtil.getRounded(rsQueCanc.getBigDecimal("NUMNOTA"), 0) + ".");
								sbMensagem.append("\nModelo de Documento: " + rsQueCanc.getInt("CODMODDOC") + ".");
								BigDecimal codMaq = (BigDecimal) queLivNormal.getValueParameter("CODMAQ");
								if (codMaq.compareTo(BigDecimal.ZERO) > 0) {
									sbMensagem.append("\nCódigo da Máquina: "
											+ BigDecimalUtil.getRounded(codMaq, 0) + ".");
								}
								sbMensagem.append("\nJá existe como não cancelada no Número Único: "
										+ BigDecimalUtil.getRounded(rsQueLivNormal.getBigDecimal("NUNOTA"), 0) + ".");
								throw new Exception(sbMensagem.toString());
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rsQueLivNormal);
					}
				}
				// CODCFO stays 0 from the defaults, so queLivBeforePostInstanceVO requires CFOP 0
				// to be registered.
				DynamicVO queLiv = queLivNewInstanceVO();
				queLiv.setProperty("ORIGEM", "C");
				queLiv.setProperty("DTFILT", rsQueCanc.getTimestamp("DTMOV"));
				queLiv.setProperty("NUNOTA", intNuNota);
				queLiv.setProperty("CODEMP", rsQueCanc.getBigDecimal("CODEMP"));
				queLiv.setProperty("NUMNOTA", rsQueCanc.getBigDecimal("NUMNOTA"));
				queLiv.setProperty("SERIENOTA", getSerieNota(rsQueCanc.getString("SERIENOTA")));
				queLiv.setProperty("DTDOC", dtNeg);
				queLiv.setProperty("DHMOV", TimeUtils.clearTime(rsQueCanc.getTimestamp("DTMOV")));
				queLiv.setProperty("CODMODDOC", rsQueCanc.getBigDecimal("CODMODDOC"));
				if (rsQueCanc.getInt("CODCONTATOENTREGA") != 0) {
					queLiv.setProperty("CODCONTATOENTREGA", rsQueCanc.getBigDecimal("CODCONTATOENTREGA"));
				}
				queLiv.setProperty("UFENTREGA", rsQueCanc.getString("UFENTREGA"));
				// Sets UFEmp and UFPar, which are written below as origin and destination.
				leUF(rsQueCanc.getBigDecimal("UFEMP"), rsQueCanc.getBigDecimal("UFPAR"));
				// The observation text depends on denial, a spontaneous-disclosure protocol, or a
				// plain cancellation with its reason.
				if ("D".equals(rsQueCanc.getString("STATUS_ELETRONICO"))) {
					if ((queLiv.asInt("CODMODDOC") == 57) || (queLiv.asInt("CODMODDOC") == 67)) {
						queLiv.setProperty("OBSERVACAO", "CT-e DENEGADA " + rsQueCanc.getString("MOTCANCEL"));
					} else {
						queLiv.setProperty("OBSERVACAO", "NF-e DENEGADA " + rsQueCanc.getString("MOTCANCEL"));
					}
				} else {
					if (rsQueCanc.getObject("NUMPROTOCESPONT") != null) {
						queLiv.setProperty("OBSERVACAO", "NF-e nº " + rsQueCanc.getString("NUMNOTA")
								+ ", chave de acesso nº " + rsQueCanc.getString("CHAVENFE")
								+ ", cancelada conforme Denúncia Espontânea de protocolo nº "
								+ rsQueCanc.getString("NUMPROTOCESPONT") + ", data "
								+ StringUtils.formatTimestamp(rsQueCanc.getTimestamp("DHPROTOCESPONT"), "dd/MM/yyyy"));
					} else {
						queLiv.setProperty("OBSERVACAO", "NF CANCELADA " + rsQueCanc.getString("MOTCANCEL"));
					}
				}
				// Notes that update both books are written on the exit side.
				if ("A".equals(rsQueCanc.getString("ATUALLIVFIS"))) {
					queLiv.setProperty("ENTSAI", "S");
				} else {
					queLiv.setProperty("ENTSAI", rsQueCanc.getString("ATUALLIVFIS"));
				}
				queLiv.setProperty("CODPARC", rsQueCanc.getBigDecimal("CODPARC"));
				if (ehConhecimentoDeTransporte(queLiv.asInt("CODMODDOC"))) {
					queLiv.setProperty("ESPDOC", "CT");
				}
				// Keys are filled without the referenced CT-e key.
				preencheChaveCTe(queLiv, rsQueCanc, false);
				queLiv.setProperty("UFDESTINO", UFPar);
				queLiv.setProperty("UFORIGEM", UFEmp);
				queLivPostInstanceVO(queLiv);
				intCont++;
			}
		} finally {
			PersistenceHelper.closeReleaseResources(rsQueCanc, queCanc);
		}
		MonitorLiv.getCurrentJobInfo().setTotalCanceladas(BigDecimal.valueOf(intCont));
		lisMSG.add("\n" + String.format("%d cancelamento(s) gerado(s). " + formatTempoExecucao(tempoInicio), intCont));
	}

	/**
	 * Busca a numeração da nota cancelada a partir dos dados da TGFCAB_EXC e da TOP.
	 * @param nuNota O nuNota da nota cancelada
	 * @return VO da numeração ou null quando a nota não é encontrada
	 * @throws Exception
	 */
	private DynamicVO getNumeracaoNotaCancelada(BigDecimal nuNota) throws Exception {
		// Reads the excluded header and the TOP version it used, matched by DHTIPOPER. TOPs that
		// do not update the books (ATUALLIVFIS 'N') are left out.
		NativeSql queDadosTopCan = new NativeSql(jdbc);
		queDadosTopCan.appendSql(" SELECT TPO.BASENUMERACAO ");
		queDadosTopCan.appendSql("       ,TPO.TIPONUMERACAO ");
		queDadosTopCan.appendSql("       ,CABE.CODTIPOPER ");
		queDadosTopCan.appendSql("       ,CABE.SERIENOTA ");
		queDadosTopCan.appendSql("       ,CABE.CODEMP ");
		queDadosTopCan.appendSql("       ,CABE.CODUSU ");
		queDadosTopCan.appendSql("       ,TPO.CODMODNF ");
		queDadosTopCan.appendSql("       ,TPO.CODMODDOC ");
		queDadosTopCan.appendSql(" FROM TGFCAB_EXC CABE, TGFTOP TPO ");
		queDadosTopCan.appendSql(" WHERE CABE.NUNOTA = :NUNOTA ");
		queDadosTopCan.appendSql("   AND CABE.CODTIPOPER = TPO.CODTIPOPER ");
		queDadosTopCan.appendSql("   AND CABE.DHTIPOPER = TPO.DHALTER ");
		queDadosTopCan.appendSql("   AND TPO.ATUALLIVFIS <> 'N' ");
		queDadosTopCan.setNamedParameter("NUNOTA", nuNota);
		ResultSet rs = null;
		try {
			rs = queDadosTopCan.executeQuery();
			// No row means no numbering data, and the caller keeps the error.
			if (!rs.next()) {
				return null;
			}
			NumeracaoNotaHelper numeracaoHelper = new NumeracaoNotaHelper();
			NumeracaoNotaHelper.ParamNota paramNota = new NumeracaoNotaHelper.ParamNota();
			paramNota.setBase(rs.getString("BASENUMERACAO"));
			paramNota.setTipoNumeracao(rs.getString("TIPONUMERACAO"));
			paramNota.setCodTop(rs.getBigDecimal("CODTIPOPER"));
			paramNota.setSerie(rs.getString("SERIENOTA"));
			paramNota.setCodEmp(rs.getBigDecimal("CODEMP"));
			paramNota.setCodModNF(rs.getBigDecimal("CODMODNF"));
			paramNota.setCodModDoc(rs.getBigDecimal("CODMODDOC"));
			return numeracaoHelper.buscaTGFNUM(paramNota, rs.getBigDecimal("CODUSU"), jdbc, false);
		} finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queDadosTopCan);
		}
	}

	/**
	 * Derives a document model from CFOP ranges and defaults to 1. For example, 1301 gives 22.
	 */
	private BigDecimal getModelo(BigDecimal bdCFOP) {
		int CFOP = bdCFOP.intValue();
		BigDecimal result = null;

		if ((((140 <= CFOP) && (CFOP <= 145)) //
				|| ((1250 <= CFOP) && (CFOP <= 1299)) //
				|| ((240 <= CFOP) && (CFOP <= 245)) //
				|| ((2250 <= CFOP) && (CFOP <= 2299)))) {
			result = new BigDecimal(6); // Energia elétrica
		} else if ((((150 <= CFOP) && (CFOP <= 156)) //
				|| ((1300 <= CFOP) && (CFOP <= 1349)) //
				|| ((250 <= CFOP) && (CFOP <= 256)) //
				|| ((2300 <= CFOP) && (CFOP <= 2349)))) {
			result = new BigDecimal(22); // Comunicação
		} else if ((((160 <= CFOP) && (CFOP <= 166)) //
				|| ((1350 <= CFOP) && (CFOP <= 1400)) //
				|| ((260 <= CFOP) && (CFOP <= 266)) //
				|| ((2350 <= CFOP) && (CFOP <= 2400)))) {
			result = new BigDecimal(8); // Transporte
		} else {
			result = new BigDecimal(1); // Normal
		}
		return result;
	}

  /**
   * Writes financial entries. A parameter hands the whole job to a stored procedure. Otherwise the
   * period is deleted and each financial row is batch-inserted, with UFs, CFOP, ICMS and IPI
   * columns, CT-e cities and DIFICMS derived per row.
   */
  public void gerarFinanceiro(LivGerSPBean params) throws Exception {
    long fIntTotalRegistros = 0;
    long tempoInicio = System.currentTimeMillis();

    boolean infUltFat = MGECoreParameter
        .getParameterAsBoolean("liv.gerar.livro.fiscal.financeiros.via.procedure");
    // The procedure receives the dates (end plus one day) and companies and returns the count.
    if (infUltFat) {

      // exeutar procedure e ajustar parâmetros
      CallableStatement stpGerLivFin = jdbc.getConnection()
          .prepareCall("{ call Stp_Gerar_Livro_Fin(?,?,?,?,?) }");
      try {
        stpGerLivFin.setDate(1, new java.sql.Date(params.getData_inicio().getTime()));
        stpGerLivFin.setDate(2, new java.sql.Date(
            XBase.addDayDateTime((params.getData_final()), 1).getTime()));
        stpGerLivFin.setInt(3, params.getCod_empresa().intValue());
        stpGerLivFin.setInt(4, params.getCod_empresa_dest().intValue());
        stpGerLivFin.registerOutParameter(5, Types.INTEGER);
        stpGerLivFin.execute();
        fIntTotalRegistros = stpGerLivFin.getInt(5);
      } finally {
        PersistenceHelper.releaseResources(stpGerLivFin);
      }

      MonitorLiv.getCurrentJobInfo().setTotalFinanceiro(BigDecimal.valueOf(fIntTotalRegistros));
      lisMSG.add(String.format("%d financeiro(s) gerado(s). " + formatTempoExecucao(tempoInicio),
          fIntTotalRegistros));
      return;
    }

    // Recupera a empresa e exclui o livro financeiro do período.
    fIntCodEmp = params.getCod_empresa();

    // Deletion uses fIntCodEmp, so it is set just before.
    removeLivroFinanceiro(params);

    // CONVERSÃO PARA VO
    DynamicVO empVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
        params.getCod_empresa());
    boolean gerarTitulosRenegFrete = MGECoreParameter
        .getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");

    // Se flag de compensação de IPI habilitada para a empresa atual.
    boolean compensaIPI = "S".equals(empVO.asString("COMPIPI"));

    // Statements are released in the finally block, whatever happens.
    NativeSql queFin = null, insLiv = null, queUfCid = null;
    ResultSet rsQueFin = null;

    try {
      queFin = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDGerSql.class, "queFin.sql");
      queFin.setNamedParameter("DTINI", new java.sql.Date(params.getData_inicio().getTime()));
      queFin.setNamedParameter("DTFIM",
          new java.sql.Date(XBase.addDayDateTime(XBase.trunc(params.getData_final()), 1).getTime()));
      queFin.setNamedParameter("CODEMP", params.getCod_empresa());
      queFin.setNamedParameter("CODEMPDEST", params.getCod_empresa_dest());
      queFin.setNamedParameter("FRETERENEG", gerarTitulosRenegFrete ? "S" : "N");
      // A zero NUFIN selects every title.
      queFin.setNamedParameter("NUFIN", BigDecimalUtil.getValueOrZero(params.getNunota()));

      rsQueFin = queFin.executeQuery();
      insLiv = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDGerSql.class, "insTGFLIV.sql");
      // Rows are sent in batches of 200. flushBatchTail sends the rest after the loop.
      insLiv.setBatchUpdateSize(200);
      insLiv.setReuseStatements(true);
      // Fixed columns are bound once and stay for every row. Per-row columns are rebound in the
      // loop.
      inicializaLivroFinanceiro(insLiv);

      // Modelos de documento de CT-e.
      final List<Integer> modelosCTe = Arrays.asList(8, 57, 67);
      // UF cache per city for this run.
      final Map<Integer, String> ufPorCidade = new HashMap<>();
      queUfCid = new NativeSql(jdbc);
      queUfCid.appendSql(
          "SELECT UF.UF FROM TSICID CID, TSIUFS UF WHERE CID.CODCID = :CODCID AND CID.UF = UF.CODUF");
      queUfCid.setReuseStatements(true);

      while (rsQueFin.next()) {

        MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
        // Movement date: DTENTSAI for entry rows when present, else DTNEG, time cleared.
        final boolean livroEntrada = "E".equals(rsQueFin.getString("ATUALLIVFIS"));

        Timestamp dhMov;
        if (livroEntrada && rsQueFin.getTimestamp("DTENTSAI") != null) {
          dhMov = TimeUtils.clearTime(rsQueFin.getTimestamp("DTENTSAI"));
        } else {
          dhMov = TimeUtils.clearTime(rsQueFin.getTimestamp("DTNEG"));
        }
        String chaveCTe = rsQueFin.getString("CHAVECTE");
        boolean ehDocCte = modelosCTe.contains(rsQueFin.getInt("CODMODDOC"));

        // Cities from the row are bound first and may be replaced from the imported XML.
        insLiv.setNamedParameter("CODCIDINICTE", rsQueFin.getBigDecimal("CODCIDINICTE"));
        insLiv.setNamedParameter("CODCIDFIMCTE", rsQueFin.getBigDecimal("CODCIDFIMCTE"));

        /*
         * Modelos de documento de CT-e, verifica se as cidades de início e fim do CT-e estão nulas,
         * se estiverem, tenta preencher com os dados encontrados na nota a partir da importação do
         * XML de CT-es
         */
        if (livroEntrada && StringUtils.isNotEmpty(chaveCTe)
            && (rsQueFin.getBigDecimal("CODCIDINICTE") == null
                || rsQueFin.getBigDecimal("CODCIDFIMCTE") == null)
            && ehDocCte && !dhMov.before(dat01012018)) {
          // Entry CT-e rows with a key, from dat01012018 on, must end with both cities or the run
          // stops.
          boolean encontrouCidadesPelaImportacaoXml = false;
          Collection<?> ctesImportados =
              entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLNotas",
                  "this.CHAVEACESSO = ?", new Object[]{chaveCTe}));
          if (!ctesImportados.isEmpty()) {
            DynamicVO cteXmlVO = (DynamicVO) ctesImportados.iterator().next();
            // Faz a leitura do XML
            SAXBuilder sax = new SAXBuilder();
            // External general and parameter entities are turned off before the stored XML is
            // parsed.
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document cteDoc = sax.build(new CharArrayReader(cteXmlVO.asClob("XML")));
            Element cteElement = cteDoc.getRootElement();

            // Navegando no XML encontra os códigos dos municípios de partida e de destino
            String codMunicipioInicio = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunIni");
            // Codes are taken from the first cMunIni and cMunFim elements at any depth.
            String codMunicipioFim = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunFim");

            if (StringUtils.isNotEmpty(codMunicipioInicio)
                && StringUtils.isNotEmpty(codMunicipioFim)) {
              // Busca as cidades correspondentes pelo valor obtido na tag do CT-e
              Collection<?> municipiosIni = entityFacade.findByDynamicFinderAsVO(
                  new FinderWrapper("Cidade", "this.CODMUNFIS = ?", new Object[]{codMunicipioInicio}));
              Collection<?> municipiosFim = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                  "Cidade", "this.CODMUNFIS = ?", new Object[]{codMunicipioFim}));
              // Both municipalities must map to a city, or the cities stay unresolved.
              if (!municipiosIni.isEmpty() && !municipiosFim.isEmpty()) {
                DynamicVO munIniVO = (DynamicVO) municipiosIni.iterator().next();
                DynamicVO munFimVO = (DynamicVO) municipiosFim.iterator().next();

                insLiv.setNamedParameter("CODCIDINICTE", munIniVO.asBigDecimal("CODCID"));
                insLiv.setNamedParameter("CODCIDFIMCTE", munFimVO.asBigDecimal("CODCID"));
                encontrouCidadesPelaImportacaoXml = true;
              }
            }
          }
          if (!encontrouCidadesPelaImportacaoXml) {
            throw new Exception("As informações de \"Cód. Cid. Inicio CT-e\" e \"Cód. Cid. Fim CT-e\" "
                + "são obrigatórias para o financeiro " + rsQueFin.getBigDecimal("NUNOTA"));
          }
        }

        String ufOrigem, ufDestino;

        // Para CT-e com cidades de início e fim, as UFs vêm dessas cidades.
        // É utilizado para a determinação do livro e do código CFO.
        if (ehDocCte && insLiv.getValueParameter("CODCIDINICTE") != null
            && insLiv.getValueParameter("CODCIDFIMCTE") != null) {

          // The UFs come from the bound city codes, including ones found in the XML.
          int codCidIni = ((BigDecimal) insLiv.getValueParameter("CODCIDINICTE")).intValue();
          int codCidFim = ((BigDecimal) insLiv.getValueParameter("CODCIDFIMCTE")).intValue();

          // Dados sobre o CT-e.
          ufOrigem = getUfCidade(codCidIni, queUfCid, ufPorCidade);
          ufDestino = getUfCidade(codCidFim, queUfCid, ufPorCidade);
        } else {
          // Para os demais modelos, serão usadas as UF da empresa e do parceiro.
          leUF(rsQueFin.getBigDecimal("CODUFEMP"), rsQueFin.getBigDecimal("CODUFPARC"));

          // Entries go partner → company and exits company → partner.
          if (livroEntrada) {
            // Se entrada.
            ufDestino = UFEmp;
            ufOrigem = UFPar;
          } else {
            // Se saída.
            ufDestino = UFPar;
            ufOrigem = UFEmp;
          }
        }

        insLiv.setNamedParameter("UFORIGEM", ufOrigem);
        insLiv.setNamedParameter("UFDESTINO", ufDestino);
        // Reset for each row, because calculaDifIcmsFinanceiro may set it for the previous row.
        insLiv.setNamedParameter("OBSERVACAO", null);
        insLiv.setNamedParameter("NUNOTA", rsQueFin.getBigDecimal("NUNOTA"));
        insLiv.setNamedParameter("CODEMP", rsQueFin.getBigDecimal("CODEMP"));
        insLiv.setNamedParameter("CODEMPORIG", rsQueFin.getBigDecimal("CODEMP"));
        insLiv.setNamedParameter("NUMNOTA", rsQueFin.getBigDecimal("NUMNOTA"));
        insLiv.setNamedParameter("SERIENOTA",
            getSerieNota(StringUtils.trim(rsQueFin.getString("SERIENOTA"))));
        insLiv.setNamedParameter("DTDOC", rsQueFin.getTimestamp("DTNEG"));
        insLiv.setNamedParameter("ENTSAI", rsQueFin.getString("ATUALLIVFIS"));

        // A data de filtro do livro fiscal é a mesma data de movimento.
        insLiv.setNamedParameter("DHMOV", dhMov);
        // The filter date equals the movement date.
        insLiv.setNamedParameter("DTFILT", insLiv.getValueParameter("DHMOV"));
        insLiv.setNamedParameter("CODPARC", rsQueFin.getBigDecimal("CODPARC"));
        // A CFOP from the row wins. Otherwise the in-state or out-of-state column is chosen.
        insLiv.setNamedParameter("CODCFO", getCodCfoFinanceiro(rsQueFin, ufOrigem, ufDestino));
        insLiv.setNamedParameter("TIPICMS", rsQueFin.getString("TIPICMS"));
        insLiv.setNamedParameter("DifICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSCOMPL", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASEICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("ALIQICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("ISENTASICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("OUTRASICMS", BigDecimal.ZERO);
        // TIPICMS 2 and 3 put the whole value in exempt or other.
        if ("2".equals(rsQueFin.getString("TIPICMS"))) {
          insLiv.setNamedParameter("ISENTASICMS", rsQueFin.getBigDecimal("VLRCTB"));
        } else if ("3".equals(rsQueFin.getString("TIPICMS"))) {
          insLiv.setNamedParameter("OUTRASICMS", rsQueFin.getBigDecimal("VLRCTB"));
        } else if ("4".equals(rsQueFin.getString("TIPICMS"))
            || ("1".equals(rsQueFin.getString("TIPICMS"))
                && "I".equals(rsQueFin.getString("CLASSIFICMS")))) {
          // TIPICMS 4, or 1 with exempt classification: exempt = value − base, type 2 when
          // nonzero. For example, 1000.00 − 800.00 = 200.00.
          final BigDecimal isentasIcms =
              rsQueFin.getBigDecimal("VLRCTB").subtract(rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("ISENTASICMS", isentasIcms);
          insLiv.setNamedParameter("BASEICMS", rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("ALIQICMS", rsQueFin.getBigDecimal("ALIQICMS"));
          insLiv.setNamedParameter("VLRICMS",
              BigDecimalUtil.getRounded(rsQueFin.getBigDecimal("VLRICMS"), 2));
          if (isentasIcms.compareTo(BigDecimal.ZERO) != 0) {
            insLiv.setNamedParameter("TIPICMS", "2");
          } else {
            insLiv.setNamedParameter("TIPICMS", "1");
          }
        } else {
          // Any other type puts the rest in other, type 3 when nonzero.
          final BigDecimal outrasIcms =
              rsQueFin.getBigDecimal("VLRCTB").subtract(rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("OUTRASICMS", outrasIcms);
          insLiv.setNamedParameter("BASEICMS", rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("ALIQICMS", rsQueFin.getBigDecimal("ALIQICMS"));
          insLiv.setNamedParameter("VLRICMS",
              BigDecimalUtil.getRounded(rsQueFin.getBigDecimal("VLRICMS"), 2));
          if (outrasIcms.compareTo(BigDecimal.ZERO) != 0) {
            insLiv.setNamedParameter("TIPICMS", "3");
          } else {
            insLiv.setNamedParameter("TIPICMS", "1");
          }
        }

        insLiv.setNamedParameter("VLRCTB", rsQueFin.getBigDecimal("VLRCTB"));
        insLiv.setNamedParameter("ESPDOC", rsQueFin.getString("ESPDOC"));
        insLiv.setNamedParameter("TIPIPI", rsQueFin.getString("TIPIPI"));

        insLiv.setNamedParameter("ISENTASIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("OUTRASIPI", BigDecimal.ZERO);

        // IPI columns are filled only when the company compensates IPI.
        if (compensaIPI) {
          // Se a compensação de IPI estiver habilitada.
          if ("2".equals(rsQueFin.getString("TIPIPI"))) {
            insLiv.setNamedParameter("ISENTASIPI", rsQueFin.getBigDecimal("VLRCTB"));
          } else if ("3".equals(rsQueFin.getString("TIPIPI"))) {
            insLiv.setNamedParameter("OUTRASIPI", rsQueFin.getBigDecimal("VLRCTB"));
          }
        }

        // Models 0 and 1 are replaced by the model derived from the CFOP.
        if (rsQueFin.getInt("CODMODDOC") <= 1) {
          insLiv.setNamedParameter("CODMODDOC",
              getModelo(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("CODCFO"))));
        } else {
          insLiv.setNamedParameter("CODMODDOC",
              BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("CODMODDOC")));
        }
        insLiv.setNamedParameter("CHAVECTE", rsQueFin.getString("CHAVECTE"));
        insLiv.setNamedParameter("CHAVECTEREF", rsQueFin.getString("CHAVECTEREF"));
        insLiv.setNamedParameter("CODTRIB", rsQueFin.getBigDecimal("CODTRIB"));

        // DIFICMS is bound before the row is added to the batch.
        calculaDifIcmsFinanceiro(rsQueFin, insLiv, empVO);
        insLiv.addBatch();
        MonitorLiv.getCurrentJobInfo().setTotalFinanceiro(BigDecimal.valueOf(++fIntTotalRegistros));
      }

      insLiv.flushBatchTail();
    } finally {
      JdbcUtils.closeResultSet(rsQueFin);
      NativeSql.releaseResources(queFin);
      NativeSql.releaseResources(insLiv);
      NativeSql.releaseResources(queUfCid);
    }

    lisMSG.add(String.format("%d financeiro(s) gerado(s). " + formatTempoExecucao(tempoInicio),
        fIntTotalRegistros));
  }

  private String getUfCidade(int codCid, NativeSql queUfCid, Map<Integer, String> ufPorCidade)
      throws Exception, SQLException {
    String uf = null;
    // Only found UFs are cached. A missing city returns null and is queried again next time.
    if (ufPorCidade.containsKey(codCid))
      uf = ufPorCidade.get(codCid);
    else {
      queUfCid.setNamedParameter("CODCID", BigDecimal.valueOf(codCid));

      ResultSet rs = null;
      try {
        rs = queUfCid.executeQuery();
        if (rs.next()) {
        	uf = rs.getString("UF");
        	ufPorCidade.put(codCid, uf);
        }
      } finally {
        JdbcUtils.closeResultSet(rs);
      }
    }

    return uf;
  }

  private void calculaDifIcmsFinanceiro(ResultSet rsQueFin, NativeSql insLiv, DynamicVO empVO)
      throws SQLException, Exception {
    // Financial rows use origin 'F' with the row's base, rate and ICMS. A nonzero result also sets
    // the observation.
    DadosCalculoDifICMS dados = new DadosCalculoDifICMS();
    dados.setCalcDifItem("S".equals(rsQueFin.getString("CALCDIFICMS")));
    dados.setMetodoDeCalculo(empVO.asString("METCALCDIFICMS"));
    dados.setCalcDifICMS(rsQueFin.getString("CALCDIFICMS"));
    dados.setOrigem("F");
    dados.setUfOrigem((String) insLiv.getValueParameter("UFORIGEM"));
    dados.setUfDestino((String) insLiv.getValueParameter("UFDESTINO"));
    dados.setNuNota(BigDecimal.ZERO);
    dados.setSequencia(BigDecimal.ZERO);
    dados.setUfEmp(rsQueFin.getBigDecimal("CODUFEMP"));
    dados.setAliqICMS(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("ALIQICMS")));
    dados.setBaseICMS(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("BASEICMS")));
    dados.setVlrICMS(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("VLRICMS")));
    dados.setAliqDiferenca(BigDecimal.ZERO);
    dados.setVlrDifICMS(BigDecimal.ZERO);
    if (impostoHelper == null) {
      impostoHelper = new ImpostosHelpper();
    }

    impostoHelper.calculaDiferencialAliqICMS(dados);
    insLiv.setNamedParameter("DIFICMS", dados.getVlrDifICMS());
    if (BigDecimalUtil.getValueOrZero(dados.getVlrDifICMS()).compareTo(BigDecimal.ZERO) != 0) {
      insLiv.setNamedParameter("OBSERVACAO",
          StringUtils.getNullAsEmpty(strDifICMS) + " "
              + StringUtils.formatNumeric("0.00", dados.getVlrDifICMS()));
    }
  }

  private void removeLivroFinanceiro(LivGerSPBean params) throws Exception {
    NativeSql queFinDel = new NativeSql(jdbc);
    try {
      queFinDel.loadSql(LoaderLivDGerSql.class, "queFinDel.sql");
      queFinDel.setNamedParameter("DTINI", params.getData_inicio());
      queFinDel.setNamedParameter("DTFIM", params.getData_final());
      // The second pair of date bindings replaces the first: the start date, and the truncated end
      // plus one day.
      queFinDel.setNamedParameter("DTINI", new java.sql.Date(params.getData_inicio().getTime()));
      queFinDel.setNamedParameter("DTFIM",
          new java.sql.Date(XBase.addDayDateTime(XBase.trunc(params.getData_final()), 1).getTime()));
      queFinDel.setNamedParameter("CODEMP", fIntCodEmp);
      queFinDel.setNamedParameter("NUNOTA", params.getNunota());
      queFinDel.executeUpdate();
    } finally {
      NativeSql.releaseResources(queFinDel);
    }
  }

	private void inicializaLivroFinanceiro(NativeSql insLiv) {

        // Columns that stay the same for every financial entry.
        insLiv.setNamedParameter("ORIGEM", "F");
        insLiv.setNamedParameter("SEQUENCIA", BigDecimal.ONE);
        insLiv.setNamedParameter("EMPPARC", "P");
        insLiv.setNamedParameter("DIGITADO", "N");
        insLiv.setNamedParameter("BASEIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("ALIQIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRCTBTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASEICMSTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSTARE", BigDecimal.ZERO);
        insLiv.setNamedParameter("NUMLANC", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASERETENCAO", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASERETENCAOSEMRED", BigDecimal.ZERO);
        insLiv.setNamedParameter("ICMSRETENCAO", BigDecimal.ZERO);
        insLiv.setNamedParameter("DIFICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSCOMPL", BigDecimal.ZERO);
        insLiv.setNamedParameter("CHAVENFE", null);
        insLiv.setNamedParameter("DTENTSAIINFO", null);
        insLiv.setNamedParameter("CODANTECIPST", "N");
        insLiv.setNamedParameter("VLRICMSDIFALREM", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSDIFALDEST", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSFCP", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSFCPINT", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRSTFCPINT", BigDecimal.ZERO);
        insLiv.setNamedParameter("CODCONTATOENTREGA", null);
        insLiv.setNamedParameter("UFENTREGA", null);
    }


    private BigDecimal getCodCfoFinanceiro(ResultSet rsFin, String ufOrigem, String ufDestino) throws Exception {
        // A nonzero row CFOP is used as is. Otherwise direction and UF equality choose the column.
        // For example, an entry from another UF uses CODCFO_ENTRADA_FORA.
        if (rsFin.getInt("CODCFO") != 0) {
            return rsFin.getBigDecimal("CODCFO");
        }
        else if ("E".equals(rsFin.getString("ATUALLIVFIS"))) {
            if (ufOrigem.equals(ufDestino)) {
                return rsFin.getBigDecimal("CODCFO_ENTRADA");
            }
            else {
                return rsFin.getBigDecimal("CODCFO_ENTRADA_FORA");
            }
        }
        else {
            if (ufOrigem.equals(ufDestino)) {
                return rsFin.getBigDecimal("CODCFO_SAIDA");
            }
            else {
                return rsFin.getBigDecimal("CODCFO_SAIDA_FORA");
            }
        }
    }

    public void gerarReducaoZ(LivGerSPBean  params ) throws Exception {
        long tempoInicio = System.currentTimeMillis();
        int intCont;
        // A procedure writes the Z-reduction entries and returns the count in parameter 5.
        CallableStatement stpRedZ = jdbc.getConnection().prepareCall("{ call Stp_Gerar_Livro_Redz_Periodo(?,?,?,?,?) }"); //$NON-NLS-1$
        try {
            stpRedZ.setDate(1, new Date(params.getData_inicio().getTime()));
            stpRedZ.setDate(2, new Date( XBase.addDayDateTime(params.getData_final(), 1).getTime()));
            stpRedZ.setInt(3, params.getCod_empresa().intValue());
            stpRedZ.setInt(4, params.getCod_empresa_dest().intValue());
            stpRedZ.registerOutParameter(5, Types.INTEGER);
            stpRedZ.execute();

            intCont = stpRedZ.getInt(5);
        } finally {
            PersistenceHelper.releaseResources(stpRedZ);
        }

        MonitorLiv.getCurrentJobInfo().setTotalReducaoZ(BigDecimal.valueOf(intCont));
        // Singular wording for a count of 0 or 1, plural for more.
        lisMSG.add(String.format("%d redu\u00e7%s Z gerada%s.", intCont, intCont <= 1 ?  "\u00e3o" :  "\u00f5es", intCont <= 1 ? "" : "s")
                + formatTempoExecucao(tempoInicio));
    }

    /**
     * Elapsed time formatted as hours, minutes and seconds.
     */
    private String formatTempoExecucao(long start) throws Exception {
        return "Tempo: " + TimeUtils.milisegundos2HHmmss(System.currentTimeMillis() - start) + ".";
    }

    /**
     * Recomputes DIFICMS of the 9998 freight entry as base × rate / 100 − ICMS. For example,
     * 100.00 × 18 / 100 − 12.00 = 6.00. This happens only when it has no difference yet, has ICMS
     * and a rate, and that rate differs from the given one.
     */
    private void gravarDifIcmsFrete9998(BigDecimal nunota, BigDecimal codEmp, BigDecimal aliquota) throws Exception {
        EntitySaver livSaver = EntitySaver.build(livDAO);
        EntityQuery eq = EntityQuery.build(livDAO);
        DynamicVO vo = eq.forUpdate().where("NUNOTA = ? AND ORIGEM = 'E' AND SEQUENCIA = 9998 AND CODEMP = ?")
			.param(nunota).param(codEmp).maxResults(1).result();
        if (vo != null) {
            if (vo.asBigDecimalOrZero("DIFICMS").doubleValue() == 0.0
                    && vo.asBigDecimalOrZero("VLRICMS").doubleValue() != 0.0
                    && vo.asBigDecimalOrZero("ALIQICMS").doubleValue() != 0.0
                    && BigDecimalUtil.getRoundedDouble(vo.asBigDecimal("ALIQICMS").doubleValue(), 6) != BigDecimalUtil.getRounded(aliquota, 6).doubleValue()) {
                BigDecimal vlrDifICMS = BigDecimalUtil.getRounded(vo.asBigDecimal("BASEICMS").multiply(aliquota, BigDecimalUtil.MATH_CTX)
                    .divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).subtract(vo.asBigDecimal("VLRICMS"), BigDecimalUtil.MATH_CTX), 2);
                vo.setProperty("DIFICMS", vlrDifICMS);
                livSaver.update(vo);
            }
        }
    }

    private ResultSet getTGFDIN(BigDecimal nunota, BigDecimal sequencia, int codImp, int codInc, boolean isSimplesNacional) throws Exception {
        return getTGFDIN(nunota, sequencia, BigDecimal.valueOf(codImp), BigDecimal.valueOf(codInc), isSimplesNacional);
    }

    /**
     * Reads a TGFDIN row for the item and tax/incidence pair. The observation filter is zero when
     * ST with expenses is on, else the guaranteed-integral code. The caller closes the result.
     */
    private ResultSet getTGFDIN(BigDecimal nunota, BigDecimal sequencia, BigDecimal codImp, BigDecimal codInc, boolean isSimplesNacional) throws Exception {
        queTGFDIN.setNamedParameter("NUNOTA", nunota);
        queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
        queTGFDIN.setNamedParameter("CODIMP", codImp);
        queTGFDIN.setNamedParameter("CODINC", codInc);
        queTGFDIN.setNamedParameter("SIMPLESNAC", isSimplesNacional ? "S" : "N");
        queTGFDIN.setNamedParameter("CODOBSPADRAO", paramSomarSTDespesasAcessoriasAoGarantidoIntegral ? BigDecimal.ZERO : Integer.valueOf(estBib.getFCodObsGarantido()));
        return queTGFDIN.executeQuery();
    }

    private boolean ehConhecimentoDeTransporte(int codModDoc) {
        // Transport document models, which get species "CT".
        return CommonRules.arrayContains(new Object[] { 7, 8, 9, 10, 11, 26, 27, 57, 67, 902 }, codModDoc);
    }

    private void setValoresDifalFcp(DynamicVO livVO, ResultSet rset) throws Exception {
        // Values are copied only when one is nonzero. Entries swap remitter and destination DIFAL,
        // exits keep them.
        if (rset.getDouble("VLRICMSFCP") != 0.0 || rset.getDouble("VLRICMSDIFALREM") != 0.0 || rset.getDouble("VLRICMSDIFALDEST") != 0.0) {
            livVO.setProperty("VLRICMSFCP", rset.getBigDecimal("VLRICMSFCP"));
            if ("S".equals(livVO.asString("ENTSAI"))) {
                livVO.setProperty("VLRICMSDIFALREM", rset.getBigDecimal("VLRICMSDIFALREM"));
                livVO.setProperty("VLRICMSDIFALDEST", rset.getBigDecimal("VLRICMSDIFALDEST"));
            } else if ("E".equals(livVO.asString("ENTSAI"))) {
                livVO.setProperty("VLRICMSDIFALREM", rset.getBigDecimal("VLRICMSDIFALDEST"));
                livVO.setProperty("VLRICMSDIFALDEST", rset.getBigDecimal("VLRICMSDIFALREM"));
            }
        }
    }

    private void preencheChaveCTe(DynamicVO queLivVO, ResultSet rsetNota, boolean gerarChaveCTeRef) throws Exception {
        // Models 55/65 get the NF-e key. For 57/67, anything but sales (or a company with CTRC)
        // takes the CT-e key, or the NF-e key when the CT-e key is empty. Sales take the CT-e key
        // and, when requested, the referenced key of a complement or annulment.
        if (queLivVO.asInt("CODMODDOC") == 55 || queLivVO.asInt("CODMODDOC") == 65) {
            queLivVO.setProperty("CHAVENFE", rsetNota.getString("CHAVENFE"));
        } else if (queLivVO.asInt("CODMODDOC") == 57 || queLivVO.asInt("CODMODDOC") == 67) {
            if (!"V".equals(rsetNota.getString("TIPMOV")) || dmTSI.empresaTemCtrc(queLivVO.asBigDecimal("CODEMP"))) {
                if (!StringUtils.isEmpty(rsetNota.getString("CHAVECTE"))) {
                    queLivVO.setProperty("CHAVECTE", rsetNota.getString("CHAVECTE"));
                } else if (!StringUtils.isEmpty(rsetNota.getString("CHAVENFE"))) {
                    queLivVO.setProperty("CHAVECTE", rsetNota.getString("CHAVENFE"));
                }
            } else {
                queLivVO.setProperty("CHAVECTE", rsetNota.getString("CHAVECTE"));
                if (gerarChaveCTeRef) {
                    String tipoCTe = rsetNota.getString("TIPOCTE");
                    if (TipoCTe.COMPLEMENTAR.getTipo().equals(tipoCTe) || TipoCTe.ANULACAO.getTipo().equals(tipoCTe)) {
                        queLivVO.setProperty("CHAVECTEREF", getChaveCTeRef(rsetNota));
                    }
                }
            }
        }
    }

    private String getChaveCTeRef(ResultSet rsetNota) throws SQLException, Exception {
        String chaveCTeRef = null;
        ResultSet rsetNotaOrig = null;
        try {
            queNotaOrig.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsetNota.getBigDecimal("NUNOTA")));
            rsetNotaOrig = queNotaOrig.executeQuery();
            // Referenced key only when the origin note is a sale. A null key becomes "" and no
            // origin gives null.
            if (rsetNotaOrig.next()) {
                if ("V".equals(rsetNotaOrig.getString("TIPMOV"))) {
                    chaveCTeRef = StringUtils.getNullAsEmpty(rsetNotaOrig.getString("CHAVECTE"));
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rsetNotaOrig);
        }
        return chaveCTeRef;
    }

    private void setValoresFCPInterno(DynamicVO livVO, ResultSet rset) throws Exception {
        // Internal FCP and FCP ST are copied only when either is nonzero.
        if (rset.getDouble("VLRICMSFCPINT") != 0.0 || rset.getDouble("VLRSTFCPINT") != 0.0) {
            livVO.setProperty("VLRICMSFCPINT", rset.getBigDecimal("VLRICMSFCPINT"));
            livVO.setProperty("VLRSTFCPINT", rset.getBigDecimal("VLRSTFCPINT"));
        }
    }

    private boolean ehCFeSat(BigDecimal nunota) throws Exception {
        boolean ehCFeSat = false;

        // Checked only in separate mode. It is true when the SAT query returns a row for the note.
        if (booGravarSeparado) {
            String chaveCTeRef = null;
            ResultSet rsetValidarSAT = null;
            try {
                queValidarSAT.setNamedParameter("NUNOTA", nunota);
                rsetValidarSAT = queValidarSAT.executeQuery();
                ehCFeSat = rsetValidarSAT.next();
            } finally {
                JdbcUtils.closeResultSet(rsetValidarSAT);
            }
        }
        return ehCFeSat;
    }

    private void resolveValoresDeST(DynamicVO livVO) {
        // Internal FCP ST is netted out of ICMSRETENCAO, never below zero. For example, 100.00 −
        // 20.00 = 80.00, while 10.00 − 20.00 gives 0.
        if (livVO.asBigDecimalOrZero("ICMSRETENCAO").compareTo(BigDecimal.ZERO) > 0 && livVO.asBigDecimalOrZero("VLRSTFCPINT").compareTo(BigDecimal.ZERO) > 0) {
            if (livVO.asBigDecimalOrZero("ICMSRETENCAO").compareTo(livVO.asBigDecimalOrZero("VLRSTFCPINT")) > 0) {
                livVO.setProperty("ICMSRETENCAO", livVO.asBigDecimalOrZero("ICMSRETENCAO").subtract(livVO.asBigDecimalOrZero("VLRSTFCPINT")));
            } else {
                livVO.setProperty("ICMSRETENCAO", BigDecimal.ZERO);
            }
        }
    }

    private void ajusteAutomaticoIpi(br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean p) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            // Uses its own session, closed in the finally block, with a session flag set while it
            // runs.
            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();

            JapeSession.putProperty("br.com.meldaria.livro.ajuste.auto.ipi", true);

            java.sql.Date dtIni = new java.sql.Date(p.getData_inicio().getTime());
            java.sql.Date dtFim = new java.sql.Date(XBase.addDayDateTime(XBase.trunc(p.getData_final()), 1).getTime());

            NativeSql queDelTGFAJI = null;
            try {
                queDelTGFAJI = new NativeSql(jdbc);
                // Existing TGFAJI rows for the period, and the TGFIJI item rows of its entry notes,
                // are deleted first, so rerunning the same period replaces the adjustments instead
                // of adding a second row per note.
                queDelTGFAJI.appendSql("DELETE FROM TGFAJI WHERE DTDOC >= :DTINI AND DTDOC < :DTFIM");
                queDelTGFAJI.setNamedParameter("DTINI", dtIni);
                queDelTGFAJI.setNamedParameter("DTFIM", dtFim);
                queDelTGFAJI.executeUpdate();
                NativeSql.releaseResources(queDelTGFAJI);
                queDelTGFAJI = new NativeSql(jdbc);
                queDelTGFAJI.appendSql("DELETE FROM TGFIJI WHERE NUNOTA IN (SELECT LIV.NUNOTA FROM TGFLIV LIV WHERE LIV.ENTSAI = 'E' AND LIV.ORIGEM = 'E' AND LIV.DTDOC >= :DTINI AND LIV.DTDOC < :DTFIM)");
                queDelTGFAJI.setNamedParameter("DTINI", dtIni);
                queDelTGFAJI.setNamedParameter("DTFIM", dtFim);
                queDelTGFAJI.executeUpdate();
            } finally {
                NativeSql.releaseResources(queDelTGFAJI);
            }

            // Each qualifying entry item gets an adjustment of VLRTOT × 0.5 × IPI% / 100. For
            // example, 1000.00 at 10% gives 50.00. This covers goods (USOPROD 'M') from partners
            // flagged ENQART227, dated in the period.
            NativeSql sqlInsertTGFIJI = new NativeSql(jdbc);
            sqlInsertTGFIJI.appendSql(" INSERT INTO TGFIJI (NUNOTA, SEQUENCIA, CODPROD, VLRAJUSTE, CODUSU, DTALTER) ");
            sqlInsertTGFIJI.appendSql(" SELECT LIV.NUNOTA, LIV.SEQUENCIA, PRO.CODPROD,");
            sqlInsertTGFIJI
                    .appendSql(" ( (ITE.VLRTOT * 0.5) * IPI.PERCENTUAL/100) AS VLRAJUSTE, ");
            sqlInsertTGFIJI.appendSql(" ${user.name}.STP_GET_CODUSULOGADO(), dbDate() ");
            sqlInsertTGFIJI.appendSql(" FROM  TGFLIV LIV ");
            sqlInsertTGFIJI.appendSql("    ,  TGFITE ITE ");
            sqlInsertTGFIJI.appendSql("    , TGFPRO PRO ");
            sqlInsertTGFIJI.appendSql("    , TGFPAR PAR ");
            sqlInsertTGFIJI.appendSql("    , TGFIPI IPI  ");
            sqlInsertTGFIJI.appendSql("    WHERE LIV.NUNOTA = ITE.NUNOTA AND ");
            sqlInsertTGFIJI.appendSql("    LIV.SEQUENCIA = ITE.SEQUENCIA AND ");
            sqlInsertTGFIJI.appendSql("    ITE.CODPROD = PRO.CODPROD AND  ");
            sqlInsertTGFIJI.appendSql("    PRO.CODIPI = IPI.CODIPI AND ");
            sqlInsertTGFIJI.appendSql("    LIV.CODPARC = PAR.CODPARC AND ");
            sqlInsertTGFIJI.appendSql("    LIV.ENTSAI ='E' AND ");
            sqlInsertTGFIJI.appendSql("    LIV.ORIGEM ='E' AND ");
            sqlInsertTGFIJI.appendSql("    PRO.USOPROD = 'M' AND ");
            sqlInsertTGFIJI.appendSql("    NULLVALUE(PAR.ENQART227, 'N') = 'S' AND ");
            sqlInsertTGFIJI.appendSql("    LIV.DTDOC >= :DTINI AND  ");
            sqlInsertTGFIJI.appendSql("    LIV.DTDOC < :DTFIM   ");

            sqlInsertTGFIJI.setNamedParameter("DTINI", dtIni);
            sqlInsertTGFIJI.setNamedParameter("DTFIM", dtFim);
            sqlInsertTGFIJI.executeUpdate();
            NativeSql.releaseResources(sqlInsertTGFIJI);

            // One adjustment row per note sums its item adjustments and copies identifiers from
            // the book entries.
            NativeSql sqlInsertTGFAJI = new NativeSql(jdbc);
            sqlInsertTGFAJI.appendSql(
                    " INSERT INTO TGFAJI(NUNOTA, CODPARC, DIGITADO, VLRAJUSTE, ");
            sqlInsertTGFAJI.appendSql(" OBSERVACAO, CODUSU, DTALTER, CODEMP, ");
            sqlInsertTGFAJI
                    .appendSql(" SERIENOTA, CODMODDOC, DTDOC, CHAVENFE, NUMNOTA) ");
            sqlInsertTGFAJI
                    .appendSql(" SELECT IJI.NUNOTA, LIV.CODPARC,  'N' AS DIGITADO, SUM(IJI.VLRAJUSTE) AS VLRAJUSTE, ");
            sqlInsertTGFAJI
                    .appendSql(" 'CR\u00c9DITO IPI ART. 227' AS OBSERVACAO, IJI.CODUSU, IJI.DTALTER,  LIV.CODEMP, ");
            sqlInsertTGFAJI
                    .appendSql(" LIV.SERIENOTA, LIV.CODMODDOC, LIV.DTDOC, LIV.CHAVENFE, LIV.NUMNOTA");
            sqlInsertTGFAJI.appendSql(" FROM TGFIJI IJI ");
            sqlInsertTGFAJI.appendSql(" INNER JOIN TGFLIV LIV ON LIV.NUNOTA = IJI.NUNOTA AND LIV.SEQUENCIA = IJI.SEQUENCIA AND LIV.ORIGEM = 'E' ");
            sqlInsertTGFAJI.appendSql(" WHERE LIV.DTDOC >= :DTINI  ");
            sqlInsertTGFAJI.appendSql(" AND  LIV.DTDOC < :DTFIM ");
            sqlInsertTGFAJI
                    .appendSql(" GROUP BY IJI.NUNOTA, CODPARC,   CODUSU, DTALTER, CODEMP, SERIENOTA, CODMODDOC, DTDOC, CHAVENFE, NUMNOTA ");
            sqlInsertTGFAJI.setNamedParameter("DTINI", dtIni);
            sqlInsertTGFAJI.setNamedParameter("DTFIM", dtFim);

            sqlInsertTGFAJI.executeUpdate();
            NativeSql.releaseResources(sqlInsertTGFAJI);
        } finally {
            // The flag is cleared and the session closed even when a statement fails.
            JapeSession.putProperty("br.com.meldaria.livro.ajuste.auto.ipi", false);
            JdbcWrapper.closeSession(jdbc);
        }
    }
}
