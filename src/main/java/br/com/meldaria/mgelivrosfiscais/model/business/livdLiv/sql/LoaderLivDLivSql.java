/*
 * Declares a class with no fields or methods, so it holds no state.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdLiv.sql;

public class LoaderLivDLivSql {

}
