/*
 * Drives SINTEGRA file generation in the background: it opens a Jape session and a JDBC session on
 * the DWF facade, then runs SintegraService's createFiles followed by geraArquivo. With a company
 * list, one bean is reused across companies. The first company uses the bean's current values, and
 * each later one first receives its code, NOMEFANTASIA and a new zip name and is registered as a
 * separate SINTEGRA process. Per-company errors are recorded and skipped, while a
 * CancelProcessException stops the run.
 */
package br.com.meldaria.mgelivrosfiscais.model.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.livusint.SintegraService;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class SintegraProcess implements Runnable {
	
	private SintegraBean sintegraBean;
	
	public SintegraProcess(SintegraBean sintegraBean){
		this.sintegraBean = sintegraBean;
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
			// A null bean is rejected before any session is opened and is then rethrown by the
			// outer catch.
			if(sintegraBean == null){
				throw new Exception("Erro interno sintegraBean está nulo!");
			}else{
				hnd = JapeSession.open();
				hnd.setCanTimeout(false);
				try{
					dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();
					boolean isPrimeiraEmpresa = true;
					// A null list means a single generation, and an empty list means no generation
					// at all.
					if(sintegraBean.getEmpresasParaGeracao() != null){
						for(BigDecimal codEmp : sintegraBean.getEmpresasParaGeracao()){
							BackgroundProcess.getInstance().isCanceledProcess();
							try{
								// Skipped for the first company, which runs under the bean's
								// existing values and process id; each later company is registered
								// anew before generating.
								if(!isPrimeiraEmpresa){
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().updateCurrentProcess(sintegraBean.getIdProc());
									 
									final DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
									sintegraBean.setCodEmpresa(codEmp);
									sintegraBean.setDescEmpresa(StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
									sintegraBean.setNomeArquivo(FileUtils.buildName(sintegraBean, sintegraBean.getIdProc(), ".zip"));
									// A second check after the database lookup, made before the
									// company is registered as a process.
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().addNewProcessInCurrentThread(sintegraBean, ProcessConstants.SINTEGRA, sintegraBean.getIdProc());
								}								
								isPrimeiraEmpresa = false;
								SintegraService fileGenerator = new SintegraService(jdbcWrapper, dwfEntityFacade);
								fileGenerator.createFiles(sintegraBean);
								fileGenerator.geraArquivo(sintegraBean);								
							}catch(Exception e){
								e.printStackTrace();
								BackgroundProcess.getInstance().setError(e);
								if(e instanceof CancelProcessException){
									throw e;
								}
							}
						}
					}else{
						try {
							SintegraService fileGenerator = new SintegraService(jdbcWrapper, dwfEntityFacade);
							fileGenerator.createFiles(sintegraBean);
							fileGenerator.geraArquivo(sintegraBean);								
						}catch(Exception e){
							// Here even a cancellation is only recorded, not rethrown.
							e.printStackTrace();
							BackgroundProcess.getInstance().setError(e);
						}
					}				
				}finally{
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}catch (Exception e) {
			MGEModelException.throwMe(e);
		}finally{
			// Closes the Jape session after the JDBC session, on both success and failure.
			JapeSession.close(hnd);
		}
	}
}
