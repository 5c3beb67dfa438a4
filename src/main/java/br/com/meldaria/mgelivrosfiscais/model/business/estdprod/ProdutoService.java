/*
 * Reads one tax column at a time from a product or a product group, each through a single-row
 * query built with forUpdate. Missing data never raises an error here. A code of 0 (where
 * guarded), a missing row or a null column all map to a neutral default: "" for strings, "N" for
 * the ICMS flag and 0 for groups. ImpostoProdutoEmpresaService uses these methods as its fallback.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdprod;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.EntityQuery;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

import javax.ejb.ObjectNotFoundException;

/***
 * Busca dados de produto e de grupo de produto.
 *
 */
public class ProdutoService {
	private EntityDAO produtoDAO;
	private EntityDAO grupoProdDAO;
	/**
	 * Both DAOs are resolved once here and reused by every lookup.
	 */
	public ProdutoService(EntityFacade entityFacade) throws Exception {
		
		this.produtoDAO = entityFacade.getDAOInstance("Produto");
		this.grupoProdDAO = entityFacade.getDAOInstance("GrupoProduto");
	}
	
	/**
	 * Unlike the other getters, this one has no zero-code guard, so a code of 0 is still queried.
	 * A missing row or a null TIPSUBST both give "".
	 */
	public String getTipSubst(BigDecimal codProduto) throws Exception {
		try {
			DynamicVO queTGFPRO = EntityQuery.build(this.produtoDAO)
					.forUpdate()
					.where("CODPROD = ?")
					.param(codProduto)
					.maxResults(1)
					.result();
			
			if(queTGFPRO != null && queTGFPRO.getProperty("TIPSUBST") != null){
				return queTGFPRO.asString("TIPSUBST");
			}
		}
		catch(ObjectNotFoundException e) {}
	    return "";
	}
	
	/**
	 * A code of 0 returns "" without a query, while a missing row or a null TEMICMS returns "N";
	 * for example, getTemICMS(0) is "" but getTemICMS(5) with no product 5 is "N".
	 */
	public String getTemICMS(int codProd) throws Exception {
		if(codProd == 0){
			return "";
		}

		DynamicVO queTGFPRO = null;
		try {
			queTGFPRO = EntityQuery.build(this.produtoDAO)
					.forUpdate()
					.where("CODPROD = ?")
					.param(codProd)
					.maxResults(1)
					.result();
			
			if(queTGFPRO != null && queTGFPRO.asString("TEMICMS") != null){
				return queTGFPRO.asString("TEMICMS");
			}
		
		}catch(ObjectNotFoundException e) {
			return "N";
		}
		return "N";
	}
	
	/**
	 * Returns 0 for a code of 0, a missing product or a null GRUPOICMS, so callers cannot tell
	 * these cases from a real group 0.
	 */
	public int getGrupoICMS(long codProd) throws Exception{
		
		if(codProd == 0){
			return 0;
		}

		DynamicVO queTGFPRO = null;
		try {
			queTGFPRO = EntityQuery.build(this.produtoDAO)
					.forUpdate()
					.where("CODPROD = ?")
					.param(codProd)
					.maxResults(1)
					.result();
			if(queTGFPRO != null && queTGFPRO.getProperty("GRUPOICMS") != null) {
				return queTGFPRO.asInt("GRUPOICMS");
			}
		} catch(ObjectNotFoundException e) {
			return 0;
		}
		
		return 0;
	}
	
	/**
	 * Same defaults as getGrupoICMS, but the value is read from the GrupoProduto entity by group
	 * code.
	 */
	public int getGrupoICMSGrupo(int codGrupoProd) throws Exception {
		if(codGrupoProd == 0){
			return 0;
		}		
		
		DynamicVO queTGFGRU = null;
		
		try {
			queTGFGRU = EntityQuery.build(this.grupoProdDAO)
					.forUpdate()
					.where("CODGRUPOPROD = ?")
					.param(codGrupoProd)
					.maxResults(1)
					.result();
			
		    if (queTGFGRU != null && queTGFGRU.getProperty("GRUPOICMS") != null) {
		      return queTGFGRU.asInt("GRUPOICMS");
		    }		
		}catch(ObjectNotFoundException e) {
			return 0;
		}
	    
	    return 0;
	  }
	
	/**
	 * Returns "" for a code of 0, a missing product or a null NCM.
	 */
	public String getNCM(long codProd) throws Exception {
		if(codProd == 0){
			return "";
		}
		
		DynamicVO queTGFPRO = null;
		try {
			queTGFPRO = EntityQuery.build(this.produtoDAO)
					.forUpdate()
					.where("CODPROD = ?")
					.param(codProd)
					.maxResults(1)
					.result();
			
			if(queTGFPRO != null && queTGFPRO.getProperty("NCM") != null){
				return queTGFPRO.asString("NCM");
			}

		}catch(ObjectNotFoundException e) {
			return "";
		}
		
		return "";

	}
}
