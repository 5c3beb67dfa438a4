package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.sql.LoaderLivDEFDSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.EcfReducaoZService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.ObjectNotFoundException;

import org.apache.commons.lang.mutable.MutableDouble;

public class LivDEFD {
	/**
	 * Joins the parts of a queTGFTIELocate key in makeKeyTGFTIE, so type T with rates 18 and 12
	 * becomes "T#18#12".
	 */
	private static final char KEY_SEPARATOR = '#';
	
	/**
	 * ValidarTGFRGM fills this format: the %d takes the company code as an int and the %s takes
	 * the specific reason, which appears after a line break.
	 */
	private static final String TGFRGM_ERROR = "Empresa %d. Preferências da empresa, aba \"Regime de Apuração da Contribuição Social e de Apropriação de Crédito\"."
			+ "\n%s";

	// Parâmetros definidos em setParamsQueTotItens e repassados a queItensNota
	String param_TEMKIT="";
	/**
	 * These three fields and param_TEMKIT are reset to "" at the start of each
	 * setParamsQueTotItens call, so values from an earlier note never reach SelecionaItensNota.
	 */
	String param_FSTEMBUT="";
	String param_UsoProd="";
	
	/**
	 * Shared by every NativeSql that createNativeSql builds and passed to the helper services, so
	 * all queries run on the one connection wrapper given to the constructor.
	 */
	JdbcWrapper jdbc;
	EntityFacade entityFacade;
	/**
	 * Consulted only when configurar binds TEMSUVI on queItensNota: its Tem() result selects "S"
	 * or "N".
	 */
	SuvinilService dmSuvinil = null;
	private EstBibService estbib = null;
	private BasDTSIService dmTSI = null;
	private EcfReducaoZService dmReducaoZ = null;
	/**
	 * When true, blocoMarcado and registroMarcado answer true for every block and record, so the
	 * TGFEFB/TGFEFR flags loaded by AbreBlocosRegistros are ignored.
	 */
	private boolean booForcarGeracao = false;
	/**
	 * Read once from a system parameter in the constructor; when set, the CSTSEMCREDEFDCT sections
	 * of six queries are activated before their default texts are captured.
	 */
	private boolean booCSTSemCredEFDCt = false;
	/**
	 * Public and read by setParamsQueTotItens: true binds UsoProd "S" and false binds "*", so it
	 * must be set before that call to take effect on the note.
	 */
	public boolean booTirarISS = false;
	/**
	 * Enables the extra step in the MutableDouble getValoresPisCofins that divides per-unit
	 * PIS/COFINS rates and bases by the product's AD_QTDPISCOFINS.
	 */
	private boolean booNATIVAPISCOFINS = false;
	/**
	 * Set in the constructor when table TSIALT has column AD_CODEMP; abreTSIALTCodigoProduto then
	 * binds AD_CODEMP, which exists in the query only in that case.
	 */
	private boolean booTemProdAntigo = false;
	/**
	 * Read from the codigo.pais.brasil parameter and bound as CODPAISBRASIL each time abreRegP100
	 * runs.
	 */
	public int fintCODPAISBRASIL;
	
	/**
	 * Formats only the year of the period start, bound as ANO when abreRegF120 reads TCBDEP.
	 */
	private SimpleDateFormat DATE_FORMAT_YEAR = new SimpleDateFormat("yyyy");
	/**
	 * Turns the period start into a dd/MM/yyyy string for the DTREF and MOV_DTREF parameters of
	 * abreRegF130, which are therefore bound as text rather than as a timestamp.
	 */
	private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Cutoff compared with the period start in AbreRegC100 to choose between the MODDOC65 and DOC
	 * sections of queRegC100.
	 */
	public static final Date DAT_01_09_2014;
	
	private static final int NAO_ATUALIZA_FINANCEIRO = 0;
	private static final String EMISSAO_TERCEIRO = "1";
	
	/* VETORES DE DADOS */
	public BufferedWriter cliEFD;
	/**
	 * Nothing in this class adds to the A-series collections; they are public so that other code
	 * holding this instance can share them. The list keeps insertion order and the maps group
	 * child beans under a BigDecimal key.
	 */
	public List<queMRegA100Bean> queMRegA100 = new ArrayList<>();
	public Map<BigDecimal, List<queMRegA110Bean>> queMRegA110 = new HashMap<>();
	public Map<BigDecimal, List<queMRegA111Bean>> queMRegA111 = new HashMap<>();
	public Map<BigDecimal, List<queMRegA120Bean>> queMRegA120 = new HashMap<>();
	public Map<BigDecimal, List<queMRegA170Bean>> queMRegA170 = new HashMap<>();
	public Map<String, queMRegA111Bean> queMRegA111Locate = new HashMap<>();
	/**
	 * Filled by gravaRegistro9900 only while record 9900 is marked or generation is forced; each
	 * entry holds a record type and its line count.
	 */
	public List<queMReg9900Bean> queMReg9900 = new ArrayList<>();
	public List<queMReg0140Bean> queMReg0140 = new ArrayList<>();
	public List<queMReg0145Bean> queMReg0145 = new ArrayList<>();
	public List<queMReg0400Bean> queMReg0400 = new ArrayList<>();
	public List<queMReg0150Bean> queMReg0150 = new ArrayList<>();
	public List<queMReg0200Bean> queMReg0200 = new ArrayList<>();
	public List<queMRegC190Bean> queMRegC190 = new ArrayList<>();
	public List<queMRegC380Bean> queMRegC380 = new ArrayList<>();
	public List<queMRegC490Bean> queMRegC490 = new ArrayList<>();
	public List<queMRegD500Bean> queMRegD500 = new ArrayList<>();

	public List<queMRegC400Bean> queMRegC400 = new ArrayList<>();
	public List<queMRegC100Bean> queMRegC100 = new ArrayList<>();
	/**
	 * A LinkedHashMap, so iteration follows the order in which keys were first put.
	 */
	public Map<BigDecimal, queMRegC111Bean> queMRegC111 = new LinkedHashMap<>();
	public List<queMRegC120Bean> queMRegC120 = new ArrayList<>();
	public List<queMRegC170Bean> queMRegC170 = new ArrayList<>();
	public Map<String, queMRegC170Bean> queMRegC170SeqNota = new HashMap<>();
	public List<queMReg0500Bean> queMReg0500 = new ArrayList<>();
	public List<queMReg0600Bean> queMReg0600 = new ArrayList<>();
	/**
	 * TreeSets order their beans by natural ordering, so these bean types must be Comparable, and
	 * a bean that compares equal to one already present is not added.
	 */
	public Set<queMReg0190Bean> queMReg0190 = new TreeSet<>();
	public Set<queMReg0450Bean> queMReg0450 = new TreeSet<>();
	
	/**
	 * Filled by guardarEstabelecimento: sorted ascending, free of duplicates, and never holding
	 * zero.
	 */
	public Set<BigDecimal> cliEmp0140 = new TreeSet<>();
	/**
	 * Filled by guardarContaContabil under the key "account-planCompany-CNPJ14", keeping the first
	 * bean for each key and the order in which keys first appeared.
	 */
	public Map<String, CliContas0500Bean> cliContas0500 = new LinkedHashMap<>();
	/**
	 * Filled by preparaContas0500 under the key "CODEMP-CTACTB"; only the first row read for a key
	 * is stored.
	 */
	public Map<String, DadosConta> cliContasEmp0500 = new LinkedHashMap<>();
	/**
	 * Distinct plan-of-accounts company codes gathered by guardarContaContabil; preparaContas0500
	 * turns them into its IN clause and skips the query when the list is empty.
	 */
	public List<BigDecimal> lisEmpPlaCtaCtb = new ArrayList<>();
	/**
	 * Distinct non-zero cost centres in the order guardarCentroCusto first saw them; the duplicate
	 * check is a linear contains on the list.
	 */
	public List<BigDecimal> cliCCusto0600 = new ArrayList<>();
	/**
	 * Cache for getEmpresaPlanoContas; only found results are stored, so a company with no row is
	 * looked up again on every call.
	 */
	public Map<BigDecimal, BigDecimal> lisEmpPlanoContas = new HashMap<>();
	
	/**
	 * Maps "type#rate#reducedRate" to INDTRIB for a single ECF machine; AbreTGFTIE clears and
	 * refills it, so it only ever reflects the last machine loaded.
	 */
	public Map<String, BigDecimal> queTGFTIELocate = new HashMap<>();
	/**
	 * Blocks with GERARBLOCO = 'S', keyed by block code; blocoMarcado checks membership only.
	 */
	public Map<String, memTGFEFBBean> memTGFEFB = new HashMap<>();
	/**
	 * Records with GERARREGISTRO = 'S', keyed by record code, each keeping its entry and exit
	 * flags for registroMarcado.
	 */
	public Map<String, memTGFEFRBean> memTGFEFR = new HashMap<>();
	/**
	 * Lazy cache of title-type descriptions filled by getDescrTipTit and emptied by
	 * limpaMemTGFTIT.
	 */
	public Map<Integer, String> memTGFTIT = new HashMap<>();
	
	public Map<BigDecimal, List<queMReg0205Bean>> queMReg0205 = new HashMap<>();
	public Map<BigDecimal, List<queMReg0206Bean>> queMReg0206 = new HashMap<>();
	public Map<String, List<queMRegC191Bean>> queMRegC191 = new HashMap<>();
	public Map<String, List<queMRegC195Bean>> queMRegC195 = new HashMap<>();
	public Map<String, queMRegC191Bean> queMRegC191Locate = new HashMap<>();
	public Map<String, queMRegC195Bean> queMRegC195Locate = new HashMap<>();
	public Map<String, List<queMRegC198Bean>> queMRegC198 = new HashMap<>();
	public Map<String, List<queMRegC199Bean>> queMRegC199 = new HashMap<>();
	public List<queMRegC381Bean> queMRegC381 = new ArrayList<>();
	public List<queMRegC385Bean> queMRegC385 = new ArrayList<>();
	public Map<String, queMRegC381Bean> queMRegC381Locate = new HashMap<>();
	public Map<String, queMRegC385Bean> queMRegC385Locate = new HashMap<>();
	public Map<BigDecimal, queMRegC110Bean> queMRegC110 = new HashMap<>();
	public Map<String, queMRegC180Bean> queMRegC180 = new HashMap<>();
	public Map<String, List<queMRegC181Bean>> queMRegC181 = new HashMap<>();
	public Map<String, List<queMRegC185Bean>> queMRegC185 = new HashMap<>();
	public Map<String, List<queMRegC188Bean>> queMRegC188 = new HashMap<>();
	public Map<String, queMRegC181Bean> queMRegC181Locate = new HashMap<>();
	public Map<String, queMRegC185Bean> queMRegC185Locate = new HashMap<>();
	public Map<String, queMRegC188Bean> queMRegC188Locate = new HashMap<>();
	
	public Map<String, List<queMRegC491Bean>> queMRegC491  = new HashMap<>();
	public Map<String, queMRegC491Bean> queMRegC491Locate = new HashMap<>();
	public Map<String, List<queMRegC495Bean>> queMRegC495 = new HashMap<>();
	public Map<String, queMRegC495Bean> queMRegC495Locate = new HashMap<>();
	public Map<String, List<queMRegC499Bean>> queMRegC499 = new HashMap<>();
	public Map<String, queMRegC499Bean> queMRegC499Locate = new HashMap<>();
	
	public List<queMRegC500Bean> queMRegC500 = new ArrayList<>();
	public Map<BigDecimal, List<queMRegC501Bean>> queMRegC501 = new HashMap<>();
	public Map<BigDecimal, List<queMRegC505Bean>> queMRegC505 = new HashMap<>();
	public Map<BigDecimal, List<queMRegC509Bean>> queMRegC509 = new HashMap<>();
	public Map<String, queMRegC501Bean> queMRegC501Locate = new HashMap<>();
	public Map<String, queMRegC505Bean> queMRegC505Locate = new HashMap<>();
	public Map<String, queMRegC509Bean> queMRegC509Locate = new HashMap<>();
	/**
	 * Keyed by the bean itself, so lookups depend on the equals and hashCode of the D501/D505/D509
	 * bean classes.
	 */
	public Map<queMRegD501Bean, queMRegD501Bean> queMRegD501Locate = new HashMap<>();
	public Map<queMRegD505Bean, queMRegD505Bean> queMRegD505Locate = new HashMap<>();
	public Map<queMRegD509Bean, queMRegD509Bean> queMRegD509Locate = new HashMap<>();
	
	public Map<BigDecimal, List<queMRegD501Bean>> queMRegD501 = new HashMap<>();
	public Map<BigDecimal, List<queMRegD505Bean>> queMRegD505 = new HashMap<>();
	public Map<BigDecimal, List<queMRegD509Bean>> queMRegD509 = new HashMap<>();
	public Map<Long, List<CliRegC405Bean>> cliRegC405 = new HashMap<>();
	public Map<String, List<CliRegC481Bean>> cliRegC481 = new HashMap<>();
	public Map<String, List<CliRegC485Bean>> cliRegC485 = new HashMap<>();
	public Map<String, List<CliRegC489Bean>> cliRegC489 = new HashMap<>();
	public Map<String, CliRegC481Bean> cliRegC481Locate = new HashMap<>();
	public Map<String, CliRegC485Bean> cliRegC485Locate = new HashMap<>();
	public Map<String, CliRegC489Bean> cliRegC489Locate = new HashMap<>();
	/**
	 * Per establishment, partner codes from guardarParceiro; the TreeSet keeps them sorted and
	 * unique, while the outer LinkedHashMap keeps establishments in first-seen order.
	 */
	public Map<BigDecimal, Set<BigDecimal>> cliParc0150Map = new LinkedHashMap<>();
	/**
	 * Per establishment, information codes from guardarInf0450; the LinkedHashSet keeps them in
	 * first-seen order without duplicates.
	 */
	public Map<BigDecimal, Set<BigDecimal>> inf0450Map = new LinkedHashMap<>();
	
	public Map<String, cliMRegM400Bean> cliMRegM400 = new HashMap<>();
	public Map<String, cliMRegM410Bean> cliMRegM410 = new HashMap<>();
	public Map<String, List<cliMRegM410Bean>> cliMRegM410List = new HashMap<>();
	public Map<String, cliMRegM800Bean> cliMRegM800 = new HashMap<>();
	public Map<String, cliMRegM810Bean> cliMRegM810 = new HashMap<>();
	public Map<String, List<cliMRegM810Bean>> cliMRegM810List = new HashMap<>();
	
	public Map<String, cliVol0190Bean> cliVol0190 = new LinkedHashMap<>();
	public List<queMRegD100Bean> queMRegD100 = new ArrayList<>();
	public Map<BigDecimal, List<queMRegD101Bean>> queMRegD101 = new HashMap<>();
	public Map<BigDecimal, List<queMRegD105Bean>> queMRegD105 = new HashMap<>();
	public Map<BigDecimal, List<queMRegD111Bean>> queMRegD111 = new HashMap<>();
	public Map<String, queMRegD101Bean> queMRegD101Locate = new HashMap<>();
	public Map<String, queMRegD105Bean> queMRegD105Locate = new HashMap<>();
	public Map<String, queMRegD111Bean> queMRegD111Locate = new HashMap<>();
	public List<queMRegD200Bean> queMRegD200 = new ArrayList<>();
	public Map<String, List<queMRegD201Bean>> queMRegD201 = new HashMap<>();
	public Map<String, List<queMRegD205Bean>> queMRegD205 = new HashMap<>();
	public Map<String, List<queMRegD209Bean>> queMRegD209 = new HashMap<>();
	public Map<String, queMRegD200Bean> queMRegD200Locate = new HashMap<>();
	public Map<String, queMRegD201Bean> queMRegD201Locate = new HashMap<>();
	public Map<String, queMRegD205Bean> queMRegD205Locate = new HashMap<>();
	public Map<String, queMRegD209Bean> queMRegD209Locate = new HashMap<>();
	
	public List<queMRegF200Bean> queMRegF200 = new ArrayList<>();
	public List<queMRegF600Bean> queMRegF600 = new ArrayList<>();	
	public Map<String, queMRegF600Bean> queMRegF600Locate = new HashMap<>();
	/**
	 * Operation types per company in first-seen order, fed by guardarTOP; cliTOP0400Locate holds
	 * the "company_type" keys that stop duplicates.
	 */
	public Map<BigDecimal, List<BigDecimal>> cliTOP0400 = new LinkedHashMap<>();
	public Map<String, BigDecimal> cliTOP0400Locate = new LinkedHashMap<>();
	/**
	 * Products per establishment, fed by guardarProduto; cliProd0200Locate indexes the same beans
	 * by "company_productCode" so each pair is added once.
	 */
	public Map<BigDecimal, List<CliProd0200Bean>> cliProd0200 = new LinkedHashMap<>();
	public Map<String, CliProd0200Bean> cliProd0200Locate = new LinkedHashMap<>();
	
	/**
	 * A TreeMap, so C175 entries come out sorted by their string key and not in insertion order.
	 */
	public Map<String, cliMRegC175Bean> cliMRegC175 = new TreeMap<>();
	
	public Map<String, queMReg1300Bean> queMReg1300 = new LinkedHashMap<>();
	public Map<String, queMReg1700Bean> queMReg1700 = new LinkedHashMap<>();
	public Map<String, queMReg1900Bean> queMReg1900 = new LinkedHashMap<>();
	public Map<String, cliContasC500Bean> cliContasC500 = new LinkedHashMap<>();
	public Map<String, queMRegF111Bean> queMRegF111 = new LinkedHashMap<>();
	public Map<String, queMRegF500Bean> queMRegF500 = new LinkedHashMap<>();
	public Map<String, List<queMRegF509Bean>> queMRegF509 = new LinkedHashMap<>();
	public Map<String, queMRegF510Bean> queMRegF510 = new LinkedHashMap<>();
	public Map<String, queMRegF525Bean> queMRegF525 = new LinkedHashMap<>();
	public Map<String, queMRegF550Bean> queMRegF550 = new LinkedHashMap<>();
	public Map<String, List<queMRegF559Bean>> queMRegF559 = new LinkedHashMap<>();
	public Map<String, queMRegF560Bean> queMRegF560 = new LinkedHashMap<>();
	public Map<String, queMRegP200Bean> queMRegP200 = new HashMap<>();
	public Map<String, queMRegP100Bean> queMRegP100 = new LinkedHashMap<>();
	public Map<String, List<queMRegP199Bean>> queMRegP199 = new LinkedHashMap<>();
	public List<queMReg1010Bean> queMReg1010 = new ArrayList<>();
	
	public Map<String, queMRegP199Bean> queMRegP199Locate = new LinkedHashMap<>();
	public Map<String, queMRegF509Bean> queMRegF509Locate = new LinkedHashMap<>();
	public Map<String, queMRegF559Bean> queMRegF559Locate = new LinkedHashMap<>();

	/**
	 * The D600 and C800/C860 families use TreeMaps at both levels, so iteration is in ascending
	 * key order.
	 */
	public Map<String, QueMRegD600Bean> queMRegD600 = new TreeMap<>();
	public Map<String, Map<String, QueMRegD601Bean>> queMRegD601 = new TreeMap<>();
	public Map<String, Map<String, QueMRegD605Bean>> queMRegD605 = new TreeMap<>();

	public Map<String, QueMRegC800Bean> queMRegC800 = new TreeMap<>();
	public Map<String, Map<String, QueMRegC810Bean>> queMRegC810 = new TreeMap<>();
	public Map<String, QueMRegC860Bean> queMRegC860 = new TreeMap<>();
	public Map<String, Map<String, QueMRegC870Bean>> queMRegC870 = new TreeMap<>();

	/**
	 * Process beans keyed globally by "nuProcesso_sequencia"; cliProcesso1010PorEmp holds the same
	 * beans grouped and sorted per company.
	 */
	public Map<String, CliProcesso1010Bean> cliProcesso1010Locate = new LinkedHashMap<>();
	public Map<BigDecimal, List<CliProcesso1010Bean>> cliProcesso1010PorEmp = new LinkedHashMap<>();

	/**
	 * The Default* strings hold each query's SQL after the constructor's dialect and feature
	 * edits; configurar and the per-call methods reset a query to these before editing it, so
	 * edits from an earlier call never build up.
	 */
	String DefaultRegA100, DefaultRegC100, DefaultRegC170, DefaultRegC180, DefaultRegC190, DefaultRegC380;
	String DefaultRegECF, DefaultRegC500, DefaultRegD100, DefaultRegD200, DefaultRegD500, DefaultRegF100;
	String DefaultqueTGFDIN, DefaultRegC395, DefaultRegC396, DefaultqueRegF500, DefaultqueNotasFinan;
	String DefaultqueDadosNota, DefaultqueResumoPisCofins, DefaultqueRegF550, DefaultqueRegF120, DefaultqueRegF130;
	String defaultQueProcessoNota, defaultQueProcessoFinanceiro, DefaultReg0111, DefaultRegP100;

	/* QUERIES SQL */
	private final NativeSql queReg0035;
	/**
	 * Each query is loaded once in the constructor with statement reuse turned on, and is then
	 * re-bound and re-run on every call instead of being rebuilt.
	 */
	private final NativeSql queReg0100;
	private final NativeSql queReg0110;
	private final NativeSql queRegP100;
	private final NativeSql queReg0111;
	private final NativeSql queRegA100;
	private final NativeSql queRegC100;
	private final NativeSql queRegC170;
	private final NativeSql queRegC180;
	private final NativeSql queRegC190;
	private final NativeSql queRegC380;
	private final NativeSql queRegC395;
	private final NativeSql queECF;
	private final NativeSql queRegC500;
	private final NativeSql queRegD100;
	private final NativeSql queRegD200;
	private final NativeSql queRegD500;
	private final NativeSql queRegF100;
	private final NativeSql queRegF100Juros;
	private final NativeSql queRegF100Descontos;
	private final NativeSql queRegF100Multas;
	private final NativeSql queRegF100Estilo;
	private final NativeSql queRegF100_Notas;
	
	private final NativeSql queItensNota;
	public NativeSql queTotDescItens;
	public NativeSql queRegA170;
	public NativeSql queTotItensServico;
	private final NativeSql queTotItens;
	private final NativeSql queItensECF;	
	private final NativeSql queRegF600;
	public final NativeSql queTGFDIN;
	public final NativeSql queTGFPRONativa;
	public NativeSql queRegF120;
	public NativeSql queRegF200;
	public NativeSql queRegF200Estilo;
	public NativeSql queEstruturaEstilo;
	public NativeSql queRegF200Box;
	
	public NativeSql queRegF130;
	public NativeSql queTCBDEP;

	private final NativeSql queReg0000;
	private final NativeSql queDadosFiliais;
	private final NativeSql queReg0140;
	private final NativeSql queCanc;
	private final NativeSql queDadosEmpresa;
	private final NativeSql queEmpresa;
	private final NativeSql queRegC120;
	public NativeSql queDadosParceiro;
	public NativeSql queDadosConta;
	public NativeSql queDadosProd;
	public NativeSql queDadosCCusto;
	public NativeSql queDadosProcesso;
	public NativeSql queRegA120;
	public NativeSql queTGFFIN;
	private NativeSql queTGFIMN;
	public NativeSql queTOP;
	private NativeSql queTSIALTAnterior;
	private NativeSql queTSIALTCodigoProduto;
	private NativeSql queTSIALTReferencia;
	public NativeSql queTSIALTProd;
	private NativeSql queTGFTIE;
	private NativeSql queTGFIEC_Outros;
	public final NativeSql queRegC396;
	public final NativeSql queRegF500;
	public final NativeSql queTGFREN;
	public final NativeSql queNotasFinan;
	public final NativeSql queDadosNota;
	public final NativeSql queResumoPisCofins;
	public final NativeSql queFinRatNat;
	private final NativeSql queRegF550;
	private final NativeSql queTGFTIT;
	private final NativeSql queTGFRNT;
	private NativeSql queCabRefCTE;
	private final NativeSql queRegD600;
	private final NativeSql queTSIIUF;
	private final NativeSql queRegBaseSat;
	private final NativeSql queProcessoNota;
	private final NativeSql queProcessoFinanceiro;
	public final NativeSql queRegF111_Notas;
	
	static {
		// Clearing the Calendar first zeroes the time fields, so the cutoff is midnight in the
		// JVM's default time zone and holds no trace of the current time.
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.MONTH, Calendar.SEPTEMBER);
		calendar.set(Calendar.YEAR, 2014);
		DAT_01_09_2014 = calendar.getTime();
	}
	
	/**
	 * Reads the generation parameters, creates the helper services on the same jdbc and
	 * entityFacade, loads every SQL file, and then applies edits in a fixed order: dialect,
	 * optional column checks, the F100 union, feature flags, and finally the capture of the
	 * Default* texts.
	 */
	@SuppressWarnings("deprecation")
	public LivDEFD(final JdbcWrapper jdbc, final EntityFacade entityFacade) throws Exception {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		this.booCSTSemCredEFDCt = MGECoreParameter.getParameterAsBoolean("mge.livro.ger.reg.sem.cred.pis.cofins.efd");
		this.booNATIVAPISCOFINS = MGECoreParameter.getParameterAsBoolean("mge.livro.nativa.pis.cofins");
		this.fintCODPAISBRASIL = MGECoreParameter.getParameterAsInt("codigo.pais.brasil");
		// All four services share the caller's connection wrapper and facade, so their queries run
		// on the same connection as this class's queries.
		this.dmSuvinil = new SuvinilService(jdbc, entityFacade);		
		this.dmTSI = new BasDTSIService(jdbc, entityFacade);
		this.estbib = new EstBibService(jdbc, entityFacade);
		this.dmReducaoZ = new EcfReducaoZService(jdbc, entityFacade);
		
		/* QUERIES INICIA O SQL - STATEMENTS*/
		queReg0035 = createNativeSql("queReg0035.sql");
		queReg0100 = createNativeSql("queReg0100.sql");
		queReg0110 = createNativeSql("queReg0110.sql");
		queRegP100 = createNativeSql("queRegP100.sql");
		queReg0111 = createNativeSql("queReg0111.sql");
		queRegA100 = createNativeSql("queRegA100.sql");
		queRegC100 = createNativeSql("queRegC100.sql");
		// Scrollable results let callers reposition the cursor; C100, C170, C396, queFinRatNat and
		// queRegBaseSat are made scrollable here, and other queries set it per call.
		queRegC100.setScrollableResult(true);
		queRegC170 = createNativeSql("queRegC170.sql");
		queRegC170.setScrollableResult(true);
		queRegC180 = createNativeSql("queRegC180.sql");
		queRegC190 = createNativeSql("queRegC190.sql");
		queRegC380 = createNativeSql("queRegC380.sql");
		queRegC395 = createNativeSql("queRegC395.sql");
		queRegC396 = createNativeSql("queRegC396.sql");
		queRegC396.setScrollableResult(true);
		queECF = createNativeSql("queECF.sql");
		queRegC500 = createNativeSql("queRegC500.sql");
		queRegD100 = createNativeSql("queRegD100.sql");
		queRegD200 = createNativeSql("queRegD200.sql");
		queRegD500 = createNativeSql("queRegD500.sql");
		queRegF100 = createNativeSql("queRegF100.sql");
		queRegF100Juros = createNativeSql("queRegF100Juros.sql");
		queRegF100Descontos = createNativeSql("queRegF100Descontos.sql");
		queRegF100Multas = createNativeSql("queRegF100Multas.sql");
		queRegF100Estilo = createNativeSql("queRegF100Estilo.sql");
		queRegF100_Notas = createNativeSql("queRegF100_Notas.sql");
		queItensNota = createNativeSql("queItensNota.sql");
		queTotDescItens = createNativeSql("queTotDescItens.sql");
		queRegA170 = createNativeSql("queRegA170.sql");
		queTotItensServico = createNativeSql("queTotItensServico.sql");
		queTotItens = createNativeSql("queTotItens.sql");
		queItensECF = createNativeSql("queItensECF.sql");
		queRegF600 = createNativeSql("queRegF600.sql");
		queTGFDIN = createNativeSql("queTGFDIN.sql");
		queTGFPRONativa = createNativeSql("queTGFPRONativa.sql");
		queRegF120 = createNativeSql("queRegF120.sql");
		queRegF200 = createNativeSql("queRegF200.sql");
		queRegF200Estilo = createNativeSql("queRegF200Estilo.sql");
		queEstruturaEstilo = createNativeSql("queEstruturaEstilo.sql");
		queRegF200Box = createNativeSql("queRegF200Box.sql");
		queRegF130 = createNativeSql("queRegF130.sql");
		queTCBDEP = createNativeSql("queTCBDEP.sql");
		
		queReg0000 = createNativeSql("queReg0000.sql");
		queDadosFiliais = createNativeSql("queDadosFiliais.sql");
		queReg0140 = createNativeSql("queReg0140.sql");
		queCanc = createNativeSql("queCanc.sql");
		queDadosEmpresa = createNativeSql("queDadosEmpresa.sql");
		queEmpresa = createNativeSql("queEmpresa.sql");
		queRegC120 = createNativeSql("queRegC120.sql");
		queDadosParceiro = createNativeSql("queDadosParceiro.sql");
		queDadosConta = createNativeSql("queDadosConta.sql");
		queDadosConta.setReuseStatements(true);
		queDadosProd = createNativeSql("queDadosProd.sql");
		queDadosCCusto = createNativeSql("queDadosCCusto.sql");
		queDadosProcesso = createNativeSql("queDadosProcesso.sql");
		queRegA120 = createNativeSql("queRegA120.sql");
		queTGFFIN = createNativeSql("queTGFFIN.sql");
		queTGFIMN = createNativeSql("queTGFIMN.sql");
		queTOP = createNativeSql("queTOP.sql");
		queTSIALTAnterior = createNativeSql("queTSIALTAnterior.sql");
		queTSIALTProd = createNativeSql("queTSIALTProd.sql");
		queTGFTIE = createNativeSql("queTGFTIE.sql");
		queTGFIEC_Outros = createNativeSql("queTGFIEC_Outros.sql");
		queTGFIEC_Outros.setReuseStatements(true);
		queTSIALTCodigoProduto = createNativeSql("queTSIALTCodigoProduto.sql");
		queTSIALTReferencia = createNativeSql("queTSIALTReferencia.sql");
		
		this.queRegF500 = createNativeSql("queRegF500.sql");
		this.queTGFREN = createNativeSql("queTGFREN.sql");
		this.queNotasFinan = createNativeSql("queNotasFinan.sql");
		this.queDadosNota = createNativeSql("queDadosNota.sql");
		this.queResumoPisCofins = createNativeSql("queResumoPisCofins.sql");
		this.queFinRatNat = createNativeSql("queFinRatNat.sql");
		this.queFinRatNat.setScrollableResult(true);
		this.queRegF550 = createNativeSql("queRegF550.sql");
		this.queTGFTIT = createNativeSql("queTGFTIT.sql");
		this.queTGFRNT = createNativeSql("queTGFRNT.sql");
		this.queCabRefCTE = createNativeSql("queCabRefCTE.sql");
		this.queRegD600 = createNativeSql("queRegD600.sql");
		this.queTSIIUF = createNativeSql("queTSIIUF.sql");
		this.queRegBaseSat = createNativeSql("queRegBaseSat.sql");
		this.queRegBaseSat.setScrollableResult(true);
		this.queProcessoNota = createNativeSql("queProcessoNota.sql");
		this.queProcessoFinanceiro = createNativeSql("queProcessoFinanceiro.sql");
		this.queRegF111_Notas = createNativeSql("queRegF111_Notas.sql");
		
		// Reused below to hold queRegF100's text while its CODEMP filter is rewritten.
		String sql = "";
		boolean isOracle = PersistenceHelper.isDatabaseOracle();
		
		// Each dialect-sensitive query gets removeSQLComment with its engine's tag; the else
		// branch applies the SQL_SERVER tag to the same set of queries.
		if (isOracle) {
			queDadosCCusto.removeSQLComment("ORACLE");		
			queRegA100.removeSQLComment("ORACLE");
			queTotDescItens.removeSQLComment("ORACLE");
			queRegA170.removeSQLComment("ORACLE");
			queTotItensServico.removeSQLComment("ORACLE");
			queRegC100.removeSQLComment("ORACLE");
			queRegC170.removeSQLComment("ORACLE");
			queRegC180.removeSQLComment("ORACLE");
			queItensNota.removeSQLComment("ORACLE");
			queTotItens.removeSQLComment("ORACLE");
			queRegC190.removeSQLComment("ORACLE");
			queRegC380.removeSQLComment("ORACLE");
			queRegC395.removeSQLComment("ORACLE");
			queRegC396.removeSQLComment("ORACLE");
			queECF.removeSQLComment("ORACLE");
			queItensECF.removeSQLComment("ORACLE");
			queRegC500.removeSQLComment("ORACLE");
			queRegD100.removeSQLComment("ORACLE");	
			queRegD200.removeSQLComment("ORACLE");	
			queRegD500.removeSQLComment("ORACLE");
			queRegF100.removeSQLComment("ORACLE");	
			queRegF600.removeSQLComment("ORACLE");
			queTSIALTCodigoProduto.removeSQLComment("ORACLE");
			queTSIALTReferencia.removeSQLComment("ORACLE");
			
			// "(nolock)" is a SQL Server table hint that Oracle does not accept, so on Oracle it
			// is stripped from every query text that can contain it.
			removeNoLock(queECF);
			removeNoLock(queDadosNota);
			removeNoLock(queResumoPisCofins);

			removeNoLock(queRegC500);
			removeNoLock(queRegC170);
			removeNoLock(queRegC180);
			
			removeNoLock(queRegC190);
			removeNoLock(queRegD100);
			removeNoLock(queRegD200);
			removeNoLock(queRegD500);
			removeNoLock(queRegF100);
			removeNoLock(queRegF100Descontos);
			removeNoLock(queRegF100Juros);
			removeNoLock(queRegF100Multas);
			removeNoLock(queRegF100_Notas);
			removeNoLock(queRegF600);
			removeNoLock(queDadosNota);
			removeNoLock(queItensECF);
			removeNoLock(queRegA170);
			removeNoLock(queRegBaseSat);
			removeNoLock(queResumoPisCofins);
			removeNoLock(queTotItens);
			removeNoLock(queRegF111_Notas);
			
			setOwner(queRegF120,"");
			setOwner(queRegF130,"");	
			setOwner(queDadosConta, "");
			queRegBaseSat.removeSQLComment("ORACLE");			
		} else {
			queDadosCCusto.removeSQLComment("SQL_SERVER");		
			queRegA100.removeSQLComment("SQL_SERVER");
			queTotDescItens.removeSQLComment("SQL_SERVER");
			queRegA170.removeSQLComment("SQL_SERVER");
			queTotItensServico.removeSQLComment("SQL_SERVER");
			queRegC100.removeSQLComment("SQL_SERVER");
			queRegC170.removeSQLComment("SQL_SERVER");
			queRegC180.removeSQLComment("SQL_SERVER");
			queItensNota.removeSQLComment("SQL_SERVER");
			queTotItens.removeSQLComment("SQL_SERVER");
			queRegC190.removeSQLComment("SQL_SERVER");
			queRegC380.removeSQLComment("SQL_SERVER");
			queRegC395.removeSQLComment("SQL_SERVER");
			queRegC396.removeSQLComment("SQL_SERVER");
			queECF.removeSQLComment("SQL_SERVER");
			queItensECF.removeSQLComment("SQL_SERVER");
			queRegC500.removeSQLComment("SQL_SERVER");
			queRegD100.removeSQLComment("SQL_SERVER");	
			queRegD200.removeSQLComment("SQL_SERVER");	
			queRegD500.removeSQLComment("SQL_SERVER");
			queRegF100.removeSQLComment("SQL_SERVER");	
			queRegF600.removeSQLComment("SQL_SERVER");
			queTSIALTCodigoProduto.removeSQLComment("SQL_SERVER");
			queTSIALTReferencia.removeSQLComment("SQL_SERVER");
			
			setOwner(queRegF120,PersistenceHelper.getGloOwnerSQL(jdbc));
			setOwner(queRegF130,PersistenceHelper.getGloOwnerSQL(jdbc));			
			setOwner(queDadosConta,PersistenceHelper.getGloOwnerSQL(jdbc));			
			queRegBaseSat.removeSQLComment("SQL_SERVER");
		}		

		// The PROD_ANTIGO section of queTSIALTCodigoProduto is activated when TSIALT has column
		// AD_CODEMP and removed as a block otherwise; booTemProdAntigo records the outcome so that
		// AD_CODEMP is bound only when it exists in the SQL.
		if (DataDictionaryUtils.campoExisteEmTabela("AD_CODEMP", "TSIALT")) {
			booTemProdAntigo = true;
			queTSIALTCodigoProduto.removeSQLComment("PROD_ANTIGO");
		} else {
			queTSIALTCodigoProduto.removeSQLBlock("PROD_ANTIGO");			
		}
		
		// Must run before the AD_CODEMPMATF10 rewrite and before DefaultRegF100 is captured,
		// because it replaces queRegF100's file text with the twelve-branch UNION that both of
		// those later steps work on.
		prepararRegF100();
		
		if (DataDictionaryUtils.campoExisteEmTabela("AD_CODEMPMATF10", "TGFEMP")) {
			sql = queRegF100.getSqlBuf().toString();
			// With column TGFEMP.AD_CODEMPMATF10 present, the text "= :CODEMP" becomes an IN over
			// the company itself plus the companies whose AD_CODEMPMATF10 points to it, so F100
			// also takes in those linked companies.
			sql = StringUtils.replaceString(sql, "= :CODEMP", "IN (SELECT CODEMP FROM TGFEMP E WHERE E.CODEMP = :CODEMP OR E.AD_CODEMPMATF10 = :CODEMP)");
			queRegF100.resetSqlBuf();
			queRegF100.appendSql(sql);		
		}
		
		// When estbib reports that grid-card discounts are used, the ITEJUROS sections of the four
		// item queries are activated.
		if (estbib.getFUsaDescGrdCar()) {
			queRegA170.removeSQLComment("ITEJUROS");
			queTotDescItens.removeSQLComment("ITEJUROS");	
			queRegC170.removeSQLComment("ITEJUROS");
			queRegC396.removeSQLComment("ITEJUROS");	
		}
		if (booCSTSemCredEFDCt) {			
			queRegA100.removeSQLComment("CSTSEMCREDEFDCT");
			queRegC500.removeSQLComment("CSTSEMCREDEFDCT");
			queRegC395.removeSQLComment("CSTSEMCREDEFDCT");
			queRegC396.removeSQLComment("CSTSEMCREDEFDCT");
			queRegD500.removeSQLComment("CSTSEMCREDEFDCT");
			queRegC100.removeSQLComment("CSTSEMCREDEFDCT");			
		}

		// Captured only after every constructor edit above, so a later reset brings back the
		// dialect-adapted, flag-adjusted text and not the raw file.
		DefaultqueRegF120 = queRegF120.getSqlBuf().toString();
		DefaultqueRegF130 = queRegF130.getSqlBuf().toString();
		DefaultRegA100 = queRegA100.getSqlBuf().toString();
		DefaultRegC100 = queRegC100.getSqlBuf().toString();
		DefaultRegC170 = queRegC170.getSqlBuf().toString();
		DefaultRegC180 = queRegC180.getSqlBuf().toString();
		DefaultRegC190 = queRegC190.getSqlBuf().toString();
		DefaultRegC380 = queRegC380.getSqlBuf().toString();
		DefaultRegC395 = queRegC395.getSqlBuf().toString();
		DefaultRegC396 = queRegC396.getSqlBuf().toString();
		DefaultRegECF = queECF.getSqlBuf().toString();		
		DefaultRegC500 = queRegC500.getSqlBuf().toString();
		DefaultRegD100 = queRegD100.getSqlBuf().toString();
		DefaultRegD200 = queRegD200.getSqlBuf().toString();
		DefaultRegD500 = queRegD500.getSqlBuf().toString();
		DefaultRegF100 = queRegF100.getSqlBuf().toString();
		DefaultqueTGFDIN = queTGFDIN.getSqlBuf().toString();		

		DefaultqueRegF500 = queRegF500.getSqlBuf().toString();
		DefaultqueNotasFinan = queNotasFinan.getSqlBuf().toString();
		DefaultqueDadosNota = queDadosNota.getSqlBuf().toString();
		DefaultqueResumoPisCofins = queResumoPisCofins.getSqlBuf().toString();
		DefaultqueRegF550 = queRegF550.getSqlBuf().toString();
		this.defaultQueProcessoNota = this.queProcessoNota.getSqlBuf().toString();
		this.defaultQueProcessoFinanceiro = this.queProcessoFinanceiro.getSqlBuf().toString();
		DefaultReg0111 = queReg0111.getSqlBuf().toString();
		DefaultRegP100 = queRegP100.getSqlBuf().toString();
	}	
	
	public void setOwner(NativeSql query, String owner) {
		String sql = query.getSqlBuf().toString();
		
		query.resetSqlBuf();
		query.appendSql(StringUtils.replaceString(sql, "/*OWNER*/", owner + ("".equals(owner) ? "" : ".")));
	}
	
	/**
	 * Rebuilds the query buffer with every "(nolock)" occurrence replaced by the empty string.
	 */
	private void removeNoLock(NativeSql query) {
		final String sql = query.getSqlBuf().toString();
		
		query.resetSqlBuf();
		query.appendSql(StringUtils.replaceString(sql, "(nolock)", ""));
	}
		
	/**
	 * Produces twelve copies of the F100 template joined by UNION and followed by ORDER BY 1,2,3.
	 * The copies cover regime C with DTENTSAI filled, regime C with DTENTSAI empty, regime B and
	 * regime A, and each of these comes in three forms: without TGFRAT, with RAT.ORIGEM 'F' joined
	 * on FIN.NUFIN, and with RAT.ORIGEM 'E' joined on FIN.NUNOTA. UNION drops rows that are
	 * identical across branches.
	 */
	private void prepararRegF100() {		
		final String sqlOriginal = this.queRegF100.getSqlBuf().toString();
		String sqlAlterado = sqlOriginal;
		
  	  	// The buffer is cleared once here and then rebuilt only by appending, while sqlOriginal
  	  	// keeps the unedited template for each branch.
  	  	this.queRegF100.resetSqlBuf();

  	  	// REGIMEEFD = C, DTENTSAI IS NOT NULL, SEM TGFRAT
  	  	// VALOR = FIN.VLRDESDOB
  	  	// DATA COMPARACAO = FIN.DTENTSAI
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = C, DTENTSAI IS NOT NULL, SEM TGFRAT */");
	  	// The first branch keeps REGIMEEFD = 'C' and the DTENTSAI filter and date, and only
	  	// activates the ALTERAR 70 and ALTERAR 100 sections.
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar100(sqlAlterado);
	  	this.queRegF100.appendSql(sqlAlterado);
	  	
	  	// REGIMEEFD = C, DTENTSAI IS NOT NULL, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
  	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = C, DTENTSAI IS NOT NULL, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT */");
	  	// In the rateio branches, Alterar20 turns the value into PERCRATEIO percent of VLRDESDOB
	  	// rounded to 2 places, so 40 percent of 250.00 gives 100.00; Alterar90 then matches the
	  	// nature on RAT.CODNAT.
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  	
	  	// REGIMEEFD = C, DTENTSAI IS NOT NULL, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
  	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = C, DTENTSAI IS NOT NULL, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  		  	
	  	// REGIMEEFD = C, DTENTSAI IS NULL, SEM TGFRAT
  	  	// VALOR = FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DTNEG
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = C, DTENTSAI IS NULL, SEM TGFRAT */");
	  	// DTENTSAI-empty branches move the compared date to FIN.DTNEG at the three marked spots
	  	// (Alterar10, 60 and 110) and replace the "IS NOT NULL" filter with "IS NULL".
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar50(sqlAlterado, "AND FIN.DTENTSAI IS NULL");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar100(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DTNEG");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  	
	  	// REGIMEEFD = C, DTENTSAI IS NULL, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DTNEG
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = C, DTENTSAI IS NULL, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN");
	  	sqlAlterado = Alterar50(sqlAlterado, "AND FIN.DTENTSAI IS NULL");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DTNEG");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  	
	  	// REGIMEEFD = C, DTENTSAI IS NULL, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DTNEG
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = C, DTENTSAI IS NULL, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN");
	  	sqlAlterado = Alterar50(sqlAlterado, "AND FIN.DTENTSAI IS NULL");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DTNEG");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  		  	
	  	// REGIMEEFD = B, SEM TGFRAT
  	  	// VALOR = FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DTNEG
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = B, SEM TGFRAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DTNEG");
	  	// Regime B sets the letter through Alterar40 and passes "" to Alterar50, so no DTENTSAI
	  	// filter remains and FIN.DTNEG is the compared date.
	  	sqlAlterado = Alterar40(sqlAlterado, "B");
	  	sqlAlterado = Alterar50(sqlAlterado, "");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar100(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DTNEG");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  	
	  	// REGIMEEFD = B, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DTNEG
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = B, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN");
	  	sqlAlterado = Alterar40(sqlAlterado, "B");
	  	sqlAlterado = Alterar50(sqlAlterado, "");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DTNEG");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  			  	
	  	// REGIMEEFD = B, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DTNEG
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = B, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN");
	  	sqlAlterado = Alterar40(sqlAlterado, "B");
	  	sqlAlterado = Alterar50(sqlAlterado, "");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DTNEG");
	  	sqlAlterado = Alterar70(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DTNEG");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
		  	  	  	
	  	// REGIMEEFD = A, SEM TGFRAT
  	  	// VALOR = FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DHBAIXA
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = A, SEM TGFRAT */");
	  	// Regime A compares on FIN.DHBAIXA, requires it to be non-null, and activates the ALTERAR
	  	// 80 section instead of ALTERAR 70.
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DHBAIXA");
	  	sqlAlterado = Alterar40(sqlAlterado, "A");
	  	sqlAlterado = Alterar50(sqlAlterado, "AND FIN.DHBAIXA IS NOT NULL");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DHBAIXA");
	  	sqlAlterado = Alterar80(sqlAlterado);
	  	sqlAlterado = Alterar100(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DHBAIXA");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  		  		  	  		  		  	
	  	// REGIMEEFD = A, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DHBAIXA
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = A, COM RAT.ORIGEM = F, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DHBAIXA");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN");
	  	sqlAlterado = Alterar40(sqlAlterado, "A");
	  	sqlAlterado = Alterar50(sqlAlterado, "AND FIN.DHBAIXA IS NOT NULL");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DHBAIXA");
	  	sqlAlterado = Alterar80(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DHBAIXA");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  		  			  	  		  		  	
	  	// REGIMEEFD = A, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT
	  	// VALOR = RAT.PERCRATEIO * FIN.VLRDESDOB
	  	// DATA COMPARACAO = FIN.DHBAIXA
	  	// COMPARA RAT.CODNAT COM NAT.CODNAT
	  	sqlAlterado = sqlOriginal;
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*COMENTARIO*/", "/* REGIMEEFD = A, COM RAT.ORIGEM = E, COM PERCRATEIO, COM CODNAT */");
	  	sqlAlterado = Alterar10(sqlAlterado, "FIN.DHBAIXA");
	  	sqlAlterado = Alterar20(sqlAlterado);
	  	sqlAlterado = StringUtils.replaceString(sqlAlterado, "/*ALTERAR 30*/ /*JOIN TGFRAT*/", "JOIN TGFRAT RAT ON TPO.USAALIQNATRATF100 = 'S' AND RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN");
	  	sqlAlterado = Alterar40(sqlAlterado, "A");
	  	sqlAlterado = Alterar50(sqlAlterado, "AND FIN.DHBAIXA IS NOT NULL");
	  	sqlAlterado = Alterar60(sqlAlterado, "FIN.DHBAIXA");
	  	sqlAlterado = Alterar80(sqlAlterado);
	  	sqlAlterado = Alterar90(sqlAlterado);
	  	sqlAlterado = Alterar110(sqlAlterado, "FIN.DHBAIXA");
	  	this.queRegF100.appendSql("\nUNION\n");
	  	this.queRegF100.appendSql(sqlAlterado);
	  		  		  		  	
	  	// Added once after all branches, because ORDER BY may appear only at the end of a UNION;
	  	// it sorts by the first three output columns.
	  	this.queRegF100.appendSql("\nORDER BY 1,2,3");
	}
	
	/**
	 * Each AlterarNN helper replaces an exact marker string, including its spacing, so a template
	 * whose marker differs is left unchanged by that helper.
	 */
	private String Alterar10(String sql, String texto) {
		return StringUtils.replaceString(sql, "FIN.DTENTSAI /*ALTERAR 10*/", texto);
	}
	
	private String Alterar20(String sql) {
		// The /100 treats PERCRATEIO as a percentage, and ROUND(...,2) keeps the value to cents.
		return StringUtils.replaceString(sql, "FIN.VLRDESDOB AS VALOR /*ALTERAR 20*/", "ROUND(RAT.PERCRATEIO * FIN.VLRDESDOB/100,2) AS VALOR");
	}
	
	private String Alterar40(String sql, String texto) {
		// The regime letter is inserted by String.format, so Alterar40(sql, "A") yields
		// "NAT.REGIMEEFD = 'A'".
		return StringUtils.replaceString(sql, "NAT.REGIMEEFD = 'C' /*ALTERAR 40*/", String.format("NAT.REGIMEEFD = '%s'", texto));
	}
	
	private String Alterar50(String sql, String texto) {
		return StringUtils.replaceString(sql, "AND FIN.DTENTSAI IS NOT NULL /*ALTERAR 50*/", texto);
	}
	
	private String Alterar60(String sql, String texto) {
		return StringUtils.replaceString(sql, "FIN.DTENTSAI /*ALTERAR 60*/", texto);
	}
	
	private String Alterar70(String sql) {
		sql = StringUtils.replaceString(sql, "/*ALTERAR 70", "");
		return StringUtils.replaceString(sql, "ALTERAR 70*/", "");
	}
	
	private String Alterar80(String sql) {
		sql = StringUtils.replaceString(sql, "/*ALTERAR 80", "");
		return StringUtils.replaceString(sql, "ALTERAR 80*/", "");
	}
	
	private String Alterar90(String sql) {
		// In rateio branches the nature is compared through the apportionment row (RAT.CODNAT)
		// instead of the financial row.
		return StringUtils.replaceString(sql, "AND FIN.CODNAT = NAT.CODNAT /*ALTERAR 90*/", "AND RAT.CODNAT = NAT.CODNAT");
	}
	
	private String Alterar100(String sql) {
		sql = StringUtils.replaceString(sql, "/*ALTERAR 100", "");
		return StringUtils.replaceString(sql, "ALTERAR 100*/", "");
	}
	
	private String Alterar110(String sql, String texto) {
		return StringUtils.replaceString(sql, "FIN.DTENTSAI /*ALTERAR 110*/", texto);
	}

	/**
	 * Releases the resources of every query loaded in the constructor; callers should invoke it
	 * when generation ends instead of waiting for finalize.
	 */
	public void releaseStatements() {
		NativeSql.releaseResources(this.queReg0035);
		NativeSql.releaseResources(this.queReg0100);
		NativeSql.releaseResources(this.queReg0110);
		NativeSql.releaseResources(this.queRegP100);
		NativeSql.releaseResources(this.queReg0111);
		NativeSql.releaseResources(this.queRegA100);
		NativeSql.releaseResources(this.queRegC100);
		NativeSql.releaseResources(this.queRegC170);
		NativeSql.releaseResources(this.queRegC180);
		NativeSql.releaseResources(this.queRegC190);
		NativeSql.releaseResources(this.queRegC380);
		NativeSql.releaseResources(this.queRegC395);
		NativeSql.releaseResources(this.queRegC396);
		NativeSql.releaseResources(this.queECF);
		NativeSql.releaseResources(this.queRegC500);
		NativeSql.releaseResources(this.queRegD100);
		NativeSql.releaseResources(this.queRegD200);
		NativeSql.releaseResources(this.queRegD500);
		NativeSql.releaseResources(this.queRegF100);
		NativeSql.releaseResources(this.queRegF100Juros);
		NativeSql.releaseResources(this.queRegF100Descontos);
		NativeSql.releaseResources(this.queRegF100Multas);
		NativeSql.releaseResources(this.queRegF100Estilo);
		NativeSql.releaseResources(this.queItensNota);
		NativeSql.releaseResources(this.queTotDescItens);
		NativeSql.releaseResources(this.queRegA170);
		NativeSql.releaseResources(this.queTotItensServico);		
		NativeSql.releaseResources(this.queTotItens);
		NativeSql.releaseResources(this.queItensECF);
		NativeSql.releaseResources(this.queRegF600);	
		NativeSql.releaseResources(this.queTGFDIN);
		NativeSql.releaseResources(this.queTGFPRONativa);		
		NativeSql.releaseResources(this.queRegF120);
		NativeSql.releaseResources(this.queRegF200);
		NativeSql.releaseResources(this.queRegF200Estilo);
		NativeSql.releaseResources(this.queEstruturaEstilo);
		NativeSql.releaseResources(this.queRegF200Box);
		NativeSql.releaseResources(this.queRegF130);
		NativeSql.releaseResources(this.queTCBDEP);
		NativeSql.releaseResources(this.queReg0000);
		NativeSql.releaseResources(this.queDadosFiliais);
		NativeSql.releaseResources(this.queReg0140);
		NativeSql.releaseResources(this.queCanc);
		NativeSql.releaseResources(this.queDadosEmpresa);
		NativeSql.releaseResources(this.queEmpresa);
		NativeSql.releaseResources(this.queRegC120);
		NativeSql.releaseResources(this.queDadosParceiro);
		NativeSql.releaseResources(this.queDadosConta);
		NativeSql.releaseResources(this.queDadosProd);
		NativeSql.releaseResources(this.queDadosCCusto);
		NativeSql.releaseResources(this.queRegA120);
		NativeSql.releaseResources(this.queTGFFIN);
		NativeSql.releaseResources(this.queTGFIMN);
		NativeSql.releaseResources(this.queTOP);
		NativeSql.releaseResources(this.queTSIALTAnterior);
		NativeSql.releaseResources(this.queTSIALTCodigoProduto);
		NativeSql.releaseResources(this.queTSIALTReferencia);
		NativeSql.releaseResources(this.queTSIALTProd);
		NativeSql.releaseResources(this.queTGFTIE);
		NativeSql.releaseResources(this.queTGFIEC_Outros);
		NativeSql.releaseResources(this.queTGFREN);
		NativeSql.releaseResources(this.queNotasFinan);
		NativeSql.releaseResources(this.queResumoPisCofins);
		NativeSql.releaseResources(this.queRegF500);
		NativeSql.releaseResources(this.queFinRatNat);
		NativeSql.releaseResources(this.queRegF550);
		NativeSql.releaseResources(this.queTGFTIT);
		NativeSql.releaseResources(this.queTGFRNT);
		NativeSql.releaseResources(this.queDadosNota);
		NativeSql.releaseResources(this.queRegD600);
		NativeSql.releaseResources(this.queRegBaseSat);
		NativeSql.releaseResources(this.queTSIIUF);
		NativeSql.releaseResources(this.queDadosProcesso);
		NativeSql.releaseResources(this.queProcessoNota);
		NativeSql.releaseResources(this.queProcessoFinanceiro);
		NativeSql.releaseResources(this.queRegF111_Notas);
		NativeSql.releaseResources(this.queRegF100_Notas);
	}
	
	@Override
	protected void finalize() throws Throwable {
		releaseStatements();

		super.finalize();
	}
	
	/**
	 * Loads the SQL file relative to LoaderLivDEFDSql's package through PersistenceHelper and
	 * turns on statement reuse for every query built here.
	 */
	private NativeSql createNativeSql(String sqlFile) throws Exception {
		NativeSql nSql = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDEFDSql.class, sqlFile);
		nSql.setReuseStatements(true);
		return nSql;
	}

	/*********************************************** 
	 * REGISTROS EFD
	 *********************************************** */	
	public void InsereLinhaEFD(String strLinha) throws Exception {
		this.cliEFD.write(strLinha);
		this.cliEFD.newLine();
	}

	/**
	 * True when generation is forced or the block was loaded as marked by AbreBlocosRegistros.
	 */
	public boolean blocoMarcado(String Bloco) {
		return booForcarGeracao ? true : memTGFEFB.containsKey(Bloco);
	}

	/**
	 * Adds a 9900 entry only while record 9900 is enabled, so with 9900 off these counts are
	 * silently dropped.
	 */
	public void gravaRegistro9900(String tipoRegistro, int qtdLinhas) throws Exception {
		if (registroMarcado("9900")) {
			this.queMReg9900.add(new queMReg9900Bean("9900", tipoRegistro, qtdLinhas));
		}		
	}

	public ResultSetDecorator abreReg0100(BigDecimal emp0140) throws Exception {
		this.queReg0100.setNamedParameter("CODEMP", emp0140);
		return new ResultSetDecorator(this.queReg0100.executeQuery());
	}

	public ResultSetDecorator abreReg0035(BigDecimal codEmp) throws Exception {
		this.queReg0035.setNamedParameter("CODEMP", codEmp);
		return new ResultSetDecorator(this.queReg0035.executeQuery());
	}

	public boolean podeGerar(String registro) throws Exception {
		return registroMarcado(registro);
	}

	/**
	 * With forcing off, an empty Tipo tests only whether the record is configured; "E" or "S" also
	 * require GERARENTRADA or GERARSAIDA to be "S", and any other non-empty Tipo returns false. A
	 * null Tipo throws on isEmpty.
	 */
	public boolean registroMarcado(String registro, String Tipo) throws Exception {
		memTGFEFRBean bean = null;
		
		if (this.booForcarGeracao) {
			return true;
		}
		else {
			bean = this.memTGFEFR.get(registro);
			
			if(bean != null && ! Tipo.isEmpty()) {
				return ((Tipo.equals("E") && ("S".equals(bean.getGERARENTRADA()))) || 
						(Tipo.equals("S") && ("S".equals(bean.getGERARSAIDA()))));
			}
			else {
				return bean != null;
			}
		}
	}
	
	public boolean registroMarcado(String registro) throws Exception {
		return registroMarcado(registro, "");
	}
	
	public ResultSetDecorator abreReg0110(BigDecimal codEmp, Timestamp datIni) throws Exception {
		this.queReg0110.setNamedParameter("CODEMP", codEmp);
		this.queReg0110.setNamedParameter("DTINI", datIni);
		return new ResultSetDecorator(this.queReg0110.executeQuery());
	}
	
	/**
	 * Turns scrollable results on at each call, so the returned cursor can be repositioned by the
	 * caller.
	 */
	public ResultSet abreRegP100(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota) throws Exception {
		this.queRegP100.setNamedParameter("CODEMP", codEmp);
		this.queRegP100.setNamedParameter("DTINI", datIni);
		this.queRegP100.setNamedParameter("DTFIM", datFim);
		this.queRegP100.setNamedParameter("NUNOTA", nuNota);
		this.queRegP100.setNamedParameter("CODPAISBRASIL", fintCODPAISBRASIL);
		this.queRegP100.setScrollableResult(true);		
		return new ResultSetDecorator(this.queRegP100.executeQuery());
	}
	
	public ResultSetDecorator abreReg0111(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal ediNuNota) throws Exception {
		this.queReg0111.setNamedParameter("CODEMP", codEmp);
		this.queReg0111.setNamedParameter("DTINI", datIni);
		this.queReg0111.setNamedParameter("DTFIM", datFim);
		this.queReg0111.setNamedParameter("NUNOTA", ediNuNota);
		return new ResultSetDecorator(this.queReg0111.executeQuery());
	}
	
	/**
	 * Restores fourteen queries from their Default* texts, then applies the UF filter to twelve of
	 * them and binds TEMSUVI on queItensNota; it should run before each generation pass so that
	 * filters from an earlier UF do not remain.
	 */
	public void configurar(String UFSel) {
		this.queRegA100.resetSqlBuf();
		this.queRegA100.appendSql(DefaultRegA100);
		
		this.queRegC100.resetSqlBuf();
		this.queRegC100.appendSql(DefaultRegC100);
		
		this.queRegC170.resetSqlBuf();
		this.queRegC170.appendSql(DefaultRegC170);	
		
		this.queRegC180.resetSqlBuf();
		this.queRegC180.appendSql(DefaultRegC180);
		
		this.queRegC190.resetSqlBuf();
		this.queRegC190.appendSql(DefaultRegC190);
		
		this.queRegC380.resetSqlBuf();
		this.queRegC380.appendSql(DefaultRegC380);
		
		this.queRegC395.resetSqlBuf();
		this.queRegC395.appendSql(DefaultRegC395);		
			
		this.queRegC396.resetSqlBuf();
		this.queRegC396.appendSql(DefaultRegC396);		
		
		this.queECF.resetSqlBuf();
		this.queECF.appendSql(DefaultRegECF);
		
		this.queRegC500.resetSqlBuf();
		this.queRegC500.appendSql(DefaultRegC500);
		
		this.queRegD100.resetSqlBuf();
		this.queRegD100.appendSql(DefaultRegD100);
		
		this.queRegD200.resetSqlBuf();
		this.queRegD200.appendSql(DefaultRegD200);

		this.queRegD500.resetSqlBuf();
		this.queRegD500.appendSql(DefaultRegD500);						
		
		this.queRegF100.resetSqlBuf();
		this.queRegF100.appendSql(DefaultRegF100);	
		
		this.queReg0111.resetSqlBuf();
		this.queReg0111.appendSql(DefaultReg0111);
		
		this.queRegP100.resetSqlBuf();
		this.queRegP100.appendSql(DefaultRegP100);
		
		// C170, C395 and C396 are restored above but get no UF filter here.
		this.AtualizarEntSaiUF(UFSel, this.queRegC180);
		this.AtualizarEntSaiUF(UFSel, this.queRegC190);
		this.AtualizarEntSaiUF(UFSel, this.queRegC380);
		this.AtualizarEntSaiUF(UFSel, this.queRegC500);
		this.AtualizarEntSaiUF(UFSel, this.queRegD100);
		this.AtualizarEntSaiUF(UFSel, this.queRegD200);
		this.AtualizarEntSaiUF(UFSel, this.queRegD500);		
		this.AtualizarEntSaiUF(UFSel, this.queECF);
		this.AtualizarEntSaiUF(UFSel, this.queReg0111);
		this.AtualizarEntSaiUF(UFSel, this.queRegA100);
		this.AtualizarEntSaiUF(UFSel, this.queRegC100);
		this.AtualizarEntSaiUF(UFSel, this.queRegP100);			
		
		this.AtualizarSuvinil(queItensNota);
	}
	
	private void AtualizarSuvinil(NativeSql QueryAux) {
		if (this.dmSuvinil.Tem()) {
			QueryAux.setNamedParameter("TEMSUVI", "S");
		} else {
			QueryAux.setNamedParameter("TEMSUVI", "N");
		}
	}
	
	/**
	 * Any UFSel other than "TODAS" (after trimming) activates SELECIONA_ESTADOS and binds UF; a
	 * null UFSel throws on trim.
	 */
	private void AtualizarEntSaiUF(String UFSel, NativeSql QueryAux) {
		if (!UFSel.trim().equals("TODAS")) {
			QueryAux.removeSQLComment("SELECIONA_ESTADOS");
			QueryAux.setNamedParameter("UF", UFSel);
		}
	}
	
	/**
	 * Demands exactly one regime row for the company at the period start: none throws "not found",
	 * and a second row throws "more than one"; the cursor is closed in both cases.
	 */
	public void ValidarTGFRGM(BigDecimal codEmpresa, Timestamp dataIni) throws Exception {		
		ResultSet resultSet = null;
		
		resultSet = this.abreReg0110(codEmpresa, dataIni);
		
		try {
			if (!resultSet.next()) {
				throw new Exception(String.format(LivDEFD.TGFRGM_ERROR, codEmpresa.intValue(), "Não foi encontrado o cadastro para a data inicial do período informado."));
			}
			
			if(resultSet.next()) {
				throw new Exception(String.format(LivDEFD.TGFRGM_ERROR, codEmpresa.intValue(), "Foram encontrados mais de um cadastro para a data inicial do período informado e isto não pode."));	
			}
		}
		finally {
			resultSet.close();
		}
	}

	/**
	 * Loads marked blocks, then marked records, for the company and file type into memTGFEFB and
	 * memTGFEFR. The maps are not cleared first, so keys from earlier calls stay. Each row checks
	 * for cancellation of the background process.
	 */
	public void AbreBlocosRegistros(BigDecimal CodEmp, int Tipo) throws Exception {		
		FinderWrapper finder = new FinderWrapper("BlocosEscrituracaoFiscal", "CODEMP = ? AND TIPO = ? AND GERARBLOCO = 'S'");
		finder.setFinderArguments(new Object[] {CodEmp, Tipo});		
		finder.setOrderBy("BLOCO");
		
		memTGFEFBBean bean = null;
		Collection<?> TGFEFBListVO = entityFacade.findByDynamicFinderAsVO(finder);
		
		for (Object vo : TGFEFBListVO) {
			BackgroundProcess.getInstance().isCanceledProcess();
			bean = new memTGFEFBBean(); 
			bean.setBLOCO(((DynamicVO) vo).asString("BLOCO"));
			
			this.memTGFEFB.put(bean.getBLOCO(), bean);
		}
		
		finder = new FinderWrapper("RegistrosEscrituracaoFiscal", "CODEMP = ? AND TIPO = ? AND GERARREGISTRO = 'S'");
		finder.setFinderArguments(new Object []{CodEmp, Tipo} );
		finder.setOrderBy("BLOCO, REGISTRO");	
		
		memTGFEFRBean bean2 = null;
		Collection<?> TGFEFRListVO = entityFacade.findByDynamicFinderAsVO(finder);
		
		for (Object vo : TGFEFRListVO) {
			BackgroundProcess.getInstance().isCanceledProcess();
			
			bean2 = new memTGFEFRBean(); 
			bean2.setREGISTRO(((DynamicVO) vo).asString("REGISTRO"));
			bean2.setGERARENTRADA(((DynamicVO) vo).asString("GERARENTRADA"));
			bean2.setGERARSAIDA(((DynamicVO) vo).asString("GERARSAIDA"));
			
			this.memTGFEFR.put(bean2.getREGISTRO(), bean2);
		}
	}

	public ResultSet AbreReg0000(BigDecimal codEmp) throws Exception {
		this.queReg0000.setNamedParameter("CODEMP", codEmp);
		return new ResultSetDecorator(this.queReg0000.executeQuery());
	}
	
	/**
	 * Collects the UF of every row returned by queTSIIUF for the company; an empty list means no
	 * rows, and temInscNaUf accepts such a list.
	 */
	public List<String> abreUF(BigDecimal codEmp) throws Exception {
		List<String> inscEstUF = new ArrayList<>();
		this.queTSIIUF.setNamedParameter("CODEMP", codEmp);
		ResultSet rs = null;
		
		try{
			rs = new ResultSetDecorator(this.queTSIIUF.executeQuery());
			
			while(rs.next()){
				inscEstUF.add(rs.getString("UF"));
			}
		}
		finally{
			JdbcUtils.closeResultSet(rs);
		}
		
		return inscEstUF;
	}
	
	public ResultSet abreDadosParceiro(BigDecimal codParc) throws Exception {
		this.queDadosParceiro.setNamedParameter("CODPARC", codParc);
		return new ResultSetDecorator(this.queDadosParceiro.executeQuery());
	}
	
	public void CloseReg0000(ResultSet rs) throws Exception {
		if(rs != null) {
			rs.close();
		}
	}
	
	public void CloseUF(ResultSet rs) throws SQLException {
		if(rs != null) {
			rs.close();
		}
	}
	
	public void setBooForcarGeracao(boolean booForcarGeracao) {
		this.booForcarGeracao = booForcarGeracao;
	}
	
	public boolean isBooForcarGeracao() {
		return this.booForcarGeracao;
	}
	
	public ResultSetDecorator AbreRegD100(BigDecimal CodEmp, Timestamp datIni, Timestamp datFim, BigDecimal NuNota, String tipCtaCtbEfd) throws Exception {
		this.queRegD100.setNamedParameter("CODEMP", CodEmp);
		this.queRegD100.setNamedParameter("DTINI", datIni);
		this.queRegD100.setNamedParameter("DTFIM", datFim);
		this.queRegD100.setNamedParameter("NUNOTA", NuNota);
		this.queRegD100.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegD100.executeQuery());
	}
	
	public ResultSet AbreRegD200(BigDecimal CodEmp, Timestamp datIni, Timestamp datFim, BigDecimal NuNota) throws Exception {
		this.queRegD200.setNamedParameter("CODEMP", CodEmp);
		this.queRegD200.setNamedParameter("DTINI", datIni);
		this.queRegD200.setNamedParameter("DTFIM", datFim);
		this.queRegD200.setNamedParameter("NUNOTA", NuNota);
		return new ResultSetDecorator(this.queRegD200.executeQuery());
	}
	
	public void CloseRegD100(ResultSet rs) throws SQLException {
		if(rs != null) {
			rs.close();
		}
	}
	
	public ResultSet AbreRegA100(BigDecimal CodEmp, Timestamp datIni, Timestamp datFim, BigDecimal NuNota) throws Exception {
		this.queRegA100.setNamedParameter("CODEMP", CodEmp);
		this.queRegA100.setNamedParameter("DTINI", datIni);
		this.queRegA100.setNamedParameter("DTFIM", datFim);
		this.queRegA100.setNamedParameter("NUNOTA", NuNota);
		this.queRegA100.setScrollableResult(true);
		return new ResultSetDecorator(this.queRegA100.executeQuery());
	}	
	
	public void CloseRegA100(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
		
	public ResultSet AbreReg0140(BigDecimal codEmp) throws Exception {
		this.queReg0140.setNamedParameter("CODEMP", codEmp);
		return new ResultSetDecorator(this.queReg0140.executeQuery());
	}
		
	public void CloseReg0140(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	/**
	 * Chooses the plan company in order: CODEMPPLACTA if above zero, then CODEMPPLACTAMATRIZEFD if
	 * present and above zero, then CODEMPPLACTAMATRIZ if present, else zero. The CNPJ is trimmed
	 * and left-padded with zeros to 14, so account " 1.1.01 ", plan 1 and CGC "123" give the key
	 * "1.1.01-1-00000000000123". A blank account stores nothing.
	 */
	public void guardarContaContabil(String ctaCtb, DynamicVO empSendoGerada, String mensagemErroCtaCtb) throws Exception {
		if(StringUtils.isEmpty(ctaCtb)) {
			return;
		}
		
		BigDecimal codEmpPlaCta;
			
		if(empSendoGerada.asInt("CODEMPPLACTA") > 0) {
			codEmpPlaCta = empSendoGerada.asBigDecimal("CODEMPPLACTA");
		}
		
		else if(empSendoGerada.containsProperty("CODEMPPLACTAMATRIZEFD") && 
				empSendoGerada.asInt("CODEMPPLACTAMATRIZEFD") > 0) {
			codEmpPlaCta = empSendoGerada.asBigDecimal("CODEMPPLACTAMATRIZEFD");
		} 
		else {
			codEmpPlaCta = empSendoGerada.containsProperty("CODEMPPLACTAMATRIZ") 
					? empSendoGerada.asBigDecimal("CODEMPPLACTAMATRIZ")
					: BigDecimal.ZERO;
		}
		
		CliContas0500Bean cliContas;
		String strCnpjSendoGerado = StringUtils.padl(StringUtils.trim(empSendoGerada.asString("CGC")), 14 , '0');
		String key = String.format("%s-%s-%s", StringUtils.trim(ctaCtb), codEmpPlaCta, strCnpjSendoGerado);
		
		// Records the plan company even when the account key already exists, so preparaContas0500
		// queries every plan company that was used.
		if(!this.lisEmpPlaCtaCtb.contains(codEmpPlaCta)) {
			this.lisEmpPlaCtaCtb.add(codEmpPlaCta);
		}
		
		if(!this.cliContas0500.containsKey(key)) {
			cliContas = new CliContas0500Bean();
			cliContas.setCtaCtb(StringUtils.trim(ctaCtb));
			cliContas.setCodEmpPlaCta(BigDecimalUtil.getValueOrZero(codEmpPlaCta));
			cliContas.setCodEmp(empSendoGerada.asBigDecimal("CODEMP"));
			cliContas.setCgc(strCnpjSendoGerado);
			this.cliContas0500.put(key, cliContas);
		}
	}
	
	public void guardarEstabelecimento(BigDecimal codEmp) {		
		// Zero codes are skipped; a null codEmp throws on intValue.
		if(codEmp.intValue() != 0) {
			this.cliEmp0140.add(codEmp);
		}
	}
	
	public void guardarCentroCusto(BigDecimal codCenCusto) {
		if(!StringUtils.isEmpty(codCenCusto) && codCenCusto.intValue() != 0 && !this.cliCCusto0600.contains(codCenCusto)) {
			this.cliCCusto0600.add(codCenCusto);
		}				
	}
	
	public ResultSetDecorator AbreRegC100(BigDecimal CodEmp, Timestamp datIni, Timestamp datFim, BigDecimal NuNota, int indDescrit) throws Exception {		
		// Period starts on or after the cutoff with indDescrit 2 activate the MODDOC65 section;
		// otherwise the DOC section is used. The edit stays in queRegC100 until configurar
		// restores DefaultRegC100.
		if(datIni.compareTo(DAT_01_09_2014) >= 0 && indDescrit == 2) {
			this.queRegC100.removeSQLComment("MODDOC65");			
		}
		else {
			this.queRegC100.removeSQLComment("DOC");
		}
		
		this.queRegC100.setNamedParameter("CODEMP", CodEmp);
		this.queRegC100.setNamedParameter("DTINI", datIni);
		this.queRegC100.setNamedParameter("DTFIM", datFim);
		this.queRegC100.setNamedParameter("NUNOTA", NuNota);

		return new ResultSetDecorator(this.queRegC100.executeQuery());
	}	
	
	public void CloseRegC100(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet AbrequeCanc(BigDecimal nuNota) throws Exception {
		this.queCanc.setNamedParameter("NUNOTA", nuNota);
		return new ResultSetDecorator(this.queCanc.executeQuery());
	}
	
	public void ClosequeCanc(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet AbrequeDadosEmpresa(BigDecimal codEmp) throws Exception {
		this.queDadosEmpresa.setNamedParameter("CODEMP", codEmp);
		return new ResultSetDecorator(this.queDadosEmpresa.executeQuery());
	}
	
	public ResultSet AbrequeEmpresa(BigDecimal codEmp) throws Exception {
		this.queEmpresa.setNamedParameter("CODEMP", codEmp);
		return new ResultSetDecorator(this.queEmpresa.executeQuery());
	}
	
	public void ClosequeDadosEmpresa(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet abreRegC120(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		this.queRegC120.setNamedParameter("NUNOTA", nuNota);
		this.queRegC120.setNamedParameter("SEQUENCIA", sequencia);
		return new ResultSetDecorator(this.queRegC120.executeQuery());
	}
	
	public void closeRegC120(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	/**
	 * Null and zero partner codes are ignored; otherwise the code is added to the sorted set of
	 * its establishment, and the set is created on first use.
	 */
	public void guardarParceiro(BigDecimal codParc, BigDecimal codEstabelecimento) {
		if(codParc != null && codParc.intValue() != 0) {
			Set<BigDecimal> values = this.cliParc0150Map.get(codEstabelecimento);
			
			if(values == null) {
				values = new TreeSet<>();
				this.cliParc0150Map.put(codEstabelecimento, values);
			}
			
			values.add(codParc);			
		}
	}
	
	/**
	 * Returns true whenever the code is non-null and non-zero, including when it was already
	 * stored, and false when nothing could be stored.
	 */
	public boolean guardarInf0450(BigDecimal codInf, BigDecimal codEstabelecimento) {
		if(codInf != null && codInf.intValue() != 0) {
			Set<BigDecimal> codInfs = this.inf0450Map.get(codEstabelecimento);
			
			if(codInfs == null) {
				codInfs = new LinkedHashSet<>();
				this.inf0450Map.put(codEstabelecimento, codInfs);
			}
			
			codInfs.add(codInf);
			return true;
		}
		return false;
	}
	
	/**
	 * Decides FSTEMBUT, TEMKIT and UsoProd for a note, binds them on queTotItens and copies them
	 * into the param_* fields that SelecionaItensNota reuses. A null nuNota is treated as zero.
	 */
	public void setParamsQueTotItens(BigDecimal nuNota, String codModDoc, String serieNota, String tipoImpKit) throws Exception {
		String temKitParam = null;
		
		param_TEMKIT="";
		param_FSTEMBUT="";
		param_UsoProd="";
		
		if(nuNota == null) {
			nuNota = BigDecimal.ZERO;
		}
		
		this.queTotItens.setNamedParameter("NUNOTA", nuNota);
		
		// An explicit kit mode other than "P" wins over the company settings: "K" gives FSTEMBUT N
		// and TEMKIT N, "C" gives S and S, and any other value gives S and N.
		if (!StringUtils.getNullAsEmpty(tipoImpKit).isEmpty() && !"P".equals(tipoImpKit)) {
			
			// Series "CF" with kit mode "T" is rejected with an exception that names the note.
			if ("CF".equals(serieNota) && "T".equals(tipoImpKit)) {
				throw new Exception(String.format("Nota de número único: %d.\n"
						+ "TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.", nuNota.intValue()));
			}
			
			if ("K".equals(tipoImpKit)) {
				this.queTotItens.setNamedParameter("FSTEMBUT", "N");
				param_FSTEMBUT = "N";
				temKitParam = "N";				
			} else if ("C".equals(tipoImpKit)) {
				this.queTotItens.setNamedParameter("FSTEMBUT", "S");
				param_FSTEMBUT = "S";
				temKitParam = "S";
			} else {
				this.queTotItens.setNamedParameter("FSTEMBUT", "S");
				param_FSTEMBUT = "S";
				temKitParam = "N";
			}
		} else {
			// Without a kit mode, models 55 and 65 use estbib's item-print setting: 0 gives N/N, 1
			// gives S/S, and any other value gives S/N.
			if ("55".equals(codModDoc) || "65".equals(codModDoc)) {
								
				switch (this.estbib.getFIntImpItensNFE()) {
				case 0:
					this.queTotItens.setNamedParameter("FSTEMBUT", "N");
					param_FSTEMBUT = "N";
					temKitParam = "N";
					break;					
				case 1:
					this.queTotItens.setNamedParameter("FSTEMBUT", "S");
					param_FSTEMBUT = "S";
					temKitParam = "S";
					break;
				default:
					this.queTotItens.setNamedParameter("FSTEMBUT", "S");
					param_FSTEMBUT = "S";
					temKitParam = "N";	
					break;
				}				
			} else {				
				// Other models bind FSTEMBUT S when estbib includes MP or has embedded ST, and
				// TEMKIT is N when MP is included and S otherwise.
				if(this.estbib.getIncluirMp() || this.estbib.getFSTEmbut()) {
					this.queTotItens.setNamedParameter("FSTEMBUT", "S");
					param_FSTEMBUT = "S";
				}
				else {
					this.queTotItens.setNamedParameter("FSTEMBUT", "N");
					param_FSTEMBUT = "N";
				}					
					
				if(this.estbib.getIncluirMp() == true) {
					temKitParam = "N";
				}
				else {
					temKitParam = "S";
				}				
			}
		}
		
		// A TEMKIT of "S" is downgraded to "N" when the note has any item with USOPROD 'D', so for
		// example kit mode "C" with such an item ends as FSTEMBUT S and TEMKIT N.
		if("S".equals(temKitParam)) {
			FinderWrapper finder = new FinderWrapper("ItemNota", "NUNOTA = ?  AND USOPROD = 'D'");
			finder.setFinderArguments(new BigDecimal[]{nuNota});
			Collection<?> ItemsVO = this.entityFacade.findByDynamicFinder(finder);
			
			if (ItemsVO != null && ItemsVO.iterator().hasNext()) {
				temKitParam = "N";
			}
		}

		if (booTirarISS) {  			
			this.queTotItens.setNamedParameter("UsoProd", "S");
			param_UsoProd = "S";
		} else {
			this.queTotItens.setNamedParameter("UsoProd", "*");
			param_UsoProd = "*";
		}
		
		this.queTotItens.setNamedParameter("TEMKIT", temKitParam);
		param_TEMKIT = temKitParam;
	}	
	
	public ResultSet abreQueTotItens() throws Exception {
		return new ResultSetDecorator(this.queTotItens.executeQuery());
	}
	
	public void closeQueTotItens(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}

	/**
	 * Restores DefaultRegC170 on every call so that the ORDEM_DESCRPROD ordering applies only to
	 * calls that ask for it.
	 */
	public ResultSet abreRegC170(BigDecimal nuNota, BigDecimal codEmp, String entSai, String usoProd, String tipCtaCtbEfd, BigDecimal codTipOper, Timestamp dhTipOper, boolean incOrdemDescrProd) throws Exception {
		this.queRegC170.resetSqlBuf();
		this.queRegC170.appendSql(DefaultRegC170);
		
		if (incOrdemDescrProd) {
			this.queRegC170.removeSQLComment("ORDEM_DESCRPROD");
		}
		
		this.queRegC170.setNamedParameter("NUNOTA", nuNota);
		this.queRegC170.setNamedParameter("CODEMP", codEmp);
		this.queRegC170.setNamedParameter("ENTSAI", entSai);
		this.queRegC170.setNamedParameter("USOPROD", usoProd);
		this.queRegC170.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queRegC170.setNamedParameter("CODTIPOPER", codTipOper);
		this.queRegC170.setNamedParameter("DHTIPOPER", dhTipOper);

		return new ResultSetDecorator(this.queRegC170.executeQuery());
	}	
	
	public void closeRegC170(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	/**
	 * Uses the item's CODCFO when it is non-zero. Otherwise it takes the ICMS classification from
	 * the item, or from the note's partner when the item has none, and asks dmTSI.CFO using the
	 * note's CFO and the product group's ICMS group. For entries it then maps exit codes to entry
	 * codes: 5102 becomes 1102, 6102 becomes 2102, and 540 becomes 140.
	 */
	public BigDecimal getCodCFO(final queItensECFBean bean_queItensNota, BigDecimal nuNota, String entSai, String tipMov) throws Exception {
		String strClass="";
		int result = bean_queItensNota.getCODCFO().intValue();
		CabecalhoNotaVO notaVO = null;
		
		if(result == 0) {
			if(bean_queItensNota.getCLASSIFICMS() != null) {
				strClass = bean_queItensNota.getCLASSIFICMS();
			}
			else {
				// Falls back to the note header; a missing note gives a null VO, and the
				// classification then stays "".
				notaVO = this.getQueClassif(nuNota);
				
				if(notaVO != null) {
					strClass = notaVO.getParceiro().asString("CLASSIFICMS");
				}
			}
			
			result = this.dmTSI.CFO(bean_queItensNota.getTIPSUBST(), strClass, bean_queItensNota.getUSOPROD(), tipMov, 
									bean_queItensNota.getBASESUBSTIT(), bean_queItensNota.getBASEICMS(), bean_queItensNota.getCODTRIB(), 
									this.dmTSI.CFONota(nuNota), this.dmTSI.getGrupoICMS(bean_queItensNota.getCODGRUPOPROD())); 
		}
				
		if (entSai.equals("E")) {
			if (result >= 5000) {
				result -= 4000;
			}
			else if (result >= 500 && result < 1000) {
				result -= 400;
			}
		}
		
		return new BigDecimal(result);
	}

	/**
	 * Returns null instead of propagating ObjectNotFoundException, so callers must handle a
	 * missing note.
	 */
	private CabecalhoNotaVO getQueClassif(BigDecimal nuNota) throws Exception {
		try {
			return (CabecalhoNotaVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota, CabecalhoNotaVO.class);
		} 
		catch (ObjectNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Same derivation as the bean overload, with the item fields read straight from the current
	 * row of the ResultSet.
	 */
	public BigDecimal getCodCFO(ResultSet rs_queItensNota, BigDecimal nuNota, String entSai, String tipMov) throws Exception {		
		String strClass="";
		int result = rs_queItensNota.getBigDecimal("CODCFO").intValue();
		CabecalhoNotaVO notaVO = null;
		
		if(result == 0) {
			if(rs_queItensNota.getObject("CLASSIFICMS") != null) {
				strClass = rs_queItensNota.getString("CLASSIFICMS");
			}
			else {
				notaVO = this.getQueClassif(nuNota);
				
				if(notaVO != null) {
					strClass = notaVO.getParceiro().asString("CLASSIFICMS");
				}
			}
			
			result = this.dmTSI.CFO(
					rs_queItensNota.getString("TIPSUBST"), strClass, rs_queItensNota.getString("USOPROD"), tipMov, 
					rs_queItensNota.getBigDecimal("BASESUBSTIT"), rs_queItensNota.getBigDecimal("BASEICMS"), 
					rs_queItensNota.getBigDecimal("CODTRIB"), this.dmTSI.CFONota(nuNota), this.dmTSI.getGrupoICMS(rs_queItensNota.getBigDecimal("CODGRUPOPROD"))); 
		}
				
		if (entSai.equals("E")) {
			if (result >= 5000) {
				result -= 4000;
			}
			else if (result >= 500 && result < 1000) {
				result -= 400;
			}
		}
		
		return new BigDecimal(result);
	}
		
	/**
	 * A non-blank produtoNFE is returned trimmed. When it is blank and the company uses NF-e and
	 * the product has PRODUTONFE equal to 1, the result is the trimmed REFERENCIA or
	 * codProd.toString(); every other blank case returns the integer part of codProd, so 123.00
	 * gives "123". A null produtoNFE throws on trim.
	 */
	public String getCodigoProduto(String produtoNFE, final BigDecimal codProd, final BigDecimal codEmp) throws Exception {		
		produtoNFE = produtoNFE.trim();
		
		if ("".equals(produtoNFE)) {
			ResultSet rs_queDadosEmpresa = AbrequeDadosEmpresa(codEmp);
			
			try {
				rs_queDadosEmpresa.next();
				
				if (this.dmTSI.ehNFE_NaEmpresa(rs_queDadosEmpresa.getString("NFE"))) {
					this.queDadosProd.setNamedParameter("CODPROD", codProd);					
					
					ResultSet dadosProdRs = new ResultSetDecorator(this.queDadosProd.executeQuery());
					
					try {	
						if (dadosProdRs.next() && dadosProdRs.getBigDecimal("PRODUTONFE").compareTo(BigDecimal.ONE) == 0) {
							if (!"".equals(dadosProdRs.getString("REFERENCIA").trim())) {
								return dadosProdRs.getString("REFERENCIA").trim();
							} else {
								return codProd.toString();
							}
						}
					} finally {
						dadosProdRs.close();
					}
				}
			} finally {				
				ClosequeDadosEmpresa(rs_queDadosEmpresa);
			}

			return codProd == null ? null : String.valueOf(codProd.longValue());
		} else {
			return produtoNFE;
		}
	}
	
	/**
	 * && binds tighter than ||, so the result is true for any listed code, or for 1949 and 2949
	 * only when tipMov is "D".
	 */
	public boolean entradaDeDevolucaoDeST(long cFOP, String tipMov) {
		List<Long> cfops = Arrays.asList(1203L, 1204L, 1410L, 1411L, 1414L, 1415L, 1660L, 1661L, 1662L, 2203L, 2204L, 2410L, 2411L, 2414L, 2415L, 2660L, 2661L, 2662L);
		return cfops.contains(cFOP)
				|| "D".equals(tipMov) && Arrays.asList(1949L, 2949L).contains(cFOP);
	}

	public boolean entradaDeRessarcimentoDeST(long cFOP) {
		List<Long> cfops = Arrays.asList(1603L, 2603L);
		return cfops.contains(cFOP);
	}
	
	/**
	 * Zeroes the eight numeric outputs, then reads the item's tax rows from TGFDIN. CODIMP 6 rows
	 * feed the PIS outputs and CODIMP 7 rows feed the COFINS outputs: value and base are summed,
	 * the CST of the last row read wins, and rates keep the highest seen, split between PERCVLR
	 * "V" and other rows. cstPis and cstCofins are left untouched when no matching row exists.
	 */
	public void getValoresPisCofins(BigDecimal nuNota, BigDecimal sequencia, String entSai, String tipMov, StringBuilder cstPis, MutableDouble vlPis, MutableDouble vlBcPis, MutableDouble aliqPisP,
									MutableDouble aliqPisV, StringBuilder cstCofins, MutableDouble vlCofins, MutableDouble vlBcCofins, MutableDouble aliqCofinsP, MutableDouble aliqCofinsV,
									String strWhere, BigDecimal codProd) throws Exception {
		
		if (!"".equals(strWhere)) {
			this.queTGFDIN.resetSqlBuf();
			this.queTGFDIN.appendSql(StringUtils.replaceString(this.DefaultqueTGFDIN, "/*OUTRAS CONDICOES*/", strWhere));
		}
		
		this.queTGFDIN.setNamedParameter("NUNOTA", nuNota);
		this.queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
		ResultSet tgfdinRs = new ResultSetDecorator(this.queTGFDIN.executeQuery());
		
		try {
			vlPis.setValue(0.0D);
			vlBcPis.setValue(0.0D);
			aliqPisP.setValue(0D);
			aliqPisV.setValue(0D);
			vlCofins.setValue(0.0D);
			vlBcCofins.setValue(0.0D);
			aliqCofinsP.setValue(0D);
			aliqCofinsV.setValue(0D);
			
			while (tgfdinRs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int codImp = tgfdinRs.getInt("CODIMP");

				if (codImp == 6) {
					cstPis.setLength(0);
					cstPis.append(StringUtils.padl(tgfdinRs.getString("CST"), 2, '0'));
					vlPis.add(tgfdinRs.getDouble("VALORIMPOSTO"));
					vlBcPis.add(tgfdinRs.getDouble("BASERED"));
					
					if ("V".equals(tgfdinRs.getString("PERCVLR"))) {
						if (tgfdinRs.getDouble("ALIQUOTA") > aliqPisV.doubleValue()) {
							aliqPisV.setValue(tgfdinRs.getDouble("ALIQUOTA"));
						}
					}
					else {
						if (tgfdinRs.getDouble("ALIQUOTA") > aliqPisP.doubleValue()) {
							aliqPisP.setValue(tgfdinRs.getDouble("ALIQUOTA"));
						}
					}
				}
				else if (codImp == 7) {
					cstCofins.setLength(0);
					cstCofins.append(StringUtils.padl(tgfdinRs.getString("CST"), 2, '0'));
					vlCofins.add(tgfdinRs.getDouble("VALORIMPOSTO"));
					vlBcCofins.add(tgfdinRs.getDouble("BASERED"));

					if ("V".equals(tgfdinRs.getString("PERCVLR"))) {
						if (tgfdinRs.getDouble("ALIQUOTA") > aliqCofinsV.doubleValue()) {
							aliqCofinsV.setValue(tgfdinRs.getDouble("ALIQUOTA"));
						}
					}
					else {
						if (tgfdinRs.getDouble("ALIQUOTA") > aliqCofinsP.doubleValue()) {
							aliqCofinsP.setValue(tgfdinRs.getDouble("ALIQUOTA"));
						}
					}						
				}
			}
			
			// Only with the nativa flag on, a positive product and some per-unit rate above zero,
			// and only when AD_QTDPISCOFINS is greater than 1: the rate is divided to 4 places and
			// the base to 2. For example rate 0.90 and base 30.00 with quantity 3 give 0.3000 and
			// 10.00.
			if (this.booNATIVAPISCOFINS && codProd.compareTo(BigDecimal.ZERO) > 0 && 
					(aliqPisV.doubleValue() > 0 || aliqCofinsV.doubleValue() > 0)) {
				queTGFPRONativa.setNamedParameter("CODPROD", codProd);
				
				ResultSet rsTgfProNativa = this.queTGFPRONativa.executeQuery();
				
				try {
					if (rsTgfProNativa.next() && rsTgfProNativa.getBigDecimal("AD_QTDPISCOFINS").compareTo(BigDecimal.ONE) == 1) {
						if (aliqPisV.doubleValue() > 0) {
							aliqPisV.setValue(BigDecimalUtil.getRoundedDouble(aliqPisV.doubleValue()/rsTgfProNativa.getDouble("AD_QTDPISCOFINS"), 4));
							vlBcPis.setValue(BigDecimalUtil.getRoundedDouble(vlBcPis.doubleValue()/rsTgfProNativa.getDouble("AD_QTDPISCOFINS"), 2));
						}
						if (aliqCofinsV.doubleValue() > 0) {
							aliqCofinsV.setValue(BigDecimalUtil.getRoundedDouble(aliqCofinsV.doubleValue()/rsTgfProNativa.getDouble("AD_QTDPISCOFINS"), 4));
							vlBcCofins.setValue(BigDecimalUtil.getRoundedDouble(vlBcCofins.doubleValue()/rsTgfProNativa.getDouble("AD_QTDPISCOFINS"), 2));
						}
					}
				} finally {
					if (rsTgfProNativa != null) {
						rsTgfProNativa.close();
					}
				}
			}
		} finally {
			if (tgfdinRs != null) {
				try {
					tgfdinRs.close();
				} catch (Exception ignored) {}
			}
		}
		
		if (!"".equals(strWhere)) {
			this.queTGFDIN.resetSqlBuf();
			this.queTGFDIN.appendSql(this.DefaultqueTGFDIN);
		}
	}

	/**
	 * Zero products are skipped. The key is "company_code", where the code is the one from
	 * getCodigoProduto, so the first codProd that resolves to a given code within a company is the
	 * one kept.
	 */
	public void guardarProduto(BigDecimal codProd, String produtoNFE, BigDecimal codEmp) throws Exception {
		if(codProd.compareTo(BigDecimal.ZERO) != 0) {
			String strProdutoNFE = this.getCodigoProduto(produtoNFE, codProd, codEmp);
			
			String key = codEmp.toString() + '_' + strProdutoNFE;
			
			if ( !cliProd0200Locate.containsKey(key) ) {
				CliProd0200Bean bean = new CliProd0200Bean();
				bean.setCodProd(codProd);
				bean.setProdutoNfe(strProdutoNFE);
				bean.setCodEstabelecimento(codEmp);
				
				this.cliProd0200Locate.put(key, bean);
								
				List<CliProd0200Bean> list = this.cliProd0200.get(codEmp);
								
				if(list == null) {					
					list = new ArrayList<>();
					this.cliProd0200.put(codEmp, list);					
				}
								
				list.add(bean);
			}			
		}
	}
	
	/**
	 * Units are stored upper-cased under "establishment-UNIT". Per-partner units ("S") leave
	 * codVolPk unset, while others keep the original unit spelling in codVolPk. A null unit throws
	 * before the emptiness check.
	 */
	public void guardarUnidade(String unidade, BigDecimal codEstabelecimento, String unidadePorParceiro) {
		String key = codEstabelecimento.toString() + '-' + unidade.toUpperCase();
		
		if(!unidade.isEmpty() && !this.cliVol0190.containsKey(key)) {
			cliVol0190Bean cliVol = new cliVol0190Bean();
			cliVol.setCodVol(unidade.toUpperCase());
			cliVol.setCodEstabelecimento(codEstabelecimento);
			
			if("S".equals(unidadePorParceiro)) {
				cliVol.setUnidadePorParceiro("S");
			} else {
				cliVol.setCodVolPk(unidade);
				cliVol.setUnidadePorParceiro("N");
			}
			
			this.cliVol0190.put(key, cliVol);
		}
	}
	
	/**
	 * Zero operation types are skipped; the "company_type" key makes each type appear once per
	 * company, in first-seen order.
	 */
	public void guardarTOP(BigDecimal CodTipOper, BigDecimal codEmp) {
		if (CodTipOper.intValue() != 0) {
			List<BigDecimal> list;
			String key = codEmp.toString() + '_' + CodTipOper.toString();
			
			if(!cliTOP0400Locate.containsKey(key)) {
				cliTOP0400Locate.put(key, CodTipOper);
				
				list = this.cliTOP0400.get(codEmp);

				if (list == null) {										
					list = new ArrayList<>();					
					this.cliTOP0400.put(codEmp, list);										
				}
				
				list.add(CodTipOper);				
			}			
		}
	}
	
	/**
	 * Stores only processes with positive number and sequence. The key does not include the
	 * company, so a process first stored for one company is not added for another. The list is
	 * re-sorted after each addition, so the bean must be Comparable.
	 */
	public void guardarProcessoPorEmpresa(BigDecimal nuProcesso, BigDecimal sequencia, BigDecimal indOrigProc, BigDecimal codEmp) {
		if (nuProcesso.intValue() > 0 && sequencia.intValue() > 0) {
			String key = nuProcesso.toString() + '_' + sequencia.toString();
					
			if(!cliProcesso1010Locate.containsKey(key)) {
				final CliProcesso1010Bean processo = new CliProcesso1010Bean();
				processo.setNuProcesso(nuProcesso);
				processo.setSequencia(sequencia);
				processo.setIndOrigProc(indOrigProc);				
				this.cliProcesso1010Locate.put(key, processo);
							
				List<CliProcesso1010Bean> list = this.cliProcesso1010PorEmp.get(codEmp);
										
				if(list == null) {
					list = new ArrayList<>();
					this.cliProcesso1010PorEmp.put(codEmp, list);
				}									
				
				list.add(processo);
				Collections.sort(list);				
			}
		}
	}	
	
	public ResultSet abreECF(BigDecimal fEstabelecimento, Timestamp datIni, Timestamp datFim) throws Exception {
		// Uses note zero as the NUNOTA parameter when no specific note is given.
		return abreECF(fEstabelecimento, datIni, datFim, BigDecimal.ZERO);
	}
	
	public ResultSet abreECF(BigDecimal fEstabelecimento, Timestamp datIni, Timestamp datFim, BigDecimal nuNota) throws Exception {
		this.queECF.setNamedParameter("CODEMP", fEstabelecimento);
		this.queECF.setNamedParameter("DTINI", datIni);
		this.queECF.setNamedParameter("DTFIM", datFim);
		this.queECF.setNamedParameter("NUNOTA", nuNota);
		return new ResultSetDecorator(this.queECF.executeQuery());
	}

	public void closeECF(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}	
	
	public ResultSet abreRegC190(BigDecimal fEstabelecimento, Timestamp datIni, Timestamp datFim, BigDecimal ediNuNota) throws Exception {
		this.queRegC190.setNamedParameter("CODEMP", fEstabelecimento);
		this.queRegC190.setNamedParameter("DTINI", datIni);
		this.queRegC190.setNamedParameter("DTFIM", datFim);
		this.queRegC190.setNamedParameter("NUNOTA", ediNuNota);
		return new ResultSetDecorator(this.queRegC190.executeQuery());
	}	
	
	public void closeRegC190(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}	
	
	public ResultSet abreRegC380(BigDecimal cooEmp, Timestamp datIni, Timestamp datFim, BigDecimal ediNuNota) throws Exception {
		this.queRegC380.setNamedParameter("CODEMP", cooEmp);
		this.queRegC380.setNamedParameter("DTINI", datIni);
		this.queRegC380.setNamedParameter("DTFIM", datFim);
		this.queRegC380.setNamedParameter("NUNOTA", ediNuNota);
		return new ResultSetDecorator(this.queRegC380.executeQuery());
	}
	
	/**
	 * Rebuilt from DefaultRegC395 on every call; a positive nuNota is written into the SQL as a
	 * literal condition, and zero or negative values leave the marker unchanged.
	 */
	public ResultSet abreRegC395(BigDecimal cooEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota) throws Exception {
		this.queRegC395.resetSqlBuf();
		
		if (nuNota.compareTo(BigDecimal.ZERO) > 0 ) {
			this.queRegC395.appendSql(StringUtils.replaceString(this.DefaultRegC395, "/*CAB.NUNOTA = NUNOTA AND */", "CAB.NUNOTA = " + nuNota.toString() + " AND "));
		} else {
			this.queRegC395.appendSql(this.DefaultRegC395);	
		}
		
		this.queRegC395.setNamedParameter("CODEMP", cooEmp);
		this.queRegC395.setNamedParameter("DTINI", datIni);
		this.queRegC395.setNamedParameter("DTFIM", datFim);
		return new ResultSetDecorator(this.queRegC395.executeQuery());
	}	
	
	public void closeRegC380(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
		
	/**
	 * Reloads the TGFTIE rates for the current ECF row's machine, then reads that reduction's
	 * items by company, Z counter, machine and date. The caller's queECF must be positioned on a
	 * row. An IMPITENSNFE setting of 2 is sent as zero. Each bean gets COD_TOT_PAR and
	 * VLRCONTABIL_CALC from calculeVLRCONTABIL_CALC.
	 */
	public List<queItensECFBean> selecionaItensECF(ResultSet queECF, String tipCtaCtbEfd, String registro) throws Exception {
		queItensECFBean bean;

		this.AbreTGFTIE(queECF.getBigDecimal("CODMAQ"));
		final List<queItensECFBean> result = new ArrayList<>();
		
		this.queItensECF.setNamedParameter("CODEMP", queECF.getBigDecimal("CODEMP"));
		this.queItensECF.setNamedParameter("NROREDZ", queECF.getBigDecimal("CONTZ"));
		this.queItensECF.setNamedParameter("CODMAQ", queECF.getBigDecimal("CODMAQ"));
		this.queItensECF.setNamedParameter("DTNEG", queECF.getDate("DHMOV"));
		this.queItensECF.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queItensECF.setNamedParameter("REGISTRO", registro);
		
		if (this.estbib.getFIntImpItensNFE() == 2) {
			this.queItensECF.setNamedParameter("IMPITENSNFE", BigDecimal.ZERO);
		}
		else {
			this.queItensECF.setNamedParameter("IMPITENSNFE", this.estbib.getFIntImpItensNFE());
		}
		
		ResultSet rs_queItensECF = new ResultSetDecorator(this.queItensECF.executeQuery());
		
		try {
			while (rs_queItensECF.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				bean = new  queItensECFBean();
				bean.setCODOBSPADRAO(rs_queItensECF.getBigDecimal("CODOBSPADRAO"));
				bean.setNROCAIXA(rs_queItensECF.getLong("NROCAIXA"));
				bean.setNUNOTA(rs_queItensECF.getBigDecimal("NUNOTA"));
				bean.setSEQUENCIA(rs_queItensECF.getBigDecimal("SEQUENCIA"));
				bean.setCODPROD(rs_queItensECF.getBigDecimal("CODPROD"));
				bean.setCODTIPOPER(rs_queItensECF.getBigDecimal("CODTIPOPER"));
				bean.setTIPMOV(rs_queItensECF.getString("TIPMOV"));
				bean.setCODCFO(rs_queItensECF.getBigDecimal("CODCFO"));
				bean.setCLASSIFICMS(rs_queItensECF.getString("CLASSIFICMS"));
				bean.setTIPSUBST(rs_queItensECF.getString("TIPSUBST"));
				bean.setUSOPROD(rs_queItensECF.getString("USOPROD"));
				bean.setBASESUBSTIT(rs_queItensECF.getBigDecimal("BASESUBSTIT"));
				bean.setBASEICMS(rs_queItensECF.getBigDecimal("BASEICMS"));
				bean.setCODTRIB(rs_queItensECF.getBigDecimal("CODTRIB"));
				bean.setCODGRUPOPROD(rs_queItensECF.getBigDecimal("CODGRUPOPROD"));
				bean.setTIPONOTA(rs_queItensECF.getString("TIPONOTA"));
				bean.setVLRCONTABIL(rs_queItensECF.getBigDecimal("VLRCONTABIL"));
				bean.setALIQISS(rs_queItensECF.getBigDecimal("ALIQISS"));
				bean.setALIQICMS(rs_queItensECF.getBigDecimal("ALIQICMS"));
				bean.setALIQICMSRED(rs_queItensECF.getBigDecimal("ALIQICMSRED"));
				bean.setCODTRIBISS(rs_queItensECF.getBigDecimal("CODTRIBISS"));
				
				calculeVLRCONTABIL_CALC(queECF, bean);
				
				bean.setNATEFDCONTM410M810(rs_queItensECF.getBigDecimal("NATEFDCONTM410M810"));
				bean.setNATEFDCONTM410M810_TOP(rs_queItensECF.getBigDecimal("NATEFDCONTM410M810_TOP"));
				bean.setCTACTB(rs_queItensECF.getString("CTACTB"));
				bean.setNuProcessoPis(rs_queItensECF.getBigDecimal("NUPROCESSOPIS"));
				bean.setSeqProcessoPis(rs_queItensECF.getBigDecimal("SEQPROCESSOPIS"));
				bean.setIndOrigProcPis(rs_queItensECF.getBigDecimal("INDORIGPROCPIS"));
				bean.setNumProcessoPis(rs_queItensECF.getString("NUMPROCESSOPIS"));
				bean.setNuProcessoCofins(rs_queItensECF.getBigDecimal("NUPROCESSOCOFINS"));
				bean.setSeqProcessoCofins(rs_queItensECF.getBigDecimal("SEQPROCESSOCOFINS"));
				bean.setIndOrigProcCofins(rs_queItensECF.getBigDecimal("INDORIGPROCCOFINS"));
				bean.setNumProcessoCofins(rs_queItensECF.getString("NUMPROCESSOCOFINS"));
				
				result.add(bean);
			}
		} finally {
			closeItensECF(rs_queItensECF);
		}
		
		return result;
	}
	
	/**
	 * COD_TOT_PAR starts as "***". Notes of type CI or CT get "Can-S" for services and "Can-T"
	 * otherwise. Other notes look up INDTRIB by type and rates: services use ALIQISS for both
	 * rates, and goods use ALIQICMS with ALIQICMSRED.
	 */
	private void calculeVLRCONTABIL_CALC(ResultSet rs_queECF, queItensECFBean bean) throws Exception {
		String strTipoTrib;
		BigDecimal dobAliqNormal;
		BigDecimal dobAliqRed;
		BigDecimal INDTRIB;
		int indice;
		
		bean.setCOD_TOT_PAR("***");
		
		if (bean.getTIPONOTA().equals("CI") || bean.getTIPONOTA().equals("CT")) {
			if (bean.getUSOPROD().equals("S")) {
				bean.setCOD_TOT_PAR("Can-S");
			} else {
				bean.setCOD_TOT_PAR("Can-T");
			}
		} else {
			if (bean.getUSOPROD().equals("S")) {
				strTipoTrib = "S";
				dobAliqNormal = bean.getALIQISS();
				dobAliqRed = bean.getALIQISS();
			} else {
				strTipoTrib = "T";
				dobAliqNormal = bean.getALIQICMS();
				dobAliqRed = bean.getALIQICMSRED();
			}
			
			String key = makeKeyTGFTIE(strTipoTrib, dobAliqNormal, dobAliqRed);
			INDTRIB = this.queTGFTIELocate.get(key);
			
			// On a miss with a positive rate, dmReducaoZ.achaTributacao is asked; a positive
			// answer triggers a reload of TGFTIE for the machine and a second lookup.
			if (dobAliqNormal.doubleValue() > 0 && INDTRIB == null) {
				indice = this.dmReducaoZ.achaTributacao(rs_queECF.getBigDecimal("CODMAQ").intValue(), 0, 0, strTipoTrib, dobAliqNormal, dobAliqRed, true);

				if (indice > 0) {
					AbreTGFTIE(rs_queECF.getBigDecimal("CODMAQ"));
					INDTRIB = this.queTGFTIELocate.get(key);
				}
			}
			
			// With no INDTRIB, services get "IS1" when CODTRIBISS is 6 and "NS1" when the ISS rate
			// is zero; goods get "I1" for CODTRIB 3, 4, 30 or 40, "F1" for 6 or 60, and "N1" for
			// 41 or for any other code whose rates are both zero. Anything else keeps "***".
			if (INDTRIB == null) {
				if (strTipoTrib.equals("S")) {
					if (bean.getCODTRIBISS().intValue() == 6) {
						bean.setCOD_TOT_PAR("IS1");
					} else if (bean.getCODTRIBISS().intValue() != 6 && bean.getALIQISS().intValue() == 0) {
						bean.setCOD_TOT_PAR("NS1");
					}
				} else {
					if (bean.getCODTRIB().intValue() == 3 || bean.getCODTRIB().intValue() == 4 || 
						bean.getCODTRIB().intValue() == 30 || bean.getCODTRIB().intValue() == 40) {
						bean.setCOD_TOT_PAR("I1");
					} else if (bean.getCODTRIB().intValue() == 6 || bean.getCODTRIB().intValue() == 60) {
						bean.setCOD_TOT_PAR("F1");
					} else if (bean.getCODTRIB().intValue() == 41 || bean.getCODTRIB().intValue() != 3 && bean.getCODTRIB().intValue() != 4 
								&& bean.getCODTRIB().intValue() != 30 && bean.getCODTRIB().intValue() != 40 && bean.getCODTRIB().intValue() != 6 
								&& bean.getCODTRIB().intValue() != 60 && dobAliqNormal.doubleValue() == 0 && dobAliqRed.doubleValue() == 0) {
						bean.setCOD_TOT_PAR("N1");
					}
				}
			} else {
				// Pads INDTRIB to two digits, appends the S/T letter and then the reduced rate
				// times 100 formatted with pattern "0000"; INDTRIB 3 on goods gives the prefix
				// "03T".
				bean.setCOD_TOT_PAR(StringUtils.padl(INDTRIB, 2, '0') + strTipoTrib + StringUtils.formatNumeric("0000", Double.valueOf(dobAliqRed.doubleValue() * 100)));
			}
		}

		bean.setVLRCONTABIL_CALC(XBase.trunc2(bean.getVLRCONTABIL(), 2));
	}
		
	private void closeItensECF(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
		
	/**
	 * Returns VLRNOTA from the first cancelled-note row for the note, or 0 when there is none.
	 */
	public double buscaValorNotaCancelada(BigDecimal nuNota) throws Exception {
		FinderWrapper finder = new FinderWrapper("NotaCancelada", "NUNOTA = ?");
		finder.setFinderArguments(new BigDecimal[]{nuNota});
		Collection<?> notascanc = this.entityFacade.findByDynamicFinderAsVO(finder);
		
		if (notascanc.iterator().hasNext()) {
			return ((DynamicVO) notascanc.iterator().next()).asDouble("VLRNOTA");
		} else {
			return 0D;
		}
	}
	
	/**
	 * Loads every title type once, with trimmed descriptions. If the table returns no rows the
	 * cache stays empty and the query runs again on the next call. Null or unknown codes give "".
	 */
	public String getDescrTipTit(BigDecimal codTipTit) throws Exception {		
		if (memTGFTIT.isEmpty()) {
			ResultSet rsTgfTit = this.queTGFTIT.executeQuery();
			
			try {
				while (rsTgfTit.next()) {
					this.memTGFTIT.put(rsTgfTit.getInt("CODTIPTIT"), rsTgfTit.getString("DESCRTIPTIT").trim());
				}
			} finally {
				rsTgfTit.close();
			}			
		}
		
		if (codTipTit != null) {
			return StringUtils.getNullAsEmpty(this.memTGFTIT.get(codTipTit.intValue()));
		} else {
			return "";
		}
	}
	
	/**
	 * Returns an empty map when no row exists; otherwise only the first row's trimmed CODREC and
	 * its ALIQCONT, with null read as zero, are stored.
	 */
	public Map<String, Object> getFieldInTGFRNT(BigDecimal codEmp, Timestamp dtIni) throws Exception{
		Map<String, Object> result = new HashMap<>();
		ResultSet tgfRntRs = null;
		
		this.queTGFRNT.setNamedParameter("CODEMP", codEmp);
		this.queTGFRNT.setNamedParameter("DTINI", dtIni);
		
		try {
			tgfRntRs = this.queTGFRNT.executeQuery();
			
			if(tgfRntRs.next()) {
				result.put("CODREC", StringUtils.trim(tgfRntRs.getString("CODREC")));
				result.put("ALIQCONT", BigDecimalUtil.getValueOrZero(tgfRntRs.getBigDecimal("ALIQCONT")));
			}
		}
		finally{
			JdbcUtils.closeResultSet(tgfRntRs);
		}
		return result;
	}
	
	public void limpaMemTGFTIT() {
		this.memTGFTIT.clear();
	}	
	
	/**
	 * Zeroes the three outputs, then sums VALOR, BASE and ALIQUOTA over every row for the item and
	 * tax type, with POSITIVO bound to "N"; the rate is summed here, not maximised as in
	 * getValoresPisCofins.
	 */
	public void getValorRetencao(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codImp, MutableDouble valor, MutableDouble base, MutableDouble aliquota) throws Exception {
		ResultSet tgfimnRs = null;
		
		this.queTGFIMN.setNamedParameter("NUNOTA", nuNota);
		this.queTGFIMN.setNamedParameter("SEQUENCIA", sequencia);
		this.queTGFIMN.setNamedParameter("TIPOIMPOSTO", codImp);
		this.queTGFIMN.setNamedParameter("POSITIVO", "N");
		tgfimnRs = this.queTGFIMN.executeQuery();
		
		try {
			valor.setValue(0D);
			base.setValue(0D);
			aliquota.setValue(0D);
			
			while (tgfimnRs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				valor.add(tgfimnRs.getDouble("VALOR"));
				base.add(tgfimnRs.getDouble("BASE"));
				aliquota.add(tgfimnRs.getDouble("ALIQUOTA"));
			}
		} finally {			
			if (tgfimnRs != null) {
				try {
					tgfimnRs.close();
				} catch (Exception ignored) {}
			}
		}
	}
	
	public ResultSet abreTSIALTAnterior(String NomeTab, String Chave, String Campo, Timestamp DHAcao) throws Exception {
		this.queTSIALTAnterior.setNamedParameter("NOMETAB", NomeTab);
		this.queTSIALTAnterior.setNamedParameter("CHAVE", Chave);
		this.queTSIALTAnterior.setNamedParameter("CAMPO", Campo);
		this.queTSIALTAnterior.setNamedParameter("DHACAO", DHAcao);
		return new ResultSetDecorator(this.queTSIALTAnterior.executeQuery());
	}
	
	public ResultSet abreTSIALTCodigoProduto(String chave, Timestamp dhAcaoIni, Timestamp dhAcaoFim, BigDecimal codemp) throws Exception {
		this.queTSIALTCodigoProduto.setNamedParameter("CHAVE", chave);
		this.queTSIALTCodigoProduto.setNamedParameter("DHACAOINI", dhAcaoIni);
		this.queTSIALTCodigoProduto.setNamedParameter("DHACAOFIM", dhAcaoFim);
		
		// AD_CODEMP is bound only when the constructor found that column, matching whether the
		// PROD_ANTIGO section exists in the SQL.
		if(booTemProdAntigo) {
			this.queTSIALTCodigoProduto.setNamedParameter("AD_CODEMP", codemp);	
		}
		
		return new ResultSetDecorator(this.queTSIALTCodigoProduto.executeQuery());
	}
	
	public ResultSet abreTSIALTReferencia(String Chave, Timestamp DHAcaoIni, Timestamp DHAcaoFim) throws Exception {
		this.queTSIALTReferencia.setNamedParameter("CHAVE", Chave);
		this.queTSIALTReferencia.setNamedParameter("DHACAOINI", DHAcaoIni);
		this.queTSIALTReferencia.setNamedParameter("DHACAOFIM", DHAcaoFim);
		return new ResultSetDecorator(this.queTSIALTReferencia.executeQuery());
	}	
	
	public void closeTSIALTAnterior(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet abreRegC180(BigDecimal CodEmp, Timestamp datIni, Timestamp datFim, BigDecimal NuNota) throws Exception {
		this.queRegC180.setNamedParameter("CODEMP", CodEmp);
		this.queRegC180.setNamedParameter("DTINI", datIni);
		this.queRegC180.setNamedParameter("DTFIM", datFim);
		this.queRegC180.setNamedParameter("NUNOTA", NuNota);
		return new ResultSetDecorator(this.queRegC180.executeQuery());
	}

	public void closeRegC180(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}

	/**
	 * Reuses the TEMKIT, FSTEMBUT and UsoProd values from the last setParamsQueTotItens call, so
	 * that call must be made for the same note first.
	 */
	public ResultSet SelecionaItensNota(BigDecimal NuNota, String EntSai, String tipCtaCtbEfd, String Registro, boolean scrollableResult) throws Exception {
		this.queItensNota.setNamedParameter("NUNOTA", NuNota);
		this.queItensNota.setNamedParameter("ENTSAI", EntSai);
		this.queItensNota.setNamedParameter("UsoProd", param_UsoProd);
		
		this.queItensNota.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queItensNota.setNamedParameter("REGISTRO", Registro);
				
		this.queItensNota.setNamedParameter("TEMKIT", param_TEMKIT);
		
		this.queItensNota.setNamedParameter("FSTEMBUT", param_FSTEMBUT);

		this.queItensNota.setScrollableResult(scrollableResult);
		
		return new ResultSetDecorator(this.queItensNota.executeQuery());
	}
	
	public void closeItensNota(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet abreRegC500(BigDecimal fEstabelecimento, Timestamp datIni, Timestamp datFim, String registro, BigDecimal NuNota, String tipCtaCtbEfd) throws Exception {		
		this.queRegC500.setNamedParameter("CODEMP", fEstabelecimento);
		this.queRegC500.setNamedParameter("DTINI", datIni);
		this.queRegC500.setNamedParameter("DTFIM", datFim);
		this.queRegC500.setNamedParameter("NUNOTA", NuNota);
		this.queRegC500.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queRegC500.setNamedParameter("REGISTRO", registro);
		return new ResultSetDecorator(this.queRegC500.executeQuery());
	}
	
	public void closeRegC500(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet abreRegD500(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota, String tipCtaCtbEfd) throws Exception {
		this.queRegD500.setNamedParameter("CODEMP", codEmp);		
		this.queRegD500.setNamedParameter("DTINI", datIni);
		this.queRegD500.setNamedParameter("DTFIM", datFim);
		this.queRegD500.setNamedParameter("NUNOTA", nuNota);
		this.queRegD500.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegD500.executeQuery());
	}

	public void closeRegD500(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}	

	public ResultSet abreRegF100(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd) throws Exception {
		return abreRegF100(codEmp, datIni, datFim, tipCtaCtbEfd, false);
	}
	
	/**
	 * The overload without the flag passes false, giving a forward-only cursor.
	 */
	public ResultSet abreRegF100(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd, boolean scrollableResult) throws Exception {
		this.queRegF100.setNamedParameter("CODEMP", codEmp);
		this.queRegF100.setNamedParameter("DTINI", datIni);
		this.queRegF100.setNamedParameter("DTFIM", datFim);
		this.queRegF100.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queRegF100.setScrollableResult(scrollableResult);
		return new ResultSetDecorator(this.queRegF100.executeQuery());
	}

	public ResultSet abreRegF100Estilo(BigDecimal codEmp, Timestamp datIni, Timestamp datFim) throws Exception {
		this.queRegF100Estilo.setNamedParameter("CODEMP", codEmp);
		this.queRegF100Estilo.setNamedParameter("DTINI", datIni);
		this.queRegF100Estilo.setNamedParameter("DTFIM", datFim);
		return new ResultSetDecorator(this.queRegF100Estilo.executeQuery());
	}
	
	public ResultSet abreRegF100Notas(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd) throws Exception {
		this.queRegF100_Notas.setNamedParameter("CODEMP", codEmp);
		this.queRegF100_Notas.setNamedParameter("DTINI", datIni);
		this.queRegF100_Notas.setNamedParameter("DTFIM", datFim);
		this.queRegF100_Notas.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegF100_Notas.executeQuery());
	}
	
	public ResultSet abreRegF100Juros(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd) throws Exception {
		this.queRegF100Juros.setNamedParameter("CODEMP", codEmp);
		this.queRegF100Juros.setNamedParameter("DTINI", datIni);
		this.queRegF100Juros.setNamedParameter("DTFIM", datFim);
		this.queRegF100Juros.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegF100Juros.executeQuery());
	}
	
	public ResultSet abreRegF100Descontos(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd) throws Exception {
		this.queRegF100Descontos.setNamedParameter("CODEMP", codEmp);
		this.queRegF100Descontos.setNamedParameter("DTINI", datIni);
		this.queRegF100Descontos.setNamedParameter("DTFIM", datFim);
		this.queRegF100Descontos.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegF100Descontos.executeQuery());
	}
	
	public ResultSet abreRegF100Multas(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd) throws Exception {
		this.queRegF100Multas.setNamedParameter("CODEMP", codEmp);
		this.queRegF100Multas.setNamedParameter("DTINI", datIni);
		this.queRegF100Multas.setNamedParameter("DTFIM", datFim);
		this.queRegF100Multas.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegF100Multas.executeQuery());
	}

	/**
	 * Reads the company's TCBDEP row for the year of datIni; METODO "A" switches TCIMOV MOV to
	 * TCIMOVAJ MOV. CODEMP is written in as a literal and TIPCTACTBEFD as a quoted literal with
	 * single quotes doubled, so A'B becomes 'A''B' and null becomes 'null'. The result is the
	 * plain ResultSet, not a ResultSetDecorator.
	 */
	public ResultSet abreRegF120(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd) throws Exception {
		this.queTCBDEP.setNamedParameter("CODEMP", codEmp);
		this.queTCBDEP.setNamedParameter("ANO", DATE_FORMAT_YEAR.format(datIni));
		ResultSet TcbDepRs = this.queTCBDEP.executeQuery();
		String sqlDefault = StringUtils.replaceString(DefaultqueRegF120, "/*CODEMP*/", codEmp.toString());
		sqlDefault = StringUtils.replaceString(sqlDefault, "/*TIPCTACTBEFD*/", "'" + String.valueOf(tipCtaCtbEfd).replace("'", "''") + "'");
		
		try {
			this.queRegF120.resetSqlBuf();
			
			if (TcbDepRs.next() && "A".equals(TcbDepRs.getString("METODO"))) {
				this.queRegF120.appendSql(StringUtils.replaceString(sqlDefault, "TCIMOV MOV", "TCIMOVAJ MOV"));
			} else {
				this.queRegF120.appendSql(sqlDefault);
			}
			
			queRegF120.setNamedParameter("CODEMP", codEmp);
			queRegF120.setNamedParameter("DATINI", datIni);
			queRegF120.setNamedParameter("DATFIM", datFim);
		} finally {
			TcbDepRs.close();
		}
		
		return this.queRegF120.executeQuery();
	}
	
	/**
	 * Restores DefaultqueRegF130 on every call; both date parameters receive the same dd/MM/yyyy
	 * string built from datIni.
	 */
	public ResultSet abreRegF130(BigDecimal codEmp, Timestamp datIni, String tipCtaCtbEfd) throws Exception {
		this.queRegF130.resetSqlBuf();
		this.queRegF130.appendSql(this.DefaultqueRegF130);
		
		this.queRegF130.setNamedParameter("CODEMP", codEmp);
		this.queRegF130.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queRegF130.setNamedParameter("DTREF", DATE_FORMAT.format(datIni));
		this.queRegF130.setNamedParameter("MOV_DTREF", DATE_FORMAT.format(datIni));
		
		return new ResultSetDecorator(this.queRegF130.executeQuery());
	}
	
	public void closeRegF100(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	public ResultSet abreRegF600(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota) throws Exception {
		this.queRegF600.setNamedParameter("CODEMP", codEmp);
		this.queRegF600.setNamedParameter("DTINI", datIni);
		this.queRegF600.setNamedParameter("DTFIM", datFim);
		this.queRegF600.setNamedParameter("NUNOTA", nuNota);
		return new ResultSetDecorator(this.queRegF600.executeQuery());
	}

	public void closeRegF600(ResultSet rs) throws Exception {
		if (rs != null) {
			rs.close();
		}
	}
	
	/**
	 * Clears queTGFTIELocate before reading, so keys from a machine loaded earlier never match for
	 * the current one.
	 */
	private void AbreTGFTIE(BigDecimal CODMAQ) throws Exception {
		String key;
		ResultSet rs_queTGFTIE;
		
		this.queTGFTIELocate.clear();
		
		this.queTGFTIE.setNamedParameter("CODMAQ", CODMAQ);
		rs_queTGFTIE = new ResultSetDecorator(this.queTGFTIE.executeQuery());
		
		try {
			while (rs_queTGFTIE.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				key = makeKeyTGFTIE(rs_queTGFTIE.getString("TIPOTRIB"), rs_queTGFTIE.getBigDecimal("ALIQUOTA"), rs_queTGFTIE.getBigDecimal("ALIQUOTARED"));
				this.queTGFTIELocate.put(key, rs_queTGFTIE.getBigDecimal("INDTRIB"));
			}
		} finally {
			rs_queTGFTIE.close();
		}
	}
	
	public ResultSet AbreTGFIEC_Outros(BigDecimal NUECF) throws Exception {
		this.queTGFIEC_Outros.setNamedParameter("NUECF", NUECF);
		return new ResultSetDecorator(this.queTGFIEC_Outros.executeQuery());
	}
	
	/**
	 * BigDecimal.toString keeps scale, so rates 18 and 18.00 produce different keys; the caller's
	 * rates must have the same scale as the TGFTIE columns.
	 */
	private String makeKeyTGFTIE(String TIPOTRIB, BigDecimal ALIQUOTA, BigDecimal ALIQUOTARED) {
		return TIPOTRIB + KEY_SEPARATOR + ALIQUOTA.toString() + KEY_SEPARATOR + ALIQUOTARED.toString();
	}
	
	/**
	 * Returns null when the observation does not exist.
	 */
	public DynamicVO getDadosObs(BigDecimal codObs) throws Exception {
		try {
			return (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", codObs);
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}	
	
	/**
	 * Looks up by the composite key (company, product) and returns null when no row exists.
	 */
	public DynamicVO getQueTGFPEM(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		try {
			return (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", new Object[] { codEmp, codProd });
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}
	
	/**
	 * Prefers the product's exception code, then the IPI one, else ""; for example (0, 5) gives
	 * "5".
	 */
	public String getEX_IPI(long codExNcm_Pro, long codExNcm_Ipi) {
		if (codExNcm_Pro != 0) {
			return String.valueOf(codExNcm_Pro);
		} else if (codExNcm_Ipi != 0) {
			return String.valueOf(codExNcm_Ipi);
		}
		
		return "";
	}
	
	public void criaArquivoBase(EfdPisConfinsBean params) throws Exception {
		// FileWriter truncates an existing file and uses the platform default charset; the writer
		// stays open in cliEFD for InsereLinhaEFD.
		this.cliEFD = new BufferedWriter(new FileWriter(params.getArqCliEFD()));
	}
		
	/**
	 * Restored from DefaultqueRegF500 on every call; with recompor, the VLRDESDOB column is
	 * replaced by the expression from getSqlRecomporVlrDesdob.
	 */
	public ResultSet abreRegF500(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, String tipCtaCtbEfd, Boolean recompor) throws Exception {
		this.queRegF500.resetSqlBuf();

		if (recompor) {
			this.queRegF500.appendSql(StringUtils.replaceString(this.DefaultqueRegF500, ", FIN.VLRDESDOB /*ALTERADO PARA RECOMPOR*/", this.getSqlRecomporVlrDesdob()));
		} else {
			this.queRegF500.appendSql(this.DefaultqueRegF500);
		}
		
		this.queRegF500.setNamedParameter("CODEMP", codEmp);
		this.queRegF500.setNamedParameter("DTINI", datIni);
		this.queRegF500.setNamedParameter("DTFIM", datFim);
		this.queRegF500.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegF500.executeQuery());
	}
	
	/**
	 * For ORIGEM 'E' rows this divides VLRDESDOB by VLRNOTA over the net service total (service
	 * items minus header discount), which scales the instalment by that total's share of the note.
	 * For example 50 with VLRNOTA 200 and net services 150 gives 37.50. It applies only to sale
	 * notes with a positive VLRNOTA, where no other item has USOPROD outside S, D or M and the net
	 * total is above zero; FIN.VLRDESDOB is the second argument to NULLVALUE.
	 */
	private String getSqlRecomporVlrDesdob() {
		return ", CASE "+
			   "WHEN FIN.ORIGEM = 'E' THEN " +
			   " NULLVALUE((SELECT FIN.VLRDESDOB / " +
			   			  "(CAB.VLRNOTA / " +
				   			"(SUM(ITE.VLRTOT - ITE.VLRDESC) - CAB.VLRDESCTOT) " +
			   			  ") " +
			   			"FROM TGFCAB CAB, TGFITE ITE " +
						"WHERE CAB.NUNOTA = FIN.NUNOTA " +
				   			"AND CAB.TIPMOV = 'V' " + 
				   			"AND CAB.VLRNOTA > 0 " +
				   			"AND ITE.NUNOTA = CAB.NUNOTA " +
				   			"AND ITE.SEQUENCIA > 0 " +
				   			"AND ITE.USOPROD = 'S' " +
				   			"AND NOT EXISTS (SELECT 1 " +
				   							"FROM TGFITE I2 " +
				   							"WHERE I2.NUNOTA = ITE.NUNOTA " +
				   							"AND I2.SEQUENCIA <> ITE.SEQUENCIA " +
				   							"AND I2.USOPROD NOT IN ('S', 'D', 'M')) " +
			    		"GROUP BY CAB.NUNOTA, CAB.VLRNOTA, CAB.VLRDESCTOT " +
				    		"HAVING (SUM(ITE.VLRTOT - ITE.VLRDESC) - CAB.VLRDESCTOT) > 0), FIN.VLRDESDOB) " +
			   "ELSE FIN.VLRDESDOB " +
			   "END AS VLRDESDOB ";			
	}
		
	/**
	 * Walks the renegotiation chain back to the original titles. The query is bound with nuReneg
	 * and its negative, rows with NURENEGORIG zero give root NUFINs, and each other origin is
	 * resolved by a recursive call whose roots are merged in. A zero nuReneg returns an empty set
	 * without querying.
	 */
	public Set<BigDecimal> getFinanceirosRaizesDaRenegociacao(BigDecimal nuReneg) throws Exception {		
		Set<BigDecimal> financeirosRaizes = new HashSet<>();
		Set<BigDecimal> renegOrigem = new HashSet<>();
		
		if (nuReneg.compareTo(BigDecimal.ZERO) != 0) {
			this.queTGFREN.setNamedParameter("NURENEG1", nuReneg);
			this.queTGFREN.setNamedParameter("NURENEG2", nuReneg.multiply(new BigDecimal(-1)));
			
			ResultSet queTGFRENRs = null;
			
			try {
				queTGFRENRs = this.queTGFREN.executeQuery();
				
				while (queTGFRENRs.next()) {
					if (queTGFRENRs.getBigDecimal("NURENEGORIG").compareTo(BigDecimal.ZERO) == 0) {
						financeirosRaizes.add(queTGFRENRs.getBigDecimal("NUFIN"));
					} else {
						if (!financeirosRaizes.contains(queTGFRENRs.getBigDecimal("NURENEGORIG"))) {
							renegOrigem.add(queTGFRENRs.getBigDecimal("NURENEGORIG"));
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(queTGFRENRs);
			}
			
			for (BigDecimal nuRenegOrig : renegOrigem) {
				financeirosRaizes.addAll(this.getFinanceirosRaizesDaRenegociacao(nuRenegOrig));
			}
		}
		
		return financeirosRaizes;
	}
	
	public Set<BigDecimal> getNotasDosFinanceiros(final Collection<BigDecimal> nuFins) throws Exception {
		final Set<BigDecimal> result = new HashSet<>();
		
		if(!nuFins.isEmpty()) {			
			this.queNotasFinan.resetSqlBuf();
			this.queNotasFinan.appendSql(this.DefaultqueNotasFinan);
			
			StringUtils.replaceString("/*NUFINS*/", SQLUtils.buildINClauseByValues("NUFIN", nuFins), this.queNotasFinan.getSqlBuf(), false);
			ResultSet queNotasFinanRs = null;
			
			try {
				queNotasFinanRs = this.queNotasFinan.executeQuery();
				
				while(queNotasFinanRs.next()) {
					result.add(queNotasFinanRs.getBigDecimal("NUNOTA"));					
				}
			}
			finally {
				JdbcUtils.closeResultSet(queNotasFinanRs);
			}
		}
		
		return result;
	}
	
	public ResultSet abrirDadosNota(final Collection<BigDecimal> notas) throws Exception {
		this.queDadosNota.resetSqlBuf();
		this.queDadosNota.appendSql(this.DefaultqueDadosNota);
		
		StringUtils.replaceString("/*NOTAS*/", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notas), this.queDadosNota.getSqlBuf(), false);
		return new ResultSetDecorator(this.queDadosNota.executeQuery());		
	}
	
	public ResultSetDecorator abrirResumoPisCofins(Collection<BigDecimal> notas) throws Exception {
		this.queResumoPisCofins.resetSqlBuf();
		this.queResumoPisCofins.appendSql(this.DefaultqueResumoPisCofins);
		
		StringUtils.replaceString("/*NUNOTAS*/", SQLUtils.buildINClauseByValues("DIN.NUNOTA", notas), this.queResumoPisCofins.getSqlBuf(), true);
		this.queResumoPisCofins.setReuseStatements(true);
		this.queResumoPisCofins.setScrollableResult(true);
		return new ResultSetDecorator(this.queResumoPisCofins.executeQuery());		
	}
	
	/**
	 * Rebuilt from DefaultqueRegF550 on each call. recompor swaps in the recomposed VLRDESDOB, and
	 * somente1900 drops the regime B/C filter and compares on FIN.DTNEG alone.
	 */
	public ResultSet abrirRegF550(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, Boolean recompor, String tipCtaCtbEfd, Boolean somente1900) throws Exception {		
		this.queRegF550.resetSqlBuf();
		String sqlRegF550 = this.DefaultqueRegF550;
		
		if (recompor) {
			sqlRegF550 = StringUtils.replaceString(sqlRegF550, ", FIN.VLRDESDOB /*ALTERADO PARA RECOMPOR*/", this.getSqlRecomporVlrDesdob());
		}
		
		if(somente1900) {
			sqlRegF550 = StringUtils.replaceString(sqlRegF550, "AND NAT.REGIMEEFD IN ('B','C')" , "");
			sqlRegF550 = StringUtils.replaceString(sqlRegF550, "(CASE WHEN NAT.REGIMEEFD = 'C' AND FIN.DTENTSAI IS NOT NULL THEN FIN.DTENTSAI ELSE FIN.DTNEG END)" , "FIN.DTNEG");
		}
		
		this.queRegF550.appendSql(sqlRegF550);
		this.queRegF550.setNamedParameter("CODEMP", codEmp);
		this.queRegF550.setNamedParameter("DTINI", datIni);
		this.queRegF550.setNamedParameter("DTFIM", datFim);
		this.queRegF550.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		return new ResultSetDecorator(this.queRegF550.executeQuery());		
	}
	
	/**
	 * Returns "1" only when atualEstoque is 0, atualEstTerc is "N" and the CFOP is not one of
	 * ehCfopDeUsoConsumo's codes; for example (0, 5102, "N") gives "1" and (0, 5556, "N") gives
	 * "0".
	 */
	public String getIndicadorMovimentacaoFisica(int atualEstoque, int codCFO, String atualEstTerc) {
		String result = "";
		
		if (atualEstoque == 0 && "N".equals(atualEstTerc)){
			if (this.ehCfopDeUsoConsumo(codCFO)) {
				result = "0";
			} else {
				result = "1";
			}
		} else {
			result = "0";
		}
		
		return result;	
	}
	
	/**
	 * Recognises ten fixed CFOP values.
	 */
	public boolean ehCfopDeUsoConsumo(int cfop) {
		if (cfop == 1556 || cfop == 1557 || cfop == 2556 || cfop == 2557 || 
			cfop == 3556 || cfop == 5556 || cfop == 5557 || cfop == 6556 || 
			cfop == 6557 || cfop == 7556) {
			return true;
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, ?> getMRegistro(TipoRegistro reg) {
		Map<String, ?> regMReg;
		
		switch (reg) {		
		case F500:	regMReg = this.queMRegF500;		break;					
		case F510:	regMReg = this.queMRegF510;		break;					
		case F525:	regMReg = this.queMRegF525;		break;					
		case F550:	regMReg = this.queMRegF550;		break;					
		case F560:	regMReg = this.queMRegF560;		break;					
		case F600:	regMReg = this.queMRegF600Locate;	break;				
		case P100:	regMReg = this.queMRegP100;		break;					
		case P200:	regMReg = this.queMRegP200;		break;					
		default: 
			regMReg = null;
		}
		
		return regMReg;
	}
	
	public ResultSet AbreQueCabRefCTe(BigDecimal nuNota) throws Exception {
		queCabRefCTE.setNamedParameter("NUNOTA", nuNota);
		return new ResultSetDecorator(this.queCabRefCTE.executeQuery());
	}
	
	/**
	 * Sorts the caller's list in place and accepts it only when the sorted values are exactly 1 to
	 * n. For example [3,1,2] passes, [1,2,4] fails because size 3 differs from the last value 4,
	 * and [1,1,3] fails at the second position. An empty list returns "".
	 */
	public String getErroValidacaoNumeroItem(List<BigDecimal> listNumerosItensUsados) throws Exception {
		String result = "";
		String mensagemErro = "Campo \"NUM_ITEM\", a numeração dos itens da nota está inválida, não está em ordem sequencial. Verifique o campo \"TGFITE.SEQUENCIAFISCAL\".";
		
		if (!listNumerosItensUsados.isEmpty()) {
			Collections.sort(listNumerosItensUsados);
			
			if (listNumerosItensUsados.size() != listNumerosItensUsados.get(listNumerosItensUsados.size()-1).intValue()) {
				result = mensagemErro;
			} else {
				for (int i=0; i< listNumerosItensUsados.size(); i++) {
					if ((i+1) != listNumerosItensUsados.get(i).intValue()) {
						result = mensagemErro;
					}
				}
			}
		}
		
		return result;
	}
	
	public ResultSetDecorator abreRegD600(BigDecimal codEmp, Timestamp dtInicial, Timestamp dtFinal, BigDecimal nuNota) throws Exception {
		this.queRegD600.setNamedParameter("CODEMP", codEmp);
		this.queRegD600.setNamedParameter("DTINI", dtInicial);
		this.queRegD600.setNamedParameter("DTFIM", dtFinal);
		this.queRegD600.setNamedParameter("NUNOTA", nuNota);
		return new ResultSetDecorator(this.queRegD600.executeQuery());
	}
	
	/**
	 * Works like the MutableDouble overload but builds a fresh DadosPisCofinsItem, can activate
	 * UTILIZA_TGFITE, and takes VLRTOT, VLRDESC and CODSERVTELECOM from the last row read. The
	 * default SQL is restored in finally whenever it was changed.
	 */
	public DadosPisCofinsItem getValoresPisCofins(BigDecimal nuNota, BigDecimal sequencia, String where, boolean utilizaDadosTGFITE) throws Exception {
		DadosPisCofinsItem dadosPisCofinsItem = new DadosPisCofinsItem();
		
		if (!"".equals(where)) {
			this.queTGFDIN.resetSqlBuf();
			this.queTGFDIN.appendSql(StringUtils.replaceString(this.DefaultqueTGFDIN, "/*OUTRAS CONDICOES*/", where));
		}
		
		if (utilizaDadosTGFITE) {
			this.queTGFDIN.removeSQLComment("UTILIZA_TGFITE");
		}
		
		this.queTGFDIN.setNamedParameter("NUNOTA", nuNota);
		this.queTGFDIN.setNamedParameter("SEQUENCIA", sequencia);
		ResultSet tgfdinRs = new ResultSetDecorator(this.queTGFDIN.executeQuery());
		
		try {						
			while (tgfdinRs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int codImp = tgfdinRs.getInt("CODIMP");

				if (codImp == 6) {
					dadosPisCofinsItem.cstPis = StringUtils.stringZero(tgfdinRs.getString("CST"), 2);
					dadosPisCofinsItem.basePis = dadosPisCofinsItem.basePis.add(tgfdinRs.getBigDecimal("BASERED"));
					dadosPisCofinsItem.vlrPis = dadosPisCofinsItem.vlrPis.add(tgfdinRs.getBigDecimal("VALORIMPOSTO"));

					if ("V".equals(tgfdinRs.getString("PERCVLR"))) {
						if (tgfdinRs.getDouble("ALIQUOTA") > dadosPisCofinsItem.aliquotaVPis.doubleValue()) {
							dadosPisCofinsItem.aliquotaVPis = tgfdinRs.getBigDecimal("ALIQUOTA");
						}
					}
					else {
						if (tgfdinRs.getDouble("ALIQUOTA") > dadosPisCofinsItem.aliquotaPPis.doubleValue()) {
							dadosPisCofinsItem.aliquotaPPis = tgfdinRs.getBigDecimal("ALIQUOTA");
						}
					}
				} else if (codImp == 7) {
					dadosPisCofinsItem.cstCofins = StringUtils.stringZero(tgfdinRs.getString("CST"), 2);
					dadosPisCofinsItem.baseCofins = dadosPisCofinsItem.baseCofins.add(tgfdinRs.getBigDecimal("BASERED"));
					dadosPisCofinsItem.vlrCofins = dadosPisCofinsItem.vlrCofins.add(tgfdinRs.getBigDecimal("VALORIMPOSTO"));

					if ("V".equals(tgfdinRs.getString("PERCVLR"))) {
						if (tgfdinRs.getDouble("ALIQUOTA") > dadosPisCofinsItem.aliquotaVCofins.doubleValue()) {
							dadosPisCofinsItem.aliquotaVCofins = tgfdinRs.getBigDecimal("ALIQUOTA");
						}
					}
					else {
						if (tgfdinRs.getDouble("ALIQUOTA") > dadosPisCofinsItem.aliquotaPCofins.doubleValue()) {
							dadosPisCofinsItem.aliquotaPCofins = tgfdinRs.getBigDecimal("ALIQUOTA");
						}
					}						
				}
				dadosPisCofinsItem.vlrTotal = tgfdinRs.getBigDecimal("VLRTOT");
				dadosPisCofinsItem.vlrDesconto = tgfdinRs.getBigDecimal("VLRDESC");
				dadosPisCofinsItem.codServTelecom = tgfdinRs.getBigDecimal("CODSERVTELECOM");
			}
		} finally {
			JdbcUtils.closeResultSet(tgfdinRs);
			
			if (!"".equals(where) || utilizaDadosTGFITE) {
				this.queTGFDIN.resetSqlBuf();
				this.queTGFDIN.appendSql(this.DefaultqueTGFDIN);
			}
		}
		return dadosPisCofinsItem;
	}
	
	/**
	 * An inner, non-static class, so each instance holds a reference to its LivDEFD. Its
	 * package-private fields are filled directly by getValoresPisCofins; amounts start at zero and
	 * codServTelecom starts as null.
	 */
	public class DadosPisCofinsItem {
		String cstPis = "";
		BigDecimal basePis = BigDecimal.ZERO;
		BigDecimal aliquotaPPis = BigDecimal.ZERO;
		BigDecimal aliquotaVPis = BigDecimal.ZERO;
		BigDecimal vlrPis = BigDecimal.ZERO;
		String cstCofins = "";
		BigDecimal baseCofins = BigDecimal.ZERO;
		BigDecimal aliquotaPCofins = BigDecimal.ZERO;
		BigDecimal aliquotaVCofins = BigDecimal.ZERO;
		BigDecimal vlrCofins = BigDecimal.ZERO;
		BigDecimal vlrTotal = BigDecimal.ZERO;
		BigDecimal vlrDesconto = BigDecimal.ZERO;
		BigDecimal codServTelecom = null;
		public String getCstPis() {
			return cstPis;
		}
		public void setCstPis(String cstPis) {
			this.cstPis = cstPis;
		}
		public BigDecimal getBasePis() {
			return basePis;
		}
		public void setBasePis(BigDecimal basePis) {
			this.basePis = basePis;
		}
		public BigDecimal getAliquotaPPis() {
			return aliquotaPPis;
		}
		public void setAliquotaPPis(BigDecimal aliquotaPPis) {
			this.aliquotaPPis = aliquotaPPis;
		}
		public BigDecimal getAliquotaVPis() {
			return aliquotaVPis;
		}
		public void setAliquotaVPis(BigDecimal aliquotaVPis) {
			this.aliquotaVPis = aliquotaVPis;
		}
		public BigDecimal getVlrPis() {
			return vlrPis;
		}
		public void setVlrPis(BigDecimal vlrPis) {
			this.vlrPis = vlrPis;
		}
		public String getCstCofins() {
			return cstCofins;
		}
		public void setCstCofins(String cstCofins) {
			this.cstCofins = cstCofins;
		}
		public BigDecimal getBaseCofins() {
			return baseCofins;
		}
		public void setBaseCofins(BigDecimal baseCofins) {
			this.baseCofins = baseCofins;
		}
		public BigDecimal getAliquotaPCofins() {
			return aliquotaPCofins;
		}
		public void setAliquotaPCofins(BigDecimal aliquotaPCofins) {
			this.aliquotaPCofins = aliquotaPCofins;
		}
		public BigDecimal getAliquotaVCofins() {
			return aliquotaVCofins;
		}
		public void setAliquotaVCofins(BigDecimal aliquotaVCofins) {
			this.aliquotaVCofins = aliquotaVCofins;
		}
		public BigDecimal getVlrCofins() {
			return vlrCofins;
		}
		public void setVlrCofins(BigDecimal vlrCofins) {
			this.vlrCofins = vlrCofins;
		}
		public BigDecimal getVlrTotal() {
			return vlrTotal;
		}
		public void setVlrTotal(BigDecimal vlrTotal) {
			this.vlrTotal = vlrTotal;
		}
		public BigDecimal getVlrDesconto() {
			return vlrDesconto;
		}
		public void setVlrDesconto(BigDecimal vlrDesconto) {
			this.vlrDesconto = vlrDesconto;
		}
		public BigDecimal getCodServTelecom() {
			return codServTelecom;
		}
		public void setCodServTelecom(BigDecimal codServTelecom) {
			this.codServTelecom = codServTelecom;
		}
	}

	/**
	 * True when the partner's UF is non-empty and equals ufEmpresa or appears in listInscEstUF; an
	 * unknown partner or a blank UF gives false.
	 */
	public boolean temInscNaUf(String ufEmpresa, BigDecimal codParc, List<String> listInscEstUF) throws Exception {
		ResultSet rsDadosParc = null;
		boolean temInscEstadual = false;
		
		try{
			rsDadosParc = this.abreDadosParceiro(codParc);
			if(rsDadosParc.next()){
				String ufParceiro = rsDadosParc.getString("UF");
				
				if(!StringUtils.isEmpty(ufParceiro) && (ufEmpresa != null || listInscEstUF != null)){
					if(ufParceiro.equals(ufEmpresa) || (listInscEstUF != null && listInscEstUF.contains(ufParceiro))){
						temInscEstadual = true;
					}
				}
			}
		}
		finally{
			JdbcUtils.closeResultSet(rsDadosParc);
		}

		return temInscEstadual;
	}
	
	/**
	 * Returns the cached plan company, or the first EmpresaContabilidade row's CODEMPPLACTA,
	 * caching only found values; null means no row.
	 */
	public BigDecimal getEmpresaPlanoContas(BigDecimal codEmp) throws Exception {
		BigDecimal result = this.lisEmpPlanoContas.get(codEmp);
		
		if (result == null) {			
			FinderWrapper finder = new FinderWrapper("EmpresaContabilidade", "CODEMP = ?");
			finder.setFinderArguments(new Object[]{codEmp});
			Collection<?> lisCodEmpPla = this.entityFacade.findByDynamicFinderAsVO(finder);
			
			if(!lisCodEmpPla.isEmpty()) {				
				result = ((DynamicVO) lisCodEmpPla.iterator().next()).asBigDecimal("CODEMPPLACTA");
				this.lisEmpPlanoContas.put(codEmp, result);
			}			
		}
		
		return result;
	}
	
	/**
	 * An IMPITENSNFE setting of 2 is bound as 0, the same mapping selecionaItensECF uses.
	 */
	public ResultSetDecorator abreRegBlocoSat(BigDecimal codEmpresa, Timestamp dtInicial, Timestamp dtFinal, BigDecimal nuNota, int fintIMPITENSNFE, String tipCtaCtbEfd, String registro)	throws Exception {
		this.queRegBaseSat.setNamedParameter("CODEMP", codEmpresa);
		this.queRegBaseSat.setNamedParameter("DTINI", dtInicial);
		this.queRegBaseSat.setNamedParameter("DTFIM", dtFinal);
		this.queRegBaseSat.setNamedParameter("NUNOTA", nuNota);
		this.queRegBaseSat.setNamedParameter("TIPCTACTBEFD", tipCtaCtbEfd);
		this.queRegBaseSat.setNamedParameter("REGISTRO", registro);
			
		if(fintIMPITENSNFE == 2) {
			this.queRegBaseSat.setNamedParameter("IMPITENSNFE", 0);
		}
		else {
			this.queRegBaseSat.setNamedParameter("IMPITENSNFE", fintIMPITENSNFE);
		}

		return new ResultSetDecorator(this.queRegBaseSat.executeQuery(), "queRegBaseSat");
	}
	
	/**
	 * Builds one transient EmpresaFinanceiro VO per branch row; setAceptTransientProperties is
	 * turned on before the properties are set on each VO.
	 */
	public Collection<DynamicVO> getDadosFiliais(final BigDecimal codEmp) throws Exception {
		Collection<DynamicVO> result = new ArrayList<>();
		
		this.queDadosFiliais.setNamedParameter("CODEMPMATRIZ", codEmp);
		ResultSet rs = null;
		DynamicVO filiaisVO;
		
		try {
			rs = new ResultSetDecorator(this.queDadosFiliais.executeQuery());
			
			while(rs.next()) {				
				filiaisVO = (DynamicVO) this.entityFacade.getDefaultValueObjectInstance("EmpresaFinanceiro");
				filiaisVO.setAceptTransientProperties(true);
				
				filiaisVO.setProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				filiaisVO.setProperty("RAZAOSOCIAL", rs.getString("RAZAOSOCIAL"));
				filiaisVO.setProperty("CGC", rs.getString("CGC"));
				filiaisVO.setProperty("UF", rs.getString("UF"));
				filiaisVO.setProperty("INSCESTAD", rs.getString("INSCESTAD"));
				filiaisVO.setProperty("CODMUNFIS", rs.getString("CODMUNFIS"));
				filiaisVO.setProperty("INSCMUN", rs.getString("INSCMUN"));
				filiaisVO.setProperty("CODSUFRAMA", rs.getString("CODSUFRAMA"));
				filiaisVO.setProperty("SALDOLIVQUINZ", rs.getString("SALDOLIVQUINZ"));
				filiaisVO.setProperty("SALDOLIVQUINZIPI", rs.getString("SALDOLIVQUINZIPI"));
				filiaisVO.setProperty("TIPOATIVIDADE", rs.getBigDecimal("TIPOATIVIDADE"));
				filiaisVO.setProperty("PERFILEFD", rs.getString("PERFILEFD"));
				filiaisVO.setProperty("NFE", rs.getString("NFE"));
				filiaisVO.setProperty("NATPESSOAJURIDICA", rs.getString("NATPESSOAJURIDICA"));
				filiaisVO.setProperty("TIPOATIVIDADEPISCOFINS", rs.getBigDecimal("TIPOATIVIDADEPISCOFINS"));
				filiaisVO.setProperty("INDESCRIT", rs.getString("INDESCRIT"));
				filiaisVO.setProperty("RAZAOSOCIALCOMPLETA", rs.getString("RAZAOSOCIALCOMPLETA"));
				filiaisVO.setProperty("VLRLIQITEMNFE", rs.getString("VLRLIQITEMNFE"));
				filiaisVO.setProperty("VLRLIQITEMNFCE", rs.getString("VLRLIQITEMNFCE"));
				filiaisVO.setProperty("TEMPIS", rs.getString("TEMPIS"));
				filiaisVO.setProperty("TEMCOFINS", rs.getString("TEMCOFINS"));
				filiaisVO.setProperty("TIPCTACTBEFD", rs.getString("TIPCTACTBEFD"));
				filiaisVO.setProperty("CODEMPPLACTA", rs.getBigDecimal("CODEMPPLACTA"));
				filiaisVO.setProperty("CODEMPPLACTAMATRIZ", rs.getBigDecimal("CODEMPPLACTAMATRIZ"));
				filiaisVO.setProperty("CODEMPPLACTAMATRIZEFD", rs.getBigDecimal("CODEMPPLACTAMATRIZEFD"));
				
				result.add(filiaisVO);
				
			}
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
	
		return result;
	}
	
	/**
	 * Skips everything and returns false when no plan company was gathered. Otherwise
	 * ${IN_EMPRESAS} is replaced in the live buffer with an IN clause over lisEmpPlaCtaCtb, and
	 * the saved text is put back in finally so the next call finds the marker again. Returns true
	 * if at least one account row came back.
	 */
	public boolean preparaContas0500(Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		boolean result = false;
		
		if(!this.lisEmpPlaCtaCtb.isEmpty()) {
			ResultSet dadosContaRs = null;
			final String sqlDadosConta = this.queDadosConta.getSqlBuf().toString();
			
			try {
				StringUtils.replaceString("${IN_EMPRESAS}", SQLUtils.buildINClauseByValues("PLA.CODEMP", this.lisEmpPlaCtaCtb), this.queDadosConta.getSqlBuf(), false);
				this.queDadosConta.setNamedParameter("DTINI", dtInicial);
				this.queDadosConta.setNamedParameter("DTFIM", dtFinal);				
				dadosContaRs = this.queDadosConta.executeQuery();
				
				String key = "";
				long grau;
				DadosConta dadosConta;
				
				if (dadosContaRs.next()) {
					result = true;				
						
					do {	
						key = dadosContaRs.getBigDecimal("CODEMP") + "-" + StringUtils.trim(dadosContaRs.getString("CTACTB"));
						
						if(!this.cliContasEmp0500.containsKey(key)) {							
							dadosConta = new DadosConta();
							dadosConta.setDtIncAlt(dadosContaRs.getTimestamp("DTINCALT"));
							dadosConta.setCodGrupoCta(dadosContaRs.getString("CODGRUPOCTA"));
							dadosConta.setAnalitica(dadosContaRs.getString("ANALITICA"));
							grau = dadosContaRs.getLong("GRAU");							
							dadosConta.setGrau(grau);
							dadosConta.setCtaCtb(StringUtils.trim(dadosContaRs.getString("CTACTB")));
							dadosConta.setDescrCta(dadosContaRs.getString("DESCRCTA"));
							dadosConta.setCodCtaRef(dadosContaRs.getString("CODCTAREF"));
							this.cliContasEmp0500.put(key, dadosConta);							
						}
						
					} 
					while(dadosContaRs.next());
				}
			} 
			finally {
				JdbcUtils.closeResultSet(dadosContaRs);
				this.queDadosConta.resetSqlBuf();
				this.queDadosConta.appendSql(sqlDadosConta);
			}
		}
		
		return result;
	}

	/**
	 * An empty list throws before any SQL is built, because ${INNUNOTAS} becomes an IN clause over
	 * the given notes.
	 */
	public ResultSet abrirProcessoNota(final List<BigDecimal> notas) throws Exception {
		this.queProcessoNota.resetSqlBuf();
		String queProcNota = null;
		
		if (notas.isEmpty()) {
			throw new Exception("Não foi possível buscar os processos das notas pois a lista passada está vazia.");
		} 
		
		queProcNota = StringUtils.replaceString(this.defaultQueProcessoNota, "${INNUNOTAS}", SQLUtils.buildINClauseByValues("CAB.NUNOTA", notas));
		this.queProcessoNota.appendSql(queProcNota);
		
		return new ResultSetDecorator(this.queProcessoNota.executeQuery(), "queProcessoNota");		
	}
	
	/**
	 * An empty list throws for the same reason; REGIMEEFD is bound after ${INNUFINANCEIROS} is
	 * replaced.
	 */
	public ResultSet abrirProcessoFinanceiro(final List<BigDecimal> financeiros, final String regimeEfd) throws Exception {
		this.queProcessoFinanceiro.resetSqlBuf();
		String queProcessoFin = null;
		
		if (financeiros.isEmpty()) {
			throw new Exception("Não foi possível buscar os processos dos financeiros pois a lista passada está vazia.");
		} 
		
		queProcessoFin = StringUtils.replaceString(this.defaultQueProcessoFinanceiro, "${INNUFINANCEIROS}", SQLUtils.buildINClauseByValues("FIN.NUFIN", financeiros));
		this.queProcessoFinanceiro.appendSql(queProcessoFin);
		this.queProcessoFinanceiro.setNamedParameter("REGIMEEFD", regimeEfd);
		
		return new ResultSetDecorator(this.queProcessoFinanceiro.executeQuery(), "queProcessoFinanceiro");		
	}
	
}
