package br.com.meldaria.mgelivrosfiscais.model.business.estddin;

/**
 * Tax of a TGFDIN row; the code is its CODIMP (1 ICMS, 2 ST, 3 IPI, 4 ISS, 6 PIS, 7 COFINS, as the
 * books read them).
 */
public enum TipoImpostoEnum
{
    TI_ICMS(1),
    TI_ST(2),
    TI_IPI(3),
    TI_ISS(4),
    TI_INSS(5),
    TI_PIS(6),
    TI_COFINS(7),
    TI_IRF(8),
    TI_CSSL(9);

    private int code;

    TipoImpostoEnum(int code)
    {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
