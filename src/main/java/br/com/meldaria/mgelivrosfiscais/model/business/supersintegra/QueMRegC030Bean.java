/*
 * Holds one row with String text fields, a Long count, a BigDecimal amount and a String chave, all
 * defaulting to empty strings or zero and exposed through plain getters and setters with no
 * checks.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC030Bean extends BaseObject {
    private String reg = "";
    private String ind_Emit = "";
    private String ind_Tit = "";
    private String tit = "";
    private String num_Tit = "";
    /**
     * qtd_Parc is a boxed Long starting at 0L; nothing checks its sign, so a negative count is
     * stored as is, and a null would throw NullPointerException when unboxed to long.
     */
    private Long qtd_Parc = 0L;
    private BigDecimal vl_Tit = BigDecimal.ZERO;
    /**
     * chave is a String here, while B470, B480, B490, C020 and C040 use a BigDecimal chave;
     * comparing across them needs a conversion such as new BigDecimal("12"), which throws
     * NumberFormatException on non-numeric text.
     */
    private String chave = "";

    public QueMRegC030Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getInd_Emit() {
        return ind_Emit;
    }

    public void setInd_Emit(String ind_Emit) {
        this.ind_Emit = ind_Emit;
    }

    public String getInd_Tit() {
        return ind_Tit;
    }

    public void setInd_Tit(String ind_Tit) {
        this.ind_Tit = ind_Tit;
    }

    public String getTit() {
        return tit;
    }

    public void setTit(String tit) {
        this.tit = tit;
    }

    public Long getQtd_Parc() {
        return qtd_Parc;
    }

    public void setQtd_Parc(Long qtd_Parc) {
        this.qtd_Parc = qtd_Parc;
    }

    public BigDecimal getVl_Tit() {
        return vl_Tit;
    }

    public void setVl_Tit(BigDecimal vl_Tit) {
        this.vl_Tit = vl_Tit;
    }

    public String getNum_Tit() {
        return num_Tit;
    }

    public void setNum_Tit(String num_Tit) {
        this.num_Tit = num_Tit;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }
}
