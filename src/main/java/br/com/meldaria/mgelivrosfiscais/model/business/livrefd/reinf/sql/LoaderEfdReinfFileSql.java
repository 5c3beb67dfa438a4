/*
 * Interface with no members; it declares no methods or constants.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livrefd.reinf.sql;

public interface LoaderEfdReinfFileSql {

}
