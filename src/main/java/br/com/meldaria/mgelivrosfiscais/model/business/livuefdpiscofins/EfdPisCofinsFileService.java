package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliContas0500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliProcesso1010Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliProd0200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC405Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC481Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC485Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.CliRegC489Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.DadosConta;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC800Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC810Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC860Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegC870Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegD600Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegD601Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.QueMRegD605Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.TipoRegistro;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegC175Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM400Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM410Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM800Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliMRegM810Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.cliVol0190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queItensECFBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0140Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0145Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0150Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0205Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0206Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0400Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0450Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg0600Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1010Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1300Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1700Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg1900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA110Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA111Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA120Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegA170Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC110Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC111Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC120Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC170Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC180Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC181Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC185Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC188Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC190Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC191Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC195Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC199Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC380Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC381Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC385Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC395Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC396Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC400Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC490Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC491Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC495Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC499Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC501Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegC505Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD101Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD105Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD201Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD205Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD209Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD501Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegD505Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF111Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF120Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF130Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF500Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF509Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF510Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF525Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF550Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF559Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF560Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegF600Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP100Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP199Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.queMRegP200Bean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins.sql.LoaderEfdPisCofinsFileSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.StringFormatterUtility;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.ejb.ObjectNotFoundException;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * Generation state lives in instance fields: per-register counters, parameter flags, reused native
 * queries and accumulated lists. None of it is reset in the code here, so values carry over
 * between calls on the same instance.
 */
public class EfdPisCofinsFileService {

	/**
	 * Dates are written as day, month and four-digit year with no separators. Each generation
	 * has its own formatters, as one shared by concurrent generations garbles dates.
	 */
	private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");
    private final SimpleDateFormat DATE_FORMAT_BARRA = new SimpleDateFormat("dd/MM/yyyy");
    private final SimpleDateFormat DATE_FORMAT_MMYYYY = new SimpleDateFormat("MMyyyy");

    /**
     * Cutoff compared against the period start to decide whether the access key is written.
     */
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

	
	
	// Atributos
	private EfdPisConfinsBean				fparams				= null;


    private DynamicVO empMatriz                  = null;
    private DynamicVO empSendoGerada             = null;
    private JdbcWrapper jdbc;
    private EntityFacade entityFacade;
    private static MathContext mathContext;
    private ConvenioICMSEnum convenioIcms;

    /**
     * Holds the per-register maps that the grava* methods accumulate into. The rounding adjustment
     * edits those same entries in place.
     */
    private LivDEFD dmEFD = null;
    private LivDLiv dmLiv = null;
    private SuvinilService dmSuvinil = null;
    private EstdNum dmNumeracao = null;
    private EstBibService estBib                 = null;
    private BasDTSIService dmTSI                 = null;
    private NativeSql queAjusteSuvinilSql;
    private NativeSql queMPSuvinilSql;
    private NativeSql queParcF2Sql;
    private NativeSql queObsNota;

    /**
     * Must be positioned on a row before C170 is built. UF, SALDOLIVQUINZIPI, INDESCRIT and the
     * net-value flags are read from it for every item.
     */
    private ResultSet rs_queReg0000 = null;
	private Collection<DynamicVO> dadosFiliaisVO = null;// Filiais que fazem

    private BufferedWriter writer = null;
    private BufferedWriter ArqErro;

	private BigDecimal						fEmpresa;
														// parte dessa unificação
	private BigDecimal fEmpresaUnificada;
    private String fCnpjEmpresaPrincipal;
	private BigDecimal						fEstabelecimento;
    /**
     * Sums of the items of the last note passed to gravaRegistroC170. They are reset at the start
     * of every call.
     */
    private BigDecimal fVlrTotalItens = BigDecimal.ZERO;
    private BigDecimal fVlrDescItens = BigDecimal.ZERO;
    private BigDecimal fVlrRepRedItens = BigDecimal.ZERO;
	/**
	 * Stays zero unless set elsewhere. In that case each 0145 gets a total of 0 and an
	 * other-activities value equal to minus its own activity.
	 */
	private BigDecimal valorRecTot = BigDecimal.ZERO;
    private Map<BigDecimal, BigDecimal> topImpFiscalPorEmpresa;

    private boolean fbooCriouArqErro = false;
    /**
     * When false, ST values of qualifying items are removed from both the item and its C100
     * header.
     */
    private boolean booCredSTEnt = false;
    private boolean booconfirmouDescontoGrandeCarga = false;
    private boolean fbooUSADTENTSAISERV = false;

	/**
	 * Keeps F010 from being written more than once.
	 */
	private boolean booGravouF010 = false;
	private boolean							isF200Estilo		= false;
   /**
    * When set, an origin E CT-e with no referenced key is checked against the reference query
    * before being typed as 2.
    */
   private boolean booRefCTE = false;
    private boolean booConsideraImpRetido = false;

    /**
     * Decided on the first part of a note and kept for its continuation parts.
     */
    private boolean temSequenciaFiscalC170 = false;

	/**
	 * These block totals decide the 9001 indicator.
	 */
	private int qtdRegBloco0;
    
    /**
     * These counts decide the F001, D001 and C001 indicators and feed the 9900 totals.
     */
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
    /**
     * Running count of generated C100 records across calls.
     */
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


	// Quantidade de registros
	private int								qtdRegBlocoF;
	private int								qtdRegF001;
	private int								qtdRegF010;
	private int								qtdRegF100;

	/**
	 * A running count of F111 lines written by gravaRegistroF111 from the F100 loops.
	 */
	private int qtdRegF111;
	private int								qtdRegF120;
	private int								qtdRegF129;
	private int								qtdRegF130;
	private int								qtdRegF139;
	private int								qtdRegF600;
	private int								qtdRegF990;
	private int								qtdRegF200;
	private int								qtdRegF500;
	private int								qtdRegF509;
	private int								qtdRegF510;
	private int								qtdRegF525;
	private int								qtdRegF550;
	private int								qtdRegF559;
	private int								qtdRegF560;

    private int qtdRegBlocoM;
    private int qtdRegM001;
    private int qtdRegM400;
    private int qtdRegM410;
    private int qtdRegM800;
    private int qtdRegM810;
    private int qtdRegM990;

    private int qtdRegBlocoP;

	// Registro P
	private int								qtdRegP001;
    private int qtdRegP010;
    private int qtdRegP100;
    private int qtdRegP199;
    private int qtdRegP200;
    private int qtdRegP990;

    private int qtdTotReg;

	/**
	 * Codigos dos parceiros carregados em carregarParceirosF2
	 */
	private List<BigDecimal> lisParceiroF2 = new ArrayList<BigDecimal>();
	/**
	 * This list is never cleared in the code shown, so a machine and date seen once stay flagged
	 * for every later C405 built by this instance.
	 */
	private List<String> lisC405 = new ArrayList<>();

    /**
     * Holds "F010 <cnpj>" keys already written to this file. It is scanned linearly and never
     * cleared here, so the keys last for the whole service instance.
     */
    private List<String> flisRegistroCnpjGeradoNoArquivo = new ArrayList<>();
    private List<BigDecimal> listNumeroItensUsadosC170 = new ArrayList<BigDecimal>();

    private List<String> listInscEstUF;
    private int fintIMPITENSNFE;

    static {

        // Each calendar is cleared before day, month and year are set, so the constants fall on
        // midnight and a period starting on one of these days compares equal to it.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // Calendar months are zero-based, so 3 is April; below, 6 is July and 0 is January.
        calendar.set(Calendar.MONTH, 3);
        calendar.set(Calendar.YEAR, 2012);

        DAT_01_04_2012 = calendar.getTime();

        Calendar calendarJul = Calendar.getInstance();
        calendarJul.clear();
        calendarJul.set(Calendar.DAY_OF_MONTH, 1);
        calendarJul.set(Calendar.MONTH, 6);
        calendarJul.set(Calendar.YEAR, 2012);

        DAT_01_07_2012 = calendarJul.getTime();

        Calendar calendarJan = Calendar.getInstance();
        calendarJan.clear();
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

	private void geraBloco0( EfdPisConfinsBean parametros ) throws Exception
	{
		if ( this.dmEFD.blocoMarcado( "0" ) )
		{
			if ( this.dmEFD.registroMarcado( "0000" ) )
			{
				// The counters are instance fields, so they are reset on every pass. Otherwise
				// totals would carry over between runs.
				this.qtdReg0000 = 0;
				this.qtdReg0001 = 0;
				this.qtdReg0035 = 0;
				this.qtdReg0100 = 0;
				this.qtdReg0110 = 0;
				this.qtdReg0111 = 0;
				this.qtdReg0140 = 0;
				this.qtdReg0145 = 0;
				this.qtdReg0150 = 0;
				this.qtdReg0190 = 0;
				this.qtdReg0200 = 0;
				this.qtdReg0205 = 0;
				this.qtdReg0206 = 0;
				this.qtdReg0208 = 0;
				this.qtdReg0400 = 0;
				this.qtdReg0450 = 0;
				this.qtdReg0500 = 0;
				this.qtdReg0600 = 0;
				this.qtdReg0990 = 0;

				geraRegistro0000( parametros );
				
				if ( this.dmEFD.registroMarcado( "0001" ) )
				{
					InsereLinhaBloco0( "|0001|0|" );
					this.qtdReg0001 = 1;
					this.dmEFD.gravaRegistro9900( "0001", this.qtdReg0001 );

					geraRegistro0035( parametros.getCodEmpresa() );
					geraRegistro0100( parametros.getCodEmpresa() );
					geraRegistro0110( parametros );
					GravaRegistro0140( parametros.getCodEmpresa() );

					// When no branch (0140) rows were collected, the 0145, 0150, 0190, 0200, 0400
					// and 0450 data are gathered under key zero and written directly. The write
					// order below fixes their order in the file, whatever order they were gathered
					// in.
					if ( this.dmEFD.queMReg0140.isEmpty() )
					{
						gravaRegistro0145( BigDecimal.ZERO, parametros );
						gravaRegistro0150( BigDecimal.ZERO );
						gravaRegistro0200( BigDecimal.ZERO, parametros );
						gravaRegistro0190( BigDecimal.ZERO );
						gravaRegistro0400( BigDecimal.ZERO, parametros.getDtFinal() );
						gravaRegistro0450( BigDecimal.ZERO );

						this.qtdReg0145 += geraRegistroComum( "0145", this.dmEFD.queMReg0145 );
						this.qtdReg0150 += geraRegistro0150();
						this.qtdReg0190 += geraRegistroComum( "0190", this.dmEFD.queMReg0190 );
						this.qtdReg0200 += geraRegistro0200();
						Collections.sort( this.dmEFD.queMReg0400 );
						this.qtdReg0400 += geraRegistroComum( "0400", this.dmEFD.queMReg0400 );
						this.qtdReg0450 = geraRegistroComum( "0450", this.dmEFD.queMReg0450 );
					}
					else
					{
						// Gera informações da Filial(0140)
						this.qtdReg0140 += geraRegistro0140( parametros );

						// Gera informações de Contas(0500)
						gravaRegistro0500( parametros );

						// Gera informações de Centro de Custo(0600)
						gravaRegistro0600( parametros );
					}

					// Counts are recorded after either branch. In the zero-key branch, 0140 stays
					// at the 0 set by the reset above.
					this.dmEFD.gravaRegistro9900( "0140", this.qtdReg0140 );
					this.dmEFD.gravaRegistro9900( "0145", this.qtdReg0145 );
					this.dmEFD.gravaRegistro9900( "0150", this.qtdReg0150 );
					this.dmEFD.gravaRegistro9900( "0190", this.qtdReg0190 );
					this.dmEFD.gravaRegistro9900( "0200", this.qtdReg0200 );
					this.dmEFD.gravaRegistro9900( "0205", this.qtdReg0205 );
					this.dmEFD.gravaRegistro9900( "0206", this.qtdReg0206 );
					this.dmEFD.gravaRegistro9900( "0400", this.qtdReg0400 );
					this.dmEFD.gravaRegistro9900( "0450", this.qtdReg0450 );
					this.dmEFD.gravaRegistro9900( "0500", this.qtdReg0500 );
					this.dmEFD.gravaRegistro9900( "0600", this.qtdReg0600 );

					// The queues are emptied once written so a later pass starts empty. 0500 is
					// cleared at the start of its own method and 0600 at the end of its own.
					this.dmEFD.queMReg0140.clear();
					this.dmEFD.queMReg0145.clear();
					this.dmEFD.queMReg0150.clear();
					this.dmEFD.queMReg0190.clear();
					this.dmEFD.queMReg0200.clear();
					this.dmEFD.queMReg0205.clear();
					this.dmEFD.queMReg0206.clear();
					this.dmEFD.queMReg0400.clear();
					this.dmEFD.queMReg0450.clear();
				}

				// The closing line counts itself in the block total.
				if ( this.dmEFD.registroMarcado( "0990" ) )
				{
					this.qtdReg0990 = 1;
				}

				// The block total includes the 0990 closing line itself. With only 0000, 0001 and
				// 0990 marked, it is 3.
				this.qtdRegBloco0 = this.qtdReg0000 + this.qtdReg0001 + this.qtdReg0035 +
						this.qtdReg0100 + this.qtdReg0110 + this.qtdReg0111 + this.qtdReg0140 + this.qtdReg0145 +
						this.qtdReg0150 + this.qtdReg0190 + this.qtdReg0200 + this.qtdReg0205 + this.qtdReg0206 + 
						this.qtdReg0208 + this.qtdReg0400 + this.qtdReg0450 + this.qtdReg0500 + this.qtdReg0600 +
						this.qtdReg0990;

				// The 9900 count for 0990 is recorded even when the closing line itself is not
				// generated.
				if ( this.dmEFD.podeGerar( "0990" ) )
				{
					geraTotalizador( "0990", this.qtdRegBloco0 );
				}
				this.dmEFD.gravaRegistro9900( "0990", this.qtdReg0990 );
			}
		}
	}
	
	private void gravaRegistro0500( EfdPisConfinsBean params ) throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "0500" ) )
		{
			return;
		}

		// With no accounts, or when preparation fails, nothing is written and the count keeps the
		// 0 from the block reset.
		if ( ( this.dmEFD.cliContas0500.isEmpty() )
				|| ( !this.dmEFD.preparaContas0500( params.getDtInicial(), params.getDtFinal() ) ) )
		{
			return;
		}

		this.dmEFD.queMReg0500.clear();
		String key = "";

		// An account is looked up by "plan company-account code", for example "1-1.01.001".
		// Without a match, only the code and CNPJ are filled.
		for (String key0500 : this.dmEFD.cliContas0500.keySet())
		{
			CliContas0500Bean cli0500 = this.dmEFD.cliContas0500.get( key0500 );
			queMReg0500Bean reg0500 = new queMReg0500Bean();

			key = cli0500.getCodEmpPlaCta() + "-" + cli0500.getCtaCtb();

			if ( this.dmEFD.cliContasEmp0500.containsKey( key ) )
			{
				DadosConta dadosConta = this.dmEFD.cliContasEmp0500.get( key );

				reg0500.setReg( "0500" );
				reg0500.setDtAlt( ( dadosConta.getDtIncAlt() == null ) ? "" : DATE_FORMAT.format( dadosConta.getDtIncAlt() ) );
				reg0500.setCodNatCC( StringUtils.trim( dadosConta.getCodGrupoCta() ) );
				// Only "S" marks an analytic account ("A"). Any other value, including null, gives
				// "S".
				reg0500.setIndCta( "S".equals( dadosConta.getAnalitica() ) ? "A" : "S" );
				reg0500.setNivel( dadosConta.getGrau() );
				reg0500.setCodCta( StringUtils.trim( dadosConta.getCtaCtb() ) );
				reg0500.setNomeCta( StringUtils.trim( dadosConta.getDescrCta() ) );
				reg0500.setCodCtaRef( StringUtils.trim( dadosConta.getCodCtaRef() ) );
				reg0500.setCnpjEst( cli0500.getCgc() );
			}
			else
			{
				reg0500.setReg( "0500" );
				reg0500.setCodCta( cli0500.getCtaCtb() );
				reg0500.setCnpjEst( cli0500.getCgc() );
			}

			this.dmEFD.queMReg0500.add( reg0500 );
		}

		// Sorted by the bean's natural order before writing. 0400 is sorted the same way above.
		Collections.sort( this.dmEFD.queMReg0500 );

		this.qtdReg0500 = geraRegistroComum( "0500", this.dmEFD.queMReg0500 );
	}

	private void gravaRegistro0600( EfdPisConfinsBean parametro ) throws Exception
	{
		ResultSetDecorator rs_queDadosCCusto;

		if ( !this.dmEFD.registroMarcado( "0600", "" ) )
		{
			return;
		}
		this.dmEFD.queMReg0600.clear();

		if ( this.dmEFD.cliCCusto0600.size() == 0 )
		{
			// An empty list gets -1, so the IN clause built below always has at least one value.
			this.dmEFD.cliCCusto0600.add( BigDecimal.valueOf( -1L ) );
		}

		StringUtils.replaceString( "${IN_CODCENCUS}", SQLUtils.buildINClauseByValues( "CUS.CODCENCUS", this.dmEFD.cliCCusto0600 ), this.dmEFD.queDadosCCusto.getSqlBuf(), false );

		this.dmEFD.queDadosCCusto.setNamedParameter( "DTINI", parametro.getDtInicial() );
		this.dmEFD.queDadosCCusto.setNamedParameter( "DTFIM", parametro.getDtFinal() );

		rs_queDadosCCusto = null;
		try
		{
			rs_queDadosCCusto = new ResultSetDecorator( this.dmEFD.queDadosCCusto.executeQuery(), "queDadosCCusto" );

			while ( rs_queDadosCCusto.next() )
			{
				// The background process state is checked on every row while the query is read.
				BackgroundProcess.getInstance().isCanceledProcess();

				Timestamp dtAlteracao = null;
				String descrCenCus = null;

				dtAlteracao = rs_queDadosCCusto.getTimestamp( "DTINCALT" );
				descrCenCus = rs_queDadosCCusto.getString( "DESCRCENCUS" );

				// When no change date is stored, the start of the period is used instead.
				if ( dtAlteracao == null ) {
					dtAlteracao = parametro.getDtInicial();
				}
				queMReg0600Bean mReg0600 = new queMReg0600Bean();

				mReg0600.setReg( "0600" );
				mReg0600.setDtAlt( StringUtils.formatTimestamp( dtAlteracao, "ddMMyyyy" ) );
				// A code of 0, which JDBC getLong also returns for SQL NULL, leaves the field
				// empty.
				mReg0600.setCodCcus( rs_queDadosCCusto.getLong( "CODCENCUS" ) != 0L ? Long.toString( rs_queDadosCCusto.getLong( "CODCENCUS" ) ) : "" );
				mReg0600.setCcus( StringUtils.trim(descrCenCus ) );

				this.dmEFD.queMReg0600.add( mReg0600 );
			}
		}
		finally
		{
			// The result set is closed even if reading a row throws.
			JdbcUtils.closeResultSet( rs_queDadosCCusto );
		}

		this.qtdReg0600 = geraRegistroComum( "0600", this.dmEFD.queMReg0600 );

		this.dmEFD.queMReg0600.clear();
	}

	private void GravaRegistro0140( BigDecimal codEmp ) throws Exception
	{
		ResultSet rs_queReg0140;
		queMReg0140Bean reg0140;

		if ( !this.dmEFD.registroMarcado( "0140" ) )
		{
			return;
		}
		this.dmEFD.queMReg0140.clear();

		for ( BigDecimal CODEMP : this.dmEFD.cliEmp0140 )
		{
			BackgroundProcess.getInstance().isCanceledProcess();

			rs_queReg0140 = this.dmEFD.AbreReg0140( CODEMP );
			try
			{
				// A company with no row is skipped, and only the first row is used. The finally
				// block still closes the result set on continue.
				if ( !rs_queReg0140.next() )
				{
					continue;
				}
				reg0140 = new queMReg0140Bean();

				reg0140.setREG( "0140" );
				// Codes are left-padded with zeros. Company 12 becomes "000000012", the CNPJ is
				// padded to 14 digits and the municipality code to 7.
				reg0140.setCOD_EST( StringUtils.padl( rs_queReg0140.getBigDecimal( "CODEMP" ), 9, '0' ) );
				reg0140.setNOME( rs_queReg0140.getString( "RAZAOSOCIAL" ) );
				reg0140.setCNPJ( StringUtils.padl( rs_queReg0140.getString( "CGC" ).trim(), 14, '0' ) );
				reg0140.setUF( rs_queReg0140.getString( "UF" ) );
				// An IE containing "ISENTO" is written as an empty field.
				reg0140.setIE( rs_queReg0140.getString( "INSCESTAD" ).contains( "ISENTO" ) ? "" : rs_queReg0140.getString( "INSCESTAD" ) );
				reg0140.setCOD_MUN( StringUtils.padl( rs_queReg0140.getBigDecimal( "CODMUNFIS" ), 7, '0' ) );
				reg0140.setIM( rs_queReg0140.getString( "INSCMUN" ) );
				// A blank SUFRAMA code gives an empty field. Otherwise it is padded to 9
				// characters.
				reg0140.setSUFRAMA( rs_queReg0140.getString( "CODSUFRAMA" ).trim().isEmpty() ? "" : StringUtils.pad( rs_queReg0140.getString( "CODSUFRAMA" ), 9 ) );
				// The raw company code is kept as the key for linking later records to this
				// branch.
				reg0140.setCHAVE( rs_queReg0140.getBigDecimal( "CODEMP" ) );

				this.dmEFD.queMReg0140.add( reg0140 );
			}
			finally
			{
				this.dmEFD.CloseReg0140( rs_queReg0140 );
			}
		}
	}

	private void geraBloco1( EfdPisConfinsBean params ) throws Exception
	{
		if ( !this.dmEFD.blocoMarcado( "1" ) )
		{
			return;
		}
		this.qtdReg1001 = 0;
		this.qtdReg1010 = 0;
		this.qtdReg1020 = 0;
		this.qtdReg1100 = 0;
		this.qtdReg1300 = 0;
		this.qtdReg1500 = 0;
		this.qtdReg1700 = 0;
		this.qtdReg1990 = 0;

		if ( this.dmEFD.registroMarcado( "1001" ) )
		{
			geraRegistro1001( params.getCodEmpresa() );
		}

		if ( this.dmEFD.registroMarcado( "1010" ) )
		{
			geraRegistro1010( params.getCodEmpresa() );
		}

		if ( this.dmEFD.registroMarcado( "1020" ) )
		{
			geraRegistro1020( params.getCodEmpresa() );
		}

		if ( this.dmEFD.registroMarcado( "1990" ) )
		{
			this.qtdReg1990 = 1;
		}

		this.qtdReg1300 = geraRegistro1300();
		this.qtdReg1700 = geraRegistro1700();
		this.qtdReg1900 = geraRegistro1900();

		if ( this.dmEFD.registroMarcado( "1990" ) )
		{
			this.qtdReg1990 = 1;
		}
		this.qtdRegBloco1 = this.qtdReg1001 + this.qtdReg1010 + this.qtdReg1020 + this.qtdReg1100 + this.qtdReg1300 +
				this.qtdReg1500 + this.qtdReg1700 + this.qtdReg1900 + this.qtdReg1990;

		this.dmEFD.gravaRegistro9900( "1001", this.qtdReg1001 );
		this.dmEFD.gravaRegistro9900( "1010", this.qtdReg1010 );
		this.dmEFD.gravaRegistro9900( "1020", this.qtdReg1020 );
		this.dmEFD.gravaRegistro9900( "1300", this.qtdReg1300 );
		this.dmEFD.gravaRegistro9900( "1700", this.qtdReg1700 );
		this.dmEFD.gravaRegistro9900( "1900", this.qtdReg1900 );

		if ( this.dmEFD.podeGerar( "1990" ) )
		{
			geraTotalizador( "1990", this.qtdRegBloco1 );
		}
		this.dmEFD.gravaRegistro9900( "1990", this.qtdReg1990 );
	}

	private int geraRegistro1300() throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1300" ) )
		{
			return 0;
		}
		int result = 0;

		// One line per map entry, in the map's iteration order. The returned count equals the
		// number of entries.
		for ( String key : this.dmEFD.queMReg1300.keySet() )
		{
			queMReg1300Bean reg1300 = this.dmEFD.queMReg1300.get( key );
			insereLinhaTxt( reg1300, reg1300.getReg() );

			result++;
		}
		return result;
	}

	private int geraRegistro1700() throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1700" ) )
		{
			return 0;
		}
		int result = 0;

		for ( String key : this.dmEFD.queMReg1700.keySet() )
		{
			queMReg1700Bean reg1700 = this.dmEFD.queMReg1700.get( key );
			insereLinhaTxt( reg1700, reg1700.getReg() );

			result++;
		}
		return result;
	}

	private int geraRegistro1900() throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1900" ) )
		{
			return 0;
		}
		int result = 0;

		for ( String key : this.dmEFD.queMReg1900.keySet() )
		{
			queMReg1900Bean reg1900 = this.dmEFD.queMReg1900.get( key );
			insereLinhaTxt( reg1900, reg1900.getReg() );

			result++;
		}
		return result;
	}

	private int geraRegistro1020( BigDecimal codEmp ) throws Exception
	{
		if ( !this.dmEFD.registroMarcado( "1020" ) )
		{
			return 0;
		}

		return 0;
	}

	private int geraRegistro1010( BigDecimal codEmp ) throws Exception
	{
		int result = 0;
		ResultSet rsProcesso = null;
		queMReg1010Bean reg1010;

		if ( !this.dmEFD.registroMarcado( "1010" ) )
		{
			return result;
		}

		List<CliProcesso1010Bean> cliProcesso = this.dmEFD.cliProcesso1010PorEmp.get( codEmp );

		if ( cliProcesso != null )
		{
			for ( CliProcesso1010Bean proc1010 : cliProcesso )
			{
				reg1010 = new queMReg1010Bean();

				// Only processes with origin 1 are looked up, and only the first matching row is
				// used. A process without a row produces no line.
				if ( proc1010.getIndOrigProc().intValue() == IND_ORIG_JUDICIAL )
				{
					this.dmEFD.queDadosProcesso.setNamedParameter( "NUPROCESSO", proc1010.getNuProcesso() );
					this.dmEFD.queDadosProcesso.setNamedParameter( "SEQUENCIA", proc1010.getSequencia() );

					// Define que o Statement pode ser reutilizado.
					this.dmEFD.queDadosProcesso.setReuseStatements( true );

					rsProcesso = new ResultSetDecorator( this.dmEFD.queDadosProcesso.executeQuery(), "queDadosProcesso" );

					if ( rsProcesso.next() )
					{
						reg1010.setReg( "1010" );
						reg1010.setNumProc( rsProcesso.getString( "NUMPROCESSO" ) );
						// The judicial section is written as "city / UF".
						String key = String.format( "%s / %s", new Object[] { rsProcesso.getString( "NOMECID" ), rsProcesso.getString( "UF" ) } );
						reg1010.setIdSecJud( key );
						reg1010.setIdVara( rsProcesso.getString( "CODIDENTVARA" ) );
						// The action nature is zero-padded to two characters, so "1" becomes "01".
						reg1010.setIndNatAcao( org.apache.commons.lang.StringUtils.leftPad( rsProcesso.getString( "INDNATACAOJUD" ), 2, "0" ) );
						reg1010.setDescDecJud( rsProcesso.getString( "DESCRDECISAO" ) );
						reg1010.setDtSentJud( DATE_FORMAT.format( rsProcesso.getTimestamp( "DTDECISAO" ) ) );

						this.dmEFD.queMReg1010.add( reg1010 );
					}
				}
			}
		}
		JdbcUtils.closeResultSet( rsProcesso );

		this.qtdReg1010 = geraRegistroComum( "1010", this.dmEFD.queMReg1010 );

		return this.qtdReg1010;
	}

	private void geraBloco9( EfdPisConfinsBean params ) throws Exception
	{
		if ( !this.dmEFD.blocoMarcado( "9" ) )
		{
			return;
		}
		this.qtdReg9001 = 0;
		this.qtdReg9900 = 0;
		this.qtdReg9990 = 0;
		this.qtdReg9999 = 0;

		geraRegistro9001( params.getCodEmpresa() );

		if ( this.dmEFD.registroMarcado( "9990" ) )
		{
			this.qtdReg9990 = 1;
		}

		this.dmEFD.gravaRegistro9900( "9990", this.qtdReg9990 );

		if ( this.dmEFD.registroMarcado( "9999" ) )
		{
			this.qtdReg9999 = 1;
		}

		this.dmEFD.gravaRegistro9900( "9999", this.qtdReg9999 );

		// The 9990 and 9999 counts are recorded above, before the 9900 lines are written, so both
		// appear among them. The 9900 line that describes itself is added after: with 20 lines
		// written, it reports 21.
		this.qtdReg9900 = geraRegistro9900( params.getCodEmpresa() );

		if ( this.dmEFD.registroMarcado( "9900" ) )
		{
			this.qtdReg9900 += 1;

			this.dmEFD.InsereLinhaEFD( "|9900|9900|" + this.qtdReg9900 + '|' );
		}

		// The block 9 total includes the 9990 and 9999 lines themselves.
		this.qtdRegBloco9 = this.qtdReg9001 + this.qtdReg9900 + this.qtdReg9990 + this.qtdReg9999;

		if ( this.dmEFD.podeGerar( "9990" ) )
		{
			geraTotalizador( "9990", this.qtdRegBloco9 );
		}

		// The file total adds the block totals as they stand at this point, including those for
		// blocks A, C, D, F, M and P.
		this.qtdTotReg = this.qtdRegBloco0 + this.qtdRegBlocoA + this.qtdRegBlocoC + this.qtdRegBlocoD + this.qtdRegBlocoF + this.qtdRegBlocoM + this.qtdRegBlocoP + this.qtdRegBloco1 + this.qtdRegBloco9;

		if ( this.dmEFD.podeGerar( "9999" ) )
		{
			geraTotalizador( "9999", this.qtdTotReg );
		}
	}



    private void geraBlocoA(EfdPisConfinsBean params ) throws Exception {
        if( !dmEFD.blocoMarcado("A") ) return;

        // Counters are reset on every call, so a repeated generation starts again at zero.
        qtdRegA001 = qtdRegA010 = qtdRegA100 = qtdRegA110 = qtdRegA111 = qtdRegA120 = qtdRegA170 = qtdRegA990 = 0;

        if(dmEFD.registroMarcado("A001")) {geraRegistroA001(params);}

        if(dmEFD.registroMarcado("A010")) {

            // prepararEmpresaUnificada takes no arguments, so fEstabelecimento and empSendoGerada
            // must be set before each call. The matriz always goes first, then each filial.
            fEstabelecimento  = fEmpresa;
            empSendoGerada    = empMatriz;
            prepararEmpresaUnificada();
            geraRegistroA010(params);

            // dadosFiliaisVO must already be loaded here. With an empty collection, only the
            // matriz is generated.
            for(DynamicVO vo : dadosFiliaisVO){

                fEstabelecimento = vo.asBigDecimal("CODEMP");
                this.empSendoGerada  = vo;
                prepararEmpresaUnificada();

                BackgroundProcess.getInstance().isCanceledProcess();
                geraRegistroA010(vo.asBigDecimal("CODEMP"), params);
            }

            // Counts build up across the matriz and every filial, so the 9900 lines are written
            // once after the loop, one per register type. When A010 is not marked, none of these
            // are written.
            dmEFD.gravaRegistro9900("A010", qtdRegA010);
            dmEFD.gravaRegistro9900("A100", qtdRegA100);
            dmEFD.gravaRegistro9900("A110", qtdRegA110);
            dmEFD.gravaRegistro9900("A111", qtdRegA111);
            dmEFD.gravaRegistro9900("A120", qtdRegA120);
            dmEFD.gravaRegistro9900("A170", qtdRegA170);
        }

        // The 990 closing line counts itself, so it is set to 1 before the block total. For
        // example, A001=1, A010=2, A100=5 and A990=1 give 9.
        if(dmEFD.registroMarcado("A990")){qtdRegA990 = 1;}

        qtdRegBlocoA = qtdRegA001 + qtdRegA010 + qtdRegA100 + qtdRegA110 + qtdRegA111 + qtdRegA120 + qtdRegA170 + qtdRegA990;

        if(dmEFD.registroMarcado("A990")){geraTotalizador("A990", qtdRegBlocoA);}

        // A 9900 line for A990 is always written, with 0 when A990 is not marked.
        dmEFD.gravaRegistro9900("A990", qtdRegA990);

    }




    private void geraBlocoC(EfdPisConfinsBean params) throws Exception {
        if( !dmEFD.blocoMarcado("C") ) return;

        qtdRegC001 = qtdRegC010 = qtdRegC100 = qtdRegC110 = qtdRegC111 =
        qtdRegC120 = qtdRegC170 = qtdRegC175 = qtdRegC180 = qtdRegC181 = qtdRegC185 =
        qtdRegC188 = qtdRegC190 = qtdRegC191 = qtdRegC195 = qtdRegC198 =
        qtdRegC199 = qtdRegC380 = qtdRegC381 = qtdRegC385 = qtdRegC395 = qtdRegC396 =
        qtdRegC400 = qtdRegC405 = qtdRegC481 = qtdRegC485 = qtdRegC489 = qtdRegC490 =
        qtdRegC491 = qtdRegC495 = qtdRegC499 = qtdRegC500 = qtdRegC501 =
        qtdRegC505 = qtdRegC509 = qtdRegC600 = qtdRegC601 = qtdRegC605 =
        qtdRegC609 = qtdRegC800 = qtdRegC810 = qtdRegC860 = qtdRegC870 =
        qtdRegC990 = 0;


        if(dmEFD.registroMarcado("C001")) {geraRegistroC001(params);}

        if(dmEFD.registroMarcado("C010")) {

            fEstabelecimento  = fEmpresa;
            empSendoGerada    = empMatriz;
            prepararEmpresaUnificada();
            geraRegistroC010(params);

            for(DynamicVO vo : dadosFiliaisVO){

                fEstabelecimento  = vo.asBigDecimal("CODEMP");
                this.empSendoGerada     = vo;
                prepararEmpresaUnificada();

                BackgroundProcess.getInstance().isCanceledProcess();
                geraRegistroC010(vo.asBigDecimal("CODEMP"), params);
            }

            dmEFD.gravaRegistro9900("C010", qtdRegC010);
            dmEFD.gravaRegistro9900("C100", qtdRegC100);
            dmEFD.gravaRegistro9900("C110", qtdRegC110);
            dmEFD.gravaRegistro9900("C111", qtdRegC111);
            dmEFD.gravaRegistro9900("C120", qtdRegC120);
            dmEFD.gravaRegistro9900("C170", qtdRegC170);
            dmEFD.gravaRegistro9900("C175", qtdRegC175);
            dmEFD.gravaRegistro9900("C180", qtdRegC180);
            dmEFD.gravaRegistro9900("C181", qtdRegC181);
            dmEFD.gravaRegistro9900("C185", qtdRegC185);
            dmEFD.gravaRegistro9900("C188", qtdRegC188);
            dmEFD.gravaRegistro9900("C190", qtdRegC190);
            dmEFD.gravaRegistro9900("C191", qtdRegC191);
            dmEFD.gravaRegistro9900("C195", qtdRegC195);
            dmEFD.gravaRegistro9900("C198", qtdRegC198);
            dmEFD.gravaRegistro9900("C199", qtdRegC199);
            dmEFD.gravaRegistro9900("C380", qtdRegC380);
            dmEFD.gravaRegistro9900("C381", qtdRegC381);
            dmEFD.gravaRegistro9900("C385", qtdRegC385);
            dmEFD.gravaRegistro9900("C395", qtdRegC395);
            dmEFD.gravaRegistro9900("C396", qtdRegC396);
            dmEFD.gravaRegistro9900("C400", qtdRegC400);
            dmEFD.gravaRegistro9900("C405", qtdRegC405);
            dmEFD.gravaRegistro9900("C481", qtdRegC481);
            dmEFD.gravaRegistro9900("C485", qtdRegC485);
            dmEFD.gravaRegistro9900("C489", qtdRegC489);
            dmEFD.gravaRegistro9900("C490", qtdRegC490);
            dmEFD.gravaRegistro9900("C491", qtdRegC491);
            dmEFD.gravaRegistro9900("C495", qtdRegC495);
            dmEFD.gravaRegistro9900("C499", qtdRegC499);
            dmEFD.gravaRegistro9900("C500", qtdRegC500);
            dmEFD.gravaRegistro9900("C501", qtdRegC501);
            dmEFD.gravaRegistro9900("C505", qtdRegC505);
            dmEFD.gravaRegistro9900("C509", qtdRegC509);
            dmEFD.gravaRegistro9900("C600", qtdRegC600);
            dmEFD.gravaRegistro9900("C601", qtdRegC601);
            dmEFD.gravaRegistro9900("C605", qtdRegC605);
            dmEFD.gravaRegistro9900("C609", qtdRegC609);
            dmEFD.gravaRegistro9900("C800", qtdRegC800);
            dmEFD.gravaRegistro9900("C810", qtdRegC810);
            dmEFD.gravaRegistro9900("C860", qtdRegC860);
            dmEFD.gravaRegistro9900("C870", qtdRegC870);

        }

        if(dmEFD.registroMarcado("C990")) {qtdRegC990 = 1;}

        qtdRegBlocoC = qtdRegC001 + qtdRegC010 + qtdRegC100 + qtdRegC110 + qtdRegC111 +
                qtdRegC120 + qtdRegC170 + qtdRegC175 + qtdRegC180 + qtdRegC181 + qtdRegC185 +
                qtdRegC188 + qtdRegC190 + qtdRegC191 + qtdRegC195 + qtdRegC198 +
                qtdRegC199 + qtdRegC380 + qtdRegC381 + qtdRegC385 + qtdRegC395 + qtdRegC396 +
                qtdRegC400 + qtdRegC405 + qtdRegC481 + qtdRegC485 + qtdRegC489 + qtdRegC490 +
                qtdRegC491 + qtdRegC495 + qtdRegC499 + qtdRegC500 + qtdRegC501 +
                qtdRegC505 + qtdRegC509 + qtdRegC600 + qtdRegC601 + qtdRegC605 +
                qtdRegC609 + qtdRegC800 + qtdRegC810 + qtdRegC860 + qtdRegC870 +
                qtdRegC990;

        // Unlike block A, the C closing line depends on podeGerar, while its count still depends
        // on registroMarcado.
        if (dmEFD.podeGerar("C990")) {geraTotalizador("C990", qtdRegBlocoC);}

        dmEFD.gravaRegistro9900("C990", qtdRegC990);

    }

    private void geraBlocoD(EfdPisConfinsBean params) throws Exception {
        if( !dmEFD.blocoMarcado("D") ) return;
        qtdRegD001 = qtdRegD010 = qtdRegD100 =
        qtdRegD101 = qtdRegD105 = qtdRegD111 = qtdRegD200 =
        qtdRegD201 = qtdRegD205 = qtdRegD209 = qtdRegD500 =
        qtdRegD501 = qtdRegD505 = qtdRegD509 = qtdRegD600 =
        qtdRegD601 = qtdRegD605 = qtdRegD990 = 0;


        if (dmEFD.registroMarcado("D001")) {geraRegistroD001(params.getCodEmpresa());}
        if (dmEFD.registroMarcado("D010")) {
            fEstabelecimento  = fEmpresa;
            empSendoGerada    = empMatriz;
            prepararEmpresaUnificada();
            geraRegistroD010(params.getCodEmpresa(), params);

            for(DynamicVO vo : dadosFiliaisVO){
                fEstabelecimento  = vo.asBigDecimal("CODEMP");
                this.empSendoGerada     = vo;
                prepararEmpresaUnificada();

                BackgroundProcess.getInstance().isCanceledProcess();
                geraRegistroD010(vo.asBigDecimal("CODEMP"), params);
            }

            dmEFD.gravaRegistro9900("D010", qtdRegD010);
            dmEFD.gravaRegistro9900("D100", qtdRegD100);
            dmEFD.gravaRegistro9900("D101", qtdRegD101);
            dmEFD.gravaRegistro9900("D105", qtdRegD105);
            dmEFD.gravaRegistro9900("D111", qtdRegD111);
            dmEFD.gravaRegistro9900("D200", qtdRegD200);
            dmEFD.gravaRegistro9900("D201", qtdRegD201);
            dmEFD.gravaRegistro9900("D205", qtdRegD205);
            dmEFD.gravaRegistro9900("D209", qtdRegD209);
            dmEFD.gravaRegistro9900("D500", qtdRegD500);
            dmEFD.gravaRegistro9900("D501", qtdRegD501);
            dmEFD.gravaRegistro9900("D505", qtdRegD505);
            dmEFD.gravaRegistro9900("D509", qtdRegD509);
            dmEFD.gravaRegistro9900("D600", qtdRegD600);
            dmEFD.gravaRegistro9900("D601", qtdRegD601);
            dmEFD.gravaRegistro9900("D605", qtdRegD605);

        }

        if(dmEFD.registroMarcado("D990")) {qtdRegD990 = 1;}
        qtdRegBlocoD = qtdRegD001 + qtdRegD010 + qtdRegD100 +
                qtdRegD101 + qtdRegD105 + qtdRegD111 + qtdRegD200 +
                qtdRegD201 + qtdRegD205 + qtdRegD209 + qtdRegD500 +
                qtdRegD501 + qtdRegD505 + qtdRegD509 + qtdRegD600 +
                qtdRegD601 + qtdRegD605 + qtdRegD990;

        if (dmEFD.podeGerar("D990")) {geraTotalizador("D990", qtdRegBlocoD);}
        dmEFD.gravaRegistro9900("D990", qtdRegD990);
    }



    /**
     * Unlike A, C and D, the M registers are not generated per establishment. They come from the
     * M410 and M810 entries already collected in dmEFD.
     */
    private void geraBlocoM(EfdPisConfinsBean params ) throws Exception {
        if( !dmEFD.blocoMarcado("M") ) return;

        qtdRegM001 = qtdRegM400 = qtdRegM410 = qtdRegM800 = qtdRegM810 = qtdRegM990 = 0;

        if ( dmEFD.registroMarcado("M001") ) {

            geraRegistroM001(params.getCodEmpresa());

        }

        // Aggregation has to run before generation, because geraRegistroM400 only writes what
        // gravaRegistroM400 put into cliMRegM400.
        gravaRegistroM400();
        qtdRegM400 = geraRegistroM400();

        gravaRegistroM800();
        qtdRegM800 = geraRegistroM800();

        if(dmEFD.registroMarcado("M990")) {qtdRegM990 = 1;}
        // This sum must come after both generate calls, since they are the only place qtdRegM410
        // and qtdRegM810 grow.
        qtdRegBlocoM = qtdRegM001 + qtdRegM400 + qtdRegM410 + qtdRegM800 + qtdRegM810 + qtdRegM990;

        dmEFD.gravaRegistro9900("M400", qtdRegM400);
        dmEFD.gravaRegistro9900("M410", qtdRegM410);
        dmEFD.gravaRegistro9900("M800", qtdRegM800);
        dmEFD.gravaRegistro9900("M810", qtdRegM810);

        if (dmEFD.podeGerar("M990")) {geraTotalizador("M990", qtdRegBlocoM);}
        dmEFD.gravaRegistro9900("M990", qtdRegM990);

    }

    /**
     * Returns the number of M800 lines written, and 0 when M800 is not marked.
     */
    private int geraRegistroM800() throws Exception {

        if ( !dmEFD.registroMarcado("M800") ) return 0;

        int result = 0;

        for ( String key : dmEFD.cliMRegM800.keySet() ) {

            cliMRegM800Bean regM800 = dmEFD.cliMRegM800.get(key);

            insereLinhaTxt(regM800, regM800.getReg());

            result++;

            // Each M800 line is followed by its M810 children, so cliMRegM810List must be keyed
            // the same way as cliMRegM800, by CST COFINS, or the children come out under no
            // parent. The M810 count builds up here as a side effect.
            qtdRegM810 += geraRegistroComum("M810", dmEFD.cliMRegM810List.get(key));

        }

        // The maps are emptied after writing, so a second call in the same run writes nothing new
        // and repeats no lines.
        dmEFD.cliMRegM800.clear();

        dmEFD.cliMRegM810.clear();
        dmEFD.cliMRegM810List.clear();

        return result;

    }

    /**
     * Rebuilds the M800 totals from the collected M810 entries, one entry per CST COFINS. For
     * example, M810 values of 100 and 50 under the same CST give a single M800 with VlTotRec 150.
     */
    private void gravaRegistroM800() throws Exception {

        if ( !dmEFD.registroMarcado("M800") ) return;

        // Cleared first so totals from an earlier run are not added twice.
        dmEFD.cliMRegM800.clear();

        for ( String key : dmEFD.cliMRegM810.keySet() ) {

            cliMRegM810Bean regM810 = dmEFD.cliMRegM810.get(key);

            cliMRegM800Bean regM800 = dmEFD.cliMRegM800.get( regM810.getCstCofins() );

            if ( regM800 != null ) {

                regM800.setVlTotRec( regM800.getVlTotRec().add( regM810.getVlRec() ) );

            } else {

                regM800 = new cliMRegM800Bean();

                regM800.setReg("M800");
                regM800.setCstCofins( regM810.getCstCofins() );
                regM800.setVlTotRec( regM810.getVlRec() );
                regM800.setCodCta("");
                regM800.setDescCompl("");
                dmEFD.cliMRegM800.put( regM810.getCstCofins(), regM800 );

            }

        }


    }

    /**
     * Returns the number of M400 lines written, and 0 when M400 is not marked.
     */
    private int geraRegistroM400() throws Exception {

        if ( !dmEFD.registroMarcado("M400") ) return 0;

        int result = 0;

        for ( String key : dmEFD.cliMRegM400.keySet() ) {

            cliMRegM400Bean regM400 = dmEFD.cliMRegM400.get(key);

            insereLinhaTxt(regM400, regM400.getReg());

            result++;

            // The M410 list is looked up with the M400 key, so it must be keyed by CST PIS.
            qtdRegM410 += geraRegistroComum("M410", dmEFD.cliMRegM410List.get(key));

        }

        // Emptied after writing, like the M800 maps, so nothing carries over into another
        // generation.
        dmEFD.cliMRegM400.clear();

        dmEFD.cliMRegM410.clear();
        dmEFD.cliMRegM410List.clear();

        return result;

    }

    /**
     * Rebuilds the M400 totals from the collected M410 entries, one entry per CST PIS. The first
     * M410 for a CST sets the total and later ones add to it.
     */
    private void gravaRegistroM400() throws Exception {

        if ( !dmEFD.registroMarcado("M400") ) return;

        dmEFD.cliMRegM400.clear();

        for ( String key : dmEFD.cliMRegM410.keySet() ) {

            cliMRegM410Bean regM410 = dmEFD.cliMRegM410.get(key);

            cliMRegM400Bean regM400 = dmEFD.cliMRegM400.get( regM410.getCstPis() );

            if ( regM400 != null ) {

                regM400.setVlTotRec( regM400.getVlTotRec().add( regM410.getVlRec() ) );

            } else {

                regM400 = new cliMRegM400Bean();

                regM400.setReg("M400");
                regM400.setCstPis( regM410.getCstPis() );
                regM400.setVlTotRec( regM410.getVlRec() );
                regM400.setCodCta("");
                regM400.setDescCompl("");
                dmEFD.cliMRegM400.put( regM400.getCstPis(), regM400 );

            }

        }


    }

    /**
     * Checks the parameters before generation. A negative company is rejected. Company 0 skips the
     * per-company permission check, and so does a global user code of 0.
     */
    private void validar( BigDecimal codEmpresas, String UF, BigDecimal codusuario, Timestamp datIni, Timestamp datFim ) throws Exception{
        if( codEmpresas.intValue() < 0 ) throw new Exception("A empresa deve ser informada.");
        if( UF.isEmpty() ) throw new Exception("Informe uma UF válida na lista de UFs.");
        if ((dmTSI.gloCodUsu.intValue() != 0) && (codEmpresas.intValue() != 0) && !dmTSI.regraCertifPermiteEmpresa(codEmpresas)) {
            throw new Exception("De acordo com as regras definidas pela Central de Certificação, \nusuário não tem permissão para visualizar/gerar dados da Empresa: "+codEmpresas.toString()+".");
        } else {
            // Company 0 is refused when the user has certification rules limited to certain
            // companies. The message lists the companies allowed.
            String strEmp = dmTSI.existeRegraCertifPorEmpresa(codusuario);
            if( (codEmpresas.intValue() == 0) && (strEmp.isEmpty() == false) ) throw new Exception("De acordo com as regras definidas pela Central de Certificação, \nusuário possui permissão para visualizar ou gerar dados apenas\nda(s) Empresa(s): "+strEmp+".");
        }
        // The period must not end before it starts, and must not end after the date
        // estBib.DataFimMes returns for datIni. The period therefore stays inside the month of
        // datIni.
        if( datFim.before(datIni) || datFim.after(estBib.DataFimMes(datIni)) ) throw new Exception("Período inválido.");
    }
        
	public void gerarArquivo(EfdPisConfinsBean params) throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");
		this.fparams = params;
		StringBuilder errorMsg = new StringBuilder();
		try {
			this.configurar(params.getDtInicial(), params.getUf());
			// NuNota is defaulted to zero because later queries, such as abreRegP100, receive it.
			if (params.getNuNota() == null) {
				params.setNuNota(BigDecimal.ZERO);
			}
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
			this.validar(params.getCodEmpresa(), params.getUf(), params.getUserId(), params.getDtInicial(),params.getDtFinal());
			this.validaF200Estilo();
			// Company code zero skips the regime check and the per-company line-error validation.
			if (params.getCodEmpresa().compareTo(BigDecimal.ZERO) != 0) {
				this.validarRegimeApuracao(params.getCodEmpresa(), params.getDtInicial());
				dmLiv.validaEmpresasErroLinhaSeparadamente(params.getCodEmpresa().toString());
			}
			this.dmEFD.AbreBlocosRegistros(params.getCodEmpresa(), 1);
			// Generation stops if either the block or the register configuration is empty.
			if (this.dmEFD.memTGFEFB.isEmpty() || this.dmEFD.memTGFEFR.isEmpty()) {
				errorMsg.append(String.format("Não existem Blocos e/ou Registros configurados para a empresa: %d.\n", params.getCodEmpresa().intValue()));
				throw new Exception(errorMsg.toString());
			}			
			if (this.dmSuvinil.Tem()) {
				this.atualizarMpSuvinil(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal());
			}
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
			writer = new BufferedWriter(new FileWriter(params.getFile()));
			this.dmEFD.criaArquivoBase(params);
			this.gerarBlocos(params);
		} catch (Exception e) {
			// On failure, file finalization is still attempted. Its own errors are only printed so
			// the original exception propagates.
			try {
				this.finalizarProcessamentoArquivos(params);
			} catch (Exception noImportance) {
                noImportance.printStackTrace();
			}
			throw e;
		} finally {
			// Statements are released on both success and failure.
			this.releaseStatements();
			this.dmEFD.releaseStatements();
		}
	}		
	
	private void validaF200Estilo() throws Exception {
		String errorMsg = " ";
		// Each COLUNA row returned by queEstruturaEstilo is listed in the message, and any row
		// aborts generation.
		if(isF200Estilo) {
			if (!PersistenceHelper.isDatabaseOracle()) {
				throw new Exception("A geração do F200 para a Estilo, só é permitida para banco de dados Oracle.");
			}
			ResultSet rsColunasEstilo = dmEFD.queEstruturaEstilo.executeQuery();
			try {
				while (rsColunasEstilo.next()) {
					if(errorMsg == " ") {
						errorMsg = rsColunasEstilo.getString("COLUNA");
					} else {
						errorMsg = errorMsg + ", " + rsColunasEstilo.getString("COLUNA");
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rsColunasEstilo);
			}
			if(errorMsg != " ") {
				errorMsg = "Estrutura necessária para geração específica da Estilo, não localizados na base. [" + errorMsg + "]";
				throw new Exception(errorMsg);
			}
		}
	}
	
	private void gerarBlocos(EfdPisConfinsBean params) throws Exception {		
		writer = new BufferedWriter(new FileWriter(params.getFile()));
		this.dmEFD.criaArquivoBase(params);
		ResultSet reg0110Rs = null;		
		try {
			this.fEmpresa = params.getCodEmpresa();
			this.fEmpresaUnificada = this.fEmpresa;
			this.dadosFiliaisVO = this.dmEFD.getDadosFiliais(this.fEmpresa);
			this.dmEFD.queMReg9900.clear();			
		    this.rs_queReg0000 = this.dmEFD.AbreReg0000(this.fEmpresa);
		    rs_queReg0000.next();		
			empMatriz = (DynamicVO) entityFacade.getDefaultValueObjectInstance("EmpresaFinanceiro");
			empMatriz.setAceptTransientProperties(true);
			empMatriz.setProperty("CODEMP"				 				, rs_queReg0000.getBigDecimal("CODEMP"));
			empMatriz.setProperty("RAZAOSOCIAL"				 			, rs_queReg0000.getString("RAZAOSOCIAL"));
			empMatriz.setProperty("CGC"									, rs_queReg0000.getString("CGC"));
			empMatriz.setProperty("UF"									, rs_queReg0000.getString("UF"));
			empMatriz.setProperty("INSCESTAD"							, rs_queReg0000.getString("INSCESTAD"));
			empMatriz.setProperty("CODMUNFIS"							, rs_queReg0000.getString("CODMUNFIS"));
			empMatriz.setProperty("INSCMUN"								, rs_queReg0000.getString("INSCMUN"));
			empMatriz.setProperty("CODSUFRAMA"							, rs_queReg0000.getString("CODSUFRAMA"));
			empMatriz.setProperty("SALDOLIVQUINZ"						, rs_queReg0000.getString("SALDOLIVQUINZ"));
			empMatriz.setProperty("SALDOLIVQUINZIPI"					, rs_queReg0000.getString("SALDOLIVQUINZIPI"));
			empMatriz.setProperty("TIPOATIVIDADE"						, rs_queReg0000.getBigDecimal("TIPOATIVIDADE"));
			empMatriz.setProperty("PERFILEFD"							, rs_queReg0000.getString("PERFILEFD"));
			empMatriz.setProperty("NFE"									, rs_queReg0000.getString("NFE"));
			empMatriz.setProperty("NATPESSOAJURIDICA"					, rs_queReg0000.getString("NATPESSOAJURIDICA"));
			empMatriz.setProperty("TIPOATIVIDADEPISCOFINS"				, rs_queReg0000.getBigDecimal("TIPOATIVIDADEPISCOFINS"));
			empMatriz.setProperty("INDESCRIT"							, rs_queReg0000.getString("INDESCRIT"));
			empMatriz.setProperty("RAZAOSOCIALCOMPLETA"					, rs_queReg0000.getString("RAZAOSOCIALCOMPLETA"));
			empMatriz.setProperty("VLRLIQITEMNFE"						, rs_queReg0000.getString("VLRLIQITEMNFE"));
			empMatriz.setProperty("VLRLIQITEMNFCE"						, rs_queReg0000.getString("VLRLIQITEMNFCE"));
			empMatriz.setProperty("TEMPIS"								, rs_queReg0000.getString("TEMPIS"));
			empMatriz.setProperty("TEMCOFINS"							, rs_queReg0000.getString("TEMCOFINS"));			
			empMatriz.setProperty("TIPCTACTBEFD"						, rs_queReg0000.getString("TIPCTACTBEFD"));
			empMatriz.setProperty("CODEMPPLACTA"						, rs_queReg0000.getBigDecimal("CODEMPPLACTA"));
			empMatriz.setProperty("CODEMPPLACTAMATRIZ"					, rs_queReg0000.getBigDecimal("CODEMPPLACTAMATRIZ"));
			empMatriz.setProperty("CODEMPPLACTAMATRIZEFD"				, rs_queReg0000.getBigDecimal("CODEMPPLACTAMATRIZEFD"));
			// The CNPJ is trimmed and left-padded with zeros to 14 digits, for example "123"
			// becomes "00000000000123".
			this.fCnpjEmpresaPrincipal = StringUtils.padl(rs_queReg0000.getString("CGC").trim(), 14, '0');
			this.listInscEstUF = dmEFD.abreUF(this.fEmpresa);
			// Per-run collections are cleared so data from an earlier run on this instance is not
			// carried into the file.
			this.flisRegistroCnpjGeradoNoArquivo.clear();
		    this.dmEFD.queMReg1300.clear();
			this.dmEFD.queMReg1700.clear();
			this.dmEFD.queMReg1900.clear();
			this.dmEFD.cliContasC500.clear();
			this.dmEFD.cliMRegC175.clear();
			reg0110Rs = this.dmEFD.abreReg0110(this.fEmpresa, params.getDtInicial());
			if (reg0110Rs.next()) {
				fdatInicioRegime = reg0110Rs.getTimestamp("DTINIREGIME");
				// From a start date of DAT_01_07_2012 onward, CODINCTRIB 2 with INDREGCUM 1 or 2
				// produces only block F in that mode. Every other case writes blocks A, C and D,
				// then F with mode 9. When no 0110 row exists, none of these blocks is written.
				if ((params.getDtInicial().compareTo(DAT_01_07_2012) >= 0) && 
                        (reg0110Rs.getInt("CODINCTRIB") == IncidenciaTributaria.INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO) && 
						(reg0110Rs.getInt("INDREGCUM") == 1)) {
					this.geraBlocoF(1, params, reg0110Rs);
				} else if ((params.getDtInicial().compareTo(DAT_01_07_2012) >= 0) && 
                        (reg0110Rs.getInt("CODINCTRIB") == IncidenciaTributaria.INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO) && 
						(reg0110Rs.getInt("INDREGCUM") == 2)) {
					this.geraBlocoF(2, params, reg0110Rs);
				} else {
					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco A...");
					this.geraBlocoA(params);
					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco C...");
					this.geraBlocoC(params);
					BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco D...");
					this.geraBlocoD(params);
					this.geraBlocoF(9, params, reg0110Rs);
				}
			}	
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco M...");
			this.geraBlocoM(params);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco P...");
			// The 0145 record is written with code zero only when block P is marked. Block P
			// itself then depends on queMReg0145 being non-empty.
			if (dmEFD.blocoMarcado("P")) {
				this.gravaRegistro0145(BigDecimal.ZERO, params);
			}
			if (!dmEFD.queMReg0145.isEmpty()) {
				this.geraBlocoP(params);
			}
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 1...");
			this.geraBloco1(params);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
			this.geraBloco0(params);
			// Block 9 emits the 9900 entries in sorted order. The list is cleared afterwards so a
			// later run on this instance starts empty.
			Collections.sort(this.dmEFD.queMReg9900); 
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 9...");
			this.geraBloco9(params);
			this.dmEFD.queMReg9900.clear(); 
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");
			// The intermediate file must be flushed and closed before it is reread line by line
			// into the final file with CRLF endings. It is deleted afterwards.
			this.dmEFD.cliEFD.flush();
			this.dmEFD.cliEFD.close();
			BufferedReader cliEFD = new BufferedReader(new InputStreamReader(new FileInputStream(params.getArqCliEFD())));
			StringBuilder strLinha = new StringBuilder();
			String linha;
			while ((linha = cliEFD.readLine()) != null) {
				// Checked on every line so a cancel request is seen during the copy.
				BackgroundProcess.getInstance().isCanceledProcess();			
				if (StringUtils.copy(linha, 1, 6).equals("|C001|") && (!ExisteDadosBlocoC(strLinha))) {
				  writer.write(strLinha.toString());
				  writer.write("\r\n");
				} else if (StringUtils.copy(linha, 1, 6).equals("|D001|") && (!ExisteDadosBlocoD(strLinha))) {
				  writer.write(strLinha.toString());
				  writer.write("\r\n");
				} else if (StringUtils.copy(linha, 1, 6).equals("|F001|") && (!ExisteDadosBlocoF(strLinha))) {
				  writer.write(strLinha.toString());
				  writer.write("\r\n");
				} else {
				  writer.write(linha);
				  writer.write("\r\n");
				}
			}
			cliEFD.close();
			params.getArqCliEFD().delete();
		} finally {
			// The 0000 and 0110 result sets are closed even when generation fails.
			this.dmEFD.CloseReg0000(this.rs_queReg0000);
			if (reg0110Rs != null) {
				reg0110Rs.close();
			}
			try {
				finalizarProcessamentoArquivos(params);
			} catch (Exception noImportance) {
                noImportance.printStackTrace();
			}
		}
	}

    private void geraBlocoP(EfdPisConfinsBean params) throws Exception {
        
    	if (!(dmEFD.blocoMarcado("P"))) {
            return;
        }
        
        ResultSet regP100Rs = null;
        // The result set is opened only when P100 or P200 is marked. Otherwise null is passed to
        // geraRegistroP001.
        if (dmEFD.registroMarcado("P100") || dmEFD.registroMarcado("P200")) {
            regP100Rs = dmEFD.abreRegP100(fEmpresa, params.getDtInicial(), params.getDtFinal(), params.getNuNota());                    
        }
        
        // Counters are reset on every call, since the 9900 and P990 totals are built from them.
        qtdRegP001 = 0;
        qtdRegP010 = 0;
        qtdRegP100 = 0;
        qtdRegP199 = 0;
        qtdRegP200 = 0;
        qtdRegP990 = 0;
        valorRecTot = BigDecimal.ZERO;

        if (dmEFD.registroMarcado("P001")) {
            geraRegistroP001(regP100Rs, params);
        }
        
        if (dmEFD.registroMarcado("P010") || dmEFD.registroMarcado("P200")) {
            // Cleared once, before the matriz and filiais loop, so P200 totals accumulate across
            // all establishments rather than per establishment.
            dmEFD.queMRegP200.clear();
            this.fEstabelecimento = this.fEmpresa;
            // The matriz goes first. fEstabelecimento must be set before geraRegistroP010, which
            // compares it to fEmpresaUnificada.
            this.empSendoGerada = empMatriz;
            this.prepararEmpresaUnificada();
            geraRegistroP010(this.fEmpresa, params);
            for(DynamicVO vo : this.dadosFiliaisVO) {
            	BackgroundProcess.getInstance().isCanceledProcess();
            	this.empSendoGerada = vo;
            	this.fEstabelecimento = vo.asBigDecimal("CODEMP");
            	this.prepararEmpresaUnificada();
            	geraRegistroP010(vo.asBigDecimal("CODEMP"), params);
            }            
            // 9900 counts are recorded once, after the matriz and all filiais have been processed.
            dmEFD.gravaRegistro9900("P010", qtdRegP010);
            dmEFD.gravaRegistro9900("P100", qtdRegP100);
            dmEFD.gravaRegistro9900("P199", qtdRegP199);
        }

        if (dmEFD.registroMarcado("P200")) {
            qtdRegP200 = geraRegistro(TipoRegistro.P200);
            dmEFD.gravaRegistro9900("P200", qtdRegP200);
        }        
        
        if (dmEFD.registroMarcado("P990")) {
            qtdRegP990 = 1;
        }
        
        // The block P total includes its own P990 line, which counts as 1 only when P990 is
        // marked.
        qtdRegBlocoP = qtdRegP001 + qtdRegP010 + qtdRegP100 + qtdRegP199 + qtdRegP200 + qtdRegP990;
        if (dmEFD.podeGerar("P990")) {
            geraTotalizador("P990", qtdRegBlocoP);
        }        
        
        dmEFD.gravaRegistro9900("P990", qtdRegP990); 
	    
    }
    
    private void geraRegistroP010(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        
        // gravaRegistroP200 sums the entries in queMRegP100, so the P100 step must run first.
        int qtdRegP100Filial = gravaRegistroP100(codEmp, params);
        int qtdRegP200Filial = gravaRegistroP200(codEmp, params);
        
        // An establishment with no P100 or P200 output and an empty queMRegP100 gets no P010 and
        // no P100 lines.
        if ((qtdRegP100Filial + qtdRegP200Filial == 0 && dmEFD.queMRegP100.isEmpty())) {
            return;
        }

        ResultSet reg0140Rs = null;
        // P010 is written only when the current establishment equals fEmpresaUnificada. P100 lines
        // are still generated below even when it is not.
        if ((this.fEstabelecimento.compareTo(this.fEmpresaUnificada) == 0)) {
	        try {
                reg0140Rs = dmEFD.AbreReg0140(codEmp);
	            if (reg0140Rs.next()) {
	                // The P010 CNPJ is padded to 14 digits the same way as the principal CNPJ.
	                String linha = "|P010|" + StringUtils.padl(reg0140Rs.getString("CGC"), 14, '0') + "|"; 
	                dmEFD.InsereLinhaEFD(linha);
	                qtdRegP010++;
	                dmEFD.guardarEstabelecimento(this.fEstabelecimento);
	            }
	        } finally {
                JdbcUtils.closeResultSet(reg0140Rs);
	        }
        }
        qtdRegP100 += geraRegistro(TipoRegistro.P100);        
	    
    }    
    
    private int gravaRegistroP200(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
    	// Returns 0 when P200 is not marked or there are no P100 entries to total.
    	if (dmEFD.registroMarcado("P200") && !dmEFD.queMRegP100.isEmpty()) {
    		
			String perRef = DATE_FORMAT_MMYYYY.format(params.getDtInicial());
			queMRegP100Bean regP100;
			queMRegP200Bean regP200;
			String key;
			int result = 0;			
			for(String keyStringP100 : dmEFD.queMRegP100.keySet()) {
				regP100 = dmEFD.queMRegP100.get(keyStringP100);
				// The key joins the period and CodRec, so P100 entries of the matriz and of every
				// filial with the same code fold into one P200. For a July 2012 start the prefix
				// is "072012".
				key = String.format("%s-%s", perRef, regP100.getCodRec());
				regP200 = dmEFD.queMRegP200.get(key);				
				if (regP200 == null) {
					regP200 = new queMRegP200Bean();
					regP200.setReg("P200"); 
					regP200.setPerRef(perRef);
					regP200.setVlTotContApu(BigDecimal.ZERO);
					regP200.setVlTotAjReduc(BigDecimal.ZERO);
					regP200.setVlTotAjAcres(BigDecimal.ZERO);
					regP200.setVlTotContDev(BigDecimal.ZERO);
					regP200.setCodRec(regP100.getCodRec());
					dmEFD.queMRegP200.put(key, regP200);
				}		
				regP200.setVlTotContApu(regP200.getVlTotContApu().add(regP100.getVlContApu()));
				// VlTotContDev is recomputed from the running total on every pass. The adjustments
				// stay zero here, so P100 values 100 and 50 with the same code give 150 apurado
				// and 150 devido.
				regP200.setVlTotContDev(regP200.getVlTotContApu().subtract(regP200.getVlTotAjReduc()).add(regP200.getVlTotAjAcres()));				
				// Counts the P100 entries folded in, not the distinct P200 records created.
				result += 1;
			}
			return result;
    	}
    	return 0;
    }        


	// Formatos
	
	// Valores

	//Variável para controle do blocoF

    /**
     * Tax kind passed to addDadosProcesso. C170 uses only PIS and COFINS.
     */
    private enum TipoImposto {
        PIS,
        PISRET,
        COFINS,
        COFINSRET,
        INSS
    }

	private int gravaRegistroP100(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("P100") && !this.dmEFD.registroMarcado("P200"))
			return 0;
		int result = 0;
		BigDecimal receitaBrutaEstab = BigDecimal.ZERO;
		BigDecimal aliquota = BigDecimal.ZERO;
		// Campos do Registro P100
		String codAtividade = "";
		String codCta = "";
		this.dmEFD.queMRegP100.clear();
		this.dmEFD.queMRegP199.clear();
		ResultSet regP100Rs = this.dmEFD.abreRegP100(codEmp, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
		// regF100Rs is read twice: once here to add CST 1 to 49 values into the establishment
		// receipt, then again after beforeFirst in gravaRegistroP100doF100. It therefore has to be
		// opened as scrollable.
		boolean scrollableResult = true;
		ResultSet regF100Rs = this.dmEFD.abreRegF100(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"), scrollableResult);

		try {
			queMRegP100Bean regP100;
			while (regP100Rs.next())
				receitaBrutaEstab = receitaBrutaEstab.add(regP100Rs.getBigDecimal("RECEITABRUTAESTAB"));
			while (regF100Rs.next()) {
				// Only CST 1 to 49 counts toward the establishment's gross receipt. The same range
				// decides field 6 versus field 7 in gravaRegistroP100doF100.
				if (regF100Rs.getBigDecimal("CSTPIS").intValue() < 1 || regF100Rs.getBigDecimal("CSTPIS").intValue() > 49)
					continue;
				receitaBrutaEstab = receitaBrutaEstab.add(regF100Rs.getBigDecimal("VALOR"));
			}
			// valorRecTot keeps growing across calls, one call per company, and is never reset in
			// this method.
			this.valorRecTot = this.valorRecTot.add(receitaBrutaEstab);
			// The first pass over regP100Rs only summed RECEITABRUTAESTAB. The cursor is rewound
			// so each row can now be grouped into a P100 entry. VlRecTotEst below needs this total
			// to be complete before any entry is built.
			regP100Rs.beforeFirst();
			while (regP100Rs.next()) {
				if ("S".equals(regP100Rs.getString("ENQREINTEGRA"))) {
					if (org.apache.commons.lang.StringUtils.isEmpty(regP100Rs.getString("CODATIVREINTEGRA"))) {
						codAtividade = regP100Rs.getString("CODATIVIDADE");
					} else {
						codAtividade = regP100Rs.getString("CODATIVREINTEGRA");
					}
				} else {
					codAtividade = regP100Rs.getString("CNAE");
				}
				aliquota = regP100Rs.getBigDecimal("ALIQDESONERACAO");
				if (regP100Rs.getInt("CODCTA") == 0) {
					codCta = "";
				} else {
					codCta = com.meldaria.util.StringUtils.trim(regP100Rs.getString("CTACTB"));
				}
				// Rows with the same activity code, rate and account merge into one P100 entry.
				String key = String.format("%s-%s-%s", codAtividade, aliquota, codCta);
				regP100 = this.dmEFD.queMRegP100.get(key);
				if (regP100 != null) {
					regP100.setVlRecAtivEstab(regP100.getVlRecAtivEstab().add(regP100Rs.getBigDecimal("RECEITABRUTAATIV")));
					regP100.setVlExc(regP100.getVlExc().add(regP100Rs.getBigDecimal("ABATIMENTOBRUTOATIV"))
							.add(regP100Rs.getBigDecimal("EXCLUSAOBRUTAATIV")));
					// Base and tax are recomputed from the accumulated totals instead of being
					// added up, so rounding happens once on the total. For example, receipts 1000
					// and 200 with exclusions 100 give a base of 1100.
					regP100.setVlBcCont(regP100.getVlRecAtivEstab().subtract(regP100.getVlExc()));
					regP100.setVlContApu(BigDecimalUtil.getRounded(
							regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
				} else {
					regP100 = new queMRegP100Bean();
					regP100.setReg("P100");
					// The key uses CODATIVIDADE even when codAtividade came from CODATIVREINTEGRA
					// or CNAE.
					regP100.setChave(regP100Rs.getString("CODATIVIDADE"));
					regP100.setCodAtivEcon(StringUtils.stringZero(codAtividade, 8));
					regP100.setDtIni(DATE_FORMAT.format(params.getDtInicial()));
					regP100.setDtFim(DATE_FORMAT.format(params.getDtFinal()));
					regP100.setVlRecTotEst(receitaBrutaEstab);
					regP100.setVlRecAtivEstab(regP100Rs.getBigDecimal("RECEITABRUTAATIV"));
					regP100.setVlExc(regP100Rs.getBigDecimal("ABATIMENTOBRUTOATIV")
							.add(regP100Rs.getBigDecimal("EXCLUSAOBRUTAATIV")));
					regP100.setVlBcCont(regP100.getVlRecAtivEstab().subtract(regP100.getVlExc()));
					regP100.setAliqCont(aliquota);
					regP100.setVlContApu(BigDecimalUtil.getRounded(
							regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
					regP100.setCodCta(codCta);
					String mensagemErroCtaCtb = String.format(
							"Pelo livro fiscal. COD_ATIV_ECON: %s. ALIQ_CONT: %s. USOPROD: %s.", codAtividade,
							PersistenceHelper.formatBigDecimal(aliquota, 2), regP100Rs.getString("USOPROD"));
					guardarContaContabil(codCta, "P100", mensagemErroCtaCtb);
					regP100.setInfoCompl("");
					regP100.setCodRec(regP100Rs.getString("CODREC"));
					this.dmEFD.queMRegP100.put(key, regP100);
				}
				result++;
				// One P199 is written for every source row, merged or not. It runs after the P100
				// entry for the same key is in the map.
				gravaRegistroP199(addDadosProcesso(TipoImposto.INSS, regP100Rs, null), codAtividade, aliquota, codCta);
			}
		} finally {
			if (regP100Rs != null)
				regP100Rs.close();
		}
		gravaRegistroP100doF100(codEmp, receitaBrutaEstab, regF100Rs);
		return result;
	}

	/**
	 * regF100Rs must be scrollable because it is rewound here. This method closes it in all cases.
	 */
	private int gravaRegistroP100doF100(BigDecimal codEmp, BigDecimal receitaBrutaEstab, ResultSet regF100Rs)
			throws Exception {
		int result = 0;
		// Campos do Registro P100
		Map<String, Object> tgfrnt = this.dmEFD.getFieldInTGFRNT(codEmp, this.fparams.getDtInicial());
		// One rate from TGFRNT, looked up at the start date, applies to every F100 row, so the
		// rate is the same in every key built here.
		BigDecimal aliquota = (BigDecimal) tgfrnt.get("ALIQCONT");
		BigDecimal valorCampo6 = BigDecimal.ZERO;
		BigDecimal valorCampo7 = BigDecimal.ZERO;
		String codAtividade = "";
		String codCta = "";
		Integer codCst = null;

		try {
			regF100Rs.beforeFirst();

			while (regF100Rs.next()) {

				codCst = regF100Rs.getInt("CODCST");
				// getInt returns 0 for a null CODCST, so such rows go to exclusions (field 7).
				if (codCst >= 1 && codCst <= 49) {
					valorCampo6 = regF100Rs.getBigDecimal("VALOR");
					valorCampo7 = BigDecimal.ZERO;
				} else {
					valorCampo6 = BigDecimal.ZERO;
					valorCampo7 = regF100Rs.getBigDecimal("VALOR");
				}
				codAtividade = regF100Rs.getString("FINCODATIVP100");
				codCta = getCtaCtbF100(regF100Rs);
				String key = String.format("%s-%s-%s", codAtividade, codCta, aliquota);

				queMRegP100Bean regP100 = this.dmEFD.queMRegP100.get(key);
				if (regP100 != null) {
					regP100.setVlRecAtivEstab(regP100.getVlRecAtivEstab().add(valorCampo6));
					regP100.setVlExc(regP100.getVlExc().add(valorCampo7));
					
					regP100.setVlBcCont(regP100.getVlRecAtivEstab().subtract(regP100.getVlExc()));
					regP100.setVlContApu(
							BigDecimalUtil.getRounded(regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
				} else {
					regP100 = new queMRegP100Bean();
					regP100.setReg("P100");
					regP100.setChave(codAtividade);
					regP100.setCodAtivEcon(StringUtils.stringZero(codAtividade, 8));
					regP100.setDtIni(DATE_FORMAT.format(fparams.getDtInicial()));
					regP100.setDtFim(DATE_FORMAT.format(fparams.getDtFinal()));
					regP100.setVlRecTotEst(receitaBrutaEstab);
					regP100.setVlRecAtivEstab(valorCampo6);
					regP100.setVlExc(valorCampo7);
					// Only one of the two fields is nonzero, so a row outside CST 1 to 49 gives a
					// negative base. For example, VALOR 500 with CST 70 gives -500.
					regP100.setVlBcCont(valorCampo6.subtract(valorCampo7));
					regP100.setAliqCont(aliquota);
					regP100.setVlContApu(BigDecimalUtil.getRounded(regP100.getVlBcCont().multiply(regP100.getAliqCont()).divide(BigDecimalUtil.CEM_VALUE), 2));
					String cstPis = (regF100Rs.getBigDecimal("CSTPIS") == null) ? "" : regF100Rs.getBigDecimal("CSTPIS").toString();
					String cstCofins = (regF100Rs.getBigDecimal("CSTCOFINS") == null) ? "" : regF100Rs.getBigDecimal("CSTCOFINS").toString();
					
					String mensagemErroCtaCtb = String.format("Pelo livro fiscal. COD_ATIV_ECON: %s. ALIQ_CONT: %s. CODPARC: %s.DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s.", 
							codAtividade, PersistenceHelper.formatBigDecimal(aliquota, 2),Integer.toString(regF100Rs.getInt("CODPARC")), DATE_FORMAT_BARRA.format(regF100Rs.getDate("DATOPERACAO")), cstPis, cstCofins);
					guardarContaContabil(codCta, "P100", mensagemErroCtaCtb);
					regP100.setInfoCompl("");
					regP100.setCodRec((String)tgfrnt.get("CODREC"));
					this.dmEFD.queMRegP100.put(key, regP100);
				}
				result++;
				gravaRegistroP199(addDadosProcesso(TipoImposto.INSS, regF100Rs, null), codAtividade, aliquota, codCta);
			}

		} finally {
			JdbcUtils.closeResultSet(regF100Rs);
		}
		
		return result;
	}

	/**
	 * indDad is "0" as soon as the given result set or any branch has a P100 row, and "1"
	 * otherwise. A found row is consumed from regP100Rs, and that set is left open in that case.
	 */
	private void geraRegistroP001(ResultSet regP100Rs, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("P001"))
			return;
		String indDad = "1";
		if (this.dmEFD.registroMarcado("P100") || this.dmEFD.registroMarcado("P200")) {
			if (regP100Rs != null && regP100Rs.next()) {
				indDad = "0";
			} else {
				if (regP100Rs != null)
					regP100Rs.close();
				for (DynamicVO vo : this.dadosFiliaisVO) {
					BackgroundProcess.getInstance().isCanceledProcess();
					regP100Rs = this.dmEFD.abreRegP100(vo.asBigDecimal("CODEMP"), params.getDtInicial(),
							params.getDtFinal(), params.getNuNota());
					try {
						if (regP100Rs == null || !regP100Rs.next())
							continue;
						indDad = "0";
					} finally {
						if (regP100Rs != null)
							regP100Rs.close();
					}
					break;
				}
			}
		}
		String strLinha = "|P001|" + indDad + "|";
		this.dmEFD.InsereLinhaEFD(strLinha);
		this.qtdRegP001 = 1;
		this.dmEFD.gravaRegistro9900("P001", this.qtdRegP001);
	}

	/**
	 * A codEmp of zero means consolidated: the matrix (fEmpresa) plus every branch are added into
	 * one 0145. Any other value covers that company alone.
	 */
	private void gravaRegistro0145(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("0145") && !this.dmEFD.registroMarcado("P100")
				&& !this.dmEFD.registroMarcado("P200"))
			return;
		// The queue is cleared on every call, so it holds at most one 0145.
		this.dmEFD.queMReg0145.clear();
		queMReg0145Bean reg0145 = new queMReg0145Bean();
		reg0145.setReg("0145");
		reg0145.setChave(codEmp);
		// The code starts at "1" and switches to "2" for good once any row has an establishment
		// receipt above its activity receipt.
		reg0145.setCodIncTrib("1");
		reg0145.setVlRecTot(BigDecimal.ZERO);
		reg0145.setVlRecAtiv(BigDecimal.ZERO);
		reg0145.setVlRecDemaisAtiv(BigDecimal.ZERO);
		reg0145.setInfoCompl("");
		ResultSet regP100Rs = null;
		if (codEmp.compareTo(BigDecimal.ZERO) == 0) {
			regP100Rs = this.dmEFD.abreRegP100(this.fEmpresa, params.getDtInicial(), params.getDtFinal(),
					params.getNuNota());
			acumulaValoresReg0145(regP100Rs, reg0145);
			if (regP100Rs != null)
				regP100Rs.close();
			for (DynamicVO vo : this.dadosFiliaisVO) {
				BackgroundProcess.getInstance().isCanceledProcess();
				regP100Rs = this.dmEFD.abreRegP100(vo.asBigDecimal("CODEMP"), params.getDtInicial(), params.getDtFinal(),
						params.getNuNota());
				try {
					acumulaValoresReg0145(regP100Rs, reg0145);
				} finally {
					if (regP100Rs != null)
						regP100Rs.close();
				}
			}
		} else {
			regP100Rs = this.dmEFD.abreRegP100(codEmp, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
			try {
				acumulaValoresReg0145(regP100Rs, reg0145);
			} finally {
				JdbcUtils.closeResultSet(regP100Rs);
			}
		}
		// The entry is queued only when the activity receipt is nonzero. VlRecTot and
		// VlRecDemaisAtiv stay zero here.
		if (reg0145.getVlRecAtiv().compareTo(BigDecimal.ZERO) != 0)
			this.dmEFD.queMReg0145.add(reg0145);
	}

	private void acumulaValoresReg0145(ResultSet regP100Rs, queMReg0145Bean reg0145) throws SQLException {
		while (regP100Rs.next()) {
			if (reg0145.getCodIncTrib().equals("1") && regP100Rs.getBigDecimal("RECEITABRUTAESTAB")
					.compareTo(regP100Rs.getBigDecimal("RECEITABRUTAATIV")) > 0) {
				reg0145.setCodIncTrib("2");
			}
			reg0145.setVlRecAtiv(reg0145.getVlRecAtiv().add(regP100Rs.getBigDecimal("RECEITABRUTAATIV")));
		}
	}

	private void geraBlocoF(int tipo, EfdPisConfinsBean params, ResultSet reg0110Rs) throws Exception {
		if (!this.dmEFD.blocoMarcado("F"))
			return;
		// The counters are reset so a previous run does not carry into this block's 9900 and F990
		// totals.
		this.qtdRegF001 = 0;
		this.qtdRegF010 = 0;
		this.qtdRegF100 = 0;
		this.qtdRegF111 = 0;
		this.qtdRegF120 = 0;
		this.qtdRegF129 = 0;
		this.qtdRegF130 = 0;
		this.qtdRegF139 = 0;
		this.qtdRegF200 = 0;
		this.qtdRegF500 = 0;
		this.qtdRegF509 = 0;
		this.qtdRegF510 = 0;
		this.qtdRegF525 = 0;
		this.qtdRegF550 = 0;
		this.qtdRegF559 = 0;
		this.qtdRegF560 = 0;
		this.qtdRegF600 = 0;
		this.qtdRegF990 = 0;
		if (this.dmEFD.registroMarcado("F001"))
			geraRegistroF001(this.fEmpresa);
		if (this.dmEFD.registroMarcado("F010")) {
			// fEstabelecimento and empSendoGerada are switched per establishment before the calls
			// that follow. After the loop they keep the last branch's values.
			this.fEstabelecimento = this.fEmpresa;
			this.empSendoGerada = this.empMatriz;
			prepararEmpresaUnificada();
			gravaF010PorTipo(params.getCodEmpresa(), tipo, params, reg0110Rs);
			for (DynamicVO vo : this.dadosFiliaisVO) {
				this.fEstabelecimento = vo.asBigDecimal("CODEMP");
				this.empSendoGerada = vo;
				prepararEmpresaUnificada();
				BackgroundProcess.getInstance().isCanceledProcess();
				gravaF010PorTipo(vo.asBigDecimal("CODEMP"), tipo, params, reg0110Rs);
			}
		}
		// 9900 lines are written for every F register even when the count is zero or F010 is not
		// marked. F001 is not among them.
		this.dmEFD.gravaRegistro9900("F010", this.qtdRegF010);
		this.dmEFD.gravaRegistro9900("F100", this.qtdRegF100);
		this.dmEFD.gravaRegistro9900("F111", this.qtdRegF111);
		this.dmEFD.gravaRegistro9900("F120", this.qtdRegF120);
		this.dmEFD.gravaRegistro9900("F129", this.qtdRegF129);
		this.dmEFD.gravaRegistro9900("F130", this.qtdRegF130);
		this.dmEFD.gravaRegistro9900("F139", this.qtdRegF139);
		this.dmEFD.gravaRegistro9900("F200", this.qtdRegF200);
		this.dmEFD.gravaRegistro9900("F500", this.qtdRegF500);
		this.dmEFD.gravaRegistro9900("F509", this.qtdRegF509);
		this.dmEFD.gravaRegistro9900("F510", this.qtdRegF510);
		this.dmEFD.gravaRegistro9900("F525", this.qtdRegF525);
		this.dmEFD.gravaRegistro9900("F550", this.qtdRegF550);
		this.dmEFD.gravaRegistro9900("F559", this.qtdRegF559);
		this.dmEFD.gravaRegistro9900("F560", this.qtdRegF560);
		this.dmEFD.gravaRegistro9900("F600", this.qtdRegF600);
		// F990 counts itself, so it is set to 1 before the block total is summed.
		if (this.dmEFD.registroMarcado("F990"))
			this.qtdRegF990 = 1;
		
		this.qtdRegBlocoF = this.qtdRegF001 + this.qtdRegF010 + this.qtdRegF100 + this.qtdRegF111 + this.qtdRegF120
				+ this.qtdRegF129 + this.qtdRegF130 + this.qtdRegF139 + this.qtdRegF200 + this.qtdRegF500 + this.qtdRegF509 + this.qtdRegF510 + this.qtdRegF525 + this.qtdRegF550 + this.qtdRegF559
				+ this.qtdRegF560 + this.qtdRegF600 + this.qtdRegF990;
		
		if (this.dmEFD.podeGerar("F990"))
			geraTotalizador("F990", this.qtdRegBlocoF);
		this.dmEFD.gravaRegistro9900("F990", this.qtdRegF990);
	}

	private void gravaF010PorTipo(BigDecimal codEmp, int tipo, EfdPisConfinsBean params, ResultSet reg0110Rs)
			throws Exception {
		// Only tipo 1, 2 and 9 write anything. Any other value is silently ignored for that
		// establishment.
		switch (tipo) {
		case 1:
			gravaRegistroF010F500(codEmp, params, reg0110Rs);
			break;
		case 2:
			gravaRegistroF010F550(codEmp, params, reg0110Rs);
			break;
		case 9:
			gravaRegistroF010F100(codEmp, params, reg0110Rs);
			break;
		}
	}

	private void gravaRegistroF010F100(BigDecimal codEmp, EfdPisConfinsBean params, ResultSet reg0110Rs)
			throws Exception {
		// The flag is reset for every establishment, since F010 belongs to each one separately.
		this.booGravouF010 = false;
		// isF200Estilo chooses the other writers for both F100 and F200 together.
		if(isF200Estilo) {
			this.qtdRegF100 += gravaRegistroF100Estilo(codEmp, params);
		}else {
			this.qtdRegF100 += gravaRegistroF100(codEmp, params);
		}
		this.qtdRegF120 += gravaRegistroF120(codEmp, params);
		this.qtdRegF130 += gravaRegistroF130(codEmp, params);
		if(isF200Estilo) {
			this.qtdRegF200 += gravaRegistroF200Estilo(codEmp, params);
		}else {
			this.qtdRegF200 += gravaRegistroF200(codEmp, params);
		}
		this.qtdRegF600 += gravaRegistroF600(codEmp, params, reg0110Rs);
	}

	/**
	 * Emits one F200 line per row of queRegF200 and returns the count. Returns 0 without querying
	 * when F200 is not selected.
	 */
	private int gravaRegistroF200(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		String regF200boxDesc="";
		if (!(dmEFD.registroMarcado("F200")))
			return 0;

		int result = 0;
		ResultSet regF200Rs = null;
		try {
			dmEFD.queRegF200.setNamedParameter("CODEMP", codEmp);
			dmEFD.queRegF200.setNamedParameter("DATINI", params.getDtInicial());
			dmEFD.queRegF200.setNamedParameter("YEARMONTHINI", TimeUtils.getYearMonth(params.getDtInicial()));
			dmEFD.queRegF200.setNamedParameter("DATFIM", params.getDtFinal());
			regF200Rs = new ResultSetDecorator(dmEFD.queRegF200.executeQuery());

			BigDecimal perCenRec = new BigDecimal(0);
			while (regF200Rs.next()) {
				// Called once per row, between rows; its return value is not used here.
				BackgroundProcess.getInstance().isCanceledProcess();

				// Received share of the sale, in percent: (VLRECACUM + VLTOTREC) / VLTOTVEND *
				// 100. For example, (30000 + 20000) / 200000 * 100 = 25. A zero VLTOTVEND makes
				// the division throw ArithmeticException.
				perCenRec = regF200Rs.getBigDecimal("VLRECACUM").add(regF200Rs.getBigDecimal("VLTOTREC")).divide(regF200Rs.getBigDecimal("VLTOTVEND"), mathContext).multiply(new BigDecimal(100));
				regF200boxDesc =  getDescRegF200box (regF200Rs.getBigDecimal("NUMCONT"), regF200Rs.getBigDecimal("CODPROD"));
				queMRegF200Bean regF200 = new queMRegF200Bean();
				regF200.setReg("F200");
				regF200.setIndOper(StringUtils.stringZero(regF200Rs.getString("INDOPER"), 2));
				regF200.setUnidImob(StringUtils.stringZero(regF200Rs.getString("UNIDIMOB"), 2));
				regF200.setIdentEmp(regF200Rs.getString("IDENTEMP"));
				// The extra description text is appended first, and the result is cut to at most
				// 89 characters, since the substring end index is exclusive.
				regF200.setDescUnidImob(org.apache.commons.lang.StringUtils.substring(regF200Rs.getString("DESCUNIDIMOB")+regF200boxDesc, 0, 89));
				regF200.setNumCont(regF200Rs.getBigDecimal("NUMCONT").toString());
				regF200.setCpfCnpjAdqu(regF200Rs.getString("CPFCNPJADQU"));
				regF200.setDtOper(DATE_FORMAT.format(regF200Rs.getDate("DTOPER")));
				regF200.setVlTotVend(regF200Rs.getBigDecimal("VLTOTVEND"));
				regF200.setVlRecAcum(regF200Rs.getBigDecimal("VLRECACUM"));
				regF200.setVlTotRec(regF200Rs.getBigDecimal("VLTOTREC"));
				regF200.setCstPis(StringUtils.stringZero(regF200Rs.getString("CSTPIS"), 2));
				regF200.setVlBcPis(regF200Rs.getBigDecimal("VLBCPIS"));
				regF200.setAliqPis(regF200Rs.getBigDecimal("ALIQPIS"));
				regF200.setVlPis(regF200Rs.getBigDecimal("VLPIS"));
				regF200.setCstCofins(StringUtils.stringZero(regF200Rs.getString("CSTCOFINS"), 2));
				regF200.setVlBcCofins(regF200Rs.getBigDecimal("VLBCCOFINS"));
				regF200.setAliqCofins(regF200Rs.getBigDecimal("ALIQCOFINS"));
				regF200.setVlCofins(regF200Rs.getBigDecimal("VLCOFINS"));
				regF200.setPercRecReceb(perCenRec);
				regF200.setIndNatEmp(regF200Rs.getString("INDNATEMP"));
				regF200.setDesInfCom(regF200Rs.getString("DESINFCOM"));

				// F010 has to be written before its first child line. Because this runs inside the
				// loop, a query with no rows writes no F010.
				if (!(this.booGravouF010)) {
					this.geraRegistroF010(codEmp);
				}

				this.insereLinhaTxt(regF200, regF200.getReg());
				result++;
			}
		} finally {
			if (regF200Rs != null) {
				try {
					regF200Rs.close();
				} catch (Exception ignored) {
				}
			}
		}

		return result;
	}
	/**
	 * Alternative F200 source whose columns already carry the file-layout names. Values are used
	 * as returned, without the zero padding done in gravaRegistroF200.
	 */
	private int gravaRegistroF200Estilo(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!(dmEFD.registroMarcado("F200")))
			return 0;

		int result = 0;
		ResultSet regF200Rs = null;
		try {
			dmEFD.queRegF200Estilo.setNamedParameter("CODEMP", codEmp);
			dmEFD.queRegF200Estilo.setNamedParameter("DATINI", params.getDtInicial());
			dmEFD.queRegF200Estilo.setNamedParameter("DATFIM", params.getDtFinal());
			regF200Rs = new ResultSetDecorator(dmEFD.queRegF200Estilo.executeQuery());
			while (regF200Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				queMRegF200Bean regF200 = new queMRegF200Bean();
				regF200.setReg(regF200Rs.getString("REG"));
				regF200.setIndOper(regF200Rs.getString("IND_OPER"));
				regF200.setUnidImob(regF200Rs.getString("UNID_IMOB"));
				regF200.setIdentEmp(regF200Rs.getString("IDENT_EMP"));
				regF200.setDescUnidImob(regF200Rs.getString("DESC_UNID_IMOB"));
				regF200.setNumCont(regF200Rs.getString("NUM_CONT"));
				regF200.setCpfCnpjAdqu(regF200Rs.getString("CPF_CNPJ_ADQU"));
				regF200.setDtOper(DATE_FORMAT.format(regF200Rs.getDate("DT_OPER")));
				regF200.setVlTotVend(regF200Rs.getBigDecimal("VL_TOT_VEND"));
				regF200.setVlRecAcum(regF200Rs.getBigDecimal("VL_REC_ACUM"));
				regF200.setVlTotRec(regF200Rs.getBigDecimal("VL_TOT_REC"));
				regF200.setCstPis(regF200Rs.getString("CST_PIS"));
				regF200.setVlBcPis(regF200Rs.getBigDecimal("VL_BC_PIS"));
				regF200.setAliqPis(regF200Rs.getBigDecimal("ALIQ_PIS"));
				regF200.setVlPis((regF200Rs.getBigDecimal("VL_PIS")));
				regF200.setCstCofins(regF200Rs.getString("CST_COFINS"));
				regF200.setVlBcCofins(regF200Rs.getBigDecimal("VL_BC_COFINS"));
				regF200.setAliqCofins(regF200Rs.getBigDecimal("ALIQCOFINS"));
				regF200.setVlCofins(regF200Rs.getBigDecimal("VL_COFINS"));
				// When PERC_REC_RECEB is null or empty, the numeric field is hidden and the style
				// field is shown with empty text instead.
				if(StringUtils.getEmptyAsNull(regF200Rs.getString("PERC_REC_RECEB"))!=null){
					regF200.setPercRecReceb(regF200Rs.getBigDecimal("PERC_REC_RECEB"));
				}else{
					regF200.setPERCRECRECEBESTILOVisible(true);
					regF200.setPERCRECRECEBVisible(false);
					regF200.setPercRecRecebEstilo("");
				}
				regF200.setIndNatEmp(regF200Rs.getString("IND_NAT_EMP"));
				regF200.setDesInfCom(regF200Rs.getString("INF_COMP"));

				if (!(this.booGravouF010)) {
					this.geraRegistroF010(codEmp);
				}

				this.insereLinhaTxt(regF200, regF200.getReg());
				result++;
			}
		} finally {
			if (regF200Rs != null) {
				try {
					regF200Rs.close();
				} catch (Exception ignored) {
				}
			}
		}

		return result;
	}

	private int gravaRegistroF130(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!(dmEFD.registroMarcado("F130")))
			return 0;

		int result = 0;
		ResultSet regF130Rs = dmEFD.abreRegF130(codEmp, params.getDtInicial(), this.empSendoGerada.asString("TIPCTACTBEFD"));
		try {
			while (regF130Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				queMRegF130Bean regF130 = new queMRegF130Bean();
				regF130.setReg("F130");
				regF130.setNatBcCred("10");
				// Pads to at least two digits, so 5 becomes "05".
				regF130.setIdentBemImob(StringUtils.padl(regF130Rs.getBigDecimal("IDENTIMOB"), 2, '0'));
				regF130.setIndOrigCred(regF130Rs.getString("ORIGPROD"));
				regF130.setIndUtilBemImob(regF130Rs.getString("UTILIMOB"));
				regF130.setMesOperAquis(regF130Rs.getString("MES_OPER_AQUIS"));
				regF130.setVlOperAquis(regF130Rs.getBigDecimal("VLRAQUISICAO"));
				regF130.setParcOperNaoBcCred("");
				regF130.setVlBcCred(regF130Rs.getBigDecimal("VLRAQUISICAO"));
				regF130.setIndNrParc(regF130Rs.getString("IND_NR_PARC"));

				// A null CST becomes an empty field rather than "00".
				if (regF130Rs.getString("CSTPIS") == null)
					regF130.setCstPis("");
				else
					regF130.setCstPis(StringUtils.padl(regF130Rs.getBigDecimal("CSTPIS"), 2, '0'));
				regF130.setVlBcPis(regF130Rs.getBigDecimal("VL_BC_PISCOFINS"));
				BigDecimal aliqPis = regF130Rs.getBigDecimal("ALIQPIS");
				regF130.setAliqPis(PersistenceHelper.formatBigDecimal(aliqPis, 4));
				// PIS = base * rate / 100, rounded to 2 decimals. For example, 1000.00 * 1.65 /
				// 100 = 16.50. Dividing by 100 always terminates, so no MathContext is needed.
				regF130.setVlPis(BigDecimalUtil.getRounded(regF130.getVlBcPis().multiply(aliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));

				if (regF130Rs.getString("CSTCOFINS") == null)
					regF130.setCstCofins("");
				else
					regF130.setCstCofins(StringUtils.padl(regF130Rs.getString("CSTCOFINS"), 2, '0'));
				regF130.setVlBcCofins(regF130Rs.getBigDecimal("VL_BC_PISCOFINS"));
				BigDecimal aliqCofins = regF130Rs.getBigDecimal("ALIQCOFINS");
				regF130.setAliqCofins(PersistenceHelper.formatBigDecimal(aliqCofins, 4));
				// Same rule as PIS. For example, 1000.00 * 7.6 / 100 = 76.00.
				regF130.setVlCofins(BigDecimalUtil.getRounded(regF130.getVlBcCofins().multiply(aliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));

				regF130.setCodCta(StringUtils.trim(regF130Rs.getString("CTACTB")));
				// getLong returns 0 for SQL NULL, so both a null and a zero cost center give an
				// empty field.
				regF130.setCodCcus(regF130Rs.getLong("CODCENCUS") != 0 ? Long.toString(regF130Rs.getLong("CODCENCUS")) : "");

				// Identifies the record in the message stored with the account.
				String strMensagem = String.format("NAT_BC_CRED: %s. IDENT_BEM_IMOB: %s. IND_ORIG_CRED: %s. IND_UTIL_BEM_IMOB: %s. MES_OPER_AQUIS: %s. CST_PIS: %s. CST_COFINS: %s.", regF130.getNatBcCred(), regF130.getIdentBemImob(), regF130.getIndOrigCred(), regF130.getIndUtilBemImob(), regF130Rs.getString("MES_OPER_AQUIS"), regF130.getCstPis(), regF130.getCstCofins());
				guardarContaContabil(regF130Rs.getString("CTACTB"), "F130", strMensagem);
				dmEFD.guardarCentroCusto(regF130Rs.getBigDecimal("CODCENCUS"));

				regF130.setDescBemImob("");
				regF130.setChave("0");
				if (!(this.booGravouF010)) {
					this.geraRegistroF010(codEmp);
				}

				this.insereLinhaTxt(regF130, regF130.getReg());
				result++;
			}
		} finally {
			// No null check is needed because the result set is assigned before the try.
			regF130Rs.close();
		}

		return result;
	}

	/**
	 * The F550/F560 maps are rebuilt from scratch. F010 and its children are written only if at
	 * least one of the two maps has entries. The output order is F550 (with F559), then F560, then
	 * F600.
	 */
	private void gravaRegistroF010F550(BigDecimal codEmp, EfdPisConfinsBean params, ResultSet reg0110Rs) throws Exception {

		dmEFD.queMRegF550.clear();
		dmEFD.queMRegF560.clear();
		gravaRegistroF550F560(codEmp, params, false);

		if (((!dmEFD.queMRegF550.isEmpty()) || (!dmEFD.queMRegF560.isEmpty()))) {
			geraRegistroF010(codEmp);
			qtdRegF550 += geraRegistroF550();
			qtdRegF560 += geraRegistro(TipoRegistro.F560);
			qtdRegF600 += gravaRegistroF600(codEmp, params, reg0110Rs);
		}
	}
	/**
	 * Only F500 and F510 entries trigger output. F525 entries alone write nothing. The F550/F560
	 * maps are filled here but not cleared.
	 */
	private void gravaRegistroF010F500(BigDecimal codEmp, EfdPisConfinsBean params, ResultSet reg0110Rs) throws Exception {

		dmEFD.queMRegF500.clear();
		dmEFD.queMRegF510.clear();
		dmEFD.queMRegF525.clear();
		gravaRegistroF500F510(codEmp, params);
		gravaRegistroF550F560(codEmp, params, true);

		if (((!dmEFD.queMRegF500.isEmpty()) || (!dmEFD.queMRegF510.isEmpty()))) {
			geraRegistroF010(codEmp);
			qtdRegF500 += geraRegistroF500();
			qtdRegF510 += geraRegistroF510();
			qtdRegF525 += geraRegistroF525();
			qtdRegF600 += gravaRegistroF600(codEmp, params, reg0110Rs);
		}
	}
	private int geraRegistroF525() throws Exception {
		if((dmEFD.registroMarcado("F525")) && (!dmEFD.queMRegF525.isEmpty())){
			int result = 0;
			List<queMRegF525Bean> lisF525 = new ArrayList<>(dmEFD.queMRegF525.values());
			// Lines are written in the order set by the bean's compareTo, not in map order.
			Collections.sort(lisF525);
			queMRegF525Bean reg525;
			for (queMRegF525Bean item : lisF525) {
				reg525 = item;

				this.insereLinhaTxt(reg525, reg525.getReg());
				result++;
			}
			return result;
		}
		return 0;
	}

	private int geraRegistro(TipoRegistro reg) throws Exception {
		if (!(dmEFD.registroMarcado(reg.toString())))
			return 0;

		Map<String, ?> mRegistro = dmEFD.getMRegistro(reg);
		if (mRegistro.isEmpty())
			return 0;

		int result = 0;
		// Each P199 group shares its parent's map key and is written right after that parent. The
		// order of parents follows the map's iteration order.
		for (String key : mRegistro.keySet()) {
			Object base = mRegistro.get(key);

			this.insereLinhaTxt(base, reg.toString());
			result++;
			qtdRegP199 += this.geraRegistroComum("P199", dmEFD.queMRegP199.get(key));
		}

		return result;
	}

	private int geraRegistroF510() throws Exception {
		if ((dmEFD.registroMarcado("F510")) && (!dmEFD.queMRegF510.isEmpty())) {
			int result = 0;

			// Unlike F500 and F550, F510 lines are written in map order without sorting.
			for (String key510 : dmEFD.queMRegF510.keySet()) {
				queMRegF510Bean reg510 = dmEFD.queMRegF510.get(key510);

				this.insereLinhaTxt(reg510, reg510.getReg());
				result++;
			}

			return result;
		}

		return 0;
	}

	private int geraRegistroF500() throws Exception {
		if ((dmEFD.registroMarcado("F500")) && (!dmEFD.queMRegF500.isEmpty())) {
			int result = 0;
			List<queMRegF500Bean> lisF500 = new ArrayList<>(dmEFD.queMRegF500.values());
			Collections.sort(lisF500);
			String key500 = "";
			queMRegF500Bean reg500;
			for (queMRegF500Bean item : lisF500) {
				reg500 = item;
				// This key has to be built with the same seven fields, in the same order, as the
				// F509 map keys. Otherwise the lookup finds no F509 entries for this line.
				key500 = String.format("%s-%s-%s-%s-%s-%s-%s", reg500.getCstPis(), reg500.getCstCofins(), reg500.getAliqPis(), reg500.getAliqCofins(), reg500.getCodMod(), reg500.getcFOP(), reg500.getCodCta());

				this.insereLinhaTxt(reg500, reg500.getReg());
				result++;
				qtdRegF509 += geraRegistroComum("F509", dmEFD.queMRegF509.get(key500));
			}
			return result;
		}
		return 0;
	}

	private int geraRegistroF550() throws Exception {
		if ((dmEFD.registroMarcado("F550")) && (!dmEFD.queMRegF550.isEmpty())) {
			int result = 0;
			List<queMRegF550Bean> lisF550 = new ArrayList<>(dmEFD.queMRegF550.values());
			Collections.sort(lisF550);
			String key550 = "";
			queMRegF550Bean reg550;
			for (queMRegF550Bean item : lisF550) {
				reg550 = item;
				// This key must match the F559 map keys in the same way the F500 key matches F509.
				key550 = String.format("%s-%s-%s-%s-%s-%s-%s", reg550.getCstPis(), reg550.getCstCofins(), reg550.getAliqPis(), reg550.getAliqCofins(), reg550.getCodMod(), reg550.getcFOP(), reg550.getCodCta());

				this.insereLinhaTxt(reg550, reg550.getReg());
				result++;
				qtdRegF559 += geraRegistroComum("F559", dmEFD.queMRegF559.get(key550));
			}
			return result;
		}
		return 0;
	}

    private void gravaRegistroF550F560(BigDecimal codEmp, EfdPisConfinsBean params, boolean somente1900) throws Exception {

        ResultSet regF550Rs;
        ResultSet dadosNotaRs = null;
        ResultSet resumoPisCofinsRs = null;
        ResultSet queFinRatNatRs = null;

        Boolean booComRateio = false;
        Boolean booGravarF550 = false;

        String cstPis = "";
        String cstCofins = "";
        String codModDocNota = "";
        String codModDoc = "";
        String cFOP = "";
        String percVlr = "";

        BigDecimal basePis = BigDecimal.ZERO;
        BigDecimal baseCofins = BigDecimal.ZERO;
        BigDecimal aliqPis = BigDecimal.ZERO;
        BigDecimal aliqCofins = BigDecimal.ZERO;

        BigDecimal indiceVlrDesdob = BigDecimal.ZERO;
        BigDecimal indiceVlrCtb = BigDecimal.ZERO;

        BigDecimal vlrDesdob = BigDecimal.ZERO;
        BigDecimal vlrDesdobTributavel = BigDecimal.ZERO;

        BigDecimal somaVlrCtbPis = BigDecimal.ZERO;
        BigDecimal vlrCtbPis = BigDecimal.ZERO;

        FinalWrapper<Boolean> gravouReg1900 = new FinalWrapper<Boolean>();
        gravouReg1900.setWrapperReference(false);

        if (somente1900) {
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 1900...");
        } else {
            // Both F550 and F560 must be selected, unless only register 1900 is being produced.
            if ((!dmEFD.registroMarcado("F550")) || (!dmEFD.registroMarcado("F560")))
                return;

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro F550...");
        }

        // Collect F550 data
        regF550Rs = dmEFD.abrirRegF550(codEmp, params.getDtInicial(), params.getDtFinal(),
                params.isRecomporFinanceiroServico(), empSendoGerada.asString("TIPCTACTBEFD"), somente1900);

        try {
            // Collect details of each F550 record
            while (regF550Rs.next()) {

                // Financial entries with a zero value produce no records.
                if (regF550Rs.getBigDecimal("VLRDESDOB").compareTo(BigDecimal.ZERO) == 0)
                    continue;

                // Entries with origin E and a positive NUNOTA take CST, CFOP and bases from the
                // note's summary. All other entries use the CST and rates stored on the financial
                // entry itself.
                if (("E".equals(regF550Rs.getString("ORIGEM"))) && (regF550Rs.getBigDecimal("NUNOTA").compareTo(BigDecimal.ZERO) > 0)) {
                    booComRateio = false;

                    if (regF550Rs.getBigDecimal("NUNOTA") == null) {
                        gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", "F550",
                                " Não foi possível buscar os dados das notas de número(s) único: " + regF550Rs.getString("NUNOTA"));
                        return;
                    }

                    dadosNotaRs = dmEFD.abrirDadosNota(Arrays.asList(regF550Rs.getBigDecimal("NUNOTA")));

                    // Only the first row of the note data is used.
                    dadosNotaRs.next();

                    codModDocNota = dmTSI.getCodModDocGov(dadosNotaRs.getBigDecimal("CODMODDOC"));
                    // An empty government model code falls back to "99".
                    codModDocNota = "".equals(codModDocNota) ? "99" : codModDocNota;

                    // Pegar o valor total contábil dos PIS's
                    resumoPisCofinsRs = dmEFD.abrirResumoPisCofins(Arrays.asList(regF550Rs.getBigDecimal("NUNOTA")));

                    // Reset for each note. Lines with CST 49 are left out of the total, but the
                    // second pass below still visits them.
                    somaVlrCtbPis = BigDecimal.ZERO;
                    while (resumoPisCofinsRs.next()) {
                        if (!OUTRAS_OPERACOES_DE_SAIDA.equals(resumoPisCofinsRs.getString("CST"))) {
                            somaVlrCtbPis = somaVlrCtbPis.add(resumoPisCofinsRs.getBigDecimal("VLRCTBPIS"));
                        }
                    }

                    // Rewinds for the second pass over the same summary, so the result set must be
                    // scrollable.
                    resumoPisCofinsRs.beforeFirst();
                    while (resumoPisCofinsRs.next()) {
                        codModDoc = codModDocNota;

                        cFOP = resumoPisCofinsRs.getString("CODCFO");
                        // A CFOP of "0" counts as no CFOP.
                        cFOP = "0".equals(cFOP) ? "" : cFOP;

                        // Without a CFOP or a model, type LIV gets 98 when the note model is 01
                        // and 99 otherwise. Every other type gets 98.
                        if (StringUtils.isEmpty(cFOP) || StringUtils.isEmpty(codModDocNota)) {
                            if ("LIV".equals(resumoPisCofinsRs.getString("TIPO"))) {
                                codModDoc = "01".equals(codModDocNota) ? "98" : "99";
                            } else {
                                codModDoc = "98";
                            }
                        }

                        // The CST is left-padded to two digits, so "1" becomes "01". COFINS takes
                        // the same CST as PIS.
                        cstPis = StringUtils.padl(resumoPisCofinsRs.getString("CST"), 2, '0');
                        cstCofins = cstPis;

                        percVlr = resumoPisCofinsRs.getString("PERCVLR");
                        aliqPis = resumoPisCofinsRs.getBigDecimal("ALIQPIS");
                        basePis = resumoPisCofinsRs.getBigDecimal("BASEPIS");
                        aliqCofins = resumoPisCofinsRs.getBigDecimal("ALIQCOFINS");
                        baseCofins = resumoPisCofinsRs.getBigDecimal("BASECOFINS");
                        vlrCtbPis = resumoPisCofinsRs.getBigDecimal("VLRCTBPIS");

                        // With no positive total there is nothing to share out, and this also
                        // keeps the division below from dividing by zero.
                        if (somaVlrCtbPis.compareTo(BigDecimal.ZERO) <= 0)
                            continue;

                        vlrDesdob = regF550Rs.getBigDecimal("VLRDESDOB");
                        // Set before the ratio is applied, so it starts from the full VLRDESDOB of
                        // the financial entry.
                        vlrDesdobTributavel = vlrDesdob;

                        // Alocar o valor financeiro de acordo com o valor contábil dos PIS's
                        if (BigDecimalUtil.getRounded(somaVlrCtbPis, 2)
                                .compareTo(BigDecimalUtil.getRounded(vlrCtbPis, 2)) > 0) {
                            // Splits the financial value among the note's PIS lines by book value.
                            // For example, a total of 1000 with this line at 250 gives a ratio of
                            // 0.25, so a VLRDESDOB of 400 becomes 100.00. When the rounded total
                            // is not above this line's value, the ratio is 1 and the whole value
                            // goes to this line.
                            indiceVlrCtb = vlrCtbPis.divide(somaVlrCtbPis, mathContext);
                        } else {
                            indiceVlrCtb = BigDecimal.ONE;
                        }

                        vlrDesdob = BigDecimalUtil.getRounded(vlrDesdob.multiply(indiceVlrCtb), 2);

                        if ("V".equals(percVlr)) {
                            // Proporcionalizar as bases pelo valor do financeiro sobre o valor da nota
                            if ((dadosNotaRs.getBigDecimal("VLRNOTA").compareTo(BigDecimal.ZERO) > 0)
                                    && BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                    .compareTo(BigDecimalUtil.getRounded(regF550Rs.getBigDecimal("VLRDESDOB"), 2)) > 0) {
                                // Scales both bases by financial value over note value. For
                                // example, VLRNOTA 1000 and VLRDESDOB 400 give 0.4, so a base of
                                // 800 becomes 320. The bases are kept as they are when the note
                                // value is not above the financial value. This path always leads
                                // to F560.
                                indiceVlrDesdob = regF550Rs.getBigDecimal("VLRDESDOB").divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext);
                                basePis = BigDecimalUtil.getRounded(basePis.multiply(indiceVlrDesdob), 6);
                                baseCofins = BigDecimalUtil.getRounded(baseCofins.multiply(indiceVlrDesdob), 6);
                            }
                            booGravarF550 = false;
                        } else {
                            // Alocar o valor financeiro pela base somente se o valor da nota for maior que a
                            // Base
                            if ((dadosNotaRs.getBigDecimal("VLRNOTA").compareTo(BigDecimal.ZERO) > 0)
                                    && BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                    .compareTo(BigDecimalUtil.getRounded(basePis, 2)) > 0) {
                                // Taxable part is the financial value times base over note value.
                                // For example, 400 × (600 / 1000) gives 240.00. This path always
                                // leads to F550.
                                vlrDesdobTributavel = BigDecimalUtil.getRounded(vlrDesdobTributavel.multiply(basePis.divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext)),2);
                            }
                            booGravarF550 = true;
                        }

                        gravarF550F560(regF550Rs, queFinRatNatRs, booComRateio, booGravarF550, somente1900, codModDoc, cFOP, cstPis,
                                cstCofins, vlrDesdob, vlrDesdobTributavel, basePis, baseCofins, aliqPis, aliqCofins, params,
                                gravouReg1900);

                    }
                } else {

                    // Apportioning by nature only applies when the flag is S. It is on only if the
                    // query returns a row, and the result set is then passed on already positioned
                    // on that first row.
                    if ("S".equals(regF550Rs.getString("USAALIQNATRATF100"))) {

                        dmEFD.queFinRatNat.setNamedParameter("NUFIN", regF550Rs.getBigDecimal("NUFIN"));
                        queFinRatNatRs = new ResultSetDecorator(dmEFD.queFinRatNat.executeQuery());
                        booComRateio = queFinRatNatRs.next();

                    } else {
                        booComRateio = false;
                    }

                    // Entries without a note always go to F550 with model 99, no CFOP and zero
                    // bases.
                    codModDoc = "99";
                    cFOP = "";
                    cstPis = StringUtils.padl(regF550Rs.getString("CSTPIS"), 2, '0');
                    cstCofins = StringUtils.padl(regF550Rs.getString("CSTCOFINS"), 2, '0');

                    percVlr = "P";
                    aliqPis = regF550Rs.getBigDecimal("ALIQUOTAPIS");
                    basePis = BigDecimal.ZERO;
                    aliqCofins = regF550Rs.getBigDecimal("ALIQUOTACOFINS");
                    baseCofins = BigDecimal.ZERO;

                    vlrDesdob = regF550Rs.getBigDecimal("VLRDESDOB");
                    vlrDesdobTributavel = vlrDesdob;

                    booGravarF550 = true;

                    gravarF550F560(regF550Rs, queFinRatNatRs, booComRateio, booGravarF550, somente1900, codModDoc, cFOP, cstPis, cstCofins,
                            vlrDesdob, vlrDesdobTributavel, basePis, baseCofins, aliqPis, aliqCofins, params, gravouReg1900);
                }
            }

            // Registra o reg 1900 com valores zerados
            if ((somente1900) && (!gravouReg1900.getWrapperReference())) {
                gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), "99", "", "", "99", cstPis, cstCofins, cFOP, "",
                        "", BigDecimal.ZERO, regF550Rs.getBigDecimal("NUFIN"), regF550Rs.getBigDecimal("NUNOTA"),
                        regF550Rs.getBigDecimal("NUMNOTA"), 0L, false);
            }
        } finally {
            regF550Rs.close();
            if (dadosNotaRs != null)
                dadosNotaRs.close();

            if (resumoPisCofinsRs != null)
                resumoPisCofinsRs.close();

            if (queFinRatNatRs != null)
                queFinRatNatRs.close();
        }
    }

    /**
     * Apportioned entries are passed on as they are. Otherwise a CST of 00 logs an error and
     * writes nothing, not even 1900. When only 1900 is requested, F550, F559 and F560 are skipped.
     */
    private void gravarF550F560(ResultSet regF550Rs, ResultSet queFinRatNatRs, Boolean booComRateio, Boolean booGravarF550,
            boolean somente1900, String codModDoc, String cFOP, String cstPis, String cstCofins, BigDecimal vlrDesdob, BigDecimal vlrDesdobTributavel,
            BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, EfdPisConfinsBean params,
            FinalWrapper<Boolean> gravouReg1900) throws Exception {

        if (booComRateio) {
            gravaRegistroF550F560Rateado(regF550Rs, queFinRatNatRs, codModDoc, cFOP, booGravarF550, vlrDesdob, vlrDesdobTributavel,
                    basePis, baseCofins, aliqPis, somente1900, params, gravouReg1900);
        } else {
            // Não permitido na EFD Contribuições.
            if ("00".equals(cstPis) || "00".equals(cstCofins)) {
                // The error is filed under F550 or F560 according to which register this entry was
                // headed for.
                gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", booGravarF550 ? "F550" : "F560",
                        String.format(" Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Não. ",
                                regF550Rs.getString("NUFIN"), DATE_FORMAT_BARRA.format(regF550Rs.getTimestamp("DTNEG")), cstPis, cstCofins));
                return;
            }

            if (!somente1900) {
                if (booGravarF550) {
                    gravaRegistroF550(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF550(regF550Rs), "", regF550Rs.getString("ORIGEM"),
                            vlrDesdob, BigDecimal.ZERO, BigDecimal.ZERO, vlrDesdobTributavel, vlrDesdobTributavel, aliqPis, aliqCofins,
                            regF550Rs.getBigDecimal("CODPARC"), regF550Rs.getBigDecimal("NUFIN"), regF550Rs.getBigDecimal("NUNOTA"),
                            regF550Rs.getBigDecimal("NUMNOTA"));

                    // Grava o registro F559
                    DadosRegComum dadosRegF559 = addDadosRegComum(cstPis, cstCofins, codModDoc, cFOP, "", vlrDesdob, BigDecimal.ZERO,
                            BigDecimal.ZERO, vlrDesdobTributavel, vlrDesdobTributavel, aliqPis, aliqCofins, regF550Rs);
                    gravaRegistroF559(dadosRegF559);

                } else {
                    gravaRegistroF560(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF550(regF550Rs), "", regF550Rs.getString("ORIGEM"),
                            vlrDesdob, BigDecimal.ZERO, BigDecimal.ZERO, basePis, baseCofins, aliqPis, aliqCofins, regF550Rs.getBigDecimal("CODPARC"),
                            regF550Rs.getBigDecimal("NUFIN"), regF550Rs.getBigDecimal("NUNOTA"), regF550Rs.getBigDecimal("NUMNOTA"));
                }
            }

            gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), codModDoc, "", "", "00", cstPis, cstCofins, cFOP,
                    getCtaCtbF550(regF550Rs), regF550Rs.getString("ORIGEM"), vlrDesdob, regF550Rs.getBigDecimal("NUFIN"),
                    regF550Rs.getBigDecimal("NUNOTA"), regF550Rs.getBigDecimal("NUMNOTA"), 1L, false);

            // Tells the caller that at least one 1900 line exists, so the zero-valued line is not
            // needed.
            gravouReg1900.setWrapperReference(true);
        }
    }

    /**
     * F560 lines are merged by CST PIS, CST COFINS and both aliquots. The key uses BigDecimal
     * text, so 0.65 and 0.6500 give separate lines. The first entry for a key fixes its model,
     * CFOP, account and key value.
     */
    private void gravaRegistroF560(String cstPis, String cstCofins, String codModDoc, String cFOP, String codCta, String infoCompl,
            String origem, BigDecimal receita, BigDecimal descPis, BigDecimal descCofins, BigDecimal basePis, BigDecimal baseCofins,
            BigDecimal aliqPis, BigDecimal aliqCofins, BigDecimal chave, BigDecimal nuFin, BigDecimal nuNota, BigDecimal numNota)
            throws Exception {

        queMRegF560Bean regF560;
        if (!dmEFD.registroMarcado("F560"))
            return;

        String key = String.format("%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins);

        regF560 = dmEFD.queMRegF560.get(key);

        if (regF560 != null) {
            regF560.setVlRecComp(regF560.getVlRecComp().add(receita));
            regF560.setVlDescPis(regF560.getVlDescPis().add(descPis));
            regF560.setQuantBcPis(regF560.getQuantBcPis().add(basePis));
            // The tax is recomputed from the accumulated base times the stored aliquot and rounded
            // once to 2 places, instead of summing values that were each rounded.
            regF560.setVlPis(BigDecimalUtil.getRounded(regF560.getQuantBcPis().multiply(regF560.getAliqPisQuant()), 2));
            regF560.setVlDescCofins(regF560.getVlDescCofins().add(descCofins));
            regF560.setQuantBcCofins(regF560.getQuantBcCofins().add(baseCofins));
            regF560.setVlCofins(BigDecimalUtil.getRounded(regF560.getQuantBcCofins().multiply(regF560.getAliqCofinsQuant()), 2));
        } else {
            regF560 = new queMRegF560Bean();
            regF560.setReg("F560");

            regF560.setVlRecComp(receita);

            regF560.setCstPis(cstPis);
            regF560.setVlDescPis(descPis);
            regF560.setQuantBcPis(basePis);
            regF560.setAliqPisQuant(aliqPis);
            regF560.setVlPis(BigDecimalUtil.getRounded(regF560.getQuantBcPis().multiply(regF560.getAliqPisQuant()), 2));

            regF560.setCstCofins(cstCofins);
            regF560.setVlDescCofins(descCofins);
            regF560.setQuantBcCofins(baseCofins);
            regF560.setAliqCofinsQuant(aliqCofins);
            regF560.setVlCofins(BigDecimalUtil.getRounded(regF560.getQuantBcCofins().multiply(regF560.getAliqCofinsQuant()), 2));

            regF560.setCodMod(codModDoc);
            regF560.setcFOP(cFOP);
            regF560.setCodCta(codCta);

            // Every number in the message is shown through intValue, so any fractional part is
            // dropped.
            String strMensagem = String.format("NUFIN: %d. ORIGEM: %s. CODPARC: %d. NUNOTA: %d. NUMNOTA: %d.", nuFin.intValue(), origem,
                    chave.intValue(), nuNota.intValue(), numNota.intValue());
            guardarContaContabil(codCta, "F560", strMensagem);

            regF560.setInfoCompl(infoCompl);

            regF560.setChave(chave);

            dmEFD.queMRegF560.put(key, regF560);
        }
    }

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


    private void gravaRegistroF550F560Rateado(ResultSet p_RegF550Rs, ResultSet p_QueFinRatNatRs, String p_CodModDoc,
            String p_CFOP, java.lang.Boolean p_BooGravarF550, BigDecimal p_VlrDesdob, BigDecimal p_VlrDesdobTributavel,
            BigDecimal p_BasePis, BigDecimal p_BaseCofins, BigDecimal p_AliqPis, boolean p_Somente1900,
            EfdPisConfinsBean params, FinalWrapper<Boolean> p_GravouReg1900) throws Exception {
        String v_CstPis = "";
        String v_CstCofins = "";
        String v_Key = "";
        BigDecimal v_TotalRateioDesdob = BigDecimal.ZERO;
        BigDecimal v_VlrRateioDesdob = BigDecimal.ZERO;
        BigDecimal v_DifRateioDesdob = BigDecimal.ZERO;
        BigDecimal v_VlrDesconto = BigDecimal.ZERO;
        BigDecimal v_TotalDesconto = BigDecimal.ZERO;
        BigDecimal v_DifDesconto = BigDecimal.ZERO;
        BigDecimal v_TotalRateioDesdobTributavel = BigDecimal.ZERO;
        BigDecimal v_VlrRateioDesdobTributavel = BigDecimal.ZERO;
        BigDecimal v_DifRateioDesdobTributavel = BigDecimal.ZERO;
        int v_Cont = 0;
        int v_Gravados = 0;

        // Rewinds the cursor so the caller may pass a rateio set that was already read; every row
        // is visited again.
        p_QueFinRatNatRs.beforeFirst();
        // Each row holds one share of the document, as PERCRATEIO percent. Each share is rounded
        // to 2 places, so the shares can add up to slightly more or less than the whole; the block
        // after the loop puts that difference back.
        while (p_QueFinRatNatRs.next()) {
            // Counted before the CST check below, so a row skipped for a null CST keeps v_Gravados
            // below v_Cont, and then no rounding adjustment is made for this document.
            v_Cont++;

            v_VlrRateioDesdob = BigDecimalUtil
                    .getRounded(p_VlrDesdob.multiply(p_QueFinRatNatRs.getBigDecimal("PERCRATEIO"))
                            .divide(BigDecimalUtil.CEM_VALUE), 2);

            v_VlrRateioDesdobTributavel = BigDecimalUtil
                    .getRounded(
                            p_VlrDesdobTributavel.multiply(p_QueFinRatNatRs.getBigDecimal("PERCRATEIO").divide(
                                    BigDecimalUtil.CEM_VALUE)),
                            2);

            v_VlrDesconto = BigDecimalUtil.getRounded(p_QueFinRatNatRs.getBigDecimal("VLRDESC")
                    .multiply(p_QueFinRatNatRs.getBigDecimal("PERCRATEIO").divide(BigDecimalUtil.CEM_VALUE)), 2);

            if (p_QueFinRatNatRs.getString("CSTPIS") == null || p_QueFinRatNatRs.getString("CSTCOFINS") == null) {
                continue;
            }

            v_CstPis = StringUtils.padl(p_QueFinRatNatRs.getString("CSTPIS"), 2, '0');
            v_CstCofins = StringUtils.padl(p_QueFinRatNatRs.getString("CSTCOFINS"), 2, '0');
            // A "00" CST stops the whole document, not just this row. Rows already written stay in
            // the maps, and no rounding adjustment is made.
            if ("00".equals(v_CstPis) || "00".equals(v_CstCofins)) {
                gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "",
                        p_BooGravarF550 ? "F550" : "F560", String.format(
                                " Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Sim. ",
                                p_RegF550Rs.getString("NUFIN"),
                                DATE_FORMAT_BARRA.format(p_RegF550Rs.getTimestamp("DTNEG")), v_CstPis, v_CstCofins));
                return;
            }

            // F550 and F559 are written only in the full run that writes F550. Register 1900 is
            // always fed, and it validates the account only in the 1900-only run (p_Somente1900 is
            // passed as p_ValidarCtaCtb).
            if (!p_Somente1900 && p_BooGravarF550) {
                gravaRegistroF550(v_CstPis, v_CstCofins, p_CodModDoc, p_CFOP, getCtaCtbF550(p_RegF550Rs), "",
                        p_RegF550Rs.getString("ORIGEM"), v_VlrRateioDesdob, BigDecimal.ZERO, BigDecimal.ZERO,
                        v_VlrRateioDesdobTributavel, v_VlrRateioDesdobTributavel,
                        p_QueFinRatNatRs.getBigDecimal("ALIQPIS"), p_QueFinRatNatRs.getBigDecimal("ALIQCOFINS"),
                        p_RegF550Rs.getBigDecimal("CODPARC"), p_RegF550Rs.getBigDecimal("NUFIN"),
                        p_RegF550Rs.getBigDecimal("NUNOTA"), p_RegF550Rs.getBigDecimal("NUMNOTA"));

                DadosRegComum dadosRegF559 = addDadosRegComum(v_CstPis, v_CstCofins, p_CodModDoc, p_CFOP, "",
                        BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, p_VlrDesdobTributavel,
                        p_VlrDesdobTributavel, p_QueFinRatNatRs.getBigDecimal("ALIQPIS"),
                        p_QueFinRatNatRs.getBigDecimal("ALIQCOFINS"), p_RegF550Rs);
                gravaRegistroF559(dadosRegF559);
            }

            // Each rateio share counts as one document in 1900 (quantity 1).
            gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), p_CodModDoc, "", "", "00",
                    v_CstPis, v_CstCofins, p_CFOP, getCtaCtbF550(p_RegF550Rs), p_RegF550Rs.getString("ORIGEM"),
                    v_VlrRateioDesdob, p_RegF550Rs.getBigDecimal("NUFIN"), p_RegF550Rs.getBigDecimal("NUNOTA"),
                    p_RegF550Rs.getBigDecimal("NUMNOTA"), 1, p_Somente1900);
            // Set even when register 1900 is not marked, because gravaRegistro1900 returns without
            // signalling.
            p_GravouReg1900.setWrapperReference(true);
            v_Gravados++;

            v_TotalRateioDesdob = v_TotalRateioDesdob.add(v_VlrRateioDesdob);
            v_TotalRateioDesdobTributavel = v_TotalRateioDesdobTributavel.add(v_VlrRateioDesdobTributavel);
            v_TotalDesconto = v_TotalDesconto.add(v_VlrDesconto);
        }

        // Verificar se o valor acumulado do rateio é diferente do valor do
        // desdobramento original (original = sem rateio); havendo diferença, ajustar
        // o F550 e gravar a diferença no reg 1900
        if (v_Gravados != 0 && v_Gravados == v_Cont && (BigDecimalUtil.getRounded(v_TotalRateioDesdob, 2).compareTo(
                BigDecimalUtil.getRounded(p_VlrDesdob, 2)) != 0
                || BigDecimalUtil.getRounded(v_TotalRateioDesdobTributavel, 2)
                        .compareTo(BigDecimalUtil.getRounded(p_VlrDesdobTributavel, 2)) != 0
                || v_TotalDesconto.compareTo(p_RegF550Rs.getBigDecimal("VLRDESC")) != 0)) {
            // Worked example: a document of 100.00 split into three rows of 33.33% gives 33.33 +
            // 33.33 + 33.33 = 99.99, so the difference is -0.01.
            v_DifRateioDesdob = BigDecimalUtil.getRounded(v_TotalRateioDesdob, 2)
                    .subtract(BigDecimalUtil.getRounded(p_VlrDesdob, 2));

            v_DifRateioDesdobTributavel = BigDecimalUtil.getRounded(v_TotalRateioDesdobTributavel, 2)
                    .subtract(BigDecimalUtil.getRounded(p_VlrDesdobTributavel, 2));

            v_DifDesconto = v_TotalDesconto.subtract(p_RegF550Rs.getBigDecimal("VLRDESC"));

            if (!p_Somente1900 && p_BooGravarF550) {
                // Ajustar apenas F550 se for necessário pois ja foi gravado anteriomente
                v_Key = String.format("%s-%s-%s-%s-%s-%s-%s", v_CstPis, v_CstCofins, p_AliqPis,
                        p_QueFinRatNatRs.getString("ALIQCOFINS"), p_CodModDoc, p_CFOP, getCtaCtbF550(p_RegF550Rs));

                queMRegF550Bean regF550 = dmEFD.queMRegF550.get(v_Key);
                if (regF550 != null) {
                    regF550.setVlDescPis(regF550.getVlDescPis().subtract(v_DifDesconto));
                    // Subtracting the difference restores the full value. In the example, -0.01 is
                    // subtracted, so the F550 gains 0.01.
                    regF550.setVlRecComp(regF550.getVlRecComp().subtract(v_DifRateioDesdob));
                    regF550.setVlBcPis(regF550.getVlBcPis().subtract(v_DifRateioDesdobTributavel));
                    // The tax is worked out again from the adjusted base, not adjusted by its own
                    // difference.
                    regF550.setVlPis(BigDecimalUtil.getRounded(
                            regF550.getVlBcPis().multiply(regF550.getAliqPis()).divide(BigDecimalUtil.CEM_VALUE), 2));
                    regF550.setVlDescCofins(regF550.getVlDescCofins().subtract(v_DifDesconto));
                    regF550.setVlBcCofins(regF550.getVlBcCofins().subtract(v_DifRateioDesdobTributavel));
                    regF550.setVlCofins(BigDecimalUtil.getRounded(
                            regF550.getVlBcCofins().multiply(regF550.getAliqCofins()).divide(BigDecimalUtil.CEM_VALUE),
                            2));
                }
            }
            // The sign is flipped so that 1900 receives the missing amount (+0.01 in the example).
            // It is written with quantity 0 so the document count does not change.
            v_DifRateioDesdob = v_DifRateioDesdob.multiply(BigDecimal.valueOf(-1));
            if (v_DifRateioDesdob.compareTo(BigDecimal.ZERO) != 0) {
                gravaRegistro1900(StringUtils.padl(rs_queReg0000.getString("CGC"), 14, '0'), p_CodModDoc, "", "", "00",
                        v_CstPis, v_CstCofins, p_CFOP, getCtaCtbF550(p_RegF550Rs), p_RegF550Rs.getString("ORIGEM"),
                        v_DifRateioDesdob, p_RegF550Rs.getBigDecimal("NUFIN"), p_RegF550Rs.getBigDecimal("NUNOTA"),
                        p_RegF550Rs.getBigDecimal("NUMNOTA"), 0, false);
                p_GravouReg1900.setWrapperReference(true);
            }
        }
    }

    private void gravaRegistro1900(String p_CNPJ, String p_CodModDoc, String p_Ser, String p_SubSer,
            String p_CODSIT, String p_CSTPIS, String p_CSTCOFINS, String p_CFOP, String p_CODCTA, String p_ORIGEM,
            BigDecimal p_VLRRECEITA, BigDecimal p_NUFIN, BigDecimal p_NUNOTA, BigDecimal p_NUMNOTA, long p_Qtd,
            boolean p_ValidarCtaCtb) throws Exception {
        /* #REG 1900 */
        if (!dmEFD.registroMarcado("1900"))
            return;

        // The bean is shared by every call with these nine fields; only the total and the document
        // count add up.
        String v_Key = String.format("%s-%s-%s-%s-%s-%s-%s-%s-%s", p_CNPJ, p_CodModDoc, p_Ser, p_SubSer, p_CODSIT,
                p_CSTPIS, p_CSTCOFINS, p_CFOP, p_CODCTA);

        queMReg1900Bean reg1900 = dmEFD.queMReg1900.get(v_Key);
        // The values of the first call stay for the other fields, and the account is checked only
        // when the bean is first created.
        if (reg1900 != null) {
            // O que variou aqui será a quantidade total, e o valor total.
            reg1900.setVlTotRec(reg1900.getVlTotRec().add(p_VLRRECEITA));
            reg1900.setQuantDoc(reg1900.getQuantDoc() + p_Qtd);
        } else {
            reg1900 = new queMReg1900Bean();
            reg1900.setReg("1900");
            reg1900.setCnpj(p_CNPJ);
            reg1900.setCodMod(p_CodModDoc);
            reg1900.setSer(p_Ser);
            reg1900.setSubSer(p_SubSer);
            reg1900.setCodSit(p_CODSIT);
            reg1900.setVlTotRec(p_VLRRECEITA);
            reg1900.setQuantDoc(p_Qtd);
            reg1900.setCstPis(p_CSTPIS);
            reg1900.setCstCofins(p_CSTCOFINS);
            reg1900.setcFOP(p_CFOP);
            reg1900.setInfoCompl("");
            reg1900.setCodCta(p_CODCTA);
            String strMensagem = "";
            if (p_ValidarCtaCtb)
                strMensagem = String.format("NUFIN: %d. ORIGEM: %s. NUNOTA: %d. NUMNOTA: %d", p_NUFIN.intValue(),
                        p_ORIGEM, p_NUNOTA.intValue(), p_NUMNOTA.intValue());
            else
                strMensagem = "";
            guardarContaContabil(p_CODCTA, "1900", strMensagem);
            dmEFD.queMReg1900.put(v_Key, reg1900);
        }
    }

	private void gravaRegistroF550(String p_CstPis, String p_CstCofins, String p_CodModDoc, String p_CFOP,
			String p_CodCta, String p_InfoCompl, String p_Origem, BigDecimal p_VlRecComp, BigDecimal p_VlDescPis,
			BigDecimal p_VlDescCofins, BigDecimal p_VlBcPis, BigDecimal p_VlBcCofins, BigDecimal p_AliqPis,
			BigDecimal p_AliqCofins, BigDecimal p_Chave, BigDecimal p_NuFin, BigDecimal p_NuNota,
			BigDecimal p_NumNota) throws Exception {

		if (!dmEFD.registroMarcado("F550")) {
			return;
		}

		// The rates enter the key through BigDecimal.toString, so the same rate written with a
		// different scale (1.65 and 1.6500) makes a separate F550.
		String v_Key = String.format("%s-%s-%s-%s-%s-%s-%s", p_CstPis, p_CstCofins, p_AliqPis, p_AliqCofins, p_CodModDoc,
				p_CFOP, p_CodCta);

		queMRegF550Bean regF550 = dmEFD.queMRegF550.get(v_Key);
		if (regF550 != null) {
			regF550.setVlRecComp(regF550.getVlRecComp().add(p_VlRecComp));
			regF550.setVlDescPis(regF550.getVlDescPis().add(p_VlDescPis));
			regF550.setVlBcPis(regF550.getVlBcPis().add(p_VlBcPis));
			// The tax is worked out again from the accumulated base, not summed per call. Using
			// p_AliqPis is safe because the rate is part of the key, so it equals the stored rate.
			regF550.setVlPis(BigDecimalUtil.getRounded(regF550.getVlBcPis().multiply(p_AliqPis)
					.divide(BigDecimalUtil.CEM_VALUE), 2));
			regF550.setVlDescCofins(regF550.getVlDescCofins().add(p_VlDescCofins));
			regF550.setVlBcCofins(regF550.getVlBcCofins().add(p_VlBcCofins));
			regF550.setVlCofins(BigDecimalUtil.getRounded(regF550.getVlBcCofins().multiply(p_AliqCofins)
					.divide(BigDecimalUtil.CEM_VALUE), 2));

		} else {
			regF550 = new queMRegF550Bean();

			regF550.setReg("F550");
			regF550.setVlRecComp(p_VlRecComp);
			regF550.setCstPis(p_CstPis);
			regF550.setVlDescPis(p_VlDescPis);
			regF550.setVlBcPis(p_VlBcPis);
			regF550.setAliqPis(p_AliqPis);
			regF550.setVlPis(BigDecimalUtil.getRounded(regF550.getVlBcPis().multiply(
					p_AliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));

			regF550.setCstCofins(p_CstCofins);
			regF550.setVlDescCofins(p_VlDescCofins);
			regF550.setVlBcCofins(p_VlBcCofins);
			regF550.setAliqCofins(p_AliqCofins);
			regF550.setVlCofins(BigDecimalUtil.getRounded(regF550.getVlBcCofins().multiply(
					p_AliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));

			regF550.setCodMod(p_CodModDoc);
			regF550.setcFOP(p_CFOP);
			regF550.setCodCta(p_CodCta);
			// The partner code goes in as p_Chave. Only the first partner of a key is kept in the
			// bean and in this message.
			String strMensagem = String.format("NUFIN: %d. ORIGEM: %s. CODPARC: %d. NUNOTA: %d. NUMNOTA: %d.",
					p_NuFin.intValue(), p_Origem, p_Chave.intValue(), p_NuNota.intValue(), p_NumNota.intValue());
			guardarContaContabil(p_CodCta, "F550", strMensagem);

			regF550.setInfoCompl(p_InfoCompl);
			regF550.setChave(p_Chave);

			dmEFD.queMRegF550.put(v_Key, regF550);
		}
	}

    private void gravaRegistroF559(DadosRegComum dadosRegF559) throws Exception {
        if (!dmEFD.registroMarcado("F559"))
            return;

        ResultSet rs = null;
        // Entries ("E") that have note numbers look up processes by note; every other case looks
        // them up by financial number. If both lists are empty, nothing is written.
        if ("E".equals(dadosRegF559.origem) && !dadosRegF559.numerosNotas.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoNota(dadosRegF559.numerosNotas);
                while (rs.next()) {
                    // Each process row is offered once for PIS and once for COFINS; a key already
                    // in use is skipped in gravarF559.
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } else if (!dadosRegF559.numerosFinanceiros.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoFinanceiro(dadosRegF559.numerosFinanceiros, dadosRegF559.regimeEfd);
                while (rs.next()) {
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF559(dadosRegF559, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
    }

    private void gravarF559(DadosRegComum dadosRegF559, DadosProcesso dadosProc) throws Exception {
        queMRegF559Bean regF559 = null;

        // The process number is part of the key, so one F550 group can hold several F559 entries,
        // one for each process.
        String v_Key = String.format("%s-%s-%s-%s-%s-%s-%s-%s", dadosRegF559.cstPis, dadosRegF559.cstCofins,
                dadosRegF559.aliqPis, dadosRegF559.aliqCofins, dadosRegF559.codModDoc, dadosRegF559.cFOP,
                dadosRegF559.codCta, dadosProc.nuProcesso);

        // Rows with no process (number zero or less, or an empty number) are dropped without any
        // error.
        if (dadosProc.nuProcesso.intValue() <= 0 || StringUtils.isEmpty(dadosProc.numProcesso))
            return;
        
        regF559 = dmEFD.queMRegF559Locate.get(v_Key);
        
        if (regF559 == null) {
            // Only origin 1 is accepted. A rejected process is not stored, so the same error is
            // logged again for every later note that refers to it.
            if (dadosProc.indOrigProcesso == null || dadosProc.indOrigProcesso.intValue() != IND_ORIG_JUDICIAL) {
                String msg = new StringBuilder()
                        .append(" NUFIN: ")
                        .append(dadosRegF559.nuFin)
                        .append(" .")
                        .append(" Esse processo ")
                        .append("'nuProcesso: ").append(dadosProc.nuProcesso)
                        .append(" - numProcesso :").append(dadosProc.numProcesso).append("'")
                        .append(" não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'")
                        .toString();
                gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosRegF559.origem, "F559", msg);
                return;
            }
                
            regF559 = new queMRegF559Bean();
            regF559.setReg("F559");
            regF559.setNumProc(dadosProc.numProcesso);
            regF559.setIndProc(dadosProc.indOrigProcesso.toString());
            regF559.setCstPis(dadosRegF559.cstPis);
            regF559.setCstCofins(dadosRegF559.cstCofins);
            regF559.setAliqPis(dadosRegF559.aliqPis);
            regF559.setAliqCofins(dadosRegF559.aliqCofins);
            regF559.setCodModDoc(dadosRegF559.codModDoc);
            regF559.setCfop(dadosRegF559.cFOP);
            regF559.setCodCta(dadosRegF559.codCta);
            regF559.setNuProcesso(dadosProc.nuProcesso);
            // Called only when a key is first created, so each process is saved once per key.
            dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso, dadosProc.indOrigProcesso, dadosProc.codEmp);
            dmEFD.queMRegF559Locate.put(v_Key, regF559);
            // Same fields as the F550 key but without the process, so that the F559 entries sit in
            // a list under their parent F550.
            String key550 = String.format("%s-%s-%s-%s-%s-%s-%s", dadosRegF559.cstPis, dadosRegF559.cstCofins, dadosRegF559.aliqPis,
                    dadosRegF559.aliqCofins, dadosRegF559.codModDoc, dadosRegF559.cFOP, dadosRegF559.codCta);
            
            List<queMRegF559Bean> list = dmEFD.queMRegF559.get(key550);
            if (list == null) {
                list = new ArrayList<queMRegF559Bean>();
                dmEFD.queMRegF559.put(key550, list);
            }
            list.add(regF559);
        }
    }

    /**
     * Same flow as gravaRegistroF559: look up by note or by financial number, and offer each row
     * for PIS and for COFINS.
     */
    private void gravaRegistroF509(DadosRegComum dadosRegF509) throws Exception {
        if (!dmEFD.registroMarcado("F509"))
            return;

        ResultSet rs = null;
        if ("E".equals(dadosRegF509.origem) && !dadosRegF509.numerosNotas.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoNota(dadosRegF509.numerosNotas);
                while (rs.next()) {
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } else if (!dadosRegF509.numerosFinanceiros.isEmpty()) {
            try {
                rs = dmEFD.abrirProcessoFinanceiro(dadosRegF509.numerosFinanceiros, dadosRegF509.regimeEfd);
                while (rs.next()) {
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.PIS, rs, null));
                    gravarF509(dadosRegF509, addDadosProcesso(TipoImposto.COFINS, rs, null));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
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
                if (dadosProc.indOrigProcesso != null && dadosProc.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL) {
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
                                    // to 11 places. With title
                                    // 1000, base 600 and note 1200, the ratio is 0.5, giving
                                    // 500.00.
                                    if (dadosNotaRs.getBigDecimal("VLRNOTA").compareTo( BigDecimal.ZERO ) > 0 &&
                                            BigDecimalUtil.getRounded(dadosNotaRs.getBigDecimal("VLRNOTA"), 2)
                                            .compareTo( BigDecimalUtil.getRounded(basePis, 2)) > 0)
                                        vlrDesdobTributavel = BigDecimalUtil.getRounded( vlrDesdobTributavel.multiply( basePis.divide(dadosNotaRs.getBigDecimal("VLRNOTA"), mathContext).setScale(11,BigDecimal.ROUND_CEILING)), 2)  ;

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

	/**
	 * Splits one financial entry across the rows of queFinRatNatRs by PERCRATEIO. For each row it
	 * writes F500 with F509 when booGravarF500 is true, and always F525. It then pushes the
	 * rounding remainder back into the totals already written.
	 */
	private void gravarRegistroF500F510Rateado(ResultSet regF500Rs, ResultSet queFinRatNatRs, String indRec, String codModDoc, 
			String cFOP, String origem, Boolean booGravarF500, BigDecimal vlrDesdob, BigDecimal vlrDesdobTributavel, BigDecimal basePis,
			BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, EfdPisConfinsBean params) throws Exception {

		String cstPis = "";
		String cstCofins = "";
		BigDecimal totalRateioDesdob = BigDecimal.ZERO;
		BigDecimal totalRateioDesdobTributavel = BigDecimal.ZERO;
		BigDecimal totalDesconto = BigDecimal.ZERO;
		BigDecimal vlrRateioDesdob = BigDecimal.ZERO;
		BigDecimal vlrRateioDesdobTributavel = BigDecimal.ZERO;
		BigDecimal difRateioDesdob = BigDecimal.ZERO;
		BigDecimal difRateioDesdobTributavel = BigDecimal.ZERO;
		BigDecimal difDesconto = BigDecimal.ZERO;
		BigDecimal vlrDesconto = BigDecimal.ZERO;
		int cont = 0;
		int gravados = 0;
		// Rewinds the cursor because the same result set is read again for every financial entry.
		// The result set must be scrollable.
		queFinRatNatRs.beforeFirst();
		while (queFinRatNatRs.next()) {
			cont++;
			// Each share is rounded to 2 places. For example, 100.00 split at 33.33% three times
			// gives 33.33 each, 99.99 in total and a remainder of -0.01.
			vlrRateioDesdob = BigDecimalUtil.getRounded(vlrDesdob.multiply(queFinRatNatRs.getBigDecimal("PERCRATEIO")).divide(BigDecimalUtil.CEM_VALUE), 2);
			vlrRateioDesdobTributavel = BigDecimalUtil.getRounded(vlrDesdobTributavel.multiply(queFinRatNatRs.getBigDecimal("PERCRATEIO")).divide(BigDecimalUtil.CEM_VALUE), 2);
			vlrDesconto = BigDecimalUtil.getRounded(queFinRatNatRs.getBigDecimal("VLRDESC").multiply(queFinRatNatRs.getBigDecimal("PERCRATEIO")).divide(BigDecimalUtil.CEM_VALUE), 2);
			// A row with a null CST is counted in cont but not in gravados. That makes gravados
			// differ from cont, so the rounding adjustment below is skipped for this entry.
			if (queFinRatNatRs.getString("CSTPIS") != null && queFinRatNatRs.getString("CSTCOFINS") != null) {
				cstPis = StringUtils.padl(queFinRatNatRs.getBigDecimal("CSTPIS"), 2, '0');
				cstCofins = StringUtils.padl(queFinRatNatRs.getBigDecimal("CSTCOFINS"), 2, '0');
				if ("00".equals(cstPis) || "00".equals(cstCofins)) {
					gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", booGravarF500 ? "F500" : "F510",
							String.format("Financeiro com CST inválido. Nro.Único Financ: %s. Dt.Neg: %s. CstPis: %s. CstCofins: %s. Rateado: Sim.",
									regF500Rs.getBigDecimal("NUFIN"), DATE_FORMAT_BARRA.format(regF500Rs.getTimestamp("DTNEG")), cstPis, cstCofins));
					// Stops the whole split. Rows written before this one stay in the maps, and no
					// rounding adjustment is applied.
					return;
				}
			} else {
				continue;
			}
			if (booGravarF500) {
				gravaRegistroF500(cstPis, cstCofins, codModDoc, cFOP, getCtaCtbF500(regF500Rs), "", origem, vlrRateioDesdob, BigDecimal.ZERO, BigDecimal.ZERO, 
					vlrRateioDesdobTributavel, vlrRateioDesdobTributavel, queFinRatNatRs.getBigDecimal("ALIQPIS"), queFinRatNatRs.getBigDecimal("ALIQCOFINS"),
					regF500Rs.getBigDecimal("CODPARC"), regF500Rs.getBigDecimal("NUFIN"), regF500Rs.getBigDecimal("NUNOTA"), regF500Rs.getBigDecimal("NUMNOTA"));
				final DadosRegComum dadosRegF509 = addDadosRegComum(cstPis, cstCofins, codModDoc, cFOP, "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, 
					        vlrDesdobTributavel, vlrDesdobTributavel, queFinRatNatRs.getBigDecimal("ALIQPIS"), queFinRatNatRs.getBigDecimal("ALIQCOFINS"), regF500Rs);
				dadosRegF509.origem = origem;
				gravaRegistroF509(dadosRegF509);
			}

			gravaRegistroF525(indRec, cstPis, cstCofins, "", regF500Rs.getString("NUMNOTA"), "", StringUtils.trim(regF500Rs.getString("CTACTB")),
					"", vlrRateioDesdob, vlrRateioDesdob, regF500Rs.getBigDecimal("CODPARC"));					

			gravados++;
			totalRateioDesdob = totalRateioDesdob.add(vlrRateioDesdob);
			totalRateioDesdobTributavel = totalRateioDesdobTributavel.add(vlrRateioDesdobTributavel);
			totalDesconto = totalDesconto.add(vlrDesconto);
		}
		// Ajusta nos registros já gravados a diferença de arredondamento do rateio
		if (gravados != 0 && gravados == cont) {
			if (BigDecimalUtil.getRounded(totalRateioDesdob, 2).compareTo(BigDecimalUtil.getRounded(vlrDesdob, 2)) != 0 || BigDecimalUtil.getRounded(totalRateioDesdobTributavel, 2).compareTo(BigDecimalUtil.getRounded(vlrDesdobTributavel, 2)) != 0 ||
				totalDesconto.compareTo(regF500Rs.getBigDecimal("VLRDESC")) != 0) {
				// The difference is total minus original, so subtracting it moves the total back
				// to the original. In the example, 99.99 - 100.00 = -0.01, and subtracting it adds
				// 0.01.
				difRateioDesdob = BigDecimalUtil.getRounded(totalRateioDesdob, 2).subtract(BigDecimalUtil.getRounded(vlrDesdob, 2));
				difRateioDesdobTributavel = BigDecimalUtil.getRounded(totalRateioDesdobTributavel, 2).subtract(BigDecimalUtil.getRounded(vlrDesdobTributavel, 2));
				difDesconto = totalDesconto.subtract(regF500Rs.getBigDecimal("VLRDESC"));
				String key = "";
				if (difRateioDesdob.compareTo(BigDecimal.ZERO) != 0) {
					key = String.format("%s-%s-%s-%s-%s-%s-%s-%s", indRec, "", regF500Rs.getString("NUMNOTA"), "", cstPis, cstCofins, "", "");
					queMRegF525Bean regF525 = dmEFD.queMRegF525.get(key);
					if (regF525 != null) {
						regF525.setVlRec(regF525.getVlRec().subtract(difRateioDesdob));
						regF525.setVlRecDet(regF525.getVlRecDet().subtract(difRateioDesdob));
					}
				}
				if (booGravarF500) {
					// This key must be built in the same format as the one in gravaRegistroF500,
					// or the lookup finds nothing and no adjustment happens.
					key = String.format("%s-%s-%s-%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins, codModDoc, cFOP, StringUtils.trim(regF500Rs.getString("CTACTB")));
					queMRegF500Bean regF500 = dmEFD.queMRegF500.get(key);
					if (regF500 != null) {
						regF500.setVlRecCaixa(regF500.getVlRecCaixa().subtract(difRateioDesdob));
						regF500.setVlDescPis(regF500.getVlDescPis().subtract(difDesconto));
						regF500.setVlBcPis(regF500.getVlBcPis().subtract(difRateioDesdobTributavel));
						// The tax is recomputed from the corrected base instead of being shifted
						// by a difference. This keeps VL_PIS equal to base × rate / 100.
						regF500.setVlPis(BigDecimalUtil.getRounded(regF500.getVlBcPis().multiply(regF500.getAliqPis()).divide(BigDecimalUtil.CEM_VALUE), 2));
						regF500.setVlDescCofins(regF500.getVlDescCofins().subtract(difDesconto));
						regF500.setVlBcCofins(regF500.getVlBcCofins().subtract(difRateioDesdobTributavel));
						regF500.setVlCofins(BigDecimalUtil.getRounded(regF500.getVlBcCofins().multiply(regF500.getAliqCofins()).divide(BigDecimalUtil.CEM_VALUE), 2));
					}
				}
			}
		}
	}
	
	private void gravaRegistroF525(String indRec, String cstPis, String cstCofins, String cnpjCpf, String numDoc, 
			String codItem, String codCta, String infoCompl, BigDecimal receita, BigDecimal receitaDet, BigDecimal chave) throws Exception {
		// When the register is not selected, nothing is accumulated, so later adjustments find no
		// entry.
		if (!dmEFD.registroMarcado("F525")) {
			return;
		}
		// Entries with the same key are merged by summing their values. Only the first entry for a
		// key creates the bean and registers its account.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s", indRec, cnpjCpf, numDoc, codItem, cstPis, cstCofins, infoCompl, codCta);
		queMRegF525Bean regF525 = dmEFD.queMRegF525.get(key);
		
		if (regF525 != null) {
			regF525.setVlRec(regF525.getVlRec().add(receita));
			regF525.setVlRecDet(regF525.getVlRecDet().add(receitaDet));
		} else {
			regF525 = new queMRegF525Bean();
			regF525.setReg("F525");
			regF525.setVlRec(receita);
			regF525.setIndRec(indRec);
			regF525.setCnpjCpf(cnpjCpf);
			regF525.setNumDoc(numDoc);
			regF525.setCodItem(codItem);
			regF525.setVlRecDet(receitaDet);
			regF525.setCstPis(cstPis);
			regF525.setCstCofins(cstCofins);
			regF525.setInfoCompls(infoCompl);
			regF525.setCodCta(codCta);
			guardarContaContabil(codCta, "", "");
			regF525.setChave(chave);
			dmEFD.queMRegF525.put(key, regF525);
		}
	}
	
	private void gravaRegistroF510(String cstPis, String cstCofins, String codModDoc, String cFOP, String codCta, 
			String infoCompl, String origem, BigDecimal receita, BigDecimal descPis, BigDecimal descCofins, 
			BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, BigDecimal chave, BigDecimal nuFin, BigDecimal nuNota, BigDecimal numNota) throws Exception {
		if (!dmEFD.registroMarcado("F510")) {
			return;
		}

		// F510 rates are per unit of quantity, so the tax is base × rate with no division by 100.
		// For example, 1000 × 0.1 = 100.00.
		String key = String.format("%s-%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins, codCta);
		queMRegF510Bean regF510 = dmEFD.queMRegF510.get(key);
		if (regF510 != null) {
			regF510.setVlRecCaixa(regF510.getVlRecCaixa().add(receita));
			regF510.setVlDescPis(regF510.getVlDescPis().add(descPis));
			regF510.setQuantBcPis(regF510.getQuantBcPis().add(basePis));			
			// The tax is recomputed from the accumulated base, not by summing rounded partial
			// taxes, so rounding error does not build up across merged entries.
			regF510.setVlPis(BigDecimalUtil.getRounded(regF510.getQuantBcPis().multiply(regF510.getAliqPisQuant()), 2));
			regF510.setVlDescCofins(regF510.getVlDescCofins().add(descCofins));
			regF510.setQuantBcCofins(regF510.getQuantBcCofins().add(baseCofins));
			regF510.setVlCofins(BigDecimalUtil.getRounded(regF510.getQuantBcCofins().multiply(regF510.getAliqCofinsQuant()), 2));						
		} else {
			regF510 = new queMRegF510Bean();
			regF510.setReg("F510");
			regF510.setVlRecCaixa(receita);
			regF510.setCstPis(cstPis);
			regF510.setVlDescPis(descPis);
			regF510.setQuantBcPis(basePis);
			regF510.setAliqPisQuant(aliqPis);
			regF510.setVlPis(BigDecimalUtil.getRounded(regF510.getQuantBcPis().multiply(regF510.getAliqPisQuant()), 2));
			regF510.setCstCofins(cstCofins);
			regF510.setVlDescCofins(descCofins);
			regF510.setQuantBcCofins(baseCofins);
			regF510.setAliqCofinsQuant(aliqCofins);
			regF510.setVlCofins(BigDecimalUtil.getRounded(regF510.getQuantBcCofins().multiply(regF510.getAliqCofinsQuant()), 2));
			regF510.setCodMod(codModDoc);
			regF510.setcFOP(cFOP);
			regF510.setCodCta(codCta);
			String strMensagem = String.format("NUFIN: %s. ORIGEM: %s. CODPARC: %s. NUNOTA: %s. NUMNOTA: %s.", nuFin, origem, chave, nuNota, numNota);
			guardarContaContabil(codCta, "F510", strMensagem);
			regF510.setInfoCompl(infoCompl);
			regF510.setChave(chave);								
			dmEFD.queMRegF510.put(key, regF510);
		}
	}
	
	private void gravaRegistroF500(String cstPis, String cstCofins, String codModDoc, String cFOP, String codCta, 
			String infoCompl, String origem, BigDecimal receita, BigDecimal descPis, BigDecimal descCofins, 
			BigDecimal basePis, BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, BigDecimal chave, BigDecimal nuFin, BigDecimal nuNota, BigDecimal numNota) throws Exception {
		if (!dmEFD.registroMarcado("F500")) {
			return;
		}

		// Entries are grouped by CST, rate, model, CFOP and trimmed account. Because the rate is
		// part of the key, the aliqPis passed in always matches the stored rate.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s", cstPis, cstCofins, aliqPis, aliqCofins, codModDoc, cFOP, StringUtils.trim(codCta));
		queMRegF500Bean regF500 = dmEFD.queMRegF500.get(key);
		if (regF500 != null) {
			regF500.setVlRecCaixa(regF500.getVlRecCaixa().add(receita));
			regF500.setVlDescPis(regF500.getVlDescPis().add(descPis));
			regF500.setVlBcPis(regF500.getVlBcPis().add(basePis));						
			// Recomputes from the accumulated base. For example, 1000.00 × 1.65 / 100 = 16.50.
			regF500.setVlPis(BigDecimalUtil.getRounded(regF500.getVlBcPis().multiply(aliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));
			regF500.setVlDescCofins(regF500.getVlDescCofins().add(descCofins));
			regF500.setVlBcCofins(regF500.getVlBcCofins().add(baseCofins));
			regF500.setVlCofins(BigDecimalUtil.getRounded(regF500.getVlBcCofins().multiply(aliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));						
		} else {
			regF500 = new queMRegF500Bean();
			regF500.setReg("F500");
			regF500.setVlRecCaixa(receita);
			regF500.setCstPis(cstPis);
			regF500.setVlDescPis(descPis);
			regF500.setVlBcPis(basePis);
			regF500.setAliqPis(aliqPis);
			regF500.setVlPis(BigDecimalUtil.getRounded(regF500.getVlBcPis().multiply(aliqPis).divide(BigDecimalUtil.CEM_VALUE), 2));
			regF500.setCstCofins(cstCofins);
			regF500.setVlDescCofins(descCofins);
			regF500.setVlBcCofins(baseCofins);
			regF500.setAliqCofins(aliqCofins);
			regF500.setVlCofins(BigDecimalUtil.getRounded(regF500.getVlBcCofins().multiply(aliqCofins).divide(BigDecimalUtil.CEM_VALUE), 2));
			regF500.setCodMod(codModDoc);
			regF500.setcFOP(cFOP);
			regF500.setCodCta(codCta);
			String strMensagem = String.format("NUFIN: %s. ORIGEM: %s. CODPARC: %s. NUNOTA: %s. NUMNOTA: %s.", nuFin, origem, chave, nuNota, numNota);
			guardarContaContabil(codCta, "F500", strMensagem);
			regF500.setInfoCompl(infoCompl);
			regF500.setChave(chave);								
			dmEFD.queMRegF500.put(key, regF500);
		}		
	}
	
	/**
	 * Clears strLinha and writes the F001 opening line: '0' when any F register was counted, '1'
	 * otherwise. The counters must be filled before this is called.
	 */
	private boolean ExisteDadosBlocoF(StringBuilder strLinha) {
		int qtde = qtdRegF100 + qtdRegF120 + qtdRegF130 + qtdRegF200 + qtdRegF500 + qtdRegF510 + qtdRegF525 + qtdRegF550 + qtdRegF560 + qtdRegF600;
		char ind_dad = (qtde > 0 ? '0' : '1');
		strLinha.setLength(0);
		strLinha.append("|F001|" + ind_dad + '|');
		return (qtde > 0);
	}
	
	private boolean ExisteDadosBlocoD(StringBuilder strLinha) {
		int qtde = qtdRegD100 + qtdRegD200 + qtdRegD500 + qtdRegD600;
		char ind_dad = (qtde > 0 ? '0' : '1');
		strLinha.setLength(0);
		strLinha.append("|D001|" + ind_dad + '|');
		return (qtde > 0);
	}
	
	/**
	 * Unlike D001 and F001, C001 uses '2' for data present. Which counters are summed depends on
	 * indescrit in the current 0000 row. Any value other than 1 or 2 yields the '1' indicator.
	 */
	private boolean ExisteDadosBlocoC(StringBuilder strLinha) throws Exception {
		int qtde = 0;
		int indescrit = rs_queReg0000.getInt("indescrit");
		if (indescrit == 1) {
			qtde = qtdRegC010 + qtdRegC180 + qtdRegC190 + qtdRegC380 + qtdRegC490 + qtdRegC500;
		} else if (indescrit == 2) {
			qtde = qtdRegC010 + qtdRegC100 + qtdRegC400;
		}
		
		char ind_dad = (qtde > 0 ? '2' : '1');
		strLinha.setLength(0);
		strLinha.append("|C001|" + ind_dad + '|');
		return (qtde > 0);
	}
	
	private void geraRegistro0000(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("0000")) {
			return;
		}
		// Uses RAZAOSOCIAL when the full name is null or blank.
		final String razaoSocial = (org.apache.commons.lang.StringUtils.isBlank(rs_queReg0000.getString("RAZAOSOCIALCOMPLETA"))) ? 
				rs_queReg0000.getString("RAZAOSOCIAL") : rs_queReg0000.getString("RAZAOSOCIALCOMPLETA");
		String linha = "|0000|";
		linha += StringUtils.stringZero(Integer.valueOf(params.getVersao()), 3);
		// The extra '|' after the finalidade leaves one empty field before the previous receipt
		// number.
		linha += "|" + StringUtils.stringZero(params.getFinalidade(), 1) + '|';
		linha += "|" + params.getReciboAnterior();
		linha += "|" + DATE_FORMAT.format(params.getDtInicial());
		linha += "|" + DATE_FORMAT.format(params.getDtFinal());
		linha += "|" + razaoSocial;

		// A null CGC is treated as empty before it is left-padded with zeros to 14 characters.
		linha += "|" + StringUtils.padl(org.apache.commons.lang.StringUtils.trimToEmpty(rs_queReg0000.getString("CGC")), 14, '0');
		linha += "|" + rs_queReg0000.getString("UF");
		linha += "|" + StringUtils.stringZero(rs_queReg0000.getInt("CODMUNFIS"), 7);
		// A CODSUFRAMA that is empty or only whitespace is written as an empty field. Otherwise it
		// is right-padded to 9 characters.
		linha += "|" + ((org.apache.commons.lang.StringUtils.isWhitespace(rs_queReg0000.getString("CODSUFRAMA"))) ? "" : StringUtils.padr(rs_queReg0000.getString("CODSUFRAMA"), 9));
		linha += "|" + rs_queReg0000.getString("NATPESSOAJURIDICA");
		linha += "|" + rs_queReg0000.getString("TIPOATIVIDADEPISCOFINS") + '|';
		
		InsereLinhaBloco0(linha);
		// Assigned rather than incremented, since the file holds exactly one 0000 line.
		qtdReg0000 = 1;
		dmEFD.gravaRegistro9900("0000", qtdReg0000);	
		dmEFD.guardarEstabelecimento(params.getCodEmpresa());
	}	

	private void geraRegistro0035(BigDecimal codEmp) throws Exception {
		if (!dmEFD.registroMarcado("0035")) {
			return;
		}
		// Only these three NATPESSOAJURIDICA codes produce 0035 lines.
		if ("03".equals(rs_queReg0000.getString("NATPESSOAJURIDICA")) || 
			"04".equals(rs_queReg0000.getString("NATPESSOAJURIDICA")) || 
			"05".equals(rs_queReg0000.getString("NATPESSOAJURIDICA"))) {		
			ResultSet reg0035 = dmEFD.abreReg0035(codEmp);
			while (reg0035.next()) {
				// Periods are removed from the name, and the line ends with an empty field.
				String strLinha = "|0035|"+StringUtils.padl(reg0035.getString("CNPJ").trim(), 14, '0')+"|"+reg0035.getString("NOME").trim().replace(".", "")+"|"+"|";
				InsereLinhaBloco0(strLinha);
				// This counter is never reset in this method, so calling it twice on the same
				// instance adds to the earlier count.
				qtdReg0035++;  
			}
			// The 9900 total is written even when no rows were returned, but only for the three
			// nature codes above.
			dmEFD.gravaRegistro9900("0035", qtdReg0035);		
		}
	}

	// Referência ao DM

	/**
	 * Gera registro0100.
	 *
	 * @param codEmp the cod emp
	 * @throws Exception the exception
	 */
	private void geraRegistro0100(BigDecimal codEmp) throws Exception {
		// If the register is not marked, nothing is written and no 9900 count is recorded.
		if (!dmEFD.registroMarcado("0100")) {
			return;
		}

		// The counter is reset so that a second call does not add to the previous total.
		qtdReg0100 = 0;
		String strLinha;
		String strCGC;
		String strTelefone;
		String strFax;
		String strCPF;
		List<String> lisCPF = new ArrayList<String>();

		for (BigDecimal emp0140 : dmEFD.cliEmp0140) {

			BackgroundProcess.getInstance().isCanceledProcess();

			ResultSet reg0100 = dmEFD.abreReg0100(emp0140);
			reg0100.next();

			// Uses the accountant CPF, padded to 11. If that is blank and the company is a natural
			// person (F), it uses the company's own CGC_CPF. Otherwise the whole generation stops
			// with an exception.
			if (!reg0100.getString("CPFCONTADOR").equals(""))
				strCPF = StringUtils.padl(reg0100.getString("CPFCONTADOR").trim(), 11, '0');
			else if (reg0100.getString("TIPPESSOA").equals("F"))
				strCPF = StringUtils.padl(reg0100.getString("CGC_CPF"), 11, '0');
			else
				throw new Exception("CPF do contador deve ser informado.");

			// Only one 0100 line is written per distinct accountant CPF, even when several
			// companies in cliEmp0140 share it. The 9900 count is therefore the number of distinct
			// CPFs, not of companies.
			if (!lisCPF.contains(strCPF)) {
				lisCPF.add(strCPF);

				if (reg0100.getString("TIPPESSOA").equals("J"))
					strCGC = StringUtils.padl(reg0100.getString("CGC_CPF").trim(), 14, '0');
				else
					strCGC = "";

				strTelefone = prepararTelefone(StringUtils.padl(reg0100.getString("TELCONTADOR"), 13, '0'), 11);
				strFax = prepararTelefone(reg0100.getString("FAX"), 12);

				// TIPO and NOMEEND are joined and then trimmed, so a blank TIPO leaves no leading
				// space; for example, "" + ' ' + "Rua" becomes "Rua". Dots are removed from the
				// CRC.
				strLinha = "|0100|" + reg0100.getString("NOMECONTADOR") + "|" + strCPF + "|"
						+ reg0100.getString("CRCCONTADOR").trim().replace(".", "") + "|" + strCGC + "|"
						+ StringUtils.padl(reg0100.getString("CEP").trim(), 8, '0') + "|"
						+ (reg0100.getString("TIPO").trim() + ' ' + reg0100.getString("NOMEEND")).trim() + "|"
						+ reg0100.getString("NUMEND").trim() + "|" + reg0100.getString("COMPLEMENTO").trim() + "|"
						+ reg0100.getString("NOMEBAI").trim() + "|" + strTelefone + "|" + strFax + "|"
						+ reg0100.getString("EMAILCONTADOR").trim() + "|"
						+ StringUtils.padl(reg0100.getInt("CODMUNFIS"), 7, '0') + '|';

				InsereLinhaBloco0(strLinha);

				qtdReg0100++;
			}
		}
		dmEFD.gravaRegistro9900("0100", qtdReg0100);
	}

	/**
	 * Gera registro0110.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistro0110(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("0110")) {
			return;
		}

		String strLinha;

		ResultSet reg0110 = dmEFD.abreReg0110(params.getCodEmpresa(), params.getDtInicial());
		try {
			reg0110.next();

			strLinha = "|0110|" + reg0110.getString("CODINCTRIB") + "|" + reg0110.getString("INDAPROPCRED") + "|"
					+ reg0110.getString("CODTIPOCONT") + '|';

			// From version 2 on, one extra field is always added. It holds INDREGCUM only when
			// CODINCTRIB is 2 and the column is not null. Otherwise it stays empty, so the column
			// count does not change.
			if (params.getVersao() >= 2) {
				if (reg0110.getInt("CODINCTRIB") == IncidenciaTributaria.INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO && reg0110.getObject("INDREGCUM") != null) {
					strLinha += reg0110.getString("INDREGCUM") + '|';
				} else {
					strLinha += '|';
				}
			}

			InsereLinhaBloco0(strLinha);
			// This is set to 1, not incremented, because only one 0110 line is written per run.
			qtdReg0110 = 1;
			dmEFD.gravaRegistro9900("0110", qtdReg0110);

			// Gerar o reg 0111
			if (dmEFD.registroMarcado("0111") && isInGroup(reg0110.getInt("CODINCTRIB"), IncidenciaTributaria.INCIDENCIA_EXCLUSIVA_REGIME_NAO_CUMULATIVO, IncidenciaTributaria.INCIDENCIA_REGIME_CUMULATIVO_E_NAO_CUMULATIVO)
					&& reg0110.getInt("INDAPROPCRED") == 2) {
				// 0111 is produced only when isInGroup accepts CODINCTRIB with bounds 1 and 3 and
				// INDAPROPCRED is 2.
				qtdReg0111 += geraRegistro0111(params);
			}
		} finally {
			PersistenceHelper.closeResultSet(reg0110);
		}
	}

	/**
	 * Gera registro0111.
	 *
	 * @param params the params
	 * @return the int
	 * @throws Exception the exception
	 */
	private int geraRegistro0111(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("0111")) {
			return 0;
		}

		BigDecimal recBruNcumTribMi;
		BigDecimal recBruNcumNtbMi;
		BigDecimal recBruNcumExp;
		BigDecimal recBruCum;

		recBruNcumTribMi = BigDecimal.ZERO;
		recBruNcumNtbMi = BigDecimal.ZERO;
		recBruNcumExp = BigDecimal.ZERO;
		recBruCum = BigDecimal.ZERO;

		ResultSet reg0111 = dmEFD.abreReg0111(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal(),
				params.getNuNota());
		try {
			reg0111.next();

			// Acumula esses dados para todas as filiais da regra de unificação
			recBruNcumTribMi = reg0111.getBigDecimal("REC_BRU_NCUM_TRIB_MI");
			recBruNcumNtbMi = reg0111.getBigDecimal("REC_BRU_NCUM_NT_MI");
			recBruNcumExp = reg0111.getBigDecimal("REC_BRU_NCUM_EXP");
			recBruCum = reg0111.getBigDecimal("REC_BRU_CUM");

			// Each result set is closed before the variable is reused, and the finally block
			// closes the last one opened.
			reg0111.close();

			// The result for the main company is added to the same amounts from every branch in
			// dadosFiliaisVO, so one 0111 line covers the whole unification.
			for (DynamicVO vo : dadosFiliaisVO) {
				BackgroundProcess.getInstance().isCanceledProcess();

				reg0111 = dmEFD.abreReg0111(vo.asBigDecimal("CODEMP"), params.getDtInicial(), params.getDtFinal(),
						params.getNuNota());
				reg0111.next();

				// Acumula esses dados para todas as filiais da regra de
				// unificação
				recBruNcumTribMi = recBruNcumTribMi.add(reg0111.getBigDecimal("REC_BRU_NCUM_TRIB_MI"));
				recBruNcumNtbMi = recBruNcumNtbMi.add(reg0111.getBigDecimal("REC_BRU_NCUM_NT_MI"));
				recBruNcumExp = recBruNcumExp.add(reg0111.getBigDecimal("REC_BRU_NCUM_EXP"));
				recBruCum = recBruCum.add(reg0111.getBigDecimal("REC_BRU_CUM"));

				reg0111.close();
			}

			// The last field is the sum of the four amounts. For example, 100 + 20 + 30 + 50 gives
			// 200.
			String strLinha = "|0111|" + this.formatFloat(recBruNcumTribMi) + '|' + this.formatFloat(recBruNcumNtbMi)
					+ '|' + this.formatFloat(recBruNcumExp) + '|' + this.formatFloat(recBruCum) + '|'
					+ this.formatFloat(recBruNcumTribMi.add(recBruNcumNtbMi).add(recBruNcumExp).add(recBruCum)) + '|';

			InsereLinhaBloco0(strLinha);

			dmEFD.gravaRegistro9900("0111", 1);
		} finally {
			reg0111.close();
		}

		return 1;

	}

	/**
	 * Gera registro0140.
	 *
	 * @param params the params
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0140(EfdPisConfinsBean params) throws Exception {
		int result = 0;

		// Gerar os dados do queMReg0140 pro SPED
		for (queMReg0140Bean bean : dmEFD.queMReg0140) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			// Each 0140 line is followed at once by its children, loaded for that company, in the
			// order 0145, 0150, 0190, 0200, 0400, 0450. Lines are appended in sequence, so
			// changing this order changes the file layout.
			insereLinhaTxt(bean, bean.getREG());

			BigDecimal codEmp = bean.getCHAVE();

			gravaRegistro0145(codEmp, params);
			gravaRegistro0150(codEmp);
			gravaRegistro0200(codEmp, params);
			gravaRegistro0190(codEmp);
			gravaRegistro0400(codEmp, params.getDtFinal());
			gravaRegistro0450(codEmp);

			if (!dmEFD.queMReg0145.isEmpty()) {
				qtdReg0145 += geraRegistro0145();
			}

			// This check uses cliParc0150Map, but the lines come from queMReg0150.
			if (!dmEFD.cliParc0150Map.isEmpty()) {
				qtdReg0150 += geraRegistro0150();
			}

			if (!dmEFD.queMReg0190.isEmpty()) {
				qtdReg0190 += geraRegistroComum("0190", dmEFD.queMReg0190);
			}

			if (!dmEFD.queMReg0200.isEmpty()) {
				qtdReg0200 += geraRegistro0200();
			}

			if (!dmEFD.queMReg0400.isEmpty()) {
				// 0400 lines are written in the natural order of their beans.
				Collections.sort(dmEFD.queMReg0400);
				qtdReg0400 += geraRegistroComum("0400", dmEFD.queMReg0400);
			}

			if (!dmEFD.queMReg0450.isEmpty()) {
				qtdReg0450 += geraRegistroComum("0450", dmEFD.queMReg0450);
			}

		}
		return result;
	}

	/**
	 * Gera registro0145.
	 *
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0145() throws Exception {
		// Every 0145 gets the same total, and its other-activities value is that total minus its
		// own activity. With a total of 1000 and an activity of 400, that value is 600. This must
		// run before the write loop so the lines carry these values.
		for (queMReg0145Bean reg0145 : dmEFD.queMReg0145) {
			reg0145.setVlRecTot(valorRecTot);
			reg0145.setVlRecDemaisAtiv(valorRecTot.subtract(reg0145.getVlRecAtiv()));
		}

		int result = 0;

		for (queMReg0145Bean reg0145 : dmEFD.queMReg0145) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(reg0145, reg0145.getReg());
			result++;
		}

		return result;
	}

	/**
	 * Gera registro0150.
	 *
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0150() throws Exception {
		int result = 0;

		for (queMReg0150Bean reg0150 : dmEFD.queMReg0150) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(reg0150, reg0150.getReg());
			result++;
		}

		return result;
	}

	/**
	 * Gera registro0200.
	 *
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistro0200() throws Exception {
		int result = 0;

		if (!dmEFD.registroMarcado("0200")) {
			return 0;
		}

		/* Gerar o queMReg0200 para o TXT */

		for (queMReg0200Bean reg0200 : dmEFD.queMReg0200) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(reg0200, reg0200.getReg());
			// The key links this 0200 to its 0205 and 0206 entries. A missing key gives null, and
			// the null guard then writes nothing and adds 0.
			BigDecimal key = reg0200.getChave();
			result++;

			// Gerar os registros filhos
			qtdReg0205 += geraRegistroComum("0205", dmEFD.queMReg0205.get(key));

			// Gerar os registros netos
			qtdReg0206 += geraRegistroComum("0206", dmEFD.queMReg0206.get(key));
		}

		return result;
	}

	/**
	 * Gera registro1001.
	 *
	 * @param codEmp the cod emp
	 * @throws Exception the exception
	 */
	private void geraRegistro1001(BigDecimal codEmp) throws Exception {
		if (!dmEFD.registroMarcado("1001")) {
			return;
		}

		String indDad = "1";

		List<?> cliProcessoEmp = dmEFD.cliProcesso1010PorEmp.get(codEmp);

		// Because && binds tighter than ||, the three 1010 checks form one group. Any marked
		// register with data (1010, 1300, 1700 or 1900) sets 0; otherwise the indicator stays 1.
		if (cliProcessoEmp != null && !cliProcessoEmp.isEmpty() && dmEFD.registroMarcado("1010")
				|| (!dmEFD.queMReg1300.isEmpty() && dmEFD.registroMarcado("1300"))
				|| (!dmEFD.queMReg1700.isEmpty() && dmEFD.registroMarcado("1700"))
				|| (!dmEFD.queMReg1900.isEmpty() && dmEFD.registroMarcado("1900"))) {
			indDad = "0";
		}

		dmEFD.InsereLinhaEFD("|1001|" + indDad + '|');
		qtdReg1001 = 1;
	}

	/**
	 * Gera registro9001.
	 *
	 * @param codEmp the cod emp
	 * @throws Exception the exception
	 */
	private void geraRegistro9001(BigDecimal codEmp) throws Exception {
		if (!dmEFD.registroMarcado("9001")) {
			return;
		}

		char ind_dad;

		// The block counters must already be filled by the time this runs. Any positive total
		// writes 0, and all zero writes 1.
		if (qtdRegBloco0 + qtdRegBlocoA + qtdRegBlocoC > 0) {
			ind_dad = '0';
		} else {
			ind_dad = '1';
		}

		dmEFD.InsereLinhaEFD("|9001|" + ind_dad + '|');
		qtdReg9001 = 1;
		dmEFD.gravaRegistro9900("9001", qtdReg9001);
	}

	/**
	 * Gera registro9900.
	 *
	 * @param codEmp the cod emp
	 * @return the int
	 * @throws Exception the exception
	 */
	private int geraRegistro9900(BigDecimal codEmp) throws Exception {
		int result = 0;

		for (queMReg9900Bean reg : dmEFD.queMReg9900) {
			BackgroundProcess.getInstance().isCanceledProcess();

			// 9900 entries with a zero count produce no line.
			if (reg.getQtdRegBlc() != 0) {
				insereLinhaTxt(reg, reg.getRegistro());
				result++;
			}
		}

		return result;
	}

	/**
	 * Gera registro A001.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistroA001(EfdPisConfinsBean params) throws Exception {
		ResultSet rs_queRegA100;
		char indDad;

		indDad = '1';

		// The indicator is 0 if the main company or any branch has an A100 row. It is checked only
		// when A100 is marked; otherwise it stays 1.
		if (dmEFD.registroMarcado("A100")) {
			rs_queRegA100 = dmEFD.AbreRegA100(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal(),
					params.getNuNota());
			try {
				if (rs_queRegA100.next()) {
					indDad = '0';
				} else {
					for (DynamicVO vo : dadosFiliaisVO) {
						BackgroundProcess.getInstance().isCanceledProcess();

						// The previous result set is closed before the variable is pointed at the
						// next branch's query.
						dmEFD.CloseRegA100(rs_queRegA100);

						rs_queRegA100 = dmEFD.AbreRegA100(vo.asBigDecimal("CODEMP"), params.getDtInicial(),
								params.getDtFinal(), params.getNuNota());

						try {
							if (rs_queRegA100.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();

								indDad = '0';
								break;
							}
						} finally {
							dmEFD.CloseRegA100(rs_queRegA100);
						}
					}
				}
			} finally {
				dmEFD.CloseRegA100(rs_queRegA100);
			}

		}
		dmEFD.InsereLinhaEFD("|A001|" + indDad + '|');
		qtdRegA001 = 1;
		dmEFD.gravaRegistro9900("A001", qtdRegA001);
	}

	/**
	 * Gera registro a010.
	 *
	 * @param codEmp the cod emp
	 * @param params the params
	 * @throws Exception the exception
	 */
	private void geraRegistroA010(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		ResultSet rs_queReg0140;

		rs_queReg0140 = dmEFD.AbreReg0140(fEstabelecimento);

		try {
			// gravaRegistroA100 fills queMRegA100 and returns how many were loaded. When it
			// returns zero, neither A010 nor any A100 lines are written for this establishment.
			qtdRegA100Filial = gravaRegistroA100(fEstabelecimento, params.getDtInicial(), params.getDtFinal(),
					params.getNuNota(), params);
			if (qtdRegA100Filial != 0) {
				// A010 is written only for the unifying company and only when its 0140 row exists.
				if (fEstabelecimento.compareTo(fEmpresaUnificada) == 0 && rs_queReg0140.next()) {
					dmEFD.InsereLinhaEFD(String.format("|A010|%s|",
							StringFormatterUtility.addZeroLeftString(rs_queReg0140.getString("CGC"), 14)));
					qtdRegA010++;
					dmEFD.guardarEstabelecimento(fEmpresaUnificada);
				}
				qtdRegA100Filial = geraRegistroA100(fEstabelecimento);
				qtdRegA100 += qtdRegA100Filial;
			}
		} finally {
			dmEFD.CloseReg0140(rs_queReg0140);
		}
	}

	/**
	 * Gera registro a010.
	 *
	 * @param params the params
	 * @throws Exception the exception
	 */
	private void geraRegistroA010(EfdPisConfinsBean params) throws Exception {
		geraRegistroA010(params.getCodEmpresa(), params);
	}

	/**
	 * Gera registro a100.
	 *
	 * @param codEmp the cod emp
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroA100(BigDecimal codEmp) throws Exception {
		int result = 0;

		for (queMRegA100Bean bean : dmEFD.queMRegA100) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());

			BigDecimal chave = bean.getChave();
			result++;

			// Registros filhos
			qtdRegA110 += geraRegistroComum("A110", dmEFD.queMRegA110.get(chave));
			qtdRegA111 += geraRegistroComum("A111", dmEFD.queMRegA111.get(chave));
			qtdRegA120 += geraRegistroComum("A120", dmEFD.queMRegA120.get(chave));
			qtdRegA170 += geraRegistroComum("A170", dmEFD.queMRegA170.get(chave));
		}

		// The A100 structures are cleared after writing so the next establishment does not write
		// them again.
		dmEFD.queMRegA100.clear();
		dmEFD.queMRegA110.clear();
		dmEFD.queMRegA111.clear();
		dmEFD.queMRegA120.clear();
		dmEFD.queMRegA170.clear();

		return result;
	}

	/**
	 * Metodo comum para a geração de registros do SPED.
	 *
	 * @param reg the reg
	 * @param set the set
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, Collection<?> set) throws Exception {
		int result = 0;

		if (set == null) {
			return result;
		}

		for (Object obj : set) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			insereLinhaTxt(obj, reg);
		}

		return result;
	}

	/**
	 * Metodo comum para a geração de registros do SPED.
	 *
	 * @param reg the reg
	 * @param obj the obj
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, Object obj) throws Exception {
		// Collections.singletonList returns a List, so this call goes to the List overload and
		// counts exactly one line. A null obj still yields one line, since only a null collection
		// is skipped.
		return geraRegistroComum(reg, Collections.singletonList(obj));
	}

	/**
	 * Metodo comum para a geracao de registros filhos no SPED.
	 *
	 * @param reg the reg
	 * @param list the list
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, List<?> list) throws Exception {
		int result = 0;

		if (list == null) {
			return result;
		}

		for (Object obj : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			insereLinhaTxt(obj, reg);
		}

		return result;
	}

	/**
	 * Metodo comum para a geracao de registros filhos no SPED.
	 *
	 * @param reg the reg
	 * @param map the map
	 * @return the int
	 * @throws Exception
	 *             the exception
	 */
	private int geraRegistroComum(String reg, Map<?, ?> map) throws Exception {
		int result = 0;

		if (map == null) {
			return result;
		}

		// Only the map values are written, in the map's iteration order; the keys are ignored.
		for (Map.Entry<?, ?> obj : map.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			result++;

			insereLinhaTxt(obj.getValue(), reg);
		}

		return result;
	}

	/**
	 * Gera registroC001.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistroC001(EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("C001")) {
			return;
		}

		String ind_dad;
		String strLinha;

		// C001 is always written as 0 whenever it is marked.
		ind_dad = "0";

		strLinha = "|C001|" + ind_dad + '|';

		dmEFD.InsereLinhaEFD(strLinha);
		qtdRegC001 = 1;
		dmEFD.gravaRegistro9900("C001", qtdRegC001);
	}

	/**
	 * Gera registro c010.
	 *
	 * @param params the params
	 * @throws Exception
	 *             the exception
	 */
	private void geraRegistroC010(EfdPisConfinsBean params) throws Exception {
		geraRegistroC010(params.getCodEmpresa(), params);
	}

	/**
	 * Writes one establishment's C010 block. Nothing is written when every register and cursor is
	 * empty. Cursors are closed in the finally block.
	 */
	private void geraRegistroC010(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		int qtdRegC180Filial = 0;
		int qtdRegC190Filial = 0;
		int qtdRegC380Filial = 0;
		int qtdRegC400Filial = 0;
		int qtdRegC490Filial = 0;
		int qtdRegC500Filial = 0;
		int qtdRegC800Filial = 0;
		int qtdRegC860Filial = 0;		
		
		// INDESCRIT 1 takes the C180/C190/C490 path, and any other value takes the C400 path.
		// Lines 126 and 138 repeat the same split and must stay consistent with this one.
		if(this.rs_queReg0000.getInt("INDESCRIT") == 1) {
			// The gravaRegistro* counts here only decide whether the establishment is empty. They
			// are overwritten further down by the geraRegistro* results.
			qtdRegC180Filial = gravaRegistroC180(codEstabelecimento, params);
			qtdRegC190Filial = this.gravaRegistroC190(codEstabelecimento, params);
			qtdRegC490Filial = this.gravaRegistroC490(codEstabelecimento, params);
		} else {
			qtdRegC400Filial = this.gravaRegistroC400(codEstabelecimento, params);
		}
		qtdRegC380Filial = this.gravaRegistroC380(codEstabelecimento, params);
		qtdRegC500Filial = this.gravaRegistroC500(codEstabelecimento, params);
		qtdRegC800Filial = this.gravaRegistroC800(codEstabelecimento, params);
		qtdRegC860Filial = this.gravaRegistroC860(codEstabelecimento, params);

		ResultSetDecorator regC100Rs = null;
		ResultSet regEcfRs = null;
		ResultSet reg0140Rs = null;
		ResultSet regC395Rs = null;

		try {

			regC100Rs = this.dmEFD.AbreRegC100(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota(), rs_queReg0000.getInt("INDESCRIT"));
			regEcfRs = this.dmEFD.abreECF(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
			
			if (dmEFD.registroMarcado("C395") ) {		
				regC395Rs = this.dmEFD.abreRegC395(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
			}
			
			// Nothing to write for this establishment: skip the C010 block
			if (qtdRegC180Filial + qtdRegC190Filial + qtdRegC380Filial + qtdRegC490Filial + qtdRegC500Filial + qtdRegC800Filial + qtdRegC860Filial == 0) {
				// The block is kept only when at least one of the C100, ECF or C395 cursors
				// returns a row. Because of short-circuiting, later cursors are probed only when
				// earlier ones are empty, and a null C395 cursor counts as empty.
				if ((regC100Rs.next()) || (regEcfRs.next()) ||  (regC395Rs != null && regC395Rs.next()) ) {									
				} else {
					return;
				}
			}	
			
			int indEscrit = this.rs_queReg0000.getInt("INDESCRIT");
			// C010 is written only when the establishment being processed is the unified company.
			// The establishment is stored before 0140 is opened.
			if (this.fEstabelecimento.compareTo(this.fEmpresaUnificada) == 0) {
				this.dmEFD.guardarEstabelecimento(this.fEmpresaUnificada);
				reg0140Rs = this.dmEFD.AbreReg0140(this.fEstabelecimento);
				reg0140Rs.next();	
				
				// The CGC is trimmed and left-padded with zeros to 14 characters, so "12345678000"
				// becomes "00012345678000". A null CGC becomes 14 zeros.
				this.dmEFD.InsereLinhaEFD("|C010|" + StringUtils.padl(org.apache.commons.lang.StringUtils.trimToEmpty(reg0140Rs.getString("CGC")), 14, '0') + '|' + indEscrit + '|');
				this.qtdRegC010++;
			}
			
			// C100 is written after the C010 line and before any geraRegistro* call, so those
			// children follow it in the file.
			this.gravaRegistroC100(regC100Rs, codEstabelecimento, params);
			
			if (indEscrit == 1) {
				qtdRegC180Filial = geraRegistroC180();									
				this.qtdRegC180 += qtdRegC180Filial;
				qtdRegC190Filial = geraRegistroC190();									
				this.qtdRegC190 += qtdRegC190Filial;				
			}
			
			qtdRegC380Filial = geraRegistroC380();									
			this.qtdRegC380 += qtdRegC380Filial;	
			
			this.qtdRegC395 += gravaRegistroC395_C396(regC395Rs, codEstabelecimento, params);
			
			if (indEscrit == 1) {
				qtdRegC490Filial = geraRegistroC490();									
				this.qtdRegC490 += qtdRegC490Filial;
			} else {
				qtdRegC400Filial =  geraRegistroC400();									
				this.qtdRegC400 += qtdRegC400Filial;					
			}
			
			qtdRegC500Filial = geraRegistroC500();									
			this.qtdRegC500 += qtdRegC500Filial;
			
			qtdRegC800Filial = geraRegistroC800();									
			this.qtdRegC800 += qtdRegC800Filial;
			
			qtdRegC860Filial = geraRegistroC860();									
			this.qtdRegC860 += qtdRegC860Filial;
		} finally {
			this.dmEFD.CloseRegC100(regC100Rs);
			this.dmEFD.closeECF(regEcfRs);
			this.dmEFD.CloseReg0140(reg0140Rs);
			if(regC395Rs!=null) {
				regC395Rs.close();
			}						
		}
	}		

	/**
	 * Writes one C395 line per note and then its C396 items. It returns the number of C395 lines,
	 * while C396 lines are added straight to qtdRegC396. It returns 0 when C395 is not marked.
	 */
	private int gravaRegistroC395_C396(ResultSet regC395Rs, BigDecimal codEmp, EfdPisConfinsBean params)
			throws Exception {		

		if (!this.dmEFD.registroMarcado("C395")) {
			return 0;
		}

		int result = 0;
		queMRegC395Bean regC395 = null; 
		queMRegC396Bean regC396 = null;

		ResultSet totItensRs = null;
		ResultSet regC396Rs = null;

		try {
			while (regC395Rs.next()) {

				// This flag is recomputed for every C395 note. The numbering query runs only when
				// getFUsaDescGrdCar is true.
				booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar()
						&& dmNumeracao.confirmouDescontoGrandeCarga(regC395Rs.getInt("NUNOTA"));

				regC395 = new queMRegC395Bean();
				regC395.setReg("C395");
				regC395.setCodPart(dmTSI.getCodPart("E", "P", "0", "00", regC395Rs.getBigDecimal("CODPARC")));

				// With an empty participant code no partner is stored, since new BigDecimal("")
				// would throw NumberFormatException.
				if (!"".equals(regC395.getCodPart())) {
					this.dmEFD.guardarParceiro(new BigDecimal(regC395.getCodPart()), this.fEmpresaUnificada);
				}

				regC395.setCodMod(this.dmTSI.getCodModDocGov(regC395Rs.getBigDecimal("CODMODDOC")));
				regC395.setSer(regC395Rs.getString("SERIENOTA"));
				regC395.setSub("");
				regC395.setNumDoc(regC395Rs.getLong("NUMNOTA"));
				// Dates are written as 8 digits with no separators, in ddMMyyyy order.
				regC395.setDtDoc(DATE_FORMAT.format(regC395Rs.getTimestamp("DTDOC")));
				regC395.setVlDoc(regC395Rs.getBigDecimal("VLRNOTA"));
				
				insereLinhaTxt(regC395, regC395.getReg());
				
				this.dmEFD.setParamsQueTotItens(regC395Rs.getBigDecimal("NUNOTA"), regC395.getCodMod(),
						regC395.getSer(), regC395Rs.getString("TIPOIMPKIT"));
				totItensRs = this.dmEFD.abreQueTotItens();

				result++;

				this.dmEFD.queRegC396.setNamedParameter("NUNOTA", regC395Rs.getBigDecimal("NUNOTA"));
				this.dmEFD.queRegC396.setNamedParameter("CODEMP", fEstabelecimento);
				// When isTirarIss is set the item query receives USOPROD "S", otherwise "*".
				if (params.isTirarIss()) {
					this.dmEFD.queRegC396.setNamedParameter("USOPROD", "S");
				} else {
					this.dmEFD.queRegC396.setNamedParameter("USOPROD", "*");
				}
				this.dmEFD.queRegC396.setNamedParameter("TIPCTACTBEFD", this.empSendoGerada.asString("TIPCTACTBEFD"));
				this.dmEFD.queRegC396.setNamedParameter("CODTIPOPER", regC395Rs.getBigDecimal("CODTIPOPER"));
				this.dmEFD.queRegC396.setNamedParameter("DHTIPOPER", regC395Rs.getTimestamp("DHTIPOPER"));
				regC396Rs = this.dmEFD.queRegC396.executeQuery();

				if (regC396Rs.next()) {
					// Created once per note and passed to every item of that note, so any change
					// prepararVariaveis makes to it carries over to the following items.
					MutableDouble vlrResiduoDesc = new MutableDouble(calcularResiduoDesconto(regC396Rs, regC395Rs.getBigDecimal("VLRDESCTOT")));

					MutableDouble vlrTot = new MutableDouble();
					MutableDouble vlrDesc = new MutableDouble();
					MutableDouble vlrDescTot = new MutableDouble();
					MutableDouble baseIcms = new MutableDouble();
					MutableDouble aliqIcms = new MutableDouble();
					MutableDouble vlrRepRed = new MutableDouble();

					StringBuilder strCSTPis = new StringBuilder();
					MutableDouble dobValorPis = new MutableDouble(0.0D);
					MutableDouble dobBasePis = new MutableDouble(0.0D);
					MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
					MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

					StringBuilder strCSTCofins = new StringBuilder();
					MutableDouble dobValorCofins = new MutableDouble(0.0D);
					MutableDouble dobBaseCofins = new MutableDouble(0.0D);
					MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
					MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);
					
					// The first next() only tests whether the note has items. Rewinding lets the
					// loop below start from the first item, so regC396Rs must be scrollable.
					regC396Rs.beforeFirst();
					while (regC396Rs.next()) {

						prepararVariaveis(regC395Rs, regC396Rs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed);
						
						regC396 = new queMRegC396Bean();
						regC396.setReg("C396");	
						regC396.setCodItem(
								this.dmEFD.getCodigoProduto(regC396Rs.getString("PRODUTONFE"), regC396Rs.getBigDecimal("CODPROD"), codEmp));
						
						this.dmEFD.guardarProduto(regC396Rs.getBigDecimal("CODPROD"), regC396.getCodItem(),this.fEmpresaUnificada);
						
						// Summed as doubles and only then limited to 2 decimal places.
						regC396.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
						// The written discount is the sum of the item discount, the share of the
						// total discount and vlrRepRed.
						regC396.setVlDesc(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue() ), 2));

						// NATBCCRED comes from the note row, so every item of a note gets the same
						// value.
						regC396.setNatBcCred(regC395Rs.getString("NATBCCRED"));
						//PIS
						this.dmEFD.getValoresPisCofins(regC395Rs.getBigDecimal("NUNOTA"),
								regC396Rs.getBigDecimal("SEQUENCIA"), "*", "*", strCSTPis, dobValorPis, dobBasePis,
								dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins,
								dobAliquotaPCofins, dobAliquotaVCofins, "AND CST IN (50,51,52,53,54,55,56,60,61,62,63,64,65,66,67)",BigDecimal.ZERO);
						regC396.setCstPis(strCSTPis.toString());
						regC396.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
						// CST "3" takes the dobAliquotaVPis rate. Every other CST, including an
						// empty one, takes dobAliquotaPPis.
						if ( (!"".equals(regC396.getCstPis())) && ("3".equals(regC396.getCstPis())) ) {
							regC396.setAliqPis(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()));
						} else {
							regC396.setAliqPis(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()));
						}
						regC396.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));

						//COFINS
						regC396.setCstCofins(strCSTCofins.toString());
						regC396.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
						// Same rule as for PIS: CST "3" takes dobAliquotaVCofins, any other CST
						// takes dobAliquotaPCofins.
						if ( (!"".equals(regC396.getCstCofins())) && ("3".equals(regC396.getCstCofins())) ) {
							regC396.setAliqCofins(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()));
						} else {
							regC396.setAliqCofins(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()));
						}
						regC396.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));

						regC396.setCodCTA(StringUtils.trim(regC396Rs.getString("CTACTB")));
						
						String mensagemErroCtaCtb = String.format("NUNOTA: %s. SEQUENCIA: %s. COD_ITEM: %s. ORIGEM: %s.", 
								regC395Rs.getString("NUNOTA"), regC396Rs.getString("SEQUENCIA"), regC396.getCodItem(), "E");
						// The message identifies note, item and origin "E", so a problem with the
						// account can be traced back to this line.
						guardarContaContabil(regC396Rs.getString("CTACTB"), "C396", mensagemErroCtaCtb);

						insereLinhaTxt(regC396, regC396.getReg());						
					
						this.qtdRegC396++;
					}
				}
			}
		} finally {

			if (totItensRs != null) {
				totItensRs.close();
			}

			if (regC396Rs != null) {
				regC396Rs.close();
			}
		}
		return result;
	}
	 
	private int geraRegistroC180() throws Exception {
		if (!this.dmEFD.registroMarcado("C180")) {
			return 0;
		}

		int result = 0;
		for (queMRegC180Bean bean : this.dmEFD.queMRegC180.values()) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());

			String chave = bean.getChave();
			result++;
			this.qtdRegC181 += geraRegistroComum("C181", this.dmEFD.queMRegC181.get(chave));
			this.qtdRegC185 += geraRegistroComum("C185", this.dmEFD.queMRegC185.get(chave));
			this.qtdRegC188 += geraRegistroComum("C188", this.dmEFD.queMRegC188.get(chave));
		}

		// Clearing after writing makes the next establishment start from empty collections. The
		// Locate maps are cleared together with their registers.
		this.dmEFD.queMRegC180.clear();
		this.dmEFD.queMRegC181.clear();
		this.dmEFD.queMRegC181Locate.clear();
		this.dmEFD.queMRegC185.clear();
		this.dmEFD.queMRegC185Locate.clear();
		this.dmEFD.queMRegC188.clear();
		return result;
	}

	private int geraRegistroC190() throws Exception {
		if (!this.dmEFD.registroMarcado("C190")) {
			return 0;
		}

		int result = 0;
		for (queMRegC190Bean bean : this.dmEFD.queMRegC190) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());
			String chave = bean.getChave();

			result++;
			this.qtdRegC191 += geraRegistroComum("C191", this.dmEFD.queMRegC191.get(chave));
			this.qtdRegC195 += geraRegistroComum("C195", this.dmEFD.queMRegC195.get(chave));
			this.qtdRegC198 += geraRegistroComum("C198", this.dmEFD.queMRegC198.get(chave));
			this.qtdRegC199 += geraRegistroComum("C199", this.dmEFD.queMRegC199.get(chave));
		}
		// Cleared after writing so that one establishment's records are not written again for the
		// next.
		this.dmEFD.queMRegC190.clear();
		this.dmEFD.queMRegC191.clear();
		this.dmEFD.queMRegC195.clear();
		this.dmEFD.queMRegC198.clear();
		this.dmEFD.queMRegC199.clear();
		return result;
	}	
	 
	private int geraRegistroC380() throws Exception {
		int result = 0;

		if (!this.dmEFD.registroMarcado("C380")) {
			return 0;
		}

		for (queMRegC380Bean bean : this.dmEFD.queMRegC380) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getReg());
			result++;
			this.qtdRegC381 += geraRegistroComum("C381", this.dmEFD.queMRegC381);
			this.qtdRegC385 += geraRegistroComum("C385", this.dmEFD.queMRegC385);
		}

		this.dmEFD.queMRegC380.clear();
		this.dmEFD.queMRegC381.clear();
		this.dmEFD.queMRegC385.clear();

		return result;
	}
	
	private int geraRegistroC400() throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C400")) {
			return result;
		}

		for (queMRegC400Bean regC400 : this.dmEFD.queMRegC400) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(regC400, regC400.getReg());
			result++;
			this.qtdRegC405 += geraRegistroC405(regC400);
		}

		// The C405 and C48x maps are cleared here, once per establishment, not per C400. Every
		// C400 machine reads from the same maps.
		this.dmEFD.queMRegC400.clear();
		this.dmEFD.cliRegC405.clear();
		this.dmEFD.cliRegC481.clear();
		this.dmEFD.cliRegC481Locate.clear();
		this.dmEFD.cliRegC485.clear();
		this.dmEFD.cliRegC485Locate.clear();
		this.dmEFD.cliRegC489.clear();
		return result;
	}

	private int geraRegistroC405(queMRegC400Bean regC400) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C405")) {
			return result;
		}
		// C405 lists are keyed by machine code, and C489 by String.valueOf(codmaq). C481 and C485
		// use makeKeyRegC48.
		List<CliRegC405Bean> RegC405List = this.dmEFD.cliRegC405.get(regC400.getCodMaq());
		if (RegC405List == null) {
			return result;
		}
		// Sorts the list held inside cliRegC405 in place, using the bean's natural order.
		Collections.sort(RegC405List);
		for (CliRegC405Bean cliRegC405Bean : RegC405List) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(cliRegC405Bean, cliRegC405Bean.getReg());
			result++;
			// C481 and C485 are keyed by machine and day, while C489 is keyed by machine only. The
			// same C489 list is therefore written under every C405 of that machine.
			this.qtdRegC481 += geraRegistroC481(cliRegC405Bean.getCodMaq(), cliRegC405Bean.getDtDoc());
			this.qtdRegC485 += geraRegistroC485(cliRegC405Bean.getCodMaq(), cliRegC405Bean.getDtDoc());
			this.qtdRegC489 += geraRegistroC489(cliRegC405Bean.getCodMaq());
		}
		return result;
	}

	private int geraRegistroC489(long codmaq) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C489")) {
			return result;
		}
		List<CliRegC489Bean> list = this.dmEFD.cliRegC489.get(String.valueOf(codmaq));
		if (list == null) {
			return result;
		}
		for (CliRegC489Bean bean : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}

	private int geraRegistroC485(long codmaq, String dtDoc) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C485")) {
			return result;
		}
		List<CliRegC485Bean> list = this.dmEFD.cliRegC485.get(makeKeyRegC48(codmaq, dtDoc));
		if (list == null) {
			return result;
		}
		Collections.sort(list);
		for (CliRegC485Bean bean : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}

	/**
	 * Joins the machine code and the date text with a dash: codmaq 7 gives "7-" followed by dtDoc.
	 * Producers of cliRegC481 and cliRegC485 must build their keys the same way.
	 */
	private String makeKeyRegC48(long codmaq, String dtDoc) {
		return codmaq + "-" + dtDoc;
	}

	private int geraRegistroC481(long codmaq, String dtDoc) throws Exception {
		int result = 0;
		if (!this.dmEFD.registroMarcado("C481")) {
			return result;
		}
		List<CliRegC481Bean> list = this.dmEFD.cliRegC481.get(makeKeyRegC48(codmaq, dtDoc));
		if (list == null) {
			return result;
		}
		Collections.sort(list);
		for (CliRegC481Bean bean : list) {
			BackgroundProcess.getInstance().isCanceledProcess();

			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}	

    /**
     * Returns the number of C490 lines written. Child counts accumulate in the qtdReg fields. An
     * unmarked register returns 0 and leaves the queues untouched.
     */
    private int geraRegistroC490() throws Exception {
        int result = 0;
        if (!dmEFD.registroMarcado("C490")) {
            return 0;
        }
        for (queMRegC490Bean bean : dmEFD.queMRegC490) {
            // Polls for cancellation once per record.
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(bean, bean.getReg());
            result++;
            String chave = bean.getChave();
            // Children are looked up by the parent's key and written right after their parent,
            // giving the order C490, C491, C495, C499 for each parent.
            qtdRegC491 += geraRegistroComum("C491", dmEFD.queMRegC491.get(chave));
            qtdRegC495 += geraRegistroComum("C495", dmEFD.queMRegC495.get(chave));
            qtdRegC499 += geraRegistroComum("C499", dmEFD.queMRegC499.get(chave));
        }
        // Queues are emptied after writing so the next establishment does not repeat these lines.
        dmEFD.queMRegC490.clear();
        dmEFD.queMRegC491.clear();
        dmEFD.queMRegC495.clear();
        dmEFD.queMRegC499.clear();

        return result;
    }

    private int geraRegistroC500() throws Exception {
        if (!dmEFD.registroMarcado("C500")) {
            return 0;
        }
        int result = 0;
        for (queMRegC500Bean regC500 : dmEFD.queMRegC500) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(regC500, regC500.getReg());
            result++;
            BigDecimal chave = regC500.getChave();
            qtdRegC501 += geraRegistroComum("C501", dmEFD.queMRegC501.get(chave));
            qtdRegC505 += geraRegistroComum("C505", dmEFD.queMRegC505.get(chave));
            qtdRegC509 += geraRegistroComum("C509", dmEFD.queMRegC509.get(chave));
        }
        // Child maps are emptied after writing so the next establishment starts without them.
        dmEFD.queMRegC501.clear();
        dmEFD.queMRegC505.clear();
        dmEFD.queMRegC509.clear();
        return result;
    }

    private void geraRegistroD001(BigDecimal codEmp) throws Exception {
        char indDad = '0';
        // Per the EFD layout, 0 marks a block with data and 1 a block without. D001 always uses 0.
        String strLinha = "|D001|" + indDad + "|";

        if (!dmEFD.registroMarcado("D001")) {
            return;
        }
        dmEFD.InsereLinhaEFD(strLinha);
        qtdRegD001 = 1;
        // Registers the D001 line in the 9900 totals with a count of 1.
        dmEFD.gravaRegistro9900("D001", qtdRegD001);
    }

    private void geraRegistroD010(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        int qtdRegD100Filial = gravaRegistroD100(codEmp, params);

        int qtdRegD200Filial = gravaRegistroD200(codEmp, params.getDtInicial(),
                params.getDtFinal(), params.getNuNota(),
                params.isTirarIss(), params);

        int qtdRegD500Filial = gravaRegistroD500(codEmp, params.getDtInicial(),
                params.getDtFinal(), params.getNuNota());

        int qtdRegD600Filial = gravaRegistroD600(codEmp, params.getDtInicial(),
                params.getDtFinal(), params.getNuNota());

        // D010 and its children are emitted only if at least one D100, D200, D500 or D600 record
        // exists for this establishment. The counts from the grava* calls serve only this test and
        // are then overwritten by the counts of lines actually written.
        if ((qtdRegD100Filial + qtdRegD200Filial + qtdRegD500Filial + qtdRegD600Filial) == 0) {
            return;
        }

        ResultSet rs_queReg0140 = dmEFD.AbreReg0140(codEmp);
        try {
            // The D010 line is written only when the establishment equals the unified company.
            // Otherwise the D children follow without a new D010. The result of next() is not
            // checked, so a 0140 row for codEmp is expected.
            if (fEstabelecimento.compareTo(fEmpresaUnificada) == 0) {
                dmEFD.guardarEstabelecimento(fEmpresaUnificada);
                rs_queReg0140.next();
                // The CNPJ is left-padded with zeros to 14 characters, e.g. "123" ->
                // "00000000000123".
                dmEFD.InsereLinhaEFD("|D010|" + StringUtils.padl(rs_queReg0140.getString("CGC"), 14, '0') + '|');
                qtdRegD010++;
            }

            qtdRegD100Filial = geraRegistroD100();
            qtdRegD100 += qtdRegD100Filial;

            qtdRegD200Filial = geraRegistroD200();
            qtdRegD200 += qtdRegD200Filial;

            qtdRegD500Filial = geraRegistroD500(codEmp);
            qtdRegD500 += qtdRegD500Filial;

            qtdRegD600Filial = geraRegistroD600(codEmp);
            qtdRegD600 += qtdRegD600Filial;
        } finally {
            // Closed even when writing a child register throws.
            dmEFD.CloseReg0140(rs_queReg0140);
        }
    }

    private int geraRegistroD200() throws Exception {
        int result = 0;
        if (!dmEFD.registroMarcado("D200")) {
            return result;
        }
        for (queMRegD200Bean bean : dmEFD.queMRegD200) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(bean, bean.getReg());
            result++;
            // The last three key parts are null. The key must match the one used when
            // D201/D205/D209 were stored, or the children are not found.
            String key = makeKeyRegD201_D205_D209(bean.getCodMod(), bean.getCodSit(), bean.getSer(),
                    bean.getCfop(), bean.getDtRef(), null, null, null);
            qtdRegD201 += geraRegistroComum("D201", dmEFD.queMRegD201.get(key));
            qtdRegD205 += geraRegistroComum("D205", dmEFD.queMRegD205.get(key));
            qtdRegD209 += geraRegistroComum("D209", dmEFD.queMRegD209.get(key));
        }
        dmEFD.queMRegD200.clear();
        dmEFD.queMRegD201.clear();
        dmEFD.queMRegD205.clear();
        dmEFD.queMRegD209.clear();
        return result;
    }

    private int geraRegistroD100() throws Exception {
        int result = 0;
        if (!dmEFD.registroMarcado("D100")) {
            return result;
        }
        for (queMRegD100Bean regD100 : dmEFD.queMRegD100) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(regD100, regD100.getReg());
            result++;
            BigDecimal chave = regD100.getChave();
            qtdRegD101 += geraRegistroComum("D101", dmEFD.queMRegD101.get(chave));
            qtdRegD105 += geraRegistroComum("D105", dmEFD.queMRegD105.get(chave));
            qtdRegD111 += geraRegistroComum("D111", dmEFD.queMRegD111.get(chave));
        }
        dmEFD.queMRegD100.clear();
        dmEFD.queMRegD101.clear();
        // The Locate maps are emptied together with the D101/D105 maps.
        dmEFD.queMRegD101Locate.clear();
        dmEFD.queMRegD105.clear();
        dmEFD.queMRegD105Locate.clear();
        dmEFD.queMRegD111.clear();

        return result;
    }

    private int geraRegistroD500(BigDecimal codEmp) throws Exception {
        int result = 0;

        if (!dmEFD.registroMarcado("D500")) {
            return result;
        }
        for (queMRegD500Bean bean : dmEFD.queMRegD500) {
            BackgroundProcess.getInstance().isCanceledProcess();
            insereLinhaTxt(bean, bean.getReg());
            BigDecimal chave = bean.getChave();
            result++;
            qtdRegD501 += geraRegistroComum("D501", dmEFD.queMRegD501.get(chave));
            qtdRegD505 += geraRegistroComum("D505", dmEFD.queMRegD505.get(chave));
            qtdRegD509 += geraRegistroComum("D509", dmEFD.queMRegD509.get(chave));
        }
        dmEFD.queMRegD500.clear();
        dmEFD.queMRegD501.clear();
        dmEFD.queMRegD501Locate.clear();
        dmEFD.queMRegD505.clear();
        dmEFD.queMRegD505Locate.clear();
        dmEFD.queMRegD509.clear();

        return result;
    }

    private void geraRegistroF001(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("F001")) {
            return;
        }
        dmEFD.InsereLinhaEFD("|F001|0|");
        qtdRegF001 = 1;
        dmEFD.gravaRegistro9900("F001", qtdRegF001);
    }

    private void geraRegistroF010(BigDecimal codEmp) throws Exception {
        // The lookup uses the current establishment (fEstabelecimento), not the codEmp argument.
        // If there is no 0140 row, nothing is written and the flag stays false.
        ResultSet reg0140Rs = dmEFD.AbreReg0140(fEstabelecimento);
        try {
            if (reg0140Rs.next()) {
                String cnpj = org.apache.commons.lang.StringUtils
                        .leftPad(org.apache.commons.lang.StringUtils.trimToEmpty(reg0140Rs.getString("CGC")), 14, '0');
                String registroCnpj = "F010 " + cnpj;
                // Each CNPJ gets at most one F010 line per file. If this CNPJ was already written,
                // booGravouF010 stays false, so every later F600 repeats this lookup, but nothing
                // more is written.
                if(!verificaExistenciaEAddRegistro(registroCnpj)) {
                	dmEFD.InsereLinhaEFD("|F010|" + cnpj + '|');
                	qtdRegF010++;
                	dmEFD.guardarEstabelecimento(fEmpresaUnificada);
                	booGravouF010 = true;
                }
            }
        } finally {
            dmEFD.CloseReg0140(reg0140Rs);
        }
    }

    private int geraRegistroF600() throws Exception {
        int result = 0;

        if (!dmEFD.registroMarcado("F600")) {
            return 0;
        }

        for (queMRegF600Bean bean : dmEFD.queMRegF600) {
            BackgroundProcess.getInstance().isCanceledProcess();
            // F010 is written lazily, just before the first F600 line. No F600 records means no
            // F010 from this path.
            if (!booGravouF010) {
                geraRegistroF010(fEmpresa);
            }
            insereLinhaTxt(bean, bean.getReg());
            result++;
        }
        dmEFD.queMRegF600.clear();
        return result;
    }
    
    private boolean verificaExistenciaEAddRegistro(String registroCnpj) {
    	// Returns true if the key was already present. Otherwise it records the key, so check and
    	// record happen in one call.
    	boolean existRegistro = flisRegistroCnpjGeradoNoArquivo.indexOf(registroCnpj) > -1;
    	
    	if(!existRegistro) {
    		flisRegistroCnpjGeradoNoArquivo.add(registroCnpj);
    	}
    	
		return existRegistro;
    }

    private void geraRegistroM001(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("M001")) {
            return;
        }
        String indDados = "";

        if (dmEFD.cliMRegM400.isEmpty() && dmEFD.cliMRegM410.isEmpty()
                && dmEFD.cliMRegM800.isEmpty() && dmEFD.cliMRegM810.isEmpty()) {
            // 1 (no data) only when all four M400/M410/M800/M810 collections are empty.
            indDados = "1";
        } else {
            indDados = "0";
        }
        dmEFD.InsereLinhaEFD("|M001|" + indDados + "|");
        qtdRegM001 = 1;
        dmEFD.gravaRegistro9900("M001", qtdRegM001); //Grava linha de totalizacao 9900
    }

    private String getIndFrt(EfdPisConfinsBean params, String origem, String entSai, BigDecimal vlrFrete,
            BigDecimal codParc, BigDecimal codParcRemetente, BigDecimal codParcDest) {
        // Version 2 and later use a different code set from older layouts. The order of tests
        // matters: origin "F" and entries win before the freight value is looked at, and
        // destination wins over sender when codParc matches both. Example: an outgoing note with
        // freight 10 whose codParc equals codParcDest gives "1" in version 2 and "2" in version 1.
        // vlrFrete, codParc and both party codes must be non-null, or compareTo throws.
        if (params.getVersao() >= 2) {
            if ("F".equals(origem)) {
                return "1";
            }
            if ("E".equals(entSai)) {
                return "1";
            }
            if (vlrFrete.compareTo(BigDecimal.ZERO) == 0) {
                return "9";
            }
            if (codParc.compareTo(codParcDest) == 0) {
                return "1";
            }
            if (codParc.compareTo(codParcRemetente) == 0) {
                return "0";
            }
            return "2";
        } else {
            if ("F".equals(origem)) {
                return "2";
            }
            if ("E".equals(entSai)) {
                return "2";
            }
            if (vlrFrete.compareTo(BigDecimal.ZERO) == 0) {
                return "9";
            }
            if (codParc.compareTo(codParcDest) == 0) {
                return "2";
            }
            if (codParc.compareTo(codParcRemetente) == 0) {
                return "1";
            }
            return "0";
        }
    }

    private int getTipoItem(BigDecimal codEmp, BigDecimal codProd, String usoProd) throws Exception {
        // A TGFPEM row for the company and product replaces the usoProd argument, even when its
        // USOPROD is blank. Only the first character counts; blank or unknown gives 99. Example:
        // "M..." -> 1, "2" -> 6.
        DynamicVO TGFPEMVO = dmEFD.getQueTGFPEM(codEmp, codProd);
        if (TGFPEMVO != null) {
            usoProd = TGFPEMVO.asString("USOPROD");
        }
        if (org.apache.commons.lang.StringUtils.isNotBlank(usoProd)) {
            switch (usoProd.charAt(0)) {
                case 'R':
                    return 0;
                case 'M':
                    return 1;
                case 'E':
                    return 2;
                case 'P':
                    return 3;
                case 'V':
                    return 4;
                case '1':
                    return 5;
                case '2':
                    return 6;
                case 'C':
                    return 7;
                case 'I':
                    return 8;
                case 'S':
                    return 9;
                case 'O':
                    return 10;
                default:
                    return 99;
            }
        }
        return 99;
    }

    // Registro 0150: cadastro dos participantes
    private void gravaRegistro0150(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("0150")) {
            return;
        }
        dmEFD.queMReg0150.clear();
        Set<BigDecimal> codParcs;
        Iterator<Map.Entry<BigDecimal, Set<BigDecimal>>> entrySetIt;
        // codEmp 0 means every company in cliParc0150Map, visited one entry at a time. Otherwise
        // only that company's partners are used, and a company absent from the map adds nothing.
        if (codEmp.intValue() != 0) {
            codParcs = dmEFD.cliParc0150Map.get(codEmp);
            entrySetIt = null;
        } else {
            entrySetIt = dmEFD.cliParc0150Map.entrySet().iterator();
            if (entrySetIt.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = entrySetIt.next();
                // codEmp is reassigned so each 0150 bean carries the company of its map entry.
                codEmp = entry.getKey();
                codParcs = entry.getValue();
            } else {
                codParcs = null;
            }
        }
        ResultSet dadosParceiroRs = null;
        try {
            while (codParcs != null) {
                BackgroundProcess.getInstance().isCanceledProcess();
                for (BigDecimal codParc : codParcs) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    dmEFD.queDadosParceiro.setNamedParameter("CODPARC", codParc);
                    dadosParceiroRs = new ResultSetDecorator(dmEFD.queDadosParceiro.executeQuery());

                    while (dadosParceiroRs.next()) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        queMReg0150Bean reg0150 = new queMReg0150Bean();
                        reg0150.setReg("0150");
                        reg0150.setChave(codParc);
                        reg0150.setCodEmp(codEmp);
                        reg0150.setCodPart(BasDTSIService.formatCodpart(dadosParceiroRs.getString("CODPARC")));
                        reg0150.setNome(org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("RAZAOSOCIAL")));

                        // A NULL CODPAISFIS reads as 0 through getLong.
                        reg0150.setCodPais(StringUtils.stringZero(Long.valueOf(dadosParceiroRs.getLong("CODPAISFIS")), 5));

                        reg0150.setIe("");
                        // Foreign partners get neither CNPJ nor CPF.
                        if (ehPaisEstrangeiro(dadosParceiroRs.getBigDecimal("CODPAIS"))) {
                            reg0150.setCnpj("");
                            reg0150.setCpf("");
                        } else if ("F".equals(dadosParceiroRs.getString("TIPPESSOA"))) {
                            reg0150.setCpf(StringUtils
                                    .padl(org.apache.commons.lang.StringUtils
                                            .trimToEmpty(dadosParceiroRs.getString("CGC_CPF")),
                                            11, '0'));
                            reg0150.setCnpj("");
                            if ("P".equals(dadosParceiroRs.getString("CLASSIFICMS")) && !org.apache.commons.lang.StringUtils
                                    .containsIgnoreCase("ISENTO", dadosParceiroRs.getString("IDENTINSCESTAD"))) {
                                reg0150.setIe(org.apache.commons.lang.StringUtils.trimToEmpty(dadosParceiroRs.getString("IDENTINSCESTAD")));
                            }
                        } else { // tipo: pessoa juridica
                            reg0150.setCnpj(StringUtils
                                    .padl(org.apache.commons.lang.StringUtils
                                            .trimToEmpty(dadosParceiroRs.getString("CGC_CPF")),
                                            14, '0'));
                            reg0150.setCpf("");
                            if (!org.apache.commons.lang.StringUtils.containsIgnoreCase("isento",
                                    dadosParceiroRs.getString("IDENTINSCESTAD"))) {
                                // Non-digit characters are stripped from the state registration,
                                // e.g. "123.456-78" -> "12345678".
                                reg0150.setIe(
                                        org.apache.commons.lang.StringUtils.trimToEmpty(dadosParceiroRs
                                                .getString("IDENTINSCESTAD").replaceAll("[^0-9]*", ""))
                                                .replace("[^0-9]", ""));
                            }
                        }
                        // getInt returns 0 for NULL as well, so a missing municipality becomes
                        // seven zeros. Any other value is used as stored.
                        reg0150.setCodMun(
                                (dadosParceiroRs.getInt("CODMUNFIS") == 0) ? StringUtils
                                        .stringZero(Integer.valueOf(dadosParceiroRs.getInt("CODMUNFIS")), 7)
                                        : dadosParceiroRs.getString("CODMUNFIS"));

                        // SUFRAMA is right-padded to 9 characters when present, otherwise left
                        // empty.
                        reg0150.setSuframa(
                                (org.apache.commons.lang.StringUtils.isNotBlank(dadosParceiroRs.getString("CODSUFRAMA")))
                                        ? StringUtils.padr(dadosParceiroRs.getString("CODSUFRAMA"), 9)
                                        : "");
                        // Both branches join TIPO and NOMEEND with a space and trim the result.
                        // Only the non-Oracle branch trims TIPO first.
                        if (PersistenceHelper.isDatabaseOracle()) {
                            reg0150.setEnd(org.apache.commons.lang.StringUtils
                                    .join(new String[] {dadosParceiroRs.getString("TIPO"),
                                            dadosParceiroRs.getString("NOMEEND")}, ' ')
                                    .trim());
                        } else {
                            reg0150.setEnd(org.apache.commons.lang.StringUtils
                                    .join(new String[] {dadosParceiroRs.getString("TIPO").trim(),
                                            dadosParceiroRs.getString("NOMEEND")}, ' ')
                                    .trim());
                        }
                        reg0150.setNum(org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("NUMEND")));
                        reg0150.setBairro(org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("NOMEBAI")));
                        String compl = org.apache.commons.lang.StringUtils
                                .trimToEmpty(dadosParceiroRs.getString("COMPLEMENTO"));
                        // The complement is cut to at most 30 characters.
                        if (compl.length() > 30) {
                            compl = compl.substring(0, 30);
                        }
                        reg0150.setCompl(compl);

                        dmEFD.queMReg0150.add(reg0150);
                    }
                    // Closed and nulled per partner, so the finally block only closes a cursor
                    // left open by an exception.
                    dadosParceiroRs.close();
                    dadosParceiroRs = null;
                }
                if (entrySetIt != null && entrySetIt.hasNext()) {
                    Map.Entry<BigDecimal, Set<BigDecimal>> entry = entrySetIt.next();
                    codEmp = entry.getKey();
                    codParcs = entry.getValue();
                } else {
                    codParcs = null;
                }
            }
        } finally {
            if (dadosParceiroRs != null) {
                try {
                    dadosParceiroRs.close();
                } catch (Exception e) {
                    // Ignorado
                }
            }
        }
    }

    // Unidades de volumes de produtos
    private void gravaRegistro0190(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("0190")) {
            return;
        }

        String strDescrVol = "";
        dmEFD.queMReg0190.clear();
        for (String key : dmEFD.cliVol0190.keySet()) {
            cliVol0190Bean cliVol = dmEFD.cliVol0190.get(key);

            // codEmp 0 takes the units of every establishment.
            if (codEmp.intValue() == 0 || (cliVol.getCodEstabelecimento().compareTo(codEmp) == 0)) {

                if ("S".equals(cliVol.getUnidadePorParceiro())) {
                    // Units flagged per partner get a built description instead of the Volume
                    // entity's.
                    strDescrVol = "Unidade " + cliVol.getCodVol();
                } else {
                    try {
                        DynamicVO volumeVo = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Volume", cliVol.getCodVolPk());
                        strDescrVol = ("".equals(volumeVo.asString("DESCRVOL"))) ? "" : volumeVo.asString("DESCRVOL");
                    } catch (ObjectNotFoundException ex) {
                    }
                }

                // Units whose description comes out empty are left out of 0190.
                if (!"".equals(strDescrVol)) {
                    queMReg0190Bean reg0190 = new queMReg0190Bean();
                    reg0190.setReg("0190");
                    reg0190.setUnid(cliVol.getCodVol().trim());
                    reg0190.setDescr(org.apache.commons.lang.StringUtils.defaultString(strDescrVol));
                    dmEFD.queMReg0190.add(reg0190);
                }
            }
        }
    }

    /**
     * Builds one 0200 per product found for codEmp. When codEmp is zero, it walks every company
     * key of cliProd0200 in map order. Any nonzero codEmp reads only that key, and a key with no
     * entry writes nothing.
     */
    private void gravaRegistro0200(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
        if (!dmEFD.registroMarcado("0200")) {
            return;
        }
        // The 0205 and 0206 maps are cleared here as well, because only this method fills them,
        // through gravaRegistro0205 and gravaRegistro0206. Without the clear, a second call would
        // duplicate their entries.
        dmEFD.queMReg0200.clear();
        dmEFD.queMReg0205.clear();
        dmEFD.queMReg0206.clear();
        List<CliProd0200Bean> prod0200List = null;
        Iterator<Map.Entry<BigDecimal, List<CliProd0200Bean>>> prod0200It = null;
        if (codEmp.intValue() != 0) {
            prod0200List = dmEFD.cliProd0200.get(codEmp);
        } else {
            prod0200It = dmEFD.cliProd0200.entrySet().iterator();
            if (prod0200It.hasNext()) {
                Map.Entry<BigDecimal, List<CliProd0200Bean>> entry = prod0200It.next();
                prod0200List = entry.getValue();
                codEmp = entry.getKey();
            }
        }
        ResultSet dadosProdRs = null;
        try {
            if (prod0200List != null) {
                // The sort reorders the list held inside cliProd0200 itself, so the 0200 output
                // follows the CliProd0200Bean ordering.
                Collections.sort(prod0200List);
            }
            // A null list ends the loop. After the last product list (or after the single one for
            // a nonzero codEmp), the list is set to null.
            while (prod0200List != null) {
                BackgroundProcess.getInstance().isCanceledProcess();
                for (CliProd0200Bean prod0200 : prod0200List) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    dmEFD.queDadosProd.setNamedParameter("CODPROD", prod0200.getCodProd());
                    dadosProdRs = new ResultSetDecorator(dmEFD.queDadosProd.executeQuery());
                    if (dadosProdRs.next()) {
                        queMReg0200Bean reg0200 = new queMReg0200Bean();
                        reg0200.setReg("0200");
                        reg0200.setCodEmp(prod0200.getCodEstabelecimento());
                        reg0200.setCodItem(prod0200.getProdutoNfe());
                        // A blank or null NFe description falls back to DESCRPROD. Both values are
                        // trimmed, and null becomes "".
                        if ("".equals(org.apache.commons.lang.StringUtils.trimToEmpty(dadosProdRs.getString("DESCRPRODNFE")))) {
                            reg0200.setDescrItem(org.apache.commons.lang.StringUtils.trimToEmpty(dadosProdRs.getString("DESCRPROD")));
                        } else {
                            reg0200.setDescrItem(org.apache.commons.lang.StringUtils.trimToEmpty(dadosProdRs.getString("DESCRPRODNFE")));
                        }
                        int tipGtinNfe = dadosProdRs.getInt("TIPGTINNFE");
                        String codBarra;
                        // TIPGTINNFE chooses the barcode source: 1 takes CODPROD, 2 takes
                        // REFERENCIA, and any other value (0 for a SQL NULL) leaves it empty.
                        if (tipGtinNfe == 1) {
                            codBarra = org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("CODPROD"));
                        } else if (tipGtinNfe == 2) {
                            codBarra = org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("REFERENCIA"));
                        } else {
                            codBarra = "";
                        }
                        reg0200.setCodBarra(codBarra);
                        reg0200.setCodAntItem("");
                        reg0200.setUnidInv(dadosProdRs.getString("CODVOL"));
                        dmEFD.guardarUnidade(reg0200.getUnidInv(), prod0200.getCodEstabelecimento(), "N");
                        reg0200.setTipoItem(StringUtils.stringZero(Integer.valueOf(getTipoItem(fEmpresa,
                                prod0200.getCodProd(), dadosProdRs.getString("USOPROD"))), 2));
                        // NCM is cut to its first 8 characters, so "123456789" becomes "12345678".
                        // When NCM is blank, COD_NCM is used with the same cut.
                        String codNcm = StringUtils.trim(dadosProdRs.getString("NCM"));
                        if (org.apache.commons.lang.StringUtils.isNotBlank(codNcm)) {
                            reg0200.setCodNcm(codNcm.length() > 8 ? codNcm.substring(0, 8) : codNcm);
                        } else {
                            codNcm = StringUtils.trim(dadosProdRs.getString("COD_NCM"));
                            reg0200.setCodNcm(codNcm.length() > 8 ? codNcm.substring(0, 8) : codNcm);
                        }
                        reg0200.setExIpi(dmEFD.getEX_IPI(dadosProdRs.getLong("CODEXNCM_PRO"),
                                dadosProdRs.getLong("CODEXNCM_IPI")));
                        // getObject tells a SQL NULL apart from a real value, since getLong would
                        // return 0 for NULL. NULL yields an empty genre.
                        if (dadosProdRs.getObject("CODGENERO") == null) {
                            reg0200.setCodGen("");
                        } else {
                            reg0200.setCodGen(StringUtils.stringZero(Long.valueOf(dadosProdRs.getLong("CODGENERO")), 2));
                        }
                        // getInt returns 0 for NULL, so 0 means no service code. Values over 9999
                        // keep their first four digits: 140101 becomes "1401".
                        int codLst = dadosProdRs.getInt("CODLST");
                        if (codLst == 0) {
                            reg0200.setCodLst("");
                        } else if (codLst > 9999) {
                            reg0200.setCodLst(String.valueOf(codLst).substring(0, 4));
                        } else {
                            reg0200.setCodLst(String.valueOf(codLst));
                        }
                        reg0200.setChave(dadosProdRs.getBigDecimal("CODPROD"));
                        dmEFD.queMReg0200.add(reg0200);
                        gravaRegistro0205(String.valueOf(prod0200.getCodProd().longValue()),
                                dadosProdRs.getBigDecimal("PRODUTONFE"), reg0200, dadosProdRs, params);
                        gravaRegistro0206(dadosProdRs.getInt("CODANP"), dadosProdRs.getBigDecimal("CODPROD"));
                    }
                    dadosProdRs.close();
                    // It is nulled after closing so the finally block does not close it a second
                    // time.
                    dadosProdRs = null;
                }
                if (prod0200It != null && prod0200It.hasNext()) {
                    prod0200List = prod0200It.next().getValue();
                    Collections.sort(prod0200List);
                    continue;
                }
                prod0200List = null;
            }
        } finally {
            if (dadosProdRs != null) {
                try {
                    dadosProdRs.close();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Adds 0205 entries under reg0200's key, one for each description change of the product in the
     * period. An entry is written only when an earlier change exists to supply the old text.
     */
    private void gravaRegistro0205(String codProd, BigDecimal prodNFE, queMReg0200Bean reg0200, ResultSet dadosProdRs,
            EfdPisConfinsBean params) throws Exception {
        if (!dmEFD.registroMarcado("0205")) {
            return;
        }
        Boolean booGravou = false;
        ResultSet tsialtProdRs = null;
        ResultSet tsialtAnteriorRs = null;
        ResultSet tsialtCodigoProduto = null;
        ResultSet tsialtReferencia = null;
        queMReg0205Bean reg0205 = null;
        try {
            dmEFD.queTSIALTProd.setNamedParameter("CHAVE", codProd);
            dmEFD.queTSIALTProd.setNamedParameter("DHACAOINI", params.getDtInicial());
            // The end bound is pushed to 23:59:59 so that changes made during the final day are
            // counted.
            dmEFD.queTSIALTProd.setNamedParameter("DHACAOFIM", XBase.encodeDateTime(params.getDtFinal(), 23, 59, 59));
            tsialtProdRs = new ResultSetDecorator(dmEFD.queTSIALTProd.executeQuery());
            while (tsialtProdRs.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                tsialtAnteriorRs = dmEFD.abreTSIALTAnterior("TGFPRO", codProd, "DESCRPROD",
                        tsialtProdRs.getTimestamp("DHACAO"));
                // A change with no earlier record has no previous description, so it yields no
                // 0205.
                if (!tsialtAnteriorRs.next()) {
                    continue;
                }
                reg0205 = new queMReg0205Bean();
                reg0205.setReg("0205");
                // The old description and the start date come from the earlier change. The end
                // date comes from the change that replaced it.
                reg0205.setDescrAntItem(org.apache.commons.lang.StringUtils.defaultString(tsialtAnteriorRs.getString("CONTEUDO")));
                reg0205.setDtIni(DATE_FORMAT.format(tsialtAnteriorRs.getDate("DHACAO")));
                reg0205.setDtFim(DATE_FORMAT.format(tsialtProdRs.getDate("DHACAO")));
                reg0205.setCHAVE(reg0200.getChave());
                reg0205.setCodItem(reg0200.getCodItem());
                List<queMReg0205Bean> list = dmEFD.queMReg0205.get(reg0205.getCHAVE());
                if (list == null) {
                    list = new ArrayList<>();
                    dmEFD.queMReg0205.put(reg0205.getCHAVE(), list);
                }
                list.add(reg0205);
                booGravou = true;
            }
            // When product codes are in use (prodNFE 0), a code change found in the period is
            // recorded as the old item code.
            if (prodNFE.compareTo(BigDecimal.ZERO) == 0) {
                tsialtCodigoProduto = dmEFD.abreTSIALTCodigoProduto(codProd, params.getDtInicial(),
                        XBase.encodeDateTime(params.getDtFinal(), 23, 59, 59), reg0200.getCodEmp());
                if (tsialtCodigoProduto.next() && !"".equals(tsialtCodigoProduto.getString("CONTEUDO"))) {
                    // If description changes already produced 0205 entries, the old code goes on
                    // the last one added rather than on a new entry.
                    if (booGravou) {
                        reg0205.setCodAntItem(tsialtCodigoProduto.getString("CONTEUDO"));
                    } else {
                        // With no description change, a new 0205 carries the current description.
                        // Its start and end are both the date of the code change.
                        reg0205 = new queMReg0205Bean();
                        reg0205.setReg("0205");
                        reg0205.setDescrAntItem(org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("DESCRPROD")));
                        reg0205.setDtIni(DATE_FORMAT.format(tsialtCodigoProduto.getDate("DHACAO")));
                        reg0205.setDtFim(DATE_FORMAT.format(tsialtCodigoProduto.getDate("DHACAO")));
                        reg0205.setCHAVE(reg0200.getChave());
                        reg0205.setCodItem(reg0200.getCodItem());
                        reg0205.setCodAntItem(tsialtCodigoProduto.getString("CONTEUDO"));
                        List<queMReg0205Bean> list = dmEFD.queMReg0205.get(reg0205.getCHAVE());
                        if (list == null) {
                            list = new ArrayList<>();
                            dmEFD.queMReg0205.put(reg0205.getCHAVE(), list);
                        }
                        list.add(reg0205);
                    }
                } else if (prodNFE.compareTo(BigDecimal.ONE) == 0) {
                    tsialtReferencia = dmEFD.abreTSIALTReferencia(codProd, params.getDtInicial(),
                            XBase.encodeDateTime(params.getDtFinal(), 23, 59, 59));
                    do {
                        if (!tsialtReferencia.next()) {
                            return;
                        }
                    } while ("".equals(tsialtReferencia.getString("CONTEUDO"))
                            || !tsialtReferencia.getString("CONTEUDO").equals(reg0200.getCodItem()));
                    if (tsialtReferencia.next() && !"".equals(tsialtReferencia.getString("CONTEUDO"))) {
                        if (booGravou) {
                            reg0205.setCodAntItem(tsialtReferencia.getString("CONTEUDO"));
                            return;
                        }
                        reg0205 = new queMReg0205Bean();
                        reg0205.setReg("0205");
                        reg0205.setDescrAntItem(org.apache.commons.lang.StringUtils.defaultString(dadosProdRs.getString("DESCRPROD")));
                        reg0205.setDtIni(DATE_FORMAT.format(tsialtReferencia.getDate("DHACAO")));
                        reg0205.setDtFim(DATE_FORMAT.format(tsialtReferencia.getDate("DHACAO")));
                        reg0205.setCHAVE(reg0200.getChave());
                        reg0205.setCodItem(reg0200.getCodItem());
                        reg0205.setCodAntItem(tsialtReferencia.getString("CONTEUDO"));
                        List<queMReg0205Bean> list = dmEFD.queMReg0205.get(reg0205.getCHAVE());
                        if (list == null) {
                            list = new ArrayList<>();
                            dmEFD.queMReg0205.put(reg0205.getCHAVE(), list);
                        }
                        list.add(reg0205);
                    }
                }
            }
        } finally {
            if (tsialtProdRs != null) {
                try {
                    tsialtProdRs.close();
                } catch (Exception ignored) {}
            }
            if (tsialtCodigoProduto != null) {
                try {
                    tsialtCodigoProduto.close();
                } catch (Exception ignored) {}
            }
            if (tsialtReferencia != null) {
                try {
                    tsialtReferencia.close();
                } catch (Exception ignored) {}
            }
            dmEFD.closeTSIALTAnterior(tsialtAnteriorRs);
        }
    }

    /**
     * A zero ANP code (also what getInt gives for NULL) writes no 0206. A null product key is
     * stored under ZERO. Entries accumulate per key, so repeated calls append.
     */
    private void gravaRegistro0206(int codAnp, BigDecimal codProd) throws Exception {
        if (!dmEFD.registroMarcado("0206")) {
            return;
        }
        if (codAnp != 0) {
            queMReg0206Bean reg0206 = new queMReg0206Bean();
            reg0206.setReg("0206");
            reg0206.setCodComb(Integer.toString(codAnp));
            reg0206.setChave(codProd != null ? codProd : BigDecimal.ZERO);
            List<queMReg0206Bean> reg0206List = dmEFD.queMReg0206.get(reg0206.getChave());
            if (reg0206List == null) {
                reg0206List = new ArrayList<>();
                dmEFD.queMReg0206.put(reg0206.getChave(), reg0206List);
            }
            reg0206List.add(reg0206);
        }
    }

    /**
     * Same company walk as in 0200: zero codEmp covers every key of cliTOP0400, and any other
     * value covers only its own list. codEmp is reassigned per key, so each 0400 carries the
     * company it was listed under.
     */
    private void gravaRegistro0400(BigDecimal codEmp, Timestamp datFim) throws Exception {
        if (!dmEFD.registroMarcado("0400")) {
            return;
        }
        dmEFD.queMReg0400.clear();
        List<BigDecimal> codTipOperList = null;
        Iterator<Map.Entry<BigDecimal, List<BigDecimal>>> top0400It = null;
        if (codEmp.intValue() != 0) {
            codTipOperList = dmEFD.cliTOP0400.get(codEmp);
        } else {
            top0400It = dmEFD.cliTOP0400.entrySet().iterator();
            if (top0400It.hasNext()) {
                Map.Entry<BigDecimal, List<BigDecimal>> entry = top0400It.next();
                codTipOperList = entry.getValue();
                codEmp = entry.getKey();
            }
        }
        ResultSet topRs = null;
        while (codTipOperList != null) {
            BackgroundProcess.getInstance().isCanceledProcess();
            for (BigDecimal codTipOper : codTipOperList) {
                BackgroundProcess.getInstance().isCanceledProcess();
                dmEFD.queTOP.setNamedParameter("CODTIPOPER", codTipOper);
                // DTREF is the last second of datFim, so queTOP is evaluated as of the end of the
                // period.
                dmEFD.queTOP.setNamedParameter("DTREF", XBase.encodeDateTime(datFim, 23, 59, 59));
                topRs = new ResultSetDecorator(dmEFD.queTOP.executeQuery());
                try {
                    if (topRs.next()) {
                        queMReg0400Bean reg0400 = new queMReg0400Bean();
                        reg0400.setReg("0400");
                        reg0400.setCodEmp(codEmp);
                        reg0400.setCodNat(codTipOper.longValue());
                        // A blank NATOPERSPED falls back to DESCROPER, and a null DESCROPER
                        // becomes "".
                        if (org.apache.commons.lang.StringUtils.isBlank(topRs.getString("NATOPERSPED"))) {
                            reg0400.setDescrNat(org.apache.commons.lang.StringUtils.defaultString(topRs.getString("DESCROPER")));
                        } else {
                            reg0400.setDescrNat(topRs.getString("NATOPERSPED"));
                        }
                        dmEFD.queMReg0400.add(reg0400);
                    }
                } finally {
                    // Each query result is closed inside the loop, so an exception on one
                    // operation type does not leave it open.
                    topRs.close();
                }
            }
            if (top0400It != null && top0400It.hasNext()) {
                Map.Entry<BigDecimal, List<BigDecimal>> entry = top0400It.next();
                codTipOperList = entry.getValue();
                codEmp = entry.getKey();
                continue;
            }
            codTipOperList = null;
        }
    }

    /**
     * Builds 0450 from the observation codes in inf0450Map, using the same rule for zero and
     * nonzero codEmp. Since the codes come from a Set, a code appears at most once per company.
     */
    private void gravaRegistro0450(BigDecimal codEmp) throws Exception {
        if (!dmEFD.registroMarcado("0450")) {
            return;
        }
        dmEFD.queMReg0450.clear();
        Set<BigDecimal> codInfs;
        Iterator<Map.Entry<BigDecimal, Set<BigDecimal>>> codInfsIt;
        if (codEmp.intValue() != 0) {
            codInfs = dmEFD.inf0450Map.get(codEmp);
            codInfsIt = null;
        } else {
            codInfsIt = dmEFD.inf0450Map.entrySet().iterator();
            if (codInfsIt.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = codInfsIt.next();
                codInfs = entry.getValue();
                codEmp = entry.getKey();
            } else {
                codInfs = null;
            }
        }
        while (codInfs != null) {
            BackgroundProcess.getInstance().isCanceledProcess();
            for (BigDecimal codInf : codInfs) {
                BackgroundProcess.getInstance().isCanceledProcess();
                try {
                    // A code with no matching ObservacaoNotasFiscais row is skipped, whether the
                    // lookup returns null or throws ObjectNotFoundException.
                    DynamicVO obsNf = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais",
                            codInf);
                    if (obsNf != null) {
                        queMReg0450Bean reg0450 = new queMReg0450Bean();
                        reg0450.setReg("0450");
                        reg0450.setCodEmp(codEmp);
                        reg0450.setCodInf(codInf.toString());
                        reg0450.setTxt(org.apache.commons.lang.StringUtils.defaultString(obsNf.asString("OBSERVACAO"))
                                .replaceAll("[\n\r]", ""));
                        dmEFD.queMReg0450.add(reg0450);
                    }
                } catch (ObjectNotFoundException ignored) {}
            }
            if (codInfsIt != null && codInfsIt.hasNext()) {
                Map.Entry<BigDecimal, Set<BigDecimal>> entry = codInfsIt.next();
                codInfs = entry.getValue();
                codEmp = entry.getKey();
                continue;
            }
            codInfs = null;
        }
    }

	private int gravaRegistroA100(BigDecimal codEmp, Timestamp dtIni, Timestamp dtFim, BigDecimal nuNota,
			EfdPisConfinsBean params) throws Exception {
		int result = 0;

		// The buffers are cleared even when A100 is not marked, so results from an earlier call
		// never remain.
		dmEFD.queMRegA100.clear();
		dmEFD.queMRegA110.clear();
		dmEFD.queMRegA120.clear();
		dmEFD.queMRegA170.clear();

		MutableInt contA170 = new MutableInt();

		if (!dmEFD.registroMarcado("A100"))
			return result;

		ResultSet regA100Rs = null;
		ResultSet totDescItensRs = null;
		ResultSet dadosParceiroRs = null;
		try {
			regA100Rs = dmEFD.AbreRegA100(codEmp, dtIni, dtFim, nuNota);
			while (regA100Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// A note with services for more than one country records an error and stops the
				// whole method. Later notes are not read, and the count returned covers only the
				// A100 records already added.
				if (regA100Rs.getBigDecimal("CODPAISMIN").compareTo(regA100Rs.getBigDecimal("CODPAISMAX")) != 0) {
					gravarErro(params, regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO, regA100Rs.getString("ORIGEM"), "A100",
							"Nota possui serviços para países diferentes. Verifique a Cidade Execução do Serviço");
					return result;
				}

				String codSit = dmTSI.getCodSit(dmTSI.getCodModDocGov(regA100Rs.getBigDecimal("CODMODDOC")),
						regA100Rs.getString("SERIENOTA") == null ? "0" : regA100Rs.getString("SERIENOTA"),
						regA100Rs.getString("ORIGEM"), "", regA100Rs.getString("COMPLEMENTO"), BigDecimal.ZERO, false, false);

				booconfirmouDescontoGrandeCarga = (estBib.getFUsaDescGrdCar()
						&& (dmNumeracao.confirmouDescontoGrandeCarga(regA100Rs.getInt("NUNOTA"))));

				queMRegA100Bean regA100 = new queMRegA100Bean();
				regA100.setReg("A100");
				regA100.setChave(regA100Rs.getBigDecimal("NUNOTA"));

				regA100.setIndEmit(dmTSI.getIndEmit(regA100Rs.getString("ENTSAI"), regA100Rs.getString("BASENUMERACAO"),
						regA100Rs.getString("TIPMOV"), regA100Rs.getString("ATUALLIVFIS"), "T".equals(regA100Rs.getString("NFE"))));
				regA100.setIndOper(dmTSI.getIndOper(regA100Rs.getString("ENTSAI")));
				regA100.setCodSit(codSit);
				regA100.setSer(regA100Rs.getString("SERIENOTA"));
				regA100.setSub("");
				if (org.apache.commons.lang.StringUtils.isBlank(regA100Rs.getString("NUMNFSE"))) {
					regA100.setNumDoc(regA100Rs.getString("NUMNOTA"));
				} else {
					regA100.setNumDoc(regA100Rs.getString("NUMNFSE"));
				}
				// For a cancelled note, the emitter is taken from the deleted header. If no
				// deleted header exists, blanks and false are used. Values stay empty but are
				// written as zero.
				if ("02".equals(codSit)) {
					// The A170 counter restarts for every A100.
					contA170.setValue(0);
					FinderWrapper finderCanc = new FinderWrapper("CabecalhoNotaExcluida", "nunota = ?");
					finderCanc.setMaxResults(-1);
					finderCanc.setFinderArguments(new BigDecimal[] { regA100Rs.getBigDecimal("NUNOTA") });
					Collection<?> cancs = this.entityFacade.findByDynamicFinderAsVO(finderCanc);
					DynamicVO cancVo = null;
					if (cancs != null && !cancs.isEmpty()) {
						cancVo = (DynamicVO) cancs.iterator().next();
					}
					regA100.setIndEmit(dmTSI.getIndEmit(regA100Rs.getString("ENTSAI"),
							cancVo == null ? "" : cancVo.asString("TipoOperacao.BASENUMERACAO"),
							(cancVo == null ? "" : cancVo.asString("TIPMOV")),
							(cancVo == null ? "" : cancVo.asString("TipoOperacao.ATUALLIVFIS")),
							cancVo == null ? false : "T".equals(cancVo.asString("TipoOperacao.NFE"))));

					regA100.setCodPart("");
					regA100.setChvNfse("");
					regA100.setDtDoc("");
					regA100.setDtExeServ("");
					regA100.setIndPgto("");
					regA100.setCodPart(BasDTSIService.formatCodpart(regA100Rs.getString("CODPARC")));
					dmEFD.guardarParceiro(regA100Rs.getBigDecimal("CODPARC"), fEmpresaUnificada);

					regA100.setVLDOCEmptyWithZero(true);
					regA100.setVLDESCEmptyWithZero(true);
					regA100.setVLBCPISEmptyWithZero(true);
					regA100.setVLPISEmptyWithZero(true);
					regA100.setVLBCCOFINSEmptyWithZero(true);
					regA100.setVLCOFINSEmptyWithZero(true);
					regA100.setVLPISRETEmptyWithZero(true);
					regA100.setVLCOFINSRETEmptyWithZero(true);
					regA100.setVLISSEmptyWithZero(true);
				} else {
					contA170.setValue(0);

					// Outgoing services for partners in lisParceiroF2 get an empty participant
					// code, and that partner is not stored.
					if ((regA100.getIndOper().equals("1")) && (lisParceiroF2.indexOf(regA100Rs.getBigDecimal("CODPARC")) > -1)) {
						regA100.setCodPart("");
					} else {
						regA100.setCodPart(BasDTSIService.formatCodpart(regA100Rs.getString("CODPARC")));
						dmEFD.guardarParceiro(regA100Rs.getBigDecimal("CODPARC"), fEmpresaUnificada);
					}

					regA100.setChvNfse(
							org.apache.commons.lang.StringUtils.substring(regA100Rs.getString("CODVERIFNFSE"), 0, 59));
					// The NFS-e emission date wins over DTDOC when it is present.
					if (regA100Rs.getDate("DHEMISSNFSE") != null) {
						regA100.setDtDoc(DATE_FORMAT.format(regA100Rs.getDate("DHEMISSNFSE")));
					} else {
						regA100.setDtDoc(DATE_FORMAT.format(regA100Rs.getDate("DTDOC")));
					}

					// DTENTSAI is used only when the flag is on and the date is not null.
					if (fbooUSADTENTSAISERV && (regA100Rs.getDate("DTENTSAI") != null)) {
						regA100.setDtExeServ(DATE_FORMAT.format(regA100Rs.getDate("DTENTSAI")));
					} else {
						regA100.setDtExeServ(DATE_FORMAT.format(regA100Rs.getDate("DTDOC")));
					}

					regA100.setVlDoc(regA100Rs.getBigDecimal("VLRCTB"));
					// Only SUBTIPOVENDA "1" gives "0"; any other value, including null, gives "1".
					regA100.setIndPgto("1".equals(regA100Rs.getString("SUBTIPOVENDA")) ? "0" : "1");

					dmEFD.queTotDescItens.setNamedParameter("NUNOTA", regA100Rs.getBigDecimal("NUNOTA"));
					totDescItensRs = new ResultSetDecorator(dmEFD.queTotDescItens.executeQuery());
					if (totDescItensRs.next()) {
						regA100.setVlDesc(regA100Rs.getBigDecimal("VLRDESCSERV")
								.add(totDescItensRs.getBigDecimal("VLRDESC")));
					} else {
						// If no discount total comes back, the note is dropped: no A100 is added
						// and the count does not grow.
						continue;
					}

					BigDecimal vlIss = regA100Rs.getBigDecimal("VLRISS").add(regA100Rs.getBigDecimal("VLRISSRETIDO"));
					// Negative totals are reported as zero. For example, ISS 10 plus retained -15
					// gives -5, which becomes 0.
					regA100.setVlIss((vlIss.doubleValue() < 0) ? (BigDecimal.ZERO) : (vlIss));

					regA100.setVlBcPis(BigDecimal.ZERO);
					regA100.setVlPis(BigDecimal.ZERO);
					regA100.setVlBcCofins(BigDecimal.ZERO);
					regA100.setVlCofins(BigDecimal.ZERO);

					MutableDouble valor = new MutableDouble();
					MutableDouble base = new MutableDouble();
					MutableDouble aliquotaP = new MutableDouble();

					// The same buffers are reused: the call with 6 fills the PIS retention and the
					// call with 7 fills the COFINS retention.
					dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimal.valueOf(6L),
							valor, base, aliquotaP);

					regA100.setVlPisRet(BigDecimal.valueOf(valor.doubleValue()));

					dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimal.valueOf(7L),
							valor, base, aliquotaP);

					regA100.setVlCofinsRet(BigDecimal.valueOf(valor.doubleValue()));
					gravaRegistroA110(regA100Rs, codEmp);

					dmEFD.queDadosParceiro.setNamedParameter("CODPARC", regA100Rs.getBigDecimal("CODPARC"));
					dadosParceiroRs = new ResultSetDecorator(dmEFD.queDadosParceiro.executeQuery());
					boolean ehPaisEstrangeiro = false;
					// Partner country is read only for operation "0", and A120 is written only for
					// a foreign partner.
					if ((regA100.getIndOper().equals("0")) && dadosParceiroRs.next()) {
						ehPaisEstrangeiro = this.ehPaisEstrangeiro(dadosParceiroRs.getBigDecimal("CODPAIS"));
						if (ehPaisEstrangeiro) {
							gravaRegistroA120(regA100Rs);
						}
					}

					// Fresh accumulators let the A170 items set this note's PIS and COFINS totals.
					MutableDouble basePis = new MutableDouble();
					MutableDouble valorPis = new MutableDouble();
					MutableDouble baseCofins = new MutableDouble();
					MutableDouble valorCofins = new MutableDouble();

					gravaRegistroA170(codEmp, basePis, valorPis, baseCofins, valorCofins, contA170, regA100.getChave(),
							regA100Rs, ehPaisEstrangeiro, params);
					regA100.setVlBcPis(BigDecimal.valueOf(basePis.doubleValue()));
					regA100.setVlPis(BigDecimal.valueOf(valorPis.doubleValue()));
					regA100.setVlBcCofins(BigDecimal.valueOf(baseCofins.doubleValue()));
					regA100.setVlCofins(BigDecimal.valueOf(valorCofins.doubleValue()));

					// Incoming notes of the same partner, number, series and date are merged into one A100
					if ("E".equals(regA100Rs.getString("ENTSAI"))) {
						BigDecimal antCodParc = regA100Rs.getBigDecimal("CODPARC");
						BigDecimal antNumNota = regA100Rs.getBigDecimal("NUMNOTA");
						String antSerieNota = regA100Rs.getString("SERIENOTA");
						Timestamp antData = regA100Rs.getTimestamp("DTDOC");

						// Only adjacent rows are merged, so matching incoming notes must come out
						// of the query one after another. The first row that differs in direction,
						// partner, number, series or date ends the group.
						while (regA100Rs.next()) {
							if ((!("E".equals(regA100Rs.getString("ENTSAI"))))
									|| (antCodParc.compareTo(regA100Rs.getBigDecimal("CODPARC")) != 0)
									|| (antNumNota.compareTo(regA100Rs.getBigDecimal("NUMNOTA")) != 0)
									|| (!(antSerieNota.equals(regA100Rs.getString("SERIENOTA"))))
									|| (antData.compareTo(regA100Rs.getTimestamp("DTDOC")) != 0)) {
								break;
							}

							dmEFD.queTotDescItens.setNamedParameter("NUNOTA", regA100Rs.getBigDecimal("NUNOTA"));
							totDescItensRs = new ResultSetDecorator(dmEFD.queTotDescItens.executeQuery());
							if (totDescItensRs.next()) {
								regA100.setVlDesc(regA100Rs.getBigDecimal("VLRDESCSERV")
										.add(totDescItensRs.getBigDecimal("VLRDESC")));
							} else {
								// Here the row is skipped but stays inside the merged group, and
								// merging goes on with the next row.
								continue;
							}

							vlIss = regA100Rs.getBigDecimal("VLRISS").add(regA100Rs.getBigDecimal("VLRISSRETIDO"));
							regA100.setVlIss((vlIss.doubleValue() < 0) ? (BigDecimal.ZERO) : (vlIss));

							// Reset so that a merged note never carries over the retention of the
							// note before it.
							valor.setValue(0);
							base.setValue(0);
							aliquotaP.setValue(0);

							dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO,
									BigDecimal.valueOf(6L), valor, base, aliquotaP);
							// Retentions of merged notes add up into the single A100.
							regA100.setVlPisRet(regA100.getVlPisRet().add(BigDecimal.valueOf(valor.doubleValue())));

							dmEFD.getValorRetencao(regA100Rs.getBigDecimal("NUNOTA"), BigDecimal.ZERO,
									BigDecimal.valueOf(7L), valor, base, aliquotaP);
							regA100.setVlCofinsRet(regA100.getVlCofinsRet().add(BigDecimal.valueOf(valor.doubleValue())));

							gravaRegistroA110(regA100Rs, codEmp);

							ehPaisEstrangeiro = false;
							if ((regA100.getIndOper().equals("0")) && dadosParceiroRs.next()) {
								ehPaisEstrangeiro = this.ehPaisEstrangeiro(dadosParceiroRs.getBigDecimal("CODPAIS"));
								if (ehPaisEstrangeiro) {
									gravaRegistroA120(regA100Rs);
								}
							}
							// Reset so the A170 totals of each merged note are added only once.
							basePis.setValue(0);
							valorPis.setValue(0);
							baseCofins.setValue(0);
							valorCofins.setValue(0);

							gravaRegistroA170(codEmp, basePis, valorPis, baseCofins, valorCofins, contA170,
									regA100.getChave(), regA100Rs, ehPaisEstrangeiro, params);
							regA100.setVlBcPis(regA100.getVlBcPis().add(BigDecimal.valueOf(basePis.doubleValue())));
							regA100.setVlPis(regA100.getVlPis().add(BigDecimal.valueOf(valorPis.doubleValue())));
							regA100.setVlBcCofins(regA100.getVlBcCofins().add(BigDecimal.valueOf(baseCofins.doubleValue())));
							regA100.setVlCofins(regA100.getVlCofins().add(BigDecimal.valueOf(valorCofins.doubleValue())));

							regA100.setVlDoc(regA100.getVlDoc().add(regA100Rs.getBigDecimal("VLRCTB")));
							regA100.setVlDesc(regA100.getVlDesc().add(regA100Rs.getBigDecimal("VL_DESC")));
							regA100.setVlIss(regA100.getVlIss().add(regA100Rs.getBigDecimal("VL_ISS")));
						}
						// The inner merge loop always reads one row past its group, or runs off
						// the end. Stepping back one row lets the outer next() land on that row
						// again, so it is not lost. This needs a result set that can scroll
						// backwards.
						regA100Rs.previous();
					}
				}

				dmEFD.queMRegA100.add(regA100);
				result++;
			}
			return result;
		} finally {
			dmEFD.CloseRegA100(regA100Rs);
			if (totDescItensRs != null) {
				try {
					totDescItensRs.close();
				} catch (Exception ignored) {
				}
			}
			if (dadosParceiroRs != null) {
				try {
					dadosParceiroRs.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Adds an A110 for the note's standard observation. It adds nothing when A110 is not marked,
	 * the code is zero, the observation is missing, or GERAREFD is not "I".
	 */
	private void gravaRegistroA110(ResultSet regA100Rs, BigDecimal estabelecimento) throws Exception {
		if (!dmEFD.registroMarcado("A110")) {
			return;
		}

		BigDecimal codObsPadrao = regA100Rs.getBigDecimal("CODOBSPADRAO");
		if (codObsPadrao.intValue() == 0) {
			return;
		}
		// The observation is stored for 0450 before the GERAREFD check, so this happens even when
		// no A110 follows.
		dmEFD.guardarInf0450(codObsPadrao, fEmpresaUnificada);
		DynamicVO obsVO = dmEFD.getDadosObs(codObsPadrao);

		if (obsVO == null || !"I".equals(obsVO.asString("GERAREFD"))) {
			return;
		}

		queMRegA110Bean regA110 = new queMRegA110Bean();
		regA110.setReg("A110");
		regA110.setCodInf(Integer.toString(regA100Rs.getInt("CODOBSPADRAO")));

		// With COMPLEMENTOEFD "S", the note header's OBSERVACAO becomes the complement, and null
		// becomes empty.
		if ("S".equals(obsVO.asString("COMPLEMENTOEFD"))) {
			DynamicVO cabObsVo = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
					regA100Rs.getBigDecimal("NUNOTA"));
			regA110.setTxtCompl(StringUtils.getNullAsEmpty(cabObsVo.asString("OBSERVACAO")));
		} else {
			regA110.setTxtCompl("");
		}

		regA110.setChave(regA100Rs.getBigDecimal("NUNOTA"));

		// A110 records are grouped per NUNOTA, and the list is created on first use.
		List<queMRegA110Bean> list = dmEFD.queMRegA110.get(regA110.getChave());
		if (list == null) {
			list = new ArrayList<queMRegA110Bean>();
			dmEFD.queMRegA110.put(regA110.getChave(), list);
		}

		list.add(regA110);
	}

	/**
	 * Adds at most one A111 per note and process pair, with the key "nunota-nuProcesso". It adds
	 * none when A111 is not marked, the process is zero or less, or its number is empty.
	 */
	private void gravaRegistroA111(DadosProcesso dadosProc) throws Exception {
		String key = dadosProc.nunota + "-" + dadosProc.nuProcesso;
		queMRegA111Bean regA111 = dmEFD.queMRegA111Locate.get(key);

		if ((!dmEFD.registroMarcado("A111")) || (dadosProc.nuProcesso.intValue() <= 0) || (StringUtils.isEmpty(dadosProc.numProcesso))
				|| (regA111 != null)) {
			return;
		}

		// Only origin 1 produces a record; any other or null origin records an error.
		if ((dadosProc.indOrigProcesso != null) && (dadosProc.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL)) {
			regA111 = new queMRegA111Bean();
			regA111.setReg("A111");
			// This keeps the last 15 characters; a 20-character number drops its first 5.
			regA111.setNumProc(org.apache.commons.lang.StringUtils.right(dadosProc.numProcesso, 15));
			regA111.setIndProc(dadosProc.indOrigProcesso.toString());
			regA111.setChave(dadosProc.nunota);
			regA111.setNuProcesso(dadosProc.nuProcesso);

			dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso, dadosProc.indOrigProcesso,
					dadosProc.codEmp);

			// Registering the key makes a later call for the same pair return early.
			dmEFD.queMRegA111Locate.put(key, regA111);

			List<queMRegA111Bean> list = dmEFD.queMRegA111.get(regA111.getChave());
			if (list == null) {
				list = new ArrayList<queMRegA111Bean>();
				dmEFD.queMRegA111.put(regA111.getChave(), list);
			}

			list.add(regA111);
		} else {
			String msg = ". Esse processo não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
			gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "A111", msg);
		}
	}

	/**
	 * Adds one A120 record per row that queRegA120 returns for the note. Nothing is added when
	 * A120 is not marked for generation.
	 */
	private void gravaRegistroA120(ResultSet regA100Rs) throws Exception {

		if (!this.dmEFD.registroMarcado("A120")) {
			return;
		}

		ResultSet regA120Rs = null;
		try {

            BigDecimal nuNota = regA100Rs.getBigDecimal("NUNOTA");

			this.dmEFD.queRegA120.setNamedParameter("NUNOTA", nuNota);

			regA120Rs = new ResultSetDecorator(this.dmEFD.queRegA120.executeQuery());

			while (regA120Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				queMRegA120Bean regA120 = new queMRegA120Bean();

				regA120.setReg("A120");
				// The total comes from the A100 header, so every A120 row of the same note carries
				// the same value.
				regA120.setVlTotServ(regA100Rs.getBigDecimal("VLRCTB"));

				StringBuilder strCSTPis = new StringBuilder();
				MutableDouble dobValorPis = new MutableDouble(0.0D);
				MutableDouble dobBasePis = new MutableDouble(0.0D);
				MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
				MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

                StringBuilder strCSTCofins = new StringBuilder();
				MutableDouble dobValorCofins = new MutableDouble(0.0D);
				MutableDouble dobBaseCofins = new MutableDouble(0.0D);
				MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
				MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);

				this.dmEFD.getValoresPisCofins(nuNota, regA120Rs.getBigDecimal("SEQUENCIA"), regA100Rs.getString("ENTSAI"), regA100Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);

				regA120.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				regA120.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));

				regA120.setVlPisImp(regA120Rs.getBigDecimal("VLRPISIMP"));
				// A null payment date is written as an empty string rather than being formatted.
				if (regA120Rs.getObject("DTPAGPIS") == null) {
					regA120.setDtPagPis("");
				} else {
					regA120.setDtPagPis(DATE_FORMAT.format(regA120Rs.getDate("DTPAGPIS")));
				}

				regA120.setVlCofinsImp(regA120Rs.getBigDecimal("VLRCOFINSIMP"));
				if (regA120Rs.getObject("DTPAGCOFINS") == null) {
					regA120.setDtPagCofins("");
				} else {
					regA120.setDtPagCofins(DATE_FORMAT.format(regA120Rs.getDate("DTPAGCOFINS")));
				}

				// Service location is "1" for a foreign country and "0" otherwise.
				if (ehPaisEstrangeiro(regA100Rs.getBigDecimal("CODPAIS"))) {
					regA120.setLocExeServ("1");
				} else {
					regA120.setLocExeServ("0");
				}

				regA120.setChave(regA100Rs.getBigDecimal("NUNOTA"));

				// Records are grouped by NUNOTA. Calling this again for the same note appends to
				// the existing list instead of replacing it.
				List<queMRegA120Bean> list = this.dmEFD.queMRegA120.get(regA120.getChave());
				if (list == null) {
					list = new ArrayList<queMRegA120Bean>();
					this.dmEFD.queMRegA120.put((regA120.getChave()), list);
				}
				list.add(regA120);
			}

		} finally {
			// Close failures are swallowed so they cannot hide an exception raised in the try
			// block.
			if (regA120Rs != null) {
				try {
					regA120Rs.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Adds one A170 record per item and returns the summed PIS/COFINS bases and values through the
	 * mutable arguments. contItem belongs to the caller and keeps counting across calls.
	 */
	private void gravaRegistroA170(BigDecimal codEmpresa, MutableDouble basePis, MutableDouble valorPis, MutableDouble baseCofins, MutableDouble valorCofins, MutableInt contItem, BigDecimal chave, ResultSet regA100Rs, boolean ehPaisEstrangeiro, EfdPisConfinsBean params) throws Exception {


		// Totals are reset before the early return, so the caller reads zeros when A170 is not
		// marked.
		basePis.setValue(0.0D);
		valorPis.setValue(0.0D);
		baseCofins.setValue(0.0D);
		valorCofins.setValue(0.0D);

		if (!this.dmEFD.registroMarcado("A170")) {
			return;
		}

		ResultSet regA170Rs = null;
        ResultSet totItensServicoRs = null;
		try {

			BigDecimal nuNota = regA100Rs.getBigDecimal("NUNOTA");

			this.dmEFD.queRegA170.setNamedParameter("NUNOTA", nuNota);
			this.dmEFD.queRegA170.setNamedParameter("CODEMP", codEmpresa);
			this.dmEFD.queRegA170.setNamedParameter("TIPCTACTBEFD", empSendoGerada.asString("TIPCTACTBEFD"));
			this.dmEFD.queRegA170.setNamedParameter("CODTIPOPER", regA100Rs.getBigDecimal("CODTIPOPER"));
			this.dmEFD.queRegA170.setNamedParameter("DHTIPOPER", regA100Rs.getTimestamp("DHTIPOPER"));
			// The result must be scrollable because it is rewound twice: once for the discount
			// residue pass and once for the item loop.
			this.dmEFD.queRegA170.setScrollableResult(true);

			regA170Rs = new ResultSetDecorator(this.dmEFD.queRegA170.executeQuery());

			this.dmEFD.queTotItensServico.setNamedParameter("NUNOTA", nuNota);
			this.dmEFD.queTotItensServico.setNamedParameter("FSTEMBUT", "N");
			this.dmEFD.queTotItensServico.setNamedParameter("TEMKIT", "N");
			totItensServicoRs = new ResultSetDecorator(this.dmEFD.queTotItensServico.executeQuery());

			// The residue calculation walks the rows from the start.
			regA170Rs.beforeFirst();
			MutableDouble vlrResiduoDesc = new MutableDouble(calcularResiduoDesconto(regA170Rs, regA100Rs.getBigDecimal("VLRDESCSERV"), true));

			MutableDouble vlrTot = new MutableDouble();
			MutableDouble vlrDesc = new MutableDouble();
			MutableDouble vlrDescTot = new MutableDouble();
			MutableDouble baseIcms = new MutableDouble();
			MutableDouble aliqIcms = new MutableDouble();
			MutableDouble vlrRepRed = new MutableDouble();

			StringBuilder strCSTPis = new StringBuilder();
			MutableDouble dobValorPis = new MutableDouble(0.0D);
			MutableDouble dobBasePis = new MutableDouble(0.0D);
			MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
			MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

            StringBuilder strCSTCofins = new StringBuilder();
			MutableDouble dobValorCofins = new MutableDouble(0.0D);
			MutableDouble dobBaseCofins = new MutableDouble(0.0D);
			MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
			MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);


			String indicadorOrigemCredito;
			// The credit origin indicator is filled only when the operation indicator is "0". It
			// is "1" for a foreign country and "0" otherwise; for any other indicator it stays
			// empty.
			if ("0".equals(dmTSI.getIndOper(regA100Rs.getString("ENTSAI")))) {
				if (ehPaisEstrangeiro) {
					indicadorOrigemCredito = "1";
				} else {
					indicadorOrigemCredito = "0";
				}
			} else {
				indicadorOrigemCredito = "";
			}

			// the discount residue calculation moved the cursor
			regA170Rs.beforeFirst();
			while (regA170Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				prepararVariaveis(regA100Rs, regA170Rs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed, true);

				queMRegA170Bean regA170 = new queMRegA170Bean();

				regA170.setReg("A170");
				// Counted for every item. The count is used as the item number only when
				// SEQUENCIAFISCAL is 0, which getInt also returns for SQL NULL.
				contItem.add(1);

				if (regA170Rs.getInt("SEQUENCIAFISCAL") != 0) {
					regA170.setNumItem(regA170Rs.getInt("SEQUENCIAFISCAL"));
				} else {
					regA170.setNumItem(contItem.intValue());
				}

				regA170.setCodItem(dmEFD.getCodigoProduto(regA170Rs.getString("PRODUTONFE"), regA170Rs.getBigDecimal("CODPROD"), codEmpresa));
				regA170.setDescrCompl("");

				dmEFD.guardarProduto(regA170Rs.getBigDecimal("CODPROD"), regA170.getCodItem(), fEmpresaUnificada);

				regA170.setVlItem(BigDecimalUtil.truncate(vlrTot.doubleValue(), 2));
				// The discount combines the item discount, the share of the header discount and
				// vlrRepRed before being cut to two decimals.
				regA170.setVlDesc(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2));

				regA170.setNatBcCred(org.apache.commons.lang.StringUtils.defaultString(regA100Rs.getString("NATBCCRED")));
				regA170.setIndOrigCred(indicadorOrigemCredito);

				dmEFD.getValoresPisCofins(nuNota, regA170Rs.getBigDecimal("SEQUENCIA"), regA100Rs.getString("ENTSAI"), regA100Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);

				regA170.setCstPis(strCSTPis.toString());
				regA170.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				// CST "03" (parsed as 3) takes the per-unit rate instead of the percentage rate.
				// The empty check keeps parseInt from throwing on a missing CST.
				if (!org.apache.commons.lang.StringUtils.isEmpty(regA170.getCstPis()) && Integer.parseInt(regA170.getCstPis()) == 3) {
					regA170.setAliqPis(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()));
				} else {
					regA170.setAliqPis(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()));
				}
				regA170.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));

				regA170.setCstCofins(strCSTCofins.toString());
				regA170.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				if (!org.apache.commons.lang.StringUtils.isEmpty(regA170.getCstCofins()) && Integer.parseInt(regA170.getCstCofins()) == 3) {
					regA170.setAliqCofins(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()));
				} else {
					regA170.setAliqCofins(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()));
				}
				regA170.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));

				// M410 and M810 are written only when the operation indicator is "1".
				if ("1".equals(dmTSI.getIndOper(regA100Rs.getString("ENTSAI")))) {
					gravaRegistroM410(strCSTPis.toString(), regA100Rs.getString("ORIGEM"), regA100Rs.getBigDecimal("NUNOTA"), regA170Rs.getBigDecimal("SEQUENCIA"), regA170Rs.getBigDecimal("CODPROD"), regA100Rs.getBigDecimal("CODTIPOPER"), regA170Rs.getBigDecimal("NATEFDCONTM410M810"), regA100Rs.getBigDecimal("NATEFDCONTM410M810_TOP"), regA170.getVlItem(), params);
					gravaRegistroM810(strCSTCofins.toString(), regA100Rs.getString("ORIGEM"), regA100Rs.getBigDecimal("NUNOTA"), regA170Rs.getBigDecimal("SEQUENCIA"), regA170Rs.getBigDecimal("CODPROD"), regA100Rs.getBigDecimal("CODTIPOPER"), regA170Rs.getBigDecimal("NATEFDCONTM410M810"), regA100Rs.getBigDecimal("NATEFDCONTM410M810_TOP"), regA170.getVlItem(), params);
				}

				regA170.setCodCta(StringUtils.trim(StringUtils.trim(regA170Rs.getString("CTACTB"))));
				// getLong yields 0 for NULL, so a null or zero cost center becomes an empty
				// string.
				regA170.setCodCcus(regA170Rs.getLong("CODCENCUS") != 0 ? Long.toString(regA170Rs.getLong("CODCENCUS")) : "");

				String mensagemErroCtaCtb = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regA100Rs.getString("NUNOTA"), regA170Rs.getString("SEQUENCIA"), regA100Rs.getString("ORIGEM"));
				guardarContaContabil(regA170Rs.getString("CTACTB"), "A170", mensagemErroCtaCtb);

				dmEFD.guardarCentroCusto(regA170Rs.getBigDecimal("CODCENCUS"));

				regA170.setChave(chave);

				// A111 records are written in this order: PIS retention, COFINS retention, PIS,
				// COFINS.
				gravaRegistroA111(addDadosProcesso(TipoImposto.PISRET, regA170Rs, regA100Rs));
				gravaRegistroA111(addDadosProcesso(TipoImposto.COFINSRET, regA170Rs, regA100Rs));
				gravaRegistroA111(addDadosProcesso(TipoImposto.PIS, regA170Rs, regA100Rs));
				gravaRegistroA111(addDadosProcesso(TipoImposto.COFINS, regA170Rs, regA100Rs));

				List<queMRegA170Bean> list = this.dmEFD.queMRegA170.get(regA170.getChave());
				if (list == null) {
					list = new ArrayList<queMRegA170Bean>();
					this.dmEFD.queMRegA170.put(regA170.getChave(), list);
				}
				list.add(regA170);

				// Item amounts are summed into the caller's totals only after the record has been
				// stored.
				basePis.add(dobBasePis.doubleValue());
				valorPis.add(dobValorPis.doubleValue());
				baseCofins.add(dobBaseCofins.doubleValue());
				valorCofins.add(dobValorCofins.doubleValue());
			}
		} finally {
			if (regA170Rs != null) {
				try {
					regA170Rs.close();
				} catch (Exception ignored) {
				}
			}
            if (totItensServicoRs != null) {
                try {
                    totItensServicoRs.close();
                } catch (Exception ignored) {
                }
            }
		}
	}

    /**
     * Builds one C100 per document from the rows, merging consecutive continuation rows of an
     * entry note, and hands each one to GeraRegistroC100.
     */
    private int gravaRegistroC100(ResultSetDecorator rs_queRegC100, BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
        int result = 0;

        // Buffers are emptied first so nothing left from an earlier run is emitted with the first
        // document.
        dmEFD.queMRegC100.clear();
        dmEFD.queMRegC110.clear();
        dmEFD.queMRegC111.clear();
        dmEFD.queMRegC120.clear();
        dmEFD.queMRegC170.clear();
        dmEFD.cliMRegC175.clear();

        int contC170 = 0;

        // Rewinds the cursor; this and the later previous() and isLast() calls need a scrollable
        // result set.
        rs_queRegC100.beforeFirst();
        while (rs_queRegC100.next()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            // Rows are skipped entirely when INDESCRIT on the 0000 row is 1 and the model is 55,
            // 57, 65 or 67. The continuation loop applies the same filter.
            if ( (rs_queReg0000.getInt("INDESCRIT") != 1) || (!((rs_queRegC100.getInt("CODMODDOC") == 55) || (rs_queRegC100.getInt("CODMODDOC") == 57) || (rs_queRegC100.getInt("CODMODDOC") == 67) || (rs_queRegC100.getInt("CODMODDOC") == 65))) )
            {
                // Reset for every document so later steps see the current note's large-load
                // discount flag.
                booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar() && (dmNumeracao.confirmouDescontoGrandeCarga(rs_queRegC100.getInt("NUNOTA")));

                queMRegC100Bean regC100 = new queMRegC100Bean();
                regC100.setREG("C100");
                regC100.setIND_OPER(dmTSI.getIndOper(rs_queRegC100.getString("ENTSAI")));
                regC100.setIND_EMIT(dmTSI.getIndEmit(rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("BASENUMERACAO"), rs_queRegC100.getString("TIPMOV"), rs_queRegC100.getString("ATUALLIVFIS"), "T".equals(rs_queRegC100.getString("NFE"))));
                regC100.setCOD_MOD(dmTSI.getCodModDocGov(rs_queRegC100.getBigDecimal("CODMODDOC")));
                // A null series is passed as "0" only for the situation lookup; SER itself stays
                // unset when the series is empty.
                regC100.setCOD_SIT(dmTSI.getCodSit(rs_queRegC100.getString("CODMODDOC"), rs_queRegC100.getString("SERIENOTA") == null ? "0" : rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("ORIGEM"), rs_queRegC100.getString("STATUSNFE"), rs_queRegC100.getString("COMPLEMENTO"), rs_queRegC100.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(rs_queRegC100.getString("DTENTSAIINFO")) != null, BasDTSIService.ehNFeDeEstorno(rs_queRegC100.getString("NFE"),rs_queRegC100.getString("NFEESTORNO"),rs_queRegC100.getString("TIPMOV"))));
                if ((rs_queRegC100.getString("SERIENOTA") != null) && (rs_queRegC100.getString("SERIENOTA").length() > 0)) {
                    regC100.setSER(rs_queRegC100.getString("SERIENOTA"));
                }
                regC100.setNUM_DOC(rs_queRegC100.getLong("NUMNOTA"));

                // Situation codes 02 to 05 take the reduced path: values blanked, no participant,
                // dates or items.
                boolean booCancelado = ((regC100.getCOD_SIT().equals("02")) || (regC100.getCOD_SIT().equals("03")) || (regC100.getCOD_SIT().equals("04")) || (regC100.getCOD_SIT().equals("05")));
                if (booCancelado) {
                    if (regC100.getCOD_SIT().equals("02")) {
                        ResultSet rs_queCanc = dmEFD.AbrequeCanc(rs_queRegC100.getBigDecimal("NUNOTA").abs());
                        try {
                            // The key is written for periods starting on or after DAT_01_04_2012,
                            // or for any period when IND_EMIT is "0".
                            if ((params.getDtInicial().compareTo(DAT_01_04_2012) >= 0) || (IND_EMIT_PROPRIA.equals(regC100.getIND_EMIT()))) {
                                if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                                    regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                                }
                            }

                            if (rs_queCanc.next()) {
                                // IND_EMIT is recomputed from the cancellation row, so the key
                                // rule below is evaluated again with the new value, falling back
                                // to that row's key.
                                regC100.setIND_EMIT(dmTSI.getIndEmit(rs_queRegC100.getString("ENTSAI"), rs_queCanc.getString("BASENUMERACAO"), rs_queCanc.getString("TIPMOV"), rs_queCanc.getString("ATUALLIVFIS"), "T".equals(rs_queCanc.getString("NFE"))));
                                if ((params.getDtInicial().compareTo(DAT_01_04_2012) >= 0) || (IND_EMIT_PROPRIA.equals(regC100.getIND_EMIT()))) {
                                    if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                                        regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                                    } else {
                                        regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queCanc.getString("CHAVENFE")));
                                    }
                                }
                            }
                        } finally {
                            // Closed in finally so the cursor is released even when building the
                            // key throws.
                            dmEFD.ClosequeCanc(rs_queCanc);
                        }
                    } else {
                        // For codes 03 to 05 the key is set only when IND_EMIT is "0", falling
                        // back to CHAVENFENOTA.
                        if (IND_EMIT_PROPRIA.equals(regC100.getIND_EMIT())) {
                            if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                                regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                            } else {
                                regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
                            }
                        }
                    }

                    // Situation codes 02 to 05 show the auxiliary ST fields, which stay blank;
                    // other documents show the real ST fields, which are filled from the row.
                    regC100.setVL_BC_ICMS_STVisible(false);
                    regC100.setVL_ICMS_STVisible(false);
                    regC100.setVL_BC_ICMS_ST_AUXVisible(true);
                    regC100.setVL_ICMS_ST_AUXVisible(true);

                    // Empty strings rather than zero, so these fields are written empty for these
                    // situation codes.
                    regC100.setVL_DOC("");
                    regC100.setVL_DESC("");
                    regC100.setVL_ABAT_NT("");
                    regC100.setVL_MERC("");
                    regC100.setVL_FRT("");
                    regC100.setVL_SEG("");
                    regC100.setVL_OUT_DA("");
                    regC100.setVL_BC_ICMS("");
                    regC100.setVL_ICMS("");
                    regC100.setVL_BC_ICMS_ST_AUX("");
                    regC100.setVL_ICMS_ST_AUX("");
                    regC100.setVL_IPI("");
                    regC100.setVL_PIS("");
                    regC100.setVL_COFINS("");
                    regC100.setVL_PIS_ST("");
                    regC100.setVL_COFINS_ST("");

                    dmEFD.queMRegC100.add(regC100);
                } else {
                    regC100.setVL_BC_ICMS_ST_AUXVisible(false);
                    regC100.setVL_ICMS_ST_AUXVisible(false);
                    regC100.setVL_BC_ICMS_STVisible(true);
                    regC100.setVL_ICMS_STVisible(true);

                    regC100.setCOD_PART(dmTSI.getCodPart(rs_queRegC100.getString("ORIGEM"), rs_queRegC100.getString("EMPPARC"), regC100.getIND_OPER(), regC100.getCOD_MOD(), rs_queRegC100.getBigDecimal("CODPARC")));
                    if ( (!regC100.getCOD_PART().isEmpty()) && (rs_queRegC100.getInt("CODMODDOC") != 2) ) {
                        // COD_PART must hold only digits here; Integer.valueOf throws
                        // NumberFormatException otherwise. Model 2 documents register no
                        // participant.
                        dmEFD.guardarParceiro(BigDecimal.valueOf(Integer.valueOf(regC100.getCOD_PART())), fEmpresaUnificada);
                    }

                    regC100.setDT_DOC(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DTDOC"), "ddMMyyyy"));
                    regC100.setDT_E_S(StringUtils.formatTimestamp(rs_queRegC100.getTimestamp("DHMOV"), "ddMMyyyy"));

                    // Per-document state: the item counter, the sequence flag and the used item
                    // numbers start fresh for each C100.
                    contC170 = 0;
                    temSequenciaFiscalC170 = false;
                    listNumeroItensUsadosC170.clear();

                    boolean isNotaComContinuacao = false;

                    // These totals are seeded from the first row and grow as continuation rows are
                    // merged.
                    BigDecimal dobVlrNota = getC100VlrNota(rs_queRegC100);
                    BigDecimal dobVlrSeg = rs_queRegC100.getBigDecimal("VLRSEG");
                    BigDecimal dobVlrDesp = rs_queRegC100.getBigDecimal("VLRDESPESAS");
                    BigDecimal dobVlrIPI = rs_queRegC100.getBigDecimal("VLRIPI");
                    BigDecimal dobVlrFrete = BigDecimal.ZERO;
                    // A null TIPFRETE or "N" leaves the running freight at zero.
                    if ( (rs_queRegC100.getString("TIPFRETE") != null) && (!rs_queRegC100.getString("TIPFRETE").equals("N")) ) {
                        dobVlrFrete = rs_queRegC100.getBigDecimal("VLRFRETE");
                    }

                    BigDecimal dobBaseSubst = rs_queRegC100.getBigDecimal("BASERETENCAO");
                    BigDecimal dobVlrSubst = rs_queRegC100.getBigDecimal("ICMSRETENCAO");
                    BigDecimal dobBaseICMS = rs_queRegC100.getBigDecimal("BASEICMS");
                    BigDecimal dobVlrICMS = rs_queRegC100.getBigDecimal("VLRICMS");

                    regC100.setVL_DOC(formatFloat(getC100VlrNota(rs_queRegC100)));
                    if ( (params.getDtInicial().compareTo(DAT_01_04_2012) >= 0) || (IND_EMIT_PROPRIA.equals(regC100.getIND_EMIT())) ) {
                        if (!StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")).isEmpty()) {
                            regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFE")));
                        } else {
                            regC100.setCHV_NFE(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CHAVENFENOTA")));
                        }
                    }
                    regC100.setIND_PGTO(ComercialUtils.getIndicadorPagamento(rs_queRegC100.getInt("ATUALFIN"), rs_queRegC100.getInt("CODTIPVENDA"), params.getVersao(), 2, rs_queRegC100.getString("SUBTIPOVENDA")));
                    // Discount and abatement start at zero; they are replaced by item totals only
                    // when ORIGEM is not "F".
                    BigDecimal dobVlrDescTot = BigDecimal.ZERO;
                    regC100.setVL_DESC(formatFloat(dobVlrDescTot));
                    regC100.setVL_ABAT_NT(formatFloat(BigDecimal.ZERO));
                    regC100.setIND_FRT(getInd_Frt(StringUtils.getNullAsEmpty(rs_queRegC100.getString("CIF_FOB")), params));
                    if (("N").equals(rs_queRegC100.getString("TIPFRETE"))) {
                        regC100.setVL_FRT(formatFloat(BigDecimal.ZERO));
                    } else {
                        regC100.setVL_FRT(formatFloat(rs_queRegC100.getBigDecimal("VLRFRETE")));
                    }

                    regC100.setVL_SEG(formatFloat(rs_queRegC100.getBigDecimal("VLRSEG")));
                    regC100.setVL_OUT_DA(formatFloat(rs_queRegC100.getBigDecimal("VLRDESPESAS")));
                    regC100.setVL_IPI(formatFloat(rs_queRegC100.getBigDecimal("VLRIPI")));
                    regC100.setVL_PIS_ST(formatFloat(BigDecimal.ZERO));
                    regC100.setVL_COFINS_ST(formatFloat(BigDecimal.ZERO));
                    // The ST base and value are stored as BigDecimal, unlike the formatted fields
                    // around them.
                    regC100.setVL_BC_ICMS_ST(rs_queRegC100.getBigDecimal("BASERETENCAO"));
                    regC100.setVL_ICMS_ST(rs_queRegC100.getBigDecimal("ICMSRETENCAO"));
                    regC100.setCHAVE(rs_queRegC100.getBigDecimal("NUNOTA"));
                    regC100.setVL_BC_ICMS(formatFloat(rs_queRegC100.getBigDecimal("BASEICMS")));
                    regC100.setVL_ICMS(formatFloat(rs_queRegC100.getBigDecimal("VLRICMS")));

                    dmEFD.queMRegC100.add(regC100);

                    String obs = getTGFCAB(rs_queRegC100.getBigDecimal("NUNOTA"));
                    gravaRegistroC110(rs_queRegC100.getBigDecimal("CODOBSPADRAO"), StringUtils.getNullAsEmpty(obs), regC100.getIND_EMIT(), rs_queRegC100.getBigDecimal("CODMODDOC"), codEstabelecimento, rs_queRegC100.getBigDecimal("NUNOTA"));
                    // ORIGEM "F" documents get no C120 or C170, so VL_MERC stays unset for them.
                    if (!"F".equals(rs_queRegC100.getString("ORIGEM"))) {
                        GravaRegistroC120(rs_queRegC100);
                        contC170 = gravaRegistroC170(rs_queRegC100, regC100, codEstabelecimento, params, contC170, isNotaComContinuacao);

                        // gravaRegistroC170 leaves only its own call's totals in these fields, so
                        // they are copied into locals that add up the totals across continuation
                        // rows.
                        BigDecimal TotItens = fVlrTotalItens;
                        BigDecimal VlrDescTot = fVlrDescItens;
                        BigDecimal VlrRepRedTot = fVlrRepRedItens;

                        regC100.setVL_MERC(formatFloat(fVlrTotalItens));
                        regC100.setVL_DESC(formatFloat(fVlrDescItens));
                        regC100.setVL_ABAT_NT(formatFloat(fVlrRepRedItens));

                        // Nota de entrada com continuação: as linhas seguintes do mesmo documento
                        // (parceiro, número, série e data) são somadas neste C100.
                        if ( ("E".equals(rs_queRegC100.getString("ENTSAI"))) && (!rs_queRegC100.isLast()) ) {
                            BigDecimal antCodParc = rs_queRegC100.getBigDecimal("CODPARC");
                            BigDecimal antNumNota = rs_queRegC100.getBigDecimal("NUMNOTA");
                            String antSerieNota = rs_queRegC100.getString("SERIENOTA");
                            Timestamp antDhMov = rs_queRegC100.getTimestamp("DHMOV");

                            // Peeks at the next row to decide whether it continues this document.
                            rs_queRegC100.next();

                            if ( ("E".equals(rs_queRegC100.getString("ENTSAI"))) && (!"F".equals(rs_queRegC100.getString("ORIGEM"))) && (antCodParc.compareTo(rs_queRegC100.getBigDecimal("CODPARC")) == 0) && (antNumNota.compareTo(rs_queRegC100.getBigDecimal("NUMNOTA")) == 0) && (antSerieNota.equals(rs_queRegC100.getString("SERIENOTA"))) && (antDhMov.compareTo(rs_queRegC100.getTimestamp("DHMOV")) == 0) ) {
                                do {
                                    BackgroundProcess.getInstance().isCanceledProcess();
                                    // Marks the document as merged; gravaRegistroC170 receives it,
                                    // and it enables the item-number check after the items are
                                    // collected.
                                    isNotaComContinuacao = true;

                                    // A continuation row that fails the model filter still counts
                                    // as part of the same document and advances the loop, but adds
                                    // nothing to the totals.
                                    if ( (rs_queReg0000.getInt("INDESCRIT") != 1) || (!((rs_queRegC100.getInt("CODMODDOC") == 55) || (rs_queRegC100.getInt("CODMODDOC") == 57) || (rs_queRegC100.getInt("CODMODDOC") == 65) || (rs_queRegC100.getInt("CODMODDOC") == 67))) ) {

                                        dobVlrNota = dobVlrNota.add(getC100VlrNota(rs_queRegC100));
                                        dobVlrSeg = dobVlrSeg.add(rs_queRegC100.getBigDecimal("VLRSEG"));
                                        dobVlrDesp = dobVlrDesp.add(rs_queRegC100.getBigDecimal("VLRDESPESAS"));
                                        dobVlrIPI = dobVlrIPI.add(rs_queRegC100.getBigDecimal("VLRIPI"));
                                        if (!"N".equals(rs_queRegC100.getString("TIPFRETE"))) {
                                            dobVlrFrete = dobVlrFrete.add(rs_queRegC100.getBigDecimal("VLRFRETE"));
                                        }

                                        dobBaseSubst = dobBaseSubst.add(rs_queRegC100.getBigDecimal("BASERETENCAO"));
                                        dobVlrSubst = dobVlrSubst.add(rs_queRegC100.getBigDecimal("ICMSRETENCAO"));
                                        dobBaseICMS = dobBaseICMS.add(rs_queRegC100.getBigDecimal("BASEICMS"));
                                        dobVlrICMS = dobVlrICMS.add(rs_queRegC100.getBigDecimal("VLRICMS"));

                                        regC100.setVL_DOC(formatFloat(dobVlrNota));
                                        regC100.setVL_FRT(formatFloat(dobVlrFrete));
                                        regC100.setVL_SEG(formatFloat(dobVlrSeg));
                                        regC100.setVL_OUT_DA(formatFloat(dobVlrDesp));

                                        regC100.setVL_BC_ICMS_ST(dobBaseSubst);
                                        regC100.setVL_ICMS_ST(dobVlrSubst);
                                        regC100.setVL_IPI(formatFloat(dobVlrIPI));
                                        regC100.setVL_BC_ICMS(formatFloat(dobBaseICMS));
                                        regC100.setVL_ICMS(formatFloat(dobVlrICMS));

                                        gravaRegistroC170(rs_queRegC100, regC100, codEstabelecimento, params, contC170, isNotaComContinuacao);
                                        TotItens = TotItens.add(fVlrTotalItens);
                                        VlrDescTot = VlrDescTot.add(fVlrDescItens);
                                        VlrRepRedTot = VlrRepRedTot.add(fVlrRepRedItens);

                                        regC100.setVL_MERC(formatFloat(TotItens));
                                        regC100.setVL_DESC(formatFloat(VlrDescTot));
                                        regC100.setVL_ABAT_NT(formatFloat(VlrRepRedTot));
                                    }
                                } while (
                                        (rs_queRegC100.next()) && 
                                        ("E".equals(rs_queRegC100.getString("ENTSAI"))) &&
                                        (!"F".equals(rs_queRegC100.getString("ORIGEM"))) &&
                                        (antCodParc.compareTo(rs_queRegC100.getBigDecimal("CODPARC")) == 0) &&
                                        (antNumNota.compareTo(rs_queRegC100.getBigDecimal("NUMNOTA")) == 0) &&
                                        (antSerieNota.equals(rs_queRegC100.getString("SERIENOTA"))) &&
                                        (antDhMov.compareTo(rs_queRegC100.getTimestamp("DHMOV")) == 0)
                                );
                            }

                            // Steps back one row so the outer loop's next() lands on the first row
                            // that was not merged; without it that row would be skipped. When the
                            // peek or the merge loop ran past the end, this returns to the last
                            // row and the outer loop then ends.
                            rs_queRegC100.previous();
                        }
                    }

                    // PIS and COFINS are summed after merging, so the header covers items from
                    // every merged row plus all C175 entries.
                    Double dobVlrPIS = 0.0;
                    Double dobVlrCOFINS = 0.0;

                    for (queMRegC170Bean regC170 : dmEFD.queMRegC170) {
                        BackgroundProcess.getInstance().isCanceledProcess();

                        dmEFD.guardarProduto(regC170.getCODPROD(), regC170.getCOD_ITEM(), fEmpresaUnificada);
                        dmEFD.guardarUnidade(regC170.getUNID(), fEmpresaUnificada, regC170.getUNIDADEPORPARCEIRO());
                        // The operation type comes from the current row, which after merging is
                        // the last merged row.
                        dmEFD.guardarTOP(rs_queRegC100.getBigDecimal("CODTIPOPER"), fEmpresaUnificada);

                        gravaRegistroC110(regC170.getCODOBSPADRAO(), regC170.getOBSERVACAO(), regC100.getIND_EMIT(), rs_queRegC100.getBigDecimal("CODMODDOC"), fEmpresaUnificada, rs_queRegC100.getBigDecimal("NUNOTA"));

                        dobVlrPIS = dobVlrPIS + regC170.getVL_PIS().doubleValue();
                        dobVlrCOFINS = dobVlrCOFINS + regC170.getVL_COFINS().doubleValue();

                        listNumeroItensUsadosC170.add(BigDecimalUtil.valueOf(regC170.getNUM_ITEM()));
                    }

                    // Item numbers are checked only for merged documents with a fiscal sequence; a
                    // failure is recorded through gravarErro and generation goes on.
                    if(isNotaComContinuacao && temSequenciaFiscalC170) {
                        String mensagemErro = dmEFD.getErroValidacaoNumeroItem(listNumeroItensUsadosC170);
                        if(StringUtils.isNotEmpty(mensagemErro)){
                            gravarErro(params, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO,rs_queRegC100.getString("ORIGEM"), "C170", mensagemErro);
                        }
                    }

                    for (cliMRegC175Bean regC175 : dmEFD.cliMRegC175.values()) {
                        dobVlrPIS = dobVlrPIS + PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlPis()).doubleValue();
                        dobVlrCOFINS = dobVlrCOFINS + PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlCofins()).doubleValue();
                    }

                    regC100.setVL_PIS(formatFloat(BigDecimal.valueOf(dobVlrPIS)));
                    regC100.setVL_COFINS(formatFloat(BigDecimal.valueOf(dobVlrCOFINS)));
                }

                // The record is emitted for situation codes 02 to 05, for documents with at least
                // one C170 item, or whenever isTirarIss is off. ORIGEM "F" documents never get
                // items, so they depend on the last condition.
                if ((booCancelado) || (!dmEFD.queMRegC170.isEmpty()) || (!params.isTirarIss())) {
                    result = GeraRegistroC100();

                    qtdRegC100 = qtdRegC100 + result;
                }

                // Cleared after each document so the next one starts with empty buffers, including
                // after skipped emission.
                dmEFD.queMRegC100.clear();
                dmEFD.queMRegC110.clear();
                dmEFD.queMRegC111.clear();
                dmEFD.queMRegC120.clear();
                dmEFD.queMRegC170.clear();
                dmEFD.cliMRegC175.clear();
            }
        }

        // Returns the count from the last GeraRegistroC100 call only; the running total over all
        // documents is kept in qtdRegC100.
        return result;
    }
	
	/**
	 * Returns an empty string when the note has no row; the result set is closed on both paths.
	 */
	private String getTGFCAB(BigDecimal nuNota) throws Exception{

		queObsNota.setNamedParameter("NUNOTA", nuNota);
		final ResultSet rsObsNota = queObsNota.executeQuery();
		try{
			if(rsObsNota.next())
				return rsObsNota.getString("OBSERVACAO");
			else
				return "";
		}finally{
			rsObsNota.close();
		}
	}
	
	/**
	 * Writes each C100 line followed by its C110, C111, C120, C170 and C175 children, in that
	 * order. Only C100 lines are counted in the result; child counts add up in the fields across
	 * all C100s.
	 */
	private int GeraRegistroC100() throws Exception {
		int result = 0;
		
		for (queMRegC100Bean bean : dmEFD.queMRegC100) {
			// Cancellation is checked before every line is written.
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTxt(bean, bean.getREG());
			result++;
			qtdRegC110 = qtdRegC110 + this.GeraRegistroC110();
			qtdRegC111 = qtdRegC111 
					+ geraRegistroComum("C111", dmEFD.queMRegC111);
			qtdRegC120 = qtdRegC120 
					+ geraRegistroComum("C120", dmEFD.queMRegC120);
			qtdRegC170 = qtdRegC170 + this.GeraRegistroC170();
			
			qtdRegC175 = qtdRegC175
					+ geraRegistroComum("C175", dmEFD.cliMRegC175);
		}

		return result;
	}
	
	private int GeraRegistroC170() throws Exception {
		int result = 0;

		for (queMRegC170Bean bean : dmEFD.queMRegC170) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}
	
	private int GeraRegistroC110() throws Exception {
		int result = 0;

		for (queMRegC110Bean bean : dmEFD.queMRegC110.values()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			insereLinhaTxt(bean, bean.getREG());
			result++;
		}
		return result;
	}	

	/**
	 * Returns the CSOSN padded to three digits (5 -> "005") or the product origin followed by the
	 * tax code padded to two digits (origin "0", code 40 -> "040").
	 */
	private String getCodCST(String indOper, String indEmit, String origProd, BigDecimal codParc, BigDecimal codTrib, BigDecimal CSOSN, String dtNeg, BigDecimal codEmp) throws Exception {
		
		String result = "";
		Boolean booCSOSN = false;

		dmEFD.queDadosParceiro.setNamedParameter("CODPARC", codParc);
		ResultSet dadosParceiroRs = new ResultSetDecorator(dmEFD.queDadosParceiro.executeQuery());
		try {
			dadosParceiroRs.next();
			// For operation "0", the CSOSN is used only when it is nonzero and either the company
			// is in the Simples Nacional (own issue or a Simples partner) or a Simples partner
			// issued it.
			if ("0".equals(indOper)) {
				if (dmNumeracao.ehEmpresaDoSimplesNacional(codEmp)) {
					if (CSOSN.compareTo(BigDecimal.ZERO) != 0 && 
						(IND_EMIT_PROPRIA.equals(indEmit) || "S".equals(dadosParceiroRs.getString("SIMPLES"))))
						booCSOSN = true;
				} else {
					if ("1".equals(indEmit) && "S".equals(dadosParceiroRs.getString("SIMPLES")) && (CSOSN.compareTo(BigDecimal.ZERO) != 0)) {
						booCSOSN = true;
					}
				}	
			} else {
				// Any other operation uses the CSOSN whenever it is nonzero.
				booCSOSN = CSOSN.compareTo(BigDecimal.ZERO) != 0;
			}

			if (booCSOSN) {
				result = StringUtils.padl(CSOSN, 3, '0');
			} else {
				result = dmTSI.getOrigemProduto(origProd, dtNeg) + StringUtils.padl(codTrib, 2, '0'); 
			}
		} finally {
			dadosParceiroRs.close();
		}
		return result;
	}
	

	// Cached per company; -1 when the lookup fails
	private BigDecimal getTopImpFiscal(BigDecimal codEmp) {
		if(topImpFiscalPorEmpresa.containsKey(codEmp)){
			return topImpFiscalPorEmpresa.get(codEmp);
		}
		
		BigDecimal topImpFiscal = null;
		try {
			topImpFiscal = ComercialUtils.getTopImpFiscal(codEmp).asBigDecimalOrZero("CODTIPOPER");
		}catch(Exception e) {
			// This fallback is cached too, so a failed company is not looked up again.
			topImpFiscal = BigDecimal.valueOf(-1l);
		}
		topImpFiscalPorEmpresa.put(codEmp, topImpFiscal);
		
		return topImpFiscal;
	}

    /**
     * Gravamos os itens de cada nota.
     */
    private int gravaRegistroC170(ResultSet rs_queRegC100, queMRegC100Bean RegC100, BigDecimal codEmp, EfdPisConfinsBean params, int contItem, boolean isNotaComContinuacao) throws Exception {
        // Builds the C170 item beans of one C100 note into dmEFD.queMRegC170, writing C111, C175,
        // M410 and M810 per item and lowering RegC100's ST totals. contItem is returned unchanged
        // when C170 is not marked, the note's CODTIPOPER matches getTopImpFiscal, or the note has
        // no items.
        int result;
        result = contItem;
        // Reset before any early return, so after each call the totals hold only this note's
        // items, or zero when nothing was written.
        this.fVlrTotalItens = BigDecimal.ZERO;
        this.fVlrDescItens = BigDecimal.ZERO;
        this.fVlrRepRedItens = BigDecimal.ZERO;
        if (!this.dmEFD.registroMarcado("C170")) {
            return result;
        }

        if (rs_queRegC100.getInt("CODTIPOPER") == getTopImpFiscal(rs_queRegC100.getBigDecimal("CODEMP")).intValue()) {
            return result;
        }

        this.dmEFD.booTirarISS = params.isTirarIss();
        this.dmEFD.setParamsQueTotItens(rs_queRegC100.getBigDecimal("NUNOTA"), RegC100.getCOD_MOD(), rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"));
        // With tirarIss the item query gets "S", otherwise "*".
        String usoProd = "S";

        if (!params.isTirarIss()) {
            usoProd = "*";
        }
            MutableDouble VlrResiduoDesc = new MutableDouble(0.0);

            MutableDouble curVlrTot = new MutableDouble(0.0);
            MutableDouble curVlrDesc = new MutableDouble(0.0);
            MutableDouble VlrDescTot = new MutableDouble(0.0);
            MutableDouble BaseICMS = new MutableDouble(0.0);
            MutableDouble AliqICMS = new MutableDouble(0.0);
            MutableDouble vlrRepRed = new MutableDouble(0.0);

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

            boolean agrupaProdNFe = ComercialUtils.agruparProdutosNfe(rs_queRegC100.getString("SERIENOTA"), rs_queRegC100.getString("TIPOIMPKIT"), rs_queRegC100.getString("AGRUPAPRODNFE"), rs_queRegC100.getString("DIGINFIMPORTA"), rs_queRegC100.getString("TIPMOV"));

            int paramORDITENS = ((BigDecimal)MGECoreParameter.getParameter("com.ordena.itens.impressao.nfe")).intValue();
            boolean incOrdemDescrProd = agrupaProdNFe && paramORDITENS != 3;
            // Opened outside the try. Once it opens, the finally closes it on every path,
            // including the early return for an empty note.
            ResultSet rs_queRegC170 = this.dmEFD.abreRegC170(rs_queRegC100.getBigDecimal("NUNOTA"), codEmp, rs_queRegC100.getString("ENTSAI"), usoProd, this.empSendoGerada.asString("TIPCTACTBEFD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC100.getTimestamp("DHTIPOPER"), incOrdemDescrProd);
        try {
            if (!rs_queRegC170.next()) {
                    // An empty item set is logged as an error only when ISS is kept. With tirarIss
                    // it returns quietly.
                    if (!params.isTirarIss()) {
                        gravarErro(params, rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC100.getString("ORIGEM"), "C170", "Linha encontrada na TGFLIV e não existe na TGFITE");
                    }
                    return result;
            }
            if (!isNotaComContinuacao) {
                // Only the first part of a note decides the numbering. A nonzero SEQUENCIAFISCAL
                // on its first row numbers every item by fiscal sequence, and continuation parts
                // keep that choice, so one note is numbered one way throughout.
                temSequenciaFiscalC170 = rs_queRegC170.getBigDecimal("SEQUENCIAFISCAL").compareTo(BigDecimal.ZERO) != 0;
            }
            if (rs_queRegC100.getString("ORIGEM").equals("E")) {
                // The emptiness check already moved onto the first row. Stepping back puts the
                // cursor before it, so calcularResiduoDesconto starts from the top. beforeFirst
                // rewinds again for the loop. Both moves need a scrollable result set.
                rs_queRegC170.previous();
                VlrResiduoDesc = new MutableDouble(calcularResiduoDesconto(rs_queRegC170, rs_queRegC100.getBigDecimal("VLRDESCTOT")));
                rs_queRegC170.beforeFirst();

                while (rs_queRegC170.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                        prepararVariaveis(rs_queRegC100, rs_queRegC170, curVlrTot, curVlrDesc, VlrDescTot, VlrResiduoDesc, BaseICMS, AliqICMS, vlrRepRed);
                    queMRegC170Bean RegC170 = new queMRegC170Bean();

                    RegC170.setCODPRODVisible(false);
                    RegC170.setCODOBSPADRAOVisible(false);
                    RegC170.setNUNOTAVisible(false);
                    RegC170.setSEQUENCIAVisible(false);
                    RegC170.setUSOPRODVisible(false);
                    RegC170.setOBSERVACAOVisible(false);
                    RegC170.setREG("C170");
                    RegC170.setNUNOTA(rs_queRegC170.getBigDecimal("NUNOTA"));
                    RegC170.setSEQUENCIA(rs_queRegC170.getBigDecimal("SEQUENCIA"));
                    RegC170.setUSOPROD(rs_queRegC170.getString("USOPROD"));

                    // Counted before any grouping. A merged item gives the number back further
                    // down.
                    result++;
                    if (temSequenciaFiscalC170) {
                        RegC170.setNUM_ITEM(rs_queRegC170.getInt("SEQUENCIAFISCAL"));
                    } else {
                        RegC170.setNUM_ITEM(result);
                    }
                    RegC170.setORDITENS(paramORDITENS);
                    if (agrupaProdNFe) {
                        RegC170.setAGRUPAEMISSAOPROPRIA(true);
                    }
                    RegC170.setCOD_ITEM(this.dmEFD.getCodigoProduto(rs_queRegC170.getString("PRODUTONFE"), rs_queRegC170.getBigDecimal("CODPROD"), codEmp));
                    RegC170.setDESCR_COMPL(rs_queRegC170.getString("COMPLDESC").trim());
                    RegC170.setQTD(rs_queRegC170.getBigDecimal("QTDNEG"));

                    // A non-empty CODVOLPARC wins and UNIDADEPORPARCEIRO records that. A null
                    // CODVOLPARC also takes the else branch.
                    if ("".equals(rs_queRegC170.getString("CODVOLPARC"))) {
                        RegC170.setUNID(rs_queRegC170.getString("CODVOLPRO"));
                        RegC170.setUNIDADEPORPARCEIRO("N");
                    } else {
                        RegC170.setUNID(rs_queRegC170.getString("CODVOLPARC"));
                        RegC170.setUNIDADEPORPARCEIRO("S");
                    }

                    // VL_ITEM goes through truncate with 2 places, but fVlrTotalItens adds the
                    // value as read. The sum of item fields can therefore differ from the total.
                    RegC170.setVL_ITEM(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2));
                    fVlrTotalItens = fVlrTotalItens.add(BigDecimal.valueOf(curVlrTot.doubleValue()));
                    // VL_DESC includes vlrRepRed, but fVlrDescItens does not. vlrRepRed is summed
                    // apart in fVlrRepRedItens.
                    RegC170.setVL_DESC(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue() + VlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2));
                    fVlrDescItens = fVlrDescItens.add(BigDecimal.valueOf(curVlrDesc.doubleValue() + VlrDescTot.doubleValue()));
                    fVlrRepRedItens = fVlrRepRedItens.add(BigDecimal.valueOf(vlrRepRed.doubleValue()));
                    // The mapping is inverted: ATUALESTOQUE 0 gives IND_MOV "1", and any other
                    // value gives "0".
                    if (rs_queRegC170.getInt("ATUALESTOQUE") == 0) {
                        RegC170.setIND_MOV("1");
                    } else {
                        RegC170.setIND_MOV("0");
                    }

                        RegC170.setCST_ICMS(getCodCST(RegC100.getIND_OPER(), RegC100.getIND_EMIT(), rs_queRegC170.getString("ORIGPROD"), rs_queRegC100.getBigDecimal("CODPARC"), rs_queRegC170.getBigDecimal("CODTRIB"), rs_queRegC170.getBigDecimal("CSOSN"), DATE_FORMAT.format(rs_queRegC100.getTimestamp("DTDOC")), codEmp));

                    // JDBC column labels are case-insensitive, so "NUNota" reads the NUNOTA
                    // column.
                    RegC170.setCFOP(this.dmEFD.getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNota"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV")).longValue());
                    RegC170.setCODNAT(rs_queRegC100.getLong("CODTIPOPER"));

                    RegC170.setVL_BC_ICMS(BigDecimal.valueOf(BaseICMS.doubleValue()));
                    RegC170.setALIQ_ICMS(BigDecimal.valueOf(AliqICMS.doubleValue()));
                    RegC170.setVL_ICMS(rs_queRegC170.getBigDecimal("VLRICMS_LIV"));
                    // A zero ICMS base clears the ICMS value. CFOPs 1601, 1602, 1603, 1604 and
                    // 1949 are the exception and keep VLRICMS_LIV.
                    if (BaseICMS.doubleValue() == 0.0 && RegC170.getCFOP() != 1601L && RegC170.getCFOP() != 1602L && RegC170.getCFOP() != 1603L && RegC170.getCFOP() != 1604L && RegC170.getCFOP() != 1949L) {
                        RegC170.setVL_ICMS(BigDecimal.ZERO);
                    }
                    // Checked after base and rate are set. CST "000" with both zero becomes the
                    // product origin followed by "30".
                    if (RegC170.getCST_ICMS().equals("000") && RegC170.getVL_BC_ICMS().doubleValue() == 0.0 && RegC170.getALIQ_ICMS().doubleValue() == 0.0) {
                        RegC170.setCST_ICMS(new StringBuilder().append(this.dmTSI.getOrigemProduto(rs_queRegC170.getString("ORIGPROD"), DATE_FORMAT.format(rs_queRegC100.getTimestamp("DTDOC")))).append("30").toString());
                    }

                    RegC170.setVL_BC_ICMS_ST(rs_queRegC170.getBigDecimal("BASERETENCAO"));
                    RegC170.setVL_ICMS_ST(rs_queRegC170.getBigDecimal("ICMSRETENCAO"));
                    // Without ST credit on entries, ST leaves the item for CFOPs 5411 and 6411,
                    // and for CFOPs 1000 to 3999 when temInscNaUf is false for the reg 0000 UF, or
                    // when the entry is neither an ST return nor an ST refund.
                    if (!this.booCredSTEnt && (RegC170.getVL_ICMS_ST().doubleValue() > 0.0 || RegC170.getVL_BC_ICMS_ST().doubleValue() > 0.0) && ((RegC170.getCFOP() >= 1000L && RegC170.getCFOP() <= 3999L && (!this.dmEFD.temInscNaUf(this.rs_queReg0000.getString("UF"), rs_queRegC100.getBigDecimal("CODPARC"), this.listInscEstUF) || (!this.dmEFD.entradaDeDevolucaoDeST(RegC170.getCFOP(), rs_queRegC100.getString("TIPMOV")) && !this.dmEFD.entradaDeRessarcimentoDeST(RegC170.getCFOP())))) || RegC170.getCFOP() == 5411L || RegC170.getCFOP() == 6411L)) {
                        // The header is lowered before the item values are zeroed, because the
                        // subtraction reads them. Header ST 50 and item ST 20 give header 30 and
                        // item 0.
                        RegC100.setVL_BC_ICMS_ST(RegC100.getVL_BC_ICMS_ST().subtract(RegC170.getVL_BC_ICMS_ST()));
                        RegC100.setVL_ICMS_ST(RegC100.getVL_ICMS_ST().subtract(RegC170.getVL_ICMS_ST()));
                        // If either header total goes negative, both are set to zero so they stay
                        // paired.
                        if (RegC100.getVL_BC_ICMS_ST().doubleValue() < 0.0 || RegC100.getVL_ICMS_ST().doubleValue() < 0.0) {
                            RegC100.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                            RegC100.setVL_ICMS_ST(BigDecimal.ZERO);
                        }
                        RegC170.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                        RegC170.setVL_ICMS_ST(BigDecimal.ZERO);
                    }
                    // Computed after the removal above, so removed items get 0. ST 18 on base 100
                    // gives 18.00. The nonzero check keeps the division defined.
                    if (RegC170.getVL_BC_ICMS_ST().doubleValue() != 0.0) {
                        RegC170.setALIQ_ST(BigDecimalUtil.getRounded(RegC170.getVL_ICMS_ST().divide(RegC170.getVL_BC_ICMS_ST(), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2));
                    } else {
                        RegC170.setALIQ_ST(BigDecimal.ZERO);
                    }
                    RegC170.setAliquotaStDin(rs_queRegC170.getBigDecimal("ALIQUOTAST_DIN"));
                    RegC170.setIvaStDin(rs_queRegC170.getBigDecimal("IVAST_DIN"));

                    // CSTIPI -1 means no IPI, and CST_IPI and IND_APUR stay blank. Otherwise the
                    // CST is left-padded to two characters.
                    if (rs_queRegC170.getInt("CSTIPI") == -1) {
                        RegC170.setCST_IPI("");
                        RegC170.setIND_APUR("");
                    } else {
                        RegC170.setCST_IPI(StringUtils.padl(rs_queRegC170.getLong("CSTIPI"), 2, '0'));

                        // IND_APUR is "1" only when SALDOLIVQUINZIPI is "D".
                        if (this.rs_queReg0000.getString("SALDOLIVQUINZIPI").equals("D")) {
                            RegC170.setIND_APUR("1");
                        } else {
                            RegC170.setIND_APUR("0");
                        }
                    }
                    RegC170.setCOD_ENQ("");
                    RegC170.setVL_BC_IPI(rs_queRegC170.getBigDecimal("BASEIPI"));
                    RegC170.setVL_IPI(rs_queRegC170.getBigDecimal("VLRIPI"));
                    // With a zero VL_IPI the rate is left blank whatever ALIQIPI holds.
                    if (RegC170.getVL_IPI().compareTo(BigDecimal.ZERO) == 0) {
                        RegC170.setALIQ_IPI("");
                    } else {
                        RegC170.setALIQ_IPI(PersistenceHelper.formatBigDecimal(rs_queRegC170.getBigDecimal("ALIQIPI"), 2));
                    }
                    // Fills the StringBuilder and MutableDouble outputs declared before the loop.
                    // The same holders serve every item.
                    this.dmEFD.getValoresPisCofins(rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", rs_queRegC170.getBigDecimal("CODPROD"));
                    RegC170.setCST_PIS(strCSTPis.toString());
                    RegC170.setVL_PIS(BigDecimal.valueOf(dobValorPis.doubleValue()));
                    // CST "03" is reported by quantity: the base goes to QUANT_BC_PIS, the
                    // percentage is blank, and the unit rate is written only when above zero.
                    // Other CSTs report the value base and a 4-place percentage.
                    if (!RegC170.getCST_PIS().equals("03")) {
                        RegC170.setVL_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                        RegC170.setALIQ_PIS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
                        RegC170.setQUANT_BC_PIS(BigDecimal.ZERO);
                        RegC170.setALIQ_PIS_V("");
                    } else {
                        RegC170.setVL_BC_PIS(BigDecimal.ZERO);
                        RegC170.setALIQ_PIS_P("");
                        RegC170.setQUANT_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                        RegC170.setALIQ_PIS_V(dobAliquotaVPis.toDouble().doubleValue() > 0.0 ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()), 4) : "");
                    }

                    RegC170.setCST_COFINS(strCSTCofins.toString());
                    RegC170.setVL_COFINS(BigDecimal.valueOf(dobValorCofins.doubleValue()));
                    // Same quantity-versus-value split as PIS.
                    if (!"03".equals(RegC170.getCST_COFINS())) {
                        RegC170.setVL_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                        RegC170.setALIQ_COFINS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
                        RegC170.setQUANT_BC_COFINS(BigDecimal.ZERO);
                        RegC170.setALIQ_COFINS_V("");
                    } else {
                        RegC170.setVL_BC_COFINS(BigDecimal.ZERO);
                        RegC170.setALIQ_COFINS_P("");
                        RegC170.setQUANT_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                        RegC170.setALIQ_COFINS_V(dobAliquotaVCofins.toDouble().doubleValue() > 0.0 ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()), 4) : "");
                    }
                    RegC170.setCOD_CTA(StringUtils.trim(rs_queRegC170.getString("CTACTB")));

                    // Passed along with the account so any report from guardarContaContabil names
                    // the note, item and origin.
                    String mensagemErroCtaCtb =String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ORIGEM"));
                    guardarContaContabil(rs_queRegC170.getString("CTACTB"), "C170", mensagemErroCtaCtb);

                    RegC170.setCHAVE(rs_queRegC170.getBigDecimal("NUNOTA"));
                    RegC170.setCODPROD(rs_queRegC170.getBigDecimal("CODPROD"));
                    RegC170.setCODOBSPADRAO(rs_queRegC170.getBigDecimal("CODOBSPADRAO"));
                    RegC170.setOBSERVACAO(rs_queRegC170.getString("OBSERVACAO"));

                        // One C111 per tax for each item.
                        gravaRegistroC111(addDadosProcesso(TipoImposto.PIS, rs_queRegC170, rs_queRegC100));
                        gravaRegistroC111(addDadosProcesso(TipoImposto.COFINS, rs_queRegC170, rs_queRegC100));
                    // Model 65 items never reach the C170 list, because continue skips the
                    // grouping below. M410 and M810 are written only when gravaRegistroC175
                    // returns true.
                    if (rs_queRegC100.getBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(65L)) == 0) {
                        if (gravaRegistroC175(RegC170, rs_queRegC100, RegC100, rs_queRegC170.getBigDecimal("VLRCTB"), params)) {
                            gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                            gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                        }
                        continue;
                    }
                    // For other models, M410 and M810 are written only for IND_OPER "1". Model 55
                    // also needs INDESCRIT "2".
                    if ("1".equals(RegC100.getIND_OPER()) && (!"55".equals(RegC100.getCOD_MOD()) || "2".equals(this.rs_queReg0000.getString("INDESCRIT")))) {
                        gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                        gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                    }

                    RegC170.setVLRUNIT(rs_queRegC170.getBigDecimal("VLRUNIT"));
                    RegC170.setCODTRIB(rs_queRegC170.getBigDecimal("CODTRIB"));

                    // Own-emission items with product grouping on may merge into an earlier item,
                    // except medicines by CODGENERO. With a fiscal sequence, merging is tried with
                    // that flag instead. A merge undoes the result++ above.
                    if (IND_EMIT_PROPRIA.equals(RegC100.getIND_EMIT()) && agrupaProdNFe && !ComercialUtils.isMedicamento(rs_queRegC170.getInt("CODGENERO"))) {
                        if (agrupouRegC170(RegC170, false)) {
                            result--;
                        }
                    } else {
                        if (temSequenciaFiscalC170) {
                            if (agrupouRegC170(RegC170, temSequenciaFiscalC170)) {
                                result--;
                            }
                        } else {
                            this.dmEFD.queMRegC170.add(RegC170);
                        }
                    }
                }

                // Cleared per note so its contents do not reach the next call.
                this.dmEFD.queMRegC170SeqNota.clear();
            } else {
                // Rewinds past the row taken by the emptiness check.
                rs_queRegC170.beforeFirst();

                while (rs_queRegC170.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    BigDecimal CodCFO = this.dmEFD.getCodCFO(rs_queRegC170, rs_queRegC100.getBigDecimal("NUNota"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"));
                    // Only rows with ORIGEM "A" under a convention other than ci31_99 are written.
                    // CFOPs 1604 and 2604 pass only under ci69_02. Other rows add nothing and are
                    // not counted.
                    if (this.convenioIcms != (ConvenioICMSEnum.ci31_99) && rs_queRegC100.getString("ORIGEM").equals("A") && ((CodCFO.intValue() != 1604 && CodCFO.intValue() != 2604) || this.convenioIcms == ConvenioICMSEnum.ci69_02)) {
                        // A stored rate is used when nonzero. Otherwise the rate is derived from
                        // value and base.
                        if (rs_queRegC170.getDouble("ALIQICMS") != 0.0D) {
                            AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC170.getBigDecimal("ALIQICMS"), 2).doubleValue());
                        } else {
                            try {
                                // 12 of ICMS on base 100 gives 12.00.
                                AliqICMS.setValue(BigDecimalUtil.getRounded(rs_queRegC170.getBigDecimal("VLRICMS").divide(rs_queRegC170.getBigDecimal("BASEICMS"), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2));
                            } catch (Exception e) {
                                AliqICMS.setValue(0.0D);
                            }
                        }

                        // Interest goes into both total and discount, so the net is unchanged.
                        // Total 100, discount 5 and interest 2 give 102 and 7, net 95.
                        if (this.booconfirmouDescontoGrandeCarga) {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").add(rs_queRegC170.getBigDecimal("VLRJUROS")));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC").add(rs_queRegC170.getBigDecimal("VLRJUROS")));
                            vlrRepRed.setValue(0.0D);
                        } else if (ComercialUtils.temValorLiquidoItemNfe(rs_queRegC100.getInt("CODMODDOC"), this.rs_queReg0000.getString("VLRLIQITEMNFE"), this.rs_queReg0000.getString("VLRLIQITEMNFCE"), rs_queRegC100.getString("VLRLIQITEMNFE"))) {
                            // With a relief motive, VLRREPRED stays apart and shows up in VL_DESC.
                            // Without one it is subtracted as well: 100 − 5 − 3 gives 92 with
                            // VL_DESC 0.
                            if (rs_queRegC170.getBigDecimal("CODMOTDESONERAICMS").compareTo(BigDecimal.ZERO) != 0) {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")));
                                curVlrDesc.setValue(0.0D);
                                vlrRepRed.setValue(rs_queRegC170.getBigDecimal("VLRREPRED"));
                            } else {
                                curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT").subtract(rs_queRegC170.getBigDecimal("VLRDESC")).subtract(rs_queRegC170.getBigDecimal("VLRREPRED")));
                                curVlrDesc.setValue(0.0D);
                                vlrRepRed.setValue(0.0D);
                            }
                        } else {
                            curVlrTot.setValue(rs_queRegC170.getBigDecimal("VLRTOT"));
                            curVlrDesc.setValue(rs_queRegC170.getBigDecimal("VLRDESC"));
                            vlrRepRed.setValue(rs_queRegC170.getBigDecimal("VLRREPRED"));
                        }

                        queMRegC170Bean RegC170 = new queMRegC170Bean();
                        RegC170.setCODPRODVisible(false);
                        RegC170.setCODOBSPADRAOVisible(false);
                        RegC170.setNUNOTAVisible(false);
                        RegC170.setSEQUENCIAVisible(false);
                        RegC170.setUSOPRODVisible(false);
                        RegC170.setOBSERVACAOVisible(false);
                        RegC170.setREG("C170");
                        RegC170.setNUNOTA(rs_queRegC170.getBigDecimal("NUNOTA"));
                        RegC170.setSEQUENCIA(rs_queRegC170.getBigDecimal("SEQUENCIA"));
                        RegC170.setUSOPROD(rs_queRegC170.getString("USOPROD"));

                        result++;
                        // This branch numbers by SEQUENCIA, not SEQUENCIAFISCAL.
                        if (temSequenciaFiscalC170) {
                            RegC170.setNUM_ITEM(rs_queRegC170.getBigDecimal("SEQUENCIA").longValue());
                        } else {
                            RegC170.setNUM_ITEM(result);
                        }
                        RegC170.setORDITENS(paramORDITENS);
                        if (agrupaProdNFe) {
                            RegC170.setAGRUPAEMISSAOPROPRIA(true);
                        }
                        RegC170.setCOD_ITEM(this.dmEFD.getCodigoProduto(rs_queRegC170.getString("PRODUTONFE"), rs_queRegC170.getBigDecimal("CODPROD"), codEmp));
                        // Here the description complement is always blank and CST_ICMS is always
                        // "000".
                        RegC170.setDESCR_COMPL("");
                        RegC170.setQTD(rs_queRegC170.getBigDecimal("QTDNEG"));
                        if ("".equals(rs_queRegC170.getString("CODVOLPARC"))) {
                            RegC170.setUNID(rs_queRegC170.getString("CODVOLPRO"));
                            RegC170.setUNIDADEPORPARCEIRO("N");
                        } else {
                            RegC170.setUNID(rs_queRegC170.getString("CODVOLPARC"));
                            RegC170.setUNIDADEPORPARCEIRO("S");
                        }
                        RegC170.setVL_ITEM(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2));
                        fVlrTotalItens = fVlrTotalItens.add(BigDecimal.valueOf(curVlrTot.doubleValue()));
                        RegC170.setVL_DESC(BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrRepRed.doubleValue()), 2));
                        fVlrDescItens = fVlrDescItens.add(BigDecimal.valueOf(curVlrDesc.doubleValue()));
                        fVlrRepRedItens = fVlrRepRedItens.add(BigDecimal.valueOf(vlrRepRed.doubleValue()));
                        if (rs_queRegC170.getDouble("ATUALESTOQUE") == 0.0D) {
                            RegC170.setIND_MOV("1");
                        } else {
                            RegC170.setIND_MOV("0");
                        }
                        RegC170.setCST_ICMS("000");
                        RegC170.setCFOP(CodCFO.longValue());
                        RegC170.setCODNAT(rs_queRegC100.getLong("CODTIPOPER"));
                        RegC170.setVL_BC_ICMS(rs_queRegC170.getBigDecimal("BASEICMS_LIV"));
                        RegC170.setALIQ_ICMS(BigDecimal.valueOf(AliqICMS.doubleValue()));
                        RegC170.setVL_ICMS(rs_queRegC170.getBigDecimal("VLRICMS_LIV"));
                        RegC170.setVL_BC_ICMS_ST(rs_queRegC170.getBigDecimal("BASERETENCAO"));
                        RegC170.setVL_ICMS_ST(rs_queRegC170.getBigDecimal("ICMSRETENCAO"));
                        if (!this.booCredSTEnt && (RegC170.getVL_ICMS_ST().doubleValue() > 0.0D || RegC170.getVL_BC_ICMS_ST().doubleValue() > 0.0D) && ((RegC170.getCFOP() >= 1000L && RegC170.getCFOP() <= 3999L && (!this.dmEFD.temInscNaUf(this.rs_queReg0000.getString("UF"), rs_queRegC100.getBigDecimal("CODPARC"), this.listInscEstUF) || (!this.dmEFD.entradaDeDevolucaoDeST(RegC170.getCFOP(), rs_queRegC100.getString("TIPMOV")) && !this.dmEFD.entradaDeRessarcimentoDeST(RegC170.getCFOP())))) || RegC170.getCFOP() == 5411L || RegC170.getCFOP() == 6411L)) {
                            RegC100.setVL_BC_ICMS_ST(RegC100.getVL_BC_ICMS_ST().subtract(RegC170.getVL_BC_ICMS_ST()));
                            RegC100.setVL_ICMS_ST(RegC100.getVL_ICMS_ST().subtract(RegC170.getVL_ICMS_ST()));
                            if (RegC100.getVL_BC_ICMS_ST().doubleValue() < 0.0D || RegC100.getVL_ICMS_ST().doubleValue() < 0.0D) {
                                RegC100.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                                RegC100.setVL_ICMS_ST(BigDecimal.ZERO);
                            }
                            RegC170.setVL_BC_ICMS_ST(BigDecimal.ZERO);
                            RegC170.setVL_ICMS_ST(BigDecimal.ZERO);
                        }
                        if (RegC170.getVL_BC_ICMS_ST().doubleValue() != 0.0D)
                            RegC170.setALIQ_ST(BigDecimalUtil.getRounded(RegC170.getVL_ICMS_ST().divide(RegC170.getVL_BC_ICMS_ST(), mathContext).multiply(BigDecimalUtil.CEM_VALUE), 2));
                        else
                            RegC170.setALIQ_ST(BigDecimal.ZERO);
                        RegC170.setAliquotaStDin(rs_queRegC170.getBigDecimal("ALIQUOTAST_DIN"));
                        RegC170.setIvaStDin(rs_queRegC170.getBigDecimal("IVAST_DIN"));
                        // IND_APUR is always blank in this branch, whatever SALDOLIVQUINZIPI says.
                        RegC170.setIND_APUR("");
                        if (rs_queRegC170.getBigDecimal("CSTIPI").compareTo(BigDecimal.valueOf(-1L)) == 0)
                            RegC170.setCST_IPI("");
                        else
                            RegC170.setCST_IPI(StringUtils.padl(rs_queRegC170.getString("CSTIPI"), 2, '0'));
                        RegC170.setCOD_ENQ("");
                        RegC170.setVL_BC_IPI(rs_queRegC170.getBigDecimal("BASEIPI"));
                        RegC170.setVL_IPI(rs_queRegC170.getBigDecimal("VLRIPI"));
                        if (RegC170.getVL_IPI().compareTo(BigDecimal.ZERO) == 0)
                            RegC170.setALIQ_IPI("");
                        else
                            RegC170.setALIQ_IPI(PersistenceHelper.formatBigDecimal(rs_queRegC170.getBigDecimal("ALIQIPI"), 2));
                        this.dmEFD.getValoresPisCofins(rs_queRegC100.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ENTSAI"), rs_queRegC100.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", rs_queRegC170.getBigDecimal("CODPROD"));
                        RegC170.setCST_PIS(strCSTPis.toString());
                        RegC170.setVL_PIS(BigDecimal.valueOf(dobValorPis.doubleValue()));

                        if (!RegC170.getCST_PIS().equals("03")) {
                            RegC170.setVL_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                            RegC170.setALIQ_PIS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
                            RegC170.setQUANT_BC_PIS(BigDecimal.ZERO);
                            RegC170.setALIQ_PIS_V("");
                        } else {
                            RegC170.setVL_BC_PIS(BigDecimal.ZERO);
                            RegC170.setALIQ_PIS_P("");
                            RegC170.setQUANT_BC_PIS(BigDecimal.valueOf(dobBasePis.doubleValue()));
                            RegC170.setALIQ_PIS_V(dobAliquotaVPis.toDouble().doubleValue() > 0.0D ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVPis.doubleValue()), 4) : "");
                        }
                        RegC170.setCST_COFINS(strCSTCofins.toString());
                        RegC170.setVL_COFINS(BigDecimal.valueOf(dobValorCofins.doubleValue()));
                        if (!"03".equals(RegC170.getCST_COFINS())) {
                            RegC170.setVL_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                            RegC170.setALIQ_COFINS_P(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
                            RegC170.setQUANT_BC_COFINS(BigDecimal.ZERO);
                            RegC170.setALIQ_COFINS_V("");
                        } else {
                            RegC170.setVL_BC_COFINS(BigDecimal.ZERO);
                            RegC170.setALIQ_COFINS_P("");
                            RegC170.setQUANT_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
                            RegC170.setALIQ_COFINS_V(dobAliquotaVCofins.toDouble().doubleValue() > 0.0D ? PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaVCofins.doubleValue()), 4) : "");
                        }
                        RegC170.setCOD_CTA(StringUtils.trim(rs_queRegC170.getString("CTACTB")));

                        String mensagemErroCtaCtb =String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC100.getString("ORIGEM"));
                        guardarContaContabil(rs_queRegC170.getString("CTACTB"), "C170", mensagemErroCtaCtb);

                        RegC170.setCHAVE(rs_queRegC170.getBigDecimal("NUNOTA"));
                        RegC170.setCODPROD(rs_queRegC170.getBigDecimal("CODPROD"));
                        RegC170.setCODOBSPADRAO(rs_queRegC170.getBigDecimal("CODOBSPADRAO"));
                        RegC170.setOBSERVACAO(rs_queRegC170.getString("OBSERVACAO"));

                        gravaRegistroC111(addDadosProcesso(TipoImposto.PIS, rs_queRegC170, rs_queRegC100));
                        gravaRegistroC111(addDadosProcesso(TipoImposto.COFINS, rs_queRegC170, rs_queRegC100));
                        if (rs_queRegC100.getBigDecimal("CODMODDOC").compareTo(BigDecimal.valueOf(65L)) == 0) {
                            if (gravaRegistroC175(RegC170, rs_queRegC100, RegC100, rs_queRegC170.getBigDecimal("VLRCTB"), params)) {
                                gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                                gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                            }
                            continue;
                        }
                        if ("1".equals(RegC100.getIND_OPER()) && (!"55".equals(RegC100.getCOD_MOD()) || "2".equals(this.rs_queReg0000.getString("INDESCRIT")))) {
                            gravaRegistroM410(strCSTPis.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);

                            gravaRegistroM810(strCSTCofins.toString(), rs_queRegC100.getString("ORIGEM"), rs_queRegC170.getBigDecimal("NUNOTA"), rs_queRegC170.getBigDecimal("SEQUENCIA"), rs_queRegC170.getBigDecimal("CODPROD"), rs_queRegC100.getBigDecimal("CODTIPOPER"), rs_queRegC170.getBigDecimal("NATEFDCONTM410M810"), rs_queRegC100.getBigDecimal("NATEFDCONTM410M810_TOP"), RegC170.getVL_ITEM(), params);
                        }
                        // Every written row in this branch goes straight into the list, without
                        // grouping.
                        this.dmEFD.queMRegC170.add(RegC170);
                    }
                }
            }
            // Sorted in both branches by the bean's natural order. With grouping, NUM_ITEM is then
            // rewritten 1..n in sorted order, so merges leave no gaps.
            Collections.sort(this.dmEFD.queMRegC170);
            result = 0;
            if (agrupaProdNFe) {
                for (queMRegC170Bean queMRegC170 : this.dmEFD.queMRegC170) {
                    result++;
                    queMRegC170.setNUM_ITEM(result);
                }
            }
        } finally {
                this.dmEFD.closeRegC170(rs_queRegC170);
        }
        return result;
    }
	
	/**
	 * Column names get the tax type appended, e.g. NUPROCESSOPIS or SEQPROCESSOCOFINSRET. Missing
	 * columns read through the helpers default to zero or "". SEQPROCESSO and INDORIGPROC are read
	 * directly and throw if absent.
	 */
	private DadosProcesso addDadosProcesso(TipoImposto tipoImp, ResultSet rs_Primario, ResultSet rs_Secundario) throws Exception
	{
		DadosProcesso dados = new DadosProcesso();
		if(rs_Primario != null) {
			dados.nunota = BigDecimalUtil.getValueOrZero(getBigDecimalFieldInResultSet("NUNOTA", rs_Primario));
			dados.sequencia = BigDecimalUtil.getValueOrZero(getBigDecimalFieldInResultSet("SEQUENCIA", rs_Primario));
			dados.nuProcesso = BigDecimalUtil.getValueOrZero(getBigDecimalFieldInResultSet("NUPROCESSO"+tipoImp, rs_Primario));
			dados.seqProcesso = BigDecimalUtil.getValueOrZero(rs_Primario.getBigDecimal("SEQPROCESSO"+tipoImp));
			dados.indOrigProcesso = BigDecimalUtil.getValueOrZero(rs_Primario.getBigDecimal("INDORIGPROC"+tipoImp));
			dados.numProcesso = StringUtils.getNullAsEmpty(getStringFieldInResultSet("NUMPROCESSO"+tipoImp, rs_Primario));
		}
		if(rs_Secundario != null) {
			dados.codEmp = getBigDecimalFieldInResultSet("CODEMP", rs_Secundario);
			// Falls back to the establishment when CODEMP is absent or null.
			if (dados.codEmp == null)
				dados.codEmp = fEstabelecimento;
			// ORIGEM and CHAVE replace the "" defaults and may be null.
			dados.origem = getStringFieldInResultSet("ORIGEM", rs_Secundario);
			dados.chave = getStringFieldInResultSet("CHAVE", rs_Secundario);
		}
		return dados;
	}
	
	private DadosRegComum addDadosRegComum(String cstPis, String cstCofins, String codModDoc, String cFOP,
			String infoCompl, BigDecimal vlrDesdob, BigDecimal descPis, BigDecimal descCofins, BigDecimal basePis,
			BigDecimal baseCofins, BigDecimal aliqPis, BigDecimal aliqCofins, ResultSet rs) throws Exception
	{
		DadosRegComum dados = new DadosRegComum();
		dados.cstPis = cstPis;
		dados.cstCofins = cstCofins;
		dados.codModDoc = codModDoc;
		dados.cFOP = cFOP;
		dados.infoCompl = infoCompl;
		dados.vlrDesdob = vlrDesdob;
		dados.descPis = descPis;
		dados.descCofins = descCofins;
		dados.basePis = basePis;
		dados.baseCofins = baseCofins;
		dados.aliqPis = aliqPis;
		dados.aliqCofins = aliqCofins;
		if(rs != null) {
			// A conta contábil do financeiro tem prioridade sobre a da nota
			if (StringUtils.isEmpty(rs.getString("CTACTB_FINANC")))
				dados.codCta = rs.getString("CTACTB_NOTA");
			else
				dados.codCta = rs.getString("CTACTB_FINANC");
			dados.origem = rs.getString("ORIGEM");
			dados.regimeEfd = rs.getString("REGIMEEFD");
			dados.nuFin = rs.getBigDecimal("NUFIN");
			dados.nuNota = rs.getBigDecimal("NUNOTA");
			dados.numNota = rs.getBigDecimal("NUMNOTA");
			dados.codParceiro = rs.getBigDecimal("CODPARC");
			// Each list starts with this row's own NUFIN and NUNOTA, null included.
			dados.numerosFinanceiros.add(rs.getBigDecimal("NUFIN"));
			dados.numerosNotas.add(rs.getBigDecimal("NUNOTA"));
		}
		return dados;
	}
	
	/**
	 * Values are stored as given. Unlike addDadosProcesso, nulls are not turned into zero.
	 */
	private DadosProcesso addDadosProcessoGeneric(
			BigDecimal nunota, BigDecimal sequencia, BigDecimal nuProcesso, 
			BigDecimal seqProcesso, BigDecimal indOrigProc, String numProcesso, BigDecimal codEmp, String origem, String chave) throws Exception
	{
		DadosProcesso dados = new DadosProcesso();
		dados.nunota = nunota;
		dados.sequencia = sequencia;
		dados.nuProcesso = nuProcesso;
		dados.seqProcesso = seqProcesso;
		dados.indOrigProcesso = indOrigProc;
		dados.numProcesso = numProcesso;
		dados.codEmp = codEmp;
		dados.origem = origem;
		dados.chave = chave;
		return dados;
	}
	
	/**
	 * Any SQLException, such as a column not in the query, yields null.
	 */
	private String getStringFieldInResultSet(String nomeField, ResultSet rs) {
		String result = null;
		try {
			result = rs.getString(nomeField);
		} catch (SQLException ignore) {
		}
		return result;
	}
	
	private BigDecimal getBigDecimalFieldInResultSet(String nomeField, ResultSet rs) {
		BigDecimal result = null;
		try {
			result = rs.getBigDecimal(nomeField);
		} catch (SQLException ignore) {
		}
		return result;
	}
	
	private boolean agrupouRegC170(queMRegC170Bean regC170, boolean temSequenciaFiscalC170)
	{
		boolean result = false;
		// With temSequenciaFiscalC170 false the item number in the key is replaced by 0, so items
		// from different positions of the same note merge whenever the other eleven fields match.
		String key = String.format("%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s-%s", (temSequenciaFiscalC170?regC170.getNUM_ITEM():0), regC170.getCOD_ITEM(), regC170.getCODTRIB(), regC170.getCST_IPI(), regC170.getCFOP(), regC170.getUSOPROD(), regC170.getUNID(), regC170.getVLRUNIT(), regC170.getALIQ_ICMS(), regC170.getALIQ_IPI(), regC170.getAliquotaStDin(), regC170.getIvaStDin());
		if (dmEFD.queMRegC170SeqNota.containsKey(key))
	    {
	    	result = true;
	    	queMRegC170Bean c170Orig = dmEFD.queMRegC170SeqNota.get(key);
	    	c170Orig.setQTD(c170Orig.getQTD().add(regC170.getQTD()));
	    	c170Orig.setVL_ITEM(c170Orig.getVL_ITEM().add(regC170.getVL_ITEM()));
	    	c170Orig.setVL_DESC(c170Orig.getVL_DESC().add(regC170.getVL_DESC()));
	    	c170Orig.setVL_BC_ICMS(c170Orig.getVL_BC_ICMS().add(regC170.getVL_BC_ICMS()));
	    	c170Orig.setVL_ICMS(c170Orig.getVL_ICMS().add(regC170.getVL_ICMS()));
	    	c170Orig.setVL_BC_ICMS_ST(c170Orig.getVL_BC_ICMS_ST().add(regC170.getVL_BC_ICMS_ST()));
	    	c170Orig.setVL_ICMS_ST(c170Orig.getVL_ICMS_ST().add(regC170.getVL_ICMS_ST()));
	    	c170Orig.setVL_BC_IPI(c170Orig.getVL_BC_IPI().add(regC170.getVL_BC_IPI()));
	    	c170Orig.setVL_IPI(c170Orig.getVL_IPI().add(regC170.getVL_IPI()));
	    	c170Orig.setVL_BC_PIS(c170Orig.getVL_BC_PIS().add(regC170.getVL_BC_PIS()));
	    	c170Orig.setQUANT_BC_PIS(c170Orig.getQUANT_BC_PIS().add(regC170.getQUANT_BC_PIS()));
	    	c170Orig.setVL_PIS(c170Orig.getVL_PIS().add(regC170.getVL_PIS()));
	    	c170Orig.setVL_BC_COFINS(c170Orig.getVL_BC_COFINS().add(regC170.getVL_BC_COFINS()));
	    	c170Orig.setQUANT_BC_COFINS(c170Orig.getQUANT_BC_COFINS().add(regC170.getQUANT_BC_COFINS()));
	    	c170Orig.setVL_COFINS(c170Orig.getVL_COFINS().add(regC170.getVL_COFINS()));
	    }
	    else
	    {
	    	dmEFD.queMRegC170.add(regC170);
	    	dmEFD.queMRegC170SeqNota.put(key, regC170);
	    }
		// True means the item was folded into an earlier one and must not be emitted on its own.
		return result;
	}
	private boolean gravaRegistroC175(queMRegC170Bean RegC170, ResultSet rs_queRegC100, queMRegC100Bean RegC100, BigDecimal vlOpr, EfdPisConfinsBean params) throws Exception
	{
        // C175 replaces C170 detail only when all of these hold: the period starts on or after
        // DAT_01_09_2014, INDESCRIT is 2, C175 is marked, the note is own-issued (IND_EMIT "0")
        // and the model is 65. Otherwise it returns false.
        if (	
        		params.getDtInicial().compareTo(LivDEFD.DAT_01_09_2014)>=0 && 
        		rs_queReg0000.getInt("INDESCRIT") == 2 &&
        		this.dmEFD.registroMarcado("C175") &&
        		(IND_EMIT_PROPRIA.equals(RegC100.getIND_EMIT())) &&
        		(rs_queRegC100.getInt("CODMODDOC") == 65)
        )
        {
        	// Grouping is by CFOP, both CSTs and both percentage rates. The per-quantity rates are
        	// not in the key, so a group keeps the first item's ALIQ_PIS_V and ALIQ_COFINS_V.
        	String key = String.format("%s-%s-%s-%s-%s", Long.toString(RegC170.getCFOP()),RegC170.getCST_PIS(),RegC170.getCST_COFINS(),RegC170.getALIQ_PIS_P(),RegC170.getALIQ_COFINS_P());
        	cliMRegC175Bean regC175 = this.dmEFD.cliMRegC175.get(key);
        	if (regC175 != null)
	        {
	            // VL_OPR is always summed. The other totals are stored as formatted strings, so
	            // each one is parsed, added and re-formatted, and only when the incoming value is
	            // non-zero.
	            regC175.setVlOpr(regC175.getVlOpr().add(vlOpr));

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_PIS()).doubleValue() != 0.0) {
		          	BigDecimal vlBcPis = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlBcPis()).add(RegC170.getVL_BC_PIS());
	            	regC175.setVlBcPis(PersistenceHelper.formatBigDecimal(vlBcPis));
	            }

	            if (RegC170.getQUANT_BC_PIS().doubleValue() != 0.00) {
	            	BigDecimal quantBcPis = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getQuantBcPis()).add(RegC170.getQUANT_BC_PIS());
	            	regC175.setQuantBcPis(PersistenceHelper.formatBigDecimal(quantBcPis));
	            }

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_PIS()).doubleValue() != 0.0) {
	            	BigDecimal vlPis = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlPis()).add(RegC170.getVL_PIS());
	            	regC175.setVlPis(PersistenceHelper.formatBigDecimal(vlPis));
	            }

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_COFINS()).doubleValue() != 0.0) {
	            	BigDecimal vlBcCofins = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlBcCofins()).add(RegC170.getVL_BC_COFINS());
	            	regC175.setVlBcCofins(PersistenceHelper.formatBigDecimal(vlBcCofins));
	            }

	            if (RegC170.getQUANT_BC_COFINS().doubleValue() != 0.00) {
	            	BigDecimal quantBcCofins = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getQuantBcCofins()).add(RegC170.getQUANT_BC_COFINS());
	            	regC175.setQuantBcCofins(PersistenceHelper.formatBigDecimal(quantBcCofins));
	            }

	            if (BigDecimalUtil.getValueOrZero(RegC170.getVL_COFINS()).doubleValue() != 0.0) {
	            	BigDecimal vlCofins = PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regC175.getVlCofins()).add(RegC170.getVL_COFINS());
	            	regC175.setVlCofins(PersistenceHelper.formatBigDecimal(vlCofins));
	            }
	            
	        }
	        else
	        {
	        	regC175 = new cliMRegC175Bean();
	            regC175.setReg("C175");
	            regC175.setcFOP(RegC170.getCFOP());
	            regC175.setCstPis(RegC170.getCST_PIS());
	            regC175.setCstCofins(RegC170.getCST_COFINS());
	            regC175.setAliqPis(RegC170.getALIQ_PIS_P());
	            regC175.setAliqCofins(RegC170.getALIQ_COFINS_P());
	            regC175.setVlOpr(vlOpr);

	            regC175.setVlBcPis(formatNonZeroOrBlank(RegC170.getVL_BC_PIS()));

	            // Quantities are blank when zero and otherwise use toString, not formatBigDecimal.
	            regC175.setQuantBcPis(RegC170.getQUANT_BC_PIS().doubleValue() == 0.0 ? "" : RegC170.getQUANT_BC_PIS().toString());
	            regC175.setAliqPisQuant(RegC170.getALIQ_PIS_V());

	            // The tax value is left blank only when both the tax and its base are zero. A zero
	            // tax on a non-zero base is written as a formatted zero.
	            if(BigDecimalUtil.getValueOrZero(RegC170.getVL_PIS()).doubleValue() == 0.0 && BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_PIS()).doubleValue() == 0.0)
	              regC175.setVlPis("");
	            else
	              regC175.setVlPis(PersistenceHelper.formatBigDecimal(RegC170.getVL_PIS()));

	            regC175.setVlBcCofins(formatNonZeroOrBlank(RegC170.getVL_BC_COFINS()));

	            regC175.setQuantBcCofins(RegC170.getQUANT_BC_COFINS().doubleValue() == 0.0 ? "" : RegC170.getQUANT_BC_COFINS().toString());
	            regC175.setAliqCofinsQuant(RegC170.getALIQ_COFINS_V());

	            // For COFINS the blank case stores null, where PIS stores an empty string.
	            if(BigDecimalUtil.getValueOrZero(RegC170.getVL_COFINS()).doubleValue() == 0.0 && BigDecimalUtil.getValueOrZero(RegC170.getVL_BC_COFINS()).doubleValue() == 0.0)
	              regC175.setVlCofins(null);
	            else
	              regC175.setVlCofins(PersistenceHelper.formatBigDecimal(RegC170.getVL_COFINS()));

	            regC175.setCodCta(RegC170.getCOD_CTA());
	
	            this.dmEFD.cliMRegC175.put(key, regC175);
	        }
	        return true;
        }
        return false;
	}
	
	/**
	 * Null and zero both give "".
	 */
	private String formatNonZeroOrBlank(BigDecimal valor) {
	    if(BigDecimalUtil.getValueOrZero(valor).doubleValue() == 0.0)
	        return "";
	    return PersistenceHelper.formatBigDecimal(valor);
	}
	
	private void guardarContaContabil(String ctaCtb, String registro, String mensagemErroCtaCtb) throws Exception
	{
		// An empty account is reported as an error only when the company has a CODEMPPLACTA and a
		// message was supplied. In every other case, including an empty account with no message,
		// it is handed to dmEFD.
		if ( ( BigDecimalUtil.getValueOrZero(empSendoGerada.asBigDecimal("CODEMPPLACTA") ).compareTo(BigDecimal.ZERO) != 0 )
				&& (org.apache.commons.lang.StringUtils.isEmpty(ctaCtb)) && !org.apache.commons.lang.StringUtils.isEmpty(mensagemErroCtaCtb) )
		{
           gravarErro(fparams,BigDecimal.ZERO,BigDecimal.ZERO,"",registro,mensagemErroCtaCtb + " Conta Contábil está vazia.");
		}
		else
			dmEFD.guardarContaContabil(ctaCtb, empSendoGerada, mensagemErroCtaCtb);
	}
	/**
	 * Delegates with partner 0, so no PARCEIRO field is written.
	 */
	private void gravarErro(EfdPisConfinsBean params, BigDecimal NuNota, BigDecimal Sequencia, String Origem, String Registro, String Mensagem)	throws Exception
	{
		gravarErro(params, NuNota, Sequencia, Origem, Registro, BigDecimal.ZERO, Mensagem);
	}
	
	private void gravarErro(EfdPisConfinsBean params, BigDecimal NuNota, BigDecimal Sequencia, String Origem, String Registro, BigDecimal codParceiro, String Mensagem)	throws Exception
	{
	    // The error file is created lazily on the first error and gets its header once. Later
	    // calls append through the same writer, which is not closed here.
	    if (!this.fbooCriouArqErro)
	    {
	      ArqErro = new BufferedWriter(new FileWriter(params.getFileError()));
	      Writeln(ArqErro, "EFD - Erros encontrados na geração do arquivo");
	      Writeln(ArqErro, "=============================================");
	      Writeln(ArqErro, "");
	
	      this.fbooCriouArqErro = true;
	    }
		String strAux = "REGISTRO: "+Registro;
	    // Zero or empty fields are omitted, e.g. "REGISTRO: C100    NUNOTA: 123    MENSAGEM: ...".
	    // NuNota, Sequencia and Origem must not be null.
	    if (NuNota.intValue() != 0)
	      strAux = strAux + "    NUNOTA: "+NuNota.toString(); 
	    if ((codParceiro != null) && (codParceiro.intValue() != 0))
	      strAux = strAux + "    PARCEIRO: " + codParceiro.toString();
	    if (Sequencia.intValue() != 0)
	      strAux = strAux + "    SEQUENCIA: "+Sequencia.toString();
	    if (!Origem.isEmpty())
	      strAux = strAux + "    ORIGEM: "+Origem;
	    strAux = strAux + "    MENSAGEM: " + Mensagem;
	    Writeln(ArqErro, strAux);
	}
	
	private void Writeln(BufferedWriter file, String line) throws Exception
	{
		file.write(line);
		// Lines end with CRLF.
		file.write("\r\n");
	}
	
	private void GravaRegistroC120(ResultSet rs_queRegC100) throws Exception {
	    // C120 is only built for notes whose ENTSAI is not "S", and only when C120 is marked.
	    if (!rs_queRegC100.getString("ENTSAI").equals("S") && this.dmEFD.registroMarcado("C120") ) {
		    // Faz pesquisa DI
		    ResultSet rs_queRegC120 = this.dmEFD.abreRegC120(rs_queRegC100.getBigDecimal("NUNOTA"), BigDecimal.ZERO );
		    try
		    {
			    // Grava registro C120
			    while (rs_queRegC120.next())
			    {
			    	BackgroundProcess.getInstance().isCanceledProcess();
			    	queMRegC120Bean regC120 = new queMRegC120Bean();
			    	regC120.setREG("C120");
			    	regC120.setDOCIMP(rs_queRegC120.getString("DOCIMP"));
			    	regC120.setNUMDI(StringFormatterUtility.nroPuro(rs_queRegC120.getString("NRODOCUMENTO")));
			    	regC120.setVLRPISIMP(rs_queRegC120.getBigDecimal("VLRPISIMP"));
			    	regC120.setVLRCOFINSIMP(rs_queRegC120.getBigDecimal("VLRCOFINSIMP"));
			    	regC120.setNUMACDRAW(rs_queRegC120.getString("NUMACDRAW"));
			    	// CHAVE ties each C120 to its parent note's NUNOTA.
			    	regC120.setCHAVE(rs_queRegC100.getBigDecimal("NUNOTA"));
			        this.dmEFD.queMRegC120.add(regC120);
			    }
		    } finally {
		    	// The result set is closed even if reading a row fails.
		    	this.dmEFD.closeRegC120(rs_queRegC120);
		    }
	    }
	}
	
	private void gravaRegistroC110(BigDecimal CodObs, String ObsComplementar, String IND_EMIT, BigDecimal CODMODDOC, BigDecimal codEmp, BigDecimal nuNota) throws Exception
	{
	    // A C110 needs a non-zero observation code and C110 marked. It also needs the note to be
	    // third-party issued or of a model other than 55 and 65. CODMODDOC must not be null.
	    if ((BigDecimalUtil.getValueOrZero(CodObs).compareTo(BigDecimal.ZERO) != 0) && ((!IND_EMIT_PROPRIA.equals(IND_EMIT)) || (!Arrays.asList(55, 65).contains(CODMODDOC.intValue()))) && this.dmEFD.registroMarcado("C110")) {
	        DynamicVO obsVo = dmEFD.getDadosObs(CodObs);
	        // Only observations flagged GERAREFD "I" produce C110.
	        if ( (obsVo != null) && ("I".equals(obsVo.asString("GERAREFD"))) ) {
	        	// 0450 is recorded for every qualifying note, even when a C110 for this code
	        	// already exists.
	        	dmEFD.guardarInf0450(CodObs, fEmpresaUnificada);
	        	// One C110 per observation code: the first note's text and CHAVE are kept, and
	        	// later notes with the same code are ignored.
	        	if (!dmEFD.queMRegC110.containsKey(CodObs))
	        	{ 
	        		queMRegC110Bean regC110 = new queMRegC110Bean();
	        		regC110.setREG("C110");
	        		regC110.setCOD_INF(CodObs.longValue());
	        		regC110.setTXT_COMPL("");
	        		// The note's complement text is used only when COMPLEMENTOEFD is "S".
	        		// Otherwise TXT_COMPL stays empty.
	        		if (obsVo.asString("COMPLEMENTOEFD").equals("S")) {
	              
		              if(StringUtils.isNotEmpty(ObsComplementar)){  
		                  ObsComplementar = retirarLineFeed(ObsComplementar);
		              }
		              
		              regC110.setTXT_COMPL(ObsComplementar);
	        		}
			        regC110.setCHAVE(nuNota);
			        this.dmEFD.queMRegC110.put(CodObs, regC110);
	        	}
	        }
	    }
	}

	/**
	 * A C111 is kept at most once per process number. A process with no number is skipped without
	 * error. An origin other than 1 records an error and stores nothing. indOrigProcesso must not
	 * be null once a new process with a number reaches this point.
	 */
	private void gravaRegistroC111(DadosProcesso dadosProcesso) throws Exception {
		if (!(dmEFD.registroMarcado("C111")))
			return;
		// C111 já gerado
		if ((dadosProcesso.nuProcesso.compareTo(BigDecimal.ZERO) > 0)
				&& !dmEFD.queMRegC111.containsKey(dadosProcesso.nuProcesso)) {
			if (org.apache.commons.lang.StringUtils.isEmpty(dadosProcesso.numProcesso))
				return;

			// A origem do processo deve ser "Justiça Federal"
			if (!(dadosProcesso.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL)) {
				String msg = " NUPROCESSO: " + dadosProcesso.nuProcesso + ". Esse processo não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
				gravarErro(fparams, dadosProcesso.nunota, dadosProcesso.sequencia, dadosProcesso.origem, "C111", msg);
				return;
			}

			queMRegC111Bean c111 = new queMRegC111Bean();
			c111.setReg("C111");
			c111.setNumProc(dadosProcesso.numProcesso);
			c111.setIndProc(StringUtils.getNullAsEmpty(dadosProcesso.indOrigProcesso));
			c111.setNuProcesso(dadosProcesso.nuProcesso);
			dmEFD.queMRegC111.put(dadosProcesso.nuProcesso, c111);
			dmEFD.guardarProcessoPorEmpresa(dadosProcesso.nuProcesso, dadosProcesso.seqProcesso,
					dadosProcesso.indOrigProcesso, dadosProcesso.codEmp);
		}
	}

	/**
	 * Maps the freight type to the indicator. A null start date or one before DAT_01_01_2012 uses
	 * the first table: C→1, T→0, S→9, anything else→2. Otherwise CIF→0, T→2, S→9, anything else→1.
	 * Cif_Fob must not be null for the first table.
	 */
	private String getInd_Frt(String Cif_Fob, EfdPisConfinsBean params) throws Exception {
		if ((params.getDtInicial() == null) || (params.getDtInicial().getTime() < DAT_01_01_2012.getTime())) {
			if (Cif_Fob.equals("C"))
				return "1";
			else if (Cif_Fob.equals("T"))
				return "0";
			else if (Cif_Fob.equals("S"))
				return "9";
			else
				return "2";
		} else if (ComercialUtils.isFreteCIF(Cif_Fob)) {
			return "0";
		} else if (Cif_Fob.equals("T"))
			return "2";
		else if (Cif_Fob.equals("S"))
			return "9";
		else
			return "1";

	}

	private int gravaRegistroC180(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		int result = 0;
		// C180 and C188 state is reset on every call. The C181/C185 maps are not reset here, so
		// their keys must include the C180 key to stay apart.
		dmEFD.queMRegC180 = new LinkedHashMap<String, queMRegC180Bean>();
		dmEFD.queMRegC188.clear();
		dmEFD.queMRegC188Locate.clear();
		
		ResultSet totItensRs = null, itensNotaRs = null, dadosProdRs = null;
		ResultSet regC180Rs = dmEFD.abreRegC180(codEstabelecimento, params.getDtInicial(), params.getDtFinal(),
				params.getNuNota());
		try {
			dmEFD.booTirarISS = params.isTirarIss();

			MutableDouble vlrTot = new MutableDouble();
			MutableDouble vlrDesc = new MutableDouble();
			MutableDouble vlrDescTot = new MutableDouble();
			MutableDouble vlrResiduoDesc = new MutableDouble();
			MutableDouble baseIcms = new MutableDouble();
			MutableDouble aliqIcms = new MutableDouble();
			MutableDouble vlrRepRed = new MutableDouble(0);

			while (regC180Rs.next()) {
				// Cancellation is checked once per note and once per item, so long runs can be
				// stopped between rows.
				BackgroundProcess.getInstance().isCanceledProcess();
				
				String serieNota = org.apache.commons.lang.StringUtils.defaultString(regC180Rs.getString("SERIENOTA"));
				dmEFD.setParamsQueTotItens(params.getNuNota(), regC180Rs.getString("CODMODDOC"), serieNota, regC180Rs.getString("TIPOIMPKIT"));
				totItensRs = dmEFD.abreQueTotItens();
				totItensRs.next();

				itensNotaRs = dmEFD.SelecionaItensNota(regC180Rs.getBigDecimal("NUNOTA"), regC180Rs.getString("ENTSAI"),
						empSendoGerada.asString("TIPCTACTBEFD"), "C181", true);
				// A note listed in the book with no item rows stops the whole generation with an
				// exception rather than being skipped.
				if (!itensNotaRs.next()) {
					throw new Exception(String.format(
							"Linha encontrada na TGFLIV e não existe na TGFITE [REGISTRO: C180 NUNOTA:%s SEQUENCIA: 0 ORIGEM: %s]",
							params.getNuNota().toString(), regC180Rs.getString("ORIGEM")));
				}
				// The first next() only proves the note has at least one item. previous() steps
				// back so calcularResiduoDesconto can walk the items from the start, and first()
				// below rewinds again for the do/while. All of this needs a scrollable result set.
				itensNotaRs.previous();

				// Desconto por residuo
				vlrResiduoDesc.setValue(calcularResiduoDesconto(itensNotaRs, regC180Rs.getBigDecimal("VLRDESCTOT")));
				itensNotaRs.first();
				do {
					 BackgroundProcess.getInstance().isCanceledProcess();

					String codItem = dmEFD.getCodigoProduto(itensNotaRs.getString("PRODUTONFE"),itensNotaRs.getBigDecimal("CODPROD"), codEstabelecimento);
					
					// Itens de NFC-e recebem sufixo próprio no código
					if (regC180Rs.getDouble("CODMODDOC") == 65)
						codItem = codItem + "_NFC-e";

					prepararVariaveis(regC180Rs, itensNotaRs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms,
							vlrRepRed);

					// Item total and discount are cut to two decimals before being summed into
					// C180, C181 and C185.
					BigDecimal valorTotalItem = BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2);
					BigDecimal valorDesconto = BigDecimalUtil
							.truncate(BigDecimal.valueOf(vlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2);

					// There is one C180 per item code for the whole period. Later notes with the
					// same code only add to its total, so NCM, EX IPI and model come from the
					// first note seen.
					queMRegC180Bean regC180 = dmEFD.queMRegC180.get(codItem);
					if (regC180 != null) {
						regC180.setVlrTotItem(regC180.getVlrTotItem().add(valorTotalItem));
					} else {
						regC180 = new queMRegC180Bean();
						regC180.setReg("C180");
						regC180.setCodMod(regC180Rs.getString("CODMODDOC").equals("65") ? "55" : regC180Rs.getString("CODMODDOC"));
						regC180.setDtDocIni(DATE_FORMAT.format(params.getDtInicial()));
						regC180.setDtDocFim(DATE_FORMAT.format(params.getDtFinal()));
						regC180.setCodItem(codItem);

						BigDecimal codProd = itensNotaRs.getBigDecimal("CODPROD");
						dmEFD.guardarProduto(codProd, codItem, fEmpresaUnificada);

						dmEFD.queDadosProd.setNamedParameter("CODPROD", codProd);
						dadosProdRs = new ResultSetDecorator(dmEFD.queDadosProd.executeQuery());
						dadosProdRs.next();

						String strCodNcm = StringUtils.getNullAsEmpty(dadosProdRs.getString("NCM"));
						if (strCodNcm.length() == 0) {
							strCodNcm = StringUtils.getNullAsEmpty(dadosProdRs.getString("COD_NCM"));
						}
						// NCM falls back to COD_NCM when empty and is cut to at most 8 characters.
						// For example, "1234567890" becomes "12345678", and "" stays "".
						regC180.setCodNcm(strCodNcm.substring(0, strCodNcm.length() > 8 ? 8 : strCodNcm.length()));
						regC180.setExIpi(dmEFD.getEX_IPI(dadosProdRs.getLong("CODEXNCM_PRO"), dadosProdRs.getLong("CODEXNCM_IPI")));
						regC180.setVlrTotItem(valorTotalItem);
						regC180.setChave(codItem);
						// Counts only newly created C180 entries, not items processed.
						result += 1;
						dmEFD.queMRegC180.put(codItem, regC180);
						dadosProdRs.close();
					}
					gravaRegistroC181C185(valorTotalItem, valorDesconto, itensNotaRs, regC180Rs, regC180, params);

					// PIS and COFINS each carry their own process data, and both are tried for
					// C188 with the same item key.
					DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, itensNotaRs, regC180Rs);
					dadosProcPis.chave = regC180.getChave();
					gravaRegistroC188(dadosProcPis);

					DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, itensNotaRs, regC180Rs);
					dadosProcCofins.chave = regC180.getChave();
					gravaRegistroC188(dadosProcCofins);

				} while (itensNotaRs.next());
				totItensRs.close();
				itensNotaRs.close();
			}
		} finally {
			// The result sets are closed here again so that an exception midway does not leave any
			// of them open.
			dmEFD.closeRegC180(regC180Rs);
			dmEFD.closeItensNota(itensNotaRs);
			dmEFD.closeQueTotItens(totItensRs);
			if (dadosProdRs != null)
				try {dadosProdRs.close();} catch (Exception ignored) { }
			}
		return result;
	}

	private void gravaRegistroC181C185(BigDecimal valorTotalItem, BigDecimal valorDesconto, ResultSet queItensNota,
			ResultSet queRegC180, queMRegC180Bean queM180, EfdPisConfinsBean params) throws SQLException, Exception {
		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0);
		MutableDouble dobBasePis = new MutableDouble(0);
		MutableDouble dobAliquotaPPis = new MutableDouble(0);
		MutableDouble dobAliquotaVPis = new MutableDouble(0);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0);
		MutableDouble dobBaseCofins = new MutableDouble(0);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0);

		String strCFO = dmEFD.getCodCFO(queItensNota, queRegC180.getBigDecimal("NUNota"), queRegC180.getString("ENTSAI"),
				queRegC180.getString("TIPMOV")) + "";
		dmEFD.getValoresPisCofins(queRegC180.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"),
				queRegC180.getString("ENTSAI"), queRegC180.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis,
				dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins,
				dobAliquotaVCofins, "", BigDecimal.ZERO);
		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", queRegC180.getBigDecimal("NUNota"),
				queItensNota.getBigDecimal("SEQUENCIA"), queRegC180.getString("ORIGEM"));
		String key = "";

		if (dmEFD.registroMarcado("C181")) {
			// A C181 is grouped by C180 key, PIS CST, CFOP and percentage rate. Only the first
			// item in a group sets CST, rate and account; later items add item, discount, base and
			// tax values.
			key = makeKeyRegC181(queM180.getChave(), strCSTPis, strCFO, dobAliquotaPPis);
			queMRegC181Bean queMRegC181 = dmEFD.queMRegC181Locate.get(key);

			// Caso exista já uma linha com esse cabeçalho, adiciona os valores da coluna em questão
			if (queMRegC181 != null) {
				queMRegC181.setVlItem(queMRegC181.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
				queMRegC181.setVlDesc(queMRegC181.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
				queMRegC181.setVlBcPis(queMRegC181.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				queMRegC181.setVlPis(queMRegC181.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
			} else {
				// No primeiro registro, obtenho o calculo da aliquota e base dessa operação
				queMRegC181 = new queMRegC181Bean();
				queMRegC181.setReg("C181");
				queMRegC181.setCstPis(strCSTPis.toString());
				queMRegC181.setCfop(strCFO);
				queMRegC181.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));

				queMRegC181.setAliqPisQuant("");
				queMRegC181.setVlItem(valorTotalItem);
				queMRegC181.setVlDesc(valorDesconto);
				queMRegC181.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				queMRegC181.setQuantBcPis("");
				queMRegC181.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				queMRegC181.setCodCta(StringUtils.trim(queItensNota.getString("CTACTB")));
				guardarContaContabil(queItensNota.getString("CTACTB"), "C181", strMensagem);
				// The account is recorded with the note message only once per item. When C181
				// creates a new entry, C185 below records the same account with an empty message.
				strMensagem = "";
				queMRegC181.setChave(queM180.getChave());

				List<queMRegC181Bean> beanList = dmEFD.queMRegC181.get(queMRegC181.getChave());
				if (beanList == null) {
					beanList = new ArrayList<queMRegC181Bean>();
					dmEFD.queMRegC181.put(queMRegC181.getChave(), beanList);
				}

				beanList.add(queMRegC181);
				dmEFD.queMRegC181Locate.put(key, queMRegC181);
			}
			// M410 is fed for every item, aggregated or not, and needs rs_queReg0000 positioned on
			// a row.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {
				gravaRegistroM410(strCSTPis.toString(), queRegC180.getString("ORIGEM"), queRegC180.getBigDecimal("NUNOTA"),
						queItensNota.getBigDecimal("SEQUENCIA"), queItensNota.getBigDecimal("CODPROD"),
						queItensNota.getBigDecimal("CODTIPOPER"), queItensNota.getBigDecimal("NATEFDCONTM410M810"),
						queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), valorTotalItem, params);
			}
		}

		if (dmEFD.registroMarcado("C185")) {
			// Same grouping rule as C181, using COFINS CST and rate.
			key = makeKeyRegC185(queM180.getChave(), strCSTCofins, strCFO, dobAliquotaPCofins);
			queMRegC185Bean queMRegC185 = dmEFD.queMRegC185Locate.get(key);
			if (queMRegC185 != null) {
				queMRegC185.setVlItem(queMRegC185.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
				queMRegC185.setVlDesc(queMRegC185.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
				queMRegC185.setVlBcCofins(queMRegC185.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				queMRegC185.setVlCofins(queMRegC185.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
			} else {
				queMRegC185 = new queMRegC185Bean();
				queMRegC185.setReg("C185");
				queMRegC185.setCstCofins(strCSTCofins.toString());
				queMRegC185.setCfop(strCFO);
				queMRegC185.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));

				queMRegC185.setAliqCofinsQuant("");
				queMRegC185.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue()));
				queMRegC185.setVlDesc(BigDecimal.valueOf(valorDesconto.doubleValue()));
				queMRegC185.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				queMRegC185.setQuantBcCofins("");
				queMRegC185.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				queMRegC185.setCodCta(StringUtils.trim(queItensNota.getString("CTACTB")));

				strMensagem = "".equals(strMensagem) ? "" : strMensagem;
				guardarContaContabil(queItensNota.getString("CTACTB"), "C185", strMensagem);
				queMRegC185.setChave(queM180.getChave());

				List<queMRegC185Bean> beanList = dmEFD.queMRegC185.get(queMRegC185.getChave());
				if (beanList == null) {
					beanList = new ArrayList<queMRegC185Bean>();
					dmEFD.queMRegC185.put(queMRegC185.getChave(), beanList);
				}

				beanList.add(queMRegC185);
				dmEFD.queMRegC185Locate.put(key, queMRegC185);
			}
			// M810 is fed per item under the same condition as M410.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {
				gravaRegistroM810(strCSTCofins.toString(), queRegC180.getString("ORIGEM"), queRegC180.getBigDecimal("NUNOTA"),
						queItensNota.getBigDecimal("SEQUENCIA"), queItensNota.getBigDecimal("CODPROD"),
						queItensNota.getBigDecimal("CODTIPOPER"), queItensNota.getBigDecimal("NATEFDCONTM410M810"),
						queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), valorTotalItem, params);
			}
		}
	}

	private void gravaRegistroC188(DadosProcesso dadosProc) throws Exception {
		// The key pairs the C180 key with the process, so each process appears once per item code.
		// PIS and COFINS data for the same process therefore yield a single C188.
		String key = dadosProc.chave + "-" + dadosProc.nuProcesso;
		queMRegC188Bean regC188 = dmEFD.queMRegC188Locate.get(key);

		if (!(dmEFD.registroMarcado("C188")))
			return;
		if ((dadosProc.nuProcesso.intValue() > 0) && !StringUtils.isEmpty(dadosProc.numProcesso)
				&& (regC188 == null)) {
			// A null origin is treated the same as an origin other than 1: an error is recorded
			// and no C188 is kept.
			if ((dadosProc.indOrigProcesso == null) || !(dadosProc.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL)) {
				String msg = "Esse processo '" + dadosProc.nuProcesso
						+ "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'";
				// O Indicador da origem do processo deve ser igual a "1" - Justiça Federal
				gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "A111", msg);
			} else {
				regC188 = new queMRegC188Bean();
				regC188.setReg("C188");
				regC188.setNumProc(dadosProc.numProcesso);
				regC188.setIndProc(dadosProc.indOrigProcesso.toString());
				regC188.setChave(dadosProc.chave);
				regC188.setNuProcesso(dadosProc.nuProcesso);
				dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso,
						dadosProc.indOrigProcesso, fEmpresaUnificada);
				List<queMRegC188Bean> list = dmEFD.queMRegC188.get(regC188.getChave());
				if (list == null) {
					list = new ArrayList<queMRegC188Bean>();
					dmEFD.queMRegC188.put(regC188.getChave(), list);
				}
				list.add(regC188);
				dmEFD.queMRegC188Locate.put(key, regC188);
			}
		}
	}
	
	
	
	
	/**
	 * Creates or adds to C190 records per item code for the notes of the establishment. It returns
	 * the number of new C190 records, or 0 when C190 is not selected.
	 */
	private int gravaRegistroC190(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		MutableDouble curVlrTot = new MutableDouble();
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble baseICMS = new MutableDouble();
		MutableDouble aliqICMS = new MutableDouble();
		MutableDouble vlrRepRed = new MutableDouble(0);
		MutableDouble curVlrDesc = new MutableDouble();
		MutableDouble vlrResiduoDescMutable = new MutableDouble();

		String strCodItem = null;
		queMRegC190Bean regC190Bean = null;
		
		if (!dmEFD.registroMarcado("C190")) {
			return 0;
		}

		ResultSet rs_queRegC190 = dmEFD.abreRegC190(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
		ResultSet queTotItens = null;
		ResultSet queItensNota = null;
		ResultSet queDadosProd = null;
		
		int result = 0;
		try {
			dmEFD.booTirarISS = params.isTirarIss();

			while (rs_queRegC190.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				dmEFD.setParamsQueTotItens(rs_queRegC190.getBigDecimal("NUNOTA"), rs_queRegC190.getString("CODMODDOC"), rs_queRegC190.getString("SERIENOTA"), rs_queRegC190.getString("TIPOIMPKIT"));
				queTotItens = dmEFD.abreQueTotItens();
				queTotItens.next();

				queItensNota = dmEFD.SelecionaItensNota(rs_queRegC190.getBigDecimal("NUNOTA"), rs_queRegC190.getString("ENTSAI"), empSendoGerada.asString("TIPCTACTBEFD"), "C191", true);
				// A note with no item rows logs an error and returns 0 for the whole method. The
				// notes after it are not read, and the count of records already created is not
				// returned.
				if (!queItensNota.next()) {
					gravarErro(params, rs_queRegC190.getBigDecimal("NUNOTA"), BigDecimal.ZERO, rs_queRegC190.getString("ORIGEM"), "C190", "Linha encontrada na TGFLIV e não existe na TGFITE");
					return 0;
				}

				// Volta o cursor para o cálculo do resíduo percorrer todos os itens
				queItensNota.previous();

				BigDecimal vlrResiduoDesc = calcularResiduoDesconto(queItensNota, rs_queRegC190.getBigDecimal("VLRDESCTOT"));
				vlrResiduoDescMutable = new MutableDouble(vlrResiduoDesc.doubleValue());
				// The residue pass has moved the cursor, so it is rewound here and the item loop
				// starts again from the first row. This needs a scrollable result set.
				queItensNota.beforeFirst();
				
				while (queItensNota.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					strCodItem = dmEFD.getCodigoProduto(queItensNota.getString("PRODUTONFE"), queItensNota.getBigDecimal("CODPROD"), codEstabelecimento);
					BigDecimal codCFO = dmEFD.getCodCFO(queItensNota, rs_queRegC190.getBigDecimal("NUNota"), rs_queRegC190.getString("ENTSAI"), rs_queRegC190.getString("TIPMOV"));

					prepararVariaveis(rs_queRegC190, queItensNota, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDescMutable, baseICMS, aliqICMS, vlrRepRed);

					// Both values are cut to two decimals. For example, a total of 100.00 and a
					// discount of 5.50 add 94.50 to the C190 item total.
					BigDecimal valorTotalItem = BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2);
					// The discount is the item discount plus its share of the note discount plus
					// vlrRepRed, all taken from prepararVariaveis.
					BigDecimal valorDesconto = BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue() + vlrDescTot.doubleValue() + vlrRepRed.doubleValue()), 2);

					// There is one C190 per item code for the whole period. Later items with the
					// same code only add to its total, and result counts only the new records.
					regC190Bean = locateRegC190(strCodItem);

					if (regC190Bean != null) {
						regC190Bean.setVlTotItem(regC190Bean.getVlTotItem().add(valorTotalItem).subtract(valorDesconto));						
					} else {
						regC190Bean = new queMRegC190Bean();
						regC190Bean.setReg("C190");
						regC190Bean.setCodMod(rs_queRegC190.getString("CODMODDOC"));
						regC190Bean.setDtRefIni(DATE_FORMAT.format(params.getDtInicial()));
						regC190Bean.setDtRefFim(DATE_FORMAT.format(params.getDtFinal()));
						regC190Bean.setCodItem(strCodItem);
						// The product and the participant are recorded only when a new C190 record
						// is created.
						dmEFD.guardarProduto(queItensNota.getBigDecimal("CODPROD"), regC190Bean.getCodItem(), fEmpresaUnificada);

						dmEFD.queDadosProd.setNamedParameter("CODPROD", queItensNota.getBigDecimal("CODPROD"));
						queDadosProd = new ResultSetDecorator(dmEFD.queDadosProd.executeQuery());
						queDadosProd.next();
						
						// A blank NCM falls back to the trimmed COD_NCM of the product.
						regC190Bean.setCodNcm(copy(queDadosProd.getString("NCM"), 1, 8));
						if ("".equals(regC190Bean.getCodNcm()))
							regC190Bean.setCodNcm(copy(queDadosProd.getString("COD_NCM").trim(), 1, 8));

						regC190Bean.setExIpi(dmEFD.getEX_IPI(queDadosProd.getLong("CODEXNCM_PRO"), queDadosProd.getLong("CODEXNCM_IPI")));
						regC190Bean.setVlTotItem(valorTotalItem.subtract(valorDesconto));
						regC190Bean.setChave(strCodItem);
						dmEFD.queMRegC190.add(regC190Bean);
						result++;
						dmEFD.guardarParceiro(rs_queRegC190.getBigDecimal("CODPARC"), fEmpresaUnificada);
					}
					
					gravaRegistroC191C195(rs_queRegC190, queItensNota, regC190Bean, valorTotalItem, valorDesconto, codCFO);
					gravaRegistroC198(rs_queRegC190.getBigDecimal("CODOBSPADRAO"), regC190Bean);
					gravaRegistroC199(rs_queRegC190, queItensNota, regC190Bean);
				}
			}
			
			return result;
		} finally {
			PersistenceHelper.closeResultSet(queItensNota);
			dmEFD.closeRegC190(rs_queRegC190);
			PersistenceHelper.closeResultSet(queTotItens);
			if (queDadosProd != null) {
				queDadosProd.close();
			}
		}
	}
	
	
	/**
	 * Adds the item to the C191 (PIS) and C195 (COFINS) records under its C190. Each register is
	 * skipped when it is not selected.
	 */
	private void gravaRegistroC191C195(ResultSet rs_queRegC190, ResultSet rs_queItensNota, queMRegC190Bean regC190,
			BigDecimal valorTotalItem, BigDecimal valorDesconto, BigDecimal codCFO) throws Exception {
		String strCFO = codCFO.toString();
		// A TIPPESSOA of "F" pads the document to 11 digits and any other value pads it to 14. For
		// example, "123" becomes "00000000123" for "F".
		String strCGC = rs_queRegC190.getString("TIPPESSOA").equals("F") ? StringUtils.padl(rs_queRegC190.getString("CGC_CPF").trim(), 11, '0') : StringUtils.padl(rs_queRegC190.getString("CGC_CPF").trim(), 14, '0');
		// CFOP iniciado em 3 ou 7 sem documento do participante: envia vazio
		if ((strCFO.startsWith("3") || (strCFO.startsWith("7"))) && (StringUtils.isEmpty(strCGC.replaceAll("0", "")))) {
			strCGC = "";
		}
		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0);
		MutableDouble dobBasePis = new MutableDouble(0);
		MutableDouble dobAliquotaPPis = new MutableDouble(0);
		MutableDouble dobAliquotaVPis = new MutableDouble(0);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0);
		MutableDouble dobBaseCofins = new MutableDouble(0);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0);

		// The builders and mutable values are output parameters that this call fills with the CST,
		// base, rate and tax amount.
		dmEFD.getValoresPisCofins(rs_queRegC190.getBigDecimal("NUNOTA"), rs_queItensNota.getBigDecimal("SEQUENCIA"), rs_queRegC190.getString("ENTSAI"), rs_queRegC190.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);

		queMRegC191Bean regC191 = null;
		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", rs_queRegC190.getBigDecimal("NUNota"), rs_queItensNota.getBigDecimal("SEQUENCIA"), rs_queRegC190.getString("ORIGEM"));
		String key = "";
		if (dmEFD.registroMarcado("C191")) {

			// Records are merged only when the C190 key, participant document, CST, CFOP and rate
			// all match. The rate is written as a double, so 1.65 gives a key like
			// "X#12345678000199#01#5102#1.65".
			key = makeKeyRegC191(regC190.getChave(), strCGC, strCSTPis, strCFO, dobAliquotaPPis);
			regC191 = dmEFD.queMRegC191Locate.get(key);

			if (regC191 != null) {
				// For TIPMOV "E" the item value is stored net of discount. Other movements keep
				// the gross value and the discount apart.
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC191.setVlItem(regC191.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue())));
		    		regC191.setVlDesc(regC191.getVlItem());
				}else {
		    		regC191.setVlItem(regC191.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
		    		regC191.setVlDesc(regC191.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
		    	}
		    	regC191.setVlBcPis(regC191.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
		    	regC191.setVlPis(regC191.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
				
			} else {
				regC191 = new queMRegC191Bean();
				regC191.setReg("C191");
				regC191.setCnpjCpfPart(strCGC);
				regC191.setCstPis(strCSTPis.toString());
				regC191.setCfop(strCFO);
				regC191.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
				regC191.setAliq_pisQuant("");
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC191.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue()));
					regC191.setVlDesc(regC191.getVlItem());
				}else {
					regC191.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue()));
					regC191.setVlDesc(BigDecimal.valueOf(valorDesconto.doubleValue()));
				}
				regC191.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				regC191.setQuantBcPis("");
				regC191.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				regC191.setCodCta(StringUtils.trim(rs_queItensNota.getString("CTACTB")));
				guardarContaContabil(rs_queItensNota.getString("CTACTB"), "C191", strMensagem);				
				// The message is cleared after the first account registration. If C191 created a
				// new record, the C195 call for the same item gets an empty message.
				strMensagem = "";
				regC191.setChave(regC190.getChave());
				
				// The Locate map finds the record to add to. The list keyed by the C190 key holds
				// the child records under their parent.
				dmEFD.queMRegC191Locate.put(key, regC191);
				
				List<queMRegC191Bean> regC191list = dmEFD.queMRegC191.get(regC191.getChave());
				if (regC191list == null) {
					regC191list = new ArrayList<>();
					dmEFD.queMRegC191.put(regC191.getChave(), regC191list);
				}
				regC191list.add(regC191);
			}
		}

		queMRegC195Bean regC195 = null;
		if (dmEFD.registroMarcado("C195")) {

			key = makeKeyRegC195(regC190.getChave(), strCGC, strCSTCofins, strCFO, dobAliquotaPCofins);
			regC195 = dmEFD.queMRegC195Locate.get(key);

			if (regC195 != null) {
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC195.setVlItem(regC195.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue())));
		    		regC195.setVlDesc(regC195.getVlItem());
				}else {
		    		regC195.setVlItem(regC195.getVlItem().add(BigDecimal.valueOf(valorTotalItem.doubleValue())));
		    		regC195.setVlDesc(regC195.getVlDesc().add(BigDecimal.valueOf(valorDesconto.doubleValue())));
		    	}
		    	regC195.setVlBcCofins(regC195.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
		    	regC195.setVlCofins(regC195.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
				
			} else {
				regC195 = new queMRegC195Bean();
				regC195.setReg("C195");
				regC195.setCnpjCpfPart(strCGC);
				regC195.setCstCofins(strCSTCofins.toString());
				regC195.setCfop(strCFO);
				regC195.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
				regC195.setAliqCofinsQuant("");
				if(rs_queRegC190.getString("TIPMOV").equals("E")) {
					regC195.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue() - valorDesconto.doubleValue()));
					regC195.setVlDesc(regC195.getVlItem());
				}else {
					regC195.setVlItem(BigDecimal.valueOf(valorTotalItem.doubleValue()));
					regC195.setVlDesc(BigDecimal.valueOf(valorDesconto.doubleValue()));
				}
				regC195.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				regC195.setQuantBcCofins("");
				regC195.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				regC195.setCodCta(StringUtils.trim(rs_queItensNota.getString("CTACTB")));
				strMensagem = "".equals(strMensagem) ? "" : strMensagem;
				guardarContaContabil(rs_queItensNota.getString("CTACTB"), "C195", strMensagem);
				regC195.setChave(regC190.getChave());
				
				dmEFD.queMRegC195Locate.put(key, regC195);
				
				List<queMRegC195Bean> regC195list = dmEFD.queMRegC195.get(regC195.getChave());
				if (regC195list == null) {
					regC195list = new ArrayList<>();
					dmEFD.queMRegC195.put(regC195.getChave(), regC195list);
				}
				regC195list.add(regC195);
			}
		} 
	}

	/**
	 * Builds the merge key for C195 from the same fields as C191, using the COFINS CST and rate.
	 */
	private String makeKeyRegC195(String chave, String strCGC, StringBuilder strCSTCofins, String strCFO, MutableDouble dobAliquotaPCofins) {
		return chave + '#' + strCGC  + '#' + strCSTCofins.toString() + '#' + strCFO + '#' + dobAliquotaPCofins.doubleValue();
	}


	private String makeKeyRegC191(String chave, String strCGC, StringBuilder strCSTPis, String strCFO, MutableDouble dobAliquotaPPis) {
		return chave + '#' + strCGC + '#' + strCSTPis.toString() + '#' + strCFO + '#' + dobAliquotaPPis.doubleValue();
	}


	private void gravaRegistroC198(BigDecimal codObs, queMRegC190Bean regC190Bean) throws Exception {
		
	}

	/**
	 * Builds C199 records from the import rows linked to this note item and groups them under the
	 * C190 key.
	 */
	private void gravaRegistroC199(ResultSet regC190, ResultSet queItensNotas, queMRegC190Bean regC190Bean) throws Exception {
		// Importação de PIS-COFINS
		if (!dmEFD.registroMarcado("C199")) {
			return;
		}

		ResultSet rs_queRegC120 = dmEFD.abreRegC120(regC190.getBigDecimal("NUNOTA"), queItensNotas.getBigDecimal("SEQUENCIA"));
		try {
			while (rs_queRegC120.next()) {
				
				BackgroundProcess.getInstance().isCanceledProcess();
				queMRegC199Bean regC199Bean = new queMRegC199Bean();
				regC199Bean.setReg("C199");
				regC199Bean.setCodDocImp(rs_queRegC120.getString("DOCIMP"));
				// The document number keeps only letters and digits, and null becomes empty. For
				// example, "DI-12/345" becomes "DI12345".
				regC199Bean.setNumDocImp(StringUtils.getNullAsEmpty(rs_queRegC120.getString("NRODOCUMENTO")).replaceAll("[^0-9a-zA-Z]", ""));
				regC199Bean.setVlrPisImp(rs_queRegC120.getBigDecimal("VLRPISIMP"));
				regC199Bean.setVlrCofinsImp(rs_queRegC120.getBigDecimal("VLRCOFINSIMP"));
				regC199Bean.setNumAcdraw(rs_queRegC120.getString("NUMACDRAW"));
				regC199Bean.setChave(regC190Bean.getChave());

				List<queMRegC199Bean> list = dmEFD.queMRegC199.get(regC199Bean.getChave());
				if (list == null) {
					list = new ArrayList<>();
					dmEFD.queMRegC199.put(regC199Bean.getChave(), list);
				}

				queMRegC199Bean regC199Existente = null;

				// An import row merges into an earlier one only when the document code, number and
				// drawback number match. Null is treated as empty here.
				for (queMRegC199Bean regC199 : list) {
					boolean mesmoCodDoc = StringUtils.getNullAsEmpty(regC199.getCodDocImp()).equals(StringUtils.getNullAsEmpty(regC199Bean.getCodDocImp()));
					boolean mesmoNumDoc = StringUtils.getNullAsEmpty(regC199.getNumDocImp()).equals(StringUtils.getNullAsEmpty(regC199Bean.getNumDocImp()));
					boolean mesmoAcdraw = StringUtils.getNullAsEmpty(regC199.getNumAcdraw()).equals(StringUtils.getNullAsEmpty(regC199Bean.getNumAcdraw()));

					if (mesmoCodDoc && mesmoNumDoc && mesmoAcdraw) {
						regC199Existente = regC199;
						break;
					}
				}

				if (regC199Existente == null) {
					list.add(regC199Bean);
				} else {
					// On a match the PIS and COFINS values are summed, with null counting as zero.
					// When nothing matches, the row is appended as a new C199.
					regC199Existente.setVlrPisImp(BigDecimalUtil.getValueOrZero(regC199Existente.getVlrPisImp()).add(BigDecimalUtil.getValueOrZero(regC199Bean.getVlrPisImp())));
					regC199Existente.setVlrCofinsImp(BigDecimalUtil.getValueOrZero(regC199Existente.getVlrCofinsImp()).add(BigDecimalUtil.getValueOrZero(regC199Bean.getVlrCofinsImp())));
				}
			}
		} finally {
			dmEFD.closeRegC120(rs_queRegC120);
		}
	}

	/**
	 * Builds C380 and accumulates C381/C385. Rows with origin "C" only get a cancelled value;
	 * other rows update C380 once per item of the note.
	 */
	private int gravaRegistroC380(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {

		MutableDouble curVlrTot = new MutableDouble(0d);
		MutableDouble curVlrCancelada = new MutableDouble(0d);
		MutableDouble curVlrDesc = new MutableDouble(0d);
		MutableDouble vlrDescTot = new MutableDouble(0d);
		MutableDouble baseICMS = new MutableDouble(0d);
		MutableDouble aliqICMS = new MutableDouble(0d);
		MutableDouble vlrRepRed = new MutableDouble(0d);
		MutableDouble vlrResiduoDesc = new MutableDouble(0d);

		if (!dmEFD.registroMarcado("C380"))
			return 0;

		int result = 0;

		// The lists are emptied first so that a repeated run does not add duplicate records.
		dmEFD.queMRegC380.clear();
		dmEFD.queMRegC381.clear();
		dmEFD.queMRegC385.clear();
		ResultSet queRegC380 = dmEFD.abreRegC380(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());
		ResultSet queItensNota = null;

		try {
			while (queRegC380.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				BigDecimal numNotaAux = queRegC380.getBigDecimal("NUMNOTA");

				if ("C".equals(queRegC380.getString("ORIGEM"))) {
					curVlrTot.setValue(0);
					// The note number is looked up as its absolute value, so a negative NUNOTA
					// finds the same note as its positive form.
					curVlrCancelada.setValue(dmEFD.buscaValorNotaCancelada(queRegC380.getBigDecimal("NUNOTA").abs()));
					result += atualizarC380(numNotaAux, BigDecimal.valueOf(curVlrTot.doubleValue()), BigDecimal.valueOf(curVlrCancelada.doubleValue()), params.getDtInicial(), params.getDtFinal(), queRegC380);
				} else {
					curVlrCancelada.setValue(0);
					dmEFD.setParamsQueTotItens(queRegC380.getBigDecimal("NUNOTA"), "02", queRegC380.getString("SERIENOTA"), queRegC380.getString("TIPOIMPKIT"));

					queItensNota = dmEFD.SelecionaItensNota(queRegC380.getBigDecimal("NUNOTA"), queRegC380.getString("ENTSAI"), //
							empSendoGerada.asString("TIPCTACTBEFD"), "C381", true);

					// A note with no items logs an error and leaves the whole method, so the C380
					// rows after it are not read.
					if (!queItensNota.next()) {
						gravarErro(params, queRegC380.getBigDecimal("NUNOTA"), BigDecimal.ZERO, queRegC380.getString("ORIGEM"), "C380", "Linha encontrada na TGFLIV e não existe na TGFITE");
						return 0;
					}

					// Stepping back from the first row puts the cursor before it, so the residue
					// calculation sees every item. This needs a scrollable ResultSet.
					queItensNota.previous(); // volta ao inicio para o calculo do residuo do desconto
					vlrResiduoDesc.setValue(calcularResiduoDesconto(queItensNota, queRegC380.getBigDecimal("VLRDESCTOT")));
					// The residue pass consumed the rows; without this reset the loop below would
					// start after them and skip items.
					queItensNota.beforeFirst(); // para ficar como a consulta original

					while (queItensNota.next()) {

						BackgroundProcess.getInstance().isCanceledProcess();

						// The accumulators are updated in place, so their values carry over from
						// one item to the next.
						prepararVariaveis(queRegC380, queItensNota, curVlrTot, curVlrDesc, vlrDescTot, vlrResiduoDesc, baseICMS, aliqICMS, vlrRepRed);

						// Truncation, not rounding: 10.239 becomes 10.23.
						result += atualizarC380(numNotaAux, BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2), //
								BigDecimal.valueOf(curVlrCancelada.doubleValue()), params.getDtInicial(), params.getDtFinal(), queRegC380);

						gravaRegistroC381C385(queRegC380, queItensNota, BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrTot.doubleValue()), 2), //
								BigDecimalUtil.truncate(BigDecimal.valueOf(curVlrDesc.doubleValue()), 2), vlrDescTot.doubleValue(), codEstabelecimento, params);
					}
				}
			}
			return 0;
		} finally {
			dmEFD.closeRegC380(queRegC380);
			PersistenceHelper.closeResultSet(queItensNota);
		}
	}

	// Registro C381
	// Registro C385
	private void gravaRegistroC381C385(ResultSet queRegC380, ResultSet queItensNota, BigDecimal curVlrTot, BigDecimal curVlrDesc, //
			double vlrDescTot, BigDecimal fEstabelecimento, EfdPisConfinsBean params) throws SQLException, Exception {

		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0d);
		MutableDouble dobBasePis = new MutableDouble(0d);
		MutableDouble dobAliquotaPPis = new MutableDouble(0d);
		MutableDouble dobAliquotaVPis = new MutableDouble(0d);
		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0d);
		MutableDouble dobBaseCofins = new MutableDouble(0d);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0d);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0d);

		dmEFD.getValoresPisCofins( //
				queRegC380.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"), queRegC380.getString("ENTSAI"), queRegC380.getString("TIPMOV"), // (param)
				strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, // (output)
				strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", // (output)
				BigDecimal.ZERO);

		queMRegC381Bean beanC381 = null;

		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", queRegC380.getBigDecimal("NUNota"), queItensNota.getBigDecimal("SEQUENCIA"), queRegC380.getString("ORIGEM"));

		// C381: PIS
		if (dmEFD.registroMarcado("C381")) {
			// Items with the same product, CST and percentage rate merge into one C381, whose
			// item, base and tax values are summed.
			String key = makeKeyRegC381_385(queItensNota.getString("CODPROD"), strCSTPis, dobAliquotaPPis.doubleValue());
			beanC381 = dmEFD.queMRegC381Locate.get(key); // update to soma

			if (beanC381 != null) {
				beanC381.setVlItem(beanC381.getVlItem().add(curVlrTot));
				beanC381.setVlBcPis(beanC381.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				beanC381.setVlpis(beanC381.getVlpis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
			} else {
				beanC381 = new queMRegC381Bean();
				beanC381.setReg("C381");
				beanC381.setCstPis(strCSTPis.toString());

				beanC381.setCodItem(queItensNota.getString("CODPROD"));
				dmEFD.guardarProduto(queItensNota.getBigDecimal("CODPROD"), beanC381.getCodItem(), fEmpresaUnificada);

				beanC381.setVlItem(curVlrTot);
				beanC381.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				// The rate is formatted with four decimals only when the record is created; merged
				// items never change it.
				beanC381.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
				beanC381.setQuantbcpis("");
				beanC381.setAliqpisquant("");
				beanC381.setVlpis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				beanC381.setChave(queRegC380.getBigDecimal("NUNOTA"));
				beanC381.setCodcta(StringUtils.trim(queItensNota.getString("CTACTB")));
				guardarContaContabil(queItensNota.getString("CTACTB"), "C381", strMensagem);
				// Only the first newly created record of an item gets the message; the C385 branch
				// below then receives an empty one.
				strMensagem = "";
				dmEFD.queMRegC381Locate.put(key, beanC381);
				dmEFD.queMRegC381.add(beanC381);
			}

			// Gera o registro M410 para cada item da nota (C381), indiferente do código PIS.
			gravaRegistroM410(strCSTPis.toString(), queRegC380.getString("ORIGEM"), //
					queRegC380.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"), //
					queItensNota.getBigDecimal("CODPROD"), queItensNota.getBigDecimal("CODTIPOPER"), //
					queItensNota.getBigDecimal("NATEFDCONTM410M810"), queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), //
					curVlrTot, params);
		}

		// C385: COFINS
		if (dmEFD.registroMarcado("C385")) {
			// Same merging rule as C381, keyed on the COFINS CST and rate.
			String key = makeKeyRegC381_385(queItensNota.getString("CODPROD"), strCSTCofins, dobAliquotaPCofins.doubleValue());
			queMRegC385Bean bean = dmEFD.queMRegC385Locate.get(key);

			if (bean != null) {

				bean.setVlItem(bean.getVlItem().add(curVlrTot));
				bean.setVlBcCofins(bean.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				bean.setVlCofins(bean.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));

			} else {

				bean = new queMRegC385Bean();
				bean.setReg("C385");

				bean.setCstCofins(strCSTCofins.toString());
				bean.setCodItem(queItensNota.getString("CODPROD"));

				dmEFD.guardarProduto(queItensNota.getBigDecimal("CODPROD"), bean.getCodItem(), fEmpresaUnificada);

				bean.setVlItem(curVlrTot);
				bean.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				bean.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
				bean.setQuantBcCofins("");
				bean.setAliqCofinsQuant("");
				bean.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				bean.setCodCta(StringUtils.trim(queItensNota.getString("CTACTB")));

				strMensagem = "".equals(strMensagem) ? "" : strMensagem;
				guardarContaContabil(queItensNota.getString("CTACTB"), "C385", strMensagem);
				bean.setChave(queRegC380.getBigDecimal("NUNOTA"));

				dmEFD.queMRegC385Locate.put(key, bean);
				dmEFD.queMRegC385.add(bean);
			}

			// Gera o registro M810 para cada item da nota (C385), indiferente do código COFINS.
			gravaRegistroM810(strCSTCofins.toString(), queRegC380.getString("ORIGEM"), //
					queRegC380.getBigDecimal("NUNOTA"), queItensNota.getBigDecimal("SEQUENCIA"), //
					queItensNota.getBigDecimal("CODPROD"), queItensNota.getBigDecimal("CODTIPOPER"), //
					queItensNota.getBigDecimal("NATEFDCONTM410M810"), queItensNota.getBigDecimal("NATEFDCONTM410M810_TOP"), //
					curVlrTot, params);
		}
	}

	// Registro C400
	private int gravaRegistroC400(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("C400"))
			return 0;

		// C400/C405 state and the C481/C485 lookup maps are reset before the ECF rows are read.
		dmEFD.queMRegC400.clear();
		dmEFD.cliRegC405.clear();
		dmEFD.cliRegC481Locate.clear();
		dmEFD.cliRegC485Locate.clear();
		ResultSet queECF = dmEFD.abreECF(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), params.getNuNota());

		BigDecimal codMaqAnt = BigDecimal.ZERO;
		// priVez forces a C400 for the first row even if its CODMAQ equals the starting zero.
		boolean priVez = true;
		int result = 0;

		try {
			while (queECF.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (dmEFD.registroMarcado("C400")) {
					List<queItensECFBean> list_queItensECF = dmEFD.selecionaItensECF(queECF, empSendoGerada.asString("TIPCTACTBEFD"), "C481");
					try {
						// An ECF row without items gets no C400, C405 or item records.
						if (list_queItensECF.size() <= 0) {
							continue;
						}

						queItensECFBean bean_queItensECF = list_queItensECF.get(0);
						// A new C400 is opened only when CODMAQ differs from the previous row. If
						// the rows are not grouped by machine, a machine gets several C400
						// records.
						if (priVez || queECF.getBigDecimal("CODMAQ").compareTo(codMaqAnt) != 0) {
							priVez = false;
							codMaqAnt = queECF.getBigDecimal("CODMAQ");

							queMRegC400Bean regC400Bean = new queMRegC400Bean();
							regC400Bean.setCODMAQVisible(false);
							regC400Bean.setReg("C400");
							regC400Bean.setCodMod(queECF.getString("MODDOC"));
							regC400Bean.setEcfMod(queECF.getString("MODELO"));
							regC400Bean.setEcfFab(queECF.getString("NROSERIE"));
							regC400Bean.setEcfCx(bean_queItensECF.getNROCAIXA());
							regC400Bean.setChave(queECF.getBigDecimal("CODMAQ"));
							dmEFD.queMRegC400.add(regC400Bean);

							result++;
						}

						CliRegC405Bean bean = gravaRegistroC405(list_queItensECF, queECF, params, codEstabelecimento);

						// tomar cuidado e Atualização dos totalizadores deve ser executada antes de gerar os itens (C481 ou C485)

						if (bean != null && bean.getVlBrt().doubleValue() != 0) {

							for (queItensECFBean bean2 : list_queItensECF) {
								BackgroundProcess.getInstance().isCanceledProcess();
								gravaRegistroC481C485(bean2, queECF, bean, codEstabelecimento, params);

								// One object carries both calls: PIS process data first, then the
								// COFINS fields overwrite it for the second C489.
								DadosProcesso dados = new DadosProcesso();
								dados.codEmp = codEstabelecimento;
								dados.nunota = bean2.getNUNOTA();
								dados.sequencia = bean2.getSEQUENCIA();

								dados.nuProcesso = bean2.getNuProcessoPis();
								dados.seqProcesso = bean2.getSeqProcessoPis();
								dados.indOrigProcesso = bean2.getIndOrigProcPis();
								dados.numProcesso = bean2.getNumProcessoPis();
								BigDecimal codMaq = queECF.getBigDecimal("CODMAQ");

								gravaRegistroC489(dados, codMaq, "Z");

								dados.nuProcesso = bean2.getNuProcessoCofins();
								dados.seqProcesso = bean2.getSeqProcessoCofins();
								dados.indOrigProcesso = bean2.getIndOrigProcCofins();
								dados.numProcesso = bean2.getNumProcessoCofins();

								gravaRegistroC489(dados, codMaq, "Z");
							}
						}
					} finally {
						// Runs on continue too, so the item list is always emptied before the next
						// ECF row.
						list_queItensECF.clear();
					}
				}
			}
		} finally {
			dmEFD.closeECF(queECF);
		}

		return result;
	}

	// Registro C405
	private CliRegC405Bean gravaRegistroC405(List<queItensECFBean> list_queItensEFCbean, ResultSet rsECF, //
			EfdPisConfinsBean params, BigDecimal codEstabelecimento) throws Exception {

		if (!dmEFD.registroMarcado("C405"))
			return null;

		// The gross value is the item total plus the other amounts taken from the ECF row itself.
		BigDecimal curValorBruto = calculaValorBrutoECF(list_queItensEFCbean);
		BigDecimal curValorBrutoOutros = calculaValorBrutoECF_Outros(rsECF);
		curValorBruto = curValorBruto.add(curValorBrutoOutros);

		CliRegC405Bean regC405 = new CliRegC405Bean();
		regC405.setCODMAQVisible(false);
		regC405.setReg("C405");
		regC405.setDtDoc(DATE_FORMAT.format(rsECF.getDate("DHMOV")));
		regC405.setCro(rsECF.getLong("CONTREINICIO"));
		regC405.setCrz(rsECF.getLong("CONTZ"));
		regC405.setNumCooFin(rsECF.getLong("CONTFIM"));
		regC405.setGtFin(rsECF.getBigDecimal("TOTFIM"));
		regC405.setVlBrt(curValorBruto);
		regC405.setChave(rsECF.getBigDecimal("CODMAQ"));

		// Adiciona componente do tipo C405
		List<CliRegC405Bean> RegC405List = dmEFD.cliRegC405.get(regC405.getCodMaq());

		if (RegC405List == null) {

			RegC405List = new ArrayList<CliRegC405Bean>();
			dmEFD.cliRegC405.put(regC405.getCodMaq(), RegC405List);

		}

		RegC405List.add(regC405);

		// Verifica se a ECF ja foi utilizada na mesma data
		String strRegC405 = String.format("|%s|%s|", rsECF.getString("CODMAQ"), regC405.getDtDoc());

		// A repeated machine and date only logs an error; the C405 is still added and returned.
		if (lisC405.indexOf(strRegC405) == -1) {

			lisC405.add(strRegC405);

		} else {

			gravarErro(params, BigDecimal.ZERO, BigDecimal.ZERO, "", "C405", //
					String.format("C405 da Empresa %s. A ECF %s na Data %s já está sendo utilizada pela empresa %s.", //
							codEstabelecimento, rsECF.getBigDecimal("CODMAQ"), regC405.getDtDoc(), strRegC405));

		}

		return regC405;
	}

    // Constants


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
                    bean_queItensECF.getNUNOTA(),
                    bean_queItensECF.getSEQUENCIA(),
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
                        bean_queItensECF.getNUNOTA(),
                        bean_queItensECF.getSEQUENCIA(),
                        bean_queItensECF.getCODPROD(),
                        bean_queItensECF.getCODTIPOPER(),
                        bean_queItensECF.getNATEFDCONTM410M810(),
                        bean_queItensECF.getNATEFDCONTM410M810_TOP(),
                        bean_queItensECF.getVLRCONTABIL_CALC(),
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
                        bean_queItensECF.getNUNOTA(),
                        bean_queItensECF.getSEQUENCIA(),
                        bean_queItensECF.getCODPROD(),
                        bean_queItensECF.getCODTIPOPER(),
                        bean_queItensECF.getNATEFDCONTM410M810(),
                        bean_queItensECF.getNATEFDCONTM410M810_TOP(),
                        bean_queItensECF.getVLRCONTABIL_CALC(),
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
            if((dadosProc.indOrigProcesso != null) && (dadosProc.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL)){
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
		
	/**
	 * Groups ECF items into C491 (PIS) and C495 (COFINS) lines keyed by model, product, CST, CFOP
	 * and rate. Repeated keys add up their values.
	 */
	private void gravaRegistroC491C495(queItensECFBean bean_queItensECF, ResultSet rs_queECF, BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		
		 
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
		
		BigDecimal strCFO = BigDecimal.ZERO;
		
		String strMensagem = "";
		
		if (dmEFD.registroMarcado("C491") || dmEFD.registroMarcado("C495")) {			
			// Fills the mutable out-parameters. When neither register is enabled they keep empty
			// CSTs and zero values, and the CFOP stays zero.
			dmEFD.getValoresPisCofins(bean_queItensECF.getNUNOTA(),bean_queItensECF.getSEQUENCIA(),"S","V", strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "",BigDecimal.ZERO);
			
			strCFO = dmEFD.getCodCFO(bean_queItensECF, bean_queItensECF.getNUNOTA(), rs_queECF.getString("ENTSAI"), bean_queItensECF.getTIPMOV());
		

			
			strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.",bean_queItensECF.getNUNOTA(), bean_queItensECF.getSEQUENCIA(), "Z");
			
				
		}

		String key="";
		
		if (dmEFD.registroMarcado("C491")) {
			
			key = makeKeyRegC491_C495(rs_queECF.getString("MODDOC"), bean_queItensECF.getCODPROD().toString(), strCSTPis, strCFO, dobAliquotaPPis);
	
			queMRegC491Bean RegC491 = (queMRegC491Bean) dmEFD.queMRegC491Locate.get(key);
			if (RegC491 != null) {
				// An existing aggregate only accumulates item value, base and tax. CST, CFOP, rate
				// and account stay as set by the first item with this key.
				RegC491.setVlItem(RegC491.getVlItem().add(bean_queItensECF.getVLRCONTABIL_CALC()));
				RegC491.setVlBcPis(RegC491.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				RegC491.setVlPis(RegC491.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));		
		
			} else {
				RegC491 = new queMRegC491Bean();
				RegC491.setReg("C491");
				RegC491.setCstPis(strCSTPis.toString());
				RegC491.setCfop(strCFO.toString());
				RegC491.setCodItem(bean_queItensECF.getCODPROD().toString());
				
				// The product is registered only when an aggregate is first created.
				dmEFD.guardarProduto(bean_queItensECF.getCODPROD(), "", fEmpresaUnificada);
				
				RegC491.setVlItem(bean_queItensECF.getVLRCONTABIL_CALC());	
				RegC491.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				RegC491.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
								
				RegC491.setQuantBcPis("");
				RegC491.setAliqPisQuant("");
				
				RegC491.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				RegC491.setCodCta(bean_queItensECF.getCTACTB());
				
				guardarContaContabil(bean_queItensECF.getCTACTB(), "C491", strMensagem);
				strMensagem = "";		 
				
				
				// The chave is only the document model. It groups aggregates for output, while the
				// locate map keyed by the full key prevents duplicates.
				RegC491.setChave(rs_queECF.getString("MODDOC"));
				
				dmEFD.queMRegC491Locate.put(key, RegC491);
				
					
				// The key is reused to mean the model, so each model's list gets each new
				// aggregate once, in first-seen order.
				key = RegC491.getChave();
					
				List<queMRegC491Bean> list = dmEFD.queMRegC491.get(key);
				if (list == null) {
					list = new ArrayList<queMRegC491Bean>();
					dmEFD.queMRegC491.put(key, list);
				}
				list.add(RegC491);
			}
			// M410 is fed once per item, not once per C491 aggregate, so its totals include items
			// merged into an existing C491 line.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {			
				gravaRegistroM410(strCSTPis.toString(), "Z", bean_queItensECF.getNUNOTA(),
						          bean_queItensECF.getSEQUENCIA(), bean_queItensECF.getCODPROD(),
						          bean_queItensECF.getCODTIPOPER(), bean_queItensECF.getNATEFDCONTM410M810(),
						          bean_queItensECF.getNATEFDCONTM410M810_TOP(), bean_queItensECF.getVLRCONTABIL_CALC(), params);
			}
		}
		
		
		if (dmEFD.registroMarcado("C495")) {					
			
			key = makeKeyRegC491_C495(rs_queECF.getString("MODDOC"), bean_queItensECF.getCODPROD().toString(), strCSTCofins, strCFO, dobAliquotaPCofins);

			queMRegC495Bean RegC495 = (queMRegC495Bean) dmEFD.queMRegC495Locate.get(key);
			if (RegC495 != null) {
				RegC495.setVlItem(RegC495.getVlItem().add(bean_queItensECF.getVLRCONTABIL_CALC()));
				RegC495.setVlBcCofins(RegC495.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				RegC495.setVlCofins(RegC495.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
	
			} else {
				RegC495 = new queMRegC495Bean();
				RegC495.setReg("C495");
				RegC495.setCstCofins(strCSTCofins.toString());
				RegC495.setCfop(strCFO.toString());
				RegC495.setCodItem(bean_queItensECF.getCODPROD().toString());
				
				dmEFD.guardarProduto(bean_queItensECF.getCODPROD(), "", fEmpresaUnificada);
				
				RegC495.setVlItem(bean_queItensECF.getVLRCONTABIL_CALC());	
				RegC495.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				RegC495.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
								
				RegC495.setQuantBcCofins("");
				RegC495.setAliqCofinsQuant("");
				
				RegC495.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				RegC495.setCodCta(bean_queItensECF.getCTACTB());
				
				guardarContaContabil(bean_queItensECF.getCTACTB(), "C495", "".equals("") ? "" : strMensagem);				
				
				RegC495.setChave(rs_queECF.getString("MODDOC"));
	
				dmEFD.queMRegC495Locate.put(key, RegC495);
				
				key = RegC495.getChave();
		
				List<queMRegC495Bean> list = dmEFD.queMRegC495.get(key);
				if (list == null) {
					list = new ArrayList<queMRegC495Bean>();
					dmEFD.queMRegC495.put(key, list);
				}
				list.add(RegC495);
			}

			// M810 is likewise fed once per item, whether or not the item opened a new C495 line.
			if (rs_queReg0000.getInt("INDESCRIT") == 1) {			
				gravaRegistroM810(strCSTCofins.toString(), "Z", bean_queItensECF.getNUNOTA(),
						          bean_queItensECF.getSEQUENCIA(), bean_queItensECF.getCODPROD(),
						          bean_queItensECF.getCODTIPOPER(), bean_queItensECF.getNATEFDCONTM410M810(),
						          bean_queItensECF.getNATEFDCONTM410M810_TOP(), bean_queItensECF.getVLRCONTABIL_CALC(), params);
			}
		}
		

	}
	
	/**
	 * Key for C491/C495 aggregation. For example, model "2D", product 123, CST "01", CFOP 5102 and
	 * rate 1.65 give "2D#123#01#5102#1.65". The rate is written in double form, so a zero rate
	 * appears as "0.0".
	 */
	private String makeKeyRegC491_C495(String MODDOC, String CODPROD, StringBuilder strCSTPis, BigDecimal strCFO, MutableDouble dobAliquotaPPis) {		
		return MODDOC + '#' + CODPROD + '#' + strCSTPis.toString() + '#' + strCFO.toString() + '#' + dobAliquotaPPis.doubleValue();
	}
	
	private void gravaRegistroM410(String cstPis, String origem, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, BigDecimal codTipOper, BigDecimal natRecPro, BigDecimal natRecTop, BigDecimal vlRec, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("M410")) {
			return;
		}

		// Only CSTs 04 to 09 produce M410 entries. Any other CST is ignored here.
		if (Arrays.asList("04", "05", "06", "07", "08", "09").contains(cstPis)) {
			BigDecimal natRec = null;
			String strProdutoOuTop = null;
			BigDecimal codProdutoOuTop = null;
			
			// The operation type's nature takes precedence. The product's nature is used only when
			// the TOP value is null or zero.
			if( BigDecimalUtil.getValueOrZero(natRecTop).compareTo(BigDecimal.ZERO) == 0 ) {
				natRec = natRecPro;
				strProdutoOuTop = "no produto";
				codProdutoOuTop = codProd;
			} else {
				natRec = natRecTop;
				strProdutoOuTop = "na TOP";
				codProdutoOuTop = codTipOper;
			}

			// A nature outside 1 to 999 is logged as an error but still reported, under nature 0.
			// Its value is summed into the "000" entry for that CST.
			if (natRec.compareTo(BigDecimal.ONE) < 0 || natRec.compareTo(BigDecimal.valueOf(999)) > 0) {
				gravarErro(params, nuNota, sequencia,  "",  "M410", String.format("Para o M410, o código da natureza (%s) cadastrado %s (%s) está fora do intervalo de 1 a 999.", natRec, strProdutoOuTop, codProdutoOuTop));

				natRec = BigDecimal.ZERO;
			}

			String strNatRec = StringUtils.padl(natRec, 3, '0');
			// One entry per CST and nature, for example "04-005". The list keyed by CST alone
			// keeps the entries of each CST in creation order.
			String key = cstPis.toString() + "-" + strNatRec;

			cliMRegM410Bean regM410 = (cliMRegM410Bean) dmEFD.cliMRegM410.get(key);
			if (regM410 != null) {
				regM410.setVlRec(regM410.getVlRec().add(vlRec));
			} else {
				regM410 = new cliMRegM410Bean();
				regM410.setReg("M410");

				regM410.setCstPis(cstPis);
				regM410.setNatRec(strNatRec);
				regM410.setVlRec(vlRec);

				regM410.setCodCta("");
				regM410.setDescCompl("");

				dmEFD.cliMRegM410.put(key, regM410);

				List<cliMRegM410Bean> list = (List<cliMRegM410Bean>) dmEFD.cliMRegM410List.get(cstPis);
	
				if (list == null) {
					list = new ArrayList<cliMRegM410Bean>();
					dmEFD.cliMRegM410List.put(cstPis, list);
				}
				list.add(regM410);
			}
		}
	}

	private void gravaRegistroM810(String cstCofins, String origem, BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd, BigDecimal codTipOper, BigDecimal natRecPro, BigDecimal natRecTop, BigDecimal vlRec, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("M810")) {
			return;
		}

		// Same rules as M410: only CSTs 04 to 09, TOP nature before product nature, and
		// out-of-range natures logged and reported as "000".
		if (Arrays.asList("04", "05", "06", "07", "08", "09").contains(cstCofins)) {
			BigDecimal natRec = null;
			String strProdutoOuTop = null;
			BigDecimal codProdutoOuTop = null;
			if( BigDecimalUtil.getValueOrZero(natRecTop).compareTo(BigDecimal.ZERO) == 0 ) {
				natRec = natRecPro;
				strProdutoOuTop = "no produto";
				codProdutoOuTop = codProd;
			} else {
				natRec = natRecTop;
				strProdutoOuTop = "na TOP";
				codProdutoOuTop = codTipOper;
			}
			

			if (natRec.compareTo(BigDecimal.ONE) < 0 || natRec.compareTo(BigDecimal.valueOf(999)) > 0) {
				gravarErro(params, nuNota, sequencia,  "",  "M810", String.format("Para o M810, o código da natureza (%s) cadastrado %s (%s) está fora do intervalo de 1 a 999.", natRec, strProdutoOuTop, codProdutoOuTop));

				natRec = BigDecimal.ZERO;
			}

			String strNatRec = StringUtils.padl(natRec, 3, '0');
			String key = cstCofins.toString() + "-" + strNatRec;

			cliMRegM810Bean regM810 = (cliMRegM810Bean) dmEFD.cliMRegM810.get(key);
			if (regM810 != null) {
				regM810.setVlRec(regM810.getVlRec().add(vlRec));
			} else {
				regM810 = new cliMRegM810Bean();
				regM810.setReg("M810");

				regM810.setCstCofins(cstCofins);
				regM810.setNatRec(strNatRec);
				regM810.setVlRec(vlRec);

				regM810.setCodCta("");
				regM810.setDescCompl("");

				dmEFD.cliMRegM810.put(key, regM810);

				List<cliMRegM810Bean> list = (List<cliMRegM810Bean>) dmEFD.cliMRegM810List.get(cstCofins);
				if (list == null) {
					list = new ArrayList<cliMRegM810Bean>();
					dmEFD.cliMRegM810List.put(cstCofins, list);
				}
				list.add(regM810);
			}
		}
	}

	private void gravaRegistroC499(DadosProcesso dadosProc, String modDoc) throws Exception {
		
		String key = modDoc + "-" + dadosProc.nuProcesso;
		queMRegC499Bean regC499 = (queMRegC499Bean)dmEFD.queMRegC499Locate.get(key);
		// C499 is written at most once per model and process. It needs a positive process number,
		// a non-empty process text and no earlier entry for this key.
		if(dmEFD.registroMarcado("C499") && dadosProc.nuProcesso.intValue() > 0 && !StringUtils.isEmpty(dadosProc.numProcesso) && regC499 == null) {
			if(dadosProc.indOrigProcesso != null && dadosProc.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL ) {
				regC499 = new queMRegC499Bean();
				regC499.setReg("C499");
				regC499.setNumProc(dadosProc.numProcesso);
				regC499.setIndProc(dadosProc.indOrigProcesso == null?"":dadosProc.indOrigProcesso.toString());
				regC499.setChave(modDoc);
				regC499.setNuProcesso(dadosProc.nuProcesso);
				
				dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.seqProcesso, dadosProc.indOrigProcesso, dadosProc.codEmp);
				
				dmEFD.queMRegC499Locate.put(key, regC499);
				List<queMRegC499Bean> list = (List<queMRegC499Bean>) dmEFD.queMRegC499.get(modDoc);
		
				if (list == null) {
					list = new ArrayList<queMRegC499Bean>();
					dmEFD.queMRegC499.put(modDoc, list);
				}
				list.add(regC499);
			}else {
				String msg = ". Esse processo '" + dadosProc.nuProcesso + "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
				gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "C499", msg);
			}
		}
	}
	
	/**
	 * Returns the number of C500 records read for this establishment, or 0 when C500 is not
	 * enabled.
	 */
	private int gravaRegistroC500(BigDecimal codEstabelecimento, EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("C500")) {
			return 0;
		}
		// The per-establishment collections are emptied before reading, so records from the
		// previous establishment are not written again. When C500 is not enabled, they are left
		// untouched.
		dmEFD.queMRegC500.clear();
		dmEFD.queMRegC501.clear();
		dmEFD.queMRegC501Locate.clear();
		
		dmEFD.queMRegC505.clear();
		dmEFD.queMRegC505Locate.clear();
		
		dmEFD.queMRegC509.clear();

		ResultSet regC500Rs = null;
		int result = 0;

		regC500Rs = dmEFD.abreRegC500(codEstabelecimento, params.getDtInicial(), params.getDtFinal(), "C501", params.getNuNota(), empSendoGerada.asString("TIPCTACTBEFD"));

		try {
			while (regC500Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// This flag is stored in a field and holds only the current document's value. It
				// is set before gravaRegistroC501C505 runs for that document.
				this.booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar() && dmNumeracao.confirmouDescontoGrandeCarga(regC500Rs.getInt("NUNOTA"));

				queMRegC500Bean regC500 = new queMRegC500Bean();
				regC500.setReg("C500");
				regC500.setCodMod(dmTSI.getCodModDocGov(regC500Rs.getBigDecimal("CODMODDOC")));
				// Only entry "E" maps to "0". Exit and any other value, including null, map to
				// "1".
				regC500.setCodPart(dmTSI.getCodPart(regC500Rs.getString("ORIGEM"), regC500Rs.getString("EMPPARC"), "E".equals(regC500Rs.getString("ENTSAI")) ? "0" : "1", regC500.getCodMod(), regC500Rs.getBigDecimal("CODPARC")));

				// A non-empty participant code must be numeric, or the BigDecimal constructor
				// throws and the read stops.
				if (!"".equals(regC500.getCodPart())) {
					dmEFD.guardarParceiro(new BigDecimal(regC500.getCodPart()), fEmpresaUnificada);
				}

				// A null series is passed as "0" here, but the SER field below uses an empty
				// string.
				regC500.setCodSit(this.dmTSI.getCodSit(regC500.getCodMod(), regC500Rs.getString("SERIENOTA") == null ? "0" : regC500Rs.getString("SERIENOTA"), regC500Rs.getString("ORIGEM"), regC500Rs.getString("STATUSNFE"), regC500Rs.getString("COMPLEMENTO"), regC500Rs.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(regC500Rs.getString("DTENTSAIINFO")) != null, false));
				
				regC500.setSer(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("SERIENOTA")));
				regC500.setSub("");
				regC500.setNumDoc(StringUtils.stringZero(regC500Rs.getLong("NUMNOTA"), 9));
				Timestamp date = regC500Rs.getTimestamp("DTDOC");
				regC500.setDtDoc(date != null ? DATE_FORMAT.format(date) : "");
				date = regC500Rs.getTimestamp("DHMOV");
				regC500.setDtEnt(date != null ? DATE_FORMAT.format(date) : "");
				regC500.setVlDoc(regC500Rs.getBigDecimal("VLRNOTA"));
				// Only PIS and COFINS are rounded to 2 places. Document value and ICMS are taken
				// as read.
				regC500.setVlPis(BigDecimalUtil.getRounded(regC500Rs.getBigDecimal("VLRPIS"), 2));
				regC500.setVlCofins(BigDecimalUtil.getRounded(regC500Rs.getBigDecimal("VLRCOFINS"), 2));
				regC500.setVlIcms(regC500Rs.getBigDecimal("VLRICMS"));
				regC500.setCodInf("");

				BigDecimal codObsPadrao = regC500Rs.getBigDecimal("CODOBSPADRAO");
				if (codObsPadrao.intValue() != 0) {
					DynamicVO dadosObsVo = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", codObsPadrao);

					// The observation is referenced, and registered for 0450, only when its
					// GERAREFD is "I".
					if ("I".equals(dadosObsVo.asString("GERAREFD"))) {
						regC500.setCodInf(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("CODOBSPADRAO")));
						dmEFD.guardarInf0450(codObsPadrao, fEmpresaUnificada);
					}
				}

				// NUNOTA serves as the chave that links this C500 to its child records.
				regC500.setChave(regC500Rs.getBigDecimal("NUNOTA"));

				dmEFD.queMRegC500.add(regC500);

				// The count covers C500 records only, not their children.
				result++;

				gravaRegistroC501C505(regC500Rs, regC500);
				gravaRegistroC509(codObsPadrao);
			}
		} finally {
			// Runs even when a row fails or the loop stops early, so the result set is always
			// released.
			dmEFD.closeRegC500(regC500Rs);
		}

		return result;
	}

   private void gravaRegistroC501C505(ResultSet regC500Rs, queMRegC500Bean mRegC500) throws Exception {
      if (dmEFD.registroMarcado("C501") || dmEFD.registroMarcado("C505")) {
         String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regC500Rs.getBigDecimal("NUNOTA"), 0, regC500Rs.getString("ORIGEM"));
         StringBuilder strCSTPis = new StringBuilder();
         MutableDouble dobValorPis = new MutableDouble((double)0.0F);
         MutableDouble dobBasePis = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaPPis = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaVPis = new MutableDouble((double)0.0F);
         StringBuilder strCSTCofins = new StringBuilder();
         MutableDouble dobValorCofins = new MutableDouble((double)0.0F);
         MutableDouble dobBaseCofins = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaPCofins = new MutableDouble((double)0.0F);
         MutableDouble dobAliquotaVCofins = new MutableDouble((double)0.0F);
         // Only tax rows whose CST is in the listed codes feed these values. Sequence zero asks
         // for the note as a whole.
         this.dmEFD.getValoresPisCofins(regC500Rs.getBigDecimal("nuNota"), BigDecimal.ZERO, regC500Rs.getString("ENTSAI"), regC500Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "AND CST IN (50,51,52,53,54,55,56,60,61,62,63,64,65,66)", BigDecimal.ZERO);
         String key = "";
         // C501 is skipped when no PIS CST came back for the listed codes. C505 below has no such
         // check.
         if (this.dmEFD.registroMarcado("C501") && !"".equals(strCSTPis.toString())) {
            // An existing C501 with the same note, CST and rate is summed into rather than
            // repeated, so one note yields one C501 per CST and rate pair.
            key = this.makeKeyRegC501_C505(regC500Rs.getBigDecimal("NUNOTA"), strCSTPis, dobAliquotaPPis);
            queMRegC501Bean regC501 = this.dmEFD.queMRegC501Locate.get(key);
            if (regC501 != null) {
               regC501.setVlItem(regC501.getVlItem().add(mRegC500.getVlDoc()));
               regC501.setVlBcPis(regC501.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
               regC501.setVlPis(regC501.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
            } else {
               regC501 = new queMRegC501Bean();
               regC501.setReg("C501");
               regC501.setChave(regC500Rs.getBigDecimal("NUNOTA"));
               regC501.setVlItem(mRegC500.getVlDoc());
               regC501.setCstPis(strCSTPis.toString());
               regC501.setNatBcCred(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("NATBCCRED")));
               regC501.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
               regC501.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
               regC501.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
               regC501.setCodCta(StringUtils.trim(regC500Rs.getString("CTACTB")));
               this.guardarContaContabil(regC500Rs.getString("CTACTB"), "C501", strMensagem);
               // Cleared so the note identification reaches guardarContaContabil only with the
               // first new record of this note. A C505 created after a new C501 gets an empty
               // message.
               strMensagem = "";
               // Both structures must be filled: the key map finds the line to accumulate into,
               // and the per-note list keeps the lines in order under the note number.
               this.dmEFD.queMRegC501Locate.put(key, regC501);
               List<queMRegC501Bean> regC501List = this.dmEFD.queMRegC501.get(regC501.getChave());
               if (regC501List == null) {
                  regC501List = new ArrayList<>();
                  this.dmEFD.queMRegC501.put(regC501.getChave(), regC501List);
               }

               regC501List.add(regC501);
            }
         }

         if (this.dmEFD.registroMarcado("C505")) {
            key = this.makeKeyRegC501_C505(regC500Rs.getBigDecimal("NUNOTA"), strCSTCofins, dobAliquotaPCofins);
            queMRegC505Bean regC505 = this.dmEFD.queMRegC505Locate.get(key);
            if (regC505 != null) {
               regC505.setVlItem(regC505.getVlItem().add(mRegC500.getVlDoc()));
               regC505.setVlBcCofins(regC505.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
               regC505.setVlCofins(regC505.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
            } else {
               regC505 = new queMRegC505Bean();
               regC505.setReg("C505");
               regC505.setChave(regC500Rs.getBigDecimal("NUNOTA"));
               regC505.setVlItem(mRegC500.getVlDoc());
               regC505.setCstCofins(strCSTCofins.toString());
               regC505.setNatBcCred(org.apache.commons.lang.StringUtils.defaultString(regC500Rs.getString("NATBCCRED")));
               regC505.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
               regC505.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
               regC505.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
               regC505.setCodCta(StringUtils.trim(regC500Rs.getString("CTACTB")));
               this.guardarContaContabil(regC500Rs.getString("CTACTB"), "C505", "".equals(strMensagem) ? "" : strMensagem);
               strMensagem = "";
               this.dmEFD.queMRegC505Locate.put(key, regC505);
               List<queMRegC505Bean> regC505List = this.dmEFD.queMRegC505.get(regC505.getChave());
               if (regC505List == null) {
                  regC505List = new ArrayList<>();
                  this.dmEFD.queMRegC505.put(regC505.getChave(), regC505List);
               }

               regC505List.add(regC505);
            }
         }
      }

   }

   // Key for grouping C501/C505 entries: note number, CST and rate.
   private String makeKeyRegC501_C505(BigDecimal NUNOTA, StringBuilder cstPis, MutableDouble aliquotaPPis) {
      // Groups by note, CST and rate as text. The rate comes from Double.toString, so note 123,
      // CST "50" and rate 1.65 give "123#50#1.65", and a rate of 0 gives "123#50#0.0".
      return NUNOTA.toString() + '#' + cstPis.toString() + '#' + aliquotaPPis.doubleValue();
   }

   private void gravaRegistroC509(BigDecimal codObsPadrao) {
   }

   private int gravaRegistroD100(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
      if (!this.dmEFD.registroMarcado("D100")) {
         return 0;
      } else {
         int result = 0;
         String serie = "";
         // All D100-family collections are emptied first, so records from an earlier call never
         // mix into this one.
         this.dmEFD.queMRegD100.clear();
         this.dmEFD.queMRegD101.clear();
         this.dmEFD.queMRegD101Locate.clear();
         this.dmEFD.queMRegD105.clear();
         this.dmEFD.queMRegD105Locate.clear();
         this.dmEFD.queMRegD111.clear();
         ResultSetDecorator regD100Rs = null;
         ResultSet totItensRs = null;
         ResultSet itensNotaRs = null;
         regD100Rs = this.dmEFD.AbreRegD100(codEmp, params.getDtInicial(), params.getDtFinal(), params.getNuNota(), this.empSendoGerada.asString("TIPCTACTBEFD"));

         try {
            this.dmEFD.booTirarISS = params.isTirarIss();

            while(regD100Rs.next()) {
               BackgroundProcess.getInstance().isCanceledProcess();
               boolean cancelado = false;
               // A blank series is written as "0". The same value feeds the item totals and the
               // situation code.
               serie = regD100Rs.getString("SERIENOTA").trim().length() == 0 ? "0" : regD100Rs.getString("SERIENOTA").trim();
               // Only entry notes build a D100. Other rows are read and dropped without being
               // counted.
               if ("E".equals(regD100Rs.getString("ENTSAI"))) {
                  this.dmEFD.setParamsQueTotItens(regD100Rs.getBigDecimal("NUNOTA"), "02", serie, regD100Rs.getString("TIPOIMPKIT"));
                  totItensRs = this.dmEFD.abreQueTotItens();
                  itensNotaRs = this.dmEFD.SelecionaItensNota(regD100Rs.getBigDecimal("NUNOTA"), regD100Rs.getString("ENTSAI"), this.empSendoGerada.asString("TIPCTACTBEFD"), "D101", true);
                  // The item cursor is used for the residual discount before the D101/D105 records
                  // are built from it below.
                  this.calcularResiduoDesconto(itensNotaRs, regD100Rs.getBigDecimal("VLRDESCTOT"));
                  // Recomputed for each note so the large-cargo discount confirmation never
                  // carries over to the next one.
                  this.booconfirmouDescontoGrandeCarga = this.estBib.getFUsaDescGrdCar() && this.dmNumeracao.confirmouDescontoGrandeCarga(regD100Rs.getInt("NUNOTA"));
                  queMRegD100Bean regD100 = new queMRegD100Bean();
                  regD100.setReg("D100");
                  regD100.setChave(regD100Rs.getBigDecimal("NUNOTA"));
                  String entSai = regD100Rs.getString("ENTSAI");
                  regD100.setIndOper(this.dmTSI.getIndOper(entSai));
                  regD100.setIndEmit(this.dmTSI.getIndEmit(entSai, regD100Rs.getString("BASENUMERACAO"), regD100Rs.getString("TIPMOV"), regD100Rs.getString("ATUALLIVFIS"), "T".equals(regD100Rs.getString("NFE"))));
                  regD100.setCodMod(this.dmTSI.getCodModDocGov(regD100Rs.getBigDecimal("CODMODDOC")));
                  regD100.setCodSit(this.dmTSI.getCodSit(regD100.getCodMod(), serie, regD100Rs.getString("ORIGEM"), regD100Rs.getString("STATUSNFE"), regD100Rs.getString("COMPLEMENTO"), regD100Rs.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(regD100Rs.getString("DTENTSAIINFO")) != null, false));
                  regD100.setSer(serie);
                  regD100.setSub("");
                  regD100.setNumDoc(regD100Rs.getLong("NUMNOTA"));
                  regD100.setChvCte("");
                  regD100.setTpCtE("");
                  regD100.setChvCteRef("");
                  String codSit = regD100.getCodSit();
                  // For situations 02 to 05 only the identifying fields are filled. Participant,
                  // dates, values and D101/D105 are left out, but the record is still added and
                  // counted.
                  cancelado = Arrays.asList("02", "03", "04", "05").contains(codSit);
                  if (!cancelado) {
                     String codPart = this.dmTSI.getCodPart(regD100Rs.getString("ORIGEM"), regD100Rs.getString("EMPPARC"), regD100.getIndOper(), regD100.getCodMod(), regD100Rs.getBigDecimal("CODPARC"));
                     regD100.setCodPart(codPart);
                     if (org.apache.commons.lang.StringUtils.isNotBlank(regD100.getCodPart())) {
                        this.dmEFD.guardarParceiro(new BigDecimal(regD100.getCodPart()), this.fEmpresaUnificada);
                     }

                     regD100.setDtDoc(DATE_FORMAT.format(regD100Rs.getDate("DTDOC")));
                     regD100.setDtAP(DATE_FORMAT.format(regD100Rs.getDate("DHMOV")));
                     // Document keys and the CT-e type are filled only when the period starts on
                     // or after DAT_01_04_2012, or when IndEmit is "0".
                     if (DAT_01_04_2012.compareTo(params.getDtInicial()) <= 0 || IND_EMIT_PROPRIA.equals(regD100.getIndEmit())) {
                        // Key precedence: CHAVECTE, then CHAVENFE, then CHAVENFENOTA unless the
                        // origin is financial. A financial row with neither key keeps "".
                        if (StringUtils.isNotEmpty(regD100Rs.getString("CHAVECTE"))) {
                           regD100.setChvCte(regD100Rs.getString("CHAVECTE"));
                        } else if (StringUtils.isNotEmpty(regD100Rs.getString("CHAVENFE"))) {
                           regD100.setChvCte(regD100Rs.getString("CHAVENFE"));
                        } else if (!"F".equals(regD100Rs.getString("ORIGEM"))) {
                           regD100.setChvCte(StringUtils.getNullAsEmpty(regD100Rs.getString("CHAVENFENOTA")));
                        }

                        if ("57".equals(regD100.getCodMod())) {
                           // The type is taken from TIPOCTE (N=0, C=1, A=2, S=3) only when the
                           // company has no CTRC and TIPOCTE is not empty. Any other letter, or
                           // null, leaves it "".
                           if (!this.dmTSI.empresaTemCtrc(BigDecimalUtil.getValueOrZero(regD100Rs.getBigDecimal("CODEMP"))) && !"".equals(regD100Rs.getString("TIPOCTE"))) {
                              if ("N".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("0");
                              } else if ("C".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("1");
                              } else if ("A".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("2");
                              } else if ("S".equals(regD100Rs.getString("TIPOCTE"))) {
                                 regD100.setTpCtE("3");
                              }
                           } else {
                              // Otherwise the type is derived: 0 by default, 1 when COMPLEMENTO is
                              // "S", and 2 when a referenced key exists, or when booRefCTE is set,
                              // the origin is E and the reference query returns a key.
                              regD100.setTpCtE("0");
                              if ("S".equals(regD100Rs.getString("COMPLEMENTO"))) {
                                 regD100.setTpCtE("1");
                              } else if (StringUtils.isNotEmpty(regD100Rs.getString("CHAVECTEREF"))) {
                                 regD100.setTpCtE("2");
                              } else if (this.booRefCTE && "E".equals(regD100Rs.getString("ORIGEM"))) {
                                 ResultSet queCabRefCTeRs = null;

                                 try {
                                    queCabRefCTeRs = this.dmEFD.AbreQueCabRefCTe(BigDecimalUtil.getValueOrZero(regD100Rs.getBigDecimal("NUNOTA")));
                                    if (queCabRefCTeRs.next() && StringUtils.isNotEmpty(queCabRefCTeRs.getString(1))) {
                                       regD100.setTpCtE("2");
                                    }
                                 } finally {
                                    JdbcUtils.closeResultSet(queCabRefCTeRs);
                                 }
                              }
                           }

                           // The referenced key is filled only for types 1 and 2. Other types keep
                           // "".
                           if ("1".equals(regD100.getTpCtE()) || "2".equals(regD100.getTpCtE())) {
                              regD100.setChvCteRef(regD100Rs.getString("CHAVECTEREF"));
                           }
                        }
                     }

                     // Values use a comma decimal and drop a zero fraction: 1500.0 becomes
                     // "1500,0" and then "1500". A zero value is written as "0".
                     regD100.setVlDoc(regD100Rs.getDouble("VLRCTB") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRCTB")).replace(".", ",") : "0");
                     regD100.setVlDoc(this.removeZero(regD100.getVlDoc()));
                     regD100.setCodInf("");
                     // Financial rows carry no discount, a freight indicator computed from zero
                     // amounts, and a service value taken from VLRCTB. Note rows use VLRNOTA.
                     if ("F".equals(regD100Rs.getString("ORIGEM"))) {
                        regD100.setVlDesc("0");
                        regD100.setIndFrt(this.getIndFrt(params, regD100Rs.getString("ORIGEM"), regD100Rs.getString("ENTSAI"), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO));
                        regD100.setVlServ(regD100Rs.getDouble("VLRCTB") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRCTB")).replace(".", ",") : "0");
                        regD100.setVlServ(this.removeZero(regD100.getVlServ()));
                     } else {
                        // A negative item discount total is replaced by the header discount.
                        // Otherwise both are added, so items 10.50 and header 5.00 give "15,50".
                        BigDecimal vlDesc = BigDecimalUtil.getValueOrZero(regD100Rs.getBigDecimal("VLRDESCTOTITEM"));
                        if (vlDesc.compareTo(BigDecimal.ZERO) < 0) {
                           vlDesc = regD100Rs.getBigDecimal("VLRDESCTOT");
                        } else {
                           vlDesc = vlDesc.add(regD100Rs.getBigDecimal("VLRDESCTOT"));
                        }

                        regD100.setVlDesc(vlDesc.toString().replace(".", ","));
                        regD100.setVlDesc(this.removeZero(regD100.getVlDesc()));
                        regD100.setIndFrt(this.getIndFrt(params, regD100Rs.getString("ORIGEM"), regD100Rs.getString("ENTSAI"), regD100Rs.getBigDecimal("VLRFRETE"), regD100Rs.getBigDecimal("CODPARC"), regD100Rs.getBigDecimal("CODPARCREMETENTE"), regD100Rs.getBigDecimal("CODPARCDEST")));
                        regD100.setVlServ(regD100Rs.getDouble("VLRNOTA") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRNOTA")).replace(".", ",") : "0");
                        regD100.setVlServ(this.removeZero(regD100.getVlServ()));
                        BigDecimal codObsPadrao = regD100Rs.getBigDecimal("CODOBSPADRAO");
                        // A zero code means no standard observation. A code is reported in COD_INF
                        // and registered for 0450 only when its GERAREFD is "I".
                        if (codObsPadrao.intValue() != 0) {
                           DynamicVO dadosObsVo = this.dmEFD.getDadosObs(codObsPadrao);
                           if (dadosObsVo != null && "I".equals(dadosObsVo.asString("GERAREFD"))) {
                              regD100.setCodInf(dadosObsVo.asString("CODOBSPADRAO"));
                              this.dmEFD.guardarInf0450(codObsPadrao, this.fEmpresaUnificada);
                           }
                        }
                     }

                     regD100.setVlBcIcms(regD100Rs.getDouble("BASEICMS") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("BASEICMS")).replace(".", ",") : "0");
                     regD100.setVlBcIcms(this.removeZero(regD100.getVlBcIcms()));
                     regD100.setVlIcms(regD100Rs.getDouble("VLRICMS") != (double)0.0F ? String.valueOf(regD100Rs.getDouble("VLRICMS")).replace(".", ",") : "0");
                     regD100.setVlIcms(this.removeZero(regD100.getVlIcms()));
                     regD100.setVlNt("0");
                  }

                  StringBuffer strCtaCtbD100 = new StringBuffer();
                  if (!cancelado) {
                     if ("F".equals(regD100Rs.getString("ORIGEM"))) {
                        this.gravaRegistroD101D105Financeiro(regD100Rs, strCtaCtbD100);
                     } else {
                        this.gravaRegistroD101D105Nota(regD100Rs, itensNotaRs, strCtaCtbD100);
                     }
                  }

                  // A CTACTB on the header replaces whatever account the D101/D105 builders wrote
                  // into the buffer.
                  if (StringUtils.isNotEmpty(regD100Rs.getString("CTACTB"))) {
                     strCtaCtbD100 = new StringBuffer(StringUtils.trim(regD100Rs.getString("CTACTB")));
                  }

                  regD100.setCodCta(strCtaCtbD100.toString());
                  this.dmEFD.queMRegD100.add(regD100);
                  String strMensagem = String.format("REGISTRO: D100. NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regD100Rs.getBigDecimal("NUNOTA"), 0, regD100Rs.getString("ORIGEM"));
                  this.guardarContaContabil(strCtaCtbD100.toString(), "D100", strMensagem);
                  ++result;
               }
            }

            // Returns the number of D100 records added, canceled ones included. Returns 0 when
            // D100 is not selected.
            return result;
         } finally {
            // Closes the header cursor and the last-opened item cursors even when an exception
            // leaves the loop.
            this.dmEFD.CloseRegD100(regD100Rs);
            this.dmEFD.closeQueTotItens(totItensRs);
            this.dmEFD.closeItensNota(itensNotaRs);
         }
      }
   }

   /**
    * Strips only one or two zero decimals after the comma: "1500,0" and "1500,00" become "1500",
    * while "12,50" and "12,5" stay as they are.
    */
   private String removeZero(String value) {
      if (value.endsWith(",0")) {
         return value.replace(",0", "");
      } else {
         return value.endsWith(",00") ? value.replace(",00", "") : value;
      }
   }

	/**
	 * Writes D101/D105 for a D100 that comes from the financial module. It returns without output
	 * if neither record is marked, if no financial row is found, if the row is not TIPMOV "I" with
	 * ATUALLIVFIS "E", or if the CST is outside 50 to 66.
	 */
	private void gravaRegistroD101D105Financeiro(ResultSet regD100Rs, StringBuffer strCtaCtbD100) throws Exception {
		if (!dmEFD.registroMarcado("D101") && !dmEFD.registroMarcado("D105")) {
			return;
		}
		dmEFD.queTGFFIN.setNamedParameter("NUFIN", regD100Rs.getBigDecimal("NUNOTA"));
		dmEFD.queTGFFIN.setNamedParameter("TIPCTACTBEFD", empSendoGerada.asString("TIPCTACTBEFD"));
		ResultSet tgfFinRs = new ResultSetDecorator(dmEFD.queTGFFIN.executeQuery());
		try {
			if (!tgfFinRs.next()) {
				return;
			}
			if ("I".equals(tgfFinRs.getString("TIPMOV")) && "E".equals(tgfFinRs.getString("ATUALLIVFIS"))) {
				String strMensagem = String.format("NUFIN: %s. ORIGEM: %s.", tgfFinRs.getBigDecimal("NUFIN"), "F");
				// The PIS CST is used unless it reads as 0 (zero or null), and then the COFINS CST
				// is used. Both D101 and D105 are gated on this single value.
				int cst = tgfFinRs.getInt("CSTPIS") != 0 ? tgfFinRs.getInt("CSTPIS") : tgfFinRs.getInt("CSTCOFINS");
				// somente CSTs de credito (50 a 66)
				boolean booGravarReg = cst >= 50 && cst <= 66;
				if (!booGravarReg)
					return;

				if (dmEFD.registroMarcado("D101")) {

					queMRegD101Bean regD101 = new queMRegD101Bean();
					regD101.setReg("D101");
					regD101.setChave(tgfFinRs.getBigDecimal("NUFIN"));
					regD101.setOrigem(regD100Rs.getString("ORIGEM"));
					regD101.setIndNatFrt(tgfFinRs.getString("INDNATFRT"));
					regD101.setVlItem(regD100Rs.getBigDecimal("VLRCTB"));
					regD101.setCstPis(StringUtils.padl(org.apache.commons.lang.StringUtils.defaultString(tgfFinRs.getString("CSTPIS")), 2, '0'));
					regD101.setNatBcCred(tgfFinRs.getString("NATBCCREDTOP"));
					regD101.setVlBcPis(regD100Rs.getBigDecimal("VLRCTB"));
					regD101.setAliqPis(PersistenceHelper.formatBigDecimal(tgfFinRs.getBigDecimal("ALIQUOTAPIS"), 4));
					regD101.setAliqPisAux(tgfFinRs.getBigDecimal("ALIQUOTAPIS"));
					regD101.setALIQPISAUXVisible(false);
					// PIS value is base times rate over 100, rounded to 2 places. For example,
					// 1000.00 at 1.6500 gives 16.50.
					regD101.setVlPis(BigDecimalUtil.getRounded(regD101.getVlBcPis().multiply(regD101.getAliqPisAux()).divide(BigDecimalUtil.CEM_VALUE, mathContext), 2));
					regD101.setCodCta(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					guardarContaContabil(tgfFinRs.getString("CTACTB"), "D101", "Pelo financeiro. " + strMensagem);

					// Clearing the message here makes D105 pass an empty message to
					// guardarContaContabil when D101 has already recorded the account.
					strMensagem = "";

					// Only the first non-empty account is kept for the D100. The buffer belongs to
					// the caller and is shared with the D105 branch below.
					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(tgfFinRs.getString("CTACTB")))
						strCtaCtbD100.append(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					// Lists are kept per NUFIN and only appended to. Calling this twice for the
					// same D100 adds the records twice.
					List<queMRegD101Bean> regD101List = dmEFD.queMRegD101.get(tgfFinRs.getBigDecimal("NUFIN"));
					if (regD101List == null) {
						regD101List = new ArrayList<queMRegD101Bean>();
						dmEFD.queMRegD101.put(tgfFinRs.getBigDecimal("NUFIN"), regD101List);
					}

					regD101List.add(regD101);
				}

				if (dmEFD.registroMarcado("D105")) {

					queMRegD105Bean regD105 = new queMRegD105Bean();
					regD105.setReg("D105");
					regD105.setChave(tgfFinRs.getBigDecimal("NUFIN"));
					regD105.setOrigem(regD100Rs.getString("ORIGEM"));
					regD105.setIndNatFrt(tgfFinRs.getString("INDNATFRT"));
					regD105.setVlItem(regD100Rs.getBigDecimal("VLRCTB"));
					regD105.setCstCofins(StringUtils.padl(org.apache.commons.lang.StringUtils.defaultString(tgfFinRs.getString("CSTCOFINS")), 2, '0'));
					regD105.setNatBcCred(tgfFinRs.getString("NATBCCREDTOP"));
					regD105.setVlBcCofins(regD100Rs.getBigDecimal("VLRCTB"));
					regD105.setAliqCofins(PersistenceHelper.formatBigDecimal(tgfFinRs.getBigDecimal("ALIQUOTACOFINS"), 4));
					regD105.setAliqCofinsAux(tgfFinRs.getBigDecimal("ALIQUOTACOFINS"));
					regD105.setALIQCOFINSAUXVisible(false);
					regD105.setVlCofins(BigDecimalUtil.getRounded(regD105.getVlBcCofins().multiply(regD105.getAliqCofinsAux()).divide(BigDecimalUtil.CEM_VALUE, mathContext), 2));
					regD105.setCodCta(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					guardarContaContabil(tgfFinRs.getString("CTACTB"), "D105", "".equals(strMensagem) ? "" : "Pelo financeiro. " + strMensagem);

					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(tgfFinRs.getString("CTACTB")))
						strCtaCtbD100.append(StringUtils.trim(tgfFinRs.getString("CTACTB")));

					List<queMRegD105Bean> regD105List = dmEFD.queMRegD105.get(tgfFinRs.getBigDecimal("NUFIN"));
					if (regD105List == null) {
						regD105List = new ArrayList<queMRegD105Bean>();
						dmEFD.queMRegD105.put(tgfFinRs.getBigDecimal("NUFIN"), regD105List);
					}

					regD105List.add(regD105);
				}
			}
		} finally {
			// Runs on every early return too, so the financial result set is always closed.
			if (tgfFinRs != null) {
				tgfFinRs.close();
			}
		}
	}

	/**
	 * Writes D101/D105 for a D100 from a note. Items whose key matches are merged into one record,
	 * so a note gets one record per distinct key.
	 */
	private void gravaRegistroD101D105Nota(ResultSet regD100Rs, ResultSet itensNotaRs, StringBuffer strCtaCtbD100) throws Exception {
		if (!dmEFD.registroMarcado("D101") && !dmEFD.registroMarcado("D105")) {
			return;
		}
		MutableDouble vlrTot = new MutableDouble();
		MutableDouble vlrDesc = new MutableDouble();
		//vlr Desconto Total
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble vlrResiduoDesc = new MutableDouble();
		MutableDouble baseIcms = new MutableDouble();
		MutableDouble aliqIcms = new MutableDouble();
		MutableDouble vlrRepRed = new MutableDouble(0.0);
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
		String Key = "";
		String strMensagem = "";

		BigDecimal chave = regD100Rs.getBigDecimal("NUNOTA");
		String indNatFrete = org.apache.commons.lang.StringUtils.defaultString(regD100Rs.getString("INDNATFRT"));
		String natBcCred = org.apache.commons.lang.StringUtils.defaultString(regD100Rs.getString("NATBCCRED"));
		BigDecimal codObsPadrao = regD100Rs.getBigDecimal("CODOBSPADRAO");
		// Rewinds the items so every item is read even after earlier passes. The result set must
		// be scrollable for this.
		itensNotaRs.beforeFirst();
		while (itensNotaRs.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			prepararVariaveis(regD100Rs, itensNotaRs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed);
			dmEFD.getValoresPisCofins(regD100Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), regD100Rs.getString("ENTSAI"), regD100Rs.getString("TIPMOV"), strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis,
					strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);
			strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", regD100Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), regD100Rs.getString("ORIGEM"));
			if (dmEFD.registroMarcado("D101")) {
				// The key is note#freight nature#CST#rate. For example, note 123, nature "0", CST
				// "50", rate 1.65 give "123#0#50#1.65".
				Key = makeKeyRegD101_D105(chave, indNatFrete, strCSTPis, dobAliquotaPPis);
				queMRegD101Bean regD101 = dmEFD.queMRegD101Locate.get(Key);

				if (regD101 != null) {
					// The item value is truncated to 2 places before it is summed, while base and
					// tax are added untruncated. For example, 10.129 adds 10.12.
					regD101.setVlItem(regD101.getVlItem().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
					regD101.setVlBcPis(regD101.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
					regD101.setVlPis(regD101.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));

				} else {
					regD101 = new queMRegD101Bean();
					regD101.setReg("D101");
					regD101.setChave(chave);
					regD101.setOrigem(regD100Rs.getString("ORIGEM"));
					regD101.setIndNatFrt(indNatFrete);
					regD101.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
					regD101.setCstPis(strCSTPis.toString());
					regD101.setNatBcCred(natBcCred);
					regD101.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
					regD101.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
					regD101.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
					regD101.setCodCta(StringUtils.trim(itensNotaRs.getString("CTACTB")));

					guardarContaContabil(itensNotaRs.getString("CTACTB"), "D101", strMensagem);

					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(regD101.getCodCta()))
						strCtaCtbD100.append(regD101.getCodCta());

					// Cleared only when a new D101 is created. If D101 merged, D105 still logs its
					// new account with "Pela nota." and the item message.
					strMensagem = "";

					// The same bean goes into the lookup map and the per-note list, so later
					// merges through the map also change the listed record.
					dmEFD.queMRegD101Locate.put(Key, regD101);

					List<queMRegD101Bean> regD101List = dmEFD.queMRegD101.get(chave);

					if (regD101List == null) {
						regD101List = new ArrayList<queMRegD101Bean>();
						dmEFD.queMRegD101.put(chave, regD101List);
					}

					regD101List.add(regD101);

				}
			}

			if (dmEFD.registroMarcado("D105")) {
				// The D105 key uses the COFINS CST and rate, so D105 can group items differently
				// from D101.
				Key = makeKeyRegD101_D105(chave, indNatFrete, strCSTCofins, dobAliquotaPCofins);

				queMRegD105Bean regD105 = dmEFD.queMRegD105Locate.get(Key);

				if (regD105 != null) {

					regD105.setVlItem(regD105.getVlItem().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
					regD105.setVlBcCofins(regD105.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
					regD105.setVlCofins(regD105.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));

				} else {
					regD105 = new queMRegD105Bean();
					regD105.setReg("D105");
					regD105.setChave(chave);
					regD105.setOrigem(regD100Rs.getString("ORIGEM"));
					regD105.setIndNatFrt(indNatFrete);
					regD105.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
					regD105.setCstCofins(strCSTCofins.toString());
					regD105.setNatBcCred(natBcCred);
					regD105.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
					regD105.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
					regD105.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
					regD105.setCodCta(StringUtils.trim(itensNotaRs.getString("CTACTB")));

					guardarContaContabil(itensNotaRs.getString("CTACTB"), "D105", "".equals(strMensagem) ? "" : "Pela nota. " + strMensagem);

					if (strCtaCtbD100.length() == 0 && StringUtils.isNotEmpty(regD105.getCodCta()))
						strCtaCtbD100.append(regD105.getCodCta());

					dmEFD.queMRegD105Locate.put(Key, regD105);

					List<queMRegD105Bean> regD105List = dmEFD.queMRegD105.get(chave);

					if (regD105List == null) {
						regD105List = new ArrayList<queMRegD105Bean>();
						dmEFD.queMRegD105.put(chave, regD105List);
					}

					regD105List.add(regD105);
				}
			}

			// Called once per item, not once per note.
			gravaRegistroD111(codObsPadrao);
		}
	}

	private void gravaRegistroD111(BigDecimal codObsPadrao) {
	}

	/**
	 * The rate is appended through its double form, so 1.65 and 1.650 produce the same key and
	 * zero becomes "0.0". The parameter names are generic, and the method serves both PIS and
	 * COFINS.
	 */
	private String makeKeyRegD101_D105(BigDecimal chave, String indNatFrete, StringBuilder cstPis, MutableDouble aliquotaPCofins) {
		return new StringBuilder(chave.toString()).append('#').append(indNatFrete).append('#').append(cstPis.toString()).append('#').append(aliquotaPCofins.doubleValue()).toString();
	}

	/**
	 * Builds the D200 groups and, per document, their D201/D205/D209 children. Only outgoing ("S")
	 * documents are used, and those with origin C or F are skipped. Returns the number of new D200
	 * groups, not documents, or 0 when D200 is not selected.
	 */
	private int gravaRegistroD200(BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota, boolean tirarIss, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("D200")) {
			return 0;
		}
		
		// Every run starts from empty queues, so groups from an earlier call are never added to.
		this.dmEFD.queMRegD200.clear();
		this.dmEFD.queMRegD200Locate.clear();
		this.dmEFD.queMRegD201.clear();
		this.dmEFD.queMRegD201Locate.clear();
		this.dmEFD.queMRegD205.clear();
		this.dmEFD.queMRegD205Locate.clear();
		this.dmEFD.queMRegD209.clear();

		int qt = 0;
		ResultSet regD200Rs = null;
		ResultSet regTotItensRs = null;
		ResultSet itensNotaRs = null;
		
		String cfo;
		String codSit;
		String codMod;
		String dtRef;

		regD200Rs = this.dmEFD.AbreRegD200(codEmp, datIni, datFim, nuNota);
		try {
			this.dmEFD.booTirarISS = tirarIss;

			while (regD200Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				if (!"S".equals(regD200Rs.getString("ENTSAI"))) {
					continue;
				}
				
				if (("C".equals(regD200Rs.getString("ORIGEM"))) || ("F".equals(regD200Rs.getString("ORIGEM")))) {
					continue;
				}

				cfo = org.apache.commons.lang.StringUtils.defaultString(regD200Rs.getString("CODCFO"));

				this.dmEFD.setParamsQueTotItens(regD200Rs.getBigDecimal("NUNOTA"), "02", regD200Rs.getString("SERIENOTA"), regD200Rs.getString("TIPOIMPKIT"));
				regTotItensRs = this.dmEFD.abreQueTotItens();
				regTotItensRs.next();
				
				itensNotaRs = this.dmEFD.SelecionaItensNota(regD200Rs.getBigDecimal("NUNOTA"), regD200Rs.getString("ENTSAI"), this.empSendoGerada.asString("TIPCTACTBEFD"), "D201", true);
				calcularResiduoDesconto(itensNotaRs, regD200Rs.getBigDecimal("VLRDESCTOT"));
				itensNotaRs.first();

				// Recomputed for every document, so the field always reflects the note being
				// processed.
				booconfirmouDescontoGrandeCarga = (this.estBib.getFUsaDescGrdCar()) && (this.dmNumeracao.confirmouDescontoGrandeCarga(regD200Rs.getInt("NUNOTA")));

				codMod = this.dmTSI.getCodModDocGov(regD200Rs.getBigDecimal("CODMODDOC"));
				// A null series is passed here as "0", while the key and the record use an empty
				// string.
				codSit = this.dmTSI.getCodSit(codMod, regD200Rs.getString("SERIENOTA") == null ? "0" : regD200Rs.getString("SERIENOTA"), regD200Rs.getString("ORIGEM"), regD200Rs.getString("STATUSNFE"), regD200Rs.getString("COMPLEMENTO"), regD200Rs.getBigDecimal("CODCFO"), StringUtils.getEmptyAsNull(regD200Rs.getString("DTENTSAIINFO")) != null, false);
				

				Timestamp date = regD200Rs.getTimestamp("DTDOC");
				dtRef = DATE_FORMAT.format(date);

				// Outgoing documents with the same model, situation, series, CFOP and issue day
				// merge into one D200. For example, "21#00#1#5301#" followed by the ddMMyyyy day,
				// where a null series or CFOP becomes an empty segment.
				String key = makeKeyRegD200(codMod, codSit, org.apache.commons.lang.StringUtils.defaultString(regD200Rs.getString("SERIENOTA")), cfo, dtRef);

				queMRegD200Bean regD200 = this.dmEFD.queMRegD200Locate.get(key);
				if (regD200 != null) {
					regD200.setVlDoc(regD200.getVlDoc().add(regD200Rs.getBigDecimal("VLRCTB")));
					// A negative item discount total is left out, so only the header discount
					// counts. Otherwise both add up, e.g. VLRDESCTOT 10.00 plus VLRDESCTOTITEM
					// 2.50 gives 12.50, while an item total of -1.00 gives 10.00.
					if (regD200Rs.getBigDecimal("VLRDESCTOTITEM").compareTo(BigDecimal.ZERO) < 0) {
						regD200.setVlDesc(regD200.getVlDesc().add(regD200Rs.getBigDecimal("VLRDESCTOT")));
					} else {
						regD200.setVlDesc(regD200.getVlDesc().add(regD200Rs.getBigDecimal("VLRDESCTOT")).add(regD200Rs.getBigDecimal("VLRDESCTOTITEM")));
					}
					// Keeps NumDocIni and NumDocFim as the lowest and highest NUMNOTA seen in the
					// group.
					if ((regD200.getNumDocIni() != regD200Rs.getLong("NUMNOTA")) && (regD200Rs.getLong("NUMNOTA") < regD200.getNumDocIni())) {
						regD200.setNumDocIni(regD200Rs.getLong("NUMNOTA"));
					}
					if ((regD200.getNumDocFim() != regD200Rs.getLong("NUMNOTA")) && (regD200Rs.getLong("NUMNOTA") > regD200.getNumDocFim())) {
						regD200.setNumDocFim(regD200Rs.getLong("NUMNOTA"));
					}
				} else {
					regD200 = new queMRegD200Bean();
					regD200.setReg("D200");
					regD200.setChave(regD200Rs.getBigDecimal("NUNOTA"));
					regD200.setCodMod(codMod);
					regD200.setCodSit(codSit);
					regD200.setSer(org.apache.commons.lang.StringUtils.defaultString(regD200Rs.getString("SERIENOTA")));
					regD200.setSub("");
					regD200.setNumDocIni(regD200Rs.getLong("NUMNOTA"));
					regD200.setNumDocFim(regD200Rs.getLong("NUMNOTA"));
					regD200.setCfop(cfo);
					regD200.setDtRef(dtRef);
					regD200.setVlDoc(regD200Rs.getBigDecimal("VLRCTB"));
					if (regD200Rs.getBigDecimal("VLRDESCTOTITEM").compareTo(BigDecimal.ZERO) < 0) {
						regD200.setVlDesc(regD200Rs.getBigDecimal("VLRDESCTOT"));
					} else {
						regD200.setVlDesc(regD200Rs.getBigDecimal("VLRDESCTOT").add(regD200Rs.getBigDecimal("VLRDESCTOTITEM")));
					}
					qt++;
					this.dmEFD.queMRegD200Locate.put(key, regD200);
					this.dmEFD.queMRegD200.add(regD200);
				}

				// The reference is set to null after each close so the finally block only handles
				// a set left open by an exception.
				regTotItensRs.close();
				regTotItensRs = null;

				//Grava os registros D201 e D205
				gravaRegistroD201D205(itensNotaRs, regD200Rs, regD200, codEmp, datIni, datFim, nuNota, params);
				itensNotaRs.close();
				itensNotaRs = null;
			}

		} finally {
			this.dmEFD.CloseRegD100(regD200Rs);
			this.dmEFD.closeQueTotItens(regTotItensRs);
			this.dmEFD.closeItensNota(itensNotaRs);
		}

		return qt;
	}

	/**
	 * Fields are joined with '#'. A null argument appears in the key as the text "null".
	 */
	private String makeKeyRegD200(String codMod, String codSit, String SERIENOTA, String cfo, String dtRef) {
		return codMod + '#' + codSit + '#' + SERIENOTA + '#' + cfo + '#' + dtRef;
	}
	
	/**
	 * For each item of one document, adds to D201 (PIS) and D205 (COFINS) groups keyed by the
	 * parent D200 key plus CST and percentage rate. Also feeds M410/M810 and D209. Nothing,
	 * including D209, is produced when neither D201 nor D205 is selected.
	 */
	private void gravaRegistroD201D205(ResultSet itensNotaRs, ResultSet regD200Rs, queMRegD200Bean regD200, BigDecimal codEmp, Timestamp datIni, Timestamp datFim, BigDecimal nuNota, EfdPisConfinsBean params) throws Exception {
		if (!this.dmEFD.registroMarcado("D201") && !this.dmEFD.registroMarcado("D205")) {
			return;
		}

		MutableDouble vlrTot = new MutableDouble();
		MutableDouble vlrDesc = new MutableDouble();
		MutableDouble vlrDescTot = new MutableDouble();
		MutableDouble vlrResiduoDesc = new MutableDouble();
		MutableDouble baseIcms = new MutableDouble();
		MutableDouble aliqIcms = new MutableDouble();
		// These holders are output parameters filled by the calls below and reused for every item.
		MutableDouble vlrRepRed = new MutableDouble(0.0D);

		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0.0D);
		MutableDouble dobBasePis = new MutableDouble(0.0D);
		MutableDouble dobAliquotaPPis = new MutableDouble(0.0D);
		MutableDouble dobAliquotaVPis = new MutableDouble(0.0D);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0.0D);
		MutableDouble dobBaseCofins = new MutableDouble(0.0D);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0.0D);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0.0D);

		String origem = regD200Rs.getString("ORIGEM");
		{
			// Rewinds the item rows, since the residual discount pass and first() in the caller
			// already moved the cursor. The item result set must therefore be scrollable.
			itensNotaRs.beforeFirst();

			while (itensNotaRs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				prepararVariaveis(regD200Rs, itensNotaRs, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed);
				
				this.dmEFD.getValoresPisCofins(regD200Rs.getBigDecimal("NUNOTA"), 
						itensNotaRs.getBigDecimal("SEQUENCIA"), 
						regD200Rs.getString("ENTSAI"), 
						regD200Rs.getString("TIPMOV"), 
						strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis, 
						strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins, "", BigDecimal.ZERO);
				
				String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.", new Object[] { regD200Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), origem});

				String Key = "";
				
				if (this.dmEFD.registroMarcado("D201")) {
					
					Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), strCSTPis.toString(), dobAliquotaPPis, null);

					queMRegD201Bean regD201 = this.dmEFD.queMRegD201Locate.get(Key);
					if (regD201 != null) {
						// The item value is truncated to two decimals, not rounded (10.239 becomes
						// 10.23). Base and tax are summed untruncated.
						regD201.setVlItem(regD201.getVlItem().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
						regD201.setVlBcPis(regD201.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
						regD201.setVlPis(regD201.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
					} else {
						regD201 = new queMRegD201Bean();
						regD201.setReg("D201");
						regD201.setVlItem(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
						regD201.setCstPis(strCSTPis.toString());
						regD201.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
						// The rate is set only when the group is created. This holds because the
						// rate is part of the key, so every item in the group shares it.
						regD201.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
						regD201.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
						regD201.setCodCta(StringUtils.trim(itensNotaRs.getString("CTACTB")));
						guardarContaContabil(itensNotaRs.getString("CTACTB"), "D201", strMensagem);
						strMensagem = "";
						// The parent D200 fields are copied here only to tie the child to its
						// group, and they are marked not visible.
						regD201.setCODMODVisible(false);
						regD201.setCODSITVisible(false);
						regD201.setSERVisible(false);
						regD201.setCFOPVisible(false);
						regD201.setDTREFVisible(false);
						
						regD201.setCodMod(regD200.getCodMod());
						regD201.setCodSit(regD200.getCodSit());
						regD201.setSer(regD200.getSer());
						regD201.setCfop(regD200.getCfop());
						regD201.setDtRef(regD200.getDtRef());
						this.dmEFD.queMRegD201Locate.put(Key, regD201);
						
						//Gera a chave sem considerar a cstpis, a aliquotapis e o numprocesso
						Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), null, null, null);
						// Holds the children of one D200 group in creation order. Each CST/rate
						// combination enters once, because existing groups are only summed.
						List<queMRegD201Bean> regD201List = this.dmEFD.queMRegD201.get(Key);
						if (regD201List == null) {
							regD201List = new ArrayList<queMRegD201Bean>();
							this.dmEFD.queMRegD201.put(Key, regD201List);
						}
						
						regD201List.add(regD201);
					}

					//gravar o registro M410
					gravaRegistroM410(strCSTPis.toString(), origem, regD200Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), itensNotaRs.getBigDecimal("CODPROD"), itensNotaRs.getBigDecimal("CODTIPOPER"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810_TOP"), BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2), params);
				}

				if (this.dmEFD.registroMarcado("D205")) {
					
					Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), strCSTCofins.toString(), dobAliquotaPCofins, null);
					
					queMRegD205Bean regD205 = this.dmEFD.queMRegD205Locate.get(Key);
					if (regD205 != null) {
						regD205.setVL_ITEM(regD205.getVL_ITEM().add(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2)));
						regD205.setVL_BC_COFINS(regD205.getVL_BC_COFINS().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
						regD205.setVL_COFINS(regD205.getVL_COFINS().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
					} else {
						regD205 = new queMRegD205Bean();
						regD205.setREG("D205");
						regD205.setVL_ITEM(BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2));
						regD205.setCST_COFINS(strCSTCofins.toString());
						regD205.setVL_BC_COFINS(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
						regD205.setALIQ_COFINS(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
						regD205.setVL_COFINS(BigDecimal.valueOf(dobValorCofins.doubleValue()));
						regD205.setCOD_CTA(StringUtils.trim(itensNotaRs.getString("CTACTB")));
						guardarContaContabil(itensNotaRs.getString("CTACTB"), "D205", "".equals(strMensagem) ? strMensagem : "");
						regD205.setCOD_MODVisible(false);
						regD205.setCOD_SITVisible(false);
						regD205.setSERVisible(false);
						regD205.setCFOPVisible(false);
						regD205.setDT_REFVisible(false);
						
						regD205.setCOD_MOD(regD200.getCodMod());
						regD205.setCOD_SIT(regD200.getCodSit());
						regD205.setSER(regD200.getSer());
						regD205.setCFOP(regD200.getCfop());
						regD205.setDT_REF(regD200.getDtRef());
						
						this.dmEFD.queMRegD205Locate.put(Key, regD205);
						
						//Gera a chave sem considerar a cstcofins, a aliquotapcofins e o numprocesso
						Key = makeKeyRegD201_D205_D209(regD200.getCodMod(), regD200.getCodSit(), regD200.getSer(), regD200.getCfop(), regD200.getDtRef(), null, null, null);							
						List<queMRegD205Bean> list = this.dmEFD.queMRegD205.get(Key);
						if (list == null) {
							list = new ArrayList<queMRegD205Bean>();
							this.dmEFD.queMRegD205.put(Key, list);
						}
						
						list.add(regD205);
					}

					//Grava o registro M810
					gravaRegistroM810(strCSTCofins.toString(), origem, regD200Rs.getBigDecimal("NUNOTA"), itensNotaRs.getBigDecimal("SEQUENCIA"), itensNotaRs.getBigDecimal("CODPROD"), itensNotaRs.getBigDecimal("CODTIPOPER"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810"), itensNotaRs.getBigDecimal("NATEFDCONTM410M810_TOP"), BigDecimalUtil.truncate(BigDecimal.valueOf(vlrTot.doubleValue()), 2), params);
				}

				// Runs for every item regardless of the D201/D205 selection, once for the PIS
				// process and once for the COFINS process.
				gravaRegistroD209(TipoImposto.PIS, itensNotaRs, regD200, codEmp, origem);
				gravaRegistroD209(TipoImposto.COFINS, itensNotaRs, regD200, codEmp, origem);
				
			}
		}
	}
	
	private void gravaRegistroD209(TipoImposto tipoImp, ResultSet rsQueItensNota, queMRegD200Bean mRegD200, BigDecimal codEmp, String origem) throws Exception {

		// Column names are built from the enum name, e.g. "NUPROCESSO" + PIS reads NUPROCESSOPIS.
		// The key adds the process id to the D200 grouping, giving one D209 per group and process.
		String key = makeKeyRegD201_D205_D209(mRegD200.getCodMod(), mRegD200.getCodSit(), mRegD200.getSer(), mRegD200.getCfop(), mRegD200.getDtRef(), null, null, rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp));

		queMRegD209Bean regD209 = this.dmEFD.queMRegD209Locate.get(key);
		// A D209 is created only when D209 is selected, the process id is above zero, the process
		// number is filled and no D209 exists yet for this group and process. The wrong-origin
		// branch stores nothing, so every item carrying that process records the error again.
		if ((this.dmEFD.registroMarcado("D209")) && (rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp).intValue() > 0) && (!StringUtils.isEmpty(rsQueItensNota.getBigDecimal("NUMPROCESSO" + tipoImp))) && (regD209 == null)) {
			// Only an origin indicator of 1 produces a D209. Any other value, including null, is
			// logged as an error for this item.
			if ((rsQueItensNota.getBigDecimal("INDORIGPROC" + tipoImp) != null) && (rsQueItensNota.getBigDecimal("INDORIGPROC" + tipoImp).intValue() == IND_ORIG_JUDICIAL)) { 
				regD209 = new queMRegD209Bean();
				regD209.setReg("D209");
				regD209.setNumProc(rsQueItensNota.getString("NUMPROCESSO" + tipoImp));
				regD209.setIndProc(rsQueItensNota.getString("INDORIGPROC" + tipoImp));

				regD209.setCodMod(mRegD200.getCodMod());
				regD209.setCodSit(mRegD200.getCodSit());
				regD209.setSer(mRegD200.getSer());
				regD209.setCfop(mRegD200.getCfop());
				regD209.setDtRef(mRegD200.getDtRef());
				regD209.setNuProcesso(rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp));
				this.dmEFD.guardarProcessoPorEmpresa(regD209.getNuProcesso(), rsQueItensNota.getBigDecimal("SEQPROCESSO" + tipoImp), rsQueItensNota.getBigDecimal("INDORIGPROC" + tipoImp), codEmp);

				String keyD200 = makeKeyRegD201_D205_D209(mRegD200.getCodMod(), mRegD200.getCodSit(), mRegD200.getSer(), mRegD200.getCfop(), mRegD200.getDtRef(), null, null, null);
				List<queMRegD209Bean> list = this.dmEFD.queMRegD209.get(keyD200);
				if (list == null) {
					list = new ArrayList<queMRegD209Bean>();
					this.dmEFD.queMRegD209.put(keyD200, list);
				}
				
				list.add(regD209);
				this.dmEFD.queMRegD209Locate.put(key, regD209);
			} else {
				String msg = ". Esse processo '" + rsQueItensNota.getBigDecimal("NUPROCESSO" + tipoImp) + "' não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'." ;
				gravarErro(this.fparams, rsQueItensNota.getBigDecimal("NUNOTA"), rsQueItensNota.getBigDecimal("SEQUENCIA"), origem, "D209", msg);
			}
		}
	}

	/**
	 * Monta uma chave de busca com os campos informados, separados por '#'.
	 * CST, alquota e processo s entram na chave quando informados.
	 */
	private String makeKeyRegD201_D205_D209(String codMod, String codSit, String ser, String cfop, String dtRef, String cstPis, MutableDouble aliquotaPPis, BigDecimal nuProcesso) {
		// Builds the key as the fields joined by '#', in this order, for example
		// "06#00#1#5101#<dtRef>#50#1.65#12". The process number is appended as intValue, so any
		// fraction is dropped: 12.7 gives 12.
		StringBuilder key = new StringBuilder()
				.append(codMod).append('#')
				.append(codSit).append('#')
				.append(ser).append('#')
				.append(cfop).append('#')
				.append(dtRef);
		if(cstPis!=null)
			key.append('#').append(cstPis);
		// The rate is appended under the CST test, so it appears only when cstPis is not null.
		if(cstPis!=null)
			key.append('#').append(aliquotaPPis.doubleValue());
		if(nuProcesso!=null)
			key.append('#').append(nuProcesso.intValue());
		return key.toString();
	}

	private int gravaRegistroD500(BigDecimal codEmp,Timestamp datIni,Timestamp datFim, BigDecimal nuNota) throws Exception {
		// When D500 is not marked, this returns 0 before the queues are cleared, so they keep
		// their earlier content.
		if (!dmEFD.registroMarcado("D500")) {
			return 0;
		}

		// 0. Declarao das variveis auxiliares.
		int result = 0;

		// 1. Limpando memrias para reutilizao.
		dmEFD.queMRegD500.clear();
		dmEFD.queMRegD501.clear();
		dmEFD.queMRegD505.clear();
		dmEFD.queMRegD509.clear();

		// 2. Obtendo os documentos fiscais.
		ResultSet regD500Rs = dmEFD.abreRegD500(codEmp, datIni, datFim, nuNota, empSendoGerada.asString("TIPCTACTBEFD"));
		try {
			// 2.1. Avaliando os documentos fiscais.
			while (regD500Rs.next()) {
				// 2.1.1. Testando flag de cancelamento.
				BackgroundProcess.getInstance().isCanceledProcess();

				// The flag is recomputed for every document. Because of short-circuit evaluation,
				// dmNumeracao is asked only when estBib enables the large-load discount.
				booconfirmouDescontoGrandeCarga = estBib.getFUsaDescGrdCar() &&
						dmNumeracao.confirmouDescontoGrandeCarga(regD500Rs.getInt("NUNOTA"));

				// 2.1.2. Alimentando o registro D500.
				queMRegD500Bean regD500 = new queMRegD500Bean();
				regD500.setReg("D500");
				regD500.setIndOper(dmTSI.getIndOper(regD500Rs.getString("ENTSAI")));
				regD500.setIndEmit(dmTSI.getIndEmit(
						regD500Rs.getString("ENTSAI"),
						regD500Rs.getString("BASENUMERACAO"),
						regD500Rs.getString("TIPMOV"),
						regD500Rs.getString("ATUALLIVFIS"),
						"T".equals(regD500Rs.getString("NFE"))));
				regD500.setCodMod(dmTSI.getCodModDocGov(regD500Rs.getBigDecimal("CODMODDOC")));
				regD500.setCodPart(dmTSI.getCodPart(
					regD500Rs.getString("ORIGEM"),
					regD500Rs.getString("EMPPARC"),
					regD500.getIndOper(),
					regD500.getCodMod(),
						regD500Rs.getBigDecimal("CODPARC")));
				// The participant is stored only when its code is not blank. The code must be
				// numeric, because new BigDecimal throws NumberFormatException otherwise.
				if(org.apache.commons.lang.StringUtils.isNotBlank(regD500.getCodPart())) {
					dmEFD.guardarParceiro(new BigDecimal(regD500.getCodPart()), fEmpresaUnificada);
				}
				regD500.setCodSit(dmTSI.getCodSit(
						regD500.getCodMod(),
						(regD500Rs.getString("SERIENOTA") == null) ? "0" : regD500Rs.getString("SERIENOTA"),
						regD500Rs.getString("ORIGEM"),
						regD500Rs.getString("STATUSNFE"),
						regD500Rs.getString("COMPLEMENTO"),
						regD500Rs.getBigDecimal("CODCFO"),
						(StringUtils.getEmptyAsNull(regD500Rs.getString("DTENTSAIINFO"))!=null),
						false));
				regD500.setSer(regD500Rs.getString("SERIENOTA"));
				regD500.setSub("");
				regD500.setNumDoc(regD500Rs.getLong("NUMNOTA"));
				regD500.setDtDoc(DATE_FORMAT.format(regD500Rs.getDate("DTDOC")));
				regD500.setDtAP(DATE_FORMAT.format(regD500Rs.getDate("DHMOV")));
				regD500.setVlDoc(regD500Rs.getBigDecimal("VLRNOTA"));
				//CONTROLE SOBRE A APLICAO DE DESCONTO POR ITEM
				BigDecimal vlrDesc = regD500Rs.getBigDecimal("VLRDESCTOTITEM");
				// A negative item discount is dropped and only the total discount is used;
				// otherwise both are added. For example, item 10 and total 5 give 15, while item
				// -3 and total 5 give 5.
				if(vlrDesc.compareTo(BigDecimal.ZERO) < 0) {
					// Desconto por item negativo: considera apenas o desconto total.
					vlrDesc = regD500Rs.getBigDecimal("VLRDESCTOT");
				} else {
					vlrDesc = vlrDesc.add(regD500Rs.getBigDecimal("VLRDESCTOT"));
				}
				regD500.setVlDesc(vlrDesc);

				// The service value is the document value plus the discount just computed. For
				// example, a document of 100 with a discount of 15 gives 115.
				regD500.setVlServ(regD500.getVlDoc().add(regD500.getVlDesc()));
				regD500.setVlDa(regD500Rs.getBigDecimal("VLRDESPESAS"));
				regD500.setVlServNt(BigDecimal.ZERO);
				regD500.setVlTerc(BigDecimal.ZERO);
				regD500.setVlBcIcms(regD500Rs.getBigDecimal("BASEICMS"));
				regD500.setVlIcms(regD500Rs.getBigDecimal("VLRICMS"));
				regD500.setCodInf("");

				// 2.1.2.1. Obtendo as informaes do cdigo de observao do documento.
				// Caso esteja associado a observao ento obtemos o cdigo de informao complementar.
				BigDecimal codObsPadrao = regD500Rs.getBigDecimal("CODOBSPADRAO");
				// A code of zero means the document has no observation, so no complementary
				// information is looked up.
				if (codObsPadrao.intValue() != 0) {
					DynamicVO dadosObsVo = dmEFD.getDadosObs(codObsPadrao);
					if (dadosObsVo != null) {
						// 2.1.2.1.1. Alimentando o cdigo de informao complementar.
						if ("I".equals(dadosObsVo.asString("GERAREFD"))) {
							// defaultString stores "" when the column is null.
							regD500.setCodInf(org.apache.commons.lang.StringUtils.defaultString(regD500Rs.getString("CODOBSPADRAO")));
							dmEFD.guardarInf0450(regD500Rs.getBigDecimal("CODOBSPADRAO"), fEmpresaUnificada);
						}
					}
				}

				// PIS and COFINS are rounded to 2 decimals.
				regD500.setVlPis(BigDecimalUtil.getRounded(regD500Rs.getBigDecimal("VLRPIS"), 2));
		    	regD500.setVlCofins(BigDecimalUtil.getRounded(regD500Rs.getBigDecimal("VLRCOFINS"), 2));
		    	regD500.setChave(regD500Rs.getBigDecimal("NUNOTA"));


				// 2.1.3. Adicionando o registro  lista de lanamentos.
				dmEFD.queMRegD500.add(regD500);
				// Only D500 records are counted; children are not.
				result++;

				// 2.1.4. Buscando os registros filhos.
				gravaRegistroD501D505(regD500Rs, regD500);
				gravaRegistroD509(codObsPadrao);
			}
		} finally {
			// The result set is closed even when the loop throws.
			dmEFD.closeRegD500(regD500Rs);
		}

		return result;
	}

	private void gravaRegistroD501D505(ResultSet regD500Rs, queMRegD500Bean regD500) throws Exception {
		// Nothing is read when neither D501 nor D505 is marked.
		if (!dmEFD.registroMarcado("D501") &&
				!dmEFD.registroMarcado("D505")) {
			return;
		}

		StringBuilder strCSTPis = new StringBuilder();
		MutableDouble dobValorPis = new MutableDouble(0.0d);
		MutableDouble dobBasePis = new MutableDouble(0.0d);
		MutableDouble dobAliquotaPPis = new MutableDouble(0.0d);
		MutableDouble dobAliquotaVPis = new MutableDouble(0.0d);

		StringBuilder strCSTCofins = new StringBuilder();
		MutableDouble dobValorCofins = new MutableDouble(0.0d);
		MutableDouble dobBaseCofins = new MutableDouble(0.0d);
		MutableDouble dobAliquotaPCofins = new MutableDouble(0.0d);
		MutableDouble dobAliquotaVCofins = new MutableDouble(0.0d);

		dmEFD.getValoresPisCofins(regD500Rs.getBigDecimal("NUNOTA"),
				BigDecimal.ZERO,
				regD500Rs.getString("ENTSAI"),
				regD500Rs.getString("TIPMOV"),
				strCSTPis, dobValorPis, dobBasePis, dobAliquotaPPis, dobAliquotaVPis,
				strCSTCofins, dobValorCofins, dobBaseCofins, dobAliquotaPCofins, dobAliquotaVCofins,
				"AND CST IN (50,51,52,53,54,55,56,60,61,62,63,64,65,66)",
				BigDecimal.ZERO
		);

		BigDecimal chave = regD500Rs.getBigDecimal("NUNOTA");
		BigDecimal vlDoc = regD500.getVlDoc();
		String natBcCred = org.apache.commons.lang.StringUtils.defaultString(regD500Rs.getString("NATBCCRED"));

		// The sequence in the message is always 0.
		String strMensagem = String.format("NUNOTA: %s. SEQUENCIA: %s. ORIGEM: %s.",
				regD500Rs.getBigDecimal("NUNOTA"), 0, regD500Rs.getString("ORIGEM"));

		// 2.9.2. Caso D501 seja marcado para impresso alimenta a memria.
		if (dmEFD.registroMarcado("D501") && !"".equals(strCSTPis.toString())) {
			queMRegD501Bean regD501Key = new queMRegD501Bean();
			regD501Key.setChave(chave);
			regD501Key.setCstPis(strCSTPis.toString());
			// The lookup key is the note, the PIS CST and the rate formatted to 4 decimals. A hit
			// adds this document's value, base and tax into the existing record instead of
			// creating a new one.
			regD501Key.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));

			queMRegD501Bean regD501 = dmEFD.queMRegD501Locate.get(regD501Key);
			if (regD501 != null) {
				// 2.9.2.1. Caso tenhamos encontrado o registro ento somamos os valores
				regD501.setVlItem(regD501.getVlItem().add(vlDoc));
				regD501.setVlBcPis(regD501.getVlBcPis().add(BigDecimal.valueOf(dobBasePis.doubleValue())));
				regD501.setVlPis(regD501.getVlPis().add(BigDecimal.valueOf(dobValorPis.doubleValue())));
			} else {
				regD501Key.setReg("D501");
				regD501Key.setChave(chave);
				regD501Key.setVlItem(vlDoc);
				regD501Key.setCstPis(strCSTPis.toString());
				regD501Key.setNatBcCred(natBcCred);
				regD501Key.setVlBcPis(BigDecimal.valueOf(dobBasePis.doubleValue()));
				regD501Key.setAliqPis(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPPis.doubleValue()), 4));
				regD501Key.setVlPis(BigDecimal.valueOf(dobValorPis.doubleValue()));
				regD501Key.setCodCta(StringUtils.trim(regD500Rs.getString("CTACTB")));
				guardarContaContabil(regD500Rs.getString("CTACTB"), "D501", strMensagem);
				// The message is cleared after its first use. When D501 creates a record, the D505
				// call for the same document gets an empty message.
				strMensagem = "";

				// The same bean goes into the lookup map and into the note's list, so later sums
				// made through the map also change the entry in the list.
				dmEFD.queMRegD501Locate.put(regD501Key, regD501Key);

				List<queMRegD501Bean> regD501List = dmEFD.queMRegD501.get(chave);
				// Each note's list is created on first use.
				if (regD501List == null) {
					regD501List = new ArrayList<queMRegD501Bean>();
					dmEFD.queMRegD501.put(chave, regD501List);
				}
				regD501List.add(regD501Key);
			}
		}

		// 2.9.3. Caso D505 seja marcado para impresso alimenta a memria.
		if (dmEFD.registroMarcado("D505")) {
			queMRegD505Bean regD505Key = new queMRegD505Bean();
			regD505Key.setChave(chave);
			regD505Key.setCstCofins(strCSTCofins.toString());
			regD505Key.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
			regD505Key.setChave(chave);
			queMRegD505Bean regD505 = dmEFD.queMRegD505Locate.get(regD505Key);
			if (regD505 != null) {
				// 2.9.3.1. Caso tenhamos encontrado o registro ento somamos os valores
				regD505.setVlItem(regD505.getVlItem().add(vlDoc));
				regD505.setVlBcCofins(regD505.getVlBcCofins().add(BigDecimal.valueOf(dobBaseCofins.doubleValue())));
				regD505.setVlCofins(regD505.getVlCofins().add(BigDecimal.valueOf(dobValorCofins.doubleValue())));
			} else {
				regD505Key.setReg("D505");
				regD505Key.setChave(chave);
				regD505Key.setVlItem(vlDoc);
				regD505Key.setCstCofins(strCSTCofins.toString());
				regD505Key.setNatBcCred(natBcCred);
				regD505Key.setVlBcCofins(BigDecimal.valueOf(dobBaseCofins.doubleValue()));
				regD505Key.setAliqCofins(PersistenceHelper.formatBigDecimal(BigDecimal.valueOf(dobAliquotaPCofins.doubleValue()), 4));
				regD505Key.setVlCofins(BigDecimal.valueOf(dobValorCofins.doubleValue()));
				regD505Key.setCodCta(StringUtils.trim(regD500Rs.getString("CTACTB")));
				guardarContaContabil(regD500Rs.getString("CTACTB"), "D505", ("".equals(strMensagem)) ? "" : strMensagem);

				dmEFD.queMRegD505Locate.put(regD505Key, regD505Key);

				List<queMRegD505Bean> regD505List = dmEFD.queMRegD505.get(chave);
				if (regD505List == null) {
					regD505List = new ArrayList<queMRegD505Bean>();
					dmEFD.queMRegD505.put(chave, regD505List);
				}
				regD505List.add(regD505Key);
			}
		}
	}

	private void gravaRegistroD509(BigDecimal codObsPadrao) {

	}

    private String getCtaCtbF100(ResultSet regF100Rs) throws  Exception {
        // The financial account is preferred; the note account is used only when it is empty.
        if (StringUtils.isEmpty(regF100Rs.getString("CTACTB_FINANC"))) {
            return regF100Rs.getString("CTACTB_NOTA");
        }

        return regF100Rs.getString("CTACTB_FINANC");
    }

    private String getCentroDeCustoF100(ResultSet regF100Rs) throws  Exception {
        // The same fallback applies to the cost centre: financial first, then the note's.
        if (StringUtils.isEmpty(regF100Rs.getString("CODCENCUS_FINANC"))) {
            return regF100Rs.getString("CODCENCUS_NOTA");
        }

        return regF100Rs.getString("CODCENCUS_FINANC");
    }

    private String getCtaCtbF500(ResultSet regF500Rs) throws  Exception {
        if (StringUtils.isEmpty(regF500Rs.getString("CTACTB_FINANC"))) {
            return regF500Rs.getString("CTACTB_NOTA");
        }

        return regF500Rs.getString("CTACTB_FINANC");
    }

	private String getCtaCtbF550(ResultSet regF550Rs) throws  Exception {
		if (StringUtils.isEmpty(regF550Rs.getString("CTACTB_FINANC"))) {
			return regF550Rs.getString("CTACTB_NOTA");
		}

		return regF550Rs.getString("CTACTB_FINANC");
	}

	// Writes the F100 lines (financial operations, accessory expenses of notes, interest,
	// discounts and fines) with their F111 entries; returns the number of F100 lines written.
	private int gravaRegistroF100(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		// When F100 is not selected, nothing is opened and no F100 or F111 lines are written.
		if (!this.dmEFD.registroMarcado("F100")) {
			return 0;
		}

		ResultSet regF100Rs = null;
		ResultSet regF100RsNotas = null;
		ResultSet regF100RsJuros = null;
		ResultSet regF100RsDescontos = null;
		ResultSet regF100RsMultas = null;

		ResultSet rsEmpresa = this.dmEFD.AbrequeEmpresa(codEmp);

		// F100 is only produced when the company has both PIS and COFINS marked "S". Otherwise the
		// method falls through and returns 0.
		if ((rsEmpresa.next()) && ("S".equals(rsEmpresa.getString("TEMPIS"))) && ("S".equals(rsEmpresa.getString("TEMCOFINS")))) {
			int result = 0;
			int cst = 0;
			int recDesp = 0;

			Timestamp datOperacao = null;
			String indOper = null;
			boolean booGravarF100 = false;

			String strMensagem = "";

			regF100Rs = this.dmEFD.abreRegF100(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			regF100RsJuros = this.dmEFD.abreRegF100Juros(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			regF100RsDescontos = this.dmEFD.abreRegF100Descontos(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			regF100RsMultas = this.dmEFD.abreRegF100Multas(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
			try {
				while (regF100Rs.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Rows with a zero VALOR are skipped entirely, so they produce no F100 line,
					// no F111 lines and no F010 line.
					if (regF100Rs.getBigDecimal("VALOR").compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					
					recDesp = regF100Rs.getInt("RECDESP");

					datOperacao = regF100Rs.getTimestamp("DATOPERACAO");
					
					cst = regF100Rs.getInt("CSTPIS");

					// The CST is taken from PIS, and from COFINS only when the PIS CST reads as 0.
					// That includes SQL NULL, because getInt returns 0 for it.
					if (cst == 0) {
						cst = regF100Rs.getInt("CSTCOFINS");
					}

					indOper = calcularIndOper(recDesp, cst, params);

					// A null indicator from calcularIndOper means the row is not written, and no
					// F111 lines are produced for it.
					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setChave(regF100Rs.getString("CODPARC"));
						regF100.setCodPart(BasDTSIService.formatCodpart(regF100Rs.getString("CODPARC")));

						// The credit origin is "1" for a foreign country and "0" otherwise.
						if (ehPaisEstrangeiro(regF100Rs.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100Rs.getBigDecimal("CODTIPTIT")));

						regF100.setIndOper(indOper);
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));
						regF100.setVlOper(regF100Rs.getBigDecimal("VALOR"));
						// The CST is left-padded to two digits. For example, "1" becomes "01".
						regF100.setCstPis(StringUtils.padl(regF100Rs.getString("CSTPIS"), 2, '0'));
						// PIS and COFINS share the operation value as their base.
						regF100.setVlBcPis(regF100.getVlOper());
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQUOTAPIS"), 4));
						// VL_PIS is the base times the column rate divided by CEM_VALUE, rounded
						// to 2 places. If CEM_VALUE is 100, a base of 1000.00 at a rate of 1.65
						// gives 16.50.
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(regF100Rs.getBigDecimal("ALIQUOTAPIS")).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setCstCofins(StringUtils.padl(regF100Rs.getString("CSTCOFINS"), 2, '0'));
						regF100.setVlBcCofins(regF100.getVlOper());
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQUOTACOFINS"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(regF100.getVlBcCofins().multiply(regF100Rs.getBigDecimal("ALIQUOTACOFINS")).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100Rs.getString("NATBCCRED"));
						regF100.setCodItem("");
						regF100.setCodCta(getCtaCtbF100(regF100Rs));
						regF100.setCodCcus(getCentroDeCustoF100(regF100Rs));
						
						regF100.setTipoRegistro("Financeiro de " + (recDesp == 1 ? " receita" : "despesa"));
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Financeiro de " + (recDesp == 1 ? "receita" : "despesa"),
								regF100.getChave(), regF100.getDtOper(), regF100.getCstPis(), regF100.getCstCofins(), regF100.getDescDocOper());
						
						guardarContaContabil(getCtaCtbF100(regF100Rs), "F100", strMensagem);
						
						// An empty cost center is stored as zero.
						this.dmEFD.guardarCentroCusto(StringUtils.isEmpty(regF100.getCodCcus()) ? BigDecimal.ZERO : new BigDecimal(regF100.getCodCcus()));

						// In this loop the partner is stored against the unified company. The
						// other loops store it against codEmp.
						this.dmEFD.guardarParceiro(regF100Rs.getBigDecimal("CODPARC"), this.fEmpresaUnificada);

						result++;

						// The F010 line has to be in the file before the first F100 line of the
						// company. It is only generated while booGravouF010 is false, right before
						// the first F100 line is inserted.
						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						// The F100 line is inserted before its F111 lines so that they follow it
						// in the file.
						insereLinhaTxt(regF100, regF100.getReg());

						// One F111 data set is built per tax. Both sets share the operation date,
						// partner and value.
						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100Rs, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100Rs.getBigDecimal("CODPARC");
						dadosProcPis.valor = regF100Rs.getBigDecimal("VALOR");

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100Rs, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = dadosProcPis.valor;

						// This adds up the F111 lines written for PIS and for COFINS. qtdRegF111
						// is a field and is not reset here, so it keeps growing across calls.
						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}
				this.dmEFD.limpaMemTGFTIT();

				if ((params.isPisCofinsDespAceSepF100()) && (StringUtils.isNotEmpty(params.getCstPisCofins()))) {
					// Only the first character of the parameter is used as the CST. For example,
					// "50" gives 5. A non-digit first character gives 0, which skips the whole
					// accessory-expense block.
					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(params.getCstPisCofins(), 0, 1));

					if (cst != 0) {
						regF100RsNotas = this.dmEFD.abreRegF100Notas(codEmp, params.getDtInicial(), params.getDtFinal(), this.empSendoGerada.asString("TIPCTACTBEFD"));
						// Notes, interest, discounts and fines are all passed to calcularIndOper
						// as recDesp 1.
						recDesp = 1;

						while (regF100RsNotas.next()) {
							datOperacao = regF100RsNotas.getTimestamp("DHMOV");

							indOper = calcularIndOper(recDesp, cst, params);

							booGravarF100 = indOper != null;

							if (booGravarF100) {
								queMRegF100Bean regF100 = new queMRegF100Bean();

								regF100.setReg("F100");
								regF100.setIndOper(indOper);
								// Here the participant code is left-padded with zeros to 9
								// characters instead of going through
								// BasDTSIService.formatCodpart.
								regF100.setCodPart(StringUtils.padl(regF100RsNotas.getString("CODPARC"), 9, '0'));
								regF100.setDtOper(DATE_FORMAT.format(datOperacao));
								// VLRCTBPIS is used as the operation value and as both the PIS and
								// COFINS bases.
								regF100.setVlOper(regF100RsNotas.getBigDecimal("VLRCTBPIS"));
								regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
								regF100.setVlBcPis(regF100RsNotas.getBigDecimal("VLRCTBPIS"));
								regF100.setAliqPis(PersistenceHelper.formatBigDecimal(params.getAliqPis(), 4));
								// Unlike the first loop, the tax is computed from the rate after
								// it has been formatted to 4 places. This keeps VL_PIS consistent
								// with the ALIQ_PIS written in the line.
								regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE), 2));
								regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
								regF100.setVlBcCofins(regF100RsNotas.getBigDecimal("VLRCTBPIS"));
								regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(params.getAliqCofins(), 4));
								regF100.setVlCofins(BigDecimalUtil.getRounded(regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));
								regF100.setNatBcCred("");
								regF100.setIndOrigCred("0");
								regF100.setDescDocOper(String.format("Despesas Acessórias. Nro Nota: %S. Série Nota: %s.", regF100RsNotas.getBigDecimal("NUNOTA"), regF100RsNotas.getString("SERIENOTA")));

								regF100.setChave(regF100RsNotas.getString("CODPARC"));
								regF100.setCodItem("");
								regF100.setCodCta(StringUtils.trim(regF100RsNotas.getString("CTACTB")));
								// A CODCENCUS of 0 becomes an empty code. getLong also returns 0
								// for SQL NULL.
								regF100.setCodCcus(regF100RsNotas.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsNotas.getLong("CODCENCUS")) : "");
								
								regF100.setTipoRegistro("Nota");
								
								strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Nota",
										regF100.getCodPart(), regF100.getDtOper(), regF100.getCstCofins(), regF100.getCstCofins(), regF100.getDescDocOper());
								
								guardarContaContabil(regF100RsNotas.getString("CTACTB"), "F100", strMensagem);
								
								this.dmEFD.guardarCentroCusto(regF100RsNotas.getBigDecimal("CODCENCUS"));

								this.dmEFD.guardarParceiro(regF100RsNotas.getBigDecimal("CODPARC"), codEmp);

								result++;

								if (!this.booGravouF010) {
									geraRegistroF010(codEmp);
								}

								insereLinhaTxt(regF100, regF100.getReg());

								// Accessory-expense notes write their F111 lines through a
								// separate method. Those lines are not added to qtdRegF111 here.
								gravaRegistroF111PisCofinsDesp(regF100, regF100RsNotas, datOperacao);
							}
						}
					}
				}

				while (regF100RsJuros.next()) {
					datOperacao = regF100RsJuros.getTimestamp("DHBAIXA");

					// Here the CST is the second character of the code. For example, "01" gives 1.
					// A code shorter than two characters, or null, gives 0, which is still passed
					// to calcularIndOper.
					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(regF100RsJuros.getString("CODSTPISCFJUROS"), 1, 2));

					recDesp = 1;

					indOper = calcularIndOper(recDesp, cst, params);

					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setIndOper(indOper);
						regF100.setCodPart(StringUtils.padl(regF100RsJuros.getString("CODPARC"), 9, '0'));
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));

						// Negative interest totals are clamped to zero, both as the operation
						// value and as the bases. Fines are clamped the same way.
						regF100.setVlOper(regF100RsJuros.getBigDecimal("TOTJUROS").max(BigDecimal.ZERO));
						regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcPis(regF100RsJuros.getBigDecimal("TOTJUROS").max(BigDecimal.ZERO));
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100RsJuros.getBigDecimal("ALIQPISJUROS"), 4));
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcCofins(regF100RsJuros.getBigDecimal("TOTJUROS").max(BigDecimal.ZERO));
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100RsJuros.getBigDecimal("ALIQCFJUROS"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100RsJuros.getString("NATBCCRED"));

						if (ehPaisEstrangeiro(regF100RsJuros.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setCodCta(StringUtils.trim(regF100RsJuros.getString("CTACTB")));
						regF100.setCodCcus(regF100RsJuros.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsJuros.getLong("CODCENCUS")) : "");
						
						regF100.setTipoRegistro("Juros de receita");
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.",
								"Juro de Receita",
								regF100.getCodPart(), regF100.getDtOper(),
								regF100.getCstCofins(), regF100.getCstCofins(),
								regF100.getDescDocOper());
						
						guardarContaContabil(regF100RsJuros.getString("CTACTB"), "F100", strMensagem );
						
						this.dmEFD.guardarCentroCusto(regF100RsJuros.getBigDecimal("CODCENCUS"));
						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100RsJuros.getBigDecimal("CODTIPTIT")));

						this.dmEFD.guardarParceiro(regF100RsJuros.getBigDecimal("CODPARC"), codEmp);

						result++;

						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						insereLinhaTxt(regF100, regF100.getReg());

						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100RsJuros, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100RsJuros.getBigDecimal("CODPARC");
						// For interest, discounts and fines the F111 data carries a value of zero.
						// Only the financial rows carry VALOR.
						dadosProcPis.valor = BigDecimal.ZERO;

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100RsJuros, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = BigDecimal.ZERO;

						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}

				while (regF100RsDescontos.next()) {
					datOperacao = regF100RsDescontos.getTimestamp("DHBAIXA");

					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(regF100RsDescontos.getString("CODSTPISCFDESC"), 1, 2));

					recDesp = 1;

					indOper = calcularIndOper(recDesp, cst, params);

					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setIndOper(indOper);
						regF100.setCodPart(StringUtils.padl(regF100RsDescontos.getString("CODPARC"), 9, '0'));
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));

						regF100.setVlOper(regF100RsDescontos.getBigDecimal("TOTDESCDESP"));
						regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcPis(regF100RsDescontos.getBigDecimal("TOTDESCDESP"));
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100RsDescontos.getBigDecimal("ALIQPISDESC"), 4));
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE),
								2));
						regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcCofins(regF100RsDescontos.getBigDecimal("TOTDESCDESP"));
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100RsDescontos.getBigDecimal("ALIQCFDESC"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(
								regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100RsDescontos.getString("NATBCCRED"));

						if (ehPaisEstrangeiro(regF100RsDescontos.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setCodCta(StringUtils.trim(regF100RsDescontos.getString("CTACTB")));
						regF100.setCodCcus(regF100RsDescontos.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsDescontos.getLong("CODCENCUS")) : "");
						
						regF100.setTipoRegistro("Desconto de despesa");
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Descontos",
								regF100.getCodPart(), regF100.getDtOper(), regF100.getCstCofins(), regF100.getCstCofins(), regF100.getDescDocOper());
						
						guardarContaContabil(regF100RsDescontos.getString("CTACTB"), "F100", strMensagem);
						
						this.dmEFD.guardarCentroCusto(regF100RsDescontos.getBigDecimal("CODCENCUS"));
						
						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100RsDescontos.getBigDecimal("CODTIPTIT")));

						this.dmEFD.guardarParceiro(regF100RsDescontos.getBigDecimal("CODPARC"), codEmp);

						result++;

						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						insereLinhaTxt(regF100, regF100.getReg());

						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100RsDescontos, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100RsDescontos.getBigDecimal("CODPARC");
						dadosProcPis.valor = BigDecimal.ZERO;
						// Discounts carry no note number in their F111 data.
						dadosProcPis.nunota = BigDecimal.ZERO;

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100RsDescontos, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = BigDecimal.ZERO;
						dadosProcCofins.nunota = BigDecimal.ZERO;

						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}

				while (regF100RsMultas.next()) {
					// Fines have no movement date of their own, so they are dated at the end of
					// the period.
					datOperacao = params.getDtFinal();

					cst = NumberUtils.toInt(org.apache.commons.lang.StringUtils.substring(regF100RsMultas.getString("CODSTPISCFMULT"), 1, 2));

					recDesp = 1;

					indOper = calcularIndOper(recDesp, cst, params);

					booGravarF100 = indOper != null;

					if (booGravarF100) {
						queMRegF100Bean regF100 = new queMRegF100Bean();

						regF100.setReg("F100");
						regF100.setIndOper(indOper);
						regF100.setCodPart(StringUtils.padl(regF100RsMultas.getString("CODPARC"), 9, '0'));
						regF100.setDtOper(DATE_FORMAT.format(datOperacao));

						regF100.setVlOper(regF100RsMultas.getBigDecimal("TOTDESCMULT").max(BigDecimal.ZERO));
						regF100.setCstPis(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcPis(regF100RsMultas.getBigDecimal("TOTDESCMULT").max(BigDecimal.ZERO));
						regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100RsMultas.getBigDecimal("ALIQPISMULT"), 4));
						regF100.setVlPis(BigDecimalUtil.getRounded(regF100.getVlBcPis().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqPis())).divide(BigDecimalUtil.CEM_VALUE),
								2));

						regF100.setCstCofins(StringUtils.padl(cst, 2, '0'));
						regF100.setVlBcCofins(regF100RsMultas.getBigDecimal("TOTDESCMULT").max(BigDecimal.ZERO));
						regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100RsMultas.getBigDecimal("ALIQCFMULT"), 4));
						regF100.setVlCofins(BigDecimalUtil.getRounded(
								regF100.getVlBcCofins().multiply(PersistenceHelper.getBigDecimalOrZeroFromFormatedString(regF100.getAliqCofins())).divide(BigDecimalUtil.CEM_VALUE), 2));

						regF100.setNatBcCred(regF100RsMultas.getString("NATBCCRED"));

						if (ehPaisEstrangeiro(regF100RsMultas.getBigDecimal("CODPAIS"))) {
							regF100.setIndOrigCred("1");
						} else {
							regF100.setIndOrigCred("0");
						}

						regF100.setCodCta(StringUtils.trim(regF100RsMultas.getString("CTACTB")));
						regF100.setCodCcus(regF100RsMultas.getLong("CODCENCUS") != 0 ? Long.toString(regF100RsMultas.getLong("CODCENCUS")) : "");
						regF100.setTipoRegistro("Multa de receita");
						
						strMensagem = String.format("TIPO_REGISTRO: %s. CODPARC: %s. DT.OPERAÇÃO: %s. CST_PIS: %s. CST_COFINS: %s. DESCR.OPERAÇÃO: %s.", "Multas",
										regF100.getCodPart(), regF100.getDtOper(), regF100.getCstCofins(), regF100.getCstCofins(), regF100.getDescDocOper());
						guardarContaContabil(regF100RsMultas.getString("CTACTB"), "F100", strMensagem);
						this.dmEFD.guardarCentroCusto(regF100RsMultas.getBigDecimal("CODCENCUS"));
						regF100.setDescDocOper(this.dmEFD.getDescrTipTit(regF100RsMultas.getBigDecimal("CODTIPTIT")));

						this.dmEFD.guardarParceiro(regF100RsMultas.getBigDecimal("CODPARC"), codEmp);

						result++;

						if (!this.booGravouF010) {
							geraRegistroF010(codEmp);
						}

						insereLinhaTxt(regF100, regF100.getReg());

						DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, regF100RsMultas, null);
						dadosProcPis.dtOperacao = datOperacao;
						dadosProcPis.codParceiro = regF100RsMultas.getBigDecimal("CODPARC");
						dadosProcPis.valor = BigDecimal.ZERO;

						DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, regF100RsMultas, null);
						dadosProcCofins.dtOperacao = datOperacao;
						dadosProcCofins.codParceiro = dadosProcPis.codParceiro;
						dadosProcCofins.valor = dadosProcPis.valor;

						this.qtdRegF111 += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
					}
				}
			} finally {
				this.dmEFD.closeRegF100(regF100Rs);
				// The notes set is only opened when the accessory-expense parameter is set and its
				// CST is non-zero, so it can still be null here.
				if (regF100RsNotas != null) {
					regF100RsNotas.close();
				}
			}
			// The count covers every F100 line written, from the financial rows, notes, interest,
			// discounts and fines.
			return result;
		}

		// This is reached when the company row is missing or lacks PIS or COFINS.
		rsEmpresa.close();
		return 0;
	}
	

	/**
	 * Returns the number of F100 lines written, or 0 when the register is not selected or the
	 * company fails the PIS/COFINS check.
	 */
	private int gravaRegistroF100Estilo(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {
		if (!dmEFD.registroMarcado("F100")) {
			return 0;
		}
		
		ResultSet regF100Rs = null;

		ResultSet rsEmpresa = dmEFD.AbrequeEmpresa(codEmp);

		// Records are produced only when the company has both PIS and COFINS set to "S".
		if (rsEmpresa.next() && "S".equals(rsEmpresa.getString("TEMPIS")) && "S".equals(rsEmpresa.getString("TEMCOFINS"))) {

			int result = 0;

			regF100Rs = dmEFD.abreRegF100Estilo(codEmp, params.getDtInicial(), params.getDtFinal());

			try {
				while (regF100Rs.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					
					// Rows with a zero operation value are skipped and not counted.
					if (regF100Rs.getBigDecimal("VLR_OPER").compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}

					queMRegF100Bean regF100 = new queMRegF100Bean();

					regF100.setReg(regF100Rs.getString("REG"));

					regF100.setChave(regF100Rs.getString("COD_PART"));
					// Chave keeps the raw code, while the file field is left-padded to 9 digits:
					// "123" becomes "000000123".
					regF100.setCodPart(StringUtils.padl(regF100Rs.getString("COD_PART"), 9, '0'));

					regF100.setIndOrigCred(regF100Rs.getString("IND_ORIG_CRED"));
					regF100.setDescDocOper(regF100Rs.getString("DESC_DOC_OPER"));
					regF100.setIndOper(regF100Rs.getString("IND_OPER"));
					regF100.setDtOper(DATE_FORMAT.format(regF100Rs.getTimestamp("DT_OPER")));
					regF100.setVlOper(regF100Rs.getBigDecimal("VLR_OPER"));
					// Padded to two digits: "1" becomes "01".
					regF100.setCstPis(StringUtils.padl(regF100Rs.getString("CST_PIS"), 2, '0'));
					regF100.setVlBcPis(regF100Rs.getBigDecimal("BASEPIS"));
					regF100.setAliqPis(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQ_PIS"), 4));
					regF100.setVlPis(regF100Rs.getBigDecimal("VLRPIS"));
					regF100.setCstCofins(regF100Rs.getString("CST_COFINS"));
					regF100.setVlBcCofins(regF100Rs.getBigDecimal("VL_BC_COFINS"));
					regF100.setAliqCofins(PersistenceHelper.formatBigDecimal(regF100Rs.getBigDecimal("ALIQ_COFINS"), 4));
					regF100.setVlCofins(regF100Rs.getBigDecimal("VL_COFINS"));
					regF100.setNatBcCred(regF100Rs.getString("NAT_BC_CRED"));
					regF100.setCodItem(regF100Rs.getString("COD_ITEM"));
					regF100.setCodCta(regF100Rs.getString("COD_CTA"));
					regF100.setCodCcus(regF100Rs.getString("COD_CCUS"));

					dmEFD.guardarParceiro(regF100Rs.getBigDecimal("COD_PART"), codEmp);

					result++;

					// F010 is emitted just before the first line written for this company, so a
					// company whose rows are all skipped gets none.
					if (!booGravouF010) {
						geraRegistroF010(codEmp);
					}
					
					insereLinhaTxt(regF100, regF100.getReg());
				}
			} finally {
				dmEFD.closeRegF100(regF100Rs);
			}

			return result;

		} else {
			rsEmpresa.close();
			return 0;
		}
	}

	/**
	 * Maps revenue/expense flag and CST to IND_OPER. With the restriction flag set, flag 1 gives
	 * "1" for CST 1, 2, 3, 5 and "2" for 4, 6, 7, 8, 9, 79, 99, and any other flag gives "2" for
	 * CST 50 to 66. Every other combination returns null, e.g. flag 1 with CST 52. Without the
	 * restriction flag, CST 52 under flag 1 gives "0".
	 */
	private String calcularIndOper(int recDesp, int cst, EfdPisConfinsBean params) {
		if (params.isGerarF100ComRestricao()) {
			if (recDesp == 1) {
				if (Arrays.<Integer>asList(1, 2, 3, 5).contains(cst)) {
					return "1";
				} else if (Arrays.<Integer>asList(4, 6, 7, 8, 9, 79, 99).contains(cst)) {
					return "2";
				}
			} else {
				if (cst >= 50 && cst <= 66) {
					return "2";
				}
			}
		} else {
			if (recDesp == 1) {
				if (cst >= 50 && cst <= 66) {
					return "0";
				} else if (Arrays.<Integer>asList(1, 2, 3, 5).contains(cst)) {
					return "1";
				} else {
					return "2";
				}
			} else {
				return "0";
			}
		}
		return null;
	}

	/**
	 * For each process row of the note, one PIS and one COFINS F111 are attempted with value zero.
	 * The return counts the lines actually written.
	 */
	private int gravaRegistroF111PisCofinsDesp(queMRegF100Bean regF100, ResultSet rsF100_Primario, Timestamp dtOperacao)
			throws SQLException, Exception {

		ResultSet rs = null;
		int result = 0;

		try {
			// Processo Pis

			dmEFD.queRegF111_Notas.setNamedParameter("NUNOTA", rsF100_Primario.getBigDecimal("NUNOTA"));
			rs = dmEFD.queRegF111_Notas.executeQuery();

			while (rs.next()) {
				DadosProcesso dadosProcPis = addDadosProcesso(TipoImposto.PIS, rs, null);
				dadosProcPis.dtOperacao = dtOperacao;
				dadosProcPis.valor = BigDecimal.ZERO;

				// Processo Cofins
				DadosProcesso dadosProcCofins = addDadosProcesso(TipoImposto.COFINS, rs, null);
				dadosProcCofins.dtOperacao = dtOperacao;
				dadosProcCofins.valor = BigDecimal.ZERO;
				
				result += gravaRegistroF111(regF100.getTipoRegistro(), dadosProcPis) + gravaRegistroF111(regF100.getTipoRegistro(), dadosProcCofins);
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
		return result;
	}
	
	private int gravaRegistroF111(String tipoRegistro, DadosProcesso dadosProcesso) throws Exception {
		int result = 0;
		// With the register unselected, a non-positive process id or an empty process number,
		// nothing is written or logged.
		if (dmEFD.registroMarcado("F111") && dadosProcesso.nuProcesso.compareTo(BigDecimal.ZERO) > 0 && !org.apache.commons.lang.StringUtils.isEmpty(dadosProcesso.numProcesso)) {

			// Only origin 1 becomes an F111 line. Any other origin is logged through gravarErro
			// and counts 0.
			if (dadosProcesso.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL) {
				
				queMRegF111Bean f111 = new queMRegF111Bean();
				f111.setReg("F111");
				f111.setNumProc(dadosProcesso.numProcesso);
				f111.setIndProc(StringUtils.getNullAsEmpty(dadosProcesso.indOrigProcesso));
				
				dmEFD.guardarProcessoPorEmpresa(dadosProcesso.nuProcesso, dadosProcesso.seqProcesso, dadosProcesso.indOrigProcesso, dadosProcesso.codEmp);
				insereLinhaTxt(f111, f111.getReg());
				result = 1;

			} else {
				// DATA is left out when the date is null. VALOR is left out when the value is null
				// or its integer part is not positive, so 0.75 gives no VALOR part.
				String msg = (dadosProcesso.dtOperacao == null ? "" : " DATA: " + DATE_FORMAT.format(dadosProcesso.dtOperacao))
						            + (dadosProcesso.valor == null  || dadosProcesso.valor.intValue() <= 0 ? "" : (" VALOR: " + dadosProcesso.valor))
						            + " NUPROCESSO: " + dadosProcesso.nuProcesso + " Esse processo não está com o campo 'Indicador da origem do processo' igual a 'Justiça Federal'.";
				
				gravarErro(fparams, dadosProcesso.nunota, dadosProcesso.sequencia, dadosProcesso.origem, "F111", dadosProcesso.codParceiro, msg);
			}
		}
		return result;
	}
	
	/**
	 * Returns the number of F120 lines written, or 0 when the register is not selected.
	 */
	private int gravaRegistroF120(BigDecimal codEmp, EfdPisConfinsBean params) throws Exception {

		if (!dmEFD.registroMarcado("F120")) {
			return 0;
		}

		int result = 0;
		queMRegF120Bean regF120;

		ResultSet regF120Rs = null;

		try {
			// Ordering by codemp descending puts a row for this company ahead of the generic
			// codemp 0 row, and only the first row is used.
			FinderWrapper finderTgfifePis = new FinderWrapper("AliquotaPisCofinsCssl", " grupoimp = ? AND nomeimp = 'PIS' AND entsai = 'E' AND (codemp = 0 OR codemp = ?) AND codparc = 0 AND codtipoper = 0 AND percvlr <> 'V'");
			finderTgfifePis.setOrderBy(" codemp DESC");

			String grupoImpPis = "";
			Collection<?> tgfifePis = null;

			FinderWrapper finderTgifeCofins = new FinderWrapper("AliquotaPisCofinsCssl", " nomeimp = 'COFINS' AND grupoimp = ? AND entsai = 'E' AND (codemp = 0 OR codemp = ?) AND codparc = 0 AND codtipoper = 0 AND percvlr <> 'V'");
			finderTgifeCofins.setOrderBy("codemp DESC");

			String grupoImpCofins = null;
			Collection<?> tgifeCofins = null;

			DynamicVO tgifePisVo = null, tgifeCofinsVo = null;

			regF120Rs = dmEFD.abreRegF120(codEmp, params.getDtInicial(), params.getDtFinal(), empSendoGerada.asString("TIPCTACTBEFD"));

			while (regF120Rs.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				// Rows with a zero credit base are skipped and not counted.
				if (regF120Rs.getBigDecimal("BASECRED").compareTo(BigDecimal.ZERO) == 0) {
					continue;
				}

				regF120 = new queMRegF120Bean();
				regF120.setReg("F120");

				// Nature "A" maps to "11" and anything else, null included, to "09".
				if ("A".equals(regF120Rs.getString("NATBCPISCOFINS"))) {
					regF120.setNatBcCred("11");
				} else {
					regF120.setNatBcCred("09");
				}

				regF120.setIdentBemImob(StringUtils.stringZero(regF120Rs.getString("IDENTIMOB"), 2));
				regF120.setIndOrigCred(dmTSI.getOrigemProduto(regF120Rs.getString("ORIGPROD"), StringUtils.formatTimestamp(params.getDtInicial(), "ddMMyyyy")));

				// Origin codes 1, 2, 6 and 7 collapse to "1", and every other code, null included,
				// to "0".
				if (Arrays.asList("1", "2", "6", "7").contains(regF120.getIndOrigCred())) {
					regF120.setIndOrigCred("1");
				} else {
					regF120.setIndOrigCred("0");
				}

				regF120.setIndUtilBemImob(StringUtils.getNullAsEmpty(regF120Rs.getString("UTILIMOB")));
				regF120.setVlOperDep(regF120Rs.getBigDecimal("VLRDEP"));
				// Portion outside the credit base: VLRDEP 1000 with BASECRED 800 gives 200.
				regF120.setParcOperNaoBcCred(regF120Rs.getBigDecimal("VLRDEP").subtract(regF120Rs.getBigDecimal("BASECRED")));

				// PIS
				if (tgfifePis == null || !org.apache.commons.lang.StringUtils.equals(grupoImpPis, regF120Rs.getString("GRUPOPIS"))) {
					grupoImpPis = regF120Rs.getString("GRUPOPIS");
					finderTgfifePis.setFinderArguments(new Object[] { grupoImpPis, codEmp });
					tgfifePis = entityFacade.findByDynamicFinderAsVO(finderTgfifePis);

					if (tgfifePis.iterator().hasNext()) {
						tgifePisVo = (DynamicVO) tgfifePis.iterator().next();
					}
				}

				BigDecimal cstPis = regF120Rs.getBigDecimal("CSTPIS");
				// CST and rate from the row take precedence. The lookup only fills nulls, and zero
				// is used when there is no lookup row.
				if (cstPis == null) {
					cstPis = tgifePisVo == null ? BigDecimal.ZERO : tgifePisVo.asBigDecimal("CST");
				}
				BigDecimal aliqPis = regF120Rs.getBigDecimal("ALIQPIS");
				if (aliqPis == null) {
					aliqPis = tgifePisVo != null ? tgifePisVo.asBigDecimal("ALIQ") : BigDecimal.ZERO;
				}

				regF120.setCstPis(StringUtils.stringZero(cstPis, 2));
				regF120.setVlBcPis(regF120Rs.getBigDecimal("BASECRED"));
				regF120.setAliqPis(aliqPis);
				regF120.setVlPis(BigDecimalUtil.getRounded(regF120.getVlBcPis().multiply(regF120.getAliqPis()).divide(BigDecimalUtil.CEM_VALUE), 2));

				// COFINS
				if (tgifeCofins == null || !org.apache.commons.lang.StringUtils.equals(grupoImpCofins, regF120Rs.getString("GRUPOCOFINS"))) {
					grupoImpCofins = regF120Rs.getString("GRUPOCOFINS");
					finderTgifeCofins.setFinderArguments(new Object[] { grupoImpCofins, codEmp });
					tgifeCofins = entityFacade.findByDynamicFinderAsVO(finderTgifeCofins);

					if (tgifeCofins.iterator().hasNext()) {
						tgifeCofinsVo = (DynamicVO) tgifeCofins.iterator().next();
					}
				}

				BigDecimal cstCofins = regF120Rs.getBigDecimal("CSTCOFINS");
				if (cstCofins == null) {
					cstCofins = tgifeCofinsVo == null ? BigDecimal.ZERO : tgifeCofinsVo.asBigDecimal("CST");
				}
				BigDecimal aliqCofins = regF120Rs.getBigDecimal("ALIQCOFINS");
				if (aliqCofins == null) {
					aliqCofins = tgifeCofinsVo == null ? BigDecimal.ZERO : tgifeCofinsVo.asBigDecimal("ALIQ");
				}

				regF120.setCstCofins(StringUtils.stringZero(cstCofins.toString(), 2));
				regF120.setVlBcCofins(regF120Rs.getBigDecimal("BASECRED"));
				regF120.setAliqCofins(aliqCofins);
				regF120.setVlCofins(BigDecimalUtil.getRounded(regF120.getVlBcCofins().multiply(regF120.getAliqCofins()).divide(BigDecimalUtil.CEM_VALUE), 2));

				regF120.setCodCta(StringUtils.trim(regF120Rs.getString("CTACTB")));
				// getLong returns 0 for SQL NULL, so both a null and a zero cost centre give an
				// empty field.
				regF120.setCodCcus(regF120Rs.getLong("CODCENCUS") != 0 ? Long.toString(regF120Rs.getLong("CODCENCUS")) : "");

				String strMensagem = String.format("NAT_BC_CRED: %s. IDENT_BEM_IMOB: %s. IND_ORIG_CRED: %s. IND_UTIL_BEM_IMOB: %s. CST_PIS: %s. CST_COFINS: %s.", regF120.getNatBcCred(), regF120.getIdentBemImob(), regF120.getIndOrigCred(), regF120.getIndUtilBemImob(), regF120.getCstPis(), regF120.getCstCofins());
				
				guardarContaContabil(regF120Rs.getString("CTACTB"), "F120", strMensagem);
				dmEFD.guardarCentroCusto(regF120Rs.getBigDecimal("CODCENCUS"));

				regF120.setDescBemImob("");
				
				if (!booGravouF010) {
					geraRegistroF010(codEmp);
				}
				
				insereLinhaTxt(regF120, regF120.getReg());

				result++;
			}
		} finally {
			// Close failures are swallowed so they do not replace an exception thrown by the loop.
			if (regF120Rs != null) {
				try {
					regF120Rs.close();
				} catch (Exception ignore) {
				}
			}
		}

		return result;
	}

	private int gravaRegistroF600(BigDecimal codEmp,EfdPisConfinsBean geracaoBean, ResultSet reg0110Rs) throws Exception {
		queMRegF600Bean regF600;
		if (dmEFD.registroMarcado("F600")) {
			dmEFD.queMRegF600.clear();
			dmEFD.queMRegF600Locate.clear();
			ResultSet regF600Rs = dmEFD.abreRegF600(codEmp , geracaoBean.getDtInicial(), geracaoBean.getDtFinal(), geracaoBean.getNuNota());
			try {
				while (regF600Rs.next()) {

					BackgroundProcess.getInstance().isCanceledProcess();
					// Rows with the same nature, retention date, revenue code and partner are
					// merged into one F600. Later rows only add to the PIS and COFINS retention
					// amounts, and every other field keeps the first row's value.
					String key = makeKeyRegistroF600(regF600Rs.getString("INDNATRET"), regF600Rs.getTimestamp("DTRETENCAO"),
							regF600Rs.getBigDecimal("CODREC"), regF600Rs.getBigDecimal("CODPARC"));
					regF600 = dmEFD.queMRegF600Locate.get(key);
					if (regF600 != null) {
						regF600.setVlRetPis(regF600.getVlRetPis().add(regF600Rs.getBigDecimal("RETPIS")));
						regF600.setVlRetCofins(regF600.getVlRetCofins().add(regF600Rs.getBigDecimal("RETCOFINS")));
					} else {
						regF600 = new queMRegF600Bean();
						regF600.setReg("F600");
						regF600.setChave(regF600Rs.getBigDecimal("CODPARC"));
						regF600.setIndNatRet(regF600Rs.getString("INDNATRET"));
						Timestamp date = regF600Rs.getTimestamp("DTRETENCAO");
						regF600.setDtRet(date != null ? DATE_FORMAT.format(date) : "");
						regF600.setVlBcRet(regF600Rs.getBigDecimal("BASE"));
						regF600.setVlRet(regF600Rs.getBigDecimal("RETPIS").add(regF600Rs.getBigDecimal("RETCOFINS")));
						regF600.setCodRec(regF600Rs.getString("CODREC"));


						// Reads CODINCTRIB from the current row of reg0110Rs, so the caller must
						// have that result set positioned on a row.
						if (reg0110Rs.getInt("CODINCTRIB")==IncidenciaTributaria.INCIDENCIA_EXCLUSIVA_REGIME_NAO_CUMULATIVO|| reg0110Rs.getInt("CODINCTRIB")==IncidenciaTributaria.INCIDENCIA_REGIME_CUMULATIVO_E_NAO_CUMULATIVO){
							regF600.setIndNatRec("0");
						}else{
							regF600.setIndNatRec("1");
						}
							
						regF600.setCnpj(org.apache.commons.lang.StringUtils.defaultString(regF600Rs.getString("CGC_CPF")));
						regF600.setVlRetPis(regF600Rs.getBigDecimal("RETPIS"));
						regF600.setVlRetCofins(regF600Rs.getBigDecimal("RETCOFINS"));
						regF600.setIndDec("0");
						dmEFD.queMRegF600Locate.put(key, regF600);
						dmEFD.queMRegF600.add(regF600);
					}
				}

				// F600 amounts feed 1300 (PIS) and 1700 (COFINS), one entry per INDNATRET. These
				// maps are not cleared here, so amounts add to what they already hold. Balance =
				// apurado - deduzido - per - dcomp. For example, apurado 100 with deduzido 20,
				// plus a new 30, gives apurado 130 and balance 110.
				if (dmEFD.registroMarcado("1300") || dmEFD.registroMarcado("1700")) {
					String periodo = DATE_FORMAT_MMYYYY.format(geracaoBean.getDtInicial());
					// The F600 map is cleared at the start of this method, so only rows from this
					// call reach 1300/1700.
					for (String key : dmEFD.queMRegF600Locate.keySet()) {
						regF600 = dmEFD.queMRegF600Locate.get(key);
						if (dmEFD.registroMarcado("1300")) {
							queMReg1300Bean reg1300 = dmEFD.queMReg1300.get(regF600.getIndNatRet());
							if (reg1300 != null) {
								reg1300.setVlRetApu(reg1300.getVlRetApu().add(regF600.getVlRetPis()));
								reg1300.setSldRet(reg1300.getVlRetApu().subtract(reg1300.getVlRetDed())
										.subtract(reg1300.getVlRetPer()).subtract(reg1300.getVlRetDComp()));
							} else {
								reg1300 = new queMReg1300Bean();
								reg1300.setReg("1300");
								reg1300.setIndNatRet(regF600.getIndNatRet());
								reg1300.setPrRecRet(periodo);
								reg1300.setVlRetApu(regF600.getVlRetPis());
								reg1300.setVlRetDed(BigDecimal.ZERO);
								reg1300.setVlRetPer(BigDecimal.ZERO);
								reg1300.setVlRetDComp(BigDecimal.ZERO);
								reg1300.setSldRet(reg1300.getVlRetApu().subtract(reg1300.getVlRetDed())
										.subtract(reg1300.getVlRetPer()).subtract(reg1300.getVlRetDComp()));
								dmEFD.queMReg1300.put(regF600.getIndNatRet(), reg1300);
							}
						}
						if (dmEFD.registroMarcado("1700")) {
							queMReg1700Bean reg1700 = dmEFD.queMReg1700.get(regF600.getIndNatRet());
							if (reg1700 != null) {
								reg1700.setVlRetApu(reg1700.getVlRetApu().add(regF600.getVlRetCofins()));
								reg1700.setSldRet(reg1700.getVlRetApu().subtract(reg1700.getVlRetDed())
										.subtract(reg1700.getVlRetPer()).subtract(reg1700.getVlRetDComp()));
							} else {
								reg1700 = new queMReg1700Bean();
								reg1700.setReg("1700");
								reg1700.setIndNatRet(regF600.getIndNatRet());
								reg1700.setPrRecRet(periodo);
								reg1700.setVlRetApu(regF600.getVlRetCofins());
								reg1700.setVlRetDed(BigDecimal.ZERO);
								reg1700.setVlRetPer(BigDecimal.ZERO);
								reg1700.setVlRetDComp(BigDecimal.ZERO);
								reg1700.setSldRet(reg1700.getVlRetApu().subtract(reg1700.getVlRetDed())
										.subtract(reg1700.getVlRetPer()).subtract(reg1700.getVlRetDComp()));
								dmEFD.queMReg1700.put(regF600.getIndNatRet(), reg1700);
							}
						}
					}
				}
			} finally {
				dmEFD.closeRegF600(regF600Rs);
			}
			// Returns whatever geraRegistroF600 returns. The method returns 0 when F600 is not
			// marked.
			return geraRegistroF600();
		} else {
			return 0;
		}
	}

	private String makeKeyRegistroF600(String indNatRet, Timestamp dtRetencao, BigDecimal codRec,
			BigDecimal codParc) {
		// dtRetencao and codRec must not be null, because toString is called on them. A null
		// codParc becomes the text "null" in the key.
		return indNatRet + '#' + dtRetencao.toString() + '#' + codRec.toString() + '#' + codParc;
	}


	private boolean isInGroup(int value, int... args) throws Exception {

		for (int i = 0; i < args.length; i++) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (value == args[i]) {
				return true;
			}
		}

		return false;
	}


	private String makeKeyRegC181(String chave, StringBuilder strCSTPis, String strCFO,
			MutableDouble dobAliquotaPPis) {
		// The rate enters the key through double formatting. For example, "K_01_5102_1.65". Equal
		// rates with different representations produce different keys.
		return chave + "_" + strCSTPis.toString() + "_" + strCFO + "_" + dobAliquotaPPis.doubleValue();
	}

	private String makeKeyRegC185(String chave, StringBuilder strCSTCofins, String strCFO,
			MutableDouble dobAliquotaPCofins) {
		return chave + "_" + strCSTCofins.toString() + "_" + strCFO + "_" + dobAliquotaPCofins.doubleValue();
	}

	/**
	 * This is a linear search that returns the first match, or null. Every bean's codMod must be
	 * non-null.
	 */
	private queMRegC490Bean locateRegC490(String codMod) throws Exception {
		queMRegC490Bean result = null;
		for (queMRegC490Bean bean : dmEFD.queMRegC490) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (bean.getCodMod().equals(codMod)) {
				result = bean;
				break;
			}
		}
		return result;
	}


	private queMRegC190Bean locateRegC190(String strCodItem) throws Exception {
		queMRegC190Bean result = null;

		for (queMRegC190Bean bean : dmEFD.queMRegC190) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (bean.getCodItem().equals(strCodItem)) {
				result = bean;
				break;
			}
		}

		return result;
	}

	/**
	 * The codMod argument must be non-null. Beans with a null codMod simply do not match.
	 */
	private queMRegC380Bean locateRegC380ByCodMod(String codMod) throws Exception {
		queMRegC380Bean result = null;
		for (queMRegC380Bean bean : dmEFD.queMRegC380) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (codMod.equals(bean.getCodMod())) {
				result = bean;
				break;
			}
		}
		return result;
	}

	private String makeKeyRegC381_385(String codItem, StringBuilder strCSTPis, double dobAliquotaPPis) {
		// The key uses '#' separators, so codItem "P1", CST "01" and rate 1.65 give "P1#01#1.65".
		return codItem + '#' + strCSTPis.toString() + '#' + dobAliquotaPPis;
	}

	private void prepararVariaveis(ResultSet rsPai, ResultSet rsFilho, MutableDouble vlrTot, MutableDouble vlrDesc,
			MutableDouble vlrDescTot, MutableDouble vlrResiduoDesc, MutableDouble baseIcms, MutableDouble aliqIcms,
			MutableDouble vlrRepRed) throws Exception {
		prepararVariaveis(rsPai, rsFilho, vlrTot, vlrDesc, vlrDescTot, vlrResiduoDesc, baseIcms, aliqIcms, vlrRepRed,
				false);
	}

	/**
	 * Fills the MutableDouble arguments in place. Only vlrResiduoDesc is read as input, and it may
	 * be reset to zero.
	 */
	private void prepararVariaveis(ResultSet rsPai, ResultSet rsFilho, MutableDouble vlrTot, MutableDouble vlrDesc,
			MutableDouble vlrDescTot, MutableDouble vlrResiduoDesc, MutableDouble baseIcms, MutableDouble aliqIcms,
			MutableDouble vlrRepRed, boolean ehServico) throws Exception {

		// Desconto de grande carga confirmado
		if (booconfirmouDescontoGrandeCarga) {
			// A confirmed large-load discount adds interest to the total, folds VLRREPRED into the
			// discount and zeroes vlrRepRed.
			vlrTot.setValue(rsFilho.getBigDecimal("VLRTOT").add(rsFilho.getBigDecimal("VLRJUROS")));
			vlrDesc.setValue(rsFilho.getBigDecimal("VLRDESC").add(rsFilho.getBigDecimal("VLRREPRED")));
			vlrRepRed.setValue(0D);
		} else {
			// Uses rs_queReg0000, which must already be positioned before this is called.
			if (ComercialUtils.temValorLiquidoItemNfe(rsPai.getInt("CODMODDOC"), rs_queReg0000.getString("VLRLIQITEMNFE"), rs_queReg0000.getString("VLRLIQITEMNFCE"), rsPai.getString("VLRLIQITEMNFE")) ) {
				// A nonzero CODMOTDESONERAICMS keeps VLRREPRED separate instead of subtracting it
				// from the total.
				if (rsFilho.getDouble("CODMOTDESONERAICMS") != 0) {
					vlrTot.setValue(rsFilho.getBigDecimal("VLRTOT").subtract(rsFilho.getBigDecimal("VLRDESC")));
					vlrDesc.setValue(0D);
					vlrRepRed.setValue(rsFilho.getDouble("VLRREPRED"));
				} else {
					vlrTot.setValue(rsFilho.getBigDecimal("VLRTOT").subtract(rsFilho.getBigDecimal("VLRDESC"))
							.subtract(rsFilho.getBigDecimal("VLRREPRED")));
					vlrDesc.setValue(0D);
					vlrRepRed.setValue(0D);
				}
			} else {
				vlrTot.setValue(rsFilho.getDouble("VLRTOT"));
				vlrDesc.setValue(rsFilho.getDouble("VLRDESC"));
				vlrRepRed.setValue(rsFilho.getDouble("VLRREPRED"));
			}
		}

		// A negative discount beyond the tolerance moves into the total. For example, total 100
		// with discount -5 becomes total 105 with discount 0.
		if (vlrDesc.doubleValue() < -0.00001D) {
			vlrTot.add(Math.abs(vlrDesc.doubleValue()));
			vlrDesc.setValue(0D);
		}

		vlrDescTot.setValue(0D);
		double vlrDestTotPai = ehServico ? rsPai.getDouble("VLRDESCSERV") :rsPai.getDouble("VLRDESCTOT");
		// The item totals query is opened only when the header carries a discount.
		if (vlrDestTotPai > 0.00001D) {
			ResultSet rs_queTotItens = ehServico ? new ResultSetDecorator(dmEFD.queTotItensServico.executeQuery()) : dmEFD.abreQueTotItens();
			try {
				rs_queTotItens.next();
				if (rs_queTotItens.getDouble("VLRTOT") > 0) {
					// The header discount is split in proportion to item value and rounded to 2
					// places. For example, header discount 10, item 40 and items sum 200 give
					// 2.00.
					vlrDescTot.setValue(BigDecimalUtil
							.getRounded(BigDecimal.valueOf(vlrDestTotPai)
									.multiply(rsFilho.getBigDecimal("VLRTOT"))
									.divide(rs_queTotItens.getBigDecimal("VLRTOT"), BigDecimalUtil.MATH_CTX), 2)
							.doubleValue());
					// A pending residue is added only when the result stays positive, and then it
					// is consumed.
					if (vlrResiduoDesc.doubleValue() != 0D && vlrDescTot.doubleValue() + vlrResiduoDesc.doubleValue() > 0D) {
						vlrDescTot.setValue(vlrDescTot.doubleValue() + vlrResiduoDesc.doubleValue());
						vlrResiduoDesc.setValue(0D);
					}
				}
			} finally {
				dmEFD.closeQueTotItens(rs_queTotItens);
			}
		}

		// For CODTRIB 60 or 30, the ICMS base and rate are reported as zero.
		if (rsFilho.getInt("CODTRIB") != 60 && rsFilho.getInt("CODTRIB") != 30) {
			baseIcms.setValue(rsFilho.getDouble("BASEICMS_LIV"));
			aliqIcms.setValue(rsFilho.getDouble("ALIQICMS_LIV"));
		} else {
			baseIcms.setValue(0D);
			aliqIcms.setValue(0D);
		}

	}

	private void releaseStatements() {
		NativeSql.releaseResources(queAjusteSuvinilSql);
		NativeSql.releaseResources(queMPSuvinilSql);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/**
	 * Validates the given company first, then every other company whose CODEMPMATRIZEFD points to
	 * it, ordered by CODEMP. entityFacade must be set before this is called.
	 */
	private void validarRegimeApuracao(BigDecimal codEmpresa, Timestamp dataIni) throws Exception {
		dmEFD.ValidarTGFRGM(codEmpresa, dataIni);
		FinderWrapper finder = new FinderWrapper("EmpresaFinanceiro",
				"CODEMPMATRIZEFD = ? AND CODEMP <> ?");
		finder.setFinderArguments(new BigDecimal[] { codEmpresa, codEmpresa });
		finder.setOrderBy("CODEMP");
		Collection<?> filiaisVO = entityFacade.findByDynamicFinderAsVO(finder, EmpresaFinanceiroVO.class);
		for (Object vo : filiaisVO) {
			BackgroundProcess.getInstance().isCanceledProcess();
			dmEFD.ValidarTGFRGM(((EmpresaFinanceiroVO) vo).getCODEMP(), dataIni);
		}
	}

	/**
	 * Each bloco 0 line ends with CRLF.
	 */
	private void InsereLinhaBloco0(String strLinha) throws Exception {
		writer.write(strLinha);
		writer.write("\r\n");
	}

	/**
	 * tipoRegistro "0001" with 5 gives "|0001|5|". A leading '0' sends the line to the writer, and
	 * any other leading character sends it to LivDEFD.
	 */
	private void geraTotalizador(String tipoRegistro, int qtdRegistros) throws Exception {

		String StrLinha = String.format("|%s|%d|", tipoRegistro, qtdRegistros);

		if (tipoRegistro.charAt(0) == '0') {
			InsereLinhaBloco0(StrLinha);
		} else {
			dmEFD.InsereLinhaEFD(StrLinha);
		}
	}


	/**
	 *
	 * Insere uma linha de registro: bloco 0 no writer, demais blocos no LivDEFD
	 *
	 * @param obj
	 *            : Objeto do Registro
	 * @param reg
	 *            : Registro (o primeiro caractere indica o bloco)
	 */
	public void insereLinhaTxt(Object obj, String reg) throws Exception {

		// All properties are joined with "|", except CHAVE, so CHAVE (such as the partner code set
		// for F600) never reaches the file.
		String strLinha = PersistenceHelper.concatValuesOfProperties(obj, "|", new String[] { "CHAVE" });
		if ('0' == reg.charAt(0))
			InsereLinhaBloco0(strLinha);
		else
			dmEFD.InsereLinhaEFD(strLinha);

	}

	/**
	 * Appends to lisParceiroF2 without clearing it, so a second call adds the same codes again.
	 */
	private void carregarParceirosF2() throws Exception {
		ResultSet rsParcF2Sql = queParcF2Sql.executeQuery();
		try {
			while (rsParcF2Sql.next()) {
				lisParceiroF2.add(rsParcF2Sql.getBigDecimal("INTEIRO"));
			}
		} finally {
			rsParcF2Sql.close();
		}
	}


	/**
	 * The area code keeps the last 2 digits taken from the first 4 characters. The number part is
	 * left-padded with '0' and cut to its last 8 digits, so the result is always 10 characters.
	 */
	private String prepararTelefone(String telefone, int size) throws Exception {

		String ddd, primeiraParte, segundaParte, result;

		// ddd
		ddd = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 1, 4));
		ddd = StringUtils.padl(ddd, 4, '0');
		ddd = StringUtils.right(ddd, 2);

		primeiraParte = segundaParte = result = "";

		// Five digits are taken for the first part only when size is 13 and the phone is exactly
		// 13 characters long. Otherwise four are taken.
		if (size == 13) {
			if (size != telefone.length()) {
				primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
				segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
			} else {
				primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 5));
				segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 10, 4));
			}
		} else {
			primeiraParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 5, 4));
			segundaParte = StringFormatterUtility.nroPuro(StringUtils.copy(telefone, 9, 4));
		}

		result = primeiraParte + segundaParte;
		result = StringUtils.padl(result, 8, '0');
		result = StringUtils.right(result, 8);
		result = ddd + result;

		return result;
	}


	/**
	 * Each description is prefixed with ",", so a non-empty result starts with a comma. With no
	 * rows, the result is "".
	 */
	private String getDescRegF200box(BigDecimal codcc, BigDecimal codprod) throws Exception {

		String result = "";
		ResultSet regF200BoxRs = null;
		try {
			dmEFD.queRegF200Box.setNamedParameter("CODCC", codcc);
			dmEFD.queRegF200Box.setNamedParameter("CODPROD", codprod);
			regF200BoxRs = new ResultSetDecorator(dmEFD.queRegF200Box.executeQuery());
			while (regF200BoxRs.next()) {
				result = result + "," + regF200BoxRs.getString("DESCRICAO");
			}
		} finally {
			regF200BoxRs.close();
		}
		return result;
	}


	/**
	 * ISS is added whenever it is marked retained. INSS (when marked) and IRF are added only if
	 * booConsideraImpRetido is set, and null amounts count as zero. For example, 1000 + INSS 110 +
	 * IRF 15 + ISS 50 = 1175.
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

    private int gravaRegistroD600(BigDecimal codEmp, Timestamp dtInicial, Timestamp dtFinal, BigDecimal nuNota) throws Exception {
        if (!this.dmEFD.registroMarcado("D600")) return 0;

        int qtdRegD600 = 0;
        // All three maps are emptied so totals from an earlier call are not added again.
        this.dmEFD.queMRegD600.clear();
        this.dmEFD.queMRegD601.clear();
        this.dmEFD.queMRegD605.clear();

        ResultSetDecorator rs_queRegD600 = this.dmEFD.abreRegD600(codEmp, dtInicial, dtFinal, nuNota);

        Timestamp dtInicialRegD600 = null;
        Timestamp dtFinalRegD600 = null;
        try {
            while (rs_queRegD600.next()) {
                // The cancel state of the background process is checked on every row.
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegD600Bean d600 = null;
                // Rows are grouped by municipality and receipt type, so many notes fold into one
                // D600. A null CODMUNFIS becomes the text "null" in the key, and such rows still
                // group together.
                String chave = rs_queRegD600.getBigDecimal("CODMUNFIS")
                        + "-" + rs_queRegD600.getString("INDTIPREC");

                if (this.dmEFD.queMRegD600.containsKey(chave)) {
                    d600 = this.dmEFD.queMRegD600.get(chave);

                    // The running period is kept on the bean as ddMMyyyy text, so it is parsed
                    // back into timestamps before the new row's date is compared.
                    Timestamp dtInicialAnterior = new Timestamp(DATE_FORMAT.parse(d600.getDtDocIni()).getTime());
                    Timestamp dtFinalAnterior = new Timestamp(DATE_FORMAT.parse(d600.getDtDocFin()).getTime());

                    // Only the date part is compared. The earliest DTDOC seen for the key becomes
                    // the period start.
                    if (TimeUtils.compareOnlyDates(rs_queRegD600.getTimestamp("DTDOC"), dtInicialAnterior) < 0) {
                        dtInicialRegD600 = rs_queRegD600.getTimestamp("DTDOC");
                    } else {
                        dtInicialRegD600 = dtInicialAnterior;
                    }

                    // The latest DTDOC seen for the key becomes the period end.
                    if (TimeUtils.compareOnlyDates(rs_queRegD600.getTimestamp("DTDOC"), dtFinalAnterior) > 0) {
                        dtFinalRegD600 = rs_queRegD600.getTimestamp("DTDOC");
                    } else {
                        dtFinalRegD600 = dtFinalAnterior;
                    }
                } else {
                    d600 = new QueMRegD600Bean();

                    d600.setReg("D600");
                    d600.setCodMod(rs_queRegD600.getBigDecimal("CODMODDOC").toString());
                    d600.setCodMun(rs_queRegD600.getBigDecimal("CODMUNFIS") == null ? "" : rs_queRegD600.getBigDecimal("CODMUNFIS").toString());
                    d600.setSer(rs_queRegD600.getString("SERIENOTA"));
                    d600.setSub("");
                    d600.setIndRec(rs_queRegD600.getString("INDTIPREC"));

                    // The first row of a key opens a one-day period on its own date.
                    dtInicialRegD600 = rs_queRegD600.getTimestamp("DTDOC");
                    dtFinalRegD600 = rs_queRegD600.getTimestamp("DTDOC");

                    d600.setChave(chave);
                }

                d600.setQtdCons(d600.getQtdCons() + 1L);
                d600.setDtDocIni(StringUtils.formatTimestamp(dtInicialRegD600, "ddMMyyy"));
                d600.setDtDocFin(StringUtils.formatTimestamp(dtFinalRegD600, "ddMMyyy"));

                // Each value is rounded to 2 places before being added to the group total, so the
                // total is a sum of rounded values.
                d600.setVlDoc(d600.getVlDoc().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRNOTA"), 2)));

                BigDecimal vlrDesc = rs_queRegD600.getBigDecimal("VLRDESCTOTITEM");
                // A negative item discount is ignored and only the header discount is used.
                // Otherwise both are added: item 5.00 plus header 2.00 gives 7.00, while item
                // -1.00 with header 2.00 gives 2.00.
                if (vlrDesc.compareTo(BigDecimal.ZERO) < 0)
                    vlrDesc = rs_queRegD600.getBigDecimal("VLRDESCTOT");
                else {
                    vlrDesc = vlrDesc.add(rs_queRegD600.getBigDecimal("VLRDESCTOT"));
                }

                d600.setVlDesc(d600.getVlDesc().add(BigDecimalUtil.getRounded(vlrDesc, 2)));

                d600.setVlServ(d600.getVlServ().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRTOTCOMICMS"), 2)));
                d600.setVlServNt(d600.getVlServNt().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRTOTSEMICMS"), 2)));
                // Third-party value is always zero, whatever the rows hold.
                d600.setVlTerc(BigDecimal.ZERO);
                d600.setVlDa(d600.getVlDa().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRDESPESAS"), 2)));
                d600.setVlBcIcms(d600.getVlBcIcms().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("BASEICMS"), 2)));
                d600.setVlIcms(d600.getVlIcms().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRICMS"), 2)));
                d600.setVlPis(d600.getVlPis().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRPIS"), 2)));
                d600.setVlCofins(d600.getVlCofins().add(BigDecimalUtil.getRounded(rs_queRegD600.getBigDecimal("VLRCOFINS"), 2)));

                this.dmEFD.queMRegD600.put(chave, d600);

                // This counts source rows, not distinct keys. Three notes sharing a key return 3,
                // while only one D600 line is written later.
                qtdRegD600++;

                // Children are collected per note under this D600's key, so this must run after
                // the key is set on the bean.
                gravaRegistroD601_605(rs_queRegD600, d600);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queRegD600);
        }
        return qtdRegD600;
    }

    private void gravaRegistroD601_605(ResultSet rs_queRegD600, QueMRegD600Bean d600) throws Exception {
        // Skips the per-note PIS/COFINS lookup when neither child record is selected.
        if (!this.dmEFD.registroMarcado("D601") && !this.dmEFD.registroMarcado("D605")) return;

        LivDEFD.DadosPisCofinsItem dadosPisCofinsItem = this.dmEFD.getValoresPisCofins(rs_queRegD600.getBigDecimal("NUNOTA"),
                BigDecimal.ZERO, "AND CST IN (1,2,6,7,8,9,49,99)", true);

        String chaveD600 = d600.getChave();

        // D601 is keyed by service code and PIS CST, and D605 by service code and COFINS CST. A
        // null service code appears as "null" in the key.
        String chaveD601 = dadosPisCofinsItem.getCodServTelecom() + "-" + dadosPisCofinsItem.getCstPis();
        String chaveD605 = dadosPisCofinsItem.getCodServTelecom() + "-" + dadosPisCofinsItem.getCstCofins();

        // A note with no CST produces no D601 line.
        if (this.dmEFD.registroMarcado("D601") && StringUtils.isNotEmpty(dadosPisCofinsItem.getCstPis())) {
            Map<String, QueMRegD601Bean> mapMRegD601ServicoPorCST = null;

            QueMRegD601Bean d601 = null;

            // This is a two-level map: D600 key, then service-CST key, then bean. TreeMap keeps
            // the children of one D600 in key text order.
            if (this.dmEFD.queMRegD601.containsKey(chaveD600)) {
                mapMRegD601ServicoPorCST = this.dmEFD.queMRegD601.get(chaveD600);
                if (mapMRegD601ServicoPorCST.containsKey(chaveD601)) {
                    d601 = mapMRegD601ServicoPorCST.get(chaveD601);
                } else {
                    d601 = getDefaultRegD601Bean(dadosPisCofinsItem);

                    mapMRegD601ServicoPorCST.put(chaveD601, d601);
                }
            } else {
                mapMRegD601ServicoPorCST = new TreeMap<>();

                d601 = getDefaultRegD601Bean(dadosPisCofinsItem);

                mapMRegD601ServicoPorCST.put(chaveD601, d601);

                this.dmEFD.queMRegD601.put(chaveD600, mapMRegD601ServicoPorCST);
            }

            // The item figures of every note sharing both keys are summed into one D601.
            d601.setVlItem(d601.getVlItem().add(dadosPisCofinsItem.getVlrTotal()));
            d601.setVlDesc(d601.getVlDesc().add(dadosPisCofinsItem.getVlrDesconto()));
            d601.setVlBcPis(d601.getVlBcPis().add(dadosPisCofinsItem.getBasePis()));
            d601.setVlPis(d601.getVlPis().add(dadosPisCofinsItem.getVlrPis()));
        }

        // A note with no COFINS CST produces no D605 line.
        if (this.dmEFD.registroMarcado("D605") && StringUtils.isNotEmpty(dadosPisCofinsItem.getCstCofins())) {
            Map<String, QueMRegD605Bean> mapMRegD605PorCST = null;

            QueMRegD605Bean d605 = null;

            if (this.dmEFD.queMRegD605.containsKey(chaveD600)) {
                mapMRegD605PorCST = this.dmEFD.queMRegD605.get(chaveD600);
                if (mapMRegD605PorCST.containsKey(chaveD605)) {
                    d605 = mapMRegD605PorCST.get(chaveD605);
                } else {
                    d605 = getDefaultRegD605Bean(dadosPisCofinsItem);

                    mapMRegD605PorCST.put(chaveD605, d605);
                }
            } else {
                mapMRegD605PorCST = new TreeMap<>();

                d605 = getDefaultRegD605Bean(dadosPisCofinsItem);

                mapMRegD605PorCST.put(chaveD605, d605);

                this.dmEFD.queMRegD605.put(chaveD600, mapMRegD605PorCST);
            }

            d605.setVlItem(d605.getVlItem().add(dadosPisCofinsItem.getVlrTotal()));
            d605.setVlDesc(d605.getVlDesc().add(dadosPisCofinsItem.getVlrDesconto()));
            d605.setVlBcCofins(d605.getVlBcCofins().add(dadosPisCofinsItem.getBaseCofins()));
            d605.setVlCofins(d605.getVlCofins().add(dadosPisCofinsItem.getVlrCofins()));
        }
    }

    private QueMRegD601Bean getDefaultRegD601Bean(LivDEFD.DadosPisCofinsItem dadosPisCofinsItem) throws Exception {
        QueMRegD601Bean d601 = new QueMRegD601Bean();

        d601.setReg("D601");
        d601.setCodClass(dadosPisCofinsItem.getCodServTelecom() == null ? "" : StringUtils.stringZero(dadosPisCofinsItem.getCodServTelecom().toString(), 4));
        d601.setCstPis(dadosPisCofinsItem.getCstPis());
        d601.setAliqPis(PersistenceHelper.formatBigDecimal(dadosPisCofinsItem.getAliquotaPPis(), 4));
        d601.setCodCta("");

        return d601;
    }

    private QueMRegD605Bean getDefaultRegD605Bean(LivDEFD.DadosPisCofinsItem dadosPisCofinsItem) {
        QueMRegD605Bean d605 = new QueMRegD605Bean();

        d605.setReg("D605");
        d605.setCodClass(dadosPisCofinsItem.getCodServTelecom() == null ? "" : StringUtils.stringZero(dadosPisCofinsItem.getCodServTelecom().toString(), 4));
        d605.setCstCofins(dadosPisCofinsItem.getCstCofins());
        d605.setAliqCofins(PersistenceHelper.formatBigDecimal(dadosPisCofinsItem.getAliquotaPCofins(), 4));
        d605.setCodCta("");

        return d605;
    }

    private int geraRegistroD600(BigDecimal codEmp) throws Exception {
        int qtdRegD600 = 0;

        if (!this.dmEFD.registroMarcado("D600")) return qtdRegD600;

        // Each D600 is written with its D601 and then its D605 children right after it, so the
        // children stay under their parent.
        for (Map.Entry<String, QueMRegD600Bean> mapRegD600 : this.dmEFD.queMRegD600.entrySet()) {
            BackgroundProcess.getInstance().isCanceledProcess();

            QueMRegD600Bean d600 = mapRegD600.getValue();

            String chave = d600.getChave();

            insereLinhaTxt(d600, d600.getReg());

            qtdRegD600++;

            // This returns null when no D601 was collected for this D600, and the null is passed
            // on as is. The D601 and D605 counters are fields, so they add up across calls.
            this.qtdRegD601 += geraRegistroComum("D601", this.dmEFD.queMRegD601.get(chave));

            this.qtdRegD605 += geraRegistroComum("D605", this.dmEFD.queMRegD605.get(chave));
        }

        // The maps are emptied after writing so the next establishment starts from nothing.
        this.dmEFD.queMRegD600.clear();
        this.dmEFD.queMRegD601.clear();
        this.dmEFD.queMRegD605.clear();

        return qtdRegD600;
    }

    // Companies sharing the main company's CNPJ are reported under the main company code.
    private void prepararEmpresaUnificada() throws Exception {
        if (this.fEmpresa.compareTo(this.empSendoGerada.asBigDecimal("CODEMP")) == 0)
            this.fEmpresaUnificada = this.empSendoGerada.asBigDecimal("CODEMP");
        else {
            // The CNPJ is left-padded to 14 with '0' before comparing, so a 13-digit stored value
            // still matches the main company's CNPJ.
            String cnpj = StringUtils.padl(this.empSendoGerada.asString("CGC").trim(), 14, '0');
            if (cnpj.equals(this.fCnpjEmpresaPrincipal))
                this.fEmpresaUnificada = this.fEmpresa;
            else
                this.fEmpresaUnificada = this.empSendoGerada.asBigDecimal("CODEMP");
        }
    }

    /**
     * All three files share the process id and differ only by extension.
     */
    public void createFiles(EfdPisConfinsBean params) throws Exception {
        params.setFile(FileUtils.createFile(params, params.getIdProc(), ".txt"));
        params.setFileError(FileUtils.createFile(params, params.getIdProc(), ".error"));
        params.setArqCliEFD(FileUtils.createFile(params, params.getIdProc(), ".cliefd"));
    }

    private void finalizarProcessamentoArquivos(EfdPisConfinsBean params) throws Exception {
        // Writers are flushed and closed before files are deleted or zipped.
        if (this.writer != null) {
            this.writer.flush();
            this.writer.close();
        }
        if (this.ArqErro != null) {
            this.ArqErro.flush();
            this.ArqErro.close();
        }

        // The error file is kept only if something was written to it.
        if (!this.fbooCriouArqErro) {
            params.getFileError().delete();
        }

        // The .cliefd work file is always deleted before zipping.
        params.getArqCliEFD().delete();

        // Result and progress messages are set only when zipping reports success.
        if (FileUtils.zipFiles(params, BackgroundProcess.getInstance().getCurrent().id)) {
            String mensagem = "Arquivo " + params.getNomeArquivo() + " gerado com sucesso!";
            if (this.fbooCriouArqErro) {
                mensagem = mensagem + "\nFoi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de geração.";

                BackgroundProcess.getInstance().setAlert();
            }

            BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
        }
    }

    private int gravaRegistroC800(BigDecimal codEstabelecimento, EfdPisConfinsBean parametro) throws Exception {
        int qtdRegC800 = 0;
        ResultSet rs_queRegBaseSat = null;

        // C800 is only produced when indescrit is 2 on the current 0000 row, so rs_queReg0000 must
        // already be positioned on a row.
        if (this.dmEFD.registroMarcado("C800") && this.rs_queReg0000.getInt("indescrit") == 2) {
            try {
                rs_queRegBaseSat = this.dmEFD.abreRegBlocoSat(codEstabelecimento, parametro.getDtInicial(),
                        parametro.getDtFinal(), parametro.getNuNota(), this.fintIMPITENSNFE, this.empSendoGerada.asString("TIPCTACTBEFD"), "C810");

                while (rs_queRegBaseSat.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // One CF-e with several items returns several rows with the same key. Only the
                    // first row creates the C800, so qtdRegC800 counts distinct keys. The map is
                    // not cleared here, so keys from earlier calls also count as existing.
                    String chaveC800 = getChaveC800(rs_queRegBaseSat);
                    String codSit = StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("COD_SIT")).trim();

                    QueMRegC800Bean c800 = this.dmEFD.queMRegC800.get(chaveC800);
                    if (c800 == null) {
                        c800 = new QueMRegC800Bean();

                        c800.setReg("C800");
                        c800.setCodMod("59");
                        c800.setCodSit(codSit);

                        // For COD_SIT 02 and 03 only the identification fields are filled, and the
                        // date and values stay unset.
                        if (!Arrays.asList(new String[]{"02", "03"}).contains(codSit)) {
                            c800.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
                            c800.setVlCfe(rs_queRegBaseSat.getBigDecimal("VL_CFE"));
                            c800.setVlPis(rs_queRegBaseSat.getBigDecimal("VL_PIS"));
                            c800.setVlCofins(rs_queRegBaseSat.getBigDecimal("VL_COFINS"));
                            c800.setCnpjCpf(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("CNPJ_CPF")).trim());
                            c800.setVlDesc(rs_queRegBaseSat.getBigDecimal("VL_DESC"));
                            c800.setVlMerc(rs_queRegBaseSat.getBigDecimal("VL_MERC"));
                            c800.setVlOutDa(rs_queRegBaseSat.getBigDecimal("VL_OUT_DA"));
                            c800.setVlIcms(rs_queRegBaseSat.getBigDecimal("VL_ICMS"));
                            c800.setVlPisSt(rs_queRegBaseSat.getBigDecimal("VL_PIS_ST"));
                            c800.setVlCofinsSt(rs_queRegBaseSat.getBigDecimal("VL_COFINS_ST"));
                            c800.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
                        }

                        c800.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
                        c800.setChvCte(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("CHV_CFE")).trim());
                        c800.setNumCfe(StringUtils.stringZero(rs_queRegBaseSat.getString("NUM_CFE"), 9));
                        c800.setChave(chaveC800);

                        this.dmEFD.queMRegC800.put(chaveC800, c800);

                        qtdRegC800++;
                    }

                    // C810 runs for every row, including rows that reuse an existing C800.
                    gravaRegistroC810(rs_queRegBaseSat, c800, codEstabelecimento);
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queRegBaseSat);
            }
        }
        return qtdRegC800;
    }

    private String getChaveC800(ResultSet rs_queRegBaseSat) throws Exception {
        return String.format("%s-%s-%s-%s",
                rs_queRegBaseSat.getString("NR_SAT"), rs_queRegBaseSat.getString("COD_SIT"),
                rs_queRegBaseSat.getString("NUM_CFE"),
                StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
    }

    private String getChaveC810(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
        String codItem = StringUtils.stringZero(this.dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"),
                rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento), 60);

        // The item code is padded to 60 and both rates use 4 in their formatting, so equal items
        // under one CF-e share a key. A SQL NULL CFOP reads as 0 through getLong.
        return String.format("%s-%s-%s-%s-%s-%s", codItem, Long.valueOf(rs_queRegBaseSat.getLong("CFOP")),
                StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_PIS"), 2),
                StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_COFINS"), 2),
                PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4),
                PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4));
    }

	private void gravaRegistroC810(ResultSet rs_queRegBaseSat, QueMRegC800Bean c800, BigDecimal codEstabelecimento) throws Exception{
		if(!dmEFD.registroMarcado("C810")) {
			return;
		}
		
		String chaveC800 = c800.getChave();
		String chaveC810 = getChaveC810(rs_queRegBaseSat, codEstabelecimento);
		Map<String, QueMRegC810Bean> mapMRegC810PelaChave = null;
		QueMRegC810Bean c810 = null;
		// Two-level grouping: C800 key, then C810 key. Only the first row of a C810 key creates
		// the bean; later rows with the same key only add their values below.
		if(dmEFD.queMRegC810.containsKey(chaveC800)) {
			mapMRegC810PelaChave = dmEFD.queMRegC810.get(chaveC800);
			if(mapMRegC810PelaChave.containsKey(chaveC810)) {
				c810 = mapMRegC810PelaChave.get(chaveC810);
			} else {
				c810 = getDefaultRegC810Bean(rs_queRegBaseSat, codEstabelecimento);
				mapMRegC810PelaChave.put(chaveC810, c810);
			}
		} else {
			mapMRegC810PelaChave = new TreeMap<String, QueMRegC810Bean>();
			c810 = getDefaultRegC810Bean(rs_queRegBaseSat, codEstabelecimento);
			mapMRegC810PelaChave.put(chaveC810, c810);
			dmEFD.queMRegC810.put(chaveC800, mapMRegC810PelaChave);
		}
		
		// getBigDecimal returns null for SQL NULL, and BigDecimal.add(null) throws, so these value
		// columns must be non-null.
		c810.setVlItem(c810.getVlItem().add(rs_queRegBaseSat.getBigDecimal("VL_BRUTO")));
		c810.setVlBcPis(c810.getVlBcPis().add(rs_queRegBaseSat.getBigDecimal("BASE_PIS")));
		c810.setVlPis(c810.getVlPis().add(rs_queRegBaseSat.getBigDecimal("VL_PIS")));
		c810.setVlBcCofins(c810.getVlBcCofins().add(rs_queRegBaseSat.getBigDecimal("BASE_COFINS")));
		c810.setVlCofins(c810.getVlCofins().add(rs_queRegBaseSat.getBigDecimal("VL_COFINS")));
	}

	/**
	 * Descriptive fields are taken from the first row of the key only, and the product and account
	 * are registered once per new key.
	 */
	private QueMRegC810Bean getDefaultRegC810Bean(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
		QueMRegC810Bean c810 = new QueMRegC810Bean();
		c810.setReg("C810");
		String codItem = dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"), rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento);
		c810.setCodItem(codItem);
		dmEFD.guardarProduto(rs_queRegBaseSat.getBigDecimal("CODPROD"), c810.getCodItem(), codEstabelecimento);
		//CFOP
		String cfop = StringUtils.stringZero(rs_queRegBaseSat.getString("CODCFO"), 4);
		c810.setCfop(cfop);
		//CST PIS
		String cstPis = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_PIS"), 2);
		c810.setCstPis(cstPis);
		//CST COFINS
		String cstCofins = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_COFINS"), 2);
		c810.setCstCofins(cstCofins);

		//Aliq PIS
		c810.setAliqPis(rs_queRegBaseSat.getDouble("ALIQ_PIS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4)  : "");
		//Aliq COFINS
		c810.setAliqCofins(rs_queRegBaseSat.getDouble("ALIQ_COFINS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4)  : "");
		//Conta Contábil
		c810.setCodCta(StringUtils.trim(rs_queRegBaseSat.getString("CTACTB")));
		String mensagemErroCtaCtb = String.format("Pelo livro fiscal. CFOP: %s. COD_ITEM: %s. CST_PIS: %s. CST_COFINS: %s", 
												   cfop, codItem, cstPis, cstCofins);
		
		this.guardarContaContabil(rs_queRegBaseSat.getString("CTACTB"), c810.getReg(), mensagemErroCtaCtb);
		
		return c810;
	}

	/**
	 * Must run after every gravaRegistroC810 call of the establishment. It clears both maps so the
	 * next run starts empty. It returns the C800 count, while the C810 count accumulates in
	 * qtdRegC810, which this method does not reset.
	 */
	private int geraRegistroC800() throws Exception{
		int qtdRegC800 = 0;
		if(!dmEFD.registroMarcado("C800")) {
			return qtdRegC800;
		}
		
		for (Map.Entry<String, QueMRegC800Bean> mapRegC800 : dmEFD.queMRegC800.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegC800Bean c800 = mapRegC800.getValue();
			String chaveC800 = c800.getChave();
			insereLinhaTxt(c800, c800.getReg());
			qtdRegC800++;
			qtdRegC810 += geraRegistroComum("C810", dmEFD.queMRegC810.get(chaveC800));
		}

		dmEFD.queMRegC800.clear();
		dmEFD.queMRegC810.clear();
		return qtdRegC800;
	}

	private int gravaRegistroC860(BigDecimal codEstabelecimento, EfdPisConfinsBean parametro)
			throws Exception {
		int qtdRegC860 = 0;
		// rs_queReg0000 must already be positioned on a row. C860 is produced only when indescrit
		// is 1.
		if(!dmEFD.registroMarcado("C860") || rs_queReg0000.getInt("indescrit") != 1) {
			return qtdRegC860;
		}
		
		ResultSet rs_queRegBaseSat = null;

		try {
			rs_queRegBaseSat = dmEFD.abreRegBlocoSat(codEstabelecimento, parametro.getDtInicial(), parametro.getDtFinal(), parametro.getNuNota(), fintIMPITENSNFE, empSendoGerada.asString("TIPCTACTBEFD"), "C870");

			while (rs_queRegBaseSat.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				String chaveC860 = getChaveC860(rs_queRegBaseSat);
				// Registro C860
				QueMRegC860Bean c860 = dmEFD.queMRegC860.get(chaveC860);
				if(c860 == null) {
					c860 = new QueMRegC860Bean();
					c860.setReg("C860");
					c860.setCodMod("59");
					c860.setNrSat(StringUtils.getNullAsEmpty(rs_queRegBaseSat.getString("NR_SAT")).trim());
					c860.setDtDoc(StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"), "ddMMyyyy"));
					c860.setChave(chaveC860);
					dmEFD.queMRegC860.put(chaveC860, c860);
					// Counts only keys created in this call. A key already in queMRegC860 from an
					// earlier call is reused and not counted.
					qtdRegC860++;
				}

				// A docIni of 0 means not yet set. Rows 15, 12, 20 in one group give docIni 12 and
				// docFim 20.
				if(rs_queRegBaseSat.getLong("NUM_CFE") < c860.getDocIni() || c860.getDocIni() == 0) {
					c860.setDocIni(rs_queRegBaseSat.getLong("NUM_CFE"));
				}
				
				if(rs_queRegBaseSat.getLong("NUM_CFE") > c860.getDocFim()) {
					c860.setDocFim(rs_queRegBaseSat.getLong("NUM_CFE"));
				}
				//COD_SIT
				// 02 - Cancelada
				// 03 - Cancelada Extemporânea
				if (!Arrays.asList("02", "03").contains(rs_queRegBaseSat.getString("COD_SIT")))
					gravaRegistroC870(rs_queRegBaseSat, c860, codEstabelecimento);
			}// fim do while

		} finally {
			JdbcUtils.closeResultSet(rs_queRegBaseSat);
		}

		return qtdRegC860;
	}
	
	/**
	 * One C860 per NR_SAT and issue day (ddMMyyyy). A null NR_SAT becomes the text "null" in the
	 * key but an empty field in the bean.
	 */
	private String getChaveC860(ResultSet rs_queRegBaseSat) throws Exception {
		return String.format("%s-%s", rs_queRegBaseSat.getString("NR_SAT"),
									  StringUtils.formatTimestamp(rs_queRegBaseSat.getTimestamp("DT_DOC"),"ddMMyyyy"));
	}
	
	/**
	 * Rows that agree on all six parts merge into one C870. The item code is zero-padded to 60,
	 * the CSTs to 2 and the rates formatted with 4 decimals, so equal values always give the same
	 * text.
	 */
	private String getChaveC870(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
		String codItem = StringUtils.stringZero(dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"), rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento), 60);
		return String.format("%s-%s-%s-%s-%s-%s", codItem, rs_queRegBaseSat.getLong("CFOP"), 
									  StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_PIS"), 2),
									  StringUtils.stringZero(rs_queRegBaseSat.getBigDecimal("CST_COFINS"), 2),
									  PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4),
									  PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4)
									  );
	}
	
	/**
	 * Same grouping and summing as gravaRegistroC810, with VL_DESC added. The same non-null rule
	 * applies to the value columns.
	 */
	private void gravaRegistroC870(ResultSet rs_queRegBaseSat, QueMRegC860Bean c860, BigDecimal codEstabelecimento) throws Exception{
		if(!dmEFD.registroMarcado("C870")) {
			return;
		}
		
		String chaveC860 = c860.getChave();
		String chaveC870 = getChaveC870(rs_queRegBaseSat, codEstabelecimento);
		Map<String, QueMRegC870Bean> mapMRegC870PelaChave = null;
		QueMRegC870Bean c870 = null;
		if(dmEFD.queMRegC870.containsKey(chaveC860)) {
			mapMRegC870PelaChave = dmEFD.queMRegC870.get(chaveC860);
			if(mapMRegC870PelaChave.containsKey(chaveC870)) {
				c870 = mapMRegC870PelaChave.get(chaveC870);
			} else {
				c870 = getDefaultRegC870Bean(rs_queRegBaseSat, codEstabelecimento);
				mapMRegC870PelaChave.put(chaveC870, c870);
			}
		} else {
			mapMRegC870PelaChave = new TreeMap<String, QueMRegC870Bean>();
			c870 = getDefaultRegC870Bean(rs_queRegBaseSat, codEstabelecimento);
			mapMRegC870PelaChave.put(chaveC870, c870);
			dmEFD.queMRegC870.put(chaveC860, mapMRegC870PelaChave);
		}
		
		c870.setVlItem(c870.getVlItem().add(rs_queRegBaseSat.getBigDecimal("VL_BRUTO")));
		c870.setVlDesc(c870.getVlDesc().add(rs_queRegBaseSat.getBigDecimal("VL_DESC")));
		c870.setVlBcPis(c870.getVlBcPis().add(rs_queRegBaseSat.getBigDecimal("BASE_PIS")));
		c870.setVlPis(c870.getVlPis().add(rs_queRegBaseSat.getBigDecimal("VL_PIS")));
		c870.setVlBcCofins(c870.getVlBcCofins().add(rs_queRegBaseSat.getBigDecimal("BASE_COFINS")));
		c870.setVlCofins(c870.getVlCofins().add(rs_queRegBaseSat.getBigDecimal("VL_COFINS")));
	}
	
	private QueMRegC870Bean getDefaultRegC870Bean(ResultSet rs_queRegBaseSat, BigDecimal codEstabelecimento) throws Exception {
		QueMRegC870Bean c870 = new QueMRegC870Bean();
		c870.setReg("C870");
		String codItem = dmEFD.getCodigoProduto(rs_queRegBaseSat.getString("PRODUTONFE"), rs_queRegBaseSat.getBigDecimal("CODPROD"), codEstabelecimento);
		c870.setCodItem(codItem);
		dmEFD.guardarProduto(rs_queRegBaseSat.getBigDecimal("CODPROD"), c870.getCodItem(), codEstabelecimento);
		//CFOP
		String cfop = StringUtils.stringZero(rs_queRegBaseSat.getString("CODCFO"), 4);
		c870.setCfop(cfop);
		//CST PIS
		String cstPis = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_PIS"), 2);
		c870.setCstPis(cstPis);
		//CST COFINS
		String cstCofins = StringUtils.stringZero(rs_queRegBaseSat.getString("CST_COFINS"), 2);
		c870.setCstCofins(cstCofins);

		//Aliq PIS
		c870.setAliqPis(rs_queRegBaseSat.getDouble("ALIQ_PIS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_PIS"), 4)  : "");
		//Aliq COFINS
		c870.setAliqCofins(rs_queRegBaseSat.getDouble("ALIQ_COFINS") > 0 ? PersistenceHelper.formatBigDecimal(rs_queRegBaseSat.getBigDecimal("ALIQ_COFINS"), 4)  : "");
		//Conta Contábil
		c870.setCodCta(StringUtils.trim(rs_queRegBaseSat.getString("CTACTB")));
		String mensagemErroCtaCtb = String.format("Pelo livro fiscal. CFOP: %s. COD_ITEM: %s. CST_PIS: %s. CST_COFINS: %s", 
				   								  cfop, codItem, cstPis, cstCofins);

		this.guardarContaContabil(rs_queRegBaseSat.getString("CTACTB"), c870.getReg(), mensagemErroCtaCtb);
		
		return c870;
	}
	
	/**
	 * Writes each C860 and then its C870 lines, and clears both maps. It must follow the
	 * gravaRegistroC860 calls whose data it writes.
	 */
	private int geraRegistroC860() throws Exception{
		int qtdRegC860 = 0;
		if(!dmEFD.registroMarcado("C860")) {
			return qtdRegC860;
		}
		
		for (Map.Entry<String, QueMRegC860Bean> mapRegC860 : dmEFD.queMRegC860.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegC860Bean c860 = mapRegC860.getValue();
			String chaveC860 = c860.getChave();
			insereLinhaTxt(c860, c860.getReg());
			qtdRegC860++;
			qtdRegC870 += geraRegistroComum("C870", dmEFD.queMRegC870.get(chaveC860));
		}

		dmEFD.queMRegC860.clear();
		dmEFD.queMRegC870.clear();
		return qtdRegC860;
	}
	
	/**
	 * A P199 is created only when nuProcesso > 0, numProcesso is non-empty, the full key is new
	 * and indOrigProcesso is 1. Another origin records an error with an empty message. A repeated
	 * key does nothing.
	 */
	private void gravaRegistroP199(DadosProcesso dadosProc, String codAtividade, BigDecimal aliquota, String codCta) throws Exception{
		if(dmEFD.registroMarcado("P199")) {
			// aliquota is formatted with BigDecimal.toString, so the scale matters: 1.65 and
			// 1.6500 give different keys.
			String key = String.format("%s-%s-%s-%s", codAtividade, aliquota, codCta, dadosProc.nuProcesso);
			queMRegP199Bean regP199 = dmEFD.queMRegP199Locate.get(key);
			// nuProcesso and, past this check, indOrigProcesso must be non-null. indOrigProcesso
			// has no default.
			if (dadosProc.nuProcesso.intValue() > 0) {
				if (!StringUtils.isEmpty(dadosProc.numProcesso)) {
					if (regP199 == null) {
						if (dadosProc.indOrigProcesso.intValue() == IND_ORIG_JUDICIAL) {
				
							regP199 = new queMRegP199Bean();
							regP199.setReg("P199");
							regP199.setNumProc(dadosProc.numProcesso);
							regP199.setIndProc(dadosProc.indOrigProcesso.toString());
							regP199.setCodAtivEcon(codAtividade);
							regP199.setAliqCont(aliquota);
							regP199.setCodCta(codCta);
							regP199.setNuProcesso(dadosProc.nuProcesso);
							// The same key without the process number groups all processes under
							// one P100 line. queMRegP199Locate keeps one bean per process.
							String keyP100 = String.format("%s-%s-%s", codAtividade, aliquota, codCta);
							List<queMRegP199Bean> list = dmEFD.queMRegP199.get(keyP100);
							if (list == null) {
								list = new ArrayList<queMRegP199Bean>();
								dmEFD.queMRegP199.put(keyP100, list);
							}
							list.add(regP199);
							dmEFD.guardarProcessoPorEmpresa(dadosProc.nuProcesso, dadosProc.sequencia, dadosProc.indOrigProcesso, dadosProc.codEmp);
							dmEFD.queMRegP199Locate.put(key, regP199);
						} else {
							String msg = "";
							gravarErro(fparams, dadosProc.nunota, dadosProc.sequencia, dadosProc.origem, "P199", msg);
						}
					}
				}
			}
		}
	}

	private class DadosRegComum{
		String cstPis ="";
		String cstCofins ="";
		String codModDoc ="";
		String cFOP ="";
		String codCta ="";
		String infoCompl ="";
		String origem="";
		String regimeEfd=""; 
		List<BigDecimal> numerosNotas = new ArrayList<BigDecimal>();
		List<BigDecimal> numerosFinanceiros = new ArrayList<BigDecimal>();
		BigDecimal descPis = BigDecimal.ZERO;
		BigDecimal descCofins = BigDecimal.ZERO;
		BigDecimal basePis = BigDecimal.ZERO;
		BigDecimal baseCofins = BigDecimal.ZERO;
		BigDecimal aliqPis = BigDecimal.ZERO;
		BigDecimal aliqCofins = BigDecimal.ZERO;
		BigDecimal chave = BigDecimal.ZERO;
		BigDecimal nuFin = BigDecimal.ZERO;
		BigDecimal nuNota = BigDecimal.ZERO;
		BigDecimal numNota = BigDecimal.ZERO;
		BigDecimal codParceiro = BigDecimal.ZERO;
		BigDecimal vlrDesdob = BigDecimal.ZERO;
	}

	public interface IncidenciaTributaria {
		public static final int INCIDENCIA_EXCLUSIVA_REGIME_NAO_CUMULATIVO = 1;
		public static final int INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO = 2;
		public static final int INCIDENCIA_REGIME_CUMULATIVO_E_NAO_CUMULATIVO = 3;
	}

	// Removes line breaks and field separators and limits the text to 255 characters
	private String retirarLineFeed(String strTexto) {
		String result = StringUtils.replaceString(strTexto, "\n", "");
		result = StringUtils.replaceString(result, "\r", "");
		// The pipe becomes a space rather than being dropped, so the words beside it stay apart.
		result = StringUtils.replaceString(result, "|", " ");
		// Trimming happens after the cut, so the result can be shorter than 255.
		return StringUtils.copy(result ,1 ,255).trim();
	}

}
