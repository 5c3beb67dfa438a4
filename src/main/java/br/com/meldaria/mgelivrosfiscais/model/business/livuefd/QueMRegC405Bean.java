/*
 * Holds a C405-tagged record with text fields reg and dtDoc, long fields cro, crz and numCooFin
 * that read 0 until set, and BigDecimal fields gtFin and vlBrt that read null until set.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

public class QueMRegC405Bean extends BaseObject{
	     
	   private String reg;
	   /**
	    * dtDoc is kept as a string, so its format is whatever the caller supplies.
	    */
	   private String dtDoc; 
	   private long cro;
	   private long crz;
	   private long numCooFin;
	   private BigDecimal gtFin;
	   private BigDecimal vlBrt;
	   
		
		public String getReg() {
			return reg;
		}
		public void setReg(String reg) {
			this.reg = reg;
		}
		public String getDtDoc() {
			return dtDoc;
		}
		public void setDtDoc(String dtDoc) {
			this.dtDoc = dtDoc;
		}
		public long getCro() {
			return cro;
		}
		public void setCro(long cro) {
			this.cro = cro;
		}
		public long getCrz() {
			return crz;
		}
		public void setCrz(long crz) {
			this.crz = crz;
		}
		public long getNumCooFin() {
			return numCooFin;
		}
		public void setNumCooFin(long numCooFin) {
			this.numCooFin = numCooFin;
		}
		public BigDecimal getGtFin() {
			return gtFin;
		}
		/**
		 * The fully qualified java.math.BigDecimal parameter is the same type as the imported
		 * BigDecimal used elsewhere in the class.
		 */
		public void setGtFin(java.math.BigDecimal gtFin) {
			this.gtFin = gtFin;
		}
		public BigDecimal getVlBrt() {
			return vlBrt;
		}
		public void setVlBrt(BigDecimal vlBrt) {
			this.vlBrt = vlBrt;
		}
	   
		
		
	}
