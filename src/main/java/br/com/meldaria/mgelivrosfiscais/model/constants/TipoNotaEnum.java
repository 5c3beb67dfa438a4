/*
 * Ties three constants to the integer codes 1, 4 and 5; getValue returns the code and parse
 * converts it back.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum TipoNotaEnum
{
    NORMAL(1),
    ISENTA(4),
    RETIDA(5);

    private int value;

    TipoNotaEnum(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Unlisted codes such as 2 or 3 return null rather than throwing.
     */
    public static TipoNotaEnum parse(int value)
    {
        switch (value)
        {
            case 1:
                return NORMAL;

            case 4:
                return ISENTA;

            case 5:
                return RETIDA;

            default:
                return null;
        }
    }
}
