/*
 * Empty class with no fields or methods; it holds no state.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdtsin.sql;

public class LoaderLivDTSinSql {

}
