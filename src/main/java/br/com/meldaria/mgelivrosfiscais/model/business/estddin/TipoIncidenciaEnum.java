package br.com.meldaria.mgelivrosfiscais.model.business.estddin;

/**
 * What a TGFDIN row's tax falls on; the code is its CODINC (0 for the item's product, as the
 * books read ICMS rows).
 */
public enum TipoIncidenciaEnum
{
    TI_PRODUTO(0),
    TI_SERVICO(2);

    private int code;

    TipoIncidenciaEnum(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
