/*
 * Resolves a product's tax attributes (substitution type, ICMS flag, ICMS group, group ICMS group
 * and NCM), preferring a company-specific record when the EMPPRODIMPOST parameter is "S". The
 * constructor reads that parameter once and runs queTemGem.sql once to set fTemGem, so both flags
 * are fixed for the object's life unless a caller writes the public field. Each getter first
 * queries a company table keyed by company and product (or product group). It returns that column
 * when a row exists and the value is non-null. Otherwise it delegates to ProdutoService, which
 * supplies the product-level value or a neutral default.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdpge;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.BasDTSIService;
import br.com.meldaria.mgelivrosfiscais.model.business.estdpge.sql.LoaderEstDPge;
import br.com.meldaria.mgelivrosfiscais.model.business.estdprod.ProdutoService;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResultSetDecorator;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.ObjectNotFoundException;

/**
 * Service Responsavel pelos impostos dos Produtos x Empresas
 */
public class ImpostoProdutoEmpresaService {

	/**
	 * Holds true only when the EMPPRODIMPOST parameter equals "S"; when false, every getter skips
	 * the company tables and asks ProdutoService directly.
	 */
	public boolean fImpostosPorEmpresa = false; //TAG = EMPPRODIMPOST
	
	/**
	 * Created on first use by getBasDTSIService.
	 */
	private BasDTSIService        basDTSIService = null;

	/**
	 * Created on first use by getProdutoService and shared by every fallback path.
	 */
	private ProdutoService                   produtoService = null;

	JdbcWrapper jdbc;

	EntityFacade entityFacade;

	/**
	 * Only getGrupoICMSGrupo reads this. Without it, that method skips the company-group table.
	 */
	private boolean fTemGem = false;

	/**
	 * Company-by-product tax rows, resolved once in the constructor and read by getTipSubst,
	 * getTemICMS and getGrupoICMSProduto.
	 */
	private EntityDAO empProdDAO;

	private EntityDAO produtoDAO;

	/**
	 * Company-by-product-group tax rows, read only by getGrupoICMSGrupo.
	 */
	private EntityDAO empGrupoDAO;

	public ImpostoProdutoEmpresaService(JdbcWrapper jdbc, EntityFacade entityFacade) throws Exception {

		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
		this.empProdDAO = entityFacade.getDAOInstance("EmpresaProdutoImpostos");	
		this.produtoDAO = entityFacade.getDAOInstance("Produto");
		this.empGrupoDAO = entityFacade.getDAOInstance("EmpresaGrupoImpostos");
		
		// Must run after jdbc and entityFacade are assigned, because getBasDTSIService builds the
		// service from them; any value other than "S" leaves company lookups off.
		fImpostosPorEmpresa = getBasDTSIService().GetTSIParLogico("EMPPRODIMPOST").equals("S");
		
		// Only the first column of the first row of this query is used.
		NativeSql queTemGem = PersistenceHelper.createNativeSQL(jdbc, LoaderEstDPge.class, "queTemGem.sql");
	 
        ResultSet rsTemGem = null;
        try {
            rsTemGem = new ResultSetDecorator(queTemGem.executeQuery());
            if (rsTemGem != null && rsTemGem.next()) {
                // A first column above zero turns fTemGem on; an empty result, zero or a negative
                // value leaves it false.
                if (rsTemGem.getInt(1) > 0)
                    fTemGem = true;
            }
        }
        finally {
             // Runs even when the query throws, so the result set and the native statement are
             // always released.
             JdbcUtils.closeResultSet(rsTemGem);
             NativeSql.releaseResources(queTemGem);
        }
	}

	/**
	 * With the flag on, a company row for (codEmpresa, codProduto) whose TIPSUBST is non-null
	 * wins. Otherwise the product's own value is used, for example "" when company 1 has no row
	 * for product 10 and product 10 has no TIPSUBST.
	 */
	public String getTipSubst(BigDecimal codEmpresa, BigDecimal codProduto) throws Exception {
		
		if(fImpostosPorEmpresa == true){
			try {
				DynamicVO queTGFPEM = EntityQuery.build(this.empProdDAO)
						.where("CODEMP = ? AND CODPROD = ?")
						.param(codEmpresa)
						.param(codProduto)
						.maxResults(1)
						.result();
				
				// Tests the raw property, so a row with a null column is treated the same as no
				// row and falls through to the product value.
				if(queTGFPEM != null && queTGFPEM.getProperty("TIPSUBST") != null){
					return queTGFPEM.asString("TIPSUBST");
				}
				
			}
			catch(ObjectNotFoundException e) {
				// A lookup that ends in ObjectNotFoundException is handled the same as a null
				// column, by delegating to the product-level value.
				return getProdutoService().getTipSubst(codProduto);
			}
		}		
		
		return getProdutoService().getTipSubst(codProduto);
	}

	/**
	 * The service is built once and reused for this object's lifetime.
	 */
	BasDTSIService getBasDTSIService() throws Exception {
		if(basDTSIService == null){
			basDTSIService = new BasDTSIService(jdbc,entityFacade);
		}
		return basDTSIService;
	}

	ProdutoService getProdutoService() throws Exception {
		if(produtoService == null){
			produtoService = new ProdutoService(entityFacade);
		}
		return produtoService;
	}

	/**
	 * Same precedence as getTipSubst, but with int codes. The product fallback returns "N" when
	 * the product has no row or value, and "" when codProd is 0.
	 */
	public String getTemICMS(int codEmp, int codProd) throws Exception {
		if(fImpostosPorEmpresa){
			try {
				DynamicVO queTGFPEM = EntityQuery.build(this.empProdDAO)
						.where("CODEMP = ? AND CODPROD = ?")
						.param(codEmp)
						.param(codProd)
						.maxResults(1)
						.result();
				
				if(queTGFPEM != null && queTGFPEM.asString("TEMICMS") != null){
					return queTGFPEM.asString("TEMICMS");
				}
				
			} catch(ObjectNotFoundException e) {
				return getProdutoService().getTemICMS(codProd);
			}
		}

		return getProdutoService().getTemICMS(codProd);
	}

	/**
	 * Reads GRUPOICMS from the company row as an int. Without a usable company value, the product
	 * fallback yields 0 for a product code of 0, a missing product or a null column.
	 */
	public int getGrupoICMSProduto(BigDecimal codEmp, long codProd) throws Exception{
		if(fImpostosPorEmpresa){
			try {
				DynamicVO queTGFPEM = EntityQuery.build(this.empProdDAO)
						.where("CODEMP = ? AND CODPROD = ?")
						.param(codEmp)
						.param(codProd)
						.maxResults(1)
						.result();
				
				if(queTGFPEM != null && queTGFPEM.asBigDecimal("GRUPOICMS") != null){
					return queTGFPEM.asInt("GRUPOICMS");
				}
				
			}
			catch(ObjectNotFoundException e) {
				return getProdutoService().getGrupoICMS(codProd);
			}
			
		}

		return getProdutoService().getGrupoICMS(codProd);

	}

	/**
	 * Needs both flags before it checks the company-group table. Otherwise it goes straight to
	 * GrupoProduto.
	 */
	public int getGrupoICMSGrupo(BigDecimal codEmp,int codGrupoProd) throws Exception {
		if(fImpostosPorEmpresa){
			if(fTemGem) {
				try {
					// Looks up the company's override by product group. A null GRUPOICMS, or no
					// row, falls back to the group's own GRUPOICMS, which is 0 when absent.
					DynamicVO queTGFPEM = EntityQuery.build(this.empGrupoDAO)
							.where("CODEMP = ? AND CODGRUPOPROD = ?")
							.param(codEmp)
							.param(codGrupoProd)
							.maxResults(1)
							.result();
					
					if(queTGFPEM != null && queTGFPEM.asBigDecimal("GRUPOICMS") != null){
						return queTGFPEM.asInt("GRUPOICMS");
					}
					
				}
				catch(ObjectNotFoundException e) {
					return getProdutoService().getGrupoICMSGrupo(codGrupoProd);
				}
			}
		}

		return getProdutoService().getGrupoICMSGrupo(codGrupoProd);

	}

	/**
	 * Unlike the other getters, the flag-on path reads the Produto entity itself by product code
	 * rather than a company table, and without forUpdate. A code of 0 is queried here, while
	 * ProdutoService.getNCM returns "" for 0 without querying.
	 */
	public String getNCM(long codProd) throws Exception {
		if(fImpostosPorEmpresa){
			DynamicVO queTGFPRO = null;
			try {
				queTGFPRO = EntityQuery.build(this.produtoDAO)
					.where("CODPROD = ?")
					.param(codProd)
					.maxResults(1)
					.result();
				
				// A null NCM falls through to ProdutoService.getNCM, which reads the same entity
				// again with forUpdate and returns "" if it is still absent.
				if(queTGFPRO != null && queTGFPRO.asString("NCM") != null) {
					return queTGFPRO.asString("NCM");
				}
			} catch(ObjectNotFoundException e) {
				return getProdutoService().getNCM(codProd);
			}
		}
		
		return getProdutoService().getNCM(codProd);
	}
}
