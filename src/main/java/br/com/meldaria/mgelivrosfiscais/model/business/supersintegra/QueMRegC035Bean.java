/*
 * Holds one row of the Strings reg and dt_Vcto, a Long, a BigDecimal amount and two String keys,
 * chave and chave2, each with a plain getter and setter and an empty or zero default.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC035Bean extends BaseObject {
    private String reg = "";
    private Long num_Parc = 0L;
    private String dt_Vcto = "";
    private BigDecimal vl_Parc = BigDecimal.ZERO;
    private String chave = "";
    /**
     * chave2 is a second, independent String key; the bean never combines it with chave, so code
     * matching on both must compare each one itself.
     */
    private String chave2 = "";
 
    public QueMRegC035Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public Long getNum_Parc() {
        return num_Parc;
    }

    public void setNum_Parc(Long num_Parc) {
        this.num_Parc = num_Parc;
    }

    public BigDecimal getVl_Parc() {
        return vl_Parc;
    }

    public void setVl_Parc(BigDecimal vl_Parc) {
        this.vl_Parc = vl_Parc;
    }

    public String getDt_Vcto() {
        return dt_Vcto;
    }

    public void setDt_Vcto(String dt_Vcto) {
        this.dt_Vcto = dt_Vcto;
    }

    public String getChave() {
        return chave;
    }

    public void setChave(String chave) {
        this.chave = chave;
    }


    public String getChave2() {
        return chave2;
    }

    public void setChave2(String chave2) {
        this.chave2 = chave2;
    }
}
