package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.core.EntitySaver;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estBib.EstBibService;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.commons.lang.mutable.MutableDouble;

/**
 * Builds the fiscal book rows in TGFLIV from the notes of a period. It deletes the generated rows
 * in the range, then reads the notes day by day and writes one row per item or one consolidated
 * row. Rounding leftovers go into a chosen existing row or into an extra row with sequence 9999.
 */
public class LivDGerService {

  private final JdbcWrapper jdbc;

  private final boolean booIncluirNotaSoServ;

  private final boolean booGarantidoIntegral;

  private final boolean paramPermiteGerarComNotaErradaNoPeriodo;
  private final boolean paramSomarSTDespesasAcessoriasAoGarantidoIntegral;

  private final int grupoICMSDecreto5510;

  private final List<String> lisMSG;
  private NativeSqlDecorator queIte = null;
  private NativeSqlDecorator queIteCount;

  private NativeSqlDecorator queIteComIPI;
  private NativeSqlDecorator queIteSemIPI;
  private NativeSqlDecorator queIteComIPISeparado;
  private NativeSqlDecorator queIteSemIPISeparado;

  private NativeSqlDecorator queTotTGFIII;
  private NativeSqlDecorator queTotTGFIDI;
  private NativeSqlDecorator queTGFDIN;
  private NativeSqlDecorator queTgfdinDespesasAcessorias;
  private NativeSql queLivCanc;
  private NativeSql queTemICMS;
  private EntityDAO livDAO;

  ResultSetDecorator rsQueIte = null;
  ResultSetDecorator rsQueNota = null;

  private boolean booCalcDifNota;
  private boolean booCalcDifItem;

  private boolean isGERDIFICMSEMST;

  private boolean booRefCupom;
  private boolean booAliqFretePropria;

  private boolean fBooCompensaIPI;
  private boolean fBooGravarOBS;
  private boolean fBooGravarOBSPadrao;
  private boolean booTemDifICMS;

  private boolean booComplemento;
  private boolean booGerarDiario;
  private boolean fBooGerarSerieNota;
  private boolean booGravarSeparado;
  private boolean fbooCalcularDifIcmsFrete9998;

  private boolean booINCLUIRMPGERLIV;
  private boolean isVOUTITEMSEMICMS;
  private boolean fbooIndTotalComIPI;
  private boolean booConsideraImpRetido;

  private String strEntrada;
  private String strSaida;
  private String strTransfEnt;
  private String strTransfSai;
  private int fintIMPITENSNFE;
  private int cont9999;

  /**
   * Sequence of the next TGFLIV row for the current note. It restarts at 1 per note, is 9998 for
   * the freight row and 9999 for the closing difference row, and in one-row-per-item mode it is
   * replaced by the item's SEQUENCIA.
   */
  private int intSeq;
  private int queTemTransfTag = 0;

  /**
   * The Padrao values are the configured tolerances. The Permitido values are reset from them for
   * each note and may be widened for that note only.
   */
  private BigDecimal maxDifVlrCtbPadrao;
  private BigDecimal maxDifBaseIcmsPadrao;

  private BigDecimal maxDifVlrIcmsPadrao;
  private BigDecimal maxDifVlrCtbPermitido;
  private BigDecimal maxDifBaseIcmsPermitido;

  private BigDecimal maxDifVlrIcmsPermitido;
  //Variáveis para cálculo genérico
  private BigDecimal curRedBase;
  private BigDecimal curValorST;
  private BigDecimal curBaseIpi;

  private BigDecimal curVlrIpi;

  private BigDecimal iteBase2;

  private BigDecimal iteICMS2;

  private BigDecimal dobIteAliqICMS;
  BigDecimal fIntCodEmp = BigDecimal.ZERO;
  BigDecimal fIntCodEmpDest = BigDecimal.ZERO;

  BigDecimal intCodEmpOrig = BigDecimal.ZERO;

  //Índices de Rateio
  private Double indTotalServ;

  private Double indBaseIpi;

  private Double indVlrIpi;

  /**
   * The Calculado ratios are set once per note by calcularIndices. The ParaCalculo copies are
   * reset from them for every item, because one branch forces them to 1.0 for a single item.
   */
  private Double indTotalCalculado;

  private Double indBaseICMSCalculado;

  private Double indVlrICMSCalculado;

  private Double indBaseSubstCalculado;

  private Double indVlrSubstCalculado;

  private Double indBaseSubstSemRedCalculado;

  private Double indTotalParaCalculo;

  private Double indBaseICMSParaCalculo;

  private Double indVlrICMSParaCalculo;

  private Double indBaseSubstParaCalculo;

  private Double indVlrSubstParaCalculo;

  private Double indBaseSubstSemRedParaCalculo;

  /**
   * Target total the note's rows must add up to. It is a mutable holder so calcularIndices
   * receives it by reference.
   */
  private MutableDouble curVlrNota = new MutableDouble(0);
  private final EstBibService estBib;
  private BasDTSIService dmTSI = null;

  QueLivParams paramsTGFLIV = new QueLivParams();
  DynamicVO empresaVO = null;
  DynamicVO currentFiscalOperacaoVO = null;
  private String metodoCalcDifIcms;

  /**
   * Regenerates the book for the range and filters in params; at least one of entries or exits
   * must be chosen. Generated rows (ORIGEM A, D or E, not typed by hand) in the range are deleted
   * first. A note already booked as canceled stops the whole run with an exception. Counts and
   * warnings are appended to lisMSG.
   */
  public void gerarNotas(LivGerSPBean params) throws Exception {

    MutableBoolean booTirouST = new MutableBoolean(false);

    boolean isGerarEnquadroArt227 = false;
    boolean booIncluirMP = false;

    int SeqServico = 0;
    int SeqProduto = 0;
    int qtdItensComVlrCtbMaiorQueZero = 0;
    String fIsentasOutras = "";
    String lisObsText = null;

    // Checked before anything is deleted, so a call with neither direction leaves the book
    // untouched.
    if ((!params.getNota_entrada()) && (!params.getNota_saida())) {
      throw new Exception("Escolha Entradas, Saídas ou as duas.");
    }

    long tempoInicio = System.currentTimeMillis();

    // Reset so the closing summary reports only this run.
    cont9999 = 0;

    fIntCodEmp = params.getCod_empresa();
    fIntCodEmpDest = params.getCod_empresa_dest();

    fBooCompensaIPI = params.isbooCompensaIPI();

    fBooGravarOBS = params.isbooGravarOBS();
    fBooGravarOBSPadrao = params.isbooGravarOBSPadrao();

    fBooGerarSerieNota = params.isbooGerarSerieNota();

    DynamicVO insTGFLIV = null;


    montaListaOrigensProdutoCompensarIPI();

    // A value of 1 forces transfers off for this run, which also makes the transfer cleanup below
    // run.
    if (queTemTransfTag == 1) {
      params.setNota_Transferencia(false);
    }

    if (!params.getNota_Transferencia()) {

      limparTransferencias();

    }

    int intCont = 0;
    int intContTransf = 0;
    int intContCompl = 0;

    // A single space never equals E or S, so a direction that was not chosen makes its slot in the
    // IN filter of the DELETE match nothing.
    if (params.getNota_saida()) {
      strSaida = "S";
      strTransfSai = "A";
    } else {
      strSaida = " ";
      strTransfSai = " ";
    }

    if (params.getNota_entrada()) {
      strEntrada = "E";
      strTransfEnt = "A";
    } else {
      strEntrada = " ";
      strTransfEnt = " ";
    }

    // apaga o livro existente para fazer o livro novamente
    NativeSql queDelLiv = null;
    try {
      queDelLiv = new NativeSql(jdbc);

      // The range is half-open. DTFIM is the day after the truncated final date, so the whole last
      // day is included. Example: a final date of D at 15:00 becomes D at 00:00 and then D+1 at
      // 00:00.
      queDelLiv.appendSql("DELETE TGFLIV WHERE DTFILT >= :DTINI");
      queDelLiv.appendSql(" AND DTFILT < :DTFIM");
      // CODEMP 0 and NUNOTA 0 mean no filter. Rows with DIGITADO = 'S' or with another ORIGEM are
      // kept.
      queDelLiv.appendSql(" AND (:CODEMP = 0 OR CODEMPORIG = :CODEMP)");
      queDelLiv.appendSql(" AND ORIGEM IN ('A', 'D', 'E')");
      queDelLiv.appendSql(" AND ENTSAI IN (:ENTRADA, :SAIDA)");
      queDelLiv.appendSql(" AND DIGITADO <> 'S'");
      queDelLiv.appendSql(" AND (:NUNOTA = 0 OR NUNOTA = :NUNOTA)");

      queDelLiv.setNamedParameter("DTINI", new Date(params.getData_inicio().getTime()));
      queDelLiv.setNamedParameter("DTFIM",
              new Date(XBase.addDayDateTime(XBase.trunc(params.getData_final()), 1).getTime()));
      queDelLiv.setNamedParameter("CODEMP", fIntCodEmp);
      queDelLiv.setNamedParameter("ENTRADA", strEntrada);
      queDelLiv.setNamedParameter("SAIDA", strSaida);
      queDelLiv.setNamedParameter("NUNOTA", params.getNunota());
      queDelLiv.executeUpdate();
    } finally {
      NativeSql.releaseResources(queDelLiv);
    }

    Timestamp dtIni;
    Timestamp dtFim;
    Timestamp dat_Ini = XBase.trunc(params.getData_inicio());

    Timestamp dat_Fim = XBase.trunc(params.getData_final());

    // Set true here and not changed in this method, so below only NUNOTA decides between one pass
    // per day and a single pass over the whole range.
    booGerarDiario = true;

    while (dat_Ini.compareTo(dat_Fim) <= 0) {

      MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();

      // With no NUNOTA each pass covers one day (dtIni equals dtFim). With a NUNOTA the single
      // pass covers the whole range and the loop breaks after it.
      if (booGerarDiario && BigDecimal.ZERO.compareTo(params.getNunota()) == 0) {

        dtIni = dat_Ini;
        dtFim = dat_Ini;
      } else {

        dtIni = dat_Ini;
        dtFim = dat_Fim;

      }

      // Validation runs for the same window and filters as the note query that follows.
      valida_status_NFE(dtIni, dtFim, params.getNota_Transferencia(), params.isbooGerarProducaoLE(), params.getNunota());

      rsQueNota = abrirNotas(dtIni, dtFim, params.getNota_Transferencia(), params.isbooGerarProducaoLE(), params.getNunota());

      while (rsQueNota.next()) {
        MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
        DynamicVO empVO = getEmpresaVO(rsQueNota.getBigDecimal("CODEMP"));
        boolean isEmpSimplesNacional = NFeUtils.ehEmpresaOptantePeloSimples(empVO.asDymamicVO("Empresa"));

        // Reopened for every note. The one-row-per-item mode comes from the company flag
        // LIVRO1PARA1TGFITE, so it can change from note to note.
        empresaVO = abreEmpresa(getEmpresa(), params.isbooCodTribEmp());
        booGravarSeparado = "S".equals(empresaVO.asString("LIVRO1PARA1TGFITE"));

        boolean isNotaXmlCompraDespAcessoriasEmbutidas = false;

        // Only model 55 XML purchases qualify: calculation type B, IPI outside the ICMS base, some
        // ICMS, IPI or ST base and some accessory expense. The flag is set only when TGFDIN
        // returns no expense row for the note. The item loop then rebuilds each item's accounting
        // value from TGFDIN.
        if (booGravarSeparado
                // COMPRA
                && "C".equals(rsQueNota.getString("TIPMOV"))
                // Modelo 55
                && (rsQueNota.getInt("CODMODDOC") == 55)
                // XML
                && "T".equals(rsQueNota.getString("TOPNFE"))
                // Tipo cálculo do ICMS
                && "B".equals(rsQueNota.getString("CALCICMS"))
                // IPI não incluso no ICMS
                && "N".equals(rsQueNota.getString("IPIINCICMS"))
                // Possui Base de ICMS, IPI ou ST
                && (rsQueNota.getDouble("BASEICMS") > 0
                || rsQueNota.getDouble("BASEIPI") > 0
                || rsQueNota.getDouble("BASESUBSTIT") > 0)
                // Possui alguma despesa acessória
                && (("S"
                .equals(rsQueNota.getString("TIPFRETE"))
                && rsQueNota.getDouble("VLRFRETE") > 0)
                || rsQueNota.getDouble("VLRDESTAQUE") > 0
                || ("I"
                .equals(rsQueNota
                        .getString("TIPIPIEMB"))
                && rsQueNota
                .getDouble("VLREMB") > 0)
                || rsQueNota.getDouble("VLRSEG") > 0
                || rsQueNota.getDouble("VLRJURO") > 0)) {

          queTgfdinDespesasAcessorias.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
          ResultSet rs = null;
          try {
            rs = queTgfdinDespesasAcessorias.executeQuery();
            if (!rs.next()) {
              isNotaXmlCompraDespAcessoriasEmbutidas = true;
            }
          } finally {
            JdbcUtils.closeResultSet(rs);
          }
        }

        Timestamp dtNeg = rsQueNota.getTimestamp("DTNEG");

        // The monitor shows the date being processed and the count of notes written before this
        // one.
        MonitorLiv.getCurrentJobInfo().setDataProcessamento(dtNeg);

        MonitorLiv.getCurrentJobInfo().setTotalNotas(BigDecimal.valueOf(intCont));

        intCodEmpOrig = rsQueNota.getBigDecimal("CODEMP");

        // verifica se a nota não foi gerada no livro como cancelada, se foi dá erro e sinaliza para que não seja gerada.
        queLivCanc.setNamedParameter("ORIGEM", "C");

        // The canceled-row lookup uses the destination company when one is given, otherwise the
        // note's own company.
        if (BigDecimal.ZERO.compareTo(fIntCodEmpDest) != 0) {

          queLivCanc.setNamedParameter("CODEMP", fIntCodEmpDest);
        } else {
          queLivCanc.setNamedParameter("CODEMP", rsQueNota.getBigDecimal("CODEMP"));
        }

        queLivCanc.setNamedParameter("NUMNOTA", rsQueNota.getBigDecimal("NUMNOTA"));
        queLivCanc.setNamedParameter("SERIENOTA", getSerieNota(rsQueNota.getString("SERIENOTA")));
        queLivCanc.setNamedParameter("DTNEG", new Date(dtNeg.getTime()));
        queLivCanc.setNamedParameter("TIPMOV", rsQueNota.getString("TIPMOV"));

        // Any match aborts the whole run, not just this note.
        ResultSet rsQueLivCanc = queLivCanc.executeQuery();
        try {
          if (rsQueLivCanc.next()) {
            throw new Exception(String.format("Nota '%s' já existe como Cancelada.", rsQueNota.getString("NUMNOTA")));
          }
        } finally {
          JdbcUtils.closeResultSet(rsQueLivCanc);
        }

        // Recomputed per note, and the item loop may turn booCalcDifItem off for single items. The
        // freight flag is reset here and set only when the freight gets a row of its own.
        booCalcDifNota = "S".equals(rsQueNota.getString("CALCDIFICMS")) && "C".equals(rsQueNota.getString("TIPMOV")); // Utilizado para notas do Tipo Compra.
        this.metodoCalcDifIcms = rsQueNota.getString("METCALCDIFICMS");
        booCalcDifItem = booCalcDifNota;
        this.fbooCalcularDifIcmsFrete9998 = false;
        leUF(rsQueNota.getBigDecimal("UFEMP"), rsQueNota.getBigDecimal("UFPAR"));

        // Target total for the note is VLRNOTA, minus VLROUTROSIMP when that option is on, plus
        // Funrural or INSS withheld, plus VLRIRF when withheld taxes are considered, plus VLRISS
        // when ISS is withheld. Example: 1000 - 20 + 15 + 0 + 50 = 1045.
        curVlrNota.setValue(rsQueNota.getBigDecimal("VLRNOTA").doubleValue());

        if (params.isbooOutrosImpostos()) {

          curVlrNota.setValue(curVlrNota.doubleValue() - rsQueNota.getBigDecimal("VLROUTROSIMP").doubleValue());
        }

        curVlrNota.setValue(curVlrNota.doubleValue() + getFunruralOuINSSRetido(rsQueNota).doubleValue() + ((this.booConsideraImpRetido) ? rsQueNota.getBigDecimal("VLRIRF").doubleValue() : BigDecimal.ZERO.doubleValue()));

        if ("S".equals(rsQueNota.getString("ISSRETIDO"))) {

          curVlrNota.setValue(curVlrNota.doubleValue() + rsQueNota.getBigDecimal("VLRISS").doubleValue());
        }

        intSeq = 1;

        // TGFDIN values are used only in one-row-per-item mode, and only for exits or notes with
        // STATUSNFE A.
        boolean podeUsarTGFDIN = booGravarSeparado && ("S".equals(rsQueNota.getString("ENTSAI")) || "A".equals(rsQueNota.getString("STATUSNFE")));
        boolean usouBaseIcmsDaTGFDIN = false;

        rsQueIte = null;
        // Notes of the coupon-reference TOP get one consolidated row without reading items. The
        // note is counted even when incluiNota returns null.
        if (params.getCodTopCupomFiscal().compareTo(rsQueNota.getBigDecimal("CODTIPOPER")) == 0) {

          booRefCupom = true;

          DynamicVO queLivVO = incluiNota();

          if (queLivVO != null) {

            lisObsText = "NF REFERENTE A " + buscaOBSNota(rsQueNota.getBigDecimal("NUNOTA"));

            queLivVO.setProperty("OBSERVACAO", lisObsText);

            String strFora;

            // Different states select the _FORA column, e.g. CODCFO_SAIDA_FORA for an interstate
            // exit.
            if (!queLivVO.asString("UFORIGEM").equals(queLivVO.asString("UFDESTINO"))) {
              strFora = "_FORA";
            } else {
              strFora = "";
            }

            if ("E".equals(queLivVO.asString("ENTSAI"))) {
              queLivVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_ENTRADA" + strFora));
            } else {
              queLivVO.setProperty("CODCFO", rsQueNota.getBigDecimal("CODCFO_SAIDA" + strFora));
            }

            setValoresDifalFcp(queLivVO, rsQueNota);
            setValoresFCPInterno(queLivVO, rsQueNota);
            resolveValoresDeST(queLivVO);

            queLivPostInstanceVO(queLivVO);
          }

          intCont++;
          continue;
        }

        booRefCupom = false;

        // Purchases and transfers use the query without IPI unless IPI compensation is on. The
        // Separado variants serve the one-row-per-item mode.
        if ((!params.isbooCompensaIPI()) && (("C".equals(rsQueNota.getString("TIPMOV"))) || ("T".equals(rsQueNota.getString("TIPMOV"))))) {

          if (booGravarSeparado) {
            queIte = this.queIteSemIPISeparado;
          } else {
            queIte = this.queIteSemIPI;
          }

        } else {

          if (booGravarSeparado) {
            queIte = this.queIteComIPISeparado;
          } else {
            queIte = this.queIteComIPI;
          }

        }

        // BASEICMS_DIN and VLRICMS_DIN are read further on under this same condition, so the two
        // conditions must stay in step.
        if (podeUsarTGFDIN && !isEmpSimplesNacional) {
          // Consulta possui campos específicos para cada uma destas situações, removemos os comentários dos campos para
          //  que possamos utiliza-los
          queIte.removeSQLComment("COLOCAR_BASEICMS_DIN");
          queIte.removeSQLComment("COLOCAR_VALORICMS_DIN");
        }

        queIte.setNamedParameter("CODOBSPADRAO", BigDecimal.ZERO);

        if (params.isbooGerarProdPai()) {
          queIte.setNamedParameter("GERARPRODPAI", "S");
        } else {
          queIte.setNamedParameter("GERARPRODPAI", "N");
        }

        queIte.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));

        // The three parameters choose whether the kit parent, its components or both become items.
        // Models 55 and 65 follow fintIMPITENSNFE: 0 gives the kit, 1 the components, any other
        // value both.
        booIncluirMP = this.booINCLUIRMPGERLIV;

        if (dmTSI.TipoImpKitPersonalizado(rsQueNota.getString("TIPOIMPKIT"))) {

          if (rsQueNota.getInt("CODMODDOC") != 55 && rsQueNota.getInt("CODMODDOC") != 65) {

            if (booIncluirMP) {

              queIte.setNamedParameter("FSTEMBUT", "S");

              queIte.setNamedParameter("TEMKIT", "N");

            } else {
              queIte.setNamedParameter("FSTEMBUT", this.estBib.getFSTEmbut() ? "S" : "N");

              queIte.setNamedParameter("TEMKIT", !temKit(rsQueNota.getBigDecimal("NUNOTA")) ? "N" : "S");

            }

          } else {

            if (fintIMPITENSNFE == 0) { //Gerar Itens por Kit

              queIte.setNamedParameter("GERARPRODPAI", "S");
              queIte.setNamedParameter("FSTEMBUT", "N");
              queIte.setNamedParameter("TEMKIT", "N");
              booIncluirMP = false;

            } else if (fintIMPITENSNFE == 1) { //Gerar Itens por Componentes

              queIte.setNamedParameter("GERARPRODPAI", "N");
              queIte.setNamedParameter("FSTEMBUT", "S");
              queIte.setNamedParameter("TEMKIT", "N");
              booIncluirMP = true;

            } else { //Gerar Itens por Kit + Componentes

              queIte.setNamedParameter("GERARPRODPAI", "S");
              queIte.setNamedParameter("FSTEMBUT", "S");
              queIte.setNamedParameter("TEMKIT", "N");
              booIncluirMP = true;
            }
          }

        } else {

          // Series CF with TIPOIMPKIT T aborts the run. K keeps only the kit, C only the
          // components, anything else both.
          if (("CF".equals(rsQueNota.getString("SERIENOTA"))) && ("T".equals(rsQueNota.getString("TIPOIMPKIT")))) {
            throw new Exception("TOP de Cupom Fiscal não pode estar configurada para imprimir Kit e Componentes.");
          } else if (("K".equals(rsQueNota.getString("TIPOIMPKIT")))) {

            queIte.setNamedParameter("GERARPRODPAI", "S");
            queIte.setNamedParameter("FSTEMBUT", "N");

            queIte.setNamedParameter("TEMKIT", "N");
            booIncluirMP = false;
          } else if ("C".equals(rsQueNota.getString("TIPOIMPKIT"))) {

            queIte.setNamedParameter("GERARPRODPAI", "N");
            queIte.setNamedParameter("FSTEMBUT", "S");

            queIte.setNamedParameter("TEMKIT", "N");
            booIncluirMP = true;
          } else {

            queIte.setNamedParameter("GERARPRODPAI", "S");
            queIte.setNamedParameter("FSTEMBUT", "S");

            queIte.setNamedParameter("TEMKIT", "N");
            booIncluirMP = true;
          }

        }

        if (params.isbooTirarISS()) {

          queIte.setNamedParameter("USOPROD", "S");
        } else {

          queIte.setNamedParameter("USOPROD", "*");
        }

        // Only fills a missing ORIGEM; a value set earlier is kept.
        if ((this.paramsTGFLIV.getORIGEM() == null) || this.paramsTGFLIV.getORIGEM().toString().isEmpty()) {
          this.paramsTGFLIV.setORIGEM("E");
        }

        int qtdItem = 0;

        queIte.setNamedParameter("TRANSF_ENT", (ehTransfAmbasEntrada()) ? "S" : "N");

        // Must be scrollable, because the cursor is later rewound with beforeFirst, repositioned
        // with absolute and stepped back with previous.
        queIte.setScrollableResult(true);

        // The count query gets the same parameters so it counts the same item set.
        queIteCount.assignParameters(queIte);

        rsQueIte = new ResultSetDecorator(queIte.executeQuery());

        try {

          // Puts the cursor on the first item so the complement path can read its SEQUENCIA. The
          // result is ignored because the main pass rewinds before reading.
          rsQueIte.next();

          //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> verifica se devemos gerar no formato de totalização de nota (complemento)
          if ("S".equals(rsQueNota.getString("COMPLEMENTO")) && (!booGravarSeparado || "N".equals(rsQueNota.getString("VALTOTNOTAGERLIV")))) {

            // With more than one item and VALTOTNOTAGERLIV other than N, the note falls through to
            // normal item processing.
            qtdItem = count_ite_produtos_nota(rsQueIte);

            if (("N".equals(rsQueNota.getString("VALTOTNOTAGERLIV")))
                    || (qtdItem <= 1)) {

              this.booComplemento = true;

              if (this.booGravarSeparado) {
                intSeq = rsQueIte.getInt("SEQUENCIA");
              }

              incluirNotaComplemento(params.isbooCompensaIPI());
              intContCompl++;
              // The continue still runs the finally below, which closes the item cursor.
              continue; // avança para a próxima nota...
            }
          }

          this.booComplemento = false;

          //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> se não tem produto é provável que tenha ISS
          if (params.isbooTirarISS() && "N".equals(rsQueNota.getString("COMPLEMENTO"))) {

            queTemICMS.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));

            ResultSetDecorator rsQueTemICMS = new ResultSetDecorator(queTemICMS.executeQuery());

            try {
              if (!rsQueTemICMS.next()) {

                if (booIncluirNotaSoServ) {

                  intSeq = 1;

                  DynamicVO queLivVO = incluiNota();

                  if (queLivVO != null) {

                    queLivVO.setProperty("OBSERVACAO", "NF DE SERVICOS");

                    queLivVO.setProperty("TIPICMS", "3");

                    queLivVO.setProperty("TIPIPI", "3");

                    queLivPostInstanceVO(queLivVO);

                    intCont++;
                  }
                }

                continue;
              }
            } finally {
              PersistenceHelper.closeReleaseResources(rsQueTemICMS, queTemICMS);
            }
          }

          // A note whose VLRNOTA equals VLRFRETE, with TIPFRETE S and TIPICMS 2 or 3, is booked as
          // the freight row alone. No item rows are written for it.
          if ((rsQueNota.getDouble("VLRFRETE") > 0) && (rsQueNota.getDouble("VLRNOTA") == rsQueNota.getDouble("VLRFRETE")) && ("S".equals(rsQueNota.getString("TIPFRETE"))) && (("2".equals(rsQueNota.getString("TIPICMS"))) || ("3".equals(rsQueNota.getString("TIPICMS"))))) {

            intSeq = 9998;

            qtdItem = count_ite_produtos_nota(rsQueIte);

            incluirRegistroFrete(qtdItem);

            intCont++;
            continue; // avança para a próxima nota...
          }

          // Decides whether freight gets its own row: never when TIPFRETE is not S, always with
          // booFreteSeparado, for model 8 when the model-8 option is on, otherwise by
          // aliqFretePropia.
          if (!"S".equals(rsQueNota.getString("TIPFRETE"))) {

            this.booAliqFretePropria = false;
          } else if (params.isbooFreteSeparado()) {

            this.booAliqFretePropria = true;
          } else if (params.isbooFreteMod8Separado()) {

            this.booAliqFretePropria = (rsQueNota.getInt("CODMODDOC") == 8) || aliqFretePropia(rsQueNota);
          } else {

            this.booAliqFretePropria = aliqFretePropia(rsQueNota);
          }

          BigDecimal totNota;
          BigDecimal totBase;
          BigDecimal totICMS;

          // The running totals start at the freight values, so the item caps below leave room for
          // what the freight row already booked. Example: a note of 1100 with freight 100 starts
          // totNota at 100, so the items can add at most 1000.
          if (this.booAliqFretePropria) {

            intSeq = 9998;

            qtdItem = count_ite_produtos_nota(rsQueIte);

            incluirRegistroFrete(qtdItem);

            intSeq = 1;

            totNota = rsQueNota.getBigDecimal("VLRFRETE");
            totBase = rsQueNota.getBigDecimal("BASEICMSFRETE");
            totICMS = rsQueNota.getBigDecimal("ICMSFRETE");

            this.fbooCalcularDifIcmsFrete9998 = true;

          } else {

            intSeq = 1;

            totNota = BigDecimal.ZERO;
            totBase = BigDecimal.ZERO;
            totICMS = BigDecimal.ZERO;
          }

          //Posição dos maiores valores, para que na hora de dividir diferenças, não dividam produtos com zero em coisa alguma...
          SeqServico = 0;
          SeqProduto = 0;
          int SeqOutras = 0;
          int SeqIsentas = 0;
          BigDecimal MaiorBase = BigDecimal.ZERO;
          BigDecimal curMaiorOutras = BigDecimal.ZERO;
          BigDecimal curMaiorIsentas = BigDecimal.ZERO;

          //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> CALCULA OS INDICES CONFORME TIPO DE RATEIO.
          calcularIndices(rsQueNota, params.isbooTirarISS(), params.isbooOutrosImpostos(), this.curVlrNota, booTirouST, isNotaXmlCompraDespAcessoriasEmbutidas);

          this.iteBase2 = BigDecimal.ZERO;

          this.iteICMS2 = BigDecimal.ZERO;

          BigDecimal curTotBaseIpi = BigDecimal.ZERO;
          BigDecimal curTotVlrIpi = BigDecimal.ZERO;


          booTemDifICMS = false;
          boolean booGravouLivro = false;
          boolean calculouValorContabilItem = false;
          qtdItensComVlrCtbMaiorQueZero = 0;

          // The count and the first next above moved the cursor, so it is rewound before the real
          // pass.
          rsQueIte.beforeFirst();
          int posicao = -1;
          if (rsQueIte.next()) {
            //>>>>>>>>>>>>>>>>>>>>>>>>>>>>> inicia processamento dos lançamentos
            do {
              // Reset per item, because the embedded-expense branch sets these to 1.0 for one item
              // only.
              indTotalParaCalculo = this.indTotalCalculado;
              indBaseICMSParaCalculo = this.indBaseICMSCalculado;
              indVlrICMSParaCalculo = this.indVlrICMSCalculado;
              indBaseSubstParaCalculo = this.indBaseSubstCalculado;
              indVlrSubstParaCalculo = this.indVlrSubstCalculado;
              indBaseSubstSemRedParaCalculo = this.indBaseSubstSemRedCalculado;

              //>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> IPI SOBRE O PRODUTO
              this.curBaseIpi = BigDecimalUtil.getRounded(rsQueIte.getDouble("BASEIPI") * this.indBaseIpi, 2);
              this.curVlrIpi = BigDecimalUtil.getRounded(rsQueIte.getDouble("VLRIPI") * this.indVlrIpi, 2);

              curTotBaseIpi = curTotBaseIpi.add(this.curBaseIpi);
              curTotVlrIpi = curTotVlrIpi.add(this.curVlrIpi);

              //Validação para tratar as diferenças geradas pelo arredondamento do resultado do calculo da BASEIPI * indice
              boolean ajustarBaseIPI = this.indBaseIpi != 1 && this.curBaseIpi.doubleValue() != 0.0;
              boolean ajustarVlrIPI = this.indVlrIpi != 1 && this.curVlrIpi.doubleValue() != 0.0;

              if (ajustarBaseIPI || ajustarVlrIPI) {
                posicao = rsQueIte.getRow();
                try {
                  while (rsQueIte.next()) {
                    if (ajustarBaseIPI && !(rsQueIte.getDouble("BASEIPI") == 0)) {
                      ajustarBaseIPI = false;
                    }
                    if (ajustarVlrIPI && !(rsQueIte.getDouble("VLRIPI") == 0)) {
                      ajustarVlrIPI = false;
                    }
                    if (!(ajustarBaseIPI || ajustarVlrIPI)) {
                      break;
                    }
                  }
                } finally {
                  // Restores the cursor to the current item even when the look-ahead ran off the
                  // end, so the do-while continues from the right row.
                  rsQueIte.absolute(posicao);
                }

                BigDecimal difIpi;
                // The gap is the note total minus the running total, rounded to 4 places, added to
                // this item and floored at zero. Example: note BASEIPI 100.00 and running total
                // 99.99 give the last item +0.01.
                if (ajustarBaseIPI) {
                  difIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsQueNota.getBigDecimal("BASEIPI")).subtract(curTotBaseIpi), 4);
                  if (difIpi.compareTo(BigDecimal.ZERO) != 0) {
                    this.curBaseIpi = this.curBaseIpi.add(difIpi);

                    if (this.curBaseIpi.compareTo(BigDecimal.ZERO) < 0) {
                      this.curBaseIpi = BigDecimal.ZERO;
                    }
                  }
                }
                if (ajustarVlrIPI) {
                  difIpi = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(rsQueNota.getBigDecimal("VLRIPI")).subtract(curTotVlrIpi), 4);
                  if (difIpi.compareTo(BigDecimal.ZERO) != 0) {
                    this.curVlrIpi = this.curVlrIpi.add(difIpi);

                    if (this.curVlrIpi.compareTo(BigDecimal.ZERO) < 0) {
                      this.curVlrIpi = BigDecimal.ZERO;
                    }
                  }
                }
              }

              // The rate-difference calculation is switched off for an item only when the option
              // is on, the item has ST and USOPROD is C or I. Otherwise the item follows the note.
              if (booCalcDifNota && this.isGERDIFICMSEMST && (rsQueIte.getDouble("VLRSUBST") > 0) && ("C-I".indexOf(rsQueIte.getString("USOPROD")) > -1)) {
                booCalcDifItem = false;
              } else {
                booCalcDifItem = booCalcDifNota;
              }

              curValorST = BigDecimal.ZERO;

              BigDecimal iteNota2;

              // The item's accounting value depends on the case. Services prorate VLRNOTA by
              // indTotalServ. One-row-per-item imports with expenses add customs expenses, import
              // PIS and COFINS, ICMS from TGFDIN and the freight base from TGFDIN.
              // Garantido-integral items prorate and drop the ST. All others follow the default
              // rule below.
              if ("S".equals(rsQueIte.getString("USOPROD"))) {

                iteNota2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRNOTA").doubleValue() * this.indTotalServ, 2);

              } else if ((this.booGravarSeparado) && ("S".equals(rsQueNota.getString("DIGINFIMPORTA"))) && ((rsQueNota.getDouble("VLRDESTAQUE") + rsQueNota.getDouble("VLRJURO") + rsQueNota.getDouble("VLREMB")) != 0)) {

                ResultSet rsTotTGFIII = null;
                ResultSet rsTotTGFIDI = null;
                ResultSet rsTGFDIN = null;

                try {
                  queTotTGFIII.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
                  queTotTGFIII.setNamedParameter("SEQUENCIA", rsQueIte.getBigDecimal("SEQUENCIA"));

                  rsTotTGFIII = queTotTGFIII.executeQuery();
                  rsTotTGFIII.next();

                  queTotTGFIDI.setNamedParameter("NUNOTA", rsQueNota.getBigDecimal("NUNOTA"));
                  queTotTGFIDI.setNamedParameter("SEQUENCIA", rsQueIte.getBigDecimal("SEQUENCIA"));

                  rsTotTGFIDI = queTotTGFIDI.executeQuery();
                  rsTotTGFIDI.next();
                  BigDecimal curVlrIcmsDin;
                  // With isVOUTITEMSEMICMS the TGFDIN ICMS is left out of the value.
                  if (isVOUTITEMSEMICMS) {
                    curVlrIcmsDin = BigDecimal.ZERO;
                  } else {
                    rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.ONE, BigDecimal.ZERO, isEmpSimplesNacional);
                    if (rsTGFDIN.next()) {
                      curVlrIcmsDin = rsTGFDIN.getBigDecimal("VALOR");
                    } else {
                      curVlrIcmsDin = BigDecimal.ZERO;
                    }
                    JdbcUtils.closeResultSet(rsTGFDIN); //já encerra
                  }

                  BigDecimal curVlrFreteDin;
                  // Freight is added here only when the note has freight and it has no row of its
                  // own.
                  if (!booAliqFretePropria && rsQueNota.getBigDecimal("VLRFRETE").compareTo(BigDecimal.ZERO) > 0) {
                    rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(6), BigDecimal.valueOf(3), isEmpSimplesNacional);
                    if (rsTGFDIN.next()) {
                      curVlrFreteDin = rsTGFDIN.getBigDecimal("BASE");
                    } else {
                      curVlrFreteDin = BigDecimal.ZERO;
                    }
                    JdbcUtils.closeResultSet(rsTGFDIN); //já encerra
                  } else {
                    curVlrFreteDin = BigDecimal.ZERO;
                  }

                  iteNota2 = rsQueIte
                          .getBigDecimal("VLRNOTA")
                          .add(BigDecimalUtil.getValueOrZero(rsTotTGFIII.getBigDecimal("VLRDESPADUA")))
                          .add(BigDecimalUtil.getValueOrZero(rsTotTGFIDI.getBigDecimal("VLRPISIMP")))
                          .add(BigDecimalUtil.getValueOrZero(rsTotTGFIDI.getBigDecimal("VLRCOFINSIMP")))
                          .add(curVlrIcmsDin)
                          .add(curVlrFreteDin);

                } finally {

                  JdbcUtils.closeResultSet(rsTotTGFIII); //já encerra
                  JdbcUtils.closeResultSet(rsTotTGFIDI); //já encerra
                }
              } else if (this.estBib.getFSTEmbut() && this.booGarantidoIntegral && rsQueIte.getInt("CODOBSPADRAO") == this.estBib.getFCodObsGarantido()) {

                iteNota2 = BigDecimal.valueOf((rsQueIte.getBigDecimal("VLRNOTA").doubleValue()) * this.indTotalParaCalculo).subtract(rsQueIte.getBigDecimal("VLRSUBST"));

              } else {
                // ST is taken out first when booTirouST is set. When IPI is outside the ratio it
                // is kept whole. Example: VLRNOTA 110, IPI 10 and ratio 0.9 give (110 - 10) * 0.9
                // + 10 = 100.
                iteNota2 = rsQueIte.getBigDecimal("VLRNOTA").subtract((booTirouST.booleanValue()) ? rsQueIte.getBigDecimal("VLRSUBST") : BigDecimal.ZERO);
                if (this.fbooIndTotalComIPI) {
                  iteNota2 = BigDecimal.valueOf(iteNota2.doubleValue() * this.indTotalParaCalculo);
                } else {
                  iteNota2 = BigDecimal.valueOf(iteNota2.subtract(this.curVlrIpi).doubleValue() * this.indTotalParaCalculo).add(this.curVlrIpi);

                }

                // [INI] Compra de XML com Despesas Acessórias embutidas no valor do produto
                if (isNotaXmlCompraDespAcessoriasEmbutidas) {
                  BigDecimal valorContabilItem = BigDecimal.ZERO;

                  // The value is rebuilt from TGFDIN in this order: the ICMS base when it exceeds
                  // VLRTOT, then the IPI (base plus value if nothing was set yet), then the ST.
                  // Any positive result replaces iteNota2.
                  if (rsQueIte.getDouble("BASEICMS") > rsQueIte.getDouble("VLRTOT")) {
                    ResultSet queTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), 1, 1, isEmpSimplesNacional);
                    if (queTGFDIN.next()) {
                      valorContabilItem = queTGFDIN.getBigDecimal("BASE");
                    }
                    JdbcUtils.closeResultSet(queTGFDIN); //já encerra
                  }

                  if (rsQueIte.getDouble("BASEIPI") > rsQueIte.getDouble("VLRTOT")) {
                    ResultSet queTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), 3, 1, isEmpSimplesNacional);
                    if (queTGFDIN.next()) {
                      if (valorContabilItem.compareTo(BigDecimal.ZERO) == 0) {
                        valorContabilItem = queTGFDIN.getBigDecimal("BASE").add(queTGFDIN.getBigDecimal("VALOR"));
                      } else {
                        valorContabilItem = valorContabilItem.add(queTGFDIN.getBigDecimal("VALOR"));
                      }
                    }
                    JdbcUtils.closeResultSet(queTGFDIN); //já encerra
                  }

                  if (rsQueIte.getBigDecimal("VLRSUBST").compareTo(BigDecimal.ZERO) > 0) {
                    ResultSet queTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), 2, 1, isEmpSimplesNacional);
                    if (queTGFDIN.next()) {
                      if (valorContabilItem.compareTo(BigDecimal.ZERO) == 0) {
                        if (queTGFDIN.getDouble("IVA") > 0) {
                          // With no earlier part, the pre-ST value is BASE / IVA truncated to
                          // cents. It is kept only if it is above VLRTOT and, after adding VALOR,
                          // not below iteNota2. Example: BASE 140, IVA 1.4 and VLRTOT 90 give
                          // 100.00 + VALOR 7 = 107.
                          valorContabilItem = BigDecimalUtil.truncate(queTGFDIN.getDouble("BASE") / queTGFDIN.getDouble("IVA"), 2);
                          if (valorContabilItem.compareTo(rsQueIte.getBigDecimal("VLRTOT")) <= 0) {
                            valorContabilItem = BigDecimal.ZERO;
                          } else {
                            valorContabilItem = valorContabilItem.add(queTGFDIN.getBigDecimal("VALOR"));
                            if (valorContabilItem.compareTo(iteNota2) < 0) {
                              valorContabilItem = BigDecimal.ZERO;
                            }
                          }
                        }
                      } else {
                        valorContabilItem = valorContabilItem.add(queTGFDIN.getBigDecimal("VALOR"));
                      }
                    }
                    JdbcUtils.closeResultSet(queTGFDIN); //já encerra
                  }

                  // A rebuilt value is taken unscaled: every non-zero ratio becomes 1.0 for this
                  // item, and the tolerance for the total is widened after the loop.
                  if (valorContabilItem.compareTo(BigDecimal.ZERO) > 0) {
                    calculouValorContabilItem = true;
                    iteNota2 = BigDecimalUtil.getRounded(valorContabilItem, 2);
                    if (indTotalParaCalculo != 0) {
                      indTotalParaCalculo = 1.0;
                    }

                    if (indBaseICMSParaCalculo != 0) {
                      indBaseICMSParaCalculo = 1.0;
                    }
                    if (indVlrICMSParaCalculo != 0) {
                      indVlrICMSParaCalculo = 1.0;
                    }

                    if (indBaseSubstParaCalculo != 0) {
                      indBaseSubstParaCalculo = 1.0;
                    }
                    if (indVlrSubstParaCalculo != 0) {
                      indVlrSubstParaCalculo = 1.0;
                    }

                    if (indBaseSubstSemRedParaCalculo != 0) {
                      indBaseSubstSemRedParaCalculo = 1.0;
                    }
                  }
                }
                // [FIM] Compra de XML com Despesas Acessórias embutidas no valor do produto

                if ("S".equals(rsQueNota.getString("SOMASUBST"))) {

                  // ST is prorated here. With TGFDIN and a ratio above 1, the TGFDIN value
                  // replaces it; when ST was not removed, the gap is added to iteNota2 directly.
                  curValorST = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2);

                  if (podeUsarTGFDIN && indVlrSubstParaCalculo > 1 && rsQueIte.getDouble("VLRSUBST") > 0) {

                    ResultSet rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2), BigDecimal.ZERO, false);
                    if ((rsTGFDIN != null) && (rsTGFDIN.next()) && (rsTGFDIN.getDouble("BASERED") != 0) && (rsTGFDIN.getDouble("VALOR") != 0)) {
                      if (!booTirouST.booleanValue()) {
                        BigDecimal difValorST = BigDecimalUtil.getValueOrZero(rsTGFDIN.getBigDecimal("VALOR")).subtract(curValorST);
                        if (difValorST.compareTo(BigDecimal.ZERO) != 0) {
                          iteNota2 = iteNota2.add(difValorST);
                        }
                      }
                      //utiliza o valor do TGFDIN ao invés das contas realizadas.
                      curValorST = BigDecimalUtil.getValueOrZero(rsTGFDIN.getBigDecimal("VALOR"));

                    }//fim do cálculo considerando informações do TGFDIN
                    JdbcUtils.closeResultSet(rsTGFDIN); //já encerra
                  }

                  // ST removed above is added back, except for garantido-integral items of notes
                  // with ATUALLIVFIS E.
                  if (!booGarantidoIntegral || !"E".equals(rsQueNota.getString("ATUALLIVFIS")) || rsQueIte.getInt("CODOBSPADRAO") != this.estBib.getFCodObsGarantido()) {
                    if (booTirouST.booleanValue()) {
                      iteNota2 = iteNota2.add(curValorST);
                    }
                  }
                }
              }

              // All branches meet here and the value is rounded to cents before the caps.
              iteNota2 = BigDecimalUtil.getRounded(iteNota2, 2);

              // Define a base e o valor do ICMS
              if (podeUsarTGFDIN && !isEmpSimplesNacional) {
                if ((rsQueIte.getBigDecimal("BASEICMS").doubleValue() != 0.0) && (rsQueIte.getBigDecimal("BASEICMS_DIN").doubleValue() != 0.0)) {
                  this.iteBase2 = rsQueIte.getBigDecimal("BASEICMS_DIN");
                  usouBaseIcmsDaTGFDIN = true;
                } else {
                  this.iteBase2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASEICMS").doubleValue() * indBaseICMSParaCalculo, 2);
                }

                if ((rsQueIte.getBigDecimal("VLRICMS").doubleValue() != 0.0) && (rsQueIte.getBigDecimal("VLRICMS_DIN").doubleValue() != 0.0)) {
                  this.iteICMS2 = rsQueIte.getBigDecimal("VLRICMS_DIN");
                } else {
                  this.iteICMS2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRICMS").doubleValue() * indVlrICMSParaCalculo, 2);
                }
              } else {
                this.iteBase2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASEICMS").doubleValue() * indBaseICMSParaCalculo, 2);
                this.iteICMS2 = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRICMS").doubleValue() * indVlrICMSParaCalculo, 2);
              }

              this.dobIteAliqICMS = BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2);


              // Running totals may never pass the note totals, so the item takes only what is
              // left. Example: curVlrNota 1000.00, totNota 990.00 and iteNota2 15.00 give 10.00.
              if (totNota.add(iteNota2).compareTo(BigDecimalUtil.getRounded(curVlrNota.doubleValue(), 2)) > 0) {
                iteNota2 = BigDecimal.valueOf(curVlrNota.doubleValue() - (totNota.doubleValue()));
              }

              if (totBase.add(iteBase2).compareTo(BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("BASEICMS"), 2)) > 0) {
                iteBase2 = rsQueNota.getBigDecimal("BASEICMS").subtract(totBase);
              }

              if (totICMS.add(iteICMS2).compareTo(BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("VLRICMS"), 2)) > 0) {
                iteICMS2 = BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("VLRICMS").subtract(totICMS), 2);
              }

              // When the total is scaled below 1, the value is raised so it is never under the
              // ICMS base.
              if ((indTotalParaCalculo != 0) && (indTotalParaCalculo < 1) && iteBase2.compareTo(iteNota2) > 0) {
                iteNota2 = iteBase2;
              }

              // Totals grow before incluiNota, so an item whose row is not created still counts.
              totNota = totNota.add(iteNota2);
              totBase = totBase.add(iteBase2);
              totICMS = totICMS.add(iteICMS2);

              // One-row-per-item mode uses the item's own SEQUENCIA, which is the key the closing
              // adjustments look rows up by.
              if (this.booGravarSeparado) {
                intSeq = rsQueIte.getInt("SEQUENCIA");
              }

              insTGFLIV = incluiNota();

              if (insTGFLIV != null) {

                if (this.booGravarSeparado) {

                  insTGFLIV.setProperty("CODANTECIPST", rsQueIte.getString("CODANTECIPST"));
                } else {
                  insTGFLIV.setProperty("CODANTECIPST", "N");
                }

                insTGFLIV.setProperty("CODTRIB", rsQueIte.getBigDecimal("CODTRIB"));
                insTGFLIV.setProperty("VLRCTB", iteNota2);
                // Rows for which temIN572 holds also carry the item ICMS in VLRICMSTARE.
                if (temIN572(insTGFLIV)) {
                  insTGFLIV.setProperty("VLRICMSTARE", iteICMS2);
                }

                // TIPICMS 2 or 3 on the operation or on the note books the whole value as exempt
                // or other. The detailed split by CODTRIB runs only with booCodTribEmp and an
                // ORIGEM other than A.
                if (("2".equals(currentFiscalOperacaoVO.asString("TIPICMS")))
                        || ("2".equals(rsQueNota.getString("TIPICMS")))) {

                  insTGFLIV.setProperty("TIPICMS", "2");

                  insTGFLIV.setProperty("ISENTASICMS", iteNota2);
                } else if (("3".equals(currentFiscalOperacaoVO.asString("TIPICMS")))
                        || ("3".equals(rsQueNota.getString("TIPICMS")))) {

                  insTGFLIV.setProperty("TIPICMS", "3");
                  insTGFLIV.setProperty("OUTRASICMS", iteNota2);
                } else {
                  if ((params.isbooCodTribEmp()) && (!"A".equals(insTGFLIV.asString("ORIGEM")))) {

                    insTGFLIV.setProperty("TIPICMS", "1");

                    empresaVO = abreEmpresa(getEmpresa(), params.isbooCodTribEmp());

                    // ST and IPI outside the ICMS base go to the columns chosen by the company
                    // flags before the CODTRIB split. The split then subtracts what is already
                    // booked there.
                    acumular(curValorST, empresaVO.asString("STINCLUSA"), insTGFLIV);

                    if ((rsQueIte.getDouble("VLRIPI") > 0) && ("N".equals(rsQueNota.getString("IPIINCICMS")))) {

                      acumular(curVlrIpi, empresaVO.asString("IPINAOINCID"), insTGFLIV);
                    } //Fim IPI separado

                    // Entries with TIPMOV other than D, CODTRIB 10, 30 or 70 and a GRUPOICMS equal
                    // to the configured group keep the note TIPICMS, the full base and ICMS, and
                    // the prorated ST in OUTRASICMS. A configured group of 0 disables the rule.
                    if ((((rsQueIte.getInt("CODTRIB") == 10) || (rsQueIte.getInt("CODTRIB") == 30) || rsQueIte.getInt("CODTRIB") == 70) && ("E".equals((String) insTGFLIV.getProperty("ENTSAI")))) && (!("D".equals(rsQueNota.getString("TIPMOV"))))
                            && ((grupoICMSDecreto5510 > 0) && (grupoICMSDecreto5510 == rsQueIte.getInt("GRUPOICMS")))) {

                      insTGFLIV.setProperty("TIPICMS", rsQueNota.getString("TIPICMS"));
                      insTGFLIV.setProperty("BASEICMS", iteBase2);
                      insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                      insTGFLIV.setProperty("VLRICMS", iteICMS2);
                      insTGFLIV.setProperty("OUTRASICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2));

                    } else {

                      // Each flag is true when the company keeps ST (or IPI) out and the item has
                      // some. Those amounts are then taken back out of the exempt or other column.
                      boolean outrosIcmsSemST = "N".equals(empresaVO.asString("STINCLUSA")) && BigDecimalUtil.getValueOrZero(curValorST).doubleValue() > 0;
                      boolean outrosIcmsSemIPI = "N".equals(empresaVO.asString("IPINAOINCID")) && BigDecimalUtil.getValueOrZero(curVlrIpi).doubleValue() > 0;

                      if ((rsQueIte.getInt("CODTRIB") == 70) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (!("D".equals(rsQueNota.getString("TIPMOV"))))) {

                        // X books value minus base as exempt and the base as other. ST and IPI are
                        // then removed with negative amounts.
                        if ("X".equals(empresaVO.asString("CODTRIB70REDST"))) {
                          //coloca informacao como valor sem base de ICMS

                          insTGFLIV.setProperty("TIPICMS", "3");
                          insTGFLIV.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                          insTGFLIV.setProperty("OUTRASICMS", iteBase2);

                          if (outrosIcmsSemST) {
                            acumular(curValorST.multiply(BigDecimal.valueOf(-1)), "I", insTGFLIV);
                          }

                          if (outrosIcmsSemIPI) {
                            acumular(curVlrIpi.multiply(BigDecimal.valueOf(-1)), "I", insTGFLIV);
                          }

                        } else {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("STINCLUSA"), insTGFLIV);
                        }

                      } else if (((rsQueIte.getInt("CODTRIB") == 10) || (rsQueIte.getInt("CODTRIB") == 30)) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (!("D".equals(rsQueNota.getString("TIPMOV")))) && ((outrosIcmsSemST) || (outrosIcmsSemIPI))) {

                        // The whole value goes to other, then ST and/or IPI are taken back out.
                        acumular(iteNota2, "O", insTGFLIV);

                        if (outrosIcmsSemST) {
                          acumular(curValorST.multiply(BigDecimal.valueOf(-1)), "O", insTGFLIV);
                        }

                        if (outrosIcmsSemIPI) {
                          acumular(curVlrIpi.multiply(BigDecimal.valueOf(-1)), "O", insTGFLIV);
                        }

                      } else {

                        if ((rsQueIte.getInt("CODTRIB") == 10) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (rsQueIte.getInt("CODCFO") != 1410) && (rsQueIte.getInt("CODCFO") != 1411) && (rsQueIte.getInt("CODCFO") != 2410) && (rsQueIte.getInt("CODCFO") != 2411)) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("STINCLUSA"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 20) {

                          // The reduced part is value minus base minus what is already exempt or
                          // other, routed by CODTRIB20RED. Example: 100 - 60 - 0 - 0 = 40.
                          this.curRedBase = BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).subtract((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")), 2);

                          acumular(this.curRedBase, empresaVO.asString("CODTRIB20RED"), insTGFLIV);

                          // CF-e SAT notes take the SAT base and the reduced rate from the item.
                          if (ehCFeSat(rsQueNota.getBigDecimal("NUNOTA"))) {
                            insTGFLIV.setProperty("BASEICMS", rsQueIte.getBigDecimal("VLRBASESAT"));
                            insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMSRED"), 2));
                          } else {
                            insTGFLIV.setProperty("BASEICMS", iteBase2);
                            insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                          }

                          insTGFLIV.setProperty("VLRICMS", iteICMS2);

                        } else if (rsQueIte.getInt("CODTRIB") == 30) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB30"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 40) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB40ISENT"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 41) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB41NAOTRIB"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 50) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB50SUSP"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 51) {

                          // With a base, the deferred part is routed by CODTRIB51DIF and the base
                          // is booked. Without a base, the whole value is routed.
                          if (BigDecimal.ZERO.compareTo(iteBase2) != 0) {

                            this.curRedBase = BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).subtract((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")), 2);

                            acumular(this.curRedBase, empresaVO.asString("CODTRIB51DIF"), insTGFLIV);

                            insTGFLIV.setProperty("BASEICMS", iteBase2);
                            insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                            insTGFLIV.setProperty("VLRICMS", iteICMS2);

                          } else {
                            tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB51DIF"), insTGFLIV);

                          }

                        } else if (rsQueIte.getInt("CODTRIB") == 60) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB60STANT"), insTGFLIV);

                        } else if (rsQueIte.getInt("CODTRIB") == 70) {

                          this.curRedBase = BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).subtract((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")), 2);

                          acumular(this.curRedBase, empresaVO.asString("CODTRIB70REDST"), insTGFLIV);

                          insTGFLIV.setProperty("BASEICMS", iteBase2);
                          insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                          insTGFLIV.setProperty("VLRICMS", iteICMS2);

                        } else if ((rsQueIte.getInt("CODTRIB") == 90) && (!("1".equals(rsQueNota.getString("TIPICMS"))))) {

                          tudoIsentasOutras(iteNota2, empresaVO.asString("CODTRIB90OUT"), insTGFLIV);

                        } else {

                          insTGFLIV.setProperty("BASEICMS", iteBase2);
                          insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                          insTGFLIV.setProperty("VLRICMS", iteICMS2);

                          // TIPICMS 4 puts value minus base into exempt and 5 into other. IPI is
                          // subtracted from that amount unless compensation is off and IPIINCICMS
                          // is not N.
                          if ((iteNota2.compareTo(iteBase2) != 0) && ("4-5".indexOf(rsQueNota.getString("TIPICMS")) > -1)) {

                            if ("4".equals(rsQueNota.getString("TIPICMS"))) {
                              fIsentasOutras = "ISENTASICMS";
                            } else {
                              fIsentasOutras = "OUTRASICMS";
                            }

                            if ((!params.isbooCompensaIPI()) && ((!"N".equals(rsQueNota.getString("IPIINCICMS"))))) {
                              insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                            } else {
                              insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract(curVlrIpi), 2));
                            }

                            if (curValorST.compareTo(BigDecimal.ZERO) != 0) {
                              if (("I".equals(empresaVO.asString("STINCLUSA")) && "5".equals(rsQueNota.getString("TIPICMS"))) || (!"I".equals(empresaVO.asString("STINCLUSA")) && "4".equals(rsQueNota.getString("TIPICMS")))) {
                                insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(insTGFLIV.asBigDecimalOrZero(fIsentasOutras).subtract(curValorST), 2));
                              }
                            }
                          }
                        }
                      }
                    }

                  } else if ("1".equals(rsQueNota.getString("TIPICMS"))) {

                    if (rsQueIte.getInt("CODTRIB") == 41) { //não tributadas (diferente de isentas....)

                      insTGFLIV.setProperty("TIPICMS", "3");
                      insTGFLIV.setProperty("OUTRASICMS", iteNota2);

                    } else if ((rsQueIte.getInt("CODTRIB") == 50) || ((params.isbooCodTrib40() && rsQueIte.getInt("CODTRIB") == 40)) || ((!params.isbooDifParcial() && (rsQueIte.getInt("CODTRIB") == 51)))) {

                      // CODTRIB 50, 40 with booCodTrib40, or 51 without partial deferral are
                      // booked as exempt.
                      insTGFLIV.setProperty("TIPICMS", "2");
                      insTGFLIV.setProperty("ISENTASICMS", iteNota2);

                    } else if ((rsQueIte.getInt("CODTRIB") == 60) || (((rsQueIte.getInt("CODTRIB") == 10) || (rsQueIte.getInt("CODTRIB") == 30) || rsQueIte.getInt("CODTRIB") == 70) && ("E".equals(insTGFLIV.asString("ENTSAI"))) && (!("D".equals(rsQueNota.getString("TIPMOV")))))) {

                      // Same configured-group rule as above, for entries.
                      if ("E".equals((String) insTGFLIV.getProperty("ENTSAI")) && (grupoICMSDecreto5510 > 0) && (grupoICMSDecreto5510 == rsQueIte.getInt("GRUPOICMS"))) {

                        insTGFLIV.setProperty("TIPICMS", rsQueNota.getString("TIPICMS"));
                        insTGFLIV.setProperty("BASEICMS", iteBase2);
                        insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                        insTGFLIV.setProperty("VLRICMS", iteICMS2);
                        insTGFLIV.setProperty("OUTRASICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2));

                      } else {

                        insTGFLIV.setProperty("TIPICMS", "3");
                        insTGFLIV.setProperty("OUTRASICMS", iteNota2);
                      }

                    } else {
                      // ST type A sends the leftover to other; anything else sends it to exempt.
                      if ("A".equals(rsQueIte.getString("TIPSUBST"))) {
                        fIsentasOutras = "OUTRASICMS";
                      } else {
                        fIsentasOutras = "ISENTASICMS";
                      }

                      if (rsQueIte.getInt("CODTRIB") == 20 && ehCFeSat(rsQueNota.getBigDecimal("NUNOTA"))) {
                        insTGFLIV.setProperty("BASEICMS", rsQueIte.getBigDecimal("VLRBASESAT"));
                        insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMSRED"), 2));
                      } else {
                        insTGFLIV.setProperty("BASEICMS", iteBase2);
                        insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                      }

                      insTGFLIV.setProperty("VLRICMS", iteICMS2);

                      // With IPI compensation not separating ICMS, the leftover goes whole to the
                      // chosen column. Otherwise, when the note has an IPI base, the IPI goes to
                      // other and the rest to exempt. An ORIGEM A row with no base but some ICMS
                      // gets zero.
                      if (params.isbooCompensaIPI() && !params.isbooCompensaIPIseparandoICMS()) {
                        insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                      } else if (rsQueNota.getDouble("BASEIPI") > 0) { //Outras e Isentas separadas, a base ipi > 0 é o requisito para separação abaixo
                        if ((iteNota2.compareTo(iteBase2) != 0) && ("N".equals(rsQueNota.getString("IPIINCICMS")))) { //IPI nao compoem base do ICMS
                          insTGFLIV.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract(curVlrIpi), 2));
                        } else {
                          insTGFLIV.setProperty("ISENTASICMS", BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));
                        }
                        insTGFLIV.setProperty("OUTRASICMS", this.curVlrIpi);

                      } else if (("A".equals(insTGFLIV.asString("ORIGEM")) && (iteBase2.compareTo(BigDecimal.ZERO) == 0) && (this.iteICMS2.compareTo(BigDecimal.ZERO) > 0))) {
                        // DIFAL nao contabiliza base de ISENTAs/OUTRAS
                        insTGFLIV.setProperty(fIsentasOutras, BigDecimal.ZERO);
                      } else {
                        insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));

                      }
                    }

                  } else {

                    if ("4".equals(rsQueNota.getString("TIPICMS"))) {
                      fIsentasOutras = "ISENTASICMS";
                    } else {
                      fIsentasOutras = "OUTRASICMS";
                    }

                    insTGFLIV.setProperty("BASEICMS", iteBase2);
                    insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("ALIQICMS"), 2));
                    insTGFLIV.setProperty("VLRICMS", iteICMS2);

                    if (params.isbooCompensaIPI() && iteNota2.compareTo(iteBase2) != 0 && "N".equals(rsQueNota.getString("IPIINCICMS"))) { //IPI nao compoem base do ICMS
                      insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2).subtract(curVlrIpi), 2));
                    } else {
                      insTGFLIV.setProperty(fIsentasOutras, BigDecimalUtil.getRounded(iteNota2.subtract(iteBase2), 2));

                    }
                  }

                }

                // Residue cleanup in one-row-per-item mode. Up to 0.10 on imports with expenses,
                // or exactly +-0.01 (any negative amount for embedded-expense XML purchases) on
                // purchases with destaque or freight, is removed from VLRCTB and totNota and the
                // column is zeroed. Example: VLRCTB 100.01 with OUTRASICMS 0.01 becomes 100.00 and
                // 0.
                if (StringUtils.isNotEmpty(fIsentasOutras) && insTGFLIV.asBigDecimalOrZero(fIsentasOutras).compareTo(BigDecimal.ZERO) != 0 && booGravarSeparado) {
                  if (
                          (insTGFLIV.asBigDecimalOrZero(fIsentasOutras).compareTo(BigDecimal.valueOf(0.1)) <= 0 && "S".equals(rsQueNota.getString("DIGINFIMPORTA")) && (rsQueNota.getBigDecimal("VLRDESTAQUE").add(rsQueNota.getBigDecimal("VLRJURO")).add(rsQueNota.getBigDecimal("VLREMB"))).compareTo(BigDecimal.ZERO) != 0)
                                  || ((Math.abs(insTGFLIV.asDouble(fIsentasOutras)) == 0.01 || (isNotaXmlCompraDespAcessoriasEmbutidas && insTGFLIV.asDouble(fIsentasOutras) < 0)) && "C".equals(rsQueNota.getString("TIPMOV")) && (rsQueNota.getDouble("VLRDESTAQUE") > 0 || rsQueNota.getDouble("VLRFRETE") > 0))
                  ) {
                    insTGFLIV.setProperty("VLRCTB", ((BigDecimal) insTGFLIV.getProperty("VLRCTB")).subtract(insTGFLIV.asBigDecimalOrZero(fIsentasOutras)));
                    totNota = totNota.subtract(insTGFLIV.asBigDecimalOrZero(fIsentasOutras));
                    insTGFLIV.setProperty(fIsentasOutras, BigDecimal.ZERO);
                  }

                }

                // Garantido-integral items without summed expenses copy the item ST, with the base
                // truncated to 4 places. Others use the TGFDIN values when allowed and both are
                // non-zero, else the prorated item values.
                if (rsQueIte.getInt("BASESUBSTIT") != 0) {

                  boolean ehItemGarantidoIntegral = this.booGarantidoIntegral && rsQueIte.getDouble("CODOBSPADRAO") == this.estBib.getFCodObsGarantido();
                  if (ehItemGarantidoIntegral && !this.paramSomarSTDespesasAcessoriasAoGarantidoIntegral) {
                    insTGFLIV.setProperty("BASERETENCAO", BigDecimalUtil.truncate(rsQueIte.getBigDecimal("BASESUBSTIT"), 4));
                    insTGFLIV.setProperty("ICMSRETENCAO", rsQueIte.getBigDecimal("VLRSUBST"));
                    insTGFLIV.setProperty("BASERETENCAOSEMRED", rsQueIte.getBigDecimal("BASESUBSTSEMRED"));
                  } else {
                    ResultSet rsTGFDIN = null;
                    if (podeUsarTGFDIN || (ehItemGarantidoIntegral && this.paramSomarSTDespesasAcessoriasAoGarantidoIntegral)) {
                      rsTGFDIN = getTGFDIN(rsQueNota.getBigDecimal("NUNOTA"), rsQueIte.getBigDecimal("SEQUENCIA"), BigDecimal.valueOf(2), BigDecimal.ZERO, false);
                    }

                    if ((podeUsarTGFDIN || (ehItemGarantidoIntegral && this.paramSomarSTDespesasAcessoriasAoGarantidoIntegral)) && (rsTGFDIN != null) && (rsTGFDIN.next()) && (BigDecimal.ZERO.compareTo(rsTGFDIN.getBigDecimal("BASERED")) != 0) && (BigDecimal.ZERO.compareTo(rsTGFDIN.getBigDecimal("VALOR")) != 0)) {

                      insTGFLIV.setProperty("BASERETENCAO", BigDecimalUtil.truncate(rsTGFDIN.getBigDecimal("BASERED"), 4));
                      insTGFLIV.setProperty("ICMSRETENCAO", BigDecimalUtil.getRounded(rsTGFDIN.getBigDecimal("VALOR"), 2));
                      insTGFLIV.setProperty("BASERETENCAOSEMRED", rsTGFDIN.getBigDecimal("BASE"));
                    } else {
                      insTGFLIV.setProperty("BASERETENCAO", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASESUBSTIT").doubleValue() * indBaseSubstParaCalculo, 2));
                      insTGFLIV.setProperty("ICMSRETENCAO", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("VLRSUBST").doubleValue() * indVlrSubstParaCalculo, 2));
                      insTGFLIV.setProperty("BASERETENCAOSEMRED", BigDecimalUtil.getRounded(rsQueIte.getBigDecimal("BASESUBSTSEMRED").doubleValue() * indBaseSubstSemRedParaCalculo, 2));
                    }


                    JdbcUtils.closeResultSet(rsTGFDIN);
                  }
                }

                // IPI is booked for exits or when origin-based compensation applies. TIPIPI 1
                // gives base and value, 2 books the whole VLRCTB as exempt, anything else as
                // other.
                if ((rsQueIte.getDouble("BASEIPI") > 0) || (rsQueIte.getDouble("VLRIPI") > 0)) {

                  if (("S".equals(rsQueNota.getString("ENTSAI"))) || compensaIpiConsiderandoOrigemProduto(params.isbooCompensaIPI())) {

                    if ("1".equals(rsQueNota.getString("TIPIPI"))) {

                      insTGFLIV.setProperty("BASEIPI", this.curBaseIpi);
                      insTGFLIV.setProperty("ALIQIPI", rsQueIte.getBigDecimal("ALIQIPI"));
                      insTGFLIV.setProperty("VLRIPI", this.curVlrIpi);

                    } else if ("2".equals(rsQueNota.getString("TIPIPI"))) {
                      insTGFLIV.setProperty("ISENTASIPI", insTGFLIV.getProperty("VLRCTB"));
                    } else {
                      insTGFLIV.setProperty("OUTRASIPI", insTGFLIV.getProperty("VLRCTB"));
                    }
                  }
                } else if (compensaIpiConsiderandoOrigemProduto(params.isbooCompensaIPI())) { //Outras e Isentas separadas

                  if (((rsQueIte.getDouble("BASEIPI") > 0) || (rsQueIte.getDouble("VLRIPI") > 0)) && "E".equals(rsQueNota.getString("ENTSAI"))) {
                    if ("2".equals(rsQueNota.getString("TIPIPI"))) { // IPI Isentas = 2
                      insTGFLIV.setProperty("ISENTASIPI", insTGFLIV.getProperty("VLRCTB"));
                    } else {
                      insTGFLIV.setProperty("OUTRASIPI", insTGFLIV.getProperty("VLRCTB"));
                    }
                  } else {
                    // Items without IPI under origin-based compensation are marked exempt for IPI,
                    // with VLRCTB minus the IPI base and value.
                    insTGFLIV.setProperty("TIPIPI", "2"); //IPI Isentas = 2
                    insTGFLIV.setProperty("ISENTASIPI", ((BigDecimal) insTGFLIV.getProperty("VLRCTB")).subtract(this.curBaseIpi).subtract(this.curVlrIpi));
                  }
                }

                setValoresDifalFcp(insTGFLIV, rsQueIte);
                setValoresFCPInterno(insTGFLIV, rsQueIte);
                resolveValoresDeST(insTGFLIV);

                // Advances even when the row is not written. In one-row-per-item mode it is
                // overwritten by the next item's SEQUENCIA.
                intSeq++;

                // Only rows actually written count for the largest-position tracking and the note
                // counters.
                if (ExecLivInstanceVO(insTGFLIV)) {
                  booGravouLivro = true;
                  if ("S".equals(rsQueIte.getString("USOPROD"))) {
                    // Services keep the highest sequence. Products keep the rows with the largest
                    // base, other and exempt; >= means ties and all-zero values pick the later
                    // row. These rows receive the closing adjustments.
                    SeqServico = Math.max(SeqServico, insTGFLIV.asInt("SEQUENCIA"));
                  } else {
                    if (((BigDecimal) insTGFLIV.getProperty("BASEICMS")).doubleValue() >= MaiorBase.doubleValue()) {
                      SeqProduto = ((BigDecimal) insTGFLIV.getProperty("SEQUENCIA")).intValue();
                      MaiorBase = insTGFLIV.asBigDecimal("BASEICMS");
                    }
                    if (((BigDecimal) insTGFLIV.getProperty("OUTRASICMS")).doubleValue() >= curMaiorOutras.doubleValue()) {
                      SeqOutras = insTGFLIV.asInt("SEQUENCIA");
                      curMaiorOutras = insTGFLIV.asBigDecimal("OUTRASICMS");
                    }
                    if (((BigDecimal) insTGFLIV.getProperty("ISENTASICMS")).doubleValue() >= curMaiorIsentas.doubleValue()) {
                      SeqIsentas = ((BigDecimal) insTGFLIV.getProperty("SEQUENCIA")).intValue();
                      curMaiorIsentas = (BigDecimal) insTGFLIV.getProperty("ISENTASICMS");
                    }
                  }

                  // Drives the per-row tolerance computed after the loop.
                  if (insTGFLIV.asBigDecimalOrZero("VLRCTB").compareTo(BigDecimal.ZERO) > 0) {
                    qtdItensComVlrCtbMaiorQueZero++;
                  }
                }
              }
              // for each - lançamentos
            } while (rsQueIte.next());
          } else {
            // nota sem itens: avança para a próxima nota
            continue;
          }
          // The loop ends past the last row; this steps back onto the last item.
          rsQueIte.previous();
          BigDecimal sequencia;

          // Adjustments go to the service row only when the note has services and the product
          // ratio is zero. Otherwise they go to the product row with the largest base.
          if ((SeqServico != 0) && (indTotalServ != 0) && (indTotalParaCalculo == 0)) {
            sequencia = new BigDecimal(SeqServico);
          } else {
            sequencia = new BigDecimal(SeqProduto);
          }

          BigDecimal nunota = rsQueNota.getBigDecimal("NUNOTA");

          // ORIGEM of the last row built for the note. It is used with NUNOTA and sequence to find
          // the rows to adjust.
          String origem = (String) insTGFLIV.getProperty("ORIGEM");

          if (this.booTemDifICMS) {
            gravarTotalDiferencaICMS(origem, nunota.intValue());
          }

          this.iteBase2 = BigDecimal.ZERO;

          this.iteICMS2 = BigDecimal.ZERO;

          BigDecimal difBase;
          BigDecimal difICMS;

          // Base and ICMS gaps are corrected only when some base was booked and the note TIPICMS
          // is not 2 or 3. Otherwise the totals are taken as the note's and only the total can
          // differ.
          if ((MaiorBase.compareTo(BigDecimal.ZERO) != 0) && (!"2".equals(rsQueNota.getString("TIPICMS"))) && (!"3".equals(rsQueNota.getString("TIPICMS")))) {

            difBase = BigDecimalUtil.getRounded(totBase.subtract(rsQueNota.getBigDecimal("BASEICMS")), 2);

            difICMS = BigDecimalUtil.getRounded(totICMS.subtract(rsQueNota.getBigDecimal("VLRICMS")), 2);
          } else {

            totBase = rsQueNota.getBigDecimal("BASEICMS");
            totICMS = rsQueNota.getBigDecimal("VLRICMS");

            difBase = BigDecimal.ZERO;

            difICMS = BigDecimal.ZERO;
          }

          // Positive when the rows exceed the note total. Example: rows 1000.02 against a note of
          // 1000.00 give 0.02 to subtract.
          BigDecimal difTot = BigDecimalUtil.getRounded((totNota.doubleValue()) - curVlrNota.doubleValue(), 2);

          // Tolerances are reset from the defaults for each note; the widenings below apply to
          // this note only.
          this.maxDifVlrCtbPermitido = this.maxDifVlrCtbPadrao;
          this.maxDifBaseIcmsPermitido = this.maxDifBaseIcmsPadrao;
          this.maxDifVlrIcmsPermitido = this.maxDifVlrIcmsPadrao;

          // A rebuilt item value widens the total tolerance by 1. Otherwise, for model 55 XML
          // purchases with no ICMS, IPI or ST base but some accessory expense and a gap above the
          // default, the tolerance becomes 0.005 per row with positive VLRCTB. This replaces the
          // default, so it can also lower it. Example: 4 rows give 0.02.
          if (calculouValorContabilItem) {
            this.maxDifVlrCtbPermitido = this.maxDifVlrCtbPermitido.add(BigDecimal.ONE);
          } else if ((indTotalParaCalculo != 1) && (difTot.abs().compareTo(BigDecimal.ZERO) > 0) && (difTot.abs().compareTo(this.maxDifVlrCtbPermitido) > 0) && (qtdItensComVlrCtbMaiorQueZero > 0) && ("C".equals(rsQueNota.getString("TIPMOV"))) && (rsQueNota.getInt("CODMODDOC") == 55) && ("T".equals(rsQueNota.getString("TOPNFE"))) && (rsQueNota.getBigDecimal("VLRNOTA").compareTo(BigDecimal.ZERO) > 0) && (rsQueNota.getBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0) && (rsQueNota.getBigDecimal("BASEIPI").compareTo(BigDecimal.ZERO) == 0) && (rsQueNota.getBigDecimal("BASESUBSTIT").compareTo(BigDecimal.ZERO) == 0) && (("S".equals(rsQueNota.getString("TIPFRETE")) && rsQueNota.getBigDecimal("VLRFRETE").compareTo(BigDecimal.ZERO) > 0) || (rsQueNota.getBigDecimal("VLRDESTAQUE").compareTo(BigDecimal.ZERO) > 0) || ("S".equals(rsQueNota.getString("TIPIPIEMB")) && rsQueNota.getBigDecimal("VLREMB").compareTo(BigDecimal.ZERO) > 0) || (rsQueNota.getBigDecimal("VLRSEG").compareTo(BigDecimal.ZERO) > 0) || (rsQueNota.getBigDecimal("VLRJURO").compareTo(BigDecimal.ZERO) > 0))) {

            // tolerância de 0,005 por lançamento com valor contábil
            this.maxDifVlrCtbPermitido = BigDecimalUtil.getRounded(qtdItensComVlrCtbMaiorQueZero * 0.005, 2);
          }

          DynamicVO queLiv2VO;
          String msgErro;
          boolean booAjustarOutrasIsentas = false;
          queLiv2VO = null;
          EntitySaver livSaver = EntitySaver.build(livDAO);

          // A gap is fixed in place when it is non-zero and within its tolerance. Base, total and
          // ICMS are each corrected only if their own gap qualifies.
          if ((BigDecimalUtil.getRounded(difBase, 2).abs().doubleValue() > 0) && (BigDecimalUtil.getRounded(difBase, 2).abs().doubleValue() <= BigDecimalUtil.getRounded(this.maxDifBaseIcmsPermitido, 2).doubleValue())
                  || ((BigDecimalUtil.getRounded(difTot, 2).abs().doubleValue() > 0) && (BigDecimalUtil.getRounded(difTot, 2).abs().doubleValue() <= BigDecimalUtil.getRounded(this.maxDifVlrCtbPermitido, 2).doubleValue()))
                  || ((BigDecimalUtil.getRounded(difICMS, 2).abs().doubleValue() > 0) && (BigDecimalUtil.getRounded(difICMS, 2).abs().doubleValue() <= BigDecimalUtil.getRounded(this.maxDifVlrIcmsPermitido, 2).doubleValue()))) {

            EntityQuery eq = EntityQuery.build(livDAO);
            queLiv2VO = eq.forUpdate().where("NUNOTA = ? AND SEQUENCIA = ? AND ORIGEM = ?").param(nunota).param(sequencia).param(origem).maxResults(1).result();
            // A missing target row either records the message and skips the note uncounted, or
            // aborts the run, depending on paramPermiteGerarComNotaErradaNoPeriodo.
            if (queLiv2VO == null) {
              msgErro = "Nota com número único : " + nunota.toString() + " Tip.Movto: " + rsQueNota.getString("TIPMOV") + ", não gerou registro no livro. Deve estar errada.";
              if (paramPermiteGerarComNotaErradaNoPeriodo) {
                this.lisMSG.add(msgErro);
                continue;
              } else {
                throw new Exception(msgErro);
              }
            }

            // The base gap is moved into exempt or other so the row still adds up. Example: a gap
            // of 0.01 turns BASEICMS 500.01 into 500.00 and ISENTASICMS 20.00 into 20.01.
            if ((difBase.abs().compareTo(BigDecimal.ZERO) > 0) && (difBase.abs().compareTo(this.maxDifBaseIcmsPermitido) <= 0)) {
              queLiv2VO.setProperty("BASEICMS", queLiv2VO.asBigDecimal("BASEICMS").subtract(difBase));
              totBase = rsQueNota.getBigDecimal("BASEICMS");
              if ((queLiv2VO.asBigDecimalOrZero("ISENTASICMS").compareTo(BigDecimal.ZERO) > 0) && ((queLiv2VO.asBigDecimalOrZero("ISENTASICMS").add(difBase).compareTo(BigDecimal.ZERO) > 0))) {
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("ISENTASICMS").add(difBase));
              } else if ((queLiv2VO.asBigDecimalOrZero("OUTRASICMS").compareTo(BigDecimal.ZERO) > 0) && ((queLiv2VO.asBigDecimalOrZero("OUTRASICMS").add(difBase).compareTo(BigDecimal.ZERO) > 0))) {
                queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("OUTRASICMS").add(difBase));
              }
            }
            if ((difTot.abs().compareTo(BigDecimal.ZERO) > 0) && (difTot.abs().compareTo(this.maxDifVlrCtbPermitido) <= 0)) {

              BigDecimal curVlrCtbAnterior = queLiv2VO.asBigDecimal("VLRCTB");
              // A row that is all other or all exempt has both values reduced together.
              if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("VLRCTB")).compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS"))) == 0)) {
                queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
                queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("VLRCTB"));

              } else if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("VLRCTB")).compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS"))) == 0)) {
                queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("VLRCTB"));

              } else if ((queLiv2VO.asBigDecimal("SEQUENCIA").intValue() == SeqProduto) && ((difBase.abs().compareTo(BigDecimal.ZERO) == 0)) && ((queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) > 0)) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("BASEICMS")).compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("VLRCTB"))) == 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS")).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS")).compareTo(BigDecimal.ZERO) == 0)) {

                // o ajuste do valor contábil é feito adiante, nas outras/isentas
                booAjustarOutrasIsentas = true;

              } else {
                // Exempt or other is touched only when it equals the gap exactly, which zeroes it.
                queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
                if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS")).compareTo(BigDecimal.ZERO) > 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASICMS")).subtract(difTot).compareTo(BigDecimal.ZERO) == 0)) {
                  queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("ISENTASICMS").subtract(difTot));

                } else if ((BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS")).compareTo(BigDecimal.ZERO) > 0) && (BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASICMS")).subtract(difTot).compareTo(BigDecimal.ZERO) == 0)) {
                  queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("OUTRASICMS").subtract(difTot));

                }
              }

              // IPI columns that equalled the old VLRCTB follow it. totNota is set to the note
              // total so the closing check does not fix the same gap again.
              if (!booAjustarOutrasIsentas) {
                if (curVlrCtbAnterior.compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("OUTRASIPI"))) == 0) {
                  queLiv2VO.setProperty("OUTRASIPI", curVlrCtbAnterior.subtract(difTot));
                } else if (curVlrCtbAnterior.compareTo(BigDecimalUtil.getValueOrZero(queLiv2VO.asBigDecimal("ISENTASIPI"))) == 0) {
                  queLiv2VO.setProperty("ISENTASIPI", curVlrCtbAnterior.subtract(difTot));
                }
                totNota = new BigDecimal(curVlrNota.doubleValue());
              }
            }
            if ((difICMS.abs().compareTo(BigDecimal.ZERO) > 0) && (difICMS.abs().compareTo(this.maxDifVlrIcmsPermitido) <= 0)) {
              queLiv2VO.setProperty("VLRICMS", queLiv2VO.asBigDecimal("VLRICMS").subtract(difICMS));
              totICMS = rsQueNota.getBigDecimal("VLRICMS");
            }
            livSaver.update(queLiv2VO);
          }

          // booAjustarOutrasIsentas is set only inside the block above, so queLiv2VO is the row
          // loaded there. With no exempt or other anywhere in the note, the gap comes off that
          // row's value and base (the base is kept when it came from TGFDIN). Otherwise the gap
          // goes to the row with the largest other, or else the largest exempt.
          if (booAjustarOutrasIsentas) {

            if ((BigDecimalUtil.getRounded(curMaiorOutras, 2).compareTo(BigDecimal.ZERO) == 0) && (BigDecimalUtil.getRounded(curMaiorIsentas, 2).compareTo(BigDecimal.ZERO) == 0)) {
              if (!usouBaseIcmsDaTGFDIN) {
                queLiv2VO.setProperty("BASEICMS", queLiv2VO.asBigDecimal("BASEICMS").subtract(difTot));
              }
              queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));

              livSaver.update(queLiv2VO);

              totNota = BigDecimal.valueOf(curVlrNota.doubleValue());

            } else {

              if (curMaiorOutras.compareTo(BigDecimal.ZERO) > 0) {
                sequencia = new BigDecimal(SeqOutras);
              } else {
                sequencia = new BigDecimal(SeqIsentas);
              }
              EntityQuery eq = EntityQuery.build(livDAO);
              queLiv2VO = eq
                      .forUpdate()
                      .where("NUNOTA = ? AND SEQUENCIA = ? AND ORIGEM = ?")
                      .param(nunota)
                      .param(sequencia)
                      .param(origem)
                      .maxResults(1)
                      .result();
              if (queLiv2VO == null) {
                msgErro = "Nota com número único : " + nunota.toString() + " Tip.Movto: " + rsQueNota.getString("TIPMOV") + ", não gerou registro no livro. Deve estar errada.";

                if (paramPermiteGerarComNotaErradaNoPeriodo) {
                  this.lisMSG.add(msgErro);
                  continue;
                } else {
                  throw new Exception(msgErro);
                }
              }

              if ((queLiv2VO.asBigDecimal("VLRCTB").compareTo(queLiv2VO.asBigDecimal("OUTRASIPI")) == 0)) {
                queLiv2VO.setProperty("OUTRASIPI", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
              } else if ((queLiv2VO.asBigDecimal("VLRCTB").compareTo(queLiv2VO.asBigDecimal("ISENTASIPI")) == 0)) {
                queLiv2VO.setProperty("ISENTASIPI", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));
              }

              queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(difTot));

              if (curMaiorOutras.compareTo(BigDecimal.ZERO) > 0) {
                if ((queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0)) {
                  queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("VLRCTB"));
                } else {
                  queLiv2VO.setProperty("OUTRASICMS", queLiv2VO.asBigDecimal("OUTRASICMS").subtract(difTot));

                }
              } else if ((queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) == 0)) {
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("VLRCTB"));
              } else {
                queLiv2VO.setProperty("ISENTASICMS", queLiv2VO.asBigDecimal("ISENTASICMS").subtract(difTot));
              }

              livSaver.update(queLiv2VO);
              // Points back at the largest-base row for the closing check.
              sequencia = BigDecimal.valueOf(SeqProduto);

              totNota = BigDecimal.valueOf(curVlrNota.doubleValue());
            }
          }

          // INCLUI ITEM COM DIFERENÇA DE VALOR.
          totNota = BigDecimalUtil.getRounded(totNota, 2);

          // DESDE QUE NÃO SEJA ITEM SEM CONTABILIZAR VALOR DO TOTAL DA NOTA
          if (!("N".equals(rsQueNota.getString("VALTOTNOTAGERLIV"))) && (BigDecimalUtil.getRounded(totBase, 2).compareTo(BigDecimalUtil.getRounded(rsQueNota.getBigDecimal("BASEICMS"), 2)) != 0 || (BigDecimalUtil.getRounded(totNota, 2).compareTo(BigDecimalUtil.getRounded(new BigDecimal(curVlrNota.doubleValue()), 2)) != 0))) {

            // Reached when the base or the total still differs from the note, unless
            // VALTOTNOTAGERLIV is N.
            EntityQuery eq = EntityQuery.build(livDAO);
            queLiv2VO = eq.forUpdate().where("NUNOTA = ? AND SEQUENCIA = ? AND ORIGEM = ?").param(nunota).param(sequencia).param(origem).maxResults(1).result();
            if (queLiv2VO == null) {
              msgErro = "Nota com número único : " + nunota.toString() + " Tip.Movto: " + rsQueNota.getString("TIPMOV") + ", não gerou registro no livro. Deve estar errada.";
              if (paramPermiteGerarComNotaErradaNoPeriodo) {
                this.lisMSG.add(msgErro);
                continue;
              } else {
                throw new Exception(msgErro);
              }
            }

            // A discount between 0 and 0.09 is taken off the target row's base and value. ICMS is
            // corrected only while the base stays positive.
            if (rsQueNota.getDouble("VLRDESCTOT") > 0 && rsQueNota.getDouble("VLRDESCTOT") < 0.09) {
              // desconto pequeno: abate do próprio lançamento em vez de gerar o lançamento de diferença
              queLiv2VO.setProperty("BASEICMS", queLiv2VO.asBigDecimal("BASEICMS").subtract((rsQueNota.getBigDecimal("VLRDESCTOT"))));

              if (queLiv2VO.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) > 0) {
                queLiv2VO.setProperty("VLRICMS", queLiv2VO.asBigDecimal("VLRICMS").subtract(rsQueNota.getBigDecimal("VLRICMS").subtract(totICMS)));
              }

              queLiv2VO.setProperty("VLRCTB", queLiv2VO.asBigDecimal("VLRCTB").subtract(rsQueNota.getBigDecimal("VLRDESCTOT")));

              livSaver.update(queLiv2VO);

            } else {

              // Otherwise the leftover becomes its own row with sequence 9999, holding the
              // remaining base, ICMS and value, with value minus base as exempt.
              this.intSeq = 9999;

              insTGFLIV = incluiNota();

              if (insTGFLIV != null) {

                insTGFLIV.setProperty("BASEICMS", rsQueNota.getBigDecimal("BASEICMS").subtract(totBase));

                if (insTGFLIV.asBigDecimal("BASEICMS").compareTo(BigDecimal.ZERO) > 0) {

                  insTGFLIV.setProperty("VLRICMS", rsQueNota.getBigDecimal("VLRICMS").subtract(totICMS));

                  // divide(..., 2) keeps the scale of VLRICMS and uses rounding mode 2
                  // (ROUND_CEILING). The rate is that quotient times 100, rounded to a whole
                  // number. Example: 1.80 / 10.00 gives 0.18 and a rate of 18.
                  insTGFLIV.setProperty("ALIQICMS", BigDecimalUtil.getRounded((((BigDecimal) insTGFLIV.getProperty("VLRICMS")).divide((BigDecimal) insTGFLIV.getProperty("BASEICMS"), 2)).multiply(BigDecimal.valueOf(100)), 0));
                }

                insTGFLIV.setProperty("VLRCTB", new BigDecimal(curVlrNota.doubleValue() - (totNota.doubleValue())));
                insTGFLIV.setProperty("ISENTASICMS", ((BigDecimal) insTGFLIV.getProperty("VLRCTB")).subtract((BigDecimal) insTGFLIV.getProperty("BASEICMS")));

                if (ExecLivInstanceVO(insTGFLIV)) {
                  booGravouLivro = true;
                }
              }
            }
          }
          // A note counts only if some row was written, and transfers are counted apart.
          // isGerarEnquadroArt227 stays true once any written note has ENQART227 S.
          if (booGravouLivro) {
            if (!isGerarEnquadroArt227) {
              isGerarEnquadroArt227 = "S".equals(rsQueNota.getString("ENQART227"));
            }
            if ("T".equals(rsQueNota.getString("TIPMOV"))) {
              intContTransf++;
            } else {
              intCont++;
            }
          }

        } finally {
          // Also runs for every continue above, so the item cursor is closed before the next note.
          JdbcUtils.closeResultSet(rsQueIte);
          rsQueIte = null;
        }
      }

      //Verifica se não é data e sim uma nota especifica
      if (!booGerarDiario || BigDecimal.ZERO.compareTo(params.getNunota()) != 0) {
        break;
      }

      // Moves to the next day at midnight; the while compares against the truncated final date.
      dat_Ini = new Timestamp(TimeUtils.clearTime(TimeUtils.add(dat_Ini.getTime(), 1, Calendar.DATE)));

    }

    this.lisMSG.add("\n" + (String.format("%d nota(s) gerada(s).", intCont)));

    if (intContTransf > 0) {
      this.lisMSG.add("\n" + (String.format("%d nota(s) de transferência(s) gerada(s).", intContTransf)));
    }
    if (intContCompl > 0) {
      this.lisMSG.add("\n" + (String.format("%d nota(s) de complemento gerada(s).", intContCompl)));
    }

    if (cont9999 != 0) {
      this.lisMSG.add("\n" + cont9999
              + " lançamentos com diferença no fechamento dos valores." + "\n"
              + "Use o filtro \"Notas com diferença na geração do Livro\" da seleção das Centrais para verificar e corrigir as notas de origem.");
    }

    MonitorLiv.getCurrentJobInfo().setTotalNotas(BigDecimal.valueOf(intCont));


    // Observation rows are generated once, after all days.
    if (params.isbooGeraObsSaida()) {
      MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
      gerarNotasObsSaidas(params);
    }

    // booGravarSeparado holds the flag of the last note read, not of every note.
    if (this.booGravarSeparado && isGerarEnquadroArt227) {

      ajusteAutomaticoIpi(params);

    }

    lisMSG.add(formatTempoExecucao(tempoInicio));

  }

}
