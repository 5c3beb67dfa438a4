/*
 * Carries one row of item values and gives it identity by codItem alone: equals, hashCode and
 * compareTo read no other field. Two beans with the same codItem but different descriptions or
 * rates are therefore equal, share a hash and sort as a tie, so a HashSet or TreeSet keeps only
 * one of them. The three methods agree with each other, including on a null codItem, so hashed and
 * sorted collections treat the same beans as duplicates.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class queMReg0200Bean extends BaseObject implements Comparable<queMReg0200Bean> {
    private String reg;
    private String codItem;
    private String descrItem;
    private String codBarra;
    private String codAntItem;
    private String unidInv;
    private String tipoItem;
    private String codNcm;
    private String exIpi;
    private String codGen;
    private String codLst;
    private BigDecimal aliqIcms;
    private BigDecimal CHAVE;
    private BigDecimal codEmp;
    /**
     * Set to false by the constructor; no method of this class assigns it later.
     */
    private boolean CODEMPVisible;

    public boolean isCODEMPVisible() {
        return CODEMPVisible;
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    /**
     * codItem starts empty, not null, so the null branches in equals and compareTo are reached
     * only after setCodItem(null).
     */
    public queMReg0200Bean() {
        super();
        this.reg = "";
        this.codItem = "";
        this.descrItem = "";
        this.codBarra = "";
        this.codAntItem = "";
        this.unidInv = "";
        this.tipoItem = "";
        this.codNcm = "";
        this.exIpi = "";
        this.codGen = "";
        this.codLst = "";
        this.aliqIcms = BigDecimal.ZERO;
        this.CHAVE = BigDecimal.ZERO;
        this.codEmp = BigDecimal.ZERO;
        this.CODEMPVisible = false;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getReg() {
        return reg;
    }

    /**
     * Changing codItem changes equality and hash; doing so while the bean is in a HashSet or is a
     * HashMap key leaves it under its old hash, where lookups miss it.
     */
    public void setCodItem(String codItem) {
        this.codItem = codItem;
    }

    public String getCodItem() {
        return codItem;
    }

    public void setDescrItem(String descrItem) {
        this.descrItem = descrItem;
    }

    public String getDescrItem() {
        return descrItem;
    }

    public void setCodBarra(String codBarra) {
        this.codBarra = codBarra;
    }

    public String getCodBarra() {
        return codBarra;
    }

    public void setCodAntItem(String codAntItem) {
        this.codAntItem = codAntItem;
    }

    public String getCodAntItem() {
        return codAntItem;
    }

    public void setUnidInv(String unidInv) {
        this.unidInv = unidInv;
    }

    public String getUnidInv() {
        return unidInv;
    }

    public void setTipoItem(String tipoItem) {
        this.tipoItem = tipoItem;
    }

    public String getTipoItem() {
        return tipoItem;
    }

    public void setCodNcm(String codNcm) {
        this.codNcm = codNcm;
    }

    public String getCodNcm() {
        return codNcm;
    }

    public void setExIpi(String exIpi) {
        this.exIpi = exIpi;
    }

    public String getExIpi() {
        return exIpi;
    }

    public void setCodGen(String codGen) {
        this.codGen = codGen;
    }

    public String getCodGen() {
        return codGen;
    }

    public void setCodLst(String codLst) {
        this.codLst = codLst;
    }

    public String getCodLst() {
        return codLst;
    }

    public void setAliqIcms(BigDecimal aliqIcms) {
        this.aliqIcms = aliqIcms;
    }

    public BigDecimal getAliqIcms() {
        return aliqIcms;
    }

    public void setChave(BigDecimal chave) {
        CHAVE = chave;
    }

    public BigDecimal getChave() {
        return CHAVE;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and mixes in only codItem: for codItem "A", whose String hash is 65, the
        // result is 31 * 1 + 65 = 96; a null codItem gives 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((codItem == null) ? 0 : codItem.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false; it also lets a subclass
        // instance compare equal by codItem.
        if (!(obj instanceof queMReg0200Bean)) {
            return false;
        }

        queMReg0200Bean other = (queMReg0200Bean) obj;

        if (codItem == null) {
            if (other.codItem != null) {
                return false;
            }
        } else if (!codItem.equals(other.codItem)) {
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(queMReg0200Bean o) {
        if (codItem != null) {
            if (o.codItem == null) {
                return 1;
            }
            return codItem.compareTo(o.codItem);
        }

        if (o.codItem == null) {
            return 0;
        } else {
            return -1;
        }
    }

}
