/*
 * Carries one row of item data as a mutable bean: texts, amounts, codes and display flags, each
 * with its own getter and setter. Callers may fill it in any order, because no accessor reads
 * another field. Only compareTo reads other fields: it ranks beans by codTotPar and then codItem,
 * so sorted lists group rows sharing a codTotPar. The Visible and EmptyWithZero flags are stored
 * beside the data, but nothing in this class acts on them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC425Bean extends BaseObject implements Comparable<QueMRegC425Bean> {

    /**
     * These strings start as "", so getters return empty text rather than null until a setter
     * stores null. qtd is text, while qtdAux below holds a decimal quantity.
     */
    private String reg = "", codItem = "", qtd = "", unid = "";

    /**
     * Amounts start at BigDecimal.ZERO, so arithmetic on an untouched bean sees zero instead of
     * throwing on null.
     */
    private BigDecimal vlItem = BigDecimal.ZERO, vlPis = BigDecimal.ZERO, vlCofins = BigDecimal.ZERO,
            qtdAux = BigDecimal.ZERO;

    /**
     * Both are primitive longs starting at 0, so an unset value cannot be told apart from a stored
     * zero.
     */
    private long codProd = 0, crz = 0;

    /**
     * codTotPar is the first sort key in compareTo. It starts as "", and setting it to null moves
     * this bean ahead of every bean whose codTotPar is non-null.
     */
    private String codTotPar = "";
    /**
     * These flags are boxed Boolean values starting at false. Their setters accept null and the
     * is-getters return the boxed value, so unboxing one after a null was set throws
     * NullPointerException.
     */
    private Boolean CODPRODVisible = false;
    private Boolean CRZVisible = false;
    private Boolean CODTOTPARVisible = false;
    private Boolean QTDAUXVisible = false;
    /**
     * Unlike the flags above, these two are primitive, so they can never hold null.
     */
    private boolean VLPISEmptyWithZero = false;
    private boolean VLCOFINSEmptyWithZero = false;

    public String getReg() {
        return reg;
    }

    public void setReg(String reg) {
        this.reg = reg;
    }

    public String getCodItem() {
        return codItem;
    }

    public void setCodItem(String codItem) {
        this.codItem = codItem;
    }

    public String getQtd() {
        return qtd;
    }

    public void setQtd(String qtd) {
        this.qtd = qtd;
    }

    public String getUnid() {
        return unid;
    }

    public void setUnid(String unid) {
        this.unid = unid;
    }

    public BigDecimal getVlItem() {
        return vlItem;
    }

    public void setVlItem(BigDecimal vlItem) {
        this.vlItem = vlItem;
    }

    public BigDecimal getVlPis() {
        return vlPis;
    }

    public void setVlPis(BigDecimal vlPis) {
        this.vlPis = vlPis;
    }

    public BigDecimal getVlCofins() {
        return vlCofins;
    }

    public void setVlCofins(BigDecimal vlCofins) {
        this.vlCofins = vlCofins;
    }

    public long getCodProd() {
        return codProd;
    }

    public void setCodProd(long codProd) {
        this.codProd = codProd;
    }

    public void setCrz(long crz) {
        this.crz = crz;
    }

    public long getCrz() {
        return crz;
    }

    public void setCodTotPar(String codTotPar) {
        this.codTotPar = codTotPar;
    }

    public String getCodTotPar() {
        return codTotPar;
    }

    public void setCODPRODVisible(Boolean cODPRODVisible) {
        CODPRODVisible = cODPRODVisible;
    }

    public Boolean isCODPRODVisible() {
        return CODPRODVisible;
    }

    public void setCRZVisible(Boolean cRZVisible) {
        CRZVisible = cRZVisible;
    }

    public Boolean isCRZVisible() {
        return CRZVisible;
    }

    public void setCODTOTPARVisible(Boolean cODTOTPARVisible) {
        CODTOTPARVisible = cODTOTPARVisible;
    }

    public Boolean isCODTOTPARVisible() {
        return CODTOTPARVisible;
    }

    public void setQtdAux(BigDecimal qtdAux) {
        this.qtdAux = qtdAux;
    }

    public BigDecimal getQtdAux() {
        return qtdAux;
    }

    public void setQTDAUXVisible(Boolean qTDAUXVisible) {
        QTDAUXVisible = qTDAUXVisible;
    }

    public Boolean isQTDAUXVisible() {
        return QTDAUXVisible;
    }

    public boolean isVLPISEmptyWithZero() {
        return VLPISEmptyWithZero;
    }

    public void setVLPISEmptyWithZero(boolean vLPISEmptyWithZero) {
        VLPISEmptyWithZero = vLPISEmptyWithZero;
    }

    public boolean isVLCOFINSEmptyWithZero() {
        return VLCOFINSEmptyWithZero;
    }

    public void setVLCOFINSEmptyWithZero(boolean vLCOFINSEmptyWithZero) {
        VLCOFINSEmptyWithZero = vLCOFINSEmptyWithZero;
    }

    @Override
	public int compareTo(QueMRegC425Bean o) {
		// Result starts at 0, so two beans with null codTotPar fall through every branch and
		// compare equal whatever their codItem.
		int result = 0;
    	if (this.codTotPar != null) {
    		if (o.codTotPar != null) {
    			// Example: "T1" against "T2" gives -1, so this bean sorts first. Equal keys give 0
    			// and move on to codItem.
    			result = this.codTotPar.compareTo(o.codTotPar);
    			if (result == 0) {
    				if (this.codItem != null) {
    					if (o.codItem != null) {
    						result = this.codItem.compareTo(o.codItem);
    					} else {
    						// Within the same codTotPar, a non-null codItem ranks after a null
    						// one.
    						result = 1;
    					}
    				} else {
    					if (o.codItem != null) {
    						result = -1;
    					}
    				}
    			}
    		} else {
    			// A non-null codTotPar ranks after a null one, mirroring the -1 returned in the
    			// opposite case below.
    			result = 1;
    		}
    	} else {
    		if (o.codTotPar != null) {
    			result = -1;
    		}
    	}
		return result;
	}

}
