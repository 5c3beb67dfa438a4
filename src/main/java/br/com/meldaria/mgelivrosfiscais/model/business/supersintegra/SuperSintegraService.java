package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds the Supersintegra file, keeping one NativeSql per record type, a snapshot of each query's
 * prepared text, and a count per record and per block.
 */
public class SuperSintegraService {

    private static final int DIA_PAGTO_ISS_DEFAULT = 5;
    private static final String DATE_FORMAT_PATTER = "ddMMyyyy";
    private EntityFacade entityFacade;
    private JdbcWrapper jdbc;
    private EstBibService estBibService = null;
    private SuvinilService dmSuvinil = null;
    private LivDTSin dmSintegra = null;
    private LivDLiv dmLiv = null;
    private BasDTSIService dmTSI = null;
    private EstdNum dmNUmeracao = null;
    private NativeSql queA350Nota;
    private NativeSql queA350Cancelada;
    private NativeSql queRegA020;
    private NativeSql queRegA050;
    private NativeSql queRegA055;
    private NativeSql queRegA200;
    private NativeSql queRegA300;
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
    private NativeSql queReg0000;
    private ResultSet rsReg0000;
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
    private int qtdRegBlocoA;
    private int qtdRegA001;
    private int qtdRegA020;
    private int qtdRegA025;
    private int qtdRegA035;
    private int qtdRegA040;
    private int qtdRegA050;
    private int qtdRegA055;
    private int qtdRegA200;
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
    private int qtdRegBlocoC;
    private int qtdRegC001;
    private int qtdRegC005;
    private int qtdRegC020;
    private int qtdRegC030;
    private int qtdRegC035;
    private int qtdRegC040;
    private int qtdRegC300;
    private int qtdRegC310;
    private int qtdRegC550;
    private int qtdRegC555;
    private int qtdRegC600;
    private int qtdRegC605;
    private int qtdRegC990;
    private int qtdRegBlocoD;
    private int qtdRegD020;
    private int qtdRegD001;
    private int qtdRegD400;
    private int qtdRegD990;
    private int qtdRegBlocoE;
    private int qtdRegE001;
    private int qtdRegE020;
    private int qtdRegE025;
    private int qtdRegE050;
    private int qtdRegE055;
    private int qtdRegE060;
    private int qtdRegE065;
    private int qtdRegE080;
    private int qtdRegE085;
    private int qtdRegE100;
    private int qtdRegE105;
    private int qtdRegE120;
    private int qtdRegE300;
    private int qtdRegE310;
    private int qtdRegE320;
    private int qtdRegE330;
    private int qtdRegE340;
    private int qtdRegE350;
    private int qtdRegE360;
    private int qtdRegE365;
    private int qtdRegE500;
    private int qtdRegE510;
    private int qtdRegE520;
    private int qtdRegE530;
    private int qtdRegE990;
    private int qtdRegBlocoH;
    private int qtdRegH001;
    private int qtdRegH020;
    private int qtdRegH025;
    private int qtdRegH230;
    private int qtdRegH235;
    private int qtdRegH990;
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
    private int qtdRegBloco8;
    private int qtdRegBloco9;
    private int qtdReg9001;
    private int qtdReg9900;
    private int qtdReg9990;
    private int qtdReg9999;

    private List<String> cliSuperSintegra = null;
    private List<String> cliBloco0 = null;
    private Set<Integer> cliParc0150 = null;
    private Map<BigDecimal, QueMReg0450Bean> cliInf0450 = null;
    private List<QueMReg0450Bean> queMReg0450 = null;
    private TreeMap<String, Long> cliProd0200 = null;
    private Map<BigDecimal, BigDecimal> lisCabTop = null;
    private Map<BigDecimal, BigDecimal> lisFinTop = null;

    private boolean booIncluirMP;
    private boolean boofSTEmbut;
    private int grupoICMSDecreto5510;
    private int fintIMPITENSNFE;
    private ConvenioICMSEnum convenioICMS;
    private boolean fbooConfirmouDescontoGrandeCarga;
    private BigDecimal fTotalDebito;
    private BigDecimal fTotalCredito;
    private BigDecimal fTotalInd0;
    private BigDecimal fTotalInd1;

    /**
     * Construtor que inicializa o manager de dados do sintegra
     */
    public SuperSintegraService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        super();
        this.entityFacade = entityFacade;
        this.jdbc = jdbc;

        // This must be created first because LivDTSin receives it and its getFUsaDescGrdCar flag
        // decides the ITEJUROS edits further down.
        estBibService = new EstBibService(jdbc, entityFacade);
        dmSintegra = new LivDTSin(jdbc, entityFacade, estBibService);
        dmLiv = new LivDLiv(jdbc);
        dmSuvinil = new SuvinilService(jdbc, entityFacade);
        dmNUmeracao = new EstdNum(jdbc, entityFacade);
        dmTSI = new BasDTSIService(jdbc, entityFacade);
        // Every query field is edited and snapshotted below, so this call must stay ahead of all
        // of those steps.
        criaSqls(jdbc);
        
		// Any database that is not Oracle takes the SQL_SERVER fragments, so there is no third
		// dialect.
		String keyBD = null;
		if (PersistenceHelper.isDatabaseOracle()) {
			keyBD = "ORACLE";
		} else {
			keyBD = "SQL_SERVER";
		}

        // Dialect fragments are resolved once, before the default snapshots are taken. A later
        // reset from a snapshot therefore keeps the dialect choice and never has to redo it.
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

        // E065 drops its own text and copies E085's buffer, which already had its dialect
        // fragments resolved above. That is why this must follow the E085 removeSQLComment call,
        // and why E065 gets no keyBD pass of its own. The QUERY_E065 fragment is what then sets
        // the copy apart from E085.
        queRegE065.resetSqlBuf();
        queRegE065.appendSql(queRegE085.getSqlBuf().toString());
        queRegE065.removeSQLComment("QUERY_E065");

        // The ITEJUROS fragments are switched on only when the large-load discount is in use;
        // otherwise these queries keep the text without them.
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
        // These snapshots follow the dialect, ITEJUROS and Suvinil edits, so restoring a query
        // from its default undoes only changes made after construction. Queries without a snapshot
        // here cannot be reset this way.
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

        // Only an exact "S" turns the flag on. A null or any other value leaves it off.
        booIncluirMP = "S".equals(dmTSI.GetTSIParLogico("INCLUIRMPGERLIV"));
       
        boofSTEmbut = "S".equals(dmTSI.GetTSIParLogico("STEMBUT"));

        // This is read as an integer with no range check, unlike IMPITENSNFE below.
        grupoICMSDecreto5510 = dmTSI.GetTSIParInteiro("GRUPODECR5510");

        fintIMPITENSNFE = dmTSI.GetTSIParInteiro("IMPITENSNFE");

        // Values outside 0 to 2 fall back to 0. For example, 3 or -1 both become 0, while 2 is
        // kept.
        if ( fintIMPITENSNFE < 0 || fintIMPITENSNFE > 2 ) {
            fintIMPITENSNFE = 0;
        }
    }

    /**
     * Sets TEMSUVI to "S" or "N" and enables exactly one of the two fragments, TEM_SUVINIL or
     * NAO_TEM_SUVINIL. Both the parameter and the fragment follow the same dmSuvinil.Tem() result,
     * so they always agree.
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

}
