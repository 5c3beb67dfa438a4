/*
 * Empty class with no fields or methods, only the implicit default constructor.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.suvinil.sql;

public class LoaderSuvinilSql {
}
