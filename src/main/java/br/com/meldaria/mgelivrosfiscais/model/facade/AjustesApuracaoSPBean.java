/*
 * Stateless-style session bean behind the ICMS apportionment adjustment screen, with a search
 * operation and a save operation. buscarNotasAjustes builds a native query from the loaded SQL
 * resource plus optional filters, and returns up to 5000 fiscal-book rows as <nota> elements.
 * salvarNotasAjustes takes the notes the user picked, sent back in the same attribute layout, and
 * inserts each one as a "NotasAjusteApuracao" entity. Only the save path marks the container
 * transaction rollback-only on failure, through throwExceptionRollingBack. That helper relies on
 * the SessionContext stored by setSessionContext.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class AjustesApuracaoSPBean implements SessionBean {

	/**
	 * Set by the container through setSessionContext and read only by throwExceptionRollingBack.
	 */
	private SessionContext context;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}	
	
	// Salva as notas do ajuste na apuração
	public void salvarNotasAjustes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			// Jape session for the entity writes; closed in finally, so it is released even when a
			// record fails.
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// Each child of <notas> becomes one record, whatever its element name.
			Element notas = ctx.getRequestBody().getChild("notas");
			
			// Read once and stamped as CODUSU on every record of this call.
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			for (Object obj : notas.getChildren()) {
				Element param = (Element)obj;
				
				// Starting from the entity's default value object keeps defaults for columns the
				// request does not send.
				DynamicVO notaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("NotasAjusteApuracao");
				
				notaVO.setProperty("NUAJA", XMLUtils.getAttributeAsBigDecimal(param, "NUAJA"));
				notaVO.setProperty("NUNOTA", XMLUtils.getAttributeAsBigDecimal(param, "NUNOTA"));
				notaVO.setProperty("NUMDOC", XMLUtils.getAttributeAsBigDecimal(param, "NUMDOC"));
				notaVO.setProperty("CODPARC", XMLUtils.getAttributeAsBigDecimal(param, "CODPARC"));
				notaVO.setProperty("SEQUENCIA", XMLUtils.getAttributeAsBigDecimal(param, "SEQUENCIA"));
				notaVO.setProperty("VLRAJUSTE", XMLUtils.getAttributeAsBigDecimal(param, "VLRAJUSTE"));
				
				notaVO.setProperty("SERIENOTA", XMLUtils.getAttributeAsString(param, "SERIENOTA"));
				// Fixed to "N" for every saved note; the request cannot set it.
				notaVO.setProperty("CONVPRODUZIR", "N");
				notaVO.setProperty("DTDOC", XMLUtils.getAttributeAsTimestamp(param, "DTDOC"));
				notaVO.setProperty("CODMODDOC", XMLUtils.getAttributeAsBigDecimal(param, "CODMODDOC"));
				notaVO.setProperty("CODUSU", codUsuLogado);
				// A new Date is taken per iteration, so each record gets its own change time.
				notaVO.setProperty("DTALTER", new Timestamp((new Date()).getTime()));
				
				notaVO.setProperty("CODPROD", XMLUtils.getAttributeAsBigDecimal(param, "CODPROD"));
				
				// Records are inserted one at a time; if one fails, the loop stops and the
				// rollback marking undoes the inserts already made in this call.
				dwfFacade.createEntity("NotasAjusteApuracao", (EntityVO) notaVO);				
			}
		} catch (Exception e) {
			// Marks rollback before rethrowing so no partial set of notes is committed.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	// Busca as notas de ajuste de acordo com os filtros definidos
	public void buscarNotasAjustes(ServiceContext ctx) throws MGEModelException {				
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql querySQL = null;
		ResultSet rsNotas = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
			// JDBC session taken from the facade's wrapper and closed in finally.
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Every filter below is optional; a null value just adds no condition.
			Element configParam = ctx.getRequestBody().getChild("params");
						
			BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(configParam, "pesqParc");
			BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(configParam, "pesqProd");
			BigDecimal nroDocumento = XMLUtils.getAttributeAsBigDecimal(configParam, "nroDocumento");
			BigDecimal modeloDoc = XMLUtils.getAttributeAsBigDecimal(configParam, "modeloDoc");
			String nroSerie = XMLUtils.getAttributeAsString(configParam, "nroSerie");
			Timestamp dtMov = XMLUtils.getAttributeAsTimestamp(configParam, "dtMov");
			String codUFDest = XMLUtils.getAttributeAsString(configParam, "ufDest");;
			BigDecimal tipoValorAjuste = XMLUtils.getAttributeAsBigDecimal(configParam, "tipoValorAjuste");;
			boolean apenasNotasSemDifal = XMLUtils.getAttributeAsBoolean(configParam, "apenasNotasSemDifal");;
			boolean temDifal = XMLUtils.getAttributeAsBoolean(configParam, "temDifal");;
			String tipImposto = XMLUtils.getAttributeAsString(configParam, "tipImposto");;
						
			String sqlBuscaValorAjuste = null;

			// Appended fragments all start with AND, so the loaded SQL must end inside a WHERE
			// clause.
			querySQL = new NativeSql(jdbc);
			
			// Carrega a query principal
			querySQL.loadSql(getClass(), "AjusteApuracaoICMS_queTGFLIV.sql");
						
			// Each filter is bound as a named parameter rather than concatenated into the SQL
			// text.
			if (dtMov != null) {
				querySQL.appendSql(" AND LIV.DTDOC =:DTDOC ");
				querySQL.setNamedParameter("DTDOC", dtMov);
			}
			
			if (codParc != null) {
				querySQL.appendSql(" AND LIV.CODPARC =:CODPARC ");
				querySQL.setNamedParameter("CODPARC", codParc);
			}
			
			if (nroDocumento != null) {
				querySQL.appendSql(" AND LIV.NUMNOTA =:NUMNOTA ");
				querySQL.setNamedParameter("NUMNOTA", nroDocumento);
			}
			
			if (nroSerie != null) {
				querySQL.appendSql(" AND LIV.SERIENOTA =:SERIENOTA ");
				querySQL.setNamedParameter("SERIENOTA", nroSerie);
			}
			
			if (codProd != null) {
				querySQL.appendSql(" AND ITE.CODPROD =:CODPROD ");
				querySQL.setNamedParameter("CODPROD", codProd);
			}

			if (modeloDoc != null) {
				querySQL.appendSql(" AND LIV.CODMODDOC =:CODMODDOC ");
				querySQL.setNamedParameter("CODMODDOC", modeloDoc);
			}
			
			// When temDifal is false, the UF, value-type and DIFAL filters are ignored and
			// VLRAJUSTE falls back to zero.
			if (temDifal) {							
				// The destination UF is the delivery UF when one is set and the note's CLASSIFICMS
				// is 'C'. Otherwise it is UFDESTINO for outgoing notes (ENTSAI 'S') and UFORIGEM
				// for incoming ones.
				if (codUFDest != null) {
					querySQL.appendSql(" AND ");
					querySQL.appendSql("        CASE WHEN LIV.UFENTREGA IS NOT NULL ");
					querySQL.appendSql("                    AND NULLVALUE((SELECT CAB.CLASSIFICMS FROM TGFCAB CAB WHERE CAB.NUNOTA = LIV.NUNOTA), ' ') = 'C' ");
					querySQL.appendSql("               THEN LIV.UFENTREGA");
					querySQL.appendSql("               ELSE (CASE WHEN LIV.ENTSAI = 'S' THEN LIV.UFDESTINO ELSE LIV.UFORIGEM END)");
					querySQL.appendSql("            END");
					querySQL.appendSql(" = :UFDESTINO ");
					querySQL.setNamedParameter("UFDESTINO", codUFDest);			
				}
				
				// Type 1 with tax "D" selects VLRICMSDIFALREM, type 2 with "D" selects
				// VLRICMSDIFALDEST, and type 2 with "F" selects VLRICMSFCP. Any other pair, e.g.
				// type 1 with "F", leaves the column null and yields zero.
				if (tipoValorAjuste != null) {
					if (tipoValorAjuste.intValue() == 1 && "D".equals(tipImposto)) {
						sqlBuscaValorAjuste = ", LIV.VLRICMSDIFALREM AS VLRAJUSTE ";
					} else if (tipoValorAjuste.intValue() == 2) {
						if ("D".equals(tipImposto)) {
							sqlBuscaValorAjuste = ", LIV.VLRICMSDIFALDEST AS VLRAJUSTE ";
						} else if ("F".equals(tipImposto)) {
							sqlBuscaValorAjuste = ", LIV.VLRICMSFCP AS VLRAJUSTE ";
						}
					}
				} 
								
				// Nulls count as 0: 10 + null + 2 gives 12, so that note is kept only when
				// apenasNotasSemDifal is false.
				String sqlValorDifalFcp = " (NULLVALUE(LIV.VLRICMSDIFALREM, 0) + NULLVALUE(LIV.VLRICMSDIFALDEST, 0) + NULLVALUE(LIV.VLRICMSFCP, 0)) ";

				if (apenasNotasSemDifal) {
					querySQL.appendSql(" AND " + sqlValorDifalFcp + " = 0 ");
				} else {
					querySQL.appendSql(" AND " + sqlValorDifalFcp + " <> 0 ");
				}
				
			} 
			
			// Utiliza o resultado da rotina que define o valor de ajuste obtido em tela
			StringUtils.replaceString("/* COLOCAR VLRAJUSTE */", (sqlBuscaValorAjuste == null ? ", CAST(0 AS FLOAT) AS VLRAJUSTE " : sqlBuscaValorAjuste), querySQL.getSqlBuf(), true);
		
			// Appended after every condition, so it must stay the last fragment.
			querySQL.appendSql(" ORDER BY LIV.NUNOTA ");
						
			// Rows beyond 5000 are not returned and no warning is given.
			querySQL.setMaxRows(5000);					
			
			// Used only to render DTDOC as dd/MM/yyyy in the response.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");   

			rsNotas = querySQL.executeQuery();
			
			Element notas = new Element("notas"); 			
			
			// One <nota> per row, in NUNOTA order; the attribute names match what
			// salvarNotasAjustes reads.
			while (rsNotas.next()) {
				Element nota = new Element("nota");
								
				XMLUtils.setAttibuteValue(nota, "NUNOTA", rsNotas.getBigDecimal("NUNOTA"));
				XMLUtils.setAttibuteValue(nota, "DTDOC", sdf.format(rsNotas.getTimestamp("DTDOC")));
				XMLUtils.setAttibuteValue(nota, "SERIENOTA", rsNotas.getString("SERIENOTA"));
				XMLUtils.setAttibuteValue(nota, "VLRCTB", rsNotas.getBigDecimal("VLRCTB"));
				XMLUtils.setAttibuteValue(nota, "CODMODDOC", rsNotas.getBigDecimal("CODMODDOC"));
				XMLUtils.setAttibuteValue(nota, "NUMNOTA", rsNotas.getBigDecimal("NUMNOTA"));
				XMLUtils.setAttibuteValue(nota, "CODPARC", rsNotas.getBigDecimal("CODPARC"));				
				XMLUtils.setAttibuteValue(nota, "SEQUENCIA", rsNotas.getBigDecimal("SEQUENCIA"));
				XMLUtils.setAttibuteValue(nota, "VLRAJUSTE", rsNotas.getBigDecimal("VLRAJUSTE"));
				
				XMLUtils.setAttibuteValue(nota, "CODPROD", rsNotas.getBigDecimal("CODPROD"));
				XMLUtils.setAttibuteValue(nota, "DESCRPROD", rsNotas.getString("DESCRPROD"));
				XMLUtils.setAttibuteValue(nota, "NOMEPARC", rsNotas.getString("NOMEPARC"));
				XMLUtils.setAttibuteValue(nota, "CHAVEDOCTO", rsNotas.getString("CHAVEDOCTO"));
				notas.addContent(nota);
			}
						
			// An empty <notas> element is still added when no row matches.
			ctx.getBodyElement().addContent(notas);
		} catch (Exception e) {
			// No rollback marking here, since this path only reads.
			MGEModelException.throwMe(e);
		} finally {
			// Result set, statement and sessions are released in finally, whether or not the query
			// succeeded.
			JdbcUtils.closeResultSet(rsNotas);
			NativeSql.releaseResources(querySQL);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}	
	
	/**
	 * Needs context set by setSessionContext; marks the transaction rollback-only, then rethrows
	 * as MGEModelException.
	 */
	private void throwExceptionRollingBack(Throwable e) throws MGEModelException {
		context.setRollbackOnly();		
		MGEModelException.throwMe(e);		
	}

	/**
	 * Empty lifecycle callbacks; the bean holds no state beyond context to save or restore.
	 */
	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

}
