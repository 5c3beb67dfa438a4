/*
 * Carries one C100-tagged record as a mutable bean whose fields are filled and read only through
 * paired getters and setters that store values unchanged. Most values are kept as text and start
 * as empty strings, so an unset field reads "" rather than null; vlCofins, codCFO and datadoc
 * start null instead. Two amounts are held both as BigDecimal fields starting at zero and as
 * parallel text fields. Five boolean flags named after fields sit beside the data, each starting
 * false.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;
import java.util.Date;

public class QueMRegC100Bean extends BaseObject{
					   
		private String reg = "";
		private String indOper = "";
		private String indEmit = "";
		private String codPart = "";
		private String codMod = "";
		private String codSit = "";
		private String ser = "";
		/**
		 * numDoc is a primitive long, so an unset document number reads 0, not "" like the
		 * neighbouring text fields.
		 */
		private long numDoc = 0;
		private String chvNfe = "";
		private String dtDoc = "";
		private String dtES = "";
		private String vlDoc = "";
		private String indPgto = "";
		private String vlDesc = "";
		private String vlAbatNt = "";
		private String vlMerc = "";
		private String indFrt = "";
		private String vlFrt = "";
		private String vlSeg = "";
		private String vlOutDa = "";
		private String vlBcIcms = "";
		private String vlIcms = "";
		/**
		 * These two start at BigDecimal.ZERO rather than null, so a caller can add or compare them
		 * before any setter runs; setVlBcIcmsSt(null) still stores null.
		 */
		private BigDecimal vlBcIcmsSt = BigDecimal.ZERO;
		private BigDecimal vlIcmsSt = BigDecimal.ZERO;
		/**
		 * Text counterparts of vlBcIcmsSt and vlIcmsSt; no method here keeps each pair in step, so
		 * setting one leaves the other as it was.
		 */
		private String vlBcIcmsStAux = "";
		private String vlIcmsStAux = "";
		private String vlIpi = "";
		private String vlPis = "";
		/**
		 * Unlike the other text amounts, vlCofins has no "" initializer and reads null until
		 * setVlCofins is called.
		 */
		private String vlCofins;
		private String vlPisSt = "";
		private String vlCofinsSt = "";
		/**
		 * Holds the document date as a Date next to the text dtDoc; the two are set separately and
		 * never compared with each other.
		 */
		private java.util.Date datadoc;
		
		
		/**
		 * Primitive int, so it reads 0 until set; no method in this class uses it for anything
		 * beyond get and set.
		 */
		private int chave;	
		private String codCFO;
		
		/**
		 * DATADOCVisible is a primitive boolean while its accessors take and return Boolean, so
		 * values are auto-boxed and unboxed on the way in and out.
		 */
		private boolean DATADOCVisible = false;
		
		/**
		 * These four flags have no initializer and so start false by Java default, the same value
		 * DATADOCVisible and CODCFOVisible get explicitly.
		 */
		private boolean VLBCICMSSTVisible;
		private boolean VLICMSSTVisible;
		
		private boolean VLBCICMSSTAUXVisible;
		private boolean VLICMSSTAUXVisible;
		private boolean CODCFOVisible = false;
		
		public String getReg() {
			return reg;
		}
		public void setReg(String reg) {
			this.reg = reg;
		}
		public String getIndOper() {
			return indOper;
		}
		public void setIndOper(String indOper) {
			this.indOper = indOper;
		}
		public String getIndEmit() {
			return indEmit;
		}
		public void setIndEmit(String indEmit) {
			this.indEmit = indEmit;
		}
		public String getCodPart() {
			return codPart;
		}
		public void setCodPart(String codPart) {
			this.codPart = codPart;
		}
		public String getCodMod() {
			return codMod;
		}
		public void setCodMod(String codMod) {
			this.codMod = codMod;
		}
		public String getCodSit() {
			return codSit;
		}
		public void setCodSit(String codSit) {
			this.codSit = codSit;
		}
		public String getSer() {
			return ser;
		}
		public void setSer(String ser) {
			this.ser = ser;
		}
		public long getNumDoc() {
			return numDoc;
		}
		public void setNumDoc(long numDoc) {
			this.numDoc = numDoc;
		}
		public String getDtDoc() {
			return dtDoc;
		}
		public void setDtDoc(String dtDoc) {
			this.dtDoc = dtDoc;
		}
		public String getDtES() {
			return dtES;
		}
		public void setDtES(String dtES) {
			this.dtES = dtES;
		}
		public String getVlDoc() {
			return vlDoc;
		}
		public void setVlDoc(String vlDoc) {
			this.vlDoc = vlDoc;
		}
		public String getIndPgto() {
			return indPgto;
		}
		public void setIndPgto(String indPgto) {
			this.indPgto = indPgto;
		}
		public String getVlDesc() {
			return vlDesc;
		}
		public void setVlDesc(String vlDesc) {
			this.vlDesc = vlDesc;
		}
		public String getVlAbatNt() {
			return vlAbatNt;
		}
		public void setVlAbatNt(String vlAbatNt) {
			this.vlAbatNt = vlAbatNt;
		}
		public String getVlMerc() {
			return vlMerc;
		}
		public void setVlMerc(String vlMerc) {
			this.vlMerc = vlMerc;
		}
		public String getIndFrt() {
			return indFrt;
		}
		public void setIndFrt(String indFrt) {
			this.indFrt = indFrt;
		}
		public String getVlFrt() {
			return vlFrt;
		}
		public void setVlFrt(String vlFrt) {
			this.vlFrt = vlFrt;
		}
		public String getVlSeg() {
			return vlSeg;
		}
		public void setVlSeg(String vlSeg) {
			this.vlSeg = vlSeg;
		}
		public String getVlOutDa() {
			return vlOutDa;
		}
		public void setVlOutDa(String vlOutDa) {
			this.vlOutDa = vlOutDa;
		}
		public String getVlBcIcms() {
			return vlBcIcms;
		}
		public void setVlBcIcms(String vlBcIcms) {
			this.vlBcIcms = vlBcIcms;
		}
		public String getVlIcms() {
			return vlIcms;
		}
		public void setVlIcms(String vlIcms) {
			this.vlIcms = vlIcms;
		}
		public BigDecimal getVlBcIcmsSt() {
			return vlBcIcmsSt;
		}
		public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
			this.vlBcIcmsSt = vlBcIcmsSt;
		}
		public BigDecimal getVlIcmsSt() {
			return vlIcmsSt;
		}
		public void setVlIcmsSt(BigDecimal vlIcmsSt) {
			this.vlIcmsSt = vlIcmsSt;
		}
		public String getVlIpi() {
			return vlIpi;
		}
		public void setVlIpi(String vlIpi) {
			this.vlIpi = vlIpi;
		}
		public String getVlPis() {
			return vlPis;
		}
		public void setVlPis(String vlPis) {
			this.vlPis = vlPis;
		}
		public String getVlCofins() {
			return vlCofins;
		}
		public void setVlCofins(String vlCofins) {
			this.vlCofins = vlCofins;
		}
		public String getVlPisSt() {
			return vlPisSt;
		}
		public void setVlPisSt(String vlPisSt) {
			this.vlPisSt = vlPisSt;
		}
		public String getVlCofinsSt() {
			return vlCofinsSt;
		}
		public void setVlCofinsSt(String vlCofinsSt) {
			this.vlCofinsSt = vlCofinsSt;
		}		
		public String getChvNfe() {
			return chvNfe;
		}
		public void setChvNfe(String chvNfe) {
			this.chvNfe = chvNfe;
		}
		public java.util.Date getDatadoc() {
			return datadoc;
		}
		/**
		 * The setter keeps the caller's Date reference itself, so later changes the caller makes
		 * to that Date object show through getDatadoc.
		 */
		public void setDatadoc(java.util.Date datadoc) {
			this.datadoc = datadoc;
		}
		public int getChave() {
			return chave;
		}
		public void setChave(int chave) {
			this.chave = chave;
		}
		public String getCodCFO() {
			return codCFO;
		}
		public void setCodCFO(String codCFO) {
			this.codCFO = codCFO;
		}
		
		/**
		 * Passing null here is unboxed into the primitive field and throws NullPointerException;
		 * only Boolean.TRUE or Boolean.FALSE can be stored.
		 */
		public void setDATADOCVisible(Boolean dATADOCVisible) {
			DATADOCVisible = dATADOCVisible;
		}
		
		/**
		 * Returns the primitive field boxed, so the result is never null.
		 */
		public Boolean isDATADOCVisible() {
			return DATADOCVisible;
		}
		
		/**
		 * Only stores the text; vlBcIcmsSt keeps its own value, for example ZERO if it was never
		 * set.
		 */
		public void setVlBcIcmsStAux(String vlBcIcmsStAux) {
			this.vlBcIcmsStAux = vlBcIcmsStAux;
		}
		public String getVlBcIcmsStAux() {
			return vlBcIcmsStAux;
		}
		
		public void setVlIcmsStAux(String vlIcmsStAux) {
			this.vlIcmsStAux = vlIcmsStAux;
		}
		public String getVlIcmsStAux() {
			return vlIcmsStAux;
		}
		
		public void setVLBCICMSSTVisible(boolean vLBCICMSSTVisible) {
			VLBCICMSSTVisible = vLBCICMSSTVisible;
		}
		public boolean isVLBCICMSSTVisible() {
			return VLBCICMSSTVisible;
		}
		public void setVLICMSSTVisible(boolean vLICMSSTVisible) {
			VLICMSSTVisible = vLICMSSTVisible;
		}
		public boolean isVLICMSSTVisible() {
			return VLICMSSTVisible;
		}
		public void setVLBCICMSSTAUXVisible(boolean vLBCICMSSTAUXVisible) {
			VLBCICMSSTAUXVisible = vLBCICMSSTAUXVisible;
		}
		public boolean isVLBCICMSSTAUXVisible() {
			return VLBCICMSSTAUXVisible;
		}
		public void setVLICMSSTAUXVisible(boolean vLICMSSTAUXVisible) {
			VLICMSSTAUXVisible = vLICMSSTAUXVisible;
		}
		public boolean isVLICMSSTAUXVisible() {
			return VLICMSSTAUXVisible;
		}
		

		public boolean isCODCFOVisible() {
			return CODCFOVisible;
		}
		public void setCODCFOVisible(boolean cODCFOVisible) {
			CODCFOVisible = cODCFOVisible;
		}
		
		

	
	}
