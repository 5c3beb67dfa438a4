/*
 * Maps three constants to single-character codes; getValue gives the code and parse turns it back
 * into a constant.
 */
package br.com.meldaria.mgelivrosfiscais.model.constants;

public enum AtualizaLivroIssEnum
{
    YES('S'),
    NOT('N'),
    NONE('E');

    private char value;

    AtualizaLivroIssEnum(char value)
    {
        this.value = value;
    }

    public char getValue()
    {
        return value;
    }

    /**
     * Lookup is case-sensitive: parse('s') or any unlisted char returns null, so callers must
     * handle null.
     */
    public static AtualizaLivroIssEnum parse(char value)
    {
        switch (value)
        {
            case 'S':
                return YES;

            case 'N':
                return NOT;

            case 'E':
                return NONE;

            default:
                return null;
        }
    }
}
