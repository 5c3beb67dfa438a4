/*
 * Empty class with no fields or methods; it holds no state.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd.sql;

public class LoaderLivDEFDSql {

}
