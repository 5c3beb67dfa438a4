package br.com.meldaria.mgelivrosfiscais.model.business.livdger;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.bean.LivGerSPBean;
import br.com.meldaria.mgelivrosfiscais.model.persistence.NativeSqlDecorator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class LivDGerService {

	private final List<String> lisMSG;
	EntityFacade entityFacade;
	private NativeSqlDecorator queParcUF;
	QueUFBean beanUF = null;
	Map<BigDecimal, QueUFBean> cacheUF = new HashMap<BigDecimal, QueUFBean>();

	
	/**
	 * Only adds a warning to lisMSG and never aborts. It does nothing when the origin company is
	 * zero or has no accounting record.
	 */
	private void validaPlanoContaEmpresas(LivGerSPBean params) throws Exception{
		
		DynamicVO empContabOrigemVO= null;
		if(BigDecimalUtil.getValueOrZero(params.getCod_empresa()).intValue() != 0) {
			try {
				empContabOrigemVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", params.getCod_empresa());
			}catch(FinderException ignored) {}
		}
		
		if(empContabOrigemVO != null) {
			
			if(BigDecimalUtil.getValueOrZero(params.getCod_empresa_dest()).intValue() != 0){
				
				try {
					DynamicVO empContabDestinoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", params.getCod_empresa_dest());
					
					// Compares which company owns the chart of accounts, not the companies
					// themselves, so two companies sharing one plan raise no warning.
					if(empContabOrigemVO.asInt("CODEMPPLACTA") != empContabDestinoVO.asInt("CODEMPPLACTA")) {
						String msgErro = "A empresa da Contabilização possui o plano "
								+ "de contas diferente da empresa da origem dos documentos fiscais. "
								+ "Isso pode ser incompatível com EFD Contribuições e ECD/ECF. Verifique!";
						
						lisMSG.add(msgErro);
					}
					
				}catch(FinderException ignored) {
					// A empresa destino não possui configurações contábeis, talvez ela seja a empresa matriz no tpl.
					DynamicVO empDestConfEfdVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", params.getCod_empresa_dest());
					// When the destination has no accounting record, its EFD head company is
					// checked in its place. Zero here means no check and no warning.
					BigDecimal  codEmpMatrizaEFD = empDestConfEfdVO.asBigDecimal("CODEMPMATRIZEFD");
					if(BigDecimalUtil.getValueOrZero(codEmpMatrizaEFD).intValue() != 0) {
						
						try {
							// Busca o plano da matriz no tpl e verifica se não é igual ao plano da empresa origem dos docs.
                          	DynamicVO empMatrizVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", codEmpMatrizaEFD);

							if(empMatrizVO.asInt("CODEMPPLACTA") != empContabOrigemVO.asInt("CODEMPPLACTA")) {
								String msgErro = "A empresa da Contabilização possui o plano "
										+ "de contas diferente da empresa da origem dos documentos fiscais. "
										+ "Isso pode ser incompatível com EFD Contribuições e ECD/ECF. Verifique!";
								
								lisMSG.add(msgErro);
							}
                          	
                      } catch (FinderException e) {}
						
					}
					
				}
				
			}
		}
	}

	private boolean temImposto() throws Exception {
		// This only checks whether a row exists, so one row is enough and the result size is
		// capped at 1.
		FinderWrapper finder = new FinderWrapper("Imposto", "CODIMP >= 0 AND CALCBASEMENSAL <> 'S'");
		finder.setLimitedResultSize(1);
		finder.setMaxResults(1);
		Collection<?> vos = entityFacade.findByDynamicFinderAsVO(finder);
		return vos != null && vos.size() > 0;
	}

	private boolean temTransferencia() throws Exception {
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "TIPMOV = 'T' AND ATUALLIVFIS = 'A'");
		finder.setLimitedResultSize(1);
		finder.setMaxResults(1);
		Collection<?> vos = entityFacade.findByDynamicFinderAsVO(finder);
		return vos != null && vos.size() > 0;
	}


	/**
	 * Results are cached per UF code for the life of this service, and beanUF always ends up
	 * holding the last one returned.
	 */
	private QueUFBean getUF(BigDecimal codUf) throws Exception {
		QueUFBean bean = cacheUF.get(codUf);
		if (bean == null) {
			DynamicVO ufVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", codUf);

			bean = new QueUFBean();
			bean.setCODUF(ufVO.asBigDecimal("CODUF"));
			bean.setUF(ufVO.asString("UF"));
			bean.setCODPAIS(ufVO.asBigDecimal("CODPAIS"));

			if (!cacheUF.containsKey(codUf)) {
				cacheUF.put(codUf, bean);
			}
		}

		beanUF = bean;

		return beanUF;
	}

	/**
	 * Returns null when the partner has no row. Otherwise only UF and CODPAIS are set on a default
	 * instance.
	 */
	private DynamicVO findUnidadeFederativa(BigDecimal codPar) throws Exception {
		DynamicVO vo = null;
		ResultSet rsqueParcUF = null;
		try {
			// The prepared query is shared, so the partner code is bound again on every call.
			queParcUF.setNamedParameter("CODPARC", codPar);
			rsqueParcUF = queParcUF.executeQuery();
			if (rsqueParcUF.next()) {
				vo = (DynamicVO) entityFacade.getDefaultValueObjectInstance("UnidadeFederativa");
				vo.setProperty("UF", rsqueParcUF.getString("UF"));
				vo.setProperty("CODPAIS", rsqueParcUF.getBigDecimal("CODPAIS"));
			}
		} finally {
			// Runs even when reading the row fails.
			JdbcUtils.closeResultSet(rsqueParcUF);
		}

		return vo;
	}

}
