/*
 * Four constants in declaration order; ordinal() and values() follow that order.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum FinalidadeROIEnum
{
    NORMAL,
    RETIFICACAO_TOTAL_DE_ARQUIVO,
    RETIFICACAO_ADITIVA_DE_ARQUIVO,
    DESFAZIMENTO
}
