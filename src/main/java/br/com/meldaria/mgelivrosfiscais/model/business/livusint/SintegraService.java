package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.InfoCF;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.InfoCFService;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.ItemCF;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.ComparadorRegistro60;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.ComparadorRegistro60MADI;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.InternalKeyLine;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.constants.SituacaoTributaria;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;
import org.apache.commons.lang.mutable.MutableDouble;

public class SintegraService {

    /**
     * Output lines are ended with CR LF.
     */
    private static final String WINDOWS_NEW_LINE = "\r\n";

	/**
	 * Precision used only for per-unit divisions before pro-rating, with 64 digits and half-up
	 * rounding.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);


    JdbcWrapper jdbc;

	/** As propriedades desta classe */
	EntityFacade entityFacade;
    
    InfoCFService dmInfoCF = null;
    SuvinilService dmSuvinil = null;
	LivDTSin  dmSintegra                        = null;
	ConvenioICMSEnum 				convenioICMS 					= ConvenioICMSEnum.ci31_99;
	BasDTSIService					dmTSI							= null;
	ImpostoProdutoEmpresaService 	impostoProdutoEmpresaService 	= null;
    EstBibService estbib = null;
	LivDTare						dmTareROI						= null;
    Timestamp datHoje = new Timestamp(0L);
	MemReg54Bean					internalReg54 					= null;
    EstdNum dmNumeracao = null;
    EstDTest estDTest = null;
    LivDLiv dmLiv = null;
	
	List<MemReg54Bean> memReg54										= new ArrayList<MemReg54Bean>();
    List<MemObsBean> memObs = new ArrayList<>();

	Map<String, MemReg74Bean> memReg74 = new HashMap<String, MemReg74Bean>();
	List<Integer> lisParceiroF2 = new ArrayList<Integer>();
	List<Integer> lisNumeroInvalido = new ArrayList<Integer>();
	List<BigDecimal> lisProdutoDoInventario							= new ArrayList<BigDecimal>();
    /**
     * Per-partner type 88 situation, filled by GuardarParceiro88 and keyed by partner code.
     */
    Map<Integer, MemCliParcBean> cliParc88 = new HashMap<>();
	/**
	 * Filled while the other registers are generated and consumed by Registro75, which clears it.
	 */
	Map <String, MemCliProdBean> cliProd75 = new HashMap <String, MemCliProdBean> (); 
	List <String> lis85e86 = new ArrayList<String> (); 
    List<BigDecimal> lisProdutos = new ArrayList<>();


    String strOticas = "";
    int codProd = 0;
    boolean booIncluirMP = false;

	protected boolean booROI 	= false;
	String strTOPSConsumo 				= "";
	/**
	 * "N" is the default passed to the extra-note ST decision.
	 */
	String strUsaStExtNotaRestSt = "N";
    boolean booMultiEmpesa = false;
	boolean booTOPInformada      = false;
	boolean booHauni             = false; 
    boolean booDesprezaItens = false;
    boolean fbooConfirmouDescontoGrandeCarga = false;
    boolean fbooImpRefCupom = false;
    boolean fEhLivroPorSequencia = false;
	boolean booCriouArqErro      = false;



    String Destinatario = "";
	
	/**
	 * Set per row by carregarCGCInscUF and per note inside Registro54. They hold the last written
	 * values, not the company's own data.
	 */
	String CGC = "";
    String UF = "";
    String InscEstadual = "";
    String Endereco = "";
	String Modelo						= "";
	String strSerie						= "";
	String strSubSerie					= "";
    String Numero = "";
    String Comp = "";
    String Bairro = "";
    String Cep = "";
    String Resp = "";
    String Tel = "";
    String RazSoc = "";
    String Cidade = "";
    String FAX = "";
    String strBeneficio = "";
    String strAliqSaida = "";
    String strMicro = "";
    String strCIFFOB = "";
	BigDecimal BaseSubs 				= BigDecimal.ZERO;
	BigDecimal Nota 					= BigDecimal.ZERO;
    BigDecimal NUNOTA = BigDecimal.ZERO;
    BigDecimal Item999 = BigDecimal.ZERO;

	/**
	 * Set by PrepararIPI for the current product and read when a 75 line is built.
	 */
	String strNCM = "";
    BigDecimal aliqIPI = BigDecimal.ZERO;
    String strCFOP = "";
    String strEmitente = "";
    String strCancelamento = "";
    int fGrupoMP = 0;
    int intTIPTITGNREST = 0;
    String strCODANTECIPST = "";
    Timestamp datDHMOVAnt = new Timestamp(0);
    BigDecimal intNUMNOTAAnt = BigDecimal.ZERO;
    BigDecimal intCODCFOAnt = BigDecimal.ZERO;
    BigDecimal curBASERETENCAO = BigDecimal.ZERO;
    /**
     * Shared running totals, filled by Registro8801_02_04_Acumular and cleared by
     * Registro8801_02_04_ZerarAcumuladores. They hold one CFOP range at a time.
     */
    double curICMSRETENCAO = 0;
    String strSERIENOTAAnt = "";
    int grupoICMSDecreto5510 = 0;
	
	/**
	 * Running sequence for every type 88 line. It goes up once per line written, so the value 12
	 * is written as "000000012".
	 */
	int fintSequencial88 = 0;

    String strCodigoPosseAnt = "";
    String strNCMAnt = "";
    String strTipoItemAnt = "";
    BigDecimal curSomaValor = BigDecimal.ZERO;
    String cfopsResTitSt = "";

	/**
	 * Shared accumulators that Registro8880_Acumular adds to and Registro8880_GravarAcumulado
	 * reads. Each group must call Registro8880_ZerarAcumuladores first, or one group's totals
	 * would carry into the next.
	 */
	double curSTENTRADA = 0;
    double curVLRCTB = 0;
    double curBASEICMS = 0;
    double curVLRICMS = 0;
    double curSTFONTE = 0;
    double curISENTASICMS = 0;
    double curOUTRASICMS = 0;
    double curBASEIPI = 0;
    double curVLRIPI = 0;
    double curISENTASIPI = 0;
    double curOUTRASIPI = 0;


    public ResultSetDecorator getAjusteSuvinil(BigDecimal codEmp, Date dtIni, Date dtFim) throws Exception {
        NativeSql result = dmSintegra.queAjusteSuvinil();
        result.setNamedParameter("CODEMP", codEmp);
        result.setNamedParameter("DTINI", dtIni);
        result.setNamedParameter("DTFIM", dtFim);
        return new ResultSetDecorator(result.executeQuery());
    }

    public ResultSetDecorator getInscricaoUF(BigDecimal codEmp, String UF) throws Exception {
        dmSintegra.queInscricaoUF().setNamedParameter("CODEMP", codEmp);
        dmSintegra.queInscricaoUF().setNamedParameter("UF", UF);
        return new ResultSetDecorator(dmSintegra.queInscricaoUF().executeQuery());
    }

    public ResultSetDecorator getMPSuvinil(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
        NativeSql result = dmSintegra.queMPSuvinil();
        result.setNamedParameter("NUNOTA", nuNota);
        result.setNamedParameter("SEQUENCIA", sequencia);
        return new ResultSetDecorator(result.executeQuery());
    }

    public void atualizarSuvinil(boolean temSuvinil) throws Exception {
        // The same TEMSUVI flag is bound on both queries, and the opposite Suvinil block is
        // removed from the register 75 query, so only one variant remains.
        if (temSuvinil) {
            dmSintegra.queNota().setNamedParameter("TEMSUVI", "S");
            dmSintegra.queReg75().setNamedParameter("TEMSUVI", "S");
            dmSintegra.queNota().removeSQLComment("AD_CODSUVINI");
            dmSintegra.queReg75().removeSQLComment("$TEM_SUVINIL$");
            dmSintegra.queReg75().removeSQLBlock("$NAO_TEM_SUVINIL$");
        } else {
            dmSintegra.queNota().setNamedParameter("TEMSUVI", "N");
            dmSintegra.queReg75().setNamedParameter("TEMSUVI", "N");
            dmSintegra.queReg75().removeSQLComment("$NAO_TEM_SUVINIL$");
            dmSintegra.queReg75().removeSQLBlock("$TEM_SUVINIL$");
            dmSintegra.queNota().removeSQLComment("CODPROD");
        }
    }

    public boolean EhEmpresaPernambuco(BigDecimal codEmpresa) throws Exception {

        boolean result = false;

        ResultSetDecorator resultSet = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
        try {
            // Only the first row is read, and the result is false when the query returns no row.
            if (resultSet.next()) {
                result = resultSet.getString("UF").equals("PE");
            }
        } finally {
            JdbcUtils.closeResultSet(resultSet);
        }

        return result;

    }
    

    /**
     * The same entry/exit and UF filtering is applied to every register query that may carry those
     * markers.
     */
    public void AtualizarEntSaiUF(SintegraBean params) throws Exception {

        AtualizarEntSaiUF(params, dmSintegra.queReg50());
        AtualizarEntSaiUF(params, dmSintegra.queReg51());
        AtualizarEntSaiUF(params, dmSintegra.queReg53());
        AtualizarEntSaiUF(params, dmSintegra.queReg54());
        AtualizarEntSaiUF(params, dmSintegra.queReg61());
        AtualizarEntSaiUF(params, dmSintegra.queReg61R());
        AtualizarEntSaiUF(params, dmSintegra.queReg70());
        AtualizarEntSaiUF(params, dmSintegra.queReg71());
        AtualizarEntSaiUF(params, dmSintegra.queReg75());
        AtualizarEntSaiUF(params, dmSintegra.queReg88());
        AtualizarEntSaiUF(params, dmSintegra.queReg88STITNF());
        AtualizarEntSaiUF(params, dmSintegra.queReg88STITNFSeq());
    }
    
    public void AtualizarEntSaiUF(SintegraBean params, NativeSql nsql) {
        // The ENTSAI filter is dropped when both entries and exits are requested, or when the
        // query has no :ENTSAI parameter. Otherwise it is kept and bound to E for entries only, S
        // for exits only, or X when neither is chosen.
        if (params.isGerarNotasEntrada() && params.isGerarNotasSaida() || nsql.getSqlBuf().indexOf(":ENTSAI") < 0) {
            nsql.removeSQLBlock("RELAC_ENTSAI");
        } else {
            nsql.removeSQLComment("RELAC_ENTSAI");
            if (params.isGerarNotasEntrada()) {
                nsql.setNamedParameter("ENTSAI", "E");
            } else {
                if (params.isGerarNotasSaida()) {
                    nsql.setNamedParameter("ENTSAI", "S");
                } else{
                    nsql.setNamedParameter("ENTSAI", "X");
                }
            }
        }

        // The UF filter stays commented out only for "TODAS", compared after trimming. Any other
        // value is bound as given, without trimming.
        if (!"TODAS".equals(params.getUf().trim())) {
            nsql.removeSQLComment("UF_TODAS");
            nsql.setNamedParameter("UF", params.getUf());
        }
    }

    public void AtualizarOpcionais(SintegraBean params) throws Exception {
        //Verifica se o 60 esta marcado para eliminar ou nao sua clausula
        if (!params.isReg60Diario() && !params.isReg60Item() && !params.isReg60ResumoMensal()) {
            // The 60DIR block is removed only when none of the three register 60 options is
            // chosen.
            dmSintegra.queReg75().removeSQLBlock("/* REGISTRO 60DIR");
        } else {
            dmSintegra.queReg75().removeSQLComment("/* REGISTRO 60DIR");
        }
        // The inventory count date is bound only when register 74 is requested; otherwise every
        // REGISTRO74 comment block is stripped from the query.
        if (params.isReg74_Inventario()) {
        	dmSintegra.queReg75().removeSQLComment("REGISTRO74");
            dmSintegra.queReg75().setNamedParameter("DTCONTAGEM", params.getData_Inventario());
        } else {
            String startComment = new StringBuilder().append("/* ").append("REGISTRO74").toString();
            String endComment = new StringBuilder().append("REGISTRO74").append(" */").toString();
            int posStartComment = dmSintegra.queReg75().getSqlBuf().toString().indexOf(startComment);
            int posEndComment = 0;
            // Each pass deletes from the current start marker through the end of the first end
            // marker. Positions shift after a delete, so the start marker is found again before
            // the next pass. The loop ends when no end marker is left.
            while ((posEndComment = dmSintegra.queReg75().getSqlBuf().toString().indexOf(endComment)) != -1) {
            	BackgroundProcess.getInstance().isCanceledProcess();
            	dmSintegra.queReg75().getSqlBuf().delete(posStartComment, posEndComment + endComment.length());
            	posStartComment = dmSintegra.queReg75().getSqlBuf().toString().indexOf(startComment);
            }
        }
    }

    public SintegraService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {
        super();

        this.jdbc = jdbc;
        this.entityFacade = entityFacade;

        dmSuvinil = new SuvinilService(jdbc, entityFacade);
        estbib = new EstBibService(jdbc, entityFacade);
        estDTest = new EstDTest(jdbc, entityFacade);
        // estbib must already exist here, since LivDTSin receives it.
        dmSintegra = new LivDTSin(jdbc, entityFacade, estbib);
        dmTSI = new BasDTSIService(jdbc, entityFacade);
        dmNumeracao = new EstdNum(jdbc, entityFacade);
        impostoProdutoEmpresaService = new ImpostoProdutoEmpresaService(jdbc, entityFacade);
        dmTareROI = new LivDTare(jdbc, entityFacade);
        dmLiv = new LivDLiv(jdbc);


        //Nao enviar os produtos de oticas para o arquivo
        codProd = dmTSI.GetTSIParInteiro("CODPRODARMCLI");
        if (!(codProd == 0)) {
            strOticas = strOticas + codProd + ',';
            codProd = dmTSI.GetTSIParInteiro("CODPRODLENTE");
            if (!(codProd == 0)) {
                strOticas = strOticas + codProd + ',';
            }
            codProd = dmTSI.GetTSIParInteiro("CODPRODBLOCLI");
            if (!(codProd == 0)) {
                strOticas = strOticas + codProd + ',';
            }
            // Remove a virgula final da lista
            strOticas = "AND ITE.CODPROD NOT IN (" + strOticas.substring(0, strOticas.length() - 1) + ")";
        }
        fGrupoMP = MGECoreParameter.getParameterAsInt("invent.grupo.produtos.acabados");
        booDesprezaItens = MGECoreParameter.getParameterAsBoolean("liv.desprezar.regra.itens.na.geracao.sintegra");
        booIncluirMP = MGECoreParameter.getParameterAsBoolean("liv.incluir.materia.prima.na.geracao.livro");
        fbooImpRefCupom = MGECoreParameter.getParameterAsBoolean("liv.imprimir.referencia.produto.no.cupom.fiscal");
        // FSTEMBUT is "N" only when raw material is excluded and getFSTEmbut() is false; in every
        // other case it is "S".
        dmSintegra.queTotItens().setNamedParameter("FSTEMBUT", !booIncluirMP && estbib.getFSTEmbut() == false ? "N" : "S");
        dmSintegra.queNota().setNamedParameter("FSTEMBUT", !booIncluirMP && estbib.getFSTEmbut() == false ? "N" : "S");
        // All spaces are removed, so "1, 2" is stored as "1,2".
        strTOPSConsumo = ((String) MGECoreParameter.getParameter("liv.tops.entrada.mercadorias.para.consumo")).replace(" ", "");
        booHauni = MGECoreParameter.getParameterAsBoolean("com.especifico.hauni");
        grupoICMSDecreto5510 = MGECoreParameter.getParameterAsInt("com.controle.st.icms.entrada");
        intTIPTITGNREST = MGECoreParameter.getParameterAsInt("com.tipo.titulo.gnre.st");
        carregarParceirosF2();

        cfopsResTitSt = ((String) MGECoreParameter.getParameter("liv.cfops.geram.restitit.subst.trib")).trim();
        // A non-empty list is wrapped in commas, so "5102,5403" becomes ",5102,5403,". An empty
        // parameter stays empty.
        cfopsResTitSt = ("".equals(cfopsResTitSt)) ? "" : (new StringBuilder().append(",").append(cfopsResTitSt).append(",")).toString();
    }

    private void validar(SintegraBean params) throws Exception {
        
        

        // Only negative codes are refused here; zero continues and is handled by the certification
        // checks below.
        if (params.getCodEmpresa().compareTo(BigDecimal.ZERO) < 0) {
        	
        	
                throw new Exception("A empresa deve ser informada.");
        }


        // The certification rule for a single company is checked only when both the user and the
        // company code are nonzero.
        if ((params.getUserId().compareTo(BigDecimal.ZERO) != 0) && (params.getCodEmpresa().compareTo(BigDecimal.ZERO) != 0)) {
            if (!dmTSI.regraCertifPermiteEmpresa(params.getCodEmpresa())) {
                throw new Exception(new StringBuilder().append("De acordo com as regras definidas pela Central de Certificação, usuário não tem permissão para visualizar/gerar dados da Empresa: ").append(params.getCodEmpresa()).append(".").toString());
            }
        }

        String empresas = dmTSI.existeRegraCertifPorEmpresa(params.getUserId());

        // Company code zero is refused when the user is limited to specific companies by
        // certification rules.
        if ((params.getCodEmpresa().compareTo(BigDecimal.ZERO) == 0) && (!empresas.isEmpty())) {
            throw new Exception(new StringBuilder().append("De acordo com as regras definidas pela Central de Certificação, usuário possui permissão para visualizar ou gerar dados apenas da(s) Empresa(s): ").append(empresas).append(".").toString());
        }


        //Verifica se o periodo informado e valido
        Calendar calendataini = Calendar.getInstance();
        calendataini.setTime(params.getDtInicial());
        Calendar calendatafim = Calendar.getInstance();
        calendatafim.setTime(params.getDtFinal());
        
        
               
        // The period is rejected when either date is the zero timestamp, when it runs from before
        // 2003 into 2003 or later, when it starts in 2003 and ends in 2004 or later, or when the
        // start is after the end. A period from March to April 2003 passes, while December 2002 to
        // January 2003 fails.
        if (params.getDtInicial().compareTo(new Timestamp(0)) == 0 || params.getDtFinal().compareTo(new Timestamp(0)) == 0 || (calendataini.get(Calendar.YEAR) < 2003 && calendatafim.get(Calendar.YEAR) >= 2003) || (calendataini.get(Calendar.YEAR) == 2003 && calendatafim.get(Calendar.YEAR) >= 2004) || params.getDtInicial().after(params.getDtFinal())) {
            throw new Exception("Não foi escolhido nenhum filtro para notas.");
        }

        // Verifica se o arquivo foi informado
        if ((booROI == false) && (params.getFile() == null)) {
            throw new Exception("O arquivo deve ser informado.");
        }

        if (!params.isGerarNotasEntrada() && !params.isGerarNotasSaida() && !params.isGerar_Cupom_Fiscal()) {
            throw new Exception("Não foi escolhido nenhum filtro para notas.");
        }


        if ((params.isReg74_Inventario() == false) && (params.isReg88_ST_ES())) {
            throw new Exception("Para gerar o opcional '88 ST ES' o '74 - Inventário' deve ser marcado também.");
        }

        if (params.isReg74_Inventario() && (params.getData_Inventario() == null || params.getData_Inventario().compareTo(new Timestamp(0)) == 0)) {
            throw new Exception("Para gerar o '74 - Inventário', a data deve ser informada.");
        }

        // The inventory date is required whenever register 74, 88 SP2 or 88 ST restitution is
        // chosen.
        if ((!params.isReg74_Inventario() && !params.isReg88_SP2() && !params.isReg88_Restituicao_ICMS_ST())) {

        } else {
            if (params.getData_Inventario() == null || params.getData_Inventario().compareTo(new Timestamp(0)) == 0) {
                throw new Exception("A data do inventário deve ser informada.");
            }
        }

        if (params.isReg88_SP5()) {

            // Zero is accepted as a situation code; only negative values are refused.
            if (params.getSituacao_SP5().compareTo(BigDecimal.ZERO) < 0) {
                throw new Exception("Informe o código da situação de ressarcimento de ST.");
            }

            if (params.getData_Visto_Ressarcimento().compareTo(new Timestamp(0)) == 0) {
                throw new Exception("A data do visto para ressarcimento deve ser informada.");
            }
        }

        if (params.isReg88_SP3()) {
            // A null group list passes; only a non-null blank value is refused.
            if (params.getGrupos_ICMS_Beneficio() != null && params.getGrupos_ICMS_Beneficio().trim().isEmpty()) {
                throw new Exception("'Grupos de ICMS p/Benefício' deve ser informado.");
            }
        }

        // The register 88 checks run before the GIM lookup, so their errors are reported first.
        ValidarRegistros88(params);

        ValidarTGFGIM(params);
    }

    private void ValidarTGFGIM(SintegraBean params) throws Exception {
        Calendar calen = Calendar.getInstance();
        calen.set(2011, Calendar.JUNE, 1, 0, 0, 0);
        if (params.isReg88_Paraiba()) {
            // The GIM check applies only to periods starting on or after 1 June 2011. The lookup
            // is used only to prove the entity exists, keyed by company and the first day of the
            // start month.
            if (params.getDtInicial().compareTo(new Date(calen.getTimeInMillis())) >= 0) {
                try {
                    DynamicVO queTGFGIMVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("GuiaInformacaoMensal", new Object[]{params.getCodEmpresa(), DataInicioMes(params.getDtInicial())});
                } catch (ObjectNotFoundException e) {
                    throw new Exception("Registro 88 30. 'GIM - Guia de Informação Mensal (Recibo de Entrega)' não foi encontrada para esse período.");
                }
            }
        }
    }

    /**
     * Only the day is set to 1; the hour, minutes, seconds and milliseconds of the input are kept.
     * For example, 15 March 10:30 becomes 1 March 10:30.
     */
    private Timestamp DataInicioMes(Timestamp datIni) {
        Calendar calendataini = Calendar.getInstance();
        calendataini.setTime(datIni);
        int ano = calendataini.get(Calendar.YEAR);
        int mes = calendataini.get(Calendar.MONTH);

        //seta para o primeiro dia do mes
        calendataini.set(ano, mes, 1);
        return new Timestamp(calendataini.getTimeInMillis());
    }

	private void ValidarRegistros88(SintegraBean params) throws Exception {
		if (params == null)
			return;

		// The recolhimento TOP matters only for the ST and restitution 88 registers. Otherwise it
		// is forced to zero.
		if (params.isReg88_ST_ES() || params.isReg88_ST_IT_NF() || params.isReg88_Restituicao_ICMS_ST()) {
			if (params.getCodigo_Tipo_Nota_Recolhimento_ST() != null) {
				// A zero code means no TOP was given. A null code leaves booTOPInformada
				// unchanged.
				booTOPInformada = params.getCodigo_Tipo_Nota_Recolhimento_ST().compareTo(BigDecimal.ZERO) != 0;
				if (booTOPInformada) {
					FinderWrapper finderWrapper = new FinderWrapper("TipoOperacao",
							"CODTIPOPER = " + params.getCodigo_Tipo_Nota_Recolhimento_ST().intValue());
					Collection<?> entity = entityFacade.findByDynamicFinder("TipoOperacao", finderWrapper);
					// A nonzero code must match an existing TipoOperacao, or generation stops
					// here.
					if (entity == null || entity.isEmpty())
						throw new Exception("TOP " + params.getCodigo_Tipo_Nota_Recolhimento_ST() + " não é valida.");
				}
			}
		} else {
			params.setCodigo_Tipo_Nota_Recolhimento_ST(BigDecimal.ZERO);
		}
	}

	public void geraArquivo(SintegraBean params) throws Exception {
		boolean gerado = false;
		try {
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Iniciando...");

			validar(params);

			BackgroundProcess.getInstance().isCanceledProcess();

			datHoje = dmTSI.stpData();

			// A company code of zero means multi-company.
			booMultiEmpesa = params.getCodEmpresa().compareTo(BigDecimal.ZERO) == 0;

			if (params.isReg60Diario() || params.isReg60Item() || params.isReg60ResumoMensal()) {
				// The service is created once and reused. Its MP and ISS flags are set only at
				// creation, so later calls keep the first values.
				if (dmInfoCF == null) {
					dmInfoCF = new InfoCFService(estbib, jdbc, entityFacade);
					dmInfoCF.setBooIncluirMP(booIncluirMP);
					dmInfoCF.setBooTirarISS(params.isTiraServicoValorContabil());
				}
				dmInfoCF.AtualizarSuvinil(dmSuvinil.Tem());
			}

			atualizarSuvinil(dmSuvinil.Tem());

			if (dmSuvinil.Tem()) {
				AtualizarMPSuvinil(params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal());
			}

			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Validando parâmetros de entrada...");
			configurar(params);

			BackgroundProcess.getInstance().isCanceledProcess();

			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando o arquivo...");
			gerar(params);
			gerado = true;
		} finally {
			try {
				finalizarProcessamentoArquivos(params);
			} catch (Exception e) {
				// ROI writes a plain file of its own and has neither error file nor zip.
				if (gerado && !booROI) {
					throw e;
				}
				e.printStackTrace();
			}
		}
	}

	protected void configurar(SintegraBean params) throws Exception {

		Calendar calendar = Calendar.getInstance();
        calendar.setTime(params.getDtFinal());

        int ano = calendar.get(Calendar.YEAR);

		// The convenio is chosen from the year of the final date. For example, 2002 gives 31_99,
		// 2003 gives 69_02, and 2004 or later gives 76_03.
		convenioICMS = ConvenioICMSEnum.ci76_03;
		if (ano < 2003) {
			convenioICMS = ConvenioICMSEnum.ci31_99;
		} else if (ano < 2004) {
			convenioICMS = ConvenioICMSEnum.ci69_02;
		}

		// This must run before the marker replacements below, which rewrite the query buffers in
		// place.
		dmSintegra.VoltarSQLOriginal();
		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {
			// With no row, fEhLivroPorSequencia and strUsaStExtNotaRestSt keep their previous
			// values.
			if (rs_queReg10.next()) {
				fEhLivroPorSequencia = ("S".equals(rs_queReg10.getString("LIVRO1PARA1TGFITE")));
				strUsaStExtNotaRestSt = rs_queReg10.getString("USASTEXTNOTARESTST");

			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg10);
		}

		// ROI and Pernambuco accept models 21 and 22 in both directions. Otherwise those models
		// are accepted only for entries (ENTSAI = 'E'). Model 3 appears only in the register 54
		// filter.
		if (this.booROI || EhEmpresaPernambuco(params.getCodEmpresa())) {
			StringUtils.replaceString("/*COLOCAR CODMODDOC LIV*/", " AND LIV.CODMODDOC IN (1,4,6,21,22,55) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC INU*/", " AND INU.CODMODDOC IN (1,4,6,21,22,55) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC 50 e 51*/", " (LIV.CODMODDOC IN (1,3,4,6,21,22,55)) OR ",
					dmSintegra.queReg54().getSqlBuf(), true);
		} else {
			StringUtils.replaceString("/*COLOCAR CODMODDOC LIV*/",
					" AND ( LIV.CODMODDOC IN (1,4,6,55) OR ( LIV.ENTSAI = 'E' AND LIV.CODMODDOC IN (21,22) ) ) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC INU*/",
					" AND ( INU.CODMODDOC IN (1,4,6,55) OR ( INU.ENTSAI = 'E' AND INU.CODMODDOC IN (21,22) ) ) ",
					dmSintegra.queReg50().getSqlBuf(), true);
			StringUtils.replaceString("/*COLOCAR CODMODDOC 50 e 51*/",
					" (LIV.CODMODDOC IN (1,3,4,6,55)) OR (LIV.ENTSAI = 'E' AND LIV.CODMODDOC IN (21,22)) OR ",
					dmSintegra.queReg54().getSqlBuf(), true);
		}

		XBase.colocarEmpresaDeNumeracaoInutilizada(dmSintegra.queReg50(), "INU");

		// Each branch uncomments exactly one of two alternative blocks.
		if (!EhEmpresaPernambuco(params.getCodEmpresa())) {
			dmSintegra.queReg54().removeSQLComment("NOT_EMPRESA_PERNAMBUCO");
		} else {
			dmSintegra.queReg54().removeSQLComment("IS_EMPRESA_PERNAMBUCO");
		}

		if (!strOticas.isEmpty()) {
			dmSintegra.queNota().removeSQLComment("OTICAS");
			dmSintegra.queNota().setNamedParameter("PARAM_OTICAS", strOticas);

			dmSintegra.queReg52().removeSQLComment("OTICASITED");
			dmSintegra.queReg52().setNamedParameter("PARAM_OTICAS_ITED", strOticas);

			dmSintegra.queReg52().removeSQLComment("OTICASITEO");
			dmSintegra.queReg52().setNamedParameter("PARAM_OTICAS_ITEO", strOticas);

			dmSintegra.queReg88StesNota().removeSQLComment("OTICAS");
			dmSintegra.queReg88StesNota().setNamedParameter("PARAM_OTICAS", strOticas);

			dmSintegra.queReg75().removeSQLComment("OTICAS");
			dmSintegra.queReg75().setNamedParameter("PARAM_OTICAS", strOticas);

			dmSintegra.queReg75().removeSQLComment("OTICAS2");
			dmSintegra.queReg75().setNamedParameter("PARAM_OTICAS2", strOticas);

		} else {
			dmSintegra.queReg75().removeSQLComment("OTICAS2");
			dmSintegra.queReg75().setNamedParameter("PARAM_OTICAS2", "/*OTICAS :PARAM_OTICAS OTICAS*/");
		}

		atualizarSuvinil(dmSuvinil.Tem());

		AtualizarEntSaiUF(params);

		AtualizarOpcionais(params);

		if (!booROI) {
			dmSintegra.atualizarTGFCUS();
		}

		if (!strTOPSConsumo.isEmpty()) {
			dmSintegra.queReg75().removeSQLComment("CONSUMO");
			dmSintegra.queReg75().setNamedParameter("LISTATOPCONSUMO", strTOPSConsumo);
		}

		// A null date and the epoch zero timestamp both count as no inventory date.
		if (!((params.getData_Inventario() == null) || (params.getData_Inventario().compareTo(new Timestamp(0)) == 0))
				&& (params.isReg74_Inventario() || params.isReg88_SP2() || params.isReg88_Restituicao_ICMS_ST()
						|| params.isReg88_ST_ES() || params.isReg88_ST_IT_NF())) {

			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg74(), params.getSequenciaInventario());
			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg75(), params.getSequenciaInventario());
			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg88SP2(), params.getSequenciaInventario());
			dmLiv.colocarSequenciaInventarioNaQuery(dmSintegra.queReg88STITNFSeq(), params.getSequenciaInventario());

		}

		// For grouped notes the block is uncommented; otherwise it is removed entirely.
		if (params.isSTITNFLivroAgrupado()) {
			dmSintegra.queReg88StesNota().removeSQLComment("NOTAS_AGRUPADAS");
		} else {
			dmSintegra.queReg88StesNota().removeSQLBlock("NOTAS_AGRUPADAS");
		}

	}

	protected void gerar(SintegraBean params) throws Exception {

		FileWriter fStream = new FileWriter(params.getFile());
		BufferedWriter out = new BufferedWriter(fStream);
		try {
			int qtdReg50;
			int qtdReg51;
			int qtdReg53;
			int qtdReg54;
			int qtdReg55;
			int qtdReg60;
			int qtdReg61;
			int qtdReg70;
			int qtdReg71;
			int qtdReg74;
			int qtdReg75;
			int qtdReg85;
			int qtdReg86;
			int qtdReg88;

			StringBuilder CGCRem = new StringBuilder();
			StringBuilder InscEstadRem = new StringBuilder();
			StringBuilder UFRemetente = new StringBuilder();

			String strAux;

			if (params.isReg88_Restituicao_ICMS_ST()) {

				Registro10(params, CGCRem, InscEstadRem, UFRemetente, out);
				Registro11(params, out);

				int qtdReg88STES = 0;

				qtdReg88STES = Registro88STES(CGCRem, true, true, params, out);

				int qtdReg88STITNF = 0;

				qtdReg88STITNF = Registro88STITNF(true, true, params, out);

				String strReg90 = "";

				// Both 88 counts share one "88" pair in the 90 line.
				int qtd88 = (qtdReg88STES + qtdReg88STITNF);

				if (qtd88 > 0) {
					strReg90 += "88" + StringUtils.padl(qtd88, 8, '0');
				}

				// In this branch the only lines are 10, 11, the 88 lines and a single 90, so the
				// total is 3 plus the 88 count. That single 90 line is why the trailing digit is
				// fixed at "1".
				strReg90 += "99" + StringUtils.padl(3 + qtd88, 8, '0');

				out.write("90" + CGCRem + InscEstadRem + StringUtils.padr(strReg90, 95, ' ') + "1");
				out.write("\r\n");
			} else {
				Registro10(params, CGCRem, InscEstadRem, UFRemetente, out);
				Registro11(params, out);
				qtdReg50 = Registro50(params, out);
				qtdReg51 = Registro51(params, out);

				qtdReg53 = Registro53(params, out);

				// With booDesprezaItens set, no item registers (54 and 75) are written and both
				// counts stay zero.
				qtdReg54 = booDesprezaItens ? 0 : Registro54(params, out);
				qtdReg55 = !params.isReg55_GNRE() ? 0 : Registro55(params, out);
				qtdReg60 = (!params.isGerar_Cupom_Fiscal()) ? 0 : Registro60(params, out);
				qtdReg61 = (!params.isGerar_Cupom_Fiscal()) ? 0 : Registro61(params, out);
				// Register 61 and 61R share one count and one "61" pair in the 90 line.
				if (params.isReg61_Resumo_Mensal()) {
					qtdReg61 = qtdReg61 + Registro61R(params, out);
				}
				qtdReg70 = Registro70(params, out);
				qtdReg71 = Registro71(params, out);
				qtdReg74 = !params.isReg74_Inventario() ? 0 : Registro74(CGCRem, InscEstadRem, UFRemetente, params, out);
				qtdReg85 = !params.isReg85_Exportacao() ? 0 : Registro85(params, out);
				qtdReg86 = !params.isReg86_Importacao() ? 0 : Registro86(params, out);
				qtdReg75 = booDesprezaItens ? 0 : Registro75(params, out);

				// Lines held in lis85e86 are written after all register 75 lines.
				for (String s : lis85e86) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(s);
					out.write("\r\n");
				}

				int qtdReg88E = 0;
				int qtdReg88S = 0;
				int qtdReg88STES = 0;
				int qtdReg88STITNF = 0;
				int qtdReg88SP2 = 0;
				int qtdReg88SP3 = 0;
				int qtdReg88SP4 = 0;
				int qtdReg88SP5 = 0;
				int qtdReg88Contador = 0;
				int qtdReg88Software = 0;
				int qtdReg88Pe = 0;
				int qtdReg88PB = 0;
				
				// Entry and exit 88 lines are written only when that note direction is generated
				// and its option is set.
				if (params.isGerarNotasEntrada() && params.isReg88_Sem_Entradas()) {
					qtdReg88E = Registro88("E", CGCRem, InscEstadRem, UFRemetente, false, params, out);
				}
				if (params.isGerarNotasSaida() && params.isReg88_Sem_Saidas()) {
					// Tells register 88 for exits whether any register 60 line was written.
					qtdReg88S = Registro88("S", CGCRem, InscEstadRem, UFRemetente, qtdReg60 > 0, params, out);
				}

				if (params.isReg88_SP2()) {
					qtdReg88SP2 = Registro88SP2(CGCRem, InscEstadRem, UFRemetente, params, out);
				}

				if (params.isReg88_SP3()) {
					qtdReg88SP3 = Registro88SP3(params, out);
				}

				if (params.isReg88_SP4()) {
					qtdReg88SP4 = Registro88SP4(params, out);
				}

				if (params.isReg88_SP5()) {
					qtdReg88SP5 = Registro88SP5(params, out);
				}

				// ST_ES lines here also require the inventory option, unlike the restitution
				// branch.
				if (params.isReg74_Inventario() && params.isReg88_ST_ES()) {
					qtdReg88STES = Registro88STES(CGCRem, true, true, params, out);
				}

				if (params.isReg88_ST_IT_NF()) {
					qtdReg88STITNF = Registro88STITNF(true, true, params, out);
				}

				if (params.isReg88_EC_Contador()) {
					qtdReg88Contador = Registro88Contador(params, out);
				}

				if (params.isReg88_SF_Software()) {
					qtdReg88Software = Registro88Software(params, out);
				}

				if (params.isReg88_Pernambuco()) {
					qtdReg88Pe += Registro8810_00_10_20_30(params, out);
					qtdReg88Pe += Registro881040(params, out);
					qtdReg88Pe += Registro881500(params, out);
					qtdReg88Pe += Registro887400(params, out);
					qtdReg88Pe += Registro8880(params, out);
				}
				
				if (params.isReg88_Paraiba()) {
					qtdReg88PB += Registro8801_02_04(params, out);
					qtdReg88PB += Registro8805(params, out);
					qtdReg88PB += Registro8815_16(params, out);
					qtdReg88PB += Registro8830(params, out);
				}

				BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Finalizando...");

				BackgroundProcess.getInstance().isCanceledProcess();

				String strReg90 = "";

				if (qtdReg50 > 0) {
					strReg90 += "50" + StringUtils.padl(qtdReg50, 8, '0');
				}
				if (qtdReg51 > 0) {
					strReg90 += "51" + StringUtils.padl(qtdReg51, 8, '0');
				}
				if (qtdReg53 > 0) {
					strReg90 += "53" + StringUtils.padl(qtdReg53, 8, '0');
				}
				if (qtdReg54 > 0) {
					strReg90 += "54" + StringUtils.padl(qtdReg54, 8, '0');
				}
				if (qtdReg55 > 0) {
					strReg90 += "55" + StringUtils.padl(qtdReg55, 8, '0');
				}
				if (qtdReg60 > 0) {
					strReg90 += "60" + StringUtils.padl(qtdReg60, 8, '0');
				}
				if (qtdReg61 > 0) {
					strReg90 += "61" + StringUtils.padl(qtdReg61, 8, '0');
				}
				if (qtdReg70 > 0) {
					strReg90 += "70" + StringUtils.padl(qtdReg70, 8, '0');
				}
				if (qtdReg71 > 0) {
					strReg90 += "71" + StringUtils.padl(qtdReg71, 8, '0');
				}
				if (qtdReg74 > 0) {
					strReg90 += "74" + StringUtils.padl(qtdReg74, 8, '0');
				}
				if (qtdReg75 > 0) {
					strReg90 += "75" + StringUtils.padl(qtdReg75, 8, '0');
				}
				if (qtdReg85 > 0) {
					strReg90 += "85" + StringUtils.padl(qtdReg85, 8, '0');
				}
				if (qtdReg86 > 0) {
					strReg90 += "86" + StringUtils.padl(qtdReg86, 8, '0');
				}

				qtdReg88 = qtdReg88E + qtdReg88S + qtdReg88STES + qtdReg88STITNF + qtdReg88SP2 + qtdReg88SP3
						+ qtdReg88SP4 + qtdReg88SP5 + qtdReg88Contador + qtdReg88Software + qtdReg88Pe 
						+ qtdReg88PB;

				if (qtdReg88 > 0) {
					strReg90 += "88" + StringUtils.padl(qtdReg88, 8, '0');
				}

				// The 99 total is still unknown here. It goes last so it lands in the final chunk,
				// where the placeholder is replaced below.
				strReg90 += "99XXXXXXXX";

				int len;

				List<String> lis90 = new ArrayList<>();
				
				// Each pair is exactly 10 characters, so 90-character chunks hold nine pairs and
				// never split one. For example, 12 pairs (120 characters) become chunks of 90 and
				// 30.
				while (!strReg90.isEmpty()) {
					BackgroundProcess.getInstance().isCanceledProcess();
					len = strReg90.length() < 90 ? strReg90.length() : 90;

					lis90.add(StringUtils.copy(strReg90, 1, len));

					strReg90 = strReg90.substring(len);
				}

				// Manda a contagem total de registros no último 90
				strAux = "99" + StringUtils.padl(
						2 + qtdReg50 + qtdReg51 + qtdReg53 + qtdReg54 + qtdReg55 + qtdReg60 + qtdReg61 + qtdReg70
								+ qtdReg71 + qtdReg74 + qtdReg75 + qtdReg85 + qtdReg86 + qtdReg88 + lis90.size(),
						8, '0');

				for (String s : lis90) {
					BackgroundProcess.getInstance().isCanceledProcess();
					// Only the last chunk contains the placeholder, so this leaves the other
					// chunks unchanged.
					s = StringUtils.replaceString(s, "99XXXXXXXX", strAux);
					// The 95-column padding keeps every 90 line the same length. The trailing
					// digit is the number of 90 lines, which is repeated on each of them.
					out.write("90" + CGCRem + InscEstadRem + StringUtils.padr(s, 95, ' ') + lis90.size());
					out.write("\r\n");
				}

			}
		} finally {
			// Flushes and closes even when writing fails, so the file is released and the lines
			// written so far reach disk.
			out.flush();
			out.close();
		}

	}

    private int Registro8830(SintegraBean params, BufferedWriter out) throws Exception {
        DynamicVO queTGFGIMVO;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8830...");
        int result = 0;

        try {
            // The monthly record is keyed by company and the first day of the month of the initial
            // date. For example, a start date of the 17th looks up the 1st of that month.
            queTGFGIMVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("GuiaInformacaoMensal", new Object[]{params.getCodEmpresa(), DataInicioMes(params.getDtInicial())});
        } catch (ObjectNotFoundException e) {
            //Se não encontrou o recibo, não é obrigatório.
            return 0;
        }
        String strDHSituacao;
        // Situation 0 has no situation date, so the 8-character date field is filled with eight
        // zeros instead.
        if (queTGFGIMVO.asInt("CODSITUACAO") == 0) {
            strDHSituacao = StringUtils.padr(Character.valueOf('0'), 8, '0');
        } else {
            strDHSituacao = StringUtils.formatTimestamp(queTGFGIMVO.asTimestamp("DHSITUACAO"), "ddMMyyyy");
        }
        // Only the last character of CODSITUACAO is written, because the field is one position
        // wide. For example, "12" is written as "2".
        out.write(
                "8830" + StringUtils.padr(queTGFGIMVO.asString("NUMRECIBO"), 32, ' ')
                        + queTGFGIMVO.asString("CODSITUACAO").substring(queTGFGIMVO.asString("CODSITUACAO").length() - 1)
                        + strDHSituacao + StringUtils.padr("", 81));
        out.write("\r\n");
        result++;

        return result;
    }

    private int Registro8815_16(SintegraBean params, BufferedWriter out) throws Exception {
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8815 16...");
        int result = 0;


        // 8815 is always written with eight zero amounts and 18 blanks, and 8816 with five zero
        // amounts and 57 blanks. The parameters are not read.
        out.write("8815" + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + StringUtils.padr("", 18));
        out.write("\r\n");
        result++;

        out.write("8816" + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) + StringUtils.padr("", 57));
        out.write("\r\n");
        result++;

        return result;
    }

    private int Registro8805(SintegraBean params, BufferedWriter out) throws Exception {
        DynamicVO queReg88Contador = null;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8805...");
        try {
            queReg88Contador = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO(
                    "EmpresaFinanceiro",
                    params.getCodEmpresa());
        } catch (ObjectNotFoundException e) {
            // Without the company's financial record no 8805 line is written. Returning 0 keeps
            // the line count accurate.
            return 0;
        }

        //Preenchimento condicional do CRC no registro 88.
        String strCRC;
        // Either way, the CRC field is 10 positions: the full CRC alone, or a 2-position UF
        // followed by an 8-position CRC.
        if (StringUtils.isEmpty(queReg88Contador.asString("UFCRCCONTADOR"))) {
            strCRC = StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 10);
        } else {
            strCRC = StringUtils.padr(queReg88Contador.asString("UFCRCCONTADOR"), 2) + StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 8);
        }

        out.write("8805" +
                StringUtils.padr(queReg88Contador.asString("CPFCONTADOR"), 11) +
                StringUtils.padr("", 3) + strCRC +
                StringUtils.padr(queReg88Contador.asString("NOMECONTADOR"), 40) +
                StringUtils.padr(queReg88Contador.asString("TELCONTADOR"), 13) +
                StringUtils.padr(queReg88Contador.asString("EMAILCONTADOR"), 46)
        );
        out.write("\r\n");


        return 1;
    }

    private int Registro8801_02_04(SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8801 02 04...");
        NativeSql Query;
        ResultSetDecorator rs_Query = null;
        double curDeducoes = 0;
        double curOutrosCred = 0;
        double curEstornoCred = 0;
        double curOutrosDeb = 0;
        double curEstornoDeb = 0;
        double curSaldoAnt = 0;
        Collection<?> entity;
        DynamicVO queTGFAJA = null;
        try {
            // Each TIPAPURACAO in this list feeds one accumulator in the loop below. A type added
            // here also needs its own branch, or its values are silently dropped.
            FinderWrapper finderWrapper = new FinderWrapper("AjusteApuracao", "AJA.CODEMP = ? AND AJA.DTREF BETWEEN ? AND ? AND AJA.TIPIMPOSTO = 'C' AND AJA.TIPAPURACAO IN (2,3,6,7,12,9)");
            finderWrapper.setFinderArguments(new Object[]{params.getCodEmpresa(), params.getDtInicial(), params.getDtFinal()});
            entity = entityFacade.findByDynamicFinder("AjusteApuracao", finderWrapper);

            for (Object vo : entity) {
                // Checks the background process's cancel state on every adjustment so long runs
                // can stop early.
                BackgroundProcess.getInstance().isCanceledProcess();
                queTGFAJA = (DynamicVO) vo;
                dmSintegra.queTGFAJN().setNamedParameter("NUAJA", queTGFAJA.asBigDecimal("NUAJA"));
                ResultSetDecorator rs_queTGFAJN = new ResultSetDecorator(dmSintegra.queTGFAJN().executeQuery());
                try {
                    // Only the first row of each adjustment's detail query is added. Any further
                    // rows are ignored.
                    if (rs_queTGFAJN.next()) {
                        if (queTGFAJA.asInt("TIPAPURACAO") == 2) {
                            curOutrosDeb += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 3) {
                            curEstornoCred += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 6) {
                            curOutrosCred += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 7) {
                            curEstornoDeb += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 9) {
                            curSaldoAnt += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        } else if (queTGFAJA.asInt("TIPAPURACAO") == 12) {
                            curDeducoes += rs_queTGFAJN.getDouble("VLRAJUSTE");
                        }
                    }
                } finally {
                    JdbcUtils.closeResultSet(rs_queTGFAJN);
                }
            }
        } catch (ObjectNotFoundException e) {
            //Não é obrigatório.
        }
        try {
            // The totals are instance fields and may still hold values from an earlier call, so
            // they are cleared before summing.
            Registro8801_02_04_ZerarAcumuladores();
            Query = dmSintegra.queTotCFO();
            Query.setNamedParameter("CODEMP", params.getCodEmpresa());
            Query.setNamedParameter("DTINI", params.getDtInicial());
            Query.setNamedParameter("DTFIM", params.getDtFinal());

            // CFOP codes 1000–3999 are entries (8801). Codes 5000–7999, used below, are exits
            // (8802).
            Query.setNamedParameter("CFOINI", 1000);
            Query.setNamedParameter("CFOFIM", 3999);
            rs_Query = new ResultSetDecorator(Query.executeQuery());

            while (rs_Query.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                Registro8801_02_04_Acumular(rs_Query);
            }

            // Computed once and reused as the same field in 8801, 8802 and 8804.
            String strInscricao = getInscEstadRemetente(params.getCodEmpresa(), params.getUf(), 9);

            // Besides the entry ICMS total, 8801 carries only the adjustment totals for other
            // credits, debit reversals and previous balance. The rest of the amount fields are
            // written as zero.
            out.write("8801" +
                    strInscricao +
                    StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") +
                    "N" +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curVLRICMS)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curOutrosCred)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curEstornoDeb)) +
                    NroPuro(StringUtils.formatNumeric("00000000000.00", curSaldoAnt)) +
                    "  "
            );
            out.write("\r\n");
            result++;

            // Clears the entry totals so that 8802 sums only the 5000–7999 rows. Without this,
            // 8802 would also include the entries already written in 8801.
            Registro8801_02_04_ZerarAcumuladores();

            // rs_Query is reassigned just below, so the first result set must be closed here. The
            // finally block only reaches the last one.
            JdbcUtils.closeResultSet(rs_Query);//Fecha o ResultSet atual para abrir o novo

            Query.setNamedParameter("CFOINI", 5000);
            Query.setNamedParameter("CFOFIM", 7999);
            rs_Query = new ResultSetDecorator(Query.executeQuery());

            while (rs_Query.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                Registro8801_02_04_Acumular(rs_Query);
            }

            out.write(
                    "8802" +
                            strInscricao +
                            StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") +
                            "N" +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curVLRICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curOutrosDeb)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curEstornoCred)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curICMSRETENCAO)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curSTFONTE)) +
                            "  "
            );
            out.write("\r\n");
            result++;

            ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());

            try {
                rs_queReg10.next();
                out.write("8804" +
                        strInscricao +
                        StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") +
                        "N" +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                        StringUtils.padr(rs_queReg10.getString("EMAIL"), 40) +
                        StringUtils.formatTimestamp(rs_queReg10.getTimestamp("DTABERTURA"), "yyyyMMdd") +
                        StringUtils.padr("", 4) +
                        "1" +
                        StringUtils.padr("", 27)
                );
                out.write("\r\n");
                result++;
            } finally {
                JdbcUtils.closeResultSet(rs_queReg10);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_Query);
        }

        return result;
    }

    /**
     * Adds the current row to the running totals. The caller must clear them first, or values from
     * the previous range carry over.
     */
    private void Registro8801_02_04_Acumular(ResultSet Query) throws Exception {
        curVLRCTB += Query.getDouble("VLRCTB");
        curBASEICMS += Query.getDouble("BASEICMS");
        curVLRICMS += Query.getDouble("VLRICMS");
        curISENTASICMS += Query.getDouble("ISENTASICMS");
        curOUTRASICMS += Query.getDouble("OUTRASICMS");
        curSTFONTE += Query.getDouble("STFONTE");
        curSTENTRADA += Query.getDouble("STENTRADA");
        curBASEIPI += Query.getDouble("BASEIPI");
        curVLRIPI += Query.getDouble("VLRIPI");
        curISENTASIPI += Query.getDouble("ISENTASIPI");
        curOUTRASIPI += Query.getDouble("OUTRASIPI");
        curICMSRETENCAO += Query.getDouble("ICMSRETENCAO");
    }

    private void Registro8801_02_04_ZerarAcumuladores() {
        curVLRCTB = 0;
        curBASEICMS = 0;
        curVLRICMS = 0;
        curISENTASICMS = 0;
        curOUTRASICMS = 0;
        curSTFONTE = 0;
        curSTENTRADA = 0;
        curBASEIPI = 0;
        curVLRIPI = 0;
        curISENTASIPI = 0;
        curOUTRASIPI = 0;
        curICMSRETENCAO = 0;

    }

	/**
	 * Writes the 7700 adjustment lines, the entry (80xx) and exit (82xx) summaries, the 85xx
	 * balance lines and the 8900 observation lines. Returns the number of lines written.
	 */
	private int Registro8880(SintegraBean params, BufferedWriter out) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 8880...");
		int result = 0;
		double curDeducoes = 0;
		double curOutrosCred = 0;
		double curEstornoCred = 0;
		double curOutrosDeb = 0;
		double curEstornoDeb = 0;
		double curTotCampo07_7700 = 0;
		double curSaldoAnt = 0;
		List<String> lisAux = new ArrayList<String>();
		boolean isNext;
		try {
			// Observations collected here are written as 8900 lines at the end. Clearing first
			// keeps a second run from writing them twice.
			memObs.clear();
			int SeqObs;
			int intSeqObs = 0;
			DynamicVO queTGFAJAVO = null;
			// Selecionando apurações do ICMS...
			try {
				FinderWrapper finderWrapper = new FinderWrapper("AjusteApuracao",
						"AJA.CODEMP = ? AND AJA.DTREF BETWEEN ? AND ? AND AJA.TIPIMPOSTO = 'C' AND AJA.TIPAPURACAO IN (2,3,6,7,12,9)");
				finderWrapper.setFinderArguments(new Object[] { params.getCodEmpresa(), params.getDtInicial(),
						params.getDtFinal() });
				Collection<?> entity = entityFacade.findByDynamicFinder("AjusteApuracao", finderWrapper);
				for (Object vo : entity) {			
					BackgroundProcess.getInstance().isCanceledProcess();
					queTGFAJAVO = (DynamicVO) vo;
									

					// Each adjustment type feeds one credit or debit total that is used later in
					// the 8500, 8510 and 8520 lines.
					if (queTGFAJAVO.asInt("TIPAPURACAO") == 2) {
						curOutrosDeb += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 3) {
						curEstornoCred += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 6) {
						curOutrosCred += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 7) {
						curEstornoDeb += queTGFAJAVO.asDouble("VLRAJUSTE");
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 9) {
						curSaldoAnt += queTGFAJAVO.asDouble("VLRAJUSTE");
						// Type 9 only adds to the opening balance used in 8510. It gets no 7700
						// line and no observation.
						continue;
					} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 12) {
						curDeducoes += queTGFAJAVO.asDouble("VLRAJUSTE");
					}
					String strApur = "";
					// Type 12 is written with subtype "13". The other types are written as their
					// own number padded to two digits, for example 2 becomes "02".
					if (queTGFAJAVO.asInt("TIPAPURACAO") == 12) {
						strApur = "13";
					} else {
						strApur = StringUtils.padl(queTGFAJAVO.asBigDecimal("TIPAPURACAO"), 2, '0');
					}

					if (!queTGFAJAVO.asString("OBSERVACAO").isEmpty()) {
						// Observation sequence numbers start at 1 and count only adjustments that
						// have text. An adjustment without text gets sequence 0 in its 7700 line.
						intSeqObs++;
						MemObsBean _memObs = new MemObsBean();
						SeqObs = intSeqObs;

						_memObs.setSequencia(new BigDecimal(intSeqObs));
						if (queTGFAJAVO.asInt("TIPAPURACAO") == 2) {
							_memObs.setLivro("40");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 3) {
							_memObs.setLivro("45");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 6) {
							_memObs.setLivro("50");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 7) {
							_memObs.setLivro("45");
						} else if (queTGFAJAVO.asInt("TIPAPURACAO") == 12) {
							_memObs.setLivro("57");
						}
						_memObs.setDATA(queTGFAJAVO.asTimestamp("DTREF"));
						_memObs.setObservacao(queTGFAJAVO.asString("OBSERVACAO"));
						memObs.add(_memObs);
					} else {
						SeqObs = 0;
					}

					// This total is subtracted from the exit ST total in field 3 of the 8530 line.
					if ((strApur.equals("07") && queTGFAJAVO.asString("CODAJUSTE").equals("B"))
							|| (strApur.equals("13") && queTGFAJAVO.asString("CODAJUSTE").equals("D"))) {
						curTotCampo07_7700 += queTGFAJAVO.asDouble("VLRAJUSTE");
					}

					fintSequencial88++;
					// Fixed-width layout: "88", a 9-digit sequence, "7700", a 2-digit subtype, the
					// adjustment code, the value, the period as yyyyMM, two 30-character process
					// fields, "00" and a 5-digit observation sequence.
					out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "7700" + strApur
							+ queTGFAJAVO.asString("CODAJUSTE")
							+ NroPuro(
									StringUtils.formatNumeric("00000000000.00", queTGFAJAVO.asBigDecimal("VLRAJUSTE")))
							+ StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM")
							+ StringUtils.padr(queTGFAJAVO.asString("NUMPROCESSO"), 30)
							+ StringUtils.padr(queTGFAJAVO.asString("ORIGPROCESSO"), 30) + "00"
							+ StringUtils.padl(Integer.valueOf(SeqObs), 5, '0'));

					out.write("\r\n");
					result++;
				}
			} catch (ObjectNotFoundException e) {
			}
			NativeSql query = null;
			ResultSetDecorator rsQuery = null;

			try {
				isNext = false;
				// Totalizando entradas...
				Registro8880_ZerarAcumuladores();
				query = dmSintegra.queTotCFO();
				query.setNamedParameter("CODEMP", params.getCodEmpresa());
				query.setNamedParameter("DTINI", params.getDtInicial());
				query.setNamedParameter("DTFIM", params.getDtFinal());
				// CFOP range 1000 to 3999 selects entries. The same query is run again later with
				// 5000 to 7999 for exits.
				query.setNamedParameter("CFOINI", Integer.valueOf(1000));
				query.setNamedParameter("CFOFIM", Integer.valueOf(3999));
				
				// The cursor must be scrollable because beforeFirst rewinds it for each subtype
				// and again for the grand total.
				query.setScrollableResult(true);
				rsQuery = new ResultSetDecorator(query.executeQuery());

				/* Entradas */
				lisAux.clear();
				lisAux.add("8000");
				lisAux.add("8001");
				lisAux.add("8002");
				for (String strlist : lisAux) {
					BackgroundProcess.getInstance().isCanceledProcess();
					Registro8880_ZerarAcumuladores();
					// each subtype scans all rows again
					if (isNext) {
						rsQuery.beforeFirst();
					}
					while (rsQuery.next()) {
						isNext = true;
						BackgroundProcess.getInstance().isCanceledProcess();
						if (rsQuery.getString("TIPO").equals(strlist)) {
							Registro8880_Gravar(strlist + "00", rsQuery, out);
							result++;
							Registro8880_Acumular(rsQuery);
						}
					}
					// A subtotal line is written even when no row matched, so every subtype has
					// one, with zeros if empty.
					Registro8880_GravarAcumulado(strlist + "01", out);
					result++;

					// Only subtype 8001 is followed by the extra 800102 total, which comes from
					// its own query.
					if (strlist.equals("8001")) {
						Registro8880_ZerarAcumuladores();
						dmSintegra.queTotEntSudeste().setNamedParameter("CODEMP", params.getCodEmpresa());
						dmSintegra.queTotEntSudeste().setNamedParameter("DTINI", params.getDtInicial());
						dmSintegra.queTotEntSudeste().setNamedParameter("DTFIM", params.getDtFinal());
						ResultSetDecorator rs_queTotEntSudeste = new ResultSetDecorator(
								dmSintegra.queTotEntSudeste().executeQuery());
						try {
							while (rs_queTotEntSudeste.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();
								Registro8880_Acumular(rs_queTotEntSudeste);
							}
							/* Totalizando entradas do Sudeste... */
							Registro8880_GravarAcumulado("800102", out);
							result++;
						} finally {
							JdbcUtils.closeResultSet(rs_queTotEntSudeste);
						}
					}
				}

				/* Totalizador de entradas */
				Registro8880_ZerarAcumuladores();
				// The 8010 total adds up every row in the range, not only the rows of subtypes
				// 8000 to 8002.
				if (isNext) {
					rsQuery.beforeFirst();
					while (rsQuery.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						Registro8880_Acumular(rsQuery);
					}
				}
				// Saved before the accumulators are reset. The 8530 line needs the entry ST after
				// the exit totals have replaced it.
				double CurIcmsSubstitutoEntradas = curSTENTRADA;
				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8010" + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRCTB)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTFONTE)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTENTRADA)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASIPI))));
				result++;
				
				out.write("\r\n");
				// The entry ICMS is the credit used in 8510.
				double curCred = curVLRICMS;
				// Totalizando saídas...
				Registro8880_ZerarAcumuladores();
				// Closed before the query runs again, because rsQuery is then reassigned to the
				// exit result.
				JdbcUtils.closeResultSet(rsQuery);
					
				isNext = false;
				query.setNamedParameter("CFOINI", Integer.valueOf(5000));
				query.setNamedParameter("CFOFIM", Integer.valueOf(7999));
				
				rsQuery = new ResultSetDecorator(query.executeQuery());

				lisAux.clear();
				lisAux.add("8200");
				lisAux.add("8201");
				lisAux.add("8202");
				for (String StrLine : lisAux) {
					BackgroundProcess.getInstance().isCanceledProcess();
					Registro8880_ZerarAcumuladores();
					// each subtype scans all rows again
					if (isNext) {
						rsQuery.beforeFirst();
					}
					while (rsQuery.next()) {
						isNext = true;
						BackgroundProcess.getInstance().isCanceledProcess();
						if (rsQuery.getString("TIPO").equals(StrLine)) {
							Registro8880_Gravar(StrLine + "00", rsQuery, out);
							result++;
							Registro8880_Acumular(rsQuery);
						}
					}
					Registro8880_GravarAcumulado(StrLine + "01", out);
					result++;
				}
				/* Total de saída */
				Registro8880_ZerarAcumuladores();
				if (isNext) {
					rsQuery.beforeFirst();
					while (rsQuery.next()) {
						BackgroundProcess.getInstance().isCanceledProcess();
						Registro8880_Acumular(rsQuery);
					}
				}
				double curICMSSubstitutoSaidas = curSTFONTE;
								
				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8210" + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRCTB)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTFONTE)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTENTRADA)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASICMS)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASIPI)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASIPI))));

				out.write("\r\n");
				// The exit ICMS is the debit, and the exit ST fonte is field 8 of 8210.
				double curDeb = curVLRICMS;
				double curTotCampo08_8210 = curSTFONTE;
				result++;

				double curTotDeb = curDeb + curOutrosDeb + curEstornoCred;

				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8500"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOutrosDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curEstornoCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curTotDeb))));
				out.write("\r\n");
				result++;

				// The total credit includes the opening balance. The subtotal written in field 4
				// of 8510 does not.
				double curTotCred = curSaldoAnt + curCred + curOutrosCred + curEstornoDeb;

				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8510"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOutrosCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curEstornoDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curCred + curOutrosCred + curEstornoDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSaldoAnt)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSaldoAnt + curCred + curOutrosCred + curEstornoDeb))));
				out.write("\r\n");
				
				result++;

				double curARecolher = 0;

				// A credit surplus is carried over and nothing is due. Otherwise the amount due is
				// the debit balance minus deductions, never below zero. For example, debits 1000,
				// credits 400 and deductions 700 give a balance of 600 and an amount due of 0.
				if (curTotCred > curTotDeb) {
					curCred = curTotCred - curTotDeb;
					curDeb = 0;
					curARecolher = 0;
				} else {
					curCred = 0;
					curDeb = curTotDeb - curTotCred;
					curARecolher = curDeb - curDeducoes;
					if (curARecolher < 0) {
						curARecolher = 0;
					}
				}

				fintSequencial88++;
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8520"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curCred)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curDeb)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curDeducoes)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curARecolher))));
				out.write("\r\n");
				
				result++;
								
				fintSequencial88++;
				// The last field is the sum of entry ST, exit ST, their net difference and the
				// ICMS due. The two zero fields are not part of that sum.
				out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8530"
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(CurIcmsSubstitutoEntradas)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curICMSSubstitutoSaidas)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curTotCampo08_8210 - curTotCampo07_7700)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Integer.valueOf(0)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Integer.valueOf(0)))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(CurIcmsSubstitutoEntradas + curICMSSubstitutoSaidas + (curTotCampo08_8210 - curTotCampo07_7700) + curARecolher)))
						);
				out.write("\r\n");
								
				result++;

				// One line per collected observation, in the order collected. The sequence here
				// matches the number written in the matching 7700 line.
				for (int index = 0; index < memObs.size(); index++) {
					BackgroundProcess.getInstance().isCanceledProcess();
					fintSequencial88++;
					out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + "8900"
							+ StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM")
							+ StringUtils.padl(memObs.get(index).getSequencia(), 5)
							+ memObs.get(index).getLivro() + StringUtils.padr("", 14)
							+ StringUtils.padl("0", 12, '0') + StringUtils.padr("", 2)
							+ StringUtils.formatTimestamp(memObs.get(index).getDATA(), "yyyyMMdd")
							+ StringUtils.padr("", 20) + StringUtils.padl("0", 5, '0') + StringUtils.padr("", 20)
							+ StringUtils.padl("0", 4, '0') + StringUtils.padr("", 30)
							+ StringUtils.padr(memObs.get(index).getObservacao(), 70));

					out.write("\r\n");
					result++;
				}
			} finally {
				JdbcUtils.closeResultSet(rsQuery);
			}
		} finally {
			// lisAux is emptied even when an exception is thrown.
			lisAux.clear();
		}
		return result;
	}

	/**
	 * Writes one subtotal line from the current accumulators, with the subtype followed by "0000".
	 * Field order is fixed: ST fonte comes before ST entrada, and the IPI fields come last.
	 */
	private void Registro8880_GravarAcumulado(String subtipo, BufferedWriter out) throws Exception {
		fintSequencial88++;
		out.write("88" + StringUtils.padl(Integer.valueOf(fintSequencial88), 9, '0') + subtipo + "0000" 
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRCTB)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTFONTE)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curSTENTRADA)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASICMS)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curBASEIPI)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curVLRIPI)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curISENTASIPI)))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Double.valueOf(curOUTRASIPI))));
		
		out.write("\r\n");
	}

	/**
	 * Adds one row to the shared totals. A SQL NULL column is read by getDouble as 0, so it does
	 * not change the sum.
	 */
	private void Registro8880_Acumular(ResultSet Query) throws Exception {
		curVLRCTB += Query.getDouble("VLRCTB");
		curBASEICMS += Query.getDouble("BASEICMS");
		curVLRICMS += Query.getDouble("VLRICMS");
		curISENTASICMS += Query.getDouble("ISENTASICMS");
		curOUTRASICMS += Query.getDouble("OUTRASICMS");
		curSTFONTE += Query.getDouble("STFONTE");
		curSTENTRADA += Query.getDouble("STENTRADA");
		curBASEIPI += Query.getDouble("BASEIPI");
		curVLRIPI += Query.getDouble("VLRIPI");
		curISENTASIPI += Query.getDouble("ISENTASIPI");
		curOUTRASIPI += Query.getDouble("OUTRASIPI");
	}

	/*
	 * Grava os Registros do Tipo 88 de Acumulacao quebrado por CFOP
	 */
	private void Registro8880_Gravar(String subtipo, ResultSet Query, BufferedWriter out) throws Exception {

		// One counter numbers every type 88 line. It is incremented before each write and
		// zero-padded to 9 digits.
		fintSequencial88++;
		out.write("88"
				+ StringUtils.padl(fintSequencial88, 9, '0')
				+ subtipo
				+ StringUtils.padl(Query.getBigDecimal("CODCFO"), 4, '0')
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRCTB")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("BASEICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("STFONTE")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("STENTRADA")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("ISENTASICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("OUTRASICMS")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("BASEIPI")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRIPI")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("ISENTASIPI")))
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("OUTRASIPI"))));

		// Each record ends with CRLF.
		out.write("\r\n");
	}

	/*
	 * Zera os acumuladores de valores do Registro 88
	 */
	private void Registro8880_ZerarAcumuladores() {

		curVLRCTB = 0;
		curBASEICMS = 0;
		curVLRICMS = 0;
		curISENTASICMS = 0;
		curOUTRASICMS = 0;

		curSTFONTE = 0;
		curSTENTRADA = 0;
		curBASEIPI = 0;
		curVLRIPI = 0;
		curISENTASIPI = 0;
		curOUTRASIPI = 0;
	}

	/*
	 * Gerar o Registro 88 - 74 nao qualifica 00 / CODIGOPOSSE / NCM / TIPOITEM / Q /
	 * VLRCUSTO
	 */
	private int Registro887400(SintegraBean params, BufferedWriter out) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 7400...");

		int result = 0;

		// Each qualification below reads element 0, so an empty map must return here with zero
		// lines written.
		if (memReg74.isEmpty()) {
			return result;
		}

		// Converter o Map para Lista
		List<MemReg74Bean> _memReg74 = new ArrayList<MemReg74Bean>();
		_memReg74.addAll(memReg74.values());

		// Qualificacao = 1 Por Tipo de Item
		Collections.sort(_memReg74, new Comparator<MemReg74Bean>() {
			public int compare(MemReg74Bean o1, MemReg74Bean o2) {
				return o1.getTIPOITEM().compareTo(o2.getTIPOITEM());
			}
		});

		int index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra("0", " ", _memReg74.get(index).getTIPOITEM());
		String strQualificacao = "1";
		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (_memReg74.get(index).getTIPOITEM().equals(strTipoItemAnt)) {
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			} else {
				// The key changed, so write the finished group's total, then start the new group
				// with the current item's cost.
				Registro887400_FinalizarQuebra(strQualificacao, out);
				result++;
				Registro887400_IniciarQuebra("0", " ", _memReg74.get(index).getTIPOITEM());
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			}
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		// Qualificacao = 2 Por NCM
		Collections.sort(_memReg74, new Comparator<MemReg74Bean>() {
			public int compare(MemReg74Bean o1, MemReg74Bean o2) {
				return o1.getNCM().compareTo(o2.getNCM());
			}
		});

		index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra("0", _memReg74.get(index).getNCM(), "0");
		strQualificacao = "2";
		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (_memReg74.get(index).getNCM().equals(strNCMAnt)) {
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			} else {
				Registro887400_FinalizarQuebra(strQualificacao, out);
				result++;
				Registro887400_IniciarQuebra("0", _memReg74.get(index).getNCM(), "0");
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			}
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		// Qualificacao = 3 Por Codigo Posse
		Collections.sort(_memReg74, new Comparator<MemReg74Bean>() {
			public int compare(MemReg74Bean o1, MemReg74Bean o2) {
				return o1.getCODIGOPOSSE().compareTo(o2.getCODIGOPOSSE());
			}
		});

		index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra(_memReg74.get(index).getCODIGOPOSSE(), " ", "0");
		strQualificacao = "3";

		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if (_memReg74.get(index).getCODIGOPOSSE().compareTo(strCodigoPosseAnt) == 0) {
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			} else {
				Registro887400_FinalizarQuebra(strQualificacao, out);
				result++;
				Registro887400_IniciarQuebra(_memReg74.get(index).getCODIGOPOSSE(), " ", "0");
				curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			}
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		// Qualificacao = 9 Total Geral
		index = 0;
		// Iniciando a quebra
		Registro887400_IniciarQuebra("0", " ", "0");
		strQualificacao = "9";

		while (index < _memReg74.size()) {
			BackgroundProcess.getInstance().isCanceledProcess();
			curSomaValor = curSomaValor.add(_memReg74.get(index).getVLRCUSTO());
			index++;
		}

		// Finalizando ultima quebra
		Registro887400_FinalizarQuebra(strQualificacao, out);
		result++;

		return result;
	}

	/**
	 * Keys not being grouped on keep fixed fillers ("0", " ", "0"). Only NCM is padded, to 8;
	 * posse and tipo are written as stored.
	 */
	private void Registro887400_FinalizarQuebra(String strQualificacao, BufferedWriter out) throws Exception {

		fintSequencial88++;

		out.write("88"
				+ StringUtils.padl(fintSequencial88, 9, '0')
				+ "74"
				+ "00"
				+ strCodigoPosseAnt
				+ StringUtils.padr(strNCMAnt, 8, ' ')
				+ strTipoItemAnt
				+ strQualificacao
				+ NroPuro(StringUtils.formatNumeric("00000000000.00", curSomaValor)));

		out.write("\r\n");
	}

	/**
	 * Resets the running sum, so callers add the current item afterwards.
	 */
	private void Registro887400_IniciarQuebra(String CodigoPosse, String NCM, String TipoItem) {

		strCodigoPosseAnt = CodigoPosse;
		strNCMAnt = NCM;
		strTipoItemAnt = TipoItem;
		curSomaValor = BigDecimal.ZERO;
	}

	/*
	 * Gera o Registro 88 Tipo 1500 quebra = 00 / SALDO CREDOR (0 / 1)
	 */
	private int Registro881500(SintegraBean params, BufferedWriter out) throws Exception {

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 881500...");

		// These locals hide the instance fields of the same name, so the field curVLRCTB is not
		// touched here.
		MutableDouble curVLRCTB = new MutableDouble(0.0);
		MutableDouble curSaidasRetirar = new MutableDouble(0.0);
		MutableDouble curEntradasRetirar = new MutableDouble(0.0);

		double CurTotalEntradas = 0;
		double curTotalSaidas = 0;
		double VA = 0;

		// The sequence number is taken before any query runs, so it is consumed even if the
		// queries fail.
		fintSequencial88++;

		Registro881500_ZerarAcumuladores(curVLRCTB, curSaidasRetirar, curEntradasRetirar);

		NativeSql query = dmSintegra.queTotCFO();

		query.setNamedParameter("CODEMP", params.getCodEmpresa());
		query.setNamedParameter("DTINI", params.getDtInicial());
		query.setNamedParameter("DTFIM", params.getDtFinal());

		// Calculando somatorio das entradas
		query.setNamedParameter("CFOINI", 1000);
		query.setNamedParameter("CFOFIM", 3999);
		ResultSetDecorator rs_Query = new ResultSetDecorator(query.executeQuery());

		try {

			while (rs_Query.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Registro881500_Acumular(rs_Query, curVLRCTB, curSaidasRetirar, curEntradasRetirar);
			}

			// Example: rows worth 1000.00, of which 200.00 carry listed codes, give entradas of
			// 800.00.
			CurTotalEntradas = curVLRCTB.doubleValue() - curEntradasRetirar.doubleValue();

			// Zera acumuladores para o somatorio das saidas
			Registro881500_ZerarAcumuladores(curVLRCTB, curSaidasRetirar, curEntradasRetirar);
			// Closed before re-running the same query. The finally block closes whichever result
			// set is current.
			JdbcUtils.closeResultSet(rs_Query);

			// Calculando somatorio das saidas
			query.setNamedParameter("CFOINI", 5000);
			query.setNamedParameter("CFOFIM", 7999);

			rs_Query = new ResultSetDecorator(query.executeQuery());
			while (rs_Query.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				Registro881500_Acumular(rs_Query, curVLRCTB, curSaidasRetirar, curEntradasRetirar);
			}

			curTotalSaidas = curVLRCTB.doubleValue() - curSaidasRetirar.doubleValue();
			// Positive when net saidas exceed net entradas.
			VA = curTotalSaidas - CurTotalEntradas;

			String Campo07 = null;

			if (VA < 0) {
				// A negative difference is written as thirteen '8' characters instead of a value.
				Campo07 = StringUtils.padl("8", 13, '8');
			} else {
				Campo07 = NroPuro(StringUtils.formatNumeric("00000000000.00", VA));
			}

			Calendar date = Calendar.getInstance();
			date.setTime(params.getDtInicial());

			out.write("88"
					+ StringUtils.padl(fintSequencial88, 9, '0')
					+ "1500"
					+ String.valueOf(date.get(Calendar.YEAR) - 1)
					+ "1231"
					+ StringUtils.padl("0", 6, '0')
					+ Campo07);

			out.write("\r\n");

		} finally {
			JdbcUtils.closeResultSet(rs_Query);
		}

		return 1;
	}

	/*
	 * Acumula os valores das notas sobre os campos de saldo credor
	 */
	private void Registro881500_Acumular(ResultSet Query, MutableDouble curVLRCTB, MutableDouble curSaidasRetirar, MutableDouble curEntradasRetirar) throws Exception {

		// Every row counts toward VLRCTB, and only the listed codes are also added to a deduction.
		// Both deductions accumulate on both passes, but only curEntradasRetirar is used after the
		// 1000–3999 pass and only curSaidasRetirar after the 5000–7999 pass.
		curVLRCTB.setValue(curVLRCTB.doubleValue() + Query.getDouble("VLRCTB"));

		switch (Query.getInt("CODCFO")) {
		case 1111:
		case 1113:
		case 1406:
		case 1551:
		case 1552:
		case 1553:
		case 1554:
		case 1555:
		case 1601:
		case 1602:
		case 1603:
		case 1604:
		case 1919:
		case 1923:
		case 1924:
		case 1933:
		case 2111:
		case 2113:
		case 2406:
		case 2551:
		case 2552:
		case 2553:
		case 2554:
		case 2555:
		case 2603:
		case 2919:

		case 2923:
		case 2924:
		case 3551:
		case 3553:

			curEntradasRetirar.setValue(curEntradasRetirar.doubleValue() + Query.getDouble("VLRCTB"));
			break;

		case 5111:
		case 5112:
		case 5113:
		case 5114:
		case 5122:
		case 5123:
		case 5412:
		case 5551:

		case 5552:
		case 5553:
		case 5554:
		case 5555:
		case 5601:
		case 5602:
		case 5603:
		case 5919:
		case 5922:
		case 5923:
		case 5924:
		case 5929:
		case 5932:
		case 5933:

		case 6111:
		case 6112:
		case 6113:
		case 6114:
		case 6122:
		case 6123:
		case 6412:
		case 6551:
		case 6552:
		case 6553:
		case 6554:
		case 6555:
		case 6603:
		case 6919:
		case 6922:
		case 6923:
		case 6924:

		case 6929:
		case 6932:
		case 7551:
		case 7553:

			curSaidasRetirar.setValue(curSaidasRetirar.doubleValue() + Query.getDouble("VLRCTB"));
			break;
		}
	}

	/*
	 * Zerar os acumuladores
	 */
	private void Registro881500_ZerarAcumuladores(MutableDouble curVLRCTB, MutableDouble curSaidasRetirar, MutableDouble curEntradasRetirar) {

		curVLRCTB.setValue(0.0);
		curSaidasRetirar.setValue(0.0);
		curEntradasRetirar.setValue(0.0);
	}

	/*
	 * Registro 88 Tipo 1040 Gera uma linha para cada alteracao do cadastro durante o
	 * periodo.
	 */
	private int Registro881040(SintegraBean params, BufferedWriter out) throws Exception {

		ResultSetDecorator rs_queTGFPAR;
		ResultSetDecorator rs_queTSIALT;

		Timestamp datInicial;
		Timestamp datFinal;
		String datAcaoAnt;
		String strInsc;
		String strRazaoSocial;

		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 1040...");

		boolean EhPernambuco = EhEmpresaPernambuco(params.getCodEmpresa());

		// Each partner yields one line for the whole period when its RAZAOSOCIAL did not change,
		// else one line per distinct day with changes. Partners without a TGFPAR row produce no
		// line.
		for (MemCliParcBean internalCliParc : this.cliParc88.values()) {

			BackgroundProcess.getInstance().isCanceledProcess();
			rs_queTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(), internalCliParc.getCODPARC());
			try {

				if (!rs_queTGFPAR.next()) {
					continue;
				}

				strInsc = rs_queTGFPAR.getString("INSC_ESTADUAL").trim();

				// Inscricao nao informada
				if (ehIsento(strInsc)) {
					strInsc = StringUtils.padr("ISENTO", 14);
				} else {
					// For a Pernambuco company, a partner with TIPPESSOA "F" whose CLASSIFICMS is
					// not "P" is written as ISENTO even when an inscription is on file.
					if (EhPernambuco && rs_queTGFPAR.getString("TIPPESSOA").equals("F") && !rs_queTGFPAR.getString("CLASSIFICMS").equals("P")) {
						strInsc = StringUtils.padr("ISENTO", 14);
					} else {
						strInsc = StringUtils.padr(NroPuroIE(strInsc), 14);
					}
				}

				Calendar date = Calendar.getInstance();

				rs_queTSIALT = dmSintegra.AbreTSIALT("TGFPAR", internalCliParc.getCODPARC().intValue(), "RAZAOSOCIAL", params.getDtInicial(), params.getDtFinal());
				try {

					strRazaoSocial = "";

					// Sem alteracao na razao social no periodo: usa a do cadastro.
					if (!rs_queTSIALT.next()) {
						datInicial = params.getDtInicial();
						datFinal = params.getDtFinal();

						// Trimmed and padded to 35 characters. CGC below is right-padded with '0'
						// to 14.
						strRazaoSocial = StringUtils.padr(rs_queTGFPAR.getString("RAZAOSOCIAL").trim(), 35, " ");

						fintSequencial88++;

						out.write("88"
								+ StringUtils.padl(fintSequencial88, 9, '0')
								+ "1040"
								+ StringUtils.padr(rs_queTGFPAR.getString("CGC").trim(), 14, '0')
								+ strInsc
								+ StringUtils.padr(rs_queTGFPAR.getString("UF"), 2, ' ')
								+ strRazaoSocial
								+ StringUtils.formatTimestamp(datInicial, "yyyyMMdd")
								+ StringUtils.formatTimestamp(datFinal, "yyyyMMdd")
								+ StringUtils.copy(internalCliParc.getSITUACAO().toString(), 1, 1));

						out.write("\r\n");
						result++;
					} else {
						datInicial = params.getDtInicial();

						// The emptiness test above consumed the first row, so rewind to let the
						// outer loop start at it. These cursor moves need a scrollable result set.
						rs_queTSIALT.beforeFirst();
						while (rs_queTSIALT.next()) {
							BackgroundProcess.getInstance().isCanceledProcess();

							datAcaoAnt = StringUtils.formatTimestamp(rs_queTSIALT.getTimestamp("DHACAO"), "yyyyMMdd");
							// Steps back so the inner loop re-reads the current row. All changes
							// recorded on the same day form one group, and the last CONTEUDO of
							// that day is the one written.
							rs_queTSIALT.previous();
							while (rs_queTSIALT.next() && StringUtils.formatTimestamp(rs_queTSIALT.getTimestamp("DHACAO"), "yyyyMMdd").compareTo(datAcaoAnt) == 0) {
								BackgroundProcess.getInstance().isCanceledProcess();
								strRazaoSocial = StringUtils.padr(rs_queTSIALT.getString("CONTEUDO").trim(), 35, " ");
							}
							// The inner loop stops one row past the group, or past the end, so
							// this steps back to the group's last row.
							rs_queTSIALT.previous();

							// With no later change, the segment runs to the period end and the
							// cursor is parked on the last row so the outer next() ends the loop.
							// Otherwise the segment ends the day before the next change, and the
							// cursor steps back so the outer next() lands on that change.
							if (!rs_queTSIALT.next()) {
								datFinal = params.getDtFinal();
								rs_queTSIALT.last();
							} else {
								date.setTime(rs_queTSIALT.getTimestamp("DHACAO"));
								date.add(Calendar.DATE, -1);
								datFinal = new Timestamp(date.getTime().getTime());

								rs_queTSIALT.previous();
							}
							fintSequencial88++;

							out.write("88"
									+ StringUtils.padl(fintSequencial88, 9, '0')
									+ "1040"
									+ StringUtils.padr(rs_queTGFPAR.getString("CGC").trim(), 14, '0')
									+ strInsc
									+ StringUtils.padr(rs_queTGFPAR.getString("UF"), 2, ' ')
									+ strRazaoSocial
									+ StringUtils.formatTimestamp(datInicial, "yyyyMMdd")
									+ StringUtils.formatTimestamp(datFinal, "yyyyMMdd")
									+ StringUtils.copy(internalCliParc.getSITUACAO().toString(), 1, 1));

							out.write("\r\n");
							result++;

							// The next segment starts the day after this one ends. Example:
							// changes on day 10 and day 20 of a period from day 1 to day 31 give
							// two lines, days 1–19 and 20–31. The first starts at the period
							// start, not at the first change.
							date.setTime(datFinal);
							date.add(Calendar.DATE, 1);
							datInicial = new Timestamp(date.getTime().getTime());
						}
					}

				} finally {
					JdbcUtils.closeResultSet(rs_queTSIALT);
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queTGFPAR);
			}
		}
		return result;
	}

	private int Registro8810_00_10_20_30(SintegraBean params, BufferedWriter out) throws Exception {
		String strSubstituto = "N";

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 00 10 20 30...");

		if (params.getFinalidade_arquivo().compareTo(BigDecimal.ONE) == 0 || params.getFinalidade_arquivo().intValue() == 2)
			strSubstituto = "S";

		this.fintSequencial88++;

		out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1000" + StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMM") + strSubstituto + "S" + "N");

		out.write("\r\n");

		// empresa
		ResultSetDecorator rs_queReg10 = this.AbreQueryInt(this.dmSintegra.queReg10(), params.getCodEmpresa());

		try {
			if (!rs_queReg10.next())
				throw new Exception("Empresa " + params.getCodEmpresa().toString() + " não foi localizada!");

			this.fintSequencial88++;
			out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1010" + StringUtils.padr(StringUtils.copy(rs_queReg10.getString("RAZAO_SOCIAL"), 1, 35), 35)
					+ this.getInscEstadRemetente(params.getCodEmpresa(), params.getUf(), 14, true, rs_queReg10) + this.getCGCRemetente(params.getCodEmpresa(), rs_queReg10)
					+ StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("TELEFONE")), 14, '0') + StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("FAX")), 13, '0') + StringUtils.padl("0", 6, '0')
					+ StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("CEP")), 8, '0') + StringUtils.padr(rs_queReg10.getString("EMAIL"), 50));
			out.write("\r\n");
			this.fintSequencial88++;
			// contato
			out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1020" + StringUtils.padr(StringUtils.copy(rs_queReg10.getString("PRINCTITULAR"), 1, 40), 40)
					+ StringUtils.padr(rs_queReg10.getString("CPFRESP"), 11) + StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("TELEFONE")), 14, '0') + StringUtils.padr("", 50));

			out.write("\r\n");

			String strCRC;
			if (rs_queReg10.getString("UFCRCCONTADOR").trim().isEmpty())
				strCRC = StringUtils.padr(rs_queReg10.getString("CRCCONTADOR"), 10);
			else
				strCRC = StringUtils.padr(rs_queReg10.getString("UFCRCCONTADOR"), 2) + StringUtils.padr(rs_queReg10.getString("CRCCONTADOR"), 8);
			this.fintSequencial88++;
			// contador
			out.write("88" + StringUtils.padl(Integer.valueOf(this.fintSequencial88), 9, '0') + "1030" + StringUtils.padr(rs_queReg10.getString("NOMECONTADOR"), 50)
					+ StringUtils.padr(rs_queReg10.getString("CPFCONTADOR"), 11) + strCRC + StringUtils.padl(this.NroPuroIE(rs_queReg10.getString("TELCONTADOR")), 13, '0') + StringUtils.padl("0", 13, '0') + StringUtils.padl("0", 13, '0') + StringUtils.padl("0", 6, '0') + StringUtils.padr(rs_queReg10.getString("EMAILCONTADOR"), 50));
			out.write("\r\n");
		} finally {
			if (rs_queReg10 != null)
				JdbcUtils.closeResultSet(rs_queReg10);
		}
		return 4;
	}

	private int Registro88Software(SintegraBean params, BufferedWriter out) throws Exception {
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 Software...");

		out.write("88" + "SF" + StringUtils.padl("FORNECEDOR EXEMPLO DE SOFTWARES S/A", 35) + StringUtils.padl("2", 1, '0') + "00000000000000" + "000000000000000000" + "000"
				+ StringUtils.padr("SUPORTE@FORNECEDOR.EXAMPLE", 50) + "1");
		out.write("\r\n");
		return 1;
	}

	private int Registro88Contador(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		DynamicVO queReg88Contador = null;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 Contador...");

		try {
			queReg88Contador = (DynamicVO) this.entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", params.getCodEmpresa());
		} catch (ObjectNotFoundException e) {
			return result;
		}

		String strCRC = "";
		if (StringUtils.isEmpty(queReg88Contador.asString("UFCRCCONTADOR")))
			strCRC = StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 10);
		else
			strCRC = StringUtils.padr(queReg88Contador.asString("UFCRCCONTADOR"), 2) + StringUtils.padr(queReg88Contador.asString("CRCCONTADOR"), 8);

		out.write("88" + // Fixo
				"EC" + // Fixo
				StringUtils.padr(queReg88Contador.asString("NOMECONTADOR"), 39) + StringUtils.padr(queReg88Contador.asString("CPFCONTADOR"), 11) + strCRC
				+ StringUtils.padr(queReg88Contador.asString("TELCONTADOR"), 11) + StringUtils.padr(queReg88Contador.asString("EMAILCONTADOR"), 50) + (queReg88Contador.asString("ALTCONTADOR").equals("S") ? "0" : "1"));
		out.write("\r\n");
		result++;
		return result;
	}

	private int Registro88SP5(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 SP5...");

		this.dmSintegra.queReg88SP5().setNamedParameter("CODEMP", params.getCodEmpresa());
		this.dmSintegra.queReg88SP5().setNamedParameter("DTINI", params.getDtInicial());
		this.dmSintegra.queReg88SP5().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg88SP5 = new ResultSetDecorator(this.dmSintegra.queReg88SP5().executeQuery());

		try {
			while (rs_queReg88SP5.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				this.Modelo = this.dmTSI.getCodModDocGov(rs_queReg88SP5.getBigDecimal("CODMODDOC"));
				this.Nota = this.getNumeroNota(rs_queReg88SP5.getBigDecimal("NUMNOTA"));
				this.NUNOTA = rs_queReg88SP5.getBigDecimal("NUNOTA");
				this.carregarCGCInscUF(rs_queReg88SP5, params.getCodEmpresa(), params);
				this.strSerie = this.getSerie(rs_queReg88SP5.getString("SERIENOTA"));
				this.strCFOP = StringUtils.padl(rs_queReg88SP5.getBigDecimal("CODCFO"), 4, '0');
				this.Gravar_Registro88SP5(rs_queReg88SP5, params, out);
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg88SP5);
		}
		return result;
	}

	private void Gravar_Registro88SP5(ResultSetDecorator Query, SintegraBean params, BufferedWriter out) throws Exception {
		out.write("88SP05" + this.CGC + this.InscEstadual + StringUtils.formatTimestamp(Query.getTimestamp("DHMOV"), "yyyyMMdd") + this.UF + this.Modelo + StringUtils.padr(this.strSerie, 3)
				+ StringUtils.padl(this.Nota.abs(), 6, '0') + this.strCFOP + StringUtils.padl(params.getSituacao_SP5(), 1, '0') + StringUtils.formatTimestamp(Query.getTimestamp("DTDOC"), "yyyyMMdd") + StringUtils.pad("", 58));
		out.write("\r\n");
	}

	private int Registro88SP4(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88SP4...");

		this.dmSintegra.queReg88SP4().setNamedParameter("CODEMP", params.getCodEmpresa());
		this.dmSintegra.queReg88SP4().setNamedParameter("DTINI", params.getDtInicial());
		this.dmSintegra.queReg88SP4().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg88SP4 = new ResultSetDecorator(this.dmSintegra.queReg88SP4().executeQuery());

		try {
			while (rs_queReg88SP4.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.Modelo = this.dmTSI.getCodModDocGov(rs_queReg88SP4.getBigDecimal("CODMODDOC"));
				this.Nota = this.getNumeroNota(rs_queReg88SP4.getBigDecimal("NUMNOTA"));
				this.NUNOTA = rs_queReg88SP4.getBigDecimal("NUNOTA");
				this.carregarCGCInscUF(rs_queReg88SP4, params.getCodEmpresa(), params);
				this.strSerie = this.getSerie(rs_queReg88SP4.getString("SERIENOTA"));
				this.strCFOP = StringUtils.padl(rs_queReg88SP4.getBigDecimal("CODCFO"), 4, '0');
				this.strCancelamento = (this.NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N";

				if (rs_queReg88SP4.getString("ORIGEM").equals("E")) {
					CabecalhoNotaVO rs_queCIFFOB = (CabecalhoNotaVO) this.entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.NUNOTA, CabecalhoNotaVO.class);
					this.strCIFFOB = "2";
					if (!StringUtils.isEmpty(rs_queCIFFOB.getCIF_FOB()))
						if (ComercialUtils.isFreteCIF(rs_queCIFFOB.getCIF_FOB()))
							this.strCIFFOB = "1";
				} else {
					this.strCIFFOB = "1";
				}
				if (rs_queReg88SP4.getString("UFORIGEM").equals(rs_queReg88SP4.getString("UFDESTINO")) || rs_queReg88SP4.getString("UFORIGEM").equals("EX")) {
					this.strAliqSaida = "0000";
					this.strMicro = "0";
				} else {
					this.dmSintegra.queAliqInt().setNamedParameter("UFDESTINO", rs_queReg88SP4.getString("UFDESTINO"));

					ResultSetDecorator rs_queAliqInt = new ResultSetDecorator(this.dmSintegra.queAliqInt().executeQuery());

					try {
						BigDecimal ALIQUOTA = BigDecimal.ZERO;
						if (rs_queAliqInt.next())
							ALIQUOTA = rs_queAliqInt.getBigDecimal("ALIQUOTA");
						this.strAliqSaida = this.NroPuro(StringUtils.formatNumeric("00.00", ALIQUOTA));

						ResultSetDecorator rs_quePerfilMicroEmp = this.AbreQueryInt(this.dmSintegra.quePerfilMicroEmp(), rs_queReg88SP4.getBigDecimal("CODPARC"));
						try {
							this.strMicro = "2";
							if (rs_quePerfilMicroEmp.next()) {
								this.strMicro = "1";
							}
						} finally {
							JdbcUtils.closeResultSet(rs_quePerfilMicroEmp);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queAliqInt);
					}
				}
				this.Gravar_Registro88SP4(rs_queReg88SP4, out);
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg88SP4);
		}
		return result;
	}

	private void Gravar_Registro88SP4(ResultSetDecorator Query, BufferedWriter out) throws Exception {
		out.write("88SP04" + this.CGC + this.InscEstadual + StringUtils.formatTimestamp(Query.getTimestamp("DHMOV"), "yyyyMMdd") + this.UF + this.Modelo + StringUtils.padr(this.strSerie, 3) + StringUtils.padl(this.Nota.abs(), 6, '0')
				+ this.strCFOP + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRCTB"))) + this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("BASEICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("VLRICMS"))) + this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("ISENTASICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("000000000000.00", Query.getBigDecimal("OUTRASICMS"))) + this.strCIFFOB + this.strCancelamento
				+ this.NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(Query.getBigDecimal("ALIQICMS")))) + this.strAliqSaida + StringUtils.formatTimestamp(Query.getTimestamp("DTDOC"), "yyyyMMdd") + this.strMicro);
		out.write("\r\n");
	}

	private int Registro88SP3(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 SP3...");

		String grupos = params.getGrupos_ICMS_Beneficio();
		if (grupos != null && !grupos.matches("[0-9,\\s]*")) {
			throw new Exception("'Grupos de ICMS p/Benefício' deve conter apenas códigos numéricos separados por vírgula.");
		}
		StringUtils.replaceString("LISTA", params.getGrupos_ICMS_Beneficio(), this.dmSintegra.queREG88SP3Aux().getSqlBuf(), true);

		this.dmSintegra.queReg88SP3().setNamedParameter("CODEMP", params.getCodEmpresa());
		this.dmSintegra.queReg88SP3().setNamedParameter("DTINI", params.getDtInicial());
		this.dmSintegra.queReg88SP3().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSet rs_queReg88SP3 = new ResultSetDecorator(this.dmSintegra.queReg88SP3().executeQuery());

		try {
			while (rs_queReg88SP3.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				this.Modelo = this.dmTSI.getCodModDocGov(rs_queReg88SP3.getBigDecimal("CODMODDOC"));
				this.Nota = this.getNumeroNota(rs_queReg88SP3.getBigDecimal("NUMNOTA"));
				this.NUNOTA = rs_queReg88SP3.getBigDecimal("NUNOTA");
				this.carregarCGCInscUF(rs_queReg88SP3, params.getCodEmpresa(), params);
				this.strSerie = this.getSerie(rs_queReg88SP3.getString("SERIENOTA"));
				this.strCFOP = StringUtils.padl(rs_queReg88SP3.getBigDecimal("CODCFO"), 4, '0');
				this.strEmitente = BuscarTipoEmissao(rs_queReg88SP3.getString("ORIGEM"), rs_queReg88SP3.getString("ENTSAI"), rs_queReg88SP3.getBigDecimal("NUNOTA"), rs_queReg88SP3.getBigDecimal("CODCFO"));
				this.strCancelamento = (this.NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N";

				if (rs_queReg88SP3.getString("UFORIGEM").equals(rs_queReg88SP3.getString("UFDESTINO")) || rs_queReg88SP3.getString("UFORIGEM").equals("EX")) {
					this.strBeneficio = "0";
					this.strAliqSaida = "0000";
					this.strMicro = "0";
					this.Gravar_Registro88SP3(rs_queReg88SP3, rs_queReg88SP3, out);
					result++;
				} else {
					this.dmSintegra.queAliqInt().setNamedParameter("UFDESTINO", rs_queReg88SP3.getString("UFDESTINO"));

					ResultSetDecorator rs_queAliqInt = new ResultSetDecorator(this.dmSintegra.queAliqInt().executeQuery());

					try {
						double aliquota = 0;
						if (rs_queAliqInt.next())
							aliquota = rs_queAliqInt.getDouble("ALIQUOTA");
						this.strAliqSaida = this.NroPuro(StringUtils.formatNumeric("00.00", aliquota));

						ResultSetDecorator rs_quePerfilMicroEmp = this.AbreQueryInt(this.dmSintegra.quePerfilMicroEmp(), rs_queReg88SP3.getBigDecimal("CODPARC"));
						try {
							this.strMicro = "2";
							if (rs_quePerfilMicroEmp.next()) {
								this.strMicro = "1";
							}

							this.dmSintegra.queREG88SP3Aux().setNamedParameter("NUNOTA", rs_queReg88SP3.getBigDecimal("NUNOTA"));
							this.dmSintegra.queREG88SP3Aux().setNamedParameter("CODCFO", rs_queReg88SP3.getBigDecimal("CODCFO"));
							this.dmSintegra.queREG88SP3Aux().setNamedParameter("ALIQICMS", rs_queReg88SP3.getBigDecimal("ALIQICMS"));

							ResultSet rs_queREG88SP3Aux = new ResultSetDecorator(this.dmSintegra.queREG88SP3Aux().executeQuery());
							try {
								if (rs_queREG88SP3Aux.next()) {
									do {
										BackgroundProcess.getInstance().isCanceledProcess();
										this.strBeneficio = rs_queREG88SP3Aux.getString("BENEFICIO");
										this.Gravar_Registro88SP3(rs_queReg88SP3, rs_queREG88SP3Aux, out);
										result++;
									} while (rs_queREG88SP3Aux.next());
								} else {
									this.strBeneficio = "2";
									this.Gravar_Registro88SP3(rs_queReg88SP3, rs_queReg88SP3, out);
									result++;
								}
							} finally {
								JdbcUtils.closeResultSet(rs_queREG88SP3Aux);
							}
						} finally {
							JdbcUtils.closeResultSet(rs_quePerfilMicroEmp);
						}
					} finally {
						JdbcUtils.closeResultSet(rs_queAliqInt);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg88SP3);
		}
		return result;
	}

	private void Gravar_Registro88SP3(ResultSet queReg88SP3, ResultSet Query, BufferedWriter out) throws Exception {
		out.write("88SP03" + this.CGC + this.InscEstadual + StringUtils.formatTimestamp(queReg88SP3.getTimestamp("DHMOV"), "yyyyMMdd") + this.UF + this.Modelo + StringUtils.padr(this.strSerie, 3)
				+ StringUtils.padl(this.Nota.abs(), 6, '0') + this.strCFOP + this.strEmitente + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRCTB")))
				+ this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("BASEICMS"))) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("VLRICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("ISENTASICMS"))) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", Query.getBigDecimal("OUTRASICMS")))
				+ this.NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(queReg88SP3.getBigDecimal("ALIQICMS")))) + this.strCancelamento + this.strBeneficio + this.strAliqSaida
				+ StringUtils.formatTimestamp(queReg88SP3.getTimestamp("DTDOC"), "yyyyMMdd") + this.strMicro);
		out.write("\r\n");
	}

	
	private int Registro88SP2(StringBuilder CGCRem, StringBuilder InscEstadRem, StringBuilder UFRemetente, SintegraBean params, BufferedWriter out) throws Exception
	{
	  int result = 0;
	
	  BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 SP2...");
	
	  dmSintegra.queReg88SP2().setNamedParameter("CODEMP", params.getCodEmpresa());
	  dmSintegra.queReg88SP2().setNamedParameter("DTCONTAGEM", params.getData_Inventario());
	
	  ResultSetDecorator rs_queReg88SP2 = new ResultSetDecorator(dmSintegra.queReg88SP2().executeQuery());
	
	  try
	  {
	    while(rs_queReg88SP2.next())
	    {
	      // Checked once per row so a cancel request is seen during long result sets.
	      BackgroundProcess.getInstance().isCanceledProcess();
			// Unit cost of the item; the line also carries cost times QTDEST as the total value.
			BigDecimal custo = getCustoProduto(params, rs_queReg88SP2.getBigDecimal("CODEMP"), rs_queReg88SP2.getBigDecimal("CODPROD"), rs_queReg88SP2.getBigDecimal("CODLOCAL"), rs_queReg88SP2.getString("CONTROLE"));
	      String strCodPosse = getCodigoPosse(rs_queReg88SP2.getString("TIPO"), rs_queReg88SP2.getBigDecimal("CODPARC"));
	
			String strCNPJPosse;
			String strInscEstadPosse;
			String strUFPosse;
	
	      // Possession code "1" uses a zero CNPJ, a blank 14-character inscription and the
	      // company's own UF; any other code uses the partner's data.
	      if(strCodPosse.equals("1"))
	      {
	        strCNPJPosse        = "00000000000000";
	        strInscEstadPosse   = StringUtils.padr("",14);
	        strUFPosse          = UFRemetente.toString();
	      }
	      else
	      {
	
	        ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
	
	        try
	        {
	          rs_queReg10.next();
	          // carregarCGCInscUFParceiro fills the CGC, InscEstadual and UF fields, so they must
	          // be read right after this call and before the next partner is loaded.
	          carregarCGCInscUFParceiro(rs_queReg88SP2.getBigDecimal("CODPARC"), rs_queReg10.getInt("CODPAIS"), params);
	          strCNPJPosse        = CGC;
	          strInscEstadPosse   = InscEstadual;
	          strUFPosse          = UF;
	        }
	        finally
	        {
	          JdbcUtils.closeResultSet(rs_queReg10);
	        }
	      }
	
			String strCodProd14;
			if ( params.isCodigoProdutoComZerosEsquerda() )
			{
				strCodProd14 = StringUtils.padl(rs_queReg88SP2.getString("CODPROD"), 14, '0');
			}
			else
			{
				strCodProd14 = StringUtils.padr(rs_queReg88SP2.getString("CODPROD"), 14);
			}

	      out.write("88SP02" +
					StringUtils.formatTimestamp(params.getData_Inventario(), "yyyyMMdd") +
					strCodProd14  +
					StringUtils.padr(StringUtils.replaceAccentuatedChars(rs_queReg88SP2.getString("DESCRPROD")), 53) +
					StringUtils.padr(rs_queReg88SP2.getString("CODVOL"), 6) +
	        NroPuro(StringUtils.formatNumeric("0000000000.000",rs_queReg88SP2.getBigDecimal("QTDEST"))) +
					NroPuro(StringUtils.formatNumeric("00000000000.00",custo)) +
	        NroPuro(StringUtils.formatNumeric("00000000000.00",custo.multiply(rs_queReg88SP2.getBigDecimal("QTDEST")))) +
					strCodPosse                                                                          +
					strCNPJPosse                                                                          +
					strInscEstadPosse                                                                     +
					strUFPosse
				);

	      // Every record ends with CR LF.
	      out.write("\r\n");
	      result++;
	    }
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rs_queReg88SP2);
	  }
	
	  return result;
	}


private int Registro88(String tipMov, StringBuilder CNPJ, StringBuilder InscEstadRem, StringBuilder UFRemetente, boolean temRegistro60, SintegraBean params, BufferedWriter out) throws Exception
{
  int result = 0;
	// When register 60 exists, no 88 line is produced for outgoing movement ("S").
	if (temRegistro60 && tipMov.equals("S"))
  {
		return result;
  }
	
  BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88...");
	
  String strInsc = "";
	// The state inscription goes into the 88SM line only for MS companies; elsewhere it stays
	// empty and the padding to 126 fills the gap.
	if (UFRemetente.toString().equals("MS"))
  {
		strInsc = InscEstadRem.toString();
  }
	
  dmSintegra.queReg88().setNamedParameter("CODEMP", params.getCodEmpresa());
	dmSintegra.queReg88().setNamedParameter("DTINI", params.getDtInicial());
	dmSintegra.queReg88().setNamedParameter("DTFIM", params.getDtFinal());
	dmSintegra.queReg88().setNamedParameter("TIPMOV", tipMov);
	
	ResultSetDecorator rs_queReg88 = new ResultSetDecorator(dmSintegra.queReg88().executeQuery());

	try {
		if (rs_queReg88.next()) 
	{
	   // The first column is read as a count; only a zero count produces the single "no movement"
	   // line.
	   if ( rs_queReg88.getInt(1) == 0 )
	   {
	      String msg;
	      if (tipMov.equals("E"))
			{
			msg = "Sem Movimento de Entradas";
	  		}
	  		else
	  		{
			msg = "Sem Movimento de Sa\u00eddas";
			}
			out.write(StringUtils.padr("88SM" + tipMov +CNPJ + strInsc +StringUtils.padr(msg, 34), 126));
			out.write("\r\n");
			 result++;
	   }
	}
	} finally
    {
		JdbcUtils.closeResultSet(rs_queReg88);
    }

	return result;
}

/** REGISTRO 75 **/
protected int Registro75(SintegraBean params, BufferedWriter out) throws Exception
{
  int result = 0;
  NativeSql queAliq;
  ResultSetDecorator rs_queReg75 = null;
  ResultSetDecorator rs_queAliq = null;
  
  String strPeriodo = StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMMdd") +
      StringUtils.formatTimestamp(params.getDtFinal(), "yyyyMMdd");
  String strLinha;
  String strCodProd;
  String strCodProdROI = "";
	String strRedBase, strBaseCalc, strAliqIPI;
	
	BigDecimal CodCid = BigDecimal.ZERO, CodUF = BigDecimal.ZERO;
	
	String strCodTrib;
	
	BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 75...");
	
	boolean EhPernambuco = EhEmpresaPernambuco(params.getCodEmpresa());
  
  // The company's city and UF drive the rate lookup for each product; if the query returns no row
  // both stay zero.
  ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
  
  try
  {
    if(rs_queReg10.next())
    {
    	CodCid = rs_queReg10.getBigDecimal("COD_CIDADE");
    	CodUF = rs_queReg10.getBigDecimal("CODUF");
    }
  }
  finally
  {
    JdbcUtils.closeResultSet(rs_queReg10);
  }  
  
  
	// With ROI enabled the products come from queReg75; otherwise only the products held in
	// cliProd75 are written, and an empty map writes nothing.
	if (booROI)
	{
	  dmSintegra.queReg75().setNamedParameter("CODEMP", params.getCodEmpresa());
	  dmSintegra.queReg75().setNamedParameter("DTINI", params.getDtInicial());
	  dmSintegra.queReg75().setNamedParameter("DTFIM", params.getDtFinal());
	  dmSintegra.queReg75().setNamedParameter("INCLUIRMP", booIncluirMP ? "S": "N" );
	  dmSintegra.queReg75().setNamedParameter("FSTEMBUT", estbib.getFSTEmbut()?"S":"N");
    
    dmSintegra.queReg75().setNamedParameter("USOPROD", params.isTiraServicoValorContabil() ? "S" : "*");
	
	  rs_queReg75 = new ResultSetDecorator(dmSintegra.queReg75().executeQuery());
	
	  try
	  {
	    while(rs_queReg75.next())
	    {
	      BackgroundProcess.getInstance().isCanceledProcess();
	      queAliq = estDTest.abreAliqCusto(CodUF.intValue(), rs_queReg75.getInt("CODPROD"), rs_queReg75.getInt("CODGRUPOPROD"), CodCid.intValue());
	      rs_queAliq = new ResultSetDecorator(queAliq.executeQuery());
	
	      try
	      {
	    	  rs_queAliq.next();
	    	  // PrepararIPI sets strNCM and aliqIPI, which the line below reads, so it must run
	    	  // before the line is built.
	    	  PrepararIPI(rs_queReg75.getBigDecimal("CODIPI"), rs_queReg75.getString("NCM"));
	
	        if ( params.isCodigoProdutoComZerosEsquerda() )
	        {
	        	// The product code is 12 characters wide in this branch and 14 in the cliProd75
	        	// branch.
	        	strCodProd = StringUtils.padl(rs_queReg75.getString("CODPROD"), 12, '0');
	        }
	        else
	        {
	        	strCodProd = StringUtils.padr(rs_queReg75.getString("CODPROD"), 12);
	        }

	        strCodProdROI = dmTareROI.getItemPortaria384(rs_queReg75.getString("CODPRODROI"), rs_queReg75.getString("TIPSUBST"), rs_queReg75.getString("CLASSIFICMS"), rs_queReg75.getBigDecimal("CODCFO"));
	        
					strCodTrib = StringUtils.padl(rs_queReg75.getString("ORIGPROD"), 1, '0') + StringUtils.padl(rs_queAliq.getBigDecimal("CODTRIB"), 2, '0');
					strAliqIPI = NroPuro(StringUtils.formatNumeric("00.00", aliqIPI == null ? 0 : aliqIPI));
	        // A base reduction of 100 or more is written as "0000".
	        if(rs_queAliq.getDouble("REDBASE") < 100)
	        {
						strRedBase = NroPuro(StringUtils.formatNumeric("00.00",rs_queAliq.getBigDecimal("REDBASE")));
	        }
	        else
	        {                                
						strRedBase = "0000";
	        }
						strBaseCalc = StringUtils.padl("", 12, '0');
	
				strLinha =
				"75" +
				strPeriodo +
				strCodProd +
				strNCM +
				StringUtils.padr(StringUtils.replaceAccentuatedChars(rs_queReg75.getString("DESCRPROD")), 53) +
				StringUtils.padr(rs_queReg75.getString("CODVOL"), 6) +
				strCodProdROI +
				strCodTrib +
				strAliqIPI +
				NroPuro(StringUtils.formatNumeric("00.00",rs_queAliq.getBigDecimal("ALIQ"))) +
						strRedBase +
						strBaseCalc;
						
				// Pernambuco companies get 14 spaces and six zeros appended to every 75 line.
				if (EhPernambuco)
				{
					strLinha = strLinha + StringUtils.pad(" ", 14) + StringUtils.padl("", 6, '0');
				}
				
				out.write(strLinha);
				
	        out.write("\r\n");
	        
	        result++;
	      }
	      finally
	      {
	        JdbcUtils.closeResultSet(rs_queAliq);
	      }    	       
	    }
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rs_queReg75);
	  }
	}
  else if(cliProd75.size() > 0)
  {
  	List<MemCliProdBean> listCliProd75 = new ArrayList<MemCliProdBean>();
		listCliProd75.addAll(cliProd75.values());
		// Sorted so the output order follows MemCliProdBean's ordering, not the map's.
		Collections.sort(listCliProd75);
    for(MemCliProdBean _cliProd75 : listCliProd75)
    {
      BackgroundProcess.getInstance().isCanceledProcess();
    	DynamicVO queReg75Novo = null;
    	try
    	{
    		queReg75Novo = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("Produto", _cliProd75.getCODPROD()); 
    	}
    	catch ( ObjectNotFoundException e )
    	{
    		// A product that no longer exists is skipped and no line is written for it.
    		continue;
    	}
    	
      queAliq = estDTest.abreAliqCusto(CodUF.intValue(), queReg75Novo.asInt("CODPROD"), queReg75Novo.asInt("CODGRUPOPROD"), CodCid.intValue());
      rs_queAliq = new ResultSetDecorator(queAliq.executeQuery());
	
      try
      {
			rs_queAliq.next();
			PrepararIPI(queReg75Novo.asBigDecimal("CODIPI"), queReg75Novo.asString("NCM"));
        
        strCodProd = _cliProd75.getPRODUTONFE();
        
        if ( params.isCodigoProdutoComZerosEsquerda() )
        {
        	strCodProd = StringUtils.padl(strCodProd, 14, '0');
        }
        else
        {
        	strCodProd = StringUtils.padr(strCodProd, 14);
        }
          
  					
					// Conventions 31/99 and 69/02 carry the tax code and two-digit integer parts;
					// other conventions omit the tax code, use three integer digits for the IPI
					// rate and the reduction, and a 13-digit base.
					if (convenioICMS == ConvenioICMSEnum.ci31_99
							|| convenioICMS == ConvenioICMSEnum.ci69_02)
					{
						strCodTrib = StringUtils.padl(queReg75Novo.asString("ORIGPROD"), 1, '0')
								+ StringUtils.padl(rs_queAliq.getBigDecimal("CODTRIB"), 2, '0');
						strAliqIPI = NroPuro(StringUtils.formatNumeric("00.00", aliqIPI == null ? 0 : aliqIPI));
	
						if (rs_queAliq.getDouble("REDBASE") < 100) {
							strRedBase = NroPuro(StringUtils.formatNumeric("00.00", rs_queAliq.getBigDecimal("REDBASE")));
						} else {
							strRedBase = "0000";
						}
	
						strBaseCalc = StringUtils.padl("", 12, '0');
	
					} else {
						strCodTrib = "";
						strAliqIPI = NroPuro(StringUtils.formatNumeric("000.00", aliqIPI == null ? 0 : aliqIPI));
						strRedBase = NroPuro(StringUtils.formatNumeric("000.00", rs_queAliq.getBigDecimal("REDBASE")));
						strBaseCalc = StringUtils.padl("", 13, '0');
					}
  
				strLinha =
				"75" +
				strPeriodo +
				strCodProd  +
				strNCM +
				StringUtils.padr(StringUtils.replaceAccentuatedChars(queReg75Novo.asString("DESCRPROD")),53) +
				StringUtils.padr(queReg75Novo.asString("CODVOL"), 6) +
						strCodTrib +
						strAliqIPI +
				NroPuro(StringUtils.formatNumeric("00.00", rs_queAliq.getBigDecimal("ALIQ"))) +
						strRedBase +
						strBaseCalc;
						
				if (EhPernambuco)
				{
					strLinha = strLinha + StringUtils.pad(" ", 14) + StringUtils.padl("", 6, '0');
				}
				
				
				out.write(strLinha);
        
        out.write("\r\n");
        
	        result++;
      }
      finally
      {
        JdbcUtils.closeResultSet(rs_queAliq);
        NativeSql.releaseResources(queAliq);        
      }    	       
    }
  }
  
  // The map is emptied after every call, whichever branch ran, so products do not carry into a
  // later run.
  cliProd75.clear();
  
  return result;
}


private void PrepararIPI(BigDecimal CodIPI, String NCM) throws Exception
{
	// Both outputs are reset on every call so values from the previous product never leak into the
	// next line.
	strNCM = "00000000";
	
	aliqIPI = BigDecimal.ZERO;
	
	if ( NCM == null )
	{
		NCM = "";
	}
	
	DynamicVO queIPIVO = null;
	try
	{
		// A null IPI code is looked up as zero.
		queIPIVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", CodIPI == null ? BigDecimal.ZERO : CodIPI);
		
		// An empty or "0" fiscal code leaves the default of eight zeros.
		if ( StringUtils.isNotEmpty( queIPIVO.asString("CODFISIPI")) && !"0".equals(queIPIVO.asString("CODFISIPI")))
		{   
			strNCM = StringUtils.padr(queIPIVO.asString("CODFISIPI") == null ? "" : queIPIVO.asString("CODFISIPI"), 8); 
		}
		
		aliqIPI = queIPIVO.asBigDecimal("PERCENTUAL") == null ? BigDecimal.ZERO : queIPIVO.asBigDecimal("PERCENTUAL");
	}
	catch (ObjectNotFoundException e)
	{
	}
	
	// the product's own NCM takes precedence over the IPI fiscal code
	if ( StringUtils.isNotEmpty(NCM) )
	{
		// The result is always padded to 8 characters.
		strNCM = StringUtils.padr( StringUtils.copy(NCM, 1, 8), 8 );
	}
	
}

private int Registro86(SintegraBean params, BufferedWriter out) throws Exception
{
  int result = 0;
	
  BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 86...");
	
  dmSintegra.queReg86().setNamedParameter("CODEMP", params.getCodEmpresa());
	dmSintegra.queReg86().setNamedParameter("DTINI", params.getDtInicial());
	dmSintegra.queReg86().setNamedParameter("DTFIM", params.getDtFinal());
	
	if ( fEhLivroPorSequencia )
	{
		dmSintegra.queReg86().setNamedParameter("LIGASEQUENCIA", "S");
	}
	else
	{
		dmSintegra.queReg86().setNamedParameter("LIGASEQUENCIA", "N");
	}  
  
  ResultSetDecorator rs_queReg86 = new ResultSetDecorator(dmSintegra.queReg86().executeQuery());
	
  try
  {
    while(rs_queReg86.next())
    {
      BackgroundProcess.getInstance().isCanceledProcess();
      // The quantity is built from getInt, so any fractional part of QTDATENDIDA is dropped before
      // it is written.
      BigDecimal qtdNeg = new BigDecimal((rs_queReg86.getInt("QTDATENDIDA") * 1000) / 1000);

       // A zero quantity is written as 0.001 so the 86 line never carries a zero quantity.
       if (qtdNeg.compareTo(BigDecimal.ZERO) == 0)
       {
         qtdNeg = new BigDecimal(0.001);
       }

      // The total multiplies the unit value by qtdNeg.intValue() and rounds to 2 places, so a
      // quantity of 0.001 gives a total of zero.
      BigDecimal curVlrTot = BigDecimalUtil.getRounded(rs_queReg86.getDouble("VLRUNIT") * qtdNeg.intValue(), 2);
			
      ResultSetDecorator rs_queTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(), rs_queReg86.getBigDecimal("CODPARC"));

      try
      {
	    rs_queTGFPAR.next();
	    String CNPJ   = StringUtils.padl(NroPuroIE(rs_queTGFPAR.getString("CGC")), 14, '0');
	    String UF     = StringUtils.pad(rs_queTGFPAR.getString("UF"), 2);
				String INSCRICAO;

        // A natural person not classified "P" is always written as ISENTO, without consulting the
        // stored inscription.
        if(rs_queTGFPAR.getString("TIPPESSOA").equals("F") && !rs_queTGFPAR.getString("CLASSIFICMS").equals("P"))
        {
          INSCRICAO = "ISENTO";
        }
        else
        {
          INSCRICAO = rs_queTGFPAR.getString("INSC_ESTADUAL");
          // An exempt inscription is written as ISENTO padded to 14; otherwise the digits are kept
          // and padded to 14.
          if(ehIsento(INSCRICAO))
          {
            INSCRICAO = StringUtils.pad("ISENTO", 14);
          }
          else
          {
					INSCRICAO = StringUtils.pad(NroPuroIE(INSCRICAO), 14);
	  }
	}

				String strCodProd14;
				if ( params.isCodigoProdutoComZerosEsquerda() )
				{
					strCodProd14 = StringUtils.padl(rs_queReg86.getString("CODPROD"), 14, '0');
				}
				else
				{
					strCodProd14 = StringUtils.pad(rs_queReg86.getString("CODPROD"), 14);
				}

	    // Each product seen here is passed to GuardarProduto with the same 14-character code used
	    // in the line.
	    GuardarProduto(rs_queReg86.getBigDecimal("CODPROD"), strCodProd14, params);

	      // Register 86 lines are collected in lis85e86 instead of being written here; the count
	      // returned is the number of lines added.
	      lis85e86.add("86" + 
				StringUtils.padl(rs_queReg86.getString("NRORE"), 12, '0') +
				((rs_queReg86.getTimestamp("DTRE").getTime() <= 0) ? 
				StringUtils.padl(0, 8, '0') : StringUtils.formatTimestamp(rs_queReg86.getTimestamp("DTRE"), "yyyyMMdd")) +
				CNPJ +
				INSCRICAO +
				UF +
				StringUtils.padl(rs_queReg86.getBigDecimal("NUMNOTA"), 6) +
				StringUtils.formatTimestamp(rs_queReg86.getTimestamp("DTDOC"), "yyyyMMdd") +
				dmTSI.getCodModDocGov(rs_queReg86.getBigDecimal("CODMODDOC")) +
						StringUtils.pad(rs_queReg86.getString("SERIENOTA"), 3) +
						strCodProd14 +
							NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg)) +
				NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queReg86.getBigDecimal("VLRUNIT"))) +
				NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrTot)) +
				(rs_queReg86.getInt("RELACAO") > 1 ? "1" : "0") +
				StringUtils.pad("", 5));
						
	    result++;
	  }
	  finally
	  {
	    JdbcUtils.closeResultSet(rs_queTGFPAR);
	  }
	}
  }
  finally
  {
    JdbcUtils.closeResultSet(rs_queReg86);
  }

  return result;
}

    private int Registro85(SintegraBean params, BufferedWriter out) throws Exception {
        // Natureza mudou a versão em 2005
        Calendar calen = Calendar.getInstance();
        // set() leaves MILLISECOND at the current value, so a DTDECLARACAO of exactly
        // 30/07/2005 00:00:00.000 is not after() the cutoff and takes the older layout.
        calen.set(2005, Calendar.JULY, 30, 0, 0, 0);
        Timestamp datNatureza = new Timestamp(calen.getTimeInMillis());

        int result = 0;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 85...");

        dmSintegra.queReg85().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg85().setNamedParameter("DTINI", params.getDtInicial());
        dmSintegra.queReg85().setNamedParameter("DTFIM", params.getDtFinal());
        ResultSetDecorator rs_queReg85 = new ResultSetDecorator(dmSintegra.queReg85().executeQuery());
        try {
            while (rs_queReg85.next() == true) {
                BackgroundProcess.getInstance().isCanceledProcess();
                // The newer layout uses NATUREZA, DTAVERBACAO and a zero NROCOMPROVANTE. The older
                // one uses "S", DTCOMPROVANTE and the stored NROCOMPROVANTE.
                boolean booVersaoNat = rs_queReg85.getTimestamp("DTDECLARACAO").after(datNatureza);
                String strPais = StringUtils.padl(rs_queReg85.getBigDecimal("CODPAISFIS"), 4, '0');
                Timestamp data_averbacao = (booVersaoNat ? rs_queReg85.getTimestamp("DTAVERBACAO")
                        : rs_queReg85.getTimestamp("DTCOMPROVANTE"));
                // Register 85 lines go only to lis85e86 and never to out. The returned count is
                // the number of lines added. Dates at or before the epoch are written as 00000000.
                lis85e86.add("85"
                        + StringUtils.padl(rs_queReg85.getString("NRODECLARACAO"), 11, '0')
                        + (rs_queReg85.getTimestamp("DTDECLARACAO").getTime() <= 0
                        ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTDECLARACAO"), "yyyyMMdd"))
                        + (booVersaoNat ? rs_queReg85.getString("NATUREZA") : "S")
                        + StringUtils.padl(rs_queReg85.getString("NRORE"), 12, '0')
                        + (rs_queReg85.getTimestamp("DTRE").getTime() <= 0
                        ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTRE"), "yyyyMMdd"))
                        + StringUtils.pad(rs_queReg85.getString("NROCONHEC"), 16)
                        + (rs_queReg85.getTimestamp("DTCONHEC").getTime() <= 0
                        ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTCONHEC"), "yyyyMMdd"))
                        + StringUtils.padl(rs_queReg85.getBigDecimal("TIPOCONHEC"), 2, '0')
                        + strPais
                        + StringUtils.padl(booVersaoNat ? 0 : rs_queReg85.getBigDecimal("NROCOMPROVANTE"), 8, '0')
                        + (data_averbacao.getTime() <= 0 ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(data_averbacao, "yyyyMMdd"))
                        + StringUtils.padl(rs_queReg85.getBigDecimal("NUMNOTA"), 6, '0')
                        + (rs_queReg85.getTimestamp("DTDOC").getTime() <= 0 ? StringUtils.padl("0", 8, '0')
                        : StringUtils.formatTimestamp(rs_queReg85.getTimestamp("DTDOC"),
                        "yyyyMMdd"))
                        + dmTSI.getCodModDocGov(rs_queReg85.getBigDecimal("CODMODDOC"))
                        + StringUtils.pad(rs_queReg85.getString("SERIENOTA"), 3)
                        + StringUtils.pad("", 19));
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg85);
        }
        return result;
    }

    private int Registro74(StringBuilder CGCRem, StringBuilder InscEstadRem, StringBuilder UFRemetente,
                           SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        String NFE = "";
        int CODPAIS = 0;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 74...");

        // Only the first queReg10 row is read. With no row, NFE stays empty and CODPAIS stays 0.
        ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
        try {
            if (rs_queReg10.next() == true) {
                NFE = rs_queReg10.getString("NFE");
                CODPAIS = rs_queReg10.getInt("CODPAIS");
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg10);
        }

        boolean ehpernambuco = EhEmpresaPernambuco(params.getCodEmpresa());

        dmSintegra.queReg74().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg74().setNamedParameter("DTCONTAGEM", params.getData_Inventario());
        // The query receives "S" or "N" to include or leave out zero stock.
        if (params.isGerar_Para_Estoque_Zero()) {
            dmSintegra.queReg74().setNamedParameter("GERARZERO", "S");
        } else {
            dmSintegra.queReg74().setNamedParameter("GERARZERO", "N");
        }

        ResultSetDecorator rs_queReg74 = new ResultSetDecorator(dmSintegra.queReg74().executeQuery());
        try {
            // The map is cleared on every call, so totals never carry over from an earlier run.
            memReg74.clear();
            while (rs_queReg74.next() == true) {
                BackgroundProcess.getInstance().isCanceledProcess();

                // fGrupoMP 0 turns off this breakdown, and every row goes to the else branch.
                if ((this.fGrupoMP != 0) && (rs_queReg74.getInt("CODGRUPOPROD") == this.fGrupoMP)) {
                    dmSintegra.queMP().setNamedParameter("DTNEG", rs_queReg74.getTimestamp("DTCONTAGEM"));
                    dmSintegra.queMP().setNamedParameter("CODEMP",
                            rs_queReg74.getBigDecimal("CODEMP"));
                    dmSintegra.queMP().setNamedParameter("CODPROD",
                            rs_queReg74.getBigDecimal("CODPROD"));
                    dmSintegra.queMP().setNamedParameter("CONTROLE",
                            rs_queReg74.getString("CONTROLE"));
                    ResultSetDecorator rs_queMP = new ResultSetDecorator(dmSintegra.queMP().executeQuery());

                    try {
                        while (rs_queMP.next() == true) {
                            BackgroundProcess.getInstance().isCanceledProcess();

                            // The key takes CODPROD from the queMP row, not the inventory row, so
                            // the quantity is booked under each product queMP returns. The
                            // following queQtdePA lookup still uses the inventory row's CODPROD.
                            String key = make_Key_Reg74(rs_queMP.getBigDecimal("CODPROD"),
                                    rs_queReg74.getBigDecimal("CODEMP"), rs_queReg74.getBigDecimal("CODPARC"),
                                    rs_queReg74.getString("TIPO"));

                            MemReg74Bean internalReg74 = memReg74.get(key);
                            if (internalReg74 == null) {
                                internalReg74 = new MemReg74Bean();
                                internalReg74.setQTDEST(BigDecimal.ZERO);
                                internalReg74.setVLRCUSTO(BigDecimal.ZERO);
                                internalReg74.setCODEMP(rs_queReg74.getBigDecimal("CODEMP"));
                                internalReg74.setCODPROD(rs_queMP.getBigDecimal("CODPROD"));
                                internalReg74.setCODPARC(rs_queReg74.getBigDecimal("CODPARC"));
                                internalReg74.setTIPO(rs_queReg74.getString("TIPO"));
                                internalReg74.setCODIGOPOSSE(
                                        getCodigoPosse(rs_queReg74.getString("TIPO"), rs_queReg74.getBigDecimal("CODPARC")));
                                if (ehpernambuco) {
                                    internalReg74.setTIPOITEM(getTipoItem(params.getCodEmpresa(), rs_queReg74.getBigDecimal("CODPROD"), rs_queReg74.getString("USOPROD")));
                                    internalReg74.setNCM(getNCM(rs_queReg74.getString("NCM"), rs_queReg74.getBigDecimal("CODIPI")));
                                }
                                memReg74.put(key, internalReg74);
                            }
                            BigDecimal dobQtdEst = BigDecimal.ZERO;

                            dmSintegra.queQtdePA().setNamedParameter("NUNOTA",
                                    rs_queMP.getBigDecimal("NUNOTA"));
                            dmSintegra.queQtdePA().setNamedParameter("CODEMP",
                                    rs_queReg74.getBigDecimal("CODEMP"));
                            dmSintegra.queQtdePA().setNamedParameter("CONTROLE",
                                    rs_queReg74.getString("CONTROLE"));
                            dmSintegra.queQtdePA().setNamedParameter("CODPROD",
                                    rs_queReg74.getBigDecimal("CODPROD"));
                            ResultSetDecorator rs_queQtdePA = new ResultSetDecorator(
                                    dmSintegra.queQtdePA().executeQuery());
                            try {
                                BigDecimal QTDNEG = BigDecimal.ZERO;
                                if (rs_queQtdePA.next() == true) {
                                    QTDNEG = rs_queQtdePA.getBigDecimal("QTDNEG");
                                }
                                // Worked example: a queMP row with QTDNEG 10, a queQtdePA QTDNEG
                                // of 5 and a QTDEST of 4 give 10 / (5 × 4) = 0.5. When queQtdePA
                                // returns no row, QTDNEG stays zero, so the divisor is zero
                                // whatever QTDEST holds and the row adds no quantity.
                                BigDecimal divisor = QTDNEG.multiply(rs_queReg74.getBigDecimal("QTDEST"));
                                if (divisor.compareTo(BigDecimal.ZERO) != 0) {
                                    dobQtdEst = rs_queMP.getBigDecimal("QTDNEG")
                                            .divide(divisor, MathContext.DECIMAL128);
                                }
                                internalReg74.setQTDEST(internalReg74.getQTDEST().add(dobQtdEst));
                            } finally {
                                JdbcUtils.closeResultSet(rs_queQtdePA);
                            }
                            if (dobQtdEst.compareTo(BigDecimal.ZERO) != 0) {
                                // Each row's cost is rounded to 2 places before it is added. The
                                // total can therefore differ from rounding the summed cost once.
                                internalReg74.setVLRCUSTO(internalReg74.getVLRCUSTO().add(BigDecimalUtil.getRounded(
                                        getCustoProduto(params, internalReg74.getCODEMP(), internalReg74.getCODPROD(),
                                                rs_queReg74.getBigDecimal("CODLOCAL"),
                                                rs_queReg74.getString("CONTROLE")).multiply(dobQtdEst),
                                        2)));
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rs_queMP);
                    }
                } else {
                    String key = make_Key_Reg74(rs_queReg74.getBigDecimal("CODPROD"),
                            rs_queReg74.getBigDecimal("CODEMP"), rs_queReg74.getBigDecimal("CODPARC"),
                            rs_queReg74.getString("TIPO"));
                    MemReg74Bean internalReg74 = memReg74.get(key);
                    if (internalReg74 == null) {
                        internalReg74 = new MemReg74Bean();
                        internalReg74.setQTDEST(BigDecimal.ZERO);
                        internalReg74.setVLRCUSTO(BigDecimal.ZERO);
                        internalReg74.setCODEMP(rs_queReg74.getBigDecimal("CODEMP"));
                        internalReg74.setCODPROD(rs_queReg74.getBigDecimal("CODPROD"));
                        internalReg74.setCODPARC(rs_queReg74.getBigDecimal("CODPARC"));
                        internalReg74.setTIPO(rs_queReg74.getString("TIPO"));
                        internalReg74.setCODIGOPOSSE(
                                getCodigoPosse(rs_queReg74.getString("TIPO"), rs_queReg74.getBigDecimal("CODPARC")));
                        if (ehpernambuco) {
                            internalReg74.setTIPOITEM(getTipoItem(params.getCodEmpresa(), rs_queReg74.getBigDecimal("CODPROD"), rs_queReg74.getString("USOPROD")));
                            internalReg74.setNCM(getNCM(rs_queReg74.getString("NCM"), rs_queReg74.getBigDecimal("CODIPI")));
                        }
                        memReg74.put(key, internalReg74);
                    }
                    internalReg74.setQTDEST(internalReg74.getQTDEST().add(rs_queReg74.getBigDecimal("QTDEST")));
                    // A zero quantity adds nothing to cost, so the cost query is skipped for it.
                    if (rs_queReg74.getDouble("QTDEST") != 0) {
                        internalReg74
                                .setVLRCUSTO(
                                        internalReg74.getVLRCUSTO()
                                                .add(BigDecimalUtil.getRounded(getCustoProduto(params,
                                                        internalReg74.getCODEMP(), internalReg74.getCODPROD(),
                                                        rs_queReg74.getBigDecimal("CODLOCAL"),
                                                        rs_queReg74.getString("CONTROLE"))
                                                        .multiply(rs_queReg74.getBigDecimal("QTDEST")), 2)));
                    }
                }
            }

            List<MemReg74Bean> list_memReg74 = new ArrayList<MemReg74Bean>();
            list_memReg74.addAll(memReg74.values());
            // The file order comes from MemReg74Bean's natural ordering, not from the query order.
            Collections.sort(list_memReg74);

            for (MemReg74Bean internalReg74 : list_memReg74) {
                BackgroundProcess.getInstance().isCanceledProcess();

                String strCNPJPosse = "";
                String strInscEstadPosse = "";
                String strUFPosse = "";
                String strLinha;
                // Posse 1 writes a zeroed CNPJ, a blank IE and the sender's UF. Other codes read
                // the CGC, InscEstadual and UF fields after carregarCGCInscUFParceiro runs, so
                // those fields must be set by that call.
                if (internalReg74.getCODIGOPOSSE().equals("1")) {
                    strCNPJPosse = StringUtils.padl("0", 14, '0');
                    strInscEstadPosse = StringUtils.pad("", 14);
                    strUFPosse = UFRemetente.toString();
                } else {
                    carregarCGCInscUFParceiro(internalReg74.getCODPARC(), CODPAIS, params);
                    strCNPJPosse = StringUtils.padl(NroPuroIE(CGC), 14);
                    strInscEstadPosse = InscEstadual;
                    strUFPosse = UF;
                }
                // Pernambuco: posse 1, 4 ou 5 leva CNPJ, IE e UF da posse em branco
                if (ehpernambuco && (internalReg74.getCODIGOPOSSE().equals("1")
                        || internalReg74.getCODIGOPOSSE().equals("4")
                        || internalReg74.getCODIGOPOSSE().equals("5"))) {
                    strCNPJPosse = StringUtils.padl("0", 14, '0');
                    strInscEstadPosse = StringUtils.pad("", 14);
                    strUFPosse = StringUtils.pad("", 2);
                }

                String strCodProd14 = getCodigoProduto(internalReg74.getCODPROD(), NFE, params);
                // The code is either left-padded with zeros or right-padded with spaces, always to
                // 14 characters.
                if (params.isCodigoProdutoComZerosEsquerda()) {
                    strCodProd14 = StringUtils.padl(strCodProd14, 14, '0');
                } else {
                    strCodProd14 = StringUtils.padr(strCodProd14, 14);
                }

                GuardarProduto(internalReg74.getCODPROD(), strCodProd14, params);

                strLinha = "74" + StringUtils.formatTimestamp(params.getData_Inventario(), "yyyyMMdd")
                        + strCodProd14
                        + NroPuro(StringUtils.formatNumeric("0000000000.000", internalReg74.getQTDEST()))
                        + NroPuro(StringUtils.formatNumeric("00000000000.00", internalReg74.getVLRCUSTO()))
                        + internalReg74.getCODIGOPOSSE() + strCNPJPosse + strInscEstadPosse
                        + strUFPosse + StringUtils.pad("", 45);

                // Pernambuco adds the item type, the unit cost and five zeros. Worked example: a
                // cost of 150.00 over a quantity of 4 gives 37.50. A zero quantity writes 0
                // instead of dividing.
                if (ehpernambuco) {
                    strLinha += internalReg74.getTIPOITEM()
                            + NroPuro(StringUtils.formatNumeric("000000000000.00",
                            (internalReg74.getQTDEST().compareTo(BigDecimal.ZERO) == 0
                                    ? 0
                                    : BigDecimalUtil.getRounded(internalReg74.getVLRCUSTO().divide(internalReg74.getQTDEST(), MathContext.DECIMAL128), 2))))
                            + StringUtils.padl("0", 5, '0');
                }
                out.write(strLinha);
                // Each register line ends with CR LF.
                out.write("\r\n");
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg74);
        }

        return result;
    }

    /**
     * REFERENCIA is used only when the company issues NF-e and the product has PRODUTONFE = 1. A
     * missing product falls through with an empty code.
     */
    private String getCodigoProduto(BigDecimal CodProd, String NFE, SintegraBean params) throws Exception {
        String result = "";
        if (dmTSI.ehNFE_NaEmpresa(NFE)) {
            try {
                DynamicVO queDadosObsVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Produto", CodProd);

                if (queDadosObsVO.asInt("PRODUTONFE") == 1) {
                    result = StringUtils.trim(queDadosObsVO.asString("REFERENCIA"));
                }
            } catch (ObjectNotFoundException e) {
            }
        }
        return getCodigoProduto(result, CodProd, false, params);
    }

    private BigDecimal getCustoProduto(SintegraBean params, BigDecimal CODEMP, BigDecimal CODPROD, BigDecimal CODLOCAL,
                                       String CONTROLE) throws Exception {
        int indiceCusto = params.getIndice_Custo_Inventario();
        dmSintegra.queTGFCUS().setNamedParameter("CODPROD", CODPROD);
        if (estbib.getFCustoPorEmpresa()) {
            dmSintegra.queTGFCUS().setNamedParameter("CODEMP", CODEMP);
        }
        if (estbib.getFUsaControleCusto()) {
            dmSintegra.queTGFCUS().setNamedParameter("CONTROLE", CONTROLE);
            // An empty control value is sent as a single space.
            if (CONTROLE.isEmpty()) {
                dmSintegra.queTGFCUS().setNamedParameter("CONTROLE", " ");
            }
        }
        if (estbib.getFUsaLocalCusto()) {
            dmSintegra.queTGFCUS().setNamedParameter("CODLOCAL", CODLOCAL);
        }

        // Indices 0, 1, 4 and 5 read cost at the inventory date. Indices 2, 3 and any other index
        // use datHoje, which starts at the epoch. Indices 4 and 5 read the same columns as 2 and
        // 3, but at the inventory date.
        if (indiceCusto == 0 || indiceCusto == 1 || indiceCusto == 4 || indiceCusto == 5) {
            dmSintegra.queTGFCUS().setNamedParameter("DTATUAL", params.getData_Inventario());
        } else {
            dmSintegra.queTGFCUS().setNamedParameter("DTATUAL", datHoje);
        }

        ResultSetDecorator rs_queTGFCUS = new ResultSetDecorator(dmSintegra.queTGFCUS().executeQuery());
        BigDecimal custo = BigDecimal.ZERO;
        try {
            if (rs_queTGFCUS.next() == true) {
                switch (indiceCusto) {
                    case 0:
                        custo = rs_queTGFCUS.getBigDecimal("CUSMEDICM");
                        break;
                    case 1:
                        custo = rs_queTGFCUS.getBigDecimal("CUSSEMICM");
                        break;
                    case 2:
                        custo = rs_queTGFCUS.getBigDecimal("CUSGER");
                        break;
                    case 3:
                        custo = rs_queTGFCUS.getBigDecimal("CUSREP");
                        break;
                    case 4:
                        custo = rs_queTGFCUS.getBigDecimal("CUSGER");
                        break;
                    case 5:
                        custo = rs_queTGFCUS.getBigDecimal("CUSREP");
                        break;
                    // An unknown index reads CUSMEDICM but uses datHoje as the date, unlike index
                    // 0.
                    default:
                        custo = rs_queTGFCUS.getBigDecimal("CUSMEDICM");
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queTGFCUS);
        }
        // A missing row or a null column both give zero cost.
        if (custo == null)
            custo = BigDecimal.ZERO;
        return custo;
    }

    /**
     * Takes the first 8 characters of NCM. When that is empty, the IPI rate's CODFISIPI is used
     * instead. When the rate is also missing, the result is empty.
     */
    private String getNCM(String NCM, BigDecimal CODIPI) throws Exception {
        String result = StringUtils.copy(NCM, 1, 8);
        if (result.isEmpty()) {
            try {
                DynamicVO queIPIVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", CODIPI);
                result = StringUtils.copy(queIPIVO.asString("CODFISIPI").trim(), 1, 8);
            } catch (ObjectNotFoundException e) {
            }
        }
        return result;
    }

    /**
     * The company-product record's USOPROD takes precedence. The product's own USOPROD is used
     * only when that record is missing. M maps to 2, V maps to 5 and everything else maps to 1.
     */
    private String getTipoItem(BigDecimal codEmp, BigDecimal codProd, String usoProd) throws Exception {
        String strUsoProd;
        try {
            DynamicVO queTGFPEMVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
                    new Object[]{codEmp, codProd});
            strUsoProd = (queTGFPEMVO.asString("USOPROD"));
        } catch (ObjectNotFoundException e) {
            strUsoProd = usoProd;
        }
        if (strUsoProd.equals("M")) {
            return "2";
        } else if (strUsoProd.equals("V")) {
            return "5";
        } else {
            return "1";
        }
    }

    /**
     * Returns only 1, 2 or 3. Type P with partner 0 gives 1, type P with any other partner gives
     * 2, and every other type gives 3.
     */
    private String getCodigoPosse(String Tipo, BigDecimal CodParc) {
        if (Tipo.equals("P")) {
            if (CodParc.compareTo(BigDecimal.ZERO) == 0) {
                return "1";
            } else {
                return "2";
            }
        } else {
            return "3";
        }
    }

    private String make_Key_Reg74(BigDecimal CODPROD, BigDecimal CODEMP, BigDecimal CODPARC, String TIPO) {
        // intValue() drops any fraction, so CODPROD 10.5 and 10 share one key. Rows with equal
        // product, company, partner and type add into one bean.
        return CODPROD.intValue() + "_" + CODEMP.intValue() + "_" + CODPARC.intValue() + "_" + TIPO;
    }

	/**
	 * Writes one type 71 line per row for the period and returns how many were written. It returns
	 * 0 when the carrier option is off or when the company's register 10 row has TRANSPORTADORA
	 * other than "S".
	 */
	private int Registro71(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 71...");

		if (!params.isReg71_Carga_Transportadora())
			return result;

		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {
			// With no register 10 row at all, the check passes and the lines are still generated.
			if (rs_queReg10.next() && !rs_queReg10.getString("TRANSPORTADORA").equals("S"))
				return result;
		} finally {
			JdbcUtils.closeResultSet(rs_queReg10);
		}

		dmSintegra.queReg71().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg71().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg71().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg71 = new ResultSetDecorator(dmSintegra.queReg71().executeQuery());
		try {

			String UFTom = "";
			String CGCTom = "";
			String InscEstadTom = "";
			String UFRemDes = "";
			String CGCRemDes = "";
			String InscEstadRemDes = "";

			while (rs_queReg71.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				UFTom = StringUtils.padr(rs_queReg71.getString("UFTOM"), 2);
				CGCTom = StringUtils.padl(NroPuroIE(rs_queReg71.getString("CGCTOM")), 14, '0');
				InscEstadTom =
						getInscEstReg71(rs_queReg71.getString("TIPPESSOATOM"), rs_queReg71.getString("CLASSIFICMSTOM"), rs_queReg71.getString("INSCESTADTOM"));

				// The counterpart is chosen in order. If the sender is set and the payer is also
				// the recipient, the sender is used. Otherwise the recipient is used when set.
				// With neither, the payer's own data fills both sides.
				if (rs_queReg71.getInt("CODPARCREMETENTE") != 0 && rs_queReg71.getBigDecimal("CODPARCTOM").compareTo(rs_queReg71.getBigDecimal("CODPARCDEST")) == 0) {
					UFRemDes = StringUtils.padr(rs_queReg71.getString("UFREM"), 2);
					CGCRemDes = StringUtils.padl(NroPuroIE(rs_queReg71.getString("CGCREM")), 14, '0');
					InscEstadRemDes =
							getInscEstReg71(rs_queReg71.getString("TIPPESSOAREM"), rs_queReg71.getString("CLASSIFICMSREM"), rs_queReg71.getString("INSCESTADREM"));
				} else if (rs_queReg71.getInt("CODPARCDEST") != 0) {
					UFRemDes = StringUtils.padr(rs_queReg71.getString("UFDES"), 2);
					CGCRemDes = StringUtils.padl(NroPuroIE(rs_queReg71.getString("CGCDES")), 14, '0');
					InscEstadRemDes =
							getInscEstReg71(rs_queReg71.getString("TIPPESSOADES"), rs_queReg71.getString("CLASSIFICMSDES"), rs_queReg71.getString("INSCESTADDES"));
				} else {
					UFRemDes = UFTom;
					CGCRemDes = CGCTom;
					InscEstadRemDes = InscEstadTom;
				}

				// Fixed-width layout: CNPJ/CPF zero-padded to 14, state registration 14, dates as
				// yyyyMMdd, UF 2, series 3, numbers 6, then 12 trailing blanks. A field wider than
				// its slot shifts every later column.
				out.write("71" + CGCTom + InscEstadTom + StringUtils.formatTimestamp(rs_queReg71.getTimestamp("DHMOV"), "yyyyMMdd") + UFTom + dmTSI.getCodModDocGov(rs_queReg71
						.getBigDecimal("CODMODDOC")) + StringUtils.padr(getSerie(rs_queReg71.getString("SERIENOTA")), 3) + StringUtils.padl(
						getNumeroNota(rs_queReg71.getBigDecimal("NUMNOTA")), 6, '0') + UFRemDes + CGCRemDes + InscEstadRemDes + StringUtils.formatTimestamp(
						rs_queReg71.getTimestamp("DTEMISSAONCT"), "yyyyMMdd") + dmTSI.getCodModDocGov(rs_queReg71.getBigDecimal("CODMODDOCNCT")) + StringUtils.padr(
						getSerie(rs_queReg71.getString("SERIENCT")), 3) + StringUtils.padl(getNumeroNota(BigDecimalUtil.strToBigDecimalDef(NroPuro(rs_queReg71.getString("NUMERONCT")),
								BigDecimal.ZERO)), 6, '0') + NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg71.getBigDecimal("VLRNOTANCT"))) + StringUtils.pad("",
						12));

				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg71);
		}
		return result;
	}
	
	private String getInscEstReg71(String tipPessoa, String classifICMS, String inscEst) throws Exception {
		// Returns "ISENTO" when the registration is exempt, or when the person type is "F" and the
		// ICMS class is not "P". Both results are padded to 14 characters.
		if (ehIsento(inscEst) || (tipPessoa.equals("F") && !classifICMS.equals("P")))
			return StringUtils.padr("ISENTO", 14);
		else
			return StringUtils.padr(NroPuroIE(inscEst), 14);
	}

	/**
	 * Writes one type 70 line per row. Pernambuco companies get extra trailing fields.
	 */
	private int Registro70(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 70...");

		dmSintegra.queReg70().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg70().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg70().setNamedParameter("DTFIM", params.getDtFinal());
		boolean EhPernambuco = EhEmpresaPernambuco(params.getCodEmpresa());
		// The query is changed only for Pernambuco. The DHEMISSAO, NUMLANC and ALIQICMS columns
		// read below are used only in that case.
		if (EhPernambuco)
			dmSintegra.queReg70().removeSQLComment("PERNAMBUCO");
		ResultSet rs_queReg70 = new ResultSetDecorator(dmSintegra.queReg70().executeQuery());
		try {
			while (rs_queReg70.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// These values go into instance fields shared by the class, so each row overwrites
				// the previous one. They are all set before the line is built.
				Modelo = dmTSI.getCodModDocGov(rs_queReg70.getBigDecimal("CODMODDOC"));
				Nota = getNumeroNota(rs_queReg70.getBigDecimal("NUMNOTA"));
				NUNOTA = rs_queReg70.getBigDecimal("NUNOTA");
				carregarCGCInscUF(rs_queReg70, params.getCodEmpresa(), params);

				strSerie = getSerie(rs_queReg70.getString("SERIENOTA"));
				// Kept empty so padr yields two blanks for the subseries.
				strSubSerie = "";
				// Under ci31_99 the CFOP takes 3 digits and the value mask has 12 integer digits.
				// Otherwise the CFOP takes 4 and the mask 11. For example, 3 + 15 = 4 + 14, so the
				// line length does not change. The number uses abs(); a negative NUNOTA instead
				// sets the final flag to "S".
				String strLinha =
						"70" + CGC + InscEstadual + StringUtils.formatTimestamp(rs_queReg70.getTimestamp("DHMOV"), "yyyyMMdd") + UF + Modelo + StringUtils.padr(strSerie, 1)
								+ StringUtils.padr(strSubSerie, 2) + StringUtils.padl(Nota.abs(), 6, '0')
								+ (convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.padl(rs_queReg70.getBigDecimal("CODCFO"), 3, '0')
										: StringUtils.padl(rs_queReg70.getBigDecimal("CODCFO"), 4, '0'))
								+ (convenioICMS == ConvenioICMSEnum.ci31_99 ? NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("VLRCTB"))) : NroPuro(StringUtils
										.formatNumeric("00000000000.00", rs_queReg70.getBigDecimal("VLRCTB"))))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("BASEICMS")))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("VLRICMS")))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("ISENTASICMS")))
								+ NroPuro(StringUtils.formatNumeric("000000000000.00", rs_queReg70.getBigDecimal("OUTRASICMS"))) + "2" + (NUNOTA.compareTo(BigDecimal.ZERO) < 0 ? "S" : "N");

				if (EhPernambuco) {
					strLinha = strLinha + rs_queReg70.getString("DHEMISSAO") + StringUtils.padr(rs_queReg70.getString("NUMLANC"), 12)
							+ NroPuro(StringUtils.formatNumeric("00.00", rs_queReg70.getBigDecimal("ALIQICMS"))) + "00000";
				}
				out.write(strLinha);
				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg70);
		}
		return result;
	}

	/**
	 * Monthly summary, written only when the option is enabled. It returns 0 without any query
	 * otherwise.
	 */
	private int Registro61R(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		if (!params.isReg61_Resumo_Mensal())
			return result;

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 61 R...");

		dmSintegra.queReg61R().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg61R().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg61R().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg61R = new ResultSetDecorator(dmSintegra.queReg61R().executeQuery());
		try {
			while (rs_queReg61R.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				String strCodProd = getCodigoProduto(rs_queReg61R.getString("PRODUTONFE"), rs_queReg61R.getBigDecimal("CODPROD"), false, params);

				String strCodProd14 = "";
				// The product code is always 14 characters, either zero-filled on the left or
				// blank-filled on the right.
				if (params.isCodigoProdutoComZerosEsquerda()) {
					strCodProd14 = StringUtils.padl(strCodProd, 14, '0');
				} else {
					strCodProd14 = StringUtils.padr(strCodProd, 14);
				}

				// Receives the padded 14-character code, the same form written into this record.
				GuardarProduto(rs_queReg61R.getBigDecimal("CODPROD"), strCodProd14, params);

				String strAliq = NroPuro(StringUtils.formatNumeric("00.00", rs_queReg61R.getBigDecimal("ALIQICMS")));

				// The period is MMyyyy rather than a full date. Quantity keeps three decimals, and
				// the line ends with 54 blanks.
				out.write("61R" + StringUtils.formatTimestamp(rs_queReg61R.getTimestamp("DHMOV"), "MMyyyy") + strCodProd14
						+ NroPuro(StringUtils.formatNumeric("0000000000.000", rs_queReg61R.getBigDecimal("QTDNEG")))
						+ NroPuro(StringUtils.formatNumeric("00000000000000.00", rs_queReg61R.getBigDecimal("VLRCTB")))
						+ NroPuro(StringUtils.formatNumeric("00000000000000.00", rs_queReg61R.getBigDecimal("BASEICMS"))) + strAliq + StringUtils.pad("", 54));
				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg61R);
		}
		return result;
	}

	private int Registro61(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 61...");

		dmSintegra.queReg61().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg61().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg61().setNamedParameter("DTFIM", params.getDtFinal());

		ResultSetDecorator rs_queReg61 = new ResultSetDecorator(dmSintegra.queReg61().executeQuery());
		try {
			while (rs_queReg61.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				// The two 14-character blank fields stand where the participant's CNPJ and
				// registration go. The range NUMINI to NUMFIM covers the documents summed in the
				// row.
				out.write("61" + StringUtils.pad("", 14) + StringUtils.pad("", 14) + StringUtils.formatTimestamp(rs_queReg61.getTimestamp("DHMOV"), "yyyyMMdd") + dmTSI
						.getCodModDocGov(rs_queReg61.getBigDecimal("CODMODDOC")) + StringUtils.padr(getSerie(rs_queReg61.getString("SERIENOTA")), 3) + StringUtils.pad("", 2)
						+ StringUtils.padl(rs_queReg61.getBigDecimal("NUMINI"), 6, '0') + StringUtils.padl(rs_queReg61.getBigDecimal("NUMFIM"), 6, '0')
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61.getBigDecimal("VLRCTB"))) + NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61
								.getBigDecimal("BASEICMS")))
						+ NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queReg61.getBigDecimal("VLRICMS")))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61.getBigDecimal("ISENTASICMS")))
						+ NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg61.getBigDecimal("OUTRASICMS")))
						+ NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(rs_queReg61.getBigDecimal("ALIQICMS")))) + StringUtils.pad("", 1));
				out.write("\r\n");
				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg61);
		}
		return result;
	}

	/**
	 * Returns the total number of type 60 lines written. The lists are cleared even if writing
	 * fails.
	 */
	private int Registro60(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 60...");

		List<InternalKeyLine> listaReg60MA = new ArrayList<InternalKeyLine>();
		List<InternalKeyLine> listaReg60DIR = new ArrayList<InternalKeyLine>();

		try {
			Registro60MestreAnalitico(params, listaReg60MA);
			// In MADI mode the daily, item and summary lines join the master/analytic list and are
			// sorted together, so they interleave.
			if (params.isGerarReg60MadiHierarquia()) {
				// Diario Item Resumo Mensal
				if (params.isReg60Diario() || params.isReg60Item() || params.isReg60ResumoMensal()) {
					Registro60DiarioItemResumo(params, listaReg60MA);
				}

				Collections.sort(listaReg60MA, new ComparadorRegistro60MADI());

				for (InternalKeyLine it : listaReg60MA) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(it.linha);
					out.write("\r\n");
				}
				result = listaReg60MA.size();
			} else {
				// Without hierarchy the master/analytic lines are sorted. With it they keep the
				// order in which they were produced.
				if (!params.isGerarReg60Hierarquia()) {
					Collections.sort(listaReg60MA, new ComparadorRegistro60());
				}

				for (InternalKeyLine it : listaReg60MA) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(it.linha);
					out.write("\r\n");
				}

				if (params.isReg60Diario() || params.isReg60Item() || params.isReg60ResumoMensal()) {
					Registro60DiarioItemResumo(params, listaReg60DIR);
				}

				// In this mode the daily, item and summary lines are always sorted on their own
				// and written after all master/analytic lines.
				Collections.sort(listaReg60DIR, new ComparadorRegistro60());

				for (InternalKeyLine it : listaReg60DIR) {
					BackgroundProcess.getInstance().isCanceledProcess();
					out.write(it.linha);
					out.write("\r\n");
				}
				result = listaReg60MA.size() + listaReg60DIR.size();
			}
		} finally {
			listaReg60MA.clear();
			listaReg60DIR.clear();
		}
		return result;
	}

    private void Registro60DiarioItemResumo(SintegraBean params, List<InternalKeyLine> listaReg60) throws Exception {
        Map<String, ItemCF> listaReg60D = new HashMap<>();
        Map<String, ItemCF> listaReg60R = new HashMap<>();
        String strCodProd14 = "";

        try {
            ResultSet rs_TGFCAB = dmInfoCF.AbrirTodasNotas(params.getCodEmpresa(), dmTSI.getTOPIMPFISCAL(params.getCodEmpresa()), params.getDtInicial(), params.getDtFinal());

            try {
                while (rs_TGFCAB.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    InfoCF infoCF = dmInfoCF.getInfo(rs_TGFCAB);

                    for(int i = 0; i < infoCF.count(); ++i) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        String strCodProd = this.getCodigoProduto(infoCF.get(i).produtoNFE, infoCF.get(i).codigo, true, params);
                        // The product code is always 14 wide: "123" becomes "00000000000123" with
                        // the zero option, otherwise "123" followed by 11 spaces.
                        if (params.isCodigoProdutoComZerosEsquerda()) {
                            strCodProd14 = StringUtils.padl(strCodProd, 14, '0');
                        } else {
                            strCodProd14 = StringUtils.padr(strCodProd, 14);
                        }

                        // A taxed item with a positive base but zero tax gets a tax value of 0.001
                        // before it is written or accumulated.
                        if (infoCF.get(i).baseImposto.compareTo(BigDecimal.ZERO) > 0 && infoCF.get(i).valorImposto.compareTo(BigDecimal.ZERO) == 0 && infoCF.get(i).situacaoTributaria == SituacaoTributaria.stTributado) {
                            infoCF.get(i).valorImposto = new BigDecimal(0.001);
                        }

                        InternalKeyLine reg60;
                        BigDecimal valorUnitario;
                        String strVlrProd;
                        if (params.isReg60Item()) {
                            reg60 = new InternalKeyLine();
                            reg60.chave = "60I" + StringUtils.formatTimestamp(infoCF.fDataEmissao, "yyyyMMdd") + StringUtils.padr(this.getSerie(infoCF.fSerieECF), 20);
                            valorUnitario = infoCF.get(i).valorUnitario;
                            // Unit values below 0.01 are written as 0.01.
                            if (valorUnitario.doubleValue() < 0.01) {
                                valorUnitario = new BigDecimal(0.01);
                            }

                            // Only ci31_99 and ci69_02 write the unit value with three decimals;
                            // other agreements use two.
                            if (this.convenioICMS != ConvenioICMSEnum.ci31_99 && this.convenioICMS != ConvenioICMSEnum.ci69_02) {
                                strVlrProd = this.NroPuro(StringUtils.formatNumeric("00000000000.00", valorUnitario));
                            } else {
                                strVlrProd = this.NroPuro(StringUtils.formatNumeric("0000000000.000", valorUnitario));
                            }

                            this.GuardarProduto(infoCF.get(i).codigo, strCodProd14, params);
                            reg60.linha = reg60.chave + infoCF.fModeloDocumento + StringUtils.padl(this.getNumeroNota(infoCF.fNumero), 6, '0') + StringUtils.padl(i + 1, 3, '0') + strCodProd14 + this.NroPuro(StringUtils.formatNumeric("0000000000.000", infoCF.get(i).quantidade)) + strVlrProd + this.NroPuro(StringUtils.formatNumeric("0000000000.00", infoCF.get(i).baseImposto)) + this.situacaoTributariaReg60(infoCF.get(i)) + this.NroPuro(StringUtils.formatNumeric("0000000000.00", infoCF.get(i).valorImposto)) + StringUtils.pad("", 16);
                            listaReg60.add(reg60);
                        }

                        String chave = "";
                        if (params.isReg60Diario()) {
                            this.GuardarProduto(infoCF.get(i).codigo, strCodProd14, params);
                            // Daily totals are keyed by date, series, product, situation letter
                            // and rate. An item therefore sums only with items that match in all
                            // five.
                            chave = "60D" + StringUtils.formatTimestamp(infoCF.fDataEmissao, "yyyyMMdd") + StringUtils.padr(this.getSerie(infoCF.fSerieECF), 20) + strCodProd14 + this.SitTribToString(infoCF.get(i).situacaoTributaria) + this.NroPuro(StringUtils.formatNumeric("00.00", infoCF.get(i).aliquota));
                            this.AcumularRegistro60(chave, listaReg60D, infoCF.get(i));
                        }

                        if (params.isReg60ResumoMensal()) {
                            this.GuardarProduto(infoCF.get(i).codigo, strCodProd14, params);
                            // Monthly totals are keyed by month and product only, so different
                            // situations of one product merge into one entry.
                            chave = "60R" + StringUtils.formatTimestamp(infoCF.fDataEmissao, "MMyyyy") + strCodProd14;
                            this.AcumularRegistro60(chave, listaReg60R, infoCF.get(i));
                        }
                    }
                }

                InternalKeyLine reg60;
                if (params.isReg60Diario()) {
                    // HashMap iteration order is unspecified, so daily and monthly lines enter the
                    // list in no fixed order.
                    for (String key : listaReg60D.keySet()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        ItemCF itemCF = listaReg60D.get(key);
                        // Daily totals whose summed value is zero or negative are not written.
                        if (itemCF.valorTotal.compareTo(BigDecimal.ZERO) > 0) {
                            reg60 = new InternalKeyLine();
                            // The first 45 characters are "60D" (3) + yyyyMMdd (8) + series (20) +
                            // product (14). This drops the situation letter and rate that only
                            // split the grouping. The rate still reaches the line through
                            // situacaoTributariaReg60.
                            reg60.chave = StringUtils.copy(key, 1, 45);
                            reg60.linha = reg60.chave + this.NroPuro(StringUtils.formatNumeric("0000000000.000", itemCF.quantidade)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.valorTotal)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.baseImposto)) + this.situacaoTributariaReg60(itemCF) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", itemCF.valorImposto)) + StringUtils.pad("", 19);
                            listaReg60.add(reg60);
                        }
                    }
                }

                if (params.isReg60ResumoMensal()) {
                    for (String key : listaReg60R.keySet()) {
                        BackgroundProcess.getInstance().isCanceledProcess();
                        ItemCF itemCF = listaReg60R.get(key);
                        // Monthly totals are written unless they have no base and are non-taxed.
                        if (itemCF.baseImposto.compareTo(BigDecimal.ZERO) > 0 || itemCF.situacaoTributaria != SituacaoTributaria.stNaoTributado) {
                            reg60 = new InternalKeyLine();
                            reg60.chave = key;
                            reg60.linha = reg60.chave + this.NroPuro(StringUtils.formatNumeric("0000000000.000", itemCF.quantidade)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.valorTotal)) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", itemCF.baseImposto)) + this.situacaoTributariaReg60(itemCF) + StringUtils.pad("", 54);
                            listaReg60.add(reg60);
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs_TGFCAB);
            }
        } finally {
            // The maps are emptied even on failure or cancellation; only listaReg60 carries
            // results out.
            listaReg60D.clear();
            listaReg60R.clear();
        }

    }

    /**
     * Sums an item into the entry for its key, creating the entry on first use. The situation and
     * rate kept are those of the first item seen for the key; later items only add amounts.
     */
    private void AcumularRegistro60(String chave, Map<String, ItemCF> lista, ItemCF itemCF) {
        ItemCF itemAcumCF = lista.get(chave);
        if (itemAcumCF == null) {
            itemAcumCF = new ItemCF();
            itemAcumCF.situacaoTributaria = itemCF.situacaoTributaria;
            itemAcumCF.aliquota = itemCF.aliquota;
            lista.put(chave, itemAcumCF);
        }

        itemAcumCF.quantidade = itemAcumCF.quantidade.add(itemCF.quantidade);
        itemAcumCF.valorTotal = itemAcumCF.valorTotal.add(itemCF.valorTotal);
        itemAcumCF.baseImposto = itemAcumCF.baseImposto.add(itemCF.baseImposto);
        itemAcumCF.valorImposto = itemAcumCF.valorImposto.add(itemCF.valorImposto);
    }

    /**
     * Gives the single-letter code used inside the 60D key, with a blank for any other situation.
     */
    private String SitTribToString(SituacaoTributaria situacaoTributaria) {
        switch (situacaoTributaria) {
            case stSubstituicao:
                return "F";
            case stIsento:
                return "I";
            case stNaoTributado:
                return "N";
            case stTributado:
                return "T";
            default:
                return " ";
        }
    }

    /**
     * Always 4 characters for the letter codes and the blank. Taxed items write their rate in
     * place of a letter.
     */
    private String situacaoTributariaReg60(ItemCF itemCF) throws Exception {
        switch (itemCF.situacaoTributaria) {
            case stSubstituicao:
                return StringUtils.padr("F", 4);
            case stIsento:
                return StringUtils.padr("I", 4);
            case stNaoTributado:
                return StringUtils.padr("N", 4);
            case stTributado:
                return this.NroPuro(StringUtils.formatNumeric("00.00", itemCF.aliquota));
            default:
                return StringUtils.pad("", 4);
        }
    }

    private void Registro60MestreAnalitico(SintegraBean params, List<InternalKeyLine> listaReg60MA) throws Exception {
        // Starts at -1 so the first row always opens a new 60M group.
        BigDecimal NroAux = new BigDecimal(-1);
        String strDataEmis = "";
        boolean EhPernambuco = this.EhEmpresaPernambuco(params.getCodEmpresa());
        this.dmSintegra.queReg60_Restore_Default();
        // absolute() and previous() are used on this result set, so it has to be scrollable.
        this.dmSintegra.queReg60().setScrollableResult(true);
        this.dmSintegra.queReg60().setNamedParameter("CODEMP", params.getCodEmpresa());
        this.dmSintegra.queReg60().setNamedParameter("DTINI", params.getDtInicial());
        this.dmSintegra.queReg60().setNamedParameter("DTFIM", params.getDtFinal());
        ResultSet rs_queReg60 = new ResultSetDecorator(this.dmSintegra.queReg60().executeQuery());

        try {
            while (rs_queReg60.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                InternalKeyLine reg60;
                if (NroAux.compareTo(rs_queReg60.getBigDecimal("NUECF")) != 0) {
                    strDataEmis = StringUtils.formatTimestamp(rs_queReg60.getTimestamp("DTMOV"), "yyyyMMdd");
                    NroAux = rs_queReg60.getBigDecimal("NUECF");
                    this.strSerie = this.getSerie(rs_queReg60.getString("NROSERIE"));
                    this.Modelo = rs_queReg60.getString("MODDOC").toUpperCase();
                    // The position of the group's first row is saved here. The inner loop below
                    // moves the cursor ahead, and the header fields (TOTINI, TOTFIM, counters)
                    // must be read from this row.
                    int bmk = rs_queReg60.getRow();
                    BigDecimal curCanceladas = BigDecimal.ZERO;
                    BigDecimal curDescontos = BigDecimal.ZERO;
                    BigDecimal curISS = BigDecimal.ZERO;
                    BigDecimal curICMS = BigDecimal.ZERO;
                    String sitTrib = "";

                    try {
                        // Steps back one row so the inner loop's first next() lands on the group's
                        // first row again. That row's VLRACUM and VLRICMS are then counted too.
                        rs_queReg60.previous();

                        // Consumes every consecutive row with the same NUECF. Only adjacent rows
                        // form one group, so the query must return rows ordered by NUECF or one
                        // ECF yields several 60M lines.
                        while (rs_queReg60.next() && NroAux.compareTo(rs_queReg60.getBigDecimal("NUECF")) == 0) {
                            BackgroundProcess.getInstance().isCanceledProcess();
                            curICMS = curICMS.add(rs_queReg60.getBigDecimal("VLRICMS"));
                            sitTrib = rs_queReg60.getString("TRIBUTACAO").toUpperCase();
                            if (sitTrib.equals("CANC")) {
                                curCanceladas = curCanceladas.add(rs_queReg60.getBigDecimal("VLRACUM"));
                            } else if (sitTrib.equals("DESC")) {
                                curDescontos = curDescontos.add(rs_queReg60.getBigDecimal("VLRACUM"));
                            } else if (sitTrib.equals("ISS")) {
                                curISS = curISS.add(rs_queReg60.getBigDecimal("VLRACUM"));
                            }
                        }
                    } finally {
                        // Returns to the group's first row even when the inner loop throws. The
                        // outer loop then resumes there and emits a 60A for every row of the
                        // group, this one included.
                        rs_queReg60.absolute(bmk);
                    }

                    // Net sales is the register delta minus cancellations, discounts and ISS.
                    // Example: TOTINI 1000, TOTFIM 1500, CANC 20, DESC 10, ISS 30 gives 440.
                    BigDecimal curVendaLiquida = rs_queReg60.getBigDecimal("TOTFIM").subtract(rs_queReg60.getBigDecimal("TOTINI")).subtract(curCanceladas).subtract(curDescontos).subtract(curISS);
                    reg60 = new InternalKeyLine();
                    reg60.chave = "60M" + strDataEmis + StringUtils.pad(strSerie, 20) + "M";
                    // Layout depends on the agreement. ci31_99 writes the 3-digit register number
                    // before a 15-wide series, omits CONTREINICIO, writes TOTINI and pads 45. The
                    // others write the 20-wide series first, add CONTREINICIO, write TOTFIM minus
                    // TOTINI and pad 37.
                    reg60.linha = "60M" + strDataEmis + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.padl(rs_queReg60.getBigDecimal("NROCAIXA"), 3, '0') + StringUtils.pad(strSerie, 15) : StringUtils.pad(strSerie, 20) + StringUtils.padl(rs_queReg60.getBigDecimal("NROCAIXA"), 3, '0')) + StringUtils.pad(Modelo, 2) + StringUtils.padl(rs_queReg60.getBigDecimal("CONTINI"), 6, '0') + StringUtils.padl(rs_queReg60.getBigDecimal("CONTFIM"), 6, '0') + StringUtils.padl(rs_queReg60.getBigDecimal("CONTZ"), 6, '0') + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? "" : StringUtils.padl(rs_queReg60.getBigDecimal("CONTREINICIO"), 3, '0')) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", this.convenioICMS == ConvenioICMSEnum.ci31_99 ? rs_queReg60.getBigDecimal("TOTINI") : rs_queReg60.getBigDecimal("TOTFIM").subtract(rs_queReg60.getBigDecimal("TOTINI")))) + this.NroPuro(StringUtils.formatNumeric("00000000000000.00", rs_queReg60.getBigDecimal("TOTFIM"))) + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.pad("", 45) : StringUtils.pad("", 37));
                    if (EhPernambuco) {
                        // Companies in Pernambuco get the opening total, net sales, accumulated
                        // ICMS and five zeros appended to the 60M line.
                        reg60.linha = reg60.linha + this.NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg60.getBigDecimal("TOTINI"))) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", curVendaLiquida)) + this.NroPuro(StringUtils.formatNumeric("00000000000.00", curICMS)) + StringUtils.padr("0", 5, '0');
                    }

                    listaReg60MA.add(reg60);
                }

                String sitTrib = rs_queReg60.getString("TRIBUTACAO").toUpperCase();
                reg60 = new InternalKeyLine();
                reg60.chave = "60A" + strDataEmis + StringUtils.pad(strSerie, 20) + "A";
                // Under ci31_99 the CODMAQ number takes the place of the 20-wide series, and the
                // padding shrinks from 96 to 79 otherwise.
                reg60.linha = "60A" + strDataEmis + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.padl(rs_queReg60.getBigDecimal("CODMAQ"), 3, '0') : StringUtils.pad(strSerie, 20)) + StringUtils.pad(sitTrib, 4) + this.NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queReg60.getBigDecimal("VLRACUM"))) + (this.convenioICMS == ConvenioICMSEnum.ci31_99 ? StringUtils.pad("", 96) : StringUtils.pad("", 79));
                listaReg60MA.add(reg60);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg60);
        }

    }

    /**
     * Returns the number of 55 lines written, or 0 when the company query returns no row.
     */
    private int Registro55(SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 55...");
        ResultSetDecorator rs_queReg10 = this.AbreQueryInt(this.dmSintegra.queReg10(), params.getCodEmpresa());

        try {
            if (!rs_queReg10.next()) {
                return result;
            }

            this.dmSintegra.queReg55().setNamedParameter("CODEMP", params.getCodEmpresa());
            this.dmSintegra.queReg55().setNamedParameter("DTINI", params.getDtInicial());
            this.dmSintegra.queReg55().setNamedParameter("DTFIM", params.getDtFinal());
            this.dmSintegra.queReg55().setNamedParameter("CODTIPTIT", this.intTIPTITGNREST);
            ResultSetDecorator rs_queReg55 = new ResultSetDecorator(this.dmSintegra.queReg55().executeQuery());

            try {
                while (rs_queReg55.next()) {
                    BackgroundProcess.getInstance().isCanceledProcess();
                    ResultSetDecorator rs_queTGFPAR = this.AbreQueryInt(this.dmSintegra.queTGFPAR(), rs_queReg55.getBigDecimal("CODPARC"));

                    boolean islocalizouParceiro = rs_queTGFPAR.next();

                    try {
                        // Unless the UF filter contains "TODAS", a title is skipped when its
                        // partner is missing or has another UF. The finally still closes the
                        // partner result set.
                        if (!params.getUf().contains("TODAS") && (!islocalizouParceiro || !rs_queTGFPAR.getString("UF").equals(params.getUf()))) {
                            continue;
                        }

                        String strInscricao = "";
                        // The partner UF is empty only when the partner is missing, which can pass
                        // the filter just with "TODAS".
                        String uFParceiro = islocalizouParceiro ? rs_queTGFPAR.getString("UF") : "";
                        // A partner in the company's own UF uses the company registration.
                        // Otherwise the registration for CODEMP and CODUF is looked up, and it
                        // stays blank when no record exists.
                        if (islocalizouParceiro && rs_queTGFPAR.getString("UF").equals(rs_queReg10.getString("UF"))) {
                            strInscricao = rs_queReg10.getString("INSC_ESTADUAL");
                        } else {
                            try {
                                DynamicVO queTSIIUFVO = (DynamicVO)this.entityFacade.findEntityByPrimaryKeyAsVO("InscricaoUnidadeFederativa", new Object[]{rs_queReg55.getBigDecimal("CODEMP"), rs_queReg55.getBigDecimal("CODUF")});
                                if (!queTSIIUFVO.asString("INSCRICAO").isEmpty()) {
                                    strInscricao = queTSIIUFVO.asString("INSCRICAO");
                                }
                            } catch (ObjectNotFoundException ignored) {
                            }
                        }

                        // The agency code is cut to its first 4 characters, trimmed, then
                        // zero-padded back to 4.
                        out.write("55" + StringUtils.padr(rs_queReg55.getString("CGC"), 14, " ") + StringUtils.padr(strInscricao, 14, " ") + StringUtils.formatTimestamp(rs_queReg55.getTimestamp("DHBAIXA"), "yyyyMMdd") + rs_queReg10.getString("UF") + uFParceiro + StringUtils.padl(rs_queReg55.getBigDecimal("CODBCO_CTA"), 3, '0') + StringUtils.padl(StringUtils.copy(rs_queReg55.getString("CODAGE"), 1, 4).trim(), 4, '0') + StringUtils.padr(rs_queReg55.getString("HISTORICO"), 20, " ") + this.NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg55.getBigDecimal("VLRBAIXA"))) + StringUtils.formatTimestamp(rs_queReg55.getTimestamp("DTVENC"), "yyyyMMdd") + StringUtils.formatTimestamp(rs_queReg55.getTimestamp("DTNEG"), "MMyyyy") + StringUtils.padr("0", 30, "0"));
                        out.write("\r\n");
                        ++result;
                    } finally {
                        JdbcUtils.closeResultSet(rs_queTGFPAR);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queReg55);
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg10);
        }

        return result;
    }
	
	/**
	 * Faz a criação do registro 54
	 * @throws Exception 
	 */
	protected int Registro54(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		String LIVRO1PARA1TGFITE = "";
		String VLRLIQITEMNFE = "";
		String VLRLIQITEMNFCE = "";
		String EmpPRODEPE= "";
		String REG54SEQ997ST="";
		// This local UF hides the field of the same name. The local holds the company UF from
		// queReg10 and is used only for the RS test at 762. this.UF holds the participant UF set
		// by carregarCGCInscUF and is copied into each entry at 114.
		String UF = "";

		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 54...");

		final boolean EhPernambuco=EhEmpresaPernambuco(params.getCodEmpresa());

		final ResultSetDecorator rs_queReg10 = this.AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {

			// With no company row, every flag stays "", so each equals("S") test below is false.
			if(rs_queReg10.next()){
				LIVRO1PARA1TGFITE = rs_queReg10.getString("LIVRO1PARA1TGFITE");
				VLRLIQITEMNFE = rs_queReg10.getString("VLRLIQITEMNFE");
				VLRLIQITEMNFCE = rs_queReg10.getString("VLRLIQITEMNFCE");
				EmpPRODEPE = rs_queReg10.getString("PRODEPE");
				REG54SEQ997ST = rs_queReg10.getString("REG54SEQ997ST");
				UF = rs_queReg10.getString("UF");
			}
		} finally{
			JdbcUtils.closeResultSet(rs_queReg10);
		}
		
		// Must run before executeQuery at 101. Removing the SEQUENCIA comment changes the SQL of
		// queReg54, and only then can the SEQUENCIA column be read at 120.
		if(fEhLivroPorSequencia){
			dmSintegra.queReg54().removeSQLComment("SEQUENCIA");
		}

		/* Envia parâmetros */
		dmSintegra.queReg54().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg54().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg54().setNamedParameter("DTFIM", params.getDtFinal());

		/* Abre a query */	
		final ResultSetDecorator rs_queReg54 = new ResultSetDecorator(dmSintegra.queReg54().executeQuery());		
		try{
			/* colocando os registros do livro em memória */
			memReg54.clear();
			while(rs_queReg54.next()) {
				BackgroundProcess.getInstance().isCanceledProcess();

				BigDecimal nuNota = rs_queReg54.getBigDecimal("NUNOTA");

				// Must run before the setters below, which read CGC, InscEstadual and this.UF as
				// this call leaves them.
				carregarCGCInscUF(rs_queReg54,params.getCodEmpresa(),params);
				MemReg54Bean internalReg54 = new MemReg54Bean();
				internalReg54.setCGC(CGC);
				internalReg54.setINSCESTADUAL(InscEstadual);
				internalReg54.setUF(this.UF);
				internalReg54.setSERIENOTA(rs_queReg54.getString("SERIENOTA"));
				internalReg54.setNUMNOTA(getNumeroNota(rs_queReg54.getBigDecimal("NUMNOTA")));
				internalReg54.setNUNOTA(nuNota);

				if(fEhLivroPorSequencia){
					internalReg54.setSEQUENCIA(rs_queReg54.getBigDecimal("SEQUENCIA"));
				} else {
					internalReg54.setSEQUENCIA(BigDecimal.ZERO);
				}

				internalReg54.setDHMOV(rs_queReg54.getTimestamp("DHMOV"));
				internalReg54.setORIGEM(rs_queReg54.getString("ORIGEM"));
				internalReg54.setCODPARC(rs_queReg54.getBigDecimal("CODPARC"));
				internalReg54.setCODEMP(rs_queReg54.getBigDecimal("CODEMP"));
				internalReg54.setBASERETENCAO(rs_queReg54.getBigDecimal("BASERETENCAO"));
				internalReg54.setENTSAI(rs_queReg54.getString("ENTSAI"));
				internalReg54.setVLRCTB(rs_queReg54.getBigDecimal("VLRCTB"));
				internalReg54.setBASEICMS(rs_queReg54.getBigDecimal("BASEICMS"));
				internalReg54.setVLRICMS(rs_queReg54.getBigDecimal("VLRICMS"));
				internalReg54.setBASEIPI(rs_queReg54.getBigDecimal("BASEIPI"));
				internalReg54.setVLRIPI(rs_queReg54.getBigDecimal("VLRIPI"));
				internalReg54.setCODCFO(rs_queReg54.getBigDecimal("CODCFO"));
				internalReg54.setCODMODDOC(rs_queReg54.getBigDecimal("CODMODDOC"));
				internalReg54.setTIPICMS(rs_queReg54.getString("TIPICMS"));
				internalReg54.setALIQICMS(rs_queReg54.getBigDecimal("ALIQICMS"));
				internalReg54.setCODTRIB(rs_queReg54.getBigDecimal("CODTRIB"));				
				internalReg54.setTIPOIMPKIT(rs_queReg54.getString("TIPOIMPKIT"));
				
				// For Pernambuco entries, BASERETENCAO is zeroed before the entry is stored, so
				// later 997 totals never include it.
				if(internalReg54.getUF().equals("PE") && internalReg54.getENTSAI().equals("E")){
					internalReg54.setBASERETENCAO(BigDecimal.ZERO);
				}

				memReg54.add(internalReg54);
			}

			// Closed as soon as the entries are in memory. The finally block closes it again on
			// every path.
			rs_queReg54.close();
			// The look-ahead at 490 and 748 compares the next entry's NUNOTA with intNunota. That
			// relies on this sort placing entries of one NUNOTA next to each other.
			Collections.sort(memReg54);

			BigDecimal intNunota = BigDecimal.ZERO;
			BigDecimal dobAliqICMS = BigDecimal.ZERO;
			BigDecimal intCodTrib = BigDecimal.ZERO;
			BigDecimal intCodCFO = BigDecimal.ZERO;

			/* Variaveis usadas na montagem do layout */
			BigDecimal antNumNota = BigDecimal.ZERO;
			BigDecimal antCodParc = BigDecimal.ZERO;
			String antSerie = "";
			// Item number inside one fiscal note, written as 3 digits. It restarts at 1 whenever
			// note number, partner or series changes.
			int Sequencia = 0;

			BigDecimal curVlrTot = BigDecimal.ZERO;
			BigDecimal curVlrDesc = BigDecimal.ZERO;
			BigDecimal VlrDescTot = BigDecimal.ZERO;
			BigDecimal BaseICMS = BigDecimal.ZERO;
			BigDecimal curVlrIPI = BigDecimal.ZERO;
			BigDecimal AliqICMS = BigDecimal.ZERO;

			String strCodProd = "";
			String strCodProd14 = "";

			BigDecimal qtdNeg = BigDecimal.ZERO;
			String strLinha = "";
			String strPRODEPE = "";

			int CodCFO = 0;

			BigDecimal cur997VLRCTB = BigDecimal.ZERO;
			BigDecimal cur997BASEICMS = BigDecimal.ZERO;
			BigDecimal cur997BASERETENCAO = BigDecimal.ZERO;
			BigDecimal cur997VLRIPI = BigDecimal.ZERO;
			String strTemIss = "";
			
			DynamicVO vo =  null;
			ResultSetDecorator rs_queNota = null;
			List<String> lisNota = new ArrayList<String>();
			
			int index = 0;
			// Uses a manual index because the branches move index themselves: they look ahead one
			// entry and may step back.
			while(index<memReg54.size()) {
				BackgroundProcess.getInstance().isCanceledProcess();
				MemReg54Bean internalReg54 = (MemReg54Bean) memReg54.get(index);
				
				PreencherTotItens(internalReg54, params);

				if (internalReg54.getORIGEM().equals("E")) {
					if (!fEhLivroPorSequencia) {
						// Without per-sequence books, queNota returns every item of the note. An
						// entry whose NUNOTA, 2-decimal aliquot, CODTRIB and CFO equal the
						// previous entry's would select the same items again, so it is skipped.
						if (intNunota.compareTo(internalReg54.getNUNOTA()) == 0 && BigDecimalUtil.getRounded(dobAliqICMS,2).compareTo(BigDecimalUtil.getRounded(internalReg54.getALIQICMS(),2)) == 0 && intCodTrib.compareTo(internalReg54.getCODTRIB()) == 0 && intCodCFO.compareTo(internalReg54.getCODCFO()) == 0) {
							index++;
							continue;
						}
					}
					
					intNunota = internalReg54.getNUNOTA();
					dobAliqICMS = internalReg54.getALIQICMS();
					intCodTrib = internalReg54.getCODTRIB();
					intCodCFO = internalReg54.getCODCFO();

					/* Envia parâmetros */
					dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA());
					// The first query always uses SEQUENCIA zero. CalcularIndices at 240 reads
					// this result, and only afterwards may the result be replaced by a single-item
					// query.
					dmSintegra.queNota().setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
					dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());

					/* Abre a query */
					dmSintegra.queNota().setScrollableResult(true);
					rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery());

					try {
						if (rs_queNota.next()) {
							// Both sides are wrapped in commas so whole codes are compared. For
							// example, with strTOPSConsumo "1,12", operation 12 matches ",12," and
							// operation 2 does not match, because ",2," is not in ",1,12,".
							final String oper = "," + rs_queNota.getString("CODTIPOPER") + ",";
							if(("," + this.strTOPSConsumo + ",").contains(oper)){
								index++;
								continue;
							}
							
							// The large-load discount applies only when the library setting
							// enables it and this note is confirmed. The result stays in the field
							// for the value choice at 307.
							fbooConfirmouDescontoGrandeCarga = estbib.getFUsaDescGrdCar() && dmNumeracao.confirmouDescontoGrandeCarga(rs_queNota.getInt("NUNOTA"));

							MutableDouble indDesc = new MutableDouble();
				            MutableDouble indBaseICMS = new MutableDouble();
				            MutableDouble indBaseST = new MutableDouble(); 
				            MutableDouble indBaseIPI = new MutableDouble(); 
				            MutableDouble indVlrIPI = new MutableDouble();
				            MutableDouble curRestoVlrDesc = new MutableDouble();
				            MutableDouble curRestoBaseICMS = new MutableDouble();
				            MutableDouble curRestoBaseST = new MutableDouble();
				            MutableDouble curRestoBaseIPI = new MutableDouble();
				            MutableDouble curRestoVlrIPI = new MutableDouble();

				            // Fills the proportional indices and the rounding remainders as output
				            // parameters. Below, each remainder is added once, to the first item
				            // where the rounded share plus the remainder stays positive, and is
				            // then set to zero. For example, 250.00 × 0.04 = 10.00, plus a
				            // remainder of 0.01 gives 10.01, and later items get no remainder.
				            this.CalcularIndices(indDesc, indBaseICMS, indBaseST, indBaseIPI, indVlrIPI, curRestoVlrDesc, curRestoBaseICMS, curRestoBaseST, curRestoBaseIPI, curRestoVlrIPI, rs_queNota);
				            
				            // Re-queries with the entry's own SEQUENCIA when it is greater than
				            // zero. The indices above keep the values computed from the whole-note
				            // result.
				            if ((internalReg54.getSEQUENCIA()).compareTo(BigDecimal.ZERO) == 1) {
					            JdbcUtils.closeResultSet(rs_queNota);
					            /* Envia parâmetros */
								dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA());
								dmSintegra.queNota().setNamedParameter("SEQUENCIA", internalReg54.getSEQUENCIA());
								dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());

					            dmSintegra.queNota().setScrollableResult(true);
								rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery());
				            }

				            // A new note, partner or series restarts numbering and clears lisNota.
				            // lisNota holds "NUNOTA-SEQUENCIA" keys, so an item is never written
				            // twice inside one note.
				            if ((antNumNota.compareTo(internalReg54.getNUMNOTA()) != 0) || (antCodParc.compareTo(internalReg54.getCODPARC()) !=0) || (antSerie.compareTo(internalReg54.getSERIENOTA()) != 0)) {
				                Sequencia = 1;
				                antNumNota = internalReg54.getNUMNOTA();
				                antCodParc = internalReg54.getCODPARC();
				                antSerie = internalReg54.getSERIENOTA();
				                lisNota.clear();
				            }
				            
				            Nota = internalReg54.getNUMNOTA();
				            NUNOTA = internalReg54.getNUNOTA();
				            CGC = internalReg54.getCGC();
				            Modelo = dmTSI.getCodModDocGov(internalReg54.getCODMODDOC());
				            strSerie = getSerie(internalReg54.getSERIENOTA());
				            strSubSerie = "";

				            // Rewinds because the next() at 220 already moved onto the first row.
				            rs_queNota.beforeFirst();
				            while (rs_queNota.next()) {
								BackgroundProcess.getInstance().isCanceledProcess();

				                CodCFO = rs_queNota.getInt("CODCFOITE");
				                
				                // An item without its own CFO gets one from dmTSI.CFO. ISS counts
				                // only when CALCISS, TOPTEMISS and PROTEMISS are all "S".
				                if (CodCFO == 0) {
				                    if(("S".equals(rs_queNota.getString("CALCISS"))) && ("S".equals(rs_queNota.getString("TOPTEMISS"))) && ("S".equals(rs_queNota.getString("PROTEMISS")))) {
				                        strTemIss = "S";
				                    } else { 
				                    	strTemIss = "N";
				                    }

				                    CodCFO = dmTSI.CFO(rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getString("USOPROD"), rs_queNota.getString("TIPMOV"), rs_queNota.getBigDecimal("BASESUBSTIT"), rs_queNota.getBigDecimal("BASEICMS"), rs_queNota.getBigDecimal("CODTRIB"), dmTSI.CFONota(internalReg54.getNUNOTA()), dmTSI.getGrupoICMS(rs_queNota.getBigDecimal("CODGRUPOPROD")), BigDecimal.ZERO, strTemIss);
				                }
				                
				                // Incoming entries turn an outgoing CFO into the matching incoming
				                // one by subtraction. 5102 becomes 1102, 6102 becomes 2102, and
				                // the 3-digit 512 becomes 112.
				                if ((internalReg54.getENTSAI()).equals("E")) {
				                    if(CodCFO >= 5000) {
				                        CodCFO = CodCFO - 4000;
				                    } else if(CodCFO >= 500 && CodCFO < 1000) {
				                        CodCFO = CodCFO - 400;
				                    }
				                }

				                // Applies only to Hauni with per-sequence books, 1-to-1 item
				                // books, and a CFO from 3000 to 3999. The CFO, ST base, ICMS base
				                // and IPI then come from the TGFLIV entry, not from the item.
				                boolean booNotaImportacao = booHauni && fEhLivroPorSequencia && (LIVRO1PARA1TGFITE.equals("S")) && CodCFO >= 3000 && CodCFO <= 3999;
				                if (booNotaImportacao) {
				                	Collection<?> rs_queBuscaTGFLIV = getTGFLIV(internalReg54.getNUNOTA(),rs_queNota.getBigDecimal("SEQUENCIA"));
				                	
				                	if (rs_queBuscaTGFLIV != null && rs_queBuscaTGFLIV.iterator().hasNext()) {
				                        vo =  (DynamicVO)rs_queBuscaTGFLIV.iterator().next();
					                    CodCFO = vo.asInt("CODCFO");
				                	}
				                }
				                
				                // An item is written when three things hold. First, its CFO equals
				                // the entry's. Second, the CODTRIB/aliquot option is off, or the
				                // CFO is outside 1000–2999 and 5000–7999, or CODTRIB matches and
				                // either the 2-decimal aliquot matches or TIPICMS is not "1".
				                // Third, its key is not yet in lisNota.
				                if ((internalReg54.getCODCFO().intValue() == CodCFO) && (!params.isRegistro54CodTribAliqIcms() || !(((CodCFO >= 1000  && CodCFO <= 2999) || (CodCFO >= 5000 && CodCFO <= 7999)))
				                                                                                || (internalReg54.getCODTRIB().compareTo(rs_queNota.getBigDecimal("CODTRIB")) == 0 && (BigDecimalUtil.getRounded(internalReg54.getALIQICMS(),2).compareTo(BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("ALIQICMS"),2)) == 0 || !internalReg54.getTIPICMS().equals("1")))) 
				                            && (lisNota.indexOf(internalReg54.getNUNOTA().intValue() + "-" + rs_queNota.getString("SEQUENCIA")) < 0)) { 
				                    lisNota.add(internalReg54.getNUNOTA().intValue() + "-" + rs_queNota.getString("SEQUENCIA"));
				                    
				                    if (fbooConfirmouDescontoGrandeCarga) {
				                        // Interest is added to both the total and the discount, so
				                        // the net value is unchanged. For example, VLRTOT 100,
				                        // VLRJUROS 5, VLRDESC 10 and VLRREPRED 0 give a total of
				                        // 105, a discount of 15 and a net of 90.
				                        curVlrTot = new BigDecimal(rs_queNota.getDouble("VLRTOT") + rs_queNota.getDouble("VLRJUROS"));
				                        curVlrDesc = new BigDecimal(rs_queNota.getDouble("VLRDESC") + rs_queNota.getDouble("VLRREPRED") + rs_queNota.getDouble("VLRJUROS"));
				                    } else if (ComercialUtils.temValorLiquidoItemNfe(
										rs_queNota.getInt("CODMODDOC"), VLRLIQITEMNFE,
										VLRLIQITEMNFCE, rs_queNota.getString("VLRLIQITEMNFE"))) {
										// With the net item value setting on, a nonzero
										// CODMOTDESONERAICMS keeps VLRREPRED as the discount and
										// subtracts only VLRDESC. Otherwise both are subtracted
										// and the discount is zero.
										if ( rs_queNota.getBigDecimal("CODMOTDESONERAICMS").compareTo(BigDecimal.ZERO)!=0 ){
											curVlrTot = (rs_queNota.getBigDecimal("VLRTOT")).subtract(rs_queNota.getBigDecimal("VLRDESC"));
											curVlrDesc = rs_queNota.getBigDecimal("VLRREPRED");
										} else {
											curVlrTot = new BigDecimal(
												rs_queNota.getDouble("VLRTOT")- rs_queNota.getDouble("VLRDESC")-rs_queNota.getDouble("VLRREPRED")
											);
											curVlrDesc = BigDecimal.ZERO;
										}
									} else {
				                    	curVlrTot = rs_queNota.getBigDecimal("VLRTOT");
				                    	curVlrDesc = (rs_queNota.getBigDecimal("VLRDESC")).add(rs_queNota.getBigDecimal("VLRREPRED"));
				                    }
				                    // A zero header discount means the item gets no share and any
				                    // remainder is not used.
				                    if ((rs_queNota.getDouble("VLRDESCTOT")) == 0) {
				                        VlrDescTot = BigDecimal.ZERO;
				                    } else {
				                        VlrDescTot = BigDecimalUtil.getRounded(curVlrTot.doubleValue() * indDesc.doubleValue(),2);
				                        if ((curRestoVlrDesc.doubleValue() != 0) && (VlrDescTot.doubleValue() + curRestoVlrDesc.doubleValue()) > 0) {
				                            VlrDescTot = BigDecimal.valueOf(VlrDescTot.doubleValue() + curRestoVlrDesc.doubleValue());
				                            curRestoVlrDesc.setValue(0.0);
				                        }
				                    }
				                    
									// Import notes take the ST base, ICMS base and IPI from the
									// TGFLIV entry. When there is no entry, the value is zero.
									if (booNotaImportacao) {
					                    BaseSubs = vo == null ? BigDecimal.ZERO : vo.asBigDecimal("BASERETENCAO");
									} else if ((rs_queNota.getDouble("BASESUBSTIT")) == 0) {
				                        BaseSubs = BigDecimal.ZERO;
				                    } else {
				                        BaseSubs = BigDecimalUtil.getRounded(rs_queNota.getDouble("BASESUBSTIT") * indBaseST.doubleValue(),2);
				                        if ((curRestoBaseST.doubleValue() != 0) && (BaseSubs.doubleValue() + curRestoBaseST.doubleValue()) > 0) {
				                            BaseSubs = BigDecimal.valueOf(BaseSubs.doubleValue() + curRestoBaseST.doubleValue());
				                            curRestoBaseST.setValue(0.0);
				                        }
				                    }
									if (booNotaImportacao) {
										BaseICMS = vo == null ? BigDecimal.ZERO : vo.asBigDecimal("BASEICMS");
									} else if ((rs_queNota.getDouble("BASEICMS")) == 0) {
				                        BaseICMS = BigDecimal.ZERO;
				                    } else {
					                    BaseICMS = BigDecimalUtil.getRounded(rs_queNota.getDouble("BASEICMS") * indBaseICMS.doubleValue(),2);
				                        if ((curRestoBaseICMS.doubleValue() != 0) && (BaseICMS.doubleValue() + curRestoBaseICMS.doubleValue()) > 0) {
				                        	BaseICMS = BigDecimalUtil.getRounded(BaseICMS.doubleValue() + curRestoBaseICMS.doubleValue(),2);
				                            curRestoBaseICMS.setValue(0.0);
				                        }
				                    }
									if (booNotaImportacao) {
										curVlrIPI = vo == null ? BigDecimal.ZERO : vo.asBigDecimal("VLRIPI");
									} else if ((rs_queNota.getDouble("VLRIPI")) == 0) {
				                        curVlrIPI = BigDecimal.ZERO;
				                    } else {
				                        curVlrIPI = BigDecimalUtil.getRounded(rs_queNota.getDouble("VLRIPI") * indVlrIPI.doubleValue(),2);
				                        if ((curRestoVlrIPI.doubleValue() != 0) && (curVlrIPI.doubleValue() + curRestoVlrIPI.doubleValue()) > 0) {
				                            curVlrIPI = new BigDecimal(curVlrIPI.doubleValue() + curRestoVlrIPI.doubleValue());
				                            curRestoVlrIPI.setValue(0.0);
				                        }
				                    }
				                    // The aliquot comes from the item when three things hold:
				                    // outrasICMS is false; the entry is not incoming with an ST
				                    // base and a zero ICMS base; and the base or the item aliquot
				                    // is nonzero. CODTRIB 60 and 30 still give zero. If those
				                    // conditions fail but the CFO matches the entry, the book
				                    // aliquot is used. Otherwise the lowest aliquot is taken from
				                    // MovimentoLivroFiscal for this note and CFO, and finding none
				                    // aborts the whole generation.
				                    if (!this.outrasICMS(internalReg54, rs_queNota) && (!internalReg54.getENTSAI().equals("E") || !((rs_queNota.getDouble("BASESUBSTIT")) > 0) || (BaseICMS.compareTo(BigDecimal.ZERO) != 0)) && ((BaseICMS.compareTo(BigDecimal.ZERO) != 0) || ((rs_queNota.getDouble("ALIQICMS")) != 0))) {
				                        if (!(rs_queNota.getInt("CODTRIB") == 60 || rs_queNota.getInt("CODTRIB") == 30)) {
				                            AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
				                        } else {
				                            AliqICMS = BigDecimal.ZERO;
				                        }
				                    } else if (internalReg54.getCODCFO().intValue() == CodCFO) {
				                        AliqICMS = internalReg54.getALIQICMS();
				                    } else {
										FinderWrapper finder = new FinderWrapper("MovimentoLivroFiscal",
																					"NUNOTA = ? AND CODCFO = ?");
										finder.setFinderArguments(new Object[]{intNunota, CodCFO});
										finder.setOrderBy("ALIQICMS");
										
										Collection<?> queLivro54 = entityFacade.findByDynamicFinderAsVO(finder);
										if (queLivro54.size() == 0){
 											throw new Exception("Erro a NF esta resultando uma CFO diferente da registrada no Livro. NUNOTA:" + intNunota);
 										}
										DynamicVO queLivro54VO = (DynamicVO) queLivro54.iterator().next();
										AliqICMS = queLivro54VO.asBigDecimal("ALIQICMS");
				                    }
				                    // A positive base with a zero aliquot is dropped when the book
				                    // entry also has a zero base.
				                    if(AliqICMS.compareTo(BigDecimal.ZERO) == 0 && internalReg54.getBASEICMS().compareTo(BigDecimal.ZERO) == 0 && BaseICMS.compareTo(BigDecimal.ZERO) > 0) {
				                    	BaseICMS = BigDecimal.ZERO;
				                    }

				                    strCodProd = getCodigoProduto(rs_queNota.getString("PRODUTONFE"), rs_queNota.getBigDecimal("CODPROD"), false, params);
				                    if(booROI) {
				                        // With ROI, the code is the getItemPortaria384 prefix plus
				                        // the product padded to 12. Otherwise the product is
				                        // padded to 14.
				                        strCodProd = (dmTareROI.getItemPortaria384(rs_queNota.getString("CODPRODROI"), rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getBigDecimal("CODCFOITE")) + StringUtils.pad(strCodProd, 12));
				                    } else {
				                        strCodProd = StringUtils.pad(strCodProd, 14);
				                    }

				                    if (params.isCodigoProdutoComZerosEsquerda()) {
				                    	// Trims and then left-fills with '0' to 14 characters. For
				                    	// example, "123" becomes "00000000000123".
				                    	strCodProd14 = StringUtils.padl(strCodProd.trim(), 14, '0');
			                    	} else {
				                    	strCodProd14 = strCodProd;
				                    }	
				                    
				                    this.GuardarProduto(rs_queNota.getBigDecimal("CODPROD"), strCodProd14, params);

				                    qtdNeg = new BigDecimal((rs_queNota.getDouble("QTDNEG") * 1000.000) / 1000.000);
				                    // A zero quantity is written as 0.001, so item lines never
				                    // carry quantity zero.
				                    if (qtdNeg.compareTo(BigDecimal.ZERO) == 0) {
				                        qtdNeg = new BigDecimal(BigDecimal.valueOf(0.001).doubleValue());
				                    }
				                    
				                    // For import notes, the TGFDIN values replace the aliquot,
				                    // base and IPI only when those were already positive. The base
				                    // is then adjusted by a second lookup: it is added when the
				                    // base exceeds its absolute value, otherwise the base becomes
				                    // zero. For example, 1000 and -200 give 800, while 150 and
				                    // -200 give 0.
				                    if (rs_queNota.getString("TEMII").equals("S")) {
				                        ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, rs_queNota.getBigDecimal("SEQUENCIA"), 1, 1, rs_queNota.getString("DIGINFIMPORTA"));
				                        try {
					                        if (rs_queTGFDIN.next()) {
					                            if (AliqICMS.compareTo(BigDecimal.ZERO) > 0) {
					                                AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
					                            }
					                            if (BaseICMS.compareTo(BigDecimal.ZERO) > 0) {
					                                BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
				                                    // Each result set is closed before the variable is
				                                    // reassigned. The finally block closes only the last
				                                    // one.
				                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
					                                rs_queTGFDIN = AbrirTGFDIN(intNunota, rs_queNota.getBigDecimal("SEQUENCIA"), 1, 8, rs_queNota.getString("DIGINFIMPORTA"));
					                                if (rs_queTGFDIN.next() && rs_queTGFDIN.getDouble("BASERED") != 0) {
					                                    if (BaseICMS.compareTo((rs_queTGFDIN.getBigDecimal("BASERED")).abs()) > 0) {
					                                        BaseICMS = BaseICMS.add(rs_queTGFDIN.getBigDecimal("BASERED"));
					                                    } else {
					                                        BaseICMS = BigDecimal.ZERO;
					                                    }
					                                }
					                            }
					                        }
				                            JdbcUtils.closeResultSet(rs_queTGFDIN);
				                            
				                            rs_queTGFDIN = AbrirTGFDIN(intNunota, rs_queNota.getBigDecimal("SEQUENCIA"), 3, 1, rs_queNota.getString("DIGINFIMPORTA"));
				                            if (rs_queTGFDIN.next() && curVlrIPI.compareTo(BigDecimal.ZERO) > 0) {
				                                curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
				                            }
				                        } finally {
				                            JdbcUtils.closeResultSet(rs_queTGFDIN);
				                        }
				                    }

				                    // Runs only when the retained-tax setting is filled and the
				                    // item has a CODSUFRAMA. The value found in queTGFIMN is added
				                    // to the discount.
				                    if (!dmSintegra.getCodImpRetReg54().isEmpty() && (rs_queNota.findColumn("CODSUFRAMA") >= 0) && !rs_queNota.getString("CODSUFRAMA").isEmpty()) {
				                        dmSintegra.queTGFIMN().setNamedParameter("NUNOTA", rs_queNota.getBigDecimal("NUNOTA"));
				                        dmSintegra.queTGFIMN().setNamedParameter("SEQUENCIA", rs_queNota.getBigDecimal("SEQUENCIA"));
				                        ResultSetDecorator rs_queTGFIMN = new ResultSetDecorator(dmSintegra.queTGFIMN().executeQuery());
				                        try {
					                        if (rs_queTGFIMN.next()) {
					                            curVlrDesc = curVlrDesc.add(rs_queTGFIMN.getBigDecimal("VALOR"));
					                        }
				                        } finally {
				                            JdbcUtils.closeResultSet(rs_queTGFIMN);
				                        }
				                    }
				                    // For Pernambuco with CFO 5929 or 6929, the line is still
				                    // written, but every value field is zero.
				                    if (((CodCFO == 5929) || (CodCFO == 6929)) && EhPernambuco) {
				                        curVlrTot = BigDecimal.ZERO;
				                        curVlrDesc = BigDecimal.ZERO;
				                        VlrDescTot = BigDecimal.ZERO;
				                        BaseICMS = BigDecimal.ZERO;
				                        BaseSubs = BigDecimal.ZERO;
				                        curVlrIPI = BigDecimal.ZERO;
				                    }

				                    // For Pernambuco incoming CFOs 1000–2999, the ST base is not
				                    // reported.
				                    if ((CodCFO >= 1000) && (CodCFO <= 2999) && EhPernambuco) {
				                        BaseSubs = BigDecimal.ZERO;
				                    }
				                    
				                    final boolean isSimples = isEmpresaSimples(params.getCodEmpresa());
				                    
				                    // The line is built in this order: "54", CGC, model, then
				                    // series (3 characters, plus a 2-character subseries under
				                    // ci31_99), then the note number as 6 digits of its absolute
				                    // value. Under ci31_99 the CFO is 3 digits and nothing follows
				                    // it. Otherwise the CFO is 4 digits followed by the CSOSN
				                    // (Simples with CSOSN > 0) or by the product origin plus
				                    // 2-digit CODTRIB. Then come the sequence, the product code,
				                    // quantity, total, discount (item plus header share), ICMS
				                    // base, ST base, IPI and aliquot.
				                    strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ?(StringUtils.padr(strSerie, 3) + StringUtils.padr(strSubSerie, 2)):StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? StringUtils.padl(CodCFO, 3, '0') :StringUtils.padl(CodCFO, 4, '0') +
				                        ((isSimples && rs_queNota.getInt("CSOSN") > 0) ? StringUtils.padl(rs_queNota.getString("CSOSN"), 3, '0') : (dmTSI.getOrigemProduto(rs_queNota.getString("ORIGPROD"), StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTNEG"), "ddMMyyyy")) + StringUtils.padl(rs_queNota.getBigDecimal("CODTRIB"), 2, '0')))) +
				                        StringUtils.padl(Sequencia, 3, '0') + strCodProd14 + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", qtdNeg)) : NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg))) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrTot)) + NroPuro(StringUtils.formatNumeric("0000000000.00", (curVlrDesc.doubleValue() + VlrDescTot.doubleValue()))) +
				                        NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseSubs)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

				                    // Pernambuco lines also carry the state registration, the
				                    // movement date as yyyyMMdd, the UF and the PRODEPE code.
				                    if (EhPernambuco) {
				                    	strPRODEPE = getPRODEPE(EmpPRODEPE, rs_queNota.getString("APURAPRODEPE"),rs_queNota.getString("INDESPPRODEPE"));

				                        strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                    }

				                    out.write(strLinha);
				                    out.write("\r\n");
				                    result++;
				                    Sequencia++;
				                }
				            }
				            index++;
				            // If the next entry has the same NUNOTA, the loop continues at that
				            // entry without writing the note trailers. The 991, 992, 997 and 999
				            // lines are therefore written once per note, after its last entry.
				            // Otherwise index steps back so the increment at 784 moves only one
				            // entry.
				            if(index < memReg54.size()){
				            	internalReg54 = (MemReg54Bean) memReg54.get(index);
				            	
				            	if(intNunota.compareTo(internalReg54.getNUNOTA())==0){
				            		continue;
				            	}
				            	else{
				            		index--;
				            		internalReg54 = (MemReg54Bean) memReg54.get(index);
				            	}
				            }

				            // After the item loop the cursor is past the last row. previous()
				            // returns to it so the header columns can be read. With no rows, the
				            // freight line is skipped.
				            if(rs_queNota.previous() && (rs_queNota.getString("TIPFRETE").equals("S")) && ((rs_queNota.getDouble("VLRFRETE")) > 0)) {
				                BaseICMS = BigDecimal.ZERO;
				                AliqICMS = BigDecimal.ZERO;
				                curVlrIPI = BigDecimal.ZERO;
				                if(rs_queNota.getString("TEMII").equals("S")) {
				                    ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 3, rs_queNota.getString("DIGINFIMPORTA"));
				                    try {
					                    if(rs_queTGFDIN.next()) {
					                        BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
					                        AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
					                    }
					                    JdbcUtils.closeResultSet(rs_queTGFDIN);
					                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 3, rs_queNota.getString("DIGINFIMPORTA"));
					                    if(rs_queTGFDIN.next()) {
					                        curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
					                    }
				                    } finally {
				                        JdbcUtils.closeResultSet(rs_queTGFDIN);
				                    }
				                }
				                // Freight line 991. The CFO is zero for Pernambuco. The situation
				                // field is "000" under ci31_99, ci69_02 or Pernambuco, otherwise
				                // three spaces. The product field is 14 spaces. VLRFRETE goes in
				                // the column that holds the discount on item lines, and the total
				                // is zero.
				                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ?  (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padl(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "991" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0))) + 
				                        NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queNota.getBigDecimal("VLRFRETE"))) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

				                if (EhPernambuco) {
					                strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");

				                    strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                }

				                out.write(strLinha);
				                out.write("\r\n");
				                result++;
				            }

				            // Insurance line 992. It has the same layout as 991, with VLRSEG in
				            // that column.
				            if((rs_queNota.getDouble("VLRSEG")) > 0) {
				                BaseICMS = BigDecimal.ZERO;
				                AliqICMS = BigDecimal.ZERO;
				                curVlrIPI = BigDecimal.ZERO;
				                if((rs_queNota.getString("TEMII")).equals("S")) {
				                	ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 4, rs_queNota.getString("DIGINFIMPORTA"));
				                	try {
					                    if(rs_queTGFDIN.next()) {
					                        BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
					                        AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
					                    }
					                    JdbcUtils.closeResultSet(rs_queTGFDIN);
					                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 4, rs_queNota.getString("DIGINFIMPORTA"));
					                    if(rs_queTGFDIN.next()) {
					                        curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
					                    }
				                	} finally {
				                        JdbcUtils.closeResultSet(rs_queTGFDIN);
				                	}
				                }

				                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padr(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "992" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0)))
				                        + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00",rs_queNota.getBigDecimal("VLRSEG"))) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

				                if (EhPernambuco) {
					                strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");

				                    strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                }
				                out.write(strLinha);
				                out.write("\r\n");
				                result++;
				            }

				            // Line 997 for outgoing notes. It is written only when the header has
				            // an ST value and the company flag REG54SEQ997ST is "S". It carries
				            // only CABVLRSUBST.
				            if((internalReg54.getENTSAI()).equals("S") && (rs_queNota.getDouble("CABVLRSUBST")) > 0 && REG54SEQ997ST.equals("S")) {
                                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie, 3)) + StringUtils.padl(Nota.abs(), 6, '0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padr(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "997" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0))) + 
								NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", rs_queNota.getBigDecimal("CABVLRSUBST"))) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("00.00", 0));

								if (EhPernambuco) {
									strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");
									
				                    strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				                }
								
								out.write(strLinha);
				                out.write("\r\n");
				                result++;
							}
				            
				            // Line 999 value: VLRDESTAQUE, plus IPIEMB and VLREMB only when
				            // TIPIPIEMB is "I", plus VLRJURO. For example, 10 + (2 + 8) + 5 = 25.
				            Item999 = (rs_queNota.getBigDecimal("VLRDESTAQUE")).add((rs_queNota.getString("TIPIPIEMB").equals("I") ? (rs_queNota.getBigDecimal("IPIEMB")).add(rs_queNota.getBigDecimal("VLREMB")) : BigDecimal.ZERO)).add(rs_queNota.getBigDecimal("VLRJURO"));

                            if(Item999.compareTo(BigDecimal.ZERO) > 0) {
                                BaseICMS = BigDecimal.ZERO;
                                AliqICMS = BigDecimal.ZERO;
                                curVlrIPI = BigDecimal.ZERO;

                                if(rs_queNota.getString("TEMII").equals("S")) {
                                	ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 5, rs_queNota.getString("DIGINFIMPORTA"));
                                	try {
	                                    if(rs_queTGFDIN.next()) {
	                                        BaseICMS = rs_queTGFDIN.getBigDecimal("BASERED");
	                                        AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
	                                    }
	                                    
	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 6, rs_queNota.getString("DIGINFIMPORTA"));
	                                    
	                                    if(rs_queTGFDIN.next()) {
	                                        BaseICMS = BaseICMS.add(rs_queTGFDIN.getBigDecimal("BASERED"));
	                                        // Bases from the extra lookups are summed. The aliquot
	                                        // is replaced only by a smaller nonzero one, so the
	                                        // lowest nonzero rate is kept.
	                                        if((rs_queTGFDIN.getDouble("ALIQUOTA")) != 0 && (rs_queTGFDIN.getDouble("ALIQUOTA")) < AliqICMS.doubleValue()) {
	                                            AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
	                                        }
	                                    }
	                                    
	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 1, 7, rs_queNota.getString("DIGINFIMPORTA"));
	                                    
	                                    if(rs_queTGFDIN.next()) {
	                                        BaseICMS = BaseICMS.add(rs_queTGFDIN.getBigDecimal("BASERED"));
	                                        if((rs_queTGFDIN.getDouble("ALIQUOTA")) != 0 && (rs_queTGFDIN.getDouble("ALIQUOTA")) < AliqICMS.doubleValue()) {
	                                            AliqICMS = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
	                                        }
	                                    }

	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 5, rs_queNota.getString("DIGINFIMPORTA"));
	                                    if(rs_queTGFDIN.next()) {
	                                        curVlrIPI = rs_queTGFDIN.getBigDecimal("VALOR");
	                                    }

	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 6, rs_queNota.getString("DIGINFIMPORTA"));
	                                    if(rs_queTGFDIN.next()) {
	                                        curVlrIPI = curVlrIPI.add(rs_queTGFDIN.getBigDecimal("VALOR"));
	                                    }
	                                    
	                                    JdbcUtils.closeResultSet(rs_queTGFDIN);
	                                    
	                                    rs_queTGFDIN = AbrirTGFDIN(intNunota, BigDecimal.ZERO, 3, 7, rs_queNota.getString("DIGINFIMPORTA"));
	                                    if(rs_queTGFDIN.next()) {
	                                        curVlrIPI = curVlrIPI.add(rs_queTGFDIN.getBigDecimal("VALOR"));
	                                    }
                                	} finally {
                                        JdbcUtils.closeResultSet(rs_queTGFDIN);
                                	}
                                }

                                strLinha = "54" + CGC + Modelo + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (StringUtils.padr(strSerie,3) + StringUtils.padr(strSubSerie,2)) : StringUtils.padr(strSerie,3)) + StringUtils.padl(Nota.abs(),6,'0') + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? (EhPernambuco) ? "000" : StringUtils.padl(CodCFO, 3, '0') : (EhPernambuco) ? "0000" : StringUtils.padr(CodCFO, 4, '0')) + ((convenioICMS == ConvenioICMSEnum.ci31_99 || convenioICMS == ConvenioICMSEnum.ci69_02 || EhPernambuco) ? "000" : "   ") + "999" + "              " + ((convenioICMS == ConvenioICMSEnum.ci31_99) ? NroPuro(StringUtils.formatNumeric("0000000000.000", 0)) : NroPuro(StringUtils.formatNumeric("00000000.000", 0))) + 
                                	NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", Item999)) + NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIPI)) + NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS)));

                                if (EhPernambuco) {
					                strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");

									strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
                                }

                                out.write(strLinha);
                                out.write("\r\n");
                                result++;
                            }
				        }
					}  finally {
						JdbcUtils.closeResultSet(rs_queNota);
					}
				} else if (convenioICMS != ConvenioICMSEnum.ci31_99 && internalReg54.getORIGEM().equals("A") && ((internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604) || convenioICMS == ConvenioICMSEnum.ci69_02)) {
				    // A new note resets the numbering and the four 997 totals. intNunota is set
				    // here, because this branch skips the assignment at 205.
				    if ((antNumNota.compareTo(internalReg54.getNUMNOTA()) != 0) || (antCodParc.compareTo(internalReg54.getCODPARC()) != 0) || (!antSerie.equals(internalReg54.getSERIENOTA()))) {
				        Sequencia = 1;
				        cur997VLRCTB = BigDecimal.ZERO;
				        cur997BASEICMS = BigDecimal.ZERO;
				        cur997BASERETENCAO = BigDecimal.ZERO;
				        cur997VLRIPI = BigDecimal.ZERO;
				        intNunota = internalReg54.getNUNOTA();
				        antNumNota = internalReg54.getNUMNOTA();
				        antCodParc = internalReg54.getCODPARC();
				        antSerie = internalReg54.getSERIENOTA();
				    }

				    Nota = internalReg54.getNUMNOTA();
				    CGC = internalReg54.getCGC();
				    Modelo = dmTSI.getCodModDocGov(internalReg54.getCODMODDOC());
				    strSerie = getSerie(internalReg54.getSERIENOTA());
				    AliqICMS = internalReg54.getALIQICMS();
		            
					/* Envia parâmetros */
					dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA());
					dmSintegra.queNota().setNamedParameter("SEQUENCIA", internalReg54.getSEQUENCIA());
					dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());
	
					rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery());

					try {
				        if (rs_queNota.next()) {
				    		if (!fEhLivroPorSequencia) {
				    			// Without per-sequence books, the cursor moves forward to an item
				    			// whose CFO, CODTRIB and 2-decimal aliquot match the entry.
				    			while (((internalReg54.getCODCFO().compareTo(rs_queNota.getBigDecimal("CODCFOITE")) != 0) || (internalReg54.getCODTRIB().compareTo(rs_queNota.getBigDecimal("CODTRIB")) != 0)
				    					|| (BigDecimalUtil.getRounded(internalReg54.getALIQICMS(),2).compareTo(BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("ALIQICMS"),2)) != 0)) && rs_queNota.next()) {
									BackgroundProcess.getInstance().isCanceledProcess();
				                }
					    	}
	
					        strCodProd = getCodigoProduto(rs_queNota.getString("PRODUTONFE"), rs_queNota.getBigDecimal("CODPROD"), false, params);
					        if(booROI) {
					            strCodProd = (dmTareROI.getItemPortaria384(rs_queNota.getString("CODPRODROI"), rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getBigDecimal("CODCFOITE"))) + StringUtils.pad(strCodProd, 12);
					        } else {
					            strCodProd = StringUtils.pad(strCodProd, 14);
					        }
		                
	                        if (params.isCodigoProdutoComZerosEsquerda()) {
	                        	strCodProd14 = StringUtils.padl(strCodProd.trim(), 14, '0');
	                    	} else {
	                        	strCodProd14 = strCodProd;
	                        }
	                        
	                        this.GuardarProduto(rs_queNota.getBigDecimal("CODPROD"), strCodProd14, params);
		                    
					        qtdNeg = new BigDecimal((rs_queNota.getDouble("QTDNEG") * 1000.000) / 1000.000);
					        if (qtdNeg.compareTo(BigDecimal.ZERO) == 0) {
					            qtdNeg = new BigDecimal(BigDecimal.valueOf(0.001).doubleValue());
					        }
					        
					        final boolean isSimples = isEmpresaSimples(params.getCodEmpresa());
					        
					        // Values come from the book entry. Only the product code, quantity and
					        // situation come from the item. The column after VLRCTB repeats it,
					        // but is zero for 1604 and 2604. The aliquot is formatted without
					        // ConvAliqICMS.
					        strLinha = "54" + CGC + Modelo + StringUtils.pad(strSerie, 3) + StringUtils.padl(Nota.abs(), 6, '0') + StringUtils.padl(internalReg54.getCODCFO(), 4, '0') +
					        		((isSimples && rs_queNota.getInt("CSOSN") > 0) ? StringUtils.padl(rs_queNota.getString("CSOSN"), 3, '0') : (dmTSI.getOrigemProduto(rs_queNota.getString("ORIGPROD"), StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTNEG"), "ddMMyyyy")) + StringUtils.padl(rs_queNota.getString("CODTRIB"), 2, '0'))) +
					        		StringUtils.padl(Sequencia, 3, '0') + strCodProd14 + NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg)) +
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getVLRCTB())) + 
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", (internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604) ? internalReg54.getVLRCTB() : 0)) + 
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getBASEICMS())) +
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getBASERETENCAO())) + 
					        		NroPuro(StringUtils.formatNumeric("0000000000.00", internalReg54.getVLRIPI())) + 
					        		NroPuro(StringUtils.formatNumeric("00.00", AliqICMS));

				            if (EhPernambuco) {
				            	strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");
				            	
				            	strLinha = strLinha + internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				            }
				            out.write(strLinha);
				            out.write("\r\n");
				            result++;
				            Sequencia++;
	
				            // Summed over every entry of the note for the total line below.
				            cur997VLRCTB = cur997VLRCTB.add(internalReg54.getVLRCTB());
				            cur997BASEICMS = cur997BASEICMS.add(internalReg54.getBASEICMS());
				            cur997BASERETENCAO = cur997BASERETENCAO.add(internalReg54.getBASERETENCAO());
				            cur997VLRIPI = cur997VLRIPI.add(internalReg54.getVLRIPI());
				        }
 						index++;
				        // Same look-ahead as at 490. The total line is written once, after the
				        // last entry sharing intNunota.
				        if(index < memReg54.size()){
				        	internalReg54 = (MemReg54Bean) memReg54.get(index);
				        	
				        	if(intNunota.compareTo(internalReg54.getNUNOTA())==0){
				        		continue;
				        	}
				        	else{
				        		index--;
				        		internalReg54 = (MemReg54Bean) memReg54.get(index);
				        	}
				        }					    
	
				        // The total line uses code 997 with the last product code under Pernambuco
				        // and spaces otherwise. For 1604 and 2604 it uses code 994 with spaces.
				        strLinha = "54" + CGC + Modelo + StringUtils.pad(strSerie, 3) + StringUtils.padl(Nota.abs(), 6, '0') + StringUtils.padl(internalReg54.getCODCFO(), 4, '0') + ((EhPernambuco) ? "000" : "   ") + ((internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604) ? ("997" + ((EhPernambuco) ? strCodProd14 : StringUtils.pad("", 14))) : ("994" + StringUtils.pad("", 14)));
	
				        // When the company UF or the parameter UF is RS, quantity and total are
				        // zero and the accumulated VLRCTB goes in the third column. Otherwise
				        // quantity is 1 and the total is the sum.
				        if(UF.equals("RS") || params.getUf().equals("RS")) {
				            strLinha = strLinha + NroPuro(StringUtils.formatNumeric("00000000.000", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", 0)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997VLRCTB));
				        } else {
				            strLinha = strLinha + NroPuro(StringUtils.formatNumeric("00000000.000", 1)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997VLRCTB)) + NroPuro(StringUtils.formatNumeric("0000000000.00", (internalReg54.getCODCFO().intValue() != 1604 && internalReg54.getCODCFO().intValue() != 2604 ? cur997VLRCTB : 0)));
				        }
	
				        strLinha = strLinha + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997BASEICMS)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997BASERETENCAO)) + NroPuro(StringUtils.formatNumeric("0000000000.00", cur997VLRIPI)) + NroPuro(StringUtils.formatNumeric("00.00", AliqICMS));
	
				        if (EhPernambuco) {
				        	strPRODEPE = getPRODEPE(EmpPRODEPE, "", "");
				        	
				            strLinha = strLinha +internalReg54.getINSCESTADUAL() + StringUtils.formatTimestamp(internalReg54.getDHMOV(), "yyyyMMdd") + internalReg54.getUF() + strPRODEPE;
				        }
				        
				        out.write(strLinha);
				        out.write("\r\n");
				        result++;

				    } finally {
						JdbcUtils.closeResultSet(rs_queNota);
					}
				}
				index++;
			}
		} finally{
			/* Fecha a query */
		    JdbcUtils.closeResultSet(rs_queReg54);
		    // Cleared on every exit, so entries never carry over to the next call.
		    memReg54.clear();
		}
		
		return result;
	}

	private boolean isEmpresaSimples(BigDecimal codEmpresa) throws Exception{
		boolean result = false;
		dmSintegra.queEmpresa().setNamedParameter("CODEMP", codEmpresa);
		ResultSetDecorator rsEmpresa = new ResultSetDecorator(dmSintegra.queEmpresa().executeQuery());
		try{
			// This returns false when the company is not found as well as when SIMPLES is not "S".
			result = rsEmpresa.next() && "S".equals(rsEmpresa.getString("SIMPLES"));
		}finally{
			JdbcUtils.closeResultSet(rsEmpresa);
		}
		return result;
	}
	private Collection<?> getTGFLIV(BigDecimal NUNOTA,BigDecimal SEQUENCIA) throws Exception{
		Collection<?> result;
		try{
			// A SEQUENCIA of 0 matches every sequence of the note. Any other value selects just
			// that one.
			FinderWrapper finder = new FinderWrapper("MovimentoLivroFiscal", "NUNOTA = ? AND (? = 0 OR SEQUENCIA = ?)");
			finder.setFinderArguments(new Object[] {NUNOTA,SEQUENCIA,SEQUENCIA});
			result = entityFacade.findByDynamicFinderAsVO(finder);
		}catch (ObjectNotFoundException e){
			result = null;
		}
		return result;
	}
	private String getPRODEPE(String EmpPRODEPE, String ProAPURAPRODEPE, String ProINDESPPRODEPE){
		// "0000" is used when the company is not PRODEPE. Otherwise each 2-character part defaults
		// to "01" when empty, for example "" and "03" give "0103".
		String result = "0000";
		if(EmpPRODEPE.equals("S")){
			if(ProAPURAPRODEPE.isEmpty()){
				result = "01";
			}else{
				result = ProAPURAPRODEPE;
			}

			if(ProINDESPPRODEPE.isEmpty()){
				result += "01";
			}else{
				result += ProINDESPPRODEPE;
			}
		}
		return result;
	}
	private ResultSetDecorator AbrirTGFDIN(BigDecimal NuNota,BigDecimal Sequencia,int CodImp,int CodInc,String DigInfImporta) throws Exception{
		dmSintegra.queTGFDIN().setNamedParameter("NUNOTA", NuNota);
		dmSintegra.queTGFDIN().setNamedParameter("SEQUENCIA", Sequencia);
		dmSintegra.queTGFDIN().setNamedParameter("CODIMP", Integer.valueOf(CodImp));
		dmSintegra.queTGFDIN().setNamedParameter("CODINC", Integer.valueOf(CodInc));
		dmSintegra.queTGFDIN().setNamedParameter("DIGINFIMPORTA", DigInfImporta);
		return new ResultSetDecorator(dmSintegra.queTGFDIN().executeQuery());
	}
	private void GuardarProduto(BigDecimal CodProd,String ProdutoNFE,SintegraBean params){
		// Product code 0 is ignored. For a given product code string, the first entry stored is
		// kept.
		if(CodProd.compareTo(BigDecimal.ZERO) != 0){
			String strProdutoNFE = getCodigoProduto(ProdutoNFE,CodProd,false,params);
			if(!cliProd75.containsKey(strProdutoNFE)){
				MemCliProdBean cliprod = new MemCliProdBean();
				cliprod.setCODPROD(CodProd);
				cliprod.setPRODUTONFE(strProdutoNFE);
				cliProd75.put(strProdutoNFE, cliprod);
			}
		}
	}
	private String getCodigoProduto(String ProdutoNFE, BigDecimal CodProd, boolean isCupomFiscal,SintegraBean params) {
		if (ProdutoNFE == null){
			ProdutoNFE = "";
		}

		ProdutoNFE = ProdutoNFE.trim();

		if (ProdutoNFE.isEmpty()) {
			if (isCupomFiscal && params.isUsarIMPREFCUPOM() && fbooImpRefCupom) {
				String referencia = dmTSI.getReferenciaProduto(CodProd);
				// The reference is used only for a coupon when both flags are set. Otherwise, or
				// when the reference is empty, the integer product code is used, for example 1234
				// gives "1234".
				return referencia.isEmpty() ? String.valueOf(CodProd.intValue()) : referencia;
			}
			return String.valueOf(CodProd.intValue());
		}

		return ProdutoNFE.trim();
	}
	private void CalcularIndices(MutableDouble indDesc,MutableDouble indBaseICMS,MutableDouble indBaseST,MutableDouble indBaseIPI,MutableDouble indVlrIPI,MutableDouble curRestoVlrDesc,
    	 MutableDouble curRestoBaseICMS,MutableDouble curRestoBaseST,MutableDouble curRestoBaseIPI,MutableDouble curRestoVlrIPI,ResultSetDecorator queNota) throws Exception{
		indDesc.setValue(1D);
		indBaseICMS.setValue(1D);
		indBaseST.setValue(1D);
		indBaseIPI.setValue(1D);
		indVlrIPI.setValue(1D);
		curRestoVlrDesc.setValue(0D);
		curRestoBaseICMS.setValue(0D);
		curRestoBaseST.setValue(0D);
		curRestoBaseIPI.setValue(0D);
		curRestoVlrIPI.setValue(0D);
		double curTotItensVlrTot = 0D;
		double curTotItensBaseICMS = 0D;
		double curTotItensBaseST = 0D;
		double curTotItensBaseIPI = 0D;
		double curTotItensVlrIPI = 0D;
		double curTotItensVlrJuros = 0D;
		queNota.beforeFirst();
		while(queNota.next()){
	    	BackgroundProcess.getInstance().isCanceledProcess();
	    	curTotItensVlrTot += queNota.getDouble("VLRTOT");
	    	curTotItensBaseICMS += queNota.getDouble("BASEICMS");
	    	curTotItensBaseST += queNota.getDouble("BASESUBSTIT");
	    	curTotItensBaseIPI += queNota.getDouble("BASEIPI");
	    	curTotItensVlrIPI += queNota.getDouble("VLRIPI");
	    	if(fbooConfirmouDescontoGrandeCarga){
	    		curTotItensVlrJuros += queNota.getDouble("VLRJUROS");
	    	}
	    }
		queNota.first();
		double curTotVlrDesc = 0D;
		double curTotBaseICMS = 0D;
		double curTotBaseST = 0D;
		double curTotBaseIPI = 0D;
		double curTotVlrIPI = 0D;
		double curVlrTot = 0D;
		double curAux = 0D;

		// When fbooConfirmouDescontoGrandeCarga is set, interest counts as item value, so the
		// discount is spread over value plus interest.
		curTotItensVlrTot += curTotItensVlrJuros;

		if((queNota.getDouble("VLRDESCTOT") != 0D) || (curTotItensBaseICMS != queNota.getDouble("BASEICMSCAB")) || (curTotItensBaseST != queNota.getDouble("CABBASEST")) || (curTotItensBaseIPI != queNota.getDouble("CABBASEIPI")) || (curTotItensVlrIPI != queNota.getDouble("CABVLRIPI"))){
			queNota.beforeFirst();
			while(queNota.next()){
				BackgroundProcess.getInstance().isCanceledProcess();
		    	if(curTotItensVlrTot != 0D){
		    		if(fbooConfirmouDescontoGrandeCarga){
		    			curVlrTot = queNota.getDouble("VLRTOT") + queNota.getDouble("VLRJUROS");
		    		}else{
		    			curVlrTot = queNota.getDouble("VLRTOT");
		    		}
		    		// Each item gets a share of the header discount in proportion to its value,
		    		// rounded to 2 decimals. For example, a discount of 10 over three items of 100
		    		// gives 3.33 each, 9.99 in total, and leaves a rest of 0.01.
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("VLRDESCTOT") * curVlrTot) / curTotItensVlrTot), 2);
		    		curTotVlrDesc += curAux;
		    	}
		    	if(curTotItensBaseICMS != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("BASEICMSCAB") * queNota.getDouble("BASEICMS")) / curTotItensBaseICMS), 2);
		    		curTotBaseICMS += curAux;
		    	}
		    	if(curTotItensBaseST != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("CABBASEST") * queNota.getDouble("BASESUBSTIT")) / curTotItensBaseST), 2);
		    		curTotBaseST += curAux;
		    	}
		    	if(curTotItensBaseIPI != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("CABBASEIPI") * queNota.getDouble("BASEIPI")) / curTotItensBaseIPI), 2);
		    		curTotBaseIPI += curAux;
		    	}
		    	if(curTotItensVlrIPI != 0D){
		    		curAux = BigDecimalUtil.getRoundedDouble(((queNota.getDouble("CABVLRIPI") * queNota.getDouble("VLRIPI")) / curTotItensVlrIPI), 2);
		    		curTotVlrIPI += curAux;
		    	}
		    }
			// The cursor is left on the first row so later header reads see valid data.
			queNota.first();
	    	// The rests are header values minus the sum of the rounded shares. They stay 0 unless
	    	// the header and the item totals differ.
	    	curRestoVlrDesc.setValue(queNota.getDouble("VLRDESCTOT") - curTotVlrDesc);
	    	curRestoBaseICMS.setValue(queNota.getDouble("BASEICMSCAB") - curTotBaseICMS);
	    	curRestoBaseST.setValue(queNota.getDouble("CABBASEST") - curTotBaseST);
	    	curRestoBaseIPI.setValue(queNota.getDouble("CABBASEIPI") - curTotBaseIPI);
	    	curRestoVlrIPI.setValue(queNota.getDouble("CABVLRIPI") - curTotVlrIPI);
		}
		// Each index is header over item total, and stays 1 when a total is zero or already
		// matches. For example, 10 / 300 gives a discount index of about 0.0333.
		if((curTotItensVlrTot != 0D) && (queNota.getDouble("VLRDESCTOT") != 0D)){
			indDesc.setValue(queNota.getDouble("VLRDESCTOT") / curTotItensVlrTot);
		}
		if((curTotItensBaseICMS != 0D) && (curTotItensBaseICMS != queNota.getDouble("BASEICMSCAB"))){
			indBaseICMS.setValue(queNota.getDouble("BASEICMSCAB") / curTotItensBaseICMS);
	    }
		if((curTotItensBaseST != 0D) && (curTotItensBaseST != queNota.getDouble("CABBASEST"))){
			indBaseST.setValue(queNota.getDouble("CABBASEST") / curTotItensBaseST);
	    }
		if((curTotItensBaseIPI != 0D) && (curTotItensBaseIPI != queNota.getDouble("CABBASEIPI"))){
			indBaseIPI.setValue(queNota.getDouble("CABBASEIPI") / curTotItensBaseIPI);
	    }
		if((curTotItensVlrIPI != 0D) && (curTotItensVlrIPI != queNota.getDouble("CABVLRIPI"))){
			indVlrIPI.setValue(queNota.getDouble("CABVLRIPI") / curTotItensVlrIPI);
		}
	}
	private void Registro53_IniciarQuebra(ResultSetDecorator rs_queReg53,SintegraBean params) throws Exception{
		curBASERETENCAO = rs_queReg53.getBigDecimal("BASERETENCAO");
		curICMSRETENCAO = rs_queReg53.getDouble("ICMSRETENCAO");
		datDHMOVAnt = rs_queReg53.getTimestamp("DHMOV");
		intNUMNOTAAnt = rs_queReg53.getBigDecimal("NUMNOTA");
		strSERIENOTAAnt = rs_queReg53.getString("SERIENOTA");
		intCODCFOAnt = rs_queReg53.getBigDecimal("CODCFO");

		Modelo = dmTSI.getCodModDocGov(rs_queReg53.getBigDecimal("CODMODDOC"));
		Nota = getNumeroNota(rs_queReg53.getBigDecimal("NUMNOTA"));
		NUNOTA = rs_queReg53.getBigDecimal("NUNOTA");
	    
		carregarCGCInscUF(rs_queReg53,params.getCodEmpresa(),params);
	    strSerie = getSerie(rs_queReg53.getString("SERIENOTA"));
	    if(booROI){
	    	strSubSerie = "";
	    	strCFOP = StringUtils.padl(rs_queReg53.getBigDecimal("CODCFO"), 4, '0');
	    	strEmitente = Destinatario;
	    	strCancelamento = StringUtils.pad("", 1);
	    }else{
	    	// Convenio 31/99 uses a 3-digit CFOP and a 2-blank sub-series with no emitter.
	    	// Otherwise the CFOP has 4 digits, for example 5102, and the emitter type is looked
	    	// up.
	    	if(convenioICMS == ConvenioICMSEnum.ci31_99){
	    		strSubSerie = StringUtils.pad("", 2);
	    		strCFOP = StringUtils.padl(rs_queReg53.getBigDecimal("CODCFO"), 3, '0');
	    		strEmitente = "";
	    	}else{
	    		strSubSerie = "";
	    		strCFOP = StringUtils.padl(rs_queReg53.getBigDecimal("CODCFO"), 4, '0');
	    		strEmitente = BuscarTipoEmissao(rs_queReg53.getString("ORIGEM"),rs_queReg53.getString("ENTSAI"),rs_queReg53.getBigDecimal("NUNOTA"),rs_queReg53.getBigDecimal("CODCFO"));
	    	}
			if(rs_queReg53.getString("DENEGADA").equals("D")){
	    		strCancelamento = "2";
	    	}else{
	    		// A negative NUNOTA marks the note as cancelled ("S"). A denied note ("D") takes
	    		// precedence with code "2".
	    		strCancelamento = NUNOTA.compareTo(BigDecimal.ZERO) < 0 ? "S" : "N";
	    	}
	    }	    	
	    strCODANTECIPST = rs_queReg53.getString("CODANTECIPST");
	    if(strCODANTECIPST == null){
	    	strCODANTECIPST = "";
	    }
	    // With no code given, CFOP 2403 with CODTRIB 60 defaults to "4".
	    if(strCODANTECIPST.isEmpty() && (rs_queReg53.getBigDecimal("CODCFO").intValue() == 2403) && (rs_queReg53.getBigDecimal("CODTRIB").intValue() == 60)){
	    	strCODANTECIPST = "4";
	    }
	
		// Empty, "N" and "A" all become a single blank, so the field is always one character wide.
		if(strCODANTECIPST.isEmpty() || strCODANTECIPST.equals("N") || strCODANTECIPST.equals("A")){
			strCODANTECIPST = StringUtils.pad("", 1);
		}
	}
	private void Gravar53(BufferedWriter out) throws Exception{
		// In ROI mode, notes with NUNOTA of zero or below are not written.
		if(!booROI || (NUNOTA.compareTo(BigDecimal.ZERO) > 0)){
			out.write("53"+CGC+InscEstadual+StringUtils.formatTimestamp(datDHMOVAnt,"yyyyMMdd")+UF+
				Modelo+StringUtils.pad(strSerie, 3)+
				strSubSerie+StringUtils.padl(Nota.abs(), 6, '0')+strCFOP+strEmitente+
				NroPuro(StringUtils.formatNumeric("00000000000.00",curBASERETENCAO))+
				NroPuro(StringUtils.formatNumeric("00000000000.00",Double.valueOf(curICMSRETENCAO)))+
				"0000000000000"+strCancelamento+strCODANTECIPST+StringUtils.pad("", 29));
			out.write("\r\n");
		}
	}
	protected int Registro53(SintegraBean params, BufferedWriter out) throws Exception{
		int result = 0;
		boolean booPrimeiraVez = true;
		// This local UF is the company's state from register 10 and drives the PE and GO
		// exclusions. It hides the UF field, which holds the state written into each record.
		String UF = "";
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 53...");	
		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(),params.getCodEmpresa());
		try{
			if(rs_queReg10.next()){
				UF = rs_queReg10.getString("UF");
			}
		}finally{
			JdbcUtils.closeResultSet(rs_queReg10);
		}
		dmSintegra.queReg53().setNamedParameter("CODEMP", params.getCodEmpresa());
	    dmSintegra.queReg53().setNamedParameter("DTINI", params.getDtInicial());
	    dmSintegra.queReg53().setNamedParameter("DTFIM", params.getDtFinal());
	    dmSintegra.queReg53().setNamedParameter("DECRETO5510", "N");
	    ResultSetDecorator rs_queReg53 = new ResultSetDecorator(dmSintegra.queReg53().executeQuery());
		try{
			if (rs_queReg53.next()){
				do{
					BackgroundProcess.getInstance().isCanceledProcess();

					/*
					 *  Empresa de PE: notas de entrada ficam fora do registro 53
					 */										  
				    if(rs_queReg53.getString("ENTSAI").equals("E") && UF.equals("PE")){
				    	// In a do-while, continue jumps to the rs_queReg53.next() test, so a
				    	// skipped row is never grouped or written, and the loop still moves on.
				    	continue;
				    }
				    
					/*
					 *  Empresa de GO: notas de entrada de parceiro goiano com AP1 no RCTE-GO
					 *  e sem soma da substituicao ficam fora do registro 53
					*/
				    if(rs_queReg53.getString("ENTSAI").equals("E") && UF.equals("GO")){
				    	
				    	ResultSetDecorator rs_queTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(),rs_queReg53.getBigDecimal("CODPARC"));
				    	try{
				    		if(rs_queTGFPAR.next()){
				    			if(rs_queTGFPAR.getString("UF").equals(UF)){
				    				
				    				dmSintegra.queBuscaRCTEGO().setNamedParameter("NUNOTA", rs_queReg53.getBigDecimal("NUNOTA"));
				    				dmSintegra.queBuscaRCTEGO().setNamedParameter("SEQUENCIA", rs_queReg53.getBigDecimal("SEQUENCIA"));
				    				ResultSetDecorator rs_queBuscaRCTEGO = null;
				    				try {
				    					rs_queBuscaRCTEGO = new ResultSetDecorator(dmSintegra.queBuscaRCTEGO().executeQuery());
				    					if(rs_queBuscaRCTEGO.next() && "S".equals(rs_queBuscaRCTEGO.getString("AP1RCTEGO") ) && "N".equals(rs_queBuscaRCTEGO.getString("SOMASUBST") )){
				    						// This continue also goes to the outer loop's next()
				    						// test. The finally blocks still close both result
				    						// sets first.
				    						continue; 
				    					}
				    				} finally {
				    					JdbcUtils.closeResultSet(rs_queBuscaRCTEGO);
									}
				    			}
				    		}
				    	}finally{
				    		JdbcUtils.closeResultSet(rs_queTGFPAR);
				    	}
				    }
				    
				    if(booPrimeiraVez){
				    	Registro53_IniciarQuebra(rs_queReg53,params);
				    	booPrimeiraVez = false;
				    }else{
				    	// Rows are merged only when they are adjacent and share DHMOV, NUMNOTA,
				    	// SERIENOTA and CODCFO, so the query must return them in that order or one
				    	// document splits into several 53 lines. The retention base and ICMS are
				    	// summed into the open group.
				    	if((rs_queReg53.getTimestamp("DHMOV").compareTo(datDHMOVAnt) == 0) &&
					       (rs_queReg53.getBigDecimal("NUMNOTA").compareTo(intNUMNOTAAnt) == 0) &&
					       rs_queReg53.getString("SERIENOTA").equals(strSERIENOTAAnt) &&
					       (rs_queReg53.getBigDecimal("CODCFO").compareTo(intCODCFOAnt) == 0)){
				    		curBASERETENCAO = curBASERETENCAO.add(rs_queReg53.getBigDecimal("BASERETENCAO"));
				    		curICMSRETENCAO += rs_queReg53.getDouble("ICMSRETENCAO");
				    	}else{
				    		// A key change closes the group: write the accumulated record, count
				    		// it, then load the new row as the start of the next group.
				    		Gravar53(out);
				    		result++;
				    		Registro53_IniciarQuebra(rs_queReg53,params);
				    	}
				    }
				}while(rs_queReg53.next());
				// booPrimeiraVez is still true if every row was skipped, so no record is written
				// and 0 is returned.
				if(!booPrimeiraVez){
					Gravar53(out);
					result++;
				}
			}else{
				return result;
			}
		}finally{
			JdbcUtils.closeResultSet(rs_queReg53);
		}
		return result;
	}
    /**
     * Returns 0 and writes nothing unless the type 51 IPI option is set. Otherwise it returns the
     * number of lines written.
     */
    private int Registro51(SintegraBean params, BufferedWriter out) throws Exception {
        int result = 0;
        if (!params.isReg51_IPI_Industria()) return result;

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 51...");
        dmSintegra.queReg51().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg51().setNamedParameter("DTINI", params.getDtInicial());
        dmSintegra.queReg51().setNamedParameter("DTFIM", params.getDtFinal());
        ResultSetDecorator rs_queReg51 = new ResultSetDecorator(dmSintegra.queReg51().executeQuery());
        String strBaseIPI = "";
        try {
            while (rs_queReg51.next()) {

                if (this.EhEmpresaPernambuco(params.getCodEmpresa())) {
                    // The IPI base is added only for Pernambuco companies. Elsewhere the empty
                    // string leaves the line without this trailing field.
                    strBaseIPI = NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("BASEIPI")));
                } else {
                    strBaseIPI = "";
                }

                // These locals hide the fields of the same name. Registro51 never changes the
                // fields, while Registro50 writes this.Nota, this.NUNOTA and this.strSerie.
                BigDecimal Nota = getNumeroNota(rs_queReg51.getBigDecimal("NUMNOTA"));
                BigDecimal NUNOTA = rs_queReg51.getBigDecimal("NUNOTA");
                carregarCGCInscUF(rs_queReg51, params.getCodEmpresa(), params);
                String strSerie = getSerie(rs_queReg51.getString("SERIENOTA"));

                String strSubSerie = "";
                String strCancelamento = "";

                if (booROI) {
                    strCancelamento = " ";
                } else if (rs_queReg51.getString("DENEGADA").equals("D")) {
                    strCancelamento = "2";
                } else {
                    strCancelamento = ((NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N");
                }
                // In ROI mode, rows with NUNOTA zero or negative are dropped. The cancellation
                // flag above has already been worked out for them but is not used.
                if (booROI && NUNOTA.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                //Notas de Entrada e não pode montar 54
                if ((internalReg54 != null) && (internalReg54.getORIGEM().equals("A")) && ((internalReg54.getCODCFO().intValue() == 1604) || (internalReg54.getCODCFO().intValue() == 2604)) && (convenioICMS != ConvenioICMSEnum.ci69_02)) {
                    // This leaves the whole method, not just the current row. Rows already written
                    // stay in the count, and the finally block still closes the result set. The
                    // test reads the stored type-54 item, not the current row.
                    return result;
                }
                out.write("51" +
                        CGC +
                        InscEstadual +
                        StringUtils.formatTimestamp(rs_queReg51.getTimestamp("DHMOV"), "yyyyMMdd") +
                        UF +
                        ((convenioICMS == ConvenioICMSEnum.ci31_99) ? StringUtils.pad(strSerie, 2) + StringUtils.pad(strSubSerie, 2) : StringUtils.pad(strSerie, 3)) +
                        StringUtils.padl(Nota.abs(), 6, '0') +
                        ((convenioICMS == ConvenioICMSEnum.ci31_99) ? StringUtils.padl(rs_queReg51.getString("CODCFO"), 3, '0') : StringUtils.padl(rs_queReg51.getString("CODCFO"), 4, '0')) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("VLRCTB"))) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("VLRIPI"))) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("ISENTASIPI"))) +
                        NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg51.getBigDecimal("OUTRASIPI"))) +
                        StringUtils.pad("", 20) +
                        strCancelamento + strBaseIPI);
                // Every record ends with CR LF.
                out.write("\r\n");
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg51);
        }
        return result;
    }

    //######################
    //##   REGISTRO 50    ##
    //######################
    protected int Registro50(SintegraBean params, BufferedWriter out) throws Exception {
        boolean booPriVez = true;
        int result = 0;
        BigDecimal curTotalVLRCTB = BigDecimal.ZERO;
        BigDecimal curTotalBASEICMS = BigDecimal.ZERO;
        BigDecimal curTotalVLRICMS = BigDecimal.ZERO;
        BigDecimal curTotalISENTASICMS = BigDecimal.ZERO;
        BigDecimal curTotalOUTRASICMS = BigDecimal.ZERO;
        // Group key of the Pernambuco totals, kept from row to row.
        Timestamp datDHMovAnt = new Timestamp(0);
        String strSerieNotaAnt = "";
        BigDecimal intNumNotaAnt = new BigDecimal(-1);
        String strEntSai = "";
        BigDecimal intCodparc = new BigDecimal(-1);

        BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 50...");
        boolean EhPernambuco = this.EhEmpresaPernambuco(params.getCodEmpresa());
        // Only the Pernambuco path moves the cursor backwards and jumps to a row number, so only
        // that path needs a scrollable result set.
        if (EhPernambuco) {
            dmSintegra.queReg50().setScrollableResult(true);
        }

        dmSintegra.queReg50().setNamedParameter("CODEMP", params.getCodEmpresa());
        dmSintegra.queReg50().setNamedParameter("DTINI", params.getDtInicial());
        dmSintegra.queReg50().setNamedParameter("DTFIM", params.getDtFinal());
        // Binds the operation type that getTOPIMPFISCAL returns for the company.
        dmSintegra.queReg50().setNamedParameter("TOPNOTAACOMPCF", dmTSI.getTOPIMPFISCAL(params.getCodEmpresa()));

        ResultSetDecorator rs_queReg50 = new ResultSetDecorator(dmSintegra.queReg50().executeQuery());

        try {
            while (rs_queReg50.next()) {
                BackgroundProcess.getInstance().isCanceledProcess();
                this.Modelo = dmTSI.getCodModDocGov(rs_queReg50.getBigDecimal("CODMODDOC"));
                this.Nota = getNumeroNota(rs_queReg50.getBigDecimal("NUMNOTA"));
                this.NUNOTA = rs_queReg50.getBigDecimal("NUNOTA");
                carregarCGCInscUF(rs_queReg50, params.getCodEmpresa(), params);
                this.strSerie = getSerie(rs_queReg50.getString("SERIENOTA"));

                // This assigns the field, not a local. The value is either "", or two spaces under
                // ci31_99 outside ROI.
                strSubSerie = "";
                String strCFOP = "";
                String strEmitente = "";
                String strCancelamento = "";

                if (booROI) {
                    strSubSerie = "";
                    strCFOP = StringUtils.padl(rs_queReg50.getBigDecimal("CODCFO").intValue(), 4, '0');
                    strEmitente = Destinatario;
                    strCancelamento = " ";
                } else {
                    if (convenioICMS == ConvenioICMSEnum.ci31_99) {
                        strSubSerie = "  ";
                        strCFOP = StringUtils.padl(rs_queReg50.getBigDecimal("CODCFO").intValue(), 3, '0');
                        strEmitente = "";
                    } else {
                        strSubSerie = "";
                        strCFOP = StringUtils.padl(rs_queReg50.getBigDecimal("CODCFO").intValue(), 4, '0');
                        strEmitente = BuscarTipoEmissao(rs_queReg50.getString("ORIGEM"), rs_queReg50.getString("ENTSAI"), rs_queReg50.getBigDecimal("NUNOTA"), rs_queReg50.getBigDecimal("CODCFO"));
                    }

                    // Negative NUNOTA marks a cancelled note ("S"). ENTSAI "I" then overrides
                    // this: it forces emitter "P" and the flag "S" for Pernambuco or "4"
                    // elsewhere. A denied note gets "S" for Pernambuco or "2" elsewhere.
                    strCancelamento = ((NUNOTA.compareTo(BigDecimal.ZERO) < 0) ? "S" : "N");
                    if (rs_queReg50.getString("ENTSAI").equals("I")) {
                        strEmitente = "P";
                        if (EhPernambuco) {
                            strCancelamento = "S";
                        } else {
                            strCancelamento = "4";
                        }
                    } else if (rs_queReg50.getString("DENEGADA").equals("D")) {
                        if (EhPernambuco) {
                            strCancelamento = "S";
                        } else {
                            strCancelamento = "2";
                        }
                    }
                }

                // The group key is declared before the loop and carries over between rows.

                //Simula o modo ROI
                if (booROI && NUNOTA.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }

                //A regra eh somar caso as colunas sejam iguais
                //Para totalizar, tem que percorrer a consulta duas vezes
                if (EhPernambuco && ((booPriVez) || (datDHMovAnt.compareTo(rs_queReg50.getTimestamp("DHMOV")) != 0) || (strSerieNotaAnt.compareTo(this.strSerie) != 0) || (intNumNotaAnt.compareTo(this.Nota) != 0) || (!strEntSai.equals(rs_queReg50.getString("ENTSAI"))) || (intCodparc.compareTo(rs_queReg50.getBigDecimal("CODPARC")) != 0))) {
                    booPriVez = false;
                    datDHMovAnt = rs_queReg50.getTimestamp("DHMOV");
                    strSerieNotaAnt = this.strSerie;
                    intNumNotaAnt = this.Nota;
                    strEntSai = rs_queReg50.getString("ENTSAI");
                    intCodparc = rs_queReg50.getBigDecimal("CODPARC");

                    curTotalVLRCTB = BigDecimal.ZERO;
                    curTotalBASEICMS = BigDecimal.ZERO;
                    curTotalVLRICMS = BigDecimal.ZERO;
                    curTotalISENTASICMS = BigDecimal.ZERO;
                    curTotalOUTRASICMS = BigDecimal.ZERO;

                    // Rows marked ACOMPANHAMENTOCF "S" are not summed. Their Pernambuco totals
                    // stay at the zeros set just above.
                    if (!rs_queReg50.getString("ACOMPANHAMENTOCF").equals("S")) {
                        // The row number is saved so that absolute() in the finally block puts the
                        // cursor back. The outer loop then carries on from the row after the
                        // current one, even if the inner scan stops early or throws.
                        int bmk = rs_queReg50.getRow();
                        try {
                            //Somente loop sem indice
                            rs_queReg50.previous();
                            while (rs_queReg50.next()) {
                                if (!(rs_queReg50.getTimestamp("DHMOV").compareTo(datDHMovAnt)==0) ||
                                        !getSerie(rs_queReg50.getString("SERIENOTA")).equals(strSerieNotaAnt) ||
                                        !(getNumeroNota(rs_queReg50.getBigDecimal("NUMNOTA")).compareTo(intNumNotaAnt) == 0) ||
                                        !rs_queReg50.getString("ENTSAI").equals(strEntSai) ||
                                        !(rs_queReg50.getBigDecimal("CODPARC").compareTo(intCodparc) == 0)) {
                                    break;
                                }
                                BackgroundProcess.getInstance().isCanceledProcess();
                                curTotalVLRCTB = curTotalVLRCTB.add(rs_queReg50.getBigDecimal("VLRCTB"));
                                curTotalBASEICMS = curTotalBASEICMS.add(rs_queReg50.getBigDecimal("BASEICMS"));
                                curTotalVLRICMS = curTotalVLRICMS.add(rs_queReg50.getBigDecimal("VLRICMS"));
                                curTotalISENTASICMS = curTotalISENTASICMS.add(rs_queReg50.getBigDecimal("ISENTASICMS"));
                                curTotalOUTRASICMS = curTotalOUTRASICMS.add(rs_queReg50.getBigDecimal("OUTRASICMS"));
                            }
                        } finally {
                            rs_queReg50.absolute(bmk);
                        }
                    }
                }

                BigDecimal intCod_Part = BigDecimal.ZERO;
                // Partners are tracked for type 88 only when that record is requested. The
                // tracking uses the emitter code worked out above.
                if (params.isReg88_Pernambuco()) {
                    intCod_Part = getCod_Part(rs_queReg50.getString("ORIGEM"), rs_queReg50.getString("EMPPARC"), rs_queReg50.getBigDecimal("CODPARC"));
                    this.GuardarParceiro88(intCod_Part, strEmitente);
                }
                String strLinha = "50" +
                        CGC +
                        InscEstadual +
                        StringUtils.formatTimestamp(rs_queReg50.getTimestamp("DHMOV"), "yyyyMMdd") +
                        UF +
                        this.Modelo +
                        StringUtils.padr(this.strSerie, 3);

                String strDtEntrada = "";
                String strFimNro = "";
                if (EhPernambuco) {
                    if (rs_queReg50.getString("ENTSAI").equals("E")) {
                        strDtEntrada = StringUtils.formatTimestamp(rs_queReg50.getTimestamp("DTDOC"), "yyyyMMdd");
                    } else if ((!strCancelamento.equals("N")) && (rs_queReg50.getInt("CODCFO") == 0)) {
                        strDtEntrada = StringUtils.formatTimestamp(rs_queReg50.getTimestamp("DHMOV"), "yyyyMMdd");
                    } else {
                        strDtEntrada = StringUtils.pad("", 0);
                    }

                    strFimNro = "000";

                    //Cancelado com CFOP 0000: usa 1949 na entrada e 5949 na saida
                    if (strCancelamento.equals("S") && strCFOP.equals("0000")) {
                        if (rs_queReg50.getString("ENTSAI").equals("E")) {
                            strCFOP = "1949";
                        } else {
                            strCFOP = "5949";
                        }
                    }
                }

                // The subseries goes into the line only outside Pernambuco.
                if (!EhPernambuco) {
                    strLinha += strSubSerie;
                }
                // The sign is dropped and the number is padded to 6 digits. For example, -123
                // becomes "000123".
                strLinha += StringUtils.padl(Integer.valueOf(Nota.abs().intValue()), 6, '0') +
                        strCFOP +
                        strEmitente;

                // Rows marked ACOMPANHAMENTOCF "S" are written with five zero values and a zero
                // rate. Only the cancellation flag comes from the row.
                if (rs_queReg50.getString("ACOMPANHAMENTOCF").equals("S")) {
                    strLinha +=
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                                    NroPuro(StringUtils.formatNumeric("00.00", 0)) +
                                    strCancelamento;
                } else {
                    strLinha +=
                            NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("VLRCTB").abs())) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("BASEICMS"))) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("VLRICMS"))) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("ISENTASICMS").abs())) +
                                    NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg50.getBigDecimal("OUTRASICMS"))) +
                                    NroPuro(StringUtils.formatNumeric("00.00", this.ConvAliqICMS(rs_queReg50.getBigDecimal("ALIQICMS")))) +
                                    strCancelamento;
                }
                // The Pernambuco extension is a date, blanks, "000", blanks, zero fields 2, 8, 8,
                // 7, 7 and 9 wide, the five group totals, and 5 closing zeros.
                if (EhPernambuco) {
                    strLinha += strDtEntrada +
                            StringUtils.pad(" ", 12) +
                            strFimNro + StringUtils.pad(" ", 9) +
                            StringUtils.padr("0", 2, '0') +
                            StringUtils.padr("0", 8, '0') +
                            StringUtils.padr("0", 8, '0') +
                            StringUtils.padr("0", 7, '0') +
                            StringUtils.padr("0", 7, '0') +
                            StringUtils.padr("0", 9, '0') +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalVLRCTB)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalBASEICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalVLRICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalISENTASICMS)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", curTotalOUTRASICMS)) +
                            StringUtils.padr("0", 5, '0');
                }

                out.write(strLinha);
                out.write("\r\n");
                result++;
            }
        } finally {
            JdbcUtils.closeResultSet(rs_queReg50);
        }

        return result;
    }

    /**
     * Tracks which emitter types each partner has appeared with. 0 means none yet, 1 means own
     * emission ("P") only, 2 means other only, and 3 means both. Once a partner reaches 3 it never
     * changes. A code of zero is ignored. The map is keyed by the code's int value.
     */
    private void GuardarParceiro88(BigDecimal CodParc, String Emitente) {
        if (CodParc.compareTo(BigDecimal.ZERO) != 0) {
            MemCliParcBean cliparc = cliParc88.get(CodParc.intValue());
            if (cliparc == null) {
                cliparc = new MemCliParcBean();
                cliparc.setCODPARC(CodParc);
                cliparc.setSITUACAO(BigDecimal.ZERO);
                cliParc88.put(CodParc.intValue(), cliparc);
            }

            if (cliparc.getSITUACAO().intValue() == 3) return;

            if (Emitente.equals("P")) {
                if (cliparc.getSITUACAO().intValue() == 2) {
                    cliparc.setSITUACAO(new BigDecimal(3));
                } else {
                    cliparc.setSITUACAO(BigDecimal.ONE);
                }
            } else {
                if (cliparc.getSITUACAO().compareTo(BigDecimal.ONE) == 0) {
                    cliparc.setSITUACAO(new BigDecimal(3));
                } else {
                    cliparc.setSITUACAO(new BigDecimal(2));
                }
            }
        }
    }

    /**
     * Returns zero for ORIGEM "C". For a company (EMPPARC "E") it returns the CODPARC found by
     * queTSIEMP, or zero when no row matches. Otherwise it returns the given code unchanged.
     */
    private BigDecimal getCod_Part(String Origem, String EmpParc, BigDecimal CodParc) throws Exception {
        ResultSetDecorator rs_queTSIEMP;
        if (Origem.equals("C")) {
            return BigDecimal.ZERO;
        }
        if (EmpParc.equals("E")) {
            dmSintegra.queTSIEMP().cleanParameters();
            dmSintegra.queTSIEMP().setNamedParameter("COD", CodParc);
            rs_queTSIEMP = new ResultSetDecorator(dmSintegra.queTSIEMP().executeQuery());
            try {
                if (rs_queTSIEMP.next()) {
                    return rs_queTSIEMP.getBigDecimal("CODPARC");
                } else {
                    return BigDecimal.ZERO;
                }
            } finally {
                JdbcUtils.closeResultSet(rs_queTSIEMP);
            }
        } else {
            return CodParc;
        }
    }

    /**
     * Returns "P" for exits, for notes with negative NUNOTA, and for operations whose
     * BASENUMERACAO is "V". Every other case returns "T".
     */
    private String BuscarTipoEmissao(String Origem, String EntSai, BigDecimal NUNota, BigDecimal CodCFO) throws Exception {
        String strBaseNumeracao = "";
        if (EntSai.equals("S")) {
            return "P";
        }
//Notas Roi = notas sem desmembramento

        if (NUNota.compareTo(BigDecimal.ZERO) < 0) {
            return "P";
        }

        if (Origem.equals("F")) {
            final DynamicVO queBusTipEmisFinVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Financeiro", NUNota);
            if (!queBusTipEmisFinVO.asString("TipoOperacao.BASENUMERACAO").isEmpty()) {
                strBaseNumeracao = queBusTipEmisFinVO.asString("TipoOperacao.BASENUMERACAO");
            } else {
                strBaseNumeracao = "";
            }
        } else {
            DynamicVO queBusTipEmisVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", NUNota);
            if (queBusTipEmisVO != null) {
                strBaseNumeracao = queBusTipEmisVO.asString("TipoOperacao.BASENUMERACAO");
                //Nota de entrada e eh transferencia
                if (EntSai.equals("E")) {
                    // An entry transfer between two different companies is marked "*". This forces
                    // "T" even when the operation type's numbering base is "V".
                    if ((queBusTipEmisVO.asString("TIPMOV").equals("T")) && (queBusTipEmisVO.asBigDecimal("CODEMP").compareTo(queBusTipEmisVO.asBigDecimal("CODEMPNEGOC")) != 0)) {
                        strBaseNumeracao = "*";
                    }
                }
            } else {
                strBaseNumeracao = "";
            }
        }
        if (strBaseNumeracao.equals("V")) {
            return "P";
        } else {
            return "T";
        }
    }

    /**
     * The same NativeSql instance is reused on every call, so old parameters are cleared before
     * the single positional value is bound. The caller closes the returned result set.
     */
    private ResultSetDecorator AbreQueryInt(NativeSql nativeSql, BigDecimal value) throws Exception {
        NativeSql queryQueComp = nativeSql;
        queryQueComp.cleanParameters();
        queryQueComp.addParameter(value);
        return new ResultSetDecorator(queryQueComp.executeQuery());
    }
	

    /**
     * Writes one "88STITNF" line for each qualifying note item and returns how many lines were
     * written. Header rows are appended to the memReg54 field, which this method does not clear,
     * and are sorted before any line is written.
     */
    private int Registro88STITNF(boolean booRestituicaoIcmsSt, boolean booLayoutRestituicaoIcmsSt, SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;
		
		BigDecimal Sequencia 		= BigDecimal.ZERO;
		BigDecimal curTotVlrDesc	= BigDecimal.ZERO;
		BigDecimal CodCFO;
		String strTemIss = "";
		BigDecimal AjusteBaseST 	= BigDecimal.ZERO;
		
		BigDecimal dobAliqST 		= BigDecimal.ZERO;
		boolean booUsouSTExtraNota  = false;
		
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 ST IT NF...");
		ResultSetDecorator rs_queReg88STITNF = Abrir88STITNF(dmSintegra.queReg88STITNF(), booRestituicaoIcmsSt, params);
        try{
			while(rs_queReg88STITNF.next() ){
				BackgroundProcess.getInstance().isCanceledProcess();
				
				internalReg54 = new MemReg54Bean(); 
				carregarCGCInscUF(rs_queReg88STITNF, params.getCodEmpresa(), params); //Carrega CGC e IE
				{
					internalReg54.setCGC(CGC);
					internalReg54.setSERIENOTA(rs_queReg88STITNF.getString("SERIENOTA"));
					internalReg54.setNUMNOTA(getNumeroNota(rs_queReg88STITNF.getBigDecimal("NUMNOTA")));
					internalReg54.setSEQUENCIA(BigDecimal.ZERO);
					internalReg54.setNUNOTA(rs_queReg88STITNF.getBigDecimal("NUNOTA"));
					internalReg54.setDHMOV(rs_queReg88STITNF.getTimestamp("DHMOV"));
					internalReg54.setORIGEM(rs_queReg88STITNF.getString("ORIGEM"));
					internalReg54.setCODPARC(rs_queReg88STITNF.getBigDecimal("CODPARC"));
					internalReg54.setCODEMP(rs_queReg88STITNF.getBigDecimal("CODEMP"));
					internalReg54.setENTSAI(rs_queReg88STITNF.getString("ENTSAI"));
					internalReg54.setBASERETENCAO(rs_queReg88STITNF.getBigDecimal("BASERETENCAO"));
					internalReg54.setVLRCTB(rs_queReg88STITNF.getBigDecimal("VLRCTB"));
					internalReg54.setBASEICMS(rs_queReg88STITNF.getBigDecimal("BASEICMS"));
					internalReg54.setVLRICMS(rs_queReg88STITNF.getBigDecimal("VLRICMS"));
					internalReg54.setBASEIPI(rs_queReg88STITNF.getBigDecimal("BASEIPI"));
					internalReg54.setVLRIPI(rs_queReg88STITNF.getBigDecimal("VLRIPI"));
					internalReg54.setCODCFO(rs_queReg88STITNF.getBigDecimal("CODCFO"));
					internalReg54.setCODMODDOC(rs_queReg88STITNF.getBigDecimal("CODMODDOC"));
					internalReg54.setTIPICMS(rs_queReg88STITNF.getString("TIPICMS"));
					internalReg54.setTIPOIMPKIT(rs_queReg88STITNF.getString("TIPOIMPKIT"));
					
					// Entradas em PE nao levam base de retencao
					if (internalReg54.getUF().equals("PE") ) {
						if (internalReg54.getENTSAI().equals("E") ) {
						  internalReg54.setBASERETENCAO(BigDecimal.ZERO);
						}
					}
	
					// A zero product marks the entry as the whole note. The item filter then
					// accepts every product, and the loop records the note number so that later
					// rows of the same note are skipped.
					internalReg54.setCODPROD(BigDecimal.ZERO);
					
					this.memReg54.add(internalReg54);
				}
			}
			
			// Rows of the same NUNOTA must sit next to each other for the duplicate skip below to
			// work. The sequence restart also depends on notes with the same number, partner and
			// series being adjacent. Any null key makes this comparator throw.
			Collections.sort(memReg54, new Comparator<MemReg54Bean>() {
				@Override
				public int compare(MemReg54Bean o1, MemReg54Bean o2) {
					int result = o1.getCGC().compareTo(o2.getCGC());
					if (result != 0) 
						return result;
					
					result = o1.getSERIENOTA().compareTo(o2.getSERIENOTA()) ;
					if (result != 0) 
						return result;
					
					result = o1.getNUMNOTA().compareTo(o2.getNUMNOTA()) ;
					if (result != 0) 
						return result;
					
					result = o1.getNUNOTA().compareTo(o2.getNUNOTA()) ;
					if (result != 0) 
						return result;
					
					result = o1.getCODPROD().compareTo(o2.getCODPROD()) ;
					if (result != 0) 
						return result;
					
					return 0;
				}
			});

			// -1 makes sure the first entry is not skipped. After that, each NUNOTA is processed
			// only once even when the header query returns it on several rows.
			BigDecimal intNunota = new BigDecimal(-1);
			BigDecimal antNumNota = BigDecimal.ZERO;  
			BigDecimal antCodParc = BigDecimal.ZERO;
			String antSerie = "";
			int index = 0;
			while(index< memReg54.size()){
				BackgroundProcess.getInstance().isCanceledProcess();
				
				internalReg54 = memReg54.get(index);
				if (intNunota.compareTo(internalReg54.getNUNOTA()) == 0) {
					index++;
					continue;
				}
				if (internalReg54.getCODPROD().compareTo(BigDecimal.ZERO) == 0) {
					intNunota = internalReg54.getNUNOTA();
				}
				//Totaliza os itens da nota.
				PreencherTotItens(internalReg54, params);
				ResultSetDecorator rs_queTotItens = new ResultSetDecorator(dmSintegra.queTotItens().executeQuery());
				
				try{
					if (rs_queTotItens.next() ) {
						// Registro 88 ST IT NF
						dmSintegra.queNota().setNamedParameter("NUNOTA", internalReg54.getNUNOTA() );
						dmSintegra.queNota().setNamedParameter("SEQUENCIA", internalReg54.getSEQUENCIA());
						if (params.isTiraServicoValorContabil()) {
							 dmSintegra.queNota().setNamedParameter("USOPROD", "S");
						} else {
							 dmSintegra.queNota().setNamedParameter("USOPROD", "*");
						}
						dmSintegra.queNota().setNamedParameter("ENTSAI", internalReg54.getENTSAI());
						// The result must be scrollable because it is rewound with beforeFirst
						// twice: once for the discount total and once for the item lines.
						dmSintegra.queNota().setScrollableResult(true);
												
						ResultSetDecorator rs_queNota = new ResultSetDecorator(dmSintegra.queNota().executeQuery()); 
						try{
							
							if (rs_queNota.next()) {
								
								// Commas wrap both the code and the list so that only whole codes
								// match. With TOP 10 and the list "100,110", ",10," is not found
								// in ",100,110,".
								String top = "," +  rs_queNota.getString("CODTIPOPER") + ",";
								// Notas de TOPs de consumo nao geram o registro
								if (!("," + strTOPSConsumo + ",").contains(top)) {
									// Calcular o valor do desconto total
									curTotVlrDesc = BigDecimal.ZERO;
									// The first next() consumed row one for the TOP check, so the
									// result is rewound to include it.
									rs_queNota.beforeFirst();
									while (rs_queNota.next()) {
										BackgroundProcess.getInstance().isCanceledProcess();
										
										// This skips the division when the note total is zero. The
										// 5 passed to divide is a rounding mode (half down), not a
										// scale. The share keeps the scale of the item VLRTOT, so
										// 33.33 / 100.00 gives 0.33.
										if(rs_queTotItens.getBigDecimal("VLRTOT").compareTo(BigDecimal.ZERO) != 0 ){
											curTotVlrDesc = 
													curTotVlrDesc.add(rs_queNota.getBigDecimal("VLRDESCTOT").multiply((rs_queNota.getBigDecimal("VLRTOT").divide(rs_queTotItens.getBigDecimal("VLRTOT"),5))));
										}	
									}
		
									// Sequencia restarts at 1 when the note number, partner or
									// series changes. It goes up only when a line is actually
									// written.
									if (antNumNota.compareTo(internalReg54.getNUMNOTA()) != 0 ||
										antCodParc.compareTo(internalReg54.getCODPARC()) != 0 || 
										antSerie.compareTo(internalReg54.getSERIENOTA()) != 0)  {
										
										Sequencia = BigDecimal.ONE ;
										antNumNota = internalReg54.getNUMNOTA();
										antCodParc = internalReg54.getCODPARC();
										antSerie = internalReg54.getSERIENOTA();
									}
		
									rs_queNota.beforeFirst();
									while (rs_queNota.next()) {
										BackgroundProcess.getInstance().isCanceledProcess();
										
										// An item qualifies in restitution mode or when it has an
										// ST base or ST value. With the inventory option on, its
										// product must be in lisProdutoDoInventario. It must match
										// the entry's product, where zero matches any product. Its
										// product substitution type must not be "N".
										if ((booRestituicaoIcmsSt || (rs_queNota.getDouble("BASESUBSTIT") != 0 ||
													rs_queNota.getDouble("VLRSUBST") != 0))
												&&  !(params.isColocarNo88STITNFSoProdutosDoInvent() && lisProdutoDoInventario.indexOf(rs_queNota.getBigDecimal("CODPROD")) < 0) && 
												   
													(internalReg54.getCODPROD().compareTo(BigDecimal.ZERO) == 0 || internalReg54.getCODPROD().compareTo(rs_queNota.getBigDecimal("CODPROD")) == 0) &&
													impostoProdutoEmpresaService.getTipSubst(internalReg54.getCODEMP(), rs_queNota.getBigDecimal("CODPROD")).compareTo("N") != 0) {
											
											// Verifica as notas de ST do produto em relacao ao periodo
											if (booTOPInformada) {
												dmSintegra.queNotasST().setNamedParameter("CODEMP", (internalReg54.getCODEMP()));
												dmSintegra.queNotasST().setNamedParameter("CODPROD", (rs_queNota.getBigDecimal("CODPROD")));
												ResultSetDecorator rs_queNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());
												
												try{
													// Only the first ST note row for the product is
													// read. The item is dropped when that note is dated
													// after the period start, or when the movement comes
													// before both the period start and that note.
													// Dropped items do not advance Sequencia.
													if (rs_queNotasST.next()) { 
														if (rs_queNotasST.getTimestamp("DTNEG").after(params.getDtInicial()))
															continue;									 
			
														if (internalReg54.getDHMOV().before(params.getDtInicial())) {
															if (internalReg54.getDHMOV().before(rs_queNotasST.getTimestamp("DTNEG"))) {
																continue;
															}
														}
													}
												} finally {
													JdbcUtils.closeResultSet(rs_queNotasST);
												}
											}
				
											// This local Nota hides the field of the same name,
											// and the number written below comes from this local.
											BigDecimal Nota = internalReg54.getNUMNOTA();
											// Writes the CGC field, which is the value written as
											// the CNPJ.
											CGC = internalReg54.getCGC(); 
			
											CodCFO = rs_queNota.getBigDecimal("CODCFOITE");
											// A zero item CFOP is derived through dmTSI. ISS
											// counts as "S" only when CALCISS, TOPTEMISS and
											// PROTEMISS are all "S".
											if (CodCFO.compareTo(BigDecimal.ZERO) == 0) {
		
												if ("S".equals(rs_queNota.getString("CALCISS")) && "S".equals(rs_queNota.getString("TOPTEMISS")) && "S".equals(rs_queNota.getString("PROTEMISS"))) {
													strTemIss = "S";
												} else {
													strTemIss = "N";
												}
											
				      							CodCFO = new BigDecimal(dmTSI.CFO(rs_queNota.getString("TIPSUBST"), rs_queNota.getString("CLASSIFICMS"), rs_queNota.getString("USOPROD"), rs_queNota.getString("TIPMOV"),  
																			  rs_queNota.getBigDecimal("BASESUBSTIT"), rs_queNota.getBigDecimal("BASEICMS"), rs_queNota.getBigDecimal("CODTRIB"), dmTSI.CFONota(rs_queNota.getBigDecimal("NUNOTA")), 
																			  dmTSI.getGrupoICMS(rs_queNota.getBigDecimal("CODGRUPOPROD")), BigDecimal.ZERO, strTemIss));
											}
											
											// Caso a nota seja de entrada alguns CFOPs de venda devem ser convertidos para os CFOPs correspondentes de compra
											// Exemplo: CFOP 5102 vira 1102, etc.
											if (internalReg54.getENTSAI().equals("E")) {
												// Four-digit codes from 5000 drop 4000, for example
												// 6102 becomes 2102. Three-digit codes from 500 to
												// 999 drop 400, for example 610 becomes 210. Codes
												// below 500 stay as they are.
												if(CodCFO.intValue() >= 5000) {
			      									CodCFO = CodCFO.subtract(new BigDecimal(4000));
												}else if(CodCFO.intValue() >= 500 && CodCFO.intValue() < 1000) {
			      									CodCFO = CodCFO.subtract(new BigDecimal(400));
												}
											}
			
											Modelo = dmTSI.getCodModDocGov(internalReg54.getCODMODDOC());
											strSerie =  getSerie(internalReg54.getSERIENOTA());
											strSubSerie = "";
											
											if (ImpostosHelpper.usarSTExtraNotaNaRestituicaoDeST(strUsaStExtNotaRestSt, 
												rs_queNota.getBigDecimal("BASESTEXTRANOTA"), rs_queNota.getBigDecimal("ALIQSTEXTRANOTA"), rs_queNota.getBigDecimal("VLRSTEXTRANOTA"), rs_queNota.getBigDecimal("VLRSUBST")) ) {
																		
												BaseSubs = rs_queNota.getBigDecimal("BASESTEXTRANOTA");
												dobAliqST = rs_queNota.getBigDecimal("ALIQSTEXTRANOTA");
												
												booUsouSTExtraNota = true;
											} else {
												
												BaseSubs = rs_queNota.getBigDecimal("BASESUBSTIT");
												// The ST base is reduced by this item's share of the
												// gap between the summed item ST bases and the
												// header ST base. With an item at 40, a total of 100
												// and a header of 90, the result is 40 - 10 × 0.40 =
												// 36.
												if (rs_queNota.getDouble("BASESUBSTIT") > 0 && rs_queNota.getDouble("VLRDESCTOT") > 0) {
												//desconto nao esta na base da subtituto
													BaseSubs = rs_queNota.getBigDecimal("BASESUBSTIT").subtract(
															(rs_queTotItens.getBigDecimal("BASESUBST").subtract(rs_queNota.getBigDecimal("CABBASEST"))).multiply((rs_queNota.getBigDecimal("BASESUBSTIT").divide(rs_queTotItens.getBigDecimal("BASESUBST"),5))));
												}
												dobAliqST = BigDecimal.ZERO;
												
												booUsouSTExtraNota = false;
											}
											
											BigDecimal VlrDescTot = BigDecimal.ZERO;
											// Any failure here, such as a zero note total, leaves
											// the item without a discount.
											try{
												VlrDescTot = rs_queNota.getBigDecimal("VLRDESCTOT").multiply(rs_queNota.getBigDecimal("VLRTOT").divide(rs_queTotItens.getBigDecimal("VLRTOT"),5));
											}catch(Exception ex){
												VlrDescTot=BigDecimal.ZERO;
											}	
											
											
											BigDecimal BaseICMS = BigDecimal.ZERO; // default
											BigDecimal AliqICMS = BigDecimal.ZERO; // default
											
											
											if (booRestituicaoIcmsSt) {
												BaseICMS = (rs_queNota.getBigDecimal("BASEICMS")).subtract(VlrDescTot); 
												AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
												
												//Nas entradas com CST 60 e sem base de ICMS, usa o valor de outros ICMS como base
												if (params.isEmEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp() && internalReg54.getENTSAI().equals("E") ) { 
													Collection<?> rs_queBuscaTGFLIV = getTGFLIV(internalReg54.getNUNOTA(), rs_queNota.getBigDecimal("SEQUENCIA")); 
													if (rs_queBuscaTGFLIV != null && rs_queBuscaTGFLIV.iterator().hasNext()){ 
														DynamicVO vo = (DynamicVO)rs_queBuscaTGFLIV.iterator().next(); 
														// Only the first TGFLIV row is read. Its OUTRASICMS
														// replaces the base only when CST is 60 and the ICMS
														// base is zero.
														if ( vo.asInt("CODTRIB") == 60  && vo.asDouble("BASEICMS") == 0){ // caso a base de icms for diferente de 0 o sistema ignora o ajuste
															BaseICMS = vo.asBigDecimal("OUTRASICMS").subtract(VlrDescTot); 
														} 
													} 
												}
												
											} else if (outrasICMS(internalReg54, rs_queNota)) {
												// base e aliquota ficam zeradas
										    } else if (internalReg54.getENTSAI().equals("E")) {
												if (internalReg54.getBASERETENCAO().compareTo(BigDecimal.ZERO) > 0 && rs_queNota.getDouble("BASEICMS") == 0) {
													BaseICMS = BigDecimal.ZERO;
													AliqICMS = BigDecimal.ZERO;
												} else if (!((rs_queNota.getDouble("BASEICMS") == 0) && (rs_queNota.getDouble("ALIQICMS") == 0))) {
													BaseICMS = rs_queNota.getBigDecimal("BASEICMS").subtract(VlrDescTot); 
													// CST 60 and 30 keep the ICMS base but write a zero
													// rate.
													if (rs_queNota.getInt("CODTRIB") == 60 || rs_queNota.getInt("CODTRIB") == 30) {
		   												AliqICMS = BigDecimal.ZERO;
													} else {
		   												AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
													}
												} else {// (BASEICMS  =  0 ) and ( ALIQICMS  =  0 )
													BaseICMS = BigDecimal.ZERO;
													AliqICMS = BigDecimal.ZERO;
												}
											} else if (rs_queNota.getDouble("BASEICMS") != 0 || rs_queNota.getDouble("ALIQICMS") != 0) {
													BaseICMS = rs_queNota.getBigDecimal("BASEICMS").subtract(VlrDescTot); 	
													if (rs_queNota.getInt("CODTRIB") == 60 || rs_queNota.getInt("CODTRIB") == 30) {
														AliqICMS = BigDecimal.ZERO; 
													} else {
														AliqICMS = rs_queNota.getBigDecimal("ALIQICMS");
													}
											} else {
												BaseICMS = BigDecimal.ZERO; 
												AliqICMS = BigDecimal.ZERO;
											}
											
											// Se tiver ajuste de base de ST deve-se acrescentar o ajuste
											// no valor da base de ST 
											if (dmSintegra.temAjusteStitNfOrStes(internalReg54.getCODEMP())) {   
												dmSintegra.queReg88STITNFAjusteBaseST().setNamedParameter("CODEMP", internalReg54.getCODEMP());
												dmSintegra.queReg88STITNFAjusteBaseST().setNamedParameter("NUNOTA", rs_queNota.getBigDecimal("NUNOTA"));
												dmSintegra.queReg88STITNFAjusteBaseST().setNamedParameter("SEQUENCIA", rs_queNota.getBigDecimal("SEQUENCIA"));
												
												ResultSetDecorator rs_queReg88STITNFAjusteBaseST = new ResultSetDecorator(dmSintegra.queReg88STITNFAjusteBaseST().executeQuery());
												try {
												
												if (rs_queReg88STITNFAjusteBaseST.next()) { 
													BaseSubs = BaseSubs.add(rs_queReg88STITNFAjusteBaseST.getBigDecimal("AJUSTE_BASEST")); 
												}
												} finally {
													JdbcUtils.closeResultSet(rs_queReg88STITNFAjusteBaseST);
												}
											}              
											
											String strCodProd = "";
											// In ROI mode the code is the portaria item followed
											// by the product code padded to 12. Otherwise the
											// product code is padded to 14.
											if (booROI) {
												strCodProd = dmTareROI.getItemPortaria384(rs_queNota.getString("CODPRODROI"), rs_queNota.getString("TIPSUBST"),	rs_queNota.getString("CLASSIFICMS"), rs_queNota.getBigDecimal("CODCFOITE")) +
																	StringUtils.padr(rs_queNota.getString("CODPROD"),12);
											} else {
												strCodProd = StringUtils.padr(rs_queNota.getString("CODPROD"),14);
											}
			
											BigDecimal curVlrTot  = BigDecimal.ZERO;
											BigDecimal curVlrDesc = BigDecimal.ZERO;
											BigDecimal curVlrIpi  = BigDecimal.ZERO;
											BigDecimal qtdNeg 	  = new BigDecimal(rs_queNota.getDouble("QTDNEG") * 1000 / 1000);
											
											// A zero quantity is replaced so the field never shows
											// zero. Formatted to three decimals, it prints as
											// 0.001.
											if( qtdNeg.compareTo(BigDecimal.ZERO) == 0 ){
												qtdNeg = new BigDecimal(0.001);
											}
											
											curVlrTot = BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("VLRTOT") , 2);
											curVlrDesc = BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("VLRDESC").add((rs_queNota.getBigDecimal("VLRREPRED")).add((VlrDescTot))) , 2);
											curVlrIpi = BigDecimalUtil.getRounded(rs_queNota.getBigDecimal("VLRIPI"),  2);
											
											String strCodProd14;
											
											if(params.isCodigoProdutoComZerosEsquerda()){
											    // The trimmed code is left-padded with zeros, so
											    // "123" becomes "00000000000123".
											    strCodProd14 = StringUtils.padl(strCodProd.trim(), 14, '0');
											}else{
												strCodProd14=strCodProd;
											}
											
											if(booLayoutRestituicaoIcmsSt){
												
												// A zero ST base forces a zero ST rate. The TGFDIN
												// rate is looked up only when the extra-note values
												// were not used.
												if(BaseSubs.compareTo(BigDecimal.ZERO) == 0 ){
													dobAliqST = BigDecimal.ZERO;
												} else if ( !booUsouSTExtraNota ) {
													ResultSetDecorator rs_queTGFDIN = AbrirTGFDIN(rs_queNota.getBigDecimal("NUNOTA"), rs_queNota.getBigDecimal("SEQUENCIA"), 2, 1, rs_queNota.getString("DIGINFIMPORTA"));
													try{
														
														if (rs_queTGFDIN.next()) {
															dobAliqST = rs_queTGFDIN.getBigDecimal("ALIQUOTA");
														}
												
														// Aliquota padrao quando nao informada
														if (dobAliqST.compareTo(BigDecimal.ZERO) == 0) {
														   dobAliqST = BigDecimal.valueOf(18.0);
														}
														
													}finally{
														JdbcUtils.closeResultSet(rs_queTGFDIN);
													}
												}
												
												
												// Restitution layout. With decree 46614 the note
												// number takes 9 digits and the product code 60
												// characters; without it they take 6 digits and the
												// code as built.
												out.write("88STITNF");								//TAG
												out.write(CGC);										//CNPJ
												out.write(Modelo);									//Modelo da nota
												// Under ci31_99 the series is 3 characters plus a
												// 2-character subseries, and the CFOP has 3 digits.
												// Otherwise the series has no subseries, and the
												// CFOP has 4 digits followed by the product origin
												// and a 2-digit CST.
												if(convenioICMS == ConvenioICMSEnum.ci31_99)		//Serie										
													 out.write(StringUtils.padr(strSerie, 3) + StringUtils.padr(strSubSerie, 2));
												else out.write(StringUtils.padr(strSerie,3));
												
												if(params.isAtendeDecreto46614())
													out.write(StringUtils.padl(Nota.abs(),9,'0'));			//Nº da nota
												else out.write(StringUtils.padl(Nota.abs(),6,'0'));		//Nº da nota
												
												if(convenioICMS == ConvenioICMSEnum.ci31_99){ 
													out.write(StringUtils.padl(CodCFO, 3, '0'));		//CFOP
												}	
												else 
												 {
													out.write(StringUtils.padl(CodCFO, 4, '0') +		//CFOP
													rs_queNota.getString("ORIGPROD") +
													StringUtils.padl(rs_queNota.getBigDecimal("CODTRIB"), 2, '0'));
												 }
												
												out.write(StringUtils.padl(Sequencia, 3, '0'));				//Seqüencia
												out.write(StringUtils.formatTimestamp(internalReg54.getDHMOV(),"yyyyMMdd" ));
																															
												if(params.isAtendeDecreto46614())
													out.write(StringUtils.padr(strCodProd14,60,' '));		//Código do Produto
												else out.write(strCodProd14);
												
												// The quantity mask has 10 integer digits under
												// ci31_99 and 8 otherwise.
												if(convenioICMS == ConvenioICMSEnum.ci31_99)	out.write((NroPuro(StringUtils.formatNumeric("0000000000.000", qtdNeg))));//Qtde dos produtos 
												else out.write((NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg))));
												
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrTot)));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrDesc)));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", BaseSubs)));
												out.write(NroPuro(StringUtils.formatNumeric("00.00", dobAliqST)));
												out.write(NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS))));
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", curVlrIpi)));
												out.write("\r\n");
												
												// Only this layout calls AtualizarCB001, and it
												// passes the code before zero padding.
												AtualizarCB001(strCodProd, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
											} else {
												
												// In this layout the line carries both the
												// negotiation date and the movement date. It has no
												// total, discount or IPI fields, gives the ST base
												// 11 integer digits, and ends with 13 blanks.
												out.write("88STITNF");
												out.write(CGC);
												out.write(Modelo);
												if(convenioICMS == ConvenioICMSEnum.ci31_99) 
													 out.write(StringUtils.padr(strSerie, 3) + StringUtils.padr(strSubSerie, 2));
												else out.write(StringUtils.padr(strSerie, 3));
	
												out.write(StringUtils.padl(Nota.abs(), 6, '0'));
												if(convenioICMS == ConvenioICMSEnum.ci31_99) 
													 out.write(StringUtils.padl(CodCFO,3,'0'));
												else 
												{
													out.write(StringUtils.padl(CodCFO, 4, '0') +
														rs_queNota.getString("ORIGPROD") +
	          											StringUtils.padl(rs_queNota.getBigDecimal("CODTRIB"), 2, '0'));
												}
												out.write(StringUtils.padl(Sequencia, 3, '0'));
												out.write(StringUtils.formatTimestamp(rs_queNota.getTimestamp("DTNEG"),"yyyyMMdd"));
												out.write(StringUtils.formatTimestamp(internalReg54.getDHMOV(),"yyyyMMdd"));
												out.write(strCodProd14);  
		         
												if(convenioICMS == ConvenioICMSEnum.ci31_99) out.write(NroPuro(StringUtils.formatNumeric("0000000000.000", qtdNeg)));
												else out.write(NroPuro(StringUtils.formatNumeric("00000000.000", qtdNeg)));
		         
												out.write(NroPuro(StringUtils.formatNumeric("0000000000.00", BaseICMS)));
												out.write(NroPuro(StringUtils.formatNumeric("00000000000.00", BaseSubs)));
		         
												out.write(NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(AliqICMS))));

												out.write(StringUtils.padr("", 13)); 
												out.write("\r\n");
											}
	
	        								// Both the returned count and the per-note sequence
	        								// grow only here, once per line written.
	        								result++;
	        								Sequencia = Sequencia.add(BigDecimal.ONE);
										}
									}
								}
							}
						}finally{
							JdbcUtils.closeResultSet(rs_queNota);
						}
					}
				}finally{
					JdbcUtils.closeResultSet(rs_queTotItens);
				}
				
				index++;
			}
			
	    }finally{
        	JdbcUtils.closeResultSet(rs_queReg88STITNF);
	    }
	
		return result;
	}


	// ===================================
	// BLOCO 54 
	// ===================================
	
	private BigDecimal ConvAliqICMS(BigDecimal aliqICMS) {
		// A missing rate becomes zero, so the aliquot field is still written. Otherwise the rate
		// is rounded to two decimals to fit the 00.00 mask.
		if (aliqICMS == null)  	return BigDecimal.ZERO;
		return BigDecimalUtil.getRounded(aliqICMS, 2);
	}
	
    private boolean outrasICMS(MemReg54Bean internalReg54, ResultSetDecorator rs_queNota) throws Exception {
    	// When grupoICMSDecreto5510 is 0 this rule is off. When it is set, an entry note in that
    	// ICMS group is never counted as "outras", whatever its CODTRIB.
    	if (internalReg54.getENTSAI().equals("E") && (grupoICMSDecreto5510 > 0 && grupoICMSDecreto5510 == rs_queNota.getInt("GRUPOICMS"))) {
			return false;
		} else {
			// && binds tighter than ||. So the entry and non-"D" TIPMOV test applies only to
			// CODTRIB 10, 30 and 70. TIPICMS "2"/"3" and CODTRIB 50, 51 and 60 count on both
			// entries and exits.
			return (internalReg54.getTIPICMS().equals("2") ||  internalReg54.getTIPICMS().equals("3") ||
				  rs_queNota.getInt("CODTRIB") == 50 ||  rs_queNota.getInt("CODTRIB") == 51 || 
				  rs_queNota.getInt("CODTRIB") == 60 ||
				  (rs_queNota.getInt("CODTRIB") == 10 || rs_queNota.getInt("CODTRIB") == 30 || rs_queNota.getInt("CODTRIB") == 70) && internalReg54.getENTSAI().equals("E") && Boolean.FALSE.equals(rs_queNota.getString("TIPMOV").equals("D")));
		}
    }
    
	private String getSerie(String serie) {
		// Any series starting with "U" collapses to "U", so "un" and "UNICA" both give "U". An
		// empty series stays empty, and a null one throws.
		String Result = serie.trim().toUpperCase();
		if(!Result.isEmpty() && Result.substring(0, 1).equals("U")) {
			Result = "U";
		}
		return Result;
	}
    
	/**
	 * Sets the kit and product-use parameters on queTotItens and queNota before they run. Later
	 * assignments override earlier ones, so the order of the blocks below decides the final
	 * values.
	 */
	private void PreencherTotItens(MemReg54Bean internalReg54, SintegraBean params) throws Exception {
		dmSintegra.queTotItens().setNamedParameter("NUNOTA", (internalReg54.getNUNOTA()));

		// "*" takes every product use; "S" is used when services must be left out of the
		// accounting value.
		String pUsoProd = "*";
		if (params.isTiraServicoValorContabil()) {
			pUsoProd = "S";
		}
		dmSintegra.queTotItens().setNamedParameter("USOPROD", pUsoProd);
		dmSintegra.queNota().setNamedParameter("USOPROD", pUsoProd);

		String temKit = "N";

		// Kit lines (USOPROD 'D') are looked up only when FST is embedded or MP is included.
		// Otherwise TEMKIT is always "N".
		if (estbib.getFSTEmbut() || booIncluirMP) {
			Collection<?> queTemKit = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ItemNota", "NUNOTA = ? AND   USOPROD = 'D'", new Object[] { internalReg54.getNUNOTA() }));
			temKit = (queTemKit.size() > 0) ? "S" : "N";

			dmSintegra.queTotItens().setNamedParameter("TEMKIT", temKit);
		} else {
			dmSintegra.queTotItens().setNamedParameter("TEMKIT", "N");
		}

		ResultSetDecorator rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {

			// The company default is "N", and it becomes "S" only when a queReg10 row exists with
			// GERARPRODORIGKIT "S". The kit-type branch below may still override it.
			dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "N");
			if (rs_queReg10.next()) {
				if (rs_queReg10.getString("GERARPRODORIGKIT").equals("S")) {
					dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg10);
		}

		if (dmTSI.TipoImpKitPersonalizado(internalReg54.getTIPOIMPKIT())) {
			// For model 55 the NF-e item setting decides: 0 gives the parent product only, 1 gives
			// embedded FST only, and any other value gives both. TEMKIT is always "N" on this
			// branch.
			if (internalReg54.getCODMODDOC().intValue() == 55) {
				if (estbib.getFIntImpItensNFE() == 0) {
					dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", "N");
					dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
				} else {
					if (estbib.getFIntImpItensNFE() == 1) {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "N");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					} else {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					}
				}
			} else {
				if ((booIncluirMP)) {
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
					dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
				} else {
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", (estbib.getFSTEmbut()) ? "S" : "N");
					dmSintegra.queNota().setNamedParameter("TEMKIT", temKit);
				}
			 }
			} else {
				// Standard kit types: "K" gives the parent product, "C" gives the components with
				// embedded FST, and any other type gives both.
				if (internalReg54.getTIPOIMPKIT().equals("K")) {
					dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
					dmSintegra.queNota().setNamedParameter("FSTEMBUT", "N");
					dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
				} else {
					if (internalReg54.getTIPOIMPKIT().equals("C")) {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "N");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					} else {
						dmSintegra.queNota().setNamedParameter("GERARPRODPAI", "S");
						dmSintegra.queNota().setNamedParameter("FSTEMBUT", "S");
						dmSintegra.queNota().setNamedParameter("TEMKIT", "N");
					}
				}
			}
	}
    private ResultSetDecorator Abrir88STITNF(NativeSql queReg88STITNF2, boolean booRestituicaoIcmsSt, SintegraBean params) throws Exception {
		dmSintegra.queReg88STITNF().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg88STITNF().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg88STITNF().setNamedParameter("DTFIM", params.getDtFinal());

		// Only one of the two marked SQL sections is altered, chosen by the restitution flag. Both
		// act on the shared dmSintegra query, not on the passed argument.
		if (booRestituicaoIcmsSt) {
			dmSintegra.queReg88STITNF().removeSQLComment("ACTIVE_SUBSELECT");
		} else {
			dmSintegra.queReg88STITNF().removeSQLComment("ACTIVE_SENTENCE");
		}

		return new ResultSetDecorator(dmSintegra.queReg88STITNF().executeQuery());
	}
    
    /**
     * Copies tax values from each matching MP row onto the same item (NUNOTA, SEQUENCIA). If
     * several rows match, the last one wins.
     */
    private void AtualizarMPSuvinil(BigDecimal codEmp, Date dtIni, Date dtFim) throws Exception {
		ResultSetDecorator ajustesuvinil = getAjusteSuvinil(codEmp,dtIni,dtFim);
    	try {
    		while (ajustesuvinil.next()) {
    			// Checks for cancellation between rows so a long adjustment can be stopped.
    			BackgroundProcess.getInstance().isCanceledProcess();
	    		ResultSetDecorator mpSuvinil = getMPSuvinil(ajustesuvinil.getBigDecimal("NUNOTA"), ajustesuvinil.getBigDecimal("SEQUENCIA"));
	    		try {
		    		while(mpSuvinil.next()) {
		    			BackgroundProcess.getInstance().isCanceledProcess();
		    			PersistentLocalEntity itemNotapersist = entityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{ajustesuvinil.getBigDecimal("NUNOTA"), ajustesuvinil.getBigDecimal("SEQUENCIA")});
		    			
		    			ItemNotaVO itemNota = (ItemNotaVO)itemNotapersist.getValueObject();
		    			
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
	    		}finally {
	    			JdbcUtils.closeResultSet(mpSuvinil);
	    		}
    		}
    	}finally {
    		JdbcUtils.closeResultSet(ajustesuvinil);
    	}
    }
    
    
	/**
	 * Writes one "52" line per row and returns how many it wrote. A zero result means the period
	 * had no such rows.
	 */
	protected int Registro52(SintegraBean params, BufferedWriter out) throws Exception {
		int result = 0;

		String strInsc;
		ResultSetDecorator rs_queReg52 = null;
		dmSintegra.queReg52().setNamedParameter("CODEMP", params.getCodEmpresa());
		dmSintegra.queReg52().setNamedParameter("DTINI", params.getDtInicial());
		dmSintegra.queReg52().setNamedParameter("DTFIM", params.getDtFinal());
		rs_queReg52 = new ResultSetDecorator(dmSintegra.queReg52().executeQuery());
		try {

			while (rs_queReg52.next()) {
	            BackgroundProcess.getInstance().isCanceledProcess();
				CGC = StringUtils.padl(NroPuroIE(rs_queReg52.getString("CGC")), 14, '0');
				// An exempt registration is written as "ISENTO", padded to the same 14 characters
				// as a number.
				if (ehIsento(rs_queReg52.getString("INSCESTAD"))) {
					strInsc = StringUtils.pad("ISENTO", 14);
				} else {
					strInsc = StringUtils.pad(NroPuroIE(rs_queReg52.getString("INSCESTAD")), 14);
				}
				UF = StringUtils.pad(rs_queReg52.getString("UF"), 2);
				out.write("52" + 
						CGC + 
						strInsc + 
						StringUtils.formatTimestamp(rs_queReg52.getTimestamp("DHMOV"), 
						"yyyyMMdd") + 
						UF + 
						dmTSI.getCodModDocGov(rs_queReg52.getBigDecimal("CODMODDOCDEV")) + 
						StringUtils.pad(getSerie(rs_queReg52.getString("SERIENOTADEV")), 3) + 
						StringUtils.padl(getNumeroNota(rs_queReg52.getBigDecimal("NUMNOTADEV")), 6, '0') + 
						StringUtils.padl(rs_queReg52.getBigDecimal("CODCFODEV"), 4, '0') + 
						NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(rs_queReg52.getBigDecimal("ALIQICMSDEV")))) + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg52.getBigDecimal("VLRCTBDEV"))) + 						NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg52.getBigDecimal("BASEICMSDEV"))) + 
						NroPuro(StringUtils.formatNumeric("00000000000.00", rs_queReg52.getBigDecimal("VLRICMSDEV"))) + 
						dmTSI.getCodModDocGov(rs_queReg52.getBigDecimal("CODMODDOCORIG")) + 
						StringUtils.pad(getSerie(rs_queReg52.getString("SERIENOTAORIG")), 3) + 
						StringUtils.padl(getNumeroNota(rs_queReg52.getBigDecimal("NUMNOTAORIG")), 6, '0') + 
						StringUtils.padl(rs_queReg52.getBigDecimal("CODCFOORIG"), 4, '0') + 
						NroPuro(StringUtils.formatNumeric("00.00", ConvAliqICMS(rs_queReg52.getBigDecimal("ALIQICMSORIG")))) + 
						StringUtils.pad("", 9));
				out.write("\r\n");

				result++;
			}
		} finally {
			JdbcUtils.closeResultSet(rs_queReg52);
		}
		return result;

	}
    /**
     * The sender CGC, registration and UF are appended to the caller's builders. They are filled
     * even when the company lookup below then throws.
     */
    protected void Registro10(SintegraBean params, StringBuilder CGCRem, StringBuilder InscEstadRem, StringBuilder UFRemetente, BufferedWriter out)
			throws Exception {
		String strConvenio = "";
		String strCodNatOper = "";
		String strFinalidade = "";
		String strConvenioSF = "";
		ResultSetDecorator rsEmpresa = null;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 10...");
		
		if (booROI==true) {
			strConvenio = " ";
			strCodNatOper = " ";
			// Finalidade values outside the switch leave an empty field, which shortens the line.
			switch (params.getFinalidade_arquivo().intValue()) {
				case 0: strFinalidade = "1"; break;
				case 1: strFinalidade = "4"; break;
				case 2: strFinalidade = "5"; break;	
			}
		} else {
			switch (convenioICMS) {
				case ci31_99: strConvenio = "1"; break;
				case ci69_02: strConvenio = "2"; break;
				case ci76_03: strConvenio = "3"; break;
			}
			switch (params.getIdenticacao_Natureza_operacoes().intValue()) {
				case 0: strCodNatOper = "1"; break;
				case 1: strCodNatOper = "2"; break;
				case 2: strCodNatOper = "3"; break;
			}
			switch (params.getFinalidade_arquivo().intValue()) {
				case 0: strFinalidade = "1"; break;
				case 1: strFinalidade = "2"; break;
				case 2: strFinalidade = "3"; break;
				case 3: strFinalidade = "5"; break;
			}			
		}
		// The registration is checked against the state only when all states are requested and the
		// destination-state option is on.
		boolean valida_inscricao_uf = (params.getUf().trim().equals("TODAS") && params.isUsarInscEstDoEstadoDest());
		
		// Pernambuco companies always get convention "2" and the extra "1" flag. Their finalidade
		// is forced to "2" unless it is already "1" or "2".
		if (EhEmpresaPernambuco(params.getCodEmpresa())) {
			strConvenio = "2";
			strConvenioSF = "1";
	    	if (!strFinalidade.equals("1") && !strFinalidade.equals("2")) {
	    		strFinalidade = "2";
	    	}
		} else {
			strConvenioSF = "";
		}
		
		CGCRem.append(getCGCRemetente(params.getCodEmpresa()));
		InscEstadRem.append(getInscEstadRemetente(params.getCodEmpresa(), params.getUf(), 14, valida_inscricao_uf));
		rsEmpresa = AbreQueryInt(dmSintegra.queReg10(), params.getCodEmpresa());
		try {
			if (rsEmpresa.next()) {
				RazSoc = StringUtils.padr(StringUtils.copy(rsEmpresa.getString("RAZAO_SOCIAL"), 1, 35), 35);
				Cidade = StringUtils.padr(StringUtils.copy(rsEmpresa.getString("CIDADE"), 1, 30), 30);
				UFRemetente.append(rsEmpresa.getString("UF"));
				FAX = StringUtils.padl(NroPuroIE(rsEmpresa.getString("FAX")), 10, '0');
				out.write("10" + CGCRem + InscEstadRem + RazSoc + Cidade + UFRemetente + 
						 FAX + 
						 StringUtils.formatTimestamp(params.getDtInicial(), "yyyyMMdd") + 
						 StringUtils.formatTimestamp(params.getDtFinal(), "yyyyMMdd") + 
						 strConvenio + strCodNatOper + strFinalidade + strConvenioSF);
				out.write("\r\n");
			} else {
				throw new Exception("Empresa " + params.getCodEmpresa() + " não encontrada!");
			}
		} finally {
			JdbcUtils.closeResultSet(rsEmpresa);
		}
	}
	
    protected void Registro11(SintegraBean params, BufferedWriter out) throws Exception {
		DynamicVO queReg11 = null;
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 11...");
		try {
			queReg11 = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Empresa", params.getCodEmpresa());
			
		} catch (ObjectNotFoundException e) {
			throw new Exception("Empresa " + params.getCodEmpresa() + " não encontrada!");
		}
		
		if (queReg11.asString("Endereco.TIPO") != null && queReg11.asString("Endereco.NOMEEND") != null) {
			Endereco = StringUtils.padr(queReg11.asString("Endereco.TIPO"), 5) + " " + StringUtils.padr(StringUtils.copy(queReg11.asString("Endereco.NOMEEND"), 1, 28), 28);
		} else {
			// Blank fill keeps the address at 5 + 1 + 28 = 34 characters so later fields stay in
			// place.
			Endereco = StringUtils.padr("", 5) + " " + StringUtils.padr(StringUtils.copy(new String(""), 1, 28), 28);
		}
		// Null, empty or "S/N" numbers are written as "00000".
		Numero = "00000";
		if (queReg11.asString("NUMEND") != null && !queReg11.asString("NUMEND").isEmpty()
				&& !"S/N".equals(queReg11.asString("NUMEND").toUpperCase().trim())) {
			Numero = StringUtils.padl(queReg11.asString("NUMEND"), 5, '0');
		}
		if (queReg11.asString("COMPLEMENTO") != null) {
			Comp = StringUtils.padr(StringUtils.copy(queReg11.asString("COMPLEMENTO"), 1, 22), 22);
		} else {
			Comp = StringUtils.padr(StringUtils.copy(new String(""), 1, 22), 22);
		}
		if (queReg11.asString("Bairro.NOMEBAI") != null) {
			Bairro = StringUtils.padr(StringUtils.copy(queReg11.asString("Bairro.NOMEBAI"), 1, 15), 15);
		} else {
			Bairro = StringUtils.padr(StringUtils.copy(new String(""), 1, 15), 15);
		}
		Cep = "00000000";
		if (queReg11.asString("CEP") != null && !queReg11.asString("CEP").isEmpty()) {
			Cep = StringUtils.padl(queReg11.asString("CEP"), 8, '0');
		}
		Resp = StringUtils.padr(StringUtils.copy(params.getResponsavel(), 1, 28), 28);
		// When TELEFONE is null, Tel keeps whatever it held before, which starts out empty.
		if (queReg11.asString("TELEFONE") != null) {
			Tel = prepararTelefone(queReg11.asString("TELEFONE"));
		}
		out.write("11" + Endereco + Numero + Comp + Bairro + Cep + Resp + Tel);
		out.write("\r\n");
	
	}
    
	/**
	 * Probes CB001 with CODPROD 0. Any failure of that probe is taken as the table being absent,
	 * and the Oracle or SQL Server creation script is run, chosen by getDatabase() being DATABASE_ORACLE.
	 */
	private void CriarCB001() throws Exception {
		try {
			//Não faz nada, ocorre somente cria a objeto CB001 caso ela não exista
			dmSintegra.queCB001().setNamedParameter("CODPROD", 0);
			ResultSetDecorator result = new ResultSetDecorator(dmSintegra.queCB001().executeQuery());
			JdbcUtils.closeResultSet(result);			
		} catch (Exception e) {
			if (PersistenceHelper.DATABASE_ORACLE == PersistenceHelper.getDatabase()) {
				dmSintegra.queCB001Create().removeSQLComment("ORACLE");
			} else {
				dmSintegra.queCB001Create().removeSQLComment("SQL_SERVER");
			}
			dmSintegra.queCB001Create().executeUpdate();		
			NativeSql.releaseResources(dmSintegra.queCB001Create());
		}
	}	

	/**
	 * Gera o registro 88 ST ES: reune os produtos com estoque, percorre as notas para totalizar
	 * os valores de substituicao e ICMS, grava as linhas e, se houver, o arquivo de diferencas.
	 */
	private int Registro88STES(StringBuilder CGCRem,
			boolean booRestituicaoIcmsSt,
			boolean booLayoutRestituicaoIcmsSt,
			SintegraBean params,
			BufferedWriter out) throws Exception {
		
	    int result = 0;
		FileWriter fStream = null;
		BufferedWriter out_error = null;
		
	    List<MemEstoqueBean> memReg7488STES = new ArrayList<MemEstoqueBean>();
	    // The instance lists are cleared because the service object keeps them between runs.
	    memReg54.clear();
	    
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg("Gerando Registro 88 ST ES...");
	    lisProdutoDoInventario.clear();
	    
	    // The operation type is the same for every recolhimento lookup, so it is bound once before
	    // the loops.
	    if(booTOPInformada) 
	    	dmSintegra.queNotasST().setNamedParameter("CODTIPOPER", params.getCodigo_Tipo_Nota_Recolhimento_ST());
	    
	    String strData = StringUtils.formatTimestamp(params.getData_Inventario(), "yyyyMMdd");

	    try {
	    	
	    	if(booRestituicaoIcmsSt) {
	    		
	    		// The CB001 table is prepared and emptied before any product row is written to it.
	    		this.CriarCB001();
	    		dmSintegra.queCB001Delete().executeUpdate();
	    		NativeSql.releaseResources(dmSintegra.queCB001Delete());		    		
	    	}
	    	
		    dmSintegra.queReg74().setNamedParameter("CODEMP",         params.getCodEmpresa());
		    dmSintegra.queReg74().setNamedParameter("DTCONTAGEM",     params.getData_Inventario());
		    dmSintegra.queReg74().setNamedParameter("GERARZERO", params.isGerar_Para_Estoque_Zero()?"S":"N");
	        ResultSetDecorator setQueReg74 = new ResultSetDecorator(dmSintegra.queReg74().executeQuery());
	        try {
				while (setQueReg74.next()) {
		            BackgroundProcess.getInstance().isCanceledProcess();
		            
		            // Products whose substitution type is "N" never enter this register.
		            if (!impostoProdutoEmpresaService.getTipSubst(setQueReg74.getBigDecimal("CODEMP"), setQueReg74.getBigDecimal("CODPROD")).equals("N")) {

		                //Carga de todos os produtos do inventario modelo 01
	                	lisProdutoDoInventario.add(setQueReg74.getBigDecimal("CODPROD"));				                	
		            
		                if(booTOPInformada) {
		                	//Se a empresa emite nota de recolhimento do ST verifico se existe dados
							dmSintegra.queNotasST().setNamedParameter("CODEMP", setQueReg74.getBigDecimal("CODEMP"));
							dmSintegra.queNotasST().setNamedParameter("CODPROD", setQueReg74.getBigDecimal("CODPROD"));
			                ResultSetDecorator setQueNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());	
			                try {
								if (setQueNotasST.next()) {
					                // Only the first row returned is compared. If that
					                // recolhimento note is dated after the period start, the
					                // product is dropped from this register entirely.
					                if (setQueNotasST.getTimestamp("DTNEG").after(params.getDtInicial())) {
							            continue;
					                }
					            }							
							} 
			                finally {
								JdbcUtils.closeResultSet(setQueNotasST);
							}
		                }
				            
			            MemEstoqueBean e = new MemEstoqueBean();
			            e.setCodEmpresa(setQueReg74.getBigDecimal("CODEMP"));
			            e.setCodProduto(setQueReg74.getBigDecimal("CODPROD"));
			            e.setQtdEstoque(setQueReg74.getBigDecimal("QTDEST"));
			            memReg7488STES.add(e);
			        }
		        }
			}
	        finally {
				JdbcUtils.closeResultSet(setQueReg74);
			}
	        		        
	        //Verifico produtos que estão nas notas do periodo.
	        if (!booRestituicaoIcmsSt) {
	        	
	        	// The products in the period's notes are added with zero stock. They therefore
	        	// take part in the output but never query notes below.
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("USOPROD", params.isTiraServicoValorContabil()?"S":"*");
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("DTCONTAGEM",     params.getDtInicial());
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("GERARZERO", params.isGerar_Para_Estoque_Zero()?"S":"N");
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("CODEMP",      params.getCodEmpresa());
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("DTINI",        params.getDtInicial());
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("DTFIM",        params.getDtFinal());	
	        	dmSintegra.queReg88STITNFSeq().setNamedParameter("ENTSAI",        null);
	        	dmSintegra.queReg88STITNFSeq().removeSQLComment("ACTIVE_SENTENCE");									        	
		        ResultSetDecorator setQueReg88STITNFSeq = new ResultSetDecorator(dmSintegra.queReg88STITNFSeq().executeQuery());

		        try {
					while (setQueReg88STITNFSeq.next()) {
			            BackgroundProcess.getInstance().isCanceledProcess();   			        			            
			            
			            if (!impostoProdutoEmpresaService.getTipSubst(setQueReg88STITNFSeq.getBigDecimal("CODEMP"), setQueReg88STITNFSeq.getBigDecimal("CODPROD")).equals("N")) {

			                if(booTOPInformada) {
			                	//Se a empresa emite nota de recolhimento do ST verifico se existe dados
								dmSintegra.queNotasST().setNamedParameter("CODEMP", setQueReg88STITNFSeq.getBigDecimal("CODEMP"));
								dmSintegra.queNotasST().setNamedParameter("CODPROD", setQueReg88STITNFSeq.getBigDecimal("CODPROD"));
				                ResultSetDecorator setQueNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());	
				                try {
									if (setQueNotasST.next()) {
						                // Same recolhimento-date filter as in the inventory pass
						                // above, applied to products found only in the period's
						                // notes.
						                if (setQueNotasST.getTimestamp("DTNEG").after(params.getDtInicial())) {
								            continue;
						                }
						            }							
								} 
				                finally {
									JdbcUtils.closeResultSet(setQueNotasST);
								}
			                }
			        			            
				            MemEstoqueBean e = new MemEstoqueBean();
				            e.setCodEmpresa(setQueReg88STITNFSeq.getBigDecimal("CODEMP"));
				            e.setCodProduto(setQueReg88STITNFSeq.getBigDecimal("CODPROD"));
				            e.setQtdEstoque(BigDecimal.ZERO);
				            memReg7488STES.add(e);
				        }
			         }
		        }
				finally {
					JdbcUtils.closeResultSet(setQueReg88STITNFSeq);	
				}
	        }
		        
	        // The sort groups entries by integer product code so the output lines follow product
	        // order. Collections.sort is stable, so entries with equal codes keep the order they
	        // were added in.
	        Collections.sort(memReg7488STES, new Comparator<MemEstoqueBean>() {
            	public int compare(MemEstoqueBean o1, MemEstoqueBean o2) {                        
                    return o1.getCodProduto().intValue() < o2.getCodProduto().intValue()?-1: o1.getCodProduto().intValue()>o2.getCodProduto().intValue()?1:0;
                    
                }
            });
            
	        // A while loop with a manual index is used because entries can be removed during the
	        // pass.
	        int index = 0;
	        while (index < memReg7488STES.size()) {
	            BackgroundProcess.getInstance().isCanceledProcess();
	            MemEstoqueBean estoque = memReg7488STES.get(index);
	           
		    	// The code is written as an integer, so any fractional part of CODPROD is dropped.
		    	String strCodProd = String.valueOf(estoque.getCodProduto().intValue());
		        // Either zero-padded on the left or space-padded on the right to 14 characters,
		        // depending on the parameter.
		        String strCodProd14 = (params.isCodigoProdutoComZerosEsquerda()?StringUtils.padl(strCodProd, 14, '0'):StringUtils.padr(strCodProd,  14, ' '));
	            
	            BigDecimal curTotalSubs        = BigDecimal.ZERO;
	            BigDecimal curTotalIcms        = BigDecimal.ZERO;
	            /* Totalizadores CB001 (ressarcimento) */
	            BigDecimal curTotalIcmsCB001    = BigDecimal.ZERO;
	            BigDecimal curTotalSubsCB001    = BigDecimal.ZERO;
	            BigDecimal curQtdeAuxUsadaCB001 = BigDecimal.ZERO;
	            
	            BigDecimal curQtdeEstoque = estoque.getQtdEstoque();

	            BigDecimal curSubsAux;
	            BigDecimal curIcmsAux;

	            BigDecimal curQtdeAux;
	            BigDecimal curQtdeAuxUsada = BigDecimal.ZERO;

	            BigDecimal curSubsItem;
	            BigDecimal curIcmsItem;

	            // Captured before curQtdeAux is consumed. The non-restitution layout writes a
	            // zero-stock product even when its ST total is zero.
	            boolean booGeraEstZero = (curQtdeEstoque.compareTo(BigDecimal.ZERO) == 0);
		        
	            //Se tem estoque do item
	            curQtdeAux = curQtdeEstoque;
	            // Only positive stock is traced back through notes. Zero or negative stock keeps
	            // all totals at zero.
	            if (curQtdeAux.compareTo(BigDecimal.ZERO) > 0) {

	            	dmSintegra.queReg88StesNota().setNamedParameter("CODEMP",         estoque.getCodEmpresa());
	            	dmSintegra.queReg88StesNota().setNamedParameter("CODPROD",       estoque.getCodProduto());
	            	dmSintegra.queReg88StesNota().setNamedParameter("ULTIMADATA", params.getDtInicial());
	            	dmSintegra.queReg88StesNota().setNamedParameter("PRIMEIRADATA",  null);		                
	            	dmSintegra.queReg88StesNota().setNamedParameter("HAUNI",         (booHauni?"S":"N"));

	    	        //Dados das notas de recolhimento
	                java.sql.ResultSet setQueNotasST = null;
					try {
		                // The cursor must be scrollable because the fallback below calls first()
		                // and beforeFirst() on it after the note loop has already advanced it.
		                dmSintegra.queNotasST().setScrollableResult(true);
		                if(booTOPInformada) {
			                //Se a empresa emite nota de recolhimento do ST verifico se existe dados
		                	dmSintegra.queNotasST().setNamedParameter("CODEMP", estoque.getCodEmpresa());
		                	dmSintegra.queNotasST().setNamedParameter("CODPROD", estoque.getCodProduto());
			                setQueNotasST = new ResultSetDecorator(dmSintegra.queNotasST().executeQuery());
		                }

		                ResultSetDecorator setQueReg88StesNota = new ResultSetDecorator(dmSintegra.queReg88StesNota().executeQuery());
		                
		                try {
			                // Notes are consumed in the order the query returns them, until the
			                // stock quantity is covered or the notes run out.
			                while (curQtdeAux.compareTo(BigDecimal.ZERO)>0 && setQueReg88StesNota.next()) {
			                    BackgroundProcess.getInstance().isCanceledProcess();
			                    
			                    //Ignora as notas que nao sao posteriores a nota de recolhimento
			                    if (setQueNotasST!=null) {
			                        // Each note read advances the recolhimento cursor by one row,
			                        // even when the note is skipped. Once that cursor runs out,
			                        // later notes are no longer filtered.
			                        if (setQueNotasST.next()) {
		                                if (!setQueReg88StesNota.getTimestamp("DHMOV").after(setQueNotasST.getTimestamp("DTNEG"))) {
			                    			continue;
		                                } 
		                            }
				                }

				            	/* Verificar se existe algum ajuste a fazer de forma avulsa na opcao de geracao do sintegra */
				            	if(dmSintegra.temAjusteStitNfOrStes(estoque.getCodEmpresa())){							            		
				            		dmSintegra.queReg88StesAjusteST().setNamedParameter("CODEMP",        estoque.getCodEmpresa());
				            		dmSintegra.queReg88StesAjusteST().setNamedParameter("NUNOTA",        setQueReg88StesNota.getBigDecimal("NUNOTA"));
				            		dmSintegra.queReg88StesAjusteST().setNamedParameter("SEQUENCIA",    setQueReg88StesNota.getBigDecimal("SEQUENCIA")); 
				            		ResultSetDecorator setQueReg88StesAjusteST = new ResultSetDecorator(dmSintegra.queReg88StesAjusteST().executeQuery());
				            		try {
				            			if(setQueReg88StesAjusteST.next()){
				            				curTotalSubs = curTotalSubs.add(setQueReg88StesAjusteST.getBigDecimal("AJUSTE_ICMSST_ITEM"));
				            			}
				            		} finally {
				            			JdbcUtils.closeResultSet(setQueReg88StesAjusteST);
				            		}						            		
				            	}

			                    /* Valor substituição considerando o ST extra nota quando o mesmo deve ser aplicado */ 
			                	if (ImpostosHelpper.usarSTExtraNotaNaRestituicaoDeST(this.strUsaStExtNotaRestSt,setQueReg88StesNota.getBigDecimal("BASESTEXTRANOTA"),setQueReg88StesNota.getBigDecimal("ALIQSTEXTRANOTA"),setQueReg88StesNota.getBigDecimal("VLRSTEXTRANOTA"),
			                			setQueReg88StesNota.getBigDecimal("VLRSUBST"))) 
			                	{
			                		curSubsAux = setQueReg88StesNota.getBigDecimal("VLRSTEXTRANOTA");
			                	}else {
			                		curSubsAux = setQueReg88StesNota.getBigDecimal("VLRSUBST");
			                	}
			                    
			                    // When the note's quantity fits in the stock still to cover, the
			                    // whole note is used. Otherwise only the uncovered share is taken,
			                    // pro rata. Example: 4 units left, QTDNEG 10, VLRSUBST 25.00 and
			                    // VLRICMS 18.00 give 10.00 ST and 7.20 ICMS, and the remaining
			                    // quantity drops to zero.
			                    if (curQtdeAux.compareTo(setQueReg88StesNota.getBigDecimal("QTDNEG")) >= 0) {

			                        curIcmsAux = setQueReg88StesNota.getBigDecimal("VLRICMS");
			                        curQtdeAuxUsada = setQueReg88StesNota.getBigDecimal("QTDNEG");
			                        curQtdeAux = curQtdeAux.subtract(curQtdeAuxUsada);
			                        
			                    } else {

			                        // Dividing by QTDNEG first needs mathCtx to bound the
			                        // precision. Without it, a quotient like 25/3 would throw for
			                        // a non-terminating decimal. The result is rounded to 2 places
			                        // only after multiplying.
			                        curSubsAux = BigDecimalUtil.getRounded(curSubsAux.divide(setQueReg88StesNota.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
			                        curIcmsAux = BigDecimalUtil.getRounded(setQueReg88StesNota.getBigDecimal("VLRICMS").divide(setQueReg88StesNota.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
			                        
			                        curQtdeAuxUsada = curQtdeAux;
			                        curQtdeAux = BigDecimal.ZERO;
			                    }

			                    curTotalSubs = curTotalSubs.add(curSubsAux);
			                    curTotalIcms = curTotalIcms.add(curIcmsAux);
			                    
                                // The CB001 totals mirror the running totals, minus any manual
                                // adjustment, and add up the quantity actually matched.
                                if (booRestituicaoIcmsSt)
                                {
                                    curTotalIcmsCB001 = curTotalIcmsCB001.add(curIcmsAux);
                                    curTotalSubsCB001 = curTotalSubsCB001.add(curSubsAux);                                    
                                    curQtdeAuxUsadaCB001 = curQtdeAuxUsadaCB001.add(curQtdeAuxUsada);
                                }

			                    //Carga dos dados
			                    internalReg54 = new MemReg54Bean();
			                    // Called after the new bean is assigned and before the PE check
			                    // below, which reads UF from that bean. It also refreshes this.CGC
			                    // used on the next line.
			                    carregarCGCInscUF(setQueReg88StesNota, params.getCodEmpresa(), params);
			                    internalReg54.setCGC(this.CGC);						                
			                    internalReg54.setSERIENOTA(setQueReg88StesNota.getString("SERIENOTA"));
			                    internalReg54.setNUMNOTA(this.getNumeroNota(setQueReg88StesNota.getBigDecimal("NUMNOTA")));
			                    internalReg54.setNUNOTA(setQueReg88StesNota.getBigDecimal("NUNOTA"));
			                    internalReg54.setDHMOV(setQueReg88StesNota.getTimestamp("DHMOV"));
			                    internalReg54.setORIGEM(setQueReg88StesNota.getString("ORIGEM"));
			                    internalReg54.setCODPARC(setQueReg88StesNota.getBigDecimal("CODPARC"));
			                    internalReg54.setCODEMP(setQueReg88StesNota.getBigDecimal("CODEMP"));
			                    internalReg54.setENTSAI(setQueReg88StesNota.getString("ENTSAI"));
			                    internalReg54.setCODCFO(setQueReg88StesNota.getBigDecimal("CODCFO"));
			                    internalReg54.setCODMODDOC(setQueReg88StesNota.getBigDecimal("CODMODDOC"));
			                    internalReg54.setTIPICMS(setQueReg88StesNota.getString("TIPICMS"));
			                    //Sem base de retencao usa a base de substituicao
		                        if (setQueReg88StesNota.getDouble("BASERETENCAO") == 0) 
		                        {   internalReg54.setBASERETENCAO(setQueReg88StesNota.getBigDecimal("BASESUBSTIT")); } else { internalReg54.setBASERETENCAO(setQueReg88StesNota.getBigDecimal("BASERETENCAO")); }
			                    internalReg54.setVLRCTB(setQueReg88StesNota.getBigDecimal("VLRCTB"));
			                    internalReg54.setBASEICMS(setQueReg88StesNota.getBigDecimal("BASEICMS"));
			                    internalReg54.setVLRICMS(setQueReg88StesNota.getBigDecimal("VLRICMS"));
			                    internalReg54.setBASEIPI(setQueReg88StesNota.getBigDecimal("BASEIPI"));
			                    internalReg54.setVLRIPI(setQueReg88StesNota.getBigDecimal("VLRIPI"));		
								//Entradas de PE ficam sem base de retencao
								if(this.internalReg54.getUF().equals("PE") && this.internalReg54.getENTSAI().equals("E")){
									this.internalReg54.setBASERETENCAO(BigDecimal.ZERO);
								}
			                    internalReg54.setCODPROD(estoque.getCodProduto());
			                    memReg54.add(internalReg54);
			                }
					    }
						finally {
							JdbcUtils.closeResultSet(setQueReg88StesNota);
						}
						
		                // Recolhimento notes are used only when the regular notes left part of the
		                // stock uncovered and the query returned at least one row. beforeFirst
		                // rewinds the cursor the loop above consumed, so these rows are read from
		                // the start again.
		                if ((curQtdeAux.compareTo(BigDecimal.ZERO) > 0) && (setQueNotasST!=null) && (setQueNotasST.first())) {
		                    setQueNotasST.beforeFirst();
		                    while (curQtdeAux.compareTo(BigDecimal.ZERO) > 0 && setQueNotasST.next()) {
			                    BackgroundProcess.getInstance().isCanceledProcess();
		
		                        curSubsItem = setQueNotasST.getBigDecimal("VLRSUBST");
		                        curIcmsItem = setQueNotasST.getBigDecimal("VLRICMS");
		                        // Same full-or-proportional split as for the regular notes, using
		                        // the recolhimento note's own values.
		                        if (curQtdeAux.compareTo(setQueNotasST.getBigDecimal("QTDNEG")) >= 0) {
		                            curSubsAux = curSubsItem;
		                            curIcmsAux = curIcmsItem;
		                            curQtdeAuxUsada = setQueNotasST.getBigDecimal("QTDNEG");
		                            
		                            //Calcula a quantidade restante
		                            curQtdeAux = curQtdeAux.subtract(curQtdeAuxUsada);
		                            
		                        } else {
		                            curSubsAux    = BigDecimalUtil.getRounded(curSubsItem.divide(setQueNotasST.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
		                            curIcmsAux    = BigDecimalUtil.getRounded(curIcmsItem.divide(setQueNotasST.getBigDecimal("QTDNEG"), mathCtx).multiply(curQtdeAux), 2);
		                            curQtdeAuxUsada = curQtdeAux;
		                            curQtdeAux = BigDecimal.ZERO;
		                        }
		
		                        curTotalSubs = curTotalSubs.add(curSubsAux);
		                        curTotalIcms = curTotalIcms.add(curIcmsAux);
		                        
		                        if (booRestituicaoIcmsSt)
		                        {
		                            curTotalIcmsCB001 = curTotalIcmsCB001.add(curIcmsAux);
		                            curTotalSubsCB001 = curTotalSubsCB001.add(curSubsAux);		                            
		                            curQtdeAuxUsadaCB001 = curQtdeAuxUsadaCB001.add(curQtdeAuxUsada);
		                        }
					    	}
			            }

		                //Se não identificou toda a quantidade gera log
		                if (curQtdeAux.compareTo(BigDecimal.ZERO) > 0) {
		                	
		                	//Testo para criacao do arquivo de erro caso houver ao menos um erro
		                	if (!booCriouArqErro) {
		                		
		    	        		fStream = new FileWriter(params.getFileError());
		    	        		out_error = new BufferedWriter(fStream);
			                    out_error.write("88STES - Produtos com diferença no levantamento");
		    	        		out_error.write("\r\n");
		    	        		out_error.write("Produto             Qtd Estoque        Qtd Notas         Qtd Dif.");
		    	        		out_error.write("\r\n");
		    	        		booCriouArqErro = true;
		    	        		
		                	}	        
			        		out_error.write(StringUtils.padr(strCodProd, 14) + "   " +
			                				StringUtils.padl(StringUtils.formatNumeric("#,##0.000", curQtdeEstoque), 14, '0') + "   " +
			                				StringUtils.padl(StringUtils.formatNumeric("#,##0.000", curQtdeEstoque.subtract(curQtdeAux)), 14, '0') + "    " +
			                				StringUtils.padl(StringUtils.formatNumeric("#,##0.000", curQtdeAux), 14, '0'));
			                out_error.write("\r\n");
		                    
		                }
					}
				    finally {
		                if (setQueNotasST!=null) {
		                	JdbcUtils.closeResultSet(setQueNotasST);
		                }						
					}
	            }

	            //Grava os dados        
	            boolean isGera88STESApenasComStMaiorZero = booHauni || params.isGerar88STESApenasComSTMaiorZero();	            	
                if(booLayoutRestituicaoIcmsSt) {
                	
                    if (curTotalSubs.compareTo(BigDecimal.ZERO) > 0 || !isGera88STESApenasComStMaiorZero) {
                    	                               
                        // Under the decree the product code is widened to 60 characters and the
                        // trailing filler shrinks from 47 to 1, so the line length stays tied to
                        // the chosen layout.
                        out.write("88STES" + CGCRem + strData + (params.isAtendeDecreto46614()?StringUtils.padr(strCodProd14, 60, ' '):strCodProd14) +
                            NroPuro(StringUtils.formatNumeric("0000000000.000", curQtdeEstoque)) +
                            NroPuro(StringUtils.formatNumeric("0000000000.00",  curTotalSubs)) +
                            NroPuro(StringUtils.formatNumeric("0000000000.00",  curTotalIcms)) +  
                            (params.isAtendeDecreto46614()?StringUtils.pad("", 1):StringUtils.pad("", 47)));
                    	
                        out.write("\r\n");
                        result += 1;
                    }

                }else {

                	if (curTotalSubs.compareTo(BigDecimal.ZERO) > 0 || booGeraEstZero) {
                 	                    	
                        // In this layout the columns after the quantity are written as zeros, and
                        // the ST total goes in the last value field.
                        out.write("88STES" + CGCRem + strData + strCodProd14 +
                            NroPuro(StringUtils.formatNumeric("0000000000.000", curQtdeEstoque)) +
                            NroPuro(StringUtils.formatNumeric("00000000000.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("00.00", 0)) +
                            NroPuro(StringUtils.formatNumeric("0000000000.00",  curTotalSubs)) +
                            StringUtils.pad("", 42));
	
                        result += 1;
	                }
                
                }
                
                // Removing at index shifts the next entry into this slot, so index is advanced
                // only when nothing was removed. Removal happens only when zero ST totals are
                // excluded.
                if (curTotalSubs.compareTo(BigDecimal.ZERO) == 0 && (isGera88STESApenasComStMaiorZero)) {
                    memReg7488STES.remove(index);
                } else {
                	// CB001 receives the matched quantity and totals for each product kept in the
                	// list.
                	if(booRestituicaoIcmsSt)
                		this.AtualizarCB001(strCodProd, curQtdeAuxUsadaCB001, curTotalSubsCB001, curTotalIcmsCB001);
                    index += 1;
                }
	        }
	        
            // Covers every entry still in the list after the pass, that is, all those not removed
            // at the zero-ST check.
            if (booRestituicaoIcmsSt)
            {   // Atualiza a CB001 com valores zerados para os produtos que ficaram na lista
	            for (index = 0; index < memReg7488STES.size(); index++) {
		            BackgroundProcess.getInstance().isCanceledProcess();
	                this.AtualizarCB001(String.valueOf(memReg7488STES.get(index).getCodProduto().intValue()), BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);		               
	            }
            }
	    } finally {
	    	
	    	// The error file exists only if a shortfall was logged, so it is flushed and closed
	    	// only in that case, even when an exception ends the run.
	    	if(booCriouArqErro) {
	    		
	    		out_error.flush();
	    		out_error.close();
	    	}
	    }
	        
	    // The count of 88STES lines written.
	    return result;
	}

	/**
	 * Atualiza o CB001
	 */
	private void AtualizarCB001(String CodProd, BigDecimal Qtde, BigDecimal ValorSubs, BigDecimal ValorIcms)
			throws Exception {
		boolean isempty = true;

		if (!CodProd.isEmpty()) {
			BigDecimal QTD = BigDecimal.ZERO;
			BigDecimal VLRST = BigDecimal.ZERO;
			BigDecimal TOTALICMS = BigDecimal.ZERO;
			CodProd = CodProd.trim();

			dmSintegra.queCB001().setNamedParameter("CODPROD", CodProd);

			ResultSetDecorator rs_queCB001 = new ResultSetDecorator(dmSintegra.queCB001().executeQuery());
			try {
				isempty = !rs_queCB001.next();

				if (!isempty) {
					QTD = rs_queCB001.getBigDecimal("QTD");
					VLRST = rs_queCB001.getBigDecimal("VLRST");
					TOTALICMS = rs_queCB001.getBigDecimal("TOTALICMS");
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queCB001);
			}

			try {
				if (isempty) {
					dmSintegra.queCB001Insert().setNamedParameter("CODPROD", new BigDecimal(CodProd));
					dmSintegra.queCB001Insert().setNamedParameter("QTD", Qtde);
					dmSintegra.queCB001Insert().setNamedParameter("VLRST", ValorSubs);
					dmSintegra.queCB001Insert().setNamedParameter("TOTALICMS", ValorIcms);
					dmSintegra.queCB001Insert().executeUpdate();
				} else {
					dmSintegra.queCB001Update().setNamedParameter("QTD", QTD.add(Qtde));
					dmSintegra.queCB001Update().setNamedParameter("VLRST", VLRST.add(ValorSubs));
					dmSintegra.queCB001Update().setNamedParameter("TOTALICMS", TOTALICMS.add(ValorIcms));
					dmSintegra.queCB001Update().setNamedParameter("CODPROD", new BigDecimal(CodProd));
					dmSintegra.queCB001Update().executeUpdate();
				}
			} finally {
				JdbcUtils.closeResultSet(rs_queCB001);
			}
		}
	}

	/**
	 * Keeps the note number within six digits. An example: 1234567 becomes 234567 and 1234567 is
	 * recorded once in lisNumeroInvalido. The value passes through intValue first, so any fraction
	 * is dropped before the length is measured.
	 */
	private BigDecimal getNumeroNota(BigDecimal numeroNota) {
		BigDecimal Result = BigDecimal.ZERO;

		String strNumeroNota = String.valueOf(numeroNota.intValue());

		int tamanho = strNumeroNota.length();

		if (tamanho > 6) {
			// Mantém só os 6 últimos dígitos e registra o número como inválido
			Result = new BigDecimal(Integer.parseInt(strNumeroNota.substring(tamanho - 6)));

			if (!lisNumeroInvalido.contains(numeroNota.intValue())) {
				lisNumeroInvalido.add(numeroNota.intValue());
			}
		} else {
			Result = numeroNota;
		}

		return Result;
	}

	/**
	 * Fills Destinatario, CGC, UF and InscEstadual as fields. Callers read them after this
	 * returns, so each call overwrites the previous line's values.
	 */
	private void carregarCGCInscUF(ResultSet queryLinha, BigDecimal codEmpresa, SintegraBean params) throws Exception {
		if ((queryLinha.getString("EMPPARC").equals("E"))
				|| ((queryLinha.getString("ORIGEM").equals("C")) && (queryLinha.getInt("CODPARC") == 0))) {
			// Se EMPPARC for igual a E, ou se for de origem C sem código de
			// parceiro, carregaremos as informações da empresa (TSIEMP)

			dmSintegra.queTSIEMP().cleanParameters();
			dmSintegra.queTSIEMP().setNamedParameter("COD", queryLinha.getBigDecimal("CODPARC"));
			dmSintegra.queTSIEMP().setScrollableResult(true);
			Destinatario = "C";

			ResultSetDecorator setQueTSIEMP = new ResultSetDecorator(dmSintegra.queTSIEMP().executeQuery());
			try {
				setQueTSIEMP.next();
				CGC = setQueTSIEMP.getString("CGC");
				UF = setQueTSIEMP.getString("UF");
				InscEstadual = setQueTSIEMP.getString("INSC_ESTADUAL");
			} finally {
				JdbcUtils.closeResultSet(setQueTSIEMP);
			}
		} else {
			ResultSetDecorator setQueReg10 = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
			try {
				setQueReg10.next();

				if (lisParceiroF2.indexOf(queryLinha.getInt("CODPARC")) >= 0) {
					// Se for informado um parceiro cadastrado na lista de
					// Consumidores F2 definido no parâmetro PARCF2, este terá o
					// CNPJ 00.000.000/0000-00 e a UF da empresa.
					// Classificação será sempre F (física)
					CGC = "00000000000000";
					UF = setQueReg10.getString("UF");
					InscEstadual = "ISENTO";
					Destinatario = "F";
				} else {
					carregarCGCInscUFParceiro(queryLinha.getBigDecimal("CODPARC"), setQueReg10.getInt("CODPAIS"),
							params);
				}
			} finally {
				JdbcUtils.closeResultSet(setQueReg10);
			}
		}

		// remover traços, barras, pontos e espaços
		CGC = NroPuroIE(CGC);
		// With booROI, a short CGC is space-padded on the right. Otherwise it is zero-padded on
		// the left. An example: "123" becomes "00000000000123".
		if (booROI && (CGC.length() < 14)) {
			// completar com espaços à direita
			CGC = StringUtils.padr(CGC, 14);
		} else {
			// Preencher zeros à esquerda
			CGC = StringUtils.padl(CGC, 14, '0');
		}

		UF = StringUtils.padr(UF, 2);

		if (ehIsento(InscEstadual)) {
			InscEstadual = StringUtils.padr("ISENTO", 14);
		} else {
			InscEstadual = StringUtils.padr(NroPuroIE(InscEstadual), 14);
		}
	}

	/**
	 * Sets Destinatario to "F" when CLASSIFICMS is 'C', else "C". A partner from another country
	 * gets zero CGC, UF "EX" and ISENTO.
	 */
	private void carregarCGCInscUFParceiro(BigDecimal CodParc, int CODPAIS, SintegraBean params) throws Exception {
		ResultSetDecorator setQueTGFPAR = AbreQueryInt(dmSintegra.queTGFPAR(), CodParc);

		try {
			setQueTGFPAR.next();
			// A classificação é 'C' (jurídica), ou 'F' (física) quando
			// CLASSIFICMS do parceiro for 'C'
			Destinatario = "C";
			
			if (setQueTGFPAR.getString("CLASSIFICMS").equals("C")) {
				Destinatario = "F";
			}

			// Parceiro do mesmo país da empresa; caso contrário é exterior
			if (setQueTGFPAR.getInt("CODPAIS") == CODPAIS) {
				CGC = setQueTGFPAR.getString("CGC");
				UF = setQueTGFPAR.getString("UF");

				// Individuals that are not producers are always exempt. Producers and companies
				// take the registered inscription.
				if (setQueTGFPAR.getString("TIPPESSOA").equals("F") && !setQueTGFPAR.getString("CLASSIFICMS").equals("P")) {
					InscEstadual = "ISENTO";
				} else {
					if (!setQueTGFPAR.getString("CLASSIFICMS").equals("P")) {
						InscEstadual = setQueTGFPAR.getString("INSC_ESTADUAL");
					} else {
						
						InscEstadual = setQueTGFPAR.getString("INSC_ESTADUAL");

						// Para produtor rural cuja inscrição não começa com "PR",
						// antes da data base busca no histórico (TSIALT) a
						// inscrição "PR" mais recente
						Calendar calen = Calendar.getInstance();
						calen.set(2009, 12, 1, 0, 0, 0);
						if (StringUtils.isNotEmpty(InscEstadual) && ((InscEstadual.length() < 2) || !InscEstadual.substring(0, 2).equals("PR"))
								&& (setQueTGFPAR.getString("CLASSIFICMS").equals("P")) && (params.getDtFinal().before(new Date(calen.getTimeInMillis())))) {
							// Runs only for producers (CLASSIFICMS 'P') whose current inscription
							// is non-empty and does not start with "PR", and only when the period
							// ends before the cutoff built on calen.
							ResultSetDecorator rs_queTSIALT = dmSintegra.AbreTSIALT("TGFPAR", CodParc.intValue(),
									"IDENTINSCESTAD", new Timestamp(0), params.getDtFinal());
							try {
								// Walks the history from the last row backwards. The first entry
								// starting with "PR" wins and is trimmed. If none matches, the
								// current TGFPAR inscription is kept.
								if (rs_queTSIALT.last()) {
									do {
										BackgroundProcess.getInstance().isCanceledProcess();
										if ((!rs_queTSIALT.getString("TSIALTCONTEUDO").isEmpty()) && (rs_queTSIALT.getString("TSIALTCONTEUDO").length() >= 2)
												&& (rs_queTSIALT.getString("TSIALTCONTEUDO").substring(0, 2).equals("PR"))) {
											InscEstadual = rs_queTSIALT.getString("TSIALTCONTEUDO").trim();
											break;
										}
									} while (rs_queTSIALT.previous());
								}
							} finally {
								JdbcUtils.closeResultSet(rs_queTSIALT);
							}
						}
					}
				}
			} else {
				CGC = "00000000000000";
				UF = "EX";
				InscEstadual = "ISENTO";
			}

			if (ehIsento(InscEstadual)) {
				InscEstadual = StringUtils.padr("ISENTO", 14);
			} else {
				InscEstadual = StringUtils.padr(NroPuroIE(InscEstadual), 14);
			}
		} finally {
			JdbcUtils.closeResultSet(setQueTGFPAR);
		}
	}

	/**
	 * Empty text, or text containing "ISENTO" in any case, counts as exempt.
	 */
	private boolean ehIsento(String ie) {
		return ie.isEmpty() || ie.toUpperCase().contains("ISENTO");
	}

	protected String getCGCRemetente(BigDecimal codEmpresa) throws Exception {
		return getCGCRemetente(codEmpresa, null);
	}

	/**
	 * When rs_queReg10 is passed in, the caller owns it and must already have it on the company
	 * row. It is neither advanced nor closed here. When it is null, the query is opened, read and
	 * closed locally, and a missing company throws.
	 */
	private String getCGCRemetente(BigDecimal codEmpresa, ResultSetDecorator rs_queReg10) throws Exception {
		boolean rs_informado = rs_queReg10 != null;

		if (!rs_informado) {
			rs_queReg10 = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
		}

		try {
			if (rs_informado || rs_queReg10.next()) {
				return StringUtils.padl(NroPuroIE(rs_queReg10.getString("CGC")), 14, '0');
			} else {
				throw new Exception("Empresa " + codEmpresa + " não encontrada!");
			}
		} finally {
			if (!rs_informado) {
				JdbcUtils.closeResultSet(rs_queReg10);
			}
		}
	}

	private String getInscEstadRemetente(BigDecimal codEmpresa, String UF, int size) throws Exception {
		return getInscEstadRemetente(codEmpresa, UF, size, true, null);
	}

	private String getInscEstadRemetente(BigDecimal codEmpresa, String UF, int size, boolean valida_inscricao_uf)
			throws Exception {
		return getInscEstadRemetente(codEmpresa, UF, size, valida_inscricao_uf, null);
	}

	private String getInscEstadRemetente(BigDecimal codEmpresa, String UF, int size, boolean valida_inscricao_uf,
			ResultSetDecorator rs_reg10) throws Exception {
		String result = "";
		ResultSet result_ins_uf = getInscricaoUF(codEmpresa, UF);

		try {
			// next() runs before the flag is checked, so the UF-specific inscription is used only
			// when a row exists and valida_inscricao_uf is true. Otherwise the Reg10 inscription
			// is used.
			if (result_ins_uf.next() && (valida_inscricao_uf)) {
				result = result_ins_uf.getString("INSCRICAO");
			} else {
				boolean isreg10informado = rs_reg10 != null;

				if (!isreg10informado) {
					rs_reg10 = AbreQueryInt(dmSintegra.queReg10(), codEmpresa);
				}

				try {
					if (!isreg10informado) {
						if (rs_reg10.next()) {
							result = rs_reg10.getString("INSC_ESTADUAL");
						}
					} else {
						result = rs_reg10.getString("INSC_ESTADUAL");
					}
				} finally {
					if (!isreg10informado) {
						JdbcUtils.closeResultSet(rs_reg10);
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(result_ins_uf);
		}

		// Only the exact text "ISENTO" is kept as is. Anything else is reduced to digits and P/R,
		// and an empty value becomes "0" before padding to size.
		if (result.equals("ISENTO")) {
			return StringUtils.padr(result, size);
		} else {
			return StringUtils.padr(NroPuroIE(result), size);
		}
	}

	/**
	 * Mantém apenas os dígitos e as letras P e R (maiúsculas ou minúsculas).
	 */
	private String NroPuroIE(String value) throws Exception {
		String result = "";

		// Checks for cancellation on every character, so long inputs stay cancellable. An input
		// with none of the kept characters yields "0".
		for (int i = 0; i < value.length(); i++) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if ((value.charAt(i) == '0') || (value.charAt(i) == '1') || (value.charAt(i) == '2')
					|| (value.charAt(i) == '3') || (value.charAt(i) == '4') || (value.charAt(i) == '5')
					|| (value.charAt(i) == '6') || (value.charAt(i) == '7') || (value.charAt(i) == '8')
					|| (value.charAt(i) == '9') || (value.charAt(i) == 'P') || (value.charAt(i) == 'R')
					|| (value.charAt(i) == 'p') || (value.charAt(i) == 'r')) {
				result = result + value.charAt(i);
			}
		}

		// Se nenhum caractere for localizado então enviar um 0 como padrão
		return ((result.isEmpty()) ? "0" : result);
	}

	/**
	 * Mantém apenas os dígitos.
	 */
	private String NroPuro(String value) throws Exception {
		String result = "";

		for (int i = 0; i < value.length(); i++) {
			BackgroundProcess.getInstance().isCanceledProcess();
			if ((value.charAt(i) == '0') || (value.charAt(i) == '1') || (value.charAt(i) == '2')
					|| (value.charAt(i) == '3') || (value.charAt(i) == '4') || (value.charAt(i) == '5')
					|| (value.charAt(i) == '6') || (value.charAt(i) == '7') || (value.charAt(i) == '8')
					|| (value.charAt(i) == '9')) {
				result = result + value.charAt(i);
			}
		}

		// Se nenhum número for localizado então enviar um 0 como padrão
		return ((StringUtils.isEmpty(result)) ? "0" : result);
	}

	/**
	 * Carregar parceiros cadastrados como Consumidores F2 (Parâmetro PARCF2)
	 */
	private void carregarParceirosF2() throws Exception {
		lisParceiroF2.clear();

		Collection<?> quePARCF2 = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ParametroSistema",
				"CHAVE = 'PARCF2' AND INTEIRO IS NOT NULL AND INTEIRO > 0"));

		for (Object queParcf2 : quePARCF2) {
			BackgroundProcess.getInstance().isCanceledProcess();
			DynamicVO queParcf2VO = (DynamicVO) queParcf2;

			if (!lisParceiroF2.contains(queParcf2VO.asInt("INTEIRO"))) {
				lisParceiroF2.add(queParcf2VO.asInt("INTEIRO"));
			}
		}
	}

	/**
	 * An example: "(11) 3333-4444" becomes "1133334444", then "001133334444" after left
	 * zero-padding to 12.
	 */
	private String prepararTelefone(String telefone) throws Exception {
		String result = NroPuroIE(telefone);
		result = StringUtils.padl(result, 12, '0');

		return result.toString();
	}

	public void createFiles(SintegraBean params) throws Exception {
		// arquivo
		params.setFile(FileUtils.createFile(params, params.getIdProc(), ".txt"));
		// arquivo de erro
		params.setFileError(FileUtils.createFile(params, params.getIdProc(), ".error"));
	}

	private void finalizarProcessamentoArquivos(SintegraBean params) throws Exception {
		// The error file is dropped when no alert was written, so the zip carries it only when
		// there are alerts. The result message is set only if zipping succeeds.
		if (!booCriouArqErro) {
			params.getFileError().delete();
		}

		if (FileUtils.zipFiles(params, BackgroundProcess.getInstance().getCurrent().id)) {
			String mensagem = "Arquivo " + params.getNomeArquivo() + " gerado com sucesso!";

			if (booCriouArqErro) {
				mensagem += "\nFoi adicionado ao arquivo zip, um arquivo de erro contendo ALERTAS do processo de geração.";
				BackgroundProcess.getInstance().setAlert();
			}

			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(mensagem);
			BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(mensagem);
		}
	}


}
