/*
 * Pairs three constants with the characters 'F', 'J' and '*'; getValue gives the char and parse
 * maps it back.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum TipoPessoaEnum
{
    PHYSICAL('F'),
    JURIDICAL('J'),
    ALL('*');

    private char value;

    TipoPessoaEnum(char value)
    {
        this.value = value;
    }

    public char getValue()
    {
        return value;
    }

    /**
     * Case-sensitive: 'f' or any other unlisted char returns null, which callers must check.
     */
    public static TipoPessoaEnum parse(char value)
    {
        switch (value)
        {
            case 'F':
                return PHYSICAL;

            case 'J':
                return JURIDICAL;

            case '*':
                return ALL;

            default:
                return null;
        }
    }
}
