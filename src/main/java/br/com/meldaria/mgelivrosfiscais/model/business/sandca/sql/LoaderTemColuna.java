/*
 * An empty class that SandcaService passes to createNativeSQL together with queTemColuna.sql.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.sandca.sql;

public class LoaderTemColuna {


}
