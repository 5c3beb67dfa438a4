/*
 * Empty class that declares no fields or methods, only the implicit default constructor.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra.sql;

public class LoaderSuperSintegraSql
{
}
