/*
 * Declares an empty interface with no methods or constants.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.registroapuracao.sql;

public interface LoaderRegistroApuracaoSql {
}
