package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.core.EntitySaver;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdtare.LivDTare;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.persistence.ResultSetDecorator;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LivDGerService {

  private final JdbcWrapper jdbc;
  private final boolean booJC;
  private final boolean booIN673;
  private final BigDecimal dobRECMINTARE;
  private final List<String> lisMSG;
  private NativeSqlDecorator queTotalDifIcms;
  private NativeSqlDecorator queTemKit;
  private EntityDAO livDAO;
  ResultSetDecorator rsQueIte = null;
  ResultSetDecorator rsQueNota = null;
  private boolean fBooCompensaIPI;
  private boolean booGravarSeparado;
  private boolean booTemREAICMS;
  private String strDifICMS;
  private int cont9999;
  private Double indTotalServ;
  private Double indTotalParaCalculo;
  private Double indBaseICMSParaCalculo;
  private Double indVlrICMSParaCalculo;
  private Double indBaseSubstParaCalculo;
  private Double indVlrSubstParaCalculo;
  private LivDTare dmTare = null;
  List<String> lisTOPTRATAPLIVENT = new ArrayList<>();
  Set<String> origProdCompensaIPI = new HashSet<>();
  Map<BigDecimal, Boolean> cacheNotaTemKit = new HashMap<>();

  /**
   * The parameter is a comma list; each entry is trimmed, so "0, 1" yields {"0", "1"}.
   */
  private void montaListaOrigensProdutoCompensarIPI() throws Exception {
    if (fBooCompensaIPI) {
      String origensProduto = MGECoreParameter.getParameterAsString("origens.produto.para.compensar.ipi.livro.fiscal");
      if (StringUtils.isNotEmpty(origensProduto)) {
        String[] listaOrigens = origensProduto.split(",");
        for (String origemProd : listaOrigens) {
          origProdCompensaIPI.add(StringUtils.trim(origemProd));
        }
      }
    }
  }

  /**
   * With separate recording on, a non-empty origin set and a current item row, IPI is compensated
   * only when requested and the item's trimmed ORIGPROD is listed; otherwise the flag passes
   * through unchanged.
   */
  private boolean compensaIpiConsiderandoOrigemProduto(boolean compensaIpi) throws Exception {
    if (booGravarSeparado && origProdCompensaIPI != null && !origProdCompensaIPI.isEmpty() && rsQueIte != null) {
      if (compensaIpi && origProdCompensaIPI.contains(StringUtils.trim(rsQueIte.getString("ORIGPROD")))) {
        return Boolean.TRUE;
      } else {
        return Boolean.FALSE;
      }
    } else {
      return compensaIpi;
    }
  }

  /**
   * Walks to the end and then rewinds with first(), so the result set must be scrollable; counting
   * starts at 1, not 0.
   */
  private int count_ite_produtos_nota(ResultSet rsitens) throws Exception {
    int count = 1;
    while (rsitens.next())
      count++;
    rsitens.first();
    return count;
  }


  /**
   * Caches both true and false per NUNOTA, so the kit query runs at most once per note.
   */
  private boolean temKit(BigDecimal nunota) throws Exception {
    Boolean result = cacheNotaTemKit.get(nunota);
    if (result != null)
      return result;

    ResultSet rsTemKit = null;

    try {
      queTemKit.setNamedParameter("NUNOTA", nunota);
      rsTemKit = queTemKit.executeQuery();
      result = rsTemKit.next();
      cacheNotaTemKit.put(nunota, result);
    } finally {
      JdbcUtils.closeResultSet(rsTemKit);
    }
    return result;
  }


  private void gerarNotasObsSaidas(LivGerSPBean params) throws Exception {
    long intCont = 0;
    CallableStatement stpGerLivObsSaidas = null;
    try {
      stpGerLivObsSaidas = jdbc.getConnection().prepareCall("{ call Stp_Gerar_Livro_Obs_Saidas(?,?,?,?,?,?) }");
      stpGerLivObsSaidas.setDate(1, new Date(params.getData_inicio().getTime()));
      // The day after the final date is passed, so the procedure receives a bound one day past the
      // period.
      stpGerLivObsSaidas.setDate(2, new Date(XBase.addDayDateTime(params.getData_final(), 1).getTime()));
      stpGerLivObsSaidas.setBigDecimal(3, params.getCod_empresa());
      stpGerLivObsSaidas.setBigDecimal(4, params.getCod_empresa_dest());
      stpGerLivObsSaidas.setBigDecimal(5, params.getNunota());
      stpGerLivObsSaidas.registerOutParameter(6, Types.INTEGER);
      stpGerLivObsSaidas.execute();
      // Out parameter 6 holds the number of notes generated; the message is added only when it is
      // positive.
      intCont = stpGerLivObsSaidas.getInt(6);
    } finally {
      PersistenceHelper.releaseResources(stpGerLivObsSaidas);
    }

    if (intCont > 0) {
      this.lisMSG.add(String.format("\n%d nota(s) do livro de entradas, gerada(s) na observa\u00e7\u00e3o do livro de sa\u00eddas. ", intCont));
    }
  }

  /**
   * Returns true whenever the row passes the filter below, even when the insert hit an existing
   * key, because result is set to true after the insert block.
   */
  private boolean ExecLivInstanceVO(DynamicVO vo) throws Exception {//NOSONAR
    // CODCFO is parsed from its text form and written back as a BigDecimal, so a non-integer text
    // such as "5102.0" throws NumberFormatException here.
    long codCFO = Long.parseLong(vo.getProperty("CODCFO").toString());
    vo.setProperty("CODCFO", BigDecimal.valueOf(codCFO));

    boolean result = false;

    // Entries with all values zeroed (outside the listed CFOPs) and transfers of the listed TOPs are skipped
    if (!(!"A".equals(rsQueNota.getString("STATUSNFE")) &&
            !"A".equals(rsQueNota.getString("STATUSCTE")) &&
            vo.asDouble("BASEICMS") == 0 &&
            vo.asDouble("VLRICMS") == 0 &&
            vo.asDouble("VLRIPI") == 0 &&
            vo.asDouble("VLRCTB") == 0 &&
            vo.asDouble("ISENTASICMS") == 0 &&
            vo.asDouble("OUTRASICMS") == 0 &&
            codCFO != 1302 &&
            codCFO != 1303 &&
            codCFO != 1409 &&
            codCFO != 1601 &&
            codCFO != 1602 &&
            codCFO != 1603 &&
            codCFO != 1604 &&
            codCFO != 1910 &&
            codCFO != 1949 &&
            codCFO != 2302 &&
            codCFO != 2303 &&
            codCFO != 2409 &&
            codCFO != 2910 &&
            codCFO != 2949 &&
            codCFO != 5409 &&
            codCFO != 5601 &&
            codCFO != 5602 &&
            codCFO != 5603 &&
            codCFO != 5910 &&
            codCFO != 5949 &&
            codCFO != 6910 &&
            codCFO != 6949 &&
            codCFO != 6409 &&
            !("S".equals(rsQueNota.getString("COMPLEMENTO")) && ("E".equals(rsQueNota.getString("ATUALEST")) || "B".equals(rsQueNota.getString("ATUALEST"))))) &&
            !(
                    ("T".equals(rsQueNota.getString("TIPMOV")) && "S".equals(vo.asString("ENTSAI"))) &&
                            lisTOPTRATAPLIVENT.contains(rsQueNota.getString("CODTIPOPER"))
            )
    ) {
      if ("E".equals(vo.getProperty("ORIGEM")) &&
              !booJC &&
              (
                      codCFO == 1601 ||
                              codCFO == 1602 ||
                              codCFO == 1603 ||
                              codCFO == 1604 ||
                              codCFO == 5601 ||
                              codCFO == 5602 ||
                              codCFO == 5603 ||
                              codCFO == 1949 ||
                              codCFO == 2949 ||
                              codCFO == 5949 ||
                              codCFO == 6949 ||
                              codCFO == 199 ||
                              codCFO == 299 ||
                              codCFO == 599 ||
                              codCFO == 699
              )
      ) {
        // Appends DESCROPER, adding "; " only when the existing observation is not blank.
        vo.setProperty("OBSERVACAO", vo.asString("OBSERVACAO") + (vo.asString("OBSERVACAO").trim().length() == 0 ? "" : "; ") + rsQueNota.getString("DESCROPER"));
      }

      // For ORIGEM "A", negative exempt and other amounts are clamped to zero.
      if ("A".equals(vo.asString("ORIGEM"))) {
        if (vo.asDouble("ISENTASICMS") < 0)
          vo.setProperty("ISENTASICMS", BigDecimal.ZERO);
        if (vo.asDouble("OUTRASICMS") < 0)
          vo.setProperty("OUTRASICMS", BigDecimal.ZERO);
      }

      // Counts rows recorded with sequence 9999.
      if (((BigDecimal) vo.getProperty("SEQUENCIA")).intValue() == 9999) {
        this.cont9999++;
      }

      try {
        result = this.queLivPostInstanceVO(vo);
      } catch (Exception e) {//NOSONAR
        //Essa PK ja foi inserida
        if (e.getMessage() == null || !e.getMessage().contains("PK_"))
          throw e;
      }

      //Inicio gerar tare para notas de entrada
      if ("E".equals(vo.getProperty("ORIGEM"))) {
        DynamicVO empVO = this.getEmpresaVO(rsQueNota.getBigDecimal("CODEMP"));
        // TARE applies under IN673, or when the company has RECMINTARE "S" and a positive
        // dobRECMINTARE.
        boolean booTemTare = !this.booIN673 && "S".equals(empVO.asString("RECMINTARE")) && this.dobRECMINTARE.compareTo(BigDecimal.ZERO) > 0;
        if (booTemTare || this.booIN673) {
          Double ind = 0.;
          // Items with USOPROD "S" use the service total as the proportion index.
          if ("S".equals(rsQueIte.getString("USOPROD"))) {
            ind = indTotalServ;
          } else {
            ind = indTotalParaCalculo;
          }

          // Both branches test the same substring match, so "DF" and "GO" qualify when ENTSAI is S
          // or E; UFORIGEM must be non-null or indexOf throws.
          if (
                  (
                          "S".equals(vo.getProperty("ENTSAI")) &&
                                  "DF-GO".indexOf((String) vo.getProperty("UFORIGEM")) > -1
                  )
                          ||
                          (
                                  "E".equals(vo.getProperty("ENTSAI")) &&
                                          "DF-GO".indexOf((String) vo.getProperty("UFORIGEM")) > -1
                          )
          ) {
            dmTare.gerarTare(vo, rsQueIte, ind, indBaseICMSParaCalculo, indVlrICMSParaCalculo,
                    indBaseSubstParaCalculo, indVlrSubstParaCalculo, booGravarSeparado);
          }
          // REAICMS applies to DF-origin rows on ENTSAI "S" or DF-destination rows on ENTSAI "E",
          // only when the company has TEMREAICMS "S".
          if (booTemREAICMS && "S".equals(empVO.asString("TEMREAICMS")) &&
                  (
                          ("DF".equals(vo.getProperty("UFORIGEM")) && "S".equals(vo.getProperty("ENTSAI"))) ||
                                  ("DF".equals(vo.getProperty("UFDESTINO")) && "E".equals(vo.getProperty("ENTSAI")))
                  )
          ) {
            dmTare.gerarREAICMS(vo);
          }
        }
      }
      //Final gerar tare para notas de entrada

      result = true;
    }

    return result;
  }

  private void gravarTotalDiferencaICMS(String origem, int nuNota) throws Exception {
    ResultSet rsQueTotalDifIcms = null;
    try {
      queTotalDifIcms.setNamedParameter("NUNOTA", new BigDecimal(nuNota));
      queTotalDifIcms.setNamedParameter("ORIGEM", origem);
      rsQueTotalDifIcms = queTotalDifIcms.executeQuery();
      if (rsQueTotalDifIcms != null) {
        rsQueTotalDifIcms.next();
        if (rsQueTotalDifIcms.getDouble("DIFICMS") != 0) {
          EntitySaver livSaver = EntitySaver.build(livDAO);
          EntityQuery eq = EntityQuery.build(livDAO);
          // Locks the row for update before changing its observation.
          DynamicVO livVO = eq.forUpdate().where("NUNOTA = ? AND ORIGEM = ? AND SEQUENCIA = 1").param(nuNota).param(origem).maxResults(1).result();

          // The note goes only on the sequence 1 row and is skipped if already present, so
          // repeated runs do not append it twice; DIFICMS 12.5 is written as "12.50".
          if (livVO != null && !StringUtils.getNullAsEmpty(livVO.asString("OBSERVACAO")).contains(strDifICMS)) {
            livVO.setProperty("OBSERVACAO", StringUtils.getNullAsEmpty(livVO.asString("OBSERVACAO")) + " " + StringUtils.getNullAsEmpty(strDifICMS) + " " + StringUtils.formatNumeric("0.00", rsQueTotalDifIcms.getBigDecimal("DIFICMS")));
            livSaver.update(livVO);
          }
        }
      }
    } finally {
      JdbcUtils.closeResultSet(rsQueTotalDifIcms);
    }
  }

  /**
   * The given total is split so ISENTAS plus OUTRAS equals valor: with valor 100 and OUTRASICMS
   * 30, tipo "I" sets ISENTASICMS to 70 and TIPICMS to "2"; any other tipo fills OUTRASICMS and
   * sets "3".
   */
  private void tudoIsentasOutras(BigDecimal valor, String tipo, DynamicVO vo) {
    if ("I".equals(tipo)) {
      vo.setProperty("TIPICMS", "2");
      vo.setProperty("ISENTASICMS", valor.subtract(vo.asBigDecimal("OUTRASICMS")));
    } else {
      vo.setProperty("TIPICMS", "3");
      vo.setProperty("OUTRASICMS", valor.subtract(vo.asBigDecimal("ISENTASICMS")));
    }
  }

}
