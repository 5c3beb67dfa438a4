/*
 * Carries one real estate operation as plain fields that getters and setters store and return as
 * given, plus two boolean flags and two int fields kept beside the data. Sale totals, receipts,
 * and the PIS and COFINS bases, rates and values are all BigDecimal, and none is derived from
 * another here. The receipt percentage exists in two forms, a number and a text. Which form is
 * shown is chosen only by the two flags, which have setters but no getters in this class.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livdefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Register F200: a real estate operation. PERC_REC_RECEB is written as a number, or as the text
 * of percRecRecebEstilo when its flag is set instead.
 */
public class queMRegF200Bean extends BaseObject {

	private String reg = "";
	private String indOper = "";
	private String unidImob = "";
	private String identEmp = "";
	private String descUnidImob = "";
	private String numCont = "";
	private String cpfCnpjAdqu = "";
	/**
	 * The operation date is kept as text, so no format or calendar check is applied when it is
	 * set.
	 */
	private String dtOper = "";
	/**
	 * vlTotVend, vlRecAcum and vlTotRec are independent; nothing here checks any relation among
	 * them.
	 */
	private BigDecimal vlTotVend = BigDecimal.ZERO;
	private BigDecimal vlRecAcum = BigDecimal.ZERO;
	private BigDecimal vlTotRec = BigDecimal.ZERO;
	private String cstPis = "";
	private BigDecimal vlBcPis = BigDecimal.ZERO;
	private BigDecimal aliqPis = BigDecimal.ZERO;
	/**
	 * vlPis and vlCofins are stored as given; neither is recomputed from its base and rate.
	 */
	private BigDecimal vlPis = BigDecimal.ZERO;
	private String cstCofins = "";
	private BigDecimal vlBcCofins = BigDecimal.ZERO;
	private BigDecimal aliqCofins = BigDecimal.ZERO;
	private BigDecimal vlCofins = BigDecimal.ZERO;
	/**
	 * percRecReceb and percRecRecebEstilo are independent. Setting one does not change the other,
	 * so the number and the text can disagree unless the caller keeps them in step.
	 */
	private BigDecimal percRecReceb = BigDecimal.ZERO;
	private String percRecRecebEstilo = "";
	private String indNatEmp = "";
	private String desInfCom = "";
	private int ALIQPISDecimais = 4;
	private int ALIQCOFINSDecimais = 4;
	/**
	 * The two flags start opposite, with the numeric percentage shown and the text form hidden.
	 */
	private boolean PERCRECRECEBVisible = true;
	private boolean PERCRECRECEBESTILOVisible = false;

	public String getReg() {
		return this.reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public String getIndOper() {
		return this.indOper;
	}

	public void setIndOper(String indOper) {
		this.indOper = indOper;
	}

	public String getUnidImob() {
		return this.unidImob;
	}

	public void setUnidImob(String unidImob) {
		this.unidImob = unidImob;
	}

	public String getIdentEmp() {
		return this.identEmp;
	}

	public void setIdentEmp(String identEmp) {
		this.identEmp = identEmp;
	}

	public String getDescUnidImob() {
		return this.descUnidImob;
	}

	public void setDescUnidImob(String descUnidImob) {
		this.descUnidImob = descUnidImob;
	}

	public String getNumCont() {
		return this.numCont;
	}

	public void setNumCont(String numCont) {
		this.numCont = numCont;
	}

	public String getCpfCnpjAdqu() {
		return this.cpfCnpjAdqu;
	}

	public void setCpfCnpjAdqu(String cpfCnpjAdqu) {
		this.cpfCnpjAdqu = cpfCnpjAdqu;
	}

	public String getDtOper() {
		return this.dtOper;
	}

	public void setDtOper(String dtOper) {
		this.dtOper = dtOper;
	}

	public BigDecimal getVlTotVend() {
		return this.vlTotVend;
	}

	public void setVlTotVend(BigDecimal vlTotVend) {
		this.vlTotVend = vlTotVend;
	}

	public BigDecimal getVlRecAcum() {
		return this.vlRecAcum;
	}

	public void setVlRecAcum(BigDecimal vlRecAcum) {
		this.vlRecAcum = vlRecAcum;
	}

	public BigDecimal getVlTotRec() {
		return this.vlTotRec;
	}

	public void setVlTotRec(BigDecimal vlTotRec) {
		this.vlTotRec = vlTotRec;
	}

	public String getCstPis() {
		return this.cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getVlBcPis() {
		return this.vlBcPis;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public BigDecimal getAliqPis() {
		return this.aliqPis;
	}

	public void setAliqPis(BigDecimal aliqPis) {
		this.aliqPis = aliqPis;
	}

	public BigDecimal getVlPis() {
		return this.vlPis;
	}

	public void setVlPis(BigDecimal vlPis) {
		this.vlPis = vlPis;
	}

	public String getCstCofins() {
		return this.cstCofins;
	}

	public void setCstCofins(String cstCofins) {
		this.cstCofins = cstCofins;
	}

	public BigDecimal getVlBcCofins() {
		return this.vlBcCofins;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public BigDecimal getAliqCofins() {
		return this.aliqCofins;
	}

	public void setAliqCofins(BigDecimal aliqCofins) {
		this.aliqCofins = aliqCofins;
	}

	public BigDecimal getVlCofins() {
		return this.vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public BigDecimal getPercRecReceb() {
		return this.percRecReceb;
	}

	public void setPercRecReceb(BigDecimal percRecReceb) {
		this.percRecReceb = percRecReceb;
	}

	public String getPercRecRecebEstilo() {
		return this.percRecRecebEstilo;
	}

	public void setPercRecRecebEstilo(String percRecRecebEstilo) {
		this.percRecRecebEstilo = percRecRecebEstilo;
	}

	public String getIndNatEmp() {
		return this.indNatEmp;
	}

	public void setIndNatEmp(String indNatEmp) {
		this.indNatEmp = indNatEmp;
	}

	public String getDesInfCom() {
		return this.desInfCom;
	}

	public void setDesInfCom(String desInfCom) {
		this.desInfCom = desInfCom;
	}

	/**
	 * Sets only the numeric form's flag and leaves the text flag as it was. Switching to the text
	 * form therefore takes this setter with false and setPERCRECRECEBESTILOVisible with true;
	 * otherwise both flags end up true.
	 */
	public void setPERCRECRECEBVisible(boolean visible) {
		this.PERCRECRECEBVisible = visible;
	}

	/**
	 * Counterpart of the setter above; it also leaves the other flag untouched.
	 */
	public void setPERCRECRECEBESTILOVisible(boolean visible) {
		this.PERCRECRECEBESTILOVisible = visible;
	}
}
