/*
 * Declares an empty public class that has no fields or methods.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd.sql;

public class LoaderLivUEFD {

}
