/*
 * Holds one row made mostly of String fields plus one BigDecimal amount and a BigDecimal chave,
 * all set through plain setters with no parsing or validation. Every String starts as an empty
 * string and every number as BigDecimal.ZERO, so a freshly built bean returns no null until a
 * caller sets one.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegB490Bean extends BaseObject {
    private String reg = "";
    private String cod_Or = "";
    private BigDecimal vl_Or = BigDecimal.ZERO;
    /**
     * dt_Vcto is a String rather than a date type, so its text is stored exactly as given and
     * nothing checks its format; ordering such values only sorts them character by character.
     */
    private String dt_Vcto = "";
    private String cod_Rec = "";
    private String cod_Mun_Serv = "";
    private String num_Proc = "";
    private String ind_Proc = "";
    private String proc = "";
    private String cod_Inf_Obs = "";
    /**
     * chave is a BigDecimal, matching the B470 and B480 beans rather than the String chave of
     * C030.
     */
    private BigDecimal chave = BigDecimal.ZERO;

    public QueMRegB490Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getCod_Or() {
        return cod_Or;
    }

    public void setCod_Or(String cod_Or) {
        this.cod_Or = cod_Or;
    }

    public BigDecimal getVl_Or() {
        return vl_Or;
    }

    public void setVl_Or(BigDecimal vl_Or) {
        this.vl_Or = vl_Or;
    }

    public String getDt_Vcto() {
        return dt_Vcto;
    }

    public void setDt_Vcto(String dt_Vcto) {
        this.dt_Vcto = dt_Vcto;
    }

    public String getCod_Rec() {
        return cod_Rec;
    }

    public void setCod_Rec(String cod_Rec) {
        this.cod_Rec = cod_Rec;
    }

    public String getCod_Mun_Serv() {
        return cod_Mun_Serv;
    }

    public void setCod_Mun_Serv(String cod_Mun_Serv) {
        this.cod_Mun_Serv = cod_Mun_Serv;
    }

    public String getNum_Proc() {
        return num_Proc;
    }

    public void setNum_Proc(String num_Proc) {
        this.num_Proc = num_Proc;
    }

    public String getInd_Proc() {
        return ind_Proc;
    }

    public void setInd_Proc(String ind_Proc) {
        this.ind_Proc = ind_Proc;
    }

    public String getProc() {
        return proc;
    }

    public void setProc(String proc) {
        this.proc = proc;
    }

    public String getCod_Inf_Obs() {
        return cod_Inf_Obs;
    }

    public void setCod_Inf_Obs(String cod_Inf_Obs) {
        this.cod_Inf_Obs = cod_Inf_Obs;
    }

    public BigDecimal getChave() {
        return chave;
    }

    public void setChave(BigDecimal chave) {
        this.chave = chave;
    }
}
