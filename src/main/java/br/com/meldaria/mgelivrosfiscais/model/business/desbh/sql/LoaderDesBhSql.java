/*
 * Empty interface with no members, placed in a sql subpackage like the loader classes.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.desbh.sql;

public interface LoaderDesBhSql {
}
