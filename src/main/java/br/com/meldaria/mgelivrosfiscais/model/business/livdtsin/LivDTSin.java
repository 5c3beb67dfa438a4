/*
 * Builds, caches and edits the parameterised SQL queries that other code runs, loading each from a
 * .sql file located through LoaderLivDTSinSql. The constructor reads the CODIMPRETREG54 system
 * parameter, the database type, cost flags from EstBibService and whether TGFPRO has an
 * AD_CODPRODGEN column, and edits the text of several queries to match. It then snapshots the
 * resulting text of fourteen queries into the DefaultReg fields, so callers can rewrite those
 * queries between runs and call VoltarSQLOriginal to put the snapshot back. Every query object is
 * created once per instance and shared, so the text edits and bound parameters left by one caller
 * are still there for the next. releaseResources hands every query field to PersistenceHelper when
 * the instance is no longer needed.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdtsin;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.sql.LoaderLivDTSinSql;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class LivDTSin {

    //Para salvar a versão do SQL como Referência
    String DefaultReg50   = "";
    String DefaultReg51   = "";
    String DefaultReg53   = "";
    String DefaultReg54   = "";
    String DefaultReg60   = "";
    String DefaultReg60DIR= "";
    String DefaultReg61   = "";
    String DefaultReg61R  = "";
    String DefaultReg70   = "";
    String DefaultReg71   = "";
    String DefaultReg75   = "";
    String DefaultReg75Novo = "";
    String DefaultReg88   = "";
    String DefaultReg88STITNF = "";
    String DefaultReg88STITNFSeq = "";

    /**
     * Trimmed value of the CODIMPRETREG54 parameter, read once in the constructor. When empty, the
     * constructor takes the $NOT_ISCODIMPRETREG54$ branch of queTGFIMN and binds no CODIMP.
     */
    private String strCODIMPRETREG54="";

    /**
     * Created on first use by getBasDTSIService, which also calls Abre on it; stays null until the
     * constructor first reads a parameter.
     */
    private BasDTSIService basDTSIService = null;
    /**
     * May arrive through the constructor; getEstBibService builds a new one only while this is
     * still null.
     */
    private EstBibService estBibService   = null;

    /**
     * Stored answer of temAjusteStitNfOrStes. It is only valid while queTemAjusteStitNfOrStes is
     * non-null, because that field also serves as the marker that the answer was already computed.
     */
    private boolean temAjusteStitNfOrStes = false;

    /**
     * Used to build every query and both services. The constructor must assign it before the first
     * getter or service call, or createNativeSql would receive null.
     */
    JdbcWrapper jdbc;
    EntityFacade entityFacade;

    /**
     * Each of these fields caches the NativeSql built by the getter of the same name; null means
     * it hasn't been built yet. No getter ever sets a field back to null, so a query keeps its
     * edited text and bound parameters for the life of the instance.
     */
    private NativeSql queNota  = null;
    private NativeSql queAjusteSuvinil  = null;
    private NativeSql queMPSuvinil  = null;
    private NativeSql queReg10 = null;
    private NativeSql queReg50 = null;
    private NativeSql queReg51 = null;
    private NativeSql queReg53 = null;
    private NativeSql queReg52 = null;
    private NativeSql queReg54 = null;
    private NativeSql queReg60 = null;
    private NativeSql queReg60DIR = null;
    private NativeSql queReg61 = null;
    private NativeSql queReg61R = null;
    private NativeSql queReg70 = null;
    private NativeSql queReg71 = null;
    private NativeSql queReg75 = null;
    private NativeSql queReg88 = null;
    private NativeSql queReg88STITNF = null;
    private NativeSql queReg88STITNFAjusteBaseST = null;
    private NativeSql queReg88STITNFSeq = null;
    private NativeSql queTotItens = null;
    private NativeSql queReg88StesNota = null;
    private NativeSql queReg88StesAjusteST = null;
    private NativeSql queTGFCUS = null;
    private NativeSql queInscricaoUF = null;
    private NativeSql queNotasST = null;
    private NativeSql queCB001  = null;
    private NativeSql queCB001Create = null;
    private NativeSql queCB001Insert = null;
    private NativeSql queCB001Update = null;
    private NativeSql queCB001Delete = null;
    private NativeSql queReg74 = null;
    private NativeSql queTGFPAR = null;
    private NativeSql queTSIALT = null;
    private NativeSql queTGFIMN = null;
    private NativeSql queREG88SP3Aux = null;
    private NativeSql queMP = null;
    private NativeSql queReg88PrimeiraSaidaMes = null;
    private NativeSql queTGFDIN = null;
    private NativeSql queBuscaRCTEGO = null;
    private NativeSql queReg55 = null;
    private NativeSql queQtdePA = null;
    private NativeSql queReg85 = null;
    private NativeSql queReg86 = null;
    private NativeSql queReg88SP2 = null;
    private NativeSql queReg88SP3 = null;
    private NativeSql queAliqInt = null;
    private NativeSql quePerfilMicroEmp = null;
    private NativeSql queReg88SP4 = null;
    private NativeSql queReg88SP5 = null;
    private NativeSql queTotEntSudeste = null;
    private NativeSql queTGFAJN = null;
    private NativeSql queTSIEMP = null;
    private NativeSql queTotCFO = null;
    private NativeSql queEmpresa = null;
    private NativeSql queProdutos = null;
    /**
     * Built and run inside temAjusteStitNfOrStes, not through a getter, and set back to null there
     * when that run throws.
     */
    private NativeSql queTemAjusteStitNfOrStes = null;

    /**
     * Passes every query field to PersistenceHelper.releaseResources, including fields never built
     * and still null. The fields are not cleared afterwards, so a getter called later returns the
     * same object rather than loading the file again.
     */
    public void releaseResources() {
        PersistenceHelper.releaseResources(queNota);
        PersistenceHelper.releaseResources(queAjusteSuvinil);
        PersistenceHelper.releaseResources(queMPSuvinil);
        PersistenceHelper.releaseResources(queReg10);
        PersistenceHelper.releaseResources(queReg50);
        PersistenceHelper.releaseResources(queReg51);
        PersistenceHelper.releaseResources(queReg53);
        PersistenceHelper.releaseResources(queReg52);
        PersistenceHelper.releaseResources(queReg54);
        PersistenceHelper.releaseResources(queReg60);
        PersistenceHelper.releaseResources(queReg60DIR);
        PersistenceHelper.releaseResources(queReg61);
        PersistenceHelper.releaseResources(queReg61R);
        PersistenceHelper.releaseResources(queReg70);
        PersistenceHelper.releaseResources(queReg71);
        PersistenceHelper.releaseResources(queReg75);
        PersistenceHelper.releaseResources(queReg88);
        PersistenceHelper.releaseResources(queReg88STITNF);
        PersistenceHelper.releaseResources(queReg88STITNFAjusteBaseST);
        PersistenceHelper.releaseResources(queReg88STITNFSeq);
        PersistenceHelper.releaseResources(queTotItens);
        PersistenceHelper.releaseResources(queReg88StesNota);
        PersistenceHelper.releaseResources(queReg88StesAjusteST);
        PersistenceHelper.releaseResources(queTGFCUS);
        PersistenceHelper.releaseResources(queInscricaoUF);
        PersistenceHelper.releaseResources(queNotasST);
        PersistenceHelper.releaseResources(queCB001);
        PersistenceHelper.releaseResources(queCB001Create);
        PersistenceHelper.releaseResources(queCB001Insert);
        PersistenceHelper.releaseResources(queCB001Update);
        PersistenceHelper.releaseResources(queCB001Delete);
        PersistenceHelper.releaseResources(queReg74);
        PersistenceHelper.releaseResources(queTSIEMP);
        PersistenceHelper.releaseResources(queTGFPAR);
        PersistenceHelper.releaseResources(queTSIALT);
        PersistenceHelper.releaseResources(queTGFIMN);
        PersistenceHelper.releaseResources(queREG88SP3Aux);
        PersistenceHelper.releaseResources(queMP);
        PersistenceHelper.releaseResources(queReg88PrimeiraSaidaMes);
        PersistenceHelper.releaseResources(queTGFDIN);
        PersistenceHelper.releaseResources(queBuscaRCTEGO);
        PersistenceHelper.releaseResources(queReg55);
        PersistenceHelper.releaseResources(queQtdePA);
        PersistenceHelper.releaseResources(queReg85);
        PersistenceHelper.releaseResources(queReg86);
        PersistenceHelper.releaseResources(queReg88SP2);
        PersistenceHelper.releaseResources(queReg88SP3);
        PersistenceHelper.releaseResources(queAliqInt);
        PersistenceHelper.releaseResources(quePerfilMicroEmp);
        PersistenceHelper.releaseResources(queReg88SP4);
        PersistenceHelper.releaseResources(queReg88SP5);
        PersistenceHelper.releaseResources(queTotCFO);
        PersistenceHelper.releaseResources(queTotEntSudeste);
        PersistenceHelper.releaseResources(queTGFAJN);
        PersistenceHelper.releaseResources(queEmpresa);
        PersistenceHelper.releaseResources(queProdutos);
        PersistenceHelper.releaseResources(queTemAjusteStitNfOrStes);
    }

    /**
     * Loads the file through PersistenceHelper, using LoaderLivDTSinSql as the class that locates
     * it. Statement reuse is switched on for each query, so repeated runs of one object can share
     * a prepared statement; this is why the restore methods release a query before changing its
     * text, so a statement prepared from the old text is not run again.
     */
    private NativeSql createNativeSql(String sqlFile) throws Exception {
        NativeSql nativesql = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDTSinSql.class, sqlFile);
        nativesql.setReuseStatements(true);
        return nativesql;
    }

    /**
     * Pattern shared by every getter below: return the cached object, or load the file of the same
     * name once and keep it in the field.
     */
    public NativeSql queReg60DIR() throws Exception {
        if (queReg60DIR != null) return queReg60DIR;

        queReg60DIR = createNativeSql("queReg60DIR.sql");

        return queReg60DIR;
    }

    public NativeSql queTGFAJN() throws Exception {
        if (queTGFAJN != null) return queTGFAJN;

        queTGFAJN = createNativeSql("queTGFAJN.sql");

        return queTGFAJN;
    }

    public NativeSql queTotEntSudeste() throws Exception {
        if (queTotEntSudeste != null) return queTotEntSudeste;

        queTotEntSudeste = createNativeSql("queTotEntSudeste.sql");

        return queTotEntSudeste;
    }

    public NativeSql queTotCFO() throws Exception {
        if (queTotCFO != null) return queTotCFO;

        queTotCFO = createNativeSql("queTotCFO.sql");

        return queTotCFO;
    }

    public NativeSql queReg88SP5() throws Exception {
        if (queReg88SP5 != null) return queReg88SP5;

        queReg88SP5 = createNativeSql("queReg88SP5.sql");

        return queReg88SP5;
    }

    public NativeSql queReg88SP4() throws Exception {
        if (queReg88SP4 != null) return queReg88SP4;

        queReg88SP4 = createNativeSql("queReg88SP4.sql");

        return queReg88SP4;
    }

    public NativeSql quePerfilMicroEmp() throws Exception {
        if (quePerfilMicroEmp != null) return quePerfilMicroEmp;

        quePerfilMicroEmp = createNativeSql("quePerfilMicroEmp.sql");

        return quePerfilMicroEmp;
    }

    public NativeSql queAliqInt() throws Exception {
        if (queAliqInt != null) return queAliqInt;

        queAliqInt = createNativeSql("queAliqInt.sql");

        return queAliqInt;
    }

    public NativeSql queReg88SP3() throws Exception {
        if(queReg88SP3 != null) return queReg88SP3;

        queReg88SP3 = createNativeSql("queReg88SP3.sql");

        return queReg88SP3;
    }

    public NativeSql queReg88SP2() throws Exception {
        if(queReg88SP2 != null) return queReg88SP2;

        queReg88SP2 = createNativeSql("queReg88SP2.sql");

        return queReg88SP2;
    }

    public NativeSql queReg86() throws Exception {
        if(queReg86 != null) return queReg86;

        queReg86 = createNativeSql("queReg86.sql");

        return queReg86;
    }

    public NativeSql queReg85() throws Exception{
        if (queReg85 != null) return queReg85;

        queReg85 = createNativeSql("queReg85.sql");

        return queReg85;
    }

    public NativeSql queQtdePA() throws Exception{
        if (queQtdePA != null) return queQtdePA;

        queQtdePA = createNativeSql("queQtdePA.sql");

        return queQtdePA;
    }

    public NativeSql queReg55() throws Exception {
        if (queReg55 != null) return queReg55;

        queReg55 = createNativeSql("queReg55.sql");

        return queReg55;
    }

    public NativeSql queBuscaRCTEGO() throws Exception{
        if (queBuscaRCTEGO != null) return queBuscaRCTEGO;

        queBuscaRCTEGO = createNativeSql("queBuscaRCTEGO.sql");

        return queBuscaRCTEGO;
    }

    public NativeSql queTGFDIN() throws Exception {
        if (queTGFDIN != null) return queTGFDIN;

        queTGFDIN = createNativeSql("queTGFDIN.sql");

        return queTGFDIN;
    }

    public NativeSql queReg88PrimeiraSaidaMes() throws Exception{
        if (queReg88PrimeiraSaidaMes != null) return queReg88PrimeiraSaidaMes;

        queReg88PrimeiraSaidaMes = createNativeSql("queReg88PrimeiraSaidaMes.sql");

        return queReg88PrimeiraSaidaMes;
    }

    public NativeSql queMP() throws Exception {
        if (queMP != null) return queMP;

        queMP = createNativeSql("queMP.sql");

        return queMP;
    }

    /**
     * Receives the dialect tag and, when AD_CODPRODGEN exists, the product rewrite in the
     * constructor; neither edit is snapshotted.
     */
    public NativeSql queREG88SP3Aux() throws Exception {
        if (queREG88SP3Aux != null) return queREG88SP3Aux;

        queREG88SP3Aux = createNativeSql("queREG88SP3Aux.sql");

        return queREG88SP3Aux;
    }

    /**
     * When CODIMPRETREG54 is set, the constructor binds CODIMP on this object once, and that
     * binding stays for the life of the instance.
     */
    public NativeSql queTGFIMN() throws Exception{
        if (queTGFIMN != null) return queTGFIMN;

        queTGFIMN = createNativeSql("queTGFIMN.sql");

        return queTGFIMN;
    }

    public NativeSql queTSIALT() throws Exception {
        if (queTSIALT != null) return queTSIALT;

        queTSIALT = createNativeSql("queTSIALT.sql");

        return queTSIALT;
    }

    public NativeSql queTGFPAR() throws Exception {
        if (queTGFPAR != null) return queTGFPAR;

        queTGFPAR = createNativeSql("queTGFPAR.sql");

        return queTGFPAR;
    }

    public NativeSql queTSIEMP() throws Exception {
        if (queTSIEMP != null) return queTSIEMP;

        queTSIEMP = createNativeSql("queTSIEMP.sql");

        return queTSIEMP;
    }

    /**
     * One of the fourteen snapshotted queries; the constructor applies no edits to it, so its
     * snapshot equals the file text.
     */
    public NativeSql queReg88STITNFSeq() throws Exception {
        if (queReg88STITNFSeq != null) return queReg88STITNFSeq;

        queReg88STITNFSeq = createNativeSql("queReg88STITNFSeq.sql");

        return queReg88STITNFSeq;
    }

    public NativeSql queReg74() throws Exception {
        if (queReg74 != null) return queReg74;

        queReg74 = createNativeSql("queReg74.sql");

        return queReg74;
    }

    public NativeSql queCB001() throws Exception {
        if (queCB001 != null) return queCB001;

        queCB001 = createNativeSql("queCB001.sql");

        return queCB001;
    }

    /**
     * Loads CreateCB001.sql, whose name breaks the que<Name>.sql form used by the other getters,
     * so a rename of the files has to treat this one separately.
     */
    public NativeSql queCB001Create() throws Exception {
        if (queCB001Create != null) return queCB001Create;

        queCB001Create = createNativeSql("CreateCB001.sql");

        return queCB001Create;
    }

    public NativeSql queCB001Insert() throws Exception {
        if (queCB001Insert != null) return queCB001Insert;

        queCB001Insert = createNativeSql("queCB001Insert.sql");

        return queCB001Insert;
    }

    public NativeSql queCB001Delete() throws Exception {
        if (queCB001Delete != null) return queCB001Delete;

        queCB001Delete = createNativeSql("queCB001Delete.sql");

        return queCB001Delete;
    }

    public NativeSql queCB001Update() throws Exception {
        if (queCB001Update != null) return queCB001Update;

        queCB001Update = createNativeSql("queCB001Update.sql");

        return queCB001Update;
    }

    /**
     * The constructor only applies the AD_CODPRODGEN rewrite here and no dialect tag.
     */
    public NativeSql queNotasST() throws Exception {
        if(queNotasST != null) return queNotasST;

        queNotasST = createNativeSql("queNotasST.sql");

        return queNotasST;
    }

    public NativeSql queInscricaoUF() throws Exception {
        if (queInscricaoUF != null) return queInscricaoUF;

        queInscricaoUF = createNativeSql("queInscricaoUF.sql");

        return queInscricaoUF;
    }

    /**
     * The constructor removes only the dialect tag on this query; the cost-related tags are
     * removed solely by atualizarTGFCUS.
     */
    public NativeSql queTGFCUS() throws Exception {
    	if(queTGFCUS != null) return queTGFCUS;

        queTGFCUS  = createNativeSql("queTGFCUS.sql");

        return queTGFCUS;
    }

    public NativeSql queReg88STITNF() throws Exception{
        if(queReg88STITNF != null) return queReg88STITNF;

        queReg88STITNF  = createNativeSql("queReg88STITNF.sql");

        return queReg88STITNF;
    }

    public NativeSql queReg88STITNFAjusteBaseST() throws Exception{
        if(queReg88STITNFAjusteBaseST != null) return queReg88STITNFAjusteBaseST;

        queReg88STITNFAjusteBaseST  = createNativeSql("queReg88STITNFAjusteBaseST.sql");

        return queReg88STITNFAjusteBaseST;
    }

    public NativeSql queReg88() throws Exception {
    	if(queReg88 != null) return queReg88;

        queReg88  = createNativeSql("queReg88.sql");

        return queReg88;
    }

    public NativeSql queReg71() throws Exception {
    	if(queReg71 != null) return queReg71;

        queReg71  = createNativeSql("queReg71.sql");

        return queReg71;
    }

    public NativeSql queReg70() throws Exception {
    	if(queReg70 != null) return queReg70;

        queReg70  = createNativeSql("queReg70.sql");

        return queReg70;
    }

    public NativeSql queReg61R() throws Exception {
    	if(queReg61R != null) return queReg61R;

        queReg61R  = createNativeSql("queReg61R.sql");

        return queReg61R;
    }

    public NativeSql queReg61() throws Exception {
    	if(queReg61 != null) return queReg61;

        queReg61  = createNativeSql("queReg61.sql");

        return queReg61;
    }

    /**
     * Edited for the dialect in the constructor, snapshotted into DefaultReg60, and restored by
     * both VoltarSQLOriginal and queReg60_Restore_Default.
     */
    public NativeSql queReg60() throws Exception {
    	if(queReg60 != null) return queReg60;

        queReg60  = createNativeSql("queReg60.sql");

        return queReg60;
    }
    
    /**
     * Puts back the reference text of queReg60 only. Like VoltarSQLOriginal, it releases the query
     * first.
     */
    public void queReg60_Restore_Default() throws Exception{
       NativeSql.releaseResources(queReg60());
       queReg60().resetSqlBuf();
       queReg60().appendSql(DefaultReg60);
    }

    public NativeSql queReg53() throws Exception {
    	if(queReg53 != null) return queReg53;

    	queReg53  = createNativeSql("queReg53.sql");

        return queReg53;
    }

    public NativeSql queReg50() throws Exception {
    	if(queReg50 != null) return queReg50;

    	queReg50  = createNativeSql("queReg50.sql");

        return queReg50;
    }

    public NativeSql queReg51() throws Exception {
    	if(queReg51 != null) return queReg51;

    	queReg51  = createNativeSql("queReg51.sql");

        return queReg51;
    }

    public NativeSql queReg10() throws Exception {
    	if(queReg10 != null) return queReg10;

    	queReg10  = createNativeSql("queReg10.sql");

        return queReg10;
    }

    public NativeSql queReg88StesNota() throws Exception {
    	if(queReg88StesNota != null) return queReg88StesNota;

        queReg88StesNota = createNativeSql("queReg88StesNota.sql");

        return queReg88StesNota;
    }

    public NativeSql queReg88StesAjusteST() throws Exception{
        if(queReg88StesAjusteST != null) return queReg88StesAjusteST;

        queReg88StesAjusteST = createNativeSql("queReg88StesAjusteST.sql");

        return queReg88StesAjusteST;
    }

    public NativeSql queReg75() throws Exception {
    	if(queReg75 != null) return queReg75;

        queReg75  = createNativeSql("queReg75.sql");

        return queReg75;
    }

    public NativeSql queReg52() throws Exception {
    	if(queReg52 != null) return queReg52;

        queReg52  = createNativeSql("queReg52.sql");

        return queReg52;
    }

    public NativeSql queTotItens() throws Exception {
    	if(queTotItens != null) return queTotItens;

        queTotItens  = createNativeSql("queTotItens.sql");

        return queTotItens;
    }

    /**
     * Receives the most constructor edits: the CODSUFRAMA tag for the database type when
     * CODIMPRETREG54 is set, the dialect tag, ITEJUROS when getFUsaDescGrdCar is true, and the
     * product rewrite. None of these is snapshotted, so VoltarSQLOriginal leaves it as it stands.
     */
    public NativeSql queNota() throws Exception {
    	if(queNota != null) return queNota;

        queNota  = createNativeSql("queNota.sql");

        return queNota;
    }

    public NativeSql queEmpresa() throws Exception {
        if(queEmpresa != null) return queEmpresa;

        queEmpresa  = createNativeSql("queEmpresa.sql");

        return queEmpresa;
    }

    public NativeSql queProdutos() throws Exception {
        if(queProdutos != null) return queProdutos;

        queProdutos  = createNativeSql("queProdutos.sql");

        return queProdutos;
    }

    public NativeSql queAjusteSuvinil() throws Exception {
        if(queAjusteSuvinil != null) return queAjusteSuvinil;

        queAjusteSuvinil  = createNativeSql("queAjusteSuvinil.sql");

        return queAjusteSuvinil;
    }

    public NativeSql queMPSuvinil() throws Exception {
        if(queMPSuvinil != null) return queMPSuvinil;

        queMPSuvinil  = createNativeSql("queMPSuvinil.sql");

        return queMPSuvinil;
    }

    public NativeSql queReg54() throws Exception {
    	if(queReg54 != null) return queReg54;

        queReg54  = createNativeSql("queReg54.sql");

        return queReg54;
    }

    /**
     * For each of the fourteen snapshotted queries, releases the query, empties its buffer and
     * appends the snapshot. The reset must come before the append, or the snapshot would be added
     * after the current text; for example, if a caller appended an extra condition to queReg50,
     * after this call its text equals DefaultReg50 again. Queries outside this list, such as
     * queNota or queTGFIMN, keep any edits made to them.
     */
    public void VoltarSQLOriginal() throws Exception {
        NativeSql.releaseResources(queReg50());
        queReg50().resetSqlBuf();
        queReg50().appendSql(DefaultReg50);

        NativeSql.releaseResources(queReg51());
        queReg51().resetSqlBuf();
        queReg51().appendSql(DefaultReg51);

        NativeSql.releaseResources(queReg53());
        queReg53().resetSqlBuf();
        queReg53().appendSql(DefaultReg53);

        NativeSql.releaseResources(queReg54());
        queReg54().resetSqlBuf();
        queReg54().appendSql(DefaultReg54);


        // queReg60 is restored here along with the rest; queReg60_Restore_Default repeats only
        // this step.
        NativeSql.releaseResources(queReg60());
        queReg60().resetSqlBuf();
        queReg60().appendSql(DefaultReg60);    
               
        NativeSql.releaseResources(queReg60DIR());
        queReg60DIR().resetSqlBuf();
        queReg60DIR().appendSql(DefaultReg60DIR);
        
        NativeSql.releaseResources(queReg61());
        queReg61().resetSqlBuf();
        queReg61().appendSql(DefaultReg61);
        
        NativeSql.releaseResources(queReg61R());
        queReg61R().resetSqlBuf();
        queReg61R().appendSql(DefaultReg61R);


        NativeSql.releaseResources(queReg70());
        queReg70().resetSqlBuf();
        queReg70().appendSql(DefaultReg70);

        NativeSql.releaseResources(queReg71());
        queReg71().resetSqlBuf();
        queReg71().appendSql(DefaultReg71);

        NativeSql.releaseResources(queReg75());
        queReg75().resetSqlBuf();
        queReg75().appendSql(DefaultReg75);

        NativeSql.releaseResources(queReg88());
        queReg88().resetSqlBuf();
        queReg88().appendSql(DefaultReg88);

        NativeSql.releaseResources(queReg88STITNF());
        queReg88STITNF().resetSqlBuf();
        queReg88STITNF().appendSql(DefaultReg88STITNF);

        NativeSql.releaseResources(queReg88STITNFSeq());
        queReg88STITNFSeq().resetSqlBuf();
        queReg88STITNFSeq().appendSql(DefaultReg88STITNFSeq);
    }

    /**
     * Binds the five named parameters on the shared queTSIALT and runs it, wrapping the result in
     * a ResultSetDecorator. Campo must not be null, since isEmpty is called on it. Because the
     * query object is shared, each call rebinds every parameter, so values from the previous call
     * never leak through.
     */
    public ResultSetDecorator AbreTSIALT(String NomeTab,int Chave,String Campo,Timestamp DHAcaoIni,Timestamp DHAcaoFim) throws Exception
    {
        queTSIALT().setNamedParameter("NOMETAB",NomeTab);
        queTSIALT().setNamedParameter("CHAVE",Chave);
        queTSIALT().setNamedParameter("DHACAOINI",DHAcaoIni);
        queTSIALT().setNamedParameter("DHACAOFIM",DHAcaoFim);

        // An empty Campo is sent as SQL NULL rather than as an empty string, so the query sees no
        // value at all.
        if (Campo.isEmpty())
            queTSIALT().setNamedParameter("CAMPO",null);
        else
            queTSIALT().setNamedParameter("CAMPO",Campo);

        // Requested on every call so the caller can move back and forth in the result, as a
        // scrollable JDBC result set allows.
        queTSIALT().setScrollableResult(true);

        return new ResultSetDecorator(queTSIALT().executeQuery());
    }

    public LivDTSin(JdbcWrapper jdbc, EntityFacade entityFacade, EstBibService _estBibService) throws Exception {
        estBibService = _estBibService;

        this.jdbc = jdbc;
        this.entityFacade = entityFacade;

        // Reads the parameter through BasDTSIService, which is created and opened here on first
        // use; trimming means a value made only of spaces counts as unset.
        setCodImpRetReg54(StringUtils.trim(getBasDTSIService().GetTSIParString("CODIMPRETREG54")));

        // Exactly one branch of queTGFIMN is tagged: $ISCODIMPRETREG54$ with CODIMP bound to the
        // code when the parameter is set, otherwise $NOT_ISCODIMPRETREG54$. Only in the set case
        // does queNota also get its CODSUFRAMA tag for the current database.
        if(!getCodImpRetReg54().isEmpty())
        {
            if(PersistenceHelper.isDatabaseOracle())
                queNota().removeSQLComment("CODSUFRAMA_ORACLE");
            else
                queNota().removeSQLComment("CODSUFRAMA_SQL_SERVER");

            queTGFIMN().removeSQLComment("$ISCODIMPRETREG54$");
            queTGFIMN().setNamedParameter("CODIMP",getCodImpRetReg54());
        }
        else
            queTGFIMN().removeSQLComment("$NOT_ISCODIMPRETREG54$");

        // Both branches tag the same twelve queries, just in a different order, so each query gets
        // exactly one dialect tag. A query added to one branch has to be added to the other, or it
        // keeps both dialect sections commented.
        if(PersistenceHelper.isDatabaseOracle())
        {
            queReg88StesNota().removeSQLComment("ORACLE");
            queREG88SP3Aux().removeSQLComment("ORACLE");
            queNota().removeSQLComment("ORACLE");
            queTGFPAR().removeSQLComment("ORACLE");
            queTotItens().removeSQLComment("ORACLE");
            queTGFCUS().removeSQLComment("ORACLE");
            queReg88PrimeiraSaidaMes().removeSQLComment("ORACLE");
            queReg50().removeSQLComment("ORACLE");
            queReg60().removeSQLComment("ORACLE");
            queReg61R().removeSQLComment("ORACLE");
            queReg70().removeSQLComment("ORACLE");
            queTGFIMN().removeSQLComment("ORACLE");
        }
        else
        {
            queReg88StesNota().removeSQLComment("SQL_SERVER");
            queREG88SP3Aux().removeSQLComment("SQL_SERVER");
            queNota().removeSQLComment("SQL_SERVER");
            queTGFPAR().removeSQLComment("SQL_SERVER");
            queTotItens().removeSQLComment("SQL_SERVER");
            queTGFCUS().removeSQLComment("SQL_SERVER");
            queReg88PrimeiraSaidaMes().removeSQLComment("SQL_SERVER");
            queReg50().removeSQLComment("SQL_SERVER");
            queTGFIMN().removeSQLComment("SQL_SERVER");
            queReg60().removeSQLComment("SQL_SERVER");
            queReg61R().removeSQLComment("SQL_SERVER");
            queReg70().removeSQLComment("SQL_SERVER");
        }

        // The three EstBibService flags are tested independently, so any combination of the
        // ISUSACUSTOLOCAL, ISUSACONTROLECUSTO and ISCUSTOPOREMPRESA tags may be removed from
        // queMP.
        if(getEstBibService().getFUsaLocalCusto())
            queMP().removeSQLComment("ISUSACUSTOLOCAL");

        if(getEstBibService().getFUsaControleCusto())
            queMP().removeSQLComment("ISUSACONTROLECUSTO");

        if(getEstBibService().getFCustoPorEmpresa())
            queMP().removeSQLComment("ISCUSTOPOREMPRESA");

        // The ITEJUROS section of queNota is enabled only when getFUsaDescGrdCar returns true.
        if(getEstBibService().getFUsaDescGrdCar())
            queNota().removeSQLComment("ITEJUROS");

        // Checks the data dictionary for an AD_CODPRODGEN column in TGFPRO; only when it is
        // present are the four queries rewritten. None of the four is snapshotted.
        if(DataDictionaryUtils.campoExisteEmTabela("AD_CODPRODGEN", "TGFPRO"))
        {
            alteraCoProdToAdCodProdGen(queNota());
            alteraCoProdToAdCodProdGen(queNotasST());
            alteraCoProdToAdCodProdGen(queReg88StesNota());
            alteraCoProdToAdCodProdGen(queREG88SP3Aux());
        }

        //Para Salvar o sql da referência
        DefaultReg50  = queReg50().getSqlBuf().toString();
        DefaultReg51  = queReg51().getSqlBuf().toString();
        DefaultReg53  = queReg53().getSqlBuf().toString();
        DefaultReg54  = queReg54().getSqlBuf().toString();
        DefaultReg60  = queReg60().getSqlBuf().toString();
        DefaultReg60DIR = queReg60DIR().getSqlBuf().toString();
        DefaultReg61  = queReg61().getSqlBuf().toString();
        DefaultReg61R = queReg61R().getSqlBuf().toString();
        DefaultReg70  = queReg70().getSqlBuf().toString();
        DefaultReg71  = queReg71().getSqlBuf().toString();
        DefaultReg75  = queReg75().getSqlBuf().toString();
        DefaultReg88  = queReg88().getSqlBuf().toString();
        DefaultReg88STITNF = queReg88STITNF().getSqlBuf().toString();
        DefaultReg88STITNFSeq = queReg88STITNFSeq().getSqlBuf().toString();
    }

    /**
     * Rewrites the query text in place by copying the buffer, clearing it and appending a copy
     * where ITE.CODPROD is replaced. For example, "ITE.CODPROD = :P" becomes
     * "NULLVALUE(ITE.AD_CODPRODGEN, ITE.CODPROD) = :P". The new text still contains ITE.CODPROD,
     * so running this twice on one query would nest the expression; the constructor calls it once
     * per query.
     */
    private void alteraCoProdToAdCodProdGen(NativeSql query)
    {
        String sql = query.getSqlBuf().toString();
        query.resetSqlBuf();
        query.appendSql(StringUtils.replaceString(sql, "ITE.CODPROD", "NULLVALUE(ITE.AD_CODPRODGEN, ITE.CODPROD)"));
    }

    /**
     * Creates the service and calls Abre only on the first call, so every later call and every
     * caller in the package shares the same opened service.
     */
    BasDTSIService getBasDTSIService() throws Exception {
        if(basDTSIService == null)
        {
            basDTSIService = new BasDTSIService(jdbc, entityFacade);
            basDTSIService.Abre();
        }

        return basDTSIService;
    }

    /**
     * Unlike getBasDTSIService, no Abre call is made here; an instance passed to the constructor
     * is used as it is.
     */
    private EstBibService getEstBibService() throws Exception {
        if(estBibService == null)
            estBibService = new EstBibService(jdbc,entityFacade);

        return estBibService;
    }

    public void setCodImpRetReg54(String strCODIMPRETREG54) {
        this.strCODIMPRETREG54 = strCODIMPRETREG54;
    }

    public String getCodImpRetReg54() {
        return strCODIMPRETREG54;
    }

    /**
     * Binds CODEMP and UF on the shared queInscricaoUF and returns the bare ResultSet, without the
     * ResultSetDecorator or scrollable setting that AbreTSIALT uses.
     */
    public ResultSet AbrirInscricaoUF(BigDecimal CodEmp,String UF) throws Exception
    {
        queInscricaoUF().setNamedParameter("CODEMP", CodEmp);
        queInscricaoUF().setNamedParameter("UF", UF);

        return queInscricaoUF().executeQuery();
    }

    /**
     * Removes queTGFCUS cost tags according to the three EstBibService flags. The constructor
     * removes only the dialect tag, so these sections take effect only after this method has been
     * called.
     */
    public void atualizarTGFCUS() throws Exception {
        if(getEstBibService().getFCustoPorEmpresa())
            queTGFCUS().removeSQLComment("COD_EMP");

        if(getEstBibService().getFUsaControleCusto())
            queTGFCUS().removeSQLComment("CONTROLE");

        if(getEstBibService().getFUsaLocalCusto())
            queTGFCUS().removeSQLComment("COD_LOCAL");
    }

    /**
     * Runs its query once per instance and keeps the answer: true when the query returns at least
     * one row. Later calls return the stored answer whatever codEmp they pass; for example, a
     * first call with 1 that finds a row returns true, and a later call with 2 also returns true
     * without running the query. If the run throws, the query is released and the field reset to
     * null so the next call tries again, and the exception is passed on.
     */
    public boolean temAjusteStitNfOrStes(BigDecimal codEmp) throws Exception {
        if(queTemAjusteStitNfOrStes == null)
        {
            queTemAjusteStitNfOrStes = createNativeSql("queTemAjusteStitNfOrStes.sql");
            queTemAjusteStitNfOrStes.setNamedParameter("CODEMP", codEmp);
            try {
                ResultSet rs = queTemAjusteStitNfOrStes.executeQuery();
                // Only the presence of a first row is checked; the row's contents are not read.
                temAjusteStitNfOrStes = rs.next();
            } catch (Exception e) {
                PersistenceHelper.releaseResources(queTemAjusteStitNfOrStes);
                queTemAjusteStitNfOrStes = null;
                throw e;
            }
        }

        return temAjusteStitNfOrStes;
    }
}
