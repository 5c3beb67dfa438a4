/*
 * Collects one document item, both for the line and for the books' own work: layout fields from
 * reg through codCta, then working values from codprod through aliqCofinsVal. Data fields are
 * reached only through plain getters and setters that store what they are given; the class itself
 * derives, converts and checks nothing. After the data come three int decimal counts and eighteen
 * boolean visibility flags, none of which has accessors here, and then eight EmptyWithZero
 * booleans, each with an is/set pair.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import java.math.BigDecimal;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

/**
 * One C170 line of the EFD ICMS/IPI file: the fields are declared in the order of the record's
 * layout, and the ones after them, kept for the books' own use, are hidden from the line.
 */
public class QueMRegC170Bean extends BaseObject {

	/**
	 * The layout fields run from here to codCta in the record's order, so a new layout field
	 * belongs in its place within this run, not among the working values after it.
	 */
	private String reg;
	/**
	 * The item number is a long, so it reads 0 when unset and keeps no leading zeros.
	 */
	private long numItem;
	private String codItem;
	private String descrCompl;
	/**
	 * Quantity keeps whatever scale the caller set. qtdDecimais below is a separate count that
	 * starts at 5 and is not applied by any method here.
	 */
	private BigDecimal qtd;
	private String unid;
	private BigDecimal vlItem;
	private BigDecimal vlDesc;
	private String indMov;
	private String cstIcms;
	private String cfop;
	/**
	 * codnat is a long among the layout fields, so it reads 0 rather than null when never set.
	 */
	private long codnat;
	private BigDecimal vlBcIcms;
	private BigDecimal aliqIcms;
	private BigDecimal vlIcms;
	private BigDecimal vlBcIcmsSt;
	private BigDecimal aliqSt;
	private BigDecimal vlIcmsSt;
	/**
	 * Bean property names here mix snake_case (ind_apur, quant_bc_pis) with camelCase, so any
	 * lookup by name must use each spelling exactly.
	 */
	private String ind_apur;
	private String cstIpi;
	private String codEnq;
	private BigDecimal vlBcIpi;
	private BigDecimal aliqIpi;
	private BigDecimal vlIpi;
	private String cstPis;
	private BigDecimal vlBcPis;
	/**
	 * Both PIS rates are Strings, while aliqPisVal further down is a BigDecimal. This class
	 * converts between no String and BigDecimal field, so each value must be set on its own.
	 */
	private String aliqPisP;
	private BigDecimal quant_bc_pis;
	private String aliqPisV;
	private BigDecimal vlPis;
	private String cstCofins;
	private BigDecimal vlBcCofins;
	/**
	 * As with PIS, the COFINS rates here are text, and aliqCofinsVal is kept apart as a
	 * BigDecimal.
	 */
	private String aliqCofinsP;
	private BigDecimal quantBcCofins;
	private String aliqCofinsV;
	private BigDecimal vlCofins;
	private String codCta;
	private long codprod;
	private String unidPorParceiro;
	/**
	 * unidIte, unidPadrao and controle start as empty strings instead of null, so reading them
	 * before any set never gives null; passing null to their setters still stores null.
	 */
	private String unidIte = "";
	private String unidPadrao = "";
	private String controle = "";
	/**
	 * The factor is a plain BigDecimal that is null until set; nothing in this class applies it to
	 * qtd or unid.
	 */
	private BigDecimal fatorConversao;
	private String usoprod;
	private long nunota;
	private long sequencia;
	private long cfopComp;
	private BigDecimal aliquotaStDin;
	private BigDecimal ivaStDin;
	/**
	 * chave is a BigDecimal, unlike the long nunota and sequencia, so it reads null rather than 0
	 * when unset.
	 */
	private BigDecimal chave;
	private long codobspadrao;
	private String observacao;
	private BigDecimal codTrib;
	private BigDecimal vlrUnit;
	private BigDecimal aliqPisVal;
	private BigDecimal aliqCofinsVal;

	/**
	 * Three decimal counts initialised to 5, 3 and 3. They have no accessors here, and none of the
	 * shown methods changes them.
	 */
	private int qtdDecimais = 5;
	private int quant_bc_pisDecimais = 3;
	private int quantBcCofinsDecimais = 3;
	/**
	 * One visibility flag per working field, matched by name. Each is explicitly false and has no
	 * accessor here, so none of the shown methods changes it.
	 */
	private boolean codprodVisible = false;
	private boolean unidPorParceiroVisible = false;
	private boolean unidIteVisible = false;
	private boolean unidPadraoVisible = false;
	private boolean controleVisible = false;
	private boolean fatorConversaoVisible = false;
	private boolean usoprodVisible = false;
	private boolean nunotaVisible = false;
	private boolean sequenciaVisible = false;
	private boolean cfopCompVisible = false;
	private boolean aliquotaStDinVisible = false;
	private boolean ivaStDinVisible = false;
	private boolean codobspadraoVisible = false;
	private boolean observacaoVisible = false;
	private boolean codTribVisible = false;
	private boolean vlrUnitVisible = false;
	private boolean aliqPisValVisible = false;
	private boolean aliqCofinsValVisible = false;
	/**
	 * These flags take Java's default of false, and their is/set pairs expose them under
	 * upper-case property names such as QUANT_BC_PISEmptyWithZero.
	 */
	private boolean QUANT_BC_PISEmptyWithZero;
	private boolean VLBCPISEmptyWithZero;
	private boolean QUANTBCCOFINSEmptyWithZero;
	private boolean VLBCCOFINSEmptyWithZero;
	private boolean VLPISEmptyWithZero;
	private boolean VLCOFINSEmptyWithZero;
	private boolean ALIQPISVALEmptyWithZero;
	/**
	 * The accessors for this flag carry an extra Val, isALIQCOFINSVALValEmptyWithZero and
	 * setALIQCOFINSVALValEmptyWithZero, so its bean property name differs from the field name and
	 * callers must use the accessor spelling.
	 */
	private boolean ALIQCOFINSVALEmptyWithZero;

	public String getReg() {
		return reg;
	}

	public void setReg(String reg) {
		this.reg = reg;
	}

	public long getNumItem() {
		return numItem;
	}

	public void setNumItem(long numItem) {
		this.numItem = numItem;
	}

	public String getCodItem() {
		return codItem;
	}

	public void setCodItem(String codItem) {
		this.codItem = codItem;
	}

	public String getDescrCompl() {
		return descrCompl;
	}

	public void setDescrCompl(String descrCompl) {
		this.descrCompl = descrCompl;
	}

	public BigDecimal getQtd() {
		return qtd;
	}

	/**
	 * Keeps the caller's BigDecimal with its scale; no rounding to qtdDecimais happens here.
	 */
	public void setQtd(BigDecimal qtd) {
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

	public BigDecimal getVlDesc() {
		return vlDesc;
	}

	public void setVlDesc(BigDecimal vlDesc) {
		this.vlDesc = vlDesc;
	}

	public String getIndMov() {
		return indMov;
	}

	public void setIndMov(String indMov) {
		this.indMov = indMov;
	}

	public String getCstIcms() {
		return cstIcms;
	}

	public void setCstIcms(String cstIcms) {
		this.cstIcms = cstIcms;
	}

	public String getCfop() {
		return cfop;
	}

	public void setCfop(String cfop) {
		this.cfop = cfop;
	}

	public long getCodnat() {
		return codnat;
	}

	public void setCodnat(long codnat) {
		this.codnat = codnat;
	}

	public BigDecimal getVlBcIcms() {
		return vlBcIcms;
	}

	public void setVlBcIcms(BigDecimal vlBcIcms) {
		this.vlBcIcms = vlBcIcms;
	}

	public BigDecimal getAliqIcms() {
		return aliqIcms;
	}

	public void setAliqIcms(BigDecimal aliqIcms) {
		this.aliqIcms = aliqIcms;
	}

	public BigDecimal getVlIcms() {
		return vlIcms;
	}

	public void setVlIcms(BigDecimal vlIcms) {
		this.vlIcms = vlIcms;
	}

	public BigDecimal getVlBcIcmsSt() {
		return vlBcIcmsSt;
	}

	public void setVlBcIcmsSt(BigDecimal vlBcIcmsSt) {
		this.vlBcIcmsSt = vlBcIcmsSt;
	}

	public BigDecimal getAliqSt() {
		return aliqSt;
	}

	public void setAliqSt(BigDecimal aliqSt) {
		this.aliqSt = aliqSt;
	}

	public BigDecimal getVlIcmsSt() {
		return vlIcmsSt;
	}

	public void setVlIcmsSt(BigDecimal vlIcmsSt) {
		this.vlIcmsSt = vlIcmsSt;
	}

	public String getInd_apur() {
		return ind_apur;
	}

	public void setInd_apur(String ind_apur) {
		this.ind_apur = ind_apur;
	}

	public String getCstIpi() {
		return cstIpi;
	}

	public void setCstIpi(String cstIpi) {
		this.cstIpi = cstIpi;
	}

	public String getCodEnq() {
		return codEnq;
	}

	public void setCodEnq(String codEnq) {
		this.codEnq = codEnq;
	}

	public BigDecimal getVlBcIpi() {
		return vlBcIpi;
	}

	public void setVlBcIpi(BigDecimal vlBcIpi) {
		this.vlBcIpi = vlBcIpi;
	}

	public BigDecimal getAliqIpi() {
		return aliqIpi;
	}

	public void setAliqIpi(BigDecimal aliqIpi) {
		this.aliqIpi = aliqIpi;
	}

	public BigDecimal getVlIpi() {
		return vlIpi;
	}

	public void setVlIpi(BigDecimal vlIpi) {
		this.vlIpi = vlIpi;
	}

	public String getCstPis() {
		return cstPis;
	}

	public void setCstPis(String cstPis) {
		this.cstPis = cstPis;
	}

	public BigDecimal getVlBcPis() {
		return vlBcPis;
	}

	public void setVlBcPis(BigDecimal vlBcPis) {
		this.vlBcPis = vlBcPis;
	}

	public String getAliqPisP() {
		return aliqPisP;
	}

	public void setAliqPisP(String aliqPisP) {
		this.aliqPisP = aliqPisP;
	}

	public BigDecimal getQuant_bc_pis() {
		return quant_bc_pis;
	}

	public void setQuant_bc_pis(BigDecimal quant_bc_pis) {
		this.quant_bc_pis = quant_bc_pis;
	}

	public String getAliqPisV() {
		return aliqPisV;
	}

	public void setAliqPisV(String aliqPisV) {
		this.aliqPisV = aliqPisV;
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

	public BigDecimal getVlBcCofins() {
		return vlBcCofins;
	}

	public void setVlBcCofins(BigDecimal vlBcCofins) {
		this.vlBcCofins = vlBcCofins;
	}

	public String getAliqCofinsP() {
		return aliqCofinsP;
	}

	public void setAliqCofinsP(String aliqCofinsP) {
		this.aliqCofinsP = aliqCofinsP;
	}

	public BigDecimal getQuantBcCofins() {
		return quantBcCofins;
	}

	public void setQuantBcCofins(BigDecimal quantBcCofins) {
		this.quantBcCofins = quantBcCofins;
	}

	public String getAliqCofinsV() {
		return aliqCofinsV;
	}

	public void setAliqCofinsV(String aliqCofinsV) {
		this.aliqCofinsV = aliqCofinsV;
	}

	public BigDecimal getVlCofins() {
		return vlCofins;
	}

	public void setVlCofins(BigDecimal vlCofins) {
		this.vlCofins = vlCofins;
	}

	public String getCodCta() {
		return codCta;
	}

	public void setCodCta(String codCta) {
		this.codCta = codCta;
	}

	public long getCodprod() {
		return codprod;
	}

	/**
	 * A product code that was never set reads 0, because the field is a long.
	 */
	public void setCodprod(long codprod) {
		this.codprod = codprod;
	}

	public String getUnidPorParceiro() {
		return unidPorParceiro;
	}

	public void setUnidPorParceiro(String unidPorParceiro) {
		this.unidPorParceiro = unidPorParceiro;
	}

	public String getUnidIte() {
		return unidIte;
	}

	/**
	 * Passing null replaces the initial empty string with null; the setter does not guard against
	 * it.
	 */
	public void setUnidIte(String unidIte) {
		this.unidIte = unidIte;
	}

	public String getUnidPadrao() {
		return unidPadrao;
	}

	public void setUnidPadrao(String unidPadrao) {
		this.unidPadrao = unidPadrao;
	}

	public String getControle() {
		return controle;
	}

	public void setControle(String controle) {
		this.controle = controle;
	}

	public BigDecimal getFatorConversao() {
		return fatorConversao;
	}

	public void setFatorConversao(BigDecimal fatorConversao) {
		this.fatorConversao = fatorConversao;
	}

	public String getUsoprod() {
		return usoprod;
	}

	public void setUsoprod(String usoprod) {
		this.usoprod = usoprod;
	}

	public long getNunota() {
		return nunota;
	}

	public void setNunota(long nunota) {
		this.nunota = nunota;
	}

	public long getSequencia() {
		return sequencia;
	}

	public void setSequencia(long sequencia) {
		this.sequencia = sequencia;
	}

	public long getCfopComp() {
		return cfopComp;
	}

	public void setCfopComp(long cfopComp) {
		this.cfopComp = cfopComp;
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

	public BigDecimal getChave() {
		return chave;
	}

	public void setChave(BigDecimal chave) {
		this.chave = chave;
	}

	public long getCodobspadrao() {
		return codobspadrao;
	}

	public void setCodobspadrao(long codobspadrao) {
		this.codobspadrao = codobspadrao;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public BigDecimal getCodTrib() {
		return codTrib;
	}

	public void setCodTrib(BigDecimal codTrib) {
		this.codTrib = codTrib;
	}

	public BigDecimal getVlrUnit() {
		return vlrUnit;
	}

	public void setVlrUnit(BigDecimal vlrUnit) {
		this.vlrUnit = vlrUnit;
	}

	public BigDecimal getAliqPisVal() {
		return aliqPisVal;
	}

	public void setAliqPisVal(BigDecimal aliqPisVal) {
		this.aliqPisVal = aliqPisVal;
	}

	public BigDecimal getAliqCofinsVal() {
		return aliqCofinsVal;
	}

	public void setAliqCofinsVal(BigDecimal aliqCofinsVal) {
		this.aliqCofinsVal = aliqCofinsVal;
	}

	public boolean isQUANT_BC_PISEmptyWithZero() {
		return QUANT_BC_PISEmptyWithZero;
	}

	public void setQUANT_BC_PISEmptyWithZero(boolean value) {
		this.QUANT_BC_PISEmptyWithZero = value;
	}

	public boolean isVLBCPISEmptyWithZero() {
		return VLBCPISEmptyWithZero;
	}

	public void setVLBCPISEmptyWithZero(boolean value) {
		this.VLBCPISEmptyWithZero = value;
	}

	public boolean isQUANTBCCOFINSEmptyWithZero() {
		return QUANTBCCOFINSEmptyWithZero;
	}

	public void setQUANTBCCOFINSEmptyWithZero(boolean value) {
		this.QUANTBCCOFINSEmptyWithZero = value;
	}

	public boolean isVLBCCOFINSEmptyWithZero() {
		return VLBCCOFINSEmptyWithZero;
	}

	public void setVLBCCOFINSEmptyWithZero(boolean value) {
		this.VLBCCOFINSEmptyWithZero = value;
	}

	public boolean isVLPISEmptyWithZero() {
		return VLPISEmptyWithZero;
	}

	public void setVLPISEmptyWithZero(boolean value) {
		this.VLPISEmptyWithZero = value;
	}

	public boolean isVLCOFINSEmptyWithZero() {
		return VLCOFINSEmptyWithZero;
	}

	public void setVLCOFINSEmptyWithZero(boolean value) {
		this.VLCOFINSEmptyWithZero = value;
	}

	public boolean isALIQPISVALEmptyWithZero() {
		return ALIQPISVALEmptyWithZero;
	}

	public void setALIQPISVALEmptyWithZero(boolean value) {
		this.ALIQPISVALEmptyWithZero = value;
	}

	/**
	 * Despite the Val in its name, this returns ALIQCOFINSVALEmptyWithZero, the same field the
	 * setter below writes.
	 */
	public boolean isALIQCOFINSVALValEmptyWithZero() {
		return ALIQCOFINSVALEmptyWithZero;
	}

	public void setALIQCOFINSVALValEmptyWithZero(boolean value) {
		this.ALIQCOFINSVALEmptyWithZero = value;
	}
}
