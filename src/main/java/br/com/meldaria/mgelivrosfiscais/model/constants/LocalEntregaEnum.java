package br.com.meldaria.mgelivrosfiscais.model.constants;

/**
 * ordinal() follows declaration order, so D is 0 and F is 1.
 */
public enum LocalEntregaEnum
{
    /* Destino do Veículo */
    D,

    /* Endereço Fixo */
    F
}
