/*
 * Runs DESBH file generation for one bean as a background job, inside a single transaction opened
 * through a Jape session. run wraps any checked exception in a RuntimeException because
 * Runnable.run cannot throw one. Inside the transaction a JDBC session is opened on the DWF facade
 * and handed to DesBhFileService, then closed in a finally block before the transaction block
 * ends.
 */
package br.com.meldaria.mgelivrosfiscais.model.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgelivrosfiscais.model.bean.DesBhBean;
import br.com.meldaria.mgelivrosfiscais.model.business.desbh.DesBhFileService;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class DesBhProcess implements Runnable{

	private DesBhBean desBhBean;
	
	public DesBhProcess(DesBhBean desBhBean){
		this.desBhBean = desBhBean;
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
		
		try {
			// A null bean is reported through the same path as generation errors: it is recorded
			// on the background process and rethrown via MGEModelException.
			if(desBhBean == null){
				throw new Exception("Erro interno DesBhBean está nulo!");
			}else{
				hnd = JapeSession.open();
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbcWrapper = null;
						try{
							EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
							jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
							jdbcWrapper.openSession();
							
							DesBhFileService desBhService = new DesBhFileService(dwfEntityFacade, jdbcWrapper);
							desBhService.gerarDesBh(desBhBean);
						}finally{
							JdbcWrapper.closeSession(jdbcWrapper);
						}
					}
				});
			}
		}catch (Exception e) {
			BackgroundProcess.getInstance().setError(e);
			MGEModelException.throwMe(e);
		}finally{
			// Runs even when hnd is still null, as it is when the bean check fails.
			JapeSession.close(hnd);
		}
	}
}
