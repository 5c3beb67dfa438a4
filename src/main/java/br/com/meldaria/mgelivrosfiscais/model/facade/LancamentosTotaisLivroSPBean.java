/*
 * Fills TotalLivroFiscal from TGFLIV for one company and period. lancarTotaisLivro reads codEmp,
 * dtInit and dtFinal from the param element, sums the book values per origin UF and CFOP, creates
 * one TotalLivroFiscal entity per group and answers with the number of groups. Unlike the other
 * beans here, it does not extend BaseSPBean; it keeps its own SessionContext, which the failure
 * path hands on for rollback. Its lifecycle methods are empty, and a subclass delegates to them.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stored Procedure para o lancamento dos totais do livro fiscal.
 * 
 */
public class LancamentosTotaisLivroSPBean implements SessionBean {
	/**
	 * Set by setSessionContext and passed to SPBeanUtils when lancarTotaisLivro fails.
	 */
	private SessionContext context;

	public LancamentosTotaisLivroSPBean() {
		super();
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void lancarTotaisLivro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();
			jdbcWrapper = dwfEntity.getJdbcWrapper();

			// getRequiredChild fails when param is missing; the three attributes are read without
			// further checks.
			Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
			BigDecimal codEmp = XMLUtils.getAttributeAsBigDecimal(param, "codEmp");
			Timestamp dtInit  = XMLUtils.getAttributeAsTimestamp(param, "dtInit");
			Timestamp dtFinal = XMLUtils.getAttributeAsTimestamp(param, "dtFinal");

			// Consulta os valores do livro fiscal agrupados por UF de origem e CFOP
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	UFORIGEM ");
			sql.appendSql(" 	,CODCFO ");
			sql.appendSql(" 	,SUM(BASEICMS) AS BASEICMS ");
			sql.appendSql(" 	,SUM(VLRICMS) AS VLRICMS ");
			sql.appendSql(" 	,SUM(ISENTASICMS) AS ISENTASICMS ");
			sql.appendSql(" 	,SUM(OUTRASICMS) AS OUTRASICMS ");
			sql.appendSql(" 	,SUM(BASERETENCAO) AS BASERETENCAO ");
			sql.appendSql(" 	,SUM(ICMSRETENCAO) AS ICMSRETENCAO ");
			sql.appendSql(" 	,SUM(BASEIPI) AS BASEIPI ");
			sql.appendSql(" 	,SUM(VLRIPI) AS VLRIPI ");
			sql.appendSql(" 	,SUM(ISENTASIPI) AS ISENTASIPI ");
			sql.appendSql(" 	,SUM(OUTRASIPI) AS OUTRASIPI ");
			sql.appendSql(" 	,SUM(VLRCTB) AS VLRCTB ");
			sql.appendSql(" 	,SUM(DIFICMS) AS DIFICMS ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGFLIV ");
			sql.appendSql(" WHERE CODEMP = :CODEMP ");
			// Both ends are inclusive, so a movement at exactly dtFinal is counted.
			sql.appendSql(" 	AND DHMOV >= :DHMOVINIT AND DHMOV <= :DHMOVFINAL ");
			// Rows without an origin UF, or with CFOP 0, are left out of the totals.
			sql.appendSql(" 	AND UFORIGEM IS NOT NULL  ");
			sql.appendSql(" 	AND CODCFO <> 0  ");
			// One result row per UF and CFOP pair. For example, three SP rows on CFOP 5102 and one
			// RJ row on 6102 give two groups.
			sql.appendSql(" GROUP BY UFORIGEM, CODCFO  ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DHMOVINIT", dtInit);
			sql.setNamedParameter("DHMOVFINAL", dtFinal);
			rset = sql.executeQuery();

			// Preenche a tabela de totais do livro fiscal
			int rowCounter = 0;
			while (rset.next()) {
				rowCounter++;
				// A fresh default instance per group, so columns not set here keep their entity
				// defaults.
				DynamicVO totalLivroVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("TotalLivroFiscal");
				totalLivroVO.setProperty("CODEMP", codEmp);
				totalLivroVO.setProperty("UF", rset.getString("UFORIGEM"));
				totalLivroVO.setProperty("CODCFO", rset.getBigDecimal("CODCFO"));
				// Every total is dated at the period start, not at the movement dates.
				totalLivroVO.setProperty("DTMOV", dtInit);
				totalLivroVO.setProperty("BASEICMS", rset.getBigDecimal("BASEICMS"));
				totalLivroVO.setProperty("VLRICMS", rset.getBigDecimal("VLRICMS"));
				totalLivroVO.setProperty("ISENTASICMS", rset.getBigDecimal("ISENTASICMS"));
				totalLivroVO.setProperty("OUTRASICMS", rset.getBigDecimal("OUTRASICMS"));
				totalLivroVO.setProperty("BASERETENCAO", rset.getBigDecimal("BASERETENCAO"));
				totalLivroVO.setProperty("ICMSRETENCAO", rset.getBigDecimal("ICMSRETENCAO"));
				totalLivroVO.setProperty("BASEIPI", rset.getBigDecimal("BASEIPI"));
				totalLivroVO.setProperty("VLRIPI", rset.getBigDecimal("VLRIPI"));
				totalLivroVO.setProperty("ISENTASIPI", rset.getBigDecimal("ISENTASIPI"));
				totalLivroVO.setProperty("OUTRASIPI", rset.getBigDecimal("OUTRASIPI"));
				totalLivroVO.setProperty("VLRCTB", rset.getBigDecimal("VLRCTB"));
				// Generated totals always get DIGITADO = N.
				totalLivroVO.setProperty("DIGITADO", "N");
				totalLivroVO.setProperty("DIFICMS", rset.getBigDecimal("DIFICMS"));
				// Entities are created one at a time inside the loop; a failure on any group jumps
				// to the catch below with the earlier groups already created in this transaction.
				dwfEntity.createEntity("TotalLivroFiscal", (EntityVO) totalLivroVO);
			}

			Element rows = new Element("rows");
			// Reports the group count: 2 in the example above, or 0 when nothing matched, which is
			// not treated as an error.
			XMLUtils.addAttributeElement(rows, "row", rowCounter);
			ctx.getBodyElement().addContent(rows);

		} catch (Exception e) {
			// Hands the error and the session context to SPBeanUtils.throwExceptionRollingBack
			// instead of MGEModelException.throwMe.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			// The result set and statement are released before the sessions.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
}
