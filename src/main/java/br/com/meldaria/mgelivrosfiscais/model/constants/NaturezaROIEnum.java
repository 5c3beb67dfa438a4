/*
 * Three constants with no attached values; any code using ordinal() depends on this order.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum NaturezaROIEnum
{
    INTERESTADUAIS_SUBSTITUICAO_TRIBUTARIA,
    INTERESTADUAIS_COM_OU_SEM_SUBSTITUICAO_TRIBUTARIA,
    TOTALIDADE_OPERACOES_INFORMANTE
}
