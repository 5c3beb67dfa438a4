/*
 * Four plain constants with no codes; ordinal() follows this declaration order.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum TipoSituacaoTributaria
{
    stTributado,
    stIsencao,
    stSubstituicao,
    stNaoIncidencia
}
