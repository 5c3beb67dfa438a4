package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.ResultSetParameter;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.contacontabil.ContaContabil;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdprod.ProdutoService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.TipoRegistroTGFAJA;
import br.com.meldaria.mgelivrosfiscais.model.business.sandca.SandcaService;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.EcfReducaoZService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.mgelivrosfiscais.model.util.TableTempUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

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

	/**
	 * Only "SI" rows whose reporting month starts exactly at this instant get a G130.
	 */
	private final Timestamp dat01012011;
	private final Timestamp dat01012012;
	private final Timestamp dat01072012;
	private final Timestamp dat01012013;
	private final Timestamp dat01012014;
	private final Timestamp dat01012015;
	private final Timestamp dat01012016;
	private final Timestamp dat01012017;
	private final Timestamp dat01012018;


	private final Timestamp                 fDataCiapModC;

    /**
     * Holds the EMPEFDNOVOMUNDO parameter with a comma added at both ends; see the constructor.
     */
    private final String strEMPEFDNOVOMUNDO;
	private final String strCtaH010;
	private final String strCtaH010PropTerc;
	private final String strCtaH010Terc;

    /**
     * SQL text of the matching queries, saved after all database and option edits have been
     * applied.
     */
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

	/* Variaveis do registro D100 */
	private boolean booRefCTE;

	private boolean booIncluirMP;

	private boolean boofSTEmbut;

	private boolean booCredSTEnt;

	private boolean booEMPEFDNOVOMUNDO = false;
   	private boolean                         fbooConfirmouDescontoGrandeCarga;				//indica se confirmou que o

	private boolean fbooUsarUnidPadNFE;

	private boolean fbooUsaCodVolPArc;

	private boolean fbooGerar0220;

	private boolean fbooRegistroMarcado1400;

	private boolean fbooST;


	private boolean isInutilizacao = false;
	private boolean isBaseSat = false;

	private boolean isGerarK200CTE;

	private boolean booUsaMaiorCusto;
	private boolean temSequenciaFiscalC170 = false;


	// Tipo Imposto X Item (Global)
	private int fintIMPITENSNFE;							
	/**
	 * Reset to 0 for each non-cancelled note before its C195 is written.
	 */
	private int fintChaveC195 = 0;

	private int fintCODTABPMC;
   	//usuário deseja enviar o desconto da grande
   	//carga no EFD
   	private int                             intContTemp;


	/**
	 * Passed unchanged to both installment queries as TIPTITGNRESTRB.
	 */
	private int fintTIPTITGNRESTRB;

    /**
     * Zero disables the country check in gravaRegistro0150, so every partner is then treated as
     * domestic and gets CPF/CNPJ and IE.
     */
    private final int fintCODPAISBRASIL;

   	private final int                       fintTIPTITDAE;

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

	/**
	 * Counters of written lines, passed to the 9900 totals.
	 */
	private int qtdReg0300 = 0;
	private int qtdReg0305 = 0;
	private int qtdReg0400 = 0;
	private int qtdReg0450 = 0;
	private int qtdReg0460 = 0;
	private int qtdReg0500 = 0;
	private int qtdReg0600 = 0;

	private int qtdReg0990;

	// Bloco C

	
	//quantidade de registros do bloco C
	private int qtdRegBlocoC = 0;
	//quantidade de registros C001, C100 e Associados.
	private int qtdRegC001 = 0;
	private int qtdRegC101 = 0;
	private int qtdRegC100 = 0;
	private int qtdRegC110 = 0;
	private int qtdRegC111 = 0;
	private int qtdRegC112 = 0;
	private int qtdRegC113 = 0;
	private int qtdRegC114 = 0;
	private int qtdRegC115 = 0;
	private int qtdRegC116 = 0;
	private int qtdRegC120 = 0;
	private int qtdRegC130 = 0;
	private int qtdRegC140 = 0;
	private int qtdRegC141 = 0;
	private int qtdRegC160 = 0;
	private int qtdRegC170 = 0;
	private int qtdRegC172 = 0;
	private int qtdRegC173 = 0;
	private int qtdRegC176 = 0;
	private int qtdRegC178 = 0;
	private int qtdRegC190 = 0;
	private int qtdRegC195 = 0;
	private int qtdRegC197 = 0;
	//quantidade de registros C300 e Associados.
	private int qtdRegC300 = 0;
	private int qtdRegC310 = 0;
	private int qtdRegC320 = 0;
	private int qtdRegC321 = 0;
	//quantidade de registros C350 e Associados.
	private int qtdRegC350 = 0;
	private int qtdRegC370 = 0;
	private int qtdRegC390 = 0;
	//quantidade de registro C400 e Associados
	private int qtdRegC400 = 0;
	private int qtdRegC405 = 0;
	private int qtdRegC410 = 0;
	private int qtdRegC420 = 0;
	private int qtdRegC425 = 0;
	private int qtdRegC460 = 0;
	private int qtdRegC470 = 0;
	private int qtdRegC490 = 0;
	private int qtdRegC495 = 0;
	//quantidade de registros C500 e Associados.
	private int qtdRegC500 = 0;
	private int qtdRegC510 = 0;
	private int qtdRegC590 = 0;
	//quantidade de registros C600 e Associados.
	private int qtdRegC600 = 0;
	private int qtdRegC601 = 0;
	private int qtdRegC610 = 0;
	private int qtdRegC690 = 0;
	//quantidade de registros C800 e Associados
	private int qtdRegC800 = 0;
	private int qtdRegC850 = 0;
	//quantidade de registros C860 e Associados
	private int qtdRegC860 = 0;
	private int qtdRegC890 = 0;
	//quantidade de registros C990
	private int qtdRegC990 = 0;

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

    private int qtdRegD197 = 0;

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

	/**
	 * Each counter holds the number of lines written for one record type. The counters are reset
	 * when their block starts, reported to 9900, and added into the block's 990 total.
	 */
	private int qtdRegBlocoE = 0;
	
	//quantidade de registros do bloco E
	private int qtdRegE001 = 0;
	private int qtdRegE100 = 0;
	private int qtdRegE200 = 0;
	private int qtdRegE110 = 0;
	private int qtdRegE111 = 0;
	private int qtdRegE112 = 0;
	private int qtdRegE113 = 0;
	private int qtdRegE115 = 0;
	private int qtdRegE116 = 0;
    /**
     * Running counts of written lines. This class only ever increases them.
     */
    private int qtdRegE210;
	private int qtdRegE220 = 0;
	private int qtdRegE230 = 0;
	private int qtdRegE240 = 0;
	private int qtdRegE250 = 0;
	private int qtdRegE300 = 0;
	private int qtdRegE310 = 0; // FILHO E300
	private int qtdRegE311 = 0; // FILHO E310
	private int qtdRegE312 = 0; // FILHO E311
	private int qtdRegE313 = 0; // FILHO E311
	private int qtdRegE316 = 0; // FILHO E310
	private int qtdRegE500 = 0;
	private int qtdRegE510 = 0;
	private int qtdRegE520 = 0;
	private int qtdRegE530 = 0;
	private int qtdRegE530_DFis = 0;
	private int qtdRegE531 = 0;
	private int qtdRegE990 = 0;

	private int qtdRegBlocoG = 0;
	private int qtdRegG001 = 0;
	private int qtdRegG110 = 0;
	private int qtdRegG125 = 0;
	private int qtdRegG126 = 0;
	private int qtdRegG130 = 0;
	private int qtdRegG140 = 0;
	private int qtdRegG990 = 0;

	private int qtdRegBlocoH = 0;

	private int qtdRegBlocoK;
	private int qtdRegH001 = 0;
	private int qtdRegH005 = 0;
	private int qtdRegH010 = 0;
	private int qtdRegH020 = 0;
	private int qtdRegH990 = 0;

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

	private int qtdReg1010 = 0;

	private int qtdReg1100;

	private int qtdReg1105;

	private int qtdReg1110;

	private int qtdReg1200;

	private int qtdReg1210;

	private int qtdReg1400;

	private int qtdReg1600;

	//contadores de registros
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


    /**
     * Running E110 totals built from non-ST C197 adjustments in gravaRegistroC195, by the type
     * that decompoeCodAj gives. They only grow.
     */
    private BigDecimal valortotalc197E110vlAjCreditos = BigDecimal.ZERO;
	private BigDecimal valortotalc197E110debEsp = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E110vlTotDed = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E110vlAjDebitos = BigDecimal.ZERO; // C197

    /**
     * The ST equivalents, which feed E210 totals for codes with '1' at index 3.
     */
    private BigDecimal valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO;
	private BigDecimal valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E210vlDeducoesSt = BigDecimal.ZERO; // C197
	private BigDecimal valortotalc197E210debEspSt = BigDecimal.ZERO; // C197

	/**
	 * Unlike the totals above, these start null, not zero. Each must be assigned before any
	 * arithmetic on it.
	 */
	private BigDecimal vlrTotH005;

	private BigDecimal fcurTotalCredito;

	private BigDecimal fcurTotalInd1;

	private BigDecimal fcurTotalDebito;

	private BigDecimal fcurTotalInd0;
	private BigDecimal fVlrTotalItens = null;
	private BigDecimal fVlrDescItens = null;
	private BigDecimal fVlrRepRedItens = null;
	private BigDecimal fVlrOutrasItens = null;

	private BigDecimal fTotalBC_ICMS_ST;

	private BigDecimal fTotalICMS_ST;
	
	// Totais do Bloco C410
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


	/**
	 * These are shared fields that are overwritten for each item. Their values are only meaningful
	 * right after prepararVariaveis.
	 */
	private MutableDouble BaseICMS = new MutableDouble();

	private MutableDouble AliqICMS = new MutableDouble();

    /**
     * Package-visible statements. Each is created once in the constructor from a resource file
     * next to LoaderLivUEFD.
     */
    NativeSql queTGFCTT;

	NativeSql queTGFNCE;
    // Parâmetros para as queries
    NativeSql queTGFLIS;

	NativeSql queTCIIBE;

	NativeSql queTSIUFS;

	NativeSql queTGFCAN;

	NativeSql queRegC141;
	
	NativeSql queRegC141S;

	NativeSql queRegC140;
	
	NativeSql queRegC140S;

  NativeSql                               queRegC100;
  NativeSql                               queRegC100Tmp;
	NativeSql queRegC100TmpCompl = null;
  NativeSql                               queTGFINUC100;
  NativeSql                               queRegC350;
  NativeSql                               queRegC400;
  NativeSql                               queRegC500;

	NativeSql queRegD100;

	NativeSql queRegD500;

	NativeSql queRegE510;

	NativeSql queRegE111TAA;

	NativeSql queReg1100;

	NativeSql queTSIIUFSql;

	NativeSql queRegC170NovoMundoSql;
  NativeSql                               queRegG125;
  NativeSql                               queRegG126;

	NativeSql queRegH010;

	NativeSql queRegH020;
  NativeSql                               queReg1600;
  NativeSql                               queReg1200;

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

	//queries utilizadas em tempo de execução
	NativeSql queReg590;

	NativeSql queRegD510;

	NativeSql queRegC370;

	NativeSql queReg1105;

	NativeSql queReg1110;

	NativeSql queReg1210;
	NativeSql queDadosParceiro = null;

	NativeSql queTSIALTParc;
  NativeSql                               queTSIALTAnterior;
  NativeSql                               queTSICID;

	NativeSql queTSIALTParCid;

	NativeSql queRegC170;

	NativeSql queRegC170NovoMundo;

	// NativeSql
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
	NativeSql queTemObsMarcada = null;
	NativeSql queCanc = null;

	NativeSql queTSIAltProd;
  NativeSql                               queRegC112;

	NativeSql queRegResumoC170;

	NativeSql queTemKit;

	NativeSql queLinhasITE;

	NativeSql queDadosBem;

	// Consultas de lote, estoque e tabela de preço usadas no registro C173.
	NativeSql queTGFLOT;

	NativeSql queTGFEST;

	NativeSql queTGFTAB;
	
	// Totalizadores da maquina (TGFTIE)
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
  NativeSqlDecorator                      queTotItens;

	/**
	 * Each result set stays null until its query has run.
	 */
	ResultSetDecorator rs_queRegG125 = null;
  ResultSetDecorator                      rs_queRegG126                       = null;

	ResultSetDecorator rs_queRegH010 = null;

	ResultSetDecorator rs_queRegH020 = null;

	ResultSetDecorator rs_queReg1100 = null;

	ResultSetDecorator rs_queReg1600 = null;

	ResultSetDecorator rs_queReg1200 = null;

	ResultSetDecorator rs_queTSIIUF = null;
    /**
     * Result sets live in fields so helper methods can read the current row of an open cursor.
     * Each one is closed in the finally block of the method that iterates it.
     */
    ResultSetDecorator rs_queReg0000 = null;

	//cursores JDBC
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
  ResultSetDecorator                      rs_queTotItens                      = null;

	ResultSetDecorator rs_queRegC370 = null;

	ResultSetDecorator rs_queReg1105 = null;

	ResultSetDecorator rs_queReg1110 = null;

	ResultSetDecorator rs_queReg1210 = null;

	ResultSetDecorator rs_TGFTIE = null;
	
	/**
	 * This is set only when C100 is selected and read in geraRegistroC001 to decide the
	 * inutilization flag.
	 */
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
	private List<String> cliBloco0 = null;

  	private List<String>                    cliEFD 											= null;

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
	/**
	 * These start null and must be filled before the matching gravaRegistro method runs.
	 */
	private List<Long> cliInf0450 = null;

	private List<BigDecimal> cliTOP0400 = null;

	private List<BigDecimal> cliObs0460 = null;

	private List<BigDecimal> cliContas0500 = null;

	private List<BigDecimal> cliCCusto0600 = null;
	private List<CliProd0200Bean > cliProd0200 = null;

	/**
	 * In a hashed set, BigDecimal 5 and 5.0 count as two elements. A sorted set would keep only
	 * one, because compareTo ignores scale. Insert and look up with the same scale.
	 */
	private Set<BigDecimal> cliParc0150 = null;
	/**
	 * Starts null and is cleared after every note, so it must be set before gravaRegistroC100
	 * runs.
	 */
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
	
	private Map<String,  CliMRegC495Bean> cliMRegC495 = null;

	/**
	 * Keyed by the bean itself, so lookups depend on how CliMRegC490Bean defines equals and
	 * hashCode. Without overrides only the very same instance is found. A key changed after
	 * insertion can no longer be located.
	 */
	private Map<CliMRegC490Bean, CliMRegC490Bean> cliMRegC490 = null;

	private Map<String, List<CliMRegC490Bean>> cliMRegC490List = null;
	/**
	 * This is the only collection created at declaration; the others stay null until assigned
	 * elsewhere.
	 */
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
    private BigDecimal[] fValorTotalC197_1920VlTotTransfCreditosOA  = new BigDecimal[8];

	private BigDecimal fValorTotalC197_1920VlTotDed[] = new BigDecimal[8];

	private BigDecimal fValorTotalC197_1920DebEspOA[] = new BigDecimal[8];

	//SETs, Lists e Maps que serão adicionadas às respectivas tabelas temporárias
	private List<Integer> lisIndApurIcms = new ArrayList<Integer>();

	private Map<String, CliMP0210Bean> cliMP0210 = new TreeMap<String, CliMP0210Bean>();
	//UTILIZADO PARA GUARDAR OS NUMEROS DOS ITENS UTILIZADOS EM UMA NOTA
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
    private Map<String, QueMRegC111Bean>    queMRegC111               	    	= new TreeMap<String, QueMRegC111Bean>();
  private List<QueMRegC112Bean>           queMRegC112                 		= new ArrayList<QueMRegC112Bean>();

	private List<QueMRegC113Bean> queMRegC113 = new ArrayList<QueMRegC113Bean>();

	private List<QueMRegC114Bean> queMRegC114 = new ArrayList<QueMRegC114Bean>();

	private List<QueMRegC115Bean> queMRegC115 = new ArrayList<QueMRegC115Bean>();

	private List<QueMRegC116Bean> queMRegC116 = new ArrayList<QueMRegC116Bean>();
    // Dados dos registros C130 =========================================
    private List<QueMRegC130Bean> queMRegC130 = new ArrayList<>();
    // Dados dos registros C140 =========================================
    private List<QueMRegC140Bean> queMRegC140 = new ArrayList<>();

    // Dados dos registros C141 =========================================
    private List<QueMRegC141Bean> queMRegC141 = new ArrayList<>();

	private List<QueMRegC160Bean> queMRegC160 = new ArrayList<QueMRegC160Bean>();

	private List<QueMRegC170Bean> queMRegC170 = new ArrayList<QueMRegC170Bean>();

	private Map<String, QueMRegC170Bean> queMRegC170SeqNota = new TreeMap<String, QueMRegC170Bean>();
    // Dados dos registros C172 =========================================
    private Map<String, List<QueMRegC172Bean>> queMRegC172 = new TreeMap<>();
 

	/**
	 * C173 records grouped by C170 item under the key "NUNOTA-NUMITEM". Being a TreeMap, keys sort
	 * as text, so "1234-10" comes before "1234-2".
	 */
	private Map<String,List<QueMRegC173Bean>> queMRegC173 = new TreeMap<String,List<QueMRegC173Bean>>();

	private Map<String, List<QueMRegC176Bean>> queMRegC176 = new TreeMap<String, List<QueMRegC176Bean>>();
	/**
	 * Caches the last ST entry per product code for the whole run. A product whose lookup found no
	 * entry is also cached, holding only its code, so later items of that product reuse it and
	 * skip the query.
	 */
	private Map<Long,QueMRegC176SalvoBean> queMRegC176Salvo = new TreeMap<>();
    // Dados dos registros C178 =========================================
    private Map<String, List<QueMRegC178Bean>> queMRegC178 = new TreeMap<>();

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
	/**
	 * A TreeMap keeps the groups in key order when they are iterated.
	 */
	private Map<String, List<QueMRegC321Bean>> queMRegC321Filtro = new TreeMap<String, List<QueMRegC321Bean>>();

	private List<QueMRegC350Bean> queMRegC350 = new ArrayList<QueMRegC350Bean>();

	private List<QueMAuxC350Bean> queMAuxC350 = new ArrayList<QueMAuxC350Bean>();
	/**
	 * Like the C321 filter above, this is a TreeMap, so the C370 groups come out in key order.
	 */
	private Map<String, List<QueMAuxC370Bean>> queMAuxC370 = new TreeMap<String, List<QueMAuxC370Bean>>();

	private List<QueMRegC370Bean> queMRegC370 = new ArrayList<QueMRegC370Bean>();

	private Map<String, QueMRegC390Bean> queMRegC390 = new HashMap<String, QueMRegC390Bean>();

	// Registros C400
	private List<QueMRegC400Bean> queMRegC400 = new ArrayList<QueMRegC400Bean>();

	private List<QueMRegC405Bean> queMRegC405 = new ArrayList<QueMRegC405Bean>();

	private List<QueMRegC410Bean> queMRegC410 = new ArrayList<QueMRegC410Bean>();

	private List<QueMRegC420Bean> queMRegC420 = new ArrayList<QueMRegC420Bean>();

    /**
     * A put with an existing key replaces the earlier bean, so this holds at most one bean per
     * key. The map below keeps every bean under its key in a list.
     */
    private Map<String, QueMRegC425Bean> queMRegC425 = new HashMap<String, QueMRegC425Bean>();
    private Map<String, List<QueMRegC425Bean>> queMRegC425Locate = new HashMap<String, List<QueMRegC425Bean>>();
    private List<QueMRegC460Bean> queMRegC460 = new ArrayList<QueMRegC460Bean>();
    private List<QueMRegC470Bean> queMRegC470 = new ArrayList<QueMRegC470Bean>();
    private List<QueMRegC500Bean> queMRegC500 = new ArrayList<QueMRegC500Bean>();
    private List<QueMRegC510Bean> queMRegC510 = new ArrayList<QueMRegC510Bean>();
    /**
     * Like the other HashMaps here, iteration order is unspecified. Anything written by walking
     * this map has no stable order.
     */
    private Map<String, QueMRegC590Bean> queMRegC590 = new HashMap<String, QueMRegC590Bean>();
    private List<QueMAuxC600Bean> queMAuxC600 = new ArrayList<QueMAuxC600Bean>();
    private List<QueMAuxC610Bean> queMAuxC610 = new ArrayList<QueMAuxC610Bean>();
    private List<QueMRegC600Bean> queMRegC600 = new ArrayList<QueMRegC600Bean>();
    private List<QueMRegC601Bean> queMRegC601 = new ArrayList<QueMRegC601Bean>();
    private List<QueMRegC610Bean> queMRegC610 = new ArrayList<QueMRegC610Bean>();
    private List<QueMRegC690Bean> queMRegC690 = new ArrayList<QueMRegC690Bean>();
    private Map<String, QueMRegC800Bean> queMRegC800 = new HashMap<String, QueMRegC800Bean>();
    private Map<String, QueMRegC850Bean> queMRegC850 = new HashMap<String, QueMRegC850Bean>();
    private Map<String, QueMRegC860Bean> queMRegC860 = new HashMap<String, QueMRegC860Bean>();
    private Map<String, QueMRegC890Bean> queMRegC890 = new HashMap<String, QueMRegC890Bean>();

	
	
	/* registros D */
	private List<QueMRegD100Bean> queMRegD100 = new ArrayList<>();
    private List<QueMRegD101Bean> queMRegD101 = new ArrayList<QueMRegD101Bean>();
    private List<QueMRegD110Bean> queMRegD110 = new ArrayList<QueMRegD110Bean>();
    private List<QueMRegD120Bean> queMRegD120 = new ArrayList<QueMRegD120Bean>();
    private List<QueMRegD130Bean> queMRegD130 = new ArrayList<QueMRegD130Bean>();
    private List<QueMRegD140Bean> queMRegD140 = new ArrayList<QueMRegD140Bean>();
    private List<QueMRegD150Bean> queMRegD150 = new ArrayList<QueMRegD150Bean>();
    private List<QueMRegD160Bean> queMRegD160 = new ArrayList<QueMRegD160Bean>();
    private List<QueMRegD161Bean> queMRegD161 = new ArrayList<QueMRegD161Bean>();
    private List<QueMRegD170Bean> queMRegD170 = new ArrayList<QueMRegD170Bean>();
    private List<QueMRegD180Bean> queMRegD180 = new ArrayList<QueMRegD180Bean>();
	
	/**
	 * One entry per CST+CFOP+aliquot key. It and the lists above keep growing across calls on this
	 * instance.
	 */
	private Map<String, QueMRegD190Bean> queMRegD190 = new HashMap<>();
    private List<QueMRegD500Bean> queMRegD500 = new ArrayList<QueMRegD500Bean>();
    private List<QueMRegD510Bean> queMRegD510 = new ArrayList<QueMRegD510Bean>();
    private List<QueMRegD520Bean> queMRegD520 = new ArrayList<QueMRegD520Bean>();
    private List<QueMRegD530Bean> queMRegD530 = new ArrayList<QueMRegD530Bean>();
    private Map<String, QueMRegD590Bean> queMRegD590 = new HashMap<String, QueMRegD590Bean>();
    private List<QueMAuxD600Bean> queMAuxD600 = new ArrayList<QueMAuxD600Bean>();
    private List<QueMAuxD610Bean> queMAuxD610 = new ArrayList<QueMAuxD610Bean>();
    private List<QueMRegD600Bean> queMRegD600 = new ArrayList<QueMRegD600Bean>();
    private List<QueMRegD610Bean> queMRegD610 = new ArrayList<QueMRegD610Bean>();
    private List<QueMRegD620Bean> queMRegD620 = new ArrayList<QueMRegD620Bean>();
    private List<QueMRegD690Bean> queMRegD690 = new ArrayList<QueMRegD690Bean>();
	
	//Bloco E
	private List<QueMRegE100Bean> queMRegE100 = new ArrayList<QueMRegE100Bean>();

    private List<QueMRegE110Bean> queMRegE110 = new ArrayList<QueMRegE110Bean>();
    private List<QueMRegE111Bean> queMRegE111 = new ArrayList<QueMRegE111Bean>();
    private List<QueMRegE112Bean> queMRegE112 = new ArrayList<QueMRegE112Bean>();
    /**
     * Unlike the lists around it, this is a LinkedList. Each get(i) walks the list, so an indexed
     * loop over it costs quadratic time overall.
     */
    private List<QueMRegE113Bean> queMRegE113 = new LinkedList<QueMRegE113Bean>();
    private List<QueMRegE115Bean> queMRegE115 = new ArrayList<QueMRegE115Bean>();
    private List<QueMRegE116Bean> queMRegE116 = new ArrayList<QueMRegE116Bean>();

    private List<QueMRegE200Bean> queMRegE200 = new ArrayList<QueMRegE200Bean>();
    private List<QueMRegE210Bean> queMRegE210 = new ArrayList<QueMRegE210Bean>();
    private List<QueMRegE220Bean> queMRegE220 = new ArrayList<QueMRegE220Bean>();
    private List<QueMRegE230Bean> queMRegE230 = new ArrayList<QueMRegE230Bean>();
    private List<QueMRegE240Bean> queMRegE240 = new ArrayList<QueMRegE240Bean>();
    private List<QueMRegE250Bean> queMRegE250 = new ArrayList<QueMRegE250Bean>();

    private List<QueMRegE300Bean> queMRegE300 = new ArrayList<QueMRegE300Bean>();
    private List<QueMRegE310Bean> queMRegE310 = new ArrayList<QueMRegE310Bean>();
    private List<QueMRegE310V011Bean> queMRege310_V011 = new ArrayList<QueMRegE310V011Bean>();
    private List<QueMRegE311Bean> queMRegE311 = new ArrayList<QueMRegE311Bean>();
    private List<QueMRegE312Bean> queMRegE312 = new ArrayList<QueMRegE312Bean>();
    private List<QueMRegE313Bean> queMRegE313 = new ArrayList<QueMRegE313Bean>();
    private List<QueMRegE316Bean> queMRegE316 = new ArrayList<QueMRegE316Bean>();

    private List<QueMRegE500Bean> queMRegE500 = new ArrayList<QueMRegE500Bean>();
    private List<QueMRegE510Bean> queMRegE510 = new ArrayList<QueMRegE510Bean>();
    private List<QueMRegE520Bean> queMRegE520 = new ArrayList<QueMRegE520Bean>();
    private List<QueMRegE530Bean> queMRegE530 = new ArrayList<QueMRegE530Bean>();
    /**
     * This has the same bean type as the list above but is kept separate, so the two lists never
     * share entries.
     */
    private List<QueMRegE530Bean> queMRegE530_DFis = new ArrayList<QueMRegE530Bean>();
    /**
     * Unlike the collections around it, this starts null. It must be assigned before any get or
     * put, or that call throws NullPointerException.
     */
    private Map<BigDecimal, List<QueMRegE531Bean>> mapReg531List = null;

    /**
     * Starts null and must be assigned before use. Timestamp keys also compare nanoseconds, so two
     * dates that differ only in fractional seconds are separate keys.
     */
    private Map<Timestamp, List<QueMRegH005Bean>> mapRegH005List = null;
    private Map<Timestamp, List<QueMRegH010Bean>> mapRegH010List = null;
    private Map<String, List<QueMRegH020Bean>> mapRegH020List = null;

    private List<QueMRegG125Bean> queMRegG125 = new ArrayList<QueMRegG125Bean>();
    private List<QueMRegG110Bean> queMRegG110 = new ArrayList<QueMRegG110Bean>();
    /**
     * These TreeMaps iterate in String key order, so "10" comes before "9". Output that follows
     * this order depends on how the keys are formatted.
     */
    private Map<String, List<QueMRegG126Bean>> queMRegG126 = new TreeMap<String, List<QueMRegG126Bean>>();
    private Map<String, List<QueMRegG130Bean>> queMRegG130 = new TreeMap<String, List<QueMRegG130Bean>>();
    private Map<String, List<QueMRegG140Bean>> queMRegG140 = new TreeMap<String, List<QueMRegG140Bean>>();

    private List<QueMRegH005Bean> queMRegH005 = new ArrayList<QueMRegH005Bean>();
    private List<QueMRegH010Bean> queMRegH010 = new ArrayList<QueMRegH010Bean>();
    private List<QueMRegK200Bean> queMRegK200 = new ArrayList<QueMRegK200Bean>();
    /**
     * These LinkedHashMaps iterate in first-insertion order. Putting an existing key again
     * replaces the value but keeps the key's original position.
     */
    private Map<String, QueMRegK230Bean> queMRegK230 = new LinkedHashMap<String, QueMRegK230Bean>();
    /**
     * There are two key levels, so the inner map for an outer key must exist before an entry can
     * be added under it.
     */
    private Map<String, Map<String, QueMRegK235Bean>> queMRegK235 = new LinkedHashMap<String, Map<String, QueMRegK235Bean>>();
    private Map<String, QueMRegK250Bean> queMRegK250 = new LinkedHashMap<String, QueMRegK250Bean>();
    private Map<String, Map<String, QueMRegK255Bean>> queMRegK255 = new LinkedHashMap<String, Map<String, QueMRegK255Bean>>();

    private List<QueMReg0400Bean> queMReg0400 = new ArrayList<QueMReg0400Bean>();
    private List<QueMReg0450Bean> queMReg0450 = new ArrayList<QueMReg0450Bean>();
    private List<QueMReg0460Bean> queMReg0460 = new ArrayList<QueMReg0460Bean>();
    private List<QueMReg0500Bean> queMReg0500 = new ArrayList<QueMReg0500Bean>();
    private List<QueMReg0600Bean> queMReg0600 = new ArrayList<QueMReg0600Bean>();
    private List<QueMReg1600Bean> queMReg1600 = new ArrayList<QueMReg1600Bean>();
    private List<QueMReg1100Bean> queMReg1100 = new ArrayList<QueMReg1100Bean>();
    private List<QueMReg1105Bean> queMReg1105 = new ArrayList<QueMReg1105Bean>();
    private List<QueMReg1110Bean> queMReg1110 = new ArrayList<QueMReg1110Bean>();
    private List<QueMReg1200Bean> queMReg1200 = new ArrayList<QueMReg1200Bean>();
    private List<QueMReg1210Bean> queMReg1210 = new ArrayList<QueMReg1210Bean>();
    private List<QueMReg1910Bean> queMReg1910 = new ArrayList<QueMReg1910Bean>();
    	    
    //Arrays e ArrayLists
    private List<QueMReg1920Bean> queMReg1920 = new ArrayList<QueMReg1920Bean>();
    private List<QueMReg1921Bean> queMReg1921 = new ArrayList<QueMReg1921Bean>();
    private List<QueMReg1922Bean> queMReg1922 = new ArrayList<QueMReg1922Bean>();
    private List<QueMReg1923Bean> queMReg1923 = new ArrayList<QueMReg1923Bean>();
    private List<QueMReg1925Bean> queMReg1925 = new ArrayList<QueMReg1925Bean>();
    private List<QueMReg1926Bean> queMReg1926 = new ArrayList<QueMReg1926Bean>();

  private List<QueMReg9900Bean>           queMReg9900List             	= new ArrayList<QueMReg9900Bean>();

    /**
     * Iteration follows String key order, as with the TreeMaps above.
     */
    private Map<String, List<rxMemD695Bean>> rxMemD695 = new TreeMap<String, List<rxMemD695Bean>>();

    /**
     * BigDecimal keys compare by scale as well as value, so 1 and 1.0 are different keys here.
     * Keys must be built with one consistent scale, or lookups miss and entries are duplicated.
     */
    private Map<BigDecimal, DynamicVO> mapCidadeIniPrestServicoCTePorNota = new HashMap<BigDecimal, DynamicVO>();

    /**
     * These service references start null and must be set before use.
     */
    private BasDTSIService dmTsi = null;
    private EstdNum dmNumeracao = null;
    private LivDEFD dmEFD = null;
    private LivDLiv dmLIV = null;
    private EstBibService estbib = null;
    private EstDTest dmEst;
    private SandcaService dmCamposAdicionais;
	
	// Acesso ao Data Modulo de Gestao ECF
	private EcfReducaoZService dmReducaoZ;
    private SuvinilService dmSuvinil;
    private ImpostoProdutoEmpresaService impostoProdutoEmpresaService;

    /**
     * These have no access modifier, so any class in this package can read or replace them.
     */
    JdbcWrapper jdbc;
	

	// Facade usado para executar as consultas
	EntityFacade entityFacade;

    /**
     * Starts false and the writers below start null. Code must check both before writing to or
     * closing either writer.
     */
    private boolean fbooCriouArqErro = false;
    private BufferedWriter arqErro = null;

  private BufferedWriter                  arqTemp                             = null;
    private boolean booConsideraImpRetido = false;

    /**
     * This is static but not final, so assigning it changes the value for every instance in the
     * running JVM.
     */
    private static int USAR_MAIOR_CUSTO = 4;

    /**
     * The value is compared as a String, so it matches "0" and never the number 0.
     */
    private static final String IND_EMIT_PROPRIA = "0";

    public LivUEFDService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {


        this.jdbc = jdbc;
        this.entityFacade = entityFacade;

        // The pattern puts the day first, so "01-08-2000" below means 1 August 2000, not 8
        // January. The result uses the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

        // dmLIV and dmNumeracao are given entityFacade.getJdbcWrapper(), while the other services
        // are given the jdbc passed in.
        dmTsi = new BasDTSIService(this.jdbc, entityFacade);
        estbib = new EstBibService(this.jdbc, entityFacade);
        dmLIV = new LivDLiv(entityFacade.getJdbcWrapper());
        dmNumeracao = new EstdNum(entityFacade.getJdbcWrapper(), entityFacade);

        dmSuvinil = new SuvinilService(this.jdbc, entityFacade);
        dmCamposAdicionais = new SandcaService(this.jdbc);
        new ProdutoService(entityFacade);
        dmReducaoZ = new EcfReducaoZService(this.jdbc, entityFacade);

        dmEFD = new LivDEFD(jdbc, entityFacade);
        dmEst = new EstDTest(this.jdbc, entityFacade);

        // Every statement flagged with setReuseStatements(true) keeps that setting for the life of
        // this service. queTemObsMarcada, queRegC420 and queTOP are created without the flag.
        queTGFNCE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFNCE.sql");
        queTGFNCE.setReuseStatements(true);
        queTGFCTT = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFCTT.sql");
        queTGFCTT.setReuseStatements(true);
        queTGFLIS = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFLIS.sql");
        queTGFLIS.setReuseStatements(true);
        queTCIIBE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTCIIBE.sql");
        queTCIIBE.setReuseStatements(true);
        queTSIUFS = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSIUFS.sql");
        queTSIUFS.setReuseStatements(true);
        queTGFCAN = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFCAN.sql");
        queTGFCAN.setReuseStatements(true);
        queRegC141 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC141.sql");
        queRegC141.setReuseStatements(true);
        queRegC141S = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC141S.sql");
        queRegC141S.setReuseStatements(true);
        queRegC140 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC140.sql");
        queRegC140.setReuseStatements(true);
        queRegC140S = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC140S.sql");
        queRegC140S.setReuseStatements(true);

        // This must be created before the dialect-1 rewrite below, because that rewrite edits its
        // SQL buffer in place.
        queRegC100Tmp = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC100Tmp.sql");
        queRegC100Tmp.setReuseStatements(true);


        queRegC100 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC100.sql");
        queRegC100.setReuseStatements(true);


        queRegK200 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegK200.sql");
        queRegK200.setReuseStatements(true);

        queRegK200CTE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegK200CTE.sql");
        queRegK200CTE.setReuseStatements(true);


        queRegK230K250 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegK230K250.sql");
        queRegK230K250.setReuseStatements(true);

        queMps = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queMps.sql");
        queMps.setReuseStatements(true);
        // This must also be created before the dialect-1 check, so that both C100 work-table
        // statements get the same table name.
        queRegC100TmpCompl = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC100TmpCompl.sql");
        queRegC100TmpCompl.setReuseStatements(true);
        // For dialect 1 the C100 work table is referenced with a "#" prefix
        if (entityFacade.getDSDescriptor().getDialect() == PersistenceHelper.DATABASE_SQL_SERVER) {
            // Each statement's buffer is edited directly. The edit therefore also appears in
            // DefaultRegC100Tmp and DefaultRegC100TmpCompl, which are saved further down.
            StringUtils.replaceString("SWTMP_C100", "#SWTMP_C100", queRegC100Tmp.getSqlBuf(), true);
            StringUtils.replaceString("SWTMP_C100", "#SWTMP_C100", queRegC100TmpCompl.getSqlBuf(), true);
        }
        queTGFINUC100 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFINUC100.sql");
        queTGFINUC100.setReuseStatements(true);
        queRegC350 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC350.sql");
        queRegC350.setReuseStatements(true);
        // Only some queries ask for a scrollable result set, one that can move backward as well as
        // forward. Removing the flag from a query whose results are moved through non-sequentially
        // would change how those rows are read.
        queRegC350.setScrollableResult(true);
        queRegC400 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC400.sql");
        queRegC400.setReuseStatements(true);
        queRegC400.setScrollableResult(true);
        queRegC500 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC500.sql");
        queRegC500.setReuseStatements(true);
        queRegC500.setScrollableResult(true);
        queRegD100 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegD100.sql");
        queRegD100.setReuseStatements(true);
        queRegD100.setScrollableResult(true);
        queRegD500 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegD500.sql");
        queRegD500.setReuseStatements(true);
        queRegD500.setScrollableResult(true);
        queRegE510 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE510.sql");
        queRegE510.setReuseStatements(true);
        queRegE111TAA = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE111TAA.sql");
        queRegE111TAA.setReuseStatements(true);
        queRegC120 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC120.sql");
        queRegC120.setReuseStatements(true);

        queRegResumoC170 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegResumoC170.sql");
        queRegResumoC170.setReuseStatements(true);
        queRegResumoC170.setScrollableResult(true);

        queTemKit = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTemKit.sql");
        queTemKit.setReuseStatements(true);

        queLinhasITE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queLinhasITE.sql");
        queLinhasITE.setReuseStatements(true);

        queTSIIUFSql = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSIIUF.sql");
        queTSIIUFSql.setReuseStatements(true);
        queTSIIUFSql.setScrollableResult(true);

        queRegG125 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegG125.sql");
        queRegG125.setReuseStatements(true);
        queRegG125.setScrollableResult(true);
        queRegG126 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegG126.sql");
        queRegG126.setReuseStatements(true);
        queRegG126.setScrollableResult(true);

        queRegC170NovoMundoSql = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC170NovoMundo.sql");
        queRegC170NovoMundoSql.setReuseStatements(true);

        queRegH010 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegH010.sql");
        queRegH010.setReuseStatements(true);
        queRegH010.setScrollableResult(true);

        queRegH020 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegH020.sql");
        queRegH020.setReuseStatements(true);
        queRegH020.setScrollableResult(true);

        queReg0000 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg0000.sql");
        queReg0000.setReuseStatements(true);

        queReg0100 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg0100.sql");
        queReg0100.setReuseStatements(true);

        queReg1100 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1100.sql");
        queReg1100.setReuseStatements(true);
        queReg1100.setScrollableResult(true);

        queReg1200 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1200.sql");
        queReg1200.setReuseStatements(true);
        queReg1200.setScrollableResult(true);

        queReg1600 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1600.sql");
        queReg1600.setReuseStatements(true);
        queReg1600.setScrollableResult(true);

        queTGFOIR = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFOIR.sql");
        queTGFOIR.setReuseStatements(true);

        queTGFIAA = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFIAA.sql");
        queTGFIAA.setReuseStatements(true);

        queRegE111 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE111.sql");
        queRegE111.setReuseStatements(true);

        queRegE113 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE113.sql");
        queRegE113.setReuseStatements(true);

        queNota = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queNota.sql");
        queNota.setReuseStatements(true);

        queTributadasG110 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTributadasG110.sql");
        queTributadasG110.setReuseStatements(true);

        queTGFITE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFITE.sql");
        queTGFITE.setReuseStatements(true);
        queTGFITE.setScrollableResult(true);

        queDadosEmpresa = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queDadosEmpresa.sql");
        queDadosEmpresa.setReuseStatements(true);

        queRegE530 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE530.sql");
        queRegE530.setReuseStatements(true);

        queSomaDin = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queSomaDin.sql");
        queSomaDin.setReuseStatements(true);

        queSomaDinNegativo = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queSomaDinNegativo.sql");
        queSomaDinNegativo.setReuseStatements(true);

        queReg590 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg590.sql");
        queReg590.setReuseStatements(true);

        queRegD510 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegD510.sql");
        queRegD510.setReuseStatements(true);
        queRegD510.setScrollableResult(true);

        // queTotItens is the only query wrapped in NativeSqlDecorator. Later calls such as
        // setReuseStatements and removeSQLComment go through the wrapper.
        queTotItens = new NativeSqlDecorator(PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTotItens.sql"));
        queTotItens.setReuseStatements(true);

        queRegC370 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC370.sql");
        queRegC370.setReuseStatements(true);
        queRegC370.setScrollableResult(true);

        queReg1105 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1105.sql");
        queReg1105.setReuseStatements(true);

        queReg1110 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1110.sql");
        queReg1110.setReuseStatements(true);

        queReg1210 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1210.sql");
        queReg1210.setReuseStatements(true);

        queDadosParceiro = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queDadosParceiro.sql");
        queDadosParceiro.setReuseStatements(true);

        queTSIALTParc = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSIALTParc.sql");
        queTSIALTParc.setReuseStatements(true);

        queRegC112 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC112.sql");
        queRegC112.setReuseStatements(true);

        queTSIALTAnterior = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSIALTAnterior.sql");
        queTSIALTAnterior.setReuseStatements(true);
        queTSIALTAnterior.setScrollableResult(true);

        queTSICID = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSICID.sql");
        queTSICID.setReuseStatements(true);
        queTSICID.setScrollableResult(true);

        queTSIALTParCid = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSIALTParCid.sql");
        queTSIALTParCid.setReuseStatements(true);
        queTSIALTParCid.setScrollableResult(true);

        queRegC170 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC170.sql");
        queRegC170.setReuseStatements(true);
        queRegC170.setScrollableResult(true);

        queRegC170NovoMundo = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC170NovoMundo.sql");
        queRegC170NovoMundo.setReuseStatements(true);

        queRegC460 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC460.sql");
        queRegC460.setReuseStatements(true);

        queRegC510 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC510.sql");
        queRegC510.setReuseStatements(true);

        queRegD110 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegD110.sql");
        queRegD110.setReuseStatements(true);
        queRegD110.setScrollableResult(true);

        queReg88StesNota = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg88StesNota.sql");
        queReg88StesNota.setReuseStatements(true);

        queTGFIEC = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFIEC.sql");
        queTGFIEC.setReuseStatements(true);

        queTGFIEC_C490 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFIEC_C490.sql");
        queTGFIEC_C490.setReuseStatements(true);

        queCODJBSOFT = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queCODJBSOFT.sql");
        queCODJBSOFT.setReuseStatements(true);

        queTGFDIN = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFDIN.sql");
        queTGFDIN.setReuseStatements(true);

        queTGFDINRedBase = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFDINRedBase.sql");
        queTGFDINRedBase.setReuseStatements(true);

        queDadosConta = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queDadosConta.sql");
        queDadosConta.setReuseStatements(true);

        queDadosCCusto = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queDadosCCusto.sql");
        queDadosCCusto.setReuseStatements(true);

        queTGFVAROrig = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFVAROrig.sql");
        queTGFVAROrig.setReuseStatements(true);

        queTemObsMarcada = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTemObsMarcada.sql");

        queCanc = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queCanc.sql");
        queCanc.setReuseStatements(true);

        queTSIAltProd = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTSIAltProd.sql");
        queTSIAltProd.setReuseStatements(true);

        queDadosBem = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queDadosBem.sql");
        queDadosBem.setReuseStatements(true);

        queTGFLOT = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFLOT.sql");
        queTGFLOT.setReuseStatements(true);

        queTGFEST = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFEST.sql");
        queTGFEST.setReuseStatements(true);

        queTGFTAB = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFTAB.sql");
        queTGFTAB.setReuseStatements(true);

        queTGFTIE = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFTIE.sql");
        queTGFTIE.setReuseStatements(true);
        queTGFTIE.setScrollableResult(true);

        queTGFINUD100 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFINUD100.sql");
        queTGFINUD100.setReuseStatements(true);

        queRegC420 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegC420.sql");

        queTOP = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTOP.sql");

        queReg1921 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queReg1921.sql");
        queReg1921.setReuseStatements(true);

        queTCBPLA2 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTCBPLA2.sql");
        queTCBPLA2.setReuseStatements(true);

        queTGFNST = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queTGFNST.sql");
        queTGFNST.setReuseStatements(true);

        queRegE530_DFis = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE530_DFis.sql");
        queRegE530_DFis.setReuseStatements(true);

        queRegE531 = PersistenceHelper.createNativeSQL(this.jdbc, LoaderLivUEFD.class, "queRegE531.sql");
        queRegE531.setReuseStatements(true);

        // On Oracle, the "ORACLE" tag is passed to removeSQLComment and the "SQL_SERVER" block is
        // removed. Any database other than Oracle takes the opposite branch, so it gets the SQL
        // Server variant.
        if (PersistenceHelper.isDatabaseOracle()) {
            queTSIALTAnterior.removeSQLComment("ORACLE");
            queRegH010.removeSQLComment("ORACLE");
            queRegH010.removeSQLBlock("SQL_SERVER");
            // The owner prefix for queRegH010 is empty on Oracle. Other databases get the global
            // owner from PersistenceHelper.getGloOwnerSQL.
            dmEFD.setOwner(queRegH010, "");
        } else {
            queTSIALTAnterior.removeSQLComment("SQL_SERVER");
            queRegH010.removeSQLComment("SQL_SERVER");
            queRegH010.removeSQLBlock("ORACLE");
            dmEFD.setOwner(queRegH010, PersistenceHelper.getGloOwnerSQL(jdbc));
        }

        // This is true only when TGFCAB has the AD_REFCTE column. Otherwise the flag stays false.
        booRefCTE = dmCamposAdicionais.temColuna("TGFCAB", "AD_REFCTE");

        // sdf parses these constant strings, so they always produce the same local-midnight
        // timestamps. A typo in one would throw a ParseException from the constructor.
        dat30121899 = new Timestamp(sdf.parse("30-12-1899").getTime());
        dat01012009 = new Timestamp(sdf.parse("01-01-2009").getTime());
        dat01012010 = new Timestamp(sdf.parse("01-01-2010").getTime());
        dat01012011 = new Timestamp(sdf.parse("01-01-2011").getTime());
        dat01012012 = new Timestamp(sdf.parse("01-01-2012").getTime());
        dat01072012 = new Timestamp(sdf.parse("01-07-2012").getTime());
        dat01012013 = new Timestamp(sdf.parse("01-01-2013").getTime());
        dat01012014 = new Timestamp(sdf.parse("01-01-2014").getTime());
        dat01012015 = new Timestamp(sdf.parse("01-01-2015").getTime());
        dat01012016 = new Timestamp(sdf.parse("01-01-2016").getTime());
        dat01012017 = new Timestamp(sdf.parse("01-01-2017").getTime());
        dat01012018 = new Timestamp(sdf.parse("01-01-2018").getTime());
        // With day-first parsing, this is 1 August 2000.
        fDataCiapModC = new Timestamp(sdf.parse("01-08-2000").getTime());

        // Only an exact "S" turns the flag on. "s", "N" or any other value leaves it false. The
        // same rule applies to INCLUIRMPGERLIV, STEMBUT and CONSIMPRETNOTA below.
        booCredSTEnt = dmTsi.GetTSIParLogico("CREDICMSSTENT").equals("S");

        fintIMPITENSNFE = dmTsi.GetTSIParInteiro("IMPITENSNFE");

        // Values outside 0..2 fall back to 0. For example, 3 or -1 become 0, while 0, 1 and 2 are
        // kept.
        if ((fintIMPITENSNFE < 0) || (fintIMPITENSNFE > 2))
            fintIMPITENSNFE = 0;

        fintCODPAISBRASIL = MGECoreParameter.getParameterAsInt("codigo.pais.brasil");

        // The three inventory account parameters are stored in upper case, so "conta" becomes
        // "CONTA". If a parameter yields null, toUpperCase throws and construction fails.
        strCtaH010 = ((String) MGECoreParameter.getParameter("mge.livro.conta.inventario.h010.sped.fiscal")).toUpperCase();
        strCtaH010PropTerc = ((String) MGECoreParameter.getParameter("mge.livro.conta.inventario.h010propterc.sped.fiscal")).toUpperCase();
        strCtaH010Terc = ((String) MGECoreParameter.getParameter("mge.livro.conta.inventario.h010terc.sped.fiscal")).toUpperCase();

        fintTIPTITGNRESTRB = MGECoreParameter.getParameterAsInt("mge.livro.tipo.titulo.reembolso.gnre.st");
        fbooUsarUnidPadNFE = MGECoreParameter.getParameterAsBoolean("usar.unidade.padrao.nfe");
        fbooUsaCodVolPArc = MGECoreParameter.getParameterAsBoolean("mge.livro.usa.unidade.comercial.por.parceiro");
        fDecVlrVolAlt = MGECoreParameter.getParameterAsInt("com.decimais.calc.volume.alternativo");
        // Unlike the H010 accounts, these two UF parameters are kept exactly as read, with no
        // upper-casing and no null check.
        fUfEfdVlMerc = ((String) MGECoreParameter.getParameter("mge.livro.uf.somva.valor.apropriado.vlrmerc.efd"));
        fUfEfdOutras = ((String) MGECoreParameter.getParameter("mge.livro.uf.somva.valor.apropriado.outras.efd"));

        isGerarK200CTE = MGECoreParameter.getParameterAsBoolean("mge.livro.gerar.K200.CTE");

        // This is the second dialect pass, applied to the item and register queries. It must run
        // before the Default* text is saved below, or the saved copies would keep both dialect
        // variants as tagged.
        if (PersistenceHelper.isDatabaseOracle()) {
            queRegC170.removeSQLComment("ORACLE");
            queRegC170NovoMundo.removeSQLComment("ORACLE");
            queRegC370.removeSQLComment("ORACLE");
            queRegC400.removeSQLComment("ORACLE");
            queRegC460.removeSQLComment("ORACLE");
            queRegC500.removeSQLComment("ORACLE");
            queRegC510.removeSQLComment("ORACLE");
            queRegD100.removeSQLComment("ORACLE");
            queRegD110.removeSQLComment("ORACLE");
            queRegD500.removeSQLComment("ORACLE");
            queRegD510.removeSQLComment("ORACLE");
            queRegG125.removeSQLComment("ORACLE");
            queTotItens.removeSQLComment("ORACLE");
            queTGFVAROrig.removeSQLComment("ORACLE");
            queRegE510.removeSQLComment("ORACLE");
            queReg1100.removeSQLComment("ORACLE");
            queReg1105.removeSQLComment("ORACLE");
            queReg1110.removeSQLComment("ORACLE");
            queReg1600.removeSQLComment("ORACLE");
            queReg88StesNota.removeSQLComment("ORACLE");
            // removeNoLock is applied to queTributadasG110 only on Oracle. On other databases that
            // query gets no dialect edit here.
            removeNoLock(queTributadasG110);
            queTGFIEC.removeSQLComment("ORACLE");
            queRegC100.removeSQLComment("ORACLE");
            queDadosCCusto.removeSQLComment("ORACLE");
            queDadosConta.removeSQLComment("ORACLE");
            queTGFIEC.removeSQLComment("ORACLE");
        } else {
            queRegC170.removeSQLComment("SQL_SERVER");
            queRegC170NovoMundo.removeSQLComment("SQL_SERVER");
            queRegC370.removeSQLComment("SQL_SERVER");
            queRegC400.removeSQLComment("SQL_SERVER");
            queRegC460.removeSQLComment("SQL_SERVER");
            queRegC500.removeSQLComment("SQL_SERVER");
            queRegC510.removeSQLComment("SQL_SERVER");
            queRegD100.removeSQLComment("SQL_SERVER");
            queRegD110.removeSQLComment("SQL_SERVER");
            queRegD500.removeSQLComment("SQL_SERVER");
            queRegD510.removeSQLComment("SQL_SERVER");
            queRegG125.removeSQLComment("SQL_SERVER");
            queTotItens.removeSQLComment("SQL_SERVER");
            queTGFVAROrig.removeSQLComment("SQL_SERVER");
            queRegE510.removeSQLComment("SQL_SERVER");
            queReg1100.removeSQLComment("SQL_SERVER");
            queReg1105.removeSQLComment("SQL_SERVER");
            queReg1110.removeSQLComment("SQL_SERVER");
            queReg1600.removeSQLComment("SQL_SERVER");
            queReg88StesNota.removeSQLComment("SQL_SERVER");
            queTGFIEC.removeSQLComment("SQL_SERVER");
            queRegC100.removeSQLComment("SQL_SERVER");
            queDadosCCusto.removeSQLComment("SQL_SERVER");
            queDadosConta.removeSQLComment("SQL_SERVER");
            queTGFIEC.removeSQLComment("SQL_SERVER");
        }

        // The ITEJUROS sections of these five item queries are enabled only when
        // estbib.getFUsaDescGrdCar() is true. Otherwise those sections stay as tagged in the
        // resource SQL.
        if (estbib.getFUsaDescGrdCar()) {
            queRegC170.removeSQLComment("ITEJUROS");
            queRegC370.removeSQLComment("ITEJUROS");
            queRegC510.removeSQLComment("ITEJUROS");
            queRegD110.removeSQLComment("ITEJUROS");
            queRegD510.removeSQLComment("ITEJUROS");
        }

        // The text is saved only after the dialect-1 table rename, both dialect passes and the
        // ITEJUROS option. Moving any of those edits below this point would leave it out of the
        // saved copies.
        DefaultRegC100Tmp = queRegC100Tmp.getSqlBuf().toString();
        DefaultRegC100TmpCompl = queRegC100TmpCompl.getSqlBuf().toString();
        DefaultRegC100 = queRegC100.getSqlBuf().toString();
        DefaultRegC350 = queRegC350.getSqlBuf().toString();
        DefaultRegC400 = queRegC400.getSqlBuf().toString();
        DefaultRegC500 = queRegC500.getSqlBuf().toString();
        DefaultRegD100 = queRegD100.getSqlBuf().toString();
        DefaultRegD500 = queRegD500.getSqlBuf().toString();
        DefaultRegE510 = queRegE510.getSqlBuf().toString();
        DefaultRegE111 = queRegE111.getSqlBuf().toString();
        DefaultTGFOIR = queTGFOIR.getSqlBuf().toString();
        DefaultTGFIAA = queTGFIAA.getSqlBuf().toString();

        // These flags do not depend on the SQL edits above, so reading them after the snapshot
        // does not affect the saved text.
        booIncluirMP = dmTsi.GetTSIParLogico("INCLUIRMPGERLIV").equals("S");
        boofSTEmbut = dmTsi.GetTSIParLogico("STEMBUT").equals("S");
        fintTIPTITDAE = dmTsi.GetTSIParInteiro("TIPTITDAE");
        fCodObsGarantido = dmTsi.GetTSIParInteiro("CODOBSGARANTIDO");
        // Wrapping the list in commas lets a code be matched as a whole entry. For example, "1,15"
        // becomes ",1,15,", so ",15," matches but ",5," does not. An empty parameter gives ",,".
        strEMPEFDNOVOMUNDO = "," + dmTsi.GetTSIParString("EMPEFDNOVOMUNDO") + ",";
        fintCODTABPMC = dmTsi.GetTSIParInteiro("CODTABPMC");
        booConsideraImpRetido = dmTsi.GetTSIParLogico("CONSIMPRETNOTA").equals("S");
    }

	/**
	 * Gera o arquivo EFD a partir dos parametros informados.
	 * @param parametro
	 * @throws Exception 
	 */
	public void gerarEFD(LivUEFDBean parametro) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
		try {

			validar(parametro);

			// A null note number is replaced by zero, so later steps never read null.
			if (parametro.getNuNota() == null) {
				parametro.setNuNota(BigDecimal.ZERO);
			}

			// Verificando a versão do leiaute
			if (parametro.getDtInicial().getTime() >= dat01012018.getTime()) {
				parametro.setVersaoArquivo(11);				
			} else if (parametro.getDtInicial().getTime() >= dat01012017.getTime()) {
				parametro.setVersaoArquivo(10);				
			} else if (parametro.getDtInicial().getTime() >= dat01012016.getTime()) {
				parametro.setVersaoArquivo(9);				
			} else if (parametro.getDtInicial().getTime() >= dat01012015.getTime()) {
				parametro.setVersaoArquivo(8);				
			} else if (parametro.getDtInicial().getTime() >= dat01012014.getTime()) {
				parametro.setVersaoArquivo(7);
			} else if (parametro.getDtInicial().getTime() >= dat01012013.getTime()) {
				parametro.setVersaoArquivo(6);
			} else if (parametro.getDtInicial().getTime() >= dat01072012.getTime()) {
				parametro.setVersaoArquivo(5);
			} else if (parametro.getDtInicial().getTime() >= dat01012012.getTime()) {
				parametro.setVersaoArquivo(4);
			} else if (parametro.getDtInicial().getTime() >= dat01012011.getTime()) {
				parametro.setVersaoArquivo(3);
			} else if (parametro.getDtInicial().getTime() >= dat01012010.getTime()) {
				parametro.setVersaoArquivo(2);
			} else if (parametro.getDtInicial().getTime() >= dat01012009.getTime()) {
				parametro.setVersaoArquivo(1);
			} else {
				parametro.setVersaoArquivo(0);
			}


			// A company code of zero skips the per-company line validation.
			if (parametro.getCodEmpresa().compareTo(BigDecimal.ZERO) != 0) {
				dmLIV.validaEmpresasErroLinhaSeparadamente(parametro.getCodEmpresa().toString());	
			}

			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");

			// The writer is cleared first, so a writer left from an earlier run is never reused
			// when the temporary file option is off.
			this.arqTemp = null;

			if (parametro.isPopUsarTemp()) {
				this.arqTemp = rewrite(parametro.getFileTemp());
			}

			gerarArquivo(parametro, this.entityFacade);

		} finally {
			try {
				finalizarProcessamentoArquivos(parametro);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Valida os parametros de entrada da geracao.
	 * @param parametro
	 * @throws Exception
	 */
	private void validar(LivUEFDBean parametro) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");

		if ((parametro.getCodEmpresa() == null) || ("".equals(parametro.getCodEmpresa())))
			throw new Exception("A empresa deve ser informada.");
		if (StringUtils.isEmpty(parametro.getUf())) {
			throw new Exception("Informe uma UF válida.");
		}

		// validação da data inicial / final.
		if (parametro.getDtInicial() != null && parametro.getDtFinal() != null) {

			// The start and end dates must fall on the same side of the 2003 and 2004 boundaries.
			// configurar picks the ICMS convention from the end year only, so this keeps the start
			// date under the same convention.
			if ((getYearFromTimestamp(parametro.getDtInicial()) < 2003 && getYearFromTimestamp(parametro.getDtFinal()) >= 2003)
					|| (getYearFromTimestamp(parametro.getDtInicial()) == 2003 && getYearFromTimestamp(parametro.getDtFinal()) >= 2004)) {
				throw new Exception("Período inválido.");
			}

			// The end date may not be before the start date, nor after the date DataFimMes returns
			// for the start date.
			if (parametro.getDtFinal().getTime() < parametro.getDtInicial().getTime() || (parametro.getDtFinal().getTime() > this.estbib.DataFimMes(parametro.getDtInicial()).getTime())) {
				throw new Exception("Período inválido.");
			}

		} else {
			throw new Exception("Período inválido.");
		}

		// When K200 generation for CT-e is enabled, the K200 count date becomes mandatory.
		if (isGerarK200CTE && parametro.getDatK200Cte() == null) {
			throw new Exception("O parâmetro GERAK200CTE está ligado, então a \"Data da Contagem p/ K200\" deve ser informada.");
		}

		//Se for baseado no maior custo, devem ser informados os 2 custos
		if (parametro.getMnuCustoInventario() == USAR_MAIOR_CUSTO) {
			if (parametro.getCmbCustoA() < 0) {
				throw new Exception("Informe o primeiro custo a ser comparado.");				
			}
			if (parametro.getCmbCustoB() < 0) {
				throw new Exception("Informe o segundo custo a ser comparado.");				
			}
			if (parametro.getCmbCustoA() == parametro.getCmbCustoB()) {
				throw new Exception("Informe o segundo custo diferente do primeiro.");				
			}
		}

		//Se for baseado no maior custo, devem ser informados os 2 custos
		if (parametro.getMnuCustoInventarioIR() == USAR_MAIOR_CUSTO) {
			if (parametro.getCmbCustoIRA() < 0) {
				throw new Exception("Informe o primeiro custo a ser comparado.");				
			}
			if (parametro.getCmbCustoIRB()  < 0) {
				throw new Exception("Informe o segundo custo a ser comparado.");				
			}
			if (parametro.getCmbCustoIRA() == parametro.getCmbCustoIRB()) {
				throw new Exception("Informe o segundo custo diferente do primeiro.");				
			}
		}

	}

	/**
	 * The year is computed in the default time zone of the JVM.
	 */
	private int getYearFromTimestamp(Timestamp time){		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time.getTime());
		return cal.get(Calendar.YEAR);		
	}

	private void gerarArquivo(LivUEFDBean parametro, EntityFacade entityFacade) throws Exception {		

		FinderWrapper finderTgfefr = new FinderWrapper("RegistrosEscrituracaoFiscal", "this.CODEMP = ? AND this.TIPO = 0 AND this.GERARREGISTRO = 'S'");
		finderTgfefr.setOrderBy("bloco, registro");
		finderTgfefr.setMaxResults(-1);

		FinderWrapper finderTgfefb = new FinderWrapper("BlocosEscrituracaoFiscal", "this.CODEMP = ? AND this.TIPO = 0 AND this.GERARBLOCO = 'S'");
		finderTgfefb.setOrderBy("bloco");
		finderTgfefb.setMaxResults(-1);

		Collection<?> tgfefrs;
		try {
			finderTgfefr.setFinderArguments(new BigDecimal[]{parametro.getCodEmpresa()});
			tgfefrs = entityFacade.findByDynamicFinderAsVO(finderTgfefr);
		} catch (Exception e) {
			finderTgfefr = new FinderWrapper("RegistrosEscrituracaoFiscal", "this.CODEMP = ? AND this.GERARREGISTRO = 'S'");			
			finderTgfefr.setOrderBy("this.BLOCO, this.REGISTRO");
			finderTgfefr.setMaxResults(-1);			

			finderTgfefr.setFinderArguments(new BigDecimal[] { parametro.getCodEmpresa() });
			tgfefrs = entityFacade.findByDynamicFinderAsVO(finderTgfefr);
		}

		Collection<?> tgfefbs;
		try {
			finderTgfefb.setFinderArguments(new BigDecimal[]{parametro.getCodEmpresa()});
			tgfefbs = entityFacade.findByDynamicFinderAsVO(finderTgfefb);
		} catch (Exception e) {
			finderTgfefb = new FinderWrapper("BlocosEscrituracaoFiscal", "this.CODEMP = ? AND this.GERARBLOCO = 'S'");
			finderTgfefb.setOrderBy("this.BLOCO");
			finderTgfefb.setMaxResults(-1);

			finderTgfefb.setFinderArguments(new BigDecimal[]{parametro.getCodEmpresa()});
			tgfefbs = entityFacade.findByDynamicFinderAsVO(finderTgfefb);
		}

		// Entries are keyed by BLOCO and REGISTRO. If two rows share a key, the later row
		// overwrites the earlier one. Cancellation is checked for each row.
		for (Object obj : tgfefbs) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO vo = (DynamicVO) obj;
			memTGFEFB.put(vo.asString("BLOCO"), vo);
		}

		for(Object obj: tgfefrs) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO vo = (DynamicVO) obj;
			memTGFEFR.put(vo.asString("REGISTRO"), vo);
		}

		// Generation needs at least one block and one register enabled for the company. The maps
		// are filled before this check.
		if (tgfefbs.isEmpty() || (tgfefrs.isEmpty())) {
			throw new Exception("N\u00e3o existem Blocos e/ou Registros configurados para a empresa: " + parametro.getCodEmpresa());
		}

		configurar(parametro);		

		// C495 cannot be enabled for output together with C420, C460 or C470 output, because those
		// registers are not generated when C495 is marked.
		if (registroMarcado("C495", "S") && (registroMarcado("C420", "S")
				|| registroMarcado("C460", "S") || registroMarcado("C470", "S"))) {
			throw new Exception("Aten\u00e7\u00e3o: os registros C420, C460 e C470 n\u00e3o s\u00e3o gerados quando o C495 est\u00e1 marcado.");
		}

		atualizarSuvinil(this.queRegC170NovoMundoSql);
		if (dmSuvinil.Tem()) {
			atualizarMPSuvinil(parametro);
		}

		gerarBlocos(parametro.getUserId(), parametro);

	}


	/**
	 * The ICMS convention comes from the year of the end date. A year up to 2002 gives ci31_99,
	 * 2003 gives ci69_02, and 2004 or later gives ci76_03.
	 */
	private void configurar(LivUEFDBean parametro) throws Exception
	{
		int ano = getYearFromTimestamp(parametro.getDtFinal());

		if (ano < 2003) {
			convenioICMS = ConvenioICMSEnum.ci31_99;
		} else if (ano < 2004) {
			convenioICMS = ConvenioICMSEnum.ci69_02;
		} else {
			convenioICMS = ConvenioICMSEnum.ci76_03;
		}

		// Each query is reset to its default SQL before filters are applied. Without the reset, a
		// second run on the same instance would append the default SQL and filters again.
		this.queRegC100Tmp.resetSqlBuf();
		this.queRegC100Tmp.appendSql(this.DefaultRegC100Tmp);

		this.queRegC100TmpCompl.resetSqlBuf();
		this.queRegC100TmpCompl.appendSql(this.DefaultRegC100TmpCompl);

		this.queRegC100.resetSqlBuf();
		this.queRegC100.appendSql(this.DefaultRegC100);

		this.queRegC350.resetSqlBuf();
		this.queRegC350.appendSql(this.DefaultRegC350);

		this.queRegC400.resetSqlBuf();
		this.queRegC400.appendSql(this.DefaultRegC400);

		this.queRegC500.resetSqlBuf();
		this.queRegC500.appendSql(this.DefaultRegC500);

		this.queRegD100.resetSqlBuf();
		this.queRegD100.appendSql(this.DefaultRegD100);

		this.queRegD500.resetSqlBuf();
		this.queRegD500.appendSql(this.DefaultRegD500);

		this.queRegE510.resetSqlBuf();
		this.queRegE510.appendSql(this.DefaultRegE510);

		// filtro por UF nas consultas
		this.atualizarEntSaiUF("LIV", this.queRegC100Tmp, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC350, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC400, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC500, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegD100, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegD500, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegE111TAA, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegE510, parametro);
		this.atualizarEntSaiUF("LIV", this.queReg1100, parametro);
		this.atualizarEntSaiUF("LIV", this.queRegC100, parametro);

		if (parametro.isUseJBSoft()) {
			queRegC370.removeSQLComment("JBSOFT");
		}

		String codEmp = parametro.getCodEmpresa().toString();

		//EMP EFD NOVO MUNDO
		this.booEMPEFDNOVOMUNDO = this.strEMPEFDNOVOMUNDO.indexOf("," + codEmp + ",") >= 0;

		this.fbooGerar0220 = this.registroMarcado("0220", "");
		this.fbooRegistroMarcado1400 = this.registroMarcado("1400", "");

		if (this.registroMarcado("H005", "") || this.registroMarcado("H010", "")) {

			// A missing inventory date, or one at epoch zero, leaves the H010 query unconfigured.
			if (parametro.getDatInventario() != null && parametro.getDatInventario().getTime() != 0) {

				// A null inventory sequence is treated as 0.
				int seqInventario = BigDecimalUtil.getValueOrZero(parametro.getSequenciaInventario()).intValue();
				this.dmLIV.colocarSequenciaInventarioNaQuery(this.queRegH010, seqInventario);

				// The INC_EST_TERCEIRO block is either uncommented or removed, so the query never
				// keeps it in its commented form.
				if (parametro.isIncMovEstTerceiroH010()) {
					this.queRegH010.removeSQLComment("INC_EST_TERCEIRO");
				} else {
					this.queRegH010.removeSQLBlock("INC_EST_TERCEIRO");
				}
			}
		}
	}

	/**
	 * "TODAS", compared without regard to case, leaves the UF_TODAS block commented out. Any other
	 * value uncomments that block and binds the UF parameter.
	 */
	private void atualizarEntSaiUF(String Apelido, NativeSql queryAux, LivUEFDBean parametro) {

		if (!"TODAS".equalsIgnoreCase(parametro.getUf())) {
			queryAux.removeSQLComment("UF_TODAS");
			queryAux.setNamedParameter("UF", parametro.getUf());
		}
	}

	/**
	 * An empty tipo only tests whether the register is enabled. "E" also requires GERARENTRADA =
	 * 'S' and "S" requires GERARSAIDA = 'S'. Any other tipo returns false.
	 */
	private boolean registroMarcado(String registro, String tipo) {

		boolean result = this.memTGFEFR.containsKey(registro);
		if (result && !tipo.isEmpty()) {
			DynamicVO vo = this.memTGFEFR.get(registro);
			result = (tipo.equals("E") && vo.asString("GERARENTRADA").equals("S")) || (tipo.equals("S") && vo.asString("GERARSAIDA").equals("S"));
		}

		return result;
	}

	/**
	 * Exactly one of the two Suvinil blocks is uncommented, and TEMSUVI is bound as 'S' or 'N' to
	 * match.
	 */
	private void atualizarSuvinil(NativeSql queAux) {
		if (dmSuvinil.Tem()) {
			queAux.setNamedParameter("TEMSUVI", "S");
			queAux.removeSQLComment("$TEM_SUVINIL$");
		} else {
			queAux.setNamedParameter("TEMSUVI", "N");
			queAux.removeSQLComment("$NAO_TEM_SUVINIL$");
		}
	}

	//Corrigindo dados nos itens
	private void atualizarMPSuvinil(LivUEFDBean parametro) throws Exception {

		NativeSql queAjusteSuvinil = PersistenceHelper.createNativeSQL(this.jdbc, LoaderSuperSintegraSql.class, "queAjusteSuvinil.sql");
		NativeSql queMPSuvinil = PersistenceHelper.createNativeSQL(this.jdbc, LoaderSuperSintegraSql.class, "queMPSuvinil.sql");
		// Statements are reused because this query runs once for every adjustment row.
		queMPSuvinil.setReuseStatements(true);

		ResultSetDecorator rsAjusteSuvinil = null;
		ResultSetDecorator rsMpSuvinil = null;

		try {

			queAjusteSuvinil.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queAjusteSuvinil.setNamedParameter("DTINI", parametro.getDtInicial());
			queAjusteSuvinil.setNamedParameter("DTFIM", parametro.getDtFinal());

			rsAjusteSuvinil = new ResultSetDecorator(queAjusteSuvinil.executeQuery());

			while (rsAjusteSuvinil.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				queMPSuvinil.setNamedParameter("NUNOTA", rsAjusteSuvinil.getBigDecimal("NUNOTA"));
				queMPSuvinil.setNamedParameter("SEQUENCIA", rsAjusteSuvinil.getBigDecimal("SEQUENCIA"));

				rsMpSuvinil = new ResultSetDecorator(queMPSuvinil.executeQuery());

				while (rsMpSuvinil.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();

					// The item is located by the NUNOTA and SEQUENCIA of the outer row, not of the
					// inner row.
					PersistentLocalEntity itemNotaEntity = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rsAjusteSuvinil.getBigDecimal("NUNOTA"), rsAjusteSuvinil.getBigDecimal("SEQUENCIA")});
					ItemNotaVO itemNota = (ItemNotaVO) ((DynamicVO) itemNotaEntity.getValueObject()).wrapInterface(ItemNotaVO.class);

					itemNota.setCODCFO(rsMpSuvinil.getBigDecimal("CODCFO"));
					itemNota.setCODTRIB(rsMpSuvinil.getBigDecimal("CODTRIB"));
					itemNota.setBASEICMS(rsMpSuvinil.getBigDecimal("BASEICMS"));
					itemNota.setVLRICMS(rsMpSuvinil.getBigDecimal("VLRICMS"));
					itemNota.setALIQICMS(rsMpSuvinil.getBigDecimal("ALIQICMS"));
					itemNota.setBASESUBSTIT(rsMpSuvinil.getBigDecimal("BASESUBSTIT"));
					itemNota.setVLRSUBST(rsMpSuvinil.getBigDecimal("VLRSUBST"));
					itemNota.setBASEIPI(rsMpSuvinil.getBigDecimal("BASEIPI"));
					itemNota.setVLRIPI(rsMpSuvinil.getBigDecimal("VLRIPI"));
					itemNota.setALIQIPI(rsMpSuvinil.getBigDecimal("ALIQIPI"));
					itemNota.setVLRDESC(rsMpSuvinil.getBigDecimal("VLRDESC"));

					itemNotaEntity.setValueObject(itemNota);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsMpSuvinil);
			JdbcUtils.closeResultSet(rsAjusteSuvinil);
		}
	}

    /**
     * Blocks C through 1 are generated before block 0, and block 9 comes last. Block 0 is written
     * to the file first, but it is built after the K block has filled cliMP0210 through guardarMP
     * and registered items through guardarProduto. Block 9 runs only after every block has added
     * its counts to queMReg9900List.
     */
    private void gerarBlocos(BigDecimal userId, LivUEFDBean parametro) throws Exception {
        BufferedWriter arqTXT = null;
        try {
            // valida ECF
            List<String> ecfErros = dmLIV.validarECF(parametro.getCodEmpresa(), parametro.getDtInicial(), parametro.getDtFinal());

            // Every validation message is written to the error file before the run stops, so no
            // output file is opened for an invalid ECF.
            if (!ecfErros.isEmpty()) {
                for (String msg : ecfErros) {
                    gravarErro(parametro, BigDecimal.ZERO, BigDecimal.ZERO, "", "", msg);
                }
                throw new Exception("Erro na validação do ECF. Verifique o arquivo de erro.");
            }

            arqTXT = this.rewrite(parametro.getFile());

            // queMReg9900List is an instance field, so entries left from an earlier run are
            // removed before any block adds its counts.
            this.queMReg9900List.clear();

            // Registro 0000
            this.abreReg0000(parametro);

            if (this.fbooRegistroMarcado1400) {
                this.montaMapCodigoItemIPM(this.rs_queReg0000.getBigDecimal("CODUF"));
            }

            this.queTSIIUFSql.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            this.rs_queTSIIUF = new ResultSetDecorator(this.queTSIIUFSql.executeQuery(), "queTSIIUFSql");

            this.listInscEstUF = this.dmEFD.abreUF(parametro.getCodEmpresa());

            try {
                this.queMRegC176Salvo.clear();
                try {
                    this.intContTemp = 0;
                    this.abreClientDataSets();

                    // Gerar os clientDataSet primarios, primeira passagem
                    this.queMAuxICMSST.clear();

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco C...");
                    this.geraBlocoC(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco D...");
                    this.geraBlocoD(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco E...");
                    this.geraBlocoE(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco G...");
                    this.geraBlocoG(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco H...");
                    this.geraBlocoH(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco K...");
                    this.geraBlocoK(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 1...");
                    this.geraBloco1(parametro);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
                    this.geraBloco0(parametro);

                    // The 9900 entries are added block by block in generation order, not in file
                    // order, so they are sorted before block 9 is built from them.
                    Collections.sort(this.queMReg9900List);

                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
                    this.geraBloco9(parametro);

                    this.queMReg9900List.clear();

					/* Gerar o arquivo .txt com os dados dos ClientDataSets. */
                    BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");

                    // Block 0 lines go first, then the lines of the other blocks, so the file
                    // keeps its block order even though block 0 was generated late.
                    for (String cliBloco0REGISTRO : this.cliBloco0) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        this.writeln(arqTXT, cliBloco0REGISTRO);
                    }

                    if (parametro.isPopUsarTemp()) {
                        this.arqTemp.flush();
                        BufferedReader read = this.reset(parametro.getFileTemp());
                        try {
                            while (read.ready()) {
                                BackgroundProcess.getInstance().isCanceledProcess();
                                String strAux = read.readLine();
                                this.writeln(arqTXT, strAux);
                            }
                        } finally {
                            read.close();
                            parametro.getFileTemp().delete();
                        }
                    } else {
                        for (String cliEFDREGISTRO : this.cliEFD) {
                            BackgroundProcess.getInstance().isCanceledProcess();
                            this.writeln(arqTXT, cliEFDREGISTRO);
                        }
                    }
                } finally {
                    this.fechaClientDataSets();
                }
            } finally {
                JdbcUtils.closeResultSet(this.rs_queTSIIUF);
            }
        } finally {
            if (arqTXT != null) {
                arqTXT.flush();
                arqTXT.close();
            }
            // rs_queReg0000 is opened by abreReg0000 and read by the block generators, so it stays
            // open until every block is written.
            JdbcUtils.closeResultSet(this.rs_queReg0000);
        }
    }

    private void geraBlocoK(LivUEFDBean parametro) throws Exception {
        // Below layout version 9, no K line and no K entry in 9900 is produced.
        if (parametro.getVersaoArquivo() < 9) {
            return;
        }

        // The counters are fields that keep their values between runs, and geraRegistroK230/K250
        // add to qtdRegK235/K255 with +=, so they are set to zero first.
        this.qtdRegK001 = this.qtdRegK100 = this.qtdRegK200 = this.qtdRegK230 =
                this.qtdRegK235 = this.qtdRegK250 = this.qtdRegK255 = this.qtdRegK990 = 0;

        if (this.blocoMarcado("K")) {
            // Carrega os registros K200
            if (this.registroMarcado("K200", "")) {
                // K200 rows are loaded before K001 is written, because the K001 data indicator
                // checks whether queMRegK200 is empty.
                try {
                    this.rs_queRegK200 = this.abreRegK200(parametro);
                    this.gravaRegistroK200(parametro);
                } finally {
                    JdbcUtils.closeResultSet(this.rs_queRegK200);
                }
            }

            // Gerar K001
            this.geraRegistroK001(parametro);

            // Gerar K100
            this.geraRegistroK100(parametro);
            // Gerar Registro K200
            if (this.registroMarcado("K200", "")) {
                qtdRegK200 = this.geraRegistroComum(parametro, "K200", this.queMRegK200);
                this.queMRegK200.clear();
            }

            // Gerar Registros K230 e K250, com seus K235 e K255.
            if ("S".equals(this.rs_queReg0000.getString("TRABCOMIPI"))) {
                this.gravaRegistroK230K250(parametro); // Registros K230 e K250

                qtdRegK230 = this.geraRegistroK230(parametro);

                qtdRegK250 = this.geraRegistroK250(parametro);

            }
            // Gerar Registro K990
            if (this.registroMarcado("K990", "")) {
                qtdRegK990 = 1;
            }

            // K001 is not in this list because geraRegistroK001 already adds its own 9900 entry.
            this.gravaRegistro9900("K100", qtdRegK100);
            this.gravaRegistro9900("K200", qtdRegK200);
            this.gravaRegistro9900("K230", qtdRegK230);
            this.gravaRegistro9900("K235", qtdRegK235);
            this.gravaRegistro9900("K250", qtdRegK250);
            this.gravaRegistro9900("K255", qtdRegK255);


            // The K990 total counts every K line, including K990. For example, with 1 K001, 1
            // K100, 5 K200, 2 K230, 4 K235 and 1 K990, the total is 14.
            qtdRegBlocoK = qtdRegK001 + qtdRegK100 + qtdRegK200 + qtdRegK230 + qtdRegK235 + qtdRegK250 + qtdRegK255 + qtdRegK990;

            this.geraTotalizador(parametro, "K990", qtdRegBlocoK);
            this.gravaRegistro9900("K990", qtdRegK990);
        } else {
            // Bloco K não marcado: K001 com indicador "1" (sem dados).
            insereLinhaEFD(parametro, "|K001|1|");
            qtdRegK001 = 1;
            this.gravaRegistro9900("K001", qtdRegK001);
            // K990 é obrigatório.
            qtdRegK990 = 1;
            qtdRegBlocoK = qtdRegK001 + qtdRegK990;
            insereLinhaEFD(parametro, "|K990|" + qtdRegBlocoK + '|');
            this.gravaRegistro9900("K990", qtdRegK990);
        }
    }

    // Registro K250 e seus K255 - produção por terceiros
    private int geraRegistroK250(LivUEFDBean parametro) throws Exception {
        // Only K250 lines are counted in the return value. Each K255 child is added to the
        // qtdRegK255 field instead.
        int result = 0;

        for (QueMRegK250Bean k250 : this.queMRegK250.values()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            this.insereLinhaTXT(parametro, k250, k250.getReg());

            result++;

            // The key dtProd:codItem must match chaveLigacaoK250 in gravaRegistroK255. It uses the
            // unpadded item code, unlike the K250 map key.
            qtdRegK255 += this.geraRegistroComum(parametro, "K255", this.queMRegK255.get(k250.getDtProd() + ":" + k250.getCodItem()));
        }

        return result;
    }

    // Registro K230 e seus K235
    private int geraRegistroK230(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegK230Bean k230 : this.queMRegK230.values()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            this.insereLinhaTXT(parametro, k230, k230.getReg());

            result++;

            // The key codDocOp:codItem must match chaveLigacaoK230 in gravaRegistroK235.
            qtdRegK235 += this.geraRegistroComum(parametro, "K235", this.queMRegK235.get(k230.getCodDocOp() + ":" + k230.getCodItem()));
        }

        return result;
    }

    /**
     * All four maps are cleared first, so an unmarked register or an empty query leaves no rows
     * from an earlier run. The query runs only when both K230 and K250 are marked. Each row goes
     * to K250 when INDTERC is "S" and to K230 otherwise.
     */
    private void gravaRegistroK230K250(LivUEFDBean parametro) throws Exception {
        this.queMRegK230.clear();
        this.queMRegK250.clear();
        this.queMRegK235.clear();
        this.queMRegK255.clear();

        if (this.registroMarcado("K230", "") && this.registroMarcado("K250", "")) {
            this.queRegK230K250.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            this.queRegK230K250.setNamedParameter("DTINI", parametro.getDtInicial());
            this.queRegK230K250.setNamedParameter("DTFIM", parametro.getDtFinal());

            try {
                this.rs_queRegK230K250 = new ResultSetDecorator(this.queRegK230K250.executeQuery(), "queRegK230K250");
                while (this.rs_queRegK230K250.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    if ("S".equals(this.rs_queRegK230K250.getString("INDTERC"))) {
                        this.gravaRegistroK250();
                    } else {
                        this.gravaRegistroK230();
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(this.rs_queRegK230K250);
            }
        }
    }

    private void gravaRegistroK230() throws Exception {
        if (!this.registroMarcado("K230", "")) {
            return;
        }

        String dtMov = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
        String codItem = this.getCodigoProduto("", this.rs_queRegK230K250.getLong("CODPROD"));

        // Rows with the same NUNOTA, movement date and item are merged into one K230, and QTDNEG
        // is added to QtdEnc.
        String chave = this.rs_queRegK230K250.getString("NUNOTA") + ":" + dtMov + ":" + StringUtils.stringZero(codItem, 10);

        QueMRegK230Bean k230 = this.queMRegK230.get(chave);

        if (k230 == null) {
            k230 = new QueMRegK230Bean();
            k230.setReg("K230");
            k230.setCodDocOp(this.rs_queRegK230K250.getString("NUNOTA"));
            // The start and end dates of the operation are both the movement date of the row that
            // created the entry.
            k230.setDtIniOp(dtMov);
            k230.setDtFimOp(dtMov);
            k230.setCodItem(codItem);

            this.guardarProduto(this.rs_queRegK230K250.getLong("CODPROD"), k230.getCodItem(), "", "", 0);

            k230.setQtdEnc(BigDecimal.ZERO);

            this.queMRegK230.put(chave, k230);
        }

        k230.setQtdEnc(k230.getQtdEnc().add(this.rs_queRegK230K250.getBigDecimal("QTDNEG")));

        // rs_queMps is a single field that is reused for every production row, so it is closed
        // after each row's components are read.
        try {
            this.selecionarMps(this.rs_queRegK230K250.getBigDecimal("NUNOTA"), this.rs_queRegK230K250.getInt("SEQUENCIA"));

            this.gravaRegistroK235(k230);
        } finally {
            JdbcUtils.closeResultSet(this.rs_queMps);
        }
    }

    private void gravaRegistroK235(QueMRegK230Bean k230) throws Exception {
        if (!this.registroMarcado("K235", "")) {
            return;
        }

        while (this.rs_queMps.next()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            // Components whose QTDNEG rounds to zero at 3 decimals are skipped. For example,
            // 0.0004 becomes 0.000.
            if (BigDecimalUtil.getRounded(this.rs_queMps.getBigDecimal("QTDNEG"), 3).compareTo(BigDecimal.ZERO) > 0) {
                String chaveLigacaoK230 = k230.getCodDocOp() + ":" + k230.getCodItem();
                Map<String, QueMRegK235Bean> lisRegK235 = this.queMRegK235.get(chaveLigacaoK230);

                if (lisRegK235 == null) {
                    lisRegK235 = new TreeMap<>();
                    this.queMRegK235.put(chaveLigacaoK230, lisRegK235);
                }

                // The exit date comes from the parent production row, not from the component row.
                String dtSaida = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
                String codItem = this.getCodigoProduto("", this.rs_queMps.getLong("CODPROD"));
                String chaveK235 = chaveLigacaoK230 + ":" + dtSaida + ":" + StringUtils.stringZero(codItem, 10);
                QueMRegK235Bean k235 = lisRegK235.get(chaveK235);

                if (k235 == null) {
                    k235 = new QueMRegK235Bean();

                    k235.setReg("K235");
                    k235.setDtSaida(dtSaida);
                    k235.setCodItem(codItem);

                    this.guardarProduto(this.rs_queMps.getLong("CODPROD"), k235.getCodItem(), "", "", 0);

                    // guardarMP runs only when the K235 entry is first created. Later rows with
                    // the same key only add to the quantity.
                    this.guardarMP(this.rs_queRegK230K250.getLong("CODPROD"), this.rs_queMps.getLong("CODPROD"), k235.getCodItem(), this.rs_queMps.getBigDecimal("QTDFORMULA"), this.rs_queMps.getBigDecimal("QTDNEG"), this.rs_queRegK230K250.getBigDecimal("QTDNEG"));

                    k235.setQtd(BigDecimal.ZERO);
                    k235.setCodInsSubst("");
                    k235.setCodDocOpK230(k230.getCodDocOp());
                    k235.setCodItemK230(k230.getCodItem());

                    lisRegK235.put(chaveK235, k235);
                }

                k235.setQtd(k235.getQtd().add(this.rs_queMps.getBigDecimal("QTDNEG")));
            }
        }
    }

    private void gravaRegistroK250() throws Exception {
        if (!this.registroMarcado("K250", "")) {
            return;
        }

        String dtProd = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
        String codItem = this.getCodigoProduto("", this.rs_queRegK230K250.getLong("CODPROD"));

        // K250 entries are merged per date and item across all notas, so quantities from different
        // NUNOTA values on the same day are added together.
        String chave = dtProd + ":" + StringUtils.stringZero(codItem, 10);

        QueMRegK250Bean k250 = this.queMRegK250.get(chave);

        if (k250 == null) {
            k250 = new QueMRegK250Bean();
            k250.setReg("K250");
            k250.setDtProd(dtProd);
            k250.setCodItem(codItem);

            this.guardarProduto(this.rs_queRegK230K250.getLong("CODPROD"), k250.getCodItem(), "", "", 0);

            this.queMRegK250.put(chave, k250);

            k250.setQtd(BigDecimal.ZERO);
        }

        k250.setQtd(k250.getQtd().add(this.rs_queRegK230K250.getBigDecimal("QTDNEG")));

        try {
            this.selecionarMps(this.rs_queRegK230K250.getBigDecimal("NUNOTA"), this.rs_queRegK230K250.getInt("SEQUENCIA"));

            this.gravaRegistroK255(k250);
        } finally {
            JdbcUtils.closeResultSet(this.rs_queMps);
        }
    }

    private void gravaRegistroK255(QueMRegK250Bean k250) throws Exception {
        if (!this.registroMarcado("K255", "")) {
            return;
        }

        while (this.rs_queMps.next()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            if (BigDecimalUtil.getRounded(this.rs_queMps.getBigDecimal("QTDNEG"), 3).compareTo(BigDecimal.ZERO) > 0) {
                String chaveLigacaoK250 = k250.getDtProd() + ":" + k250.getCodItem();
                Map<String, QueMRegK255Bean> lisRegK255 = this.queMRegK255.get(chaveLigacaoK250);

                if (lisRegK255 == null) {
                    lisRegK255 = new TreeMap<>();
                    this.queMRegK255.put(chaveLigacaoK250, lisRegK255);
                }

                String dtCons = StringUtils.formatTimestamp(this.rs_queRegK230K250.getTimestamp("DTMOV"), "ddMMyyyy");
                String codItem = this.getCodigoProduto("", this.rs_queMps.getLong("CODPROD"));
                String chaveK255 = chaveLigacaoK250 + ":" + dtCons + ":" + StringUtils.stringZero(codItem, 10);
                QueMRegK255Bean k255 = lisRegK255.get(chaveK255);

                if (k255 == null) {
                    k255 = new QueMRegK255Bean();

                    k255.setReg("K255");
                    k255.setDtCons(dtCons);
                    k255.setCodItem(codItem);

                    this.guardarProduto(this.rs_queMps.getLong("CODPROD"), k255.getCodItem(), "", "", 0);

                    // As in K235, guardarMP is called only for the first row of each K255 key.
                    this.guardarMP(this.rs_queRegK230K250.getLong("CODPROD"), this.rs_queMps.getLong("CODPROD"), k255.getCodItem(), this.rs_queMps.getBigDecimal("QTDFORMULA"), this.rs_queMps.getBigDecimal("QTDNEG"), this.rs_queRegK230K250.getBigDecimal("QTDNEG"));

                    k255.setCodInsSubst("");
                    k255.setQtd(BigDecimal.ZERO);

                    lisRegK255.put(chaveK255, k255);
                }

                k255.setQtd(k255.getQtd().add(this.rs_queMps.getBigDecimal("QTDNEG")));
            }
        }
    }

    private void guardarMP(long codProd, long codMp, String produtoNFE, BigDecimal qtdComponente, BigDecimal qtdUtilizada, BigDecimal qtdProduzida) {
        BigDecimal qtdComponenteUtil = BigDecimal.ZERO;

        // codProd é utilizado para guardar o código do produto.
        // codMp é utilizado para guardar o código da matéria prima do produto.

        if (qtdUtilizada.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        // When the formula quantity is zero, the quantity used takes its place.
        if (qtdComponente.compareTo(BigDecimal.ZERO) == 0) {
            qtdComponenteUtil = qtdUtilizada;
        } else {
            qtdComponenteUtil = qtdComponente;
        }

        // Entries are merged by product and item code. codMp is stored only from the first call
        // for each key.
        String key = Long.toString(codProd) + " - " + produtoNFE;

        if (!this.cliMP0210.containsKey(key)) {
            CliMP0210Bean mp0210 = new CliMP0210Bean();
            mp0210.setCodProd(codProd);
            mp0210.setCodMP(codMp);
            mp0210.setProdutoNfe(produtoNFE);
            mp0210.setQtdComp(qtdComponenteUtil);
            mp0210.setQtdGasta(qtdUtilizada);
            mp0210.setQtdProd(qtdProduzida);

            this.cliMP0210.put(key, mp0210);
        } else {
            // The three quantities are added up. For example, a first call (formula 0, used 2,
            // produced 10) stores 2/2/10. A second call (1.5, 3, 10) brings the entry to 3.5/5/20.
            CliMP0210Bean mp0210 = this.cliMP0210.get(key);

            mp0210.setQtdComp(mp0210.getQtdComp().add(qtdComponenteUtil));
            mp0210.setQtdGasta(mp0210.getQtdGasta().add(qtdUtilizada));
            mp0210.setQtdProd(mp0210.getQtdProd().add(qtdProduzida));
        }
    }

    /**
     * The result set is left open in rs_queMps, and the caller must close it.
     */
    private void selecionarMps(BigDecimal nuNota, int sequencia) throws Exception {
        this.queMps.setNamedParameter("NUNOTA", nuNota);
        this.queMps.setNamedParameter("SEQORIG", sequencia);
        this.rs_queMps = new ResultSetDecorator(this.queMps.executeQuery(), "queMps");
    }

    // Registro K100 - Período de Apuração do ICMS/IPI
    private void geraRegistroK100(LivUEFDBean parametro) throws Exception {
        if (this.registroMarcado("K100", "")) {
            // Both dates of the period are written as ddMMyyyy.
            String linha = "|K100|" + StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy") + "|" + StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy") + "|";
            insereLinhaEFD(parametro, linha);
            qtdRegK100 = 1;
        }
    }

    // Registro K001 - Abertura do Bloco K
    private void geraRegistroK001(LivUEFDBean parametro) throws Exception {
        if (this.registroMarcado("K001", "")) {
            String indDad = "";
            // && binds tighter than ||, so the indicator is "0" when K100 is marked, or when K200
            // is marked and rows were loaded.
            if (this.registroMarcado("K100", "") || this.registroMarcado("K200", "") && !this.queMRegK200.isEmpty()) {
                indDad = "0";
            } else {
                indDad = "1"; // Sem Dados
            }
            String linha = "|K001|" + indDad + "|";
            insereLinhaEFD(parametro,linha);
            qtdRegK001 = 1;
            this.gravaRegistro9900("K001", qtdRegK001);
        }
    }

	private void gravaRegistroK200(LivUEFDBean parametro) throws Exception {
		this.queMRegK200.clear();

		while (this.rs_queRegK200.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// zero stock is always skipped; negative stock only when negatives are not to be shown
			if (this.rs_queRegK200.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) <= 0
					&& (!parametro.isApresentaNegativosK200()
							|| this.rs_queRegK200.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) >= 0)) {
				continue;
			}

			QueMRegK200Bean k200 = new QueMRegK200Bean();
			k200.setReg("K200");
			k200.setDtEst(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
			String codPosse = "";
			// TIPO "P" with CODPARC zero gives indicator "0", "P" with a partner gives "1", and
			// any other TIPO gives "2". Only indicator "0" leaves COD_PART empty and skips
			// registering the partner for block 0.
			if ("P".equals(this.rs_queRegK200.getString("TIPO"))) {
				if (this.rs_queRegK200.getBigDecimal("CODPARC").compareTo(BigDecimal.ZERO) == 0) {
					codPosse = "0";
				} else {
					codPosse = "1";
				}
			} else {
				codPosse = "2";
			}

			k200.setIndEst(codPosse);
			if ("0".equals(codPosse)) {
				k200.setCodPart("");
			} else {
				k200.setCodPart(BasDTSIService.formatCodpart(this.rs_queRegK200.getBigDecimal("CODPARC")));
				this.guardarParceiro(this.rs_queRegK200.getBigDecimal("CODPARC"), "K200");
			}

			k200.setCodItem(this.getCodigoProduto("", this.rs_queRegK200.getLong("CODPROD")));
			this.guardarProduto(this.rs_queRegK200.getLong("CODPROD"), k200.getCodItem(), "", "", 0);
			// The quantity is written with three decimal places.
			k200.setQtd(PersistenceHelper.formatBigDecimal(this.rs_queRegK200.getBigDecimal("QTDEST"), 3));
			this.queMRegK200.add(k200);
		}
	}

	private ResultSetDecorator abreRegK200(LivUEFDBean parametro) throws Exception {
		ResultSetDecorator rs_Result = null;
		if (this.isGerarK200CTE) {
			this.queRegK200CTE.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queRegK200CTE.setNamedParameter("DTBASE",
					parametro.getDatK200Cte() == null ? new Timestamp(0L) : parametro.getDatK200Cte());
			rs_Result = new ResultSetDecorator(this.queRegK200CTE.executeQuery(), "queRegK200CTE");
		} else {
			this.queRegK200.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			// DTBASE is derived from the final date: it is shifted by TimeUtils.add and then has
			// its time part cleared.
			this.queRegK200.setNamedParameter("DTBASE",
					new Timestamp(TimeUtils.clearTime(TimeUtils.add(parametro.getDtFinal().getTime(), 1, Calendar.DATE))));
			rs_Result = new ResultSetDecorator(this.queRegK200.executeQuery(), "queRegK200");
		}

		return rs_Result;
	}

	private BufferedWriter rewrite(File file) throws IOException {
		// FileWriter truncates an existing file and uses the platform default charset.
		return new BufferedWriter(new FileWriter(file));
	}

	private void abreReg0000(LivUEFDBean parametro) throws Exception {
		this.queReg0000.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		this.rs_queReg0000 = new ResultSetDecorator(this.queReg0000.executeQuery(), "queReg0000");
		// This moves the cursor onto the first row so later reads can take columns directly. The
		// boolean result is not checked.
		this.rs_queReg0000.next();
	}

	private void abreClientDataSets() {
		// Every run gets fresh collections. The TreeSet and TreeMap instances keep keys sorted,
		// which fixes the output order. The HashMap instances give no order.
		this.cliEFD = new ArrayList<>();
		this.cliBloco0 = new ArrayList<>();
		this.cliParc0150 = new TreeSet<>();
		this.cliProd0200 = new ArrayList<>();
		this.cliBem0300 = new ArrayList<>();
		this.cliTOP0400 = new ArrayList<>();
		this.cliInf0450 = new ArrayList<>();
		this.cliObs0460 = new ArrayList<>();
		this.cliContas0500 = new ArrayList<>();
		this.cliCCusto0600 = new ArrayList<>();
		this.cliMRegC490 = new HashMap<>();
		this.cliMRegC490List = new TreeMap<>();
		this.cliMRegC495 = new HashMap<>();
		this.cliMRegC190 = new TreeMap<>();
		this.cliMReg1400 = new TreeMap<>();
		this.cliVol0190 = new TreeMap<>();
		this.cliVol0220 = new TreeMap<>();
		this.cliVol0220Prod = new HashMap<>();
		this.listNumeroItensUsadosC170 = new ArrayList<>();
		this.mapReg531List = new TreeMap<>();
		this.mapRegH005List = new TreeMap<>();
		this.mapRegH010List = new TreeMap<>();
		this.mapRegH020List = new TreeMap<>();
	}

	private void geraBloco9(LivUEFDBean parametro) throws Exception {
		if (!blocoMarcado("9")) {
			return;
		}

		this.qtdReg9001 = 0;
		this.qtdReg9900 = 0;
		this.qtdReg9990 = 0;
		this.qtdReg9999 = 0;
		this.geraRegistro9001(parametro);
		if (this.registroMarcado("9990", "")) {
			this.qtdReg9990 = 1;
		}

		// The 9990 and 9999 counts are queued as 9900 entries before geraRegistro9900 writes the
		// queue, so both appear in it. Entries queued after that call would not be written.
		this.gravaRegistro9900("9990", this.qtdReg9990);
		if (this.registroMarcado("9999", "")) {
			this.qtdReg9999 = 1;
		}

		this.gravaRegistro9900("9999", this.qtdReg9999);
		this.qtdReg9900 = this.geraRegistro9900(parametro);
		if (this.registroMarcado("9900", "")) {
			// The 9900 line for 9900 counts itself. For example, 12 written entries plus this line
			// gives a quantity of 13.
			++this.qtdReg9900;
			this.insereLinhaEFD(parametro, "|9900|9900|" + this.qtdReg9900 + "|");
		}

		// The 9990 total covers block 9 only, including the 9990 and 9999 lines themselves. The
		// 9999 total below adds every block's count. Each block count must already be set by its
		// own block generator before this runs.
		this.qtdRegBloco9 = this.qtdReg9001 + this.qtdReg9900 + this.qtdReg9990 + this.qtdReg9999;
		this.geraTotalizador(parametro, "9990", this.qtdRegBloco9);
		int qtdTotReg = this.qtdRegBloco0 + this.qtdRegBlocoC + this.qtdRegBlocoD + this.qtdRegBlocoE
				+ this.qtdRegBlocoG + this.qtdRegBlocoH + this.qtdRegBlocoK + this.qtdRegBloco1 + this.qtdRegBloco9;
		this.geraTotalizador(parametro, "9999", qtdTotReg);
	}

	private int geraRegistro9900(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMReg9900Bean r9900 : this.queMReg9900List) {
			// Checked on each entry so that a cancelled background process stops the loop.
			BackgroundProcess.getInstance().isCanceledProcess();
			// Only entries with a non-zero quantity produce a line. The return value is the number
			// of lines written, not the sum of the quantities.
			if (r9900.getQtdRegBlc() != 0) {
				++result;
				this.insereLinhaTXT(parametro, r9900, r9900.getReg());
			}
		}

		return result;
	}

	private void geraRegistro9001(LivUEFDBean parametro) throws Exception {
		if (this.registroMarcado("9001", "")) {
			String ind_dad;
			// Only blocks 0, C and D decide the data indicator. Lines in E, G, H, K or 1 alone
			// still yield "1".
			if (this.qtdRegBloco0 + this.qtdRegBlocoC + this.qtdRegBlocoD > 0) {
				ind_dad = "0";
			} else {
				ind_dad = "1";
			}

			String strLinha = "|9001|" + ind_dad + "|";
			this.insereLinhaEFD(parametro, strLinha);
			this.qtdReg9001 = 1;
			this.gravaRegistro9900("9001", this.qtdReg9001);
		}
	}

	private void geraTotalizador(LivUEFDBean parametro, String tipoRegistro, int qtdLinhas) throws Exception {
		if (!this.registroMarcado(tipoRegistro, "")) {
			return;
		}

		String strLinha = "|" + tipoRegistro + "|" + qtdLinhas + "|";
		// Totalizers whose register starts with '0' go to the block 0 buffer. All others go
		// straight to the EFD output.
		if (tipoRegistro.charAt(0) == '0') {
			this.insereLinhaBloco0(strLinha);
		} else {
			this.insereLinhaEFD(parametro, strLinha);
		}

	}

	private void geraBloco1(LivUEFDBean parametro) throws Exception {
		if (!this.blocoMarcado("1")) {
			return;
		}

		// Each result set is opened only when its register is marked. The finally block below
		// closes all three, even when generation throws.
		if (this.registroMarcado("1100", "")) {
			this.queReg1100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queReg1100.setNamedParameter("DTINI", parametro.getDtInicial());
			this.queReg1100.setNamedParameter("DTFIM", parametro.getDtFinal());
			this.rs_queReg1100 = new ResultSetDecorator(this.queReg1100.executeQuery(), "queReg1100");
		}

		if (this.registroMarcado("1200", "")) {
			this.rs_queReg1200 = this.abreReg1200(parametro);
		}

		if (this.registroMarcado("1600", "")) {
			this.rs_queReg1600 = this.abreReg1600(parametro);
		}

		try {
			// The counters are reset on every call, so the block 1 total reflects only this run.
			this.qtdReg1001 = 0;
			this.qtdReg1010 = 0;
			this.qtdReg1100 = 0;
			this.qtdReg1105 = 0;
			this.qtdReg1110 = 0;
			this.qtdReg1200 = 0;
			this.qtdReg1210 = 0;
			this.qtdReg1400 = 0;
			this.qtdReg1600 = 0;
			this.qtdReg1900 = 0;
			this.qtdReg1910 = 0;
			this.qtdReg1920 = 0;
			this.qtdReg1921 = 0;
			this.qtdReg1922 = 0;
			this.qtdReg1923 = 0;
			this.qtdReg1925 = 0;
			this.qtdReg1926 = 0;
			this.qtdReg1990 = 0;
			// drop 1400 entries without a positive value
			Iterator<Map.Entry<String, cliMReg1400Bean>> iter = this.cliMReg1400.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, cliMReg1400Bean> entry = iter.next();
				cliMReg1400Bean reg1400 = entry.getValue();
				if (BigDecimalUtil.getValueOrZero(reg1400.getValor()).compareTo(BigDecimal.ZERO) <= 0) {
					iter.remove();
				}
			}

			this.geraRegistro1001(parametro);
			this.geraRegistro1010(parametro);
			if (this.registroMarcado("1100", "")) {
				this.gravaRegistro1100(parametro);
				this.gravaRegistro9900("1100", this.qtdReg1100);
				this.gravaRegistro9900("1105", this.qtdReg1105);
				this.gravaRegistro9900("1110", this.qtdReg1110);
			}

			if (this.registroMarcado("1200", "")) {
				this.gravaRegistro1200(parametro);
				this.gravaRegistro9900("1200", this.qtdReg1200);
				this.gravaRegistro9900("1210", this.qtdReg1210);
			}

			// The 1400 entries are cleared after writing, so a later call cannot emit them again.
			if (this.fbooRegistroMarcado1400 && !this.cliMReg1400.isEmpty()) {
				this.qtdReg1400 = this.geraRegistroComum(parametro, "1400", this.cliMReg1400);
				this.gravaRegistro9900("1400", this.qtdReg1400);
				this.cliMReg1400.clear();
			}

			if (this.registroMarcado("1600", "")) {
				this.gravaRegistro1600();
				this.qtdReg1600 = this.geraRegistroQueMReg1600(parametro, "1600", this.queMReg1600);
				this.gravaRegistro9900("1600", this.qtdReg1600);
			}

			this.gravaRegistro1900(parametro);
			// The 1990 line is counted as 1 and is included in its own block total.
			if (this.registroMarcado("1990", "")) {
				this.qtdReg1990 = 1;
			}

			this.qtdRegBloco1 = this.qtdReg1001 + this.qtdReg1010 + this.qtdReg1100 + this.qtdReg1105 + this.qtdReg1110
					+ this.qtdReg1200 + this.qtdReg1210 + this.qtdReg1400 + this.qtdReg1600 + this.qtdReg1900
					+ this.qtdReg1910 + this.qtdReg1920 + this.qtdReg1921 + this.qtdReg1922 + this.qtdReg1923
					+ this.qtdReg1925 + this.qtdReg1926 + this.qtdReg1990;
			this.geraTotalizador(parametro, "1990", this.qtdRegBloco1);
			this.gravaRegistro9900("1990", this.qtdReg1990);
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg1100);
			JdbcUtils.closeResultSet(this.rs_queReg1200);
			JdbcUtils.closeResultSet(this.rs_queReg1600);
		}

	}

	private int geraRegistroQueMReg1600(LivUEFDBean parametro, String string, List<QueMReg1600Bean> queMReg1600)
			throws Exception {
		int result = 0;

		for (QueMReg1600Bean r1600 : queMReg1600) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, r1600, r1600.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegG140(LivUEFDBean parametro, String string,
			Map<String, List<QueMRegG140Bean>> queMRegG140, QueMRegG125Bean g125) throws Exception {
		int result = 0;
		// The key is "codProd:codIndBem:tipoMov" built with String.valueOf, so a null part becomes
		// the text "null". When no key matches, no lines are written and the method returns 0.
		List<QueMRegG140Bean> queMRegG140List = queMRegG140.get(String.valueOf(g125.getCodProd()) + ":"
				+ String.valueOf(g125.getCodIndBem()) + ":" + String.valueOf(g125.getTipoMov()));
		if (queMRegG140List != null) {
			for (QueMRegG140Bean g140 : queMRegG140List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				++result;
				this.insereLinhaTXT(parametro, g140, g140.getReg());
			}
		}

		return result;
	}

	private int geraRegistroQueMRegG130(LivUEFDBean parametro, String string,
			Map<String, List<QueMRegG130Bean>> queMRegG130, QueMRegG125Bean g125) throws Exception {
		int result = 0;
		List<QueMRegG130Bean> queMRegG130List = queMRegG130.get(String.valueOf(g125.getCodProd()) + ":"
				+ String.valueOf(g125.getCodIndBem()) + ":" + String.valueOf(g125.getTipoMov()));
		if (queMRegG130List != null) {
			for (QueMRegG130Bean g130 : queMRegG130List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				++result;
				this.insereLinhaTXT(parametro, g130, g130.getReg());
			}
		}

		return result;
	}

	private int geraRegistroQueMRegG126(LivUEFDBean parametro, String string,
			Map<String, List<QueMRegG126Bean>> queMRegG126, QueMRegG125Bean g125) throws Exception {
		int result = 0;
		List<QueMRegG126Bean> queMRegG126List = queMRegG126.get(String.valueOf(g125.getCodProd()) + ":"
				+ String.valueOf(g125.getCodIndBem()) + ":" + String.valueOf(g125.getTipoMov()));
		if (queMRegG126List != null) {
			for (QueMRegG126Bean g126 : queMRegG126List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				++result;
				this.insereLinhaTXT(parametro, g126, g126.getReg());
			}
		}

		return result;
	}

	private int geraRegistroQueMRegE116(LivUEFDBean parametro, String string, List<QueMRegE116Bean> queMRegE116)
			throws Exception {
		int result = 0;

		for (QueMRegE116Bean e116 : queMRegE116) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e116, e116.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE115(LivUEFDBean parametro, String string, List<QueMRegE115Bean> queMRegE115)
			throws Exception {
		int result = 0;

		for (QueMRegE115Bean e115 : queMRegE115) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e115, e115.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegH010(LivUEFDBean parametro, String string, List<QueMRegH010Bean> queMRegH010)
			throws Exception {
		int result = 0;

		for (QueMRegH010Bean h010 : queMRegH010) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, h010, h010.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE510(LivUEFDBean parametro, String string, List<QueMRegE510Bean> queMRegE510)
			throws Exception {
		int result = 0;

		for (QueMRegE510Bean e510 : queMRegE510) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e510, e510.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE530(LivUEFDBean parametro, String string, List<QueMRegE530Bean> queMRegE530)
			throws Exception {
		int result = 0;

		for (QueMRegE530Bean e530 : queMRegE530) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e530, e530.getReg());
		}

		return result;
	}

	private int geraRegistroQueMRegE530_DFis(LivUEFDBean parametro, String string, List<QueMRegE530Bean> queMRegE530_DFis)
			throws Exception {
		int result = 0;

		for (QueMRegE530Bean e530 : queMRegE530_DFis) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e530, e530.getReg());
			// The E531 count accumulates in a field that is never reset here. The return value
			// counts only E530 lines.
			this.qtdRegE531 += this.geraRegistroQueMRegE531(parametro, "E531", this.mapReg531List.get(e530.getNuNota()));
		}

		return result;
	}

	private int geraRegistroQueMRegE250(LivUEFDBean parametro, String string, List<QueMRegE250Bean> queMRegE250)
			throws Exception {
		int result = 0;

		for (QueMRegE250Bean e250 : queMRegE250) {
			BackgroundProcess.getInstance().isCanceledProcess();
			++result;
			this.insereLinhaTXT(parametro, e250, e250.getReg());
		}

		return result;
	}

	private void geraRegistro1001(LivUEFDBean parametro) throws Exception {
		if (this.registroMarcado("1001", "")) {
			String ind_dad;
			// From file version 7 on, or from version 5 on with 1010 marked, the indicator is
			// always "0" and no result set is probed. Below that, it is "1" only when every marked
			// source (1100, 1200, 1400, 1600) is empty.
			if ((parametro.getVersaoArquivo() < 5 || !this.registroMarcado("1010", ""))
					&& parametro.getVersaoArquivo() < 7) {
				// Each next() call here is reached only when its register is marked, because the
				// short-circuit skips it otherwise. That matters because the matching result set
				// is opened only for marked registers and is null otherwise. Each call moves that
				// cursor forward by one row before the 1100, 1200 and 1600 writers read from it.
				if ((!this.registroMarcado("1100", "") || !this.rs_queReg1100.next())
						&& (!this.registroMarcado("1200", "") || !this.rs_queReg1200.next())
						&& (!this.fbooRegistroMarcado1400 || this.cliMReg1400.isEmpty())
						&& (!this.registroMarcado("1600", "") || !this.rs_queReg1600.next())) {
					ind_dad = "1";
				} else {
					ind_dad = "0";
				}
			} else {
				ind_dad = "0";
			}

			String strLinha = "|1001|" + ind_dad + "|";
			this.insereLinhaEFD(parametro, strLinha);
			this.qtdReg1001 = 1;
			this.gravaRegistro9900("1001", this.qtdReg1001);
		}
	}

	private void geraRegistro1010(LivUEFDBean parametro) throws Exception {
		String ind_exp; // Atributos Opcionais
		String ind_ccrf; // Atributos Opcionais
		String ind_comb; // Atributos Opcionais
		String ind_usina; // Atributos Opcionais
		String ind_va; // Atributos Opcionais
		String ind_ee; // Atributos Opcionais
		String ind_cart; // Atributos Opcionais
		String ind_form; // Atributos Opcionais
		String ind_aer; // Atributos Opcionais
		String strLinha;

		// && binds tighter than ||, so from layout version 7 the 1010 line is always written,
		// while versions 5 and 6 write it only when 1010 is marked.
		if (parametro.getVersaoArquivo() >= 5 && registroMarcado("1010", "")
				|| parametro.getVersaoArquivo() >= 7) {
			// next() is used only to test whether the query returned at least one row, and it
			// moves the cursor forward one row.
			if (rs_queReg1100 != null && rs_queReg1100.next() && registroMarcado("1100", "")) {
				ind_exp = "S";
			} else {
				ind_exp = "N";
			}

			if (rs_queReg1200 != null && rs_queReg1200.next() && registroMarcado("1200", "")) {
				ind_ccrf = "S";
			} else {
				ind_ccrf = "N";
			}

			ind_comb = "N";

			ind_usina = "N";

			// Unlike the other flags, this one checks the mark before touching cliMReg1400.
			if (registroMarcado("1400", "") && !cliMReg1400.isEmpty()) {
				ind_va = "S";
			} else {
				ind_va = "N";
			}

			ind_ee = "N";

			if (rs_queReg1600 != null && rs_queReg1600.next() && registroMarcado("1600", "")) {
				ind_cart = "S";
			} else {
				ind_cart = "N";
			}

			ind_form = "N";

			ind_aer = "N";

			strLinha = "|1010|" + ind_exp + "|" + ind_ccrf + "|" + ind_comb + "|" + ind_usina + "|" + ind_va + "|"
					+ ind_ee + "|" + ind_cart + "|" + ind_form + "|" + ind_aer + "|";
			insereLinhaEFD(parametro, strLinha);
			// At most one 1010 line is ever written per file.
			qtdReg1010 = 1;
			gravaRegistro9900("1010", qtdReg1010);
		}

	}

	private void geraBlocoH(LivUEFDBean parametro) throws Exception {

		if (!blocoMarcado("H")) {
			return;
		}

		if (registroMarcado("H005", "") || registroMarcado("H010", "")) {
			abreRegH010(parametro);
		}

		if (registroMarcado("H005", "") || registroMarcado("H010", "") || registroMarcado("H020", "")) {
			abreRegH020(parametro);
		}
		try {
			qtdRegH001 = 0;
			qtdRegH005 = 0;
			qtdRegH010 = 0;
			qtdRegH020 = 0;
			qtdRegH990 = 0;

			geraRegistroH001(parametro);

			if (registroMarcado("H005", "") || registroMarcado("H010", "")) {
				gravaRegistroH010(parametro);
				if (registroMarcado("H005", "")) {
					qtdRegH005 = geraRegistroH005(parametro);
				}
				if (registroMarcado("H010", "")) {
					qtdRegH010 = geraRegistroQueMRegH010(parametro, "H010", queMRegH010);
				}
			}

			geraBlocoH_Mud_Trib(parametro);
			gravaRegistro9900("H005", qtdRegH005);
			gravaRegistro9900("H010", qtdRegH010);
			if (registroMarcado("H990", "")) {
				qtdRegH990 = 1;
			}

			// The block total includes H990 itself, which counts as 1 only when it is marked.
			qtdRegBlocoH = (qtdRegH001 + qtdRegH005 + qtdRegH010 + qtdRegH020 + qtdRegH990);
			geraTotalizador(parametro, "H990", qtdRegBlocoH);
			gravaRegistro9900("H990", qtdRegH990);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegH010);
		}
	}

	private int geraRegistroH005(LivUEFDBean parametro) throws Exception {
		String strLinha = "";
		int result = 0;
		// A zero epoch time counts as no inventory date, the same as null, so H005 is skipped.
		if (parametro.getDatInventario() != null && parametro.getDatInventario().getTime() != 0) {
			strLinha = "|H005|" + StringUtils.formatTimestamp(parametro.getDatInventario(), "ddMMyyyy") + "|";
			// Zero or negative totals are written as a plain "0" instead of a formatted value.
			if (vlrTotH005.compareTo(BigDecimal.ZERO) > 0) {
				strLinha += PersistenceHelper.formatBigDecimal(vlrTotH005, 2) + "|";
			} else {
				strLinha += "0|";
			}
			// From layout version 5, H005 carries one more field, always "01" here.
			if (parametro.getVersaoArquivo() >= 5) {
				strLinha += "01|";
			}
			insereLinhaEFD(parametro, strLinha);
			result = 1;
		}

		return result;
	}

	private void geraRegistroH001(LivUEFDBean parametro) throws Exception {
		String strLinha;
		String ind_dad;

		if (!registroMarcado("H001", "")) {
			return;
		}

		ind_dad = "1";
		if (parametro.getDatInventario() != null && parametro.getDatInventario().getTime() != 0) {
			// When H005 is marked, the || stops before next() is called. Otherwise next() probes
			// for a row and beforeFirst() rewinds so the H010 rows are later read from the start.
			if (registroMarcado("H005", "") || rs_queRegH010 != null && rs_queRegH010.next()) {
				rs_queRegH010.beforeFirst();
				ind_dad = "0";
			}
		}
		// Rewound for the same reason: the probe must not consume the first H020 row.
		if (registroMarcado("H005", "") && rs_queRegH020 != null && rs_queRegH020.next()) {
			rs_queRegH020.beforeFirst();
			ind_dad = "0";
		}

		strLinha = "|H001|" + ind_dad + "|";
		insereLinhaEFD(parametro, strLinha);
		qtdRegH001 = 1;

		gravaRegistro9900("H001", qtdRegH001);
	}

	private void geraBlocoG(LivUEFDBean parametro) throws Exception {

		// Block G is never produced for periods that start before dat01012011.
		if (parametro.getDtInicial().getTime() < dat01012011.getTime() || !blocoMarcado("G")) {
			return;
		}

		if (registroMarcado("G110", "")) {
			abreRegG125(parametro);

		}
		try {
			qtdRegG001 = 0;
			qtdRegG110 = 0;
			qtdRegG125 = 0;
			qtdRegG126 = 0;
			qtdRegG130 = 0;
			qtdRegG140 = 0;
			qtdRegG990 = 0;

			geraRegistroG001(parametro);

			if (registroMarcado("G110", "")) {
				gravaRegistroG110(parametro);
				qtdRegG125 = geraRegistroG125(parametro);
				gravaRegistro9900("G110", qtdRegG110);
				gravaRegistro9900("G125", qtdRegG125);
				gravaRegistro9900("G126", qtdRegG126);
				gravaRegistro9900("G130", qtdRegG130);
				gravaRegistro9900("G140", qtdRegG140);
			}
			if (registroMarcado("G990", "")) {
				qtdRegG990 = 1;
			}

			qtdRegBlocoG = (qtdRegG001 + qtdRegG110 + qtdRegG125 + qtdRegG126 + qtdRegG130 + qtdRegG140 + qtdRegG990);
			geraTotalizador(parametro, "G990", qtdRegBlocoG);
			gravaRegistro9900("G990", qtdRegG990);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegG125);
		}
	}

	private int geraRegistroG125(LivUEFDBean parametro) throws Exception {
		int result = 0;

		if (!queMRegG125.isEmpty()) {
			try {

				Iterator<QueMRegG125Bean> i = queMRegG125.iterator();
				QueMRegG125Bean g125;
				while (i.hasNext()) {

					g125 = i.next();

					// Checked on every row so a long loop can see a cancel request. The return
					// value is ignored here.
					BackgroundProcess.getInstance().isCanceledProcess();

					insereLinhaTXT(parametro, g125, g125.getReg());
					result++;

					// G126, G130 and G140 children follow right after their G125 parent. Their
					// counts build up in the fields that geraBlocoG resets and then reports to
					// 9900.
					qtdRegG126 += geraRegistroQueMRegG126(parametro, "G126", queMRegG126, g125);

					qtdRegG130 += geraRegistroQueMRegG130(parametro, "G130", queMRegG130, g125);

					qtdRegG140 += geraRegistroQueMRegG140(parametro, "G140", queMRegG140, g125);

				}
			} catch (Throwable e) {
				throw e;
			}

		}

		// The queues are always emptied, even when nothing was written, so a later call cannot
		// write the same rows again.
		queMRegG110.clear();
		queMRegG125.clear();
		queMRegG126.clear();
		queMRegG130.clear();
		queMRegG140.clear();

		return result;
	}

	private void geraRegistroG001(LivUEFDBean parametro) throws Exception {
		String strLinha;
		String ind_dad;

		if (!registroMarcado("G001", "")) {
			return;
		}

		// "0" means the block has data, which needs G110 and G125 marked and at least one G125
		// row.
		if (registroMarcado("G110", "") && registroMarcado("G125", "") && rs_queRegG125.next()) {
			ind_dad = "0";
		} else {
			ind_dad = "1";
		}

		strLinha = "|G001|" + ind_dad + "|";
		insereLinhaEFD(parametro, strLinha);
		qtdRegG001 = 1;

		gravaRegistro9900("G001", qtdRegG001);
	}

	private void geraBlocoE(LivUEFDBean parametro) throws Exception {

		qtdRegE001 = 0;
		qtdRegE100 = 0;
		qtdRegE200 = 0;
		qtdRegE110 = 0;
		qtdRegE111 = 0;
		qtdRegE112 = 0;
		qtdRegE113 = 0;
		qtdRegE115 = 0;
		qtdRegE116 = 0;
		qtdRegE210 = 0;
		qtdRegE220 = 0;
		qtdRegE230 = 0;
		qtdRegE240 = 0;
		qtdRegE250 = 0;
		qtdRegE300 = 0;
		qtdRegE310 = 0;
		qtdRegE311 = 0;
		qtdRegE312 = 0;
		qtdRegE313 = 0;
		qtdRegE316 = 0;
		qtdRegE500 = 0;
		qtdRegE510 = 0;
		qtdRegE520 = 0;
		qtdRegE530 = 0;
		qtdRegE530_DFis = 0;
		qtdRegE531 = 0;
		qtdRegE990 = 0;

		geraRegistroE001(parametro);

		if (blocoMarcado("E")) {
			gravaRegistroE100(parametro);
			gravaRegistroE200(parametro);
			gravaRegistroE300(parametro);
			// Apuração do IPI
			gravaRegistroE500(parametro);
		} else {
			// With block E unmarked, the E100 queue is emptied before the (false, ...) overload
			// runs, so no E100 rows built earlier remain.
			queMRegE100.clear();
			gravaRegistroE100(false, parametro);
		}

		if (registroMarcado("E990", "")) {
			qtdRegE990 = 1;
		}

		qtdRegBlocoE = (qtdRegE001 + qtdRegE100 + qtdRegE110 + qtdRegE111 + qtdRegE112 + qtdRegE113 + qtdRegE115
				+ qtdRegE116 + qtdRegE200 + qtdRegE210 + qtdRegE220 + qtdRegE230 + qtdRegE240 + qtdRegE250 + qtdRegE300
				+ qtdRegE310 + qtdRegE311 + qtdRegE312 + qtdRegE313 + qtdRegE316 + qtdRegE500 + qtdRegE510 + qtdRegE520
				+ qtdRegE530 + qtdRegE530_DFis + qtdRegE531 + qtdRegE990);
		geraTotalizador(parametro, "E990", qtdRegBlocoE);
		gravaRegistro9900("E990", qtdRegE990);
	}

	private void gravaRegistroE300(LivUEFDBean parametro) throws Exception {
		// E300 and its children exist only from layout version 9 onward.
		if (parametro.getVersaoArquivo() < 9 || !registroMarcado("E300", "")) {
			return;
		}
		// All E300-family queues start empty so rows from an earlier run are not written again.
		queMRegE300.clear();
		queMRegE310.clear();
		queMRege310_V011.clear();
		queMRegE311.clear();
		queMRegE312.clear();
		queMRegE313.clear();
		queMRegE316.clear();

		List<String> ufs = dmLIV.getLisUfDifalFCP(parametro.getCodEmpresa(), parametro.getDtInicial(),
				parametro.getDtFinal());

		// Rewound because this result set may have been read before.
		rs_queTSIIUF.beforeFirst();
		while (rs_queTSIIUF.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// UFs from the query are added only when not already listed, so each UF gets at most
			// one E300.
			if (ufs.indexOf(rs_queTSIIUF.getString("UF")) == -1) {
				ufs.add(rs_queTSIIUF.getString("UF"));
			}
		}

		// Sorting makes E300 records come out in ascending UF order.
		Collections.sort(ufs);
		for (int i = 0; i < ufs.size(); i++) {
			// UFs missing from buscaUFs get no E300 at all.
			if (dmLIV.buscaUFs(jdbc).containsKey(ufs.get(i))) {
				gravaRegistroE300(ufs.get(i), (BigDecimal) dmLIV.buscaUFs(jdbc).get(ufs.get(i)), true, parametro);
				// Each call queues exactly one E300 with its children, and geraRegistroE300 writes
				// and empties the queues. So E300 lines come out one UF at a time, each with its
				// own children.
				qtdRegE300 += geraRegistroE300(parametro);
			}
		}
		gravaRegistro9900("E300", qtdRegE300);
		gravaRegistro9900("E310", qtdRegE310);
		gravaRegistro9900("E311", qtdRegE311);
		gravaRegistro9900("E312", qtdRegE312);
		gravaRegistro9900("E313", qtdRegE313);
		gravaRegistro9900("E316", qtdRegE316);
	}

	private int geraRegistroE300(LivUEFDBean parametro) throws Exception {
		QueMRegE300Bean e300;
		int result = 0;

		Iterator<QueMRegE300Bean> i = queMRegE300.iterator();

		while (i.hasNext()) {
			e300 = i.next();

			insereLinhaTXT(parametro, e300, e300.getReg());
			result++;
			qtdRegE310 += geraRegistroE310(parametro);
		}
		// Clearing after each UF stops one UF's children from being written again under the next
		// E300.
		queMRegE300.clear();
		queMRegE310.clear();
		queMRege310_V011.clear();
		queMRegE311.clear();
		queMRegE312.clear();
		queMRegE313.clear();
		queMRegE316.clear();

		return result;
	}

	private int geraRegistroE310(LivUEFDBean parametro) throws Exception {
		int result = 0;
		List<?> listE310 = null;

		// From layout version 10 the E310 rows come from the V011 list, and queMRegE310 is
		// ignored.
		if (parametro.getVersaoArquivo() >= 10) {
			// Utilizar lista de E310 nova
			listE310 = this.queMRege310_V011;
		} else {
			listE310 = this.queMRegE310;
		}

		// Every queued E311 and E316 entry is written under each E310 in the list, with no
		// per-E310 filter.
		for (Object e310 : listE310) {
			insereLinhaTXT(parametro, e310, "E310");
			result++;
			qtdRegE311 += geraRegistroE311(parametro);
			qtdRegE316 += geraRegistroComum(parametro, "e316", queMRegE316);
		}

		return result;

	}

	private int geraRegistroE311(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMRegE311Bean e311 : queMRegE311) {
			insereLinhaTXT(parametro, e311, e311.getReg());
			result++;
			qtdRegE312 += geraRegistroE312(parametro, e311.getNuaja());
			qtdRegE313 += geraRegistroE313(parametro, e311.getNuaja());
		}

		return result;
	}

	private int geraRegistroE312(LivUEFDBean parametro, long nuaja) throws Exception {

		int result = 0;

		for (QueMRegE312Bean e312 : queMRegE312) {
			// Only E312 rows whose nuaja matches the parent E311 are written under it.
			if (nuaja == e312.getNuaja()) {
				insereLinhaTXT(parametro, e312, e312.getReg());
				result++;
			}
		}

		return result;
	}

	private int geraRegistroE313(LivUEFDBean parametro, long nuaja) throws Exception {

		int result = 0;

		for (QueMRegE313Bean e313 : queMRegE313) {
			// Same nuaja matching as E312, so each E313 goes under its own E311.
			if (nuaja == e313.getNuaja()) {
				insereLinhaTXT(parametro, e313, e313.getReg());
				result++;
			}
		}

		return result;
	}

	private void gravaRegistroE300(String ufEmp, BigDecimal codUf, boolean isComFilhos, LivUEFDBean parametro)
			throws Exception {

		QueMRegE300Bean e300 = new QueMRegE300Bean();
		e300.setReg("E300");
		e300.setUf(ufEmp);
		e300.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
		e300.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
		// longValue() drops any fractional part of codUf.
		e300.setCodUf(codUf.longValue());
		queMRegE300.add(e300);

		// Children are queued only when requested. This class always passes true.
		if (isComFilhos) {
			gravaRegistroE310(parametro, e300);
		}
	}

	/**
	 * If E310 is not marked, E311, E312, E313 and E316 are skipped too, because they are only
	 * reached from here.
	 */
	private void gravaRegistroE310(LivUEFDBean parametro, QueMRegE300Bean e300)
			throws Exception {
		if (!registroMarcado("E310", "")) {
			return;
		}

		// SALDO CREDOR ANTERIOR - DIFAL
		BigDecimal vlSldCredAntDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// TOTAL DEBITOS DIFAL
		BigDecimal vlTotDebitosDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SAIDA_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// TOTAL CREDITOS DIFAL
		BigDecimal vlTotCreditosDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.ENTRADA_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// OUTROS DEBITOS DIFAL
		BigDecimal vlOutDebDifal = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_CREDITO.getTipoApuracao(),
						parametro.getDtInicial(), "D", e300.getCodUf()));
		// OUTROS CREDITOS DIFAL
		BigDecimal vlOutCredDifal = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_DEBITO.getTipoApuracao(),
						parametro.getDtInicial(), "D", e300.getCodUf()));
		// SALDO DEVEDOR ANTERIOR - DIFAL
		BigDecimal vlSldDevAntDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_DEVEDOR.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// DEDUCOES DIFAL
		BigDecimal vlDeducoesDifal = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.DEDUCOES_IMPOSTOS_APURADOS.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// RECOLHIMENTO DIFAL
		BigDecimal vlRecolDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.IMPOSTO_RECOLHER.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// SALDO CREDOR PARA PROXIMA APURACAO - DIFAL
		BigDecimal vlSldCredTransportarDifal = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR_TRANSPORTAR.getTipoApuracao(),
				parametro.getDtInicial(), "D", e300.getCodUf());
		// SALDO CREDOR ANTERIOR - FCP
		BigDecimal vlSldCredAntFcp = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// TOTAL DEBITOS FCP
		BigDecimal vlTotDebFcp = dmLIV.getValorTGFAJA(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SAIDA_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// TOTAL CREDITOS FCP
		BigDecimal vlTotCredFcp = dmLIV.getValorTGFAJA(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.ENTRADA_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// OUTROS DEBITOS FCP
		BigDecimal vlOutDebFcp = dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_DEBITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_CREDITO.getTipoApuracao(),
						parametro.getDtInicial(), "F", e300.getCodUf()));
		// OUTROS CREDITOS FCP
		BigDecimal vlOutCredFcp = dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.OUTRO_CREDITO.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf()).add(
				dmLIV.getTotalTGFAJN(parametro.getCodEmpresa(),
						TipoRegistroTGFAJA.ESTORNO_DEBITO.getTipoApuracao(),
						parametro.getDtInicial(), "F", e300.getCodUf()));
		// SALDO DEVEDOR ANTERIOR - FCP
		BigDecimal vlSldDevAntFcp = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_DEVEDOR.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// DEDUCOES FCP
		BigDecimal vlDeducoesFcp = dmLIV.getTotalTGFAJN(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.DEDUCOES_IMPOSTOS_APURADOS.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// RECOLHIMENTO FCP
		BigDecimal vlRecolFcp = dmLIV.getValorTGFAJA(parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.IMPOSTO_RECOLHER.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		// SALDO CREDOR PARA PROXIMA APURACAO - FCP
		BigDecimal vlSldCredTransportarFcp = dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(),
				TipoRegistroTGFAJA.SALDO_CREDOR_TRANSPORTAR.getTipoApuracao(),
				parametro.getDtInicial(), "F", e300.getCodUf());
		/*
		 * gravacao registro E310 (SPED FISCAL)
		 */
		if (parametro.getVersaoArquivo() >= 10) {
			// Registro E310
			QueMRegE310V011Bean e310_V011 = new QueMRegE310V011Bean();
			// From file version 10 on, DIFAL and FCP are kept in separate fields. E311 is built
			// before this bean is added, and its rows go to their own list.
			e310_V011.setReg("E310");

			// Registro E311 (INICIO)
			gravaRegistroE311(parametro, e300);
			// Registro E311 (FIM)

			// SALDO CREDOR ANTERIOR - DIFAL
			e310_V011.setVlSldCredAntDifal(vlSldCredAntDifal);
			// TOTAL DEBITOS DIFAL
			e310_V011.setVlTotDebitosDifal(vlTotDebitosDifal);
			// OUTROS DEBITOS DIFAL
			e310_V011.setVlOutDebDifal(vlOutDebDifal);
			// TOTAL CREDITOS DIFAL
			e310_V011.setVlTotCreditosDifal(vlTotCreditosDifal);
			// OUTROS CREDITOS DIFAL
			e310_V011.setVlOutCredDifal(vlOutCredDifal);
			// SALDO DEVEDOR ANTERIOR - DIFAL
			e310_V011.setVlSldDevAntDifal(vlSldDevAntDifal);
			// DEDUCOES DIFAL
			e310_V011.setVlDeducoesDifal(vlDeducoesDifal);
			// RECOLHIMENTO DIFAL
			e310_V011.setVlRecolDifal(vlRecolDifal);
			// SALDO CREDOR PARA PROXIMA APURACAO - DIFAL
			e310_V011.setVlSldCredTransportarDifal(vlSldCredTransportarDifal);
			// DEBITOS ESPECIAIS - DIFAL
			e310_V011.setDebEspDifal(BigDecimal.ZERO);

			// SALDO CREDOR ANTERIOR - FCP
			e310_V011.setVlSldCredAntFcp(vlSldCredAntFcp);
			// TOTAL DEBITOS FCP
			e310_V011.setVlTotDebFcp(vlTotDebFcp);

			// OUTROS DEBITOS FCP
			e310_V011.setVlOutDebFcp(vlOutDebFcp);
			// TOTAL CREDITOS FCP
			e310_V011.setVlTotCredFcp(vlTotCredFcp);
			// OUTROS CREDITOS FCP
			e310_V011.setVlOutCredFcp(vlOutCredFcp);
			// SALDO DEVEDOR ANTERIOR - FCP
			e310_V011.setVlSldDevAntFcp(vlSldDevAntFcp);
			// DEDUCOES FCP
			e310_V011.setVlDeducoesFcp(vlDeducoesFcp);
			// RECOLHIMENTO FCP
			e310_V011.setVlRecolFcp(vlRecolFcp);
			// SALDO CREDOR PARA PROXIMA APURACAO - FCP
			e310_V011.setVlSldCredTransportarFcp(vlSldCredTransportarFcp);
			// DEBITOS ESPECIAIS - FCP
			e310_V011.setDebEspFcp(BigDecimal.ZERO);

			// The indicator is "0" only when both the DIFAL and the FCP parts are zero.
			if (isDifalZerado(e310_V011) && isFcpZerado(e310_V011)) {
				e310_V011.setIndMovFcpDifal("0");
			} else {
				e310_V011.setIndMovFcpDifal("1");
			}
			queMRege310_V011.add(e310_V011);

		} else {
			// Registro E310
			QueMRegE310Bean e310 = new QueMRegE310Bean();
			// Older layouts have one field for most values, so the DIFAL and FCP amounts are added
			// together. Only total debits and total credits keep a separate FCP field.
			e310.setReg("E310");

			// Registro E311 (INICIO)
			gravaRegistroE311(parametro, e300);
			// Registro E311 (FIM)

			// SALDO CREDOR ANTERIOR
			e310.setVlSldCredAntDifal(vlSldCredAntDifal.add(vlSldCredAntFcp));
			// TOTAL DEBITOS
			e310.setVlTotDebitosDifal(vlTotDebitosDifal);
			// AJUSTES A DEBITO
			e310.setVlOutDebDifal(vlOutDebDifal.add(vlOutDebFcp));
			// TOTAL DEBITOS FCP
			e310.setVlTotDebFcp(vlTotDebFcp);
			// TOTAL CREDITOS
			e310.setVlTotCreditosDifal(vlTotCreditosDifal);
			// TOTAL CREDITOS FCP
			e310.setVlTotCredFcp(vlTotCredFcp);
			// AJUSTES A CREDITO
			e310.setVlOutCredDifal(vlOutCredDifal.add(vlOutCredFcp));
			// SALDO DEVEDOR ANTES DAS DEDUCOES
			e310.setVlSldDevAntDifal(vlSldDevAntDifal.add(vlSldDevAntFcp));
			// TOTAL DE DEDUCOES
			e310.setVlDeducoesDifal(vlDeducoesDifal.add(vlDeducoesFcp));
			// ICMS A RECOLHER
			e310.setVlRecol(vlRecolDifal.add(vlRecolFcp));
			// SALDO A TRANSPORTAR
			e310.setVlSldCredTransportar(vlSldCredTransportarDifal
					.add(vlSldCredTransportarFcp));
			// DEBITOS ESPECIAIS
			e310.setDebEspDifal(BigDecimal.ZERO);

			// INDICADOR DE MOVIMENTO: "0" QUANDO NAO HA VALORES NO PERIODO
			if (e310.getVlTotDebitosDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlOutDebDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlTotDebFcp().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlTotCreditosDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlTotCredFcp().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlOutCredDifal().compareTo(BigDecimal.ZERO) == 0
					&& e310.getVlDeducoesDifal().compareTo(BigDecimal.ZERO) == 0) {
				// Only debits, credits, adjustments and deductions decide this flag. A period with
				// only an opening balance or a carry-forward balance still gets "0".
				e310.setIndMovDifal("0");
			} else {
				e310.setIndMovDifal("1");
			}

			queMRegE310.add(e310);
		}

		// gravando registro E316
		gravaRegistroE316(parametro, e300);
	}

	private void gravaRegistroE316(LivUEFDBean parametro, QueMRegE300Bean E300)
			throws Exception {
		if (!registroMarcado("E316", "")) {
			return;
		}

		// DIFAL
		abreTGFOIR(parametro, E300.getCodUf(), "D", "");
		// The same result-set field is reopened for FCP, so the DIFAL cursor must be closed first,
		// even when reading it fails.
		try {
			gravarE316();
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFOIR);
		}

		// FCP
		abreTGFOIR(parametro, E300.getCodUf(), "F", "");
		try {
			gravarE316();
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFOIR);
		}
	}

	private void gravarE316() throws Exception {
		while (rs_queTGFOIR.next()) {
			QueMRegE316Bean e316 = new QueMRegE316Bean();

			e316.setReg("E316");
			// Zero-padded to three digits, for example 5 becomes "005".
			e316.setCodOr(StringUtils.stringZero(rs_queTGFOIR.getLong("CODOBR"), 3));
			e316.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
			e316.setDtVcto(StringUtils.formatTimestamp(
					rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy"));
			e316.setCodRec(StringUtils.trim(rs_queTGFOIR.getString("CODREC")));

			// The process fields depend only on NUMPROCESSO. Without it, all three are blank even
			// if ORIGPROCESSO has a value.
			if (StringUtils.isNotEmpty(rs_queTGFOIR.getString("NUMPROCESSO"))) {
				e316.setNumProc(StringUtils.trim(rs_queTGFOIR
						.getString("NUMPROCESSO")));
				e316.setIndProc(StringUtils.trim(rs_queTGFOIR
						.getString("ORIGPROCESSO")));
				e316.setProc(StringUtils.trim(rs_queTGFOIR
						.getString("DESCRPROCESSO")));
			} else {
				e316.setNumProc("");
				e316.setIndProc("");
				e316.setProc("");
			}

			e316.setTxtCompl(
					StringUtils.trim(rs_queTGFOIR.getString("DESCRCOMPL")));
			e316.setMesRef(StringUtils.formatTimestamp(
					rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));

			queMRegE316.add(e316);
		}
	}

	private void abreTGFOIR(LivUEFDBean parametro, long codUF,
							String tipApuracao, String indSubApuracao) throws Exception {
		String whereApuracao = "";

		// "" selects rows with no sub-apuração, "*" selects rows with any sub-apuração, and any
		// other value is bound as an exact match.
		if ("".equals(indSubApuracao)) {
			whereApuracao = "AND INDSUBAPURACAO IS NULL";
		} else if ("*".equals(indSubApuracao)) {
			whereApuracao = "AND INDSUBAPURACAO IS NOT NULL";
		} else {
			whereApuracao = "AND INDSUBAPURACAO = :INDSUBAPURACAO ";
		}

		// The statement is reused, so the buffer must be cleared before appending. Otherwise SQL
		// from the previous call would pile up.
		queTGFOIR.resetSqlBuf();
		queTGFOIR.appendSql(DefaultTGFOIR.replace(
				"/*COLOCAR INDSUBAPURACAO*/", whereApuracao));
		queTGFOIR.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queTGFOIR.setNamedParameter("DTREF", parametro.getDtInicial());
		queTGFOIR.setNamedParameter("TIPAPURACAO", tipApuracao);
		queTGFOIR.setNamedParameter("CODUF", codUF);
		// The parameter is bound only when the placeholder was put into the SQL.
		if (!"".equals(indSubApuracao) && !"*".equals(indSubApuracao)) {
			queTGFOIR.setNamedParameter("INDSUBAPURACAO", indSubApuracao);
		}
		// The caller owns this cursor and must close it.
		rs_queTGFOIR = new ResultSetDecorator(queTGFOIR.executeQuery(), "queTGFOIR");
	}

	/*
	 * Grava os registros E311, E312 e dependentes (E313): ajustes de
	 * ICMS DIFAL / ICMS Fundo de Combate a Pobreza
	 */
	private void gravaRegistroE311(LivUEFDBean parametro, QueMRegE300Bean e300)
			throws Exception {

		if (!registroMarcado("E311", "")) {
			return;
		}

		// The TIPIMPOSTO filter is taken out, so DIFAL and FCP adjustments come back in one query.
		// The column is then read per row to tell them apart.
		queRegE111.resetSqlBuf();
		queRegE111.appendSql(DefaultRegE111.replace(
				"AND AJA.TIPIMPOSTO = :TIPIMPOSTO", ""));
		queRegE111.removeSQLComment("TIPIMPOSTO");
		queRegE111.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE111.setNamedParameter("DTREF", parametro.getDtInicial());
		queRegE111.setNamedParameter("CODUF", e300.getCodUf());
		rs_queRegE111 = new ResultSetDecorator(queRegE111.executeQuery(), "queRegE111");

		// Before version 10, every adjustment gets digit "2". From version 10 on, "D" gives "2"
		// and any other value gives "3".
		String digitoCodAjuste = "2";

		try {
			while (rs_queRegE111.next()) {

				// REGISTRO E311 - Código de ajuste da apuração
				if (parametro.getVersaoArquivo() >= 10) {
					digitoCodAjuste = "D".equals(rs_queRegE111.getString("TIPIMPOSTO")) ? "2" : "3";
				}

				// E313 is read and summed before the type filter. Its rows are kept even when the
				// matching E311 is dropped below.
				BigDecimal valorTotal = gravaRegistroE313();

				int tipApuracao = getDeParaTipApuracao(
						rs_queRegE111.getString("DEBESP"),
						rs_queRegE111.getInt("TIPAPURACAO"));

				// Types that map to -1 produce no E311 and no E312.
				if (Arrays.asList(new Integer[] { 0, 1, 2, 3, 4, 5, 9 }).contains(tipApuracao)) {
					QueMRegE311Bean e311 = new QueMRegE311Bean();

					e311.setReg("E311");
					e311.setCodAjApur(
							e300.getUf() + digitoCodAjuste + String.valueOf(tipApuracao) + StringUtils.stringZero(rs_queRegE111.getLong("TIPAJUSTE"), 4));

					String obs = "";
					// Without a standard note, obs starts with a space, which the trim below
					// removes.
					if (rs_queRegE111.getLong("CODOBSPADRAO") != 0) {
						obs = StringUtils.trim(rs_queRegE111.getString("OBSERVACAO_OBS"));
					}

					obs += " " + StringUtils.trim(rs_queRegE111.getString("OBSERVACAO"));

					e311.setDescrComplAj(retirarLineFeed(StringUtils.trim(obs)));

					// Grava o registro E312 do ajuste
					gravaRegistroE312();

					e311.setVlAjApur(valorTotal);

					e311.setNuaja(rs_queRegE111.getLong("NUAJA"));

					queMRegE311.add(e311);
				}

			}
			// The list is a field, so this sort also covers rows added for earlier E300 blocks.
			Collections.sort(queMRegE311);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE111);
		}
	}

	private void gravaRegistroE312() throws Exception {

		// Verifica se o registro E312 está marcado, evitando montar registros que não serão usados.
		if (!registroMarcado("E312", "")) {
			return;
		}
		
		// Skipped only when NUMDA, NUMPROCESSO and DESCRPROCESSO equal "" and ORIGPROCESSO is
		// empty.
		if (!"".equals(rs_queRegE111.getString("NUMDA"))
				|| !"".equals(rs_queRegE111.getString("NUMPROCESSO"))
				|| StringUtils.getEmptyAsNull(rs_queRegE111
				.getString("ORIGPROCESSO")) != null
				|| !"".equals(rs_queRegE111.getString("DESCRPROCESSO"))) {

			QueMRegE312Bean e312 = new QueMRegE312Bean();

			e312.setReg("E312");
			e312.setNumDa(rs_queRegE111.getString("NUMDA"));
			e312.setNumProc(rs_queRegE111.getString("NUMPROCESSO"));

			if (StringUtils.getEmptyAsNull(rs_queRegE111
					.getString("ORIGPROCESSO")) == null) {
				e312.setIndProc("");
			} else {
				e312.setIndProc(rs_queRegE111.getString("ORIGPROCESSO"));
			}
			e312.setProc(rs_queRegE111.getString("DESCRPROCESSO"));

			if (rs_queRegE111.getLong("CODOBSPADRAO") == 0) {
				e312.setTxtCompl("");
			} else {
				e312.setTxtCompl(retirarLineFeed(StringUtils
						.trim(rs_queRegE111.getString("OBSERVACAO_OBS"))));
			}

			e312.setNuaja(rs_queRegE111.getLong("NUAJA"));
			
			queMRegE312.add(e312);
		}
	}

	/**
	 * Maps the stored apuração type to the digit used in the adjustment code. DEBESP "S" or type
	 * 100 gives 5, and 2, 3, 6, 7, 12 and 101 give 0, 1, 2, 3, 4 and 9. Anything else gives -1,
	 * which the caller drops.
	 */
	private int getDeParaTipApuracao(String debEsp, int tipApuracao) {
		int result = 0;

		if (!"S".equals(debEsp) && tipApuracao != 100) {
			if (tipApuracao == 2) {
				result = 0;
			} else if (tipApuracao == 3) {
				result = 1;
			} else if (tipApuracao == 6) {
				result = 2;
			} else if (tipApuracao == 7) {
				result = 3;
			} else if (tipApuracao == 12) {
				result = 4;
			} else if (tipApuracao == 101) {
				result = 9;
			} else {
				result = -1;
			}
		} else {
			result = 5;
		}

		return result;
	}

	/* Registro E313 */
	private BigDecimal gravaRegistroE313() throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		boolean isE313Marcado = registroMarcado("E313", "");

		// Bound to the adjustment on the current rs_queRegE111 row, so this must run while that
		// row is current.
		queRegE113.setNamedParameter("NUAJA",
				rs_queRegE111.getBigDecimal("NUAJA"));
		rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");
		try {
			while (rs_queRegE113.next()) {
				// Os registros E313 so sao gravados quando o registro esta marcado
				if(isE313Marcado) {
					// Rows with NUMDOC 0 produce no E313, but their VLRAJUSTE still counts toward
					// the total.
					if (rs_queRegE113.getLong("NUMDOC") != 0) {
						QueMRegE313Bean e313 = new QueMRegE313Bean();

						e313.setReg("E313");
						e313.setCodPart(BasDTSIService.formatCodpart(rs_queRegE113
								.getBigDecimal("CODPARC")));
						guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), "E313");
						e313.setCodMod(dmTsi
								.getCodModDocGov(rs_queRegE113
										.getBigDecimal("CODMODDOC")));
						e313.setSer(rs_queRegE113.getString("SERIENOTA"));
						e313.setSub("");
						e313.setNumDoc(rs_queRegE113.getLong("NUMDOC"));
						e313.setChvDoce(rs_queRegE113.getString(
								"CHAVEELETRONICA").trim());
						// A missing document date falls back to a fixed date built by TimeUtils,
						// not to an empty field.
						e313.setDtDoc(rs_queRegE113.getTimestamp("DTDOC") != null ? StringUtils
								.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"),
										"ddMMyyyy") : StringUtils.formatTimestamp(
										TimeUtils.buildData(30, 11, 1899), "ddMMyyyy"));

						if (rs_queRegE113.getLong("CODPROD") == 0) {
							e313.setCodItem("");
						} else {
							e313.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"), rs_queRegE113.getLong("CODPROD")));
							guardarProduto(rs_queRegE113.getLong("CODPROD"), e313.getCodItem(), "", "", 0);

							// If the product is not found, its unit is not recorded, but the E313
							// is still written.
							try {
								DynamicVO queDadosProdVO = (DynamicVO) entityFacade
										.findEntityByPrimaryKeyAsVO(
										"Produto",
										rs_queRegE113
												.getBigDecimal("CODPROD"));
								guardarUnidade(
										queDadosProdVO.asString("CODVOL"), "N");
							} catch (ObjectNotFoundException e) {
							}
						}
						e313.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));

						e313.setNuaja(rs_queRegE111.getLong("NUAJA"));
						
						queMRegE313.add(e313);
					}
				}

				// o total do ajuste recebe o valor do registro E313 mesmo que o registro não esteja marcado
				result = result.add(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
			}

			Collections.sort(queMRegE313);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE113);
		}

		return result;
	}
	
	//Variaveis para apuracao do registro E110
	
	
	
	/**
     * Geração dos Registros E100
     *
     * @param parametro
     * @throws Exception
     */
	private int geraRegistroE100(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE100Bean e100 : queMRegE100) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e100, e100.getReg());
    		++result;
    		
    		// Each E100 line is followed by its E110 lines and their children. Child counts go
    		// into their own fields, and the return value counts only lines at this level.
    		qtdRegE110 += geraRegistroE110(parametro);
    	}
    	
		// The buffers are cleared only after the loop, because every E100 iteration reads the full
		// E110 to E116 lists.
		queMRegE100.clear();
		queMRegE110.clear();
		queMRegE111.clear();
		queMRegE112.clear();
		queMRegE113.clear();
		queMRegE115.clear();
		queMRegE116.clear();
    	return result;
    }//FIM - geraRegistroE100
    
    /**
     * Geração dos Registros E110
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE110(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE110Bean e110 : queMRegE110) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e110, e110.getReg());
    		++result;
    		
    		//Geracao dos Registros E111/E113						
			qtdRegE111 += geraRegistroE111(parametro);
			
			//Geracao dos Registros E115 e E116	
			qtdRegE115 +=  geraRegistroQueMRegE115(parametro, "E115", queMRegE115);
			qtdRegE116 +=  geraRegistroQueMRegE116(parametro, "E116", queMRegE116);
    	}
    	return result;
    }//FIM - geraRegistroE110
    
    /**
     * Geração dos Registros E111
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE111(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE111Bean e111 : queMRegE111) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e111, e111.getReg());
    		++result;
    		
    		//Geracao dos Registros E112								
			qtdRegE112 += geraRegistroE112(parametro, e111);
			
			//Geracao dos Registros E113						
			qtdRegE113 += geraRegistroE113(parametro, e111);
    	}
    	return result;
    }//FIM - geraRegistroE111
    
    /**
     * Geração dos Registros E113
     *
     * @param parametro
     * @param e111
     * @throws Exception
     */
    private int geraRegistroE113(LivUEFDBean parametro, QueMRegE111Bean e111) throws Exception {
    	int result = 0;	    
    	for(QueMRegE113Bean e113 : queMRegE113) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		// The whole E113 list is scanned for each E111, and only entries with the same nuaja
    		// are written. The cost grows as E111 count times E113 count.
    		if(e113.getNuaja() == e111.getNuaja()) {
    			insereLinhaTXT(parametro, e113, e113.getReg());
        		++result;
    		}
    	}
    	return result;
    }//FIM - geraRegistroE113
    
    /**
     * Geração dos Registros E112
     *
     * @param parametro
     * @param e111
     * @throws Exception
     */
    private int geraRegistroE112(LivUEFDBean parametro, QueMRegE111Bean e111) throws Exception {    	
    	int result = 0;	    
    	for(QueMRegE112Bean e112 : queMRegE112) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		// This works like E113: the whole E112 list is scanned and only entries with the same
    		// nuaja as the E111 are written.
    		if(e112.getNuaja() == e111.getNuaja()) {
    			insereLinhaTXT(parametro, e112, e112.getReg());
        		++result;
    		}
    	}
    	return result;
    }//FIM - geraRegistroE112
    
    /**
	 * Geração do Registro E001
	 * 
	 * Abertura do bloco E
	 * 
	 * @param parametro
	 * @throws Exception
	 */
	private void geraRegistroE001(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("E001", "")) {
			return;
		}
		// Indicador de movimento
		// 0- Bloco com dados informados;
		// 1- Bloco sem dados informados.
		String ind_dad = "1";
		// The indicator depends only on which records are selected, not on whether any rows exist.
		// "0" means at least one of E100, E200 or E500 is marked.
		if (registroMarcado("E100", "") || registroMarcado("E200", "") || registroMarcado("E500", "")) {
			ind_dad = "0";
		}
	
		String strLinha = "|E001|" + ind_dad + "|";
		
		insereLinhaEFD(parametro, strLinha);
		
		// The opening record is always exactly one line, and it reaches 9900 only when E001 is
		// selected.
		qtdRegE001 = 1;

		// E001
		gravaRegistro9900("E001", qtdRegE001);
	}//FIM - geraRegistroE001
	
	/**
	 * Geração do Registro C001
	 * 
	 * Abertura do bloco C
	 * 
	 * @param rs_queRegC100
	 * @param rs_queRegC350
	 * @param rs_queRegC400
	 * @param rs_queRegC500
	 * @throws Exception
	 */
	private void geraRegistroC001(LivUEFDBean parametro, ResultSet rs_queRegC100, ResultSetDecorator rs_queRegC350, ResultSetDecorator rs_queRegC400, ResultSetDecorator rs_queRegC500) throws Exception {
		/* REG: C001 */
		if (!registroMarcado("C001", "")) {
			return;
		}
		
		// Each flag is true only when its query exists and returns at least one row. next() moves
		// the cursor forward, and both fields keep that position for the rest of the block.
		isInutilizacao = (rs_queTGFINUC100 != null) ? rs_queTGFINUC100.next() : false;
		isBaseSat = (rs_queRegBaseSat != null) ? rs_queRegBaseSat.next() : false;
		
		// Indicador de movimento
		// 0- Bloco com dados informados;
		// 1- Bloco sem dados informados.
		String ind_dad = "";
		try {
			// The operands run left to right and stop at the first true term, so a next() call
			// later in the condition runs only when every earlier term was false. Reordering the
			// terms changes which cursors get advanced before the C350, C400 and C500 writers read
			// them.
			if(
				((rs_queRegC100 != null) ? rs_queRegC100.next() : false) && registroMarcado("C100", "")
				|| (isInutilizacao && registroMarcado("C100", ""))
				|| ((rs_queRegC350 != null) ? rs_queRegC350.next() : false) && (registroMarcado("C300", "") || registroMarcado("C350", ""))
				|| ((rs_queRegC400 != null) ? rs_queRegC400.next() : false) && (registroMarcado("C400", "") || registroMarcado("C495", ""))
				|| ((rs_queRegC500 != null) ? rs_queRegC500.next() : false) && (registroMarcado("C500", "") || registroMarcado("C600", ""))
				|| isBaseSat && registroMarcado("C800", "")
				|| isBaseSat && registroMarcado("C860", "")
					) {
				ind_dad = "0";
				} else {
					ind_dad = "1";
				}
		} finally {
			// Here the C100 cursor only feeds the existence test. It is closed whether or not the
			// test throws, and it is closed again in the outer finally.
			JdbcUtils.closeResultSet(rs_queRegC100);
		}
		
		String strLinha = "|C001|" + ind_dad + "|";

		insereLinhaEFD(parametro, strLinha);
		
		// C001 is written even when the block has no data; it then carries indicator "1".
		qtdRegC001 = 1;

		// C001
		gravaRegistro9900("C001", qtdRegC001);
	}//FIM - geraRegistroC001
	
	/**
     * Geração do Bloco C - Documentos Fiscais I - Mercadorias (ICMS/IPI)
     *
     * @param parametro
     * @throws Exception
     */
    private void geraBlocoC(LivUEFDBean parametro) throws Exception{
    	
    	ResultSetDecorator rs_queRegC100 = null;
    	ResultSetDecorator rs_queRegC350 = null;
    	ResultSetDecorator rs_queRegC400 = null;
    	ResultSetDecorator rs_queRegC500 = null;
    	
    	//Se o bloco não for marcado não será gerado o bloco C
		if(!blocoMarcado("C")) {
			return;
		}
		
		if(registroMarcado("C100", "")) {
			JapeSession.SessionHandle hnd = null;
			// The C100 source rows are built in their own transaction, which finishes before
			// abreRegC100 opens the cursor. The session is closed even if criaRegC100 throws.
			try {
				hnd = JapeSession.open();
		        hnd.execWithTX(new JapeSession.TXBlock() {
		            public void doWithTx() throws Exception {
		            	criaRegC100(parametro);
		            }
		        });				
			}
			finally {
				JapeSession.close(hnd);
			}
			rs_queRegC100 = abreRegC100(parametro);
			// The inutilization cursor is opened only with C100, so when C100 is not selected
			// isInutilizacao is false.
			rs_queTGFINUC100 = abreRegInutilizacaoC100(parametro);
		}
		
		if(registroMarcado("C300", "") || registroMarcado("C350", "")) {
			rs_queRegC350 = abreRegC350(parametro);
		}
		
		if(registroMarcado("C400", "") || registroMarcado("C495", "")) {
			rs_queRegC400 = abreRegC400(parametro);
		}

		if(registroMarcado("C500", "") || registroMarcado("C600", "")) {
			rs_queRegC500 = abreRegC500(parametro);
		}
		
		if (registroMarcado("C800", "") || registroMarcado("C860", "")) {
			// This query is opened only when C800 or C860 is selected. Otherwise it stays null and
			// isBaseSat stays false.
			rs_queRegBaseSat = dmEFD.abreRegBlocoSat(parametro.getCodEmpresa(), parametro.getDtInicial(), parametro.getDtFinal(), parametro.getNuNota(), fintIMPITENSNFE, "", "C800");
		}
		
		try {
			/* Variaveis Globais - Contadores em geral*/
			qtdRegC001 = 0; qtdRegC100 = 0; qtdRegC101 = 0; qtdRegC110 = 0; qtdRegC111 = 0; qtdRegC112 = 0; qtdRegC113 = 0; qtdRegC114 = 0; qtdRegC115 = 0; qtdRegC116 = 0;
			qtdRegC120 = 0; qtdRegC130 = 0; qtdRegC140 = 0; qtdRegC141 = 0; qtdRegC160 = 0; qtdRegC170 = 0; qtdRegC172 = 0; qtdRegC173 = 0; qtdRegC176 = 0; qtdRegC178 = 0;
			qtdRegC190 = 0; qtdRegC195 = 0; qtdRegC197 = 0;
			qtdRegC300 = 0; qtdRegC310 = 0; qtdRegC320 = 0; qtdRegC321 = 0;
			qtdRegC350 = 0; qtdRegC370 = 0; qtdRegC390 = 0;
			qtdRegC400 = 0; qtdRegC405 = 0; qtdRegC410 = 0; qtdRegC420 = 0; qtdRegC425 = 0; qtdRegC460 = 0; qtdRegC470 = 0; qtdRegC490 = 0; qtdRegC495 = 0;
			qtdRegC500 = 0; qtdRegC800 = 0; qtdRegC850 = 0; qtdRegC860 = 0; qtdRegC890 = 0; qtdRegC510 = 0; qtdRegC590 = 0; 
			qtdRegC600 = 0; qtdRegC601 = 0; qtdRegC610 = 0; qtdRegC690 = 0;
			qtdRegC990 = 0;
			
			/* Variaveis Globais - Calculos e apuracao em E110 */
			valortotalc197E110vlAjCreditos = BigDecimal.ZERO;  
			valortotalc197E110debEsp = BigDecimal.ZERO; 
			valortotalc197E110vlTotDed = BigDecimal.ZERO; 
			valortotalc197E110vlAjDebitos = BigDecimal.ZERO;
			
			/* Variaveis Globais - Calculos e apuracao em E210 */
			valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO; 
			valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO; 
			valortotalc197E210vlDeducoesSt = BigDecimal.ZERO; 
			valortotalc197E210debEspSt = BigDecimal.ZERO;
			
			limparArrays1920(0);
					
			/*************************************************
			 * INICIO DA GERACAO DOS REGISTROS                *
			 *************************************************/
			geraRegistroC001(parametro, rs_queRegC100, rs_queRegC350, rs_queRegC400, rs_queRegC500);//Bloco C001
			
			// C100
			if (registroMarcado("C100", "")) {			
				//Escreve os registros C100
				gravaRegistroC100(parametro);
				// These counts are filled while gravaRegistroC100 runs, so the 9900 lines must be
				// written after it returns.
				gravaRegistro9900("C100", qtdRegC100);
				
				//Escreve os registros C101
				gravaRegistro9900("C101", qtdRegC101);
				
				//Escreve os registros C110
				gravaRegistro9900("C110", qtdRegC110);
				
				//Escreve os registros C111
				gravaRegistro9900("C111", qtdRegC111);
				
				//Escreve os registros C112
				gravaRegistro9900("C112", qtdRegC112);
				
				//Escreve os registros C113
				gravaRegistro9900("C113", qtdRegC113);
				
				//Escreve os registros C114
				gravaRegistro9900("C114", qtdRegC114);
				
				//Escreve os registros C115
				gravaRegistro9900("C115", qtdRegC115);
				
				//Escreve os registros C116
				gravaRegistro9900("C116", qtdRegC116);
				
				//Escreve os registros C120
				gravaRegistro9900("C120", qtdRegC120);
				
				//Escreve os registros C130
				gravaRegistro9900("C130", qtdRegC130);
				
				//Escreve os registros C140
				gravaRegistro9900("C140", qtdRegC140);
				
				//Escreve os registros C141
				gravaRegistro9900("C141", qtdRegC141);
				
				//Escreve os registros C160
				gravaRegistro9900("C160", qtdRegC160);
				
				//Escreve os registros C170
				gravaRegistro9900("C170", qtdRegC170);
				
				//Escreve os registros C172
				gravaRegistro9900("C172", qtdRegC172);
				
				//Escreve os registros C173
				gravaRegistro9900("C173", qtdRegC173);
				
				//Escreve os registros C176
				gravaRegistro9900("C176", qtdRegC176);
				
				//Escreve os registros C178
				gravaRegistro9900("C178", qtdRegC178);
				
				//Escreve os registros C190
				gravaRegistro9900("C190", qtdRegC190);
				
				//Escreve os registros C195
				gravaRegistro9900("C195", qtdRegC195);
				
				//Escreve os Registros C197
				gravaRegistro9900("C197", qtdRegC197);
			}
			
			// C300 e C350
			if (registroMarcado("C300", "") || registroMarcado("C350", "")) {	
				try {	
					// The helper runs once when either C300 or C350 is selected and fills the
					// structures both writers use. Its cursor is closed right after, even on
					// failure.
					gravaRegistroC350_Aux(parametro, rs_queRegC350);
				}finally {
					JdbcUtils.closeResultSet(rs_queRegC350);
				}
			}
			
			// C300
			if (registroMarcado("C300", "")) {
				//Só Escreve o registro C300
				gravaRegistroC300(parametro);
				gravaRegistro9900("C300", qtdRegC300);		
		
				//Só Escreve os registros C310
				gravaRegistro9900("C310", qtdRegC310);
				
				//Só Escreve o Registro C320
				gravaRegistro9900("C320", qtdRegC320);
				
				//Só Escreve o Registro C321
				gravaRegistro9900("C321", qtdRegC321);
				
				//MEMÓRIA - LIMPAR ESTRUTURAS DE DADOS UTILIZADAS NO C300
				queMRegC300.clear();
				queMRegC310.clear();
				queMRegC320.clear();
				lisC320.clear();
				queMRegC321Acumula.clear();
				queMRegC321Filtro.clear();
			}
				
			// C350
			if (registroMarcado("C350", "")) {
				//C350
				gravaRegistroC350(parametro);
				gravaRegistro9900("C350", qtdRegC350);

				//C370
				gravaRegistro9900("C370", qtdRegC370);
				
				//C390
				gravaRegistro9900("C390", qtdRegC390);
				
				//MEMÓRIA - LIMPAR ESTRUTURAS DE DADOS UTILIZADAS NO C350
				queMAuxC350.clear();
				queMAuxC370.clear();
				queMRegC350.clear();
				queMRegC370.clear();
				queMRegC390.clear();

			}
			
			// C400
			if (registroMarcado("C400", "")) {
				//C400
				gravaRegistroC400(parametro, rs_queRegC400);
				gravaRegistro9900("C400", qtdRegC400);		
		
				// C405
				gravaRegistro9900("C405", qtdRegC405);
				
				// C410
				gravaRegistro9900("C410", qtdRegC410);
				
				//C420
				gravaRegistro9900("C420", qtdRegC420);
				
				//C425
				gravaRegistro9900("C425", qtdRegC425);
				
				//C460
				gravaRegistro9900("C460", qtdRegC460);
				
				//C470
				gravaRegistro9900("C470", qtdRegC470);
				
				//C490
				gravaRegistro9900("C490", qtdRegC490);
				
				//MEMÓRIA - LIMPA DADOS PARA PROX. REGISTROS
				queMRegC400.clear();	
				queMRegC405.clear();	
				queMRegC410.clear();	
				queMRegC420.clear();	
				queMRegC425.clear();	
				queMRegC425Locate.clear();	
				queMRegC460.clear();	
				queMRegC470.clear();	
				cliMRegC490.clear();	
			}
			
			
			// C495
			if(registroMarcado("C495","")) {
				//C495
				gravaRegistroC495(parametro, rs_queRegC400);
				// gravaRegistroC495 fills cliMRegC495 and geraRegistroComum writes it. The field
				// starts null, so it must have been assigned before the clear() below runs.
				qtdRegC495 += geraRegistroComum(parametro, "C495", cliMRegC495);
				
				gravaRegistro9900("C495", qtdRegC495);
				
				//MEMÓRIA - LIMPA DADOS PARA PROX. REGISTROS
				cliMRegC495.clear();
			}

			
			// C500
			if(registroMarcado("C500","") || registroMarcado("C600","")) {				
				try {
					//C500
					gravaRegistroC500(parametro, rs_queRegC500);
				}finally {
					JdbcUtils.closeResultSet(rs_queRegC500);
				}
			
				gravaRegistro9900("C500", qtdRegC500);		
				
				// C510
				gravaRegistro9900("C510", qtdRegC510);
			
				// C590
				gravaRegistro9900("C590", qtdRegC590);
			
				// LIMPA DADOS PARA PROX. REGISTROS
				queMRegC500.clear();
				queMRegC510.clear();
				queMRegC590.clear();
			}

			
			// C600
			if(registroMarcado("C600","")) {
				// C600
				gravaRegistroC600();
				gravaRegistro9900("C600", qtdRegC600);		
				
				// C601
				gravaRegistro9900("C601", qtdRegC601);
				
				// C610
				gravaRegistro9900("C610", qtdRegC610);
			
				// C690
				gravaRegistro9900("C690", qtdRegC690);
			
				// LIMPA DADOS PARA PROX. REGISTROS
				queMAuxC600.clear();
				queMAuxC610.clear();
				queMRegC600.clear();
				queMRegC601.clear();
				queMRegC610.clear();
				queMRegC690.clear();	
			}


			
			
			// C800
			if (registroMarcado("C800", "")) {
				//C800
				gravaRegistroBlocoC800(parametro);
				gravaRegistro9900("C800", qtdRegC800);
				
				// C850
				gravaRegistro9900("C850", qtdRegC850);
				
				// LIMPA DADOS PARA PROX. REGISTROS
				queMRegC800.clear();
				queMRegC850.clear();
				
			}

			// C860
			if (registroMarcado("C860", "")) {
				//C860
				gravaRegistroBlocoC860(parametro);
				gravaRegistro9900("C860", qtdRegC860);
				
				// C890
				gravaRegistro9900("C890", qtdRegC890);
				
				// LIMPA DADOS PARA PROX. REGISTROS
				queMRegC860.clear();
				queMRegC890.clear();
				
			}
			
			// C990
			if(registroMarcado("C990","")) {
				// C990 counts itself. For example, one C001, three C100, five C170 and the C990
				// give a block total of 10.
				qtdRegC990 = 1;
			}
			
			// Every counter is summed even when its record was not selected. They were all zeroed
			// at the start of the block, so unselected records add 0.
			qtdRegBlocoC = qtdRegC001 + qtdRegC100 + qtdRegC101 + qtdRegC110 + qtdRegC111 + qtdRegC112 + qtdRegC113 + qtdRegC114 + qtdRegC115 + qtdRegC116
					+ qtdRegC120 + qtdRegC130 + qtdRegC140 + qtdRegC141 + qtdRegC160 + qtdRegC170 + qtdRegC172 + qtdRegC173 + qtdRegC176 + qtdRegC178 + qtdRegC190 + qtdRegC195 + qtdRegC197
					+ qtdRegC300 + qtdRegC310 + qtdRegC320 + qtdRegC321
					+ qtdRegC350 + qtdRegC370 + qtdRegC390
					+ qtdRegC400 + qtdRegC405 + qtdRegC410 + qtdRegC420 + qtdRegC425 + qtdRegC460 + qtdRegC470 + qtdRegC490
					+ qtdRegC495
					+ qtdRegC500 + qtdRegC510 + qtdRegC590
					+ qtdRegC600 + qtdRegC601 + qtdRegC610 + qtdRegC690
					+ qtdRegC800 + qtdRegC850
					+ qtdRegC860 + qtdRegC890
					+ qtdRegC990;
			
			//C990
			geraTotalizador(parametro, "C990", qtdRegBlocoC);
			
			gravaRegistro9900("C990", qtdRegC990);
		} finally {
			// The cursors are closed here even if generation fails midway, including those already
			// closed earlier in the block.
			JdbcUtils.closeResultSet(rs_queRegC100);
			JdbcUtils.closeResultSet(rs_queTGFINUC100);
			JdbcUtils.closeResultSet(rs_queRegC350);
			JdbcUtils.closeResultSet(rs_queRegC400);
			JdbcUtils.closeResultSet(rs_queRegC500);
			JdbcUtils.closeResultSet(rs_queRegBaseSat);
		}
		
    }//FIM - geraBlocoC
    
    /**
     * Geração dos Registros E500
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE500(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE500Bean e500 : queMRegE500) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e500, e500.getReg());
    		++result;
    		
    		//Geracao dos Registros E510
    		qtdRegE510 += geraRegistroQueMRegE510(parametro, "E510", queMRegE510);
    		
    		//Geracao dos Registros E520
    		qtdRegE520 += geraRegistroE520(parametro);
    		
    	}
    	// The E500 buffers, including the E531 map, are emptied once the loop ends. A later run
    	// therefore starts with no leftover lines.
    	queMRegE500.clear();
		queMRegE510.clear();
		queMRegE520.clear();
		queMRegE530.clear();
		queMRegE530_DFis.clear();
		mapReg531List.clear();
    	return result;
    }//FIM - geraRegistroE500
    
    /**
     * Geração dos Registros E520
     *
     * @param parametro
     * @throws Exception
     */
    private int geraRegistroE520(LivUEFDBean parametro) throws Exception {
    	int result = 0;	    
    	for(QueMRegE520Bean e520 : queMRegE520) {
    		BackgroundProcess.getInstance().isCanceledProcess();
    		insereLinhaTXT(parametro, e520, e520.getReg());
    		++result;
    		
    		//Geracao dos Registros E530
    		qtdRegE530 += geraRegistroQueMRegE530(parametro, "E530", queMRegE530)
    				+ geraRegistroQueMRegE530_DFis(parametro, "E530", queMRegE530_DFis);
    	}
    	
    	return result;
    }//FIM - geraRegistroE520

    /**
     * Writes each E200 row followed by the E210 rows. The child lists are not filtered by parent,
     * so every E200 repeats all E210 rows. All E200 to E250 lists are cleared afterwards, so a
     * second call writes nothing until they are filled again.
     */
    private int geraRegistroE200(LivUEFDBean parametro) throws Exception {
        int result = 0;
        for (QueMRegE200Bean e200 : queMRegE200) {
        	BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, e200, e200.getReg());
            result++;
            qtdRegE210 += geraRegistroE210(parametro);
        }
        queMRegE200.clear();
        queMRegE210.clear();
        queMRegE220.clear();
        queMRegE230.clear();
        queMRegE240.clear();
        queMRegE250.clear();
        return result;
    }

    /**
     * For each E210, writes all E220 rows (with their E230 and E240 rows) and then all E250 rows.
     * Counts are added to the running qtdReg fields.
     */
    private int geraRegistroE210(LivUEFDBean parametro) throws Exception {
        int result = 0;
        for (QueMRegE210Bean e210 : queMRegE210) {
        	BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, e210, e210.getReg());
            result++;
            qtdRegE220 += geraRegistroE220(parametro);
            qtdRegE250 += geraRegistroQueMRegE250(parametro, "E250", queMRegE250);
        }
        return result;
    }

    private int geraRegistroE220(LivUEFDBean parametro) throws Exception {
        int result = 0;
        for (QueMRegE220Bean e220 : queMRegE220) {
        	BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, e220, e220.getReg());
            result++;
            qtdRegE230 += geraRegistroE230(parametro, e220);
            qtdRegE240 += geraRegistroE240(parametro, e220);
        }
        return result;
    }

    private int geraRegistroE230(LivUEFDBean parametro, QueMRegE220Bean e220) throws Exception {
        int result = 0;
        for (QueMRegE230Bean e230 : queMRegE230) {
        	BackgroundProcess.getInstance().isCanceledProcess();
        	// Only E230 rows with the same NUAJA as the parent E220 are written.
        	if (e230.getNuaja() == e220.getNuaja()) {
        		insereLinhaTXT(parametro, e230, e230.getReg());
                result++;
        	}
        }
        return result;
    }

    private int geraRegistroE240(LivUEFDBean parametro, QueMRegE220Bean e220) throws Exception {
        int result = 0;
        for (QueMRegE240Bean e240 : queMRegE240) {
        	BackgroundProcess.getInstance().isCanceledProcess();
        	// Only E240 rows with the same NUAJA as the parent E220 are written.
        	if (e240.getNuaja() == e220.getNuaja()) {
        		insereLinhaTXT(parametro, e240, e240.getReg());
                result++;
        	}
        }
        return result;
    }

    private int geraRegistroE300(LivUEFDBean parametro, QueMRegE220Bean e220) throws Exception {
        int result = 0;
        for (QueMRegE240Bean e240 : queMRegE240) {
        	BackgroundProcess.getInstance().isCanceledProcess();
        	if (e240.getNuaja() == e220.getNuaja()) {
        		insereLinhaTXT(parametro, e240, e240.getReg());
                result++;
        	}
        }
        return result;
    }

    /**
     * A block counts as marked only when its key is present in memTGFEFB.
     */
    private boolean blocoMarcado(String bloco) {
        return memTGFEFB.containsKey(bloco);
    }

    /**
     * Start and end dates are written as ddMMyyyy. E110 and its children are built only when
     * comFilhos is true.
     */
    private void gravaRegistroE100(boolean comFilhos, LivUEFDBean parametro) throws Exception {
        final QueMRegE100Bean e100 = new QueMRegE100Bean();
        e100.setReg("E100");
        e100.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
        e100.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
        queMRegE100.add(e100);
        
        if (comFilhos) {
        	gravaRegistroE110(parametro);
        }
    }

    private void gravaRegistroE110(LivUEFDBean parametro) throws Exception {
    	final MutableDouble valorTotal2 = new MutableDouble();
		final MutableDouble valorTotal3 = new MutableDouble();
		final MutableDouble valorTotal6 = new MutableDouble();
		final MutableDouble valorTotal7 = new MutableDouble();
		final MutableDouble valorTotal12 = new MutableDouble();
		final MutableDouble valorTotal15 = new MutableDouble();
		
        // If E110 is not marked, nothing below runs. E111, E115 and E116 are skipped, and the C197
        // totals are not reset, so they carry into the next call.
        if (!registroMarcado("E110", "")) {
            return;
        }
    	final QueMRegE110Bean e110 = new QueMRegE110Bean();
        e110.setReg("E110");
        // Must run before the setters below. It resets and fills valorTotal2 to valorTotal15,
        // which feed the adjustment, reversal, deduction and special-debit fields. If E111 is not
        // marked, the totals stay at the 0.0 they were created with.
        gravaRegistroE111(valorTotal2, valorTotal3, valorTotal6, valorTotal7, valorTotal12, valorTotal15, parametro);
        e110.setVlTotDebitos(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), BigDecimal.ONE, parametro.getDtInicial(), "C", 0L));
        e110.setVlAjDebitos(valortotalc197E110vlAjDebitos);
        e110.setVlTotAjDebitos(BigDecimal.valueOf(valorTotal2.doubleValue()));
        e110.setVlEstornosCred(BigDecimal.valueOf(valorTotal3.doubleValue()));
        e110.setVlTotCreditos(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), new BigDecimal(5), parametro.getDtInicial(), "C", 0L));
        e110.setVlAjCreditos(valortotalc197E110vlAjCreditos);
        e110.setVlTotAjCreditos(BigDecimal.valueOf(valorTotal6.doubleValue()));
        e110.setVlEstornosDeb(BigDecimal.valueOf(valorTotal7.doubleValue()));
        e110.setVlSldCredorAnt(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), new BigDecimal(9), parametro.getDtInicial(), "C", 0L));
        // Balance = debits + debit adjustments + total debit adjustments + credit reversals −
        // credits − credit adjustments − total credit adjustments − debit reversals − previous
        // credit balance. For example, 1000 + 0 + 50 + 0 − 800 − 0 − 0 − 0 − 100 = 150.
        e110.setVlSldApurado(e110.getVlTotDebitos().add(e110.getVlAjDebitos()).add(e110.getVlTotAjDebitos()).add(e110.getVlEstornosCred()).subtract(e110.getVlTotCreditos())
                .subtract(e110.getVlAjCreditos()).subtract(e110.getVlTotAjCreditos()).subtract(e110.getVlEstornosDeb()).subtract(e110.getVlSldCredorAnt()));
        if (e110.getVlSldApurado().compareTo(BigDecimal.ZERO) < 0) {
            e110.setVlSldApurado(BigDecimal.ZERO);
        }
        // Deductions combine the E111 type-12 total with the C197 deduction total.
        e110.setVlTotDed(BigDecimal.valueOf(valorTotal12.doubleValue()).add(valortotalc197E110vlTotDed));
        // The amount to pay is the clamped balance minus deductions. With a balance of 150 and
        // deductions of 200 this gives −50, which the next check raises to 0.
        e110.setVlIcmsRecolher(e110.getVlSldApurado().subtract(e110.getVlTotDed()));
        if (e110.getVlIcmsRecolher().compareTo(BigDecimal.ZERO) < 0) {
            e110.setVlIcmsRecolher(BigDecimal.ZERO);
        }
        e110.setVlSldCredorTransportar(dmLIV.getValorTGFAJA(parametro.getCodEmpresa(), new BigDecimal(14), parametro.getDtInicial(), "C", 0L));
        e110.setDebEsp(valortotalc197E110debEsp.add(BigDecimal.valueOf(valorTotal15.doubleValue())));
        queMRegE110.add(e110);
        
        //<editor-fold defaultstate="collapsed" desc="REGISTRO_E 115">
		gravaRegistroE115(parametro);
		//</editor-fold>

		//<editor-fold defaultstate="collapsed" desc="REGISTRO_E 116">
        gravaRegistroE116(parametro);
		//</editor-fold>

        valortotalc197E110vlAjDebitos = BigDecimal.ZERO;
        valortotalc197E110vlAjCreditos = BigDecimal.ZERO;
        valortotalc197E110vlTotDed = BigDecimal.ZERO;
        valortotalc197E110debEsp = BigDecimal.ZERO;
    }

    private void gravaRegistroE116(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("E116", "")) {
            return;
        }
        try {
            abreTGFOIR(parametro, 0, "C", "");
            while (rs_queTGFOIR.next()) {
            	BackgroundProcess.getInstance().isCanceledProcess();
                final QueMRegE116Bean e116 = new QueMRegE116Bean();
                e116.setReg("E116");
                e116.setCodOr(StringUtils.stringZero(rs_queTGFOIR.getBigDecimal("CODOBR"), 3));
                e116.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
                e116.setDtVcto(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy"));
                e116.setCodRec(rs_queTGFOIR.getString("CODREC").trim());
                // Without a process number, the three process fields are written empty.
                if (!rs_queTGFOIR.getString("NUMPROCESSO").isEmpty()) {
                    e116.setNumProc(rs_queTGFOIR.getString("NUMPROCESSO"));
                    e116.setIndProc(rs_queTGFOIR.getString("ORIGPROCESSO"));
                    e116.setProc(rs_queTGFOIR.getString("DESCRPROCESSO"));
                }
                else {
                    e116.setNumProc("");
                    e116.setIndProc("");
                    e116.setProc("");
                }
                e116.setTxtCompl(rs_queTGFOIR.getString("DESCRCOMPL").trim());
                // The reference month is formatted as MMyyyy.
                e116.setMesRef(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));
                queMRegE116.add(e116);
            }
        }
        finally {
            JdbcUtils.closeResultSet(rs_queTGFOIR);
        }
    }

    private void gravaRegistroE115(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("E115", "")) {
            return;
        }
        abreTGFIAA(parametro,"");
        try {
            while (rs_queTGFIAA.next()) {
            	BackgroundProcess.getInstance().isCanceledProcess();
				final QueMRegE115Bean e115 = new QueMRegE115Bean();
                e115.setReg("E115");
                e115.setCodInfAdic(rs_queTGFIAA.getString("CODIGO"));
                e115.setVlInfAdic(rs_queTGFIAA.getBigDecimal("VALOR"));
                e115.setDescrComplAj(rs_queTGFIAA.getString("DESCRIAA").trim());
				queMRegE115.add(e115);
            }
        }
        finally {
            JdbcUtils.closeResultSet(rs_queTGFIAA);
        }
    }

    private void gravaRegistroE111(MutableDouble valorTotal2, MutableDouble valorTotal3, MutableDouble valorTotal6, MutableDouble valorTotal7, MutableDouble valorTotal12, MutableDouble valorTotal15, LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("E111", "")) {
            return;
        }
    	final MutableDouble curValorTotal = new MutableDouble();
        valorTotal2.setValue(0.0);
        valorTotal3.setValue(0.0);
        valorTotal6.setValue(0.0);
        valorTotal7.setValue(0.0);
        valorTotal12.setValue(0.0);
        valorTotal15.setValue(0.0);
        queRegE111.resetSqlBuf();
        queRegE111.appendSql(DefaultRegE111);
        queRegE111.setNamedParameter("CODEMP", parametro.getCodEmpresa());
        queRegE111.setNamedParameter("DTREF", parametro.getDtInicial());
        queRegE111.setNamedParameter("TIPIMPOSTO", "C");
        queRegE111.setNamedParameter("CODUF", 0);
        rs_queRegE111 = new ResultSetDecorator(queRegE111.executeQuery(), "queRegE111");
        try {
        	String strTipApuracao;
            while (rs_queRegE111.next()) {
            	BackgroundProcess.getInstance().isCanceledProcess();
				// curValorTotal is handed to gravaRegistroE113 before it is read. Nothing else in
				// this loop sets it, so the amount added to the totals and written as the
				// adjustment value comes from that call.
				gravaRegistroE113(curValorTotal, parametro);
                final BigDecimal intTipApuracao = rs_queRegE111.getBigDecimal("TIPAPURACAO");
                // A DEBESP of "S" wins over TIPAPURACAO. The mapping is: 100 or DEBESP to "5", 2
                // to "0", 3 to "1", 6 to "2", 7 to "3", 12 to "4", 101 to "9". Any other type is
                // skipped, with no E111 row and nothing added to a total. Both "5" and "9" go to
                // valorTotal15, the special-debit total.
                if ("S".equals(rs_queRegE111.getString("DEBESP")) || intTipApuracao.compareTo(new BigDecimal(100)) == 0) {
                    strTipApuracao = "5";
                    valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(2)) == 0) {
                    strTipApuracao = "0";
                    valorTotal2.setValue(valorTotal2.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(3)) == 0) {
                    strTipApuracao = "1";
                    valorTotal3.setValue(valorTotal3.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(6)) == 0) {
                    strTipApuracao = "2";
                    valorTotal6.setValue(valorTotal6.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(7)) == 0) {
                    strTipApuracao = "3";
                    valorTotal7.setValue(valorTotal7.doubleValue() + curValorTotal.doubleValue());
                }
                else if (intTipApuracao.compareTo(new BigDecimal(12)) == 0) {
                    strTipApuracao = "4";
                    valorTotal12.setValue(valorTotal12.doubleValue() + curValorTotal.doubleValue());
                }
                else {
                    if (intTipApuracao.compareTo(new BigDecimal(101)) != 0) {
                        continue;
                    }
                    strTipApuracao = "9";
                    valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
                }
				final QueMRegE111Bean e111 = new QueMRegE111Bean();
                e111.setReg("E111");
                // The code is UF + "0" + type digit + TIPAJUSTE padded to four digits with zeros.
                // UF "SP", digit "0" and TIPAJUSTE 12 give "SP000012".
                String strAux = rs_queReg0000.getString("UF") + "0" + strTipApuracao + StringUtils.padl(rs_queRegE111.getBigDecimal("TIPAJUSTE"), 4, '0');
                e111.setCodAjApur(strAux);
                strAux = "";
                // The standard observation text is used only when CODOBSPADRAO is not zero. In
                // either case OBSERVACAO is appended after a space and the result is trimmed, so
                // an empty prefix leaves no leading space.
                if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) != 0) {
                    strAux = StringUtils.trim(rs_queRegE111.getString("OBSERVACAO_OBS"));
                }
                strAux = strAux + " " + StringUtils.trim(rs_queRegE111.getString("OBSERVACAO"));
                e111.setDescrComplAj(retirarLineFeed(StringUtils.trim(strAux)));
				// Reads the current rs_queRegE111 row, so it must stay inside this loop, before
				// next() advances the cursor.
				gravaRegistroE112();
                e111.setVlAjApur(BigDecimal.valueOf(curValorTotal.doubleValue()));
                e111.setNuaja(rs_queRegE111.getLong("NUAJA"));
                queMRegE111.add(e111);
            }
            queRegE111TAA.setNamedParameter("CODEMP", parametro.getCodEmpresa());
            queRegE111TAA.setNamedParameter("DTINI", parametro.getDtInicial());
            queRegE111TAA.setNamedParameter("DTFIM", parametro.getDtFinal());
            rs_queRegE111TAA = new ResultSetDecorator(queRegE111TAA.executeQuery(), "queRegE111TAA");
            // Agreement rows use the same code-to-digit mapping, but only for 2, 3, 6, 7 and 12;
            // any other CODIGO is skipped. These rows get no NUAJA.
            while (rs_queRegE111TAA.next()) {
        		BackgroundProcess.getInstance().isCanceledProcess();
        		DynamicVO queTGFTAA = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("TermoAcordoApuracao", new Object[] { rs_queRegE111TAA.getBigDecimal("CODCFO"), parametro.getCodEmpresa(), rs_queRegE111TAA.getBigDecimal("CODIGO") });
        		curValorTotal.setValue(rs_queRegE111TAA.getDouble("VALOR"));
				final BigDecimal intTipApuracao = rs_queRegE111TAA.getBigDecimal("CODIGO");
				if (intTipApuracao.compareTo(new BigDecimal(2)) == 0) {
					strTipApuracao = "0";
					valorTotal2.setValue(valorTotal2.doubleValue() + curValorTotal.doubleValue());
				}
				else if (intTipApuracao.compareTo(new BigDecimal(3)) == 0) {
					strTipApuracao = "1";
					valorTotal3.setValue(valorTotal3.doubleValue() + curValorTotal.doubleValue());
				}
				else if (intTipApuracao.compareTo(new BigDecimal(6)) == 0) {
					strTipApuracao = "2";
					valorTotal6.setValue(valorTotal6.doubleValue() + curValorTotal.doubleValue());
				}
				else if (intTipApuracao.compareTo(new BigDecimal(7)) == 0) {
					strTipApuracao = "3";
					valorTotal7.setValue(valorTotal7.doubleValue() + curValorTotal.doubleValue());
				}
				else {
					if (intTipApuracao.compareTo(new BigDecimal(12)) != 0) {
						continue;
					}
					strTipApuracao = "4";
					valorTotal12.setValue(valorTotal12.doubleValue() + curValorTotal.doubleValue());
				}
				final QueMRegE111Bean e111 = new QueMRegE111Bean();
				e111.setReg("E111");
				String strAux = rs_queReg0000.getString("UF") + "0" + strTipApuracao + StringUtils.padl(queTGFTAA.asBigDecimal("TIPAJUSTE"), 4);
				e111.setCodAjApur(strAux);
				e111.setDescrComplAj(retirarLineFeed(StringUtils.trim(queTGFTAA.asString("TEXTO"))));
				e111.setVlAjApur(BigDecimal.valueOf(curValorTotal.doubleValue()));
				queMRegE111.add(e111);
			}
            // Sorting after both loops interleaves the two sources by adjustment code.
            // Collections.sort is stable, so rows with equal codes keep their insertion order.
            Collections.sort(queMRegE111, new Comparator<QueMRegE111Bean>() {
                public int compare(QueMRegE111Bean o1, QueMRegE111Bean o2) {
                    if (o1.getCodAjApur().compareTo(o2.getCodAjApur()) > 0) {
                        return 1;
                    }
                    if (o1.getCodAjApur().compareTo(o2.getCodAjApur()) < 0) {
                        return -1;
                    }
                    return 0;
                }
            });
        }
        finally {
            JdbcUtils.closeResultSet(rs_queRegE111);
            JdbcUtils.closeResultSet(rs_queRegE111TAA);
        }
    }

    private String retirarLineFeed(String strTexto) {
        String result = StringUtils.replaceString(strTexto, "\n", "");
        result = StringUtils.replaceString(result, "\r", "");
        // "|" separates fields in EFD text lines, so it is replaced with a space rather than
        // removed.
        result = StringUtils.replaceString(result, "|", " ");
        // The cut to 255 characters happens before the trim.
        return StringUtils.copy(result, 1, 255).trim();
    }

    private void gravaRegistroE112() throws Exception {
        if (!registroMarcado("E112", "")) {
            return;
        }
        // No E112 row is written when NUMDA, NUMPROCESSO and DESCRPROCESSO are all empty and
        // ORIGPROCESSO is null.
        if ("".equals(rs_queRegE111.getString("NUMDA")) && "".equals(rs_queRegE111.getString("NUMPROCESSO")) && rs_queRegE111.isFieldNull("ORIGPROCESSO") && "".equals(rs_queRegE111.getString("DESCRPROCESSO"))) {
        	// Não há informações relacionadas aos campos
            return;
        }
        final QueMRegE112Bean e112 = new QueMRegE112Bean();
        e112.setReg("E112");
        e112.setNumDa(rs_queRegE111.getString("NUMDA"));
        e112.setNumProc(rs_queRegE111.getString("NUMPROCESSO"));
        if (rs_queRegE111.isFieldNull("ORIGPROCESSO")) {
            e112.setIndProc("");
        }
        else {
            e112.setIndProc(rs_queRegE111.getString("ORIGPROCESSO"));
        }
        e112.setProc(rs_queRegE111.getString("DESCRPROCESSO"));
        // The complementary text comes from the standard observation only when CODOBSPADRAO is not
        // zero.
        if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) == 0) {
            e112.setTxtCompl("");
        }
        else {
            e112.setTxtCompl(retirarLineFeed(rs_queRegE111.getString("OBSERVACAO_OBS")));
        }
        e112.setNuaja(rs_queRegE111.getLong("NUAJA"));
        queMRegE112.add(e112);
    }

	/**
	 * Resets valorTotal and then adds every VLRAJUSTE of the adjustment NUAJA in rs_queRegE111, so
	 * rs_queRegE111 must already be positioned on a row.
	 */
	private void gravaRegistroE113(MutableDouble valorTotal, LivUEFDBean parametro) throws Exception {
		boolean booE113Marcado = registroMarcado("E113", "");

		valorTotal.setValue(0.0);

		queRegE113.setNamedParameter("NUAJA", rs_queRegE111.getBigDecimal("NUAJA"));
		this.rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");

		try {
			while (this.rs_queRegE113.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// Only rows with a nonzero NUMDOC are written, and only when E113 is marked. The
				// total on the last lines still counts every row.
				if (booE113Marcado && rs_queRegE113.getBigDecimal("NUMDOC").compareTo(BigDecimal.ZERO) != 0) {
					QueMRegE113Bean e113 = new QueMRegE113Bean();
					e113.setReg("E113");
					e113.setCodPart(BasDTSIService.formatCodpart(rs_queRegE113.getBigDecimal("CODPARC")));
					guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), "E113");
					e113.setCodMod(dmTsi.getCodModDocGov(rs_queRegE113.getBigDecimal("CODMODDOC")));
					e113.setSer(StringUtils.trim(rs_queRegE113.getString("SERIENOTA")));
					e113.setSub("");
					e113.setNumDoc(rs_queRegE113.getLong("NUMDOC"));
					e113.setDtDoc(rs_queRegE113.getTimestamp("DTDOC") == null ? "" : StringUtils.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"), "ddMMyyyy"));

					// CODPROD zero means the row has no item, so COD_ITEM stays empty and no
					// product or unit is collected.
					if (rs_queRegE113.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 0) {
						e113.setCodItem("");
					} else {
						e113.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"), rs_queRegE113.getLong("CODPROD")));
						guardarProduto(rs_queRegE113.getLong("CODPROD"), e113.getCodItem(), "", "", 0);

						// If the product entity is not found, the unit is simply not collected and
						// the line is still written.
						try {
							DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", rs_queRegE113.getBigDecimal("CODPROD"));
							guardarUnidade(queDadosProdVO.asString("CODVOL"), "N");
						} catch (FinderException err) {
							;
						}
					}
					e113.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
					e113.setNuaja(rs_queRegE111.getLong("NUAJA"));
					// CHV_DOCE is shown only from file version 10 on.
					e113.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
					e113.setChv_doce(StringUtils.getNullAsEmpty(rs_queRegE113.getString("CHAVEELETRONICA")).trim());
					queMRegE113.add(e113);
				}

				// Sums every adjustment row, written or not, so the total matches all adjustments
				// of this NUAJA.
				valorTotal.setValue(valorTotal.doubleValue() + rs_queRegE113.getDouble("VLRAJUSTE"));
			}
		} finally {
			// Closed in finally so the cursor is released even when a row throws.
			JdbcUtils.closeResultSet(rs_queRegE113);
		}
	}

	/**
	 * Units are keyed by their trimmed upper-case text, and the first call for a unit sets its
	 * flags. With "S", CODVOLPK stays empty. Empty units are ignored, and a null unit throws on
	 * trim.
	 */
	private void guardarUnidade(String unidade, String unidadePorParceiro) {
		unidade = unidade.trim();

		if (!unidade.isEmpty() && !cliVol0190.containsKey(unidade.toUpperCase())) {
			cliVol0190Bean c0190 = new cliVol0190Bean();
			c0190.setCodVol(unidade.toUpperCase());

			if ("S".equals(unidadePorParceiro)) {
				c0190.setCodVolPk("");
				c0190.setUnidadePorParceiro("S");
			} else {
				c0190.setCodVolPk(unidade.toUpperCase());
				c0190.setUnidadePorParceiro("N");
			}

			cliVol0190.put(unidade.toUpperCase(), c0190);
		}
	}

	/**
	 * The key joins product, upper-case unit and control, e.g. 15, "cx", "A" gives "15-CX-A". The
	 * first factor recorded for a key is kept. Each new entry is also appended to its product's
	 * list in cliVol0220Prod.
	 */
	private void guardarUnidadeAlternativa(BigDecimal codProd, String unidade, String controle, BigDecimal fatorConversao) {
		if (codProd.intValue() != 0 && !"".equals(unidade) && !"".equals(controle)) {
			String key = codProd.toString() + "-" + unidade.toUpperCase() + "-" + controle;

			if (!cliVol0220.containsKey(key)) {
				CliVol0220Bean c0220 = new CliVol0220Bean();
				c0220.setCodprod(codProd.longValue());
				c0220.setCodvol(unidade.toUpperCase());
				c0220.setControle(controle);
				c0220.setFatorConversao(fatorConversao);

				cliVol0220.put(key, c0220);

				List<CliVol0220Bean> c0220list = cliVol0220Prod.get(codProd);

				if (c0220list == null) {
					c0220list = new ArrayList<>();
					cliVol0220Prod.put(codProd, c0220list);
				}

				c0220list.add(c0220);
			}
		}
	}

	/**
	 * Duplicates are detected through CliProd0200Bean.equals with a linear scan. A zero product or
	 * empty code is skipped.
	 */
	private void guardarProduto(long codProd, String produtoNFE, String unidInv, String descrItem, int tipoItem) {
		if (codProd != 0 && !"".equals(produtoNFE)) {
			CliProd0200Bean c0200 = new CliProd0200Bean();
			c0200.setCodProd(codProd);
			c0200.setProdutoNfe(produtoNFE);
			c0200.setUnidInv(unidInv);
			c0200.setDescrItem(descrItem);
			c0200.setTipoItem(tipoItem);

			if (!cliProd0200.contains(c0200)) {
				cliProd0200.add(c0200);
			}
		}
	}

	/**
	 * Order of choice: the trimmed PRODUTONFE text. Otherwise, when the company issues NF-e per
	 * the current rs_queReg0000 row, the product's REFERENCIA if its PRODUTONFE flag is 1.
	 * Otherwise the numeric code. Any lookup failure falls back to the numeric code.
	 */
	private String getCodigoProduto(String produtoNFE, long codProd) throws Exception {
		String result = "";

		if (!StringUtils.isEmpty(produtoNFE)) {
			result = produtoNFE.trim();
		} else {
			if (dmTsi.ehNFE_NaEmpresa(rs_queReg0000.getString("NFE"))) {
				try {
					DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", BigDecimal.valueOf(codProd));
					if (queDadosProdVO.asBigDecimal("PRODUTONFE").compareTo(BigDecimal.ONE) == 0) {
						result = StringUtils.trim(queDadosProdVO.asString("REFERENCIA"));
					} else {
						result = String.valueOf(codProd);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = String.valueOf(codProd);
				}
			} else {
				result = String.valueOf(codProd);
			}
		}

		return result;
	}

	private void guardarParceiro(BigDecimal codParc, String strRegistro) {
		// A zero partner code is never collected.
		if (codParc.compareTo(BigDecimal.ZERO) != 0 && !cliParc0150.contains(codParc)) {
			cliParc0150.add(codParc);
		}
	}

	/**
	 * Clears the E1xx lists before and after generation, so each call starts and ends empty.
	 * Nothing, including the 9900 counts, is written when E100 is not marked.
	 */
	private void gravaRegistroE100(LivUEFDBean parametro) throws Exception {
		int i = 0;
		Timestamp datInicial = null;
		Timestamp datFinal = null;
		int ano = 0;
		int mes = 0;
		int dia = 0;

		if (!registroMarcado("E100", "")) {
			return;
		}

		queMRegE100.clear();
		queMRegE110.clear();
		queMRegE111.clear();
		queMRegE112.clear();
		queMRegE113.clear();
		queMRegE115.clear();
		queMRegE116.clear();

		String strAux = rs_queReg0000.getString("SALDOLIVQUINZ");
		strAux = "M";
		if (strAux.equals("M")) {
			gravaRegistroE100(true, parametro);

			qtdRegE100 += geraRegistroE100(parametro);
		} else if (strAux.equals("Q")) {
			ano = getYearFromTimestamp(parametro.getDtInicial());
			mes = getMonthFromTimestamp(parametro.getDtInicial());
			dia = getDayFromTimestamp(parametro.getDtInicial());

			// Splits the month into 1–15 and 16–end. Each end date is clipped to DtFinal. E.g.
			// DtInicial day 1 and DtFinal day 31 give 1–15 and 16–31.
			for (i = 1; i <= 2; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (dia >= 1 && dia <= 15) {
					datInicial = encodeDate(ano, mes, dia);
					datFinal = encodeDate(ano, mes, 15);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

					dia = 16;
				} else {
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						// Returning here skips the 9900 counts and the final clearing below.
						return;
					}
					datFinal = estbib.DataFimMes(parametro.getDtInicial());
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
				}

				gravaRegistroE100(true, parametro);

				qtdRegE100 += geraRegistroE100(parametro);
			}
		} else if (strAux.equals("D")) {
			ano = getYearFromTimestamp(parametro.getDtInicial());
			mes = getMonthFromTimestamp(parametro.getDtInicial());
			dia = getDayFromTimestamp(parametro.getDtInicial());

			// Splits the month into 1–10, 11–20 and 21–end, stopping once a start passes DtFinal.
			for (i = 1; i <= 3; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (dia >= 1 && dia <= 10) {
					datInicial = encodeDate(ano, mes, dia);
					datFinal = encodeDate(ano, mes, 10);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

					dia = 11;
				} else if (dia >= 11 && dia <= 20) {
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						return;
					}
					datFinal = encodeDate(ano, mes, 20);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

					dia = 21;
				} else {
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						return;
					}
					datFinal = estbib.DataFimMes(parametro.getDtInicial());
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}

				}

				gravaRegistroE100(true, parametro);

				qtdRegE100 += geraRegistroE100(parametro);
			}
		} else {
			// Any frequency other than M, Q or D stops the generation.
			throw new Exception("A empresa deve estar configurada com Freqüência do saldo livro ICMS decendial, quinzenal ou mensal.");
		}

		gravaRegistro9900("E100", qtdRegE100);
		gravaRegistro9900("E110", qtdRegE110);
		gravaRegistro9900("E111", qtdRegE111);
		gravaRegistro9900("E112", qtdRegE112);
		gravaRegistro9900("E113", qtdRegE113);
		gravaRegistro9900("E115", qtdRegE115);
		gravaRegistro9900("E116", qtdRegE116);

		queMRegE100.clear();
		queMRegE110.clear();
		queMRegE111.clear();
		queMRegE112.clear();
		queMRegE113.clear();
		queMRegE115.clear();
		queMRegE116.clear();

	}

	/**
	 * Rebuilds all G1xx lists from scratch. Nothing is produced unless both G110 and G125 are
	 * marked.
	 */
	private void gravaRegistroG110(LivUEFDBean parametro) throws Exception {

		MutableDouble curSomaParcelasG126 = new MutableDouble();
		QueMRegG125Bean g125;
		QueMRegG110Bean g110;

		queMRegG110.clear();
		queMRegG125.clear();
		queMRegG126.clear();
		queMRegG130.clear();
		queMRegG140.clear();

		BigDecimal curSomaSaldoInicial = BigDecimal.ZERO;
		BigDecimal curSomaParcelasG125 = BigDecimal.ZERO;
		curSomaParcelasG126.setValue(0.0d);

		if (registroMarcado("G110", "") && registroMarcado("G125", "")) {
			// The G125 result set is rewound before reading, so it must be scrollable.
			this.rs_queRegG125.beforeFirst();
			while (this.rs_queRegG125.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueRegG125CalculatedBean regG125CalculateFields = startRegG125CalcFields(parametro, rs_queRegG125);

				g125 = new QueMRegG125Bean();
				g125.setReg("G125");
				g125.setCodProd(rs_queRegG125.getLong("CODPROD"));
				g125.setCodIndBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
				guardarBem(rs_queRegG125.getBigDecimal("CODPROD"), StringUtils.trim(rs_queRegG125.getString("CODBEM")));
				g125.setTipoMov(regG125CalculateFields.getTipoMov());

				// An "SI" movement is dated at the period start. Its four ICMS amounts, unrounded,
				// add up to the G110 initial balance.
				if (g125.getTipoMov().equals("SI")) {
					g125.setDtMov(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));

					curSomaSaldoInicial = curSomaSaldoInicial.add(rs_queRegG125.getBigDecimal("VLRICMSCIAP")).add(rs_queRegG125.getBigDecimal("VLRICMSSTCIAP")).add(rs_queRegG125.getBigDecimal("VLRICMSFRTCIAP")).add(rs_queRegG125.getBigDecimal("VLRICMSDIFCIAP"));

				} else {
					g125.setDtMov(StringUtils.formatTimestamp(rs_queRegG125.getTimestamp("DTCOMPRA"), "ddMMyyyy"));
				}

				// Each amount is rounded to 2 decimals half-up before formatting, e.g. 10.005
				// becomes 10.01.
				g125.setVlImobIcmsOp(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
				g125.setVlImobIcmsSt(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSSTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
				g125.setVlImobIcmsFrt(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSFRTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
				g125.setVlImobIcmsDif(PersistenceHelper.formatBigDecimal(rs_queRegG125.getBigDecimal("VLRICMSDIFCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));

				g125.setNumParc(String.valueOf(regG125CalculateFields.getNroParcela()));
				BigDecimal curCreditoMensal = regG125CalculateFields.getCreditoMensal();
				g125.setVlParcPass(PersistenceHelper.formatBigDecimal(curCreditoMensal));
				curSomaParcelasG125 = curSomaParcelasG125.add(curCreditoMensal);

				queMRegG125.add(g125);

				// curSomaParcelasG126 is passed by reference and accumulates across all assets for
				// G110.
				gravaRegistroG126CreditoExtemporaneo(curSomaParcelasG126, parametro, g125);
				gravaRegistroG130(rs_queRegG125.getBigDecimal("NUNOTA"), parametro, g125);

				// Movimento 'BA'
				if (XBase.getDateInitialMonth(this.rs_queRegG125.getTimestamp("DTFIMREFCIAP")).getTime() == XBase.getDateInitialMonth(parametro.getDtInicial()).getTime()) {
					QueMRegG125Bean g125Aux = new QueMRegG125Bean();
					g125Aux.setReg("G125");
					g125Aux.setCodProd(this.rs_queRegG125.getLong("CODPROD"));
					g125Aux.setCodIndBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
					guardarBem(rs_queRegG125.getBigDecimal("CODPROD"), StringUtils.trim(rs_queRegG125.getString("CODBEM")));
					g125Aux.setTipoMov("BA");
					g125Aux.setDtMov(StringUtils.formatTimestamp(this.rs_queRegG125.getTimestamp("DTFIMREFCIAP"), "ddMMyyyy"));
					g125Aux.setVlImobIcmsOp("");
					g125Aux.setVlImobIcmsSt("");
					g125Aux.setVlImobIcmsFrt("");
					g125Aux.setVlImobIcmsDif("");
					g125Aux.setNumParc("");
					g125Aux.setVlParcPass("");

					queMRegG125.add(g125Aux);
				}

				// A written-off asset gets one more line, only when the write-off note is found.
				// Its movement type comes from that note and its date from DTBAIXA.
				if ("S".equals(regG125CalculateFields.getBaixado())) {
					queNota.setNamedParameter("NUNOTA", rs_queRegG125.getBigDecimal("NUNOTABAIXA"));
					this.rs_queNota = new ResultSetDecorator(queNota.executeQuery(), "queNota");

					try {
						if (this.rs_queNota.next()) {
							g125 = new QueMRegG125Bean();
							g125.setReg("G125");
							g125.setCodProd(rs_queRegG125.getLong("CODPROD"));
							g125.setCodIndBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
							guardarBem(rs_queRegG125.getBigDecimal("CODPROD"), StringUtils.trim(rs_queRegG125.getString("CODBEM")));
							g125.setTipoMov(rs_queNota.getString("TIPMOVBEMSPED"));
							g125.setDtMov(StringUtils.formatTimestamp(this.rs_queRegG125.getTimestamp("DTBAIXA"), "ddMMyyyy"));
							g125.setVlImobIcmsOp("");
							g125.setVlImobIcmsSt("");
							g125.setVlImobIcmsFrt("");
							g125.setVlImobIcmsDif("");
							g125.setNumParc("");
							g125.setVlParcPass("");

							queMRegG125.add(g125);
							gravaRegistroG130(rs_queRegG125.getBigDecimal("NUNOTABAIXA"), parametro, g125);
						}
					} finally {
						JdbcUtils.closeResultSet(this.rs_queNota);
					}
				}

			}

			queTributadasG110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTributadasG110.setNamedParameter("DATINI", parametro.getDtInicial());
			queTributadasG110.setNamedParameter("DATFIM", parametro.getDtFinal());

			try {
				this.rs_queTributadasG110 = new ResultSetDecorator(queTributadasG110.executeQuery(), "queTributadasG110");

				// G110 is written only when the totals query returns a row and at least one G125
				// line exists.
				if (this.rs_queTributadasG110.next() && !queMRegG125.isEmpty()) {
					g110 = new QueMRegG110Bean();
					g110.setReg("G110");
					g110.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
					g110.setDtFim(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));

					g110.setSaldoInIcms(curSomaSaldoInicial);

					g110.setSomParc(curSomaParcelasG125);

					g110.setVlTribExp(this.rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS"));

					// A gross revenue of zero or less gives total zero and index "0,00000000",
					// avoiding division by zero.
					if (this.rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA").compareTo(BigDecimal.ZERO) < 1) {
						g110.setVlTotal(BigDecimal.ZERO);
						g110.setIndPerSai("0,00000000");

					} else {
						g110.setVlTotal(this.rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA"));
						// The ratio keeps 4 significant digits and is then formatted with 8
						// decimals, e.g. 1234 / 3000 gives 0.4113.
						g110.setIndPerSai(PersistenceHelper.formatBigDecimal((g110.getVlTribExp().divide(g110.getVlTotal(), new MathContext(4))), 8));

					}

					if (g110.getSomParc() == BigDecimal.ZERO) {
						g110.setIcmsAprop(BigDecimal.ZERO);
					} else {
						// The index text is parsed back with a dot, e.g. a sum of 1000 times
						// 0.4113 gives 411.3.
						g110.setIcmsAprop(g110.getSomParc().multiply(new BigDecimal(g110.getIndPerSai().replace(",", "."))));
					}

					// new BigDecimal(double) keeps the exact binary value of the sum, with no
					// rounding here.
					g110.setSomIcmsOc(new BigDecimal(curSomaParcelasG126.doubleValue()));

					queMRegG110.add(g110);

					this.insereLinhaTXT(parametro, g110, g110.getReg());
					// Counted for the 9900 totals.
					this.qtdRegG110++;
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queTributadasG110);
			}
		}
	}

	// calcula os campos calculados do registro G125
	private QueRegG125CalculatedBean startRegG125CalcFields(LivUEFDBean parametro, ResultSetDecorator rsQueRegG125) throws Exception {

		var regG125Bean = new QueRegG125CalculatedBean();

		regG125Bean.setNroParcela(XBase.getQtdMonths(rsQueRegG125.getDate("DTINIREFCIAP"), parametro.getDtInicial()));

		// Only the first instalment is "IM"; every later one is "SI".
		if ((regG125Bean.getNroParcela() == 1)) {
			regG125Bean.setTipoMov("IM");
		} else {
			regG125Bean.setTipoMov("SI");
		}

		// When the asset is written off in the reporting month, the whole ICMS amount becomes a
		// deduction and no credit is taken.
		if (XBase.getDateInitialMonth(rsQueRegG125.getTimestamp("DTBAIXA")).getTime() == XBase.getDateInitialMonth(parametro.getDtInicial()).getTime()) {
			regG125Bean.setDataOco(rsQueRegG125.getTimestamp("DTBAIXA"));
			regG125Bean.setNumNotaOco(rsQueRegG125.getInt("NUMNOTABAIXA"));
			regG125Bean.setVlrDeducao(
					rsQueRegG125.getBigDecimal("VLRICMSCIAP")
							.add(rsQueRegG125.getBigDecimal("VLRICMSSTCIAP"))
							.add(rsQueRegG125.getBigDecimal("VLRICMSFRTCIAP"))
							.add(rsQueRegG125.getBigDecimal("VLRICMSDIFCIAP")));
			regG125Bean.setBaseCredito(BigDecimal.ZERO);
			regG125Bean.setFatorCiap(BigDecimal.ZERO);
			regG125Bean.setCreditoMensal(BigDecimal.ZERO);
			regG125Bean.setBaixado("S");
		} else {
			regG125Bean.setDataOco(rsQueRegG125.getTimestamp("DTCOMPRA"));
			regG125Bean.setNumNotaOco(rsQueRegG125.getLong("NUMNOTA"));
			regG125Bean.setVlrDeducao(BigDecimal.ZERO);
			// Each of the four ICMS parts is rounded to two places before summing, so 10.005 +
			// 10.005 gives 20.02, not 20.01.
			regG125Bean.setBaseCredito(
					rsQueRegG125.getBigDecimal("VLRICMSCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)
							.add(rsQueRegG125.getBigDecimal("VLRICMSSTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP))
							.add(rsQueRegG125.getBigDecimal("VLRICMSFRTCIAP").setScale(2, BigDecimal.ROUND_HALF_UP))
							.add(rsQueRegG125.getBigDecimal("VLRICMSDIFCIAP").setScale(2, BigDecimal.ROUND_HALF_UP)));
			// One over the month count, kept to two significant digits and then four places: 48
			// months gives 1/48 = 0.02083 -> 0.021 -> 0.0210. A zero QTDMESESCIAP makes the divide
			// throw ArithmeticException.
			regG125Bean.setFatorCiap(BigDecimalUtil.getRounded(BigDecimal.ONE.divide(rsQueRegG125.getBigDecimal("QTDMESESCIAP"), new MathContext(2)), 4));
			// A base of 4800.00 over 48 months gives a monthly credit of 100.00.
			regG125Bean.setCreditoMensal(
					regG125Bean.getBaseCredito().divide(rsQueRegG125.getBigDecimal("QTDMESESCIAP"), 2, RoundingMode.HALF_UP));
			regG125Bean.setBaixado("N");
		}

		return regG125Bean;
	}

	private void guardarBem(BigDecimal codProd, String codBem) {
		var c0300 = new CliBem0300Bean();
		c0300.setCodBem(codBem);
		c0300.setCodProd(codProd.longValue());
		// Empty asset codes are not stored, and a bean equal to one already listed is not added
		// again. cliBem0300 starts null and must be assigned before this runs.
		if (StringUtils.isNotEmpty(codBem) && !cliBem0300.contains(c0300)) {
			cliBem0300.add(c0300);
		}
	}

	private void gravaRegistroG130(BigDecimal nuNota, LivUEFDBean parametro, QueMRegG125Bean g125) throws Exception {
		Timestamp datInicial = XBase.getDateInitialMonth(parametro.getDtInicial());

		if ((!registroMarcado("G130", "")) || (nuNota.compareTo(BigDecimal.ZERO) == 0) || (g125.getTipoMov().equals("SI") && (datInicial.getTime() != dat01012011.getTime()))) {
			// nao marcado o registro G130
			// ou nota zerada
			// ou tipo Movimento SI fora de 01/01/2011
			// sai do registro G130
			return;
		}

		queNota.setNamedParameter("NUNOTA", nuNota);
		rs_queNota = new ResultSetDecorator(queNota.executeQuery(), "queNota");
		try {
			if (rs_queNota.next()) {
				// The key groups G130 and G140 per product, asset and movement type. The TreeMap
				// orders keys as strings, so "10:A:IM" sorts before "9:A:IM".
				String id = g125.getCodProd() + ":" + g125.getCodIndBem() + ":" + g125.getTipoMov();
				QueMRegG130Bean g130 = new QueMRegG130Bean();
				g130.setReg("G130");
				g130.setIndEmit(dmTsi.getIndEmit(rs_queNota.getString("ENTSAI"), rs_queNota.getString("BASENUMERACAO"),
						rs_queNota.getString("TIPMOV"), rs_queNota.getString("ATUALLIVFIS"), "T".equals(rs_queNota.getString("NFE"))));

				g130.setCodPart(dmTsi.getCodPart(rs_queNota.getString("ORIGEM"), rs_queNota.getString("EMPPARC"),
						"E".equals(rs_queNota.getString("ENTSAI")) ? "0" : "1", g130.getCodMod(), rs_queNota.getBigDecimal("CODPARC")));

				// getCodPart must yield a numeric string, or new BigDecimal throws
				// NumberFormatException.
				guardarParceiro(new BigDecimal(g130.getCodPart()), "G130");
				g130.setCodMod(dmTsi.getCodModDocGov(rs_queNota.getBigDecimal("CODMODDOC")));
				g130.setSer(StringUtils.trim(rs_queNota.getString("SERIENOTA")));
				g130.setNumDoc(rs_queNota.getLong("NUMNOTA"));
				g130.setChvNfeCte(StringUtils.getNullAsEmpty(rs_queNota.getString("CHAVENFE")));
				g130.setDtDoc(StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTDOC"), "ddMMyyyy"));
				g130.setCodProd(g125.getCodProd());
				g130.setCodBem(StringUtils.trim(g125.getCodIndBem()));
				g130.setTipoMov(g125.getTipoMov());
				List<QueMRegG130Bean> queMRegG130List = queMRegG130.get(id);
				if (queMRegG130List == null) {
					queMRegG130List = new ArrayList<>();
				}
				queMRegG130List.add(g130);
				queMRegG130.remove(id);
				queMRegG130.put(id, queMRegG130List);

				queTCIIBE.setNamedParameter("NUNOTA", nuNota);
				queTCIIBE.setNamedParameter("CODPROD", g125.getCodProd());
				queTCIIBE.setNamedParameter("CODBEM", g125.getCodIndBem());

				ResultSetDecorator rs_queTCIIBE = new ResultSetDecorator(queTCIIBE.executeQuery(), "queTCIIBE");

				// Only the first TCIIBE row for this note, product and asset is used.
				if (rs_queTCIIBE.next()) {
					int intPosicao = 0;
					queTGFITE.setNamedParameter("NUNOTA", nuNota);
					rs_queTGFITE = new ResultSetDecorator(queTGFITE.executeQuery(), "queTGFITE");
					try {
						// o G140 so e gerado quando o item do bem e encontrado na nota
						boolean achouItem = false;
						while (rs_queTGFITE.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							intPosicao++;
							// NUM_ITEM is the 1-based position of the matching row in the order
							// queTGFITE returns, not SEQUENCIA: with sequences 5, 7, 9 and a
							// target of 7 it is 2.
							if (rs_queTGFITE.getInt("SEQUENCIA") == rs_queTCIIBE.getInt("SEQUENCIA")) {
								achouItem = true;
								// Breaking leaves rs_queTGFITE on the matching row, which the
								// PRODUTONFE and CODVOL reads below depend on.
								break;
							}
						}
						if (achouItem) {
							QueMRegG140Bean g140 = new QueMRegG140Bean();
							g140.setReg("G140");
							g140.setNumItem(intPosicao);
							g140.setCodItem(getCodigoProduto(rs_queTGFITE.getString("PRODUTONFE"), g125.getCodProd()));
							guardarProduto(g125.getCodProd(), g140.getCodItem(), "", "", 0);
							guardarUnidade(rs_queTGFITE.getString("CODVOL"), "N");
							g140.setCodProd(g125.getCodProd());
							g140.setCodBem(g125.getCodIndBem());
							g140.setTipoMov(g125.getTipoMov());

							List<QueMRegG140Bean> queMRegG140List = queMRegG140.get(id);
							if (queMRegG140List == null) {
								queMRegG140List = new ArrayList<>();
							}
							queMRegG140List.add(g140);
							queMRegG140.remove(id);
							queMRegG140.put(id, queMRegG140List);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queTCIIBE);
						JdbcUtils.closeResultSet(rs_queTGFITE);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queNota);
		}
	}

	private void gravaRegistroG126(BigDecimal valorParcela, MutableDouble curSomaParcelasG126, LivUEFDBean parametro, QueMRegG125Bean g125)
			throws Exception {
		Timestamp datInicial = XBase.getDateInitialMonth(parametro.getDtInicial());

		// nao marcado o registro G126
		// sai do registro G126
		if (!registroMarcado("G126", "")) {
			return;
		}
		Timestamp datAuxIni = XBase.getDateInitialMonth(rs_queRegG125.getTimestamp("DTINIREFCIAP"));

		int intParcela = 0;

		// One G126 per month from the CIAP start month up to, but not including, the reporting
		// month. rs_queRegG125 must be on the G125 row being processed.
		while (datInicial.getTime() > datAuxIni.getTime()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Timestamp datAuxFim = estbib.DataFimMes(datAuxIni);
			queTributadasG110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTributadasG110.setNamedParameter("DATINI", datAuxIni);
			queTributadasG110.setNamedParameter("DATFIM", datAuxFim);
			try {
				rs_queTributadasG110 = new ResultSetDecorator(queTributadasG110.executeQuery(), "queTributadasG110");

				if (rs_queTributadasG110.next()) {
					// Numbering counts only months for which the query returned a row.
					intParcela++;
					QueMRegG126Bean g126 = new QueMRegG126Bean();
					g126.setReg("G126");
					g126.setDtIni(StringUtils.formatTimestamp(datAuxIni, "ddMMyyyy"));
					g126.setDtFim(StringUtils.formatTimestamp(datAuxFim, "ddMMyyyy"));
					g126.setNumParc(intParcela);
					g126.setVlParcPass(PersistenceHelper.formatBigDecimal(valorParcela));
					g126.setVlTribOc(PersistenceHelper.formatBigDecimal(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS")));
					BigDecimal curTotalSaidas;
					BigDecimal dobIndice;
					// Taxed over gross revenue at 64 digits, then four places. Zero or negative
					// revenue forces the index to zero, which also avoids dividing by zero. 7500 /
					// 10000 gives 0.7500.
					if (rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA").compareTo(BigDecimal.ZERO) < 1) {
						curTotalSaidas = BigDecimal.ZERO;
						dobIndice = BigDecimal.ZERO;
					} else {
						curTotalSaidas = rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA");
						dobIndice = BigDecimalUtil.getRounded(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS").divide(curTotalSaidas, mathContext), 4);
					}
					g126.setVlTotal(PersistenceHelper.formatBigDecimal(curTotalSaidas));
					g126.setIndPerSai(StringUtils.formatNumeric("0.00000000", dobIndice));
					// The product keeps two significant digits, truncated: 100.00 x 0.7500 gives
					// 75, and 123.45 x 0.7500 = 92.5875 gives 92.
					BigDecimal curParcela = valorParcela.multiply(dobIndice, new MathContext(2, RoundingMode.DOWN));

					g126.setVlParcAprop(PersistenceHelper.formatBigDecimal(curParcela));
					// The running total is held as a double; each step adds in BigDecimal and
					// stores the result back as a double.
					curSomaParcelasG126.setValue(BigDecimal.valueOf(curSomaParcelasG126.doubleValue()).add(curParcela).doubleValue());

					g126.setCodProd(g125.getCodProd());
					g126.setCodBem(g125.getCodIndBem());
					g126.setTipoMov(g125.getTipoMov());

					String id = g126.getCodProd() + ":" + g126.getCodBem() + ":" + g126.getTipoMov();
					List<QueMRegG126Bean> queMRegG126List = queMRegG126.get(id);
					if (queMRegG126List == null) {
						queMRegG126List = new ArrayList<>();
					}
					queMRegG126List.add(g126);
					queMRegG126.remove(id);
					queMRegG126.put(id, queMRegG126List);

					// Moves to the first day of the next month: 31/01 plus one day gives 01/02.
					datAuxIni.setTime(XBase.addDayDateTime(datAuxFim, 1).getTime());
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTributadasG110);
			}
		}
	}

	private void gravaRegistroG126CreditoExtemporaneo(MutableDouble Acumulador, LivUEFDBean parametro, QueMRegG125Bean g125) throws Exception {

		// nao marcado o registro G126
		// sai do registro G126
		if (!registroMarcado("G126", "")) {
			return;
		}
		Timestamp datInicial = XBase.getDateInitialMonth(parametro.getDtInicial());

		abreRegG126(g125.getCodProd(), g125.getCodIndBem(), datInicial);

		while (rs_queRegG126.next()) {
			// The month is the CIAP start month shifted by NUMPARCELA - 1: a start of 15/03/2010
			// and instalment 3 give 01/05/2010 to 31/05/2010.
			Timestamp datAuxIni = XBase.getDateInitialMonth(
					new Timestamp(TimeUtils.add(rs_queRegG125.getTimestamp("DTINIREFCIAP").getTime(), rs_queRegG126.getInt("NUMPARCELA") - 1, Calendar.MONTH)));
			Timestamp datAuxFim = estbib.DataFimMes(datAuxIni);
			queTributadasG110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTributadasG110.setNamedParameter("DATINI", datAuxIni);
			queTributadasG110.setNamedParameter("DATFIM", datAuxFim);
			try {
				rs_queTributadasG110 = new ResultSetDecorator(queTributadasG110.executeQuery(), "queTributadasG110");

				if (rs_queTributadasG110.next()) {
					QueMRegG126Bean g126 = new QueMRegG126Bean();

					g126.setReg("G126");
					g126.setDtIni(StringUtils.formatTimestamp(datAuxIni, "ddMMyyyy"));
					g126.setDtFim(StringUtils.formatTimestamp(datAuxFim, "ddMMyyyy"));
					g126.setNumParc(rs_queRegG126.getInt("NUMPARCELA"));
					// Here BASECREDITO from rs_queRegG126 is the instalment value the index is
					// applied to.
					g126.setVlParcPass(PersistenceHelper.formatBigDecimal(rs_queRegG126.getBigDecimal("BASECREDITO")));
					g126.setVlTribOc(
							PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS"))));

					BigDecimal curTotalSaidas;
					BigDecimal dobIndice;
					if (rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA").compareTo(BigDecimal.ZERO) < 1) {
						curTotalSaidas = BigDecimal.ZERO;
						dobIndice = BigDecimal.ZERO;
					} else {
						curTotalSaidas = rs_queTributadasG110.getBigDecimal("TOTAL_RECEITABRUTA");
						dobIndice = BigDecimalUtil.getRounded(rs_queTributadasG110.getBigDecimal("TOTAL_TRIBUTADAS").divide(curTotalSaidas, mathContext), 4);
					}
					g126.setVlTotal(PersistenceHelper.formatBigDecimal(curTotalSaidas));
					g126.setIndPerSai(StringUtils.formatNumeric("0.00000000", dobIndice));
					BigDecimal curParcela = rs_queRegG126.getBigDecimal("BASECREDITO").multiply(dobIndice, new MathContext(2, RoundingMode.DOWN));

					g126.setVlParcAprop(PersistenceHelper.formatBigDecimal(curParcela));
					Acumulador.setValue(BigDecimal.valueOf(Acumulador.doubleValue()).add(curParcela).doubleValue());

					g126.setCodProd(rs_queRegG125.getLong("CODPROD"));
					g126.setCodBem(StringUtils.trim(rs_queRegG125.getString("CODBEM")));
					g126.setTipoMov(g125.getTipoMov());
					String id = g126.getCodProd() + ":" + g126.getCodBem() + ":" + g126.getTipoMov();
					List<QueMRegG126Bean> queMRegG126List = queMRegG126.get(id);
					if (queMRegG126List == null) {
						queMRegG126List = new ArrayList<>();
					}
					queMRegG126List.add(g126);
					queMRegG126.remove(id);
					queMRegG126.put(id, queMRegG126List);
					datAuxIni.setTime(XBase.addDayDateTime(datAuxFim, 1).getTime());
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTributadasG110);
			}
		}
	}

	private void gravaRegistroE500(LivUEFDBean parametro) throws Exception {
		// nao marcado o registro E500
		// sai do registro E500
		if (!registroMarcado("E500", "")) {
			return;
		}
		// limpa as listas dos registros E500 a E531
		queMRegE500.clear();
		queMRegE510.clear();
		queMRegE520.clear();
		queMRegE530.clear();
		queMRegE530_DFis.clear();
		mapReg531List.clear();

		// rs_queReg0000 must be on the company row. "M" gives one pass over the whole period; "D"
		// splits it into ten-day blocks.
		String strAux = rs_queReg0000.getString("SALDOLIVQUINZIPI");

		if (strAux.equals("M")) { // Mensal
			gravaRegistroE500(parametro.getDtInicial(), parametro.getDtFinal(), parametro);
			qtdRegE500 += geraRegistroE500(parametro);
		} else if (strAux.equals("D")) { // Decendial
			int ano = getYearFromTimestamp(parametro.getDtInicial());
			int mes = getMonthFromTimestamp(parametro.getDtInicial());
			int dia = getDayFromTimestamp(parametro.getDtInicial());

			for (int i = 1; i <= 3; i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Timestamp datInicial;
				Timestamp datFinal;

				// Each ten-day block is clipped to the period end: dtInicial 01/03 and dtFinal
				// 15/03 give 01/03–10/03 and 11/03–15/03.
				if ((dia >= 1) && (dia <= 10)) {  // Primeiro periodo
					datInicial = encodeDate(ano, mes, dia);
					datFinal = encodeDate(ano, mes, 10);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
					dia = 11;
				} else if ((dia >= 11) && (dia <= 20)) {  // Segundo periodo
					datInicial = encodeDate(ano, mes, dia);
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						// If the period ends before this block starts, the method returns at once,
						// without writing the 9900 counts below.
						return;
					}
					datFinal = encodeDate(ano, mes, 20);
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
					dia = 21;
				} else {
					datInicial = encodeDate(ano, mes, dia); // Terceiro periodo
					if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
						return;
					}
					// The third block runs to the last day of the month of dtInicial.
					datFinal = estbib.DataFimMes(parametro.getDtInicial());
					if (datFinal.getTime() > parametro.getDtFinal().getTime()) {
						datFinal = parametro.getDtFinal();
					}
				}

				gravaRegistroE500(datInicial, datFinal, parametro);
				qtdRegE500 += geraRegistroE500(parametro);
			}
		} else {
			throw new Exception("A empresa deve estar configurada com Freq\u00fc\u00eancia do saldo livro IPI decendial ou mensal.");
		}

		// Counts are written only after all passes, so E500 holds the sum of geraRegistroE500 over
		// every block. E530 adds both E530 lists.
		gravaRegistro9900("E500", qtdRegE500);
		gravaRegistro9900("E510", qtdRegE510);
		gravaRegistro9900("E520", qtdRegE520);
		gravaRegistro9900("E530", qtdRegE530 + qtdRegE530_DFis);
		gravaRegistro9900("E531", qtdRegE531);

		// limpa as listas dos registros E500 a E531
		queMRegE500.clear();
		queMRegE510.clear();
		queMRegE520.clear();
		queMRegE530.clear();
		queMRegE530_DFis.clear();
		mapReg531List.clear();
	}

	private void gravaRegistroE500(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E500: APURACAO DO IPI REGISTRO: E500 NIVEL HIERARQUICO: 2 TIPO:
		 * MONETARIO OCORRENCIA: 1:N CAMPO 01 - TEXTO FIXO CONTENDO "E500";
		 *
		 * CAMPO 02 - IND_PER_APUR - TIPO N - IMPORTANTE INDICADOR DO PERIODO DE
		 * APURACAO DO IPI; 0 - MENSAL; 1 - QUINZENAL; 9 - OUTROS (Nota 1);
		 */

		QueMRegE500Bean e500 = new QueMRegE500Bean();
		e500.setReg("E500");

		// Only "D" sets indicator 1. Any other value is written as 0, and a null column throws
		// NullPointerException.
		if (rs_queReg0000.getString("SALDOLIVQUINZIPI").equals("D"))// FREQUENCIA IPI == 'D'
		{
			e500.setIndApur("1");
		} else {
			e500.setIndApur("0");
		}

		/*
		 * CAMPO 03 - DT_INI - TIPO N - IMPORTANTE DATA INICIAL PERIODO APURACAO;
		 *
		 * CAMPO 04 - DT_FIN - TIPO N - IMPORTANTE DATA FINAL PERIODO DE APURACAO;
		 */

		e500.setDtIni(StringUtils.formatTimestamp(datInicial, "ddMMyyyy"));
		e500.setDtFin(StringUtils.formatTimestamp(datFinal, "ddMMyyyy"));

		queMRegE500.add(e500);

		gravaRegistroE510(datInicial, datFinal, parametro);
		// E520 must run after E510 and E530. They set fcurTotalCredito, fcurTotalDebito,
		// fcurTotalInd0 and fcurTotalInd1, which become its credit and debit fields. Moving it
		// earlier would read stale values or null.
		gravaRegistroE530(datInicial, datFinal, parametro);
		gravaRegistroE530_DFis(datInicial, datFinal, parametro);
		gravaRegistroE520(datInicial, datFinal, parametro);
	}

	private void gravaRegistroE520(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E520: APURACAO DO IPI CONSOLIDADA REGISTRO: E520 NIVEL HIERARQUICO:
		 * 3 TIPO: MONETARIO OCORRENCIA: 1-1 CAMPO 01 - TEXTO FIXO CONTENDO "E520"
		 */

		if (!registroMarcado("E520", ""))
			return;

		QueMRegE520Bean e520 = new QueMRegE520Bean();
		e520.setReg("E520");

		/*
		 * VL_SD_ANT_IPI - TIPO N - IMPORTANTE SALDO CREDOR DO PERIODO
		 * ANTERIOR;
		 */
		e520.setVlSdAntIpi(dmLIV.getValorTGFLOU(parametro.getCodEmpresa(), new BigDecimal(7),
				datInicial, "P"));

		/*
		 * VL_CRED_IPI - TIPO N - IMPORTANTE TOTAL DOS CREDITOS;
		 */
		e520.setVlCredIpi(fcurTotalCredito);

		/*
		 * VL_OC_IPI - Outros creditos
		 */
		e520.setVlOcIpi(fcurTotalInd1);

		/*
		 * VL_DEB_IPI - TIPO N - IMPORTANTE TOTAL DOS DEBITOS;
		 */
		e520.setVlDebIpi(fcurTotalDebito);

		/*
		 * VL_OD_IPI - Outros debitos
		 */
		e520.setVlOdIpi(fcurTotalInd0);

		/*
		 * VL_SC_IPI - TIPO N - IMPORTANTE VALOR TOTAL DO SALDO CREDOR
		 * TRANSPORTADO PARA O PERIODO SEGUINTE;
		 */
		/*
		 * VL_SD_IPI - TIPO N - IMPORTANTE VALOR TOTAL DO SALDO DEVEDOR
		 * (DEDUZIDO O SALDO CREDOR DO PERIODO ANTERIOR);
		 */
		BigDecimal curTotCred = e520.getVlSdAntIpi().add(e520.getVlCredIpi()).add(e520.getVlOcIpi());
		BigDecimal curTotDeb = e520.getVlDebIpi().add(e520.getVlOdIpi());
		BigDecimal totApu = curTotDeb.subtract(curTotCred);

		e520.setVlScIpi(BigDecimal.ZERO);
		e520.setVlSdIpi(BigDecimal.ZERO);

		// A zero result goes to VL_SD_IPI, so both balances stay zero and neither is ever
		// negative.
		if (totApu.compareTo(BigDecimal.ZERO) >= 0) {
			e520.setVlSdIpi(totApu);
		} else {
			e520.setVlScIpi(totApu.abs());
		}

		queMRegE520.add(e520);

	}

	private void gravaRegistroE530(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E530: ACERTOS DE OUTROS DEBITOS E CREDITOS REGISTRO: E530 NIVEL
		 * HIERARQUICO: 3 TIPO: DADOS CADASTRAIS OCORRENCIA: 1-N
		 */

		fcurTotalInd0 = BigDecimal.ZERO;
		fcurTotalInd1 = BigDecimal.ZERO;

		if (!registroMarcado("E530", ""))
			return;

		queRegE530.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE530.setNamedParameter("DATA", datInicial);

		rs_queRegE530 = new ResultSetDecorator(queRegE530.executeQuery(), "queRegE530");

		try {
			while (rs_queRegE530.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegE530Bean e530 = new QueMRegE530Bean();
				e530.setReg("E530");

				/*
				 * CAMPO 02 - IND_AJ - TIPO C - IMPORTANTE INFORMACAO SOBRE O IPI REF AO
				 * PERIODO DETALHADA: 0 - APURACAO DO IPI; 1 - OUTROS DEBITOS E CREDITOS;
				 */
				switch (rs_queRegE530.getInt("CODIGO")) {
					// Codes 10, 11 and 12 go to IND_AJ 0 and are summed into VL_OD_IPI. Every
					// other code goes to IND_AJ 1 and is summed into VL_OC_IPI.
					case 10:
					case 11:
					case 12: {
						e530.setIndAj("0");
						fcurTotalInd0 = fcurTotalInd0.add(rs_queRegE530.getBigDecimal("VALOR"));
						break;
					}
					default: {
						e530.setIndAj("1");
						fcurTotalInd1 = fcurTotalInd1.add(rs_queRegE530.getBigDecimal("VALOR"));
						break;
					}
				}

				/*
				 * CAMPO 03 - VL_AJ - TIPO N - IMPORTANTE VALOR DO AJUSTE;
				 */
				e530.setVlAj(rs_queRegE530.getBigDecimal("VALOR"));

				/*
				 * CAMPO 04 - COD_AJ - TIPO C - IMPORTANTE CODIGO DO AJUSTE
				 */
				e530.setCodAj(StringUtils.padl(rs_queRegE530.getBigDecimal("CODAJUSTE"), 3));
				e530.setIndDoc(rs_queRegE530.getString("ORIGPROCESSO"));
				e530.setNumDoc(rs_queRegE530.getString("NUMPROCESSO"));
				e530.setDescrAj(retirarLineFeed(rs_queRegE530.getString("OBSERVACAO")));

				queMRegE530.add(e530);
			}
		} finally {
			// Closed even when a row fails, so the query can be run again on the next call.
			JdbcUtils.closeResultSet(rs_queRegE530);
		}
	}

	private void gravaRegistroE510(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro)
			throws Exception {
		/*
		 * REGISTRO E510: CONSOLIDACAO DO IPI REGISTRO: E510 NIVEL HIERARQUICO: 3 TIPO:
		 * MONETARIO OCORRENCIA: 1:N CAMPO 01 - TEXTO FIXO CONTENDO "E510";
		 */

		fcurTotalDebito = BigDecimal.ZERO;
		fcurTotalCredito = BigDecimal.ZERO;

		if (!registroMarcado("E510", ""))
			return;

		queRegE510.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE510.setNamedParameter("DTINI", datInicial);
		queRegE510.setNamedParameter("DTFIM", datFinal);

		rs_queRegE510 = new ResultSetDecorator(queRegE510.executeQuery(), "queRegE510");

		try {
			while (rs_queRegE510.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegE510Bean e510 = new QueMRegE510Bean();
				e510.setReg("E510");

				/*
				 * CAMPO 02 - CFOP - TIPO N - IMPORTANTE CODIGO FISCAL DE OPERACOES E PRESTACOES
				 * DA TABELA 5.2;
				 */
				e510.setCfopComp(rs_queRegE510.getLong("CODCFO"));
				e510.setCfop(StringUtils.stringZero(String.valueOf(e510.getCfopComp()), 4));

				/*
				 * CAMPO 03 - CST_IPI - TIPO N - IMPORTANTE CODIGO DE SITUACAO TRIBUTARIA DA
				 * TABELA 5.4;
				 */
				e510.setCstIpi(StringUtils.stringZero(Integer.valueOf(rs_queRegE510.getInt("CSTIPI")), 2));

				/*
				 * CAMPO 04 - VL_CONT_IPI - TIPO N - IMPORTANTE VALOR CONTABIL - SOMATORIA DOS
				 * VALORES CONTABEIS PARA IGUAL CFOP E CST;
				 */
				e510.setVlContIpi(rs_queRegE510.getBigDecimal("VLRCTB"));

				/*
				 * CAMPO 05 - VL_BC_IPI - TIPO N - IMPORTANTE BASE DE CALCULO DO IPI;
				 */
				e510.setVlBcIpi(rs_queRegE510.getBigDecimal("BASEIPI"));

				/*
				 * CAMPO 06 - VL_IPI - TIPO N VALOR DO IPI;
				 */
				e510.setVlIpi(rs_queRegE510.getBigDecimal("VLRIPI"));

				queMRegE510.add(e510);

				// CFOPs 1000 to 3999 add to the credit total, and 5000 to 6999 add to the debit
				// total. Any other code is listed in E510 but counted in neither, e.g. 5102 adds
				// to debits and 7101 to nothing.
				if ((e510.getCfopComp() < 1000) || (e510.getCfopComp() > 3999)) {
					if ((e510.getCfopComp() < 5000) || (e510.getCfopComp() > 6999)) {
					} else {
						fcurTotalDebito = fcurTotalDebito.add(e510.getVlIpi());
					}
				} else {
					fcurTotalCredito = fcurTotalCredito.add(e510.getVlIpi());
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE510);
		}
	}

	private void gravaRegistroE200(LivUEFDBean parametro) throws Exception {
		List<String> lisUF = new ArrayList<String>();

		String UF;
		BigDecimal codUF;
		Timestamp datFinal;

		int ano, mes, dia;
		int iUF, i;
		String strAux;

		if (!registroMarcado("E200", ""))
			return;

		// Cleared first so rows from an earlier call are not mixed into this run.
		queMRegE200.clear();
		queMRegE210.clear();
		queMRegE220.clear();
		queMRegE230.clear();
		queMRegE240.clear();
		queMRegE250.clear();

		try {
			for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMAuxICMSSTBean mAux = entry.getValue();

				if (lisUF.indexOf(mAux.getUf()) == -1) {
					lisUF.add(mAux.getUf());
				}
			}

			// Rewinds the result set so that every row is read again, even if an earlier step
			// already walked it.
			rs_queTSIIUF.beforeFirst();

			while (rs_queTSIIUF.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				if (lisUF.indexOf(rs_queTSIIUF.getString("UF")) == -1) {
					lisUF.add(rs_queTSIIUF.getString("UF"));
				}
			}

			if (!lisUF.contains(rs_queReg0000.getString("UF"))) {
				lisUF.add(rs_queReg0000.getString("UF"));
			}

			if (lisUF.size() > 0) {
				datFinal = parametro.getDtFinal();

				for (iUF = 0; iUF < lisUF.size(); iUF++) {
					BackgroundProcess.getInstance().isCanceledProcess();

					ResultSetDecorator rs_queTSIUFS = null;
					Timestamp datInicial = null;

					try {
						queTSIUFS.setNamedParameter("UF", lisUF.get(iUF));
						rs_queTSIUFS = new ResultSetDecorator(queTSIUFS.executeQuery(), "queTSIUFS");

						// A UF with no row in queTSIUFS gets no E200 at all.
						if (rs_queTSIUFS.next()) {
							UF = lisUF.get(iUF);

							strAux = rs_queReg0000.getString("SALDOLIVQUINZ");
							codUF = rs_queTSIUFS.getBigDecimal("CODUF");

							if (strAux.equals("M"))// FREQUENCIA ICMS == 'M' (MENSAL)
							{
								gravaRegistroE200(UF, codUF, parametro);
								qtdRegE200 = qtdRegE200 + geraRegistroE200(parametro);
							} else if (strAux.equals("Q"))// FREQUENCIA ICMS == 'Q' (QUINZENAL)
							{
								ano = getYearFromTimestamp(parametro.getDtInicial());
								mes = getMonthFromTimestamp(parametro.getDtInicial());
								dia = getDayFromTimestamp(parametro.getDtInicial());

								// Quinzenal runs in two passes, day 1 to 15 and then 16 to month
								// end, each cut at DtFinal. For a period of the 1st to the 10th,
								// the second pass starts on the 16th and breaks, leaving one E200.
								for (i = 1; i <= 2; i++) {
									BackgroundProcess.getInstance().isCanceledProcess();

									if ((dia >= 1) && (dia <= 15)) {
										datInicial = encodeDate(ano, mes, dia);
										datFinal = encodeDate(ano, mes, 15);

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();

										dia = 16;
									} else {
										datInicial = encodeDate(ano, mes, dia);

										if (datInicial.getTime() > parametro.getDtFinal().getTime())
											break;

										datFinal = estbib.DataFimMes(parametro.getDtInicial());

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();
									}

									gravaRegistroE200(UF, codUF, parametro);
									qtdRegE200 = qtdRegE200 + geraRegistroE200(parametro);
								}
							} else if (strAux.equals("D")) {
								ano = getYearFromTimestamp(parametro.getDtInicial());
								mes = getMonthFromTimestamp(parametro.getDtInicial());
								dia = getDayFromTimestamp(parametro.getDtInicial());

								// Decendial runs in up to three passes: 1 to 10, 11 to 20, and 21
								// to month end. Each stops early once its start passes DtFinal.
								for (i = 1; i <= 3; i++) {
									BackgroundProcess.getInstance().isCanceledProcess();

									if ((dia >= 1) && (dia <= 10)) {
										datInicial = encodeDate(ano, mes, dia);
										datFinal = encodeDate(ano, mes, 10);

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();

										dia = 11;
									} else if ((dia >= 11) && (dia <= 20)) {
										datInicial = encodeDate(ano, mes, dia);

										if (datInicial.getTime() > parametro.getDtFinal().getTime())
											break;

										datFinal = encodeDate(ano, mes, 20);

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();

										dia = 21;
									} else {
										datInicial = encodeDate(ano, mes, dia);

										if (datInicial.getTime() > parametro.getDtFinal().getTime()) {
											break;
										}

										datFinal = estbib.DataFimMes(parametro.getDtInicial());

										if (datFinal.getTime() > parametro.getDtFinal().getTime())
											datFinal = parametro.getDtFinal();
									}

									gravaRegistroE200(UF, codUF, parametro);
									qtdRegE200 = qtdRegE200 + geraRegistroE200(parametro);
								}
							} else {
								// Any frequency other than M, Q or D aborts the whole generation.
								throw new Exception(
										"A empresa deve estar configurada com Freq\u00fc\u00eancia do saldo livro ICMS decendial, quinzenal ou mensal.");
							}
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queTSIUFS);
					}
				}
			}
		} finally {
			lisUF.clear();
		}

		// The 9900 counts are written once, after every UF has been processed. The counters
		// themselves are never reset here.
		gravaRegistro9900("E200", qtdRegE200);
		gravaRegistro9900("E210", qtdRegE210);
		gravaRegistro9900("E220", qtdRegE220);
		gravaRegistro9900("E230", qtdRegE230);
		gravaRegistro9900("E240", qtdRegE240);
		gravaRegistro9900("E250", qtdRegE250);

		queMRegE200.clear();
		queMRegE210.clear();
		queMRegE220.clear();
		queMRegE230.clear();
		queMRegE240.clear();
		queMRegE250.clear();
		// The ICMS-ST auxiliary map is emptied here, so the ST totals read from it return zero if
		// called after this point.
		queMAuxICMSST.clear();
	}

	private void gravaRegistroE200(String UF, BigDecimal codUF, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E200: SALDO APURACAO DO ICMS REGISTRO: E200 NIVEL HIERARQUICO: 2
		 * TIPO: MONETARIO OCORRENCIA: 1:N
		 *
		 * CAMPO 01 - TEXTO FIXO CONTENDO "E200";
		 */

		QueMRegE200Bean e200 = new QueMRegE200Bean();
		e200.setReg("E200");

		/*
		 * CAMPO 02 - UF - TIPO C - IMPORTANTE SIGLA DA UNIDADE DA FEDERACAO A QUAL SE
		 * REFERE A INFORMACAO;
		 */

		e200.setUf(UF);

		/*
		 * CAMPO 03 - DT_INI - TIPO N - IMPORTANTE DATA INICIAL PERIODO APURACAO;
		 *
		 * CAMPO 04 - DT_FIN - TIPO N - IMPORTANTE DATA FINAL PERIODO DE APURACAO;
		 */

		e200.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
		e200.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));

		queMRegE200.add(e200);

		gravaRegistroE210(UF, codUF, parametro);
	}

	private void gravaRegistroE210(String UF, BigDecimal codUF, LivUEFDBean parametro) throws Exception {
		/*
		 * REGISTRO E210: APURACAO DO ICMS - DESENVOLVIMENTO E TOTAIS (JUNTO COM OS
		 * REGISTROS E220, E230 E E240) REGISTRO: E210 NIVEL HIERARQUICO: 3 TIPO:
		 * MONETARIO OCORRENCIA: 1-N
		 */

		MutableDouble valorTotal2 = new MutableDouble(),
				valorTotal3 = new MutableDouble(),
				valorTotal6 = new MutableDouble(),
				valorTotal7 = new MutableDouble(),
				valorTotal12 = new MutableDouble(),
				valorTotal15 = new MutableDouble();

		if (!registroMarcado("E210", ""))
			return;

		// UF "EX" keeps its E200 but gets no E210 and, because E250 is called from here, no E250
		// either.
		if (UF.equals("EX"))// IGNORA UF "EX"
		{
			return;
		}

		QueMRegE210Bean e210 = new QueMRegE210Bean();
		e210.setReg("E210");

		// E220 must run first, because it fills the valorTotal accumulators read below.
		gravaRegistroE220(UF, codUF, valorTotal2, valorTotal3, valorTotal6, valorTotal7, valorTotal12, valorTotal15,
				parametro);

		/*
		 * CAMPO 02 - IND_MOV_ST - TIPO N - IMPORTANTE INDICADOR DE MOVIMENTO: 0 - SEM
		 * OPERACOES COM ST; 1 - COM OPERACOES COM ST;
		 */

		/*
		 * CAMPO 03 - VL_SLD_CRED_ANT_ST - TIPO N - IMPORTANTE SALDO CREDOR DE PERIODO
		 * ANTERIOR - ST;
		 */

		/*
		 * CAMPO 04 - VL_DEVOL_ST - TIPO N - IMPORTANTE VALOR DEVOLUCOES DE MERCADORIAS
		 * - ST;
		 */

		/*
		 * CAMPO 05 - VL_RESSARC_ST - TIPO N - IMPORTANTE VALOR DOS RESSARCIMENTOS - ST;
		 */

		/*
		 * CAMPO 06 - VL_OUT_CRED_ST - TIPO N - IMPORTANTE OUTROS CREDITOS - ST;
		 */

		/*
		 * CAMPO 07 - VL_AJ_CREDITOS_ST - TIPO N - IMPORTANTE VALOR DE AJUSTES A
		 * CREDITO DE ICMS ST, DE ACORDO COM CODIGOS DA TABELA 5.1.1;
		 */

		/*
		 * CAMPO 08 - VL_RETENCAO_ST - TIPO N - IMPORTANTE VALOR DO ICMS ST RETIDO
		 * NAS SAIDAS;
		 */

		/*
		 * CAMPO 09 - VL_OUT_DEB_ST - TIPO N - IMPORTANTE OUTROS DEBITOS-ST,
		 * DETALHADOS POR CODIGOS;
		 */

		/*
		 * CAMPO 10 - VL_AJ_DEBITOS_ST - TIPO N - IMPORTANTE VALOR DE AJUSTES A DEBITO
		 * DE ICMS ST, DE ACORDO COM CODIGOS DA TABELA 5.1.1;
		 */

		/*
		 * CAMPO 11 - VL_SLD_DEV_ANT_ST - TIPO N - IMPORTANTE SALDO DEV DO PERI. ANT.
		 * ST (DESCONTANDO O SALDO CREDOR DO PERIODO ANTERIOR);
		 */

		/*
		 * CAMPO 12 - VL_DEDUCOES_ST - TIPO N - IMPORTANTE VALOR DE DEDUCOES;
		 */

		/*
		 * CAMPO 13 - VL_ICMS_RECOL_ST - TIPO N - IMPORTANTE SALDO DEV. APOS AS DEDUCOES
		 * - ST;
		 */

		/*
		 * CAMPO 14 - VL_SLD_CRED_ST_TRANSPORTAR - TIPO N - IMPORTANTE SALDO CREDOR A
		 * TRANSP. PARA OS PERI. SEG.ST;
		 */

		/*
		 * CAMPO 15 - DEB_ESP_ST - TIPO N IMPORTANTE DEBITOS ESPECIAIS DE ICMS ST.
		 */

		if (!StringUtils.isEmpty(UF) && UF.equals(rs_queReg0000.getString("UF"))) {
			e210.setVlAjCreditosSt(valortotalc197E210vlAjCreditosSt);
			e210.setVlAjDebitosSt(valortotalc197E210vlAjDebitosSt);
			e210.setVlDeducoesSt(valortotalc197E210vlDeducoesSt);
			e210.setDebEspSt(valortotalc197E210debEspSt);

			valortotalc197E210vlAjCreditosSt = BigDecimal.ZERO;
			valortotalc197E210vlAjDebitosSt = BigDecimal.ZERO;
			valortotalc197E210vlDeducoesSt = BigDecimal.ZERO;
			valortotalc197E210debEspSt = BigDecimal.ZERO;
		} else {
			e210.setVlAjCreditosSt(BigDecimal.ZERO);
			e210.setVlAjDebitosSt(BigDecimal.ZERO);
			e210.setVlDeducoesSt(BigDecimal.ZERO);
			e210.setDebEspSt(BigDecimal.ZERO);
		}

		e210.setVlSldCredAntSt(dmLIV.getValorTGFAJA(
				parametro.getCodEmpresa(), new BigDecimal(9), parametro.getDtInicial(), "S", 0L));
		e210.setVlDevolSt(getTotalICMSST_Devolucao(UF, parametro));
		e210.setVlRessarcSt(getTotalICMSST_Ressarcimento(UF, parametro));
		// VL_OUT_CRED_ST = valorTotal6 + valorTotal7 + the ST credits from entry CFOPs found by
		// getTotalICMSST_OutrosCreditos.
		e210.setVlOutCredSt(BigDecimal.valueOf(valorTotal6.doubleValue() + valorTotal7.doubleValue()
				+ getTotalICMSST_OutrosCreditos(UF, parametro).doubleValue()));
		e210.setVlRetencaoSt(getTotalICMSST_Retencao(UF, parametro)
		);
		e210.setVlOutDebSt(BigDecimal.valueOf(valorTotal2.doubleValue() + valorTotal3.doubleValue()));

		// VL_SLD_DEV_ANT_ST = (retention + other debits + debit adjustments) - (previous credit +
		// returns + refunds + other credits + credit adjustments). Example: 500 - (100 + 50) =
		// 350.
		e210.setVlSldDevAntSt(e210.getVlRetencaoSt().add(e210.getVlOutDebSt())
				.add(e210.getVlAjDebitosSt())
				.subtract((e210.getVlSldCredAntSt()
						.add(e210.getVlDevolSt()))
						.add(e210.getVlRessarcSt()).add(e210.getVlOutCredSt())
						.add(e210.getVlAjCreditosSt())));

		// A negative balance becomes the credit to carry forward, e.g. -80 gives
		// VL_SLD_CRED_ST_TRANSPORTAR 80 and VL_SLD_DEV_ANT_ST 0.
		if (e210.getVlSldDevAntSt().compareTo(BigDecimal.ZERO) >= 0) {
			e210.setVlSldCredStTransportar(BigDecimal.ZERO);
		} else {
			e210.setVlSldCredStTransportar(e210.getVlSldDevAntSt().abs());
			e210.setVlSldDevAntSt(BigDecimal.ZERO);
		}

		// Deductions are added after the balance is settled, so they reduce only VL_ICMS_RECOL_ST.
		e210.setVlDeducoesSt(
				BigDecimal.valueOf(e210.getVlDeducoesSt().doubleValue() + valorTotal12.doubleValue()));
		e210.setVlIcmsRecolSt(e210.getVlSldDevAntSt().subtract(e210.getVlDeducoesSt()));
		e210.setDebEspSt(
				BigDecimal.valueOf(e210.getDebEspSt().doubleValue() + valorTotal15.doubleValue()));

		// Sem movimento de ST quando todos os valores abaixo forem zero
		if ((e210.getVlDevolSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlRessarcSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlOutCredSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlAjCreditosSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlRetencaoSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlOutDebSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlAjDebitosSt().compareTo(BigDecimal.ZERO) == 0)
				&& (e210.getVlDeducoesSt().compareTo(BigDecimal.ZERO) == 0)) {
			e210.setIndMovSt("0");
		} else {
			e210.setIndMovSt("1");
		}

		queMRegE210.add(e210);

		gravaRegistroE250(codUF, parametro);
	}

	private BigDecimal getTotalICMSST_Retencao(String UF, LivUEFDBean parametro) throws Exception {
		/*
		 * Soma o ICMS ST da UF no periodo para CFOPs de 5000 a 6999.
		 */

		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();

			// Both ends of the date range are inclusive, compared in milliseconds. Only exit CFOPs
			// 5000 to 6999 count as retention.
			if ((mAux.getUf().equals(UF)) && ((mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (mAux.getCodCfo() >= 5000) && (mAux.getCodCfo() <= 6999))) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}

		return result;
	}

	private BigDecimal getTotalICMSST_OutrosCreditos(String UF, LivUEFDBean parametro) throws Exception {
		/*
		 * Soma o ICMS ST da UF no periodo para CFOPs de 1000 a 2999, exceto entradas
		 * de ressarcimento e de devolucao de ST.
		 */

		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();

			// Only CFOPs 1949 and 2949 are checked as devolution with movement type "D". Every
			// other CFOP is checked with an empty type.
			String tipMov = Arrays.asList(1949L, 2949L).contains(mAux.getCodCfo()) ? "D" : "";

			// Entry CFOPs 1000 to 2999 count here unless they are ST refund or ST devolution
			// entries. Those are reported through VL_RESSARC_ST and VL_DEVOL_ST instead.
			if ((mAux.getUf().equals(UF)) && ((mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (mAux.getCodCfo() >= 1000) && (mAux.getCodCfo() <= 2999))
					&& !dmEFD.entradaDeRessarcimentoDeST(mAux.getCodCfo())
					&& !dmEFD.entradaDeDevolucaoDeST(mAux.getCodCfo(), tipMov)) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}

		return result;
	}

	private BigDecimal getTotalICMSST_Ressarcimento(String UF, LivUEFDBean parametro) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();
			// The period check includes both the start and end instants.
			if ((mAux.getUf().equals(UF)) && (mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (dmEFD.entradaDeRessarcimentoDeST(mAux.getCodCfo()))) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}
		return result;
	}

	private BigDecimal getTotalICMSST_Devolucao(String UF, LivUEFDBean parametro) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		for (Map.Entry<String, QueMAuxICMSSTBean> entry : queMAuxICMSST.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMAuxICMSSTBean mAux = entry.getValue();
			// CFOPs 1949 and 2949 are passed to the devolution test with movement type "D", and
			// all others with an empty type.
			String tipMov = Arrays.asList(new Long[] { 1949L, 2949L }).contains(Long.valueOf(mAux.getCodCfo())) ? "D" : "";

			if ((mAux.getUf().equals(UF)) && (mAux.getData().getTime() >= parametro.getDtInicial().getTime())
					&& (mAux.getData().getTime() <= parametro.getDtFinal().getTime())
					&& (dmEFD.entradaDeDevolucaoDeST(mAux.getCodCfo(), tipMov))) {
				result = result.add(mAux.getVlIcmsSt());
			}
		}
		return result;
	}

	private void gravaRegistroE220(String uF, BigDecimal codUF, MutableDouble valorTotal2, MutableDouble valorTotal3,
			MutableDouble valorTotal6, MutableDouble valorTotal7, MutableDouble valorTotal12,
			MutableDouble valorTotal15, LivUEFDBean parametro) throws Exception {
		MutableDouble curValorTotal = new MutableDouble();

		// When E220 is not marked, this returns before the reset, so the caller's totals keep
		// whatever values they already held.
		if (!registroMarcado("E220", "")) {
			return;
		}
		valorTotal2.setValue(0.0);
		valorTotal3.setValue(0.0);
		valorTotal6.setValue(0.0);
		valorTotal7.setValue(0.0);
		valorTotal12.setValue(0.0);
		valorTotal15.setValue(0.0);

		String strUF;
		// The state code comes from rs_queReg0000 unless a nonzero codUF and a non-empty uF are
		// both given.
		if (codUF.compareTo(BigDecimal.ZERO) != 0 && !"".equals(uF)) {
			strUF = uF;
		} else {
			strUF = rs_queReg0000.getString("UF");
		}

		queRegE111.resetSqlBuf();
		queRegE111.appendSql(DefaultRegE111);
		queRegE111.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE111.setNamedParameter("DTREF", parametro.getDtInicial());
		queRegE111.setNamedParameter("TIPIMPOSTO", "S");
		queRegE111.setNamedParameter("CODUF", codUF);
		rs_queRegE111 = new ResultSetDecorator(queRegE111.executeQuery(), "queRegE111");
		try {
			while (rs_queRegE111.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				curValorTotal.setValue(0.0);
				// E240 runs first because its summed adjustments are the value that is added to
				// the per-type totals below.
				gravaRegistroE240(curValorTotal, parametro);

				// Maps the internal adjustment type to the code used in the adjustment code
				BigDecimal intTipApuracao = rs_queRegE111.getBigDecimal("TIPAPURACAO");
				String strTipApuracao;
				// DEBESP "S" takes precedence over TIPAPURACAO. Only types 2, 3, 6, 7, 12 and 101
				// produce an E220 record, and any other type skips the row.
				if (rs_queRegE111.getString("DEBESP").equals("S")) {
					strTipApuracao = "5";
					valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(2)) == 0) {
					strTipApuracao = "0";
					valorTotal2.setValue(valorTotal2.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(3)) == 0) {
					strTipApuracao = "1";
					valorTotal3.setValue(valorTotal3.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(6)) == 0) {
					strTipApuracao = "2";
					valorTotal6.setValue(valorTotal6.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(7)) == 0) {
					strTipApuracao = "3";
					valorTotal7.setValue(valorTotal7.doubleValue() + curValorTotal.doubleValue());
				} else if (intTipApuracao.compareTo(new BigDecimal(12)) == 0) {
					strTipApuracao = "4";
					valorTotal12.setValue(valorTotal12.doubleValue() + curValorTotal.doubleValue());
				} else {
					if (intTipApuracao.compareTo(new BigDecimal(101)) != 0) {
						continue;
					}
					strTipApuracao = "9";
					valorTotal15.setValue(valorTotal15.doubleValue() + curValorTotal.doubleValue());
				}

				QueMRegE220Bean e220 = new QueMRegE220Bean();
				e220.setReg("E220");
				// The code is the state, then "1", then the mapped type digit, then TIPAJUSTE
				// formatted to 4 places by stringZero.
				String strAux = strUF + "1" + strTipApuracao
						+ StringUtils.stringZero(rs_queRegE111.getBigDecimal("TIPAJUSTE"), 4);
				e220.setCodAjApur(strAux);

				// The standard observation text is used only when CODOBSPADRAO is nonzero. It is
				// joined to OBSERVACAO with a space, then trimmed and stripped of line feeds.
				strAux = "";
				if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) != 0) {
					strAux = StringUtils.trim(rs_queRegE111.getString("OBSERVACAO_OBS"));
				}
				strAux = strAux + " " + StringUtils.trim(rs_queRegE111.getString("OBSERVACAO"));
				e220.setDescrComplAj(retirarLineFeed(StringUtils.trim(strAux)));

				gravaRegistroE230();

				e220.setVlAjApur(BigDecimal.valueOf(curValorTotal.doubleValue()));
				e220.setNuaja(rs_queRegE111.getLong("NUAJA"));

				queMRegE220.add(e220);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE111);
		}
	}

	/**
	 * Reads the current row of rs_queRegE111, so it must be called while that cursor is positioned
	 * on an adjustment. A record is added only if at least one process or document field is
	 * filled.
	 */
	private void gravaRegistroE230() throws Exception {
		if (!registroMarcado("E230", "")) {
			return;
		}
		if (!"".equals(rs_queRegE111.getString("NUMDA")) || !"".equals(rs_queRegE111.getString("NUMPROCESSO"))
				|| !rs_queRegE111.isFieldNull("ORIGPROCESSO") || !"".equals(rs_queRegE111.getString("DESCRPROCESSO"))) {
			QueMRegE230Bean e230 = new QueMRegE230Bean();
			e230.setReg("E230");
			e230.setNumDa(rs_queRegE111.getString("NUMDA"));
			e230.setNumProc(rs_queRegE111.getString("NUMPROCESSO"));
			if (rs_queRegE111.isFieldNull("ORIGPROCESSO")) {
				e230.setIndProc("");
			} else {
				e230.setIndProc(rs_queRegE111.getString("ORIGPROCESSO"));
			}
			e230.setProc(rs_queRegE111.getString("DESCRPROCESSO"));
			if (rs_queRegE111.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) == 0) {
				e230.setTxtCompl("");
			} else {
				e230.setTxtCompl(rs_queRegE111.getString("OBSERVACAO_OBS").trim());
			}
			e230.setNuaja(rs_queRegE111.getLong("NUAJA"));

			queMRegE230.add(e230);
		}
	}

	private void gravaRegistroE240(MutableDouble valorTotal, LivUEFDBean parametro) throws Exception {
		// Reset before the marker check, so a disabled E240 contributes 0 to the caller's total.
		valorTotal.setValue(0.0);

		if (!registroMarcado("E240", "")) {
			return;
		}
		queRegE113.setNamedParameter("NUAJA", rs_queRegE111.getBigDecimal("NUAJA"));
		rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");
		try {
			while (rs_queRegE113.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// Rows with NUMDOC 0 produce no E240 record, but their VLRAJUSTE still counts
				// toward the total.
				if (rs_queRegE113.getBigDecimal("NUMDOC").compareTo(BigDecimal.ZERO) != 0) {
					QueMRegE240Bean e240 = new QueMRegE240Bean();
					e240.setReg("E240");
					e240.setCodPart(BasDTSIService.formatCodpart(rs_queRegE113.getBigDecimal("CODPARC")));
					guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), "E240");
					e240.setCodMod(dmTsi.getCodModDocGov(rs_queRegE113.getBigDecimal("CODMODDOC")));
					e240.setSer(rs_queRegE113.getString("SERIENOTA"));
					e240.setSub("");
					e240.setNumDoc(rs_queRegE113.getLong("NUMDOC"));
					e240.setDtDoc(rs_queRegE113.getTimestamp("DTDOC") != null
							? StringUtils.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"), "ddMMyyyy")
							: StringUtils.formatTimestamp(new Timestamp(0L), "ddMMyyyy"));
					if (rs_queRegE113.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 0) {
						e240.setCodItem("");
					} else {
						e240.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"),
								rs_queRegE113.getLong("CODPROD")));
						guardarProduto(rs_queRegE113.getLong("CODPROD"), e240.getCodItem(), "", "", 0);
						try {
							DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
									rs_queRegE113.getBigDecimal("CODPROD"));
							guardarUnidade(queDadosProdVO.asString("CODVOL"), "N");
						} catch (FinderException e) {
							// Product not found: its unit is not recorded
						}
					}
					e240.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
					e240.setNuaja(rs_queRegE111.getLong("NUAJA"));
					// The CHV_DOCE field is shown only for file version 10 or later.
					e240.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
					e240.setChv_doce(StringUtils.getNullAsEmpty(rs_queRegE113.getString("CHAVEELETRONICA")).trim());

					queMRegE240.add(e240);
				}
				valorTotal.setValue(valorTotal.doubleValue() + rs_queRegE113.getDouble("VLRAJUSTE"));
			}
			// Sorts the whole shared list, including records from earlier adjustments, each time
			// an adjustment is processed.
			Collections.sort(queMRegE240);
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE113);
		}
	}

	private void gravaRegistroE250(BigDecimal codUF, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("E250", "")) {
			return;
		}
		try {
			// abreTGFOIR fills rs_queTGFOIR, which is read and then closed here.
			abreTGFOIR(parametro, codUF.longValue(), "S", "");
			while (rs_queTGFOIR.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegE250Bean e250 = new QueMRegE250Bean();
				e250.setReg("E250");
				e250.setCodOr(StringUtils.padl(rs_queTGFOIR.getBigDecimal("CODOBR"), 3, '0'));
				e250.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
				e250.setDtVcto(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy"));
				e250.setCodRec(rs_queTGFOIR.getString("CODREC").trim());
				e250.setNumProc(rs_queTGFOIR.getString("NUMPROCESSO"));
				// IND_PROC is filled only when there is a process number.
				if ("".equals(rs_queTGFOIR.getString("NUMPROCESSO"))) {
					e250.setIndProc("");
				} else {
					e250.setIndProc(rs_queTGFOIR.getBigDecimal("ORIGPROCESSO").toString());
				}
				e250.setProc(rs_queTGFOIR.getString("DESCRPROCESSO"));
				e250.setTxtCompl(rs_queTGFOIR.getString("DESCRCOMPL").trim());
				e250.setMesRef(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));

				queMRegE250.add(e250);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFOIR);
		}
	}

	/**
	 * Returns BASE minus BASERED when BASE is positive and BASERED is below it; for example, 1000
	 * and 600 give 400. Otherwise, and when booDiferente is false, the result is zero.
	 */
	private BigDecimal getReducaoBase(BigDecimal NUNota, BigDecimal Sequencia, int CodImp, BigDecimal CodTrib, boolean booDiferente) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		if (!booDiferente) {
			return result;
		}
		// Only tax codes 1 and 2 with the listed tax situations have a base reduction
		if (Arrays.asList(new Integer[] { 1, 2 }).contains(CodImp)
				&& ((CodImp != 1) || Arrays.asList(new Integer[] { 20, 51, 70, 90 }).contains(CodTrib.intValue()))
				&& ((CodImp != 2) || Arrays.asList(new Integer[] { 10, 70, 90 }).contains(CodTrib.intValue()))
			) {
			queTGFDINRedBase.setNamedParameter("NUNOTA", NUNota);
			// Uses the absolute value, so a negative sequence looks up the same item row.
			queTGFDINRedBase.setNamedParameter("SEQUENCIA", Sequencia.abs());
			queTGFDINRedBase.setNamedParameter("CODIMP", CodImp);
			queTGFDINRedBase.setNamedParameter("POSITIVO", "S");
			ResultSetDecorator rs_queTGFDINRedBase = new ResultSetDecorator(queTGFDINRedBase.executeQuery(), "queTGFDINRedBase");
			try {

				if ((rs_queTGFDINRedBase.next()) && (rs_queTGFDINRedBase.getBigDecimal("BASE").compareTo(BigDecimal.ZERO) > 0)
						&& (rs_queTGFDINRedBase.getBigDecimal("BASERED").compareTo(rs_queTGFDINRedBase.getBigDecimal("BASE")) < 0)) {
					result = rs_queTGFDINRedBase.getBigDecimal("BASE").subtract(rs_queTGFDINRedBase.getBigDecimal("BASERED"));
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFDINRedBase);
			}
			return result;
		}
		return result;
	}

	private void gravaRegistroD610_Aux() {
	}

	private int getCodCFO(CliRegC460Bean regC460, BigDecimal nuNota, String entSai, String tipMov) throws Exception {
		String strClass = "";
		NativeSql queClassif = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queClassif.sql");
		ResultSetDecorator rs_queClassif = null;

		int result = regC460.getCodcfo().intValue();

		try {

			// A stored CFOP of 0 means none was set, so it is derived from the item's tax data.
			if (result == 0) {
				queClassif.setNamedParameter("NUNOTA", nuNota);
				rs_queClassif = new ResultSetDecorator(queClassif.executeQuery(), "queClassif");
				if (rs_queClassif.next()) {
					strClass = rs_queClassif.getString("CLASSIFICMS");
				}

				result = dmTsi.CFO(regC460.getTipsubst(), strClass, regC460.getUsoprod(), tipMov, regC460.getBasesubstit(),
						regC460.getBaseicms(), regC460.getCodtrib(), dmTsi.CFONota(nuNota), dmTsi.getGrupoICMS(regC460.getCodgrupoprod()));
			}
			// Entries use the CFOP matching the exit one
			if ("E".equals(entSai)) {
				// Maps an exit CFOP to its entry form: 5102 becomes 1102, 6102 becomes 2102, and a
				// 3-digit 510 becomes 110. Codes from 1000 to 4999 and below 500 are left as they
				// are.
				if (result >= 5000) {
					result = result - 4000;

				} else if (result >= 500 && result < 1000) {
					result = result - 400;

				}
			}
			return result;
		} finally {
			JdbcUtils.closeResultSet(rs_queClassif);
		}
	}

	private int getCodCFO(ResultSetDecorator dataSet, BigDecimal NUNota, String EntSai, String Tipmov) throws Exception {
		String strClass = "";
		int result = 0;
		NativeSql queClassif = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queClassif.sql");
		ResultSetDecorator rs_queClassif = null;
		result = dataSet.getInt("CODCFO");

		try {
			// A stored CFOP of 0 means none was set. The ICMS classification is then taken from
			// the row, or from queClassif when that column is null.
			if (result == 0) {
				if (!dataSet.isFieldNull("CLASSIFICMS")) {
					strClass = dataSet.getString("CLASSIFICMS");
				} else {

					queClassif.setNamedParameter("NUNOTA", NUNota);
					rs_queClassif = new ResultSetDecorator(queClassif.executeQuery(), "queClassif");
					if (rs_queClassif.next()) {
						strClass = rs_queClassif.getString("CLASSIFICMS");
					}
				}

				result = dmTsi.CFO(dataSet.getString("TIPSUBST"), strClass, dataSet.getString("USOPROD"), Tipmov, dataSet.getBigDecimal("BASESUBSTIT"),
						dataSet.getBigDecimal("BASEICMS"), dataSet.getBigDecimal("CODTRIB"), dmTsi.CFONota(NUNota),
						dmTsi.getGrupoICMS(dataSet.getBigDecimal("CODGRUPOPROD")));
			}
			// Entries use the CFOP matching the exit one
			if (EntSai.equals("E")) {
				if (result >= 5000) {
					result = result - 4000;

				} else if (result >= 500 && result < 1000) {
					result = result - 400;

				}
			}
			return result;
		} finally {
			PersistenceHelper.closeReleaseResources(queClassif);
			JdbcUtils.closeResultSet(rs_queClassif);
		}
	}

	/**
	 * The residue is the total discount minus the sum of each item's share rounded to 2 places.
	 * For example, 10.00 split over three equal items gives 3.33 each, a sum of 9.99 and a residue
	 * of 0.01. If the discount is not positive, or the item total is zero, the whole discount is
	 * returned as residue.
	 */
	private void calcularResiduoDesconto(ResultSetDecorator query, BigDecimal vlrDescTot, MutableDouble vlrResiduoDesc) throws Exception {
		BigDecimal vlrDescTotAux = BigDecimal.ZERO;

		if (vlrDescTot.compareTo(BigDecimal.ZERO) > 0) {
			rs_queTotItens = new ResultSetDecorator(queTotItens.executeQuery(), "queTotItens");
			try {
				if (rs_queTotItens.next() && rs_queTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0) {
					// Sums the discount shared out by item, rounded, to find the rounding residue
					while (query.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						vlrDescTotAux = vlrDescTotAux
								.add(BigDecimalUtil.getRounded(vlrDescTot.multiply(query.getBigDecimal("VLRTOT")
										.divide(rs_queTotItens.getBigDecimal("VLRTOT"), mathContext)), 2));
					}
					// Rewinds the item cursor only after it was consumed, so the caller can walk
					// the same rows again.
					query.beforeFirst();
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTotItens);
			}
		}
		vlrResiduoDesc.setValue(vlrDescTot.subtract(vlrDescTotAux).doubleValue());
	}

	/**
	 * Sets FSTEMBUT and TEMKIT on queTotItens from the kit print type. A custom type on model 55
	 * follows fintIMPITENSNFE: 0 gives N/N, 1 gives S/S, anything else gives S/N. Any other model
	 * follows booIncluirMP and boofSTEmbut. Non-custom types map K to N/N, C to S/S and anything
	 * else to S/N.
	 */
	private ResultSetDecorator abrirQueTotItens(LivUEFDBean parametro, BigDecimal nuNota, String codModDoc,
			String serieNota, String tipoImpKit) throws Exception {
		queTotItens.setNamedParameter("NUNOTA", nuNota);
		if (this.dmTsi.TipoImpKitPersonalizado(tipoImpKit)) {
			if ("55".equals(codModDoc)) {
				if (this.fintIMPITENSNFE == 0) {
					queTotItens.setNamedParameter("FSTEMBUT", "N");
					queTotItens.setNamedParameter("TEMKIT", "N");
				} else if (this.fintIMPITENSNFE == 1) {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					queTotItens.setNamedParameter("TEMKIT", "S");
				} else {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					queTotItens.setNamedParameter("TEMKIT", "N");
				}
			} else {
				if ((!this.booIncluirMP) && (!this.boofSTEmbut)) {
					queTotItens.setNamedParameter("FSTEMBUT", "N");
				} else {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
				}
				if (this.booIncluirMP) {
					queTotItens.setNamedParameter("TEMKIT", "N");
				} else {
					queTotItens.setNamedParameter("TEMKIT", "S");
				}
			}
		} else {
			// A cupom fiscal series with kit type T is rejected before any parameter is set.
			if (("CF".equalsIgnoreCase(serieNota)) && ("T".equalsIgnoreCase(tipoImpKit))) {
				throw new Exception(String.format(
						"Nota de número único: %s. \nTOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.",
						new Object[] { nuNota }));
			}
			if ("K".equalsIgnoreCase(tipoImpKit)) {
				queTotItens.setNamedParameter("FSTEMBUT", "N");
				queTotItens.setNamedParameter("TEMKIT", "N");
			} else if ("C".equalsIgnoreCase(tipoImpKit)) {
				queTotItens.setNamedParameter("FSTEMBUT", "S");
				queTotItens.setNamedParameter("TEMKIT", "S");
			} else {
				queTotItens.setNamedParameter("FSTEMBUT", "S");
				queTotItens.setNamedParameter("TEMKIT", "N");
			}
		}
		// Reads back the value just chosen, so TEMKIT stays "S" only when queTemKit returns at
		// least one row for this note.
		if ("S".equals(queTotItens.getNamedParameter("TEMKIT"))) {
			ResultSet rs_queTemKit = null;
			try {
				queTemKit.setNamedParameter("NUNOTA", nuNota);
				rs_queTemKit = new ResultSetDecorator(queTemKit.executeQuery(), "queTemKit");
				if (!rs_queTemKit.next()) {
					queTotItens.setNamedParameter("TEMKIT", "N");
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTemKit);
			}
		}
		// "*" is passed when ISS is kept, and "S" only when tirarISS is set.
		if (parametro.isTirarISS()) {
			queTotItens.setNamedParameter("USOPROD", "S");
		} else {
			queTotItens.setNamedParameter("USOPROD", "*");
		}
		return new ResultSetDecorator(queTotItens.executeQuery(), "queTotItens");
	}

	/**
	 * Zero codes and codes already held are skipped. Returns true only when the code was newly
	 * added. cliInf0450 must hold a list before this is called.
	 */
	private boolean guardarInf0450(long CodInf) {
		boolean result = false;
		if ((CodInf != 0L) && (!this.cliInf0450.contains(Long.valueOf(CodInf)))) {
			this.cliInf0450.add(Long.valueOf(CodInf));
			result = true;
		}
		return result;
	}

	/**
	 * Both outputs are zeroed first, so a note with no rows yields 0 for PIS and COFINS. Positivo
	 * "S" reads queSomaDin and any other value reads queSomaDinNegativo.
	 */
	private void getPisCofins(BigDecimal NUNota, String Positivo, MutableDouble dobPIS2, MutableDouble dobCOFINS2)
			throws Exception {
		dobPIS2.setValue(0.0D);
		dobCOFINS2.setValue(0.0D);
		if (Positivo.equals("S")) {
			this.queSomaDin.setNamedParameter("NUNOTA", NUNota);
			this.rs_queSomaDin = new ResultSetDecorator(queSomaDin.executeQuery(), "queSomaDin");
			try {
				while (this.rs_queSomaDin.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// compareTo ignores scale, so a CODIMP of 6 or 6.00 both count as PIS. Every
					// other code lands in COFINS. Each row overwrites the value rather than adding
					// to it, so the last row of each kind wins.
					if (this.rs_queSomaDin.getBigDecimal("CODIMP").compareTo(new BigDecimal(6)) == 0) {
						dobPIS2.setValue(
								BigDecimalUtil.getRoundedDouble(this.rs_queSomaDin.getDouble("VALOR"),
										2));

					} else {
						dobCOFINS2.setValue(BigDecimalUtil
								.getRoundedDouble(this.rs_queSomaDin.getDouble("VALOR"), 2));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queSomaDin);
			}
		} else {
			this.queSomaDinNegativo.setNamedParameter("NUNOTA", NUNota);
			this.rs_queSomaDinNegativo = new ResultSetDecorator(queSomaDinNegativo.executeQuery(),
					"queSomaDinNegativo");
			try {
				while (this.rs_queSomaDinNegativo.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					if (this.rs_queSomaDinNegativo.getBigDecimal("CODIMP").compareTo(new BigDecimal(6)) == 0) {
						dobPIS2.setValue(BigDecimalUtil
								.getRoundedDouble(this.rs_queSomaDinNegativo.getDouble("VALOR"), 2));

					} else {
						dobCOFINS2.setValue(BigDecimalUtil
								.getRoundedDouble(this.rs_queSomaDinNegativo.getDouble("VALOR"), 2));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queSomaDinNegativo);
			}
		}
	}

	// Entry transfers take PIS/COFINS from the negative-values query
	private String getPositivo(String Tipmov, String EntSai) {
		String result;
		// Tipmov and EntSai must not be null, since equals is called on them.
		if ((Tipmov.equals("T")) && (EntSai.equals("E"))) {
			result = "N";
		} else {
			result = "S";
		}
		return result;
	}

	private void gravaRegistroC500(LivUEFDBean parametro, ResultSetDecorator rs_queRegC500) throws Exception {
		this.queMRegC500.clear();
		this.queMRegC510.clear();
		this.queMRegC590.clear();
		this.queMAuxC600.clear();
		this.queMAuxC610.clear();

		// TPLIGACAO and CODGRUPOTENSAO are visible only from file version 2.
		Boolean fieldsVisible = parametro.getVersaoArquivo() >= 2;

		// Rewinds the result set, so it must be scrollable and may already have been read.
		rs_queRegC500.beforeFirst();

		while (rs_queRegC500.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// The numbering check only runs when the store uses the large-cargo discount.
			this.fbooConfirmouDescontoGrandeCarga = (this.estbib.getFUsaDescGrdCar())
					&& (this.dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegC500.getInt("NUNOTA")));

			QueMRegC500Bean c500 = new QueMRegC500Bean();
			c500.setTPLIGACAOVisible(fieldsVisible);
			c500.setCODGRUPOTENSAOVisible(fieldsVisible);

			c500.setReg("C500");
			c500.setIndOper(this.dmTsi.getIndOper(rs_queRegC500.getString("ENTSAI")));
			c500.setIndEmit(this.dmTsi.getIndEmit(rs_queRegC500.getString("ENTSAI"),
					rs_queRegC500.getString("BASENUMERACAO"), rs_queRegC500.getString("TIPMOV"),
					rs_queRegC500.getString("ATUALLIVFIS"), "T".equals(rs_queRegC500.getString("NFE"))));
			c500.setCodPart(this.dmTsi.getCodPart(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getString("EMPPARC"),
					c500.getIndOper(), c500.getCodMod(), rs_queRegC500.getBigDecimal("CODPARC")));
			c500.setCodMod(this.dmTsi.getCodModDocGov(rs_queRegC500.getBigDecimal("CODMODDOC")));
			c500.setCodSit(this.dmTsi.getCodSit(c500.getCodMod(), rs_queRegC500.getString("SERIENOTA"),
					rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getString("STATUSNFE"),
					rs_queRegC500.getString("COMPLEMENTO"), rs_queRegC500.getBigDecimal("CODCFO"),
					StringUtils.getEmptyAsNull(rs_queRegC500.getString("DTENTSAIINFO")) != null, false));
			c500.setSer(rs_queRegC500.getString("SERIENOTA").trim());
			c500.setSub("");
			c500.setCodCons("");
			// NUMNOTA is zero-padded to 9 digits, so 1234 becomes "000001234".
			c500.setNumDoc(StringUtils.stringZero(Long.valueOf(rs_queRegC500.getLong("NUMNOTA")), 9));
			c500.setDtDoc(StringUtils.formatTimestamp(rs_queRegC500.getTimestamp("DTDOC"), "ddMMyyyy"));
			c500.setDataDoc(rs_queRegC500.getDate("DTDOC"));
			c500.setDtES(StringUtils.formatTimestamp(rs_queRegC500.getTimestamp("DHMOV"), "ddMMyyyy"));
			// For ORIGEM F, document and supply values come from VLRCTB and taxes are zero. No
			// PIS/COFINS query is run.
			if ("F".equals(rs_queRegC500.getString("ORIGEM"))) {
				c500.setVlDoc(rs_queRegC500.getBigDecimal("VLRCTB"));
				c500.setVlDesc(BigDecimal.ZERO);
				c500.setVlForn(rs_queRegC500.getBigDecimal("VLRCTB"));

				c500.setVlDa(BigDecimal.ZERO);
				c500.setVlPis(BigDecimal.ZERO);
				c500.setVlCofins(BigDecimal.ZERO);

				c500.setTpLigacao("");
				c500.setCodGrupoTensao("");
			} else {
				String strClassificacaoConsumo;

				c500.setVlDoc(rs_queRegC500.getBigDecimal("VLRNOTA"));

				// A negative item discount total is left out. VLRDESCTOT 10 with VLRDESCTOTITEM
				// 2.5 gives 12.5, but with -1 it gives 10.
				if (rs_queRegC500.getFloat("VLRDESCTOTITEM") < 0.0F) {
					c500.setVlDesc(rs_queRegC500.getBigDecimal("VLRDESCTOT"));
				} else {
					c500.setVlDesc(rs_queRegC500.getBigDecimal("VLRDESCTOT")
							.add(rs_queRegC500.getBigDecimal("VLRDESCTOTITEM")));
				}

				c500.setVlForn(rs_queRegC500.getBigDecimal("VLRNOTA"));
				c500.setVlDa(rs_queRegC500.getBigDecimal("VLRDESPESAS"));

				getPisCofins(rs_queRegC500.getBigDecimal("NUNOTA"),
						getPositivo(rs_queRegC500.getString("TIPMOV"), rs_queRegC500.getString("ENTSAI")), this.dobPIS,
						this.dobCOFINS);
				// BigDecimal.valueOf uses the double's shortest decimal form, so 1.1 stays 1.1.
				c500.setVlPis(BigDecimal.valueOf(this.dobPIS.doubleValue()));
				c500.setVlCofins(BigDecimal.valueOf(this.dobCOFINS.doubleValue()));
				// Only models 28 and 29 blank the connection type and tension group. CLASCONS is
				// read on every path and must not be null before the trim.
				if (Arrays.asList(new Integer[] { 6, 28, 29 }).contains(rs_queRegC500.getInt("CODMODDOC"))) {
					if (rs_queRegC500.getInt("CODMODDOC") == 6) {
						c500.setTpLigacao(rs_queRegC500.getString("TPLIGACAO"));
						c500.setCodGrupoTensao(rs_queRegC500.getString("CODGRUPOTENSAO"));

						strClassificacaoConsumo = rs_queRegC500.getString("CLASCONS");
					} else {
						c500.setTpLigacao("");
						c500.setCodGrupoTensao("");

						strClassificacaoConsumo = rs_queRegC500.getString("CLASCONS");
					}
				} else {
					c500.setTpLigacao(rs_queRegC500.getString("TPLIGACAO"));
					c500.setCodGrupoTensao(rs_queRegC500.getString("CODGRUPOTENSAO"));

					strClassificacaoConsumo = rs_queRegC500.getString("CLASCONS");
				}
				strClassificacaoConsumo = strClassificacaoConsumo.trim();
				if (StringUtils.isEmpty(strClassificacaoConsumo)) {
					c500.setCodCons("");
				} else {
					// The consumption class is left-padded to 2 digits, so "3" becomes "03".
					c500.setCodCons(StringUtils.padl(strClassificacaoConsumo, 2, '0'));
				}
			}
			c500.setVlServNt(BigDecimal.ZERO);
			c500.setVlTerc(BigDecimal.ZERO);
			c500.setVlBcIcms(rs_queRegC500.getBigDecimal("BASEICMS"));
			c500.setVlIcms(rs_queRegC500.getBigDecimal("VLRICMS"));
			c500.setVlBcIcmsSt(rs_queRegC500.getBigDecimal("BASESUBSTIT"));
			c500.setVlIcmsSt(rs_queRegC500.getBigDecimal("VLRSUBST"));

			DynamicVO queDadosObs = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO(
					"ObservacaoNotasFiscais", rs_queRegC500.getBigDecimal("CODOBSPADRAO"));

			c500.setCodInf("");
			// The short-circuit keeps queDadosObs from being read when CODOBSPADRAO is 0.
			if ((rs_queRegC500.getInt("CODOBSPADRAO") != 0) && ("I".equals(queDadosObs.asString("GERAREFD")))) {
				c500.setCodInf(rs_queRegC500.getString("CODOBSPADRAO"));
				guardarInf0450(rs_queRegC500.getLong("CODOBSPADRAO"));
			}
			if (registroMarcado("C600", rs_queRegC500.getString("ENTSAI"))) {
				gravaRegistroC600_Aux();
			}
			// When C500 is not marked for this direction, the note goes to C510 and no C500 is
			// buffered.
			if (!registroMarcado("C500", rs_queRegC500.getString("ENTSAI"))) {
				gravaRegistroC510();
			} else {
				// A non-empty participant code must parse as an integer.
				if (!"".equals(c500.getCodPart())) {
					guardarParceiro(new BigDecimal(Integer.parseInt(c500.getCodPart())), "C500");
				}
				this.queMRegC500.add(c500);
				// Every branch makes the same call, so C590 rows are gathered for each marked C500
				// whatever ORIGEM or the C510 mark.
				if ("F".equals(rs_queRegC500.getString("ORIGEM"))) {
					gravarC590(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getInt("NUNOTA"), rs_queRegC500);
				} else if (registroMarcado("C510", rs_queRegC500.getString("ENTSAI"))) {
					gravarC590(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getInt("NUNOTA"), rs_queRegC500);
				} else {
					gravarC590(rs_queRegC500.getString("ORIGEM"), rs_queRegC500.getInt("NUNOTA"), rs_queRegC500);
				}
				this.qtdRegC500 += geraRegistroC500(parametro);
			}
			// Buffers are cleared per note, so each C500 is written only with its own C510/C590
			// children.
			this.queMRegC500.clear();
			this.queMRegC510.clear();
			this.queMRegC590.clear();
		}
	}

	private void gravarC590(String Origem, int NUNota, ResultSetDecorator rs_queRegC500) throws Exception {
		this.queReg590.setNamedParameter("ORIGEM", Origem);
		this.queReg590.setNamedParameter("NUNOTA", NUNota);
		this.rs_queReg590 = new ResultSetDecorator(queReg590.executeQuery(), "queReg590");
		try {
			while (this.rs_queReg590.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// CODTRIB is trimmed and padded to 3 digits, so "60" becomes "060". ST values and
				// base reduction are passed as zero.
				gravaRegistroC590(StringUtils.padl(StringUtils.trim(this.rs_queReg590.getString("CODTRIB")), 3, '0'),
						this.rs_queReg590.getLong("CODCFO"), this.rs_queReg590.getBigDecimal("ALIQICMS"),
						this.rs_queReg590.getBigDecimal("VLRCTB"), this.rs_queReg590.getBigDecimal("BASEICMS"),
						this.rs_queReg590.getBigDecimal("VLRICMS"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
						rs_queRegC500);
			}
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg590);
		}
	}

	private void gravaRegistroC590(String CST, long CFOP, BigDecimal AliqICMS, BigDecimal VlrItem, BigDecimal BaseICMS,
			BigDecimal VlrICMS, BigDecimal BaseICMSST, BigDecimal VlrICMSST, BigDecimal VlrRedBase,
			ResultSetDecorator rs_queRegC500) throws Exception {
		// When C590 is not marked, nothing is grouped and no ICMS ST is stored.
		if (!registroMarcado("C590", rs_queRegC500.getString("ENTSAI"))) {
			return;
		}

		// C590 totals are grouped by CST, CFOP and ICMS rate
		String key = CST + CFOP + AliqICMS;

		if (this.queMRegC590.containsKey(key)) {
			QueMRegC590Bean c590 = this.queMRegC590.get(key);

			c590.setVlOpr(c590.getVlOpr().add(VlrItem));
			c590.setVlBcIcms(c590.getVlBcIcms().add(BaseICMS));
			c590.setVlIcms(c590.getVlIcms().add(VlrICMS));
			c590.setVlBcIcmsSt(c590.getVlBcIcmsSt().add(BaseICMSST));
			c590.setVlIcmsSt(c590.getVlIcmsSt().add(VlrICMSST));
			c590.setVlRedBc(c590.getVlRedBc().add(VlrRedBase));
			c590.setCfop("0000");
		} else {
			QueMRegC590Bean c590 = new QueMRegC590Bean();
			c590.setReg("C590");

			c590.setCstIcms(CST);

			c590.setCfop(StringUtils.stringZero(String.valueOf(CFOP), 4));
			c590.setAliqIcms(AliqICMS);
			c590.setVlOpr(VlrItem);
			c590.setVlBcIcms(BaseICMS);
			c590.setVlIcms(VlrICMS);
			c590.setVlBcIcmsSt(BaseICMSST);
			c590.setVlIcmsSt(VlrICMSST);
			c590.setVlRedBc(VlrRedBase);
			c590.setCodObs("");

			this.queMRegC590.put(key, c590);
		}
		String strUF;
		// Entries use the origin UF and all other notes use the destination UF. ST is stored for
		// every line, including lines that were merged into a group.
		if ("E".equals(rs_queRegC500.getString("ENTSAI"))) {
			strUF = rs_queRegC500.getString("UFORIGEM");
		} else {
			strUF = rs_queRegC500.getString("UFDESTINO");
		}
		guardarICMSST(strUF, rs_queRegC500.getTimestamp("DHMOV"), CFOP, VlrICMSST);
	}

	private void gravaRegistroC600_Aux() {
	}

	private void gravaRegistroC510() {
	}

	/**
	 * Writes each buffered C500 followed by its C510 and C590 children. Only C500 lines are
	 * counted in the result, and child counts go to their own fields.
	 */
	private int geraRegistroC500(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMRegC500Bean c500 : this.queMRegC500) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c500, c500.getReg());

			result++;

			this.qtdRegC510 += geraRegistroComum(parametro, "C510", this.queMRegC510);

			this.qtdRegC590 += geraRegistroComum(parametro, "C590", this.queMRegC590);
		}
		return result;
	}

	private void gravaRegistroC600() {
	}


	private void gravaRegistroC300(LivUEFDBean parametro) throws Exception {
		try {
			String strSerieAnt = null;
			String strSubSerieAnt = null;
			Timestamp datDtDocAnt = null;

			boolean booPrimeiraVez = true;
			QueMRegC300Bean mRegC300 = null;

			queMRegC300.clear();
			queMRegC310.clear();
			queMRegC320.clear();
			lisC320.clear();
			queMRegC321Acumula.clear();
			queMRegC321Filtro.clear();

			if (queMAuxC350.isEmpty()) {
				return;
			}

			// Groups are closed only when series, subseries or date differ from the previous row,
			// so the sort must place rows with equal series, subseries and date next to each
			// other, or one group would be written as several C300 records.
			Collections.sort(queMAuxC350);
			for (QueMAuxC350Bean c350 : queMAuxC350) {
				BackgroundProcess.getInstance().isCanceledProcess();

				if (!registroMarcado("C300", c350.getEntsai())) {
					continue;
				}

				if (booPrimeiraVez) {
					strSerieAnt = c350.getSer();
					strSubSerieAnt = c350.getSubSer();
					datDtDocAnt = c350.getDataDoc();

					mRegC300 = iniciarQuebraC300(c350);

					booPrimeiraVez = false;
				}

				// A change of series, subseries or date closes the current C300 group and opens a new one
				if (!(strSerieAnt.equals(c350.getSer())) || !(strSubSerieAnt.equals(c350.getSubSer())) || datDtDocAnt.compareTo(c350.getDataDoc()) != 0) {
					finalizarQuebraC300(parametro, mRegC300);

					strSerieAnt = c350.getSer();
					strSubSerieAnt = c350.getSubSer();
					datDtDocAnt = c350.getDataDoc();

					mRegC300 = iniciarQuebraC300(c350);
				}

				// The range is widened before the cancelled check, so cancelled documents still
				// count toward the initial and final document numbers even though they add no
				// values.
				if (mRegC300.getNumDocIni() == 0 || c350.getNumDoc() < mRegC300.getNumDocIni()) {
					mRegC300.setNumDocIni(c350.getNumDoc());
				}
				if (c350.getNumDoc() > mRegC300.getNumDocFin()) {
					mRegC300.setNumDocFin(c350.getNumDoc());
				}

				// A cancelled document adds nothing to the totals and produces no C320, only a
				// C310 carrying its number.
				if (c350.isCancelado()) {
					gravaRegistroC310(c350.getNumDoc());
					continue;
				}

				mRegC300.setVlDoc(mRegC300.getVlDoc().add(c350.getVlDoc()));
				mRegC300.setVlPis(mRegC300.getVlPis().add(getVlrPisCofins(parametro, c350.getVlPis())));
				mRegC300.setVlCofins(mRegC300.getVlCofins().add(getVlrPisCofins(parametro, c350.getVlCofins())));

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					mRegC300.setVLPISEmptyWithZero(true);
					mRegC300.setVLCOFINSEmptyWithZero(true);
				}

				gravaRegistroC320(String.valueOf(c350.getNuNota()), parametro);
			}

			// The last group never meets a change of key inside the loop, so it is flushed here.
			finalizarQuebraC300(parametro, mRegC300);
		} catch (Exception ex) {
			throw ex;
		}
	}

	private QueMRegC300Bean iniciarQuebraC300(QueMAuxC350Bean c350) {
		QueMRegC300Bean c300 = new QueMRegC300Bean();
		c300.setReg("C300");
		c300.setCodMod("02");
		c300.setSer(c350.getSer().trim());
		c300.setSub(c350.getSubSer());
		c300.setNumDocIni(c350.getNumDoc());
		c300.setNumDocFin(c350.getNumDoc());
		c300.setDtDoc(c350.getDtDoc());
		c300.setDataDoc(c350.getDataDoc());
		c300.setVlDoc(BigDecimal.ZERO);
		c300.setVlPis(BigDecimal.ZERO);
		c300.setVlCofins(BigDecimal.ZERO);
		c300.setCodCta(c350.getCodCta());

		return c300;
	}

	private void finalizarQuebraC300(LivUEFDBean parametro, QueMRegC300Bean mRegC300) throws Exception {
		// The C300 list holds a single record, so the C310, C320 and C321 buffers written in
		// geraRegistroC300 belong to this group. They are cleared only after writing, so the next
		// group starts empty.
		queMRegC300.add(mRegC300);

		qtdRegC300 += geraRegistroC300(parametro);

		queMRegC300.clear();
		queMRegC310.clear();
		queMRegC320.clear();
		lisC320.clear();
		queMRegC321Acumula.clear();
		queMRegC321Filtro.clear();
	}

	private void gravaRegistroC310(long numDoc) throws Exception {
		if (!registroMarcado("C310", "")) {
			return;
		}

		QueMRegC310Bean c310 = new QueMRegC310Bean();
		c310.setReg("C310");
		c310.setNumDocCanc(numDoc);

		queMRegC310.add(c310);
	}

	private int geraRegistroC300(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMRegC300Bean c300 : queMRegC300) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c300, c300.getReg());
			result++;

			// Children are written right after their parent line, keeping each C310 and C320 under
			// the C300 they came from.
			qtdRegC310 += geraRegistroComum(parametro, "C310", queMRegC310);

			qtdRegC320 += geraRegistroC320(parametro);
		}
		return result;
	}

	private int geraRegistroC320(LivUEFDBean parametro) throws Exception {
		int result = 0;
		String key = "";

		// Records are written in the order set by the bean's comparison, not in the order the
		// items were read.
		Collections.sort(lisC320);
		for (QueMRegC320Bean c320 : lisC320) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c320, c320.getReg());
			result++;

			// This key must be built exactly as in gravaRegistroC320, where the C321 lists are
			// filed under it; any difference leaves a C320 without its C321 lines.
			key = c320.getCstIcms() + "-" + c320.getCfop() + "-" + c320.getAliqIcms();

			if (queMRegC321Filtro.containsKey(key)) {
				List<QueMRegC321Bean> lisC321 = queMRegC321Filtro.get(key);
				qtdRegC321 += geraRegistroComum(parametro, "C321", lisC321);
			}
		}

		return result;
	}

	private void gravaRegistroC320(String nuNota, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C320", "")) {
			return;
		}
		
		String key = "";
		String keyAcumula = "";
		if (queMAuxC370.containsKey(nuNota)) {
			List<QueMAuxC370Bean> lisC370 = queMAuxC370.get(nuNota);
			for (QueMAuxC370Bean c370 : lisC370) {
				// Acumular registros C370 em C320
				key = c370.getCstIcms() + "-" + c370.getCfop() + "-" + c370.getAliqIcms();

				if (queMRegC320.containsKey(key)) {
					QueMRegC320Bean c320 = queMRegC320.get(key);
					c320.setVlOpr(BigDecimalUtil.getValueOrZero(c320.getVlOpr()).add(BigDecimalUtil.getValueOrZero(c370.getVlrCtb())));
					c320.setVlBcIcms(BigDecimalUtil.getValueOrZero(c320.getVlBcIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlBcIcms())));
					c320.setVlIcms(BigDecimalUtil.getValueOrZero(c320.getVlIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlIcms())));
					c320.setVlRedBc(BigDecimalUtil.getValueOrZero(c320.getVlRedBc()).add(BigDecimalUtil.getValueOrZero(c370.getVlRedBc())));
				} else {
					QueMRegC320Bean c320 = new QueMRegC320Bean();
					c320.setReg("C320");
					c320.setCstIcms(c370.getCstIcms());
					c320.setCfop(c370.getCfop());
					c320.setAliqIcms(c370.getAliqIcms());
					// The first item sets values as they are, possibly null. Later merges treat
					// null as zero through getValueOrZero.
					c320.setVlOpr(c370.getVlrCtb());
					c320.setVlBcIcms(c370.getVlBcIcms());
					c320.setVlIcms(c370.getVlIcms());
					c320.setVlRedBc(c370.getVlRedBc());
					c320.setCodObs(c370.getCodObs());

					queMRegC320.put(key, c320);
					// The same bean goes into the map, for lookup by key, and into the list, for
					// sorting and writing. Totals added through the map therefore show up in the
					// written line.
					lisC320.add(c320);
				}

				// Acumular registros C370 em C321
				if (registroMarcado("C321", "")) {
					// The product code is added to the C320 key, so one C321 is kept per product
					// within each C320 group.
					keyAcumula = c370.getCstIcms() + "-" + c370.getCfop() + "-" + c370.getAliqIcms() + "-" + c370.getCodprod();

					if (queMRegC321Acumula.containsKey(keyAcumula)) {
						QueMRegC321Bean c321 = queMRegC321Acumula.get(keyAcumula);
						c321.setVlItem(BigDecimalUtil.getValueOrZero(c321.getVlItem()).add(BigDecimalUtil.getValueOrZero(c370.getVlrCtb())));
						c321.setVlDesc(BigDecimalUtil.getValueOrZero(c321.getVlDesc()).add(BigDecimalUtil.getValueOrZero(c370.getVlDesc())));
						c321.setVlBcIcms(BigDecimalUtil.getValueOrZero(c321.getVlBcIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlBcIcms())));
						c321.setVlIcms(BigDecimalUtil.getValueOrZero(c321.getVlIcms()).add(BigDecimalUtil.getValueOrZero(c370.getVlIcms())));
						c321.setVlPis(BigDecimalUtil.getValueOrZero(c321.getVlPis()).add(getVlrPisCofins(parametro, BigDecimalUtil.getValueOrZero(c370.getVlPis()))));
						c321.setVlCofins(BigDecimalUtil.getValueOrZero(c321.getVlCofins()).add(getVlrPisCofins(parametro, BigDecimalUtil.getValueOrZero(c370.getVlCofins()))));
						
						if (!parametro.isGerarValoresPISCOFINSEFD()) {
							c321.setVLPISEmptyWithZero(true);
							c321.setVLCOFINSEmptyWithZero(true);
						}

						continue;
					} else {
						QueMRegC321Bean c321 = new QueMRegC321Bean();
						c321.setReg("C321");
						c321.setCstIcms(c370.getCstIcms());
						c321.setCfop(c370.getCfop());
						c321.setAliqIcms(c370.getAliqIcms());
						c321.setCodItem(getCodigoProduto(c370.getProdutonfe(), c370.getCodprod()));
						guardarProduto(c370.getCodprod(), c321.getCodItem(), "", "", 0);
						c321.setQtd(PersistenceHelper.formatBigDecimal(c370.getQtd(),3));
						c321.setUnid(c370.getUnid());
						guardarUnidade(c321.getUnid(), "N");
						c321.setVlItem(c370.getVlrCtb());
						c321.setVlDesc(c370.getVlDesc());
						c321.setVlBcIcms(c370.getVlBcIcms());
						c321.setVlIcms(c370.getVlIcms());
						c321.setVlPis(getVlrPisCofins(parametro, c370.getVlPis()));
						c321.setVlCofins(getVlrPisCofins(parametro, c370.getVlCofins()));
						c321.setCodProd(c370.getCodprod());
						if (!parametro.isGerarValoresPISCOFINSEFD()) {
							c321.setVLPISEmptyWithZero(true);
							c321.setVLCOFINSEmptyWithZero(true);
						}

						queMRegC321Acumula.put(keyAcumula, c321);

						// New C321 beans are filed under the C320 key. Later merges change the
						// bean already in that list, so the list never gets a duplicate.
						if (queMRegC321Filtro.containsKey(key)) {
							List<QueMRegC321Bean> lisC321 = queMRegC321Filtro.get(key);
							lisC321.add(c321);
						} else {
							List<QueMRegC321Bean> lisC321 = new ArrayList<QueMRegC321Bean>();
							lisC321.add(c321);
							queMRegC321Filtro.put(key, lisC321);
						}
					}
				}
			}
		}
	}

	private void gravaRegistroC350(LivUEFDBean parametro) throws Exception {
     	queMRegC350.clear();
		queMRegC370.clear();
		queMRegC390.clear();

		if (queMAuxC350.isEmpty()) {
			return;
		}

		for (QueMAuxC350Bean c350 : queMAuxC350) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// Cancelled documents get no C350, and they also get no C370 or C390 lines.
			if (registroMarcado("C350", c350.getEntsai()) && !c350.isCancelado()) {
				QueMRegC350Bean mRegC350 = new QueMRegC350Bean();
				mRegC350.setReg("C350");
				mRegC350.setSer(c350.getSer().trim());
				mRegC350.setSubSer(c350.getSubSer());
				mRegC350.setNumDoc(c350.getNumDoc());
				mRegC350.setDtDoc(c350.getDtDoc());
				mRegC350.setCnpjCpf(c350.getCnpjCpf());
				mRegC350.setVlMerc(c350.getVlMerc());
				mRegC350.setVlDoc(c350.getVlDoc());
				mRegC350.setVlDesc(c350.getVlDesc());
				mRegC350.setVlPis(getVlrPisCofins(parametro, c350.getVlPis()));
				mRegC350.setVlCofins(getVlrPisCofins(parametro, c350.getVlCofins()));
				mRegC350.setCodCta(c350.getCodCta());

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					mRegC350.setVLPISEmptyWithZero(true);
					mRegC350.setVLCOFINSEmptyWithZero(true);
				}

				queMRegC350.add(mRegC350);
				
				// Each document is written with its children as soon as it is built. The buffers
				// are then cleared, so no C370 or C390 carries over to the next document.
				gravaRegistroC370(c350.getNuNota());

				qtdRegC350 += geraRegistroC350(parametro);

				queMRegC350.clear();
				queMRegC370.clear();
				queMRegC390.clear();
			}
		}
	}


	private void gravaRegistroC370(Long nuNota) throws Exception {
		// queMAuxC370 holds only the documents of origin E that have items.
		if ((!registroMarcado("C370", "") && !registroMarcado("C390", "")) || !queMAuxC370.containsKey(nuNota.toString())) {
			return;
		}

		List<QueMAuxC370Bean> lisC370 = queMAuxC370.get(nuNota.toString());
		for (QueMAuxC370Bean c370 : lisC370) {
			// Gerar registro C370
			if (registroMarcado("C370", "")) {
				QueMRegC370Bean mRegC370 = new QueMRegC370Bean();
				mRegC370.setReg("C370");
				mRegC370.setNumItem(c370.getNumItem());
				mRegC370.setCodItem(getCodigoProduto(c370.getProdutonfe(), c370.getCodprod()));
				guardarProduto(c370.getCodprod(), mRegC370.getCodItem(), "", "", 0);
				mRegC370.setQtd(PersistenceHelper.formatBigDecimal(c370.getQtd(),3));
				mRegC370.setUnid(c370.getUnid());
				guardarUnidade(mRegC370.getUnid(), "N");
				mRegC370.setVlItem(c370.getVlItem());
				mRegC370.setVlDesc(c370.getVlDesc());

				queMRegC370.add(mRegC370);
			}
			
			// Gerar registro C390 
			if (registroMarcado("C390", "")) {
				// The CFOP goes through Long.valueOf here, unlike in the C320 and C321 keys.
				String key = String.format("%s-%s-%s", c370.getCstIcms(), Long.valueOf(c370.getCfop()), c370.getAliqIcms());
	
				if (queMRegC390.containsKey(key)) {
					QueMRegC390Bean mRegC390 = queMRegC390.get(key);
					mRegC390.setVlOpr(mRegC390.getVlOpr().add(c370.getVlrCtb()));
					mRegC390.setVlBcIcms(mRegC390.getVlBcIcms().add(c370.getVlBcIcms()));
					mRegC390.setVlIcms(mRegC390.getVlIcms().add(c370.getVlIcms()));
					mRegC390.setVlRedBc(mRegC390.getVlRedBc().add(c370.getVlRedBc()));
				} else {
					QueMRegC390Bean mRegC390 = new QueMRegC390Bean();
					mRegC390.setReg("C390");
					mRegC390.setCstIcms(c370.getCstIcms());
					mRegC390.setCfop(c370.getCfop());
					mRegC390.setAliqIcms(c370.getAliqIcms());
					mRegC390.setVlOpr(c370.getVlrCtb());
					mRegC390.setVlBcIcms(c370.getVlBcIcms());
					mRegC390.setVlIcms(c370.getVlIcms());
					mRegC390.setVlRedBc(c370.getVlRedBc());
					mRegC390.setCodObs(c370.getCodObs());
	
					queMRegC390.put(key, mRegC390);
				}
			}
		}
	}
	
	

	private int geraRegistroC350(LivUEFDBean parametro) throws Exception {
	    int result = 0;
		for (QueMRegC350Bean c350 : queMRegC350) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, c350, c350.getReg());
			result++;
			qtdRegC370 += geraRegistroComum(parametro, "C370", queMRegC370);
			qtdRegC390 += geraRegistroComum(parametro, "C390", queMRegC390);
		}
		return result;
	}

	private void gravaRegistroC400(LivUEFDBean parametro, ResultSetDecorator rs_queRegC400) throws Exception {
		List<String> lisTotalizadores = null;

		NativeSql queCodParcTEF = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queCodParcTEF.sql");

		ResultSet rsCodParcTEF = null;
		try {
			rsCodParcTEF = new ResultSetDecorator(queCodParcTEF.executeQuery(), "queCodParcTEF");
			// Any row returned by this query stops the whole generation. The exception message
			// lists every CODTIPTIT found, separated by commas, for example "1, 5, 9".
			if (rsCodParcTEF.next()) {
				String strAux = rsCodParcTEF.getString("CODTIPTIT");
				while (rsCodParcTEF.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					strAux += ", " + rsCodParcTEF.getString("CODTIPTIT");
				}
				throw new Exception("Conforme determinação da SRF, as transações realizadas com cartão de crédito/débito devem constar as informações da administradora do cartão. " +
"\nPara os tipos de títulos abaixo, preencha o campo 'Parc.Administradora' para cartão de crédito/débito. " +
"\n\n" + strAux);
			}
		} finally {
			// Closed in finally, so the result set is released even when the exception above is
			// thrown.
			JdbcUtils.closeResultSet(rsCodParcTEF);
		}

		queMRegC400.clear();
		queMRegC405.clear();
		queMRegC410.clear();
		queMRegC420.clear();
		queMRegC425.clear();
		queMRegC425Locate.clear();
		queMRegC460.clear();
		queMRegC470.clear();
		cliMRegC490.clear();
		cliMRegC490List.clear();

		int CodMaqAnt = 0;
		boolean priVez = true;

		lisTotalizadores = new ArrayList<String>();

		// Rewinds the cursor so that every row is read from the start.
		rs_queRegC400.beforeFirst();
		try {
			while (rs_queRegC400.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (registroMarcado("C400", rs_queRegC400.getString("ENTSAI"))) {
					lisTotalizadores.clear();

					// The C460 data is opened before the C400 is built because the cashier number
					// is taken from its first entry, falling back to 0 when the list is empty.
					abreRegC460(parametro, lisTotalizadores, rs_queRegC400);

					// A new C400 is written only when CODMAQ differs from the previous marked row.
					// The rows must arrive grouped by machine, or the same machine gets a C400
					// more than once.
					if (priVez || rs_queRegC400.getInt("CODMAQ") != CodMaqAnt) {
						priVez = false;
						CodMaqAnt = rs_queRegC400.getInt("CODMAQ");
	
						QueMRegC400Bean c400 = new QueMRegC400Bean();
						c400.setReg("C400");
						c400.setCodMod(rs_queRegC400.getString("MODDOC").trim());
						c400.setEcfMod(rs_queRegC400.getString("MODELO"));
						c400.setEcfFab(rs_queRegC400.getString("NROSERIE").trim());
						c400.setEcfCx((cliRegC460 != null && cliRegC460.size() > 0) ? cliRegC460.get(0).getNrocaixa() : 0L);
	
						queMRegC400.add(c400);
	
						qtdRegC400 += geraRegistroC400(parametro);
					}
	
					// A C405 is produced for every marked row, including rows that do not open a
					// new C400.
					gravaRegistroC405(parametro, lisTotalizadores, rs_queRegC400);
		
					// All per-row buffers are cleared so that nothing from this row leaks into the
					// next one.
					queMRegC400.clear();
					queMRegC405.clear();
					queMRegC410.clear();
					queMRegC420.clear();
					queMRegC425.clear();
					queMRegC425Locate.clear();
					cliRegC460.clear();
					queMRegC460.clear();
					queMRegC470.clear();
					cliMRegC490.clear();
					cliMRegC490List.clear();
				}
			}
		} finally {
			lisTotalizadores.clear();
		}

		JdbcUtils.closeResultSet(rs_TGFTIE);
		rs_TGFTIE = null;
	}

	// Lista de itens do Registro C460

	// Entity Facade
	
	// *****************************************************************************************
	// 	Abre e Monta Lista de Itens do Registro C460 (Cupom Fiscal) por: Cupom
	// *****************************************************************************************	
	private void abreRegC460(LivUEFDBean param, List<String> lisTotalizadores, ResultSet rs_queRegC400) throws Exception {

		String strAux = "";
		int intCodCFO = 0;
		
		// Zerando os totais de PIS/COFINS do C410
		cur410VL_PIS = BigDecimal.ZERO;
		// Both totals are summed in the item loop below, so they are reset for each C400 before
		// the items are read.
		cur410VL_COFINS = BigDecimal.ZERO;
	
		// Abrindo a TGFTIE da maquina do C400
		abreTGFTIE(rs_queRegC400);
		
		// Definindo parâmetros para geração do C460
		queRegC460.setNamedParameter("CODEMP",      param.getCodEmpresa());
		queRegC460.setNamedParameter("NROREDZ",     rs_queRegC400.getInt("CONTZ"));
		queRegC460.setNamedParameter("CODMAQ",      rs_queRegC400.getInt("CODMAQ"));
		queRegC460.setNamedParameter("DTNEG",       rs_queRegC400.getDate("DTDOC"));
		// An IMPITENSNFE value of 2 is sent to the query as 0. Every other value is passed through
		// unchanged.
		queRegC460.setNamedParameter("IMPITENSNFE", fintIMPITENSNFE == 2 ? 0 : fintIMPITENSNFE);
		
		// Executando e recuperando os dados parametrizados
		ResultSet rsRegC460 = null;
		try {
			rsRegC460 = new ResultSetDecorator(queRegC460.executeQuery(), "queRegC460");
			
			// Iniciando variáveis que irão receber informações do C460
			startRegC460Clone(rsRegC460, rs_queRegC400, param);
		} finally { 
			// Closed before sorting, because every row has already been copied into cliRegC460.
			JdbcUtils.closeResultSet(rsRegC460); 
		}

		// Ordenando o array para depois calcular
		Collections.sort(cliRegC460, new C460NuNotaSequenciaSort());

		// Consistindo informações para Total Parcial e preenchendo variáveis de impostos para 410
		for ( CliRegC460Bean c460 : cliRegC460 ) {

		    // Verificando se o processo foi cancelado
            BackgroundProcess.getInstance().isCanceledProcess();
            
            // Consistindo o Totalizador (COD_TOT_PAR) do Item
            if ( "***".equals(c460.getCod_tot_par()) ) {
            	// Items still holding the "***" default from startRegC460CalcFields are logged.
            	// Processing then continues with that code.
            	if ( "NF".equals(c460.getTiponota()) ) {
					strAux = "TGFCAB e TGFITE";
				} else if ( "CI".equals(c460.getTiponota()) ) {
					strAux = "TGFCAB e TGFITE_EXC";
				} else {
					strAux = "TGFCAN e TGFITE_EXC";
				}
            	
            	// Gravando log de erro
            	gravarErro(param, c460.getNunota(), c460.getSequencia(), "Z", "C460", " TABELAS: " + strAux + 
            			"   Nome do Totalizador COD_TOT_PAR do C420 ficou com '***':" + 
    					"   ALIQ.NORMAL: " + PersistenceHelper.formatBigDecimal(c460.getAliqicms(), 2) +                 
    					"   ALIQ.REDUZ.: " + PersistenceHelper.formatBigDecimal(c460.getAliqicmsred(), 2) + 
    					"   ALIQ.ISS.: "   + PersistenceHelper.formatBigDecimal(c460.getAliqiss(), 2) +
    					"   CODTRIB PROD.: " + c460.getCodtrib().toString() +
    					"   CODTRIB ISS: " + c460.getCodtribiss().toString());
            }  
            
            // ******************************************************************************************************
            // Identificando o CFOP: Feito para podermos gerar um CFOP generico de acordo com itens da nota fiscal
            // ******************************************************************************************************
            if ( c460.getCodcfo().intValue() == 0 ) {
            	// The derived CFOP is looked up as an "S" operation. Any result above 6000 becomes
            	// 5405 for CODTRIB 10, 30 or 70, and 5102 otherwise. Only NF items write the new
            	// CFOP back to TGFITE, and only when it is non-zero.
            	intCodCFO = getCodCFO(c460, c460.getNunota(), "S", c460.getTipmov());
            	// Pegando e consistindo CFOP especial derivado da Entrada/Saida
            	if ( intCodCFO > 6000 ) {
            		// Pegando e atualizando o CFOP padrao para Vendas
            		if ( Arrays.asList(10, 30, 70).contains(c460.getCodtrib().intValue()) ) {
            			// 5405   SUBSTITUICAO TRIBUTARIA
            			intCodCFO = 5405;
            		} else {
            			// 5102   OPERACOES INTERNAS - VENDAS NORMAIS
            			intCodCFO = 5102;
            		}
            	}
            	
            	// Verificando tipo de nota para executar update na nota correspondente
            	if ( "NF".equals(c460.getTiponota()) && intCodCFO != 0 ) {
            		
					// Finalizacoes necessarias para a alteracao em banco de dados
					final BigDecimal finalCodCFO    = BigDecimal.valueOf(intCodCFO);

					// Procedendo a alteracao dos CFOP na nota original
					JapeSession.SessionHandle hnd = null;
					try {

						hnd = JapeSession.open();
						// finalCodCFO is needed here because intCodCFO is reassigned and cannot be
						// captured by the anonymous block. Each item is updated in its own
						// transaction.
						hnd.execWithTX(new JapeSession.TXBlock() {
							public void doWithTx() throws Exception {
	
								DynamicVO itemNotaVO;
								
								// Pegando a entidade do ItemNota - TGFITE
								PersistentLocalEntity itemNotaEntity = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[] {c460.getNunota(), c460.getSequencia()});
								// Pegando o VO do item
								itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();
								// Atualizando o CODCFO do item
								ItemNotaVO itemNota = (ItemNotaVO)itemNotaVO.wrapInterface(ItemNotaVO.class);
								itemNota.setCODCFO(finalCodCFO);
								// Atualizando a entidade
								itemNotaEntity.setValueObject(itemNota);
							}
						});
					}finally{
						JapeSession.close(hnd);
					}

            	}
            	
            	// Atualizando o CFOP atual do item com o CFOP calculado
            	c460.setCodcfo(new BigDecimal(intCodCFO));
            }
            // ******************************************************************************************************            

            // Substituindo CFOP acima de 6000 pelo CFOP padrao de vendas
            if ( c460.getCodcfo().intValue() > 6000 ) {
            	// Pegando e atualizando o CFOP padrao para Vendas
        		if ( Arrays.asList(10, 30, 70).contains(c460.getCodtrib().intValue()) ) {
        			// 5405   SUBSTITUICAO TRIBUTARIA
        			c460.setCodcfo(new BigDecimal(5405));
        		} else {
        			// 5102   OPERACOES INTERNAS - VENDAS NORMAIS
        			c460.setCodcfo(new BigDecimal(5102));
        		}
        	}	
            
			// Computando PIS/COFINS
			if ( "NF".equals(c460.getTiponota()) ) {
				// Only NF items add to the C410 PIS/COFINS totals.
				cur410VL_PIS    = cur410VL_PIS.add(c460.getVl_pis());
				cur410VL_COFINS = cur410VL_COFINS.add(c460.getVl_cofins());
			}
			
			// Lista em memoria dos Totalizadores utilizados
			if ( lisTotalizadores != null ) {
				// Keeps each totalizer once, in first-seen order. This includes "***".
				if ( !lisTotalizadores.contains(c460.getCod_tot_par()) ) {
					lisTotalizadores.add(c460.getCod_tot_par());
				}
			}

		}
		
	}
	
	/**
	 * Replaces the previous C400's items. The list is cleared even when the query returns no rows.
	 */
	private void startRegC460Clone(ResultSet rsRegC460, ResultSet rs_queRegC400, LivUEFDBean param) throws Exception { 

		// Zerando variáveis para futuro preenchimento de dados referente ao C460
		cliRegC460.clear();

		while (rsRegC460.next()) {

			BackgroundProcess.getInstance().isCanceledProcess(); 
			
			CliRegC460Bean regC460 = new CliRegC460Bean();
			regC460.setNumnota(      rsRegC460.getBigDecimal("NUMNOTA") );
			regC460.setNunota(       rsRegC460.getBigDecimal("NUNOTA") );
			regC460.setSequencia(    rsRegC460.getBigDecimal("SEQUENCIA") );
			regC460.setTiponota(     rsRegC460.getString("TIPONOTA") );
			regC460.setVlrnota(      rsRegC460.getBigDecimal("VLRNOTA") );
			regC460.setNrocaixa(     rsRegC460.getLong("NROCAIXA") );
			regC460.setCpfcnpjadquirente( rsRegC460.getString("CPFCNPJADQUIRENTE") );
			regC460.setNomeadquirente( rsRegC460.getString("NOMEADQUIRENTE") );
			regC460.setCodprod(      rsRegC460.getLong("CODPROD") );
			regC460.setCodvol(       rsRegC460.getString("CODVOL") );
			regC460.setQtdneg(       rsRegC460.getBigDecimal("QTDNEG") );
			regC460.setVlrtot(       rsRegC460.getBigDecimal("VLRTOT") );
			regC460.setCodtrib(      rsRegC460.getBigDecimal("CODTRIB") );
			regC460.setCodtribiss(   rsRegC460.getBigDecimal("CODTRIBISS") );
			regC460.setCodcfo(       rsRegC460.getBigDecimal("CODCFO") );
			regC460.setVlrcontabil(  rsRegC460.getBigDecimal("VLRCONTABIL") );
			regC460.setBaseicms(     rsRegC460.getBigDecimal("BASEICMS") );
			regC460.setVlricms(      rsRegC460.getBigDecimal("VLRICMS") );
			regC460.setAliqicms(     rsRegC460.getBigDecimal("ALIQICMS") );
			regC460.setAliqicmsred(  rsRegC460.getBigDecimal("ALIQICMSRED") );
			regC460.setAliqiss(      rsRegC460.getBigDecimal("ALIQISS") );
			regC460.setVlrdesc(      rsRegC460.getBigDecimal("VLRDESC") );
			regC460.setUsoprod(      rsRegC460.getString("USOPROD") );
			regC460.setProdutonfe(   rsRegC460.getString("PRODUTONFE") 		);
			regC460.setOrigprod(     rsRegC460.getString("ORIGPROD") );
			regC460.setCodvolpro(    rsRegC460.getString("CODVOLPRO") );
			regC460.setCodgrupoprod( rsRegC460.getBigDecimal("CODGRUPOPROD") );
			regC460.setTipsubst(     rsRegC460.getString("TIPSUBST") );
			regC460.setBasesubstit(  rsRegC460.getBigDecimal("BASESUBSTIT") );
			regC460.setCodobspadrao( rsRegC460.getBigDecimal("CODOBSPADRAO") );
			regC460.setVl_pis(       rsRegC460.getBigDecimal("VL_PIS") );
			regC460.setVl_cofins(    rsRegC460.getBigDecimal("VL_COFINS") );
			regC460.setTipmov(    rsRegC460.getString("TIPMOV") );
			regC460.setCodParc(    rsRegC460.getBigDecimal("CODPARC") );
			
			// Atualizando campos calculados necessarios
			startRegC460CalcFields(regC460, rs_queRegC400, param);

			// Inserindo informacoes no clone
			cliRegC460.add(regC460);

		}
	}
	
	private void startRegC460CalcFields(CliRegC460Bean regC460, ResultSet rs_queRegC400, LivUEFDBean param) throws Exception {

		String strTipoTrib = "";
		BigDecimal dobAliqNormal = BigDecimal.ZERO;
		BigDecimal dobAliqRed = BigDecimal.ZERO;
		int indice = 0;
		boolean booAchou = false;
		
		// "***" means no totalizer was resolved. It survives when no rule below applies.
		regC460.setCod_tot_par("***");

		// Consistindo se a tributação é ISSQN ou ICMS
		if ( Arrays.asList("CI", "CT").contains(regC460.getTiponota()) ) {
			if ( "S".equals(regC460.getUsoprod()) ) {
				regC460.setCod_tot_par("Can-S");
			} else {
				regC460.setCod_tot_par("Can-T");
			}
		} else {
			// Atualizando os totalizadores normais e disponibilizando na variavel para comparação caso dê
			// diferença com o registro correspondente na TGFTIE
			if ( "S".equals(regC460.getUsoprod()) ) {
				strTipoTrib = "S";
				// A service has a single ISS rate, so the same rate fills both normal and reduced.
				// The TGFTIE row must then carry equal ALIQUOTA and ALIQUOTARED.
				dobAliqNormal = regC460.getAliqiss();
				dobAliqRed = regC460.getAliqiss();
			} else {
				strTipoTrib = "T";
				dobAliqNormal = regC460.getAliqicms();
				dobAliqRed = regC460.getAliqicmsred();
			}
			
			// Pesquisando a aliquota do item na tabela de relacao de aliquotas
			booAchou = false;
			// A zero rate skips the search and registration. It falls to the locate below, and
			// then to the CODTRIB rules.
			if ( dobAliqNormal.compareTo(BigDecimal.ZERO) > 0 ) {
				// Localizando o Registro pesquisado
				if ( !PersistenceHelper.locate(rs_TGFTIE, 
						   					   new ResultSetParameter("TIPOTRIB",    strTipoTrib), 
						   					   new ResultSetParameter("ALIQUOTA",    dobAliqNormal.doubleValue()),
						   					   new ResultSetParameter("ALIQUOTARED", dobAliqRed.doubleValue())) ) {
					
					// Reiniciando o cursor para percorrer a TGFTIE
					rs_TGFTIE.beforeFirst();
					
					// Percorrendo a TGFTIE ate passar do tipo de tributacao pesquisado
					while(rs_TGFTIE.next()) {

					   // Assumes TGFTIE rows are ordered by TIPOTRIB ascending. Otherwise a
					   // matching row after a greater type would be missed.
					   if ( rs_TGFTIE.getString("TIPOTRIB").compareTo(strTipoTrib) > 0 ) 
						  break;

				       BackgroundProcess.getInstance().isCanceledProcess(); 
					  
					  // The rates are compared rounded to two places, which catches near matches
					  // that the exact double locate misses. For example, 18.004 and 18.00 both
					  // become 18.00.
					  if ( (strTipoTrib.equals(rs_TGFTIE.getString("TIPOTRIB")) &&
					        BigDecimalUtil.getRounded(rs_TGFTIE.getBigDecimal("ALIQUOTA"),    2).equals(BigDecimalUtil.getRounded(dobAliqNormal,2)) &&
					        BigDecimalUtil.getRounded(rs_TGFTIE.getBigDecimal("ALIQUOTARED"), 2).equals(BigDecimalUtil.getRounded(dobAliqRed,   2))) ) {

						   booAchou = true;
					       break;
					  }
					  
					}
					  
					// Nao achou: tentando cadastrar a tributacao e reabrir a TGFTIE
					if ( !booAchou ) { 
						// The rate is registered for this machine. When an index above 0 comes
						// back, TGFTIE is reopened so the locate below can see the new row.
						indice = dmReducaoZ.achaTributacao(rs_queRegC400.getInt("CODMAQ"), 0, 0, strTipoTrib, dobAliqNormal, dobAliqRed, true);
						if ( indice > 0 ) {
							JdbcUtils.closeResultSet(rs_TGFTIE);
							rs_TGFTIE = null;
							abreTGFTIE(rs_queRegC400);
						}	
					}
				} else {
					booAchou = true;
				}
				
			}
			
			// Totalizador nao localizado na TGFTIE: definindo pelo codigo de tributacao
			if ( !booAchou && !PersistenceHelper.locate(rs_TGFTIE, 
						                new ResultSetParameter("TIPOTRIB",    strTipoTrib), 
						                new ResultSetParameter("ALIQUOTA",    dobAliqNormal.doubleValue()),
						                new ResultSetParameter("ALIQUOTARED", dobAliqRed.doubleValue())) ) { 
				
				if ( "S".equals(strTipoTrib) ) {
					if ( regC460.getCodtribiss().intValue() == 6 ) {
						regC460.setCod_tot_par("IS1");
					// Info.: ISSQN isento da tributação
					} else {
						// An ISS item with a non-zero rate and CODTRIBISS other than 6 keeps
						// "***".
						if ( regC460.getCodtribiss().intValue() != 6 && regC460.getAliqiss().compareTo(BigDecimal.ZERO) == 0) {								
							regC460.setCod_tot_par("IS1");
						}
					}
				} else {
					if ( Arrays.asList(3, 4, 30, 40).contains(regC460.getCodtrib().intValue()) ) {
						regC460.setCod_tot_par("I1");
					} else if ( Arrays.asList(6, 60).contains(regC460.getCodtrib().intValue()) ) {
						regC460.setCod_tot_par("F1");
					} else if ( regC460.getCodtrib().intValue() == 41 || (dobAliqNormal.compareTo(BigDecimal.ZERO) == 0 && dobAliqRed.compareTo(BigDecimal.ZERO) == 0) ) {
						regC460.setCod_tot_par("N1");
					}
				}
				
			} else {
				
				// Gerando consulta e checando se já existe o registro ($queTGFIEC)
				queTGFIEC.cleanParameters();
				queTGFIEC.setNamedParameter("NUECF", rs_queRegC400.getInt("NUECF"));
				queTGFIEC.setNamedParameter("TIPOTRIB", strTipoTrib);
				// The reduced rate becomes four digits of hundredths. For example, 18.00 becomes
				// "1800" and 7.00 becomes "0700".
				queTGFIEC.setNamedParameter("ALIQUOTA", StringUtils.formatNumeric("0000", dobAliqRed.multiply(BigDecimalUtil.CEM_VALUE)));
				
				// Executando query parametrizada para identificar o item pesquisado
				ResultSet rs_TGFIEC = null;
				try {
					rs_TGFIEC = new ResultSetDecorator(queTGFIEC.executeQuery(), "queTGFIEC");
					if ( !rs_TGFIEC.next() ) {
					   	// Info.: Totalizador = INDTRIB (2 digitos) + Tipotrib (S-servico ou T-tributado) + Aliquota
   	                    regC460.setCod_tot_par(StringUtils.stringZero(rs_TGFTIE.getInt("INDTRIB"), 2) + strTipoTrib + StringUtils.formatNumeric("0000", dobAliqRed.multiply(BigDecimalUtil.CEM_VALUE)));
	
					} else {
  	                    regC460.setCod_tot_par(rs_TGFIEC.getString("TRIBUTACAO"));   
					}
				} finally {				
					JdbcUtils.closeResultSet(rs_TGFIEC);
				}

			}	
			
		}
		
		// Preenchendo variaveis de calculos
		regC460.setVlrcontabil_calc(BigDecimalUtil.truncate(regC460.getVlrcontabil(), 2));	 
		// Truncando a base a partir do valor contabil
		regC460.setBaseicms_calc(   BigDecimalUtil.truncate(regC460.getVlrcontabil(), 2)); 
		// Each value is truncated, not rounded, to two places, so 10.4999 becomes 10.49. The ICMS
		// base comes from VLRCONTABIL, not BASEICMS.
		regC460.setVlricms_calc(    BigDecimalUtil.truncate(regC460.getVlricms(), 2)); 	 								

		// Pegando o codigo JBSoft do produto
		if (param.isUseJBSoft()) {
			queCODJBSOFT.cleanParameters();
			// The product code is read from the C400 row, not from this item.
			queCODJBSOFT.setNamedParameter("CODPROD", rs_queRegC400.getBigDecimal("CODPROD"));
			ResultSet rs_queCODJBSOFT = new ResultSetDecorator(queCODJBSOFT.executeQuery(), "queCODJBSOFT");
			try {
				rs_queCODJBSOFT.next();
				regC460.setCodJbsSoft( rs_queCODJBSOFT.getBigDecimal("AD_CODJBSOFT") );
			} finally { 				
				JdbcUtils.closeResultSet(rs_queCODJBSOFT);
			}
		}
	
	} 	
	
	// *****************************************************************************************
	//	Abre a TGFTIE (totalizadores) da maquina do Registro C400, se ainda nao estiver aberta
	// *****************************************************************************************	
	private void abreTGFTIE(ResultSet rs_queRegC400) throws Exception {
		
		// The cursor is reused while consecutive C400 rows share CODMAQ. When it is reopened, it
		// is left on the first row.
		if ( rs_TGFTIE == null || rs_TGFTIE.getInt("CODMAQ") != rs_queRegC400.getInt("CODMAQ") ) {
			JdbcUtils.closeResultSet(rs_TGFTIE);
			
			queTGFTIE.setNamedParameter("CODMAQ", rs_queRegC400.getInt("CODMAQ"));
			
			rs_TGFTIE = new ResultSetDecorator(queTGFTIE.executeQuery(), "queTGFTIE");
			rs_TGFTIE.next();
		}
	}
		

	// *****************************************************************************************
	//	Ferramenta: Gera e Grava Registros C400
	// *****************************************************************************************	
	private int geraRegistroC400(LivUEFDBean parametro) throws Exception {
		
		// Returns the number of C400 lines written, one per entry in queMRegC400. An empty list
		// returns 0.
		int result = 0;
		
		for (QueMRegC400Bean c400 : queMRegC400) {

			// Verificando se o processo foi cancelado
            BackgroundProcess.getInstance().isCanceledProcess();
            
            // Inserindo no TXT
			insereLinhaTXT(parametro, c400, c400.getReg());
			
            result++;
            
		}
		return result;
	}
	
	private void gravaRegistroC405(LivUEFDBean parametro, List<String> lisTotalizadores, ResultSetDecorator rs_queRegC400) throws Exception {
		QueMRegC405Bean c405 = null;
		
		MutableDouble curValorBruto = new MutableDouble(), curValorCancelado = new MutableDouble();
		BigDecimal vlrIcms = new BigDecimal(0), diferenca = new BigDecimal(0);
		
		if (!registroMarcado("C405", rs_queRegC400.getString("ENTSAI")))
			return;
		
		gravaRegistroC410(rs_queRegC400, parametro);
		
		curValorBruto.setValue(0);
		curValorCancelado.setValue(0);
		
		if (registroMarcado("C420", rs_queRegC400.getString("ENTSAI"))) {
			Collections.sort(cliRegC460, new C460CodTotParSort());
			
			for (int i = 0; i < lisTotalizadores.size(); i++) {
				BackgroundProcess.getInstance().isCanceledProcess();
				gravaRegistroC420(lisTotalizadores.get(i), curValorBruto, rs_queRegC400, parametro);
			}

			gravaRegistroC420_OUTROS(curValorBruto, curValorCancelado, rs_queRegC400);
		}

		// Can-T and Can-S are counted in both gross and cancelled totals, so equal totals mean the
		// whole gross came from cancellations. A zero gross drops every C420 line. Otherwise only
		// the cancellation lines are dropped.
		if ((curValorBruto.doubleValue() == 0) || (curValorBruto.doubleValue() == curValorCancelado.doubleValue())) {
			for (Iterator<QueMRegC420Bean> ite = queMRegC420.iterator(); ite.hasNext();) {
				QueMRegC420Bean c420 = ite.next();
				if ((curValorBruto.doubleValue() == 0) || (Arrays.asList("Can-T", "Can-S").contains(c420.getCodTotPar()))) {
					ite.remove();
				}
			}
		}
		
		c405 = new QueMRegC405Bean();
		c405.setReg("C405");
		c405.setDtDoc(StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DHMOV"), "ddMMyyyy"));
		c405.setCro(rs_queRegC400.getLong("CONTREINICIO"));
		c405.setCrz(rs_queRegC400.getLong("CONTZ"));
		c405.setNumCooFin(rs_queRegC400.getLong("COOREDZ"));
		c405.setGtFin(rs_queRegC400.getBigDecimal("TOTFIM"));
		c405.setVlBrt(BigDecimal.valueOf(curValorBruto.doubleValue()));

		queMRegC405.add(c405);
		
		// The order C405, C410, then C420 with its C425 children sets the order in which the
		// records are written.
		qtdRegC405 += geraRegistroComum(parametro, "C405", queMRegC405);
		qtdRegC410 += geraRegistroComum(parametro, "C410", queMRegC410);

		qtdRegC420 += geraRegistroC420(parametro);

		// Profile B gets C490 built from item data. Other profiles get C460 instead.
		if ("B".equals(rs_queReg0000.getString("PERFILEFD"))) {
			gravaRegistroC490B(parametro, rs_queRegC400);
		} else {
			gravaRegistroC460(parametro, rs_queRegC400);
		}

		// Ajusta o ICMS de cada grupo CFOP/alíquota ao valor informado no ECF, lançando a diferença no último registro do grupo
		for (String key : cliMRegC490List.keySet()) {
			List<CliMRegC490Bean> c490list = cliMRegC490List.get(key);
			int qtdReg = c490list.size();

			// When a CFOP/rate group spans several lines, every line but the last with positive
			// ICMS and positive ECF ICMS moves its ICMS into vlrIcms and has its ECF value zeroed,
			// so only the last line of the group is adjusted.
			if (qtdReg > 1) {
				Collections.sort(c490list, new C490VlIcmsSort());
				vlrIcms = BigDecimal.ZERO;
				for (int i = 0; i < qtdReg; i++) {
					CliMRegC490Bean c490 = c490list.get(i);
					if ((i + 1) == qtdReg) {
						// The last line's accumulated ICMS becomes its own ICMS plus the sum
						// carried from earlier lines. With earlier ICMS 4.00 and last ICMS 5.00,
						// the accumulated value is 9.00.
						c490.setVlrIcmsAcu(c490.getVlrIcmsAcu().add((c490.getVlIcms()).add(vlrIcms)));
					} else if ((c490.getVlIcms().compareTo(BigDecimal.ZERO) > 0) && (c490.getVlrIcmsIec().compareTo(BigDecimal.ZERO) > 0)) {
						if (c490.getVlrIcmsAcu().compareTo(BigDecimal.ZERO) > 0) {
							vlrIcms = vlrIcms.add(c490.getVlrIcmsAcu());
						} else {
							vlrIcms = vlrIcms.add(c490.getVlIcms());
						}
						c490.setVlrIcmsIec(BigDecimal.ZERO);
					}
				}
			}

			// Each group list has at least one line, since a list is created only when a line is
			// added to it. With one line, the accumulated value stays zero and the difference is
			// taken against the line's own ICMS.
			CliMRegC490Bean c490 = c490list.get(qtdReg - 1);
			if ((c490.getVlIcms().compareTo(BigDecimal.ZERO) > 0) && (c490.getVlrIcmsIec().compareTo(BigDecimal.ZERO) > 0)) {
				if (c490.getVlrIcmsAcu().compareTo(BigDecimal.ZERO) > 0) {
					// With an ECF ICMS of 9.05 and an accumulated 9.00, the difference is 0.05 and
					// the last line's ICMS becomes 5.05.
					diferenca = (c490.getVlrIcmsIec()).subtract(c490.getVlrIcmsAcu());
				} else {
					diferenca = (c490.getVlrIcmsIec()).subtract(c490.getVlIcms());
				}
				if (diferenca.compareTo(BigDecimal.ZERO) != 0) {
					c490.setVlIcms(c490.getVlIcms().add(diferenca));
				}
			}
		}

		// C490 lines are written in the bean's natural order, not the order in which they were
		// accumulated.
		qtdRegC490 += geraRegistroComum(parametro, "C490", cliMRegC490.values(), new Comparator<CliMRegC490Bean>() {
			public int compare(CliMRegC490Bean o1, CliMRegC490Bean o2) {
				return o1.compareTo(o2);
			}
		});
	}
	
	private void gravaRegistroC410(ResultSetDecorator rs_queRegC400, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C410", rs_queRegC400.getString("ENTSAI")))
			return;

		// cur410VL_PIS and cur410VL_COFINS must be set before this call. No C410 is built unless
		// one of them is positive.
		if (cur410VL_PIS.compareTo(BigDecimal.ZERO) > 0 || cur410VL_COFINS.compareTo(BigDecimal.ZERO) > 0) {
			QueMRegC410Bean c410 = new QueMRegC410Bean();
			c410.setReg("C410");
			c410.setVlPis(getVlrPisCofins(parametro, cur410VL_PIS));
			c410.setVlCofins(getVlrPisCofins(parametro, cur410VL_COFINS));

			// With PIS/COFINS output disabled, the values are zeroed and flagged to be written as
			// empty.
			if (!parametro.isGerarValoresPISCOFINSEFD()) {
				c410.setVlPis(BigDecimal.ZERO);
				c410.setVlCofins(BigDecimal.ZERO);
				c410.setVLPISEmptyWithZero(true);
				c410.setVLCOFINSEmptyWithZero(true);
			}
			
			queMRegC410.add(c410);
		}
	}
	
	private void gravaRegistroC420(String totalizador, MutableDouble curValorBruto, ResultSetDecorator rs_queRegC400, LivUEFDBean parametro) throws Exception {
		BigDecimal curVLR_ACUM_TOT = BigDecimal.ZERO;
		boolean booGravarC425 = false;
		int IndTrib = 0;

		// C425 is built only when C425 is marked and C495 is not, and only for totalizers with T
		// at the first or third position or for F1, I1 and N1.
		booGravarC425 = registroMarcado("C425", rs_queRegC400.getString("ENTSAI")) && !registroMarcado("C495", rs_queRegC400.getString("ENTSAI")) 
				&& ((totalizador.indexOf("T") == 0) || (totalizador.indexOf("T") == 2) || (Arrays.asList("F1", "I1", "N1").contains(totalizador)));
		curVLR_ACUM_TOT = BigDecimal.ZERO;
		List<QueMRegC425Bean> listRegC425 = new ArrayList<QueMRegC425Bean>();
		
		for (CliRegC460Bean regC460 : cliRegC460) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if ((regC460 != null) && (totalizador.equals(regC460.getCod_tot_par()))) {
				if (("NF".equals(regC460.getTiponota())) && (booGravarC425)) {
					// Items are merged per totalizer and product. The map is cleared after each
					// reduction Z is written, so totals never span two reductions.
					String key = totalizador + ":" + regC460.getCodprod();
					QueMRegC425Bean mRegC425 = queMRegC425.get(key);
					if (mRegC425 == null) {
						mRegC425 = new QueMRegC425Bean();
						mRegC425.setQTDAUXVisible(false);
						mRegC425.setReg("C425");
						mRegC425.setCodItem(getCodigoProduto(regC460.getProdutonfe(), regC460.getCodprod()));
						guardarProduto(regC460.getCodprod(), mRegC425.getCodItem(), "", "", 0);
						mRegC425.setCodProd(regC460.getCodprod());
						mRegC425.setQtd(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 3));
						mRegC425.setQtdAux(BigDecimal.ZERO);
						mRegC425.setUnid(regC460.getCodvolpro());
						guardarUnidade(mRegC425.getUnid(), "N");
						mRegC425.setVlItem(BigDecimal.ZERO);
						mRegC425.setVlPis(BigDecimal.ZERO);
						mRegC425.setVlCofins(BigDecimal.ZERO);
						mRegC425.setCodTotPar(totalizador);
						queMRegC425.put(key, mRegC425);
						listRegC425.add(mRegC425);
					}

					mRegC425.setQtdAux(mRegC425.getQtdAux().add(regC460.getQtdneg()));
					mRegC425.setQtd(PersistenceHelper.formatBigDecimal(mRegC425.getQtdAux(), 3));
					mRegC425.setVlItem(mRegC425.getVlItem().add(regC460.getVlrcontabil_calc()));
					mRegC425.setVlPis(mRegC425.getVlPis().add(getVlrPisCofins(parametro, regC460.getVl_pis())));
					mRegC425.setVlCofins(mRegC425.getVlCofins().add(getVlrPisCofins(parametro, regC460.getVl_cofins())));
					mRegC425.setCrz(rs_queRegC400.getInt("CONTZ"));

					if (!parametro.isGerarValoresPISCOFINSEFD()) {
						mRegC425.setVLPISEmptyWithZero(true);
						mRegC425.setVLCOFINSEmptyWithZero(true);
					}
				}
				// The accumulated total includes every item of the totalizer, not only the NF
				// items that fed C425.
				curVLR_ACUM_TOT = curVLR_ACUM_TOT.add(regC460.getVlrcontabil_calc());
			}
		}
		// This is stored even for Can-T and Can-S, which get no C420 line here.
		queMRegC425Locate.put(totalizador, listRegC425);
		if ((!("Can-T".equals(totalizador))) && (!("Can-S".equals(totalizador)))) {
			QueMRegC420Bean c420 = new QueMRegC420Bean();
			c420.setReg("C420");
			c420.setCodTotPar(totalizador);
			c420.setVlrAcumTot(curVLR_ACUM_TOT);
			// These totalizers are kept as C420 lines but do not count toward the gross sale
			// value.
			if (!Arrays.asList("OPNF", "DO", "AO", "Can-O", "IOF", "AT", "AS").contains(c420.getCodTotPar())) {
				curValorBruto.setValue(curValorBruto.doubleValue() + c420.getVlrAcumTot().doubleValue());
			}

			// Integer.valueOf throws if the extracted characters are not digits. An index of zero
			// leaves the number and description unset.
			if ((totalizador.indexOf("T") == 2) || (totalizador.indexOf("S") == 2)) {
				IndTrib = 0;
				IndTrib = Integer.valueOf(StringUtils.copy(totalizador, 1, 2));
				if (IndTrib != 0) {
					c420.setNrTot(String.valueOf(IndTrib));
					c420.setDescrNrTot(String.format("Alíquota %s,%s", StringUtils.copy(totalizador, 4, 2), StringUtils.copy(totalizador, 6, 2)));
				}
			}
			c420.setCrz(rs_queRegC400.getLong("CONTZ"));
			queMRegC420.add(c420);
		}
	}

	private void gravaRegistroC420_OUTROS(MutableDouble curValorBruto, MutableDouble curValorCancelado, ResultSetDecorator rs_queRegC400) throws Exception {
		queRegC420.setNamedParameter("NUECF", rs_queRegC400.getBigDecimal("NUECF"));
		ResultSetDecorator rs_queRegC420 = new ResultSetDecorator(queRegC420.executeQuery(), "queRegC420");
		try {
			while (rs_queRegC420.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegC420Bean c420 = new QueMRegC420Bean();
				c420.setReg("C420");
				c420.setCodTotPar(rs_queRegC420.getString("TRIBUTACAO"));
				c420.setVlrAcumTot(rs_queRegC420.getBigDecimal("VLRACUM"));

				// Cancellation totals are not in the exclusion list below, so they also add to the
				// gross value.
				if (Arrays.asList("Can-T", "Can-S").contains(c420.getCodTotPar())) {
					curValorCancelado.setValue(curValorCancelado.doubleValue() + c420.getVlrAcumTot().doubleValue());
				}
		
				if (!Arrays.asList("OPNF", "DO", "AO", "Can-O", "IOF", "AT", "AS").contains(c420.getCodTotPar())) {
					curValorBruto.setValue(curValorBruto.doubleValue() + c420.getVlrAcumTot().doubleValue());
				}
				c420.setNrTot("");
				c420.setDescrNrTot("");
				c420.setCrz(rs_queRegC400.getLong("CONTZ"));
				queMRegC420.add(c420);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegC420);
		}
	}
	
	/**
	 * Each C420 line is written followed by its sorted C425 children. Only C420 lines count toward
	 * the returned total, while C425 lines are counted directly.
	 */
	private int geraRegistroC420(LivUEFDBean parametro) throws Exception {
		int result = 0;
		
		for (QueMRegC420Bean c420: queMRegC420) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, c420, c420.getReg());
			result++;
			
			List<QueMRegC425Bean> listRegC425 = queMRegC425Locate.get(c420.getCodTotPar());
			if (listRegC425 == null) {
				continue;
			}
			
			Collections.sort(listRegC425); 
			for (QueMRegC425Bean mRegC425: listRegC425) {
				BackgroundProcess.getInstance().isCanceledProcess();
				qtdRegC425++;
				insereLinhaTXT(parametro, mRegC425, mRegC425.getReg());
			}
		}
		// Clearing here keeps C420/C425 data from one reduction Z out of the next.
		queMRegC420.clear();
		queMRegC425.clear();
		queMRegC425Locate.clear();
		return result;
    }
	
	private void gravaRegistroC490B(LivUEFDBean parametro, ResultSetDecorator rs_queRegC400) throws Exception {
		if (!registroMarcado("C490", rs_queRegC400.getString("ENTSAI")))
			return;

		for (CliRegC460Bean cliRegC460Map : cliRegC460) {
			BackgroundProcess.getInstance().isCanceledProcess();
			
			// Items with usage S and items that are not NF never produce C490.
			if (("S".equals(cliRegC460Map.getUsoprod()) || (!("NF".equals(cliRegC460Map.getTiponota()))))) {
				continue;
			}

			int intCodCFO;
			if (parametro.isUseJBSoft()) {
				intCodCFO = (cliRegC460Map.getCodcfo()).multiply(BigDecimalUtil.CEM_VALUE).add(cliRegC460Map.getCodJbsSoft()).intValue();
			} else {
				intCodCFO = cliRegC460Map.getCodcfo().intValue();
			}
			// The CST is the product origin followed by the ECF tax code, left-padded with zeros
			// to two digits.
			String strCST_ICMS = dmTsi.getOrigemProduto(cliRegC460Map.getOrigprod(), StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DTDOC"), "ddMMyyyy")) 
					      + StringUtils.padl(StringUtils.trim(String.valueOf(getCodTributacaoECF(cliRegC460Map.getCodtrib()))), 2, '0');

			gravaRegistroC490(strCST_ICMS, intCodCFO, cliRegC460Map, rs_queRegC400);
		}
	}
	
	private void gravaRegistroC490(String strCST_ICMS, int intCodCFO, CliRegC460Bean c460, ResultSetDecorator rs_queRegC400) throws Exception {
		CliMRegC490Bean c490 = null;
		if (!("S".equals(c460.getUsoprod())) && ("NF".equals(c460.getTiponota()))) {
			BigDecimal dobAliq = c460.getAliqicmsred();
			
			BigDecimal dobBaseIcms;
			// For these tax codes, the operation value is kept but the ICMS base is zero.
			if (Arrays.asList(3, 4, 6, 30, 40, 41, 50, 60).contains(c460.getCodtrib().intValue())) {
				dobBaseIcms = BigDecimal.ZERO;
			} else {
				dobBaseIcms = c460.getVlrcontabil_calc();
			}

			// The full key separates C490 lines by CST, CFOP and rate. keyList groups lines by
			// CFOP and rate only, for the ICMS adjustment.
			CliMRegC490Bean key = CliMRegC490Bean.buildKey(strCST_ICMS, intCodCFO, dobAliq.toString());
			String keyList = String.valueOf(intCodCFO) + dobAliq.toString();

			c490 = cliMRegC490.get(key);
			if (c490 != null) {
				c490.setVlOpr(c490.getVlOpr().add(c460.getVlrcontabil_calc()));
				c490.setVlBcIcms(c490.getVlBcIcms().add(dobBaseIcms));
			} else {
				c490 = new CliMRegC490Bean();
				c490.setReg("C490");
				c490.setCstIcms(strCST_ICMS);
				c490.setCfop(intCodCFO);
				c490.setAliqIcms(dobAliq.toString().replace(".", ","));
				c490.setAliqIcmsAux(dobAliq);
				c490.setVlOpr(c460.getVlrcontabil_calc());
				c490.setVlBcIcms(dobBaseIcms);
				c490.setCodObs("");
				c490.setVlIcms(BigDecimal.ZERO);
				c490.setVlrIcmsIec(BigDecimal.ZERO);
				c490.setVlrIcmsAcu(BigDecimal.ZERO);
				
				// The ECF ICMS is read once per new line and only for taxed totalizers. All other
				// lines keep zero and are left out of the adjustment.
				if (Arrays.asList(0, 2).contains(c460.getCod_tot_par().indexOf("T"))) {
					queTGFIEC_C490.cleanParameters();
					queTGFIEC_C490.setNamedParameter("NUECF", rs_queRegC400.getBigDecimal("NUECF"));
					queTGFIEC_C490.setNamedParameter("TRIBUTACAO", c460.getCod_tot_par());
					queTGFIEC_C490.setNamedParameter("CFO", intCodCFO);
					ResultSet rs_queTGFIEC_C490 = new ResultSetDecorator(queTGFIEC_C490.executeQuery(), "queTGFIEC_C490");
					try {
						if (rs_queTGFIEC_C490.next()) {
							c490.setVlrIcmsIec(rs_queTGFIEC_C490.getBigDecimal("VLRICMS"));
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queTGFIEC_C490);
					}
				}

				cliMRegC490.put(key, c490);
				
				List<CliMRegC490Bean> c490list = cliMRegC490List.get(keyList);
				if (c490list == null) {
					c490list = new ArrayList<CliMRegC490Bean>();
					cliMRegC490List.put(keyList, c490list);
				}
				c490list.add(c490);
			}
			// ICMS accumulates for both new and existing lines.
			c490.setVlIcms(c490.getVlIcms().add(c460.getVlricms_calc()));	
		}
	}
	
	private void gravaRegistroC460(LivUEFDBean parametro, ResultSetDecorator rs_queRegC400) throws Exception {
		int nuNotaAnt = 0;
		boolean priVez = true;
		boolean booGerar490 = false;

		// C460 is built only when C460 and C470 are marked and C495 is not.
		if ((registroMarcado("C460", rs_queRegC400.getString("ENTSAI"))) && (registroMarcado("C470", rs_queRegC400.getString("ENTSAI"))) && (!registroMarcado("C495", rs_queRegC400.getString("ENTSAI")))) {
			booGerar490 = registroMarcado("C490", rs_queRegC400.getString("ENTSAI"));
			// Sorting by note and sequence makes each note's items consecutive. A change of note
			// closes the previous group.
			Collections.sort(cliRegC460, new C460NuNotaSequenciaSort());
			// With an empty list, the loop never runs and the trailing check finds no record to
			// close.
			nuNotaAnt = cliRegC460.isEmpty() ? 0 : cliRegC460.get(0).getNunota().intValue();

			QueMRegC460Bean mRegC460 = new QueMRegC460Bean();
			for (CliRegC460Bean regC460 : cliRegC460) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (regC460.getNunota().intValue() == nuNotaAnt) {
					priVez = processaRegistroC460(parametro, mRegC460, regC460, rs_queRegC400, priVez, booGerar490);
				} else {
					finalizarQuebraC460(parametro, mRegC460);
					nuNotaAnt = regC460.getNunota().intValue();
					priVez = true;
					mRegC460 = new QueMRegC460Bean();
					priVez = processaRegistroC460(parametro, mRegC460, regC460, rs_queRegC400, priVez, booGerar490);
				}
			}
			// Se não houve mudança de números de notas na variável nuNotaAnt, então não gerou o registro atual do mRegC460 no pai, com isso será gerado ele aqui.
			if ((StringUtils.isNotEmpty(mRegC460.getReg())) && (!queMRegC460.contains(mRegC460))) {
				finalizarQuebraC460(parametro, mRegC460);	
			}
		}
		return;
	}

	private boolean processaRegistroC460(LivUEFDBean parametro, QueMRegC460Bean mRegC460, CliRegC460Bean regC460,
			ResultSetDecorator rs_queRegC400, boolean priVez, boolean booGerar490) throws Exception {
		String strCnpjCpf = "";
		String strAdquirente = "";
		// The method returns false whatever priVez was, so a caller feeding the result back as
		// priVez fills the C460 header fields only on the first item of a group.
		boolean result = priVez;
		if (priVez) {
			result = false;
			// The PIS/COFINS accumulators restart with each header; finalizarQuebraC460 copies the
			// sums into that header.
			this.cur460VL_PIS = BigDecimal.ZERO;
			this.cur460VL_COFINS = BigDecimal.ZERO;

			mRegC460.setReg("C460");
			mRegC460.setCodMod(rs_queRegC400.getString("MODDOC").trim());
			mRegC460.setNumDoc(regC460.getNumnota().intValue());

			if ("CT".equals(regC460.getTiponota())) {
				mRegC460.setCodSit("02");
				mRegC460.setDtDoc("");
				mRegC460.setVlDoc("");
				mRegC460.setVlPis("");
				mRegC460.setVlCofins("");
				mRegC460.setCpfCnpj("");
				mRegC460.setNomAdq("");
			} else {
				mRegC460.setCodSit("00");
				mRegC460.setDtDoc(StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DTDOC"), "ddMMyyyy"));
				mRegC460.setVlDoc(PersistenceHelper.formatBigDecimal(regC460.getVlrnota()));

				strCnpjCpf = regC460.getCpfcnpjadquirente().trim();
				strAdquirente = regC460.getNomeadquirente().trim();

				// When the item has no CPF/CNPJ, the partner's registration is used. The name is
				// replaced only if a partner row is found.
				if (StringUtils.isEmpty(strCnpjCpf)) {
					this.queDadosParceiro.setNamedParameter("CODPARC", regC460.getCodParc());
					ResultSetDecorator rs_queDadosPar = new ResultSetDecorator(
							this.queDadosParceiro.executeQuery(),
							"queDadosParceiro");
					try {
						if (rs_queDadosPar.next()) {
							strCnpjCpf = rs_queDadosPar.getString("CGC_CPF").trim();
							strAdquirente = rs_queDadosPar.getString("RAZAOSOCIAL").trim();
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queDadosPar);
					}
				}
				if (StringUtils.isNotEmpty(strCnpjCpf)) {
					// Lengths 11 and 14 are kept as they are. Shorter values are left-padded to 11
					// and values of 12 or 13 to 14: "12345" becomes "00000012345" and
					// "123456789012" becomes "00123456789012".
					if ((strCnpjCpf.length() != 11) && (strCnpjCpf.length() != 14)) {
						if (strCnpjCpf.length() < 11) {
							strCnpjCpf = StringUtils.padl(strCnpjCpf, 11, '0');
						} else
							strCnpjCpf = StringUtils.padl(strCnpjCpf, 14, '0');
					}
				}
				// An all-zero CPF or CNPJ, after padding, is written as empty.
				if (("00000000000".equals(strCnpjCpf)) || ("00000000000000".equals(strCnpjCpf)))
					mRegC460.setCpfCnpj("");
				else {
					mRegC460.setCpfCnpj(strCnpjCpf);
				}
				mRegC460.setNomAdq(strAdquirente);
			}

		}

		// C470 items are built for every type except CI and CT, so only these items feed the
		// header's PIS/COFINS totals. C495 uses the opposite set.
		if (!Arrays.asList(new String[] { "CI", "CT" }).contains(regC460.getTiponota())) {
			QueMRegC470Bean mRegC470 = new QueMRegC470Bean();
			mRegC470.setReg("C470");
			mRegC470.setCod_item(getCodigoProduto(regC460.getProdutonfe(), regC460.getCodprod()));
			guardarProduto(regC460.getCodprod(), mRegC470.getCod_item(), "", "", 0);

			mRegC470.setQtd(PersistenceHelper.formatBigDecimal(regC460.getQtdneg(), 3));
			mRegC470.setQtd_canc("0,000");
			mRegC470.setUnid(regC460.getCodvolpro());
			guardarUnidade(mRegC470.getUnid(), "N");
			mRegC470.setVl_item(regC460.getVlrcontabil_calc());
			mRegC470.setCst_icms(this.dmTsi.getOrigemProduto(regC460.getOrigprod(),
					StringUtils.formatTimestamp(rs_queRegC400.getTimestamp("DTDOC"), "ddMMyyyy"))
					+ StringUtils.padl(Integer.valueOf(getCodTributacaoECF(regC460.getCodtrib())), 2, '0'));

			// The CFOP is scaled by BigDecimalUtil.CEM_VALUE, the JBSoft code is added, and the
			// result is truncated to int.
			if (parametro.isUseJBSoft())
				mRegC470.setCfop(regC460.getCodcfo().multiply(BigDecimalUtil.CEM_VALUE).add(regC460.getCodJbsSoft())
						.intValue());
			else {
				mRegC470.setCfop(regC460.getCodcfo().intValue());
			}
			mRegC470.setAliq_icms(regC460.getAliqicmsred());
			mRegC470.setVl_pis(regC460.getVl_pis());
			mRegC470.setVl_cofins(regC460.getVl_cofins());
			this.queMRegC470.add(mRegC470);

			this.cur460VL_PIS = this.cur460VL_PIS.add(regC460.getVl_pis());
			this.cur460VL_COFINS = this.cur460VL_COFINS.add(regC460.getVl_cofins());

			// C490 is generated only when requested and the 0000 profile is "A". rs_queReg0000
			// must already be positioned on its row.
			if ((booGerar490) && ("A".equals(this.rs_queReg0000.getString("PERFILEFD"))))
				gravaRegistroC490(mRegC470.getCst_icms(), regC460.getCodcfo().intValue(), regC460, rs_queRegC400);
		}
		return result;
	}

	// Tax code 20 is reported as 00 for ECF items
	private int getCodTributacaoECF(BigDecimal codTrib) throws Exception {
		if (codTrib.intValue() == 20)
			return 0;
		return codTrib.intValue();
	}

	private void finalizarQuebraC460(LivUEFDBean parametro, QueMRegC460Bean mRegC460) throws Exception {
		// A header with situation 02 keeps its empty PIS/COFINS fields.
		if (!"02".equals(mRegC460.getCodSit())) {
			mRegC460.setVlPis(PersistenceHelper.formatBigDecimal(this.cur460VL_PIS));
			mRegC460.setVlCofins(PersistenceHelper.formatBigDecimal(this.cur460VL_COFINS));
		}

		// The queue holds only this header. Both queues are cleared after writing, so the next
		// group starts empty; clearing before geraRegistroC460 would write nothing.
		this.queMRegC460.add(mRegC460);
		this.qtdRegC460 += geraRegistroC460(parametro);

		this.queMRegC460.clear();
		this.queMRegC470.clear();
	}

	private int geraRegistroC460(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMRegC460Bean c360 : this.queMRegC460) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTXT(parametro, c360, c360.getReg());
			result++;
			// Each queued C470 is written right after its C460 line, and the count is added to
			// qtdRegC470.
			this.qtdRegC470 += geraRegistroComum(parametro, "C470", this.queMRegC470);
		}

		return result;
	}

	private void gravaRegistroC495(LivUEFDBean parametro, ResultSet rs_queRegC400) throws Exception {
		BigDecimal curVlrDesc = BigDecimal.ZERO;
		BigDecimal curVlrAcres = BigDecimal.ZERO;

		// If no result set is passed, it is reopened here. beforeFirst rewinds it, so the cursor
		// must be scrollable.
		this.cliMRegC495.clear();
		if (rs_queRegC400 == null) {
			rs_queRegC400 = abreRegC400(parametro);
		}
		rs_queRegC400.beforeFirst();

		while (rs_queRegC400.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (!registroMarcado("C495", rs_queRegC400.getString("ENTSAI"))) {
				rs_queRegC400.next();
			} else {
				abreRegC460(parametro, null, rs_queRegC400);

				for (CliRegC460Bean regC460 : this.cliRegC460) {
					BackgroundProcess.getInstance().isCanceledProcess();

					if (Arrays.asList(new String[] { "CI", "CT" }).contains(regC460.getTiponota())) {
						// A positive difference between note value and accounting value is a
						// discount; otherwise its absolute value is an addition. Note 100 with
						// accounting 95 gives discount 5 and addition 0. Accounting 103 gives
						// discount 0 and addition 3.
						curVlrDesc = regC460.getVlrnota().subtract(regC460.getVlrcontabil_calc());
						if (curVlrDesc.compareTo(BigDecimal.ZERO) > 0) {
							curVlrAcres = BigDecimal.ZERO;
						} else {
							curVlrAcres = curVlrDesc.abs();
							curVlrDesc = BigDecimal.ZERO;
						}

						// The grouping key uses BigDecimal.toString, so rates with different
						// scales, such as 18 and 18.00, form separate C495 entries for the same
						// product.
						String key = regC460.getAliqicmsred().toString() + ":" + regC460.getCodprod();
						CliMRegC495Bean regC495 = this.cliMRegC495.get(key);

						if (regC495 != null) {
							regC495.setQtd(regC495.getQtd().add(regC460.getQtdneg()));
							regC495.setVlItem(regC495.getVlItem().add(regC460.getVlrtot()));
							regC495.setVlDesc(regC495.getVlDesc().add(curVlrDesc));
							regC495.setVlAcmo(regC495.getVlAcmo().add(curVlrAcres));
							regC495.setVlBcIcms(regC495.getVlBcIcms().add(regC460.getBaseicms_calc()));
							regC495.setVlIcms(regC495.getVlIcms().add(regC460.getVlricms_calc()));
							regC495.setVlIsen(regC495.getVlIsen().add(BigDecimal.ZERO));
							regC495.setVlNt(regC495.getVlNt().add(BigDecimal.ZERO));
							regC495.setVlIcmsSt(regC495.getVlIcmsSt().add(BigDecimal.ZERO));
						} else {
							regC495 = new CliMRegC495Bean();
							regC495.setReg("C495");
							regC495.setAliqIcms(regC460.getAliqicmsred());
							regC495.setCodItem(getCodigoProduto(regC460.getProdutonfe(), regC460.getCodprod()));
							guardarProduto(regC460.getCodprod(), regC495.getCodItem(), "", "", 0);

							regC495.setCodProd(regC460.getCodprod());
							regC495.setQtd(regC460.getQtdneg());
							regC495.setQtdCanc(BigDecimal.ZERO);
							regC495.setVlCanc(BigDecimal.ZERO);
							regC495.setUnid(regC460.getCodvolpro());
							guardarUnidade(regC495.getUnid(), "N");
							regC495.setVlItem(regC460.getVlrtot());
							regC495.setVlDesc(curVlrDesc);
							regC495.setVlAcmo(curVlrAcres);
							regC495.setVlBcIcms(regC460.getBaseicms_calc());
							regC495.setVlIcms(regC460.getVlricms_calc());
							regC495.setVlIsen(BigDecimal.ZERO);
							regC495.setVlNt(BigDecimal.ZERO);
							regC495.setVlIcmsSt(BigDecimal.ZERO);

							this.cliMRegC495.put(key, regC495);
						}
					}
				}
			}
		}
		// This also closes a result set the caller passed in, so the caller cannot reuse it
		// afterwards.
		JdbcUtils.closeResultSet(rs_queRegC400);
		this.cliRegC460.clear();
	}

	private void gravaRegistroC350_Aux(LivUEFDBean parametro, ResultSetDecorator rs_queRegC350) throws Exception {
		this.queMAuxC350.clear();
		this.queMAuxC370.clear();

		rs_queRegC350.beforeFirst();
		while (rs_queRegC350.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// The flag is recomputed for every C350 row. The short-circuit skips the numbering
			// lookup when the option is off.
			this.fbooConfirmouDescontoGrandeCarga = (this.estbib.getFUsaDescGrdCar()) && (this.dmNumeracao
					.confirmouDescontoGrandeCarga(rs_queRegC350.getInt("NUNOTA")));
			QueMAuxC350Bean c350 = new QueMAuxC350Bean();
			c350.setSer(rs_queRegC350.getString("SERIENOTA").trim());
			c350.setSubSer("");
			c350.setNumDoc(rs_queRegC350.getLong("NUMNOTA"));
			c350.setDtDoc(StringUtils.formatTimestamp(rs_queRegC350.getTimestamp("DTDOC"),
					"ddMMyyyy"));
			c350.setDataDoc(rs_queRegC350.getTimestamp("DTDOC"));

			String cnpjC350 = getCGC(rs_queRegC350.getString("EMPPARC"),
					rs_queRegC350.getBigDecimal("CODPARC"));
			if (StringUtils.isNotEmpty(cnpjC350))
				if (BigDecimal.ZERO.compareTo(new BigDecimal(cnpjC350)) > -1) {
					cnpjC350 = "";
				}
			c350.setCnpjCpf(cnpjC350);

			// For origin F, the merchandise and document values both come from VLRCTB, and
			// PIS/COFINS are zero.
			if ("F".equals(rs_queRegC350.getString("ORIGEM"))) {
				c350.setVlMerc(rs_queRegC350.getBigDecimal("VLRCTB"));
				c350.setVlDoc(rs_queRegC350.getBigDecimal("VLRCTB"));
				c350.setVlPis(BigDecimal.ZERO);
				c350.setVlCofins(BigDecimal.ZERO);
			} else {
				c350.setVlMerc(BigDecimal.ZERO);
				c350.setVlDoc(rs_queRegC350.getBigDecimal("VLRNOTA"));
				c350.setVlPis(getVlrPisCofins(parametro, rs_queRegC350.getBigDecimal("VLRPIS")));
				c350.setVlCofins(
						getVlrPisCofins(parametro, rs_queRegC350.getBigDecimal("VLRCOFINS")));
				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					c350.setVLPISEmptyWithZero(true);
					c350.setVLCOFINSEmptyWithZero(true);
				}
			}
			c350.setVlDesc(BigDecimal.ZERO);
			c350.setCodCta("");
			c350.setNuNota(rs_queRegC350.getLong("NUNOTA"));
			c350.setCancelado("C".equals(rs_queRegC350.getString("ORIGEM")));

			// This must run before the fVlr* fields are read, because it resets and refills them.
			// For origins other than E it leaves them at zero, so the merchandise value becomes 0.
			gravaRegistroC370_Aux(parametro, rs_queRegC350);
			if (!"F".equals(rs_queRegC350.getString("ORIGEM"))) {
				c350.setVlMerc(this.fVlrTotalItens);
				// The document discount joins the item discounts and the base-reduction amounts,
				// which the item loop keeps apart.
				c350.setVlDesc(this.fVlrDescItens.add(this.fVlrRepRedItens));
			}
			c350.setEntsai(rs_queRegC350.getString("ENTSAI"));
			this.queMAuxC350.add(c350);
		}
	}

	private void gravaRegistroC370_Aux(LivUEFDBean parametro, ResultSetDecorator rs_queRegC350) throws Exception {
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble vlrResiduoDesc = new MutableDouble();
		MutableDouble curVlrTot = new MutableDouble();
		MutableDouble curVlrDesc = new MutableDouble();
		MutableDouble curVlrRepRed = new MutableDouble();
		boolean temSequencialFiscal = false;
		vlrDescTot.setValue(0.0D);
		curVlrTot.setValue(0.0D);
		vlrResiduoDesc.setValue(0.0D);
		curVlrDesc.setValue(0.0D);
		curVlrRepRed.setValue(0.0D);
		this.fVlrTotalItens = BigDecimal.ZERO;
		this.fVlrDescItens = BigDecimal.ZERO;
		this.fVlrRepRedItens = BigDecimal.ZERO;
		this.fVlrOutrasItens = BigDecimal.ZERO;
		long ContItem = 0L;

		// Items are queried only for origin E.
		if ("E".equals(rs_queRegC350.getString("ORIGEM"))) {
			this.queRegC370.setNamedParameter("NUNOTA", rs_queRegC350.getBigDecimal("NUNOTA"));
			this.queRegC370.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			this.queRegC370.setNamedParameter("ENTSAI", rs_queRegC350.getString("ENTSAI"));

			this.rs_queRegC370 = new ResultSetDecorator(this.queRegC370.executeQuery(), "queRegC370");
			try {
				// The loop below relies on the cursor still being before the first item after the
				// residue is computed.
				calcularResiduoDesconto(this.rs_queRegC370,
						rs_queRegC350.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);

				while (this.rs_queRegC370.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Once one item has a nonzero SEQUENCIAFISCAL, every later item is numbered by
					// it. Earlier items keep the counter: a first row with 0 gets 1, and a second
					// with 5 gets 5.
					if (!temSequencialFiscal)
						temSequencialFiscal = this.rs_queRegC370.getInt("SEQUENCIAFISCAL") != 0;
					long CodCFO = getCodCFO(this.rs_queRegC370,
							rs_queRegC350.getBigDecimal("NUNOTA"),
							rs_queRegC350.getString("ENTSAI"),
							rs_queRegC350.getString("TIPMOV"));

					prepararVariaveis(rs_queRegC350, this.rs_queRegC370, curVlrTot, curVlrDesc, vlrDescTot,
							vlrResiduoDesc, this.BaseICMS, this.AliqICMS, curVlrRepRed);
					QueMAuxC370Bean c370 = new QueMAuxC370Bean();

					// The counter advances for every item, even when the fiscal sequence is used.
					ContItem += 1L;

					if (temSequencialFiscal)
						c370.setNumItem(this.rs_queRegC370.getLong("SEQUENCIAFISCAL"));
					else {
						c370.setNumItem(ContItem);
					}

					c370.setCodprod(this.rs_queRegC370.getLong("CODPROD"));
					c370.setQtd(this.rs_queRegC370.getBigDecimal("QTDNEG"));
					c370.setUnid(this.rs_queRegC370.getString("CODVOLPRO"));
					// Amounts pass through double and BigDecimal.valueOf, so sums can carry binary
					// rounding.
					c370.setVlItem(BigDecimal.valueOf(curVlrTot.doubleValue()));
					this.fVlrTotalItens = BigDecimal
							.valueOf(curVlrTot.doubleValue() + this.fVlrTotalItens.doubleValue());
					// The item discount includes the base reduction. fVlrDescItens excludes it,
					// and fVlrRepRedItens holds it instead.
					c370.setVlDesc(BigDecimal.valueOf(
							curVlrDesc.doubleValue() + vlrDescTot.doubleValue() + curVlrRepRed.doubleValue()));
					this.fVlrDescItens = this.fVlrDescItens
							.add(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue()));
					this.fVlrRepRedItens = this.fVlrRepRedItens
							.add(BigDecimal.valueOf(curVlrRepRed.doubleValue()));
					c370.setNuNota(rs_queRegC350.getLong("NUNOTA"));
					c370.setCstIcms(
							this.dmTsi.getOrigemProduto(this.rs_queRegC370.getString("ORIGPROD"),
									StringUtils.formatTimestamp(
											rs_queRegC350.getTimestamp("DTDOC"), "ddMMyyyy"))
									+ StringUtils.padl(
											this.rs_queRegC370.getString("CODTRIB"), 2, '0'));
					c370.setCfop(CodCFO);
					c370.setAliqIcms(BigDecimal.valueOf(this.AliqICMS.doubleValue()));
					c370.setVlBcIcms(BigDecimal.valueOf(this.BaseICMS.doubleValue()));
					c370.setVlIcms(this.rs_queRegC370.getBigDecimal("VLRICMS_LIV"));
					c370.setVlrCtb(this.rs_queRegC370.getBigDecimal("VLRCTB"));
					c370.setVlPis(this.rs_queRegC370.getBigDecimal("VL_PIS"));
					c370.setVlCofins(this.rs_queRegC370.getBigDecimal("VL_COFINS"));
					c370.setVlRedBc(
							getReducaoBase(rs_queRegC350.getBigDecimal("NUNOTA"),
									this.rs_queRegC370.getBigDecimal("SEQUENCIA"), 1,
									this.rs_queRegC370.getBigDecimal("CODTRIB"),
									curVlrTot.doubleValue() != this.BaseICMS.doubleValue()));

					c370.setCodObs("");
					c370.setProdutonfe(this.rs_queRegC370.getString("PRODUTONFE"));

					// Items are grouped by NUNOTA text in a TreeMap, so keys sort as strings: "10"
					// comes before "9".
					if (this.queMAuxC370.containsKey(rs_queRegC350.getString("NUNOTA"))) {
						List<QueMAuxC370Bean> lisC370 = this.queMAuxC370.get(rs_queRegC350.getString("NUNOTA"));
						lisC370.add(c370);
						continue;
					}
					List<QueMAuxC370Bean> lisC370 = new ArrayList<QueMAuxC370Bean>();
					lisC370.add(c370);
					this.queMAuxC370.put(rs_queRegC350.getString("NUNOTA"), lisC370);
				}

			} finally {
				JdbcUtils.closeResultSet(this.rs_queRegC370);
			}
		}

	}

	private String getCGC(String EmpParc, BigDecimal CodParc) throws Exception {
		ResultSetDecorator rs_queDadosParceiro = null;
		ResultSetDecorator rs_queDadosEmpresa = null;
		try {
			String result;
			// "E" reads the company CGC; any other value reads the partner CGC_CPF. The first row
			// is read without checking that one exists.
			if ("E".equals(EmpParc)) {
				this.queDadosEmpresa.setNamedParameter("CODEMP", CodParc);
				rs_queDadosEmpresa = new ResultSetDecorator(this.queDadosEmpresa.executeQuery(),
						"queDadosEmpresa");
				rs_queDadosEmpresa.next();
				result = rs_queDadosEmpresa.getString("CGC");
			} else {
				this.queDadosParceiro.setNamedParameter("CODPARC", CodParc);
				rs_queDadosParceiro = new ResultSetDecorator(this.queDadosParceiro.executeQuery(),
						"queDadosParceiro");
				rs_queDadosParceiro.next();
				result = rs_queDadosParceiro.getString("CGC_CPF");
			}
			return result;
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosEmpresa);
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}
	}

	private void gravaRegistro1600() throws Exception {
		this.queMReg1600.clear();

		this.rs_queReg1600.beforeFirst();
		while (this.rs_queReg1600.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMReg1600Bean m1600 = new QueMReg1600Bean();
			m1600.setReg("1600");
			m1600.setCodPart(StringUtils.stringZero(this.rs_queReg1600.getBigDecimal("CODPARCTEF"), 9));
			guardarParceiro(this.rs_queReg1600.getBigDecimal("CODPARCTEF"), "1600");
			m1600.setTotCredito(this.rs_queReg1600.getBigDecimal("TOT_CREDITO"));
			m1600.setTotDebito(this.rs_queReg1600.getBigDecimal("TOT_DEBITO"));
			this.queMReg1600.add(m1600);
		}
		JdbcUtils.closeResultSet(this.rs_queReg1600);
	}

	private void gravaRegistro1200(LivUEFDBean parametro) throws Exception {
		int intTipImposto;
		QueMReg1200Bean m1200;

		this.queMReg1200.clear();
		this.queMReg1210.clear();
		try {
			this.rs_queReg1200.beforeFirst();
			while (this.rs_queReg1200.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int intTipApuracao = this.rs_queReg1200.getInt("TIPAPURACAO");
				String strTipApuracao;
				// Only apuration types 2, 3, 6, 7, 12 and 101 are exported, as digits 0, 1, 2, 3,
				// 4 and 9. Any other type skips the row, so neither its 1200 nor its 1210 children
				// are written.
				if (intTipApuracao == 2) {
					strTipApuracao = "0";
				} else if (intTipApuracao == 3) {
					strTipApuracao = "1";
				} else if (intTipApuracao == 6) {
					strTipApuracao = "2";
				} else if (intTipApuracao == 7) {
					strTipApuracao = "3";
				} else if (intTipApuracao == 12) {
					strTipApuracao = "4";
				} else if (intTipApuracao == 101) {
					strTipApuracao = "9";
				} else {
					continue;
				}

				m1200 = new QueMReg1200Bean();
				m1200.setReg("1200");

				intTipImposto = this.rs_queReg1200.getInt("TIPIMPOSTO");

				// Adjustment code is UF + tax type + mapped apuration digit + TIPAJUSTE
				// left-padded to 4 with zeros. For example UF "SP", TIPIMPOSTO 1, TIPAPURACAO 3
				// and TIPAJUSTE 25 give "SP110025".
				String strAux = this.rs_queReg0000.getString("UF") + intTipImposto + strTipApuracao
						+ StringUtils.padl(this.rs_queReg1200.getBigDecimal("TIPAJUSTE"), 4, '0');
				m1200.setCod_aj_apur(StringUtils.trim(strAux));

				m1200.setSld_cred(this.rs_queReg1200.getBigDecimal("SALDOCREDANT"));
				m1200.setCred_apr(this.rs_queReg1200.getBigDecimal("CREDAPROPRIADO"));
				m1200.setCred_receb(this.rs_queReg1200.getBigDecimal("CREDRECEBIDO"));
				m1200.setCred_util(this.rs_queReg1200.getBigDecimal("CREDUTILIZADO"));
				m1200.setSld_cred_fim(this.rs_queReg1200.getBigDecimal("SALDOCREDPROX"));

				this.queMReg1200.add(m1200);

				// The children are loaded and written per parent row, so each 1210 follows its own
				// 1200 in the file. The clears below keep queMReg1200 at one entry, which
				// geraRegistro1200 relies on to pair parent and children.
				gravaRegistro1210(parametro);

				this.qtdReg1200 += geraRegistro1200(parametro);

				this.queMReg1200.clear();
				this.queMReg1210.clear();
			}
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg1200);
		}
	}

	private int geraRegistro1200(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMReg1200Bean m1200 : this.queMReg1200) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, m1200, m1200.getReg());
			result++;

			// 1210 lines are counted here, not in gravaRegistro1210.
			this.qtdReg1210 += geraRegistro1210(parametro);
		}
		return result;
	}

	private int geraRegistro1210(LivUEFDBean parametro) throws Exception {
		int result = 0;
		for (QueMReg1210Bean m1210 : this.queMReg1210) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, m1210, m1210.getReg());
			result++;
		}
		return result;
	}

	private void gravaRegistro1210(LivUEFDBean parametro) throws Exception {
		// When 1210 is not selected, queMReg1210 stays empty (the caller cleared it) and the 1200
		// is written with no children.
		if (!registroMarcado("1210", ""))
			return;
		// Keys come from the current 1200 row, so this must run while rs_queReg1200 is positioned
		// on that row.
		this.queReg1210.setNamedParameter("NUAJA", this.rs_queReg1200.getBigDecimal("NUAJA"));
		this.queReg1210.setNamedParameter("SEQUENCIA", this.rs_queReg1200.getBigDecimal("SEQAJC"));
		this.rs_queReg1210 = new ResultSetDecorator(this.queReg1210.executeQuery(), "queReg1210");
		try {
			while (this.rs_queReg1210.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMReg1210Bean m1210 = new QueMReg1210Bean();
				m1210.setReg("1210");
				String strAux = this.rs_queReg0000.getString("UF")
						+ StringUtils.padl(this.rs_queReg1210.getBigDecimal("TIPUTIL"), 2, '0');
				m1210.setTipo_util(StringUtils.trim(strAux));
				m1210.setNr_doc(this.rs_queReg1210.getBigDecimal("NUMDOC").toString());
				m1210.setVl_cred_util(this.rs_queReg1210.getBigDecimal("TOTALCRED"));
				// CHV_DOCE is shown only from file version 10 on. It is always written empty.
				m1210.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
				m1210.setChv_doce("");
				this.queMReg1210.add(m1210);
			}
		} finally {
			JdbcUtils.closeResultSet(this.rs_queReg1210);
		}
	}

	private void gravaRegistro1100(LivUEFDBean parametro) throws Exception {
		this.queMReg1100.clear();
		this.rs_queReg1100.beforeFirst();
		while (this.rs_queReg1100.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMReg1100Bean m1100 = new QueMReg1100Bean();
			m1100.setReg("1100");
			m1100.setInd_doc(this.rs_queReg1100.getLong("TIPODEC"));
			m1100.setNro_de(this.rs_queReg1100.getString("NRODECLARACAO"));
			m1100.setDt_de(StringUtils.formatTimestamp(
					getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTDECLARACAO")), "ddMMyyyy"));
			// NATUREZA "1" maps to 0 and "2" maps to 1. Any other value aborts the whole
			// generation and names the declaration number.
			if (this.rs_queReg1100.getString("NATUREZA").equals("1")) {
				m1100.setNat_exp(0L);
			} else if (this.rs_queReg1100.getString("NATUREZA").equals("2")) {
				m1100.setNat_exp(1L);
			} else {
				throw new Exception(
						"Natureza da Exportação deve ser Direta ou Indireta. Nro Declaração: " + this.rs_queReg1100.getString("NRODECLARACAO"));
			}

			m1100.setNro_re(this.rs_queReg1100.getString("NRORE"));
			// A DTRE at epoch zero counts as "no date" and is written empty.
			if (this.rs_queReg1100.getTimestamp("DTRE").getTime() == 0L) {
				m1100.setDt_re("");
			} else {
				m1100.setDt_re(StringUtils.formatTimestamp(
						getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTRE")), "ddMMyyyy"));
			}
			m1100.setChc_emb(this.rs_queReg1100.getString("NROCONHEC"));
			m1100.setDt_chc(StringUtils.formatTimestamp(
					getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTCONHEC")), "ddMMyyyy"));
			m1100.setDt_avb(StringUtils.formatTimestamp(
					getTimestampValueOrDefaultDate(this.rs_queReg1100.getTimestamp("DTAVERBACAO")), "ddMMyyyy"));
			m1100.setTp_chc(this.rs_queReg1100.getLong("TIPOCONHEC"));
			m1100.setPais(StringUtils.copy(this.rs_queReg1100.getString("CODPAISFIS"), 1,
					this.rs_queReg1100.getString("CODPAISFIS").length() - 1));

			this.queMReg1100.add(m1100);
			// Each 1100 is written before its 1105 lines, and each 1105 before its 1110 lines.
			// That nesting order comes from writing inside the loops, not from the lists.
			insereLinhaTXT(parametro, m1100, m1100.getReg());
			this.qtdReg1100++;

			this.queMReg1105.clear();
			this.queReg1105.setNamedParameter("NUNOTA", this.rs_queReg1100.getBigDecimal("NUNOTA"));
			this.rs_queReg1105 = new ResultSetDecorator(this.queReg1105.executeQuery(), "queReg1105");
			try {
				while (this.rs_queReg1105.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					QueMReg1105Bean m1105 = new QueMReg1105Bean();
					m1105.setReg("1105");
					m1105.setCod_mod(this.dmTsi.getCodModDocGov(this.rs_queReg1105.getBigDecimal("CODMODDOC")));
					m1105.setSer(this.rs_queReg1105.getString("SERIENOTA").trim());
					m1105.setNum_doc(this.rs_queReg1105.getLong("NUMNOTA"));
					m1105.setChv_nfe(this.rs_queReg1105.getString("CHAVENFE"));
					m1105.setDt_doc(StringUtils.formatTimestamp(this.rs_queReg1105.getTimestamp("DTDOC"), "ddMMyyyy"));

					m1105.setCod_item(getCodigoProduto(this.rs_queReg1105.getString("PRODUTONFE"),
							this.rs_queReg1105.getLong("CODPROD")));

					guardarProduto(this.rs_queReg1105.getLong("CODPROD"),
							m1105.getCod_item(), "", "", 0);

					this.queMReg1105.add(m1105);
					insereLinhaTXT(parametro, m1105, m1105.getReg());
					this.qtdReg1105++;

					// 1110 lines are produced only for indirect exports (nat_exp 1).
					if (m1100.getNat_exp() == 1L) {
						this.queMReg1110.clear();
						this.queReg1110.setNamedParameter("NUNOTA", this.rs_queReg1100.getBigDecimal("NUNOTA"));
						this.queReg1110.setNamedParameter("CODPROD", this.rs_queReg1105.getBigDecimal("CODPROD"));
						// NRORE is bound as a number here, though it is read as a string for the
						// 1100 line.
						this.queReg1110.setNamedParameter("NROREGEXPORT", this.rs_queReg1100.getBigDecimal("NRORE"));
						this.rs_queReg1110 = new ResultSetDecorator(this.queReg1110.executeQuery(), "queReg1110");

						try {
							while (this.rs_queReg1110.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();
								QueMReg1110Bean m1110 = new QueMReg1110Bean();
								m1110.setReg("1110");
								m1110.setCod_part(this.dmTsi.getCodPart("E", this.rs_queReg1110.getString("EMPPARC"),
										"E".equals(this.rs_queReg1110.getString("ENTSAI")) ? "0" : "1", m1110.getCod_mod(),
										this.rs_queReg1110.getBigDecimal("CODPARC")));
								// The participant code is parsed as a number. A non-numeric code
								// throws NumberFormatException.
								guardarParceiro(new BigDecimal(m1110.getCod_part()), "1110");
								m1110.setCod_mod(this.dmTsi.getCodModDocGov(this.rs_queReg1110.getBigDecimal("CODMODDOC")));
								m1110.setSer(this.rs_queReg1110.getString("SERIENOTA").trim());
								m1110.setNum_doc(this.rs_queReg1110.getLong("NUMNOTA"));
								m1110.setDt_doc(
										StringUtils.formatTimestamp(this.rs_queReg1110.getTimestamp("DTNEG"), "ddMMyyyy"));
								m1110.setChv_nfe(this.rs_queReg1110.getString("CHAVENFE"));
								m1110.setNromemo(this.rs_queReg1110.getLong("NROMEMORANDO"));
								m1110.setQtd(this.rs_queReg1110.getBigDecimal("QTDATENDIDA"));
								// The unit comes from the 1105 product row, not from the 1110 row.
								m1110.setUnid(this.rs_queReg1105.getString("CODVOLPRO"));

								guardarUnidade(this.rs_queReg1105.getString("CODVOLPRO"), "N");

								this.queMReg1110.add(m1110);
								insereLinhaTXT(parametro, m1110, m1110.getReg());
								this.qtdReg1110++;
							}
						} finally {
							JdbcUtils.closeResultSet(this.rs_queReg1110);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(this.rs_queReg1105);
			}
		}
		// The lines are already written, so the lists are only emptied.
		JdbcUtils.closeResultSet(this.rs_queReg1100);
		this.queMReg1100.clear();
		this.queMReg1105.clear();
		this.queMReg1110.clear();
	}

	private void gravaRegistroH010(LivUEFDBean parametro) throws Exception {
		StringBuffer listaSemCusto = new StringBuffer("Produtos sem Custo no Registro H010 (inventário): \n(");
		StringBuffer listaSemCustoIR = new StringBuffer("Produtos sem Custo para efeitos do IR no Registro H010 (inventário): \n(");
		StringBuffer listaNegativo = new StringBuffer("Produtos com Estoque Negativo na Contagem de Estoque: \n(");
		boolean existeItemSemCusto = false;
		boolean existeItemSemCustoIR = false;
		boolean existeItemNegativo = false;
		BigDecimal CustoProdIR = BigDecimal.ZERO;
		this.vlrTotH005 = BigDecimal.ZERO;
		this.queMRegH010.clear();
		// The total and the list are reset before this check, so H005 totals zero when H010 is off
		// or there is no inventory date (null or epoch zero).
		if ((!registroMarcado("H010", "")) || (parametro.getDatInventario() == null)
				|| (parametro.getDatInventario().getTime() == 0L))
			return;
		CustoProdutoPorMediaHelper custoProdutoPormedia = new CustoProdutoPorMediaHelper(jdbc, entityFacade, parametro.getSequenciaInventario());

		while (this.rs_queRegH010.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegH010Bean h010 = new QueMRegH010Bean();
			h010.setReg("H010");
			h010.setVLITEMIRVisible(parametro.getVersaoArquivo() >= 8);

			int CodPosse;
			BigDecimal codProd = this.rs_queRegH010.getBigDecimal("CODPROD");
			if (this.rs_queRegH010.getString("TIPO").equals("P")) {
				// Ownership indicator: type P with CODPARC 0 gives 0, type P with a partner gives
				// 1, and anything else gives 2. Negative stock is only reported for the non-P
				// rows.
				if (this.rs_queRegH010.getBigDecimal("CODPARC").compareTo(BigDecimal.ZERO) == 0) {
					CodPosse = 0;
				} else {
					CodPosse = 1;
				}
			} else {
				CodPosse = 2;
				// Checking the accumulated text keeps repeated rows of the same product from being
				// listed again.
				if ((this.rs_queRegH010.getBigDecimal("QTDEST").compareTo(BigDecimal.ZERO) < 0) && (!listaNegativo.toString().contains(codProd.toString()))) {
					if (!existeItemNegativo) {
						existeItemNegativo = true;
						listaNegativo.append(codProd.toString());
					} else {
						listaNegativo.append(", " + codProd.toString());
					}
				}
			}

			// true se o estoque for de terceiro
			boolean isEstoqueTerceiro = "T".equals(this.rs_queRegH010.getString("TIPO"));
			int indiceCusto = getIndiceCusto(parametro);
			custoProdutoPormedia.dados = this.dados;
			BigDecimal CustoProd = custoProdutoPormedia.getCustoProdutoPorMedia(parametro.getDatInventario(), indiceCusto, isEstoqueTerceiro,
					this.rs_queRegH010.getBigDecimal("CODPROD"), this.rs_queRegH010.getBigDecimal("CODEMP"), this.booUsaMaiorCusto);

			// A zero cost is reported but does not stop the line. The item is still written with a
			// value of zero.
			if ((CustoProd.compareTo(BigDecimal.ZERO) == 0) && (!listaSemCusto.toString().contains(codProd.toString()))) {
				if (!existeItemSemCusto) {
					existeItemSemCusto = true;
					listaSemCusto.append(codProd.toString());
				} else {
					listaSemCusto.append(", " + codProd.toString());
				}
			}

			// The IR cost is fetched only when requested. Otherwise CustoProdIR keeps an older
			// value, and it is unused because VlItemIr is blanked below.
			if (parametro.isCustoInventarioIR()) {
				int indiceCustoIR = getIndiceCustoIR(parametro);
				custoProdutoPormedia.dados = this.dados;
				CustoProdIR = custoProdutoPormedia.getCustoProdutoPorMedia(parametro.getDatInventario(), indiceCustoIR,
						isEstoqueTerceiro, this.rs_queRegH010.getBigDecimal("CODPROD"),
						this.rs_queRegH010.getBigDecimal("CODEMP"), this.booUsaMaiorCusto);

				if ((CustoProdIR.compareTo(BigDecimal.ZERO) == 0) && (!listaSemCustoIR.toString().contains(codProd.toString()))) {
					if (!existeItemSemCustoIR) {
						existeItemSemCustoIR = true;
						listaSemCustoIR.append(codProd.toString());
					} else {
						listaSemCustoIR.append(", " + codProd.toString());
					}
				}
			}

			h010.setIndProp(CodPosse);
			if (CodPosse == 0) {
				h010.setCodPart("");
			} else {
				h010.setCodPart(BasDTSIService.formatCodpart(this.rs_queRegH010.getBigDecimal("CODPARC")));
				guardarParceiro(this.rs_queRegH010.getBigDecimal("CODPARC"), "H010");
			}

			h010.setCodItem(getCodigoProduto("", this.rs_queRegH010.getLong("CODPROD")));
			guardarProduto(this.rs_queRegH010.getLong("CODPROD"), h010.getCodItem(), "", "", 0);

			// The unit cost is formatted to 6 decimals and the quantity to 3.
			h010.setVlUnit(PersistenceHelper.formatBigDecimal(CustoProd, 6));
			h010.setQtd(PersistenceHelper.formatBigDecimal(this.rs_queRegH010.getBigDecimal("QTDEST"), 3));

			h010.setUnid(this.rs_queRegH010.getString("CODVOL"));
			guardarUnidade(h010.getUnid(), "N");

			// Item value is cost × quantity rounded to 2 places, for example 2.345678 × 10.000 =
			// 23.45678, which becomes 23.46. H005 adds up these rounded values, so its total
			// matches the sum of the written items.
			h010.setVlItem(BigDecimalUtil.getRounded(CustoProd.multiply(this.rs_queRegH010.getBigDecimal("QTDEST")), 2));
			this.vlrTotH005 = this.vlrTotH005.add(h010.getVlItem());
			h010.setTxtCompl(StringUtils.trim(this.rs_queRegH010.getString("COMPLDESC")));
			h010.setCodCta(preencheContaH010(this.rs_queRegH010, parametro));
			
			if (parametro.isCustoInventarioIR()) {
				h010.setVlItemIr(PersistenceHelper
						.formatBigDecimal(BigDecimalUtil.getRounded(CustoProdIR.multiply(this.rs_queRegH010.getBigDecimal("QTDEST")), 2), 2));
			} else {
				h010.setVlItemIr("");
			}

			this.queMRegH010.add(h010);
		}

		// All problems are gathered into one error entry after the loop, and the inventory lines
		// are kept.
		String mensagem = "";

		if (existeItemSemCusto) {
			mensagem += listaSemCusto.toString() + " )\n\n";
		}
		if (existeItemSemCustoIR) {
			mensagem += listaSemCustoIR.toString() + " )\n\n";
		}
		if (existeItemNegativo) {
			mensagem += listaNegativo.toString();
		}

		if (!"".equals(mensagem)) {
			gravarErro(parametro, BigDecimal.ZERO, BigDecimal.ZERO, "", "H010", mensagem);
		}
	}

	/**
	 * Looks up the account code through a per-instance cache keyed by the code's text. The entity
	 * read and guardarContaContabil run only on the first lookup of each account.
	 */
	private String buscarCtaCtb(BigDecimal CodCtaCtb) throws Exception {
		String strCodCtaCtb = CodCtaCtb.toString();
		String result = this.lisConta.get(strCodCtaCtb);
		if (result == null) {

			DynamicVO queTCBPLA = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PlanoConta", CodCtaCtb);
			result = StringUtils.trim(queTCBPLA.asString("CTACTB"));
			this.lisConta.put(strCodCtaCtb, StringUtils.trim(queTCBPLA.asString("CTACTB")));

			guardarContaContabil(CodCtaCtb);
		}
		return result;
	}


    /**
     * Values of the C100 being processed. In the code shown, codEmp and origem are bound into
     * queTGFAJD, entSai is passed to registroMarcado, and origem "E" enables item codes in C197.
     */
    private static class AntRegC100 {
        int codParc = 0;
        int numNota = 0;
        String serieNota;
        String entSai;
        String origem;
        Timestamp DhMov;
        BigDecimal nuNota = BigDecimal.ZERO;
        BigDecimal codEmp = BigDecimal.ZERO;
    }
	
	/**
	 * Writes the C100 records. Inutilized numbers are written straight to the file first. Then,
	 * for each marked row of queRegC100Tmp, this builds the C100 bean and its child records in the
	 * queMReg buffers, writes them through geraRegistroC100 and clears the buffers before the next
	 * row.
	 */
	private void gravaRegistroC100(final LivUEFDBean parametro)
			throws Exception {

		boolean booCancelado = false;
		boolean isNotaComContinuacao = false;
		MutableInt contC170 = new MutableInt(0);
		Collection<BigDecimal> notasC195 = new ArrayList<BigDecimal>();
		// Continuation forms already summed into their first form's C100, which the loop then skips.
		Collection<BigDecimal> notasSomadas = new ArrayList<BigDecimal>();
		
		double dobTotItens = 0;
		double dobVlrDescTot = 0;
		double dobVlrRepRedTot = 0;
		double dobVlrDesp = 0;
		double dobVlrFrete = 0;
		
		// Positioned on its first row once and passed unchanged to every C110 and C170 call. It is
		// closed only in the outer finally.
		ResultSetDecorator rs_queTemObsMarcada = new ResultSetDecorator(queTemObsMarcada.executeQuery(), "queTemObsMarcada");
		rs_queTemObsMarcada.next();

		if( isInutilizacao )
		{
			try
			{
				// do-while, so rs_queTGFINUC100 must already sit on a valid row when this runs.
				// Every row becomes one C100 with situation "05" and blank values, written at once
				// rather than buffered, and each one adds 1 to qtdRegC100.
				do
				{
					QueMRegC100Bean c100 = new QueMRegC100Bean();
					c100.setReg("C100");
					c100.setIndOper("1");
					c100.setIndEmit(IND_EMIT_PROPRIA);
					c100.setCodMod(dmTsi.getCodModDocGov(rs_queTGFINUC100.getBigDecimal("CODMODDOC")));
					c100.setCodSit("05");
					c100.setSer(rs_queTGFINUC100.getString("SERIENOTA").trim());
					c100.setNumDoc(rs_queTGFINUC100.getLong("NUMNOTA"));
					c100.setVlDoc("");
					c100.setVlDesc("");
					c100.setVlAbatNt("");
					c100.setVlMerc("");
					c100.setVlFrt("");
					c100.setVlSeg("");
					c100.setVlOutDa("");
					c100.setVlBcIcms("");
					c100.setVlIcms("");
					c100.setVlBcIcmsStAux("");
					c100.setVlIcmsStAux("");
					c100.setVlIpi("");
					c100.setVlPis("");
					c100.setVlCofins("");
					c100.setVlPisSt("");
					c100.setVlCofinsSt("");
					c100.setCodCFO("");

					// ST values are hidden and the blank auxiliary ST fields are shown instead, so
					// the line keeps its empty value columns.
					c100.setVLBCICMSSTVisible(false);
					c100.setVLICMSSTVisible(false);
					c100.setVLBCICMSSTAUXVisible(true);
					c100.setVLICMSSTAUXVisible(true);
					
					queMRegC100BeforePost(c100);
					insereLinhaTXT(parametro,c100,c100.getReg());
					this.qtdRegC100++;
				}while(rs_queTGFINUC100.next());
			}
			finally
			{
				JdbcUtils.closeResultSet(rs_queTGFINUC100);
			}
		}
		
		ResultSetDecorator rs_queRegC100 = new ResultSetDecorator(queRegC100Tmp.executeQuery(), "queRegC100Tmp");
		BigDecimal nuNota = BigDecimal.ZERO;
		String origem = "";
		
		try
		{
			while( rs_queRegC100.next() )
			{
				BackgroundProcess.getInstance().isCanceledProcess();
				
				if( !registroMarcado("C100", rs_queRegC100.getString("ENTSAI"))
						|| notasSomadas.contains(rs_queRegC100.getBigDecimal("NUNOTA")) )
				{
					continue;
				}

				nuNota = rs_queRegC100.getBigDecimal("NUNOTA");
				origem = rs_queRegC100.getString("ORIGEM");
				// Set again for every note, so one note's value never carries over to the next.
				this.fbooConfirmouDescontoGrandeCarga = ( estbib.getFUsaDescGrdCar()
						&& dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegC100.getInt("NUNOTA")) );
				QueMRegC100Bean c100 = new QueMRegC100Bean();
				c100.setReg("C100");
				c100.setIndOper(dmTsi.getIndOper(rs_queRegC100.getString("ENTSAI")));
				c100.setIndEmit(dmTsi.getIndEmit(rs_queRegC100.getString("ENTSAI"),
						rs_queRegC100.getString("BASENUMERACAO"),
						rs_queRegC100.getString("TIPMOV"),
						rs_queRegC100.getString("ATUALLIVFIS"),
						"T".equals(rs_queRegC100.getString("NFE"))));
				c100.setCodMod(dmTsi.getCodModDocGov(rs_queRegC100.getBigDecimal("CODMODDOC")));
				c100.setCodSit(dmTsi.getCodSit(c100.getCodMod(),
						rs_queRegC100.getString("SERIENOTA"),
						rs_queRegC100.getString("ORIGEM"),
						rs_queRegC100.getString("STATUSNFE"),
						rs_queRegC100.getString("COMPLEMENTO"),
						rs_queRegC100.getBigDecimal("CODCFO"),
						rs_queRegC100.getTimestamp("DTENTSAIINFO") != null,
						BasDTSIService.ehNFeDeEstorno(rs_queRegC100.getString("NFE"),
								rs_queRegC100.getString("NFEESTORNO"),
								rs_queRegC100.getString("TIPMOV"))));
				c100.setSer(rs_queRegC100.getString("SERIENOTA").trim());
				c100.setNumDoc(rs_queRegC100.getInt("NUMNOTA"));

				// Notes with any of these situation codes keep only identification, key and CFOP.
				// Their values stay blank, and none of the child records or C190 are generated for
				// them.
				booCancelado = Arrays.asList("02", "03", "04", "05").contains(c100.getCodSit());
				
				if( booCancelado )
				{
					if( "02".equals(c100.getCodSit()) )
					{
						// The row's NUNOTA may be negative, so the lookup uses its absolute value.
						// The emitter indicator is then taken from the numbering data of the row
						// found, while ENTSAI still comes from the current row.
						queCanc.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA").abs());
						ResultSetDecorator rs_queCanc = new ResultSetDecorator(queCanc.executeQuery(), "queCanc");
						try
						{
							rs_queCanc.next();
							c100.setIndEmit(dmTsi.getIndEmit(rs_queRegC100.getString("ENTSAI"),
									rs_queCanc.getString("BASENUMERACAO"),
									rs_queCanc.getString("TIPMOV"),
									rs_queCanc.getString("ATUALLIVFIS"),
									"T".equals(rs_queCanc.getString("NFE"))));
							
							// From file version 3 on, the current row's CHAVENFE wins. The found
							// note's key is used only when it is empty.
							if( parametro.getVersaoArquivo() >= 3 )
							{
								if( !"".equals(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE"))) )
									c100.setChvNfe(rs_queRegC100.getString("CHAVENFE"));
								else 
									c100.setChvNfe(StringUtils.getNullAsEmpty(rs_queCanc.getString("CHAVENFE")));
							}
						}
						finally
						{
							JdbcUtils.closeResultSet(rs_queCanc);
						}
					}
					else if( parametro.getVersaoArquivo() >= 3 || IND_EMIT_PROPRIA.equals(c100.getIndEmit()) )
					{
						if( !"".equals(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE"))) )
							c100.setChvNfe(rs_queRegC100.getString("CHAVENFE"));
						else
							c100.setChvNfe(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
					}

					c100.setVLBCICMSSTVisible(false);
					c100.setVLICMSSTVisible(false);
					c100.setVLBCICMSSTAUXVisible(true);
					c100.setVLICMSSTAUXVisible(true);
					c100.setVlDoc("");
					c100.setVlDesc("");
					c100.setVlAbatNt("");
					c100.setVlMerc("");
					c100.setVlFrt("");
					c100.setVlSeg("");
					c100.setVlOutDa("");
					c100.setVlBcIcms("");
					c100.setVlIcms("");
					c100.setVlBcIcmsStAux("");
					c100.setVlIcmsStAux("");
					c100.setVlIpi("");
					c100.setVlPis("");
					c100.setVlCofins("");
					c100.setVlPisSt("");
					c100.setVlCofinsSt("");

					// CODCFO must not be null here or toString fails.
					c100.setCodCFO(rs_queRegC100.getBigDecimal("CODCFO").toString());
					
					queMRegC100BeforePost(c100);
					queMRegC100.add(c100);
				}
				else
				{
					// Identity of the first note of the group. Continuation rows never update it,
					// so C195 error messages and the C190 freight lookup always refer to this
					// note.
					AntRegC100 antRegC100 = new AntRegC100();
					antRegC100.codParc = rs_queRegC100.getInt("CODPARC");
					antRegC100.numNota = rs_queRegC100.getInt("NUMNOTA");
					antRegC100.serieNota = rs_queRegC100.getString("SERIENOTA");
					antRegC100.entSai = rs_queRegC100.getString("ENTSAI");
					antRegC100.origem = rs_queRegC100.getString("ORIGEM");
					antRegC100.DhMov = rs_queRegC100.getTimestamp("DHMOV");
					antRegC100.nuNota = rs_queRegC100.getBigDecimal("NUNOTA");
					antRegC100.codEmp = rs_queRegC100.getBigDecimal("CODEMP");
					
					c100.setVLBCICMSSTVisible(true);
					c100.setVLICMSSTVisible(true);
					c100.setVLBCICMSSTAUXVisible(false);
					c100.setVLICMSSTAUXVisible(false);

					c100.setCodPart(dmTsi.getCodPart(rs_queRegC100.getString("ORIGEM"),
							rs_queRegC100.getString("EMPPARC"),
							c100.getIndOper(),
							c100.getCodMod(),
							rs_queRegC100.getBigDecimal("CODPARC")));
					
					// An empty participant code is not recorded. Any other value must parse as a
					// number.
					if( !"".equals(c100.getCodPart()) ) {
						guardarParceiro(new BigDecimal(c100.getCodPart()), "C100");
					}

					c100.setDtDoc(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTDOC"), "ddMMyyyy"));
					c100.setDatadoc(rs_queRegC100.getDate("DTDOC"));

					double dobVlrNota = 0;
					double dobVlrSeg = 0;
					double dobVlrIPI = 0;
					double dobBaseICMS = 0;
					double dobVlrICMS = 0;
					double dobVlrPIS = 0;
					double dobVlrCOFINS = 0;

					// Rows of origin "F" carry only VLRCTB, used as both document and goods value.
					// They get no key, no C101, C120, C140, C170 or C195, and no continuation.
					if( "F".equals(rs_queRegC100.getString("ORIGEM")) )
					{
						c100.setDtES(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DHMOV"), "ddMMyyyy"));
						c100.setVlDoc(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRCTB"),2));
						c100.setVlMerc(c100.getVlDoc());
						c100.setIndPgto("0");
						c100.setIndFrt("9");
						// dobVlrFrete lives across rows, so it is reset here to keep an earlier
						// note's freight out of the register 1400 check below.
						dobVlrFrete = 0;
					}
					else
					{
						// The informed entry/exit date wins over DHMOV when present.
						if( rs_queRegC100.getTimestamp("DTENTSAIINFO") == null ) {
							c100.setDtES(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DHMOV"), "ddMMyyyy"));
						}
						else {
							c100.setDtES(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTENTSAIINFO"), "ddMMyyyy"));
						}
						
						dobVlrNota = getC100VlrNota(rs_queRegC100).doubleValue();
						dobVlrSeg = rs_queRegC100.getDouble("VLRSEG");
						dobVlrIPI = rs_queRegC100.getDouble("VLRIPI");
						// Freight type "N" counts as zero freight, both here and for continuation
						// rows.
						dobVlrFrete = "N".equals(rs_queRegC100.getString("TIPFRETE")) ? 0 : rs_queRegC100.getDouble("VLRFRETE");
						
						dobBaseICMS = rs_queRegC100.getDouble("BASEICMS");
						dobVlrICMS = rs_queRegC100.getDouble("VLRICMS");

						c100.setVlDoc(PersistenceHelper.formatBigDecimal(getC100VlrNota(rs_queRegC100),2));

						if( (parametro.getVersaoArquivo() >= 3 || IND_EMIT_PROPRIA.equals(c100.getIndEmit()))) {
							if( !"".equals(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE"))) )
								c100.setChvNfe(rs_queRegC100.getString("CHAVENFE"));
							else
								c100.setChvNfe(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
						}

						c100.setIndPgto(ComercialUtils.getIndicadorPagamento(rs_queRegC100.getInt("ATUALFIN"), 
								rs_queRegC100.getInt("CODTIPVENDA"),
								parametro.getVersaoArquivo(),
								5,
								rs_queRegC100.getString("SUBTIPOVENDA")));

						// Placeholders only. Discount and rebate are replaced by the item totals
						// once the items are written.
						c100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						c100.setVlAbatNt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						c100.setIndFrt(getInd_Frt(parametro, rs_queRegC100.getString("CIF_FOB")));

						if( "N".equals(rs_queRegC100.getString("TIPFRETE")) ) {
							c100.setVlFrt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						}
						else {
							c100.setVlFrt(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRFRETE")));
						}

						c100.setVlSeg(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRSEG")));
						c100.setVlIpi(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRIPI")));
						dobVlrPIS = rs_queRegC100.getDouble("VLRPIS");
						dobVlrCOFINS = rs_queRegC100.getDouble("VLRCOFINS");


						if( !parametro.isGerarValoresPISCOFINSEFD() )
						{
							c100.setVlPis("");
							c100.setVlCofins("");
							c100.setVlPisSt("");
							c100.setVlCofinsSt("");
						}
						else
						{
							c100.setVlPis(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRPIS"))));
							c100.setVlCofins(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRCOFINS"))));
							c100.setVlPisSt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
							c100.setVlCofinsSt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
						}

						// Kept as BigDecimal because continuation rows add their retention values
						// to these.
						c100.setVlBcIcmsSt(rs_queRegC100.getBigDecimal("BASERETENCAO"));
						c100.setVlIcmsSt(rs_queRegC100.getBigDecimal("ICMSRETENCAO"));
						c100.setChave(rs_queRegC100.getInt("NUNOTA"));
					}

					c100.setVlBcIcms(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("BASEICMS")));
					c100.setVlIcms(PersistenceHelper.formatBigDecimal(rs_queRegC100.getBigDecimal("VLRICMS")));

					c100.setCodCFO(rs_queRegC100.getBigDecimal("CODCFO").toString());

					// The list holds this same bean, so later changes to c100 still reach the
					// output. queMRegC100BeforePost is rerun after every such change.
					queMRegC100BeforePost(c100);
					queMRegC100.add(c100);

					gravaRegistroC110(rs_queRegC100.getLong("CODOBSPADRAO"), "",
							rs_queRegC100.getBigDecimal("NUNOTA"),
							rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112,queMRegC111, parametro);

					gravaRegistroC113_C114_C116(c100, rs_queRegC100, queMRegC116, queMRegC114, queMRegC113, parametro);

					gravaRegistroC115(rs_queRegC100, c100, queMRegC115, parametro);
					gravaRegistroC160(c100,rs_queRegC100, queMRegC160);
					// Per-note item state is reset before the items are written. contC170 is
					// shared with the continuation rows, so their items keep counting from where
					// this note stopped.
					contC170.setValue(0);
					temSequenciaFiscalC170 = false;
					listNumeroItensUsadosC170.clear();
					isNotaComContinuacao = false;
					fintChaveC195 = 0;
					notasC195.clear();
					// C195 will cover this note plus every continuation note added below.
					notasC195.add(rs_queRegC100.getBigDecimal("NUNOTA"));
					if( !"F".equals(rs_queRegC100.getString("ORIGEM")) )
					{
						this.gravaRegistroC101(rs_queRegC100, parametro);

						gravaRegistroC120(rs_queRegC100, queMRegC120, parametro);

						gravaRegistroC140(parametro, rs_queRegC100, c100, queMRegC140,queMRegC141);

						if( booEMPEFDNOVOMUNDO ) {
							gravaRegistroC170NovoMundo(parametro, contC170, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112,queMRegC111, queMRegC170);
						}
						else
						{
							gravaRegistroC170(parametro, c100, rs_queRegC100, rs_queReg0000,
									contC170, isNotaComContinuacao, rs_queTemObsMarcada);
						}

						// fVlrTotalItens, fVlrDescItens, fVlrRepRedItens and fVlrOutrasItens start
						// null. They are read here as the totals of the items just written, so the
						// C170 call above must have set them.
						dobTotItens = this.fVlrTotalItens.doubleValue();
						dobVlrDescTot = this.fVlrDescItens.doubleValue();
						dobVlrRepRedTot = this.fVlrRepRedItens.doubleValue();
						// Other expenses are the header's VLRDESPESAS plus the items' other
						// values, e.g. 10.00 + 2.50 gives VL_OUT_DA 12.50.
						dobVlrDesp = rs_queRegC100.getDouble("VLRDESPESAS") + this.fVlrOutrasItens.doubleValue();

						c100.setVlMerc(PersistenceHelper.formatBigDecimal(this.fVlrTotalItens,2));
						c100.setVlDesc(PersistenceHelper.formatBigDecimal(this.fVlrDescItens,2));
						c100.setVlAbatNt(PersistenceHelper.formatBigDecimal(this.fVlrRepRedItens,2));
						c100.setVlOutDa(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrDesp),2));

						if( booEMPEFDNOVOMUNDO )
						{
							// Item ST totals are added to the header substitution values only when
							// positive. Otherwise the retention values set earlier remain.
							if( fTotalBC_ICMS_ST.compareTo(BigDecimal.ZERO) > 0 ) {
								c100.setVlBcIcmsSt(rs_queRegC100.getBigDecimal("BASESUBSTIT").add(fTotalBC_ICMS_ST));
							}

							if( fTotalICMS_ST.compareTo(BigDecimal.ZERO) > 0 ){
								c100.setVlIcmsSt(rs_queRegC100.getBigDecimal("VLRSUBST").add(fTotalICMS_ST));
							}
						}

						c100.setCodCFO(rs_queRegC100.getBigDecimal("CODCFO").toString());

						queMRegC100BeforePost(c100);

						// Continuation notes are summed only for entries, and never in the
						// NovoMundo layout.
						if( ( !booEMPEFDNOVOMUNDO ) && ( "E".equals(rs_queRegC100.getString("ENTSAI")) ) )
						{
							queRegC100TmpCompl.setNamedParameter("DHMOV", rs_queRegC100.getTimestamp("DHMOV"));
							queRegC100TmpCompl.setNamedParameter("SERIENOTA", rs_queRegC100.getString("SERIENOTA"));
							queRegC100TmpCompl.setNamedParameter("NUMNOTA", rs_queRegC100.getBigDecimal("NUMNOTA"));
							queRegC100TmpCompl.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
							queRegC100TmpCompl.setNamedParameter("SEQ_NOTA", rs_queRegC100.getLong("SEQ_NOTA"));
							ResultSetDecorator rs_queRegC100Compl = new ResultSetDecorator(queRegC100TmpCompl.executeQuery(), "queRegC100TmpCompl");
							try
							{
								// SOMA AS NOTAS DE CONTINUACAO (ENTRADAS QUE NAO SAO DE ORIGEM "F") ATE A PRIMEIRA QUE NAO SE ENCAIXA
								while( rs_queRegC100Compl.next()
										&& "E".equals(rs_queRegC100Compl.getString("ENTSAI"))
										&& !"F".equals(rs_queRegC100Compl.getString("ORIGEM")) )
								{
									BackgroundProcess.getInstance().isCanceledProcess();
									isNotaComContinuacao = true;

									dobVlrNota = dobVlrNota + getC100VlrNota(rs_queRegC100Compl).doubleValue();
									
									dobVlrSeg = dobVlrSeg + rs_queRegC100Compl.getDouble("VLRSEG");
									dobVlrIPI = dobVlrIPI + rs_queRegC100Compl.getDouble("VLRIPI");
									dobVlrFrete = dobVlrFrete + ("N".equals(rs_queRegC100Compl.getString("TIPFRETE")) ? 0 : rs_queRegC100Compl.getDouble("VLRFRETE"));
									dobBaseICMS = dobBaseICMS + rs_queRegC100Compl.getDouble("BASEICMS");
									dobVlrICMS = dobVlrICMS + rs_queRegC100Compl.getDouble("VLRICMS");
									dobVlrPIS = dobVlrPIS + rs_queRegC100Compl.getDouble("VLRPIS");
									dobVlrCOFINS = dobVlrCOFINS + rs_queRegC100Compl.getDouble("VLRCOFINS");

									c100.setVlDoc(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrNota),2));
									c100.setVlFrt(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrFrete)));
									c100.setVlSeg(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrSeg)));

									c100.setVlBcIcmsSt(c100.getVlBcIcmsSt().add(rs_queRegC100Compl.getBigDecimal("BASERETENCAO")));
									c100.setVlIcmsSt(c100.getVlIcmsSt().add(rs_queRegC100Compl.getBigDecimal("ICMSRETENCAO")));
									
									c100.setVlIpi(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrIPI)));
									c100.setVlPis(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(dobVlrPIS))));
									c100.setVlCofins(PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(dobVlrCOFINS))));

									c100.setVlBcIcms(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobBaseICMS)));
									c100.setVlIcms(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrICMS)));

									c100.setCodCFO(rs_queRegC100Compl.getBigDecimal("CODCFO").toString());

									queMRegC100BeforePost(c100);

									// Each call refreshes the fVlr item fields with this note's
									// items only, so they are added to the running totals right
									// after.
									gravaRegistroC170(parametro, c100, rs_queRegC100Compl, rs_queReg0000,
											contC170, isNotaComContinuacao, rs_queTemObsMarcada);
									notasC195.add(rs_queRegC100Compl.getBigDecimal("NUNOTA"));
									notasSomadas.add(rs_queRegC100Compl.getBigDecimal("NUNOTA"));

									dobTotItens = dobTotItens + this.fVlrTotalItens.doubleValue();
									dobVlrDescTot = dobVlrDescTot + this.fVlrDescItens.doubleValue();
									dobVlrRepRedTot = dobVlrRepRedTot + this.fVlrRepRedItens.doubleValue();
									dobVlrDesp = dobVlrDesp + rs_queRegC100Compl.getDouble("VLRDESPESAS") + this.fVlrOutrasItens.doubleValue();
									c100.setVlMerc(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobTotItens),2));
									c100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrDescTot),2));
									c100.setVlAbatNt(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrRepRedTot),2));
									c100.setVlOutDa(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobVlrDesp),2));

									c100.setCodCFO(rs_queRegC100Compl.getBigDecimal("CODCFO").toString());

									queMRegC100BeforePost(c100);
									// The last note of the group is kept so item number errors are
									// reported against it.
									nuNota = rs_queRegC100Compl.getBigDecimal("NUNOTA");
									origem = rs_queRegC100Compl.getString("ORIGEM");
								}
							}
							finally
							{
								JdbcUtils.closeResultSet(rs_queRegC100Compl);
							}
						}

						// A C195 failure is rethrown with the number and series of the first note,
						// and the original cause attached.
						try
						{
							gravaRegistroC195("C195", notasC195,  antRegC100, rs_queReg0000, queMRegC195, queMRegC197);
						}
						catch( Exception e )
						{
							Exception eMsg = new Exception("NumNota = " + antRegC100.numNota + " Serie: " + antRegC100.serieNota);
							eMsg.initCause(e);
							throw eMsg;
						}
					}

					//GRAVA OS REGITROS C190
					gravaRegistroC190_DoFrete(antRegC100.nuNota);
				}

				// Register 1400 is written only for a positive freight, a declarant in "MG",
				// operation indicator "1", a transport partner, and a carrier that is a natural
				// person ("F") or has a blank state registration.
				if( dobVlrFrete > 0 && "MG".equals(rs_queReg0000.getString("UF")) && "1".equals(c100.getIndOper()) && rs_queRegC100.getInt("CODPARCTRANSP") > 0 )
				{
					queDadosParceiro.setNamedParameter("CODPARC", rs_queRegC100.getInt("CODPARCTRANSP"));
					ResultSetDecorator rs_queDadosParTransp = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
					try
					{
						//TRANSPORTADORA PESSOA FISICA OU SEM INSCRICAO ESTADUAL
						if( rs_queDadosParTransp.next() && ("F".equals(rs_queDadosParTransp.getString("TIPPESSOA")) ||  "".equals(StringUtils.trim(rs_queDadosParTransp.getString("IDENTINSCESTAD")))) )
						{
							gravaRegistro1400(parametro,
									rs_queRegC100.getString("GERAR1400SPED"),
									c100.getIndOper(),  c100.getIndEmit(), c100.getCodMod(), c100.getCodPart(), "",
									rs_queRegC100.getString("ORIGEM"), "C100",
									rs_queRegC100.getBigDecimal("NUNOTA"),
									BigDecimal.ZERO,
									0l,
									0l,
									rs_queRegC100.getBigDecimal("CODMUNFIS"),
									rs_queRegC100.getBigDecimal("CODCIDEXECSERV"),
									BigDecimal.valueOf(dobVlrFrete),
									BigDecimal.valueOf(dobVlrFrete),
									BigDecimal.ZERO,
									rs_queRegC100.getBigDecimal("CODTIPOPER"));
						}
					}
					finally
					{
						JdbcUtils.closeResultSet(rs_queDadosParTransp);
					}
				}

				//GUARDAR PRODUTO E UNIDADE DOS ITENS
				for( QueMRegC170Bean c170 : queMRegC170 )
				{
					BackgroundProcess.getInstance().isCanceledProcess();
					guardarProduto(c170.getCodprod(), c170.getCodItem(), "", "", 0);
					guardarUnidade(c170.getUnid(), c170.getUnidPorParceiro());
					if( !c170.getUnidIte().equals(c170.getUnidPadrao()) ){
						guardarUnidadeAlternativa(BigDecimal.valueOf(c170.getCodprod()), c170.getUnid(), c170.getControle(), c170.getFatorConversao());
					}
					guardarTOP(BigDecimal.valueOf(c170.getCodnat()));
					this.listNumeroItensUsadosC170.add(BigDecimalUtil.valueOf(c170.getNumItem()));
				}
				
				//VALIDAR SEQUENCIAL DOS ITENS DA NOTA FISCAL
				if( isNotaComContinuacao && temSequenciaFiscalC170 ){
					String mensagemErro = dmEFD.getErroValidacaoNumeroItem(this.listNumeroItensUsadosC170);
					if( StringUtils.isNotEmpty(mensagemErro) ) {
						gravarErro(parametro,nuNota,BigDecimal.ZERO, origem, "C170", mensagemErro);
					}
				}
				
				// C113 partners are recorded only when the note has C110 records.
				if( !queMRegC110.isEmpty() )
				{
					for( QueMRegC113Bean c113 : queMRegC113 ) {
						guardarParceiro(BigDecimal.valueOf(c113.getCodParc()), "C113");
					}
				}

				// Writes the buffered records of this note. The count returned is added to
				// qtdRegC100.
				this.qtdRegC100 += this.geraRegistroC100(parametro);
			
				// Every buffer must be emptied here so the next note starts clean. Any new buffer
				// needs its own clear in this list.
				queMRegC100.clear();
				queMRegC101.clear();
				queMRegC110.clear();
				queMRegC111.clear();
				queMRegC112.clear();
				queMRegC113.clear();
				queMRegC114.clear();
				queMRegC115.clear();
				queMRegC116.clear();
				queMRegC120.clear();
				queMRegC130.clear();
				queMRegC140.clear();
				queMRegC141.clear();
				queMRegC160.clear();
				queMRegC170.clear();
				queMRegC172.clear();
				queMRegC173.clear();
				queMRegC176.clear();
				queMRegC178.clear();
				cliMRegC190.clear();
				queMRegC195.clear();
				queMRegC197.clear();
			}
		}
		finally
		{
			// Both cursors are closed even when a record fails or the process is cancelled.
			JdbcUtils.closeResultSet(rs_queTemObsMarcada);
			JdbcUtils.closeResultSet(rs_queRegC100);
		}
	}

    /**
     * Adds a C101 only when file version is 9 or higher, C101 is marked, the model is 55, and at
     * least one of the DIFAL sender, DIFAL destination or FCP values is greater than zero. All
     * three values are copied even when some are zero.
     */
    private void gravaRegistroC101(ResultSetDecorator rs_queRegC100, LivUEFDBean parametro) throws SQLException {
        // Gravado apenas para NF-e (modelo 55) com valores de DIFAL ou FCP
        if (parametro.getVersaoArquivo() >= 9 && registroMarcado("C101", "")) {
            if (rs_queRegC100.getInt("CODMODDOC") == 55) {
                if ((rs_queRegC100.getBigDecimal("VLRICMSDIFALREM").compareTo(BigDecimal.ZERO) > 0)
                        || (rs_queRegC100.getBigDecimal("VLRICMSDIFALDEST").compareTo(BigDecimal.ZERO) > 0)
                        || (rs_queRegC100.getBigDecimal("VLRICMSFCP").compareTo(BigDecimal.ZERO) > 0)) {
                    QueMRegC101Bean c101 = new QueMRegC101Bean();
                    c101.setReg("C101");
                    c101.setVlFcpUfDest(rs_queRegC100.getBigDecimal("VLRICMSFCP"));
                    c101.setVlIcmsUfDest(rs_queRegC100.getBigDecimal("VLRICMSDIFALDEST"));
                    c101.setVlIcmsUfRem(rs_queRegC100.getBigDecimal("VLRICMSDIFALREM"));
                    queMRegC101.add(c101);
                }
            }
        }
    }

    /**
     * Advances the cursor and counts every row read in countReward. End of data does not change
     * the count.
     */
    private boolean next(ResultSet resultSet) throws SQLException {
        if (resultSet.next()) {
            this.countReward++;
            return true;
        } else {
            return false;
        }
    }


    /**
     * Writes each C100 and then its child registers in file order: C101, C110 (with C111 to C116),
     * C120, C130, C140 (with C141), C160, C170 (with C172 to C178), C190, C195 (with C197). Each
     * child comes from the shared field list, and that list is emitted in full after every C100
     * line. The return value counts only C100 lines. Child counts build up in the qtdReg fields.
     */
    private int geraRegistroC100(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegC100Bean c100 : queMRegC100) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, c100, c100.getReg());
            result++;

            //Item C101
            qtdRegC101 += geraRegistroComum(parametro, "C101", queMRegC101);

            //Item C110
            qtdRegC110 += geraRegistroC110(parametro);

            //Item C120
            qtdRegC120 += geraRegistroComum(parametro, "C120", queMRegC120);

            //Item C130
            qtdRegC130 += geraRegistroComum(parametro, "C130", queMRegC130);

            //Item C140
            qtdRegC140 += geraRegistroC140(parametro);

            //Item C160
            qtdRegC160 += geraRegistroComum(parametro, "C160", queMRegC160);

            //Item C170
            qtdRegC170 += geraRegistroC170(parametro);

            //item C190
            qtdRegC190 += geraRegistroComum(parametro, "C190", cliMRegC190);

            //Item C195 e 197
            qtdRegC195 += geraRegistroC195(parametro, "C195");

        }

        return result;
    }

    /**
     * registro decides whether the children are counted as C197 or D197. Any other value writes
     * only the C195 lines. The C197/D197 list for a C195 is found by its chave.
     */
    private int geraRegistroC195(LivUEFDBean parametro, String registro) throws Exception {
        int result = 0;

        for (QueMRegC195Bean c195 : queMRegC195) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, c195, c195.getReg());
            result++;

            List<QueMRegC197Bean> _queMRegC197 = queMRegC197.get(c195.getChave().intValue());

            if ("C195".equals(registro)) {
                qtdRegC197 += geraRegistroComum(parametro, "C197", _queMRegC197);
            } else {
                if ("D195".equals(registro)) {
                    qtdRegD197 += geraRegistroComum(parametro, "D197", _queMRegC197);
                }
            }
        }

        return result;
    }

    private int geraRegistroC170(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegC170Bean mRegC170 : queMRegC170) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, mRegC170, mRegC170.getReg());
            result++;

            if ("S".equals(mRegC170.getUsoprod())) {
                // C172 lines are written only for items with usoprod "S", looked up by
                // "nunota:sequencia".
                List<QueMRegC172Bean> _mRegC172 = queMRegC172.get(String.valueOf(mRegC170.getNunota()) + ":" + String.valueOf(mRegC170.getSequencia()));
                if (_mRegC172 != null) {
                    for (QueMRegC172Bean mRegC172 : _mRegC172) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        qtdRegC172++;
                        insereLinhaTXT(parametro, mRegC172, mRegC172.getReg());
                    }
                }
            }


            // C173 is looked up by "nunota-numItem", with a hyphen rather than the colon used for
            // C172.
            List<QueMRegC173Bean> _mRegC173 = queMRegC173.get(String.valueOf(mRegC170.getNunota()) + "-" + String.valueOf(mRegC170.getNumItem()));
            if (_mRegC173 != null) {
                for (QueMRegC173Bean mRegC173 : _mRegC173) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    qtdRegC173++;
                    insereLinhaTXT(parametro, mRegC173, mRegC173.getReg());
                }
            }

            // C176 and C178 are looked up by item number alone, without the note number. Each C176
            // also records its partner through guardarParceiro.
            List<QueMRegC176Bean> _mRegC176 = queMRegC176.get(String.valueOf(mRegC170.getNumItem()));

            if (_mRegC176 != null) {
                for (QueMRegC176Bean mRegC176 : _mRegC176) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    guardarParceiro(mRegC176.getCodParc(), "C176");
                    qtdRegC176++;
                    insereLinhaTXT(parametro, mRegC176, mRegC176.getReg());
                }
            }

            List<QueMRegC178Bean> _mRegC178 = queMRegC178.get(String.valueOf(mRegC170.getNumItem()));
            if (_mRegC178 != null) {
                for (QueMRegC178Bean mRegC178 : _mRegC178) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    qtdRegC178++;
                    insereLinhaTXT(parametro, mRegC178, mRegC178.getReg());
                }
            }


        }

        return result;
    }

    private int geraRegistroC140(LivUEFDBean parametro) throws Exception {
        int result = 0;

        for (QueMRegC140Bean c140 : queMRegC140) {
            BackgroundProcess.getInstance().isCanceledProcess();

            insereLinhaTXT(parametro, c140, c140.getReg());
            result++;

            qtdRegC141 += geraRegistroComum(parametro, "C141", queMRegC141);
        }

        return result;
    }

    private int geraRegistroC110(LivUEFDBean parametro) throws Exception {
        int result = 0;

        // Item C110
        for (Map.Entry<String, QueMRegC110Bean> queMRegC110Map : queMRegC110.entrySet()) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTXT(parametro, queMRegC110Map.getValue(), queMRegC110Map.getValue().getReg());
            result++;

            //Item 111
            qtdRegC111 += geraRegistroComum(parametro, "C111", queMRegC111);

            //Item 112
            qtdRegC112 += geraRegistroComum(parametro, "C112", queMRegC112);

            //Item C113
            qtdRegC113 += geraRegistroComum(parametro, "C113", queMRegC113);

            //Item C114
            qtdRegC114 += geraRegistroComum(parametro, "C114", queMRegC114);

            //Item C115
            qtdRegC115 += geraRegistroComum(parametro, "C115", queMRegC115);

            //Item C116
            qtdRegC116 += geraRegistroComum(parametro, "C116", queMRegC116);

        }

        return result;
    }

    /**
     * Null and zero are ignored. cliTOP0400 starts out null and must be assigned before this is
     * called. Duplicates are found with BigDecimal.equals, so the same value with a different
     * scale (1 and 1.0) is stored twice.
     */
    private void guardarTOP(BigDecimal codTipOper) {
        if (codTipOper != null) {
            if (codTipOper.compareTo(BigDecimal.ZERO) == 0) return;

            if (!cliTOP0400.contains(codTipOper))
                cliTOP0400.add(codTipOper);
        }
    }


    private void gravaRegistroC190_DoFrete(BigDecimal NuNota) {

    }

    private void gravaRegistroC195(String registro, Collection<BigDecimal> notas, AntRegC100 antRegC100,
                                   ResultSetDecorator rs_queReg0000, List<QueMRegC195Bean> queMRegC195,
                                   Map<Integer, List<QueMRegC197Bean>> queMRegC197) throws Exception {
        int intCodObsPadraoAnt = 0;
        QueMRegC195Bean mRegC195;
        ResultSetDecorator rs_queTGFAJD = null;
        NativeSql queTGFAJD = null;
        String strCODAJ;
        String strCompObsPadrao;

        // Returns before the query is built, so when the register is not marked nothing is opened
        // and nothing needs closing.
        if (!registroMarcado(registro, antRegC100.entSai)) return;

        queTGFAJD = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queTGFAJD.sql");
        // Must stay scrollable because the loop below calls beforeFirst after peeking at the first
        // row.
        queTGFAJD.setScrollableResult(true);
        // Only the tag for the database in use is removed from queTGFAJD.sql.
        if (PersistenceHelper.isDatabaseOracle()) {
            queTGFAJD.removeSQLComment("ORACLE");
        } else {
            queTGFAJD.removeSQLComment("SQL_SERVER");
        }

        // ${NOTAS} is replaced with an IN clause on AJD.NUNOTA before the named parameters are
        // bound.
        StringUtils.replaceString("${NOTAS}", SQLUtils.buildINClauseByValues("AJD.NUNOTA", notas),
                queTGFAJD.getSqlBuf(), true);
        queTGFAJD.setNamedParameter("CODEMP", antRegC100.codEmp);
        queTGFAJD.setNamedParameter("ORIGEM", antRegC100.origem);

        rs_queTGFAJD = new ResultSetDecorator(queTGFAJD.executeQuery(), "queTGFAJD");


        try {
            if (rs_queTGFAJD.next()) {
                intCodObsPadraoAnt = rs_queTGFAJD.getInt("CODOBSPADRAO");
                strCompObsPadrao = rs_queTGFAJD.getString("COMPOBSPADRAO");

                mRegC195 = iniciarQuebra(registro, intCodObsPadraoAnt, strCompObsPadrao, queMRegC195);
                List<QueMRegC197Bean> _queMRegC197 = queMRegC197.get(mRegC195.getChave().intValue());
                if (_queMRegC197 == null) {
                    _queMRegC197 = new ArrayList<>();
                    queMRegC197.put(mRegC195.getChave().intValue(), _queMRegC197);
                }

                // The first row is read only to seed the first group, so the cursor is rewound and
                // the loop starts again from that row. This needs the scrollable result set set
                // above.
                rs_queTGFAJD.beforeFirst();

                boolean eof = !rs_queTGFAJD.next();
                while (!eof) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // Rows are grouped only while they are adjacent. If a pair shows up again
                    // after a different pair, iniciarQuebra is called again for it.
                    if (intCodObsPadraoAnt == rs_queTGFAJD.getInt("CODOBSPADRAO") &&
                            strCompObsPadrao.equals(rs_queTGFAJD.getString("COMPOBSPADRAO"))) {

                        // Adjustments with CODAJUSTE "00000000" are skipped: no C197 is written
                        // and no total changes, but the cursor still advances.
                        if ("00000000".equals(rs_queTGFAJD.getString("CODAJUSTE"))) {
                            eof = !rs_queTGFAJD.next();
                            continue;
                        }
                        QueMRegC197Bean c197 = new QueMRegC197Bean();

                        if ("C195".equals(registro))
                            c197.setReg("C197");
                        else {
                            if ("D195".equals(registro)) {
                                c197.setReg("D197");
                            }
                        }

                        // The adjustment code is the UF from the 0000 query followed by CODAJUSTE.
                        // decompoeCodAj and the block below read its third and fourth characters
                        // (indexes 2 and 3) from this combined string.
                        strCODAJ = rs_queReg0000.getString("UF") + rs_queTGFAJD.getString("CODAJUSTE");
                        c197.setCodAj(strCODAJ);

                        // Line feeds are removed from the complement text before it goes into the
                        // C197.
                        c197.setDescr_compl_aj(retirarLineFeed(rs_queTGFAJD.getString("COMPAJUSTE")));

                        // An item code is filled only for origem "E" with a non-zero CODPROD. That
                        // product is also recorded through guardarProduto. Every other case writes
                        // an empty code.
                        if ("E".equals(antRegC100.origem)) {
                            if (rs_queTGFAJD.getInt("CODPROD") != 0) {
                                c197.setCodItem(getCodigoProduto(rs_queTGFAJD.getString("PRODUTONFE"), rs_queTGFAJD.getInt("CODPROD")));
                                guardarProduto(rs_queTGFAJD.getInt("CODPROD"), c197.getCodItem(), "", "", 0);
                            } else {
                                c197.setCodItem("");   //Limpa Prod.
                            }
                        } else {
                            c197.setCodItem("");   //Limpa Prod.
                        }

                        c197.setVlBcIcms(rs_queTGFAJD.getBigDecimal("BASEICMS"));
                        c197.setAliqIcms(rs_queTGFAJD.getBigDecimal("ALIQICMS"));
                        c197.setVlIcms(rs_queTGFAJD.getBigDecimal("VLRICMS"));
                        c197.setVlOutros(rs_queTGFAJD.getBigDecimal("VLROUTROS"));
                        // The C197 keeps the current fintChaveC195, while the list it goes into is
                        // looked up by the C195 bean's chave.
                        c197.setChave(new BigDecimal(fintChaveC195));

                        _queMRegC197.add(c197);

                        decompoeCodAj(strCODAJ);
                        // An empty fTipoAj means the code matched no rule, so the E110/E210 totals
                        // are left alone. The per-indicator block below still runs.
                        if (!"".equals(fTipoAj)) {
                            if (fbooST) {
                                if ("DEB".equals(fTipoAj)) {
                                    valortotalc197E210vlAjDebitosSt = valortotalc197E210vlAjDebitosSt.add(c197.getVlIcms());
                                } else if ("CRED".equals(fTipoAj)) {
                                    valortotalc197E210vlAjCreditosSt = valortotalc197E210vlAjCreditosSt.add(c197.getVlIcms());
                                } else if ("DED".equals(fTipoAj)) {
                                    valortotalc197E210vlDeducoesSt = valortotalc197E210vlDeducoesSt.add(c197.getVlIcms());
                                } else if ("ESP".equals(fTipoAj)) {
                                    valortotalc197E210debEspSt = valortotalc197E210debEspSt.add(c197.getVlIcms());
                                }
                            } else if ("DEB".equals(fTipoAj)) {
                                valortotalc197E110vlAjDebitos = valortotalc197E110vlAjDebitos.add(BigDecimalUtil.getValueOrZero(c197.getVlIcms()));
                            } else if ("CRED".equals(fTipoAj)) {
                                valortotalc197E110vlAjCreditos = valortotalc197E110vlAjCreditos.add(BigDecimalUtil.getValueOrZero(c197.getVlIcms()));
                            } else if ("DED".equals(fTipoAj)) {
                                valortotalc197E110vlTotDed = valortotalc197E110vlTotDed.add(c197.getVlIcms());
                            } else if ("ESP".equals(fTipoAj)) {
                                valortotalc197E110debEsp = valortotalc197E110debEsp.add(c197.getVlIcms());
                            }
                        }
                        // The digit at index 3 picks the array slot, and the digit at index 2
                        // picks which per-indicator total gets VLRICMS. Only digits 3 to 8 at
                        // index 3 get here. Letters or other digits give values outside that list
                        // and are skipped.
                        if (strCODAJ.length() >= 4) {
                            int codAjPos4 = Character.getNumericValue(strCODAJ.charAt(3));
                            if (Arrays.asList(3, 4, 5, 6, 7, 8).contains(codAjPos4)) {
                                int codAjPos3 = Character.getNumericValue(strCODAJ.charAt(2));
                                switch (codAjPos3) {
                                    case 2://Tranferência - Débitos
                                        fValorTotalC197_1920VlTotTransfDebitosOA[codAjPos4] = fValorTotalC197_1920VlTotTransfDebitosOA[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    case 5://Tranferência - Créditos
                                        fValorTotalC197_1920VlTotTransfCreditosOA[codAjPos4] = fValorTotalC197_1920VlTotTransfCreditosOA[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    case 6://Deduções
                                        fValorTotalC197_1920VlTotDed[codAjPos4] = fValorTotalC197_1920VlTotDed[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    case 7://Débitos Especiais
                                        fValorTotalC197_1920DebEspOA[codAjPos4] = fValorTotalC197_1920DebEspOA[codAjPos4].add(c197.getVlIcms());
                                        adicionarIndicadorDeApuracao(codAjPos4);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        eof = !rs_queTGFAJD.next();
                    } else {
                        // A change of the CODOBSPADRAO/COMPOBSPADRAO pair opens a new C195 group
                        // without advancing the cursor, so the same row is read again on the next
                        // pass and is added to the new group. Adding a next() here would drop the
                        // first adjustment of every group after the first.
                        intCodObsPadraoAnt = rs_queTGFAJD.getInt("CODOBSPADRAO");
                        strCompObsPadrao = rs_queTGFAJD.getString("COMPOBSPADRAO");
                        mRegC195 = iniciarQuebra(registro, intCodObsPadraoAnt, strCompObsPadrao, queMRegC195);
                        _queMRegC197 = queMRegC197.get(mRegC195.getChave().intValue());
                        if (_queMRegC197 == null) {
                            _queMRegC197 = new ArrayList<>();
                            queMRegC197.put(mRegC195.getChave().intValue(), _queMRegC197);
                        }
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTGFAJD);
            NativeSql.releaseResources(queTGFAJD);
        }
    }


    /**
     * Keeps each indicator from 3 to 8 at most once, in first-seen order. Other values are
     * ignored.
     */
    private void adicionarIndicadorDeApuracao(int indApurIcms) {
        List<Integer> arrayIndApurLivUEFD = Arrays.asList(3, 4, 5, 6, 7, 8);

        if (arrayIndApurLivUEFD.contains(indApurIcms)) {
            if (!lisIndApurIcms.contains(indApurIcms))
                lisIndApurIcms.add(indApurIcms);
        }
    }


    /**
     * Sets fbooST and fTipoAj from the characters at indexes 2 and 3. Both fields are reset on
     * every call, so read them right after calling. Codes shorter than 4 characters leave fTipoAj
     * "". Examples: "AB41xxxx" gives ST and DEB, "AB13xxxx" gives non-ST CRED, "AB60xxxx" gives
     * DED, and "AB62xxxx" gives "" and changes no total.
     */
    private void decompoeCodAj(String codAj) {
        fbooST = false;
        fTipoAj = "";

        char pos3 = ' ';
        char pos4 = ' ';

        if (codAj.length() >= 4) {
            pos3 = codAj.charAt(2);
            pos4 = codAj.charAt(3);
        }

        // A '1' at index 3 marks an ST adjustment. Every such code goes to the E210 totals,
        // whatever its index-2 character.
        if (pos4 == '1') {
            fbooST = true;

            if (Arrays.asList('3', '4', '5').contains(pos3)) {
                fTipoAj = "DEB";
            } else if (Arrays.asList('0', '1', '2').contains(pos3)) {
                fTipoAj = "CRED";
            } else if (pos3 == '6') {
                fTipoAj = "DED";
            } else if (pos3 == '7') {
                fTipoAj = "ESP";
            }
        } else if (Arrays.asList('3', '4', '5').contains(pos3) && Arrays.asList('0', '3', '4', '5', '6', '7', '8').contains(pos4)) {
            fTipoAj = "DEB";
        } else if (Arrays.asList('0', '1', '2').contains(pos3) && Arrays.asList('0', '3', '4', '5', '6', '7', '8').contains(pos4)) {
            fTipoAj = "CRED";
        } else if (pos3 == '6' && pos4 == '0') {
            fTipoAj = "DED";
        } else if (pos3 == '7' && Arrays.asList('0', '2').contains(pos4)) {
            fTipoAj = "ESP";
        }
    }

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
                    if (booGravou176 || !(IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()))) {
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
                        if (!(IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()) && booGravou173 == false && booGravou176 == false)) {
                            c170.setCodTrib(rs_queRegC170.getBigDecimal("CODTRIB"));
                            c170.setVlrUnit(rs_queRegC170.getBigDecimal("VLRUNIT"));
                            // When an item is merged into an earlier one, the counter is stepped
                            // back so the next item reuses the number that was not emitted.
                            // Own-emission grouped notes merge non-medicine items; otherwise, with
                            // a fiscal sequence, items merge by sequence.
                            if (IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && agrupaProdNFe && !ComercialUtils.isMedicamento(rs_queRegC170.getInt("CODGENERO"))) {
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
                            vlrRepRed.setValue(0D);
                        } else if (ComercialUtils.temValorLiquidoItemNfe(rs_queRegC100.getInt("CODMODDOC"), rs_queReg0000.getString("VLRLIQITEMNFE"), rs_queReg0000.getString("VLRLIQITEMNFCE"), rs_queRegC100.getString("VLRLIQITEMNFE"))) {
                            if (rs_queRegC170.getInt("CODMOTDESONERAICMS") != 0) {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")));
                                curVlrDesc.setValue(0D);
                                vlrRepRed.setValue(rs_queRegC170.getDouble("VLRREPRED"));
                            } else {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")).subtract(rs_queRegC170.getBigDecimal("VLRREPRED")));
                                curVlrDesc.setValue(0D);
                                vlrRepRed.setValue(0D);
                            }
                        } else {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT"));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC"));
                            vlrRepRed.setValue(rs_queRegC170.getBigDecimal("VLRREPRED"));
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
                        if (booGravou176 || !(IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && "55".equals(c100.getCodMod()))) {
                            if ("S".equals(rs_queRegC170.getString("USOPROD"))) {
                                this.gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170);
                            }
                            this.gravaRegistroC178(c170, rs_queRegC170, rs_queRegC100);
                        }
                        this.gravaRegistroC190(parametro, rs_queRegC100, c170, (BigDecimal) rs_queRegC170.getBigDecimal("VLRCTB"), BigDecimal.ZERO, c170.getCodobspadrao());

                        this.gravaRegistroC110(c170.getCodobspadrao(), c170.getObservacao(), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112, queMRegC111,
                                parametro);

                        if (this.registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))) {
                            if (!(IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()) && booGravou173 == false && booGravou176 == false)) {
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

	/**
	 * Returns true when c170 was summed into an earlier bean with the same key. Otherwise c170 is
	 * appended to queMRegC170 and indexed in queMRegC170SeqNota, so the list keeps first-seen
	 * order.
	 */
	private boolean agrupouRegC170(QueMRegC170Bean c170, boolean temSequenciaFiscalC170, LivUEFDBean parametro) throws Exception
	{
		boolean result = false;
		// Without a fiscal sequence the item number is replaced by 0, so items that match on every
		// other field merge across item numbers. BigDecimal values enter the key through toString,
		// so 10.0 and 10.00 give different keys and are not merged.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s", temSequenciaFiscalC170 ? c170.getNumItem() : 0, c170.getCodItem(), c170.getCodTrib(), c170.getCstIpi(), c170.getCfop(),
				c170.getUsoprod(), c170.getUnid(), c170.getVlrUnit(), c170.getAliqIcms(), c170.getAliqIpi(), c170.getAliquotaStDin(), c170.getIvaStDin());
		if (queMRegC170SeqNota.containsKey(key))
		{
			result = true;
			QueMRegC170Bean c170Orig = queMRegC170SeqNota.get(key);
			c170Orig.setQtd(c170Orig.getQtd().add(c170.getQtd()));
			c170Orig.setVlItem(c170Orig.getVlItem().add(c170.getVlItem()));
			c170Orig.setVlDesc(c170Orig.getVlDesc().add(c170.getVlDesc()));
			c170Orig.setVlBcIcms(c170Orig.getVlBcIcms().add(c170.getVlBcIcms()));
			c170Orig.setVlIcms(c170Orig.getVlIcms().add(c170.getVlIcms()));
			c170Orig.setVlBcIcmsSt(c170Orig.getVlBcIcmsSt().add(c170.getVlBcIcmsSt()));
			c170Orig.setVlIcmsSt(c170Orig.getVlIcmsSt().add(c170.getVlIcmsSt()));
			c170Orig.setVlBcIpi(c170Orig.getVlBcIpi().add(c170.getVlBcIpi()));
			c170Orig.setVlIpi(c170Orig.getVlIpi().add(c170.getVlIpi()));
			c170Orig.setVlBcPis(getVlrPisCofins(parametro, c170Orig.getVlBcPis().add(c170.getVlBcPis()))); // para esse trecho será atualizado o VL_BC_PIS
			c170Orig.setQuant_bc_pis(getVlrPisCofins(parametro, c170Orig.getQuant_bc_pis().add(c170.getQuant_bc_pis()))); // para esse trecho será atualizado o QUANT_BC_PIS
			c170Orig.setVlPis(getVlrPisCofins(parametro, c170Orig.getVlPis().add(c170.getVlPis()))); // para esse trecho será atualizado o VL_PIS
			c170Orig.setVlBcCofins(getVlrPisCofins(parametro, c170Orig.getVlBcCofins().add(c170.getVlBcCofins()))); // para esse trecho será atualizado o VL_BC_COFINS
			c170Orig.setQuantBcCofins(getVlrPisCofins(parametro, c170Orig.getQuantBcCofins().add(c170.getQuantBcCofins()))); // para esse trecho será atualizado o QUANT_BC_COFINS
			c170Orig.setVlCofins(getVlrPisCofins(parametro, c170Orig.getVlCofins().add(c170.getVlCofins()))); // para esse trecho será atualizado o VL_COFINS
			if (!parametro.isGerarValoresPISCOFINSEFD())
			{
				c170.setVLBCPISEmptyWithZero(true);
				c170.setQUANT_BC_PISEmptyWithZero(true);
				c170.setVLPISEmptyWithZero(true);
				c170.setVLBCCOFINSEmptyWithZero(true);
				c170.setQUANTBCCOFINSEmptyWithZero(true);
				c170.setVLCOFINSEmptyWithZero(true);
				c170.setALIQPISVALEmptyWithZero(true);
				c170.setALIQCOFINSVALValEmptyWithZero(true);
				c170.setAliqCofinsV("");
				c170.setAliqCofinsP("");
				c170.setAliqPisV("");
				c170.setAliqPisP("");
			}
		}
		else
		{
			queMRegC170.add(c170);
			queMRegC170SeqNota.put(key, c170);
		}
		return result;
	}

	private void gravaRegistro1400(LivUEFDBean parametro, String gerar1400SPED, String indOper, String indEmit, String codModDoc, String codPart, String codItem, String origem, String registro, BigDecimal nuNota, BigDecimal sequencia, long codprod, long codCfo, BigDecimal codMunFis, BigDecimal codCidExecServ, BigDecimal valorItem, BigDecimal valorFrete, BigDecimal codGrupoProd, BigDecimal codTipOper) throws Exception
	{
		DadosIPM dadosIPM;
		String parceiroUF = "";
		// Only operations flagged for 1400 with a positive item value take part. Zero or negative
		// values are ignored.
		if (fbooRegistroMarcado1400 && "S".equals(gerar1400SPED) && valorItem.compareTo(BigDecimal.ZERO) > 0) //somente notas marcadas para gerar o 1400 e com valor positivo serão consideradas
		{
			BigDecimal valor1400 = valorItem;
			String strCodItem = codItem;
			long intCodProd = codprod;
			String strUnidInv = "";
			String strDescrItem = "";
			int intTipoItem = 0;
			boolean isEntrada = "0".equals(indOper);
			boolean isSaida = "1".equals(indOper);
			boolean isEmissaoPropria = IND_EMIT_PROPRIA.equals(indEmit);
			boolean isEmissaoTerceiro = "1".equals(indEmit);
			boolean isEntradaEmissaoPropia = isEntrada && isEmissaoPropria;
			boolean isEntradaEmissaoTerceiro = isEntrada && isEmissaoTerceiro;
			// The CFOP is cast to int because the list holds Integer values, and a Long never
			// equals an Integer in contains.
			boolean isCompraInsumos = isEntrada && Arrays.asList(1126, 2126, 3126).contains((int) codCfo);
			boolean isServicoComunicacao = Arrays.asList("21", "22").contains(codModDoc);
			boolean isServicoTransporte = Arrays.asList("08", "57").contains(codModDoc);
			boolean ehCTe = "57".equals(codModDoc);
			boolean isGravar1400 = true;
			// Reset on every call because tratarCidadeExecServ writes these fields as side
			// effects. If no branch assigns a municipality, -1 remains and the <= 0 check below
			// records an error instead of a 1400 entry.
			fCodMunFis = new BigDecimal(-1);
			fUfMunFis = "";
			int intCodPart = NumberUtils.toInt(codPart);
			boolean isProdutorRural;
			boolean isProdutorRuralMinasGerais;
			boolean isProdutorRuralMesmoEstado;
			// An empty or non-numeric codPart becomes 0, which skips the partner query and treats
			// the partner as not a rural producer.
			if (intCodPart == 0)
			{
				isProdutorRural = false;
				isProdutorRuralMinasGerais = false;
				isProdutorRuralMesmoEstado = false;
			}
			else
			{
				queDadosParceiro.setNamedParameter("CODPARC", intCodPart);
				ResultSetDecorator rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
				rs_queDadosParceiro.next();
				try
				{
					parceiroUF = rs_queDadosParceiro.getString("UF");
					isProdutorRural = "".equals(StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"))) && "P".equals(getClassifICMS(nuNota)); //parceiro com inscrição estadual vazia e classificação ICMS igual a P
					isProdutorRuralMinasGerais = isProdutorRural && "MG".equals(rs_queDadosParceiro.getString("UF")); //estado do parceiro igual a MG
					isProdutorRuralMesmoEstado = isProdutorRural && rs_queReg0000.getString("UF").equals(rs_queDadosParceiro.getString("UF")); //estado da empresa igual ao estado do parceiro
				}
				finally
				{
					JdbcUtils.closeResultSet(rs_queDadosParceiro);
				}
			}
			if ((dadosIPM = getDadosIPM(BigDecimal.valueOf(codprod), codGrupoProd, codTipOper)) == null && !"MG".equals(rs_queReg0000.getString("UF")))
			{
				if (isSaida || isEntradaEmissaoPropia)
				{
					if (isPrestacao(codModDoc))
						tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
					else if (isSaida)
					{
						fCodMunFis = BigDecimal.ZERO;
						isGravar1400 = false;
					}
					else
						fCodMunFis = codMunFis;
				}
				else if (isEntradaEmissaoTerceiro)
				{
					if (Arrays.asList("01", "1A", "04", "55", "65").contains(codModDoc) && !Arrays.asList(1116, 1117, 1922, 2116, 2117, 2922).contains((int) codCfo))
					{
						if (isProdutorRuralMesmoEstado)
							fCodMunFis = codMunFis;
						else
						{
							gravarErro(parametro, nuNota, sequencia, origem, registro, "A TOP está marcada para gerar o registro 1400 do SPED e o parceiro não é produtor rural ou não está com a iscrição estadual vazia ou a UF de origem não é igual a UF de destino.");
							fCodMunFis = BigDecimal.ZERO;
							isGravar1400 = false;
						}
					}
					else if (isPrestacao(codModDoc))
						tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
			}
			else
			{
				if ((valorFrete.compareTo(BigDecimal.ZERO) == 0) && (isServicoComunicacao || isCompraInsumos))
				{
					// -999999999 marks a synthetic item. It is checked below so the sign of these
					// values is not flipped a second time.
					intCodProd = CODIGO_PRODUTO_SEM_CADASTRO;
					strUnidInv = "UN";
					intTipoItem = 99;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Outras_Entradas_a_Detalhar_por_Municipio", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Outras Entradas a Detalhar por município", false);
					if (isEntrada || isCompraInsumos)
						valor1400 = valor1400.multiply(BigDecimal.valueOf(-1));
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else if (!isSaida && !isEntradaEmissaoPropia)
					isGravar1400 = false;
				else if (valorFrete.compareTo(BigDecimal.ZERO) > 0)
				{
					valor1400 = valorFrete;
					intCodProd = CODIGO_PRODUTO_SEM_CADASTRO;
					strUnidInv = "UN";
					intTipoItem = 9;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Transporte_Tomado", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Transporte Tomado", false);
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else if (isEntradaEmissaoPropia && (dadosIPM != null && isProdutorRural || isProdutorRuralMinasGerais))
				{
					intCodProd = CODIGO_PRODUTO_SEM_CADASTRO;
					strUnidInv = "UN";
					intTipoItem = 99;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Produtos_Agropecuarios", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Produtos Agropecuários/Hortifrutigranjeiros", false);
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else if (isSaida && isServicoTransporte)
				{
					intCodProd = CODIGO_PRODUTO_SEM_CADASTRO;
					strUnidInv = "UN";
					intTipoItem = 9;
					strCodItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Prestacao_de_Servico_de_Transporte_Rodoviario", true);
					strDescrItem = getCodigoOuDescricaoItemReg1400(dadosIPM, "Prestação de Serviço de Transporte Rodoviário", false);
					tratarCidadeExecServ(codCidExecServ, codMunFis, BigDecimal.valueOf(intCodPart), parceiroUF, ehCTe, nuNota);
				}
				else
					isGravar1400 = false;
				// Without IPM data this branch only runs for an MG company, and then only
				// municipalities in MG are recorded.
				if (dadosIPM == null && isGravar1400 && !"MG".equals(fUfMunFis))
					isGravar1400 = false;
			}
			// A CT-e only counts when its municipality UF equals the company UF from register
			// 0000.
			if (ehCTe && !rs_queReg0000.getString("UF").equals(fUfMunFis))
			{
				isGravar1400 = false;
			}

			if (isGravar1400)
			{
				if (fCodMunFis.compareTo(BigDecimal.ZERO) <= 0)
				{
					gravarErro(parametro, nuNota, sequencia, origem, registro, "A TOP está marcada para gerar o registro 1400 do SPED e não foi encontrado o 'Código de município fiscal'.");
				}
				else
				{
					// Entries of service documents for real products are stored as negative
					// values. Synthetic items got their sign above.
					if (intCodProd != CODIGO_PRODUTO_SEM_CADASTRO && isEntrada && isPrestacao(codModDoc))
						valor1400 = valor1400.multiply(BigDecimal.valueOf(-1));
					// Entries are grouped by item and municipality, for example item "X" in
					// municipality 123 has key "X-123". Only the first entry registers the
					// product, and later ones add to its value. cliMReg1400 must be set before
					// this method is called.
					cliMReg1400Bean reg1400 = cliMReg1400.get(strCodItem + "-" + fCodMunFis);
					if (reg1400 == null)
					{
						reg1400 = new cliMReg1400Bean();
						reg1400.setReg("1400");
						reg1400.setCodItem(strCodItem);
						reg1400.setCodMun(fCodMunFis.intValue());
						reg1400.setValor(valor1400);
						cliMReg1400.put(strCodItem + "-" + fCodMunFis, reg1400); // variavel de controle para gerar registros agrupados
						guardarProduto(intCodProd, strCodItem, strUnidInv, strDescrItem, intTipoItem);
					}
					else
						reg1400.setValor(reg1400.getValor().add(valor1400));
				}
			}
		}
	}

	private String getClassifICMS(BigDecimal nuNota) throws Exception
	{
		DynamicVO notaVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		return ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("CODEMP"), topVO, parcVO);
	}

	private boolean isPrestacao(String codModDoc)
	{
		return Arrays.asList("06", "07", "08", "8B", "09", "10", "11", "21", "22", "26", "27", "29", "57", "67").contains(codModDoc);
	}

	/**
	 * Writes fCodMunFis and fUfMunFis instead of returning them. A CT-e uses its start city. A
	 * zero execution city uses the note municipality. Any other city is looked up, and a missing
	 * city gives 0 and "".
	 */
	private void tratarCidadeExecServ(BigDecimal CodCidExecServ, BigDecimal CodMunFis, BigDecimal codPart, String uf, boolean ehCTe, BigDecimal nuNota) throws Exception
	{
		if (ehCTe)
		{
			DynamicVO cidIniPrestServicoCTeVO = null;
			// containsKey is used so a null start city is cached too, and notes without one are
			// not queried again.
			if (mapCidadeIniPrestServicoCTePorNota.containsKey(nuNota))
				cidIniPrestServicoCTeVO = mapCidadeIniPrestServicoCTePorNota.get(nuNota);
			else
			{
				cidIniPrestServicoCTeVO = ComercialUtils.getCidadeInicioCTe(nuNota, entityFacade);
				mapCidadeIniPrestServicoCTePorNota.put(nuNota, cidIniPrestServicoCTeVO);
			}
			if (cidIniPrestServicoCTeVO != null)
			{
				fCodMunFis = cidIniPrestServicoCTeVO.asBigDecimalOrZero("CODMUNFIS");
				fUfMunFis = cidIniPrestServicoCTeVO.asString("UnidadeFederativa.UF");
			}
			else
			{
				fCodMunFis = BigDecimal.ZERO;
				fUfMunFis = "";
			}
		}
		else if (CodCidExecServ.compareTo(BigDecimal.ZERO) == 0)
		{
			fCodMunFis = CodMunFis;
			// With no partner, fUfMunFis keeps its previous value, which gravaRegistro1400 resets
			// to "".
			if (codPart.compareTo(BigDecimal.ZERO) != 0)
				fUfMunFis = uf;
		}
		else
		{
			ResultSetDecorator rs_queTsiCid = null;
			try
			{
				rs_queTsiCid = abreTSICID(CodCidExecServ.toString());
				if (rs_queTsiCid.next())
				{
					fCodMunFis = rs_queTsiCid.getBigDecimal("CODMUNFIS");
					fUfMunFis = rs_queTsiCid.getString("UF");
				}
				else
				{
					fCodMunFis = BigDecimal.ZERO;
					fUfMunFis = "";
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(rs_queTsiCid);
			}
		}
	}

	private void tratarCamposC170(ResultSet rs_queRegC100, QueMRegC100Bean c100, QueMRegC170Bean c170) throws SQLException
	{
		// For this situation code with CFOP 5929 or 6929, the item's ICMS and ICMS ST fields are
		// zeroed.
		if ("08".equals(c100.getCodSit()) && Arrays.asList(5929, 6929).contains(rs_queRegC100.getInt("CODCFO")))
		{
			c170.setAliqIcms(BigDecimal.ZERO);
			c170.setVlBcIcms(BigDecimal.ZERO);
			c170.setVlIcms(BigDecimal.ZERO);
			c170.setVlBcIcmsSt(BigDecimal.ZERO);
			c170.setVlIcmsSt(BigDecimal.ZERO);
		}
	}

	private void calcularVolumeAlternativo(LivUEFDBean parametro, BigDecimal codProd, int decVlr, String tipMov, String controle, String codVolPro, String indEmit, String codModDoc, MutableDouble qtdNeg, MutableDouble vlrUnit, MutableDouble fatorConversao, StringBuilder codVol) throws Exception
	{
		String codProdCodVol;
		String codProdCodVolControle;
		boolean ehNFEEmisPropria;
		boolean usarUnidadePadrao;

		codProdCodVol = "";
		codProdCodVolControle = "";
		ehNFEEmisPropria = false;
		usarUnidadePadrao = false;
		// The factor starts at 1 so callers get 1 whenever no conversion is applied.
		fatorConversao.setValue(1.0);
		ehNFEEmisPropria = Arrays.asList("55", "65").contains(codModDoc) && IND_EMIT_PROPRIA.equals(indEmit);
		usarUnidadePadrao = fbooUsarUnidPadNFE && !fbooUsaCodVolPArc;

		if (fbooGerar0220 && (!ehNFEEmisPropria || !usarUnidadePadrao) && (ehNFEEmisPropria || parametro.isItemNotaUnidComerc()))
		{

			DynamicVO volumeAlternativoVO = volumeAlternativo(codProd, codVol.toString(), controle);

			// Only a factor above zero and different from 1 converts values. Otherwise codVol and
			// the values stay as they are.
			if (!codVol.toString().equals(codVolPro) && volumeAlternativoVO != null && volumeAlternativoVO.asBigDecimal("QUANTIDADE").compareTo(BigDecimal.ZERO) > 0 && volumeAlternativoVO.asBigDecimal("QUANTIDADE").compareTo(BigDecimal.ONE) != 0)
			{
				codProdCodVol = String.format("|%s|%s|", codProd, codVol);
				codProdCodVolControle = String.format("|%s|%s|%s|", codProd, codVol, controle);

				// The first controle to use a product and unit pair claims it. Other controles for
				// the same pair fall back to the default unit.
				if (flisUnidadesAlternativas.contains(codProdCodVol) && !flisUnidadesAlternativas.contains(codProdCodVolControle))
				{
					// unidade alternativa já usada com outro controle: volta para a unidade padrão do produto
					codVol.setLength(0);
					codVol.append(codVolPro);
				}
				else
				{
					if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")))
					{
						// With factor 12, a quantity of 2 becomes 24, a unit price of 120 becomes
						// 10, and the factor becomes 0.083333. The literal 06 is octal for 6.
						qtdNeg.setValue(qtdNeg.doubleValue() * volumeAlternativoVO.asDouble("QUANTIDADE"));
						vlrUnit.setValue(BigDecimalUtil.getRoundedDouble((vlrUnit.doubleValue() / volumeAlternativoVO.asDouble("QUANTIDADE")), fDecVlrVolAlt));
						fatorConversao.setValue(BigDecimalUtil.getRoundedDouble((1 / volumeAlternativoVO.asDouble("QUANTIDADE")), 06));
					}
					else
					{
						// With factor 12, a quantity of 24 becomes 2, a unit price of 10 becomes
						// 120, and the factor becomes 12, truncated to 6 decimals.
						qtdNeg.setValue(qtdNeg.doubleValue() / volumeAlternativoVO.asDouble("QUANTIDADE"));
						vlrUnit.setValue(BigDecimalUtil.getRoundedDouble((vlrUnit.doubleValue() * volumeAlternativoVO.asDouble("QUANTIDADE")), fDecVlrVolAlt));
						fatorConversao.setValue(BigDecimalUtil.truncate(volumeAlternativoVO.asDouble("QUANTIDADE"), 06));
					}

					// For these movement types the price is rounded again to the note's decimal
					// places, after the rounding to fDecVlrVolAlt.
					if (Arrays.asList("O", "C", "E").contains(tipMov))
						vlrUnit.setValue(BigDecimalUtil.getRoundedDouble(vlrUnit.doubleValue(), decVlr));

					if (!flisUnidadesAlternativas.contains(codProdCodVol))
					{
						flisUnidadesAlternativas.add(codProdCodVol);
						flisUnidadesAlternativas.add(codProdCodVolControle);
					}
				}
			}
		}
		else
		{
			// When the alternative unit does not apply, the product's default unit is always used.
			codVol.setLength(0);
			codVol.append(codVolPro);
		}
	}

	private DynamicVO volumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception
	{
		try
		{
			// The key is product, unit and controle. A FinderException means there is no
			// alternative unit and gives null.
			return (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("VolumeAlternativo", new Object[] {codProd, codVol, controle});
		}
		catch (FinderException e)
		{
			return null;
		}
	}
	
	
	
	/**
	 * Returns true only when a C173 was added to queMRegC173. It returns false when the note or
	 * product filters exclude the item. A missing date or price throws and stops generation.
	 */
	private boolean gravaRegistroC173(LivUEFDBean parametro, ResultSetDecorator rs_queRegC170, String Ind_Emit, ResultSet rs_queRegC100, QueMRegC170Bean c170 ) throws Exception {

		// These epoch defaults never reach the record: by the time C173 is filled, both dates were
		// read from the lot or the stock, or an exception was thrown.
		Timestamp datFab = new Timestamp(0);
		Timestamp datVal = new Timestamp(0);
		BigDecimal curPreco;
		boolean isTemDtFabTGFLOT = false;
		
		// Grava o registro C173 - medicamentos.
		// Somente para modelo 01, 55, 65 e com o registro C173 marcado.
		if (Arrays.asList(1,55,65).contains(rs_queRegC100.getInt("CODMODDOC")) 
				&& registroMarcado("C173",rs_queRegC100.getString("ENTSAI")) 
				// Não deve ser gerado para nota de emissão própria (modelos 55/65) a menos que o parâmetro seja TRUE.
				&& (! IND_EMIT_PROPRIA.equals(Ind_Emit) 
						|| !( Arrays.asList(55,65).contains(rs_queRegC100.getInt("CODMODDOC")))
						|| parametro.isGerarC170ParaNFEEmissaoPropria()
					)
				&& fintCODTABPMC!=0) {			
			
			DynamicVO queDadosProdVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", rs_queRegC170.getBigDecimal("CODPROD"));
			if ((queDadosProdVO.asInt("CODGENERO") == 30) 
					&& (Arrays.asList("3002","3003","3004").contains(StringUtils.substr(queDadosProdVO.asString("NCM"),1,4))
						|| "300660".equals(StringUtils.substr(queDadosProdVO.asString("NCM"),1,6)))) {
				queTGFLOT.setNamedParameter("CODPROD", rs_queRegC170.getBigDecimal("CODPROD"));
				queTGFLOT.setNamedParameter("CODEMP", rs_queRegC170.getBigDecimal("CODEMP"));
				// The lot is looked up by the origin location only when there is beneficiamento;
				// otherwise with location 0. The stock query always uses CODLOCALORIG.
				if (dmTsi.temBeneficiamento) {
					queTGFLOT.setNamedParameter("CODLOCAL", rs_queRegC170.getBigDecimal("CODLOCALORIG"));
				}
				else {
					queTGFLOT.setNamedParameter("CODLOCAL",0);
				}
				queTGFLOT.setNamedParameter("CONTROLE", rs_queRegC170.getString("CONTROLE"));		
				ResultSetDecorator rs_queTGFLOT = new ResultSetDecorator(queTGFLOT.executeQuery(), "queTGFLOT");
				try {
					// Only the first lot row is read; a row with a null DATA falls back to the
					// stock's DTFABRICACAO.
					if (rs_queTGFLOT.next() && rs_queTGFLOT.getTimestamp("DATA") != null) {
						isTemDtFabTGFLOT = true;
						datFab = rs_queTGFLOT.getTimestamp("DATA");
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queTGFLOT);
				}
								
				queTGFEST.setNamedParameter("CODEMP", rs_queRegC170.getInt("CODEMP"));
				queTGFEST.setNamedParameter("CODPROD", rs_queRegC170.getInt("CODPROD"));
				// The same CODLOCALORIG/CONTROLE that fill the record, so the dates belong to the
				// lot being written.
				queTGFEST.setNamedParameter("CODLOCAL", rs_queRegC170.getInt("CODLOCALORIG"));
				queTGFEST.setNamedParameter("CONTROLE", rs_queRegC170.getString("CONTROLE"));
				
				ResultSetDecorator rs_queTGFEST = new ResultSetDecorator(queTGFEST.executeQuery(), "queTGFEST");
				
				// A validade vem sempre do estoque; a fabricação só quando não veio do lote.
				try {
					if (rs_queTGFEST.next() && rs_queTGFEST.getTimestamp("DTVAL") != null) {
						datVal = rs_queTGFEST.getTimestamp("DTVAL");
						if (! isTemDtFabTGFLOT) {
							if (rs_queTGFEST.getTimestamp("DTFABRICACAO") != null) {
								datFab = rs_queTGFEST.getTimestamp("DTFABRICACAO");
							}
							else {
								throw new  Exception(String.format("Nota de número único: %d.\nEmpresa: %d Produto: %d Local: %d Controle: %s,\nData de fabricação do medicamento não foi encontrada.",rs_queRegC170.getInt("NUNOTA"),rs_queRegC170.getInt("CODEMP"),rs_queRegC170.getInt("CODPROD"),rs_queRegC170.getInt("CODLOCALORIG"),rs_queRegC170.getString("CONTROLE")));
							}
						}
					}
					else {
						throw new Exception(String.format("Nota de número único: %d \nEmpresa: %d Produto: %d Local: %d Controle: %s,\nData de validade do medicamento não foi encontrada.", rs_queRegC170.getInt("NUNOTA"), rs_queRegC170.getInt("CODEMP"), rs_queRegC170.getInt("CODPROD"), rs_queRegC170.getInt("CODLOCALORIG"), rs_queRegC170.getString("CONTROLE")));
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queTGFEST);
				}
			 				
				// Busca a tabela de preço máximo vigente na data de negociação.
				queTGFTAB.setNamedParameter("CODTAB", fintCODTABPMC);
				// Only the first table row matching the negotiation date is used; its NUTAB, not
				// CODTABPMC itself, is passed to the price lookup.
				queTGFTAB.setNamedParameter("DTVIGOR", rs_queRegC100.getTimestamp("DTNEG"));
				
				ResultSetDecorator rs_queTGFTAB = new ResultSetDecorator(queTGFTAB.executeQuery(), "queTGFTAB");
				try {
					if (rs_queTGFTAB.next()) {
						curPreco = dmEst.obtemPreco3(rs_queTGFTAB.getInt("NUTAB"),rs_queRegC170.getInt("CODPROD"),rs_queRegC170.getInt("CODLOCALORIG"),rs_queRegC100.getTimestamp("DTNEG"),rs_queRegC170.getString("CONTROLE"));
					}
					else {
						throw new Exception(String.format("Nota de número único: %d.\nParâmetro CODTABPMC: %d Data Negoc.: %s,\nTabela de preço não encontrada.",
								rs_queRegC170.getInt("NUNOTA"), fintCODTABPMC, StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "DD/MM/YYYY")));
					}
				} finally {
					 JdbcUtils.closeResultSet(rs_queTGFTAB);
				}
				
				// A zero maximum price aborts generation instead of writing a C173 with value 0.
				if (curPreco.compareTo(BigDecimal.ZERO)==0) {
					throw new Exception(String.format("Nota de número único: %d.\nParâmetro CODTABPMC: %d Produto: %d Local: %d Controle: %s,\nValor do preço máximo não foi encontrado.",
							rs_queRegC170.getInt("NUNOTA"), fintCODTABPMC, rs_queRegC170.getInt("CODPROD"), rs_queRegC170.getInt("CODLOCALORIG"), rs_queRegC170.getString("CONTROLE")));
				}
								
				// Adiciona o registro à lista de registros C173 (dentro de uma lista de registros filhos do registro C170).
				List<QueMRegC173Bean> mRegC173List;
				
				String key = String.valueOf(c170.getNunota())+"-"+String.valueOf(c170.getNumItem());
				if (queMRegC173.containsKey(key)) {
					mRegC173List = queMRegC173.get(key);
				}				
				// Se é a primeira, cria o container dessas linhas do MAP.
				else {
					mRegC173List = new ArrayList<QueMRegC173Bean>();
					queMRegC173.put(key,mRegC173List);
				}
			
				// Popula o registro C173
				QueMRegC173Bean c173 = new QueMRegC173Bean();
				c173.setReg("C173");
				c173.setLoteMed(rs_queRegC170.getString("CONTROLE"));
				c173.setQtdItem(rs_queRegC170.getBigDecimal("QTDNEG"));
				c173.setDtFab(StringUtils.formatTimestamp(datFab,"ddMMyyyy"));
				c173.setDtVal(StringUtils.formatTimestamp(datVal,"ddMMyyyy"));
				c173.setIndMed("0");
				// TpProd takes CODCPR only when it is a single digit from 0 to 9; any other value
				// becomes a single space.
				if (!StringUtils.isEmpty(Integer.valueOf(queDadosProdVO.asInt("CODCPR"))) && (queDadosProdVO.asInt("CODCPR")>=0) && (queDadosProdVO.asInt("CODCPR")<=9)) {
					c173.setTpProd(queDadosProdVO.asString("CODCPR"));
				}
				else {
					c173.setTpProd(" ");
				}
				c173.setVlTabMax(curPreco);
				c173.setChave(rs_queRegC170.getBigDecimal("NUNOTA"));
				c173.setNumItem(c170.getNumItem());
				c173.setNuNota(c170.getNunota());
				// The C170 note, item and sequence are copied so the C173 can be written under its
				// parent C170.
				c173.setSequencia(c170.getSequencia());
				
				mRegC173List.add(c173);
				return true;
			}
			return false;
		} 
		return false;
	}




	

	/**
	 * Builds the C170 item records for one document from its book summary lines
	 * (queRegResumoC170), matching each line to the document items by CFOP, CST and ICMS rate.
	 * Each record also feeds C190 and, if listed, C110, C172, C176 and C178. ContItem is shared
	 * with the caller, so item numbering continues across calls.
	 */
	private void gravaRegistroC170NovoMundo(LivUEFDBean parametro, MutableInt ContItem, ResultSet rs_queRegC100, QueMRegC100Bean c100, ResultSetDecorator rs_queTemObsMarcada, Map<String, QueMRegC110Bean> queMRegC110, List<QueMRegC112Bean> queMRegC112, Map<String, QueMRegC111Bean> queMRegC111, List<QueMRegC170Bean> queMRegC170) throws Exception {
		// The per-document totals are reset before the C170 check, so a document without C170
		// still leaves them at zero.
		fVlrTotalItens		= BigDecimal.ZERO;
		fVlrDescItens		= BigDecimal.ZERO;
		fVlrRepRedItens		= BigDecimal.ZERO;
		fTotalBC_ICMS_ST	= BigDecimal.ZERO;
		fTotalICMS_ST		= BigDecimal.ZERO;
		fVlrOutrasItens		= BigDecimal.ZERO;
		if (!registroMarcado("C170", rs_queRegC100.getString("ENTSAI")))
			return;

		queRegResumoC170.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
		ResultSetDecorator rs_queRegResumoC170 = null;
		try {
			rs_queRegResumoC170 = new ResultSetDecorator(queRegResumoC170.executeQuery(), "queRegResumoC170");
			// last() then getRow() counts the book lines, so this result set has to be scrollable.
			// A count of zero ends the method.
			rs_queRegResumoC170.last();
			int QdtLinhasResumo = rs_queRegResumoC170.getRow();
			if (QdtLinhasResumo <= 0)
				return;

			rs_queRegResumoC170.beforeFirst();
			while (rs_queRegResumoC170.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				BigDecimal curResBaseIcms	= rs_queRegResumoC170.getBigDecimal("BASEICMS");
				BigDecimal curResVlrIcms	= rs_queRegResumoC170.getBigDecimal("VLRICMS");
				BigDecimal curResBaseIcmsST	= rs_queRegResumoC170.getBigDecimal("BASERETENCAO");
				BigDecimal curResVlrIcmsST	= rs_queRegResumoC170.getBigDecimal("ICMSRETENCAO");
				BigDecimal curResBaseIPI	= rs_queRegResumoC170.getBigDecimal("BASEIPI");
				BigDecimal curResVlrIPI		= rs_queRegResumoC170.getBigDecimal("VLRIPI");

				int ContLinha = 0;
				ResultSetDecorator rs_queTotItensLocal = null;
				ResultSetDecorator rs_queRegC170NovoMundo = null;
				try {
					rs_queTotItensLocal = abrirQueTotItens(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), c100.getCodMod(), rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"));
					rs_queTotItensLocal.next();
					
					queRegC170NovoMundo.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
					queRegC170NovoMundo.setNamedParameter("ENTSAI", rs_queRegC100.getString("ENTSAI"));
					queRegC170NovoMundo.setNamedParameter("TEMKIT", rs_queTotItensLocal.getString("TEMKIT"));
					queRegC170NovoMundo.setNamedParameter("FSTEMBUT", rs_queTotItensLocal.getString("FSTEMBUT"));
					queRegC170NovoMundo.setNamedParameter("USOPROD", rs_queTotItensLocal.getString("USOPROD"));
					queRegC170NovoMundo.setNamedParameter("CODCFO", rs_queRegResumoC170.getBigDecimal("CODCFO"));
					queRegC170NovoMundo.setNamedParameter("CODTRIB", rs_queRegResumoC170.getBigDecimal("CODTRIB"));
					queRegC170NovoMundo.setNamedParameter("ALIQICMS", rs_queRegResumoC170.getBigDecimal("ALIQICMS"));
					rs_queRegC170NovoMundo = new ResultSetDecorator(queRegC170NovoMundo.executeQuery(), "queRegC170NovoMundo");

					// No item matches this book line's CFOP/CST/rate. The items are still used if
					// the document has a single book line or a single item (QTDE 1). Otherwise the
					// mismatch is logged and the book line is skipped; the finally block still
					// closes both result sets.
					if (!rs_queRegC170NovoMundo.next()) {
						boolean booAux = false;
						if (QdtLinhasResumo == 1)
							booAux = true;
						else {
							queLinhasITE.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
							ResultSetDecorator rs_queLinhasITE = new ResultSetDecorator(queLinhasITE.executeQuery(), "queLinhasITE");
							try {
								if (rs_queLinhasITE.next() && rs_queLinhasITE.getInt("QTDE") == 1)
									booAux = true;
							} finally {
								JdbcUtils.closeResultSet(rs_queLinhasITE);
							}
						}
						if (!booAux) {
							gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Linha encontrada na TGFLIV e não existe na TGFITE com a combinação CODCFO: " + rs_queRegResumoC170.getString("CODCFO") + "   CODTRIB: " + rs_queRegResumoC170.getString("CODTRIB") + "   ALIQICMS: " + rs_queRegResumoC170.getString("ALIQICMS"));
							continue;
						}
						
						JdbcUtils.closeResultSet(rs_queRegC170NovoMundo);

						// No item matches the book line: reopen the items without the CFOP/CST/rate filter
						queRegC170NovoMundo.setNamedParameter("CODCFO", null);
						queRegC170NovoMundo.setNamedParameter("CODTRIB", null);
						queRegC170NovoMundo.setNamedParameter("ALIQICMS", null);
						rs_queRegC170NovoMundo = new ResultSetDecorator(queRegC170NovoMundo.executeQuery(), "queRegC170NovoMundo");
					}

					// Origin "E" documents are itemized with discount apportioning and
					// reconciliation against the book line. Origin "A" is handled below unless the
					// convention is ci31_99.
					if ("E".equals(rs_queRegC100.getString("ORIGEM"))) {
						// The first pass sums each item's share of the header discount, unrounded,
						// in proportion to its VLRTOT over the document total. No shares are taken
						// when that total is zero.
						double VlrDescTotAux = 0;
						int QdtLinhasC170 = 0;
						rs_queRegC170NovoMundo.beforeFirst();
						while (rs_queRegC170NovoMundo.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							QdtLinhasC170++;
							if (rs_queTotItensLocal.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0)
								VlrDescTotAux += rs_queRegC100.getDouble("VLRDESCTOT") * (rs_queRegC170NovoMundo.getDouble("VLRTOT") / rs_queTotItensLocal.getDouble("VLRTOT"));
						}
						rs_queRegC170NovoMundo.beforeFirst();
						
						// The residue is the header discount minus that sum rounded to cents. When
						// the document total is zero, no shares were summed, so the residue is the
						// whole header discount.
						double VlrResiduoDesc = rs_queRegC100.getDouble("VLRDESCTOT") - BigDecimalUtil.getRoundedDouble(VlrDescTotAux, 2);
						while (rs_queRegC170NovoMundo.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							double VlrDescTot;
							if (rs_queTotItensLocal.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0)
								VlrDescTot = 0;
							else
								VlrDescTot = rs_queRegC100.getDouble("VLRDESCTOT") * (rs_queRegC170NovoMundo.getDouble("VLRTOT") / rs_queTotItensLocal.getDouble("VLRTOT"));
							
							// The residue is applied at most once, to the first item where it
							// keeps the discount positive. With a zero document total, the first
							// item therefore takes the entire header discount. If no item
							// qualifies, the residue is dropped.
							if (VlrResiduoDesc != 0 && (VlrDescTot + VlrResiduoDesc) > 0) {
								VlrDescTot += VlrResiduoDesc;
								VlrResiduoDesc = 0;
							}
							
							BigDecimal BaseSubs;
							// The ST base is reduced by this item's share of the gap between the
							// items' ST base total and the header's. Example: items total 200,
							// header 180, item 50 gives 50 - 20 × (50/200) = 45. This applies only
							// when the item's ST base and the header discount are both positive.
							if (rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) > 0 && rs_queRegC100.getBigDecimal("VLRDESCTOT").compareTo(BigDecimal.ZERO) > 0)
								BaseSubs = rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").subtract(rs_queTotItensLocal.getBigDecimal("BASESUBST").subtract(rs_queRegC100.getBigDecimal("BASESUBSTIT")).multiply((rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").divide(rs_queTotItensLocal.getBigDecimal("BASESUBST"), mathContext))));
							else
								BaseSubs = rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT");

							// When the book line has OUTRASICMS but no ICMS value, the base is
							// zero and the rate is taken from the book line, not the item.
							if (rs_queRegResumoC170.getBigDecimal("OUTRASICMS").compareTo(BigDecimal.ZERO) != 0 && rs_queRegResumoC170.getBigDecimal("VLRICMS").compareTo(BigDecimal.ZERO) == 0) {
								BaseICMS.setValue(0);
								AliqICMS.setValue(rs_queRegResumoC170.getBigDecimal("ALIQICMS").doubleValue());
							} else {
								BaseICMS.setValue(rs_queRegC170NovoMundo.getBigDecimal("BASEICMS").subtract(BigDecimal.valueOf(VlrDescTot)));
								// CST 30 and 60 always get zero base and zero rate, even after the
								// discount was subtracted.
								if (Arrays.asList(30, 60).contains(rs_queRegC170NovoMundo.getInt("CODTRIB"))) {
									AliqICMS.setValue(0);
									BaseICMS.setValue(0);
								} else
									AliqICMS.setValue(rs_queRegC170NovoMundo.getDouble("ALIQICMS"));
							}

							QueMRegC170Bean c170 = new QueMRegC170Bean();
							c170.setReg("C170");
							c170.setNunota(rs_queRegC170NovoMundo.getLong("NUNOTA"));
							c170.setSequencia(rs_queRegC170NovoMundo.getLong("SEQUENCIA"));
							c170.setUsoprod(rs_queRegC170NovoMundo.getString("USOPROD"));
							ContItem.increment();
							ContLinha++;
							// SEQUENCIAFISCAL wins when nonzero. ContItem is still incremented for
							// every item, so the fallback number counts all items emitted so far.
							c170.setNumItem(rs_queRegC170NovoMundo.getInt("SEQUENCIAFISCAL") != 0 ? rs_queRegC170NovoMundo.getLong("SEQUENCIAFISCAL") : ContItem.longValue());
							c170.setCodItem(getCodigoProduto(rs_queRegC170NovoMundo.getString("PRODUTONFE"), rs_queRegC170NovoMundo.getLong("CODPROD")));
							c170.setDescrCompl(StringUtils.trim(rs_queRegC170NovoMundo.getString("COMPLDESC")));
							c170.setQtd(rs_queRegC170NovoMundo.getBigDecimal("QTDNEG"));
							c170.setUnid(rs_queRegC170NovoMundo.getString("CODVOLPRO"));
							c170.setVlItem(rs_queRegC170NovoMundo.getBigDecimal("VLRTOT"));
							fVlrTotalItens =  fVlrTotalItens.add(c170.getVlItem());
							c170.setVlDesc(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));
							fVlrDescItens = fVlrDescItens.add(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));

							// "1" is used only when the item updates neither own stock
							// (ATUALESTOQUE 0) nor third-party stock (ATUALESTTERC "N").
							if (rs_queRegC170NovoMundo.getInt("ATUALESTOQUE") == 0 && "N".equals(rs_queRegC170NovoMundo.getString("ATUALESTTERC")))
								c170.setIndMov("1");
							else
								c170.setIndMov("0");

							c170.setCstIcms(getCodCST(c100.getIndOper(), c100.getIndEmit(), rs_queRegC170NovoMundo.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"), rs_queRegC170NovoMundo.getBigDecimal("CSOSN"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy"), parametro.getCodEmpresa()));
							c170.setCfopComp(rs_queRegResumoC170.getLong("CODCFO"));
							c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
							c170.setCodnat(rs_queRegC100.getLong("CODTIPOPER"));
							c170.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
							c170.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
							c170.setVlIcms(rs_queRegC170NovoMundo.getBigDecimal("VLRICMS"));
							
							// With a zero ICMS base, the ICMS value is cleared for every CFOP
							// except 1604.
							if (c170.getCfopComp() != 1604 && BaseICMS.doubleValue() == 0)
								c170.setVlIcms(BigDecimal.ZERO);
						
							// CST "000" with zero base and zero rate is reclassified as the
							// product origin followed by "30".
							if ("000".equals(c170.getCstIcms()) && c170.getVlBcIcms().compareTo(BigDecimal.ZERO) == 0 && c170.getAliqIcms().compareTo(BigDecimal.ZERO) == 0)
								c170.setCstIcms(dmTsi.getOrigemProduto(rs_queRegC170NovoMundo.getString("ORIGPROD"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy")) + "30");

							c170.setVlBcIcmsSt(BaseSubs);
							// The ST rate comes from the item's own ST base, not the adjusted
							// BaseSubs. Example: VLRSUBST 18 over BASESUBSTIT 100 gives 18. A zero
							// base gives a zero rate instead of a division by zero.
							if (rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) != 0)
								c170.setAliqSt(rs_queRegC170NovoMundo.getBigDecimal("VLRSUBST").divide(rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT"), mathContext).multiply(new BigDecimal(100)));
							else
								c170.setAliqSt(BigDecimal.ZERO);
							c170.setVlIcmsSt(rs_queRegC170NovoMundo.getBigDecimal("VLRSUBST"));
							
							// The guaranteed ST totals only count items whose CODOBSPADRAO equals
							// a positive fCodObsGarantido.
							if (fCodObsGarantido > 0 && rs_queRegC170NovoMundo.getBigDecimal("CODOBSPADRAO").compareTo(new BigDecimal(fCodObsGarantido)) == 0) {
								fTotalBC_ICMS_ST	= fTotalBC_ICMS_ST.add(c170.getVlBcIcmsSt());
								fTotalICMS_ST		= fTotalICMS_ST.add(c170.getVlIcmsSt());
							}

							if ("D".equals(rs_queReg0000.getString("SALDOLIVQUINZIPI")))
								c170.setInd_apur("1");
							else
								c170.setInd_apur("0");

							// CSTIPI -1 is written as an empty string. Other values are
							// zero-padded to two digits, e.g. 5 becomes "05".
							if (rs_queRegC170NovoMundo.getBigDecimal("CSTIPI").compareTo(new BigDecimal(-1)) == 0)
								c170.setCstIpi("");
							else
								c170.setCstIpi(StringUtils.stringZero(rs_queRegC170NovoMundo.getLong("CSTIPI"), 2));
							c170.setCodEnq("");

							// The book line decides: if its IPI base or IPI value is zero, the
							// item's own figure is not used.
							if (rs_queRegResumoC170.getBigDecimal("BASEIPI").compareTo(BigDecimal.ZERO) == 0)
								c170.setVlBcIpi(BigDecimal.ZERO);
							else
								c170.setVlBcIpi(rs_queRegC170NovoMundo.getBigDecimal("BASEIPI"));

							if (rs_queRegResumoC170.getBigDecimal("VLRIPI").compareTo(BigDecimal.ZERO) == 0)
								c170.setVlIpi(BigDecimal.ZERO);
							else
								c170.setVlIpi(rs_queRegC170NovoMundo.getBigDecimal("VLRIPI"));

							// The IPI rate is kept only when the IPI value is nonzero.
							if (c170.getVlIpi().compareTo(BigDecimal.ZERO) == 0)
								c170.setAliqIpi(BigDecimal.ZERO);
							else
								c170.setAliqIpi(rs_queRegC170NovoMundo.getBigDecimal("ALIQIPI"));

							getValoresPisCofins(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170NovoMundo.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), c170, false);
							// For PIS/COFINS CST "3" the base moves to the quantity field and the
							// value base becomes zero. When PIS/COFINS values are not generated,
							// both fields are flagged for empty-with-zero output.
							if (!"".equals(c170.getCstPis()) && c170.getCstPis().equals("3")) {
								c170.setQuant_bc_pis(getVlrPisCofins(parametro, c170.getVlBcPis()));
								c170.setVlBcPis(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANT_BC_PISEmptyWithZero(true);
									c170.setVLBCPISEmptyWithZero(true);
								}
							}
							if (!"".equals(c170.getCstCofins()) && c170.getCstCofins().equals("3")) {
								c170.setQuantBcCofins(c170.getVlBcCofins());
								c170.setVlBcCofins(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANTBCCOFINSEmptyWithZero(true);
									c170.setVLBCCOFINSEmptyWithZero(true);
								}
							}

							ContaContabil contaCtb = ContaContabil.getContaContabil(rs_queRegC170NovoMundo, jdbc);
							if (contaCtb.getCodCtaCtb() != null)
								guardarContaContabil(contaCtb.getCodCtaCtb());

							c170.setCodCta(contaCtb.getCtaCtb());

							c170.setChave(rs_queRegC170NovoMundo.getBigDecimal("NUNOTA"));
							c170.setCodprod(rs_queRegC170NovoMundo.getLong("CODPROD"));
							c170.setCodobspadrao(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
							c170.setObservacao(rs_queRegC170NovoMundo.getString("OBSERVACAO"));

							// These remainders start at the book line totals and each item's
							// figures are subtracted. A nonzero remainder is the gap between the
							// items and the book line.
							curResBaseIcms	= curResBaseIcms.subtract(c170.getVlBcIcms());
							curResVlrIcms	= curResVlrIcms.subtract(c170.getVlIcms());
							curResBaseIcmsST= curResBaseIcmsST.subtract(c170.getVlBcIcmsSt());
							curResVlrIcmsST	= curResVlrIcmsST.subtract(c170.getVlIcmsSt());
							curResBaseIPI	= curResBaseIPI.subtract(c170.getVlBcIpi());
							curResVlrIPI	= curResVlrIPI.subtract(c170.getVlIpi());
							// On the last item, small differences to the book are absorbed; larger ones are logged
							if (ContLinha == QdtLinhasC170) {
								String strAux = " CODCFO: " + rs_queRegResumoC170.getString("CODCFO") + "   CODTRIB: " + rs_queRegResumoC170.getString("CODTRIB") + "   ALIQICMS: " + rs_queRegResumoC170.getString("ALIQICMS");
								// Gaps under 0.50 in absolute value are added to the item where
								// the remainder is settled. Example: book base 100.00 with items
								// totalling 99.70 adds 0.30. A gap of 0.50 or more is logged
								// instead, and the logged ITENS figure (book minus remainder) is
								// the items' sum.
								if (curResBaseIcms.compareTo(BigDecimal.ZERO) != 0)
									if (curResBaseIcms.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlBcIcms(c170.getVlBcIcms().add(curResBaseIcms));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença na Base de ICMS, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("BASEICMS").subtract(curResBaseIcms)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("BASEICMS")) + strAux);

								if (curResVlrIcms.compareTo(BigDecimal.ZERO) != 0)
									if (curResVlrIcms.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlIcms(c170.getVlIcms().add(curResVlrIcms));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença no Valor de ICMS, ITENS: "	+ StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("VLRICMS").subtract(curResVlrIcms)) + " LIVRO: " +PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("VLRICMS")) + strAux);

								if (curResBaseIcmsST.compareTo(BigDecimal.ZERO) != 0)
									if (curResBaseIcmsST.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlBcIcmsSt(c170.getVlBcIcmsSt().add(curResBaseIcmsST));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença na Base ICMS ST, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("BASERETENCAO").subtract(curResBaseIcmsST)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("BASERETENCAO")) + strAux);

								if (curResVlrIcmsST.compareTo(BigDecimal.ZERO) != 0)
									if (curResVlrIcmsST.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlIcmsSt(c170.getVlIcmsSt().add(curResVlrIcmsST));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença no Valor ICMS ST, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("ICMSRETENCAO").subtract(curResVlrIcmsST)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("ICMSRETENCAO")) + strAux);

								if (curResBaseIPI.compareTo(BigDecimal.ZERO) != 0)
									if (curResBaseIPI.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlBcIpi(c170.getVlBcIpi().add(curResBaseIPI));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença na Base IPI, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("BASEIPI").subtract(curResBaseIPI)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("BASEIPI")) + strAux);

								if (curResVlrIPI.compareTo(BigDecimal.ZERO) != 0)
									if (curResVlrIPI.abs().compareTo(BigDecimal.valueOf(0.50)) < 0)
										c170.setVlIpi(c170.getVlIpi().add(curResVlrIPI));
									else
										gravarErro(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Diferença no Valor IPI, ITENS: " + StringUtils.formatNumeric("0.00", rs_queRegResumoC170.getBigDecimal("VLRIPI").subtract(curResVlrIPI)) + " LIVRO: " + PersistenceHelper.formatBigDecimal(rs_queRegResumoC170.getBigDecimal("VLRIPI")) + strAux);
							}

							
							// Own-issued documents (IND_EMIT "0") of models 55 and 65 get no C170,
							// C110, C172, C176 or C178 records. Their items still reach C190
							// below.
							if (registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))
									&& !(IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()))) {
								queMRegC170.add(c170);

								guardarProduto(rs_queRegC170NovoMundo.getLong("CODPROD"), c170.getCodItem(), "", "", 0);
								guardarUnidade(c170.getUnid(), "N");
								guardarTOP(rs_queRegC100.getBigDecimal("CODTIPOPER"));

								gravaRegistroC110(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"), rs_queRegC170NovoMundo.getString("OBSERVACAO"), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112, queMRegC111, parametro);
								if("S".equals(rs_queRegC170NovoMundo.getString("USOPROD"))) {
									gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170NovoMundo);
								}
								gravaRegistroC176(parametro, rs_queRegC170NovoMundo, c170.getCfopComp(), rs_queRegC100, c170, c100.getIndEmit());
								gravaRegistroC178(c170, rs_queRegC170NovoMundo, rs_queRegC100);							
							}
							// C190 receives item value plus IPI. Reduction is looked up with a
							// flag that is set when that sum differs from the ICMS base.
							gravaRegistroC190(parametro, rs_queRegC100, c170, c170.getVlItem().add(c170.getVlIpi()), getReducaoBase(rs_queRegC170NovoMundo.getBigDecimal("NUNOTA"), rs_queRegC170NovoMundo.getBigDecimal("SEQUENCIA"), 1, rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"),(c170.getVlItem().add(c170.getVlIpi())).compareTo(c170.getVlBcIcms()) != 0), rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
						}
					} else if (ConvenioICMSEnum.ci31_99.equals(convenioICMS) == false && "A".equals(rs_queRegC100.getString("ORIGEM"))) {
						// CFOP 1604 and 2604 items are skipped here unless the convention is
						// ci69_02.
						if (Arrays.asList(1604, 2604).contains(rs_queRegC170NovoMundo.getInt("CODCFO")) == false || ConvenioICMSEnum.ci69_02.equals(convenioICMS)) {
							try {
								AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC100.getBigDecimal("VLRICMS").divide(rs_queRegC100.getBigDecimal("BASEICMS"), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2).doubleValue());
							} catch (Exception e) {
								AliqICMS.setValue(0);
							}

							int CodCFO = rs_queRegC170NovoMundo.getInt("CODCFO");
							
							// When an item carries CFOP 0, it is derived from the item's tax
							// classification, movement type and the document's CFOP.
							if (CodCFO == 0)
								CodCFO = dmTsi.CFO(rs_queRegC170NovoMundo.getString("TIPSUBST"), rs_queRegC170NovoMundo.getString("CLASSIFICMS"), rs_queRegC170NovoMundo.getString("USOPROD"), rs_queRegC100.getString("TIPMOV"), rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT"), rs_queRegC170NovoMundo.getBigDecimal("BASEICMS"), rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"), dmTsi.CFONota(rs_queRegC100.getBigDecimal("NUNOTA")), dmTsi.getGrupoICMS(rs_queRegC170NovoMundo.getBigDecimal("CODGRUPOPROD")));
							
							QueMRegC170Bean c170 = new QueMRegC170Bean();
							c170.setReg("C170");
							c170.setNunota(rs_queRegC170NovoMundo.getLong("NUNOTA"));
							c170.setSequencia(rs_queRegC170NovoMundo.getLong("SEQUENCIA"));
							c170.setUsoprod(rs_queRegC170NovoMundo.getString("USOPROD"));
							// Origin "A" items are always numbered 1, with an empty complementary
							// description, a zero ST rate and no reconciliation against the book
							// line.
							c170.setNumItem(1);
							c170.setCodItem(getCodigoProduto(rs_queRegC170NovoMundo.getString("PRODUTONFE"), rs_queRegC170NovoMundo.getLong("CODPROD")));
							guardarProduto(rs_queRegC170NovoMundo.getLong("CODPROD"), c170.getCodItem(), "", "", 0);
							c170.setDescrCompl("");
							c170.setQtd(rs_queRegC170NovoMundo.getBigDecimal("QTDNEG"));
							c170.setUnidIte(rs_queRegC170NovoMundo.getString("CODVOLPRO"));
							c170.setUnid(rs_queRegC170NovoMundo.getString("CODVOLPRO"));
							guardarUnidade(c170.getUnid(), "N");
							c170.setVlItem(rs_queRegC170NovoMundo.getBigDecimal("VLRTOT"));
							fVlrTotalItens = fVlrTotalItens.add(c170.getVlItem());
							c170.setVlDesc(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));
							fVlrDescItens = fVlrDescItens.add(rs_queRegC170NovoMundo.getBigDecimal("VLRDESC"));
							
							if (rs_queRegC170NovoMundo.getInt("ATUALESTOQUE") == 0 && "N".equals(rs_queRegC170NovoMundo.getString("ATUALESTTERC")))
								c170.setIndMov("1");
							else
								c170.setIndMov("0");
							
							c170.setCstIcms(getCodCST(c100.getIndOper(), c100.getIndEmit(), rs_queRegC170NovoMundo.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170NovoMundo.getBigDecimal("CODTRIB"), rs_queRegC170NovoMundo.getBigDecimal("CSOSN"), StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTNEG"), "ddMMyyyy"), parametro.getCodEmpresa()));
							c170.setCfopComp(CodCFO);
							c170.setCfop(StringUtils.stringZero(String.valueOf(c170.getCfopComp()), 4));
							c170.setCodnat(rs_queRegC100.getLong("CODTIPOPER"));
							c170.setVlBcIcms(rs_queRegC170NovoMundo.getBigDecimal("BASEICMS"));
							c170.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
							c170.setVlIcms(rs_queRegC170NovoMundo.getBigDecimal("VLRICMS"));
							c170.setVlBcIcmsSt(rs_queRegC170NovoMundo.getBigDecimal("BASESUBSTIT"));
							c170.setAliqSt(BigDecimal.ZERO);
							c170.setVlIcmsSt(rs_queRegC170NovoMundo.getBigDecimal("VLRSUBST"));
							
							c170.setInd_apur("");
							if (rs_queRegC170NovoMundo.getInt("CSTIPI") == -1)
								c170.setCstIpi("");
							else
								c170.setCstIpi(StringUtils.stringZero(rs_queRegC170NovoMundo.getLong("CSTIPI"), 2));
							c170.setCodEnq("");
							c170.setVlBcIpi(rs_queRegC170NovoMundo.getBigDecimal("BASEIPI"));
							c170.setAliqIpi(rs_queRegC170NovoMundo.getBigDecimal("ALIQIPI"));
							c170.setVlIpi(rs_queRegC170NovoMundo.getBigDecimal("VLRIPI"));
							getValoresPisCofins(parametro, rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170NovoMundo.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), c170, false);
							if (!"".equals(c170.getCstPis()) && c170.getCstPis().equals("3")) {
								c170.setQuant_bc_pis(c170.getVlBcPis());
								c170.setVlBcPis(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANT_BC_PISEmptyWithZero(true);
									c170.setVLBCPISEmptyWithZero(true);
								}
							}
							if (!"".equals(c170.getCstCofins()) && c170.getCstCofins().equals("3")) {
								c170.setQuantBcCofins(c170.getVlBcCofins());
								c170.setVlBcCofins(BigDecimal.ZERO);
								if(!parametro.isGerarValoresPISCOFINSEFD()) {
									c170.setQUANTBCCOFINSEmptyWithZero(true);
									c170.setVLBCCOFINSEmptyWithZero(true);
								}
							}
							
							ContaContabil contaCtb = ContaContabil.getContaContabil(rs_queRegC170NovoMundo, jdbc);
							if (contaCtb.getCodCtaCtb() != null)
								guardarContaContabil(contaCtb.getCodCtaCtb());

							c170.setCodCta(contaCtb.getCtaCtb());

							c170.setChave(rs_queRegC170NovoMundo.getBigDecimal("NUNOTA"));
							c170.setCodprod(rs_queRegC170NovoMundo.getLong("CODPROD"));
							c170.setCodobspadrao(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
							c170.setObservacao(rs_queRegC170NovoMundo.getString("OBSERVACAO"));
							
							if (registroMarcado("C170", rs_queRegC100.getString("ENTSAI"))
									&& !(IND_EMIT_PROPRIA.equals(c100.getIndEmit()) && Arrays.asList("55", "65").contains(c100.getCodMod()))) {
								queMRegC170.add(c170);
								
								gravaRegistroC110(rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"), rs_queRegC170NovoMundo.getString("OBSERVACAO"), BigDecimal.ZERO, rs_queRegC100, c100, rs_queTemObsMarcada, queMRegC110, queMRegC112, queMRegC111, parametro);
								if("S".equals(rs_queRegC170NovoMundo.getString("USOPROD"))) {
									gravaRegistroC172(c170, rs_queRegC100, rs_queRegC170NovoMundo);
								}
								gravaRegistroC176(parametro, rs_queRegC170NovoMundo, c170.getCfopComp(), rs_queRegC100, c170, c100.getIndEmit());
								gravaRegistroC178(c170, rs_queRegC170NovoMundo, rs_queRegC100);
							
							}
							// Origin "A" always passes zero as the base reduction.
							gravaRegistroC190(parametro, rs_queRegC100, c170, c170.getVlItem().add(c170.getVlIpi()), BigDecimal.ZERO, rs_queRegC170NovoMundo.getLong("CODOBSPADRAO"));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queRegC170NovoMundo);
					JdbcUtils.closeResultSet(rs_queTotItensLocal);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegResumoC170);
		}
	}

    // Outros Registros =============================

    // Dados dos registros C190 =========================================

    // Outros dados ===================================================

    // Processamento do arquivo =======================================

    // Cria o registro C172 com os dados do ISSQN
    private void gravaRegistroC172(QueMRegC170Bean c170, ResultSet rs_queRegC100, ResultSetDecorator rs_query)
            throws Exception {

        // C172 is built only for non-entry documents of model 1, and only when the register is
        // marked.
        if (!"E".equals(rs_queRegC100.getString("ENTSAI"))
                && rs_queRegC100.getInt("CODMODDOC") == 1
                && registroMarcado("C172", rs_queRegC100.getString("ENTSAI"))) {

            QueMRegC130Bean c130 = null;
            // acumular ISSQN para cada nota no REGISTRO C130
            if (queMRegC130.isEmpty() && registroMarcado("C130", rs_queRegC100.getString("ENTSAI"))) {
                c130 = new QueMRegC130Bean();
            }

            ResultSetDecorator rs_queTGFLIS = null;
            try {

                queTGFLIS.setNamedParameter("NUNOTA", rs_query.getBigDecimal("NUNOTA"));
                queTGFLIS.setNamedParameter("SEQUENCIA", rs_query.getBigDecimal("SEQUENCIA"));

                rs_queTGFLIS = new ResultSetDecorator(queTGFLIS.executeQuery(), "queTGFLIS");

                List<QueMRegC172Bean> mRegC172List = new ArrayList<>();

                while (rs_queTGFLIS.next()) {

                    // The cancellation check runs once per row, so a long item list can be
                    // interrupted here.
                    BackgroundProcess.getInstance().isCanceledProcess();

                    QueMRegC172Bean c172 = new QueMRegC172Bean();
                    c172.setReg("C172");
                    c172.setVlBcIssqn(rs_queTGFLIS.getBigDecimal("BASEISS"));
                    c172.setVlIssqn(rs_queTGFLIS.getBigDecimal("VLRISS"));
                    c172.setAliqIssqn(rs_queTGFLIS.getBigDecimal("ALIQISS"));

                    c172.setChave(rs_query.getBigDecimal("NUNOTA"));
                    c172.setNumItem(c170.getNumItem());
                    c172.setNunota(c170.getNunota());
                    c172.setSequencia(c170.getSequencia());

                    mRegC172List.add(c172);

                    if (c130 != null) {
                        // A zero ISSQN moves the whole base into the non-taxed service value; a
                        // non-zero ISSQN adds the base and the tax to the ISSQN totals instead.
                        // The two totals never both receive the same row.
                        if (c172.getVlIssqn().compareTo(BigDecimal.ZERO) == 0) {
                            // Sem valor de ISSQN
                            c130.setVlServNt(c130.getVlServNt().add(rs_queTGFLIS.getBigDecimal("BASEISS")));
                        } else {
                            // Com valor de ISSQN
                            c130.setVlBcIssqn(c130.getVlBcIssqn().add(rs_queTGFLIS.getBigDecimal("BASEISS")));
                            c130.setVlIssqn(c130.getVlIssqn().add(c172.getVlIssqn()));
                        }

                        // The IRRF base follows the note's VLRIRF and not this row's ISSQN. Every
                        // row's ISS base is added whenever the note has any withheld IRRF.
                        if (rs_queRegC100.getBigDecimal("VLRIRF").compareTo(BigDecimal.ZERO) > 0) {
                            c130.setVlBcIrrf(c130.getVlBcIrrf().add(rs_queTGFLIS.getBigDecimal("BASEISS")));
                        }
                    }

                }

                // The key is "NUNOTA:SEQUENCIA", for example "1234:5". A second call for the same
                // item replaces the earlier list. An item with no TGFLIS rows still gets an empty
                // list.
                queMRegC172.put(String.valueOf(c170.getNunota()) + ':' + c170.getSequencia(), mRegC172List);
            } finally {
                JdbcUtils.closeResultSet(rs_queTGFLIS);
            }
        }
    }

    // Cria o registro do ICMS ST
    private boolean gravaRegistroC176(LivUEFDBean parametro, ResultSetDecorator rs_queRegC170, long codCFO,
                                      ResultSet rs_queRegC100, QueMRegC170Bean c170, String indEmit) throws Exception {
        boolean gravou = false;

        // The company's state from register 0000 decides which C176 routine runs. Only "MG" takes
        // the special one.
        if ("MG".equals(rs_queReg0000.getString("UF"))) {
            gravou = gravaRegistroC176MG(parametro, rs_queRegC170, codCFO, rs_queRegC100, c170, indEmit);
        } else {
            gravou = gravaRegistroC176OutrasUFs(parametro, rs_queRegC170, codCFO, rs_queRegC100, c170, indEmit);
        }

        // When either option is set, the method reports success even though the state-specific
        // routine wrote nothing.
        if (!gravou && (parametro.isUseJBSoft() || parametro.isGerarC170ParaNFEEmissaoPropria())) {
            gravou = true;
        }
        return gravou;
    }

    // Cria o registro C178 com os dados do IPI Por Unidade
    private void gravaRegistroC178(QueMRegC170Bean c170, ResultSetDecorator rs_queRegC170, ResultSet rs_queRegC100)
            throws Exception {

        if (!"E".equals(rs_queRegC100.getString("ENTSAI"))
                && registroMarcado("C178", rs_queRegC100.getString("ENTSAI"))) {
            List<QueMRegC178Bean> mRegC178List = new ArrayList<>();
            // booEMPEFDNOVOMUNDO chooses which IPI column decides whether C178 is written.
            BigDecimal vlrIPI = booEMPEFDNOVOMUNDO ? rs_queRegC170.getBigDecimal("VLRIPI") : rs_queRegC170.getBigDecimal("VLRIPI_LIV");
            // C178 is written only when both IPI and the per-unit amount are non-zero.
            if (vlrIPI.compareTo(BigDecimal.ZERO) != 0
                    && rs_queRegC170.getBigDecimal("VLRPAUTA").compareTo(BigDecimal.ZERO) != 0) {

                QueMRegC178Bean c178 = new QueMRegC178Bean();
                c178.setReg("C178");
                c178.setClEnq("");
                c178.setVlUnid(rs_queRegC170.getBigDecimal("VLRPAUTA"));
                // The standard quantity is kept as text with 3 decimals.
                c178.setQuantPad(PersistenceHelper.formatBigDecimal(rs_queRegC170.getBigDecimal("QTDNEG"), 3));
                c178.setCodProd(rs_queRegC170.getLong("CODPROD"));
                c178.setSequencia(rs_queRegC170.getLong("SEQUENCIA"));

                mRegC178List.add(c178);

                // The key is the item number alone. Later calls with the same item number append
                // to the same list instead of replacing it.
                String key = String.valueOf(c170.getNumItem());

                if (queMRegC178.containsKey(key)) {
                    List<QueMRegC178Bean> mRegC178Orig = queMRegC178.get(key);
                    mRegC178Orig.addAll(mRegC178List);
                } else {
                    queMRegC178.put(key, mRegC178List);
                }
            }

        }
    }

    // Gravação da detalhe C190 - Registro analítico do movimento
    private void gravaRegistroC190(LivUEFDBean parametro, ResultSet rs_queRegC100, QueMRegC170Bean mRegC170,
                                   BigDecimal VlrOpr, BigDecimal VlrRedBase, long CodObs) throws Exception {
        /*C190|CódigoSituaçãoTributária|CFOP|AlíquotaICMS|ValorOperação|BaseCálculoICMS|ValorICMS|
                BaseCálculoICMSRetido|ValorICMSRetido|ReduçãoBaseICMS|ValorIPI|Código da Observação*/
        if (!registroMarcado("C190", rs_queRegC100.getString("ENTSAI"))) {
            return;
        }

        String strUF;
        // The partner state is the origin for entries ("E") and the destination for everything
        // else.
        if ("E".equals(rs_queRegC100.getString("ENTSAI"))) {
            strUF = rs_queRegC100.getString("UFORIGEM");
        } else {
            strUF = rs_queRegC100.getString("UFDESTINO");
        }

        // Entries are grouped by CST, CFOP and rate joined into one key. Items with equal values
        // add into one C190 line.
        if (cliMRegC190.containsKey(mRegC170.getCstIcms() + mRegC170.getCfop() + mRegC170.getAliqIcms())) {
            CliMRegC190Bean c190 = cliMRegC190.get(mRegC170.getCstIcms() + mRegC170.getCfop() + mRegC170.getAliqIcms());
            c190.setVlOpr(c190.getVlOpr().add(VlrOpr));
            c190.setVlBcIcms(c190.getVlBcIcms().add(mRegC170.getVlBcIcms()));
            c190.setVlIcms(c190.getVlIcms().add(mRegC170.getVlIcms()));

            if (booCredSTEnt || !"EX".equals(strUF)) {
                c190.setVlBcIcmsSt(c190.getVlBcIcmsSt().add(mRegC170.getVlBcIcmsSt()));
                c190.setVlIcmsSt(c190.getVlIcmsSt().add(mRegC170.getVlIcmsSt()));
            }

            c190.setVlRedBc(c190.getVlRedBc().add(VlrRedBase));
            c190.setVlIpi(c190.getVlIpi().add(mRegC170.getVlIpi()));
        } else {
            CliMRegC190Bean c190 = new CliMRegC190Bean();
            // The observation code column is shown only from file version 2 on.
            c190.setCodobsVisible(parametro.getVersaoArquivo() >= 2);
            c190.setReg("C190");
            c190.setCstIcms(mRegC170.getCstIcms());
            c190.setCfopComp(mRegC170.getCfopComp());
            c190.setCfop(mRegC170.getCfop());
            c190.setAliqIcms(mRegC170.getAliqIcms());
            c190.setVlOpr(VlrOpr);
            c190.setVlBcIcms(mRegC170.getVlBcIcms());
            c190.setVlIcms(mRegC170.getVlIcms());

            // ICMS ST is zeroed for a foreign ("EX") partner unless booCredSTEnt is set. Line 194
            // applies the same rule when adding to an existing entry.
            if (!booCredSTEnt && "EX".equals(strUF)) {
                c190.setVlBcIcmsSt(BigDecimal.ZERO);
                c190.setVlIcmsSt(BigDecimal.ZERO);
            } else {
                c190.setVlBcIcmsSt(mRegC170.getVlBcIcmsSt());
                c190.setVlIcmsSt(mRegC170.getVlIcmsSt());
            }

            c190.setVlRedBc(VlrRedBase);
            c190.setVlIpi(mRegC170.getVlIpi());

            cliMRegC190.put(mRegC170.getCstIcms() + mRegC170.getCfop() + mRegC170.getAliqIcms(), c190);
        }

        // This runs for every item that reaches here, whether it created a C190 entry or added to
        // one.
        guardarICMSST(strUF, rs_queRegC100.getTimestamp("DHMOV"), mRegC170.getCfopComp(), mRegC170.getVlIcmsSt());
    }

    // Identifica os valores de PIS e COFINS
    private void getValoresPisCofins(LivUEFDBean parametro, BigDecimal NUNota, BigDecimal Sequencia, String EntSai, String Tipmov, QueMRegC170Bean c170, Boolean formatFields)
            throws Exception {

        BigDecimal aliqPisPAux = BigDecimal.ZERO;
        BigDecimal aliqCofinsPAux = BigDecimal.ZERO;

        // Every PIS/COFINS field is reset first, so an item with no TGFDIN rows still gets zero or
        // empty values.
        c170.setCstPis("");
        c170.setVlPis(BigDecimal.ZERO);
        c170.setVlBcPis(BigDecimal.ZERO);
        c170.setAliqPisP(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqPisV(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqPisVal(BigDecimal.ZERO);

        c170.setCstCofins("");
        c170.setVlCofins(BigDecimal.ZERO);
        c170.setVlBcCofins(BigDecimal.ZERO);
        c170.setAliqCofinsP(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqCofinsV(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO, 4));
        c170.setAliqCofinsVal(BigDecimal.ZERO);

        // When PIS/COFINS values are not to be generated, rates become empty strings and numeric
        // fields are flagged to print empty instead of zero.
        if (!parametro.isGerarValoresPISCOFINSEFD()) {
            c170.setVLBCPISEmptyWithZero(true);
            c170.setQUANT_BC_PISEmptyWithZero(true);
            c170.setVLPISEmptyWithZero(true);
            c170.setVLBCCOFINSEmptyWithZero(true);
            c170.setQUANTBCCOFINSEmptyWithZero(true);
            c170.setVLCOFINSEmptyWithZero(true);
            c170.setALIQPISVALEmptyWithZero(true);
            c170.setALIQCOFINSVALValEmptyWithZero(true);
            c170.setAliqCofinsV("");
            c170.setAliqCofinsP("");
            c170.setAliqPisV("");
            c170.setAliqPisP("");
        }

        queTGFDIN.setNamedParameter("NUNOTA", NUNota);
        queTGFDIN.setNamedParameter("SEQUENCIA", Sequencia);

        ResultSetDecorator rs_queTGFDIN = new ResultSetDecorator(queTGFDIN.executeQuery());

        try {
            while (rs_queTGFDIN.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // Rows with CODIMP 6 fill the PIS fields and rows with CODIMP 7 fill the COFINS
                // fields. Other codes are ignored.
                if (rs_queTGFDIN.getInt("CODIMP") == 6) {
                    if (c170.getCstPis() != null) {
                        // The CST is padded to 2 digits with leading zeros. Each row overwrites
                        // it, so the last row's CST is kept.
                        c170.setCstPis(StringUtils.padl(rs_queTGFDIN.getString("CST"), 2, '0'));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setCstPis("");
                        }
                    }

                    if (c170.getVlPis() != null) {
                        // Tax value and base accumulate over all rows of the same tax. Each
                        // partial sum is passed through getVlrPisCofins.
                        c170.setVlPis(getVlrPisCofins(parametro, c170.getVlPis().add(rs_queTGFDIN.getBigDecimal("VALORIMPOSTO"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLPISEmptyWithZero(true);
                        }
                    }

                    if (c170.getVlBcPis() != null) {
                        c170.setVlBcPis(getVlrPisCofins(parametro, c170.getVlBcPis().add(rs_queTGFDIN.getBigDecimal("BASERED"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLBCPISEmptyWithZero(true);
                        }
                    }

                    // Per-unit rates ("V") keep the highest one seen. The numeric copy in
                    // AliqPisVal is what later rows compare against.
                    if ("V".equals(rs_queTGFDIN.getString("PERCVLR"))) {
                        if (
                                c170.getAliqPisV() != null &&
                                        rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(c170.getAliqPisVal()) > 0
                        ) {
                            c170.setAliqPisV(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));
                            c170.setAliqPisVal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqPisV("");
                            }
                        }
                    } else {
                        if (c170.getAliqPisP() != null && rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(aliqPisPAux) > 0) {
                            c170.setAliqPisP(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqPisP("");
                            }
                        }
                    }
                } else if (rs_queTGFDIN.getInt("CODIMP") == 7) {
                    if (c170.getCstCofins() != null) {
                        c170.setCstCofins(StringUtils.padl(rs_queTGFDIN.getString("CST"), 2, '0'));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setCstCofins("");
                        }
                    }

                    if (c170.getVlCofins() != null) {
                        c170.setVlCofins(getVlrPisCofins(parametro, c170.getVlCofins().add(rs_queTGFDIN.getBigDecimal("VALORIMPOSTO"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLCOFINSEmptyWithZero(true);
                        }
                    }


                    if (c170.getVlBcCofins() != null) {
                        c170.setVlBcCofins(getVlrPisCofins(parametro, c170.getVlBcCofins().add(rs_queTGFDIN.getBigDecimal("BASERED"))));

                        if (!parametro.isGerarValoresPISCOFINSEFD()) {
                            c170.setVLBCCOFINSEmptyWithZero(true);
                        }
                    }

                    if ("V".equals(rs_queTGFDIN.getString("PERCVLR"))) {
                        if (
                                c170.getAliqCofinsV() != null &&
                                        rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(c170.getAliqCofinsVal()) > 0
                        ) {
                            c170.setAliqCofinsV(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));
                            c170.setAliqCofinsVal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqCofinsV("");
                            }
                        }
                    } else {
                        if (c170.getAliqCofinsP() != null && rs_queTGFDIN.getBigDecimal("ALIQUOTA").compareTo(aliqCofinsPAux) > 0) {
                            c170.setAliqCofinsP(PersistenceHelper.formatBigDecimal(rs_queTGFDIN.getBigDecimal("ALIQUOTA"), 4));

                            if (!parametro.isGerarValoresPISCOFINSEFD()) {
                                c170.setAliqCofinsP("");
                            }
                        }
                    }
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTGFDIN);
        }
    }

    private void gravarErro(LivUEFDBean param, BigDecimal nuNota, BigDecimal sequencia, String origem, String registro, String mensagem)
            throws Exception {
        // The error file and its header are created only on the first error. Later errors are
        // appended to the same writer.
        if (!fbooCriouArqErro) {
            arqErro = rewrite(param.getFileError());

            writeln(arqErro, "EFD - Erros encontrados na geração do arquivo");
            writeln(arqErro, "=============================================");
            writeln(arqErro, "");

            fbooCriouArqErro = true;
        }

        StringBuilder strAux = new StringBuilder();

        // registro and origem must not be null, because they are trimmed. Blank values are left
        // out of the line.
        if (registro.trim().length() > 0) {
            strAux.append("REGISTRO: ");
            strAux.append(registro);
        }

        // BigDecimal.equals compares scale as well, so only a zero with scale 0 is left out. A
        // value like 0.00 is still printed.
        if (!BigDecimal.ZERO.equals(nuNota)) {
            strAux.append("    NUNOTA: ");
            strAux.append(nuNota.toString());
        }

        if (!BigDecimal.ZERO.equals(sequencia)) {
            strAux.append("    SEQUENCIA: ");
            strAux.append(sequencia.toString());
        }

        if (origem.trim().length() > 0) {
            strAux.append("    ORIGEM: ");
            strAux.append(origem);
        }

        // A line looks like "REGISTRO: C170    NUNOTA: 10    MENSAGEM: ...".
        strAux.append("    MENSAGEM: ");
        strAux.append(mensagem);

        writeln(arqErro, strAux.toString());
    }

    private void gravaRegistroC140(LivUEFDBean parametro, ResultSet rs_queRegC100, QueMRegC100Bean c100, List<QueMRegC140Bean> queMRegC140,
                                   List<QueMRegC141Bean> queMRegC141)
            throws Exception {

        int ind_tit = 0;
        MutableInt qtd_Parc = new MutableInt();
        StringBuilder desc_tit = new StringBuilder();
        MutableDouble vlr_tit = new MutableDouble();

        if (rs_queRegC100.getInt("CODMODDOC") != 1) {
            return;
        }

        //Não considera o subtipo de venda 1
        if ("1".equals(rs_queRegC100.getString("SUBTIPOVENDA"))) {
            return;
        }

        //Só gera se o registro C140 estiver marcado
        if (!registroMarcado("C140", rs_queRegC100.getString("ENTSAI"))) {
            return;
        }

        ResultSetDecorator dataSet = null;

        try {
            // Exits find their titles by NUNOTA. Entries are matched by partner, number, series
            // and negotiation date instead.
            if ("S".equalsIgnoreCase(rs_queRegC100.getString("ENTSAI"))) {
                queRegC140S.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                queRegC140S.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
                queRegC140S.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
                queRegC140S.setNamedParameter("TIPTITGNRESTRB", fintTIPTITGNRESTRB);

                dataSet = new ResultSetDecorator(queRegC140S.executeQuery(), "queRegC140S");
            } else {
                queRegC140.setNamedParameter("CODEMP", parametro.getCodEmpresa());
                queRegC140.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
                queRegC140.setNamedParameter("NUMNOTA", rs_queRegC100.getBigDecimal("NUMNOTA"));
                queRegC140.setNamedParameter("SERIENOTA", rs_queRegC100.getString("SERIENOTA"));
                queRegC140.setNamedParameter("DTNEG", rs_queRegC100.getTimestamp("DTNEG"));
                queRegC140.setNamedParameter("TIPTITGNRESTRB", fintTIPTITGNRESTRB);

                dataSet = new ResultSetDecorator(queRegC140.executeQuery(), "queRegC140");
            }

            if (dataSet.next()) {
                Set<String> lisDesc = new TreeSet<>();

                do {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    lisDesc.add(dataSet.getString("DESCRTIPTIT"));

                    ind_tit = dataSet.getInt("INDTIT");
                }
                while (dataSet.next());

                // More than one distinct description overrides the INDTIT read from the rows with
                // 99. With a single description, the INDTIT of the last row read is kept.
                if (lisDesc.size() > 1) {
                    ind_tit = 99;
                }

                if (lisDesc.size() >= 1) {
                    desc_tit.append(lisDesc.iterator().next());
                } else {
                    desc_tit.append("");
                }

                // With 99, the descriptions are joined in sorted order. For example {"BOLETO",
                // "DUPLICATA"} gives "BOLETO/DUPLICATA". The first one is skipped here because
                // line 475 already appended it.
                Iterator<String> iListDesc = lisDesc.iterator();
                if (ind_tit == 99) {
                    iListDesc.next();
                    while (iListDesc.hasNext()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        desc_tit.append('/' + iListDesc.next());
                    }
                }

                qtd_Parc.setValue(0);
                vlr_tit.setValue(0.0);

                // gravaRegistroC141 fills qtd_Parc and vlr_tit through the mutable holders. It
                // must run before the C140 bean is built, or the count and value stay at the zeros
                // set just above.
                gravaRegistroC141(parametro, qtd_Parc, vlr_tit, rs_queRegC100, queMRegC141);

                QueMRegC140Bean c140 = new QueMRegC140Bean();
                c140.setReg("C140");
                c140.setIndEmit(c100.getIndEmit());
                c140.setIndTit(StringUtils.stringZero(Integer.valueOf(ind_tit), 2));
                c140.setDescTit(desc_tit.toString().trim());
                // The note number is zero-padded to 9 digits, so 1234 becomes "000001234". The
                // title indicator is padded to 2 digits, so 1 becomes "01".
                c140.setNumTit(StringUtils.stringZero(Integer.valueOf(rs_queRegC100.getInt("NUMNOTA")), 9));
                c140.setQtdParc(qtd_Parc.intValue());
                // The title value is summed as a double by C141 and converted back here, so it
                // carries double rounding.
                c140.setVlTit(BigDecimal.valueOf(vlr_tit.doubleValue()));

                queMRegC140.add(c140);
            }
        } finally {
            JdbcUtils.closeResultSet(dataSet);
        }
    }

	private void gravaRegistroC141(LivUEFDBean parametro, MutableInt parcela, MutableDouble curTotal, ResultSet rs_queRegC100,
			List<QueMRegC141Bean> queMRegC141) throws Exception {
		ResultSetDecorator dataSet = null;

		// An unmarked C141 is treated as an error here, not a skip. The exception aborts the run,
		// unlike C120 and C115, which just return.
		if (!registroMarcado("C141", rs_queRegC100.getString("ENTSAI")))
			throw new Exception("Registro C140 marcado e C141 desmarcado.");

		// parcela and curTotal are outputs reset for every note. Numbering restarts at 1, and the
		// total sums VLRDESDOB as a double. Example: installments 100.00 and 50.50 leave parcela =
		// 2 and curTotal = 150.5.
		parcela.setValue(0);
		curTotal.setValue(0);
		try {
			// Exit notes find their installments by NUNOTA. Any other value looks them up by
			// number, series, negotiation date and partner.
			if ("S".equals(rs_queRegC100.getString("ENTSAI"))) {
				queRegC141S.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queRegC141S.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
				queRegC141S.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
				queRegC141S.setNamedParameter("TIPTITGNRESTRB", this.fintTIPTITGNRESTRB);
				dataSet = new ResultSetDecorator(queRegC141S.executeQuery(), "queRegC141S");
			} else {
				queRegC141.setNamedParameter("CODEMP", parametro.getCodEmpresa());
				queRegC141.setNamedParameter("NUMNOTA", rs_queRegC100.getBigDecimal("NUMNOTA"));
				queRegC141.setNamedParameter("SERIENOTA", rs_queRegC100.getString("SERIENOTA"));
				queRegC141.setNamedParameter("DTNEG", rs_queRegC100.getTimestamp("DTNEG"));
				queRegC141.setNamedParameter("CODPARC", rs_queRegC100.getBigDecimal("CODPARC"));
				queRegC141.setNamedParameter("TIPTITGNRESTRB", this.fintTIPTITGNRESTRB);
				dataSet = new ResultSetDecorator(queRegC141.executeQuery(), "queRegC141");
			}

			while (dataSet.next()) {

				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegC141Bean c141 = new QueMRegC141Bean();

				// Dados do Desdobramento...
				parcela.add(1);
				c141.setReg("C141");
				c141.setNumParc(parcela.intValue());
				c141.setVlParc(dataSet.getBigDecimal("VLRDESDOB"));
				c141.setDtVcto(StringUtils.formatTimestamp(dataSet.getTimestamp("DTVENC"), "ddMMyyyy"));

				queMRegC141.add(c141);
				curTotal.add(c141.getVlParc());

			}

		} finally {
			JdbcUtils.closeResultSet(dataSet);
		}

	}

	private void gravaRegistroC120(ResultSet rs_queRegC100, List<QueMRegC120Bean> queMRegC120, LivUEFDBean parametro)
			throws Exception {
		// C120 is only built for notes whose ENTSAI is not "S". An unmarked register is skipped
		// silently.
		if ("S".equals(rs_queRegC100.getString("ENTSAI")))
			return;
		if (!registroMarcado("C120", rs_queRegC100.getString("ENTSAI")))
			return;
		ResultSetDecorator rs_queRegC120 = null;
		queRegC120.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
		rs_queRegC120 = new ResultSetDecorator(queRegC120.executeQuery(), "queRegC120");
		try {
			while (rs_queRegC120.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegC120Bean c120 = new QueMRegC120Bean();
				c120.setReg("C120");
				c120.setDocimp(rs_queRegC120.getString("DOCIMP"));
				c120.setNumdi(rs_queRegC120.getString("NRODOCUMENTO"));
				c120.setVlrpisimp(getVlrPisCofins(parametro, rs_queRegC120.getBigDecimal("VLRPISIMP")));
				c120.setVlrcofinsimp(getVlrPisCofins(parametro, rs_queRegC120.getBigDecimal("VLRCOFINSIMP")));
				c120.setNumacdraw(rs_queRegC120.getString("NUMACDRAW"));
				// The key is parsed from the C100 NUNOTA text, which ties each C120 to its parent
				// note.
				c120.setChave(new BigDecimal(rs_queRegC100.getString("NUNOTA")));
				
				// The PIS/COFINS values are still computed above; when the parameter is off, only
				// the two bean flags are added.
				if(!parametro.isGerarValoresPISCOFINSEFD()) {
					c120.setVLRPISIMPEmptyWithZero(true);
					c120.setVLRCOFINSIMPEmptyWithZero(true);
				}
				queMRegC120.add(c120);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegC120);
		}
	}

	/**
	 * Returns early once the list holds any entry, so C115 is filled by at most one note until the
	 * caller empties the list. That one note can add several transporter lines plus one
	 * delivery-location line.
	 */
	private void gravaRegistroC115(ResultSet rs_queRegC100, QueMRegC100Bean c100, List<QueMRegC115Bean> queMRegC115,
			LivUEFDBean parametro) throws Exception {
		// NF-e de emissão própria não gera C115, a menos que o parâmetro peça o C110
		// para essas notas.
		if (((IND_EMIT_PROPRIA.equals(c100.getIndEmit()))
				&& (Arrays.asList(new Integer[] { 55, 65 }).contains(rs_queRegC100.getInt("CODMODDOC")))
				&& (parametro.isGerarC110ParaNFEEmissaoPropria() == false))
				// Notas de entrada não geram dados do transportador.
				|| ("E".equals(rs_queRegC100.getString("ENTSAI"))) || (!(registroMarcado("C115", rs_queRegC100.getString("ENTSAI"))))
				|| (!queMRegC115.isEmpty())) {
			return;
		}

		ResultSetDecorator rs_queTGFNCE = null;
		ResultSetDecorator rs_queDadosParceiro = null;
		try {
			queTGFNCE.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
			rs_queTGFNCE = new ResultSetDecorator(queTGFNCE.executeQuery(), "queTGFNCE");

			while (rs_queTGFNCE.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				String strCGC;
				String strINSCESTAD;
				String strCPF;
				int intCODMUNFIS;

				BigDecimal codParc = rs_queTGFNCE.getBigDecimal("CODPARC");
				// A zero CODPARC means the transport row carries its own document, IE and
				// municipality. Any other code reads them from the partner query instead.
				if (codParc.compareTo(BigDecimal.ZERO) == 0) {
					strCGC = StringUtils.trim(rs_queTGFNCE.getString("CGC_CPF"));
					strINSCESTAD = rs_queTGFNCE.getString("INSCESTAD");
					intCODMUNFIS = rs_queTGFNCE.getInt("CODMUNFIS");
				} else {
					queDadosParceiro.setNamedParameter("CODPARC", codParc);
					rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
					rs_queDadosParceiro.next();
					strCGC = StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF"));
					strINSCESTAD = StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"));
					intCODMUNFIS = rs_queDadosParceiro.getInt("CODMUNFIS");
				}

				// More than 11 characters is taken as a CNPJ and left-padded to 14; otherwise it
				// is a CPF padded to 11. Example: "123456789" becomes CPF "00123456789" with CNPJ
				// empty.
				if (strCGC.length() > 11) {
					strCGC = StringUtils.padl(strCGC, 14, '0');
					strCPF = "";
				} else {
					strCPF = StringUtils.padl(strCGC, 11, '0');
					strCGC = "";
				}

				QueMRegC115Bean c115 = new QueMRegC115Bean();
				c115.setReg("C115");
				c115.setInd_carga(getDeParaTipoTransp(rs_queTGFNCE.getInt("TIPOTRANSP")));
				// TIPO "C" fills the collection side; every other value fills the delivery side.
				// The unused side is always blanked.
				if ("C".equals(rs_queTGFNCE.getString("TIPO"))) {
					c115.setCnpj_col(strCGC);
					c115.setIe_col(strINSCESTAD);
					c115.setCpf_col(strCPF);
					c115.setCod_mun_col(String.valueOf(intCODMUNFIS));
					c115.setCnpj_entg("");
					c115.setIe_entg("");
					c115.setCpf_entg("");
					c115.setCod_mun_entg("");
				} else {
					c115.setCnpj_entg(strCGC);
					c115.setIe_entg(strINSCESTAD);
					c115.setCpf_entg(strCPF);
					c115.setCod_mun_entg(String.valueOf(intCODMUNFIS));
					c115.setCnpj_col("");
					c115.setIe_col("");
					c115.setCpf_col("");
					c115.setCod_mun_col("");
				}

				queMRegC115.add(c115);
			}

		} finally {
			JdbcUtils.closeResultSet(rs_queTGFNCE);
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}

		// Local de entrega da nota.
		ResultSetDecorator rs_queTGFCTT = null;
		try {
			queTGFCTT.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
			rs_queTGFCTT = new ResultSetDecorator(queTGFCTT.executeQuery(), "queTGFCTT");

			// Only the first delivery-location row is used. It adds a C115 with ind_carga "0" and
			// no state registration.
			if (rs_queTGFCTT.next()) {
				String cpfCnpj = StringUtils.trim(rs_queTGFCTT.getString("CPFCNPJ"));
				BigDecimal codMunicipio = rs_queTGFCTT.getBigDecimal("CODMUNFIS");

				String cpf;
				String cnpj;
				if (cpfCnpj.length() > 11) {
					cpf = "";
					cnpj = StringUtils.padl(cpfCnpj, 14, '0');
				} else {
					cpf = StringUtils.padl(cpfCnpj, 11, '0');
					cnpj = "";
				}

				QueMRegC115Bean c115 = new QueMRegC115Bean();
				c115.setReg("C115");

				c115.setInd_carga("0");

				// Parceiro de origem em branco; apenas o destino é informado.
				c115.setCnpj_col("");
				c115.setIe_col("");
				c115.setCpf_col("");
				c115.setCod_mun_col("");

				c115.setCnpj_entg(cnpj);
				c115.setIe_entg("");
				c115.setCpf_entg(cpf);
				c115.setCod_mun_entg(String.valueOf(codMunicipio));

				queMRegC115.add(c115);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFCTT);
		}

	}

	private void gravaRegistroC160(QueMRegC100Bean c100, ResultSet rs_queRegC100, List<QueMRegC160Bean> queMRegC160)
			throws Exception {

		// C160 is only for exit notes of models 1 or 4 with the register marked. Own-issue
		// NF-e/NFC-e (55/65) never produce it.
		if (((IND_EMIT_PROPRIA.equals(c100.getIndEmit()))
				&& (Arrays.asList(new Integer[] { 55, 65 }).contains(rs_queRegC100.getInt("CODMODDOC"))))
				|| ("E".equals(rs_queRegC100.getString("ENTSAI")))
				|| !(Arrays.asList(new Integer[] { 1, 4 }).contains(rs_queRegC100.getInt("CODMODDOC"))) || (!registroMarcado("C160", rs_queRegC100.getString("ENTSAI")))) {
			return;
		}

		// Origem no Financeiro não fornece os volumes nem o peso.
		if ("F".equals(rs_queRegC100.getString("ORIGEM"))) {
			throw new Exception("Registro C160, para Modelo Documento 1 ou 4, não pode ter origem no Financeiro, pois precisa dos volumes e do peso. Número Único do Financeiro: "
					+ rs_queRegC100.getString("NUNOTA"));
		}

		// Determina o Veículo da Nota.
		StringBuffer strPlaca = new StringBuffer(StringUtils.replaceString(rs_queRegC100.getString("PLACA"), "-", ""));
		String strANTT = rs_queRegC100.getString("ANTT");
		StringBuffer strUF = new StringBuffer();

		veiculoTransportador(rs_queRegC100.getBigDecimal("CODEMP"), rs_queRegC100.getBigDecimal("CODVEICULO"),
				rs_queRegC100.getBigDecimal("ORDEMCARGA"), rs_queRegC100.getBigDecimal("UFVEICULO"), strUF, strPlaca,
				strANTT);

		if (strPlaca.length() > 0) {

			QueMRegC160Bean c160 = new QueMRegC160Bean();
			c160.setReg("C160");

			// The carrier code is zero-padded to 9 digits, and the same code is passed to
			// guardarParceiro.
			c160.setCodPart(StringUtils.stringZero(rs_queRegC100.getBigDecimal("CODPARCTRANSP"), 9));
			guardarParceiro(rs_queRegC100.getBigDecimal("CODPARCTRANSP"), "C160");

			c160.setVeicId(strPlaca.toString());
			c160.setUfVeic(strUF.toString());

			c160.setQtdVol(rs_queRegC100.getInt("QTDVOL"));
			c160.setPesoBrt(rs_queRegC100.getBigDecimal("PESOBRUTO"));
			c160.setPesoLiq(rs_queRegC100.getBigDecimal("PESO"));

			queMRegC160.add(c160);
		}
	}

	/**
	 * Lookup order when the header has no plate: vehicle from the load order, falling back to the
	 * header vehicle. The plate, UF and ANTT then come from that vehicle. With a plate, the header
	 * UF code is used. The plate and UF are given back in the caller's buffers.
	 */
	private void veiculoTransportador(BigDecimal CodEmp, BigDecimal CodVeiculo, BigDecimal OrdemCarga,
			BigDecimal UFVeiculo, StringBuffer strUF, StringBuffer strPlaca, String strANTT) throws Exception {

		int intCodVeiculo = 0;
		int intUF = 0;
		strUF.setLength(0);

		StringUtils.trim(strPlaca.toString());

		// Sem placa no cabeçalho, busca o veículo pela Ordem de Carga e depois a placa
		// do veículo.
		if (strPlaca.length() == 0) {
			// Load order zero means there is no load-order lookup. A load order whose vehicle is 0
			// also falls back to CodVeiculo.
			if (OrdemCarga.compareTo(BigDecimal.ZERO) == 0) {
				intCodVeiculo = CodVeiculo.intValue();
			} else {
				DynamicVO queTGFORD = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[] { CodEmp, OrdemCarga });
				intCodVeiculo = queTGFORD.asInt("CODVEICULO");
			}

			if (intCodVeiculo == 0) {
				intCodVeiculo = CodVeiculo.intValue();
			}

			if (intCodVeiculo != 0) {
				DynamicVO queTGFVEI = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Veiculo", BigDecimal.valueOf(intCodVeiculo));
				if (queTGFVEI != null) {
					strPlaca.append(StringUtils.getNullAsEmpty(queTGFVEI.asString("PLACA")));
					intUF = queTGFVEI.asInt("UF");
					strANTT = queTGFVEI.asString("ANTT");
				}
			}

		} else {
			intUF = UFVeiculo.intValue();
		}

		// A UF code of 0 skips the state lookup.
		if (intUF != 0) {
			DynamicVO queTSIUFS = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", BigDecimal.valueOf(intUF));
			strUF.append(StringUtils.getNullAsEmpty(queTSIUFS.asString("UF")));
		}

	}

	/**
	 * Each of C113, C114 and C116 is filled only if its list was empty when this call began. A
	 * single call can add several entries for the same register (e.g. two origin NF-es give two
	 * C113), but once a list holds entries, later calls add none to it.
	 */
	private void gravaRegistroC113_C114_C116(QueMRegC100Bean c100, ResultSet rs_queRegC100,
			List<QueMRegC116Bean> queMRegC116, List<QueMRegC114Bean> queMRegC114, List<QueMRegC113Bean> queMRegC113,
			LivUEFDBean parametro) throws Exception {
		// Faço verificações com novas variáveis pois depois se alterar a situação não
		// conseguirá validar para os próximos registros
		boolean isC113EstavaVazio = queMRegC113.isEmpty();
		boolean isC114EstavaVazio = queMRegC114.isEmpty();
		boolean isC116EstavaVazio = queMRegC116.isEmpty();

		// NF-e de emissão própria gera apenas o C110, a menos que o parâmetro peça o
		// contrário.
		if (((IND_EMIT_PROPRIA.equals(c100.getIndEmit())))
				&& (Arrays.asList(new Integer[] { 55, 65 }).contains(rs_queRegC100.getInt("CODMODDOC")))
				&& (parametro.isGerarC110ParaNFEEmissaoPropria() == false)) {
			return;
		}

		// Monta documentos Fiscal de Origem do Cupom
		if ("S".equals(rs_queRegC100.getString("REFNFE"))) {
			queTGFVAROrig.setNamedParameter("NUNOTA", rs_queRegC100.getBigDecimal("NUNOTA"));
			ResultSetDecorator rs_queTGFVAROrig = new ResultSetDecorator(queTGFVAROrig.executeQuery(), "queTGFVAROrig");

			try {
				while (rs_queTGFVAROrig.next()) {

					BackgroundProcess.getInstance().isCanceledProcess();

					// Origin documents are split by type. Model code 59 goes to C116, coupons with
					// series "CF" and CUPOMFISCAL "S" go to C114, and everything else goes to
					// C113.
					if (rs_queTGFVAROrig.getBigDecimal("CODMODDOC").intValue() == 59) {
						// C116
						if ((isC116EstavaVazio) && (registroMarcado("C116", rs_queRegC100.getString("ENTSAI")))
								&& (rs_queTGFVAROrig.getInt("CODMAQ") != 0) && (!"".equals(rs_queTGFVAROrig
										.getString("NROSERIE")))) {
							QueMRegC116Bean c116 = new QueMRegC116Bean();
							c116.setReg("C116");
							c116.setCodMod(this.dmTsi.getCodModDocGov(rs_queTGFVAROrig.getBigDecimal("CODMODDOC")));
							c116.setNrSat(rs_queTGFVAROrig.getString("NROSERIE"));
							c116.setChvCfe(rs_queTGFVAROrig.getString("CHAVEELETRONICA"));
							c116.setNumCfe(Long.toString(rs_queTGFVAROrig.getLong("NUMNOTA")));
							c116.setDtDoc(StringUtils.formatTimestamp(rs_queTGFVAROrig.getTimestamp("DTNEG"), "ddMMyyyy"));

							queMRegC116.add(c116);
						}
					} else if (("CF".equals(rs_queTGFVAROrig.getString("SERIENOTA")))
							&& ("S".equals(rs_queTGFVAROrig.getString("CUPOMFISCAL")))) {
						// C114
						if ((isC114EstavaVazio) && (registroMarcado("C114", rs_queRegC100.getString("ENTSAI")))
								&& (rs_queTGFVAROrig.getInt("CODMAQ") != 0) && (!"".equals(
								rs_queTGFVAROrig.getString("NROSERIE")))) {
							QueMRegC114Bean c114 = new QueMRegC114Bean();
							c114.setReg("C114");
							c114.setCod_mod(this.dmTsi.getCodModDocGov(rs_queTGFVAROrig.getBigDecimal("CODMODDOC")));
							c114.setEcf_fab(rs_queTGFVAROrig.getString("NROSERIE"));
							c114.setEcf_cx(rs_queTGFVAROrig.getLong("NROCAIXA"));
							c114.setNum_doc(rs_queTGFVAROrig.getLong("NUMNOTA"));
							c114.setDt_doc(StringUtils.formatTimestamp(rs_queTGFVAROrig.getTimestamp("DTNEG"), "ddMMyyyy"));

							queMRegC114.add(c114);
						}
					} else {
						// C113
						if ((isC113EstavaVazio) && (registroMarcado("C113", rs_queRegC100.getString("ENTSAI")))) {

							// The mapped value (A→S) is used for ind_oper and ind_emit's first
							// argument, while the raw ATUALLIVFIS is still passed to getIndEmit.
							String strEntSai = rs_queTGFVAROrig.getString("ATUALLIVFIS");
							if ("A".equals(strEntSai)) {
								// Movimento Ambas é tratado como saída.
								strEntSai = "S";
							}

							QueMRegC113Bean c113 = new QueMRegC113Bean();
							c113.setReg("C113");
							c113.setInd_oper(this.dmTsi.getIndOper(strEntSai));
							c113.setInd_emit(this.dmTsi.getIndEmit(strEntSai, rs_queTGFVAROrig.getString("BASENUMERACAO"),
									rs_queTGFVAROrig.getString("TIPMOV"),
									rs_queTGFVAROrig.getString("ATUALLIVFIS"),
									"T".equals(rs_queTGFVAROrig.getString("NFE"))));
							c113.setCod_mod(this.dmTsi.getCodModDocGov(rs_queTGFVAROrig.getBigDecimal("CODMODDOC")));

							// The check uses the government model code returned by
							// getCodModDocGov, not the internal CODMODDOC.
							if ("65".equals(c113.getCod_mod())) {
								// NFC-e não leva parceiro.
								c113.setCod_part("");
								c113.setCodParc(0L);
							} else {
								c113.setCod_part(BasDTSIService.formatCodpart(rs_queTGFVAROrig
										.getBigDecimal("CODPARC")));
								c113.setCodParc(rs_queTGFVAROrig.getLong("CODPARC"));
							}

							c113.setSer(rs_queTGFVAROrig.getString("SERIENOTA"));
							c113.setSub("");
							c113.setNum_doc(rs_queTGFVAROrig.getLong("NUMNOTA"));
							c113.setDt_doc(StringUtils.formatTimestamp(rs_queTGFVAROrig.getTimestamp("DTNEG"), "ddMMyyyy"));

							// The CHV_DOCE field is shown only for file version 10 or later. The
							// key is still set on every C113, with null turned into an empty,
							// trimmed string.
							c113.setCHV_DOCEVisible(parametro.getVersaoArquivo() >= 10);
							
							c113.setChv_doce(StringUtils.getNullAsEmpty(rs_queTGFVAROrig.getString("CHAVEELETRONICA")).trim());
							queMRegC113.add(c113);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFVAROrig);
			}
		}

	}

  private void gravaRegistroC110( long CodObs, String ObsComplementar, BigDecimal NUNota,
    ResultSet rs_queRegC100, QueMRegC100Bean c100, ResultSetDecorator rs_queTemObsMarcada,
    Map<String, QueMRegC110Bean> queMRegC110,
    List<QueMRegC112Bean> queMRegC112,
    Map<String, QueMRegC111Bean> queMRegC111, LivUEFDBean parametro ) throws Exception
  {
    String strCompl = "";

    // C110 needs a marked observation and the C110 register enabled for the ENTSAI. It also needs
    // one of these: the note is not own issue (IND_EMIT "0"), the model is neither 55 nor 65, or
    // the parameter allows C110 for own-issued NF-e.
    if( rs_queTemObsMarcada.getInt( 1 ) != 0
      && ( !IND_EMIT_PROPRIA.equals( c100.getIndEmit() )
        || !Arrays.asList( 55, 65 ).contains( rs_queRegC100.getInt( "CODMODDOC" ) )
        || parametro.isGerarC110ParaNFEEmissaoPropria() )
      && registroMarcado( "C110", rs_queRegC100.getString( "ENTSAI" ) ) )
    {
      if( CodObs != 0)
      {
        String strCodObs = String.valueOf( CodObs );
        DynamicVO queDadosObs = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",BigDecimal.valueOf(CodObs));


        if( "I".equals( queDadosObs.asString( "GERAREFD")))
        {
          QueMRegC110Bean c110 = null;
          // One C110 per observation code across notes. guardarInf0450 runs only the first time a
          // code is seen.
          if( queMRegC110.containsKey( strCodObs ) )
          {
            c110 = queMRegC110.get( strCodObs );
          }
          else
          {

            guardarInf0450( CodObs );

            c110 = new QueMRegC110Bean();
            c110.setReg( "C110" );
            c110.setCod_inf( strCodObs );
          }

          if( "S".equals( queDadosObs.asString( "COMPLEMENTOEFD")))
          {
            // A NUNota of zero means no note header exists, so the caller's complementary text is
            // used instead.
            if( NUNota.compareTo( BigDecimal.ZERO) != 0 )
            {
                DynamicVO queCabObs = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",NUNota);
              strCompl = queCabObs.asString( "OBSERVACAO" );
            }
            else
              strCompl = ObsComplementar;
          }
          else
            strCompl = "";

          // A complement already contained in the accumulated text is not appended again. The
          // containment test uses the raw text before trimming and line-feed removal.
          if( StringUtils.isNotEmpty( strCompl ) && !c110.getTxt_compl().contains( strCompl ) )
          {
            strCompl = retirarLineFeed(strCompl.trim());

            if( "".equals( c110.getTxt_compl()) )
              c110.setTxt_compl( strCompl );
            else
              c110.setTxt_compl( c110.getTxt_compl() + " / " + strCompl );
          }

          // Stored under Cod_inf, which equals strCodObs, so an existing entry is replaced by its
          // updated self.
          queMRegC110.put( c110.getCod_inf(), c110 );
          
          // C111 and C112 are produced only for observations whose GERAREFD is "I".
          gravaRegistroC111( queDadosObs, rs_queRegC100, queMRegC111 );

          gravaRegistroC112( queDadosObs, rs_queRegC100, queMRegC112 );
        }
      }
    }
  }



  private void gravaRegistroC112(  DynamicVO queDadosObs, ResultSet rs_queRegC100, List<QueMRegC112Bean> queMRegC112 ) throws Exception
  {
    if( !registroMarcado( "C112", rs_queRegC100.getString( "ENTSAI" ) ) )
      return;

    if( "S".equals( queDadosObs.asString( "VINCDOCARREC") ) )
    {
      queRegC112.setNamedParameter("TIPTITGNREST",dmTsi.GetTSIParInteiro("TIPTITGNREST"));
      queRegC112.setNamedParameter("TIPTITDAE", fintTIPTITDAE );
      queRegC112.setNamedParameter("NUNOTA",rs_queRegC100.getBigDecimal("NUNOTA"));

      ResultSetDecorator rs_queRegC112 = new ResultSetDecorator( queRegC112.executeQuery(), "queRegC112" );
      try
      {
        while( rs_queRegC112.next() )
        {
          BackgroundProcess.getInstance().isCanceledProcess();
          
          // Rows without a positive title type produce no C112.
          if( rs_queRegC112.getInt( "CODTIPTIT") > 0 )
          {
            QueMRegC112Bean c112 = new QueMRegC112Bean();
            c112.setReg( "C112" );

            // The DAE title type maps to code "0"; every other type, including the GNRE-ST one,
            // maps to "1".
            if( rs_queRegC112.getInt( "CODTIPTIT") == fintTIPTITDAE )
              c112.setCod_da("0");
            else
              c112.setCod_da("1");

            c112.setUf( rs_queRegC112.getString( "UF") );

            // Document number 0 is written as an empty field.
            if( rs_queRegC112.getInt( "NUMNOTA") == 0)
              c112.setNum_da("");
            else
              c112.setNum_da( rs_queRegC112.getString( "NUMNOTA") );

            c112.setCod_aut( rs_queRegC112.getString( "HISTORICO").trim() );
            c112.setVl_da( rs_queRegC112.getBigDecimal( "VLRBAIXA") );

            c112.setDt_vcto(StringUtils.formatTimestamp(rs_queRegC112.getTimestamp( "DTVENC"), "ddMMyyyy" ) );
            c112.setDt_pgto( StringUtils.formatTimestamp(rs_queRegC112.getTimestamp( "DHBAIXA"), "ddMMyyyy" ) );
            queMRegC112.add( c112 );
          }
        }
          
      }
      finally
      {
        JdbcUtils.closeResultSet(rs_queRegC112);
      }
      
      
    }

  }

  private void gravaRegistroC111(  DynamicVO queDadosObs, ResultSet rs_queRegC100, Map<String, QueMRegC111Bean> queMRegC111 ) throws Exception
  {
    if( !registroMarcado( "C111", rs_queRegC100.getString( "ENTSAI" ) ) )
      return;

    // C111 is keyed by process number, so the first observation with a given number wins. A null
    // ORIGPROCESSO becomes an empty indicator.
    if( StringUtils.isNotEmpty( queDadosObs.asString( "NROPROCESSO") ) &&
      !queMRegC111.containsKey( queDadosObs.asString( "NROPROCESSO") ))
    {
      QueMRegC111Bean c111 = new QueMRegC111Bean();
      c111.setReg( "C111" );
      c111.setNum_proc( queDadosObs.asString( "NROPROCESSO") );
      c111.setInd_proc( queDadosObs.asBigDecimal( "ORIGPROCESSO") == null ? "" : queDadosObs.asBigDecimal( "ORIGPROCESSO").toString() );
      queMRegC111.put( queDadosObs.asString( "NROPROCESSO"), c111 );
    }
  }

  private void prepararVariaveis(ResultSet quePai,ResultSetDecorator queFilho, MutableDouble curVlrTot,
    MutableDouble vlrDesc,MutableDouble vlrDescTot, MutableDouble vlrResiduoDesc,MutableDouble baseICMS, MutableDouble aliqICMS,
    MutableDouble vlrRepRed ) throws Exception
  {
    // Valores do item conforme o desconto da grande carga ou o valor líquido do item na NF-e
    if( fbooConfirmouDescontoGrandeCarga )
    {
      // With the large-load discount confirmed, interest is added to the total and also counted in
      // the discount, so it cancels out. VLRREPRED goes into the discount, so vlrRepRed must stay
      // 0 to avoid counting it twice.
      curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) + queFilho.getDouble( "VLRJUROS") );
      vlrDesc.setValue( queFilho.getDouble( "VLRDESC") + queFilho.getDouble( "VLRREPRED")+ queFilho.getDouble( "VLRJUROS") );
      vlrRepRed.setValue( 0 );
    }
    else if(ComercialUtils.temValorLiquidoItemNfe(quePai.getInt("CODMODDOC"),
      rs_queReg0000.getString("VLRLIQITEMNFE"), rs_queReg0000.getString("VLRLIQITEMNFCE"),
      quePai.getString("VLRLIQITEMNFE") ) )
    {
      // With an ICMS relief reason, only VLRDESC is netted out of the total. VLRREPRED is kept
      // apart in vlrRepRed instead of being subtracted.
      if( queFilho.getInt( "CODMOTDESONERAICMS" ) != 0 )
      {
        curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) - queFilho.getDouble( "VLRDESC") );
        vlrDesc.setValue( 0.0 );

        vlrRepRed.setValue( queFilho.getDouble( "VLRREPRED") );
      }
      else
      {
        // Net item value: both the discount and VLRREPRED are subtracted, so neither is reported
        // separately.
        curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) - queFilho.getDouble( "VLRDESC") - queFilho.getDouble( "VLRREPRED") );
        vlrDesc.setValue( 0.0 );
        vlrRepRed.setValue( 0.0 );
      }
    }
    else
    {
      curVlrTot.setValue( queFilho.getDouble( "VLRTOT" ) );
      vlrDesc.setValue( queFilho.getDouble( "VLRDESC") );
      vlrRepRed.setValue( queFilho.getDouble( "VLRREPRED") );
    }

    // A negative discount is moved into the total as a positive amount. Example: total 100,
    // discount -5 gives total 105, discount 0.
    if( vlrDesc.doubleValue() < 0 )
    {
      curVlrTot.setValue( curVlrTot.doubleValue() + Math.abs( vlrDesc.doubleValue() ));
      vlrDesc.setValue( 0.0 );
    }

    vlrDescTot.setValue( 0.0 );

    if( quePai.getBigDecimal( "VLRDESCTOT" ).compareTo( BigDecimal.ZERO ) > 0 )
    {
      rs_queTotItens = new ResultSetDecorator( queTotItens.executeQuery(), "queTotItens" );
      try
      {
        // With no row, or a note total of zero or less, vlrDescTot stays 0 and no division is
        // attempted.
        if( rs_queTotItens.next() && rs_queTotItens.getBigDecimal( "VLRTOT" ).compareTo( BigDecimal.ZERO ) > 0 )
        {


          // Apportions the header discount by the item's share of the note total. The division
          // runs at 64 digits with HALF_UP and the product is rounded to 2 places. Example:
          // VLRDESCTOT 10.00, item VLRTOT 30, note total 90 gives 30/90 = 0.333… × 10 = 3.33.
          vlrDescTot.setValue( (BigDecimalUtil.getRounded(quePai.getBigDecimal( "VLRDESCTOT" ).multiply(
            queFilho.getBigDecimal( "VLRTOT" ).divide(
            rs_queTotItens.getBigDecimal( "VLRTOT"), mathContext ) ),2).doubleValue() ) );

          //caso haja resíduo de desconto, soma na variável principal e zera o resíduo para não influenciar
          if( vlrResiduoDesc.doubleValue() != 0 && ( vlrResiduoDesc.doubleValue() + vlrDescTot.doubleValue() > 0 ) )
          {
            vlrDescTot.setValue( vlrDescTot.doubleValue() + vlrResiduoDesc.doubleValue() );
            vlrResiduoDesc.setValue( ( 0.00 ) );
          }

        }
      }
      finally
      {
         JdbcUtils.closeResultSet(rs_queTotItens);
      }

    }

    // For CODTRIB 30 and 60 the ICMS base and rate are always reported as zero, whatever the book
    // values are.
    if( Arrays.asList(30, 60).contains(queFilho.getInt( "CODTRIB" ) ) )
    {
      baseICMS.setValue( 0.0 );
      aliqICMS.setValue( 0.0 );
    }
    else
    {
      baseICMS.setValue( queFilho.getDouble( "BASEICMS_LIV" ) );
      aliqICMS.setValue( queFilho.getDouble( "ALIQICMS_LIV" ) );
    }
  }

  private String getInd_Frt( LivUEFDBean parametro, final String Cif_Fob ) throws Exception
  {
    // Versions are tested from highest to lowest, so each threshold covers every later version
    // until the next one. The CIF/FOB codes and the fallback value differ by version: "1" from
    // version 4 on, "2" before it.
    String result = "";
    if(parametro.getVersaoArquivo() >= 11)
    {
      if ("C".equals(Cif_Fob))
      {
        result = "0";
      }
      else if ("T".equals(Cif_Fob))
      {
        result = "2";
      }
      else if ("R".equals(Cif_Fob))
      {
        result = "3";
      }
      else if ("D".equals(Cif_Fob))
      {
        result = "4";
      }
      else if ("S".equals(Cif_Fob))
      {
        result = "9";
      }
      else
      {
        result = "1";
      }
    }
    else if (parametro.getVersaoArquivo() >= 4)
    {
      if (ComercialUtils.isFreteCIF(Cif_Fob))
      {
        result = "0";
      }
      else if ("T".equals(Cif_Fob))
      {
        result = "2";
      }
      else if ("S".equals(Cif_Fob))
      {
        result = "9";
      }
      else
      {
        result = "1";
      }
    }
    else
    {
      if ("C".equals(Cif_Fob))
      {
        result = "1";
      }
      else if ("T".equals(Cif_Fob))
      {
        result = "0";
      }
      else if ("S".equals(Cif_Fob))
      {
        result = "9";
      }
      else
      {
        result = "2";
      }
    }
    return result;
  }

  private ResultSetDecorator abreTSICID( final String CodCid ) throws Exception
  {
    // CodCid must be numeric; Integer.parseInt throws NumberFormatException otherwise.
    queTSICID.setNamedParameter("CODCID",Integer.parseInt(CodCid));
    return new ResultSetDecorator( queTSICID.executeQuery(), "queTSICID");
  }

  private void incluirMReg0175( final String NroCampo,
    final String Conteudo, ResultSet rs_queTSIALTAnterior,
    ResultSetDecorator rs_queTSIALTParc, List<QueMReg0175Bean> queMReg0175 ) throws Exception
  {
    QueMReg0175Bean m0175 = new QueMReg0175Bean();


    m0175.setReg( "0175" );
    m0175.setDt_alt( StringUtils.formatTimestamp(rs_queTSIALTParc.getTimestamp( "DHACAO"), "ddMMyyyy" ) );

    m0175.setNr_campo( NroCampo );
    
    //Se o conteudo informado está em branco, usa o conteudo da alteração anterior
    if( "".equals( StringUtils.getNullAsEmpty( Conteudo) ) )
    {
      String conteudoAlt = rs_queTSIALTAnterior.getString( "CONTEUDO");
      
      if(StringUtils.isNotEmpty(conteudoAlt))
      {
        int indexSaltoLinha = conteudoAlt.indexOf('\n');
        // Caso exista um salto de linha no conteudo, pega parte antes da quebra
        if(indexSaltoLinha > -1)
        {
          // Only the first line of a multi-line previous value is kept, with any carriage return
          // removed.
          conteudoAlt = conteudoAlt.substring(0, indexSaltoLinha);
          conteudoAlt = conteudoAlt.replace("\r", "");
        }
      }
      
      m0175.setCont_ant(StringUtils.trim(conteudoAlt));
    }
    else
    {
      m0175.setCont_ant( StringUtils.trim(Conteudo) );
    }
    

    // Any previous value containing "ISENTO", in any case, is blanked. Blank values produce no
    // 0175 record at all.
    if( m0175.getCont_ant().toUpperCase().indexOf("ISENTO") >= 0 )
      m0175.setCont_ant( "" );

    if( !"".equals(m0175.getCont_ant()))
      queMReg0175.add( m0175 );
  }

  private ResultSet abreTSIALTAnterior( final String NomeTab, final String Chave,
    final String Campo, final Date DHAcao ) throws Exception
  {
    queTSIALTAnterior.setNamedParameter("NOMETAB", NomeTab);
    queTSIALTAnterior.setNamedParameter("CHAVE", Chave);
    queTSIALTAnterior.setNamedParameter("CAMPO", Campo);
    queTSIALTAnterior.setNamedParameter("DHACAO",DHAcao);

    return new ResultSetDecorator( queTSIALTAnterior.executeQuery(), "queTSIALTAnterior");
  }

  private void gravaRegistro9900(final String TipoRegistro, final int QtdLinhas )
  {
    // When 9900 is not enabled, no count record is kept for any register.
    if( !registroMarcado( "9900", "" ) ) return;

    QueMReg9900Bean m9900 = new QueMReg9900Bean();

    m9900.setReg( "9900" );
    m9900.setRegBlc( TipoRegistro );
    m9900.setQtdRegBlc( QtdLinhas );

    queMReg9900List.add( m9900 );
  }

  private void insereLinhaTXT(LivUEFDBean parametro, Object obj, String  reg) throws Exception
  {
	  // Property values are joined with "|", and the CHAVE property is left out of the line.
	  String strLinha      =  PersistenceHelper.concatValuesOfProperties(obj, "|", new String[] {"CHAVE"});
    
    // reg must not be empty. Registers starting with '0' go to the block 0 buffer, all others to
    // the main output.
    if ('0' == reg.charAt( 0 ) ) 
    {
      insereLinhaBloco0( strLinha );
    } 
    else 
    {
      insereLinhaEFD(parametro,  strLinha );
    }
  }

	private void insereLinhaEFD(LivUEFDBean parametro,  String registro ) throws Exception
	{
		if ( parametro.isPopUsarTemp() )
		{
			intContTemp++;

			writeln( arqTemp, registro );

			// The temp file is flushed about every 10 000 lines (after the 10 001st), then the
			// counter restarts.
			if ( intContTemp > 10000 ) // oportunidade de gravar em disco.
			{
				arqTemp.flush();
				intContTemp = 0;

			}
		}
		else
		{
			// Without the temp-file option every line is held in memory in cliEFD.
			cliEFD.add( registro );
		}
	}

  private ResultSetDecorator abreReg1600(LivUEFDBean parametro) throws Exception
  {
    queReg1600.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queReg1600.setNamedParameter("DTINICIO", parametro.getDtInicial());
    queReg1600.setNamedParameter("DTFIM", parametro.getDtFinal());

    return new ResultSetDecorator( queReg1600.executeQuery(), "queReg1600");
  }

  private ResultSetDecorator abreReg1200(LivUEFDBean parametro) throws Exception
  {
    queReg1200.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queReg1200.setNamedParameter("DTINICIO",parametro.getDtInicial());
    queReg1200.setNamedParameter("DTFIM", parametro.getDtFinal());

    return new ResultSetDecorator( queReg1200.executeQuery(), "queReg1200");
  }

  private void criaRegC100(LivUEFDBean parametro) throws Exception
  {
    queRegC100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queRegC100.setNamedParameter("DTINI", parametro.getDtInicial());
    queRegC100.setNamedParameter("DTFIM", parametro.getDtFinal());
    queRegC100.setNamedParameter("NUNOTA", parametro.getNuNota());
    
    // Dialect 1 builds the temp table from the parameter map. Otherwise the query is run once and
    // its column metadata shapes the temp table. Either way, this must run before abreRegC100,
    // which reads queRegC100Tmp.
    if (  entityFacade.getDSDescriptor().getDialect() == PersistenceHelper.DATABASE_SQL_SERVER  ) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CODEMP", parametro.getCodEmpresa());
        params.put("DTINI", parametro.getDtInicial());
        params.put("DTFIM", parametro.getDtFinal());
        params.put("NUNOTA", parametro.getNuNota());
        
        TableTempUtils.createTableTempSqlServer(entityFacade, jdbc, this.getClass().getName(), "C100",queRegC100, params);
        
    } else {
        
      ResultSetDecorator rs = null;
      try {
        rs = new ResultSetDecorator( queRegC100.executeQuery(), "queRegC100");
        // Advancing to the first row is done before the metadata is read; the result of next() is
        // not used.
        rs.next();
        TableTempUtils.createTableTempOracle(entityFacade, jdbc, rs.getMetaData(),this.getClass().getName(),"C100", queRegC100); 
      }
      finally {
          JdbcUtils.closeResultSet(rs);
      }
    }
  }

  private ResultSetDecorator abreRegC100(LivUEFDBean parametro) throws Exception
  {
    return new ResultSetDecorator( queRegC100Tmp.executeQuery(), "queRegC100Tmp");
  }

 private ResultSetDecorator abreRegInutilizacaoC100(LivUEFDBean parametro) throws Exception
  {
      // The numbering-company condition is applied to queTGFINUC100 before the named parameters
      // are set.
      XBase.colocarEmpresaDeNumeracaoInutilizada(queTGFINUC100, "INU");
      
      queTGFINUC100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
      queTGFINUC100.setNamedParameter("DTINI", parametro.getDtInicial());
      queTGFINUC100.setNamedParameter("DTFIM", parametro.getDtFinal());

      return new ResultSetDecorator( queTGFINUC100.executeQuery(), "queTGFINUC100");
  }

private ResultSetDecorator abreRegC500(LivUEFDBean parametro) throws Exception
{
	queRegC500.setNamedParameter("CODEMP", parametro.getCodEmpresa());
	queRegC500.setNamedParameter("DTINI", parametro.getDtInicial());
	queRegC500.setNamedParameter("DTFIM", parametro.getDtFinal());

	return new ResultSetDecorator( queRegC500.executeQuery(), "queRegC500");
}

private ResultSetDecorator abreRegC400(LivUEFDBean parametro) throws Exception
{
	queRegC400.setNamedParameter("CODEMP", parametro.getCodEmpresa());
	queRegC400.setNamedParameter("DTINI", parametro.getDtInicial());
	queRegC400.setNamedParameter("DTFIM", parametro.getDtFinal());

	return new ResultSetDecorator( queRegC400.executeQuery(), "queRegC400");
}

private ResultSetDecorator abreRegC350(LivUEFDBean parametro) throws Exception
{
	queRegC350.setNamedParameter("CODEMP", parametro.getCodEmpresa());
	queRegC350.setNamedParameter("DTINI", parametro.getDtInicial());
	queRegC350.setNamedParameter("DTFIM", parametro.getDtFinal());
	return new ResultSetDecorator( queRegC350.executeQuery(), "queRegC350");
}


// ATIVO IMOBILIZADO - BLOCO G

private void abreRegG125( LivUEFDBean parametro) throws Exception
{
    queRegG125.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    queRegG125.setNamedParameter("DTINI", parametro.getDtInicial());
    // Assets in G125 are selected relative to fDataCiapModC as well as the start date.
    queRegG125.setNamedParameter("DATACIAPMODC", fDataCiapModC);

    // The result set is kept in a field and each call replaces the previous reference without
    // closing it, so the caller must close it.
    rs_queRegG125 = new ResultSetDecorator( queRegG125.executeQuery(), "queRegG125");
}

private void abreRegG126( final Long codProd, final String codBem, final  Timestamp referencia ) throws Exception
{
	queRegG126.setNamedParameter("CODPROD", codProd);
	queRegG126.setNamedParameter("CODBEM", codBem);
	queRegG126.setNamedParameter("REFERENCIA", referencia);

	// Same as G125: the field is overwritten on each call and the caller owns closing the result
	// set.
	rs_queRegG126 = new ResultSetDecorator( queRegG126.executeQuery(), "queRegG126");
}

    private void abreRegH010(LivUEFDBean parametro) throws Exception{
    	// The inventory query runs only for a non-null date that is not the epoch; otherwise
    	// rs_queRegH010 keeps its previous value.
    	if((parametro.getDatInventario()!=null) && (parametro.getDatInventario().getTime()!=0)){
			queRegH010.setNamedParameter("CODEMP",parametro.getCodEmpresa());
			queRegH010.setNamedParameter("DTCONTAGEM",parametro.getDatInventario());
			// The third-party cutoff is the end of the inventory day with milliseconds dropped, so
			// the whole day is covered.
			queRegH010.setNamedParameter("DTNOTATERC",new Timestamp(TimeUtils.getDayEndNotMillisecond(parametro.getDatInventario().getTime())));	     
			
			rs_queRegH010 = new ResultSetDecorator(queRegH010.executeQuery(), "queRegH010");
    	}
    }
    /**
     * Every collection cleared here except cliRegC460 starts null, so this must run only after
     * they have all been assigned.
     */
    private void fechaClientDataSets(){
    	cliProd0200.clear();
    	cliParc0150.clear();
    	cliEFD.clear();
    	cliBloco0.clear();
    	cliObs0460.clear();
    	cliVol0190.clear();
    	cliVol0220.clear();
    	cliTOP0400.clear();
    	cliInf0450.clear();
    	cliBem0300.clear();
    	cliContas0500.clear();
    	cliCCusto0600.clear();
		this.cliRegC460.clear();
    	cliMRegC490.clear();
    	cliMRegC495.clear();
    	cliMRegC190.clear();
    	this.listNumeroItensUsadosC170.clear();
    }
    private void writeln(BufferedWriter fIO, String line)
    throws Exception
    {
      // A null writer turns the call into a no-op.
      if (fIO == null) return;
      fIO.write(line);
      // Lines end with CR LF whatever the platform separator is.
      fIO.write("\r\n");
    }
    /**
     * Returns a new reader positioned at the start of the file; the caller must close it.
     */
    private BufferedReader reset(File fileTemp)
    throws IOException 
    {
      return new BufferedReader(new FileReader(fileTemp));
    }    
    /**
     * mes is 1-based and is shifted to Calendar's 0-based month, so mes 3 becomes Calendar.MONTH 2
     * (March); hour, minute and millisecond keep the current clock time.
     */
    private Timestamp encodeDate(int ano, int mes, int dia) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR,  ano);
        cal.set(Calendar.MONTH, mes - 1);
        cal.set(Calendar.DAY_OF_MONTH, dia);
        return new Timestamp(cal.getTimeInMillis());
      }
    
    /**
     * Returns the 1-based month (January is 1), the mes taken by encodeDate.
     */
    private int getMonthFromTimestamp(Timestamp time)  {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime());
        return cal.get(Calendar.MONTH) + 1;
      }
    private int getDayFromTimestamp(Timestamp time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time.getTime());
        return cal.get(Calendar.DAY_OF_MONTH);
    }
    
    
	private void geraBloco0(LivUEFDBean parametro) throws Exception {
		if(!blocoMarcado("0") || !registroMarcado("0000", "")) 
			return;
		
		// Counters are reset so a second run does not add onto the first run's totals.
		qtdReg0000 = 0;
		qtdReg0001 = 0;
		qtdReg0005 = 0;
		qtdReg0015 = 0;
		qtdReg0100 = 0;
		qtdReg0150 = 0;
		qtdReg0175 = 0;
		qtdReg0190 = 0;
		qtdReg0200 = 0;
		qtdReg0205 = 0;
		qtdReg0206 = 0;
		qtdReg0210 = 0;
		qtdReg0220 = 0;
		qtdReg0300 = 0;
		qtdReg0305 = 0;
		qtdReg0400 = 0;
		qtdReg0450 = 0;
		qtdReg0460 = 0;
		qtdReg0500 = 0;
		qtdReg0600 = 0;
		qtdReg0990 = 0;
		 		
		// 0000 must be the first line of the block; the 0001 opener and its child records follow
		// in this fixed order.
		geraRegistro0000(parametro);
		
		if(registroMarcado("0001", "")){
			// The 0001 indicator is fixed at 0, declaring that the block carries data.
			insereLinhaBloco0("|0001|0|");
			qtdReg0001 = 1;
			gravaRegistro9900("0001", qtdReg0001);
			
			geraRegistro0005(parametro);
			geraRegistro0015();
			geraRegistro0100(parametro);
		
			gravaRegistro0150(parametro);
			gravaRegistro0190(parametro);
			gravaRegistro0200(parametro);
			gravaRegistro0300(parametro);
			gravaRegistro0400(parametro);				
			gravaRegistro0450(parametro);	
			gravaRegistro0460(parametro);	
			gravaRegistro0500(parametro);	
			gravaRegistro0600(parametro);	
														
		}
		
		if(registroMarcado("0990", ""))
			qtdReg0990 = 1;
		
		
		// The total includes 0990 itself, because the closing record counts toward its own block.
		qtdRegBloco0 = qtdReg0000 + qtdReg0001 + qtdReg0005 + qtdReg0015 + 
			       qtdReg0100 + qtdReg0150 + qtdReg0175 + qtdReg0190 +
			       qtdReg0200 + qtdReg0205 + qtdReg0206 + qtdReg0210 + qtdReg0220 +
			       qtdReg0300 + qtdReg0305 + qtdReg0400 + qtdReg0450 +
			       qtdReg0460 + qtdReg0500 + qtdReg0600 + qtdReg0990;
			
		geraTotalizador(parametro, "0990", qtdRegBloco0);
		gravaRegistro9900("0990", qtdReg0990);	
		
	}
	
	private void geraRegistro0000(LivUEFDBean parametro) throws Exception {
		if(!registroMarcado("0000", "")) 
			return;
		
		String strRazaoSocial;
		// The full corporate name is preferred; the short name is used only when it is empty.
		if(StringUtils.isEmpty(rs_queReg0000.getString("RAZAOSOCIALCOMPLETA"))) 
			strRazaoSocial = StringUtils.getNullAsEmpty(rs_queReg0000.getString("RAZAOSOCIAL")).trim();
		else
    		strRazaoSocial = StringUtils.getNullAsEmpty(rs_queReg0000.getString("RAZAOSOCIALCOMPLETA")).trim();
		
    	String strCNPJ, strCPF;
		// An 11-character CGC is taken as a CPF; anything else is left-padded to 14 as a CNPJ.
		// Exactly one of the two fields is filled.
		if (StringUtils.getNullAsEmpty(rs_queReg0000.getString("CGC")).length()==11){
			strCNPJ= "";
			strCPF = StringUtils.getNullAsEmpty(rs_queReg0000.getString("CGC"));
  	    }else{
    		strCNPJ = StringUtils.padl(StringUtils.trim(rs_queReg0000.getString("CGC")),14,'0');
    		strCPF="";
  	    }
		
		String strLinha = 
				"|0000"+
				"|"+StringUtils.stringZero(parametro.getVersaoArquivo()+1,3)+
				"|"+parametro.getFinalidadeArquivo()+
				"|"+StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy")+
				"|"+StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy")+
				"|"+strRazaoSocial+
				"|"+strCNPJ+
				"|"+strCPF+
				"|"+rs_queReg0000.getString("UF") +
				"|"+rs_queReg0000.getString("INSCESTAD").trim() +
				"|"+StringUtils.stringZero(rs_queReg0000.getInt("CODMUNFIS"),7)+
				"|"+rs_queReg0000.getString("INSCMUN").trim()+
				"|"+((""
				.equals(StringUtils.trim(rs_queReg0000.getString("CODSUFRAMA"))))?"":StringUtils.pad(rs_queReg0000.getString("CODSUFRAMA"),9))+
				"|"+rs_queReg0000.getString("PERFILEFD")+
				"|"+rs_queReg0000.getString("TIPOATIVIDADE")+
				"|";

		
		insereLinhaBloco0(strLinha);
		
		qtdReg0000 = 1;		
		gravaRegistro9900("0000", qtdReg0000);
	}
	
	private void insereLinhaBloco0(String Registro) {				
		cliBloco0.add(Registro);	
	}


    
	private void geraRegistro0005(LivUEFDBean parametro) throws Exception{
		String strLinha = "";
		
		if(!registroMarcado("0005", "")) 
			return;	
		
		// Address and district come from the Endereco and Bairro paths of the same company record.
		DynamicVO queReg0005 = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Empresa", parametro.getCodEmpresa());
		
		String strTelefone = prepararTelefoneEFD(StringUtils.getNullAsEmpty(queReg0005.asString("TELEFONE")), parametro.getVersaoArquivo());
		
		String strFax = prepararTelefoneEFD(StringUtils.getNullAsEmpty(queReg0005.asString("FAX")), parametro.getVersaoArquivo());
		
		strLinha = "|0005|"+StringUtils.trim(queReg0005.asString("NOMEFANTASIA"))+
				   "|"+StringUtils.padl(StringUtils.trim(queReg0005.asString("CEP")),8,'0')+
				   "|"+StringUtils.trim(queReg0005.asString("Endereco.TIPO"))+" "+StringUtils.trim(queReg0005.asString("Endereco.NOMEEND"))+
				   "|"+StringUtils.trim(queReg0005.asString("NUMEND"))+
				   "|"+StringUtils.trim(queReg0005.asString("COMPLEMENTO"))+
				   "|"+StringUtils.trim(queReg0005.asString("Bairro.NOMEBAI"))+
				   "|"+strTelefone+
				   "|"+strFax+
				   "|"+StringUtils.trim(queReg0005.asString("EMAIL"))+
				   "|";
		
		  insereLinhaBloco0(strLinha);
		  qtdReg0005 = 1;
		  gravaRegistro9900("0005", qtdReg0005);
		  
		
	}
	// Formats a phone number as DDD plus 8 digits; the DDD keeps 3 digits from layout version 4 on,
	// and versions before 5 keep only the last 10 digits.
	private String prepararTelefoneEFD(String telefone, int versaoArquivo) throws Exception{
		String result="";
		String strDDD = "";
		
		int qtdDigitosDDD = (versaoArquivo>=4)?3:2;
		
		strDDD = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 1, 4));
		
		// The area-code digits are zero-filled to 4 and then cut from the right. For example, "11"
		// becomes "0011", giving "011" from version 4 and "11" before it.
		strDDD = StringUtils.padl(strDDD, 4, '0');
		
		strDDD = StringUtils.right(strDDD, qtdDigitosDDD);
		
		// A 13-character input is read with a 5-character prefix instead of 4.
		if(telefone.length()!=SIZE_TELEFONE){	
			result = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
			
			result += StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
		}else{			
			result = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 5));			
			result += StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 10, 4));
		}
		
		// The number part is always exactly 8 digits: a shorter one is zero-filled and a longer
		// one keeps its last 8.
		result = StringUtils.padl(result, 8, '0');
		result = StringUtils.right(result, 8);
		result = strDDD + result;		
	    if(versaoArquivo<5)
			result = StringUtils.right(result, 10);
		
		return result;
	}
	private void geraRegistro0015() throws Exception {
		
		if(!registroMarcado("0015", "")) 
			return;
		
		// The result set is shared, so it is rewound so that every call emits one 0015 line per
		// row.
		this.rs_queTSIIUF.beforeFirst();

    	while (this.rs_queTSIIUF.next()) {
	  		BackgroundProcess.getInstance().isCanceledProcess();

	  		String strLinha = "|0015"+
	  				"|"+this.rs_queTSIIUF.getString("UF")+
	  				"|"+StringUtils.trim(this.rs_queTSIIUF.getString("INSCRICAO"))+
	  				"|"; 			
	  		  	  
	  		insereLinhaBloco0(strLinha);
	  		
	  		qtdReg0015++;
		}
    	gravaRegistro9900("0015", qtdReg0015);
	}
	private void geraRegistro0100(LivUEFDBean parametro) throws Exception{
		
		if(!registroMarcado("0100", "")) 
			return;
		queReg0100.setNamedParameter("CODEMP", parametro.getCodEmpresa());

		ResultSetDecorator rs_queReg0100 = new ResultSetDecorator(queReg0100.executeQuery(), "queReg0100");
		try{		
			rs_queReg0100.next();
			String strCPF, strCGC;
	    	// The accountant's CPF is required. It may come from CGC_CPF only when the person type
	    	// is F; otherwise generation stops with an error.
	    	if (!"".equals(rs_queReg0100.getString("CPFCONTADOR"))) 
	    		strCPF = StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CPFCONTADOR")), 11, '0');
	    	else 
	    		if ("F".equalsIgnoreCase(rs_queReg0100.getString("TIPPESSOA"))) 
	    			strCPF = StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CGC_CPF")), 11, '0');
	    		else
	    			throw new Exception("CPF do contador deve ser informado.");
	    		
	    	// A CNPJ is written only for person type J.
	    	if ("J".equalsIgnoreCase(rs_queReg0100.getString("TIPPESSOA"))) 
	    		strCGC = StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CGC_CPF")), 14, '0');
			else
				strCGC = "";
	    	
			// The accountant's phone is zero-padded to 13 so it always takes the 13-character
			// branch; the fax is not padded.
			String strTelefone = prepararTelefoneEFD(StringUtils.padl(StringUtils.getNullAsEmpty(rs_queReg0100.getString("TELCONTADOR")),SIZE_TELEFONE,'0'), parametro.getVersaoArquivo());
			
			String strFax = prepararTelefoneEFD(StringUtils.getNullAsEmpty(rs_queReg0100.getString("FAX")), parametro.getVersaoArquivo());
				
	    	String strLinha = "|0100"+
	    			"|"+rs_queReg0100.getString("NOMECONTADOR").trim()+
	    			"|"+strCPF+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("CRCCONTADOR"))+
	    			"|"+strCGC+
	    			"|"+StringUtils.padl(StringUtils.trim(rs_queReg0100.getString("CEP")),8,'0')+
	    			"|"+StringUtils.trim(StringUtils.getNullAsEmpty(rs_queReg0100.getString("TIPO")).trim()+" "+rs_queReg0100.getString("NOMEEND"))+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("NUMEND"))+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("COMPLEMENTO"))+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("NOMEBAI"))+
	    			"|"+strTelefone+
	    			"|"+strFax+
	    			"|"+StringUtils.trim(rs_queReg0100.getString("EMAILCONTADOR"))+
	    			"|"+StringUtils.stringZero(rs_queReg0100.getInt("CODMUNFIS"),7)+
	    			"|";
	    	
	    	insereLinhaBloco0(strLinha);
	    	
	    	qtdReg0100 = 1;
	    	gravaRegistro9900("0100", qtdReg0100);
		}finally{
		      // The result set is closed even when the missing-CPF error is thrown.
		      JdbcUtils.closeResultSet(rs_queReg0100);
		}
	}	
	private void gravaRegistro0150(LivUEFDBean parametro) throws Exception{		
		if(!registroMarcado("0150", "")) 
			return;
		
		String ie;
		boolean booGerar0175 = registroMarcado("0175", "");
		
		List<QueMReg0150Bean> queMReg0150 = new ArrayList<QueMReg0150Bean>();
		List<QueMReg0175Bean> queMReg0175 = new ArrayList<QueMReg0175Bean>();
    	
    	// cliParc0150 is a Set, so each partner is queried and written once.
    	for (BigDecimal codParc : cliParc0150) {
    	  BackgroundProcess.getInstance().isCanceledProcess();
    	  
    	  queDadosParceiro.setNamedParameter("CODPARC", codParc.longValue());    		
    	  ResultSetDecorator rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
    	  try {
	    	  // A partner code with no matching row is skipped and is not counted.
	    	  if (rs_queDadosParceiro.next()) {
	    		QueMReg0150Bean m0150 = new QueMReg0150Bean();
	    		m0150.setReg("0150");
	    		m0150.setChave(rs_queDadosParceiro.getBigDecimal("CODPARC"));
	    		m0150.setCod_part(BasDTSIService.formatCodpart(rs_queDadosParceiro.getBigDecimal("CODPARC")));
	    	  	m0150.setNome(StringUtils.trim(rs_queDadosParceiro.getString("RAZAOSOCIAL")));
	    	  	m0150.setCod_pais(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODPAISFIS"), 5));
	    		m0150.setIe("");
	    	    ie = StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"));
	    	    // Partners from other countries get blank CPF, CNPJ and IE.
	    	    if ((fintCODPAISBRASIL == 0) || (fintCODPAISBRASIL == rs_queDadosParceiro.getInt("CODPAIS"))) {
	    	    	if ("F".equalsIgnoreCase(rs_queDadosParceiro.getString("TIPPESSOA"))) {
	    	    		m0150.setCpf(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 11, '0'));
	    	    		m0150.setCnpj("");
	    	    		// An individual gets an IE only when CLASSIFICMS is P, the IE is not empty
	    	    		// and it does not contain ISENTO. For companies, isUseJBSoft lifts only
	    	    		// the ISENTO exclusion.
	    	    		if (("P".equalsIgnoreCase(rs_queDadosParceiro.getString("CLASSIFICMS"))) && (ie.toUpperCase().indexOf("ISENTO") < 0) && (!StringUtils.isEmpty(ie)))
			    			m0150.setIe(StringFormatterUtility.nroPuro(ie));
	    	    	}else{ 
	    	    		m0150.setCnpj(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 14, '0'));
	    	    		m0150.setCpf(""); 
	    	    		if ((parametro.isUseJBSoft() || (ie.toUpperCase().indexOf("ISENTO") < 0)) && (!StringUtils.isEmpty(ie)))
	    	    			m0150.setIe(StringFormatterUtility.nroPuro(ie));
	    	    	}
	    	    }else{
	    	    	m0150.setCnpj("");
	    	    	m0150.setCpf("");
	    	    }
	    	    
	    	    
	    	    m0150.setCod_mun(rs_queDadosParceiro.getLong("CODMUNFIS"));
	    	    m0150.setSuframa(StringUtils.trim(rs_queDadosParceiro.getString("CODSUFRAMA").isEmpty()?"":StringUtils.pad(rs_queDadosParceiro.getString("CODSUFRAMA"), 9)));
	    	    m0150.setEnd(StringUtils.trim(StringUtils.trim(rs_queDadosParceiro.getString("TIPO")) + " " + StringUtils.trim(rs_queDadosParceiro.getString("NOMEEND"))));
	    	    m0150.setNum(StringUtils.trim(rs_queDadosParceiro.getString("NUMEND")));
	    	    m0150.setCompl(StringUtils.substr(StringUtils.trim(rs_queDadosParceiro.getString("COMPLEMENTO")), 0, 59));
	    	    m0150.setBairro(StringUtils.trim(rs_queDadosParceiro.getString("NOMEBAI")));
	    	    queMReg0150.add(m0150);
    
	    	    // Each 0150 is written right away so that its 0175 lines land directly beneath it.
	    	    insereLinhaTXT(parametro, m0150, m0150.getReg());
	    	    qtdReg0150+=1;
	    	    	    	    
	    	    //Variável booGerar0175 indica se o registro 0175 está sendo utilizado,
	    	    //caso esteja marcado, gera o registro 0175, caso contrário não o escreve no arquivo.
	    	    if (booGerar0175) {      
	      	      gravaRegistro0175(parametro, codParc, rs_queDadosParceiro, queMReg0175);
	      	      // The 0175 records are sorted before they are written.
	      	      Collections.sort(queMReg0175);
		
	    	      for (QueMReg0175Bean m0175 : queMReg0175) {
			      	BackgroundProcess.getInstance().isCanceledProcess();
			      	qtdReg0175+=1;
					insereLinhaTXT(parametro, m0175, m0175.getReg());
	    	      }	
	    	    }    	    
			    // Both lists are cleared per partner; without this, earlier partners' 0175 lines
			    // would be written again.
			    queMReg0150.clear();
				queMReg0175.clear();			    
	    	 }
    	  }finally{
    		  JdbcUtils.closeResultSet(rs_queDadosParceiro);
    	  }
    		  	    
	    }// for
    	
    	// The 9900 counts are recorded once after the loop; 0175 is recorded even when it is not
    	// marked, with a count of zero.
    	gravaRegistro9900("0150", qtdReg0150);
	    gravaRegistro9900("0175", qtdReg0175);

    	
	}

	/*
	 * *******************************************************************
	 * Rotina Responsável por gerar o Registro 0175 (Alterações do cadastro de participante)
	 * 
	 * @throws Exception
	 * ******************************************************************
	 */
	private void gravaRegistro0175(LivUEFDBean parametro, BigDecimal codParc, ResultSetDecorator rs_queDadosParceiro,
			List<QueMReg0175Bean> queMReg0175) throws Exception {
		String strAltCampo;
		ResultSetDecorator rs_queTSIALTParc;
		ResultSet rs_queTSIALTAnterior;
		int intCodPaisAnt;
		int intCodPaisAtual;
		BigDecimal intCodMunFisAnt;
		BigDecimal intCodMunFisAtual = null;
		ResultSetDecorator rsTSICID;
		
			queTSIALTParc.setNamedParameter("CHAVE", codParc.longValue());
			queTSIALTParc.setNamedParameter("DHACAOINI", parametro.getDtInicial());
			// The end of the period is pushed to 23:59:59, so changes made on the last day are
			// included.
			queTSIALTParc.setNamedParameter("DHACAOFIM", XBase.encodeDateTime(parametro.getDtFinal(), 23, 59, 59));

			rs_queTSIALTParc = new ResultSetDecorator(queTSIALTParc.executeQuery(), "queTSIALTParc");

			try {
				while (rs_queTSIALTParc.next()) {
					// Checked on every row so a cancelled background process is noticed during
					// long runs.
					BackgroundProcess.getInstance().isCanceledProcess();

					rs_queTSIALTAnterior = abreTSIALTAnterior("TGFPAR", String.valueOf(codParc.longValue()),
							rs_queTSIALTParc.getString("CAMPO"), rs_queTSIALTParc.getTimestamp("DHACAO"));

					try {
						// A change is reported only when a previous value is found for the same
						// field and time. Otherwise the row yields nothing.
						if (rs_queTSIALTAnterior.next()) {
							strAltCampo = rs_queTSIALTParc.getString("CAMPO");

							if ("RAZAOSOCIAL".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("03", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("CGC_CPF".equalsIgnoreCase(strAltCampo)) {
								// For a change in the tax id, an individual ("F") gives field 06.
								// Any other person type gives 05.
								if ("F".equalsIgnoreCase(rs_queDadosParceiro.getString("TIPPESSOA"))) {
									incluirMReg0175("06", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								} else {
									incluirMReg0175("05", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								}
							} else if (("C0DCID".equalsIgnoreCase(strAltCampo)) || ("CODCID".equalsIgnoreCase(strAltCampo))) {
								rsTSICID = null;
								try {
									rsTSICID = abreTSICID(rs_queTSIALTAnterior.getString("CONTEUDO"));
									if (!rsTSICID.next()) {
										// A city that is not found counts as country 0 and has no
										// municipality.
										intCodPaisAnt = 0;
										intCodMunFisAnt = null;
									} else {
										intCodPaisAnt = rsTSICID.getInt("CODPAISFIS");
										intCodMunFisAnt = rsTSICID.getBigDecimal("CODMUNFIS");
									}
								} finally {
									JdbcUtils.closeResultSet(rsTSICID);
									rsTSICID = null;
								}

								try {
									rsTSICID = abreTSICID(rs_queTSIALTParc.getString("CONTEUDO"));
									if (!rsTSICID.next()) {
										intCodPaisAtual = 0;
										intCodMunFisAtual = null;
									} else {
										intCodPaisAtual = rsTSICID.getInt("CODPAISFIS");
										intCodMunFisAtual = rsTSICID.getBigDecimal("CODMUNFIS");
									}
								} finally {
									JdbcUtils.closeResultSet(rsTSICID);
									rsTSICID = null;
								}

								// A change in country is reported with the old country code. A
								// change in municipality is reported only when both the old and
								// the new municipality are known.
								if (intCodPaisAnt != intCodPaisAtual) {
									incluirMReg0175("04", Integer.toString(intCodPaisAnt), rs_queTSIALTAnterior,
											rs_queTSIALTParc, queMReg0175);
								}
								if ((intCodMunFisAnt != null) && (intCodMunFisAtual != null)) {
									if (intCodMunFisAnt.compareTo(intCodMunFisAtual) != 0)
										incluirMReg0175("08", String.valueOf(intCodMunFisAnt), rs_queTSIALTAnterior,
												rs_queTSIALTParc, queMReg0175);
								}
							} else if ("CODSUFRAMA".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("09", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("CODEND".equalsIgnoreCase(strAltCampo)) {
								try {
									DynamicVO queTSIEND = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
											"Endereco", new BigDecimal(rs_queTSIALTAnterior.getString("CONTEUDO")));
									// The old address value is its type, then a space, then its
									// name, all trimmed. When the type is empty, only the name is
									// used. An address that is not found gives an empty old value.
									incluirMReg0175(
											"10",
											StringUtils
													.trim((StringUtils.isEmpty(queTSIEND.asString("TIPO")) ? "" : StringUtils
															.trim(queTSIEND.asString("TIPO")) + StringUtils.pad(" ", 1))
															+ StringUtils.trim(queTSIEND.asString("NOMEEND"))),
											rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								} catch (FinderException e) {
									incluirMReg0175("10", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								}

							} else if ("NUMEND".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("11", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("COMPLEMENTO".equalsIgnoreCase(strAltCampo)) {
								incluirMReg0175("12", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
							} else if ("CODBAI".equalsIgnoreCase(strAltCampo)) {
								try {
									DynamicVO queTSIBAI = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Bairro",
											new BigDecimal(rs_queTSIALTAnterior.getString("CONTEUDO")));
									incluirMReg0175("13", queTSIBAI.asString("NOMEBAI"), rs_queTSIALTAnterior,
											rs_queTSIALTParc, queMReg0175);
								} catch (FinderException e) {
									incluirMReg0175("13", "", rs_queTSIALTAnterior, rs_queTSIALTParc, queMReg0175);
								}
							}
						}
					} finally {
						// Each lookup result set is closed in its own finally block, so a failure
						// on one change does not leave cursors open.
						JdbcUtils.closeResultSet(rs_queTSIALTAnterior);
						rs_queTSIALTAnterior = null;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTSIALTParc);
				rs_queTSIALTParc = null;
			}
	}

	/*
	 * *******************************************************************
	 * Rotina Responsável por gerar o Registro 0190 (Ids. Unidades de Med.)
	 * 
	 * @throws Exception
	 * ******************************************************************
	 */
	private void gravaRegistro0190(LivUEFDBean param) throws Exception {
		String descrVol;
		String codVol;

		// When the record type is not selected, nothing is written, and that includes its 9900
		// count.
		if (!registroMarcado("0190", ""))
			return;

		for (CliProd0200Bean mProd0200 : cliProd0200) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// Items marked with the code -999999999 take their unit from the bean itself and are
			// flagged "S". Other items use the product's unit, and a product that is not found
			// adds no unit.
			if ((int) mProd0200.getCodProd() == CODIGO_PRODUTO_SEM_CADASTRO) {
				guardarUnidade(mProd0200.getUnidInv(), "S");
			} else {
				try {
					DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
							BigDecimal.valueOf(mProd0200.getCodProd()));
					guardarUnidade(queDadosProdVO.asString("CODVOL"), "N");
				} catch (FinderException e) {
					// Produto não encontrado: unidade ignorada
				}
			}
		}

		QueMReg0190Bean mReg0190;
		List<QueMReg0190Bean> queMReg0190 = new ArrayList<QueMReg0190Bean>();


		for (String key : cliVol0190.keySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			cliVol0190Bean c0190 = cliVol0190.get(key);
			codVol = c0190.getCodVol();

			descrVol = "";
			// Units flagged "S" get the description "Unidade " plus the code, with no table
			// lookup.
			if ("S".equals(c0190.getUnidadePorParceiro())) {
				// Unidade por parceiro: descrição montada a partir do próprio código
				descrVol = "Unidade " + codVol;
			} else {
				try {
					DynamicVO queTGFVol = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Volume", codVol);
					descrVol = queTGFVol.asString("DESCRVOL");
				} catch (FinderException e) {
					// A unit missing from the volume table has its code blanked, so no 0190 line
					// is written for it.
					codVol = "";
					descrVol = "";
				}
			}
			if (StringUtils.isNotEmpty(codVol)) {
				mReg0190 = new QueMReg0190Bean();
				mReg0190.setReg("0190");
				mReg0190.setUnid(StringUtils.trim(codVol));
				mReg0190.setDescr(StringUtils.trim(descrVol));
				queMReg0190.add(mReg0190);
			}
		}
		// Units are sorted before writing, so the output order does not depend on the order of the
		// map.
		Collections.sort(queMReg0190);

		qtdReg0190 = geraRegistroComum(param, "0190", queMReg0190);
		gravaRegistro9900("0190", qtdReg0190);
		
		queMReg0190.clear();
	}


	// *******************************************************************
	// tipo de item: converte o USOPROD no código do registro 0200 (99 se não mapeado)
	// *******************************************************************
	private int getTipoItem(DynamicVO queDadosProd, DynamicVO queTGFPEM) {
		String strUsoProd;
		int result = 99;

		if (queTGFPEM == null) {
			// The usage from the company/product table takes precedence over the product's own.
			// Only the first character counts, and empty or unmapped values give 99.
			strUsoProd = StringUtils.getNullAsEmpty(queDadosProd.asString("USOPROD"));
		} else {
			strUsoProd = StringUtils.getNullAsEmpty(queTGFPEM.asString("USOPROD"));
		}
		if (!"".equals(strUsoProd)) {
			switch (strUsoProd.charAt(0)) {
			case 'C':
				result = 7;
				break;
			case 'E':
				result = 2;
				break;
			case 'M':
				result = 1;
				break;
			case 'P':
				result = 3;
				break;
			case 'R':
				result = 0;
				break;
			case 'V':
				result = 4;
				break;
			case 'I':
				result = 8;
				break;
			case 'S':
				result = 9;
				break;
			case 'O':
				result = 10;
				break;
			case '1':
				result = 5;
				break;
			case '2':
				result = 6;
				break;
			}
		}

		return result;
	}

	// *******************************************************************
	// gera registro 0200 (Identif. do Item)
	// *******************************************************************
	private void gravaRegistro0200(LivUEFDBean parametro) throws Exception {
		QueMReg0200Bean mReg0200;
		QueMReg0206Bean mReg0206;

		String codLst, strCodBarra, codGenero;
		BigDecimal cest;

		if (!registroMarcado("0200", ""))
			return;

		List<QueMReg0200Bean> queMReg0200 = new ArrayList<QueMReg0200Bean>();
		List<QueMReg0205Bean> queMReg0205 = new ArrayList<QueMReg0205Bean>();
		List<QueMReg0206Bean> queMReg0206 = new ArrayList<QueMReg0206Bean>();
		List<QueMReg0210Bean> queMReg0210 = new ArrayList<QueMReg0210Bean>();
		List<QueMReg0220Bean> queMReg0220 = new ArrayList<QueMReg0220Bean>();

		// Sorting here fixes the order of the 0200 lines. The 0205 to 0220 lines follow directly
		// after their own item.
		Collections.sort(cliProd0200);
		for (CliProd0200Bean mProd0200 : cliProd0200) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// A product code equal to -999999999 means the record is built from the bean alone,
			// with no lookup in the product table.
			if ((int) mProd0200.getCodProd() == CODIGO_PRODUTO_SEM_CADASTRO) {
				mReg0200 = new QueMReg0200Bean();
				mReg0200.setReg("0200");
				mReg0200.setCod_Item(mProd0200.getProdutoNfe());
				mReg0200.setDescr_Item(mProd0200.getDescrItem());
				mReg0200.setUnid_Inv(mProd0200.getUnidInv());
				// The item type is zero-padded to 2 digits. Example: 7 becomes "07".
				mReg0200.setTipo_Item(StringUtils.stringZero(String.valueOf(mProd0200.getTipoItem()), 2));
				// The CEST field is shown only for file version 10 or later.
				mReg0200.setCESTVisible(parametro.getVersaoArquivo() >= 10);

				queMReg0200.add(mReg0200);

				insereLinhaTXT(parametro, mReg0200, mReg0200.getReg());
				qtdReg0200++;
			} else {
				DynamicVO queDadosProdVO = null;
				try{
					queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto",
							BigDecimal.valueOf(mProd0200.getCodProd()));
				}catch (FinderException ignored){}

				// A missing product is skipped. This continue also skips the clears at the end of
				// the loop, but nothing was added to the lists in this pass, so they stay empty.
				if (queDadosProdVO == null) continue;

				DynamicVO queTGFPEM = null;
				try {
					queTGFPEM = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
							new Object[] { parametro.getCodEmpresa(), BigDecimal.valueOf(mProd0200.getCodProd()) });
				} catch (FinderException e) {
				}

				mReg0200 = new QueMReg0200Bean();
				mReg0200.setReg("0200");
				mReg0200.setCod_Item(mProd0200.getProdutoNfe());

				// The NF-e description is preferred, and the plain description is used when it is
				// empty.
				if ("".equals(StringUtils.getNullAsEmpty(queDadosProdVO.asString("DESCRPRODNFE")))) {
					mReg0200.setDescr_Item(StringUtils.trim((queDadosProdVO.asString("DESCRPROD"))));
				} else {
					mReg0200.setDescr_Item(StringUtils.trim((queDadosProdVO.asString("DESCRPRODNFE"))));
				}

				// GTIN type 1 uses the product code as the barcode, and type 2 uses the reference.
				// Any other type leaves it empty.
				if (queDadosProdVO.asInt("TIPGTINNFE") == 1) {
					strCodBarra = queDadosProdVO.asBigDecimalOrZero("CODPROD").toString();
				} else if (queDadosProdVO.asInt("TIPGTINNFE") == 2) {
					strCodBarra = StringUtils.getNullAsEmpty(queDadosProdVO.asString("REFERENCIA"));
				} else {
					strCodBarra = "";
				}
					mReg0200.setCod_Barra(StringUtils.trim(strCodBarra));

				mReg0200.setCod_Ant_Item("");
				mReg0200.setUnid_Inv(queDadosProdVO.asString("CODVOL"));
				mReg0200
						.setTipo_Item(StringUtils.stringZero(Integer.valueOf(getTipoItem(queDadosProdVO, queTGFPEM)), 2));

				// Only the first 8 characters of the NCM are used. When that is blank, the IPI
				// fiscal classification is used instead.
				mReg0200.setCod_Ncm(StringUtils.copy(queDadosProdVO.asString("NCM"), 1, 8).trim());

				if ("".equals(mReg0200.getCod_Ncm())) {
					mReg0200.setCod_Ncm(StringUtils
							.trim(StringUtils.copy(queDadosProdVO.asString("AliquotaIPI.CODFISIPI"), 1, 8)));
				}
				
				// The product's own EX code wins over the one from its IPI rate. Either is padded
				// to 3 digits, so 1 becomes "001". When both are zero, no EX value is set.
				if (queDadosProdVO.asInt("CODEXNCM") != 0) {
					mReg0200.setEx_Ipi(StringUtils.padl(queDadosProdVO.asInt("CODEXNCM"), 3, '0'));
				} else if (queDadosProdVO.asInt("AliquotaIPI.CODEXNCM") != 0) {
					mReg0200.setEx_Ipi(StringUtils.padl(queDadosProdVO.asInt("AliquotaIPI.CODEXNCM"), 3, '0'));
				}

				if ( queDadosProdVO.asBigDecimal("CODGENERO") != null) {
					codGenero = String.valueOf(queDadosProdVO.asBigDecimal("CODGENERO"));
					// Codes longer than 2 digits are kept as they are; shorter ones are
					// zero-padded. Example: 5 becomes "05".
					if (codGenero.length() > 2) {
						mReg0200.setCod_Gen(codGenero);
					} else {
						mReg0200.setCod_Gen(StringUtils.stringZero(codGenero, 2));
					}
				} else {
					mReg0200.setCod_Gen("");
				}

				if ( queDadosProdVO.asInt("CODLST") == 0) {
					mReg0200.setCod_Lst("");
				} else {
					// The service code is left-padded to 4 digits, and a dot goes before the last
					// two. Example: 107 becomes "0107", then "01.07".
					codLst = StringUtils.padl(String.valueOf(queDadosProdVO.asInt("CODLST")), 4, '0');
					codLst = codLst.substring(0, codLst.length() - 2) + "." + codLst.substring(codLst.length() - 2);

					mReg0200.setCod_Lst(codLst);
				}

				/*
				 * Alíquota interna de ICMS: a da empresa/produto, senão a do produto e, na falta de ambas,
				 * a alíquota ao consumidor.
				 */
				if (queTGFPEM != null && queTGFPEM.asBigDecimal("ALIQICMSINTEFD") != null) {
					mReg0200.setAliq_Icms(queTGFPEM.asBigDecimal("ALIQICMSINTEFD"));
				} else {
					if (queDadosProdVO.asBigDecimal("ALIQICMSINTEFD") != null)
						mReg0200.setAliq_Icms(queDadosProdVO.asBigDecimal("ALIQICMSINTEFD"));
					else
						mReg0200.setAliq_Icms(dmNumeracao.getAliqConsumidor(mProd0200.getCodProd(),
								queDadosProdVO.asInt("CODGRUPOPROD"), parametro.getCodEmpresa()));
				}

				mReg0200.setCESTVisible(parametro.getVersaoArquivo() >= 10);

				// A CEST from the company/product table is used even when it is zero. The
				// product's own CEST is written as empty when it is zero, and otherwise
				// zero-padded to 7 digits.
				if (queTGFPEM != null && queTGFPEM.asBigDecimal("CODESPECST") != null) {
					mReg0200.setCest(StringUtils.stringZero(queTGFPEM.asBigDecimal("CODESPECST").toString(), 7));
				} else {
					cest = BigDecimalUtil.getValueOrZero(queDadosProdVO.asBigDecimal("CODESPECST"));
					mReg0200.setCest((cest.intValue() == 0) ? "" : StringUtils.stringZero(cest, 7));
				}

				queMReg0200.add(mReg0200);
				insereLinhaTXT(parametro, mReg0200, mReg0200.getReg());
				qtdReg0200++;

				if (registroMarcado("0205", "")) {
					gravaRegistro0205(parametro, queMReg0205, mProd0200, mReg0200, queDadosProdVO);
					qtdReg0205 += geraRegistroComum(parametro, "0205", queMReg0205);
				}

				// Registro 0206


				if (registroMarcado("0206", "") && queDadosProdVO.asInt("CODANP") != 0) {
					mReg0206 = new QueMReg0206Bean();
					mReg0206.setReg("0206");
					mReg0206.setCod_Comb(
							StringUtils.getNullAsEmpty(queDadosProdVO.asBigDecimal("CODANP").toString()));
					queMReg0206.add(mReg0206);
					qtdReg0206 += geraRegistroComum(parametro, "0206", queMReg0206);
				}

				// Registro 0210
				if (registroMarcado("0210", "") && !cliMP0210.isEmpty()) {
					gravaRegistro0210(parametro, queMReg0210, BigDecimal.valueOf(mProd0200.getCodProd()));
					qtdReg0210 += geraRegistroComum(parametro, "0210", queMReg0210);
				}

				// Registro 0220
				if (registroMarcado("0220", "") && !cliVol0220.isEmpty()) {
					gravaRegistro0220(parametro, queMReg0220, BigDecimal.valueOf(mProd0200.getCodProd()));
					qtdReg0220 += geraRegistroComum(parametro, "0220", queMReg0220);
				}
			}
			// The per-product lists are cleared after every item, because each pass writes its own
			// lines. The counters keep growing, and the 9900 totals are written once, after the
			// loop.
			queMReg0200.clear();
			queMReg0205.clear();
			queMReg0206.clear();
			queMReg0210.clear();
			queMReg0220.clear();
		}

		gravaRegistro9900("0200", qtdReg0200);
		gravaRegistro9900("0205", qtdReg0205);
		gravaRegistro9900("0206", qtdReg0206);
		gravaRegistro9900("0210", qtdReg0210);
		gravaRegistro9900("0220", qtdReg0220);
	}

	private void gravaRegistro0220(LivUEFDBean parametro, List<QueMReg0220Bean> queMReg0220, BigDecimal codProd) {

		// A product with no conversion units produces no 0220 lines.
		List<CliVol0220Bean> c0220list = cliVol0220Prod.get(codProd);
		if(c0220list != null) {
			for (CliVol0220Bean c0220 : c0220list) {
				QueMReg0220Bean reg0220 = new QueMReg0220Bean();
				reg0220.setReg("0220");
				reg0220.setUnid_Conv(c0220.getCodvol());
				reg0220.setFat_Conv(c0220.getFatorConversao());
				queMReg0220.add(reg0220);
			}
		}
	}

	private void gravaRegistro0210(LivUEFDBean parametro, List<QueMReg0210Bean> queMReg0210, BigDecimal codProd) {
		for (CliMP0210Bean mp0210 : cliMP0210.values()) {
			if (mp0210.getCodProd() == codProd.longValue()) {

				QueMReg0210Bean reg0210 = new QueMReg0210Bean();
				reg0210.setReg("0210");
				reg0210.setChave(String.valueOf(mp0210.getCodProd()));
				reg0210.setCodItemComp(mp0210.getProdutoNfe());
				reg0210.setQtdComp(BigDecimal.ZERO);
				reg0210.setPerda(BigDecimal.ZERO);

				// Quantity per unit and loss stay at zero unless both the produced and the
				// component quantities are positive. This keeps the divisions below from dividing
				// by zero.
				if (mp0210.getQtdProd().compareTo(BigDecimal.ZERO) > 0
						&& mp0210.getQtdComp().compareTo(BigDecimal.ZERO) > 0) {

					// Loss is computed only when the quantity spent is at least the component
					// quantity, so a shortfall leaves it at zero. Example: spent 12, component 10
					// gives (12 - 10) / 10 * 100 = 20.0000, rounded to 4 places.
					if (mp0210.getQtdGasta().compareTo(mp0210.getQtdComp()) >= 0) {
						reg0210.setPerda(BigDecimalUtil.getRounded(((mp0210.getQtdGasta().doubleValue()
								- mp0210.getQtdComp().doubleValue()) / mp0210.getQtdComp().doubleValue()) * 100, 4));
						// A loss of 100 or more is written as 99.
						if (reg0210.getPerda().doubleValue() >= 100) {
							reg0210.setPerda(BigDecimal.valueOf(99));
						}
					}
					// The component quantity is divided by the produced quantity and rounded to 6
					// places. Example: 10 / 4 = 2.500000.
					reg0210.setQtdComp(BigDecimalUtil
							.getRounded(mp0210.getQtdComp().doubleValue() / mp0210.getQtdProd().doubleValue(), 6));
				}

				queMReg0210.add(reg0210);
			}
		}

		// Records are ordered by the key compared as text, then by component item. Every record in
		// one call shares the same product key, so in practice the component item decides the
		// order.
		Collections.sort(queMReg0210, new Comparator<QueMReg0210Bean>() {
			@Override
			public int compare(QueMReg0210Bean o1, QueMReg0210Bean o2) {
				int r1 = o1.getChave().compareTo(o2.getChave());
				if (r1 != 0)
					return r1;
				return o1.getCodItemComp().compareTo(o2.getCodItemComp());
			}
		});
	}

	private void gravaRegistro0205(LivUEFDBean parametro, List<QueMReg0205Bean> queMReg0205, CliProd0200Bean mProd0200, QueMReg0200Bean mReg0200, DynamicVO queDadosProdVO) throws Exception {
		ResultSet rsTSIALTAnterior = null, tsialtCodigoProduto = null, tsialtReferencia = null;
		QueMReg0205Bean mReg0205 = null;

		queTSIAltProd.setNamedParameter("DHACAOINI", parametro.getDtInicial());
		queTSIAltProd.setNamedParameter("DHACAOFIM", XBase.encodeDateTime(parametro.getDtFinal(), 0, 0, 0));
		queTSIAltProd.setNamedParameter("CHAVE", mProd0200.getCodProd());
		ResultSet rsTSIAltProd = new ResultSetDecorator(queTSIAltProd.executeQuery(), "queTSIAltProd");

		try {
			while (rsTSIAltProd.next()) {
				// Checked on each row so a cancel request is seen inside long loops.
				BackgroundProcess.getInstance().isCanceledProcess();

				// For each change in the period, this reads the value in force before it. The 0205
				// line then spans from that earlier change to the current one.
				rsTSIALTAnterior = abreTSIALTAnterior("TGFPRO", String.valueOf(mProd0200.getCodProd()), "DESCRPROD", rsTSIAltProd.getTimestamp("DHACAO"));
				try {
					if (rsTSIALTAnterior.next()) {
						mReg0205 = new QueMReg0205Bean();
						// The old item code field is shown only from file version 2 on.
						mReg0205.setCod_Ant_ItemVisible(parametro.getVersaoArquivo() >= 2);
						mReg0205.setReg("0205");
						mReg0205.setDescr_Ant_Item(rsTSIALTAnterior.getString("CONTEUDO"));
						mReg0205.setDt_Ini(StringUtils.formatTimestamp(rsTSIALTAnterior.getTimestamp("DHACAO"), "ddMMyyyy"));
						mReg0205.setDt_Fim(StringUtils.formatTimestamp(rsTSIAltProd.getTimestamp("DHACAO"), "ddMMyyyy"));
						queMReg0205.add(mReg0205);
					}
				}
				finally {
					JdbcUtils.closeResultSet(rsTSIALTAnterior);
				}
			}
		}
		finally {
			JdbcUtils.closeResultSet(rsTSIAltProd);
		}
		// From version 2, a code change is also reported. PRODUTONFE 0 reads the product code
		// history and 1 reads the reference history. Any other value adds nothing.
		if (parametro.getVersaoArquivo() >= 2) {
			if (queDadosProdVO.asInt("PRODUTONFE") == 0) {
				tsialtCodigoProduto = dmEFD.abreTSIALTCodigoProduto(String.valueOf(mProd0200.getCodProd()), parametro.getDtInicial(), parametro.getDtFinal(), parametro.getCodEmpresa());
				try {
					// Only the first row is used, and an empty old code produces no line.
					if (tsialtCodigoProduto.next() && StringUtils.isNotEmpty(tsialtCodigoProduto.getString("CONTEUDO"))) {
						mReg0205 = new QueMReg0205Bean();
						mReg0205.setReg("0205");
						mReg0205.setDt_Ini(StringUtils.formatTimestamp(tsialtCodigoProduto.getTimestamp("DHACAO"), "ddMMyyyy"));
						mReg0205.setDt_Fim(StringUtils.formatTimestamp(tsialtCodigoProduto.getTimestamp("DHACAO"), "ddMMyyyy"));
						mReg0205.setCod_Ant_Item(tsialtCodigoProduto.getString("CONTEUDO"));
						queMReg0205.add(mReg0205);
					}
				}
				finally {
					JdbcUtils.closeResultSet(tsialtCodigoProduto);
				}
			}
			else {
				if (queDadosProdVO.asInt("PRODUTONFE") == 1) {
					tsialtReferencia = dmEFD.abreTSIALTReferencia(String.valueOf(mProd0200.getCodProd()), parametro.getDtInicial(), parametro.getDtFinal());
					try {
						while (tsialtReferencia.next()) {
							if (StringUtils.isNotEmpty(tsialtReferencia.getString("CONTEUDO"))) {
								// Only a reference equal to the current item code counts. The
								// first match ends the loop. Start and end dates are both that
								// change's date.
								if (tsialtReferencia.getString("CONTEUDO").equals(mReg0200.getCod_Item())) {
									mReg0205 = new QueMReg0205Bean();
									mReg0205.setReg("0205");
									mReg0205.setDt_Ini(StringUtils.formatTimestamp(tsialtReferencia.getTimestamp("DHACAO"), "ddMMyyyy"));
									mReg0205.setDt_Fim(StringUtils.formatTimestamp(tsialtReferencia.getTimestamp("DHACAO"), "ddMMyyyy"));
									mReg0205.setCod_Ant_Item(tsialtReferencia.getString("CONTEUDO"));
									queMReg0205.add(mReg0205);
									break;
								}
							}
						}
					}
					finally {
						JdbcUtils.closeResultSet(tsialtReferencia);
					}
				}
			}
		}
	}

	private void gravaRegistro0300(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0300", ""))
			return;
		List<QueMReg0300Bean> queMReg0300 = new ArrayList<QueMReg0300Bean>();
		List<QueMReg0305Bean> queMReg0305 = new ArrayList<QueMReg0305Bean>();
		List<String> lisProd = new ArrayList<String>();

		// Assets are written in CliBem0300Bean's natural order.
		Collections.sort(cliBem0300);
		for (CliBem0300Bean obj : cliBem0300) {
			BackgroundProcess.getInstance().isCanceledProcess();

			queDadosBem.setNamedParameter("CODPROD", obj.getCodProd());
			queDadosBem.setNamedParameter("CODBEM", obj.getCodBem());
			queDadosBem.setNamedParameter("DTFIM", parametro.getDtFinal());
			ResultSet rsDadosBem = null;
			try {
				rsDadosBem = new ResultSetDecorator(queDadosBem.executeQuery(), "queDadosBem");
				if (rsDadosBem.next()) {
					QueMReg0300Bean mReg0300 = new QueMReg0300Bean();
					mReg0300.setReg("0300");
					mReg0300.setCodIndBem(StringUtils.trim(rsDadosBem.getString("CODBEM")));
					mReg0300.setIdentMerc("1");
					// The description falls back from DESCRBEM to DESCRABREV, then to
					// "IMOBILIZADO" if it is still empty after trimming.
					if (StringUtils.isEmpty(rsDadosBem.getString("DESCRBEM")))
						mReg0300.setDescrItem(StringUtils.trim(StringUtils.copy(retirarLineFeed(rsDadosBem.getString("DESCRABREV")), 1, 250)));
					else
						mReg0300.setDescrItem(StringUtils.trim(StringUtils.copy(retirarLineFeed(rsDadosBem.getString("DESCRBEM")), 1, 250)));
					if (StringUtils.isEmpty(mReg0300.getDescrItem()))
						mReg0300.setDescrItem("IMOBILIZADO");
					mReg0300.setCodPrnc("");
					mReg0300.setCodCta(StringUtils.trim(rsDadosBem.getString("CTACTB")));
					guardarContaContabil(rsDadosBem.getBigDecimal("CODCTACTB"));
					// lisProd makes sure a product with several assets reports the missing account
					// only once.
					if (rsDadosBem.getInt("CODCTACTB") == 0 && !lisProd.contains(String.valueOf(obj.getCodProd()))) {
						lisProd.add(String.valueOf(obj.getCodProd()));
						gravarErro(parametro, BigDecimal.ZERO, BigDecimal.ZERO, "", "0300", "'Conta cont\u00e1bil 1' do Produto" + obj.getCodProd() + " n\u00e3o preenchida.");
					}
					mReg0300.setNrParc(rsDadosBem.getLong("QTDMESESCIAP"));
					queMReg0300.add(mReg0300);
					// If 0305 is not marked, this adds nothing and the 0300 line is written alone.
					gravaRegistro0305(parametro, queMReg0305, rsDadosBem);
					// gravando registros 0300 e 0305
					qtdReg0300 = qtdReg0300 + geraRegistro0300(parametro, queMReg0300, queMReg0305);
					// Clearing after each asset keeps one 0300 and its own 0305 lines per pass.
					// Without it, earlier assets would be written again under the next one.
					queMReg0300.clear();
					queMReg0305.clear();
				}
			}
			finally {
				JdbcUtils.closeResultSet(rsDadosBem);
			}
		}
		// gravando totalizacao 0300 e 0305
		gravaRegistro9900("0300", qtdReg0300);
		gravaRegistro9900("0305", qtdReg0305);
	}

	private int geraRegistro0300(LivUEFDBean parametro, List<QueMReg0300Bean> queMReg0300, List<QueMReg0305Bean> queMReg0305) throws Exception {
		int result = 0;
		for (QueMReg0300Bean mReg0300 : queMReg0300) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, mReg0300, mReg0300.getReg());
			result++;
			// The 0305 lines are written right after each 0300 line, and their count goes into
			// qtdReg0305 here, not in gravaRegistro0305.
			qtdReg0305 += geraRegistroComum(parametro, "0305", queMReg0305);
		}
		return result;
	}

	private void gravaRegistro0305(LivUEFDBean parametro, List<QueMReg0305Bean> queMReg0305, ResultSet rsDadosBem) throws Exception {
		if (!registroMarcado("0305", ""))
			return;
		QueMReg0305Bean mReg0305 = new QueMReg0305Bean();
		mReg0305.setReg("0305");
		// The null check comes first because getLong returns 0 for SQL NULL. A missing center
		// leaves CodCcus unset instead of 0.
		if (rsDadosBem.getBigDecimal("CODCENCUS") != null)
			mReg0305.setCodCcus(rsDadosBem.getLong("CODCENCUS"));
		mReg0305.setFunc(retirarLineFeed(rsDadosBem.getString("DESCRUTILBEMPRO")));
		if (StringUtils.isEmpty(mReg0305.getFunc()))
			mReg0305.setFunc(retirarLineFeed(rsDadosBem.getString("DESCRUTILBEM")));
		if (StringUtils.isEmpty(mReg0305.getFunc()))
			mReg0305.setFunc("IMOBILIZADO");
		guardarCentroCusto(rsDadosBem.getBigDecimal("CODCENCUS"));
		mReg0305.setVidaUtil(rsDadosBem.getString("VIDAUTIL"));
		queMReg0305.add(mReg0305);
	}

	/**
	 * Unlike accounts, a zero cost center is kept. gravaRegistro0600 writes it as the general
	 * fixed-asset center.
	 */
	private void guardarCentroCusto(BigDecimal codCenCus) {
		if (!cliCCusto0600.contains(codCenCus))
			cliCCusto0600.add(codCenCus);
	}

	/**
	 * A zero account code is never collected, so it never gets a 0500 line. Duplicates use
	 * BigDecimal.equals, which compares scale, so 1 and 1.00 would both be kept.
	 */
	private void guardarContaContabil(BigDecimal codCtaCtb) {
		if ((codCtaCtb.compareTo(BigDecimal.ZERO) != 0) && (!cliContas0500.contains(codCtaCtb)))
			cliContas0500.add(codCtaCtb);
	}

	private void gravaRegistro0400(LivUEFDBean parametro) throws Exception {
		ResultSetDecorator rs_queTOP = null;
		if (!registroMarcado("0400", ""))
			return;

		// Passing one day past the final date means a final date of 31/01 is queried as 01/02.
		queTOP.setNamedParameter("DTREF", XBase.addDayDateTime(parametro.getDtFinal(), 1));
		queMReg0400.clear();

		Collections.sort(cliTOP0400);
		for (BigDecimal cliTOP0400CODTIPOPER : cliTOP0400) {
			BackgroundProcess.getInstance().isCanceledProcess();
			queTOP.setNamedParameter("CODTIPOPER", cliTOP0400CODTIPOPER);
			try {
				rs_queTOP = new ResultSetDecorator(queTOP.executeQuery(), "queTOP");
				if (rs_queTOP.next()) {
					QueMReg0400Bean mReg0400 = new QueMReg0400Bean();
					mReg0400.setReg("0400");
					mReg0400.setCodNat(cliTOP0400CODTIPOPER.toString());

					if (StringUtils.isEmpty(rs_queTOP.getString("NATOPERSPED")))
						mReg0400.setDescrNat(StringUtils.getNullAsEmpty(rs_queTOP.getString("DESCROPER")).trim());
					else
						mReg0400.setDescrNat(StringUtils.getNullAsEmpty(rs_queTOP.getString("NATOPERSPED")).trim());
					queMReg0400.add(mReg0400);
				}
			}
			finally {
				JdbcUtils.closeResultSet(rs_queTOP);
			}
		}
		// gravando registro 0400
		qtdReg0400 = geraRegistroComum(parametro, "0400", queMReg0400);
		// gravando totalizacao registro 0400
		gravaRegistro9900("0400", qtdReg0400);
		queMReg0400.clear();
	}

	private void gravaRegistro0450(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0450", ""))
			return;
		queMReg0450.clear();
		for (Long cliInf0450COD_INF : cliInf0450) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO queDadosObsVO = null;
			try {
				queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", BigDecimal.valueOf(cliInf0450COD_INF));
			}
			catch (FinderException ignored) {
			}
			if (queDadosObsVO != null) {
				QueMReg0450Bean mReg0450 = new QueMReg0450Bean();
				mReg0450.setReg("0450");
				mReg0450.setCodInf(cliInf0450COD_INF.toString());
				mReg0450.setTxt(retirarLineFeed(queDadosObsVO.asString("OBSERVACAO")));
				queMReg0450.add(mReg0450);
			}
		}
		// ordenando lista
		Collections.sort(queMReg0450);
		// gravando registro 0450
		qtdReg0450 = geraRegistroComum(parametro, "0450", queMReg0450);
		// gravando totalizacao registro 0450
		gravaRegistro9900("0450", qtdReg0450);
		queMReg0450.clear();
	}

	private void gravaRegistro0460(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0460", ""))
			return;
		queMReg0460.clear();
		for (BigDecimal cliObs0460COD_OBS : cliObs0460) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO queDadosObsVO = null;
			try {
				queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", cliObs0460COD_OBS);
			}
			catch (FinderException ignored) {
			}
			if (queDadosObsVO != null) {
				QueMReg0460Bean mReg0460 = new QueMReg0460Bean();
				mReg0460.setReg("0460");
				mReg0460.setCodObs(cliObs0460COD_OBS.toString());
				mReg0460.setTxt(retirarLineFeed(queDadosObsVO.asString("OBSERVACAO")));
				queMReg0460.add(mReg0460);
			}
		}
		// ordenando lista
		Collections.sort(queMReg0460);
		// gravando registro 0460
		qtdReg0460 = geraRegistroComum(parametro, "0460", queMReg0460);
		// gravando totalizacao registro 0460
		gravaRegistro9900("0460", qtdReg0460);
		queMReg0460.clear();
	}

	private void gravaRegistro0500(LivUEFDBean parametro) throws Exception {
		ResultSetDecorator rs_queDadosConta = null;
		if (!registroMarcado("0500", ""))
			return;
		queMReg0500.clear();
		Collections.sort(cliContas0500);
		for (BigDecimal cliContas0500CODCTACTB : cliContas0500) {
			BackgroundProcess.getInstance().isCanceledProcess();
			queDadosConta.setNamedParameter("CODCTACTB", cliContas0500CODCTACTB);
			queDadosConta.setNamedParameter("DTINI", parametro.getDtInicial());
			queDadosConta.setNamedParameter("DTFIM", parametro.getDtFinal());
			try {
				rs_queDadosConta = new ResultSetDecorator(queDadosConta.executeQuery(), "queDadosConta");
				// One account can return several rows, and each becomes its own 0500 line.
				while (rs_queDadosConta.next()) {

					BackgroundProcess.getInstance().isCanceledProcess();

					QueMReg0500Bean mReg0500 = new QueMReg0500Bean();
					String dtAlt;
					// Without DTINCALT, a fixed date string is written so the field is never
					// empty.
					if (rs_queDadosConta.getTimestamp("DTINCALT") != null)
						dtAlt = StringUtils.formatTimestamp(rs_queDadosConta.getTimestamp("DTINCALT"), "ddMMyyyy");
					else
						dtAlt = "30121899";
					mReg0500.setReg("0500");
					mReg0500.setDtAlt(dtAlt);
					mReg0500.setCodNatCc(StringUtils.trim(rs_queDadosConta.getString("CODGRUPOCTA")));
					// Only ANALITICA "S" gives "A". Any other value, null included, gives "S".
					mReg0500.setIndCta("S".equals(rs_queDadosConta.getString("ANALITICA")) ? "A" : "S");
					mReg0500.setNivel(rs_queDadosConta.getLong("GRAU"));
					mReg0500.setCodCta(StringUtils.trim(rs_queDadosConta.getString("CTACTB")));
					mReg0500.setNomeCta(StringUtils.trim(rs_queDadosConta.getString("DESCRCTA")));
					queMReg0500.add(mReg0500);
				}
			}
			finally {
				JdbcUtils.closeResultSet(rs_queDadosConta);
			}
		}
		// gravando registro 0500
		qtdReg0500 = geraRegistroComum(parametro, "0500", queMReg0500);
		// gravando totalizacao registro 0500
		gravaRegistro9900("0500", qtdReg0500);
		queMReg0500.clear();
	}

	private void gravaRegistro0600(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("0600", ""))
			return;
		ResultSetDecorator rs_queDadosCCusto = null;
		queMReg0600.clear();

		Collections.sort(cliCCusto0600);
		for (BigDecimal cliCCusto0600CODCENCUS : cliCCusto0600) {
			BackgroundProcess.getInstance().isCanceledProcess();
			Timestamp dtAlteracao = null;
			String descrCenCus = null;

			// A zero center has no row of its own. Its date comes from the DTNASC of the partner
			// on the current 0000 row, so rs_queReg0000 must already be positioned on that row.
			if (BigDecimalUtil.getValueOrZero(cliCCusto0600CODCENCUS).compareTo(BigDecimal.ZERO) == 0) {
				if (rs_queReg0000.getInt("CODPARC") > 0) {
					queDadosParceiro.setNamedParameter("CODPARC", rs_queReg0000.getBigDecimal("CODPARC"));
					ResultSetDecorator rs_queDadosPar = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");

					try {
						if (rs_queDadosPar.next())
							dtAlteracao = rs_queDadosPar.getTimestamp("DTNASC");
					}
					finally {
						JdbcUtils.closeResultSet(rs_queDadosPar);
					}
				}
				descrCenCus = "IMOBILIZADO GERAL";
			}
			else {
				queDadosCCusto.setNamedParameter("CODCENCUS", cliCCusto0600CODCENCUS);
				queDadosCCusto.setNamedParameter("DTINI", parametro.getDtInicial());
				queDadosCCusto.setNamedParameter("DTFIM", parametro.getDtFinal());
				rs_queDadosCCusto = new ResultSetDecorator(queDadosCCusto.executeQuery(), "queDadosCCusto");
				try {
					if (rs_queDadosCCusto.next()) {
						dtAlteracao = rs_queDadosCCusto.getTimestamp("DTINCALT");
						descrCenCus = rs_queDadosCCusto.getString("DESCRCENCUS");
					}
				}
				finally {
					JdbcUtils.closeResultSet(rs_queDadosCCusto);
				}
			}
			// When no date is found, the start of the period is used.
			if (dtAlteracao == null)
				dtAlteracao = parametro.getDtInicial();

			QueMReg0600Bean mReg0600 = new QueMReg0600Bean();
			mReg0600.setReg("0600");
			mReg0600.setDtAlt(StringUtils.formatTimestamp(dtAlteracao, "ddMMyyyy"));
			mReg0600.setCodCcus(cliCCusto0600CODCENCUS.toString());
			mReg0600.setCcus(StringUtils.trim(descrCenCus));
			queMReg0600.add(mReg0600);
		}
		// gravando registro 0600
		qtdReg0600 = geraRegistroComum(parametro, "0600", queMReg0600);
		// gravando totalizacao registro 0600
		gravaRegistro9900("0600", qtdReg0600);
		queMReg0600.clear();
	}

	/**
	 * Sorting a copy leaves the caller's collection in its order.
	 */
	private int geraRegistroComum(LivUEFDBean param, String reg, Collection itens, Comparator comparable) throws Exception {
		List listaParaSort = new ArrayList(itens);
		// ordena interna
		Collections.sort(listaParaSort, comparable);

		return geraRegistroComum(param, reg, listaParaSort);
	}

	/**
	 * A null list writes nothing and returns 0. The return value is the number of lines written.
	 */
	private int geraRegistroComum(LivUEFDBean param, String reg, List<?> list) throws Exception {
		int result = 0;
		if (list != null) {
			for (Object obj : list) {
				BackgroundProcess.getInstance().isCanceledProcess();

				result++;
				insereLinhaTXT(param, obj, reg);
			}
		}
		return result;
	}

	/**
	 * Lines follow the map's iteration order. Only the values are written.
	 */
	private int geraRegistroComum(LivUEFDBean param, String reg, Map<?, ?> map) throws Exception {
		int result = 0;
		for (Map.Entry<?, ?> obj : map.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;
			insereLinhaTXT(param, obj.getValue(), reg);
		}
		return result;
	}

    // Generates block D of the EFD file: D001, the D100 and D500/D600 groups and the D990 closing record.
    private void geraBlocoD(LivUEFDBean parametro) throws Exception {
    	
    	
    	ResultSetDecorator rs_queRegD100 = null;
    	ResultSetDecorator rs_queRegD500 = null;

    	// With block D unmarked, nothing is written and the counters keep their previous values.
    	if(!blocoMarcado("D")) {
    		return;
    	}
    	
    	if(registroMarcado("D100", "")) {
    		rs_queRegD100 = abreRegD100(parametro);    		
    	}

    	// D695 with "S" also opens this query, because geraRegistroD001 reads it to decide whether
    	// the block has data.
    	if(registroMarcado("D500", "") || registroMarcado("D600", "") || registroMarcado("D695", "S")) {
    		rs_queRegD500 = abreRegD500(parametro);
    	}

    	try {
    		
    		// The counters are fields and keep their values from earlier runs. Resetting them here
    		// limits the 9900 and D990 totals to this run.
    		qtdRegD001 = 0;
    		qtdRegD100 = 0;
    		qtdRegD101 = 0;
    		qtdRegD110 = 0;
    		qtdRegD120 = 0;
    		qtdRegD130 = 0;
    		qtdRegD140 = 0;
    		qtdRegD150 = 0;
    		qtdRegD160 = 0;
    		qtdRegD161 = 0;
    		qtdRegD170 = 0;
    		qtdRegD180 = 0;
    		qtdRegD190 = 0;
    		qtdRegD195 = 0;
    		qtdRegD197 = 0;
    		qtdRegD500 = 0;
    		qtdRegD510 = 0;
    		qtdRegD520 = 0;
    		qtdRegD530 = 0;
    		qtdRegD590 = 0;
    		qtdRegD600 = 0;
    		qtdRegD610 = 0;
    		qtdRegD620 = 0;
    		qtdRegD690 = 0;
    		qtdRegD990 = 0;
    		
    		// This must run before the record writers. Its test calls next() on both result sets,
    		// which moves each cursor forward before gravaRegistroD100 and gravaRegistroD500
    		// receive them.
    		geraRegistroD001(parametro, rs_queRegD100, rs_queRegD500);

    		if(registroMarcado("D100", "")) {
    			gravaRegistroD100(parametro, rs_queRegD100);
    			
    			// Totalizadores
    			gravaRegistro9900("D100", qtdRegD100);
    			gravaRegistro9900("D101", qtdRegD101);
    			gravaRegistro9900("D110", qtdRegD110);
    			gravaRegistro9900("D120", qtdRegD120);
    			gravaRegistro9900("D130", qtdRegD130);
    			gravaRegistro9900("D140", qtdRegD140);
    			gravaRegistro9900("D150", qtdRegD150);
    			gravaRegistro9900("D160", qtdRegD160);
    			gravaRegistro9900("D161", qtdRegD161);
    			gravaRegistro9900("D170", qtdRegD170);
    			gravaRegistro9900("D180", qtdRegD180);
    			gravaRegistro9900("D190", qtdRegD190);
    			gravaRegistro9900("D195", qtdRegD195);
    			gravaRegistro9900("D197", qtdRegD197);

    		}

    		queMRegD100.clear();
    		queMRegD101.clear();
    		queMRegD110.clear();
    		queMRegD120.clear();
    		queMRegD130.clear();
    		queMRegD140.clear();
    		queMRegD150.clear();
    		queMRegD160.clear();
    		queMRegD161.clear();
    		queMRegD170.clear();
    		queMRegD180.clear();
    		queMRegD190.clear();

    		// The C195/C197 collections are emptied after the D100 group whether or not D100 was
    		// marked.
    		queMRegC195.clear();
    		queMRegC197.clear();

    		if(registroMarcado("D500", "") || registroMarcado("D600", "")) {

    			// The auxiliary lists go into this call, and queMAuxD600 is then handed to
    			// gravaRegistroD600. The condition includes D600 so that this call always precedes
    			// that one when D600 is marked.
    			gravaRegistroD500(parametro, rs_queRegD500, queMRegD500, queMRegD510, queMRegD520, queMRegD530, queMRegD590, queMAuxD600, queMAuxD610);

    			// Totalizadores
    			gravaRegistro9900("D500", qtdRegD500);
    			gravaRegistro9900("D510", qtdRegD510);
    			gravaRegistro9900("D520", qtdRegD520);
    			gravaRegistro9900("D530", qtdRegD530);
    			gravaRegistro9900("D590", qtdRegD590);

    			queMRegD500.clear();
    			queMRegD510.clear();
    			queMRegD520.clear();
    			queMRegD530.clear();
    			queMRegD590.clear();

    		}

    		if(registroMarcado("D600", "")) {
    			gravaRegistroD600(queMRegD600, queMRegD610, queMRegD620, queMRegD690, queMAuxD600);

    			// Totalizadores
    			gravaRegistro9900("D600", qtdRegD600);
    			gravaRegistro9900("D610", qtdRegD610);
    			gravaRegistro9900("D620", qtdRegD620);
    			gravaRegistro9900("D690", qtdRegD690);

    			// The auxiliary lists are emptied only in this branch, so with D500 marked and
    			// D600 not, they keep their contents.
    			queMAuxD600.clear();
    			queMAuxD610.clear();
    			queMRegD600.clear();
    			queMRegD610.clear();
    			queMRegD620.clear();
    			queMRegD690.clear();
    		}

    		if(registroMarcado("D990", "")) {
    			// D990 counts itself in the block total computed below.
    			qtdRegD990 = 1;
    		}

    		// Every counter of the block, D001 and D990 included, must be added here, or the D990
    		// total comes out short. Example: D001 1, two D100, one D190 and D990 1 give 5.
    		qtdRegBlocoD = qtdRegD001 + qtdRegD100 + qtdRegD101 + qtdRegD110 + qtdRegD120 + qtdRegD130 + qtdRegD140 +
    			qtdRegD150 + qtdRegD160 + qtdRegD161 + qtdRegD170 + qtdRegD180 + qtdRegD190 + qtdRegD195 + qtdRegD197 +
    			qtdRegD500 + qtdRegD510 + qtdRegD520 + qtdRegD530 + qtdRegD590 + qtdRegD600 + qtdRegD610 + qtdRegD620 +
    			qtdRegD690 + qtdRegD990;

    		geraTotalizador(parametro, "D990", qtdRegBlocoD);
    		gravaRegistro9900("D990", qtdRegD990);

    	} finally {
    		// Either result set is still null when none of the records that open it were selected.
    		JdbcUtils.closeResultSet(rs_queRegD100);
    		JdbcUtils.closeResultSet(rs_queRegD500);
    	}

    }

    private ResultSetDecorator abreRegD100(LivUEFDBean parametro) throws Exception {
    	// The shared queRegD100 is rebound with company and period on every call.
    	queRegD100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    	queRegD100.setNamedParameter("DTINI", parametro.getDtInicial());
    	queRegD100.setNamedParameter("DTFIM", parametro.getDtFinal());
		return new ResultSetDecorator(queRegD100.executeQuery(), "queRegD100");
    }

    private ResultSetDecorator abreRegD500(LivUEFDBean parametro) throws Exception {
    	queRegD500.setNamedParameter("CODEMP", parametro.getCodEmpresa());
    	queRegD500.setNamedParameter("DTINI", parametro.getDtInicial());
    	queRegD500.setNamedParameter("DTFIM", parametro.getDtFinal());
		return new ResultSetDecorator(queRegD500.executeQuery(), "queRegD500");
    }

    // D001 opening record: indicator "0" when the block has data, "1" otherwise.
    private void geraRegistroD001(LivUEFDBean parametro, ResultSetDecorator rs_queRegD100, ResultSetDecorator rs_queRegD500) throws Exception {

    	String strLinha;
    	String ind_dad;
    	
    	if(!registroMarcado("D001", "")) {
    		return;
    	}

    	// && binds tighter than ||, so the block has data when D100 is marked and its query has a
    	// row, or when the D500 query is open, has a row and D500, D600, or D695 with "S" and a
    	// non-empty rxMemD695 is marked. rs_queRegD100 is only read when D100 is marked, which is
    	// the same condition under which it was opened.
    	if(registroMarcado("D100", "") && rs_queRegD100.next()
    			|| rs_queRegD500 != null && rs_queRegD500.next()
   				&& (registroMarcado("D500", "") || registroMarcado("D600", "")
   						|| registroMarcado("D695", "S") && !rxMemD695.isEmpty())) {
    		ind_dad = "0";
    	} else {
    		ind_dad = "1";
    	}
        
        strLinha = "|D001|" + ind_dad + "|";
        insereLinhaEFD(parametro, strLinha);
        qtdRegD001 = 1;

        gravaRegistro9900("D001", qtdRegD001);
    }

	/* Dominios */

	
	/**
	 * Writes the unused numbers first, then one D100 per note with its child records. Each note is
	 * buffered in the lists, flushed and cleared before the next one.
	 */
	private void gravaRegistroD100(LivUEFDBean parametro, ResultSetDecorator rs_queRegD100) throws Exception {

		Collection<BigDecimal> notasD195 = new ArrayList<>();

		// Clears buffers that may still hold data from an earlier run, so nothing leaks into this
		// file.
		queMRegD100.clear();
		queMRegD101.clear();
		queMRegD110.clear();
		queMRegD120.clear();
		queMRegD130.clear();
		queMRegD140.clear();
		queMRegD150.clear();
		queMRegD160.clear();
		queMRegD161.clear();
		queMRegD170.clear();
		queMRegD180.clear();
		queMRegD190.clear();
		queMRegC195.clear();
		queMRegC197.clear();

		// Processa as inutilizações;
		if (registroMarcado("D100", "S")) {
			queTGFINUD100.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTGFINUD100.setNamedParameter("DTINI", parametro.getDtInicial());
			queTGFINUD100.setNamedParameter("DTFIM", parametro.getDtFinal());

			XBase.colocarEmpresaDeNumeracaoInutilizada(queTGFINUD100, "INU");

			ResultSet rs_queTGFINUD100 = new ResultSetDecorator(queTGFINUD100.executeQuery(), "queTGFINUD100");

			try {
				while (rs_queTGFINUD100.next()) {
					// Unused numbers go out directly as situation 05 with blank values and are
					// counted here, outside geraRegistroD100.
					QueMRegD100Bean d100 = new QueMRegD100Bean();
					
					d100.setCODMUNORIGVisible(parametro.getVersaoArquivo() >= 11);					
					d100.setCODMUNDESTVisible(parametro.getVersaoArquivo() >= 11);
		    
					d100.setReg("D100");
					d100.setIndOper("1");
					d100.setIndEmit(IND_EMIT_PROPRIA);
					d100.setCodMod(dmTsi.getCodModDocGov(rs_queTGFINUD100.getBigDecimal("CODMODDOC")));
					d100.setCodSit("05");
					d100.setSer(rs_queTGFINUD100.getString("SERIENOTA"));
					d100.setNumDoc(rs_queTGFINUD100.getLong("NUMNOTA"));
					d100.setVlDoc("");
					d100.setVlDesc("");
					d100.setVlBcIcms("");
					d100.setVlIcms("");

					insereLinhaTXT(parametro, d100, d100.getReg());

					qtdRegD100++;
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFINUD100);
			}
		}

		// The result set is rewound because it may already have been read; it must be scrollable
		// for this to work.
		rs_queRegD100.beforeFirst();
		while (rs_queRegD100.next()) {

			BackgroundProcess.getInstance().isCanceledProcess();
			if (!registroMarcado("D100", rs_queRegD100.getString("ENTSAI")))
				continue;

			// Recomputed for every note so the flag never carries over from the previous one.
			fbooConfirmouDescontoGrandeCarga = estbib.getFUsaDescGrdCar()
					&& dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegD100.getInt("NUNOTA"));

			QueMRegD100Bean d100 = new QueMRegD100Bean();
			d100.setReg("D100");
			d100.setChave(rs_queRegD100.getBigDecimal("NUNOTA"));
			d100.setIndOper(dmTsi.getIndOper(rs_queRegD100.getString("ENTSAI")));
			d100.setIndEmit(dmTsi.getIndEmit(rs_queRegD100.getString("ENTSAI"), rs_queRegD100.getString("BASENUMERACAO"),
					rs_queRegD100.getString("TIPMOV"), rs_queRegD100.getString("ATUALLIVFIS"),
					"T".equals(rs_queRegD100.getString("NFE"))));
			d100.setCodMod(dmTsi.getCodModDocGov(rs_queRegD100.getBigDecimal("CODMODDOC")));
			d100.setCodSit(dmTsi.getCodSit(d100.getCodMod(), rs_queRegD100));
			d100.setSer(StringUtils.getNullAsEmpty(rs_queRegD100.getString("SERIENOTA")).trim());
			d100.setSub("");

			d100.setNumDoc(rs_queRegD100.getLong("NUMNOTA"));
			d100.setChvCte("");

			// The key is filled from version 4 on, or when the company is the issuer. CHAVECTE
			// comes first; for origins other than F, CHAVENFE is used, falling back to
			// CHAVENFENOTA.
			if (parametro.getVersaoArquivo() >= 4 || IND_EMIT_PROPRIA.equals(d100.getIndEmit())) {
				if (StringUtils.isNotEmpty(rs_queRegD100.getString("CHAVECTE"))) {
					d100.setChvCte(rs_queRegD100.getString("CHAVECTE"));
				} else if (!"F".equals(rs_queRegD100.getString("ORIGEM"))) {
					d100.setChvCte(StringUtils.isNotEmpty(rs_queRegD100.getString("CHAVENFE"))
							? rs_queRegD100.getString("CHAVENFE")
							: rs_queRegD100.getString("CHAVENFENOTA"));
				}
			}

			d100.setTpCte("");

			d100.setChvCteRef(rs_queRegD100.getString("CHAVECTEREF"));

			// Situations 02 to 05 are treated as cancelled: every value stays blank, and no D101
			// to D190 child or D195 block is produced for the note.
			boolean booCancelado = Arrays.asList("02", "03", "04", "05").contains(d100.getCodSit());

			d100.setCODMUNORIGVisible(parametro.getVersaoArquivo() >= 11);					
			d100.setCODMUNDESTVisible(parametro.getVersaoArquivo() >= 11);
			
			if (booCancelado) {
				d100.setTpCte("");
				d100.setCodPart("");
				d100.setDtDoc("");
				d100.setDtAP("");
				d100.setCodInf("");
				d100.setIndFrt("");
				d100.setVlDoc("");
				d100.setVlDesc("");
				d100.setVlServ("");
				d100.setVlBcIcms("");
				d100.setVlIcms("");
				d100.setVlNt("");
			} else {

				// CTE
				if ("57".equals(d100.getCodMod())) {
					if (dmTsi.empresaTemCtrc(rs_queRegD100.getBigDecimal("CODEMP"))
							|| StringUtils.getNullAsEmpty(rs_queRegD100.getString("TIPOCTE")).length() <= 0) {
						d100.setTpCte("0");

						if ("S".equals(rs_queRegD100.getString("COMPLEMENTO"))) {
							d100.setTpCte("1");
						} else if (!"".equals(rs_queRegD100.getString("CHAVECTEREF"))) {
							d100.setTpCte("2");
						} else if (booRefCTE && "E".equals(rs_queRegD100.getString("ORIGEM"))) {
							/* Verifica se a nota referencia outro CT-e */
							try {
								final DynamicVO queCabRefCTEVO = (DynamicVO) entityFacade
										.findEntityByPrimaryKeyAsVO("CabecalhoNota", rs_queRegD100.getBigDecimal("NUNOTA"));
								
								// AD_REFCTE is checked for presence first because the entity may
								// not declare it.
								if (queCabRefCTEVO.containsProperty("AD_REFCTE")
										&& StringUtils.isNotEmpty(queCabRefCTEVO.asString("AD_REFCTE"))) {
									d100.setTpCte("2");
								}
							} catch (FinderException ignored) {}
						}
					} else {
						// Verifica se é normal, complementar, de anulação ou substituto;
						switch (rs_queRegD100.getString("TIPOCTE").charAt(0)) {
						case 'N':
							d100.setTpCte("0");
							break;

						case 'C':
							d100.setTpCte("1");
							break;

						case 'A':
							d100.setTpCte("2");
							break;

						case 'S':
							d100.setTpCte("3");
							break;

						}
					}
				}

				d100.setCodCta("");

				d100.setCodPart(dmTsi.getCodPart(rs_queRegD100.getString("ORIGEM"),
						rs_queRegD100.getString("EMPPARC"), d100.getIndOper(), d100.getCodMod(),
						rs_queRegD100.getBigDecimal("CODPARC")));
				
				// The participant code must be numeric, or parseInt throws.
				if (!"".equals(d100.getCodPart()))
					guardarParceiro(new BigDecimal(Integer.parseInt(d100.getCodPart())), "D100");

				d100.setDtDoc(StringUtils.formatTimestamp(rs_queRegD100.getTimestamp("DTDOC"), "ddMMyyyy"));
				d100.setDtAP(StringUtils.formatTimestamp(rs_queRegD100.getTimestamp("DHMOV"), "ddMMyyyy"));

				// The D195 list holds only the current note.
				fintChaveC195 = 0;
				notasD195.clear();
				notasD195.add(rs_queRegD100.getBigDecimal("NUNOTA"));

				if ("F".equals(rs_queRegD100.getString("ORIGEM"))) {
					// Origin F uses VLRCTB for both document and service value with zero discount.
					// Its freight indicator comes from the origin alone.
					d100.setVlDoc(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRCTB"))));
					d100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
					d100.setIndFrt(getInd_Frt(parametro, rs_queRegD100.getString("ORIGEM"),
							rs_queRegD100.getString("ENTSAI"), BigDecimal.ZERO, 0, 0, 0));
					d100.setVlServ(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRCTB"))));
					
					d100.setCodInf("");
				} else {
					d100.setVlDoc(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRCTB"))));

					BigDecimal vlrDescPorTermoAcordo = BigDecimal.ZERO;

					// Com termo de acordo, o valor do ICMS é somado ao desconto da nota.
					if (((rs_queRegD100.getInt("CODMODDOC") == 57) || (rs_queRegD100.getInt("CODMODDOC") == 67))
							&& "S".equals(rs_queRegD100.getString("TERMACORDNOTA"))
							&& "S".equals(rs_queRegD100.getString("PERMFINMENORVLRNOTA"))
							&& rs_queRegD100.getBigDecimal("ATUALFIN").intValue() != 0) {
						vlrDescPorTermoAcordo = rs_queRegD100.getBigDecimal("VLRICMS");
					}

					// A negative item discount is not added. With VLRDESCTOT 10 and item discount
					// -3 the discount is 10; with item discount 3 it is 13, plus the ICMS under a
					// term of agreement.
					if (rs_queRegD100.getFloat("VLRDESCTOTITEM") < 0.0f) {
						d100.setVlDesc(PersistenceHelper.formatBigDecimal(BigDecimalUtil
								.getValueOrZero(rs_queRegD100.getBigDecimal("VLRDESCTOT")).add(vlrDescPorTermoAcordo)));
					} else {
						d100.setVlDesc(PersistenceHelper.formatBigDecimal(
								BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRDESCTOT"))
										.add(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRDESCTOTITEM"))).add(vlrDescPorTermoAcordo)));
					}

					d100.setIndFrt(getInd_Frt(parametro, rs_queRegD100.getString("ORIGEM"),
							rs_queRegD100.getString("ENTSAI"), rs_queRegD100.getBigDecimal("VLRNOTA"),
							rs_queRegD100.getInt("CODPARC"), rs_queRegD100.getInt("CODPARCREMETENTE"),
							rs_queRegD100.getInt("CODPARCDEST")));
					d100.setVlServ(PersistenceHelper
							.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRNOTA"))));
					
					d100.setCodInf("");
					
					if (rs_queRegD100.getInt("CODOBSPADRAO") != 0) {
						DynamicVO queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", rs_queRegD100.getBigDecimal("CODOBSPADRAO"));
						
						// The standard note becomes COD_INF only when marked "I", and it is then
						// registered for 0450.
						if ("I".equals(queDadosObsVO.asString("GERAREFD"))) {
							d100.setCodInf(rs_queRegD100.getString("CODOBSPADRAO"));
							guardarInf0450(rs_queRegD100.getLong("CODOBSPADRAO"));
						}
					}
				}

				d100.setVlBcIcms(PersistenceHelper
						.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("BASEICMS"))));
				d100.setVlIcms(PersistenceHelper
						.formatBigDecimal(BigDecimalUtil.getValueOrZero(rs_queRegD100.getBigDecimal("VLRICMS"))));
				
				d100.setVlNt(PersistenceHelper.formatBigDecimal(BigDecimal.ZERO));
				
				// Municipality codes apply only from version 11 and to models 8, 57 and 67; a zero
				// code is left blank.
				if ((parametro.getVersaoArquivo() >= 11) && (Arrays.asList("8", "57", "67").contains(d100.getCodMod()))) {
					String codMunFisIniCTe = rs_queRegD100.getInt("CODMUNFISINICTE") == 0 ? "" : Integer.toString(rs_queRegD100.getInt("CODMUNFISINICTE"));
					String codMunFisFimCTe = rs_queRegD100.getInt("CODMUNFISFIMCTE") == 0 ? "" : Integer.toString(rs_queRegD100.getInt("CODMUNFISFIMCTE"));
					
					d100.setCodMunOrig(codMunFisIniCTe);
				    d100.setCodMunDest(codMunFisFimCTe);
			    }
			}

			queMRegD100.add(d100);

			// D195 is produced from version 5 only, for notes not of origin F and not cancelled.
			if ((parametro.getVersaoArquivo() >= 5) && (!"F".equals(rs_queRegD100.getString("ORIGEM"))) && (!booCancelado)) {
				AntRegC100 antRegC100 = new AntRegC100();
				antRegC100.origem = rs_queRegD100.getString("ORIGEM");
				antRegC100.entSai = rs_queRegD100.getString("ENTSAI");
				antRegC100.codEmp = rs_queRegD100.getBigDecimal("CODEMP");
				antRegC100.nuNota = rs_queRegD100.getBigDecimal("NUNOTA");

				gravaRegistroC195("D195", notasD195, antRegC100, rs_queReg0000, queMRegC195, queMRegC197);
			}

			if (!booCancelado) {

				// Se for uma via fiscal o registro da D190 vem da
				// financeira
				if ("F".equals(rs_queRegD100.getString("ORIGEM"))) {
					// Processa D190 - Resumos por CFOP
					queReg590.setNamedParameter("ORIGEM", rs_queRegD100.getString("ORIGEM"));
					queReg590.setNamedParameter("NUNOTA", rs_queRegD100.getInt("NUNOTA"));

					rs_queReg590 = new ResultSetDecorator(queReg590.executeQuery(), "queReg590");

					try {
						while (rs_queReg590.next()) {

							BackgroundProcess.getInstance().isCanceledProcess();

							int intCodCFO = rs_queReg590.getInt("CODCFO");

							// The CFOP is scaled by 100 here, so 5353 becomes 535300.
							if (parametro.isUseJBSoft()) {
								intCodCFO = intCodCFO * 100;
							}

							gravaRegistroD190(rs_queRegD100, rs_queReg590.getString("CODTRIB"), intCodCFO,
									rs_queReg590.getBigDecimal("ALIQICMS"), rs_queReg590.getBigDecimal("VLRCTB"),
									rs_queReg590.getBigDecimal("BASEICMS"), rs_queReg590.getBigDecimal("VLRICMS"),
									BigDecimal.ZERO);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queReg590);
					}
				} else {

					gravaRegistroD101(rs_queRegD100, parametro);					

					// Model 7 is the only one that passes true to D110.
					if (rs_queRegD100.getInt("CODMODDOC") == 7) {
						gravaRegistroD110(parametro, rs_queRegD100, d100, true);
					} else {
						gravaRegistroD110(parametro, rs_queRegD100, d100, false);
					}
				}

				gravaRegistroD120(rs_queRegD100);
				gravaRegistroD130(rs_queRegD100);
				gravaRegistroD140();
				gravaRegistroD150();
				gravaRegistroD160(rs_queRegD100);
				gravaRegistroD170();
				gravaRegistroD180();
			}

			// Writes the buffered note with its children and returns the count. The lists are
			// cleared afterwards so no child is written under the next note.
			qtdRegD100 += geraRegistroD100(parametro);
			queMRegD100.clear();
			queMRegD101.clear();
			queMRegD110.clear();
			queMRegD120.clear();
			queMRegD130.clear();
			queMRegD140.clear();
			queMRegD150.clear();
			queMRegD160.clear();
			queMRegD161.clear();
			queMRegD170.clear();
			queMRegD180.clear();
			queMRegD190.clear();
			queMRegC195.clear();
			queMRegC197.clear();
		}
	}

	private void gravaRegistroD101(ResultSetDecorator rs_queRegD100, LivUEFDBean parametro) throws Exception {		
		// D101 is skipped before version 9 or when it is not marked. Otherwise it is produced only
		// when at least one of the three amounts is above zero.
		if ((parametro.getVersaoArquivo() < 9) || (!registroMarcado("D101", "")))
			return;

		if ((rs_queRegD100.getBigDecimal("VLRICMSDIFALREM").compareTo(BigDecimal.ZERO) > 0)
				|| (rs_queRegD100.getBigDecimal("VLRICMSDIFALDEST").compareTo(BigDecimal.ZERO) > 0)
				|| (rs_queRegD100.getBigDecimal("VLRICMSFCP").compareTo(BigDecimal.ZERO) > 0)) {
			QueMRegD101Bean d101 = new QueMRegD101Bean();

			d101.setReg("D101");
			d101.setVlFcpUfDest(rs_queRegD100.getBigDecimal("VLRICMSFCP"));
			d101.setVlIcmsUfDest(rs_queRegD100.getBigDecimal("VLRICMSDIFALDEST"));
			d101.setVlIcmsUfRem(rs_queRegD100.getBigDecimal("VLRICMSDIFALREM"));

			queMRegD101.add(d101);
		}
	}

	/**
	 * Checks run in order and the first match wins, so a partner equal to both recipient and
	 * sender counts as recipient. From version 5, an exit with freight 100 and codParc equal to
	 * codParcDest gives "1"; before version 5 the same input gives "2".
	 */
	private String getInd_Frt(LivUEFDBean parametro, String origem, String entSai, BigDecimal vlrFrete, int codParc,
			int codParcRemetente, int codParcDest) {
		if (parametro.getVersaoArquivo() >= 5) {
			if ("F".equals(origem))
				return "1";
			if ("E".equals(entSai))
				return "1";
			if (vlrFrete.compareTo(BigDecimal.ZERO) == 0)
				return "9";
			if (codParc == codParcDest)
				return "1";
			if (codParc == codParcRemetente)
				return "0";

			return "2";
		} else {
			if ("F".equals(origem))
				return "2";
			if ("E".equals(entSai))
				return "2";
			if (vlrFrete.compareTo(BigDecimal.ZERO) == 0)
				return "9";
			if (codParc == codParcDest)
				return "2";
			if (codParc == codParcRemetente)
				return "1";

			return "0";
		}
	}
	
	/* Registro D */
	
	/**
	 * Builds one D110 per item of the D100 note and feeds each item into D190 and 1400. The D190
	 * and 1400 calls run for every item, even when the D110 itself is not kept.
	 */
	private void gravaRegistroD110(LivUEFDBean parametro, ResultSetDecorator rs_queRegD100, QueMRegD100Bean d100, boolean isGravarD110) throws Exception {
		
		MutableDouble curVlrDesc = new MutableDouble();
		curVlrDesc.setValue(0d);
		
		MutableDouble vlrDescTot = new MutableDouble();
		vlrDescTot.setValue(0d);
		
		MutableDouble vlrResiduoDesc = new MutableDouble();
		vlrResiduoDesc.setValue(0d);
		
		MutableDouble vlrRepRed = new MutableDouble();
		vlrRepRed.setValue(0d);
		
		MutableDouble curVlrTot = new MutableDouble();
		curVlrTot.setValue(0d);

		int intNunota = rs_queRegD100.getInt("NUNOTA");
		int contItem = 0;
		
		ResultSetDecorator rsQueTotItens = null;
		
		try {
			rsQueTotItens = abrirQueTotItens(parametro, new BigDecimal(intNunota), d100.getCodMod(), rs_queRegD100.getString("SERIENOTA"), rs_queRegD100.getString("TIPOIMPKIT"));
		} finally {
			JdbcUtils.closeResultSet(rsQueTotItens);
		}
		
		queRegD110.setNamedParameter("NUNOTA", intNunota);
		queRegD110.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegD110.setNamedParameter("ENTSAI", rs_queRegD100.getString("ENTSAI"));
		
		ResultSetDecorator rs_queRegD110 = new ResultSetDecorator(queRegD110.executeQuery(), "queRegD110");
		
		try {
			// The residue is worked out once from the note's total discount, before the item loop,
			// and then carried through every item.
			calcularResiduoDesconto(rs_queRegD110, rs_queRegD100.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);
			
			while (rs_queRegD110.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				int codCFO = getCodCFO(rs_queRegD110, rs_queRegD100.getBigDecimal("NUNOTA"), rs_queRegD100.getString("ENTSAI"), rs_queRegD100.getString("TIPMOV"));
				
				// This fills curVlrTot, BaseICMS and AliqICMS for the current item, so it must run
				// before the D110 values below are read.
				prepararVariaveis(rs_queRegD100, rs_queRegD110, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);
				
				QueMRegD110Bean d110 = new QueMRegD110Bean();

				d110.setReg("D110");
				contItem++;
				d110.setNumItem(contItem);
				d110.setCodItem(getCodigoProduto(rs_queRegD110.getString("PRODUTONFE"), rs_queRegD110.getLong("CODPROD")));
				
				d110.setVlServ(BigDecimal.valueOf(curVlrTot.doubleValue()));
				
				d110.setVlOut(BigDecimal.ZERO);
				// CST is the 1-digit origin followed by the 2-digit tax code, e.g. origin "0" and
				// CODTRIB "40" give "040".
				d110.setCstIcms(StringUtils.padl(StringUtils.trim(rs_queRegD110.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rs_queRegD110.getString("CODTRIB")), 2, '0'));
				d110.setCfop(codCFO);
				
				if (parametro.isUseJBSoft()) {
					// Moves the CFOP up two decimal places and appends the JBSoft code, e.g. 5353
					// with code 7 gives 535307. The D190 key and 1400 use this combined value.
					d110.setCfop(d110.getCfop() * 100 + rs_queRegD110.getLong("AD_CODJBSOFT"));
				}
				
				d110.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
				d110.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
				d110.setVlIcms(rs_queRegD110.getBigDecimal("VLRICMS_LIV"));

		
				// Gerar Registro D190
				gravaRegistroD190(rs_queRegD100, d110.getCstIcms(), d110.getCfop(), d110.getAliqIcms(), 
						d110.getVlServ(), d110.getVlBcIcms(), d110.getVlIcms(), getReducaoBase(new BigDecimal(intNunota),
								rs_queRegD110.getBigDecimal("SEQUENCIA"), 1, rs_queRegD110.getBigDecimal("CODTRIB"),
								d110.getVlServ().compareTo(d110.getVlBcIcms()) != 0));


				gravaRegistro1400(parametro, rs_queRegD100.getString("GERAR1400SPED"), d100.getIndOper(),
						d100.getIndEmit(), d100.getCodMod(), d100.getCodPart(), d110.getCodItem(), rs_queRegD100.getString("ORIGEM"),
						"D110", rs_queRegD110.getBigDecimal("NUNOTA"), rs_queRegD110.getBigDecimal("SEQUENCIA"),
						rs_queRegD110.getLong("CODPROD"), d110.getCfop(), rs_queRegD100.getBigDecimal("CODMUNFIS"),
						rs_queRegD100.getBigDecimal("CODCIDEXECSERV"), rs_queRegD110.getBigDecimal("VLRCTB"),
						BigDecimal.ZERO, rs_queRegD110.getBigDecimal("CODGRUPOPROD"),
						rs_queRegD100.getBigDecimal("CODTIPOPER"));

				// D110 is kept only for non-entry notes with the register marked and isGravarD110
				// set. Otherwise the counter steps back, so kept items stay numbered 1, 2, 3 with
				// no gaps.
				if (isGravarD110 && !"E".equals(rs_queRegD100.getString("ENTSAI")) && registroMarcado("D110", rs_queRegD100.getString("ENTSAI"))) {
					
					queMRegD110.add(d110);
					guardarProduto(rs_queRegD110.getLong("CODPROD"), d110.getCodItem(), "", "", 0);
					guardarUnidade(rs_queRegD110.getString("CODVOLPRO"), "N");
				} else {
					contItem--;
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegD110);
		}

	}

	/**
	 * Adds one item's values into the matching D190 total. Nothing is stored when D190 is not
	 * marked for the note's direction.
	 */
	private void gravaRegistroD190(ResultSetDecorator rs_queRegD100, String CST, long CFOP, BigDecimal AliqICMS, BigDecimal VlrServ, BigDecimal BaseICMS, BigDecimal VlrICMS, BigDecimal VlrRedBase) throws Exception{

		if (!registroMarcado("D190", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}

		// Pads the CST to 3 digits so that short and full codes produce the same key.
		CST = StringUtils.padl(StringUtils.trim(CST), 3, '0');
		// Items with the same CST, CFOP and aliquot add into one D190. BigDecimal text keeps its
		// scale, so CST "000", CFOP 5353 and aliquot 12.00 give key "000535312.00", and 12 and
		// 12.00 give different keys.
		String key = CST + CFOP + AliqICMS;

		// The first item with a key stores its values as they are, and later items add onto them.
		if (queMRegD190.containsKey(key)) {

			QueMRegD190Bean mRegD190 = queMRegD190.get(key);

			mRegD190.setVlOpr(mRegD190.getVlOpr().add(VlrServ));
			mRegD190.setVlBcIcms(mRegD190.getVlBcIcms().add(BaseICMS));
			mRegD190.setVlIcms(mRegD190.getVlIcms().add(VlrICMS));
			mRegD190.setVlRedBc(mRegD190.getVlRedBc().add(VlrRedBase));

		} else {

			QueMRegD190Bean d190 = new QueMRegD190Bean();

			d190.setReg("D190");
			d190.setCstIcms(CST);
			d190.setCfop(CFOP);
			d190.setAliqIcms(AliqICMS);
			d190.setVlOpr(VlrServ);
			d190.setVlBcIcms(BaseICMS);
			d190.setVlIcms(VlrICMS);
			d190.setVlRedBc(VlrRedBase);
			d190.setCodObs("");

			queMRegD190.put(key, d190);

		}
	}

	/**
	 * D120 applies only to document model 7.
	 */
	private void gravaRegistroD120(ResultSetDecorator rs_queRegD100) throws Exception {
		
		if (rs_queRegD100.getInt("CODMODDOC") != 7 || !registroMarcado("D120", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}
		
		QueMRegD120Bean d120 = new QueMRegD120Bean();
		
		d120.setReg("D120");
		
		final ResultSet rs_queDadosParceiro = getCod_Mun(rs_queRegD100.getInt("CODPARCREMETENTE"), rs_queRegD100.getInt("CODPARCEMP"));
		
		try {
			if ((rs_queDadosParceiro != null) && rs_queDadosParceiro.next()) {
				// Municipality codes are zero-padded to 7 digits.
				d120.setCodMunOrig(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODMUNFIS"), 7));
			} else {
				d120.setCodMunOrig(StringUtils.stringZero(0l, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}

		
		final ResultSet rs_queDadosParceiro2 = getCod_Mun(rs_queRegD100.getInt("CODPARCDEST"), rs_queRegD100.getInt("CODPARC"));
		
		try {
			if ((rs_queDadosParceiro2 != null) && rs_queDadosParceiro2.next()) {
				d120.setCodMunDest(StringUtils.stringZero(rs_queDadosParceiro2.getLong("CODMUNFIS"), 7));
			} else {
				d120.setCodMunDest(StringUtils.stringZero(0l, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro2);
		}

		// Hyphens are removed from the plate, e.g. "ABC-1234" becomes "ABC1234".
		StringBuffer strPlaca = new StringBuffer(StringUtils.replaceString(rs_queRegD100.getString("PLACA"), "-", ""));
		String strANTT = rs_queRegD100.getString("ANTT");
		StringBuffer strUF = new StringBuffer();
		
		veiculoTransportador(rs_queRegD100.getBigDecimal("CODEMP"), rs_queRegD100.getBigDecimal("CODVEICULO"), rs_queRegD100.getBigDecimal("ORDEMCARGA"), rs_queRegD100.getBigDecimal("UFVEICULO"), strUF, strPlaca, strANTT);

		d120.setVeicId(strPlaca.toString());
		d120.setUfId(strUF.toString());
		
		queMRegD120.add(d120) ;
	}

	/**
	 * The first partner code wins when it is non-zero, otherwise the second is used. When both are
	 * zero no query runs and null comes back, which callers read as municipality 0000000. All
	 * calls share queDadosParceiro, so each result is closed before the next lookup.
	 */
	private ResultSet getCod_Mun(int CodParcPri, int CodParcSeg) throws Exception {
		
		ResultSet rs_queDadosParceiro = null;

		int intCodParc;
		if (CodParcPri != 0) {
			intCodParc = CodParcPri;
		} else if (CodParcSeg != 0) {
			intCodParc = CodParcSeg;
		} else {
			intCodParc = 0;
		}

		if (intCodParc != 0) {
			queDadosParceiro.setNamedParameter("CODPARC", intCodParc);
			rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
		}

		return rs_queDadosParceiro;

	}

	/**
	 * D130 applies only to document model 8.
	 */
	private void gravaRegistroD130(ResultSetDecorator rs_queRegD100) throws Exception {

		if (rs_queRegD100.getInt("CODMODDOC") != 8 || !registroMarcado("D130", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}
		
		QueMRegD130Bean d130 = new QueMRegD130Bean();
		
		d130.setReg("D130");
		
		// A zero consignee leaves the field empty. Otherwise the code is padded to 9 digits, e.g.
		// 123 gives "000000123", and the partner is recorded for D130.
		if (rs_queRegD100.getInt("CODPARCCONSIGNATARIO") == 0) {
			d130.setCodPartConsg("");
		} else {
			d130.setCodPartConsg(StringUtils.stringZero(rs_queRegD100.getInt("CODPARCCONSIGNATARIO"), 9));
			guardarParceiro(rs_queRegD100.getBigDecimal("CODPARCCONSIGNATARIO"), "D130");
		}
		
		if (rs_queRegD100.getInt("CODPARCREDESPACHO") == 0) {
			d130.setCodPartRed("");
		} else {
			d130.setCodPartRed(StringUtils.stringZero(rs_queRegD100.getInt("CODPARCREDESPACHO"), 9));
			guardarParceiro(rs_queRegD100.getBigDecimal("CODPARCREDESPACHO"), "D130");
		}
		
		d130.setIndFrtRed("0");
		
		final ResultSet rs_queDadosParceiro = getCod_Mun(rs_queRegD100.getInt("CODPARCREMETENTE"), rs_queRegD100.getInt("CODPARCEMP"));
		
		try {
			if ((rs_queDadosParceiro != null) && rs_queDadosParceiro.next()) {
				d130.setCodMunOrig(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODMUNFIS"), 7));
			} else {
				d130.setCodMunOrig(StringUtils.stringZero(0, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro);
		}

		
		final ResultSet rs_queDadosParceiro2 = getCod_Mun(rs_queRegD100.getInt("CODPARCDEST"), rs_queRegD100.getInt("CODPARC"));
		
		try {
			if ((rs_queDadosParceiro2 != null) && rs_queDadosParceiro2.next()) {
				d130.setCodMunDest(StringUtils.stringZero(rs_queDadosParceiro2.getLong("CODMUNFIS"), 7));
			} else {
				d130.setCodMunDest(StringUtils.stringZero(0, 7));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queDadosParceiro2);
		}

		// VLRNOTA is used as both the net freight and the total freight, with every other
		// component at zero.
		d130.setVlLiqFrt(rs_queRegD100.getBigDecimal("VLRNOTA"));
		d130.setVlSecCat(BigDecimal.ZERO);
		d130.setVlDesp(BigDecimal.ZERO);
		d130.setVlPedg(BigDecimal.ZERO);
		d130.setVlOut(BigDecimal.ZERO);
		d130.setVlFrt(rs_queRegD100.getBigDecimal("VLRNOTA"));
		
		StringBuffer strPlaca = new StringBuffer(StringUtils.replaceString(rs_queRegD100.getString("PLACA"), "-", ""));
		String strANTT = rs_queRegD100.getString("ANTT");
		StringBuffer strUF = new StringBuffer();
		
		veiculoTransportador(rs_queRegD100.getBigDecimal("CODEMP"), rs_queRegD100.getBigDecimal("CODVEICULO"), rs_queRegD100.getBigDecimal("ORDEMCARGA"), rs_queRegD100.getBigDecimal("UFVEICULO"), strUF, strPlaca, strANTT);

		d130.setVeicId(strPlaca.toString());
		d130.setUfId(strUF.toString());
		
		queMRegD130.add(d130) ;
	}

	private void gravaRegistroD140() {

	}

	private void gravaRegistroD150() {

	}

	private void gravaRegistroD160(ResultSetDecorator rs_queRegD100) throws Exception {

		// D160 is written only for the listed document models, and D161 is written only after a
		// D160.
		if ((Arrays.asList(new Integer[] { 8, 902, 9, 10, 11, 26, 27 }).contains(rs_queRegD100.getInt("CODMODDOC"))) && registroMarcado("D160", rs_queRegD100.getString("ENTSAI"))) {
			QueMRegD160Bean d160 = new QueMRegD160Bean();
			
			d160.setReg("D160");
			d160.setDespacho("");
			d160.setIeRem("");
			d160.setIeDest("");
			
			final ResultSet rs_queDadosParceiro = getCod_Mun(rs_queRegD100.getInt("CODPARCREMETENTE"), rs_queRegD100.getInt("CODPARCEMP"));

			try {
				if ((rs_queDadosParceiro == null)) {
					d160.setCodMunOri(StringUtils.stringZero(0, 7));
				} else {
					rs_queDadosParceiro.next();
					d160.setCodMunOri(StringUtils.stringZero(rs_queDadosParceiro.getLong("CODMUNFIS"), 7));
				}
				
				// Municipality 0 means no partner was found, so the document number is filled with
				// 14 zeros.
				if (Integer.valueOf(d160.getCodMunOri()) == 0) {
					d160.setCnpjCpfRem(StringUtils.padl("", 14, '0'));
				} else {
					
					// Partners of type "F" get an 11-digit number. All others get a 14-digit
					// number.
					if ("F".equals(rs_queDadosParceiro.getString("TIPPESSOA"))) {
						d160.setCnpjCpfRem(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 11, '0'));
					} else {
						d160.setCnpjCpfRem(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF")), 14, '0'));
					}
					
					// The state registration is copied only when its trimmed text starts with
					// "ISENTO", in any letter case. Otherwise it stays empty.
					if (StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD")).toUpperCase().indexOf("ISENTO") == 0) {
						d160.setIeRem(StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD")));
					}
					
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queDadosParceiro);;
			}

			
			final ResultSet rs_queDadosParceiro2 = getCod_Mun(rs_queRegD100.getInt("CODPARCDEST"), rs_queRegD100.getInt("CODPARC"));
			
			try {
				if ((rs_queDadosParceiro2 == null)) {
					d160.setCodMunDest(StringUtils.stringZero(0, 7));
				} else {
					rs_queDadosParceiro2.next();
					d160.setCodMunDest(StringUtils.stringZero(rs_queDadosParceiro2.getLong("CODMUNFIS"), 7));
				}
				
				if (Integer.valueOf(d160.getCodMunDest()) == 0) {
					d160.setCnpjCpfDest(StringUtils.padl("", 14, '0'));
				} else {
					
					if ("F".equals(rs_queDadosParceiro2.getString("TIPPESSOA"))) {
						d160.setCnpjCpfDest(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro2.getString("CGC_CPF")), 11, '0'));
					} else {
						d160.setCnpjCpfDest(StringUtils.padl(StringUtils.trim(rs_queDadosParceiro2.getString("CGC_CPF")), 14, '0'));
					}
					
					if (StringUtils.trim(rs_queDadosParceiro2.getString("IDENTINSCESTAD")).toUpperCase().indexOf("ISENTO") == 0) {
						d160.setIeDest(StringUtils.trim(rs_queDadosParceiro2.getString("IDENTINSCESTAD")));
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queDadosParceiro2);
			}
			
			queMRegD160.add(d160) ;
			
			gravaRegistroD161(rs_queRegD100);
		}
	}

	/**
	 * Reads the collection and delivery rows of the note. Each row is either collection (TIPO "C")
	 * or delivery.
	 */
	private void gravaRegistroD161(ResultSetDecorator rs_queRegD100) throws Exception {
		
		ResultSetDecorator rs_queTGFNCE = null;
		
		if (!registroMarcado("D161", rs_queRegD100.getString("ENTSAI"))) {
			return;
		}

		try {
			queTGFNCE.setNamedParameter("NUNOTA", rs_queRegD100.getBigDecimal("NUNOTA"));
			rs_queTGFNCE = new ResultSetDecorator(queTGFNCE.executeQuery(), "queTGFNCE");
			
			while (rs_queTGFNCE.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				int intCODMUNFIS = 0;
				String strCGC = "";
				String strINSCESTAD = "";
				
				// A row with no partner uses its own columns. A row with a partner takes values
				// from the partner, and only partners not of type "F" supply them.
				if (rs_queTGFNCE.getInt("CODPARC") == 0) {
					strCGC = StringUtils.trim(rs_queTGFNCE.getString("CGC_CPF"));
					strINSCESTAD = rs_queTGFNCE.getString("INSCESTAD");
					intCODMUNFIS = rs_queTGFNCE.getInt("CODMUNFIS");
				} else {
					
					queDadosParceiro.setNamedParameter("CODPARC", rs_queTGFNCE.getBigDecimal("CODPARC"));
					
					ResultSetDecorator rs_queDadosParceiro = null;
					
					try {
						rs_queDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
						
						if (rs_queDadosParceiro.next() && !"F".equals(rs_queDadosParceiro.getString("TIPPESSOA"))) {
							strCGC = StringUtils.trim(rs_queDadosParceiro.getString("CGC_CPF"));
							strINSCESTAD = StringUtils.trim(rs_queDadosParceiro.getString("IDENTINSCESTAD"));
							intCODMUNFIS = rs_queDadosParceiro.getInt("CODMUNFIS");
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queDadosParceiro);
					}
					
				}
				
				if (!"".equals(strCGC)) {
					
					QueMRegD161Bean d161 = new QueMRegD161Bean(); 
					
					d161.setReg("D161");
					
					d161.setIndCarga(getDeParaTipoTransp(rs_queTGFNCE.getInt("TIPOTRANSP")));
					
					if ("C".equals(rs_queTGFNCE.getString("TIPO"))) {
						
						// Coleta
						d161.setCnpjCol(StringUtils.padl(strCGC, 14, '0'));
						d161.setIeCol(strINSCESTAD);
						d161.setCodMunCol(StringUtils.stringZero(intCODMUNFIS, 7));
						
					} else {
						
						// Entrega
						d161.setCnpjEntg(strCGC);
						d161.setIeEntg(strINSCESTAD);
						d161.setCodMunEntg(StringUtils.stringZero(intCODMUNFIS, 7));
						
					}
					
					queMRegD161.add(d161); 
					
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queTGFNCE);
		}
	}

	private void gravaRegistroD170() {

	}

	private void gravaRegistroD180() {

	}

	/**
	 * Writes each D100 line followed by the whole content of every child buffer. Counters add up
	 * across calls. The method returns only the number of D100 lines written.
	 */
	private int geraRegistroD100(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMRegD100Bean d100 : this.queMRegD100) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, d100,d100.getReg());
			result++;
			this.qtdRegD101 += geraRegistroComum(parametro, "D101", this.queMRegD101);
			this.qtdRegD110 += geraRegistroComum(parametro, "D110", this.queMRegD110);
			this.qtdRegD120 += geraRegistroComum(parametro, "D120", this.queMRegD120);
			this.qtdRegD130 += geraRegistroComum(parametro, "D130", this.queMRegD130);
			this.qtdRegD140 += geraRegistroComum(parametro, "D140", this.queMRegD140);
			this.qtdRegD150 += geraRegistroComum(parametro, "D150", this.queMRegD150);
			this.qtdRegD160 += geraRegistroD160(parametro);
			this.qtdRegD170 += geraRegistroComum(parametro, "D170", this.queMRegD170);
			this.qtdRegD180 += geraRegistroComum(parametro, "D180", this.queMRegD180);
			this.qtdRegD190 += geraRegistroComum(parametro, "D190", this.queMRegD190);
			this.qtdRegD195 += geraRegistroC195(parametro, "D195");
		}

		return result;
	}

	/**
	 * Writes each D160 line followed by the whole D161 buffer, and returns the number of D160
	 * lines.
	 */
	private int geraRegistroD160(LivUEFDBean parametro) throws Exception {
		int result = 0;

		for (QueMRegD160Bean d160 : this.queMRegD160) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, d160,d160.getReg());
			result++;
			this.qtdRegD161 += geraRegistroComum(parametro, "D161", this.queMRegD161);
		}

		return result;
	}

	/**
	 * Rebuilds the D500 block from the notes result set. It clears every buffer first, so nothing
	 * left from an earlier run is written again. The result set is closed at the end, so the
	 * caller cannot read it afterwards.
	 */
	private void gravaRegistroD500(LivUEFDBean parametro, ResultSetDecorator rs_queRegD500, List<QueMRegD500Bean> queMRegD500, List<QueMRegD510Bean> queMRegD510, List<QueMRegD520Bean> queMRegD520, List<QueMRegD530Bean> queMRegD530, Map<String, QueMRegD590Bean> queMRegD590, List<QueMAuxD600Bean> queMAuxD600, List<QueMAuxD610Bean> queMAuxD610) throws Exception {
		queMRegD500.clear();
		queMRegD510.clear();
		queMRegD520.clear();
		queMRegD530.clear();
		queMRegD590.clear();

		queMAuxD600.clear();
		queMAuxD610.clear();

		// Rewinds to the first row so a result set that was already read is walked again from the
		// start. This needs a scrollable result set.
		rs_queRegD500.beforeFirst();

		while (rs_queRegD500.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			// Recomputed for every note. It is true only when the company uses the large-load
			// discount and the numbering confirms it for this NUNOTA.
			this.fbooConfirmouDescontoGrandeCarga = this.estbib.getFUsaDescGrdCar() && this.dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegD500.getInt("NUNOTA"));
			QueMRegD500Bean d500 = new QueMRegD500Bean();

			d500.setReg("D500");
			d500.setIndOper(this.dmTsi.getIndOper(rs_queRegD500.getString("ENTSAI")));

			d500.setIndEmit(this.dmTsi.getIndEmit(rs_queRegD500.getString("ENTSAI"), rs_queRegD500.getString("BASENUMERACAO"), rs_queRegD500.getString("TIPMOV"), rs_queRegD500.getString("ATUALLIVFIS"), "T".equals(rs_queRegD500.getString("NFE"))));
			d500.setCodPart(this.dmTsi.getCodPart(rs_queRegD500.getString("ORIGEM"), rs_queRegD500.getString("EMPPARC"), d500.getIndOper(), d500.getCodMod(), rs_queRegD500.getBigDecimal("CODPARC")));

			d500.setCodMod(this.dmTsi.getCodModDocGov(rs_queRegD500.getBigDecimal("CODMODDOC")));
			d500.setCodSit(this.dmTsi.getCodSit(d500.getCodMod(), rs_queRegD500.getString("SERIENOTA"), rs_queRegD500.getString("ORIGEM"), rs_queRegD500.getString("STATUSNFE"), rs_queRegD500.getString("COMPLEMENTO"), rs_queRegD500.getBigDecimal("CODCFO"), rs_queRegD500.getTimestamp("DTENTSAIINFO") != null, false));

			d500.setSer(rs_queRegD500.getString("SERIENOTA").trim());
			d500.setSub("");
			d500.setNumDoc(rs_queRegD500.getLong("NUMNOTA"));
			d500.setDt_Doc(StringUtils.formatTimestamp(rs_queRegD500.getTimestamp("DTDOC"), "ddMMyyyy"));
			d500.setDtdoc(rs_queRegD500.getDate("DTDOC"));
			d500.setDtAP(StringUtils.formatTimestamp(rs_queRegD500.getTimestamp("DHMOV"), "ddMMyyyy"));

			// For ORIGEM "F", the document and service values both come from VLRCTB. Discount,
			// PIS, COFINS and expenses are zero. Items are summarised through gravarD590 instead
			// of D510 (see below).
			if (rs_queRegD500.getString("ORIGEM").equals("F")) {
				d500.setVlDoc(rs_queRegD500.getBigDecimal("VLRCTB"));
				d500.setVlDesc(BigDecimal.ZERO);
				d500.setVlServ(rs_queRegD500.getBigDecimal("VLRCTB"));
				d500.setVlPis(BigDecimal.ZERO);
				d500.setVlCofins(BigDecimal.ZERO);
				d500.setVlDa(BigDecimal.ZERO);
				d500.setTp_assinante("");

				// When PIS/COFINS values are not generated, the bean is flagged to output those
				// fields as empty or zero.
				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					d500.setVLPISEmptyWithZero(true);
					d500.setVLCOFINSEmptyWithZero(true);
				}
			} else {
				d500.setVlDoc(rs_queRegD500.getBigDecimal("VLRNOTA"));

				// A negative item-discount total is ignored. With VLRDESCTOT 10, an item total of
				// -2 gives a discount of 10 and an item total of 3 gives 13.
				if (rs_queRegD500.getBigDecimal("VLRDESCTOTITEM").compareTo(BigDecimal.ZERO) < 0) {
					d500.setVlDesc(rs_queRegD500.getBigDecimal("VLRDESCTOT"));
				} else {
					d500.setVlDesc(rs_queRegD500.getBigDecimal("VLRDESCTOT").add(rs_queRegD500.getBigDecimal("VLRDESCTOTITEM")));
				}

				// The service value is the document value plus the discount. For example, 90 + 10
				// = 100.
				d500.setVlServ(d500.getVlDoc().add(d500.getVlDesc()));

				// PIS and COFINS come back through the shared dobPIS and dobCOFINS fields. They
				// must be read right after this call, before the next note overwrites them.
				getPisCofins(rs_queRegD500.getBigDecimal("NUNOTA"), getPositivo(rs_queRegD500.getString("TIPMOV"), rs_queRegD500.getString("ENTSAI")), dobPIS, dobCOFINS);

				d500.setVlPis(getVlrPisCofins(parametro, BigDecimal.valueOf(dobPIS.doubleValue())));
				d500.setVlCofins(getVlrPisCofins(parametro, BigDecimal.valueOf(dobCOFINS.doubleValue())));

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					d500.setVLPISEmptyWithZero(true);
					d500.setVLCOFINSEmptyWithZero(true);
				}

				d500.setVlDa(rs_queRegD500.getBigDecimal("VLRDESPESAS"));
				d500.setTp_assinante(rs_queRegD500.getString("TPASSINANTE"));
			}

			d500.setVlTerc(BigDecimal.ZERO);
			d500.setVlBcIcms(rs_queRegD500.getBigDecimal("BASEICMS"));
			d500.setVlIcms(rs_queRegD500.getBigDecimal("VLRICMS"));

			// The non-taxed part is the service value minus the ICMS base, and never below zero.
			// For example, 100 and 80 give 20, while a base of 100 or more gives 0.
			if (d500.getVlServ().compareTo(d500.getVlBcIcms()) > 0) {
				d500.setVlServNt(d500.getVlServ().subtract(d500.getVlBcIcms()));
			} else {
				d500.setVlServNt(BigDecimal.ZERO);
			}

			d500.setCodInf("");

			// A CODOBSPADRAO of zero means no standard note. Only an observation with GERAREFD "I"
			// fills COD_INF and is kept for 0450.
			if (rs_queRegD500.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) != 0) {
				DynamicVO queDadosObs = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", rs_queRegD500.getBigDecimal("CODOBSPADRAO"));
				
				if (queDadosObs.asString("GERAREFD").equals("I")) {
					d500.setCodInf(rs_queRegD500.getString("CODOBSPADRAO"));
					guardarInf0450(rs_queRegD500.getLong("CODOBSPADRAO"));
				}
			}

			d500.setCodCta("");

			if (registroMarcado("D600", rs_queRegD500.getString("ENTSAI")) && rs_queRegD500.getString("ENTSAI").equals("S")) {
				gravaRegistroD600_Aux();
			}

			// When D500 is not marked for this direction, items of outgoing notes are still walked
			// so that gravaRegistro1400 runs for them. No D510 is buffered then, because buffering
			// also requires D500 to be marked.
			if (!registroMarcado("D500", rs_queRegD500.getString("ENTSAI"))) {
				if (rs_queRegD500.getString("ENTSAI").equals("S")) {
					gravaRegistroD510(d500, parametro, rs_queRegD500, queMRegD510);
				}
			} else {
				if (StringUtils.isNotEmpty(d500.getCodPart())) {
					// A non-empty participant code must be numeric, or the BigDecimal constructor
					// throws NumberFormatException.
					guardarParceiro(new BigDecimal(d500.getCodPart()), "D500");
				}

				queMRegD500.add(d500);

				if (rs_queRegD500.getString("ORIGEM").equals("F")) {
					gravarD590(rs_queRegD500, rs_queRegD500.getString("ORIGEM"), rs_queRegD500.getBigDecimal("NUNOTA"));
				} else {
					gravaRegistroD510(d500, parametro, rs_queRegD500, queMRegD510);
				}

				// Each D500 is written as soon as it is built, and its buffers are cleared next.
				// This way every D500 line is followed only by its own D510/D520/D530/D590
				// children.
				this.qtdRegD500 += geraRegistroD500(parametro, queMRegD500, rs_queRegD500, queMRegD500, queMRegD510, queMRegD520, queMRegD530, queMRegD590);

				queMRegD500.clear();
				queMRegD510.clear();
				queMRegD520.clear();
				queMRegD530.clear();
				queMRegD590.clear();
			}
		}

		JdbcUtils.closeResultSet(rs_queRegD500);
	}

	/**
	 * Writes each buffered D500 followed by its child buffers, adding to the child counters. It
	 * returns the number of D500 lines.
	 */
	private int geraRegistroD500(LivUEFDBean parametro, List<QueMRegD500Bean> queMRegD500, ResultSetDecorator rs_queRegD500, List<QueMRegD500Bean> queMRegD5002, List<QueMRegD510Bean> queMRegD510, List<QueMRegD520Bean> queMRegD520, List<QueMRegD530Bean> queMRegD530, Map<String, QueMRegD590Bean> queMRegD590) throws Exception {
		int result = 0;

		for (QueMRegD500Bean d500 : queMRegD500) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTXT(parametro, d500, d500.getReg());

			result++;
			this.qtdRegD510 += geraRegistroComum(parametro, "D510", queMRegD510);
			this.qtdRegD520 += geraRegistroComum(parametro, "D520", queMRegD520);
			this.qtdRegD530 += geraRegistroComum(parametro, "D530", queMRegD530);
			this.qtdRegD590 += geraRegistroComum(parametro, "D590", queMRegD590);
		}

		return result;
	}

	private void gravaRegistroD600_Aux() {
		
	}
	
	/**
	 * Runs the item query for one note using NUNOTA, CODEMP and ENTSAI. queRegD510 must already be
	 * prepared. The item result set is closed in the finally block, even when the loop throws.
	 */
	private void gravaRegistroD510(QueMRegD500Bean d500, LivUEFDBean parametro, ResultSetDecorator rs_queRegD500,
			List<QueMRegD510Bean> queMRegD510) throws Exception {
		Long contItem = 0L;

		MutableDouble vlrDescTot = new MutableDouble();
		vlrDescTot.setValue(0d);

		MutableDouble curVlrDesc = new MutableDouble();
		curVlrDesc.setValue(0d);

		MutableDouble curVlrTot = new MutableDouble();
		curVlrTot.setValue(0d);

		MutableDouble vlrResiduoDesc = new MutableDouble();
		vlrResiduoDesc.setValue(0d);

		MutableDouble vlrRepRed = new MutableDouble();
		vlrRepRed.setValue(0d);

		BigDecimal intNunota = rs_queRegD500.getBigDecimal("NUNOTA");
		queRegD510.setNamedParameter("NUNOTA", intNunota);
		queRegD510.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegD510.setNamedParameter("ENTSAI", rs_queRegD500.getString("ENTSAI"));

		rs_queRegD510 = new ResultSetDecorator(queRegD510.executeQuery(), "queRegD510");

		try {
			// The residual of the header discount is computed once per note, before the loop reads
			// any item.
			calcularResiduoDesconto(rs_queRegD510, rs_queRegD500.getBigDecimal("VLRDESCTOT"), vlrResiduoDesc);

			while (rs_queRegD510.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				int CodCFO = getCodCFO(rs_queRegD510, rs_queRegD500.getBigDecimal("NUNOTA"), rs_queRegD500.getString("ENTSAI"), rs_queRegD500.getString("TIPMOV"));
				// The mutable holders passed here are what the setters below read for this item.
				prepararVariaveis(rs_queRegD500, rs_queRegD510, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);

				QueMRegD510Bean d510 = new QueMRegD510Bean();
				d510.setReg("D510");
				// Item numbering restarts at 1 for each note.
				d510.setNumItem(++contItem);
				d510.setCodItem(getCodigoProduto(rs_queRegD510.getString("PRODUTONFE"), rs_queRegD510.getLong("CODPROD")));

				// CODLST_DIN takes precedence. CODLST_PRO is used only when CODLST_DIN is zero.
				if (rs_queRegD510.getInt("CODLST_DIN") != 0) {
					d510.setCodClass(StringUtils.stringZero(Integer.valueOf(rs_queRegD510.getInt("CODLST_DIN")), 4));
				} else {
					d510.setCodClass(StringUtils.stringZero(Integer.valueOf(rs_queRegD510.getInt("CODLST_PRO")), 4));
				}

				d510.setQtd(PersistenceHelper.formatBigDecimal(rs_queRegD510.getBigDecimal("QTDNEG"), 3));
				d510.setUnid(rs_queRegD510.getString("CODVOLPRO"));
				d510.setVlItem(BigDecimal.valueOf(curVlrTot.doubleValue()));
				// The item's own discount plus its share of the header discount. For example, 1.50
				// + 0.50 = 2.00.
				d510.setVlDesc(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue()));
				// The CST is a 1-character origin followed by a 2-character tax code, each
				// left-padded with '0'. For example, "1" and "40" give "140", and "0" and "0" give
				// "000".
				d510.setCstIcms(StringUtils.padl(StringUtils.trim(rs_queRegD510.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rs_queRegD510.getString("CODTRIB")), 2, '0'));
				d510.setCfop(CodCFO);
				d510.setVlBcIcms(BigDecimal.valueOf(BaseICMS.doubleValue()));
				d510.setAliqIcms(BigDecimal.valueOf(AliqICMS.doubleValue()));
				d510.setVlIcms(rs_queRegD510.getBigDecimal("VLRICMS_LIV"));
				d510.setVlBcIcmsSt(rs_queRegD510.getBigDecimal("BASERETENCAO"));
				d510.setVl_icms_st(rs_queRegD510.getBigDecimal("ICMSRETENCAO"));
				d510.setIndRec("0");
				d510.setCodPart("");
				d510.setVlPis(getVlrPisCofins(parametro, rs_queRegD510.getBigDecimal("VL_PIS")));
				d510.setVlCofins(getVlrPisCofins(parametro, rs_queRegD510.getBigDecimal("VL_COFINS")));

				if (!parametro.isGerarValoresPISCOFINSEFD()) {
					d510.setVLPISEmptyWithZero(true);
					d510.setVLCOFINSsEmptyWithZero(true);
				}

				d510.setCodCta("");

				if (registroMarcado("D600", rs_queRegD500.getString("ENTSAI"))) {
					gravaRegistroD610_Aux();
				}
				
				if (registroMarcado("D500", rs_queRegD500.getString("ENTSAI"))) {
					// D590 is summarised on the net item value. For example, 100 - 2 = 98. Base
					// reduction is flagged when the item value differs from the ICMS base.
					gravaRegistroD590(rs_queRegD500, d510.getCstIcms(), d510.getCfop(), d510.getAliqIcms(), d510.getVlItem().subtract(d510.getVlDesc()), d510.getVlBcIcms(), d510.getVlIcms(), d510.getVlBcIcmsSt(), d510.getVl_icms_st(), getReducaoBase(intNunota, rs_queRegD510.getBigDecimal("SEQUENCIA"), 1, rs_queRegD510.getBigDecimal("CODTRIB"), d510.getVlItem().compareTo(d510.getVlBcIcms()) != 0));
				}
				
				// Called for every item, whatever the D500/D510 marking.
				gravaRegistro1400(parametro, rs_queRegD500.getString("GERAR1400SPED"), d500.getIndOper(), d500.getIndEmit(), d500.getCodMod(), d500.getCodPart(), d510.getCodItem(), rs_queRegD500.getString("ORIGEM"), "D510", rs_queRegD510.getBigDecimal("NUNOTA"), rs_queRegD510.getBigDecimal("SEQUENCIA"), rs_queRegD510.getLong("CODPROD"), d510.getCfop(), rs_queRegD500.getBigDecimal("CODMUNFIS"), rs_queRegD500.getBigDecimal("CODCIDEXECSERV"), rs_queRegD510.getBigDecimal("VLRCTB"), BigDecimal.ZERO, rs_queRegD510.getBigDecimal("CODGRUPOPROD"), rs_queRegD500.getBigDecimal("CODTIPOPER"));

				// Only non-entry notes with both D500 and D510 marked are buffered. The product
				// and unit are recorded only for items that are actually written.
				if ((!rs_queRegD500.getString("ENTSAI").equals("E")) && (registroMarcado("D500", rs_queRegD500.getString("ENTSAI"))) && (registroMarcado("D510", rs_queRegD500.getString("ENTSAI")))) {
					guardarProduto(rs_queRegD510.getLong("CODPROD"), d510.getCodItem(), "", "", 0);
					guardarUnidade(d510.getUnid(), "N");

					queMRegD510.add(d510);
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegD510);
		}
	}

	//maps utilizados para agrupar ICMSST

	private void gravaRegistroD590(ResultSetDecorator rs_queRegD500, String CST, long CFOP, BigDecimal AliqICMS, BigDecimal VlrItem, BigDecimal BaseICMS, BigDecimal VlrICMS, BigDecimal BaseICMSST, BigDecimal VlrICMSST, BigDecimal VlrRedBase) throws Exception {
		//Verifica se o registro deve ser gravado ou não, conforme marcação da seção "Itens que irão compor a região"
		if (!registroMarcado("D590", rs_queRegD500.getString("ENTSAI"))) { return; }

		// The key is CST, CFOP and aliquot joined as text with no separator, e.g. "000" + 5102 +
		// 18.00 gives "000510218.00". Because BigDecimal text keeps its scale, aliquots 18 and
		// 18.00 land in separate D590 entries.
		if (queMRegD590.containsKey(CST + CFOP + AliqICMS)) {
			QueMRegD590Bean d590 = queMRegD590.get(CST + CFOP + AliqICMS);
			d590.setVl_opr(d590.getVl_opr().add(VlrItem));
			d590.setVl_bc_icms(d590.getVl_bc_icms().add(BaseICMS));
			d590.setVl_icms(d590.getVl_icms().add(VlrICMS));
			d590.setVl_bc_icms_st(d590.getVl_bc_icms_st().add(BaseICMSST));
			d590.setVl_icms_st(d590.getVl_icms_st().add(VlrICMSST));
			d590.setVl_red_bc(d590.getVl_red_bc().add(VlrRedBase));
		}
		else {
			QueMRegD590Bean d590 = new QueMRegD590Bean();
			d590.setReg("D590");
			d590.setCst_icms(CST);
			d590.setCfop(CFOP);
			d590.setAliq_icms(AliqICMS);
			d590.setVl_opr(VlrItem);
			d590.setVl_bc_icms(BaseICMS);
			d590.setVl_icms(VlrICMS);
			d590.setVl_bc_icms_st(BaseICMSST);
			d590.setVl_icms_st(VlrICMSST);
			d590.setVl_red_bc(VlrRedBase);
			d590.setCod_obs("");

			queMRegD590.put(CST + CFOP + AliqICMS, d590);
		}

		String strUF;
		// Entries take the origin UF and exits take the destination UF.
		if ("E".equals(rs_queRegD500.getString("ENTSAI"))) {
			strUF = rs_queRegD500.getString("UFORIGEM");
		} else {
			strUF = rs_queRegD500.getString("UFDESTINO");
		}

		//amarra UF, data e CFOP para que, ao final, seja escrito o valor total de Imposto retido por substituição tributária
		guardarICMSST(strUF, rs_queRegD500.getTimestamp("DHMOV"), CFOP, VlrICMSST);
	}

	private void guardarICMSST(String uf, Timestamp data, long codCFO, BigDecimal vlrICMSST) {
		BigDecimal vlIcmsSt; 
		QueMAuxICMSSTBean icmsst;

		// Zero ST is skipped, so no UF/date/CFOP entry is created for it. compareTo ignores scale,
		// so 0.00 is skipped too.
		if (vlrICMSST.compareTo(BigDecimal.ZERO) == 0) return;
		// UF "EX" never gets an ST entry.
		if ("EX".equals(uf)) return;

		// The key is UF, Timestamp text and CFOP joined. Since the map is a TreeMap, entries
		// iterate in that string order: by UF, then by date text.
		icmsst = queMAuxICMSST.get(uf + data + codCFO);

		if (icmsst == null) {
			icmsst = new QueMAuxICMSSTBean();
			icmsst.setUf(uf);
			icmsst.setData(data);
			icmsst.setCodCfo(codCFO);
			icmsst.setVlIcmsSt(BigDecimal.ZERO);

			queMAuxICMSST.put(uf + data + codCFO, icmsst);
		}

		vlIcmsSt = icmsst.getVlIcmsSt();
		vlIcmsSt = vlIcmsSt.add(vlrICMSST);

		icmsst.setVlIcmsSt(vlIcmsSt);
	}

	private void gravarD590(ResultSetDecorator rs_queRegD500, String origem, BigDecimal NUnota) throws Exception {
		String CST;

		queReg590.setNamedParameter("ORIGEM", origem);
		queReg590.setNamedParameter("NUNOTA", NUnota);

		rs_queReg590 = new ResultSetDecorator(queReg590.executeQuery(), "queReg590");

		try {
			while (rs_queReg590.next()) {
				BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado
				// The first digit is always "0" here. CODTRIB is trimmed and left-padded to two
				// digits, so "0" gives "000" and "40" gives "040".
				CST = "0" + StringUtils.padl(StringUtils.trim(rs_queReg590.getString("CODTRIB")), 2, '0');
				// ST base, ST value and base reduction are passed as zero, so guardarICMSST
				// returns at once for these rows.
				gravaRegistroD590(rs_queRegD500, CST, rs_queReg590.getLong("CODCFO"), rs_queReg590.getBigDecimal("ALIQICMS"), rs_queReg590.getBigDecimal("VLRCTB"), rs_queReg590.getBigDecimal("BASEICMS"), rs_queReg590.getBigDecimal("VLRICMS"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
			}
		} finally {
			// Also closes the cursor when the cancellation check throws inside the loop.
			JdbcUtils.closeResultSet(rs_queReg590);
		}
	}

	private void gravaRegistroD600(List<QueMRegD600Bean> queMRegD600,
											List<QueMRegD610Bean> queMRegD610, 
											List<QueMRegD620Bean> queMRegD620, 
											List<QueMRegD690Bean> queMRegD690, 
											List<QueMAuxD600Bean> queMAuxD600)
	{
		// The four output lists are cleared before the check. On return they are empty whatever
		// queMAuxD600 holds.
		queMRegD600.clear();
		queMRegD610.clear();
		queMRegD620.clear();
		queMRegD690.clear();
		if(queMAuxD600.isEmpty()){
			return;
		}
	}

	private ImpostoProdutoEmpresaService getImpostosProdutoEmpresa() throws Exception {
		// Built once, from the jdbc and entityFacade current at first use.
		if(impostoProdutoEmpresaService == null) {
			impostoProdutoEmpresaService = new ImpostoProdutoEmpresaService(jdbc, entityFacade);
		}
		
		return impostoProdutoEmpresaService;
	}
	
	/**
	 * Returns a three-character code: either the CSOSN padded to 3, or the product origin followed
	 * by codTrib padded to 2. For example, origin "0" with codTrib 60 gives "060".
	 */
	private String getCodCST(String indOper, String indEmit, String origProd, BigDecimal codParc, BigDecimal codTrib, BigDecimal CSOSN, String dtNeg, BigDecimal codEmp) throws Exception {
		String result = "";
		ResultSet rs;
		Boolean booCSOSN = false;
		
		// The partner query runs even when indOper is not "0", although SIMPLES is read only in
		// that branch.
		queDadosParceiro.setNamedParameter("CODPARC", codParc);
		rs = new ResultSetDecorator(queDadosParceiro.executeQuery(), "queDadosParceiro");
		try {
			rs.next();
			
			//Somente para quando o indOper da nota for "0"
			//Se a empresa for do simples, então deve preencher o codigo consolidado com CSOSN como o Guia prático pede
			//Se a empresa for do real, então o Emitente verifica. Se for de dentro da empresa,
			//consolida apartir da tabela de impostos, se for fora da empresa, vê a flag "SIMPLES" no parceiro.
			//Se o parceiro for do simples, então usar o CSOSN, se não for, então consolidar o Codigoa partir da tabela.
			if ("0".equals(indOper)) {
				if (dmNumeracao.ehEmpresaDoSimplesNacional(codEmp)) {
					// For a Simples Nacional company, a nonzero CSOSN is used when the note is
					// issued by the company (indEmit "0") or the partner is flagged SIMPLES "S".
					if ((CSOSN.compareTo(BigDecimal.ZERO) != 0) && ((IND_EMIT_PROPRIA.equals(indEmit)) || ("S".equals(rs.getString("SIMPLES"))))) {
						booCSOSN = true;
					}
					else {
						booCSOSN = false;
					}
				}
				else {
					// For other companies, a nonzero CSOSN is used only for third-party notes
					// (indEmit "1") from a partner flagged SIMPLES "S".
					if (("1".equals(indEmit)) && ("S".equals(rs.getString("SIMPLES"))) && (CSOSN.compareTo(BigDecimal.ZERO) != 0)) {
						booCSOSN = true;
					}
					else {
						booCSOSN = false;
					}
				}
			}
			else {
				// For other operations, any nonzero CSOSN wins.
				booCSOSN = (CSOSN.compareTo(BigDecimal.ZERO) != 0);
			}
			
			if (booCSOSN) {
				result = StringUtils.padl(CSOSN, 3, '0');
			}
			else {
				result = dmTsi.getOrigemProduto(origProd, dtNeg) + StringUtils.padl(codTrib, 2, '0');
			}
			
		}
		finally {
			JdbcUtils.closeResultSet(rs);
		}
		
		return result;
	}
	
	private void queMRegC100BeforePost(QueMRegC100Bean queMRegC100) throws Exception {
		//Nota cancelada com CFOP 5929/6929: não exporta os valores que não são necessários
		if ("08".equals(queMRegC100.getCodSit()) && (Arrays.asList(5929, 6929).contains(new BigDecimal(queMRegC100.getCodCFO()).intValue()))) {
			queMRegC100.setDtES("");
			queMRegC100.setVlDoc("");
			queMRegC100.setIndPgto("");
			queMRegC100.setVlDesc("");
			queMRegC100.setVlAbatNt("");
			queMRegC100.setVlMerc("");
			queMRegC100.setIndFrt("");
			queMRegC100.setVlFrt("");
			queMRegC100.setVlSeg("");
			queMRegC100.setVlOutDa("");
			queMRegC100.setVlBcIcms("");
			queMRegC100.setVlIcms("");
			// When both ST columns are shown, the auxiliary columns are blanked and made visible
			// in their place. The numeric ST fields are then zeroed either way.
			if (queMRegC100.isVLBCICMSSTVisible() && queMRegC100.isVLICMSSTVisible()) {
				queMRegC100.setVlBcIcmsStAux("");
				queMRegC100.setVlIcmsStAux("");
				alteraVisibilidadeAuxiliarC100(queMRegC100, false, true);
			}
			queMRegC100.setVlBcIcmsSt(BigDecimal.ZERO);
			queMRegC100.setVlIcmsSt(BigDecimal.ZERO);

			queMRegC100.setVlIpi("");
			queMRegC100.setVlPis("");
			queMRegC100.setVlCofins("");
			queMRegC100.setVlPisSt("");
			queMRegC100.setVlCofinsSt("");

		} else if ("65".equals(queMRegC100.getCodMod())) {
			if (queMRegC100.isVLBCICMSSTVisible() && queMRegC100.isVLICMSSTVisible()) {
				queMRegC100.setVlBcIcmsStAux("");
				queMRegC100.setVlIcmsStAux("");
				alteraVisibilidadeAuxiliarC100(queMRegC100, false, true);
			}
			queMRegC100.setVlBcIcmsSt(BigDecimal.ZERO);
			queMRegC100.setVlIcmsSt(BigDecimal.ZERO);

			queMRegC100.setVlIpi("");
			queMRegC100.setVlPis("");
			queMRegC100.setVlCofins("");
			queMRegC100.setVlPisSt("");
			queMRegC100.setVlCofinsSt("");
		}
	}

	private void alteraVisibilidadeAuxiliarC100(QueMRegC100Bean queMRegC100, boolean isValorNormal, boolean isValorAuxiliar) throws Exception {
		queMRegC100.setVLBCICMSSTVisible(isValorNormal);
		queMRegC100.setVLICMSSTVisible(isValorNormal);

		queMRegC100.setVLBCICMSSTAUXVisible(isValorAuxiliar);
		queMRegC100.setVLICMSSTAUXVisible(isValorAuxiliar);
	}
	/**
	 * This sets booUsaMaiorCusto and dados as a side effect. getIndiceCustoIR writes the same
	 * fields, so whichever of the two ran last decides them.
	 */
	private int getIndiceCusto(LivUEFDBean parametro) {
		booUsaMaiorCusto = (parametro.getMnuCustoInventario() == USAR_MAIOR_CUSTO);

		// Only option 4 builds the A/B pair. Any other option leaves dados null.
		if (booUsaMaiorCusto) {
			dados = new DadosIndiceCusto(parametro.getCmbCustoA(), parametro.getCmbCustoB());
		}
		else {
			dados = null;
		}

		return parametro.getMnuCustoInventario();
	}

	private int getIndiceCustoIR(LivUEFDBean parametro) {
		booUsaMaiorCusto = (parametro.getMnuCustoInventarioIR() == USAR_MAIOR_CUSTO);

		if (booUsaMaiorCusto) {
			dados = new DadosIndiceCusto(parametro.getCmbCustoIRA(), parametro.getCmbCustoIRB());
		}
		else {
			dados = null;
		}

		return parametro.getMnuCustoInventarioIR();
	}

	/**
	 * Remaps 2→3, 3→4, 4→5 and 5→2. Any other value, including 0, 1 and negatives, is returned
	 * unchanged as text.
	 */
	private String getDeParaTipoTransp(int tipoTransp){

		switch(tipoTransp){
		case 2:
			return "3";

		case 3:
			return "4";

		case 4:
			return "5";

		case 5:
			return "2";

		default:
			return String.valueOf(tipoTransp);
		}
	}

	private Timestamp getTimestampValueOrDefaultDate(Timestamp value) throws Exception {
		// A null date becomes dat30121899, so callers never receive null.
		if (value == null) {
			return dat30121899;
		}
		return value;
	}

	/**
	 * With booConsideraImpRetido set, IRF is always added, and INSS is added only when it is
	 * flagged retained. ISS is added whenever it is flagged retained, whatever
	 * booConsideraImpRetido says. For example, 1000 + INSS 110 + IRF 15 + ISS 50 = 1175.
	 */
	private BigDecimal getC100VlrNota(ResultSet rs_queRegC100) throws Exception {
		BigDecimal result = rs_queRegC100.getBigDecimal("VLRNOTA");

		if (booConsideraImpRetido) {
			if ("S".equals(rs_queRegC100.getString("INSSRETIDO"))) {
				result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRINSS")));
			}
			result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRIRF")));
		}

		if ("S".equals(rs_queRegC100.getString("ISSRETIDO"))) {
			result = result.add(BigDecimalUtil.getValueOrZero(rs_queRegC100.getBigDecimal("VLRISS")));
		}

		return result;
	}
	
	/**
	 * True only when all five DIFAL values compare equal to zero. Scale is ignored.
	 */
	private boolean isDifalZerado(QueMRegE310V011Bean e310_V011) {
		return e310_V011.getVlTotDebitosDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutDebDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlTotCreditosDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutCredDifal().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlDeducoesDifal().compareTo(BigDecimal.ZERO) == 0;
	}
	
	/**
	 * True only when all five FCP values compare equal to zero.
	 */
	private boolean isFcpZerado(QueMRegE310V011Bean e310_V011) {
		return e310_V011.getVlTotDebFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutDebFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlTotCredFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlOutCredFcp().compareTo(BigDecimal.ZERO) == 0 &&
				e310_V011.getVlDeducoesFcp().compareTo(BigDecimal.ZERO) == 0;
	}

	private void setFieldsEnable(QueMRegC176Bean queMOutRegC176, boolean visible) {

		queMOutRegC176.setCHAVENFEULTEVisible(visible);
		queMOutRegC176.setNUMITEMULTEVisible(visible);
		queMOutRegC176.setVLUNITBCICMSULTEVisible(visible);
		queMOutRegC176.setALIQICMSULTEVisible(visible);
		queMOutRegC176.setVLUNITLIMITEBCICMSULTEVisible(visible);
		queMOutRegC176.setVLUNITICMSULTEVisible(visible);
		queMOutRegC176.setALIQSTULTEVisible(visible);
		queMOutRegC176.setVLUNITRESVisible(visible);
		queMOutRegC176.setCODRESPRETVisible(visible);
		queMOutRegC176.setCODMOTRESVisible(visible);
		queMOutRegC176.setCHAVENFERETVisible(visible);
		queMOutRegC176.setCODPARTNFERETVisible(visible);
		queMOutRegC176.setSERNFERETVisible(visible);
		queMOutRegC176.setNUMNFERETVisible(visible);
		queMOutRegC176.setITEMNFERETVisible(visible);
		queMOutRegC176.setCODDAVisible(visible);
		queMOutRegC176.setNUMDAVisible(visible);
	}

	private void initializeNewFieldsV011(QueMRegC176Bean queMOutRegC176) {
		queMOutRegC176.setNumItemUltE("");
		queMOutRegC176.setVlUnitBcIcmsUltE("");
		queMOutRegC176.setAliqIcmsUltE("");
		queMOutRegC176.setVlUnitLimiteBcIcmsUltE("");
		queMOutRegC176.setVlUnitIcmsUltE("");
		queMOutRegC176.setAliqStUltE("");
		queMOutRegC176.setVlUnitRes("");
		queMOutRegC176.setCodRespRet("");
		queMOutRegC176.setCodMotRes("");
		queMOutRegC176.setChaveNfeRet("");
		queMOutRegC176.setCodPartNfeRet("");
		queMOutRegC176.setSerNfeRet("");
		queMOutRegC176.setNumNfeRet("");
		queMOutRegC176.setItemNfeRet("");
		queMOutRegC176.setCodDa("");
		queMOutRegC176.setNumDa("");
	}

	private void gravaRegistro1900(LivUEFDBean parametro) throws Exception {
		// Block 1900 is produced only for file version 7 or later, and only when the 1900 item is
		// marked.
		if(parametro.getVersaoArquivo() >= 7) {
			if(registroMarcado("1900", "")) {
				int tipApuracao = 0;
				try {
					abreTGFOIR(parametro, 0, "C", "*");

					while(rs_queTGFOIR.next()) {
						BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado

						String indSubApuracao = rs_queTGFOIR.getString("INDSUBAPURACAO");
						// tipApuracao is not reset per row. An unparsable INDSUBAPURACAO reuses
						// the previous row's value, or 0 on the first row. For example, rows "1"
						// and "x" both add 1.
						try {	tipApuracao = StringUtils.isNotEmpty(indSubApuracao) ? Integer.valueOf(indSubApuracao) : 0; } catch(NumberFormatException nfe) {}

						adicionarIndicadorDeApuracao(tipApuracao);
					}
				} finally {
					JdbcUtils.closeResultSet(rs_queTGFOIR);
				}

				//Se não houver registros para incluir o registro 1900, checar com Ocorrências de ICMS
				if(lisIndApurIcms.size() == 0) {
					try {
						abreReg1921(parametro, "C", 0);

						if(rs_queReg1921.next()) {
							adicionarIndicadorDeApuracao(3);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queReg1921);
					}
				}


				// Each indicator writes one 1900 line followed at once by its own 1910 subtree, so
				// each child block sits under its parent line.
				for(Integer indicador : lisIndApurIcms){

					BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado

					QueMReg1900Bean reg1900 = new QueMReg1900Bean();
					reg1900.setReg("1900");
					reg1900.setIndApurIcms(String.valueOf(indicador));
					reg1900.setDescrComplOutApur(OUTRA_APURACAO_ICMS); // Texto pré definido

					insereLinhaTXT(parametro, reg1900, reg1900.getReg());

					qtdReg1900++;

					// Registro 1910
					gravaRegistro1910(parametro, reg1900);

				}// Fim FOR

				// The 9900 totals are written once, after every 1900 block. The counters are
				// fields and are not reset here.
				gravaRegistro9900("1900", qtdReg1900);

				//10
				gravaRegistro9900("1910", qtdReg1910);

				//20
				gravaRegistro9900("1920", qtdReg1920);

				//21
				gravaRegistro9900("1921", qtdReg1921);

				//22
				gravaRegistro9900("1922", qtdReg1922);

				//23
				gravaRegistro9900("1923", qtdReg1923);

				//25
				gravaRegistro9900("1925", qtdReg1925);

				//26
				gravaRegistro9900("1926", qtdReg1926);

				// The lists are cleared so that a later call does not carry over queued lines or
				// indicators.
				queMReg1910.clear();
				queMReg1920.clear();
				queMReg1921.clear();
				queMReg1922.clear();
				queMReg1923.clear();
				queMReg1925.clear();
				queMReg1926.clear();
				lisIndApurIcms.clear();

				limparArrays1920(0);
			}
		}
	}

	private void abreReg1921(LivUEFDBean parametro, String tipoImposto, int codUF) throws Exception {
		queReg1921.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queReg1921.setNamedParameter("DTREF_INI", parametro.getDtInicial());
		queReg1921.setNamedParameter("DTREF_FIM", parametro.getDtFinal());
		queReg1921.setNamedParameter("TIPIMPOSTO", tipoImposto);
		queReg1921.setNamedParameter("CODUF", codUF);

		rs_queReg1921 = new ResultSetDecorator(queReg1921.executeQuery(), "queReg1921");
	}
	private void gravaRegistro1910(LivUEFDBean parametro, QueMReg1900Bean reg1900)
			throws Exception {
		//Verifica se o registro deve ser gravado ou não, conforme marcação da seção "Itens que irão compor a região"
		if(!registroMarcado("1910", "")) {
			return;
		}

		//frequência fixa: mensal
		String frequenciaSaldoLivICMS = "M";

		// This is always true while the frequency is fixed at "M".
		if("M".equals(frequenciaSaldoLivICMS)) {
			// Queues one 1910 with its children, then writes everything queued and counts it. This
			// pairing keeps each 1900 with exactly one 1910.
			gravaRegistro1910(parametro, reg1900, true);
			qtdReg1910 += geraRegistro1910(parametro);
		}
	}
	private void gravaRegistro1910(LivUEFDBean parametro, QueMReg1900Bean reg1900, boolean comFilhos)
			throws Exception {
		QueMReg1910Bean reg1910 = new QueMReg1910Bean();

		reg1910.setReg("1910");
		reg1910.setDtIni(StringUtils.formatTimestamp(parametro.getDtInicial(), "ddMMyyyy"));
		reg1910.setDtFin(StringUtils.formatTimestamp(parametro.getDtFinal(), "ddMMyyyy"));
		queMReg1910.add(reg1910);

		if(comFilhos) {
			gravaRegistro1920(parametro, reg1900);
		}
	}

	// Gera as linhas do registro 1910 e de seus registros filhos
	private int geraRegistro1910(LivUEFDBean parametro) throws Exception {
		// This local counter shadows the field of the same name. The caller adds the returned
		// value to the field.
		int qtdReg1910 = 0;

		for(QueMReg1910Bean reg1910: queMReg1910) {

			BackgroundProcess.getInstance().isCanceledProcess(); //fecha o processamento caso o usuário o tenha cancelado

			insereLinhaTXT(parametro, reg1910, reg1910.getReg());
			qtdReg1910++;

			// 1920 lines for this 1910 are written right after it, and their count accumulates in
			// the field.
			qtdReg1920 += geraRegistro1920(parametro);

		}

		// Clearing after writing keeps the next 1900 from repeating this one's 1910 and child
		// lines.
		queMReg1910.clear();
		queMReg1920.clear();
		queMReg1921.clear();
		queMReg1922.clear();
		queMReg1923.clear();
		queMReg1925.clear();
		queMReg1926.clear();

		return qtdReg1910;
	}
    
    private void gravaRegistro1920(LivUEFDBean parametro, QueMReg1900Bean reg1900) throws Exception {
	
        if (! registroMarcado("1920", "")) {
            return;
        }
    
        // Adjustments are gathered first because their totals feed the balance computed below.
        RegAux1920 regAux1920 = gravaRegistro1921(parametro);        
        QueMReg1920Bean reg1920 = new QueMReg1920Bean();
        reg1920.setReg("1920");
        reg1920.setVlSldCredorAntOa(BigDecimal.ZERO);

        int indApurIcms = 0;
        try {
            // A non-numeric indicator leaves the index at 0. Whatever is parsed indexes arrays of
            // length 8, so it must fall between 0 and 7.
            indApurIcms = Integer.parseInt(reg1900.getIndApurIcms());
        } catch (NumberFormatException nfe) {
        }

	reg1920.setVlTotTransfDebitosOa(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920VlTotTransfDebitosOA[indApurIcms]));                    
        reg1920.setVlTotTransfCreditosOa(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920VlTotTransfCreditosOA[indApurIcms]));
	reg1920.setVlTotDed(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920VlTotDed[indApurIcms]));
	reg1920.setDebEspOA(BigDecimalUtil.getValueOrZero(fValorTotalC197_1920DebEspOA[indApurIcms]));
	
  	reg1920.setVlTotAjDebitosOa(regAux1920.valorTotal_vlTotAjDebitosOa);
    reg1920.setVlEstornosCredOa(regAux1920.valorTotal_vlEstornosCredOa);
    reg1920.setVlTotAjCreditosOa(regAux1920.valorTotal_vlTotAjCreditosOa);
    reg1920.setVlEstornosDebOa(regAux1920.valorTotal_vlEstornosDebOa);            
		
        // Balance = (transfer debits + adjustment debits + credit reversals) - (transfer credits +
        // adjustment credits + debit reversals + prior creditor balance). VlTotDed is not part of
        // it. Example: 100 + 20 + 5 - (30 + 10 + 0 + 0) = 85.
        reg1920.setVlSldApuradoOa(getValorApurado(reg1920));
          
        if (reg1920.getVlSldApuradoOa().compareTo(BigDecimal.ZERO) > 0) {
            reg1920.setVlSldCredorTranspOa(BigDecimal.ZERO);
        } else {
            reg1920.setVlSldCredorTranspOa(reg1920.getVlSldApuradoOa());
            reg1920.setVlSldApuradoOa(BigDecimal.ZERO);
        }
        
        // Deductions from the 1921 adjustments are added only after the balance is settled, so
        // they lower the amount payable but never the balance itself.
        reg1920.setVlTotDed(reg1920.getVlTotDed().add(regAux1920.valorTotal_vlTotDed));
        // The amount payable is the balance minus deductions, floored at zero: 85 - 100 gives 0,
        // not -15.
        reg1920.setVlIcmsRecolherOa(reg1920.getVlSldApuradoOa().subtract(reg1920.getVlTotDed()));
        if (reg1920.getVlIcmsRecolherOa().compareTo(BigDecimal.ZERO) < 0) {
            reg1920.setVlIcmsRecolherOa(BigDecimal.ZERO);
        }

	// Special debits from adjustments join the C197 total only after the amount payable is
	// computed, so they do not affect it.
	reg1920.setDebEspOA(reg1920.getDebEspOA().add(regAux1920.valorTotal_debEspOa));
	
	queMReg1920.add(reg1920);          
        
        // 1925 and 1926 are filtered by the raw indicator string, not by the parsed index.
        gravaRegistro1925(parametro, reg1900.getIndApurIcms());
        gravaRegistro1926(parametro, reg1900.getIndApurIcms());   

	//Limpando variáveis globais associadas ao registro 1920
	limparArrays1920(indApurIcms);
    }
    
    private int geraRegistro1920(LivUEFDBean parametro) throws Exception {
        int qtdReg1920 = 0;        
        for (QueMReg1920Bean reg1920 : queMReg1920) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTXT(parametro, reg1920, reg1920.getReg());
            qtdReg1920++;

            // The complete 1921, 1925 and 1926 lists are written after every 1920 line. They are
            // not filtered by the 1920 being written.
            qtdReg1921 = qtdReg1921 + geraRegistro1921(parametro);
            qtdReg1925 = qtdReg1925 + geraRegistroComum(parametro, "1925", queMReg1925);
            qtdReg1926 = qtdReg1926 + geraRegistroComum(parametro, "1926", queMReg1926);
        }
        return qtdReg1920;
    }

    private RegAux1920 gravaRegistro1921(LivUEFDBean parametro) throws Exception {
    
        RegAux1920 regAux1920 = new RegAux1920();
        // Adjustments are read only when exactly one 1900 was counted. Otherwise the caller gets
        // all-zero totals and no 1921 lines are queued.
        if (!registroMarcado("1921", "")  || (qtdReg1900 != 1)) {
            return regAux1920;
        }
        
        try {
            abreReg1921(parametro, "C", 0);
            while (rs_queReg1921.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // This must run before the switch. Its return is the value of this adjustment, and
                // it reads NUAJA from the current row of rs_queReg1921.
                BigDecimal vlrTotal = gravaRegistro1923(parametro);
                int tipApuracao = getDeParaTipApuracao(rs_queReg1921.getString("DEBESP"), rs_queReg1921.getInt("TIPAPURACAO"));
                switch (tipApuracao) {
		    case 0:  regAux1920.valorTotal_vlTotAjDebitosOa = regAux1920.valorTotal_vlTotAjDebitosOa.add(vlrTotal);
                             break;
                    case 1:  regAux1920.valorTotal_vlEstornosCredOa = regAux1920.valorTotal_vlEstornosCredOa.add(vlrTotal);
			     break;
		    case 2:  regAux1920.valorTotal_vlTotAjCreditosOa = regAux1920.valorTotal_vlTotAjCreditosOa.add(vlrTotal);
			     break;
		    case 3:  regAux1920.valorTotal_vlEstornosDebOa  = regAux1920.valorTotal_vlEstornosDebOa.add(vlrTotal);
			     break;
		    case 4:  regAux1920.valorTotal_vlTotDed  = regAux1920.valorTotal_vlTotDed.add(vlrTotal);
			     break;
		    case 5:  regAux1920.valorTotal_debEspOa = regAux1920.valorTotal_debEspOa.add(vlrTotal);
			     break;
		    // Codes outside 0 to 5 add to no total and produce no 1921 line. Any 1923 lines
		    // already queued above for this adjustment stay in their list.
		    default: continue;
		}
                                                
                QueMReg1921Bean reg1921 = new QueMReg1921Bean();
                reg1921.setReg("1921");
                
                // The code is UF, then a "0", then TIPAJUSTE zero-padded to 5 characters. UF "SP"
                // with TIPAJUSTE "12" gives "SP000012".
                String strAux = rs_queReg0000.getString("UF") + "0" + StringUtils.stringZero(rs_queReg1921.getString("TIPAJUSTE"), 5);
                reg1921.setCodAjApur(strAux);
                strAux = "";
                if (rs_queReg1921.getBigDecimal("CODOBSPADRAO").intValue() != 0) {
                    strAux = rs_queReg1921.getString("OBSERVACAO_OBS");
                }
                // The standard observation text comes first only when CODOBSPADRAO is nonzero. The
                // outer trim drops the leading space left when that text is absent.
                strAux = strAux + " " + rs_queReg1921.getString("OBSERVACAO").trim();                    
		
                reg1921.setDescrComplAj(retirarLineFeed(StringUtils.trim(strAux)));
                
                // This reads the same current row of rs_queReg1921, so it has to be called inside
                // the loop before next().
                gravaRegistro1922(parametro);
                
                reg1921.setVlAjApur(vlrTotal);
                reg1921.setNuAja(rs_queReg1921.getBigDecimal("NUAJA"));
                queMReg1921.add(reg1921);
            }
            // The list is sorted once after the loop, so 1921 lines follow the bean's natural
            // ordering rather than query order.
            Collections.sort(queMReg1921);
        } finally {
            JdbcUtils.closeResultSet(rs_queReg1921);
        }
        return regAux1920;
    }
    
    private int geraRegistro1921(LivUEFDBean parametro) throws Exception {
        int qtdReg1921 = 0;        
        for (QueMReg1921Bean reg1921 : queMReg1921) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTXT(parametro, reg1921, reg1921.getReg());
            qtdReg1921++;                        
            qtdReg1922 = qtdReg1922 + geraRegistro1922(parametro, reg1921);
            qtdReg1923 = qtdReg1923 + geraRegistro1923(parametro, reg1921);
        }
        return qtdReg1921;
    }

    private void gravaRegistro1922(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("1922", "")) {
            return;
        }
        
        // Só gera o registro se pelo menos um dos campos estiver preenchido
        if (StringUtils.isNotEmpty(rs_queReg1921.getString("NUMDA")) ||
            StringUtils.isNotEmpty(rs_queReg1921.getString("NUMPROCESSO")) ||
            !rs_queReg1921.isFieldNull("ORIGPROCESSO") ||
            StringUtils.isNotEmpty(rs_queReg1921.getString("DESCRPROCESSO"))) {

            QueMReg1922Bean reg1922 = new QueMReg1922Bean();
            reg1922.setReg("1922");
            reg1922.setNumDa(StringUtils.getNullAsEmpty(rs_queReg1921.getString("NUMDA")));
            reg1922.setNumProc(StringUtils.getNullAsEmpty(rs_queReg1921.getString("NUMPROCESSO")));
            reg1922.setIndProc(StringUtils.getNullAsEmpty(rs_queReg1921.getString("ORIGPROCESSO")));
            reg1922.setProc(StringUtils.getNullAsEmpty(rs_queReg1921.getString("DESCRPROCESSO")));

            // Complement text is taken only when a standard observation is linked; otherwise it is
            // empty.
            if (rs_queReg1921.getBigDecimal("CODOBSPADRAO").compareTo(BigDecimal.ZERO) == 0) {
                reg1922.setTxtCompl("");
            } else {
                reg1922.setTxtCompl(retirarLineFeed(rs_queReg1921.getString("OBSERVACAO_OBS").trim()));
            }
            reg1922.setNuAja(rs_queReg1921.getBigDecimal("NUAJA"));
            queMReg1922.add(reg1922);
        }
    }

    private int geraRegistro1922(LivUEFDBean parametro, QueMReg1921Bean reg1921) throws Exception {
        int qtdReg1922 = 0;
        for (QueMReg1922Bean reg1922 : queMReg1922) {
            BackgroundProcess.getInstance().isCanceledProcess();
            // Children are tied to their 1921 by NUAJA. compareTo ignores scale, so 5 and 5.0
            // match where equals would not. The whole list is scanned for each 1921.
            if (reg1922.getNuAja().compareTo(reg1921.getNuAja()) == 0) {
                insereLinhaTXT(parametro, reg1922, reg1922.getReg());            
                qtdReg1922++;
            }
        }
        return qtdReg1922;
    }

    private BigDecimal gravaRegistro1923(LivUEFDBean parametro) throws Exception {
        BigDecimal vlrTotal = BigDecimal.ZERO;
        boolean fbooRegistroMarcado1923 = registroMarcado("1923", "");
        try {
            queRegE113.setNamedParameter("NUAJA", rs_queReg1921.getBigDecimal("NUAJA"));
            rs_queRegE113 = new ResultSetDecorator(queRegE113.executeQuery(), "queRegE113");
            while (rs_queRegE113.next()) {      
                BackgroundProcess.getInstance().isCanceledProcess();
                // Rows with NUMDOC zero never become 1923 lines, though their value still counts
                // toward the total.
                if ((fbooRegistroMarcado1923) && (rs_queRegE113.getBigDecimal("NUMDOC").compareTo(BigDecimal.ZERO) != 0 )) {
                    QueMReg1923Bean reg1923 = new QueMReg1923Bean();
                    reg1923.setReg("1923");
                    reg1923.setCodPart(StringUtils.stringZero(rs_queRegE113.getBigDecimal("CODPARC").toString(), 9));   
                    guardarParceiro(rs_queRegE113.getBigDecimal("CODPARC"), reg1923.getReg());
                    reg1923.setCodMod(dmTsi.getCodModDocGov(rs_queRegE113.getBigDecimal("CODMODDOC")));
                    reg1923.setSer(rs_queRegE113.getString("SERIENOTA"));
                    reg1923.setSub(""); 
                    reg1923.setNumDoc(rs_queRegE113.getBigDecimal("NUMDOC").toString());
                    // A missing date falls back to the epoch, formatted in the default time zone,
                    // so it prints as 01011970 or 31121969.
                    reg1923.setDtDoc((rs_queRegE113.getTimestamp("DTDOC") != null)?StringUtils.formatTimestamp(rs_queRegE113.getTimestamp("DTDOC"), "ddMMyyyy"):StringUtils.formatTimestamp(new Timestamp(0), "ddMMyyyy"));
                    if (rs_queRegE113.getBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) == 0) {
                        reg1923.setCodItem("");
                    } else {
                        reg1923.setCodItem(getCodigoProduto(rs_queRegE113.getString("PRODUTONFE"), rs_queRegE113.getLong("CODPROD")));
                        guardarProduto(rs_queRegE113.getLong("CODPROD"), reg1923.getCodItem(), "", "", 0);
                        
                        // A product that cannot be found only skips recording its unit; the 1923
                        // line is still queued.
                        try {
                            DynamicVO queDadosProdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{rs_queRegE113.getBigDecimal("CODPROD")});
                            guardarUnidade(StringUtils.getNullAsEmpty(queDadosProdVO.asString("CODVOL")), "N");
                        } catch (FinderException e) {
                        }                    
                    }                    
                    reg1923.setVlAjItem(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
                    reg1923.setNuAja(rs_queReg1921.getBigDecimal("NUAJA"));                   
                    
                    
                    // CHV_DOCE is output only from file layout version 10 on.
                    reg1923.setCHVDOCEVisible(parametro.getVersaoArquivo() >= 10);
                    
                    reg1923.setChvDoce(rs_queRegE113.getString("CHAVEELETRONICA"));
                    queMReg1923.add(reg1923);
                }
                //Somando total do Registro 1921 
                vlrTotal = vlrTotal.add(rs_queRegE113.getBigDecimal("VLRAJUSTE"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegE113);
        }
        return vlrTotal;
    }
    
    private int geraRegistro1923(LivUEFDBean parametro, QueMReg1921Bean reg1921) throws Exception {
        int qtdReg1923 = 0;
        for (QueMReg1923Bean reg1923 : queMReg1923) {
            BackgroundProcess.getInstance().isCanceledProcess();
            // Same NUAJA match as for 1922, so scale differences do not split a 1923 from its
            // 1921.
            if (reg1923.getNuAja().compareTo(reg1921.getNuAja()) == 0) {
                insereLinhaTXT(parametro, reg1923, reg1923.getReg());            
                qtdReg1923++;
            }
        }
        return qtdReg1923;
    }

    private BigDecimal getValorApurado(QueMReg1920Bean reg1920) throws Exception {
        BigDecimal valoresASomar = reg1920.getVlTotTransfDebitosOa().add(reg1920.getVlTotAjDebitosOa()).add(reg1920.getVlEstornosCredOa());
        BigDecimal valoresASubtrair = reg1920.getVlTotTransfCreditosOa().add(reg1920.getVlTotAjCreditosOa()).add(reg1920.getVlEstornosDebOa()).add(reg1920.getVlSldCredorAntOa());
        return valoresASomar.subtract(valoresASubtrair);
    }
    
    private void gravaRegistro1925(LivUEFDBean parametro, String indApurIcms) throws Exception {
        if (! registroMarcado("1925", "")) {
            return;
        }

        try {
            abreTGFIAA(parametro, indApurIcms);
         	
            while (rs_queTGFIAA.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
            	
                QueMReg1925Bean reg1925 = new QueMReg1925Bean();
                reg1925.setReg("1925");
                reg1925.setCodInfAdic(rs_queTGFIAA.getString("CODIGO"));
                reg1925.setVlInfAdic(BigDecimalUtil.getValueOrZero(rs_queTGFIAA.getBigDecimal("VALOR")));
                reg1925.setDescrComplAj(StringUtils.getNullAsEmpty(rs_queTGFIAA.getString("DESCRIAA")));

                queMReg1925.add(reg1925);
            }
        } finally {
        	JdbcUtils.closeResultSet(rs_queTGFIAA);
        }        
    }		
    
    private void abreTGFIAA(LivUEFDBean parametro, String indSubApuracao) throws Exception {
        String whereApuracao = "";
        boolean filtraIndSubApuracao = false;
        // An empty indicator selects rows without a sub-apuration, and "*" selects every row that
        // has one. Any other value matches exactly and is the only case that binds a parameter.
        if ("".equals(indSubApuracao)) {
            whereApuracao = "AND INDSUBAPURACAO IS NULL";
        } else if ("*".equals(indSubApuracao)) {
            whereApuracao = "AND INDSUBAPURACAO IS NOT NULL";
        } else {
            whereApuracao = "AND INDSUBAPURACAO = :INDSUBAPURACAO ";
            filtraIndSubApuracao = true;
        }
        
		queTGFIAA.resetSqlBuf();
		// The template must contain the marker comment, or no INDSUBAPURACAO filter is applied.
		// resetSqlBuf is needed because the query object is reused on every call and appended SQL
		// would otherwise accumulate.
		queTGFIAA.appendSql(DefaultTGFIAA.replace("/*COLOCAR INDSUBAPURACAO*/", whereApuracao));
		queTGFIAA.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queTGFIAA.setNamedParameter("DTREF", parametro.getDtInicial());
		if (filtraIndSubApuracao) {
		    queTGFIAA.setNamedParameter("INDSUBAPURACAO", indSubApuracao);
		}
		rs_queTGFIAA = new ResultSetDecorator(queTGFIAA.executeQuery(), "queTGFIAA");
    }
    
    private void gravaRegistro1926(LivUEFDBean parametro, String indApurIcms) throws Exception {
        if (! registroMarcado("1926", "")) {
            return;
        }

        try {
            abreTGFOIR(parametro, 0L, "C", indApurIcms);
        	
            while (rs_queTGFOIR.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMReg1926Bean reg1926 = new QueMReg1926Bean();
                reg1926.setReg("1926");
                reg1926.setCodOr(StringUtils.stringZero(rs_queTGFOIR.getBigDecimal("CODOBR"), 3));
                reg1926.setVlOr(rs_queTGFOIR.getBigDecimal("VALOR"));
    			// A missing due date uses the same epoch fallback as the 1923 document date.
    			reg1926.setDtVcto((rs_queTGFOIR.getTimestamp("DTVCTO") != null) ? StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTVCTO"), "ddMMyyyy")
                        : StringUtils.formatTimestamp(new Timestamp(0), "ddMMyyyy"));
                reg1926.setCodRec(rs_queTGFOIR.getString("CODREC"));

                // Process fields are copied only when NUMPROCESSO is filled; otherwise all three
                // are emptied together.
                if (StringUtils.isNotEmpty(rs_queTGFOIR.getString("NUMPROCESSO"))) {
                	reg1926.setNumProc(rs_queTGFOIR.getString("NUMPROCESSO"));
                	reg1926.setIndProc(rs_queTGFOIR.getString("ORIGPROCESSO"));
                	reg1926.setProc(rs_queTGFOIR.getString("DESCRPROCESSO"));
                } else {
                	reg1926.setNumProc("");
                	reg1926.setIndProc("");
                	reg1926.setProc("");
                }
                
                reg1926.setTxtCompl(rs_queTGFOIR.getString("DESCRCOMPL"));
                // MES_REF is output only from layout version 3 on.
                reg1926.setMESREFVisible(parametro.getVersaoArquivo() >= 3);
                reg1926.setMesRef(StringUtils.formatTimestamp(rs_queTGFOIR.getTimestamp("DTREF"), "MMyyyy"));
                queMReg1926.add(reg1926);
            }
        } finally {
        	JdbcUtils.closeResultSet(rs_queTGFOIR);
        }        
    }
    
    /**
     * Index 0 resets every slot of all four arrays. Any other index resets only its own slot and
     * leaves the totals of other sub-apurations in place.
     */
    private void limparArrays1920(int indApurIcms) {
        //Limpando arrays
        if (indApurIcms == 0) {
            zerarValores(fValorTotalC197_1920VlTotTransfDebitosOA);
            zerarValores(fValorTotalC197_1920VlTotTransfCreditosOA);
            zerarValores(fValorTotalC197_1920VlTotDed);
            zerarValores(fValorTotalC197_1920DebEspOA);
        } else {
	    fValorTotalC197_1920VlTotTransfDebitosOA[indApurIcms] = BigDecimal.ZERO;
	    fValorTotalC197_1920VlTotTransfCreditosOA[indApurIcms] = BigDecimal.ZERO;
	    fValorTotalC197_1920VlTotDed[indApurIcms] = BigDecimal.ZERO;
	    fValorTotalC197_1920DebEspOA[indApurIcms] = BigDecimal.ZERO;
        }
    }

    private void zerarValores(BigDecimal[] fValorTotalC197_1920) {
        for (int i = 0; i < fValorTotalC197_1920.length; i++) {
            fValorTotalC197_1920[i] = BigDecimal.ZERO;
	}
    }

    /**
     * Totals start at zero so that add() never meets null, and an early return from
     * gravaRegistro1921 yields all zeros.
     */
    private class RegAux1920 {
        private BigDecimal valorTotal_vlTotAjDebitosOa = BigDecimal.ZERO;
        private BigDecimal valorTotal_vlEstornosCredOa = BigDecimal.ZERO;
        private BigDecimal valorTotal_vlTotAjCreditosOa = BigDecimal.ZERO;
        private BigDecimal valorTotal_vlEstornosDebOa  = BigDecimal.ZERO;
	private BigDecimal valorTotal_vlTotDed  = BigDecimal.ZERO;
	private BigDecimal valorTotal_debEspOa = BigDecimal.ZERO;
    }
	
	/**
	 * Preenche o valor de H010_COD_CTA.
	 * 
	 * @param queRegH010
	 *            Registro H010 da quéri.
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @return Conta contábil do registro H010.
	 * @throws Exception 
	 */
	private String preencheContaH010(ResultSetDecorator queRegH010, LivUEFDBean parametro) throws Exception {

		String codCta = "";

		// Chooses among three account settings by TIPO and partner. An empty company setting falls
		// back to the matching field value.
		if("P".equals(queRegH010.getString("TIPO"))) {
			if(queRegH010.getLong("CODPARC") == 0) {
				if(StringUtils.isEmpty(rs_queReg0000.getString("EFDH010"))){
					codCta = strCtaH010;
				}else {
					codCta = rs_queReg0000.getString("EFDH010");
				}
			}else {
				if(StringUtils.isEmpty(rs_queReg0000.getString("EFDH010_PRTER"))){
					codCta = strCtaH010PropTerc;
				}else {
					codCta = rs_queReg0000.getString("EFDH010_PRTER");
				}
			}
		}else {
			if(StringUtils.isEmpty(rs_queReg0000.getString("EFDH010_TER"))){
				codCta = strCtaH010Terc;
			}else {
				codCta = rs_queReg0000.getString("EFDH010_TER");
			}
		}

		// The CONTAPRODUTO1 to CONTAPRODUTO4 markers are replaced by the account held in the
		// product's matching CODCTACTB column.
		if("CONTAPRODUTO1".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB"));
		}else if("CONTAPRODUTO2".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB2"));
		}else if("CONTAPRODUTO3".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB3"));
		}else if("CONTAPRODUTO4".equals(codCta)) {
			codCta = buscarCtaCtb(queRegH010.getBigDecimal("CODCTACTB4"));
		}
		try {
			// The account is trimmed before the lookup, and that trimmed value is returned.
			codCta = StringUtils.trim(codCta);

			queTCBPLA2.setNamedParameter("CTACTB", codCta);
			queTCBPLA2.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			rs_queTCBPLA2 = new ResultSetDecorator(queTCBPLA2.executeQuery(), "queTCBPLA2");

			// The account is stored only when the lookup finds it. The code is returned either
			// way.
			if(rs_queTCBPLA2.next()) {
				guardarContaContabil(rs_queTCBPLA2.getBigDecimal("CODCTACTB"));
			}
		}finally {
			JdbcUtils.closeResultSet(rs_queTCBPLA2);
		}
		return codCta;
	}
	

	/**
	 * Procedimento para gravar o registro C176 a partir da última entrada do produto.
	 * 
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @param queRegC170
	 *            Registro C170 da quéri.
	 * @param codCFO
	 *            CFOP do item.
	 * @param queRegC100
	 *            Registro C100 da quéri.
	 * @param queMRegC170
	 *            Registro C170 em memória.
	 * @param indEmit
	 *            Indicador do emitente.
	 * @return Verdadeiro quando algum registro C176 foi gerado.
	 * @throws Exception
	 */
	private boolean gravaRegistroC176MG(LivUEFDBean parametro, ResultSetDecorator queRegC170, long codCFO, ResultSet queRegC100, QueMRegC170Bean queMRegC170, String indEmit) throws Exception {
		String tipSubst = null;
		boolean encontrouSTAnterior =  false;
		// Only CFOPs from 6000 up on models 1, 55 or 65 can produce a C176 here.
		if ((codCFO < 6000) || (!Arrays.asList(1,55,65).contains(queRegC100.getInt("CODMODDOC")))) {
			return encontrouSTAnterior;
		}
			
		if (registroMarcado("C176", queRegC100.getString("ENTSAI"))) {
			// Model 65 with emitter indicator "0" never gets a C176.
			if(IND_EMIT_PROPRIA.equals(indEmit) && queRegC100.getInt("CODMODDOC") == 65) {
				return encontrouSTAnterior;
			}
			if (queMRegC170.getVlIcms().compareTo(BigDecimal.ZERO)>0) {
				List<QueMRegC176Bean> queMRegC176List = new ArrayList<QueMRegC176Bean>();
				
				// The per-company tax setup, when enabled, overrides the item's own TIPSUBST.
				if(getImpostosProdutoEmpresa().fImpostosPorEmpresa) {
					tipSubst = getImpostosProdutoEmpresa().getTipSubst(parametro.getCodEmpresa(), queRegC170.getBigDecimal("CODPROD"));
				}else {
					tipSubst = queRegC170.getString("TIPSUBST");
				}
				// Products with substitution type "N" or "P" are skipped.
				if(!"N".equals(tipSubst) && !"P".equals(tipSubst)) {
					if (queMRegC176Salvo.containsKey(queRegC170.getLong("CODPROD"))) {
						QueMRegC176SalvoBean queMRegC176SalvoBean = queMRegC176Salvo.get(queRegC170.getLong("CODPROD"));
						// A cached bean with no document number means the earlier lookup found no
						// entry, so no C176 is produced.
						if (queMRegC176SalvoBean.getNumDocUltE() != 0) {
							QueMRegC176Bean queMRegC176Bean = new QueMRegC176Bean();
							queMRegC176Bean.setReg("C176");
							queMRegC176Bean.setCodModUltE(queMRegC176SalvoBean.getCodModUltE());
							queMRegC176Bean.setNumDocUltE(queMRegC176SalvoBean.getNumDocUltE());
							queMRegC176Bean.setSerUltE(queMRegC176SalvoBean.getSerUltE());
							queMRegC176Bean.setDtUltE(queMRegC176SalvoBean.getDtUltE());
							queMRegC176Bean.setCodPartUltE(queMRegC176SalvoBean.getCodPartUltE());
							queMRegC176Bean.setQuantUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getQuantUltE(),3));
							queMRegC176Bean.setVlUnitUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitUltE(),3));
							queMRegC176Bean.setVlUnitBcSt(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitBcSt(),3));
							queMRegC176Bean.setCodProd(queMRegC176SalvoBean.getCodProd());
							// The sequence always comes from the current item; every other field
							// comes from the cached entry.
							queMRegC176Bean.setSequencia(queMRegC170.getSequencia());
							queMRegC176Bean.setCodParc(queMRegC176SalvoBean.getCodParc());
							queMRegC176Bean.setCodDa(queMRegC176SalvoBean.getCodDa());
							queMRegC176Bean.setNumDa(queMRegC176SalvoBean.getNumDa());
							queMRegC176Bean.setChaveNfeUltE(StringUtils.getNullAsEmpty(queMRegC176SalvoBean.getChaveNfeUltE()));
							setFieldsEnable(queMRegC176Bean, parametro.getVersaoArquivo()>=10);
							initializeNewFieldsV011(queMRegC176Bean);
							queMRegC176List.add(queMRegC176Bean);
							encontrouSTAnterior =  true;
						}
					} else {
						queReg88StesNota.setNamedParameter("CODEMP", parametro.getCodEmpresa());
						queReg88StesNota.setNamedParameter("CODPROD", queRegC170.getInt("CODPROD"));
						queReg88StesNota.setNamedParameter("ULTIMADATA", queRegC100.getTimestamp("DTDOC"));
						ResultSetDecorator queReg88StesNota = new ResultSetDecorator(this.queReg88StesNota.executeQuery(), "queReg88StesNota");
						try {
							if (!queReg88StesNota.next()) {
								// No previous entry was found, so a bean with only the product
								// code is cached and no C176 is produced.
								QueMRegC176SalvoBean queMRegC176SalvoBean = new QueMRegC176SalvoBean();
								queMRegC176SalvoBean.setCodProd(queRegC170.getLong("CODPROD"));
								queMRegC176Salvo.put(queRegC170.getLong("CODPROD"), queMRegC176SalvoBean);
							} else {
								QueMRegC176SalvoBean queMRegC176SalvoBean = new QueMRegC176SalvoBean();
								queMRegC176SalvoBean.setCodProd(queRegC170.getLong("CODPROD"));
								queMRegC176SalvoBean.setCodModUltE(StringUtils.stringZero(queReg88StesNota.getInt("CODMODDOC"), 2));
								queMRegC176SalvoBean.setNumDocUltE(queReg88StesNota.getLong("NUMNOTA"));
								queMRegC176SalvoBean.setSerUltE(queReg88StesNota.getString("SERIENOTA").trim());
								queMRegC176SalvoBean.setDtUltE(StringUtils.formatTimestamp(queReg88StesNota.getTimestamp("DHMOV"), "ddMMyyyy"));
								queMRegC176SalvoBean.setCodPartUltE(BasDTSIService.formatCodpart(queReg88StesNota.getBigDecimal("CODPARC")));
								queMRegC176SalvoBean.setCodParc(queReg88StesNota.getBigDecimal("CODPARC"));
								
								guardarParceiro(queReg88StesNota.getBigDecimal("CODPARC"), "C176");
								
								queMRegC176SalvoBean.setQuantUltE(queReg88StesNota.getBigDecimal("QTDNEG"));
								// Guards the divisions below. A null or non-positive quantity
								// yields zero unit values instead of an exception.
								if (queMRegC176SalvoBean.getQuantUltE() != null
										&& queMRegC176SalvoBean.getQuantUltE().doubleValue() > 0) {
									// Unit value is the accounting value divided by quantity at 64
									// digits, then rounded to 2 places. For example, 100 over 3
									// gives 33.33, which is later formatted with 3 places.
									queMRegC176SalvoBean.setVlUnitUltE(BigDecimalUtil.getRounded(queReg88StesNota.getBigDecimal("VLRCTB").divide(queReg88StesNota.getBigDecimal("QTDNEG"), mathContext),2));
									// The helper decides whether the extra-note ST base or the
									// retention base becomes the ST unit base.
									if(ImpostosHelpper.usarSTExtraNotaNaRestituicaoDeST(rs_queReg0000.getString("USASTEXTNOTARESTST"), queReg88StesNota.getBigDecimal("BASESTEXTRANOTA"),
											queReg88StesNota.getBigDecimal("ALIQSTEXTRANOTA"), queReg88StesNota.getBigDecimal("VLRSTEXTRANOTA"), queReg88StesNota.getBigDecimal("ICMSRETENCAO"))) {
										queMRegC176SalvoBean.setVlUnitBcSt(BigDecimalUtil.getRounded(queReg88StesNota.getBigDecimal("BASESTEXTRANOTA").divide(queReg88StesNota.getBigDecimal("QTDNEG"), mathContext),2));
									}else {
										queMRegC176SalvoBean.setVlUnitBcSt(BigDecimalUtil.getRounded(queReg88StesNota.getBigDecimal("BASERETENCAO").divide(queReg88StesNota.getBigDecimal("QTDNEG"), mathContext),2));
									}
								}else {
									queMRegC176SalvoBean.setVlUnitUltE(BigDecimal.ZERO);
									queMRegC176SalvoBean.setVlUnitBcSt(BigDecimal.ZERO);
								}
								
								queMRegC176SalvoBean.setChaveNfeUltE(StringUtils.trim(queReg88StesNota.getString("CHAVENFE")));
								
								queMRegC176Salvo.put(queMRegC176SalvoBean.getCodProd(), queMRegC176SalvoBean);
								
								QueMRegC176Bean queMRegC176Bean = new QueMRegC176Bean();
								queMRegC176Bean.setReg("C176");
								queMRegC176Bean.setCodModUltE(queMRegC176SalvoBean.getCodModUltE());
								queMRegC176Bean.setNumDocUltE(queMRegC176SalvoBean.getNumDocUltE());
								queMRegC176Bean.setSerUltE(queMRegC176SalvoBean.getSerUltE());
								queMRegC176Bean.setDtUltE(queMRegC176SalvoBean.getDtUltE());
								queMRegC176Bean.setCodPartUltE(queMRegC176SalvoBean.getCodPartUltE());
								queMRegC176Bean.setQuantUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getQuantUltE(),3));
								queMRegC176Bean.setVlUnitUltE(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitUltE(),3));
								queMRegC176Bean.setVlUnitBcSt(PersistenceHelper.formatBigDecimal(queMRegC176SalvoBean.getVlUnitBcSt(),3));
								queMRegC176Bean.setCodProd(queMRegC176SalvoBean.getCodProd());
								queMRegC176Bean.setSequencia(queMRegC170.getSequencia());
								queMRegC176Bean.setCodParc(queMRegC176SalvoBean.getCodParc());
								queMRegC176Bean.setCodDa(queMRegC176SalvoBean.getCodDa());
								queMRegC176Bean.setNumDa(queMRegC176SalvoBean.getNumDa());
								queMRegC176Bean.setChaveNfeUltE(queMRegC176SalvoBean.getChaveNfeUltE());
								setFieldsEnable(queMRegC176Bean, parametro.getVersaoArquivo()>=10);
								initializeNewFieldsV011(queMRegC176Bean);
								queMRegC176List.add(queMRegC176Bean);
								encontrouSTAnterior =  true;
							}
						}finally {
							JdbcUtils.closeResultSet(queReg88StesNota);
						}
					}

					// Records are grouped by the item number as a String. Because the map is a
					// TreeMap, the keys sort as text, so "10" comes before "2". A second call for
					// the same item appends to the existing list.
					if (queMRegC176List.size() > 0) {
						String key = String.valueOf(queMRegC170.getNumItem());
						if (queMRegC176.containsKey(key)) {
							List<QueMRegC176Bean> queMRegC176ListOrig = queMRegC176.get(key);
							queMRegC176ListOrig.addAll(queMRegC176List);
						} else {
							queMRegC176.put(key, queMRegC176List);
						}
					}
				}
			}
		}
		return encontrouSTAnterior;
	}

	/**
	 * Procedimento para gravar o registro C176 a partir das notas de ST vinculadas ao item.
	 * 
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @param queRegC170
	 *            Registro C170 da quéri.
	 * @param codCFO
	 *            CFOP do item.
	 * @param queRegC100
	 *            Registro C100 da quéri.
	 * @param queMRegC170
	 *            Registro C170 em memória.
	 * @param indEmit
	 *            Indicador do emitente.
	 * @return Verdadeiro quando algum registro C176 foi gerado ou quando a geração é forçada pelos parâmetros.
	 * @throws Exception
	 */
	private boolean gravaRegistroC176OutrasUFs(LivUEFDBean parametro, ResultSetDecorator queRegC170, long codCFO, ResultSet queRegC100, QueMRegC170Bean queMRegC170, String indEmit) throws Exception {
		boolean encontrouSTAnterior =  false;
		if (!registroMarcado("C176", queRegC100.getString("ENTSAI"))) {
			return encontrouSTAnterior;
		}
		
		BigDecimal vlrUnitLimiteBcIcmsUltE = BigDecimal.ZERO;
		BigDecimal vlrUnitIcmsUltE = BigDecimal.ZERO;
		BigDecimal vlrUnitRes = BigDecimal.ZERO;

		// With either option on, the method reports true even when no linked ST note is found.
		if (parametro.isUseJBSoft() || parametro.isGerarC170ParaNFEEmissaoPropria()) {
			encontrouSTAnterior =  true;
		}

		List<QueMRegC176Bean> queMRegC176List = new ArrayList<QueMRegC176Bean>();
		
		try {
			queTGFNST.setNamedParameter("CODEMP", parametro.getCodEmpresa());
			queTGFNST.setNamedParameter("ORIGEM", StringUtils.getNullAsEmpty(queRegC100.getString("ORIGEM")));
			queTGFNST.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(queRegC100.getBigDecimal("NUNOTA")));
			queTGFNST.setNamedParameter("SEQUENCIA", queRegC170.getBigDecimal("SEQUENCIA"));
			rs_queTGFNST = new ResultSetDecorator(queTGFNST.executeQuery(), "queTGFNST");

			while(rs_queTGFNST.next()) {

				QueMRegC176Bean queMRegC176Bean = new QueMRegC176Bean();
				queMRegC176Bean.setReg("C176");
				queMRegC176Bean.setCodModUltE(rs_queTGFNST.getString("CODMODDOC"));
				queMRegC176Bean.setNumDocUltE(rs_queTGFNST.getLong("NUMNOTA"));
				queMRegC176Bean.setSerUltE(rs_queTGFNST.getString("SERIENOTA"));
				queMRegC176Bean.setDtUltE(StringUtils.formatTimestamp(rs_queTGFNST.getTimestamp("DHMOV"), "ddMMyyyy"));
				// Partner code is left-padded with zeros to 9 characters, so 123 becomes
				// 000000123.
				queMRegC176Bean.setCodPartUltE(StringUtils.padl(rs_queTGFNST.getBigDecimal("CODPARC"), 9, '0'));
				// Zero or null values become empty fields rather than zeros.
				queMRegC176Bean.setQuantUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("QTDENT"), 3));
				queMRegC176Bean.setVlUnitUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("VLRUNIT"), 3));
				queMRegC176Bean.setVlUnitBcSt(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("VLRUNITST"), 3));
				queMRegC176Bean.setSequencia(queRegC170.getLong("SEQUENCIA"));
				queMRegC176Bean.setCodParc(rs_queTGFNST.getBigDecimal("CODPARC"));
				queMRegC176Bean.setCodDa(rs_queTGFNST.getString("CODDA"));
				queMRegC176Bean.setNumDa(rs_queTGFNST.getString("NUMDA"));
				setFieldsEnable(queMRegC176Bean, parametro.getVersaoArquivo()>=10);
				initializeNewFieldsV011(queMRegC176Bean);
				queMRegC176Bean.setChaveNfeUltE(rs_queTGFNST.getString("CHAVENFE"));

				// Uses the fiscal sequence when it is positive; otherwise falls back to the note's
				// own sequence.
				queMRegC176Bean.setNumItemUltE(rs_queTGFNST.getInt("SEQUENCIAFISCAL")>0 ? rs_queTGFNST.getString("SEQUENCIAFISCAL") : rs_queTGFNST.getString("SEQUENCIA"));				

				if(rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE").compareTo(BigDecimal.ZERO) > 0) {
					queMRegC176Bean.setVlUnitBcIcmsUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE"), 2));
				}

				if(rs_queTGFNST.getBigDecimal("ALIQICMSULTE").compareTo(BigDecimal.ZERO) > 0) {
					queMRegC176Bean.setAliqIcmsUltE(this.getVazioQuandoZero(rs_queTGFNST.getBigDecimal("ALIQICMSULTE"), 2));
				}
				
				// The limit is the lesser of the ST unit base and the ICMS unit base. For example,
				// 12.50 against 10.00 gives 10.00. If one of them is zero, the limit is zero and
				// the field is left empty.
				if(rs_queTGFNST.getBigDecimal("VLRUNITST").compareTo(BigDecimal.ZERO) > 0 || rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE").compareTo(BigDecimal.ZERO) > 0) {
					if(rs_queTGFNST.getBigDecimal("VLRUNITST").compareTo(rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE")) < 0) {
						vlrUnitLimiteBcIcmsUltE = rs_queTGFNST.getBigDecimal("VLRUNITST");
					}else {
						vlrUnitLimiteBcIcmsUltE = rs_queTGFNST.getBigDecimal("VLUNITBCICMSULTE");
					}
					queMRegC176Bean.setVlUnitLimiteBcIcmsUltE(this.getVazioQuandoZero(vlrUnitLimiteBcIcmsUltE, 2));
				}
				
				if(vlrUnitLimiteBcIcmsUltE.compareTo(BigDecimal.ZERO) > 0) {
					// ICMS unit value is the limit times the ICMS rate as a percentage, rounded to
					// 3 places. For example, 10.00 at 18% gives 1.800.
					vlrUnitIcmsUltE = BigDecimalUtil.getRounded(vlrUnitLimiteBcIcmsUltE.multiply(rs_queTGFNST.getBigDecimal("ALIQICMSULTE").divide(BigDecimalUtil.CEM_VALUE)), 3);
					queMRegC176Bean.setVlUnitIcmsUltE(this.getVazioQuandoZero(vlrUnitIcmsUltE, 3));
				}

				if(rs_queTGFNST.getBigDecimal("ALIQSTULTE").compareTo(BigDecimal.ZERO) > 0) {
					queMRegC176Bean.setAliqStUltE(PersistenceHelper.formatBigDecimal(rs_queTGFNST.getBigDecimal("ALIQSTULTE"), 2));
				}

				if(rs_queTGFNST.getBigDecimal("VLRUNITST").compareTo(BigDecimal.ZERO) > 0) {
					// Value to refund is the ST unit base times the ST rate, rounded to 3 places,
					// minus the ICMS unit value. For example, 12.50 at 18% gives 2.250, and 2.250
					// minus 1.800 gives 0.450.
					vlrUnitRes = BigDecimalUtil.getRounded(rs_queTGFNST.getBigDecimal("VLRUNITST").multiply(rs_queTGFNST.getBigDecimal("ALIQSTULTE").divide(BigDecimalUtil.CEM_VALUE)), 3).subtract(vlrUnitIcmsUltE);
					queMRegC176Bean.setVlUnitRes(PersistenceHelper.formatBigDecimal(vlrUnitRes, 3));
				}

				if(rs_queTGFNST.getLong("COD_RESP_RET") > 0) {
					queMRegC176Bean.setCodRespRet(String.valueOf(rs_queTGFNST.getLong("COD_RESP_RET")));
				}

				if(rs_queTGFNST.getLong("COD_MOT_RES") > 0) {
					queMRegC176Bean.setCodMotRes(String.valueOf(rs_queTGFNST.getLong("COD_MOT_RES")));
				}

				queMRegC176List.add(queMRegC176Bean);
				encontrouSTAnterior =  true;
			}

			if (queMRegC176List.size() > 0) {
				String key = String.valueOf(queMRegC170.getNumItem());
				if (queMRegC176.containsKey(key)) {
					List<QueMRegC176Bean> queMRegC176Orig = queMRegC176.get(key);
					queMRegC176Orig.addAll(queMRegC176List);
				} else {
					queMRegC176.put(key, queMRegC176List);
				}
			}
		}finally {
			// Closed in finally so the result set is released even when building a record throws.
			JdbcUtils.closeResultSet(rs_queTGFNST);
		}
		return encontrouSTAnterior;
	}

	/**
	 * Formata o valor com as casas decimais informadas, retornando vazio quando o valor for nulo ou zero.
	 * 
	 * @param valor
	 *            Valor a ser formatado.
	 * @param decimais
	 *            Número de casas decimais.
	 * @return Valor formatado ou vazio.
	 */
	private String getVazioQuandoZero(BigDecimal valor, int decimais) {
		// Null counts as zero, so both produce an empty string.
		if (BigDecimalUtil.getValueOrZero(valor).compareTo(BigDecimal.ZERO) == 0) {
			return "";
		} else {
			return PersistenceHelper.formatBigDecimal(valor, decimais);
		}
	}

	/**
	 * Procedimento para gravar os registros C800 e C850 do Bloco C a partir da base SAT.
	 * 
	 * @param parametro
	 *            Parâmetros do período de geração do livro eletrônico.
	 * @throws Exception
	 */
	private void gravaRegistroBlocoC800(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C800", "") || (!isBaseSat)) {
			return;
		}
		// Rewinds the shared result set so the whole SAT base is scanned from its first row.
		rs_queRegBaseSat.beforeFirst();
		
		
		String chaveC800 = null; 
		while (rs_queRegBaseSat.next()) {
			// The key is set from the first row, so nothing is flushed before the first group.
			if(chaveC800 == null) {
				chaveC800 = getChaveC800();
			}
			BackgroundProcess.getInstance().isCanceledProcess();

			String chaveC800Corrente = getChaveC800();

			// Rows must arrive ordered by the C800 key fields; a change of key flushes the
			// accumulated C800 and C850 records before the new group starts, so an unordered
			// result would split one document into several.
			if (!chaveC800.equals(chaveC800Corrente)) {

				descarregaRegistrosC800_C850(parametro);

				//Mudando a chave
				chaveC800 = chaveC800Corrente;

			}

			gravaRegistroC800();

			if(!"02".equals(rs_queRegBaseSat.getString("COD_SIT"))){
				gravaRegistroC850(); // Não gerar C850 para os documentos cancelados
			}

		}

		// Flushes the last group, which the loop itself never reaches.
		descarregaRegistrosC800_C850(parametro);
	}
	
	/* Chave de agrupamento do registro C800 */
	private String getChaveC800() throws Exception {
		// A C800 group is one combination of situation, CF-e number, SAT number and document date
		// formatted as ddMMyyyy.
		return String.format("%s-%s-%s-%s",rs_queRegBaseSat.getString("COD_SIT"),
				rs_queRegBaseSat.getBigDecimal("NUM_CFE"),
				rs_queRegBaseSat.getString("NR_SAT"),
				StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
	}
	
	/* Chave de agrupamento do registro C850 */
	private String getChaveC850() throws Exception {
		// A C850 group is one combination of CST padded to 3 digits, CFOP and ICMS rate with 2
		// places. For example, CST 0 becomes "000".
		return String.format("%s-%s-%s", StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3), rs_queRegBaseSat.getLong("CFOP"), PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2));
	}
	
	/**
	 * The maps are cleared after writing so the next group does not emit these lines again. The
	 * returned counts accumulate across groups.
	 */
	private void descarregaRegistrosC800_C850(LivUEFDBean parametro) throws Exception {
		qtdRegC800 += geraRegistroComum(parametro, "C800", queMRegC800);
		queMRegC800.clear();
		
		qtdRegC850 += geraRegistroComum(parametro, "C850", queMRegC850);
		queMRegC850.clear();
	}
	
	private void gravaRegistroC800() throws Exception {
		String chave = getChaveC800();
		boolean isInsertionMode = false;
		
		QueMRegC800Bean c800 = queMRegC800.get(chave);
		if (c800 == null) {
			c800 = new QueMRegC800Bean();
			
			c800.setReg("C800");
			c800.setCodMod("59");
			c800.setNumCfe(rs_queRegBaseSat.getBigDecimal("NUM_CFE").toString());
			c800.setChvCfe(rs_queRegBaseSat.getString("CHV_CFE"));
			c800.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
			c800.setVlCfe(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("VL_CFE"), 2));
			c800.setVlMerc(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("VL_MERC"), 2));
			
			isInsertionMode = true;
		}
		
		// For COD_SIT 02 or 03, the date and every value field are blanked. This includes amounts
		// already summed from earlier rows with the same key, and it overrides the "00" set on
		// insertion.
		if (Arrays.asList("02", "03").contains(rs_queRegBaseSat.getString("COD_SIT"))) {
			c800.setCodSit(rs_queRegBaseSat.getString("COD_SIT"));
			c800.setDtDoc("");
			c800.setVlCfe("");
			c800.setVlPis("");
			c800.setVlCofins("");
			c800.setCnpjCpf("");
			c800.setVlDesc("");
			c800.setVlMerc("");
			c800.setVlOutDa("");
			c800.setVlIcms("");
			c800.setVlPisSt("");
			c800.setVlCofinsSt("");
		} else {
			// Date and CNPJ/CPF are set only when the bean is created, so the first row of a key
			// decides them.
			if (isInsertionMode) {
				c800.setCodSit("00");
				c800.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
				c800.setCnpjCpf(getCnpjCpfValueFormated(rs_queRegBaseSat.getString("CNPJ_CPF")));
			}
			
			// Amounts are kept as formatted strings and are re-parsed on each row before the row's
			// value is added.
			c800.setVlPis(getNewStringValueCalculated(c800.getVlPis(), rs_queRegBaseSat.getBigDecimal("VL_PIS")));
			c800.setVlCofins(getNewStringValueCalculated(c800.getVlCofins(), rs_queRegBaseSat.getBigDecimal("VL_COFINS")));
			c800.setVlDesc(getNewStringValueCalculated(c800.getVlDesc(), rs_queRegBaseSat.getBigDecimal("VL_DESC")));
			c800.setVlOutDa(getNewStringValueCalculated(c800.getVlOutDa(), rs_queRegBaseSat.getBigDecimal("VL_OUT_DA")));
			c800.setVlIcms(getNewStringValueCalculated(c800.getVlIcms(), rs_queRegBaseSat.getBigDecimal("VL_ICMS")));
			c800.setVlPisSt(getNewStringValueCalculated(c800.getVlPisSt(), rs_queRegBaseSat.getBigDecimal("VL_PIS_ST")));
			c800.setVlCofinsSt(getNewStringValueCalculated(c800.getVlCofinsSt(), rs_queRegBaseSat.getBigDecimal("VL_COFINS_ST")));
		}
		
		queMRegC800.put(chave, c800);
	}
	
	private void gravaRegistroC850() throws Exception {
		String chave = getChaveC850();
		
		QueMRegC850Bean c850 = queMRegC850.get(chave);
		if (c850 == null) {
			c850 = new QueMRegC850Bean();
			
			c850.setReg("C850");
			c850.setCstIcms(StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3));
			c850.setCfop(StringUtils.stringZero(Long.valueOf(rs_queRegBaseSat.getLong("CFOP")), 4));
			c850.setAliqIcms(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2));
		}
		
		// C850 sums VL_LIQUIDO as the operation value, while C890 sums VL_CFE. A null amount
		// column makes add throw.
		c850.setVlOpr(c850.getVlOpr().add(rs_queRegBaseSat.getBigDecimal("VL_LIQUIDO")));
		c850.setVlBcIcms(c850.getVlBcIcms().add(rs_queRegBaseSat.getBigDecimal("VL_BC_ICMS")));
		c850.setVlIcms(c850.getVlIcms().add(rs_queRegBaseSat.getBigDecimal("VL_ICMS")));
		c850.setCodObs("");
		
		queMRegC850.put(chave, c850);
	}
	
	/**
	 * Rows are grouped in consecutive runs keyed by SAT number and date, so the query must return
	 * them ordered by those columns. Otherwise one key would be flushed in several separate
	 * C860/C890 groups.
	 */
	private void gravaRegistroBlocoC860(LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("C860", "") || !isBaseSat)
			return;
		// Rewinds so this pass reads from the first row wherever earlier reads left the cursor.
		rs_queRegBaseSat.beforeFirst();
		String chaveC860 = null;
		while (rs_queRegBaseSat.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (chaveC860 == null)
				chaveC860 = getChaveC860();
			
			// A change of SAT number or date closes the current C860/C890 group
			String chaveC860Corrente = getChaveC860();
			if (!chaveC860.equals(chaveC860Corrente)) {
				descarregaRegistrosC860_C890(parametro);
				chaveC860 = chaveC860Corrente;
			}
			
			gravaRegistroC860();
			gravaRegistroC890();
		}
		// Flushes the last group, which no key change inside the loop ever closes. With no rows it
		// flushes empty maps.
		descarregaRegistrosC860_C890(parametro);
	}
	
	/**
	 * The key uses the raw NR_SAT while the bean stores it trimmed, so values that differ only in
	 * spaces form separate groups.
	 */
	private String getChaveC860() throws Exception {
		return String.format("%s-%s", rs_queRegBaseSat.getString("NR_SAT"),
				StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
	}
	
	/**
	 * The key combines CST padded to 3 digits, the unpadded CFOP, the rate with 2 decimals and the
	 * date. For example, CST 0 with CFOP 5102 gives "000-5102-" followed by the rate and date.
	 */
	private String getChaveC890() throws Exception {
		return String.format("%s-%s-%s-%s", StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3),
				Long.valueOf(rs_queRegBaseSat.getLong("CFOP")),
				PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2),
				StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
	}
	
	private void descarregaRegistrosC860_C890(LivUEFDBean parametro) throws Exception {
		qtdRegC860 += geraRegistroComum(parametro, "C860", queMRegC860);
		queMRegC860.clear();
		
		qtdRegC890 += geraRegistroComum(parametro, "C890", queMRegC890);
		queMRegC890.clear();
	}
	
	private void gravaRegistroC860() throws Exception {
		String chave = getChaveC860();
		
		QueMRegC860Bean c860 = queMRegC860.get(chave);
		if (c860 == null) {
			c860 = new QueMRegC860Bean();
			
			c860.setReg("C860");
			c860.setCodMod("59");
			c860.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
			c860.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
		}
		
		// A DocIni of 0 counts as unset. A CF-e numbered 0 is therefore replaced by the next row's
		// number rather than kept as the start of the range.
		if (rs_queRegBaseSat.getLong("NUM_CFE") < c860.getDocIni() || c860.getDocIni() == 0)
			c860.setDocIni(rs_queRegBaseSat.getLong("NUM_CFE"));
		// DocFim only grows, so it ends as the highest CF-e number of the group.
		if (rs_queRegBaseSat.getLong("NUM_CFE") > c860.getDocFim())
			c860.setDocFim(rs_queRegBaseSat.getLong("NUM_CFE"));
		
		queMRegC860.put(chave, c860);
	}
	
	private void gravaRegistroC890() throws Exception {
		String chave = getChaveC890();
		
		QueMRegC890Bean c890 = queMRegC890.get(chave);
		if (c890 == null) {
			c890 = new QueMRegC890Bean();
			
			c890.setReg("C890");
			c890.setCstIcms(StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_ICMS"), 3));
			c890.setCfop(StringUtils.stringZero(Long.valueOf(rs_queRegBaseSat.getLong("CFOP")), 4));
			c890.setAliqIcms(PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_ICMS"), 2));
			c890.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
		}
		
		c890.setVlOpr(c890.getVlOpr().add(rs_queRegBaseSat.getBigDecimal("VL_CFE")));
		c890.setVlBcIcms(c890.getVlBcIcms().add(rs_queRegBaseSat.getBigDecimal("VL_BC_ICMS")));
		c890.setVlIcms(c890.getVlIcms().add(rs_queRegBaseSat.getBigDecimal("VL_ICMS")));
		c890.setCodObs("");
		
		queMRegC890.put(chave, c890);
	}
	
	/**
	 * Example: a stored value of 10.50 plus 2.25 comes back as 12.75, formatted with two decimals.
	 * A null addend throws.
	 */
	private String getNewStringValueCalculated(String valorDoRegistro, BigDecimal valorParaAcrescimo) throws Exception {
		BigDecimal regValue = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(valorDoRegistro);
		BigDecimal newValue = regValue.add(valorParaAcrescimo);
		
		return PersistenceHelper.formatBigDecimal(newValue, 2);
	}
	
	/**
	 * Values shorter than 11 characters are zero-padded to 11, and lengths 12 or 13 are padded to
	 * 14. Lengths 11 and 14 are kept as they are, and null or empty input is returned unchanged.
	 */
	private String getCnpjCpfValueFormated(String cnpjCpf) throws Exception {
		String cnpjCpfFormated = cnpjCpf;
		if (StringUtils.isNotEmpty(cnpjCpfFormated)) {
			if (cnpjCpfFormated.length() != 11 && cnpjCpfFormated.length() != 14) {
				if (cnpjCpfFormated.length() < 11)
					cnpjCpfFormated = StringUtils.stringZero(cnpjCpfFormated, 11);
				else
					cnpjCpfFormated = StringUtils.stringZero(cnpjCpfFormated, 14);
			}
		}
		
		// An all-zero CPF or CNPJ is written as empty.
		if ("00000000000".equals(cnpjCpfFormated) || "00000000000000".equals(cnpjCpfFormated)) {
			cnpjCpfFormated = "";
		}
		
		return cnpjCpfFormated;
	}
	
	private void montaMapCodigoItemIPM(BigDecimal codUF) throws Exception {
		NativeSql queTGFCIPM = null;
		ResultSet rs_queTGFCIPM = null;
		try {
			queTGFCIPM = PersistenceHelper.createNativeSQL(jdbc, LoaderLivUEFD.class, "queTGFCIPM.sql");
			
			queTGFCIPM.setNamedParameter("CODUF", codUF);
			rs_queTGFCIPM = queTGFCIPM.executeQuery();
			while (rs_queTGFCIPM.next()) {
				DadosIPM dadosIPM = new DadosIPM();
				dadosIPM.codigoItem = rs_queTGFCIPM.getString("CODIGOITEM");
				dadosIPM.descricao = rs_queTGFCIPM.getString("DESCRICAO");
				
				BigDecimal codigo = rs_queTGFCIPM.getBigDecimal("CODIGO");
				String tipo = rs_queTGFCIPM.getString("TIPO");
				
				// Only the first row per code and type is kept, so the query order decides which
				// entry wins among duplicates. Other TIPO values are ignored.
				if ("P".equals(tipo) && !mapDadosIPMPorProduto.containsKey(codigo))
					mapDadosIPMPorProduto.put(codigo, dadosIPM);
				else if ("G".equals(tipo) && !mapDadosIPMPorGrupoProduto.containsKey(codigo))
					mapDadosIPMPorGrupoProduto.put(codigo, dadosIPM);
				else if ("T".equals(tipo) && !mapDadosIPMPorTop.containsKey(codigo))
					mapDadosIPMPorTop.put(codigo, dadosIPM);
			}
		} finally {
			NativeSql.releaseResources(queTGFCIPM);
			JdbcUtils.closeResultSet(rs_queTGFCIPM);
		}
	}
	
	/**
	 * Precedence is product, then product group, then operation type. Returns null when none
	 * matches.
	 */
	private DadosIPM getDadosIPM(BigDecimal codProd, BigDecimal codGrupoProd, BigDecimal codTipOper) throws Exception {
		DadosIPM dadosIPM = null;
		
		if (mapDadosIPMPorProduto.containsKey(codProd))
			dadosIPM = mapDadosIPMPorProduto.get(codProd);
		else if (mapDadosIPMPorGrupoProduto.containsKey(codGrupoProd))
			dadosIPM = mapDadosIPMPorGrupoProduto.get(codGrupoProd);
		else if (mapDadosIPMPorTop.containsKey(codTipOper))
			dadosIPM = mapDadosIPMPorTop.get(codTipOper);
		return dadosIPM;
	}
	
	/**
	 * When dadosIPM is null, defaultValue is returned trimmed, so it must not be null. The
	 * description has line feeds removed and is cut to 255 characters.
	 */
	private String getCodigoOuDescricaoItemReg1400(DadosIPM dadosIPM, String defaultValue, boolean isCodigoItem) throws Exception {
		String result = defaultValue;
		
		if (dadosIPM != null) {
			if (isCodigoItem)
				result = dadosIPM.codigoItem;
			else {
				String descricao = this.retirarLineFeed(StringUtils.trim(dadosIPM.descricao));
				result = descricao.length() > 255 ? descricao.substring(0, 255) : descricao;
			}
		}
		
		return result.trim();
	}
	
	/**
	 * The .txt and .error files are always created, and the .temp file only when the temp option
	 * is on.
	 */
	public void createFiles(LivUEFDBean parametro) throws Exception {
		parametro.setFile(FileUtils.createFile(parametro, parametro.getIdProc(), ".txt"));
		parametro.setFileError(FileUtils.createFile(parametro, parametro.getIdProc(), ".error"));
		
		if (parametro.isPopUsarTemp())
			parametro.setFileTemp(FileUtils.createFile(parametro, parametro.getIdProc(), ".temp"));
	}
	
	/**
	 * The error file is deleted when nothing was written to it, so the zip carries it only when
	 * there are alerts. The result message is set only if zipping succeeds.
	 */
	private void finalizarProcessamentoArquivos(LivUEFDBean parametro) throws Exception {
		if (arqErro != null) {
			arqErro.flush();
			arqErro.close();
		}
		if (arqTemp != null) {
			arqTemp.flush();
			arqTemp.close();
		}
		if (!fbooCriouArqErro) {
			parametro.getFileError().delete();
		}
		
		if (FileUtils.zipFiles(parametro, BackgroundProcess.getInstance().getCurrent().id)) {
			String mensagem = "Arquivo " + parametro.getNomeArquivo() + " gerado com sucesso!";
			if (fbooCriouArqErro) {
				mensagem += "\nFoi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de geração.";
				BackgroundProcess.getInstance().setAlert();
			}
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
		}
	}
	
	/**
	 * This is a literal, case-sensitive replace, so only the exact text "(nolock)" is removed from
	 * the SQL.
	 */
	private void removeNoLock(NativeSql query) {
		String sql = query.getSqlBuf().toString();
		query.resetSqlBuf();
		query.appendSql(StringUtils.replaceString(sql, "(nolock)", ""));
	}
	
	/**
	 * Returns the number of lines written. A null list writes nothing and returns 0.
	 */
	private int geraRegistroQueMRegE531(LivUEFDBean parametro, String string, List<QueMRegE531Bean> queMRegE531) throws Exception {
		int result = 0;
		if (queMRegE531 != null) {
			for (QueMRegE531Bean e531 : queMRegE531) {
				BackgroundProcess.getInstance().isCanceledProcess();
				result++;
				insereLinhaTXT(parametro, e531, e531.getReg());
			}
		}
		return result;
	}
	
	/**
	 * fcurTotalInd1 must be non-null before this runs, or the first add throws. Each E530 row
	 * opens its E531 query while this result set is still open.
	 */
	private void gravaRegistroE530_DFis(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro) throws Exception {
		if (!registroMarcado("E530", "")) {
			return;
		}
		
		queRegE530_DFis.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegE530_DFis.setNamedParameter("DTINI", datInicial);
		queRegE530_DFis.setNamedParameter("DTFIM", datFinal);
		
		rs_queRegE530_DFis = new ResultSetDecorator(queRegE530_DFis.executeQuery(), "queRegE530_DFis");
		try {
			while (rs_queRegE530_DFis.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE530Bean e530 = new QueMRegE530Bean();
				e530.setReg("E530");
				e530.setIndAj("1");
				fcurTotalInd1 = fcurTotalInd1.add(rs_queRegE530_DFis.getBigDecimal("VALOR"));
				e530.setVlAj(rs_queRegE530_DFis.getBigDecimal("VALOR"));
				e530.setCodAj(StringUtils.padl(rs_queRegE530_DFis.getBigDecimal("CODAJUSTE"), 3));
				e530.setIndDoc(rs_queRegE530_DFis.getString("ORIGPROCESSO"));
				e530.setNumDoc(rs_queRegE530_DFis.getString("NUMDOC"));
				e530.setDescrAj(this.retirarLineFeed(rs_queRegE530_DFis.getString("OBSERVACAO")));
				e530.setNuNota(rs_queRegE530_DFis.getBigDecimal("NUNOTA"));
				
				queMRegE530_DFis.add(e530);
				
				gravaRegistroE531(datInicial, datFinal, parametro, rs_queRegE530_DFis.getBigDecimal("NUNOTA"));
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE530_DFis);
		}
	}
	
	/**
	 * mapReg531List must be set before this runs whenever E531 is marked. If two E530 rows share a
	 * NUNOTA, the E531 rows are appended to that list twice.
	 */
	private void gravaRegistroE531(Timestamp datInicial, Timestamp datFinal, LivUEFDBean parametro, BigDecimal nuNota) throws Exception {
		if (!registroMarcado("E531", "")) {
			return;
		}
		
		queRegE531.setNamedParameter("NUNOTA", nuNota);
		
		rs_queRegE531 = new ResultSetDecorator(queRegE531.executeQuery(), "queRegE531");
		List<QueMRegE531Bean> queMRegE531 = null;
		try {
			while (rs_queRegE531.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE531Bean e531 = new QueMRegE531Bean();
				e531.setReg("E531");
				e531.setCodParc(BasDTSIService.formatCodpart(rs_queRegE531.getBigDecimal("CODPARC")));
				e531.setCodModDoc(dmTsi.getCodModDocGov(rs_queRegE531.getBigDecimal("CODMODDOC")));
				e531.setSerie(StringUtils.trim(rs_queRegE531.getString("SERIENOTA")));
				e531.setSubSerie("");
				e531.setNumDoc(rs_queRegE531.getLong("NUMDOC"));
				// A null DTDOC is written as an empty date.
				e531.setDtDoc(rs_queRegE531.getTimestamp("DTDOC") == null ? "" : StringUtils.formatTimestamp(rs_queRegE531.getTimestamp("DTDOC"), "ddMMyyyy"));
				e531.setCodItem(getCodigoProduto("", rs_queRegE531.getLong("CODPROD")));
				e531.setVlAj(rs_queRegE531.getBigDecimal("VLRAJUSTE"));
				// CHAVENFE must not be null here, or trim throws.
				e531.setNuChave(rs_queRegE531.getString("CHAVENFE").trim());
				
				queMRegE531 = mapReg531List.get(nuNota);
				if (queMRegE531 == null) {
					queMRegE531 = new ArrayList<QueMRegE531Bean>();
					queMRegE531.add(e531);
					mapReg531List.put(nuNota, queMRegE531);
				} else
					queMRegE531.add(e531);
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queRegE531);
		}
	}
	
	/**
	 * Returns zero unless PIS/COFINS values are enabled, in which case the value is passed through
	 * unchanged.
	 */
	private BigDecimal getVlrPisCofins(LivUEFDBean parametro, BigDecimal valor) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		if (parametro.isGerarValoresPISCOFINSEFD())
			result = valor;
		return result;
	}
	
	/**
	 * The result set is left open for the caller to read and close.
	 */
	private void abreRegH020(LivUEFDBean parametro) throws Exception {
		queRegH020.setNamedParameter("CODEMP", parametro.getCodEmpresa());
		queRegH020.setNamedParameter("DTINI", parametro.getDtInicial());
		queRegH020.setNamedParameter("DTFIM", parametro.getDtFinal());
		rs_queRegH020 = new ResultSetDecorator(queRegH020.executeQuery(), "queRegH020");
	}

    private void gravaRegistrosH(LivUEFDBean parametro) throws Exception {
        if (!registroMarcado("H020", "")) {
            return;
        }

        try {
            BigDecimal vlrInv = BigDecimal.ZERO;
            BigDecimal vlrItem = BigDecimal.ZERO;
            Timestamp dtInv = null;
            String codProd = "";
            String chave = "";

            while (rs_queRegH020.next() == true) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // The time is cleared so every row of the same day shares one key in the H005 and
                // H010 maps, and so the loops below can find them again.
                dtInv = TimeUtils.clearTime(rs_queRegH020.getTimestamp("DTMTP"));

                //REG H005
                QueMRegH005Bean h005 = new QueMRegH005Bean();
                h005.setReg("H005");
                h005.setDt_inv(StringUtils.formatTimestamp(dtInv, "ddMMyyyy"));
                h005.setMot_inv("02");

                // calculo vlItem REG H010
                vlrItem = BigDecimalUtil.getValueOrZero(rs_queRegH020.getBigDecimal("VLRUNITCUSTO")).multiply(BigDecimalUtil.getValueOrZero(rs_queRegH020.getBigDecimal("QTDEST")));

                // Each inventory date holds exactly one H005. The first row for a date creates it,
                // and later rows add to its total.
                List<QueMRegH005Bean> queMRegH005 = mapRegH005List.get(dtInv);
                if (queMRegH005 == null) {
                    queMRegH005 = new ArrayList<QueMRegH005Bean>();
                    // The bean is new here, so its total starts from zero and takes only this
                    // row's value, rounded to 2 places.
                    vlrInv = (h005.getVlr_inv() == null) ? BigDecimal.ZERO : h005.getVlr_inv();
                    h005.setVlr_inv(BigDecimalUtil.getRounded(vlrInv.add(vlrItem), 2));
                    queMRegH005.add(h005);
                    mapRegH005List.put(dtInv, queMRegH005);
                } else {
                    // Only the first bean is read, because the list never holds more than one
                    // H005.
                    h005 = queMRegH005.iterator().next();
                    vlrInv = (h005.getVlr_inv() == null) ? BigDecimal.ZERO : h005.getVlr_inv();
                    h005.setVlr_inv(vlrInv.add(vlrItem));
                }

                //REG H010
                QueMRegH010Bean h010 = new QueMRegH010Bean();
                h010.setReg("H010");
                // VL_ITEM_IR is shown only when the file version is 8 or later.
                h010.setVLITEMIRVisible((parametro.getVersaoArquivo() >= 8));

                codProd = getCodigoProduto("", rs_queRegH020.getLong("CODPROD"));
                h010.setCodItem(codProd);
                guardarProduto(
                        rs_queRegH020.getLong("CODPROD"),
                        h010.getCodItem(),
                        "",
                        "",
                        0
                );

                h010.setUnid(rs_queRegH020.getString("CODVOL"));
                h010.setQtd(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("QTDEST"), 3));
                h010.setVlUnit(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("VLRUNITCUSTO"), 6));
                guardarUnidade(h010.getUnid(), "N");

                h010.setVlItem(BigDecimalUtil.getRounded(vlrItem, 2));
                h010.setIndProp(0L);
                h010.setCodPart("");
                h010.setTxtCompl("");
                h010.setCodCta(preencheContaH010(rs_queRegH020, parametro));
                h010.setVlItemIr("");

                List<QueMRegH010Bean> queMRegH010 = mapRegH010List.get(dtInv);
                if (queMRegH010 == null) {
                    queMRegH010 = new ArrayList<QueMRegH010Bean>();
                    queMRegH010.add(h010);
                    mapRegH010List.put(dtInv, queMRegH010);
                } else {
                    queMRegH010.add(h010);
                }

                //BLOCO H020 - TRIBUTOS
                QueMRegH020Bean h020 = new QueMRegH020Bean();
                h020.setReg("H020");
                h020.setCst_Icms(StringUtils.stringZero(rs_queRegH020.getInt("CST"), 3));
                h020.setBc_Icms(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("BASEICMS"), 2));
                h020.setVl_Icms(PersistenceHelper.formatBigDecimal(rs_queRegH020.getBigDecimal("VLRICMS"), 2));

                // This key groups H020 per date and product. It must match the key built later
                // from the same date and from h010.getCodItem(), which holds codProd.
                chave = dtInv + ":" + codProd;

                List<QueMRegH020Bean> queMRegH020 = mapRegH020List.get(chave);
                if (queMRegH020 == null) {
                    queMRegH020 = new ArrayList<QueMRegH020Bean>();
                    queMRegH020.add(h020);
                    mapRegH020List.put(chave, queMRegH020);
                } else {
                    queMRegH020.add(h020);
                }
            }
        } finally {
            // The result set is closed even when reading fails. An early return before the try
            // leaves it open.
            JdbcUtils.closeResultSet(rs_queRegH020);
        }
    }

    private void geraBlocoH_Mud_Trib(LivUEFDBean parametro) throws Exception {
        if (!blocoMarcado("H")) {
            return;
        }

        try {
            if (registroMarcado("H005", "") ||
                    registroMarcado("H010", "") ||
                    registroMarcado("H020", "")
            ) {
                // The maps are filled only when H020 is marked, because gravaRegistrosH returns at
                // once otherwise.
                gravaRegistrosH(parametro);

                String chave = "";
                if (registroMarcado("H005", "")) {
                    // Records are written per date in the order H005, then that date's H010 lines,
                    // each followed by its H020 lines.
                    for (Timestamp key : mapRegH005List.keySet()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        key = TimeUtils.clearTime(key);
                        List<QueMRegH005Bean> queMRegH005 = mapRegH005List.get(key);
                        List<QueMRegH010Bean> queMRegH010 = mapRegH010List.get(key);

                        qtdRegH005 += geraRegistroQueMRegH005(parametro, "H005", queMRegH005);

                        if (registroMarcado("H010", "")) {
                            for (QueMRegH010Bean h010 : queMRegH010) {
                                BackgroundProcess.getInstance().isCanceledProcess();

                                // These counters are fields, so they keep adding across calls
                                // unless reset elsewhere.
                                ++qtdRegH010;
                                insereLinhaTXT(parametro, h010, h010.getReg());

                                chave = key + ":" + h010.getCodItem();
                                List<QueMRegH020Bean> queMRegH020 = mapRegH020List.get(chave);

                                if (registroMarcado("H020", "")) {
                                    for (QueMRegH020Bean h020 : queMRegH020) {
                                        BackgroundProcess.getInstance().isCanceledProcess();

                                        ++qtdRegH020;
                                        insereLinhaTXT(parametro, h020, h020.getReg());
                                    }
                                }
                            }
                        }
                    }
                    // The 9900 total for H020 is written only inside the H005 branch.
                    gravaRegistro9900("H020", qtdRegH020);
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegH010);
        }
    }

    /**
     * Writes every H005 in the list and returns how many lines were written.
     */
    private int geraRegistroQueMRegH005(LivUEFDBean parametro, String tipoRegistro, List<QueMRegH005Bean> queMRegH005) throws Exception {
        int result = 0;
        for (QueMRegH005Bean h005 : queMRegH005) {
            BackgroundProcess.getInstance().isCanceledProcess();
            ++result;
            insereLinhaTXT(parametro, h005, h005.getReg());
        }
        return result;
    }

}
