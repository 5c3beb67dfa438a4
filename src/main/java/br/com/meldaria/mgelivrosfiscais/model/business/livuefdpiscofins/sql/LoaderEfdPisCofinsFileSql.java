/*
 * Declares an empty public interface, so implementers owe no methods.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefdpiscofins.sql;

public interface LoaderEfdPisCofinsFileSql {

}
