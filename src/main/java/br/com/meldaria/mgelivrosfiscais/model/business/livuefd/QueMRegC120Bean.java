/*
 * Holds a C120-tagged record with text fields reg, docimp, numdi and numacdraw, BigDecimal amounts
 * vlrpisimp and vlrcofinsimp, and a BigDecimal chave, all null until set. Two boolean flags, each
 * starting false, have names ending in EmptyWithZero and are linked to the two amounts by name
 * only. No method here reads either flag to change an amount.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC120Bean extends BaseObject{
	
	    private String reg;
	    private String docimp;
		private String numdi; 
	    private BigDecimal vlrpisimp;
	    private BigDecimal vlrcofinsimp;
	    private String numacdraw; 
	    private BigDecimal chave;
	    
	    /**
	     * The field is named VLPISIMPmpEmptyWithZero, but its accessors are
	     * isVLRPISIMPEmptyWithZero and setVLRPISIMPEmptyWithZero, so code reaching it by property
	     * name must use the accessor name, not the field name.
	     */
	    private boolean VLPISIMPmpEmptyWithZero = false;
		private boolean VLRCOFINSIMPEmptyWithZero = false;
	   
	   
		public String getDocimp() {
			return docimp;
		}
		public void setDocimp(String docimp) {
			this.docimp = docimp;
		}
		public String getNumdi() {
			return numdi;
		}
		public void setNumdi(String numdi) {
			this.numdi = numdi;
		}
		public BigDecimal getVlrpisimp() {
			return vlrpisimp;
		}
		public void setVlrpisimp(BigDecimal vlrpisimp) {
			this.vlrpisimp = vlrpisimp;
		}
		public BigDecimal getVlrcofinsimp() {
			return vlrcofinsimp;
		}
		public void setVlrcofinsimp(BigDecimal vlrcofinsimp) {
			this.vlrcofinsimp = vlrcofinsimp;
		}
		public String getNumacdraw() {
			return numacdraw;
		}
		public void setNumacdraw(String numacdraw) {
			this.numacdraw = numacdraw;
		}
		public BigDecimal getChave() {
			return chave;
		}
		public void setChave(BigDecimal chave) {
			this.chave = chave;
		}
		
		public void setReg(String reg) {
			this.reg = reg;
		}
		public String getReg() {
			return reg;
		}
		
		public boolean isVLRPISIMPEmptyWithZero() {
			return VLPISIMPmpEmptyWithZero;
		}
		public void setVLRPISIMPEmptyWithZero(boolean vLRPISIMPEmptyWithZero ) {
			VLPISIMPmpEmptyWithZero = vLRPISIMPEmptyWithZero ;
		}
		
		public boolean isVLRCOFINSIMPEmptyWithZero() {
			return VLRCOFINSIMPEmptyWithZero;
		}
		public void setVLRCOFINSIMPEmptyWithZero(boolean vLRCOFINSIMPEmptyWithZero) {
			VLRCOFINSIMPEmptyWithZero = vLRCOFINSIMPEmptyWithZero;
		}
		
		
	    

}
