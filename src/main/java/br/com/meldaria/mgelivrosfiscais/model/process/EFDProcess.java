/*
 * Generates EFD files for each company in the bean's list, or once for the bean as it is when
 * there is no list. The work runs in one Jape session with setCanTimeout(false) and one shared
 * JDBC session. The first company uses the bean unchanged; each later one rewrites the bean's
 * company code, trade name and zip name and registers a new EFD process in the current thread.
 * LivUEFDService then creates the files and generates the EFD. Per-company errors are recorded and
 * skipped unless they are a CancelProcessException.
 */
package br.com.meldaria.mgelivrosfiscais.model.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.LivUEFDBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livuefd.LivUEFDService;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class EFDProcess implements Runnable {

	private LivUEFDBean livUEFDBean;
	
	public EFDProcess(LivUEFDBean livUEFDBean){
		this.livUEFDBean = livUEFDBean;
	}
	
	@Override
	public void run() {
		try {
			this.processar();
		}catch(Exception e) {
			// Runnable.run cannot declare checked exceptions, so the failure is carried as the
			// cause of an unchecked one.
			RuntimeException r = new RuntimeException();
			r.initCause(e);
			throw r;
		}
	}

	public void processar() throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			if(livUEFDBean == null){
				throw new Exception("Erro interno LivUEFDBean está nulo!");
			}else{
				hnd = JapeSession.open();
				hnd.setCanTimeout (false);
				JdbcWrapper jdbcWrapper = null;
				try{
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();
					boolean isPrimeiraEmpresa = true;					
					if(livUEFDBean.getEmpresasParaGeracao() != null){
						// An empty list runs nothing, whereas a null list runs the single
						// generation in the else branch.
						for(BigDecimal codEmp : livUEFDBean.getEmpresasParaGeracao()){
							BackgroundProcess.getInstance().isCanceledProcess();
							try{
								if(!isPrimeiraEmpresa){
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().updateCurrentProcess(livUEFDBean.getIdProc());
									// The company is looked up by primary key, and its trade name
									// is null-guarded and trimmed before becoming the description.
									final DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
									livUEFDBean.setCodEmpresa(codEmp);
									livUEFDBean.setDescEmpresa(StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
									livUEFDBean.setNomeArquivo(FileUtils.buildName(livUEFDBean, livUEFDBean.getIdProc(), ".zip"));									
									BackgroundProcess.getInstance().isCanceledProcess();
									// Registered only after the bean holds the new company's data
									// and the second cancellation check has run.
									BackgroundProcess.getInstance().addNewProcessInCurrentThread(livUEFDBean, ProcessConstants.EFD, livUEFDBean.getIdProc());
								}
								isPrimeiraEmpresa = false;
								LivUEFDService livUEFDService = new LivUEFDService(jdbcWrapper, dwfEntityFacade);
								livUEFDService.createFiles(livUEFDBean);
								livUEFDService.gerarEFD(livUEFDBean);							
							}catch(Exception e){
								e.printStackTrace();
								BackgroundProcess.getInstance().setError(e);
								// Cancellation is the only error that escapes the loop, and it
								// reaches the outer catch after the JDBC session is closed.
								if(e instanceof CancelProcessException){
									throw e;
								}
							}
						}
					}else{
						try {
							LivUEFDService livUEFDService = new LivUEFDService(jdbcWrapper, dwfEntityFacade);
							livUEFDService.createFiles(livUEFDBean);
							livUEFDService.gerarEFD(livUEFDBean);
						}catch(Exception e){
							e.printStackTrace();
							BackgroundProcess.getInstance().setError(e);
						}
					}	
				}finally{
					// Runs on every exit path, including a thrown cancellation, so the shared JDBC
					// session is released once for all companies.
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			JapeSession.close(hnd);
		}
	}
}
