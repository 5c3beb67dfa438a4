package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import org.apache.commons.lang.mutable.MutableDouble;

public class LivUEFDService {

	/**
	 * Non-static inner class, so creating one needs an enclosing LivUEFDService instance. Its
	 * fields are set only by the constructor and have no setters.
	 */
	public class DadosIndiceCusto {
		private int custoA;
		private int custoB;

		public DadosIndiceCusto(int custoA, int custoB) {
			this.custoA = custoA;
			this.custoB = custoB;
		}

		public int getCustoA() {
			return custoA;
		}

		public int getCustoB() {
			return custoB;
		}

	}

	/**
	 * Non-static inner class with no constructor. Both fields start null until assigned. It is the
	 * value type of the three mapDadosIPM maps.
	 */
	private class DadosIPM {

		String codigoItem;
		String descricao;

	}

	private ConvenioICMSEnum convenioICMS;

	/**
	 * Final: every constructor must assign each of these dates exactly once. The same applies to
	 * the final strings that follow.
	 */
	private final Timestamp dat30121899;
	private final Timestamp dat01012009;
	private final Timestamp dat01012010;
	private final Timestamp dat01012011;
	private final Timestamp dat01012012;
	private final Timestamp dat01072012;
	private final Timestamp dat01012013;
	private final Timestamp dat01012014;
	private final Timestamp dat01012015;
	private final Timestamp dat01012016;
	private final Timestamp dat01012017;
	private final Timestamp dat01012018;

	private final Timestamp fDataCiapModC;

	private final String strEMPEFDNOVOMUNDO;
	private final String strCtaH010;
	private final String strCtaH010PropTerc;
	private final String strCtaH010Terc;

	private final String DefaultRegC100;

	private final String DefaultRegC100Tmp;

	private final String DefaultRegC100TmpCompl;

	private final String DefaultRegC350;

	private final String DefaultRegC400;

	private final String DefaultRegC500;

	private final String DefaultRegD100;

	private final String DefaultRegD500;

	private final String DefaultRegE510;

	private final String DefaultRegE111;

	private final String DefaultTGFOIR;

	private final String DefaultTGFIAA;

	private String fUfEfdVlMerc;

	private String fUfEfdOutras;

	private String fUfMunFis;

	private String fTipoAj;

	private boolean booRefCTE;

	private boolean booIncluirMP;

	private boolean boofSTEmbut;

	private boolean booCredSTEnt;

	private boolean booEMPEFDNOVOMUNDO;

	private boolean fbooConfirmouDescontoGrandeCarga;

	private boolean fbooUsarUnidPadNFE;

	private boolean fbooUsaCodVolPArc;

	private boolean fbooGerar0220;

	private boolean fbooRegistroMarcado1400;

	private boolean fbooST;

	private boolean isInutilizacao;

	private boolean isBaseSat;

	private boolean isGerarK200CTE;

	private boolean booUsaMaiorCusto;

	private boolean temSequenciaFiscalC170;

	private int fintIMPITENSNFE;

	private int fintChaveC195;

	private int fintCODTABPMC;

	private int intContTemp;

	private int fintTIPTITGNRESTRB;

	/**
	 * Final: every constructor must assign these once, and they cannot change afterwards.
	 */
	private final int fintCODPAISBRASIL;

	private final int fintTIPTITDAE;

	private final int fCodObsGarantido;

	private int fDecVlrVolAlt;

	private final int CODIGO_PRODUTO_SEM_CADASTRO = -999999999;

	private final int SIZE_TELEFONE = 13;

	private static final String PROCESSO_SPED_FISCAL = "Geração do SPED FISCAL";

	private static final String OUTRA_APURACAO_ICMS = "Outra Apuração do ICMS";

	/**
	 * Shared by every instance and not final. It keeps 64 significant digits with half-up
	 * rounding: 1 divided by 3 gives 0.333… with 64 threes, and a dropped digit of 5 rounds away
	 * from zero.
	 */
	private static MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Null until an instance is assigned.
	 */
	private DadosIndiceCusto dados = null;

	/**
	 * Register counters start at 0. An int wraps to a negative value past 2,147,483,647.
	 */
	private int qtdRegBloco0;

	private int qtdReg0000;

	private int qtdReg0001;

	private int qtdReg0005;

	private int qtdReg0015;

	private int qtdReg0100;

	private int qtdReg0150;

	private int qtdReg0175;

	private int qtdReg0190;

	private int qtdReg0200;

	private int qtdReg0205;

	private int qtdReg0206;

	private int qtdReg0210;

	private int qtdReg0220;

	private int qtdReg0300;

	private int qtdReg0305;

	private int qtdReg0400;

	private int qtdReg0450;

	private int qtdReg0460;

	private int qtdReg0500;

	private int qtdReg0600;

	private int qtdReg0990;

	// Bloco C

	private int qtdRegBlocoC;

	private int qtdRegC001;

	private int qtdRegC101;

	private int qtdRegC100;

	private int qtdRegC110;

	private int qtdRegC111;

	private int qtdRegC112;

	private int qtdRegC113;

	private int qtdRegC114;

	private int qtdRegC115;

	private int qtdRegC116;

	private int qtdRegC120;

	private int qtdRegC130;

	private int qtdRegC140;

	private int qtdRegC141;

	private int qtdRegC160;

	private int qtdRegC170;

	private int qtdRegC172;

	private int qtdRegC173;

	private int qtdRegC176;

	private int qtdRegC178;

	private int qtdRegC190;

	private int qtdRegC195;

	private int qtdRegC197;

	private int qtdRegC300;

	private int qtdRegC310;

	private int qtdRegC320;

	private int qtdRegC321;

	private int qtdRegC350;

	private int qtdRegC370;

	private int qtdRegC390;

	private int qtdRegC400;

	private int qtdRegC405;

	private int qtdRegC410;

	private int qtdRegC420;

	private int qtdRegC425;

	private int qtdRegC460;

	private int qtdRegC470;

	private int qtdRegC490;

	private int qtdRegC495;

	private int qtdRegC500;

	private int qtdRegC510;

	private int qtdRegC590;

	private int qtdRegC600;

	private int qtdRegC601;

	private int qtdRegC610;

	private int qtdRegC690;

	private int qtdRegC800;

	private int qtdRegC850;

	private int qtdRegC860;

	private int qtdRegC890;

	private int qtdRegC990;

	private int qtdRegBlocoD;

	private int qtdRegD001;

	private int qtdRegD100;

	private int qtdRegD101;

	private int qtdRegD110;

	private int qtdRegD120;

	private int qtdRegD130;

	private int qtdRegD140;

	private int qtdRegD150;

	private int qtdRegD160;

	private int qtdRegD161;

	private int qtdRegD170;

	private int qtdRegD180;

	private int qtdRegD190;

	private int qtdRegD195;

	private int qtdRegD197;

	private int qtdRegD500;

	private int qtdRegD510;

	private int qtdRegD520;

	private int qtdRegD530;

	private int qtdRegD590;

	private int qtdRegD600;

	private int qtdRegD610;

	private int qtdRegD620;

	private int qtdRegD690;

	private int qtdRegD990;

	private int qtdRegBlocoE;

	private int qtdRegE001;

	private int qtdRegE100;

	private int qtdRegE200;

	private int qtdRegE110;

	private int qtdRegE111;

	private int qtdRegE112;

	private int qtdRegE113;

	private int qtdRegE115;

	private int qtdRegE116;

	private int qtdRegE210;

	private int qtdRegE220;

	private int qtdRegE230;

	private int qtdRegE240;

	private int qtdRegE250;

	private int qtdRegE300;

	private int qtdRegE310;

	private int qtdRegE311;

	private int qtdRegE312;

	private int qtdRegE313;

	private int qtdRegE316;

	private int qtdRegE500;

	private int qtdRegE510;

	private int qtdRegE520;

	private int qtdRegE530;

	private int qtdRegE530_DFis;

	private int qtdRegE531;

	private int qtdRegE990;

	private int qtdRegBlocoG;

	private int qtdRegG001;

	private int qtdRegG110;

	private int qtdRegG125;

	private int qtdRegG126;

	private int qtdRegG130;

	private int qtdRegG140;

	private int qtdRegG990;

	private int qtdRegBlocoH;

	private int qtdRegBlocoK;

	private int qtdRegH001;

	private int qtdRegH005;

	private int qtdRegH010;

	private int qtdRegH020;

	private int qtdRegH990;

	private int qtdRegK001;

	private int qtdRegK100;

	private int qtdRegK200;

	private int qtdRegK230;

	private int qtdRegK235;

	private int qtdRegK250;

	private int qtdRegK255;

	private int qtdRegK990;

	private int qtdRegBloco1;

	private int qtdReg1001;

	private int qtdReg1010;

	private int qtdReg1100;

	private int qtdReg1105;

	private int qtdReg1110;

	private int qtdReg1200;

	private int qtdReg1210;

	private int qtdReg1400;

	private int qtdReg1600;

	private int qtdReg1900;

	private int qtdReg1910;

	private int qtdReg1920;

	private int qtdReg1921;

	private int qtdReg1922;

	private int qtdReg1923;

	private int qtdReg1925;

	private int qtdReg1926;

	private int qtdReg1990;

	private int qtdRegBloco9;

	private int qtdReg9001;

	private int qtdReg9900;

	private int qtdReg9990;

	private int qtdReg9999;

	private int countReward = 0;

	// Somatorios que vao em varios registros

	private BigDecimal valortotalc197E110vlAjCreditos = BigDecimal.ZERO;

	private BigDecimal valortotalc197E110debEsp = BigDecimal.ZERO;

	private BigDecimal valortotalc197E110vlTotDed = BigDecimal.ZERO;

	private BigDecimal valortotalc197E110vlAjDebitos = BigDecimal.ZERO;

	private BigDecimal valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO;

	private BigDecimal valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO;

	private BigDecimal valortotalc197E210vlDeducoesSt = BigDecimal.ZERO;

	private BigDecimal valortotalc197E210debEspSt = BigDecimal.ZERO;

	/**
	 * Unlike the totals above, these start null, not zero. Each must be assigned before any
	 * arithmetic on it.
	 */
	private BigDecimal vlrTotH005;

	private BigDecimal fcurTotalCredito;

	private BigDecimal fcurTotalInd1;

	private BigDecimal fcurTotalDebito;

	private BigDecimal fcurTotalInd0;

	private BigDecimal fVlrTotalItens;

	private BigDecimal fVlrDescItens;

	private BigDecimal fVlrRepRedItens;

	private BigDecimal fVlrOutrasItens;

	private BigDecimal fTotalBC_ICMS_ST;

	private BigDecimal fTotalICMS_ST;

	private BigDecimal cur410VL_PIS;

	private BigDecimal cur410VL_COFINS;

	private BigDecimal cur460VL_PIS;

	private BigDecimal cur460VL_COFINS;

	private BigDecimal fCodMunFis;

	private List<String> listInscEstUF;

	/**
	 * These holders start at 0.0 and are updated in place. They hold double values, so 0.1 + 0.2
	 * gives 0.30000000000000004, not an exact decimal.
	 */
	private MutableDouble dobPIS = new MutableDouble();

	private MutableDouble dobCOFINS = new MutableDouble();

	private MutableDouble BaseICMS = new MutableDouble();

	private MutableDouble AliqICMS = new MutableDouble();

	NativeSql queTGFCTT;

	NativeSql queTGFNCE;

	NativeSql queTGFLIS;

	NativeSql queTCIIBE;

	NativeSql queTSIUFS;

	NativeSql queTGFCAN;

	NativeSql queRegC141;
	
	NativeSql queRegC141S;

	NativeSql queRegC140;
	
	NativeSql queRegC140S;

	NativeSql queRegC100;

	NativeSql queRegC100Tmp;

	NativeSql queRegC100TmpCompl;

	NativeSql queTGFINUC100;

	NativeSql queRegC350;

	NativeSql queRegC400;

	NativeSql queRegC500;

	NativeSql queRegD100;

	NativeSql queRegD500;

	NativeSql queRegE510;

	NativeSql queRegE111TAA;

	NativeSql queReg1100;

	NativeSql queTSIIUFSql;

	NativeSql queRegC170NovoMundoSql;

	NativeSql queRegG125;

	NativeSql queRegG126;

	NativeSql queRegH010;

	NativeSql queRegH020;

	NativeSql queReg1600;

	NativeSql queReg1200;

	NativeSql queReg0000;

	NativeSql queRegC120;

	NativeSql queReg0100;

	NativeSql queTGFOIR;

	NativeSql queTGFIAA;

	NativeSql queRegE111;

	NativeSql queRegE113;

	NativeSql queNota;
	
	NativeSql queTributadasG110;

	NativeSql queTGFITE;

	NativeSql queDadosEmpresa;

	NativeSql queRegE530;

	NativeSql queSomaDin;

	NativeSql queSomaDinNegativo;

	NativeSql queReg590;

	NativeSql queRegD510;

	NativeSql queRegC370;

	NativeSql queReg1105;

	NativeSql queReg1110;

	NativeSql queReg1210;

	NativeSql queDadosParceiro;

	NativeSql queTSIALTParc;
	
	NativeSql queTSIALTAnterior;

	NativeSql queTSICID;

	NativeSql queTSIALTParCid;

	NativeSql queRegC170;

	NativeSql queRegC170NovoMundo;

	NativeSql queRegC460;

	NativeSql queRegC510;

	NativeSql queRegD110;
	
	NativeSql queReg88StesNota;
	
	NativeSql queTGFIEC;
	
	NativeSql queTGFIEC_C490;
	
	NativeSql queCODJBSOFT;
	
	NativeSql queTGFDIN;
	
	NativeSql queTGFDINRedBase;

	NativeSql queDadosConta;

	NativeSql queDadosCCusto;

	NativeSql queTGFVAROrig;

	NativeSql queTemObsMarcada;

	NativeSql queCanc;

	NativeSql queTSIAltProd;

	NativeSql queRegC112;

	NativeSql queRegResumoC170;

	NativeSql queTemKit;

	NativeSql queLinhasITE;

	NativeSql queDadosBem;

	NativeSql queTGFLOT;

	NativeSql queTGFEST;

	NativeSql queTGFTAB;

	NativeSql queTGFTIE;

	NativeSql queRegC420;

	NativeSql queTOP;
	
	NativeSql queTGFINUD100;

	NativeSql queRegK200;

	NativeSql queRegK200CTE;

	NativeSql queRegK230K250;

	NativeSql queMps;

	NativeSql queReg1921;

	NativeSql queTCBPLA2;

	NativeSql queTGFNST;

	NativeSql queRegC800;

	NativeSql queRegC850;

	NativeSql queRegC860;

	NativeSql queRegC890;

	NativeSql queRegE530_DFis;

	NativeSql queRegE531;

	NativeSqlDecorator queTotItens;

	/**
	 * Each result set stays null until its query has run.
	 */
	ResultSetDecorator rs_queRegG125 = null;

	ResultSetDecorator rs_queRegG126 = null;

	ResultSetDecorator rs_queRegH010 = null;

	ResultSetDecorator rs_queRegH020 = null;

	ResultSetDecorator rs_queReg1100 = null;

	ResultSetDecorator rs_queReg1600 = null;

	ResultSetDecorator rs_queReg1200 = null;

	ResultSetDecorator rs_queTSIIUF = null;

	ResultSetDecorator rs_queReg0000 = null;

	ResultSetDecorator rs_queTGFOIR = null;

	ResultSetDecorator rs_queTGFIAA = null;

	ResultSetDecorator rs_queRegE111 = null;

	ResultSetDecorator rs_queRegE111TAA = null;

	ResultSetDecorator rs_queRegE113 = null;

	ResultSetDecorator rs_queNota = null;
	
	ResultSetDecorator rs_queTributadasG110 = null;

	ResultSetDecorator rs_queTGFITE = null;

	ResultSetDecorator rs_queRegE530 = null;

	ResultSetDecorator rs_queRegE530_DFis = null;

	ResultSetDecorator rs_queRegE510 = null;

	ResultSetDecorator rs_queSomaDin = null;

	ResultSetDecorator rs_queSomaDinNegativo = null;

	ResultSetDecorator rs_queReg590 = null;

	ResultSetDecorator rs_queRegD510 = null;

	ResultSetDecorator rs_queTotItens = null;

	ResultSetDecorator rs_queRegC370 = null;

	ResultSetDecorator rs_queReg1105 = null;

	ResultSetDecorator rs_queReg1110 = null;

	ResultSetDecorator rs_queReg1210 = null;

	ResultSetDecorator rs_TGFTIE = null;

	ResultSetDecorator rs_queTGFINUC100 = null;

	ResultSetDecorator rs_queRegBaseSat = null;

	ResultSetDecorator rs_queRegK200 = null;

	ResultSetDecorator rs_queRegK230K250 = null;

	ResultSetDecorator rs_queMps = null;

	ResultSetDecorator rs_queReg1921 = null;

	ResultSetDecorator rs_queTCBPLA2 = null;

	ResultSetDecorator rs_queTGFNST = null;

	ResultSetDecorator rs_queRegC800 = null;

	ResultSetDecorator rs_queRegC850 = null;

	ResultSetDecorator rs_queRegC860 = null;

	ResultSetDecorator rs_queRegC890 = null;

	ResultSetDecorator rs_queRegE531 = null;

	private List<String> cliBloco0;

	private List<String> cliEFD;

	/**
	 * This and the collections below it, through cliBem0300, start null. Each must be built before
	 * it is read, or a NullPointerException follows.
	 */
	private Map<String, cliVol0190Bean> cliVol0190 = null;

	private Map<String, CliVol0220Bean> cliVol0220 = null;

	/**
	 * Keys are BigDecimal, whose equals and hashCode include the scale, so 1 and 1.0 are two
	 * different keys. Lookups only hit when the key has the same scale as the one stored.
	 */
	private Map<BigDecimal, List<CliVol0220Bean>> cliVol0220Prod = null;

	private List<Long> cliInf0450 = null;

	private List<BigDecimal> cliTOP0400 = null;

	private List<BigDecimal> cliObs0460 = null;

	private List<BigDecimal> cliContas0500 = null;

	private List<BigDecimal> cliCCusto0600 = null;

	private List<CliProd0200Bean> cliProd0200 = null;

	/**
	 * In a hashed set, BigDecimal 5 and 5.0 count as two elements. A sorted set would keep only
	 * one, because compareTo ignores scale. Insert and look up with the same scale.
	 */
	private Set<BigDecimal> cliParc0150 = null;

	private Map<String, CliMRegC190Bean> cliMRegC190 = null;

	private Map<String, cliMReg1400Bean> cliMReg1400 = null;

	private List<CliBem0300Bean> cliBem0300 = null;

	private Map<String, DynamicVO> memTGFEFB = new HashMap<String, DynamicVO>();

	private Map<String, DynamicVO> memTGFEFR = new HashMap<String, DynamicVO>();

	private Map<String, String> lisConta = new HashMap<String, String>();

	/**
	 * Sorted and without duplicates: adding the same unit twice keeps one entry.
	 */
	private Set<String> flisUnidadesAlternativas = new TreeSet<String>();

	private Map<String, CliMRegC495Bean> cliMRegC495 = null;

	/**
	 * Keyed by the bean itself, so lookups depend on how CliMRegC490Bean defines equals and
	 * hashCode. Without overrides only the very same instance is found. A key changed after
	 * insertion can no longer be located.
	 */
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;

	private Map<String, List<CliMRegC490Bean>> cliMRegC490List = null;

	private List<CliRegC460Bean> cliRegC460 = new ArrayList<CliRegC460Bean>();

	/**
	 * TreeMap orders String keys character by character, so "10" comes before "9". Iteration
	 * follows that order, not insertion order.
	 */
	private Map<String, QueMAuxICMSSTBean> queMAuxICMSST = new TreeMap<String, QueMAuxICMSSTBean>();

	/**
	 * Eight slots, indexes 0 to 7. Every slot starts null, so it must be set, for example to
	 * BigDecimal.ZERO, before add is called on it, or a NullPointerException follows. The same
	 * holds for the three arrays below.
	 */
	private BigDecimal fValorTotalC197_1920VlTotTransfDebitosOA[] = new BigDecimal[8];

	private BigDecimal fValorTotalC197_1920VlTotTransfCreditosOA[] = new BigDecimal[8];

	private BigDecimal fValorTotalC197_1920VlTotDed[] = new BigDecimal[8];

	private BigDecimal fValorTotalC197_1920DebEspOA[] = new BigDecimal[8];

	private List<Integer> lisIndApurIcms = new ArrayList<Integer>();

	private Map<String, CliMP0210Bean> cliMP0210 = new TreeMap<String, CliMP0210Bean>();

	private List<BigDecimal> listNumeroItensUsadosC170 = null;

	/**
	 * Like cliVol0220Prod, this HashMap keys on BigDecimal including scale: an entry stored under
	 * 10.00 is not found by a lookup with 10.
	 */
	private Map<BigDecimal, DadosIPM> mapDadosIPMPorProduto = new HashMap<BigDecimal, DadosIPM>();

	/**
	 * Same BigDecimal key rule as mapDadosIPMPorProduto.
	 */
	private Map<BigDecimal, DadosIPM> mapDadosIPMPorGrupoProduto = new HashMap<BigDecimal, DadosIPM>();

	/**
	 * Same BigDecimal key rule as mapDadosIPMPorProduto.
	 */
	private Map<BigDecimal, DadosIPM> mapDadosIPMPorTop = new HashMap<BigDecimal, DadosIPM>();

	/**
	 * These lists and maps start empty rather than null, so iterating before loading simply yields
	 * nothing.
	 */
	private List<QueMRegC100Bean> queMRegC100 = new ArrayList<QueMRegC100Bean>();

	private List<QueMRegC101Bean> queMRegC101 = new ArrayList<QueMRegC101Bean>();

	/**
	 * Sorted by String key in the same way as queMAuxICMSST. This applies to all the TreeMap
	 * fields below with String keys.
	 */
	private Map<String, QueMRegC110Bean> queMRegC110 = new TreeMap<String, QueMRegC110Bean>();

	private Map<String, QueMRegC111Bean> queMRegC111 = new TreeMap<String, QueMRegC111Bean>();

	private List<QueMRegC112Bean> queMRegC112 = new ArrayList<QueMRegC112Bean>();

	private List<QueMRegC113Bean> queMRegC113 = new ArrayList<QueMRegC113Bean>();

	private List<QueMRegC114Bean> queMRegC114 = new ArrayList<QueMRegC114Bean>();

	private List<QueMRegC115Bean> queMRegC115 = new ArrayList<QueMRegC115Bean>();

	private List<QueMRegC116Bean> queMRegC116 = new ArrayList<QueMRegC116Bean>();

	private List<QueMRegC130Bean> queMRegC130 = new ArrayList<QueMRegC130Bean>();

	private List<QueMRegC140Bean> queMRegC140 = new ArrayList<QueMRegC140Bean>();

	private List<QueMRegC141Bean> queMRegC141 = new ArrayList<QueMRegC141Bean>();

	private List<QueMRegC160Bean> queMRegC160 = new ArrayList<QueMRegC160Bean>();

	private List<QueMRegC170Bean> queMRegC170 = new ArrayList<QueMRegC170Bean>();

	private Map<String, QueMRegC170Bean> queMRegC170SeqNota = new TreeMap<String, QueMRegC170Bean>();

	private Map<String, List<QueMRegC172Bean>> queMRegC172 = new TreeMap<String, List<QueMRegC172Bean>>();

	private Map<String, List<QueMRegC173Bean>> queMRegC173 = new TreeMap<String, List<QueMRegC173Bean>>();

	private Map<String, List<QueMRegC176Bean>> queMRegC176 = new TreeMap<String, List<QueMRegC176Bean>>();

	/**
	 * Long keys sort numerically, so 9 comes before 10.
	 */
	private Map<Long, QueMRegC176SalvoBean> queMRegC176Salvo = new TreeMap<Long, QueMRegC176SalvoBean>();

	private Map<String, List<QueMRegC178Bean>> queMRegC178 = new TreeMap<String, List<QueMRegC178Bean>>();

	private List<QueMRegC195Bean> queMRegC195 = new ArrayList<QueMRegC195Bean>();

	/**
	 * A HashMap gives no iteration order over its Integer keys. Code that needs key order must
	 * sort them first.
	 */
	private Map<Integer, List<QueMRegC197Bean>> queMRegC197 = new HashMap<Integer, List<QueMRegC197Bean>>();

	private List<QueMRegC120Bean> queMRegC120 = new ArrayList<QueMRegC120Bean>();

	private List<QueMRegC300Bean> queMRegC300 = new ArrayList<QueMRegC300Bean>();

	private List<QueMRegC310Bean> queMRegC310 = new ArrayList<QueMRegC310Bean>();

	private Map<String, QueMRegC320Bean> queMRegC320 = new HashMap<String, QueMRegC320Bean>();

	private List<QueMRegC320Bean> lisC320 = new ArrayList<QueMRegC320Bean>();

	private Map<String, QueMRegC321Bean> queMRegC321Acumula = new HashMap<String, QueMRegC321Bean>();

	private Map<String, List<QueMRegC321Bean>> queMRegC321Filtro = new TreeMap<String, List<QueMRegC321Bean>>();

	private List<QueMRegC350Bean> queMRegC350 = new ArrayList<QueMRegC350Bean>();

	private List<QueMAuxC350Bean> queMAuxC350 = new ArrayList<QueMAuxC350Bean>();

	private Map<String, List<QueMAuxC370Bean>> queMAuxC370 = new TreeMap<String, List<QueMAuxC370Bean>>();

	private List<QueMRegC370Bean> queMRegC370 = new ArrayList<QueMRegC370Bean>();

	private Map<String, QueMRegC390Bean> queMRegC390 = new HashMap<String, QueMRegC390Bean>();

	private List<QueMRegC400Bean> queMRegC400 = new ArrayList<QueMRegC400Bean>();

	private List<QueMRegC405Bean> queMRegC405 = new ArrayList<QueMRegC405Bean>();

	private List<QueMRegC410Bean> queMRegC410 = new ArrayList<QueMRegC410Bean>();

	private List<QueMRegC420Bean> queMRegC420 = new ArrayList<QueMRegC420Bean>();

}
