package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Value holder for one document row. Unlike the other beans, most amounts here are Strings, so
 * their formatting is set by the caller and returned as is. Only the two ICMS ST amounts and CHAVE
 * are BigDecimal.
 */
public class queMRegC100Bean extends BaseObject {
    private String REG = "";
    private String IND_OPER = "";
    private String IND_EMIT = "";
    private String COD_PART = "";
    private String COD_MOD = "";
    private String COD_SIT = "";
    /**
     * SER defaults to a single space, unlike every other text field here, which defaults to an
     * empty string. An unset series therefore reads as " ", and isEmpty() on it returns false.
     */
    private String SER = " ";
    /**
     * A primitive long cannot be null, so a document number that was never set reads as 0.
     */
    private long NUM_DOC = 0;
    private String CHV_NFE = "";
    private String DT_DOC = "";
    private String DT_E_S = "";
    private String VL_DOC = "";
    private String IND_PGTO = "";
    private String VL_DESC = "";
    private String VL_ABAT_NT = "";
    private String VL_MERC = "";
    private String IND_FRT = "";
    private String VL_FRT = "";
    private String VL_SEG = "";
    private String VL_OUT_DA = "";
    private String VL_BC_ICMS = "";
    private String VL_ICMS = "";
    /**
     * The ICMS ST base and value are kept twice: as BigDecimal here and as String in the _AUX
     * fields below. The two pairs are not linked, so setting one never updates the other.
     */
    private BigDecimal VL_BC_ICMS_ST = BigDecimal.ZERO;
    private BigDecimal VL_ICMS_ST = BigDecimal.ZERO;
    private String VL_BC_ICMS_ST_AUX = "";
    private String VL_ICMS_ST_AUX = "";
    private String VL_IPI = "";
    private String VL_PIS = "";
    private String VL_COFINS = "";
    private String VL_PIS_ST = "";
    private String VL_COFINS_ST = "";
    private BigDecimal CHAVE = BigDecimal.ZERO;
    /**
     * The four visibility flags default to false and are independent of the values they pair with.
     * Setting a value never changes a flag, and setting a flag never changes a value.
     */
    private boolean VL_BC_ICMS_STVisible;
    private boolean VL_ICMS_STVisible;
    private boolean VL_BC_ICMS_ST_AUXVisible;
    private boolean VL_ICMS_ST_AUXVisible;

    /**
     * @param rEG the rEG to set
     */
    public void setREG(String rEG) {
	REG = rEG;
    }

    /**
     * @return the rEG
     */
    public String getREG() {
	return REG;
    }

    /**
     * @param iND_OPER the iND_OPER to set
     */
    public void setIND_OPER(String iND_OPER) {
	IND_OPER = iND_OPER;
    }

    /**
     * @return the iND_OPER
     */
    public String getIND_OPER() {
	return IND_OPER;
    }

    /**
     * @param iND_EMIT the iND_EMIT to set
     */
    public void setIND_EMIT(String iND_EMIT) {
	IND_EMIT = iND_EMIT;
    }

    /**
     * @return the iND_EMIT
     */
    public String getIND_EMIT() {
	return IND_EMIT;
    }

    /**
     * @param sER the sER to set
     */
    public void setSER(String sER) {
	SER = sER;
    }

    /**
     * @return the sER
     */
    public String getSER() {
	return SER;
    }

    /**
     * @param nUM_DOC the nUM_DOC to set
     */
    public void setNUM_DOC(long nUM_DOC) {
	NUM_DOC = nUM_DOC;
    }

    /**
     * @return the nUM_DOC
     */
    public long getNUM_DOC() {
	return NUM_DOC;
    }

    /**
     * @param cOD_SIT the cOD_SIT to set
     */
    public void setCOD_SIT(String cOD_SIT) {
	COD_SIT = cOD_SIT;
    }

    /**
     * @return the cOD_SIT
     */
    public String getCOD_SIT() {
	return COD_SIT;
    }

    /**
     * @param cOD_MOD the cOD_MOD to set
     */
    public void setCOD_MOD(String cOD_MOD) {
	COD_MOD = cOD_MOD;
    }

    /**
     * @return the cOD_MOD
     */
    public String getCOD_MOD() {
	return COD_MOD;
    }

    /**
     * @param cHV_NFE the cHV_NFE to set
     */
    public void setCHV_NFE(String cHV_NFE) {
	CHV_NFE = cHV_NFE;
    }

    /**
     * @return the cHV_NFE
     */
    public String getCHV_NFE() {
	return CHV_NFE;
    }

    /**
     * @param vL_DOC the vL_DOC to set
     */
    public void setVL_DOC(String vL_DOC) {
	VL_DOC = vL_DOC;
    }

    /**
     * @return the vL_DOC
     */
    public String getVL_DOC() {
	return VL_DOC;
    }

    /**
     * @param vL_DESC the vL_DESC to set
     */
    public void setVL_DESC(String vL_DESC) {
	VL_DESC = vL_DESC;
    }

    /**
     * @return the vL_DESC
     */
    public String getVL_DESC() {
	return VL_DESC;
    }

    /**
     * @param vL_ABAT_NT the vL_ABAT_NT to set
     */
    public void setVL_ABAT_NT(String vL_ABAT_NT) {
	VL_ABAT_NT = vL_ABAT_NT;
    }

    /**
     * @return the vL_ABAT_NT
     */
    public String getVL_ABAT_NT() {
	return VL_ABAT_NT;
    }

    /**
     * @param vL_MERC the vL_MERC to set
     */
    public void setVL_MERC(String vL_MERC) {
	VL_MERC = vL_MERC;
    }

    /**
     * @return the vL_MERC
     */
    public String getVL_MERC() {
	return VL_MERC;
    }

    /**
     * @param vL_FRT the vL_FRT to set
     */
    public void setVL_FRT(String vL_FRT) {
	VL_FRT = vL_FRT;
    }

    /**
     * @return the vL_FRT
     */
    public String getVL_FRT() {
	return VL_FRT;
    }

    /**
     * @param vL_SEG the vL_SEG to set
     */
    public void setVL_SEG(String vL_SEG) {
	VL_SEG = vL_SEG;
    }

    /**
     * @return the vL_SEG
     */
    public String getVL_SEG() {
	return VL_SEG;
    }

    /**
     * @param vL_OUT_DA the vL_OUT_DA to set
     */
    public void setVL_OUT_DA(String vL_OUT_DA) {
	VL_OUT_DA = vL_OUT_DA;
    }

    /**
     * @return the vL_OUT_DA
     */
    public String getVL_OUT_DA() {
	return VL_OUT_DA;
    }

    /**
     * @param vL_BC_ICMS the vL_BC_ICMS to set
     */
    public void setVL_BC_ICMS(String vL_BC_ICMS) {
	VL_BC_ICMS = vL_BC_ICMS;
    }

    /**
     * @return the vL_BC_ICMS
     */
    public String getVL_BC_ICMS() {
	return VL_BC_ICMS;
    }

    /**
     * @param vL_ICMS the vL_ICMS to set
     */
    public void setVL_ICMS(String vL_ICMS) {
	VL_ICMS = vL_ICMS;
    }

    /**
     * @return the vL_ICMS
     */
    public String getVL_ICMS() {
	return VL_ICMS;
    }

    /**
     * @param vL_IPI the vL_IPI to set
     */
    public void setVL_IPI(String vL_IPI) {
	VL_IPI = vL_IPI;
    }

    /**
     * @return the vL_IPI
     */
    public String getVL_IPI() {
	return VL_IPI;
    }

    /**
     * @param vL_PIS the vL_PIS to set
     */
    public void setVL_PIS(String vL_PIS) {
	VL_PIS = vL_PIS;
    }

    /**
     * @return the vL_PIS
     */
    public String getVL_PIS() {
	return VL_PIS;
    }

    /**
     * @param vL_COFINS the vL_COFINS to set
     */
    public void setVL_COFINS(String vL_COFINS) {
	VL_COFINS = vL_COFINS;
    }

    /**
     * @return the vL_COFINS
     */
    public String getVL_COFINS() {
	return VL_COFINS;
    }

    /**
     * @param vL_PIS_ST the vL_PIS_ST to set
     */
    public void setVL_PIS_ST(String vL_PIS_ST) {
	VL_PIS_ST = vL_PIS_ST;
    }

    /**
     * @return the vL_PIS_ST
     */
    public String getVL_PIS_ST() {
	return VL_PIS_ST;
    }

    /**
     * @param vL_COFINS_ST the vL_COFINS_ST to set
     */
    public void setVL_COFINS_ST(String vL_COFINS_ST) {
	VL_COFINS_ST = vL_COFINS_ST;
    }

    /**
     * @return the vL_COFINS_ST
     */
    public String getVL_COFINS_ST() {
	return VL_COFINS_ST;
    }

    /**
     * @param vL_BC_ICMS_ST the vL_BC_ICMS_ST to set
     */
    public void setVL_BC_ICMS_ST(BigDecimal vL_BC_ICMS_ST) {
	// Stores the reference as given, so after a null argument getVL_BC_ICMS_ST returns null even
	// though the field starts at ZERO.
	VL_BC_ICMS_ST = vL_BC_ICMS_ST;
    }

    /**
     * @return the vL_BC_ICMS_ST
     */
    public BigDecimal getVL_BC_ICMS_ST() {
	return VL_BC_ICMS_ST;
    }

    /**
     * @param vL_ICMS_ST the vL_ICMS_ST to set
     */
    public void setVL_ICMS_ST(BigDecimal vL_ICMS_ST) {
	VL_ICMS_ST = vL_ICMS_ST;
    }

    /**
     * @return the vL_ICMS_ST
     */
    public BigDecimal getVL_ICMS_ST() {
	return VL_ICMS_ST;
    }

    /**
     * @param vL_BC_ICMS_ST_AUX the vL_BC_ICMS_ST_AUX to set
     */
    public void setVL_BC_ICMS_ST_AUX(String vL_BC_ICMS_ST_AUX) {
	VL_BC_ICMS_ST_AUX = vL_BC_ICMS_ST_AUX;
    }

    /**
     * @return the vL_BC_ICMS_ST_AUX
     */
    public String getVL_BC_ICMS_ST_AUX() {
	return VL_BC_ICMS_ST_AUX;
    }

    /**
     * @param vL_ICMS_ST_AUX the vL_ICMS_ST_AUX to set
     */
    public void setVL_ICMS_ST_AUX(String vL_ICMS_ST_AUX) {
	VL_ICMS_ST_AUX = vL_ICMS_ST_AUX;
    }

    /**
     * @return the vL_ICMS_ST_AUX
     */
    public String getVL_ICMS_ST_AUX() {
	return VL_ICMS_ST_AUX;
    }

    /**
     * @param cOD_PART the cOD_PART to set
     */
    public void setCOD_PART(String cOD_PART) {
	COD_PART = cOD_PART;
    }

    /**
     * @return the cOD_PART
     */
    public String getCOD_PART() {
	return COD_PART;
    }

    /**
     * @param dT_DOC the dT_DOC to set
     */
    public void setDT_DOC(String dT_DOC) {
	DT_DOC = dT_DOC;
    }

    /**
     * @return the dT_DOC
     */
    public String getDT_DOC() {
	return DT_DOC;
    }

    /**
     * @param dT_E_S the dT_E_S to set
     */
    public void setDT_E_S(String dT_E_S) {
	DT_E_S = dT_E_S;
    }

    /**
     * @return the dT_E_S
     */
    public String getDT_E_S() {
	return DT_E_S;
    }

    /**
     * @param iND_PGTO the iND_PGTO to set
     */
    public void setIND_PGTO(String iND_PGTO) {
	IND_PGTO = iND_PGTO;
    }

    /**
     * @return the iND_PGTO
     */
    public String getIND_PGTO() {
	return IND_PGTO;
    }

    /**
     * @param iND_FRT the iND_FRT to set
     */
    public void setIND_FRT(String iND_FRT) {
	IND_FRT = iND_FRT;
    }

    /**
     * @return the iND_FRT
     */
    public String getIND_FRT() {
	return IND_FRT;
    }

    /**
     * @param cHAVE the cHAVE to set
     */
    public void setCHAVE(BigDecimal cHAVE) {
	CHAVE = cHAVE;
    }

    /**
     * @return the cHAVE
     */
    public BigDecimal getCHAVE() {
	return CHAVE;
    }

    /**
     * @param vL_BC_ICMS_STVisible the vL_BC_ICMS_STVisible to set
     */
    public void setVL_BC_ICMS_STVisible(boolean vL_BC_ICMS_STVisible) {
	VL_BC_ICMS_STVisible = vL_BC_ICMS_STVisible;
    }

    /**
     * @return the vL_BC_ICMS_STVisible
     */
    public boolean isVL_BC_ICMS_STVisible() {
	return VL_BC_ICMS_STVisible;
    }

    /**
     * @param vL_ICMS_STVisible the vL_ICMS_STVisible to set
     */
    public void setVL_ICMS_STVisible(boolean vL_ICMS_STVisible) {
	VL_ICMS_STVisible = vL_ICMS_STVisible;
    }

    /**
     * @return the vL_ICMS_STVisible
     */
    public boolean isVL_ICMS_STVisible() {
	return VL_ICMS_STVisible;
    }

    /**
     * @param vL_BC_ICMS_ST_AUXVisible the vL_BC_ICMS_ST_AUXVisible to set
     */
    public void setVL_BC_ICMS_ST_AUXVisible(boolean vL_BC_ICMS_ST_AUXVisible) {
	VL_BC_ICMS_ST_AUXVisible = vL_BC_ICMS_ST_AUXVisible;
    }

    /**
     * @return the vL_BC_ICMS_ST_AUXVisible
     */
    public boolean isVL_BC_ICMS_ST_AUXVisible() {
	return VL_BC_ICMS_ST_AUXVisible;
    }

    /**
     * @param vL_ICMS_ST_AUXVisible the vL_ICMS_ST_AUXVisible to set
     */
    public void setVL_ICMS_ST_AUXVisible(boolean vL_ICMS_ST_AUXVisible) {
	VL_ICMS_ST_AUXVisible = vL_ICMS_ST_AUXVisible;
    }

    /**
     * @return the vL_ICMS_ST_AUXVisible
     */
    public boolean isVL_ICMS_ST_AUXVisible() {
	return VL_ICMS_ST_AUXVisible;
    }
}
