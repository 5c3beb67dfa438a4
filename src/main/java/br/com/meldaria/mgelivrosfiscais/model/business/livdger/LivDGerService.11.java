package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livdger.sql.LoaderLivDGerSql;
import br.com.meldaria.mgelivrosfiscais.model.job.MonitorLiv;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.XBase;
import br.com.meldaria.modelcore.comercial.impostos.DadosCalculoDifICMS;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class LivDGerService {
  private final JdbcWrapper jdbc;
  private final List<String> lisMSG;

  EntityFacade entityFacade;
  private String strDifICMS;
  private String UFPar, UFEmp;
  BigDecimal fIntCodEmp = BigDecimal.ZERO;
  private ImpostosHelpper impostoHelper = null;

  // Data a partir da qual os CT-es de entrada devem ter as cidades de início e fim informadas.
  private final Timestamp dat01012018;

  public void gerarFinanceiro(LivGerSPBean params) throws Exception {
    long fIntTotalRegistros = 0;
    long tempoInicio = System.currentTimeMillis();

    boolean infUltFat = MGECoreParameter
        .getParameterAsBoolean("liv.gerar.livro.fiscal.financeiros.via.procedure");
    // When this parameter is on, a stored procedure does all the work and the method returns
    // early. The period is not deleted here, the row loop does not run, and the total comes from
    // output parameter 5.
    if (infUltFat) {

      // exeutar procedure e ajustar parâmetros
      CallableStatement stpGerLivFin = jdbc.getConnection()
          .prepareCall("{ call Stp_Gerar_Livro_Fin(?,?,?,?,?) }");
      try {
        stpGerLivFin.setDate(1, new java.sql.Date(params.getData_inicio().getTime()));
        // The end date is moved one day ahead before it is passed to the procedure.
        stpGerLivFin.setDate(2, new java.sql.Date(
            XBase.addDayDateTime((params.getData_final()), 1).getTime()));
        stpGerLivFin.setInt(3, params.getCod_empresa().intValue());
        stpGerLivFin.setInt(4, params.getCod_empresa_dest().intValue());
        stpGerLivFin.registerOutParameter(5, Types.INTEGER);
        stpGerLivFin.execute();
        fIntTotalRegistros = stpGerLivFin.getInt(5);
      } finally {
        PersistenceHelper.releaseResources(stpGerLivFin);
      }

      MonitorLiv.getCurrentJobInfo().setTotalFinanceiro(BigDecimal.valueOf(fIntTotalRegistros));
      lisMSG.add(String.format("%d financeiro(s) gerado(s). " + formatTempoExecucao(tempoInicio),
          fIntTotalRegistros));
      return;
    }

    // Recupera a empresa e exclui o livro financeiro do período.
    fIntCodEmp = params.getCod_empresa();

    // The period's book is deleted before regeneration, so rerunning a period does not duplicate
    // rows. The deletion uses fIntCodEmp, which must be assigned first.
    removeLivroFinanceiro(params);

    // CONVERSÃO PARA VO
    DynamicVO empVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
        params.getCod_empresa());
    boolean gerarTitulosRenegFrete = MGECoreParameter
        .getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");

    // Se flag de compensação de IPI habilitada para a empresa atual.
    boolean compensaIPI = "S".equals(empVO.asString("COMPIPI"));

    NativeSql queFin = null, insLiv = null, queUfCid = null;
    ResultSet rsQueFin = null;

    try {
      queFin = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDGerSql.class, "queFin.sql");
      queFin.setNamedParameter("DTINI", new java.sql.Date(params.getData_inicio().getTime()));
      // The end is a day-only exclusive bound. For example, a final date of 31/01 14:30 is
      // truncated to 31/01 and moved to 01/02, so the whole last day is included.
      queFin.setNamedParameter("DTFIM",
          new java.sql.Date(XBase.addDayDateTime(XBase.trunc(params.getData_final()), 1).getTime()));
      queFin.setNamedParameter("CODEMP", params.getCod_empresa());
      queFin.setNamedParameter("CODEMPDEST", params.getCod_empresa_dest());
      queFin.setNamedParameter("FRETERENEG", gerarTitulosRenegFrete ? "S" : "N");
      queFin.setNamedParameter("NUFIN", BigDecimalUtil.getValueOrZero(params.getNunota()));

      rsQueFin = queFin.executeQuery();
      insLiv = PersistenceHelper.createNativeSQL(jdbc, LoaderLivDGerSql.class, "insTGFLIV.sql");
      // Rows are sent in batches of 200. flushBatchTail after the loop sends the remainder.
      insLiv.setBatchUpdateSize(200);
      insLiv.setReuseStatements(true);
      inicializaLivroFinanceiro(insLiv);

      // Modelos de documento de CT-e.
      final List<Integer> modelosCTe = Arrays.asList(8, 57, 67);
      // Caches the UF per city code across all rows, so each city is queried at most once while it
      // is found.
      final Map<Integer, String> ufPorCidade = new HashMap<>();
      queUfCid = new NativeSql(jdbc);
      queUfCid.appendSql(
          "SELECT UF.UF FROM TSICID CID, TSIUFS UF WHERE CID.CODCID = :CODCID AND CID.UF = UF.CODUF");
      queUfCid.setReuseStatements(true);

      while (rsQueFin.next()) {

        MonitorLiv.getCurrentJobInfo().isJobCanceledRunning();
        final boolean livroEntrada = "E".equals(rsQueFin.getString("ATUALLIVFIS"));

        Timestamp dhMov;
        // Entry books use the entry/exit date when present, otherwise the negotiation date. The
        // time is cleared, so DHMOV and DTFILT hold only the day.
        if (livroEntrada && rsQueFin.getTimestamp("DTENTSAI") != null) {
          dhMov = TimeUtils.clearTime(rsQueFin.getTimestamp("DTENTSAI"));
        } else {
          dhMov = TimeUtils.clearTime(rsQueFin.getTimestamp("DTNEG"));
        }
        String chaveCTe = rsQueFin.getString("CHAVECTE");
        boolean ehDocCte = modelosCTe.contains(rsQueFin.getInt("CODMODDOC"));

        // These are taken from the row first. The XML lookup below may overwrite them, and later
        // checks read the values back from insLiv, not from the result set.
        insLiv.setNamedParameter("CODCIDINICTE", rsQueFin.getBigDecimal("CODCIDINICTE"));
        insLiv.setNamedParameter("CODCIDFIMCTE", rsQueFin.getBigDecimal("CODCIDFIMCTE"));

        /*
         * Modelos de documento de CT-e, verifica se as cidades de início e fim do CT-e estão nulas,
         * se estiverem, tenta preencher com os dados encontrados na nota a partir da importação do
         * XML de CT-es
         */
        if (livroEntrada && StringUtils.isNotEmpty(chaveCTe)
            && (rsQueFin.getBigDecimal("CODCIDINICTE") == null
                || rsQueFin.getBigDecimal("CODCIDFIMCTE") == null)
            && ehDocCte && !dhMov.before(dat01012018)) {
          // The rule applies to entry CT-e documents with an access key, from dat01012018 on, that
          // are missing a start or end city. Both cities must then come from the imported XML, or
          // the whole generation stops with an exception naming the NUNOTA.
          boolean encontrouCidadesPelaImportacaoXml = false;
          Collection<?> ctesImportados =
              entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLNotas",
                  "this.CHAVEACESSO = ?", new Object[]{chaveCTe}));
          if (!ctesImportados.isEmpty()) {
            DynamicVO cteXmlVO = (DynamicVO) ctesImportados.iterator().next();
            // Faz a leitura do XML
            SAXBuilder sax = new SAXBuilder();
            // External entities are disabled, so parsing the stored XML does not resolve external
            // references.
            sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
            sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document cteDoc = sax.build(new CharArrayReader(cteXmlVO.asClob("XML")));
            Element cteElement = cteDoc.getRootElement();

            // Navegando no XML encontra os códigos dos municípios de partida e de destino
            String codMunicipioInicio = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunIni");
            String codMunicipioFim = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunFim");

            if (StringUtils.isNotEmpty(codMunicipioInicio)
                && StringUtils.isNotEmpty(codMunicipioFim)) {
              // Busca as cidades correspondentes pelo valor obtido na tag do CT-e
              Collection<?> municipiosIni = entityFacade.findByDynamicFinderAsVO(
                  new FinderWrapper("Cidade", "this.CODMUNFIS = ?", new Object[]{codMunicipioInicio}));
              Collection<?> municipiosFim = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                  "Cidade", "this.CODMUNFIS = ?", new Object[]{codMunicipioFim}));
              // Both cities must be found. If only one matches, neither parameter is changed and
              // the exception below is raised. Only the first matching import and the first
              // matching city are used.
              if (!municipiosIni.isEmpty() && !municipiosFim.isEmpty()) {
                DynamicVO munIniVO = (DynamicVO) municipiosIni.iterator().next();
                DynamicVO munFimVO = (DynamicVO) municipiosFim.iterator().next();

                insLiv.setNamedParameter("CODCIDINICTE", munIniVO.asBigDecimal("CODCID"));
                insLiv.setNamedParameter("CODCIDFIMCTE", munFimVO.asBigDecimal("CODCID"));
                encontrouCidadesPelaImportacaoXml = true;
              }
            }
          }
          if (!encontrouCidadesPelaImportacaoXml) {
            throw new Exception("As informações de \"Cód. Cid. Inicio CT-e\" e \"Cód. Cid. Fim CT-e\" "
                + "são obrigatórias para o financeiro " + rsQueFin.getBigDecimal("NUNOTA"));
          }
        }

        String ufOrigem, ufDestino;

        // Para CT-e com cidades de início e fim, as UFs vêm dessas cidades.
        // É utilizado para a determinação do livro e do código CFO.
        if (ehDocCte && insLiv.getValueParameter("CODCIDINICTE") != null
            && insLiv.getValueParameter("CODCIDFIMCTE") != null) {

          // Here the UFs come from the CT-e cities rather than from the company and partner. They
          // drive the CFO code and the ICMS rate-difference calculation.
          int codCidIni = ((BigDecimal) insLiv.getValueParameter("CODCIDINICTE")).intValue();
          int codCidFim = ((BigDecimal) insLiv.getValueParameter("CODCIDFIMCTE")).intValue();

          // Dados sobre o CT-e.
          ufOrigem = getUfCidade(codCidIni, queUfCid, ufPorCidade);
          ufDestino = getUfCidade(codCidFim, queUfCid, ufPorCidade);
        } else {
          // Para os demais modelos, serão usadas as UF da empresa e do parceiro.
          leUF(rsQueFin.getBigDecimal("CODUFEMP"), rsQueFin.getBigDecimal("CODUFPARC"));

          // For an entry, the partner is the origin and the company is the destination. For an
          // exit, this is reversed.
          if (livroEntrada) {
            // Se entrada.
            ufDestino = UFEmp;
            ufOrigem = UFPar;
          } else {
            // Se saída.
            ufDestino = UFPar;
            ufOrigem = UFEmp;
          }
        }

        insLiv.setNamedParameter("UFORIGEM", ufOrigem);
        insLiv.setNamedParameter("UFDESTINO", ufDestino);
        // insLiv reuses one statement for every row, so every optional parameter is reset here.
        // Otherwise a value from the previous document would leak into this one.
        insLiv.setNamedParameter("OBSERVACAO", null);
        insLiv.setNamedParameter("NUNOTA", rsQueFin.getBigDecimal("NUNOTA"));
        insLiv.setNamedParameter("CODEMP", rsQueFin.getBigDecimal("CODEMP"));
        insLiv.setNamedParameter("CODEMPORIG", rsQueFin.getBigDecimal("CODEMP"));
        insLiv.setNamedParameter("NUMNOTA", rsQueFin.getBigDecimal("NUMNOTA"));
        insLiv.setNamedParameter("SERIENOTA",
            getSerieNota(StringUtils.trim(rsQueFin.getString("SERIENOTA"))));
        insLiv.setNamedParameter("DTDOC", rsQueFin.getTimestamp("DTNEG"));
        insLiv.setNamedParameter("ENTSAI", rsQueFin.getString("ATUALLIVFIS"));

        // A data de filtro do livro fiscal é a mesma data de movimento.
        insLiv.setNamedParameter("DHMOV", dhMov);
        insLiv.setNamedParameter("DTFILT", insLiv.getValueParameter("DHMOV"));
        insLiv.setNamedParameter("CODPARC", rsQueFin.getBigDecimal("CODPARC"));
        insLiv.setNamedParameter("CODCFO", getCodCfoFinanceiro(rsQueFin, ufOrigem, ufDestino));
        insLiv.setNamedParameter("TIPICMS", rsQueFin.getString("TIPICMS"));
        // These defaults are written for every row for the same reason. The TIPICMS branches below
        // then overwrite only the columns that apply.
        insLiv.setNamedParameter("DifICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMSCOMPL", BigDecimal.ZERO);
        insLiv.setNamedParameter("BASEICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("ALIQICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("VLRICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("ISENTASICMS", BigDecimal.ZERO);
        insLiv.setNamedParameter("OUTRASICMS", BigDecimal.ZERO);
        if ("2".equals(rsQueFin.getString("TIPICMS"))) {
          insLiv.setNamedParameter("ISENTASICMS", rsQueFin.getBigDecimal("VLRCTB"));
        } else if ("3".equals(rsQueFin.getString("TIPICMS"))) {
          insLiv.setNamedParameter("OUTRASICMS", rsQueFin.getBigDecimal("VLRCTB"));
        } else if ("4".equals(rsQueFin.getString("TIPICMS"))
            || ("1".equals(rsQueFin.getString("TIPICMS"))
                && "I".equals(rsQueFin.getString("CLASSIFICMS")))) {
          final BigDecimal isentasIcms =
              rsQueFin.getBigDecimal("VLRCTB").subtract(rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("ISENTASICMS", isentasIcms);
          insLiv.setNamedParameter("BASEICMS", rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("ALIQICMS", rsQueFin.getBigDecimal("ALIQICMS"));
          // The ICMS value is rounded to 2 decimal places.
          insLiv.setNamedParameter("VLRICMS",
              BigDecimalUtil.getRounded(rsQueFin.getBigDecimal("VLRICMS"), 2));
          if (isentasIcms.compareTo(BigDecimal.ZERO) != 0) {
            insLiv.setNamedParameter("TIPICMS", "2");
          } else {
            insLiv.setNamedParameter("TIPICMS", "1");
          }
        } else {
          final BigDecimal outrasIcms =
              rsQueFin.getBigDecimal("VLRCTB").subtract(rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("OUTRASICMS", outrasIcms);
          insLiv.setNamedParameter("BASEICMS", rsQueFin.getBigDecimal("BASEICMS"));
          insLiv.setNamedParameter("ALIQICMS", rsQueFin.getBigDecimal("ALIQICMS"));
          insLiv.setNamedParameter("VLRICMS",
              BigDecimalUtil.getRounded(rsQueFin.getBigDecimal("VLRICMS"), 2));
          if (outrasIcms.compareTo(BigDecimal.ZERO) != 0) {
            insLiv.setNamedParameter("TIPICMS", "3");
          } else {
            insLiv.setNamedParameter("TIPICMS", "1");
          }
        }

        insLiv.setNamedParameter("VLRCTB", rsQueFin.getBigDecimal("VLRCTB"));
        insLiv.setNamedParameter("ESPDOC", rsQueFin.getString("ESPDOC"));
        insLiv.setNamedParameter("TIPIPI", rsQueFin.getString("TIPIPI"));

        // IPI columns stay zero unless the company compensates IPI. Even then, only TIPIPI 2 or 3
        // moves VLRCTB into them.
        insLiv.setNamedParameter("ISENTASIPI", BigDecimal.ZERO);
        insLiv.setNamedParameter("OUTRASIPI", BigDecimal.ZERO);

        if (compensaIPI) {
          // Se a compensação de IPI estiver habilitada.
          if ("2".equals(rsQueFin.getString("TIPIPI"))) {
            insLiv.setNamedParameter("ISENTASIPI", rsQueFin.getBigDecimal("VLRCTB"));
          } else if ("3".equals(rsQueFin.getString("TIPIPI"))) {
            insLiv.setNamedParameter("OUTRASIPI", rsQueFin.getBigDecimal("VLRCTB"));
          }
        }

        // When the model code is 0 or 1, or null (read as 0 by getInt), the model is derived from
        // the CFO instead.
        if (rsQueFin.getInt("CODMODDOC") <= 1) {
          insLiv.setNamedParameter("CODMODDOC",
              getModelo(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("CODCFO"))));
        } else {
          insLiv.setNamedParameter("CODMODDOC",
              BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("CODMODDOC")));
        }
        insLiv.setNamedParameter("CHAVECTE", rsQueFin.getString("CHAVECTE"));
        insLiv.setNamedParameter("CHAVECTEREF", rsQueFin.getString("CHAVECTEREF"));
        insLiv.setNamedParameter("CODTRIB", rsQueFin.getBigDecimal("CODTRIB"));

        // This must run after UFORIGEM and UFDESTINO are set, because it reads them back from
        // insLiv. It may also replace the null OBSERVACAO set earlier.
        calculaDifIcmsFinanceiro(rsQueFin, insLiv, empVO);
        insLiv.addBatch();
        MonitorLiv.getCurrentJobInfo().setTotalFinanceiro(BigDecimal.valueOf(fIntTotalRegistros++));
      }

      insLiv.flushBatchTail();
    } finally {
      JdbcUtils.closeResultSet(rsQueFin);
      NativeSql.releaseResources(queFin);
      NativeSql.releaseResources(insLiv);
    }

    lisMSG.add(String.format("%d financeiro(s) gerado(s). " + formatTempoExecucao(tempoInicio),
        fIntTotalRegistros));
  }

  /**
   * Returns null when the city has no UF row. That miss is not cached, so the query repeats for
   * the same city.
   */
  private String getUfCidade(int codCid, NativeSql queUfCid, Map<Integer, String> ufPorCidade)
      throws Exception, SQLException {
    String uf = null;
    if (ufPorCidade.containsKey(codCid))
      uf = ufPorCidade.get(codCid);
    else {
      queUfCid.setNamedParameter("CODCID", BigDecimal.valueOf(codCid));

      ResultSet rs = null;
      try {
        rs = queUfCid.executeQuery();
        if (rs.next()) {
        	uf = rs.getString("UF");
        	ufPorCidade.put(codCid, uf);
        }
      } finally {
        JdbcUtils.closeResultSet(rs);
      }
    }

    return uf;
  }

  /**
   * Computes the ICMS rate difference for a financial record. The origin is "F", and the note and
   * sequence are zero. When the result is nonzero, OBSERVACAO becomes strDifICMS plus the value
   * formatted as 0.00, for example "12.50".
   */
  private void calculaDifIcmsFinanceiro(ResultSet rsQueFin, NativeSql insLiv, DynamicVO empVO)
      throws SQLException, Exception {
    DadosCalculoDifICMS dados = new DadosCalculoDifICMS();
    dados.setCalcDifItem("S".equals(rsQueFin.getString("CALCDIFICMS")));
    dados.setMetodoDeCalculo(empVO.asString("METCALCDIFICMS"));
    dados.setCalcDifICMS(rsQueFin.getString("CALCDIFICMS"));
    dados.setOrigem("F");
    dados.setUfOrigem((String) insLiv.getValueParameter("UFORIGEM"));
    dados.setUfDestino((String) insLiv.getValueParameter("UFDESTINO"));
    dados.setNuNota(BigDecimal.ZERO);
    dados.setSequencia(BigDecimal.ZERO);
    dados.setUfEmp(rsQueFin.getBigDecimal("CODUFEMP"));
    dados.setAliqICMS(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("ALIQICMS")));
    dados.setBaseICMS(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("BASEICMS")));
    dados.setVlrICMS(BigDecimalUtil.getValueOrZero(rsQueFin.getBigDecimal("VLRICMS")));
    dados.setAliqDiferenca(BigDecimal.ZERO);
    dados.setVlrDifICMS(BigDecimal.ZERO);
    // The helper is created once and reused for every row.
    if (impostoHelper == null) {
      impostoHelper = new ImpostosHelpper();
    }

    impostoHelper.calculaDiferencialAliqICMS(dados);
    insLiv.setNamedParameter("DIFICMS", dados.getVlrDifICMS());
    if (BigDecimalUtil.getValueOrZero(dados.getVlrDifICMS()).compareTo(BigDecimal.ZERO) != 0) {
      insLiv.setNamedParameter("OBSERVACAO",
          StringUtils.getNullAsEmpty(strDifICMS) + " "
              + StringUtils.formatNumeric("0.00", dados.getVlrDifICMS()));
    }
  }

  /**
   * Deletes the existing financial book entries for the period and company. The end bound is the
   * day after the final date, as in the generation query.
   */
  private void removeLivroFinanceiro(LivGerSPBean params) throws Exception {
    NativeSql queFinDel = new NativeSql(jdbc);
    try {
      queFinDel.loadSql(LoaderLivDGerSql.class, "queFinDel.sql");
      queFinDel.setNamedParameter("DTINI", params.getData_inicio());
      queFinDel.setNamedParameter("DTFIM", params.getData_final());
      queFinDel.setNamedParameter("DTINI", new java.sql.Date(params.getData_inicio().getTime()));
      queFinDel.setNamedParameter("DTFIM",
          new java.sql.Date(XBase.addDayDateTime(XBase.trunc(params.getData_final()), 1).getTime()));
      queFinDel.setNamedParameter("CODEMP", fIntCodEmp);
      queFinDel.setNamedParameter("NUNOTA", params.getNunota());
      queFinDel.executeUpdate();
    } finally {
      NativeSql.releaseResources(queFinDel);
    }
  }
}
