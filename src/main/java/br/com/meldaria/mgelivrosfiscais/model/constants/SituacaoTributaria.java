/*
 * Four plain constants, a separate type from TipoSituacaoTributaria despite the overlapping names.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum SituacaoTributaria
{
    stTributado,
    stSubstituicao,
    stIsento,
    stNaoTributado
}
