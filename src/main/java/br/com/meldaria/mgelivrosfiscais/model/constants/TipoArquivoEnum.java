/*
 * Two constants with no attached values, compared by identity.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum TipoArquivoEnum
{
    DES_BH,
    DES_NOVA_LIMA
}
