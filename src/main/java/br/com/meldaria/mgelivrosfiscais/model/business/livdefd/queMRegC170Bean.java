/*
 * Holds one item line of a fiscal record as mutable fields: tax bases, rates and amounts sit
 * beside item, product and note identifiers. Each value starts as an empty string or zero, except
 * SEQUENCIA, which starts null. Alongside the values it carries settings that the class only
 * stores for callers: per-column visibility flags, decimal-place counts and flags for writing
 * empty values as zero. Its only logic is compareTo, which orders items by reading a fixed list of
 * fields through reflection. That list opens with the item number or with the product, depending
 * on this object's AGRUPAEMISSAOPROPRIA flag and on whether its SEQUENCIA is null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * The ordering is built from field values only. Two items tie only when every listed key is equal
 * or null on both sides, and BigDecimal keys compare by numeric value, so 1.0 and 1.00 tie.
 */
public class queMRegC170Bean extends BaseObject implements Comparable<queMRegC170Bean> {
    /**
     * Types are kept as declared: NUM_ITEM, CFOP and CODNAT are primitive longs, several rates
     * such as ALIQ_IPI and the PIS and COFINS rates are Strings, and the other amounts are
     * BigDecimal. Non-null defaults let a fresh bean compare without hitting the null branches,
     * but setters accept null and compareTo then has to handle it.
     */
    private String REG="";
    private long NUM_ITEM= 0L;
    private String COD_ITEM="";
    private String DESCR_COMPL="";
    private BigDecimal QTD=BigDecimal.ZERO;
    private String UNID="";
    private BigDecimal VL_ITEM=BigDecimal.ZERO;
    private BigDecimal VL_DESC= BigDecimal.ZERO;

    private String IND_MOV="";
    private String CST_ICMS="";
    private long CFOP=0L;
    private long CODNAT=0L;
    private BigDecimal VL_BC_ICMS=BigDecimal.ZERO;
    private BigDecimal ALIQ_ICMS=BigDecimal.ZERO;
    private BigDecimal VL_ICMS=BigDecimal.ZERO;
    private BigDecimal VL_BC_ICMS_ST=BigDecimal.ZERO;
    private BigDecimal ALIQ_ST=BigDecimal.ZERO;
    private BigDecimal VL_ICMS_ST= BigDecimal.ZERO;
    private String IND_APUR="";
    private String CST_IPI="";
    private String COD_ENQ="";
    private BigDecimal VL_BC_IPI= BigDecimal.ZERO;
    private String ALIQ_IPI="";
    private BigDecimal VL_IPI=BigDecimal.ZERO;
    private String CST_PIS="";
    private BigDecimal VL_BC_PIS= BigDecimal.ZERO;
    private String ALIQ_PIS_P="";
    private BigDecimal QUANT_BC_PIS=BigDecimal.ZERO;
    private String ALIQ_PIS_V="";
    private BigDecimal VL_PIS=BigDecimal.ZERO;
    private String CST_COFINS="";
    private BigDecimal VL_BC_COFINS= BigDecimal.ZERO;
    private String ALIQ_COFINS_P="";
    private BigDecimal QUANT_BC_COFINS= BigDecimal.ZERO;
    private String ALIQ_COFINS_V="";
    private BigDecimal VL_COFINS=BigDecimal.ZERO;
    private String COD_CTA="";
    private BigDecimal CHAVE=BigDecimal.ZERO;

    /**
     * Extra item data; of the fields from here to ivaStDin, only CODPROD, SEQUENCIA, USOPROD and
     * VLRUNIT are compareTo keys.
     */
    private BigDecimal CODPROD=BigDecimal.ZERO;
    private BigDecimal CODOBSPADRAO=BigDecimal.ZERO;
    private BigDecimal NUNOTA=BigDecimal.ZERO;
    /**
     * SEQUENCIA is the only value that starts null. In grouping mode, compareTo checks this
     * object's SEQUENCIA to choose its key list, and as the last key a null SEQUENCIA sorts before
     * any non-null one.
     */
    private BigDecimal SEQUENCIA=null;
    private String USOPROD="";
    private String OBSERVACAO="";
    private String UNIDADEPORPARCEIRO="";
    private BigDecimal CODTRIB=BigDecimal.ZERO;
    private BigDecimal VLRUNIT=BigDecimal.ZERO;
    private BigDecimal aliquotaStDin=BigDecimal.ZERO;
    private BigDecimal ivaStDin=BigDecimal.ZERO;

    /**
     * Visibility switches set and read by callers. Every one starts false, whether or not its
     * initializer says so, and no method in this class reads them.
     */
    private boolean CODPRODVisible;
    private boolean CODOBSPADRAOVisible;
    private boolean NUNOTAVisible;
    private boolean SEQUENCIAVisible;
    private boolean USOPRODVisible;
    private boolean OBSERVACAOVisible;
    private boolean UNIDADEPORPARCEIROVisible=false;
    private boolean CODTRIBVisible=false;
    private boolean VLRUNITVisible=false;
    private boolean AGRUPAEMISSAOPROPRIAVisible=false;
    private boolean ORDITENSVisible=false;
    private boolean ALIQUOTASTDINVisible=false;
    private boolean IVASTDINVisible=false;

    /**
     * Decimal-place counts default to 5 for QTD, 2 for the IPI base and value, and 3 for the PIS
     * and COFINS quantity bases. Nothing in this class rounds or scales values with them; they
     * travel with the bean for whatever formats it.
     */
    private int QTDDecimais=5;
    private int VL_BC_IPIDecimais=2;
    private int VL_IPIDecimais=2;
    private int QUANT_BC_COFINSDecimais=3;
    private int QUANT_BC_PISDecimais=3;
    /**
     * These EmptyWithZero flags start true; the ones for the PIS and COFINS bases and values below
     * start false. The class only stores all of them.
     */
    private boolean QTDEmptyWithZero =true;
    private boolean VL_BC_IPIEmptyWithZero=true;
    private boolean VL_IPIEmptyWithZero=true;
    private boolean QUANT_BC_PISEmptyWithZero=true;
    private boolean QUANT_BC_COFINSEmptyWithZero=true;

    private boolean VL_PISEmptyWithZero=false;
    private boolean VL_BC_PISEmptyWithZero=false;
    private boolean VL_BC_COFINSEmptyWithZero=false;
    private boolean VL_COFINSEmptyWithZero=false;

    /**
     * Picks the key list compareTo uses; the default false gives the list led by NUM_ITEM.
     */
    private boolean AGRUPAEMISSAOPROPRIA=false;
    /**
     * Defaults to 0 and takes no part in compareTo.
     */
    private int ORDITENS;

    public boolean isUNIDADEPORPARCEIROVisible() {
        return UNIDADEPORPARCEIROVisible;
    }

    public void setREG(String rEG) {
        REG = rEG;
    }
    public String getREG() {
        return REG;
    }

    public void setNUNOTA(BigDecimal nUNOTA) {
        NUNOTA = nUNOTA;
    }
    public BigDecimal getNUNOTA() {
        return NUNOTA;
    }

    /**
     * Null is accepted and changes compareTo. In grouping mode, a null SEQUENCIA on this object
     * puts DESCRPROD ahead of CODPROD in the keys, and as the final key a null value sorts before
     * a non-null one.
     */
    public void setSEQUENCIA(BigDecimal sEQUENCIA) {
        SEQUENCIA = sEQUENCIA;
    }
    public BigDecimal getSEQUENCIA() {
        return SEQUENCIA;
    }

    public void setUSOPROD(String uSOPROD) {
        USOPROD = uSOPROD;
    }
    public String getUSOPROD() {
        return USOPROD;
    }


    /**
     * First key when AGRUPAEMISSAOPROPRIA is false, read by reflection as a boxed Long. For
     * example, NUM_ITEM 3 against 5 makes compareTo return -1 at once, without looking at any
     * later key.
     */
    public void setNUM_ITEM(long nUM_ITEM) {
        NUM_ITEM = nUM_ITEM;
    }
    public long getNUM_ITEM() {
        return NUM_ITEM;
    }

    public void setDESCR_COMPL(String dESCR_COMPL) {
        DESCR_COMPL = dESCR_COMPL;
    }
    public String getDESCR_COMPL() {
        return DESCR_COMPL;
    }

    /**
     * QTD is not a compareTo key, so two lines that differ only in quantity compare as equal.
     */
    public void setQTD(BigDecimal qTD) {
        QTD = qTD;
    }
    public BigDecimal getQTD() {
        return QTD;
    }

    /**
     * Compared as a String key, so order follows character codes and is case-sensitive: "KG" sorts
     * before "kg".
     */
    public void setUNID(String uNID) {
        UNID = uNID;
    }
    public String getUNID() {
        return UNID;
    }

    public void setVL_ITEM(BigDecimal vL_ITEM) {
        VL_ITEM = vL_ITEM;
    }
    public BigDecimal getVL_ITEM() {
        return VL_ITEM;
    }

    public void setVL_DESC(BigDecimal vL_DESC) {
        VL_DESC = vL_DESC;
    }
    public BigDecimal getVL_DESC() {
        return VL_DESC;
    }

    public void setIND_MOV(String iND_MOV) {
        IND_MOV = iND_MOV;
    }
    public String getIND_MOV() {
        return IND_MOV;
    }

    /**
     * A String key right after the product keys in both modes. Codes of different lengths order by
     * characters, not by number: "100" sorts before "20".
     */
    public void setCST_ICMS(String cST_ICMS) {
        CST_ICMS = cST_ICMS;
    }
    public String getCST_ICMS() {
        return CST_ICMS;
    }

    /**
     * Being a primitive long, reflection returns it boxed as a Long, so compareTo orders it
     * numerically and it can never reach the null branches.
     */
    public void setCFOP(long cFOP) {
        CFOP = cFOP;
    }
    public long getCFOP() {
        return CFOP;
    }

    public void setCODNAT(long cODNAT) {
        CODNAT = cODNAT;
    }
    public long getCODNAT() {
        return CODNAT;
    }

    public void setVL_BC_ICMS(BigDecimal vL_BC_ICMS) {
        VL_BC_ICMS = vL_BC_ICMS;
    }
    public BigDecimal getVL_BC_ICMS() {
        return VL_BC_ICMS;
    }

    /**
     * Compared with BigDecimal.compareTo, which ignores scale. Rates of 18 and 18.00 therefore
     * tie, and the comparison moves on to ALIQ_IPI.
     */
    public void setALIQ_ICMS(BigDecimal aLIQ_ICMS) {
        ALIQ_ICMS = aLIQ_ICMS;
    }
    public BigDecimal getALIQ_ICMS() {
        return ALIQ_ICMS;
    }

    public void setVL_ICMS(BigDecimal vL_ICMS) {
        VL_ICMS = vL_ICMS;
    }
    public BigDecimal getVL_ICMS() {
        return VL_ICMS;
    }


    public void setCOD_ITEM(String cOD_ITEM) {
        COD_ITEM = cOD_ITEM;
    }
    public String getCOD_ITEM() {
        return COD_ITEM;
    }


    public void setVL_BC_ICMS_ST(BigDecimal vL_BC_ICMS_ST) {
        VL_BC_ICMS_ST = vL_BC_ICMS_ST;
    }
    public BigDecimal getVL_BC_ICMS_ST() {
        return VL_BC_ICMS_ST;
    }

    public void setVL_ICMS_ST(BigDecimal vL_ICMS_ST) {
        VL_ICMS_ST = vL_ICMS_ST;
    }
    public BigDecimal getVL_ICMS_ST() {
        return VL_ICMS_ST;
    }

    public void setALIQ_ST(BigDecimal aLIQ_ST) {
        ALIQ_ST = aLIQ_ST;
    }
    public BigDecimal getALIQ_ST() {
        return ALIQ_ST;
    }


    public void setIND_APUR(String iND_APUR) {
        IND_APUR = iND_APUR;
    }
    public String getIND_APUR() {
        return IND_APUR;
    }

    public void setCST_IPI(String cST_IPI) {
        CST_IPI = cST_IPI;
    }
    public String getCST_IPI() {
        return CST_IPI;
    }

    public void setCOD_ENQ(String cOD_ENQ) {
        COD_ENQ = cOD_ENQ;
    }
    public String getCOD_ENQ() {
        return COD_ENQ;
    }


    public void setVL_BC_IPI(BigDecimal vL_BC_IPI) {
        VL_BC_IPI = vL_BC_IPI;
    }
    public BigDecimal getVL_BC_IPI() {
        return VL_BC_IPI;
    }

    public void setVL_IPI(BigDecimal vL_IPI) {
        VL_IPI = vL_IPI;
    }
    public BigDecimal getVL_IPI() {
        return VL_IPI;
    }

    /**
     * Unlike ALIQ_ICMS, this rate is a String, so compareTo orders it by characters: "10" sorts
     * before "5", and "5.0" does not tie with "5".
     */
    public void setALIQ_IPI(String aLIQ_IPI) {
        ALIQ_IPI = aLIQ_IPI;
    }
    public String getALIQ_IPI() {
        return ALIQ_IPI;
    }

    public void setCST_PIS(String cST_PIS) {
        CST_PIS = cST_PIS;
    }
    public String getCST_PIS() {
        return CST_PIS;
    }

    public void setVL_PIS(BigDecimal vL_PIS) {
        VL_PIS = vL_PIS;
    }
    public BigDecimal getVL_PIS() {
        return VL_PIS;
    }

    public void setQUANT_BC_PIS(BigDecimal qUANT_BC_PIS) {
        QUANT_BC_PIS = qUANT_BC_PIS;
    }
    public BigDecimal getQUANT_BC_PIS() {
        return QUANT_BC_PIS;
    }


    public void setALIQ_PIS_V(String aLIQ_PIS_V) {
        ALIQ_PIS_V = aLIQ_PIS_V;
    }
    public String getALIQ_PIS_V() {
        return ALIQ_PIS_V;
    }

    public void setVL_BC_PIS(BigDecimal vL_BC_PIS) {
        VL_BC_PIS = vL_BC_PIS;
    }
    public BigDecimal getVL_BC_PIS() {
        return VL_BC_PIS;
    }


    public void setALIQ_PIS_P(String aLIQ_PIS_P) {
        ALIQ_PIS_P = aLIQ_PIS_P;
    }
    public String getALIQ_PIS_P() {
        return ALIQ_PIS_P;
    }


    public void setCST_COFINS(String cST_COFINS) {
        CST_COFINS = cST_COFINS;
    }
    public String getCST_COFINS() {
        return CST_COFINS;
    }

    public void setVL_COFINS(BigDecimal vL_COFINS) {
        VL_COFINS = vL_COFINS;
    }
    public BigDecimal getVL_COFINS() {
        return VL_COFINS;
    }

    public void setVL_BC_COFINS(BigDecimal vL_BC_COFINS) {
        VL_BC_COFINS = vL_BC_COFINS;
    }
    public BigDecimal getVL_BC_COFINS() {
        return VL_BC_COFINS;
    }


    public void setALIQ_COFINS_P(String aLIQ_COFINS_P) {
        ALIQ_COFINS_P = aLIQ_COFINS_P;
    }
    public String getALIQ_COFINS_P() {
        return ALIQ_COFINS_P;
    }


    public void setQUANT_BC_COFINS(BigDecimal qUANT_BC_COFINS) {
        QUANT_BC_COFINS = qUANT_BC_COFINS;
    }
    public BigDecimal getQUANT_BC_COFINS() {
        return QUANT_BC_COFINS;
    }

    public void setALIQ_COFINS_V(String aLIQ_COFINS_V) {
        ALIQ_COFINS_V = aLIQ_COFINS_V;
    }
    public String getALIQ_COFINS_V() {
        return ALIQ_COFINS_V;
    }


    public void setOBSERVACAO(String oBSERVACAO) {
        OBSERVACAO = oBSERVACAO;
    }
    public String getOBSERVACAO(){
        return OBSERVACAO;
    }
    public void setCODOBSPADRAO(BigDecimal cODOBSPADRAO) {
        CODOBSPADRAO = cODOBSPADRAO;
    }
    public BigDecimal getCODOBSPADRAO(){
        return CODOBSPADRAO;
    }

    /**
     * A key in both modes. When grouping with a non-null SEQUENCIA it is the first key, so lines
     * of different products separate before any tax field is looked at.
     */
    public void setCODPROD(BigDecimal cODIGO_PRODUTO){
        CODPROD = cODIGO_PRODUTO;
    }
    public BigDecimal getCODPROD(){
        return CODPROD;
    }



    public void setCHAVE(BigDecimal cHAVE) {
        CHAVE = cHAVE;
    }
    public BigDecimal getCHAVE(){
        return CHAVE;
    }

    public void setCOD_CTA(String cOD_CTA) {
        COD_CTA = cOD_CTA;
    }
    public String getCOD_CTA(){
        return COD_CTA;
    }

    public void setCODPRODVisible(boolean cODPRODVisible) {
        CODPRODVisible = cODPRODVisible;
    }
    public boolean isCODPRODVisible() {
        return CODPRODVisible;
    }

    public void setCODOBSPADRAOVisible(boolean cODOBSPADRAOVisible){
        CODOBSPADRAOVisible = cODOBSPADRAOVisible;
    }
    public boolean isCODOBSPADRAOVisible(){
        return CODOBSPADRAOVisible;
    }

    public void setNUNOTAVisible(boolean nUNOTAVisible) {
        NUNOTAVisible = nUNOTAVisible;
    }
    public boolean isNUNOTAVisible() {
        return NUNOTAVisible;
    }

    public void setSEQUENCIAVisible(boolean sEQUENCIAVisible) {
        SEQUENCIAVisible = sEQUENCIAVisible;
    }
    public boolean isSEQUENCIAVisible() {
        return SEQUENCIAVisible;
    }

    public void setUSOPRODVisible(boolean uSOPRODVisible) {
        USOPRODVisible = uSOPRODVisible;
    }
    public boolean isUSOPRODVisible() {
        return USOPRODVisible;
    }

    public void setOBSERVACAOVisible(boolean oBSERVACAOVisible) {
        OBSERVACAOVisible = oBSERVACAOVisible;
    }
    public boolean isOBSERVACAOVisible() {
        return OBSERVACAOVisible;
    }

    public String getUNIDADEPORPARCEIRO() {
        return UNIDADEPORPARCEIRO;
    }

    public void setUNIDADEPORPARCEIRO(String uNIDADEPORPARCEIRO) {
        UNIDADEPORPARCEIRO = uNIDADEPORPARCEIRO;
    }

    public BigDecimal getCODTRIB() {
        return CODTRIB;
    }

    public void setCODTRIB(BigDecimal cODTRIB) {
        CODTRIB = cODTRIB;
    }

    public BigDecimal getVLRUNIT() {
        return VLRUNIT;
    }

    /**
     * Compared as a BigDecimal right after UNID, so two lines of the same product and unit at
     * different unit prices do not tie.
     */
    public void setVLRUNIT(BigDecimal vLRUNIT) {
        VLRUNIT = vLRUNIT;
    }

    public boolean isCODTRIBVisible() {
        return CODTRIBVisible;
    }

    public void setCODTRIBVisible(boolean cODTRIBVisible) {
        CODTRIBVisible = cODTRIBVisible;
    }

    public boolean isVLRUNITVisible() {
        return VLRUNITVisible;
    }

    public void setVLRUNITVisible(boolean vLRUNITVisible) {
        VLRUNITVisible = vLRUNITVisible;
    }

    public int getQTDDecimais() {
        return QTDDecimais;
    }

    public void setQTDDecimais(int qTDDecimais) {
        QTDDecimais = qTDDecimais;
    }

    public int getVL_BC_IPIDecimais() {
        return VL_BC_IPIDecimais;
    }

    public void setVL_BC_IPIDecimais(int vL_BC_IPIDecimais) {
        VL_BC_IPIDecimais = vL_BC_IPIDecimais;
    }

    public int getVL_IPIDecimais() {
        return VL_IPIDecimais;
    }

    public void setVL_IPIDecimais(int vL_IPIDecimais) {
        VL_IPIDecimais = vL_IPIDecimais;
    }

    public int getQUANT_BC_PISDecimais() {
        return QUANT_BC_PISDecimais;
    }

    public void setQUANT_BC_PISDecimais(int qUANT_BC_PISDecimais) {
        QUANT_BC_PISDecimais = qUANT_BC_PISDecimais;
    }

    public int getQUANT_BC_COFINSDecimais() {
        return QUANT_BC_COFINSDecimais;
    }

    public void setQUANT_BC_COFINSDecimais(int qUANT_BC_COFINSDecimais) {
        QUANT_BC_COFINSDecimais = qUANT_BC_COFINSDecimais;
    }

    public boolean isQTDEmptyWithZero() {
        return QTDEmptyWithZero;
    }

    public void setQTDEmptyWithZero(boolean qTDEmptyWithZero) {
        QTDEmptyWithZero = qTDEmptyWithZero;
    }

    public boolean isVL_BC_IPIEmptyWithZero() {
        return VL_BC_IPIEmptyWithZero;
    }

    public boolean isVL_IPIEmptyWithZero() {
        return VL_IPIEmptyWithZero;
    }

    public boolean isQUANT_BC_PISEmptyWithZero() {
        return QUANT_BC_PISEmptyWithZero;
    }

    public boolean isQUANT_BC_COFINSEmptyWithZero() {
        return QUANT_BC_COFINSEmptyWithZero;
    }

    public boolean isAGRUPAEMISSAOPROPRIA() {
        return AGRUPAEMISSAOPROPRIA;
    }

    /**
     * Only the flag of the object that compareTo is called on selects the key list; the argument's
     * flag is not read.
     */
    public void setAGRUPAEMISSAOPROPRIA(boolean agrupaEmissaoPropria) {
        AGRUPAEMISSAOPROPRIA = agrupaEmissaoPropria;
    }

    public boolean isAGRUPAEMISSAOPROPRIAVisible() {
        return AGRUPAEMISSAOPROPRIAVisible;
    }

    public void setAGRUPAEMISSAOPROPRIAVisible(boolean aGRUPAEMISSAOPROPRIAVisible) {
        AGRUPAEMISSAOPROPRIAVisible = aGRUPAEMISSAOPROPRIAVisible;
    }

    public int getORDITENS() {
        return ORDITENS;
    }

    public void setORDITENS(int ordItens) {
        ORDITENS = ordItens;
    }

    public boolean isORDITENSVisible() {
        return ORDITENSVisible;
    }

    public void setORDITENSVisible(boolean oRDITENSVisible) {
        ORDITENSVisible = oRDITENSVisible;
    }

    public BigDecimal getAliquotaStDin() {
        return aliquotaStDin;
    }

    public void setAliquotaStDin(BigDecimal aliquotaStDin) {
        this.aliquotaStDin = aliquotaStDin;
    }

    public BigDecimal getIvaStDin() {
        return ivaStDin;
    }

    public void setIvaStDin(BigDecimal ivaStDin) {
        this.ivaStDin = ivaStDin;
    }

    public boolean isALIQUOTASTDINVisible() {
        return ALIQUOTASTDINVisible;
    }

    public void setALIQUOTASTDINVisible(boolean aLIQUOTASTDINVisible) {
        ALIQUOTASTDINVisible = aLIQUOTASTDINVisible;
    }

    public boolean isIVASTDINVisible() {
        return IVASTDINVisible;
    }

    public void setIVASTDINVisible(boolean iVASTDINVisible) {
        IVASTDINVisible = iVASTDINVisible;
    }

    /**
     * Builds the key list for this call, then walks it in order, reading each field from both
     * objects and returning at the first difference. Null sorts before non-null, and a field that
     * is null on both sides is passed over as a tie. A value whose class is none of Integer,
     * BigDecimal, Long or String leaves result unchanged, so it also counts as a tie.
     */
    @Override
    public int compareTo(queMRegC170Bean o) {
        int result=0;
        ArrayList<String> comparableField= new ArrayList<String>();
        // The list is rebuilt on every call from this object's own flag and SEQUENCIA.
        if(AGRUPAEMISSAOPROPRIA){
            // With a non-null SEQUENCIA the product code leads; with a null one, DESCRPROD is
            // tried first.
            if(this.SEQUENCIA!=null){
                comparableField.add("CODPROD");
            }else{
                comparableField.add("DESCRPROD");
                comparableField.add("CODPROD");
            }
            comparableField.add("CST_ICMS");
            comparableField.add("CST_IPI");
            comparableField.add("CFOP");
            comparableField.add("USOPROD");
            comparableField.add("UNID");
            comparableField.add("VLRUNIT");
            comparableField.add("ALIQ_ICMS");
            comparableField.add("ALIQ_IPI");
            // SEQUENCIA comes last in both lists, so it only separates lines that match on every
            // other key.
            comparableField.add("SEQUENCIA");
        }else{
            // Non-grouping mode leads with NUM_ITEM, then uses the same keys as grouping mode,
            // starting at CODPROD.
            comparableField.add("NUM_ITEM");
            comparableField.add("CODPROD");
            comparableField.add("CST_ICMS");
            comparableField.add("CST_IPI");
            comparableField.add("CFOP");
            comparableField.add("USOPROD");
            comparableField.add("UNID");
            comparableField.add("VLRUNIT");
            comparableField.add("ALIQ_ICMS");
            comparableField.add("ALIQ_IPI");
            comparableField.add("SEQUENCIA");
        }

        // compara os campos por reflexão, na ordem da lista
        for(String field:comparableField) {
            // Reset for each field, so a failed read leaves both sides null instead of carrying
            // over values from the previous key.
            Object obj = null;
            Object objOtherObj = null;
            try {
                // getDeclaredField searches only the given class, not its superclasses, so the
                // lookup names this class directly and also works for subclass instances.
                // Reading a private field this way needs no setAccessible, because the call
                // is made from inside the declaring class.
                obj = queMRegC170Bean.class.getDeclaredField(field).get(this);
                objOtherObj = queMRegC170Bean.class.getDeclaredField(field).get(o);
            } catch (Exception e) {
                // If the lookup or read throws, the stack trace goes to standard error and both
                // values stay null. The field then counts as a tie, and the loop goes on to the
                // next key.
                e.printStackTrace();
            }
            // Example: when all earlier keys tie and this SEQUENCIA is null while the other's is
            // 2, the result is -1, so the line without a sequence comes first.
            if(obj==null){
                if(objOtherObj!=null){//this é null e other não
                    return -1;
                }//se ambos forem null, result mantém o valor anterior
            }else{
                if(objOtherObj==null){
                    return 1;
                }else{
                    // Both values are read from the same field, so each cast matches that field's
                    // declared type.
                    if(obj.getClass()==Integer.class){
                        result= ((Integer) obj).compareTo((Integer) objOtherObj);
                    }else if(obj.getClass()==BigDecimal.class){
                        result= ((BigDecimal) obj).compareTo((BigDecimal) objOtherObj);
                    }else if(obj.getClass()==Long.class){
                        result= ((Long) obj).compareTo((Long) objOtherObj);
                    }else if(obj.getClass()==String.class){
                        result= ((String) obj).compareTo((String) objOtherObj);
                    }
                    // Later keys matter only when every earlier key has tied.
                    if(result!=0)return result;
                }
            }
        }
        // Reached only when no comparison returned early, so every listed field tied and the
        // result is 0.
        return result;
    }

    public boolean isVL_PISEmptyWithZero() {
        return VL_PISEmptyWithZero;
    }

    /**
     * The PIS and COFINS empty-with-zero flags default to false, the opposite of the IPI and
     * quantity flags; nothing in this class reads them.
     */
    public void setVL_PISEmptyWithZero(boolean vL_PISEmptyWithZero) {
        VL_PISEmptyWithZero = vL_PISEmptyWithZero;
    }

    public boolean isVL_BC_PISEmptyWithZero() {
        return VL_BC_PISEmptyWithZero;
    }

    public void setVL_BC_PISEmptyWithZero(boolean vL_BC_PISEmptyWithZero) {
        VL_BC_PISEmptyWithZero = vL_BC_PISEmptyWithZero;
    }

    public boolean isVL_BC_COFINSEmptyWithZero() {
        return VL_BC_COFINSEmptyWithZero;
    }

    public void setVL_BC_COFINSEmptyWithZero(boolean vL_BC_COFINSEmptyWithZero) {
        VL_BC_COFINSEmptyWithZero = vL_BC_COFINSEmptyWithZero;
    }

    public boolean isVL_COFINSEmptyWithZero() {
        return VL_COFINSEmptyWithZero;
    }

    public void setVL_COFINSEmptyWithZero(boolean vL_COFINSEmptyWithZero) {
        VL_COFINSEmptyWithZero = vL_COFINSEmptyWithZero;
    }

    /**
     * These setters write the same fields that isVL_BC_IPIEmptyWithZero and isVL_IPIEmptyWithZero
     * return, which default to true.
     */
    public void setVL_BC_IPIEmptyWithZero(boolean vL_BC_IPIEmptyWithZero) {
        this.VL_BC_IPIEmptyWithZero = vL_BC_IPIEmptyWithZero;
    }

    public void setVL_IPIEmptyWithZero(boolean vL_IPIEmptyWithZero) {
        this.VL_IPIEmptyWithZero = vL_IPIEmptyWithZero;
    }


}
