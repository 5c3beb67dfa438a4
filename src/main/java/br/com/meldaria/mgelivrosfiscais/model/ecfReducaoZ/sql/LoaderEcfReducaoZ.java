/*
 * Empty class passed to createNativeSQL together with the SQL file name queSequencia.sql.
 */
package br.com.meldaria.mgelivrosfiscais.model.ecfReducaoZ.sql;

public class LoaderEcfReducaoZ {

}
