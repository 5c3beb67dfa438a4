/*
 * Holds one item's tax figures (bases, rate, value, reductions, ISS codes and tax type enums) as
 * public mutable fields. Callers write and read the fields directly, and clear() puts an instance
 * back to its defaults so it can be reused.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.estddin;

import java.math.BigDecimal;

public class DadosImposto {
    public BigDecimal nuNota;
    public BigDecimal sequencia;
    public BigDecimal base;
    public BigDecimal baseReduzida;
    public BigDecimal aliquota;
    public BigDecimal valor;
    public BigDecimal percRedBase;
    public BigDecimal iva;
    public BigDecimal cst;
    public BigDecimal vlrCred;
    public BigDecimal pauta;
    public BigDecimal vlrRepasseRed;
    public BigDecimal tipo;
    public String tipoDeISS;
    public String codTribMunISS;
    public String retemFin;
    public BigDecimal codLst;
    /**
     * Valor contábil.
     */
    public BigDecimal vlrContabil;
    public TipoImpostoEnum tipoImposto;
    public TipoIncidenciaEnum tipoIncidencia;
    public String percOuVlr;
    public String comIVA;

    /**
     * Every numeric field becomes zero except codLst, which gets -1, the same default EstdImp
     * gives its own codLst. The tax type defaults to ICMS on the product, percOuVlr to "P" and
     * retemFin to "N". vlrContabil and comIVA are not touched, so they keep whatever they held
     * before.
     */
    public void clear() {
        this.nuNota = BigDecimal.ZERO;
        this.sequencia = BigDecimal.ZERO;
        this.base = BigDecimal.ZERO;
        this.baseReduzida = BigDecimal.ZERO;
        this.aliquota = BigDecimal.ZERO;
        this.valor = BigDecimal.ZERO;
        this.percRedBase = BigDecimal.ZERO;
        this.iva = BigDecimal.ZERO;
        this.cst = BigDecimal.ZERO;
        this.vlrCred = BigDecimal.ZERO;
        this.pauta = BigDecimal.ZERO;
        this.vlrRepasseRed = BigDecimal.ZERO;
        this.tipo = BigDecimal.ZERO;
        this.codLst = new BigDecimal(-1);
        this.tipoImposto = TipoImpostoEnum.TI_ICMS;
        this.tipoIncidencia = TipoIncidenciaEnum.TI_PRODUTO;
        this.codTribMunISS = "";
        this.tipoDeISS = "";
        this.percOuVlr = "P";
        this.retemFin = "N";
    }
}
