/*
 * Runs SuperSintegra generation for a prepared bean inside a Jape session and a JDBC session,
 * either once per company in the bean's list or once for the bean's own company when no list is
 * set. The first listed company uses the bean as it arrives, because GeracaoArquivoUtils already
 * filled in that company's code, trade name and zip name. Each later company gets the bean
 * refilled and registered again as a background process before createFiles and gerar run. The JDBC
 * session is closed before the Jape session, both in finally blocks.
 */
package br.com.meldaria.mgelivrosfiscais.model.process;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.SuperSintegraBean;
import br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.SuperSintegraService;
import br.com.meldaria.mgelivrosfiscais.model.util.FileUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class SuperSintegraProcess implements Runnable {

	private SuperSintegraBean superSintegraBean;

	public SuperSintegraProcess(SuperSintegraBean superSintegraBean) {
		this.superSintegraBean = superSintegraBean;
	}

	/**
	 * Runnable cannot throw checked exceptions, so any failure is rethrown as a RuntimeException
	 * that carries it as its cause.
	 */
	@Override
	public void run() {
		try {
			processar();
		} catch (Exception e) {
			RuntimeException r = new RuntimeException();
			r.initCause(e);
			throw r;
		}
	}

	public void processar() throws Exception {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbcWrapper = null;

		try {

			if (superSintegraBean != null) {

				hnd = JapeSession.open();
				// Generation can run long, so this session is kept from timing out.
				hnd.setCanTimeout(false);
				try {

					dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();

					// The first company skips the refill below because the bean already holds its
					// data.
					boolean isPrimeiraEmpresa = true;
					if (superSintegraBean.getEmpresasParaGeracao() != null) {
						for (BigDecimal codEmp : superSintegraBean.getEmpresasParaGeracao()) {
							BackgroundProcess.getInstance().isCanceledProcess();
							try {
								if (!isPrimeiraEmpresa) {
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().updateCurrentProcess(superSintegraBean.getIdProc());
									// Every company reuses the same bean. The code, the trade name
									// (empty when null) and a new zip name built from them replace
									// the previous company's values before this run.
									DynamicVO empresaVO = (DynamicVO) dwfEntityFacade
											.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
									superSintegraBean.setCodEmpresa(codEmp);
									superSintegraBean
											.setDescEmpresa(StringUtils.getNullAsEmpty(empresaVO.asString("NOMEFANTASIA")).trim());
									superSintegraBean.setNomeArquivo(
											FileUtils.buildName(superSintegraBean, superSintegraBean.getIdProc(), ".zip"));
									BackgroundProcess.getInstance().isCanceledProcess();
									BackgroundProcess.getInstance().addNewProcessInCurrentThread(superSintegraBean, ProcessConstants.SSINTEGRA,
											superSintegraBean.getIdProc());
								}
								isPrimeiraEmpresa = false;
								SuperSintegraService superSintegraService = new SuperSintegraService(jdbcWrapper, dwfEntityFacade);
								superSintegraService.createFiles(superSintegraBean);
								superSintegraService.gerar(superSintegraBean);
							} catch (Exception e) {
								// A failure is recorded and the loop moves on to the next company.
								// Only a CancelProcessException is rethrown, which ends the whole
								// run.
								e.printStackTrace();
								BackgroundProcess.getInstance().setError(e);
								if (e instanceof CancelProcessException) {
									throw e;
								}
							}
						}

					} else {
						try {
							SuperSintegraService superSintegraService = new SuperSintegraService(jdbcWrapper, dwfEntityFacade);
							superSintegraService.createFiles(superSintegraBean);
							superSintegraService.gerar(superSintegraBean);
						} catch (Exception e) {
							// Without a company list, errors are only recorded and not rethrown.
							e.printStackTrace();
							BackgroundProcess.getInstance().setError(e);
						}
					}
				} finally {
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			} else {
				throw new Exception("Erro interno superSintegraBean está nulo!");
			}
		} catch (Exception e) {
			// Every exception, including the null-bean case, leaves through
			// MGEModelException.throwMe.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

}
