/*
 * Empty class that ImpostoProdutoEmpresaService passes to PersistenceHelper.createNativeSQL
 * together with the name queTemGem.sql.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdpge.sql;

public class LoaderEstDPge {
}
