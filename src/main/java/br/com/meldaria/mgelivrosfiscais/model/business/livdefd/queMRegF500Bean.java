/*
 * Holds one row of values and gives those rows a sort order. Setting either rate also refreshes a
 * matching formatted text field through PersistenceHelper.formatBigDecimal, so a rate and its text
 * stay in step only while the rate setter is the last one called. compareTo sorts rows by cstPis,
 * then cstCofins, aliqPis, aliqCofins, codMod and cFOP, so rows with the same codes and rates sort
 * next to each other. Two boolean flags are carried along with their own accessors, and nothing in
 * this class reads them.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;
import br.com.meldaria.mgelivrosfiscais.model.persistence.PersistenceHelper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class queMRegF500Bean extends BaseObject implements Comparable<queMRegF500Bean>{

	private String		reg 			 	   = "";
	private BigDecimal	vlRecCaixa 		 	= BigDecimal.ZERO;
	private String		cstPis 			 	= "";
	private BigDecimal	vlDescPis 		 	= BigDecimal.ZERO;
	private BigDecimal	vlBcPis 		 	 	= BigDecimal.ZERO;
	private BigDecimal	aliqPis 			= BigDecimal.ZERO;
	/**
	 * Starts as "" rather than a formatted zero, because the field is filled only when setAliqPis
	 * runs; a bean whose rate was never set returns an empty string here even though aliqPis is
	 * ZERO.
	 */
	private String      aliqPisFormat       = "";
	private BigDecimal	vlPis 		 	 	= BigDecimal.ZERO;
	private String		cstCofins 		 	= "";
	private BigDecimal	vlDescCofins 		= BigDecimal.ZERO;
	private BigDecimal	vlBcCofins 		 	= BigDecimal.ZERO;
	private BigDecimal	aliqCofins 		 	= BigDecimal.ZERO;
	private String      aliqCofinsFormat    = "";
	private BigDecimal	vlCofins 		 	 	= BigDecimal.ZERO;
	private String		codMod 			 	= "";
	private String      cFOP 				= "";
	private String		codCta 			 	= "";
	private String       infoCompl 		 	= "";
	/**
	 * chave is not one of the sort keys, so rows that differ only in chave compare as equal.
	 */
	private BigDecimal	chave 			 	= BigDecimal.ZERO;

	///ocultos
	private boolean     ALIQPISVisible       = false;
	private boolean     ALIQCOFINSVisible    = false;
	
	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public BigDecimal getVlRecCaixa() {
		return vlRecCaixa;
	}

	public void setVlRecCaixa(BigDecimal vlRecCaixa) {
		this.vlRecCaixa = vlRecCaixa;
	}

	public String getCstPis() {
		return cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getVlDescPis() {
		return vlDescPis;
	}

	public void setVlDescPis(BigDecimal vlDescPis) {
		this.vlDescPis = vlDescPis;
	}

	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public BigDecimal getAliqPis() {
		return aliqPis;
	}

	public void setAliqPis(BigDecimal aliqPis) {
		this.aliqPis = aliqPis;
		// The formatted text is rebuilt from the new rate on every call, with 4 passed as the
		// second argument; calling setAliqPisFormat afterwards overwrites it, so the two can then
		// disagree.
		this.aliqPisFormat = PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(aliqPis),4);
	}

	public BigDecimal getVlPis() {
		return vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public String getCstCofins() {
		return cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public BigDecimal getVlDescCofins() {
		return vlDescCofins;
	}

	public void setVlDescCofins(BigDecimal vlDescCofins) {
		this.vlDescCofins = vlDescCofins;
	}

	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public BigDecimal getAliqCofins() {
		return aliqCofins;
	}

	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
		// Mirrors setAliqPis for the COFINS rate and its formatted text.
		this.aliqCofinsFormat = PersistenceHelper.formatBigDecimal(BigDecimalUtil.getValueOrZero(aliqCofins),4);
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodMod() {
		return codMod;
	}

	public void setCodMod(String codMod) {
		this.codMod = codMod;
	}

	public String getcFOP() {
		return cFOP;
	}

	public void setcFOP(String cFOP) {
		this.cFOP = cFOP;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public String getInfoCompl() {
		return infoCompl;
	}

	public void setInfoCompl(String infoCompl) {
		this.infoCompl = infoCompl;
	}

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

    public String getAliqPisFormat() {
        return aliqPisFormat;
    }

    /**
     * Stores the text without looking at aliqPis, and the next setAliqPis call replaces it.
     */
    public void setAliqPisFormat(String aliqPisFormat) {
        this.aliqPisFormat = aliqPisFormat;
    }

    public boolean isALIQPISVisible() {
        return ALIQPISVisible;
    }

    public void setALIQPISVisible(boolean aLIQPISVisible) {
        ALIQPISVisible = aLIQPISVisible;
    }

    public String getAliqCofinsFormat() {
        return aliqCofinsFormat;
    }

    public void setAliqCofinsFormat(String aliqCofinsFormat) {
        this.aliqCofinsFormat = aliqCofinsFormat;
    }

    public boolean isALIQCOFINSVisible() {
        return ALIQCOFINSVisible;
    }

    public void setALIQCOFINSVisible(boolean aLIQCOFINSVisible) {
        ALIQCOFINSVisible = aLIQCOFINSVisible;
    }

    /**
     * Compares the six keys in order and stops at the first non-zero result, so later keys only
     * break ties. A null key sorts before a non-null one: this side null gives -1 and the other
     * side null gives 1. When both sides are null at some key, result stays 0 and no later key is
     * checked, so such rows compare equal even if they differ further on. Passing a null o throws
     * NullPointerException when o.cstPis is read.
     */
    @Override
    public int compareTo(queMRegF500Bean o) {
    	int result = 0;
    	if (this.cstPis != null) {
    		if (o.cstPis != null) {
    			// String.compareTo compares character by character, so "01" sorts before "50", and
    			// "9" sorts after "10".
    			result = this.cstPis.compareTo(o.cstPis);
        		if (result == 0 ) {
        			if (this.cstCofins != null) {
        	    		if (o.cstCofins != null) {
                			result = this.cstCofins.compareTo(o.cstCofins);
                    		if (result == 0 ) {
                    			if (this.aliqPis != null) {
                    	    		if (o.aliqPis != null) {
                                		// BigDecimal.compareTo ignores scale, so rates 1.65 and
                                		// 1.650 compare as 0 here and the comparison moves on to
                                		// aliqCofins.
                                		result = this.aliqPis.compareTo(o.aliqPis);
                                		if (result == 0 ) {
                		        			if (this.aliqCofins != null) {
                		        	    		if (o.aliqCofins != null) {
                                            		result = this.aliqCofins.compareTo(o.aliqCofins);
                                            		if (result == 0 ) {
                                            			if (this.codMod != null) {
                                            	    		if (o.codMod != null) {
                                                        		result = this.codMod.compareTo(o.codMod);
                                                        		if (result == 0 ) {
                                                        			if (this.cFOP != null) {
                                                        	    		if (o.cFOP != null) {
                                                        	    			// cFOP is the last key; when both cFOP values are
                                                        	    			// null, result keeps the 0 that codMod produced.
                                                        	    			result = this.cFOP.compareTo(o.cFOP);
                                                                    	} else {
                                                        		    		result = 1;
                                                        		    	}
                                                                	} else if (o.cFOP != null) {
                                                    		    		result = -1;
                                                                	}
                                                        		}
                                                        	} else {
                                            		    		result = 1;
                                            		    	}
                                            			} else if (o.codMod != null) {
                                    		    			result = -1;
                                                		}
                                            		}
                                        		} else {
    			        		    			result = 1;
    			        		    		}
                		        			} else if (o.aliqCofins != null) {
    			        		    			result = -1;
    			        		    		}
                                		}
                        	    		} else {
                		    				result = 1;
                		    			}
                        			} else if (o.aliqPis != null) {
    	        		    			result = -1;
                        			}
                        		}
                        	} else {
        		    			result = 1;
        		    		}
            			} else if (o.cstCofins != null) {
        		    		result = -1;
        		    	}
            		}
            	} else {
                    result = 1;
                }
        	} else if (o.cstPis != null) {
        		result = -1;
        	}
		    // result is 0 only when every key compared before the stop was equal or both sides
		    // were null.
		    return result;
    	}
    	
}
