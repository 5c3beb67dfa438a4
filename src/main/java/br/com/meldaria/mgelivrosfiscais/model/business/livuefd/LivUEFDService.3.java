package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdprod.ProdutoService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdefd.LivDEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql.LoaderLivUEFD;
import br.com.meldaria.mgelivrosfiscais.model.business.sandca.SandcaService;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.EcfReducaoZService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

/**
 * Builds every SQL statement the EFD generation uses, adapts them to the connected database once,
 * saves the final text of several, and reads the company and core parameters into fields. Only
 * fixed date literals are parsed here, so the declared exception comes from the loaded services
 * and queries, not from the dates.
 */
public class LivUEFDService {

    /**
     * Fixed cut-off dates, each set to local midnight in the constructor and never changed
     * afterwards.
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

    private boolean booRefCTE;
    private boolean booIncluirMP;
    private boolean boofSTEmbut;
    private boolean booCredSTEnt;
    private boolean fbooUsarUnidPadNFE;
    private boolean fbooUsaCodVolPArc;
    private boolean isGerarK200CTE;

    private int fintIMPITENSNFE;
    private int fintCODTABPMC;
    private int fintTIPTITGNRESTRB;
    private final int fintCODPAISBRASIL;
    private final int fintTIPTITDAE;
    private final int fCodObsGarantido;
    private int fDecVlrVolAlt;

    /**
     * Package-visible statements. Each is created once in the constructor from a resource file
     * next to LoaderLivUEFD.
     */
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
        if (entityFacade.getDSDescriptor().getDialect() == 1) {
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

}
