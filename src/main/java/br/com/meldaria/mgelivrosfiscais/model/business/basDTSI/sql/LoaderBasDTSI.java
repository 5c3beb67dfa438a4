/*
 * Empty class with no members, placed in a sql subpackage like the other loader types.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.basDTSI.sql;

public class LoaderBasDTSI {
}
