/*
 * Service-side session bean handling three requests that arrive as XML service contexts. The first
 * queues a Sintegra file generation, the second checks whether an inventory count has more than
 * one sequence, and the third lists notes that match caller filters. Generation copies many
 * request options into a SintegraBean, registers a SintegraProcess with BackgroundProcess and
 * writes only the new process id into the response. The two query methods each open a Jape session
 * and a JDBC session, run a native SQL file loaded relative to this class, write the result into
 * the response body and release everything in finally. Query failures are rethrown through
 * SPBeanUtils with a rollback on the container-supplied session context.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.process.ProcessConstants;
import br.com.meldaria.mgelivrosfiscais.model.process.SintegraProcess;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.mgelivrosfiscais.model.util.GeracaoArquivoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;

/**
 * The inherited context field is set by setSessionContext and used for rollbacks when either query
 * method fails.
 */
public class LivUSintBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 201210041642L;

    /**
     * Name of the required wrapper element under the request body for gerarArquivo and
     * getSequenciaInventario, whereas getNotasNaoGeradas reads attributes of a parametro element
     * instead.
     */
    private static final String RAIZ = "params";

    /**
     * Fills a SintegraBean with the processing time, the caller's identity and every generation
     * option from params, then assigns a process id and file name and queues a SintegraProcess.
     * Any exception, including a missing params element, is rethrown through
     * MGEModelException.throwMe.
     */
    public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
        try {
            final Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);

            SintegraBean sintegraBean = new SintegraBean();

            // The processing time comes from the server clock when the request is handled, not
            // from a request value.
            sintegraBean.setDtProcessamento(new Timestamp(new Date().getTime()));
            sintegraBean.setUserId(((AuthenticationInfo) ctx.getAutentication()).getUserID());
            sintegraBean.setNomeUsu(((AuthenticationInfo) ctx.getAutentication()).getName());

            sintegraBean.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametros, "codEmpresa"));
            sintegraBean.setDescEmpresa(XMLUtils.getContentChildAsString(parametros, "descEmpresa"));
            sintegraBean.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametros, "dataInicial"));
            sintegraBean.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametros, "dataFinal"));

            // A NumberFormatException from either date is swallowed and those values stay unset on
            // the bean; if dataInventario fails, dataVistoRessarcimento is not read at all.
            try {
                sintegraBean.setData_Inventario(XMLUtils.getContentChildAsTimeStamp(parametros, "dataInventario"));
                sintegraBean.setData_Visto_Ressarcimento(XMLUtils.getContentChildAsTimeStamp(parametros, "dataVistoRessarcimento"));
            } catch (NumberFormatException e) {
                // Data não informada.
            }
            sintegraBean.setGerarNotasEntrada(XMLUtils.getContentChildAsBoolean(parametros, "useGerarNotasEntrada"));
            sintegraBean.setGerarNotasSaida(XMLUtils.getContentChildAsBoolean(parametros, "useGerarNotaSaida"));
            sintegraBean.setGerar_Cupom_Fiscal(XMLUtils.getContentChildAsBoolean(parametros, "useGerarCupomFiscal"));
            sintegraBean.setGrupos_ICMS_Beneficio(XMLUtils.getContentChildAsString(parametros, "gruposICMSBeneficio"));
            sintegraBean.setFinalidade_arquivo(XMLUtils.getContentChildAsBigDecimal(parametros, "finalidadeArquivo"));
            sintegraBean.setIdenticacao_Natureza_operacoes(XMLUtils.getContentChildAsBigDecimal(parametros, "identificacaoNaturezaOperacoes"));
            sintegraBean.setReg88_Paraiba(XMLUtils.getContentChildAsBoolean(parametros, "use88Paraiba"));
            sintegraBean.setReg60Diario(XMLUtils.getContentChildAsBoolean(parametros, "useReg60Diario"));
            sintegraBean.setReg60Item(XMLUtils.getContentChildAsBoolean(parametros, "useReg60Item"));
            sintegraBean.setReg60ResumoMensal(XMLUtils.getContentChildAsBoolean(parametros, "useReg60ResumoMensal"));
            sintegraBean.setReg74_Inventario(XMLUtils.getContentChildAsBoolean(parametros, "useReg74Inventario"));
            sintegraBean.setResponsavel(XMLUtils.getContentChildAsString(parametros, "responsavel"));
            sintegraBean.setReg88_Restituicao_ICMS_ST(XMLUtils.getContentChildAsBoolean(parametros, "use88RestituicaoICMSSTPeriodo"));
            sintegraBean.setSituacao_SP5(XMLUtils.getContentChildAsBigDecimal(parametros, "codSituacaoSP5"));
            sintegraBean.setReg88_SP2(XMLUtils.getContentChildAsBoolean(parametros, "use88SP2"));
            sintegraBean.setReg88_SP3(XMLUtils.getContentChildAsBoolean(parametros, "use88SP3"));
            sintegraBean.setReg88_SP5(XMLUtils.getContentChildAsBoolean(parametros, "use88SP5"));
            sintegraBean.setReg88_ST_ES(XMLUtils.getContentChildAsBoolean(parametros, "use88STES"));
            sintegraBean.setReg88_ST_IT_NF(XMLUtils.getContentChildAsBoolean(parametros, "use88STITNF"));
            sintegraBean.setTiraServicoValorContabil(XMLUtils.getContentChildAsBoolean(parametros, "useTirarServicoValorContabil"));
            sintegraBean.setCodigo_Tipo_Nota_Recolhimento_ST(XMLUtils.getContentChildAsBigDecimal(parametros, "codigoTipoNotasRecolhimentoST"));
            sintegraBean.setUf(XMLUtils.getContentChildAsString(parametros, "uf"));

            sintegraBean.setGerarParaEstoqueZero(XMLUtils.getContentChildAsBoolean(parametros, "useGerarParaEstoqueZero"));

            sintegraBean.setReg88_Pernambuco(XMLUtils.getContentChildAsBoolean(parametros, "use88Pernambuco"));

            sintegraBean.setReg51_IPI_Industria(XMLUtils.getContentChildAsBoolean(parametros, "use51IPIIndustria"));

            sintegraBean.setReg55_GNRE(XMLUtils.getContentChildAsBoolean(parametros, "useReg55GNRE"));

            sintegraBean.setReg71_Carga_Transportadora(XMLUtils.getContentChildAsBoolean(parametros, "useReg71CargaTransportadora"));

            sintegraBean.setReg61_Resumo_Mensal(XMLUtils.getContentChildAsBoolean(parametros, "useReg61ResumoMensal"));

            sintegraBean.setReg85_Exportacao(XMLUtils.getContentChildAsBoolean(parametros, "useReg85Exportacao"));

            sintegraBean.setReg86_Importacao(XMLUtils.getContentChildAsBoolean(parametros, "useReg86Importacao"));

            sintegraBean.setReg88_Sem_Entradas(XMLUtils.getContentChildAsBoolean(parametros, "useReg88SemEntradas"));

            sintegraBean.setReg88_Sem_Saidas(XMLUtils.getContentChildAsBoolean(parametros, "useReg88SemSaidas"));

            sintegraBean.setReg88_SP4(XMLUtils.getContentChildAsBoolean(parametros, "useReg88SP4"));

            sintegraBean.setReg88_EC_Contador(XMLUtils.getContentChildAsBoolean(parametros, "useReg88ECContador"));

            sintegraBean.setReg88_SF_Software(XMLUtils.getContentChildAsBoolean(parametros, "useReg88SFSoftware"));

            // Replaces the value read from gruposICMSBeneficio above, so the bean ends up holding
            // the fil88sp3Beneficio content.
            sintegraBean.setGrupos_ICMS_Beneficio(XMLUtils.getContentChildAsString(parametros, "fil88sp3Beneficio"));

            // The setter is skipped when seqInventario is absent, so the bean keeps its own
            // default; a value such as 3.7 is truncated to 3 by intValue.
            BigDecimal seqInventario = XMLUtils.getContentChildAsBigDecimal(parametros, "seqInventario");
            if (seqInventario != null) {
                sintegraBean.setSequenciaInventario(seqInventario.intValue());
            }

            // Replaces the useTirarServicoValorContabil flag set earlier, so tirarISS is the value
            // that takes effect.
            sintegraBean.setTiraServicoValorContabil(XMLUtils.getContentChildAsBoolean(parametros, "tirarISS"));

            sintegraBean.setGerarReg60MadiHierarquia(XMLUtils.getContentChildAsBoolean(parametros, "gerarReg60MadiHierarquia"));

            sintegraBean.setGerarReg60Hierarquia(XMLUtils.getContentChildAsBoolean(parametros, "gerarReg60Hierarquia"));

            sintegraBean.setRegistro54CodTribAliqIcms(XMLUtils.getContentChildAsBoolean(parametros, "registro54CodTribAliqIcms"));

            sintegraBean.setCodigoProdutoComZerosEsquerda(XMLUtils.getContentChildAsBoolean(parametros, "codigoProdutoComZerosEsquerda"));

            sintegraBean.setColocarNo88STITNFSoProdutosDoInvent(XMLUtils.getContentChildAsBoolean(parametros, "colocarNo88STITNFSoProdutosDoInvent"));

            sintegraBean.setUsarInscEstDoEstadoDest(XMLUtils.getContentChildAsBoolean(parametros, "usarInscEstDoEstadoDest"));

            sintegraBean.setEmEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp(XMLUtils.getContentChildAsBoolean(parametros, "emEntradasCst60ConsiderarOutrasIcmsPCalcularVlrOp"));

            sintegraBean.setUsarIMPREFCUPOM(XMLUtils.getContentChildAsBoolean(parametros, "usarIMPREFCUPOM"));

            sintegraBean.setSTITNFLivroAgrupado(XMLUtils.getContentChildAsBoolean(parametros, "sTITNFLivroAgrupado"));

            sintegraBean.setGerar88STESApenasComSTMaiorZero(XMLUtils.getContentChildAsBoolean(parametros, "gerar88STESApenasComSTMaiorZero"));

            sintegraBean.setType(ProcessConstants.SINTEGRA);

            // The uppercased unique id identifies the background process, names the output file
            // through FileUtils.buildName with a .zip extension, and is the only content returned
            // to the caller.
            String idProc = UIDGenerator.getNextID().toUpperCase();
            sintegraBean.setIdProc(idProc);
            sintegraBean.setNomeArquivo(FileUtils.buildName(sintegraBean, idProc, ".zip"));
            // A missing index becomes 0; otherwise the decimal is truncated, so 2.9 gives 2.
            BigDecimal indice = XMLUtils.getContentChildAsBigDecimal(parametros, "indiceCustoInventario");
            sintegraBean.setIndice_Custo_Inventario(indice == null ? 0 : indice.intValue());

            // Runs after idProc and the file name are set, and receives the same id together with
            // the full params element.
            GeracaoArquivoUtils.preparaDadosParaGeracaoMultiEmpresa(parametros, sintegraBean, idProc);

            // Registers the work under type SINTEGRA and idProc, so every bean field must be
            // filled before this call hands the bean to SintegraProcess.
            BackgroundProcess.getInstance().addProcess(new SintegraProcess(sintegraBean), sintegraBean, ProcessConstants.SINTEGRA, idProc);

            ctx.getBodyElement().addContent(idProc);
        } catch (Exception e) {
            // No session is opened in this method, so errors are only converted and rethrown, with
            // no rollback.
            MGEModelException.throwMe(e);
        }

    }

    /**
     * Answers whether the inventory counted for a company on a given date has a sequence above 1,
     * returning the result as the boolean element isSeqInventario in the response body. Reads
     * codEmpresa and datInventario from params.
     */
    public void getSequenciaInventario(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sqlMaxSeqTGFCTE = null;
        ResultSet rsMaxSeqTGFCTE = null;

        try {
            hnd = JapeSession.open();
            SPBeanUtils.setupContext(ctx);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), RAIZ);
            BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(params, "codEmpresa");
            Timestamp dtContagem = XMLUtils.getContentChildAsTimeStamp(params, "datInventario");

            // Stays false when the query returns no row or its SEQUENCIA is 0 or 1; for example,
            // SEQUENCIA 2 makes it true.
            boolean isSeqInventario = false;

            sqlMaxSeqTGFCTE = new NativeSql(jdbc);
            // The SQL text comes from queMaxSeqTGFCTE.sql resolved relative to this class, and its
            // CODEMP and DTCONTAGEM parameters are bound next.
            sqlMaxSeqTGFCTE.loadSql(this.getClass(), "queMaxSeqTGFCTE.sql");

            sqlMaxSeqTGFCTE.setNamedParameter("CODEMP", codEmp);
            sqlMaxSeqTGFCTE.setNamedParameter("DTCONTAGEM", dtContagem);

            rsMaxSeqTGFCTE = sqlMaxSeqTGFCTE.executeQuery();

            // Only the first row is examined, and next() must succeed before SEQUENCIA is read.
            if (rsMaxSeqTGFCTE.next() && rsMaxSeqTGFCTE.getInt("SEQUENCIA") > 1) {
                isSeqInventario = true;
            }

            XMLUtils.addContentElement(ctx.getBodyElement(), "isSeqInventario", isSeqInventario);

        } catch (Exception e) {
            // Any failure, including a missing params element or an SQL error, leaves through a
            // rollback on the container-supplied context.
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            // This cleanup runs whether or not the query succeeded.
            JapeSession.close(hnd);
            NativeSql.releaseResources(sqlMaxSeqTGFCTE);
            JdbcUtils.closeResultSet(rsMaxSeqTGFCTE);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists notes that match the caller's filters as an entities/entity XML tree under a notas
     * element. Filters come from attributes of the parametro element, with nuNota taking priority,
     * then chave, then any mix of numNota, codEmp, serie and dtNegociacao. A localized error is
     * raised when no filter is given or no row is found.
     */
    public void getNotasNaoGeradas(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql queNotaNaoGerada = null;
        ResultSet rsNotaNaoGerada = null;

        try {
            hnd = JapeSession.open();
            SPBeanUtils.setupContext(ctx);

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Element parametro = XMLUtils.getChild(ctx.getRequestBody(), "parametro");

            String nuNota = XMLUtils.getAttributeAsString(parametro, "nuNota");
            String chave = XMLUtils.getAttributeAsString(parametro, "chave");
            String numNota = XMLUtils.getAttributeAsString(parametro, "numNota");
            String codEmp = XMLUtils.getAttributeAsString(parametro, "codEmp");
            String serie = XMLUtils.getAttributeAsString(parametro, "serie");
            Timestamp dtNegociacao = XMLUtils.getAttributeAsTimestamp(parametro, "dtNegociacao");

            queNotaNaoGerada = new NativeSql(jdbc);
            queNotaNaoGerada.loadSql(this.getClass(), "queConsNotaNaoGerada.sql");
            queNotaNaoGerada.setNamedParameter("NUNOTA", nuNota);

            // Collects the WHERE fragments that later replace the {FILTROS} placeholder in the
            // loaded SQL.
            StringBuffer stb = new StringBuffer();

            // When nuNota is present it alone decides the filter, and chave and the remaining
            // fields are ignored.
            if (nuNota != null && !nuNota.isEmpty()) {
                setFiltro(stb, " DADOS.NUNOTA = :NUNOTA ");
                queNotaNaoGerada.setNamedParameter("NUNOTA", nuNota);
            } else if (chave != null && !chave.isEmpty()) {
                setFiltro(stb, " DADOS.CHAVE = :CHAVE");
                queNotaNaoGerada.setNamedParameter("CHAVE", chave);
            } else if (((numNota != null && !numNota.isEmpty()) || (codEmp != null && !codEmp.isEmpty())
                    || (serie != null && !serie.isEmpty()) || (dtNegociacao != null))) {
                // All given fields are ANDed together; for example, numNota 123 and serie 1 yield
                // " DADOS.NUMNOTA = :NUMNOTA  AND  DADOS.SERIE = :SERIE ".
                if (numNota != null && !numNota.isEmpty()) {
                    setFiltro(stb, " DADOS.NUMNOTA = :NUMNOTA ");
                    queNotaNaoGerada.setNamedParameter("NUMNOTA", numNota);
                }
                if (codEmp != null && !codEmp.isEmpty()) {
                    setFiltro(stb, " DADOS.CODEMP = :CODEMP ");
                    queNotaNaoGerada.setNamedParameter("CODEMP", codEmp);
                }
                if (serie != null && !serie.isEmpty()) {
                    setFiltro(stb, " DADOS.SERIE = :SERIE ");
                    queNotaNaoGerada.setNamedParameter("SERIE", serie);
                }
                if (dtNegociacao != null) {
                    setFiltro(stb, " onlydate(DADOS.DTNEG) = :DTNEG ");
                    queNotaNaoGerada.setNamedParameter("DTNEG", dtNegociacao);
                }
            } else {
                // This is thrown inside the try, so it reaches the catch and leaves through
                // throwExceptionRollingBack like any other error.
                MGEModelException.throwMe(new MGEModelException(I18nServerSideBundle.getString("msgNenhumFiltroInformado", LivUSintBean.class)));
            }

            // The substitution edits the statement's SQL buffer, so it has to happen before
            // executeQuery.
            StringUtils.replaceString("{FILTROS}", stb.toString(), queNotaNaoGerada.getSqlBuf());
            rsNotaNaoGerada = queNotaNaoGerada.executeQuery();

            Element notas = new Element("notas");

            notas.addContent(XMLUtils.buildXMLFromResultSet("entities", "entity", rsNotaNaoGerada));
            // An empty entities element means no row matched, and the method raises an error
            // instead of returning an empty list.
            if (XMLUtils.getChild(notas, "entities").getChildren().isEmpty()) {
                MGEModelException.throwMe(new MGEModelException(I18nServerSideBundle.getString("msgNenhumRegistroEncontrado", LivUSintBean.class)));
            }

            ctx.getBodyElement().addContent(notas);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, this.context);
        } finally {
            JapeSession.close(hnd);
            NativeSql.releaseResources(queNotaNaoGerada);
            JdbcUtils.closeResultSet(rsNotaNaoGerada);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Joins filter fragments with " AND ", adding the separator only when the buffer already holds
     * a fragment, so the first fragment has no leading AND.
     */
    private void setFiltro(StringBuffer sb, String filtro) {
        if (sb.length() > 0) {
            sb.append(" AND ");
        }

        sb.append(filtro);
    }

    /** Método set para o contexto de sessão. Chamado pela infraestrutura do J2EE. */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        // Stored in context, which both query methods pass to throwExceptionRollingBack.
        this.context = ctx;
    }

    /**
     * Builds the text from the reflected values of every field of this instance.
     */
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * Compares by reflection over the fields of both objects, including context, so two instances
     * are equal only when each compared field is equal.
     */
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    /**
     * Uses reflection over the same fields as equals, which keeps hashCode consistent with it.
     */
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }
}
