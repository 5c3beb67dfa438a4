/*
 * Generates EFD PIS/COFINS files for one or more companies as a background job, reusing one JDBC
 * session and one bean for all of them. When the bean lists companies, the first is generated with
 * the bean as received. For each later company, the bean's company code, name and file name are
 * overwritten and a new EFDPISCOF process is registered before generation. A failure for one
 * company is recorded and the loop moves on, except a CancelProcessException, which ends the whole
 * run.
 */
package br.com.meldaria.mgelivrosfiscais.model.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.EfdPisConfinsBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins.EfdPisCofinsFileService;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class EFDContribProcess implements Runnable {

	private EfdPisConfinsBean efdPisConfinsBean;
	
	public EFDContribProcess(EfdPisConfinsBean efdPisConfinsBean){
		this.efdPisConfinsBean = efdPisConfinsBean;
	}
	
	@Override
	public void run() {
		try {
			this.processar ();
		} catch (Exception e) {
			RuntimeException r = new RuntimeException();
			r.initCause( e );
			throw( r );
		}
	}

	public void processar () throws Exception {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			if(efdPisConfinsBean == null){
				throw new Exception("Erro interno efdPisConfinsBean está nulo!");
			}else{
				hnd = JapeSession.open();
				hnd.setCanTimeout(false);
				try{
					dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();
					boolean isPrimeiraEmpresa = true;
					if(efdPisConfinsBean.getEmpresasParaGeracao() != null){
						// The result of isCanceledProcess is ignored, so it can only stop the loop
						// by throwing. This check sits outside the inner try, so it is not
						// recorded as a per-company error.
						for(BigDecimal codEmp : efdPisConfinsBean.getEmpresasParaGeracao()){
							BackgroundProcess.getInstance().isCanceledProcess();
							try{
								// The bean is changed in place, so after the loop it holds the
								// last company's data.
								if(!isPrimeiraEmpresa){
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().updateCurrentProcess(efdPisConfinsBean.getIdProc());
									 
									final DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
									efdPisConfinsBean.setCodEmpresa(codEmp);
									efdPisConfinsBean.setDescEmpresa(StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
									// The file name is rebuilt after the company fields change, so
									// each company gets its own zip name.
									efdPisConfinsBean.setNomeArquivo(FileUtils.buildName(efdPisConfinsBean, efdPisConfinsBean.getIdProc(), ".zip"));
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().addNewProcessInCurrentThread(efdPisConfinsBean, ProcessConstants.EFDPISCOF, efdPisConfinsBean.getIdProc());
								}								
								isPrimeiraEmpresa = false;
								EfdPisCofinsFileService service = new EfdPisCofinsFileService(jdbcWrapper, dwfEntityFacade);
								service.createFiles(efdPisConfinsBean);
								service.gerarArquivo(efdPisConfinsBean);								
							}catch(Exception e){
								e.printStackTrace();
								BackgroundProcess.getInstance().setError(e);
								if(e instanceof CancelProcessException){
									throw e;
								}
							}
						}
					}else{
						// With no company list, one generation runs on the bean as received, and
						// every exception, including a cancellation, is recorded and swallowed.
						try {
							EfdPisCofinsFileService service = new EfdPisCofinsFileService(jdbcWrapper, dwfEntityFacade);
							service.createFiles(efdPisConfinsBean);
							service.gerarArquivo(efdPisConfinsBean);								
						}catch(Exception e){
							e.printStackTrace();
							BackgroundProcess.getInstance().setError(e);
						}
					}				
				}finally{
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}catch (Exception e) {
			// Anything reaching here, such as a null bean or a cancellation, is rethrown through
			// MGEModelException. By this point the JDBC session has already been closed by the
			// inner finally.
			MGEModelException.throwMe(e);
		}finally{
			JapeSession.close(hnd);
		}
	}
}
