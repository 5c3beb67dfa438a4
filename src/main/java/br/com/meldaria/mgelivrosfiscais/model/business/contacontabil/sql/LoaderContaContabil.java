/*
 * Empty class with no members; ContaContabil passes its Class to PersistenceHelper.createNativeSQL
 * to find queContaContabil.sql.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.contacontabil.sql;

public class LoaderContaContabil {
}
