/*
 * Declares an empty class with no fields or methods.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livugers.sql;

public class LoaderLivUGerSSql {
}
