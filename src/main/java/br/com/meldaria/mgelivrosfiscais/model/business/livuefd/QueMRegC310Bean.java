/*
 * Holds a C310-tagged record with a text reg and a long numDocCanc, which reads 0 until
 * setNumDocCanc is called; both go through plain accessors.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

public class QueMRegC310Bean extends BaseObject{

	    private String reg;
		private long numDocCanc;
        
	    
		public String getReg() {
			return reg;
		}
		public void setReg(String reg) {
			this.reg = reg;
		}
		
		public void setNumDocCanc(long numDocCanc) {
			this.numDocCanc = numDocCanc;
		}
		public long getNumDocCanc() {
			return numDocCanc;
		}
		
	    
	  
}
