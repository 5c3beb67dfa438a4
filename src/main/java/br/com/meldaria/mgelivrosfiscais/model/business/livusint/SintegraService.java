package br.com.meldaria.mgelivrosfiscais.model.business.livusint;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdnum.EstdNum;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.ImpostoProdutoEmpresaService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdtest.EstDTest;
import br.com.meldaria.mgelivrosfiscais.model.business.infocf.InfoCFService;
import br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.LivDLiv;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.LivDTSin;
import br.com.meldaria.mgelivrosfiscais.model.business.suvinil.SuvinilService;
import br.com.meldaria.mgelivrosfiscais.model.constants.ConvenioICMSEnum;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

public class SintegraService {

    /**
     * Output lines are ended with CR LF.
     */
    private static final String WINDOWS_NEW_LINE = "\r\n";
    /**
     * This context uses 64 significant digits with half-up rounding.
     */
    private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);


    JdbcWrapper jdbc;
    EntityFacade entityFacade;
    
    InfoCFService dmInfoCF = null;
    SuvinilService dmSuvinil = null;
    LivDTSin dmSintegra = null;
    ConvenioICMSEnum convenioICMS = ConvenioICMSEnum.ci31_99;

    BasDTSIService dmTSI = null;
    ImpostoProdutoEmpresaService impostoProdutoEmpresaService = null;
    EstBibService estbib = null;
    LivDTare dmTareROI = null;
    Timestamp datHoje = new Timestamp(0);
    MemReg54Bean internalReg54 = null;
    EstdNum dmNumeracao = null;
    EstDTest estDTest = null;
    LivDLiv dmLiv = null;

    List<MemReg54Bean> memReg54 = new ArrayList<>();
    List<MemObsBean> memObs = new ArrayList<>();
    Map<String, MemReg74Bean> memReg74 = new HashMap<>();
    List<Integer> lisParceiroF2 = new ArrayList<>();
    List<Integer> lisNumeroInvalido = new ArrayList<>();
    List<BigDecimal> lisProdutoDoInventario = new ArrayList<>();
    Map<Integer, MemCliParcBean> cliParc88 = new HashMap<>();
    Map<String, MemCliProdBean> cliProd75 = new HashMap<>();
    List<String> lis85e86 = new ArrayList<>();
    List<BigDecimal> lisProdutos = new ArrayList<>();


    String strOticas = "";
    int codProd = 0;
    boolean booIncluirMP = false;
    protected boolean booROI = false;
    String strTOPSConsumo = "";
    String strUsaStExtNotaRestSt = "N";
    boolean booMultiEmpesa = false;
    boolean booTOPInformada = false;
    boolean booHauni = false;
    boolean booDesprezaItens = false;
    boolean fbooConfirmouDescontoGrandeCarga = false;
    boolean fbooImpRefCupom = false;
    boolean fEhLivroPorSequencia = false;
    boolean booCriouArqErro = false;



    String Destinatario = "";
    String CGC = "";
    String UF = "";
    String InscEstadual = "";
    String Endereco = "";
    String Modelo = "";
    String strSerie = "";
    String strSubSerie = "";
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
    BigDecimal BaseSubs = BigDecimal.ZERO;
    BigDecimal Nota = BigDecimal.ZERO;
    BigDecimal NUNOTA = BigDecimal.ZERO;
    BigDecimal Item999 = BigDecimal.ZERO;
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
    double curICMSRETENCAO = 0;
    String strSERIENOTAAnt = "";
    int grupoICMSDecreto5510 = 0;
    int fintSequencial88 = 0;

    String strCodigoPosseAnt = "";
    String strNCMAnt = "";
    String strTipoItemAnt = "";
    BigDecimal curSomaValor = BigDecimal.ZERO;
    String cfopsResTitSt = "";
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


}
