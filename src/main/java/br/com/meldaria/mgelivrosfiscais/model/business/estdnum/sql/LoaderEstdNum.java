/*
 * Declares an empty public class with no fields or methods of its own.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estdnum.sql;

public class LoaderEstdNum {
}
