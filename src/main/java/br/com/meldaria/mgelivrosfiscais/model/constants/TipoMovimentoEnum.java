/*
 * Ten single-letter constants; valueOf maps a one-letter string and throws
 * IllegalArgumentException on any other.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum TipoMovimentoEnum
{
    C, O, P, V, D, E, J, Q, L, T
}
