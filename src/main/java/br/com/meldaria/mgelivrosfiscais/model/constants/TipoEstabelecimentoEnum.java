/*
 * Two single-letter constants; valueOf takes the exact letter and throws on anything else.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum TipoEstabelecimentoEnum
{
    S,
    N
}
