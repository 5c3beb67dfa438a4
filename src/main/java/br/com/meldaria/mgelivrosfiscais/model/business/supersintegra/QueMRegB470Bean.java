/*
 * Holds one row of numeric amounts as a mutable bean: a String reg and sixteen BigDecimal fields,
 * all starting at BigDecimal.ZERO, each reachable only through a plain getter and setter pair. No
 * method computes, validates or combines the amounts, so any sums or checks the values need happen
 * in the code that fills or reads the bean. Setters store the passed reference as is, so a null
 * replaces the zero default and is returned by the next getter.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Extends BaseObject, so any behaviour shared with the other beans comes from there; this class
 * adds only fields and accessors.
 */
public class QueMRegB470Bean extends BaseObject {
    private String reg = "";
    /**
     * Defaults point at the shared BigDecimal.ZERO constant; because BigDecimal is immutable,
     * every new bean can reference the same instance without one bean's values affecting
     * another's.
     */
    private BigDecimal vl_Cont = BigDecimal.ZERO;
    private BigDecimal vl_Mat_Terc = BigDecimal.ZERO;
    private BigDecimal vl_Mat_Prop = BigDecimal.ZERO;
    private BigDecimal vl_Sub = BigDecimal.ZERO;
    private BigDecimal vl_Isnt = BigDecimal.ZERO;
    private BigDecimal vl_Ded_Bc = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Issqn = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Issqn_Rt = BigDecimal.ZERO;
    private BigDecimal vl_Issqn = BigDecimal.ZERO;
    private BigDecimal vl_Issqn_Rt = BigDecimal.ZERO;
    private BigDecimal vl_Ded = BigDecimal.ZERO;

    /**
     * These four fields follow the same zero default and accessor pattern as the ones above; the
     * blank line only groups them in the source.
     */
    private BigDecimal vl_Issqn_Rec= BigDecimal.ZERO;
    private BigDecimal vl_Issqn_St= BigDecimal.ZERO;
    private BigDecimal vl_Issqn_Fil= BigDecimal.ZERO;
    private BigDecimal vl_Issqn_Rt_Rec= BigDecimal.ZERO;

    /**
     * chave is numeric here, unlike the String chave of the C030 and C035 beans, so a BigDecimal
     * chave from this bean never equals a String chave from those under equals.
     */
    private BigDecimal chave = BigDecimal.ZERO;

    public QueMRegB470Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public BigDecimal getVl_Cont() {
        return vl_Cont;
    }

    public void setVl_Cont(BigDecimal vl_Cont) {
        this.vl_Cont = vl_Cont;
    }

    public BigDecimal getVl_Mat_Terc() {
        return vl_Mat_Terc;
    }

    public void setVl_Mat_Terc(BigDecimal vl_Mat_Terc) {
        this.vl_Mat_Terc = vl_Mat_Terc;
    }

    public BigDecimal getVl_Mat_Prop() {
        return vl_Mat_Prop;
    }

    public void setVl_Mat_Prop(BigDecimal vl_Mat_Prop) {
        this.vl_Mat_Prop = vl_Mat_Prop;
    }

    public BigDecimal getVl_Sub() {
        return vl_Sub;
    }

    public void setVl_Sub(BigDecimal vl_Sub) {
        this.vl_Sub = vl_Sub;
    }

    public BigDecimal getVl_Isnt() {
        return vl_Isnt;
    }

    public void setVl_Isnt(BigDecimal vl_Isnt) {
        this.vl_Isnt = vl_Isnt;
    }

    public BigDecimal getVl_Ded_Bc() {
        return vl_Ded_Bc;
    }

    public void setVl_Ded_Bc(BigDecimal vl_Ded_Bc) {
        this.vl_Ded_Bc = vl_Ded_Bc;
    }

    public BigDecimal getVl_Bc_Issqn() {
        return vl_Bc_Issqn;
    }

    public void setVl_Bc_Issqn(BigDecimal vl_Bc_Issqn) {
        this.vl_Bc_Issqn = vl_Bc_Issqn;
    }

    public BigDecimal getVl_Bc_Issqn_Rt() {
        return vl_Bc_Issqn_Rt;
    }

    public void setVl_Bc_Issqn_Rt(BigDecimal vl_Bc_Issqn_Rt) {
        this.vl_Bc_Issqn_Rt = vl_Bc_Issqn_Rt;
    }

    /**
     * When testing whether an amount is still at its default, use compareTo: new
     * BigDecimal("0.00").equals(BigDecimal.ZERO) is false because the scales 2 and 0 differ, while
     * compareTo returns 0.
     */
    public BigDecimal getVl_Issqn() {
        return vl_Issqn;
    }

    public void setVl_Issqn(BigDecimal vl_Issqn) {
        this.vl_Issqn = vl_Issqn;
    }

    public BigDecimal getVl_Issqn_Rt() {
        return vl_Issqn_Rt;
    }

    public void setVl_Issqn_Rt(BigDecimal vl_Issqn_Rt) {
        this.vl_Issqn_Rt = vl_Issqn_Rt;
    }

    public BigDecimal getVl_Ded() {
        return vl_Ded;
    }

    public void setVl_Ded(BigDecimal vl_Ded) {
        this.vl_Ded = vl_Ded;
    }

    public BigDecimal getVl_Issqn_Rec() {
        return vl_Issqn_Rec;
    }

    public void setVl_Issqn_Rec(BigDecimal vl_Issqn_Rec) {
        this.vl_Issqn_Rec = vl_Issqn_Rec;
    }

    public BigDecimal getVl_Issqn_St() {
        return vl_Issqn_St;
    }

    public void setVl_Issqn_St(BigDecimal vl_Issqn_St) {
        this.vl_Issqn_St = vl_Issqn_St;
    }

    public BigDecimal getVl_Issqn_Fil() {
        return vl_Issqn_Fil;
    }

    public void setVl_Issqn_Fil(BigDecimal vl_Issqn_Fil) {
        this.vl_Issqn_Fil = vl_Issqn_Fil;
    }

    public BigDecimal getVl_Issqn_Rt_Rec() {
        return vl_Issqn_Rt_Rec;
    }

    public void setVl_Issqn_Rt_Rec(BigDecimal vl_Issqn_Rt_Rec) {
        this.vl_Issqn_Rt_Rec = vl_Issqn_Rt_Rec;
    }

    public BigDecimal getChave() {
        return chave;
    }

    public void setChave(BigDecimal chave) {
        this.chave = chave;
    }
}
