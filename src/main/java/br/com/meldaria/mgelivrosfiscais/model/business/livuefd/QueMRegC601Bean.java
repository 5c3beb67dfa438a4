/*
 * Holds a reg string and a numeric numDocCanc through plain accessors. reg starts null and
 * numDocCanc starts at 0 until set.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegC601Bean extends BaseObject {

    private String reg;
    private long numDocCanc;

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getReg() {
        return reg;
    }

    public void setNumDocCanc(long numDocCanc) {
        this.numDocCanc = numDocCanc;
    }

    public long getNumDocCanc() {
        return numDocCanc;
    }

}
