/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.desnovalima.sql;

public class LoaderDesNovaLimaSql {

}
