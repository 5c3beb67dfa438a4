/*
 * An empty class in the sql package that declares no fields or methods.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.infocf.sql;

public class LoaderInfoCFSql {}
