/*
 * Holds one entity name as a public static String that callers read directly.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public class SnkDynamicEntityNames
{
    public static String CLASSIFICACAO_FISCAL_OPERACAO = "ClassificacaoFiscalOperacao";

}
