/*
 * Starts DES-BH file generation as a background job. It reads company, description, period, layout
 * version, ISS payment day and service operation type from the request's params element, adds the
 * caller's user id and name, and stores them in a DesBhBean. It then prepares .txt and .error
 * files and a .zip name, all tied to one generated process id. Next it registers a DesBhProcess
 * with BackgroundProcess under that id and returns the id in the response body. The JAPE and JDBC
 * sessions opened here are closed in finally, after the job has been registered.
 */
package br.com.meldaria.mgelivrosfiscais.model.facade;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.DesBhBean;
import br.com.meldaria.mgelivrosfiscais.model.process.DesBhProcess;
import br.com.meldaria.mgelivrosfiscais.model.process.ProcessConstants;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class DesBhSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Child element names read from params; the request must use these exact spellings.
	 */
	private static final String EMPRESA_LABEL = "codEmpresa";
	private static final String DATA_INICIAL_LABEL = "dataInicial";
	private static final String DATA_FINAL_LABEL = "dataFinal";
	private static final String VERSAO_LABEL = "versao";
	private static final String TOP_SERVICO_LABEL = "topServico";
	private static final String DESCREMPRESA_LABEL = "descrEmpresa";
	private static final String DIA_PAGTO_ISS_LABEL = "diaPagtoIss";		
	
	public void gerarArqivoDesBh(ServiceContext ctx) throws MGEModelException {

		SessionHandle hnd = null;

		EntityFacade entityFacade;
        JdbcWrapper jdbc = null;

        try {
        	hnd = JapeSession.open();
            entityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = entityFacade.getJdbcWrapper();
            jdbc.openSession();    			
			
			Element parametros = ctx.getRequestBody();
			
			DesBhBean desBhBean = new DesBhBean();
			
			Element parametrosElment = XMLUtils.getRequiredChild(parametros, "params");
			
			desBhBean.setCodEmpresa(XMLUtils.getContentChildAsBigDecimal(parametrosElment, EMPRESA_LABEL));
			desBhBean.setDescEmpresa(XMLUtils.getContentChildAsString(parametrosElment, DESCREMPRESA_LABEL));
			desBhBean.setDtInicial(XMLUtils.getContentChildAsTimeStamp(parametrosElment, DATA_INICIAL_LABEL));
			desBhBean.setDtFinal(XMLUtils.getContentChildAsTimeStamp(parametrosElment, DATA_FINAL_LABEL));
			// Version and ISS payment day are converted with intValue(), which drops any fraction:
			// a versao of 2.7 becomes 2.
			desBhBean.setVersaoLayout(XMLUtils.getContentChildAsBigDecimal(parametrosElment, VERSAO_LABEL).intValue());
			desBhBean.setDiaPagtoIss(XMLUtils.getContentChildAsBigDecimal(parametrosElment, DIA_PAGTO_ISS_LABEL).intValue());
			desBhBean.setCodTipOper(XMLUtils.getContentChildAsBigDecimal(parametrosElment, TOP_SERVICO_LABEL));
			// The authentication object is cast to AuthenticationInfo to read the user id and name
			// stored in the bean.
			desBhBean.setUserId(((AuthenticationInfo) ctx.getAutentication()).getUserID());	
			desBhBean.setNomeUsu(((AuthenticationInfo) ctx.getAutentication()).getName());
			desBhBean.setType(ProcessConstants.DESBH);
			
			// The upper-cased id is shared by the file names, the background registration and the
			// response, which links all three.
			String idProc = UIDGenerator.getNextID().toUpperCase();
			
			// Output and error files are obtained before the job is registered, so the process
			// receives both File objects through the bean.
			File file = FileUtils.createFile(desBhBean, idProc, ".txt");
			File fileError = FileUtils.createFile(desBhBean, idProc, ".error");
			
			// Only the .zip name is built here; no .zip File object is created.
			desBhBean.setNomeArquivo(FileUtils.buildName(desBhBean, idProc, ".zip"));
			desBhBean.setFile(file);
			desBhBean.setFileError(fileError);

			// The same bean is passed as the process's input and as registration data, along with
			// the DESBH type and idProc.
			BackgroundProcess.getInstance().addProcess(new DesBhProcess(desBhBean), desBhBean, ProcessConstants.DESBH, idProc);
			
			// The response carries only the id; the file itself is produced by the background
			// process.
			ctx.getBodyElement().addContent(idProc);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Stores the container's context for this bean.
	 */
	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException {
		this.context = ctx;
	}
}
