/*
 * Builds the MapaResumoECF report for one company and movement date, and runs as a session bean.
 * visualizar reads the request's config element and checks that TGFECF has a row for that company
 * and date. It then collects the distinct rates from a bundled SQL query and passes them, with
 * company data, as report parameters. The three report templates are read once and cached as byte
 * arrays in the servlet context under the class name, so later calls reuse them. The filled report
 * file goes into the parent HTTP session under a generated key, and the reply carries that key and
 * the next page number.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.report.ReportUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.http.HttpSession;

import org.jdom.Element;

public class MapaResumoECFSPBean implements SessionBean {
    
    /**
     * The order is fixed: validate the ECF row, then load the rates, then check the rate limit,
     * then fill the report. Any failure before the fill stops the call before a file is created or
     * stored in the session.
     */
    public void visualizar(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        try {
            // The Jape session is opened before the JDBC session, and the finally block closes
            // them in reverse order.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
            Element parametros = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");
            
            if (parametros == null) {
                throw new Exception("Parâmetros não foram informados.");
            }
            
            BigDecimal codEmp = XMLUtils.getContentChildAsBigDecimal(parametros, "empresa");
            Timestamp dtEmissao = XMLUtils.getContentChildAsTimeStamp(parametros, "dtEmissao");
            BigDecimal pagInicial = XMLUtils.getContentChildAsBigDecimal(parametros, "pagInicial");
            // A flag is true only for the exact text "S", so "s", an empty value or a missing
            // child all give false.
            boolean imprimirDadosComplementares = "S".equals(XMLUtils.getContentChildAsString(parametros, "imprimirDadosComplementares"));
            String nomeResponsavel = XMLUtils.getContentChildAsString(parametros, "nomeResponsavel");
            String funcaoResponsavel = XMLUtils.getContentChildAsString(parametros, "funcaoResponsavel");
            String observacoes = XMLUtils.getContentChildAsString(parametros, "observacoes");
            boolean gravaPagina = "S".equals(XMLUtils.getContentChildAsString(parametros, "gravaPagina"));
            
            // codEmp is used as the Empresa primary key, and its RAZAOSOCIAL, CGC and INSCESTAD
            // values fill the report header.
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKey("Empresa", codEmp).getValueObject();
            
            Map<String, Object> parametrosRelatorio = new HashMap<>();
            parametrosRelatorio.put("DTMOV", dtEmissao);
            parametrosRelatorio.put("CODEMP", codEmp);
            parametrosRelatorio.put("RAZAO_SOCIAL", empresaVO.asString("RAZAOSOCIAL"));
            parametrosRelatorio.put("CNPJ", empresaVO.asString("CGC"));
            parametrosRelatorio.put("INS_ESTADUAL", empresaVO.asString("INSCESTAD"));
            // NUMERO carries the starting page as text, or "0" when getValueOrZero yields zero.
            parametrosRelatorio.put("NUMERO", BigDecimalUtil.getValueOrZero(pagInicial).toString());
            parametrosRelatorio.put("COMPLEMENTAR", imprimirDadosComplementares);
            parametrosRelatorio.put("OBSERVACOES", observacoes);
            parametrosRelatorio.put("NOME", nomeResponsavel);
            parametrosRelatorio.put("FUNCAO", funcaoResponsavel);
            // This lets the templates know whether the connection dialect is the Oracle one.
            parametrosRelatorio.put("ORACLE", dwfEntityFacade.getJdbcWrapper().getDialect() == PersistenceHelper.DATABASE_ORACLE);
            
            // The class name is the servlet-context key for the cached templates, so every
            // instance of this bean shares one cache entry.
            String chaveServletContext = this.getClass().getName();
            
            NativeSql queryECF = new NativeSql(jdbc);
            queryECF.appendSql("SELECT NUECF");
            queryECF.appendSql("  FROM");
            queryECF.appendSql("    TGFECF ECF");
            queryECF.appendSql("      WHERE ECF.CODEMP = :CODEMP");
            queryECF.appendSql("        AND ECF.DTMOV = :DTMOV");
            queryECF.setNamedParameter("CODEMP", codEmp);
            queryECF.setNamedParameter("DTMOV", dtEmissao);
            ResultSet rsECF = queryECF.executeQuery();
            
            try {
                // Only the presence of a row matters here, and NUECF itself is never read.
                if (!rsECF.next()) {
                    throw new Exception("Não foi encontrado informações para montar o relatório. Verifique os parâmetros.");
                }
            } finally {
                // Releasing resources in finally frees the statement whether the check passes or
                // throws.
                NativeSql.releaseResources(queryECF);
            }
            
            NativeSql queryAliquota = new NativeSql(jdbc);
            queryAliquota.loadSql(this.getClass(), "MapaResumoECF_queryAliquota.sql");
            queryAliquota.setNamedParameter("CODEMP", codEmp);
            queryAliquota.setNamedParameter("DTMOV", dtEmissao);
            ResultSet rsAliquota = queryAliquota.executeQuery();
            
            Map<Double, String> aliquotas;
            try {
                // getAliquotas can throw on a code with an unreadable rate, and the finally block
                // still releases the query.
                aliquotas = getAliquotas(rsAliquota);
            } finally {
                NativeSql.releaseResources(queryAliquota);
            }
            
            // The complementary layout takes at most 3 rates and the standard one at most 12. For
            // example, 4 distinct rates with the complementary flag set raise the first exception.
            if (imprimirDadosComplementares) {
                if (aliquotas.size() > 3) {
                    throw new Exception("Relatório com dados complementares não preparado para mais de 3 alíquotas diferentes.");
                }
            } else {
                if (aliquotas.size() > 12) {
                    throw new Exception("Tabela TGFIEC, possui mais de 12 alíquotas diferentes.");
                }
            }
            
            // Positions start at 1 and follow HashMap iteration order, not the order of the query
            // rows. Rates 18.0 and 7.0 yield STRALIQ1/ALIQ_1 and STRALIQ2/ALIQ_2 in whatever order
            // the map returns them.
            int pos = 0;
            for (double aliquota : aliquotas.keySet()) {
                pos++;
                String strAliq = "STRALIQ" + String.valueOf(pos);
                parametrosRelatorio.put(strAliq, aliquotas.get(aliquota));
                parametrosRelatorio.put("ALIQ_" + String.valueOf(pos), BigDecimal.valueOf(aliquota));
            }
            
            // Os modelos do relatório ficam em cache no contexto do servlet
            Collection<byte[]> colecaoArquivos = (Collection<byte[]>) ctx.getServletContext().getAttribute(chaveServletContext);
            // On the first call the three templates are read from WEB-INF in this order. Later
            // calls reuse the cached bytes until the servlet context drops the attribute.
            if (colecaoArquivos == null) {
                String dirRelatorios = "WEB-INF/resources/report/MapaResumoECF/";
                colecaoArquivos = new ArrayList<>();
                colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "mapaResumoECF.jrxml"));
                colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "mapaResumoECF_padrao.jrxml"));
                colecaoArquivos.add(FileUtils.lerRecurso(ctx.getServletContext(), dirRelatorios + "mapaResumoECF_complementar.jrxml"));
                ctx.getServletContext().setAttribute(chaveServletContext, colecaoArquivos);
            }
            
            Report report = Report.load(colecaoArquivos);
            // The filled output is kept as virtual data, and the resulting file is read from it
            // after the fill.
            report.setUseVirtualization(true);
            report.getVirtualData().setNomeVisualizacao("MapaResumoECF");
            // The fill uses the same JDBC connection, so any template queries run inside this
            // call's session.
            report.fill(parametrosRelatorio , jdbc.getConnection());
            SessionFile arquivoRelatorio = report.getVirtualData().getFileReport();
            
            // A starting page of zero or null counts as 1. For example, pagInicial 5 gives 4, and
            // with gravaPagina and a 3-page report it becomes 7, so proxPagina is 8. Without
            // gravaPagina, proxPagina equals the starting page.
            int ultimaPagina = ((BigDecimalUtil.getValueOrZero(pagInicial).intValue() == 0) ? BigDecimal.ONE : pagInicial).intValue() - 1;

            if (gravaPagina) {
                ultimaPagina += ReportUtil.getQuantidadePaginas(arquivoRelatorio.get());
            }
            
            // UIDGenerator makes the key unique per call. Storing the file in the parent session
            // lets a later request from the same user fetch it by that key.
            String chave = "mapa_resumo_ecf" + UIDGenerator.getNextID();
            HttpSession httpSessionPai = MGESession.getSessaoPai(ctx.getHttpRequest().getSession());
            httpSessionPai.setAttribute(chave, arquivoRelatorio);
            
            ctx.getBodyElement().setAttribute("chave", chave);
            ctx.getBodyElement().setAttribute("proxPagina", String.valueOf(ultimaPagina+1));
        }catch (Exception e) {
            // Every exception is passed through throwMe, and the finally block closes both
            // sessions either way.
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    
    /**
     * The lifecycle callbacks are empty because the bean keeps no per-instance state.
     */
    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    }
    
    /**
     * Reads each TRIBUTACAO row and maps its rate, as a double percentage, to the text shown for
     * it. Rows whose code fits none of the three formats are skipped.
     */
    private Map<Double, String> getAliquotas(ResultSet rs) throws Exception{
        Map<Double, String> aliquotas = new HashMap<>();
        
        while (rs.next()) {
            String tributacao = rs.getString("TRIBUTACAO");
            String descricao = "";
            Integer percAliquota = null;
            
            // Com 4 caracteres a tributação é a própria alíquota; nos demais formatos a alíquota vem após o indicador "T"
            if (tributacao.length() == 4) {
                // Here a non-numeric 4-character code is silently skipped. In the other two
                // formats, getAliquota throws instead.
                try {
                    percAliquota = Integer.valueOf(tributacao);
                    descricao = tributacao;
                } catch (NumberFormatException e) {}
            } else if ("T".equals(StringUtils.substr(tributacao, 3, 1)) && ((StringUtils.substr(tributacao, 1, 1).charAt(0) >= '0') && (StringUtils.substr(tributacao, 1, 1).charAt(0) <= '9'))) {
                // This format has a "T" as the third character and a digit first, so the rate
                // digits start at position 4.
                percAliquota = getAliquota(tributacao, 4, 4);
                descricao = StringUtils.substr(tributacao, 4, 4);
            } else if ("T".equals(StringUtils.substr(tributacao, 1, 1)) && ((StringUtils.substr(tributacao, 2, 1).charAt(0) >= '0') && (StringUtils.substr(tributacao, 2, 1).charAt(0) <= '9'))) {
                // This format has a "T" first and a digit second, so the rate digits start at
                // position 2.
                percAliquota = getAliquota(tributacao, 2, 4);
                descricao = StringUtils.substr(tributacao, 2, 4);
            }
            
            if (percAliquota != null) {
                // The integer is read as hundredths of a percent. For example, 1800 becomes 18.00
                // and then 18.0, and 0700 becomes 7.0.
                double valor = BigDecimalUtil.getRounded(new BigDecimal(percAliquota.intValue()).divide(BigDecimal.valueOf(100)), 2).doubleValue();
                // When two codes give the same rate, the first description read is kept.
                if (aliquotas.get(valor) == null) {
                    aliquotas.put(valor, descricao);
                }
            }
        }
        
        return aliquotas;
    }
    
    /**
     * Parses count characters of strAliquota from pos as an integer. If they are not numeric, it
     * throws an exception whose message quotes the whole code.
     */
    private int getAliquota(String strAliquota, int pos, int count) throws Exception {
        int aliquota = 0;
        
        try {
            aliquota = Integer.valueOf(StringUtils.substr(strAliquota, pos, count));
        } catch (NumberFormatException e) {
            throw new Exception("Tabela TGFIEC, tributação '" + strAliquota + "' não possui alíquota válida.");
        }
        
        return aliquota;
    }
   
}
