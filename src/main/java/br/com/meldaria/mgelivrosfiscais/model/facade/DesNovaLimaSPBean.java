/*
 * Generates the DES Nova Lima text file within the request. It reads company, service operation
 * type and period directly from the request body and places them in a DesNovaLimaBean together
 * with a new temporary file. DesNovaLimaFileService then fills that file, using the DWF facade and
 * the JDBC session opened here. Only the temp file's name is returned. Both sessions are closed in
 * finally.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.DesNovaLimaBean;
import br.com.meldaria.mgelivrosfiscais.model.business.desnovalima.DesNovaLimaFileService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class DesNovaLimaSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = -885996235602360222L;

	/**
	 * Hyphenated names read straight from the request root, not from a params child as the other
	 * facades here do.
	 */
	private static final String DATA_FINAL_LABEL = "data-final";
	private static final String DATA_INICIAL_LABEL = "data-inicial";
	private static final String EMPRESA_LABEL = "cod-empresa";
	private static final String TOP_SERVICO_LABEL = "top-servico";

	public void gerarArquivo(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            // Connection reuse is switched on right after the session opens, before any facade or
            // JDBC work.
            hnd.setReuseJDBCConnection(true);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();    			
			
			DesNovaLimaBean desNovaLimaBean = new DesNovaLimaBean();
			desNovaLimaBean.setCodCompany(XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), EMPRESA_LABEL));
			desNovaLimaBean.setTopService(XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), TOP_SERVICO_LABEL));
			desNovaLimaBean.setInitialDate(XMLUtils.getContentChildAsTimeStamp(ctx.getRequestBody(), DATA_INICIAL_LABEL));
			desNovaLimaBean.setFinalDate(XMLUtils.getContentChildAsTimeStamp(ctx.getRequestBody(), DATA_FINAL_LABEL));
			
			BigDecimal userId = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			
			// createTempFile makes a new empty file with a unique name in the default temp
			// directory, with the user id in the prefix; e.g. user 5 gives a name starting
			// DesNovaLima5 and ending .txt.
			File file = File.createTempFile("DesNovaLima" + userId, ".txt");
			desNovaLimaBean.setFile(file);

			// The service gets the same facade and JDBC wrapper, so its work uses the session
			// opened here and closed in finally.
			DesNovaLimaFileService desNovaLimaFileService = new DesNovaLimaFileService(dwfEntityFacade, jdbc);
			desNovaLimaFileService.gerarArquivo(desNovaLimaBean);
			// Only the file name, not its path, goes back in the response body.
			ctx.getBodyElement().addContent(file.getName());

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, java.rmi.RemoteException {
		this.context = ctx;
	}

	/**
	 * toString, equals and hashCode work by reflection over this bean's fields, so two instances
	 * are equal when those field values match.
	 */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

}
