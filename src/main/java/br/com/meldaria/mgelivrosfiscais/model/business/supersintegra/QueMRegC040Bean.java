/*
 * Holds one row of a String reg and nine BigDecimal fields, all starting at BigDecimal.ZERO and
 * read or written only through plain getters and setters. No method derives one field from
 * another, so any figure that depends on other fields has to be computed by the caller and stored
 * with its setter.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC040Bean extends BaseObject {
    private String reg = "";
    private BigDecimal vl_Serv_Nt = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
    private BigDecimal vl_Issqn = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Irrf = BigDecimal.ZERO;
    /**
     * aliq_Irrf is stored at whatever scale the caller passes; BigDecimal keeps that scale, so 5
     * and 5.00 print differently and are unequal under equals, though compareTo gives 0.
     */
    private BigDecimal aliq_Irrf = BigDecimal.ZERO;
    private BigDecimal vl_Irrf = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Prev = BigDecimal.ZERO;
    private BigDecimal vl_Prev = BigDecimal.ZERO;
    private BigDecimal chave = BigDecimal.ZERO;

    public QueMRegC040Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public BigDecimal getVl_Serv_Nt() {
        return vl_Serv_Nt;
    }

    public void setVl_Serv_Nt(BigDecimal vl_Serv_Nt) {
        this.vl_Serv_Nt = vl_Serv_Nt;
    }

    public BigDecimal getChave() {
        return chave;
    }

    public void setChave(BigDecimal chave) {
        this.chave = chave;
    }

    /**
     * vl_Bc_Issqn and vl_Issqn share their names with fields in the B470 bean but are separate
     * fields; setting one bean never updates the other.
     */
    public BigDecimal getVl_Bc_Issqn() {
        return vl_Bc_Issqn;
    }

    public void setVl_Bc_Issqn(BigDecimal vl_Bc_Issqn) {
        this.vl_Bc_Issqn = vl_Bc_Issqn;
    }

    public BigDecimal getVl_Issqn() {
        return vl_Issqn;
    }

    public void setVl_Issqn(BigDecimal vl_Issqn) {
        this.vl_Issqn = vl_Issqn;
    }

    public BigDecimal getVl_Bc_Irrf() {
        return vl_Bc_Irrf;
    }

    public void setVl_Bc_Irrf(BigDecimal vl_Bc_Irrf) {
        this.vl_Bc_Irrf = vl_Bc_Irrf;
    }

    public BigDecimal getAliq_Irrf() {
        return aliq_Irrf;
    }

    public void setAliq_Irrf(BigDecimal aliq_Irrf) {
        this.aliq_Irrf = aliq_Irrf;
    }

    public BigDecimal getVl_Irrf() {
        return vl_Irrf;
    }

    public void setVl_Irrf(BigDecimal vl_Irrf) {
        this.vl_Irrf = vl_Irrf;
    }

    public BigDecimal getVl_Bc_Prev() {
        return vl_Bc_Prev;
    }

    public void setVl_Bc_Prev(BigDecimal vl_Bc_Prev) {
        this.vl_Bc_Prev = vl_Bc_Prev;
    }

    public BigDecimal getVl_Prev() {
        return vl_Prev;
    }

    public void setVl_Prev(BigDecimal vl_Prev) {
        this.vl_Prev = vl_Prev;
    }
}
