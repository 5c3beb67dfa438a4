/*
 * Holds one row of mixed String, Long and BigDecimal fields together with a boolean flag, each
 * with a plain getter and setter and no logic between them. Text fields start empty, the three
 * Long fields at 0L and the amounts at BigDecimal.ZERO, so a new bean returns no nulls until a
 * setter stores one. The DEST_NFVisible flag is kept apart from the data values; it defaults to
 * false and changes only through its own setter.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.supersintegra;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC020Bean extends BaseObject {
    private String reg = "";
    private String ind_Oper = "";
    private String ind_Emit = "";
    private String cod_Part = "";
    private String cod_Mod = "";
    private String cod_Sit = "";
    private String ser = "";
    /**
     * num_Doc is a boxed Long, so setNum_Doc(null) is accepted and getNum_Doc() then returns null;
     * unboxing it, as in long n = getNum_Doc(), would throw NullPointerException.
     */
    private Long num_Doc = 0L;
    /**
     * dt_Doc and dt_E_S are plain Strings, stored exactly as passed with no format check.
     */
    private String dt_Doc = "";
    private String dt_E_S = "";
    /**
     * cod_Nat is a Long, so text such as "0123" has to be parsed before it is set and keeps no
     * leading zero: it becomes 123.
     */
    private Long cod_Nat = 0L;
    private BigDecimal vl_Doc = BigDecimal.ZERO;
    private String ind_Pgto = "";
    private BigDecimal vl_Desc = BigDecimal.ZERO;
    private BigDecimal vl_Merc = BigDecimal.ZERO;
    private String ind_Frt = "";
    private BigDecimal vl_Frt = BigDecimal.ZERO;
    private BigDecimal vl_Seg = BigDecimal.ZERO;
    private BigDecimal vl_Out_Da = BigDecimal.ZERO;
    private BigDecimal vl_Bc_Icms = BigDecimal.ZERO;
    private BigDecimal vl_Icms = BigDecimal.ZERO;
    private BigDecimal vl_Bc_St = BigDecimal.ZERO;
    private BigDecimal vl_St = BigDecimal.ZERO;
    private BigDecimal vl_Ipi = BigDecimal.ZERO;
    /**
     * cod_Inf_Obs also appears in the B490 bean with the same String type and empty default.
     */
    private String cod_Inf_Obs = "";
    /**
     * dest_Nf is a Long defaulting to 0L; no code here links it to the DEST_NFVisible flag, which
     * neither reads nor changes it.
     */
    private Long dest_Nf = 0L;
    private BigDecimal chave = BigDecimal.ZERO;
    /**
     * Left without an initializer, so as a primitive boolean it starts false; unlike the other
     * fields it cannot hold null.
     */
    private boolean DEST_NFVisible;

    public QueMRegC020Bean() {
    }

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getInd_Oper() {
        return ind_Oper;
    }

    public void setInd_Oper(String ind_Oper) {
        this.ind_Oper = ind_Oper;
    }

    public String getInd_Emit() {
        return ind_Emit;
    }

    public void setInd_Emit(String ind_Emit) {
        this.ind_Emit = ind_Emit;
    }

    public String getCod_Mod() {
        return cod_Mod;
    }

    public void setCod_Mod(String cod_Mod) {
        this.cod_Mod = cod_Mod;
    }

    public String getCod_Sit() {
        return cod_Sit;
    }

    public void setCod_Sit(String cod_Sit) {
        this.cod_Sit = cod_Sit;
    }

    public String getSer() {
        return ser;
    }

    public void setSer(String ser) {
        this.ser = ser;
    }

    public Long getNum_Doc() {
        return num_Doc;
    }

    public void setNum_Doc(Long num_Doc) {
        this.num_Doc = num_Doc;
    }

    public String getDt_Doc() {
        return dt_Doc;
    }

    public void setDt_Doc(String dt_Doc) {
        this.dt_Doc = dt_Doc;
    }

    public String getDt_E_S() {
        return dt_E_S;
    }

    public void setDt_E_S(String dt_E_S) {
        this.dt_E_S = dt_E_S;
    }

    public Long getCod_Nat() {
        return cod_Nat;
    }

    public void setCod_Nat(Long cod_Nat) {
        this.cod_Nat = cod_Nat;
    }

    public BigDecimal getVl_Doc() {
        return vl_Doc;
    }

    public void setVl_Doc(BigDecimal vl_Doc) {
        this.vl_Doc = vl_Doc;
    }

    public String getInd_Pgto() {
        return ind_Pgto;
    }

    public void setInd_Pgto(String ind_Pgto) {
        this.ind_Pgto = ind_Pgto;
    }

    public BigDecimal getVl_Desc() {
        return vl_Desc;
    }

    public void setVl_Desc(BigDecimal vl_Desc) {
        this.vl_Desc = vl_Desc;
    }

    public BigDecimal getVl_Merc() {
        return vl_Merc;
    }

    public void setVl_Merc(BigDecimal vl_Merc) {
        this.vl_Merc = vl_Merc;
    }

    public String getInd_Frt() {
        return ind_Frt;
    }

    public void setInd_Frt(String ind_Frt) {
        this.ind_Frt = ind_Frt;
    }

    public BigDecimal getVl_Frt() {
        return vl_Frt;
    }

    public void setVl_Frt(BigDecimal vl_Frt) {
        this.vl_Frt = vl_Frt;
    }

    public BigDecimal getVl_Seg() {
        return vl_Seg;
    }

    public void setVl_Seg(BigDecimal vl_Seg) {
        this.vl_Seg = vl_Seg;
    }

    public BigDecimal getVl_Out_Da() {
        return vl_Out_Da;
    }

    public void setVl_Out_Da(BigDecimal vl_Out_Da) {
        this.vl_Out_Da = vl_Out_Da;
    }

    public BigDecimal getVl_Bc_Icms() {
        return vl_Bc_Icms;
    }

    public void setVl_Bc_Icms(BigDecimal vl_Bc_Icms) {
        this.vl_Bc_Icms = vl_Bc_Icms;
    }

    public BigDecimal getVl_Icms() {
        return vl_Icms;
    }

    public void setVl_Icms(BigDecimal vl_Icms) {
        this.vl_Icms = vl_Icms;
    }

    public BigDecimal getVl_Bc_St() {
        return vl_Bc_St;
    }

    public void setVl_Bc_St(BigDecimal vl_Bc_St) {
        this.vl_Bc_St = vl_Bc_St;
    }

    public BigDecimal getVl_St() {
        return vl_St;
    }

    public void setVl_St(BigDecimal vl_St) {
        this.vl_St = vl_St;
    }

    public BigDecimal getVl_Ipi() {
        return vl_Ipi;
    }

    public void setVl_Ipi(BigDecimal vl_Ipi) {
        this.vl_Ipi = vl_Ipi;
    }

    public String getCod_Inf_Obs() {
        return cod_Inf_Obs;
    }

    public void setCod_Inf_Obs(String cod_Inf_Obs) {
        this.cod_Inf_Obs = cod_Inf_Obs;
    }

    /**
     * The cod_Part accessors sit after cod_Inf_Obs rather than in field order; the order of
     * methods has no effect on behaviour.
     */
    public String getCod_Part() {
        return cod_Part;
    }

    public void setCod_Part(String cod_Part) {
        this.cod_Part = cod_Part;
    }

    public Long getDest_Nf() {
        return dest_Nf;
    }

    public void setDest_Nf(Long dest_Nf) {
        this.dest_Nf = dest_Nf;
    }

    public BigDecimal getChave() {
        return chave;
    }

    public void setChave(BigDecimal chave) {
        this.chave = chave;
    }

    /**
     * The is prefix makes this a boolean property for JavaBeans introspection, and because its
     * first two letters are capitals the property name stays DEST_NFVisible rather than being
     * lowercased.
     */
    public boolean isDEST_NFVisible() {
        return DEST_NFVisible;
    }

    public void setDEST_NFVisible(boolean DEST_NFVisible) {
        this.DEST_NFVisible = DEST_NFVisible;
    }
}
