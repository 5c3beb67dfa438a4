/*
 * Holds one row of values as plain fields, with a getter and a setter for each and no other logic.
 * A caller fills it through the setters and reads it back through the getters. No method reads or
 * changes any field but its own, so the fields are independent of each other and the order of
 * calls does not matter. Every field starts as null except the two long fields, which start at
 * zero, so callers of the BigDecimal and String getters must be ready for null.
 */
package br.com.meldaria.mgelivrosfiscais.model.business.livuefd;

import br.com.meldaria.mgelivrosfiscais.model.bean.BaseObject;

import java.math.BigDecimal;

/**
 * Extends BaseObject; nothing declared here overrides or calls any of its members.
 */
public class CliRegC460Bean extends BaseObject {
	/**
	 * Numeric identifiers are held as BigDecimal, so they cannot overflow, and null marks a value
	 * that was never set.
	 */
	private BigDecimal numnota = null;
	private BigDecimal nunota = null;
	private BigDecimal sequencia = null;
	private String tiponota = null;
	private BigDecimal vlrnota = null;
	/**
	 * nrocaixa and codprod are primitive long, so they can never be null. An unset value reads as
	 * 0, which cannot be told apart from a real zero.
	 */
	private long nrocaixa = 0;
	private long codprod = 0;
	/**
	 * Fields without an initializer start as null by Java's default for reference types, so the
	 * explicit null on the other fields changes nothing.
	 */
	private String codvol;
	private BigDecimal qtdneg = null;
	private BigDecimal vlrtot = null;
	private BigDecimal codtrib = null;
	private BigDecimal codtribiss = null;
	private BigDecimal codcfo = null;
	private BigDecimal baseicms = null;
	private BigDecimal aliqicms = null;
	private BigDecimal aliqicmsred = null;
	private BigDecimal aliqiss = null;
	private BigDecimal vlricms = null;
	private BigDecimal vlrdesc = null;
	private String usoprod;
	private String origprod;
	private String codvolpro;
	private String cod_tot_par;
	private BigDecimal vl_pis;
	private BigDecimal vl_cofins;
	private String produtonfe;
	private BigDecimal vlrcontabil;
	private BigDecimal basesubstit;
	private BigDecimal codobspadrao;
	/**
	 * The three _calc fields sit beside vlrcontabil, baseicms and vlricms but are stored
	 * separately, and setting one member of a pair never updates the other.
	 */
	private BigDecimal vlrcontabil_calc;
	private BigDecimal baseicms_calc;
	private BigDecimal vlricms_calc;
	private BigDecimal codgrupoprod = null;
	private String tipsubst;
	private String cpfcnpjadquirente;
	private String nomeadquirente;
	/**
	 * vlrDescTot is stored apart from vlrdesc, and cabBaseIcms and cabVlrIcms apart from baseicms
	 * and vlricms; the bean keeps no relation between them.
	 */
	private BigDecimal vlrDescTot;
	private BigDecimal cabBaseIcms;
	private BigDecimal cabVlrIcms;
	private String tipmov;
	private BigDecimal codJbsSoft;
	private BigDecimal codParc;
	
	
	/**
	 * Returns the stored reference as is. BigDecimal is immutable, so sharing it with the caller
	 * cannot change this bean.
	 */
	public BigDecimal getNumnota() {
		return numnota;
	}
	
	/**
	 * Every setter stores whatever it is given, null included, without validation or rounding.
	 */
	public void setNumnota(BigDecimal numnota) {
		this.numnota = numnota;
	}

	public BigDecimal getNunota() {
		return nunota;
	}

	public void setNunota(BigDecimal nunota) {
		this.nunota = nunota;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}
	
	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}
	
	public String getTiponota() {
		return tiponota;
	}
	
	public void setTiponota(String tiponota) {
		this.tiponota = tiponota;
	}
	
	public BigDecimal getVlrnota() {
		return vlrnota;
	}
	
	public void setVlrnota(BigDecimal vlrnota) {
		this.vlrnota = vlrnota;
	}
	
	public long getNrocaixa() {
		return nrocaixa;
	}
	
	/**
	 * Accepts any long value, negative ones included.
	 */
	public void setNrocaixa(long nrocaixa) {
		this.nrocaixa = nrocaixa;
	}
	
	public long getCodprod() {
		return codprod;
	}
	
	public void setCodprod(long codprod) {
		this.codprod = codprod;
	}
	
	public String getCodvol() {
		return codvol;
	}
	
	public void setCodvol(String codvol) {
		this.codvol = codvol;
	}
	
	public BigDecimal getQtdneg() {
		return qtdneg;
	}
	
	public void setQtdneg(BigDecimal qtdneg) {
		this.qtdneg = qtdneg;
	}

	public BigDecimal getVlrtot() {
		return vlrtot;
	}

	public void setVlrtot(BigDecimal vlrtot) {
		this.vlrtot = vlrtot;
	}

	public BigDecimal getCodtrib() {
		return codtrib;
	}
	
	public void setCodtrib(BigDecimal codtrib) {
		this.codtrib = codtrib;
	}
	
	public BigDecimal getCodtribiss() {
		return codtribiss;
	}
	
	public void setCodtribiss(BigDecimal codtribiss) {
		this.codtribiss = codtribiss;
	}
	
	public BigDecimal getCodcfo() {
		return codcfo;
	}

	public void setCodcfo(BigDecimal codcfo) {
		this.codcfo = codcfo;
	}

	public BigDecimal getBaseicms() {
		return baseicms;
	}
	
	public void setBaseicms(BigDecimal baseicms) {
		this.baseicms = baseicms;
	}
	
	public BigDecimal getAliqicms() {
		return aliqicms;
	}
	
	public void setAliqicms(BigDecimal aliqicms) {
		this.aliqicms = aliqicms;
	}
	
	public BigDecimal getAliqicmsred() {
		return aliqicmsred;
	}
	
	public void setAliqicmsred(BigDecimal aliqicmsred) {
		this.aliqicmsred = aliqicmsred;
	}

	public BigDecimal getAliqiss() {
		return aliqiss;
	}

	public void setAliqiss(BigDecimal aliqiss) {
		this.aliqiss = aliqiss;
	}

	public BigDecimal getVlricms() {
		return vlricms;
	}
	
	public void setVlricms(BigDecimal vlricms) {
		this.vlricms = vlricms;
	}

	public BigDecimal getVlrdesc() {
		return vlrdesc;
	}
	
	public void setVlrdesc(BigDecimal vlrdesc) {
		this.vlrdesc = vlrdesc;
	}
	
	public String getUsoprod() {
		return usoprod;
	}
	
	public void setUsoprod(String usoprod) {
		this.usoprod = usoprod;
	}
	
	public String getOrigprod() {
		return origprod;
	}
	
	public void setOrigprod(String origprod) {
		this.origprod = origprod;
	}
	
	public String getCodvolpro() {
		return codvolpro;
	}
	
	public void setCodvolpro(String codvolpro) {
		this.codvolpro = codvolpro;
	}
	
	/**
	 * Accessor names mirror the field names, underscores included, as with cod_tot_par, vl_pis and
	 * vl_cofins.
	 */
	public String getCod_tot_par() {
		return cod_tot_par;
	}
	
	public void setCod_tot_par(String cod_tot_par) {
		this.cod_tot_par = cod_tot_par;
	}
	
	public BigDecimal getVl_pis() {
		return vl_pis;
	}
	
	public void setVl_pis(BigDecimal vl_pis) {
		this.vl_pis = vl_pis;
	}

	public BigDecimal getVl_cofins() {
		return vl_cofins;
	}

	public void setVl_cofins(BigDecimal vl_cofins) {
		this.vl_cofins = vl_cofins;
	}
	
	public String getProdutonfe() {
		return produtonfe;
	}
	
	public void setProdutonfe(String produtonfe) {
		this.produtonfe = produtonfe;
	}

	public BigDecimal getVlrcontabil() {
		return vlrcontabil;
	}
	
	public void setVlrcontabil(BigDecimal vlrcontabil) {
		this.vlrcontabil = vlrcontabil;
	}

	public BigDecimal getBasesubstit() {
		return basesubstit;
	}
	
	public void setBasesubstit(BigDecimal basesubstit) {
		this.basesubstit = basesubstit;
	}

	public BigDecimal getCodobspadrao() {
		return codobspadrao;
	}
	
	public void setCodobspadrao(BigDecimal codobspadrao) {
		this.codobspadrao = codobspadrao;
	}
	
	public BigDecimal getVlrcontabil_calc() {
		return vlrcontabil_calc;
	}
	public void setVlrcontabil_calc(BigDecimal vlrcontabil_calc) {
		this.vlrcontabil_calc = vlrcontabil_calc;
	}

	public BigDecimal getBaseicms_calc() {
		return baseicms_calc;
	}
	public void setBaseicms_calc(BigDecimal baseicms_calc) {
		this.baseicms_calc = baseicms_calc;
	}

	public BigDecimal getVlricms_calc() {
		return vlricms_calc;
	}
	public void setVlricms_calc(BigDecimal vlricms_calc) {
		this.vlricms_calc = vlricms_calc;
	}

	public BigDecimal getCodgrupoprod() {
		return codgrupoprod;
	}
	public void setCodgrupoprod(BigDecimal codgrupoprod) {
		this.codgrupoprod = codgrupoprod;
	}

	public String getTipsubst() {
		return tipsubst;
	}

	public void setTipsubst(String tipsubst) {
		this.tipsubst = tipsubst;
	}

	public String getTipmov() {
		return tipmov;
	}

	public void setTipmov(String tipmov) {
		this.tipmov = tipmov;
	}

	/**
	 * For cpfcnpjadquirente and nomeadquirente the setter is declared before the getter;
	 * declaration order has no effect on behaviour.
	 */
	public void setCpfcnpjadquirente(String cpfcnpjadquirente) {
		this.cpfcnpjadquirente = cpfcnpjadquirente;
	}

	public String getCpfcnpjadquirente() {
		return cpfcnpjadquirente;
	}

	public void setNomeadquirente(String nomeadquirente) {
		this.nomeadquirente = nomeadquirente;
	}

	public String getNomeadquirente() {
		return nomeadquirente;
	}

	public BigDecimal getVlrDescTot() {
		return vlrDescTot;
	}

	public void setVlrDescTot(BigDecimal vlrDescTot) {
		this.vlrDescTot = vlrDescTot;
	}

	public BigDecimal getCabBaseIcms() {
		return cabBaseIcms;
	}

	public void setCabBaseIcms(BigDecimal cabBaseIcms) {
		this.cabBaseIcms = cabBaseIcms;
	}

	public BigDecimal getCabVlrIcms() {
		return cabVlrIcms;
	}

	public void setCabVlrIcms(BigDecimal cabVlrIcms) {
		this.cabVlrIcms = cabVlrIcms;
	}

	/**
	 * codJbsSoft and codParc, like the other BigDecimal fields without an initializer, stay null
	 * until their setters are called.
	 */
	public BigDecimal getCodJbsSoft() {
		return codJbsSoft;
	}

	public void setCodJbsSoft(BigDecimal codJbsSoft) {
		this.codJbsSoft = codJbsSoft;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

}
