/*
 * Carries one row with a String reg, a String cod_Mun, two BigDecimal amounts and a BigDecimal
 * chave, each defaulting to an empty string or BigDecimal.ZERO and reachable only through its
 * getter and setter.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegB480Bean extends BaseObject {
    private String reg = "";
    private BigDecimal aliq_Issqn = BigDecimal.ZERO;
    private BigDecimal vl_Mun = BigDecimal.ZERO;
    /**
     * cod_Mun is kept as a String, so any leading zeros in the code survive, which a numeric type
     * would drop.
     */
    private String cod_Mun = "";
    private BigDecimal chave = BigDecimal.ZERO;

    public QueMRegB480Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public BigDecimal getAliq_Issqn() {
        return aliq_Issqn;
    }

    public void setAliq_Issqn(BigDecimal aliq_Issqn) {
        this.aliq_Issqn = aliq_Issqn;
    }

    public BigDecimal getVl_Mun() {
        return vl_Mun;
    }

    public void setVl_Mun(BigDecimal vl_Mun) {
        this.vl_Mun = vl_Mun;
    }

    public String getCod_Mun() {
        return cod_Mun;
    }

    public void setCod_Mun(String cod_Mun) {
        this.cod_Mun = cod_Mun;
    }

    public BigDecimal getChave() {
        return chave;
    }

    public void setChave(BigDecimal chave) {
        this.chave = chave;
    }
}
