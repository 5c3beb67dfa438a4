/*
 * Holds a C178-tagged record with text fields reg, clEnq and quantPad, a BigDecimal vlUnid, longs
 * codProd and sequencia, and two flags named with a Visible suffix. Values pass through plain
 * accessors without checks.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC178Bean extends BaseObject{

	    private String reg;
		private String clEnq;
		private BigDecimal vlUnid;
	    /**
	     * quantPad is text, not a number, so no arithmetic with vlUnid happens here.
	     */
	    private String quantPad;
	    private long codProd;
	    private long sequencia;
	    
	    /**
	     * The flags are Boolean objects set to false, so they are false on a new instance. The
	     * setters accept null, and the matching is...Visible method then returns null, which
	     * throws NullPointerException if unboxed in a boolean test.
	     */
	    private Boolean CODPRODVisible = false;
	    private Boolean SEQUENCIAVisible = false;
		
		public String getReg() {
			return reg;
		}
		public void setReg(String reg) {
			this.reg = reg;
		}
		public String getClEnq() {
			return clEnq;
		}
		public void setClEnq(String clEnq) {
			this.clEnq = clEnq;
		}
		public BigDecimal getVlUnid() {
			return vlUnid;
		}
		public void setVlUnid(BigDecimal vlUnid) {
			this.vlUnid = vlUnid;
		}
	    
		public String getQuantPad() {
			return quantPad;
		}
		public void setQuantPad(String quantPad) {
			this.quantPad = quantPad;
		}
		
		public long getCodProd() {
			return codProd;
		}
		public void setCodProd(long codProd) {
			this.codProd = codProd;
		}
		
		public long getSequencia() {
			return sequencia;
		}
		public void setSequencia(long sequencia) {
			this.sequencia = sequencia;
		}
		
		public void setCODPRODVisible(Boolean cODPRODVisible) {
			CODPRODVisible = cODPRODVisible;
		}
		
		public Boolean isCODPRODVisible() {
			return CODPRODVisible;
		} 
		
		
		public void setSEQUENCIAVisible(Boolean sEQUENCIAVisible) {
			SEQUENCIAVisible = sEQUENCIAVisible;
		}
		public Boolean isSEQUENCIAVisible() {
			return SEQUENCIAVisible;
		}
		
		
	    
	    
	    

	    
	    
}
