/*
 * Builds fiscal-book values from note data, system parameters and a few stored procedures. The
 * constructor calls Abre, which reads three system parameters into fields and fills the
 * document-model map. CFO and DentroForaEstadoCF depend on those fields. CFONota reads a note's
 * operation data through a cached query, asks DentroForaEstadoCF whether origin and destination
 * are in different states, and picks the matching CFO column. The colocarCertificacao family
 * rewrites SQL that carries INICIO/FIM CERTIFICACAO marker comments, adding per-user rule filters
 * read through queRegras. The getCodSit, getIndEmit and getCodPart helpers turn note fields into
 * short export codes.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.basDTSI;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.sql.LoaderBasDTSI;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.dwfdata.vo.GrupoProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.CidadeVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.ParametroSistemaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.ejb.ObjectNotFoundException;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Instances hold mutable state: parameter flags, two lazily created queries and a lazily created
 * EstBibService. Abre must have filled the fields before CFO, getCodModDocGov or
 * DentroForaEstadoCF are used; the constructor does this.
 */
public class BasDTSIService {
    /**
     * Created on first use by queParamCFO(). CFONota hands it to closeReleaseResources after each
     * run, but the field still points at the same object, so the next call reuses it.
     */
    NativeSql queParamCFO = null;

    /**
     * Cached in the same way as queParamCFO, through queEmpCtrc(), and used only by
     * empresaTemCtrc.
     */
    NativeSql queEmpCtrc = null;

    /**
     * Loaded from the integer parameter GRUPODECR5510 in Abre. Zero, the value when the parameter
     * is absent, turns off the first clause in CFO that forces Tip to "N".
     */
    int grupoICMSDecreto5510 = 0;

    /**
     * True only when the logical parameter USAPARREMDESCPA is "S". It lets DentroForaEstadoCF also
     * use the sender/recipient city path for TipMov "C", not just "V".
     */
    boolean booUSAPARREMDESCPA = false;

    /**
     * Stays null until getEstBibService creates it with this service's jdbc and entityFacade.
     */
    private EstBibService estBibService = null;

    /**
     * Keyed by the internal model number. Abre fills it and getCodModDocGov reads it; Abre clears
     * it first, so calling Abre again rebuilds it rather than adding to it.
     */
    Map<Integer,InternalModDoc> map_mod_doc = new HashMap<>();

    public BigDecimal gloCodUsu;

    /**
     * Set in Abre to true when the integer parameter TOPPEDBENEF is not zero.
     */
    public boolean temBeneficiamento;

    private boolean TemREAICMS;

    private final JdbcWrapper jdbc;

    private final EntityFacade entityFacade;

    /**
     * The cutoff used by getOrigemProduto. It is parsed with the same "ddMMyyyy" pattern that
     * getOrigemProduto applies to dtNeg.
     */
    private Timestamp dat01012013 = TimeUtils.toTimestamp("01012013", "ddMMyyyy");

    /**
     * Both collaborators must be assigned before Abre runs, because Abre's parameter lookups go
     * through entityFacade. Any exception from those lookups escapes the constructor.
     */
    public BasDTSIService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        this.jdbc = jdbc;
        this.entityFacade = entityFacade;
        this.gloCodUsu = BigDecimal.ZERO;

        // The boolean result of Abre is ignored here; its side effects on the fields are what
        // matter.
        Abre();
    }

    /**
     * A plain holder filled only by InserirModeloDocumento. Only CODMODDOCGOV is read back, by
     * getCodModDocGov.
     */
    class InternalModDoc {
        BigDecimal CODMODDOC;

        String DESCRMODDOC;

        String CODMODDOCGOV;
    }

    /**
     * Releases only the two cached queries. Queries that the certification and date methods create
     * per call are not tracked here.
     */
    public void releaseResources() {
        PersistenceHelper.releaseResources(queParamCFO);
        PersistenceHelper.releaseResources(queEmpCtrc);
    }

    /**
     * Lazy creation from the queParamCFO.sql resource. Named parameters set by an earlier caller
     * stay on the shared object until they are overwritten.
     */
    private NativeSql queParamCFO() throws Exception {
        if (queParamCFO != null) {
            return queParamCFO;
        }

        queParamCFO = PersistenceHelper.createNativeSQL(jdbc, LoaderBasDTSI.class, "queParamCFO.sql");

        return queParamCFO;
    }

    private NativeSql queEmpCtrc() throws Exception {
        if (queEmpCtrc != null) {
            return queEmpCtrc;
        }

        queEmpCtrc = PersistenceHelper.createNativeSQL(jdbc, LoaderBasDTSI.class, "queEmpCtrc.sql");

        return queEmpCtrc;
    }

    /**
     * The key is the pair (chave, ZERO). A missing row comes back as ObjectNotFoundException and
     * turns into null; any other exception from the facade propagates.
     */
    private ParametroSistemaVO getTSIPARVO(String chave) throws Exception {
        try {
            return (ParametroSistemaVO)entityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[] {chave, BigDecimal.ZERO}, ParametroSistemaVO.class);
        } catch (ObjectNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns 0 both when the parameter row is missing and when its INTEIRO column is null, so
     * callers cannot tell those cases from a stored zero.
     */
    public int GetTSIParInteiro(String chave) throws Exception {
        ParametroSistemaVO vo = getTSIPARVO(chave);
        if (vo == null)
            return 0;
        return (vo.getINTEIRO() == null) ? 0 : vo.getINTEIRO().intValue();
    }

    /**
     * Returns ZERO for a missing row or a null NUMDEC, so the result is never null.
     */
    public BigDecimal getTSIParNumero(String chave) throws Exception {
        ParametroSistemaVO vo = getTSIPARVO(chave);
        if (vo == null)
            return BigDecimal.ZERO;
        return (vo.getNUMDEC() == null) ? BigDecimal.ZERO : vo.getNUMDEC();
    }

    /**
     * Returns the empty string for a missing row or null TEXTO.
     */
    public String GetTSIParString(String chave) throws Exception {
        ParametroSistemaVO vo = getTSIPARVO(chave);
        if (vo == null)
            return "";
        return (vo.getTEXTO() == null) ? "" : vo.getTEXTO();
    }

    /**
     * The logical value is kept as text. Callers compare it with "S", and a missing row gives "",
     * which compares as false.
     */
    public String GetTSIParLogico(String chave) throws Exception {
        ParametroSistemaVO vo = getTSIPARVO(chave);
        if (vo == null)
            return "";
        return (vo.getLOGICO() == null) ? "" : vo.getLOGICO();
    }

    /**
     * Null codEmp returns false without running the query. Otherwise the unmodified certification
     * query is scanned row by row, comparing CODEMP with compareTo so that scale does not matter,
     * e.g. 1 matches 1.00; the first match returns true.
     */
    public boolean regraCertifPermiteEmpresa(BigDecimal codEmp) throws Exception {
        if (codEmp == null)
            return false;
        NativeSql queEmpCertificacao = null;
        ResultSet rsQueEmpCertificacao = null;

        try {
            // A fresh NativeSql is built on every call; it is not the cached field pattern.
            queEmpCertificacao = queEmpCertificacao();
            rsQueEmpCertificacao = queEmpCertificacao.executeQuery();

            if (rsQueEmpCertificacao != null) {
                while (rsQueEmpCertificacao.next()) {
                    // The background cancellation check runs once per row, and its return value is
                    // not used here.
                    BackgroundProcess.getInstance().isCanceledProcess();
                    BigDecimal empElem = rsQueEmpCertificacao.getBigDecimal("CODEMP");

                    if (empElem != null && empElem.compareTo(codEmp) == 0)
                        return true;
                }
            }
        } finally {
            PersistenceHelper.closeResultSet(rsQueEmpCertificacao);
        }
        return false;
    }

    /**
     * Runs the same query object twice: first with the certification region stripped, then after
     * colocarCertificacao has applied codUsu's rules. It compares the fetch sizes the two result
     * sets report. When they match, it returns "". When they differ, it joins the CODEMP values of
     * the second result with commas, e.g. rows 2 and 5 give "2,5".
     */
    public String existeRegraCertifPorEmpresa(BigDecimal codUsu) throws Exception {
        String strEmp = "";
        NativeSql queEmpCertificacao = null;
        ResultSet rsQueEmpCertificacao = null;
        try {
            queEmpCertificacao = queEmpCertificacao();
            // The strip has to come before the first execute so the baseline run has no
            // certification filter. colocarCertificacao then works on the text this step left
            // behind.
            removerCertificacao(queEmpCertificacao);

            int qtdEmp = queEmpCertificacao.executeQuery().getFetchSize();

            // codUsu is narrowed with intValue, so a fractional user code would lose its fraction;
            // null stays null.
            colocarCertificacao(queEmpCertificacao, codUsu == null ? null : Integer.valueOf(codUsu.intValue()));
            rsQueEmpCertificacao = queEmpCertificacao.executeQuery();
            int qtdEmpCert = rsQueEmpCertificacao.getFetchSize();

            if (qtdEmp != qtdEmpCert) {
                while (rsQueEmpCertificacao.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    // The first code is stored without a separator and the loop continues, so the
                    // joined list never starts with a comma.
                    if ("".equals(strEmp)) {
                        strEmp = rsQueEmpCertificacao.getString("CODEMP");
                        continue;
                    }
                    strEmp = String.valueOf(strEmp) + "," + rsQueEmpCertificacao.getString("CODEMP");
                }
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped. Other exceptions from the query or the rewrite pass
            // through unchanged.
            throw new Exception(e);
        } finally {
            PersistenceHelper.closeResultSet(rsQueEmpCertificacao);
        }

        return strEmp;
    }

    /**
     * Loads the query text from the queEmpCertificacao.sql resource each time it is called, so
     * each caller gets its own instance to rewrite.
     */
    private NativeSql queEmpCertificacao() throws Exception {
        return PersistenceHelper.createNativeSQL(this.jdbc, LoaderBasDTSI.class, "queEmpCertificacao.sql");
    }

    private void removerCertificacao(NativeSql query) {
        String strRegex = "(/\\* INICIO CERTIFICACAO.+?\\*/)";
        String strRegexFim = "(/\\* FIM CERTIFICACAO \\*/)";
        PersistenceHelper.removeFragment(strRegex, strRegexFim, query);
    }

    private String selecionaTabelasCertificacao(NativeSql query) {
        return PersistenceHelper.retrieveFragmentBetween("/* INICIO CERTIFICACAO", "*/", query);
    }

    /**
     * Returns at once when the query or its buffer is missing, or when the text still holds the
     * start marker. Otherwise each TABLE=ALIAS pair picks the alias columns that get rule filters,
     * and each filter is applied in turn to the same query object.
     */
    private void colocarCertificacao(NativeSql query, Integer codUsu) throws Exception {
        if (query == null || query.getSqlBuf() == null || query.getSqlBuf().toString() == null || query.getSqlBuf().toString().contains("/* INICIO CERTIFICACAO"))
            return;
        String tabelasCert = selecionaTabelasCertificacao(query);

        // Delimiters are not returned as tokens and empty tokens are skipped, so "A=a,,B=b" yields
        // two pairs.
        StringTokenizer tabelas = new StringTokenizer(tabelasCert, ",", false);
        while (tabelas.hasMoreElements()) {
            BackgroundProcess.getInstance().isCanceledProcess();
            String elem = tabelas.nextToken();
            // A pair without "=" leaves a one-element array, and reading index 1 then throws
            // ArrayIndexOutOfBoundsException.
            String[] tabNomeApelido = elem.split("=");
            String strTabela = tabNomeApelido[0].trim();
            String strApelido = tabNomeApelido[1].trim();
            // Table names are compared without regard to case. The financial title table and its
            // view get company, cost centre, nature, project, bank account, partner and
            // operation-type filters on the alias columns.
            if ("TGFFIN".equalsIgnoreCase(strTabela) || "VGFFIN".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFEMP", strApelido + ".CODEMP", codUsu);
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true),
                        String.valueOf(strApelido) + ".NUFIN");
                colocarCertificacao(query, "TGFNAT", String.valueOf(strApelido) + ".CODNAT", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true),
                        String.valueOf(strApelido) + ".NUFIN");
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(true),
                        String.valueOf(strApelido) + ".NUFIN");
                colocarCertificacao(query, "TSICTA", String.valueOf(strApelido) + ".CODCTABCOINT", codUsu);
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                colocarCertificacao(query, "TGFTOP", String.valueOf(strApelido) + ".CODTIPOPER", codUsu);
                continue;
            }
            // The note header table and its view get the same dimensions as the financial block,
            // except bank account; NUNOTA is passed as the apportionment key instead of NUFIN.
            if ("TGFCAB".equalsIgnoreCase(strTabela) || "VGFCAB".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFEMP", strApelido + ".CODEMP", codUsu);
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu, Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
                        String.valueOf(strApelido) + ".NUNOTA");
                colocarCertificacao(query, "TGFNAT", String.valueOf(strApelido) + ".CODNAT", codUsu, Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
                        String.valueOf(strApelido) + ".NUNOTA");
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu, Boolean.valueOf(false), Boolean.valueOf(true), Boolean.valueOf(false),
                        String.valueOf(strApelido) + ".NUNOTA");
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                colocarCertificacao(query, "TGFTOP", String.valueOf(strApelido) + ".CODTIPOPER", codUsu);
                continue;
            }
            // Item rows are filtered only by origin local and company.
            if ("TGFITE".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFLOC", String.valueOf(strApelido) + ".CODLOCALORIG", codUsu);
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                continue;
            }
            // Bank movement rows are filtered by operation type and bank account.
            if ("TGFMBC".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFTOP", String.valueOf(strApelido) + ".CODTIPOPER", codUsu);
                colocarCertificacao(query, "TSICTA", String.valueOf(strApelido) + ".CODCTABCOINT", codUsu);
                continue;
            }
            // The product-group table filters its own cost centre, nature and project columns and
            // then its group code.
            if ("TGFGRU".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu);
                colocarCertificacao(query, "TGFNAT", String.valueOf(strApelido) + ".CODNAT", codUsu);
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu);
                colocarCertificacao(query, "TGFGRU", String.valueOf(strApelido) + ".CODGRUPOPROD", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false),
                        "", "(' + strApelido + '.ANALITICO = 'N') OR ");
                continue;
            }
            // Product rows are filtered on six dimensions, including the supplier partner column
            // CODPARCFORN.
            if ("TGFPRO".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu);
                colocarCertificacao(query, "TGFNAT", String.valueOf(strApelido) + ".CODNAT", codUsu);
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu);
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARCFORN", codUsu);
                colocarCertificacao(query, "TGFPRO", String.valueOf(strApelido) + ".CODPROD", codUsu);
                colocarCertificacao(query, "TGFGRU", String.valueOf(strApelido) + ".CODGRUPOPROD", codUsu);
                continue;
            }
            if ("TGFEST".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFLOC", String.valueOf(strApelido) + ".CODLOCAL", codUsu);
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                continue;
            }
            // For LOC, CUS, PRJ and NAT the rule table matches the source table. A prefix built
            // from the alias's ANALITICO (or ANALITICA for NAT) column is passed as
            // chaveSintetico.
            if ("TGFLOC".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFLOC", String.valueOf(strApelido) + ".CODLOCAL", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), "",
                        "(" + strApelido + ".ANALITICO = 'N') OR ");
                continue;
            }
            if ("TSICUS".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), "",
                        "(" + strApelido + ".ANALITICO = 'N') OR ");
                continue;
            }
            if ("TCSPRJ".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), "",
                        "(" + strApelido + ".ANALITICO = 'N') OR ");
                continue;
            }
            if ("TGFNAT".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu);
                colocarCertificacao(query, "TGFNAT", String.valueOf(strApelido) + ".CODNAT", codUsu, Boolean.valueOf(false), Boolean.valueOf(false), Boolean.valueOf(false), "",
                        "(" + strApelido + ".ANALITICA = 'N') OR ");
                continue;
            }
            // Each table in this list is filtered only by its CODEMP column against the company
            // rules.
            if ("TGFEMP".equalsIgnoreCase(strTabela) || "TSIEMP".equalsIgnoreCase(strTabela) || "TGFORD".equalsIgnoreCase(strTabela) || "TGFLIV".equalsIgnoreCase(strTabela)
                    || "TGFAJA".equalsIgnoreCase(strTabela) || "TGFGUI".equalsIgnoreCase(strTabela) || "TGFMAQ".equalsIgnoreCase(strTabela) || "TGFECF".equalsIgnoreCase(strTabela)
                    || "TGFLOU".equalsIgnoreCase(strTabela) || "TGFLIT".equalsIgnoreCase(strTabela) || "TGFE340".equalsIgnoreCase(strTabela) || "TGFE350".equalsIgnoreCase(strTabela)
                    || "TGFIAA".equalsIgnoreCase(strTabela) || "TGFOIR".equalsIgnoreCase(strTabela) || "TGFLIS".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                continue;
            }
            // Partner rows are checked on the partner code, company, head-office partner and bank
            // account columns.
            if ("TGFPAR".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARCMATRIZ", codUsu);
                colocarCertificacao(query, "TSICTA", String.valueOf(strApelido) + ".CODCTABCOINT", codUsu);
                continue;
            }
            if ("TGFCTT".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                continue;
            }
            // Operation-type rows are checked on three operation-type columns.
            if ("TGFTOP".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFTOP", String.valueOf(strApelido) + ".CODTIPOPER", codUsu);
                colocarCertificacao(query, "TGFTOP", String.valueOf(strApelido) + ".CODTIPOPERDESTINO", codUsu);
                colocarCertificacao(query, "TGFTOP", String.valueOf(strApelido) + ".CODTIPOPERSEPARACAO", codUsu);
                continue;
            }
            if ("TSICTA".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                colocarCertificacao(query, "TSICTA", String.valueOf(strApelido) + ".CODCTABCOINT", codUsu);
                colocarCertificacao(query, "TSICTA", String.valueOf(strApelido) + ".CODCTABCOINTREM", codUsu);
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                continue;
            }
            if ("TCSCON".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                colocarCertificacao(query, "TGFPAR", String.valueOf(strApelido) + ".CODPARC", codUsu);
                // TSINAT is not one of the names instrucao recognises, so its rule lookup uses an
                // empty INSTPRINC label.
                colocarCertificacao(query, "TSINAT", String.valueOf(strApelido) + ".CODNAT", codUsu);
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu);
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu);
                continue;
            }
            // TCSPSC is matched only so that it gets no filter.
            if ("TCSPSC".equalsIgnoreCase(strTabela))
                continue;
            if ("TGMTRA".equalsIgnoreCase(strTabela) || "TGMMET".equalsIgnoreCase(strTabela)) {
                colocarCertificacao(query, "TGFEMP", String.valueOf(strApelido) + ".CODEMP", codUsu);
                colocarCertificacao(query, "TSINAT", String.valueOf(strApelido) + ".CODNAT", codUsu);
                colocarCertificacao(query, "TCSPRJ", String.valueOf(strApelido) + ".CODPROJ", codUsu);
                colocarCertificacao(query, "TSICUS", String.valueOf(strApelido) + ".CODCENCUS", codUsu);
                continue;
            }
            // This is the last case: employee, request and department aliases get the department
            // filter. Table names not matched by any case add nothing.
            if ("TFPFUN".equalsIgnoreCase(strTabela) || "TRSREQ".equalsIgnoreCase(strTabela) || "TFPDEP".equalsIgnoreCase(strTabela))
                colocarCertificacao(query, "TFPDEP", String.valueOf(strApelido) + ".CODDEP", codUsu);
        }
    }

    /**
     * Four-argument form: it asks for the certification region to be removed, with no
     * apportionment flag and empty apportionment and analytic strings.
     */
    private void colocarCertificacao(NativeSql antSQL, String tabela, String chave, Integer codUsu) throws Exception {
        boolean booRemove = true;
        boolean booRatCab = false;
        boolean booRatFin = false;
        String chaveRateio = "";
        String chaveSintetico = "";
        colocarCertificacao(antSQL, tabela, chave, codUsu, Boolean.valueOf(booRemove), Boolean.valueOf(booRatCab), Boolean.valueOf(booRatFin), chaveRateio, chaveSintetico);
    }

    /**
     * Eight-argument form: it keeps the caller's flags and passes an empty analytic prefix.
     */
    private void colocarCertificacao(NativeSql antSQL, String tabela, String chave, Integer codUsu, Boolean booRemove, Boolean booRatCab, Boolean booRatFin, String chaveRateio) throws Exception {
        String chaveSintetico = "";
        colocarCertificacao(antSQL, tabela, chave, codUsu, booRemove, booRatCab, booRatFin, chaveRateio, chaveSintetico);
    }

    /**
     * On entry this overload reassigns booRemove to true, both apportionment flags to false and
     * both strings to "". The clause built is therefore always from the final else branch,
     * whatever values callers passed.
     */
    private void colocarCertificacao(NativeSql antSQL, String tabela, String chave, Integer codUsu, Boolean booRemove, Boolean booRatCab, Boolean booRatFin, String chaveRateio, String chaveSintetico) throws Exception {
        booRemove = true;
        booRatCab = false;
        booRatFin = false;
        chaveRateio = "";
        chaveSintetico = "";
        String cWhere = " WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s";
        String cSimples = "EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s AND (%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))";
        String cRateioCab = "AND CASE WHEN EXISTS (SELECT 1 FROM TGFRAT RT WHERE RT.ORIGEM = 'E' AND RT.NUFIN = %s) THEN (SELECT COUNT(*) FROM TGFITR ITR, TGFRAT RT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND RT.ORIGEM = 'E'  AND RT.NUFIN = %s  AND ((RT.%s IS NULL) OR (RT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))) ELSE (SELECT COUNT(*) FROM TGFITR ITR WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND ((%s IS NULL) OR (%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)))END";
        String cRateioCabProib = "AND CASE WHEN EXISTS (SELECT 1 FROM TGFRAT RT WHERE RT.ORIGEM = 'E' AND RT.NUFIN = %s) THEN (SELECT COUNT(*) FROM TGFITR ITR, TGFRAT RT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND RT.ORIGEM = 'E'  AND RT.NUFIN = %s  AND (RT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)) ELSE (SELECT COUNT(*) FROM TGFITR ITR WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND (%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))END";
        String cRateioFin = "EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR, VGFFINRAT VRT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND VRT.NUFIN = %s  AND ((VRT.%s IS NULL) OR (VRT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)))";
        String cRateioFinProib = "NOT EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR, VGFFINRAT VRT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND VRT.NUFIN = %s  AND (VRT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))";
        // The null test on the full aliased column, e.g. "(CAB.CODEMP IS NULL)".
        String strChaveNula = "(" + chave + " IS NULL)";

        String sql = antSQL.getSqlBuf().toString();
        // The rewrite needs both the start and end markers; if either is missing the query is left
        // unchanged.
        if (sql.indexOf("/* INICIO CERTIFICACAO") < 0 || sql.indexOf("/* FIM CERTIFICACAO */") < 0)
            return;
        if (booRemove)
            removerCertificacao(antSQL);

        String strProibido = "";
        String strPermitido = "";

        NativeSql queRegras = null;
        ResultSet rsQueRegras = null;

        try {
            // instrucao turns the table name into the INSTPRINC label that queRegras filters on,
            // together with the user code.
            queRegras = queRegras(codUsu, instrucao(tabela));
            rsQueRegras = queRegras.executeQuery();

            while (rsQueRegras.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // TIPO "R" rows build the restricted list and "P" rows the permitted list; other
                // types are ignored. Each code gets a trailing comma, e.g. rules 3 and 7 give
                // "3,7,".
                if ("R".equalsIgnoreCase(rsQueRegras.getString("TIPO"))) {
                    strProibido = String.valueOf(strProibido) + rsQueRegras.getString("CODREGRA") + ',';
                    continue;
                }
                if ("P".equalsIgnoreCase(rsQueRegras.getString("TIPO")))
                    strPermitido = String.valueOf(strPermitido) + rsQueRegras.getString("CODREGRA") + ',';
            }
        } finally {
            PersistenceHelper.closeResultSet(rsQueRegras);
        }

        String strChaveSemApelido = "";

        // The trailing comma becomes ")", closing the "IN (" that every template leaves open, e.g.
        // "3,7," becomes "3,7)".
        if (!"".equals(strProibido))
            strProibido = String.valueOf(strProibido.substring(0, strProibido.length() - 1)) + ')';
        if (!"".equals(strPermitido))
            strPermitido = String.valueOf(strPermitido.substring(0, strPermitido.length() - 1)) + ')';
        // The alias is dropped for the RT./VRT. column names, e.g. "CAB.CODCENCUS" becomes
        // "CODCENCUS". A key without a dot is used as is.
        if (chave.contains(".")) {
            strChaveSemApelido = chave.substring(chave.indexOf(".") + 1);
        } else {
            strChaveSemApelido = chave;
        }
        String strRegex = "(/\\* INICIO CERTIFICACAO.+?\\*/)";

        // Header apportionment form: when the note has TGFRAT rows, the rule range is tested on
        // the RT column; otherwise it is tested on the aliased key. A count of 0 is required for
        // restricted rules and a count other than 0 for permitted ones.
        if (booRatCab) {
            if (!"".equals(strProibido)) {
                // Six %s slots and six arguments, in this order: apportionment key, restricted
                // list, apportionment key, bare column, restricted list, aliased key.
                String userQuery = String.format("AND CASE WHEN EXISTS (SELECT 1 FROM TGFRAT RT WHERE RT.ORIGEM = 'E' AND RT.NUFIN = %s) THEN (SELECT COUNT(*) FROM TGFITR ITR, TGFRAT RT" + " WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND RT.ORIGEM = 'E'  AND RT.NUFIN = %s  AND (RT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)) " + "ELSE (SELECT COUNT(*) FROM TGFITR ITR WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND (%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))END", new Object[] {chaveRateio, strProibido, chaveRateio, strChaveSemApelido, strProibido, chave });
                userQuery = String.valueOf(userQuery) + " = 0";
                PersistenceHelper.insertAfter("(/\\* INICIO CERTIFICACAO.+?\\*/)", userQuery, antSQL);
            }
            if (!"".equals(strPermitido)) {
                // Eight slots. The permitted form also lets NULL apportionment or key values count
                // as matches.
                String userQuery = String.format("AND CASE WHEN EXISTS (SELECT 1 FROM TGFRAT RT WHERE RT.ORIGEM = 'E' AND RT.NUFIN = %s) THEN (SELECT COUNT(*) FROM TGFITR ITR, TGFRAT RT" + " WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND RT.ORIGEM = 'E'  AND RT.NUFIN = %s  AND ((RT.%s IS NULL) OR (RT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))) " + "ELSE (SELECT COUNT(*) FROM TGFITR ITR WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND ((%s IS NULL) OR (%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)))END", new Object[] {chaveRateio, strPermitido, chaveRateio, strChaveSemApelido, strChaveSemApelido, strPermitido, chave, chave });

                userQuery = String.valueOf(userQuery) + " <> 0";
                PersistenceHelper.insertAfter("(/\\* INICIO CERTIFICACAO.+?\\*/)", userQuery, antSQL);
            }
        } else if (booRatFin) {
            // Financial apportionment form: the rules are checked against VGFFINRAT rows of the
            // title given by chaveRateio.
            if (!"".equals(strProibido)) {
                String userQuery = "AND " + String.format("NOT EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR, VGFFINRAT VRT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND VRT.NUFIN = %s  AND (VRT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))", new Object[] {strProibido, chaveRateio, strChaveSemApelido });
                userQuery = String.valueOf(userQuery) + " <> 0";
                PersistenceHelper.insertAfter("(/\\* INICIO CERTIFICACAO.+?\\*/)", userQuery, antSQL);
            }
            if (!"".equals(strPermitido)) {
                String userQuery = "AND " + String.format("EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR, VGFFINRAT VRT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND VRT.NUFIN = %s  AND ((VRT.%s IS NULL) OR (VRT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)))", new Object[] {strPermitido, chaveRateio, strChaveSemApelido, strChaveSemApelido });

                userQuery = String.valueOf(userQuery) + " <> 0";
                PersistenceHelper.insertAfter("(/\\* INICIO CERTIFICACAO.+?\\*/)", userQuery, antSQL);
            }
        } else {
            if (!"".equals(strProibido)) {
                // Simple form: a null key is accepted; otherwise no restricted rule range may
                // contain the key. The template has two %s slots and three arguments, and
                // String.format ignores the extra one.
                String userQuery = "AND (" + chaveSintetico + strChaveNula + " OR (NOT " + String.format("EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s AND (%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN))", new Object[] {strProibido, chave, chave });

                userQuery = String.valueOf(userQuery) + " <> 0";
                PersistenceHelper.insertAfter("(/\\* INICIO CERTIFICACAO.+?\\*/)", userQuery, antSQL);
            }
            if (!"".equals(strPermitido)) {
                // The permitted clause is inserted after the start marker without a comparison
                // suffix.
                String userQuery = "AND (" + chaveSintetico + strChaveNula + " OR (" + String.format("EXISTS (SELECT ITR.CODREGRA FROM TGFITR ITR, VGFFINRAT VRT WHERE ITR.ATIVO = 'S' AND ITR.CODREGRA IN (%s  AND VRT.NUFIN = %s  AND ((VRT.%s IS NULL) OR (VRT.%s BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN)))", new Object[] {strPermitido, chaveRateio, strChaveSemApelido, strChaveSemApelido });

                PersistenceHelper.insertAfter("(/\\* INICIO CERTIFICACAO.+?\\*/)", userQuery, antSQL);
            }
        }
    }

    /**
     * The comparison ignores case. Any table not listed returns "", which queRegras then sends as
     * the INSTPRINC value.
     */
    private String instrucao(String tabela) {
        String result;
        if ("TSICUS".equalsIgnoreCase(tabela)) {
            result = "Centro de Resultado";
        } else if ("TGFNAT".equalsIgnoreCase(tabela)) {
            result = "Natureza";
        } else if ("TCSPRJ".equalsIgnoreCase(tabela)) {
            result = "Projeto";
        } else if ("TSICTA".equalsIgnoreCase(tabela)) {
            result = "Conta Bancária";
        } else if ("TGFPAR".equalsIgnoreCase(tabela)) {
            result = "Parceiro";
        } else if ("TGFTOP".equalsIgnoreCase(tabela)) {
            result = "TOP";
        } else if ("TGFEMP".equalsIgnoreCase(tabela)) {
            result = "Empresa";
        } else if ("TGFGRU".equalsIgnoreCase(tabela)) {
            result = "Grupo de Produto";
        } else if ("TGFPRO".equalsIgnoreCase(tabela)) {
            result = "Produto";
        } else if ("TGFLOC".equalsIgnoreCase(tabela)) {
            result = "Local";
        } else if ("TFPDEP".equalsIgnoreCase(tabela)) {
            result = "Departamento";
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Builds a new query from the queRegras.sql resource on each call. codUsu may be null and is
     * bound as given.
     */
    private NativeSql queRegras(Integer codUsu, String instPrinc) throws Exception {
        NativeSql query = PersistenceHelper.createNativeSQL(this.jdbc, LoaderBasDTSI.class, "queRegras.sql");
        query.setNamedParameter("CODUSU", codUsu);
        query.setNamedParameter("INSTPRINC", instPrinc);
        return query;
    }

    /**
     * Public entry point to the server date-time lookup.
     */
    public Timestamp stpData() throws Exception {
        return sptDataHora();
    }

    /**
     * Starts from XBase.defaultStartDateTimeDelphi, which is returned unchanged when the database
     * is neither Oracle nor SQL Server or when no row comes back. Oracle reads DATAHORA from the
     * queDataAtual.sql resource; SQL Server calls STP_DATAHORA and reads column 1 of the first
     * row.
     */
    private Timestamp sptDataHora() throws Exception {
        Timestamp resultDt = null;
        ResultSet resultSet = null;
        NativeSql serverDataHora = null;
        try {
            resultDt = XBase.defaultStartDateTimeDelphi();
            if (PersistenceHelper.isDatabaseOracle()) {
                serverDataHora = PersistenceHelper.createNativeSQL(this.jdbc, LoaderBasDTSI.class, "queDataAtual.sql");
                resultSet = serverDataHora.executeQuery();
                if (resultSet.next())
                    resultDt = resultSet.getTimestamp("DATAHORA");
            } else if (PersistenceHelper.isDatabaseSqlServer()) {
                CallableStatement cstm = this.jdbc.getConnection().prepareCall("{ call STP_DATAHORA}");
                cstm.execute();
                resultSet = cstm.getResultSet();
                if (resultSet.next())
                    resultDt = resultSet.getTimestamp(1);
            }
        } finally {
            PersistenceHelper.closeResultSet(resultSet);
            NativeSql.releaseResources(serverDataHora);
        }

        return resultDt;
    }

    /**
     * Accepts null and swallows SQLException from close, so a failing close never hides the
     * exception thrown in the caller's try block.
     */
    private void releaseResources(CallableStatement cs) {
        try {
            if (cs != null)
                cs.close();
        } catch (SQLException sQLException) {}
    }

    /**
     * True for an empty code or "P" in any case. A null argument throws NullPointerException from
     * isEmpty.
     */
    public boolean TipoImpKitPersonalizado(String TipoImpKit) {
        return (TipoImpKit.isEmpty() || "P".equalsIgnoreCase(TipoImpKit));
    }

    /**
     * Delegates with CLASSUBTRIB zero and TemISS "N", so the CLASSUBTRIB 6 rule and the
     * service-code override never apply through this overload.
     */
    public int CFO(String TIPSUBST, String CLASSIFICMS, String USO, String IPMOV, BigDecimal BaseSubst, BigDecimal BaseICMS, BigDecimal CodTrib, BigDecimal CodCFO, BigDecimal CodGrupoICMS) throws Exception {
        return CFO(TIPSUBST, CLASSIFICMS, USO, IPMOV, BaseSubst, BaseICMS, CodTrib, CodCFO, CodGrupoICMS, BigDecimal.ZERO, "N");
    }

    /**
     * Returns a possibly remapped CFO as an int. A null CodCFO is treated as 0. BaseSubst,
     * BaseICMS and CodTrib must be non-null whenever the Tip test reaches them, and CLASSUBTRIB
     * must be non-null whenever USO is "C".
     */
    public int CFO(String TIPSUBST, String CLASSIFICMS, String USO, String TIPMOV, BigDecimal BaseSubst, BigDecimal BaseICMS, BigDecimal CodTrib, BigDecimal CodCFO, BigDecimal CodGrupoICMS, BigDecimal CLASSUBTRIB, String TemISS) throws Exception {
        if (CodCFO == null)
            CodCFO = BigDecimal.ZERO;
        int result = CodCFO.intValue();

        boolean booConsumidor = "C".equalsIgnoreCase(CLASSIFICMS);
        boolean booPF = "P".equalsIgnoreCase(CLASSIFICMS);
        boolean booFabricacaoPropria = ("V".equalsIgnoreCase(USO) || "P".equalsIgnoreCase(USO) || "2".equalsIgnoreCase(USO) || "1".equalsIgnoreCase(USO));
        boolean booMateriaPrima = ("M".equalsIgnoreCase(USO) || "E".equalsIgnoreCase(USO) || "O".equalsIgnoreCase(USO));
        boolean booImobilizado = "I".equalsIgnoreCase(USO);
        boolean booConsumo = "C".equalsIgnoreCase(USO);
        String Tip;
        // Tip becomes "N" in three cases: the decree group matches; a code below 5000 has TIPSUBST
        // "P" and TIPMOV is not "D"; or TIPSUBST is "P" or "A" with zero BaseSubst, non-zero
        // BaseICMS, a non-consumer and CodTrib not 60. Because && binds tighter than ||, the last
        // case needs all five of its tests.
        if ((this.grupoICMSDecreto5510 > 0 && CodGrupoICMS.intValue() == this.grupoICMSDecreto5510) || (CodCFO
                .intValue() < 5000 && "P".equalsIgnoreCase(TIPSUBST) && !"D".equalsIgnoreCase(TIPMOV)) || ("P"
                .equalsIgnoreCase(TIPSUBST) || "A".equalsIgnoreCase(TIPSUBST)) && BaseSubst.doubleValue() == 0.0D && BaseICMS
                .doubleValue() != 0.0D && !booConsumidor && CodTrib.intValue() != 60) {
            Tip = "N";
        } else {
            Tip = TIPSUBST;
        }
        // Splits the code into thousands and remainder, e.g. 5102 gives intInteiro 5000 and
        // intResto 102, while 512 gives intInteiro 0 and intResto 512.
        int intResto = CodCFO.intValue() % 1000;
        int intInteiro = CodCFO.intValue() - intResto;
        // intInteiro is always a multiple of 1000, so "> 4" means CodCFO is at least 1000. USO "B"
        // or "F" then gives, e.g., 5102 → 5910. The early return skips every later rule, including
        // the service override.
        if (("B".equalsIgnoreCase(USO) || "F".equalsIgnoreCase(USO)) && intInteiro > 4) {
            result = intInteiro + 910;
            return result;
        }
        // Three-digit codes are handled entirely by CFOAnt and then only pass through the service
        // override.
        if (CodCFO.intValue() < 1000) {
            result = CFOAnt(Tip, USO, CodCFO, booConsumidor);
        } else if (CodCFO.intValue() == 1904 && !"N".equalsIgnoreCase(Tip)) {
            result = 1415;
        } else if (CodCFO.intValue() == 5904 && !"N".equalsIgnoreCase(Tip)) {
            result = 5415;
        } else if (intResto < 900) {
            // A fixed-asset use moves any remainder outside 550..557 to 551, e.g. 5102 → 5551;
            // 1553 is left alone.
            if (booImobilizado && (550 > intResto || intResto > 557)) {
                result = intInteiro + 551;
            } else if (intInteiro < 5000) {
                switch (intResto) {
                    case 101:
                        if (!booMateriaPrima)
                            result = intInteiro + 102;
                        break;
                    case 102:
                        if (booMateriaPrima)
                            result = intInteiro + 101;
                        break;
                    case 116:
                        if (!booMateriaPrima)
                            result = intInteiro + 117;
                        break;
                    case 117:
                        if (booMateriaPrima)
                            result = intInteiro + 116;
                        break;
                    case 151:
                        if (!booMateriaPrima)
                            result = intInteiro + 152;
                        break;
                    case 152:
                        if (booMateriaPrima)
                            result = intInteiro + 151;
                        break;
                    case 201:
                        if (!booFabricacaoPropria)
                            result = intInteiro + 202;
                        break;
                    case 202:
                        if (booFabricacaoPropria)
                            result = intInteiro + 201;
                        break;
                }
            } else {
                // From 5000 up the roles are swapped: the first three pairs follow own production
                // and 201/202 follows raw material. For example, 5101 with USO "R" becomes 5102.
                switch (intResto) {
                    case 101:
                        if (!booFabricacaoPropria)
                            result = intInteiro + 102;
                        break;
                    case 102:
                        if (booFabricacaoPropria)
                            result = intInteiro + 101;
                        break;
                    case 116:
                        if (!booFabricacaoPropria)
                            result = intInteiro + 117;
                        break;
                    case 117:
                        if (booFabricacaoPropria)
                            result = intInteiro + 116;
                        break;
                    case 151:
                        if (!booFabricacaoPropria)
                            result = intInteiro + 152;
                        break;
                    case 152:
                        if (booFabricacaoPropria)
                            result = intInteiro + 151;
                        break;
                    case 201:
                        if (!booMateriaPrima)
                            result = intInteiro + 202;
                        break;
                    case 202:
                        if (booMateriaPrima)
                            result = intInteiro + 201;
                        break;
                }
            }
            // These two tests read the original CodCFO, so they override whatever the switch
            // produced for 6109 and 6110.
            if (CodCFO.intValue() == 6109 && !booFabricacaoPropria)
                result = 6110;
            if (CodCFO.intValue() == 6110 && booFabricacaoPropria)
                result = 6109;
            // Consumption with CLASSUBTRIB 6 on a result below 3000 becomes x653, e.g. 1102 →
            // 1653. The two rules that follow then find no listed value.
            if (booConsumo && CLASSUBTRIB.intValue() == 6 && intResto != 653 && result < 3000)
                result = intInteiro + 653;
            // Consumption remaps by the current result but adds to the original thousands, e.g.
            // 2102 → 2556 and 5202 → 5556.
            if (booConsumo && (result == 1102 || result == 2102 || result == 5202 || result == 6202))
                result = intInteiro + 556;
            if (booConsumo && (result == 1152 || result == 2152 || result == 5252 || result == 6252))
                result = intInteiro + 557;
            // Consumer class C moves 6101 to 6107 and 6102 to 6108; other results pass through.
            if (booConsumidor)
                switch (result) {
                    case 6101:
                        result = 6107;
                        break;
                    case 6102:
                        result = 6108;
                        break;
                }
            // The substitution remapping is skipped only for Tip "P" with zero BaseSubst, a
            // consumer and intInteiro 5000. Otherwise, e.g., 5102 with Tip "P", zero BaseSubst and
            // zero BaseICMS for a non-consumer keeps Tip "P" and becomes 5405.
            if (!"P".equalsIgnoreCase(Tip) || BaseSubst.doubleValue() != 0.0D || !booConsumidor || intInteiro != 5000) {
                if (!"N".equalsIgnoreCase(Tip) && BaseSubst.doubleValue() == 0.0D)
                    switch (result) {
                        case 5102:
                            result = 5405;
                            break;
                        case 6102:
                            result = 6404;
                            break;
                    }
                // This switch reads the result the previous step may already have changed, so 5405
                // and 6404 are not touched again. With a non-zero BaseSubst, 5102 becomes 5403
                // instead.
                if (!"N".equalsIgnoreCase(Tip))
                    switch (result) {
                        case 1101:
                        case 2101:
                            result = intInteiro + 401;
                            break;
                        case 1102:
                        case 2102:
                        case 5102:
                        case 6102:
                            result = intInteiro + 403;
                            break;
                        case 1151:
                        case 2151:
                        case 5151:
                        case 6151:
                            result = intInteiro + 408;
                            break;
                        case 1152:
                        case 2152:
                        case 5152:
                        case 6152:
                            result = intInteiro + 409;
                            break;
                        // For 1201/2201 and 5101/6101 the move happens only when BaseSubst is
                        // non-zero.
                        case 1201:
                        case 2201:
                            if (BaseSubst.doubleValue() != 0.0D)
                                result = intInteiro + 410;
                            break;
                        case 1202:
                        case 2202:
                        case 5202:
                        case 6202:
                            result = intInteiro + 411;
                            break;
                        case 1551:
                        case 2551:
                            result = intInteiro + 406;
                            break;
                        case 1556:
                        case 2556:
                            result = intInteiro + 407;
                            break;
                        case 5101:
                        case 6101:
                            if (BaseSubst.doubleValue() != 0.0D)
                                result = intInteiro + 401;
                            break;
                        case 5104:
                            result = intInteiro + 405;
                            break;
                        case 5201:
                        case 6201:
                            result = intInteiro + 410;
                            break;
                        case 5553:
                        case 6553:
                            result = intInteiro + 412;
                            break;
                        case 5556:
                        case 6556:
                            result = intInteiro + 413;
                            break;
                    }
            }
        }
        // Service use with ISS applies when TIPMOV is not "T" or "Q". The result is replaced by a
        // configured code chosen by its thousand range (1xxx, 2xxx, 5xxx, 6xxx); a configured 0
        // means no replacement. The first call may create EstBibService.
        if ("S".equalsIgnoreCase(USO) && "S".equalsIgnoreCase(TemISS) && result != 0 && !"T".equalsIgnoreCase(TIPMOV) && !"Q".equalsIgnoreCase(TIPMOV))
            if (getEstBibService().getFCfopAquServDen() != 0 && result >= 1000 && result <= 1999) {
                result = getEstBibService().getFCfopAquServDen();
            } else if (getEstBibService().getFCfopAquServFor() != 0 && result >= 2000 && result <= 2999) {
                result = getEstBibService().getFCfopAquServFor();
            } else if (getEstBibService().getFCfopPreServDen() != 0 && result >= 5000 && result <= 5999) {
                result = getEstBibService().getFCfopPreServDen();
            } else if (getEstBibService().getFCfopPreServFor() != 0 && result >= 6000 && result <= 6999) {
                result = getEstBibService().getFCfopPreServFor();
            }
        return result;
    }

    /**
     * Handles three-digit codes. With Tip other than "N" most codes move to a x7x form, and the
     * 511/512/611/612 choices depend on the consumer flag and USO. With Tip "N" only consumer
     * 611/612 change. For example, 512 with Tip "P", a consumer and USO "C" gives 574. Unlisted
     * codes come back unchanged.
     */
    private int CFOAnt(String TIP, String USO, BigDecimal CodCFO, boolean booCOnsumidor) {
        int result = CodCFO.intValue();

        if (!"N".equalsIgnoreCase(TIP)) {
            switch (CodCFO.intValue()) {
                case 111:
                    result = 171;
                    break;
                case 112:
                    result = 172;
                    break;
                case 122:
                    result = 176;
                    break;
                case 131:
                case 132:
                    if ("V".equalsIgnoreCase(USO)) {
                        result = 177;
                        break;
                    }
                    result = 178;
                    break;
                case 211:
                    result = 271;
                    break;
                case 212:
                    result = 272;
                    break;
                case 222:
                    result = 276;
                    break;
                case 231:
                case 232:
                    if ("V".equalsIgnoreCase(USO)) {
                        result = 277;
                        break;
                    }
                    result = 278;
                    break;
                case 511:
                    if (booCOnsumidor) {
                        if ("R".equalsIgnoreCase(USO)) {
                            result = 574;
                            break;
                        }
                        result = 572;
                        break;
                    }
                    result = 571;
                    break;
                case 512:
                    if (booCOnsumidor) {
                        if ("V".equalsIgnoreCase(USO)) {
                            result = 572;
                            break;
                        }
                        result = 574;
                        break;
                    }
                    result = 573;
                    break;
                case 522:
                    result = 576;
                    break;
                case 531:
                case 532:
                    if ("V".equalsIgnoreCase(USO)) {
                        result = 577;
                        break;
                    }
                    result = 578;
                    break;
                case 611:
                    if (booCOnsumidor) {
                        if ("R".equalsIgnoreCase(USO)) {
                            result = 674;
                            break;
                        }
                        result = 672;
                        break;
                    }
                    result = 671;
                    break;
                case 612:
                    if (booCOnsumidor) {
                        if ("V".equalsIgnoreCase(USO)) {
                            result = 672;
                            break;
                        }
                        result = 674;
                        break;
                    }
                    result = 673;
                    break;
                case 622:
                    result = 676;
                    break;
                case 631:
                case 632:
                    if ("V".equalsIgnoreCase(USO)) {
                        result = 677;
                        break;
                    }
                    result = 678;
                    break;
            }
        } else if (booCOnsumidor) {
            switch (CodCFO.intValue()) {
                case 611:
                    result = 618;
                    break;
                case 612:
                    result = 619;
                    break;
            }
        }
        return result;
    }

    /**
     * Reloads the three parameter-based fields and rebuilds the model map from scratch, so it can
     * be called again to refresh them. The only return is true; any failure comes as an exception
     * from the parameter reads.
     */
    public boolean Abre() throws Exception {
        this.grupoICMSDecreto5510 = GetTSIParInteiro("GRUPODECR5510");

        this.temBeneficiamento = (GetTSIParInteiro("TOPPEDBENEF") != 0);
        this.booUSAPARREMDESCPA = "S".equalsIgnoreCase(GetTSIParLogico("USAPARREMDESCPA"));
        this.map_mod_doc.clear();

        // Key 0 maps to an empty government code, which differs from the two spaces
        // getCodModDocGov returns for an unknown key.
        InserirModeloDocumento(0, "", "Sem Modelo");
        InserirModeloDocumento(1, "01", "Nota Fiscal");
        InserirModeloDocumento(2, "02", "Nota Fiscal de Venda a Consumidor");
        InserirModeloDocumento(3, "03", "Nota Fiscal de Entrada");
        InserirModeloDocumento(4, "04", "Nota Fiscal de Produtor");
        InserirModeloDocumento(6, "06", "Nota Fiscal Conta de Energia Elétrica");
        InserirModeloDocumento(7, "07", "Nota Fiscal de Serviço de Transporte");
        InserirModeloDocumento(8, "08", "Conhecimento de Transporte Rodoviário de Cargas");
        InserirModeloDocumento(9, "09", "Conhecimento de Transporte Aquaviário de Cargas");
        InserirModeloDocumento(10, "10", "Conhecimento Aéreo");
        InserirModeloDocumento(11, "11", "Conhecimento de Transporte Ferroviário de Cargas");
        InserirModeloDocumento(13, "13", "Bilhete de Passagem Rodoviário");
        InserirModeloDocumento(14, "14", "Bilhete e Passagem Aquaviário");
        InserirModeloDocumento(15, "15", "Bilhete de Passagem e Nota de Bagagem");
        InserirModeloDocumento(16, "16", "Bilhete de Passagem Ferroviário");
        InserirModeloDocumento(17, "17", "Despacho de Transporte");
        InserirModeloDocumento(18, "18", "Resumo Movimento Diário");
        InserirModeloDocumento(20, "20", "Ordem de Coleta de Carga");
        InserirModeloDocumento(21, "21", "Nota Fiscal de Serviço de Comunicação");
        InserirModeloDocumento(22, "22", "Nota Fiscal de Serviço de Telecomunicações");
        InserirModeloDocumento(23, "23", "GNRE");
        InserirModeloDocumento(24, "24", "Autorização de Carregamento de Transporte");
        InserirModeloDocumento(25, "25", "Manifesto de Carga");
        InserirModeloDocumento(26, "26", "Conhecimento de Transporte Multimodal de Cargas");
        InserirModeloDocumento(27, "27", "Nota Fiscal De Transporte Ferroviário De Carga");
        InserirModeloDocumento(28, "28", "Nota Fiscal/Conta de Fornecimento de Gás Canalizado");
        InserirModeloDocumento(29, "29", "Nota Fiscal/Conta De Fornecimento D'água Canalizada");
        InserirModeloDocumento(55, "55", "Nota Fiscal Eletrônica");
        InserirModeloDocumento(57, "57", "Conhecimento Transporte Rodoviário Eletrônico");
        InserirModeloDocumento(59, "59", "Cupom Fiscal Eletrônico");
        InserirModeloDocumento(65, "65", "Nota Fiscal Eletrônica para Consumidor Final");
        InserirModeloDocumento(67, "67", "Conhecimento de Transporte Eletrônico para Outros Serviços");

        // Keys above 900 carry alphanumeric government codes, so the map key is not always the
        // numeric value of the code.
        InserirModeloDocumento(901, "1B", "Nota Fiscal Avulsa");
        InserirModeloDocumento(902, "8B", "Conhecimento de Transporte de Cargas Avulso");

        return true;
    }

    /**
     * Returns the CFO for note NUNOTA. The first row only decides the column name: ATUALLIVFIS "E"
     * selects CODCFO_ENTRADA and anything else CODCFO_SAIDA, with "_FORA" added when the states
     * differ. For example, "E" across states reads CODCFO_ENTRADA_FORA. No row gives ZERO, and a
     * null column gives null.
     */
    public BigDecimal CFONota(BigDecimal NUNOTA) throws Exception {
        BigDecimal CODPARCREMETENTE;
        BigDecimal CODPARCCONSIGNATARIO;
        BigDecimal CODEMP;
        BigDecimal CODEMPNEGOC;
        BigDecimal CODPARC;
        BigDecimal CODPARCDEST;
        String ATUALLIVFIS;
        String strFora;
        String TIPMOV;
        BigDecimal result = BigDecimal.ZERO;

        // The parameter is set on the cached query, so this replaces any NUNOTA left from an
        // earlier call.
        queParamCFO().setNamedParameter("NUNOTA", NUNOTA);
        ResultSet rs_queParamCFO = queParamCFO().executeQuery();
        try {
            boolean booCFOFora = false;
            if (rs_queParamCFO.next()) {
                CODEMP = rs_queParamCFO.getBigDecimal("CODEMP");
                CODEMPNEGOC = rs_queParamCFO.getBigDecimal("CODEMPNEGOC");
                CODPARC = rs_queParamCFO.getBigDecimal("CODPARC");
                CODPARCREMETENTE = rs_queParamCFO.getBigDecimal("CODPARCREMETENTE");
                CODPARCCONSIGNATARIO = rs_queParamCFO.getBigDecimal("CODPARCCONSIGNATARIO");
                CODPARCDEST = rs_queParamCFO.getBigDecimal("CODPARCDEST");
                TIPMOV = rs_queParamCFO.getString("TIPMOV");
                // CODPARCDEST must be non-null, because DentroForaEstadoCF calls intValue on it on
                // every path. CODEMP and CODEMPNEGOC must also be non-null whenever the
                // state-procedure path is taken.
                booCFOFora = DentroForaEstadoCF(CODEMP, CODEMPNEGOC, CODPARC, CODPARCREMETENTE, CODPARCCONSIGNATARIO, CODPARCDEST, TIPMOV);
                strFora = (booCFOFora ? "_FORA" : "");
                ATUALLIVFIS = rs_queParamCFO.getString("ATUALLIVFIS");
                if ("E".equalsIgnoreCase(ATUALLIVFIS)) {
                    result = rs_queParamCFO.getBigDecimal("CODCFO_ENTRADA" + strFora);
                } else {
                    result = rs_queParamCFO.getBigDecimal("CODCFO_SAIDA" + strFora);
                }
            }
        } finally {
            PersistenceHelper.closeReleaseResources(rs_queParamCFO, queParamCFO);
        }
        return result;
    }

    /**
     * The second out parameter is registered but not read. The first is
     * returned and used by the caller as a Cidade key.
     */
    private BigDecimal stpEndIcms(BigDecimal codParc, BigDecimal codEmp) throws Exception {
        // Declared without an initial value. It is assigned only after executeUpdate succeeds;
        // otherwise the exception leaves the method before the return.
        BigDecimal ret;
        NativeSql serverproc = PersistenceHelper.createNativeSQL(this.jdbc);
        CallableStatement cs = null;
        try {
            Connection connection = this.jdbc.getConnection();
            // DentroForaEstadoCF always passes ZERO as codEmp here.
            cs = connection.prepareCall("{call STP_END_ICMS(?,?,?,?)}");
            cs.setBigDecimal(1, codParc);
            cs.setBigDecimal(2, codEmp);
            cs.registerOutParameter(3, Types.BIGINT);
            cs.registerOutParameter(4, Types.BIGINT);
            cs.executeUpdate();
            ret = cs.getBigDecimal(3);
        } finally {
            releaseResources(cs);
            PersistenceHelper.closeReleaseResources(serverproc);
        }
        return ret;
    }

    /**
     * Results are appended, so callers must pass empty buffers. A null out
     * value is appended as the text "null".
     */
    private void stpUF(String TipMov, BigDecimal codEmp, BigDecimal codEmpNeg, BigDecimal codParc, StringBuffer UFOrig, StringBuffer UFDest) throws Exception {
        NativeSql serverproc = PersistenceHelper.createNativeSQL(this.jdbc);
        CallableStatement cs = null;
        try {
            Connection connection = this.jdbc.getConnection();
            // Parameter order: movement type, company, negotiating company, partner, then origin
            // and destination state as out values.
            cs = connection.prepareCall("{call STP_UF_ORIG_DEST(?,?,?,?,?,?)}");
            cs.setString(1, TipMov);
            cs.setBigDecimal(2, codEmp);
            cs.setBigDecimal(3, codEmpNeg);
            cs.setBigDecimal(4, codParc);
            cs.registerOutParameter(5, Types.VARCHAR);
            cs.registerOutParameter(6, Types.VARCHAR);
            cs.executeUpdate();
            UFOrig.append(cs.getString(5));
            UFDest.append(cs.getString(6));
        } finally {
            releaseResources(cs);
            PersistenceHelper.closeReleaseResources(serverproc);
        }
    }

    /**
     * Returns true when the operation crosses states. The city path is used when TipMov is "V" (or
     * "C" with booUSAPARREMDESCPA) and both sender and recipient partners are non-zero; every
     * other case goes through STP_UF_ORIG_DEST.
     */
    private boolean DentroForaEstadoCF(BigDecimal CodEmp, BigDecimal EmpNegoc, BigDecimal CodParc, BigDecimal CodParcRemetente, BigDecimal CodParcConsignatario, BigDecimal CodParcDest, String TipMov) throws Exception {
        boolean result = false;
        if (!("V".equalsIgnoreCase(TipMov) || (this.booUSAPARREMDESCPA && "C".equalsIgnoreCase(TipMov))) || CodParcDest
                .intValue() == 0 || CodParcRemetente.intValue() == 0) {
            BigDecimal intCodParc;
            String strTipMov;
            // A "T" movement with a recipient is evaluated as a "V" movement to that recipient.
            if (CodParcDest.intValue() != 0 && "T".equalsIgnoreCase(TipMov)) {
                intCodParc = CodParcDest;
                strTipMov = "V";
            } else {
                intCodParc = CodParc;
                strTipMov = TipMov;
            }
            BigDecimal EmpNeg;
            // A zero negotiating company falls back to the note's company.
            if (EmpNegoc.intValue() == 0) {
                EmpNeg = CodEmp;
            } else {
                EmpNeg = EmpNegoc;
            }
            // The procedure is called only when the company is non-zero. For "T", the negotiating
            // company must also be non-zero and differ from the company; for other types, the
            // partner must be non-zero. Otherwise the result is false. BigDecimal.equals compares
            // scale, so 1 and 1.0 count as different here.
            if (CodEmp.intValue() != 0 && (
                    !"T".equalsIgnoreCase(strTipMov) || !EmpNeg.equals(CodEmp)) && (
                    !"T".equalsIgnoreCase(strTipMov) || EmpNeg.intValue() != 0) && (
                    "T".equalsIgnoreCase(strTipMov) || intCodParc.intValue() != 0)) {
                StringBuffer UFOrigem = new StringBuffer();
                StringBuffer UFDestino = new StringBuffer();
                stpUF(strTipMov, CodEmp, EmpNeg, intCodParc, UFOrigem, UFDestino);
                // States are compared as text, e.g. origin "AA" and destination "BB" give true,
                // while equal strings give false.
                result = !UFOrigem.toString().equals(UFDestino.toString());
            } else {
                result = false;
            }
        } else {
            // Both partners are resolved to city keys with company ZERO. Equal keys end the check
            // early, so Cidade is not looked up.
            BigDecimal CidParcOrigem = stpEndIcms(CodParcRemetente, BigDecimal.ZERO);
            BigDecimal CidParcDest = stpEndIcms(CodParcDest, BigDecimal.ZERO);
            if (CidParcOrigem.equals(CidParcDest)) {
                result = false;
            } else {
                BigDecimal CodUFOrig, CodUFDest;
                // The states of the two cities are then compared with equals; different states
                // give true.
                CidadeVO cidvo = (CidadeVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Cidade", CidParcOrigem, CidadeVO.class);
                CodUFOrig = cidvo.getUF();
                cidvo = (CidadeVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Cidade", CidParcDest, CidadeVO.class);
                CodUFDest = cidvo.getUF();
                result = !CodUFOrig.equals(CodUFDest);
            }
        }
        return result;
    }

    /**
     * On success the value comes from the group VO's CODGRUPOPROD field. Any exception, including
     * a missing row or a null argument, gives ZERO.
     */
    public BigDecimal getGrupoICMS(BigDecimal codGrupoProd) {
        try {
            GrupoProdutoVO vo = (GrupoProdutoVO)this.entityFacade.findEntityByPrimaryKeyAsVO("GrupoProduto", codGrupoProd, GrupoProdutoVO.class);
            return vo.getCODGRUPOPROD();
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The key is truncated with intValue, e.g. 55 gives "55" and 901 gives "1B". Unknown keys give
     * two spaces, and a null argument throws NullPointerException.
     */
    public String getCodModDocGov(BigDecimal CodModDoc) {
        if (this.map_mod_doc.containsKey(Integer.valueOf(CodModDoc.intValue())))
            return ((InternalModDoc)this.map_mod_doc.get(Integer.valueOf(CodModDoc.intValue()))).CODMODDOCGOV;
        return "  ";
    }

    /**
     * Uses put, so a repeated code replaces the earlier entry.
     */
    private void InserirModeloDocumento(int codModDoc, String codModDocGov, String descrModDoc) {
        InternalModDoc temp = new InternalModDoc();
        temp.CODMODDOC = new BigDecimal(codModDoc);
        temp.CODMODDOCGOV = codModDocGov;
        temp.DESCRMODDOC = descrModDoc;
        this.map_mod_doc.put(Integer.valueOf(codModDoc), temp);
    }

    /**
     * Created once per service and then reused. CFO's service override and getTOPIMPFISCAL both
     * depend on it.
     */
    EstBibService getEstBibService() throws Exception {
        if (this.estBibService == null)
            this.estBibService = new EstBibService(this.jdbc, this.entityFacade);
        return this.estBibService;
    }

    /**
     * Clearing first drops every named parameter from earlier runs before the one given is bound.
     * The caller owns the returned ResultSet and must close it.
     */
    public ResultSet abreQueryInt(NativeSql query, BigDecimal codigo, String param) throws Exception {
        query.cleanParameters();
        query.setNamedParameter(param, codigo);
        return query.executeQuery();
    }

    public boolean getBooUSAPARREMDESCPA() {
        return this.booUSAPARREMDESCPA;
    }

    /**
     * True only for model 55 when either the company flag or the header flag is "S"; case is
     * ignored.
     */
    public boolean temValorLiquidoItemNfe(int codModDoc, String vlrLiqItemNfeEmp, String vlrLiqItemNfeCab) {
        return (codModDoc == 55 && ("S".equalsIgnoreCase(vlrLiqItemNfeCab) || "S".equalsIgnoreCase(vlrLiqItemNfeEmp)));
    }

    /**
     * The company's CODTIPOPERACOMP wins when it is present and not zero. Otherwise the integer
     * fiscal-printer operation type from EstBibService is used.
     */
    public BigDecimal getTOPIMPFISCAL(BigDecimal CodEmp) throws Exception {
        DynamicVO queTGFEMP = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", CodEmp);
        if (queTGFEMP.asBigDecimal("CODTIPOPERACOMP") != null && queTGFEMP.asBigDecimal("CODTIPOPERACOMP").compareTo(BigDecimal.ZERO) != 0)
            return queTGFEMP.asBigDecimal("CODTIPOPERACOMP");
        return new BigDecimal(getEstBibService().getIntTOPImpressoraFiscal());
    }

    public boolean isTemREAICMS() {
        return this.TemREAICMS;
    }

    /**
     * Only the exact strings "1" and "2" count; null gives false.
     */
    public boolean ehNFE_NaEmpresa(String EmpNFE) {
        return ("1".equals(EmpNFE) || "2".equals(EmpNFE));
    }

    /**
     * The code is trimmed and left-padded to width 1 with '0'. When compareOnlyDates returns -1
     * for dtNeg against dat01012013, codes 3, 4 and 5 fold to "0", 6 to "1" and 7 to "2". A null
     * origProd throws on trim.
     */
    public String getOrigemProduto(String origProd, String dtNeg) throws Exception {
        String result = StringUtils.padl(origProd.trim(), 1, '0');
        if (TimeUtils.compareOnlyDates(TimeUtils.toTimestamp(dtNeg, "ddMMyyyy"), this.dat01012013) == -1) {
            if (Arrays.asList(new String[] {"3", "4", "5" }).contains(result)) {
                result = "0";
            } else if ("6".equals(result)) {
                result = "1";
            } else if ("7".equals(result)) {
                result = "2";
            }
        }
        return result;
    }

    /**
     * Any exception, such as a missing product or a null REFERENCIA, gives "".
     */
    public String getReferenciaProduto(BigDecimal codProd) {
        try {
            ProdutoVO vo = (ProdutoVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd, ProdutoVO.class);
            return vo.getREFERENCIA().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Checks run in order: status "D" → "04"; origin "C" → "03"/"02"; complement "A", or model
     * "1B" → "08". Then, for non-reversal notes outside model 55 series 890..899: origin "A" →
     * "07"/"06", CFO 5929/6929 → "08", else "01"/"00". All other cases give "08".
     */
    public String getCodSit(String codModDoc, String serie, String origem, String statusNFE, String complemento, BigDecimal codCFO, boolean extemporaneo, boolean nfeEstorno) {
        String result;
        if ("D".equals(statusNFE)) {
            result = "04";
        } else if ("C".equals(origem)) {
            if (extemporaneo) {
                result = "03";
            } else {
                result = "02";
            }
        } else if ("A".equals(complemento)) {
            result = "08";
        } else if ("1B".equals(codModDoc)) {
            result = "08";
        } else if (!nfeEstorno && (
                !"55".equals(codModDoc) || NumberUtils.toInt(serie) < 890 || NumberUtils.toInt(serie) > 899)) {
            if ("A".equals(origem)) {
                if (extemporaneo) {
                    result = "07";
                } else {
                    result = "06";
                }
            } else if (Arrays.<Integer>asList(new Integer[] {Integer.valueOf(5929), Integer.valueOf(6929)
                    }).contains(
                    Integer.valueOf(BigDecimalUtil.getValueOrZero(codCFO).intValue()))) {
                result = "08";
            } else if (extemporaneo) {
                result = "01";
            } else {
                result = "00";
            }
        } else {
            result = "08";
        }
        return result;
    }

    /**
     * Companies with CT-e integration use a shorter mapping on STATUSCTE and ORIGEM. Other
     * companies delegate with STATUSCTE as the status, reversal false, and extemporaneous set when
     * DTENTSAIINFO is not empty.
     */
    public String getCodSit(String codModDoc, ResultSetDecorator rs_queRegD100) throws Exception {
        if (empresaTemCtrc(rs_queRegD100.getBigDecimal("CODEMP"))) {
            if ("D".equals(rs_queRegD100.getString("STATUSCTE"))) {
                return "04";
            }
            if ("C".equals(rs_queRegD100.getString("ORIGEM"))) {
                return "02";
            }
            if ("A".equals(rs_queRegD100.getString("ORIGEM"))) {
                return "06";
            }
            return "00";
        }
        return getCodSit(codModDoc, rs_queRegD100
                .getString("SERIENOTA"), rs_queRegD100
                .getString("ORIGEM"), rs_queRegD100
                .getString("STATUSCTE"), rs_queRegD100
                .getString("COMPLEMENTO"), rs_queRegD100
                .getBigDecimal("CODCFO"), (StringUtils
                .getEmptyAsNull(rs_queRegD100.getString("DTENTSAIINFO")) != null), false);
    }

    /**
     * Sets CODEMP on the cached query and reads only the first row. A null INTEGCTE in that row
     * throws NullPointerException; no row gives false.
     */
    public boolean empresaTemCtrc(BigDecimal codEmp) throws Exception {
        queEmpCtrc().setNamedParameter("CODEMP", codEmp);
        ResultSet rs_queEmpCtrc = queEmpCtrc().executeQuery();
        try {
            return (rs_queEmpCtrc.next() && rs_queEmpCtrc.getBigDecimal("INTEGCTE").compareTo(BigDecimal.ZERO) > 0);
        } finally {
            PersistenceHelper.closeReleaseResources(rs_queEmpCtrc, queEmpCtrc);
        }
    }

    /**
     * Returns "1" or "0". An entry whose tipMov is "T" and atualLivFis is "A", or a third-party
     * note, gives "1". Otherwise an entry gives "0" only for numbering base "V" or "D". An exit
     * gives "0" unless the note is third-party.
     */
    public String getIndEmit(String entSai, String baseNumeracao, String tipMov, String atualLivFis, boolean notaDeTerceiro) {
        String result;
        if ("E".equals(entSai)) {
            if ("T".equals(tipMov) && "A".equals(atualLivFis)) {
                result = "1";
            } else if (notaDeTerceiro) {
                result = "1";
            } else if ("V".equals(baseNumeracao) || "D".equals(baseNumeracao)) {
                result = "0";
            } else {
                result = "1";
            }
        } else if (notaDeTerceiro) {
            result = "1";
        } else {
            result = "0";
        }
        return result;
    }

    /**
     * Origin "C" gives "". For empParc "E", codParc is used as a company key and that company's
     * CODPARC is formatted. Indicator "0" formats codParc, model "65" gives "", and everything
     * else formats codParc.
     */
    public String getCodPart(String origem, String empParc, String indOper, String modeloDoc, BigDecimal codParc) throws Exception {
        String ret;
        if ("C".equals(origem)) {
            ret = "";
        } else if ("E".equals(empParc)) {
            DynamicVO empresaVo = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("Empresa", codParc);
            ret = formatCodpart(StringUtils.getNullAsEmpty(empresaVo
                    .asBigDecimal("CODPARC")));
        } else if ("0".equals(indOper)) {
            ret = formatCodpart(StringUtils.getNullAsEmpty(codParc));
        } else if ("65".equals(modeloDoc)) {
            ret = "";
        } else {
            ret = formatCodpart(StringUtils.getNullAsEmpty(codParc));
        }
        return ret;
    }

    /**
     * Only "E" maps to "0"; any other value, null included, maps to "1".
     */
    public String getIndOper(String entSai) {
        return "E".equals(entSai) ? "0" : "1";
    }

    /**
     * A null code is turned into empty text before StringUtils.stringZero is applied with width 9.
     */
    public static String formatCodpart(String codPart) {
        return StringUtils.stringZero(StringUtils.getNullAsEmpty(codPart), 9, false);
    }

    public static String formatCodpart(BigDecimal codPart) {
        return formatCodpart(StringUtils.getNullAsEmpty(codPart));
    }

    /**
     * All three tests must hold: reversal flag "S", NFe type "N" or "D", and movement type "D" or
     * "E". The comparisons are case-sensitive.
     */
    public static boolean ehNFeDeEstorno(String tipoNfe, String nfeEstorno, String tipMov) {
        return ("S".equals(nfeEstorno) && ("N".equals(tipoNfe) || "D".equals(tipoNfe)) && ("D".equals(tipMov) || "E".equals(tipMov)));
    }
}
