/*
 * Builds a pipe-delimited fiscal text file for one company and period, one line per record,
 * grouped into blocks A, B, C, D, E and H, then 0, 8 and 9. A caller builds the service, calls
 * createFiles to choose the output file, then calls gerar, which validates the bean, resets the
 * per-run SQL, runs the blocks in that order and writes the lines out. Block 0 runs after the
 * others because it lists the partners, products, natures and observations they gather in shared
 * fields, yet its lines are written first. Each block also adds a count per record type to a 9900
 * list, which block 9 totals.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.QueMReg9900Bean;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdimp.EstdImp;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql.LoaderSuperSintegraSql;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.TipoSituacaoTributaria;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.CommonRules;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.CidadeVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.ejb.ObjectNotFoundException;
import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

/**
 * All per-run state lives in fields. These hold the query objects built once in the constructor,
 * the default SQL texts used to reset them, the record counters, the two output line lists, and
 * the partner, product and observation collections that block 0 drains. Counters, block totals and
 * lists all sit on the instance, so two runs on one instance at the same time would mix their
 * lines and counts.
 */
public class SuperSintegraService {

    /**
     * Day of the month used for the B490 due date when the bean holds zero or a negative day.
     * validar writes it back into the bean, so later reads of getDiaPagtoISS see 5.
     */
    private static final int DIA_PAGTO_ISS_DEFAULT = 5;
    /**
     * Day-month-year layout used by gravaRegistroC020. The other writers pass the same pattern as
     * a literal string.
     */
    private static final String DATE_FORMAT_PATTER = "ddMMyyyy";
    /**
     * Entity facade for the primary-key lookups made while writing (Empresa, Parceiro, Cidade,
     * Produto, ObservacaoNotasFiscais, OrdemCarga, Veiculo, UnidadeFederativa). It is also used
     * for the ItemNota updates made before generation starts.
     */
    private EntityFacade entityFacade;
    /**
     * JDBC wrapper kept for queries created after construction: queReg0000 and queReg0100 per run,
     * queTot340 and queTot350 per E360 call, and the two item-adjustment queries.
     */
    private JdbcWrapper jdbc;


	/*
	 * Inicializacao de classes
	 */
	private EstBibService estBibService = null;

	
    /**
     * Its Tem() answer picks the TEMSUVI branch of the C300, C555, C605 and E025 item queries. It
     * also decides whether gerarArquivo rewrites item tax values in the database before any block
     * reads them.
     */
    private SuvinilService dmSuvinil    = null;
    /**
     * Source of the cost query used by getCustoProduto. configurar calls its atualizarTGFCUS once
     * per run, before any H record is built.
     */
    private LivDTSin dmSintegra = null; // dataModule Sintegra
    private LivDLiv dmLiv = null; // dataModule Livros
    /**
     * Parameter and mapping helper. The constructor reads four system parameters through it. The
     * writers use it to map document models, participant codes, CFOPs, product origin and the
     * certification rules checked in validar.
     */
    private BasDTSIService dmTSI        = null;
    /**
     * Answers whether a given note confirmed the large-load discount. A020, A310, A360, C300 and
     * C605 ask it per note, but only when the discount option of estBibService is on.
     */
    private EstdNum dmNUmeracao = null;
    /**
     * criaSqls creates each query object once with statement reuse, and each is rebound with
     * setNamedParameter before every execution. Queries whose text changes per run or per call are
     * first rebuilt from the default strings below, then have their markers removed again.
     */
    private NativeSql queA350Nota;
    private NativeSql queA350Cancelada;
    private NativeSql queRegA020;
    private NativeSql queRegA050;
    private NativeSql queRegA055;
    private NativeSql queRegA200;
    private NativeSql queRegA300;

	//AUXILIARES
	private NativeSql queRegA310;
    private NativeSql queRegA350;
    private NativeSql queRegA360;
    private NativeSql queRegB020;
    private NativeSql queRegB025;
    private NativeSql queRegB040;
    private NativeSql queRegB045;
    private NativeSql queRegB050;
    private NativeSql queRegB055;
    private NativeSql queRegB410;
    private NativeSql queRegB420;
    private NativeSql queRegB450;
    private NativeSql queRegB430;
    private NativeSql queRegB440;
    private NativeSql queRegB470;
    private NativeSql queRegB480;
    private NativeSql queRegB490;
    private NativeSql queRegC020;
    private NativeSql queRegC030;
    private NativeSql queRegC035;
    private NativeSql queRegC040;
    private NativeSql queRegC300;
    private NativeSql queRegC310;
    private NativeSql queRegC550;
    private NativeSql queRegC555;
    private NativeSql queRegC600;
    private NativeSql queRegC605;
    private NativeSql queRegD020;
    private NativeSql queRegD400;
    private NativeSql queTotItens;
    private NativeSql queTotItensServico;
    private NativeSql queTotDescItens;
    private NativeSql queRegE020;
    private NativeSql queRegE025;
    private NativeSql queRegE050;
    private NativeSql queRegE060;
	private NativeSql queRegE065;
    private NativeSql queRegE080;
    private NativeSql queRegE085;
    private NativeSql queRegE100;
    private NativeSql queRegE105;
    private NativeSql queRegE120;
    private NativeSql queRegE310;
    private NativeSql queRegE320;
    private NativeSql queRegE340;
    private NativeSql queRegE350;
    private NativeSql queRegE360_01;
    private NativeSql queRegE360_05;
    private NativeSql queRegE365;
    private NativeSql queRegE510;
    private NativeSql queRegE520;
    private NativeSql queRegH025;
    private NativeSql queRegH230;
    private NativeSql queRegH235;
    private NativeSql queTGFDIN;
    private NativeSql queTgfIte_Exc;
    private NativeSql queTgfTop;
    private NativeSql queTemKit;
    private NativeSql queLivro54;
    private NativeSql queCabTop;
    private NativeSql queFinTop;
    private NativeSql queValorMercadoria;
    private NativeSql queDadosParceiro;
    /**
     * Unlike the other queries, this one is created anew by abreReg0000 on each run and released
     * in the finally block of gerarSuperSintegra.
     */
    private NativeSql queReg0000;
	
	/*
	 * Variáveis utilizadas
	 */
	private ResultSet rsReg0000;
    /**
     * Snapshots of query texts taken at the end of the constructor, after the database, ITEJUROS
     * and TEMSUVI markers were removed. configurar and several abre and grava methods reset a
     * query to its snapshot before removing per-run markers such as UF_TODAS or COLOCAR_UFORIGEM.
     * Without that reset, removals would pile up from one call to the next.
     */
    private String defaultRegC300;
    private String defaultRegA020;
    private String defaultRegA300;
    private String defaultRegA350;
    private String defaultRegB020;
    private String defaultRegB410;
    private String defaultRegB420;
    private String defaultRegB440;
    private String defaultRegB450;
    private String defaultRegB470;
    private String defaultRegB480;
    private String defaultRegB490;
    private String defaultRegD020;
    private String defaultRegD400;
    private String defaultRegC020;
    private String defaultRegC550;
    private String defaultRegC555;
    private String defaultRegC600;
    private String defaultRegE020;
    private String defaultRegE050;
    private String defaultRegE100;
    private String defaultRegE120;
    private String defaultRegE310;
    private String defaultRegE320;
    private String defaultRegE360_01;
    private String defaultRegE360_05;
    private String defaultRegE365;
    private String defaultRegE510;
    private String defaultRegH025;
    private String defaultQueCabTop;

    private static final String PROCESSO_SUPER_SINTEGRA = "Gera\u00e7\u00e3o do Supersintegra";
    /**
     * Per-record line counters. Each block zeroes its own counters when it starts, and the grava
     * methods increment the child counters as lines are written. The block sums them into its
     * total for the x990 line and reports each one to the 9900 list through gravaRegistro9900.
     */
    private int qtdRegBlocoA;
    private int qtdRegA001;
    private int qtdRegA020;

    private int qtdRegA025;
    private int qtdRegA035;
    private int qtdRegA040;
	
	private int qtdRegA050 = 0;
    private int qtdRegA055;
	private int qtdRegA200 = 0;
    private int qtdRegA300;
    private int qtdRegA310;
    private int qtdRegA350;
    private int qtdRegA360;
    private int qtdRegA990;
    private int qtdRegBlocoB;
    private int qtdRegB001;
    private int qtdRegB020;

	private int qtdRegB025;
    private int qtdRegB040;
    private int qtdRegB045;
    private int qtdRegB050;
    private int qtdRegB055;
    private int qtdRegB400;
    private int qtdRegB410;
    private int qtdRegB420;
    private int qtdRegB430;
    private int qtdRegB440;
    private int qtdRegB450;
    private int qtdRegB460;
    private int qtdRegB465;
    private int qtdRegB470;
    private int qtdRegB480;
    private int qtdRegB490;
    private int qtdRegB990;

	private int qtdRegBlocoC = 0;
	private int qtdRegC001 = 0;
	private int qtdRegC005 = 0;
	private int qtdRegC020 = 0;
	private int qtdRegC030 = 0;
	private int qtdRegC035 = 0;
	private int qtdRegC040 = 0;
	private int qtdRegC300;
	private int qtdRegC310 = 0;
	private int qtdRegC550 = 0;
	private int qtdRegC555 = 0;
	private int qtdRegC600 = 0;
	private int qtdRegC605 = 0;
	private int qtdRegC990 = 0;
    private int qtdRegBlocoD;
    private int qtdRegD020;
    private int qtdRegD001;
    private int qtdRegD400;
    private int qtdRegD990;

	private int qtdRegBlocoE = 0;
	private int qtdRegE001 = 0;
	private int qtdRegE020 = 0;
	private int qtdRegE025 = 0;
	private int qtdRegE050 = 0;
	
	// Contadores
	private int qtdRegE055;
	private int qtdRegE060 = 0;
	private int qtdRegE065;
	private int qtdRegE080 = 0;
	private int qtdRegE085 = 0;
	private int qtdRegE100 = 0;
	private int qtdRegE105 = 0;
	private int qtdRegE120 = 0;
	private int qtdRegE300 = 0;
	private int qtdRegE310 = 0;
	private int qtdRegE320 = 0;
	private int qtdRegE330 = 0;
	private int qtdRegE340 = 0;
	private int qtdRegE350 = 0;
	private int qtdRegE360 = 0;
	private int qtdRegE365 = 0;
	private int qtdRegE500 = 0;
	private int qtdRegE510 = 0;
	private int qtdRegE520 = 0;
	private int qtdRegE530 = 0;
	private int qtdRegE990 = 0;
    private int qtdRegBlocoH;
    private int qtdRegH001;
    private int qtdRegH020;
    private int qtdRegH025;
    private int qtdRegH230;
    private int qtdRegH235;
    private int qtdRegH990;
    /**
     * Block totals are fields rather than locals because geraBloco9 adds all of them into the 9999
     * line. A block that is not selected keeps whatever value the field already holds, which is
     * zero on a fresh instance.
     */
    private int qtdRegBloco0;
    private int qtdReg0000;
    private int qtdReg0001;
    private int qtdReg0005;
    private int qtdReg0100;
    private int qtdReg0125;
    private int qtdReg0150;
    private int qtdReg0175;
    private int qtdReg0200;
    private int qtdReg0400;
    private int qtdReg0450;
    private int qtdReg0990;
    /**
     * Set to 2 only when geraBloco8 runs, that is for companies in DF or PE. Otherwise it adds its
     * initial zero to the 9999 total.
     */
    private int qtdRegBloco8;
    private int qtdRegBloco9;
    private int qtdReg9001;
    private int qtdReg9900;
    private int qtdReg9990;
    private int qtdReg9999;

    /**
     * Lines of blocks A, B, C, D, E, H, 8 and 9 in the order they were generated. They are written
     * after every block 0 line.
     */
    private List<String> cliSuperSintegra = null;
	/**
	 * Receives every line whose register starts with '0', through insereLinhaTxt, geraTotalizador
	 * and the geraRegistro0xxx methods. The 0990 closing line therefore lands here as well.
	 */
	private List<String> cliBloco0 = null; // Lista SuperSintegra Bloco 0
    /**
     * Partner codes collected by guardaParceiro from the A, B, C, D, E and H writers. The TreeSet
     * keeps each code once and in ascending order, which fixes the order of the 0150 lines. Zero
     * is never added.
     */
    private Set<Integer> cliParc0150 = null;
	/**
	 * Maps an observation code to its 0450 bean. getCodigoDaObservacao fills it so that each
	 * observation is loaded from the database once and yields one 0450 line, however many
	 * documents cite it.
	 */
	private Map<BigDecimal, QueMReg0450Bean> cliInf0450 = null; // Lista Registros Bloco 0450
    /**
     * The same 0450 beans in first-seen order. geraRegistro0450 sorts them with the bean's natural
     * order before writing.
     */
    private List<QueMReg0450Bean> queMReg0450 = null;
    /**
     * Maps an item code to the product code, keeping the first product stored under each code.
     * Being a TreeMap, it orders the 0200 candidates by the item code string, so "10" comes before
     * "9".
     */
    private TreeMap<String, Long> cliProd0200 = null;
    /**
     * Lazily created caches of CODCFPS per note number, and in the next field per financial
     * number. They spare repeated lookups for the same document. Only found rows are cached, so a
     * number with no row is queried again each time.
     */
    private Map<BigDecimal, BigDecimal> lisCabTop = null;
    private Map<BigDecimal, BigDecimal> lisFinTop = null;

    /**
     * From the INCLUIRMPGERLIV parameter. For custom kit printing on models other than 55,
     * abrirQueTotItens then forces FSTEMBUT to S and TEMKIT to N.
     */
    private boolean booIncluirMP;
    /**
     * From the STEMBUT parameter. Like booIncluirMP, it makes abrirQueTotItens bind FSTEMBUT as S
     * for custom kit printing on models other than 55.
     */
    private boolean boofSTEmbut;
    /**
     * Integer parameter GRUPODECR5510. When it is positive and equals an entry item's ICMS group,
     * temOutrasICMS returns false for that item whatever its CST.
     */
    private int grupoICMSDecreto5510;
    /**
     * Parameter IMPITENSNFE, forced into 0..2 by the constructor. abrirQueTotItens uses it to
     * choose the FSTEMBUT and TEMKIT pair for model 55 documents with custom kit printing.
     */
    private int fintIMPITENSNFE;
    /**
     * Set by configurar from the year of the final date: before 2003 gives ci31_99, 2003 gives
     * ci69_02, later years give ci76_03. Only gravaRegistroC300 reads it, to decide the summary
     * branch for origin A.
     */
    private ConvenioICMSEnum convenioICMS;
    /**
     * Recomputed per note before item values are derived. gravaRegistroA200 does not recompute it
     * and relies on the value that gravaRegistroA020 set for the same note a few calls earlier.
     */
    private boolean fbooConfirmouDescontoGrandeCarga;
    /**
     * IPI totals produced by gravaRegistroE510 and gravaRegistroE520 and read by
     * gravaRegistroE530. They only match one window when E530 runs right after the other two, as
     * gravaRegistroE500 arranges.
     */
    private BigDecimal fTotalDebito;
    private BigDecimal fTotalCredito;
    private BigDecimal fTotalInd0;
    private BigDecimal fTotalInd1;

    /**
     * Construtor que inicializa o manager de dados do sintegra
     */
    public SuperSintegraService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        // Builds the helper modules, creates every query and specialises the SQL once. Database
        // markers (ORACLE or SQL_SERVER) are removed, E065 is rebuilt from E085's text, and
        // ITEJUROS sections are enabled when the large-load discount is in use. The texts are then
        // snapshotted into the default fields, so these choices survive every later reset. Finally
        // the constructor reads four system parameters.
        super();
        this.entityFacade = entityFacade;
        this.jdbc = jdbc;

        estBibService = new EstBibService(jdbc, entityFacade);
        dmSintegra = new LivDTSin(jdbc, entityFacade, estBibService);
        dmLiv = new LivDLiv(jdbc);
        dmSuvinil = new SuvinilService(jdbc, entityFacade);
        dmNUmeracao = new EstdNum(jdbc, entityFacade);
        dmTSI = new BasDTSIService(jdbc, entityFacade);
        // Must come before the marker removals below, which work on the objects criaSqls creates.
        criaSqls(jdbc);
        
		String keyBD = null;
		// Any database other than Oracle is treated as SQL Server for choosing which SQL variant
		// to keep.
		if (PersistenceHelper.isDatabaseOracle()) {
			keyBD = "ORACLE";
		} else {
			keyBD = "SQL_SERVER";
		}

        // Strips the marker named by keyBD from each listed query's text. Queries not listed here,
        // such as queRegC020 or queRegE100, keep their loaded text.
        queRegA020.removeSQLComment(keyBD);
        queRegA050.removeSQLComment(keyBD);
        queRegA055.removeSQLComment(keyBD);
        queRegA200.removeSQLComment(keyBD);
        queRegA300.removeSQLComment(keyBD);
        queRegA310.removeSQLComment(keyBD);
        queRegA350.removeSQLComment(keyBD);
        queRegA360.removeSQLComment(keyBD);
        queA350Nota.removeSQLComment(keyBD);
        queA350Cancelada.removeSQLComment(keyBD);

        queRegB020.removeSQLComment(keyBD);
        queRegB025.removeSQLComment(keyBD);
        queRegB040.removeSQLComment(keyBD);
        queRegB045.removeSQLComment(keyBD);
        queRegB050.removeSQLComment(keyBD);
        queRegB055.removeSQLComment(keyBD);
        queRegB410.removeSQLComment(keyBD);
        queRegB420.removeSQLComment(keyBD);
        queRegB430.removeSQLComment(keyBD);
        queRegB440.removeSQLComment(keyBD);
        queRegB450.removeSQLComment(keyBD);
        queRegB470.removeSQLComment(keyBD);
        queRegB480.removeSQLComment(keyBD);
        queRegB490.removeSQLComment(keyBD);

        queRegC550.removeSQLComment(keyBD);
        queRegC555.removeSQLComment(keyBD);
        queRegC600.removeSQLComment(keyBD);
        queRegC605.removeSQLComment(keyBD);

        queRegD400.removeSQLComment(keyBD);

        queRegE020.removeSQLComment(keyBD);
        queRegE025.removeSQLComment(keyBD);
        queRegE050.removeSQLComment(keyBD);
        queRegE060.removeSQLComment(keyBD);
        queRegE080.removeSQLComment(keyBD);
        queRegE085.removeSQLComment(keyBD);
        queRegE310.removeSQLComment(keyBD);
        queRegE320.removeSQLComment(keyBD);
        queRegE510.removeSQLComment(keyBD);
        queTotItens.removeSQLComment(keyBD);
        queTotItensServico.removeSQLComment(keyBD);
        queTotDescItens.removeSQLComment(keyBD);

        // E065 drops the text loaded from its own file and takes the text of E085, already
        // adjusted for the database above, then strips the QUERY_E065 marker. The E065 lines
        // therefore come from E085's SQL plus that one extra section.
        queRegE065.resetSqlBuf();
        queRegE065.appendSql(queRegE085.getSqlBuf().toString());
        queRegE065.removeSQLComment("QUERY_E065");

        // The ITEJUROS sections are enabled only under the large-load discount option. This
        // matches the readers: they fetch VLRJUROS only when fbooConfirmouDescontoGrandeCarga is
        // true, and every assignment of that flag ANDs it with this same option.
        if (estBibService.getFUsaDescGrdCar()) {
            queRegC300.removeSQLComment("ITEJUROS");
            queRegC555.removeSQLComment("ITEJUROS");
            queRegC605.removeSQLComment("ITEJUROS");
            queRegA200.removeSQLComment("ITEJUROS");
            queRegA310.removeSQLComment("ITEJUROS");
            queRegA360.removeSQLComment("ITEJUROS");
            queTotDescItens.removeSQLComment("ITEJUROS");
        }

        //Atualiza uso de suvinil nas querys
        atualizarSuvinil(queRegC300);

        //Carrega SQLs padrão, para posterior reset e alteração de trechos
        this.defaultRegC300 = queRegC300.getSqlBuf().toString();
        this.defaultRegA020 = queRegA020.getSqlBuf().toString();
        this.defaultRegA300 = queRegA300.getSqlBuf().toString();
        this.defaultRegA350 = queRegA350.getSqlBuf().toString();
        this.defaultRegB020 = queRegB020.getSqlBuf().toString();
        this.defaultRegB410 = queRegB410.getSqlBuf().toString();
        this.defaultRegB420 = queRegB420.getSqlBuf().toString();
        this.defaultRegB440 = queRegB440.getSqlBuf().toString();
        this.defaultRegB450 = queRegB450.getSqlBuf().toString();
        this.defaultRegB470 = queRegB470.getSqlBuf().toString();
        this.defaultRegB480 = queRegB480.getSqlBuf().toString();
        this.defaultRegB490 = queRegB490.getSqlBuf().toString();
        this.defaultRegD020 = queRegD020.getSqlBuf().toString();
        this.defaultRegD400 = queRegD400.getSqlBuf().toString();
        this.defaultRegC020 = queRegC020.getSqlBuf().toString();
        this.defaultRegC550 = queRegC550.getSqlBuf().toString();
        this.defaultRegC555 = queRegC555.getSqlBuf().toString();
        this.defaultRegC600 = queRegC600.getSqlBuf().toString();
        this.defaultRegE020 = queRegE020.getSqlBuf().toString();
        this.defaultRegE050 = queRegE050.getSqlBuf().toString();
        this.defaultRegE100 = queRegE100.getSqlBuf().toString();
        this.defaultRegE120 = queRegE120.getSqlBuf().toString();
        this.defaultRegE310 = queRegE310.getSqlBuf().toString();
        this.defaultRegE320 = queRegE320.getSqlBuf().toString();
        this.defaultRegE360_01 = queRegE360_01.getSqlBuf().toString();
        this.defaultRegE360_05 = queRegE360_05.getSqlBuf().toString();
        this.defaultRegE365 = queRegE365.getSqlBuf().toString();
        this.defaultRegE510 = queRegE510.getSqlBuf().toString();
        this.defaultRegH025 = queRegH025.getSqlBuf().toString();
        this.defaultQueCabTop = queCabTop.getSqlBuf().toString();

        // Logical parameters count as on only when they equal "S". Any other value, including
        // null, counts as off.
        booIncluirMP = "S".equals(dmTSI.GetTSIParLogico("INCLUIRMPGERLIV"));
       
        boofSTEmbut = "S".equals(dmTSI.GetTSIParLogico("STEMBUT"));

        // A value of zero or less for GRUPODECR5510 disables the group exception in temOutrasICMS.
        grupoICMSDecreto5510 = dmTSI.GetTSIParInteiro("GRUPODECR5510");

        fintIMPITENSNFE = dmTSI.GetTSIParInteiro("IMPITENSNFE");

        // Out-of-range values fall back to 0. For example, 3 or -1 become 0, so model 55 kit
        // printing then binds N and N.
        if ( fintIMPITENSNFE < 0 || fintIMPITENSNFE > 2 ) {
            fintIMPITENSNFE = 0;
        }
    }

    /**
     * Binds TEMSUVI and strips one of two markers so the query runs the matching branch:
     * TEM_SUVINIL when Tem() is true, NAO_TEM_SUVINIL otherwise. The removal is not undone by this
     * method. Queries that must follow a new answer are reset from their default text first, as
     * configurar does for queRegC555.
     */
    private void atualizarSuvinil(NativeSql queAux) {
        if (dmSuvinil.Tem()) {
            queAux.setNamedParameter("TEMSUVI", "S");
            queAux.removeSQLComment("TEM_SUVINIL");
        } else {
            queAux.setNamedParameter("TEMSUVI", "N");
            queAux.removeSQLComment("NAO_TEM_SUVINIL");
        }
    }
	
	/**
	 * Loads each query from the SQL resources next to LoaderSuperSintegraSql. Those marked
	 * scrollable include the ones whose results are walked twice, rewound with beforeFirst or
	 * first for the discount pre-pass or the E330 totals: A200, A310, A360, C300, C605 and E310.
	 */
	private void criaSqls(JdbcWrapper jdbc) throws Exception {
		queRegA020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA020.sql");
        queRegA020.setReuseStatements(true);

        queRegA050 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA050.sql");
        queRegA050.setReuseStatements(true);

        queRegA055 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA055.sql");
        queRegA055.setReuseStatements(true);

        queRegA200 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA200.sql");
        queRegA200.setReuseStatements(true);
        queRegA200.setScrollableResult(true);

        queRegA300 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA300.sql");
        queRegA300.setReuseStatements(true);

        queRegA310 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA310.sql");
        queRegA310.setReuseStatements(true);
        queRegA310.setScrollableResult(true);

        queRegA350 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA350.sql");
        queRegA350.setReuseStatements(true);

        queA350Nota = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queA350Nota.sql");
        queA350Nota.setReuseStatements(true);

        queA350Cancelada = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queA350Cancelada.sql");
        queA350Cancelada.setReuseStatements(true);

        queRegA360 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegA360.sql");
        queRegA360.setReuseStatements(true);
        queRegA360.setScrollableResult(true);
        

        queRegB020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB020.sql");
        queRegB020.setReuseStatements(true);

        queRegB025 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB025.sql");
        queRegB025.setReuseStatements(true);

        queRegB040 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB040.sql");
        queRegB040.setReuseStatements(true);

        queRegB045 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB045.sql");
        queRegB045.setReuseStatements(true);

        queRegB050 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB050.sql");
        queRegB050.setReuseStatements(true);

        queRegB055 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB055.sql");
        queRegB055.setReuseStatements(true);
        
        queRegB410 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB410.sql");
        queRegB410.setReuseStatements(true);
        
        queRegB420 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB420.sql");
        queRegB420.setReuseStatements(true);
        
        queRegB430 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB430.sql");
        queRegB430.setReuseStatements(true);
        
        queRegB440 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB440.sql");
        queRegB440.setReuseStatements(true);
        
        queRegB450 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB450.sql");
        queRegB450.setReuseStatements(true);
	
        queRegB470 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB470.sql");
        queRegB470.setReuseStatements(true);
        
        queRegB480 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB480.sql");
        queRegB480.setReuseStatements(true);
        
        queRegB490 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegB490.sql");
        queRegB490.setReuseStatements(true);
        

        queRegC020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC020.sql");
        queRegC020.setReuseStatements(true);

        queRegC030 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC030.sql");
        queRegC030.setReuseStatements(true);

        queRegC035 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC035.sql");
        queRegC035.setReuseStatements(true);

        queRegC040 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC040.sql");
        queRegC040.setReuseStatements(true);

        queRegC300 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC300.sql");
        queRegC300.setReuseStatements(true);
        queRegC300.setScrollableResult(true);

        queRegC310 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC310.sql");
        queRegC310.setReuseStatements(true);

        queRegC550 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC550.sql");
        queRegC550.setReuseStatements(true);

        queRegC555 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC555.sql");
        queRegC555.setReuseStatements(true);
        queRegC555.setScrollableResult(true);

        queRegC600 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC600.sql");
        queRegC600.setReuseStatements(true);

        queRegC605 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegC605.sql");
        queRegC605.setReuseStatements(true);
        queRegC605.setScrollableResult(true);

        queRegD400 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegD400.sql");
        queRegD400.setReuseStatements(true);

		queTotItens = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTotItens.sql");
        queTotItens.setReuseStatements(true);

        queTotItensServico = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTotItensServico.sql");
        queTotItensServico.setReuseStatements(true);

        queTotDescItens = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTotDescItens.sql");
        queTotDescItens.setReuseStatements(true);

        queRegE020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE020.sql");
        queRegE020.setReuseStatements(true);

        queRegE025 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE025.sql");
        queRegE025.setReuseStatements(true);

        queRegE050 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE050.sql");
        queRegE050.setReuseStatements(true);

        queRegE060 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE060.sql");
        queRegE060.setReuseStatements(true);

        queRegE080 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE080.sql");
        queRegE080.setReuseStatements(true);

        queRegE085 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE085.sql");
        queRegE085.setReuseStatements(true);

        queRegE310 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE310.sql");
        queRegE310.setReuseStatements(true);
        queRegE310.setScrollableResult(true);
        
        queRegE320 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE320.sql");
        queRegE320.setReuseStatements(true);
        
        queRegE340 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE340.sql");
        queRegE340.setReuseStatements(true);
        
        queRegE365 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE365.sql");
        queRegE365.setReuseStatements(true);
        

        queRegE510 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE510.sql");
        queRegE510.setReuseStatements(true);

        queRegE520 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE520.sql");
        queRegE520.setReuseStatements(true);

        queTGFDIN = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTGFDIN.sql");
        queTGFDIN.setReuseStatements(true);

        // Its loaded text is discarded by the constructor and replaced with the E085 text.
        queRegE065 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE065.sql");
        queRegE065.setReuseStatements(true);

        queRegD020 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegD020.sql");
        queRegD020.setReuseStatements(true);

        queRegE120 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE120.sql");
        queRegE120.setReuseStatements(true);
        
        queRegE360_01 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE360_01.sql");
        queRegE360_01.setReuseStatements(true);

        queRegE360_05 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE360_05.sql");
        queRegE360_05.setReuseStatements(true);

        queRegE100 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE100.sql");
        queRegE100.setReuseStatements(true);

        queRegE105 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE105.sql");
        queRegE105.setReuseStatements(true);

        queRegE350 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegE350.sql");
        queRegE350.setReuseStatements(true);
        

        queRegH025 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegH025.sql");
        queRegH025.setReuseStatements(true);
        
        queRegH230 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegH230.sql");
        queRegH230.setReuseStatements(true);

        queRegH235 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queRegH235.sql");
        queRegH235.setReuseStatements(true);

        queValorMercadoria = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queValorMercadoria.sql");
        queValorMercadoria.setReuseStatements(true);
        
        queDadosParceiro = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queDadosParceiro.sql");
        queDadosParceiro.setReuseStatements(true);
        
        queTgfIte_Exc = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTgfIte_Exc.sql");
        queTgfIte_Exc.setReuseStatements(true);
        
        queTgfTop = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTgfTop.sql");
        queTgfTop.setReuseStatements(true);
        
        queTemKit = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTemKit.sql");
        queTemKit.setReuseStatements(true);
        
        queLivro54 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queLivro54.sql");
        queLivro54.setReuseStatements(true);
        
        queCabTop = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queCabTop.sql");
        queCabTop.setReuseStatements(true);
        
        queFinTop = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queFinTop.sql");
        queFinTop.setReuseStatements(true);
    }
	
    /**
     * Fills the ISS due-day default, then rejects a missing company, a company the certification
     * rules deny the user, a bad period, and H020 or H025 without an inventory date. Each
     * rejection is a plain Exception whose message is shown to the user.
     */
    private void validar(SuperSintegraBean params) throws Exception {
    	
		// Zero or negative becomes 5. For example, 0 becomes 5, while 12 stays 12.
		if (params.getDiaPagtoISS() <= 0)
		    params.setDiaPagtoISS(DIA_PAGTO_ISS_DEFAULT);
		
        // A zero or negative company ends validation here, so the checks inside the else only ever
        // see a positive company code.
        if (params.getCodEmpresa().intValue() <= 0)
            throw new Exception("A empresa deve ser informada.");
	   
        else {
	    // The certification check is skipped only for user id exactly zero. A null user id still
	    // goes through regraCertifPermiteEmpresa.
	    if ((params.getUserId() == null || params.getUserId().compareTo(BigDecimal.ZERO) != 0) && (params.getCodEmpresa().intValue() != 0) && (!dmTSI.regraCertifPermiteEmpresa(params.getCodEmpresa())))
		throw new Exception("De acordo com as regras definidas pela Central de Certificação, usuário não tem permissão para " +
				"visualizar/gerar dados da Empresa: " + params.getCodEmpresa() + ".");
	    
	    String empresas = dmTSI.existeRegraCertifPorEmpresa(params.getUserId());
	    
	    if ((params.getCodEmpresa().intValue() == 0) && (!empresas.isEmpty()))
		throw new Exception("De acordo com as regras definidas pela Central de Certificação, " +
				"usuário possui permissão para visualizar ou gerar dados apenas da(s) Empresa(s): " + empresas + ".");
        }

        // Both dates go through Calendar only so that their years can be compared. The last test
        // compares the two instants in milliseconds.
        Calendar dtInicialCalendar = Calendar.getInstance();
	    Calendar dtFinalCalendar   = Calendar.getInstance();
	
	    dtInicialCalendar.setTime(params.getDtInicial());
	    dtFinalCalendar.setTime(params.getDtFinal());
	    
	    // The period may not cross into 2003, may not start in 2003 and end before 2004, and may not end before it starts
	    if ((dtInicialCalendar == null) || (dtFinalCalendar == null) || 
		((dtInicialCalendar.get(Calendar.YEAR) < 2003) && (dtFinalCalendar.get(Calendar.YEAR) >= 2003)) || 
		(((dtInicialCalendar.get(Calendar.YEAR) == 2003) && (dtFinalCalendar.get(Calendar.YEAR) < 2004))) || 
		(dtFinalCalendar.getTime().getTime() < dtInicialCalendar.getTime().getTime()))
		throw new Exception("Período inválido");
	    

			// Both records need the inventory date: abreRegH025 binds it, getCustoProduto uses it
			// for most cost indexes, and geraRegistroH020 prints it.
			if ((params.getListaRegistros().contains("H020") || params.getListaRegistros().contains("H025")) && params.getDtInventario() == null)
	    throw new Exception("Data do inventário deve ser preenchida para os registros H020 e H025.");
	}	

    /**
     * Prepares the live queries and data, then writes the file. The order matters. The TEMSUVI
     * branch is set on the four item queries, items may be rewritten in the database, configurar
     * resets the per-run SQL and convention, and only then are the blocks generated.
     */
    private void gerarArquivo(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
    	
	atualizarSuvinil(queRegC300);
	atualizarSuvinil(queRegC555);
	atualizarSuvinil(queRegC605);
	atualizarSuvinil(queRegE025);
	
	if (dmSuvinil.Tem())
		atualizarMPSuvinil(codEmpresa, params.getDtInicial(), params.getDtFinal());
	
	configurar(params);
	
	gerarSuperSintegra(params, codEmpresa);
	
    }

	/**
	 * Opens the output file before any query, so an unwritable path fails early. All blocks are
	 * generated into the two in-memory lists, then block 0 lines are written before the rest, each
	 * followed by CRLF. The finally block closes the header row, releases every query and closes
	 * the writer whether or not generation succeeded.
	 */
	private void gerarSuperSintegra(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		FileWriter fStream = new FileWriter(params.getFile());
		BufferedWriter out = new BufferedWriter(fStream);
		try {
			// Per-run list of 9900 entries and per-run 0400 map. The TreeMap keys on nature code,
			// so each nature appears once and the 0400 lines come out in ascending code order.
			List<QueMReg9900Bean> queMReg9900 = new ArrayList<>();
			Map<Long, QueMReg0400Bean> queMReg0400 = new TreeMap<>();
			// The header row must be open before any block runs, because the blocks read UF,
			// CODMUNFIS, NFE and the net-value flags from it. It stays open until the finally
			// block below.
			rsReg0000 = abreReg0000(codEmpresa);
			// Creates fresh line lists and collections, so nothing from a previous run on this
			// instance is written again.
			abreClientDataSets();		
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco A...");
			geraBlocoA(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco B...");
			geraBlocoB(params, queMReg9900, codEmpresa);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco C...");
			geraBlocoC(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco D...");
			geraBlocoD(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco E...");
			geraBlocoE(params, queMReg9900, codEmpresa);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco H...");
			geraBlocoH(params, queMReg9900, codEmpresa);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Bloco 0...");
			// Block 0 comes after blocks A to H because 0150, 0200, 0400 and 0450 list what those
			// blocks stored through guardaParceiro, guardarProduto, gravaRegistro0400 and
			// getCodigoDaObservacao.
			geraBloco0(params, queMReg9900, codEmpresa, queMReg0400);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");
			// Sorted by QueMReg9900Bean's natural order before blocks 8 and 9 run. The 8001 and
			// 8990 entries that geraBloco8 appends afterwards stay at the end of the list, and so
			// are the last 9900 lines.
			Collections.sort(queMReg9900);

			// Bloco 8 apenas para DF e PE.
			if("DF".equalsIgnoreCase(rsReg0000.getString("UF")) || "PE".equalsIgnoreCase(rsReg0000.getString("UF"))){
				geraBloco8(queMReg9900);
			}
			
			// Must run last, since its 9999 line adds qtdRegBloco8 and every other block total.
			geraBloco9(queMReg9900);
			// Block 0 lines go first in the file even though block 0 was generated last. The
			// cancel check runs before each line.
			for (String registro : cliBloco0) {
				BackgroundProcess.getInstance().isCanceledProcess();
				out.write(registro);
				out.write("\r\n");
			}
			for (String registro : cliSuperSintegra) {
				BackgroundProcess.getInstance().isCanceledProcess();
				out.write(registro);
				out.write("\r\n");
			}
			out.flush();
		} finally {
			PersistenceHelper.closeResultSet(rsReg0000);
			PersistenceHelper.releaseResources(queReg0000);
			releaseResources();
			if (out != null) {
				// Failures in close are swallowed so they never replace an exception raised
				// while generating.
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * The 9990 count covers the block's own lines: one 9001, one 9900 per entry with a nonzero
	 * count, plus 9990 and 9999. For example, 40 nonzero entries give 1 + 40 + 1 + 1 = 43. The
	 * 9999 line then adds all nine block totals.
	 */
	private void geraBloco9(List<QueMReg9900Bean> queMReg9900) throws Exception {
		qtdReg9001 = 0;
		qtdReg9900 = 0;
		qtdReg9990 = 0;
		qtdReg9999 = 0;
		geraRegistro9001();
		qtdReg9001 = 1;
		qtdReg9900 = geraRegistro9900(queMReg9900);
		qtdReg9990 = 1;
		qtdReg9999 = 1;
		qtdRegBloco9 = qtdReg9001 + qtdReg9900 + qtdReg9990 + qtdReg9999;
		geraTotalizador("9990", qtdRegBloco9);
		int qtdTotReg = qtdRegBloco0 + qtdRegBlocoA + qtdRegBlocoB + qtdRegBlocoC + qtdRegBlocoD + qtdRegBlocoE + qtdRegBlocoH + qtdRegBloco8 + qtdRegBloco9;
		geraTotalizador("9999", qtdTotReg);
	}

	/**
	 * Entries with a zero count are skipped. A record that was selected but produced no lines
	 * therefore has no 9900 line, and the returned count includes only the lines actually written.
	 */
	private int geraRegistro9900(List<QueMReg9900Bean> queMReg9900) throws Exception {
		int result = 0;
		for (QueMReg9900Bean mReg9900 : queMReg9900) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (mReg9900.getQtdRegBlc() != 0) {
				result++;
				insereLinhaTxt(mReg9900, mReg9900.getReg());
			}
		}
		return result;
	}

	/**
	 * Writes '0' when block 0, C or D has lines, else '1'; blocks A, B, E and H are not
	 * considered. Since geraBloco0 always runs first and counts at least 0000, 0001, 0005, 0100,
	 * 0125 and 0990, its total is at least 6 and the first branch is taken.
	 */
	private void geraRegistro9001() {
		if ((qtdRegBloco0 + qtdRegBlocoC + qtdRegBlocoD ) > 0){
			insereLinhaSupSin("|9001|0|");
		} else {
			insereLinhaSupSin("|9001|1|");
		}
	}

	
	/**
	 * A fixed two-line block that carries the company UF. Its two 9900 entries are appended after
	 * the sort in gerarSuperSintegra.
	 */
	private void geraBloco8(List<QueMReg9900Bean> queMReg9900) throws Exception {
		insereLinhaSupSin("|8001|1|"+rsReg0000.getString("UF")+"|");
		insereLinhaSupSin("|8990|2|");
		gravaRegistro9900(queMReg9900, "8001", 1);
		gravaRegistro9900(queMReg9900, "8990", 1);
		qtdRegBloco8 = 2;
	}
	
	/**
	 * Runs after every other block, so the partner set, product map, nature map and observation
	 * list are complete. 0000, 0001, 0005, 0100 and 0125 are always written with count one. 0150
	 * with 0175, 0200, 0400 and 0450 are written only when selected, and each collection is
	 * cleared once written.
	 */
	private void geraBloco0(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa,
			Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
		qtdReg0150 = 0;
		qtdReg0175 = 0;
		qtdReg0200 = 0;
		qtdReg0400 = 0;
		qtdReg0450 = 0;
		qtdReg0990 = 0;

		geraRegistro0000(params);
		qtdReg0000 = 1;
		gravaRegistro9900(queMReg9900, "0000", qtdReg0000);
		insereLinhaBloco0("|0001|1|");
		qtdReg0001 = 1;
		gravaRegistro9900(queMReg9900, "0001", qtdReg0001);
		geraRegistro0005(codEmpresa);
		qtdReg0005 = 1;
		gravaRegistro9900(queMReg9900, "0005", qtdReg0005);
		geraRegistro0100(codEmpresa);
		qtdReg0100 = 1;
		gravaRegistro9900(queMReg9900, "0100", qtdReg0100);
		geraRegistro0125();
		qtdReg0125 = 1;
		gravaRegistro9900(queMReg9900, "0125", qtdReg0125);
		if (params.getListaRegistros().contains("0150") ) {
			qtdReg0150 = gravaRegistro0150();
			gravaRegistro9900(queMReg9900, "0150", qtdReg0150);
			// The 0175 count is the one gravaRegistro0150 accumulated in qtdReg0175, one per
			// partner that produced a 0150 line.
			gravaRegistro9900(queMReg9900, "0175", qtdReg0175);
		}
		if (params.getListaRegistros().contains("0200")) {
			// The beans are first built from cliProd0200, then sorted and written by
			// geraRegistro0200.
			List<QueMReg0200Bean> queMReg0200 = new ArrayList<>();
			gravaRegistro0200(queMReg0200);
			qtdReg0200 = geraRegistro0200(queMReg0200);
			gravaRegistro9900(queMReg9900, "0200", qtdReg0200);
			queMReg0200.clear();
		}
		if (params.getListaRegistros().contains("0400")) {
			qtdReg0400 = geraRegistro0400(queMReg0400);
			gravaRegistro9900(queMReg9900, "0400", qtdReg0400);
			queMReg0400.clear();
		}
		if (params.getListaRegistros().contains("0450")) {
			qtdReg0450 = geraRegistro0450();
			gravaRegistro9900(queMReg9900, "0450", qtdReg0450);
			// Clearing both the list and the cache means a later call of getCodigoDaObservacao
			// would load and list an observation again.
			queMReg0450.clear();
			cliInf0450.clear();
		}
		qtdReg0990 = 1;
		// With nothing optional selected, the six fixed counts add up to 6, which is the value
		// printed on the 0990 line.
		qtdRegBloco0 = qtdReg0000 + qtdReg0001 + qtdReg0005 + qtdReg0100 + qtdReg0125 + qtdReg0150 + qtdReg0175
				+ qtdReg0200 + qtdReg0400 + qtdReg0450 + qtdReg0990;
		geraTotalizador("0990", qtdRegBloco0);
		gravaRegistro9900(queMReg9900, "0990", qtdReg0990);
	}

	/**
	 * Sorting uses QueMReg0450Bean's natural order, so the output order does not depend on which
	 * block cited an observation first.
	 */
	private int geraRegistro0450() throws Exception {
		int result = 0;
		Collections.sort(queMReg0450);
		for (QueMReg0450Bean mReg0450 : queMReg0450) {
			BackgroundProcess.getInstance().isCanceledProcess();
			result++;
			insereLinhaTxt(mReg0450, mReg0450.getReg());
		}
		return result;
	}

	/**
	 * The TreeMap is already in ascending nature order, so no sort is needed here.
	 */
	private int geraRegistro0400(Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
		int result = 0;
		for (Map.Entry<Long, QueMReg0400Bean> obj : queMReg0400.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			result++;
			insereLinhaTxt(obj.getValue(), obj.getValue().getReg());
		}
		return result;
	}

	/**
	 * Sorted by QueMReg0200Bean's natural order. The count returned is the number of products
	 * written.
	 */
	private int geraRegistro0200(List<QueMReg0200Bean> queMReg0200) throws Exception {
		int result = 0;
		Collections.sort(queMReg0200);

		for (QueMReg0200Bean mReg0200 : queMReg0200) {
			BackgroundProcess.getInstance().isCanceledProcess();
			result++;
			insereLinhaTxt(mReg0200, mReg0200.getReg());
		}
		return result;
	}

	/**
	 * Loads each stored product again to fill description, genre, and service list code. A zero
	 * CODLST gives an empty field instead of a zero-formatted one. The map key, which is the item
	 * code, becomes COD_ITEM, so a product stored under its reference keeps that reference here.
	 */
	private void gravaRegistro0200(List<QueMReg0200Bean> queMReg0200) throws Exception {

		for (Map.Entry<String, Long> obj : cliProd0200.entrySet()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			ProdutoVO produtoVO = getProdutoVO(obj.getValue());
			QueMReg0200Bean mReg0200 = new QueMReg0200Bean();
			mReg0200.setReg("0200");
			mReg0200.setCod_Item(obj.getKey());
			mReg0200.setDescr_Item(produtoVO.getDESCRPROD());
			mReg0200.setCod_Gen(StringUtils.stringZero(produtoVO.asBigDecimalOrZero("CODGENERO"), 2));
			if (produtoVO.asInt("CODLST") == 0) {
				mReg0200.setCod_Lst("");
			} else {
				mReg0200.setCod_Lst(StringUtils.stringZero(produtoVO.asBigDecimalOrZero("CODLST"), 4));
			}
			queMReg0200.add(mReg0200);
		}

	}

	/**
	 * Queries each collected partner in ascending code order; a code without a row is skipped
	 * without error. Each 0150 line is followed at once by its 0175 address line. Person type F
	 * fills an 11-character CPF and leaves the CNPJ empty; any other type does the reverse with 14
	 * characters.
	 */
	private int gravaRegistro0150() throws Exception {
		int result = 0;
		for (Integer codParc : cliParc0150) {
			BackgroundProcess.getInstance().isCanceledProcess();
			queDadosParceiro.setNamedParameter("CODPARC", codParc);
			ResultSet rsDadosParceiro = new ResultSetDecorator(queDadosParceiro.executeQuery());
			try {
				// `continue` inside the try still runs the finally block, so the result set is
				// closed for skipped partners too.
				if (!rsDadosParceiro.next()) {
					continue;
				}
				QueMReg0150Bean mReg0150 = new QueMReg0150Bean();
				mReg0150.setReg("0150");
				mReg0150.setChave(rsDadosParceiro.getBigDecimal("CODIGO"));
				mReg0150.setCod_Part(StringUtils.stringZero(rsDadosParceiro.getInt("CODIGO"), 9));
				mReg0150.setNome(StringUtils.trim(rsDadosParceiro.getString("RAZAOSOCIAL")));
				mReg0150.setCod_Pais(StringUtils.stringZero(rsDadosParceiro.getString("CODPAISFIS"), 5));
				if ("F".equals(rsDadosParceiro.getString("TIPPESSOA"))) {
					mReg0150.setCpf(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CGC_CPF")), 11, '0'));
					mReg0150.setCnpj("");							
				} else {
					mReg0150.setCpf("");					
					mReg0150.setCnpj(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CGC_CPF")), 14, '0'));
				}
				mReg0150.setCei(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CEI")), 12, '0'));
				mReg0150.setNit("00000000000");
				// Country 1058 keeps the partner's own UF. Any other nonempty country code gives
				// "EX", and an empty code leaves UF unset.
				if (rsDadosParceiro.getInt("CODPAISFIS") == 1058) {
					mReg0150.setUf(StringUtils.trim(rsDadosParceiro.getString("UF")));
				} else if (StringUtils.isNotEmpty(rsDadosParceiro.getInt("CODPAISFIS"))) {
					mReg0150.setUf("EX");
				}
				mReg0150.setIe(StringUtils.trim(rsDadosParceiro.getString("IDENTINSCESTAD")));
				mReg0150.setIe_St(StringUtils.trim(rsDadosParceiro.getString("INSCESTADNAUF")));
				mReg0150.setCod_Mun(StringUtils.padl(rsDadosParceiro.getString("CODMUNFIS"), 7, '0'));
				mReg0150.setIm(StringUtils.trim(rsDadosParceiro.getString("INSCMUN")));
				mReg0150.setSuFrama(StringUtils.padr(rsDadosParceiro.getString("CEI"), 9));
				result++;
				insereLinhaTxt(mReg0150, mReg0150.getReg());
				QueMReg0175Bean mReg0175 = new QueMReg0175Bean();
				mReg0175.setReg("0175");
				mReg0175.setChave(rsDadosParceiro.getBigDecimal("CODIGO"));
				mReg0175.setCep(StringUtils.padl(StringUtils.trim(rsDadosParceiro.getString("CEP")), 8, '0'));
				mReg0175.setEnd(StringUtils
						.trim(rsDadosParceiro.getString("TIPO").trim() + ' ' + rsDadosParceiro.getString("NOMEEND").trim()));
				mReg0175.setNum(StringUtils.trim(rsDadosParceiro.getString("NUMEND")));
				// The complement is cut to its first 30 characters; a 35-character complement
				// loses its last 5.
				String complemento = rsDadosParceiro.getString("COMPLEMENTO").trim();
				complemento = complemento.length() > 30 ? complemento.substring(0, 30) : complemento;
				mReg0175.setCompl(complemento);
				mReg0175.setBairro(StringUtils.trim(rsDadosParceiro.getString("NOMEBAI")));
				mReg0175.setCep_Cp("00000000");
				mReg0175.setCp(0l);
				mReg0175.setFone(StringUtils.trim(rsDadosParceiro.getString("TELEFONE")));
				mReg0175.setFax(StringUtils.trim(rsDadosParceiro.getString("FAX")));
				insereLinhaTxt(mReg0175, mReg0175.getReg());
				qtdReg0175++;
			} finally {
				PersistenceHelper.closeResultSet(rsDadosParceiro);
			}
		}
		return result;
	}

	/**
	 * A fixed line with no data from the database; it is added to block 0 as is.
	 */
	private void geraRegistro0125() {
		String strLinha = "|0125|FORNECEDOR DE SOFTWARE EXEMPLO LTDA|00000000000000|00000000000|00000000000|00000000000|SUPORTE@FORNECEDOR.EXAMPLE|";
		insereLinhaBloco0(strLinha);

	}

	/**
	 * Opens and releases its own query on each call. If the query returns no row, no 0100 line is
	 * written and the method returns early; the finally block still closes and releases.
	 */
	private void geraRegistro0100(BigDecimal codEmpresa) throws Exception {
		NativeSql queReg0100 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queReg0100.sql");
		ResultSet rsReg0100 = null;
		try {
			queReg0100.setNamedParameter("CODEMP", codEmpresa);
			rsReg0100 = new ResultSetDecorator(queReg0100.executeQuery());
			if (!rsReg0100.next()) {
				return;
			}
			String strCGC = null;
			// For person type F the company document field is filled with zeros instead of the
			// CPF.
			if ("F".equals(rsReg0100.getString("TIPPESSOA"))) {
				strCGC = "00000000000000";
			} else {
				strCGC = rsReg0100.getString("CGC_CPF");
			}
			String strLinha = new StringBuilder().append("|0100|")
					.append(StringUtils.trim(rsReg0100.getString("NOMECONTADOR"))).append("|")
					.append(StringUtils.padl(StringUtils.trim(strCGC), 14, '0')).append("|")
					.append(StringUtils.padl(StringUtils.trim(rsReg0100.getString("CPFCONTADOR")), 11, '0')).append("|")
					.append(StringUtils.padr(StringUtils.trim(rsReg0100.getString("CRCCONTADOR")), 11)).append("|")
					.append(StringUtils.trim(rsReg0100.getString("UFCRCCONTADOR"))).append("|")
					.append(StringUtils.padl(StringUtils.trim(rsReg0100.getString("CEP")), 8, '0')).append("|")
					.append(StringUtils.trim(rsReg0100.getString("TIPO") + ' ' + rsReg0100.getString("NOMEEND")))
					.append("|").append(StringUtils.trim(rsReg0100.getString("NUMEND"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("COMPLEMENTO"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("NOMEBAI"))).append("|00000000").append("|0").append("|")
					.append(StringUtils.trim(rsReg0100.getString("TELCONTADOR"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("FAX"))).append("|")
					.append(StringUtils.trim(rsReg0100.getString("EMAILCONTADOR"))).append("|").toString();

			insereLinhaBloco0(strLinha);
		} finally {
			PersistenceHelper.closeResultSet(rsReg0100);
			PersistenceHelper.releaseResources(queReg0100);
		}
	}

	/**
	 * Reads the company entity once and writes the 0005 line. Dotted names such as Endereco.TIPO
	 * and Bairro.NOMEBAI read fields of related entities through the VO.
	 */
	private void geraRegistro0005(BigDecimal codEmpresa) throws Exception {
		DynamicVO queReg0005VO = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa);
		String strLinha = new StringBuilder().append("|0005|")
				.append(StringUtils.trim(queReg0005VO.asString("NOMEFANTASIA"))).append("|")
				.append(StringUtils.padl(queReg0005VO.asString("CEP"), 8, '0')).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("Endereco.TIPO") + ' '
						+ queReg0005VO.asString("Endereco.NOMEEND")))
				.append("|").append(StringUtils.trim(queReg0005VO.asString("NUMEND"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("COMPLEMENTO"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("Bairro.NOMEBAI"))).append("|00000000").append("|0")
				.append("|").append(StringUtils.trim(queReg0005VO.asString("TELEFONE"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("FAX"))).append("|")
				.append(StringUtils.trim(queReg0005VO.asString("EMAIL"))).append("|").toString();

		insereLinhaBloco0(strLinha);
	}

	/**
	 * The choice between CNPJ and CPF depends on length. A CGC longer than 11 characters (a null
	 * one counts as empty) goes to the CNPJ field padded to 14; otherwise it goes to the CPF field
	 * padded to 11. Exactly one of the two is filled.
	 */
	private void geraRegistro0000(SuperSintegraBean params) throws Exception {
		String cnpj;
		String cpf;
		String cpfCnpj = rsReg0000.getString("CGC");
		if (StringUtils.getNullAsEmpty(cpfCnpj).length() > 11) {
			cnpj = StringUtils.padl(StringUtils.trim(rsReg0000.getString("CGC")), 14, '0');
			cpf = "";
		} else {
			cpf = StringUtils.padl(StringUtils.trim(rsReg0000.getString("CGC")), 11, '0');
			cnpj = "";
		}
		// The period dates are printed as ddMMyyyy, and the purpose code is formatted to two
		// characters.
		String strLinha = "|0000|LFPD|001|000|" + StringUtils.stringZero(params.getFinalidadeArquivo(), 2) + "|"
				+ StringUtils.formatTimestamp(params.getDtInicial(), "ddMMyyyy") + "|"
				+ StringUtils.formatTimestamp(params.getDtFinal(), "ddMMyyyy") + "|" + params.getEntradaDados() + "|" + "0"
				+ "|" + StringUtils.trim(rsReg0000.getString("RAZAOSOCIAL")) + "|" + cnpj + "|" + cpf + "|"
				+ StringUtils.stringZero(0, 11) + "|" + rsReg0000.getString("UF") + "|"
				+ StringUtils.trim(rsReg0000.getString("INSCESTAD")) + "|"
				+ StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7) + "|"
				+ StringUtils.trim(rsReg0000.getString("INSCMUN")) + "|"
				+ StringUtils.padr(rsReg0000.getString("CODSUFRAMA"), 9) + "|";

		insereLinhaBloco0(strLinha);
	}

	/**
	 * Peeks at the C020, C550 and C600 sources to choose C001's flag before writing anything. The
	 * child records of C020 (C030 to C310) are counted while gravaRegistroC020 runs, which is why
	 * their 9900 entries are added only after it returns. The finally block closes whichever
	 * result sets were opened.
	 */
	private void geraBlocoC(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
		if (!params.getListaRegistros().contains("Bloco C"))
			return;

		ResultSet rsRegC020 = null;
		ResultSet rsRegC550 = null;
		ResultSet rsRegC600 = null;
		boolean booRegC020IsEmpty;
		boolean booRegC550IsEmpty;
		boolean booRegC600IsEmpty;

		try {
			qtdRegC005 = 0;
			qtdRegC020 = 0;
			qtdRegC030 = 0;
			qtdRegC035 = 0;
			qtdRegC040 = 0;
			qtdRegC300 = 0;
			qtdRegC310 = 0;
			qtdRegC550 = 0;
			qtdRegC555 = 0;
			qtdRegC600 = 0;
			qtdRegC605 = 0;
			qtdRegC990 = 0;

			// Verifica se os regs. C020, C550 e C600 existem
			booRegC020IsEmpty = true;
			// next() both tests for data and leaves the cursor on the first row, which the
			// do/while writers expect.
			if (params.getListaRegistros().contains("C020")) {
				rsRegC020 = abreRegC020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegC020IsEmpty = !rsRegC020.next();
			}
			booRegC550IsEmpty = true;
			if (params.getListaRegistros().contains("C550")) {
				rsRegC550 = abreRegC550(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegC550IsEmpty = !rsRegC550.next();
			}
			booRegC600IsEmpty = true;
			if (params.getListaRegistros().contains("C600")) {
				rsRegC600 = abreRegC600(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegC600IsEmpty = !rsRegC600.next();
			}

			// Grava C001: Abertura Do Bloco C
			if (booRegC020IsEmpty && booRegC550IsEmpty && booRegC600IsEmpty) {
				insereLinhaSupSin("|C001|1|");
			} else {
				insereLinhaSupSin("|C001|0|");
			}
			qtdRegC001 = 1;
			gravaRegistro9900(queMReg9900, "C001", qtdRegC001);

			// Grava C005 (somente para UF DF)
			if (!booRegC020IsEmpty && "DF".equalsIgnoreCase(rsReg0000.getString("UF")) && params.getListaRegistros().contains("C005")) {
				qtdRegC005 = geraRegistroC005(params);
				gravaRegistro9900(queMReg9900, "C005", qtdRegC005);
			}

			// Grava C020 e seus registros filhos
			if (params.getListaRegistros().contains("C020")) {
				if (!booRegC020IsEmpty)
					qtdRegC020 = gravaRegistroC020(params, codEmpresa, rsRegC020, queMReg0400);
				// The result set is closed only here, inside the selected branch, because for an
				// unselected record it was never opened and is null.
				rsRegC020.close();
				gravaRegistro9900(queMReg9900, "C020", qtdRegC020);
				gravaRegistro9900(queMReg9900, "C030", qtdRegC030);
				gravaRegistro9900(queMReg9900, "C035", qtdRegC035);
				gravaRegistro9900(queMReg9900, "C040", qtdRegC040);
				gravaRegistro9900(queMReg9900, "C300", qtdRegC300);
				gravaRegistro9900(queMReg9900, "C310", qtdRegC310);
			}

			// Grava C550 e C555
			if (params.getListaRegistros().contains("C550")) {
				if (!booRegC550IsEmpty)
					gravaRegistroC550(params, rsRegC550);
				rsRegC550.close();
				gravaRegistro9900(queMReg9900, "C550", qtdRegC550);
				gravaRegistro9900(queMReg9900, "C555", qtdRegC555);
			}

			// Grava C600 e C605
			if (params.getListaRegistros().contains("C600")) {
				if (!booRegC600IsEmpty)
					gravaRegistroC600(params, codEmpresa, rsRegC600);
				rsRegC600.close();
				gravaRegistro9900(queMReg9900, "C600", qtdRegC600);
				gravaRegistro9900(queMReg9900, "C605", qtdRegC605);
			}

			// Grava C990: Encerramento Do Bloco C
			qtdRegC990 = 1;
			// For example, C001 1, C020 3, C300 7 and C990 1 give 12 on the C990 line.
			qtdRegBlocoC = qtdRegC001 + qtdRegC005 + qtdRegC020 + qtdRegC030 + qtdRegC035 + qtdRegC040 + qtdRegC300 + qtdRegC310 + qtdRegC550 + qtdRegC555 + qtdRegC600 + qtdRegC605 + qtdRegC990;
			geraTotalizador("C990", qtdRegBlocoC);
			gravaRegistro9900(queMReg9900, "C990", qtdRegC990);
		} finally {
			PersistenceHelper.closeResultSet(rsRegC020);
			PersistenceHelper.closeResultSet(rsRegC550);
			PersistenceHelper.closeResultSet(rsRegC600);
		}
	}

	/**
	 * Peeks at each selected source to choose E001's flag. E080, E100 and E500 are not peeked and
	 * do not affect it, while selecting E360 forces '0' on its own. Counters are zeroed after
	 * peeking, and each child count reaches 9900 only after its parent writer has run.
	 */
	private void geraBlocoE(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa) throws Exception {
		final Set<String> flisMarcados = params.getListaRegistros();
		if (!flisMarcados.contains("Bloco E"))
			return;

		ResultSet rsRegE020 = null;
		ResultSet rsRegE050 = null;
		ResultSet rsRegE060 = null;
		ResultSet rsRegE100 = null;
		ResultSet rsRegE120 = null;
		ResultSet rsRegE310 = null;
		ResultSet rsRegE320 = null;
		ResultSet rsRegE340 = null;
		ResultSet rsRegE350 = null;
		ResultSet rsRegE365 = null;
		boolean booRegE020IsEmpty;
		boolean booRegE050IsEmpty;
		boolean booRegE060IsEmpty;
		boolean booRegE120IsEmpty;
		boolean booRegE310IsEmpty;
		boolean booRegE320IsEmpty;
		boolean booRegE340IsEmpty;
		boolean booRegE350IsEmpty;
		boolean booRegE365IsEmpty;

		try {
			// Verifica se os registros existem
			booRegE020IsEmpty = true;
			if (flisMarcados.contains("E020")) {
				rsRegE020 = abreRegE020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE020IsEmpty = !rsRegE020.next();
			}
			booRegE050IsEmpty = true;
			if (flisMarcados.contains("E050")) {
				rsRegE050 = abreRegE050(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE050IsEmpty = !rsRegE050.next();
			}
			booRegE060IsEmpty = true;
			if (flisMarcados.contains("E060")) {
				rsRegE060 = abreRegE060(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE060IsEmpty = !rsRegE060.next();
			}
			booRegE120IsEmpty = true;
			if (flisMarcados.contains("E120")) {
				rsRegE120 = abreRegE120(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegE120IsEmpty = !rsRegE120.next();
			}
			// Verifica se os registros existem
			booRegE310IsEmpty = true;
			booRegE320IsEmpty = true;
			booRegE340IsEmpty = true;
			booRegE350IsEmpty = true;
			booRegE365IsEmpty = true;
			// E310 to E365 are opened only when E300 is selected as well, so selecting E320 alone
			// writes nothing.
			if (flisMarcados.contains("E300")) {
				if (flisMarcados.contains("E310")) {
					rsRegE310 = abreRegE310(codEmpresa, params.getDtInicial(), params.getDtFinal());
					booRegE310IsEmpty = !rsRegE310.next();
				}
				if (flisMarcados.contains("E320")) {
					rsRegE320 = abreRegE320(codEmpresa, params.getDtInicial(), params.getDtFinal(), params.getUf());
					booRegE320IsEmpty = !rsRegE320.next();
				}
				if (flisMarcados.contains("E340")) {
					rsRegE340 = abreRegE340(codEmpresa, params.getDtInicial());
					booRegE340IsEmpty = !rsRegE340.next();
				}
				if (flisMarcados.contains("E350")) {
					rsRegE350 = abreRegE350(codEmpresa, params.getDtInicial());
					booRegE350IsEmpty = !rsRegE350.next();
				}
				if (flisMarcados.contains("E365")) {
					// E365 also receives the company's own UF from the header row, bound as UFEMP.
					rsRegE365 = abreRegE365(codEmpresa, params.getDtInicial(), params.getUf(), rsReg0000.getString("UF"));
					booRegE365IsEmpty = !rsRegE365.next();
				}
			}

			qtdRegE001 = 1;
			qtdRegE020 = 0;
			qtdRegE025 = 0;
			qtdRegE050 = 0;
			qtdRegE055 = 0;
			qtdRegE060 = 0;
			qtdRegE065 = 0;
			qtdRegE080 = 0;
			qtdRegE085 = 0;
			qtdRegE100 = 0;
			qtdRegE105 = 0;
			qtdRegE120 = 0;
			qtdRegE300 = 0;
			qtdRegE310 = 0;
			qtdRegE320 = 0;
			qtdRegE330 = 0;
			qtdRegE340 = 0;
			qtdRegE350 = 0;
			qtdRegE360 = 0;
			qtdRegE365 = 0;
			qtdRegE500 = 0;
			qtdRegE510 = 0;
			qtdRegE520 = 0;
			qtdRegE530 = 0;
			qtdRegE990 = 1;

			// Grava E001: Abertura do Bloco E
			if (booRegE020IsEmpty && booRegE050IsEmpty && booRegE060IsEmpty && booRegE120IsEmpty && booRegE310IsEmpty && booRegE320IsEmpty && booRegE340IsEmpty && booRegE350IsEmpty && booRegE365IsEmpty && !flisMarcados.contains("E360"))
				insereLinhaSupSin("|E001|1|");
			else
				insereLinhaSupSin("|E001|0|");
			gravaRegistro9900(queMReg9900, "E001", qtdRegE001);

			// Grava o Registro E020 e E025
			if (flisMarcados.contains("E020")) {
				if (!booRegE020IsEmpty)
					qtdRegE020 = gravaRegistroE020(params, rsRegE020, flisMarcados);
				gravaRegistro9900(queMReg9900, "E020", qtdRegE020);
				gravaRegistro9900(queMReg9900, "E025", qtdRegE025);
			}

			// Grava o Registro E050 e E055
			if (flisMarcados.contains("E050")) {
				if (!booRegE050IsEmpty)
					qtdRegE050 = gravaRegistroE050(rsRegE050, flisMarcados);
				gravaRegistro9900(queMReg9900, "E050", qtdRegE050);
				gravaRegistro9900(queMReg9900, "E055", qtdRegE055);
			}

			// Grava o Registro E060 e E065
			if (flisMarcados.contains("E060")) {
				if (!booRegE060IsEmpty)
					qtdRegE060 = gravaRegistroE060(rsRegE060, flisMarcados);
				gravaRegistro9900(queMReg9900, "E060", qtdRegE060);
				gravaRegistro9900(queMReg9900, "E065", qtdRegE065);
			}

			// Grava o Registro E080 e E085
			if (flisMarcados.contains("E080")) {
				// E080 opens and closes its own result set and writes E085 per row.
				qtdRegE080 = gravaRegistroE080(codEmpresa, flisMarcados, params.getDtInicial(), params.getDtFinal());
				gravaRegistro9900(queMReg9900, "E080", qtdRegE080);
				gravaRegistro9900(queMReg9900, "E085", qtdRegE085);
			}

			// Grava o Registro E100 e E105
			if (flisMarcados.contains("E100")) {
				// E100 is not peeked. gravaRegistroE100 therefore uses while(next()) rather than
				// the do/while used for the peeked sources.
				rsRegE100 = abreRegE100(codEmpresa, params.getDtInicial(), params.getDtFinal());
				qtdRegE100 = gravaRegistroE100(codEmpresa, params, rsRegE100);
				gravaRegistro9900(queMReg9900, "E100", qtdRegE100);
				gravaRegistro9900(queMReg9900, "E105", qtdRegE105);
				rsRegE100.close();
			}

			// Grava o Registro E120
			if (flisMarcados.contains("E120")) {
				if (!booRegE120IsEmpty)
					qtdRegE120 = gravaRegistroE120(flisMarcados, rsRegE120);
				gravaRegistro9900(queMReg9900, "E120", qtdRegE120);
			}

			// Grava o Registro E300 e seus registros filhos
			if (flisMarcados.contains("E300")) {
				// The E300 line is always written once when E300 is selected, even if all its
				// children are empty.
				geraRegistroE300(params.getDtInicial(), params.getDtFinal());
				qtdRegE300 = 1;

				if (!booRegE310IsEmpty)
					qtdRegE310 = gravaRegistroE310(flisMarcados, rsRegE310);
				if (!booRegE320IsEmpty)
					qtdRegE320 = gravaRegistroE320(rsRegE320, flisMarcados);
				// E330 receives the same result set that gravaRegistroE310 has already read from,
				// and it runs whenever E310 was selected, even when E310 is empty.
				if (rsRegE310 != null)
					qtdRegE330 = gravaRegistroE330(flisMarcados, rsRegE310);
				if (!booRegE340IsEmpty)
					qtdRegE340 = gravaRegistroE340(flisMarcados, rsRegE340);
				if (!booRegE350IsEmpty)
					qtdRegE350 = gravaRegistroE350(flisMarcados, rsRegE350);
				// E365 lines are written only when E360 is selected as well, after the single E360
				// line.
				if (flisMarcados.contains("E360")) {
					qtdRegE360 = gravaRegistroE360(flisMarcados, params.getUf(), codEmpresa, params.getDtInicial(), params.getDtFinal());
					if (!booRegE365IsEmpty)
						qtdRegE365 = gravaRegistroE365(flisMarcados, rsRegE365);
				}
				gravaRegistro9900(queMReg9900, "E300", qtdRegE300);
				gravaRegistro9900(queMReg9900, "E310", qtdRegE310);
				gravaRegistro9900(queMReg9900, "E320", qtdRegE320);
				gravaRegistro9900(queMReg9900, "E330", qtdRegE330);
				gravaRegistro9900(queMReg9900, "E340", qtdRegE340);
				gravaRegistro9900(queMReg9900, "E350", qtdRegE350);
				gravaRegistro9900(queMReg9900, "E360", qtdRegE360);
				gravaRegistro9900(queMReg9900, "E365", qtdRegE365);
			}

			// Grava o Registro E500 e seus registros filhos
			if (flisMarcados.contains("E500")) {
				gravaE500(params);
				gravaRegistro9900(queMReg9900, "E500", qtdRegE500);
				gravaRegistro9900(queMReg9900, "E510", qtdRegE510);
				gravaRegistro9900(queMReg9900, "E520", qtdRegE520);
				gravaRegistro9900(queMReg9900, "E530", qtdRegE530);
			}

			// Gravar o Registro E990 - Encerramento do Bloco E
			qtdRegBlocoE = qtdRegE001 + qtdRegE020 + qtdRegE025 + qtdRegE050 + qtdRegE055 + qtdRegE060 + qtdRegE065 + qtdRegE080 + qtdRegE085 + qtdRegE100 + qtdRegE105 + qtdRegE120 + qtdRegE300 + qtdRegE310 + qtdRegE320 + qtdRegE330 + qtdRegE340 + qtdRegE350 + qtdRegE360 + qtdRegE365 + qtdRegE500 + qtdRegE510 + qtdRegE520 + qtdRegE530 + qtdRegE990;
			geraTotalizador("E990", qtdRegBlocoE);
			gravaRegistro9900(queMReg9900, "E990", qtdRegE990);
		} finally {
			PersistenceHelper.closeResultSet(rsRegE020);
			PersistenceHelper.closeResultSet(rsRegE050);
			PersistenceHelper.closeResultSet(rsRegE060);
			PersistenceHelper.closeResultSet(rsRegE100);
			PersistenceHelper.closeResultSet(rsRegE120);
			PersistenceHelper.closeResultSet(rsRegE310);
			PersistenceHelper.closeResultSet(rsRegE320);
			PersistenceHelper.closeResultSet(rsRegE340);
			PersistenceHelper.closeResultSet(rsRegE350);
			PersistenceHelper.closeResultSet(rsRegE365);
		}
	}

	/**
	 * Monthly frequency 'M' gives one E500 for the whole period. 'D' walks ten-day windows (days
	 * 1-10, 11-20, 21 onward), starting from the window that holds the start day. Any other value
	 * fails. For example, the 5th to the 25th gives 05-10, then 11-20, then a window from the 21st
	 * whose end comes from getFinalPeriodo.
	 */
	private void gravaE500(SuperSintegraBean params) throws Exception {
		if (!params.getListaRegistros().contains("E500"))
			return;

		if ("M".equals(rsReg0000.getString("SALDOLIVQUINZIPI"))) {
			gravaRegistroE500(params, params.getDtInicial(), params.getDtFinal());
		} else if ("D".equals(rsReg0000.getString("SALDOLIVQUINZIPI"))) {
			int dia = TimeUtils.getDayOfMonth(params.getDtInicial());
			Timestamp dtIni;
			Timestamp dtFin;

			// Um registro E500 por decêndio do período
			for (int i = 1; i <= 3; i++) {
				// The first window starts at the real start date. When the final day is 10 or less
				// it ends at the final date, otherwise on day 10 of the final date's month.
				if (dia >= 1 && dia <= 10) {
					dtIni = params.getDtInicial();
					if (TimeUtils.getDayOfMonth(params.getDtFinal()) <= 10) {
						dtFin = params.getDtFinal();
					} else {
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(params.getDtFinal().getTime());
						calendar.set(Calendar.DAY_OF_MONTH, 10);
						dtFin = new Timestamp(calendar.getTimeInMillis());
					}
					// Moving dia forward makes the next loop pass handle the next window.
					dia = 11;
				} else if (dia >= 11 && dia <= 20) {
					// A period that ends before the 11th has no second window, so the method
					// returns without writing more.
					if (TimeUtils.getDayOfMonth(params.getDtFinal()) < 11)
						return;

					Calendar calIni = Calendar.getInstance();
					calIni.setTimeInMillis(params.getDtInicial().getTime());
					calIni.set(Calendar.DAY_OF_MONTH, dia);
					dtIni = new Timestamp(calIni.getTimeInMillis());

					if (TimeUtils.getDayOfMonth(params.getDtFinal()) < 20) {
						dtFin = params.getDtFinal();
					} else {
						Calendar calFin = Calendar.getInstance();
						calFin.setTimeInMillis(params.getDtFinal().getTime());
						calFin.set(Calendar.DAY_OF_MONTH, 20);
						dtFin = new Timestamp(calFin.getTimeInMillis());
					}
					dia = 21;
				} else {
					// A period that ends before the 21st has no third window.
					if (TimeUtils.getDayOfMonth(params.getDtFinal()) < 21)
						return;

					Calendar calIni = Calendar.getInstance();
					calIni.setTimeInMillis(params.getDtInicial().getTime());
					calIni.set(Calendar.DAY_OF_MONTH, dia);
					dtIni = new Timestamp(calIni.getTimeInMillis());
					dtFin = TimeUtils.getFinalPeriodo(dtIni, 4);
				}

				gravaRegistroE500(params, dtIni, dtFin);
			}
		} else {
			throw new Exception("A empresa deve estar configurada com 'Freqüência do saldo livro IPI' decendial ou mensal.");
		}
	}

	/**
	 * Writes the E500 line, then E510, E520 and E530 for the same window. E510 and E520 must come
	 * before E530, since they set the totals it reads.
	 */
	private void gravaRegistroE500(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		final QueMRegE500Bean regE500 = new QueMRegE500Bean();

		regE500.setReg("E500");
		regE500.setDtIni(StringUtils.formatTimestamp(dtInicial, "ddMMyyyy"));
		regE500.setDtFin(StringUtils.formatTimestamp(dtFinal, "ddMMyyyy"));

		insereLinhaTxt(regE500, regE500.getReg());
		qtdRegE500++;

		// Grava o Registro E510
		gravaRegistroE510(params, dtInicial, dtFinal);
		// Grava o Registro E520
		gravaRegistroE520(params, dtInicial, dtFinal);
		// Grava o Registro E530
		gravaRegistroE530(params, dtInicial, dtFinal);

	}

	/**
	 * Opening balance (code 7 at the window start) plus credits and other credits is compared with
	 * debits and other debits. A positive difference goes to VlSdIpi; otherwise its absolute value
	 * goes to VlScIpi. For example, 100 + 50 + 0 against 200 + 10 gives 150 against 210, so
	 * VlSdIpi is 60 and VlScIpi is 0. A zero difference leaves both at zero.
	 */
	private void gravaRegistroE530(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
		if (!params.getListaRegistros().contains("E530"))
			return;

		final QueMRegE530Bean regE530 = new QueMRegE530Bean();

		regE530.setReg("E530");
		regE530.setVlSdAntIpi(dmLiv.getValorTGFLOU(params.getCodEmpresa(), new BigDecimal(7), dtInicial, "P"));
		regE530.setVlCredIpi(fTotalCredito);
		regE530.setVlOcIpi(fTotalInd1);
		regE530.setVlDebIpi(fTotalDebito);
		regE530.setVlOdIpi(fTotalInd0);

		BigDecimal totCred = regE530.getVlSdAntIpi().add(regE530.getVlCredIpi()).add(regE530.getVlOcIpi());
		BigDecimal totDeb = regE530.getVlDebIpi().add(regE530.getVlOdIpi());
		BigDecimal totApu = totDeb.subtract(totCred);
		regE530.setVlScIpi(BigDecimal.ZERO);
		regE530.setVlSdIpi(BigDecimal.ZERO);
		if (totApu.compareTo(BigDecimal.ZERO) > 0) {
			regE530.setVlSdIpi(totApu);
		} else {
			regE530.setVlScIpi(totApu.abs());
		}

		insereLinhaTxt(regE530, regE530.getReg());
		qtdRegE530++;
	}

    /**
     * Adjustments with code 10, 11 or 12 are flagged '0' and summed into fTotalInd0, which E530
     * adds to debits. All other codes are flagged '1' and summed into fTotalInd1, which E530 adds
     * to credits. Only the window start is bound as DATA.
     */
    private void gravaRegistroE520(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        if (!params.getListaRegistros().contains("E520")) {
            return;
        }
        this.fTotalInd0 = BigDecimal.ZERO;
        this.fTotalInd1 = BigDecimal.ZERO;
        this.queRegE520.setNamedParameter("CODEMP", params.getCodEmpresa());
        this.queRegE520.setNamedParameter("DATA", dtInicial);
        ResultSetDecorator rsQueRegE520 = new ResultSetDecorator(this.queRegE520.executeQuery());
        try {
            while (rsQueRegE520.next()) {
                QueMRegE520Bean regE520 = new QueMRegE520Bean();
                regE520.setReg("E520");
                if (Arrays.asList(Integer.valueOf(10), Integer.valueOf(11), Integer.valueOf(12)).contains(Integer.valueOf(rsQueRegE520.getInt("CODIGO")))) {
                    regE520.setIndAj("0");
                    this.fTotalInd0 = this.fTotalInd0.add(rsQueRegE520.getBigDecimal("VALOR"));
                } else {
                    regE520.setIndAj("1");
                    this.fTotalInd1 = this.fTotalInd1.add(rsQueRegE520.getBigDecimal("VALOR"));
                }
                regE520.setDtAj(StringUtils.formatTimestamp(rsQueRegE520.getTimestamp("DATA"), "ddMMyyyy"));
                regE520.setVlAj(rsQueRegE520.getBigDecimal("VALOR"));
                regE520.setDescrAj(retirarLineFeed(rsQueRegE520.getString("OBSERVACAO")));
                insereLinhaTxt(regE520, regE520.getReg());
                this.qtdRegE520++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsQueRegE520);
        }
    }

    /**
     * Removes line feeds and carriage returns so the text cannot break the one-line record. It
     * then keeps the portion StringUtils.copy returns for positions 1 to 255 and trims it.
     */
    private String retirarLineFeed(String strTexto) {
        String result = StringUtils.replaceString(strTexto, "\n", "");
        String result2 = StringUtils.replaceString(result, "\r", "");
        return StringUtils.copy(result2, 1, 255).trim();
    }

    /**
     * Writes one E510 per row and splits the IPI into the two totals E530 needs. A CFOP outside
     * both ranges, such as 4000 to 4999 or 7000 and up, is written but counted in neither total.
     * For example, CFOP 5102 with VLRIPI 30 adds 30 to debits. A CFOP that is not numeric fails in
     * Integer.valueOf.
     */
    private void gravaRegistroE510(SuperSintegraBean params, Timestamp dtInicial, Timestamp dtFinal) throws Exception {
        if (!params.getListaRegistros().contains("E510")) {
            return;
        }
        this.fTotalDebito = BigDecimal.ZERO;
        this.fTotalCredito = BigDecimal.ZERO;
        this.queRegE510.setNamedParameter("CODEMP", params.getCodEmpresa());
        this.queRegE510.setNamedParameter("DTINI", dtInicial);
        this.queRegE510.setNamedParameter("DTFIM", dtFinal);
        ResultSetDecorator rsQueRegE510 = new ResultSetDecorator(this.queRegE510.executeQuery());
        try {
            while (rsQueRegE510.next()) {
                QueMRegE510Bean regE510 = new QueMRegE510Bean();
                regE510.setReg("E510");
                regE510.setCfop(rsQueRegE510.getString("CODCFO"));
                regE510.setCstIpi(StringUtils.stringZero(rsQueRegE510.getString("CSTIPI"), 2));
                regE510.setVlContIpi(rsQueRegE510.getBigDecimal("VLRCTB"));
                regE510.setVlBcIpi(rsQueRegE510.getBigDecimal("BASEIPI"));
                regE510.setVlIpi(rsQueRegE510.getBigDecimal("VLRIPI"));
                // Entradas (1000-3999) geram credito; saidas (5000-6999) geram debito
                if (Integer.valueOf(regE510.getCfop()).intValue() >= 1000 && Integer.valueOf(regE510.getCfop()).intValue() <= 3999) {
                    this.fTotalCredito = this.fTotalCredito.add(regE510.getVlIpi());
                } else if (Integer.valueOf(regE510.getCfop()).intValue() >= 5000 && Integer.valueOf(regE510.getCfop()).intValue() <= 6999) {
                    this.fTotalDebito = this.fTotalDebito.add(regE510.getVlIpi());
                }
                insereLinhaTxt(regE510, regE510.getReg());
                this.qtdRegE510++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsQueRegE510);
        }
    }

    /**
     * H001 is '1' when both the H025 and H230 sources are empty or unselected. H020 is written
     * whenever H020 or H025 is selected, with the total built while grouping H025 rows. The H025
     * lines themselves are written after H020, even though they were computed first.
     */
    private void geraBlocoH(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal fEmpresa) throws Exception {
        Set<String> flisMarcados = params.getListaRegistros();
        if (!flisMarcados.contains("Bloco H")) {
            return;
        }
        this.qtdRegH001 = 1;
        this.qtdRegH020 = 0;
        this.qtdRegH025 = 0;
        this.qtdRegH230 = 0;
        this.qtdRegH235 = 0;
        this.qtdRegH990 = 1;
        MutableDouble vlrTotH020 = new MutableDouble();
        ResultSet rsRegH025 = null;
        ResultSet rsRegH230 = null;
        List<QueMRegH025Bean> queMRegH025List = new ArrayList<>();
        try {
            boolean booRegH025IsEmpty = true;
            if (flisMarcados.contains("H020") || flisMarcados.contains("H025")) {
                rsRegH025 = abreRegH025(fEmpresa, params.getDtInventario());
                booRegH025IsEmpty = !rsRegH025.next();
            }
            boolean booRegH230IsEmpty = true;
            if (flisMarcados.contains("H230")) {
                rsRegH230 = abreRegH230(fEmpresa, params.getDtInicial(), params.getDtFinal());
                booRegH230IsEmpty = !rsRegH230.next();
            }
            if (booRegH025IsEmpty && booRegH230IsEmpty) {
                insereLinhaSupSin("|H001|1|");
            } else {
                insereLinhaSupSin("|H001|0|");
            }
            gravaRegistro9900(queMReg9900, "H001", this.qtdRegH001);
            if (flisMarcados.contains("H020") || flisMarcados.contains("H025")) {
                // The H020 total restarts at zero, so with no H025 rows the H020 line carries 0.
                vlrTotH020.setValue(0.0d);
                if (!booRegH025IsEmpty) {
                    gravaRegistroH025(queMRegH025List, rsRegH025, flisMarcados, vlrTotH020, params);
                }
                // Written after grouping so that vlrTotH020 already holds the sum of every H025
                // item value.
                geraRegistroH020(params, vlrTotH020);
                this.qtdRegH020 = 1;
                gravaRegistro9900(queMReg9900, "H020", 1);
                if (flisMarcados.contains("H025")) {
                    for (QueMRegH025Bean queMRegH025 : queMRegH025List) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        this.qtdRegH025++;
                        insereLinhaTxt(queMRegH025, queMRegH025.getREG());
                    }
                    gravaRegistro9900(queMReg9900, "H025", this.qtdRegH025);
                }
                queMRegH025List.clear();
            }
            if (flisMarcados.contains("H230")) {
                if (!booRegH230IsEmpty) {
                    this.qtdRegH230 = gravaRegistroH230(rsRegH230, flisMarcados, params, fEmpresa);
                }
                gravaRegistro9900(queMReg9900, "H230", this.qtdRegH230);
                gravaRegistro9900(queMReg9900, "H235", this.qtdRegH235);
            }
            this.qtdRegBlocoH = this.qtdRegH001 + this.qtdRegH020 + this.qtdRegH025 + this.qtdRegH230 + this.qtdRegH235 + this.qtdRegH990;
            geraTotalizador("H990", this.qtdRegBlocoH);
            gravaRegistro9900(queMReg9900, "H990", this.qtdRegH990);
        } finally {
            PersistenceHelper.closeResultSet(rsRegH025);
            PersistenceHelper.closeResultSet(rsRegH230);
        }
    }

    // Expects the result set already positioned on its first row
    private int gravaRegistroH230(ResultSet rsRegH230, Set<String> flisMarcados, SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
        // Writes one H230 per production order row, and optionally its H235 consumption lines
        // directly after it.
        int result = 0;
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegH230Bean mRegH230 = new QueMRegH230Bean();
            mRegH230.setREG("H230");
            mRegH230.setDT_INI_OP(StringUtils.formatTimestamp(rsRegH230.getTimestamp("DTNEG"), "ddMMyyyy"));
            mRegH230.setDT_FIN_OP(StringUtils.formatTimestamp(rsRegH230.getTimestamp("DTFATUR"), "ddMMyyyy"));
            mRegH230.setCOD_DOC_OP(rsRegH230.getLong("NUNOTA"));
            mRegH230.setCOD_ITEM(getCodigoProduto(rsRegH230.getString("PRODUTONFE"), Long.valueOf(rsRegH230.getLong("CODPROD"))));
            guardarProduto(Long.valueOf(rsRegH230.getLong("CODPROD")), mRegH230.getCOD_ITEM());
            mRegH230.setQTD_PROD(PersistenceHelper.formatBigDecimal(rsRegH230.getBigDecimal("QTDNEG"), 3).replace(".", ""));
            mRegH230.setUNID(rsRegH230.getString("CODVOL"));
            // getCustoProduto returns a unit cost as a double. It is multiplied by QTDNEG and
            // rounded to 2 decimals; for example, cost 2.5 and quantity 4 give 10.00. Points are
            // stripped from the formatted quantity text.
            mRegH230.setCUST_INC(BigDecimalUtil.getRounded(new BigDecimal(getCustoProduto(rsRegH230, params) * rsRegH230.getDouble("QTDNEG")), 2));
            mRegH230.setQTD_ENC(0L);
            mRegH230.setSD_CUST_INC(0L);
            result++;
            insereLinhaTxt(mRegH230, mRegH230.getREG());
            if (flisMarcados.contains("H235")) {
                // H235 lines for this order follow its H230 line at once, and the count
                // accumulates in qtdRegH235.
                gravaRegistroH235(rsRegH230, params, codEmpresa);
            }
        } while (rsRegH230.next());
        return result;
    }

    /**
     * Lists the components for the current H230 note within the period. Each component's value is
     * its unit cost times quantity, rounded to 2.
     */
    private void gravaRegistroH235(ResultSet rsRegH230, SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
        ResultSet rsRegH235 = null;
        try {
            rsRegH235 = abreRegH235(rsRegH230, codEmpresa, params.getDtInicial(), params.getDtFinal());
            while (rsRegH235.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegH235Bean mRegH235 = new QueMRegH235Bean();
                mRegH235.setREG("H235");
                mRegH235.setDT_INCL(StringUtils.formatTimestamp(rsRegH235.getTimestamp("DTNEG"), "ddMMyyyy"));
                mRegH235.setCOD_ITEM(getCodigoProduto(rsRegH235.getString("PRODUTONFE"), Long.valueOf(rsRegH235.getLong("CODPROD"))));
                guardarProduto(Long.valueOf(rsRegH235.getLong("CODPROD")), mRegH235.getCOD_ITEM());
                mRegH235.setQTD(PersistenceHelper.formatBigDecimal(rsRegH235.getBigDecimal("QTDNEG"), 3).replace(".", ""));
                mRegH235.setUNID(rsRegH235.getString("CODVOL"));
                mRegH235.setVL_UNIT(BigDecimalUtil.getRounded(new BigDecimal(getCustoProduto(rsRegH235, params) * rsRegH235.getDouble("QTDNEG")), 2));
                insereLinhaTxt(mRegH235, mRegH235.getREG());
                this.qtdRegH235++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsRegH235);
        }
    }

    /**
     * String.format without a locale uses the JVM's default locale, so the decimal separator of
     * the total follows that setting. Two decimals are kept, so 15.005 becomes 15.01 or 15.00
     * depending on double rounding.
     */
    private void geraRegistroH020(SuperSintegraBean params, MutableDouble vlrTotH020) throws Exception {
        String strLinha = "|H020|" + StringUtils.formatTimestamp(params.getDtInventario(), "ddMMyyyy") + String.format("|%1$.2f|", Double.valueOf(vlrTotH020.doubleValue()));
        insereLinhaSupSin(strLinha);
    }

    // Groups consecutive rows by company, product, partner and type into one H025 record each
    private void gravaRegistroH025(List<QueMRegH025Bean> queMRegH025List, ResultSet rsRegH025, Set<String> flisMarcados, MutableDouble vlrTotH020, SuperSintegraBean params) throws Exception {
        // The first row opens a group before the loop. On a key change the finished group is
        // closed, a new bean is opened and the current row is added to it. Rows must arrive sorted
        // by company, product, partner and type; otherwise one key yields several H025 beans.
        MutableInt codPosse = new MutableInt();
        MutableInt codItem = new MutableInt();
        MutableInt codEmpAnt = new MutableInt();
        MutableInt codProdAnt = new MutableInt();
        MutableInt codParcAnt = new MutableInt();
        MutableDouble custoProd = new MutableDouble();
        MutableDouble somaCustoProd = new MutableDouble();
        MutableDouble somaQtdEst = new MutableDouble();
        StringBuilder tipoAnt = new StringBuilder();
        QueMRegH025Bean queMRegH025 = new QueMRegH025Bean();
        iniciarQuebra(rsRegH025, queMRegH025, codEmpAnt, codProdAnt, codParcAnt, tipoAnt, custoProd, somaCustoProd, somaQtdEst, codPosse, codItem);
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            if (codEmpAnt.intValue() != rsRegH025.getInt("CODEMP") || codProdAnt.intValue() != rsRegH025.getInt("CODPROD") || codParcAnt.intValue() != rsRegH025.getInt("CODPARC") || !tipoAnt.toString().equals(rsRegH025.getString("TIPO"))) {
                finalizarQuebra(queMRegH025List, queMRegH025, somaCustoProd, somaQtdEst, vlrTotH020);
                queMRegH025 = new QueMRegH025Bean();
                iniciarQuebra(rsRegH025, queMRegH025, codEmpAnt, codProdAnt, codParcAnt, tipoAnt, custoProd, somaCustoProd, somaQtdEst, codPosse, codItem);
                processarLinha(rsRegH025, custoProd, somaCustoProd, somaQtdEst, params);
            } else {
                processarLinha(rsRegH025, custoProd, somaCustoProd, somaQtdEst, params);
            }
        } while (rsRegH025.next());
        // Closes the last group, which the loop never closes because no later row differs from it.
        finalizarQuebra(queMRegH025List, queMRegH025, somaCustoProd, somaQtdEst, vlrTotH020);
    }

    /**
     * Unit value is summed cost divided by summed quantity, rounded to 3. Quantity is rounded to
     * 3, and item value is their product rounded to 2, which is then added to the H020 total. For
     * example, costs 10.00 and 5.00 over quantities 4 and 2 give 15/6 = 2.5, quantity 6, item
     * 15.00. If quantities sum to zero, the double division gives a non-finite value that new
     * BigDecimal rejects with NumberFormatException.
     */
    private void finalizarQuebra(List<QueMRegH025Bean> queMRegH025List, QueMRegH025Bean queMRegH025, MutableDouble somaCustoProd, MutableDouble somaQtdEst, MutableDouble vlrTotH020) throws Exception {
        BigDecimal vlUnit = BigDecimalUtil.getRounded(new BigDecimal(somaCustoProd.doubleValue() / somaQtdEst.doubleValue()), 3);
        queMRegH025.setVL_UNIT(PersistenceHelper.formatBigDecimal(vlUnit, 3).replace(".", ""));
        BigDecimal qtd = BigDecimalUtil.getRounded(new BigDecimal(somaQtdEst.doubleValue()), 3);
        queMRegH025.setQTD(PersistenceHelper.formatBigDecimal(qtd, 3).replace(".", ""));
        queMRegH025.setVL_ITEM(BigDecimalUtil.getRounded(new BigDecimal(vlUnit.doubleValue() * qtd.doubleValue()), 2));
        vlrTotH020.add(queMRegH025.getVL_ITEM().doubleValue());
        queMRegH025List.add(queMRegH025);
    }

    /**
     * The row cost is rounded to 2 before it is summed, while the quantity is summed unrounded.
     * For example, cost 1.333 and quantity 3 add 4.00, not 3.999.
     */
    private void processarLinha(ResultSet rsRegH025, MutableDouble custoProd, MutableDouble somaCustoProd, MutableDouble somaQtdEst, SuperSintegraBean params) throws Exception {
        custoProd.setValue(getCustoProduto(rsRegH025, params));
        somaCustoProd.add(BigDecimalUtil.getRounded(custoProd.doubleValue() * rsRegH025.getDouble("QTDEST"), 2));
        somaQtdEst.add(rsRegH025.getDouble("QTDEST"));
    }

    /**
     * Builds a cost query from dmSintegra on each call and binds only the keys the cost setup
     * uses: company, control (empty is bound as a single space) and location. The index picks the
     * date: 0, 1, 4 and 5 use the inventory date, others use the final date. It also picks the
     * column: 0 is CUSMEDICM, 1 is CUSSEMICM, 2 and 4 are CUSGER, anything else is CUSREP. No row
     * gives 0.
     */
    private double getCustoProduto(ResultSet info, SuperSintegraBean params) throws Exception {
        double custo;
        int indiceCusto = params.getCustoInventario();
        custo = 0.0d;
        NativeSqlDecorator queTGFCUS = new NativeSqlDecorator(this.dmSintegra.queTGFCUS());
        queTGFCUS.setNamedParameter("CODPROD", info.getBigDecimal("CODPROD"));
        if (this.estBibService.getFCustoPorEmpresa()) {
            queTGFCUS.setNamedParameter("CODEMP", info.getBigDecimal("CODEMP"));
        }
        if (this.estBibService.getFUsaControleCusto()) {
            queTGFCUS.setNamedParameter("CONTROLE", info.getString("CONTROLE"));
            if ("".equalsIgnoreCase((String) queTGFCUS.getNamedParameter("CONTROLE"))) {
                queTGFCUS.setNamedParameter("CONTROLE", " ");
            }
        }
        if (this.estBibService.getFUsaLocalCusto()) {
            queTGFCUS.setNamedParameter("CODLOCAL", info.getBigDecimal("CODLOCAL"));
        }
        if (CommonRules.arrayContains(new Integer[]{0, 1, 4, 5}, indiceCusto)) {
            queTGFCUS.setNamedParameter("DTATUAL", params.getDtInventario());
        } else {
            queTGFCUS.setNamedParameter("DTATUAL", params.getDtFinal());
        }
        ResultSet rsTGFCUS = null;
        try {
            rsTGFCUS = queTGFCUS.executeQuery();
            if (rsTGFCUS.next()) {
                switch (indiceCusto) {
                    case 0:
                        custo = rsTGFCUS.getDouble("CUSMEDICM");
                        break;
                    case 1:
                        custo = rsTGFCUS.getDouble("CUSSEMICM");
                        break;
                    case 2:
                    case 4:
                        custo = rsTGFCUS.getDouble("CUSGER");
                        break;
                    default:
                        custo = rsTGFCUS.getDouble("CUSREP");
                        break;
                }
            }
            return custo;
        } finally {
            PersistenceHelper.closeResultSet(rsTGFCUS);
        }
    }

    /**
     * Records the break keys, zeroes the two sums and fills the bean's fixed fields from the
     * group's first row. USOPROD maps R to 0, M to 1, V to 4 and anything else to 9. A partner
     * code is set, and stored for 0150, only when possession is not 0. An empty NCM falls back to
     * COD_NCM, padded to 8.
     */
    private void iniciarQuebra(ResultSet rsRegH025, QueMRegH025Bean queMRegH025, MutableInt codEmpAnt, MutableInt codProdAnt, MutableInt codParcAnt, StringBuilder tipoAnt, MutableDouble custoProd, MutableDouble somaCustoProd, MutableDouble somaQtdEst, MutableInt codPosse, MutableInt codItem) throws Exception {
        codEmpAnt.setValue(rsRegH025.getInt("CODEMP"));
        codProdAnt.setValue(rsRegH025.getInt("CODPROD"));
        codParcAnt.setValue(rsRegH025.getInt("CODPARC"));
        tipoAnt.delete(0, tipoAnt.length());
        tipoAnt.append(rsRegH025.getString("TIPO"));
        somaCustoProd.setValue(0.0d);
        somaQtdEst.setValue(0.0d);
        queMRegH025.setREG("H025");
        queMRegH025.setCHAVE(rsRegH025.getBigDecimal("CODPROD"));
        // Possession: 0 = own stock, 1 = own stock held by a partner, 2 = partner's stock
        if ("P".equalsIgnoreCase(rsRegH025.getString("TIPO"))) {
            if (rsRegH025.getInt("CODPARC") == 0) {
                codPosse.setValue(0);
            } else {
                codPosse.setValue(1);
            }
        } else {
            codPosse.setValue(2);
        }
        if ("R".equals(rsRegH025.getString("USOPROD"))) {
            codItem.setValue(0);
        } else if ("M".equals(rsRegH025.getString("USOPROD"))) {
            codItem.setValue(1);
        } else if ("V".equals(rsRegH025.getString("USOPROD"))) {
            codItem.setValue(4);
        } else {
            codItem.setValue(9);
        }
        queMRegH025.setIND_PROP(codPosse.longValue());
        if (codPosse.intValue() == 0) {
            queMRegH025.setCOD_PART("");
        } else {
            queMRegH025.setCOD_PART(BasDTSIService.formatCodpart(rsRegH025.getString("CODPARC")));
            guardaParceiro(rsRegH025.getInt("CODPARC"));
        }
        queMRegH025.setIND_INV(codItem.longValue());
        if (!"".equals(rsRegH025.getString("NCM"))) {
            queMRegH025.setCOD_NCM(StringUtils.padl(rsRegH025.getString("NCM"), 8, '0'));
        } else {
            queMRegH025.setCOD_NCM(StringUtils.padl(rsRegH025.getString("COD_NCM"), 8, '0'));
        }
        // The item code comes from getCodigoProduto(Long), which consults the company's NFE flag
        // and the product's reference.
        queMRegH025.setCOD_ITEM(getCodigoProduto(Long.valueOf(rsRegH025.getLong("CODPROD"))));
        guardarProduto(Long.valueOf(rsRegH025.getLong("CODPROD")), queMRegH025.getCOD_ITEM());
        queMRegH025.setUNID(rsRegH025.getString("CODVOL"));
        queMRegH025.setCOD_INF_OBS("");
    }

    /**
     * Returns an empty string unless the company's NFE flag is on. When it is on, a product marked
     * PRODUTONFE 1 uses its trimmed REFERENCIA. In every other case getCodigoProduto(String, Long)
     * turns the empty result into the product code as text.
     */
    private String getCodigoProduto(Long codProd) throws Exception {
        String result = "";
        if (this.dmTSI.ehNFE_NaEmpresa(this.rsReg0000.getString("NFE"))) {
            ProdutoVO queDadosProdVO = getProdutoVO(codProd);
            if (queDadosProdVO != null && queDadosProdVO.asInt("PRODUTONFE") == 1) {
                result = StringUtils.trim(queDadosProdVO.asString("REFERENCIA"));
            }
            result = getCodigoProduto(result, codProd);
        }
        return result;
    }

    /**
     * Peeks at D020 and D400 to choose the D001 flag, then writes each selected record. Their
     * natures go into the shared 0400 map, and their partners into the 0150 set.
     */
    private void geraBlocoD(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        Set<String> flisMarcados = params.getListaRegistros();
        if (!flisMarcados.contains("Bloco D")) {
            return;
        }

        ResultSet rsRegD020 = null;
        ResultSet rsRegD400 = null;
        try {
            boolean booRegD020IsEmpty = true;
            if (flisMarcados.contains("D020")) {
                rsRegD020 = abreRegD020(codEmpresa, params.getDtInicial(), params.getDtFinal());
                booRegD020IsEmpty = !rsRegD020.next();
            }

            boolean booRegD400IsEmpty = true;
            if (flisMarcados.contains("D400")) {
                rsRegD400 = abreRegD400(codEmpresa, params.getDtInicial(), params.getDtFinal());
                booRegD400IsEmpty = !rsRegD400.next();
            }

            // Counters are zeroed only after the sources were opened, just before the first line
            // of the block is written.
            qtdRegD020 = 0;
            qtdRegD400 = 0;
            qtdRegD990 = 0;

            // D001: "1" quando o bloco não tem movimento, "0" quando tem
            if (booRegD020IsEmpty && booRegD400IsEmpty) {
                insereLinhaSupSin("|D001|1|");
            } else {
                insereLinhaSupSin("|D001|0|");
            }
            qtdRegD001 = 1;
            gravaRegistro9900(queMReg9900, "D001", qtdRegD001);

            if (flisMarcados.contains("D020")) {
                if (!booRegD020IsEmpty) {
                    gravaRegistroD020(rsRegD020, queMReg0400);
                }
                gravaRegistro9900(queMReg9900, "D020", qtdRegD020);
            }

            if (flisMarcados.contains("D400")) {
                if (!booRegD400IsEmpty) {
                    gravaRegistroD400(rsRegD400, queMReg0400);
                }
                gravaRegistro9900(queMReg9900, "D400", qtdRegD400);
            }

            qtdRegD990 = 1;
            qtdRegBlocoD = qtdRegD001 + qtdRegD020 + qtdRegD400 + qtdRegD990;
            geraTotalizador("D990", qtdRegBlocoD);
            gravaRegistro9900(queMReg9900, "D990", qtdRegD990);
        } finally {
            PersistenceHelper.closeResultSet(rsRegD020);
            PersistenceHelper.closeResultSet(rsRegD400);
        }
    }

    /**
     * Expects the cursor on the first row. Entries ('E') are operation '0' and issuer '1', unless
     * the numbering base is V or D; exits are '1' and '0'. Canceled rows (origin 'C') get
     * situation 02, an empty nature and no 0400. Freight is '2' for model 7, '0' for CIF, else
     * '1'.
     */
    private void gravaRegistroD020(ResultSet rsRegD020, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegD020Bean mRegD020 = new QueMRegD020Bean();

            mRegD020.setREG("D020");
            if ("E".equals(rsRegD020.getString("ENTSAI"))) {
                mRegD020.setIND_OPER("0");
                if (!"V".equalsIgnoreCase(rsRegD020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(rsRegD020.getString("BASENUMERACAO"))) {
                    mRegD020.setIND_EMIT("1");
                } else {
                    mRegD020.setIND_EMIT("0");
                }
            } else {
                mRegD020.setIND_OPER("1");
                mRegD020.setIND_EMIT("0");
            }

            mRegD020.setCOD_MOD(dmTSI.getCodModDocGov(rsRegD020.getBigDecimal("CODMODDOC")));
            mRegD020.setCOD_PART(dmTSI.getCodPart(rsRegD020.getString("ORIGEM"), rsRegD020.getString("EMPPARC"), mRegD020.getIND_OPER(), mRegD020.getCOD_MOD(), rsRegD020.getBigDecimal("CODPARC")));

            if (!"".equals(mRegD020.getCOD_PART())) {
                // A nonempty participant code must be numeric, since it is turned into an Integer
                // for the 0150 set.
                guardaParceiro(new Integer(mRegD020.getCOD_PART()));
            }

            if ("C".equals(rsRegD020.getString("ORIGEM"))) {
                mRegD020.setCOD_SIT("02");
                mRegD020.setCOD_NAT("");
                mRegD020.setCodNatRef(0L);
            } else {
                mRegD020.setCOD_SIT("00");
                mRegD020.setCOD_NAT("".equals(rsRegD020.getString("CODTIPOPER")) ? "0" : rsRegD020.getString("CODTIPOPER"));
                mRegD020.setCodNatRef(rsRegD020.getLong("CODTIPOPER"));
                gravaRegistro0400(queMReg0400, mRegD020.getCodNatRef());
            }

            // The series is trimmed on every database except Oracle.
            if (PersistenceHelper.isDatabaseOracle())
                mRegD020.setSER(rsRegD020.getString("SERIENOTA"));
            else
                mRegD020.setSER(rsRegD020.getString("SERIENOTA").trim());
            mRegD020.setSUB("");
            mRegD020.setNUM_DOC(rsRegD020.getLong("NUMNOTA"));
            mRegD020.setDT_DOC(StringUtils.formatTimestamp(rsRegD020.getTimestamp("DTDOC"), "ddMMyyyy"));
            mRegD020.setDT_A_P(StringUtils.formatTimestamp(rsRegD020.getTimestamp("DHMOV"), "ddMMyyyy"));
            mRegD020.setVL_DOC(rsRegD020.getBigDecimal("VLRCTB"));
            mRegD020.setVL_DESC(rsRegD020.getBigDecimal("VLRDESCTOT"));

            if (rsRegD020.getInt("CODMODDOC") == 7) {
                mRegD020.setIND_FRT("2");
            } else if (ComercialUtils.isFreteCIF(rsRegD020.getString("CIF_FOB"))) {
                mRegD020.setIND_FRT("0");
            } else {
                mRegD020.setIND_FRT("1");
            }

            mRegD020.setVL_SERV(rsRegD020.getBigDecimal("VLRNOTA"));
            mRegD020.setCST(StringUtils.padl(StringUtils.trim(rsRegD020.getString("CODTRIB")), 3, '0'));
            mRegD020.setCFOP(rsRegD020.getLong("CODCFO"));
            mRegD020.setVL_BC_ICMS(rsRegD020.getBigDecimal("BASEICMS"));
            mRegD020.setALIQ_ICMS(rsRegD020.getBigDecimal("ALIQICMS"));
            mRegD020.setVL_ICMS(rsRegD020.getBigDecimal("VLRICMS"));
            mRegD020.setCOD_INF_OBS(getCodigoDaObservacao(rsRegD020.getBigDecimal("CODOBSPADRAO")));

            insereLinhaTxt(mRegD020, mRegD020.getREG());

            qtdRegD020++;
        } while (rsRegD020.next());
    }

    /**
     * Same operation, issuer, participant and situation rules as D020, plus a fixed COD_CONS of
     * "99". Origin 'F' uses VLRCTB for both document and service value, with no discount or extra
     * charges. Other origins use VLRNOTA, and add the item discount to VLRDESCTOT unless
     * VLRDESCTOTITEM reads below zero as an int. For example, 10 plus 2.5 gives 12.50.
     */
    private void gravaRegistroD400(ResultSet rsRegD400, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegD400Bean mRegD400 = new QueMRegD400Bean();

            mRegD400.setREG("D400");
            if ("E".equals(rsRegD400.getString("ENTSAI"))) {
                 mRegD400.setIND_OPER("0");
                 if (!"V".equalsIgnoreCase(rsRegD400.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(rsRegD400.getString("BASENUMERACAO"))) {
                     mRegD400.setIND_EMIT("1");
                 } else {
                     mRegD400.setIND_EMIT("0");
                 }
            } else {
                mRegD400.setIND_OPER("1");
                mRegD400.setIND_EMIT("0");
            }

            mRegD400.setCOD_MOD(dmTSI.getCodModDocGov(rsRegD400.getBigDecimal("CODMODDOC")));
            mRegD400.setCOD_PART(dmTSI.getCodPart(rsRegD400.getString("ORIGEM"), rsRegD400.getString("EMPPARC"), mRegD400.getIND_OPER(), mRegD400.getCOD_MOD(), rsRegD400.getBigDecimal("CODPARC")));

            if (!"".equals(mRegD400.getCOD_PART())) {
                guardaParceiro(Integer.parseInt(mRegD400.getCOD_PART()));
            }

            if ("C".equals(rsRegD400.getString("ORIGEM"))) {
                mRegD400.setCOD_SIT("02");
                mRegD400.setCOD_NAT(0L);
            } else {
                mRegD400.setCOD_SIT("00");
                mRegD400.setCOD_NAT(rsRegD400.getLong("CODTIPOPER"));
                gravaRegistro0400(queMReg0400, mRegD400.getCOD_NAT());
            }

            if (PersistenceHelper.isDatabaseOracle())
                mRegD400.setSER(rsRegD400.getString("SERIENOTA"));
            else
                mRegD400.setSER(rsRegD400.getString("SERIENOTA").trim());
            mRegD400.setSUB("");
            mRegD400.setCOD_CONS("99");
            mRegD400.setNUM_DOC(rsRegD400.getLong("NUMNOTA"));
            mRegD400.setDT_DOC(StringUtils.formatTimestamp(rsRegD400.getTimestamp("DTDOC"), "ddMMyyyy"));
            mRegD400.setDT_A_P(StringUtils.formatTimestamp(rsRegD400.getTimestamp("DHMOV"), "ddMMyyyy"));

            if ("F".equals(rsRegD400.getString("ORIGEM"))) {
                mRegD400.setVL_DOC(rsRegD400.getBigDecimal("VLRCTB"));
                mRegD400.setVL_DESC(BigDecimal.ZERO);
                mRegD400.setVL_SERV(rsRegD400.getBigDecimal("VLRCTB"));
                mRegD400.setVL_DA(BigDecimal.ZERO);
            } else {
                mRegD400.setVL_DOC(rsRegD400.getBigDecimal("VLRNOTA"));
                if (rsRegD400.getInt("VLRDESCTOTITEM") < 0) {
                    mRegD400.setVL_DESC(rsRegD400.getBigDecimal("VLRDESCTOT"));
                } else {
                    mRegD400.setVL_DESC(BigDecimalUtil.getRounded(rsRegD400.getBigDecimal("VLRDESCTOT").add(rsRegD400.getBigDecimal("VLRDESCTOTITEM")), 2));
                }
                mRegD400.setVL_SERV(rsRegD400.getBigDecimal("VLRNOTA"));
                mRegD400.setVL_DA(rsRegD400.getBigDecimal("VLRDESPESAS"));
            }

            mRegD400.setVL_SERV_NT(BigDecimal.ZERO);
            mRegD400.setVL_TERC(BigDecimal.ZERO);
            mRegD400.setVL_BC_ICMS(rsRegD400.getBigDecimal("BASEICMS"));
            mRegD400.setVL_ICMS(rsRegD400.getBigDecimal("VLRICMS"));
            mRegD400.setCOD_INF_OBS(getCodigoDaObservacao(rsRegD400.getBigDecimal("CODOBSPADRAO")));

            insereLinhaTxt(mRegD400, mRegD400.getREG());

            qtdRegD400++;
        } while (rsRegD400.next());
    }

    // Bloco E

    private int gravaRegistroE020(SuperSintegraBean params, ResultSet resultSetRegE020, Set<String> flisMarcados) throws Exception {

        int result = 0;

        // Expects the cursor on the first row and writes one E020 per row, followed by its E025
        // lines for non-canceled documents. For DF the ICMS classification comes from the partner,
        // or from the operation type when the partner holds 'T'. Other UFs leave it blank, which
        // makes DEST_NF 1.
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            QueMRegE020Bean mRegE020 = new QueMRegE020Bean();

            String strClassifIcms;
            if ("DF".equalsIgnoreCase(rsReg0000.getString("UF"))) {
                if ("T".equalsIgnoreCase(resultSetRegE020.getString("CLASSIFICMS_PAR"))) {
                    strClassifIcms = resultSetRegE020.getString("CLASSIFICMS_TOP");
                } else {
                    strClassifIcms = resultSetRegE020.getString("CLASSIFICMS_PAR");
                }
            } else {
                strClassifIcms = "";
            }

            mRegE020.setREG("E020");
            if ("E".equals(resultSetRegE020.getString("ENTSAI"))) {
                mRegE020.setIND_OPER("0");
                if (!"V".equalsIgnoreCase(resultSetRegE020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(resultSetRegE020.getString("BASENUMERACAO"))) {
                    mRegE020.setIND_EMIT("1");
                } else {
                    mRegE020.setIND_EMIT("0");
                }
            } else {
                mRegE020.setIND_OPER("1");
                mRegE020.setIND_EMIT("0");
            }
            mRegE020.setCOD_MOD(dmTSI.getCodModDocGov(resultSetRegE020.getBigDecimal("CODMODDOC")));
            mRegE020.setCOD_PART(dmTSI.getCodPart(resultSetRegE020.getString("ORIGEM"), resultSetRegE020.getString("EMPPARC"), mRegE020.getIND_OPER(), mRegE020.getCOD_MOD(), resultSetRegE020.getBigDecimal("CODPARC")));

            if (!"".equals(mRegE020.getCOD_PART())) {
                guardaParceiro(Integer.parseInt(mRegE020.getCOD_PART()));
            }

            if ("C".equals(resultSetRegE020.getString("ORIGEM"))) {
                mRegE020.setCOD_SIT("02");
            } else {
                mRegE020.setCOD_SIT("00");
            }

            if (PersistenceHelper.isDatabaseOracle())
                mRegE020.setSER(resultSetRegE020.getString("SERIENOTA"));
            else
                mRegE020.setSER(resultSetRegE020.getString("SERIENOTA").trim());
            mRegE020.setNUM_DOC(resultSetRegE020.getLong("NUMNOTA"));
            mRegE020.setDT_DOC(StringUtils.formatTimestamp(resultSetRegE020.getTimestamp("DTDOC"), "ddMMyyyy"));
            mRegE020.setNUM_LCTO(resultSetRegE020.getLong("NUMLANC"));
            mRegE020.setDT_E_S(StringUtils.formatTimestamp(resultSetRegE020.getTimestamp("DHMOV"), "ddMMyyyy"));
            mRegE020.setVL_CONT(resultSetRegE020.getBigDecimal("VLRCTB"));
            mRegE020.setVL_BC_ICMS(resultSetRegE020.getBigDecimal("BASEICMS"));
            mRegE020.setVL_ICMS(resultSetRegE020.getBigDecimal("VLRICMS"));
            mRegE020.setVL_ST(resultSetRegE020.getBigDecimal("VLRSUBST"));

            // Calcula o Valor do Complemento de ICMS
            double dobVL_COMPL = 0;
            // ICMS complementar Substrib. Tributária
            {
                // For example, ICMSRETENCAO 120 and VLRSUBST 100 give a complement of 20.00 with
                // IND_COMPL "01". ICMSRETENCAO 90 gives zero and "00".
                double dobICMSRETENCAO = resultSetRegE020.getDouble("ICMSRETENCAO") - resultSetRegE020.getDouble("VLRSUBST");
                if (dobICMSRETENCAO > 0) {
                    dobVL_COMPL += dobICMSRETENCAO;
                }
            }
            if (dobVL_COMPL <= 0) {
                mRegE020.setVL_COMPL(BigDecimal.ZERO);
                mRegE020.setIND_COMPL("00");
            } else {
                mRegE020.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobVL_COMPL), 2));
                mRegE020.setIND_COMPL("01");
            }

            mRegE020.setVL_ISNT_ICMS(resultSetRegE020.getBigDecimal("ISENTASICMS"));
            mRegE020.setVL_OUT_ICMS(resultSetRegE020.getBigDecimal("OUTRASICMS"));
            mRegE020.setVL_BC_IPI(resultSetRegE020.getBigDecimal("BASEIPI"));
            mRegE020.setVL_IPI(resultSetRegE020.getBigDecimal("VLRIPI"));
            mRegE020.setVL_ISNT_IPI(resultSetRegE020.getBigDecimal("ISENTASIPI"));
            mRegE020.setVL_OUT_IPI(resultSetRegE020.getBigDecimal("OUTRASIPI"));
            mRegE020.setCOD_INF_OBS(this.getCodigoDaObservacao(resultSetRegE020.getBigDecimal("CODOBSPADRAO")));
            // DEST_NF is 0 only for classification C or I; every other value, including blank,
            // gives 1.
            if ("C".equalsIgnoreCase(strClassifIcms) || "I".equalsIgnoreCase(strClassifIcms))
                mRegE020.setDEST_NF(BigDecimal.ZERO);
            else
                mRegE020.setDEST_NF(new BigDecimal(1));

            insereLinhaTxt(mRegE020, mRegE020.getREG());

            result++;

            // Canceled documents get no E025 lines.
            if (!"C".equals(resultSetRegE020.getString("ORIGEM"))) {
                if (flisMarcados.contains("E025")) {
                    gravaRegistroE025(params, resultSetRegE020, mRegE020);
                }
            }

        } while (resultSetRegE020.next());

        return result;
    }

    /**
     * Calls abrirQueTotItens only to obtain the TEMKIT, FSTEMBUT and USOPROD flags for this note;
     * its totals are not read here. The single next() positions the cursor on the totals row
     * before those flags are read.
     */
    private void gravaRegistroE025(SuperSintegraBean params, ResultSet rsRegE020, QueMRegE020Bean mRegE020) throws Exception {
        ResultSet rsTotItens = abrirQueTotItens(params, rsRegE020.getInt("NUNOTA"), mRegE020.getCOD_MOD(), rsRegE020.getString("SERIENOTA"), rsRegE020.getString("TIPOIMPKIT"));
        rsTotItens.next();
        ResultSet rsRegE025 = null;
        try {

            queRegE025.setNamedParameter("NUNOTA", rsRegE020.getBigDecimal("NUNOTA"));
            queRegE025.setNamedParameter("CODEMP", rsRegE020.getBigDecimal("CODEMP"));
            queRegE025.setNamedParameter("ORIGEM", rsRegE020.getString("ORIGEM"));
            queRegE025.setNamedParameter("TEMKIT", rsTotItens.getString("TEMKIT"));
            queRegE025.setNamedParameter("FSTEMBUT", rsTotItens.getString("FSTEMBUT"));
            queRegE025.setNamedParameter("USOPROD", rsTotItens.getString("USOPROD"));

            rsRegE025 = new ResultSetDecorator(queRegE025.executeQuery());
            while (rsRegE025.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegE025Bean queMRegE025 = new QueMRegE025Bean();
                queMRegE025.setREG("E025");
                queMRegE025.setCFOP(rsRegE025.getString("CODCFO"));
                queMRegE025.setVL_CONT_P(rsRegE025.getBigDecimal("VLRCTB"));
                queMRegE025.setVL_BC_ICMS_P(rsRegE025.getBigDecimal("BASEICMS"));
                queMRegE025.setALIQ_ICMS(rsRegE025.getBigDecimal("ALIQICMS"));
                queMRegE025.setVL_ICMS_P(rsRegE025.getBigDecimal("VLRICMS"));
                queMRegE025.setVL_ST_P(rsRegE025.getBigDecimal("VLRSUBST"));
                // Calcula o Valor do Complemento de ICMS
                double dobVL_COMPL = 0;
                // ICMS complementar Substrib. Tributária
                {
                    // The complement rule is the same as in E020: only the positive excess of
                    // ICMSRETENCAO over VLRSUBST is kept, rounded to 2.
                    double dobICMSRETENCAO = rsRegE025.getDouble("ICMSRETENCAO") - rsRegE025.getDouble("VLRSUBST");
                    if (dobICMSRETENCAO > 0) {
                        dobVL_COMPL += dobICMSRETENCAO;
                    }
                }
                if (dobVL_COMPL <= 0) {
                    queMRegE025.setVL_COMPL_P(BigDecimal.ZERO);
                } else {
                    queMRegE025.setVL_COMPL_P(BigDecimalUtil.getRounded(new BigDecimal(dobVL_COMPL), 2));
                }
                queMRegE025.setVL_ISNT_ICMS_P(rsRegE025.getBigDecimal("ISENTASICMS"));
                queMRegE025.setVL_OUT_ICMS_P(rsRegE025.getBigDecimal("OUTRASICMS"));
                queMRegE025.setVL_BC_IPI_P(rsRegE025.getBigDecimal("BASEIPI"));
                queMRegE025.setVL_IPI_P(rsRegE025.getBigDecimal("VLRIPI"));
                queMRegE025.setVL_ISNT_IPI_P(rsRegE025.getBigDecimal("ISENTASIPI"));
                queMRegE025.setVL_OUT_IPI_P(rsRegE025.getBigDecimal("OUTRASIPI"));
                queMRegE025.setCHAVE(rsRegE020.getBigDecimal("NUNOTA"));

                insereLinhaTxt(queMRegE025, queMRegE025.getREG());
                qtdRegE025++;
            }

        } finally {
            PersistenceHelper.closeResultSet(rsRegE025);
            PersistenceHelper.closeResultSet(rsTotItens);
        }
    }
	
	/**
	 * Merges runs of consecutive rows that share model, series, date, entry number and observation
	 * into one E050 covering NUM_DOC_INI to NUM_DOC_FIN. Canceled rows only raise QTD_CANC; other
	 * rows add their values, rounded to 2 at each step. It advances the result set itself and
	 * stops at isAfterLast, starting from the row the caller peeked.
	 */
	private int gravaRegistroE050(ResultSet rsRegE050, Set<String> flisMarcados) throws Exception {
		int result = 0;
		
		List<QueMRegE055Bean> queMRegE055List = new ArrayList<>();
		BigDecimal codObsPadraoAnt = BigDecimal.ZERO;
	
		while (!rsRegE050.isAfterLast()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE050Bean mRegE050 = new QueMRegE050Bean();
			mRegE050.setREG("E050");
			mRegE050.setCHAVE(rsRegE050.getBigDecimal("NUMNOTA"));
			mRegE050.setCOD_MOD(dmTSI.getCodModDocGov(rsRegE050.getBigDecimal("CODMODDOC")));
			mRegE050.setSER(StringUtils.trim(rsRegE050.getString("SERIENOTA")));	
			mRegE050.setNUM_DOC_INI(rsRegE050.getLong("NUMNOTA"));		
			mRegE050.setDT_DOC(StringUtils.formatTimestamp(rsRegE050.getTimestamp("DTDOC"), "ddMMyyyy"));
			mRegE050.setNUM_LCTO(rsRegE050.getLong("NUMLANC"));
			// The observation of the run's first row becomes part of the break key and is also the
			// one written on the E050 line.
			codObsPadraoAnt = rsRegE050.getBigDecimal("CODOBSPADRAO");
			
			// Inicializa valor contábil, base de calculo e valores do imposto.
			mRegE050.setVL_CONT(BigDecimal.ZERO);
			mRegE050.setVL_BC_ICMS(BigDecimal.ZERO);
			mRegE050.setVL_ICMS(BigDecimal.ZERO);
			mRegE050.setVL_ISNT_ICMS(BigDecimal.ZERO);			
			mRegE050.setVL_OUT_ICMS(BigDecimal.ZERO);			
			
			// quebra de registro (atualiza o valor contabil, base de calculo e o valor do imposto.)
			while (!rsRegE050.isAfterLast() &&
					StringUtils.trim(mRegE050.getCOD_MOD()).equalsIgnoreCase(StringUtils.trim(dmTSI.getCodModDocGov(rsRegE050.getBigDecimal("CODMODDOC")))) &&  
					StringUtils.trim(mRegE050.getSER()).equalsIgnoreCase(StringUtils.trim(rsRegE050.getString("SERIENOTA"))) &&
					mRegE050.getDT_DOC().equals(StringUtils.formatTimestamp(rsRegE050.getTimestamp("DTDOC"), "ddMMyyyy")) &&
					mRegE050.getNUM_LCTO() == rsRegE050.getLong("NUMLANC") &&
					(codObsPadraoAnt.compareTo(rsRegE050.getBigDecimal("CODOBSPADRAO"))) == 0
				) {
				
				BackgroundProcess.getInstance().isCanceledProcess();
				
				// Overwritten on each row, so it ends at the last row of the run. For example,
				// notes 101 to 105 in one run give INI 101 and FIN 105.
				mRegE050.setNUM_DOC_FIN(rsRegE050.getLong("NUMNOTA"));
				
				if ("C".equals(rsRegE050.getString("Origem"))) {
					mRegE050.setQTD_CANC(mRegE050.getQTD_CANC() + 1);
				} else {
					// Soma o valor contabil, base de calculo e o valor do imposto.
					mRegE050.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_CONT().doubleValue() + rsRegE050.getDouble("VLRCTB")), 2)); 
					mRegE050.setVL_BC_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_BC_ICMS().doubleValue() + rsRegE050.getDouble("BASEICMS")), 2));
					mRegE050.setVL_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_ICMS().doubleValue() + rsRegE050.getDouble("VLRICMS")), 2));
					mRegE050.setVL_ISNT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_ISNT_ICMS().doubleValue() + rsRegE050.getDouble("ISENTASICMS")), 2));
					mRegE050.setVL_OUT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE050.getVL_OUT_ICMS().doubleValue() + rsRegE050.getDouble("OUTRASICMS")), 2));
					
					if (flisMarcados.contains("E055")) {
						// Finds an existing E055 bean with the same CFOP and aliquot within the
						// current run; -1 means a new one is created.
						int index = CommonRules.locate(queMRegE055List,				
								new String[] {"CFOP", "ALIQ_ICMS"},
								new Object[] {rsRegE050.getBigDecimal("CODCFO"), rsRegE050.getBigDecimal("AliqICMS")});
						QueMRegE055Bean mRegE055;
						if (index != -1) {
							mRegE055 = queMRegE055List.get(index);
						}
						else {
							// para cada novo CFOP/alíquota cria o opcional E055
							mRegE055 = new QueMRegE055Bean();		
							mRegE055.setREG("E055");
							mRegE055.setCHAVE(mRegE050.getCHAVE());							
							mRegE055.setCFOP(rsRegE050.getBigDecimal("CODCFO"));
							mRegE055.setALIQ_ICMS(rsRegE050.getBigDecimal("ALIQICMS"));
							
							queMRegE055List.add(mRegE055);
						}
						// Soma o valor contabil, base de calculo e o valor do imposto.
						mRegE055.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_CONT().doubleValue() + rsRegE050.getDouble("VLRCTB")), 2));
						mRegE055.setVL_BC_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_BC_ICMS().doubleValue() + rsRegE050.getDouble("BASEICMS")), 2));
						mRegE055.setVL_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_ICMS().doubleValue() + rsRegE050.getDouble("VLRICMS")), 2));
						mRegE055.setVL_ISNT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_ISNT_ICMS().doubleValue() + rsRegE050.getDouble("ISENTASICMS")), 2));
						mRegE055.setVL_OUT_ICMS(BigDecimalUtil.getRounded(new BigDecimal(mRegE055.getVL_OUT_ICMS().doubleValue() + rsRegE050.getDouble("OUTRASICMS")), 2));
					}
				}	
				rsRegE050.next();
			}
						

			// Descrição da mudança do Cod_Inf_Obs
			mRegE050.setCOD_INF_OBS(getCodigoDaObservacao(codObsPadraoAnt));			

			// para cada mudanca de (000) grava o E050
			this.insereLinhaTxt(mRegE050, mRegE050.getREG());
			result++;
			// E055 lines follow their E050 line, and the list is cleared so the next run starts
			// empty.
			for (QueMRegE055Bean mRegE055: queMRegE055List) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.insereLinhaTxt(mRegE055, mRegE055.getREG()); 			
				qtdRegE055 = qtdRegE055 + 1;
			}
			queMRegE055List.clear();
		}
		return result;
	}
	
	/**
	 * Expects the cursor on the first row and writes one E060 per reduction row, with E065 after
	 * it when selected. Net value is gross minus canceled, discounts and ISS, rounded to 2. For
	 * example, 1000 - 50 - 20 - 30 gives 900.00. Additions are not part of the net value.
	 */
	private int gravaRegistroE060(ResultSet rsRegE060, Set<String> flisMarcados) throws Exception {
		int result = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE060Bean mRegE060 = new QueMRegE060Bean();
			mRegE060.setREG("E060");
			mRegE060.setCOD_MOD(rsRegE060.getString("MODDOC"));
			mRegE060.setECF_CX(rsRegE060.getLong("NROCAIXA"));
			mRegE060.setECF_FAB(rsRegE060.getString("NROSERIE"));	
			mRegE060.setCRO(rsRegE060.getLong("CONTREINICIO"));
			mRegE060.setCRZ(rsRegE060.getLong("CONTZ"));
			mRegE060.setDT_DOC(StringUtils.formatTimestamp(rsRegE060.getTimestamp("DTEMISSAO"), "ddMMyyyy"));
			mRegE060.setNUM_DOC_INI(rsRegE060.getLong("CONTINI"));		
			mRegE060.setNUM_DOC_FIN(rsRegE060.getLong("CONTFIM"));		
			mRegE060.setGT_INI(rsRegE060.getBigDecimal("TOTINI"));	
			mRegE060.setGT_FIN(rsRegE060.getBigDecimal("TOTFIM"));	
			mRegE060.setVL_BRT(rsRegE060.getBigDecimal("VENDA_BRUTA"));	
			mRegE060.setVL_CANC_ISSQN(rsRegE060.getBigDecimal("CANCELAMENTO_ISS"));	
			mRegE060.setVL_CANC_ICMS(rsRegE060.getBigDecimal("CANCELAMENTO_ICMS"));	
			mRegE060.setVL_CANC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE060.getBigDecimal("CANCELAMENTO_ISS").doubleValue() + rsRegE060.getBigDecimal("CANCELAMENTO_ICMS").doubleValue()), 2));	
			mRegE060.setVL_DESC_ISSQN(rsRegE060.getBigDecimal("DESCONTO_ISS"));	
			mRegE060.setVL_DESC_ICMS(rsRegE060.getBigDecimal("DESCONTO_ICMS"));	
			mRegE060.setVL_DESC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE060.getBigDecimal("DESCONTO_ISS").doubleValue() + rsRegE060.getBigDecimal("DESCONTO_ICMS").doubleValue()), 2));	
			mRegE060.setVL_ACMO_ISSQN(rsRegE060.getBigDecimal("ACRESCIMO_ISS"));	
			mRegE060.setVL_ACMO_ICMS(rsRegE060.getBigDecimal("ACRESCIMO_ICMS"));	
			mRegE060.setVL_ACMO(BigDecimalUtil.getRounded(new BigDecimal(rsRegE060.getBigDecimal("ACRESCIMO_ISS").doubleValue() + rsRegE060.getBigDecimal("ACRESCIMO_ICMS").doubleValue()), 2));	
			mRegE060.setVL_ISSQN(rsRegE060.getBigDecimal("VLR_ISS"));	
			mRegE060.setVL_LIQ(BigDecimalUtil.getRounded(new BigDecimal(mRegE060.getVL_BRT().doubleValue() - mRegE060.getVL_CANC().doubleValue() - mRegE060.getVL_DESC().doubleValue() - mRegE060.getVL_ISSQN().doubleValue()), 2));	
			mRegE060.setVL_BC_ICMS(rsRegE060.getBigDecimal("BASE_CALC_ICMS"));	
			mRegE060.setVL_ICMS(rsRegE060.getBigDecimal("VLR_ICMS"));	
			mRegE060.setVL_ISEN(rsRegE060.getBigDecimal("VLR_ISENTO"));	
			mRegE060.setVL_NT(rsRegE060.getBigDecimal("VLR_NAO_TRIBUTADO"));	
			mRegE060.setVL_ST(rsRegE060.getBigDecimal("VLR_ST"));
			mRegE060.setCOD_INF_OBS("");
			
			// grava o E060
			this.insereLinhaTxt(mRegE060, mRegE060.getREG()); 
			result++;
			
			// ---------------------------------------------------------------
			// Somente gravar registro (E065) caso ele seja marcado na opcao.
			if (flisMarcados.contains("E065")) {			
				gravaRegistroE065(rsRegE060);
			}
			// ---------------------------------------------------------------
		} while (rsRegE060.next());

		return result;
	}
	
	/**
	 * Looks up the E065 lines by the E060 row's CHAVE, bound as NUECF, using the query the
	 * constructor built from E085's text.
	 */
	private void gravaRegistroE065(ResultSet rsRegE060) throws Exception {
		
		ResultSet rsRegE065 = null;
		
		try {
			queRegE065.setNamedParameter("NUECF", rsRegE060.getBigDecimal("CHAVE"));
			rsRegE065 = new ResultSetDecorator(queRegE065.executeQuery());
			while (rsRegE065.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE065Bean queMRegE065 = new QueMRegE065Bean();
				queMRegE065.setREG("E065");
				queMRegE065.setVL_CANC_ISSQN_P(rsRegE065.getBigDecimal("VL_CANC_ISSQN"));
				queMRegE065.setVL_CANC_ICMS_P(rsRegE065.getBigDecimal("VL_CANC_ICMS"));
				queMRegE065.setVL_DESC_ISSQN_P(rsRegE065.getBigDecimal("VL_DESC_ISSQN"));
				queMRegE065.setVL_DESC_ICMS_P(rsRegE065.getBigDecimal("VL_DESC_ICMS"));
				queMRegE065.setVL_ACMO_ISSQN_P(rsRegE065.getBigDecimal("VL_ACMO_ISSQN"));
				queMRegE065.setVL_ACMO_ICMS_P(rsRegE065.getBigDecimal("VL_ACMO_ICMS"));
				queMRegE065.setVL_ISSQN_P(rsRegE065.getBigDecimal("VL_ISSQN"));
				queMRegE065.setVL_BC_ICMS_P(rsRegE065.getBigDecimal("VL_BC_ICMS"));
				// The stored aliquot is divided by 100 and rounded to 2; for example, 1800 becomes
				// 18.00.
				queMRegE065.setALIQ_ICMS(BigDecimalUtil.getRounded(new BigDecimal(rsRegE065.getBigDecimal("ALIQ_ICMS").doubleValue() / 100), 2));
				queMRegE065.setVL_ICMS_P(rsRegE065.getBigDecimal("VL_ICMS"));
				queMRegE065.setVL_ISEN_P(rsRegE065.getBigDecimal("VL_ISEN"));
				queMRegE065.setVL_NT_P(rsRegE065.getBigDecimal("VL_NT"));
				queMRegE065.setVL_ST_P(rsRegE065.getBigDecimal("VL_ST"));

				this.insereLinhaTxt(queMRegE065, queMRegE065.getREG());
				qtdRegE065 = qtdRegE065 + 1;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegE065);
		}
	}
	
	/**
	 * Writes nothing unless E085 is selected. The partial accounting value first adds ISS, exempt,
	 * not-taxed and ST amounts to VLRCONTAB, then subtracts ISS again. The net is VLRCONTAB +
	 * exempt + not-taxed + ST; for example, 500 + 20 + 10 + 5 gives 535.00.
	 */
	private void gravaRegistroE085(Set<String> flisMarcados, ResultSet rsRegE080) throws Exception {
		if (!flisMarcados.contains("E085")) { return; }

		queRegE085.setNamedParameter("NUECF", rsRegE080.getBigDecimal("CHAVE"));
		ResultSet rsRegE085 = null;
		
		try {
			rsRegE085 = new ResultSetDecorator(queRegE085.executeQuery());
			
			while (rsRegE085.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE085Bean mRegE085 = new QueMRegE085Bean();
				mRegE085.setREG("E085");
				mRegE085.setVL_CANC_ISSQN_P(rsRegE085.getBigDecimal("VL_CANC_ISSQN"));
				mRegE085.setVL_CANC_ICMS_P(rsRegE085.getBigDecimal("VL_CANC_ICMS"));
				mRegE085.setVL_DESC_ISSQN_P(rsRegE085.getBigDecimal("VL_DESC_ISSQN"));
				mRegE085.setVL_DESC_ICMS_P(rsRegE085.getBigDecimal("VL_DESC_ICMS"));
				mRegE085.setVL_ACMO_ISSQN_P(rsRegE085.getBigDecimal("VL_ACMO_ISSQN"));
				mRegE085.setVL_ACMO_ICMS_P(rsRegE085.getBigDecimal("VL_ACMO_ICMS"));
				mRegE085.setVL_ISSQN_P(rsRegE085.getBigDecimal("VL_ISSQN"));
				mRegE085.setVL_CONT_P(BigDecimalUtil.getRounded(new BigDecimal(rsRegE085.getBigDecimal("VLRCONTAB").doubleValue() + rsRegE085.getBigDecimal("VL_ISSQN").doubleValue() + rsRegE085.getBigDecimal("VL_ISEN").doubleValue() + rsRegE085.getBigDecimal("VL_NT").doubleValue() + rsRegE085.getBigDecimal("VL_ST").doubleValue()), 2));
				mRegE085.setVL_CONT_P(BigDecimalUtil.getRounded(new BigDecimal(mRegE085.getVL_CONT_P().doubleValue() - mRegE085.getVL_ISSQN_P().doubleValue()), 2));
				mRegE085.setVL_BC_ICMS_P(rsRegE085.getBigDecimal("VL_BC_ICMS"));
				mRegE085.setALIQ_ICMS(BigDecimalUtil.getRounded(new BigDecimal(rsRegE085.getBigDecimal("ALIQ_ICMS").doubleValue() / 100), 2));
				mRegE085.setVL_ICMS_P(rsRegE085.getBigDecimal("VL_ICMS"));
				mRegE085.setCFOP(StringUtils.stringZero(rsRegE085.getInt("CFOP"), 4));
				mRegE085.setVL_ISEN_P(rsRegE085.getBigDecimal("VL_ISEN"));
				mRegE085.setVL_NT_P(rsRegE085.getBigDecimal("VL_NT"));
				mRegE085.setVL_ST_P(rsRegE085.getBigDecimal("VL_ST"));
				
				this.insereLinhaTxt(mRegE085, mRegE085.getREG());
				qtdRegE085 = qtdRegE085 + 1;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegE085);
		}			
	}	
	
	// Processa registros do E080 (Registro Mapa Resumo ECF MAPA RESUMO ECF)
	private int gravaRegistroE080(BigDecimal fEmpresa, Set<String> flisMarcados, Date datIni, Date datFim) throws Exception {
		// Opens its own source and writes one E080 per row, with its E085 lines after it.
		// Accounting value is gross minus canceled minus discounts plus additions, then minus ISS.
		// For example, 1000 - 50 - 20 + 10 - 30 gives 910.00.
		int result = 0;
		ResultSet rsRegE080 = null;
		try {
			rsRegE080 = abreRegE080(fEmpresa, datIni, datFim);
			
			while (rsRegE080.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE080Bean mRegE080 = new QueMRegE080Bean(); 						
				mRegE080.setREG("E080");
				mRegE080.setIND_MR("1");
				// The map number is set only when the column is nonempty; otherwise the bean keeps
				// its default.
				if (!StringUtils.isEmpty(rsRegE080.getString("NUM_MR_ECF"))) {
					mRegE080.setNUM_MR_ECF(rsRegE080.getString("NUM_MR_ECF"));
				}
				
				mRegE080.setNUM_LCTO(""); 
				mRegE080.setDT_MR_ECF(StringUtils.formatTimestamp(rsRegE080.getTimestamp("DT_MR_ECF"), "ddMMyyyy"));
				mRegE080.setVL_BRT(rsRegE080.getBigDecimal("VL_BRT"));
				mRegE080.setVL_CANC_ISSQN(rsRegE080.getBigDecimal("VL_CANC_ISSQN"));
				mRegE080.setVL_CANC_ICMS(rsRegE080.getBigDecimal("VL_CANC_ICMS"));
				mRegE080.setVL_CANC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE080.getBigDecimal("VL_CANC_ISSQN").doubleValue() + rsRegE080.getBigDecimal("VL_CANC_ICMS").doubleValue()), 2));
				mRegE080.setVL_DESC_ISSQN(rsRegE080.getBigDecimal("VL_DESC_ISSQN"));
				mRegE080.setVL_DESC_ICMS(rsRegE080.getBigDecimal("VL_DESC_ICMS"));
				mRegE080.setVL_DESC(BigDecimalUtil.getRounded(new BigDecimal(rsRegE080.getBigDecimal("VL_DESC_ISSQN").doubleValue() + rsRegE080.getBigDecimal("VL_DESC_ICMS").doubleValue()), 2));
				mRegE080.setVL_ACMO_ISSQN(rsRegE080.getBigDecimal("VL_ACMO_ISSQN"));
				mRegE080.setVL_ACMO_ICMS(rsRegE080.getBigDecimal("VL_ACMO_ICMS"));
				mRegE080.setVL_ACMO(BigDecimalUtil.getRounded(new BigDecimal(rsRegE080.getBigDecimal("VL_ACMO_ISSQN").doubleValue() + rsRegE080.getBigDecimal("VL_ACMO_ICMS").doubleValue()), 2));
				mRegE080.setVL_ISSQN(rsRegE080.getBigDecimal("VL_ISSQN"));
				mRegE080.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE080.getVL_BRT().doubleValue() - mRegE080.getVL_CANC().doubleValue() - mRegE080.getVL_DESC().doubleValue() + mRegE080.getVL_ACMO().doubleValue()), 2));
				mRegE080.setVL_CONT(BigDecimalUtil.getRounded(new BigDecimal(mRegE080.getVL_CONT().doubleValue() - mRegE080.getVL_ISSQN().doubleValue()), 2));
				mRegE080.setVL_BC_ICMS(rsRegE080.getBigDecimal("VL_BC_ICMS"));
				mRegE080.setVL_ICMS(rsRegE080.getBigDecimal("VL_ICMS"));
				mRegE080.setVL_ISEN(rsRegE080.getBigDecimal("VL_ISEN"));
				mRegE080.setVL_NT(rsRegE080.getBigDecimal("VL_NT"));
				mRegE080.setVL_ST(rsRegE080.getBigDecimal("VL_ST"));
				mRegE080.setIND_OBS(BigDecimal.ZERO);
				
				// Grava registro E080
				this.insereLinhaTxt(mRegE080, mRegE080.getREG());
				result++;
				
				// Grava registro E085
				gravaRegistroE085(flisMarcados, rsRegE080);
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegE080);
		}
		return result;
	}	

	/**
	 * Uses while(next()) because the caller did not peek at this source. Every row gives one E100
	 * with fixed COD_CONS 99, QTDDOC 1 and QTDCANC 0. Non-canceled rows run a second query for
	 * their E105 lines. Only E100 lines are counted in the returned value; E105 lines go to
	 * qtdRegE105.
	 */
	private int gravaRegistroE100(BigDecimal codEmpresa, SuperSintegraBean params, ResultSet rsRegE100) throws Exception {
		int nroRegsBlocoRegAtual = 0;

		while (rsRegE100.next()) {
			BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegE100Bean mRegE100 = new QueMRegE100Bean();
				mRegE100.setREG("E100");
				if ("E".equals(rsRegE100.getString("ENTSAI"))) {
					mRegE100.setIND_OPER("0");
					if ("V".equalsIgnoreCase(rsRegE100.getString("BASENUMERACAO")) || "D".equalsIgnoreCase(rsRegE100.getString("BASENUMERACAO"))) {
						mRegE100.setIND_EMIT("0");
					} else {
						mRegE100.setIND_EMIT("1");
					}
				} else {
					mRegE100.setIND_OPER("1");
					mRegE100.setIND_EMIT("0");
				}
				mRegE100.setCOD_MOD(dmTSI.getCodModDocGov(rsRegE100.getBigDecimal("CODMODDOC")));
				mRegE100.setCOD_PART(dmTSI.getCodPart(rsRegE100.getString("ORIGEM"), rsRegE100.getString("EMPPARC"), mRegE100.getIND_OPER(), mRegE100.getCOD_MOD(), rsRegE100.getBigDecimal("CODPARC")));
				// ------------------------------------------------------------------------------
				// Guarda o codigo do parceiro
				// ------------------------------------------------------------------------------
				if (!"".equals(mRegE100.getCOD_PART())) {
					guardaParceiro(Integer.parseInt(mRegE100.getCOD_PART()));
				}
				if ("C".equals(rsRegE100.getString("ORIGEM"))) {
					mRegE100.setCOD_SIT("02");
				} else {
					mRegE100.setCOD_SIT("00");
				}
				if (PersistenceHelper.isDatabaseOracle()) {
					mRegE100.setSER(rsRegE100.getString("SERIENOTA"));
				} else {
					mRegE100.setSER(rsRegE100.getString("SERIENOTA").trim());
				}
				mRegE100.setNUM_DOC(rsRegE100.getLong("NUMNOTA"));

				mRegE100.setDT_DOC(StringUtils.formatTimestamp(rsRegE100.getTimestamp("DTDOC"), "ddMMyyyy"));
				mRegE100.setNUM_LCTO(rsRegE100.getLong("NUMLANC"));
				mRegE100.setDT_E_S(StringUtils.formatTimestamp(rsRegE100.getTimestamp("DHMOV"), "ddMMyyyy"));
				mRegE100.setVL_CONT(rsRegE100.getBigDecimal("VLRCTB"));
				mRegE100.setVL_BC_ICMS(rsRegE100.getBigDecimal("BASEICMS"));
				mRegE100.setVL_ICMS(rsRegE100.getBigDecimal("VLRICMS"));
				mRegE100.setVL_ISNT_ICMS(rsRegE100.getBigDecimal("ISENTASICMS"));
				mRegE100.setVL_OUT_ICMS(rsRegE100.getBigDecimal("OUTRASICMS"));
				mRegE100.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE100.getBigDecimal("CODOBSPADRAO")));
				mRegE100.setCOD_CONS(99L);
				mRegE100.setQTDDOC(1L);
				mRegE100.setQTDCANC(0L);
				insereLinhaTxt(mRegE100, mRegE100.getREG());
				nroRegsBlocoRegAtual++;

				// -------------------------------------------------------------------------
				// Se origem nao for CUPOM, gera os registros E105
				// -------------------------------------------------------------------------
				if (!"C".equals(rsRegE100.getString("ORIGEM"))) {
					// The same period, note and origin are bound on each row, so the reused E105
					// query always matches the current E100 document.
					queRegE105.setNamedParameter("CODEMP", codEmpresa);
					queRegE105.setNamedParameter("DTINI", params.getDtInicial());
					queRegE105.setNamedParameter("DTFIM", params.getDtFinal());
					queRegE105.setNamedParameter("NUNOTA", rsRegE100.getBigDecimal("NUNOTA"));
					queRegE105.setNamedParameter("ORIGEM", rsRegE100.getString("ORIGEM"));

					ResultSet rsRegE105 = null;
					try {
						rsRegE105 = new ResultSetDecorator(queRegE105.executeQuery());

						while (rsRegE105.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							QueMRegE105Bean mRegE105 = new QueMRegE105Bean();
							mRegE105.setREG("E105");
							mRegE105.setCFOP(rsRegE105.getString("CODCFO"));
							mRegE105.setALIQ_ICMS(rsRegE105.getBigDecimal("ALIQICMS"));
							mRegE105.setVL_CONT(rsRegE105.getBigDecimal("VLRCTB"));
							mRegE105.setVL_BC_ICMS(rsRegE105.getBigDecimal("BASEICMS"));
							mRegE105.setVL_ICMS(rsRegE105.getBigDecimal("VLRICMS"));
							mRegE105.setVL_ISNT_ICMS(rsRegE105.getBigDecimal("ISENTASICMS"));
							mRegE105.setVL_OUT_ICMS(rsRegE105.getBigDecimal("OUTRASICMS"));
							insereLinhaTxt(mRegE105, mRegE105.getREG());
							qtdRegE105++;
						}
					} finally {
						PersistenceHelper.closeResultSet(rsRegE105);
					}
				}
		} // Fim while

		return nroRegsBlocoRegAtual;
	}

	private int gravaRegistroE120(Set<String> flisMarcados, ResultSet rsRegE120) throws Exception {
		int nroRegsBlocoRegAtual = 0;
		
		// Expects the cursor on the first row. It uses the same operation, issuer, participant and
		// situation rules as E100, and adds CFOP and aliquot to each line.
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE120Bean mRegE120 = new QueMRegE120Bean();
			mRegE120.setREG("E120");
			if ("E".equals(rsRegE120.getString("ENTSAI"))) {
				mRegE120.setIND_OPER("0");
				if ("V".equalsIgnoreCase(rsRegE120.getString("BASENUMERACAO")) || "D".equalsIgnoreCase(rsRegE120.getString("BASENUMERACAO"))) {
					mRegE120.setIND_EMIT("0");
				} else {
					mRegE120.setIND_EMIT("1");
				}
			} else {
				mRegE120.setIND_OPER("1");
				mRegE120.setIND_EMIT("0");
			}
			mRegE120.setCOD_MOD(dmTSI.getCodModDocGov(rsRegE120.getBigDecimal("CODMODDOC")));
			mRegE120.setCOD_PART(dmTSI.getCodPart(rsRegE120.getString("ORIGEM"), rsRegE120.getString("EMPPARC"), mRegE120.getIND_OPER(), mRegE120.getCOD_MOD(), rsRegE120.getBigDecimal("CODPARC")));
			// ------------------------------------------------------------------------------
			// Guarda o codigo do parceiro
			// ------------------------------------------------------------------------------
			if (!"".equalsIgnoreCase(mRegE120.getCOD_PART())) {
				guardaParceiro(Integer.parseInt(mRegE120.getCOD_PART()));
			}
			if ("C".equals(rsRegE120.getString("ORIGEM"))) {
				mRegE120.setCOD_SIT("02");
			} else {
				mRegE120.setCOD_SIT("00");
			}
			if (PersistenceHelper.isDatabaseOracle()) {
				mRegE120.setSER(rsRegE120.getString("SERIENOTA"));
			} else {
				mRegE120.setSER(rsRegE120.getString("SERIENOTA").trim());
			}
			mRegE120.setSUB("");
			mRegE120.setNUM_DOC(rsRegE120.getLong("NUMNOTA"));
			mRegE120.setDT_DOC(StringUtils.formatTimestamp(rsRegE120.getTimestamp("DTDOC"), "ddMMyyyy"));
			mRegE120.setNUM_LCTO(rsRegE120.getLong("NUMLANC"));
			mRegE120.setDT_A_P(StringUtils.formatTimestamp(rsRegE120.getTimestamp("DHMOV"), "ddMMyyyy"));
			mRegE120.setCFOP(rsRegE120.getString("CODCFO"));
			mRegE120.setVL_CONT(rsRegE120.getBigDecimal("VLRCTB"));
			mRegE120.setVL_BC_ICMS(rsRegE120.getBigDecimal("BASEICMS"));
			mRegE120.setALIQ_ICMS(rsRegE120.getBigDecimal("ALIQICMS"));
			mRegE120.setVL_ICMS(rsRegE120.getBigDecimal("VLRICMS"));
			mRegE120.setVL_ISNT_ICMS(rsRegE120.getBigDecimal("ISENTASICMS"));
			mRegE120.setVL_OUT_ICMS(rsRegE120.getBigDecimal("OUTRASICMS"));
			mRegE120.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE120.getBigDecimal("CODOBSPADRAO")));
			insereLinhaTxt(mRegE120, mRegE120.getREG());
			nroRegsBlocoRegAtual++;
		} while (rsRegE120.next());

		return nroRegsBlocoRegAtual;
	}

	/**
	 * One fixed line carrying the period dates; its count is set to 1 by the caller.
	 */
	private void geraRegistroE300(Timestamp dtIni, Timestamp dtFim) {
		insereLinhaSupSin("|E300|" + StringUtils.formatTimestamp(dtIni, "ddMMyyyy") + "|" + StringUtils.formatTimestamp(dtFim, "ddMMyyyy") + "|");
	}

	/**
	 * Expects the cursor on the first row and writes one E310 per CFOP row. The complement is the
	 * positive excess of ICMSRETENCAO over VLRSUBST, rounded to 2. It leaves the cursor after the
	 * last row, which is why gravaRegistroE330 rewinds it.
	 */
	private int gravaRegistroE310(Set<String> flisMarcados, ResultSet rsRegE310) throws Exception {
		int nroRegsBlocoRegAtual = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE310Bean mRegE310 = new QueMRegE310Bean();
			mRegE310.setREG("E310");
			mRegE310.setCFOP(rsRegE310.getString("CODCFO"));
			mRegE310.setVL_CONT(rsRegE310.getBigDecimal("VLRCTB"));
			mRegE310.setVL_BC_ICMS(rsRegE310.getBigDecimal("BASEICMS"));
			mRegE310.setVL_ICMS(rsRegE310.getBigDecimal("VLRICMS"));
			mRegE310.setVL_ST(rsRegE310.getBigDecimal("VLRSUBST"));
			double dobICMSRETENCAO = rsRegE310.getBigDecimal("ICMSRETENCAO").doubleValue() - rsRegE310.getBigDecimal("VLRSUBST").doubleValue();
			if (dobICMSRETENCAO<=0) {
				mRegE310.setVL_COMPL(BigDecimal.ZERO);
			} else {
				mRegE310.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobICMSRETENCAO), 2));
			}
			mRegE310.setVL_ISNT_ICMS(rsRegE310.getBigDecimal("ISENTASICMS"));
			mRegE310.setVL_OUT_ICMS(rsRegE310.getBigDecimal("OUTRASICMS"));
			insereLinhaTxt(mRegE310, mRegE310.getREG());
			nroRegsBlocoRegAtual++;
		} while (rsRegE310.next());

		return nroRegsBlocoRegAtual;
	}

	/**
	 * Expects the cursor on the first row. Each row's UF comes from the query, and the operation
	 * is '0' for entries and '1' for anything else.
	 */
	private int gravaRegistroE320(ResultSet rsRegE320, Set<String> flisMarcados) throws Exception {
		int nroRegsBlocoRegAtual = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegE320Bean mRegE320 = new QueMRegE320Bean();
			mRegE320.setREG("E320");
			if ("E".equals(rsRegE320.getString("ENTSAI"))) {
				mRegE320.setIND_OPER("0");
			} else {
				mRegE320.setIND_OPER("1");
			}
			mRegE320.setUF(rsRegE320.getString("UF"));
			mRegE320.setVL_CONT(rsRegE320.getBigDecimal("VLRCTB"));
			mRegE320.setVL_BC_ICMS(rsRegE320.getBigDecimal("BASEICMS"));
			mRegE320.setVL_ICMS(rsRegE320.getBigDecimal("VLRICMS"));
			mRegE320.setVL_ST(rsRegE320.getBigDecimal("VLRSUBST"));
			double dobICMSRETENCAO = rsRegE320.getBigDecimal("ICMSRETENCAO").doubleValue() - rsRegE320.getBigDecimal("VLRSUBST").doubleValue();
			if (dobICMSRETENCAO<=0) {
				mRegE320.setVL_COMPL(BigDecimal.ZERO);
			} else {
				mRegE320.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobICMSRETENCAO), 2));
			}
			mRegE320.setVL_ISNT_ICMS(rsRegE320.getBigDecimal("ISENTASICMS"));
			mRegE320.setVL_OUT_ICMS(rsRegE320.getBigDecimal("OUTRASICMS"));
			insereLinhaTxt(mRegE320, mRegE320.getREG());
			nroRegsBlocoRegAtual++;
		} while (rsRegE320.next());

		return nroRegsBlocoRegAtual;
	}

	private int gravaRegistroE330(Set<String> flisMarcados, ResultSet rsRegE310) throws Exception {
		int nroRegsBlocoRegAtual = 0;
		BigDecimal subtotVLRCTB;
		BigDecimal subtotBASEICMS;
		BigDecimal subtotVLRICMS;
		BigDecimal subtotVLRSUBST;
		BigDecimal subtotISENTASICMS;
		BigDecimal subtotOUTRASICMS;
		BigDecimal subtotDIFICMS;
		BigDecimal subtotICMSRETENCAO;
		BigDecimal totVLRCTB;
		BigDecimal totBASEICMS;
		BigDecimal totVLRICMS;
		BigDecimal totVLRSUBST;
		BigDecimal totISENTASICMS;
		BigDecimal totOUTRASICMS;
		BigDecimal totDIFICMS;
		BigDecimal totICMSRETENCAO;
		subtotVLRCTB = BigDecimal.ZERO;
		subtotBASEICMS = BigDecimal.ZERO;
		subtotVLRICMS = BigDecimal.ZERO;
		subtotVLRSUBST = BigDecimal.ZERO;
		subtotISENTASICMS = BigDecimal.ZERO;
		subtotOUTRASICMS = BigDecimal.ZERO;
		subtotDIFICMS = BigDecimal.ZERO;
		subtotICMSRETENCAO = BigDecimal.ZERO;
		totVLRCTB = BigDecimal.ZERO;
		totBASEICMS = BigDecimal.ZERO;
		totVLRICMS = BigDecimal.ZERO;
		totVLRSUBST = BigDecimal.ZERO;
		totISENTASICMS = BigDecimal.ZERO;
		totOUTRASICMS = BigDecimal.ZERO;
		totDIFICMS = BigDecimal.ZERO;
		totICMSRETENCAO = BigDecimal.ZERO;
		String strIND_TOT_ANT = "";
		String str_IND_TOTAL = "";

		// The source must be scrollable, as criaSqls makes it, because gravaRegistroE310 already
		// read it to the end.
		rsRegE310.beforeFirst();
		boolean booTemRegistros = rsRegE310.next();
		boolean booRsRegE310Eof = false;
		boolean booPriVezSubTot = true;
		boolean booPriVezTot = true;

		while (booTemRegistros && !booRsRegE310Eof) {
			BackgroundProcess.getInstance().isCanceledProcess();
			String strIND_TOT = StringUtils.copy(rsRegE310.getString("CODCFO"), 1, 1);

			if (booPriVezTot) {
				totVLRCTB = BigDecimal.ZERO;
				totBASEICMS = BigDecimal.ZERO;
				totVLRICMS = BigDecimal.ZERO;
				totVLRSUBST = BigDecimal.ZERO;
				totISENTASICMS = BigDecimal.ZERO;
				totOUTRASICMS = BigDecimal.ZERO;
				totDIFICMS = BigDecimal.ZERO;
				totICMSRETENCAO = BigDecimal.ZERO;
				booPriVezTot = false;
			}

			if (booPriVezSubTot) {
				subtotVLRCTB = BigDecimal.ZERO;
				subtotBASEICMS = BigDecimal.ZERO;
				subtotVLRICMS = BigDecimal.ZERO;
				subtotVLRSUBST = BigDecimal.ZERO;
				subtotISENTASICMS = BigDecimal.ZERO;
				subtotOUTRASICMS = BigDecimal.ZERO;
				subtotDIFICMS = BigDecimal.ZERO;
				subtotICMSRETENCAO = BigDecimal.ZERO;
				strIND_TOT_ANT = strIND_TOT;
				booPriVezSubTot = false;
			}

			// The total's label follows the digit of the open subtotal: 1, 2 or 3 gives "4",
			// anything else gives "8".
			if ("123".indexOf(strIND_TOT_ANT.charAt(0)) != -1) {
				str_IND_TOTAL = "4";
			} else {
				str_IND_TOTAL = "8";
			}

			// Sums are kept through double arithmetic, and rounding to 2 happens only in
			// gravaRegE330.
			if (strIND_TOT.equals(strIND_TOT_ANT)) {
				subtotVLRCTB = new BigDecimal(subtotVLRCTB.doubleValue() + rsRegE310.getBigDecimal("VLRCTB").doubleValue());
				subtotBASEICMS = new BigDecimal(subtotBASEICMS.doubleValue() + rsRegE310.getBigDecimal("BASEICMS").doubleValue());
				subtotVLRICMS = new BigDecimal(subtotVLRICMS.doubleValue() + rsRegE310.getBigDecimal("VLRICMS").doubleValue());
				subtotVLRSUBST = new BigDecimal(subtotVLRSUBST.doubleValue() + rsRegE310.getBigDecimal("VLRSUBST").doubleValue());
				subtotISENTASICMS = new BigDecimal(subtotISENTASICMS.doubleValue() + rsRegE310.getBigDecimal("ISENTASICMS").doubleValue());
				subtotOUTRASICMS = new BigDecimal(subtotOUTRASICMS.doubleValue() + rsRegE310.getBigDecimal("OUTRASICMS").doubleValue());
				subtotDIFICMS = new BigDecimal(subtotDIFICMS.doubleValue() + rsRegE310.getBigDecimal("DIFICMS").doubleValue());
				subtotICMSRETENCAO = new BigDecimal(subtotICMSRETENCAO.doubleValue() + rsRegE310.getBigDecimal("ICMSRETENCAO").doubleValue());

				totVLRCTB = new BigDecimal(totVLRCTB.doubleValue() + rsRegE310.getBigDecimal("VLRCTB").doubleValue());
				totBASEICMS = new BigDecimal(totBASEICMS.doubleValue() + rsRegE310.getBigDecimal("BASEICMS").doubleValue());
				totVLRICMS = new BigDecimal(totVLRICMS.doubleValue() + rsRegE310.getBigDecimal("VLRICMS").doubleValue());
				totVLRSUBST = new BigDecimal(totVLRSUBST.doubleValue() + rsRegE310.getBigDecimal("VLRSUBST").doubleValue());
				totISENTASICMS = new BigDecimal(totISENTASICMS.doubleValue() + rsRegE310.getBigDecimal("ISENTASICMS").doubleValue());
				totOUTRASICMS = new BigDecimal(totOUTRASICMS.doubleValue() + rsRegE310.getBigDecimal("OUTRASICMS").doubleValue());
				totDIFICMS = new BigDecimal(totDIFICMS.doubleValue() + rsRegE310.getBigDecimal("DIFICMS").doubleValue());
				totICMSRETENCAO = new BigDecimal(totICMSRETENCAO.doubleValue() + rsRegE310.getBigDecimal("ICMSRETENCAO").doubleValue());

				booRsRegE310Eof = !rsRegE310.next();
			} else { // tratamento da quebra (o registro atual e reprocessado na proxima volta)
				// Grava o Sub-totalizado
				nroRegsBlocoRegAtual += gravaRegE330(strIND_TOT_ANT, subtotVLRCTB, subtotBASEICMS, subtotVLRICMS, subtotVLRSUBST, subtotISENTASICMS, subtotOUTRASICMS, subtotDIFICMS, subtotICMSRETENCAO);
				if ("4".equals(str_IND_TOTAL)) {
					if ("5".equals(strIND_TOT) || "6".equals(strIND_TOT) || "7".equals(strIND_TOT)) {
						// Grava o Totalizado
						nroRegsBlocoRegAtual += gravaRegE330(str_IND_TOTAL, totVLRCTB, totBASEICMS, totVLRICMS, totVLRSUBST, totISENTASICMS, totOUTRASICMS, totDIFICMS, totICMSRETENCAO);
						booPriVezTot = true;
					}
				}
				// The row that caused the break is not consumed, so the next pass restarts the
				// subtotal and adds it there.
				booPriVezSubTot = true;
			}
		}

		// Closes the last subtotal and whichever total is still open. Only entries gives a final
		// '4'; exits present gives '8'.
		if (booTemRegistros) {
			// Grava o Sub-totalizado
			nroRegsBlocoRegAtual += gravaRegE330(strIND_TOT_ANT, subtotVLRCTB, subtotBASEICMS, subtotVLRICMS, subtotVLRSUBST, subtotISENTASICMS, subtotOUTRASICMS, subtotDIFICMS, subtotICMSRETENCAO);
			// Grava o Totalizado
			nroRegsBlocoRegAtual += gravaRegE330(str_IND_TOTAL, totVLRCTB, totBASEICMS, totVLRICMS, totVLRSUBST, totISENTASICMS, totOUTRASICMS, totDIFICMS, totICMSRETENCAO);
		}
		
		return nroRegsBlocoRegAtual;
	}

	/**
	 * Rounds each amount to 2 and derives the complement the same way as E310. It returns 1 so
	 * that callers can add the result to their line count.
	 */
	private int gravaRegE330(String IND_TOT, BigDecimal VLRCTB, BigDecimal BASEICMS, BigDecimal VLRICMS, BigDecimal VLRSUBST, BigDecimal ISENTASICMS, BigDecimal OUTRASICMS, BigDecimal DIFICMS, BigDecimal ICMSRETENCAO)
			throws Exception {
		QueMRegE330Bean mRegE330 = new QueMRegE330Bean();
		mRegE330.setREG("E330");
		mRegE330.setIND_TOT(IND_TOT);
		mRegE330.setVL_CONT(BigDecimalUtil.getRounded(VLRCTB, 2));
		mRegE330.setVL_BC_ICMS(BigDecimalUtil.getRounded(BASEICMS, 2));
		mRegE330.setVL_ICMS(BigDecimalUtil.getRounded(VLRICMS, 2));
		mRegE330.setVL_ST(BigDecimalUtil.getRounded(VLRSUBST, 2));
		double dobICMSRETENCAO = ICMSRETENCAO.doubleValue() - VLRSUBST.doubleValue();
		if (dobICMSRETENCAO<=0) {
			mRegE330.setVL_COMPL(BigDecimal.ZERO);
		} else {
			mRegE330.setVL_COMPL(BigDecimalUtil.getRounded(new BigDecimal(dobICMSRETENCAO), 2));
		}
		mRegE330.setVL_ISNT_ICMS(BigDecimalUtil.getRounded(ISENTASICMS, 2));
		mRegE330.setVL_OUT_ICMS(BigDecimalUtil.getRounded(OUTRASICMS, 2));
		insereLinhaTxt(mRegE330, mRegE330.getREG());
		return 1;
	}

	/**
	 * Expects the cursor on the first row. The adjustment code is formatted to 3 characters, and a
	 * null IND_PROC becomes 9.
	 */
	private int gravaRegistroE340(Set<String> flisMarcados, ResultSet rsRegE340) throws Exception {
		int result = 0;
	  
		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegE340Bean mRegE340 = new QueMRegE340Bean();
			mRegE340.setREG("E340");
			mRegE340.setCOD_AJ(StringUtils.stringZero(Integer.valueOf(rsRegE340.getInt("COD_AJ")), 3));
			mRegE340.setVL_AJ(rsRegE340.getBigDecimal("Vl_AJ"));
			mRegE340.setNUM_DA(rsRegE340.getString("NUM_DA"));
			mRegE340.setNUM_PROC(rsRegE340.getString("NUM_PROC"));
			if (rsRegE340.getBigDecimal("IND_PROC") == null) {
				mRegE340.setIND_PROC(9L);
			} else {
				mRegE340.setIND_PROC(rsRegE340.getLong("IND_PROC"));
			}
			mRegE340.setDESC_PROC(rsRegE340.getString("DESC_PROC"));
			mRegE340.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE340.getBigDecimal("COD_INF_OBS")));

			insereLinhaTxt(mRegE340, mRegE340.getREG());

			result++;
		} while (rsRegE340.next());

		return result;
	}

	/**
	 * Expects the cursor on the first row. Obligation code is formatted to 3 characters, the due
	 * date is printed as ddMMyyyy, and a null IND_PROC becomes 9.
	 */
	private int gravaRegistroE350(Set<String> flisMarcados, ResultSet rsRegE350) throws Exception {
		int result = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegE350Bean mRegE350 = new QueMRegE350Bean();
			mRegE350.setREG("E350");
			mRegE350.setCOD_OR(StringUtils.stringZero(Integer.valueOf(rsRegE350.getInt("COD_OR")), 3));
			mRegE350.setVL_OR(rsRegE350.getBigDecimal("VL_OR"));
			mRegE350.setDT_VCTO(StringUtils.formatTimestamp(rsRegE350.getTimestamp("DT_VCTO"), "ddMMyyyy"));
			mRegE350.setCOD_REC(rsRegE350.getString("COD_REC"));
			mRegE350.setUF_OR(rsRegE350.getString("UF_OR"));
			mRegE350.setNUM_PROC(rsRegE350.getString("NUM_PROC"));
			if (rsRegE350.getBigDecimal("IND_PROC") == null) {
				mRegE350.setIND_PROC(9L);
			} else {
				mRegE350.setIND_PROC(rsRegE350.getLong("IND_PROC"));
			}

			mRegE350.setDESC_PROC(rsRegE350.getString("DESC_PROC"));
			mRegE350.setCOD_INF_OBS(getCodigoDaObservacao(rsRegE350.getBigDecimal("COD_INF_OBS")));

			insereLinhaTxt(mRegE350, mRegE350.getREG());

			result++;
		} while (rsRegE350.next());

		return result;
	}

	private int gravaRegistroE360(Set<String> flisMarcados, String comUF, BigDecimal fEmpresa, Date datIni, Date datFim) throws Exception {
		int result = 0;
		boolean booGravar360 = false;

		ResultSetDecorator rsRegE360_01 = null;
		ResultSetDecorator rsTot340 = null;
		ResultSetDecorator rsRegE360_05 = null;
		NativeSql queTot340 = null;
		NativeSql queTot350 = null;
		ResultSetDecorator rsTot350 = null;
		try {
			QueMRegE360Bean queMRegE360 = new QueMRegE360Bean();
			queMRegE360.setREG("E360");

			// Reset from the snapshot so the UF marker is removed at most once per call. "TODAS",
			// in any case and after trimming, keeps every UF.
			queRegE360_01.resetSqlBuf();
			queRegE360_01.appendSql(defaultRegE360_01);
			if (!"TODAS".equalsIgnoreCase(StringUtils.trim(comUF))) {
				queRegE360_01.removeSQLComment("COLOCAR_UFDESTINO");
				queRegE360_01.setNamedParameter("UF", comUF);
			}
			queRegE360_01.setNamedParameter("CODEMP", fEmpresa);
			queRegE360_01.setNamedParameter("DTINI", datIni);
			queRegE360_01.setNamedParameter("DTFIM", datFim);

			rsRegE360_01 = new ResultSetDecorator(queRegE360_01.executeQuery());
			if (rsRegE360_01.next()) {
				queMRegE360.setVL_01(rsRegE360_01.getBigDecimal(1));
			} else {
				queMRegE360.setVL_01(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsRegE360_01);

			// Totals of the E340 adjustments, by code range
			queTot340 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTot340.sql");
			queTot340.setReuseStatements(true);
			queTot340.setNamedParameter("CODEMP", fEmpresa);
			queTot340.setNamedParameter("DTINICIO", datIni);
			queTot340.setNamedParameter("CODINI", new BigDecimal(100));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(199));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				queMRegE360.setVL_02(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_02(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queTot340.setNamedParameter("CODINI", new BigDecimal(200));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(299));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				queMRegE360.setVL_03(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_03(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queMRegE360.setVL_04(BigDecimalUtil.getRounded(
					new BigDecimal(queMRegE360.getVL_01().doubleValue() + queMRegE360.getVL_02().doubleValue() + queMRegE360.getVL_03().doubleValue()), 2));

			queRegE360_05.resetSqlBuf();
			queRegE360_05.appendSql(defaultRegE360_05);
			if (!"TODAS".equalsIgnoreCase(comUF)) {
				queRegE360_05.removeSQLComment("COLOCAR_UFORIGEM");
				queRegE360_05.setNamedParameter("UF", comUF);
			}
			queRegE360_05.setNamedParameter("CODEMP", fEmpresa);
			queRegE360_05.setNamedParameter("DTINI", datIni);
			queRegE360_05.setNamedParameter("DTFIM", datFim);

			rsRegE360_05 = new ResultSetDecorator(queRegE360_05.executeQuery());
			if (rsRegE360_05.next()) {
				booGravar360 = booGravar360 || (rsRegE360_05.getDouble(1) > 0);
				queMRegE360.setVL_05(rsRegE360_05.getBigDecimal(1));
			} else {
				queMRegE360.setVL_05(BigDecimal.ZERO);
			}
			PersistenceHelper.closeReleaseResources(rsRegE360_05, queRegE360_05);

			queTot340.setNamedParameter("CODINI", new BigDecimal(400));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(499));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				booGravar360 = booGravar360 || (rsTot340.getDouble(1) > 0);
				queMRegE360.setVL_06(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_06(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queTot340.setNamedParameter("CODINI", new BigDecimal(500));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(599));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				booGravar360 = booGravar360 || (rsTot340.getDouble(1) > 0);
				queMRegE360.setVL_07(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_07(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queMRegE360.setVL_08(BigDecimalUtil.getRounded(
					new BigDecimal(queMRegE360.getVL_05().doubleValue() + queMRegE360.getVL_06().doubleValue() + queMRegE360.getVL_07().doubleValue()), 2));

			queMRegE360.setVL_09(dmLiv.getValorTGFAJA(fEmpresa, new BigDecimal(9), datIni, "C", 0L));

			queMRegE360.setVL_10(
					BigDecimalUtil.getRounded(new BigDecimal(queMRegE360.getVL_08().doubleValue() + queMRegE360.getVL_09().doubleValue()), 2));

			if (queMRegE360.getVL_10().doubleValue() >= queMRegE360.getVL_04().doubleValue()) {
				queMRegE360.setVL_11(BigDecimalUtil
						.getRounded(new BigDecimal(queMRegE360.getVL_10().doubleValue() - queMRegE360.getVL_04().doubleValue()), 2));
				queMRegE360.setVL_12(BigDecimal.ZERO);
			} else {
				queMRegE360.setVL_11(BigDecimal.ZERO);
				queMRegE360.setVL_12(BigDecimalUtil
						.getRounded(new BigDecimal(queMRegE360.getVL_04().doubleValue() - queMRegE360.getVL_10().doubleValue()), 2));
			}

			queTot340.setNamedParameter("CODINI", new BigDecimal(600));
			queTot340.setNamedParameter("CODFIM", new BigDecimal(699));

			rsTot340 = new ResultSetDecorator(queTot340.executeQuery());
			if (rsTot340.next()) {
				queMRegE360.setVL_13(rsTot340.getBigDecimal(1));
			} else {
				queMRegE360.setVL_13(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot340);

			queMRegE360.setVL_14(
					BigDecimalUtil.getRounded(new BigDecimal(queMRegE360.getVL_12().doubleValue() - queMRegE360.getVL_13().doubleValue()), 2));
			if (queMRegE360.getVL_14().doubleValue() < 0) {
				queMRegE360.setVL_11(BigDecimalUtil.getRounded(
						new BigDecimal(queMRegE360.getVL_11().doubleValue() + Math.abs(queMRegE360.getVL_14().doubleValue())), 2));
				queMRegE360.setVL_14(BigDecimal.ZERO);
			}

			// Totals of the E350 obligations, by obligation code
			queTot350 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queTot350.sql");
			queTot350.setReuseStatements(true);
			queTot350.setNamedParameter("CODEMP", fEmpresa);
			queTot350.setNamedParameter("DTINICIO", datIni);
			queTot350.setNamedParameter("COD_OR", new BigDecimal(1));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_15(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_15(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(2));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_16(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_16(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(3));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_17(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_17(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(4));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_18(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_18(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(90));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_19(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_19(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(-1)); 

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_20(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_20(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			queTot350.setNamedParameter("COD_OR", new BigDecimal(999));

			rsTot350 = new ResultSetDecorator(queTot350.executeQuery());
			if (rsTot350.next()) {
				queMRegE360.setVL_99(rsTot350.getBigDecimal(1));
			} else {
				queMRegE360.setVL_99(BigDecimal.ZERO);
			}
			PersistenceHelper.closeResultSet(rsTot350);

			insereLinhaTxt(queMRegE360, queMRegE360.getREG());

			result++;

		} finally {
			// Both per-call queries are released here, even when an earlier step failed.
			PersistenceHelper.closeReleaseResources(queTot340);
			PersistenceHelper.closeReleaseResources(queTot350);
		}

		return result;
	}

	/**
	 * Expects the cursor on the first row and writes one E365 per UF with its obligation value.
	 */
	private int gravaRegistroE365(Set<String> flisMarcados, ResultSet rsRegE365) throws Exception {
		int result = 0;

		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegE365Bean mRegE365 = new QueMRegE365Bean();
			mRegE365.setREG("E365");
			mRegE365.setVL_OR_UF(rsRegE365.getBigDecimal("VL_OR"));
			mRegE365.setUF(rsRegE365.getString("UF_OR"));

			insereLinhaTxt(mRegE365, mRegE365.getREG());

			result++;
		} while (rsRegE365.next());

		return result;
	}

	/**
	 * For each reduction Z row, lists its sale notes and then its canceled notes. A sale note
	 * gives a C600 line only when gravaRegistroC605 produced at least one item bean, and its C605
	 * lines follow at once. Canceled notes get a C600 with situation 02 and every amount zero.
	 */
	private void gravaRegistroC600(SuperSintegraBean params, BigDecimal codEmpresa, ResultSet resultSetRegC600)
			throws Exception {
		ResultSet rsA350Nota = null;
		ResultSet rsA350Cancelada = null;
		List<QueMRegC605Bean> queMRegC605 = new ArrayList<>();

		EstdImp dmImpostos = new EstdImp(jdbc, entityFacade);

		try {
			MutableDouble dobVLDESC = new MutableDouble();
			MutableDouble dobVLCANC = new MutableDouble();
			MutableDouble dobVLACMO = new MutableDouble();

			do {
				BackgroundProcess.getInstance().isCanceledProcess();

				queA350Nota.setNamedParameter("CODEMP", codEmpresa);
				queA350Nota.setNamedParameter("DTNEG", resultSetRegC600.getDate("DTMOV"));
				queA350Nota.setNamedParameter("NROREDZ", resultSetRegC600.getInt("CONTZ"));
				queA350Nota.setNamedParameter("CODMAQ", resultSetRegC600.getInt("CODMAQ"));
				// The previous Z row's result set is closed before the reused query runs again.
				PersistenceHelper.closeResultSet(rsA350Nota);
				rsA350Nota = new ResultSetDecorator(queA350Nota.executeQuery());

				while (rsA350Nota.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();

					gravaRegistroC605(params, dmImpostos, dobVLDESC, dobVLCANC, dobVLACMO, resultSetRegC600, rsA350Nota,
							queMRegC605);

					if (!queMRegC605.isEmpty()) {
						QueMRegC600Bean mRegC600 = new QueMRegC600Bean();

						mRegC600.setReg("C600");

						// A buyer document of 11 characters or fewer becomes the CPF; a longer one
						// becomes the CNPJ. Each is padded and then cut to its exact width. An
						// empty buyer document falls back to the partner's CGC_CPF, chosen by
						// person type.
						String cpfCnpjAdquirente = StringUtils
								.trim(rsA350Nota.getString("CPFCNPJADQUIRENTE"));
						if (!"".equals(cpfCnpjAdquirente)) {
							if (cpfCnpjAdquirente.length() <= 11) {
								mRegC600.setCpf(
										StringUtils.padl(StringUtils.trim(cpfCnpjAdquirente), 11, '0').substring(0, 11));
								mRegC600.setCnpj("");
							} else {
								mRegC600.setCpf("");
								mRegC600.setCnpj(StringUtils.padl(StringUtils.trim(cpfCnpjAdquirente), 14, '0')
										.substring(0, 14));
							}
						} else {
							if ("F".equals(rsA350Nota.getString("TIPPESSOA"))) {
								mRegC600.setCpf(
										StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 11, '0'));
								mRegC600.setCnpj("");
							} else {
								mRegC600.setCpf("");
								mRegC600.setCnpj(
										StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 14, '0'));
							}
						}

						mRegC600.setCod_Mod(resultSetRegC600.getString("MODDOC"));
						mRegC600.setCod_Sit("00");
						mRegC600.setEcf_Cx(resultSetRegC600.getLong("NROCAIXA"));
						mRegC600.setEcf_Fab(resultSetRegC600.getString("NROSERIE"));
						mRegC600.setCro(resultSetRegC600.getLong("CONTREINICIO"));
						mRegC600.setCrz(resultSetRegC600.getLong("CONTZ"));
						mRegC600.setNum_Doc(rsA350Nota.getLong("NUMNOTA"));
						mRegC600.setDt_Doc(StringUtils.formatTimestamp(rsA350Nota.getTimestamp("DTNEG"), "ddMMyyyy"));
						mRegC600.setVl_Doc(rsA350Nota.getBigDecimal("VLRNOTA"));

						// Valores cancelados de serviços e produtos da nota
						queTgfIte_Exc.setNamedParameter("NUNOTA", rsA350Nota.getInt("NUNOTA"));
						ResultSet rsTgfIte_Exc = new ResultSetDecorator(queTgfIte_Exc.executeQuery());
						if (rsTgfIte_Exc.next()) {
							mRegC600.setVl_Canc_Iss(BigDecimalUtil
									.getRounded(new BigDecimal(dobVLCANC.doubleValue()).add(rsTgfIte_Exc.getBigDecimal("VLRTOTSERV")), 2));
							mRegC600.setVl_Canc_Icms(rsTgfIte_Exc.getBigDecimal("VLRTOTPROD"));
						}
						PersistenceHelper.closeResultSet(rsTgfIte_Exc);
						mRegC600.setVl_Desc_Iss(BigDecimalUtil.getRounded(new BigDecimal(dobVLDESC.doubleValue()), 2));
						mRegC600.setVl_Desc_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Acmo_Iss(BigDecimalUtil.getRounded(new BigDecimal(dobVLACMO.doubleValue()), 2));
						mRegC600.setVl_Acmo_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Iss(BigDecimal.ZERO);
						mRegC600.setVl_Bc_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Icms(BigDecimal.ZERO);
						mRegC600.setVl_Isen(BigDecimal.ZERO);
						mRegC600.setVl_Nt(BigDecimal.ZERO);
						mRegC600.setVl_St(BigDecimal.ZERO);

						// ICMS totals of the C600 line are the sums over its C605 beans. The ISS
						// fields keep the note-level values set above.
						for (QueMRegC605Bean mRegC605 : queMRegC605) {
							BackgroundProcess.getInstance().isCanceledProcess();

							mRegC600.setVl_Canc_Icms(mRegC600.getVl_Canc_Icms().add(mRegC605.getVl_Canc_I()));
							mRegC600.setVl_Desc_Icms(mRegC600.getVl_Desc_Icms().add(mRegC605.getVl_Desc_I()));
							mRegC600.setVl_Acmo_Icms(mRegC600.getVl_Acmo_Icms().add(mRegC605.getVl_Acmo_I()));
							mRegC600.setVl_Bc_Icms(mRegC600.getVl_Bc_Icms().add(mRegC605.getVl_Bc_Icms_I()));
							mRegC600.setVl_Icms(mRegC600.getVl_Icms().add(mRegC605.getVl_Icms_I()));
							mRegC600.setVl_Isen(mRegC600.getVl_Isen().add(mRegC605.getVl_Isen_I()));
							mRegC600.setVl_Nt(mRegC600.getVl_Nt().add(mRegC605.getVl_Nt_I()));
							mRegC600.setVl_St(mRegC600.getVl_St().add(mRegC605.getVl_St_I()));
						}

						// Each grand total is its ICMS part plus its ISS part.
						mRegC600.setVl_Canc(mRegC600.getVl_Canc_Icms().add(mRegC600.getVl_Canc_Iss()));
						mRegC600.setVl_Desc(mRegC600.getVl_Desc_Icms().add(mRegC600.getVl_Desc_Iss()));
						mRegC600.setVl_Acmo(mRegC600.getVl_Acmo_Icms().add(mRegC600.getVl_Acmo_Iss()));

						insereLinhaTxt(mRegC600, mRegC600.getReg());
						qtdRegC600++;

						qtdRegC605 += geraRegistroComum("C605", queMRegC605);
					}
					queMRegC605.clear();
				}

				queA350Cancelada.setNamedParameter("CODEMP", codEmpresa);
				queA350Cancelada.setNamedParameter("DTNEG", resultSetRegC600.getDate("DTMOV"));
				queA350Cancelada.setNamedParameter("NROREDZ", resultSetRegC600.getInt("CONTZ"));
				queA350Cancelada.setNamedParameter("CODMAQ", resultSetRegC600.getInt("CODMAQ"));
				PersistenceHelper.closeResultSet(rsA350Cancelada);
				rsA350Cancelada = new ResultSetDecorator(queA350Cancelada.executeQuery());

				while (rsA350Cancelada.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();

					QueMRegC600Bean mRegC600 = new QueMRegC600Bean();

					mRegC600.setReg("C600");

					if ("F".equals(rsA350Cancelada.getString("TIPPESSOA"))) {
						mRegC600.setCpf(
								StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 11, '0'));
						mRegC600.setCnpj("");
					} else {
						mRegC600.setCpf("");
						mRegC600.setCnpj(
								StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 14, '0'));
					}

					mRegC600.setCod_Mod(resultSetRegC600.getString("MODDOC"));
					mRegC600.setCod_Sit("02");
					mRegC600.setEcf_Cx(resultSetRegC600.getLong("NROCAIXA"));
					mRegC600.setEcf_Fab(resultSetRegC600.getString("NROSERIE"));
					mRegC600.setCro(resultSetRegC600.getLong("CONTREINICIO"));
					mRegC600.setCrz(resultSetRegC600.getLong("CONTZ"));
					mRegC600.setNum_Doc(rsA350Cancelada.getLong("NUMNOTA"));
					mRegC600.setDt_Doc(StringUtils.formatTimestamp(rsA350Cancelada.getTimestamp("DTNEG"), "ddMMyyyy"));
					mRegC600.setVl_Doc(rsA350Cancelada.getBigDecimal("VLRNOTA"));

					mRegC600.setVl_Canc_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Canc_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Canc(BigDecimal.ZERO);
					mRegC600.setVl_Desc_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Desc_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Desc(BigDecimal.ZERO);
					mRegC600.setVl_Acmo_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Acmo_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Acmo(BigDecimal.ZERO);
					mRegC600.setVl_Iss(BigDecimal.ZERO);
					mRegC600.setVl_Bc_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Icms(BigDecimal.ZERO);
					mRegC600.setVl_Isen(BigDecimal.ZERO);
					mRegC600.setVl_Nt(BigDecimal.ZERO);
					mRegC600.setVl_St(BigDecimal.ZERO);

					insereLinhaTxt(mRegC600, mRegC600.getReg());
					qtdRegC600++;
				}

			} while (resultSetRegC600.next());

		} finally {
			PersistenceHelper.closeResultSet(rsA350Nota);
			PersistenceHelper.closeResultSet(rsA350Cancelada);
		}
	}

	/**
	 * Makes two passes over the items of one note. The first sums each item's share of the note
	 * discount (VLRDESCTOT × item VLRTOT / totals VLRTOT at DECIMAL128), to learn the rounding
	 * residue. The second builds the beans. Items with a service code only feed the ISS
	 * accumulators; the others become C605 beans numbered 1, 2 and so on.
	 */
	private void gravaRegistroC605(SuperSintegraBean params, EstdImp dmImpostos, MutableDouble dobVLDESC, MutableDouble dobVLCANC, MutableDouble dobVLACMO,
			ResultSet resultSetRegC600, ResultSet rsA350Nota, List<QueMRegC605Bean> queMRegC605) throws Exception {
		BigDecimal vlrDescTotAux;
		int intNuNota = rsA350Nota.getInt("NUNOTA");
		Long contItem = 0L;
		BigDecimal vlrDescTot = BigDecimal.ZERO;
		dobVLDESC.setValue(0.0D);
		dobVLCANC.setValue(0.0D);
		dobVLACMO.setValue(0.0D);
		ResultSet rsTotItens = abrirQueTotItens(params, intNuNota, resultSetRegC600.getString("MODDOC"), resultSetRegC600.getString("SERIENOTA"), rsA350Nota.getString("TIPOIMPKIT"));
		rsTotItens.next();
		this.queRegC605.setNamedParameter("NUNOTA", Integer.valueOf(intNuNota));
		this.queRegC605.setNamedParameter("TEMKIT", rsTotItens.getString("TEMKIT"));
		this.queRegC605.setNamedParameter("FSTEMBUT", rsTotItens.getString("FSTEMBUT"));
		this.queRegC605.setNamedParameter("USOPROD", rsTotItens.getString("USOPROD"));
		ResultSet rsRegC605 = new ResultSetDecorator(this.queRegC605.executeQuery());
		try {
			this.fbooConfirmouDescontoGrandeCarga = (this.estBibService.getFUsaDescGrdCar() && this.dmNUmeracao.confirmouDescontoGrandeCarga(intNuNota));
			if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
				vlrDescTotAux = BigDecimal.ZERO;
			} else {
				vlrDescTotAux = BigDecimal.ZERO;
				while (rsRegC605.next()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					vlrDescTotAux = vlrDescTotAux.add(
							rsA350Nota.getBigDecimal("VLRDESCTOT").multiply(rsRegC605
									.getBigDecimal("VLRTOT").divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128)));
				}
				// Rewinds for the second pass; the query is scrollable for this reason.
				rsRegC605.beforeFirst();
			}
			// The residue is the note discount minus the rounded sum of shares. For example,
			// discount 10 with a totals VLRTOT of 100 and listed items of 50 and 30 gives shares 5
			// and 3, a sum of 8, and a residue of 2.
			BigDecimal vlrResiduoDesc = rsA350Nota.getBigDecimal("VLRDESCTOT").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));
			BigDecimal curVlrTot = BigDecimal.ZERO;
			BigDecimal curVlrDesc = BigDecimal.ZERO;
			BigDecimal curVlrUnit = BigDecimal.ZERO;
			while (rsRegC605.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// Large-load notes add interest to the total and to the discount, and divide for
				// the unit value. Net-value notes subtract the discount (and the reduction unless
				// a relief reason is set). For example, VLRTOT 100, VLRDESC 10, VLRREPRED 5 and
				// quantity 4 give total 85 and unit 21.250.
				if (this.fbooConfirmouDescontoGrandeCarga) {
					curVlrTot = rsRegC605.getBigDecimal("VLRTOT").add(rsRegC605.getBigDecimal("VLRJUROS"));
					curVlrDesc = rsRegC605.getBigDecimal("VLRDESC").add(rsRegC605.getBigDecimal("VLRREPRED")).add(rsRegC605.getBigDecimal("VLRJUROS"));
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegC605.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				} else if (ComercialUtils.temValorLiquidoItemNfe(rsA350Nota
						.getInt("CODMODDOC"),
						rsReg0000.getString("VLRLIQITEMNFE"),
						rsReg0000.getString("VLRLIQITEMNFCE"),
						rsA350Nota.getString("VLRLIQITEMNFE"))) {
					if (rsRegC605.getInt("CODMOTDESONERAICMS") != 0) {
						curVlrTot = rsRegC605.getBigDecimal("VLRTOT").subtract(rsRegC605.getBigDecimal("VLRDESC"));
						curVlrDesc = rsRegC605.getBigDecimal("VLRREPRED");
					} else {
						curVlrTot = rsRegC605.getBigDecimal("VLRTOT").subtract(rsRegC605.getBigDecimal("VLRDESC")).subtract(rsRegC605.getBigDecimal("VLRREPRED"));
						curVlrDesc = BigDecimal.ZERO;
					}
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegC605.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				} else {
					curVlrTot = rsRegC605.getBigDecimal("VLRTOT");
					curVlrDesc = rsRegC605.getBigDecimal("VLRDESC").add(rsRegC605.getBigDecimal("VLRREPRED"));
					curVlrUnit = BigDecimalUtil.getRounded(rsRegC605.getBigDecimal("VLRUNIT"), 3);
				}
				BigDecimal dobVlrAcresTabela;
				// The surcharge over list cost applies only when VLRCUS is nonzero and below the
				// unit value. For example, unit 12.500, cost 10 and quantity 3 give 7.50.
				if (rsRegC605.getBigDecimal("VLRCUS").compareTo(BigDecimal.ZERO) != 0 && curVlrUnit.compareTo(rsRegC605.getBigDecimal("VLRCUS")) > 0) {
					dobVlrAcresTabela = BigDecimalUtil.getRounded((curVlrUnit.subtract(rsRegC605.getBigDecimal("VLRCUS"))).multiply(rsRegC605
							.getBigDecimal("QTDNEG")), 2);
				} else {
					dobVlrAcresTabela = BigDecimal.ZERO;
				}
				
				if (rsRegC605.getInt("CODCFPS") != 0) {
					dobVLDESC.add(curVlrDesc);
					dobVLDESC.add(vlrDescTot);
					dobVLCANC.add(0.0D);
					dobVLACMO.add(dobVlrAcresTabela);
				} else {
					// A zero CFOP is derived by dmTSI from the item's tax data. For entry Z rows,
					// exit codes are folded back to entry codes: 5102 becomes 1102, and a
					// three-digit 510 becomes 110.
					int codCFO = rsRegC605.getInt("CODCFO");
					if (codCFO == 0)
						codCFO = this.dmTSI.CFO(rsRegC605.getString("TIPSUBST"), rsRegC605.getString("CLASSIFICMS"),
								rsRegC605.getString("USOPROD"),
								rsRegC605.getString("TIPMOV"),
								rsRegC605.getBigDecimal("BASESUBSTIT"),
								rsRegC605.getBigDecimal("BASEICMS"),
								rsRegC605.getBigDecimal("CODTRIB"),
								this.dmTSI.CFONota(new BigDecimal(intNuNota)),
								this.dmTSI.getGrupoICMS(rsRegC605.getBigDecimal("CODGRUPOPROD")));
					if ("E".equals(resultSetRegC600.getString("ENTSAI"))){
						if (codCFO >= 5000) {
							codCFO -= 4000;
						} else if (codCFO >= 500 && codCFO < 1000) {
							codCFO -= 400;
						}
					}
					// A note with zero total value gets no discount share and no residue.
					if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
						vlrDescTot = BigDecimal.ZERO;
						vlrResiduoDesc = BigDecimal.ZERO;
					} else {
						vlrDescTot = rsA350Nota.getBigDecimal("VLRDESCTOT").multiply(rsRegC605.getBigDecimal("VLRTOT")).divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128);
						// The residue is added to the first item for which share plus residue
						// stays positive, and then cleared. With the earlier example, the first
						// item gets 5 + 2 = 7.
						if (vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0 && vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0) {
							vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
							vlrResiduoDesc = BigDecimal.ZERO;
						}
					}
					QueMRegC605Bean mRegC605 = new QueMRegC605Bean();
					contItem = contItem + Long.valueOf(1L);
					mRegC605.setReg("C605");
					mRegC605.setNum_Item(contItem);
					mRegC605.setCod_Item(getCodigoProduto(rsRegC605.getString("PRODUTONFE"), Long.valueOf(rsRegC605.getLong("CODPROD"))));
					guardarProduto(Long.valueOf(rsRegC605.getLong("CODPROD")), mRegC605.getCod_Item());
					mRegC605.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
					mRegC605.setQtd(PersistenceHelper.formatBigDecimal(rsRegC605
							.getBigDecimal("QTDNEG"), 3).replace(".",
									""));
					mRegC605.setQtd_Canc("0,000");
					mRegC605.setUnid(rsRegC605.getString("CODVOLPRO"));
					mRegC605.setVl_Item(curVlrTot);
					mRegC605.setVl_Desc_I(curVlrDesc.add(vlrDescTot));
					mRegC605.setVl_Canc_I(BigDecimal.ZERO);
					mRegC605.setVl_Acmo_I(dobVlrAcresTabela);
					this.queTGFDIN.setNamedParameter("NUNOTA", Integer.valueOf(intNuNota));
					this.queTGFDIN.setNamedParameter("SEQUENCIA", Integer.valueOf(rsRegC605.getInt("SEQUENCIA")));
					this.queTGFDIN.setNamedParameter("CODIMP", Integer.valueOf(4));
					ResultSet rsTgfDin = new ResultSetDecorator(this.queTGFDIN.executeQuery());
					if (rsTgfDin.next()) {
						mRegC605.setVl_Issqn_I(rsTgfDin.getBigDecimal("VALOR"));
					}
					PersistenceHelper.closeResultSet(rsTgfDin);
					// CST is the one-character origin followed by the two-character tax code, each
					// padded with '0'.
					mRegC605.setCst(StringUtils.padl(StringUtils.trim(rsRegC605.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rsRegC605.getString("CODTRIB")), 2, '0'));
					mRegC605.setCfop(new BigDecimal(codCFO));
					BigDecimal valorIsenta = BigDecimal.ZERO;
					BigDecimal valorNaoTributada = BigDecimal.ZERO;
					BigDecimal baseICMS;
					BigDecimal aliqICMS;
					BigDecimal valorICMS;
					// Non-incidence, exemption and substitution all zero the base, aliquot and
					// ICMS. Non-incidence then moves the item total to not-taxed, and exemption
					// moves it to exempt. For other situations the base is BASEICMS minus this
					// item's discount share.
					TipoSituacaoTributaria situacaoTributaria = dmImpostos.getSituacaoTributariaICMS(rsRegC605);
					if (TipoSituacaoTributaria.stNaoIncidencia.equals(situacaoTributaria) || 
							TipoSituacaoTributaria.stIsencao.equals(situacaoTributaria) || 
							TipoSituacaoTributaria.stSubstituicao.equals(situacaoTributaria)) {
						baseICMS = BigDecimal.ZERO;
						aliqICMS = BigDecimal.ZERO;
						valorICMS = BigDecimal.ZERO;
						if (TipoSituacaoTributaria.stNaoIncidencia.equals(situacaoTributaria)) {
							valorNaoTributada = curVlrTot;
						} else if (TipoSituacaoTributaria.stIsencao.equals(situacaoTributaria)) {
							valorIsenta = curVlrTot;
						} 
					} else {
						baseICMS = rsRegC605.getBigDecimal("BASEICMS").subtract(vlrDescTot);
						aliqICMS = rsRegC605.getBigDecimal("ALIQICMS");
						valorICMS = rsRegC605.getBigDecimal("VLRICMS");
					} 
					mRegC605.setVl_Bc_Icms_I(baseICMS);
					mRegC605.setAliq_Icms(aliqICMS);
					mRegC605.setVl_Icms_I(valorICMS);
					mRegC605.setVl_Isen_I(valorIsenta);
					mRegC605.setVl_Nt_I(valorNaoTributada);
					mRegC605.setVl_St_I(rsRegC605.getBigDecimal("VLRSUBST"));
					queMRegC605.add(mRegC605);
				} 
			}
		} finally {
			PersistenceHelper.closeResultSet(rsTotItens);
			PersistenceHelper.closeResultSet(rsRegC605);
		} 
	}
	
	/**
	 * Expects the cursor on the first row. A partner missing from the database aborts generation
	 * with an exception. Origin 'F' uses VLRCTB for both merchandise and document value; other
	 * origins use VLRMERCADORIA and VLRNOTA. Only origin 'E' rows get C555 item lines.
	 */
	private void gravaRegistroC550(SuperSintegraBean params, ResultSet resultSetRegC550) throws Exception {
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegC550Bean mRegC550 = new QueMRegC550Bean();
			mRegC550.setReg("C550");
			this.queDadosParceiro.setNamedParameter("CODPARC", Integer.valueOf(resultSetRegC550.getInt("CODPARC")));
			ResultSet rsDadosParceiro = new ResultSetDecorator(this.queDadosParceiro.executeQuery());
			try {
				if (!rsDadosParceiro.next()) {
					throw new Exception("N\u00e3o foi poss\u00edvel encontrar o parceiro com c\u00f3digo: " + resultSetRegC550.getInt("CODPARC"));
				}
				if ("F".equals(rsDadosParceiro.getString("TIPPESSOA"))) {
					mRegC550.setCpf(StringUtils.padl(rsDadosParceiro.getString("CGC_CPF"), 11, '0'));
					mRegC550.setCnpj("");
				} else {
					mRegC550.setCpf("");
					mRegC550.setCnpj(StringUtils.padl(rsDadosParceiro.getString("CGC_CPF"), 14, '0'));
				}
			} finally {
				PersistenceHelper.closeResultSet(rsDadosParceiro);
			}
			mRegC550.setCod_Mod(this.dmTSI.getCodModDocGov(resultSetRegC550.getBigDecimal("CODMODDOC")));
			if ("C".equals(resultSetRegC550.getString("ORIGEM"))) {
				mRegC550.setCod_Sit("02");
			} else {
				mRegC550.setCod_Sit("00");
			}
			mRegC550.setSer(StringUtils.trim(resultSetRegC550.getString("SERIENOTA")));
			mRegC550.setSub("");
			mRegC550.setNum_Doc(resultSetRegC550.getLong("NUMNOTA"));
			mRegC550.setDt_Doc(StringUtils.formatTimestamp(resultSetRegC550.getTimestamp("DTDOC"), "ddMMyyyy"));
			if ("F".equals(resultSetRegC550.getString("ORIGEM"))) {
				mRegC550.setVl_Merc(resultSetRegC550.getBigDecimal("VLRCTB"));
				mRegC550.setVl_Doc(resultSetRegC550.getBigDecimal("VLRCTB"));
			} else {
				mRegC550.setVl_Merc(resultSetRegC550.getBigDecimal("VLRMERCADORIA"));
				mRegC550.setVl_Doc(resultSetRegC550.getBigDecimal("VLRNOTA"));
			}
			mRegC550.setVl_Desc(resultSetRegC550.getBigDecimal("VLRDESCTOT"));
			mRegC550.setVl_Bc_Icms(resultSetRegC550.getBigDecimal("BASEICMS"));
			mRegC550.setVl_Icms(resultSetRegC550.getBigDecimal("VLRICMS"));
			mRegC550.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegC550.getBigDecimal("CODOBSPADRAO")));
			insereLinhaTxt(mRegC550, mRegC550.getReg());
			this.qtdRegC550++;
			if ("E".equals(resultSetRegC550.getString("ORIGEM")))
				gravaRegistroC555(params, resultSetRegC550, mRegC550);
		} while (resultSetRegC550.next());
	}

	/**
	 * Writes nothing unless C300 is selected and the note has item rows. Origin 'E' gives one C300
	 * per item, with C310 for models 1 and 55. Origin 'A' gives one summary C300 from the first
	 * item row, unless the convention is ci31_99 or, outside ci69_02, the CFOP is 1604 or 2604.
	 * Other origins write nothing.
	 */
	private void gravaRegistroC300(SuperSintegraBean params, ResultSet resultSetRegC020, QueMRegC020Bean mRegC020) throws Exception {
    	if (!params.getListaRegistros().contains("C300")) return; 
    	
    	int intNuNota = resultSetRegC020.getInt("NUNOTA");
        Long contItem = 0L;
        int codCFO = 0; 
        BigDecimal aliqICMS = BigDecimal.ZERO; 

        ResultSet rsRegC300 = null;
        ResultSet rsTotItens = this.abrirQueTotItens(params, intNuNota, mRegC020.getCod_Mod(), resultSetRegC020.getString("SERIENOTA"), resultSetRegC020.getString("TIPOIMPKIT"));
        rsTotItens.next();
        try {
        	rsRegC300 = this.abreRegC300(resultSetRegC020.getInt("NUNOTA"), resultSetRegC020.getString("ENTSAI"), rsTotItens.getString("TEMKIT"), rsTotItens.getString("FSTEMBUT"), rsTotItens.getString("USOPROD") );
        
        	if (!rsRegC300.next()) {
                return;
            }
        		
    		fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar() && dmNUmeracao.confirmouDescontoGrandeCarga(intNuNota);
            if ("E".equals(resultSetRegC020.getString("ORIGEM"))) {
                BigDecimal vlrDescTotAux = BigDecimal.ZERO;
                if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0) {
	                do {
	                    BackgroundProcess.getInstance().isCanceledProcess();
	                    vlrDescTotAux = vlrDescTotAux.add(resultSetRegC020.getBigDecimal("VLRDESCTOT").multiply(rsRegC300.getBigDecimal("VLRTOT")).divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
	                } while (rsRegC300.next());
	                // Back to the first row, not before it, because the do/while below reads the
	                // current row before calling next().
	                rsRegC300.first();
                }
                
                BigDecimal vlrResiduoDesc = resultSetRegC020.getBigDecimal("VLRDESCTOT").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));
                BigDecimal baseIcms = BigDecimal.ZERO; 
                do {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    
	                aliqICMS = BigDecimal.ZERO;
	                codCFO = rsRegC300.getInt("CODCFO");
	                // A zero CFOP is derived by dmTSI. A stored CFOP has its first digit set from
	                // direction and UF: same UF gives 1 for entry and 5 for exit, different UF
	                // gives 2 and 6. For example, 6102 on a same-UF exit becomes 5102.
	                if (codCFO == 0) {
	                    codCFO = dmTSI.CFO(rsRegC300.getString("TIPSUBST"), rsRegC300.getString("CLASSIFICMS"), rsRegC300.getString("USOPROD"), rsRegC300.getString("TIPMOV"), rsRegC300.getBigDecimal("BASESUBSTIT"), rsRegC300.getBigDecimal("BASEICMS"), rsRegC300.getBigDecimal("CODTRIB"), dmTSI.CFONota(resultSetRegC020.getBigDecimal("NUNOTA")), dmTSI.getGrupoICMS(rsRegC300.getBigDecimal("CODGRUPOPROD")));
	                } else {
	                    StringBuilder strCfo = new StringBuilder();
	                    strCfo.append(codCFO);
	                    if (resultSetRegC020.getString("UFDESTINO").equals(resultSetRegC020.getString("UFORIGEM"))) {
	                        if ("E".equals(resultSetRegC020.getString("ENTSAI"))) {
	                            strCfo.setCharAt(0, '1');
	                        } else {
	                            strCfo.setCharAt(0, '5');
	                        }
	                    } else if ("E".equals(resultSetRegC020.getString("ENTSAI"))) {
	                        strCfo.setCharAt(0, '2');
	                    } else {
	                        strCfo.setCharAt(0, '6');
	                    }
	                    codCFO = Integer.parseInt(strCfo.toString());
	                }
	
	                BigDecimal curVlrTot;
	                BigDecimal curVlrDesc;
	                BigDecimal curVlrUnit;             
	                if( fbooConfirmouDescontoGrandeCarga) {
	                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT").add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED")).add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	// Unlike A310, A360 and C605, C300 truncates the unit value to 3 decimals.
	                	// For example, 2/3 gives 0.666 here rather than 0.667.
	                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
	                } else if (ComercialUtils.temValorLiquidoItemNfe(resultSetRegC020.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetRegC020.getString("VLRLIQITEMNFE"))) {
                		if (rsRegC300.getInt("CODMOTDESONERAICMS") != 0) {
                			// Item com motivo de desoneracao: so o VLRDESC sai do total, o VLRREPRED fica como desconto
                    		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC"));
                    		curVlrDesc = rsRegC300.getBigDecimal("VLRREPRED");
	                	} else {
	                		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC")).subtract(rsRegC300.getBigDecimal("VLRREPRED"));
	                		curVlrDesc = BigDecimal.ZERO;
	                	}
	                	
	                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
	                } else {
	                	// TOP n TEM VALOR LIQUIDO - NA S.I. GERA DESCONTO (VLRDESC [Sem Frete, pela S.I.] + VLRREPRED) em outros campos (VLRTOT)
	                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT");
	                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED"));
	                	curVlrUnit = BigDecimalUtil.truncate(rsRegC300.getBigDecimal("VLRUNIT"), 3);
	                }
	
	                BigDecimal vlrDescTot;
	                if (rsTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
	                    vlrDescTot = BigDecimal.ZERO;
	                    vlrResiduoDesc = BigDecimal.ZERO;
	                } else {
	                    vlrDescTot = resultSetRegC020.getBigDecimal("VLRDESCTOT").multiply(rsRegC300.getBigDecimal("VLRTOT").divide(rsTotItens.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
	                	if (vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0 && (vlrDescTot.add(vlrResiduoDesc)).compareTo(BigDecimal.ZERO) > 0) {
	                        vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
	                        vlrResiduoDesc = BigDecimal.ZERO;
	                    }                	
	                }
		
	                BigDecimal baseSubs;
	                // When the item has an ST base and the note a discount, the note's ST base
	                // reduction is apportioned by the item's share of the totals ST base. For
	                // example, item base 60, totals 100 and note 90 give 60 - 10 × 0.6 = 54.
	                if (rsRegC300.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) > 0 && resultSetRegC020.getBigDecimal("VLRDESCTOT").compareTo(BigDecimal.ZERO) > 0) {
	                    baseSubs = rsRegC300.getBigDecimal("BASESUBSTIT").subtract(rsTotItens.getBigDecimal("BASESUBST").subtract(resultSetRegC020.getBigDecimal("BASESUBSTIT")).multiply(rsRegC300.getBigDecimal("BASESUBSTIT").divide(rsTotItens.getBigDecimal("BASESUBST"), MathContext.DECIMAL128)));
	                } else {
	                    baseSubs = rsRegC300.getBigDecimal("BASESUBSTIT");
	                }
	
	                // Items counted as other ICMS, entries with ST but no ICMS base, and items
	                // with zero base and aliquot all get a zero base. They keep the item aliquot
	                // when the CFOP was not changed; otherwise the aliquot is looked up in
	                // queLivro54 for the new CFOP, with zero if there is no row.
	                if (temOutrasICMS(rsRegC300.getString("TIPMOV"), resultSetRegC020.getString("ENTSAI"), rsRegC300.getString("TIPICMS"), rsRegC300.getInt("CODTRIB"), rsRegC300.getInt("GRUPOICMS")) || ("E".equals(resultSetRegC020.getString("ENTSAI")) && (rsRegC300.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) > 0 && rsRegC300.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0)) || (rsRegC300.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0 && rsRegC300.getBigDecimal("ALIQICMS").compareTo(BigDecimal.ZERO) == 0)) {
	                    baseIcms = BigDecimal.ZERO;
	                    if (codCFO == rsRegC300.getInt("CODCFO")) {
	                        aliqICMS = rsRegC300.getBigDecimal("ALIQICMS");
	                    } else {
	                        this.queLivro54.setNamedParameter("NUNOTA", intNuNota);
	                        this.queLivro54.setNamedParameter("CODCFO", codCFO);
	                        ResultSet rsLivro54 = new ResultSetDecorator(this.queLivro54.executeQuery());
	                        
	                        try {
	                            if (rsLivro54.next()) {
	                                aliqICMS = rsLivro54.getBigDecimal("ALIQICMS");
	                            } else {
	                                aliqICMS = BigDecimal.ZERO;
	                            }
	                        } finally {
	                            PersistenceHelper.closeResultSet(rsLivro54);
	                        }
	                    }
	                } else {
	                    // Taxed items use BASEICMS minus their discount share. Tax codes 60 and 30
	                    // report a zero aliquot.
	                    baseIcms = rsRegC300.getBigDecimal("BASEICMS").subtract(vlrDescTot);
	                    if (rsRegC300.getInt("CODTRIB") != 60 && rsRegC300.getInt("CODTRIB") != 30) {
	                        aliqICMS = rsRegC300.getBigDecimal("ALIQICMS");
	                    } else {
	                        aliqICMS = BigDecimal.ZERO;
	                    }
	                }
	
	                QueMRegC300Bean mRegC300 = new QueMRegC300Bean();
	                // The three trailing fields are printed only when C005 is selected, matching
	                // the field count C005 announces for C300.
	                if (params.getListaRegistros().contains("C005")) {
	                    mRegC300.setIND_IFVisible(true);
	                    mRegC300.setITEM_PORTVisible(true);
	                    mRegC300.setRED_BC_ICMSVisible(true);
	                } else {
	                    mRegC300.setIND_IFVisible(false);
	                    mRegC300.setITEM_PORTVisible(false);
	                    mRegC300.setRED_BC_ICMSVisible(false);
	                }
	
	                mRegC300.setChave(rsRegC300.getBigDecimal("NUNOTA"));
	                mRegC300.setReg("C300");
	                contItem = contItem + 1L;
	                mRegC300.setNum_Item(contItem);
	                mRegC300.setCod_Item(this.getCodigoProduto(rsRegC300.getString("PRODUTONFE"), rsRegC300.getLong("CODPROD")));
	                this.guardarProduto(rsRegC300.getLong("CODPROD"), mRegC300.getCod_Item());
	                mRegC300.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
	                // Quantity is rounded to a whole number with half-even rounding (2.5 becomes
	                // 2, 3.5 becomes 4) before being formatted with three decimals.
	                mRegC300.setQtd(PersistenceHelper.formatBigDecimal(rsRegC300.getBigDecimal("QTDNEG").setScale(0, BigDecimal.ROUND_HALF_EVEN), 3).replace(".", ""));
	                mRegC300.setUnid(StringUtils.trim(rsRegC300.getString("CODVOL")));
	                mRegC300.setVl_Item(BigDecimalUtil.getRounded(curVlrTot, 2));
	                mRegC300.setVl_Desc_I(curVlrDesc);
	                // An item that does not update stock gets movement '1'; one that does gets
	                // '0'.
	                if (rsRegC300.getInt("ATUALESTOQUE") == 0) {
	                    mRegC300.setInd_Mov("1");
	                } else {
	                    mRegC300.setInd_Mov("0");
	                }
	
		            // An empty NCM falls back to COD_NCM. Both are padded to 8 and then cut to 8
		            // characters.
		            if( StringUtils.isNotEmpty(rsRegC300.getString("NCM")) ) {
			            mRegC300.setCod_Ncm(StringUtils.padl(rsRegC300.getString("NCM"), 8, '0').substring(0, 8));
		            } else {
		            	mRegC300.setCod_Ncm(StringUtils.padl(StringUtils.getEmptyAsNull(rsRegC300.getString("COD_NCM")), 8, '0').substring(0, 8));
		            }
	                mRegC300.setEx_Ncm(rsRegC300.getLong("EX_NCM"));
	                mRegC300.setEx_II(rsRegC300.getLong("EX_II"));
	                mRegC300.setCst(dmTSI.getOrigemProduto(rsRegC300.getString("ORIGPROD"), mRegC020.getDt_Doc()) + StringUtils.padl(rsRegC300.getString("CODTRIB"), 2, '0').substring(0, 2));
	                mRegC300.setCfop(codCFO);
	                mRegC300.setVl_Bc_Icms_I(BigDecimalUtil.getRounded(baseIcms, 2));
	                mRegC300.setAliq_Icms(aliqICMS);
	                mRegC300.setVl_Icms_I(rsRegC300.getBigDecimal("VLRICMS"));
	                mRegC300.setVl_Bc_St_I(baseSubs);
	                // ST aliquot is VLRSUBST / BASESUBSTIT × 100; for example, 18 over 100 gives
	                // 18. A zero base gives 0.
	                if (rsRegC300.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) != 0) {
	                    mRegC300.setAliq_St(rsRegC300.getBigDecimal("VLRSUBST").divide(rsRegC300.getBigDecimal("BASESUBSTIT"), MathContext.DECIMAL128).multiply(new BigDecimal(100)));
	                } else {
	                    mRegC300.setAliq_St(BigDecimal.ZERO);
	                }
	
	                mRegC300.setVl_St_I(rsRegC300.getBigDecimal("VLRSUBST"));
	                mRegC300.setCtIpi(0L);
	                mRegC300.setVl_Bc_Ipi(rsRegC300.getBigDecimal("BASEIPI"));
	                mRegC300.setAliq_Ipi(rsRegC300.getBigDecimal("ALIQIPI"));
	                mRegC300.setVl_Ipi_I(rsRegC300.getBigDecimal("VLRIPI"));
	                mRegC300.setInd_If("0");
	                mRegC300.setItem_Port(rsRegC300.getString("CODPRODROI"));
	                mRegC300.setRed_Bc_Icms("0,00");
	                ++this.qtdRegC300;
	                this.insereLinhaTxt(mRegC300, mRegC300.getReg());
	                // C310 ISS lines exist only for models 1 and 55, and gravaRegistroC310 also
	                // requires C310 to be selected.
	                if (resultSetRegC020.getInt("CODMODDOC") == 1 || resultSetRegC020.getInt("CODMODDOC") == 55) {
	                    this.gravaRegistroC310(params, resultSetRegC020, rsRegC300, mRegC300);
	                }
                } while(rsRegC300.next());
            
            } else if (!ConvenioICMSEnum.ci31_99.equals(convenioICMS) && "A".equals(resultSetRegC020.getString("ORIGEM")) && ((rsRegC300.getInt("CODCFO") != 1604 && rsRegC300.getInt("CODCFO") != 2604) || ConvenioICMSEnum.ci69_02.equals(convenioICMS))) {
                if (resultSetRegC020.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) != 0) {
                    aliqICMS = BigDecimalUtil.getRounded((resultSetRegC020.getBigDecimal("VLRICMS").divide(resultSetRegC020.getBigDecimal("BASEICMS"), MathContext.DECIMAL128)).multiply(BigDecimalUtil.CEM_VALUE), 2);
                } else {
                    aliqICMS = BigDecimal.ZERO;
                }
                codCFO = rsRegC300.getInt("CODCFO");
                if (codCFO == 0) {
                    codCFO = dmTSI.CFO(rsRegC300.getString("TIPSUBST"), rsRegC300.getString("CLASSIFICMS"), rsRegC300.getString("USOPROD"), rsRegC300.getString("TIPMOV"), rsRegC300.getBigDecimal("BASESUBSTIT"), rsRegC300.getBigDecimal("BASEICMS"), rsRegC300.getBigDecimal("CODTRIB"), dmTSI.CFONota(resultSetRegC020.getBigDecimal("NUNOTA")), dmTSI.getGrupoICMS(rsRegC300.getBigDecimal("CODGRUPOPROD")));
                }
                BigDecimal curVlrTot;
                BigDecimal curVlrDesc;
                BigDecimal curVlrUnit;  
                if( fbooConfirmouDescontoGrandeCarga) {
	                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT").add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED")).add(rsRegC300.getBigDecimal("VLRJUROS"));
	                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
                } else if (ComercialUtils.temValorLiquidoItemNfe(resultSetRegC020.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetRegC020.getString("VLRLIQITEMNFE"))) {
            		if (rsRegC300.getInt("CODMOTDESONERAICMS") != 0) {
            			// Item com motivo de desoneracao: so o VLRDESC sai do total, o VLRREPRED fica como desconto
                		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC"));
                		curVlrDesc = rsRegC300.getBigDecimal("VLRREPRED");
                	} else {
                		curVlrTot = rsRegC300.getBigDecimal("VLRTOT").subtract(rsRegC300.getBigDecimal("VLRDESC")).subtract(rsRegC300.getBigDecimal("VLRREPRED"));
                		curVlrDesc = BigDecimal.ZERO;
                	}
                	
                	curVlrUnit = BigDecimalUtil.truncate(curVlrTot.divide(rsRegC300.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
                } else {
                	// TOP n TEM VALOR LIQUIDO - NA S.I. GERA DESCONTO (VLRDESC [Sem Frete, pela S.I.] + VLRREPRED) em outros campos (VLRTOT)
                	curVlrTot = rsRegC300.getBigDecimal("VLRTOT");
                	curVlrDesc = rsRegC300.getBigDecimal("VLRDESC").add(rsRegC300.getBigDecimal("VLRREPRED"));
                	curVlrUnit = BigDecimalUtil.truncate(rsRegC300.getBigDecimal("VLRUNIT"), 3);
                }
                QueMRegC300Bean mRegC300 = new QueMRegC300Bean();
                if (params.getListaRegistros().contains("C005")) {
                    mRegC300.setIND_IFVisible(true);
                    mRegC300.setITEM_PORTVisible(true);
                    mRegC300.setRED_BC_ICMSVisible(true);
                } else {
                    mRegC300.setIND_IFVisible(false);
                    mRegC300.setITEM_PORTVisible(false);
                    mRegC300.setRED_BC_ICMSVisible(false);
                }
                mRegC300.setChave(rsRegC300.getBigDecimal("NUNOTA"));
                mRegC300.setReg("C300");
                mRegC300.setNum_Item(1L);
                mRegC300.setCod_Item(this.getCodigoProduto(rsRegC300.getString("PRODUTONFE"), rsRegC300.getLong("CODPROD")));
                this.guardarProduto(rsRegC300.getLong("CODPROD"), mRegC300.getCod_Item());
                mRegC300.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
                mRegC300.setQtd(PersistenceHelper.formatBigDecimal(rsRegC300.getBigDecimal("QTDNEG").setScale(0, BigDecimal.ROUND_HALF_EVEN), 3).replace(".", ""));
                mRegC300.setUnid(rsRegC300.getString("CODVOL"));
                mRegC300.setVl_Item(BigDecimalUtil.getRounded(curVlrTot, 2));
                mRegC300.setVl_Desc_I(curVlrDesc);
                if (rsRegC300.getInt("ATUALESTOQUE") == 0) {
                    mRegC300.setInd_Mov("1");
                } else {
                    mRegC300.setInd_Mov("0");
                }
                mRegC300.setCod_Ncm(StringUtils.padl(StringUtils.getEmptyAsNull(rsRegC300.getString("COD_NCM")), 8, '0').substring(0, 8));
                mRegC300.setEx_Ncm(0L);
                mRegC300.setEx_II(0L);
                mRegC300.setCst("000");
                mRegC300.setCfop(codCFO);
                mRegC300.setVl_Bc_Icms_I(rsRegC300.getBigDecimal("BASEICMS"));
                mRegC300.setAliq_Icms(aliqICMS);
                mRegC300.setVl_Icms_I(rsRegC300.getBigDecimal("VLRICMS"));
                mRegC300.setVl_Bc_St_I(rsRegC300.getBigDecimal("BASESUBSTIT"));
                mRegC300.setAliq_St(BigDecimal.ZERO);
                mRegC300.setVl_St_I(rsRegC300.getBigDecimal("VLRSUBST"));
                mRegC300.setCtIpi(0L);
                mRegC300.setVl_Bc_Ipi(rsRegC300.getBigDecimal("BASEIPI"));
                mRegC300.setAliq_Ipi(rsRegC300.getBigDecimal("ALIQIPI"));
                mRegC300.setVl_Ipi_I(rsRegC300.getBigDecimal("VLRIPI"));
                ++this.qtdRegC300;
                this.insereLinhaTxt(mRegC300, mRegC300.getReg());
            }
        } finally {
            PersistenceHelper.closeResultSet(rsTotItens);
            PersistenceHelper.closeResultSet(rsRegC300);
        }

    }

	/**
	 * The SEQUENCIA written on each C310 is the C300 item number, not the database sequence that
	 * was used to find the rows.
	 */
	private void gravaRegistroC310(SuperSintegraBean params, ResultSet resultSetRegC020,
			ResultSet rsRegC300, QueMRegC300Bean mRegC300) throws Exception {
		if (!params.getListaRegistros().contains("C310")) {
			return;
		}
		ResultSet rsRegC310 = null;
		try {
			rsRegC310 = abreRegC310(rsRegC300.getInt("NUNOTA"), rsRegC300.getInt("SEQUENCIA"));
			while (rsRegC310.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegC310Bean mRegC310 = new QueMRegC310Bean();
				mRegC310.setReg("C310");
				mRegC310.setChave(rsRegC300.getBigDecimal("NUNOTA"));
				mRegC310.setSEQUENCIA(mRegC300.getNum_Item());
				mRegC310.setVl_Bc_Issqn_I(rsRegC310.getBigDecimal("BASEISS"));
				mRegC310.setVl_Issqn_I(rsRegC310.getBigDecimal("VLRISS"));
				mRegC310.setAliq_Issqn(rsRegC310.getBigDecimal("ALIQISS"));
				qtdRegC310++;
				insereLinhaTxt(mRegC310, mRegC310.getReg());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC310);
		}
	}

	/**
	 * Returns false for entries whose ICMS group equals a positive GRUPODECR5510. Otherwise it
	 * returns true for TIPICMS 2 or 3, tax code 50, 51 or 60, or tax code 10, 30 or 70 on an entry
	 * whose movement type is not 'D'. For example, an exit with code 10 gives false, while an
	 * entry with code 10 and type 'C' gives true.
	 */
	private boolean temOutrasICMS(String tipoMov, String entSai, String tipIcms, int codTrib,
			int grupoIcms) {
		if (!"E".equals(entSai) || grupoICMSDecreto5510 <= 0
				|| grupoICMSDecreto5510 != grupoIcms) {
			if ("2".equals(tipIcms) || "3".equals(tipIcms) || codTrib == 50 || codTrib == 51
					|| codTrib == 60
					|| (codTrib == 10 || codTrib == 30 || codTrib == 70) && "E".equals(entSai)
							&& !"D".equals(tipoMov)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Binds the totals query for one note and returns it unpositioned. With custom kit printing,
	 * model 55 follows IMPITENSNFE (0 gives N/N, 1 gives S plus the kit check, 2 gives S/N). Other
	 * models use INCLUIRMPGERLIV and STEMBUT. Otherwise 'K' gives N/N, 'C' gives S plus the kit
	 * check, anything else S/N; series CF with 'T' is rejected. USOPROD is 'S' when ISS is
	 * removed, else '*'.
	 */
	private ResultSet abrirQueTotItens(SuperSintegraBean params, int nuNota, String codModDoc,
			String serieNota, String tipoImpKit) throws Exception {
		queTemKit.setNamedParameter("NUNOTA", nuNota);
		ResultSet rsTemKit = new ResultSetDecorator(queTemKit.executeQuery());
		try {
			queTotItens.setNamedParameter("NUNOTA", nuNota);
			if (dmTSI.TipoImpKitPersonalizado(tipoImpKit)) {
				if ("55".equals(codModDoc)) {
					if (fintIMPITENSNFE == 0) {
						queTotItens.setNamedParameter("FSTEMBUT", "N");
						queTotItens.setNamedParameter("TEMKIT", "N");
					} else if (fintIMPITENSNFE == 1) {
						queTotItens.setNamedParameter("FSTEMBUT", "S");
						if (!rsTemKit.next()) {
							queTotItens.setNamedParameter("TEMKIT", "N");
						} else {
							queTotItens.setNamedParameter("TEMKIT", "S");
						}
					} else {
						queTotItens.setNamedParameter("FSTEMBUT", "S");
						queTotItens.setNamedParameter("TEMKIT", "N");
					}
				} else {
					if (booIncluirMP || boofSTEmbut) {
						queTotItens.setNamedParameter("FSTEMBUT", "S");
					} else {
						queTotItens.setNamedParameter("FSTEMBUT", "N");
					}

					// When INCLUIRMPGERLIV is on, the kit query is not read at all and TEMKIT is
					// N.
					if (!booIncluirMP && rsTemKit.next()) {
						queTotItens.setNamedParameter("TEMKIT", "S");
					} else {
						queTotItens.setNamedParameter("TEMKIT", "N");
					}
				}
			} else {
				if ("CF".equalsIgnoreCase(serieNota) && "T".equalsIgnoreCase(tipoImpKit)) {
					throw new Exception(String.format("Nota de número único: %d. \nTOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.", nuNota));
				}
				if ("K".equalsIgnoreCase(tipoImpKit)) {
					queTotItens.setNamedParameter("FSTEMBUT", "N");
					queTotItens.setNamedParameter("TEMKIT", "N");
				} else if ("C".equalsIgnoreCase(tipoImpKit)) {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					if (!rsTemKit.next()) {
						queTotItens.setNamedParameter("TEMKIT", "N");
					} else {
						queTotItens.setNamedParameter("TEMKIT", "S");
					}
				} else {
					queTotItens.setNamedParameter("FSTEMBUT", "S");
					queTotItens.setNamedParameter("TEMKIT", "N");
				}
			}
			if (params.isTirarISS()) {
				queTotItens.setNamedParameter("USOPROD", "S");
			} else {
				queTotItens.setNamedParameter("USOPROD", "*");
			}
			return new ResultSetDecorator(queTotItens.executeQuery());
		} finally {
			// Only the kit check is closed here. The returned totals result set belongs to the
			// caller, which closes it.
			PersistenceHelper.closeResultSet(rsTemKit);
		}
	}

	/**
	 * Writes nothing unless C040 is selected. Only rows with a nonzero ISS base produce a line.
	 * The IRRF aliquot is the note's VLRIRF / BASEISS × 100; for example, 15 over 1000 gives 1.5.
	 * IRRF and social security values come from the note, so every line of one note repeats them.
	 */
	private void gravaRegistroC040(SuperSintegraBean params, ResultSet resultSetRegC020) throws Exception {
		if (!params.getListaRegistros().contains("C040")) {
			return;
		}
		ResultSet rsRegC040 = abreRegC040(resultSetRegC020.getInt("NUNOTA"));
		try {
			if (rsRegC040.next()) {
				if (StringUtils.isEmpty(rsRegC040.getInt("NUNOTA"))) {
					return;
				}
				do {
					BackgroundProcess.getInstance().isCanceledProcess();
					if (rsRegC040.getBigDecimal("BASEISS").compareTo(BigDecimal.ZERO) != 0) {
						QueMRegC040Bean mRegC040 = new QueMRegC040Bean();
						mRegC040.setChave(resultSetRegC020.getBigDecimal("NUNOTA"));
						mRegC040.setReg("C040");
						mRegC040.setVl_Serv_Nt(rsRegC040.getBigDecimal("BASEISS"));
						mRegC040.setVl_Bc_Issqn(rsRegC040.getBigDecimal("BASEISS"));
						mRegC040.setVl_Issqn(rsRegC040.getBigDecimal("VLRISS"));
						mRegC040.setVl_Bc_Irrf(rsRegC040.getBigDecimal("BASEISS"));
						mRegC040.setAliq_Irrf(
								resultSetRegC020.getBigDecimal("VLRIRF")
								.divide(rsRegC040.getBigDecimal("BASEISS"), MathContext.DECIMAL128)
								.multiply(new BigDecimal(100)));
						mRegC040.setVl_Irrf(resultSetRegC020.getBigDecimal("VLRIRF"));
						mRegC040.setVl_Bc_Prev(resultSetRegC020.getBigDecimal("BASEINSS"));
						mRegC040.setVl_Prev(resultSetRegC020.getBigDecimal("VLRINSS"));
						qtdRegC040++;
						insereLinhaTxt(mRegC040, mRegC040.getReg());
					}
				} while (rsRegC040.next());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC040);
		}
	}

	/**
	 * Writes one C030 per title type of the note, each followed by its C035 installments. The
	 * title number joins the note number and a running sequence from 1 with a dash. The
	 * description is kept only for title type 99.
	 */
	private void gravaRegistroC030(SuperSintegraBean params, ResultSet resultSetRegC020) throws Exception {
		if (!params.getListaRegistros().contains("C030")) {
			return;
		}
		ResultSet rsRegC030 = abreRegC030(resultSetRegC020.getInt("NUNOTA"));
		int seq = 0;
		try {
			while (rsRegC030.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				seq++;
				QueMRegC030Bean mRegC030 = new QueMRegC030Bean();
				mRegC030.setReg("C030");
				mRegC030.setInd_Emit("0");
				mRegC030.setInd_Tit(StringUtils.stringZero(rsRegC030.getInt("INDTIT"), 2));
				if (rsRegC030.getInt("INDTIT") == 99) {
					mRegC030.setTit(StringUtils.trim(rsRegC030.getString("DESCRTIPTIT")));
				} else {
					mRegC030.setTit("");
				}
				mRegC030.setNum_Tit(StringUtils.stringZero(resultSetRegC020.getInt("NUMNOTA"), 9) + "-"
						+ StringUtils.stringZero(seq, 2));
				mRegC030.setQtd_Parc(rsRegC030.getLong("QTDPARCELAS"));
				mRegC030.setVl_Tit(rsRegC030.getBigDecimal("VLRTITULO"));
				qtdRegC030++;
				insereLinhaTxt(mRegC030, mRegC030.getReg());
				gravaRegistroC035(params, resultSetRegC020, rsRegC030, mRegC030);
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC030);
		}
	}

	/**
	 * Installments are numbered from 1 within each title; each line carries value and due date.
	 */
	private void gravaRegistroC035(SuperSintegraBean params, ResultSet resultSetRegC020, ResultSet rsRegC030,
			QueMRegC030Bean mRegC030) throws Exception {
		if (!params.getListaRegistros().contains("C035")) {
			return;
		}
		ResultSet rsRegC035 = abreRegC035(resultSetRegC020.getInt("NUNOTA"), rsRegC030.getInt("INDTIT"),
				StringUtils.trim(rsRegC030.getString("DESCRTIPTIT")));
		Long parcela = 0L;
		try {
			while (rsRegC035.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				QueMRegC035Bean mRegC035 = new QueMRegC035Bean();
				parcela++;
				mRegC035.setReg("C035");
				mRegC035.setNum_Parc(parcela);
				mRegC035.setVl_Parc(rsRegC035.getBigDecimal("VLRDESDOB"));
				mRegC035.setDt_Vcto(StringUtils.formatTimestamp(rsRegC035.getTimestamp("DTVENC"), "ddMMyyyy"));
				insereLinhaTxt(mRegC035, mRegC035.getReg());
				qtdRegC035++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegC035);
		}
	}

	/**
	 * Writes one C005 line per selected record it describes, C020 and C300. The numbers after the
	 * register name are fixed in the text. The return value counts the lines written.
	 */
	private int geraRegistroC005(SuperSintegraBean params) throws Exception {
		int result = 0;
		if (params.getListaRegistros().contains("C020")) {
			String strLinha = "|C005|" + rsReg0000.getString("UF") + "|C020|26|1|";
			result++;
			insereLinhaSupSin(strLinha);
		}
		if (params.getListaRegistros().contains("C300")) {
			String strLinha = "|C005|" + rsReg0000.getString("UF") + "|C300|25|3|";
			result++;
			insereLinhaSupSin(strLinha);
		}
		return result;
	}
	
	/**
	 * Peeks at B020 to choose the B001 flag, then writes B020, B040, B050 and B400 with their
	 * children when selected. B020 and B050 accumulate B430 totals into one shared map, which B400
	 * writes.
	 */
	private void geraBlocoB(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("Bloco B")) {
			return;
		}
		ResultSet rsRegB020 = null;
		try {
			qtdRegB001 = 1;
			qtdRegB020 = 0;
			qtdRegB025 = 0;
			qtdRegB040 = 0;
			qtdRegB045 = 0;
			qtdRegB050 = 0;
			qtdRegB055 = 0;
			qtdRegB400 = 0;
			qtdRegB410 = 0;
			qtdRegB420 = 0;
			qtdRegB430 = 0;
			qtdRegB440 = 0;
			qtdRegB450 = 0;
			qtdRegB460 = 0;
			qtdRegB465 = 0;
			qtdRegB470 = 0;
			qtdRegB480 = 0;
			qtdRegB490 = 0;
			qtdRegB990 = 1;
			boolean booRegB020IsEmpty = true;
			
			if (params.getListaRegistros().contains("B020")) {
				rsRegB020 = abreRegB020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegB020IsEmpty = !rsRegB020.next();
			}
			geraRegistroB001(params, booRegB020IsEmpty);
			gravaRegistro9900(queMReg9900, "B001", qtdRegB001);

			// Insertion-ordered, so B430 lines follow the order in which each CFPS was first seen
			// in B020 and then B050.
			Map<String, QueMRegB430Bean> queMRegB430 = new LinkedHashMap<String, QueMRegB430Bean>();

			if (params.getListaRegistros().contains("B020")) {
				if (!booRegB020IsEmpty) {
					qtdRegB020 = gravaRegistroB020(params, rsRegB020, queMRegB430);
				}
				gravaRegistro9900(queMReg9900, "B020", qtdRegB020);
				gravaRegistro9900(queMReg9900, "B025", qtdRegB025);
			}
			if (params.getListaRegistros().contains("B040")) {
				qtdRegB040 = gravaRegistroB040(params, codEmpresa);
				gravaRegistro9900(queMReg9900, "B040", qtdRegB040);
				gravaRegistro9900(queMReg9900, "B045", qtdRegB045);
			}
			if (params.getListaRegistros().contains("B050")) {
				qtdRegB050 = gravaRegistroB050(params, codEmpresa, queMRegB430);
				gravaRegistro9900(queMReg9900, "B050", qtdRegB050);
				gravaRegistro9900(queMReg9900, "B055", qtdRegB055);
			}
			if (params.getListaRegistros().contains("B400")) {
				geraRegistroB400(params, codEmpresa, queMRegB430);
				// B400 itself is always one line, whether or not its children found data.
				qtdRegB400 = 1;
				gravaRegistro9900(queMReg9900, "B400", qtdRegB400);
				gravaRegistro9900(queMReg9900, "B410", qtdRegB410);
				gravaRegistro9900(queMReg9900, "B420", qtdRegB420);
				gravaRegistro9900(queMReg9900, "B430", qtdRegB430);
				gravaRegistro9900(queMReg9900, "B440", qtdRegB440);
				gravaRegistro9900(queMReg9900, "B450", qtdRegB450);
				gravaRegistro9900(queMReg9900, "B460", qtdRegB460);
				gravaRegistro9900(queMReg9900, "B465", qtdRegB465);
				gravaRegistro9900(queMReg9900, "B470", qtdRegB470);
				gravaRegistro9900(queMReg9900, "B480", qtdRegB480);
				gravaRegistro9900(queMReg9900, "B490", qtdRegB490);
			}
			qtdRegBlocoB = qtdRegB001
					+ qtdRegB020 + qtdRegB025
					+ qtdRegB040 + qtdRegB045
					+ qtdRegB050 + qtdRegB055
					+ qtdRegB400
					+ qtdRegB410 + qtdRegB420
					+ qtdRegB430 + qtdRegB440
					+ qtdRegB450 + qtdRegB460
					+ qtdRegB465 + qtdRegB470
					+ qtdRegB480 + qtdRegB490
					+ qtdRegB990;
			geraTotalizador("B990", qtdRegBlocoB);
			gravaRegistro9900(queMReg9900, "B990", qtdRegB990);
		} finally  {
			PersistenceHelper.closeResultSet(rsRegB020);
		}
	}

	/**
	 * B400's flag is '0' when B410 has rows. In that case B410 to B490 are written, with B430
	 * taken from the shared map; otherwise only B470, which then writes a zeroed line. The map is
	 * cleared in both cases.
	 */
	private void geraRegistroB400(SuperSintegraBean params, BigDecimal codEmpresa, Map<String, QueMRegB430Bean> queMRegB430) throws Exception {
		ResultSet rsRegB410 = null;
		try {
			rsRegB410 = abreRegB410(codEmpresa, params.getDtInicial(), params.getDtFinal(), params.getUf());
			String indDad;
			if (!rsRegB410.next()) {
				indDad = "1";
			} else {
				indDad = "0";
			}
			String strLinha = "|B400|" + StringUtils.formatTimestamp(params.getDtInicial(), "ddMMyyyy") + "|"
					+ StringUtils.formatTimestamp(params.getDtFinal(), "ddMMyyyy") + "|" + indDad + "|";
			insereLinhaSupSin(strLinha);
	
			if ("0".equalsIgnoreCase(indDad)) {
				gravaRegistroB410(params, rsRegB410);
				gravaRegistroB420(params, codEmpresa);
				qtdRegB430 = geraRegistroComum("B430", queMRegB430);
				gravaRegistroB440(params, codEmpresa);
				gravaRegistroB450(params, codEmpresa);
				gravaRegistroB470(params, codEmpresa);
				gravaRegistroB490(params, codEmpresa);
			} else {
				gravaRegistroB470(params, codEmpresa);
			}
			queMRegB430.clear();
		} finally {
			PersistenceHelper.closeResultSet(rsRegB410);
		}
	}

	/**
	 * The due date is the start date moved one month ahead, with its day set to the ISS payment
	 * day; for example, a start on 1 March with day 5 gives 5 April. Only rows with positive
	 * VLRISS are written. COD_OR 0 and 1 get fixed revenue codes; others get none.
	 */
	private void gravaRegistroB490(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		Timestamp diaPgtoIss = new Timestamp(
				TimeUtils.set(TimeUtils.add(params.getDtInicial().getTime(), 1, Calendar.MONTH), params.getDiaPagtoISS(), Calendar.DATE));
		if (!params.getListaRegistros().contains("B490")) {
			return;
		}
		String strAux = defaultRegB490;
		queRegB490.getSqlBuf().setLength(0);
		queRegB490.getSqlBuf().append(strAux);
		// Reset from the snapshot, then both UF markers are removed unless the UF is "TODAS".
		if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB490.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB490.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB490.setNamedParameter("UF", params.getUf());
		}
		queRegB490.setNamedParameter("CODEMP", codEmpresa);
		queRegB490.setNamedParameter("DTINI", params.getDtInicial());
		queRegB490.setNamedParameter("DTFIM", params.getDtFinal());		
		ResultSet rsRegB490 = new ResultSetDecorator(queRegB490.executeQuery());
		try {
			while (rsRegB490.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				if (rsRegB490.getBigDecimal("VLRISS").compareTo(BigDecimal.ZERO) > 0) {
					QueMRegB490Bean mRegB490 = new QueMRegB490Bean();
					mRegB490.setReg("B490");
					mRegB490.setCod_Or(StringUtils.stringZero(rsRegB490.getInt("COD_OR"), 2));
					mRegB490.setVl_Or(rsRegB490.getBigDecimal("VLRISS"));
					mRegB490.setDt_Vcto(StringUtils.formatTimestamp(diaPgtoIss, "ddMMyyyy"));
					if (rsRegB490.getInt("COD_OR") == 0) {
						mRegB490.setCod_Rec("1708");
					} else if (rsRegB490.getInt("COD_OR") == 1) {
						mRegB490.setCod_Rec("1732");
					} else {
						mRegB490.setCod_Rec("");
					}
					CidadeVO queTSICid = getCidadeVO(rsRegB490.getBigDecimal("CODCIDEXECSERV"));
					mRegB490.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7));
					mRegB490.setNum_Proc("");
					mRegB490.setInd_Proc("9");
					mRegB490.setProc("");
					mRegB490.setCod_Inf_Obs("");
					mRegB490.setChave(rsRegB490.getBigDecimal("COD_OR"));
					insereLinhaTxt(mRegB490, mRegB490.getReg());
					qtdRegB490++;
				}
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB490);
		}
	}

	/**
	 * With no rows, one zeroed B470 is written. Otherwise each row gives: exempt = ISENTASISS +
	 * NAOTRIBISS; deductions = third-party + own materials + subcontracting + exempt; base =
	 * accounting value - deductions. For example, 1000 with 100, 50, 20 and 30 gives deductions
	 * 200 and base 800. Collected ISS is ISS minus retained ISS.
	 */
	private void gravaRegistroB470(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B470")) {
			return;
		}

		queRegB470.setNamedParameter("CODEMP", codEmpresa);
		queRegB470.setNamedParameter("DTINI", params.getDtInicial());
		queRegB470.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB470 = new ResultSetDecorator(queRegB470.executeQuery());
		try {

			if (!rsRegB470.next()) {
				// Without movement a zeroed B470 record is still written
				QueMRegB470Bean mRegB470 = new QueMRegB470Bean();

				mRegB470.setReg("B470");
				mRegB470.setVl_Cont(BigDecimal.ZERO);
				mRegB470.setVl_Mat_Terc(BigDecimal.ZERO);
				mRegB470.setVl_Mat_Prop(BigDecimal.ZERO);
				mRegB470.setVl_Sub(BigDecimal.ZERO);
				mRegB470.setVl_Isnt(BigDecimal.ZERO);
				mRegB470.setVl_Ded_Bc(BigDecimal.ZERO);
				mRegB470.setVl_Bc_Issqn(BigDecimal.ZERO);
				mRegB470.setVl_Bc_Issqn_Rt(BigDecimal.ZERO);
				mRegB470.setVl_Issqn(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Rt(BigDecimal.ZERO);
				mRegB470.setVl_Ded(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Rec(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_St(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Fil(BigDecimal.ZERO);
				mRegB470.setVl_Issqn_Rt_Rec(BigDecimal.ZERO);

				mRegB470.setChave(BigDecimal.ZERO);

				insereLinhaTxt(mRegB470, mRegB470.getReg());
				qtdRegB470++;
			} else {
				do {
					QueMRegB470Bean mRegB470 = new QueMRegB470Bean();

					mRegB470.setReg("B470");
					mRegB470.setVl_Cont(rsRegB470.getBigDecimal("VLRCTB"));
					mRegB470.setVl_Mat_Terc(rsRegB470.getBigDecimal("VLRMATTERC"));
					mRegB470.setVl_Mat_Prop(rsRegB470.getBigDecimal("VLRMAT"));
					mRegB470.setVl_Sub(rsRegB470.getBigDecimal("VLRSUB"));
					mRegB470
							.setVl_Isnt(rsRegB470.getBigDecimal("ISENTASISS").add(rsRegB470.getBigDecimal("NAOTRIBISS")));
					mRegB470.setVl_Ded_Bc(mRegB470.getVl_Mat_Terc().add(mRegB470.getVl_Mat_Prop()
							.add(mRegB470.getVl_Sub().add(mRegB470.getVl_Isnt()))));
					mRegB470.setVl_Bc_Issqn(mRegB470.getVl_Cont().subtract(mRegB470.getVl_Ded_Bc()));
					mRegB470.setVl_Bc_Issqn_Rt(rsRegB470.getBigDecimal("BASEISSRETIDOSAIDA"));
					mRegB470.setVl_Issqn(rsRegB470.getBigDecimal("VLRISSSAIDA"));
					mRegB470.setVl_Issqn_Rt(rsRegB470.getBigDecimal("VLRISSRETIDOSAIDA"));
					mRegB470.setVl_Ded(BigDecimal.ZERO); // 'DEFAULT'
					mRegB470.setVl_Issqn_Rec(
							mRegB470.getVl_Issqn().subtract(mRegB470.getVl_Issqn_Rt()).subtract(mRegB470.getVl_Ded()));
					mRegB470.setVl_Issqn_St(rsRegB470.getBigDecimal("VLRISSRETIDOENTRADA"));
					mRegB470.setVl_Issqn_Fil(BigDecimal.ZERO); // 'DEFAULT'
					mRegB470.setVl_Issqn_Rt_Rec(rsRegB470.getBigDecimal("VLRISSRETIDOENTRADAOUT"));

					mRegB470.setChave(BigDecimal.ZERO);

					insereLinhaTxt(mRegB470, mRegB470.getReg());
					qtdRegB470++;

					// B480 depends only on the period, company and UF, not on the current B470
					// row, so its lines repeat for each B470 row.
					gravaRegistroB480(params, codEmpresa);
				} while (rsRegB470.next());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB470);
		}
	}

	/**
	 * Writes nothing unless B480 is selected. The query is reset from its snapshot on each call,
	 * so the UF marker is removed once per execution.
	 */
	private void gravaRegistroB480(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B480")) {
			return;
		}

		String strAux = defaultRegB480;

		queRegB480.getSqlBuf().setLength(0);
		queRegB480.getSqlBuf().append(strAux);

		if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB480.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB480.setNamedParameter("UF", params.getUf());
		}

		queRegB480.setNamedParameter("CODEMP", codEmpresa);
		queRegB480.setNamedParameter("DTINI", params.getDtInicial());
		queRegB480.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB480 = new ResultSetDecorator(queRegB480.executeQuery());
		try {
			while (rsRegB480.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB480Bean mRegB480 = new QueMRegB480Bean();

				mRegB480.setReg("B480");
				mRegB480.setAliq_Issqn(rsRegB480.getBigDecimal("ALIQISS"));
				mRegB480.setVl_Mun(rsRegB480.getBigDecimal("VLRISSRETIDO"));
				CidadeVO queTSICid = getCidadeVO(rsRegB480.getBigDecimal("CODCIDEXECSERV"));
				mRegB480.setCod_Mun(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7));
				mRegB480.setChave(rsRegB480.getBigDecimal("CODCIDEXECSERV"));

				insereLinhaTxt(mRegB480, mRegB480.getReg());
				qtdRegB480++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB480);
		}
	}

	/**
	 * Reset from the snapshot on each call. Both UF markers and the UNION_ALL marker are then
	 * removed. The ISS base adds the retained base to the own base, and exempt adds the not-taxed
	 * amount.
	 */
	private void gravaRegistroB450(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B450")) {
			return;
		}

                String strAux = defaultRegB450;

		queRegB450.getSqlBuf().setLength(0);
		queRegB450.getSqlBuf().append(strAux);

                if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB450.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB450.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB450.setNamedParameter("UF", params.getUf());
		}

		queRegB450.removeSQLComment("UNION_ALL");
		queRegB450.setNamedParameter("CODEMP", codEmpresa);
		queRegB450.setNamedParameter("DTINI", params.getDtInicial());
		queRegB450.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB450 = new ResultSetDecorator(queRegB450.executeQuery());
		try {
			while (rsRegB450.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB450Bean mRegB450 = new QueMRegB450Bean();

				mRegB450.setReg("B450");
				if ("E".equals(rsRegB450.getString("ENTSAI"))) {
					mRegB450.setInd_Oper("0");
				} else {
					mRegB450.setInd_Oper("1");
				}
				CidadeVO queTSICid = getCidadeVO(rsRegB450.getBigDecimal("CODCIDEXECSERV"));
				mRegB450.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7));
				mRegB450.setVl_Cont(rsRegB450.getBigDecimal("VLRCTB"));
				mRegB450.setVl_Bc_Issqn(
						rsRegB450.getBigDecimal("BASEISS").add(rsRegB450.getBigDecimal("BASEISSRETIDO")));
				mRegB450.setVl_Isnt_Issqn(
						rsRegB450.getBigDecimal("ISENTASISS").add(rsRegB450.getBigDecimal("NAOTRIBISS")));
				mRegB450.setVl_Ded_Bc(rsRegB450.getBigDecimal("VLRREDBASEISS"));
				mRegB450.setVl_Issqn_Rt(rsRegB450.getBigDecimal("VLRISSRETIDO"));
				mRegB450.setVl_Issqn(rsRegB450.getBigDecimal("VLRISS"));
				mRegB450.setChave(rsRegB450.getBigDecimal("CODCIDEXECSERV"));

				insereLinhaTxt(mRegB450, mRegB450.getReg());
				qtdRegB450++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB450);
		}
	}

	/**
	 * Same reset and marker handling as B450. Writes one line per partner row with the retained
	 * ISS values and the formatted partner code.
	 */
	private void gravaRegistroB440(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		if (!params.getListaRegistros().contains("B440")) {
			return;
		}

                String strAux = defaultRegB440;

		queRegB440.getSqlBuf().setLength(0);
		queRegB440.getSqlBuf().append(strAux);

                if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB440.removeSQLComment("COLOCAR_UFORIGEM");
			queRegB440.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB440.setNamedParameter("UF", params.getUf());
		}

		queRegB440.removeSQLComment("UNION_ALL");
		queRegB440.setNamedParameter("CODEMP", codEmpresa);
		queRegB440.setNamedParameter("DTINI", params.getDtInicial());
		queRegB440.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB440 = new ResultSetDecorator(queRegB440.executeQuery());

		try {
			while (rsRegB440.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB440Bean mRegB440 = new QueMRegB440Bean();

				mRegB440.setReg("B440");
				if ("E".equals(rsRegB440.getString("ENTSAI"))) {
					mRegB440.setInd_Oper("0");
				} else {
					mRegB440.setInd_Oper("1");
				}
				mRegB440.setCod_Part(BasDTSIService.formatCodpart(rsRegB440.getBigDecimal("CODPARC")));
				mRegB440.setVl_Cont_Rt(rsRegB440.getBigDecimal("VLRCTB"));
				mRegB440.setVl_Bc_Issqn_Rt(rsRegB440.getBigDecimal("BASEISSRETIDO"));
				mRegB440.setAliq_Issqn(rsRegB440.getBigDecimal("ALIQISS"));
				mRegB440.setVl_Issqn_Rt(rsRegB440.getBigDecimal("VLRISSRETIDO"));
				mRegB440.setChave(rsRegB440.getBigDecimal("CODPARC"));

				insereLinhaTxt(mRegB440, mRegB440.getReg());
				qtdRegB440++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB440);
		}

	}

	/**
	 * Reset from the snapshot, and only the destination UF marker is removed for a specific UF.
	 * Exempt ISS adds the not-taxed amount.
	 */
	private void gravaRegistroB420(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {

		if (!params.getListaRegistros().contains("B420")) {
			return;
		}

		String strAux = defaultRegB420;

		queRegB420.getSqlBuf().setLength(0);
		queRegB420.getSqlBuf().append(strAux);

		if (!"TODAS".equalsIgnoreCase(params.getUf())) {
			queRegB420.removeSQLComment("COLOCAR_UFDESTINO");
			queRegB420.setNamedParameter("UF", params.getUf());
		}
		queRegB420.setNamedParameter("CODEMP", codEmpresa);
		queRegB420.setNamedParameter("DTINI", params.getDtInicial());
		queRegB420.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB420 = new ResultSetDecorator(queRegB420.executeQuery());

		try {
			while (rsRegB420.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB420Bean mRegB420 = new QueMRegB420Bean();

				mRegB420.setReg("B420");
				mRegB420.setVl_Cont(rsRegB420.getBigDecimal("VLRCTB"));
				mRegB420.setVl_Bc_Issqn(rsRegB420.getBigDecimal("BASEISS"));
				mRegB420.setAliq_Issqn(rsRegB420.getBigDecimal("ALIQISS"));
				mRegB420.setVl_Bc_Issqn_Rt(rsRegB420.getBigDecimal("BASEISSRETIDO"));
				mRegB420.setVl_Rt(rsRegB420.getBigDecimal("VLRISSRETIDO"));
				mRegB420.setVl_Isnt_Issqn(
						rsRegB420.getBigDecimal("ISENTASISS").add(rsRegB420.getBigDecimal("NAOTRIBISS")));
				mRegB420.setVl_Issqn(rsRegB420.getBigDecimal("VLRISS"));
				mRegB420.setChave(rsRegB420.getBigDecimal("ALIQISS"));

				insereLinhaTxt(mRegB420, mRegB420.getReg());
				qtdRegB420++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB420);
		}

	}

	// Expects the result set already positioned on its first row
	private void gravaRegistroB410(SuperSintegraBean params, ResultSet resultSetRegB410) throws Exception {

		// Writes nothing unless B410 is selected, in which case it starts from the row
		// geraRegistroB400 already read.
		if (!params.getListaRegistros().contains("B410")) {
			return;
		}

		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegB410Bean mRegB410 = new QueMRegB410Bean();

			mRegB410.setReg("B410");
			mRegB410.setInd_Tot(resultSetRegB410.getString("IND_TOT"));
			mRegB410.setVl_Cont(resultSetRegB410.getBigDecimal("VLRCTB"));
			mRegB410.setVl_Bc_Issqn(resultSetRegB410.getBigDecimal("BASEISS"));
			mRegB410.setVl_Ded_Bc(resultSetRegB410.getBigDecimal("VLRREDBASEISS"));
			mRegB410.setVl_Rt(resultSetRegB410.getBigDecimal("VLRISSRETIDO"));
			mRegB410.setVl_Isnt_Issqn(resultSetRegB410.getBigDecimal("ISENTASISS")
					.add(resultSetRegB410.getBigDecimal("NAOTRIBISS")));
			mRegB410.setVl_Issqn(resultSetRegB410.getBigDecimal("VLRISS"));

			mRegB410.setChave(resultSetRegB410.getBigDecimal("IND_TOT"));
			insereLinhaTxt(mRegB410, mRegB410.getReg());
			qtdRegB410++;
		} while (resultSetRegB410.next());
	}

	/**
	 * Writes one B050 per map row, with B055 after it when selected, and adds its values into the
	 * B430 map by CFPS. A zero CFPS gives the key "", while B020 formats a zero CFPS as four
	 * digits, so the two go into separate B430 entries. The accounting value is set to the ISS
	 * base.
	 */
	private int gravaRegistroB050(SuperSintegraBean params, BigDecimal codEmpresa,
			Map<String, QueMRegB430Bean> queMRegB430) throws Exception {
		int result = 0;

		queRegB050.setNamedParameter("CODEMP", codEmpresa);
		queRegB050.setNamedParameter("DTINI", params.getDtInicial());
		queRegB050.setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rsRegB050 = new ResultSetDecorator(queRegB050.executeQuery());

		try {
			while (rsRegB050.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB050Bean mRegB050 = new QueMRegB050Bean();

				mRegB050.setReg("B050");
				mRegB050.setChave(rsRegB050.getBigDecimal("CHAVE"));

				mRegB050.setInd_Mr("1");

				if (StringUtils.isNotEmpty(rsRegB050.getString("NUM_MR_ECF"))) {
					mRegB050.setNum_Mr_Ecf(rsRegB050.getString("NUM_MR_ECF"));
				}
				mRegB050.setDt_Mr_Ecf(StringUtils.formatTimestamp(rsRegB050.getTimestamp("DT_MR_ECF"), "ddMMyyyy"));

				if (rsRegB050.getInt("CODCFPS") == 0) {
					mRegB050.setCfps("");
				} else {
					mRegB050.setCfps(StringUtils.stringZero(rsRegB050.getInt("CODCFPS"), 4));
				}

				mRegB050.setNum_Lcto("");
				mRegB050.setVl_Brt(rsRegB050.getBigDecimal("VL_BRT"));
				mRegB050.setVl_Canc_Issqn(rsRegB050.getBigDecimal("VL_CANC_ISSQN"));
				mRegB050.setVl_Canc_Icms(rsRegB050.getBigDecimal("VL_CANC_ICMS"));
				mRegB050.setVl_Canc(
						rsRegB050.getBigDecimal("VL_CANC_ISSQN").add(rsRegB050.getBigDecimal("VL_CANC_ICMS")));
				mRegB050.setVl_Desc_Issqn(rsRegB050.getBigDecimal("VL_DESC_ISSQN"));
				mRegB050.setVl_Desc_Icms(rsRegB050.getBigDecimal("VL_DESC_ICMS"));
				mRegB050.setVl_Desc(
						rsRegB050.getBigDecimal("VL_DESC_ISSQN").add(rsRegB050.getBigDecimal("VL_DESC_ICMS")));
				mRegB050.setVl_Acmo_Issqn(rsRegB050.getBigDecimal("VL_ACMO_ISSQN"));
				mRegB050.setVl_Acmo_Icms(rsRegB050.getBigDecimal("VL_ACMO_ICMS"));
				mRegB050.setVl_Acmo(
						rsRegB050.getBigDecimal("VL_ACMO_ISSQN").add(rsRegB050.getBigDecimal("VL_ACMO_ICMS")));
				mRegB050.setVl_Bc_Issqn(rsRegB050.getBigDecimal("VL_BC_ISSQN"));
				mRegB050.setVl_Issqn(rsRegB050.getBigDecimal("VL_ISSQN"));
				mRegB050.setVl_Isen(rsRegB050.getBigDecimal("VL_ISEN"));
				mRegB050.setVl_Nt(rsRegB050.getBigDecimal("VL_NT"));
				mRegB050.setVl_Rt(BigDecimal.ZERO);
				mRegB050.setVl_Cont(rsRegB050.getBigDecimal("VL_BC_ISSQN"));
				mRegB050.setInd_Obs("0");

				insereLinhaTxt(mRegB050, mRegB050.getReg());
				result++;

				if (params.getListaRegistros().contains("B055")) {
					gravaRegistroB055(rsRegB050.getInt("CHAVE"));
				}

				// B430 totals are accumulated per CFPS
				QueMRegB430Bean mRegB430 = null;
				if (queMRegB430.containsKey(mRegB050.getCfps())) {
					mRegB430 = queMRegB430.get(mRegB050.getCfps());
					mRegB430.setVl_Cont(mRegB430.getVl_Cont().add(mRegB050.getVl_Cont()));
					mRegB430.setVl_Bc_Issqn(mRegB430.getVl_Bc_Issqn().add(mRegB050.getVl_Bc_Issqn()));
					mRegB430.setVl_Isnt_Issqn(
							mRegB430.getVl_Isnt_Issqn().add(mRegB050.getVl_Isen().add(mRegB050.getVl_Nt())));
					mRegB430.setVl_Issqn(mRegB430.getVl_Issqn().add(mRegB050.getVl_Issqn()));
				} else {
					mRegB430 = new QueMRegB430Bean();

					mRegB430.setReg("B430");
					mRegB430.setCfps(mRegB050.getCfps());
					mRegB430.setChave(rsRegB050.getBigDecimal("CODCFPS"));
					mRegB430.setVl_Cont(mRegB050.getVl_Cont());
					mRegB430.setVl_Bc_Issqn(mRegB050.getVl_Bc_Issqn());
					mRegB430.setVl_Isnt_Issqn(mRegB050.getVl_Isen().add(mRegB050.getVl_Nt()));
					mRegB430.setVl_Issqn(mRegB050.getVl_Issqn());
				}

				queMRegB430.put(mRegB430.getCfps(), mRegB430);

			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB050);
		}

		return result;
	}

	// Emissão Registros Bloco B
	
	private void gravaRegistroB055(int intNUECF) throws Exception {
		// Lists the partial totals for one ECF map by its NUECF. The aliquot is divided by 100,
		// and the partial accounting value equals the ISS base.
		queRegB055.setNamedParameter("NUECF", intNUECF);
		ResultSet rsRegB055 = new ResultSetDecorator(queRegB055.executeQuery());
		try {
			while (rsRegB055.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB055Bean mRegB055 = new QueMRegB055Bean();
				mRegB055.setReg("B055");
				mRegB055.setVl_Canc_Issqn_P(rsRegB055.getBigDecimal("VL_CANC_ISSQN"));
				mRegB055.setVl_Canc_Icms_P(rsRegB055.getBigDecimal("VL_CANC_ICMS"));
				mRegB055.setVl_Desc_Issqn_P(rsRegB055.getBigDecimal("VL_DESC_ISSQN"));
				mRegB055.setVl_Desc_Icms_P(rsRegB055.getBigDecimal("VL_DESC_ICMS"));
				mRegB055.setVl_Acmo_Issqn_P(rsRegB055.getBigDecimal("VL_ACMO_ISSQN"));
				mRegB055.setVl_Acmo_Icms_P(rsRegB055.getBigDecimal("VL_ACMO_ICMS"));
				mRegB055.setVl_Bc_Issqn_P(rsRegB055.getBigDecimal("VL_BC_ISSQN"));
				mRegB055.setVl_Cont_P(mRegB055.getVl_Bc_Issqn_P());
				// For example, a stored 500 becomes 5.
				mRegB055.setAliq_Issqn(rsRegB055.getBigDecimal("ALIQ_ISSQN").divide(new java.math.BigDecimal(100), java.math.MathContext.DECIMAL128) );
				mRegB055.setVl_Issqn_P(rsRegB055.getBigDecimal("VL_ISSQN"));
				mRegB055.setVl_Isen_P(rsRegB055.getBigDecimal("VL_ISEN"));
				mRegB055.setVl_Nt_P(rsRegB055.getBigDecimal("VL_NT"));
				mRegB055.setVl_Rt_P(java.math.BigDecimal.ZERO);
				insereLinhaTxt(mRegB055, mRegB055.getReg());
				
				qtdRegB055++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB055);
		}
	}

	/**
	 * Writes one B040 per reduction row, with B045 after it when selected. Each grand total is the
	 * ISS part plus the ICMS part, and the net value equals the ISS base.
	 */
	private int gravaRegistroB040(SuperSintegraBean params, BigDecimal codEmpresa) throws Exception {
		int result = 0;
		queRegB040.setNamedParameter("CODEMP", codEmpresa);
		queRegB040.setNamedParameter("DTINI", params.getDtInicial());
		queRegB040.setNamedParameter("DTFIM", params.getDtFinal());
		ResultSet rsRegB040 = new ResultSetDecorator(queRegB040.executeQuery());
		try {
			while (rsRegB040.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB040Bean mRegB040 = new QueMRegB040Bean();
				mRegB040.setReg("B040");
				mRegB040.setCod_Mod(rsRegB040.getString("MODDOC"));		
				mRegB040.setEcf_Cx(rsRegB040.getLong("NROCAIXA"));		
				mRegB040.setEcf_Fab(rsRegB040.getString("NROSERIE"));		
				mRegB040.setCro(rsRegB040.getLong("CONTREINICIO"));			
				mRegB040.setCrz(rsRegB040.getLong("CONTZ"));			
				mRegB040.setDt_Doc(StringUtils.formatTimestamp(rsRegB040.getTimestamp("DTEMISSAO"), "ddMMyyyy"));		
				mRegB040.setNum_Doc_Ini(rsRegB040.getLong("CONTINI"));		
				mRegB040.setNum_Doc_Fin(rsRegB040.getLong("CONTFIM"));		
				mRegB040.setGt_Ini(rsRegB040.getBigDecimal("TOTINI"));
				mRegB040.setGt_Fin(rsRegB040.getBigDecimal("TOTFIM"));
				mRegB040.setVl_Brt(rsRegB040.getBigDecimal("VENDA_BRUTA"));
				mRegB040.setVl_Canc_Issqn(rsRegB040.getBigDecimal("CANCELAMENTO_ISS"));
				mRegB040.setVl_Canc_Icms(rsRegB040.getBigDecimal("CANCELAMENTO_ICMS"));
				mRegB040.setVl_Canc(rsRegB040.getBigDecimal("CANCELAMENTO_ISS").add(rsRegB040.getBigDecimal("CANCELAMENTO_ICMS")));
				mRegB040.setVl_Desc_Issqn(rsRegB040.getBigDecimal("DESCONTO_ISS"));
				mRegB040.setVl_Desc_Icms(rsRegB040.getBigDecimal("DESCONTO_ICMS"));
				mRegB040.setVl_Desc(rsRegB040.getBigDecimal("DESCONTO_ISS").add(rsRegB040.getBigDecimal("DESCONTO_ICMS")));
				mRegB040.setVl_Acmo_Issqn(rsRegB040.getBigDecimal("ACRESCIMO_ISS"));
				mRegB040.setVl_Acmo_Icms(rsRegB040.getBigDecimal("ACRESCIMO_ICMS"));
				mRegB040.setVl_Acmo(rsRegB040.getBigDecimal("ACRESCIMO_ISS").add(rsRegB040.getBigDecimal("ACRESCIMO_ICMS")));
				mRegB040.setVl_Bc_Issqn(rsRegB040.getBigDecimal("BASE_CALC_ISSQN"));
				mRegB040.setVl_Issqn(rsRegB040.getBigDecimal("VLR_ISSQN"));
				mRegB040.setVl_Isen(rsRegB040.getBigDecimal("VLR_ISENTO"));
				mRegB040.setVl_Nt(rsRegB040.getBigDecimal("VLR_NAO_TRIBUTADO"));
				mRegB040.setVl_Rt(java.math.BigDecimal.ZERO);
				mRegB040.setVl_Liq(mRegB040.getVl_Bc_Issqn());
				mRegB040.setCod_Inf_Obs("");

				insereLinhaTxt(mRegB040, mRegB040.getReg());

				result++;

				if (params.getListaRegistros().contains("B045")) {
					gravaRegistroB045(rsRegB040.getInt("CHAVE"));
				}
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB040);
		}
		return result;
	}

	/**
	 * Same field mapping as B055 without the accounting value. The aliquot is again divided by 100
	 * at DECIMAL128.
	 */
	private void gravaRegistroB045(int intNUECF) throws Exception {
		queRegB045.setNamedParameter("NUECF", intNUECF);
		ResultSet rsRegB045 = new ResultSetDecorator(queRegB045.executeQuery());
		try {
			while (rsRegB045.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB045Bean mRegB045 = new QueMRegB045Bean();
				mRegB045.setReg("B045");
				mRegB045.setVl_Canc_Issqn_P(rsRegB045.getBigDecimal("VL_CANC_ISSQN"));
				mRegB045.setVl_Canc_Icms_P(rsRegB045.getBigDecimal("VL_CANC_ICMS"));
				mRegB045.setVl_Desc_Issqn_P(rsRegB045.getBigDecimal("VL_DESC_ISSQN"));
				mRegB045.setVl_Desc_Icms_P(rsRegB045.getBigDecimal("VL_DESC_ICMS"));
				mRegB045.setVl_Acmo_Issqn_P(rsRegB045.getBigDecimal("VL_ACMO_ISSQN"));
				mRegB045.setVl_Acmo_Icms_P(rsRegB045.getBigDecimal("VL_ACMO_ICMS"));
				mRegB045.setVl_Issqn_P(rsRegB045.getBigDecimal("VL_ISSQN"));
				mRegB045.setVl_Bc_Issqn_P(rsRegB045.getBigDecimal("VL_BC_ISSQN"));
				mRegB045.setAliq_Issqn(rsRegB045.getBigDecimal("ALIQ_ISSQN").divide(new java.math.BigDecimal(100), java.math.MathContext.DECIMAL128) );
				mRegB045.setVl_Isen_P(rsRegB045.getBigDecimal("VL_ISEN"));
				mRegB045.setVl_Nt_P(rsRegB045.getBigDecimal("VL_NT"));
				mRegB045.setVl_Rt_P(java.math.BigDecimal.ZERO);
				insereLinhaTxt(mRegB045, mRegB045.getReg());
				
				qtdRegB045++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB045);
		}
	}

	/**
	 * Expects the cursor on the first row. Canceled rows (origin 'C' or negative NUNOTA) get no
	 * partner and situation 02. Every row, canceled or not, adds its values into the B430 entry
	 * for its four-digit CFPS. B025 lines follow only non-canceled notes with a positive NUNOTA.
	 */
	private int gravaRegistroB020(SuperSintegraBean params, ResultSet resultSetRegB020, Map<String, QueMRegB430Bean> queMRegB430)
			throws Exception {
		int result = 0;
		do {
			BackgroundProcess.getInstance().isCanceledProcess();

			QueMRegB020Bean mRegB020 = new QueMRegB020Bean();
			mRegB020.setReg("B020");
			mRegB020.setChave(resultSetRegB020.getBigDecimal("NUNOTA"));

			if ("E".equals(resultSetRegB020.getString("ENTSAI"))) // Serviço Tomado
			{
				mRegB020.setInd_Oper("0");

				if (!"V".equalsIgnoreCase(resultSetRegB020.getString("BASENUMERACAO"))
						&& !"D".equalsIgnoreCase(resultSetRegB020.getString("BASENUMERACAO"))) {
					mRegB020.setInd_Emit("1");
				} else {
					mRegB020.setInd_Emit("0");
				}
			} else // Serviço Prestado
			{
				mRegB020.setInd_Oper("1");
				mRegB020.setInd_Emit("0");
			}

			mRegB020.setCod_Mod(StringUtils.padl(resultSetRegB020.getString("CODMODDOCISS"), 2, '0'));

			if ("C".equals(resultSetRegB020.getString("ORIGEM"))
					|| resultSetRegB020.getInt("NUNOTA") < 0) {
				mRegB020.setCod_Part("");
				mRegB020.setCod_Sit("02");
			} else {
				mRegB020.setCod_Part(BasDTSIService.formatCodpart(resultSetRegB020.getBigDecimal("CODPARC")));
				guardaParceiro(resultSetRegB020.getInt("CODPARC"));
				mRegB020.setCod_Sit("00");
			}

			mRegB020.setSer(resultSetRegB020.getString("SERIENOTA"));
			mRegB020.setSub("");
			mRegB020.setNum_Doc(resultSetRegB020.getLong("NUMNOTA"));
			mRegB020.setDt_Doc(StringUtils.formatTimestamp(resultSetRegB020.getTimestamp("DTDOC"), "ddMMyyyy"));
			mRegB020.setCfps(StringUtils.stringZero(resultSetRegB020.getInt("CODCFPS"), 4));
			mRegB020.setNum_Lcto("");

			CidadeVO queTSICid = getCidadeVO(resultSetRegB020.getBigDecimal("CODCIDEXECSERV"));		
			mRegB020.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(),7));

			mRegB020.setVl_Cont(resultSetRegB020.getBigDecimal("VLRCTB"));
			mRegB020.setVl_Mat_Terc(resultSetRegB020.getBigDecimal("VLRMATTERC"));
			mRegB020.setVl_Sub(resultSetRegB020.getBigDecimal("VLRSUB"));

			// Calcula Isento e N.T. ISS
			mRegB020.setVl_Isnt_Issqn(resultSetRegB020.getBigDecimal("ISENTASISS")
					.add(resultSetRegB020.getBigDecimal("NAOTRIBISS")));

			mRegB020.setVl_Ded_Bc(resultSetRegB020.getBigDecimal("VLRREDBASEISS"));
			mRegB020.setVl_Bc_Issqn(resultSetRegB020.getBigDecimal("BASEISS"));
			mRegB020.setVl_Bc_Issqn_Rt(resultSetRegB020.getBigDecimal("BASEISSRETIDO"));
			mRegB020.setVl_Issqn_Rt(resultSetRegB020.getBigDecimal("VLRISSRETIDO"));
			mRegB020.setVl_Issqn(resultSetRegB020.getBigDecimal("VLRISS"));

			mRegB020.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegB020.getBigDecimal("CODOBSPADRAO")));

			insereLinhaTxt(mRegB020, mRegB020.getReg());

			result++;

			// ***********Emissão Registro B025 **********
			if (params.getListaRegistros().contains("B025")
					&& !"C".equals(resultSetRegB020.getString("ORIGEM"))
					&& resultSetRegB020.getInt("NUNOTA") > 0) {
				gravaRegistroB025(resultSetRegB020);
			}

			// ************Acumula Linhas para B430 *******************************
			QueMRegB430Bean mRegB430 = null;

			if (queMRegB430.containsKey(mRegB020.getCfps())) {
				mRegB430 = (QueMRegB430Bean)queMRegB430.get(mRegB020.getCfps());
			} else {
				mRegB430 = new QueMRegB430Bean();
				mRegB430.setReg("B430");
				mRegB430.setCfps(mRegB020.getCfps());
				// The key parses the formatted code, so "0104" becomes 104.
				mRegB430.setChave(new java.math.BigDecimal( mRegB020.getCfps() ) ); 
			}

			mRegB430.setVl_Cont(mRegB430.getVl_Cont().add(mRegB020.getVl_Cont()));
			mRegB430.setVl_Bc_Issqn(mRegB430.getVl_Bc_Issqn().add(mRegB020.getVl_Bc_Issqn()));
			mRegB430.setVl_Mat_Terc(mRegB430.getVl_Mat_Terc().add(mRegB020.getVl_Mat_Terc()));
			mRegB430.setVl_Sub(mRegB430.getVl_Sub().add(mRegB020.getVl_Sub()));
			mRegB430.setVl_Isnt_Issqn(mRegB430.getVl_Isnt_Issqn().add(mRegB020.getVl_Isnt_Issqn()));
			mRegB430.setVl_Ded_Bc(mRegB430.getVl_Ded_Bc().add(mRegB020.getVl_Ded_Bc()));
			mRegB430.setVl_Bc_Issqn_Rt(mRegB430.getVl_Bc_Issqn_Rt().add(mRegB020.getVl_Bc_Issqn_Rt()));
			mRegB430.setVl_Issqn_Rt(mRegB430.getVl_Issqn_Rt().add(mRegB020.getVl_Issqn_Rt()));
			mRegB430.setVl_Issqn(mRegB430.getVl_Issqn().add(mRegB020.getVl_Issqn()));

			queMRegB430.put(mRegB430.getCfps(), mRegB430);

		} while (resultSetRegB020.next());
		return result;
	}

	/**
	 * Writes one B025 per aliquot row of the note. Each line also carries the note number as its
	 * key.
	 */
	private void gravaRegistroB025(ResultSet resultSetRegB020) throws Exception {
		queRegB025.setNamedParameter("NUNOTA", resultSetRegB020.getInt("NUNOTA"));
		ResultSet rsRegB025 = new ResultSetDecorator(queRegB025.executeQuery());
		try {
			while (rsRegB025.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegB025Bean mRegB025 = new QueMRegB025Bean();
				mRegB025.setReg("B025");
				mRegB025.setVl_Cont_P(rsRegB025.getBigDecimal("VLRCTB"));
				mRegB025.setVl_Bc_Issqn_P(rsRegB025.getBigDecimal("BASEISS"));
				mRegB025.setAliq_Issqn(rsRegB025.getBigDecimal("ALIQISS"));
				mRegB025.setVl_Issqn_P(rsRegB025.getBigDecimal("VLRISS"));
				mRegB025.setVl_Isnt_Issqn_P(rsRegB025.getBigDecimal("ISENTASISS").add(rsRegB025.getBigDecimal("NAOTRIBISS")));
				mRegB025.setChave(resultSetRegB020.getBigDecimal("NUNOTA"));			
				insereLinhaTxt(mRegB025, mRegB025.getReg());
				
				qtdRegB025++;
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegB025);
		}
	}

	/**
	 * '1' only when B020 found nothing and B400 is not selected. The municipal code from the
	 * header row follows the flag.
	 */
	private void geraRegistroB001(SuperSintegraBean params, boolean booRegB020IsEmpty) throws Exception {
		String indDad = "";
		if (booRegB020IsEmpty && !params.getListaRegistros().contains("B400")) {
			indDad = "1";
		} else {
			indDad = "0";
		}
		String strLinha = "|B001|" + indDad + "|" + StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7)
				+ "|";
		insereLinhaSupSin(strLinha);
	}

	/**
	 * Called once per run before any block, so every collection starts empty.
	 */
	private void abreClientDataSets() {
		cliSuperSintegra = new ArrayList<String>();
		cliBloco0 = new ArrayList<String>();
		cliParc0150 = new TreeSet<Integer>();
		cliProd0200 = new TreeMap<String, Long>();
		cliInf0450 = new HashMap<BigDecimal, QueMReg0450Bean>();
		queMReg0450 = new ArrayList<QueMReg0450Bean>();
	}

	/**
	 * Peeks at A020, A300 and A350 to choose the A001 flag, then writes each selected record. The
	 * child counts of A020 (A025 to A200) and of A300 and A350 are reported to 9900 after their
	 * parents ran.
	 */
	private void geraBlocoA(SuperSintegraBean params, List<QueMReg9900Bean> queMReg9900, BigDecimal codEmpresa,
			Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {

		if (!params.getListaRegistros().contains("Bloco A")) {
			return;
		}

		ResultSet rsRegA020 = null;
		ResultSet rsRegA300 = null;
		ResultSet rsRegA350 = null;

		try {

			boolean booRegA020IsEmpty = true;
			if (params.getListaRegistros().contains("A020")) {
				rsRegA020 = abreRegA020(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegA020IsEmpty = !rsRegA020.next();
			}

			boolean booRegA300IsEmpty = true;
			if (params.getListaRegistros().contains("A300")) {
				rsRegA300 = abreRegA300(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegA300IsEmpty = !rsRegA300.next();
			}

			boolean booRegA350IsEmpty = true;
			if (params.getListaRegistros().contains("A350")) {
				rsRegA350 = abreRegA350(codEmpresa, params.getDtInicial(), params.getDtFinal());
				booRegA350IsEmpty = !rsRegA350.next();
			}

			// A001
			qtdRegA001 = 1;
			qtdRegA020 = 0;
			qtdRegA025 = 0;
			qtdRegA035 = 0;
			qtdRegA040 = 0;
			qtdRegA050 = 0;
			qtdRegA055 = 0;
			qtdRegA200 = 0;
			qtdRegA300 = 0;
			qtdRegA310 = 0;
			qtdRegA350 = 0;
			qtdRegA360 = 0;
			qtdRegA990 = 1;

			if (booRegA020IsEmpty && booRegA300IsEmpty && booRegA350IsEmpty) {
				insereLinhaSupSin("|A001|1|" + StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7) + "|");
			} else {
				insereLinhaSupSin("|A001|0|" + StringUtils.stringZero(rsReg0000.getInt("CODMUNFIS"), 7) + "|");
			}
			gravaRegistro9900(queMReg9900, "A001", qtdRegA001);

			// A020,A025,A035,A040,A050,A055,A200
			if (params.getListaRegistros().contains("A020")) {
				if (!booRegA020IsEmpty) {
					qtdRegA020 = gravaRegistroA020(params, queMReg0400, rsRegA020);
				}
				gravaRegistro9900(queMReg9900, "A020", qtdRegA020);
				gravaRegistro9900(queMReg9900, "A025", qtdRegA025);
				gravaRegistro9900(queMReg9900, "A035", qtdRegA035);
				gravaRegistro9900(queMReg9900, "A040", qtdRegA040);
				gravaRegistro9900(queMReg9900, "A050", qtdRegA050);
				gravaRegistro9900(queMReg9900, "A055", qtdRegA055);
				gravaRegistro9900(queMReg9900, "A200", qtdRegA200);
			}

			// A300 A310
			if (params.getListaRegistros().contains("A300")) {
				if (!booRegA300IsEmpty) {
					gravaRegistroA300(params, rsRegA300);
				}
				gravaRegistro9900(queMReg9900, "A300", qtdRegA300);
				gravaRegistro9900(queMReg9900, "A310", qtdRegA310);
			}

			// A350 A360
			if (params.getListaRegistros().contains("A350")) {
				if (!booRegA350IsEmpty) {
					gravaRegistroA350(params, codEmpresa, rsRegA350);
				}
				gravaRegistro9900(queMReg9900, "A350", qtdRegA350);
				gravaRegistro9900(queMReg9900, "A360", qtdRegA360);
			}

			qtdRegBlocoA = qtdRegA001 + qtdRegA020 + qtdRegA025 + qtdRegA035 + qtdRegA040 + qtdRegA050 + qtdRegA055
					+ qtdRegA200 + qtdRegA300 + qtdRegA310 + qtdRegA350 + qtdRegA360 + qtdRegA990;

			geraTotalizador("A990", qtdRegBlocoA);
			gravaRegistro9900(queMReg9900, "A990", qtdRegA990);

		} finally {
			PersistenceHelper.closeResultSet(rsRegA020);
			PersistenceHelper.closeResultSet(rsRegA300);
			PersistenceHelper.closeResultSet(rsRegA350);
		}

	}

	/**
	 * Routes by the first character of the register name, so "0990" goes to the block 0 list and
	 * "C990" to the main list.
	 */
	private void geraTotalizador(String tipoRegistro, int qtdLinhas) {

		String strLinha = "|" + tipoRegistro + "|" + Integer.toString(qtdLinhas) + "|";

		if ('0' == tipoRegistro.charAt(0)) {
			insereLinhaBloco0(strLinha);
		} else {
			insereLinhaSupSin(strLinha);
		}

	}

	/**
	 * For each reduction Z row, sale notes with service items give an A350 followed by their A360
	 * lines. Canceled notes give an A350 with situation 02, all amounts zero, and the unused
	 * document field filled with zeros.
	 */
	private void gravaRegistroA350(SuperSintegraBean params, BigDecimal codEmpresa, ResultSet resultSetRegA350)
			throws Exception {

		List<QueMRegA360Bean> queMRegA360 = new ArrayList<QueMRegA360Bean>();

		do {

			BackgroundProcess.getInstance().isCanceledProcess();

			queA350Nota.setNamedParameter("CODEMP", codEmpresa);
			queA350Nota.setNamedParameter("DTNEG", resultSetRegA350.getDate("DTMOV"));
			queA350Nota.setNamedParameter("NROREDZ", resultSetRegA350.getInt("CONTZ"));
			queA350Nota.setNamedParameter("CODMAQ", resultSetRegA350.getInt("CODMAQ"));

			ResultSet rsA350Nota = new ResultSetDecorator(queA350Nota.executeQuery());

			while (rsA350Nota.next()) {

				BackgroundProcess.getInstance().isCanceledProcess();

				RegA360Bean regA360Bean = gravaRegistroA360(queMRegA360, rsA350Nota);

				// regA350
				if (!queMRegA360.isEmpty()) {
					QueMRegA350Bean mRegA350 = new QueMRegA350Bean();
					mRegA350.setReg("A350");

					if ("F".equals(rsA350Nota.getString("TIPPESSOA"))) {
						mRegA350.setCpf(StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 11, '0'));
						mRegA350.setCnpj("");
					} else {
						mRegA350.setCpf("");
						mRegA350.setCnpj(StringUtils.padl(StringUtils.trim(rsA350Nota.getString("CGC_CPF")), 14, '0'));
					}

					mRegA350.setCod_Mod(resultSetRegA350.getString("MODDOC"));
					mRegA350.setCod_Sit("00");
					mRegA350.setEcf_Cx(resultSetRegA350.getLong("NROCAIXA"));
					mRegA350.setEcf_Fab(resultSetRegA350.getString("NROSERIE"));
					mRegA350.setCro(resultSetRegA350.getLong("CONTREINICIO"));
					mRegA350.setCrz(resultSetRegA350.getLong("CONTZ"));
					mRegA350.setNum_Doc(rsA350Nota.getLong("NUMNOTA"));
					mRegA350.setDt_Doc(StringUtils.formatTimestamp(rsA350Nota.getTimestamp("DTNEG"), "ddMMyyyy"));
					// The CFPS is the largest service code among the note's items, as
					// gravaRegistroA360 keeps it.
					mRegA350.setCfps(StringUtils.stringZero(regA360Bean.getCodCfps(), 4));
					mRegA350.setVl_Doc(rsA350Nota.getBigDecimal("VLRNOTA"));

					queTgfIte_Exc.setNamedParameter("NUNOTA", rsA350Nota.getInt("NUNOTA"));
					ResultSet rsTgfIte_Exc = new ResultSetDecorator(queTgfIte_Exc.executeQuery());

					mRegA350.setVl_Canc_Iss(rsTgfIte_Exc.getBigDecimal("VLRTOTSERV"));
					mRegA350.setVl_Canc_Icms(regA360Bean.getDobVlCanc().add(rsTgfIte_Exc.getBigDecimal("VLRTOTPROD")));

					PersistenceHelper.closeResultSet(rsTgfIte_Exc);

					mRegA350.setVl_Desc_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Desc_Icms(regA360Bean.getDobVlDesc());
					mRegA350.setVl_Acmo_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Acmo_Icms(regA360Bean.getDobVlAcmo());
					mRegA350.setVl_Bc_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Isen_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Nt_Iss(BigDecimal.ZERO);
					mRegA350.setVl_Rt_Iss(BigDecimal.ZERO);

					// ISS totals of the A350 line are the sums over its A360 beans; the ICMS parts
					// come from the non-service items.
					for (QueMRegA360Bean mRegA360 : queMRegA360) {

						BackgroundProcess.getInstance().isCanceledProcess();

						mRegA350.setVl_Canc_Iss(mRegA350.getVl_Canc_Iss().add(mRegA360.getVl_Canc_I()));
						mRegA350.setVl_Desc_Iss(mRegA350.getVl_Desc_Iss().add(mRegA360.getVl_Desc_I()));
						mRegA350.setVl_Acmo_Iss(mRegA350.getVl_Acmo_Iss().add(mRegA360.getVl_Acmo_I()));
						mRegA350.setVl_Bc_Iss(mRegA350.getVl_Bc_Iss().add(mRegA360.getVl_Bc_Issqn_I()));

						mRegA350.setVl_Iss(mRegA350.getVl_Iss().add(mRegA360.getVl_Issqn_I()));
						mRegA350.setVl_Isen_Iss(mRegA350.getVl_Isen_Iss().add(mRegA360.getVl_Isen_Issqn_I()));
						mRegA350.setVl_Nt_Iss(mRegA350.getVl_Nt_Iss().add(mRegA360.getVl_Nt_Issqn_I()));
						mRegA350.setVl_Rt_Iss(mRegA350.getVl_Rt_Iss().add(mRegA360.getVl_Rt_Issqn_I()));
					}

					mRegA350.setVl_Canc(mRegA350.getVl_Canc_Icms().add(mRegA350.getVl_Canc_Iss()));
					mRegA350.setVl_Desc(mRegA350.getVl_Desc_Icms().add(mRegA350.getVl_Desc_Iss()));
					mRegA350.setVl_Acmo(mRegA350.getVl_Acmo_Icms().add(mRegA350.getVl_Acmo_Iss()));

					insereLinhaTxt(mRegA350, mRegA350.getReg());

					qtdRegA350 += 1;
					qtdRegA360 += geraRegistroComum("A360", queMRegA360);

					queMRegA360.clear();
				}
			}
			PersistenceHelper.closeResultSet(rsA350Nota);

			// regA350Canceladas
			queA350Cancelada.setNamedParameter("CODEMP", codEmpresa);
			queA350Cancelada.setNamedParameter("DTNEG", resultSetRegA350.getDate("DTMOV"));
			queA350Cancelada.setNamedParameter("NROREDZ", resultSetRegA350.getInt("CONTZ"));
			queA350Cancelada.setNamedParameter("CODMAQ", resultSetRegA350.getInt("CODMAQ"));

			ResultSet rsA350Cancelada = new ResultSetDecorator(queA350Cancelada.executeQuery());

			while (rsA350Cancelada.next()) {

				BackgroundProcess.getInstance().isCanceledProcess();

				QueMRegA350Bean mRegA350 = new QueMRegA350Bean();
				mRegA350.setReg("A350");

				if ("F".equals(rsA350Cancelada.getString("TIPPESSOA"))) {
					mRegA350.setCpf(StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 11, '0'));
					mRegA350.setCnpj("00000000000000");
				} else {
					mRegA350.setCpf("00000000000");
					mRegA350.setCnpj(StringUtils.padl(StringUtils.trim(rsA350Cancelada.getString("CGC_CPF")), 14, '0'));
				}

				mRegA350.setCod_Mod(resultSetRegA350.getString("MODDOC"));
				mRegA350.setCod_Sit("02");
				mRegA350.setEcf_Cx(resultSetRegA350.getLong("NROCAIXA"));
				mRegA350.setEcf_Fab(resultSetRegA350.getString("NROSERIE"));
				mRegA350.setCro(resultSetRegA350.getLong("CONTREINICIO"));
				mRegA350.setCrz(resultSetRegA350.getLong("CONTZ"));
				mRegA350.setNum_Doc(rsA350Cancelada.getLong("NUMNOTA"));
				mRegA350.setDt_Doc(StringUtils.formatTimestamp(rsA350Cancelada.getTimestamp("DTNEG"), "ddMMyyyy"));

				queTgfIte_Exc.setNamedParameter("NUNOTA", rsA350Cancelada.getInt("NUNOTA"));
				ResultSet rsTgfIte_Exc = new ResultSetDecorator(queTgfIte_Exc.executeQuery());

				mRegA350.setCfps(StringUtils.stringZero(rsTgfIte_Exc.getInt("CODCFPS"), 4));

				PersistenceHelper.closeResultSet(rsTgfIte_Exc);

				mRegA350.setVl_Doc(rsA350Cancelada.getBigDecimal("VLRNOTA"));
				mRegA350.setVl_Canc_Icms(BigDecimal.ZERO);
				mRegA350.setVl_Canc_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Canc(BigDecimal.ZERO);
				mRegA350.setVl_Desc_Icms(BigDecimal.ZERO);
				mRegA350.setVl_Desc_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Desc(BigDecimal.ZERO);
				mRegA350.setVl_Acmo_Icms(BigDecimal.ZERO);
				mRegA350.setVl_Acmo_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Acmo(BigDecimal.ZERO);
				mRegA350.setVl_Bc_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Isen_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Nt_Iss(BigDecimal.ZERO);
				mRegA350.setVl_Rt_Iss(BigDecimal.ZERO);

				insereLinhaTxt(mRegA350, mRegA350.getReg());

				qtdRegA350 += 1;

			}

			PersistenceHelper.closeResultSet(rsA350Cancelada);
		} while (resultSetRegA350.next());
	}

	/**
	 * Returns the discount and surcharge totals of the note's non-service items, and the largest
	 * service code found. Items with a service code become A360 beans numbered from 1. ISS code 6
	 * moves the item total to exempt and 7 to not-taxed. A positive aliquot reads value and base
	 * from TGFDIN with tax code 4.
	 */
	private RegA360Bean gravaRegistroA360(List<QueMRegA360Bean> queMRegA360, ResultSet resultSetA350Nota) throws Exception{
		Long contItem = 0L;
		RegA360Bean result = new RegA360Bean();
		BigDecimal dobVlrAcresTabela;

		QueMRegA360Bean mRegA360;

		queTotItensServico.setNamedParameter("NUNOTA", resultSetA350Nota.getInt("NUNOTA"));
		queTotItensServico.setNamedParameter("FSTEMBUT", "N");
		queTotItensServico.setNamedParameter("TEMKIT", "N");
		ResultSet rsTotItensServico = new ResultSetDecorator(queTotItensServico.executeQuery());

		queRegA360.setNamedParameter("NUNOTA",resultSetA350Nota.getInt("NUNOTA"));
		ResultSet rsRegA360 = new ResultSetDecorator(queRegA360.executeQuery());
		try{

			fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar() && dmNUmeracao.confirmouDescontoGrandeCarga(resultSetA350Nota.getInt("NUNOTA"));

			BigDecimal curVlrTot, curVlrDesc, curVlrUnit;

			BigDecimal vlrDescTotAux = BigDecimal.ZERO;

			if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0){
				while (rsRegA360.next()){
					BackgroundProcess.getInstance().isCanceledProcess();

					// The service discount VLRDESCSERV is apportioned by item value; the sum of
					// shares gives the residue, as in C605.
					vlrDescTotAux = vlrDescTotAux.add(resultSetA350Nota.getBigDecimal("VLRDESCSERV").multiply(rsRegA360.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128)));
				}
			}

			BigDecimal vlrResiduoDesc = resultSetA350Nota.getBigDecimal("VLRDESCSERV").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));

			rsRegA360.beforeFirst();	

			while (rsRegA360.next()){
				BackgroundProcess.getInstance().isCanceledProcess();

				if (fbooConfirmouDescontoGrandeCarga){//Desconto por grandes cargas confirmado

					curVlrTot = rsRegA360.getBigDecimal("VLRTOT").add(rsRegA360.getBigDecimal("VLRJUROS"));
					curVlrDesc = rsRegA360.getBigDecimal("VLRDESC").add(rsRegA360.getBigDecimal("VLRREPRED").add(rsRegA360.getBigDecimal("VLRJUROS")));
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA360.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);

				}else if (ComercialUtils.temValorLiquidoItemNfe(resultSetA350Nota.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetA350Nota.getString("VLRLIQITEMNFE"))) {
					if (rsRegA360.getInt("CODMOTDESONERAICMS") != 0) {
						//Item com motivo de desoneração: o desconto é abatido do total do item
						curVlrTot = rsRegA360.getBigDecimal("VLRTOT").subtract(rsRegA360.getBigDecimal("VLRDESC"));

						curVlrDesc = rsRegA360.getBigDecimal("VLRREPRED");
					}else {
						curVlrTot = rsRegA360.getBigDecimal("VLRTOT").subtract(rsRegA360.getBigDecimal("VLRDESC")).subtract(rsRegA360.getBigDecimal("VLRREPRED"));

						curVlrDesc = BigDecimal.ZERO;
					}

					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA360.getBigDecimal("QTDNEG"),MathContext.DECIMAL128), 3);

				}else {

					curVlrTot = rsRegA360.getBigDecimal("VLRTOT");
					curVlrDesc = rsRegA360.getBigDecimal("VLRDESC").add(rsRegA360.getBigDecimal("VLRREPRED"));
					curVlrUnit = BigDecimalUtil.getRounded(rsRegA360.getBigDecimal("VLRUNIT"), 3);
				}				

				//O desconto total é rateado proporcionalmente ao valor do item
				BigDecimal vlrDescTot;
				if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0){
					vlrDescTot = BigDecimal.ZERO;
				}else{
					vlrDescTot = resultSetA350Nota.getBigDecimal("VLRDESCSERV").multiply(rsRegA360.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
				}

				//Aplica o resíduo do arredondamento do desconto em um único item
				if ((vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) && (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)){
					vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
					vlrResiduoDesc = BigDecimal.ZERO;
				}

				//Acrescimo ao preco de tabela
				if((rsRegA360.getBigDecimal("VLRCUS").compareTo(BigDecimal.ZERO) != 0) && (curVlrUnit.compareTo(rsRegA360.getBigDecimal("VLRCUS")) > 0)){
					dobVlrAcresTabela = BigDecimalUtil.getRounded(curVlrUnit.subtract(rsRegA360.getBigDecimal("VLRCUS")).multiply(rsRegA360.getBigDecimal("QTDNEG")), 2);
				}else{
					dobVlrAcresTabela = BigDecimal.ZERO;
				}

				if (rsRegA360.getInt("CODCFPS") == 0){

					result.setDobVlDesc(result.getDobVlDesc().add(curVlrDesc.add(vlrDescTot)));
					result.setDobVlCanc(result.getDobVlCanc());
					result.setDobVlAcmo(result.getDobVlAcmo().add(dobVlrAcresTabela));

				}else{
					// Keeps the largest service code seen; for example, 104 and then 107 leave
					// 107.
					if ((result.getCodCfps().compareTo(BigDecimal.ZERO) == 0) || (rsRegA360.getBigDecimal("CODCFPS").compareTo(result.getCodCfps())) > 0){
						result.setCodCfps(rsRegA360.getBigDecimal("CODCFPS"));
					}

					mRegA360 = new QueMRegA360Bean();
					mRegA360.setReg("A360");
					contItem++;
					mRegA360.setNum_Item(contItem);
					mRegA360.setCod_Item(getCodigoProduto(rsRegA360.getString("PRODUTONFE"), rsRegA360.getLong("CODPROD")));

					//Guarda os produtos existentes na NF
					guardarProduto(rsRegA360.getLong("CODPROD"), rsRegA360.getString("COD_ITEM"));

					mRegA360.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
					mRegA360.setQtd(PersistenceHelper.formatBigDecimal(rsRegA360.getBigDecimal("QTDNEG"), 3).replace(".", ""));
					mRegA360.setQtd_Canc("0");
					mRegA360.setUnid(rsRegA360.getString("CODVOL"));
					mRegA360.setVl_Item(curVlrTot);
					mRegA360.setVl_Desc_I(curVlrDesc.add(vlrDescTot));
					mRegA360.setVl_Canc_I(BigDecimal.ZERO);
					mRegA360.setVl_Acmo_I(dobVlrAcresTabela);
					mRegA360.setCtIss(StringUtils.stringZero(rsRegA360.getInt("CODTRIBISS"), 2));
					mRegA360.setVl_Bc_Issqn_I(BigDecimal.ZERO);
					mRegA360.setAliq_Issqn(BigDecimal.ZERO);
					mRegA360.setVl_Issqn_I(BigDecimal.ZERO);
					mRegA360.setVl_Isen_Issqn_I(BigDecimal.ZERO);
					mRegA360.setVl_Nt_Issqn_I(BigDecimal.ZERO);
					mRegA360.setVl_Rt_Issqn_I(BigDecimal.ZERO);

					if (rsRegA360.getInt("CODTRIBISS") == 6){
						mRegA360.setVl_Isen_Issqn_I(curVlrTot);

					}else if (rsRegA360.getInt("CODTRIBISS") == 7){
						mRegA360.setVl_Nt_Issqn_I(curVlrTot);
					}else if (rsRegA360.getBigDecimal("ALIQISS").compareTo(BigDecimal.ZERO) > 0){

						queTGFDIN.setNamedParameter("NUNOTA", resultSetA350Nota.getInt("NUNOTA"));
						queTGFDIN.setNamedParameter("SEQUENCIA", rsRegA360.getInt("SEQUENCIA"));
						queTGFDIN.setNamedParameter("CODIMP", 4);

						ResultSet rsTgfDin = new ResultSetDecorator(queTGFDIN.executeQuery());
						mRegA360.setAliq_Issqn(rsRegA360.getBigDecimal("ALIQISS"));
						mRegA360.setVl_Issqn_I(rsTgfDin.getBigDecimal("VALOR"));
						mRegA360.setVl_Bc_Issqn_I(rsTgfDin.getBigDecimal("BASERED"));

						PersistenceHelper.closeResultSet(rsTgfDin);
					}

					queMRegA360.add(mRegA360);
				}
			}
			return result;
		}finally{
			PersistenceHelper.closeResultSet(rsTotItensServico);
			PersistenceHelper.closeResultSet(rsRegA360);
		}
	}

	/**
	 * Expects the cursor on the first row and writes one A300 per note, each followed by its A310
	 * items. A zero CFPS is looked up from the note's operation for canceled or 'E' rows, and from
	 * the financial record for 'F' rows. Document value adds the merchandise value; discount adds
	 * the item discounts to the service discount.
	 */
	private void gravaRegistroA300(SuperSintegraBean params, ResultSet resultSetRegA300) throws Exception {
		do{
			BackgroundProcess.getInstance().isCanceledProcess();
			boolean isNotaCancelada = ("C".equals(resultSetRegA300.getString("ORIGEM")) || resultSetRegA300.getInt("NUNOTA") < 0);
			QueMRegA300Bean mRegA300 = new QueMRegA300Bean();
			mRegA300.setReg("A300");

			DynamicVO parcVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Parceiro", resultSetRegA300.getBigDecimal("CODPARC"));

			if ("F".equals(parcVO.asString("TIPPESSOA"))){
				mRegA300.setCpf(StringUtils.padl(parcVO.asString("CGC_CPF"), 11, '0'));
				mRegA300.setCnpj("");
			}else{
				mRegA300.setCpf("");
				mRegA300.setCnpj(StringUtils.padl(parcVO.asString("CGC_CPF"), 14, '0'));
			}

			mRegA300.setCod_Mod(StringUtils.padl(resultSetRegA300.getString("CODMODDOCISS"),2,'0'));
			if (isNotaCancelada) {
				mRegA300.setCod_Sit("02");
			} else {
				mRegA300.setCod_Sit("00");
			}
			mRegA300.setSer(resultSetRegA300.getString("SERIENOTA"));
			mRegA300.setSub("");
			mRegA300.setNum_Doc(resultSetRegA300.getLong("NUMNOTA"));
			mRegA300.setDt_Doc(StringUtils.formatTimestamp(resultSetRegA300.getTimestamp("DTDOC"), "ddMMyyyy"));

			int codCfps = 0;
			if (resultSetRegA300.getInt("CODCFPS") == 0) {
				if ((isNotaCancelada) || ("E".equals(resultSetRegA300.getString("ORIGEM")))) {
					codCfps = getCodCfpsCabTop(resultSetRegA300.getBigDecimal("NUNOTA"), isNotaCancelada);
				}else if ("F".equals(resultSetRegA300.getString("ORIGEM"))) {
					codCfps = getCodCfpsFinTop(resultSetRegA300.getBigDecimal("NUNOTA"));
				}
			}else{
				codCfps = resultSetRegA300.getInt("CODCFPS");
			}
			mRegA300.setCfps(StringUtils.stringZero(codCfps, 4, false));

			queValorMercadoria.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
			ResultSet rsValorMercadoria = new ResultSetDecorator(queValorMercadoria.executeQuery());
			mRegA300.setVl_Doc(resultSetRegA300.getBigDecimal("VLRCTB").add(rsValorMercadoria.next() ? BigDecimalUtil.getValueOrZero(rsValorMercadoria.getBigDecimal("VLRCTB")) : BigDecimal.ZERO));
			JdbcUtils.closeResultSet(rsValorMercadoria);

			queTotDescItens.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
			ResultSet rsTotDescItens = new ResultSetDecorator(queTotDescItens.executeQuery());
			if (rsTotDescItens.next()) {
				mRegA300.setVl_Desc(resultSetRegA300.getBigDecimal("VLRDESCSERV").add(BigDecimalUtil.getValueOrZero(rsTotDescItens.getBigDecimal("VLRDESC"))));
			} else {
				mRegA300.setVl_Desc(resultSetRegA300.getBigDecimal("VLRDESCSERV"));
			}
			PersistenceHelper.closeResultSet(rsTotDescItens);

			mRegA300.setVl_Serv(resultSetRegA300.getBigDecimal("VLRCTB"));
			mRegA300.setVl_Mat_Prop(resultSetRegA300.getBigDecimal("VLRMAT"));
			mRegA300.setVl_Da(BigDecimal.ZERO);
			mRegA300.setVl_Bc_Iss(resultSetRegA300.getBigDecimal("BASEISS"));
			mRegA300.setVl_Iss(resultSetRegA300.getBigDecimal("VLRISS"));
			mRegA300.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegA300.getBigDecimal("CODOBSPADRAO")));
			mRegA300.setChave(resultSetRegA300.getBigDecimal("NUNOTA"));

			insereLinhaTxt(mRegA300, mRegA300.getReg());
			qtdRegA300++;

			gravaRegistroA310(params, resultSetRegA300);
		}while (resultSetRegA300.next());
	}

	/**
	 * Writes nothing unless A310 is selected. Service totals are read first and closed, and a
	 * missing row counts as zero. The discount pre-pass then finds the residue, and the second
	 * pass writes one A310 per item numbered from 1.
	 */
	private void gravaRegistroA310(SuperSintegraBean params, ResultSet resultSetRegA300) throws Exception{
		if (!params.getListaRegistros().contains("A310"))
			return;

		Long contItem = 0L;
		ResultSet rsRegA310;

		BigDecimal curVlrTot, curVlrDesc, curVlrUnit;

		queTotItensServico.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
		queTotItensServico.setNamedParameter("FSTEMBUT", "N");
		queTotItensServico.setNamedParameter("TEMKIT", "N");
		ResultSet rsTotItensServico = new ResultSetDecorator(queTotItensServico.executeQuery());
		BigDecimal vlrTotItensServico = rsTotItensServico.next() ? BigDecimalUtil.getValueOrZero(rsTotItensServico.getBigDecimal("VLRTOT")) : BigDecimal.ZERO;
		PersistenceHelper.closeResultSet(rsTotItensServico);

		queRegA310.setNamedParameter("NUNOTA", resultSetRegA300.getInt("NUNOTA"));
		rsRegA310 = new ResultSetDecorator(queRegA310.executeQuery());

		try{
			fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar() && dmNUmeracao.confirmouDescontoGrandeCarga(resultSetRegA300.getInt("NUNOTA"));

			BigDecimal vlrDescTotAux = BigDecimal.ZERO;
			if (vlrTotItensServico.compareTo(BigDecimal.ZERO) != 0){
				while (rsRegA310.next()){
					BackgroundProcess.getInstance().isCanceledProcess();

					vlrDescTotAux = vlrDescTotAux.add(resultSetRegA300.getBigDecimal("VLRDESCSERV").multiply(rsRegA310.getBigDecimal("VLRTOT").divide(vlrTotItensServico, MathContext.DECIMAL128)));
				}
			}

			//Diferença entre o desconto total e a soma do rateio arredondado
			BigDecimal vlrResiduoDesc = resultSetRegA300.getBigDecimal("VLRDESCSERV").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2));

			// Rewinds for the second pass; the query is scrollable for this reason.
			rsRegA310.beforeFirst();

			while (rsRegA310.next()){
				BackgroundProcess.getInstance().isCanceledProcess();

				if (fbooConfirmouDescontoGrandeCarga){//Desconto por grandes cargas confirmado
					curVlrTot = rsRegA310.getBigDecimal("VLRTOT").add(rsRegA310.getBigDecimal("VLRJUROS"));

					curVlrDesc = rsRegA310.getBigDecimal("VLRDESC").add(rsRegA310.getBigDecimal("VLRREPRED").add(rsRegA310.getBigDecimal("VLRJUROS")));

					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA310.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				}else if (ComercialUtils.temValorLiquidoItemNfe(resultSetRegA300.getInt("CODMODDOC"), rsReg0000.getString("VLRLIQITEMNFE"), rsReg0000.getString("VLRLIQITEMNFCE"), resultSetRegA300.getString("VLRLIQITEMNFE"))) {
					if (rsRegA310.getInt("CODMOTDESONERAICMS") != 0) {
						//Item com motivo de desoneração: o desconto é abatido do total do item
						curVlrTot = rsRegA310.getBigDecimal("VLRTOT").subtract(rsRegA310.getBigDecimal("VLRDESC"));

						curVlrDesc = rsRegA310.getBigDecimal("VLRREPRED");
					} else {
						curVlrTot = rsRegA310.getBigDecimal("VLRTOT").subtract(rsRegA310.getBigDecimal("VLRDESC")).subtract(rsRegA310.getBigDecimal("VLRREPRED"));

						curVlrDesc = BigDecimal.ZERO;
					}

					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA310.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
				}else{
					curVlrTot = rsRegA310.getBigDecimal("VLRTOT");

					curVlrDesc = rsRegA310.getBigDecimal("VLRDESC").add(rsRegA310.getBigDecimal("VLRREPRED"));

					curVlrUnit = BigDecimalUtil.getRounded(rsRegA310.getBigDecimal("VLRUNIT"), 3);
				}

				//O desconto total é rateado proporcionalmente ao valor do item

				BigDecimal vlrDescTot;
				if (vlrTotItensServico.compareTo(BigDecimal.ZERO) == 0){
					vlrDescTot = BigDecimal.ZERO;
				}else{
					vlrDescTot = resultSetRegA300.getBigDecimal("VLRDESCSERV").multiply(rsRegA310.getBigDecimal("VLRTOT").divide(vlrTotItensServico, MathContext.DECIMAL128));
				}

				//Aplica o resíduo do arredondamento do desconto em um único item
				if ((vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) && (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)){
					vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
					vlrResiduoDesc = BigDecimal.ZERO;
				}

				QueMRegA310Bean mRegA310 = new QueMRegA310Bean();
				mRegA310.setReg("A310");
				contItem++;
				mRegA310.setNum_Item(contItem);
				mRegA310.setCod_Item(getCodigoProduto(rsRegA310.getString("PRODUTONFE"), rsRegA310.getLong("CODPROD")));

				//Guarda os produtos existentes na NF
				guardarProduto(rsRegA310.getLong("CODPROD"), mRegA310.getCod_Item());

				mRegA310.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".", ""));
				mRegA310.setQtd(PersistenceHelper.formatBigDecimal(rsRegA310.getBigDecimal("QTDNEG"), 3).replace(".", ""));
				mRegA310.setUnid(rsRegA310.getString("CODVOL"));
				mRegA310.setVl_Item(curVlrTot);
				mRegA310.setVl_Desc_I(curVlrDesc.add(vlrDescTot));

				mRegA310.setCtIss(StringUtils.stringZero(rsRegA310.getInt("CODTRIBISS"), 2));
				mRegA310.setVl_Bc_Issqn_I(rsRegA310.getBigDecimal("BASEISS"));
				mRegA310.setAliq_Issqn(rsRegA310.getBigDecimal("ALIQISS"));
				mRegA310.setVl_Issqn_I(rsRegA310.getBigDecimal("VLRISS"));

				insereLinhaTxt(mRegA310, mRegA310.getReg());
				qtdRegA310++;
			}
		}finally{
			PersistenceHelper.closeResultSet(rsRegA310);
		}
	}

	/**
	 * Code zero gives "". A known code returns its cached 0450 code. A new one is loaded, gets
	 * CODREFINFCOMPL when that is not blank (else the numeric code) and a text with line feeds
	 * turned into spaces and CRs removed, and is stored in both the cache and the 0450 list. A
	 * null code fails at compareTo.
	 */
	private String getCodigoDaObservacao(BigDecimal codObs) throws Exception {
		if (codObs.compareTo(BigDecimal.ZERO) == 0)
			return "";
		
		if (cliInf0450.containsKey(codObs)) {
			QueMReg0450Bean reg0450 = cliInf0450.get(codObs);

			return reg0450.getCod_Inf_Obs();
		} else {
			DynamicVO queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ObservacaoNotasFiscais", codObs);

			QueMReg0450Bean reg0450 = new QueMReg0450Bean();
			reg0450.setReg("0450");

			if (!"".equals(StringUtils.getNullAsEmpty(queDadosObsVO.asString("CODREFINFCOMPL")).trim())) {
				reg0450.setCod_Inf_Obs(queDadosObsVO.asString("CODREFINFCOMPL").trim());
			} else {
				reg0450.setCod_Inf_Obs(codObs.toString());
			}

			reg0450.setTxt(StringUtils.replaceString(StringUtils.replaceString(queDadosObsVO.asString("OBSERVACAO").trim(), "\n", " "), "\r", ""));
			cliInf0450.put(codObs, reg0450);
			queMReg0450.add(reg0450);

			return reg0450.getCod_Inf_Obs();
		}
	}

	/**
	 * Expects the cursor on the first row. Canceled rows (origin 'C' or negative NUNOTA) get no
	 * partner and situation 02, but their nature still goes to 0400. The CFPS fallback is the same
	 * as in A300. Children follow only non-canceled notes with a positive NUNOTA, in the order
	 * A025, A035 with A040, A050 with A055, then A200.
	 */
	private int gravaRegistroA020(SuperSintegraBean params, Map<Long, QueMReg0400Bean> queMReg0400, ResultSet resultSetRegA020) throws Exception {
		int result = 0;
		do {
			BackgroundProcess.getInstance().isCanceledProcess();
			QueMRegA020Bean mRegA020Bean = null;

			boolean isNotaCancelada = false;
			
			// Set here per note, and read again by gravaRegistroA200 for the same note.
			fbooConfirmouDescontoGrandeCarga = estBibService.getFUsaDescGrdCar()
					&& dmNUmeracao.confirmouDescontoGrandeCarga(resultSetRegA020.getInt("NUNOTA"));

			if ("C".equals(resultSetRegA020.getString("ORIGEM")) 
			|| /** NUNOTA negativo tambem identifica nota cancelada */
			(resultSetRegA020.getInt("NUNOTA")<0)) {
				isNotaCancelada = true;
			}

			mRegA020Bean = new QueMRegA020Bean();
			mRegA020Bean.setReg("A020");
			mRegA020Bean.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));
			if ("E".equals(resultSetRegA020.getString("ENTSAI"))) {
				mRegA020Bean.setInd_Oper("0");
				if (!"V".equalsIgnoreCase(resultSetRegA020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(resultSetRegA020.getString("BASENUMERACAO"))) {
					mRegA020Bean.setInd_Emit("1");
				} else {
					mRegA020Bean.setInd_Emit("0");
				}
			} else {
				mRegA020Bean.setInd_Oper("1");
				mRegA020Bean.setInd_Emit("0");
			}
			mRegA020Bean.setCod_Mod(StringUtils.padl(resultSetRegA020.getString("CODMODDOCISS"), 2, '0'));
			if (isNotaCancelada) {
				mRegA020Bean.setCod_Part("");
			} else {
				mRegA020Bean.setCod_Part(BasDTSIService.formatCodpart(resultSetRegA020.getBigDecimal("CODPARC")));
				guardaParceiro(resultSetRegA020.getInt("CODPARC"));				
			}
			mRegA020Bean.setCod_Nat(resultSetRegA020.getLong("CODTIPOPER"));
			gravaRegistro0400(queMReg0400, mRegA020Bean.getCod_Nat());
			mRegA020Bean.setSer(resultSetRegA020.getString("SERIENOTA"));
			/** sub-serie mantida em branco. */
			mRegA020Bean.setSub("");
			mRegA020Bean.setNum_Doc(resultSetRegA020.getLong("NUMNOTA"));
			
			if(isNotaCancelada) {
				mRegA020Bean.setCod_Sit("02");	
			} else {
				mRegA020Bean.setCod_Sit("00");
			}
			
			mRegA020Bean.setDt_Doc(StringUtils.formatTimestamp(resultSetRegA020.getTimestamp("DTDOC"), "ddMMyyyy"));

			int codCfps = 0;
			if (resultSetRegA020.getInt("CODCFPS") == 0) {
				if (isNotaCancelada || "E".equals(resultSetRegA020.getString("ORIGEM"))) {
					codCfps = getCodCfpsCabTop(resultSetRegA020.getBigDecimal("NUNOTA"), isNotaCancelada);
				} else if ("F".equals(resultSetRegA020.getString("ORIGEM"))) {
					codCfps = getCodCfpsFinTop(resultSetRegA020.getBigDecimal("NUNOTA"));
				}
			} else {
				codCfps = resultSetRegA020.getInt("CODCFPS");
			}
			mRegA020Bean.setCfps(StringUtils.stringZero(codCfps, 4, false));
			CidadeVO queTSICid = getCidadeVO(resultSetRegA020.getBigDecimal("CODCIDEXECSERV"));
			mRegA020Bean.setCod_Mun_Serv(StringUtils.stringZero(queTSICid.getCODMUNFIS(), 7, false));
			queValorMercadoria.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
			ResultSet rsValorMercadoria = new ResultSetDecorator(queValorMercadoria.executeQuery());
			if(rsValorMercadoria.next()) {
				mRegA020Bean.setVl_Doc(resultSetRegA020.getBigDecimal("VLRCTB").add(rsValorMercadoria.getBigDecimal("VLRCTB")));	
			}else {
				mRegA020Bean.setVl_Doc(resultSetRegA020.getBigDecimal("VLRCTB"));
			}
			PersistenceHelper.closeResultSet(rsValorMercadoria);			

			if ("1".equals(resultSetRegA020.getString("SUBTIPOVENDA"))) {
				mRegA020Bean.setInd_Pgto("0");
			} else {
				mRegA020Bean.setInd_Pgto("1");
			}
			
			mRegA020Bean.setVl_Sub_Tot(resultSetRegA020.getBigDecimal("VLRSUB"));
			
			queTotDescItens.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
			ResultSet rsTotDescItens = new ResultSetDecorator(queTotDescItens.executeQuery());
			if(rsTotDescItens.next()) {
				mRegA020Bean.setVl_Desc(resultSetRegA020.getBigDecimal("VLRDESCSERV").add(rsTotDescItens.getBigDecimal("VLRDESC")));
			}else {
				mRegA020Bean.setVl_Desc(resultSetRegA020.getBigDecimal("VLRDESCSERV"));
			}
			PersistenceHelper.closeResultSet(rsTotDescItens);
			
			mRegA020Bean.setVl_Serv(resultSetRegA020.getBigDecimal("VLRCTB"));
			mRegA020Bean.setVl_Mat_Prop(resultSetRegA020.getBigDecimal("VLRMAT"));
			mRegA020Bean.setVl_Mat_Terc(resultSetRegA020.getBigDecimal("VLRMATTERC"));
			mRegA020Bean.setVl_Da(BigDecimal.ZERO);
			
			mRegA020Bean.setVl_Bc_Issqn(resultSetRegA020.getBigDecimal("BASEISS"));
			mRegA020Bean.setVl_Issqn(resultSetRegA020.getBigDecimal("VLRISS"));
			mRegA020Bean.setVl_Bc_Issqn_Rt(resultSetRegA020.getBigDecimal("BASEISSRETIDO"));
			mRegA020Bean.setVl_Issqn_Rt(resultSetRegA020.getBigDecimal("VLRISSRETIDO"));
			mRegA020Bean.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegA020.getBigDecimal("CODOBSPADRAO")));

			result++;
			insereLinhaTxt(mRegA020Bean, mRegA020Bean.getReg());

			if ((!"C".equals(resultSetRegA020.getString("ORIGEM"))) && (resultSetRegA020.getInt("NUNOTA") > 0)) {
				gravaRegistroA025(params, resultSetRegA020);
				gravaRegistroA035(params, resultSetRegA020);
				gravaRegistroA050(params, resultSetRegA020);
				gravaRegistroA200(params, resultSetRegA020);
			}
		} while (resultSetRegA020.next());
		return result;
	}

	/**
	 * Number zero gives 0 without a query. Found values are cached per financial number.
	 */
	private int getCodCfpsFinTop(BigDecimal nuFin) throws Exception {
		int result = 0;
		if (nuFin.intValue() == 0)
			return 0;
		if (lisFinTop != null && lisFinTop.containsKey(nuFin)) {
			result =  lisFinTop.get(nuFin).intValue();
		} else {
			ResultSet rsFinTop;
			queFinTop.setNamedParameter("NUFIN", nuFin);
			rsFinTop = queFinTop.executeQuery();
			try {
				if (rsFinTop.next()) {
					result = rsFinTop.getInt("CODCFPS");
					if (lisFinTop == null) {
						lisFinTop = new HashMap<BigDecimal,BigDecimal>();
					}
					lisFinTop.put(nuFin, rsFinTop.getBigDecimal("CODCFPS"));
				}
			} finally {
				PersistenceHelper.closeResultSet(rsFinTop);
			}
		}
		return result;
	}

	/**
	 * For canceled notes the SQL reads TGFCAB_EXC, by replacing "TGFCAB CAB" in the default text.
	 * The cache key is only the note number, so canceled and normal lookups of the same number
	 * share one entry.
	 */
	private int getCodCfpsCabTop(BigDecimal nuNota, boolean isNotaCancelada) throws Exception {
		int result = 0;
		if (nuNota.intValue()==0) return 0; 
		if ((lisCabTop != null) && (lisCabTop.containsKey(nuNota))) { 
			result =  lisCabTop.get(nuNota).intValue();
		} else {
			ResultSet rsCabTop;
			queCabTop.resetSqlBuf();
			queCabTop.appendSql(isNotaCancelada ? defaultQueCabTop.replace("TGFCAB CAB","TGFCAB_EXC CAB"): defaultQueCabTop);
			queCabTop.setNamedParameter("NUNOTA", nuNota);
			rsCabTop = queCabTop.executeQuery();
			try {
				if (rsCabTop.next()) {
					result = rsCabTop.getInt("CODCFPS");
					if (lisCabTop == null) {
						lisCabTop = new HashMap<BigDecimal,BigDecimal>();
					}
					lisCabTop.put(nuNota, rsCabTop.getBigDecimal("CODCFPS"));
				}
			} finally {
				PersistenceHelper.closeResultSet(rsCabTop);
			} 
		}
		return result;
	}

	/**
	 * Writes each element under the given register, which only routes the line to a list; the line
	 * text comes from the bean. Null gives 0.
	 */
	private int geraRegistroComum(String reg, List<?> list) throws Exception {
		int result = 0;
		if (list != null) {
			for (Object obj : list) {
				BackgroundProcess.getInstance().isCanceledProcess();
				result++;
				insereLinhaTxt(obj, reg);
			}
		}
		return result;
	}

	/**
	 * Same as the list version but writes the map's values, in the map's iteration order.
	 */
	private int geraRegistroComum(String reg, Map<?, ?> map) throws Exception {
		int result = 0;
		if (map != null) {
			for (Map.Entry<?, ?> obj : map.entrySet()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				result++;
				insereLinhaTxt(obj.getValue(), reg);
			}
		}
		return result;
	}

	/**
	 * Joins the bean's property values with "|", leaving out CHAVE and CHAVE2, which serve only
	 * for keys and sorting. A register starting with '0' goes to the block 0 list.
	 */
	private void insereLinhaTxt(Object obj, String reg) throws Exception {
		String strLinha = PersistenceHelper.concatValuesOfProperties(obj, "|", new String[] { "CHAVE", "CHAVE2" });
		if ('0' == reg.charAt(0)) {
			insereLinhaBloco0(strLinha);
		} else {
			insereLinhaSupSin(strLinha);
		}
	}

	/**
	 * Writes nothing unless A200 is selected. A missing totals row or a zero total gives no
	 * discount shares. Items are written in two passes, like A310, numbered from 1 and keyed by
	 * the note number.
	 */
	private void gravaRegistroA200(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
		if (!params.getListaRegistros().contains("A200"))
			return;

		Long contItem = 0L;
		queTotItensServico.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
		queTotItensServico.setNamedParameter("FSTEMBUT","N");
		queTotItensServico.setNamedParameter("TEMKIT","N");
		
		ResultSet rsTotItensServico = new ResultSetDecorator(queTotItensServico.executeQuery());
		queRegA200.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
		ResultSet rsRegA200 = new ResultSetDecorator(queRegA200.executeQuery());
		
		try {
			BigDecimal vlrDescTotAux = BigDecimal.ZERO;
			
			if (rsTotItensServico.next()) {
				if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0) {
					while (rsRegA200.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						vlrDescTotAux = vlrDescTotAux.add(resultSetRegA020.getBigDecimal("VLRDESCSERV").multiply(
								rsRegA200.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128)));
					}
				}		
			}		
			BigDecimal vlrResiduoDesc = (resultSetRegA020.getBigDecimal("VLRDESCSERV").subtract(BigDecimalUtil.getRounded(vlrDescTotAux, 2)));
			rsRegA200.beforeFirst();

			BigDecimal curVlrTot;
			BigDecimal curVlrDesc;
			BigDecimal curVlrUnit;

			while (rsRegA200.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				if (fbooConfirmouDescontoGrandeCarga) {
					curVlrTot = rsRegA200.getBigDecimal("VLRTOT").add(rsRegA200.getBigDecimal("VLRJUROS"));
					curVlrDesc = rsRegA200.getBigDecimal("VLRDESC").add(rsRegA200.getBigDecimal("VLRREPRED").add(rsRegA200.getBigDecimal("VLRJUROS")));
					curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA200.getBigDecimal("QTNEG"), MathContext.DECIMAL128), 3);
				} else {
					if (ComercialUtils.temValorLiquidoItemNfe(
							resultSetRegA020.getInt("CODMODDOC"), 
							rsReg0000.getString("VLRLIQITEMNFE"), 
							rsReg0000.getString("VLRLIQITEMNFCE"), 
							resultSetRegA020.getString("VLRLIQITEMNFE"))) {
						if (rsRegA200.getInt("CODMOTDESONERAICMS") != 0) {
							curVlrTot = rsRegA200.getBigDecimal("VLRTOT").subtract(rsRegA200.getBigDecimal("VLRDESC"));
							curVlrDesc = rsRegA200.getBigDecimal("VLRREPRED");
						} else {
							curVlrTot = rsRegA200.getBigDecimal("VLRTOT").subtract(rsRegA200.getBigDecimal("VLRDESC")).subtract(rsRegA200.getBigDecimal("VLRREPRED"));
							curVlrDesc = BigDecimal.ZERO;
						}
						curVlrUnit = BigDecimalUtil.getRounded(curVlrTot.divide(rsRegA200.getBigDecimal("QTDNEG"), MathContext.DECIMAL128), 3);
					} else {
						curVlrTot = rsRegA200.getBigDecimal("VLRTOT");
						curVlrDesc = rsRegA200.getBigDecimal("VLRDESC").add(rsRegA200.getBigDecimal("VLRREPRED"));
						curVlrUnit = BigDecimalUtil.getRounded(rsRegA200.getBigDecimal("VLRUNIT"), 3);
					}
				}

				BigDecimal vlrDescTot;
				if (rsTotItensServico.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) == 0) {
					vlrDescTot = BigDecimal.ZERO;
				} else {
					vlrDescTot = resultSetRegA020.getBigDecimal("VLRDESCSERV").multiply(
							rsRegA200.getBigDecimal("VLRTOT").divide(rsTotItensServico.getBigDecimal("VLRTOT"), MathContext.DECIMAL128));
				}

				if ((vlrResiduoDesc.compareTo(BigDecimal.ZERO) != 0) && (vlrDescTot.add(vlrResiduoDesc).compareTo(BigDecimal.ZERO) > 0)) {
					vlrDescTot = vlrDescTot.add(vlrResiduoDesc);
					vlrResiduoDesc = BigDecimal.ZERO;
				}

				QueMRegA200Bean mRegA200 = new QueMRegA200Bean();

				contItem++;
				mRegA200.setReg("A200");
				mRegA200.setNum_Item(contItem);
				mRegA200.setCod_Item(getCodigoProduto(rsRegA200.getString("PRODUTONFE"), rsRegA200.getLong("CODPROD")));
				
				guardarProduto(rsRegA200.getLong("CODPROD"), mRegA200.getCod_Item());
				
				mRegA200.setVl_Unit(PersistenceHelper.formatBigDecimal(curVlrUnit, 3).replace(".",""));
				mRegA200.setQtd(PersistenceHelper.formatBigDecimal(rsRegA200.getBigDecimal("QTDNEG"), 3).replace(".",""));
				mRegA200.setUnid(rsRegA200.getString("CODVOL"));
				mRegA200.setVl_Item(curVlrTot);
				mRegA200.setVl_Desc_I(curVlrDesc.add(vlrDescTot));
				mRegA200.setCtIss(StringUtils.stringZero(rsRegA200.getInt("CODTRIBISS"), 2));
				mRegA200.setVl_Bc_Issqn_I(rsRegA200.getBigDecimal("BASEISS"));
				mRegA200.setAliq_Issqn(rsRegA200.getBigDecimal("ALIQISS"));
				mRegA200.setVl_Issqn_I(rsRegA200.getBigDecimal("VLRISS"));
				mRegA200.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

				qtdRegA200++;
				insereLinhaTxt(mRegA200, mRegA200.getReg());
			}
		} finally {
			PersistenceHelper.closeResultSet(rsTotItensServico);
			PersistenceHelper.closeResultSet(rsRegA200);
		}
	}

	
	/**
	 * Product code zero is skipped, and an empty item code is replaced by the product code. The
	 * first product stored under a code wins; for example, products 15 and 27 both coded "ABC"
	 * keep only 15.
	 */
	private void guardarProduto(Long codProd, String produtoNFE) {
		if (codProd.longValue() != 0L) {		
			String strProdutoNFE = getCodigoProduto(produtoNFE, codProd);
			
			if(!cliProd0200.containsKey(strProdutoNFE)) {			
				cliProd0200.put(strProdutoNFE, codProd);
			}
		}
	}
	/**
	 * An empty item code falls back to the product code as text; any other value is returned
	 * unchanged.
	 */
	private String getCodigoProduto(String produtoNFE, Long codProd) {
		if(StringUtils.isEmpty(produtoNFE)) {
			return codProd.toString();
		}
		
		return produtoNFE;
	}
		
	/**
	 * Writes nothing unless A050 is selected. Writes one title line per row, numbered from 1 after
	 * the note number, each followed by its A055 installments.
	 */
	private void gravaRegistroA050(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
		if (!params.getListaRegistros().contains("A050"))
			return;

		queRegA050.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
		ResultSet rsRegA050 = new ResultSetDecorator(queRegA050.executeQuery());
		try {
			int seq = 0;
			while (rsRegA050.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				
				seq++;
				QueMRegA050Bean mRegA050 = new QueMRegA050Bean();
				mRegA050.setReg("A050");
				mRegA050.setInd_Emit("0");
				mRegA050.setInd_Tit(StringUtils.stringZero(rsRegA050.getInt("INDTIT"), 2));
				if (rsRegA050.getInt("INDTIT") == 99) {
					mRegA050.setTit(rsRegA050.getString("DESCRTIPTIT"));
				} else {
					mRegA050.setTit("");
				}
				mRegA050.setNum_Tit(StringUtils.stringZero(resultSetRegA020.getInt("NUMNOTA"), 9) + "-" + StringUtils.stringZero(seq, 2));
				mRegA050.setQtd_Parc(rsRegA050.getLong("QTDPARCELAS"));
				mRegA050.setVl_Tit(rsRegA050.getBigDecimal("VLRTITULO"));
				qtdRegA050++;
				insereLinhaTxt(mRegA050, mRegA050.getReg()); 
					
				gravaRegistroA055(params, rsRegA050, mRegA050, resultSetRegA020);				
			}
		} finally {
			PersistenceHelper.closeResultSet(rsRegA050);
		}
	}

    /**
     * Writes nothing unless A055 is selected. Installments are numbered from 1 within the title.
     */
    private void gravaRegistroA055(SuperSintegraBean params, ResultSet rsRegA050, QueMRegA050Bean mRegA050, ResultSet resultSetRegA020) throws Exception {


        if (params.getListaRegistros().contains("A055")) {
            queRegA055.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
            queRegA055.setNamedParameter("INDTIT", rsRegA050.getInt("INDTIT"));
            queRegA055.setNamedParameter("DESCRTIPTIT", StringUtils.trim(rsRegA050.getString("DESCRTIPTIT")));

            ResultSet rsRegA055 = new ResultSetDecorator(queRegA055.executeQuery());
            try {
                Long parcela = 0L;
                while (rsRegA055.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();

                    parcela += 1L;

                    QueMRegA055Bean mRegA055 = new QueMRegA055Bean();

                    mRegA055.setReg("A055");
                    mRegA055.setNum_Parc(parcela);
                    mRegA055.setVl_Parc(rsRegA055.getBigDecimal("VLRDESDOB"));
                    mRegA055.setDt_Vcto(StringUtils.formatTimestamp(rsRegA055.getTimestamp("DTVENC"), "ddMMyyyy"));
                    qtdRegA055++;

                    insereLinhaTxt(mRegA055, mRegA055.getReg());
                }
            } finally {
                PersistenceHelper.closeResultSet(rsRegA055);
            }
        }
    }

    /**
     * Writes nothing unless A035 is selected. Merchandise value comes from queValorMercadoria
     * (zero without a row), and the other amounts come from the note. A040 is written right after
     * the A035 line.
     */
    private void gravaRegistroA035(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
        if (!params.getListaRegistros().contains("A035")) {
            return;
        }

        QueMRegA035Bean mRegA035 = new QueMRegA035Bean();

        queValorMercadoria.setNamedParameter("NUNOTA", resultSetRegA020.getInt("NUNOTA"));
        ResultSet rsValorMercadoria = new ResultSetDecorator(queValorMercadoria.executeQuery());
        try {
            mRegA035.setReg("A035");
            if (rsValorMercadoria.next()) {
                mRegA035.setVl_Merc(rsValorMercadoria.getBigDecimal("VLRCTB"));
            } else {
                mRegA035.setVl_Merc(BigDecimal.ZERO);
            }
            mRegA035.setVl_Frt(resultSetRegA020.getBigDecimal("VLRFRETE"));
            mRegA035.setVl_Seg(resultSetRegA020.getBigDecimal("VLRSEG"));
            mRegA035.setVl_Out_Da(resultSetRegA020.getBigDecimal("VLRDESPESAS"));
            mRegA035.setVl_Bc_Icms(resultSetRegA020.getBigDecimal("BASEICMS"));
            mRegA035.setVl_Icms(resultSetRegA020.getBigDecimal("VLRICMS"));
            mRegA035.setVl_Bc_St(resultSetRegA020.getBigDecimal("BASESUBSTIT"));
            mRegA035.setVl_St(resultSetRegA020.getBigDecimal("VLRSUBST"));
            mRegA035.setVl_Ipi(resultSetRegA020.getBigDecimal("VLRIPI"));
            mRegA035.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

            qtdRegA035++;

            insereLinhaTxt(mRegA035, mRegA035.getReg());
            gravaRegistroA040(params, resultSetRegA020);
        } finally {
            PersistenceHelper.closeResultSet(rsValorMercadoria);
        }
    }

    /**
     * The vehicle comes from the load order first, then the note's vehicle, then the note's own
     * plate fields. A vehicle missing from the database also falls back to those fields. A line is
     * written only when a plate is found, and the carrier code is stored for 0150.
     */
    private void gravaRegistroA040(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
        if (!params.getListaRegistros().contains("A040")) {
            return;
        }

        String placa;
        int uf = 0;
        int codVeiculo = 0;
        DynamicVO queTgfOrd;
        if (resultSetRegA020.getInt("ORDEMCARGA") != 0) {
            queTgfOrd = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga", new Object[]{Integer.valueOf(resultSetRegA020.getInt("CODEMP")), Integer.valueOf(resultSetRegA020.getInt("ORDEMCARGA"))});
            codVeiculo = queTgfOrd.asInt("CODVEICULO");
        }
        if (codVeiculo == 0) {
            codVeiculo = resultSetRegA020.getInt("CODVEICULO");
        }
        if (codVeiculo == 0) {
            placa = resultSetRegA020.getString("PLACA");
            uf = resultSetRegA020.getInt("UFVEICULO");
        } else {
            try {
                DynamicVO queTgfVei = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Veiculo", Integer.valueOf(codVeiculo));
                placa = queTgfVei.asString("PLACA");
                uf = queTgfVei.asInt("Cidade.UF");
            } catch (ObjectNotFoundException e) {
                placa = resultSetRegA020.getString("PLACA");
                uf = resultSetRegA020.getInt("UFVEICULO");
            }
        }

        if (!StringUtils.isEmpty(placa)) {
            QueMRegA040Bean mRegA040 = new QueMRegA040Bean();

            mRegA040.setReg("A040");
            mRegA040.setCod_Part(StringUtils.stringZero(Integer.valueOf(resultSetRegA020.getInt("CODPARCTRANSP")), 9));
            guardaParceiro(resultSetRegA020.getInt("CODPARCTRANSP"));
            mRegA040.setVeic_Id(placa);
            mRegA040.setUf_Veic(buscaUf(uf));
            mRegA040.setQtd_Vol(resultSetRegA020.getLong("QTDVOL"));
            mRegA040.setEspecie("VOLUMES");
            mRegA040.setMarca("");
            mRegA040.setNum(0L);
            mRegA040.setPeso_Brt(resultSetRegA020.getLong("PESOBRUTO"));
            mRegA040.setPeso_Liq(resultSetRegA020.getLong("PESO"));
            mRegA040.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

            qtdRegA040++;

            insereLinhaTxt(mRegA040, mRegA040.getReg());
        }
    }

    /**
     * Returns an empty string when the state code has no entity.
     */
    private String buscaUf(int uf) throws Exception {
        try {
            DynamicVO queUf = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf(uf));
            return queUf.asString("UF");
        } catch (ObjectNotFoundException e) {
            return "";
        }
    }

    /**
     * Writes nothing unless A025 is selected. PIS and COFINS are always zero; IRRF and social
     * security come from the note.
     */
    private void gravaRegistroA025(SuperSintegraBean params, ResultSet resultSetRegA020) throws Exception {
        if (!params.getListaRegistros().contains("A025")) {
            return;
        }

        QueMRegA025Bean mRegA025 = new QueMRegA025Bean();

        mRegA025.setReg("A025");
        mRegA025.setVl_Bc_Irrf(resultSetRegA020.getBigDecimal("BASEIRF"));
        mRegA025.setAliq_Irrf(resultSetRegA020.getBigDecimal("ALIQIRF"));
        mRegA025.setVl_Irrf(resultSetRegA020.getBigDecimal("VLRIRF"));
        mRegA025.setAliq_Pis(BigDecimal.ZERO);
        mRegA025.setVl_Pis(BigDecimal.ZERO);
        mRegA025.setAliq_Cofins(BigDecimal.ZERO);
        mRegA025.setVl_Cofins(BigDecimal.ZERO);
        mRegA025.setVl_Bc_Prev(resultSetRegA020.getBigDecimal("BASEINSS"));
        mRegA025.setVl_Prev(resultSetRegA020.getBigDecimal("VLRINSS"));
        mRegA025.setChave(resultSetRegA020.getBigDecimal("NUNOTA"));

        qtdRegA025++;

        insereLinhaTxt(mRegA025, mRegA025.getReg());
    }

    /**
     * Adds each nature code once. A code with no operation-type row is still stored, with its
     * description unset.
     */
    private void gravaRegistro0400(Map<Long, QueMReg0400Bean> queMReg0400, Long codNat) throws Exception {
        ResultSet rsTgfTop = null;
        try {
            if (!queMReg0400.containsKey(codNat)) {
                QueMReg0400Bean mReg0400 = new QueMReg0400Bean();

                mReg0400.setReg("0400");
                mReg0400.setCodNat(codNat.longValue());
                queTgfTop.setNamedParameter("CODTIPOPER", codNat);

                rsTgfTop = new ResultSetDecorator(queTgfTop.executeQuery());
                if (rsTgfTop.next()) {
                    mReg0400.setDescrNat(StringUtils.trim(rsTgfTop.getString("DESCROPER")));
                }
                queMReg0400.put(codNat, mReg0400);
            }
        } finally {
            PersistenceHelper.closeResultSet(rsTgfTop);
        }
    }

    /**
     * Code zero means no partner and is ignored.
     */
    private void guardaParceiro(int codParc) {
        if (codParc != 0) {
            cliParc0150.add(codParc);
        }
    }

    /**
     * Records the count even when it is zero; geraRegistro9900 later leaves zero counts out.
     */
    private void gravaRegistro9900(List<QueMReg9900Bean> queMReg9900, String tipoRegistro, int qtdLinhas) {
        QueMReg9900Bean mReg9900 = new QueMReg9900Bean();

        mReg9900.setReg("9900");
        mReg9900.setRegBlc(tipoRegistro);
        mReg9900.setQtdRegBlc(qtdLinhas);

        queMReg9900.add(mReg9900);
    }

    private void insereLinhaSupSin(String strLinha) {
        cliSuperSintegra.add(strLinha);
    }

    private void insereLinhaBloco0(String strLinha) {
        cliBloco0.add(strLinha);
    }

    /**
     * Chooses the ICMS convention from the final date's year, resets each period query from its
     * snapshot and applies the UF filter. It also resets C555 and re-applies the TEMSUVI branch,
     * refreshes the cost query, and resets C300, removing the SEQUENCIA marker unless the book
     * sequence is ignored. For H025 with an inventory date, it places the inventory sequence into
     * the query.
     */
    private void configurar(SuperSintegraBean params) throws Exception {
        String uf = params.getUf();

        Calendar dtFinalCalendar = Calendar.getInstance();
        dtFinalCalendar.setTime(params.getDtFinal());
        if (dtFinalCalendar.get(Calendar.YEAR) < 2003) {
            convenioICMS = ConvenioICMSEnum.ci31_99;
        } else if (dtFinalCalendar.get(Calendar.YEAR) < 2004) {
            convenioICMS = ConvenioICMSEnum.ci69_02;
        } else {
            convenioICMS = ConvenioICMSEnum.ci76_03;
        }

        queRegA020.resetSqlBuf();
        queRegA020.appendSql(defaultRegA020);
        atualizarEntSaiUF(uf, queRegA020);

        queRegA300.resetSqlBuf();
        queRegA300.appendSql(defaultRegA300);
        atualizarEntSaiUF(uf, queRegA300);

        queRegA350.resetSqlBuf();
        queRegA350.appendSql(defaultRegA350);
        atualizarEntSaiUF(uf, queRegA350);

        queRegB020.resetSqlBuf();
        queRegB020.appendSql(defaultRegB020);
        atualizarEntSaiUF(uf, queRegB020);

        queRegB470.resetSqlBuf();
        queRegB470.appendSql(defaultRegB470);
        atualizarEntSaiUF(uf, queRegB470);

        queRegC020.resetSqlBuf();
        queRegC020.appendSql(defaultRegC020);
        atualizarEntSaiUF(uf, queRegC020);

        queRegC550.resetSqlBuf();
        queRegC550.appendSql(defaultRegC550);
        atualizarEntSaiUF(uf, queRegC550);

        queRegC555.resetSqlBuf();
        queRegC555.appendSql(defaultRegC555);
        atualizarSuvinil(queRegC555);

        queRegC600.resetSqlBuf();
        queRegC600.appendSql(defaultRegC600);
        atualizarEntSaiUF(uf, queRegC600);

        queRegD020.resetSqlBuf();
        queRegD020.appendSql(defaultRegD020);
        atualizarEntSaiUF(uf, queRegD020);

        queRegD400.resetSqlBuf();
        queRegD400.appendSql(defaultRegD400);
        atualizarEntSaiUF(uf, queRegD400);

        queRegE020.resetSqlBuf();
        queRegE020.appendSql(defaultRegE020);
        atualizarEntSaiUF(uf, queRegE020);

        queRegE050.resetSqlBuf();
        queRegE050.appendSql(defaultRegE050);
        atualizarEntSaiUF(uf, queRegE050);

        queRegE100.resetSqlBuf();
        queRegE100.appendSql(defaultRegE100);
        atualizarEntSaiUF(uf, queRegE100);

        queRegE120.resetSqlBuf();
        queRegE120.appendSql(defaultRegE120);
        atualizarEntSaiUF(uf, queRegE120);

        queRegE310.resetSqlBuf();
        queRegE310.appendSql(defaultRegE310);
        atualizarEntSaiUF(uf, queRegE310);

        queRegE510.resetSqlBuf();
        queRegE510.appendSql(defaultRegE510);
        atualizarEntSaiUF(uf, queRegE510);

        queRegH025.resetSqlBuf();
        queRegH025.appendSql(defaultRegH025);

        dmSintegra.atualizarTGFCUS();

        queRegC300.resetSqlBuf();
        queRegC300.appendSql(defaultRegC300);
        if (!params.isIgnorarSeqLiv()) {
            queRegC300.removeSQLComment("SEQUENCIA");
        }
        if (params.getListaRegistros().contains("H025") && params.getDtInventario() != null) {
            int seqInventario = dmLiv.getSequenciaInventario(params.getCodEmpresa(), params.getDtInventario(), "Geração do Supersintegra");
            dmLiv.colocarSequenciaInventarioNaQuery(queRegH025, seqInventario);
        }
    }

    /**
     * "TODAS", in any case, leaves the query unfiltered. Any other value removes the UF_TODAS
     * marker and binds the UF.
     */
    private void atualizarEntSaiUF(String uf, NativeSql queryAux) {
        if (!"TODAS".equalsIgnoreCase(uf)) {
            queryAux.removeSQLComment("UF_TODAS");
            queryAux.setNamedParameter("UF", uf);
        }
    }

    /**
     * For each item listed by the adjustment query, overwrites CFOP, tax code, ICMS, ST and IPI
     * values and discount in the ItemNota entity. The values come from the second query's rows,
     * and each row is saved through setValueObject. The changes are made to stored data, not just
     * to this run.
     */
    private void atualizarMPSuvinil(BigDecimal codEmp, Date dtIni, Date dtFim) throws Exception {
        NativeSql queAjusteSuvinil = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queAjusteSuvinil.sql");
        NativeSql queMPSuvinil = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queMPSuvinil.sql");
        queMPSuvinil.setReuseStatements(true);
        ResultSet rsAjusteSuvinil = null;
        ResultSet rsMpSuvinil = null;

        try {
            queAjusteSuvinil.setNamedParameter("CODEMP", codEmp);
            queAjusteSuvinil.setNamedParameter("DTINI", dtIni);
            queAjusteSuvinil.setNamedParameter("DTFIM", dtFim);
            rsAjusteSuvinil = new ResultSetDecorator(queAjusteSuvinil.executeQuery());

            while (rsAjusteSuvinil.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                queMPSuvinil.setNamedParameter("NUNOTA", rsAjusteSuvinil.getBigDecimal("NUNOTA"));
                queMPSuvinil.setNamedParameter("SEQUENCIA", rsAjusteSuvinil.getBigDecimal("SEQUENCIA"));
                rsMpSuvinil = new ResultSetDecorator(queMPSuvinil.executeQuery());
                while (rsMpSuvinil.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    PersistentLocalEntity itemNotapersist = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rsAjusteSuvinil.getBigDecimal("NUNOTA"), rsAjusteSuvinil.getBigDecimal("SEQUENCIA")});
                    ItemNotaVO itemNota = (ItemNotaVO) itemNotapersist.getValueObject();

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
                    itemNotapersist.setValueObject(itemNota);
                }
            }

        } finally {
            PersistenceHelper.closeResultSet(rsMpSuvinil);
            PersistenceHelper.closeResultSet(rsAjusteSuvinil);
            PersistenceHelper.releaseResources(queMPSuvinil);
            PersistenceHelper.releaseResources(queAjusteSuvinil);
        }
    }

    /**
     * Public entry point. An empty purpose becomes "00", and negative data entry or cost index
     * become 0. Validation and generation follow. Zipping runs in finally even after a failure; an
     * exception there is printed and dropped so that it cannot replace the generation error.
     */
    public void gerar(SuperSintegraBean params) throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");

        try {
            if (params.getFinalidadeArquivo().isEmpty()) {
                params.setFinalidadeArquivo("00");
            }

            if (params.getEntradaDados() < 0) {
                params.setEntradaDados(0);
            }

            if (params.getCustoInventario() < 0) {
                params.setCustoInventario(0);
            }

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
            validar(params);

            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
            gerarArquivo(params, params.getCodEmpresa());
        } finally {
            try {
                finalizarProcessamentoArquivos(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a new header query per run and stores it in the field so that gerarSuperSintegra can
     * release it. The result of next() is not checked; the cursor is left on the first row.
     */
    private ResultSet abreReg0000(BigDecimal codEmpresa) throws Exception {
        ResultSet result = null;
        queReg0000 = PersistenceHelper.createNativeSQL(jdbc, LoaderSuperSintegraSql.class, "queReg0000.sql");

        queReg0000.setNamedParameter("CODEMP", codEmpresa);
        result = new ResultSetDecorator(queReg0000.executeQuery());
        result.next();
        return result;
    }

    private ResultSet abreRegA020(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        queRegA020.setNamedParameter("CODEMP", codEmpresa);
        queRegA020.setNamedParameter("DTINI", dtInicial);
        queRegA020.setNamedParameter("DTFIM", dtFinal);
        return new ResultSetDecorator(queRegA020.executeQuery());
    }

    private ResultSet abreRegA300(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        queRegA300.setNamedParameter("CODEMP", codEmpresa);
        queRegA300.setNamedParameter("DTINI", dtInicial);
        queRegA300.setNamedParameter("DTFIM", dtFinal);
        return new ResultSetDecorator(queRegA300.executeQuery());
    }

    /**
     * The text file the records are written to; it is zipped under the bean's file name at the end.
     */
    public void createFiles(SuperSintegraBean params) throws Exception {
        // Must run before gerar, because gerarSuperSintegra opens the file stored in the bean.
        params.setFile(FileUtils.createFile(params, params.getIdProc(), ".txt"));
    }

    /**
     * Zips the written file. The result message is set only if zipping succeeds.
     */
    private void finalizarProcessamentoArquivos(SuperSintegraBean params) throws Exception {
        // The success message is set only when zipFiles returns true.
        if (FileUtils.zipFiles(params, BackgroundProcess.getInstance().getCurrent().id)) {
            String mensagem = "Arquivo " + params.getNomeArquivo() + " gerado com sucesso!";
            BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
            BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
        }
    }

    /**
     * Releases every query built by criaSqls.
     */
    private void releaseResources() {
        // queReg0000 is not in this array; gerarSuperSintegra releases it on its own.
        NativeSql[] queries = { queA350Nota, queA350Cancelada, queRegA020, queRegA050, queRegA055, queRegA200, queRegA300, queRegA310,
                queRegA350, queRegA360, queRegB020, queRegB025, queRegB040, queRegB045, queRegB050, queRegB055, queRegB410, queRegB420,
                queRegB450, queRegB430, queRegB440, queRegB470, queRegB480, queRegB490, queRegC020, queRegC030, queRegC035, queRegC040,
                queRegC300, queRegC310, queRegC550, queRegC555, queRegC600, queRegC605, queRegD020, queRegD400, queTotItens,
                queTotItensServico, queTotDescItens, queRegE020, queRegE025, queRegE050, queRegE060, queRegE065, queRegE080, queRegE085,
                queRegE100, queRegE105, queRegE120, queRegE310, queRegE320, queRegE340, queRegE350, queRegE360_01, queRegE360_05,
                queRegE365, queRegE510, queRegE520, queRegH025, queRegH230, queRegH235, queTGFDIN, queTgfIte_Exc, queTgfTop, queTemKit,
                queLivro54, queCabTop, queFinTop, queValorMercadoria, queDadosParceiro };
        for (NativeSql query : queries) {
            PersistenceHelper.releaseResources(query);
        }
    }

    private CidadeVO getCidadeVO(BigDecimal codCid) throws Exception {
        return (CidadeVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid, CidadeVO.class);
    }

    private ProdutoVO getProdutoVO(Long codProd) throws Exception {
        return (ProdutoVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", new BigDecimal(codProd), ProdutoVO.class);
    }

    /**
     * Uses do/while, so the caller must already have moved resultSetRegC020 onto its first row.
     * Returns the number of C020 lines written; C030 to C310 are counted in their own fields.
     */
    private int gravaRegistroC020(SuperSintegraBean params, BigDecimal codEmpresa, ResultSet resultSetRegC020, Map<Long, QueMReg0400Bean> queMReg0400) throws Exception {
        // Only origin 'C' marks a note as canceled here, while A020 and B020 also treat a negative
        // NUNOTA as canceled.
        int result = 0;
        do {
            BackgroundProcess.getInstance().isCanceledProcess();
            boolean isNotaCancelada = "C".equals(resultSetRegC020.getString("ORIGEM"));
            QueMRegC020Bean mRegC020 = new QueMRegC020Bean();
            mRegC020.setReg("C020");
            mRegC020.setChave(resultSetRegC020.getBigDecimal("NUNOTA"));
            if ("E".equals(resultSetRegC020.getString("ENTSAI"))) {
                mRegC020.setInd_Oper("0");
                if (!"V".equalsIgnoreCase(resultSetRegC020.getString("BASENUMERACAO")) && !"D".equalsIgnoreCase(resultSetRegC020.getString("BASENUMERACAO"))) {
                    mRegC020.setInd_Emit("1");
                } else {
                    mRegC020.setInd_Emit("0");
                }
            } else {
                mRegC020.setInd_Oper("1");
                mRegC020.setInd_Emit("0");
            }
            mRegC020.setCod_Mod(dmTSI.getCodModDocGov(resultSetRegC020.getBigDecimal("CODMODDOC")));
            if (isNotaCancelada) {
                mRegC020.setCod_Part("");
                mRegC020.setCod_Sit("02");
            } else {
                mRegC020.setCod_Part(dmTSI.getCodPart(resultSetRegC020.getString("ORIGEM"), resultSetRegC020.getString("EMPPARC"), mRegC020.getInd_Oper(), mRegC020.getCod_Mod(), resultSetRegC020.getBigDecimal("CODPARC")));
                if (!"".equals(mRegC020.getCod_Part())) {
                    guardaParceiro(new Integer(mRegC020.getCod_Part()));
                }
                mRegC020.setCod_Sit("00");
            }
            mRegC020.setSer(StringUtils.trim(resultSetRegC020.getString("SERIENOTA")));
            mRegC020.setNum_Doc(resultSetRegC020.getLong("NUMNOTA"));
            mRegC020.setDt_Doc(StringUtils.formatTimestamp(resultSetRegC020.getTimestamp("DTDOC"), DATE_FORMAT_PATTER));
            mRegC020.setDt_E_S(StringUtils.formatTimestamp(resultSetRegC020.getTimestamp("DHMOV"), DATE_FORMAT_PATTER));
            mRegC020.setCod_Nat(resultSetRegC020.getLong("CODTIPOPER"));
            if (!isNotaCancelada) {
                // Canceled notes add no nature to the 0400 map.
                gravaRegistro0400(queMReg0400, mRegC020.getCod_Nat());
            }
            mRegC020.setVl_Doc(resultSetRegC020.getBigDecimal("VLRNOTA"));
            if ("1".equals(resultSetRegC020.getString("SUBTIPOVENDA"))) {
                mRegC020.setInd_Pgto("0");
            } else {
                mRegC020.setInd_Pgto("1");
            }
            mRegC020.setVl_Desc(resultSetRegC020.getBigDecimal("VLRDESCTOT"));
            mRegC020.setVl_Merc(resultSetRegC020.getBigDecimal("VLRMERCADORIA"));
            if (ComercialUtils.isFreteCIF(resultSetRegC020.getString("CIF_FOB"))) {
                mRegC020.setInd_Frt("0");
            } else {
                mRegC020.setInd_Frt("1");
            }
            mRegC020.setVl_Frt(resultSetRegC020.getBigDecimal("VLRFRETE"));
            mRegC020.setVl_Seg(resultSetRegC020.getBigDecimal("VLRSEG"));
            mRegC020.setVl_Out_Da(resultSetRegC020.getBigDecimal("VLROUTROS"));
            mRegC020.setVl_Bc_Icms(resultSetRegC020.getBigDecimal("BASEICMS"));
            mRegC020.setVl_Icms(resultSetRegC020.getBigDecimal("VLRICMS"));
            mRegC020.setVl_Bc_St(resultSetRegC020.getBigDecimal("BASESUBSTIT"));
            mRegC020.setVl_St(resultSetRegC020.getBigDecimal("VLRSUBST"));
            mRegC020.setVl_Ipi(resultSetRegC020.getBigDecimal("VLRIPI"));
            mRegC020.setCod_Inf_Obs(getCodigoDaObservacao(resultSetRegC020.getBigDecimal("CODOBSPADRAO")));
            // DEST_NF is the 26th field that C005 announces, so it is written only with C005. As
            // in E020, it is 0 only for the ICMS classification C or I.
            mRegC020.setDEST_NFVisible(params.getListaRegistros().contains("C005"));
            if ("C".equalsIgnoreCase(resultSetRegC020.getString("CLASSIFICMS")) || "I".equalsIgnoreCase(resultSetRegC020.getString("CLASSIFICMS"))) {
                mRegC020.setDest_Nf(0L);
            } else {
                mRegC020.setDest_Nf(1L);
            }
            result++;
            insereLinhaTxt(mRegC020, mRegC020.getReg());
            // Canceled notes get only the C020 line.
            if (!isNotaCancelada) {
                gravaRegistroC030(params, resultSetRegC020);
                gravaRegistroC040(params, resultSetRegC020);
                gravaRegistroC300(params, resultSetRegC020, mRegC020);
            }
        } while (resultSetRegC020.next());
        return result;
    }

    /**
     * Writes the items of the note in the current C550 row, numbered from 1. Nothing is written
     * unless C555 was requested.
     */
    private void gravaRegistroC555(SuperSintegraBean params, ResultSet resultSetRegC550, QueMRegC550Bean mRegC550) throws Exception {
        if (!params.getListaRegistros().contains("C555")) {
            return;
        }
        queRegC555.setNamedParameter("NUNOTA", resultSetRegC550.getBigDecimal("NUNOTA"));
        ResultSet rsRegC555 = new ResultSetDecorator(queRegC555.executeQuery());
        Long contItem = 0L;
        try {
            while (rsRegC555.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                QueMRegC555Bean mRegC555 = new QueMRegC555Bean();
                contItem++;
                mRegC555.setReg("C555");
                mRegC555.setNum_Item(contItem);
                mRegC555.setCod_Item(getCodigoProduto(rsRegC555.getString("PRODUTONFE"), rsRegC555.getLong("CODPROD")));
                guardarProduto(rsRegC555.getLong("CODPROD"), mRegC555.getCod_Item());
                // The unit value is written as stored, without the rounding or truncation applied
                // in C300 and C605.
                mRegC555.setVl_Unit(rsRegC555.getBigDecimal("VLRUNIT"));
                mRegC555.setQtd(PersistenceHelper.formatBigDecimal(rsRegC555.getBigDecimal("QTDNEG"), 3).replace(".", ""));
                mRegC555.setUnid(StringUtils.trim(rsRegC555.getString("CODVOL")));
                mRegC555.setVl_Item(rsRegC555.getBigDecimal("VLRTOT"));
                mRegC555.setVl_Desc_I(rsRegC555.getBigDecimal("VLRDESC"));
                mRegC555.setCst(StringUtils.padl(StringUtils.trim(rsRegC555.getString("ORIGPROD")), 1, '0') + StringUtils.padl(StringUtils.trim(rsRegC555.getString("CODTRIB")), 2, '0'));
                mRegC555.setCfop(rsRegC555.getString("CODCFO"));
                mRegC555.setVl_Bc_Icms_I(rsRegC555.getBigDecimal("BASEICMS"));
                mRegC555.setAliq_Icms(rsRegC555.getBigDecimal("ALIQICMS"));
                mRegC555.setVl_Icms_I(rsRegC555.getBigDecimal("VLRICMS"));
                insereLinhaTxt(mRegC555, mRegC555.getReg());
                qtdRegC555++;
            }
        } finally {
            PersistenceHelper.closeResultSet(rsRegC555);
        }
    }

    /**
     * Binds the company and the two period dates shared by most block queries, then executes.
     */
    private ResultSet abrePeriodo(NativeSql query, BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        query.setNamedParameter("CODEMP", codEmpresa);
        query.setNamedParameter("DTINI", dtInicial);
        query.setNamedParameter("DTFIM", dtFinal);
        return new ResultSetDecorator(query.executeQuery());
    }

    private ResultSet abreRegA350(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegA350, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegB020(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegB020, codEmpresa, dtInicial, dtFinal);
    }

    /**
     * Reset from its snapshot on each call, so the UF marker is removed from a clean text.
     */
    private ResultSet abreRegB410(BigDecimal codEmpresa, Date dtInicial, Date dtFinal, String uf) throws Exception {
        queRegB410.resetSqlBuf();
        queRegB410.appendSql(defaultRegB410);
        atualizarEntSaiUF(uf, queRegB410);
        return abrePeriodo(queRegB410, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegC020(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegC020, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegC030(int nuNota) throws Exception {
        queRegC030.setNamedParameter("NUNOTA", nuNota);
        return new ResultSetDecorator(queRegC030.executeQuery());
    }

    private ResultSet abreRegC035(int nuNota, int indTit, String descrTipTit) throws Exception {
        queRegC035.setNamedParameter("NUNOTA", nuNota);
        queRegC035.setNamedParameter("INDTIT", indTit);
        queRegC035.setNamedParameter("DESCRTIPTIT", descrTipTit);
        return new ResultSetDecorator(queRegC035.executeQuery());
    }

    private ResultSet abreRegC040(int nuNota) throws Exception {
        queRegC040.setNamedParameter("NUNOTA", nuNota);
        return new ResultSetDecorator(queRegC040.executeQuery());
    }

    private ResultSet abreRegC300(int nuNota, String entSai, String temKit, String fsTemBut, String usoProd) throws Exception {
        queRegC300.setNamedParameter("NUNOTA", nuNota);
        queRegC300.setNamedParameter("ENTSAI", entSai);
        queRegC300.setNamedParameter("TEMKIT", temKit);
        queRegC300.setNamedParameter("FSTEMBUT", fsTemBut);
        queRegC300.setNamedParameter("USOPROD", usoProd);
        return new ResultSetDecorator(queRegC300.executeQuery());
    }

    private ResultSet abreRegC310(int nuNota, int sequencia) throws Exception {
        queRegC310.setNamedParameter("NUNOTA", nuNota);
        queRegC310.setNamedParameter("SEQUENCIA", sequencia);
        return new ResultSetDecorator(queRegC310.executeQuery());
    }

    private ResultSet abreRegC550(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegC550, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegC600(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegC600, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegD020(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegD020, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegD400(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegD400, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE020(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE020, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE050(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE050, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE060(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE060, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE080(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE080, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE100(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE100, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE120(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE120, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE310(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegE310, codEmpresa, dtInicial, dtFinal);
    }

    /**
     * Reset from its snapshot and filtered by UF like B410.
     */
    private ResultSet abreRegE320(BigDecimal codEmpresa, Date dtInicial, Date dtFinal, String uf) throws Exception {
        queRegE320.resetSqlBuf();
        queRegE320.appendSql(defaultRegE320);
        atualizarEntSaiUF(uf, queRegE320);
        return abrePeriodo(queRegE320, codEmpresa, dtInicial, dtFinal);
    }

    private ResultSet abreRegE340(BigDecimal codEmpresa, Date dtInicial) throws Exception {
        queRegE340.setNamedParameter("CODEMP", codEmpresa);
        queRegE340.setNamedParameter("DTINI", dtInicial);
        return new ResultSetDecorator(queRegE340.executeQuery());
    }

    private ResultSet abreRegE350(BigDecimal codEmpresa, Date dtInicial) throws Exception {
        queRegE350.setNamedParameter("CODEMP", codEmpresa);
        queRegE350.setNamedParameter("DTINI", dtInicial);
        return new ResultSetDecorator(queRegE350.executeQuery());
    }

    /**
     * Reset and filtered by UF, then bound with only the start date and the company's own UF.
     */
    private ResultSet abreRegE365(BigDecimal codEmpresa, Date dtInicial, String uf, String ufEmpresa) throws Exception {
        queRegE365.resetSqlBuf();
        queRegE365.appendSql(defaultRegE365);
        atualizarEntSaiUF(uf, queRegE365);
        queRegE365.setNamedParameter("CODEMP", codEmpresa);
        queRegE365.setNamedParameter("DTINI", dtInicial);
        queRegE365.setNamedParameter("UFEMP", ufEmpresa);
        return new ResultSetDecorator(queRegE365.executeQuery());
    }

    /**
     * Not reset here. configurar resets it from its snapshot once per run and places the inventory
     * sequence into it.
     */
    private ResultSet abreRegH025(BigDecimal codEmpresa, Date dtInventario) throws Exception {
        queRegH025.setNamedParameter("CODEMP", codEmpresa);
        queRegH025.setNamedParameter("DTINVENTARIO", dtInventario);
        return new ResultSetDecorator(queRegH025.executeQuery());
    }

    private ResultSet abreRegH230(BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        return abrePeriodo(queRegH230, codEmpresa, dtInicial, dtFinal);
    }

    /**
     * The note number comes from the current H230 row, so the components are listed per production
     * order within the period.
     */
    private ResultSet abreRegH235(ResultSet rsRegH230, BigDecimal codEmpresa, Date dtInicial, Date dtFinal) throws Exception {
        queRegH235.setNamedParameter("NUNOTA", rsRegH230.getBigDecimal("NUNOTA"));
        return abrePeriodo(queRegH235, codEmpresa, dtInicial, dtFinal);
    }

}
